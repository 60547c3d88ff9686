package com.dorrovio.register;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;

import com.dorrovio.utils.LocationGPS;
import com.dorrovio.utils.LocationGPSListener;
import com.dorrovio.utils.Logger;
import com.dorrovio.utils.UtilsFunctions;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterLib implements RegisterListener, LocationGPSListener {
    private static RegisterClient registrationClient;
    private Context context;
    private static String appVersion, extraData, registerAction, registerKey;
    private RegisterLibListener listener;
    private String settingsName;


    private LocationGPS locationGps = null;
    private Boolean waitForGps = false;
    private Boolean updateNeeded = false;
    private String logTag = "RegisterLib - RegisterLib";

    private String prefsPrefix = "dorrovio_";

    public void setRegisterLibListener(RegisterLibListener listener) {
        this.listener = listener;
    }
    public void setWaitUntilGPSAdquiredToRegister(Boolean wait) {
        this.waitForGps = wait;
    }
    public RegisterLib(Context context) {
        this.context = context;
    }
    public void register(String registerKey) {
        this.registerAction = "register";
        this.appVersion = "1.0227";
        this.extraData = "";
        this.registerKey = registerKey;
        settingsName = this.context.getPackageName() + "dorrovio_Settings";
        SharedPreferences prefs = context.getSharedPreferences(settingsName, Context.MODE_PRIVATE);
        String registered = prefs.getString("registered", "");
        if (!registered.equalsIgnoreCase("true"))
            startAdIdFetch();
    }
    public void register(String registerAction, String appVersion, String extraData, String registerKey) {
        this.registerAction = registerAction;
        this.appVersion = appVersion;
        this.extraData = extraData;
        this.registerKey = registerKey;

        startAdIdFetch();

    }
    @Override
    public void updatePreferencesFinish() {
        if (updateNeeded){
            if (!waitForGps) {
                Logger.i(logTag, "llamamos callToRegisterIfNeeded en updatePreferencesFinish");
                callToRegisterIfNeeded();
            }
        }
        updateNeeded = false;
    }
    @Override
    public void registerFinish() {
        if (listener != null) {
            listener.registerFinish();
        }
        if (settingsName != null) {
            SharedPreferences prefs = context.getSharedPreferences(settingsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("registered", "true");
            edit.apply();
        }
    }
    public void setExtraData(JSONObject jsonData) {
        SharedPreferences prefs = context.getSharedPreferences(prefsPrefix + "Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        if (jsonData != null)
            edit.putString("jsonExtraUD", UtilsFunctions.encrypt(jsonData.toString(), "FrasesDorrovio16"));
        else
            edit.remove("jsonExtraUD");
        edit.apply();
    }
    @Override
    public void onError(String error) {
        if (listener != null) {
            listener.onError(error);
        }
    }
    @Override
    public void locationEnabled(Boolean enabled) {
        if (enabled) {
            Logger.v(logTag, "Localización Activada");
        }
        else {
            Logger.v(logTag, "Localización NO Activada");
            if (waitForGps) {
                if (!updateNeeded) {
                    callToRegisterIfNeeded();
                }
            }
            waitForGps = false;
        }
    }
    @Override
    public void newLocationAcquired() {
        Logger.v(logTag, "Localización ADQUIRIDA");
        if (waitForGps) {
            if (!updateNeeded) {
                callToRegisterIfNeeded();
            }
        }
        waitForGps = false;
    }
    private void startAdIdFetch() {
        registrationClient = new RegisterClient(context);
        registrationClient.setContext(context);
        registrationClient.setRegisterListener(this);
        registrationClient.setPrefsPrefix(prefsPrefix);

        locationGps = new LocationGPS(context);
        locationGps.setSharedPrefrencesPrefix(prefsPrefix);
        locationGps.setLocationGPSListener(this);
        locationGps.setGetMoreLocationData(true);

        Logger.i(logTag, "INICIO de coger el GAID");

        try {
            new AdIdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Logger.e(logTag, e.getMessage(), e);
            if (listener != null) {
                listener.onError(e.getMessage());
            }
        }
    }
    private class AdIdTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            SharedPreferences prefs = context.getSharedPreferences(prefsPrefix + "Settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            Boolean isDifferent = false;
            try {
                AdInfoProvider.AdInfo info = AdInfoProvider.getAdInfo(context);

                if (!prefs.getString("adInfoDeviceId", "").equals(info.getId())) {
                    edit.putString("adInfoDeviceId", (info.getId() != null? info.getId(): ""));
                    isDifferent = true;
                }
                if (!prefs.getString("adInfoDeviceOutEnabled", "").equals(String.valueOf(!info.isTrackingEnabled()))) {
                    edit.putString("adInfoDeviceOutEnabled", String.valueOf(!info.isTrackingEnabled()));
                    isDifferent = true;
                }
                if (isDifferent) {
                    edit.apply();
                }

                Logger.d(logTag, "adInfoDeviceId: " + prefs.getString("adInfoDeviceId", ""));
                Logger.d(logTag, "adInfoDeviceOutEnabled: " + prefs.getString("adInfoDeviceOutEnabled", ""));


                // The stored update time counts as recent for 15 days
                boolean recentlyRegistered = false;
                if (prefs.contains("fechaActualizacion")) {
                    long timeStamp = prefs.getLong("fechaActualizacion", System.currentTimeMillis() / 1000);
                    long diff = timeStamp + (15 * (1440 * 60));
                    long currentSeconds = System.currentTimeMillis() / 1000;
                    if (diff >= currentSeconds) {
                        recentlyRegistered = true;
                    }
                }
                if (recentlyRegistered) {
                    registrationClient.updatePreferences();
                    updateNeeded = true;
                }
            }
            catch (Exception e) {
                Logger.e(logTag, e.getMessage(), e);
            }
            return isDifferent;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!waitForGps && !updateNeeded) {
                callToRegisterIfNeeded();
                Logger.i(logTag, "llamamos callToRegisterIfNeeded en onPostExecute");
            }
            locationGps.getLocationOnce();
            Logger.i(logTag, "FIN de coger el GAID");
        }
    }
    @SuppressLint("MissingPermission")
    private void callToRegisterIfNeeded() {
        Boolean canCallRegister = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (UtilsFunctions.checkIfPermissionGranted("android.permission.GET_ACCOUNTS", context)) {
                try {
                    Account[] accounts;
                    Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                    Boolean accountsEmpty = true;
                    accounts = AccountManager.get(context).getAccounts();
                    if (accounts.length > 0) {
                        for (Account account : accounts) {
                            if (emailPattern.matcher(account.name).matches()) {
                                accountsEmpty = false;
                            }
                        }
                    }
                    if (accountsEmpty) {
                        canCallRegister = false;
                        Intent intent = new Intent(context, PickerActivity.class);
                        context.startActivity(intent);
                    }
                }
                catch (SecurityException e) {
                    Log.e(logTag, "Error --->" + e);
                }
            }
        }
        if (canCallRegister)
            registrationClient.register(registerAction, appVersion, extraData, registerKey);
    }
    public static class PickerActivity extends Activity {
        private Integer requestCode = 1992;
        private String key = "FrasesDorrovio16";
        private String logTag = "RegisterLib - RegisterLib";

        public void pickUserAccount(String[] contactTypes) {
            try {
                Intent accountPicker;
                ArrayList<String> contactTypesList = new ArrayList<>();
                contactTypesList.add("com.google");
                if (contactTypes != null && contactTypes.length > 0){
                    for (String contactType : contactTypes) {
                        if (!contactTypesList.contains(contactType))
                            contactTypesList.add(contactType);
                    }
                }
                String[] contactTypesString = contactTypesList.toArray(new String[contactTypesList.size()]);
                accountPicker = AccountManager.newChooseAccountIntent(null, null, contactTypesString,
                        false, null, null, null, null);
                startActivityForResult(accountPicker, requestCode);
            }
            catch (SecurityException e) {
                Log.e(logTag, "Error --->" + e);
            }
        }
        @Override
        protected void onActivityResult(int requestcode, int resultcode, Intent data) {
            if (requestcode == requestCode){
                registrationClient.register(registerAction, appVersion, extraData, registerKey);
                this.finish();
            }
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            String[] contactTypes = null;

            try {
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("dorrovio_Settings", Context.MODE_PRIVATE);

                String jsonString = prefs.getString("jsonRequestI", UtilsFunctions.encrypt("[]", key));
                jsonString = UtilsFunctions.decrypt(jsonString, key);


                if (!jsonString.equals("[]")) {
                    JSONArray jsonContactTypes = new JSONArray(jsonString);
                    contactTypes = new String[jsonContactTypes.length()];
                    for (int i = 0; i < jsonContactTypes.length(); i++) {
                        contactTypes[i] = jsonContactTypes.getString(i);
                    }
                }
            }
            catch (JSONException e) {
                Log.e(logTag, "Error --->" + e);
            }

            pickUserAccount(contactTypes);
        }
    }
}
