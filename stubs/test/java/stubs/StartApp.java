// The start: plays the host's part under Robolectric. It starts the stand-in servers, points the
// app's address settings at them, launches the launcher activity, runs the main looper until the
// main screen is up, prints the screen's visible text and writes a picture of it to target/start.png.
// With -Dstart.signin=true the NickCenter probe points at the sign-in stand-in too, and the start
// shows the first sign-in screen instead.
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltavex.frases.FrasesActivity;
import com.veltavex.frases.FrasesActivityInicial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        boolean signIn = Boolean.getBoolean("start.signin");
        StubServer servers = startServers(signIn);
        View screen;
        if (signIn) {
            Activity launcher = Robolectric.buildActivity(FrasesActivityInicial.class).setup().get();
            for (long end = System.currentTimeMillis() + 20000; ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end; )
                idleFor(launcher, 100);
            idleFor(launcher, 3000);
            screen = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            System.out.println("== sign-in screen ==");
        } else {
            screen = launch(null).getWindow().getDecorView();
            System.out.println("== main screen ==");
        }
        System.out.println(visibleText(screen));
        writePicture(screen, "target/start.png");
        System.out.println("== picture: target/start.png ==");
        servers.stop();
    }

    /** The sign-in stand-in installed by the latest startServers. */
    public static NickCenterServer nickCenter;

    /** Starts every stand-in server on one local port and points the app's addresses at it. */
    public static StubServer startServers() throws Exception {
        return startServers(false);
    }

    /**
     * As startServers(); with signIn the NickCenter probe points at the stand-in server, so the
     * launcher opens the sign-in screens; without, it points at a closed local port, the probe
     * fails and the launcher goes straight to the main screen.
     */
    public static StubServer startServers(boolean signIn) throws Exception {
        StubServer servers = new StubServer().useForApp();
        RegisterServer.install(servers);
        ReferrerServer.install(servers);
        nickCenter = NickCenterServer.install(servers);
        PushServer.install(servers);
        AdsServer.install(servers);
        PhraseApiServer.install(servers);
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("frases.probe.host", "127.0.0.1");
            System.setProperty("frases.probe.port", String.valueOf(signIn ? URI.create(servers.base()).getPort() : closed.getLocalPort()));
        }
        return servers;
    }

    /** Launches FrasesActivityInicial (with the given extras) and follows it to the main screen. */
    public static FrasesActivity launch(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FrasesActivityInicial.class);
        if (extras != null)
            intent.putExtras(extras);
        Activity launcher = Robolectric.buildActivity(FrasesActivityInicial.class, intent).setup().get();
        Intent next = null;
        for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(launcher).getNextStartedActivity();
            if (next == null)
                sleep(50);
        }
        if (next == null)
            throw new AssertionError("the launcher never opened the main screen");
        FrasesActivity main = Robolectric.buildActivity(FrasesActivity.class, next).setup().get();
        // Android's TabHost selects its first tab when that tab is added; Robolectric's does not.
        main.tabHost.setCurrentTab(0);
        idleFor(main, 1500);
        return main;
    }

    /** Runs the main looper (and lets background work go on) for about the given time. */
    public static void idleFor(Activity activity, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until, twice in a row, no background task runs and nothing is due on the
     * looper: what the last step started has ended (some tasks rewrite the selected phrase).
     */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0, tries = 0; quiet < 2; tries++) {
            if (tries > 1000)
                throw new AssertionError("background tasks never ended");
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
            quiet = pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
    }

    public static String visibleText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString().trim();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text);
    }

    public static void writePicture(View root, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
