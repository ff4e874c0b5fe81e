package com.torrolix.and.keymapper.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * In-app billing (API version 3) against the store's IInAppBillingService: setup, owned-items
 * inventory, purchase results and consumption. One async operation runs at a time.
 */
public class BillingHelper {
    private static final String TAG = BillingHelper.class.getSimpleName();

    public static final int OK = 0;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int REMOTE_EXCEPTION = -1001;
    public static final int BAD_RESPONSE = -1002;
    public static final int USER_CANCELLED = -1005;
    public static final int UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int MISSING_TOKEN = -1007;
    public static final int INVALID_CONSUMPTION = -1010;

    private static final String[] storeDescriptions = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
            + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
    private static final String[] helperDescriptions = ("-1001:Remote exception during initialization/-1002:Bad response received/"
            + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
            + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/"
            + "-1010:Invalid consumption attempt").split("/");

    public interface SetupListener {
        void onSetupFinished(IabResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(IabResult result, BillingPurchase info);
    }

    public interface ConsumeListener {
        void onConsumeFinished();
    }

    public Context context;
    public IInAppBillingService service;
    ServiceConnection serviceConnection;
    boolean setupDone;
    public boolean disposed;
    boolean asyncInProgress;
    String asyncOperation = "";
    public boolean subscriptionsSupported;

    public int requestCode;
    public PurchaseListener purchaseListener;
    public String purchasingItemType;

    public BillingHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Binds the store's billing service and checks that it supports API 3 in-app items.
     */
    public void startSetup(final SetupListener listener) {
        checkNotDisposed();
        if (setupDone) throw new IllegalStateException("IAB helper is already set up.");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (disposed) return;
                service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    String packageName = context.getPackageName();
                    int response = service == null ? BILLING_UNAVAILABLE : service.isBillingSupported(3, packageName, "inapp");
                    if (response != OK) {
                        result = new IabResult(response, "Error checking for billing v3 support.");
                    } else {
                        subscriptionsSupported = service.isBillingSupported(3, packageName, "subs") == OK;
                        setupDone = true;
                        result = new IabResult(OK, "Setup successful.");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                if (listener != null) listener.onSetupFinished(result);
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
            if (listener != null) listener.onSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        setupDone = false;
        if (serviceConnection != null && context != null) context.unbindService(serviceConnection);
        disposed = true;
        context = null;
        serviceConnection = null;
        service = null;
        purchaseListener = null;
    }

    public void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("IAB helper was disposed of, so it cannot be used.");
    }

    public void checkSetupDone(String operation) {
        if (!setupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    public void flagStartAsync(String operation) {
        if (asyncInProgress) throw new IllegalStateException("Can't start async operation (" + operation
                + ") because another async operation(" + asyncOperation + ") is in progress.");
        asyncOperation = operation;
        asyncInProgress = true;
    }

    public void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    /**
     * A missing code means OK; the store sends it as an Integer or a Long.
     */
    public int getResponseCodeFromBundle(Bundle bundle) {
        Object o = bundle.get("RESPONSE_CODE");
        if (o == null) return OK;
        if (o instanceof Integer) return (Integer) o;
        if (o instanceof Long) return (int) ((Long) o).longValue();
        logError("Unexpected type for bundle response code: " + o.getClass().getName());
        throw new RuntimeException("Unexpected type for bundle response code: " + o.getClass().getName());
    }

    public void logError(String message) {
        Log.e(TAG, "In-app billing error: " + message);
    }

    /**
     * Handles the store's answer to the purchase flow started with requestCode. Returns false when
     * the result is not for this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) return false;
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        flagEndAsync();

        IabResult result;
        BillingPurchase purchase = null;
        if (data == null) {
            result = new IabResult(BAD_RESPONSE, "Null data in IAB result");
        } else {
            Bundle extras = data.getExtras();
            int response = extras == null ? OK : getResponseCodeFromBundle(extras);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (resultCode == Activity.RESULT_OK && response == OK) {
                try {
                    purchase = new BillingPurchase(purchasingItemType, purchaseData);
                    result = new IabResult(OK, "Success");
                } catch (JSONException | NullPointerException e) {
                    result = new IabResult(BAD_RESPONSE, "Failed to parse purchase data.");
                }
            } else if (resultCode == Activity.RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                result = new IabResult(USER_CANCELLED, "User canceled.");
            } else {
                result = new IabResult(UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            }
        }
        if (purchaseListener != null) purchaseListener.onPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Reads the owned in-app items on a worker thread; the listener hears on this thread's looper.
     */
    public void queryInventoryAsync(final InventoryListener listener) {
        final Handler handler = new Handler();
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory();
                } catch (IabException e) {
                    result = e.result;
                }
                flagEndAsync();
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                if (!disposed && listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onQueryInventoryFinished(finalResult, finalInventory);
                        }
                    });
                }
            }
        }).start();
    }

    Inventory queryInventory() throws IabException {
        Inventory inventory = new Inventory();
        String continueToken = null;
        try {
            do {
                Bundle ownedItems = service.getPurchases(3, context.getPackageName(), "inapp", continueToken);
                int response = getResponseCodeFromBundle(ownedItems);
                if (response != OK) throw new IabException(response, "Error refreshing inventory (querying owned items).");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                if (purchaseDataList == null) throw new IabException(BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
                for (String purchaseData : purchaseDataList) {
                    BillingPurchase purchase = new BillingPurchase("inapp", purchaseData);
                    inventory.purchaseMap.put(purchase.sku, purchase);
                }
                continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continueToken));
        } catch (RemoteException e) {
            throw new IabException(REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            throw new IabException(BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return inventory;
    }

    public void consume(BillingPurchase purchase) throws IabException {
        checkNotDisposed();
        checkSetupDone("consume");
        if (!"inapp".equals(purchase.itemType)) throw new IabException(INVALID_CONSUMPTION, "Items of type '" + purchase.itemType + "' can't be consumed.");
        if (TextUtils.isEmpty(purchase.token)) throw new IabException(MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.sku);
        try {
            int response = service.consumePurchase(3, context.getPackageName(), purchase.token);
            if (response != OK) throw new IabException(response, "Error consuming sku " + purchase.sku);
        } catch (RemoteException e) {
            throw new IabException(REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
        }
    }

    /**
     * "code:text" for the store's codes and this helper's own negative codes.
     */
    public static String getResponseDescription(int code) {
        for (String description : code < 0 ? helperDescriptions : storeDescriptions) {
            if (description.startsWith(code + ":")) return description;
        }
        return code + ":Unknown";
    }
}
