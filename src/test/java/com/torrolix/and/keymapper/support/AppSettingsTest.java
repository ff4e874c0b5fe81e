package com.torrolix.and.keymapper.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppSettings.reload(); // the cached preferences belong to the previous test's application
    }

    @Test
    public void valuesSavedThroughTheSetupControlsAreReadBack() {
        CheckBox autostart = new CheckBox(app);
        AppSettings.bindCheckBox(autostart, "setup_on_boot_autostart", false);
        autostart.setChecked(true);
        assertTrue(AppSettings.getBoolean("setup_on_boot_autostart", false));

        // an edit box stores text, which the int readers parse
        EditText period = new EditText(app);
        AppSettings.bindEditText(period, "setup_operation_auto_input_profile_period", 5000);
        period.setText("7000");
        assertEquals(7000, AppSettings.getInt("setup_operation_auto_input_profile_period", 5000));
    }

    @Test
    public void purchaseFlagsGiveTheFeatureLevelsAndAreNotStoredPlain() {
        AppSettings.saveFeatureFlags(new HashMap<String, Boolean>());
        assertFalse(AppSettings.hasBasicFeatures());

        AppSettings.saveFeatureFlags(Collections.singletonMap("product_tincorekeymapper_ads_remove", true));
        assertTrue(AppSettings.hasBasicFeatures());
        assertFalse(AppSettings.hasFullFeatures());

        Map<String, Boolean> more = new HashMap<>();
        more.put("product_tincorekeymapper_touch_mapping", true);
        more.put("product_tincorekeymapper_stick_analog", true);
        more.put("product_tincorekeymapper_autofire", true);
        AppSettings.saveFeatureFlags(more);
        assertTrue(AppSettings.hasFullFeatures());

        String stored = app.getSharedPreferences("private", Context.MODE_PRIVATE).getString("private", "");
        assertFalse(stored, stored.isEmpty() || stored.contains("product") || stored.contains("true"));
    }

    @Test
    public void flagsSavedOnAnotherDeviceDoNotOpen() {
        AppSettings.saveFeatureFlags(Collections.singletonMap("0f", true));
        assertTrue(AppSettings.loadFeatureFlags().get("0f"));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        assertNull(AppSettings.loadFeatureFlags().get("0f"));
    }
}
