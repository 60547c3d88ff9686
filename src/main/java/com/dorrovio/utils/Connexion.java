/*
 * Posts form-encoded parameters to a configured URL on the AsyncTask thread pool and reports the
 * reply to a ConnexionListener. sendConnexion builds the body with buildQueryString. Inside
 * PostTask the body is encrypted with the AES key when encryption is on and a key is set, then
 * sent over HttpURLConnection, and the reply is decrypted the same way. setConnexionUrl must be
 * called before sendConnexion, and setConnexionListener must be set to receive anything. requestId
 * and finished are held per instance, so a new send overwrites the id that a still-running request
 * will report.
 */
package com.dorrovio.utils;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Connexion {

    private ConnexionListener listener;
    private String tag = "UtilLib - Connexion";
    private String url = null;
    private PostTask task = null;
    private Context context = null;
    private boolean showProgress = false;
    private String requestId = "";
    private String aesKey = null;
    /**
     * Encryption is on by default but takes effect only once an AES key is set.
     */
    private boolean encryption = true;
    /**
     * Reset by sendConnexion and set by onResponse; it stays false after cancel.
     */
    private boolean finished = false;

    public Connexion() {
        // Vacio
    }

    public Connexion(boolean encryption, String aesKey) {
        this.aesKey = aesKey;
        this.encryption = encryption;
    }

    /**
     * Joins URL-encoded key=value pairs with &, in the map's iteration order; null keys or values
     * become empty. Example: {q=a b, n=1} gives q=a+b&n=1 or n=1&q=a+b, since HashMap order is not
     * fixed.
     */
    private String buildQueryString(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        for (String key : params.keySet()) {
            if (builder.length() > 0) builder.append("&");
            String value = params.get(key);
            try {
                builder.append(key != null ? URLEncoder.encode(key, "UTF-8") : "");
                builder.append("=");
                builder.append(value != null ? URLEncoder.encode(value, "UTF-8") : "");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 support is required on every Java platform, so this is not expected to
                // run.
                throw new RuntimeException("This method requires UTF-8 encoding support", e);
            }
        }
        return builder.toString();
    }

    private void setRequestId(String id) {
        this.requestId = id;
    }

    @SuppressLint("NewApi")
    private void executeRequest(String body) {
        if (url == null) {
            if (listener != null) {
                JSONObject res = new JSONObject();
                try {
                    res.put("error", "si");
                    res.put("errorDescripcion", "Error no existe url de conexion");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                listener.descargaTerminada(requestId, res.toString());
                listener.onError("Error no existe url de conexion");
            }
        } else {
            try {
                // A new PostTask is created for each request and replaces the one held in task.
                task = new PostTask(body, url);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception ex) {
                // A failure while starting the task is reported as a JSON string with error set to
                // si to descargaTerminada, and then to onError.
                if (listener != null) {
                    JSONObject res = new JSONObject();
                    try {
                        res.put("error", "si");
                        res.put("errorDescripcion", "Error Antes de entrar en el AsyncTask");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.descargaTerminada(requestId, res.toString());
                    listener.onError("Error Antes de entrar en el AsyncTask");
                }
            }
        }
    }

    private String encryptPayload(String data) {
        // With a key set, the cipher text is URI-encoded into a single data field, e.g. cipher
        // ab+c becomes data=ab%2Bc; otherwise the body passes through unchanged.
        if (encryption && aesKey != null) {
            String cipher = UtilsFunctions.encrypt(data, aesKey);
            data = "data=" + Uri.encode(cipher);
        }
        return data;
    }

    private String decryptPayload(String data) {
        if (encryption && aesKey != null) {
            data = UtilsFunctions.decrypt(data, aesKey);
        }
        return data;
    }

    public void cancel() {
        if (task != null) {
            // Interrupts the running request; AsyncTask then calls onCancelled instead of
            // onPostExecute, so the listener receives nothing.
            task.cancel(true);
            task = null;
        }
    }

    public boolean getIfConexionFinished() {
        return this.finished;
    }

    /**
     * Without a URL, only onError is called (descargaTerminada is not) and finished stays false.
     */
    public void sendConnexion(String id, HashMap<String, String> params) {
        setRequestId(id);
        finished = false;
        if (url != null) {
            Logger.v(tag, "[" + id + "] - Enviando");
            String body = buildQueryString(params);
            executeRequest(body);
        } else {
            if(listener != null){
                listener.onError("Falta url de Conexion");
            }
            Logger.e(tag,"Falta url de Conexion");
        }
    }

    public void setAESKey(String aesKey) {
        this.aesKey = aesKey;
    }

    public void setConnexionListener(ConnexionListener conListener) {
        listener = conListener;
    }

    public void setConnexionUrl(String url) {
        this.url = url;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setEncryption(boolean encryption) {
        this.encryption = encryption;
    }

    public void setProgressDialog(boolean show) {
        showProgress = show;
    }

    @SuppressLint("NewApi")
    private class PostTask extends AsyncTask<Void, Integer, String> {
        private ProgressDialog dialog;
        private String body;
        private String url;

        PostTask(String body, String url) {
            this.body = body;
            this.url = url;
            // The dialog exists only when a context was set and showProgress was true at task
            // creation; onPreExecute and onResponse test the same two fields.
            if (context != null && showProgress) {
                this.dialog = new ProgressDialog(context);
                this.dialog.setCancelable(true);
            }
        }

        /**
         * Runs on a background thread through doInBackground. Returns either the reply text or a
         * string starting with error - AsyncHttpPost, which onResponse recognises.
         */
        protected String sendPost(Void... params) {
            String response = "";
            body = encryptPayload(body);
            // A body of data=error, which encryptPayload yields when the encryptor returns the
            // text error, is treated as an encryption failure and nothing is sent.
            if (body.equals("data=error")) {
                response = "error - AsyncHttpPost --> Encryption -->";
            } else {
                HttpURLConnection urlConnection = null;
                // Up to three attempts are made. Only an EOFException during the exchange leads to
                // another try, and three of them leave the last EOF error as the reply. Any other
                // exception ends the loop with an error reply.
                for (int i = 0; i < 3; i++) {
                    try {
                        URL url = new URL(this.url);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        try {
                            urlConnection.setReadTimeout(10000);
                            urlConnection.setConnectTimeout(15000);
                            urlConnection.setRequestMethod("POST");
                            urlConnection.setRequestProperty("Accept-Charset", "utf-8");
                            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            urlConnection.setDoOutput(true);
                            urlConnection.setDoInput(true);
                            urlConnection.setUseCaches(false);
                            // The length is the UTF-8 byte count, not the character count; e.g. a
                            // body containing é counts that character as 2 bytes.
                            urlConnection.setFixedLengthStreamingMode(this.body.getBytes("UTF-8").length);
                            OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
                            writer.write(this.body);
                            writer.flush();
                            writer.close();

                            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                            String line = null;
                            StringBuilder sb = new StringBuilder();
                            // readLine strips line breaks, so a multi-line reply is joined without
                            // them.
                            while ((line = in.readLine()) != null) {
                                sb.append(line);
                            }
                            in.close();
                            response = sb.toString();
                            break;
                        } catch (EOFException e) {
                            Logger.e(tag, "AsyncHttpPost Int " + i + " --> IO Error --> " + e.getMessage(), e);
                            response = "error - AsyncHttpPost --> IO Error --> " + e.getMessage();
                        } finally {
                            if (urlConnection != null) {
                                // The connection is disconnected after each attempt, whether or
                                // not it succeeded.
                                urlConnection.disconnect();
                            }
                        }
                    } catch (Exception e) {
                        Logger.e(tag, "AsyncHttpPost " + i + " --> IO Error --> " + e.getMessage(), e);
                        response = "error - AsyncHttpPost --> IO Error --> " + e.getMessage();
                        break;
                    }
                }
            }
            return response;
        }

        protected void onResponse(String result) {
            if (context != null && showProgress) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            // Error replies skip decryption and go to onError first. Every result, error or not,
            // then goes to descargaTerminada with the request id, after finished is set, so the
            // listener sees it as true.
            if (!result.startsWith("error - AsyncHttpPost")) {
                result = decryptPayload(result);
            } else {
                if (listener != null) {
                    listener.onError(result);
                }
            }
            finished = true;
            if (listener != null) {
                listener.descargaTerminada(requestId, result);
            }
        }

        protected void onProgress(Integer... params) {
            params[0].intValue();
        }

        @Override       // Antes de ejecutar el proceso en background
        protected void onPreExecute() {
            if (context != null && showProgress) {
                dialog.show();
            }
        }

        @Override       // Proceso en background
        protected String doInBackground(Void... params) {
            return sendPost();
        }

        @Override       // Terminado el proceso en background
        protected void onPostExecute(String result) {
            onResponse(result);
        }

        @Override       // Actualizar el progreso en el AsyncTask
        protected void onProgressUpdate(Integer... values) {
            onProgress(values);
        }

        /**
         * Only the dialog is closed on cancel; finished and the listener are left untouched.
         */
        @Override        // Si se cancela el AsyncTask
        protected void onCancelled() {
            // Cancelado: el dialogo se cierra
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
