package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.IncomeTest.paidOrder;
import static com.belderen.sdkx4b.Screens.idleUntil;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.belderen.sdkx4b.activity.IncomeActivity;
import com.belderen.sdkx4b.widget.XListView;

import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Earnings by date: the day, week and month views and the orders under them. */
@RunWith(RobolectricTestRunner.class)
public class EarningsTest {
    @Rule
    public final Screens screens = new Screens();

    @Before
    public void logIn() {
        TestApp.logIn("13814000021");
    }

    @Test
    public void todayThenTheMonth() throws Exception {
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
}
