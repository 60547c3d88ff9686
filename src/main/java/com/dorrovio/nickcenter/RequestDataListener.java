/*
 * Callbacks through which RequestData reports parsed server replies. For each task it calls a
 * success method or a failure method, and it uses onError for parse errors, transport errors and
 * tasks without a dedicated failure callback.
 */
package com.dorrovio.nickcenter;

import com.dorrovio.nickcenter.classes.NCFields;
import com.dorrovio.nickcenter.classes.NCUser;

import java.util.ArrayList;

import org.json.JSONObject;

interface RequestDataListener {

    /**
     * missingFields is true whenever the reply contains a missingFields key, whatever its value.
     */
    void collectedAppFields(ArrayList<NCFields> camposCustom, String lugar, JSONObject ajustes, Boolean missingFields);

    void correctLogin(NCUser user);

    void correctRegister(NCUser user);

    void correctUpdate(NCUser user);

    void dataHaveBeenSent();
    /**
     * Called when a login fails with the message "campos"; the user is built from the reply.
     */
    void incorrectFields(NCUser user, String camposError);

    void incorrectLogin(String error);

    void incorrectRegister(String error);

    void incorrectRequestPassword(JSONObject respuesta);

    void incorrectUpdate(String error);

    void onEmailChecked(JSONObject resultado);

    void onError(String error);

    void onInitialCheck(JSONObject resultado);

    void requestPassword(JSONObject respuesta);

    void versionChanged(JSONObject resultado);

}
