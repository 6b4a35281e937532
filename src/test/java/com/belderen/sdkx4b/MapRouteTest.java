/*
 * Drives the map screen for an order the mechanic is riding to. Before each test the location
 * service runs with the device at 30.27, 120.16, and it is stopped after. Each test makes an order
 * at the customer's place 30.28, 120.15 through OrderWork and opens it from the order list's first
 * underway row. It then taps the map's rows and checks the distance shown, the polylines drawn,
 * the screen each row starts and the confirm dialogs. The order maps OrderWork returns are read
 * after the taps to see the state the backend recorded. One test builds the activity with no order
 * at all.
 */
package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.Screens.dialogShowing;
import static com.belderen.sdkx4b.Screens.idleUntil;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;


import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.belderen.sdkx4b.activity.ChooseProductActivity;
import com.belderen.sdkx4b.activity.MapActivity;
import com.belderen.sdkx4b.activity.NavigationActivity;
import com.belderen.sdkx4b.activity.OrderDetailActivity;
import com.belderen.sdkx4b.activity.UserInfoActivity;
import com.belderen.sdkx4b.activity.UserInfoEditActivity;
import com.belderen.sdkx4b.service.UpdateLatLongService;
import com.belderen.sdkx4b.util.AppUtils;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** On the way to the customer: the route and distance, the rows out of the map, arriving, a cancel. */
@RunWith(RobolectricTestRunner.class)
public class MapRouteTest {
    private static final String PHONE = "13812300001";

    @Rule
    public final Screens screens = new Screens();
    /**
     * Kept from logInAtWork to leave so the service started there is destroyed after every test,
     * including a failing one.
     */
    private ServiceController<UpdateLatLongService> location;

    @Before
    public void logInAtWork() {
        TestApp.logIn(PHONE);
        // The mechanic is 0.01 degrees south and east of every order below, roughly 1.5 km in a
        // straight line.
        location = OrderWork.locate(30.27, 120.16);
    }

    @After
    public void leave() {
        OrderWork.forget(location);
    }

    /**
     * Goes through the order list rather than launching MapActivity itself, so the intent carries
     * what the list's row puts in it. The assert fails if the first underway row opens any other
     * screen.
     */
    private MapActivity open() {
        Intent intent = OrderWork.openFirstUnderway(screens);
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
        return (MapActivity) OrderWork.launched(screens, intent);
    }

    /**
     * Reads the private "polylines" field of the map behind the MapView by reflection. Each call
     * reads the field afresh, so a size taken after a tap reflects that tap.
     */
    private static List<?> lines(MapActivity map) {
        return ReflectionHelpers.getField(((MapView) map.findViewById(R.id.mapView)).getMap(), "polylines");
    }

    /**
     * Waits, through dialogShowing, for a dialog that has a positive button and taps that button.
     */
    private static void confirm() {
        Dialog dialog = dialogShowing(R.id.btn_pos);
        dialog.findViewById(R.id.btn_pos).performClick();
    }

    @Test
    public void routeDistanceAndNavigationOnTheWay() {
        // State 8 is on the way, so the map opens with its route, navigate and arrive rows.
        Map<String, Object> order = OrderWork.order(PHONE, 0, 8, 30.28, 120.15);
        MapActivity map = open();
        // The straight-line metres between the two places divided by 1000 and formatted by the
        // app's own flexDecimalFormat, so the expected text follows any change to that format.
        String km = AppUtils.flexDecimalFormat.format(
                AMapUtils.calculateLineDistance(new LatLng(30.27, 120.16), new LatLng(30.28, 120.15)) / 1000);
        assertEquals(km, ((TextView) map.findViewById(R.id.distance)).getText().toString());

        map.findViewById(R.id.route).performClick();
        // The route comes back asynchronously, so the looper is idled until the first polyline is
        // drawn.
        idleUntil(() -> !lines(map).isEmpty());
        // the route's one step, joined to the mechanic's place
        assertEquals(2, lines(map).size());
        // A second tap on the route row takes every polyline off again.
        map.findViewById(R.id.route).performClick();
        assertEquals(0, lines(map).size());

        map.findViewById(R.id.navigate).performClick();
        Intent navigation = nextStarted(map);
        assertEquals(NavigationActivity.class.getName(), navigation.getComponent().getClassName());
        // The start is the device's fix and the end is the order's place; the delta of 1e-9 allows
        // only rounding.
        assertEquals(30.27, navigation.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(30.28, navigation.getDoubleExtra("endLatitude", 0), 1e-9);
        assertEquals(order.get("orderId"), navigation.getIntExtra("orderId", 0));
    }

    @Test
    public void withoutAnOrderTheMapClosesCleanly() {
        // a screen that finishes in onCreate goes straight on to onDestroy
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).create();
        // With no order in its intent, the screen has already asked to finish by the end of
        // onCreate.
        assertEquals(true, map.get().isFinishing());
        // Destroying it checks that the teardown of a screen that never got an order does not
        // throw.
        map.destroy();
    }

    @Test
    public void arrivingWithoutBikeDetailsAsksForThem() {
        // No work sheet is sent for this order, so the app has no bike details to show.
        Map<String, Object> order = OrderWork.order(PHONE, 0, 8, 30.28, 120.15);
        MapActivity map = open();
        map.findViewById(R.id.arrive).performClick();
        confirm();
        Intent edit = nextStarted(map);
        assertEquals(UserInfoEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(order.get("orderId"), edit.getIntExtra("orderId", 0));
        // The confirm sent the arrive request, and the backend moved the live order map to state
        // 2.
        assertEquals(2, order.get("state"));
        // The arrive row stays disabled after use, so a second tap cannot send it again.
        assertEquals(false, map.findViewById(R.id.arrive).isEnabled());
    }

    @Test
    public void arrivedWithBikeDetailsShowsThemAndGoesOnToGoods() throws InterruptedException {
        // State 2 is already arrived; the work sheet added next is what makes the user_info row
        // visible.
        Map<String, Object> order = OrderWork.order(PHONE, 0, 2, 30.28, 120.15);
        OrderWork.workSheet(order, "LXY123456789012", false, 1);
        MapActivity map = open();
        assertEquals(View.VISIBLE, map.findViewById(R.id.user_info).getVisibility());
        map.findViewById(R.id.user_info).performClick();
        assertEquals(UserInfoActivity.class.getName(), nextStarted(map).getComponent().getClassName());

        Thread.sleep(1001); // the buttons take one tap a second
        map.findViewById(R.id.arrive).performClick();
        confirm();
        Intent goods = nextStarted(map);
        assertEquals(ChooseProductActivity.class.getName(), goods.getComponent().getClassName());
        assertEquals(order.get("orderId"), goods.getIntExtra("orderId", 0));
    }

    @Test
    public void anOrderThatTheCustomerCancelsClosesTheMap() {
        Map<String, Object> order = OrderWork.order(PHONE, 0, 8, 30.28, 120.15);
        MapActivity map = open();
        // The cancel happens on the server while the map is open. The dialog that reports it is
        // only waited for, not started by the test.
        TestApp.server.orderWork.customerCancels((int) order.get("orderId"), "不修了");
        Dialog dialog = dialogShowing(R.id.btn_pos);
        // The message joins the order id, the cancel text and the cancel_order_reason string
        // filled with the customer's reason.
        assertEquals("订单" + order.get("orderId") + "已取消\n\n" + map.getString(R.string.cancel_order_reason, "不修了"),
                ((TextView) dialog.findViewById(R.id.txt_msg)).getText().toString());
        dialog.findViewById(R.id.btn_pos).performClick();
        Intent detail = shadowOf(map).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(order.get("orderId"), detail.getIntExtra("orderId", 0));
        // Besides opening the order's detail, the confirm closes the map.
        assertEquals(true, map.isFinishing());
    }
}
