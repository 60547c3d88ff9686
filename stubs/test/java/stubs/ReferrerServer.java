// Stand-in for the install-referrer server (/api_referrer.php): a plain stand-in. It records each
// report it receives and answers {"resultado":"OK"} (the app only logs the answer).
package stubs;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ReferrerServer {
    public static final String PATH = "/api_referrer.php";
    /** Every report received, in order. */
    public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public static ReferrerServer install(StubServer server) {
        final ReferrerServer referrer = new ReferrerServer();
        server.handle(PATH, form -> {
            referrer.received.add(form);
            return new JSONObject().put("resultado", "OK");
        });
        return referrer;
    }
}
