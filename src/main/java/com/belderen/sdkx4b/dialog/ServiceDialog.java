/*
 * Builds a full-width dialog that lists the chosen goods with their fees. On confirmation it
 * submits them either against an existing order or as a new location-based order. setData must be
 * called after build; it swaps in the goods list that the confirm button later serializes and
 * computes the total, reimbursable and payable amounts. The confirm handler uses the
 * existing-order submission when orderId is not -1, and otherwise needs placeInfo plus the last
 * location held by UpdateLatLongService. Submissions go through HttpManager after showLoading on
 * the EventActivity, and the confirm handler does not dismiss the dialog.
 */
package com.belderen.sdkx4b.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.adapter.ContentAdapter;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.model.Content;
import com.belderen.sdkx4b.service.UpdateLatLongService;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.ThrottledClickListener;
import com.belderen.sdkx4b.widget.FrameTextView;

import java.util.ArrayList;
import java.util.List;

public class ServiceDialog {

    private EventActivity activity;
    private Dialog dialog;
    private Display display;

    /**
     * -1 means no existing order; the confirm handler uses this to choose between the two
     * submission paths.
     */
    private int orderId = -1;

    private FrameLayout layoutBg;
    private ListView contentList;
    private View totalFeeLayout;
    private View reimburseFeeLayout;
    private TextView totalFeeView;
    private TextView reimburseFeeView;
    private TextView payFeeView;
    private FrameTextView rechooseButton;
    private FrameTextView sureButton;
    private ContentAdapter adapter;

    /**
     * Replaced by setData; the confirm handler reads this field at tap time, so it serializes
     * whatever list setData last supplied.
     */
    private List<Content> contents = new ArrayList<Content>();

    private PlaceChoiceDialog.PlaceInfo placeInfo;

    public ServiceDialog(Context context) {

        // The context must be an EventActivity, or the cast throws; showLoading comes from that
        // class.
        activity = (EventActivity) context;

        WindowManager windowManager = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    public ServiceDialog build() {

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_service, null);

        layoutBg = (FrameLayout) view.findViewById(R.id.layout_bg);
        contentList = (ListView) view.findViewById(R.id.content_list);
        totalFeeLayout = view.findViewById(R.id.total_fee_layout);
        reimburseFeeLayout = view.findViewById(R.id.reimburse_fee_layout);
        totalFeeView = (TextView) view.findViewById(R.id.total_fee);
        reimburseFeeView = (TextView) view.findViewById(R.id.reimburse_fee);
        payFeeView = (TextView) view.findViewById(R.id.pay_fee);
        rechooseButton = (FrameTextView) view.findViewById(R.id.rechoose);
        sureButton = (FrameTextView) view.findViewById(R.id.sure);

        adapter = new ContentAdapter(activity, contents, true);
        contentList.setAdapter(adapter);

        // Only closes the dialog; nothing is submitted.
        rechooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        sureButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {

                String submitGoods = "";

                for (int i = 0; i < contents.size(); i++) {
                    Content content = contents.get(i);

                    // Each item becomes goodsId|count followed by a comma; goods 7 ×2 and 9 ×1
                    // give "7|2,9|1," before the trailing comma is cut.
                    submitGoods += content.getGoodsId() + "|" + content.getGoodsCount() + ",";
                }

                // Guarded so an empty list stays an empty string instead of calling substring with
                // an end index of -1.
                if (!TextUtils.isEmpty(submitGoods)) {
                    submitGoods = submitGoods.substring(0, submitGoods.length() - 1);
                }

                // An existing order takes priority; the location branch runs only when there is no
                // order id and placeInfo is set. With neither, the tap does nothing.
                if (orderId != -1) {
                    activity.showLoading();

                    HttpManager.submitRepairGoods(orderId, submitGoods);
                }
                else if (placeInfo != null) {
                    AMapLocation lastLocation = UpdateLatLongService.lastLocation;

                    // Without a location fix, the user is offered the system location settings and
                    // nothing is submitted.
                    if (lastLocation == null) {
                        AppUtils.showDialog(activity, R.string.main_wait_location,  R.string.main_dialog_location_pos, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        }, R.string.alertdialog_got_it, null, true);
                    }
                    else {
                        // Strips the province+city text from the address; province P, city C and
                        // address "PCStreet 5" give "Street 5". String.replace removes every
                        // occurrence, not only a leading one.
                        String placeName = lastLocation.getAddress().replace(lastLocation.getProvince() + lastLocation.getCity(), "");

                        // Falls back to the full address if stripping left nothing, then to a
                        // fixed string if the address itself is empty.
                        if (TextUtils.isEmpty(placeName)) {
                            placeName = lastLocation.getAddress();
                        }

                        if (TextUtils.isEmpty(placeName)) {
                            placeName = AppUtils.getString(R.string.unknow_address);
                        }

                        activity.showLoading();

                        // Longitude is passed before latitude.
                        HttpManager.submitLocationOrder(lastLocation.getLongitude(), lastLocation.getLatitude(), placeName, lastLocation.getCityCode(),
                                placeInfo.placeId, placeInfo.placeType, submitGoods);
                    }
                }
            }
        });

        dialog = new Dialog(activity, R.style.Theme_Dialog);
        dialog.setContentView(view);
        // Back does not close the dialog; the re-choose button or a caller does, and the confirm
        // path leaves it open while loading.
        dialog.setCancelable(false);

        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        layoutBg.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));

        return this;
    }

    public ServiceDialog setData(int orderId, List<Content> contents) {

        this.orderId = orderId;
        this.contents = contents;

        adapter.setContents(contents);
        adapter.notifyDataSetChanged();

        // Fees are accumulated as float, so many items can gather rounding error before
        // formatting.
        float totalFee = 0;
        float reimburseFee = 0;

        for (int i = 0; i < contents.size(); i++) {
            Content content = contents.get(i);

            // Line fee is count times price; 3 × 2.5 adds 7.5 to the total, and to reimburseFee
            // too when the item is reimbursable.
            float fee = content.getGoodsCount() * content.getGoodsPrice();
            totalFee += fee;

            if (content.isReimbursable()) {
                reimburseFee += fee;
            }
        }

        // The total and reimbursement rows appear only when something is reimbursable; a total of
        // 20 with 5 reimbursable shows 20, -5 and 15 payable. Otherwise only the payable total is
        // shown.
        if (reimburseFee > 0) {
            totalFeeLayout.setVisibility(View.VISIBLE);
            reimburseFeeLayout.setVisibility(View.VISIBLE);

            totalFeeView.setText(AppUtils.twoDecimalFormat.format(totalFee));
            reimburseFeeView.setText("-" + AppUtils.twoDecimalFormat.format(reimburseFee));
            payFeeView.setText(AppUtils.twoDecimalFormat.format(totalFee - reimburseFee));
        }
        else {
            totalFeeLayout.setVisibility(View.GONE);
            reimburseFeeLayout.setVisibility(View.GONE);

            payFeeView.setText(AppUtils.twoDecimalFormat.format(totalFee));
        }

        return this;
    }

    public void show() {

        // Nothing is shown for a finishing activity.
        if (activity.isFinishing()) {
            return;
        }

        dialog.show();
    }
}
