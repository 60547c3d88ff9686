/*
 * Holds the state names, feature names and property records for MRAID ads, and maps between their
 * integer codes and the string names that ad scripts use. Static lookups turn a support index or
 * an MRAID_STATE into its name by array position, so each array's order must stay aligned with the
 * matching constants or enum values. An instance tracks one ad's placement type and current state.
 * The nested classes carry orientation and resize settings, and each converts a string form to an
 * index by the same ordering rule.
 */
package com.dorrovio.sps.util.mraid;

import java.util.Arrays;

/**
 * Helper class for MRAID parameters.
 */
public class MraidVariables {

    /**
     * Indexed by MRAID_STATE.getValue(), so position 0 must be "loading" through position 4
     * "hidden"; reordering either this array or the enum values makes getState return the wrong
     * names.
     */
    private static final String[] stateNames = {"loading", "default", "expanded", "resized",
            "hidden"};


    /**
     * Indexed by the support constants below, e.g. supportCalendar (2) selects "calendar".
     */
    private static final String[] supportNames = {"sms", "tel", "calendar", "storePicture",
            "inlineVideo"};

    public static final int supportSms = 0;
    public static final int supportTel = 1;
    public static final int supportCalendar = 2;
    public static final int supportStorePicture = 3;
    public static final int supportInlineVideo = 4;

    /**
     * Starts as "inline" until setPlacementType replaces it; no check limits what string is
     * stored.
     */
    private String placementType = "inline";
    private MRAID_STATE mraidState;

    public MraidVariables() {
        // Every new instance begins in the loading state.
        mraidState = MRAID_STATE.stateLoading;
    }

    /**
     * An i outside 0 to 4 throws ArrayIndexOutOfBoundsException rather than returning a default.
     */
    public static String getMraidSupport(int i) {
        return MraidVariables.supportNames[i];
    }

    public static String getState(MRAID_STATE state) {
        return MraidVariables.stateNames[state.getValue()];
    }

    public MRAID_STATE getMraidState() {
        return mraidState;
    }

    public String getPlacementType() {
        return placementType;
    }

    public void setMraidState(MRAID_STATE mraidState) {
        this.mraidState = mraidState;
    }

    public void setPlacementType(String placementType) {
        this.placementType = placementType;
    }

    public static class MRAIDOrientationProperties {
        public static final int forceOrientationPortrait = 0;
        public static final int forceOrientationLandscape = 1;
        public boolean allowOrientationChange;
        public int forceOrientation;

        MRAIDOrientationProperties(boolean allow, int force) {
            allowOrientationChange = allow;
            forceOrientation = force;
        }

        public MRAIDOrientationProperties() {
            // The default allows orientation changes and forces 2, which forceOrientationString
            // reports as "none".
            this(true, 2);
        }

        /**
         * The list order matches the constants: "portrait" gives 0, "landscape" 1, "none" 2, and
         * any other string, including null or a different case such as "Portrait", falls back to
         * 2.
         */
        public static int forceOrientationFromString(String orientation) {
            int orientationIndex = Arrays.asList(
                    "portrait",
                    "landscape",
                    "none"
            ).indexOf(orientation);
            return (orientationIndex != -1) ? orientationIndex : 2;
        }

        public String forceOrientationString() {
            switch (forceOrientation) {
                case forceOrientationPortrait:
                    return "portrait";
                case forceOrientationLandscape:
                    return "landscape";
                case 2:
                    return "none";
                default:
                    // Reached only when forceOrientation has been set directly to a value other
                    // than 0, 1 or 2.
                    return "error";
            }
        }
    }

    public static class MRAIDResizeProperties {
        public static final int positionTopLeft = 0;
        public static final int positionTopCenter = 1;
        public static final int positionTopRight = 2;
        public static final int positionCenter = 3;
        public static final int positionBottomLeft = 4;
        public static final int positionBottomCenter = 5;
        public static final int positionBottomRight = 6;
        public int width;
        public int height;
        public int offsetX;
        public int offsetY;
        public int customClosePosition;
        public boolean allowOffscreen;

        MRAIDResizeProperties(int w, int h, int x, int y, int position, boolean offscreen) {
            width = w;
            height = h;
            offsetX = x;
            offsetY = y;
            customClosePosition = position;
            allowOffscreen = offscreen;
        }

        public MRAIDResizeProperties() {
            // The default is zero size and offsets, the close control at top-right, and off-screen
            // placement allowed.
            this(0, 0, 0, 0, positionTopRight, true);
        }

        /**
         * The list positions match the position constants, e.g. "center" gives 3; an unrecognized
         * or null name falls back to positionTopRight (2).
         */
        public int getCustomClosePosition(String position) {
            int positionIndex = Arrays.asList(
                    "top-left",
                    "top-center",
                    "top-right",
                    "center",
                    "bottom-left",
                    "bottom-center",
                    "bottom-right"
            ).indexOf(position);
            return (positionIndex != -1) ? positionIndex : positionTopRight;
        }
    }

    public enum MRAID_EVENTS {
        eventError,
        eventReady,
        eventSizeChange,
        eventStateChange,
        eventViewableChange,
    }

    /**
     * Each state's value is its index into stateNames, which getState relies on.
     */
    public enum MRAID_STATE {
        stateLoading(0),
        stateDefault(1),
        stateExpanded(2),
        stateResized(3),
        stateHidden(4);

        private int value;

        MRAID_STATE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
