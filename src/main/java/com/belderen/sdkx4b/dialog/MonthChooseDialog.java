/*
 * Shows a full-width dialog pinned to the bottom of the screen with year and month WheelViews, and
 * passes the confirmed pair to OnMonthChosenListener. Months after the current one are never
 * offered. build() must run before show(). selectedYear and selectedMonth hold what show()
 * preselects: they start as the current year and month and are replaced only by a confirmed
 * choice. The month list is rebuilt from the year wheel's key, so it always matches the selected
 * year.
 */
package com.belderen.sdkx4b.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.widget.WheelView;

import java.util.Calendar;
import java.util.Locale;

/**
 * 月份选择，不能超过当月
 */
public class MonthChooseDialog {

    public interface OnMonthChosenListener {
        /**
         * Month arrives counted from 1, matching the i + 1 keys.
         */
        void onMonthChosen(int year, int month);
    }

    private Context context;
    private Dialog dialog;
    private TextView negButton;
    private TextView posButton;
    private WheelView yearWheel, monthWheel;
    private Runnable showRunnable;
    private OnMonthChosenListener listener;
    /**
     * Captured once in build(), which fixes the current year and month used to limit the lists.
     */
    private Calendar calendar;
    private int selectedYear, selectedMonth;

    public MonthChooseDialog(Context context) {
        this.context = context;
    }

    public MonthChooseDialog build() {
        View viewLayout = LayoutInflater.from(context).inflate(R.layout.dialog_choose_month, null);
        negButton = (TextView) viewLayout.findViewById(R.id.btn_neg);
        posButton = (TextView) viewLayout.findViewById(R.id.btn_pos);
        yearWheel = (WheelView) viewLayout.findViewById(R.id.year_list);
        monthWheel = (WheelView) viewLayout.findViewById(R.id.month_list);

        dialog = new Dialog(context, R.style.Theme_ChooseDateDialog);
        dialog.setContentView(viewLayout);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);

        // 初始化年月
        calendar = Calendar.getInstance(Locale.CHINA);
        int thisYear = calendar.get(Calendar.YEAR);
        SparseArray<String> yearItems = new SparseArray<>();
        // Keys are the years themselves: eleven entries, from ten years back through this year.
        for (int i = thisYear - 10; i <= thisYear; i++) {
            yearItems.put(i, i + "年");
        }
        yearWheel.setItems(yearItems);
        selectedYear = thisYear;
        // Calendar.MONTH counts from 0, so 1 is added to match the month keys.
        selectedMonth = calendar.get(Calendar.MONTH) + 1;

        // 点击取消
        negButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel keeps the stored selection, so the next show() reopens on the last
                // confirmed pair.
                dialog.dismiss();
            }
        });

        // 年份发生变化
        yearWheel.setOnSelectChangeRunnable(new Runnable() {
            @Override
            public void run() {
                // 设置月份
                monthWheel.setItems(buildMonthItems());
            }
        });

        // 点击确定
        posButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keys are stored so the next show() preselects this pair.
                selectedYear = yearWheel.getSelectKey();
                selectedMonth = monthWheel.getSelectKey();

                if (listener != null) {
                    listener.onMonthChosen(selectedYear, selectedMonth);
                }
                dialog.dismiss();
            }
        });

        return this;
    }

    public MonthChooseDialog setOnMonthChosenListener(OnMonthChosenListener listener) {
        this.listener = listener;
        return this;
    }

    private SparseArray<String> buildMonthItems(){
        SparseArray<String> monthItems = new SparseArray<>();
        // In the current year only months up to this one are listed. For example, if
        // Calendar.MONTH is 4, keys 1–5 are offered. Earlier years get all twelve.
        if (yearWheel.getSelectKey() == calendar.get(Calendar.YEAR)){
            // 今年
            for (int i = 0; i <= calendar.get(Calendar.MONTH); i++){
                monthItems.put(i + 1, (i + 1) + "月");
            }
        }
        else{
            for (int i = 0; i <= Calendar.DECEMBER; i++){
                monthItems.put(i + 1, (i + 1) + "月");
            }
        }
        return monthItems;
    }

    public void show(){
        // A finishing Activity is skipped.
        if (context instanceof Activity && ((Activity)context).isFinishing())
            return;

        // Created once and reused. It reads the fields when it runs.
        if (showRunnable == null){
            showRunnable = new Runnable() {
                @Override
                public void run() {
                    // 设置已选中的年月
                    yearWheel.setSelectKey(selectedYear);
                    monthWheel.setItems(buildMonthItems());
                    monthWheel.setSelectKey(selectedMonth);
                }
            };
        }

        // 延迟10毫秒后，设置已选日期
        yearWheel.postDelayed(showRunnable, 10);
        dialog.show();
    }
}
