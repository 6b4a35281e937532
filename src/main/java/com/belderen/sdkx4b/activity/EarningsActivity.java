/*
 * Shows an earnings screen whose date picker switches between by month (mode 0), by week (mode 1)
 * and by day (mode 2), with totals and a paged order list for the chosen period. The selected date
 * lives in the calendar field. The day grid, the month grid and list snapping all write to it and
 * then call resetData and resetPaging, so the order list empties and paging restarts through
 * onLoadMore and requestData. HttpManager results come back as bus events in onEventMainThread,
 * which drops any page not matching the selected period and pageNo + 1. It also starts the flip
 * animation when a result arrives for a layout other than the one shown. setMode must run before
 * setupAnimator, because the animator listener keeps the summaryParams that setMode assigns.
 */
package com.belderen.sdkx4b.activity;

import android.annotation.SuppressLint;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.model.ProfitModel;
import com.belderen.sdkx4b.model.ProfitOrder;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.FlipAnimation;
import com.belderen.sdkx4b.util.ThrottledClickListener;
import com.belderen.sdkx4b.widget.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 收益查询界面
 */
public class EarningsActivity extends EventActivity implements XListView.RefreshListener {

    /**
     * Height in pixels of one date row and one grid cell; list heights, paddings and the summary's
     * top margin are all multiples of it, plus margin.
     */
    private final int itemHeight = AppUtils.dp2px(37f);
    /**
     * Fixed gap added below the date grid. setMode declares a local with the same name, so there
     * the field is read as EarningsActivity.this.margin.
     */
    private final int margin = AppUtils.dp2px(12f);

    /**
     * Current display mode: 0 by month, 1 by week, 2 by day. Modes 1 and 2 share the same date
     * layout, so grid clicks switch between them by assigning this field without calling setMode.
     */
    private int mode;

    private Handler handler;
    private DateListAdapter dateAdapter;
    /**
     * Number of the last result page accepted. 0 means none yet, so the next accepted page must be
     * 1.
     */
    private int pageNo;
    /**
     * Whether the last accepted page reached the server's page count; passed to stopLoadMore.
     */
    private boolean lastPage;
    /**
     * Rows for the order list, filled page by page in onEventMainThread and cleared whenever the
     * period changes.
     */
    private List<ProfitOrder> orders;
    private OrderListAdapter orderAdapter;
    /**
     * Row the date list snapped to; the handler reapplies it after the smooth scroll.
     */
    private int selectedPosition;
    /**
     * Selected date, with Monday as first day of week. The date grids assign their own row
     * calendar objects here, so after a click this field and the grid's calendar are the same
     * instance.
     */
    private Calendar calendar;

    private TextView titleView;
    private TextView switchButton;
    private TextView dateView;
    private TextView flowValueView;
    private TextView earnValueView;
    private LinearLayout dateWrap;
    private LinearLayout weekLayout;
    private ListView dateList;
    private LinearLayout summaryLayout;
    private XListView listView;

    /**
     * Layout params of the summary block; its topMargin is moved so the block follows the bottom
     * of the date list.
     */
    private RelativeLayout.LayoutParams summaryParams;
    /**
     * Animates summaryParams.topMargin after a snap changes the row height; configured once in
     * setupAnimator.
     */
    private ValueAnimator animator = new ValueAnimator();

    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The pattern always writes day 01, giving the first of the selected month for the month
     * request.
     */
    private final SimpleDateFormat monthStartFormat = new SimpleDateFormat("yyyy-MM-01");
    private final SimpleDateFormat yearFormat = new SimpleDateFormat(AppUtils.getString(R.string.earnings_year));
    private final SimpleDateFormat monthFormat = new SimpleDateFormat(AppUtils.getString(R.string.earnings_month));
    private final SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat(AppUtils.getString(R.string.earnings_day));
    private final SimpleDateFormat weekDayFormat = new SimpleDateFormat(AppUtils.getString(R.string.earnings_day_short));
    private final SimpleDateFormat monthDayFormat = new SimpleDateFormat(AppUtils.getString(R.string.earnings_month_day_short));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earnings);

        pageName = "shouruchaxun";

        // The extra chooses the initial mode, by day when absent. This local shadows the field
        // until setMode copies it, and the first request below uses it.
        int mode = getIntent().getIntExtra("type", 2);
        Log.d("TTT", mode+"");

        // Views must be bound before initState and setMode use them, and setupAnimator must follow
        // setMode, whose summaryParams its listener keeps.
        bindViews();
        initState();
        bindListeners();
        setMode(mode);
        setupAnimator();

        // The first page is requested directly; later pages come from onLoadMore with pageNo + 1.
        pageNo = 0;
        showLoading();
        requestData(mode, 1);
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.title);
        switchButton = (TextView) findViewById(R.id.switch_to);
        dateView = (TextView) findViewById(R.id.date);
        flowValueView = (TextView) findViewById(R.id.flow_value);
        earnValueView = (TextView) findViewById(R.id.earn_value);
        dateWrap = (LinearLayout) findViewById(R.id.date_wrap);
        weekLayout = (LinearLayout) findViewById(R.id.week);
        dateList = (ListView) findViewById(R.id.date_list);
        summaryLayout = (LinearLayout) findViewById(R.id.earnings_summary);
        listView = (XListView) findViewById(R.id.earnings_listview);
    }

    @SuppressLint("HandlerLeak")
    private void initState() {
        calendar = Calendar.getInstance(Locale.CHINA);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);

        // Message 1 is sent 200 ms after a snap, matching the smooth scroll's duration. It then
        // pins the list on the snapped row and restarts paging for the new period.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        dateList.setSelection(selectedPosition);
                        resetPaging();
                        break;
                }
            }
        };

        orders = new ArrayList<>();

        // Only load-more paging is used, with a profit-specific hint for the end of the list.
        listView.setPullRefreshEnable(false);
        listView.setNoMoreHintId(R.string.xlistview_footer_hint_nomore_profit);
        listView.setPullLoadConfig(true, true);
        listView.setXListViewListener(this);
        orderAdapter = new OrderListAdapter(this);
        listView.setAdapter(orderAdapter);
    }

    // mode: 0-按月/1-按周/2-按日
    private void setMode(int mode) {
        this.mode = mode;

        updateDateTitle();

        // Day and week modes size the list for six week rows, and a negative summary top margin
        // pulls the summary up over unused rows. A 5-week month gives 5h - 6h = -itemHeight and a
        // 6-week month gives 0. Month mode shows two rows of six months and needs no offset.
        final int padding;
        final int height;
        final int margin;
        if (this.mode == 2 || this.mode == 1) {
            switchButton.setText(AppUtils.getString(R.string.earnings_switch_to_month));
            weekLayout.setVisibility(View.VISIBLE);
            padding = itemHeight * 2 + EarningsActivity.this.margin;
            height = itemHeight * 6 + EarningsActivity.this.margin;
            margin = this.calendar.getActualMaximum(Calendar.WEEK_OF_MONTH) * itemHeight - itemHeight * 6;
        } else {
            switchButton.setText(AppUtils.getString(R.string.earnings_switch_to_day));
            weekLayout.setVisibility(View.GONE);
            padding = itemHeight + EarningsActivity.this.margin;
            height = itemHeight * 2 + EarningsActivity.this.margin;
            margin = 0;
        }

        dateList.setPadding(0, 0, 0, padding);
        ((LinearLayout.LayoutParams)dateList.getLayoutParams()).height = height;
        dateList.requestLayout();

        // The adapter is created once; later calls only change its mode, which swaps the row type
        // and row count.
        if (dateAdapter == null) {
            dateAdapter = new DateListAdapter(this, this.mode, 12);
            dateList.setAdapter(dateAdapter);
        } else {
            dateAdapter.setMode(this.mode);
        }

        Calendar now = Calendar.getInstance(Locale.CHINA);
        int position;
        // Row index of the selected period, counted back from the last row, which is the current
        // month. With 12 rows, a calendar two months before now gives -2 + 11 = 9; November with
        // now in January of the next year gives -12 + 10 + 11 = 9.
        if (this.mode == 2 || this.mode == 1) {
            position = (this.calendar.get(Calendar.YEAR) - now.get(Calendar.YEAR)) * 12 +
                    this.calendar.get(Calendar.MONTH) - now.get(Calendar.MONTH) +
                    dateAdapter.getCount() - 1;
        } else {
            // One row per year, so the year difference alone sets the index; the current year is
            // the last row.
            position = this.calendar.get(Calendar.YEAR) - now.get(Calendar.YEAR) +
                    dateAdapter.getCount() - 1;
        }
        dateList.setSelection(position);

        final int target = position;
        // The same selection is issued again 10 ms later on the main thread, so it is applied
        // again once the height and adapter changes requested above have been processed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dateList.setSelection(target);
            }
        }, 10);

        // Jumps the summary to this mode's offset without animation; snaps animate it through
        // animator instead.
        summaryParams = (RelativeLayout.LayoutParams) summaryLayout.getLayoutParams();
        summaryParams.topMargin = margin;
        summaryLayout.requestLayout();
    }

    private void bindListeners() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.finishWithAnim(EarningsActivity.this);
            }
        });

        // The button only requests the other layout's first page. The layout changes when that
        // result arrives in onEventMainThread, which calls animateSwitch. From week mode it
        // requests month data, since only mode 0 maps to day.
        switchButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showLoading();
                requestData(mode==0 ? 2 : 0, 1);
            }
        });

        // On finger up the list is snapped so one row sits at the top. Returning true keeps the up
        // event from the list itself, while all other actions pass through unhandled.
        dateList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        snapToNearestItem();
                        handled = true;
                        break;
                }

                return handled;
            }
        });
    }

    private void setupAnimator() {
        animator.setInterpolator(new DecelerateInterpolator());
        // Writes each animated value into the summary's top margin and relayouts it. The listener
        // holds the params object summaryParams referred to when this ran, which is why setMode
        // must have run first.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            final RelativeLayout.LayoutParams params = summaryParams;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.topMargin = (int)animation.getAnimatedValue();
                summaryLayout.requestLayout();
            }
        });
    }

    private void animateSwitch(final int mode) {  // mode：0-按月/1-按周/2-按日
        final boolean toMonth = mode == 0;
        // The slide distance comes from the current layout, before setMode changes it. Going to
        // month in a 5-week month, the old topMargin is -itemHeight, so the summary starts 4h - h
        // = 3 * itemHeight lower. Going to day, a 5-week month gives 2h - 5h = -3 * itemHeight, so
        // the summary slides down from above.
        TranslateAnimation animation;
        if (toMonth) {    // 按日-->按月
            animation = new TranslateAnimation(0, 0, itemHeight * 4 + summaryParams.topMargin, 0);   // 日列表的高度：itemHeight * 6 + margin，月列表的高度：itemHeight * 2 + margin
        } else {    // 按月-->按日
            int weekNumInMonth = this.calendar.getActualMaximum(Calendar.WEEK_OF_MONTH);
            int weekListHeight = itemHeight * weekNumInMonth;
            animation = new TranslateAnimation(0, 0, itemHeight * 2 - weekListHeight, 0);
        }
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(250);
        final TranslateAnimation slide = animation;

        // First half of a two-stage flip: it turns the date block to the edge on an accelerating
        // curve, and the content is replaced only when it ends.
        Animation flipAnimation = new FlipAnimation(0, toMonth ? -89.5f : 89.5f, 0.5f, 0.5f, 1, 1, 500, true);
        flipAnimation.setDuration(250);
        flipAnimation.setFillAfter(true);
        flipAnimation.setInterpolator(new AccelerateInterpolator());
        flipAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
                // DO NOTHING
            }

            @Override
            public void onAnimationEnd(Animation a) {
                // setMode runs while the block is edge-on, so the new grid appears as the second
                // half turns it back. Going to day, the second half runs from 270.5 to 360
                // degrees, so the rotation keeps increasing, as in the first half.
                setMode(mode);
                summaryLayout.startAnimation(slide);
                Animation animation = new FlipAnimation(toMonth ? 89.5f : 270.5f, toMonth ? 0 : 360, 0.5f, 0.5f, 1, 1, 500, false);
                animation.setDuration(250);
                animation.setFillAfter(true);
                animation.setInterpolator(new DecelerateInterpolator());
                dateWrap.startAnimation(animation);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
                // DO NOTHING
            }
        });

        dateWrap.startAnimation(flipAnimation);
    }

    private void snapToNearestItem() {
        int index = -1;
        int distance = Integer.MAX_VALUE;
        View targetView = null;
        int height = -1;
        final int n = dateList.getChildCount();

        // Picks the visible child whose top is closest to the list's top edge, by absolute
        // distance; index is its adapter position.
        for (int i = 0; i < n; ++i) {
            View v = dateList.getChildAt(i);
            int top;
            if (v != null && Math.abs(top = v.getTop()) < Math.abs(distance)) {
                targetView = v;
                distance = top;
                index = dateList.getFirstVisiblePosition() + i;
                height = v.getHeight();
            }
        }

        // The row's tag is the DateRowHolder set in getView, whose calendar names the row's month
        // or year.
        if (targetView != null) {
            Calendar calendar = ((DateListAdapter.DateRowHolder)targetView.getTag()).calendar;
            selectedPosition = index;
            dateList.smoothScrollToPositionFromTop(selectedPosition, 0, 200);
            // In day and week modes a row is one month, so the year or month must differ; in month
            // mode a row is one year, so only the year counts. Snapping back onto the same row
            // only scrolls and leaves the selection and data untouched.
            boolean changed = ((mode == 2 || mode == 1) &&
                    (this.calendar.get(Calendar.YEAR) != calendar.get(Calendar.YEAR) ||
                    this.calendar.get(Calendar.MONTH) != calendar.get(Calendar.MONTH))) ||
                    mode == 0 &&
                            this.calendar.get(Calendar.YEAR) != calendar.get(Calendar.YEAR);
            if (!changed) {
                return;
            }

            // The row's calendar object itself becomes the selection and is set to the 1st: the
            // first of that month in day mode, or December 1 of a past year or January 1 of the
            // current year in month mode.
            this.calendar = calendar;
            calendar.set(Calendar.DATE, 1);
            // Week mode becomes day mode when the month changes.
            if (mode == 1) {
                mode = 2;
            }
            dateAdapter.notifyDataSetChanged();
            resetData();

            // Only the latest snap's message is kept. After 200 ms the handler reselects the row
            // and restarts paging, so the new period is loaded once the scroll has settled.
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 200);

            int topMargin = summaryParams.topMargin;
            // The target margin makes the summary follow the snapped row. In day mode the list is
            // 6 * itemHeight + margin tall, so a 5-week row of 5 * itemHeight gives -itemHeight,
            // the same value setMode computes; in month mode a 2-row year gives 0.
            int newTopMargin = height - dateList.getHeight() + margin;
            if (topMargin != newTopMargin) {
                animator.setDuration(250);
                animator.setIntValues(topMargin, newTopMargin);
                animator.start();
            }
        }
    }

    /**
     * Clears the totals and order rows for a newly chosen period. It sends no request, so callers
     * follow it with resetPaging.
     */
    private void resetData() {
        updateDateTitle();
        flowValueView.setText(AppUtils.getString(R.string.earnings_value_waiting));
        earnValueView.setText(AppUtils.getString(R.string.earnings_value_waiting));

        orders.clear();
        orderAdapter.notifyDataSetChanged();
    }

    private void updateDateTitle() {
        if (mode == 2 || mode == 1) {
            titleView.setText(monthFormat.format(calendar.getTime()));
            if (mode == 2) {    // 按日
                dateView.setText(dayOfMonthFormat.format(this.calendar.getTime()));
            } else {
                // The week text runs Monday to Sunday of the selected date's week. With Monday as
                // first day of week, setting DAY_OF_WEEK moves within that week, so Sunday lands
                // six days after Monday.
                Calendar c = weekStartCalendar();
                c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                String start = weekDayFormat.format(c.getTime());
                c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                String end = weekDayFormat.format(c.getTime());
                dateView.setText(start + " - " + end);
            }
        } else {
            titleView.setText(yearFormat.format(this.calendar.getTime()));
            dateView.setText(monthFormat.format(this.calendar.getTime()));
        }
    }

    private void resetPaging() {
        // Zeroing pageNo means the next onLoadMore asks for page 1, and the result check then
        // accepts only page 1.
        pageNo = 0;
        listView.startLoadMore();
    }

    /**
     * Empty because pull-to-refresh is disabled in initState.
     */
    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
        // Requests the page after the last accepted one for the current mode; a result is kept
        // only if it carries exactly that page number.
        requestData(mode, pageNo + 1);
    }

    private void requestData(int mode, int pageNo) {    // mode：0-按月/1-按周/2-按日
        // Month requests send the first of the month, day requests the selected date, and week
        // requests the Monday of the selected week. Any other mode sends nothing.
        if (mode == 0) {
            HttpManager.fetchMonthRevenue(monthStartFormat.format(this.calendar.getTime()), pageNo);
        } else if (mode == 2) {
            HttpManager.fetchDayRevenue(dayFormat.format(this.calendar.getTime()), pageNo);
        } else if (mode == 1) {
            Calendar c = weekStartCalendar();
            c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            HttpManager.fetchWeekRevenue(dayFormat.format(c.getTime()), pageNo);
        }
    }

    private Calendar weekStartCalendar() {
        // Returns a separate copy with the selection's time and first day of week. It does not
        // move to the week's start, so callers set DAY_OF_WEEK themselves and the shared calendar
        // stays unchanged.
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        calendar.setFirstDayOfWeek(this.calendar.getFirstDayOfWeek());
        calendar.setTime(this.calendar.getTime());

        return calendar;
    }

    @Override
    public void onEventMainThread(BusEvent e) {
        // Early returns below skip handleEvent, so dropped results never reach it; handled cases
        // and unknown codes do.
        boolean handled = true;
        switch (e.getCode()) {
            case 66:    // 按月收益
                // A month result while the day or week layout is shown cancels request 51, starts
                // the flip and restarts paging, so this result counts as page 1. mode itself
                // changes only when the first flip half ends.
                if (mode == 2 || mode == 1) {
                    HttpManager.cancelRequest(51);
                    animateSwitch(0);
                    pageNo = 0;
                    orders.clear();
                }

                ProfitModel monthly = (ProfitModel) e.getData();
                Calendar monthlyDate = Calendar.getInstance(Locale.CHINA);
                monthlyDate.setTimeInMillis(monthly.getStartDate());
                // Only the month number is compared with the selection, and the page must be
                // pageNo + 1. With pageNo 2, page 3 is kept and a repeated page 2 is dropped.
                if (calendar.get(Calendar.MONTH) != monthlyDate.get(Calendar.MONTH) ||
                        monthly.getPage().getPageNo() != pageNo + 1) { // 丢弃过期的结果
                    return;
                }
                ++pageNo;

                flowValueView.setText(AppUtils.flexDecimalFormat.format(monthly.getOrderPrice()));
                earnValueView.setText(AppUtils.flexDecimalFormat.format(monthly.getBalanceMoney()));

                if (monthly.getPage().getList() != null) {
                    orders.addAll(monthly.getPage().getList());
                }
                orderAdapter.notifyDataSetChanged();
                // With pageCount 3, accepting page 3 makes lastPage true, and stopLoadMore
                // receives that.
                lastPage = (pageNo >= monthly.getPage().getPageCount());
                listView.stopLoadMore(lastPage);
                break;

            case 67:
                // Codes 67, 69 and 98 show the event's message in a dialog whose button finishes
                // the activity.
                AppUtils.showDialog(this, (String) e.getData(), AppUtils.getString(R.string.alertdialog_got_it), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, null, null, false);
                break;

            case 68:    // 按周收益
                // From month mode a week result cancels request 32 and flips to the week layout;
                // in day mode week results are dropped.
                if (mode == 0) {
                    HttpManager.cancelRequest(32);
                    animateSwitch(1);
                    pageNo = 0;
                    orders.clear();
                } else if (mode == 2) {
                    return;
                }

                ProfitModel weekly = (ProfitModel) e.getData();
                Calendar c = weekStartCalendar();
                c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                Calendar weeklyDate = Calendar.getInstance(Locale.CHINA);
                weeklyDate.setTimeInMillis(weekly.getStartDate());
                // The Monday of the selected week and the result's start date are compared by day
                // of month only.
                if (c.get(Calendar.DATE) != weeklyDate.get(Calendar.DATE) ||
                        weekly.getPage().getPageNo() != pageNo + 1) { // 丢弃过期的结果
                    return;
                }
                ++pageNo;

                flowValueView.setText(AppUtils.flexDecimalFormat.format(weekly.getOrderPrice()));
                earnValueView.setText(AppUtils.flexDecimalFormat.format(weekly.getBalanceMoney()));

                if (weekly.getPage().getList() != null) {
                    orders.addAll(weekly.getPage().getList());
                }
                orderAdapter.notifyDataSetChanged();
                lastPage = (pageNo >= weekly.getPage().getPageCount());
                listView.stopLoadMore(lastPage);
                break;

            case 69:
                AppUtils.showDialog(this, (String) e.getData(), AppUtils.getString(R.string.alertdialog_got_it), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, null, null, false);
                break;

            case 97:    // 按日收益
                // Same as the week case: from month mode it cancels request 32 and flips to the
                // day layout, and in week mode day results are dropped.
                if (mode == 0) {
                    HttpManager.cancelRequest(32);
                    animateSwitch(2);
                    pageNo = 0;
                    orders.clear();
                } else if (mode == 1) {
                    return;
                }

                ProfitModel daily = (ProfitModel) e.getData();
                Calendar dailyDate = Calendar.getInstance(Locale.CHINA);
                dailyDate.setTimeInMillis(daily.getStartDate());
                // Only the day of month of the result's start date is compared with the selected
                // date.
                if (calendar.get(Calendar.DATE) != dailyDate.get(Calendar.DATE) ||
                        daily.getPage().getPageNo() != pageNo + 1) { // 丢弃过期的结果
                    return;
                }
                ++pageNo;

                flowValueView.setText(AppUtils.flexDecimalFormat.format(daily.getOrderPrice()));
                earnValueView.setText(AppUtils.flexDecimalFormat.format(daily.getBalanceMoney()));

                if (daily.getPage().getList() != null) {
                    orders.addAll(daily.getPage().getList());
                }
                orderAdapter.notifyDataSetChanged();
                lastPage = (pageNo >= daily.getPage().getPageCount());
                listView.stopLoadMore(lastPage);
                break;

            case 98:
                AppUtils.showDialog(this, (String) e.getData(), AppUtils.getString(R.string.alertdialog_got_it), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, null, null, false);
                break;

            default:
                handled = false;
        }

        handleEvent(e, handled);
    }

    /**
     * Vertical list of date rows, each a RecyclerView grid. Its mode is inverted from the
     * activity's: 0 is the day grid used by activity modes 1 and 2, 1 is the month grid used by
     * activity mode 0. The constructor and setMode both take the activity's value.
     */
    class DateListAdapter extends BaseAdapter {
        private Context context;
        private int mode;
        private LayoutInflater inflater;
        private final int monthCount;

        public DateListAdapter(Context context, int mode, int monthCount) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.mode = mode == 0 ? 1 : 0;
            this.monthCount = monthCount;
        }

        public void setMode(int mode) {
            this.mode = mode == 0 ? 1 : 0;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // In day mode there is one row per month, ending at the current month. In month mode
            // there is one row per calendar year touched by the last monthCount months, this one
            // included. For example, now in March 2024 minus 11 months is April 2023, giving 2024 -
            // 2023 + 1 = 2 rows; in December 2024 it is January 2024, giving 1 row.
            if (mode == 0) {
                return monthCount;
            } else {
                Calendar now = Calendar.getInstance(Locale.CHINA);
                int nowYear = now.get(Calendar.YEAR);
                now.add(Calendar.MONTH, -(monthCount - 1));
                int startYear = now.get(Calendar.YEAR);
                return nowYear - startYear + 1;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return mode;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);

            DateRowHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_date, parent, false);
                holder = new DateRowHolder();
                holder.recyclerView = (RecyclerView) convertView;
                // Here mode is this adapter's field: seven columns for the weekdays in the day
                // grid, six for twelve months on two rows.
                GridLayoutManager layoutManager = new GridLayoutManager(context, mode==0 ? 7 : 6);
                RecyclerView.Adapter adapter;
                if (viewType == 0) {    // 按日
                    adapter = new DayGridAdapter(context);
                } else {    // 按月
                    adapter = new MonthListAdapter(context, monthCount);
                }
                holder.recyclerView.setLayoutManager(layoutManager);
                holder.recyclerView.setAdapter(adapter);
                convertView.setTag(holder);
            } else {
                holder = (DateRowHolder) convertView.getTag();
            }

            // The last row is the current month; row p goes back count - 1 - p months, so with 12
            // rows, row 9 is two months ago. The date becomes the 1st after the month shift, and
            // the row is as tall as that month's week count.
            if (viewType == 0) {    // 按日
                Calendar calendar = Calendar.getInstance(Locale.CHINA);
                calendar.setFirstDayOfWeek(Calendar.MONDAY);
                if (position < getCount() - 1) {
                    calendar.add(Calendar.MONTH, position - (getCount() - 1));
                }
                calendar.set(Calendar.DATE, 1);
                ((DayGridAdapter)holder.recyclerView.getAdapter()).setMonth(calendar);
                // A new calendar is made on each bind; snapToNearestItem reads it to learn which
                // month the row stands for.
                holder.calendar = calendar;
                int rowHeight = calendar.getActualMaximum(Calendar.WEEK_OF_MONTH) * EarningsActivity.this.itemHeight;
                holder.recyclerView.getLayoutParams().height = rowHeight;
                holder.recyclerView.requestLayout();
                holder.recyclerView.setNestedScrollingEnabled(false);
            } else {    // 按月
                Calendar calendar = Calendar.getInstance(Locale.CHINA);
                calendar.setFirstDayOfWeek(Calendar.MONDAY);
                // Earlier rows hold December of their year and the last row January of the current
                // year. MonthListAdapter uses only the year, while the month becomes the selection
                // after a snap.
                if (position < getCount() - 1) {
                    calendar.add(Calendar.YEAR, position - (getCount() - 1));
                    calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                } else {
                    calendar.set(Calendar.MONTH, Calendar.JANUARY);
                }
                ((MonthListAdapter)holder.recyclerView.getAdapter()).setRange(calendar);
                holder.calendar = calendar;
                holder.recyclerView.getLayoutParams().height = itemHeight * 2;
                holder.recyclerView.requestLayout();
                holder.recyclerView.setNestedScrollingEnabled(false);
            }

            return convertView;
        }

        class DateRowHolder {
            RecyclerView recyclerView;
            Calendar calendar;
        }
    }

    /**
     * Grid of one month, Monday first, with hidden leading and trailing cells. A tap picks a day
     * in day mode and a long press picks its week.
     */
    class DayGridAdapter extends RecyclerView.Adapter<DayGridAdapter.DayHolder> {
        private LayoutInflater inflater;
        private Calendar calendar;

        private int itemCount;
        private int startDay;
        private int endDay;
        private int todayIndex;

        public DayGridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void setMonth(Calendar calendar) {
            this.calendar = calendar;
            itemCount = calendar.getActualMaximum(Calendar.WEEK_OF_MONTH) * 7;
            // Converts DAY_OF_WEEK, Sunday 1 to Saturday 7, into a Monday-first column: Monday 2
            // gives 0, Sunday 1 gives 6. For a 31-day month starting on Wednesday, startDay is 2
            // and endDay is 32.
            startDay = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            endDay = startDay + calendar.getActualMaximum(Calendar.DATE) - 1;
            Calendar now = Calendar.getInstance(Locale.CHINA);
            // In the current month days after today are disabled; for earlier months todayIndex is
            // endDay, so every day is enabled. Today being the 15th of a month starting Wednesday
            // gives index 16.
            if (calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                    calendar.get(Calendar.MONTH) == now.get(Calendar.MONTH)) {
                todayIndex = startDay + now.get(Calendar.DATE) - 1;
            } else {
                todayIndex = endDay;
            }

            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        @Override
        public DayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_date_item, parent, false);
            return new DayHolder(view);
        }

        @Override
        public void onBindViewHolder(DayHolder holder, int position) {
            // Holders are recycled, so backgrounds and listeners are cleared on every bind before
            // this cell sets its own.
            holder.container.setBackground(null);
            holder.dayText.setBackground(null);
            holder.dayText.setOnClickListener(null);
            holder.dayText.setOnLongClickListener(null);
            if (position < startDay || position > endDay) {
                holder.container.setVisibility(View.GONE);
            } else {
                holder.container.setVisibility(View.VISIBLE);
                holder.day = position - startDay + 1;
                holder.dayText.setText(holder.day + "");
                if (position <= todayIndex) {   // 未来的日期置灰，不接受点击
                    // The selected date is drawn in orange on the chosen-date image; week mode
                    // later clears this inside the selected week.
                    if (calendar.get(Calendar.YEAR) == EarningsActivity.this.calendar.get(Calendar.YEAR) &&
                            calendar.get(Calendar.MONTH) == EarningsActivity.this.calendar.get(Calendar.MONTH) &&
                            holder.day == EarningsActivity.this.calendar.get(Calendar.DATE)) {
                        holder.dayText.setTextColor(Color.parseColor(AppUtils.getString(R.color.theme_orange)));
                        holder.dayText.setBackgroundResource(R.mipmap.date_choose);
                    } else {
                        holder.dayText.setTextColor(Color.WHITE);
                        holder.dayText.setBackground(null);
                    }

                    holder.dayText.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            // Acts only when this grid shows the selected month, compared by month
                            // number. Taps in other rows do nothing until the list is snapped
                            // there. The grid's calendar becomes the selection, so setting its
                            // date moves the selection.
                            if (calendar.get(Calendar.MONTH) == EarningsActivity.this.calendar.get(Calendar.MONTH)) {
                                calendar.set(Calendar.DATE, holder.day);
                                EarningsActivity.this.calendar = calendar;
                                mode = 2;
                                notifyDataSetChanged();
                                resetData();
                                resetPaging();
                            }
                        }
                    });

                    holder.dayText.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Picks the same date in week mode. Returning false when the month
                            // differs leaves the press unconsumed.
                            if (calendar.get(Calendar.MONTH) == EarningsActivity.this.calendar.get(Calendar.MONTH)) {
                                calendar.set(Calendar.DATE, holder.day);
                                EarningsActivity.this.calendar = calendar;
                                mode = 1;
                                notifyDataSetChanged();
                                resetData();
                                resetPaging();
                            } else {
                                return false;
                            }
                            return true;
                        }
                    });
                } else {
                    holder.dayText.setTextColor(Color.parseColor(AppUtils.getString(R.color.light_alpah_white)));
                }
            }

			// 显示邻近月份的日子
			if (mode == 1 &&    // 按周
                    calendar.get(Calendar.YEAR) == EarningsActivity.this.calendar.get(Calendar.YEAR) &&
					calendar.get(Calendar.MONTH) == EarningsActivity.this.calendar.get(Calendar.MONTH)) {
				// The selected date is in the first row when date plus startDay is at most 7, for
				// example startDay 2 and the 3rd give 5. Adding 1 - D - (startDay - position) to
				// date D lands startDay - position days before the 1st.
				if (position < startDay && EarningsActivity.this.calendar.get(Calendar.DATE) + startDay <= 7) {
				    // 如果所点的周包含有之前的邻近月份的日子，则显示
					holder.container.setVisibility(View.VISIBLE);
					Calendar c = weekStartCalendar();
					int day = 1 - EarningsActivity.this.calendar.get(Calendar.DATE) - (startDay - position);
					c.add(Calendar.DATE, day);
					holder.dayText.setText(c.get(Calendar.DATE) + "");
					holder.dayText.setTextColor(Color.parseColor(AppUtils.getString(R.color.light_alpah_white)));
				} else if (position > endDay && itemCount - startDay - EarningsActivity.this.calendar.get(Calendar.DATE) < 7) {
				    // 如果所点的周包含有之后的邻近月份的日子，则显示
					holder.container.setVisibility(View.VISIBLE);
					// The last row holds the selected date when fewer than 7 cells follow its
					// index: itemCount 35, startDay 2 and the 30th leave 3. Trailing cells count
					// the next month from 1, since endDay + 1 is its first day.
					int day = position - endDay;
					holder.dayText.setText(day + "");
					holder.dayText.setTextColor(Color.parseColor(AppUtils.getString(R.color.light_alpah_white)));
				}

                // 为所选的周显示背景
                if (position < startDay) {
					// Leading cells belong to the selected week only when it is week 1; the first
					// column gets the start piece and the rest a plain fill.
					if (EarningsActivity.this.calendar.get(Calendar.WEEK_OF_MONTH) == 1) {
						if (position == 0) {
							holder.container.setBackgroundResource(R.drawable.date_choose_week_start);
                        } else {
							holder.container.setBackgroundColor(Color.parseColor(AppUtils.getString(R.color.light_light_alpah_white)));
                        }
                    }
                } else if (position > endDay) {
					// Trailing cells are marked only when the selected week is the month's last,
					// with the end piece on the final cell.
					if (EarningsActivity.this.calendar.get(Calendar.WEEK_OF_MONTH) ==
                            calendar.getActualMaximum(Calendar.WEEK_OF_MONTH)) {
						if (position == itemCount - 1) {
							holder.container.setBackgroundResource(R.drawable.date_choose_week_end);
                        } else {
							holder.container.setBackgroundColor(Color.parseColor(AppUtils.getString(R.color.light_light_alpah_white)));
                        }
                    }
				} else {
                    // A copy set to this cell's day tells whether it shares the selected week.
                    // Inside that week the selected day loses its orange highlight, and Monday and
                    // Sunday get the start and end pieces.
                    Calendar c = weekStartCalendar();
                    c.set(Calendar.DATE, holder.day);
					if (c.get(Calendar.WEEK_OF_MONTH) == EarningsActivity.this.calendar.get(Calendar.WEEK_OF_MONTH)) {
						if (holder.day == EarningsActivity.this.calendar.get(Calendar.DATE)) {
							holder.dayText.setTextColor(Color.WHITE);
							holder.dayText.setBackground(null);
						}

						if (c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {   // 首天
							holder.container.setBackgroundResource(R.drawable.date_choose_week_start);
						} else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {    // 末天
							holder.container.setBackgroundResource(R.drawable.date_choose_week_end);
                        } else {
							holder.container.setBackgroundColor(Color.parseColor(AppUtils.getString(R.color.light_light_alpah_white)));
                        }
                    }
				}
			}
        }

        /**
         * container is the item's root view, hidden for cells outside the month; day is the day of
         * month bound to this cell and read by the click listeners.
         */
        class DayHolder extends RecyclerView.ViewHolder {
            TextView dayText;
            FrameLayout container;
            int day;

            public DayHolder(View itemView) {
                super(itemView);
                container = (FrameLayout)itemView;
                dayText = (TextView) itemView.findViewById(R.id.date);
            }
        }
    }

    /**
     * Twelve-cell grid for one year; only months inside the last monthsBack months, this one
     * included, can be clicked.
     */
    class MonthListAdapter extends RecyclerView.Adapter<MonthListAdapter.MonthHolder> {
        private LayoutInflater inflater;
        public Calendar calendar;

        private final int monthsBack;   // 可选的月份范围（包括本月在内向前多少个月）
        private int monthCount;
        private int startMonth;
        private int endMonth;


        public MonthListAdapter(Context context, int monthsBack) {
            inflater = LayoutInflater.from(context);
            this.monthsBack = monthsBack;
        }

        public void setRange(Calendar calendar) {
            this.calendar = calendar;
            monthCount = 12;

            // With now in March 2024 and monthsBack 12, the start is April 2023: the 2023 row
            // enables indices 3 to 11 and the 2024 row 0 to 2. The local startMonth shadows the
            // field, hence this.startMonth below.
            Calendar now = Calendar.getInstance(Locale.CHINA);
            int nowYear = now.get(Calendar.YEAR);
            int nowMonth = now.get(Calendar.MONTH);

            now.add(Calendar.MONTH, -(monthsBack - 1));
            int startYear = now.get(Calendar.YEAR);
            int startMonth = now.get(Calendar.MONTH);

            this.startMonth = 0;
            this.endMonth = monthCount - 1;
            if (calendar.get(Calendar.YEAR) == startYear) {
                this.startMonth = startMonth;
            }
            if (calendar.get(Calendar.YEAR) == nowYear) {
                endMonth = nowMonth;
            }

            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return monthCount;
        }

        @Override
        public MonthHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_date_item, parent, false);
            return new MonthHolder(view);
        }

        @Override
        public void onBindViewHolder(MonthHolder holder, int position) {
            holder.position = position;
            holder.dateText.setText(holder.position + 1 + AppUtils.getString(R.string.earnings_month_unit));
            if (holder.position < startMonth || holder.position > endMonth) {   // 超出可选范围的月份置灰，不接受点击
                holder.dateText.setTextColor(Color.parseColor(AppUtils.getString(R.color.light_alpah_white)));
                holder.dateText.setBackground(null);
                holder.dateText.setOnClickListener(null);
            } else {
                if (calendar.get(Calendar.YEAR) == EarningsActivity.this.calendar.get(Calendar.YEAR) &&
                        holder.position == EarningsActivity.this.calendar.get(Calendar.MONTH)) {
                    holder.dateText.setTextColor(Color.parseColor(AppUtils.getString(R.color.theme_orange)));
                    holder.dateText.setBackgroundResource(R.mipmap.date_choose);
                } else {
                    holder.dateText.setTextColor(Color.WHITE);
                    holder.dateText.setBackground(null);
                }

                holder.dateText.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // Acts only in the row of the selected year; other rows must be snapped to
                        // first. MONTH and DATE are both set before the next read, so a 31st
                        // cannot roll a shorter month into the next one.
                        if (calendar.get(Calendar.YEAR) == EarningsActivity.this.calendar.get(Calendar.YEAR)) {
                            calendar.set(Calendar.MONTH, holder.position);
                            calendar.set(Calendar.DATE, 1);
                            EarningsActivity.this.calendar = calendar;
                            notifyDataSetChanged();
                            resetData();
                            resetPaging();
                        }
                    }
                });
            }
        }

        class MonthHolder extends RecyclerView.ViewHolder {
            TextView dateText;
            int position;

            public MonthHolder(View itemView) {
                super(itemView);
                dateText = (TextView) itemView.findViewById(R.id.date);
            }
        }
    }

    /**
     * Shows orders; getItem and getItemId return placeholders, and rows are read straight from
     * orders.
     */
    class OrderListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public OrderListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return orders.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            OrderItemHolder holder;
            if(convertView == null){
                holder = new OrderItemHolder();
                convertView = inflater.inflate(R.layout.item_income, parent, false);
                holder.avatar = (ImageView) convertView.findViewById(R.id.head);
                holder.typeAndUser = (TextView) convertView.findViewById(R.id.type_and_username);
                holder.flow = (TextView) convertView.findViewById(R.id.flow);
                holder.address = (TextView) convertView.findViewById(R.id.address);
                holder.earn = (TextView) convertView.findViewById(R.id.earn);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                convertView.setTag(holder);
            }else{
                holder = (OrderItemHolder) convertView.getTag();
            }

            ProfitOrder order = orders.get(position);
            final int orderId = order.getId();
            // The listener is replaced on each bind, so a recycled row opens the order it now
            // shows.
            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    Intent intent = new Intent(EarningsActivity.this, OrderDetailActivity.class);
                    intent.putExtra("orderId", orderId);
                    AppUtils.startActivity(EarningsActivity.this, intent);
                }
            });

            MyApp.loadImage(holder.avatar, order.getAccountImg(), R.mipmap.head);
            holder.typeAndUser.setText(order.getType() + "-" + order.getAccountUsername());
            holder.flow.setText(order.getOrderPrice());
            holder.address.setText(order.getAddress());
            holder.earn.setText(order.getBalanceMoney());
            holder.time.setText(order.getReserveDate());

            return convertView;
        }

        class OrderItemHolder {
            ImageView avatar;
            TextView typeAndUser;
            TextView flow;
            TextView address;
            TextView earn;
            TextView time;
        }
    }
}
