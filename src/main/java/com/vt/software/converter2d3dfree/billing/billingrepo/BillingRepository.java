/*
 * Keeps one process-wide link between Play Billing and a local database, from which the UI reads
 * product and entitlement data as LiveData. Callers must call startDataSourceConnections before
 * launching a purchase or ending the connection, because the client is only built there. After a
 * successful setup it queries details for the single product id and the user's existing in-app
 * purchases. Product details are written to the cache on the disk executor. Purchases, whether
 * they come from that query or from a live purchase update, are kept only if purchased and
 * correctly signed. They are then acknowledged, and only after an OK acknowledgement is the
 * entitlement stored and the product row marked as entitled.
 */
package com.vt.software.converter2d3dfree.billing.billingrepo;

import android.app.Activity;
import android.app.Application;

import androidx.lifecycle.LiveData;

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
import com.vt.software.converter2d3dfree.billing.billingrepo.localdb.AdvancedFunction;
import com.vt.software.converter2d3dfree.billing.billingrepo.localdb.AugmentedSkuDetails;
import com.vt.software.converter2d3dfree.billing.billingrepo.localdb.LocalBillingDb;
import com.vt.software.converter2d3dfree.billing.db.AppExecutors;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class BillingRepository implements PurchasesUpdatedListener,
        BillingClientStateListener, PurchasesResponseListener {

    //Debug
    private static final String LOG_TAG = "BillingRepository";

    //For singleton instantiation

    private static BillingRepository sInstance;

    //Local Cache
    private final LocalBillingDb localCacheBillingClient;
    /**
     * Supplies the disk-IO executor so that database writes and acknowledgement launches run off
     * the main thread.
     */
    private final AppExecutors executor;

    private final Application application;

    //SkuList for Query, add more Sku here
    private final String productIDAdvancedFunction = "remove_ads_2d3d";

    public BillingRepository(final LocalBillingDb localCache, Application application) {

        localCacheBillingClient = localCache;
        this.application = application;
        executor = new AppExecutors();

    }

    //Model Layer with our Database exposing LiveData

    public LiveData<List<AugmentedSkuDetails>> getAugmentedSkuList(){
        // The LiveData re-emits whenever the cached rows change, so entitlement writes made below
        // reach observers without polling.
        return localCacheBillingClient.skuDetailsDao().getInappSkuDetails();
    }

    public LiveData<AdvancedFunction> getAdvencedFunctionLiveData(){
        return localCacheBillingClient.advancedFunctionDao().getAdvancedFunction();
    }

    /**
     * Get BillingRepository singleton instance
     */
    public static BillingRepository getInstance(final LocalBillingDb database, Application application) {
        // Checked twice so only one thread builds the instance; arguments given on later calls are
        // ignored once it exists.
        if (sInstance == null) {
            synchronized (BillingRepository.class) {
                if (sInstance == null) {
                    sInstance = new BillingRepository(database, application);
                }
            }
        }
        return sInstance;
    }

    //Billing Client connected to Google Play:
    private BillingClient playStoreBillingClient;

    /**
     * Sets up Billing Client for further work in its life cycle.
     */
    public void startDataSourceConnections(){
        instantiateAndConnectToPlayBillingService();
    }



    /**
     * Ends the connection of the billing client.
     */
    public void endDataSourceConnections(){
        // Requires a prior startDataSourceConnections, since the client field is only assigned
        // there.
        playStoreBillingClient.endConnection();
    }

    private void instantiateAndConnectToPlayBillingService(){
        // The billing library requires enablePendingPurchases before build(), and registering this
        // class as listener routes purchase results to onPurchasesUpdated.
        playStoreBillingClient = BillingClient.newBuilder(application.getApplicationContext())
                .enablePendingPurchases()
                .setListener(this)// setListener for notifying about purchase updates
                .build();
        connectToPlayBillingService();
    }

    /**
     * Returns true when a connection attempt was started, false when the client was already ready
     * and nothing was done.
     */
    private Boolean connectToPlayBillingService(){
        if(!playStoreBillingClient.isReady()){
            playStoreBillingClient.startConnection(this);//result arrives in onBillingSetupFinished(),
            return true;                                 //that is where we launch query purchase and details.
        }
        return false;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // A failed setup is not retried here; only a later disconnect callback triggers another
        // connection attempt.
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ){
            //querySkuDetailsAsync Methods:
            List<String> skuList = new ArrayList<>();
            skuList.add(productIDAdvancedFunction);
            querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList); //query InAppPurchase details.
            //queryPurchasesResponseListener hereafter:
            playStoreBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);//query of InApp purchases
        }
    }


    //Reconnect when the billing service gets disconnected

    @Override
    public void onBillingServiceDisconnected() {
        // Goes through the same readiness guard, so an already-ready client is left untouched.
        connectToPlayBillingService();
    }

    private void querySkuDetailsAsync(String itemType, List<String> skuList){

        SkuDetailsParams skuDetailsParams =
                SkuDetailsParams.newBuilder()
                        .setSkusList(skuList)
                        .setType(itemType)
                        .build();
        playStoreBillingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, final List<SkuDetails> skuDetailsList) {
                // Non-OK responses are dropped, leaving whatever product rows the cache already
                // holds.
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    executor.diskIO().execute(new Runnable() {
                        @Override
                        public void run() {
                            if(skuDetailsList.isEmpty()){
                                return;
                            }
                            for (SkuDetails skuDetails : skuDetailsList){
                                // Writes one row per returned product; the product list built in
                                // onBillingSetupFinished holds a single id, so normally one write.
                                localCacheBillingClient.skuDetailsDao().insertOrUpdate(skuDetails);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * process Purchases list for further launch of an acknowledge sending for callback.
     */
    private void processPurchases(List<Purchase> purchases){
         //once a purchase is made, launch acknowledgement
        final List<Purchase> validPurchases = new ArrayList<>();
        // Pending purchases are skipped, and so are purchases whose signature check fails, so
        // neither is acknowledged nor granted.
        for (Purchase purchase : purchases){ // keeping only purchased items with a valid signature
            if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                if(isSignatureValid(purchase)){
                    validPurchases.add(purchase);
                }
            }
        }
        // Runs even when nothing passed the filter; the acknowledgement loop then simply does
        // nothing.
        executor.diskIO().execute(new Runnable() {
            @Override
            public void run() {
                acknowledgeNonConsumablePurchasesAsync(validPurchases);
            }
        });
    }

    /**
     * Implementation of PurchaseUpdated Listener, by means of overriding onPurchasesUpdated()
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        switch (responseCode) {
            // A cancelled purchase and any code not listed below are ignored without changing
            // state.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                break;
            case BillingClient.BillingResponseCode.OK:
                if(purchases != null){
                    processPurchases(purchases);
                }
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                // Re-querying purchases sends the already-owned item through processPurchases,
                // which restores the local entitlement.
                playStoreBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);// that
                //way avoiding confusing Debug Errors when we already own that item and try to purchase
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                connectToPlayBillingService();
                break;
        }
    }

    /**
     * Security check function, return TRUE or FALSE
     */
    private Boolean isSignatureValid(Purchase purchase){
        // Checks the purchase JSON and its signature against the key embedded in Security.
        return Security.verifyPurchase(Security.BASE_64_ENCODED_PUBLIC_KEY,
                purchase.getOriginalJson(),
                purchase.getSignature());
    }

    private void acknowledgeNonConsumablePurchasesAsync(List<Purchase> nonConsumedPurchases){
       // Each purchase gets its own acknowledgement request keyed by its purchase token.
       for (final Purchase purchase : nonConsumedPurchases){
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            playStoreBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                    new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            // The entitlement is granted only after Play confirms the
                            // acknowledgement; failures leave the purchase ungranted until a later
                            // query processes it again.
                            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                                disburseNonConsumableEntitlement(purchase);
                            }
                        }
                    });
        }
    }
    /**
     * grant the entitlement of the purchased product
     */
    private void disburseNonConsumableEntitlement(final Purchase purchase) {
        // Only purchases that include the one known product id grant anything; other products are
        // ignored.
        if(purchase.getSkus().contains(productIDAdvancedFunction)){
            executor.diskIO().execute(new Runnable() {
                @Override
                public void run() {
                    AdvancedFunction advancedFunction = new AdvancedFunction();//Creating new AdvancedFunction entitlement
                    localCacheBillingClient.advancedFunctionDao().insert(advancedFunction);
                    // Marks the product row with the new entitlement's flag; the adapter reads
                    // that flag to disable and label the row as owned.
                    localCacheBillingClient.skuDetailsDao().insertOrUpdate(productIDAdvancedFunction, advancedFunction.isEntitled());
                }
            });
        }
    }


    //Launch purchase sequence

    public void launchBillingFlow(Activity activity, AugmentedSkuDetails augmentedSkuDetails){
        try {
            // Rebuilds the library's SkuDetails from the cached JSON; if that JSON does not parse,
            // no purchase flow starts and only a stack trace is printed.
            SkuDetails skuDetails = new SkuDetails(augmentedSkuDetails.originalJson);
            launchBillingFlow(activity, skuDetails);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The purchase result arrives asynchronously in onPurchasesUpdated, not as a return value
     * here.
     */
    void launchBillingFlow(Activity activity, SkuDetails skuDetails){
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        playStoreBillingClient.launchBillingFlow(activity, billingFlowParams);

    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        // Results of a purchase query pass through the same state, signature and acknowledgement
        // steps as live purchase updates.
        processPurchases(list);
    }
}
