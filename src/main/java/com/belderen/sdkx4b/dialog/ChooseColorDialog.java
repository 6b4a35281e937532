/*
 * Lets the user pick a color from a radio group or type one in, and passes the chosen text to an
 * OnColorChosenListener. setOnColorChosenListener both stores the listener and builds the whole
 * dialog, so it must be called before show(). The radio group and the text field clear each other:
 * checking a button empties the field, and focusing the field unchecks the group. Confirm uses
 * typed text first, then the checked button's label, and stays open with a toast when neither is
 * given.
 */
package com.belderen.sdkx4b.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.util.AppUtils;

public class ChooseColorDialog {
    public interface OnColorChosenListener {
        public void onColorChosen(String color);
    }

    private EventActivity activity;
    private Display display;
    private Dialog dialog;
    private RadioGroup colorGroup;
    private EditText otherColorInput;
    private LinearLayout layoutBg;
    private View confirmButton;

    private OnColorChosenListener listener;

    public ChooseColorDialog(Context context){
        // The context must be an EventActivity; any other type makes this cast throw
        // ClassCastException.
        activity = (EventActivity) context;
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    /**
     * Builds the views and the Dialog as well as storing the listener, so a second call replaces
     * the whole dialog.
     */
    @SuppressWarnings("deprecation")
    public ChooseColorDialog setOnColorChosenListener(OnColorChosenListener listener){
        this.listener = listener;

        LayoutInflater inflater = LayoutInflater.from(activity);
        // 获取自定义布局
        View view = inflater.inflate(R.layout.dialog_choose_color, null);
        layoutBg = (LinearLayout) view.findViewById(R.id.layout_bg);
        colorGroup = (RadioGroup) view.findViewById(R.id.color_group);
        otherColorInput = (EditText) view.findViewById(R.id.other_color);
        confirmButton = view.findViewById(R.id.sure);

        // 定义Dialog布局和参数
        dialog = new Dialog(activity, R.style.Theme_Dialog);
        dialog.setContentView(view);
        dialog.setCancelable(true);

        Point point = new Point();
        display.getSize(point);
        // 76% of the screen width, truncated: 1000 px gives 760.
        int width = (int) (point.x * 0.76);
        layoutBg.setLayoutParams(new FrameLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String color = otherColorInput.getText().toString();
                // Typed text wins over any checked radio button.
                if (TextUtils.isEmpty(color)) {
                    int id = colorGroup.getCheckedRadioButtonId();
                    // With nothing checked and nothing typed, a toast is shown and the dialog
                    // stays open.
                    if(id == View.NO_ID) {
                        AppUtils.showToast("请先选择或填写车辆颜色", Gravity.CENTER);
                        return;
                    }
                    // The color passed on is the checked button's displayed label.
                    RadioButton button = (RadioButton) colorGroup.findViewById(colorGroup.getCheckedRadioButtonId());
                    color = button.getText().toString();
                }
                if (ChooseColorDialog.this.listener != null) {
                    ChooseColorDialog.this.listener.onColorChosen(color);
                }
                dialog.dismiss();
            }
        });

        colorGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Holds the previously checked id, so focus is cleared only when the selection
            // actually changes.
            int last;

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId != View.NO_ID) {
                    // Every child of the group is cast to RadioButton, and all are reset to normal
                    // weight before the checked one is made bold.
                    for (int i = 0; i < group.getChildCount(); i++) {
                        RadioButton radioButton = (RadioButton) group.getChildAt(i);
                        radioButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    }
                    RadioButton button = (RadioButton) group.findViewById(checkedId);
                    button.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

                    // Checking a button empties the text field, so confirm falls back to the
                    // button's label.
                    otherColorInput.setText(null);
                    if (checkedId != last) {
                        otherColorInput.clearFocus();
                    }
                }
                last = checkedId;
            }
        });

        otherColorInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // clearCheck fires onCheckedChanged with NO_ID, which only records NO_ID in last.
                if (hasFocus)
                    colorGroup.clearCheck();
            }
        });

        return this;
    }

    public void show(){
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }
}
