package com.dorrovio.sps.util.mraid;

import com.dorrovio.sps.util.SpsEventListener;
import com.dorrovio.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MraidParser {
    private SpsEventListener listener;

    /**
     * Parse an MRAID command.
     * <p>This method parses an MRAID command, removes the mraid:// protocol specification,
     * extracting the name value pairs from it and returning a Map containing the parameter
     * values.</p>
     * <p>If the mraid command is not known or if a required parameter is missing, the returned
     * Map will be null.</p>
     *
     * @param mraidCommand The mraid:// formatted valid MRAID command.
     * @return Map containing the command and all its parameter values, or null if the command
     * is invalid.
     */
    private Map<String, String> parseCommand(String mraidCommand) {
        String command = mraidCommand.substring(8);
        Map<String, String> params = new HashMap<>();
        int queryStart = command.indexOf('?');
        if (queryStart != -1) {
            String query = command.substring(queryStart + 1);
            command = command.substring(0, queryStart);
            String nameValuePairs[] = query.split("&");
            for (String nameValuePair : nameValuePairs) {
                // Splits on the first '=' only, so "a=b=c" yields name "a" and value "b=c". Values
                // stay URL-encoded here, and the url handlers decode them later. A part without
                // '=' (a bare flag, or the empty query of "close?") carries no parameter.
                int delimiter = nameValuePair.indexOf('=');
                if (delimiter == -1)
                    continue;
                String name = nameValuePair.substring(0, delimiter);
                String value = nameValuePair.substring(delimiter + 1);
                // A repeated name keeps its last value.
                params.put(name, value);
            }
        }

        // An unknown verb and a missing required parameter both give null.
        if (isKnownCommand(command)) {
            if (checkParams(command, params)) {
                // Everything checks out, parsing done.
                Map<String, String> result = new HashMap<>();
                result.put("command", command);
                // Added after the verb, so a query parameter named "command" replaces it.
                result.putAll(params);
                return result;
            }
        }
        return null;
    }

    /**
     * Check for the existence of required parameters.
     *
     * @param command The command that will be executed.
     * @param params  The parameter Map that was extracted from the query string.
     * @return True if required parameters were found for the command, false otherwise.
     */
    private boolean checkParams(String command, Map<String, String> params) {
        switch (command) {
            case "setOrientationProperties":
                return params.containsKey("allowOrientationChange") &&
                        params.containsKey("forceOrientation");
            case "useCustomClose":
                return params.containsKey("useCustomClose");
            case "setResizeProperties":
                return params.containsKey("width") &&
                        params.containsKey("height") &&
                        params.containsKey("offsetX") &&
                        params.containsKey("offsetY") &&
                        params.containsKey("customClosePosition") &&
                        params.containsKey("allowOffscreen");
            case "open":
            case "playVideo":
            case "storePicture":
                return params.containsKey("url");
            case "createCalendarEvent":
                return params.containsKey("eventJSON");
        }

        // Verbs with no case here (close, expand, resize) need no parameters. Unknown verbs never
        // reach this method because isKnownCommand is checked first.
        return true;
    }

    /**
     * Check whether an MRAID command is known.
     * <p>
     * The command verb check is case sensitive!
     *
     * @param command The MRAID command to check
     * @return True if the verb part of the MRAID command is known, false otherwise.
     */
    private boolean isKnownCommand(String command) {
        // getState is not listed, so runMraidCommand never reaches it. Matching is exact and case
        // sensitive.
        String[] knownCommands = {"close", "createCalendarEvent", "expand", "open",
                "playVideo", "resize", "setOrientationProperties", "setResizeProperties",
                "storePicture", "useCustomClose"};

        return Arrays.asList(knownCommands).contains(command);
    }

    /**
     * Close the MRAID ad.
     * <p>Triggers the spsEventListener event onAppEvent with the 'close' event.</p>
     */
    protected void close() {
        if (listener != null) {
            listener.onAppEvent("close", null, null);
        }
    }

    /**
     * Open the SDK Calendar app.
     * <p>Triggers the spsEventListener event onAppEvent with the 'createCalendarEvent' event.</p>
     *
     * @param eventJSON URL encoded event json object.
     */
    protected void createCalendarEvent(String eventJSON) {
        if (listener != null) {
            try {
                // UTF-8 is a charset every Java platform must support, so this catch is not
                // expected to run. Decoding also turns '+' into a space.
                String decodedJSON = URLDecoder.decode(eventJSON, "UTF-8");
                listener.onAppEvent("createCalendarEvent", decodedJSON, null);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expand the Application to full screen.
     * <p>Triggers the spsEventListener event onAppEvent with the 'expand' event.</p>
     */
    protected void expand(String url) {
        if (listener != null) {
            // expand is dispatched with the "url" value, which checkParams does not require, so it
            // may be null here. URLDecoder.decode throws on null, hence the separate branch.
            if (url == null) {
                listener.onAppEvent("expand", null, null);
            } else {
                try {
                    String decodedURL = URLDecoder.decode(url, "UTF-8");
                    listener.onAppEvent("expand", decodedURL, null);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Get the MRAID state.
     * <p>Triggers the spsEventListener event onAppEvent with the 'getState' event.</p>
     */
    protected void getState() {
        if (listener != null) {
            listener.onAppEvent("getState", null, null);
        }
    }

    /**
     * Open the URL in an new browser Application.
     * <p>Triggers the spsEventListener event onAppEvent with the 'open' event.</p>
     */
    protected void open(String url) {
        if (listener != null) {
            try {
                // checkParams requires "url" for open, so the value is non-null when this is
                // reached through runMraidCommand.
                String decodedURL = URLDecoder.decode(url, "UTF-8");
                listener.onAppEvent("open", decodedURL, null);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Logged whether or not a listener is registered.
        Logger.d("MraidParser-JS callback", "open");
    }

    /**
     * Play video from the provided URL.
     * <p>Triggers the spsEventListener event onAppEvent with the 'playVideo' event.</p>
     *
     * @param url The URL to retrieve the video from.
     */
    protected void playVideo(String url) {
        if (listener != null) {
            try {
                String decodedURL = URLDecoder.decode(url, "UTF-8");
                listener.onAppEvent("playVideo", decodedURL, null);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resize the Application to its appropriate bounds.
     * <p>Triggers the spsEventListener event onAppEvent with the 'resize' event.</p>
     */
    protected void resize() {
        if (listener != null) {
            listener.onAppEvent("resize", null, null);
        }
    }

    /**
     * Parse an mraid:// command and invoke the matching handler method by reflection.
     *
     * @param mraidCommand The mraid:// formatted command.
     */
    public void runMraidCommand(String mraidCommand) {
        Map<String, String> parsedCommand = parseCommand(mraidCommand);
        if (parsedCommand == null)
            return;
        String command = parsedCommand.get("command");

        String[] noParamCommands = {"close", "resize"};
        String[] oneParamCommands = {"createCalendarEvent", "expand", "open", "playVideo",
                "storePicture", "useCustomClose"};

        String[] twoParamCommands = {"setOrientationProperties", "setResizeProperties"};

        try {
            if (Arrays.asList(noParamCommands).contains(command)) {
                // Handlers are found by name, so each method must be named exactly as its verb and
                // keep the signature its list implies. getClass() is the runtime class and
                // getDeclaredMethod does not search superclasses, so a subclass must declare these
                // methods itself for the lookup to succeed.
                Method commandMethod = getClass().getDeclaredMethod(command);
                commandMethod.invoke(this);
            } else if (Arrays.asList(oneParamCommands).contains(command)) {
                Method commandMethod = getClass().getDeclaredMethod(command, String.class);
                String paramKey;
                switch (command) {
                    case "createCalendarEvent":
                        paramKey = "eventJSON";
                        break;
                    case "useCustomClose":
                        paramKey = "useCustomClose";
                        break;
                    default:
                        paramKey = "url";
                        break;
                }
                // For expand this passes the "url" value, or null when absent.
                commandMethod.invoke(this, parsedCommand.get(paramKey));
            } else if (Arrays.asList(twoParamCommands).contains(command)) {
                // These handlers receive the whole parsed map as their one argument, including the
                // "command" entry.
                Method commandMethod = getClass().getDeclaredMethod(command, Map.class);
                commandMethod.invoke(this, parsedCommand);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Register the spsEventListener.
     *
     * @param eventListener An {@link SpsEventListener spsEventListener} implementation.
     */
    public void setEventListener(SpsEventListener eventListener) {
        listener = eventListener;
    }

    /**
     * Triggers the spsEventListener event onAppEvent with the 'setOrientationProperties' event.
     *
     * @param params The parsed command parameters.
     */
    protected void setOrientationProperties(Map<String, String> params) {
        if (listener != null) {
            // Map values are still URL-encoded.
            listener.onAppEvent("setOrientationProperties", null, params);
        }
    }

    /**
     * Triggers the spsEventListener event onAppEvent with the 'setResizeProperties' event.
     *
     * @param params The parsed command parameters.
     */
    protected void setResizeProperties(Map<String, String> params) {
        if (listener != null) {
            listener.onAppEvent("setResizeProperties", null, params);
        }
    }

    /**
     * Store the provided picture in the phone's persistent storage.
     *
     * @param url URL where the picture is.
     */
    protected void storePicture(String url) {
        if (listener != null) {
            try {
                String decodedURL = URLDecoder.decode(url, "UTF-8");
                listener.onAppEvent("storePicture", decodedURL, null);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Triggers the spsEventListener event onAppEvent with the 'useCustomClose' event.
     *
     * @param state The useCustomClose parameter value.
     */
    protected void useCustomClose(String state) {
        if (listener != null) {
            // The value is passed on still URL-encoded, unlike the url handlers.
            listener.onAppEvent("useCustomClose", state, null);
        }
    }

}
