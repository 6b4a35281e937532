package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.Screens.idleUntil;
import static com.belderen.sdkx4b.Screens.nextStarted;

import android.app.Activity;
import android.content.Intent;

import com.belderen.sdkx4b.activity.OrderActivity;
import com.belderen.sdkx4b.service.UpdateLatLongService;
import com.belderen.sdkx4b.widget.XListView;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** What the order work's tests set up: the mechanic's orders, the device's location, a way into an order. */
final class OrderWork {
    private OrderWork() {}

    /** A customer's order that the mechanic took, now in the given state. */
    static Map<String, Object> order(String mechanic, int type, int state, double lat, double lng) {
        Map<String, Object> order = TestApp.server.placeOrder("13912000000", type, lat, lng, "文三路" + type + "号");
        order.put("mechanic", mechanic);
        order.put("state", state);
        return order;
    }

    /** Opens the order list and taps its first underway order; returns the screen that it opens. */
    static Intent openFirstUnderway(Screens screens) {
        OrderActivity list = screens.launch(OrderActivity.class);
        XListView view = list.findViewById(R.id.x_listview);
        int first = view.getHeaderViewsCount() + 1;
        // the underway section's reply is in: an underway order (type 1) under its title
        idleUntil(() -> view.getAdapter().getCount() > first + 1 && view.getAdapter().getItemViewType(first) == 1);
        view.performItemClick(null, first, 0);
        return nextStarted(list);
    }

    /** The device is at the place: the location service runs and has its first fix. */
    static ServiceController<UpdateLatLongService> locate(double lat, double lng) {
        System.setProperty("amap.location.lat", String.valueOf(lat));
        System.setProperty("amap.location.lng", String.valueOf(lng));
        ServiceController<UpdateLatLongService> service =
                Robolectric.buildService(UpdateLatLongService.class).create().startCommand(0, 1);
        idleUntil(() -> UpdateLatLongService.lastLocation != null);
        return service;
    }

    /** Stops the location service and forgets the place. */
    static void forget(ServiceController<UpdateLatLongService> service) {
        if (service != null) {
            service.destroy();
        }
        System.clearProperty("amap.location.lat");
        System.clearProperty("amap.location.lng");
        UpdateLatLongService.lastLocation = null;
        UpdateLatLongService.lastLatitude = 0;
        UpdateLatLongService.lastLongitude = 0;
    }

    static Activity launched(Screens screens, Intent intent) {
        try {
            return screens.launch(intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
