package com.midalia.hellodistillerremotecontrol;

import android.Manifest.permission;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

/**
 * The storage permissions MainActivity asks for on the first test connection, for the settings
 * file and the log.
 */
public class PermissionUtils {
    private static final String[] PERMISSIONS_STORAGE = {
            permission.READ_EXTERNAL_STORAGE,
            permission.WRITE_EXTERNAL_STORAGE,
    };

    public static boolean hasPermissions(Activity activity) {
        for (String p : PERMISSIONS_STORAGE)
            if (ActivityCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    public static void requestPermissions(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, requestCode);
    }
}
