/*
 * Confirms a goods order in a full-width dialog at the bottom of the screen, listing the chosen
 * items with their total count and fee. The re-choose button closes the dialog and, 100 ms later,
 * finishes the host activity. The confirm button only calls OnSubmitListener and leaves the dialog
 * open. Call the constructor, then build(), then setContents(), then show().
 */
package com.belderen.sdkx4b.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.adapter.ContentAdapter;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.model.Content;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.ThrottledClickListener;
import com.belderen.sdkx4b.widget.FrameTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品服务提交确认
 */
public class GoodSubmitDialog {

    public interface OnSubmitListener {
        void onSubmit();
    }

    private Activity activity;
    private Dialog dialog;
    private LinearLayout background;
    private TextView countText;
    private TextView feeText;
    private FrameTextView rechooseButton;
    private FrameTextView sureButton;
    private ListView contentList;
    private ContentAdapter adapter;
    private OnSubmitListener listener;
    private Display display;

    private List<Content> contents = new ArrayList<>();

    public GoodSubmitDialog(Context context) {
        // The context must be an EventActivity, or this cast throws ClassCastException.
        this.activity = (EventActivity) context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    public GoodSubmitDialog build() {
        // 界面
        View viewLayout = LayoutInflater.from(activity).inflate(R.layout.dialog_good_submit, null);
        background = (LinearLayout) viewLayout.findViewById(R.id.layout_bg);
        contentList = (ListView)viewLayout.findViewById(R.id.content_list);
        countText = (TextView) viewLayout.findViewById(R.id.count);
        feeText = (TextView)viewLayout.findViewById(R.id.fee);
        rechooseButton = (FrameTextView) viewLayout.findViewById(R.id.rechoose);
        sureButton = (FrameTextView) viewLayout.findViewById(R.id.sure);

        // 初始化
        adapter = new ContentAdapter(activity, contents, true, R.layout.item_service_content_good);
        contentList.setAdapter(adapter);

        // 事件
        rechooseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed at once, and finishing the activity waits 100 ms. The
                // Handler is created on the clicking thread, so the runnable runs on that same
                // main thread.
                dialog.dismiss();

                // 延迟100毫秒后关闭
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 关闭当前界面，转场动画
                        AppUtils.finishWithAnim(activity);
                    }
                }, 100);
            }
        });
        sureButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The dialog is not dismissed here; the listener can close it through getDialog().
                if (listener != null){
                    listener.onSubmit();
                }
            }
        });

        dialog = new Dialog(activity, R.style.Theme_GoodSubmitDialog);
        dialog.setContentView(viewLayout);
        // Bottom-left gravity, together with a root as wide as the display, lays the sheet across
        // the whole bottom edge.
        dialog.getWindow().setGravity(Gravity.BOTTOM  | Gravity.LEFT);
        dialog.setCancelable(true);

        // 调整窗体宽度
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        background.setLayoutParams(params);

        return this;
    }

    public GoodSubmitDialog setContents(List<Content> contents) {
        // build() must have run first, since the adapter and text views come from it, and contents
        // must not be null.
        this.contents = contents;
        adapter.setContents(contents);
        adapter.notifyDataSetChanged();

        // 合计数量、资费
        int count = 0;
        float fee = 0;
        // For example, 2 goods at 3.5 and 1 good at 10 give a count of 3 and a fee of 7.0 + 10.0 =
        // 17.0. The fee is summed in float before it is formatted.
        for (int i = 0; i < contents.size(); i++){
            Content content = contents.get(i);
            count += content.getGoodsCount();
            float subFee = content.getGoodsCount() * content.getGoodsPrice();
            fee += subFee;
        }
        countText.setText(AppUtils.formatString(R.string.dialog_good_submit_count, count));
        feeText.setText(AppUtils.formatString(R.string.dialog_good_submit_fee, AppUtils.twoDecimalFormat.format(fee)));

        return this;
    }

    public GoodSubmitDialog setOnSubmitListener(OnSubmitListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        // A finishing activity is skipped, so nothing is shown.
        if (activity.isFinishing())
            return;

        dialog.show();
    }

    /**
     * Lets the caller dismiss the dialog, for instance after a submit succeeds.
     */
    public Dialog getDialog() {
        return dialog;
    }
}
