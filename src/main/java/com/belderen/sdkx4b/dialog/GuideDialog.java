/*
 * Shows one-time guide overlays as full-width dialogs pinned to the top of the screen that cannot
 * be cancelled. setLayout() inflates the given layout and builds the dialog, and it must run
 * before setOnSeeClickListener() and show(). show() opens the dialog only while the Preferences
 * flag for that layout still asks for it. It clears the flag, so each known guide appears once.
 */
package com.belderen.sdkx4b.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.Preferences;

/**
 * 引导对话框
 */
public class GuideDialog {
    private Context context;
    private Display display;
    private int layoutRes;
    private Dialog dialog;
    /**
     * The view with id "see" in the layout. It is null if the layout lacks that id, and then
     * setOnSeeClickListener() throws NullPointerException.
     */
    private View seeView;

    public GuideDialog(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    public GuideDialog setLayout(int layoutRes){
        this.layoutRes = layoutRes;
        View viewLayout = LayoutInflater.from(context).inflate(layoutRes, null);
        seeView = viewLayout.findViewById(R.id.see);

        dialog = new Dialog(context, R.style.Theme_GuideDialog);
        dialog.setContentView(viewLayout);
        // Back and outside taps do not close the dialog, so the "see" handler's dismiss is what
        // closes it.
        dialog.setCancelable(false);
        dialog.getWindow().setGravity(Gravity.TOP);

        // 调整窗体宽度
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        viewLayout.setLayoutParams(params);

        return this;
    }

    /**
     * 设置点击处理，点击后关闭对话框
     */
    public GuideDialog setOnSeeClickListener(final OnClickListener listener){
        // The caller's listener runs first, and the dialog is dismissed after it.
        seeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onClick(v);
                }
                dialog.dismiss();
            }
        });
        return this;
    }

    /**
     * Returns whether the dialog was actually shown.
     */
    public boolean show(){
        boolean needShow = true;
        if (context instanceof Activity && ((Activity)context).isFinishing()){
            needShow = false;
        }
        else{
            // For each of the three known layouts, the flag is cleared before the dialog shows, so
            // later calls for that layout return false and show nothing. Any other layoutRes
            // leaves needShow true and shows the dialog on every call.
            switch (layoutRes){
                case R.layout.dialog_guide_main_1:
                    // 主界面
                    if (Preferences.isNeedShowMain1Guide()){
                        Preferences.setNeedShowMain1Guide(false);
                    }
                    else{
                        needShow = false;
                    }
                    break;

                case R.layout.dialog_guide_more_1:
                    // 更多界面
                    if (Preferences.isNeedShowMore1Guide()){
                        Preferences.setNeedShowMore1Guide(false);
                    }
                    else{
                        needShow = false;
                    }
                    break;

                case R.layout.dialog_guide_map_1:
                    // 地图界面
                    if (Preferences.isNeedShowMap1Guide()){
                        Preferences.setNeedShowMap1Guide(false);
                    }
                    else{
                        needShow = false;
                    }
                    break;
            }

            if (needShow){
                dialog.show();
            }
        }

        return needShow;
    }
}
