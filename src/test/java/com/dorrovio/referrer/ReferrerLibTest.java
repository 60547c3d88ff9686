/*
 * Robolectric tests check that the store's install-referrer broadcast leads to exactly one report
 * to the referrer server, whether the referrer is encrypted after a fixed prefix or is plain text.
 * Each test starts a fresh StubServer, installs the referrer handler on it and stops it
 * afterwards, so reports never carry over between tests. The broadcast helper sends the
 * URL-encoded referrer and then pumps the main looper until a new report lands or its time runs
 * out. A second referrer, given only a short wait, then shows that no further report follows.
 */
package com.dorrovio.referrer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import stubs.ReferrerServer;
import stubs.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReferrerLibTest {
    private StubServer server;
    private ReferrerServer referrer;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().useForApp();
        referrer = ReferrerServer.install(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The store's install-referrer broadcast (URL-encoded), then the main looper until a report arrives or time runs out. */
    private void broadcast(String value, long millis) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName())
                .putExtra("referrer", URLEncoder.encode(value, "UTF-8")));
        int before = referrer.received.size();
        // The loop stops as soon as one new report arrives, so a long timeout costs nothing when
        // the report comes; a short one such as 500 ms only bounds how long the test looks for an
        // unwanted extra report.
        for (long end = System.currentTimeMillis() + millis; referrer.received.size() == before && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void encryptedReferrerIsReportedOnce() throws Exception {
        // The fixed prefix marks an encrypted referrer; its four "__"-separated fields come back
        // in the form as ai, ri, oah and sh, and a is "f" rather than the "r" of a plain referrer.
        broadcast("beleadersps" + StubServer.crypt(Cipher.ENCRYPT_MODE, "camp7__ref9__otherApp__site3"), 20000);
        assertEquals(1, referrer.received.size());
        Map<String, String> form = referrer.received.get(0);
        assertEquals("f", form.get("a"));
        assertEquals("camp7", form.get("ai"));
        assertEquals("ref9", form.get("ri"));
        assertEquals("otherApp", form.get("oah"));
        assertEquals("site3", form.get("sh"));
        assertEquals("YOUR_APP_HASH", form.get("dah"));
        assertEquals("android", form.get("o"));

        // A different encrypted referrer in the same run still leaves the count at 1, so only the
        // first referrer is ever reported.
        broadcast("beleadersps" + StubServer.crypt(Cipher.ENCRYPT_MODE, "camp8__ref1__x__y"), 500);
        assertEquals(1, referrer.received.size());
    }

    @Test
    public void plainReferrerIsReportedOnce() throws Exception {
        broadcast("utm_source=google&utm_medium=cpc", 20000);
        assertEquals(1, referrer.received.size());
        Map<String, String> form = referrer.received.get(0);
        assertEquals("r", form.get("a"));
        assertEquals("utm_source=google&utm_medium=cpc", form.get("r"));
        assertEquals("android", form.get("o"));

        broadcast("utm_source=other", 500);
        assertEquals(1, referrer.received.size());
    }

    @Test
    public void theBroadcastLastsUntilTheReportIsSent() throws Exception {
        // The platform may end the process once the broadcast is done: by then the report is sent.
        Context context = RuntimeEnvironment.getApplication();
        final List<Integer> reportsWhenDone = new ArrayList<>();
        // The referrer is not URL-encoded here, and the final receiver passed to
        // sendOrderedBroadcast runs only after the app's own receiver has finished.
        context.sendOrderedBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName())
                .putExtra("referrer", "utm_source=store"), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Records how many reports had arrived at the moment the app's receiver finished
                // with the broadcast.
                reportsWhenDone.add(referrer.received.size());
            }
        }, null, 0, null, null);
        for (long end = System.currentTimeMillis() + 20000; reportsWhenDone.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // "[1]" means the final receiver ran once and one report had already arrived by then.
        assertEquals("[1]", reportsWhenDone.toString());
    }
}
