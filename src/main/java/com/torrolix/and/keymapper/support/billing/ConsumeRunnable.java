package com.torrolix.and.keymapper.support.billing;

import android.os.Handler;

import com.torrolix.and.keymapper.billing.BillingHelper;
import com.torrolix.and.keymapper.billing.BillingPurchase;
import com.torrolix.and.keymapper.billing.IabException;

import java.util.List;

/**
 * Consumes purchases on a worker thread, then ends the async operation the caller flagged and
 * tells the listener on the handler's thread. A purchase that fails to consume is skipped.
 */
public final class ConsumeRunnable implements Runnable {
    private final BillingHelper iabHelper;
    private final List<BillingPurchase> purchases;
    private final BillingHelper.ConsumeListener listener;
    private final Handler handler;

    public ConsumeRunnable(BillingHelper iabHelper, List<BillingPurchase> purchases, BillingHelper.ConsumeListener listener, Handler handler) {
        this.iabHelper = iabHelper;
        this.purchases = purchases;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        for (BillingPurchase purchase : purchases) {
            try {
                iabHelper.consume(purchase);
            } catch (IabException e) {
                iabHelper.logError(e.getMessage());
            }
        }
        iabHelper.flagEndAsync();
        if (!iabHelper.disposed && listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConsumeFinished();
                }
            });
        }
    }
}
