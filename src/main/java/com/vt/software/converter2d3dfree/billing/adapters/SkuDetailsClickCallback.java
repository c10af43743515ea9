package com.vt.software.converter2d3dfree.billing.adapters;

import com.vt.software.converter2d3dfree.billing.billingrepo.localdb.AugmentedSkuDetails;

/**
 * Receives the product of a tapped inventory row.
 */
public interface SkuDetailsClickCallback {
    void onClick(AugmentedSkuDetails item);
}
