/*
 * Shows the support screen with Google Play in-app purchase rows and an optional PayPal button,
 * and drives billing through the static state in BillingConfig. onActivityCreated inflates the
 * enabled sections, builds the product list and starts billing setup. A successful setup queries
 * inventory, whose listener saves owned flags in AppSettings, starts consuming one consumable
 * purchase, rebuilds the list and buys any sku given as argument. launchPurchase sends the buy
 * intent, whose result comes back through onActivityResult to the helper. The purchase listener
 * then updates the saved flags and queries inventory again. onDestroy disposes billing.
 */
package com.torrolix.and.keymapper.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.billing.BillingHelper;
import com.torrolix.and.keymapper.support.billing.ConsumeRunnable;
import com.torrolix.and.keymapper.billing.IabResult;
import com.torrolix.and.keymapper.billing.Inventory;
import com.torrolix.and.keymapper.billing.BillingPurchase;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.support.BillingConfig;
import com.torrolix.and.keymapper.ui.dialog.Dialogs;
import com.torrolix.and.keymapper.ui.dialog.Toasts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This fragment contains donation/support information:
 * <p/>
 * Buttons to support using either GooglePlay OR Paypal.
 */
@TargetApi(11)
public class SupportFragment extends Fragment {
    private static final String TAG = SupportFragment.class.getName();

    /**
     * Runs when an inventory query finishes, both after setup and after each purchase. On failure
     * it shows a dialog and builds a list that keeps unknown ownership as null.
     */
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public final void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                Dialogs.showInventoryUnavailable(getActivity().getString(R.string.support_google_inventory_unavailable_message), getActivity());
                purchaseList.setAdapter(createAdapter(false));
            } else {
                purchaseButton.setText(R.string.support_purchase_do);
                // Update owned Sku Map
                Map<String, Boolean> ownedSkuMap = new HashMap<>();
                // Every configured sku gets an entry: purchaseState 0 counts as owned, and any
                // other state or a missing purchase counts as not owned, so the saved map is
                // rebuilt rather than merged.
                for (String sku : BillingConfig.skus) {
                    BillingPurchase purchase = inventory.getPurchase(sku);

                    if (purchase != null) {
                        int playState = purchase.purchaseState;
                        ownedSkuMap.put(sku, playState == 0);
                    } else {
                        ownedSkuMap.put(sku, false);
                    }
                }
                AppSettings.saveFeatureFlags(ownedSkuMap);

                // Consume consumible Items
                BillingPurchase purchase = inventory.getPurchase("product_tincorekeymapper_donation_5");
                if (purchase != null && BillingConfig.iabHelper != null) {
                    BillingHelper.ConsumeListener consumeListener = SupportFragment.this.consumeListener;
                    BillingHelper iabHelper = BillingConfig.iabHelper;
                    iabHelper.checkNotDisposed();
                    iabHelper.checkSetupDone("consume");
                    List<BillingPurchase> purchases = new ArrayList<>();
                    purchases.add(purchase);
                    Handler listenerHandler = new Handler();
                    iabHelper.flagStartAsync("consume");
                    new Thread(new ConsumeRunnable(iabHelper, purchases, consumeListener, listenerHandler)).start();
                }

                // Update list with purchased items + If user wanted to purchase then trigger it.
                purchaseList.setAdapter(createAdapter(true));
                // A sku from the fragment arguments is bought once inventory is known, then
                // cleared so that later inventory queries, such as the one after the purchase, do
                // not start it again.
                if (sku != null) {
                    launchPurchase(sku);
                    sku = null;
                }
            }

            noOp();
        }
    };

    /**
     * Receives the outcome of a flow started by launchPurchase. On success with purchase info,
     * that sku is saved as owned only if its purchaseState is 0. Either outcome then queries
     * inventory again, which rebuilds the saved map and the list.
     */
    BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        @Override
        public final void onPurchaseFinished(IabResult result, BillingPurchase info) {
            if (BillingConfig.iabHelper != null) {
                if (result.isFailure()) {
                    Toasts.showToastMessage(getActivity().getString(R.string.support_purchase_failed, BillingHelper.getResponseDescription(result.response)));
                } else if (result.isSuccess()) {
                    if (info != null) {
                        Map<String, Boolean> ownedSkuMap = AppSettings.loadFeatureFlags();
                        boolean playState = info.purchaseState != 0 ? false : true;
                        ownedSkuMap.put(info.sku, playState);
                        AppSettings.saveFeatureFlags(ownedSkuMap);
                    }
                    Dialogs.showPurchaseDone(getActivity());
                }
                BillingConfig.queryInventory(inventoryListener);
            }
        }
    };

    BillingHelper.ConsumeListener consumeListener = new BillingHelper.ConsumeListener() {
        @Override
        public final void onConsumeFinished() {
            if (BillingConfig.iabHelper == null) {
            }
        }
    };
    /**
     * Read only in onActivityCreated, so it must be set before then to show or hide bill_header.
     */
    public boolean showBillHeader;
    /**
     * Sku to buy automatically once inventory arrives, read from the arguments in onCreate; null
     * means none.
     */
    private String sku;
    private TextView purchaseInfo;
    /**
     * These view fields stay null when Google billing is disabled; createAdapter checks the button
     * and info text for null before using them.
     */
    private ListView purchaseList;
    private Button purchaseButton;
    private View paypalSection;

    /**
     * Passes the sku through the argument bundle so that it survives re-creation of the fragment,
     * and onCreate reads it back.
     */
    public static SupportFragment newInstance(String sku) {
        SupportFragment fragment = new SupportFragment();
        Bundle args = new Bundle();
        args.putString("sku", sku);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the fragment being built by newInstance; otherwise getArguments returns null
        // and this line throws.
        sku = getArguments().getString("sku");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.block_support, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up on the activity rather than on the fragment view, which works
        // because the fragment layout is attached by the time onActivityCreated runs.
        getActivity().findViewById(R.id.bill_header).setVisibility(showBillHeader ? View.VISIBLE : View.GONE);

        if (BillingConfig.googleBillingEnabled) {
            ((ViewStub) getActivity().findViewById(R.id.bill_google_section)).inflate();
            // The stub has to be inflated first, otherwise the ids inside the Google section are
            // not yet in the hierarchy.
            purchaseList = (ListView) getActivity().findViewById(R.id.bill_google_purchase_product);
            // The first list is built before billing setup, so ownership comes only from saved
            // flags and may be null (unknown).
            purchaseList.setAdapter(createAdapter(false));
            purchaseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    purchaseSelected();
                }
            });


            purchaseInfo = (TextView) getActivity().findViewById(R.id.support_google_purchase_info);
            purchaseButton = (Button) getActivity().findViewById(R.id.bill_google_purchase_do);
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Exceptions from purchaseSelected are counted in a shared counter. On the
                    // third failure and after (1 and 2 fail the > 2 test, 3 passes), the PayPal
                    // section is shown if one was stored.
                    try {
                        purchaseSelected();
                    } catch (Exception e) {
                        if (++BillingConfig.purchaseFailures > 2 && paypalSection != null) {
                            paypalSection.setVisibility(View.VISIBLE);
                        }
                        Dialogs.showResource(android.R.drawable.ic_dialog_alert, R.string.support_google_purchase_unavailable_title, R.string.support_google_purchase_unavailable_message, getActivity(), false);
                    }
                }
            });

            // Setup runs asynchronously; inventory is queried only after it succeeds and the
            // helper exists.
            BillingConfig.setup(getActivity(), new BillingHelper.SetupListener() {
                @Override
                public final void onSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Dialogs.showResource(android.R.drawable.ic_dialog_alert, R.string.support_google_purchase_unavailable_title, R.string.support_google_purchase_unavailable_message, getActivity(), false);
                    } else if (BillingConfig.iabHelper != null) {
                        BillingConfig.queryInventory(inventoryListener);
                    }
                }
            });
        }

        // Paypal section
        if (BillingConfig.paypalEnabled && BillingConfig.paypalConfig != null) {
            ((ViewStub) getActivity().findViewById(R.id.bill_paypal_section)).inflate();

            Button billPaypalButton = (Button) getActivity().findViewById(R.id.bill_paypal_purchase_do);
            billPaypalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    BillingConfig.launchPaypal(getActivity().getApplicationContext());
                }
            });

            if (!BillingConfig.paypalEnabled) {
                paypalSection = (View) billPaypalButton.getParent();
                paypalSection.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds every row from the saved flags on each call and also updates the purchase button
     * and info text for the all-owned state. With productThreeRuleList true, unknown ownership
     * becomes false, so rows show download instead of help. allOwned is passed as each item's
     * favorite flag, so once all features are owned every row not marked owned shows the favorite
     * icon.
     */
    private synchronized SupportAdapter createAdapter(boolean productThreeRuleList) {
        boolean allOwned = AppSettings.hasFullFeatures();

        if (purchaseButton != null) {
            purchaseButton.setVisibility(allOwned ? View.GONE : View.VISIBLE);
        }

        if (purchaseInfo != null) {
            if (allOwned) {
                purchaseInfo.setText(R.string.support_google_purchase_info_full);
            } else purchaseInfo.setText(R.string.support_google_purchase_info);
        }

        Map<String, Boolean> ownedSkuMap = AppSettings.loadFeatureFlags();
        List<SupportItem> items = new ArrayList<SupportItem>();

        // skus and skuDescriptions are read with the same index, so the two arrays must match in
        // length and order.
        for (int i = 0; i < BillingConfig.skus.length; ++i) {
            // This local hides the sku field inside the loop; the field is left untouched.
            String sku = BillingConfig.skus[i];
            String description = getResources().getString(BillingConfig.skuDescriptions[i]);

            Boolean owned = ownedSkuMap.get(sku);
            SupportItem item;
            if (productThreeRuleList) {
                item = new SupportItem(sku, description, (owned != null && owned), allOwned);
            } else {
                item = new SupportItem(sku, description, owned, allOwned);
            }
            // Only the row whose sku is "0f" gets the tinted icon.
            item.highlighted = "0f".equals(sku);
            items.add(item);
        }
        return new SupportAdapter(getActivity().getApplicationContext(), items);
    }


    /**
     * Does nothing once all features are owned. The range check also drops -1, which ListView
     * returns when no item is checked.
     */
    public final void purchaseSelected() {
        if (!AppSettings.hasFullFeatures()) {
            final int selectedPosition = purchaseList.getCheckedItemPosition();
            if (selectedPosition >= 0 && selectedPosition < BillingConfig.skus.length) {
                launchPurchase(BillingConfig.skus[selectedPosition]);
            }
        }
    }

    /*
     * This will start a purchase procedure using in app billing and also *monitoring* later for
     * purchase response.
     * */
    private synchronized void launchPurchase(String sku) {
        // The busy flag is ended before flagStartAsync sets it again below, so a consume started
        // by the inventory listener does not leave it set for this flow.
        if (BillingConfig.iabHelper != null) {
            BillingConfig.iabHelper.flagEndAsync();
        }
        // The outer catch turns any other failure into a toast with the exception message,
        // including a null helper when billing is unavailable.
        try {
            BillingHelper iabHelper = BillingConfig.iabHelper;
            Activity activity = getActivity();
            BillingHelper.PurchaseListener listener = purchaseListener;
            iabHelper.checkNotDisposed();
            iabHelper.checkSetupDone("launchPurchaseFlow");
            iabHelper.flagStartAsync("launchPurchaseFlow");
            if ("inapp".equals("subs") && !iabHelper.subscriptionsSupported) {
                IabResult result = new IabResult(-1009, "Subscriptions are not available.");
                iabHelper.flagEndAsync();
                if (listener != null) {
                    listener.onPurchaseFinished(result, null);
                }
            } else {
                try {
                    // Asks the billing service (API version 3) for a buy intent for this sku as an
                    // in-app item; the last argument is the developer payload.
                    Bundle buyIntentBundle = iabHelper.service.getBuyIntent(3, iabHelper.context.getPackageName(), sku, "inapp", "android_id");
                    int response = iabHelper.getResponseCodeFromBundle(buyIntentBundle);
                    // A non-zero response means there is no intent. The busy flag is released and
                    // the listener gets the failure, which it shows as a toast.
                    if (response != 0) {
                        iabHelper.logError("Unable to buy item, Error response: " + BillingHelper.getResponseDescription(response));
                        iabHelper.flagEndAsync();
                        IabResult result = new IabResult(response, "Unable to buy item");
                        if (listener != null) {
                            listener.onPurchaseFinished(result, null);
                        }
                    } else {
                        PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                        // Request code 0, the listener and the item type are stored on the helper
                        // for result handling, and the same 0 is passed as request code below.
                        iabHelper.requestCode = 0;
                        iabHelper.purchaseListener = listener;
                        iabHelper.purchasingItemType = "inapp";
                        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 0, new Intent(),
                                Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                    }
                } catch (IntentSender.SendIntentException e) {
                    // Like the non-zero response path, each exception releases the busy flag and
                    // reports a negative result code to the listener.
                    iabHelper.logError("SendIntentException while launching purchase flow for sku " + sku);
                    e.printStackTrace();
                    iabHelper.flagEndAsync();
                    IabResult result = new IabResult(-1004, "Failed to send intent.");
                    if (listener != null) {
                        listener.onPurchaseFinished(result, null);
                    }
                } catch (RemoteException e) {
                    iabHelper.logError("RemoteException while launching purchase flow for sku " + sku);
                    e.printStackTrace();
                    iabHelper.flagEndAsync();
                    IabResult result = new IabResult(-1001, "Remote exception while starting purchase flow");
                    if (listener != null) {
                        listener.onPurchaseFinished(result, null);
                    }
                }
            }
        } catch (Exception e) {
            Toasts.showToastMessage(e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper sees the result first, and only results it does not handle go on to the
        // default fragment handling. Without a helper the result is dropped.
        if (BillingConfig.iabHelper != null && !BillingConfig.iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    static void noOp() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the shared billing state when the fragment is destroyed; a failure here only
        // produces a toast.
        try {
            // Release billing resources
            BillingConfig.dispose();
        } catch (Exception e) {
            Toasts.showToastMessage("TKM Failed closing gplay access. Network access?");
        }
    }
}
