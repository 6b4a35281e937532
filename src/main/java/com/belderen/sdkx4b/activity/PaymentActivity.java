/*
 * Lets the user pick Alipay or WeChat for a pending order and carries the payment from the
 * server's order reply through to the paid result. The pay button sends one of four HttpManager
 * requests, chosen by orderType and payType. The replies come back as BusEvents on the main
 * thread: a WeChat order form is turned into a PayReq, and an Alipay form is run by PayTask on a
 * worker thread. The two SDK results arrive as events 1005 and 1015, and a success-like result
 * starts a bill query using the billId saved from the order reply.
 */
package com.belderen.sdkx4b.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.ThrottledClickListener;
import com.belderen.sdkx4b.model.FinishPayOrderModel;
import com.belderen.sdkx4b.model.UnifiedOrderModel;
import com.belderen.sdkx4b.widget.FrameTextView;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择支付方式的界面
 */
public class PaymentActivity extends EventActivity {

    private ImageView wxChoose, alipayChoose; // 微信选择情况, 支付宝选择情况
    private FrameTextView payButton; // 支付按钮

    private LinearLayout wxLayout, alipayLayout; // 微信, 支付宝选择布局
    private TextView amountText; // 应支付金额

    /**
     * Set to 2 in onCreate, so WeChat stays the choice until the Alipay row is tapped.
     */
    private int payType; // 选择的支付方式, 1 - 支付宝, 2 - 微信
    private int orderId; // 待支付订单ID
    private int orderType; // 订单类型
    /**
     * Filled from the order reply (events 48/86 or 89/94) and read again after the SDK returns. A
     * bill query therefore only has a real ID after an order reply has reached this activity
     * instance.
     */
    private String billId; // 待支付的账单ID
    /**
     * Only used to display the amount; it is not sent with any request.
     */
    private float price; // 待支付金额

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        pageName = "xuanzezhifufangshi";

        // When the caller omits the extras, orderType defaults to 1, orderId to 0 and price to 0.
        orderType = getIntent().getIntExtra("orderType", 1);
        payType = 2;
        orderId = getIntent().getIntExtra("orderId", 0);
        price = getIntent().getFloatExtra("price", 0);

        // initViews must run first, because showAmount and bindListeners use the view fields it
        // fills.
        initViews();
        showAmount();
        bindListeners();
    }

    /**
     * 初始化界面信息
     */
    private void initViews() {
        alipayLayout = (LinearLayout) findViewById(R.id.alipay);
        wxLayout = (LinearLayout) findViewById(R.id.wx);

        alipayChoose = (ImageView) findViewById(R.id.alipay_choose);
        wxChoose = (ImageView) findViewById(R.id.wx_choose);

        amountText = (TextView) findViewById(R.id.payment_amount);
        payButton = (FrameTextView) findViewById(R.id.pay);
    }

    /**
     * 显示订单金额
     */
    private void showAmount() {
        amountText.setText(AppUtils.twoDecimalFormat.format(price));
    }

    /**
     * 绑定控件事件
     */
    private void bindListeners() {
        // The back arrow and the hardware back key both finish with the same slide-down exit
        // animation.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, R.anim.translate_out_to_bottom);
            }
        });

        // Each row sets payType and swaps the two check icons, so only the tapped row shows as
        // chosen.
        alipayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = 1;
                wxChoose.setImageResource(R.mipmap.unchoose);
                alipayChoose.setImageResource(R.mipmap.choose);
            }
        });

        wxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = 2;
                alipayChoose.setImageResource(R.mipmap.unchoose);
                wxChoose.setImageResource(R.mipmap.choose);
            }
        });

        // 去支付按钮点击事件
        payButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                showLoading();
                // Four combinations are possible: orderType 1 calls fetchRepairStatus for WeChat
                // or confirmRepairOrder for Alipay, and orderType 2 calls cancelDeduction or
                // confirmDeduction. The outcome of each request comes back through
                // onEventMainThread.
                if (orderType == 1) {
                    if (payType == 2) {
                        // 采用微信支付
                        HttpManager.fetchRepairStatus(orderId);
                    } else if (payType == 1) {
                        // 采用支付宝支付
                        HttpManager.confirmRepairOrder(orderId);
                    }
                } else if (orderType == 2) {
                    if (payType == 2) {
                        HttpManager.cancelDeduction(orderId);
                    } else if (payType == 1) {
                        HttpManager.confirmDeduction(orderId);
                    }
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        // Returns true after the custom close, so the default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, R.anim.translate_out_to_bottom);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public void onEventMainThread(BusEvent event) {
        boolean handled = false;
        int code = event.getCode();
        // Error codes fall into two groups. 50/88/52/93 and 91/96 show the message and keep the
        // page open. 49/87/51/92 and 90/95 close the page once the dialog is confirmed.
        switch (code) {
            case 50:
            case 88:
            case 52:
            case 93:
                // 提示错误信息
                AppUtils.showDialog(this, (String) event.getData(), AppUtils.getString(R.string.alertdialog_got_it), null,
                        null, null, false);
                handled = true;
                break;
            case 48:
            case 86: {
                // 获取订单信息成功，作相应的处理
                UnifiedOrderModel model = (UnifiedOrderModel) event.getData();
                // The order reply holds the bill ID to query after payment, plus a form whose
                // WeChat fields are copied into the PayReq one by one.
                billId = model.getBillId();

                // 初始化付款请求信息，加入数据
                PayReq req = new PayReq();
                UnifiedOrderModel.Form form = model.getForm();

                final String APP_ID;
                // Uses the appid from the server form when it is non-empty, otherwise the fixed
                // ID. The same value is registered with the WeChat API and placed in req.appId, so
                // the two always match.
                if (!TextUtils.isEmpty(form.getAppid())) {
                    APP_ID = form.getAppid();
                } else {
                    APP_ID = "YOUR_WECHAT_APP_ID";
                }
                MyApp.weChatApi.registerApp(APP_ID);
                req.appId = APP_ID;
                req.partnerId = form.getPartnerid();
                req.prepayId = form.getPrepayid();
                req.packageValue = form.getPackage();
                req.nonceStr = form.getNoncestr();
                req.timeStamp = form.getTimestamp();
                req.sign = form.getSign();
                Log.i("tttttt", req.appId + " " + req.partnerId + " " + req.prepayId + " " + req.packageValue + " " + req.nonceStr + " " + req.timeStamp + " " + req.sign);

                // 发起微信付款
                MyApp.weChatApi.sendReq(req);
                // sendReq only hands the request to WeChat; the outcome arrives later as event
                // 1005 carrying a BaseResp.
                handled = true;
                break;
            }
            case 49:
            case 87:
            case 51:
            case 92:
                // 提示错误信息，确认后关闭界面
                AppUtils.showDialog(this, (String) event.getData(), AppUtils.getString(R.string.alertdialog_got_it), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                                overridePendingTransition(0, R.anim.translate_out_to_bottom);
                            }
                        },
                        null, null, false);
                handled = true;
                break;
            case 89:
            case 94:
                // 获取订单信息成功，作相应的处理
                final JSONObject jsonObject = (JSONObject) event.getData();
                // Both billId and form are required. A missing key throws JSONException, which is
                // printed and still marks the event handled, and no payment is started.
                try {
                    // 获取账单ID
                    billId = jsonObject.getString("billId");
                    // 获取支付信息
                    final String form = jsonObject.getString("form");
                    // 采用支付宝支付
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // 构造PayTask 对象
                            PayTask alipay = new PayTask(PaymentActivity.this);
                            // 调用支付接口，获取支付结果
                            Map<String, String> result = alipay.payV2(form, true);
                            // Runs off the main thread, so the result map is posted on the bus as
                            // event 1015 and handled back in onEventMainThread, not applied to
                            // views here.
                            MyApp.eventBus.post(new BusEvent(1015, result));
                        }
                    };
                    // 异步调用
                    Thread payThread = new Thread(payRunnable);
                    // payV2 blocks until the Alipay flow ends, which is why it runs on its own
                    // thread and not on the main thread.
                    payThread.start();
                    handled = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    handled = true;
                }
                break;
            case 90:
            case 95:
                // 根据异常情况作相应的提示
                AppUtils.showDialog(this, (String) event.getData(), AppUtils.getString(R.string.alertdialog_got_it), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                                overridePendingTransition(0, R.anim.translate_out_to_bottom);
                            }
                        },
                        null, null, false);
                handled = true;
                break;
            case 91:
            case 96:
                // 根据异常情况作相应的提示
                AppUtils.showDialog(this, (String) event.getData(), AppUtils.getString(R.string.alertdialog_got_it), null,
                        null, null, false);
                handled = true;
                break;
            case 1005:
                // 微信支付回调消息
                BaseResp resp = (BaseResp) event.getData();
                // On ERR_OK the page shows loading and asks the server for the bill by billId:
                // fetchBill for orderType 1, fetchBillDetail for 2. Cancel and failure each show a
                // dialog and keep the page open; other error codes do nothing.
                switch (resp.errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        // 成功
                        showLoading();
                        if (orderType == 1) {
                            HttpManager.fetchBill(billId);
                        } else if (orderType == 2) {
                            HttpManager.fetchBillDetail(billId);
                        }
                        break;

                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        // 取消
                        AppUtils.showDialog(PaymentActivity.this, R.string.wxpayentry_pay_cancel,
                                R.string.alertdialog_got_it,
                                null, -1, null, false);
                        break;

                    case BaseResp.ErrCode.ERR_COMM:
                        // 支付失败
                        AppUtils.showDialog(PaymentActivity.this, R.string.wxpayentry_pay_fail,
                                R.string.alertdialog_got_it,
                                null, -1, null, false);
                        break;

                    default:
                        break;
                }
                break;
            case 1007:
                if (orderType == 1) {
                    // 支付完成消息
                    final FinishPayOrderModel orderModel = (FinishPayOrderModel) event.getData();
                    // For orderType 1, the completion dialog appears only when the event's order
                    // ID equals this page's orderId, so completions for other orders are ignored.
                    // For any other orderType nothing is shown, but the event is still marked
                    // handled.
                    if (orderId == orderModel.getOrderId()) {
                        // 显示支付完成对话框，确认后关闭界面
                        AppUtils.showDialog(PaymentActivity.this, R.string.payment_has_finish,
                                R.string.alertdialog_got_it,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                        overridePendingTransition(0, R.anim.translate_out_to_bottom);
                                    }
                                }, -1, null, false);
                    }
                }
                handled = true;
                break;
            case 1015:
                Map<String, String> result = (Map<String, String>) event.getData();
                Log.i("TTT", result.toString());
                // A null map, or one without resultStatus, leaves the outer switch with nothing
                // shown.
                if (result == null || result.get("resultStatus") == null) {
                    break;
                }

                String resultStatus = result.get("resultStatus");
                // "9000", "8000" and "6004" all lead to the same server bill query as WeChat
                // ERR_OK, so the final state comes from the server. "4000", "5000" and "6001" each
                // show their own dialog, and any other status shows the generic error dialog. For
                // example, "6004" with orderType 1 runs showLoading and then fetchBill(billId).
                switch (resultStatus) {
                    case "9000": {
                        // 查询订单详情，作相应的处理
                        showLoading();
                        if (orderType == 1) {
                            HttpManager.fetchBill(billId);
                        } else if (orderType == 2) {
                            HttpManager.fetchBillDetail(billId);
                        }
                        break;
                    }
                    case "8000": {
                        // 查询订单详情，作相应的处理
                        showLoading();
                        if (orderType == 1) {
                            HttpManager.fetchBill(billId);
                        } else if (orderType == 2) {
                            HttpManager.fetchBillDetail(billId);
                        }
                        break;
                    }
                    case "4000": {
                        // 订单支付失败
                        AppUtils.showDialog(PaymentActivity.this, R.string.alipay_pay_fail, R.string.alertdialog_got_it,
                                null, -1, null, false);
                        break;
                    }
                    case "5000": {
                        // 重复请求
                        AppUtils.showDialog(PaymentActivity.this, R.string.alipay_pay_repeat, R.string.alertdialog_got_it,
                                null, -1, null, false);
                        break;
                    }
                    case "6001": {
                        // 用户中途取消
                        AppUtils.showDialog(PaymentActivity.this, R.string.alipay_pay_cancel, R.string.alertdialog_got_it,
                                null, -1, null, false);
                        break;
                    }
                    case "6004": {
                        // 查询订单详情，作相应的处理
                        showLoading();
                        if (orderType == 1) {
                            HttpManager.fetchBill(billId);
                        } else if (orderType == 2) {
                            HttpManager.fetchBillDetail(billId);
                        }
                        break;
                    }
                    default: {
                        // 其他支付错误
                        AppUtils.showDialog(PaymentActivity.this, R.string.alipay_pay_error, R.string.alertdialog_got_it,
                                null, -1, null, false);
                        break;
                    }
                }
        }
        // Every path reaches this call with the flag set above; codes 1005 and 1015, and any code
        // not listed, pass false.
        handleEvent(event, handled);
    }
}
