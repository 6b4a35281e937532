/*
 * Builds a full-width, non-cancelable dialog that lists an order's goods and its price breakdown.
 * It offers either a finish button or a button that opens PaymentActivity. The constructor casts
 * the context to Activity, build inflates the views and creates the Dialog, and setOrder must
 * follow build because it fills the adapter and views that build creates. setOrder stores the
 * order id and payable price in fields that the pay button reads when tapped, so a later setOrder
 * call changes what is sent. The contact row asks for confirmation before opening the dialer.
 */
package com.belderen.sdkx4b.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.activity.PaymentActivity;
import com.belderen.sdkx4b.adapter.ContentAdapter;
import com.belderen.sdkx4b.model.Content;
import com.belderen.sdkx4b.model.ContentsModel;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.ThrottledClickListener;
import com.belderen.sdkx4b.widget.FrameTextView;

import java.util.ArrayList;
import java.util.List;

public class PayDialog {

    /**
     * Public and written by setOrder; the pay handler reads it at tap time instead of capturing a
     * copy.
     */
    public int orderId;

    private Activity activity;
    private Dialog dialog;
    private Display display;

    /**
     * Amount still to pay; exactly zero turns the pay button into a finish button that only
     * dismisses.
     */
    private float orderPrice;

    private FrameLayout layoutBg;
    private ListView contentList;
    private TextView doorPriceRemark;
    private TextView doorPriceValue;
    private RelativeLayout couponLayout;
    private TextView couponValue;
    private RelativeLayout reimburseLayout;
    private TextView reimburseValue;
    private TextView feeView;
    private TextView contactView;
    private FrameTextView payButton;
    private ContentAdapter adapter;

    /**
     * Initial list handed to the adapter; setOrder passes the goods through adapter.setContents
     * instead of filling this list.
     */
    private List<Content> contents = new ArrayList<Content>();

    public PayDialog(Context context) {

        // Throws ClassCastException when the context is not an Activity; the activity is needed to
        // start PaymentActivity and to override the transition.
        activity = (Activity) context;

        WindowManager windowManager = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    public PayDialog build() {

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_pay, null);

        layoutBg = (FrameLayout) view.findViewById(R.id.layout_bg);
        contentList = (ListView) view.findViewById(R.id.content_list);
        doorPriceRemark = (TextView) view.findViewById(R.id.door_price_remark);
        doorPriceValue = (TextView) view.findViewById(R.id.door_price_value);
        couponLayout = (RelativeLayout) view.findViewById(R.id.coupon_layout);
        couponValue = (TextView) view.findViewById(R.id.coupon_value);
        reimburseLayout = (RelativeLayout) view.findViewById(R.id.reimburse_layout);
        reimburseValue = (TextView) view.findViewById(R.id.reimburse_value);
        feeView = (TextView) view.findViewById(R.id.fee);
        contactView = (TextView) view.findViewById(R.id.contact);
        payButton = (FrameTextView) view.findViewById(R.id.pay);

        adapter = new ContentAdapter(activity, contents, true);
        contentList.setAdapter(adapter);

        // Asks for confirmation before dialing. ACTION_DIAL opens the dialer with the number,
        // which needs no CALL_PHONE permission.
        contactView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {

                AppUtils.showDialog(activity, AppUtils.formatString(R.string.sure_call, "400-000-0000"),
                        AppUtils.getString(R.string.map_sure_call_yes), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:400-000-0000")));
                            }
                        }, AppUtils.getString(R.string.alertdialog_neg), null, false);
            }
        });

        dialog = new Dialog(activity, R.style.Theme_Dialog);
        dialog.setContentView(view);
        // Back cannot close the dialog, and tapping pay does not dismiss it either. It closes
        // through the zero-price finish button or through a caller using getDialog.
        dialog.setCancelable(false);

        Point point = new Point();
        display.getSize(point);
        // Full screen width, unlike the 80% used by the smaller alert dialogs.
        int width = point.x;
        layoutBg.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));

        return this;
    }

    public PayDialog setOrder(int orderId, ContentsModel contentsModel) {

        this.orderId = orderId;
        // Stored before the buttons are bound, because the zero check below and the pay handler
        // both depend on it.
        this.orderPrice = contentsModel.getOrderPrice();

        adapter.setContents(contentsModel.getGoods());
        adapter.notifyDataSetChanged();

        String doorRemark = "";

        // A null remark gives an empty string, so the formatted line shows no parentheses; remark
        // X becomes "(X)".
        if (contentsModel.getDoorRemark() != null) {
            doorRemark = "(" + contentsModel.getDoorRemark() + ")";
        }

        doorPriceRemark.setText(AppUtils.formatString(R.string.dialog_pay_door_price_remark, doorRemark));
        doorPriceValue.setText(AppUtils.formatString(R.string.dialog_pay_door_price_value, AppUtils.twoDecimalFormat.format(contentsModel.getDoorPrice())));

        // The fee line shows getOrderTotal while the button shows getOrderPrice; the two are read
        // separately and not computed here.
        feeView.setText(AppUtils.twoDecimalFormat.format(contentsModel.getOrderTotal()));

        float coupon = contentsModel.getCouponDiscount();

        couponValue.setText(AppUtils.formatString(R.string.dialog_pay_coupon, AppUtils.twoDecimalFormat.format(coupon)));
        // The coupon text is set either way, but the row is visible only for a positive amount;
        // zero or a negative amount hides it.
        couponLayout.setVisibility(coupon > 0 ? View.VISIBLE : View.GONE);

        float reimburse = contentsModel.getReimbursePrice();

        reimburseValue.setText(AppUtils.formatString(R.string.dialog_pay_reimburse, AppUtils.twoDecimalFormat.format(reimburse)));
        reimburseLayout.setVisibility(reimburse > 0 ? View.VISIBLE : View.GONE);

        // Exact float comparison: only a price of exactly 0 shows the finish button, and any other
        // value goes to payment. Each setOrder call replaces the button's listener.
        if (this.orderPrice == 0) {
            payButton.textView.setText(AppUtils.getString(R.string.dialog_pay_finish));

            payButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        else {
            payButton.textView.setText(AppUtils.formatString(R.string.dialog_pay_pay, AppUtils.twoDecimalFormat.format(this.orderPrice)));

            payButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {

                    Intent intent = new Intent(activity, PaymentActivity.class);

                    // PaymentActivity receives the order under key orderId and the amount as a
                    // float extra under key price.
                    intent.putExtra("orderId", PayDialog.this.orderId);
                    intent.putExtra("price", PayDialog.this.orderPrice);

                    activity.startActivity(intent);
                    // Slides the payment screen in from the bottom; 0 gives the outgoing activity
                    // no exit animation.
                    activity.overridePendingTransition(R.anim.translate_in_from_bottom, 0);
                }
            });
        }

        return this;
    }

    public void show() {

        // Showing is skipped for a finishing activity.
        if (activity.isFinishing()) {
            return;
        }

        dialog.show();
    }

    /**
     * Lets callers dismiss the dialog themselves, since the pay path leaves it open.
     */
    public Dialog getDialog() {
        return dialog;
    }
}
