/*
 * Asks the system for a single runtime permission on an activity's behalf; the answer returns to
 * that activity under requestCode.
 */
package com.privalio.gpstracking.Utils;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

public abstract class PermissionUtils {

    public static void requestPermission(Activity activity, int requestCode, String permission, boolean finishActivity) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }
}
