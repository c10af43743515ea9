/*
 * Writes and observes the entitlement row: insert replaces a row with the same id, and the
 * LiveData query yields one row or null.
 */
package com.vt.software.converter2d3dfree.billing.billingrepo.localdb;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface AdvancedFunctionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(AdvancedFunction advancedFunction);

    @Query("SELECT * FROM AdvancedFunction LIMIT 1")
    LiveData<AdvancedFunction> getAdvancedFunction();
}
