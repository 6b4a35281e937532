package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.Screens.idleUntil;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.belderen.sdkx4b.activity.IncomeActivity;
import com.belderen.sdkx4b.activity.MainActivity;
import com.belderen.sdkx4b.activity.OrderDetailActivity;
import com.belderen.sdkx4b.widget.XListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Store and door income for today, the week or the month, computed from the mechanic's orders. */
@RunWith(RobolectricTestRunner.class)
public class IncomeTest {
    static final String PHONE = "13814000001";
    @Rule
    public final Screens screens = new Screens();

    @Before
    public void logIn() {
        TestApp.logIn(PHONE);
    }

    /** A completed, paid order of the mechanic, dated at the time given. */
    static Map<String, Object> paidOrder(String mechanic, int type, Date date, float price, float bill) {
        Map<String, Object> order = TestApp.server.placeOrder("13900000000", type, 30.0, 120.0, "人民路1号");
        order.put("mechanic", mechanic);
        order.put("state", 5);
        order.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
        order.put("orderPrice", price);
        order.put("balanceBill", bill);
        return order;
    }

    @Test
    public void doorIncomeOfTodayOpensAnOrder() throws Exception {
        Map<String, Object> door = paidOrder(PHONE, 0, new Date(), 50f, 40f);
        paidOrder(PHONE, 3, new Date(), 80f, 60f);
        MainActivity main = screens.launch(MainActivity.class);
        main.findViewById(R.id.door_money_layout).performClick();
        Activity income = screens.launch(nextStarted(main));
        TextView earn = income.findViewById(R.id.value_earn);
        idleUntil(() -> earn.getText().length() > 0);
        assertEquals("40.00", earn.getText().toString());
        assertEquals("50.00", ((TextView) income.findViewById(R.id.value_flow)).getText().toString());
        XListView list = income.findViewById(R.id.income_list);
        assertEquals(1, list.getAdapter().getCount() - 2);
    }
}
