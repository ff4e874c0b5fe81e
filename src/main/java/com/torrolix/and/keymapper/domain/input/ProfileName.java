/*
 * Lists profile kinds, each tied to a string resource. getName reads the localized text, and
 * fromName matches a display string back to a constant by comparing it with each getName result,
 * returning null when none match in the current locale.
 */
package com.torrolix.and.keymapper.domain.input;

import android.content.Context;

import com.torrolix.and.keymapper.R;

public enum ProfileName {

	// @formatter:off
	NEW(R.string.key_profile_name_new),
	GAMEPAD(R.string.key_profile_name_gamepad),
	KEYBOARD(R.string.key_profile_name_keyboard),
	MOUSE(R.string.key_profile_name_mouse),
	TOUCHMOUSE(R.string.key_profile_name_touchmouse),
	TOUCHPAD(R.string.key_profile_name_touchpad),
	CURRENT(R.string.key_profile_name_current);

    public static ProfileName fromName(String name, Context reference) {
        for (ProfileName profileName : ProfileName.values()) {
            if (profileName.getName(reference).equals(name)) return profileName;
        }
        return null;
    }
    
    private int nameResId;
    /**
     * isHidden and isDefault start false. Each enum constant exists once, so a change to these
     * public fields is seen everywhere in the process.
     */
    public boolean isHidden;
    public boolean isDefault;

    private ProfileName(int nameResId) {
        this.nameResId = nameResId;
        this.isHidden = false;
        this.isDefault = false;
    }

    public final String getName(Context context) {
        return context.getResources().getString(nameResId);
    }

    
}
