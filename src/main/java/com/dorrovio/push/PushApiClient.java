package com.dorrovio.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrovio.utils.Connexion;
import com.dorrovio.utils.ConnexionListener;
import com.dorrovio.utils.Logger;
import com.dorrovio.utils.UtilsFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Clase que se encarga de comunicarse con la api para el envio de los datos
 * de registro del dispositivo y el estado de cambios.
 */
class PushApiClient implements ConnexionListener {

    private Context context = null;
    private PushRegistrationListener listener;
    private boolean progressEnabled = false;

    private String settingsPrefix = "";
    private String apiUrl = UtilsFunctions.serverUrl("https://push.example/apis/api_push_v3.php");
    private String encryptionKey = "FrasesDorrovio16";

    // Connexiones
    private ArrayList<Connexion> connexions = new ArrayList<>();

    /**
     * Construye los parametros para las llamadas a la api.
     *
     * @return Hashmap con los parametros.
     */
    private HashMap<String, String> buildParams() {

        // Parametros para agregar a los datos corrientes a enviar a la api.
        final HashMap<String, String> parametros = new HashMap<>();

        // Obtengo los shared preferences para añadir los parametros al request
        final SharedPreferences prefs = context.getSharedPreferences(settingsPrefix + "Settings", Context.MODE_PRIVATE);

        // Obtengo los json actuales para mandarlos
        final String jsonApp = prefs.getString("jsonAppPush", UtilsFunctions.encrypt("[]", encryptionKey));
        final String jsonDevice = prefs.getString("jsonDevice", UtilsFunctions.encrypt("[]", encryptionKey));
        final String jsonLibreria = prefs.getString("jsonLibreriaPush", UtilsFunctions.encrypt("[]", encryptionKey));

        // Parametros
        parametros.put("jsonApp", UtilsFunctions.decrypt(jsonApp, encryptionKey));
        parametros.put("jsonDevice", UtilsFunctions.decrypt(jsonDevice, encryptionKey));
        parametros.put("jsonLibreria", UtilsFunctions.decrypt(jsonLibreria, encryptionKey));
        parametros.put("jsonGeo", UtilsFunctions.decrypt(prefs.getString("jsonGeo", UtilsFunctions.encrypt("[]", encryptionKey)), encryptionKey));

        // Editor para agregar los parametros
        final SharedPreferences.Editor editor = prefs.edit();

        // Guardo los json como los antiguos
        editor.putString("jsonAppAnt", jsonApp);
        editor.putString("jsonDeviceAnt", jsonDevice);
        editor.putString("jsonLibreriaAntPush", jsonLibreria);

        // Aplico los cambios
        editor.apply();

        return parametros;

    }

    /**
     * Envia la peticion a la api usando una libreria Connexion.
     *
     * @param tarea  Tarea a enviar a la api.
     * @param params Parametros para la tarea.
     * @param apiUrl Url de la api (Opcional).
     */
    private void sendRequest(String tarea, HashMap<String, String> params, String apiUrl) {

        // Creo el objeto connexion
        final Connexion connexion = new Connexion(true, encryptionKey);
        connexion.setConnexionListener(this);

        // Miro si tengo que mostrar el dialogo del progreso
        if (context != null) {
            connexion.setContext(context);

            if (progressEnabled) {
                connexion.setProgressDialog(true);
            }

        }

        // Asigno la apiUrl
        if (apiUrl == null) {
            connexion.setConnexionUrl(this.apiUrl);
        }

        else {
            connexion.setConnexionUrl(apiUrl);
        }

        // Lanzo la conexion
        connexion.sendConnexion(tarea, params);

        // Guardo la connexion lanzada
        connexions.add(connexion);

    }

    /**
     * Envia los logs de la API si estan activados.
     */
    private void sendLogs() {

        // Parametros de envio
        final HashMap<String, String> parametros = new HashMap<>();
        parametros.put("tarea", "sendLog");
        parametros.put("jsonLog", String.valueOf(Logger.getLogMesages()));

        // Envio la peticion a la api
        sendRequest("sendLog", parametros, apiUrl);

    }

    /**
     * Metodo para eliminar las conexiones finalizadas del arrayList de conexiones.
     */
    private void removeFinishedConnexions() {

        // Recorro la lista de conexiones para quitar las que ya han finalizado
        final Iterator<Connexion> iterator = connexions.iterator();

        // Recorro las conexiones
        while (iterator.hasNext()) {
            Connexion connexion = iterator.next();

            // Si ha finalizado lo quito
            if (connexion.getIfConexionFinished()) {
                iterator.remove();
            }

        }

    }

    /**
     * Asigna el contexto.
     *
     * @param context Context.
     */
    void setContext(Context context) {
        this.context = context;
    }

    /**
     * Asigna el listener que recoge los eventos de la clase.
     *
     * @param listener Listener.
     */
    void setListener(PushRegistrationListener listener) {
        this.listener = listener;
    }

    /**
     * Asigna el prefijo utilizado para guardar las preferencias presonalizadas.
     *
     * @param prefix Prefix.
     */
    void setSettingsPrefix(String prefix) {
        settingsPrefix = prefix;
    }

    /**
     * Envia la tarea pushlibCambioToken a la api.
     *
     * @param token            Token nuevo.
     * @param tokenAnterior    Token anterior.
     */
    void sendTokenChange(String token, String tokenAnterior) {

        // Parametros de envio
        final HashMap<String, String> parametros = new HashMap<>();
        parametros.put("tarea", "pushlibCambioToken");
        parametros.put("tokenAntiguo", tokenAnterior);
        parametros.put("tokenNuevo", token);

        // Al registrar mando siempre todos los parametros.
        parametros.putAll(buildParams());

        // Envio la peticion a la api
        sendRequest("pushlibCambioToken", parametros, apiUrl);

    }

    /**
     * Envia la tarea pushlibRegistrarToken a la api.
     *
     * @param token Token nuevo.
     */
    void registerToken(String token) {

        // Parametros de envio
        final HashMap<String, String> parametros = new HashMap<>();
        parametros.put("tarea", "pushlibRegistrarToken");
        parametros.put("token", token);

        // Al registrar mando siempre todos los parametros.
        parametros.putAll(buildParams());

        // Envio la peticion a la api
        sendRequest("pushlibRegistrarToken", parametros, apiUrl);

    }

    /**
     * Hace una peticion de cambio de datos de terminal al servidor de los tokens.
     *
     * @param token Token actual.
     */
    void updateTerminalData(String token) {

        // Parametros de envio
        final HashMap<String, String> parametros = new HashMap<>();
        parametros.put("tarea", "pushlibActualizarDatosTerminal");
        parametros.put("token", token);
        parametros.put("tokenNuevo", token);

        // Al registrar mando siempre todos los parametros.
        parametros.putAll(buildParams());

        // Envio la peticion a la api
        sendRequest("pushlibActualizarDatosTerminal", parametros, apiUrl);

    }

    /**
     * Metodo que procesa la respuesta de la API.
     * @param tarea Nombre de la tarea enviada.
     * @param resultado Json con los datos de respuesta.
     */
    @Override
    public void descargaTerminada(String tarea, String resultado) {

        // Elimino las conexiones ya finalizadas
        removeFinishedConnexions();

        try {

            if (!resultado.startsWith("error - AsyncHttpPost")) {

                // Paso el json a un objeto
                final JSONObject data = new JSONObject(resultado);

                // Si no hay error registro el dispositivo
                if (listener != null) {

                    if (data.has("error") && data.getString("error").trim().equals("si")) {
                        listener.onError("Error --> " + tarea + " --> " + data.getString("errorDescripcion").trim());
                    }

                    else {

                        if (tarea.equals("pushlibRegistrarToken")) {
                            listener.terminadoPushlibRegistrarToken(data.getString("resultado").trim());
                        }

                        if (tarea.equals("pushlibCambioToken")) {
                            listener.terminadoPushlibCambioToken(data.getString("resultado").trim());
                        }

                        if (tarea.equals("pushlibActualizarDatosTerminal")) {
                            listener.terminadoPushlibActualizarDatosTerminal(data.getString("resultado").trim());
                        }

                    }

                }

                // Si se solicitan los logs y estan desactivados los envio
                if (data.has("devolverLog") && data.getString("devolverLog").trim().equals("si") && !Logger.getLoggingActive()) {
                    sendLogs();
                }

            }

            // Si da error de servidor
            else {

                // Creo el json con la respuesta con el error
                final JSONObject data = new JSONObject();
                data.put("error", "si");
                data.put("errorDescripcion", "Conection Error");
                if (listener != null) listener.onError("Error --> " + tarea + " --> " + data.getString("errorDescripcion"));

            }

        } catch (Exception e) {
            Logger.e("PushLib - RequestData", e.getMessage(), e);

            if (listener != null) {
                listener.onError("Error --> " + tarea);
            }

        }

    }

    @Override
    public void onError(String error) {

        // Envio el evento de error
        if (listener != null) {
            listener.onError("Error --> Server Error: " + error);
        }

    }
}
