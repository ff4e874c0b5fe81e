/*
 * Copies each profile file listed in the app's external directory into app-private storage under
 * the same name, then has the service reload input devices and shows a completion toast.
 */
package com.torrolix.and.keymapper.domain;

import android.content.Context;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.support.DeviceInfo;
import com.torrolix.and.keymapper.support.StreamUtils;
import com.torrolix.and.keymapper.ui.dialog.Toasts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ProfileImporter {
    private static String tag = ProfileImporter.class.getSimpleName();

    /**
     * When the directory is missing, nothing happens and no toast is shown. An IOException other
     * than FileNotFoundException propagates and stops the remaining copies.
     */
    public static void importProfiles(Context context) throws IOException {
        File dir = DeviceInfo.getAppDirectory(false);

        if (dir.exists()) {
            String[] fs = ProfileStore.listProfileFiles(dir);

            for (String ff : fs) {
                File source = new File(dir, ff);

                // Both streams are closed also when the target cannot be opened.
                try (FileInputStream input = new FileInputStream(source); FileOutputStream output = context.openFileOutput(ff, Context.MODE_PRIVATE)) {
                    StreamUtils.copyStream(input, output);
                } catch (FileNotFoundException exception) {
                    // files that cannot be opened are skipped
                }
            }

            // Devices are refreshed only when the importer runs with the service as its context.
            if (context instanceof KeyMapperService) {
                ((KeyMapperService) context).refreshInputDevices();
            }

            Toasts.showToast(R.string.setup_input_profile_import_finished);
        }
    }

    /**
     * Example: "tkm_pad.properties" is true, while "pad.properties" and null are false.
     */
    public static boolean isProfileFile(String name) {
        return name != null && name.endsWith(".properties") && name.startsWith("tkm_");
    }
}
