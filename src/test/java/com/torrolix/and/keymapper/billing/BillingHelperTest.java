package com.torrolix.and.keymapper.billing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;

import com.android.vending.billing.InAppBillingStandIn;
import com.torrolix.and.keymapper.support.BillingConfig;
import com.torrolix.and.keymapper.support.billing.ConsumeRunnable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    private final InAppBillingStandIn store = new InAppBillingStandIn();

    private IabResult setUpAgainstStore(boolean storeInstalled) {
        if (storeInstalled) {
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    bind, new ComponentName("com.android.vending", "InAppBillingService"), store);
        }
        IabResult[] result = new IabResult[1];
        BillingConfig.setup(Robolectric.buildActivity(Activity.class).setup().get(), r -> result[0] = r);
        shadowOf(getMainLooper()).idle();
        return result[0];
    }

    private Inventory queryInventory() throws InterruptedException {
        Inventory[] inventory = new Inventory[1];
        IabResult[] result = new IabResult[1];
        BillingConfig.queryInventory((r, i) -> { result[0] = r; inventory[0] = i; });
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(String.valueOf(result[0]), result[0].isSuccess());
        return inventory[0];
    }

    @After
    public void tearDown() {
        BillingConfig.dispose();
    }

    @Test
    public void inventoryReportsNothingOwnedUntilTheStoreMarksASku() throws Exception {
        assertTrue(setUpAgainstStore(true).isSuccess());
        assertNull(queryInventory().getPurchase("0f"));

        store.markOwned("0f");
        assertEquals(0, queryInventory().getPurchase("0f").purchaseState);
        assertNull(queryInventory().getPurchase("product_tincorekeymapper_ads_remove"));
    }

    @Test
    public void consumedDonationLeavesTheInventory() throws Exception {
        setUpAgainstStore(true);
        store.markOwned("product_tincorekeymapper_donation_5");
        BillingPurchase donation = queryInventory().getPurchase("product_tincorekeymapper_donation_5");
        boolean[] finished = new boolean[1];

        BillingConfig.iabHelper.flagStartAsync("consume");
        new ConsumeRunnable(BillingConfig.iabHelper, Collections.singletonList(donation), () -> finished[0] = true, new Handler()).run();
        shadowOf(getMainLooper()).idle();

        assertTrue(finished[0]);
        assertNull(queryInventory().getPurchase("product_tincorekeymapper_donation_5"));
    }

    @Test
    public void setupFailsWithoutAStore() {
        assertEquals(BillingHelper.BILLING_UNAVAILABLE, setUpAgainstStore(false).response);
    }
}
