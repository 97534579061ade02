/*
 * The store jobs: store* through StoreIap over the sandbox stand-in, gplay* through the
 * real Play Billing library; answers built here are handed to the plug-in's own StoreIap.
 */
package com.sellatro.dexoraplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.*;
import com.sellatro.dexoraplayer.AppTest;
import com.sellatro.dexoraplayer.PageWebView;

import java.lang.reflect.Field;
import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * Tests drive the store and gplay commands through the page bridge and check what the page is
 * told. send posts a command and answer waits for its outcome, while got and next parse the
 * scripts the web view ran to pick out events for handler h. Store tests must call init first: it
 * starts the app, registers h, runs storeInit and reads the StoreIap out of PurchasingService's
 * static listener field. Tests then call that object's response methods directly, as if the store
 * had answered, and check the events that follow.
 */
public class StoreTest extends AppTest {
    /**
     * Handler id from listen, set by init or the gplay test; got keeps only scripts addressed to
     * it, so it must be set before any got or next call.
     */
    private int h;

    /** The events of this kind sent to handler h, oldest first. */
    private List<JSONObject> got(String kind) {
        // Each event arrives as a script window['_<h>'](<json>); with h = 4 the head is
        // window['_4']( and the JSON is what lies between it and the last ')'.
        String head = "window['_" + h + "'](";
        List<JSONObject> r = new ArrayList<>();
        for (String s : PageWebView.scripts) {
            if (!s.startsWith(head)) continue;
            try {
                // Cutting at the last ')' keeps any ')' inside the JSON's strings; a script that
                // does not parse fails the test as an AssertionError.
                JSONObject o = new JSONObject(s.substring(head.length(), s.lastIndexOf(')')));
                if (o.getString("kind").equals(kind)) r.add(o);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return r;
    }

    /**
     * n counts from 1: waits up to 5 s for at least n events of the kind, then returns the nth, so
     * next("updates", 2) skips the page that init already consumed.
     */
    private JSONObject next(String kind, int n) {
        assertTrue("no " + kind + " #" + n, waitFor(() -> got(kind).size() >= n, 5000));
        return got(kind).get(n - 1);
    }

    /** "null" when the command resolved, else "reject " and its message. */
    private static String answer(int id) {
        // A resolved command shows up under id and a rejected one under id + 1; the wait result is
        // not checked, so an unanswered command yields "reject null".
        waitFor(() -> sent(id) != null || sent(id + 1) != null, 3000);
        return sent(id) != null ? sent(id) : "reject " + sent(id + 1);
    }

    /** Starts the app, listens to "store", runs storeInit; returns the plug-in's registered StoreIap. */
    private StoreIap init() throws Exception {
        start();
        h = listen("store");
        // init waits for the first updates page, so each test's count of updates events starts
        // after it.
        assertEquals("null", answer(send("storeInit", "{}")));
        next("updates", 1);
        // The registered listener is read by reflection from the private static field "listener".
        Field f = PurchasingService.class.getDeclaredField("listener");
        f.setAccessible(true);
        return (StoreIap) f.get(null);
    }

    @Test
    public void storeInitReportsUserAndUpdates() throws Exception {
        init();
        JSONObject u = next("user", 1);
        assertEquals("{\"kind\":\"user\",\"status\":\"SUCCESSFUL\",\"userId\":\"sandbox-user\",\"marketplace\":\"US\","
            + "\"sandbox\":true}", u.toString());
        assertEquals("{\"kind\":\"updates\",\"status\":\"SUCCESSFUL\",\"userId\":\"sandbox-user\",\"sandbox\":true,"
            + "\"receipts\":[],\"hasMore\":false}", next("updates", 1).toString());
        // A repeated storeInit still resolves and sends a second user and updates event.
        assertEquals("null", answer(send("storeInit", "{}")));
        next("user", 2);
        next("updates", 2);
    }

    @Test
    public void storeProductsReportsProductsAndUnavailableSkus() throws Exception {
        StoreIap store = init();
        // The skus a, b, a give two unavailable entries, so duplicates collapse, and the sandbox
        // itself returns no products.
        assertEquals("null", answer(send("storeProducts", "{\"skus\":[\"a\",\"b\",\"a\"]}")));
        JSONObject p = next("products", 1);
        assertEquals("SUCCESSFUL", p.getString("status"));
        assertEquals(0, p.getJSONArray("products").length());
        assertEquals(2, p.getJSONArray("unavailable").length());
        // Feeding a response straight to the StoreIap acts as the store's answer; the null title
        // comes out as an empty string, hence the two spaces in "p  d $1".
        store.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL,
            Map.of("p", new Product("p", ProductType.ENTITLED, null, "d", "$1")), Set.of()));
        JSONObject o = next("products", 2).getJSONArray("products").getJSONObject(0);
        assertEquals("p  d $1 ENTITLED", o.getString("sku") + " " + o.getString("title") + " "
            + o.getString("description") + " " + o.getString("price") + " " + o.getString("productType"));
        assertTrue(o.getString("raw").contains("\"p\""));
    }

    @Test
    public void storePurchaseFailsWithLogAttached() throws Exception {
        init();
        // A blank sku is rejected like a missing one; a valid sku resolves, and the sandbox's
        // failure then arrives as a purchase event.
        assertEquals("reject \"missing sku\"", answer(send("storePurchase", "{\"sku\":\" \"}")));
        assertEquals("reject \"missing sku\"", answer(send("storePurchase", "{}")));
        assertEquals("null", answer(send("storePurchase", "{\"sku\":\"x\"}")));
        JSONObject e = next("purchase", 1);
        assertEquals("FAILED sandbox-user true false", e.getString("status") + " " + e.getString("userId")
            + " " + e.getBoolean("sandbox") + " " + e.has("receipt"));
        assertTrue(e.get("log") instanceof String);
    }

    @Test
    public void successfulPurchaseHandedToStoreIsReportedAtOnce() throws Exception {
        StoreIap store = init();
        // The event is read with got, not next, so it must already be present when
        // onPurchaseResponse returns. new Date(5) becomes purchaseDate 5, and the null cancel date
        // becomes 0 with canceled false.
        store.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL,
            new UserData("u1", "DE"), new Receipt("r1", "x", ProductType.ENTITLED, new Date(5), null)));
        JSONObject e = got("purchase").get(0);
        assertEquals("SUCCESSFUL u1 false", e.getString("status") + " " + e.getString("userId") + " " + e.has("log"));
        assertEquals("{\"receiptId\":\"r1\",\"sku\":\"x\",\"productType\":\"ENTITLED\",\"purchaseDate\":5,"
            + "\"cancelDate\":0,\"canceled\":false}", e.getJSONObject("receipt").toString());
    }

    @Test
    public void storeRestoreAsksEveryPageWhileHasMore() throws Exception {
        StoreIap store = init();
        // The restore page is updates #2, because init's page is #1.
        assertEquals("null", answer(send("storeRestore", "{}")));
        assertEquals("SUCCESSFUL", next("updates", 2).getString("status"));
        // A null product type becomes "", a null purchase date becomes 0, and cancel date 7 sets
        // canceled true. Because hasMore is true, the plug-in requests another page, and the
        // sandbox's reply (#4) has hasMore false.
        store.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
            new UserData("u1", "DE"), List.of(new Receipt("r2", "y", null, null, new Date(7))), true));
        JSONObject page = next("updates", 3);
        assertEquals("u1 true", page.getString("userId") + " " + page.getBoolean("hasMore"));
        assertEquals("{\"receiptId\":\"r2\",\"sku\":\"y\",\"productType\":\"\",\"purchaseDate\":0,\"cancelDate\":7,"
            + "\"canceled\":true}", page.getJSONArray("receipts").getJSONObject(0).toString());
        assertFalse(next("updates", 4).getBoolean("hasMore"));
    }

    @Test
    public void storeFulfillChecksReceiptAndResult() throws Exception {
        init();
        // An empty receiptId is rejected, result may be omitted or UNAVAILABLE, and an unknown
        // result such as LOST is rejected.
        assertEquals("reject \"missing receiptId\"", answer(send("storeFulfill", "{\"receiptId\":\"\"}")));
        assertEquals("null", answer(send("storeFulfill", "{\"receiptId\":\"r\"}")));
        assertEquals("null", answer(send("storeFulfill", "{\"receiptId\":\"r\",\"result\":\"UNAVAILABLE\"}")));
        assertTrue(answer(send("storeFulfill", "{\"receiptId\":\"r\",\"result\":\"LOST\"}")).startsWith("reject"));
    }

    /**
     * Focus is changed through the Robolectric shadow of the view root; idling 20 ms lets the
     * change reach the activity before it is checked.
     */
    private void focus(boolean on) {
        ((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl()))
            .callWindowFocusChanged(on);
        idle(20);
        assertEquals(on, activity.hasWindowFocus());
    }

    @Test
    public void unansweredPurchaseReportsNoAnswerAfterSixSecondsWithFocus() throws Exception {
        init();
        focus(true);
        send("storePurchase", "{\"sku\":\"x\"}");
        idle(6100);
        assertEquals(1, got("purchase").size());
        // With the listener replaced by null, the purchases below get no store answer.
        PurchasingService.registerListener(activity, null);
        focus(false);
        // a is sent without focus. After focus returns, b is sent at 0 ms and c at 1000 ms. At
        // 6900 ms nothing new has been reported, and by 7800 ms exactly one NO_ANSWER event
        // arrives, for c only. So the six seconds count from the latest purchase, and a and b are
        // never reported, even 1.5 s later.
        send("storePurchase", "{\"sku\":\"a\"}");
        idle(6100);
        focus(true);
        send("storePurchase", "{\"sku\":\"b\"}");
        idle(1000);
        send("storePurchase", "{\"sku\":\"c\"}");
        idle(5900);
        assertEquals(1, got("purchase").size());
        assertTrue(waitFor(() -> got("purchase").size() == 2, 900));
        JSONObject e = got("purchase").get(1);
        assertEquals("NO_ANSWER c  true", e.getString("status") + " " + e.getString("sku") + " "
            + e.getString("userId") + " " + e.getBoolean("sandbox"));
        assertTrue(e.has("log"));
        idle(1500);
        assertEquals(2, got("purchase").size());
    }

    @Test
    public void gplayCommandsReportPlayBillingAnswers() throws Exception {
        // In this run Play Billing answers gplayInit with BILLING_UNAVAILABLE and every later call
        // with SERVICE_DISCONNECTED. The commands themselves still resolve, and each event echoes
        // the requested skus, sku or receiptId.
        start();
        h = listen("gplay");
        assertEquals("null", answer(send("gplayInit", "{}")));
        assertEquals("BILLING_UNAVAILABLE", next("user", 1).getString("status"));
        assertEquals("null", answer(send("gplayProducts", "{\"skus\":[\"a\"]}")));
        JSONObject p = next("products", 1);
        assertEquals("SERVICE_DISCONNECTED [] [\"a\"]", p.getString("status") + " " + p.get("products") + " "
            + p.get("unavailable"));
        assertEquals("reject \"missing sku\"", answer(send("gplayPurchase", "{\"sku\":\"\"}")));
        assertEquals("null", answer(send("gplayPurchase", "{\"sku\":\"a\"}")));
        JSONObject e = next("purchase", 1);
        assertEquals("SERVICE_DISCONNECTED a", e.getString("status") + " " + e.getString("sku"));
        assertEquals("null", answer(send("gplayRestore", "{}")));
        assertEquals("SERVICE_DISCONNECTED", next("updates", 1).getString("status"));
        assertEquals("reject \"missing receiptId\"", answer(send("gplayFulfill", "{}")));
        assertEquals("null", answer(send("gplayFulfill", "{\"receiptId\":\"t\"}")));
        JSONObject f = next("fulfill", 1);
        assertEquals("SERVICE_DISCONNECTED t", f.getString("status") + " " + f.getString("receiptId"));
    }
}
