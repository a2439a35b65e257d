package com.evsanor.pressreader.android;

import java.util.Hashtable;

/**
 * Activity that hands the result of a runtime permission request to
 * {@link #onPermissionsChecked(Hashtable)}, keyed by permission name.
 */
public abstract class PermissionHelper extends AuthBaseActivity {

    /**
     * Called with each permission of the answered request and its grant result
     * ({@code PackageManager.PERMISSION_GRANTED} or {@code PERMISSION_DENIED}).
     */
    protected abstract void onPermissionsChecked(Hashtable<String, Integer> permissions);

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Hashtable<String, Integer> results = new Hashtable<>();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            results.put(permissions[i], grantResults[i]);
        }
        onPermissionsChecked(results);
    }

    public static boolean hasPermission(String permission) {
        return PressReaderApplication.instance.hasPermission(permission);
    }
}
