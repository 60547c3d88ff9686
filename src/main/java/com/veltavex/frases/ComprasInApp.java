package com.veltavex.frases;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import stubs.Billing;

/**
 * Buys "no ads". A paid answer stores "ajustes"/compradoNoPublicidad = "si", which hides the
 * banners. The caller finishes the main screen, so this one always starts it again and closes.
 */
public class ComprasInApp extends Activity
{
    private static final String SKU_NO_PUBLICIDAD = "no_publicidad";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (Billing.purchase(this, SKU_NO_PUBLICIDAD))
        {
            SharedPreferences.Editor editor = getSharedPreferences("ajustes", MODE_PRIVATE).edit();
            editor.putString("compradoNoPublicidad", "si");
            editor.commit();
        }

        // Volvemos a la pantalla principal
        startActivity(new Intent(this, FrasesActivity.class));
        finish();
    }
}
