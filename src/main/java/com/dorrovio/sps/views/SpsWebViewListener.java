/*
 * Host callbacks from SpsWebView: link opening and page load completion.
 */
package com.dorrovio.sps.views;

interface SpsWebViewListener {
    void openURL(String url);
    void pageLoaded();
}
