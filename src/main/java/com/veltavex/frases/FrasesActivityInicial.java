package com.veltavex.frases;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.veltavex.frases.ChistesPRO.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorrovio.nickcenter.NCLib;
import com.dorrovio.nickcenter.NCLibListener;

import org.json.JSONObject;

public class FrasesActivityInicial extends Activity
{
    // Firebase Analytics
    private FirebaseAnalytics analytics;

    private void openFrasesActivity ()
    {
        // Mostramos la actividad principal
        Intent intent = new Intent(this, FrasesActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        // finish() takes this screen off the back stack, so Back from the main screen leaves the
        // app instead of returning here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the Firebase Analytics instance.
        analytics = FirebaseAnalytics.getInstance(this);
        NCLib lib = new NCLib(this, "YOUR_NICKCENTER_APP_NAME", "YOUR_NICKCENTER_APP_KEY", "movil");
        // Aspecto componentes
        lib.setViewsBackgroundImage(R.drawable.fondo); // Fondo vistas
        // Colors are passed as hex strings. An opaque color int such as 0xFF33AACC becomes
        // "#ff33aacc", with alpha first.
        lib.setHeaderTextColor("#" + Integer.toHexString(ContextCompat.getColor(this, R.color.Color_Linea_Bar))); // Color de los textos del header
        lib.setHeaderBackgroundColor("#" + Integer.toHexString(ContextCompat.getColor(this, R.color.Color_Blanco))); // Color de fondo del header
        lib.setHeaderBottomLineColor("#" + Integer.toHexString(ContextCompat.getColor(this, R.color.Color_Linea_Bar))); // Color de las líneas del header
        lib.setButtonsBorderColor("#" + Integer.toHexString(ContextCompat.getColor(this, R.color.Color_Linea_Bar))); // Bordes de los botones de login, registro...
        lib.setTextFieldsBackgroundColor("#" + Integer.toHexString(ContextCompat.getColor(this, R.color.Color_Blanco))); // Fondo de los campos de texto
        // Aspecto botones estado normal
        lib.setButtonsNormalBackgroundColor("#" + Integer.toHexString(ContextCompat.getColor(this, R.color.Color_Blanco)));
        lib.setButtonsNormalTextColor("#" + Integer.toHexString(ContextCompat.getColor(this, R.color.Color_texto_boton_nickcenter)));
        // Aspecto botones estado seleccionado
        lib.setButtonsHighlightedBackgroundColor("#" + Integer.toHexString(ContextCompat.getColor(this, R.color.Color_texto_boton_nickcenter)));
        lib.setButtonsHighlightedTextColor("#" + Integer.toHexString(ContextCompat.getColor(this, R.color.Color_Blanco)));

        // Establecer el listener
        lib.setNCListener(new NCLibListener() {
            // Cuando el usuario se logea en el sistema
            @Override
            public void onLoginPerformed (JSONObject nickCenterUserData) {
                // Login, registration and inactivity all end on the main screen. Only login and
                // registration log analytics events.
                super.onLoginPerformed(nickCenterUserData);
                // Mostramos la actividad principal
                analytics.logEvent("login",null);
                analytics.logEvent("LoginNickCenter",null);
                openFrasesActivity();
            }
            // Cuando el usuario se registra en el sistema
            @Override
            public void onRegisterPerformed (JSONObject nickCenterUserData) {
                super.onRegisterPerformed(nickCenterUserData);
                // Mostramos la actividad principal
                analytics.logEvent("sign_up",null);
                analytics.logEvent("RegistroNickCenter",null);
                openFrasesActivity();
            }
            // Cuando el usuario no está logeado en el sistema (ni se loguea ni se registra)
            @Override
            public void onInactive () {
                // No analytics event here, since the user reaches the main screen without logging
                // in or registering.
                super.onInactive();
                // Mostramos la actividad principal
                openFrasesActivity();
            }
        });

        // Called last, so the styling and the listener above are in place before it runs.
        lib.checkAndLaunch();
    }
}
