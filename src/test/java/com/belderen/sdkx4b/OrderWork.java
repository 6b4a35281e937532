/*
 * Setup helpers for the order tests. Orders are placed on the test server and moved through their
 * states by calling HttpManager as the app's screens would. Each step goes through send, which
 * snapshots the request queue's in-flight set before and after, then idles until just the new
 * requests are answered. The order maps returned are the server's own, so the state checked after
 * each step is what the backend recorded. locate and forget pair around a test to run the location
 * service at a place and clear it again. openFirstUnderway and launched lead from the order list
 * into a screen.
 */
package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.Screens.idleUntil;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.belderen.sdkx4b.activity.OrderActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.service.UpdateLatLongService;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.widget.XListView;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** What the order work's tests set up: the mechanic's orders, the device's location, a way into an order. */
final class OrderWork {
    private OrderWork() {}

    /** A customer's order at the place that the mechanic took, now in the state (see work; its goods a 内胎). */
    static Map<String, Object> order(String mechanic, int type, int state, double lat, double lng) {
        // The address is built with the type, so orders of different types are told apart in
        // lists.
        return work(mechanic, TestApp.server.placeOrder("13912000000", type, lat, lng, "文三路" + type + "号"), state, "101|1");
    }

    /**
     * Brings a placed order on from where it is to the state through the app's requests as its
     * screens send them, the mechanic logged in (unless the app already is): accepted (1,
     * AcceptOrderDialog), on the way (8, StartOrderActivity), arrived (2, MapActivity), priced with
     * the goods "id|count,..." (3, ServiceDialog), paid by the customer in WeChat without a tip,
     * rated 5 (4); 6 is cancelled once accepted (CancelOrderActivity).
     */
    static Map<String, Object> work(String mechanic, Map<String, Object> order, int state, String goods) {
        Map<String, Object> account = TestApp.server.accounts.account(mechanic);
        // Logs in again only when the account is unknown or the app holds a different token than
        // the account's.
        if (account == null || Preferences.getToken() == null || !Preferences.getToken().equals(account.get("token"))) {
            TestApp.logIn(mechanic);
        }
        int id = (Integer) order.get("orderId");
        // The states in the order they are reached; 6 is off this path.
        List<Integer> path = Arrays.asList(1, 8, 2, 3, 4);
        // A cancel is sent once the order has been accepted, so the walk stops at 1.
        int last = state == 6 ? 1 : state;
        // Runs every state after the current one up to the target. A state not on the path gives
        // index -1, so a freshly placed order walked to 2 runs 1, 8 and 2; at the target already,
        // nothing runs.
        for (int next : path.subList(path.indexOf(order.get("state")) + 1, path.indexOf(last) + 1)) {
            switch (next) {
                case 1:
                    send(() -> HttpManager.fetchOrderRecord(String.valueOf(id)));
                    break;
                case 8:
                    send(() -> HttpManager.fetchOrderComplete(id));
                    break;
                case 2:
                    send(() -> HttpManager.fetchOrderInfo(id));
                    break;
                case 3:
                    send(() -> HttpManager.submitRepairGoods(id, goods));
                    break;
                default:
                    // Reached for 4 only: the customer pays on the server with no tip, rates 5 and
                    // pays in WeChat.
                    TestApp.server.payments.customerPays(id, 0, 5, "微信");
            }
            // The live map must stand exactly at this step after its reply, and the message names
            // the order.
            assertEquals("order " + id, next, order.get("state"));
        }
        if (state == 6) {
            send(() -> HttpManager.cancelOrder(id, 1, ""));
            // The cancel must leave the order at 6.
            assertEquals("order " + id, 6, order.get("state"));
        }
        return order;
    }

    /**
     * A customer's order placed far from anyone receiving with the coupon (and a booked order's
     * time; null is now), taken and priced with the goods (work), then paid in WeChat with the tip,
     * rated 5.
     */
    static Map<String, Object> paid(String mechanic, int type, Date bookedFor, float coupon, String goods, float tip) {
        Map<String, Object> order = work(mechanic,
                TestApp.server.placeOrder("13912000000", type, -60, -60, "解放路" + type + "号", 0, coupon, bookedFor), 3, goods);
        // The payment must succeed, or the test fails here.
        assertTrue(TestApp.server.payments.customerPays((Integer) order.get("orderId"), tip, 5, "微信"));
        return order;
    }

    /** The mechanic's work sheet for the order as VinInfoDialog sends it, with photos of 64x48 pixels. */
    static Map<?, ?> workSheet(Map<String, Object> order, String vin, boolean guarantee, int photos) {
        List<String> shots = new java.util.ArrayList<>();
        for (int i = 0; i < photos; i++) {
            // Each photo is a blank 64x48 bitmap encoded with the argument 60 and quoted, so two
            // photos give a bracketed pair of quoted strings joined by a comma.
            shots.add("'" + AppUtils.bitmapToBase64(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), 60) + "'");
        }
        send(() -> HttpManager.submitRepairOrder((Integer) order.get("orderId"), vin, guarantee,
                "[" + String.join(",", shots) + "]"));
        // The server's orderInfo for the order, whose imgList callers read back.
        return (Map<?, ?>) order.get("orderInfo");
    }

    /** Sends the app's requests (HttpManager's) and idles until the app has had their replies. */
    static void send(Runnable requests) {
        // The set is shared with the queue's threads, so every read copies it under its own lock.
        Set<?> waiting = ReflectionHelpers.getField(HttpManager.getRequestQueue(), "mCurrentRequests");
        Set<Object> before;
        synchronized (waiting) {
            before = new HashSet<>(waiting);
        }
        requests.run();
        Set<Object> sent;
        synchronized (waiting) {
            sent = new HashSet<>(waiting);
        }
        // Only the requests this call started are waited on. When it started none, the set is
        // empty and the wait ends at once.
        sent.removeAll(before);
        idleUntil(() -> {
            synchronized (waiting) {
                return Collections.disjoint(waiting, sent);
            }
        });
    }

    /** Opens the order list and taps its first underway order; returns the screen that it opens. */
    static Intent openFirstUnderway(Screens screens) {
        OrderActivity list = screens.launch(OrderActivity.class);
        XListView view = list.findViewById(R.id.x_listview);
        // The first row under the header is the underway title; the next is the first underway
        // order.
        int first = view.getHeaderViewsCount() + 1;
        // the underway section's reply is in: an underway order (type 1) under its title
        idleUntil(() -> view.getAdapter().getCount() > first + 1 && view.getAdapter().getItemViewType(first) == 1);
        view.performItemClick(null, first, 0);
        return nextStarted(list);
    }

    /** The device is at the place: the location service runs and has its first fix. */
    static ServiceController<UpdateLatLongService> locate(double lat, double lng) {
        // Set before the service is built, since its first fix is awaited right after.
        System.setProperty("amap.location.lat", String.valueOf(lat));
        System.setProperty("amap.location.lng", String.valueOf(lng));
        // Cleared so that the wait below ends only on a fix from this service.
        UpdateLatLongService.lastLocation = null;
        ServiceController<UpdateLatLongService> service =
                Robolectric.buildService(UpdateLatLongService.class).create().startCommand(0, 1);
        idleUntil(() -> UpdateLatLongService.lastLocation != null);
        return service;
    }

    /** Stops the location service and forgets the place and its address. */
    static void forget(ServiceController<UpdateLatLongService> service) {
        // Null when the @Before that builds the service failed before storing it.
        if (service != null) {
            service.destroy();
        }
        // The address keys are cleared too, though locate never sets them.
        for (String key : new String[] {"lat", "lng", "address", "province", "city", "citycode"}) {
            System.clearProperty("amap.location." + key);
        }
        UpdateLatLongService.lastLocation = null;
        // The static coordinates go back to 0 so no later test starts at this place.
        UpdateLatLongService.lastLatitude = 0;
        UpdateLatLongService.lastLongitude = 0;
    }

    /**
     * Turns the checked ClassNotFoundException from launching by intent into an AssertionError, so
     * callers need no throws clause.
     */
    static Activity launched(Screens screens, Intent intent) {
        try {
            return screens.launch(intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
