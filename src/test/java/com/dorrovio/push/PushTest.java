/*
 * Tests the push library under Robolectric: the token is registered at start, a token change is
 * sent, a failed registration or user check is retried on a later start, and each kind of message
 * builds its notification. Stub servers from StartApp play the phrase API, the push API and the
 * register endpoint. The tests poll those servers, the "Ajustes" preferences, the log and the
 * NotificationManager shadow while idling the app's main activity. startWithServices plays the
 * platform by creating and starting each service the app asks for. receive hands a RemoteMessage
 * straight to the messaging service and waits up to five seconds for a notification.
 */
package com.dorrovio.push;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.veltavex.frases.ChistesPRO.R;
import com.veltavex.frases.FrasesActivity;
import com.veltavex.frases.FrasesActivityInicial;
import com.veltavex.frases.PhraseDatabase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.PhraseApiServer;
import stubs.PushServer;
import stubs.RegisterServer;
import stubs.StartApp;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by every test; receive clears it before each message so the first notification listed
     * is the new one.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Set only inside tests, so a test that fails before starting servers leaves it null; stop
     * checks for that.
     */
    private StubServer servers;

    @After
    public void stop() {
        if (servers != null)
            servers.stop();
    }

    @Test
    public void startRegistersTheTokenAndStoresTokenUser() throws Exception {
        servers = StartApp.startServers();
        FrasesActivity main = startWithServices(null);
        // The app has started registering this token by now; the waits below compare against it.
        String token = FirebaseInstanceId.getInstance().getToken();
        // The user check and the registration run side by side: wait for both.
        waitFor(main, () -> token.equals(ajustes().getString("token_user", "")) && PushServer.installed.tokens.contains(token));
        assertTrue(PushServer.installed.tokens.contains(token));
        // The usuario_movil parameter is JSON, and its usm_token_user must be the current token.
        assertEquals(token, new JSONObject(servers.received(PhraseApiServer.PATH, "comprobarUsuarioMovil").get(0).get("usuario_movil")).getString("usm_token_user"));
    }

    @Test
    public void aNewTokenSendsTheChange() throws Exception {
        servers = StartApp.startServers();
        FrasesActivity main = startWithServices(null);
        String old = FirebaseInstanceId.getInstance().getToken();
        waitFor(main, () -> PushServer.installed.tokens.contains(old));
        // Deleting the instance id and then calling onTokenRefresh makes getToken return a new
        // token.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        Robolectric.setupService(PushLibFirebaseInstanceIdService.class).onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        // After the change the app checks the user again with the new token.
        waitFor(main, () -> servers.received(PhraseApiServer.PATH, "comprobarUsuarioMovil").toString().contains("\"usm_token_user_nuevo\":\"" + token));
        // The first pushlibCambioToken request carries both the old and the new token.
        Map<String, String> change = servers.received(PushServer.PATH, "pushlibCambioToken").get(0);
        assertEquals(old, change.get("tokenAntiguo"));
        assertEquals(token, change.get("tokenNuevo"));
        // The push registry now holds only the new token, so the old one was replaced and not
        // added beside it.
        assertEquals("[" + token + "]", PushServer.installed.tokens.toString());
    }

    @Test
    public void aFailedRegistrationOrUserCheckIsTriedAgainOnTheNextStart() throws Exception {
        // Push API down and no phrase API: nothing is registered or stored.
        StartApp.startServers().stop(); // for the start's probe settings only
        // A bare StubServer gets only the register and push endpoints, so each user check fails
        // for lack of a phrase API.
        servers = new StubServer().useForApp();
        RegisterServer.install(servers);
        PushServer push = PushServer.install(servers);
        // With down set, the push server refuses requests, so this first start registers nothing.
        push.down = true;
        FrasesActivity main = startWithServices(null);
        // Waits only until some request reaches the push path, proving the attempt was made.
        waitFor(main, () -> !servers.received(PushServer.PATH, null).isEmpty());
        // Push API up: the token is registered; the user check still fails.
        push.down = false;
        // A second start on the same install retries the registration.
        main = startWithServices(null);
        String token = FirebaseInstanceId.getInstance().getToken();
        waitFor(main, () -> push.tokens.contains(token));
        // token_user stays empty because the user check still has no phrase API.
        assertEquals("", ajustes().getString("token_user", ""));
        // Phrase API up: the user is checked and token_user stored.
        servers.stop();
        // Full servers, so the third start's user check succeeds and token_user is stored.
        servers = StartApp.startServers();
        FrasesActivity last = startWithServices(null);
        waitFor(last, () -> token.equals(ajustes().getString("token_user", "")));
    }

    @Test
    public void eachKindOfMessageGivesItsNotification() throws Exception {
        servers = StartApp.startServers();
        servers.serve("/picture.png", png(), "image/png");
        // The big-picture download below reads the image as a stream, as it would on a device.
        androidUrlContent();
        FrasesActivity main = StartApp.launch(null);
        // A single service instance handles every message in this test.
        PushLibFirebaseMessagingService service = Robolectric.setupService(PushLibFirebaseMessagingService.class);

        Notification n = receive(main, service, "type", "pushlib-normal", "titulo", "Hola", "message", "Frase nueva");
        assertEquals("Hola", shadowOf(n).getContentTitle());
        assertEquals("Frase nueva", shadowOf(n).getContentText());
        // Messages that name no channel get the "channel" id.
        assertEquals("channel", n.getChannelId());
        assertEquals(FrasesActivityInicial.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        n = receive(main, service, "type", "pushlib-abrirapp", "titulo", "App", "message", "Abre");
        assertEquals(FrasesActivityInicial.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // The urlnoti value becomes the data of an ACTION_VIEW intent.
        n = receive(main, service, "type", "pushlib-abrirurl", "titulo", "Web", "message", "Mira", "urlnoti", "http://127.0.0.1/x");
        assertEquals("Web", shadowOf(n).getContentTitle());
        assertEquals(Intent.ACTION_VIEW, shadowOf(n.contentIntent).getSavedIntent().getAction());
        assertEquals("http://127.0.0.1/x", shadowOf(n.contentIntent).getSavedIntent().getDataString());

        // Data keys such as extra1 are copied into the launcher intent.
        n = receive(main, service, "type", "pushlib-extras", "titulo", "Frase", "message", "Del dia", "extra1", "102");
        assertEquals("Del dia", shadowOf(n).getContentText());
        assertEquals("102", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("extra1"));

        // The image is fetched from the stub server and ends up as the big picture, with its own
        // expanded title.
        n = receive(main, service, "type", "pushlib-normal", "titulo", "Foto", "message", "Con imagen",
                "androidNotyStyle", "bigPictureStyle", "bigPictureStyleExpandedTitle", "Grande",
                "bigPictureStyleUrlImage", servers.base() + "/picture.png");
        assertEquals("Foto", shadowOf(n).getContentTitle());
        assertEquals("Grande", n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertTrue(n.extras.containsKey(Notification.EXTRA_PICTURE));

        // A message with only a notification part and no data shows its body and opens the
        // launcher.
        n = receive(main, service, new RemoteMessage(null, null, new RemoteMessage.Notification("Aviso de consola")));
        assertEquals("Aviso de consola", shadowOf(n).getContentText());
        assertEquals(new ComponentName(app, FrasesActivityInicial.class), shadowOf(n.contentIntent).getSavedIntent().getComponent());

        // A silent one shows nothing; its broadcast reaches the main screen's receiver.
        TextView count = main.findViewById(R.id.textoNumeroFrases);
        // A silent message posts nothing, so receive returns null after its wait; the broadcast
        // sets the phrase count on the main screen.
        assertNull(receive(main, service, "type", "recuento", "silenciosa", "si", "broadcast", "visualizarNumeroFrases"));
        assertEquals("0", count.getText().toString());
        assertEquals(View.VISIBLE, count.getVisibility());
    }

    @Test
    public void aPictureThatCannotBeLoadedIsOneErrorAndNoMessage() throws Exception {
        servers = StartApp.startServers();
        FrasesActivity main = StartApp.launch(null);
        ShadowLog.clear();
        Robolectric.setupService(PushLibFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data("type", "pushlib-normal",
                "titulo", "Foto", "message", "Sin imagen", "androidNotyStyle", "bigPictureStyle", "bigPictureStyleUrlImage", servers.base() + "/missing.png"), null));
        // The app's listener hears one error and no message.
        waitFor(main, () -> !ShadowLog.getLogsForTag("PushLib Error").isEmpty());
        // An extra half second gives any late message time to be logged before both tags are
        // checked.
        StartApp.idleFor(main, 500);
        assertEquals("[Error dowloading content]", messages("PushLib Error").toString());
        assertEquals("[]", messages("PushLib Message").toString());
    }

    @Test
    public void tappingAnExtrasNotificationOpensThatPhraseThroughTheLauncher() throws Exception {
        servers = StartApp.startServers();
        FrasesActivity main = StartApp.launch(null);
        // The phrase must be in the local database before the tap can open it.
        waitFor(main, () -> new PhraseDatabase(app).phraseExists(PhraseApiServer.PHRASE_PLAIN));
        Notification n = receive(main, Robolectric.setupService(PushLibFirebaseMessagingService.class),
                "type", "pushlib-extras", "titulo", "Frase del dia", "message", "Toca para leerla", "extra1", "" + PhraseApiServer.PHRASE_PLAIN);
        // The tapped notification's intent is fed to a fresh launch, as the platform would on a
        // tap.
        FrasesActivity opened = StartApp.launch(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(PhraseApiServer.PHRASE_PLAIN, opened.fraseSeleccionada.id);
        waitFor(opened, () -> StartApp.visibleText(opened.getWindow().getDecorView()).contains("Amar es dar"));
    }

    @Test
    public void createNotificationBranches() throws Exception {
        servers = StartApp.startServers();
        FrasesActivity main = StartApp.launch(null);
        PushLibFirebaseMessagingService service = Robolectric.setupService(PushLibFirebaseMessagingService.class);
        // Without a type in the data, the message type is used. A "channel" names the channel.
        Notification n = receive(main, service, new RemoteMessage(data("titulo", "C", "channel", "ofertas"), "pushlib-abrirapp"));
        assertEquals("C", shadowOf(n).getContentTitle());
        // The channel name is prefixed with the package name, so "ofertas" becomes
        // "<package>.ofertas".
        assertEquals(app.getPackageName() + ".ofertas", n.getChannelId());
        // Another type, not silent: nothing while the app is in the foreground, else a notification
        // that opens the launcher with the extras.
        assertNull(receive(main, service, "type", "promo", "titulo", "D", "message", "E", "extra1", "8"));
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[] {app.getPackageName()});
        // A single app process at IMPORTANCE_CACHED makes the service see the app as in the
        // background.
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
        n = receive(main, service, "type", "promo", "titulo", "D", "message", "E", "extra1", "8");
        assertEquals("E", shadowOf(n).getContentText());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(FrasesActivityInicial.class.getName(), open.getComponent().getClassName());
        assertEquals("8", open.getStringExtra("extra1"));
    }

    private Notification receive(Activity main, PushLibFirebaseMessagingService service, String... data) {
        // The arguments alternate key and value, and the message type is null.
        return receive(main, service, new RemoteMessage(data(data), null));
    }

    /** Hands a message to the service as FCM would; returns the notification it shows, or null. */
    private Notification receive(Activity main, PushLibFirebaseMessagingService service, RemoteMessage message) {
        notifications.cancelAll();
        service.onMessageReceived(message);
        long end = System.currentTimeMillis() + 5000;
        // Stops as soon as any notification is posted, or after five seconds.
        while (shadowOf(notifications).getAllNotifications().isEmpty() && System.currentTimeMillis() < end)
            StartApp.idleFor(main, 50);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        return shown.isEmpty() ? null : shown.get(0);
    }

    /** Launches the app and plays the platform's part: runs the services the app starts. */
    private FrasesActivity startWithServices(Intent extras) throws Exception {
        FrasesActivity main = StartApp.launch(extras);
        boolean instanceId = false;
        // The loop ends once the instance-id service has been started, or after twenty seconds.
        for (long end = System.currentTimeMillis() + 20000; !instanceId && System.currentTimeMillis() < end; ) {
            StartApp.idleFor(main, 50);
            // Drains every service start queued so far, since one round may queue several.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends Service> type = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
                // Each service is built with the intent that started it, then created and started
                // with flags 0 and start id 1.
                Robolectric.buildService(type, i).create().startCommand(0, 1);
                // The or-assignment keeps the flag set once the instance-id service has been seen.
                instanceId |= type == PushLibFirebaseInstanceIdService.class;
            }
        }
        assertTrue("the app never started its push services", instanceId);
        return main;
    }

    private static Map<String, String> data(String... pairs) {
        Map<String, String> data = new HashMap<>();
        // Pairs alternate key and value; a later duplicate key overwrites the earlier value.
        for (int i = 0; i < pairs.length; i += 2)
            data.put(pairs[i], pairs[i + 1]);
        return data;
    }

    private static List<String> messages(String tag) {
        List<String> found = new ArrayList<>();
        // Messages are kept in log order, so the list comparisons also check the count.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            found.add(item.msg);
        return found;
    }

    private SharedPreferences ajustes() {
        // The private "Ajustes" preferences, where the app stores token_user.
        return app.getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
    }

    private static void waitFor(Activity main, Callable<Boolean> condition) throws Exception {
        // The condition is checked before the first idle, so one that already holds returns at
        // once; otherwise the app is idled in 50 ms steps for up to twenty seconds.
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            StartApp.idleFor(main, 50);
        }
    }

    /** As on Android, URL.getContent() of an image gives its stream (the JVM would give an AWT image source). */
    private static void androidUrlContent() {
        try {
            // Only image types get this handler; returning null for the rest leaves the JVM's own
            // handlers in place.
            URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier test in this JVM
        }
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 4x4 ARGB bitmap compressed to PNG at quality 100 gives the bytes served as
        // /picture.png.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
