// Stand-in host for the app's servers: one in-process HTTP server on 127.0.0.1 that speaks the
// wire format of com.dorrovio.utils.Connexion (POST "data=" + Base64(AES(form)) in, Base64(AES(JSON))
// out, key "FrasesDorrovio16") and serves plain files. Each stand-in adds its path to it.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    public static final String KEY = "FrasesDorrovio16";

    public interface Handler {
        JSONObject answer(Map<String, String> form) throws Exception;
    }

    private final HttpServer server;
    /** Every form received, in order, with its path under the key "path". */
    public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points every server address of the app at this server (the paths stay). */
    public StubServer useForApp() {
        System.setProperty("frases.servers", base());
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public List<Map<String, String>> received(String path, String tarea) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (received) {
            for (Map<String, String> form : received)
                if (path.equals(form.get("path")) && (tarea == null || tarea.equals(form.get("tarea"))))
                    found.add(form);
        }
        return found;
    }

    public void handle(final String path, final Handler handler) {
        server.createContext(path, exchange -> {
            try {
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                boolean encrypted = body.startsWith("data=");
                Map<String, String> form = parseForm(encrypted ? crypt(Cipher.DECRYPT_MODE, URLDecoder.decode(body.substring(5), "UTF-8")) : body);
                form.put("path", path);
                received.add(form);
                JSONObject answer = handler.answer(form);
                String json = answer == null ? "{}" : answer.toString();
                reply(exchange, 200, encrypted ? crypt(Cipher.ENCRYPT_MODE, json) : json, "text/plain");
            } catch (Exception e) {
                reply(exchange, 500, String.valueOf(e), "text/plain");
            }
        });
    }

    public void serve(String path, final byte[] content, final String contentType) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        });
    }

    private static void reply(HttpExchange exchange, int status, String text, String type) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parseForm(String query) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    /** AES/CBC/PKCS5 with a zero IV and the shared key; Base64 (line breaks allowed) on the text side. */
    public static String crypt(int mode, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(new byte[16]));
        if (mode == Cipher.ENCRYPT_MODE)
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
