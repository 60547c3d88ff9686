// Stand-in for the push API (/apis/api_push_v3.php): a plain stand-in that keeps the device tokens
// it is given and answers pushlibRegistrarToken, pushlibCambioToken, pushlibActualizarDatosTerminal
// and sendLog; it commands no devices. StubServer records every request it receives.
package stubs;

import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PushServer {
    public static final String PATH = "/apis/api_push_v3.php";
    /** The one installed last (StartApp.startServers installs it). */
    public static volatile PushServer installed;
    /** Tokens registered now. */
    public final Set<String> tokens = new LinkedHashSet<>();
    /** While true the API answers every request with HTTP 500, as a server that is down. */
    public volatile boolean down;

    public static PushServer install(StubServer server) {
        final PushServer push = new PushServer();
        server.handle(PATH, form -> push.answer(form));
        return installed = push;
    }

    synchronized JSONObject answer(Map<String, String> form) throws Exception {
        if (down)
            throw new IllegalStateException("push API down");
        String tarea = String.valueOf(form.get("tarea"));
        JSONObject reply = new JSONObject();
        if (tarea.equals("pushlibRegistrarToken"))
            return reply.put("resultado", tokens.add(form.get("token")) ? "REGISTERED" : "UPDATED");
        if (tarea.equals("pushlibCambioToken")) {
            tokens.remove(form.get("tokenAntiguo"));
            tokens.add(form.get("tokenNuevo"));
            return reply.put("resultado", "OK");
        }
        if (tarea.equals("pushlibActualizarDatosTerminal"))
            return reply.put("resultado", tokens.contains(form.get("token")) ? "OK" : "UNKNOWN");
        if (tarea.equals("sendLog"))
            return reply;
        return reply.put("error", "si").put("errorDescripcion", "tarea desconocida");
    }
}
