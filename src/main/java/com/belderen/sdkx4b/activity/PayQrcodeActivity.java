/*
 * Displays a QR code for paying one order and raises the screen to full brightness while it is
 * open. The order id, price and QR text come from intent extras. onCreate finds the views, fills
 * them and attaches listeners, in that order, because the later two steps use the found views. Bus
 * events then drive the screen: code 1023 for this order shows the paying state and hides cancel.
 * Code 1007 for this order swaps to the success layout and starts a six-second countdown back to
 * MainActivity, and code 113 closes the screen. onDestroy restores the brightness and stops the
 * countdown.
 */
package com.belderen.sdkx4b.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.model.FinishPayOrderModel;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.QrCodeGenerator;
import com.belderen.sdkx4b.util.ThrottledClickListener;

public class PayQrcodeActivity extends EventActivity {

    private ImageView qrCodeImage;
    private TextView titleView;
    private TextView priceView;
    private TextView payedPriceView;
    private TextView jumpTipView;

    private View backHomeButton;
    private View cancelButton;
    private View paySuccessLayout;
    private View qrCodeLayout;
    private View seeOrderButton;
    private View payingLayout;

    private int orderId;
    private float orderPrice;
    private String orderMessage;
    private CountDownTimer jumpTimer;

    private int savedBrightness;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_qrcode);
        pageName = "dangmianfukuan";

        // full brightness while the code is shown; restored in onDestroy
        savedBrightness = AppUtils.getScreenBrightness();
        // The previous brightness is read before this change, so that onDestroy can put it back.
        AppUtils.setScreenBrightness(this, 255);

        // The id defaults to -1 when the extra is missing. Events compare their order id against
        // this value.
        orderId = getIntent().getIntExtra("orderId", -1);
        orderPrice = getIntent().getFloatExtra("orderPrice", 0.0F);
        orderMessage = getIntent().getStringExtra("orderMessage");
        findViews();
        initView();
        setListeners();
    }

    private void findViews() {
        qrCodeImage = (ImageView) findViewById(R.id.qrcode);
        titleView = (TextView) findViewById(R.id.title);
        priceView = (TextView) findViewById(R.id.price);
        backHomeButton = findViewById(R.id.back_home);
        cancelButton = findViewById(R.id.cancel);
        payingLayout = findViewById(R.id.paying);
        payedPriceView = (TextView) findViewById(R.id.payed_price);
        seeOrderButton = findViewById(R.id.see_order);
        jumpTipView = (TextView) findViewById(R.id.jump_tip);
        qrCodeLayout = findViewById(R.id.qrcode_layout);
        paySuccessLayout = findViewById(R.id.pay_success_layout);
    }

    private void initView() {
        titleView.setText(AppUtils.getString(R.string.title_activity_pay_qrcode));
        priceView.setText(
            AppUtils.formatString(R.string.pay_qrcode_price, AppUtils.twoDecimalFormat.format(orderPrice)));
        payedPriceView.setText(
            AppUtils.formatString(R.string.pay_qrcode_price, AppUtils.twoDecimalFormat.format(orderPrice)));
        // Without a message, or when encoding throws WriterException, the image view is left
        // without a QR bitmap. The code is rendered 180 dp square, converted to pixels.
        if (orderMessage != null) {
            try {
                qrCodeImage.setImageBitmap(QrCodeGenerator.generateQrCode(
                    orderMessage, null, AppUtils.dp2px(180.0F)));
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
        // after a successful payment, counts down and returns to the home screen
        jumpTimer = new CountDownTimer(6000L, 1000L) {
            @Override
            public void onTick(long millis) {
                // Integer division floors the remaining time, so 5999 ms shows 5.
                jumpTipView.setText(AppUtils.formatString(R.string.pay_qrcode_jump_to_home,
                    millis / 1000L));
            }

            @Override
            public void onFinish() {
                // MainActivity is started before this screen finishes, the same exit the back-home
                // button takes.
                Intent intent = new Intent(PayQrcodeActivity.this, MainActivity.class);
                PayQrcodeActivity.this.startActivity(intent);
                AppUtils.finishWithAnim(PayQrcodeActivity.this);
            }
        };
    }

    private void setListeners() {
        backHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PayQrcodeActivity.this, MainActivity.class);
                PayQrcodeActivity.this.startActivity(intent);
                AppUtils.finishWithAnim(PayQrcodeActivity.this);
            }
        });
        // The order id is forwarded to CancelOrderActivity, and this screen stays open beneath it.
        cancelButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                Intent intent = new Intent(PayQrcodeActivity.this, CancelOrderActivity.class);
                intent.putExtra("orderId", orderId);
                AppUtils.startActivity(PayQrcodeActivity.this, intent);
            }
        });
        seeOrderButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                Intent intent = new Intent(PayQrcodeActivity.this, MainActivity.class);
                PayQrcodeActivity.this.startActivity(intent);
                // MainActivity is started before the detail request, and this screen is finished
                // as on back-home, which also stops the jump countdown.
                HttpManager.fetchOrderDetailPoint(orderId);
                AppUtils.finishWithAnim(PayQrcodeActivity.this);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.setScreenBrightness(this, savedBrightness);
        // Cancelling stops a countdown that is still running from calling onFinish, which would
        // otherwise start MainActivity after this screen is gone. jumpTimer is always created in
        // initView, so it is not null here.
        jumpTimer.cancel();
    }

    @Override
    public void onEventMainThread(BusEvent event) {
        boolean used = false;
        switch (event.getCode()) {
            case 113:
                used = true;
                AppUtils.finishWithAnim(PayQrcodeActivity.this);
                break;
            case 1007:
                // Code 1007 carries a FinishPayOrderModel. Payments for other orders are ignored,
                // and this case leaves used as false.
                FinishPayOrderModel finishPayOrderModel = (FinishPayOrderModel) event.getData();
                if (orderId == finishPayOrderModel.getOrderId()) {
                    qrCodeLayout.setVisibility(View.GONE);
                    paySuccessLayout.setVisibility(View.VISIBLE);
                    // The countdown starts only once the success layout is visible; cancel and
                    // paying are hidden so neither remains on the success screen.
                    jumpTimer.start();
                    cancelButton.setVisibility(View.GONE);
                    payingLayout.setVisibility(View.GONE);
                }
                break;
            case 1023:
                // Code 1023 carries the order id as an Integer, which is unboxed for comparison.
                // It is acted on only when it matches this screen's order.
                int flowOrderId = (Integer) event.getData();
                if (flowOrderId == orderId) {
                    cancelButton.setVisibility(View.GONE);
                    payingLayout.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
        handleEvent(event, used);
    }

    // the back key is swallowed on this screen
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the key, so the only ways out are the buttons, the countdown
            // or a code 113 event.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
