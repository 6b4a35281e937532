/*
 * Opens an order's detail screen by its id only, so every field shown comes from the backend's
 * reply. Orders are built on the test server through OrderWork and the payments and cancel calls.
 * The test then idles until the screen's completed or cancel section appears and compares its
 * texts with what was set up. The photo list is followed into the read-only photo screen. An order
 * of another mechanic's checks that the backend's refusal is shown as a dialog.
 */
package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.Screens.dialogShowing;
import static com.belderen.sdkx4b.Screens.idleUntil;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belderen.sdkx4b.activity.OrderDetailActivity;
import com.belderen.sdkx4b.activity.PhotoReadonlyActivity;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An order's detail from the backend: its fields, goods and photos, or why it was cancelled. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest {
    private static final String PHONE = "13812100001";

    @Rule
    public final Screens screens = new Screens();

    @Before
    public void logIn() {
        TestApp.logIn(PHONE);
    }

    private OrderDetailActivity open(Map<String, Object> order) {
        // Only orderId is put in the intent, so the screen must fetch everything else.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class);
        intent.putExtra("orderId", (int) order.get("orderId"));
        OrderDetailActivity detail = screens.launch(OrderDetailActivity.class, intent);
        return detail;
    }

    @Test
    public void completedOrderShowsFeesGoodsAndPhotos() {
        // placed with a door price of 20, its work sheet in, priced with goods of 50, paid by Alipay
        Map<String, Object> order = OrderWork.work(PHONE, TestApp.server.placeOrder("13912100001", 0, 30.28, 120.15,
                "文三路1号", 20, 0, null), 2, null);
        // The first photo in the work sheet reply's imgList, kept to compare with the URL the
        // photo row opens.
        Map<?, ?> photo = (Map<?, ?>) ((List<?>) OrderWork.workSheet(order, "LXY123456789012", true, 1).get("imgList")).get(0);
        // Two goods lines, so the content list later has two rows, worth 50 together as the
        // comment above says.
        OrderWork.work(PHONE, order, 3, "101|1,103|2");
        // Paid with no tip and a rating of 4; the call must report success or the detail would not
        // be completed.
        assertTrue(TestApp.server.payments.customerPays((Integer) order.get("orderId"), 0, 4, "支付宝"));

        OrderDetailActivity detail = open(order);
        // The completed section appears only once the detail reply is in.
        idleUntil(() -> detail.findViewById(R.id.completed_layout).getVisibility() == View.VISIBLE);
        assertEquals("50.00", ((TextView) detail.findViewById(R.id.goods_price)).getText().toString());
        // The earning is the door price plus the goods: 20 + 50 = 70.00.
        assertEquals("70.00", ((TextView) detail.findViewById(R.id.earn)).getText().toString());
        assertEquals("支付宝", ((TextView) detail.findViewById(R.id.pay_way)).getText().toString());
        assertEquals(order.get("customerNO"), ((TextView) detail.findViewById(R.id.user_number)).getText().toString());
        // The work sheet was sent with guarantee true.
        assertEquals("是", ((TextView) detail.findViewById(R.id.guarantee)).getText().toString());
        // The VIN is shown in groups of four from the left, so its 15 characters end with a group
        // of three.
        assertEquals("LXY1 2345 6789 012", ((TextView) detail.findViewById(R.id.vin)).getText().toString());
        assertEquals(2, ((ListView) detail.findViewById(R.id.content_list)).getAdapter().getCount());

        RecyclerView photos = detail.findViewById(R.id.photo_list);
        // One photo was sent, so the list lays out one row once its images are bound.
        idleUntil(() -> photos.getChildCount() == 1);
        photos.getChildAt(0).findViewById(R.id.photo).performClick();
        Intent photoIntent = nextStarted(detail);
        assertEquals(PhotoReadonlyActivity.class.getName(), photoIntent.getComponent().getClassName());
        // Photo URLs point at the test server's files/ path.
        assertTrue(photoIntent.getStringExtra("imgUrl").startsWith(TestApp.server.baseUrl() + "files/"));
        assertEquals(photo.get("imgBig"), photoIntent.getStringExtra("imgUrl"));
        // Launching the photo screen with that intent checks it accepts the URL rather than
        // closing at once.
        PhotoReadonlyActivity photoScreen = screens.launch(PhotoReadonlyActivity.class, photoIntent);
        assertEquals(false, photoScreen.isFinishing());
    }

    @Test
    public void cancelledOrderShowsItsReason() {
        // customerCancels returns the order map, whose id the detail screen is opened with.
        Map<String, Object> order = TestApp.server.orderWork.customerCancels(
                (int) OrderWork.order(PHONE, 0, 1, 30.28, 120.15).get("orderId"), "不修了");
        OrderDetailActivity detail = open(order);
        idleUntil(() -> detail.findViewById(R.id.cancel_layout).getVisibility() == View.VISIBLE);
        assertEquals("不修了", ((TextView) detail.findViewById(R.id.cancel_reason)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.completed_layout).getVisibility());
        // The cancelling side is shown by the customer number OrderWork.order places every order
        // with.
        assertEquals("13912000000", ((TextView) detail.findViewById(R.id.cancel_user_type)).getText().toString());
    }

    @Test
    public void anotherMechanicsOrderIsRefused() {
        // Made by another mechanic, and work logs in as that mechanic to do it.
        Map<String, Object> order = OrderWork.order("13812100002", 0, 4, 30.28, 120.15);
        // Back to this test's mechanic before opening, so the backend sees a stranger asking.
        TestApp.logIn(PHONE);
        open(order);
        // The backend's refusal reaches the user as the dialog's message.
        assertEquals("订单不存在", ((TextView) dialogShowing(R.id.txt_msg).findViewById(R.id.txt_msg)).getText().toString());
    }
}
