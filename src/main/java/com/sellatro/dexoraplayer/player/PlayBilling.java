/*
 * Connects Google Play Billing to the emit callback, the way StoreIap does for the Amazon
 * Appstore: every answer of the billing client becomes a JSObject with a "kind" and a "status"
 * (the name of the library's response code), posted to the main thread for emit. init connects
 * and reports the setup ("user"); products, purchase, restore ("updates") and fulfill report what
 * the client answers. Nothing is granted here: the page decides from the events.
 */
package com.sellatro.dexoraplayer.player;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.tauri.plugin.JSArray;
import app.tauri.plugin.JSObject;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import unnamed.ValueFunction;

public final class PlayBilling implements PurchasesUpdatedListener, BillingClientStateListener {

    private final Activity activity;

    /** Receives every event object, always on the main thread. */
    private final ValueFunction emit;

    private final Handler main;

    private final BillingClient client;

    public PlayBilling(Activity activity, ValueFunction emit) {
        super();
        this.activity = activity;
        this.emit = emit;
        this.main = new Handler(Looper.getMainLooper());
        this.client = BillingClient.newBuilder(activity).setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
    }

    private static String status(BillingResult result) {
        int code = result.getResponseCode();
        return switch (code) {
            case BillingResponseCode.FEATURE_NOT_SUPPORTED -> "FEATURE_NOT_SUPPORTED";
            case BillingResponseCode.SERVICE_DISCONNECTED -> "SERVICE_DISCONNECTED";
            case BillingResponseCode.OK -> "OK";
            case BillingResponseCode.USER_CANCELED -> "USER_CANCELED";
            case BillingResponseCode.SERVICE_UNAVAILABLE -> "SERVICE_UNAVAILABLE";
            case BillingResponseCode.BILLING_UNAVAILABLE -> "BILLING_UNAVAILABLE";
            case BillingResponseCode.ITEM_UNAVAILABLE -> "ITEM_UNAVAILABLE";
            case BillingResponseCode.DEVELOPER_ERROR -> "DEVELOPER_ERROR";
            case BillingResponseCode.ERROR -> "ERROR";
            case BillingResponseCode.ITEM_ALREADY_OWNED -> "ITEM_ALREADY_OWNED";
            case BillingResponseCode.ITEM_NOT_OWNED -> "ITEM_NOT_OWNED";
            case BillingResponseCode.NETWORK_ERROR -> "NETWORK_ERROR";
            default -> String.valueOf(code);
        };
    }

    private static JSObject event(String kind, String status) {
        JSObject obj = new JSObject();
        obj.put("kind", kind);
        obj.put("status", status);
        return obj;
    }

    /** Hands the event to emit on the main thread, whatever thread the client answered on. */
    private void send(JSObject obj) {
        main.post(() -> emit.invoke(obj));
    }

    /** The purchase token is the receipt id that fulfill consumes. */
    private static JSObject receiptJson(Purchase p) {
        JSObject res = new JSObject();
        res.put("receiptId", p.getPurchaseToken());
        List<String> products = p.getProducts();
        res.put("sku", products.isEmpty() ? "" : products.get(0));
        res.put("purchaseDate", p.getPurchaseTime());
        res.put("pending", p.getPurchaseState() == Purchase.PurchaseState.PENDING);
        res.put("acknowledged", p.isAcknowledged());
        return res;
    }

    private static QueryProductDetailsParams detailsQuery(List<String> skus) {
        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        for (String sku : new HashSet<>(skus)) {
            list.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku)
                    .setProductType(BillingClient.ProductType.INAPP).build());
        }
        return QueryProductDetailsParams.newBuilder().setProductList(list).build();
    }

    public final void init() {
        client.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        send(event("user", status(result)));
    }

    @Override
    public void onBillingServiceDisconnected() {
        send(event("user", "SERVICE_DISCONNECTED"));
    }

    public final void products(List<String> skus) {
        client.queryProductDetailsAsync(detailsQuery(skus), (result, details) -> {
            JSObject obj = event("products", status(result));
            JSArray prods = new JSArray();
            HashSet<String> found = new HashSet<>();
            for (ProductDetails d : details) {
                found.add(d.getProductId());
                JSObject o = new JSObject();
                o.put("sku", d.getProductId());
                o.put("title", d.getTitle());
                o.put("description", d.getDescription());
                ProductDetails.OneTimePurchaseOfferDetails offer = d.getOneTimePurchaseOfferDetails();
                o.put("price", offer == null ? "" : offer.getFormattedPrice());
                o.put("productType", d.getProductType());
                o.put("raw", d.toString());
                prods.put(o);
            }
            obj.put("products", prods);
            JSArray unav = new JSArray();
            for (String sku : skus) {
                if (!found.contains(sku)) {
                    unav.put(sku);
                }
            }
            obj.put("unavailable", unav);
            send(obj);
        });
    }

    /**
     * Looks the product up, then opens the Play purchase screen on the main thread. A failed
     * look-up or launch is reported at once; the outcome of a launched flow arrives in
     * onPurchasesUpdated.
     */
    public final void purchase(String sku) {
        client.queryProductDetailsAsync(detailsQuery(List.of(sku)), (result, details) -> {
            if (result.getResponseCode() != BillingResponseCode.OK || details.isEmpty()) {
                // An OK answer without the product means Play does not sell this SKU.
                JSObject obj = event("purchase", result.getResponseCode() == BillingResponseCode.OK
                        ? "ITEM_UNAVAILABLE" : status(result));
                obj.put("sku", sku);
                send(obj);
                return;
            }
            BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details.get(0)).build())).build();
            main.post(() -> {
                BillingResult launch = client.launchBillingFlow(activity, params);
                if (launch.getResponseCode() != BillingResponseCode.OK) {
                    JSObject obj = event("purchase", status(launch));
                    obj.put("sku", sku);
                    emit.invoke(obj);
                }
            });
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        JSObject obj = event("purchase", status(result));
        // The receipt key appears only when the client supplies a purchase.
        if (purchases != null && !purchases.isEmpty()) {
            obj.put("receipt", receiptJson(purchases.get(0)));
        }
        send(obj);
    }

    /** One "updates" event with every owned one-time product; Play has no further pages. */
    public final void restore() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        client.queryPurchasesAsync(params, (result, purchases) -> {
            JSObject obj = event("updates", status(result));
            JSArray rs = new JSArray();
            for (Purchase p : purchases) {
                rs.put(receiptJson(p));
            }
            obj.put("receipts", rs);
            obj.put("hasMore", false);
            send(obj);
        });
    }

    /** "FULFILLED" consumes the purchase so it can be bought again; any other result is only reported. */
    public final void fulfill(String receiptId, String result) {
        if (!"FULFILLED".equals(result)) {
            JSObject obj = event("fulfill", result);
            obj.put("receiptId", receiptId);
            send(obj);
            return;
        }
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(receiptId).build(), (res, token) -> {
            JSObject obj = event("fulfill", status(res));
            obj.put("receiptId", receiptId);
            send(obj);
        });
    }
}
