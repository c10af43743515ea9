/*
 * Turns a Purchase into "originalJson|signature" text and back again. toPurchase returns null when
 * the text splits into fewer than two parts or when the library rejects the JSON.
 */
package com.vt.software.converter2d3dfree.billing.billingrepo;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;

public class PurchaseTypeConverter{

    //Purchase instance registered in a string

    public String toString(Purchase purchase){
        return purchase.getOriginalJson() +"|"+
                purchase.getSignature();
    }

    public Purchase toPurchase(String purchase){
        String[] temp = purchase.split("\\|");
        if (temp.length < 2) {
            return null;
        }
        try {
            return new Purchase(temp[0], temp[1]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
