package com.dorrovio.sps.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the creative markup into a full HTML document that loads the MRAID bridge
 * (assets/mraid.js, resolved against the file:///android_asset/ base URL).
 */
public class HtmlParser {
    private static final String MRAID_SCRIPT = "<script src=\"mraid.js\"></script>";
    private static final Pattern HEAD_TAG = Pattern.compile("(?i)<head(\\s[^>]*)?>");
    private static final Pattern HTML_TAG = Pattern.compile("(?i)<html(\\s[^>]*)?>");

    /**
     * @return the document to load, or null when there is no markup.
     */
    public static String parseHTML(String html) {
        if (html == null || html.trim().isEmpty()) return null;

        Matcher head = HEAD_TAG.matcher(html);
        if (head.find()) {
            return html.substring(0, head.end()) + MRAID_SCRIPT + html.substring(head.end());
        }
        Matcher tag = HTML_TAG.matcher(html);
        if (tag.find()) {
            return html.substring(0, tag.end()) + "<head>" + MRAID_SCRIPT + "</head>"
                    + html.substring(tag.end());
        }
        return "<!DOCTYPE html><html><head>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + MRAID_SCRIPT
                + "</head><body style=\"margin:0;padding:0;\">" + html + "</body></html>";
    }
}
