/*
 * Records that a permission was requested by setting a boolean flag in AppSettings.
 */
package com.torrolix.and.keymapper.support;

public class PermissionRequests {
    private static final String logTag = PermissionRequests.class.getSimpleName();

    /**
     * Codes 9991 to 9994 map to the boot, Bluetooth, camera and storage flags; other codes are
     * ignored.
     */
    public static void markPermissionRequested(int requestCode) {
        if (requestCode == 9991)
            AppSettings.setBoolean("permission_request_boot", true);
        if (requestCode == 9993)
            AppSettings.setBoolean("permission_request_camera", true);
        if (requestCode == 9992)
            AppSettings.setBoolean("permission_requested_bt", true);
        if (requestCode == 9994)
            AppSettings.setBoolean("permission_requested_storage", true);
    }

}
