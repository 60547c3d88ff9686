/*
 * Callback receiving app events with a caller code, event name and parameters.
 */
package com.dorrovio.sps.util;

import java.util.Map;

public interface SpsEventListener {
    void onAppEvent(String callerCode, String event, Map<String, String> params);
}
