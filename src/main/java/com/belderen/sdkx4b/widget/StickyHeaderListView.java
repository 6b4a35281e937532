/*
 * A ListView subclass that, once title view types are set, draws a copy of the nearest title row
 * at or above the first visible row over the top of the list, and pushes it up as the next title
 * row scrolls into it. dispatchDraw builds and caches that header view, keyed on its type and
 * adapter position, and an adapter observer clears the cache when data changes. onTouchEvent
 * reuses the cached view to turn a tap on the pinned header into a click. Nothing is pinned until
 * setTitleTypes receives at least one type.
 */
package com.belderen.sdkx4b.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

/**
 * ListView that keeps the last title item (by view type) pinned at the top while scrolling.
 */
public class StickyHeaderListView extends ListView {

    /**
     * True only after setTitleTypes received a non-empty array.
     */
    private boolean stickyEnabled = false;

    private List<Integer> titleTypes;

    private View headerView;

    /**
     * -1 together with a null headerView means no header is cached.
     */
    private int headerType = -1;
    private int headerPosition;

    private int headerWidth;
    private int headerHeight;

    private float touchDownY;
    private boolean headerPressed;

    private ListAdapter adapter;
    private DataSetObserver adapterObserver;

    public StickyHeaderListView(Context context) {
        super(context);
    }

    public StickyHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(adapterObserver);
        }
        // Clearing the cache on data change makes the next draw rebuild the header from the new
        // data.
        adapter.registerDataSetObserver(adapterObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                headerView = null;
                headerType = -1;
                headerPosition = -1;
            }
        });
        super.setAdapter(adapter);
        this.adapter = adapter;
    }

    public void setTitleTypes(Integer... titleTypes) {
        if (titleTypes == null || titleTypes.length == 0) {
            stickyEnabled = false;
            this.titleTypes = null;
        } else {
            stickyEnabled = true;
            this.titleTypes = Arrays.asList(titleTypes);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!stickyEnabled || adapter == null) {
            return;
        }
        // Subtracting the list header views turns list positions into adapter positions, e.g.
        // first visible 3 with one list header gives adapter position 2; if only list headers are
        // visible the value is negative and nothing is pinned.
        int firstVisPos = getFirstVisiblePosition() - getHeaderViewsCount();
        int lastVisPos = getLastVisiblePosition() - getHeaderViewsCount();
        // Walks backwards from the first visible row to find the closest title row at or above it.
        for (int position = firstVisPos; position >= 0; position--) {
            int type = adapter.getItemViewType(position);
            if (titleTypes.contains(type)) {
                // The view is rebuilt only when a different title becomes pinned; a null
                // convertView gives a fresh view that is not a child of the list.
                if (headerView == null
                        || headerType != type
                        || headerPosition != position) {
                    headerView = adapter.getView(position, null, this);
                    headerType = type;
                    headerPosition = position;
                    int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                            getMeasuredWidth(),
                            View.MeasureSpec.EXACTLY);
                    // UNSPECIFIED lets the header take its natural height while its width matches
                    // the list.
                    int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                            0,
                            View.MeasureSpec.UNSPECIFIED
                    );
                    headerView.measure(widthMeasureSpec, heightMeasureSpec);
                    headerWidth = headerView.getMeasuredWidth();
                    headerHeight = headerView.getMeasuredHeight();
                }
                // Reset to the top on every draw, since the push-up below may have moved it on an
                // earlier frame.
                headerView.layout(0, 0, headerWidth, headerHeight);
                // check next titleType: push the pinned header up when the next title reaches it
                nextCheck:
                for (int i = firstVisPos + 1; i <= lastVisPos; i++) {
                    int nextType = adapter.getItemViewType(i);
                    if (!titleTypes.contains(nextType)) {
                        continue;
                    }
                    View nextChild = getChildAt(i - firstVisPos);
                    if (nextChild == null) {
                        break nextCheck;
                    }
                    // With headerHeight 60 and the next title's top at 40 after the divider, the
                    // header is laid out from -20 to 40, so its bottom meets the next title.
                    int top = nextChild.getTop() - getDividerHeight();
                    if (top <= headerHeight) {
                        headerView.layout(0, top - headerHeight, headerWidth,
                                top);
                    }
                    // Only the first title below the top row can push the header.
                    break nextCheck;
                }
                drawChild(canvas, headerView, getDrawingTime());
                break;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!stickyEnabled || headerView == null) {
            return super.onTouchEvent(ev);
        }
        boolean result = true;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = ev.getY();
                // The press counts only within the header's current bottom, which shrinks while it
                // is pushed up.
                headerPressed = touchDownY <= headerView.getBottom();
                break;
            case MotionEvent.ACTION_MOVE:
                if (headerPressed) {
                    float moveDeltaY = ev.getY() - touchDownY;
                    // Moving more than 20 pixels turns the press into a scroll and hands events
                    // back to the list.
                    if (Math.abs(moveDeltaY) > 20) {
                        headerPressed = false;
                    }
                }
                break;
            // on touch up, or a cancel or second finger, which ends the press without a click
            default:
                if (headerPressed && ev.getAction() == MotionEvent.ACTION_UP) {
                    // If the header view handles no click itself, it is reported as an item click
                    // at its list position.
                    if (!headerView.performClick()) {
                        performItemClick(headerView, getHeaderViewsCount() + headerPosition, adapter.getItemId(headerPosition));
                    }
                } else {
                    headerPressed = false;
                }
                break;
        }
        // While the header is pressed, events are consumed here so the rows beneath neither scroll
        // nor receive the tap.
        if (!headerPressed) {// not the headerView, do normal behavior
            result = super.onTouchEvent(ev);
        }
        return result;
    }
}
