package com.dorrovio.sps.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.dorrovio.sps.util.Functions;
import com.dorrovio.sps.util.SpsEventListener;
import com.dorrovio.sps.util.SpsViewParameters;
import com.dorrovio.sps.util.mraid.MraidVariables;
import com.dorrovio.utils.Logger;
import com.dorrovio.utils.UtilsFunctions;

public class SpsWebView extends WebView {
    private Context context;
    /**
     * Pixel size of the whole display recorded by setScreenSize; both stay zero until that runs
     * with a WindowManager available.
     */
    private int maxSizeWidth = 0, maxSizeHeight = 0;

    public boolean useCustomClose = false;

    private SpsViewParameters viewParameters;
    private SpsWebViewListener listener;
    private SpsEventListener eventListener;
    private SpsWebViewClient webViewClient;

    public SpsWebView(Context context) {
        super(context);
        this.context = context;
        // Only this constructor clears the cache; the constructor that takes an AttributeSet keeps
        // it.
        this.clearCache(true);
        setupWebView();
    }

    public SpsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        SpsChromeWebClient chromeClient = new SpsChromeWebClient();
        webViewClient = new SpsWebViewClient(context);
        // These callbacks drive page setup, while onLoadStarted keeps the listener's default
        // no-op.
        webViewClient.setWebClientListener(new SpsWebViewClient.WebClientListener() {
            @Override
            public void onExternalUrl(String url) {
            }

            @Override
            public void onLoadFinished(String url) {
                // All setup scripts are queued on the page before the host hears pageLoaded, so
                // the host is notified after the log level, sizes and features have been sent.
                jsLog();
                setScreenSize();
                setSupports();
                if(listener != null) listener.pageLoaded();
            }

            @Override
            public void onOpenUrl(String url) {
                if (listener != null) listener.openURL(url);
            }
        });
        // Fills a RelativeLayout parent, with scrolling and both scroll bars turned off.
        this.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT ));
        this.setScrollContainer(false);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        this.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        this.setFocusableInTouchMode(false);
        // Focus is requested on each press and release because the view is not focusable in touch
        // mode; returning false leaves the event to WebView's own handling.
        this.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        // JavaScript is required for the mraid calls injected here and run from the client; DOM
        // storage is enabled as well.
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setDomStorageEnabled(true);
        this.setWebChromeClient(chromeClient);
        this.setWebViewClient(webViewClient);
    }

    public int getWebViewMaxSizeHeight() {
        return maxSizeHeight;
    }

    public int getWebViewMaxSizeWidth(){
        return maxSizeWidth;
    }
    
    /**
     * Null or empty scripts are ignored. From KitKat the script runs through evaluateJavascript
     * and its result is dropped; older versions run it by loading a javascript: URL.
     */
    public void injectJavaScript(String script) {
        if (!TextUtils.isEmpty(script)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        onResult(value);
                    }
                    public void onResult(String value) {
                    }
                });
            } else {
                loadUrl("javascript:" + script);
            }
        }
    }

    public void jsLog() {
        // Passes the numeric value of the current Logger level, e.g. mraid.util.changeLogLevel(3)
        // for a level whose value is 3.
        injectJavaScript("mraid.util.changeLogLevel("+Integer.toString(Logger.getLoggingLevel().getValue())+")");
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) { 
        super.onConfigurationChanged(newConfig); 
        // In landscape the view is again marked as not a scroll container; other orientations
        // change nothing here.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setScrollContainer(false);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    public void setEventListener(SpsEventListener eventListener) {
        this.eventListener = eventListener;
        if (webViewClient != null) webViewClient.setEventListener(eventListener);
    }

    /**
     * Sends the full display size as both screen and expand size, and the window's visible frame
     * as max size, each converted through Functions.convertirPixelsEnDip. The stored fields keep
     * the raw full-display pixel values, not the converted ones and not the visible frame. If no
     * WindowManager is returned, nothing is sent and the stored sizes stay as they were.
     */
    public void setScreenSize() {
        Rect visibleFrame = new Rect();
        Activity activity = ((Activity)context);
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point realSize = new Point();
            // getRealSize includes system decorations such as the navigation bar; before API 17
            // only getSize is available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(realSize);
            } else {
                display.getSize(realSize);
            }
            injectJavaScript("mraid.setScreenSize(" + Functions.convertirPixelsEnDip(realSize.x, context) + "," + Functions.convertirPixelsEnDip(realSize.y, context) + ");");
            injectJavaScript("mraid.setMaxSize(" + Functions.convertirPixelsEnDip(visibleFrame.width(), context) + "," + Functions.convertirPixelsEnDip(visibleFrame.height(), context) + ");");
            injectJavaScript("mraid.setExpandSize(" + Functions.convertirPixelsEnDip(realSize.x, context) + "," + Functions.convertirPixelsEnDip(realSize.y, context) + ");");
            maxSizeWidth = realSize.x;
            maxSizeHeight = realSize.y;
        }
    }

    public void setSpsWebViewListener(SpsWebViewListener listener) {
        this.listener = listener;
    }

    /**
     * SMS, telephone and inline video are always declared supported. Calendar is declared only
     * when both calendar permissions are granted, and picture storage only when the external
     * storage write permission is granted.
     */
    public void setSupports() {
        injectJavaScript("mraid.setSupports('" + MraidVariables.getMraidSupport(MraidVariables.supportSms) + "', true);");
        injectJavaScript("mraid.setSupports('" + MraidVariables.getMraidSupport(MraidVariables.supportTel) + "', true);");

        if (UtilsFunctions.checkIfPermissionGranted(Manifest.permission.READ_CALENDAR, context)
                && UtilsFunctions.checkIfPermissionGranted(Manifest.permission.WRITE_CALENDAR, context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            injectJavaScript("mraid.setSupports('" + MraidVariables.getMraidSupport(MraidVariables.supportCalendar) + "', true);");

        if (UtilsFunctions.checkIfPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, context)) {
            injectJavaScript("mraid.setSupports('" + MraidVariables.getMraidSupport(MraidVariables.supportStorePicture) + "', true);");
        }
        injectJavaScript("mraid.setSupports('" + MraidVariables.getMraidSupport(MraidVariables.supportInlineVideo) + "', true);");
    }

    public void setViewParameters(SpsViewParameters viewParameters) {
        this.viewParameters = viewParameters;
    }
}
