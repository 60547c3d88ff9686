/*
 * Decides which of four outcomes a runtime-permission check reports, and leaves the actual request
 * to the listener. Below Android M, or when the permission is already held, it reports granted.
 * Otherwise a pending rationale means the permission was denied before. A per-request-code flag in
 * the "preference_permission" file then separates the first ask (onPermissionRequest) from later
 * ones (onPermissionDisabled). Activity checks and fragment checks keep separate flags.
 */
package com.dorrovio.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public class UtilsRequestPermissions {
    private static String tag = "UtilLib - UtilsRequestPermissions";

    // Check if runtime permission is supported or not.
    private static boolean isRuntimePermissionSupported() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return true;
        else
            return false;
    }

    // Checks if app is launched for first time
    private static boolean isFirstLaunch(Activity activity, int requestcode) {
        SharedPreferences sharedPreferences
                = activity.getSharedPreferences("preference_permission", activity.MODE_PRIVATE);
        // Flags are keyed by request code, not by permission name, so two permissions checked with
        // the same code share one flag. A missing key reads as true, meaning a first ask.
        return sharedPreferences.getBoolean("is_app_launched_first_time" + requestcode, true);
    }

    /**
     * The flag is cleared before the listener makes the request. Any later check with this code,
     * where the permission is still missing and no rationale is due, is then reported as disabled.
     */
    private static void markLaunched(Activity activity, int requestcode) {
        SharedPreferences sharedPreferences
                = activity.getSharedPreferences("preference_permission", activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("is_app_launched_first_time" + requestcode, false);
        editor.apply();
    }

    /**
     * Fragment counterpart of isFirstLaunch, using a separate key so that fragment and activity
     * checks do not share state.
     */
    private static boolean isFragmentFirstLaunch(Activity activity, int requestcode) {
        android.content.SharedPreferences sharedPreferences = activity.getSharedPreferences("preference_permission", android.content.Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("is_fragment_launched_first_time" + requestcode, true);
    }

    /**
     * Calls exactly one listener method per invocation. The listener must not be null.
     */
    public static void checkPermission(Activity activity, String permission, int requestcode, UtilsRequestPermissionsListener listener) {
        Logger.d(tag, "checkPermission");

        if (isRuntimePermissionSupported()) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                Logger.d(tag, "Permission already granted");
                listener.onPermissionGranted();
            } else {
                // This check comes before the first-ask flag. After a plain denial the system asks
                // for a rationale even though the flag is already cleared.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    // Permission previously denied.
                    listener.onPermissionPreviouslyDenied();
                } else {
                    // Reaching here means no rationale is due. On a first ask this is a new
                    // request; otherwise it is treated as a refusal the system will no longer
                    // prompt for.
                    if (isFirstLaunch(activity, requestcode)) {
                        // First Launch
                        Logger.d(tag, "ApplicationLaunchedFirstTime");
                        markLaunched(activity, requestcode);
                        listener.onPermissionRequest();
                        // Permission disabled by user.
                    } else {
                        Logger.d(tag, "onPermissionDisabled");
                        listener.onPermissionDisabled();
                    }
                }
            }
        } else
            listener.onPermissionGranted();
    }

    /**
     * Same decision for a fragment, made through its host activity and using the
     * "is_fragment_launched_first_time" flags.
     */
    public static void checkPermission_Fragment(Fragment fragment, String permission, final int requestcode, UtilsRequestPermissionsListener listener) {
        Logger.d(tag, "checkPermission");

        if (isRuntimePermissionSupported()) {
            // When the fragment is not attached, it returns without calling any listener method.
            if (fragment.getActivity() == null)
                return;

            if (ContextCompat.checkSelfPermission(fragment.getActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                Logger.d(tag, "Permission already granted");
                listener.onPermissionGranted();
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(), permission)) {
                    // Permission previously denied.
                    listener.onPermissionPreviouslyDenied();
                } else {
                    if (isFragmentFirstLaunch(fragment.getActivity(), requestcode)) {
                        // First Launch
                        Logger.d(tag, "ApplicationLaunchedFirstTime");
                        markFragmentLaunched(fragment.getActivity(), requestcode);
                        listener.onPermissionRequest();
                        // Permission disabled by user.
                    } else {
                        Logger.d(tag, "onPermissionDisabled");
                        listener.onPermissionDisabled();
                    }
                }
            }
        } else
            listener.onPermissionGranted();
    }

    /**
     * Fragment counterpart of markLaunched. It is likewise written before the listener requests
     * the permission.
     */
    private static void markFragmentLaunched(Activity activity, int requestcode) {
        android.content.SharedPreferences sharedPreferences = activity.getSharedPreferences("preference_permission", android.content.Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("is_fragment_launched_first_time" + requestcode, false);
        editor.apply();
    }
}
