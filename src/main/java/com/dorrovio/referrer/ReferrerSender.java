package com.dorrovio.referrer;

import android.content.BroadcastReceiver;

import com.dorrovio.utils.Connexion;
import com.dorrovio.utils.UtilsFunctions;
import com.dorrovio.utils.ConnexionListener;
import com.dorrovio.utils.Logger;

import java.util.HashMap;

class ReferrerSender implements ConnexionListener {
    private BroadcastReceiver.PendingResult pendingResult;

    void send(HashMap<String, String> params, BroadcastReceiver.PendingResult pendingResult) {
        this.pendingResult = pendingResult;
        Connexion connexion = new Connexion(true, "FrasesDorrovio16");
        connexion.setConnexionListener(this);
        connexion.setConnexionUrl(UtilsFunctions.serverUrl("https://referrer.sdk-vendor.example/api_referrer.php"));
        connexion.sendConnexion("registerReferrer", params);
    }

    @Override
    public void descargaTerminada(String tipoConexion, String data) {
        Logger.i("TestRequest", tipoConexion);
        Logger.i("TestRequest", data);
        pendingResult.finish();
    }

    @Override
    public void onError(String error) {
        Logger.e("TestRequest", error);
    }
}
