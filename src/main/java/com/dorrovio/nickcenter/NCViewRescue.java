/*
 * Builds a password-recovery form inside the shared scrolling layout, creating email text fields
 * and then buttons from the configured field list and recording each added field in
 * camposAnadidos. Pressing the button whose field name is "Aceptar" starts a RescueInBackground
 * task. Its onPreExecute checks the entered values on the UI thread and then either sends them
 * through RequestData or cancels itself to show an error alert. RequestData reports back through
 * the task's RequestDataListener callbacks, which dismiss the spinner and pass the server JSON to
 * recoveringPass for a result dialog. The NCViewRescueListener given to setViewListener is told
 * about opening, clicks, finishing and errors.
 */
package com.dorrovio.nickcenter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorrovio.nickcenter.classes.NCFields;
import com.dorrovio.nickcenter.classes.NCFieldsErrors;
import com.dorrovio.nickcenter.classes.NCUser;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class NCViewRescue extends NCViewCommon {

    /**
     * Starts empty and is replaced through setSharedPrefrencesPrefix. It names the preferences
     * file read in createFields and is handed on to RequestData.
     */
    private String sharedPrefrencesPrefix;
    private String logTag;
    /**
     * Optional host listener. Every use is guarded by a null check except the one in
     * setViewListener.
     */
    private NCViewRescueListener vListener;
    /**
     * Holds the most recently started task, so a new press of the accept button cancels the
     * earlier one before starting another.
     */
    private RescueInBackground rescueInBackground;

    NCViewRescue(Context context, NCViewConfig config) {
        super(context, config);
        this.sharedPrefrencesPrefix = "";
        this.logTag = "NCLib - NCViewRescue";
        this.rescueInBackground = null;
    }

    /**
     * Only fields whose type is "email" (any case) get an EditText here, and every other type is
     * skipped. Each one shows the field text as a hint, with " *" added when the field is required
     * ("S"). It is prefilled with the stored "nc_user" value when that value is not empty.
     */
    private void createFields() {
        for (final NCFields nuevoCampo : campos) {
            if (nuevoCampo.getFieldType().equalsIgnoreCase("email")) {
                EditText nuevoEditText = new EditText(contexto);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                nuevoEditText.setPadding(tfPaddingHorz, tfPaddingVert, tfPaddingHorz, tfPaddingVert);
                // Both gradient stops use the same color, so the drawable is a solid fill that
                // only adds the 30dp rounded corners.
                GradientDrawable gd = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{viewConfig.getTextFieldsBackgroundColor(), viewConfig.getTextFieldsBackgroundColor()});
                gd.setCornerRadius(Functions.convertirDipEnPixels(30, contexto));
                // setBackground exists only from API 16, so older devices use the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    nuevoEditText.setBackground(gd);
                } else {
                    nuevoEditText.setBackgroundDrawable(gd);
                }
                nuevoEditText.setTextSize(15.0F);
                String nombreMostrable = Functions.decodeText(nuevoCampo.getFieldText());
                if (nuevoCampo.getFieldRequiered().equals("S")) {
                    nombreMostrable = nombreMostrable + " *";
                }
                nuevoEditText.setHint(nombreMostrable);
                // A color of 0 counts as unset and leaves the platform default in place.
                if (viewConfig.getTextFieldsPlaceholderColor() != 0) {
                    nuevoEditText.setHintTextColor(viewConfig.getTextFieldsPlaceholderColor());
                }
                if (viewConfig.getTextFieldsTextColor() != 0) {
                    nuevoEditText.setTextColor(viewConfig.getTextFieldsTextColor());
                }
                // An empty font path means no custom typeface. Otherwise the path is loaded from
                // the app assets on every field.
                if (!viewConfig.getTextFieldsFont().equalsIgnoreCase("")) {
                    Typeface fontToUse = Typeface.createFromAsset(contexto.getAssets(), viewConfig.getTextFieldsFont());
                    nuevoEditText.setTypeface(fontToUse);
                }
                SharedPreferences prefs;
                // The file name is the prefix plus "Settings", so the prefix "app1" reads
                // "app1Settings".
                prefs = contexto.getSharedPreferences(sharedPrefrencesPrefix + "Settings", Context.MODE_PRIVATE);
                if (!prefs.getString("nc_user", "").equalsIgnoreCase("")) { //Si es distinto de vacio no lo borramos
                    nuevoEditText.setText(prefs.getString("nc_user", ""));
                }

                //FOCUS
                nuevoEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            hideSoftKeyboard(v);
                        }
                    }
                });
                //FIN FOCUS
                layoutParams.setMargins(editTextMargin, marginUpFirst, editTextMargin, 0);
                nuevoEditText.setLayoutParams(layoutParams);
                linearScroll.addView(nuevoEditText);
                // rescuePassword reads the view at index i of linearScroll for entry i of this
                // list, so entries are appended in the same order the views are added.
                camposAnadidos.add(nuevoCampo);
                nuevoEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            }
        }
    }

    /**
     * Creates one button per "boton" field. The field named "Aceptar" starts recovery, and every
     * other button acts as a close button. The first button gets the marginUpFirst top margin and
     * the later ones get marginUp.
     */
    private void createButtons() {
        botones = new ArrayList<>();
        Boolean first = true;
        for (final NCFields nuevoCampo : campos) {
            if (nuevoCampo.getFieldType().equalsIgnoreCase("boton")) {
                final Button boton = new Button(contexto);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                setNormalButton(boton);
                boton.setText(Functions.decodeText(nuevoCampo.getFieldText()));
                if (!viewConfig.getButtonsFont().equalsIgnoreCase("")) {
                    Typeface fontToUse = Typeface.createFromAsset(contexto.getAssets(), viewConfig.getButtonsFont());
                    boton.setTypeface(fontToUse);
                }
                boton.setTextSize(15.0F);

                if (nuevoCampo.getFieldName().equalsIgnoreCase("Aceptar")) {
                    boton.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            // Acting only on ACTION_UP and returning true consumes the whole
                            // gesture, so the button's own click handling never runs and the press
                            // is handled here.
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                setHighlightedButton(boton);
                                // Disabling blocks a second press while recovery runs. The button
                                // is enabled again on cancel, on an error, or on an incorrect
                                // reply.
                                boton.setEnabled(false);
                                acceptButton(boton);
                            }
                            return true;
                        }
                    });
                } else {
                    boton.setOnTouchListener(new View.OnTouchListener() {

                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                // Close path: loads the "p" text for this button, disables all
                                // buttons and notifies the listener.
                                loadViewTextWithBoton(boton, "p");
                                disableButtons();
                                setHighlightedButton(boton);
                                if (vListener != null) {
                                    vListener.onRecPassCloseButtonClicked();
                                }
                            }
                            return true;
                        }
                    });
                }
                if (first) {
                    first = false;
                    layoutParams.setMargins(buttonMargin, marginUpFirst, buttonMargin, 0);
                } else {
                    layoutParams.setMargins(buttonMargin, marginUp, buttonMargin, 0);
                }
                boton.setLayoutParams(layoutParams);
                linearScroll.addView(boton);
                camposAnadidos.add(nuevoCampo);
                botones.add(boton);
            }
        }
    }

    /**
     * Reads "error" and "errorTxt" from the reply. If parsing fails, the defaults "si" and "Error"
     * keep the dialog on the error path. Only "no" (any case) counts as success: pressing OK then
     * sends onRecPassFinished, and any other value sends onError with the decoded message.
     */
    private void recoveringPass(JSONObject jsonServer) {
        String error = "si";
        String mensaje = "Error";
        try {
            error = jsonServer.getString("error");
            mensaje = jsonServer.getString("errorTxt");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Copied into a final local so the anonymous click listener can read it.
        final String finalError = error;
        String nombreBotonOK = obtenerBotonOk(ajustes);
        final String textoError = Functions.decodeText(mensaje);

        AlertDialog.Builder builder = setAlertDialog();
        builder.setMessage(textoError);
        builder.setPositiveButton(nombreBotonOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if (finalError.equalsIgnoreCase("no")) {
                    if (vListener != null) {
                        vListener.onRecPassFinished();
                    }
                } else {
                    if (vListener != null) {
                        vListener.onError(textoError);
                    }
                }

            }
        });
        AlertDialog alerta = builder.create();
        alerta.show();
    }

    /**
     * doInBackground only returns true, so the work happens on the UI thread in onPreExecute and
     * in the RequestDataListener callbacks that RequestData invokes.
     */
    @SuppressLint("StaticFieldLeak")
    private class RescueInBackground extends AsyncTask<String, Void, Boolean> implements RequestDataListener {
        /**
         * Spinner shown while a request is pending.
         */
        private ProgressDialog dialog = null;
        /**
         * Set only when validation fails. onCancelled shows it after the spinner is dismissed.
         */
        private AlertDialog.Builder alertDialog = null;
        private Button boton = null;

        private RescueInBackground(Button boton) {
            dialog = new ProgressDialog(contexto);
            this.boton = boton;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }

        @Override
        protected void onPreExecute() {
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setIndeterminate(true);
            // The spinner message repeats the pressed button's label.
            dialog.setMessage(boton.getText());
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // Runs on the UI thread, so the listener call and field reads inside rescuePassword
            // happen where the views live.
            rescuePassword();
        }


        @Override
        protected Boolean doInBackground(String... params) {
            return true;
        }

        @Override
        protected void onCancelled() {
            // Runs after cancel(true), either from rescuePassword's validation failure or from
            // acceptButton on a new press. It dismisses the spinner, shows any pending validation
            // alert and restores the button.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (alertDialog != null) {
                alertDialog.show();
            }
            boton.setEnabled(true);
            setNormalButton(boton);
        }

        /**
         * Walks camposAnadidos, skipping the types "boton", "cabecera" and "linea", and collects
         * each value into datosCampos under its field name. The first required empty field stops
         * the loop. Its message comes from its "vacio" error entry, or the field text repeated
         * when there is none, so a field "Email" with no entry gives "EMAIL: Email". A required
         * email that isEmailInvalid rejects stops the loop with its "error" entry text.
         */
        private void rescuePassword() {
            if (vListener != null) {
                vListener.onRecPassRecPassButtonClicked();
            }

            HashMap<String, String> datosCampos = new HashMap<>();

            Boolean hayErrores = false;
            // Placeholder text. It is shown only when hayErrores is true, and by then it has been
            // overwritten.
            String errorString = "No";
            for (int i = 0; i < camposAnadidos.size(); i++) {
                if (!camposAnadidos.get(i).getFieldType().equalsIgnoreCase("boton") && !camposAnadidos.get(i).getFieldType().equalsIgnoreCase("cabecera") &&
                        !camposAnadidos.get(i).getFieldType().equalsIgnoreCase("linea")) {
                    String contenido = ((EditText) linearScroll.getChildAt(i)).getText().toString();
                    if (camposAnadidos.get(i).getFieldRequiered().equals("S")) {
                        if (contenido.equals("")) {
                            hayErrores = true;
                            Boolean hayTextoError = false;
                            // The loop does not stop at a match, so if several "vacio" entries
                            // exist, the last one's text wins.
                            for (NCFieldsErrors codigoError : camposAnadidos.get(i).getErrorFields()) {
                                if (codigoError.getErrorType().equalsIgnoreCase("vacio")) {
                                    hayTextoError = true;
                                    errorString = Functions.decodeText(camposAnadidos.get(i).getFieldText()).toUpperCase() + ": " + Functions.decodeText(codigoError.getErrorText());
                                }
                            }
                            if (!hayTextoError) {
                                errorString = Functions.decodeText(camposAnadidos.get(i).getFieldText()).toUpperCase() + ": " +
                                        Functions.decodeText(camposAnadidos.get(i).getFieldText());
                            }
                            // Stopping early leaves datosCampos incomplete, but it is not sent
                            // because hayErrores is true.
                            break;
                        } else {
                            if (camposAnadidos.get(i).getFieldType().equalsIgnoreCase("email")) { //Esto en el caso de que fuera un correo electrónico
                                // isEmailInvalid returning true means the address is rejected. The
                                // error text below is built either way but is only shown when this
                                // is true.
                                hayErrores = isEmailInvalid(contenido);
                                Boolean hayTextoError = false;
                                for (NCFieldsErrors codigoError : camposAnadidos.get(i).getErrorFields()) {
                                    if (codigoError.getErrorType().equalsIgnoreCase("error")) {
                                        hayTextoError = true;
                                        errorString = Functions.decodeText(camposAnadidos.get(i).getFieldText()).toUpperCase() + ": " + Functions.decodeText(codigoError.getErrorText());
                                    }
                                }
                                if (!hayTextoError) {
                                    errorString = Functions.decodeText(camposAnadidos.get(i).getFieldText()).toUpperCase() + ": " +
                                            Functions.decodeText(camposAnadidos.get(i).getFieldText());
                                }
                                // An accepted email falls through, so its value is stored below
                                // and the loop goes on to the next field.
                                if (hayErrores) {
                                    break;
                                }
                            }
                        }
                    }
                    // Fields that are not required are stored without any check, including empty
                    // ones.
                    datosCampos.put(camposAnadidos.get(i).getFieldName(), contenido);
                }
            }


            // RequestData answers through this task as listener, by calling requestPassword,
            // incorrectRequestPassword or onError.
            if (!hayErrores) {
                RequestData enviarDatos = new RequestData();
                enviarDatos.setContext(contexto);
                enviarDatos.setRequestDataListener(this);
                enviarDatos.setSharedPrefrencesPrefix(sharedPrefrencesPrefix);
                enviarDatos.requestPassword(datosCampos);
            } else {
                String nombreBotonOK = obtenerBotonOk(ajustes);
                alertDialog = setAlertDialog();
                alertDialog.setMessage(errorString);
                alertDialog.setPositiveButton(nombreBotonOK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                // Cancelling here means onPostExecute is skipped and onCancelled runs on the UI
                // thread. That is where the alert built above is shown and the button is
                // re-enabled.
                this.cancel(true);
            }
        }

        @Override
        public void requestPassword(JSONObject jsonServer) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            recoveringPass(jsonServer);
            boton.setEnabled(false);
        }

        @Override
        public void incorrectRequestPassword(JSONObject jsonServer) {
            if (dialog.isShowing()) {
                dialog.dismiss();

            }
            recoveringPass(jsonServer);
            boton.setEnabled(true);
            setNormalButton(boton);
        }

        /**
         * The remaining RequestDataListener callbacks have empty bodies, and this task does not
         * react to them.
         */
        @Override
        public void onEmailChecked(JSONObject jsonServer) {}

        @Override
        public void dataHaveBeenSent() {}

        @Override
        public void correctLogin(NCUser loginData) {}

        @Override
        public void incorrectLogin(String mensaje) {}

        @Override
        public void correctRegister(NCUser loginData) {}

        @Override
        public void incorrectRegister(String mensaje) {}

        @Override
        public void onError(String error) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (vListener != null) {
                vListener.onError(error);
                vListener.onRecPassFinished();
            }
            boton.setEnabled(true);
            setNormalButton(boton);
        }

        @Override
        public void correctUpdate(NCUser loginData) {}

        @Override
        public void incorrectUpdate(String mensaje) {}

        @Override
        public void collectedAppFields(ArrayList<NCFields> camposAgregados, String view, JSONObject settings, Boolean missingFields) {}

        @Override
        public void versionChanged(JSONObject jsonServer) {}

        @Override
        public void incorrectFields(NCUser loginData, String errorCode) {}

        @Override
        public void onInitialCheck(JSONObject json) {}

    }

    /**
     * Cancels any earlier task and then starts a new one bound to the pressed button. From API 11,
     * executeOnExecutor with THREAD_POOL_EXECUTOR is used instead of execute, which there runs
     * tasks one at a time. Older devices use execute.
     */
    private void acceptButton(Button boton) {
        if (rescueInBackground != null) {
            rescueInBackground.cancel(true);
        }
        rescueInBackground = new RescueInBackground(boton);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            rescueInBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            rescueInBackground.execute();
        }
    }

    @Override
    void addFields() {
        super.addFields();
        createFields();
        createButtons();
        createWebView("p");
    }

    @Override
    void setSharedPrefrencesPrefix(String sharedPrefrencesPrefix) {
        super.setSharedPrefrencesPrefix(sharedPrefrencesPrefix);
        this.sharedPrefrencesPrefix = sharedPrefrencesPrefix;
    }

    /**
     * Fires onRecPassViewOpened at once, so passing null throws a NullPointerException on that
     * call.
     */
    void setViewListener(NCViewRescueListener vListener) {
        this.vListener = vListener;
        this.vListener.onRecPassViewOpened();
    }
}
