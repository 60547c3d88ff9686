// Stand-in for the sps ad servers (/apis/api_sps.php and /apis/api_response.php; the registry's
// updatePreferences is answered by RegisterServer): a plain stand-in. It answers privacyPolicy (a
// popup only when a test hands one in), cogerAd (an HTML/MRAID ad built from the request),
// sendData, checkPrivacyPolicy and sendLog; StubServer records what it received.
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

public class AdsServer {
    public static final String ADS = "/apis/api_sps.php";
    public static final String RESPONSES = "/apis/api_response.php";
    /** Privacy popups to send with the next privacyPolicy answers (a test adds them). */
    public final JSONArray popups = new JSONArray();
    /** The one installed last (by StartApp.startServers()). */
    public static volatile AdsServer installed;
    private int ads = 0;

    public static AdsServer install(StubServer server) {
        final AdsServer stand = new AdsServer();
        server.handle(ADS, form -> stand.answer(form));
        server.handle(RESPONSES, form -> new JSONObject());
        return installed = stand;
    }

    synchronized JSONObject answer(Map<String, String> form) throws Exception {
        JSONObject reply = new JSONObject();
        String tarea = String.valueOf(form.get("tarea"));
        if (tarea.equals("privacyPolicy"))
            return popups.length() == 0 ? reply.put("mostrarPrivacy", "no")
                    : reply.put("mostrarPrivacy", "si").put("popups", popups);
        if (!tarea.equals("cogerAd"))
            return reply;
        JSONObject imp = new JSONObject(form.get("jsonImp"));
        JSONObject banner = new JSONObject(form.get("jsonBanner"));
        String space = imp.optString("tagid", "0");
        int n = ++ads;
        String html = "<div id=\"ad\" style=\"width:" + banner.optInt("w", 320) + "px;height:"
                + banner.optInt("h", 50) + "px\" onclick=\"mraid.open('http://127.0.0.1/ad/" + n
                + "')\">Ad " + n + " for " + space + "</div>";
        return reply.put("spsactivado", "si").put("existeAds", "si").put("tipoUrlOrData", "data")
                .put("urlOrData", html).put("intersial", false).put("adType", "1")
                .put("sesion", "ses-" + n).put("checksum", "chk-" + n).put("unicheck", "uni-" + n)
                .put("idUnico", "ad-" + n).put("idRed", "red-1");
    }
}
