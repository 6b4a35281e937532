/*
 * Shows a full-width dialog pinned to the bottom of the screen with three WheelView columns for
 * year, month and day, and passes the confirmed date to OnDateChosenListener. build() must run
 * before show(): it inflates the views, fills the year column and wires the buttons. The month
 * list is built from the year wheel's key and the day list from the year and month keys, so each
 * column depends on the one before it. The selectedYear/Month/Day fields hold the date to
 * preselect. show() applies them to the wheels just after the dialog opens, and the OK button
 * overwrites them with the confirmed date.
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
 * 选择年月日
 */
public class DateChooseDialog {

    /**
     * Month arrives counted from 1, because the month items are keyed i + 1, and day arrives as
     * the day of the month.
     */
    public interface OnDateChosenListener {
        void onDateChosen(int year, int month, int day);
    }

    private Context context;
    private Dialog dialog;
    private TextView negButton;
    private TextView posButton;
    private WheelView yearWheel, monthWheel, dayWheel;
    private Runnable showRunnable;
    private OnDateChosenListener listener;
    /**
     * Captured once in build(), so "this year" and "this month" stay fixed at build time even if
     * the dialog is reopened later.
     */
    private Calendar calendar;
    /**
     * The date to preselect, with the month counted from 1. It starts as today's date and is
     * replaced by setSelectedDate() or by a confirmed choice.
     */
    private int selectedYear, selectedMonth, selectedDay;

    public DateChooseDialog(Context context) {
        this.context = context;
    }

    public DateChooseDialog build() {
        View viewLayout = LayoutInflater.from(context).inflate(R.layout.dialog_choose_day, null);
        negButton = (TextView) viewLayout.findViewById(R.id.btn_neg);
        posButton = (TextView) viewLayout.findViewById(R.id.btn_pos);
        yearWheel = (WheelView) viewLayout.findViewById(R.id.year_list);
        monthWheel = (WheelView) viewLayout.findViewById(R.id.month_list);
        dayWheel = (WheelView) viewLayout.findViewById(R.id.day_list);

        dialog = new Dialog(context, R.style.Theme_ChooseDateDialog);
        dialog.setContentView(viewLayout);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);

        // 初始化年月日
        calendar = Calendar.getInstance(Locale.CHINA);
        int thisYear = calendar.get(Calendar.YEAR);
        SparseArray<String> yearItems = new SparseArray<>();
        // The keys are the years themselves, so getSelectKey() returns a year directly. The list
        // has eleven entries, from ten years back through this year, and none after it.
        for (int i = thisYear - 10; i <= thisYear; i++) {
            yearItems.put(i, i + "年");
        }
        yearWheel.setItems(yearItems);
        selectedYear = thisYear;
        // Calendar.MONTH counts from 0, so 1 is added to match the month keys, which start at 1.
        selectedMonth = calendar.get(Calendar.MONTH) + 1;
        selectedDay = calendar.get(Calendar.DAY_OF_MONTH);

        // 点击取消
        negButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves the selected fields untouched, so the next show() restores the
                // last confirmed or preset date.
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

        // 月份发生变化
        monthWheel.setOnSelectChangeRunnable(new Runnable() {
            @Override
            public void run() {
                // 更新日
                dayWheel.setItems(buildDayItems());
            }
        });

        // 点击确定
        posButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored values are the item keys, not list positions. Storing them makes the
                // next show() reopen on this date.
                selectedYear = yearWheel.getSelectKey();
                selectedMonth = monthWheel.getSelectKey();
                selectedDay = dayWheel.getSelectKey();

                if (listener != null) {
                    listener.onDateChosen(selectedYear, selectedMonth, selectedDay);
                }
                dialog.dismiss();
            }
        });

        return this;
    }

    public DateChooseDialog setOnDateChosenListener(OnDateChosenListener listener) {
        this.listener = listener;
        return this;
    }

    private SparseArray<String> buildMonthItems(){
        SparseArray<String> monthItems = new SparseArray<>();
        // In the current year only months up to this one are offered. For example, if
        // Calendar.MONTH is 4, i runs from 0 to 4 and keys 1–5 are listed. Any other year gets all
        // twelve, since Calendar.DECEMBER is 11.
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

    private SparseArray<String> buildDayItems(){
        SparseArray<String> dayItems = new SparseArray<>();
        // This local shadows the field, so the year comes from the wheel, not from the stored
        // selection.
        int selectedYear = yearWheel.getSelectKey();
        int selectMonth = monthWheel.getSelectKey();
        // A month key outside 1–12 produces an empty day list.
        if (selectMonth >= 1 && selectMonth <= 12){
            Calendar cal = Calendar.getInstance(Locale.CHINA);
            cal.set(Calendar.YEAR, selectedYear);
            // The first day, so that today's 29th to 31st does not roll a shorter month into the
            // next one.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.MONTH, selectMonth - 1);
            // getActualMaximum accounts for month length and leap years: February gives 29 in a
            // leap year and 28 otherwise, and April gives 30.
            int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int i = 1; i <= days; i++){
                dayItems.put(i, i + "日");
            }
        }

        return dayItems;
    }

    /**
     * 在show方法调用前设置，用于onShow过程中设置所选中的日期
     * @param year 年
     * @param month 月
     * @param day 日
     */
    public void setSelectedDate(int year, int month, int day){
        // Only the fields are stored here; the wheels are not touched. The month should count from
        // 1 to match the month keys. The values are read when show()'s posted runnable runs.
        this.selectedYear = year;
        this.selectedMonth = month;
        this.selectedDay = day;
    }

    public void show(){
        // A finishing Activity is skipped, so no dialog is shown into a window that is going away.
        if (context instanceof Activity && ((Activity)context).isFinishing())
            return;

        // Created once and reused on every show(). It reads the fields when it runs, so later
        // changes to them still take effect.
        if (showRunnable == null){
            showRunnable = new Runnable() {
                @Override
                public void run() {
                    // 设置已选中的年月日
                    yearWheel.setSelectKey(selectedYear);
                    monthWheel.setItems(buildMonthItems());
                    monthWheel.setSelectKey(selectedMonth);
                    dayWheel.setItems(buildDayItems());
                    dayWheel.setSelectKey(selectedDay);
                }
            };
        }

        // 延迟10毫秒后，设置已选日期
        yearWheel.postDelayed(showRunnable, 10);
        dialog.show();
    }
}
