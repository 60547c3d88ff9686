package com.dorrovio.sps.views;

import android.webkit.WebChromeClient;

/**
 * WebChromeClient for the ad WebViews.
 */
class SpsChromeWebClient extends WebChromeClient {
}
