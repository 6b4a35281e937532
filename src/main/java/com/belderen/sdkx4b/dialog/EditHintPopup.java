/*
 * Lists suggestion strings in a popup two thirds of the screen wide, meant to sit under a text
 * field. filter() replaces the list with the matches and reports whether any remain, so the caller
 * can decide whether to show or dismiss the popup. Tapping a row dismisses the popup and then
 * passes that row's string to OnHintSelectListener. HintAdapter holds the current matches, and
 * only filter() changes them.
 */
package com.belderen.sdkx4b.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.util.ThrottledItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 输入文本框输入时提示
 */
public class EditHintPopup extends PopupWindow {
    private Activity activity;
    private LayoutInflater inflater;
    private View contentView;
    private ListView listView;
    private HintAdapter adapter;
    private OnHintSelectListener listener;

    public EditHintPopup(Activity activity, OnHintSelectListener listener) {
        super(activity);

        this.activity = activity;
        this.listener = listener;
        inflater = LayoutInflater.from(activity);
        contentView = inflater.inflate(R.layout.popup_edit_hint, null);
        setContentView(contentView);

        listView = (ListView) contentView.findViewById(R.id.list);

        // 设置宽度
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // For example, a display 1080 px wide gives 1080 × 0.66 = 712.8, which truncates to 712
        // px.
        int width = (int) (point.x * 0.66);

        setWidth(width);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable());
        // A non-focusable popup does not take key input, so typing keeps going to the window
        // underneath it.
        setFocusable(false);
        setOutsideTouchable(false);
        setInputMethodMode(INPUT_METHOD_NEEDED);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setAnimationStyle(R.style.Animation_EditHintPopup);

        adapter = new HintAdapter(activity);
        listView.setAdapter(adapter);

        // 点击事件
        listView.setOnItemClickListener(new ThrottledItemClickListener() {
            @Override
            public void onThrottledItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                if (listener != null) {
                    listener.onHintSelected((String) listView.getItemAtPosition(position));
                }
            }
        });
    }

    /**
     * 过滤包含指定字符串的项，当提示项数目为0时，返回false，否则返回true
     * @param list 列表
     * @param keyword 过滤关键字
     * @return 是否提示
     */
    public boolean filter(List<String> list, String keyword) {
        // Neither showing nor hiding happens here; the caller acts on the returned flag.
        return adapter.filter(list, keyword);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        super.showAsDropDown(anchor, xoff, yoff, gravity);
    }

    public interface OnHintSelectListener {
        void onHintSelected(String text);
    }

    /**
     * Holds only the latest filtered matches, in the order of the list given to filter().
     */
    static class HintAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<String> items = new ArrayList<>();

        public HintAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * 更新项
         * @param list 列表
         * @param keyword 过滤关键字
         * @return 项数目是否大于0
         */
        public boolean filter(List<String> list, String keyword) {
            // The old matches are cleared even when list is null, which leaves the popup empty and
            // makes filter() return false.
            items.clear();
            if (list != null) {
                for (String item : list) {
                    // Items that contain the keyword are kept, except an exact match. For example,
                    // "apple", "app" and "banana" with keyword "app" keep only "apple". Duplicates
                    // stay. A null keyword or a null entry throws NullPointerException.
                    if (item.contains(keyword) && !item.equals(keyword)) {
                        items.add(item);
                    }
                }
            }
            notifyDataSetChanged();
            return items.size() > 0;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A new row is inflated only when none is recycled. A recycled row reuses the TextView
            // found earlier, stored as its tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_text, null);
                viewHolder.textView = (TextView) convertView.findViewById(R.id.text_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.textView.setText(String.valueOf(items.get(position)));
            return convertView;
        }

        class ViewHolder {
            TextView textView;
        }
    }
}
