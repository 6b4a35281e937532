/*
 * Builds a screen-wide list of tappable text rows anchored to the bottom-left of the window. Call
 * build() first, then setTitle and addItem as needed, then show(). addItem only collects items;
 * renderItems turns them into views at show time, giving each row a background that depends on its
 * position and on whether a title was set. Tapping a row passes its 1-based position to that row's
 * listener and then dismisses the dialog.
 */
package com.belderen.sdkx4b.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belderen.sdkx4b.R;

import java.util.ArrayList;
import java.util.List;

public class ActionSheetDialog {
    private Context context;
    private Dialog dialog;
    private TextView titleText;
    private TextView cancelText;
    private LinearLayout itemContainer;
    private ScrollView scrollView;

    private Display display;
    /**
     * Read by renderItems, so setTitle only affects the row backgrounds if it is called before
     * show().
     */
    private boolean hasTitle = false;
    /**
     * Null until the first addItem; renderItems adds nothing while it is null or empty.
     */
    private List<SheetItem> items;

    public ActionSheetDialog(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    @SuppressWarnings("deprecation")
    public ActionSheetDialog build() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // 获取自定义布局
        View view = inflater.inflate(R.layout.dialog_action_sheet, null);

        Point point = new Point();
        display.getSize(point);
        // 设置最小宽度
        view.setMinimumWidth(point.x);

        scrollView = (ScrollView) view.findViewById(R.id.sLayout_content);
        itemContainer = (LinearLayout) view.findViewById(R.id.lLayout_content);
        titleText = (TextView) view.findViewById(R.id.txt_title);
        cancelText = (TextView) view.findViewById(R.id.txt_cancel);
        cancelText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // 定义Dialog布局和参数
        dialog = new Dialog(context, R.style.Theme_ActionSheetDialog);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        // With x and y at 0, the window sits flush with the bottom-left corner.
        window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;
        window.setAttributes(params);
        return this;
    }

    public ActionSheetDialog setTitle(String title) {
        // Requires build() first, since titleText is created there.
        hasTitle = true;
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(title);
        return this;
    }

    public ActionSheetDialog addItem(String text, SheetItemColor color,
                                     OnSheetItemClickListener listener) {
        if (items == null) {
            items = new ArrayList<SheetItem>();
        }
        items.add(new SheetItem(text, color, listener));
        return this;
    }

    /**
     * 设置条目布局
     */
    private void renderItems() {
        if (items == null || items.size() <= 0) {
            return;
        }

        int size = items.size();

        // 调整高度
        if (size >= 7) {
            // Seven or more rows cap the scroll area at half the display height, e.g. 960 px on a
            // 1920-pixel display; fewer rows keep the layout's own height.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) scrollView
                    .getLayoutParams();
            params.height = display.getHeight() / 2;
            scrollView.setLayoutParams(params);
        }

        // 循环添加条目
        for (int i = 1; i <= size; i++) {
            // Positions start at 1, so the listener receives 1 for the first row.
            final int index = i;
            SheetItem sheetItem = items.get(i - 1);
            String text = sheetItem.text;
            SheetItemColor color = sheetItem.color;
            final OnSheetItemClickListener listener = sheetItem.listener;

            TextView textView = new TextView(context);
            textView.setText(text);
            textView.setTextSize(18);
            textView.setGravity(Gravity.CENTER);

            // 背景图片
            if (size == 1) {
                // A lone row uses the bottom background when a title sits above it, otherwise the
                // single background.
                if (hasTitle) {
                    textView.setBackgroundResource(R.drawable.actionsheet_bottom_selector);
                } else {
                    textView.setBackgroundResource(R.drawable.actionsheet_single_selector);
                }
            } else {
                if (hasTitle) {
                    // With a title, every row but the last uses the middle background and the last
                    // uses the bottom one; i >= 1 always holds here.
                    if (i >= 1 && i < size) {
                        textView.setBackgroundResource(R.drawable.actionsheet_middle_selector);
                    } else {
                        textView.setBackgroundResource(R.drawable.actionsheet_bottom_selector);
                    }
                } else {
                    if (i == 1) {
                        textView.setBackgroundResource(R.drawable.actionsheet_top_selector);
                    } else if (i < size) {
                        textView.setBackgroundResource(R.drawable.actionsheet_middle_selector);
                    } else {
                        textView.setBackgroundResource(R.drawable.actionsheet_bottom_selector);
                    }
                }

            }

            // 字体颜色
            if (color == null) {
                // A null color falls back to Red.
                textView.setTextColor(Color.parseColor(SheetItemColor.Red.getHexValue()));
            } else {
                textView.setTextColor(Color.parseColor(color.getHexValue()));
            }

            // 高度
            float scale = context.getResources().getDisplayMetrics().density;
            // Converts 45 dp to pixels with rounding: at density 2.0 this is (int) 90.5 = 90 px.
            int height = (int) (45 * scale + 0.5f);
            textView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, height));

            // 点击事件
            textView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The listener runs before the dialog closes.
                    listener.onItemClick(index);
                    dialog.dismiss();
                }
            });

            itemContainer.addView(textView);
        }
    }

    public void show() {
        // A sheet shown again lists its items once, not once more for each showing.
        itemContainer.removeAllViews();
        renderItems();
        dialog.show();
    }

    /**
     * 条目对象
     */
    public class SheetItem {
        String text;
        OnSheetItemClickListener listener;
        SheetItemColor color;

        public SheetItem(String text, SheetItemColor color, OnSheetItemClickListener listener) {
            this.text = text;
            this.color = color;
            this.listener = listener;
        }
    }

    /**
     * 条目颜色
     */
    public enum SheetItemColor {
        /**
         * Each value is passed to Color.parseColor, so it must be a hex color string.
         */
        Blue("#037BFF"), Red("#ff3266");

        private String hexValue;

        SheetItemColor(String hexValue) {
            this.hexValue = hexValue;
        }

        public String getHexValue() {
            return hexValue;
        }
    }

    /**
     * 条目点击事件监听器
     */
    public interface OnSheetItemClickListener {
        void onItemClick(int which);
    }
}
