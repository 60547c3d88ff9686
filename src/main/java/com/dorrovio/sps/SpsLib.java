package com.dorrovio.sps;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.dorrovio.register.RegisterLib;
import com.dorrovio.register.RegisterLibListener;
import com.dorrovio.sps.classes.AdsMagnament;
import com.dorrovio.sps.util.RequestData;
import com.dorrovio.sps.util.RequestDataListener;
import com.dorrovio.sps.util.SpsGlobalVariables;
import com.dorrovio.sps.util.SpsViewParameters;
import com.dorrovio.sps.views.SpsPrivacyView;
import com.dorrovio.utils.Logger;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpsLib implements RegisterLibListener {

    private final String prefix = "dorrovio_";

    private Context context;
    private SpsListener listener;

    private ArrayList<AdsMagnament> ads;
    private SharedPreferences prefs;

    private int sentAdCreId;
    private String userName, userSurnames, userEmail, phoneNumber, appHash, appSpaceHash;
    private Calendar userBirthDate;
    private boolean showAdAfterLoad, fromLayout, closeAppWhenClosePopUp, autoAd, testMode;

    private SpsGlobalVariables globalVariables;
    private SpsViewParameters viewParameters;
    private int creativeWidth, creativeHeight;

    private int dismissedPopups;

    /**
     * Creates the SPS object at the time of creating an activity object
     * where it will be used, it is recommended to create the object in the onCreate method.
     *
     * @param context
     *            from where the SPS object will be used, it is recommended to make it the activity *
     *            context from which the object is created
     */
    public SpsLib(Context context) {
        this.context = context;
        // All library state lives in the "dorrovio_Settings" preferences file, shared by every
        // SpsLib instance in the app.
        prefs = context.getSharedPreferences(prefix + "Settings", Context.MODE_PRIVATE);
        ads = new ArrayList<>();

        initVariables();
        // resetState() sets the defaults the setters override. For example, closeAppWhenClosePopUp
        // starts as true.
        resetState();
        // Only the constructor sets "nuevaSesion". Repeated getReady() calls on the same object do
        // not start a new session.
        markNewSession(); // nueva sesión

        Logger.setLoggingActive(false);
        Logger.setLoggingLevel(Logger.LOG_LEVEL.verbose);
        Logger.setTag("SpsLib");
    }

    /**
     * This method initializes the global variables of the library and the banner parameters.
     */
    private void initVariables() {
        globalVariables = new SpsGlobalVariables();
        viewParameters = new SpsViewParameters();
    }

    /**
     * This method marks in the preferences the popups data fields to send
     * them when the register is done.
     *
     * @param campo
     *            preferences field
     */
    private void savePopupField(String campo) {
        JSONObject data;

        try {
            if (prefs.contains("popupData"))
                data = new JSONObject(prefs.getString("popupData", ""));
            else
                data = new JSONObject();

            // The answer is copied from the preference with the same key, or "no" when that key is
            // absent. Earlier answers in popupData are kept.
            data.put(
                    campo,
                    prefs.contains(campo) ? prefs.getString(campo, "") : "no");

            Editor edit = prefs.edit();
            edit.putString("popupData", data.toString());
            // This flag makes registerFinish() send the stored popup data.
            edit.putString("enviarPopupData", "si");
            edit.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restart state
     */
    private void resetState() {
        sentAdCreId = 0;
        showAdAfterLoad = false;
        userName = null;
        userSurnames = null;
        userEmail = null;
        phoneNumber = null;
        userBirthDate = null;
        appHash = null;
        appSpaceHash = null;
        fromLayout = false;
        closeAppWhenClosePopUp = true;
        autoAd = false;
        testMode = false;
        creativeWidth = 0;
        creativeHeight = 0;
    }

    /**
     * Starts the library register with the global variables.
     */
    private void register() {
        RegisterLib register = new RegisterLib(context);
        register.setRegisterLibListener(this);
        register.setWaitUntilGPSAdquiredToRegister(true);

        // A failing put leaves the remaining keys unset, but the partial object is still sent.
        JSONObject extraData = new JSONObject();

        try {
            extraData.put("userName", globalVariables.getUserName());
            extraData.put("userSurnames", globalVariables.getUserSurnames());
            extraData.put("userEmail", globalVariables.getUserEmail());
            extraData.put("userBirthDate", globalVariables.getUserBirthDate());
        } catch (JSONException e) {
            Logger.e("SpsLib - SpsLib", "Error " + e.getMessage(), e);
        }

        register.setExtraData(extraData);
        // The product tag, library version and flavor type are sent together with the app hash
        // taken from globalVariables.
        register.register("sps",
                BuildConfig.VERSION_NAME,
                BuildConfig.spsTipo,
                globalVariables.getAppHash());

        Editor edit = prefs.edit();
        edit.putString("registrando", "si");
        // The time is stored in seconds to match the 30-second check in getReady().
        edit.putLong("fechaUltimoRegistro", System.currentTimeMillis() / 1000);
        edit.apply();
    }

    private void addAds() {
        AdsMagnament adsMagnament = new AdsMagnament();
        adsMagnament.setContext(context);

        // An interstitial value of 0 in globalVariables follows from non-interstitial view
        // parameters.
        if (!viewParameters.getIsIntersial())
            globalVariables.setIntersial(0);

        adsMagnament.setGlobalVariables(globalVariables);
        adsMagnament.setBannerViewParameters(viewParameters);
        adsMagnament.setSharedPrefrencesPrefix(prefix);
        adsMagnament.getAds();

        ads.add(adsMagnament);
    }

    /**
     * Marca en las preferencias que es una nueva sesión.
     */
    private void markNewSession() {
        Editor edit = prefs.edit();
        edit.putString("nuevaSesion", "si");
        edit.apply();
    }

    /**
     * Checks if the package is SpsApp and if the hash has been changed
     *
     * @return true if the aplication is SpsApp and the hash has been chaged
     */
    private boolean isHashChanged() {
        // This only applies to the com.dorrovio.spsapp package. It compares the stored
        // "spsAppHash" with the app hash that getReady() copied into globalVariables (the appHash
        // field is reset by then), ignoring case. A missing preference compares as "".
        return context.getPackageName().equalsIgnoreCase("com.dorrovio.spsapp") &&
                !prefs.getString("spsAppHash", "").equalsIgnoreCase(globalVariables.getAppHash());
    }

    /**
     * Request the SPS dialogs for privacy policy on the register,
     * calling the register method when finishing
     */
    private void requestPrivacyPolicy() {
        RequestData requestData = new RequestData();
        requestData.setContext(context);
        requestData.setGlobalVariables(globalVariables);
        requestData.setSharedPrefrencesPrefix(prefix);
        requestData.setRequestDataListener(new RequestDataListener() {

            @Override
            public void requestAdFinished(JSONObject data) {}

            @Override
            public void privacyPolicy(final JSONObject data) {
                try {
                    // The value is trimmed and compared case-sensitively. Anything but exactly
                    // "si" skips the dialogs and registers at once.
                    if (!data.getString("mostrarPrivacy").trim().equals("si")) {
                        register();
                        return;
                    }

                    JSONArray popups = data.getJSONArray("popups");

                    // The count restarts for each privacy response so earlier dismissals are not
                    // counted.
                    dismissedPopups = 0;

                    for (int i = 0; i < popups.length(); i++) {

                        final JSONObject popup = popups.getJSONObject(i);

                        SpsPrivacyView dialog = new SpsPrivacyView(
                                context,
                                android.R.style.Theme_Dialog,
                                prefix);
                        dialog.setOnDismissListener(new OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {

                                dismissedPopups++;

                                try {
                                    if (popup.has("campo"))
                                        savePopupField(popup.getString("campo"));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // The counter is shared by every popup in this response.
                                // register() runs once, when the last dialog is dismissed, in
                                // whatever order they close.
                                if (dismissedPopups >= popups.length()) {
                                    ((Activity) context).setRequestedOrientation(
                                            ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                    register();
                                }
                            }
                        });
                        dialog.setContent(popup);
                        dialog.show();

                        Window window = dialog.getWindow();

                        if (window != null)
                            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                                    WindowManager.LayoutParams.WRAP_CONTENT);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    // A malformed response still leads to registration rather than stopping the
                    // flow.
                    register();
                }
            }

            @Override
            public void updatePreferences(JSONObject data) {}

            @Override
            public void dataHaveBeenSent() {}

            @Override
            public void onError(String errorMessage) {
                // A failed privacy request also falls through to registration.
                register();
            }
        });
        requestData.privacyPolicy();
    }

    /**
     * Destroy all ads and release memory
     */
    public void cleanAds() {
        // Each manager is cleaned before the list is emptied, so none is left holding views.
        for (AdsMagnament a : ads)
            a.cleanAds();

        ads.clear();
    }

    /**
     * Closes the ads when a popup window is open
     */
    public void closeSps() {
        // Ads are closed only while a popup window exists. Otherwise this does nothing.
        if (globalVariables.getPopWindow() != null)
            for (AdsMagnament a : ads)
                a.closeAd();
    }

    /**
     * Sets whether SPS is used from a layout
     */
    public void fromLayout(boolean fromLayout) {
        this.fromLayout = fromLayout;
    }

    /**
     * @return SPS global variables
     */
    public SpsGlobalVariables getGlobalVariables() {
        return globalVariables;
    }

    /**
     * Prepares the library and either registers it or requests the ads
     */
    public void getReady() {
        // Outside layout mode this replaces globalVariables and viewParameters. Values from
        // earlier calls are lost, except those set again below.
        if (!fromLayout)
            initVariables();
        else
            viewParameters.setIsIntersial(false);

        if (listener != null)
            globalVariables.setListener(listener);

        if (appHash != null)
            globalVariables.setAppHash(appHash);

        if (appSpaceHash != null)
            globalVariables.setAppSpaceHash(appSpaceHash);

        if (!closeAppWhenClosePopUp)
            globalVariables.setCloseAppWhenCloseAd(false);

        if (fromLayout)
            globalVariables.setFromLayout(fromLayout);

        // A value of 0 means "not set" here, so an id of 0 is never passed on.
        if (sentAdCreId != 0)
            globalVariables.setAdCreIdSent(sentAdCreId);

        if (userName != null)
            globalVariables.setUserName(userName);

        if (userSurnames != null)
            globalVariables.setUserSurnames(userSurnames);

        if (userEmail != null)
            globalVariables.setUserEmail(userEmail);

        if (phoneNumber != null)
            globalVariables.setPhoneNumber(phoneNumber);

        if (userBirthDate != null)
            globalVariables.setUserBirthDate(userBirthDate);

        if (showAdAfterLoad)
            globalVariables.setShowAdAfterLoad(true);

        // A width or height of 0 leaves the corresponding default in globalVariables.
        if (creativeWidth != 0)
            globalVariables.setW(creativeWidth);

        if (creativeHeight != 0)
            globalVariables.setH(creativeHeight);

        if (autoAd)
            globalVariables.setSpsAutoAdRequired(true);

        if (testMode)
            globalVariables.setTest(true);

        // This runs after every field has been copied into globalVariables, so the setters apply
        // to one getReady() call only and must be called again before the next one.
        resetState();

        // onLibStart fires before validation, so listeners may get onLibStart followed by onError
        // in the same call.
        if (globalVariables.getListener() != null)
            globalVariables.getListener().onLibStart();

        if (globalVariables.getInternalListener() != null)
            globalVariables.getInternalListener().onLibStart();

        // Both checks run, so both errors can be reported. Any error means nothing is registered
        // and no ads are added.
        boolean error = false;

        if (globalVariables.getAppHash() == null) {
            if (globalVariables.getListener() != null)
                globalVariables.getListener().onError(
                        "There is no aplication hash, please insert it with the function setAppHash");

            if (globalVariables.getInternalListener() != null)
                globalVariables.getInternalListener().onError(
                        "There is no aplication hash, please insert it with the function setAppHash");

            error = true;
        }

        if (!(context instanceof Activity)) {
            if (globalVariables.getListener() != null)
                globalVariables.getListener().onError("The context must be activity context");

            if (globalVariables.getInternalListener() != null)
                globalVariables.getInternalListener().onError("The context must be activity context");

            error = true;
        }

        if (!error) {
            // When isHashChanged() is true, the privacy and register checks are skipped and ads
            // are added straight away.
            if (!isHashChanged()) {

                // A first call, or one after a stale register, starts the flow. It goes through
                // the privacy dialogs only while no popup answers are stored.
                if (!prefs.getString("registrando", "no").equalsIgnoreCase("si")) {
                    // "enviarPrivacyPolicy" is set to "no" before requesting.
                    // requestPrivacyPolicy() then calls register() on every path but the popups
                    // one.
                    if (!prefs.contains("popupData")) {
                        Editor edit = prefs.edit();
                        edit.putString("enviarPrivacyPolicy", "no");
                        edit.apply();
                        requestPrivacyPolicy();
                        return;
                    }
                    register();
                    return;
                }

                // A register has started but registerFinish() has not yet recorded success.
                // Listeners are told to wait and no ads are added.
                if (!prefs.getString("registradoSPS", "no").equalsIgnoreCase("si")) {
                    if (globalVariables.getListener() != null)
                        globalVariables.getListener().onError(
                                "Waiting for register.");

                    if (globalVariables.getInternalListener() != null)
                        globalVariables.getInternalListener().onError(
                                "Waiting for register.");

                    // fechaUltimoRegistro holds epoch seconds, so this tests whether more than 30
                    // seconds have passed since register() last ran. For example, a start at 1000
                    // clears "registrando" from 1031 onward. The current call still returns
                    // without ads, and the next getReady() registers again.
                    if (prefs.getLong("fechaUltimoRegistro", 0) + 30 < System.currentTimeMillis() / 1000) {
                        Editor edit = prefs.edit();
                        edit.putString("registrando", "no");
                        edit.apply();
                    }
                    return;
                }
            }

            // Each successful getReady() appends a new manager. The list grows until cleanAds()
            // empties it.
            addAds();
        }
    }

    /**
     * Get the SPS version
     *
     * @return SPS version
     */
    public String getSpsVersion() {
        return globalVariables.getSpsVersion();
    }

    /**
     * Loads the prepared ads
     */
    public void loadSps() {
        for (AdsMagnament a : ads)
            a.loadSps();
    }

    @Override
    public void onError(String errorMessage) {
        if (globalVariables.getListener() != null)
            globalVariables.getListener().onError(errorMessage);
    }

    /**
     * When registration ends and can resume banner requests
     */
    @Override
    public void registerFinish() {
        // Clearing "registrando" and setting "registradoSPS" lets later getReady() calls skip
        // straight to addAds().
        Editor edit = prefs.edit();
        edit.putString("registrando", "no");
        edit.putString("registradoSPS", "si");
        edit.apply();

        // Popup data is sent only when the flag equals "si", ignoring case.
        if (prefs.contains("enviarPopupData") &&
                prefs.getString("enviarPopupData", "no")
                        .equalsIgnoreCase("si")) {
            RequestData requestData = new RequestData();
            requestData.setContext(context);
            requestData.setGlobalVariables(globalVariables);
            requestData.setSharedPrefrencesPrefix(prefix);
            requestData.sendPopupData();
        }

        // Every completed register appends one more ads manager.
        addAds();
    }

    /**
     * Set the aplication hash
     *
     * @param appHash
     *            aplication hash
     */
    public void setAppHash(String appHash) {
        this.appHash = appHash;
    }

    /**
     * Set appSpaceHash
     *
     * @param appSpaceHash
     *            appSpaceHash
     */
    public void setAppSpaceHash(String appSpaceHash) {
        this.appSpaceHash = appSpaceHash;
    }

    /**
     * Sets whether the SPS auto ad is required
     *
     * @param autoAd
     *            true if the SPS auto ad is required
     */
    public void setAutoAd(boolean autoAd) {
        this.autoAd = autoAd;
    }

    /**
     * Sets whether the application is closed or not when the popup containing the banner ad is closed
     *
     * @param closeAppWhenClosePopUp
     *            false if the application does not close and returns to its normal state when the ad
     *            is closed, the default is true
     */
    public void setCloseAppWhenClosePopUp(boolean closeAppWhenClosePopUp) {
        this.closeAppWhenClosePopUp = closeAppWhenClosePopUp;
    }

    /**
     * Sets the context where SPS will be used
     *
     * @param context
     *            from where SPS will be used, it is recommended to makeit the activity context where the object is created
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Sets the SPS ad default width and height
     */
    public void setCreativeDimensions(int creativeWidth, int creativeHeight) {
        this.creativeWidth = creativeWidth;
        this.creativeHeight = creativeHeight;
    }

    /**
     * Sets the SPS user phone number
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setSentAdCreId(int id) {
        this.sentAdCreId = id;
    }

    /**
     * Set the SPS listener, which will receive all the events of the library
     *
     * @param listener
     *            listener
     */
    public void setSpsListener(SpsListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the SPS user birth date
     */
    public void setUserBirthDate(Calendar userBirthDate) {
        this.userBirthDate = userBirthDate;
    }

    /**
     * Sets the SPS user email
     */
    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    /**
     * Sets the SPS user Name
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Sets the SPS user surnames
     */
    public void setUserSurnames(String userSurnames) {
        this.userSurnames = userSurnames;
    }

    /**
     * Shows the ads on a view
     *
     * @return the layout of the last ad, or null if there are no ads
     */
    public RelativeLayout showAdOnView() {
        RelativeLayout rel = null;

        // Every manager builds its view, but only the layout of the last one in the list is
        // returned.
        for (AdsMagnament a : ads)
            rel = a.showAdOnView();

        return rel;
    }

    /**
     * Tell the SPS library that as soon as it loads it shows the ad
     */
    public void startSps() {
        // showAdAfterLoad is copied into globalVariables by getReady() and then cleared by
        // resetState().
        showAdAfterLoad = true;
        getReady();
    }

    /**
     * Active the library test mode
     *
     * @param isTest
     *            if is the library test mode active
     */
    public void testMode(boolean isTest) {
        testMode = isTest;
    }
}
