/*
 * Keeps one AugmentedSkuDetails row per product id, filled from two sources: Play's product
 * details and the entitlement state. Each insertOrUpdate reads the row, sets only its own fields
 * and writes the row back with REPLACE inside a transaction. That way the fields written by the
 * other source survive.
 */
package com.vt.software.converter2d3dfree.billing.billingrepo.localdb;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

@Dao
public abstract class SkuDetailsDao {
    @Query("SELECT * FROM AugmentedSkuDetails")
    public abstract LiveData<List<AugmentedSkuDetails>> getInappSkuDetails();

    @Query("SELECT * FROM AugmentedSkuDetails WHERE sku = :sku")
    abstract AugmentedSkuDetails getBySku(String sku);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract void insert(AugmentedSkuDetails augmentedSkuDetails);

    /**
     * Stores Play's details of a product; a row already there keeps its entitlement.
     */
    @Transaction
    public void insertOrUpdate(SkuDetails skuDetails) {
        // The row is read first because REPLACE overwrites the whole row. A fresh object has
        // isEntitled false, so writing one without the read would drop an entitlement already
        // stored.
        AugmentedSkuDetails row = getBySku(skuDetails.getSku());
        if (row == null) {
            row = new AugmentedSkuDetails();
            row.sku = skuDetails.getSku();
        }
        row.title = skuDetails.getTitle();
        row.price = skuDetails.getPrice();
        row.description = skuDetails.getDescription();
        row.originalJson = skuDetails.getOriginalJson();
        insert(row);
    }

    /**
     * Marks a product owned or not, adding its row when Play's details have not come yet.
     */
    @Transaction
    public void insertOrUpdate(String sku, Boolean entitled) {
        // The same read-first merge, in the other direction: title, price, description and JSON
        // already stored are kept.
        AugmentedSkuDetails row = getBySku(sku);
        if (row == null) {
            row = new AugmentedSkuDetails();
            row.sku = sku;
        }
        // entitled is unboxed into the primitive field here, so it must not be null.
        row.isEntitled = entitled;
        insert(row);
    }
}
