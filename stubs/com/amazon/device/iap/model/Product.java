/*
 * Stand-in for the Amazon Appstore SDK's Product (not the real SDK): one catalogue item.
 */
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class Product {
    private final String sku;
    private final ProductType productType;
    private final String title;
    private final String description;
    private final String price;

    public Product(String sku, ProductType productType, String title, String description, String price) {
        this.sku = sku;
        this.productType = productType;
        this.title = title;
        this.description = description;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    /**
     * Only these five fields go into the JSON in this stub, while the SDK's Product also carries
     * more, such as a small icon URL.
     */
    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("sku", sku).put("productType", String.valueOf(productType))
                .put("title", title).put("description", description).put("price", price);
    }
}
