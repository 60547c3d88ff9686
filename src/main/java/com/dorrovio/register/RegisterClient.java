/*
 * Builds four JSON blocks for a register request (app, library, device, geo) and posts them, with
 * the stored extra data, to the register server. On an OK answer it saves them encrypted in the
 * prefix + "Settings" preferences, with the app and library blocks under per-library keys.
 * updatePreferences marks the device as recently registered and refreshes only the device and geo
 * blocks. After that, register skips the request when the app and library blocks equal the saved
 * ones. The fields lib, jsonApp, jsonLibreria, jsonDevice and jsonGeo are set by register and read
 * by descargaTerminada, so register must run before its answer arrives.
 */
package com.dorrovio.register;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dorrovio.utils.Connexion;
import com.dorrovio.utils.ConnexionListener;
import com.dorrovio.utils.Logger;
import com.dorrovio.utils.UtilsFunctions;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device for one library (push, sps, NickCenter) at the register server and keeps
 * the encrypted values the libraries send with their own requests: jsonDevice, jsonGeo,
 * jsonApp<Lib>, jsonLibreria<Lib>, jsonRequestI and fechaActualizacion (epoch seconds).
 */
public class RegisterClient implements ConnexionListener {
    /**
     * Location value names. Each is read under prefsPrefix + name and copied into jsonGeo under
     * the bare name only when present.
     */
    private static final String[] GEO_KEYS = {"gpsActivo", "latitude", "longitude", "location_date",
            "city", "country", "countryCode", "adminArea", "zip", "street"};
    private String logTag = "RegisterLib - RegisterClient";
    /**
     * Key for every encrypted preference value in this class and for the Connexion request.
     */
    private String key = "FrasesDorrovio16";
    private String url = UtilsFunctions.serverUrl("https://registry.example/apis/api_register.php");
    private Context context;
    private RegisterListener listener;
    private String prefsPrefix = "";
    /**
     * Capitalized library name, used as the suffix of the jsonApp and jsonLibreria keys; set by
     * register.
     */
    private String lib;
    /**
     * Last blocks built by register. descargaTerminada saves these on success, so a second
     * register before the first answer changes what that answer saves.
     */
    private JSONObject jsonApp, jsonLibreria, jsonDevice, jsonGeo;
    // Set by updatePreferences, which RegisterLib calls when the device registered within 15 days
    private boolean recentlyRegistered = false;

    public RegisterClient(Context context) {
        this.context = context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setRegisterListener(RegisterListener listener) {
        this.listener = listener;
    }

    public void setPrefsPrefix(String prefsPrefix) {
        this.prefsPrefix = prefsPrefix;
    }

    /**
     * An empty prefix gives the file "Settings". Every read and write in this class goes through
     * this method.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences(prefsPrefix + "Settings", Context.MODE_PRIVATE);
    }

    private String stored(String name) {
        // A name never saved falls back to "[]" encrypted with the same key, so it reaches decrypt
        // like a stored value.
        return UtilsFunctions.decrypt(prefs().getString(name, UtilsFunctions.encrypt("[]", key)), key);
    }

    // Device data, keeping the id the register server gave earlier
    private JSONObject buildDevice() throws JSONException {
        SharedPreferences prefs = prefs();
        JSONObject device = new JSONObject();
        device.put("os", "android");
        device.put("model", Build.MODEL);
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("osVersion", Build.VERSION.RELEASE);
        device.put("language", Locale.getDefault().getLanguage());
        device.put("country", UtilsFunctions.tryToGetCountry(context));
        // Both values are "" until something stores them under these names.
        device.put("adId", prefs.getString("adInfoDeviceId", ""));
        device.put("adOptOut", prefs.getString("adInfoDeviceOutEnabled", ""));
        // An unsaved jsonDevice reads as "[]", which fails the "{" test, so a first registration
        // sends no idDevice. Stored text that is not valid JSON throws JSONException to the
        // caller.
        String old = stored("jsonDevice");
        if (old.startsWith("{") && new JSONObject(old).has("idDevice"))
            device.put("idDevice", new JSONObject(old).getString("idDevice"));
        return device;
    }

    // Location written by LocationGPS (same prefix)
    private JSONObject buildGeo() throws JSONException {
        SharedPreferences prefs = prefs();
        JSONObject geo = new JSONObject();
        for (String name : GEO_KEYS) {
            if (prefs.getString(prefsPrefix + name, null) != null)
                geo.put(name, prefs.getString(prefsPrefix + name, null));
        }
        return geo;
    }

    private void save(SharedPreferences.Editor edit, String name, Object value) {
        // String.valueOf gives the JSON text of a JSONObject or JSONArray, so objects and the
        // plain "[]" fallback are stored the same way.
        edit.putString(name, UtilsFunctions.encrypt(String.valueOf(value), key));
    }

    public void register(String action, String version, String extraData, String registerKey) {
        // "push" -> Push, "sps" -> Sps, "NickCenter" -> NickCenter
        lib = action.substring(0, 1).toUpperCase(Locale.US) + action.substring(1);
        HashMap<String, String> params = new HashMap<>();
        try {
            jsonApp = new JSONObject();
            jsonApp.put("appHash", registerKey);
            jsonApp.put("package", context.getPackageName());
            try {
                // Missing package info is only logged, and jsonApp then goes out without
                // appVersion.
                jsonApp.put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            } catch (Exception e) {
                Logger.e(logTag, e.getMessage(), e);
            }
            jsonLibreria = new JSONObject();
            jsonLibreria.put("name", action);
            jsonLibreria.put("version", version);
            jsonLibreria.put("extraData", extraData);
            jsonDevice = buildDevice();
            jsonGeo = buildGeo();
        } catch (JSONException e) {
            Logger.e(logTag, e.getMessage(), e);
            // Any JSON failure while building stops before the request, so nothing is sent or
            // saved.
            if (listener != null)
                listener.onError("Error --> register --> " + e.getMessage());
            return;
        }
        // Registered within 15 days with the same app and library data: the refresh is enough
        if (recentlyRegistered && stored("jsonApp" + lib).equals(jsonApp.toString())
                && stored("jsonLibreria" + lib).equals(jsonLibreria.toString())) {
            // No request is sent and nothing is saved on this path. It relies on updatePreferences
            // for the saved device and geo blocks.
            if (listener != null)
                listener.registerFinish();
            return;
        }
        params.put("tarea", "register");
        params.put("os", "android");
        params.put("accion", action);
        params.put("jsonApp", jsonApp.toString());
        params.put("jsonLibreria", jsonLibreria.toString());
        params.put("jsonDevice", jsonDevice.toString());
        params.put("jsonGeo", jsonGeo.toString());
        // Extra user data stored under jsonExtraUD, or the "[]" default when it was never saved.
        params.put("jsonExtra", stored("jsonExtraUD"));

        // This client is the connexion's listener, and the answer is handled by descargaTerminada
        // below.
        Connexion connexion = new Connexion(true, key);
        connexion.setContext(context);
        connexion.setConnexionListener(this);
        connexion.setConnexionUrl(url);
        connexion.sendConnexion("register", params);
    }

    /**
     * Refreshes jsonDevice and jsonGeo from the device and calls updatePreferencesFinish later on
     * the main thread, never before this call returns (RegisterLib sets its flag afterwards).
     */
    public void updatePreferences() {
        // Set before the post and never cleared, so it holds for every later register call on this
        // instance.
        recentlyRegistered = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences.Editor edit = prefs().edit();
                    // buildDevice keeps the stored idDevice, so this refresh does not drop the id
                    // the server gave.
                    save(edit, "jsonDevice", buildDevice());
                    save(edit, "jsonGeo", buildGeo());
                    // apply writes in the background, and the listener is told right after it, in
                    // the same run.
                    edit.apply();
                } catch (JSONException e) {
                    Logger.e(logTag, e.getMessage(), e);
                }
                if (listener != null)
                    listener.updatePreferencesFinish();
            }
        });
    }

    @Override
    public void descargaTerminada(String id, String response) {
        try {
            // Each of the three checks throws JSONException, so one catch logs and reports every
            // failure with the id in the text.
            if (response.startsWith("error - AsyncHttpPost"))
                throw new JSONException(response);
            JSONObject data = new JSONObject(response);
            if (data.has("error") && data.getString("error").trim().equals("si"))
                throw new JSONException(data.optString("errorDescripcion"));
            // Only a trimmed "OK" counts. A missing resultado gives "" and is reported as
            // "resultado ".
            if (!data.optString("resultado").trim().equals("OK"))
                throw new JSONException("resultado " + data.optString("resultado"));
            // A new server id replaces the one buildDevice copied from storage.
            if (data.has("idDevice"))
                jsonDevice.put("idDevice", data.getString("idDevice"));

            // Nothing is written unless every check passed, because the editor is created only
            // after them.
            SharedPreferences.Editor edit = prefs().edit();
            save(edit, "jsonDevice", jsonDevice);
            save(edit, "jsonGeo", jsonGeo);
            save(edit, "jsonApp" + lib, jsonApp);
            save(edit, "jsonLibreria" + lib, jsonLibreria);
            // Without requestI the literal "[]" is stored, matching the default that stored()
            // falls back to.
            save(edit, "jsonRequestI", data.has("requestI") ? data.getJSONArray("requestI") : "[]");
            // Milliseconds divided by 1000 and truncated: 1234567 ms is stored as 1234.
            edit.putLong("fechaActualizacion", System.currentTimeMillis() / 1000);
            edit.apply();
        } catch (JSONException e) {
            Logger.e(logTag, "Error --> " + id + " --> " + e.getMessage(), e);
            if (listener != null)
                listener.onError("Error --> " + id + " --> " + e.getMessage());
            return;
        }
        // Reached only without an error, so each answer gives the listener either onError or
        // registerFinish, not both.
        if (listener != null)
            listener.registerFinish();
    }

    @Override
    public void onError(String descripcion) {
        // Also reported through descargaTerminada, which tells the listener
        Logger.e(logTag, descripcion);
    }
}
