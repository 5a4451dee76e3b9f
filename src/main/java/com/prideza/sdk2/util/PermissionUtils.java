/*
 * Asks once for fine location and external-storage write access when either is missing, reporting
 * the outcome to the activity under the given request code.
 */
package com.prideza.sdk2.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionUtils {

    /**
     * Permissions requested at runtime
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * request permission
     *
     * @param activity    Activity
     * @param requestCode int code for request
     */
    public static void requestPermission(Activity activity, int requestCode) {
        // Runtime permission checks exist only from API 23; older versions grant these permissions
        // at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        for (String permission : PERMISSIONS) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // A single missing permission triggers a request for the whole array, and return
                // prevents duplicate requests.
                activity.requestPermissions(PERMISSIONS, requestCode);
                return;
            }
        }
    }
}
