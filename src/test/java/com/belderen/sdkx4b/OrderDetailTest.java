package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.Screens.dialogShowing;
import static com.belderen.sdkx4b.Screens.idleUntil;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belderen.sdkx4b.activity.OrderDetailActivity;
import com.belderen.sdkx4b.activity.PhotoReadonlyActivity;

import java.util.Arrays;
import java.util.LinkedHashMap;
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

    private Map<String, Object> order(int state) {
        Map<String, Object> order = TestApp.server.placeOrder("13912100001", 0, 30.28, 120.15, "文三路1号");
        order.put("mechanic", PHONE);
        order.put("state", state);
        return order;
    }

    private OrderDetailActivity open(Map<String, Object> order) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class);
        intent.putExtra("orderId", (int) order.get("orderId"));
        OrderDetailActivity detail = screens.launch(OrderDetailActivity.class, intent);
        return detail;
    }

    private static Map<String, Object> goods(String name, int count, float price) {
        Map<String, Object> goods = new LinkedHashMap<>();
        goods.put("goodsName", name);
        goods.put("goodsCount", count);
        goods.put("goodsPrice", price);
        return goods;
    }

    @Test
    public void completedOrderShowsFeesGoodsAndPhotos() {
        Map<String, Object> order = order(5);
        order.put("goods", Arrays.asList(goods("内胎", 1, 30f), goods("刹车片", 2, 25f)));
        order.put("orderTotal", 100f);
        order.put("doorPrice", 20f);
        order.put("orderPrice", 100f);
        order.put("balanceBill", 80f);
        order.put("payType", "微信支付");
        Map<String, Object> photo = new LinkedHashMap<>();
        photo.put("imgSmall", TestApp.server.baseUrl() + "img/1_small.jpg");
        photo.put("imgBig", TestApp.server.baseUrl() + "img/1.jpg");
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("ebikeVin", "LXY123456789012");
        info.put("imgList", Arrays.asList(photo));
        order.put("orderInfo", info);

        OrderDetailActivity detail = open(order);
        idleUntil(() -> detail.findViewById(R.id.completed_layout).getVisibility() == View.VISIBLE);
        assertEquals("80.00", ((TextView) detail.findViewById(R.id.goods_price)).getText().toString());
        assertEquals("80.00", ((TextView) detail.findViewById(R.id.earn)).getText().toString());
        assertEquals("LXY1 2345 6789 012", ((TextView) detail.findViewById(R.id.vin)).getText().toString());
        assertEquals(2, ((ListView) detail.findViewById(R.id.content_list)).getAdapter().getCount());

        RecyclerView photos = detail.findViewById(R.id.photo_list);
        idleUntil(() -> photos.getChildCount() == 1);
        photos.getChildAt(0).findViewById(R.id.photo).performClick();
        Intent photoIntent = nextStarted(detail);
        assertEquals(PhotoReadonlyActivity.class.getName(), photoIntent.getComponent().getClassName());
        assertEquals(photo.get("imgBig"), photoIntent.getStringExtra("imgUrl"));
        PhotoReadonlyActivity photoScreen = screens.launch(PhotoReadonlyActivity.class, photoIntent);
        assertEquals(false, photoScreen.isFinishing());
    }

    @Test
    public void cancelledOrderShowsItsReason() {
        Map<String, Object> order = TestApp.server.orderWork.customerCancels((int) order(1).get("orderId"), "不修了");
        OrderDetailActivity detail = open(order);
        idleUntil(() -> detail.findViewById(R.id.cancel_layout).getVisibility() == View.VISIBLE);
        assertEquals("不修了", ((TextView) detail.findViewById(R.id.cancel_reason)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.completed_layout).getVisibility());
    }

    @Test
    public void anotherMechanicsOrderIsRefused() {
        Map<String, Object> order = order(5);
        order.put("mechanic", "13812100002");
        open(order);
        assertEquals("订单不存在", ((TextView) dialogShowing(R.id.txt_msg).findViewById(R.id.txt_msg)).getText().toString());
    }
}
