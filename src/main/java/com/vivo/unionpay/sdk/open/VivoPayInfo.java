package com.vivo.unionpay.sdk.open;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * An order of the game and the player's partner open id.
 */
public class VivoPayInfo {

    private final String productName;
    private final String productDesc;
    private final String amount;
    private final String orderNumber;
    private final String partnerOpenid;

    /**
     * @param amount      the price, in the smallest unit of the currency
     * @param orderNumber the game's own order number
     */
    public VivoPayInfo(String productName, String productDesc, String amount, String orderNumber,
                       String partnerOpenid) {
        this.productName = productName;
        this.productDesc = productDesc;
        this.amount = amount;
        this.orderNumber = orderNumber;
        this.partnerOpenid = partnerOpenid;
    }

    public String getPartnerOpenid() {
        return partnerOpenid;
    }

    /**
     * A new map of the fields that are not empty, which the caller may change.
     */
    public Map<String, String> toMapParams() {
        Map<String, String> params = new HashMap<String, String>();
        put(params, "productName", productName);
        put(params, "productDesc", productDesc);
        put(params, "amount", amount);
        put(params, "orderNumber", orderNumber);
        put(params, "partnerOpenid", partnerOpenid);
        return params;
    }

    private static void put(Map<String, String> params, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            params.put(key, value);
        }
    }
}
