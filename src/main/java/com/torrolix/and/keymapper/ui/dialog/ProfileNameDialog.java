/*
 * Asks for a profile name and an optional variant, prefilled by splitting the current profile name
 * with ProfileStore. The result is then either activated as a new profile or saved under that
 * name. A save must first pass service.checkProfileName. It asks for confirmation before
 * overwriting an existing profile when overwrite is set, and otherwise runs the save callable
 * directly. The neutral button switches the name field between the default profile and the
 * foreground package without closing the dialog.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.domain.ProfileStore;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.support.RootShell;
import com.torrolix.and.keymapper.ui.UiUtil;

import java.util.concurrent.Callable;

public final class ProfileNameDialog {

    /**
     * Flag 2 is InputMethodManager.SHOW_FORCED, requested against the container layout before the
     * dialog is built.
     */
    public static void show(String profileName, final boolean overwrite, final boolean applyNew, final KeyMapperService service) {
        ((InputMethodManager) service.getSystemService("input_method")).showSoftInput(service.containerLayout, 2);

        AlertDialog.Builder builder = new android.app.AlertDialog.Builder(service);
        if ( applyNew ) {
            builder.setTitle(R.string.setup_input_profile_apply_new_title);
            builder.setMessage(R.string.setup_input_profile_apply_new_message);
        } else {
            builder.setTitle(R.string.setup_input_profile_rename_title);
            builder.setMessage(R.string.setup_input_profile_rename_message);
        }
        View view = service.layoutInflater.inflate(R.layout.block_profile_name, null);
        builder.setView(view);

        final EditText nameEdit = (EditText) view.findViewById(R.id.profile_name_name);
        final EditText variantEdit = (EditText) view.findViewById(R.id.profile_name_variant);
        final CheckBox copyCheck = (CheckBox) view.findViewById(R.id.profile_name_copy);

        // Copy always starts unchecked and is shown only when renaming; with applyNew it is hidden
        // and never read.
        copyCheck.setChecked(false);
        UiUtil.setViewVisible(copyCheck, !applyNew);

        nameEdit.setText(ProfileStore.getProfileName(profileName));
        variantEdit.setText(ProfileStore.getProfileSuffix(profileName));

        builder.setPositiveButton(R.string.general_accept, new DialogInterface.OnClickListener() {

            public final void onClick(final DialogInterface dialog, int which) {

                ((InputMethodManager) service.getSystemService("input_method")).hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);

                dialog.dismiss();

                // Only the name part has separators replaced with "_", and the separator is then
                // added once before a non-empty variant. Example: a name "a" + separator + "b"
                // with variant "v" becomes "a_b" + separator + "v".
                String name = nameEdit.getText().toString().trim().replace(ProfileStore.separator, "_");
                String variant = variantEdit.getText().toString().trim();
                // An empty variant leaves just the name, with no trailing separator.
                if ( variant.length() > 0 ) name = name + ProfileStore.separator + variant;

                if ( applyNew ) {
                    service.activateProfile(name);
                } else {
                    boolean copy = copyCheck.isChecked();
                    // Existence is checked before any save, so both the callable and the overwrite
                    // prompt see the state from before saving.
                    boolean exists = ProfileStore.profileExists(name, service.getApplicationContext());
                    if ( service.checkProfileName(name) ) {
                        String selectedProfile = String.valueOf(service.getSelectedProfile());
                        Callable callable = new KeyMapperService.ProfileSaveCallable(service, name, overwrite, exists, selectedProfile, copy);
                        // ask before replacing an existing profile
                        if ( overwrite && exists ) {
                            // The save runs only if this confirmation is accepted; the cancel
                            // listener handles a refusal.
                            Dialogs.showConfirm("Duplicated name profile. Overwrite?", callable, new KeyMapperService.ProfileOverwriteCancelListener(service), null,
                                    service.getApplicationContext());
                        } else {
                            try {
                                // Exceptions from the callable are shown as a toast. The
                                // dialog is already dismissed at this point.
                                callable.call();
                            } catch (Exception e) {
                                Toasts.showToastMessage(String.valueOf(e));
                            }
                        }
                    }
                }

                dialog.dismiss();
            }
        });

        // The empty listener only creates the button. Its real handler is set after show, which
        // keeps AlertDialog from closing the dialog on this click.
        builder.setNeutralButton(R.string.general_toggle_name, new DialogInterface.OnClickListener() {

            public final void onClick(final DialogInterface dialog, int which) {}
        });
        builder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {

            public final void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // -3 is AlertDialog.BUTTON_NEUTRAL. The button can be fetched only after showBuilder has
        // shown the dialog.
        Button toggleButton = Dialogs.showBuilder(builder, true).getButton(-3);

        toggleButton.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View view1) {
                String name = nameEdit.getText().toString().trim();
                // The default profile name is replaced by the foreground package name; any other
                // text is replaced by the default profile name.
                if ( AppSettings.defaultProfile.equals(name) ) {
                    nameEdit.setText(RootShell.getForegroundPackage());
                } else {
                    nameEdit.setText(AppSettings.defaultProfile);
                }
            }
        });
    }
}
