/*
 * Static helpers that read and write one private SharedPreferences file named "default", plus a
 * separate "private" file that holds an encrypted, comma-separated list of feature flags. The
 * preferences handle is fetched from AppHolder.application on first use and cached in a static
 * field until reload clears it, and every setter commits synchronously. The flags are decrypted
 * once into the static featureFlags map, which also sets featureLevel as a weighted count of
 * enabled product keys. The has*Features checks combine single flags with thresholds on that
 * level, and per-device settings are keyed by a fixed prefix followed by the device label.
 */
package com.torrolix.and.keymapper.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.torrolix.and.keymapper.KeyMapperApplication;
import com.torrolix.and.keymapper.domain.input.KernelInputDevice;
import com.torrolix.and.keymapper.domain.input.SettableDevice;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public final class AppSettings {
    /**
     * Null until the first getPreferences call, and null again after reload.
     */
    private static SharedPreferences prefs;
    /**
     * Decrypted flags, where null means not loaded yet; saveFeatureFlags resets it to null so the
     * next check decrypts the stored value again.
     */
    private static Map<String, Boolean> featureFlags;
    /**
     * Set only by loadFeatureFlags: 100 when "0f" is true, otherwise the sum of 1 or 2 per enabled
     * product key. It keeps its old value if loading throws before the assignment, and it is 0
     * before any load.
     */
    private static int featureLevel;

    public static String defaultProfile = "00_DEFAULT";

    public static String discoveryActiveKey = "setup_discovery_active";
    public static String discoveryAutoApplyKey = "setup_discovery_auto_apply";

    /**
     * When the key is absent, the passed default is written so the stored value and the box agree
     * from the start; otherwise the stored value replaces the argument. Each later toggle is
     * committed at once.
     */
    public static void bindCheckBox(final CheckBox checkBox, final String key, boolean value) {
        if (!getPreferences().contains(key))
            setBoolean(key, value);
        else
            value = getBoolean2(key, value);

        // The box is checked before the listener is attached, so the initial value is not written
        // back.
        checkBox.setChecked(value);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setBoolean(key, isChecked);
            }
        });
    }

    /**
     * Shows the stored int, resolved through getInt2's fallbacks, but saves each edit as a String,
     * so the key may hold text afterwards. Unlike bindCheckBox, nothing is written until the text
     * changes.
     */
    public static void bindEditText(EditText editText, final String key, int value) {
        editText.setText(String.valueOf(getInt2(key, value)));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every change, including an empty field; the stored "" later fails to
                // parse in getInt2, which then returns the caller's default.
                AppSettings.setString(key, editable.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

        });
    }

    /**
     * Always returns "".
     */
    public static String getEmptySequence() {
        String result = "";
        result = "";
        return result;
    }

    /**
     * Picks a five-step pattern of key names and 1/0 values by device: Shield first, then Ouya,
     * otherwise the volume keys. It ends on the first key of the pattern again.
     */
    public static String getDiscoverySequenceA() {
        String result = "";
        if (DeviceInfo.isNvidiaShield())
            result = "BTN_SELECT 1, BTN_SELECT 0, BTN_START 1, BTN_START 0, BTN_SELECT 1";
        else if (DeviceInfo.isOuya())
            result = "BTN_L1 1, BTN_L1 0, BTN_L2 1, BTN_L2 0, BTN_L1 1";
        else
            result = "VOLUME_DOWN 1, VOLUME_DOWN 0, VOLUME_UP 1, VOLUME_UP 0, VOLUME_DOWN 1";
        return result;
    }

    /**
     * Same as getDiscoverySequenceA except that the last step repeats the second key (for example
     * VOLUME_UP instead of VOLUME_DOWN), so the final step alone tells the two sequences apart.
     */
    public static String getDiscoverySequenceB() {
        String result = "";
        if (DeviceInfo.isNvidiaShield())
            result = "BTN_SELECT 1, BTN_SELECT 0, BTN_START 1, BTN_START 0, BTN_START 1";
        else if (DeviceInfo.isOuya())
            result = "BTN_L1 1, BTN_L1 0, BTN_L2 1, BTN_L2 0, BTN_L2 1";
        else
            result = "VOLUME_DOWN 1, VOLUME_DOWN 0, VOLUME_UP 1, VOLUME_UP 0, VOLUME_UP 1";
        return result;
    }

    /**
     * Every key starting with "setup_bt_device." is removed through one editor, and a single
     * commit covers all removals.
     */
    public static void clearBluetoothDevices() {
        SharedPreferences prefs = getPreferences();
        Map<String, ?> entries = prefs.getAll();
        SharedPreferences.Editor edit = prefs.edit();
        for (String key : entries.keySet()) {
            if (key.startsWith("setup_bt_device."))
                edit.remove(key);
        }
        edit.commit();
    }

    public static String getBluetoothDevice(String controllerKeyCode, String address) {
        // Same key format as setBluetoothDevice: code "A" and address "X" give
        // "setup_bt_device.A_X"; null is returned when nothing is stored.
        String key = "setup_bt_device." + controllerKeyCode + "_" + address;
        return getString2(key, null);
    }

    /** Most callers use these names for getBoolean2, getInt2 and getString2. */
    public static boolean getBoolean(String key, boolean value) { return getBoolean2(key, value); }
    public static int getInt(String key, int value) { return getInt2(key, value); }
    public static String getString(String key, String value) { return getString2(key, value); }

    public static boolean getBoolean2(String key, boolean value) {
        return getPreferences().getBoolean(key, value);
    }

    /**
     * A missing key gives 0. Values are kept as float, so precision is limited to float, matching
     * setDouble.
     */
    public static double getDouble(String key) {
        return getPreferences().getFloat(key, 0);
    }

    /**
     * Tries three stored types in turn: int, then float truncated toward zero, then decimal text.
     * Each type mismatch or parse failure falls through to the next, and if all fail the caller's
     * default comes back. For example, a stored float 2.9 gives 2, and a stored string "15" gives
     * 15.
     */
    public static int getInt2(String key, int value) {
        try {
            value = getPreferences().getInt(key, value);
        } catch (Exception v) {
            try {
                value = (int) getPreferences().getFloat(key, value);
            } catch (Exception e) {
                try {
                    value = Integer.parseInt(getPreferences().getString(key, String.valueOf(value)));
                } catch (Exception ee) {
                }
            }
        }
        return value;
    }

    public static String getString2(String key, String value) {
        return getPreferences().getString(key, value);
    }

    /**
     * Loads the flags on first use. At level 7 or more every key counts as enabled; otherwise only
     * a key stored as true does, so unknown keys read as false.
     */
    public static boolean isFeatureEnabled(String featureKey) {
        if (featureFlags == null) {
            featureFlags = loadFeatureFlags();
        }

        boolean result;
        if (featureFlags == null) {
            result = false;
        } else if (featureLevel >= 7) {
            result = true;
        } else {
            Boolean v = featureFlags.get(featureKey);
            result = v != null && v;
        }
        return result;
    }

    /**
     * Drops the cached preferences, so the next read fetches them again.
     */
    public static void reload() {
        // Only the preferences handle is dropped; featureFlags and featureLevel keep their cached
        // values.
        prefs = null;
    }

    /**
     * Needs AppHolder.application to be set and to be a KeyMapperApplication, otherwise the cast
     * fails.
     */
    public static SharedPreferences getPreferences() {
        if (prefs == null) {
            KeyMapperApplication application = (KeyMapperApplication) AppHolder.application;
            prefs = application.getSharedPreferences("default", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * Reads the "private" string and decrypts it with Crypto.deviceFingerprint. Splitting on both
     * ',' and '=' makes the tokens alternate key and value, so "a=true,b=x" gives a=true and
     * b=false (Boolean.valueOf). Any exception is swallowed, and the entries parsed so far are
     * returned. Synchronized together with saveFeatureFlags.
     */
    public static synchronized Map<String, Boolean> loadFeatureFlags() {
        int nf = 0;
        Map<String, Boolean> result = new HashMap<String, Boolean>();
        try {
            KeyMapperApplication application = (KeyMapperApplication) AppHolder.application;
            SharedPreferences prefs = application.getSharedPreferences("private", Context.MODE_PRIVATE);
            String encryptedConfig = null;
            if (prefs != null)
                encryptedConfig = prefs.getString("private", null);
            // A missing or empty string leaves an empty map, and the level becomes 0.
            if (encryptedConfig != null && !encryptedConfig.isEmpty()) {
                String privateConfig = Crypto.decryptDes(Crypto.deviceFingerprint(), encryptedConfig);
                StringTokenizer hashTokenizer = new StringTokenizer(privateConfig, ",=");
                while (hashTokenizer.hasMoreElements()) {
                    result.put(hashTokenizer.nextToken().trim(), Boolean.valueOf(hashTokenizer.nextToken().trim()));
                }
            }
            featureFlags = result;
            // Feature level
            if (result.get("0f") != null && (Boolean) result.get("0f")) {
                nf = 100;
            }
            if (result.get("product_tincorekeymapper_ads_remove") != null && (Boolean) result.get("product_tincorekeymapper_ads_remove"))
                nf += 2;
            if (result.get("product_tincorekeymapper_touch_mapping") != null && (Boolean) result.get("product_tincorekeymapper_touch_mapping"))
                nf += 2;
            if (result.get("product_tincorekeymapper_touch_controls") != null && (Boolean) result.get("product_tincorekeymapper_touch_controls"))
                nf += 1;
            if (result.get("product_tincorekeymapper_stick_analog") != null && (Boolean) result.get("product_tincorekeymapper_stick_analog"))
                nf += 2;
            if (result.get("product_tincorekeymapper_nolimit_net") != null && (Boolean) result.get("product_tincorekeymapper_nolimit_net"))
                nf += 2;
            if (result.get("product_tincorekeymapper_autofire") != null && (Boolean) result.get("product_tincorekeymapper_autofire"))
                nf += 1;
            if (result.get("product_tincorekeymapper_power_map") != null && (Boolean) result.get("product_tincorekeymapper_power_map"))
                nf += 1;
            if (result.get("product_tincorekeymapper_function_screenshot") != null && (Boolean) result.get("product_tincorekeymapper_function_screenshot"))
                nf += 1;
            if (result.get("product_tincorekeymapper_stick_calibrate") != null && (Boolean) result.get("product_tincorekeymapper_stick_calibrate"))
                nf += 1;
            if (result.get("product_tincorekeymapper_stick_orientation_sensor") != null && (Boolean) result.get("product_tincorekeymapper_stick_orientation_sensor"))
                nf += 1;
            featureLevel = nf;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * When no per-label setting exists, the device's enabled field is used.
     */
    public static boolean isExclusiveAccessAllowed(KernelInputDevice device) {
        return getBoolean2("setup_exclusive_access_allowed_" + device.getLabel(), device.enabled);
    }

    public static boolean isInvertX(SettableDevice device) {
        // All per-device getters key by prefix plus label, so devices with the same label share
        // settings. When unset, the default comes from the device.
        return getBoolean2("setup_in_invert_x_" + device.getLabel(), device.isDefaultInvertX());
    }

    public static boolean isInvertY(SettableDevice device) {
        return getBoolean2("setup_in_invert_y_" + device.getLabel(), device.isDefaultInvertY());
    }

    public static boolean isSwapXY(SettableDevice device) {
        return getBoolean2("setup_in_swap_xy_" + device.getLabel(), device.isDefaultSwapXY());
    }

    public static boolean isSwitchOrientation(SettableDevice device) {
        // Defaults to false rather than to a device value.
        return getBoolean2("setup_in_switch_orientation_" + device.getLabel(), false);
    }

    public static boolean isOutInvertX(SettableDevice device) {
        return getBoolean2("setup_out_invert_x_" + device.getLabel(), device.isDefaultOutInvertX());
    }

    public static boolean isOutInvertY(SettableDevice device) {
        return getBoolean2("setup_out_invert_y_" + device.getLabel(), device.isDefaultOutInvertY());
    }

    public static boolean isOutSwapScale(SettableDevice device) {
        // Defaults to false rather than to a device value.
        return getBoolean2("setup_out_swap_scale_" + device.getLabel(), false);
    }

    public static boolean isOutSwapXY(SettableDevice device) {
        return getBoolean2("setup_out_swap_xy_" + device.getLabel(), device.isDefaultOutSwapXY());
    }

    /**
     * True on every platform that DeviceInfo does not report as pre-Honeycomb.
     */
    public static boolean isFreeBuild() {
        boolean result = !DeviceInfo.isPreHoneycomb();
        return result;
    }

    /**
     * True when at least one stored flag is true; featureLevel is not consulted.
     */
    public static boolean hasAnyFeatureFlag() {
        if (featureFlags == null)
            featureFlags = loadFeatureFlags();
        if (featureFlags != null) {
            Collection<Boolean> flags = featureFlags.values();
            for (Boolean value : flags) {
                if (value)
                    return true;
            }
        }
        return false;
    }

    public static void removeSetting(String key) {
        SharedPreferences.Editor prefEdit = getPreferences().edit();
        prefEdit.remove(key);
        prefEdit.commit();
    }

    public static void setBluetoothDevice(String controllerKeyCode, String address, String profileConfig) {
        SharedPreferences prefs = getPreferences();
        String key = "setup_bt_device." + controllerKeyCode + "_" + address;
        // A null config removes the key instead of storing null.
        if (profileConfig == null)
            removeSetting(key);
        else
            setString(key, profileConfig);
    }

    public static void setNetPortScanTimeout(int value) {
        setInt("setup_net_port_scan_timeout", value);
    }

    public static void setBoolean(String key, boolean value) {
        SharedPreferences.Editor prefEdit = getPreferences().edit();
        // commit blocks until the write finishes; each setter writes one key per commit.
        prefEdit.putBoolean(key, value);
        prefEdit.commit();
    }

    @SuppressWarnings("unused")
    public static void setDouble(String key, double value) {
        SharedPreferences.Editor prefEdit = getPreferences().edit();
        // The value is narrowed to float, so any precision beyond float is lost.
        prefEdit.putFloat(key, (float) value);
        prefEdit.commit();
    }

    public static void setInt(String key, int value) {
        SharedPreferences.Editor prefEdit = getPreferences().edit();
        prefEdit.putInt(key, value);
        prefEdit.commit();
    }

    public static void setLong(String key, long value) {
        SharedPreferences.Editor prefEdit = getPreferences().edit();
        prefEdit.putLong(key, value);
        prefEdit.commit();
    }

    public static void setString(String key, String value) {
        SharedPreferences.Editor prefEdit = getPreferences().edit();
        prefEdit.putString(key, value);
        prefEdit.commit();
    }

    /**
     * Merges the given values over freshly loaded flags, with new values winning. It then adds a
     * key "dummy_t" plus currentTimeMillis % 5 (a digit from 0 to 4), joins the entries as
     * key=value with commas, encrypts the text with the device fingerprint and commits it under
     * "private". Failures are swallowed.
     */
    public static synchronized void saveFeatureFlags(Map<String, Boolean> additionalValues) {
        Map<String, Boolean> featureFlags = loadFeatureFlags();
        for (Map.Entry<String, Boolean> kv : additionalValues.entrySet()) {
            featureFlags.put(kv.getKey(), kv.getValue());
        }
        // Earlier dummy keys are loaded back on each save, so up to five of them can build up.
        featureFlags.put("dummy_t" + (System.currentTimeMillis() % 5), true);
        StringBuilder keyValue = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, Boolean> entry : featureFlags.entrySet()) {
            if (first)
                first = false;
            else
                keyValue.append(",");
            keyValue.append(entry.getKey()).append("=").append(entry.getValue());
        }
        String privateConfigPlain = keyValue.toString();

        try {
            // Clearing the cache first makes the next flag check decrypt again; this happens even
            // if encryption then fails.
            AppSettings.featureFlags = null;
            String encryptedConfig = Crypto.encrypt(Crypto.deviceFingerprint(), privateConfigPlain);
            KeyMapperApplication application = (KeyMapperApplication) AppHolder.application;
            SharedPreferences prefs = application.getSharedPreferences("private", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEdit = prefs.edit();
            prefEdit.putString("private", encryptedConfig);
            prefEdit.commit();
        } catch (Exception e) {

        }
    }

    public static boolean isBluetoothL2capEnabled() {
        // Unless the user has set it, this defaults to on for API 16 and below and to off above.
        return getBoolean2("setup_bluetooth_l2cap_enable", Build.VERSION.SDK_INT <= 16);
    }

    public static boolean hasBasicFeatures() {
        // isFeatureEnabled runs first and loads the flags if needed, so featureLevel is current
        // when it is read.
        return isFeatureEnabled("0f") || (featureLevel > 0);
    }

    public static boolean hasFullFeatures() {
        // Uses the same level-7 threshold at which isFeatureEnabled accepts any key.
        return isFeatureEnabled("0f") || (featureLevel >= 7);
    }

    public static boolean hasAdsRemoved() {
        return isFeatureEnabled("product_tincorekeymapper_ads_remove") || featureLevel >= 7;
    }

    public static boolean hasLevel5Features() {
        // Either the ads-removal flag or a level of at least 5.
        return isFeatureEnabled("product_tincorekeymapper_ads_remove") || featureLevel >= 5;
    }

    public static boolean hasTouchFeatures() {
        // Any one of the four flags, or a level of at least 3.
        return isFeatureEnabled("product_tincorekeymapper_touch_mapping")
                || isFeatureEnabled("product_tincorekeymapper_ads_remove")
                || isFeatureEnabled("product_tincorekeymapper_stick_analog")
                || isFeatureEnabled("product_tincorekeymapper_nolimit_net")
                || featureLevel >= 3;
    }

    public static boolean hasScreenResolutionSet() {
        String screenResolution = getString2("setup_flag_screen_resolution", null);
        // An empty string counts as not set.
        return (screenResolution != null && screenResolution.length() > 0);
    }

    public static boolean hasScreenOverscanSet() {
        String screenResolution = getString2("setup_flag_screen_overscan", null);
        return (screenResolution != null && screenResolution.length() > 0);
    }

    /**
     * With nothing stored, only a non-null value other than "0,0,0,0" counts as a change, so a
     * zero overscan matches the unset state. With a value stored, any difference counts, null
     * included. For example, stored null with current "0,0,0,0" gives false, and stored "0,0,0,0"
     * with current null gives true.
     */
    public static boolean isOverscanChanged(String currentOverscan) {
        String screenOverscan = getString2("setup_flag_screen_overscan", null);
        boolean overscanChanged = true;
        if (screenOverscan == null) {
            overscanChanged = currentOverscan != null && !"0,0,0,0".equals(currentOverscan);
        } else
            overscanChanged = !screenOverscan.equals(currentOverscan);

        return overscanChanged;
    }
}
