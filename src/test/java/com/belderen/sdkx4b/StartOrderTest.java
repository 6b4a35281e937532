/*
 * Drives StartOrderActivity against the stub backend under Robolectric. Before each test a
 * mechanic logs in, an orientation sensor is added to the SensorManager shadow and a location is
 * set through OrderWork; the After step hands that location back to OrderWork.forget. Map state is
 * read from named fields of the AMap object by reflection, and compass headings reach the activity
 * as sensor events sent to every registered listener. The tests cover the start request, closing
 * when there is no order, the limited marker turn, and an order cancelled while the screen is
 * already open.
 */
package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.Screens.dialogShowing;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.belderen.sdkx4b.activity.MapActivity;
import com.belderen.sdkx4b.activity.StartOrderActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.model.OrderModel;
import com.belderen.sdkx4b.service.UpdateLatLongService;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Starting an accepted order: the map with both places, the compass, and the start at the backend. */
@RunWith(RobolectricTestRunner.class)
public class StartOrderTest {
    /**
     * Private to this class; the other test classes log in with other numbers.
     */
    private static final String PHONE = "13812200001";

    @Rule
    public final Screens screens = new Screens();
    private ServiceController<UpdateLatLongService> location;
    /**
     * The same Sensor instance that logInAtWork adds to the shadow; turnTo names it as the source
     * of each event it sends.
     */
    private Sensor compass;

    @Before
    public void logInAtWork() {
        TestApp.logIn(PHONE);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Made and added in the Before step, so the sensor already exists when open() starts the
        // activity.
        compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(compass);
        // The location is 30.27, 120.16, a short way from the order place 30.28, 120.15 that the
        // tests use.
        location = OrderWork.locate(30.27, 120.16);
    }

    @After
    public void leave() {
        OrderWork.forget(location);
    }

    private StartOrderActivity open() {
        // Asserting the target class before launching makes a wrong screen fail here with a clear
        // message, rather than as a ClassCastException on the cast below.
        Intent intent = OrderWork.openFirstUnderway(screens);
        assertEquals(StartOrderActivity.class.getName(), intent.getComponent().getClassName());
        return (StartOrderActivity) OrderWork.launched(screens, intent);
    }

    private static AMap map(android.app.Activity screen) {
        // Tests inspect this AMap's private fields by name through ReflectionHelpers, so renaming
        // markers, myLocation or myLocationRotateAngle in the map class breaks them.
        return ((MapView) screen.findViewById(R.id.mapView)).getMap();
    }

    private void turnTo(StartOrderActivity screen, float heading) {
        SensorManager sensors = (SensorManager) screen.getSystemService(Context.SENSOR_SERVICE);
        // values[0] carries the heading in degrees; the other two axes stay 0.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(compass).setValues(new float[]{heading, 0, 0}).build());
    }

    @Test
    public void startingShowsTheWayAndGoesOnTheWay() {
        Map<String, Object> order = OrderWork.order(PHONE, 0, 1, 30.28, 120.15);
        StartOrderActivity start = open();
        AMap map = map(start);
        // Exactly one marker is expected, while the mechanic's own position is set separately in
        // myLocation.
        assertEquals(1, ReflectionHelpers.<List<?>>getField(map, "markers").size());
        assertNotNull(ReflectionHelpers.getField(map, "myLocation"));

        start.findViewById(R.id.start_order).performClick();
        Intent onTheWay = nextStarted(start);
        assertEquals(MapActivity.class.getName(), onTheWay.getComponent().getClassName());
        // State 8 must appear both in the order handed to MapActivity and in the backend's record,
        // so the click both sent the request and carried its answer forward.
        assertEquals(8, ((OrderModel) onTheWay.getSerializableExtra("order")).getState());
        assertEquals(8, order.get("state"));
    }

    @Test
    public void withoutAnOrderTheScreenClosesCleanly() {
        // a screen that finishes in onCreate goes straight on to onDestroy
        ActivityController<StartOrderActivity> start = Robolectric.buildActivity(StartOrderActivity.class).create();
        // Only create() runs: with no order in the intent the activity marks itself finishing, and
        // destroy() must then complete without throwing.
        assertEquals(true, start.get().isFinishing());
        start.destroy();
    }

    @Test
    public void compassTurnsTheMarkerOnlyForThreeDegreesOrMore() throws InterruptedException {
        OrderWork.order(PHONE, 0, 1, 30.28, 120.15);
        StartOrderActivity start = open();
        AMap map = map(start);
        // Worked case: 350 folds to -10, and the asserted angle is 10, the opposite sign.
        turnTo(start, 350);
        // headings are folded into -180..180
        assertEquals(10f, ReflectionHelpers.<Float>getField(map, "myLocationRotateAngle"), 0f);
        // Waiting past the 32 ms spacing leaves only the 3-degree rule to hold back the next turn.
        Thread.sleep(40); // one turn each 32 ms at most
        // 352 folds to -8, only 2 degrees from -10, so the angle stays at 10.
        turnTo(start, 352);
        assertEquals(10f, ReflectionHelpers.<Float>getField(map, "myLocationRotateAngle"), 0f);
        Thread.sleep(40);
        // 0 is 10 degrees from the last applied -10, so the marker turns and the angle becomes 0.
        turnTo(start, 0);
        assertEquals(0f, ReflectionHelpers.<Float>getField(map, "myLocationRotateAngle"), 0f);
    }

    @Test
    public void anOrderNoLongerAcceptedIsNotStarted() {
        Map<String, Object> order = OrderWork.order(PHONE, 0, 1, 30.28, 120.15);
        StartOrderActivity start = open();
        // cancelled by the app's own request, which no screen hears of
        OrderWork.send(() -> HttpManager.cancelOrder((Integer) order.get("orderId"), 1, ""));
        start.findViewById(R.id.start_order).performClick();
        assertEquals("订单状态已更新", ((TextView) dialogShowing(R.id.txt_msg).findViewById(R.id.txt_msg)).getText().toString());
        // The refused start leaves the backend at state 6 from the cancel, not 8.
        assertEquals(6, order.get("state"));
    }
}
