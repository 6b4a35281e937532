/*
 * Drives the order-payment screens under Robolectric against the in-process backend reached
 * through TestApp.server. Each test starts from the order built in pricedOrder. It reopens the
 * main screen with that order's bill to get the pay dialog, then follows each tap through the
 * intent it starts and launches the next screen with the Screens rule. Answers from WeChat and
 * Alipay are steered with WXAPIFactory.setNextPayErrCode and PayTask.setNextResultStatus, and the
 * bill's paid state is set with payments.customerPays. The main screen that payDialog builds is
 * kept in a field so closeMain can tear it down after each test.
 */
package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.Screens.dialogShowing;
import static com.belderen.sdkx4b.Screens.idleUntil;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.belderen.sdkx4b.activity.CancelOrderActivity;
import com.belderen.sdkx4b.activity.DeductionOrderActivity;
import com.belderen.sdkx4b.activity.MainActivity;
import com.belderen.sdkx4b.activity.OrderDetailActivity;
import com.belderen.sdkx4b.activity.PayQrcodeActivity;
import com.belderen.sdkx4b.activity.PaymentActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.model.ContentsModel;
import com.belderen.sdkx4b.model.OrderModel;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.widget.FrameTextView;
import com.belderen.sdkx4b.widget.XListView;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Paying an order: the pay dialog over the main screen, the payment screen, WeChat and Alipay. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Mechanic number that pricedOrder works the order under; the deduction-paging test also
     * passes it to reimbursedOrders.
     */
    private static final String PHONE = "13813000002";

    /**
     * Launches the screens under test; the static dialogShowing, nextStarted and idleUntil helpers
     * read what those screens show and start.
     */
    @Rule
    public final Screens screens = new Screens();
    /**
     * Backend record of the order being paid, as OrderWork returns it; tests read orderId, state,
     * orderPrice and message from it, and one test replaces it before opening the dialog.
     */
    private Map<String, Object> order;
    /**
     * The main screen that payDialog built, or null until a test opens one.
     */
    private ActivityController<MainActivity> main;

    /** An arrived order with a coupon and a door price, whose goods the mechanic submitted. */
    @Before
    public void pricedOrder() {
        // Places the order for customer 13913000002 and works it to stage 3 with the goods string
        // "101|2,103|1"; with these numbers the dialog shows a 70.50 fee and 65.50 to pay.
        order = OrderWork.work(PHONE, TestApp.server.placeOrder("13913000002", 0, 30.0, 120.0, "Street 2", 8, 5, null),
                3, "101|2,103|1");
    }

    @After
    public void closeMain() {
        // Also called by payDialog, so only one main screen is alive at a time; the null check
        // covers tests that never open one.
        if (main != null) {
            // Runs the screen down through pause, stop and destroy so it does not outlive the
            // test.
            main.pause().stop().destroy();
        }
    }

    private int orderId() {
        return (Integer) order.get("orderId");
    }

    /**
     * The pay dialog that the main screen shows for the order's bill (ChooseProductActivity's
     * hand-on), over a new main screen; the one before is closed.
     */
    private Dialog payDialog() {
        // A fresh main screen each time, so a dialog left by an earlier call is not the one found.
        closeMain();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Round-trips the order map through Gson to get the ContentsModel that the main screen
        // takes as the contents extra.
        ContentsModel contents = AppUtils.gson.fromJson(AppUtils.gson.toJson(order), ContentsModel.class);
        // Delivered as a new intent to the running screen; payOrderId names the order whose bill
        // the dialog shows.
        main.newIntent(new Intent().putExtra("payOrderId", orderId()).putExtra("contents", contents));
        return dialogShowing(R.id.pay);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private PaymentActivity payment() {
        Dialog pay = payDialog();
        // Tapping the dialog's pay button only records a started intent; it is taken from main and
        // launched here, because Robolectric does not start the next activity by itself.
        pay.findViewById(R.id.pay).performClick();
        Intent intent = nextStarted(main.get());
        return screens.launch(PaymentActivity.class, intent);
    }

    @Test
    public void weChatPaymentIsConfirmedByTheBill() throws Exception {
        Dialog pay = payDialog();
        // The fee 70.50 and the 65.50 on the pay button differ by 5.00, which matches the 5 passed
        // to placeOrder; the reimburse row stays hidden for this order.
        assertEquals("70.50", text(pay, R.id.fee));
        assertTrue(text(pay, R.id.door_price_value).contains("8.00"));
        assertEquals(View.VISIBLE, pay.findViewById(R.id.coupon_layout).getVisibility());
        assertEquals(View.GONE, pay.findViewById(R.id.reimburse_layout).getVisibility());
        assertTrue(((FrameTextView) pay.findViewById(R.id.pay)).textView.getText().toString().contains("65.50"));

        PaymentActivity payment = payment();
        // The payment screen carries the payable amount over from the dialog, not the fee.
        assertEquals("65.50", ((TextView) payment.findViewById(R.id.payment_amount)).getText().toString());
        // nobody pays in WeChat: it answers cancelled
        payment.findViewById(R.id.pay).performClick();
        // WeChat's answer comes back as the intent the payment screen started; once weChatAnswers
        // launches it, a dialog shows the cancel message.
        weChatAnswers(nextStarted(payment));
        assertShown(payment.getString(R.string.wxpayentry_pay_cancel));

        // From here on, the next WeChat pay answers with the error code set here.
        WXAPIFactory.setNextPayErrCode(BaseResp.ErrCode.ERR_COMM);
        tapAgain(payment.findViewById(R.id.pay));
        weChatAnswers(nextStarted(payment));
        assertShown(payment.getString(R.string.wxpayentry_pay_fail));

        // the customer pays in WeChat, which answers paid: the bill confirms it
        WXAPIFactory.setNextPayErrCode(BaseResp.ErrCode.ERR_OK);
        tapAgain(payment.findViewById(R.id.pay));
        Intent answer = nextStarted(payment);
        // The bill is marked paid by WeChat before the answer is delivered, so when the OK answer
        // arrives the bill already confirms it.
        assertTrue(TestApp.server.payments.customerPays(orderId(), 0, 5, "微信"));
        weChatAnswers(answer);
        // Confirming the success dialog finishes the payment screen, and the backend order reaches
        // state 4.
        assertShown("支付成功").findViewById(R.id.btn_pos).performClick();
        assertTrue(payment.isFinishing());
        assertEquals(4, order.get("state"));
    }

    @Test
    public void alipayAnswersUnpaidUntilTheCustomerPays() throws InterruptedException {
        PaymentActivity payment = payment();
        // Switches the method to Alipay before paying; with no result status set, the first Alipay
        // answer is the cancel one.
        payment.findViewById(R.id.alipay).performClick();
        payment.findViewById(R.id.pay).performClick();
        assertShown(payment.getString(R.string.alipay_pay_cancel));

        // Alipay answers paid, but the bill says the customer has not paid
        PayTask.setNextResultStatus("9000");
        tapAgain(payment.findViewById(R.id.pay));
        assertShown("订单尚未支付");

        // the customer pays: the paid push tells the screen
        assertTrue(TestApp.server.payments.customerPays(orderId(), 0, 5, "支付宝"));
        assertShown(payment.getString(R.string.payment_has_finish)).findViewById(R.id.btn_pos).performClick();
        assertTrue(payment.isFinishing());
    }

    /** The pay button takes one tap in 500 ms. */
    private static void tapAgain(View button) throws InterruptedException {
        // 600 ms is past the 500 ms window, so the next tap is not swallowed as a repeat.
        Thread.sleep(600);
        button.performClick();
    }

    @Test
    public void theServiceLineIsDialledWithoutThePhonePermission() {
        Dialog pay = payDialog();
        // Tapping contact asks for confirmation first; only the dialog's positive button starts
        // the call.
        pay.findViewById(R.id.contact).performClick();
        dialogShowing(R.id.btn_pos).findViewById(R.id.btn_pos).performClick();
        // the app never asks for CALL_PHONE: a direct call would throw on a device
        assertEquals(PackageManager.PERMISSION_DENIED, main.get().checkSelfPermission(Manifest.permission.CALL_PHONE));
        // The started intent only opens the dialler with the service number, which needs no
        // permission.
        Intent dial = nextStarted(main.get());
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-000-0000", dial.getDataString());
    }

    @Test
    public void aBillCoveredByTheCouponOnlyCloses() {
        // Replaces the fixture order with one placed with 100 where the fixture passed 5, and with
        // the goods string "103|1".
        order = OrderWork.work(PHONE, TestApp.server.placeOrder("13913000002", 0, 30.0, 120.0, "Street 2", 8, 100, null),
                3, "103|1");
        Dialog pay = payDialog();
        // The coupon row shows 20.50 although 100 was passed, and the pay button shows the finish
        // label instead of a sum.
        assertTrue(text(pay, R.id.coupon_value).contains("20.50"));
        FrameTextView finish = pay.findViewById(R.id.pay);
        assertEquals(main.get().getString(R.string.dialog_pay_finish), finish.textView.getText().toString());
        // Finishing only dismisses the dialog; no payment screen is started, so
        // getNextStartedActivity stays null.
        finish.performClick();
        assertFalse(pay.isShowing());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void qrCodeCarriesThePayLinkAndLeadsToCancelling() throws Exception {
        // as OrderActivity opens an in-store order awaiting payment
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayQrcodeActivity.class)
                .putExtra("orderId", orderId())
                .putExtra("orderPrice", ((Number) order.get("orderPrice")).floatValue())
                .putExtra("orderMessage", (String) order.get("message"));
        // The price extra is passed as a float, and the screen shows it with a yen sign and two
        // decimals: 65.5 shows as ¥65.50.
        PayQrcodeActivity qr = screens.launch(PayQrcodeActivity.class, intent);
        assertEquals("¥65.50", ((TextView) qr.findViewById(R.id.price)).getText().toString());
        // The code is read back from the bitmap on the ImageView and must decode to the backend's
        // pay link for this order id.
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
        assertEquals(TestApp.server.baseUrl() + "pay?orderId=" + orderId(), decode(code));

        // Cancel on the QR screen starts CancelOrderActivity with the same order id.
        qr.findViewById(R.id.cancel).performClick();
        Intent cancel = nextStarted(qr);
        assertEquals(CancelOrderActivity.class.getName(), cancel.getComponent().getClassName());
        assertEquals(orderId(), cancel.getIntExtra("orderId", 0));
    }

    @Test
    public void paidQrCodeOpensTheOrderAndLeaves() {
        // Only the order id is passed here; the price and message extras are absent.
        PayQrcodeActivity qr = screens.launch(PayQrcodeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PayQrcodeActivity.class).putExtra("orderId", orderId()));
        // Paying on the backend makes the QR screen switch to its success layout, which idleUntil
        // waits for.
        assertTrue(TestApp.server.payments.customerPays(orderId(), 0, 5, "微信"));
        idleUntil(() -> qr.findViewById(R.id.pay_success_layout).getVisibility() == View.VISIBLE);
        qr.findViewById(R.id.see_order).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(qr).getComponent().getClassName());
        // the jump countdown goes with the screen, so it does not bring the main screen back over the order
        assertTrue(qr.isFinishing());
    }

    /** Paid orders of a fleet's bike, each with a reimbursed 内胎; the first one's deduction settled. */
    private static List<Map<String, Object>> reimbursedOrders(String mechanic) {
        // Registers the VIN that every order below is bound to as a fleet bike.
        TestApp.server.payments.addFleetBike("LX2222222222222", "美团");
        List<Map<String, Object>> reimbursed = new ArrayList<>();
        // Eleven orders, alternating 0 and 1 in placeOrder's second argument; each is worked to
        // stage 2, bound to the fleet VIN, then worked to stage 4 with "101|1".
        for (int i = 0; i < 11; i++) {
            Map<String, Object> paid = OrderWork.work(mechanic,
                    TestApp.server.placeOrder("13913000003", i % 2, 30.0, 120.0, "Road " + i), 2, null);
            OrderWork.send(() -> HttpManager.bindVin((Integer) paid.get("orderId"), "LX2222222222222"));
            reimbursed.add(OrderWork.work(mechanic, paid, 4, "101|1"));
        }
        // Only the first order's deduction is paid, and only after all eleven exist.
        OrderWork.send(() -> HttpManager.payDeduction((Integer) reimbursed.get(0).get("orderId")));
        return reimbursed;
    }

    @Test
    public void deductionsArePagedBySectionAndPaid() {
        List<Map<String, Object>> reimbursed = reimbursedOrders(PHONE);
        DeductionOrderActivity deductions = screens.launch(DeductionOrderActivity.class);
        XListView list = deductions.findViewById(R.id.x_listview);
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The first page holds 11 rows, and rows 0 and 10 have different view types, 0 and 1.
        idleUntil(() -> rows.getCount() == 11);
        assertEquals(0, rows.getItemViewType(0));
        assertEquals(1, rows.getItemViewType(10));

        // Loading more adds two rows, of types 2 and 3, which brings the count to 13.
        deductions.onLoadMore();
        idleUntil(() -> rows.getCount() == 13);
        assertEquals(2, rows.getItemViewType(11));
        assertEquals(3, rows.getItemViewType(12));

        // The extra 1 in the position is for the XListView's header, so the click lands on wrapped
        // row 1, which opens the second reimbursed order.
        list.performItemClick(null, 1 + 1, 0);
        Intent detail = nextStarted(deductions);
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Passing true as the default proves the screen set the extra to false rather than leaving
        // it out.
        assertFalse(detail.getBooleanExtra("hasDeductionOrderPay", true));
        OrderModel paidOrder = (OrderModel) detail.getSerializableExtra("order");
        assertEquals(reimbursed.get(1).get("orderId"), paidOrder.getOrderId());
        assertEquals(true, reimbursed.get(1).get("deductionPaid"));
    }

    @Test
    public void moreAskedForDuringARefreshComesOntoTheList() {
        reimbursedOrders("13813000003");
        DeductionOrderActivity deductions = screens.launch(DeductionOrderActivity.class);
        XListView list = deductions.findViewById(R.id.x_listview);
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        idleUntil(() -> rows.getCount() == 11);
        // pulled to refresh, then the list's end pulled up before the refresh came back
        deductions.onRefresh();
        // Both requests go out before either reply is handled, and the list must still end with
        // the refreshed page plus the next one: 13 rows.
        deductions.onLoadMore();
        idleUntil(() -> rows.getCount() == 13);
        assertEquals(13, rows.getCount());
        // The XListView's own count must match its wrapped adapter once both replies are in.
        assertEquals(list.getAdapter().getCount(), list.getCount());
    }

    /** Reads the QR code as a phone would: its dark modules on a white ground with a quiet zone. */
    private static String decode(Bitmap code) throws Exception {
        // Pads 8 pixels on every side as the quiet zone: a 200 by 200 code becomes a 216 by 216
        // buffer.
        int w = code.getWidth() + 16;
        int h = code.getHeight() + 16;
        int[] pixels = new int[w * h];
        // Starts fully white and opaque, so the border and any transparent pixels read as ground.
        Arrays.fill(pixels, 0xffffffff);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Any pixel with nonzero alpha counts as a dark module; in the 216-wide example,
                // source pixel (0,0) lands at index 8 * 216 + 8 = 1736.
                if (Color.alpha(code.getPixel(x, y)) != 0) {
                    pixels[(y + 8) * w + x + 8] = 0xff000000;
                }
            }
        }
        // HybridBinarizer turns the luminance into black and white before QRCodeReader looks for
        // the code; QRCodeReader throws if no code is found.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))))
                .getText();
    }

    /** A dialog comes to show the message and is returned; as with dialogShowing, not the latest. */
    private static Dialog assertShown(String message) {
        // Matches any showing dialog whose txt_msg text equals the message exactly; dialogs
        // without that view are skipped.
        Dialog shown = dialogShowing(dialog -> dialog.findViewById(R.id.txt_msg) != null
                && text(dialog, R.id.txt_msg).equals(message));
        assertNotNull("no dialog shows " + message, shown);
        return shown;
    }

    /** WeChat's answer arrives: the screen that WeChat starts with it hands it on and closes. */
    private void weChatAnswers(Intent answer) throws ClassNotFoundException {
        // The answer intent names the screen WeChat would start, and that screen must be finishing
        // once launched.
        assertTrue(screens.launch(answer).isFinishing());
    }
}
