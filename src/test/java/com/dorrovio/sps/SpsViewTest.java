/*
 * Robolectric tests run the app's main activity against local stub servers and check the ad view
 * SpsView from end to end: ad requests and their parameters, the page loaded into SpsWebView,
 * impression and click reports, the privacy popup, MRAID commands, a purchase that stops ads, size
 * checks, and ad pages fetched off the main thread. StartApp starts the servers and launches the
 * activity; each test stores the server in a field so that the @After method can settle pending
 * work, stop the server and reset Billing's paid flag. waitUntil polls a condition and idles the
 * activity 50 ms per round for up to 30 s. adShown finds the banner's loaded web view, impression
 * fires onPageFinished and returns the accion 1 report, and mraid sends a command through the web
 * view's client.
 */
package com.dorrovio.sps;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dorrovio.sps.util.Functions;
import com.dorrovio.sps.views.SpsMraidView;
import com.dorrovio.sps.views.SpsPrivacyView;
import com.dorrovio.sps.views.SpsWebView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltavex.frases.ChistesPRO.R;
import com.veltavex.frases.ComprasInApp;
import com.veltavex.frases.FrasesActivity;
import com.veltavex.frases.VisualizarFraseFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.AdsServer;
import stubs.Billing;
import stubs.RegisterServer;
import stubs.StartApp;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpsViewTest {
    /**
     * The tests expect the app's own banner to ask with these two hashes and compare them with
     * what reaches the ad server.
     */
    private static final String APP = "YOUR_SPS_APP_HASH", SPACE = "YOUR_SPS_APP_SPACE_HASH";
    private StubServer server;

    @After
    public void stop() {
        // Reset before anything else so that a purchase made in noAdAfterPurchase does not
        // suppress ads in the next test.
        Billing.setPaidForTest(false);
        // server stays null when a test fails before starting the servers; then there is nothing
        // to settle or stop.
        if (server != null)
            try {
                // what the test's steps started (a lib's privacy request and registration, an ad request)
                // ends against this test's servers; left running, it would finish in the next test and
                // take that test's registration (RegisterLib keeps its client in static fields)
                StartApp.settle();
            } finally {
                server.stop();
            }
    }

    @Test
    public void phraseListShowsBanner() throws Exception {
        server = StartApp.startServers();
        FrasesActivity main = StartApp.launch(null);
        // n = 1: waits for the first cogerAd request and a page loaded into the banner's web view.
        SpsWebView web = adShown(main, 1);
        SpsView banner = main.findViewById(R.id.spsView);

        assertEquals(1, sps(server.received(RegisterServer.PATH, "register")).size());
        Map<String, String> ask = server.received(AdsServer.ADS, "cogerAd").get(0);
        JSONObject app = new JSONObject(ask.get("jsonApp"));
        assertEquals(APP, app.getString("appHash"));
        assertEquals(SPACE, app.getString("appspacehash"));
        assertEquals(SPACE, new JSONObject(ask.get("jsonImp")).getString("tagid"));
        assertEquals(320, new JSONObject(ask.get("jsonBanner")).getInt("w"));
        assertEquals(50, new JSONObject(ask.get("jsonBanner")).getInt("h"));
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        // With this base URL the relative src "mraid.js" in the page resolves against the app's
        // assets.
        assertEquals("file:///android_asset/", page.baseUrl);
        assertTrue(page.data.contains("<script src=\"mraid.js\"></script>") && page.data.contains("Ad 1 for " + SPACE));
        // spsSize="BANNER": the slot takes 320 x 50 dp
        assertEquals(Functions.convertirDipEnPixels(320, main), banner.getLayoutParams().width);
        assertEquals(Functions.convertirDipEnPixels(50, main), banner.getLayoutParams().height);
        Map<String, String> seen = impression(main, web);
        assertEquals(APP, seen.get("appHash"));
        assertEquals(SPACE, seen.get("espacioHash"));

        // a slot without a space hash asks too, with the shown ad's history stored
        SpsView slot = new SpsView(main);
        ((ViewGroup) banner.getParent()).addView(slot);
        slot.setSpsAppHash(APP);
        slot.setSpsSize("BANNER");
        // No space hash is set here; the request still goes out, and its anunciosHistorialMovil
        // JSON must include the ad shown first.
        slot.loadSps();
        waitUntil(main, () -> server.received(AdsServer.ADS, "cogerAd").size() == 2);
        assertTrue(new JSONObject(server.received(AdsServer.ADS, "cogerAd").get(1).get("anunciosHistorialMovil")).has("ad-1"));
    }

    @Test
    public void phraseScreenShowsBanner() throws Exception {
        server = StartApp.startServers();
        final FrasesActivity main = StartApp.launch(null);
        adShown(main, 1);
        final PullToRefreshListView list = main.findViewById(R.id.listaFrases);
        // Waits for a second list item so that position 1 exists to click.
        waitUntil(main, () -> list.getRefreshableView().getAdapter().getCount() > 1);
        list.getRefreshableView().performItemClick(null, 1, 0);
        // Both conditions are needed: the phrase fragment must be on screen and its view must
        // exist, since adShown searches that view.
        waitUntil(main, () -> screen(main) instanceof VisualizarFraseFragment && screen(main).getView() != null);

        // n = 2: the phrase screen's banner makes the second ad request.
        SpsWebView web = adShown(main, screen(main).getView(), 2);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("for " + SPACE));
        impression(main, web);
    }

    @Test
    public void privacyPopupComesFirstAndChoiceIsSent() throws Exception {
        server = StartApp.startServers();
        // The popup config is placed before launch; its campo value is both the preference key the
        // choice is stored under and the popup field sent to the server.
        AdsServer.installed.popups.put(new JSONObject().put("titulo", "Privacidad").put("texto", "Datos")
                .put("botonAceptar", "Acepto").put("botonDeclinar", "No").put("campo", "aceptaDatos"));
        FrasesActivity main = StartApp.launch(null);
        waitUntil(main, () -> ShadowDialog.getLatestDialog() instanceof SpsPrivacyView);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // While the popup shows, neither the sps registration nor the ad request has gone out:
        // both wait for the user's choice.
        assertEquals(0, sps(server.received(RegisterServer.PATH, "register")).size());
        assertEquals(0, server.received(AdsServer.ADS, "cogerAd").size());

        // Accepting sends choice "si", stores it under the campo key, and only then does the first
        // ad load.
        button(popup.getWindow().getDecorView(), "Acepto").performClick();
        waitUntil(main, () -> server.received(AdsServer.ADS, "checkPrivacyPolicy").size() > 0);
        Map<String, String> sent = server.received(AdsServer.ADS, "checkPrivacyPolicy").get(0);
        assertEquals("aceptaDatos", sent.get("popup"));
        assertEquals("si", sent.get("choice"));
        assertEquals("si", main.getSharedPreferences("dorrovio_Settings", 0).getString("aceptaDatos", null));
        adShown(main, 1);
    }

    @Test
    public void mraidCommandsReachTheirHandlers() throws Exception {
        server = StartApp.startServers();
        FrasesActivity main = StartApp.launch(null);
        SpsWebView web = adShown(main, 1);
        impression(main, web);
        // The ad's container at the start; expand moves the web view out of it, and close must put
        // it back into this same container.
        SpsMraidView ad = (SpsMraidView) web.getParent();

        // what a creative cannot complete (unknown verb, open without url) is left alone
        mraid(main, web, "getState");
        mraid(main, web, "open");
        mraid(main, web, "useCustomClose?useCustomClose=true");
        assertTrue(web.useCustomClose);
        mraid(main, web, "expand");
        assertNotSame(ad, web.getParent());
        mraid(main, web, "close");
        assertSame(ad, web.getParent());
        // a query part without '=' carries no parameter
        mraid(main, web, "expand?");
        assertNotSame(ad, web.getParent());
        mraid(main, web, "close?useCustomClose");
        assertSame(ad, web.getParent());
        // The properties only take effect on the resize that follows, which sizes the container to
        // 300 dp in pixels.
        mraid(main, web, "setResizeProperties?width=300&height=250&offsetX=0&offsetY=0&customClosePosition=top-left&allowOffscreen=true");
        mraid(main, web, "resize");
        assertEquals(Functions.convertirDipEnPixels(300, main), ((FrameLayout.LayoutParams) ((View) web.getParent()).getLayoutParams()).width);
        mraid(main, web, "close");
        assertSame(ad, web.getParent());

        // The url is percent-encoded; the started intent carries it decoded.
        mraid(main, web, "open?url=http%3A%2F%2F127.0.0.1%2Flanding");
        Intent browser;
        // Skips other started activities until the ACTION_VIEW one; if there is none, browser ends
        // null and the next assertion fails with a NullPointerException.
        do
            browser = shadowOf(main).getNextStartedActivity();
        while (browser != null && !Intent.ACTION_VIEW.equals(browser.getAction()));
        assertEquals("http://127.0.0.1/landing", browser.getDataString());
        // accion 4 is the click report.
        waitUntil(main, () -> action(4) != null);

        // a store link of an installed app opens that app; the click counts once
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        shadowOf(main.getPackageManager()).installPackage(game);
        // A launcher activity registered for the package, so that a launch intent for it resolves
        // to com.example.game.Main.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = game.packageName;
        launcher.activityInfo.name = "com.example.game.Main";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(game.packageName), launcher);
        mraid(main, web, "open?url=" + Uri.encode("market://details?id=com.example.game"));
        assertEquals("com.example.game.Main", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // an attribution link whose pid is not first gets its click id, and opens
        mraid(main, web, "open?url=" + Uri.encode("https://app.appsflyer.com/com.example.game?c=spring&pid=ads&clickid=#clickid#"));
        String link = shadowOf(main).getNextStartedActivity().getDataString();
        assertTrue(link, link.startsWith("https://app.appsflyer.com/com.example.game?c=spring&pid=ads&clickid=") && !link.contains("#clickid#"));
        // Settling first lets pending click reports arrive: 3 means one per open that carried a
        // url (browser, store, attribution) and none for the open without one.
        StartApp.settle();
        assertEquals(3, actions(4));
        mraid(main, web, "close");
        // A close while not expanded or resized hides the ad and sends accion 3.
        waitUntil(main, () -> action(3) != null);
        assertTrue(ad.getVisibility() != View.VISIBLE);
    }

    @Test
    public void noAdAfterPurchase() throws Exception {
        server = StartApp.startServers();
        FrasesActivity main = StartApp.launch(null);
        adShown(main, 1);
        // From here purchases succeed; tab 3 holds the buy control, whose click starts
        // ComprasInApp.
        Billing.setPaidForTest(true);
        main.tabHost.setCurrentTab(3);
        StartApp.idleFor(main, 200);
        main.findViewById(R.id.ll_comprar).performClick();
        Activity shop = Robolectric.buildActivity(ComprasInApp.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("si", shop.getSharedPreferences("ajustes", 0).getString("compradoNoPublicidad", null));

        // The app is relaunched with the intent the shop started.
        FrasesActivity again = Robolectric.buildActivity(FrasesActivity.class, shadowOf(shop).getNextStartedActivity()).setup().get();
        again.tabHost.setCurrentTab(0);
        StartApp.idleFor(again, 3000);
        SpsView banner = again.findViewById(R.id.spsView);
        assertEquals(0, banner.getChildCount());
        // Still one cogerAd and one privacyPolicy, both from the first launch: once bought, the
        // banner asks for nothing.
        assertEquals(1, server.received(AdsServer.ADS, "cogerAd").size());
        assertEquals(1, server.received(AdsServer.ADS, "privacyPolicy").size());
    }

    @Test
    public void onlyAKnownSizeThatFitsTheScreenStartsTheLib() throws Exception {
        server = StartApp.startServers();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> started = new ArrayList<>();
        // Each view replaces the last as content; the listener names which sizes start the lib,
        // and of these only BANNER does.
        for (final String size : new String[]{"NOT_A_SIZE", "TABLET_POP_UP", "BANNER"}) {
            SpsView view = new SpsView(activity);
            activity.setContentView(view);
            view.setSpsAppHash(APP);
            view.setSpsAppSpaceHash(SPACE);
            view.setSpsSize(size);
            view.setSpsListener(new SpsListener() {
                @Override
                public void onLibStart() {
                    started.add(size);
                }
            });
            view.loadSps();
        }
        assertEquals("[BANNER]", started.toString());
    }

    @Test
    public void bannerFromXmlInAnActivityWithActionBar() throws Exception {
        server = StartApp.startServers();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // The theme is set before setup so that the activity gets an action bar, which expand must
        // hide and close must show again.
        controller.get().setTheme(android.R.style.Theme_Material_Light);
        Activity activity = controller.setup().get();
        // as the inflater does: the view is made from its attributes (loading on), then its parent lays it out
        SpsView banner = new SpsView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.spsAppHash, APP)
                .addAttribute(R.attr.spsAppSpaceHash, SPACE).addAttribute(R.attr.spsSize, "BANNER")
                .addAttribute(R.attr.spsLoadSps, "true").build());
        banner.setId(R.id.spsView);
        // Laid out with WRAP_CONTENT, yet the banner ends 320 x 50 dp, so the view sets its own
        // size.
        activity.setContentView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        SpsWebView web = adShown(activity, 1);
        assertEquals(Functions.convertirDipEnPixels(320, activity), banner.getLayoutParams().width);
        assertEquals(Functions.convertirDipEnPixels(50, activity), banner.getLayoutParams().height);

        // full screen hides the action bar; leaving it shows the bar again
        impression(activity, web);
        mraid(activity, web, "expand");
        assertFalse(activity.getActionBar().isShowing());
        mraid(activity, web, "close");
        assertTrue(activity.getActionBar().isShowing());
    }

    @Test
    public void urlAdPagesAreFetchedWhileTheMainThreadGoesOn() throws Exception {
        server = StartApp.startServers();
        // The script holds a // comment; the loaded page must keep the code and the newline but
        // drop the comment text.
        server.serve("/ad/page.html", "<div>Ad</div>\n<script>var shown = 1; // counts the view\nvar closeAt = 5;</script>\n"
                .getBytes("UTF-8"), "text/html");
        AdsServer.installed.adUrl = server.base() + "/ad/page.html";
        FrasesActivity main = StartApp.launch(null);
        SpsWebView web = adShown(main, 1);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("var shown = 1; \nvar closeAt = 5;</script>"));
        // Reports the page as finished, as impression() does, before any command is sent.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/");

        // the pages below answer only when this (main) thread lets them go
        String held = Uri.encode(server.base() + AdsServer.HELD);
        mraid(main, web, "expand?url=" + held);
        // The request reaches the server while this thread keeps idling, so the fetch does not
        // block the main thread.
        waitUntil(main, () -> server.received(AdsServer.HELD, null).size() == 1);
        AdsServer.installed.letGo();
        ViewGroup content = main.findViewById(android.R.id.content);
        // The expanded web view is the first child of the view added last to the activity's
        // content.
        final SpsWebView expanded = (SpsWebView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        waitUntil(main, () -> shadowOf(expanded).getLastLoadDataWithBaseURL() != null);
        // The held page's body shows up in the data loaded into the expanded view.
        assertTrue(shadowOf(expanded).getLastLoadDataWithBaseURL().data.contains("{\"letGo\":true}"));
        mraid(main, web, "close");

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the picture store: the first image the media store takes
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // The first image URI the media store hands out is backed by this buffer, so bytes written
        // there mark a stored picture.
        shadowOf(main.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), stored);
        mraid(main, web, "storePicture?url=" + held);
        // storePicture first asks the user; only the positive button starts the download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(main, () -> server.received(AdsServer.HELD, null).size() == 2);
        AdsServer.installed.letGo();
        waitUntil(main, () -> stored.size() > 0);
        // Both held requests were released, one per letGo().
        assertEquals("[true, true]", AdsServer.installed.held.toString());
    }

    private SpsWebView adShown(Activity activity, int n) {
        // Searches the whole window for the banner.
        return adShown(activity, activity.getWindow().getDecorView(), n);
    }

    /** Waits until the screen's banner holds a loaded ad (the n-th asked for, or later) and returns its web view. */
    private SpsWebView adShown(Activity activity, final View screen, final int n) {
        final SpsWebView[] web = new SpsWebView[1];
        waitUntil(activity, () -> {
            ViewGroup banner = screen.findViewById(R.id.spsView);
            // Assumed layout: the banner's first child is the ad container, and its first child is
            // the web view.
            ViewGroup ad = banner.getChildCount() > 0 ? (ViewGroup) banner.getChildAt(0) : null;
            web[0] = ad != null && ad.getChildCount() > 0 ? (SpsWebView) ad.getChildAt(0) : null;
            // ">= n" lets a later ad satisfy the wait as well.
            return server.received(AdsServer.ADS, "cogerAd").size() >= n && web[0] != null
                    && shadowOf(web[0]).getLastLoadDataWithBaseURL() != null;
        });
        return web[0];
    }

    /** The web view has loaded the page (it tells its client); the impression (accion 1) goes back. */
    private Map<String, String> impression(Activity activity, SpsWebView web) {
        String data = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The session id comes from the page text: "Ad 1 for X" yields "ses-1".
        String session = "ses-" + data.substring(data.indexOf("Ad ") + 3, data.indexOf(" for "));
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/");
        // action(1) returns the earliest accion 1 form, so each test checks one impression this
        // way.
        waitUntil(activity, () -> action(1) != null);
        assertEquals(session, action(1).get("sesid"));
        return action(1);
    }

    /** The fragment on screen (the one added last to the tab content). */
    private static Fragment screen(FrasesActivity activity) {
        // The fragment currently in the tab content container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    private int actions(int accion) {
        int sent = 0;
        // accion is compared as a string, so 4 matches the form value "4".
        for (Map<String, String> form : server.received(AdsServer.RESPONSES, "sendData"))
            if (String.valueOf(accion).equals(form.get("accion")))
                sent++;
        return sent;
    }

    private Map<String, String> action(int accion) {
        for (Map<String, String> form : server.received(AdsServer.RESPONSES, "sendData"))
            if (String.valueOf(accion).equals(form.get("accion")))
                return form;
        return null;
    }

    /** The creative navigates to mraid://command; the ad's web client takes it. */
    private static void mraid(Activity activity, SpsWebView web, String command) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The 50 ms idle lets the command's main-thread work finish before the caller asserts.
        assertTrue(client.shouldOverrideUrlLoading(web, "mraid://" + command));
        StartApp.idleFor(activity, 50);
    }

    private static List<Map<String, String>> sps(List<Map<String, String>> registers) {
        // Keeps only the sps registrations out of every register form sent to that path.
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> form : registers)
            if ("sps".equals(form.get("accion")))
                found.add(form);
        return found;
    }

    private static Button button(View view, String text) {
        // Depth-first search; returns the first button whose text matches, or null when none does.
        if (view instanceof Button && text.contentEquals(((Button) view).getText()))
            return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    private static void waitUntil(Activity activity, Callable<Boolean> condition) {
        // The condition is checked before each idle, since the idle is in the loop's update step;
        // an exception thrown by the condition fails the test at once as an AssertionError.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; StartApp.idleFor(activity, 50)) {
            try {
                if (condition.call())
                    return;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not met in 30 s");
    }
}
