package com.dorrovio.sps.views;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorrovio.sps.util.SpsEventListener;
import com.dorrovio.sps.util.mraid.MraidParser;
import com.dorrovio.utils.Logger;

// WebViewClient MRAID
class SpsWebViewClient extends WebViewClient {
    private Context context;
    private SpsEventListener eventListener;
    private Handler handler;
    private WebClientListener listener = null;
    private boolean pendingRedirect = false;
    private boolean loaded = false;

    SpsWebViewClient(Context context) {
        this.handler = new Handler();
        this.context = context;
    }

    /**
     * Notifies onOpenUrl then onExternalUrl before launching an ACTION_VIEW intent in the
     * BROWSABLE category; if no activity can handle it, the failure is only logged.
     */
    private boolean handleUrl(WebView view, String url) {
        if (url.startsWith("mraid://")) {
            MraidParser mraidParser = new MraidParser();
            mraidParser.setEventListener(eventListener);
            // A new parser is built for each URL, so it uses whatever event listener is set at
            // that moment.
            mraidParser.runMraidCommand(url);
            return true;
        } else {
            if (listener != null ) listener.onOpenUrl(url);
            if (listener != null ) listener.onExternalUrl(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.e("SpsWebClient", "No activity for url: " + url, e);
            }
        }
        pendingRedirect = false;
        return true;
    }

    void setEventListener(SpsEventListener listener) {
        Logger.d("SpsWebClient", "setEventListener");
        if (listener == null) Logger.d("SpsWebClient", "setEventListener ES NULL");
        this.eventListener = listener;
    }

    void setWebClientListener(WebClientListener listener) {
        this.listener = listener;
    }

    @Override 
    public void onLoadResource(WebView view, String url) { 
        super.onLoadResource(view, url); 
    } 

    @Override
    @JavascriptInterface
    public void onPageFinished (WebView view, String url) {
        super.onPageFinished(view, url);
        // The listener runs before the handler is cleared; after the first finished page the
        // handler is null and later finishes only notify the listener.
        if(listener != null) listener.onLoadFinished(url);
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if(listener != null) listener.onLoadStarted(url);
        pendingRedirect = false;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // On API 24+, a non-mraid navigation without a user gesture is swallowed: returning true
        // stops the load and nothing is opened.
        if (!url.startsWith("mraid://") && !request.hasGesture()) {
            return true;
        }
        return handleUrl(view, url);
    }
    

    /**
     * This older overload has no gesture information, so every URL goes to handleUrl.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUrl(view, url);
    }

    /**
     * Empty default methods let callers override only the callbacks they need.
     */
    static class WebClientListener {
        public void onOpenUrl(String url) { }
        public void onExternalUrl(String url) { }
        public void onLoadFinished(String url) { }
        public void onLoadStarted(String url) { }
    }
}
