/*
 * Checks the mechanic's customer list and its phone search under Robolectric, using orders booked
 * at the stub backend for chosen dates. Each test logs in a mechanic no earlier test used and has
 * customers' orders accepted. It then waits with idleUntil for the asynchronous replies. The rows
 * helper turns the adapter's month headers and customer rows into plain strings, so a whole list
 * is checked in one assertion.
 */
package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.Screens.dialogShowing;
import static com.belderen.sdkx4b.Screens.idleUntil;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belderen.sdkx4b.activity.CustomerActivity;
import com.belderen.sdkx4b.activity.CustomerSearchActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.widget.FrameTextView;
import com.belderen.sdkx4b.widget.XListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mechanic's bound customers by month and page, and the search by phone. */
@RunWith(RobolectricTestRunner.class)
public class CustomerTest {
    /** A mechanic of its own for each test, as the backend keeps its data for the whole run. */
    private static int mechanics;
    private String mechanic;

    @Rule
    public final Screens screens = new Screens();

    @Before
    public void logIn() {
        // The static counter outlives the fresh instance JUnit makes for each test, so the first
        // test gets suffix 10, the next 11, and so on.
        mechanic = "138150000" + (10 + mechanics++);
        TestApp.logIn(mechanic);
    }

    /**
     * A customer's order booked for the date ("yyyy-MM-dd HH:mm:ss"), which binds the customer, that
     * the mechanic accepts through the app's request.
     */
    private static void orderTaken(String customer, String date) throws ParseException {
        Map<String, Object> order = TestApp.server.placeOrder(customer, 1, 30.0, 120.0, "滨江路1号", 0, 0,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date));
        // The stub server returns the order as a map, and its orderId is turned into the string
        // the accept request takes.
        BusEvents.after(() -> HttpManager.checkOrderRecord(String.valueOf(order.get("orderId"))), 117);
    }

    /** The texts of the list's rows: month headers and customers' phones. */
    private static List<String> rows(XListView list) {
        // XListView wraps its adapter with its own header and footer views. The wrapped adapter
        // counts only month headers and customer rows, so index 0 is the first month header.
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView phone = row.findViewById(R.id.phone);
            TextView count = row.findViewById(R.id.count);
            // A row with a phone view is a customer. Any other row is a month header: its date
            // text gets the count appended after a space only when the row has a count view, which
            // the search list's headers lack.
            rows.add(phone != null ? phone.getText().toString()
                    : ((TextView) row.findViewById(R.id.date)).getText()
                    + (count != null ? " " + count.getText() : ""));
        }
        return rows;
    }

    private static int adapterRows(XListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    @Test
    public void customersUnderMonthsWithCounts() throws ParseException {
        orderTaken("13915000001", "2026-11-03 09:00:00");
        orderTaken("13915000002", "2026-12-01 10:00:00");
        orderTaken("13915000002", "2026-11-20 10:00:00");
        orderTaken("13915000003", "2026-12-02 10:00:00");
        OrderWork.order("13815000999", 0, 1, 30.0, 120.0);
        // The order made for another phone must not reach this list, as the count of three shows.
        // Logging in again opens the screen as this test's mechanic, whatever session
        // OrderWork.order left.
        TestApp.logIn(mechanic);

        CustomerActivity screen = screens.launch(CustomerActivity.class);
        XListView list = screen.findViewById(R.id.customer_list);
        idleUntil(() -> adapterRows(list) > 0);

        assertEquals("3人", ((TextView) screen.findViewById(R.id.customer_count)).getText().toString());
        // The customer ending 002 has orders in both months but is listed once, under November,
        // its earlier month. Within a month the later booking comes first (the 20th before the
        // 3rd), and December comes before November.
        assertEquals(List.of("2026年12月 新增客户: 1人", "13915000003",
                "2026年11月 新增客户: 2人", "13915000002", "13915000001"), rows(list));
    }

    @Test
    public void laterPagesAreAppended() throws ParseException {
        for (int i = 10; i < 22; i++) {
            orderTaken("139150000" + i, "2026-10-" + i + " 10:00:00");
        }
        CustomerActivity screen = screens.launch(CustomerActivity.class);
        XListView list = screen.findViewById(R.id.customer_list);
        // All twelve bookings fall in October. The first page holds the header and ten customers,
        // 11 rows, and loading more appends the other two for 13. The header counts all 12
        // customers.
        idleUntil(() -> adapterRows(list) == 11);
        list.startLoadMore();
        idleUntil(() -> adapterRows(list) == 13);

        List<String> rows = rows(list);
        assertEquals("2026年10月 新增客户: 12人", rows.get(0));
        assertEquals("13915000021", rows.get(1));
        assertEquals("13915000010", rows.get(12));
        assertEquals("12人", ((TextView) screen.findViewById(R.id.customer_count)).getText().toString());
    }

    @Test
    public void countsRefusedClosesTheList() {
        Preferences.setToken("never-issued");
        CustomerActivity screen = screens.launch(CustomerActivity.class);

        FrameTextView gotIt = dialogShowing(R.id.btn_pos).findViewById(R.id.btn_pos);
        gotIt.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void searchByPhoneUnderMonthsWithoutCounts() throws ParseException {
        orderTaken("13915000031", "2026-11-03 09:00:00");
        orderTaken("13915000032", "2026-12-01 10:00:00");
        orderTaken("13715000033", "2026-12-02 10:00:00");
        CustomerActivity customers = screens.launch(CustomerActivity.class);
        customers.findViewById(R.id.search).performClick();
        CustomerSearchActivity screen = (CustomerSearchActivity) launch(nextStarted(customers));
        XListView list = screen.findViewById(R.id.customer_list);

        ((EditText) screen.findViewById(R.id.search_edit)).setText("1391500003");
        // The typed digits occur in two of the three phones; the one starting 137 must not appear.
        // The headers come without counts.
        screen.findViewById(R.id.search).performClick();
        idleUntil(() -> adapterRows(list) > 0);
        assertEquals(List.of("2026年12月", "13915000032", "2026年11月", "13915000031"), rows(list));

        // The search button ignores a second click within its interval, so the test waits past it
        // on the real clock before searching again.
        long throttled = System.currentTimeMillis() + 600; // ThrottledClickListener's interval
        idleUntil(() -> System.currentTimeMillis() > throttled);
        ((EditText) screen.findViewById(R.id.search_edit)).setText("13600");
        screen.findViewById(R.id.search).performClick();
        View none = screen.findViewById(R.id.search_none);
        idleUntil(() -> none.getVisibility() == View.VISIBLE);
        assertEquals(0, adapterRows(list));
    }

    /**
     * screens.launch(Intent) declares the checked ClassNotFoundException. Rethrowing it as an
     * AssertionError fails the test without every test method declaring it.
     */
    private android.app.Activity launch(android.content.Intent intent) {
        try {
            return screens.launch(intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
