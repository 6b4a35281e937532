/*
 * Exercises the order list screen against backend data. Each test logs in a new account so its
 * list holds only the orders it makes. After launch, openList idles until the adapter's rows,
 * minus header and footer, reach the count the made orders should give. Rows are tapped through
 * the list one second apart, and pulls are synthetic touch sequences. How many fetches a pull
 * started is counted by diffing snapshots of the request queue's in-flight set, taken before and
 * after.
 */
package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.Screens.idleUntil;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListAdapter;

import com.belderen.sdkx4b.activity.DeductionOrderActivity;
import com.belderen.sdkx4b.activity.MapActivity;
import com.belderen.sdkx4b.activity.OrderActivity;
import com.belderen.sdkx4b.activity.OrderDetailActivity;
import com.belderen.sdkx4b.activity.PayQrcodeActivity;
import com.belderen.sdkx4b.activity.StartOrderActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.model.OrderModel;
import com.belderen.sdkx4b.widget.XListView;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The order list: underway and paged completed orders from the backend, each row opening its order. */
@RunWith(RobolectricTestRunner.class)
public class OrderListTest {
    /**
     * Each test takes the next count, padded to five digits after a six-digit prefix, giving an
     * eleven-digit number.
     */
    private static int accounts;

    @Rule
    public final Screens screens = new Screens();
    private String phone;

    @Before
    public void logIn() {
        phone = String.format("138120%05d", ++accounts);
        TestApp.logIn(phone);
    }

    /** An order of this mechanic's in the given state. */
    private Map<String, Object> order(int type, int state) {
        return OrderWork.order(phone, type, state, 30.28, 120.15);
    }

    /** Opens the list and waits for both sections' replies, which give it the rows. */
    private XListView openList(int rows) {
        OrderActivity list = screens.launch(OrderActivity.class);
        XListView view = list.findViewById(R.id.x_listview);
        // Both sections are fetched separately, so the count settles only once both replies are
        // in.
        idleUntil(() -> rows(view) == rows);
        return view;
    }

    /** Rows of the order adapter: titles and orders. */
    private static int rows(XListView view) {
        ListAdapter adapter = view.getAdapter();
        // The list's own header and footer views are counted by the adapter but are not rows.
        return adapter.getCount() - view.getHeaderViewsCount() - view.getFooterViewsCount();
    }

    /** Taps a row (0 is the first row under the list's header) and returns the screen it opens. */
    private static Intent tap(XListView view, int row) throws InterruptedException {
        Thread.sleep(1001); // the list takes one tap a second
        // The header offset makes row 0 the first adapter row; no view or id is passed.
        view.performItemClick(null, row + view.getHeaderViewsCount(), 0);
        // The list's context is the activity that started the next screen.
        return nextStarted((android.app.Activity) view.getContext());
    }

    /** A finger at y on the list, as the screen hands it on. */
    private static void touch(XListView view, int action, int y) {
        // A single pointer at x 100; down time 0 and meta state 0 are all the list needs.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 100, y, 0));
    }

    /** The app's requests whose replies it has not had yet. */
    private static Set<Object> unanswered() {
        // The queue changes this set from its own threads, so it is copied while holding the set's
        // lock.
        Set<?> current = ReflectionHelpers.getField(HttpManager.getRequestQueue(), "mCurrentRequests");
        synchronized (current) {
            return new HashSet<>(current);
        }
    }

    @Test
    public void underwayAndCompletedPagesOpenTheirOrders() throws InterruptedException {
        Map<String, Object> accepted = order(1, 1);
        // Twelve completed orders, two more than the first page holds.
        for (int i = 0; i < 12; i++) {
            order(0, 4);
        }
        // underway title, 1 underway, completed title, the first page of 10
        XListView view = openList(13);
        assertEquals(13, rows(view));
        // Scrolling to the last row puts the footer on screen, which a pull up needs.
        view.setSelection(view.getCount() - 1);
        idleUntil(() -> view.getLastVisiblePosition() == view.getCount() - 1);
        // the footer pulled up for the next page, and again before the page is in
        Set<Object> before = unanswered();
        // Each round drags 200 px upwards; the second comes before the first page's reply.
        for (int again = 0; again < 2; again++) {
            touch(view, MotionEvent.ACTION_DOWN, 300);
            touch(view, MotionEvent.ACTION_MOVE, 100);
            touch(view, MotionEvent.ACTION_UP, 100);
        }
        Set<Object> asked = unanswered();
        asked.removeAll(before);
        // Only one new request, so the pull made while the page was loading asked for nothing
        // more.
        assertEquals(1, asked.size());
        // The remaining 2 completed orders are added after the 13 rows.
        idleUntil(() -> rows(view) == 15);
        assertEquals(15, rows(view));

        // Row 1 is the accepted order, which opens StartOrderActivity with the whole order.
        Intent start = tap(view, 1);
        assertEquals(StartOrderActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(accepted.get("orderId"), ((OrderModel) start.getSerializableExtra("order")).getOrderId());

        // The battery recycling button sits on the same screen as the list.
        view.getRootView().findViewById(R.id.battery_recycling).performClick();
        assertEquals(DeductionOrderActivity.class.getName(), nextStarted((android.app.Activity) view.getContext())
                .getComponent().getClassName());
    }

    @Test
    public void eachStateOpensItsScreen() throws InterruptedException {
        order(0, 8);
        order(3, 3);
        order(0, 6);
        XListView view = openList(5);
        // newest first: underway title, the type 3 order awaiting payment, the one on the way,
        // completed title, the cancelled
        assertEquals(PayQrcodeActivity.class.getName(), tap(view, 1).getComponent().getClassName());
        assertEquals(MapActivity.class.getName(), tap(view, 2).getComponent().getClassName());
        assertEquals(OrderDetailActivity.class.getName(), tap(view, 4).getComponent().getClassName());
    }

    /** A pull on the list while its refresh is under way starts no other. */
    @Test
    public void pullingAgainWhileRefreshingAsksNoMore() {
        // One completed order gives its title and itself, 2 rows.
        order(0, 4);
        XListView view = openList(2);
        Set<Object> before = unanswered();
        touch(view, MotionEvent.ACTION_DOWN, 150);
        // A 300 px pull down, long enough to lay out the header for a refresh.
        touch(view, MotionEvent.ACTION_MOVE, 450);
        idleUntil(() -> view.getChildAt(0).getHeight() > 100); // the pulled header laid out
        touch(view, MotionEvent.ACTION_UP, 450);
        Set<Object> refresh = unanswered();
        refresh.removeAll(before);
        // both sections asked for again
        assertEquals(2, refresh.size());

        // A shorter pull while the refresh replies are still out.
        touch(view, MotionEvent.ACTION_DOWN, 150);
        touch(view, MotionEvent.ACTION_MOVE, 250);
        touch(view, MotionEvent.ACTION_UP, 250);
        Set<Object> again = unanswered();
        again.removeAll(before);
        // Removing the refresh's own requests leaves only ones this second pull started.
        again.removeAll(refresh);
        assertEquals(0, again.size());
    }

    @Test
    public void titlesOnlyOverSectionsWithOrdersAndRefreshFindsNewOnes() {
        order(0, 4);
        // completed title and its order, no underway title
        XListView view = openList(2);
        assertEquals(2, rows(view));
        // Type 2 at the first row is the completed title, shown with no underway title above it.
        assertEquals(2, view.getAdapter().getItemViewType(view.getHeaderViewsCount()));

        // An accepted order is underway, so the refresh should add its title and row: 4 rows.
        order(0, 1);
        ((OrderActivity) view.getContext()).onRefresh();
        idleUntil(() -> rows(view) == 4);
        // The first row is now the underway title, type 0.
        assertEquals(0, view.getAdapter().getItemViewType(view.getHeaderViewsCount()));
    }
}
