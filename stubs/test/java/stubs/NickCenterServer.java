// Stand-in for the NickCenter sign-in server (/apis/api_movil_nc_v5.php): a plain stand-in. It
// answers initialCheck, the register/login/rescue forms (requestAppFields), Loggerin, registerUser,
// updateUser, requestPassword and sendLog, and keeps the users registered through it in memory.
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class NickCenterServer {
    public static final String PATH = "/apis/api_movil_nc_v5.php";
    public static final String EMPTY = "Este campo es obligatorio";
    public static final String WRONG_LOGIN = "Usuario o clave incorrectos";
    public static final String TAKEN = "Ese e-mail ya esta registrado";
    public static final String UNKNOWN_EMAIL = "Ese e-mail no esta registrado";
    public static final String PASSWORD_SENT = "Te hemos enviado la clave por e-mail";
    /** initialCheck answers nc_activo "S" while true, "N" otherwise. */
    public volatile boolean active = true;
    /** E-mail -> the registration form as sent (Email, Password, Nick, ...) plus nc_falta. */
    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();

    public static NickCenterServer install(StubServer server) {
        final NickCenterServer nickCenter = new NickCenterServer();
        server.handle(PATH, form -> nickCenter.answer(form));
        return nickCenter;
    }

    synchronized JSONObject answer(Map<String, String> form) throws Exception {
        String tarea = String.valueOf(form.get("tarea"));
        switch (tarea) {
            case "initialCheck":
                return new JSONObject().put("nc_activo", active ? "S" : "N");
            case "requestAppFields":
                return fields(form.get("lugar"));
            case "Loggerin":
                Map<String, String> user = find(form.get("user"));
                if (user == null || !user.get("Password").equals(form.get("pass")))
                    return failure(WRONG_LOGIN);
                return new JSONObject().put("usuario", usuario(user));
            case "registerUser":
                if (users.containsKey(form.get("Email")))
                    return failure(TAKEN);
                Map<String, String> added = new LinkedHashMap<>(form);
                added.put("nc_falta", String.valueOf(System.currentTimeMillis() / 1000));
                users.put(form.get("Email"), added);
                return new JSONObject().put("usuario", usuario(added));
            case "updateUser":
                Map<String, String> known = users.get(form.get("Email"));
                if (known == null)
                    return failure(UNKNOWN_EMAIL);
                known.putAll(form);
                return new JSONObject().put("usuario", usuario(known));
            case "requestPassword":
                if (!users.containsKey(form.get("Email")))
                    return failure(UNKNOWN_EMAIL);
                return new JSONObject().put("error", "no").put("errorTxt", encode(PASSWORD_SENT));
            case "sendLog":
                return new JSONObject();
            default:
                return failure("tarea desconocida");
        }
    }

    private Map<String, String> find(String user) {
        for (Map<String, String> known : users.values())
            if (known.get("Email").equals(user) || user.equals(known.get("Nick")))
                return known;
        return null;
    }

    private static JSONObject failure(String text) throws Exception {
        return new JSONObject().put("error", "si").put("errorTxt", encode(text));
    }

    private static JSONObject usuario(Map<String, String> user) throws Exception {
        JSONObject u = new JSONObject().put("nc_regid", "nc-" + user.get("Email").hashCode())
                .put("nc_email", encode(user.get("Email"))).put("nc_falta", user.get("nc_falta"));
        for (String flag : new String[]{"Nombre", "Apellidos", "Nick", "FNacimiento", "Telefono", "Idioma", "Sexo", "Pais", "Fmod", "Avatar", "Comunicacion", "Cesion"})
            u.put("existeNC" + flag, "N");
        if (user.get("Nick") != null && !user.get("Nick").isEmpty())
            u.put("existeNCNick", "S").put("nc_nick", user.get("Nick"));
        if (user.get("FNacimiento") != null && !user.get("FNacimiento").isEmpty())
            u.put("existeNCFNacimiento", "S").put("nc_fnacimiento", user.get("FNacimiento"));
        // The apps the user has signed in to: this one, last entered when the account was made.
        return u.put("apps", new JSONArray().put(new JSONObject().put("nc_appNombre", "Frases").put("nc_fultacceso", user.get("nc_falta"))));
    }

    /** The forms: register "r", login "l", anything else rescue "p". */
    private static JSONObject fields(String lugar) throws Exception {
        JSONArray campos = new JSONArray();
        if ("r".equals(lugar)) {
            campos.put(campo(1, 0, "Cabecera", "cabecera", "Crear cuenta", "N"));
            campos.put(campo(2, 3, "Email", "email", "E-mail", "S").put("errores", errores("El e-mail no es valido")));
            campos.put(campo(3, 4, "Password", "password", "Clave", "S").put("errores", errores("La clave no puede llevar | ni :")));
            campos.put(campo(4, 5, "Nick", "nick", "Nick", "S").put("errores", errores("El nick no es valido")));
            campos.put(campo(5, 6, "Avatar", "imagen", "Foto", "N"));
            campos.put(campo(6, 7, "Telefono", "telefono", "Telefono", "N"));
            campos.put(campo(7, 8, "FNacimiento", "fecha", "Fecha de nacimiento", "N"));
            campos.put(campo(8, 0, "Aceptar", "boton", "Registrarme", "N"));
            campos.put(campo(9, 0, "Entrar", "boton", "Ya tengo cuenta", "N"));
        } else if ("l".equals(lugar)) {
            campos.put(campo(1, 0, "Cabecera", "cabecera", "Entrar", "N"));
            campos.put(campo(2, 3, "Email", "email", "E-mail", "S").put("errores", errores("El e-mail no es valido")));
            campos.put(campo(3, 4, "Password", "password", "Clave", "S")); // no error texts: the form names the field
            campos.put(campo(4, 0, "Aceptar", "boton", "Entrar", "N"));
            campos.put(campo(5, 0, "Registrarse", "boton", "Crear cuenta", "N"));
            campos.put(campo(6, 0, "Recuperar", "boton", "He olvidado la clave", "N"));
        } else {
            lugar = "p";
            campos.put(campo(1, 0, "Cabecera", "cabecera", "Recuperar clave", "N"));
            campos.put(campo(2, 3, "Email", "email", "E-mail", "S").put("errores", errores("El e-mail no es valido")));
            campos.put(campo(3, 0, "Aceptar", "boton", "Enviar", "N"));
            campos.put(campo(4, 0, "Volver", "boton", "Volver", "N"));
        }
        JSONObject ajustes = new JSONObject()
                .put("TraduccionesGenerales", new JSONArray().put(new JSONObject().put("nc_nombre", "ok").put("nc_texto", "OK")))
                .put("AppAjustes", new JSONObject().put("nc_mostrarlogo" + lugar, "N"));
        return new JSONObject().put("lugar", lugar).put("ajustes", ajustes).put("campos", campos);
    }

    private static JSONObject campo(int id, int idTipo, String nombre, String tipo, String texto, String requerido) throws Exception {
        return new JSONObject().put("id", id).put("id_tipo", idTipo).put("nombre", nombre).put("tipo", tipo)
                .put("oblivisible", requerido).put("texto", encode(texto)).put("visible", "S").put("requerido", requerido);
    }

    private static JSONArray errores(String invalid) throws Exception {
        return new JSONArray().put(new JSONObject().put("nc_cetexto", encode(EMPTY)).put("nc_cetipoerror", "vacio"))
                .put(new JSONObject().put("nc_cetexto", encode(invalid)).put("nc_cetipoerror", "error"));
    }

    private static String encode(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }
}
