/*
 * Imports a profile file opened through an intent. For content URIs it takes the provider's
 * display name; for other URIs it takes the last path segment. If that name passes
 * ProfileImporter's check, it copies the stream into the app's private file storage under the same
 * name. An existing profile with that name first raises an overwrite confirmation, whose accept
 * and reject callbacks either import or just finish. A null URI, a rejected name or any exception
 * ends in a failure toast.
 */
package com.torrolix.and.keymapper;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import com.torrolix.and.keymapper.domain.ProfileImporter;
import com.torrolix.and.keymapper.domain.ProfileStore;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.support.StreamUtils;
import com.torrolix.and.keymapper.ui.dialog.Dialogs;
import com.torrolix.and.keymapper.ui.dialog.Toasts;

import java.util.List;
import java.util.concurrent.Callable;

public class KeyMapperInputProfileImportActivity extends Activity {
    private static final String logTag = KeyMapperInputProfileImportActivity.class.getSimpleName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        try {
            if (intent == null) {
                // A null intent ends here without the failure toast, unlike the other failure
                // paths.
                return;
            }
            final Uri uri = intent.getData();

            if (uri != null) {
                String name = null;
                String scheme = uri.getScheme();
                // Content URIs are asked for their DISPLAY_NAME column; other schemes use the last
                // path segment instead.
                if (scheme.equals("content")) {
                    Cursor cursor = getContentResolver().query(uri,
                            new String[]{
                                    OpenableColumns.DISPLAY_NAME
                            },
                            null,
                            null,
                            null
                    );
                    try {
                        // On an empty cursor, moveToFirst returns false and getString throws,
                        // which sends control to the outer catch and the failure toast.
                        cursor.moveToFirst();
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (nameIndex >= 0) {
                            name = cursor.getString(nameIndex);
                        }
                    } finally {
                        // Closed in finally so the cursor is released even when reading the name
                        // throws.
                        cursor.close();
                    }
                } else {
                    List<String> segments = uri.getPathSegments();
                    if (segments.size() > 0) {
                        name = segments.get(segments.size() - 1);
                    }
                }

                // Copied to a final local so the anonymous Callable can capture it.
                final String fileName = name;

                // Built up front so it can either run directly or be handed to the confirm dialog
                // as the accept action.
                final Callable<String> importFileContent = new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return importFile();
                    }

                    private String importFile() throws Exception {
                        // MODE_PRIVATE writes into the app's files directory and replaces any
                        // existing file with the same name.
                        StreamUtils.copyStream(
                                getContentResolver().openInputStream(uri),
                                getApplicationContext().openFileOutput(fileName, MODE_PRIVATE)
                        );
                        // Recorded only after the copy succeeds; a failed copy throws before this
                        // line.
                        AppSettings.setLong("setup__profile_last_update", System.currentTimeMillis());
                        Toasts.showToastMessage("TKM profile import " + fileName);
                        // Closes the activity after either a direct import or an accepted
                        // overwrite.
                        finish();
                        return null;
                    }
                };

                // Names that fail the profile check fall through to the failure toast.
                if (ProfileImporter.isProfileFile(name)) {
                    if (ProfileStore.fileExists(name, getApplicationContext())) {
                        final Callable<String> closeActivity = new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                finish();
                                return null;
                            }
                        };
                        Dialogs.showConfirm("Duplicated name profile. Overwrite?",
                                importFileContent,
                                closeActivity,
                                null,
                                getApplicationContext()
                        );
                    } else {
                        // Called directly, so copy errors propagate to the outer catch and show
                        // the failure toast.
                        importFileContent.call();
                    }

                    // Returning skips the failure toast. In the confirm case, the dialog's
                    // callbacks finish the activity later.
                    return;
                }
            }
        } catch (final Exception e) {
            //Silent
        }
        // Reached for a null URI, a non-profile name or any exception caught above.
        Toasts.showToastMessage("TKM File import failed");
    }
}
