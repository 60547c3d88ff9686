package com.veltavex.frases;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veltavex.frases.ChistesPRO.R;

public class FavoritosFragment extends android.support.v4.app.Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inicio las instancias
        final Context context = getActivity();

        // Informo de que estoy en el fragmento de favoritos
        assert getActivity() != null;
        ((FrasesActivity) getActivity()).fragmentActual = "Fragment_Favoritos";

        // El contexto del preference manager
        assert context != null;
        SharedPreferences prefs = context.getSharedPreferences("Ajustes", Context.MODE_PRIVATE);

        // The stored value "si" routes to the category view. CategoriasFragment checks
        // fragmentDestino to enter its favourites mode.
        if(prefs.getString("favoritosPorCategorias", "si").equals("si")) {
            //Cambio de fragment
            ((FrasesActivity) getActivity()).fragmentDestino = "Fragment_Favoritos_Por_Categorias";
            android.support.v4.app.Fragment fragment = new CategoriasFragment();
            // Cambio el fragmento
            assert getFragmentManager() != null;
            android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.detach(getFragmentManager().findFragmentById(R.id.realtabcontent));
            ft.add(R.id.realtabcontent, fragment);
            // Commit the transaction
            ft.commit();
        }

        // The stored value "no" lists favourites directly in UltimosFragment, with fragmentDestino
        // set to "Fragment_Favoritos" first.
        if(prefs.getString("favoritosPorCategorias", "si").equals("no")) {
            //Cambio de fragment
            ((FrasesActivity) getActivity()).fragmentDestino = "Fragment_Favoritos";
            android.support.v4.app.Fragment fragment = new UltimosFragment();
            // Cambio el fragmento
            android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.detach(getFragmentManager().findFragmentById(R.id.realtabcontent));
            ft.add(R.id.realtabcontent, fragment);
            // Commit the transaction
            ft.commit();
        }

        // Este fragmento no tiene vista propia
        // This fragment only redirects, so it returns no view of its own.
        return null;
    }
}
