/*
 * Builds the Room database purchase_db once per process and hands out its two DAOs. Room runs its
 * queries on the disk executor of the AppExecutors given to the first call.
 */
package com.vt.software.converter2d3dfree.billing.billingrepo.localdb;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.vt.software.converter2d3dfree.billing.db.AppExecutors;

/**
 * The local cache of product details and entitlements, one per process.
 */
@Database(entities = {AugmentedSkuDetails.class, AdvancedFunction.class}, version = 1, exportSchema = false)
public abstract class LocalBillingDb extends RoomDatabase {
    private static final String DATABASE_NAME = "purchase_db";
    private static volatile LocalBillingDb sInstance;

    public abstract SkuDetailsDao skuDetailsDao();

    public abstract AdvancedFunctionDao advancedFunctionDao();

    // Double-checked locking. The volatile field lets a thread see an already built instance
    // without taking the lock. The second check inside the lock stops two threads that both saw
    // null from building two databases. The context and executors of every later call are ignored.
    public static LocalBillingDb getInstance(Context context, AppExecutors executors) {
        if (sInstance == null) {
            synchronized (LocalBillingDb.class) {
                if (sInstance == null) {
                    // Only the application context is kept, so holding the database does not keep
                    // the calling activity alive.
                    sInstance = Room.databaseBuilder(context.getApplicationContext(),
                            LocalBillingDb.class, DATABASE_NAME)
                            .setQueryExecutor(executors.diskIO())
                            .build();
                }
            }
        }
        return sInstance;
    }
}
