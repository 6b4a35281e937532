package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.IncomeTest.paidOrder;
import static com.belderen.sdkx4b.Screens.dialogShowing;
import static com.belderen.sdkx4b.Screens.idleUntil;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belderen.sdkx4b.activity.MainActivity;
import com.belderen.sdkx4b.widget.WheelView;
import com.belderen.sdkx4b.widget.XListView;

import java.util.Calendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rewards of a month: sums by day and the paged rewards, from the mechanic's orders. */
@RunWith(RobolectricTestRunner.class)
public class RewardTest {
    static final String PHONE = "13814000003";
    @Rule
    public final Screens screens = new Screens();

    @Before
    public void logIn() {
        TestApp.logIn(PHONE);
    }

    static Map<String, Object> rewarded(Calendar date, float reward) {
        Map<String, Object> order = paidOrder(PHONE, 3, date.getTime(), 80f, 60f);
        order.put("reward", reward);
        return order;
    }

    @Test
    public void lastMonthsRewardsByDay() throws Exception {
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        lastMonth.set(Calendar.DATE, 3);
        rewarded(lastMonth, 5f);
        rewarded(lastMonth, 2.5f);
        lastMonth.set(Calendar.DATE, 9);
        rewarded(lastMonth, 1f);
        MainActivity main = screens.launch(MainActivity.class);
        main.findViewById(R.id.today_reward_layout).performClick();
        Activity reward = screens.launch(nextStarted(main));
        reward.findViewById(R.id.month).performClick();
        Dialog chooser = dialogShowing(R.id.month_list);
        WheelView years = chooser.findViewById(R.id.year_list);
        WheelView months = chooser.findViewById(R.id.month_list);
        idleUntil(() -> months.adapter.getCount() > 0);
        years.setSelectKey(lastMonth.get(Calendar.YEAR));
        months.setSelectKey(lastMonth.get(Calendar.MONTH) + 1);
        chooser.findViewById(R.id.btn_pos).performClick();
        LinearLayout days = reward.findViewById(R.id.day_sum_layout);
        XListView list = reward.findViewById(R.id.reward_list);
        idleUntil(() -> days.getChildCount() == 2 && list.getAdapter().getCount() == 5);
        assertEquals(reward.getString(R.string.reward_month_total, "8.50"),
                ((TextView) reward.findViewById(R.id.month_total)).getText().toString());
        assertEquals("3日", ((TextView) days.getChildAt(0).findViewById(R.id.day)).getText().toString());
        assertEquals("7.5", ((TextView) days.getChildAt(0).findViewById(R.id.sum)).getText().toString());
        assertEquals("2笔", ((TextView) days.getChildAt(0).findViewById(R.id.count)).getText().toString());
    }
}
