/*
 * Robolectric tests drive RegisterLib through its registration paths: a full registration with the
 * server, encrypted storage of the results, updating preferences when the last registration is
 * recent, failure when the server is down, and holding off until a location fix arrives. Each test
 * starts a fresh StubServer with the register handler installed and reads the app's
 * "dorrovio_Settings" preferences. Listener callbacks are kept as strings in events, and waitFor
 * pumps the main looper until a condition holds or its time runs out. stored() decrypts a stored
 * preference with KEY so that assertions can parse plain JSON. DeviceGeocoder replaces the
 * platform geocoder in one test to control which address a fix resolves to.
 */
package com.dorrovio.register;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dorrovio.utils.UtilsFunctions;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.RegisterServer;
import stubs.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterLibTest {
    /**
     * The tests assume that the values RegisterLib stores decrypt with this key; stored() passes
     * it to UtilsFunctions.decrypt.
     */
    private static final String KEY = "FrasesDorrovio16";
    private StubServer server;
    private Context context;
    private SharedPreferences prefs;
    /**
     * Callbacks in the order they arrive, as "onError <message>" or "registerFinish"; tests read
     * the last entry or compare the whole list.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new StubServer().useForApp();
        RegisterServer.install(server);
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("dorrovio_Settings", 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts a registration the way push, sps and NickCenter do (waiting for the location). */
    private RegisterLib start(String action, String version, String extra, String appHash, JSONObject extraData) {
        // Returns at once: the outcome arrives later through the listener, so callers must pump
        // the looper before reading events.
        RegisterLib lib = new RegisterLib(context);
        lib.setRegisterLibListener(new RegisterLibListener() {
            @Override public void onError(String error) { events.add("onError " + error); }
            @Override public void registerFinish() { events.add("registerFinish"); }
        });
        // With location permission granted, registration then holds until a fix arrives; the tests
        // without that permission see it finish without one.
        lib.setWaitUntilGPSAdquiredToRegister(true);
        if (extraData != null)
            lib.setExtraData(extraData);
        lib.register(action, version, extra, appHash);
        return lib;
    }

    /**
     * Counts events before starting so the wait ends on this call's callback; if none comes within
     * 20 s, it returns an older entry, or throws IndexOutOfBoundsException when events is still
     * empty.
     */
    private String register(String action, String version, String extra, String appHash, JSONObject extraData) {
        int before = events.size();
        start(action, version, extra, appHash, extraData);
        waitFor(20000, () -> events.size() > before);
        return events.get(events.size() - 1);
    }

    /**
     * The condition is checked before each pass, so one that is already true costs no sleep; the
     * final idle runs main-thread work queued as the condition became true.
     */
    private static void waitFor(long millis, java.util.function.BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String stored(String name) {
        // Stored values are encrypted, so this returns their plaintext for JSON parsing.
        return UtilsFunctions.decrypt(prefs.getString(name, null), KEY);
    }

    @Test
    public void registersForPushSpsAndNickCenter() throws Exception {
        // Phone permission on a device with no SIM or network: the country comes from the locale
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("registerFinish", register("push", "2.0492", "", "push-hash", null));
        assertEquals("registerFinish", register("sps", "4.1", "tipoA", "sps-hash", new JSONObject().put("userName", "Ana")));
        assertEquals("registerFinish", register("NickCenter", "1.0887", "", "nc-hash", new JSONObject().put("nick", "ana1")));

        // One register form per call, in call order: index 0 is push, 1 is sps and 2 is
        // NickCenter.
        List<Map<String, String>> sent = server.received(RegisterServer.PATH, "register");
        assertEquals(3, sent.size());
        assertEquals("push-hash", new JSONObject(sent.get(0).get("jsonApp")).getString("appHash"));
        assertEquals("robolectric", new JSONObject(sent.get(0).get("jsonDevice")).getString("model"));
        assertEquals("US", new JSONObject(sent.get(0).get("jsonDevice")).getString("country"));
        // For sps, the extra argument "tipoA" travels in jsonLibreria.extraData, while the JSON
        // given to setExtraData is sent separately as jsonExtra.
        assertEquals("tipoA", new JSONObject(sent.get(1).get("jsonLibreria")).getString("extraData"));
        assertEquals("Ana", new JSONObject(sent.get(1).get("jsonExtra")).getString("userName"));
        assertEquals("NickCenter", sent.get(2).get("accion"));

        // Device and geo data are stored once for all libraries, while app and library data are
        // stored per library under the suffixes Push, Sps and NickCenter.
        assertEquals("dev-1", new JSONObject(stored("jsonDevice")).getString("idDevice"));
        assertEquals("{}", stored("jsonGeo"));
        for (String lib : new String[]{"Push", "Sps", "NickCenter"}) {
            assertEquals(context.getPackageName(), new JSONObject(stored("jsonApp" + lib)).getString("package"));
            assertTrue(new JSONObject(stored("jsonLibreria" + lib)).has("version"));
        }
        // fechaActualizacion holds seconds since the epoch, as it is compared with
        // currentTimeMillis()/1000, so an age under 60 means it was written during this test.
        long age = System.currentTimeMillis() / 1000 - prefs.getLong("fechaActualizacion", 0);
        assertTrue(age >= 0 && age < 60);
    }

    @Test
    public void within15DaysUpdatesPreferencesInsteadOfRegistering() throws Exception {
        register("push", "2.0492", "", "push-hash", null);
        // Written straight to preferences; the next register call, made soon after the first, must
        // copy it into the stored jsonGeo without sending a second registration.
        prefs.edit().putString("dorrovio_city", "Sevilla").commit();
        assertEquals("registerFinish", register("push", "2.0492", "", "push-hash", null));
        assertEquals(1, server.received(RegisterServer.PATH, "register").size());
        assertEquals("Sevilla", new JSONObject(stored("jsonGeo")).getString("city"));

        // 16 days later the device registers again
        prefs.edit().putLong("fechaActualizacion", System.currentTimeMillis() / 1000 - 16 * 86400).commit();
        assertEquals("registerFinish", register("push", "2.0492", "", "push-hash", null));
        List<Map<String, String>> sent = server.received(RegisterServer.PATH, "register");
        assertEquals(2, sent.size());
        // The new registration carries the city saved earlier in preferences.
        assertEquals("Sevilla", new JSONObject(sent.get(1).get("jsonGeo")).getString("city"));
    }

    @Test
    public void registerWithStandInDownGivesOnError() {
        // With the server stopped the request fails; neither the app data nor the timestamp is
        // written, as the next two assertions check.
        server.stop();
        assertTrue(register("push", "2.0492", "", "push-hash", null).startsWith("onError"));
        assertFalse(prefs.contains("jsonAppPush"));
        assertFalse(prefs.contains("fechaActualizacion"));
    }

    @Test
    public void waitsForTheLocationTheHostGives() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start("push", "2.0492", "", "push-hash", null);
        // gpsActivo turning "si" shows the lib is waiting for a location; the 500 ms wait that
        // follows confirms that neither a callback nor a request comes before a fix.
        waitFor(20000, () -> "si".equals(prefs.getString("dorrovio_gpsActivo", null)));
        assertEquals("si", prefs.getString("dorrovio_gpsActivo", null));
        waitFor(500, () -> !events.isEmpty() || !server.received.isEmpty());
        assertTrue(events.isEmpty());
        assertTrue(server.received.isEmpty());

        // The fix's latitude, longitude and time (1700000000000 ms) are stored as strings, and the
        // register form's jsonGeo carries the latitude with gpsActivo "si".
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(37.3891);
        location.setLongitude(-5.9845);
        location.setTime(1700000000000L);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        waitFor(20000, () -> !events.isEmpty());

        assertEquals("[registerFinish]", events.toString());
        assertEquals("37.3891", prefs.getString("dorrovio_latitude", null));
        assertEquals("-5.9845", prefs.getString("dorrovio_longitude", null));
        assertEquals("1700000000000", prefs.getString("dorrovio_location_date", null));
        JSONObject geo = new JSONObject(server.received(RegisterServer.PATH, "register").get(0).get("jsonGeo"));
        assertEquals("37.3891", geo.getString("latitude"));
        assertEquals("si", geo.getString("gpsActivo"));
    }

    /** The device's geocoder: answers the addresses a test sets (null, as some devices do, when it has none). */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so it outlives a single call; the test using this shadow sets it before each
         * fix() to decide what the lookup returns.
         */
        static List<Address> addresses;

        /**
         * Ignores the coordinates and maxResults and returns the list as set, even when it is
         * null.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    private void fix() {
        // Clearing gpsActivo and events first means the waits below react only to this run's
        // location start and this run's callback.
        prefs.edit().remove("dorrovio_gpsActivo").commit();
        events.clear();
        start("push", "2.0492", "", "push-hash", null);
        waitFor(20000, () -> "si".equals(prefs.getString("dorrovio_gpsActivo", null)));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(37.3891);
        location.setLongitude(-5.9845);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        waitFor(20000, () -> !events.isEmpty());
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void theFixIsGeocodedIntoTheStoredAddress() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With no address list the registration still finishes and no country is written.
        DeviceGeocoder.addresses = null;
        fix();
        assertEquals("[registerFinish]", events.toString());
        assertFalse(prefs.contains("dorrovio_country"));

        Address address = new Address(Locale.ENGLISH);
        address.setCountryName("Spain");
        address.setCountryCode("ES");
        address.setAdminArea("Andalusia");
        address.setLocality("Seville");
        // One address: its country name and admin area become dorrovio_country and dorrovio_state.
        DeviceGeocoder.addresses = Collections.singletonList(address);
        fix();
        assertEquals("[registerFinish]", events.toString());
        assertEquals("Spain", prefs.getString("dorrovio_country", null));
        assertEquals("Andalusia", prefs.getString("dorrovio_state", null));
    }
}
