package com.dorrovio.sps;

import org.json.JSONObject;

/**
 * Sps listener, you must implement and realize the listener, here
 * you will receive all the events of the life cycle of the library and of
 * the processing of the interstitial advertising
 */
public class SpsListener {

    /**
     * It is called every time that SPS is activated
     */
    public void onActive() {}

    /**
     * Only called when closing the ad on the same application
     * for example that having full screen does not close the current aplication
     */
    public void onActionCloseButton() {}

    /**
     * Called when the ad shows an url
     *
     * @param url
     *            that opens
     */
    public void onActionUrlOpen(String url) {}

    /**
     * It is called when it is displaying the ad
     */
    public void onActionShow() {}

    /**
     * Only called when closing the ad on the same application
     * for example that having full screen does not close the current aplication
     */
    public void onAdClose() {}

    /**
     * It is called when the ad does not have to be displayed in this launch
     */
    public void onAdNotShow() {}

    /**
     * It is called when the ad is not shown.
     * @param data
     *            JSONObject data object
     */
    public void onAdNotShow(JSONObject data) {}

    /**
     * It is called when the ad is ready to be shown
     *
     * @param adtype
     *            ad type
     */
    public void onAdReadyToShow(String adtype) {}

    /**
     * This event is called before onActionShow, just before showing the ad
     */
    public void onAdShow() {}

    /**
     * If error is thrown during the ad we start the application
     * in normal mode, called when there is an error
     *
     * @param errorMessage
     *            error message
     */
    public void onError(String errorMessage) {}

    /**
     * It is called every time that SPS is inactivated
     */
    public void onInactive() {}

    /**
     * For the processing of banner ads that are displayed on Viewtag
     *
     * @param isGoingToShowAd
     *            true if it is going to show the gallery
     */
    public void onIsGoingToShowAd (boolean isGoingToShowAd) {}

    /**
     * It is called when closing Spslib for example when closing the advertising
     * or starting the whole app, only called once at the end
     */
    public void onLibClose() {}

    /**
     * It is called when SpsLib starts, whether register or not.
     */
    public void onLibStart() {}

    /**
     * It is called when the ad interstitial on the screen and not popup
     */
    public void onPresentScreenAd() {}
}
