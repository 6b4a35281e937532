package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.Screens.dialogShowing;
import static com.belderen.sdkx4b.Screens.idleUntil;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belderen.sdkx4b.activity.ChooseProductActivity;
import com.belderen.sdkx4b.activity.MainActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.model.ContentsModel;

import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Choosing goods for an order, its frame number and photos, and goods photos for a face order. */
@RunWith(RobolectricTestRunner.class)
public class GoodsTest {
    private static final String PHONE = "13813000001";

    @Rule
    public final Screens screens = new Screens();
    private Map<String, Object> order;

    @Before
    public void arrivedOrder() {
        TestApp.logIn(PHONE);
        order = TestApp.server.placeOrder("13913000001", 0, 30.0, 120.0, "Street 1");
        order.put("mechanic", PHONE);
        order.put("state", 2);
        order.put("doorPrice", 8f);
    }

    private ChooseProductActivity chooseFor(int orderId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseProductActivity.class)
                .putExtra("orderId", orderId);
        ChooseProductActivity choose = screens.launch(ChooseProductActivity.class, intent);
        // the notices reply (issue 11) names a new goods version: the categories are fetched
        HttpManager.fetchBanners();
        ListView products = choose.findViewById(R.id.product_list);
        idleUntil(() -> products.getChildCount() > 0);
        return choose;
    }

    /** Taps "add" on the product row at the position of the shown list. */
    private static void add(ChooseProductActivity choose, int listId, int position) {
        ListView list = choose.findViewById(listId);
        list.getChildAt(position).findViewById(R.id.add).performClick();
    }

    @Test
    public void chosenGoodsGoToTheOrderAndItsBill() {
        ChooseProductActivity choose = chooseFor((Integer) order.get("orderId"));
        add(choose, R.id.product_list, 0);
        add(choose, R.id.product_list, 0);
        add(choose, R.id.product_list, 2);
        assertEquals("62.50", ((TextView) choose.findViewById(R.id.total_price)).getText().toString());

        choose.findViewById(R.id.confirm).performClick();
        Dialog service = dialogShowing(R.id.sure);
        assertEquals("62.50", ((TextView) service.findViewById(R.id.pay_fee)).getText().toString());
        service.findViewById(R.id.sure).performClick();

        Intent pay = nextStarted(choose);
        assertEquals(MainActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(order.get("orderId"), pay.getIntExtra("payOrderId", 0));
        ContentsModel contents = (ContentsModel) pay.getSerializableExtra("contents");
        assertEquals(2, contents.getGoods().size());
        assertEquals(70.5f, contents.getOrderPrice(), 0.001);
        assertEquals(3, order.get("state"));
    }
}
