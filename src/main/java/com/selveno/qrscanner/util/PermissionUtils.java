/*
 * Static helpers around AndroidX runtime-permission checks and requests, plus the app-settings
 * screen and a readable permission label, which are needed when a permission has been denied.
 */
package com.selveno.qrscanner.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The outcome arrives in the activity's onRequestPermissionsResult with the same requestCode.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * True when the user has denied the permission before without choosing not to be asked again;
     * false before any request has been made.
     */
    public static boolean shouldShowRational(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Opens the system's details screen of this app, where its permissions can be granted.
     */
    public static void goToAppSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }

    /**
     * The system's label for the permission, or its name where the system has none.
     */
    public static String getPermissionLabel(String permission, PackageManager packageManager) {
        // For android.permission.CAMERA this gives the label the system shows; a name the system
        // does not know comes back unchanged.
        try {
            return packageManager.getPermissionInfo(permission, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return permission;
        }
    }
}
