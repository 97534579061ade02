/*
 * Stand-in for the Amazon Appstore SDK's PurchasingService (not the real SDK): a sandbox store
 * with no catalogue whose customer has paid nothing. Each request returns a new RequestId and is
 * answered later on the main thread through the registered listener (nothing before one is
 * registered): user data SUCCESSFUL, every asked SKU unavailable, purchase FAILED, purchase
 * updates SUCCESSFUL with no receipts; fulfilment is accepted.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public final class PurchasingService {
    private static final UserData USER = new UserData("sandbox-user", "US");
    private static volatile PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void enablePendingPurchases() {
    }

    public static RequestId getUserData() {
        return answer(l -> l.onUserDataResponse(
                new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, USER)));
    }

    public static RequestId getProductData(Set<String> skus) {
        Set<String> unavailable = new HashSet<>(skus);
        return answer(l -> l.onProductDataResponse(
                new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, new HashMap<>(), unavailable)));
    }

    public static RequestId purchase(String sku) {
        return answer(l -> l.onPurchaseResponse(
                new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, USER, null)));
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        return answer(l -> l.onPurchaseUpdatesResponse(
                new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, USER, List.of(), false)));
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }

    private static RequestId answer(Consumer<PurchasingListener> reply) {
        PurchasingListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> reply.accept(l));
        }
        return new RequestId();
    }
}
