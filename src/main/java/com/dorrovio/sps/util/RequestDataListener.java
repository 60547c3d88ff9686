/*
 * Callbacks through which RequestData hands back parsed server replies per task, and errors.
 */
package com.dorrovio.sps.util;

import org.json.JSONObject;

public interface RequestDataListener {
    void privacyPolicy(JSONObject response);
    void updatePreferences(JSONObject response);
    void requestAdFinished(JSONObject jsonResponse);
    void onError(String error);
    void dataHaveBeenSent();
}
