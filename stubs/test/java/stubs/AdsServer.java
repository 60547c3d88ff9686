// Stand-in for the sps ad servers (/apis/api_sps.php and /apis/api_response.php; the registry's
// updatePreferences is answered by RegisterServer): a plain stand-in. It answers privacyPolicy (a
// popup only when a test hands one in), cogerAd (an HTML/MRAID ad built from the request),
// sendData, checkPrivacyPolicy and sendLog; StubServer records what it received. A test may make
// the ad a page at an address (a URL ad), and may hold the answer of the HELD page until it lets
// it go, as a slow network would.
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class AdsServer {
    public static final String ADS = "/apis/api_sps.php";
    public static final String RESPONSES = "/apis/api_response.php";
    /** A page that answers once the test calls letGo(), or after 5 s; its text says which. */
    public static final String HELD = "/ad/held";
    /** When set, cogerAd answers a URL ad: the page at this address. */
    public volatile String adUrl;
    private final Semaphore go = new Semaphore(0);
    /** For each answer of HELD, in order: whether the test let it go (false: it waited 5 s in vain). */
    public final List<Boolean> held = Collections.synchronizedList(new ArrayList<Boolean>());
    /** Privacy popups to send with the next privacyPolicy answers (a test adds them). */
    public final JSONArray popups = new JSONArray();
    /** The one installed last (by StartApp.startServers()). */
    public static volatile AdsServer installed;
    private int ads = 0;

    public static AdsServer install(StubServer server) {
        final AdsServer stand = new AdsServer();
        server.handle(ADS, form -> stand.answer(form));
        server.handle(RESPONSES, form -> new JSONObject());
        server.handle(HELD, form -> {
            boolean letGo = stand.go.tryAcquire(5, TimeUnit.SECONDS);
            stand.held.add(letGo);
            return new JSONObject().put("letGo", letGo);
        });
        return installed = stand;
    }

    /** Lets one held answer of HELD go. */
    public void letGo() {
        go.release();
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
        return reply.put("spsactivado", "si").put("existeAds", "si").put("tipoUrlOrData", adUrl == null ? "data" : "url")
                .put("urlOrData", adUrl == null ? html : adUrl).put("intersial", false).put("adType", "1")
                .put("sesion", "ses-" + n).put("checksum", "chk-" + n).put("unicheck", "uni-" + n)
                .put("idUnico", "ad-" + n).put("idRed", "red-1");
    }
}
