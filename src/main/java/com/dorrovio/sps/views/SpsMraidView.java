/*
 * Hosts an MRAID ad creative inside an SpsWebView and connects the web page's `mraid` JavaScript
 * object to the Android view system and the hosting Activity. The constructor builds a default web
 * view, places it inline or full screen, and posts the HTML or URL load to the main looper. Bridge
 * calls arrive through onAppEvent and are sent on to expand, resize, close, open, storePicture,
 * playVideo and createCalendarEvent. Each change is pushed back to the page as injected `mraid.*`
 * calls: state, default and current position, placement type, viewability and events. The shared
 * mraidState field decides what close() and layoutCloseButton do, and the many `(Activity)
 * context` casts require the Context to be an Activity.
 */
package com.dorrovio.sps.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.dorrovio.sps.classes.AdsMagnament;
import com.dorrovio.sps.util.Functions;
import com.dorrovio.sps.util.HtmlParser;
import com.dorrovio.sps.util.SpsEventListener;
import com.dorrovio.sps.util.SpsGlobalVariables;
import com.dorrovio.sps.util.SpsViewParameters;
import com.dorrovio.sps.util.mraid.MraidVariables;
import com.dorrovio.utils.Logger;
import com.dorrovio.utils.UtilsFunctions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current web view is moved between three parents: this layout, an expanded full-screen
 * container and a resize container, and the last two are added straight to the Activity content.
 * Every injected script targets currentWebView, so which web view that field holds decides which
 * page receives state and position updates.
 */
public class SpsMraidView extends RelativeLayout implements SpsEventListener, SpsWebViewListener {

    private final SpsViewParameters viewParameters;
    private SpsGlobalVariables globalVariables;
    /**
     * Holds either defaultWebView or expandedWebView; helpers such as removeCurrentWebView and
     * setCurrentPosition act only on this reference, so it must be switched only after the old
     * view has been detached.
     */
    private SpsWebView currentWebView;
    private SpsWebView defaultWebView;
    /**
     * Non-null only between createExpandedWebView and closeExpandedWebView; close() tests it first
     * to pick the teardown path for a URL expansion.
     */
    private SpsWebView expandedWebView;
    /**
     * Written only through setMraidState, which keeps it equal to the state stored in
     * viewParameters' MRAID variables.
     */
    private MraidVariables.MRAID_STATE mraidState;
    /**
     * Sent as a bare JavaScript boolean with eventViewableChange; setViewable writes it and fires
     * the event together.
     */
    private boolean viewable = false;
    private Context context;
    /**
     * Bound to the main looper; every view change started from a bridge call is posted here so it
     * runs on the UI thread.
     */
    private Handler handler;
    private SpsAdViewListener adListener;
    private ImageButton closeButton;
    private MraidVariables.MRAIDResizeProperties resizeProperties;
    private MraidVariables.MRAIDOrientationProperties orientationProperties;
    /**
     * Created by resize() on first use and set to null by removeResizeContainer, so the next
     * resize builds a fresh one.
     */
    private RelativeLayout resizeContainer;
    /**
     * Created lazily by enterFullScreenLayout and reused while it exists; removeExpandedContainer
     * detaches it and sets it to null.
     */
    private RelativeLayout expandedContainer;
    private RelativeLayout videoContainer;
    /**
     * Last rectangle given to setCurrentPosition, in pixels; eventSizeChange reports its width and
     * height.
     */
    private Rect currentPosition;
    /**
     * Window-coordinate rectangle of the web view, in pixels, taken by updateDefaultPosition;
     * resize offsets are added to it and collapse restores it.
     */
    private Rect defaultPosition;
    private GestureDetector gestureDetector; // Prevent touch across the webView
    /**
     * Guards the impression notification so a second pageLoaded (for example from an expanded web
     * view) does not report it again.
     */
    private boolean pageLoadedOnce = false;
    private ImageButton videoCloseButton;
    private VideoView videoView;

    public SpsMraidView(Context context,
                        SpsViewParameters viewParameters,
                        AdsMagnament adViewListener,
                        SpsGlobalVariables spsGlobalVariables) {

        super(context);

        this.context = context;
        this.viewParameters = viewParameters;
        this.globalVariables = spsGlobalVariables;
        this.resizeProperties = new MraidVariables.MRAIDResizeProperties();
        this.orientationProperties = new MraidVariables.MRAIDOrientationProperties();
        this.adListener = adViewListener;
        // Runs before any web view exists, so fireEvent and setMraidState skip their injections
        // and only the shared MRAID variables record the loading state.
        setMraidState(MraidVariables.MRAID_STATE.stateLoading);

        // Scroll gestures are reported as consumed, so onTouchEvent turns them into ACTION_CANCEL.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return true;
            }
        });

        // The web view reports page loads and bridge events back to this object through both
        // listener interfaces.
        defaultWebView = new SpsWebView(this.context);
        defaultWebView.setSpsWebViewListener(this);
        defaultWebView.setViewParameters(this.viewParameters);
        defaultWebView.setEventListener(this);

        currentWebView = defaultWebView;

        // Interstitials go directly into the full-screen container on the Activity, while inline
        // ads are added as a child of this layout.
        if (viewParameters.getIsIntersial()) {
            enterFullScreenLayout();
        } else {
            addView(currentWebView);
        }

        // LoadHtml must done on a UI Thread
        handler = new Handler(Looper.getMainLooper());
        // When neither a URL nor HTML is configured, nothing is loaded and the state stays at
        // loading, so expand() stays ignored.
        if (viewParameters.getIsUrl() || viewParameters.getIsHtml()) {
            // Copied into finals so the posted Runnable can read them once the constructor has
            // returned.
            final boolean isUrl = viewParameters.getIsUrl();
            final String urlOrData = viewParameters.getUrlOrData();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    SpsMraidView.this.loadHtml(urlOrData, isUrl);
                }
            });
        }

    }

    /**
     * An interstitial view overwrites the placement type in the shared variables, and whatever
     * value is stored is then sent to the page; createCloseButton reads the same stored value
     * later.
     */
    private void injectPlacementType() {

        if (viewParameters.getIsIntersial()) {
            viewParameters.getMraidVariables().setPlacementType("interstitial");
        }

        currentWebView.injectJavaScript(
                "mraid.setPlacementType('" +
                        viewParameters.getMraidVariables().getPlacementType() + "');");
    }

    /**
     * Action codes used in this class are 1 for the first page load, 3 when the ad is hidden and 4
     * when a URL, app or expansion is opened; only code 1 also calls adIsShown.
     */
    private void notifyListener(int tipoAccion, String clickUrl) {

        if (adListener != null)
            adListener.enviarDatos(tipoAccion, clickUrl);

        // Impresión
        if (tipoAccion == 1) {
            if (adListener != null)
                adListener.adIsShown();

        }
    }

    /**
     * We use a custom icon for close sps default button
     */
    private void setupCloseButton(ImageButton closeBtnToConfigure) {
        // With useCustomClose set, no image is assigned and the button keeps its transparent
        // background, but it is still laid out below, so it stays a clickable area in the close
        // position.
        if (!currentWebView.useCustomClose) {
            byte pixelsImagen[] = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAYAAAAeP4ixAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAABvNJREFUeNrcWgtQVFUY/nehwNdIOhmUqCsq+GB84YPERlFSqTRobPGZkIoOMIhGmOID0pGHCL4AFRl8g5hGTogyKI7RA1fTNo1SZ02xsExRfGTy6P/vXB2495zLXV0cl3/mcC97zz3//+3532c1dXV10BxIC82EbC21kMbd2w0vHjjccdC9DocjDgdxSiWOChwmHGU4jDgMdcajZRbh/yyqhcI748UXh49WqxlVW1vnYJY6aDWV+E4R3hbiyEdQV58rEARA37be1sYmoLqmpq9FVMPG5iyulY23OQjI1ORAEMQMG612Zk1t7bCm0HVcuwTXzkAwWU0CBAG44CVMo9GE4js2TWm4yKMGeWzA2/UI6JLFgCAI+vYjcUxobK6brhN49HYF9+464V7X0VH43FReAWWmK2C8YALDuV+FexWUhyMRwZQ8MxAE4Y36G4P668Wb4+zYAXyHDwEfz4EwcnB/aNe2jeKaN29XwbHSH6Hwu1OQf+IHuFrxl5LtfIO8lyGYo08NhHYCF4rjgdC94QT6sSNg4pgRMKBn96dSo9O/XIDcw8WQU1AMpmt/KoFZqLQzXCCiTSTx1GnGhLEQ5D8Ohg9wt4hdnDhthMz9hyArr0BJzRbwbEYpIIaxQLg4vw5hk/0gZNL79E1ZzMDpC/Hs2wv6ubnA+t0H4NLVP6RTSJbLOOap3hFyseg5MqTeiUAkRc6FCSOHNaXTgrxjJbAgMU0GRvRmM1muWcsKdhQnWC6WdsJSIMhz8Yh4EC8pkUwkmxiQG00a9axgRzZB6iQlMtDlqdvMAkFeatby1bAp9yB3DvEinlISZdMrAqHcidIOlnciw5baxM8XTTA+NBpi0rZBYHSCKhC37lTB4nVb4dzFyzAndg0sWpvB81QCT+LNeBYg5nncHfFl5U7kYlneKSEzWwBDRN5mZNB8uHP3PhfEf4+qISp5M+w4WAiPqmuEz1Zl7IIpUSu4DoB4S0mU0VcJiA8r2FGcqE8Xfi+Hj5cmCgLVp+KTZ2CgPpgbtdP3fgV7MV7U0wHh7+78Iujx7jTmO8SbZGCQDxMI1ROUiktnU8SWBjtKMzIPHGIyvnjlGnjo58CRbw0NPk/NzoPwuA1w++49qXuBVi3sYRCmNSwi3iQDowQYJdZAsh3xYNUTlHawwA3q48pVoXsP/oUxwZ/Cln1fC/9//9N5WLM9lzv/nbc8YVd8NPc5SwZRVg8WEHdWAki5k5Ts7V6G0j1pEDDOW9GwZ8ckQfT6TPALX8oKcAJ5oR0sm/uR4jokA8nCIHcWEDfpLMpilRLAPQnREBU0SVGIlZt3QsWNm8xnvbt1gR2rPoNeLp0V1yAZPNiqx1QtWZChVLwxiouYBelLI8wOiB3aOcDnoUE8QwaVsuhYQBxZqqWGgie+B4fS4qCFnZ2q+T27doa0JRHgN8qLKkJV73BkcWQBkRn646JIDY31Ggyl2anwWvtXGp3b0t4O/EcPN2sHObI4NElfq083XaOGS3Tq/G9c922JBl2lLI8qrzBrseOGs0r1RAOigBqZlK56bY4slSwgspkq62qBKHeavmgVlBrV99tWZ+2FDxfEqJrLkaWCBUTWS6IIroau/3NLSASvXb9htkrkHjkOnlNChTWUiCOLiQWkjFUzUKNAiSqr7mIWmywUQ5hiy567dnGGgvR4aNOqJXcNivyU1lD9zmtWcOqXMhYQI2s7qduhRMnb98HhkpPc55GBehgzbBAYctKhR+eO3Hnl1/+GoZNDkN8Z2TOSgaNaRhYQA/VipTOpZcMtflauhdj07fDg4UPZs7atW8GKsKAnaQyBIDDeQ/pz13tUXQ3rdu0HNTKIshpkQKgrLjaUGxD1nXhb3qsrP7WY5OsNi2dPFTLbx0TqVZSRBEF+42TzX7K1FUCnRofL2kUkAyNpLKrfyZfGkUJWWUp9J145mhHzCTM4RgYGcEFujY2E2NBAWeSOj5gNTq+2b+gMkDengVeoVFjlU1dc+gY1z6jvxIwH/r5QuCXxiTG/2a837I5fDF07Oina1pLgabBt5ULhvq+rC2xaNh86OXWQ9bpyCopZpS7JmM8FQucTYmtf1mCg5hk+Ywo1euhATOtTBTuICZkBDm1aq3K908e/DcezUiBhfrDQ05KUswJPVveRZJSepcj6WmI7aAerk5ISFQLhUz/gClZ1776im+UROQtpwrl25xcwL36jbK547DBNeoYiy7VoAp1PUDNM+ow6gBQvePQ0IIikIIgH8ZL13FAm8ezEZE7vNwUv4c+rZfpYnTbu+ZLXMhU2CkGob5laYxO7+R8r1ANj/Qc99XcGrP3oTWIz1n0YKgFk3cfT0qAJ1v6DAQkg6/4JBweU9f6o5kWiZvN7rf8FGAAC5JEq4UewnQAAAABJRU5ErkJggg==", Base64.DEFAULT);
            // The embedded Base64 bytes are decoded and then turned into a bitmap used as the
            // button icon.
            Bitmap bm = BitmapFactory.decodeByteArray(pixelsImagen, 0, pixelsImagen.length);
            closeBtnToConfigure.setImageDrawable(new BitmapDrawable(getResources(), bm));
        }
        // Runs whether or not the icon was set, so both the default and the custom close button
        // follow the resize close position rules.
        layoutCloseButton(closeBtnToConfigure);
    }

    /**
     * Each event becomes an `mraid.fireEvent` call on the current page: stateChange sends the
     * state stored in the shared variables, sizeChange sends currentPosition's width and height
     * passed through Functions.convertirPixelsEnDip, and viewableChange sends the unquoted
     * boolean.
     */
    private void fireEvent(MraidVariables.MRAID_EVENTS event) {
        Logger.i("SpsLib - SpsMraidView", "fireEvent " + event);

        // Needed because setMraidState calls this from the constructor before any web view is
        // assigned.
        if (currentWebView != null) {
            switch (event) {
                case eventReady:
                    currentWebView.injectJavaScript(
                            "mraid.fireEvent('" + MraidVariables.MRAID_EVENTS.eventReady + "');");
                    break;

                case eventStateChange:
                    currentWebView.injectJavaScript(
                            "mraid.fireEvent('" + MraidVariables.MRAID_EVENTS.eventStateChange
                                    + "', '" +
                                    viewParameters.getMraidVariables().getMraidState() + "');");
                    break;

                case eventSizeChange: {
                    currentWebView.injectJavaScript("mraid.fireEvent('" +
                            MraidVariables.MRAID_EVENTS.eventSizeChange + "', '" +
                            Functions.convertirPixelsEnDip(currentPosition.width(), context) + "', '" +
                            Functions.convertirPixelsEnDip(currentPosition.height(), context) + "');");
                    break;
                }

                case eventViewableChange: {
                    currentWebView.injectJavaScript("mraid.fireEvent('" +
                            MraidVariables.MRAID_EVENTS.eventViewableChange + "', " +
                            viewable + ");");
                    break;
                }
            }
        }
    }

    /**
     * Requires API level 14 or later and both calendar permissions to be granted already; this
     * code never asks for them, and if either is missing it only logs a warning and the creative
     * gets no error event.
     */
    private void requestCalendarEvent(final String jsonParams) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (UtilsFunctions.checkIfPermissionGranted(Manifest.permission.READ_CALENDAR, context) &&
                    UtilsFunctions.checkIfPermissionGranted(Manifest.permission.WRITE_CALENDAR, context)) {
                // The insert is posted to the main looper even though the bridge call may arrive
                // on another thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        SpsMraidView.this.createCalendarEvent(jsonParams);
                    }
                });
            } else {
                String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
                Logger.w("SpsLib - SpsMraidView", appName + " has not permission to create calendar events.");
            }
        } else {
            Logger.w("SpsLib - SpsMraidView", Build.VERSION.CODENAME + " version not able to create calendar events.");
        }
    }

    /**
     * Logs the failure and forwards the message and the name of the MRAID call that caused it to
     * the page as an error event, both placed inside single-quoted JavaScript strings.
     */
    private void fireError(String message, String action) {
        Logger.e("SpsLib - SpsMraidView", "Action: " + action + ". Error: " + message);
        currentWebView.injectJavaScript("mraid.fireEvent('" +
                MraidVariables.MRAID_EVENTS.eventError +
                "', '" +
                action + // Action causing (mraid.open, mraid.storePicture...)
                "', '" +
                message +
                "');");
    }

    /**
     * Actual html load into WebView
     */
    private void loadHtml(String spsHTML, boolean urlProc) {
        // A URL load runs in two passes: the first call fetches the page off-thread and returns,
        // and the second call, with urlProc false, parses the text. A null input or a null parse
        // result is reported to adListener as malformed HTML.
        String processedData = null;

        if (spsHTML != null) {
            if (urlProc) {
                // The page is fetched on a background thread and loaded here, on the UI thread,
                // when it arrives, into the web view it was asked for.
                final String url = spsHTML;
                // Captured so the response can later be compared with whichever web view is
                // current by then.
                final SpsWebView webView = currentWebView;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //recuperar el contenido crudo del archivo ubicado en esta url.
                        String rawHTML = Functions.getHTMLRawCode(url);
                        //limpiar los comentarios html <!-- -->
                        final String cleanHTML = Functions.eraseComments(rawHTML);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // If the expanded web view was closed while the fetch was still
                                // running, currentWebView has gone back to the default view, and
                                // the fetched page is dropped instead of replacing the default ad.
                                if (currentWebView == webView)
                                    loadHtml(cleanHTML, false);
                            }
                        });
                    }
                }).start();
                // Returns early so parsing and loading happen only in the second call.
                return;
            }
            processedData = HtmlParser.parseHTML(spsHTML);
        }

        if (processedData != null) {
            // Uses the app's asset folder as the base URL, so relative references in the creative
            // resolve against bundled assets.
            currentWebView.loadDataWithBaseURL("file:///android_asset/", processedData, "text/html", "UTF-8", null);
        } else {
            adListener.onViewError("Malformed html file.");
        }
    }

    /**
     * Save picture EXTERNAL
     */
    private void savePicture(final URL url) {
        // Downloaded and stored on a background thread; an error is reported on the UI thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Returns an error message on failure and null on success, and onPostExecute turns
                // a non-null result into an `mraid.storePicture` error event on the UI thread.
                try {
                    // Download picture
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    Bitmap myBitmap = BitmapFactory.decodeStream(input);

                    // A stream that cannot be decoded is only logged; the method falls through to
                    // return null, so the page receives no error in that case.
                    if (myBitmap == null) {
                        Logger.e("SpsLib - SpsMraidView", "Unable to create bitmap from URL");
                    } else {
                        // Store picture EXTERNAL
                        ContentValues values = new ContentValues();
                        // Adds a new row to the external image store, and the returned content Uri
                        // is then opened for writing.
                        values.put(MediaStore.Images.Media.TITLE, "MRAID");
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, "MRAID");
                        values.put(MediaStore.Images.Media.DESCRIPTION, "Downloaded from creative");
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis());
                        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());

                        Uri imageUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                        if (imageUri != null) {
                            OutputStream outStream = context.getContentResolver().openOutputStream(imageUri);
                            // Written as JPEG at quality 100, matching the MIME type given in the
                            // inserted values.
                            myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                            if (outStream != null) {
                                outStream.close();
                            } else {
                                return "Unable to save image.";
                            }
                        } else {
                            return "Unable to get URI from media external content.";
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return "Unable to store picture.";
                }
                return null;
            }

            @Override
            protected void onPostExecute(String error) {
                if (error != null)
                    fireError(error, "mraid.storePicture");
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void updateDefaultPosition() {
        // Converts the web view's window location and measured size into a pixel rectangle. For
        // example, a view at window location (0, 200) measuring 320 by 50 gives Rect(0, 200, 320,
        // 250).
        int location[] = new int[2];
        currentWebView.getLocationInWindow(location);
        defaultPosition = new Rect(location[0], location[1],
                location[0] + currentWebView.getWidth(),
                location[1] + currentWebView.getHeight());

        // Values are passed through Functions.convertirPixelsEnDip before being sent, while
        // defaultPosition itself stays in pixels for later layout math.
        int left = Functions.convertirPixelsEnDip(defaultPosition.left, context);
        int top = Functions.convertirPixelsEnDip(defaultPosition.top, context);
        int width = Functions.convertirPixelsEnDip(defaultPosition.width(), context);
        int height = Functions.convertirPixelsEnDip(defaultPosition.height(), context);

        currentWebView.injectJavaScript("mraid.setDefaultPosition(" +
                left + "," +
                top + "," +
                width + "," +
                height + ");");

        // The current position starts out equal to the default one, so the page gets both after
        // every page load and every configuration change.
        setCurrentPosition(defaultPosition);
    }

    private void layoutCloseButton(ImageButton closeBtnToConfigure) {
        // Width and height are the same value, 50 passed through Functions.convertirDipEnPixels,
        // giving a square button.
        int size = Functions.convertirDipEnPixels(50, context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);

        // Only the resized state honours customClosePosition; in every other state the button goes
        // to the top right of its container.
        if (mraidState == MraidVariables.MRAID_STATE.stateResized) {
            // The horizontal and vertical rules are picked separately and then combined; for
            // example, positionBottomCenter gives CENTER_HORIZONTAL plus ALIGN_PARENT_BOTTOM. A
            // value that matches no case adds no rule, which leaves the button at RelativeLayout's
            // top-left default.
            switch (resizeProperties.customClosePosition) {
                case MraidVariables.MRAIDResizeProperties.positionTopLeft:
                case MraidVariables.MRAIDResizeProperties.positionBottomLeft:
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    break;
                case MraidVariables.MRAIDResizeProperties.positionTopCenter:
                case MraidVariables.MRAIDResizeProperties.positionCenter:
                case MraidVariables.MRAIDResizeProperties.positionBottomCenter:
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    break;
                case MraidVariables.MRAIDResizeProperties.positionTopRight:
                case MraidVariables.MRAIDResizeProperties.positionBottomRight:
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    break;
            }

            switch (resizeProperties.customClosePosition) {
                case MraidVariables.MRAIDResizeProperties.positionTopLeft:
                case MraidVariables.MRAIDResizeProperties.positionTopCenter:
                case MraidVariables.MRAIDResizeProperties.positionTopRight:
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    break;
                case MraidVariables.MRAIDResizeProperties.positionCenter:
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    break;
                case MraidVariables.MRAIDResizeProperties.positionBottomLeft:
                case MraidVariables.MRAIDResizeProperties.positionBottomCenter:
                case MraidVariables.MRAIDResizeProperties.positionBottomRight:
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    break;
            }
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }

        closeBtnToConfigure.setLayoutParams(params);
    }

    private void promptStorePicture(final String pictureUrl) {
        // Only checks the storage permission and never asks for it; without the permission a
        // warning is logged and the creative gets no error event.
        if (UtilsFunctions.checkIfPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, context)) {
            AlertDialog.Builder dialogBuilder =
                    new AlertDialog.Builder(context);
            dialogBuilder.setTitle("Store picture")
                    .setMessage("Do you want to store picture in your sd card?")
                    .setPositiveButton("Guardar imagen", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The URL is parsed only after the user confirms, so a malformed
                                // address shows up as an error event only after the dialog.
                                URL url = new URL(pictureUrl);
                                savePicture(url);
                            } catch (MalformedURLException e) {
                                fireError("Unable to store picture. URl is not valid.", "mraid.storePicture");
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton("Denegar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
        } else {
            String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            Logger.w("SpsLib - SpsMraidView", appName + " has not permission to store pictures from creatives.");
        }
    }

    private void openApplication(String packageName, String clickUrl) {
        try {
            // A null launch intent means the package has no launcher activity, which is reported
            // to the page as an `mraid.open` error.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                context.startActivity(intent);
                // Reports the click only after startActivity returns without throwing.
                notifyListener(4, clickUrl);
            } else {
                fireError("Unable to open aplication", "mraid.open");
            }
        } catch (Exception e) {
            // The broad catch also covers failures of startActivity itself, reported with the same
            // message.
            fireError("Unable to open aplication", "mraid.open");
            e.printStackTrace();
        }
    }

    private void hideAd() {
        // Called from close() only in the default state; it reports code 3, moves to hidden,
        // detaches the button and web view, and hides both.
        notifyListener(3, null);
        setMraidState(MraidVariables.MRAID_STATE.stateHidden);
        removeButton(closeButton);
        removeCurrentWebView();
        currentWebView.setVisibility(View.GONE);
        currentWebView.setVisibility(INVISIBLE);
        setVisibility(View.GONE);
        setVisibility(INVISIBLE);
        // Marks the ad as not viewable, and the orientation request below drops any lock
        // applyOrientation set on the Activity.
        setViewable(false);
        ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private void removeButton(ImageButton buttonToRemove) {
        // A null button is ignored, so callers can pass closeButton even before it has been
        // created.
        if (buttonToRemove != null) {
            // Clear the icon before removing the button
            buttonToRemove.setImageResource(android.R.color.transparent);
            // Removal goes through the actual parent because the button may sit in the expanded
            // container, the resize container or the video container instead of this layout.
            if (buttonToRemove.getParent() != null) {
                ((ViewGroup) buttonToRemove.getParent()).removeView(buttonToRemove);
            } else {
                removeView(buttonToRemove);
            }
            buttonToRemove.setVisibility(View.GONE);
            buttonToRemove.setVisibility(INVISIBLE);
        }
    }

    private void playVideo(final String videoUrl) {
        // Posted so the VideoView and its container are built on the UI thread whichever thread
        // delivered the bridge event.
        handler.post(new Runnable() {
            @Override
            public void run() {
                SpsMraidView.this.showVideoPlayer(videoUrl);
            }
        });
    }

    private void closeExpandedWebView() {
        // The hidden state and viewable false are injected while currentWebView is still the
        // expanded view, so only the expanded page receives them.
        setViewable(false);
        setMraidState(MraidVariables.MRAID_STATE.stateHidden);
        removeButton(closeButton);
        removeCurrentWebView();
        // The expanded container is removed here because collapse sees the hidden state and so
        // skips its own container removal.
        removeExpandedContainer();
        expandedWebView = null;
        currentWebView = defaultWebView;
        // Re-attaches the default web view to this layout, restores the default position and fires
        // sizeChange to the default page.
        collapse();
        setViewable(true);
    }

    /**
     * Expand into a new web view loaded from the given url
     */
    private void expandWithUrl(final String url) {
        // Posted to the main looper; setMraidState here still targets the old current web view,
        // because createExpandedWebView switches the reference only afterwards.
        handler.post(new Runnable() {
            @Override
            public void run() {

                Logger.w("SpsLib - SpsMraidView", "Entra en el Handler expand con estado '" + mraidState + " y URL : " + url);

                if (mraidState != MraidVariables.MRAID_STATE.stateExpanded) {
                    setMraidState(MraidVariables.MRAID_STATE.stateExpanded);
                }

                setFullScreen(true);
                createExpandedWebView(url);

            }
        });
    }

    private void removeCurrentWebView() {
        // Detaches from whichever container currently holds the web view; the fallback removeView
        // on this layout covers a view with no parent.
        if (currentWebView.getParent() != null) {
            ((ViewGroup) currentWebView.getParent()).removeView(currentWebView);
        } else {
            removeView(currentWebView);
        }
    }

    /**
     * Expand specific URL
     */
    private void createExpandedWebView(String url) {
        // Must run before currentWebView is reassigned, because it acts on that reference;
        // otherwise the default web view would stay attached inside the full-screen container.
        removeCurrentWebView();
        expandedWebView = new SpsWebView(context);
        expandedWebView.setSpsWebViewListener(this);
        expandedWebView.setViewParameters(viewParameters);
        expandedWebView.setEventListener(this);
        currentWebView = expandedWebView;
        // The fetch runs in the background while enterFullScreenLayout attaches the still-empty
        // web view at once; the page appears when the fetch finishes.
        loadHtml(url, true);
        enterFullScreenLayout();
        // The expansion URL is reported as a click with action code 4.
        notifyListener(4, url);
    }


    private void collapse() {
        // Leaves full screen, so the action bar is shown again and the non-fullscreen window flag
        // is set.
        setFullScreen(false);
        removeButton(closeButton);

        // Must be checked before the state is overwritten with default below, since the state is
        // the only record of which container currently holds the web view.
        if (mraidState == MraidVariables.MRAID_STATE.stateExpanded) {
            removeExpandedContainer();
        } else if (mraidState == MraidVariables.MRAID_STATE.stateResized) {
            removeResizeContainer();
        }

        setMraidState(MraidVariables.MRAID_STATE.stateDefault);
        removeCurrentWebView();
        // Puts the current web view back into this layout inline, whichever container held it
        // before.
        addView(currentWebView);

        if (!viewable) {
            setViewable(true);
        }

        // The page's current position is reset to the default rectangle before sizeChange reports
        // its width and height.
        setCurrentPosition(defaultPosition);
        fireEvent(MraidVariables.MRAID_EVENTS.eventSizeChange);
    }

    @SuppressLint("MissingPermission")
    private void createCalendarEvent(String eventJson) {
        try {
            // Reads the keys start, end, description and location; a missing key or a date not
            // matching the pattern throws and is reported as an `mraid.createCalendarEvent` error.
            JSONObject json = new JSONObject(eventJson);

            Calendar startTime = Calendar.getInstance();
            // The pattern is year-month-day, a literal T, then hour and minute;
            // DateFormat.parse(String) stops after the pattern, so trailing seconds or zone text
            // are ignored rather than rejected.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());
            startTime.setTime(sdf.parse(json.getString("start")));

            Calendar endTime = Calendar.getInstance();
            endTime.setTime(sdf.parse(json.getString("end")));

            ContentResolver cResolver = context.getContentResolver();

            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.DTSTART, startTime.getTimeInMillis());
            values.put(CalendarContract.Events.DTEND, endTime.getTimeInMillis());
            values.put(CalendarContract.Events.TITLE, json.getString("description"));
            values.put(CalendarContract.Events.EVENT_LOCATION, json.getString("location"));
            // The event always goes into calendar id 1 with the device's current time zone, and
            // the Uri returned by the insert is not checked.
            values.put(CalendarContract.Events.CALENDAR_ID, 1);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, Calendar.getInstance().getTimeZone().getID());
            if (cResolver != null) {
                cResolver.insert(CalendarContract.Events.CONTENT_URI, values);
            }
        } catch (JSONException | ParseException e) {
            fireError("Unable to save calendar event.", "mraid.createCalendarEvent");
            e.printStackTrace();
        }

    }

    /**
     * Current expand
     */
    private void expandCurrent() {
        // Expands the already loaded page in place: it leaves the web view in its current state,
        // detaches it and reattaches it inside the full-screen container.
        handler.post(new Runnable() {
            @Override
            public void run() {

                Logger.w("SpsLib - SpsMraidView", "Entra en el Handler expand con estado '" + mraidState);

                // Avoids firing a second state change when the page is already expanded.
                if (mraidState != MraidVariables.MRAID_STATE.stateExpanded) {
                    setMraidState(MraidVariables.MRAID_STATE.stateExpanded);
                }

                removeCurrentWebView();
                enterFullScreenLayout();
            }
        });
    }

    private void showVideoPlayer(final String videoUrl) {
        ((Activity) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // A black container filling the Activity content is stacked over the ad, with the
        // VideoView centred inside it.
        videoContainer = new RelativeLayout(context);
        videoContainer.setBackgroundColor(Color.BLACK);
        ((Activity) context).addContentView(videoContainer, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        videoView = new VideoView(context);
        MediaController mediaController = new MediaController(context);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(Uri.parse(videoUrl));
        videoView.requestFocus();
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        videoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        videoParams.addRule(RelativeLayout.CENTER_VERTICAL);
        videoView.setLayoutParams(videoParams);
        videoContainer.addView(videoView);

        videoCloseButton = new ImageButton(context);
        videoCloseButton.setBackgroundColor(Color.TRANSPARENT);
        // setupCloseButton reads the current web view's useCustomClose flag and mraidState, so in
        // the resized state the video close button follows the resize close position rules.
        setupCloseButton(videoCloseButton);
        videoCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is stopped before the views are detached; the videoContainer field
                // keeps its reference after removal.
                videoView.stopPlayback();
                removeButton(videoCloseButton);
                ((ViewGroup) videoView.getParent()).removeView(videoView);

                if (videoContainer.getParent() != null) {
                    ((ViewGroup) videoContainer.getParent()).removeView(videoContainer);
                } else {
                    removeView(videoContainer);
                }

            }
        });
        videoContainer.addView(videoCloseButton);
        videoView.start();
    }

    /**
     * Full screen
     */
    private void enterFullScreenLayout() {

        // Order matters: window flags first, then the container, the web view, the button, the
        // orientation and finally sizeChange, which reports the position applyOrientation just
        // set.
        setFullScreen(true);

        if (closeButton != null) {
            removeButton(closeButton);
        }

        // The container is added to the Activity content once and reused until
        // removeExpandedContainer sets the field to null.
        if (expandedContainer == null) {
            expandedContainer = new RelativeLayout(context);
            ((Activity) context).addContentView(expandedContainer, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        setActionTitleBar(true);

        // currentWebView must already be detached from any parent, which callers ensure through
        // removeCurrentWebView.
        expandedContainer.addView(currentWebView);

        // createCloseButton reads mraidState, so callers set the expanded state before calling
        // this method.
        createCloseButton();

        if (closeButton != null) {
            expandedContainer.addView(closeButton);
        }

        // Sets the Activity orientation and makes the current position the web view's maximum
        // size.
        applyOrientation();

        if (!currentWebView.useCustomClose) {
            setupCloseButton(closeButton);
        }
        fireEvent(MraidVariables.MRAID_EVENTS.eventSizeChange);
    }

    private void openUrl(String clickUrl) {

        boolean appInstalled = false;

        // For app store detail links the package name is everything after the last details?id=
        // marker, so a link ending in details?id=com.example.app gives com.example.app.
        if (clickUrl.contains("market://details?id=") || clickUrl.contains("https://play.google.com/store/apps/details?id=")) {
            final String PREFIX_DETAILS = "details?id=";
            String packageName = clickUrl.substring(clickUrl.lastIndexOf(PREFIX_DETAILS) + (PREFIX_DETAILS.length()), clickUrl.length());
            // An installed app is launched directly and the browser step is skipped; otherwise the
            // tracking query is appended to the store link.
            appInstalled = isPackageInstalled(packageName);
            if (appInstalled) {
                openApplication(packageName, clickUrl);
            } else {
                clickUrl = clickUrl + buildTrackingQuery(null);
            }

        } else if (clickUrl.contains("https://app.appsflyer.com/")) {
            // For the tracking host the link is not extended; instead its #clickid# placeholder is
            // replaced with an encrypted value.
            clickUrl = appendClickId(clickUrl);
        }

        // Reached for every link except a store link whose app is installed, which openApplication
        // has already handled.
        if (!appInstalled) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                context.startActivity(intent);
                notifyListener(4, clickUrl);
            } catch (Exception e) {
                fireError("Unable to open native browser", "mraid.open");
                e.printStackTrace();
            }
        }
    }

    private String buildTrackingQuery(String originalClickId) {
        // Five identifiers are joined with double underscores, each missing or empty one becoming
        // "unknown"; for example adId "a1", no impression id and hashes "h" and "s" with no device
        // id give "a1__unknown__h__s__unknown".
        String adId = this.globalVariables.getAdId();
        String impressionId = this.globalVariables.getSpsRedId();
        String trafficSourceHash = this.globalVariables.getAppHash();
        String trafficSourceSpaceHash = this.globalVariables.getAppSpaceHash();
        // The device id comes from a private preferences file with an empty-string default, so it
        // is never null and only the empty check is needed.
        String googleAdId = context.getSharedPreferences("dorrovio_Settings",
                Context.MODE_PRIVATE).getString("adInfoDeviceId", "");

        if (adId == null || (adId.equalsIgnoreCase("")))
            adId = "unknown";

        if (impressionId == null || (impressionId.equalsIgnoreCase("")))
            impressionId = "unknown";

        if (trafficSourceHash == null || (trafficSourceHash.equalsIgnoreCase("")))
            trafficSourceHash = "unknown";

        if (trafficSourceSpaceHash == null || (trafficSourceSpaceHash.equalsIgnoreCase("")))
            trafficSourceSpaceHash = "unknown";

        if (googleAdId.equalsIgnoreCase(""))
            googleAdId = "unknown";

        String SECRET_KEY = "FrasesDorrovio16";
        String encrypted = adId + "__" + impressionId
                + "__" + trafficSourceHash + "__" +
                trafficSourceSpaceHash + "__" + googleAdId;

        // The click id, when given, is added as a sixth field before the whole string is
        // encrypted.
        if (originalClickId != null) {
            encrypted += "__" + originalClickId;
        }

        // The joined text is passed through UtilsFunctions.encrypt with the fixed key above, then
        // URL-encoded for use inside a query string.
        encrypted = UtilsFunctions.encrypt(encrypted, SECRET_KEY);

        try {
            encrypted = URLEncoder.encode(encrypted, "utf-8");
            // Without a click id the result is meant to be appended to a store link, so it gets a
            // leading ampersand and a referrer parameter prefix; with a click id it replaces a
            // placeholder and gets no prefix.
            if (originalClickId == null) {
                encrypted = "&referrer==utm_source%3Dexamplesource" + encrypted;
            }

        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the encrypted text is returned without encoding and without the
            // referrer prefix.
            e.printStackTrace();
        }
        return encrypted;
    }

    private void createCloseButton() {
        // Because && binds tighter than ||, interstitials always get a button and inline ads only
        // outside the default state; other placement types get none. When the condition fails,
        // closeButton keeps its previous value.
        if (viewParameters.getMraidVariables().getPlacementType().equalsIgnoreCase("interstitial") ||
                viewParameters.getMraidVariables().getPlacementType().equalsIgnoreCase("inline") &&
                        mraidState != MraidVariables.MRAID_STATE.stateDefault) {
            // We create the close button and add it into MRAID view
            closeButton = new ImageButton(context);
            closeButton.setBackgroundColor(Color.TRANSPARENT);
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
        }
    }

    private String appendClickId(String url) {
        String PREFIX_APPSFLYER = "https://app.appsflyer.com/";
        String PREFIX_REG_APPSFLYER = "?";
        String placeholder = "#clickid#";

        // The click id is the text between the tracking host prefix and the first question mark;
        // for example, the prefix followed by abc123?x=#clickid# gives abc123.
        String clickId = url.substring(url.indexOf(PREFIX_APPSFLYER) + (PREFIX_APPSFLYER.length()), url.indexOf(PREFIX_REG_APPSFLYER));
        String replaceValue = buildTrackingQuery(clickId);

        // Every #clickid# occurrence is replaced with the encrypted tracking value built from that
        // id.
        url = url.replace(placeholder, replaceValue);

        return url;
    }

    private void removeExpandedContainer() {
        // Null-tolerant, and the field is cleared afterwards so the next full-screen layout builds
        // a new container.
        if (expandedContainer != null) {
            if (expandedContainer.getParent() != null) {
                ((ViewGroup) expandedContainer.getParent()).removeView(expandedContainer);
            } else {
                removeView(expandedContainer);
            }
            expandedContainer = null;
        }
    }

    private void removeResizeContainer() {
        // Null-tolerant, and the field is cleared afterwards so the next resize builds a new
        // container.
        if (resizeContainer != null) {
            if (resizeContainer.getParent() != null) {
                ((ViewGroup) resizeContainer.getParent()).removeView(resizeContainer);
            } else {
                removeView(resizeContainer);
            }
            resizeContainer = null;
        }
    }

    private boolean isPackageInstalled(String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            // Any package the PackageManager can find counts as installed; only
            // NameNotFoundException maps to false.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void applyResizeLayout() {
        // FrameLayout parameters are set here because positionResizeContainer casts the
        // container's parameters to that type, so this must run first.
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(resizeProperties.width, resizeProperties.height);
        resizeContainer.setLayoutParams(lp);
    }

    /**
     * Resize current View
     */
    private void positionResizeContainer() {
        // Offsets are relative to the default position in pixels. For example, a default top-left
        // of (0, 200) with offsets 0 and -50 and size 320 by 250 gives margins 0 and 150 and
        // Rect(0, 150, 320, 400).
        int left = defaultPosition.left + resizeProperties.offsetX;
        int top = defaultPosition.top + resizeProperties.offsetY;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) resizeContainer.getLayoutParams();
        lp.leftMargin = left;
        lp.topMargin = top;
        resizeContainer.setLayoutParams(lp);
        // Reports the resized rectangle as the page's current position; allowOffscreen is stored
        // by setResizeProperties but not read here.
        setCurrentPosition(new Rect(left, top, left + resizeProperties.width, top + resizeProperties.height));
    }

    /**
     * Orientation properties for landscape and portrait
     */
    private void applyOrientation() {

        // Starts from the current configuration, so without a forced orientation and without
        // allowOrientationChange the Activity is locked to whatever orientation it has now.
        int currentOrientation = getResources().getConfiguration().orientation;
        int landscape = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        int portrait = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        int requestedOrientation = (currentOrientation == Configuration.ORIENTATION_PORTRAIT) ? portrait : landscape;

        // forceOrientation: 0 forces portrait, 1 forces landscape
        if (orientationProperties.forceOrientation == MraidVariables.MRAIDOrientationProperties.forceOrientationPortrait) {
            requestedOrientation = portrait;
        } else if (orientationProperties.forceOrientation == MraidVariables.MRAIDOrientationProperties.forceOrientationLandscape) {
            requestedOrientation = landscape;
        } else if (orientationProperties.allowOrientationChange) {
            // Reached only when nothing is forced; it releases the lock and lets the sensor
            // decide.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }

        ((Activity) context).setRequestedOrientation(requestedOrientation);
        // The web view recomputes its screen size first, so the maximum width and height read
        // below match the new orientation.
        currentWebView.setScreenSize();

        // While expanded, the current position is the full maximum size anchored at the origin.
        setCurrentPosition(new Rect(0, 0, currentWebView.getWebViewMaxSizeWidth(), currentWebView.getWebViewMaxSizeHeight()));
    }

    private void setActionTitleBar(boolean hide) {
        // getActionBar returns null for themes without an action bar, in which case nothing is
        // changed.
        ActionBar actionBar = ((Activity) context).getActionBar();
        if (actionBar != null) {
            if (hide) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
    }

    private void setCurrentPosition(Rect rect) {
        // Copies the rectangle so later edits to the caller's object do not change the stored
        // position.
        currentPosition = new Rect(rect);

        // Each edge is passed through Functions.convertirPixelsEnDip before being sent, while the
        // stored rectangle stays in pixels.
        int left = Functions.convertirPixelsEnDip(currentPosition.left, context);
        int top = Functions.convertirPixelsEnDip(currentPosition.top, context);
        int width = Functions.convertirPixelsEnDip(currentPosition.width(), context);
        int height = Functions.convertirPixelsEnDip(currentPosition.height(), context);

        currentWebView.injectJavaScript(
                "mraid.setCurrentPosition(" +
                        left + "," +
                        top + "," +
                        width + "," +
                        height + ");");
    }

    @SuppressWarnings("deprecation")
    private void setFullScreen(Boolean fullscreen) {

        Logger.d("SpsLib - SpsMraidView", "Se mete en setFullScreen()");

        // The fullscreen and force-not-fullscreen flags are always set as opposites, so one call
        // fully switches the window mode.
        if (fullscreen) {

            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        } else {

            // Leaving full screen also shows the action bar again, undoing setActionTitleBar(true)
            // from enterFullScreenLayout.
            ActionBar actionBar = ((Activity) context).getActionBar();

            if (actionBar != null) {
                actionBar.show();
            }

            ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        }
    }

    private void setMraidState(MraidVariables.MRAID_STATE state) {
        // The shared variables must be updated before the event, because the stateChange event
        // reads the state from them rather than from this field.
        mraidState = state;
        viewParameters.getMraidVariables().setMraidState(mraidState);
        fireEvent(MraidVariables.MRAID_EVENTS.eventStateChange);

        if (currentWebView != null) {
            // The page receives the state twice, through the stateChange event and through
            // setState with the name MraidVariables.getState gives it.
            currentWebView.injectJavaScript("mraid.setState('" + MraidVariables.getState(mraidState) + "');");
        }
    }

    public void close() {

        // Posted so teardown always runs on the UI thread. In loading or hidden states only the
        // fullscreen flags are reset, and that reset also runs after every other branch.
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Tested before mraidState because a URL expansion needs the expanded web view
                // dropped and the default one restored, whatever state that page last reported.
                if (expandedWebView != null) {
                    closeExpandedWebView();
                } else {
                    if (mraidState == MraidVariables.MRAID_STATE.stateResized || mraidState == MraidVariables.MRAID_STATE.stateExpanded) {
                        collapse();
                    } else if (mraidState == MraidVariables.MRAID_STATE.stateDefault) {
                        hideAd();
                    }
                }

                setFullScreen(false);

            }
        });
    }

    public void expand(String targetUrl) {
        // Ignored until pageLoaded has moved the state away from loading; a null target expands
        // the current page and any other value loads that URL into a new web view.
        if (mraidState != MraidVariables.MRAID_STATE.stateLoading) {
            if (targetUrl == null) {
                expandCurrent();
            } else {
                expandWithUrl(targetUrl);
            }
        }
    }

    public String getState() {
        return "hola";
    }

    @Override
    public void onAppEvent(String event, String data, Map<String, String> params) {
        Logger.d("SpsLib - SpsMraidView", "onAppEvent: " + event);

        switch (event) {
            case "useCustomClose":
                useCustomClose(data);
                break;
            case "open":
                open(data);
                break;
            case "expand":
                expand(data); // Sometimes data can be a url
                break;
            case "setResizeProperties":
                setResizeProperties(params);
                break;
            case "setOrientationProperties":
                setOrientationProperties(params);
                break;
            case "resize":
                resize();
                break;
            case "close":
                close();
                break;
            case "getState":
                getState();
                break;
            case "storePicture":
                promptStorePicture(data);
                break;
            case "playVideo":
                playVideo(data);
                break;
            case "createCalendarEvent":
                requestCalendarEvent(data);
                break;
        }
    }

    /**
     * Update default position on configure landscape or portrait changed
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A one-shot layout listener waits until the web view has been laid out in the new
        // configuration before measuring it, because its size is not yet updated when this
        // callback runs.
        currentWebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateDefaultPosition();
                // removeOnGlobalLayoutListener exists only from API 16, so on older versions the
                // listener stays and re-measures on every layout pass.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    currentWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Any scroll the detector reports is rewritten as ACTION_CANCEL before the normal
        // handling, so drags over the ad are not processed as touches.
        if (gestureDetector.onTouchEvent(event))
            event.setAction(MotionEvent.ACTION_CANCEL);

        return super.onTouchEvent(event);
    }

    public void open(final String targetUrl) {
        // Posted so intents and error injections run on the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                openUrl(targetUrl);
            }
        });
    }

    @Override
    public void openURL(String urlClick) {
        // Only reports the click with action code 4; no intent is started here.
        notifyListener(4, urlClick);
    }

    @Override
    public void pageLoaded() {
        // Measured first so the default and current positions exist before the state change and
        // ready event reach the page.
        updateDefaultPosition();
        setMraidState(MraidVariables.MRAID_STATE.stateDefault);
        injectPlacementType();
        // The ready event goes out only after the state, placement type and positions, so
        // creatives waiting for it see complete values.
        fireEvent(MraidVariables.MRAID_EVENTS.eventReady);
        setViewable(true);
        // Makes the web view visible explicitly once the page has loaded.
        currentWebView.setVisibility(View.VISIBLE);

        // Runs for every loaded web view, including an expanded one, but the flag limits the
        // impression report to the first load.
        if (!pageLoadedOnce) {
            pageLoadedOnce = true;
            notifyListener(1, null);
        }
    }

    public void resize() {
        // Requires setResizeProperties to have run first, since the layout and offsets come from
        // resizeProperties and defaultPosition.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeButton(closeButton);
                removeCurrentWebView();

                if (resizeContainer == null) {
                    // Added to the Activity content with zero size; applyResizeLayout immediately
                    // replaces those parameters with the requested width and height.
                    resizeContainer = new RelativeLayout(context);
                    ((Activity) context).addContentView(resizeContainer,
                            new RelativeLayout.LayoutParams(0, 0));
                }

                resizeContainer.addView(currentWebView);
                applyResizeLayout();
                positionResizeContainer();
                // The state must be resized before the close button is created and laid out, since
                // inline placements get a button only outside the default state and
                // layoutCloseButton uses customClosePosition only in the resized state.
                setMraidState(MraidVariables.MRAID_STATE.stateResized);
                createCloseButton();

                if (closeButton != null) {
                    resizeContainer.addView(closeButton);
                    setupCloseButton(closeButton);
                }
            }
        });
    }

    public void setOrientationProperties(Map<String, String> properties) {
        // A missing key reaches parseBoolean as null and gives false.
        boolean allowOrientationChange = Boolean.parseBoolean(properties.get("allowOrientationChange"));
        String forceOrientationString = properties.get("forceOrientation");

        this.orientationProperties.allowOrientationChange = allowOrientationChange;
        this.orientationProperties.forceOrientation = MraidVariables.MRAIDOrientationProperties.forceOrientationFromString(forceOrientationString);

        // Applied at once in any state, so the Activity orientation request changes even while the
        // ad is shown inline.
        applyOrientation();

    }

    public void setResizeProperties(Map<String, String> properties) {
        // Every numeric key must be present and a whole number, otherwise Integer.parseInt throws;
        // values pass through Functions.convertirDipEnPixels and are only stored until resize()
        // runs.
        this.resizeProperties.width = Functions.convertirDipEnPixels(Integer.parseInt(properties.get("width")), context);
        this.resizeProperties.height = Functions.convertirDipEnPixels(Integer.parseInt(properties.get("height")), context);
        this.resizeProperties.offsetX = Functions.convertirDipEnPixels(Integer.parseInt(properties.get("offsetX")), context);
        this.resizeProperties.offsetY = Functions.convertirDipEnPixels(Integer.parseInt(properties.get("offsetY")), context);
        this.resizeProperties.customClosePosition = this.resizeProperties.getCustomClosePosition(properties.get("customClosePosition"));
        this.resizeProperties.allowOffscreen = Boolean.parseBoolean(properties.get("allowOffscreen"));
    }

    public void setViewable(boolean viewable) {
        // The event is fired on every call, even when the value is unchanged.
        this.viewable = viewable;
        fireEvent(MraidVariables.MRAID_EVENTS.eventViewableChange);
    }

    public void useCustomClose(String data) {
        // Any text other than a case-insensitive "true" gives false; the flag lives on the current
        // web view, so an expanded web view starts with its own value.
        currentWebView.useCustomClose = Boolean.parseBoolean(data);
    }
}
