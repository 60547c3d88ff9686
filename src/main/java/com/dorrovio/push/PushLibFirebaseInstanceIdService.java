/*
 * Keeps the push backend in step with the Firebase instance-id token. onCreate and onTokenRefresh
 * act only when the shared settings file holds a non-empty appHash. Both then pass a token to
 * processToken, which compares it with the stored deviceToken. It asks PushApiClient to register
 * the token, report a change, or update terminal data, then stores the token. PushApiClient
 * answers through the terminado callbacks, which turn its result strings into PushStatusListener
 * events. The listener is static, so every instance shares the one set by PushLib.
 */
package com.dorrovio.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.dorrovio.utils.Logger;
import com.dorrovio.utils.UtilsFunctions;

public class PushLibFirebaseInstanceIdService extends FirebaseInstanceIdService implements PushRegistrationListener {

    /**
     * The initializer refers to the service itself, so all preference reads and writes use the
     * service's own context.
     */
    private Context context = this;
    private String logTag = "PushLib - PushLibFirebaseInstanceIdService";
    private String settingsPrefix = "dorrovio_";
    private static PushStatusListener listener;
    /**
     * Both fields record the new and stored tokens from the latest processToken call, and the
     * result callbacks read them. A second processToken call before a reply arrives therefore
     * changes which tokens that reply reports.
     */
    private String refreshedToken;
    private String deviceToken;

    void setListener(PushStatusListener listener) {
        PushLibFirebaseInstanceIdService.listener = listener;
    }

    /**
     * Example: the stored token is "A" and the refreshed token is "B". sendTokenChange("B","A")
     * runs, "B" is saved, and an "OK" reply later reports onUpdateToken("A","B").
     */
    void processToken(String refreshedToken) {
        this.refreshedToken = refreshedToken;
        if (listener != null) listener.onGetToken(refreshedToken);
        SharedPreferences settings = context.getSharedPreferences(settingsPrefix + "Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        deviceToken = settings.getString("deviceToken", "");
        Logger.v(logTag, "Token Movil: " + deviceToken + " refreshToken: " + refreshedToken);
        PushApiClient api = new PushApiClient();
        api.setContext(context);
        api.setListener(this);
        api.setSettingsPrefix(settingsPrefix);
        // An empty stored token means nothing has been registered yet. A different token means
        // Firebase rotated it.
        if (deviceToken.equals("")) {
            Logger.v(logTag, "Registramos el token");
            api.registerToken(refreshedToken);
        } else if (!deviceToken.equals(refreshedToken)) {
            Logger.v(logTag, "Cambio de Token");
            api.sendTokenChange(refreshedToken, deviceToken);
        } else {
            // Same token: only resend when the stored data differs from what was last sent
            String jsonAppPush = UtilsFunctions.decrypt(settings.getString("jsonAppPush", UtilsFunctions.encrypt("[]", "FrasesDorrovio16")), "FrasesDorrovio16");
            String jsonDevice = UtilsFunctions.decrypt(settings.getString("jsonDevice", UtilsFunctions.encrypt("[]", "FrasesDorrovio16")), "FrasesDorrovio16");
            String jsonLibreriaPush = UtilsFunctions.decrypt(settings.getString("jsonLibreriaPush", UtilsFunctions.encrypt("[]", "FrasesDorrovio16")), "FrasesDorrovio16");
            String jsonAppAntPush = UtilsFunctions.decrypt(settings.getString("jsonAppAnt", UtilsFunctions.encrypt("[]", "FrasesDorrovio16")), "FrasesDorrovio16");
            String jsonDeviceAntPush = UtilsFunctions.decrypt(settings.getString("jsonDeviceAnt", UtilsFunctions.encrypt("[]", "FrasesDorrovio16")), "FrasesDorrovio16");
            String jsonLibreriaAntPush = UtilsFunctions.decrypt(settings.getString("jsonLibreriaAntPush", UtilsFunctions.encrypt("[]", "FrasesDorrovio16")), "FrasesDorrovio16");

            // A difference in any one of the three pairs is enough to trigger a single update
            // call.
            if (!jsonAppPush.equals(jsonAppAntPush) || !jsonDevice.equals(jsonDeviceAntPush) || !jsonLibreriaPush.equals(jsonLibreriaAntPush)) {
                Logger.v(logTag, "Actualizamos Token");
                api.updateTerminalData(refreshedToken);
            }
        }
        // Saved whatever branch ran and before any server reply. A later registration error
        // removes the saved token again.
        editor.putString("deviceToken", refreshedToken);
        editor.apply();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences settings = context.getSharedPreferences(settingsPrefix + "Settings", Context.MODE_PRIVATE);
        String appHash = settings.getString("appHash", "");
        Logger.d(logTag, "onCreate: " + appHash);
        if (!appHash.equalsIgnoreCase("")) {
            // The stored token is preferred, so on a normal start processToken receives the same
            // token it already holds and only the data comparison branch can send anything.
            // Firebase is asked only when nothing is stored, and a null or empty answer is
            // skipped.
            String refreshToken = settings.getString("deviceToken", "");
            if (refreshToken.isEmpty() || refreshToken.equalsIgnoreCase(""))
                refreshToken = FirebaseInstanceId.getInstance().getToken();
            if (refreshToken != null && !refreshToken.equalsIgnoreCase(""))
                processToken(refreshToken);
        }
    }

    @Override
    public void onError(final String message) {
        // Matching ignores case. For example, "Register failed" contains "register", so
        // deviceToken is removed and the next processToken takes the register branch. Any other
        // error is only forwarded.
        if (message.toLowerCase().contains("register") || message.toLowerCase().contains("registrar")) {
            SharedPreferences settings = context.getSharedPreferences(settingsPrefix + "Settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("deviceToken");
            editor.apply();
        }
        if (listener != null)
            listener.onError(message);
    }

    @Override
    public void onTokenRefresh() {
        // The token is fetched before appHash is checked. Unlike onCreate, this path does no null
        // or empty check on the token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        SharedPreferences settings = context.getSharedPreferences(settingsPrefix + "Settings", Context.MODE_PRIVATE);
        String appHash = settings.getString("appHash", "");
        if (!appHash.equalsIgnoreCase("")) {
            Logger.d(logTag, "Refreshed token: " + refreshedToken);
            processToken(refreshedToken);
        }
    }

    @Override
    public void terminadoPushlibActualizarDatosTerminal(String resultado) {
        // Only "OK" produces an event, and any other result is ignored silently.
        if (resultado.equals("OK")) {
            if (listener != null)
                listener.onUpdateSettings();
        }
    }

    @Override
    public void terminadoPushlibCambioToken(String result) {
        // Reports the old and new tokens from the fields that processToken set, in that order.
        if (result.equals("OK")) {
            if (listener != null)
                listener.onUpdateToken(deviceToken, refreshedToken);
        }
    }

    @Override
    public void terminadoPushlibRegistrarToken(String result) {
        // "REGISTERED" reports only the token. "UPDATED" reports a settings update and then the
        // token. Any other result produces no event.
        if (result.equals("REGISTERED")) {
            if (listener != null) {
                listener.onRegisterToken(refreshedToken);
            }
        }
        if (result.equals("UPDATED")) {
            if (listener != null) {
                listener.onUpdateSettings();
            }
            if (listener != null) {
                listener.onRegisterToken(refreshedToken);
            }
        }
    }
}
