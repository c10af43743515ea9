/*
 * Exercises the paid-version path under Robolectric. Products cached in the local billing database
 * appear on the purchase screen, which is reached from the main screen. A purchase reported to the
 * billing repository changes nothing by itself, and a row in the advanced-function table switches
 * the main screen to the full version. Each test starts from TestSupport.reset() and the database
 * handle taken in setUp. Database writes run through onDisk, and UI changes that arrive later are
 * awaited with waitFor.
 */
package com.vt.software.converter2d3dfree;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.vt.software.converter2d3dfree.billing.MakePurchaseActivity;
import com.vt.software.converter2d3dfree.billing.billingrepo.BillingRepository;
import com.vt.software.converter2d3dfree.billing.billingrepo.PurchaseTypeConverter;
import com.vt.software.converter2d3dfree.billing.billingrepo.localdb.AdvancedFunction;
import com.vt.software.converter2d3dfree.billing.billingrepo.localdb.LocalBillingDb;
import com.vt.software.converter2d3dfree.billing.db.AppExecutors;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static com.vt.software.converter2d3dfree.TestSupport.app;
import static com.vt.software.converter2d3dfree.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The full version: purchase screen, local billing database, entitlement (jobs 11 to 13). */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Purchase JSON shared by two tests. Its productId matches the remove_ads_2d3d product shown
     * on the purchase screen, and its packageName is taken from BuildConfig.APPLICATION_ID.
     */
    private static final String PURCHASE_JSON = "{\"orderId\":\"GPA.1\",\"packageName\":\""
            + BuildConfig.APPLICATION_ID + "\",\"productId\":\"remove_ads_2d3d\",\"purchaseTime\":1,"
            + "\"purchaseState\":0,\"purchaseToken\":\"token\",\"acknowledged\":false}";
    private LocalBillingDb db;

    @Before
    public void setUp() {
        TestSupport.reset();
        // Fetched after TestSupport.reset() in every test, and the tests touch it only inside
        // onDisk.
        db = LocalBillingDb.getInstance(app(), new AppExecutors());
    }

    /** Room keeps database work off the main thread. */
    static void onDisk(Runnable work) throws InterruptedException {
        // Joining blocks the caller until the work finishes, so the assertions that follow see the
        // writes. An exception thrown inside the work ends only that thread and is not rethrown by
        // join.
        Thread thread = new Thread(work);
        thread.start();
        thread.join();
    }

    static SkuDetails sku(String id, String title, String price) throws JSONException {
        // Builds SkuDetails from a JSON string. The description is the title followed by " for
        // good", which the purchase-screen test reads back.
        return new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"title\":\"" + title
                + "\",\"price\":\"" + price + "\",\"description\":\"" + title + " for good\"}");
    }

    @Test
    public void purchaseScreenListsTheCachedProductsAndGrantsNothingOnATap() throws Exception {
        SkuDetails removeAds = sku("remove_ads_2d3d", "Remove ads (2D to 3D Converter)", "1.99 EUR");
        SkuDetails owned = sku("old_pack", "Old pack (2D to 3D Converter)", "0.99 EUR");
        onDisk(() -> {
            // Gives old_pack its entitlement row first. The details inserted for old_pack next
            // must not reset it, which is why old_pack shows as owned below.
            db.skuDetailsDao().insertOrUpdate("old_pack", true);
            // newer details keep the entitlement the row already had
            db.skuDetailsDao().insertOrUpdate(owned);
            db.skuDetailsDao().insertOrUpdate(removeAds);
        });

        // Reaches the purchase screen through the main screen's button and checks that the started
        // intent targets MakePurchaseActivity before building that activity from it.
        MainActivity main = MainActivityTest.start();
        main.findViewById(R.id.buttonGetFullVersion).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MakePurchaseActivity.class.getName(), intent.getComponent().getClassName());
        MakePurchaseActivity activity = Robolectric.buildActivity(MakePurchaseActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.inapp_inventory);
        // The list fills asynchronously, so the test waits until both cached products have rows.
        waitFor(() -> list.getChildCount() == 2);

        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            String title = ((TextView) row.findViewById(R.id.sku_title)).getText().toString();
            // Shown titles drop the "(2D to 3D Converter)" part but keep the space before it, so
            // "Old pack (2D to 3D Converter)" shows as "Old pack ". Rows may come in either order,
            // so each row is told apart by its title.
            boolean isOwned = title.equals("Old pack ");
            assertTrue(title, isOwned || title.equals("Remove ads "));
            assertEquals(isOwned ? "0.99 EUR" : "1.99 EUR", ((TextView) row.findViewById(R.id.sku_price)).getText().toString());
            // The description keeps the full text: the shown title plus the dropped part rebuild
            // the stored title, followed by " for good".
            assertEquals(title + "(2D to 3D Converter) for good",
                    ((TextView) row.findViewById(R.id.sku_description)).getText().toString());
            // An owned product is disabled, shows the owned label and has the owned colour; a
            // purchasable one is enabled, with the label gone.
            assertEquals(!isOwned, row.isEnabled());
            assertEquals(isOwned ? View.VISIBLE : View.GONE, row.findViewById(R.id.textViewTitleOwned).getVisibility());
            assertEquals(app().getColor(isOwned ? R.color.colorProductOwn : R.color.colorProductMayPurchase),
                    ((ColorDrawable) row.getBackground()).getColor());
            if (!isOwned) {
                // Play is not there: the billing flow cannot start, and nothing is granted
                row.performClick();
            }
        }
        // Once the tap's consequences have settled, the full-version button is still shown and
        // userRight is still FREE_VERSION.
        TestSupport.settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonGetFullVersion).getVisibility());
        assertEquals(MainActivity.FREE_VERSION, MainActivity.userRight);
    }

    @Test
    public void onlyAVerifiedPurchaseEntitlesAndTheEntitlementHidesTheButton() throws Exception {
        MainActivity main = MainActivityTest.start();
        View button = main.findViewById(R.id.buttonGetFullVersion);

        // An OK purchase update carrying this JSON and signature. The assertions below require
        // that it leaves the app on the free version.
        BillingRepository.getInstance(db, app()).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase(PURCHASE_JSON, "c2lnbmF0dXJl")));
        TestSupport.settle();
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(MainActivity.FREE_VERSION, MainActivity.userRight);

        // Inserting an AdvancedFunction row directly is what entitles. The button is hidden later
        // rather than at once, hence waitFor.
        onDisk(() -> db.advancedFunctionDao().insert(new AdvancedFunction()));
        waitFor(() -> button.getVisibility() == View.GONE);
        assertEquals(MainActivity.FULL_VERSION, MainActivity.userRight);
    }

    @Test
    public void purchaseConverterJoinsJsonAndSignatureAndSplitsThemBack() throws JSONException {
        PurchaseTypeConverter converter = new PurchaseTypeConverter();
        Purchase purchase = new Purchase(PURCHASE_JSON, "c2lnbmF0dXJl");

        // The stored form is the original JSON, then "|", then the signature.
        String stored = converter.toString(purchase);
        assertEquals(PURCHASE_JSON + "|c2lnbmF0dXJl", stored);
        Purchase back = converter.toPurchase(stored);
        assertNotNull(back);
        assertEquals(PURCHASE_JSON, back.getOriginalJson());
        assertEquals("c2lnbmF0dXJl", back.getSignature());
        // Text without the separator, such as the bare JSON, converts to null.
        assertNull(converter.toPurchase(PURCHASE_JSON));
    }
}
