package com.weldeno.moduel.google;

import com.android.billingclient.api.ProductDetails;

/**
 * Result of a Google Play product details query.
 */
public interface QueryProductCallBack {

    void failed(int code, String msg);

    void success(ProductDetails productDetails);
}
