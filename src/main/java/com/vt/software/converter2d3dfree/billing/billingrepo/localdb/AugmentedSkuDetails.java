package com.vt.software.converter2d3dfree.billing.billingrepo.localdb;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A product's details as Play last gave them, and whether the user owns it.
 */
@Entity
public class AugmentedSkuDetails {
    @PrimaryKey
    @NonNull
    public String sku = "";
    public String title;
    public String price;
    public String description;
    public String originalJson;
    public boolean isEntitled;
}
