/*
 * Runs one ad cycle for the library. getAds refreshes the screen size, registers a local close
 * broadcast receiver, bumps a per-space counter in shared preferences and asks RequestData for an
 * ad. RequestData answers through the RequestDataListener callbacks, where requestAdFinished
 * copies the response into the view parameters and a small adJson record. A loaded ad is shown at
 * once or on loadSps, through an AsyncTask that builds an MRAID or VAST view returned by
 * showAdOnView. View callbacks and every lifecycle event go to both the public and the internal
 * listener in globalVariables, and each ad action is stored in preferences and sent to the server.
 * setContext, setGlobalVariables and setBannerViewParameters must be called before getAds, because
 * every later step reads these fields without null checks.
 */
package com.dorrovio.sps.classes;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.dorrovio.sps.util.Functions;
import com.dorrovio.sps.util.RequestData;
import com.dorrovio.sps.util.RequestDataListener;
import com.dorrovio.sps.util.SpsGlobalVariables;
import com.dorrovio.sps.util.SpsViewParameters;
import com.dorrovio.sps.views.SpsAdViewListener;
import com.dorrovio.sps.views.SpsMraidView;
import com.dorrovio.sps.views.SpsVastView;
import com.dorrovio.utils.Logger;
import com.dorrovio.utils.UtilsFunctions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the listener for network results from RequestData and as the listener for events
 * from the ad views it creates, so both flows end in the same global listeners.
 */
public class AdsMagnament implements RequestDataListener,SpsAdViewListener {
    private final String logTag = "SpsLib - AdsMagnament";
    /**
     * The context must be an Activity: enviarDatos, onViewError and closeAd cast it to Activity to
     * reset the screen orientation, and any other Context type would throw ClassCastException
     * there.
     */
    private Context context;
    private SpsGlobalVariables globalVariables;
    private SpsViewParameters bannerViewParameters;
    /**
     * Preferences are read from the file named by this prefix plus "Settings", so with the default
     * the file is "dorrovio_Settings"; RequestData instances receive the same prefix so they share
     * that file.
     */
    private String sharedPreferencesPrefix = "dorrovio_";
    /**
     * Stays null until the show task finishes on the main thread, so showAdOnView returns null
     * before onAdReadyToShow has fired.
     */
    private RelativeLayout adLayout;
    /**
     * Kept as a field only so closeReceiver can cancel the pending ad request; the event upload in
     * enviarEventoAnuncio uses its own separate instance.
     */
    private RequestData requestData = null;
    /**
     * Built only by processSuccessfulResponse when the server reports an ad; the event methods
     * read idUnico and idRed from it, so they only work after an ad has loaded.
     */
    private JSONObject adJson = null;
    /**
     * Set by informarAnuncioCargado and checked by loadSps; nothing in this class resets it to
     * false.
     */
    private boolean adReady = false;

    /**
     * Turns the view setup into two steps: the background step only marks the parameters as MRAID,
     * and onPostExecute, which runs on the main thread, builds the view, which must happen on the
     * UI thread.
     */
    private class MraidPrepareTask extends AsyncTask<String, Void, Boolean>{

        @Override
        protected Boolean doInBackground(String... params) {
            // Always yields true; the result is passed on to mostrarAdInterno, which ignores it.
            return prepararMraid(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread after doInBackground, so the views created here can attach
            // to the UI.
            mostrarAdInterno(result);
        }

        @Override
        protected void onPreExecute(){};

        @Override
        protected void onProgressUpdate(Void... values){
            reportarProgreso(values);
        }

        protected Boolean prepararMraid(String... param) {
            // Sets the MRAID flag unconditionally, so every run of the task builds an MRAID view;
            // a VAST view is also built only if isVast was already set elsewhere.
            bannerViewParameters.setIsMarid(true);

            return true;
        }

        protected void reportarProgreso(Void... values){

        }

        protected void mostrarAdInterno(Boolean result) {
            // The two checks are independent rather than if/else, so with both flags set the VAST
            // view is created last and overwrites the MRAID one in adLayout.
            if (bannerViewParameters.getIsMarid()){
                mostrarMraidBanner();
            }
            if (bannerViewParameters.getIsVast()){
                mostrarVastAd();
            }

        }
    }

    /**
     * Starts an ad request. It can be called again: each call registers the close receiver and
     * builds a new RequestData that replaces the one held for cancelling.
     */
    public void getAds(){
        // Runs first so the global maximum width and height in dips are current before the size
        // check that decides whether to request.
        updateScreenSize();
        SharedPreferences prefs = context.getSharedPreferences(sharedPreferencesPrefix + "Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Listens for the "spsCloseLib" local broadcast; it is unregistered by closeReceiver
        // itself, by the error paths of processSuccessfulResponse, or by cleanAds.
        LocalBroadcastManager.getInstance(context).registerReceiver(closeReceiver, new IntentFilter("spsCloseLib"));

        requestData = new RequestData();
        requestData.setContext(context);
        requestData.setGlobalVariables(globalVariables);
        requestData.setSharedPrefrencesPrefix(sharedPreferencesPrefix);
        requestData.setRequestDataListener(this);

        // Each stored JSON string is decrypted with the same key used to encrypt the "[]" default,
        // so a missing key reads back as "[]". This happens for the current values here and for
        // the previous values below.
        String appSps =  UtilsFunctions.decrypt(prefs.getString( "jsonAppSps", UtilsFunctions.encrypt("[]", "FrasesDorrovio16")),"FrasesDorrovio16");
        String librerSps =  UtilsFunctions.decrypt(prefs.getString( "jsonLibreriaSps", UtilsFunctions.encrypt("[]", "FrasesDorrovio16")),"FrasesDorrovio16");

        String appSpsAnt = UtilsFunctions.decrypt(prefs.getString("jsonAppAnt", UtilsFunctions.encrypt("[]", "FrasesDorrovio16")),"FrasesDorrovio16");
        String librerSpsAnt = UtilsFunctions.decrypt(prefs.getString( "jsonLibreriaSpsAnt", UtilsFunctions.encrypt("[]", "FrasesDorrovio16")),"FrasesDorrovio16");
        // Any difference between the current and previous app or library JSON makes RequestData
        // refresh preferences first; with all four keys absent every value is "[]" and no refresh
        // happens.
        if ((!appSps.equals(String.valueOf(appSpsAnt))) || (!librerSps.equals(String.valueOf(librerSpsAnt)))) {
            requestData.updatePreferences();
        }

        if (globalVariables.getAppSpaceHash() != null){
            // Counts requests per ad space: a space hash seen twice before moves from 2 to 3.
            // Without a space hash nothing is counted.
            editor.putInt("espacioContador-" + globalVariables.getAppSpaceHash() , prefs.getInt("espacioContador-" + globalVariables.getAppSpaceHash() , 0) + 1);
            editor.apply();
        }

        if (globalVariables.isSpsAutoAdRequired()){
            Logger.i(logTag, "Autoad is required");
        }

        // Interstitials always request. Other formats request only if the configured width and
        // height fit the screen; otherwise no request is made and no listener is told.
        if ((globalVariables.getIntersial() == 1) || (Functions.sizeFitsOnScreen(globalVariables.getW(), globalVariables.getH(), context))) {
            requestData.requestAd();
        }
    }

    /**
     * Only unregisters the close receiver; the created view and the ready state stay as they are.
     */
    public void cleanAds() {
        unregisterCloseReceiver();
    }

    public RelativeLayout showAdOnView() {
        return adLayout;
    }

    public void setGlobalVariables(SpsGlobalVariables globalVariables) {
        this.globalVariables = globalVariables;
    }

    public void setBannerViewParameters(SpsViewParameters bannerViewParameters) {
        this.bannerViewParameters = bannerViewParameters;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setSharedPrefrencesPrefix(String sharedPrefrencesPrefix) {
        this.sharedPreferencesPrefix = sharedPrefrencesPrefix;
    }

    private void updateScreenSize() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point screen = new Point();
            // API 17 and later report the full physical size including system bars through
            // getRealSize; older versions only offer getSize, which leaves out the decorations.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(screen);
            } else {
                display.getSize(screen);
            }

            // Stored in dips, not pixels, so the later size check compares values in the same unit
            // as the configured ad size.
            globalVariables.setwMax(Functions.convertirPixelsEnDip(screen.x, context));
            globalVariables.sethMax(Functions.convertirPixelsEnDip(screen.y, context));
        }
    }

    /**
     * Replaces any earlier view and then reports the ad type read from adJson's "anc_idtipo"; a
     * JSONException there is only printed, so listeners are then not told the ad is ready.
     */
    private void createMraidView() {
        adLayout = null;
        // Passes this class as the view's listener, so MRAID events come back through enviarDatos,
        // adIsShown and onViewError.
        adLayout = new SpsMraidView(context, bannerViewParameters, this, globalVariables);

        try {
            if (globalVariables.getListener() != null) {
                globalVariables.getListener().onAdReadyToShow(Functions.getAdType(adJson.getString("anc_idtipo")));
            }
            if (globalVariables.getInternalListener() != null) {
                globalVariables.getInternalListener().onAdReadyToShow(Functions.getAdType(adJson.getString("anc_idtipo")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as createMraidView but builds the VAST view, which is given no listener here.
     */
    private void createVastView() {
        adLayout = null;
        adLayout = new SpsVastView(context, bannerViewParameters);

        try {
            if (globalVariables.getListener() != null) {
                globalVariables.getListener().onAdReadyToShow(Functions.getAdType(adJson.getString("anc_idtipo")));
            }
            if (globalVariables.getInternalListener() != null) {
                globalVariables.getInternalListener().onAdReadyToShow(Functions.getAdType(adJson.getString("anc_idtipo")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void requestAdFinished(JSONObject data) {
        try {
            if (data.getString("spsactivado").trim().equals("si")) {
                // Runs before onActive, so listeners may get onIsGoingToShowAd, and possibly
                // onAdShow, before they are told the library is active.
                processSuccessfulResponse(data);

                if (globalVariables.getListener() != null) {
                    globalVariables.getListener().onActive();
                }
                if (globalVariables.getInternalListener() != null) {
                    globalVariables.getInternalListener().onActive();
                }
            } else {
                if (globalVariables.getListener() != null) {
                    globalVariables.getListener().onInactive();
                }
                if (globalVariables.getInternalListener() != null) {
                    globalVariables.getInternalListener().onInactive();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void updatePreferences(JSONObject data) {
        try {
            if (data.has("borrarHistorial") && data.getString("borrarHistorial").trim().equals("si")) {
                borrarHistorialAnuncios();
            }
        } catch (JSONException e) {
            Logger.e(logTag, "AsyncHttpPost --> IO Error --> " + e.getMessage(), e);
            e.printStackTrace();
        }
    }

    @Override
    public void privacyPolicy(JSONObject data) {
    }

    // Called when data have been sent
    @Override
    public void dataHaveBeenSent() {
    }

    @Override
    public void enviarDatos(int tipoAccion, String url) {
        enviarEventoAnuncio(tipoAccion);
        if (tipoAccion == 2 || tipoAccion == 3) {

            if (globalVariables.getListener() != null) {
                globalVariables.getListener().onAdClose();
                globalVariables.getListener().onActionCloseButton();
            }
            if (globalVariables.getInternalListener() != null) {
                globalVariables.getInternalListener().onAdClose();
                globalVariables.getInternalListener().onActionCloseButton();
            }

            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        } else if (tipoAccion == 4) {
            if (globalVariables.getListener() != null) {
                globalVariables.getListener().onActionUrlOpen(url);
            }
            if (globalVariables.getInternalListener() != null) {
                globalVariables.getInternalListener().onActionUrlOpen(url);
            }
        }
    }

    @Override
    public void onError(String message) {
        if (globalVariables.getListener() != null) {
            globalVariables.getListener().onError(message);
        }
        if (globalVariables.getInternalListener() != null) {
            globalVariables.getInternalListener().onError(message);
        }
    }

    @Override
    public void onViewError(String errorMessage){
        if (globalVariables.getListener() != null) {
            globalVariables.getListener().onError(errorMessage);
        }
        if (globalVariables.getInternalListener() != null) {
            globalVariables.getInternalListener().onError(errorMessage);
        }

        // UNSPECIFIED(-1), LANDSCAPE(0), PORTRAIT(1);
        ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    //Indica que el anuncio esta siendo mostrado
    public void adIsShown(){
        // The public and internal listeners each get the same two notifications, in the same
        // order.
        if (globalVariables.getListener() != null) {
            globalVariables.getListener().onPresentScreenAd();
            globalVariables.getListener().onActionShow();
        }
        if (globalVariables.getInternalListener() != null) {
            globalVariables.getInternalListener().onPresentScreenAd();
            globalVariables.getInternalListener().onActionShow();
        }
    }

    /**
     * Copies the ad reply into globals, view parameters and adJson. The ad counts as loaded only
     * when "existeAds" is "si" and "urlOrData" is present. Every other case, and any
     * JSONException, goes to the not-shown path, which also unregisters the close receiver.
     */
    private void processSuccessfulResponse(JSONObject data) {
        try {
            // Stays true unless a URL or markup is received, so a reply with ads but without
            // urlOrData is still treated as an error.
            boolean splashErrors = true;

            if (data.getString("existeAds").trim().equals("si")) {
                // has() guards each getString, because getString throws on a missing key; the null
                // check after it never decides anything.
                if (data.has("ipAddress") && data.getString("ipAddress") != null) {
                    globalVariables.setIpAddress(data.getString("ipAddress").trim());
                }

                if (data.has("sesion") && data.getString("sesion") != null) {
                    globalVariables.setSessionMd(data.getString("sesion").trim());
                }

                if (data.has("checksum") && data.getString("checksum") != null) {
                    globalVariables.setChecksum(data.getString("checksum").trim());
                }

                if (data.has("unicheck") && data.getString("unicheck") != null) {
                    globalVariables.setUniCheck(data.getString("unicheck").trim());
                }

                // When the reply has no "intersial" key, the value already in the view parameters
                // is kept, and it is then copied into the global as 1 or 0.
                if (data.has("intersial")) {
                    bannerViewParameters.setIsIntersial(data.getBoolean("intersial"));
                }

                if (bannerViewParameters.getIsIntersial()) {
                    globalVariables.setIntersial(1);
                }else{
                    globalVariables.setIntersial(0);
                }

                // Any value other than "url", for example "html", makes the payload be treated as
                // HTML markup.
                if (data.getString("tipoUrlOrData").trim().equals("url")) {
                    bannerViewParameters.setIsUrl(true);
                    bannerViewParameters.setIsHtml(false);
                } else {
                    bannerViewParameters.setIsUrl(false);
                    bannerViewParameters.setIsHtml(true);
                }

                if (data.has("urlOrData") && data.getString("urlOrData") != null) {
                    bannerViewParameters.setUrlOrData(data.getString("urlOrData").trim());
                    splashErrors = false;
                }

                // Holds defaults so later event code can read it: type "0", subtype "0", id
                // "unknownid" and network "unknownred" when the reply leaves them out.
                adJson = new JSONObject();

                String tipoAnuncio = "0";
                if (data.has("adType") && data.getString("adType") != null) {
                    tipoAnuncio = data.getString("adType");
                }
                adJson.put("anc_idtipo", tipoAnuncio);

                String subTipoAnuncio = "0";
                if (data.has("adSubType") && data.getString("adSubType") != null) {
                    subTipoAnuncio = data.getString("adSubType");
                }
                adJson.put("anc_subtipo", subTipoAnuncio);

                String idUnicoCampana = "unknownid";
                if (data.has("idUnico") && data.getString("idUnico") != null) {
                    idUnicoCampana = data.getString("idUnico").trim();
                }
                adJson.put("idUnico", idUnicoCampana);
                globalVariables.setAdId(idUnicoCampana);

                String idRed = "unknownred";
                if (data.has("idRed") && data.getString("idRed") != null) {
                    idRed = data.getString("idRed").trim();
                }
                adJson.put("idRed", idRed);
                globalVariables.setSpsRedId(idRed);

                if (data.has("crid")) {
                    adJson.put("crid", data.getString("crid").trim());
                }

                // The win notice URL is kept only together with its price, because
                // enviarEventoAnuncio needs both to fill the auction macros.
                if (data.has("nurl") && data.has("price")) {
                    adJson.put("nurl", data.getString("nurl").trim());
                    adJson.put("price", data.getString("price").trim());
                }
            }

            if (splashErrors){
                globalVariables.setJsonAd(null);

                if (globalVariables.getListener() != null) {
                    // The public listener gets only the first error object found, in the order
                    // erroresAds, erroresEspacio, errorVacio; the internal listener below gets
                    // each one present. Both then get the no-argument onAdNotShow and
                    // onIsGoingToShowAd(false).
                    if (data.optJSONObject("erroresAds") != null) {
                        globalVariables.getListener().onAdNotShow(data.getJSONObject("erroresAds"));
                    }else if (data.optJSONObject("erroresEspacio") != null) {
                        globalVariables.getListener().onAdNotShow(data.getJSONObject("erroresEspacio"));
                    }else if (data.optJSONObject("errorVacio") != null) {
                        globalVariables.getListener().onAdNotShow(data.getJSONObject("errorVacio"));
                    }

                    globalVariables.getListener().onAdNotShow();
                    globalVariables.getListener().onIsGoingToShowAd(false);
                }
                if (globalVariables.getInternalListener() != null) {
                    if (data.optJSONObject("erroresAds") != null) {
                        globalVariables.getInternalListener().onAdNotShow(data.getJSONObject("erroresAds"));
                    }
                    if (data.optJSONObject("erroresEspacio") != null) {
                        globalVariables.getInternalListener().onAdNotShow(data.getJSONObject("erroresEspacio"));
                    }
                    if (data.optJSONObject("errorVacio") != null) {
                        globalVariables.getInternalListener().onAdNotShow(data.getJSONObject("errorVacio"));
                    }

                    globalVariables.getInternalListener().onAdNotShow();
                    globalVariables.getInternalListener().onIsGoingToShowAd(false);
                }

                LocalBroadcastManager.getInstance(context).unregisterReceiver(closeReceiver);
            }else{
                // Reached only when urlOrData was stored, so showAd will find a payload to
                // display.
                informarAnuncioCargado();
            }
        } catch (JSONException e) {
            e.printStackTrace();

            if (globalVariables.getListener() != null) {
                globalVariables.getListener().onAdNotShow();
                globalVariables.getListener().onIsGoingToShowAd(false);
            }
            if (globalVariables.getInternalListener() != null) {
                globalVariables.getInternalListener().onAdNotShow();
                globalVariables.getInternalListener().onIsGoingToShowAd(false);
            }

            LocalBroadcastManager.getInstance(context).unregisterReceiver(closeReceiver);
        }
    }

    /**
     * Marks the ad ready and tells listeners. The ad is shown right away only if the globals ask
     * for showing after load or the request came from a layout; otherwise the app must call
     * loadSps.
     */
    private void informarAnuncioCargado(){
        adReady = true;

        if (globalVariables.getListener() != null) {
            globalVariables.getListener().onIsGoingToShowAd(true);
        }
        if (globalVariables.getInternalListener() != null) {
            globalVariables.getInternalListener().onIsGoingToShowAd(true);
        }

        if (globalVariables.getShowAdAfterLoad() || globalVariables.getFromLayout()) {
            Logger.v(logTag, "showAd desde informarAnuncioCargado");
            showAd();
        }
    }

    /**
     * Public entry to show an ad loaded earlier; before one has loaded it only sends an error
     * message to both listeners.
     */
    public void loadSps(){
        if (adReady){
            Logger.v(logTag, "showAd desde loadSps");
            showAd();
        }else{
            if (globalVariables.getListener() != null) {
                globalVariables.getListener().onError("The ad is not ready, please call first to getReady function and wait until listener onAdReadyToShow");
            }
            if (globalVariables.getInternalListener() != null) {
                globalVariables.getInternalListener().onError("The ad is not ready, please call first to getReady function and wait until listener onAdReadyToShow");
            }
        }
    }

    /**
     * onAdShow fires before the view exists; the view appears later, when the task posts its
     * result, after which onAdReadyToShow follows.
     */
    private void showAd() {
        if (globalVariables.getListener() != null) {
            globalVariables.getListener().onAdShow();
        }
        if (globalVariables.getInternalListener() != null) {
            globalVariables.getInternalListener().onAdShow();
        }

        if (bannerViewParameters.getUrlOrData() != null) {
            MraidPrepareTask mraidPrepareTask = new MraidPrepareTask();
            // Uses the thread pool executor so this task does not wait behind other AsyncTasks on
            // the default serial executor.
            mraidPrepareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Logger.v(logTag, "spsViewParameters.getUrlOrData() es NULL");
        }
    }

    /**
     * Records the action locally, then uploads one event with the ad ids, the space, the action
     * code, the time in Unix seconds and the device language. A JSONException stops the filling of
     * params partway, but the partial map is still sent.
     */
    private void enviarEventoAnuncio(int tipoAccion) {
        guardarEventoAnuncio(tipoAccion);

        SharedPreferences prefs = context.getSharedPreferences(sharedPreferencesPrefix + "Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        HashMap<String, String> params = new HashMap<>();
        try {
            params.put("spsVersion", globalVariables.getSpsVersion());
            // Sends an empty string when no device advertising id has been stored.
            params.put("ifa", prefs.getString("adInfoDeviceId", ""));
            params.put("idUnico", adJson.getString("idUnico"));
            params.put("idRed", adJson.getString("idRed"));
            if (adJson.has("crid")) {
                params.put("crid", adJson.getString("crid"));
            }
            params.put("appHash", globalVariables.getAppHash());
            params.put("espacioHash", globalVariables.getAppSpaceHash());
            params.put("accion", String.valueOf(tipoAccion));
            params.put("fecha", String.valueOf(System.currentTimeMillis() / 1000L));
            params.put("tipo", "1");

            // Actions 4, 5 and 6 mark the ad as accepted under "anuncioAceptado" plus its id.
            if (tipoAccion == 4 || tipoAccion == 5 || tipoAccion == 6) {
                editor.putString("anuncioAceptado" + adJson.getString("idUnico"), "si");
                editor.apply();
            } else if (tipoAccion == 1) {
                // For action 1 the win notice is attached with its macros filled. For example, a
                // price of "0.5" turns "${AUCTION_PRICE}" into 0.5, and since adJson is never
                // given a "cur" key here the currency macro becomes USD.
                if (adJson.has("nurl") && adJson.has("price")) {
                    String nurl = adJson.getString("nurl");
                    String unidad = adJson.has("cur") ? adJson.getString("cur") : "USD";
                    nurl = nurl.replace("${AUCTION_PRICE}", adJson.getString("price"));
                    nurl = nurl.replace("${AUCTION_CURRENCY}", unidad);

                    Logger.d(logTag, "envia win: " + nurl);
                    params.put("win", nurl);
                }
            }

            String idioma = "es";

            // From API 24 the language comes from the first entry of the locale list; older
            // versions use the single deprecated locale field.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                idioma = context.getResources().getConfiguration().getLocales().get(0).getLanguage(); // Api 24 or more version code
            } else {
                idioma = context.getResources().getConfiguration().locale.getLanguage();
            }

            params.put("idioma", idioma);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A new RequestData with this class as listener, so an upload failure comes back through
        // onError and reaches both listeners.
        RequestData requestData = new RequestData();
        requestData.setContext(context);
        requestData.setGlobalVariables(globalVariables);
        requestData.setSharedPrefrencesPrefix(sharedPreferencesPrefix);
        requestData.setRequestDataListener(this);
        requestData.sendData(params);
    }

    /**
     * Writes per-ad counters and a history line to preferences; it runs before the upload, so the
     * record is stored even if sending fails.
     */
    private void guardarEventoAnuncio(int tipoAccion){
        SharedPreferences prefs = context.getSharedPreferences(sharedPreferencesPrefix + "Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        try {
            // Counts how many actions were recorded for this ad id: the first action stores 1, the
            // next one 2.
            editor.putInt("anunciosContador-" + adJson.getString("idUnico") , prefs.getInt("anunciosContador-" + adJson.getString("idUnico") , 0) + 1);
            editor.putString("anunciosFechaVisualizado-" + adJson.getString("idUnico"), "" + System.currentTimeMillis() / 1000L);

            editor.putString("anuncioMostrado" + adJson.getString("idUnico"),"si");
            // Builds the history line as time-space-type-subtype-action-id. With no space hash,
            // type "3", subtype "0", action 1 and id "abc" recorded at second t, the line is
            // "t-0-3-0-1-abc".
            String entradaHistorial = "" + System.currentTimeMillis() / 1000L;

            String espacioHash = "0";

            if (globalVariables.getAppSpaceHash() != null){
                espacioHash = globalVariables.getAppSpaceHash();
            }

            entradaHistorial += "-" + espacioHash;
            editor.putString("anuncioEspacio-" + espacioHash + "-" + adJson.getString("idUnico") , "" + System.currentTimeMillis() / 1000L);

            if (adJson.has("anc_idtipo")) {
                entradaHistorial += "-" + adJson.getString("anc_idtipo");
            } else {
                entradaHistorial += "-0";
            }

            if (adJson.has("anc_subtipo")) {
                entradaHistorial += "-" + adJson.getString("anc_subtipo");
            } else {
                entradaHistorial += "-0";
            }

            entradaHistorial += "-" + tipoAccion + "-" + adJson.getString("idUnico");
            // The key holds only whole seconds, so two actions in the same second share a key and
            // the later line replaces the earlier one.
            editor.putString("anuncioHistorial-" + (System.currentTimeMillis() / 1000L), entradaHistorial);
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends this instance's work when a close broadcast carries this session id in "extra1": it
     * clears the per-session button flags, cancels the pending request and unregisters itself.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sessionMd = intent.getStringExtra("extra1");

            if (sessionMd.equals(globalVariables.getSessionMd())){
                removeButtonActions();
                if (requestData != null) {
                    requestData.cancel();
                }

                // Qualified with AdsMagnament.this because the onReceive parameter named context
                // hides the outer field.
                LocalBroadcastManager.getInstance(AdsMagnament.this.context).unregisterReceiver(closeReceiver);
            }

            // Without a creative id the receiver also unregisters, even when the session did not
            // match.
            if (globalVariables.getAdCreativityId() == null){
                LocalBroadcastManager.getInstance(AdsMagnament.this.context).unregisterReceiver(closeReceiver);
            }
        }
    };

    /**
     * Deletes the per-session flags for decline, close, accept, viewed and open-URL; a key is
     * removed only when its value is "si", and keys holding other values stay.
     */
    private void removeButtonActions() {
        SharedPreferences prefs = context.getSharedPreferences(sharedPreferencesPrefix + "Settings",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (prefs.getString("accionbotonDeclinar-" + globalVariables.getSessionMd(), "no").equals("si")) {
            editor.remove("accionbotonDeclinar-" + globalVariables.getSessionMd());
        }

        if (prefs.getString("accionbotonCerrado-" + globalVariables.getSessionMd(), "no").equals("si")) {
            editor.remove("accionbotonCerrado-" + globalVariables.getSessionMd());
        }

        if (prefs.getString("accionbotonAceptar-" + globalVariables.getSessionMd(), "no").equals("si")) {
            editor.remove("accionbotonAceptar-" + globalVariables.getSessionMd());
        }

        if (prefs.getString("accionvisualizado-" + globalVariables.getSessionMd(), "no").equals("si")) {
            editor.remove("accionvisualizado-" + globalVariables.getSessionMd());
        }

        if (prefs.getString("accionabrirURL-" + globalVariables.getSessionMd(), "no").equals("si")) {
            editor.remove("accionabrirURL-" + globalVariables.getSessionMd());
        }

        editor.apply();
    }

    /**
     * Removes every key containing one of the history substrings anywhere in its name, so space
     * counters, per-ad counters, dates and history lines all go.
     */
    private void borrarHistorialAnuncios(){
        SharedPreferences prefs = context.getSharedPreferences( sharedPreferencesPrefix + "Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // getAll returns a snapshot, and removals are only staged in the editor until apply, so
        // editing while looping over this map is allowed.
        Map<String, ?> keys = prefs.getAll();

        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            String key = entry.getKey();

            if (key.contains("anuncioHistorial")){
                editor.remove(key);
            }
            if (key.contains("anuncioAceptado")){
                editor.remove(key);
            }
            if (key.contains("anuncioMostrado")){
                editor.remove(key);
            }
            if (key.contains("anunciosContador-")){
                editor.remove(key);
            }
            if (key.contains("anunciosFechaVisualizado-")){
                editor.remove(key);
            }
            if (key.contains("espacioContador-")){
                editor.remove(key);
            }
        }

        editor.apply();
    }

    /**
     * Sends close and library-close to both listeners and releases the orientation; it neither
     * unregisters the close receiver nor clears adLayout.
     */
    public void closeAd() {
        if (globalVariables.getListener() != null) {
            globalVariables.getListener().onAdClose();
            globalVariables.getListener().onLibClose();
        }
        if (globalVariables.getInternalListener() != null) {
            globalVariables.getInternalListener().onAdClose();
            globalVariables.getInternalListener().onLibClose();
        }

        ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private void mostrarVastAd() {
        createVastView();
    }

    private void mostrarMraidBanner() {
        createMraidView();
    }

    /**
     * Uses the same context that registered the receiver in getAds.
     */
    private void unregisterCloseReceiver(){
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(closeReceiver);
    }
}
