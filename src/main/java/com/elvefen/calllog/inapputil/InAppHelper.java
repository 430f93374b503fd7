/*
 * Wraps the in-app billing helper for one pro-version product: it sets up billing, then either
 * starts a purchase or queries owned items, and records the outcome in ModulesUtil's pro flag.
 * startSetup runs the asynchronous setup, registers a receiver for purchase-change broadcasts, and
 * hands over to handleStartSetup. handleStartSetup purchases when given a listener and only
 * queries the inventory when the listener is null. The activity must forward its activity results
 * through handleActivityPurchase for the purchase callback to run. destroy disposes the helper,
 * and the nulled helper makes later callbacks return early.
 */
package com.elvefen.calllog.inapputil;

import android.content.Intent;
import android.content.IntentFilter;

import com.elvefen.calllog.activity.BaseActivity;
import com.elvefen.calllog.util.ExceptionHandling;
import com.elvefen.calllog.util.ModulesUtil;

/**
 * Wrapper of In-App Billing Helper Class
 */

public final class InAppHelper implements IabBroadcastReceiver.IabBroadcastListener {

    /**
     * Receives success and a message; on failure the message comes from the billing result or the
     * caught exception.
     */
    public interface OnPurcaseListener {
        void onPurcaseResult(boolean success, String message);
    }

    // Google In-App Billing
    // The helper object
    private IabHelper mHelper;

    // Provides purchase notification while this app is running
    private IabBroadcastReceiver mBroadcastReceiver;

    // Callback for purchase
    private OnPurcaseListener mListener;

    private final BaseActivity mActivity;

    /**
     * Product id checked in both the purchase result and the inventory query.
     */
    private static final String SKU_PRO = "com.elvefen.calllog.proversion";

    public InAppHelper(BaseActivity activity) {
        this.mActivity = activity;

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        mHelper = new IabHelper(mActivity, base64EncodedPublicKey);
    }

    public void startSetup(final OnPurcaseListener listener) {
        // A null helper means destroy has run; the listener is not called in that case.
        if (mHelper == null) {
            // helper is disposed
            return;
        }
        // A call after setup has finished skips setup and receiver registration and goes straight
        // to purchase or query.
        if (mHelper.mSetupDone) {
            // SetupDone handle purchase
            handleStartSetup(listener);
            return;
        }

        // Exceptions thrown while starting setup are reported to the listener with their message.
        // Failures reported asynchronously go through the result check in the callback instead.
        try {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        if (listener != null) {
                            listener.onPurcaseResult(false, result.getMessage());
                        }

                        return; // Oh noes, there was a problem.
                    }

                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null) {
                        return;
                    }

                    // Important: Dynamically register for broadcast messages about updated purchases.
                    mBroadcastReceiver = new IabBroadcastReceiver(InAppHelper.this);
                    IntentFilter broadcastFilter = new IntentFilter(
                            "com.android.vending.billing.PURCHASES_UPDATED");
                    // The receiver lets receivedBroadcast re-query the inventory when purchases
                    // change while the app runs; destroy unregisters it.
                    mActivity.registerReceiver(mBroadcastReceiver,
                            broadcastFilter);

                    // IAB is fully set up. Now purchase or query the inventory.
                    handleStartSetup(listener);
                }
            });
        } catch (Exception ex) {
            ExceptionHandling.handleException(ex);
            if (listener != null) {
                listener.onPurcaseResult(false, ex.getMessage());
            }
        }
    }

    private void handleStartSetup(final OnPurcaseListener listener) {
        try {
            if (mHelper != null) {
                // Stored so the purchase callback can report back to the caller; a null listener
                // clears any earlier one.
                mListener = listener;
                if (listener != null) {
                    // Request code 1010 comes back in the activity result and must reach
                    // handleActivityPurchase unchanged for the helper to finish the flow.
                    mHelper.launchPurchaseFlow(
                            mActivity,
                            SKU_PRO,
                            1010,
                            mPurchaseFinishedListener,
                            "");
                }
                else {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            }
        } catch (Exception ex) {
            ExceptionHandling.handleException(ex);
            if (listener != null) {
                listener.onPurcaseResult(false, ex.getMessage());
            }
        }
    }

    /**
     * Returns false when the helper is disposed; otherwise returns the helper's answer on whether
     * the result belonged to its purchase flow.
     */
    public boolean handleActivityPurchase(int requestCode, int resultCode, Intent data) {
        if (mHelper == null)
            return false;

        return mHelper.handleActivityResult(
                requestCode,
                resultCode,
                data);
    }

    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        mHelper.queryInventoryAsync(mGotInventoryListener);
    }

    /**
     * Callback for when a purchase is finished
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

                    if (mHelper == null) {
                        return;
                    }

                    if (result.isFailure()) {

                        if (mListener != null) {
                            mListener.onPurcaseResult(false, result.getMessage());
                        }

                        // Response 7 leads to startSetup(null), which skips purchasing and queries
                        // the inventory, so an already owned product still sets the pro flag.
                        if (result.getResponse() == 7) {
                            // item already owned?
                            startSetup(null);
                        }
                        return;
                    }

                    // A successful purchase of any other product changes nothing, and the listener
                    // is not called.
                    if (purchase.getSku().equals(SKU_PRO)) {
                        // User is Pro Version
                        ModulesUtil.instance().setIsProVersion(true);

                        if (mListener != null) {
                            mListener.onPurcaseResult(true, "");
                        }
                    }
                }
            };

    /**
     * Listener for when the inventory query is complete.
     */
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
            new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null)
                        return;

                    if (result.isFailure()) {
                        return;
                    }

                    // get "premium" purchase information
                    Purchase premiumPurchase = inventory.getPurchase(SKU_PRO);
                    // The flag is set either way, so a query that finds no purchase also clears a
                    // previously set pro flag.
                    boolean isProVersion = (premiumPurchase != null);

                    ModulesUtil.instance().setIsProVersion(isProVersion);
                }
            };

    /**
     * Unregisters the receiver before disposing the helper. Any exception goes to
     * ExceptionHandling instead of propagating to the caller.
     */
    public void destroy() {
        try {
            if (mBroadcastReceiver != null) {
                mActivity.unregisterReceiver(mBroadcastReceiver);
            }
            if (mHelper != null) {
                mHelper.dispose();
                mHelper = null;
            }
        } catch (Exception ex) {
            ExceptionHandling.handleException(ex);
        }
    }
}
