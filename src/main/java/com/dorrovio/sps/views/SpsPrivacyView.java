/*
 * Builds a dialog from server JSON with scrollable text and two equal-width buttons. The dialog
 * cannot be cancelled, so it closes only through a button. Both buttons go through saveChoice,
 * which stores "no" or "si" and then dismisses. setContent must be called before the dialog is
 * shown, because the constructor sets no content.
 */
package com.dorrovio.sps.views;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrovio.sps.util.Functions;

import org.json.JSONObject;

/**
 * Privacy popup shown before the first registration. The user's choice ("si"/"no") is stored in
 * the prefix + "Settings" preferences under the key named by the popup's "campo".
 */
public class SpsPrivacyView extends Dialog {
    private final Context context;
    private final String prefsPrefix;

    public SpsPrivacyView(Context context, int themeResId, String prefsPrefix) {
        super(context, themeResId);
        this.context = context;
        this.prefsPrefix = prefsPrefix;
    }

    /**
     * Builds the popup from the server JSON: "titulo", "texto", "botonAceptar", "botonDeclinar"
     * and "campo" (preference key for the answer).
     */
    public void setContent(JSONObject popup) {
        // Defaults to "". With no campo the choice is not stored, but the button still closes the
        // dialog.
        final String campo = popup.optString("campo", "");
        int padding = Functions.convertirDipEnPixels(16, context);

        // Each text has a fixed fallback, used when the server JSON lacks that key.
        setTitle(popup.optString("titulo", "Política de privacidad"));
        // Back press and outside taps do not close it, so every close goes through saveChoice.
        setCancelable(false);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView text = new TextView(context);
        text.setText(popup.optString("texto", ""));
        ScrollView scroll = new ScrollView(context);
        scroll.addView(text);
        // Height 0 with weight 1 lets the scroll take only the height left over, so long text
        // scrolls and the buttons below stay on screen.
        layout.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button decline = new Button(context);
        decline.setText(popup.optString("botonDeclinar", "Rechazar"));
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChoice(campo, "no");
            }
        });
        Button accept = new Button(context);
        accept.setText(popup.optString("botonAceptar", "Aceptar"));
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChoice(campo, "si");
            }
        });
        // Width 0 with weight 1 on both buttons splits the row into equal halves. Decline is added
        // first.
        buttons.addView(decline, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(accept, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(buttons);

        setContentView(layout);
    }

    /**
     * apply writes the answer in the background. dismiss runs whether or not a key was given.
     */
    private void saveChoice(String campo, String choice) {
        if (!campo.isEmpty()) {
            SharedPreferences.Editor edit = context.getSharedPreferences(prefsPrefix + "Settings",
                    Context.MODE_PRIVATE).edit();
            edit.putString(campo, choice);
            edit.apply();
        }
        dismiss();
    }
}
