package com.dorrovio.referrer;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.dorrovio.register.AdInfoProvider;
import com.dorrovio.utils.UtilsFunctions;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class ReferrerLib extends BroadcastReceiver {
    private Context context;
    private String referrer;
    private HashMap<String, String> params;
    private SharedPreferences prefs;
    private String advertisingId;
    private PendingResult pendingResult;
    private String appHash = "unknown";
    private final String logTag = "ReferrerLib";

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        params = new HashMap<>();

        prefs = this.context.getSharedPreferences("DorrovioReferrerSettings_" + this.context.getPackageName(), Context.MODE_PRIVATE);

        if (prefs.getBoolean("enviadoReferrer", false))
            return;

        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            appHash = bundle.getString("app_hash");
        } catch (Exception e) {
            Log.e(logTag, "Don't forget to configure <meta-data android:name=\"app_hash\" android:value=\"sdk_hash_code_for_your_app\"/> in your AndroidManifest.xml file.");
        }

        referrer = intent.getStringExtra("referrer");

        if (referrer == null || referrer.equalsIgnoreCase(""))
            return;

        try {
            referrer = URLDecoder.decode(referrer, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("ReferrerLib", e.toString());
        }

        // The broadcast lasts until the report is sent (ReferrerSender finishes it)
        pendingResult = goAsync();
        if (referrer.contains("beleadersps"))
            parseReferrer();
        else {
            sendRawReferrer();
        }
    }

    private void parseReferrer() {
        referrer = referrer.replace("beleadersps","");
        String decriptCampaign = UtilsFunctions.decrypt(referrer, "FrasesDorrovio16");
        if (!decriptCampaign.equalsIgnoreCase("error")) {
            String[] campaignParams = decriptCampaign.split("__");
            params.put("a", "f");
            params.put("dah", appHash);
            if (campaignParams.length >= 1) {
                params.put("ai", campaignParams[0]);

            }
            if (campaignParams.length >= 2) {
                params.put("ri", campaignParams[1]);
            }
            if (campaignParams.length >= 3) {
                params.put("oah", campaignParams[2]);
            }
            if (campaignParams.length >= 4) {
                params.put("sh", campaignParams[3]);
            }
            if (campaignParams.length >= 5) {
                params.put("i", campaignParams[4]);
                sendParams();
            } else {
                startAdIdFetch();
            }
        } else {
            pendingResult.finish();
        }
    }

    private void startAdIdFetch() {
        try {
            new AdIdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (Exception e) {
            Log.e(logTag, e.getMessage(), e);
            pendingResult.finish();
        }
    }

    private void sendRawReferrer() {
        params.put("a", "r");
        params.put("r", referrer);
        startAdIdFetch();
    }

    private void sendParams() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("enviadoReferrer", true);
        edit.apply();
        params.put("o", "android");
        if (advertisingId != null && !advertisingId.equalsIgnoreCase(""))
            params.put("i", advertisingId);

        ReferrerSender sender = new ReferrerSender();
        sender.send(params, pendingResult);
    }

    @SuppressLint("StaticFieldLeak")
    private class AdIdTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            Boolean success = false;
            try {
                AdInfoProvider.AdInfo info = AdInfoProvider.getAdInfo(context);
                if (info.isTrackingEnabled() && info.getId() != null) {
                    advertisingId = info.getId();
                    params.put("i", advertisingId);
                    success = true;
                }
            }
            catch (Exception e) {
                Log.e(logTag, e.getMessage(), e);
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            sendParams();
        }
    }
}
