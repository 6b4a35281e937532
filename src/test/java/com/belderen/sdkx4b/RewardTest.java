/*
 * Books paid orders in the stub backend through OrderWork, opens the rewards screen, and checks
 * the month total, the per-day sums and the paged list against those orders. The month chooser is
 * a dialog of two WheelViews, and its month wheel is filled only after the dialog shows. One test
 * picks a past month through the chooser; another drags the month wheel while it is still empty.
 * The reward list is an XListView whose adapter holds two rows besides the rewards, hence the
 * minus two in its counts.
 */
package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.Screens.dialogShowing;
import static com.belderen.sdkx4b.Screens.idleUntil;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belderen.sdkx4b.activity.MainActivity;
import com.belderen.sdkx4b.activity.RewardActivity;
import com.belderen.sdkx4b.widget.WheelView;
import com.belderen.sdkx4b.widget.XListView;

import java.util.Calendar;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rewards of a month: sums by day and the paged rewards, from the mechanic's orders. */
@RunWith(RobolectricTestRunner.class)
public class RewardTest {
    @Rule
    public final Screens screens = new Screens();

    /** An order booked for the day, paid with the tip. */
    static void rewarded(Calendar day, float tip) {
        // Every call books for the same phone, so the calls within one test add up for one
        // mechanic.
        OrderWork.paid("13814000031", 1, day.getTime(), 0, "202|1", tip);
    }

    @Test
    public void lastMonthsRewardsByDay() throws Exception {
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // Day 3 gets 5 + 2.5 = 7.5 over two orders and day 9 gets 1, so the month totals 8.50.
        // Days 3 and 9 exist in every month, so set(DATE) never rolls over.
        lastMonth.set(Calendar.DATE, 3);
        rewarded(lastMonth, 5f);
        rewarded(lastMonth, 2.5f);
        lastMonth.set(Calendar.DATE, 9);
        rewarded(lastMonth, 1f);
        MainActivity main = screens.launch(MainActivity.class);
        // The main screen's reward row opens the rewards screen, which is then launched from the
        // started intent.
        main.findViewById(R.id.today_reward_layout).performClick();
        Activity reward = screens.launch(nextStarted(main));
        reward.findViewById(R.id.month).performClick();
        Dialog chooser = dialogShowing(R.id.month_list);
        WheelView years = chooser.findViewById(R.id.year_list);
        WheelView months = chooser.findViewById(R.id.month_list);
        idleUntil(() -> months.adapter.getCount() > 0);
        // this year's months go no later than this month
        assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, months.adapter.getCount());
        // Keys are the year and the one-based month. In January, last month falls in December of
        // the previous year.
        years.setSelectKey(lastMonth.get(Calendar.YEAR));
        months.setSelectKey(lastMonth.get(Calendar.MONTH) + 1);
        chooser.findViewById(R.id.btn_pos).performClick();
        LinearLayout days = reward.findViewById(R.id.day_sum_layout);
        XListView list = reward.findViewById(R.id.reward_list);
        // Two day rows (the 3rd and the 9th), plus three rewards and the two extra rows for a
        // count of 5.
        idleUntil(() -> days.getChildCount() == 2 && list.getAdapter().getCount() == 5);
        assertEquals(reward.getString(R.string.reward_month_total, "8.50"),
                ((TextView) reward.findViewById(R.id.month_total)).getText().toString());
        assertEquals(lastMonth.get(Calendar.YEAR) + "年" + (lastMonth.get(Calendar.MONTH) + 1) + "月",
                ((TextView) reward.findViewById(R.id.month)).getText().toString());
        // The first day row is the 3rd, with its two orders summed.
        assertEquals("3日", ((TextView) days.getChildAt(0).findViewById(R.id.day)).getText().toString());
        assertEquals("7.5", ((TextView) days.getChildAt(0).findViewById(R.id.sum)).getText().toString());
        assertEquals("2笔", ((TextView) days.getChildAt(0).findViewById(R.id.count)).getText().toString());
        // Child 1 holds the 1.00 reward booked on the 9th.
        assertEquals(reward.getString(R.string.reward_type_door), ((TextView) list.getChildAt(1).findViewById(R.id.type)).getText().toString());
        assertEquals("1.00", ((TextView) list.getChildAt(1).findViewById(R.id.reward)).getText().toString());
    }

    /** The month wheel dragged as the chooser comes up, before it has turned to this month. */
    @Test
    public void monthWheelDraggedAsTheChooserOpens() {
        // Logs in a number of its own, with no orders booked.
        TestApp.logIn("13814000034");
        Activity reward = screens.launch(RewardActivity.class);
        TextView month = reward.findViewById(R.id.month);
        String shown = month.getText().toString();
        month.performClick();
        Dialog chooser = dialogShowing(R.id.month_list);
        WheelView months = chooser.findViewById(R.id.month_list);
        // on screen, and not yet turned to this month
        while (!months.isLaidOut()) {
            // Runs one task at a time, so the loop stops as soon as the wheel is laid out and
            // before the task that fills it. idleUntil would run that task too.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(0, months.adapter.getCount());
        long down = SystemClock.uptimeMillis();
        // Each row is an action and a y position; x stays at 50. Events share one down time and
        // come 100 ms apart: a 60-pixel drag down.
        int[][] drag = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 70}, {MotionEvent.ACTION_UP, 70}};
        for (int i = 0; i < drag.length; i++) {
            months.dispatchTouchEvent(MotionEvent.obtain(down, down + 100 * i, drag[i][0], 50, drag[i][1], 0));
        }
        idleUntil(() -> months.adapter.getCount() > 0);
        chooser.findViewById(R.id.btn_pos).performClick();
        // Dragging the empty wheel leaves the selection alone, so confirming shows the same month
        // as before.
        assertEquals(shown, month.getText().toString());
    }

    /** Only the month's completed orders with a reward count; they come ten to a page. */
    @Test
    public void theMonthsRewardsComeAPageAtATime() {
        Calendar monthStart = Calendar.getInstance();
        monthStart.set(Calendar.DATE, 1);
        monthStart.set(Calendar.HOUR_OF_DAY, 0);
        monthStart.set(Calendar.MINUTE, 0);
        monthStart.set(Calendar.SECOND, 0);
        // this month's: store and door orders with a tip of 1, and one without a tip
        for (int i = 0; i < 12; i++) {
            // i % 2 * 3 alternates 0 and 3; the date is null. Twelve orders with a tip of 1 make
            // the 12.00 total.
            OrderWork.paid("13814000032", i % 2 * 3, null, 0, "202|1", 1);
        }
        // Booked at the month's first moment with no tip, so it appears in neither the total nor
        // the list.
        OrderWork.paid("13814000032", 1, monthStart.getTime(), 0, "202|1", 0);
        // last month's and next month's, booked for then
        OrderWork.paid("13814000032", 1, new Date(monthStart.getTimeInMillis() - 1000), 0, "202|1", 100);
        monthStart.add(Calendar.MONTH, 1);
        // The first moment of next month; its 100 must stay out of this month's total.
        OrderWork.paid("13814000032", 1, monthStart.getTime(), 0, "202|1", 100);
        Activity reward = screens.launch(RewardActivity.class);
        XListView list = reward.findViewById(R.id.reward_list);
        TextView total = reward.findViewById(R.id.month_total);
        // Waits for both the total and the first page: 10 of the 12 rewards.
        idleUntil(() -> total.length() > 0 && list.getAdapter().getCount() - 2 == 10);
        assertEquals(reward.getString(R.string.reward_month_total, "12.00"), total.getText().toString());
        assertEquals(10, list.getAdapter().getCount() - 2);
        // startLoadMore asks for the next page, which brings the last 2.
        list.startLoadMore();
        idleUntil(() -> list.getAdapter().getCount() - 2 == 12);
        assertEquals(12, list.getAdapter().getCount() - 2);
    }

    @Test
    public void refusedQueryIsToldOf() {
        TestApp.logIn("13814000033");
        // The stub does not know this token, so the query is refused and the screen shows a toast.
        Preferences.setToken("no-such-token");
        screens.launch(RewardActivity.class);
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        // Reads the toast's text from the first child of its view.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.data_obtain_fail),
                ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString());
    }
}
