/*
 * Shows the user's preference switches and keeps them in step with the "Ajustes" shared
 * preferences, where each flag is stored as the string "si" or "no". onCreateView inflates the
 * layout, sets fonts, checks each RadioButton from its stored value and attaches one click
 * listener per button. The two category flags toggle independently. The three push options are
 * kept mutually exclusive: their listeners update the three buttons and then call savePushSetting,
 * which rewrites all three keys and passes the stored user token to a PhraseSyncManager. The
 * listeners use the activity field, so they rely on onCreateView having run first.
 */
package com.veltavex.frases;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.veltavex.frases.ChistesPRO.R;

public class PreferencesFragment extends android.support.v4.app.Fragment

{
    /**
     * This is set in onCreateView and read by every listener and by savePushSetting, and it is
     * null until the view has been created.
     */
    private Context 	activity;
    private OnClickListener ultimosClickListener = new OnClickListener()
    {
        public void onClick( View v )
        {
            final SharedPreferences preferences = activity.getSharedPreferences( "Ajustes", Context.MODE_PRIVATE );
            final Editor editor = preferences.edit();

            // Any stored value other than "no" counts as on. A click therefore flips "no" to "si"
            // and anything else back to "no", and the button is checked to match the value just
            // written.
            if ( preferences.getString( "ultimosPorCategorias", "no" ).equals( "no" ) )
            {
                editor.putString( "ultimosPorCategorias", "si" );
                ultimosRadio.setChecked( true );
            }
            else
            {
                editor.putString( "ultimosPorCategorias", "no" );
                ultimosRadio.setChecked( false );
            }
            // apply() writes to disk asynchronously, but the in-memory preferences already hold
            // the new value for the next read.
            editor.apply();
        }
    };
    private OnClickListener favoritosClickListener = new OnClickListener()
    {
        public void onClick( View v )
        {
            final SharedPreferences preferences = activity.getSharedPreferences( "Ajustes", Context.MODE_PRIVATE );
            final Editor editor = preferences.edit();

            // This is the same toggle as the previous listener, for the favourites flag, and the
            // two category flags do not affect each other.
            if ( preferences.getString( "favoritosPorCategorias", "no" ).equals( "no" ) )
            {
                editor.putString( "favoritosPorCategorias", "si" );
                favoritosRadio.setChecked( true );
            }
            else
            {
                editor.putString( "favoritosPorCategorias", "no" );
                favoritosRadio.setChecked( false );
            }
            editor.apply();
        }
    };
    private OnClickListener pushSemanalClickListener = new OnClickListener()
    {
        public void onClick( View v )
        {
            final SharedPreferences preferences = activity.getSharedPreferences( "Ajustes", Context.MODE_PRIVATE );

            // Turning this option on unchecks the other two push buttons. Turning it off unchecks
            // only this one, and savePushSetting then stores "no" for all three keys.
            if ( preferences.getString( "pushSemanal", "no" ).equals( "no" ) )
            {
                pushSemanalRadio.setChecked( true );
                pushDiarioRadio.setChecked( false );
                pushFraseRadio.setChecked( false );
                savePushSetting( "pushSemanal", true );
            }
            else
            {
                savePushSetting( "pushSemanal", false );
                pushSemanalRadio.setChecked( false );
            }
        }
    };
    private OnClickListener pushDiarioClickListener = new OnClickListener()
    {
        public void onClick( View v )
        {
            final SharedPreferences preferences = activity.getSharedPreferences( "Ajustes", Context.MODE_PRIVATE );

            // Example: with "pushDiario" stored as "no", a click checks only the daily button, and
            // savePushSetting writes pushSemanal=no, pushDiario=si and pushFrase=no.
            if ( preferences.getString( "pushDiario", "no" ).equals( "no" ) )
            {
                pushSemanalRadio.setChecked( false );
                pushDiarioRadio.setChecked( true );
                pushFraseRadio.setChecked( false );
                savePushSetting( "pushDiario", true );
            }
            else
            {
                pushDiarioRadio.setChecked( false );
                savePushSetting( "pushDiario", false );
            }
        }
    };

    private OnClickListener pushFraseClickListener = new OnClickListener()
    {
        public void onClick( View v )
        {
            final SharedPreferences preferences = activity.getSharedPreferences( "Ajustes", Context.MODE_PRIVATE );

            // This is the same pattern for the third push option, keyed "pushFrase" and tied to
            // the radioPushChiste button.
            if ( preferences.getString( "pushFrase", "no" ).equals( "no" ) )
            {
                pushSemanalRadio.setChecked( false );
                pushDiarioRadio.setChecked( false );
                pushFraseRadio.setChecked( true );

                savePushSetting( "pushFrase", true );
            }
            else
            {
                pushFraseRadio.setChecked( false );

                savePushSetting( "pushFrase", false );
            }
        }
    };

    /**
     * These are bound in onCreateView. The listeners are created at construction but read them
     * only when clicked, by which time they are set.
     */
    private RadioButton 		ultimosRadio;
    private RadioButton 		favoritosRadio;
    private RadioButton 		pushSemanalRadio;
    private RadioButton 		pushDiarioRadio;
    private RadioButton 		pushFraseRadio;

    /**
     * pushActivado names the key to enable and activar says whether to enable it. A false activar,
     * or a key that matches none of the three, falls through to the last branch and clears all
     * three push keys.
     */
    private void savePushSetting( String pushActivado, boolean activar )
    {
        final SharedPreferences preferences = activity.getSharedPreferences( "Ajustes", Context.MODE_PRIVATE );
        // The token is read before editing, and an absent value gives an empty string, which is
        // still passed on below.
        final String token = preferences.getString( "token_user", "" );

        final Editor editor = preferences.edit();
        if ( pushActivado.equals( "pushSemanal" ) && activar )
        {
            editor.putString( "pushSemanal", "si" );
            editor.putString( "pushDiario", "no" );
            editor.putString( "pushFrase", "no" );
        }
        else if ( pushActivado.equals( "pushDiario" ) && activar )
        {
            editor.putString( "pushSemanal", "no" );
            editor.putString( "pushDiario", "si" );
            editor.putString( "pushFrase", "no" );
        }
        else if ( pushActivado.equals( "pushFrase" ) && activar )
        {
            editor.putString( "pushSemanal", "no" );
            editor.putString( "pushDiario", "no" );
            editor.putString( "pushFrase", "si" );
        }
        else
        {
            editor.putString( "pushSemanal", "no" );
            editor.putString( "pushDiario", "no" );
            editor.putString( "pushFrase", "no" );
        }
        editor.apply();

        // A new PhraseSyncManager is built on each call and given the context before
        // requestUserCheck, which receives the token and a null second argument.
        final PhraseSyncManager sync = new PhraseSyncManager();
        sync.setContext( activity );
        sync.requestUserCheck( token, null );
    }

	
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        assert getActivity() != null;
        ( ( FrasesActivity ) getActivity() ).fragmentActual = "Fragment_Ajustes_EditarPreferencias";
        final View view = inflater.inflate( R.layout.fragment_ajustes_editar_preferencias, container, false );
        activity = getActivity();
        ( ( FrasesActivity ) getActivity() ).toolbarTitle.setText( activity.getString( R.string.tit_preferencias ) );

        assert view != null;

        final TextView txtVwUltimosCategorias = ( TextView ) view.findViewById( R.id.txtUltimosPorCategorias );
        final TextView txtVwFavoritosCategorias = ( TextView ) view.findViewById( R.id.txtFavoritosPorCategorias );
        final TextView txtVwPushSemanal = ( TextView ) view.findViewById( R.id.txtPushSemanal );
        final TextView txtVwPushDiario = ( TextView ) view.findViewById( R.id.txtPushDiario );
        final TextView txtVwPushFrase = ( TextView ) view.findViewById( R.id.txtPushChiste );
		
        final Typeface myriadProCondensed = Typeface.createFromAsset( activity.getAssets(), "fonts/MyriadPro-Cond.otf" );

        txtVwUltimosCategorias.setTypeface( myriadProCondensed );
        txtVwFavoritosCategorias.setTypeface( myriadProCondensed );
        txtVwPushSemanal.setTypeface( myriadProCondensed );
        txtVwPushDiario.setTypeface( myriadProCondensed );
        txtVwPushFrase.setTypeface( myriadProCondensed );

        ultimosRadio = ( RadioButton ) view.findViewById( R.id.radioUltimosCategorias );
        favoritosRadio = ( RadioButton ) view.findViewById( R.id.radioFavoritosCategorias );
        pushSemanalRadio = ( RadioButton ) view.findViewById( R.id.radioPushSemanal );
        pushDiarioRadio = ( RadioButton ) view.findViewById( R.id.radioPushDiario );
        pushFraseRadio = ( RadioButton ) view.findViewById( R.id.radioPushChiste );

        final SharedPreferences preferences = activity.getSharedPreferences( "Ajustes", Context.MODE_PRIVATE );

        // The initial state follows the stored strings by the same rule as the listeners: only
        // "no" or a missing key leaves a button unchecked. The push keys are read separately, so
        // if more than one were stored as "si", several push buttons would show checked.
        if ( preferences.getString( "ultimosPorCategorias", "no" ).equals( "no" ) )
        {
            ultimosRadio.setChecked( false );
        }
        else
        {
            ultimosRadio.setChecked( true );
        }

        if ( preferences.getString( "favoritosPorCategorias", "no" ).equals( "no" ) )
        {
            favoritosRadio.setChecked( false );
        }
        else
        {
            favoritosRadio.setChecked( true );
        }

        if ( preferences.getString( "pushSemanal", "no" ).equals( "no" ) )
        {
            pushSemanalRadio.setChecked( false );
        }
        else
        {
            pushSemanalRadio.setChecked( true );
        }

        if ( preferences.getString( "pushDiario", "no" ).equals( "no" ) )
        {
            pushDiarioRadio.setChecked( false );
        }
        else
        {
            pushDiarioRadio.setChecked( true );
        }

        if ( preferences.getString( "pushFrase", "no" ).equals( "no" ) )
        {
            pushFraseRadio.setChecked( false );
        }
        else
        {
            pushFraseRadio.setChecked( true );
        }

        // Listeners are attached after the initial setChecked calls and react only to clicks, so
        // setting the start state writes no preferences.
        ultimosRadio.setOnClickListener( ultimosClickListener );
        favoritosRadio.setOnClickListener( favoritosClickListener );
        pushSemanalRadio.setOnClickListener( pushSemanalClickListener );
        pushDiarioRadio.setOnClickListener( pushDiarioClickListener );
        pushFraseRadio.setOnClickListener( pushFraseClickListener );

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
}
