package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.IncomeTest.paidOrder;
import static com.belderen.sdkx4b.Screens.idleUntil;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import android.app.Activity;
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
        TestApp.logIn("13814000021");
        Calendar otherDay = Calendar.getInstance();
        otherDay.set(Calendar.DATE, otherDay.get(Calendar.DATE) == 1 ? 2 : 1);
        paidOrder("13814000021", 0, new Date(), 50f, 40f);
        paidOrder("13814000021", 3, otherDay.getTime(), 80f, 60f);
        IncomeActivity income = screens.launch(IncomeActivity.class);
        TextView incomeEarn = income.findViewById(R.id.value_earn);
        idleUntil(() -> incomeEarn.getText().length() > 0);
        income.findViewById(R.id.calendar).performClick();
        Activity earnings = screens.launch(nextStarted(income));
        TextView earn = earnings.findViewById(R.id.earn_value);
        TextView switchTo = earnings.findViewById(R.id.switch_to);
        XListView list = earnings.findViewById(R.id.earnings_listview);
        idleUntil(() -> earn.getText().toString().equals("40"));
        assertEquals(1, list.getAdapter().getCount() - 2);
        assertEquals(earnings.getString(R.string.earnings_switch_to_month), switchTo.getText().toString());

        switchTo.performClick();
        idleUntil(() -> earn.getText().toString().equals("100"));
        idleUntil(() -> switchTo.getText().toString().equals(earnings.getString(R.string.earnings_switch_to_day)));
        assertEquals("130", ((TextView) earnings.findViewById(R.id.flow_value)).getText().toString());
        assertEquals(2, list.getAdapter().getCount() - 2);
    }

    /** The day's cell in this month's grid. */
    private static TextView day(Activity earnings, int date) {
        ListView months = earnings.findViewById(R.id.date_list);
        ViewGroup thisMonth = (ViewGroup) months.getChildAt(months.getCount() - 1 - months.getFirstVisiblePosition());
        for (int i = 0; i < thisMonth.getChildCount(); i++) {
            TextView day = thisMonth.getChildAt(i).findViewById(R.id.date);
            if (thisMonth.getChildAt(i).getVisibility() == View.VISIBLE && day.getText().toString().equals("" + date)) {
                return day;
            }
        }
        throw new AssertionError("no day " + date);
    }

    /** Another day asked for before the answer to the last one: only the latest query shows. */
    @Test
    public void theLatestDayAskedForShows() {
        TestApp.logIn("13814000023");
        Calendar otherDay = Calendar.getInstance();
        // an earlier day of this month, to be picked in its grid
        assumeTrue(otherDay.get(Calendar.DATE) > 1);
        otherDay.set(Calendar.DATE, 1);
        paidOrder("13814000023", 0, new Date(), 50f, 40f);
        paidOrder("13814000023", 3, otherDay.getTime(), 80f, 60f);
        Activity earnings = screens.launch(EarningsActivity.class);
        TextView earn = earnings.findViewById(R.id.earn_value);
        XListView list = earnings.findViewById(R.id.earnings_listview);
        idleUntil(() -> earn.getText().toString().equals("40"));
        day(earnings, otherDay.get(Calendar.DATE)).performClick();
        idleUntil(() -> earn.getText().toString().equals("60"));
        assertEquals(1, list.getAdapter().getCount() - 2);

        day(earnings, Calendar.getInstance().get(Calendar.DATE)).performClick();
        day(earnings, otherDay.get(Calendar.DATE)).performClick();
        long later = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > later);
        assertEquals("60", earn.getText().toString());
        assertEquals(1, list.getAdapter().getCount() - 2);
    }

    /** A long press on a day shows its week, Monday to Sunday, and the week's orders. */
    @Test
    public void longPressShowsTheWeek() {
        TestApp.logIn("13814000022");
        Calendar monday = Calendar.getInstance(Locale.CHINA);
        monday.setFirstDayOfWeek(Calendar.MONDAY);
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        monday.set(Calendar.HOUR_OF_DAY, 0);
        monday.set(Calendar.MINUTE, 0);
        monday.set(Calendar.SECOND, 0);
        Calendar sunday = (Calendar) monday.clone();
        sunday.add(Calendar.DATE, 6);
        Calendar before = (Calendar) monday.clone();
        before.add(Calendar.MINUTE, -1);
        paidOrder("13814000022", 0, new Date(), 50f, 40f);
        paidOrder("13814000022", 1, monday.getTime(), 20f, 16f);
        paidOrder("13814000022", 2, before.getTime(), 80f, 60f);
        Activity earnings = screens.launch(EarningsActivity.class);
        TextView earn = earnings.findViewById(R.id.earn_value);
        idleUntil(() -> earn.getText().toString().equals(
                new Date().getTime() - monday.getTimeInMillis() < 86400000 ? "56" : "40"));

        day(earnings, Calendar.getInstance().get(Calendar.DATE)).performLongClick();
        idleUntil(() -> earn.getText().toString().equals("56"));
        assertEquals("56", earn.getText().toString());
        SimpleDateFormat weekDay = new SimpleDateFormat("M.d");
        assertEquals(weekDay.format(monday.getTime()) + " - " + weekDay.format(sunday.getTime()),
                ((TextView) earnings.findViewById(R.id.earnings_summary).findViewById(R.id.date)).getText().toString());
        assertEquals(2, ((XListView) earnings.findViewById(R.id.earnings_listview)).getAdapter().getCount() - 2);
    }
}
