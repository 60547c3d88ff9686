/*
 * A static logging front end that either forwards messages to Android's Log or, by default,
 * collects them in an in-memory JSON array. Each level method first drops messages ranked below
 * loggingLevel, then picks the output from logToJson. Collected entries are taken out with
 * getLogMesages, which hands over the current array and starts a new one.
 */
package com.dorrovio.utils;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Logger {

    /**
     * Ranks run from verbose (1) to none (6). A message is kept when the configured rank is less
     * than or equal to the message's rank, so none filters out every call.
     */
    public enum LOG_LEVEL {
        verbose(1), // Logs everything
        debug(2),
        info(3),
        warning(4),
        error(5),
        none(6);

        private int value;

        LOG_LEVEL(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * With this default, error (5), a debug call fails the test 5 <= 2 and is dropped, while e()
     * passes 5 <= 5.
     */
    private static LOG_LEVEL loggingLevel = LOG_LEVEL.error;
    private static String tag = "spslib";

    private static JSONArray jsonLogs = new JSONArray();
    /**
     * When true, messages go to jsonLogs instead of Log. setLoggingActive(true) switches output to
     * Log.
     */
    private static boolean logToJson = true;

    /**
     * Adds one {"msg","subTag","level"} entry. It is synchronized together with getLogMesages, so
     * an entry cannot fall between the swap of arrays. When the serialised array grows past 200000
     * bytes, the whole array is discarded, including the entry just added.
     */
    private static synchronized void appendJsonLog(String logMessage, String logTag, int logLevel) {
        try {
            JSONObject logJson = new JSONObject();
            logJson.put("msg", logMessage);
            logJson.put("subTag", logTag);
            logJson.put("level", logLevel);
            jsonLogs.put(logJson);

            // clear Logs
            if (jsonLogs.toString().getBytes().length > 200000)
                jsonLogs = new JSONArray();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The one-argument variants store the global tag as the subTag of the JSON entry.
     */
    public static void d(String message) {
        if (loggingLevel.getValue() <= LOG_LEVEL.debug.getValue()) {
            if (logToJson)
                appendJsonLog(message, tag, LOG_LEVEL.debug.getValue());
            else
                Log.d(tag, message);
        }
    }

    /**
     * The subtag variants keep the subtag as its own JSON field. When writing to Log, they use the
     * global tag and put the subtag in brackets, e.g. "[UtilLib - LocationGPS] text".
     */
    public static void d(String subTag, String message) {
        if (loggingLevel.getValue() <= LOG_LEVEL.debug.getValue()) {
            if (logToJson)
                appendJsonLog(message, subTag, LOG_LEVEL.debug.getValue());
            else
                Log.d(tag, "[" + subTag + "] " + message);
        }
    }

    public static void e(String message) {

        if (loggingLevel.getValue() <= LOG_LEVEL.error.getValue()) {
            if (logToJson)
                appendJsonLog(message, tag, LOG_LEVEL.error.getValue());
            else
                Log.e(tag, message);
        }
    }

    public static void e(String subTag, String message) {
        if (loggingLevel.getValue() <= LOG_LEVEL.error.getValue()) {
            if (logToJson)
                appendJsonLog(message, subTag, LOG_LEVEL.error.getValue());
            else
                Log.e(tag, "[" + subTag + "] " + message);
        }
    }

    /**
     * In JSON mode the throwable is kept only as its toString text after " ------ ", so no stack
     * trace is stored. Log.e receives the throwable itself.
     */
    public static void e(String subTag, String message, Throwable e) {
        if (loggingLevel.getValue() <= LOG_LEVEL.error.getValue()) {
            if (logToJson)
                appendJsonLog(message + " ------ " + e, subTag, LOG_LEVEL.error.getValue());
            else
                Log.e(tag, "[" + subTag + "] " + message, e);
        }
    }

    public static boolean getIfLogMesagesToJson() {
        return logToJson;
    }

    /**
     * Returns the entries collected so far and resets the buffer, so each entry is returned once.
     */
    public static synchronized JSONArray getLogMesages() {
        JSONArray singleLogs = jsonLogs;
        jsonLogs = new JSONArray();
        return singleLogs;
    }

    /**
     * The meaning is inverted: "active" means output to Log, that is, logToJson is false.
     */
    public static boolean getLoggingActive() {
        return !logToJson;
    }

    public static LOG_LEVEL getLoggingLevel() {
        return loggingLevel;
    }

    public static void i(String message) {
        if (loggingLevel.getValue() <= LOG_LEVEL.info.getValue()) {
            if (logToJson)
                appendJsonLog(message, tag, LOG_LEVEL.info.getValue());
            else
                Log.i(tag, message);
        }
    }

    public static void i(String subTag, String message) {
        if (loggingLevel.getValue() <= LOG_LEVEL.info.getValue()) {
            if (logToJson)
                appendJsonLog(message, subTag, LOG_LEVEL.info.getValue());
            else
                Log.i(tag, "[" + subTag + "] " + message);
        }
    }

    public static void setLoggingActive(boolean logginActive) {
        logToJson = !logginActive;
    }

    public static void setLoggingLevel(LOG_LEVEL loggingLevelParam) {
        loggingLevel = loggingLevelParam;
    }

    /**
     * The tag used for Log output and as the subTag of one-argument calls.
     */
    public static void setTag(String tagParam) {
        tag = tagParam;
    }

    public static void v(String message) {
        if (loggingLevel.getValue() <= LOG_LEVEL.verbose.getValue()) {
            if (logToJson)
                appendJsonLog(message, tag, LOG_LEVEL.verbose.getValue());
            else
                Log.v(tag, message);
        }
    }

    public static void v(String subTag, String message) {
        if (loggingLevel.getValue() <= LOG_LEVEL.verbose.getValue()) {
            if (logToJson)
                appendJsonLog(message, subTag, LOG_LEVEL.verbose.getValue());
            else
                Log.v(tag, "[" + subTag + "] " + message);
        }
    }

    public static void w(String message) {
        if (loggingLevel.getValue() <= LOG_LEVEL.warning.getValue()) {
            if (logToJson)
                appendJsonLog(message, tag, LOG_LEVEL.warning.getValue());
            else
                Log.w(tag, message);
        }
    }

    public static void w(String subTag, String message) {
        if (loggingLevel.getValue() <= LOG_LEVEL.warning.getValue()) {
            if (logToJson)
                appendJsonLog(message, subTag, LOG_LEVEL.warning.getValue());
            else
                Log.w(tag, "[" + subTag + "] " + message);
        }
    }
}
