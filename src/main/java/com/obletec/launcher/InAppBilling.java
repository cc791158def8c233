/*
 * Tracks whether the "full_version" in-app product is owned, using Play Billing, and caches the
 * answer in preferences under "has-full-version". start builds a new BillingClient and connects.
 * Once setup finishes, it queries purchases to bring the cached flag and `active` in line with the
 * store, and acknowledges any unacknowledged purchase. If asked, it then goes on into
 * launchPurchaseFlow. launchPurchaseFlow can call start again just once, with secondAttempt set,
 * so a failed connection is retried a single time. The `button` field remembers which TextView
 * shows "loading" across these async callbacks until hideLoading puts its label back.
 */
package com.obletec.launcher;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class InAppBilling {

    /**
     * Set true when setup finishes, whatever the result code, and false on disconnect;
     * launchPurchaseFlow reads it to decide whether to reconnect first.
     */
    private boolean serviceConnected;
    /**
     * True when the full version is owned, as far as is known. It starts from the cached
     * preference and may change once the async query returns.
     */
    public boolean active;
    public BillingClient billingClient;
    /**
     * The button left in its "loading" state, or null when nothing is pending.
     */
    private TextView button;
    Preferences preferences;

    public InAppBilling(Activity activity, Preferences preferences, PurchasesUpdatedListener purchasesUpdatedListener) {
        serviceConnected = false;
        active = false;
        this.preferences = preferences;
        start(activity, purchasesUpdatedListener, false, false);
    }

    /**
     * Each call replaces billingClient with a new one, so later calls use the most recent
     * connection.
     */
    public void start(Activity activity, PurchasesUpdatedListener purchasesUpdatedListener, boolean launchPurchaseOnConnect, boolean secondAttempt) {
        boolean previousState = preferences.getBoolean("has-full-version", false);
        // The cached value is used at once so callers can act before the async purchase query
        // comes back.
        active = previousState;
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(purchasesUpdatedListener).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull final BillingResult billingResult) {
                serviceConnected = true;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    final PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
                            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if (list != null) {
                                    boolean purchaseFound = false;
                                    for (final Purchase purchase : list) {
                                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                            purchaseFound = true;
                                            active = true;
                                            // Writes only when the flag changes from false to
                                            // true, which avoids a preference write on every
                                            // start.
                                            if(!previousState) {
                                                preferences.putBoolean("has-full-version", active);
                                            }
                                            if (!purchase.isAcknowledged()) {
                                                acknowledgePurchase(activity, purchase);
                                            }
                                        }
                                    }
                                    // No purchase in a successful, non-null result means the
                                    // product is no longer owned. The cached true is then turned
                                    // off. For example, cached true and an empty list gives
                                    // active=false and a stored false.
                                    if(!purchaseFound && previousState) {
                                        active = false;
                                        preferences.putBoolean("has-full-version", active);
                                    }
                                } else {
                                    // A null list leaves both `active` and the cache as they were;
                                    // only an event is sent, with the installer package name if
                                    // there is one.
                                    String out = "";
                                    String installerPackage = activity.getPackageManager().getInstallerPackageName("com.obletec.launcher");
                                    if(installerPackage != null) {
                                        out = installerPackage;
                                    }
                                    Utils.sendEvent(activity, "null_getPurchasesList" + out);
                                }
                            } else {
                                Utils.sendEvent(activity, "onQueryPurchasesResponse" + billingResult.getResponseCode() + launchPurchaseOnConnect + secondAttempt);
                            }
                        }
                    };
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchasesResponseListener);
                } else {
                    Utils.sendEvent(activity, "onBillingSetupFinished" + billingResult.getResponseCode() + launchPurchaseOnConnect + secondAttempt);
                }
                // Runs even when setup failed, so launchPurchaseFlow can report or retry. The
                // purchase query above is async, so the flow may start before it answers.
                if(launchPurchaseOnConnect) {
                    // Passes on the stored button so the retried flow shows and clears loading on
                    // the same view.
                    launchPurchaseFlow(activity, purchasesUpdatedListener, button, secondAttempt);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                serviceConnected = false;
            }
        });
    }

    /**
     * Puts b into its loading state first. Every path then either restores it through hideLoading
     * here or leaves it loading until onPurchasesUpdated reports the result. The first failure
     * reconnects through start(…, true, true), which calls back here with secondAttempt true. A
     * second failure stops and reports instead.
     */
    public void launchPurchaseFlow(final Activity activity, final PurchasesUpdatedListener purchasesUpdatedListener, TextView b, final boolean secondAttempt) {
        showLoading(b);
        // When disconnected on the first attempt, the reconnect's setup callback calls this method
        // again; on the second attempt it gives up.
        if(!serviceConnected) {
            if(secondAttempt) {
                Utils.sendEvent(activity, "launchPurchaseFlow2_1" + "!serviceConnected");
                hideLoading();
            } else {
                start(activity, purchasesUpdatedListener, true, true);
            }
            return;
        }
        List<String> skuList = new ArrayList<>();
        skuList.add("full_version");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        if ("full_version".equals(skuDetails.getSku())) {
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                            // If the flow launches with OK, the button stays loading until
                            // onPurchasesUpdated gets the outcome.
                            BillingResult responseCode = billingClient.launchBillingFlow(activity, billingFlowParams);
                            if(responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                Utils.sendEvent(activity, "launchPurchaseFlow3_" + responseCode.getResponseCode());
                                hideLoading();
                            }
                        }
                    }
                } else {
                    // The service can't be reached, which is treated as missing connectivity; no
                    // reconnect is tried, since a new connection wouldn't help.
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                        Toast.makeText(activity, R.string.internet_connection_required, Toast.LENGTH_LONG).show();
                        Utils.sendEvent(activity, "launchPurchaseFlow" + billingResult.getResponseCode());
                        hideLoading();
                    } else if(secondAttempt){
                        Toast.makeText(activity, R.string.error_connecting_to_play_store, Toast.LENGTH_LONG).show();
                        Utils.sendEvent(activity, "launchPurchaseFlow" + "2_2_" + billingResult.getResponseCode());
                        hideLoading();
                    } else {
                        // Any other failure on the first attempt rebuilds the client and tries the
                        // whole flow once more.
                        start(activity, purchasesUpdatedListener, true, true);
                    }
                }
            }
        });
    }

    /**
     * Handles the outcome of a purchase flow. Any PURCHASED entry turns `active` on, and nothing
     * here turns it off. The flag is then saved even if it didn't change. Cancelling only restores
     * the button; other errors are also sent as an event.
     */
    public void onPurchasesUpdated(Context context, BillingResult result, @Nullable List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (final Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    active = true;
                    if (!purchase.isAcknowledged()) {
                        acknowledgePurchase(context, purchase);
                    }
                }
            }
            preferences.putBoolean("has-full-version", active);
            hideLoading();
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            hideLoading();
        } else {
            Utils.sendEvent(context, "onPurchasesUpdated" + result.getResponseCode());
            hideLoading();
        }
    }

    /**
     * Acknowledges a purchase so Play Billing treats it as confirmed. A failed result is only sent
     * as an event and isn't retried here; the next start will find the purchase still
     * unacknowledged and try again.
     */
    public void acknowledgePurchase(final Context context, Purchase purchase) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Utils.sendEvent(context, "acknowledgePurchase" + billingResult.getResponseCode());
                }
            }
        });
    }

    private void showLoading(TextView b) {
        // A null b keeps whatever button is already stored, so a retry can pass the stored one or
        // null without losing it.
        if (b != null) {
            this.button = b;
            b.setText(b.getContext().getString(R.string.loading));
        }
    }

    private void hideLoading() {
        if(this.button != null) {
            // Puts the "buy full version" label back and clears the field, so later calls do
            // nothing until showLoading sets a button again.
            this.button.setText(this.button.getContext().getString(R.string.buy_full_version));
            this.button = null;
        }
    }
}
