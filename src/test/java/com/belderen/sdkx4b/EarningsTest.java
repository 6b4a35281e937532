/*
 * Checks the earnings calendar by paying orders at the stub backend for chosen days and reading
 * the totals and order rows the earnings screen shows. Tests wait with idleUntil until a total
 * reaches the expected text, then count the order rows. The list's adapter holds two rows beyond
 * the orders, hence the minus two. The day helper finds a day's cell in the grid of months, so a
 * test can tap or long-press it.
 */
package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.Screens.idleUntil;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belderen.sdkx4b.activity.EarningsActivity;
import com.belderen.sdkx4b.activity.IncomeActivity;
import com.belderen.sdkx4b.widget.XListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Earnings by date: the day, week and month views and the orders under them. */
@RunWith(RobolectricTestRunner.class)
public class EarningsTest {
    @Rule
    public final Screens screens = new Screens();

    @Test
    public void todayThenTheMonth() throws Exception {
        Calendar otherDay = Calendar.getInstance();
        // The date is the 1st of this month, or the 2nd when today is the 1st. That way the second
        // order always falls on another day of the same month.
        otherDay.set(Calendar.DATE, otherDay.get(Calendar.DATE) == 1 ? 2 : 1);
        OrderWork.paid("13814000021", 0, null, 0, "202|4", 0);
        // booked for another day of the month: goods of 60 with a coupon of 10
        OrderWork.paid("13814000021", 1, otherDay.getTime(), 10, "102|1", 0);
        IncomeActivity income = screens.launch(IncomeActivity.class);
        TextView incomeEarn = income.findViewById(R.id.value_earn);
        idleUntil(() -> incomeEarn.getText().length() > 0);
        income.findViewById(R.id.calendar).performClick();
        Activity earnings = screens.launch(nextStarted(income));
        TextView earn = earnings.findViewById(R.id.earn_value);
        TextView switchTo = earnings.findViewById(R.id.switch_to);
        XListView list = earnings.findViewById(R.id.earnings_listview);
        // The screen opens on today, so only the undated order counts, and it earns 40.
        idleUntil(() -> earn.getText().toString().equals("40"));
        assertEquals(1, list.getAdapter().getCount() - 2);
        assertEquals(earnings.getString(R.string.earnings_switch_to_month), switchTo.getText().toString());

        switchTo.performClick();
        idleUntil(() -> earn.getText().toString().equals("100"));
        idleUntil(() -> switchTo.getText().toString().equals(earnings.getString(R.string.earnings_switch_to_day)));
        // The month's 100 is today's 40 plus the other day's 60. The flow is 10 lower, which is
        // the coupon's amount.
        assertEquals("90", ((TextView) earnings.findViewById(R.id.flow_value)).getText().toString());
        assertEquals(2, list.getAdapter().getCount() - 2);
    }

    /** The day's cell in the grid of this month or a month before. */
    private static TextView day(Activity earnings, int monthsBack, int date) {
        ListView months = earnings.findViewById(R.id.date_list);
        // The last row of the months list is this month, and each month back is one row up. The
        // child index subtracts the first visible position because the ListView holds only its
        // visible rows as children.
        ViewGroup thisMonth = (ViewGroup) months.getChildAt(months.getCount() - 1 - monthsBack - months.getFirstVisiblePosition());
        for (int i = 0; i < thisMonth.getChildCount(); i++) {
            TextView day = thisMonth.getChildAt(i).findViewById(R.id.date);
            // Only VISIBLE cells count, so a hidden cell with the same number cannot be picked in
            // place of the month's own day.
            if (thisMonth.getChildAt(i).getVisibility() == View.VISIBLE && day.getText().toString().equals("" + date)) {
                return day;
            }
        }
        throw new AssertionError("no day " + date);
    }

    /**
     * Another day asked for before the answer to the last one: only the latest query shows. Last
     * month's grid, where every day can be picked, is dragged into place.
     */
    @Test
    public void theLatestDayAskedForShows() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.MONTH, -1);
        day.set(Calendar.DATE, 1);
        OrderWork.paid("13814000023", 1, day.getTime(), 0, "202|4", 0);
        day.set(Calendar.DATE, 2);
        OrderWork.paid("13814000023", 1, day.getTime(), 0, "102|1", 0);
        Activity earnings = screens.launch(EarningsActivity.class);
        TextView earn = earnings.findViewById(R.id.earn_value);
        XListView list = earnings.findViewById(R.id.earnings_listview);
        ListView months = earnings.findViewById(R.id.date_list);
        idleUntil(() -> earn.getText().toString().equals("0"));
        months.setSelection(months.getCount() - 2);
        idleUntil(() -> months.getFirstVisiblePosition() == months.getCount() - 2);
        // Selecting the row puts last month's grid at the top. The finger-up event then lets the
        // list settle on that month as it would after a drag.
        months.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // the month starts at its 1st
        idleUntil(() -> earn.getText().toString().equals("40"));
        day(earnings, 1, 2).performClick();
        idleUntil(() -> earn.getText().toString().equals("60"));
        assertEquals(1, list.getAdapter().getCount() - 2);

        day(earnings, 1, 1).performClick();
        day(earnings, 1, 2).performClick();
        // The 1st and then the 2nd are asked for without waiting. A second of real time lets both
        // replies arrive, and the total must still be the 2nd's 60 with its single order.
        long later = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > later);
        assertEquals("60", earn.getText().toString());
        assertEquals(1, list.getAdapter().getCount() - 2);
    }

    /** A long press on a day shows its week, Monday to Sunday, and the week's orders. */
    @Test
    public void longPressShowsTheWeek() {
        Calendar monday = Calendar.getInstance(Locale.CHINA);
        monday.setFirstDayOfWeek(Calendar.MONDAY);
        // This is Monday of the current week at midnight, with Monday as the first day, so the
        // week runs Monday to Sunday.
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        monday.set(Calendar.HOUR_OF_DAY, 0);
        monday.set(Calendar.MINUTE, 0);
        monday.set(Calendar.SECOND, 0);
        Calendar sunday = (Calendar) monday.clone();
        sunday.add(Calendar.DATE, 6);
        Calendar before = (Calendar) monday.clone();
        // One minute before Monday falls on the previous Sunday, so this order must stay out of
        // the week's total.
        before.add(Calendar.MINUTE, -1);
        OrderWork.paid("13814000022", 0, null, 0, "202|4", 0);
        OrderWork.paid("13814000022", 1, monday.getTime(), 0, "103|1", 0);
        OrderWork.paid("13814000022", 1, before.getTime(), 0, "102|1", 0);
        Activity earnings = screens.launch(EarningsActivity.class);
        TextView earn = earnings.findViewById(R.id.earn_value);
        idleUntil(() -> earn.getText().toString().equals(
                new Date().getTime() - monday.getTimeInMillis() < 86400000 ? "52.5" : "40"));

        day(earnings, 0, Calendar.getInstance().get(Calendar.DATE)).performLongClick();
        idleUntil(() -> earn.getText().toString().equals("52.5"));
        assertEquals("52.5", earn.getText().toString());
        SimpleDateFormat weekDay = new SimpleDateFormat("M.d");
        assertEquals(weekDay.format(monday.getTime()) + " - " + weekDay.format(sunday.getTime()),
                ((TextView) earnings.findViewById(R.id.earnings_summary).findViewById(R.id.date)).getText().toString());
        // Two orders are listed, today's and Monday's; the order from the previous Sunday is left
        // out.
        assertEquals(2, ((XListView) earnings.findViewById(R.id.earnings_listview)).getAdapter().getCount() - 2);
    }
}
