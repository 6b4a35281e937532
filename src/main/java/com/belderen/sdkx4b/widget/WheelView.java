/*
 * Shows the string values of a SparseArray as a picker list, with each row inflated from the
 * itemLayout attribute. Spacer views pad the top and bottom of the list. setItems and setSelectKey
 * move the list to the row of a key. A finger release snaps to the row whose top is nearest the
 * top padding, and an idle scroll jumps back to the selected key's row. All these paths store the
 * key in selectedKey and run the optional change runnable only when the key differs.
 */
package com.belderen.sdkx4b.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belderen.sdkx4b.R;

public class WheelView extends ListView {

    private SparseArray<String> items;
    public WheelAdapter adapter;
    /**
     * Null until a key is first chosen; getSelectKey reports that case as Integer.MIN_VALUE.
     */
    private Integer selectedKey;
    private Runnable selectChangeRunnable;
    private Context context;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.WheelView);
            int layoutId = typedArray.getResourceId(R.styleable.WheelView_itemLayout, -1);
            typedArray.recycle();
            // Without an itemLayout attribute, no spacers or adapter are set up, and adapter stays
            // null.
            if (layoutId != -1) {
                int height;
                ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(layoutId, null);
                // The layout's root is cast to ViewGroup. Spacers are 80% of the declared height
                // of its first child, so a 50 px row gives 40 px spacers.
                height = (int) (view.getChildAt(0).getLayoutParams().height * 0.8);
                LayoutParams params = new AbsListView.LayoutParams(
                        LayoutParams.MATCH_PARENT, height);
                View headerSpacer = new View(context);
                View footerSpacer = new View(context);
                headerSpacer.setLayoutParams(params);
                footerSpacer.setLayoutParams(params);
                this.addHeaderView(headerSpacer);
                this.addFooterView(footerSpacer);

                adapter = new WheelAdapter(layoutId);
                this.setAdapter(adapter);
            }
        }
        this.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.d("TTT", "" + scrollState);
                // When scrolling stops, the list jumps back to the row of the current key so it
                // lines up exactly. Before any key is selected there is no row to return to.
                if (scrollState == SCROLL_STATE_IDLE && selectedKey != null) {
                    setSelectKey(selectedKey);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    public void setItems(SparseArray<String> newItems) {
        // only when the data has changed.
        if (items == null || items.size() != newItems.size()
                || (newItems.size() > 0 && items.keyAt(0) != newItems.keyAt(0))) {
            // The data counts as changed when there was no array yet, the size differs or the
            // first key differs.
            items = newItems;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (items.size() > 0) {
                // Keeps an earlier selection if there is one; otherwise selects the first key.
                setSelectKey(selectedKey == null ? items.keyAt(0) : selectedKey);
            }
        }
    }

    public void setSelectKey(int key) {
        // Rows sit after the header spacers, so item index 2 with one header selects list position
        // 3. A key that is not present selects the first row and records the first key instead.
        int index = items.indexOfKey(key);
        if (index >= 0) {
            setSelection(index + getHeaderViewsCount());
        } else {
            setSelection(getHeaderViewsCount());
            key = items.keyAt(0);
        }
        if (selectedKey == null || selectedKey != key) {
            selectedKey = key;
            if (selectChangeRunnable != null) {
                selectChangeRunnable.run();
            }
        }
    }

    public void setOnSelectChangeRunnable(Runnable selectChangeRunnable) {
        this.selectChangeRunnable = selectChangeRunnable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                snapToNearestItem();
                break;
            }
        }

        return super.onTouchEvent(event);
    }

    void snapToNearestItem() {
        View child;
        int position = -1;
        int distance = Integer.MAX_VALUE;
        int childCount = getChildCount();
        int paddingTop = getPaddingTop();
        for (int i = 0; i < childCount; i++) {
            child = getChildAt(i);
            // Only ViewGroup children count, which leaves out the plain View spacers.
            if (child != null && child instanceof ViewGroup) {
                int space = (child.getTop() - paddingTop);
                if (Math.abs(space) < Math.abs(distance)) {
                    distance = space;
                    // Child i is at list position firstVisible + i. For example, first visible 3
                    // and closest child 1 give position 4, which with one header is item index 3.
                    position = getFirstVisiblePosition() + i;
                }
            }
        }
        if (position != -1) {
            int index = position - getHeaderViewsCount();
            if (index < items.size()) {
                Integer key = items.keyAt(index);
                if (selectedKey == null || selectedKey.intValue() != key) {
                    selectedKey = key;
                    if (selectChangeRunnable != null) {
                        selectChangeRunnable.run();
                    }
                }
                smoothScrollToPosition(position);
            }
        }
    }

    public int getSelectKey() {
        return selectedKey == null ? Integer.MIN_VALUE : selectedKey;
    }

    public class WheelAdapter extends BaseAdapter {

        private int layoutId;

        /**
         * Uses the outer context field, which init sets before any adapter is built.
         */
        private LayoutInflater inflater = LayoutInflater.from(context);

        public WheelAdapter(int layoutId) {
            this.layoutId = layoutId;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            TextView text;
            if (view == null) {
                // The TextView with id name is kept as the tag, so recycled rows skip the lookup.
                view = inflater.inflate(layoutId, null);
                text = (TextView) view.findViewById(R.id.name);
                view.setTag(text);
            } else {
                text = (TextView) view.getTag();
            }
            text.setText(items.valueAt(position));
            return view;
        }
    }
}
