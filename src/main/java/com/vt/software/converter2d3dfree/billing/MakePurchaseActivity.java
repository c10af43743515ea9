package com.vt.software.converter2d3dfree.billing;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts MakePurchaseFragment, the list of products for sale.
 */
public class MakePurchaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MakePurchaseFragment())
                    .commit();
        }
    }
}
