/*
 * Static helpers for runtime permissions. askPermission either runs the granted action or asks the
 * system. onRequestPermissionsResult turns the system's answer into one of two runnables.
 * showPermissionDialog sends the user to the app's settings page after a refusal. The activity
 * must forward its own onRequestPermissionsResult, with a check of the request code, for the
 * second step to happen.
 */
package com.zentenia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

import com.belrivio.face.aging.R;

public class PermissionUtils {
    /**
     * Runs onGranted (when given) if every permission is held; otherwise requests them, and the
     * answer comes to the activity's onRequestPermissionsResult with requestCode.
     */
    public static void askPermission(Activity activity, String[] permissions, int requestCode, Runnable onGranted) {
        // One missing permission is enough. The whole array is requested again, including
        // permissions already held, and the method returns so onGranted does not run now.
        for (String permission : permissions) {
            // checkPermission exists on every API level; below 23 permissions are granted at install.
            if (activity.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(permissions, requestCode);
                return;
            }
        }
        if (onGranted != null)
            onGranted.run();
    }

    /**
     * Does nothing unless the result belongs to this request. An empty result (the request was
     * interrupted) counts as refused.
     */
    public static void onRequestPermissionsResult(boolean isThisRequest, int[] grantResults, Runnable onGranted, Runnable onDenied) {
        if (!isThisRequest)
            return;
        // Starts true only for a non-empty array, and any entry that is not granted clears it. For
        // example, [GRANTED, DENIED] runs onDenied, while [GRANTED, GRANTED] runs onGranted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED)
                granted = false;
        }
        Runnable next = granted ? onGranted : onDenied;
        if (next != null)
            next.run();
    }

    /** Says the permission was not granted; OK opens the app's page in the system settings. */
    public static void showPermissionDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.permission_not_granted)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A package: URI with this app's package name opens the settings page for
                        // this app.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
