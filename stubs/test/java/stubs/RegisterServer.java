// Stand-in for the device register server (/apis/api_register.php): a small working replacement.
// It records every registration and gives each device (model + manufacturer + app package) one id,
// the same id again when the same device registers again; it answers updatePreferences too.
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class RegisterServer {
    public static final String PATH = "/apis/api_register.php";
    /** Device key -> id given out. */
    public final Map<String, String> devices = new LinkedHashMap<>();

    public static RegisterServer install(StubServer server) {
        final RegisterServer register = new RegisterServer();
        server.handle(PATH, form -> register.answer(form));
        return register;
    }

    synchronized JSONObject answer(Map<String, String> form) throws Exception {
        JSONObject reply = new JSONObject();
        if ("updatePreferences".equals(form.get("tarea")))
            return reply.put("borrarHistorial", "no");
        if (!"register".equals(form.get("tarea")) || form.get("jsonDevice") == null)
            return reply.put("error", "si").put("errorDescripcion", "tarea desconocida");
        JSONObject device = new JSONObject(form.get("jsonDevice"));
        JSONObject app = new JSONObject(form.get("jsonApp"));
        String key = device.optString("model") + "|" + device.optString("manufacturer") + "|" + app.optString("package");
        if (!devices.containsKey(key))
            devices.put(key, "dev-" + (devices.size() + 1));
        return reply.put("resultado", "OK").put("idDevice", devices.get(key)).put("requestI", new JSONArray());
    }
}
