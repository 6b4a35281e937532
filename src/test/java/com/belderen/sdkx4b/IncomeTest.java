/*
 * Drives the income screen through Robolectric and checks the totals and order rows it shows
 * against orders seeded into the stub backend with OrderWork. Each test seeds orders first and
 * then launches the screen, since the screen loads its figures on start. The shown helper waits
 * for a range's label before any figure is read, and choose opens the range drop-down and picks an
 * item.
 */
package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.Screens.idleUntil;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belderen.sdkx4b.activity.IncomeActivity;
import com.belderen.sdkx4b.activity.MainActivity;
import com.belderen.sdkx4b.activity.OrderDetailActivity;
import com.belderen.sdkx4b.widget.XListView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Store and door income for today, the week or the month, computed from the mechanic's orders. */
@RunWith(RobolectricTestRunner.class)
public class IncomeTest {
    @Rule
    public final Screens screens = new Screens();

    /**
     * Reads a TextView's current text, so a comparison sees what the screen shows now.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The screen once a range's figures are shown. */
    private static void shown(Activity income, String range) {
        // Polls the looper until the label matches, then asserts it, so a timeout fails with both
        // values in the message.
        idleUntil(() -> text(income, R.id.choose_date_value).equals(range));
        assertEquals(range, text(income, R.id.choose_date_value));
    }

    /**
     * Waits out the drop-down's click throttle, opens it, and taps the given item in the popup the
     * application showed last.
     */
    private static void choose(Activity income, int item) {
        // the drop-down opens on a click half a second (of the wall clock) after the last one
        long later = System.currentTimeMillis() + 600;
        idleUntil(() -> System.currentTimeMillis() > later);
        income.findViewById(R.id.choose_date_layout).performClick();
        // The popup is taken from the application shadow, because the screen never exposes it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(item).performClick();
    }

    /**
     * Only the door order counts toward door income: earn is the goods' 50, and flow is 40, which
     * is 50 less the coupon of 10.
     */
    @Test
    public void doorIncomeOfTodayOpensAnOrder() throws Exception {
        // goods of 50 with a coupon of 10; a store order
        Map<String, Object> door = OrderWork.paid("13814000001", 0, null, 10, "202|5", 0);
        OrderWork.paid("13814000001", 3, null, 0, "102|1", 0);
        MainActivity main = screens.launch(MainActivity.class);
        main.findViewById(R.id.door_money_layout).performClick();
        Activity income = screens.launch(nextStarted(main));
        shown(income, "今日");
        assertEquals("50.00", text(income, R.id.value_earn));
        assertEquals("40.00", text(income, R.id.value_flow));
        XListView list = income.findViewById(R.id.income_list);
        // The adapter holds two rows besides the orders, so 2 is subtracted to count only the
        // orders.
        assertEquals(1, list.getAdapter().getCount() - 2);
        assertEquals("实时-13912000000", text(income, R.id.type_and_username));
        assertEquals("50.00", text(income, R.id.earn));

        // Child 0 is the list's leading row, so child 1 is the first order.
        list.getChildAt(1).performClick();
        Intent detail = nextStarted(income);
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(door.get("orderId"), detail.getIntExtra("orderId", -1));
    }

    /**
     * Today, the week from Monday and the month from its first: only the mechanic's completed
     * orders in the range count.
     */
    @Test
    public void eachRangeCountsItsOwnOrders() {
        // The month starts at midnight on the 1st, and the week at midnight on Monday.
        Calendar monthStart = Calendar.getInstance();
        monthStart.set(Calendar.DATE, 1);
        monthStart.set(Calendar.HOUR_OF_DAY, 0);
        monthStart.set(Calendar.MINUTE, 0);
        monthStart.set(Calendar.SECOND, 0);
        monthStart.set(Calendar.MILLISECOND, 0);
        Calendar weekStart = Calendar.getInstance(Locale.CHINA);
        // Setting Monday as the first day makes a Sunday resolve back to the Monday before it, not
        // forward to the next one.
        weekStart.setFirstDayOfWeek(Calendar.MONDAY);
        weekStart.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        weekStart.set(Calendar.HOUR_OF_DAY, 0);
        weekStart.set(Calendar.MINUTE, 0);
        weekStart.set(Calendar.SECOND, 0);
        weekStart.set(Calendar.MILLISECOND, 0);
        // One second before the month starts, which places this order in last month.
        Date lastMonthsEnd = new Date(monthStart.getTimeInMillis() - 1000);
        // The other mechanic's order is excluded, and the month total also leaves out the order
        // from OrderWork.order; from this mechanic, today's order adds 10, the month-start order
        // adds 25, and last month's order adds 60.
        OrderWork.paid("13814000099", 0, null, 0, "102|1", 0);
        OrderWork.paid("13814000002", 2, null, 5, "202|1", 0);
        OrderWork.paid("13814000002", 1, monthStart.getTime(), 0, "103|2", 0);
        OrderWork.paid("13814000002", 1, lastMonthsEnd, 0, "102|1", 0);
        OrderWork.order("13814000002", 0, 3, -60, -60);
        IncomeActivity income = screens.launch(IncomeActivity.class);
        shown(income, "今日");
        choose(income, R.id.date_month);
        shown(income, "本月");
        // Month earn is 10 + 25 = 35; flow is 30 because the coupon of 5 on today's order comes
        // off.
        assertEquals("35.00", text(income, R.id.value_earn));
        assertEquals("30.00", text(income, R.id.value_flow));

        choose(income, R.id.date_week);
        shown(income, "本周");
        // The week can reach back into last month: for a month that begins on a Wednesday, its
        // Monday falls two days earlier, so week = 10 + 25 + 60 = 95. When Monday falls on the
        // 1st, "after" is false and the 25 still counts, because the month-start order sits
        // exactly at that Monday.
        float week = 10 + (weekStart.getTime().after(monthStart.getTime()) ? 0 : 25)
                + (weekStart.getTime().after(lastMonthsEnd) ? 0 : 60);
        assertEquals(String.format("%.2f", week), text(income, R.id.value_earn));
    }

    /**
     * Twelve orders of 10 each fill one page of 10 rows, and loading more adds the other 2.
     */
    @Test
    public void loadingMoreAddsTheNextPage() {
        for (int i = 0; i < 12; i++) {
            OrderWork.paid("13814000003", 3, null, 0, "202|1", 0);
        }
        Activity income = screens.launch(IncomeActivity.class);
        XListView list = income.findViewById(R.id.income_list);
        shown(income, "今日");
        assertEquals(10, list.getAdapter().getCount() - 2);
        list.startLoadMore();
        // The load-more request is answered later, so the test waits for the count before
        // asserting.
        idleUntil(() -> list.getAdapter().getCount() - 2 == 12);
        assertEquals(12, list.getAdapter().getCount() - 2);
        // 120.00 is all twelve orders.
        assertEquals("120.00", text(income, R.id.value_earn));
    }
}
