/*
 * Builds form-parameter maps for the ad server, sends each one through a new Connexion, and passes
 * the server's parsed replies back to a RequestDataListener. Each request method reads encoded
 * JSON blobs and ad counters from the preferences file named prefix plus "Settings", and flags
 * from a shared SpsGlobalVariables. setContext must therefore run before any request, and
 * setGlobalVariables before all of them except sendPopupData. As the ConnexionListener of every
 * connection it creates, this object receives replies in descargaTerminada, which prunes finished
 * connections, parses the JSON and calls the listener method for the task. Live connections are
 * kept in a list so cancel can reach them all.
 */
package com.dorrovio.sps.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.dorrovio.utils.Connexion;
import com.dorrovio.utils.ConnexionListener;
import com.dorrovio.utils.Logger;
import com.dorrovio.utils.UtilsFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestData implements ConnexionListener {
    /**
     * May stay null: every callback in descargaTerminada and onError is skipped without a
     * listener, though a log upload asked for by the server still happens.
     */
    private RequestDataListener listener;
    private Context context;
    private final String logTag = "SpsLib - RequestData";
    /**
     * Forwarded to a Connexion only when a context is also set; without a context this flag has no
     * effect.
     */
    private boolean progressDialog;
    /**
     * Key handed to every Connexion and used with UtilsFunctions to encode and decode the JSON
     * blobs kept in preferences.
     */
    private String encryptionKey;
    /**
     * Prepended to "Settings" to name the preferences file every request reads; the empty default
     * gives a file named just "Settings".
     */
    private String sharedPreferencesPrefix;
    /**
     * Rebuilt by buildMobileHistory on each requestAd, holding the single entry
     * "anunciosHistorialMovil" that is merged into that request's parameters.
     */
    private HashMap<String, String> anunciosHistorial;
    /**
     * Both impression and banner are recreated on every requestAd, so no field from an earlier
     * request carries into the next.
     */
    private JSONObject impression;
    private JSONObject banner;
    private SpsGlobalVariables globals;
    /**
     * Every Connexion is appended after it starts; finished ones are dropped by
     * removeFinishedConnexions and cancel walks the rest.
     */
    private ArrayList<Connexion> connexions;

    /**
     * Context and globals start unset; the key and an empty prefix are fixed here, and the list
     * starts empty so cancel before any request does nothing.
     */
    public RequestData() {
        context = null;
        progressDialog = false;
        encryptionKey = "FrasesDorrovio16";
        sharedPreferencesPrefix="";
        connexions = new ArrayList<>();
    }

    /**
     * Collects the stored app, device, library and geo JSON for a request, decoding each with
     * encryptionKey; a missing key falls back to "[]" encoded with the same key. Before decoding,
     * the raw app, device and library values are copied under "jsonAppAnt", "jsonDeviceAnt" and
     * "jsonLibreriaSpsAnt", keeping a snapshot of what this request read; jsonGeo gets no such
     * copy.
     */
    private HashMap<String, String> getStoredParams() {
        HashMap<String, String> params = new HashMap<>();
        SharedPreferences preferencias = this.context.getSharedPreferences(this.sharedPreferencesPrefix + "Settings", Context.MODE_PRIVATE);
        String jsonApp = preferencias.getString("jsonAppSps", UtilsFunctions.encrypt("[]", this.encryptionKey));
        String jsonDevice = preferencias.getString("jsonDevice", UtilsFunctions.encrypt("[]", this.encryptionKey));
        String jsonLibreria = preferencias.getString("jsonLibreriaSps", UtilsFunctions.encrypt("[]", this.encryptionKey));
        SharedPreferences.Editor editor = preferencias.edit();
        editor.putString("jsonAppAnt", jsonApp);
        editor.putString("jsonDeviceAnt", jsonDevice);
        editor.putString("jsonLibreriaSpsAnt", jsonLibreria);
        editor.apply();
        // With a space hash the decoded app text must be a JSON object so "appspacehash" can be
        // added; if it is not, for example the array "[]", the JSONException is logged and jsonApp
        // is left out of the map.
        if (this.globals.getAppSpaceHash() != null) {
            try {
                JSONObject app = new JSONObject(UtilsFunctions.decrypt(jsonApp, this.encryptionKey));
                app.put("appspacehash", this.globals.getAppSpaceHash());
                params.put("jsonApp", String.valueOf(app));
            } catch (JSONException e) {
                Logger.e(this.logTag, e.getMessage(), e);
            }
        } else {
            // Without a space hash the decoded app text is sent unparsed, so an array or any other
            // text goes out as is.
            params.put("jsonApp", UtilsFunctions.decrypt(jsonApp, this.encryptionKey));
        }
        params.put("jsonDevice", UtilsFunctions.decrypt(jsonDevice, this.encryptionKey));
        params.put("jsonLibreria", UtilsFunctions.decrypt(jsonLibreria, this.encryptionKey));
        String jsonGeo = preferencias.getString("jsonGeo", UtilsFunctions.encrypt("[]", this.encryptionKey));
        params.put("jsonGeo", UtilsFunctions.decrypt(jsonGeo, this.encryptionKey));
        return params;
    }

    /**
     * Scans all preferences for keys containing "anuncioHistorial" whose value contains both the
     * current space hash and anuncioId, matching by substring. Without a space hash, "0" stands
     * for it, as in the stored entries. The result is never null and is empty when nothing matches.
     */
    private JSONArray getAdHistory(String anuncioId) {
        JSONArray historial = new JSONArray(); // historial de los anuncios en este espacio...
        try {
            SharedPreferences preferencias = this.context.getSharedPreferences(this.sharedPreferencesPrefix + "Settings", Context.MODE_PRIVATE);
            Map<String, ?> allEntries = preferencias.getAll();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                boolean historialObtenido = false;
                JSONObject historialAnuncio = new JSONObject();
                String clave = entry.getKey();
                String valor = "" + entry.getValue();
                if (clave.contains("anuncioHistorial") && valor.contains(this.globals.getAppSpaceHash() == null ? "0" : this.globals.getAppSpaceHash()) && valor.contains(anuncioId)) {
                    historialObtenido = true;
                    // Dash positions: 0 is the date, 1 is skipped, 2 type, 3 subtype, 4 action, so
                    // "A-B-C-D-E" yields date A, type C, subtype D, action E. A matching value
                    // needs at least five parts, or the index fails with an exception the
                    // JSONException handler does not catch.
                    String[] valueSplit = valor.split("-");
                    // acciones que se han hecho con este Anuncio en este espacio
                    historialAnuncio.put("anuncioFecha", valueSplit[0]);
                    historialAnuncio.put("anuncioTipo", valueSplit[2]);
                    historialAnuncio.put("anuncioSubtipo", valueSplit[3]);
                    historialAnuncio.put("anuncioAccion", valueSplit[4]);
                }
                if (historialObtenido) {
                    historial.put(historialAnuncio);
                }
            }
        } catch (JSONException e) {
            Logger.e(this.logTag, e.getMessage(), e);
        }
        return historial;
    }

    private void sendRequest(String tipoLlamada, HashMap<String, String> params, String urlRequest) {
        // A new Connexion per call, with this object as its listener, so concurrent requests never
        // share a connection and replies are delivered to descargaTerminada.
        Connexion connection = new Connexion(true, this.encryptionKey);
        connection.setConnexionListener(this);
        if (this.context != null) {
            connection.setContext(this.context);
            if (this.progressDialog)
                connection.setProgressDialog(true);
        }
        // A null URL selects the default ad API endpoint through UtilsFunctions.serverUrl;
        // sendData and updatePreferences pass their own.
        if (urlRequest == null)
            urlRequest = UtilsFunctions.serverUrl("https://ads.example/apis/api_sps.php");
        connection.setConnexionUrl(urlRequest);
        connection.sendConnexion(tipoLlamada, params);
        // Tracked only after sendConnexion returns, so cancel covers it from then on.
        this.connexions.add(connection);
    }

    /**
     * Fixed display-manager fields, plus the space hash as both id and tagid when one is set.
     * "ext" is added only when test mode is on or a creative id is forced, and "isautoad" is
     * written only inside that block, so an auto-ad request with neither sends no ext.
     */
    private void buildImpression() {
        this.impression = new JSONObject();
        try {
            this.impression.put("displaymanagerver", this.globals.getSpsVersion());
            this.impression.put("displaymanager", "ExampleAds");
            this.impression.put("instl", 1);
            if (this.globals.getAppSpaceHash() != null) {
                this.impression.put("id", this.globals.getAppSpaceHash());
                this.impression.put("tagid", this.globals.getAppSpaceHash());
            }
            if (this.globals.isTest() || this.globals.getAdCreIdSent() != 0) {
                JSONObject ext = new JSONObject();
                if (this.globals.isTest())
                    ext.put("test", 1);
                if (this.globals.getAdCreIdSent() != 0)
                    ext.put("creativeid", this.globals.getAdCreIdSent());
                if (this.globals.isSpsAutoAdRequired())
                    ext.put("isautoad", true);
                impression.put("ext", ext);
            }
        } catch (JSONException e) {
            Logger.e(this.logTag, e.getMessage(), e);
        }
    }

    /**
     * Exact w and h are written only for intersial 0 and only when non-zero, e.g. intersial 0, w
     * 320, h 0 gives "w":320 and no "h". The min and max bounds are always written, zeros
     * included, together with fixed position, id, expand direction, frame flag and accepted types.
     */
    private void buildBanner() {
        this.banner = new JSONObject();
        try {
            if (this.globals.getIntersial() == 0) {
                if (this.globals.getW() != 0)
                    this.banner.put("w", this.globals.getW());
                if (this.globals.getH() != 0)
                    this.banner.put("h", this.globals.getH());
            }
            this.banner.put("wmax", this.globals.getwMax());
            this.banner.put("hmax", this.globals.gethMax());
            this.banner.put("wmin", this.globals.getwMin());
            this.banner.put("hmin", this.globals.gethMin());
            this.banner.put("pos", 0);
            this.banner.put("id", 1);
            this.banner.put("expdir", 5);
            this.banner.put("topframe", 1);
            JSONArray tipos = new JSONArray();
            tipos.put("image/jpg");
            tipos.put("image/gif");
            tipos.put("image/png");
            tipos.put("application/x-shockwave-flash");
            this.banner.put("mimes", tipos);
        } catch (JSONException e) {
            Logger.e(this.logTag, e.getMessage(), e);
        }
    }

    /**
     * The space counter comes from the int preference "espacioContador-" plus the hash, defaulting
     * to 0, and is sent as text such as "3"; without a hash it is left out.
     */
    private HashMap<String, String> getCappingParams() {
        HashMap<String, String> params = new HashMap<>();
        if (this.globals.getAppSpaceHash() != null) {
            SharedPreferences preferencias = context.getSharedPreferences(this.sharedPreferencesPrefix + "Settings", Context.MODE_PRIVATE);
            int contadorAppEspacio = preferencias.getInt("espacioContador-" + this.globals.getAppSpaceHash(), 0);
            params.put("appEspacioContador", "" + contadorAppEspacio);
        }
        String cappingsDisabled = "N";
        // Forcing a creative id or requiring an auto ad sets disableCappings to "S"; otherwise it
        // stays "N".
        if (this.globals.getAdCreIdSent() != 0 || this.globals.isSpsAutoAdRequired())
            cappingsDisabled = "S";
        params.put("disableCappings", cappingsDisabled);
        return params;
    }

    /**
     * Turns ad-tracking preferences into one JSON object keyed by ad id. Recognised key shapes are
     * "anuncioAceptado<id>", "anuncioMostrado<id>", "anuncioMostrado<id>-<suffix>",
     * "anunciosContador-<id>" and "anunciosFechaVisualizado-<id>"; other keys are ignored. For
     * example "anunciosContador-42" holding 3 becomes
     * {"anuncio_id":"42","anuncioMostrado":"si","cantidadMostrada":"3"} plus the history fields.
     */
    private void buildMobileHistory() {
        this.anunciosHistorial = new HashMap<>();
        JSONObject infoAnuncios = new JSONObject();
        try {
            SharedPreferences prefs = context.getSharedPreferences(this.sharedPreferencesPrefix + "Settings", Context.MODE_PRIVATE);
            Map<String, ?> allEntries = prefs.getAll();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                String anuncioId = "";
                boolean nuevoAnuncioInfo = false;
                JSONObject infoAnuncio = new JSONObject();
                String clave = entry.getKey();
                String valor = "" + entry.getValue();
                if (clave.contains("anuncioAceptado")) {
                    nuevoAnuncioInfo = true;
                    // The id is whatever follows the marker, so "anuncioAceptado42" gives id "42";
                    // an accepted ad is also reported as shown.
                    String[] aceptadoSplit = clave.split("anuncioAceptado");
                    infoAnuncio.put("anuncio_id", aceptadoSplit[1]);
                    infoAnuncio.put("anuncioAceptado", valor);
                    infoAnuncio.put("anuncioMostrado", "si");
                    anuncioId = aceptadoSplit[1];
                }
                if (clave.contains("anuncioMostrado")) {
                    nuevoAnuncioInfo = true;
                    String[] mostradoSplit = clave.split("anuncioMostrado");
                    // A dashed key such as "anuncioMostrado42-7" takes the id before the dash,
                    // "42", and reports "si"; an undashed key reports its stored value instead.
                    if (clave.contains("-")) {
                        String[] anuncioIdSplit = clave.split("-");
                        String[] anuncioIdSplit2 = anuncioIdSplit[0].split("anuncioMostrado");
                        infoAnuncio.put("anuncio_id", anuncioIdSplit2[1]);
                        infoAnuncio.put("anuncioMostrado", "si");
                        anuncioId = anuncioIdSplit2[1];
                    } else {
                        infoAnuncio.put("anuncio_id", mostradoSplit[1]);
                        infoAnuncio.put("anuncioMostrado", valor);
                        anuncioId = mostradoSplit[1];
                    }
                }
                if (clave.contains("anunciosContador-")) {
                    nuevoAnuncioInfo = true;
                    String[] contadorSplit = clave.split("anunciosContador-");
                    infoAnuncio.put("anuncio_id", contadorSplit[1]);
                    infoAnuncio.put("anuncioMostrado", "si");
                    infoAnuncio.put("cantidadMostrada", valor);
                    anuncioId = contadorSplit[1];
                }
                if (clave.contains("anunciosFechaVisualizado-")) {
                    nuevoAnuncioInfo = true;
                    String[] fechaVisualizado = clave.split("anunciosFechaVisualizado-");
                    infoAnuncio.put("anuncio_id", fechaVisualizado[1]);
                    infoAnuncio.put("anuncioMostrado", "si");
                    // The stored value must parse as a long; the round trip normalises it, so
                    // "0017" is sent as "17".
                    long fecha = Long.parseLong(valor);
                    String fechaOk = "" + fecha;
                    infoAnuncio.put("ultimaFechaVisualizado", fechaOk);
                    anuncioId = fechaVisualizado[1];
                }
                // Every entry with an id receives the current space hash and its history in that
                // space.
                if (!anuncioId.equalsIgnoreCase("")) {
                    JSONArray historial = getAdHistory(anuncioId);
                    if (historial != null) {
                        infoAnuncio.put("espacio", this.globals.getAppSpaceHash());
                        infoAnuncio.put("historialEspacio", historial);
                    }
                }
                if (nuevoAnuncioInfo) {
                    try {
                        // Several preferences can describe the same id. Fields already gathered
                        // for it are copied over the new entry, so on a shared field the entry
                        // seen first wins, and getAll gives no fixed order for which that is.
                        if (infoAnuncios.has(anuncioId)) {
                            JSONObject infoAnuncioExistente = (JSONObject) infoAnuncios.get(anuncioId);
                            Iterator<String> keys = infoAnuncioExistente.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                infoAnuncio.put(key, infoAnuncioExistente.get(key));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    infoAnuncios.put(anuncioId, infoAnuncio);
                }
            }
        } catch (JSONException e) {
            Logger.e(this.logTag, e.getMessage(), e);
        }
        // Stored even when a JSONException stopped the loop early, in which case it holds only the
        // ads gathered before the failure.
        this.anunciosHistorial.put("anunciosHistorialMovil", infoAnuncios.toString());
    }

    /**
     * The same test and creative-id fields as the impression ext, without isautoad; requestAd
     * calls it only when one of those is set, so there it is never an empty object.
     */
    private String buildExtImpression() {
        JSONObject extImpression = new JSONObject();
        try {
            if (this.globals.isTest())
                extImpression.put("test", 1);
            if (this.globals.getAdCreIdSent() != 0)
                extImpression.put("creativeid", this.globals.getAdCreIdSent());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return String.valueOf(extImpression);
    }

    /**
     * Uploads the logger's buffered messages to the default endpoint under task "sendLog";
     * descargaTerminada has no success branch for that task, so only errors reach the listener.
     */
    private void sendLogs() {
        HashMap<String, String> params = new HashMap<>();
        params.put("tarea", "sendLog");
        params.put("jsonLog", String.valueOf(Logger.getLogMesages()));
        sendRequest("sendLog", params, null);
    }

    private void removeFinishedConnexions() {
        // Removal goes through the iterator, because removing from the list inside a for-each loop
        // would throw ConcurrentModificationException.
        Iterator<Connexion> iterator = this.connexions.iterator();
        while (iterator.hasNext()) {
            Connexion connection = iterator.next();
            if (connection.getIfConexionFinished())
                iterator.remove();
        }
    }

    /**
     * Minimal device JSON with language, country and os, used by privacyPolicy when no device JSON
     * is stored. From API 24 the first locale of the configured list is read; older versions read
     * the single locale field.
     */
    private String buildDeviceInfo() {
        JSONObject jsonObject = new JSONObject();
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            locale = this.context.getResources().getConfiguration().getLocales().get(0);
        else
            locale = this.context.getResources().getConfiguration().locale;
        try {
            jsonObject.put("language", locale.getLanguage());
            jsonObject.put("country", locale.getCountry());
            jsonObject.put("os", "Android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return String.valueOf(jsonObject);
    }

    // public Methods
    public void cancel() {
        // Asks every tracked connection to cancel but leaves each in the list; it leaves only once
        // removeFinishedConnexions finds it finished.
        for (Connexion connection : this.connexions) {
            connection.cancel();
        }
    }

    // Suscritor de consultas:
    @Override
    public void descargaTerminada(String tarea, String resultado) {
        // Pruning runs first. A result starting with "error - AsyncHttpPost" marks a transport
        // failure and is not parsed, and the listener is not called. Otherwise, with error "si",
        // the listener gets onError with errorDescripcion; without it, the callback for the task
        // name. "sendLog" and "checkPrivacyPolicy" have no success callback.
        this.removeFinishedConnexions();
        Logger.v(this.logTag, "Respuesta desencriptado de " + tarea + " : " + resultado);
        try {
            JSONObject respuesta;
            if (!resultado.startsWith("error - AsyncHttpPost")) {
                respuesta = new JSONObject(resultado);
                if (this.listener != null) {
                    boolean error = false;
                    if (respuesta.has("error") && respuesta.getString("error").trim().equals("si"))
                        error = true;

                    if (!error) {
                        if (tarea.equals("cogerAd"))
                            this.listener.requestAdFinished(respuesta);
                        if (tarea.equals("sendData"))
                            this.listener.dataHaveBeenSent();
                        if (tarea.equals("updatePreferences"))
                            this.listener.updatePreferences(respuesta);
                        if (tarea.equals("privacyPolicy"))
                            this.listener.privacyPolicy(respuesta);
                    } else {
                        // getString throws when errorDescripcion is missing, and the catch below
                        // then reports the shorter "Error --> " plus task message.
                        String errorDescripcion = respuesta.getString("errorDescripcion").trim();
                        this.listener.onError("Error --> " + tarea + " --> " + errorDescripcion);
                    }
                }
                // Checked with or without a listener: the server can ask for the log buffer, which
                // is sent only when Logger.getLoggingActive() is false.
                if (respuesta.has("devolverLog") && respuesta.getString("devolverLog").trim().equals("si")) {
                    if (!Logger.getLoggingActive())
                        this.sendLogs();
                }
            } else {
                respuesta = new JSONObject();
                respuesta.put("error", "si");
                respuesta.put("errorDescripcion", "Conection Error");
            }
        } catch (Exception e) {
            // Any failure, malformed JSON included, lands here, and the listener receives a
            // generic error naming the task.
            Logger.e(this.logTag, e.getMessage(), e);
            if (this.listener != null)
                this.listener.onError("Error --> " + tarea);
            this.removeFinishedConnexions();
        }
    }

    /**
     * Forwards connection-level errors unchanged to the listener, if one is set.
     */
    @Override
    public void onError(String errorId) {
        if (this.listener != null)
            this.listener.onError(errorId);
    }

    /**
     * Asks for the privacy policy of the app named by appHash. Stored device JSON is decoded and
     * sent when present; otherwise buildDeviceInfo supplies language, country and os. The reply
     * goes to listener.privacyPolicy.
     */
    public void privacyPolicy() {
        HashMap<String, String> params = new HashMap<>();
        params.put("tarea", "privacyPolicy");
        params.put("appHash", this.globals.getAppHash());
        SharedPreferences preferencias = context.getSharedPreferences(this.sharedPreferencesPrefix + "Settings", Context.MODE_PRIVATE);
        if(preferencias.contains("jsonDevice")) {
            String jsonDevice = preferencias.getString("jsonDevice", UtilsFunctions.encrypt("[]", this.encryptionKey));
            params.put("jsonDevice", UtilsFunctions.decrypt(jsonDevice, this.encryptionKey));
        }else{
            String jsonDevice = buildDeviceInfo();
            params.put("jsonDevice", jsonDevice);
        }
        sendRequest("privacyPolicy", params, null);
    }

    /**
     * Order matters: buildMobileHistory, buildImpression and buildBanner refresh the fields read
     * below, and each later putAll overwrites earlier keys of the same name. The map carries the
     * task, impression and banner JSON, optional jsonExtImp, stored blobs, capping values and ad
     * history; the reply goes to listener.requestAdFinished.
     */
    public void requestAd() {
        // Obtenemos informacion de los anuncios para enviarlo en la solicitud
        this.buildMobileHistory();
        HashMap<String, String> params = new HashMap<>();
        params.put("tarea", "cogerAd");
        this.buildImpression();
        this.buildBanner();
        params.put("jsonImp", String.valueOf(this.impression));
        params.put("jsonBanner", String.valueOf(this.banner));
        if(this.globals.isTest() || this.globals.getAdCreIdSent() != 0)
            params.put("jsonExtImp", this.buildExtImpression());
        params.putAll(this.getStoredParams());
        // obtenemos la informacion de cappings:
        params.putAll(this.getCappingParams());
        params.putAll(this.anunciosHistorial);
        sendRequest("cogerAd", params, null);
    }

    /**
     * Adds to and sends the caller's own map, so the caller sees the added keys afterwards. Stored
     * blobs go in last, replacing caller keys with the same names. It uses its own endpoint, and
     * success calls dataHaveBeenSent.
     */
    public void sendData(HashMap<String, String> params) {
        params.put("tarea", "sendData");
        params.put("sesid", this.globals.getSessionMd());
        params.put("checksum", this.globals.getChecksum());
        params.put("unicheck", this.globals.getUniCheck());
        params.putAll(this.getStoredParams());
        String urlRequest = UtilsFunctions.serverUrl("https://responses.example/apis/api_response.php");
        sendRequest("sendData", params, urlRequest);
    }

    /**
     * Sends one "checkPrivacyPolicy" request per popup in "popupData", only when both that key and
     * "jsonDevice" exist. popupData is parsed as a plain JSON object, not decoded, with popup
     * names as keys and choices as values; {"terms":true} sends popup "terms", choice "true". A
     * parse failure is printed and nothing is sent.
     */
    public void sendPopupData() {
        SharedPreferences preferencias = context.getSharedPreferences(this.sharedPreferencesPrefix + "Settings", Context.MODE_PRIVATE);
        if(preferencias.contains("jsonDevice") && preferencias.contains("popupData")) {
            try {
                JSONObject popupsData = new JSONObject(preferencias.getString("popupData", ""));
                Iterator<String> iterator = popupsData.keys();
                while (iterator.hasNext()) {
                    String popup = iterator.next();
                    Object choice = popupsData.get(popup);
                    HashMap<String, String> params = new HashMap<>();
                    String jsonDevice = preferencias.getString("jsonDevice", UtilsFunctions.encrypt("[]", this.encryptionKey));
                    params.put("tarea", "checkPrivacyPolicy");
                    params.put("jsonDevice", UtilsFunctions.decrypt(jsonDevice, this.encryptionKey));
                    params.put("popup", popup);
                    params.put("choice", choice.toString());
                    params.put("app", this.context.getPackageName());
                    sendRequest("checkPrivacyPolicy", params, null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Required before any request, and also what lets sendRequest pass the progress dialog flag
     * on.
     */
    public void setContext(Context newContext) {
        this.context = newContext;
    }

    /**
     * Shared state read while building requests; every request except sendPopupData needs it.
     */
    public void setGlobalVariables(SpsGlobalVariables globals) {
        this.globals = globals;
    }

    /**
     * Takes effect only for connections created after the call.
     */
    public void setProgressDialog(boolean value) {
        this.progressDialog = value;
    }

    public void setRequestDataListener(RequestDataListener listener) {
        this.listener = listener;
    }

    /**
     * Changes which preferences file every later request reads and writes.
     */
    public void setSharedPrefrencesPrefix(String prefix) {
        this.sharedPreferencesPrefix = prefix;
    }

    /**
     * Registers current state with its own endpoint, sending the stored blobs, capping values and
     * os "android"; the reply is passed to listener.updatePreferences.
     */
    public void updatePreferences() {
        HashMap<String, String> params = new HashMap<>();
        params.put("tarea", "updatePreferences");
        params.put("os","android");
        params.putAll(this.getStoredParams());
        params.putAll(this.getCappingParams());
        String urlRequest = UtilsFunctions.serverUrl("https://registry.example/apis/api_register.php");
        sendRequest("updatePreferences", params, urlRequest);
    }
}
