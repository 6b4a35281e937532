package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.Screens.dialogShowing;
import static com.belderen.sdkx4b.Screens.idleUntil;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belderen.sdkx4b.activity.MainActivity;
import com.belderen.sdkx4b.activity.StartOrderActivity;
import com.belderen.sdkx4b.service.UpdateLatLongService;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Receiving orders: the location service, the nearby orders, accepting one, and the pushes. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveOrderTest {
    @Rule
    public final Screens screens = new Screens();
    private static final String PHONE = "13811100001";

    @Before
    public void loggedInAt() {
        System.setProperty("amap.location.lat", "30.1100");
        System.setProperty("amap.location.lng", "120.1100");
        Preferences.setNeverShowGuideDialog(true);
        TestApp.logIn(PHONE);
    }

    @After
    public void clearLocation() {
        System.clearProperty("amap.location.lat");
        System.clearProperty("amap.location.lng");
    }

    @Test
    public void startReceivingShowsNearbyOrdersAndAccepts() {
        MainActivity main = screens.launch(MainActivity.class);
        Intent service = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateLatLongService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(UpdateLatLongService.class, service).create().startCommand(0, 1);
        Map<String, Object> account = ReflectionHelpers.<Map<String, Map<String, Object>>>getField(TestApp.server, "mechanics").get(PHONE);
        idleUntil(() -> account.get("lat") != null);
        assertEquals(30.11, (Double) account.get("lat"), 1e-9);

        Map<String, Object> order = TestApp.server.placeOrder("13911100001", 0, 30.1190, 120.1100, "西湖区文三路1号");
        main.findViewById(R.id.start_receive).performClick();
        Dialog nearby = dialogShowing(R.id.accept_order_list);
        RecyclerView list = nearby.findViewById(R.id.accept_order_list);
        idleUntil(() -> list.getChildCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        TextView distance = list.getChildAt(0).findViewById(R.id.distance);
        System.out.println("DIST " + distance.getText());
        list.getChildAt(0).findViewById(R.id.accept).performClick();
        assertEquals(StartOrderActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals(PHONE, order.get("mechanic"));
    }
}
