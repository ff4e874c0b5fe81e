package com.torrolix.and.keymapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingStandIn;
import com.torrolix.and.keymapper.fragment.SupportItem;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.support.BillingConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest {
    private static final String ADS = "product_tincorekeymapper_ads_remove";

    /** Waits for the store's answer to fill the list, then reads whether each product is owned. */
    private static String owned(ListView list) throws InterruptedException {
        StringBuilder owned = new StringBuilder();
        for (int i = 0; i < 300 && (owned.length() == 0 || owned.indexOf("null") >= 0); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            owned.setLength(0);
            for (int p = 0; p < list.getCount(); p++) owned.append(((SupportItem) list.getItemAtPosition(p)).owned).append(' ');
        }
        return owned.toString().trim();
    }

    @After
    public void tearDown() {
        BillingConfig.dispose();
    }

    @Test
    public void unpaidListsNothingOwnedAndBuyingAMarkedProductShowsItOwned() throws Exception {
        InAppBillingStandIn store = new InAppBillingStandIn();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        KeyMapperService.startSupportActivity(null, app);
        SupportActivity activity = Robolectric.buildActivity(SupportActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = activity.findViewById(R.id.bill_google_purchase_product);
        assertEquals(BillingConfig.skus.length, list.getCount());
        assertEquals("false false false false false false false false false false false false", owned(list));

        store.markOwned(ADS); // the test's own purchase
        list.performItemClick(null, 1, 1);
        for (int i = 0; i < 300 && !AppSettings.isFeatureEnabled(ADS); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("false true false false false false false false false false false false", owned(list));
        assertTrue(AppSettings.isFeatureEnabled(ADS));
        assertFalse(AppSettings.hasFullFeatures());
    }
}
