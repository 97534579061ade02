/*
 * Connects the Amazon Appstore purchasing SDK to the emit callback, turning every SDK response
 * into a JSObject with a "kind" and a "status" and passing it to emit. init registers this object
 * as the SDK listener once, then requests user data and purchase updates. Those results, and the
 * results of products, purchase and restore, arrive later through the on* callbacks. purchase
 * stores the request id in pending and schedules a 6-second check. If no response has cleared
 * pending by then, and the Activity has window focus, the check reports NO_ANSWER. Failed
 * purchases and reports get a filtered logcat excerpt attached on a worker thread, and the event
 * is then posted back to the main thread for emit.
 */
package com.sellatro.dexoraplayer.player;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.tauri.plugin.JSArray;
import app.tauri.plugin.JSObject;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import unnamed.CapacityUtils;
import unnamed.CollectionUtils;
import unnamed.ListUtils;
import unnamed.ReaderUtils;
import unnamed.ReplyRunnable;
import unnamed.ReportRunnable;
import unnamed.StringEquality;
import unnamed.StringUtils;
import unnamed.UpdateDownloadTask;
import unnamed.ValueFunction;

public final class StoreIap implements PurchasingListener {

    /**
     * Supplies the application context for listener registration, and is checked for window focus
     * when a purchase times out.
     */
    private final Context context;

    /**
     * Receives every event object. SDK callbacks invoke it directly, while report events and
     * failed purchases reach it through main.
     */
    private final ValueFunction emit;

    /**
     * Main-looper handler that runs the purchase timeout and delivers events built on worker
     * threads.
     */
    private final Handler main;

    /**
     * Request id of the purchase still awaiting an answer, or "" when none is pending.
     * onPurchaseResponse and the timeout both reset it to "".
     */
    private String pending;

    /**
     * Guards registration so that repeated init calls only re-query the store.
     */
    private boolean registered;

    public StoreIap(Context context, ValueFunction emit) {
        super();
        this.context = context;
        this.emit = emit;
        this.main = new Handler(Looper.getMainLooper());
        this.pending = "";
    }

    // Entry points for the tasks posted or started from this class.
    public static void runPurchaseEmit(JSObject obj, StoreIap store) {
        emitPurchase(store, obj);
    }

    public static void runReport(String kind, String status, StoreIap store, String sku) {
        buildReport(kind, status, store, sku);
    }

    public static void runPurchaseTimeout(StoreIap store, String pendingId, String sku) {
        checkPurchaseTimeout(store, pendingId, sku);
    }

    public static void runPurchaseLog(JSObject obj, StoreIap store) {
        attachLogAndPost(obj, store);
    }

    public static void runReportEmit(JSObject obj, StoreIap store) {
        emitReport(store, obj);
    }

    /**
     * Runs on a worker thread because sdkLog starts logcat and blocks while reading it. Once the
     * log is attached, the event is posted to the main thread.
     */
    private static final void attachLogAndPost(JSObject obj, StoreIap store) {
        obj.put("log", store.sdkLog());
        store.main.post(new ReplyRunnable(store, obj, (byte) 2));
    }

    private static final void emitPurchase(StoreIap store, JSObject obj) {
        store.emit.invoke(obj);
    }

    /**
     * Purchase timeout check. For example, purchase("x") stores request id A. If a response
     * arrives within 6000 ms, pending is "" and the check returns. If a later purchase has
     * replaced pending with B, A's check also returns.
     */
    private static final void checkPurchaseTimeout(StoreIap store, String pendingId, String sku) {
        if (!StringEquality.areEqual(store.pending, pendingId)) {
            return;
        }
        Context context = store.context;
        Activity activity;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = null;
        }
        // A non-Activity context skips the focus test. While the Activity lacks focus nothing is
        // reported and pending stays set, and this one-shot task does not run again.
        if (activity != null && !activity.hasWindowFocus()) {
            return;
        }
        store.pending = "";
        store.report("purchase", "NO_ANSWER", sku);
    }

    /**
     * Dates become epoch milliseconds, with 0 when absent, and a missing product type becomes "".
     */
    private final JSObject receiptJson(Receipt r) {
        JSObject res = new JSObject();
        res.put("receiptId", r.getReceiptId());
        res.put("sku", r.getSku());
        ProductType type = r.getProductType();
        String typeName;
        if (type == null || (typeName = type.name()) == null) {
            typeName = "";
        }
        res.put("productType", typeName);
        Date purchaseDate = r.getPurchaseDate();
        res.put("purchaseDate", purchaseDate != null ? purchaseDate.getTime() : 0L);
        Date cancelDate = r.getCancelDate();
        res.put("cancelDate", cancelDate != null ? cancelDate.getTime() : 0L);
        res.put("canceled", r.isCanceled());
        return res;
    }

    private final void report(String kind, String status, String sku) {
        // Each call starts a new thread, so the logcat read never blocks the caller.
        Thread thread = new Thread(new ReportRunnable(kind, status, this, sku, (byte) 2));
        thread.start();
    }

    /**
     * userId is always "" because no user data is available here. The sandbox flag and the log are
     * gathered on the worker thread before the event is handed to main.
     */
    private static final void buildReport(String kind, String status, StoreIap store, String sku) {
        JSObject obj = new JSObject();
        obj.put("kind", kind);
        obj.put("status", status);
        obj.put("userId", "");
        obj.put("sandbox", store.getSandbox());
        obj.put("sku", sku);
        obj.put("log", store.sdkLog());
        store.main.post(new ReplyRunnable(store, obj, (byte) 1));
    }

    private static final void emitReport(StoreIap store, JSObject obj) {
        store.emit.invoke(obj);
    }

    // Store-related logcat lines: at most the last 60, capped at 6000 characters.
    private final String sdkLog() {
        try {
            // "-d" dumps the buffer and exits, and "-t 600" limits the dump to the newest 600
            // lines, so readLines reaches end of stream.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", "600", "-v", "brief"});
            InputStream input = process.getInputStream();
            Charset charset = StandardCharsets.UTF_8;
            InputStreamReader reader = new InputStreamReader(input, charset);
            ArrayList lines = ReaderUtils.readLines(new BufferedReader(reader, 8192));
            process.destroy();
            List keywords = ListUtils.listOf(new String[]{"amazon", "appstore", "iap", "purchas", "kiwi", "venezia", "licens"});
            ArrayList matched = new ArrayList<>();
            int size = lines.size();
            int i = 0;
            while (i < size) {
                Object line = lines.get(i);
                i++;
                String text = (String) line;
                if (keywords.isEmpty()) {
                    continue;
                }
                Iterator it = keywords.iterator();
                while (it.hasNext()) {
                    // The keyword match is a case-insensitive substring test, and each line is
                    // added at most once because of the break.
                    if (StringUtils.contains(text, (String) it.next(), true)) {
                        matched.add(line);
                        break;
                    }
                }
            }
            int count = matched.size();
            List items;
            // Keeps the newest 60 matches. For example, with 75 matches j runs from 15 to 74.
            if (60 >= count) {
                items = CollectionUtils.toList(matched);
            } else {
                ArrayList list = new ArrayList<>(60);
                for (int j = count - 60; j < count; j++) {
                    list.add(matched.get(j));
                }
                items = list;
            }
            String joined = CollectionUtils.joinToString(items, "\n", null, 62);
            int length = joined.length();
            // Keeps the tail. A joined length of 8000 gives substring(2000), the last 6000
            // characters, while a length of 4000 gives substring(0).
            return joined.substring(length - (6000 > length ? length : 6000));
        } catch (Throwable e) {
            // Any failure, such as exec being refused, becomes text in the log field instead of an
            // exception.
            return "logcat: " + e;
        }
    }

    public final void fulfill(String receiptId, String result) {
        // result must exactly match a FulfillmentResult constant name, otherwise valueOf throws
        // IllegalArgumentException.
        PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.valueOf(result));
    }

    public final boolean getSandbox() {
        try {
            // The mode's text is matched case-insensitively, and any SDK exception counts as not
            // sandbox.
            return StringUtils.contains(LicensingService.getAppstoreSDKMode().toString(), "SANDBOX", true);
        } catch (Throwable e) {
            return false;
        }
    }

    public final void init() {
        if (!this.registered) {
            // Registering with the application context keeps the listener from holding a reference
            // to an Activity.
            PurchasingService.registerListener(this.context.getApplicationContext(), this);
            PurchasingService.enablePendingPurchases();
            this.registered = true;
        }
        PurchasingService.getUserData();
        // Passing false asks only for receipts changed since the last sync. The results arrive in
        // onPurchaseUpdatesResponse.
        PurchasingService.getPurchaseUpdates(false);
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        JSObject obj = new JSObject();
        obj.put("kind", "products");
        ProductDataResponse.RequestStatus status = response.getRequestStatus();
        String statusName;
        // A missing status is reported as "FAILED". The products and unavailable arrays are always
        // present, even when empty.
        if (status == null || (statusName = status.name()) == null) {
            statusName = "FAILED";
        }
        obj.put("status", statusName);
        JSONArray prods = new JSArray();
        Map<String, Product> productData = response.getProductData();
        if (productData != null) {
            Iterable<Product> iterable = productData.values();
            if (iterable != null) {
                for (Product item : iterable) {
                    JSObject object = new JSObject();
                    object.put("sku", item.getSku());
                    String title = item.getTitle();
                    if (title == null) {
                        title = "";
                    }
                    object.put("title", title);
                    String description = item.getDescription();
                    if (description == null) {
                        description = "";
                    }
                    object.put("description", description);
                    String price = item.getPrice();
                    if (price == null) {
                        price = "";
                    }
                    object.put("price", price);
                    ProductType productType = item.getProductType();
                    String typeName = "";
                    if (productType != null) {
                        String name = productType.name();
                        if (name != null) {
                            typeName = name;
                        }
                    }
                    object.put("productType", typeName);
                    try {
                        // The raw JSON is best-effort, and the key is simply omitted if
                        // serialisation throws.
                        object.put("raw", item.toJSON().toString());
                    } catch (Throwable e) {
                    }
                    prods.put(object);
                }
            }
        }
        obj.put("products", prods);
        JSONArray unav = new JSArray();
        Iterable<String> unavailable = response.getUnavailableSkus();
        if (unavailable != null) {
            for (String sku : unavailable) {
                unav.put(sku);
            }
        }
        obj.put("unavailable", unav);
        this.emit.invoke(obj);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        JSObject obj = new JSObject();
        obj.put("kind", "purchase");
        PurchaseResponse.RequestStatus status = response.getRequestStatus();
        String statusName;
        if (status == null || (statusName = status.name()) == null) {
            statusName = "FAILED";
        }
        obj.put("status", statusName);
        UserData userData = response.getUserData();
        String userId;
        if (userData == null || (userId = userData.getUserId()) == null) {
            userId = "";
        }
        obj.put("userId", userId);
        obj.put("sandbox", getSandbox());
        Receipt receipt = response.getReceipt();
        // The receipt key appears only when the SDK supplies a receipt.
        if (receipt != null) {
            obj.put("receipt", this.receiptJson(receipt));
        }
        // Clearing pending turns the scheduled timeout check into a no-op for this request.
        this.pending = "";
        String result = "FAILED";
        PurchaseResponse.RequestStatus st = response.getRequestStatus();
        if (st != null) {
            String name = st.name();
            if (name != null) {
                result = name;
            }
        }
        // Successful, pending and already-owned outcomes are emitted at once on the callback
        // thread.
        switch (result) {
            case "SUCCESSFUL":
            case "PENDING":
            case "ALREADY_PURCHASED":
                this.emit.invoke(obj);
                return;
            default:
                // Other outcomes get the SDK log attached off the main thread first.
                Thread thread = new Thread(new ReplyRunnable(obj, this));
                thread.start();
                return;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        JSObject obj = new JSObject();
        obj.put("kind", "updates");
        PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        String statusName;
        if (status == null || (statusName = status.name()) == null) {
            statusName = "FAILED";
        }
        obj.put("status", statusName);
        UserData userData = response.getUserData();
        String userId;
        if (userData == null || (userId = userData.getUserId()) == null) {
            userId = "";
        }
        obj.put("userId", userId);
        obj.put("sandbox", getSandbox());
        JSONArray rs = new JSArray();
        Iterable<Receipt> receipts = response.getReceipts();
        if (receipts != null) {
            for (Receipt it : receipts) {
                rs.put(this.receiptJson(it));
            }
        }
        obj.put("receipts", rs);
        obj.put("hasMore", response.hasMore());
        // Each page is emitted as its own "updates" event. While hasMore is true the next page is
        // requested with false, so a full restore can produce several events.
        this.emit.invoke(obj);
        if (response.hasMore()) {
            PurchasingService.getPurchaseUpdates(false);
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        JSObject obj = new JSObject();
        obj.put("kind", "user");
        UserDataResponse.RequestStatus status = response.getRequestStatus();
        String statusName;
        if (status == null || (statusName = status.name()) == null) {
            statusName = "FAILED";
        }
        obj.put("status", statusName);
        UserData userData = response.getUserData();
        String marketplace = "";
        String userId;
        if (userData == null || (userId = userData.getUserId()) == null) {
            userId = "";
        }
        obj.put("userId", userId);
        UserData userData1 = response.getUserData();
        if (userData1 != null) {
            String given = userData1.getMarketplace();
            if (given != null) {
                marketplace = given;
            }
        }
        // marketplace is "" when the user data or its marketplace is absent.
        obj.put("marketplace", marketplace);
        obj.put("sandbox", getSandbox());
        this.emit.invoke(obj);
    }

    public final void products(List<String> skus) {
        // The HashSet removes duplicate SKUs, and the answer arrives in onProductDataResponse.
        HashSet<String> set = new HashSet<>(CapacityUtils.hashSetCapacity(skus.size()));
        Iterator<String> it = skus.iterator();
        while (it.hasNext()) {
            set.add(it.next());
        }
        PurchasingService.getProductData(set);
    }

    public final void purchase(String sku) {
        RequestId r = PurchasingService.purchase(sku);
        String requestId;
        // A null request id leaves pending as "".
        if (r == null || (requestId = r.toString()) == null) {
            requestId = "";
        }
        this.pending = requestId;
        // pending is set before the 6000 ms check is scheduled, so the check always compares
        // against this request's id.
        this.main.postDelayed(new UpdateDownloadTask(this, requestId, sku, (byte) 8), 6000L);
    }

    public final void restore() {
        // Passing true requests the whole receipt history rather than only recent changes, paged
        // through onPurchaseUpdatesResponse.
        PurchasingService.getPurchaseUpdates(true);
    }
}
