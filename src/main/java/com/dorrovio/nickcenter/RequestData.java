/*
 * Sends requests to the NickCenter server and turns its JSON replies into callbacks. Each request
 * method builds a map of form fields tagged with a "tarea" task name and hands it to
 * sendConnexion, which starts a new Connexion with this object as its listener. The server's reply
 * comes back through descargaTerminada under the same task name. That method parses the reply and
 * dispatches it to the RequestDataListener, and for user-returning tasks it stores the profile in
 * SharedPreferences through createUser. setContext must be called before any request method, and
 * the preferences prefix must be set before then as well, because every request except the log
 * upload reads the context. The list of open connexions is shared state: sendConnexion adds to it,
 * descargaTerminada prunes it, and cancel acts on it.
 */
package com.dorrovio.nickcenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.dorrovio.nickcenter.classes.NCFields;
import com.dorrovio.nickcenter.classes.NCFieldsErrors;
import com.dorrovio.nickcenter.classes.NCSubFields;
import com.dorrovio.nickcenter.classes.NCUser;
import com.dorrovio.nickcenter.classes.NCUserApps;
import com.dorrovio.utils.Connexion;
import com.dorrovio.utils.ConnexionListener;
import com.dorrovio.utils.Logger;
import com.dorrovio.utils.UtilsFunctions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RequestData implements ConnexionListener {

    /**
     * Passed to every UtilsFunctions encrypt/decrypt call here and to each Connexion created in
     * sendConnexion.
     */
    static String keyAES = "FrasesDorrovio16";
    private String logTag = "NCLib - RequestData";
    /**
     * Connexions still being tracked: sendConnexion appends one per request, borrarConexion drops
     * the finished ones, and cancel() acts on every one still listed.
     */
    private ArrayList<Connexion> arrayListConnexion = new ArrayList<>();
    /**
     * Set through setContext; request methods read SharedPreferences or resources from it, so
     * calling them before it is set throws a NullPointerException.
     */
    private Context contexto = null;
    /**
     * Prepended to "Settings" to name the preferences file that every method here opens, so
     * instances with different prefixes read and write separate stores.
     */
    private String sharedPrefrencesPrefix = "";
    /**
     * Optional; with none set, descargaTerminada skips all dispatch, so replies are neither
     * reported nor stored through createUser.
     */
    private RequestDataListener thisListener;

    /**
     * Uses the iterator's own remove, because removing from the list inside a for-each loop would
     * throw ConcurrentModificationException. It is called after each reply is handled.
     */
    private void borrarConexion() {

        Iterator<Connexion> iterator = arrayListConnexion.iterator();
        while (iterator.hasNext()) {
            Connexion conex = iterator.next();
            if (conex.getIfConexionFinished()) {
                iterator.remove();
            }

        }

    }

    /**
     * Builds the four JSON blobs sent with login, register, password and update requests,
     * decrypted from preferences. A missing key defaults to an encrypted "[]", so decrypt yields
     * "[]". Callers merge this map last, so these keys override any same-named keys the caller
     * supplied.
     */
    private HashMap<String, String> crearCamposComunes() {

        HashMap<String, String> meteDatos = new HashMap<>();

        SharedPreferences preferencias;
        preferencias = this.contexto.getSharedPreferences(sharedPrefrencesPrefix + "Settings", Context.MODE_PRIVATE);

        String jsonApp = preferencias.getString("jsonAppNickCenter", UtilsFunctions.encrypt("[]", keyAES));
        String jsonDevice = preferencias.getString("jsonDevice", UtilsFunctions.encrypt("[]", keyAES));
        String jsonLibreriaNickCenter = preferencias.getString("jsonLibreriaNickCenter", UtilsFunctions.encrypt("[]", keyAES));
        String jsonGeo = preferencias.getString("jsonGeo", UtilsFunctions.encrypt("[]", keyAES));

        meteDatos.put("jsonApp", UtilsFunctions.decrypt(jsonApp, keyAES));
        meteDatos.put("jsonDevice", UtilsFunctions.decrypt(jsonDevice, keyAES));
        // The stored key is jsonLibreriaNickCenter, but it is sent as jsonLibreria.
        meteDatos.put("jsonLibreria", UtilsFunctions.decrypt(jsonLibreriaNickCenter, keyAES));
        meteDatos.put("jsonGeo", UtilsFunctions.decrypt(jsonGeo, keyAES));

        // The previous values are kept still encrypted
        SharedPreferences.Editor editor = preferencias.edit();
        // Only the app, device and library blobs get an "Ant" copy; jsonGeo has none.
        editor.putString("jsonAppAnt", jsonApp);
        editor.putString("jsonDeviceAnt", jsonDevice);
        editor.putString("jsonLibreriaAntNickCenter", jsonLibreriaNickCenter);
        editor.apply();

        return meteDatos;
    }

    /**
     * Builds an NCUser from a server "usuario" object and mirrors each present value into
     * preferences. An optional field is copied only when its "existeNC..." flag equals "S"
     * (ignoring case); otherwise the user keeps its default and the stored preference keeps its
     * old value. A JSONException stops parsing at that point and reports onError, and the partly
     * filled user is still returned.
     */
    private NCUser createUser(JSONObject jsonObject) {

        Logger.i(logTag, jsonObject.toString());

        SharedPreferences preferencias = contexto.getSharedPreferences(sharedPrefrencesPrefix + "Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencias.edit();
        NCUser nuevoUser = new NCUser();

        try {

            // nc_regid is optional; an absent or empty value leaves the stored id unchanged.
            if (jsonObject.has("nc_regid") && !jsonObject.getString("nc_regid").equalsIgnoreCase("") && jsonObject.getString("nc_regid") != null) {
                nuevoUser.setUserId(jsonObject.getString("nc_regid"));
                editor.putString("nc_regid", jsonObject.getString("nc_regid"));
            }

            // nc_email is required: if it is missing, getString throws and every later field is
            // skipped.
            String email = Functions.decodeText(jsonObject.getString("nc_email"));
            nuevoUser.setUserEmail(email);
            editor.putString("nc_email", email);

            // The server sends seconds, and these are scaled to milliseconds; for example "86400"
            // becomes 86400000, one day after the epoch. A non-numeric value throws
            // NumberFormatException, which this method does not catch, so it reaches the catch in
            // descargaTerminada.
            long fechaAlta = Long.valueOf(jsonObject.getString("nc_falta")) * 1000L;
            nuevoUser.setUserAddedDate(new Date(fechaAlta));
            editor.putLong("nc_falta", fechaAlta);

            // Each flag is read with getString, so a missing flag key also throws. Only "S" counts
            // as present.
            if (jsonObject.getString("existeNCNombre").equalsIgnoreCase("S")) {
                nuevoUser.setUserHasNoEmptyName(true);
                nuevoUser.setUserName(jsonObject.getString("nc_nombre"));
                editor.putString("nc_nombre", jsonObject.getString("nc_nombre"));
            }

            if (jsonObject.getString("existeNCApellidos").equalsIgnoreCase("S")) {
                nuevoUser.setUserHasNoEmptyLastName(true);
                nuevoUser.setUserLastName(jsonObject.getString("nc_apellidos"));
                editor.putString("nc_apellidos", jsonObject.getString("nc_apellidos"));
            }

            if (jsonObject.getString("existeNCNick").equalsIgnoreCase("S")) {
                nuevoUser.setUserHasNoEmptyNick(true);
                nuevoUser.setUserNick(jsonObject.getString("nc_nick"));
                editor.putString("nc_nick", jsonObject.getString("nc_nick"));
            }

            if (jsonObject.getString("existeNCFNacimiento").equalsIgnoreCase("S")) {
                nuevoUser.setUserHasNoEmptyBirthDate(true);
                nuevoUser.setUserBirthDate(new Date(Long.valueOf(jsonObject.getString("nc_fnacimiento")) * 1000));
                editor.putLong("nc_fnacimiento", Long.valueOf(jsonObject.getString("nc_fnacimiento")) * 1000);
            }

            if (jsonObject.getString("existeNCTelefono").equalsIgnoreCase("S")) {
                nuevoUser.setUserHasNoEmptyTelephone(true);
                nuevoUser.setUserTelephone(jsonObject.getString("nc_telefono"));
                editor.putString("nc_telefono", jsonObject.getString("nc_telefono"));
            }

            if (jsonObject.getString("existeNCIdioma").equalsIgnoreCase("S")) {
                nuevoUser.setUserHasNoEmptyLanguage(true);
                nuevoUser.setUserLanguage(jsonObject.getString("nc_idioma"));
                editor.putString("nc_idioma", jsonObject.getString("nc_idioma"));
            }

            if (jsonObject.getString("existeNCSexo").equalsIgnoreCase("S")) {
                nuevoUser.setUserHasNoEmptyGender(true);
                nuevoUser.setUserGender(jsonObject.getString("nc_sexo"));
                editor.putString("nc_sexo", jsonObject.getString("nc_sexo"));
            }

            if (jsonObject.getString("existeNCPais").equalsIgnoreCase("S")) {
                nuevoUser.setUserHasNoEmptyCountry(true);
                // The country comes from nc_paistelefono; login later sends this preference as
                // "Pais".
                nuevoUser.setUserCountry(jsonObject.getString("nc_paistelefono"));
                editor.putString("nc_paistelefono", jsonObject.getString("nc_paistelefono"));
            }

            if (jsonObject.getString("existeNCFmod").equalsIgnoreCase("S")) {
                nuevoUser.setUserHasNoEmptyUpdateDate(true);
                nuevoUser.setUserUpdateDate(new Date(Long.valueOf(jsonObject.getString("nc_fmodificacion")) * 1000));
                editor.putLong("nc_fmodificacion", Long.valueOf(jsonObject.getString("nc_fmodificacion")) * 1000);
            }

            if (jsonObject.getString("existeNCAvatar").equalsIgnoreCase("S")) {
                nuevoUser.setUserHasNoEmptyAvatar(true);
                // The user receives the decoded bytes, while preferences keep the Base64 text.
                nuevoUser.setUserAvatar(Base64.decode(jsonObject.getString("nc_avatar"), Base64.DEFAULT));
                editor.putString("nc_avatar", jsonObject.getString("nc_avatar"));
            }

            // The apps list is optional; when "apps" is absent, setUserApps is never called. Each
            // entry needs nc_appNombre and nc_fultacceso in seconds.
            if (jsonObject.has("apps")) {

                ArrayList<NCUserApps> arrayListApps = new ArrayList<>();

                JSONArray arregloUserApps = jsonObject.getJSONArray("apps");

                for (int index = 0; index < arregloUserApps.length(); index++) {
                    JSONObject objetoApps = arregloUserApps.getJSONObject(index);
                    NCUserApps nuevoUserApp = new NCUserApps();
                    nuevoUserApp.setAppName(objetoApps.getString("nc_appNombre"));
                    nuevoUserApp.setAppsLastAccessDate(new Date(Long.valueOf(objetoApps.getString("nc_fultacceso")) * 1000));

                    arrayListApps.add(nuevoUserApp);
                }

                nuevoUser.setUserApps(arrayListApps);
            }

            if (jsonObject.getString("existeNCComunicacion").equalsIgnoreCase("S")) {
                nuevoUser.setUserHasNoEmptyGender(true);
                nuevoUser.setAllowAnnouncement(jsonObject.getString("nc_comunicacion"));
                editor.putString("nc_comunicacion", jsonObject.getString("nc_comunicacion"));
            }

            if (jsonObject.getString("existeNCCesion").equalsIgnoreCase("S")) {
                nuevoUser.setUserHasNoEmptyGender(true);
                nuevoUser.setAllowCession(jsonObject.getString("nc_cesion"));
                editor.putString("nc_cesion", jsonObject.getString("nc_cesion"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            if (thisListener != null) {
                thisListener.onError("Error --> registerUser --> createUser");
            }
        }

        // This runs after the try/catch, so values put before a parse failure are still saved.
        editor.apply();

        return nuevoUser;
    }

    /**
     * Starts one Connexion per request and registers this object as its listener, so the reply
     * returns to descargaTerminada with the same tarea. A null url selects the default API
     * endpoint through UtilsFunctions.serverUrl. Every caller here passes null.
     */
    private void sendConnexion(final String tarea, HashMap<String, String> meteDatos, String url) {

        Connexion conexion = new Connexion(true, keyAES);
        conexion.setConnexionListener(this);
        if (url == null) {
            conexion.setConnexionUrl(UtilsFunctions.serverUrl("https://service.example/apis/api_movil_nc_v5.php"));
        } else {
            conexion.setConnexionUrl(url);
        }
        conexion.sendConnexion(tarea, meteDatos);
        arrayListConnexion.add(conexion);

    }

    /**
     * Uploads Logger's collected messages as one string. The reply arrives as task "sendLog",
     * which matches no success branch; a server error for it falls to the default failure case.
     */
    private void sendJsonLog() {

        HashMap<String, String> meteDatos = new HashMap<>();
        meteDatos.put("tarea", "sendLog");

        meteDatos.put("jsonLog", String.valueOf(Logger.getLogMesages()));

        sendConnexion("sendLog", meteDatos, null);

    }

    /**
     * Cancels every tracked connexion but does not remove any from the list; borrarConexion
     * removes only those that report finished.
     */
    void cancel() {
        for (Connexion connexion : arrayListConnexion) {
            connexion.cancel();
        }
    }

    /**
     * Receives every server reply. A reply that is not JSON, or that lacks a key a branch reads,
     * raises an exception. The catch then reports the task with the raw data, prunes the list, and
     * skips the devolverLog check.
     */
    @Override
    public void descargaTerminada(String tarea, String datos) {

        try {


            JSONObject resultado = new JSONObject(datos);

            if (thisListener != null) {

                boolean hayError = false;
                // A reply without "error" counts as success; only "si", after trimming, marks a
                // failure.
                if (resultado.has("error")) {
                    hayError = resultado.getString("error").trim().equals("si");
                }

                if (!hayError) {


                    // Task names are tested with independent ifs; only updateUser is matched
                    // ignoring case.
                    if (tarea.equals("initialCheck")) {
                        thisListener.onInitialCheck(resultado);
                    }

                    if (tarea.equals("requestAppFields")) {

                        ArrayList<NCFields> recibirCamposCustom = new ArrayList<>();

                        // An empty object skips the field loop, but getString("lugar") below then
                        // throws, so the reply ends in the catch.
                        if (resultado.length() > 0) {
                            JSONArray arregloJsonObject = resultado.getJSONArray("campos");

                            for (int i = 0; i < arregloJsonObject.length(); i++) {
                                JSONObject objetojson = arregloJsonObject.getJSONObject(i);

                                NCFields campoRecogido = new NCFields();

                                campoRecogido.setFielId(objetojson.getInt("id"));

                                // getInt also accepts numeric strings such as "18", and it throws
                                // on anything else.
                                Integer idTipo = objetojson.getInt("id_tipo");
                                String nombreTipo = objetojson.getString("nombre");

                                // Types 18 to 21 get a fixed field name
                                if (idTipo == 18 || idTipo == 19 || idTipo == 20 || idTipo == 21) {

                                    switch (idTipo) {
                                        case 18:
                                            nombreTipo = "term1";
                                            break;
                                        case 19:
                                            nombreTipo = "Comunicacion";
                                            break;
                                        case 20:
                                            nombreTipo = "Cesion";
                                            break;
                                        case 21:
                                            nombreTipo = "term4";
                                            break;
                                    }
                                }

                                // The field name set here is the one after the override for types
                                // 18 to 21.
                                campoRecogido.setFieldIdType(idTipo);
                                campoRecogido.setFieldName(nombreTipo);
                                campoRecogido.setFieldType(objetojson.getString("tipo"));
                                campoRecogido.setFieldReqVisible(objetojson.getString("oblivisible"));
                                campoRecogido.setFieldText(objetojson.getString("texto"));
                                campoRecogido.setFieldVisible(objetojson.getString("visible"));
                                campoRecogido.setFieldRequiered(objetojson.getString("requerido"));



                                ArrayList<NCFieldsErrors> arrayErroresCampo = new ArrayList<>();

                                // Fields of type "cabecera", matched ignoring case, get neither an
                                // error list nor subfields.
                                if (!objetojson.getString("tipo").equalsIgnoreCase("cabecera")) {

                                    if (objetojson.has("errores")) {
                                        JSONArray arregloErroresCampo = objetojson.getJSONArray("errores");


                                        for (int index = 0; index < arregloErroresCampo.length(); index++) {
                                            JSONObject objetoErroresCampos = arregloErroresCampo.getJSONObject(index);

                                            NCFieldsErrors nuevoErrorCampo = new NCFieldsErrors();
                                            nuevoErrorCampo.setErrorText(objetoErroresCampos.getString("nc_cetexto"));
                                            nuevoErrorCampo.setErrorType(objetoErroresCampos.getString("nc_cetipoerror"));

                                            arrayErroresCampo.add(nuevoErrorCampo);
                                        }
                                    }

                                    // Without "errores" the field's error list stays empty.
                                    campoRecogido.setErrorFields(arrayErroresCampo);

                                    // Subfields are read only when existeSubcampos is "S"; in that
                                    // case "subcampos" must be present.
                                    if (objetojson.has("existeSubcampos") && objetojson.getString("existeSubcampos").equalsIgnoreCase("S")) {
                                        ArrayList<NCSubFields> subcampos = new ArrayList<>();
                                        JSONArray arregloSubCampos = objetojson.getJSONArray("subcampos");

                                        for (int index = 0; index < arregloSubCampos.length(); index++) {
                                            JSONObject objetoSubCampos = arregloSubCampos.getJSONObject(index);

                                            NCSubFields nuevoSubCampo = new NCSubFields();
                                            nuevoSubCampo.setSubFieldId(objetoSubCampos.getInt("nc_camposubid"));
                                            nuevoSubCampo.setFieldId(objetoSubCampos.getInt("nc_camposid"));
                                            nuevoSubCampo.setSubFieldName(objetoSubCampos.getString("nc_camposnombre"));
                                            nuevoSubCampo.setSubFieldText(objetoSubCampos.getString("nc_traduccion"));
                                            // The value is mapped from the name, ignoring case:
                                            // "Hombre" becomes "M" and "Mujer" becomes "F". Any
                                            // other name, for example "Otro", is used as its own
                                            // value.
                                            nuevoSubCampo.setSubFieldValue(objetoSubCampos.getString("nc_camposnombre").equalsIgnoreCase("Hombre") ? "M" : objetoSubCampos.getString("nc_camposnombre").equalsIgnoreCase("Mujer") ? "F" : objetoSubCampos.getString("nc_camposnombre"));

                                            subcampos.add(nuevoSubCampo);
                                        }

                                        campoRecogido.setSubFields(subcampos);
                                    }
                                }
                                recibirCamposCustom.add(campoRecogido);
                            }
                        }

                        // Only the key's presence counts: a reply with "missingFields": false
                        // still yields true.
                        Boolean isMissingFields = false;

                        if (resultado.has("missingFields")) {
                            isMissingFields = true;
                        }

                        // "lugar" and "ajustes" are required even when the field list is empty.
                        thisListener.collectedAppFields(recibirCamposCustom, resultado.getString("lugar"), resultado.getJSONObject("ajustes"), isMissingFields);
                    }

                    // createUser stores the profile before the callback. If it hits a
                    // JSONException, onError fires first and the success callback still follows
                    // with the partial user.
                    if (tarea.equals("registerUser")) {
                        JSONObject jsonObject = resultado.getJSONObject("usuario");
                        NCUser nuevoUser = createUser(jsonObject);
                        thisListener.correctRegister(nuevoUser);
                    }

                    if (tarea.equals("Loggerin")) {
                        JSONObject jsonObject = resultado.getJSONObject("usuario");
                        NCUser nuevoUser = createUser(jsonObject);
                        thisListener.correctLogin(nuevoUser);
                    }

                    if (tarea.equals("requestPassword")) {
                        thisListener.requestPassword(resultado);
                    }

                    if (tarea.equalsIgnoreCase("updateUser")) {
                        JSONObject jsonObject = resultado.getJSONObject("usuario");
                        NCUser nuevoUser = createUser(jsonObject);
                        thisListener.correctUpdate(nuevoUser);
                    }


                } else {
                    // This default is used when the server gives no errorTxt.
                    String mensajeError = "nickcenter";

                    if (resultado.has("errorTxt")) {
                        mensajeError = resultado.getString("errorTxt");
                    }

                    switch (tarea) {
                        case "registerUser":
                            thisListener.incorrectRegister(mensajeError);
                            break;
                        case "Loggerin":
                            // The message "campos" on login means the server also returned the
                            // user and the fields at fault. Building that user through createUser
                            // stores it in preferences too.
                            if (mensajeError.equalsIgnoreCase("campos")) {
                                thisListener.incorrectFields(createUser(resultado.getJSONObject("usuario")), resultado.getString("error_campos"));
                            } else {
                                thisListener.incorrectLogin(mensajeError);
                            }
                            break;
                        case "requestPassword":
                            thisListener.incorrectRequestPassword(resultado);
                            break;
                        case "updateUser":
                            // These four substring matches go to onError; any other update error
                            // goes to incorrectUpdate.
                            if (mensajeError.contains("emailnovalido") ||
                                    mensajeError.contains("telefononovalido") ||
                                    mensajeError.contains("nombrenovalido") ||
                                    mensajeError.contains("apellidonovalido")) {
                                thisListener.onError("Error --> " + mensajeError);
                            } else {
                                thisListener.incorrectUpdate(mensajeError);
                            }

                            break;
                        // Failures of initialCheck, requestAppFields and sendLog end up here.
                        default:
                            thisListener.onError("Error --> " + tarea + " --> " + mensajeError);
                            break;
                    }

                }
            }

            // Runs whether or not a listener is set.
            borrarConexion();

            // The server can request the log in any reply; it is uploaded only while Logger
            // reports logging as inactive.
            if (resultado.has("devolverLog")) {
                if (resultado.getString("devolverLog").trim().equals("si")) {
                    if(!Logger.getLoggingActive()){
                        sendJsonLog();
                    }
                }
            }


        } catch (Exception e) {
            Logger.e(logTag, e.getMessage(), e);
            if (thisListener != null) {
                thisListener.onError("Error --> " + tarea + "  " + datos);
            }
            borrarConexion();
        }

    }

    /**
     * Sends the stored appHash, which is empty if none is stored, and the country from
     * UtilsFunctions; a successful reply reaches onInitialCheck.
     */
    void initialCheck() {

        HashMap<String, String> meteDatos = new HashMap<String, String>();

        SharedPreferences preferencias;
        preferencias = this.contexto.getSharedPreferences(sharedPrefrencesPrefix + "Settings", Context.MODE_PRIVATE);

        meteDatos.put("tarea", "initialCheck");
        meteDatos.put("appHash", preferencias.getString("appHash", ""));
        meteDatos.put("pais", UtilsFunctions.tryToGetCountry(contexto));

        sendConnexion("initialCheck", meteDatos, null);

    }

    /**
     * Logs in with credentials from preferences nc_user/nc_pass and also sends the stored profile
     * values. A successful reply re-stores the profile through createUser.
     */
    void login(Boolean contabilizarAcceso) {

        SharedPreferences preferencias = contexto.getSharedPreferences(sharedPrefrencesPrefix + "Settings", Context.MODE_PRIVATE);

        HashMap<String, String> meteDatos = new HashMap<>();


        meteDatos.put("tarea", "Loggerin");
        meteDatos.put("user", preferencias.getString("nc_user", ""));
        // The password is stored encrypted; one stored in clear text by an earlier version does not
        // decrypt ("error") and is sent as stored
        String pass = preferencias.getString("nc_pass", "");
        String clave = UtilsFunctions.decrypt(pass, keyAES);
        // When decrypt yields "error", the raw stored value is sent unless it is exactly the
        // encryption of "error", in which case "error" itself is sent.
        meteDatos.put("pass", clave.equals("error") && !pass.equals(UtilsFunctions.encrypt("error", keyAES)) ? pass : clave);

        // Unboxing the Boolean throws a NullPointerException if null is passed.
        if (contabilizarAcceso) {
            meteDatos.put("ContabilizarAcceso", "true");
        }
        meteDatos.putAll(crearCamposComunes());

        // Each stored profile value is sent only when it is non-empty. These keys are written by
        // createUser, so they exist only after an earlier login, registration or update.
        if (!preferencias.getString("nc_email", "").equalsIgnoreCase("")) {
            meteDatos.put("Email", preferencias.getString("nc_email", ""));
        }

        if (!preferencias.getString("nc_nick", "").equalsIgnoreCase("")) {
            meteDatos.put("Nick", preferencias.getString("nc_nick", ""));
        }

        if (!preferencias.getString("nc_nombre", "").equalsIgnoreCase("")) {
            meteDatos.put("Nombre", preferencias.getString("nc_nombre", ""));
        }

        if (!preferencias.getString("nc_apellidos", "").equalsIgnoreCase("")) {
            meteDatos.put("Apellidos", preferencias.getString("nc_apellidos", ""));
        }

        if (!preferencias.getString("nc_telefono", "").equalsIgnoreCase("")) {
            meteDatos.put("Telefono", preferencias.getString("nc_telefono", ""));
        }

        if (!preferencias.getString("nc_idioma", "").equalsIgnoreCase("")) {
            meteDatos.put("Idioma", preferencias.getString("nc_idioma", ""));
        }

        if (!preferencias.getString("nc_paistelefono", "").equalsIgnoreCase("")) {
            meteDatos.put("Pais", preferencias.getString("nc_paistelefono", ""));
        }

        if (!preferencias.getString("nc_sexo", "").equalsIgnoreCase("")) {
            meteDatos.put("Sexo", preferencias.getString("nc_sexo", ""));
        }

        sendConnexion("Loggerin", meteDatos, null);
    }

    /**
     * Reports transport failures from a Connexion, prefixed "Server Error"; unlike
     * descargaTerminada, it does not prune the connexion list.
     */
    @Override
    public void onError(String mensaje) {
        if (thisListener != null) {
            thisListener.onError("Error --> Server Error: " + mensaje);
        }
    }

    /**
     * Puts tarea first, so a caller map that contains "tarea" overrides it. The common fields go
     * in last and override the caller's jsonApp, jsonDevice, jsonLibreria or jsonGeo.
     */
    void registerUser(HashMap<String, String> meteDatos) {

        HashMap<String, String> datos = new HashMap<>();

        datos.put("tarea", "registerUser");


        datos.putAll(meteDatos);

        datos.putAll(crearCamposComunes());

        sendConnexion("registerUser", datos, null);

    }

    void requestAppFields(String app, String lugar, String fieldsJsonArray) {

        Locale locale = null;

        // API 24 and newer expose a locale list, and its first entry is used. Older versions read
        // the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = contexto.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = contexto.getResources().getConfiguration().locale;
        }
        HashMap<String, String> meteDatos = new HashMap<String, String>();

        meteDatos.put("tarea", "requestAppFields");
        meteDatos.put("app", app);
        meteDatos.put("lugar", lugar);
        // Only the language code is sent, for example "es" for a Spanish locale in any region.
        meteDatos.put("idioma", locale.getLanguage());
        // A null or empty fieldsJsonArray omits "fields" entirely.
        if(fieldsJsonArray != null && !fieldsJsonArray.equalsIgnoreCase("")){
            meteDatos.put("fields", fieldsJsonArray);
        }
        sendConnexion("requestAppFields", meteDatos, null);
    }

    /**
     * appHash and tarea go in before the caller's map, so caller keys with those names replace
     * them. The common fields are merged last.
     */
    void requestPassword(HashMap<String, String> datosCampos) {

        SharedPreferences preferencias = contexto.getSharedPreferences(sharedPrefrencesPrefix + "Settings", Context.MODE_PRIVATE);

        HashMap<String, String> meteDatos = new HashMap<>();
        meteDatos.put("appHash", preferencias.getString("appHash", ""));
        meteDatos.put("tarea", "requestPassword");
        meteDatos.putAll(datosCampos);

        meteDatos.putAll(crearCamposComunes());

        sendConnexion("requestPassword", meteDatos, null);
    }

    void setContext(Context context) {
        this.contexto = context;
    }

    void setRequestDataListener(RequestDataListener listener) {
        this.thisListener = listener;
    }

    void setSharedPrefrencesPrefix(String prefix) {
        this.sharedPrefrencesPrefix = prefix;
    }

    /**
     * Unlike requestPassword, this request sends no appHash. A successful reply is re-stored
     * through createUser before correctUpdate is called.
     */
    void updateUser(HashMap<String, String> datosCampos) {


        HashMap<String, String> meteDatos = new HashMap<>();

        meteDatos.put("tarea", "updateUser");
        meteDatos.putAll(datosCampos);

        meteDatos.putAll(crearCamposComunes());
        sendConnexion("updateUser", meteDatos, null);
    }

}
