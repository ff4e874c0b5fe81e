package com.torrolix.and.keymapper.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.billing.BillingHelper;

/**
 * The add-ons on sale, in list order with their descriptions, and the billing helper the support
 * screen shares. "0f" unlocks every feature; the donation is consumed once owned.
 */
public final class BillingConfig {
    public static final String[] skus = {"0f", "product_tincorekeymapper_ads_remove", "product_tincorekeymapper_touch_mapping",
            "product_tincorekeymapper_touch_controls", "product_tincorekeymapper_stick_analog", "product_tincorekeymapper_nolimit_net",
            "product_tincorekeymapper_autofire", "product_tincorekeymapper_power_map", "product_tincorekeymapper_function_screenshot",
            "product_tincorekeymapper_stick_calibrate", "product_tincorekeymapper_stick_orientation_sensor", "product_tincorekeymapper_donation_5"};
    public static final int[] skuDescriptions = {R.string.product_full, R.string.product_tincorekeymapper_ads_remove, R.string.product_tincorekeymapper_touch_mapping,
            R.string.product_tincorekeymapper_touch_controls, R.string.product_tincorekeymapper_stick_analog, R.string.product_tincorekeymapper_nolimit_net,
            R.string.product_tincorekeymapper_autofire, R.string.product_tincorekeymapper_power_map, R.string.product_tincorekeymapper_function_screenshot,
            R.string.product_tincorekeymapper_stick_calibrate, R.string.product_tincorekeymapper_stick_orientation_sensor, R.string.product_tincorekeymapper_donation_5};

    public static boolean googleBillingEnabled = true;
    // No PayPal page is configured, so the PayPal section stays hidden.
    public static boolean paypalEnabled = false;
    public static Object paypalConfig;
    public static int purchaseFailures;

    public static BillingHelper iabHelper;

    /**
     * Replaces any earlier helper with a new one bound to the store.
     */
    public static void setup(Activity activity, BillingHelper.SetupListener listener) {
        dispose();
        iabHelper = new BillingHelper(activity);
        iabHelper.startSetup(listener);
    }

    public static void queryInventory(BillingHelper.InventoryListener listener) {
        iabHelper.queryInventoryAsync(listener);
    }

    /**
     * Opens the PayPal page that paypalConfig names.
     */
    public static void launchPaypal(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(paypalConfig)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void dispose() {
        if (iabHelper != null) {
            BillingHelper helper = iabHelper;
            iabHelper = null;
            helper.dispose();
        }
    }
}
