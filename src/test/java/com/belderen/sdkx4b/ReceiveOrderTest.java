/*
 * Tests the mechanic's side of receiving orders under Robolectric: the location service, the
 * nearby-order dialog on the main screen, accepting and refusing orders, and the pushes that
 * arrive as events on MyApp.eventBus. Each fix reports the location set in the amap.location
 * system properties, and the backend's record of the mechanic, read with account, shows what was
 * uploaded. Services a test builds are kept in a list so clearLocation can destroy them.
 * receivingMain gives tests a main screen that both the app and the backend see as receiving.
 * Notifications and alert sounds are read from the shadow NotificationManager and from the
 * service's foreground notification.
 */
package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.MainScreenTest.dialogSaying;
import static com.belderen.sdkx4b.Screens.dialogShowing;
import static com.belderen.sdkx4b.Screens.idleUntil;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belderen.sdkx4b.activity.MainActivity;
import com.belderen.sdkx4b.activity.StartOrderActivity;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.model.ReceiveOrderModel;
import com.belderen.sdkx4b.service.UpdateLatLongService;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Receiving orders: the location service, the nearby orders, accepting one, and the pushes. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveOrderTest {
    @Rule
    public final Screens screens = new Screens();
    /**
     * The mechanic every test logs in as; account reads this mechanic's backend record.
     */
    private static final String PHONE = "13811100001";
    /**
     * Every service that locationService builds, so each one is destroyed after the test.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void loggedInAt() {
        // The fix reports these values, lat 30.11 and lng 120.11, unless a test changes them
        // before the service starts.
        System.setProperty("amap.location.lat", "30.1100");
        System.setProperty("amap.location.lng", "120.1100");
        // Turns off the guide dialog and sets receive mode 0 before logging in, so the main screen
        // opens with no guide and in mode 0.
        Preferences.setNeverShowGuideDialog(true);
        Preferences.setReceiveModeId(0);
        TestApp.logIn(PHONE);
    }

    @After
    public void clearLocation() {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        // Cleared so a later test does not start from this test's location.
        System.clearProperty("amap.location.lat");
        System.clearProperty("amap.location.lng");
    }

    /** The mechanic's account as the backend keeps it. */
    private static Map<String, Object> account() {
        return TestApp.server.accounts.account(PHONE);
    }

    /** The location service as MyApp starts it (event 1008), with its first fix uploaded. */
    private UpdateLatLongService locationService() {
        // Takes the service start the logged-in app already queued; Robolectric records that start
        // instead of running it.
        Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateLatLongService.class.getName(), started.getComponent().getClassName());
        ServiceController<UpdateLatLongService> service = Robolectric.buildService(UpdateLatLongService.class, started);
        services.add(service);
        service.create();
        // A reply may arrive between the service's create and its start: it redraws the notification.
        MyApp.eventBus.post(new BusEvent(1019, null));
        service.startCommand(0, 1);
        // Waits until the first fix reaches the backend, so callers can read lat straight away.
        idleUntil(() -> account().get("lat") != null);
        return service.get();
    }

    /** The main screen, receiving orders at the location set. */
    private MainActivity receivingMain() {
        MainActivity main = screens.launch(MainActivity.class);
        locationService();
        // Tapping start_receive begins receiving in the mode saved in Preferences.
        main.findViewById(R.id.start_receive).performClick();
        // Receiving, as the app and the backend see it (a fix uploaded before the start may land
        // after it; the next one sets it right).
        idleUntil(() -> MainActivity.receiveState
                && Integer.valueOf(Preferences.getReceiveModeId()).equals(account().get("mode")));
        assertTrue(MainActivity.receiveState);
        assertEquals(Preferences.getReceiveModeId(), account().get("mode"));
        return main;
    }

    private static RecyclerView nearbyList() {
        // The nearby orders sit in a dialog over the main screen; the list is the RecyclerView
        // inside it.
        Dialog nearby = dialogShowing(R.id.accept_order_list);
        return nearby.findViewById(R.id.accept_order_list);
    }

    private static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow keeps the notification posted under each id, or gives null once it is
        // cancelled.
        return shadowOf(manager).getNotification(id);
    }

    /** Whether the alert sound begins with the raw clip (the spoken distance follows it). */
    static boolean alertStartsWith(Uri sound, String clipName) throws IOException {
        // Paths are relative to the working directory, so the test must run from the module root.
        byte[] clip = Files.readAllBytes(Paths.get("src/main/res/raw/" + clipName + ".mp3"));
        byte[] alert = Files.readAllBytes(Paths.get(URI.create(sound.toString())));
        // True only if the alert is strictly longer than the clip and starts with every byte of
        // it: a 1000-byte clip and a 1400-byte alert compare their first 1000 bytes, and an alert
        // equal to the clip fails.
        return alert.length > clip.length && Arrays.equals(clip, Arrays.copyOf(alert, clip.length));
    }

    @Test
    public void startReceivingShowsNearbyOrdersAndAccepts() {
        MainActivity main = screens.launch(MainActivity.class);
        locationService();
        // The service uploaded the 30.1100 set in loggedInAt.
        assertEquals(30.11, (Double) account().get("lat"), 1e-9);

        // The near order is 0.009 degrees of latitude north, about 1 km; the other is 0.089
        // degrees north, about 10 km, and is not offered.
        Map<String, Object> near = TestApp.server.placeOrder("13911100001", 0, 30.1190, 120.1100, "西湖区文三路1号");
        TestApp.server.placeOrder("13911100002", 0, 30.2000, 120.1100, "拱墅区莫干山路8号");
        main.findViewById(R.id.start_receive).performClick();
        RecyclerView list = nearbyList();
        idleUntil(() -> list.getChildCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(main.getString(R.string.main_receiving_order),
                ((TextView) main.findViewById(R.id.start_receive_text)).getText().toString());
        TextView distance = list.getChildAt(0).findViewById(R.id.distance);
        // About 1 km away, so the distance text holds a 1.
        assertTrue(distance.getText().toString().contains("1"));

        list.getChildAt(0).findViewById(R.id.accept).performClick();
        assertEquals(StartOrderActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // Accepting assigns the order to this mechanic on the backend and moves it to state 1.
        assertEquals(PHONE, near.get("mechanic"));
        assertEquals(1, near.get("state"));
    }

    @Test
    public void bookedModeIsOfferedOnlyBookedOrders() {
        // Mode 2, with the fix moved to 31.11 beside the two orders placed below.
        Preferences.setReceiveModeId(2);
        System.setProperty("amap.location.lat", "31.1100");
        TestApp.server.placeOrder("13911100008", 0, 31.1100, 120.1130, "吴中区东吴路8号");
        // Placed with 1 as the second argument; only this order is offered, and its row has view
        // type 1.
        Map<String, Object> booked = TestApp.server.placeOrder("13911100009", 1, 31.1100, 120.1140, "吴中区东吴路9号");
        receivingMain();
        RecyclerView list = nearbyList();
        idleUntil(() -> list.getChildCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, list.getAdapter().getItemViewType(0));
        // one label, then the booked time
        assertEquals("预约时间：" + booked.get("date"), ((TextView) list.getChildAt(0).findViewById(R.id.time_lab)).getText()
                + "" + ((TextView) list.getChildAt(0).findViewById(R.id.time)).getText());
    }

    @Test
    public void takenOrderIsRefusedAndStoppingEndsReceiving() {
        // The order is made under another mechanic's number, and PHONE logs in again afterwards
        // for the main screen.
        Map<String, Object> order = OrderWork.order("13811100099", 1, 1, 30.1100, 120.1150);
        TestApp.logIn(PHONE);
        MainActivity main = receivingMain();
        // Its new-order push comes late: another mechanic took it meanwhile.
        MyApp.eventBus.post(new BusEvent(1002, new ReceiveOrderModel("西湖区教工路3号",
                String.valueOf(order.get("orderId")), 1, "2026-01-01 10:00:00", 480, "c")));
        RecyclerView list = nearbyList();
        idleUntil(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.accept).performClick();
        // The accept is refused with the taken message, the row drops out and no order screen
        // starts.
        dialogSaying("已被其他技师接走");
        assertEquals(0, list.getAdapter().getItemCount());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Stopping asks for confirmation; once it is confirmed, the app stops receiving and the
        // backend mode becomes 4.
        main.findViewById(R.id.end_receive).performClick();
        dialogShowing(R.id.btn_pos).findViewById(R.id.btn_pos).performClick();
        idleUntil(() -> !MainActivity.receiveState && Integer.valueOf(4).equals(account().get("mode")));
        assertFalse(MainActivity.receiveState);
        assertEquals(4, account().get("mode"));
    }

    @Test
    public void recreatedMainReceivesAgain() {
        MainActivity main = receivingMain();
        main.recreate();
        // the old screen goes (and stops receiving at the backend), the new one starts
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Recreating ends receiving and then starts it again, so the wait is for both to settle on
        // the saved mode.
        idleUntil(() -> MainActivity.receiveState
                && Integer.valueOf(Preferences.getReceiveModeId()).equals(account().get("mode")));
        assertTrue(MainActivity.receiveState);
        assertEquals(Preferences.getReceiveModeId(), account().get("mode"));
    }

    @Test
    public void newOrderPushNotifiesWithDistanceAndCancelledOneLeaves() throws IOException {
        System.setProperty("amap.location.lat", "32.1100");
        MainActivity main = receivingMain();
        // 0.018 degrees north of the 32.11 fix, about 2 km, which the notification text gives as
        // 距您2公里.
        Map<String, Object> order = TestApp.server.placeOrder("13911100004", 0, 32.1280, 120.1100, "江宁区学院路4号");
        RecyclerView list = nearbyList();
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        // The dialog's private orders list holds the pushed order as its first entry.
        assertEquals(String.valueOf(order.get("orderId")),
                ReflectionHelpers.<List<ReceiveOrderModel>>getField(ReflectionHelpers.getField(
                        main, "acceptOrderDialog"), "orders").get(0).getOrderId());
        // Notification id 2 carries the new-order alert; its sound starts with the now clip.
        Notification pushed = notification(2);
        assertTrue(pushed.extras.getString(Notification.EXTRA_TEXT).contains("距您2公里"));
        assertTrue(alertStartsWith(pushed.sound, "now"));

        // The customer cancels while it waits: it leaves the list and the tray.
        TestApp.server.orderWork.customerCancels((int) order.get("orderId"), "不修了");
        idleUntil(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(0, list.getAdapter().getItemCount());
        // Cancelling also takes notification 2 out of the tray.
        assertNull(notification(2));
    }

    @Test
    public void cancelledAcceptedOrderTellsItsMechanic() {
        // An order PHONE has accepted, placed at -50, -50, far from the fix.
        Map<String, Object> order = OrderWork.order(PHONE, 0, 1, -50, -50);
        screens.launch(MainActivity.class);
        TestApp.server.orderWork.customerCancels((int) order.get("orderId"), "客户不需要了");
        // The cancel push shows a dialog with 已取消, and its message carries the customer's reason.
        Dialog cancelled = dialogSaying("已取消");
        assertTrue(((TextView) cancelled.findViewById(R.id.txt_msg)).getText().toString().contains("客户不需要了"));
    }

    @Test
    public void pushWhileMainIsNotActiveAsksForTheProfile() {
        // Receiving at a place, as the accept dialog's request for nearby orders tells the backend.
        BusEvents.after(() -> HttpManager.fetchAllNearbyOrders(33.11, 120.11), 115);
        // With no main screen open, the new order's push leaves no notification under id 2.
        assertNotNull(BusEvents.after(
                () -> TestApp.server.placeOrder("13911100006", 0, 33.1100, 120.1110, "亭湖区天目山路6号"), 200));
        assertNull(notification(2));

        // Logged out, the push asks with no token and is refused; nothing throws.
        Preferences.setToken(null);
        // With the token cleared the push's request is refused, and the test only checks that the
        // expected event still arrives.
        assertNotNull(BusEvents.after(
                () -> TestApp.server.placeOrder("13911100007", 0, 33.1100, 120.1120, "亭湖区天目山路7号"), -1, 201));
    }

    @Test
    public void registrationBroadcastWithoutExtrasIsOnlyLogged() {
        // The push service tells the app its registration id: no extras string comes with it.
        Intent registration = new Intent("cn.jpush.android.intent.REGISTRATION")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("cn.jpush.android.REGISTRATION_ID", "1a2b3c");
        // The app must declare a receiver for the registration action, or the broadcast would
        // reach nothing.
        assertTrue(shadowOf((Application) RuntimeEnvironment.getApplication()).hasReceiverForIntent(registration));
        RuntimeEnvironment.getApplication().sendBroadcast(registration);
        // Runs the receiver; the test passes as long as nothing throws over the missing extras.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void locationServiceUploadsEachFixWhileLoggedInAndShowsItsState() throws IOException {
        // Starts the location service as the app does after login; its first foreground text is
        // goto_receive.
        MyApp.eventBus.post(new BusEvent(1008, true));
        UpdateLatLongService service = locationService();
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(R.string.goto_receive), foreground.extras.getString(Notification.EXTRA_TEXT));

        System.setProperty("amap.location.lat", "30.1500");
        // Changing the property moves the next fix, and the backend receives 30.15.
        idleUntil(() -> Double.valueOf(30.15).equals(account().get("lat")));
        assertEquals(30.15, (Double) account().get("lat"), 1e-9);

        // This event switches the foreground text to receiving.
        MyApp.eventBus.post(new BusEvent(27, null));
        assertEquals(service.getString(R.string.receiving),
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

        // The alert sound follows the first waiting order's type.
        MyApp.eventBus.post(new BusEvent(1013, new ReceiveOrderModel("a", "1", 1, "2026-01-01 10:00:00", 1500, "c")));
        // A waiting order of type 1 makes the alert begin with the book clip.
        assertTrue(alertStartsWith(shadowOf(service).getLastForegroundNotification().sound, "book"));
        MyApp.eventBus.post(new BusEvent(1013, null));
        // With no waiting order the sound comes from a raw resource, matched here by the resource
        // id at the end of its URI.
        assertTrue(shadowOf(service).getLastForegroundNotification().sound.toString().endsWith("/2131165188"));

        // Logged out, a fix is not uploaded and the updates stop.
        Preferences.setToken(null);
        System.setProperty("amap.location.lat", "30.1600");
        // Twelve seconds of main-looper time pass with the property at 30.16, yet the backend
        // keeps 30.15.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(30.15, (Double) account().get("lat"), 1e-9);
    }
}
