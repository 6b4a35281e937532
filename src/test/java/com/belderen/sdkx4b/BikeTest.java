/*
 * Robolectric tests for the mechanic's bikes. Each test logs in a new mechanic, registers bikes
 * through the app's own request and waits for reply event 125, then drives BikeListActivity and
 * BikeInfoActivity. Helpers read rows through the adapter inside the XListView's header wrapper,
 * wait out the search button's throttle, and return the Intent a click starts without opening it.
 * Lists show the newest bike first, and a page that does not belong to the current search is never
 * appended.
 */
package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.Screens.dialogShowing;
import static com.belderen.sdkx4b.Screens.idleUntil;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belderen.sdkx4b.activity.BikeInfoActivity;
import com.belderen.sdkx4b.activity.BikeListActivity;
import com.belderen.sdkx4b.activity.EditBikeActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.widget.XListView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mechanic's bikes: the paged search, a bike's detail and the way to editing it. */
@RunWith(RobolectricTestRunner.class)
public class BikeTest {
    /**
     * Static, so it survives the new instance JUnit makes for each test: the first test logs in as
     * 13815000210, the next as 13815000211, and so on.
     */
    private static int mechanics;

    @Rule
    public final Screens screens = new Screens();

    @Before
    public void logIn() {
        TestApp.logIn("138150002" + (10 + mechanics++));
    }

    /** Registers a bike for the logged-in mechanic through the app's request, with some pictures. */
    static void register(String name, String phone, String brand, int pictures) {
        // A 40×30 bitmap compressed once as JPEG at quality 60; every picture reuses the same
        // bytes.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 60, jpeg);
        List<String> imgs = new ArrayList<>();
        for (int i = 0; i < pictures; i++) {
            // Each picture is Base64 text in single quotes; after joining, two pictures give
            // ['…','…'] and zero give [].
            imgs.add("'" + Base64.getEncoder().encodeToString(jpeg.toByteArray()) + "'");
        }
        // The second argument "2" is what the detail screen shows as 女, and the plate is built
        // from phone.substring(6): 13915200011 gives 杭A00011. after returns null on a timeout,
        // which is ignored here, so a failed registration only shows later as missing rows.
        BusEvents.after(() -> HttpManager.submitMechanicRegistration(name, "2", phone, "330101199001011234", "wx" + phone,
                "外卖小哥", brand, "Q5", "红色", "LV" + phone, "M" + phone, "杭A" + phone.substring(6), "2026-05-01",
                "48V20Ah", "2026-06-01", "[" + String.join(",", imgs) + "]"), 125);
    }

    /**
     * Turns the checked exception into an AssertionError, so tests need no throws clause.
     */
    private Activity launch(Intent intent) {
        try {
            return screens.launch(intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * XListView wraps its adapter with header and footer rows; the wrapped adapter counts bikes
     * only.
     */
    private static int rows(XListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private static String row(XListView list, int i) {
        // Inflates row i afresh and joins brand, name and phone, for example "爱玛 李四 13915200002".
        View row = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(i, null, list);
        return ((TextView) row.findViewById(R.id.brand)).getText() + " " + ((TextView) row.findViewById(R.id.name)).getText()
                + " " + ((TextView) row.findViewById(R.id.phone)).getText();
    }

    private static void search(BikeListActivity screen, String text) {
        XListView list = screen.findViewById(R.id.bike_list);
        ((EditText) screen.findViewById(R.id.search_edit)).setText(text);
        // A click within the throttle interval after an earlier one would be ignored, so the
        // search waits until the interval has passed.
        long throttled = System.currentTimeMillis() + 600; // ThrottledClickListener's interval
        idleUntil(() -> System.currentTimeMillis() > throttled);
        screen.findViewById(R.id.search).performClick();
        // Waits for the result list to be shown; a list that is already visible lets this return
        // at once.
        idleUntil(() -> list.getVisibility() == View.VISIBLE);
    }

    /** The bike of the owner's phone opened from the bike list, as the program opens it. */
    static Intent opened(Screens screens, String phone) {
        BikeListActivity screen = screens.launch(BikeListActivity.class);
        search(screen, phone);
        XListView list = screen.findViewById(R.id.bike_list);
        // Child 0 is the header, so child 1 is the first bike; the wait makes sure it has been
        // laid out.
        idleUntil(() -> list.getChildCount() > 1);
        list.getChildAt(1).performClick();
        // Returns the detail Intent that the click started, without launching it, so callers can
        // inspect or launch it.
        return nextStarted(screen);
    }

    @Test
    public void searchedBikeOpensItsDetail() {
        register("张三", "13915200001", "雅迪", 1);
        register("李四", "13915200002", "爱玛", 0);
        BikeListActivity screen = screens.launch(BikeListActivity.class);
        XListView list = screen.findViewById(R.id.bike_list);
        // Two bikes, newest first: 李四, registered second, is row 0.
        idleUntil(() -> rows(list) == 2);
        assertEquals("爱玛 李四 13915200002", row(list, 0));

        // "张" matches only 张三, so one row remains.
        search(screen, "张");
        assertEquals(1, rows(list));
        assertEquals("雅迪 张三 13915200001", row(list, 0));
        idleUntil(() -> list.getChildCount() > 1);
        list.getChildAt(1).performClick();
        Intent detail = nextStarted(screen);
        assertEquals(BikeInfoActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getIntExtra("mBikeId", -1) > 0);
    }

    @Test
    public void detailShowsOwnerBikeAndPictures() {
        // Two pictures should give two pager pages and two page marks.
        register("王五", "13915200011", "新日", 2);
        Intent intent = opened(screens, "13915200011");
        BikeInfoActivity screen = (BikeInfoActivity) launch(intent);
        TextView name = screen.findViewById(R.id.name);
        idleUntil(() -> name.length() > 0);

        assertEquals("王五", name.getText().toString());
        assertEquals("女", ((TextView) screen.findViewById(R.id.sex)).getText().toString());
        assertEquals("新日", ((TextView) screen.findViewById(R.id.brand)).getText().toString());
        assertEquals("2026-05-01", ((TextView) screen.findViewById(R.id.purchased_date)).getText().toString());
        assertEquals("杭A00011", ((TextView) screen.findViewById(R.id.plate)).getText().toString());
        ViewPager pager = screen.findViewById(R.id.img_list);
        LinearLayout marks = screen.findViewById(R.id.point_group);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, marks.getChildCount());
        // Moving to page 1 switches the highlight drawable to mark 1 and puts the plain one back
        // on mark 0.
        pager.setCurrentItem(1);
        assertEquals(R.drawable.circle_ff5d0d, shadowOf(marks.getChildAt(1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.circle_eee, shadowOf(marks.getChildAt(0).getBackground()).getCreatedFromResId());

        screen.findViewById(R.id.edit_bike).performClick();
        Intent edit = nextStarted(screen);
        assertEquals(EditBikeActivity.class.getName(), edit.getComponent().getClassName());
        // Different defaults, -1 and -2, so a missing extra on both sides cannot pass as equal.
        assertEquals(intent.getIntExtra("mBikeId", -1), edit.getIntExtra("mBikeId", -2));
    }

    @Test
    public void onlyTheNextPageOfTheCurrentTextIsTaken() {
        // Twelve bikes, 车主10 to 车主21, so the first page of ten ends before the two oldest.
        for (int i = 10; i < 22; i++) {
            register("车主" + i, "139152000" + i, "台铃", 0);
        }
        BikeListActivity screen = screens.launch(BikeListActivity.class);
        XListView list = screen.findViewById(R.id.bike_list);
        idleUntil(() -> rows(list) == 10);

        // Two stray results arrive as event 137: page 1 for the empty text, which is not the next
        // page, and page 2 for "车主", which is not the current text. Neither may change the list.
        BusEvents.after(() -> HttpManager.searchBikes("", 1), 137);
        BusEvents.after(() -> HttpManager.searchBikes("车主", 2), 137);
        assertEquals(10, rows(list));
        assertEquals("台铃 车主21 13915200021", row(list, 0));

        // Asks for the next page of the current text, which holds the two oldest bikes, so 车主10
        // ends up last, in row 11.
        list.startLoadMore();
        idleUntil(() -> rows(list) == 12);
        assertEquals("台铃 车主10 13915200010", row(list, 11));
    }

    @Test
    public void unknownBikeIsReportedAndClosed() {
        // No bike has id 99999, so the screen reports 车辆不存在 in a dialog, and its positive button
        // closes the screen.
        BikeInfoActivity screen = screens.launch(BikeInfoActivity.class,
                new Intent(TestApp.getInstance(), BikeInfoActivity.class).putExtra("mBikeId", 99999));
        TextView message = dialogShowing(R.id.txt_msg).findViewById(R.id.txt_msg);
        assertEquals("车辆不存在", message.getText().toString());
        dialogShowing(R.id.btn_pos).findViewById(R.id.btn_pos).performClick();
        assertTrue(screen.isFinishing());
    }
}
