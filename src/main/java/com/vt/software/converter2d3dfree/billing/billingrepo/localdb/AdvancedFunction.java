package com.vt.software.converter2d3dfree.billing.billingrepo.localdb;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The entitlement to the full version: a single row, present once the purchase is granted.
 */
@Entity
public class AdvancedFunction {
    @PrimaryKey
    public int id = 1;
    public Boolean entitled = true;

    public Boolean isEntitled() {
        return entitled;
    }
}
