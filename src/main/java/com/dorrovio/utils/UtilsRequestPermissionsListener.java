/*
 * Four outcomes that UtilsRequestPermissions reports for a permission check.
 */
package com.dorrovio.utils;

public interface UtilsRequestPermissionsListener {
    void onPermissionGranted();
    void onPermissionPreviouslyDenied();
    void onPermissionDisabled();
    void onPermissionRequest();
}
