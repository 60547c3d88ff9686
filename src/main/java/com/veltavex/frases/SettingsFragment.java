/*
 * Builds the settings menu: it inflates its layout, tells the hosting FrasesActivity which screen
 * is showing, sets the toolbar title, applies a font and icon to each row and wires one click
 * listener per row. Two rows swap this fragment for PreferencesFragment or AboutFragment inside
 * the realtabcontent container, and one asks the host to sync phrases. Two rows hand off to other
 * apps through intents, and one starts the ComprasInApp activity. A local broadcast receiver for
 * the "recargarImagen" action is registered while the fragment is resumed and unregistered when it
 * pauses.
 */
package com.veltavex.frases;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltavex.frases.ChistesPRO.R;

public class SettingsFragment extends android.support.v4.app.Fragment
{
    /**
     * The host activity is captured in onCreateView, and the row listeners and the receiver
     * register and unregister calls all use it.
     */
    private Context 		activity;
    /**
     * It is registered in onResume and unregistered in onPause, so it can only receive
     * "recargarImagen" broadcasts while this screen is resumed.
     */
    private BroadcastReceiver imageReloadReceiver =
            new BroadcastReceiver()
            {
                @Override
                public void onReceive( Context context, Intent intent )
                {
                }
            };

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // The host must be a FrasesActivity: its fragmentActual field is set to the tag for this
        // screen and its toolbarTitle gets the settings title.
        assert getActivity() != null;
        ( ( FrasesActivity ) getActivity() ).fragmentActual = "Fragment_Ajustes";
        final View view = inflater.inflate( R.layout.fragment_ajustes, container, false );
        activity = getActivity();
        ( ( FrasesActivity ) getActivity() ).toolbarTitle.setText( activity.getString( R.string.tit_ajustes ) );
        // Builds a PhraseSyncManager and hands it the context, but the instance itself is not
        // kept.
        new PhraseSyncManager().setContext( activity );
        assert view != null;

        final TextView txtVwEditarPreferencias = ( TextView ) view
                .findViewById( R.id.txtEditarPreferencias );
        final TextView txtVwActualizar = ( TextView ) view.findViewById( R.id.txtActualizar );
        final TextView txtVwAcercaDe = ( TextView ) view.findViewById( R.id.txtAcercaDe );
        final TextView txtVwRecomendar = ( TextView ) view.findViewById( R.id.txtRecomendar );
        final TextView txtVwCalificar = ( TextView ) view.findViewById( R.id.txtCalificar );
        final TextView txtVwComprar = ( TextView ) view.findViewById( R.id.txtComprar );

        final Typeface myriadProCondensed = Typeface.createFromAsset( activity.getAssets(), "fonts/MyriadPro-Cond.otf" );

        txtVwEditarPreferencias.setTypeface( myriadProCondensed );
        txtVwActualizar.setTypeface( myriadProCondensed );
        txtVwAcercaDe.setTypeface( myriadProCondensed );
        txtVwRecomendar.setTypeface( myriadProCondensed );
        txtVwCalificar.setTypeface( myriadProCondensed );
        txtVwComprar.setTypeface( myriadProCondensed );

        final ImageView imagenEditarPreferencias = ( ImageView ) view.findViewById( R.id.imagenEditarPreferencias );
        final ImageView imagenActualizar = ( ImageView ) view.findViewById( R.id.imagenActualizar );
        final ImageView imagenAcercaDe = ( ImageView ) view.findViewById( R.id.imagenAcercaDe );
        final ImageView imagenRecomendar = ( ImageView ) view.findViewById( R.id.imagenRecomendar );
        final ImageView imagenCalificar = ( ImageView ) view.findViewById( R.id.imagenCalificar );
        final ImageView imagenComprar = ( ImageView ) view.findViewById( R.id.imagenComprar );

        imagenEditarPreferencias.setImageDrawable( ContextCompat.getDrawable( activity, R.drawable.icono_preferencias ) );
        imagenActualizar.setImageDrawable( ContextCompat.getDrawable( activity, R.drawable.icono_actualizar ) );
        imagenAcercaDe.setImageDrawable( ContextCompat.getDrawable( activity, R.drawable.icono_acerca ) );
        imagenRecomendar.setImageDrawable( ContextCompat.getDrawable( activity, R.drawable.icono_compartir_ajustes ) );
        imagenCalificar.setImageDrawable( ContextCompat.getDrawable( activity, R.drawable.icono_calificar ) );
        imagenComprar.setImageDrawable( ContextCompat.getDrawable( activity, R.drawable.icono_calificar ) );

        final LinearLayout ll_EditarPreferencias = ( LinearLayout ) view.findViewById( R.id.ll_editarPreferencias );
        ll_EditarPreferencias.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick( View v )
                    {
                        // The fragment currently in realtabcontent is detached, which keeps it in
                        // the FragmentManager without its view, and the new screen is added in its
                        // place. The transaction is not added to the back stack.
                        final Fragment fragment = new PreferencesFragment();

                        assert ( getFragmentManager() != null );
                        final FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.detach( getFragmentManager().findFragmentById( R.id.realtabcontent ) );
                        ft.add( R.id.realtabcontent, fragment );
                        // commit() schedules the swap to run later on the main thread rather than
                        // running it immediately.
                        ft.commit();
                    }
                } );

        final LinearLayout ll_Actualizar = ( LinearLayout ) view.findViewById( R.id.ll_actualizar );
        ll_Actualizar.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick( View v )
                    {
                        // The sync itself is done by the host activity's syncFrases, and this row
                        // only triggers it.
                        Log.d( "ENTRA A COMPROBAR", "FRAGMENT AJUSTES" );
                        ( ( FrasesActivity ) getActivity() ).syncFrases();
                    }
                } );

        final LinearLayout ll_AcercaDe = ( LinearLayout ) view.findViewById( R.id.ll_acercaDe );
        ll_AcercaDe.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick( View v )
                    {
                        // This is the same detach-then-add swap as the preferences row, showing
                        // AboutFragment.
                        final Fragment fragment = new AboutFragment();

                        assert ( getFragmentManager() != null );
                        final FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.detach( getFragmentManager().findFragmentById( R.id.realtabcontent ) );
                        ft.add( R.id.realtabcontent, fragment );
                        ft.commit();
                    }
                } );

        final LinearLayout ll_Recomendar = ( LinearLayout ) view.findViewById( R.id.ll_recomendar );
        ll_Recomendar.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick( View v )
                    {
                        // This builds a plain-text share intent. The subject is the formatted
                        // recommendation string with the app name filled in. The body is the
                        // recommendation text followed by a fixed URL carrying app_id 2.
                        final Intent emailIntent = new Intent( android.content.Intent.ACTION_SEND );
                        emailIntent.setType( "text/plain" );

                        final String recoomendado = String.format( activity.getString( R.string.ajustes_recomendar_email_subjeto ), activity.getString( R.string.app_name ) );
                        emailIntent.putExtra( android.content.Intent.EXTRA_SUBJECT, recoomendado );

                        final String dominio = "https://app.example/multiplataforma.php?app_id=" + "2";
                        emailIntent.putExtra( android.content.Intent.EXTRA_TEXT, activity.getString( R.string.ajustes_recomendar_email_texto ) + dominio );

                        try
                        {
                            // createChooser lets the user pick the sending app each time.
                            // ActivityNotFoundException is only logged, so the tap then has no
                            // visible effect.
                            startActivity( Intent.createChooser( emailIntent, activity.getString( R.string.enviar ) ) );
                        }
                        catch ( ActivityNotFoundException e )
                        {
                            e.printStackTrace();
                        }
                    }
                } );

        final LinearLayout ll_Calificar = ( LinearLayout ) view.findViewById( R.id.ll_calificar );
        ll_Calificar.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick( View v )
                    {
                        // The market scheme URI asks a store app to open the listing for the given
                        // package id. If no app handles it, the exception is logged and nothing
                        // else happens.
                        final Intent marketIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + "com.example.frases.ChistesPRO" ) );
                        try
                        {
                            startActivity( marketIntent );
                        }
                        catch ( ActivityNotFoundException e )
                        {
                            e.printStackTrace();
                        }
                    }
                } );

        final LinearLayout ll_Comprar = ( LinearLayout ) view.findViewById( R.id.ll_comprar );
		ll_Comprar.setOnClickListener(new OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
					// Starts ComprasInApp with request code 0 and then finishes the hosting
					// activity, so the settings screen closes as the purchase screen opens.
					Intent i = new Intent(v.getContext(), ComprasInApp.class);

					startActivityForResult(i, 0);
					((Activity)activity).finish();
					
            }
        });

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Unregisters the receiver registered in onResume, keeping the pair balanced over each
        // pause and resume.
        LocalBroadcastManager.getInstance( activity ).unregisterReceiver( imageReloadReceiver );
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // The receiver is bound only to the "recargarImagen" action on the in-process
        // LocalBroadcastManager, so system-wide broadcasts never reach it.
        LocalBroadcastManager.getInstance( activity ).registerReceiver( imageReloadReceiver , new IntentFilter("recargarImagen"));
    }
}
