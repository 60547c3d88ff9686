/*
 * Drives the NickCenter sign-in that runs at launch, under Robolectric and against stub servers.
 * It finds dialog views by their text or hint, types into fields and presses buttons, then waits
 * for an alert, the main screen or the logged analytics events. setUp starts fresh servers and
 * tearDown stops them; tests that restart the servers reassign the field, so tearDown stops
 * whichever set is running. The signed-in user lives in the "dorrovio_Settings" preferences
 * between starts, and newInstall clears them. The await, screen and alertMessage helpers poll the
 * main looper until something shows or twenty seconds pass.
 */
package com.dorrovio.nickcenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.veltavex.frases.FrasesActivity;
import com.veltavex.frases.FrasesActivityInicial;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import stubs.NickCenterServer;
import stubs.StartApp;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** NickCenter sign-in at launch: register, silent login, login screen, rescue, inactive. */
@RunWith(RobolectricTestRunner.class)
public class NickCenterTest {

    /**
     * Reassigned by tests that restart the servers, so tearDown stops the set running at the end.
     */
    private StubServer servers;
    private NickCenterServer nickCenter;

    @Before
    public void setUp() throws Exception {
        // The probe tests pass false instead; after that, launches send nothing to the NickCenter
        // path and the host library reports an error.
        servers = StartApp.startServers(true);
        nickCenter = StartApp.nickCenter;
        // Cleared so that each test's assertions on loggedEvents see only the events of that test.
        FirebaseAnalytics.clearLoggedEvents();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void firstStartRegistersTwoUsersInTurn() {
        // No stored user yet, so the launcher opens the register dialog.
        Activity launcher = start();
        Dialog register = screen("Registrarme");
        fill(register, "E-mail", "ana@example.com");
        fill(register, "Clave", "secreta1");
        press(register, "Registrarme");
        // The first press has no nick, so the server's EMPTY text comes back in an alert; the same
        // dialog stays open for the retry.
        assertEquals(NickCenterServer.EMPTY, alertMessage());
        fill(register, "Nick", "ana_1");
        press(register, "Registrarme");
        mainOpened(launcher);
        assertEquals(Arrays.asList("sign_up", "RegistroNickCenter"), FirebaseAnalytics.loggedEvents());

        // Clearing the preferences makes the second start show the register screen again, while
        // the server keeps both registerUser requests in arrival order.
        newInstall();
        register("luis@example.com", "secreta2", "luis_2");
        List<Map<String, String>> sent = servers.received(NickCenterServer.PATH, "registerUser");
        // Only the Email field of the first two requests is compared.
        assertEquals(Arrays.asList("ana@example.com", "luis@example.com"), Arrays.asList(sent.get(0).get("Email"), sent.get(1).get("Email")));
    }

    @Test
    public void nextStartLogsInSilently() {
        register("ana@example.com", "secreta1", "ana_1");
        // Registration must leave the password stored in a form that differs from what was typed.
        storedPasswordHides("secreta1");
        FirebaseAnalytics.clearLoggedEvents();
        // A null intent is an ordinary launch; with a stored user it reaches main without any
        // dialog.
        assertNotNull(StartApp.launch(null));
        assertEquals(Arrays.asList("login", "LoginNickCenter"), FirebaseAnalytics.loggedEvents());
        // The login request still carries the password as typed, in its "pass" field.
        assertEquals("secreta1", servers.received(NickCenterServer.PATH, "Loggerin").get(0).get("pass"));

        // A password stored in clear text by an earlier version still logs in
        RuntimeEnvironment.getApplication().getSharedPreferences("dorrovio_Settings", 0).edit().putString("nc_pass", "secreta1").commit();
        // Cleared again so that only the events of the second silent login are compared.
        FirebaseAnalytics.clearLoggedEvents();
        assertNotNull(StartApp.launch(null));
        assertEquals(Arrays.asList("login", "LoginNickCenter"), FirebaseAnalytics.loggedEvents());
    }

    @Test
    public void loginScreenRefusesWrongPasswordAndOpensWithRightOne() {
        register("ana@example.com", "secreta1", "ana_1");
        // The account now exists on the server but the device has no stored user, which forces the
        // login path.
        newInstall();
        FirebaseAnalytics.clearLoggedEvents();
        Activity launcher = start();
        // This button switches the register dialog to login, and the login dialog is recognised by
        // its forgot-password button.
        press(screen("Registrarme"), "Ya tengo cuenta");
        Dialog login = screen("He olvidado la clave");
        fill(login, "E-mail", "ana@example.com");
        fill(login, "Clave", "otra");
        press(login, "Entrar");
        // The wrong password gets the server's WRONG_LOGIN text, and the dialog stays open for a
        // second try.
        assertEquals(NickCenterServer.WRONG_LOGIN, alertMessage());
        fill(login, "Clave", "secreta1");
        press(login, "Entrar");
        mainOpened(launcher);
        assertEquals(Arrays.asList("login", "LoginNickCenter"), FirebaseAnalytics.loggedEvents());
        // An interactive login stores the password hidden, just as registration does.
        storedPasswordHides("secreta1");
    }

    @Test
    public void rescueShowsTheServersAnswer() {
        register("ana@example.com", "secreta1", "ana_1");
        newInstall();
        start();
        press(screen("Registrarme"), "Ya tengo cuenta");
        // The forgot-password button on the login screen opens the rescue screen.
        press(screen("He olvidado la clave"), "He olvidado la clave");
        Dialog rescue = screen("Recuperar clave");
        fill(rescue, "E-mail", "ana@example.com");
        press(rescue, "Enviar");
        assertEquals(NickCenterServer.PASSWORD_SENT, alertMessage());
        // Once the alert is dismissed, the login screen shows again.
        screen("He olvidado la clave");
    }

    /**
     * A host app of its own: every call it hears comes on the main thread, on the register, login
     * and rescue buttons and on a failed probe; a form field without error texts is named in the
     * alert; the user handed over keeps the apps' access times and the birth date.
     */
    @Test
    public void hostHearsOnTheMainThreadAndGetsTheUserInFull() throws Exception {
        // Thread-safe list, because library callbacks may arrive on any thread; hear appends a
        // suffix to an off-thread call, so the final list comparison fails if any call arrived off
        // the main thread.
        final List<String> heard = new CopyOnWriteArrayList<>();
        // One-element array, so the anonymous listener can hand the user JSON back to the test.
        final JSONObject[] user = {null};
        NCLibListener listener = new NCLibListener() {
            private void hear(String call) {
                heard.add(Looper.getMainLooper().isCurrentThread() ? call : call + " off the main thread");
            }
            @Override public void onRegisterRegisterButtonClicked() { hear("register"); }
            @Override public void onLoginLoginButtonClicked() { hear("login"); }
            @Override public void onRescueRescueButtonClicked() { hear("rescue"); }
            @Override public void onInactive() { hear("inactive"); }
            @Override public void onError(String error) { hear("error"); }
            // Not recorded in heard; it only captures the user that await polls for.
            @Override public void onRegisterPerformed(JSONObject data) { user[0] = data; }
        };
        // A bare Activity is the host, so NCLib is driven directly instead of through the app's
        // launcher.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NCLib lib = new NCLib(host, "Frases", "app-hash", "movil");
        // Set in slashed form; the user handed back carries it as "1990-02-28".
        lib.setUserBirthDate("1990/02/28");
        lib.setNCListener(listener);
        lib.checkAndLaunch();
        press(screen("Registrarme"), "Registrarme");
        assertEquals(NickCenterServer.EMPTY, alertMessage());
        press(screen("Registrarme"), "Ya tengo cuenta");
        Dialog login = screen("He olvidado la clave");
        fill(login, "E-mail", "ana@example.com");
        // The e-mail is filled but the password is empty, so the alert names that field as "CLAVE:
        // Clave".
        press(login, "Entrar");
        assertEquals("CLAVE: Clave", alertMessage());
        press(login, "He olvidado la clave");
        Dialog rescue = screen("Recuperar clave");
        fill(rescue, "E-mail", "ana@example.com");
        press(rescue, "Enviar");
        // Fresh servers from setUp hold no account yet, so rescue answers UNKNOWN_EMAIL.
        assertEquals(NickCenterServer.UNKNOWN_EMAIL, alertMessage());
        press(rescue, "Volver");
        press(screen("He olvidado la clave"), "Crear cuenta");
        Dialog register = screen("Registrarme");
        fill(register, "E-mail", "ana@example.com");
        fill(register, "Clave", "secreta1");
        fill(register, "Nick", "ana_1");
        press(register, "Registrarme");
        await("registered user", () -> user[0]);
        assertEquals("1990-02-28", user[0].getString("birth_date"));
        // The first app entry's last access time must equal the user's added date.
        assertEquals(user[0].getString("added_date"), user[0].getJSONArray("user_apps").getJSONObject(0).getString("app_last_access_date"));

        servers.stop();
        // The servers restart with a failing probe, and a new NCLib is launched on the same host.
        servers = StartApp.startServers(false);
        lib = new NCLib(host, "Frases", "app-hash", "movil");
        lib.setNCListener(listener);
        lib.checkAndLaunch();
        // await returns the list only once it holds exactly seven calls, then the whole order is
        // compared.
        await("failed probe", () -> heard.size() == 7 ? heard : null);
        assertEquals(Arrays.asList("register", "login", "rescue", "error", "register", "inactive", "error"), heard);
    }

    @Test
    public void inactiveServerOrFailedProbeGoesStraightToMain() throws Exception {
        // The server reports itself inactive, and the launch must still open main.
        nickCenter.active = false;
        assertNotNull(StartApp.launch(null));
        servers.stop();
        servers = StartApp.startServers(false);
        assertNotNull(StartApp.launch(null));
        // A null method filter returns every request on the path; only the restarted servers are
        // checked, so this covers the launch with the failed probe.
        assertTrue(servers.received(NickCenterServer.PATH, null).isEmpty());
        // No sign-up or login event was logged by either launch.
        assertTrue(FirebaseAnalytics.loggedEvents().isEmpty());
    }

    @Test
    public void fieldChecks() {
        assertTrue(Functions.validateEmailWithStrings("ana@example.com"));
        assertFalse(Functions.validateEmailWithStrings("ana@"));
        assertTrue(Functions.validateNickWithStrings("ana_1"));
        assertFalse(Functions.validateNickWithStrings("ana@example.com"));
        assertFalse(Functions.validateNickWithStrings("a"));
        // Spaces and dashes are stripped and the plus is kept, so "+34 600-111-222" becomes
        // "+34600111222"; letters give null.
        assertEquals("+34600111222", Functions.validateTelephone("+34 600-111-222"));
        assertNull(Functions.validateTelephone("600 abc"));
        assertTrue(Functions.validateBirthDate("1990/02/28"));
        // The format is yyyy/MM/dd and the day must exist, so February 30 fails, and so does the
        // day-first form.
        assertFalse(Functions.validateBirthDate("1990/02/30"));
        assertFalse(Functions.validateBirthDate("28/02/1990"));
        // Reorders yyyy/MM/dd to dd/MM/yyyy.
        assertEquals("28/02/1990", Functions.formatearFecha("1990/02/28"));
    }

    // ---- driving the app as a user ----

    private Activity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FrasesActivityInicial.class);
        // setup runs create, start and resume, so the launcher's sign-in check starts at once.
        return Robolectric.buildActivity(FrasesActivityInicial.class, intent).setup().get();
    }

    /** Registers a new user from a first start and waits for the main screen. */
    private void register(String email, String password, String nick) {
        Activity launcher = start();
        Dialog register = screen("Registrarme");
        fill(register, "E-mail", email);
        fill(register, "Clave", password);
        fill(register, "Nick", nick);
        press(register, "Registrarme");
        mainOpened(launcher);
    }

    /** The password is stored, but not as it was typed. */
    private static void storedPasswordHides(String password) {
        // Reads the stored password; it must exist and must not contain the typed text.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("dorrovio_Settings", 0).getString("nc_pass", null);
        assertNotNull(stored);
        assertFalse(stored.contains(password));
    }

    /** Forgets the stored user and device data, as a fresh install. */
    private static void newInstall() {
        // commit writes at once, so the next start sees empty preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("dorrovio_Settings", 0).edit().clear().commit();
    }

    private static <T> T await(String what, Supplier<T> found) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            // Each round runs the posted main-thread work first, so the results of callbacks are
            // visible to the check.
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.get();
            if (value != null)
                return value;
            try {
                // The pause lets background network threads progress between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("never seen: " + what);
    }

    /** The NickCenter dialog once it shows a view holding the given text. */
    private static Dialog screen(final String text) {
        return await("screen with " + text, () -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Scans newest first, so the most recently shown matching dialog wins.
            for (int i = shown.size() - 1; i >= 0; i--) {
                Dialog dialog = shown.get(i);
                // An exact class match skips AlertDialog and ProgressDialog; Button and EditText
                // are TextViews, so a button label or field hint can identify the screen.
                if (dialog.getClass() == Dialog.class && dialog.isShowing() && view(dialog.getWindow().getDecorView(), TextView.class, text) != null)
                    return dialog;
            }
            return null;
        });
    }

    /** The message of the alert that shows next, which is then dismissed with its button. */
    private static String alertMessage() {
        AlertDialog alert = await("alert", () -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // ProgressDialog is an AlertDialog subclass, so it is excluded to reach the message
            // alert.
            for (int i = shown.size() - 1; i >= 0; i--)
                if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog) && shown.get(i).isShowing())
                    return (AlertDialog) shown.get(i);
            return null;
        });
        String message = String.valueOf(shadowOf(alert).getMessage());
        // Dismissing with the positive button and idling lets the dialog underneath take input
        // again before the next step.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private static void mainOpened(final Activity launcher) {
        await("main screen", () -> {
            // Each call consumes one started intent, so intents for other activities are skipped
            // until main appears.
            Intent next = shadowOf(launcher).getNextStartedActivity();
            return next != null && FrasesActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
        });
    }

    private static void fill(Dialog dialog, String hint, String value) {
        // The field is found by its hint, so it can be refilled after it already holds text, as
        // with the second password.
        EditText field = view(dialog.getWindow().getDecorView(), EditText.class, hint);
        assertNotNull("field " + hint, field);
        field.setText(value);
    }

    private static void press(Dialog dialog, String text) {
        Button button = view(dialog.getWindow().getDecorView(), Button.class, text);
        assertNotNull("button " + text, button);
        // A lone touch-up at time zero and position (0,0) is dispatched instead of performClick,
        // so the press goes through the view's touch handling.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** First view of the type whose text (or, for an empty field, hint) starts with the given text. */
    private static <T extends TextView> T view(View view, Class<T> type, String text) {
        if (type.isInstance(view)) {
            TextView textView = (TextView) view;
            // An EditText is always matched by its hint, even when it holds text; other views are
            // matched by their text.
            CharSequence shown = textView instanceof EditText ? textView.getHint() : textView.getText();
            if (shown != null && shown.toString().startsWith(text))
                return type.cast(view);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first in child order, so the first match in layout order is returned.
                T found = view(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
