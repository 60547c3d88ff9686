/*
 * Holds mutable state shared across the library: app and space hashes, user and device details,
 * current ad and creative ids, banner size limits, display flags, listeners and UI references.
 * RequestData reads many of these values while building requests, including hashes, size bounds,
 * test and auto-ad flags and session checksums. Most fields are private with plain accessors that
 * store and return values as given, with no validation or derived values. The handler, runnable,
 * video and edit-field references are public and used directly. No accessor is synchronized.
 */
package com.dorrovio.sps.util;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.widget.VideoView;

import com.dorrovio.sps.SpsListener;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONObject;

public class SpsGlobalVariables {
    private String appHash = null; // hash de la aplicacion
    /**
     * Null means no space: RequestData then omits impression id and tagid, jsonApp's appspacehash
     * and the space counter, and matches ad history against "0".
     */
    private String appSpaceHash = null; // hash del espacio de la aplicacion
    private String userName = null;
    private String userSurnames = null;
    private String userEmail = null;
    private String phoneNumber = null;
    /**
     * User details are kept exactly as set, with no validation.
     */
    private Calendar userBirthDate = null;
    private int adType = 0; // Tipo de anuncio actual que se esta mostrando
    private int adSubType = 0; // SubTipo de anuncio actual que se esta mostrando
    /**
     * 0 means none; any other value is sent as creativeid and switches disableCappings to "S".
     */
    private int adCreIdSent = 0; // Id de la creatividad que hemos enviado para obtener un Ad
    /**
     * When true, the impression ext and jsonExtImp carry "test": 1.
     */
    private boolean test;
    /**
     * Kept by reference; getJsonAd returns this same object.
     */
    private JSONObject jsonAd = null; // informacion del anuncio que se mostrara
    private String macAddress = null; // MacAddress del dispositivo
    private String ipAddress = null; // ipAddress del dispositivo
    private String adId = null; // Id del anuncio que mostramos
    private String spsRedId = null; // Id de la Sps Red a la que nos hemos conectado
    private String adCreativityId = null; // Id de la creatividad del anuncio
    private String appId = null;
    private String operatorName = null;
    private String operatorCode = null;
    /**
     * sessionMd, checksum and uniCheck start as empty strings rather than null, and sendData sends
     * them as sesid, checksum and unicheck.
     */
    private String sessionMd = "";
    private String checksum = "";
    private String uniCheck = "";
    private String urlToOpen = null; // Url a la que tenemos que dirigirnos
    /**
     * Held by reference only; this class neither shows nor dismisses it.
     */
    private Dialog popWindow = null; // Referencia al Dialogo
    private int imageWidth = 0;
    private int imageHeight = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int imageBorder = 0;
    /**
     * Listeners are only stored here; this class never calls them.
     */
    private SpsListener listener = null;
    private SpsListener internalListener = null;
    private SpsEventListener spsEventListener = null;
    private boolean closeAppWhenCloseAd = true; // indica si queremos que al cerrar el anuncio se cierra toda la aplicacion o simplemente se cierra el anuncio
    private boolean fromLayout = false; // indica si se ha cogido el anuncio desde un layout xml o solo desde codigo.
    private boolean showAdAfterLoad = false; // Indica si queremos mostrar el anuncio cuando cargue en vez de esperar a solicitar showAd
    private boolean brandingOpened = false;
    /**
     * The handler, runnable, video and edit-field map are public and read or written directly,
     * with no accessors.
     */
    public Handler handlerMovimiento = null;
    public Runnable movimientoTask = null;
    public VideoView video = null; // Referencia en las variables globales del video
    public boolean handlerBotonCerradoActivo = false;
    public Handler handlerBotonCerrado = null;
    public Map<String, View> camposDeEdicion = null;
    public Handler handlerBranding = null;

    /**
     * w and h reach a banner request only when intersial is 0 and the value is non-zero.
     */
    private int w = 0; // ancho deseable del banner
    private int h = 0; // alto deseable del banner
    /**
     * The four bounds are always sent, so an unset bound goes out as 0.
     */
    private int wMax = 0; // ancho máximo del banner
    private int hMax = 0; // alto máximo del banner
    private int wMin = 0; // ancho mínimo del banner
    private int hMin = 0; // alto mínimo del banner
    /**
     * Starts at 1; any non-zero value keeps w and h out of banner requests.
     */
    private int intersial = 1; // el banner es un Intersial.
    /**
     * Starts true; only setNewSession changes it.
     */
    private boolean newSession = true;

    /**
     * Independent of intersial: setting one does not change the other.
     */
    private String spsBannerType = "INTERSTITIAL";
    /**
     * Sets disableCappings to "S"; isautoad is written into the impression only when test mode or
     * a creative id also applies.
     */
    private boolean spsAutoAdRequired=false;

    public int getAdCreIdSent () {
        return this.adCreIdSent;
    }

    public String getAdCreativityId () {
        return this.adCreativityId;
    }

    public String getAdId () {
        return this.adId;
    }

    public int getAdSubType () {
        return this.adSubType;
    }

    public int getAdType () {
        return this.adType;
    }

    public String getAppHash () {
        return this.appHash;
    }

    public String getAppId () {
        return this.appId;
    }

    public String getAppSpaceHash () {
        return this.appSpaceHash;
    }

    /**
     * The Boolean getters box a primitive field, so they never return null.
     */
    public Boolean getBrandingOpened () {
        return this.brandingOpened;
    }

    public String getChecksum () {
        return this.checksum;
    }

    public Boolean getCloseAppWhenCloseAd() {
        return this.closeAppWhenCloseAd;
    }

    public Boolean getFromLayout() {
        return this.fromLayout;
    }

    public int getH() {
        return this.h;
    }

    public int getImageBorder () {
        return this.imageBorder;
    }

    public int getImageHeight () {
        return this.imageHeight;
    }

    public int getImageWidth () {
        return this.imageWidth;
    }

    public SpsListener getInternalListener () {
        return this.internalListener;
    }

    public int getIntersial() {
        return this.intersial;
    }

    public String getIpAddress () {
        return this.ipAddress;
    }

    public JSONObject getJsonAd () {
        return this.jsonAd;
    }

    public SpsListener getListener () {
        return this.listener;
    }

    public String getMacAddress () {
        return this.macAddress;
    }

    public String getOperatorCode () {
        return this.operatorCode;
    }

    public String getOperatorName () {
        return this.operatorName;
    }

    public String getPhoneNumber () {
        return this.phoneNumber;
    }

    public Dialog getPopWindow () {
        return this.popWindow;
    }

    public String getSessionMd () {
        return this.sessionMd;
    }

    public Boolean getShowAdAfterLoad () {
        return this.showAdAfterLoad;
    }

    public String getSpsBannerType() {
        return this.spsBannerType;
    }

    public String getSpsRedId () {
        return this.spsRedId;
    }

    /**
     * Both return fixed strings; getSpsVersion's value is sent as displaymanagerver.
     */
    public String getSpsType () {
        return "Plus";
    }

    public String getSpsVersion () {
        return "5.1707";
    }

    public String getUniCheck () {
        return this.uniCheck;
    }

    public String getUrlToOpen () {
        return this.urlToOpen;
    }

    /**
     * Returns the stored Calendar itself, so changes a caller makes to it alter this object's
     * date.
     */
    public Calendar getUserBirthDate() {
        return userBirthDate;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserSurnames() {
        return userSurnames;
    }

    public int getViewHeight () {
        return this.viewHeight;
    }

    public int getViewWidth () {
        return this.viewWidth;
    }

    public int getW() {
        return this.w;
    }

    public int gethMax() {
        return this.hMax;
    }

    public int gethMin() {
        return this.hMin;
    }

    public int getwMax() {
        return this.wMax;
    }

    public int getwMin() {
        return this.wMin;
    }

    public boolean isNewSession() {
        return newSession;
    }

    public boolean isSpsAutoAdRequired() {
        return this.spsAutoAdRequired;
    }

    public boolean isTest() {
        return this.test;
    }


    public void setAdCreIdSent (int adCreIdSent) {
        this.adCreIdSent = adCreIdSent;
    }

    public void setAdCreativityId (String adCreativityId) {
        this.adCreativityId = adCreativityId;
    }

    public void setAdId (String adId) {
        this.adId = adId;
    }

    public void setAdSubType (int adSubType) {
        this.adSubType = adSubType;
    }

    public void setAdType (int adType) {
        this.adType = adType;
    }

    public void setAppHash (String appHash) {
        this.appHash = appHash;
    }

    public void setAppId (String appId) {
        this.appId = appId;
    }

    /**
     * Setting null returns RequestData to its no-space behaviour.
     */
    public void setAppSpaceHash (String appSpaceHash) {
        this.appSpaceHash = appSpaceHash;
    }

    /**
     * The Boolean setters unbox their argument, so null throws NullPointerException; the same
     * holds for setCloseAppWhenCloseAd, setFromLayout and setShowAdAfterLoad.
     */
    public void setBrandingOpened(Boolean openedValue) {
        this.brandingOpened = openedValue;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setCloseAppWhenCloseAd(Boolean value) {
        this.closeAppWhenCloseAd = value;
    }

    public void setFromLayout(Boolean value) {
        this.fromLayout = value;
    }

    public void setH(int h) {
        this.h = h;
    }

    public void setImageBorder (int imageBorder) {
        this.imageBorder = imageBorder;
    }

    public void setImageHeight (int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public void setImageWidth (int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setInternalListener (SpsListener listener) {
        this.internalListener = listener;
    }

    /**
     * No range check; 0 lets buildBanner send exact w and h, anything else leaves them out.
     */
    public void setIntersial(int intersial) {
        this.intersial=intersial;
    }

    public void setIpAddress (String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Stores the reference, not a copy.
     */
    public void setJsonAd (JSONObject jsonAd) {
        this.jsonAd = jsonAd;
    }

    public void setListener (SpsListener listener) {
        this.listener = listener;
    }

    public void setMacAddress (String macAddress) {
        this.macAddress = macAddress;
    }

    public void setNewSession(boolean newSession) {
        this.newSession=newSession;
    }

    public void setOperatorCode (String operatorCode) {
        this.operatorCode = operatorCode;
    }

    public void setOperatorName (String operatorName) {
        this.operatorName = operatorName;
    }

    public void setPhoneNumber (String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPopWindow (Dialog popWindow) {
        this.popWindow = popWindow;
    }

    public void setSessionMd (String sessionMd) {
        this.sessionMd = sessionMd;
    }

    public void setShowAdAfterLoad (Boolean value) {
        this.showAdAfterLoad = value;
    }

    public void setSpsAutoAdRequired(boolean spsAutoAdRequired) {
        this.spsAutoAdRequired = spsAutoAdRequired;
    }

    public void setSpsBannerType(String spsBannerType) {
        this.spsBannerType = spsBannerType;
    }

    public void setSpsRedId (String spsRedId) {
        this.spsRedId = spsRedId;
    }

    public void setTest(boolean test) {
        this.test=test;
    }

    public void setUniCheck(String uniCheck) {
        this.uniCheck = uniCheck;
    }

    public void setUrlToOpen (String urlToOpen) {
        this.urlToOpen = urlToOpen;
    }

    public void setUserBirthDate(Calendar userBirthDate) {
        this.userBirthDate = userBirthDate;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserSurnames(String userSurnames) {
        this.userSurnames = userSurnames;
    }

    public void setViewHeight (int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public void setViewWidth (int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public void setW(int w) {
        this.w = w;
    }

    public void sethMax(int hMax) {
        this.hMax = hMax;
    }

    public void sethMin(int hMin) {
        this.hMin = hMin;
    }

    public void setwMax(int wMax) {
        this.wMax = wMax;
    }

    public void setwMin(int wMin) {
        this.wMin = wMin;
    }
}
