/*
 * Static helpers that convert between dp and pixels, read screen and status-bar sizes, map ad-type
 * codes and size names to labels and dp dimensions, strip comments from source text, and fetch a
 * page as text. The size helpers work together: getSpsSize yields a width and height in dp,
 * convertirDipEnPixels turns them into pixels, and sizeFitsOnScreen compares those pixels with
 * getMaximumWidth and getMaximumHeight. No state is shared; every method uses only its arguments
 * and the Context it is given.
 */
package com.dorrovio.sps.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class Functions {

    public static int convertirDipEnPixels(int dip, Context context) {

        Resources resources = context.getResources();

        // applyDimension multiplies by the display density and the cast truncates, so 3 dp at
        // density 1.5 gives 4.5, returned as 4.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dip, resources.getDisplayMetrics());
    }

    public static int convertirPixelsEnDip(int pixels, Context context) {

        final float scale = context.getResources().getDisplayMetrics().density;

        // Adding 0.5 before the cast rounds to nearest for non-negative input: 101 px at density
        // 2.0 gives 50.5 + 0.5, returned as 51.
        return (int) (pixels / scale + 0.5);

    }

    public static String eraseComments(String code) {
        // Trimming first means a "//" at the very start has no whitespace before it, so the
        // lookbehind below does not remove it.
        code = code.trim();
        int dbSlash = code.indexOf("//");
        int dbAsterisk = code.indexOf("/*");
        if (dbSlash != -1)
            code = code.replaceAll("(?<=\\s)//[^\\n\\r]*", "");
        if (dbAsterisk != -1)
            code = code.replaceAll("/\\*([^*]|[\\r\\n\\t]|(\\*+([^*/]|[\\r\\n\\t])))*\\*+/", "");

        return code;
    }



    public static String getAdType(String adType) {
        String type = "";
        // Any value other than "1", "2" or "3" falls through and yields ""; a null adType throws
        // NullPointerException here.
        if (adType.equalsIgnoreCase("1")) {
            type = "Banner";
        } else if (adType.equalsIgnoreCase("2")) {
            type = "Native";
        } else if (adType.equalsIgnoreCase("3")) {
            type = "Video";
        }

        return type;
    }
    /**
     * Network read on the calling thread. Each line comes back ended by '\n', so a line comment
     * ends where it did in the page. On any exception the error is printed and "" is returned.
     */
    public static String getHTMLRawCode(String url){
        StringBuilder content = new StringBuilder();
        BufferedReader bufferedReader = null;
        try{
            URL urlObject = new URL(url);
            bufferedReader = new BufferedReader(new InputStreamReader(urlObject.openStream()));

            // The initial "" is overwritten by the first readLine before it is used.
            String line = "";
            while( (line = bufferedReader.readLine()) != null ){
                content.append(line).append('\n');
            }
        }catch(Exception e){
            e.printStackTrace();
            // Clearing the builder discards lines read before the failure, so a partial read never
            // comes back as part of the result.
            content.setLength(0);
        }finally{
            // A failure to close is only printed; content read in full is still returned.
            try{
                if (bufferedReader != null)
                    bufferedReader.close();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return content.toString();
    }

    /**
     * Suppresses the lint warning on the version check, which stays for devices below API 17.
     */
    @SuppressLint("ObsoleteSdkInt")
    public static int getMaximumHeight(Context context) {
        int height = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point point = new Point();
            // getRealSize gives the full panel size, including system bars; the older getSize
            // excludes them, so the result can be smaller on those devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(point);
            } else {
                display.getSize(point);
            }
            height = point.y;
        }
        // Stays 0 when no WindowManager is returned.
        return height;
    }

    @SuppressLint("ObsoleteSdkInt")
    public static int getMaximumWidth(Context context) {
        int width = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point point = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(point);
            } else {
                display.getSize(point);
            }
            // Same lookup as getMaximumHeight, but takes the x side of the point.
            width = point.x;
        }
        return width;
    }

    // Returns {width, height} in dp for the given size name, or {0, 0} if unknown.
    public static int[] getSpsSize(String spsSize) {
        int width = 0, height = 0;
        // A switch on a String throws NullPointerException for a null name; the match is
        // case-sensitive.
        switch (spsSize) {
            case "IMAGE_SMALL_BANNER":
                width = 120;
                height = 20;
                break;
            case "IMAGE_SMALL_HIGH_BANNER":
                width = 120;
                height = 30;
                break;
            case "IMAGE_MEDIUM_BANNER":
                width = 168;
                height = 28;
                break;
            case "IMAGE_MEDIUM_HIGH_BANNER":
                width = 168;
                height = 42;
                break;
            case "IMAGE_LARGE_BANNER":
                width = 216;
                height = 36;
                break;
            case "IMAGE_LARGE_HIGH_BANNER":
                width = 216;
                height = 54;
                break;
            case "SMALL_BANNER":
                width = 300;
                height = 75;
                break;
            // Gives the same 300x75 as SMALL_BANNER, just as TABLET_POP_UP and
            // SKYSCRAPER_HORIZONTAL share 550x480.
            case "HIGH_BANNER":
                width = 300;
                height = 75;
                break;
            case "MOBILE_POP_UP":
                width = 300;
                height = 250;
                break;
            case "TABLET_FILM_STRIP":
                width = 300;
                height = 600;
                break;
            case "BANNER":
                width = 320;
                height = 50;
                break;
            case "SQUARE_BANNER":
                width = 320;
                height = 320;
                break;
            case "MOBILE_LARGE_BANNER":
                width = 320;
                height = 300;
                break;
            case "MOBILE_LARGE_POP_UP":
                width = 320;
                height = 350;
                break;
            case "TABLET_LARGE_BANNER":
                width = 320;
                height = 480;
                break;
            case "TABLET_BANNER":
                width = 480;
                height = 80;
                break;
            case "TABLET_POP_UP":
                width = 550;
                height = 480;
                break;
            case "SKYSCRAPER_HORIZONTAL":
                width = 550;
                height = 480;
                break;
        }
        return new int[]{width, height};
    }

    public static int getStatusBarHeight(Context context) {
        ContextWrapper contextWrapper = new ContextWrapper(context);
        // Looks up the platform's own dimension by name; getIdentifier returns 0 when it is not
        // found, which leaves the result at 0.
        int resourceId = contextWrapper.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int result = 0;
        if (resourceId > 0) {
            result = contextWrapper.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int px2dip(int px, Context context) {
        // Integer arithmetic truncates: 101 px at 320 dpi gives 16160 / 320 = 50, where
        // convertirPixelsEnDip rounds the same input to 51.
        return px * 160 / context.getResources().getDisplayMetrics().densityDpi;
    }

    public static boolean sizeFitsOnScreen(int widthDip, int heightDip, Context context){
        // Both sides are compared in pixels against the full screen size; at density 2.0, a 320x50
        // dp size becomes 640x100 px and fits a 720x1280 screen.
        return convertirDipEnPixels(widthDip, context) <= Functions.getMaximumWidth(context) && convertirDipEnPixels(heightDip, context) <= Functions.getMaximumHeight(context);
    }
}
