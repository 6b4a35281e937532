/*
 * Checks the main screen's three tabs, the home tab's daily totals, popups and shortcuts, the
 * guide and pay dialogs, the goods catalogue kept in Preferences, and the forced logout of a
 * replaced token. Every test starts logged in with the guide dialogs and the more-tab guide turned
 * off and receive mode 0; a test that needs one of these sets it again before launch. Fragments
 * and popups the activity keeps private are reached with ReflectionHelpers, and onNewIntent is
 * called the same way to deliver intents. clickStarts and dialogSaying let each step be asserted
 * on the screen or dialog it opens.
 */
package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.Screens.dialogShowing;
import static com.belderen.sdkx4b.Screens.idleUntil;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belderen.sdkx4b.activity.CustomerActivity;
import com.belderen.sdkx4b.activity.EarningsActivity;
import com.belderen.sdkx4b.activity.IncomeActivity;
import com.belderen.sdkx4b.activity.LoginActivity;
import com.belderen.sdkx4b.activity.MainActivity;
import com.belderen.sdkx4b.activity.OrderActivity;
import com.belderen.sdkx4b.activity.PaymentActivity;
import com.belderen.sdkx4b.activity.RewardActivity;
import com.belderen.sdkx4b.activity.WebActivity;
import com.belderen.sdkx4b.model.ContentsModel;
import com.belderen.sdkx4b.widget.FrameTextView;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The main screen: its tabs, the home tab's totals and controls, its dialogs, and a forced logout. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public final Screens screens = new Screens();
    private static final String PHONE = "13811000001";

    /**
     * These preferences keep guide dialogs from covering the screens, and receiveModePopup is
     * later expected to move the mode from 0 to 1.
     */
    @Before
    public void loggedIn() {
        Preferences.setNeverShowGuideDialog(true);
        Preferences.setNeedShowMore1Guide(false);
        Preferences.setReceiveModeId(0);
        TestApp.logIn(PHONE);
    }

    /**
     * Looks the id up under the given root, which may be a fragment's view or a dialog's decor
     * view.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The latest dialog, once it is one whose message holds the text. */
    static Dialog dialogSaying(String part) {
        // The same check runs as the wait condition and again for the assertion, so a timeout
        // fails with the text that was sought.
        java.util.function.BooleanSupplier saying = () -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            TextView message = latest == null ? null : latest.findViewById(R.id.txt_msg);
            return message != null && latest.isShowing() && message.getText().toString().contains(part);
        };
        idleUntil(saying);
        assertTrue("a dialog saying " + part, saying.getAsBoolean());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Taps the view and returns the intent that the tap made the activity start.
     */
    static Intent clickStarts(Activity screen, View root, int id) {
        root.findViewById(id).performClick();
        return nextStarted(screen);
    }

    static void newIntent(Activity screen, Intent intent) {
        // onNewIntent is protected, so it is invoked by reflection to hand the activity an intent
        // as if it were delivered again.
        ReflectionHelpers.callInstanceMethod(screen, "onNewIntent", ClassParameter.from(Intent.class, intent));
    }

    @Test
    public void homeTabShowsTodaysTotalsAndOpensItsRows() {
        // a door order of 62.50 with a coupon of 5 and a tip of 5, a store order of 60
        OrderWork.paid("13811000002", 0, null, 5, "101|2,103|1", 5);
        OrderWork.paid("13811000002", 3, null, 0, "102|1", 0);
        MainActivity main = screens.launch(MainActivity.class);
        View home = ReflectionHelpers.<Fragment>getField(main, "mainPageFragment").getView();
        // Totals load asynchronously: turnover 117.5 is door 57.5 (62.50 less the coupon of 5)
        // plus store 60, and the 5 reward is the tip.
        idleUntil(() -> text(home, R.id.money_value).equals("117.5"));
        assertEquals("117.5", text(home, R.id.money_value));
        assertEquals("57.5", text(home, R.id.door_money));
        assertEquals("60", text(home, R.id.store_money));
        assertEquals("5", text(home, R.id.today_reward));
        assertEquals("1", text(home, R.id.customer_count));

        // The money type: earnings instead of turnover.
        home.findViewById(R.id.money_type).performClick();
        // The popup field is read after the click, because that is when the fragment has it
        // showing.
        PopupWindow types = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "mainPageFragment"), "moneyTypePopup");
        types.getContentView().findViewById(R.id.type_earn).performClick();
        // Earnings come out 5 above turnover, at 122.5.
        assertEquals("122.5", text(home, R.id.money_value));
        assertEquals(main.getString(R.string.main_today_earn), text(home, R.id.money_type));

        // The receive mode: now orders only.
        home.findViewById(R.id.receive_mode).performClick();
        PopupWindow modes = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "mainPageFragment"), "receiveModePopup");
        modes.getContentView().findViewById(R.id.mode_now).performClick();
        // Picking the now mode saves mode id 1.
        assertEquals(1, Preferences.getReceiveModeId());
        assertEquals(main.getString(R.string.main_mode_now),
                ((FrameTextView) home.findViewById(R.id.receive_mode)).textView.getText().toString());

        Intent door = clickStarts(main, home, R.id.door_money_layout);
        assertEquals(IncomeActivity.class.getName(), door.getComponent().getClassName());
        // The door shortcut opens income with orderType 0.
        assertEquals(0, door.getIntExtra("orderType", -1));
        assertEquals(RewardActivity.class.getName(), clickStarts(main, home, R.id.today_reward_layout).getComponent().getClassName());
        assertEquals(CustomerActivity.class.getName(), clickStarts(main, home, R.id.customer_count_layout).getComponent().getClassName());
    }

    @Test
    public void tabsFollowThePagerAndMeShowsTheProfile() {
        // Two orders for this mechanic give the me tab's order count of 2.
        OrderWork.order("13811000003", 0, 4, -60, -60);
        OrderWork.order("13811000003", 1, 1, -60, -60);
        MainActivity main = screens.launch(MainActivity.class);
        ViewPager pager = main.findViewById(R.id.view_pager);
        // The pager opens on the home page, item 1.
        assertEquals(1, pager.getCurrentItem());
        View slider = main.findViewById(R.id.slider);
        pager.setCurrentItem(2, false);
        float atMore = slider.getX();
        pager.setCurrentItem(1, false);
        // The slider's x grows in step with the page index: at item 1 it is half its x at item 2,
        // within half a pixel.
        assertEquals(atMore / 2, slider.getX(), 0.5);
        assertTrue(atMore > 0);
        // Tapping the me tab moves the pager to item 0.
        main.findViewById(R.id.me).performClick();
        idleUntil(() -> pager.getCurrentItem() == 0);
        assertEquals(0, pager.getCurrentItem());

        View me = ReflectionHelpers.<Fragment>getField(main, "myPageFragment").getView();
        idleUntil(() -> text(me, R.id.order_count).equals("2"));
        assertEquals("2", text(me, R.id.order_count));
        assertEquals("50.0", text(me, R.id.completion_rate));
        assertEquals("25.00", text(me, R.id.month_profit));
        assertEquals("5.0", text(me, R.id.score));
        assertEquals(R.mipmap.head, shadowOf(((android.widget.ImageView) me.findViewById(R.id.head)).getDrawable()).getCreatedFromResId());
        assertEquals(OrderActivity.class.getName(), clickStarts(main, me, R.id.query_order).getComponent().getClassName());
        assertEquals(EarningsActivity.class.getName(), clickStarts(main, me, R.id.query_profit).getComponent().getClassName());
    }

    @Test
    public void moreTabGuideShowsOnceAndRowsOpenTheirScreens() {
        // The flag turns on the more-tab guide, which is two dialogs in a row.
        Preferences.setNeedShowMore1Guide(true);
        MainActivity main = screens.launch(MainActivity.class);
        ViewPager pager = main.findViewById(R.id.view_pager);
        main.findViewById(R.id.more).performClick();
        idleUntil(() -> pager.getCurrentItem() == 2);
        Dialog first = dialogShowing(R.id.see);
        first.findViewById(R.id.see).performClick();
        Dialog second = dialogShowing(R.id.see);
        // The second guide is a new dialog, not the first one shown again.
        assertNotSame(first, second);
        second.findViewById(R.id.see).performClick();
        assertFalse(Preferences.isNeedShowMore1Guide());
        // Leaving the more tab and coming back shows no guide once the flag is cleared.
        pager.setCurrentItem(0, false);
        pager.setCurrentItem(2, false);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        View more = ReflectionHelpers.<Fragment>getField(main, "moreFragment").getView();
        // The two arrays are paired by index, so each row must stay in line with the screen it
        // opens.
        String[] screensOpened = {"BikeListActivity", "ChooseProductActivity", "MessageActivity", "WebActivity", "SetupActivity"};
        int[] rows = {R.id.add_bike_layout, R.id.product_layout, R.id.message_layout, R.id.guide_layout, R.id.setup_layout};
        for (int i = 0; i < rows.length; i++) {
            assertEquals("com.belderen.sdkx4b.activity." + screensOpened[i], clickStarts(main, more, rows[i]).getComponent().getClassName());
        }
    }

    @Test
    public void guideDialogShowsUntilTheGuideIsOpened() {
        // With the flag off, the guide dialog shows on launch.
        Preferences.setNeverShowGuideDialog(false);
        MainActivity main = screens.launch(MainActivity.class);
        Dialog guide = dialogShowing(R.id.select_layout);
        assertEquals(main.getString(R.string.main_dialog_guide_msg), text(guide.getWindow().getDecorView(), R.id.txt_msg));
        // Accepting opens the guide page in the web screen and records that the dialog must not
        // show again, so the second launch stays clear.
        guide.findViewById(R.id.btn_pos).performClick();
        Intent web = nextStarted(main);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("mainUrl").endsWith("guide.html"));
        assertTrue(Preferences.isNeverShowGuideDialog());

        screens.launch(MainActivity.class);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void orderAwaitingPaymentShowsPayDialogUntilPaid() {
        Map<String, Object> order = OrderWork.order(PHONE, 0, 3, -60, -60);
        int orderId = (Integer) order.get("orderId");
        MainActivity main = screens.launch(MainActivity.class);
        // An intent carrying payOrderId and contents makes the activity show the pay dialog on the
        // home page.
        Intent pay = new Intent(main, MainActivity.class).putExtra("payOrderId", orderId)
                .putExtra("contents", new ContentsModel(100, new ArrayList<>(), 0, 0, 100, null, 10));
        newIntent(main, pay);
        Dialog payDialog = dialogShowing(R.id.pay);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        Intent payment = clickStarts(main, payDialog.getWindow().getDecorView(), R.id.pay);
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals(orderId, payment.getIntExtra("orderId", 0));

        // The customer pays: the paid push closes the pay dialog and tells the amount.
        assertTrue(TestApp.server.payments.customerPays(orderId, 0, 5, "微信"));
        Dialog paid = dialogSaying("已支付");
        assertFalse(payDialog.isShowing());
        assertTrue(text(paid.getWindow().getDecorView(), R.id.txt_msg).contains("25.00"));
    }

    @Test
    public void noticesKeepTheGoodsCatalogueUntilItChanges() {
        // The catalogue is stored with a version; a new good changes both, and the next launch
        // replaces the stored copy.
        TestApp.server.payments.addGood("刹车", 301, "刹车盘", 35, null, null, 1, false);
        screens.launch(MainActivity.class);
        idleUntil(() -> Preferences.getGood() != null && Preferences.getGood().contains("刹车盘"));
        String version = Preferences.getGoodVersion();
        assertTrue(Preferences.getGood().contains("刹车盘"));

        TestApp.server.payments.addGood("轮胎", 302, "轮毂", 20, null, null, 1, false);
        screens.launch(MainActivity.class);
        // The second launch must fetch the changed catalogue instead of keeping the stored one.
        idleUntil(() -> Preferences.getGood().contains("轮毂"));
        assertTrue(Preferences.getGood().contains("轮毂"));
        assertNotEquals(version, Preferences.getGoodVersion());
    }

    @Test
    public void replacedTokenLogsOutToLogin() {
        // Logging in again issues a new token, so restoring the old one leaves a token the server
        // no longer accepts.
        String old = Preferences.getToken();
        TestApp.logIn(PHONE);
        Preferences.setToken(old);
        MainActivity main = screens.launch(MainActivity.class);
        // The rejected token makes the activity start an intent flagged forcibleLogout.
        Intent forced = nextStarted(main);
        assertTrue(forced.getBooleanExtra("forcibleLogout", false));
        // Handing that intent back clears the token, opens login with the same flag and finishes
        // the main screen.
        newIntent(main, forced);
        Intent login = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("forcibleLogout", false));
        assertNull(Preferences.getToken());
        assertTrue(main.isFinishing());
    }
}
