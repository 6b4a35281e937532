/*
 * Adds pull-to-refresh and load-more to a StickyHeaderListView. A HeaderView, added as a header,
 * grows as the finger pulls down at the top. A FooterView, added on the first setAdapter, grows
 * its bottom margin as the finger pulls up at the end. On release, onTouchEvent decides whether to
 * start a refresh or a load. resetHeader or resetFooter then start a Scroller that computeScroll
 * applies frame by frame, with scrollMode choosing which view it drives. The list registers itself
 * as the base scroll listener to track the item count and auto-load, and it forwards events to the
 * caller's listener.
 */
package com.belderen.sdkx4b.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.util.AppUtils;

/**
 * 基于ListView的下拉刷新及上拉加载的一个UI实现。可以模拟IOS的风格来实现自动加载，也可以以交互的方式显示。
 */
public class XListView extends StickyHeaderListView implements AbsListView.OnScrollListener {

    /**
     * A footer bottom margin beyond this 25 dp shows the ready hint and starts a load on release.
     */
    private final static int FOOTER_TRIGGER_HEIGHT = AppUtils.dp2px(25.0F);
    /**
     * -1 means no touch is tracked. onTouchEvent sets it from the first event it sees and resets
     * it on any action other than down or move.
     */
    private float lastTouchY = -1;// save event y
    private Scroller scroller;// Used to scroll back.
    private OnScrollListener userScrollListener;
    private RefreshListener refreshListener;
    private int totalItemCount; // total list items, used to detect is at the bottom of listview
    private HeaderView refreshHeader;
    private RelativeLayout headerContent;
    private TextView headerTime;
    private FooterView footerView;
    private int headerContentHeight; // header view content, use it to calculate the Header's which height,when we pull down over this height, we show rerease refresh
    /**
     * 0 makes computeScroll drive the header's visible height; 1 makes it drive the footer's
     * bottom margin.
     */
    private int scrollMode; // used to judged to back to header or footer
    private boolean pullRefreshEnabled = true; // enable or disable refresh
    private boolean pullLoadEnabled; // enable or disable load more
    private boolean refreshing = false;   // is refreshing.
    private boolean loadingMore;  // is loadingMore. when pull down or pull up, we set it to true.
    private boolean footerAdded = false;  // set footerView is added or not.
    private boolean autoLoadMore = false; // do laod more when reach the end of list
    private boolean noMoreShown = false;  // footer shows the "no more" hint
    private int noMoreHintId = R.string.xlistview_footer_hint_nomore;  // hint string
    /**
     * Set by setAdapter and by data changes; onLayout recomputes the footer padding only while it
     * is set.
     */
    private boolean layoutPending; // set true when adapter changed.
    private int footerOffset;
    private GestureDetector gestureDetector;
    private DataSetObserver adapterObserver; // the one registered with the current adapter

    /**
     * Passed to AppUtils.getListViewHeight in onLayout when measuring how much the rows fill.
     */
    public int extraHeight = 0;

    public XListView(Context context) {
        super(context);
        initView(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new ScrollGestureListener());
        initView(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public void setNoMoreHintId(int noMoreHintId) {
        this.noMoreHintId = noMoreHintId;
    }

    private void initView(Context context) {
        // init use scroller and set interpolator
        scroller = new Scroller(context, new DecelerateInterpolator());

        // The list itself is the listener registered with the base class. setOnScrollListener is
        // overridden to store the caller's listener, and onScroll and onScrollStateChanged forward
        // to it.
        super.setOnScrollListener(this);

        // init header view
        refreshHeader = new HeaderView(context);
        headerContent = (RelativeLayout) refreshHeader.findViewById(R.id.xlistview_header_content);
        headerTime = (TextView) refreshHeader.findViewById(R.id.xlistview_header_time);
        addHeaderView(refreshHeader);

        // init footer view
        footerView = new FooterView(context);

        // init header height
        refreshHeader.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Measured once after the first layout, so headerContentHeight is 0 until then.
                // The listener removes itself, so later layouts keep this value.
                headerContentHeight = headerContent.getHeight();
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer is added only once, however often the adapter changes.
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footerView);
        }
        layoutPending = true;
        // The previous observer is unregistered through getAdapter() before the new adapter gets
        // its own observer.
        if (adapterObserver != null) {
            getAdapter().unregisterDataSetObserver(adapterObserver);
        }
        adapter.registerDataSetObserver(adapterObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Every data change stamps the header time as HH:mm:ss and schedules the footer
                // padding check for the next layout.
                setRefreshTime(AppUtils.getCurrentTime("HH:mm:ss"));
                layoutPending = true;
            }
        });
        super.setAdapter(adapter);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Layouts with no pending adapter or data change leave the footer padding as it is.
        if (layoutPending) {
            layoutPending = false;
        } else {
            return;
        }
        // footerOffset comes from AppUtils.getListViewHeight. The footer's padding and pulled
        // margin are subtracted from its height, so only its resting size counts toward
        // contentHeight.
        footerOffset = AppUtils.getListViewHeight(this, extraHeight);
        // fill list if possible
        int contentHeight = (footerView.getHeight() - footerView.getPaddingBottom() - footerView.getBottomMargin()) + footerOffset;
        int fillHeight = this.getMeasuredHeight() + 1;
        if (contentHeight >= fillHeight) {
            footerView.setPadding(0, 0, 0, 0);
        } else if (contentHeight < fillHeight) {
            // Pads the footer so content plus footer is one pixel taller than the view. For
            // example, a view of 800 with contentHeight = 660 gets 141 px of padding.
            footerView.setPadding(0, 0, 0, fillHeight - contentHeight);
        }
    }

    /**
     * enable or disable pull down refresh feature.
     */
    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnabled = enable;
        // While disabled, the header content is invisible but keeps its space. Moves no longer
        // resize the header, and a release starts no refresh.
        if (!pullRefreshEnabled) {
            headerContent.setVisibility(View.INVISIBLE);
        } else {
            headerContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * enable or disable pull up load more feature.
     */
    public void setPullLoadConfig(boolean enable, boolean autoLoad) {
        pullLoadEnabled = enable;
        autoLoadMore = autoLoad;
        // Disabling collapses the footer content to zero height and drops the tap handler.
        // Enabling clears the loading flag and resets the footer to NORMAL, which also clears
        // noMoreShown.
        if (!pullLoadEnabled) {
            footerView.hideContent();
            footerView.setOnClickListener(null);
        } else {
            loadingMore = false;
            footerView.showContent();
            footerView.setState(FooterView.STATE_NORMAL);
            // FooterView routes this listener to its hint text, so a tap on the hint starts a
            // load.
            footerView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!noMoreShown) {
                        startLoadMore();
                    }
                }
            });
        }
    }

    /**
     * stop refresh, reset header view.
     */
    public void stopRefresh() {
        // Because refreshing is cleared first, resetHeader animates the header fully closed
        // instead of to its content height.
        if (refreshing) {
            refreshing = false;
            resetHeader();
        }
    }

    /**
     * stop load more, reset footer view.
     */
    public void stopLoadMore(boolean noMoreData) {
        if (loadingMore) {
            loadingMore = false;
        }
        if (noMoreData) {
            // NOMORE sets noMoreShown, which blocks pull, tap and auto loads until the footer
            // returns to NORMAL.
            footerView.setState(FooterView.STATE_NOMORE);
        } else {
            footerView.setState(FooterView.STATE_NORMAL);
        }
    }

    /**
     * set last refresh time
     */
    public void setRefreshTime(String time) {
        headerTime.setText(time);
    }

    /**
     * Only a caller whose scroll listener also implements ScrollPositionListener hears about
     * header and footer movement.
     */
    private void notifyScrollPosition() {
        if (userScrollListener instanceof ScrollPositionListener) {
            ((ScrollPositionListener) userScrollListener).onPullPositionChanged(this);
        }
    }

    private void updateHeader(float delta) {
        // delta may be negative; setVisibleHeight clamps the result at 0.
        refreshHeader.setVisibleHeight((int) delta + refreshHeader.getVisibleHeight());

        if (pullRefreshEnabled && !refreshing) {// 未处于刷新状态，更新箭头
            // Pulled past the full content height, the header shows READY, so releasing now starts
            // a refresh.
            if (refreshHeader.getVisibleHeight() > headerContentHeight) {
                refreshHeader.setState(HeaderView.STATE_READY);
            } else {
                refreshHeader.setState(HeaderView.STATE_NORMAL);
            }
        }
        // Keeps the list at position 0 so the growing header stays in view.
        setSelection(0); // scroll to top each time
    }

    /**
     * reset header view's height.
     */
    private void resetHeader() {
        int height = refreshHeader.getVisibleHeight();
        // 不可见 或者 正在刷新且header完全显示
        if (height == 0 || (refreshing && height <= headerContentHeight)) {
            return;
        }
        int finalHeight = 0; // default: scroll back to dismiss header.
        // is refreshing, just scroll back to show all the header.
        if (refreshing && height > headerContentHeight) {
            finalHeight = headerContentHeight;
        }
        scrollMode = 0;
        // Example: a height of 300 with a content height of 200 while refreshing scrolls by -100
        // over 400 ms. When not refreshing, it scrolls by -300 and closes the header.
        scroller.startScroll(0, height, 0, finalHeight - height, 400);
        invalidate();
    }

    private void updateFooter(float delta) {
        // A positive delta grows the margin; the caller has already damped it.
        int newMargin = footerView.getBottomMargin() + (int) delta;
        if (pullLoadEnabled && !loadingMore) {
            // While the no-more hint is shown, the footer stays in NOMORE however far it is
            // pulled.
            if (noMoreShown) {
                footerView.setState(FooterView.STATE_NOMORE);
            } else {
                if (newMargin > FOOTER_TRIGGER_HEIGHT) {
                    footerView.setState(FooterView.STATE_READY);
                } else {
                    footerView.setState(FooterView.STATE_NORMAL);
                }
            }
        }
        // setBottomMargin drops negative margins, leaving the previous value.
        footerView.setBottomMargin(newMargin);
    }

    private void resetFooter() {
        int bottomMargin = footerView.getBottomMargin();
        // Only a footer pulled beyond margin 0 animates back to 0.
        if (bottomMargin > 0) {
            scrollMode = 1;
            scroller.startScroll(0, bottomMargin, 0, -bottomMargin, 400);
            invalidate();
        }
    }

    /**
     * Start to load more.
     */
    public void startLoadMore() {
        // Does not check loadingMore itself; every caller checks it or noMoreShown first.
        loadingMore = true;
        footerView.setState(FooterView.STATE_LOADING);
        if (refreshListener != null) {
            refreshListener.onLoadMore();
        }
    }

    @Override
    public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
        // Wraps the caller's listener instead of passing it to the base class directly.
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // exclude header and footer.
                if (position != 0 && position != getCount() - 1) {
                    // Positions are shifted by one to skip the refresh header, so list position 1
                    // reaches the caller as 0.
                    listener.onItemClick(adapterView, view, position - 1, id);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Starts tracking from the current point when the first event seen is not a down.
        if (lastTouchY == -1) {
            lastTouchY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                lastTouchY = ev.getRawY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // deltaY is the movement since the previous event, not since the down.
                final float deltaY = ev.getRawY() - lastTouchY;
                lastTouchY = ev.getRawY();
                // The header branch runs at the top of the list when the header is already pulled
                // or the finger moves down. Dividing by 2.5 damps the pull, so a 100 px drag grows
                // the header 40 px.
                if (getFirstVisiblePosition() == 0 && (refreshHeader.getVisibleHeight() > 0 || deltaY > 0)) {
                    if (pullRefreshEnabled) {
                        updateHeader(deltaY / 2.5F);
                        notifyScrollPosition();
                    }
                } else if (getLastVisiblePosition() == (totalItemCount - 1) && (footerView.getBottomMargin() > 0 || deltaY < 0)) {
                    // Pulling up (deltaY < 0) grows the margin at 1/2.5 of the finger travel,
                    // while moving back down shrinks it at full rate. So -50 px gives +20 and +50
                    // px gives -50.
                    updateFooter(deltaY > 0 ? -deltaY : (-deltaY / 2.5F));
                }
                break;
            }
            default: {
                // reset
                lastTouchY = -1;
                // Every action other than down or move, including up and cancel, ends the pull
                // here.
                if (getFirstVisiblePosition() == 0) {
                    // A refresh starts only if the header was pulled past its content height and
                    // no refresh is running. resetHeader then settles the header at the content
                    // height.
                    if (pullRefreshEnabled && !refreshing && refreshHeader.getVisibleHeight() > headerContentHeight) {
                        refreshing = true;
                        refreshHeader.setState(HeaderView.STATE_REFRESHING);
                        if (refreshListener != null) {
                            refreshListener.onRefresh();
                        }
                    }
                    resetHeader();
                } else if (getLastVisiblePosition() == (totalItemCount - 1)) {
                    // A load starts only past the trigger margin, with nothing loading and no
                    // no-more hint. The footer then animates back in either case.
                    if (pullLoadEnabled && footerView.getBottomMargin() > FOOTER_TRIGGER_HEIGHT
                            && !noMoreShown && !loadingMore) {
                        startLoadMore();
                    }
                    resetFooter();
                }
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // While the scroller runs, its current value goes into the header height or the footer
        // margin, as chosen by scrollMode, and postInvalidate requests the next frame.
        if (scroller.computeScrollOffset()) {
            if (scrollMode == 0) {
                refreshHeader.setVisibleHeight(scroller.getCurrY());
            } else {
                footerView.setBottomMargin(scroller.getCurrY());
            }
            postInvalidate();
            notifyScrollPosition();
        }
        super.computeScroll();
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        userScrollListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        if (userScrollListener != null) {
            userScrollListener.onScrollStateChanged(absListView, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.totalItemCount = totalItemCount;
        // Auto-load fires within two positions of the end. For example, totalItemCount 22 starts a
        // load once the last visible position reaches 20.
        if (pullLoadEnabled && autoLoadMore && !loadingMore) {
            if (getLastVisiblePosition() >= (this.totalItemCount - 2) && !noMoreShown) {
                startLoadMore();
            }
        }
        if (userScrollListener != null) {
            userScrollListener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /**
     * set a refresh listener
     */
    public void setXListViewListener(RefreshListener listener) {
        refreshListener = listener;
    }

    class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Claims a scroll only when it is more vertical than horizontal.
            return Math.abs(distanceY) > Math.abs(distanceX);
        }
    }

    /**
     * Listener for refresh and load-more events.
     */
    public interface RefreshListener {
        /**
         * Called once when a released pull starts a refresh; stopRefresh ends the refreshing
         * state.
         */
        void onRefresh();

        void onLoadMore();  // when loadMore.
    }

    class HeaderView extends LinearLayout {

        public static final int STATE_NORMAL = 0;
        public static final int STATE_READY = 1;
        public static final int STATE_REFRESHING = 2;

        /**
         * Duration in milliseconds of each arrow flip.
         */
        private final int ROTATE_DURATION = 180;

        private LinearLayout contentLayout; // header content
        private TextView hintView;
        private ImageView arrowView;
        private ProgressBar progressView;
        private Animation rotateUpAnimation;
        private Animation rotateDownAnimation;

        private int state = STATE_NORMAL;

        public HeaderView(Context context) {
            super(context);
            initView(context);
        }

        private void initView(Context context) {
            // The content starts at height 0, so the header takes no space until pulled.
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
            // init main content view
            contentLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
            addView(contentLayout, params);
            setGravity(Gravity.BOTTOM);
            // init the arrow view
            arrowView = (ImageView) findViewById(R.id.xlistview_header_arrow);
            hintView = (TextView) findViewById(R.id.xlistview_header_hint_textview);
            progressView = (ProgressBar) findViewById(R.id.xlistview_header_progressbar);
            // init rotate animation
            rotateUpAnimation = new RotateAnimation(0.0f, -180.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateUpAnimation.setDuration(ROTATE_DURATION);
            // fillAfter keeps the arrow at its end angle after each turn.
            rotateUpAnimation.setFillAfter(true);
            rotateDownAnimation = new RotateAnimation(-180.0f, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateDownAnimation.setDuration(ROTATE_DURATION);
            rotateDownAnimation.setFillAfter(true);
        }

        public void setState(int state) {
            // Repeated calls with the same state change nothing, so move events can call this on
            // every step.
            if (state == this.state) {
                return;
            }

            if (state == STATE_REFRESHING) { // 显示进度
                arrowView.clearAnimation();
                arrowView.setVisibility(INVISIBLE);
                progressView.setVisibility(VISIBLE);
            } else { // 显示箭头
                arrowView.setVisibility(VISIBLE);
                progressView.setVisibility(INVISIBLE);
            }

            switch (state) {
                case STATE_NORMAL: {
                    // Coming back from READY turns the arrow down again; coming from REFRESHING,
                    // the arrow only reappears.
                    if (this.state == STATE_READY) {
                        arrowView.startAnimation(rotateDownAnimation);
                    }
                    if (this.state == STATE_REFRESHING) {
                        arrowView.clearAnimation();
                    }
                    hintView.setText(R.string.xlistview_header_hint_normal);
                    break;
                }
                case STATE_READY: {
                    if (this.state != STATE_READY) {
                        arrowView.clearAnimation();
                        arrowView.startAnimation(rotateUpAnimation);
                        hintView.setText(R.string.xlistview_header_hint_ready);
                    }
                    break;
                }
                case STATE_REFRESHING: {
                    hintView.setText(R.string.xlistview_header_hint_loading);
                    break;
                }
                default:
            }
            this.state = state;
        }

        public void setVisibleHeight(int height) {
            // Negative heights become 0.
            if (height < 0) {
                height = 0;
            }
            LayoutParams layoutParams = (LayoutParams) contentLayout.getLayoutParams();
            layoutParams.height = height;
            contentLayout.setLayoutParams(layoutParams);
        }

        public int getVisibleHeight() {
            // Reads the height from the last layout pass, not from the requested layout params.
            return contentLayout.getHeight();
        }
    }

    class FooterView extends LinearLayout {

        private final static int STATE_NORMAL = 0;
        private final static int STATE_READY = 1;
        private final static int STATE_LOADING = 2;
        private final static int STATE_NOMORE = 3;

        private Context context;
        private View contentView;
        private View progressBar;
        private TextView hintView;

        public FooterView(Context context) {
            super(context);
            initView(context);
        }

        public void setState(int state) {
            // Hint and progress are hidden first, then only the views for the new state are shown.
            // LOADING shows just the progress bar.
            hintView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            hintView.setVisibility(View.INVISIBLE);
            if (state == STATE_READY) {
                hintView.setVisibility(View.VISIBLE);
                hintView.setText(R.string.xlistview_footer_hint_ready);
            } else if (state == STATE_LOADING) {
                progressBar.setVisibility(View.VISIBLE);
            } else if (state == STATE_NOMORE) {
                // Sets the outer noMoreShown flag. NORMAL clears it, while READY and LOADING
                // leave it unchanged.
                noMoreShown = true;
                hintView.setVisibility(View.VISIBLE);
                hintView.setText(noMoreHintId);
            } else {
                noMoreShown = false;
                hintView.setVisibility(View.VISIBLE);
                hintView.setText(R.string.xlistview_footer_hint_normal);
            }
        }

        public void setBottomMargin(int height) {
            // Negative values return early and leave the margin unchanged.
            if (height < 0) {
                return;
            }
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contentView.getLayoutParams();
            lp.bottomMargin = height;
            contentView.setLayoutParams(lp);
        }

        public int getBottomMargin() {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contentView.getLayoutParams();
            return lp.bottomMargin;
        }

        public void hideContent() {
            // Height 0 hides the content while the footer view stays in the list.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contentView.getLayoutParams();
            lp.height = 0;
            contentView.setLayoutParams(lp);
        }

        public void showContent() {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contentView.getLayoutParams();
            lp.height = LayoutParams.WRAP_CONTENT;
            contentView.setLayoutParams(lp);
        }

        @Override
        public void setOnClickListener(OnClickListener listener) {
            // Clicks attach to the hint text, not to the footer as a whole.
            hintView.setOnClickListener(listener);
        }

        private void initView(Context context) {
            this.context = context;
            LinearLayout layout = (LinearLayout) LayoutInflater.from(this.context).inflate(R.layout.xlistview_footer, null);
            addView(layout);
            layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            contentView = layout.findViewById(R.id.xlistview_footer_content);
            progressBar = layout.findViewById(R.id.xlistview_footer_progressbar);
            hintView = (TextView) layout.findViewById(R.id.xlistview_footer_hint_textview);
        }
    }

    public interface ScrollPositionListener extends OnScrollListener {

        /**
         * Called on each header pull step and on each animation frame that moves the header or
         * footer.
         */
        void onPullPositionChanged(View v);
    }
}
