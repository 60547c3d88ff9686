/*
 * Tests Connexion against a local StubServer. Each test posts a two-field form, pumps the
 * Robolectric main looper until the connexion reports it has finished, and then checks what its
 * listener recorded. setUp registers three paths: /sum answers with a JSON sum built from the
 * form, /broken has a handler that throws, and /plain serves text that was never encrypted. The
 * shared heard list collects listener callbacks as "id: response" or "onError ..." strings.
 */
package com.dorrovio.utils;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubs.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnexionTest {
    private StubServer server;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        // Answers from the request: the sum of a and b
        server.handle("/sum", form -> new JSONObject().put("sum", Integer.parseInt(form.get("a")) + Integer.parseInt(form.get("b"))));
        // The handler throws instead of answering. The error test expects this to reach the client
        // as an IO error, followed by a descargaTerminada that carries the error text.
        server.handle("/broken", form -> { throw new IllegalStateException("broken"); });
        // These bytes are not encrypted, so the client cannot decode them. The test expects the id
        // to arrive with the bare word "error".
        server.serve("/plain", "not encrypted".getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp, so each test works with a fresh one.
        server.stop();
    }

    /** Posts {a, b} with the shared key to the path; returns what the listener heard once the answer came. */
    private List<String> post(String path) throws Exception {
        // post returns this same field, so holding an earlier result does not keep it. The next
        // post clears it. The error test reads its first result completely before posting again.
        heard.clear();
        Connexion connexion = new Connexion(true, "FrasesDorrovio16");
        connexion.setConnexionListener(new ConnexionListener() {
            @Override public void descargaTerminada(String id, String response) { heard.add(id + ": " + response); }
            @Override public void onError(String descripcion) { heard.add("onError " + descripcion); }
        });
        connexion.setConnexionUrl(server.base() + path);
        HashMap<String, String> params = new HashMap<>();
        params.put("a", "40");
        params.put("b", "2");
        connexion.sendConnexion("suma", params);
        // Polls for up to 20 s. Idling the main looper runs the callbacks posted to it, and the 20
        // ms sleep gives the network thread real time to answer.
        for (long end = System.currentTimeMillis() + 20000; !connexion.getIfConexionFinished() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails here after the 20 s instead of returning a partial list.
        assertTrue(connexion.getIfConexionFinished());
        return heard;
    }

    @Test
    public void postsAesFormAndHandsDecryptedAnswer() throws Exception {
        // The params 40 and 2 are summed by the /sum handler to give {"sum":42}. The listener
        // hears that decrypted JSON under the id passed to sendConnexion.
        assertEquals("[suma: {\"sum\":42}]", post("/sum").toString());
        // Reads the form the server decoded, to check that field a arrived as "40".
        assertEquals("40", server.received("/sum", null).get(0).get("a"));
    }

    @Test
    public void serverErrorAndUnreadableAnswerReachErrorPath() throws Exception {
        List<String> error = post("/broken");
        // Exactly two callbacks are expected: onError first, then descargaTerminada with the error
        // text.
        assertEquals(2, error.size());
        assertTrue(error.get(0), error.get(0).startsWith("onError error - AsyncHttpPost --> IO Error"));
        assertTrue(error.get(1), error.get(1).startsWith("suma: error - AsyncHttpPost"));

        assertEquals("[suma: error]", post("/plain").toString());
    }
}
