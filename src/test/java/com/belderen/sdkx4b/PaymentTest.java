package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.Screens.dialogShowing;
import static com.belderen.sdkx4b.Screens.idleUntil;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.belderen.sdkx4b.activity.MainActivity;
import com.belderen.sdkx4b.activity.PaymentActivity;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.model.ContentsModel;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.widget.FrameTextView;
import com.tencent.mm.sdk.modelbase.BaseResp;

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
import org.robolectric.shadows.ShadowDialog;

/** Paying an order: the pay dialog over the main screen, the payment screen, WeChat and Alipay. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private static final String PHONE = "13813000002";

    @Rule
    public final Screens screens = new Screens();
    private Map<String, Object> order;
    private ActivityController<MainActivity> main;

    /** An arrived order with a coupon and a door price, whose goods the mechanic submitted. */
    @Before
    public void pricedOrder() {
        TestApp.logIn(PHONE);
        order = TestApp.server.placeOrder("13913000002", 0, 30.0, 120.0, "Street 2");
        order.put("mechanic", PHONE);
        order.put("state", 2);
        order.put("doorPrice", 8f);
        order.put("coupon", 5f);
        HttpManager.submitRepairGoods(orderId(), "101|2,103|1");
        idleUntil(() -> Integer.valueOf(3).equals(order.get("state")));
    }

    @After
    public void closeMain() {
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    private int orderId() {
        return (Integer) order.get("orderId");
    }

    /** The pay dialog that the main screen shows for the order's bill (ChooseProductActivity's hand-on). */
    private Dialog payDialog() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ContentsModel contents = AppUtils.gson.fromJson(AppUtils.gson.toJson(order), ContentsModel.class);
        main.newIntent(new Intent().putExtra("payOrderId", orderId()).putExtra("contents", contents));
        return dialogShowing(R.id.pay);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private PaymentActivity payment() {
        Dialog pay = payDialog();
        pay.findViewById(R.id.pay).performClick();
        Intent intent = nextStarted(main.get());
        return screens.launch(PaymentActivity.class, intent);
    }

    @Test
    public void weChatPaymentIsConfirmedByTheBill() {
        Dialog pay = payDialog();
        assertEquals("70.50", text(pay, R.id.fee));
        assertTrue(text(pay, R.id.door_price_value).contains("8.00"));
        assertEquals(View.VISIBLE, pay.findViewById(R.id.coupon_layout).getVisibility());
        assertEquals(View.GONE, pay.findViewById(R.id.reimburse_layout).getVisibility());
        assertTrue(((FrameTextView) pay.findViewById(R.id.pay)).textView.getText().toString().contains("65.50"));

        PaymentActivity payment = payment();
        assertEquals("65.50", ((TextView) payment.findViewById(R.id.payment_amount)).getText().toString());
        payment.findViewById(R.id.pay).performClick();
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        // WeChat answers paid before the customer's payment reached the backend: the bill says unpaid
        weChatAnswers(BaseResp.ErrCode.ERR_OK);
        assertEquals("订单尚未支付", text(dialogShowing(R.id.txt_msg), R.id.txt_msg));
        assertFalse(payment.isFinishing());

        assertTrue(TestApp.server.payments.customerPays(orderId()));
        weChatAnswers(BaseResp.ErrCode.ERR_OK);
        Dialog paid = dialogShowing(R.id.txt_msg);
        idleUntil(() -> text(paid, R.id.txt_msg).equals("支付成功"));
        paid.findViewById(R.id.btn_pos).performClick();
        assertTrue(payment.isFinishing());
        assertEquals(4, order.get("state"));
    }

    private static void weChatAnswers(int errCode) {
        BaseResp resp = new BaseResp() {
        };
        resp.errCode = errCode;
        MyApp.asyncClient.d(new BusEvent(1005, resp));
    }
}
