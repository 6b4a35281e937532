/*
 * Shows revenue totals and a paged list of profit orders for today, this week or this month,
 * filtered by the "orderType" intent extra when it is given. onCreate and each date-popup choice
 * reset pageNo to 0 and call loadData, which records requestedRange and asks HttpManager for page
 * 1. Results come back later as bus events in onEventMainThread. A page is applied only if it
 * belongs to requestedRange and is exactly pageNo + 1; applying it advances pageNo, sets rangeType
 * and fills the shared orders list that OrderAdapter renders. Reaching the list end calls
 * onLoadMore for the next page of the range last applied.
 */
package com.belderen.sdkx4b.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.dialog.IncomeDateChoicePopup;
import com.belderen.sdkx4b.model.ProfitModel;
import com.belderen.sdkx4b.model.ProfitOrder;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.ThrottledClickListener;
import com.belderen.sdkx4b.widget.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 门店/上门页面
 */
public class IncomeActivity extends EventActivity implements XListView.RefreshListener {

    /**
     * Gives year-month-day text, used for today's request and for the Monday that starts the
     * current week.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The day part is a literal 01, so any moment formats as the first day of its month.
     */
    private final SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM-01");
    private TextView titleView;
    private TextView flowView;
    private TextView earnView;
    private View calendarButton;
    private TextView dateValueView;
    private View chooseDateLayout;
    private IncomeDateChoicePopup datePopup;
    private XListView orderList;
    /**
     * Rows rendered by OrderAdapter; cleared when page 1 of a range is applied and extended by
     * later pages.
     */
    private List<ProfitOrder> orders;
    private OrderAdapter orderAdapter;
    /**
     * 0 上门订单 1 门店订单
     */
    private int orderType;
    /**
     * Last page applied for the current range; 0 means none yet, so the next accepted page must be
     * 1.
     */
    private int pageNo;
    /**
     * Becomes true once pageNo reaches the server's page count, and is passed to stopLoadMore.
     */
    private boolean noMore;
    /**
     * Range of the last applied result (0 month, 1 week, 2 today). It stays -1 until the first
     * page arrives, which keeps onLoadMore idle and is what EarningsActivity receives before then.
     */
    private int rangeType = -1;
    /**
     * Range of the latest request; only responses for it are applied.
     */
    private int requestedRange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_income);
        // -1 when the extra is absent; loadData then sends the requests without an order type, and
        // initData leaves the title as laid out.
        orderType = getIntent().getIntExtra("orderType", -1);
        initViews();
        initData();
        initListeners();
        // The screen starts on today's range (code 2) from page 1.
        pageNo = 0;
        showLoading();
        loadData(2, 1);
    }


    private void initViews() {
        titleView = (TextView) findViewById(R.id.title);
        calendarButton = findViewById(R.id.calendar);
        flowView = (TextView) findViewById(R.id.value_flow);
        earnView = (TextView) findViewById(R.id.value_earn);
        chooseDateLayout = findViewById(R.id.choose_date_layout);
        dateValueView = (TextView) findViewById(R.id.choose_date_value);
        orderList = (XListView) findViewById(R.id.income_list);
    }

    private void initData() {
        if (orderType == 0) {
            titleView.setText("上门订单");
        } else if (orderType == 1) {
            titleView.setText("门店订单");
        }

        // Each choice restarts at page 1 with its range code: today 2, week 1, month 0.
        datePopup = new IncomeDateChoicePopup(this, new IncomeDateChoicePopup.OnDateChoiceListener() {
            @Override
            public void onToday() {
                // Resetting to 0 makes the new range's page 1 replace the list, and any late page
                // of the previous range fails the range check.
                pageNo = 0;
                showLoading();
                loadData(2, 1);
            }

            @Override
            public void onWeek() {
                pageNo = 0;
                showLoading();
                loadData(1, 1);
            }

            @Override
            public void onMonth() {
                pageNo = 0;
                showLoading();
                loadData(0, 1);
            }
        });
        orders = new ArrayList<>();

        // Only load-more at the list end is used; pull to refresh is off, which is why onRefresh
        // is empty.
        orderList.setPullRefreshEnable(false);
        orderList.setNoMoreHintId(R.string.xlistview_footer_hint_nomore_profit);
        orderList.setPullLoadConfig(true, true);
        orderList.setXListViewListener(this);
        orderAdapter = new OrderAdapter(this);
        orderList.setAdapter(orderAdapter);
    }

    private void initListeners() {
        findViewById(R.id.back).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });

        chooseDateLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                datePopup.showAsDropDown(chooseDateLayout, 0, 0);
            }
        });

        calendarButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Intent intent = new Intent(IncomeActivity.this, EarningsActivity.class);
                // Passes the range last applied, or -1 if no page has arrived yet.
                intent.putExtra("type", rangeType);
                AppUtils.startActivity(IncomeActivity.this, intent);
            }
        });

    }


    /**
     * Maps range codes to requests: 0 sends the first of the current month, 2 sends today's date
     * and 1 sends the Monday of this week. Any other code sends nothing but still overwrites
     * requestedRange.
     */
    private void loadData(int rangeType, int pageNo) {
        // Set before sending, so onEventMainThread drops any response still in flight from an
        // earlier range.
        requestedRange = rangeType;
        if (rangeType == 0) {
            if (orderType != -1) {
                HttpManager.fetchMonthRevenueByOrderType(orderType, monthFormat.format(System.currentTimeMillis()), pageNo);
            } else {
                HttpManager.fetchMonthRevenue(monthFormat.format(System.currentTimeMillis()), pageNo);
            }
        } else if (rangeType == 2) {
            if (orderType != -1) {
                HttpManager.fetchDayRevenueByOrderType(orderType, dayFormat.format(System.currentTimeMillis()), pageNo);
            } else {
                HttpManager.fetchDayRevenue(dayFormat.format(System.currentTimeMillis()), pageNo);
            }
        } else if (rangeType == 1) {
            Calendar calendar = Calendar
                    .getInstance(Locale.CHINA);
            // With Monday as the first day, setting DAY_OF_WEEK to Monday moves to this week's
            // Monday; on a Sunday it yields the Monday six days earlier, not the next one.
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            if (orderType != -1) {
                HttpManager.fetchWeekRevenueByOrderType(orderType, dayFormat.format(calendar.getTime()), pageNo);
            } else {
                HttpManager.fetchWeekRevenue(dayFormat.format(calendar.getTime()), pageNo);
            }
        }
    }

    @Override
    public void onRefresh() {
    }

    /**
     * Asks for the page after the last applied one; before any page has arrived rangeType is -1
     * and nothing is sent.
     */
    @Override
    public void onLoadMore() {
        if (rangeType != -1) {
            loadData(rangeType, pageNo + 1);
        }
    }

    @Override
    public void onEventMainThread(BusEvent event) {
        // Events that arrive while isResumed is false are dropped without reaching handleEvent, so
        // their pages are never applied.
        if (!isResumed) {
            return;
        }

        boolean handled = true;
        switch (event.getCode()) {

            // Month page. The range and pageNo fields change only after the checks below pass.
            case 66: {
                ProfitModel data = (ProfitModel) event.getData();
                // Only the page right after the last applied one, of the range last requested, is
                // taken. A duplicate, or a page of another range, returns here without reaching
                // handleEvent.
                if (requestedRange == 0 && data.getPage().getPageNo() == pageNo + 1) {
                    rangeType = 0;
                    pageNo++;
                    flowView.setText(AppUtils.twoDecimalFormat.format(data.getOrderPrice()));
                    earnView.setText(AppUtils.twoDecimalFormat.format(data.getBalanceMoney()));
                    dateValueView.setText("本月");
                    // Page 1 replaces the list; later pages append to it.
                    if (pageNo == 1) {
                        orders.clear();
                    }
                    if (data.getPage().getList() != null) {
                        orders.addAll(data.getPage().getList());
                    }
                    orderAdapter.notifyDataSetChanged();
                    // Example: with pageCount 3, noMore is false after pages 1 and 2 and true
                    // after page 3. A count of 0 marks page 1 as the last.
                    noMore = pageNo >= data.getPage().getPageCount();
                    orderList.stopLoadMore(noMore);
                    break;
                }
                // 非当前请求的页，忽略
                return;
            }
            // The month request failed: the message is shown with one button that closes the
            // screen.
            case 67: {
                AppUtils.showDialog(this, (String) event.getData(), AppUtils.getString(R.string.alertdialog_got_it), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IncomeActivity.this.finish();
                    }
                }, null, null, false);
                break;
            }
            // Week page, accepted under the same rule as the month page.
            case 68: {
                ProfitModel data = (ProfitModel) event.getData();
                if (requestedRange == 1 && data.getPage().getPageNo() == pageNo + 1) {
                    rangeType = 1;
                    pageNo++;
                    dateValueView.setText("本周");
                    flowView.setText(AppUtils.twoDecimalFormat.format(data.getOrderPrice()));
                    earnView.setText(AppUtils.twoDecimalFormat.format(data.getBalanceMoney()));
                    if (pageNo == 1) {
                        orders.clear();
                    }
                    if (data.getPage().getList() != null) {
                        orders.addAll(data.getPage().getList());
                    }
                    orderAdapter.notifyDataSetChanged();
                    noMore = pageNo >= data.getPage().getPageCount();
                    orderList.stopLoadMore(noMore);
                    break;
                }
                return;
            }
            case 69: {
                AppUtils.showDialog(this, (String) event.getData(), AppUtils.getString(R.string.alertdialog_got_it), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IncomeActivity.this.finish();
                    }
                }, null, null, false);
                break;
            }
            // Today's page, accepted under the same rule as the month page.
            case 97: {
                ProfitModel data = (ProfitModel) event.getData();
                if (requestedRange == 2 && data.getPage().getPageNo() == pageNo + 1) {
                    rangeType = 2;
                    pageNo++;
                    flowView.setText(AppUtils.twoDecimalFormat.format(data.getOrderPrice()));
                    earnView.setText(AppUtils.twoDecimalFormat.format(data.getBalanceMoney()));
                    dateValueView.setText("今日");
                    if (pageNo == 1) {
                        orders.clear();
                    }
                    if (data.getPage().getList() != null) {
                        orders.addAll(data.getPage().getList());
                    }
                    orderAdapter.notifyDataSetChanged();
                    noMore = pageNo >= data.getPage().getPageCount();
                    orderList.stopLoadMore(noMore);
                    break;
                }
                return;
            }
            case 98: {
                AppUtils.showDialog(this, (String) event.getData(), AppUtils.getString(R.string.alertdialog_got_it), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IncomeActivity.this.finish();
                    }
                }, null, null, false);
                break;
            }

            default:
                handled = false;
                break;
        }
        // handled tells handleEvent whether one of the codes above took the event; rejected pages
        // have already returned before this call.
        handleEvent(event, handled);

    }

    /**
     * Reads orders by position. getItem returns null and getItemId returns 0, so callers must not
     * rely on them.
     */
    class OrderAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public OrderAdapter(Context context) {
            inflater = LayoutInflater.from(context);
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
            ViewHolder holder;
            // A new row inflates once and keeps its views in a ViewHolder tag; recycled rows reuse
            // that holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_income, parent, false);
                holder.icon = (ImageView) convertView.findViewById(R.id.head);
                holder.titleText = (TextView) convertView.findViewById(R.id.type_and_username);
                holder.flowText = (TextView) convertView.findViewById(R.id.flow);
                holder.addressText = (TextView) convertView.findViewById(R.id.address);
                holder.earnText = (TextView) convertView.findViewById(R.id.earn);
                holder.timeText = (TextView) convertView.findViewById(R.id.time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final ProfitOrder order = orders.get(position);
            final int orderId = order.getId();
            // The listener is set again on every bind, so a recycled row opens the order it now
            // shows.
            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    Intent intent = new Intent(IncomeActivity.this, OrderDetailActivity.class);
                    intent.putExtra("orderId", orderId);
                    AppUtils.startActivity(IncomeActivity.this, intent);
                }
            });

            MyApp.loadImage(holder.icon, order.getAccountImg(), R.mipmap.head);
            // The title joins the order type and user name with a hyphen.
            holder.titleText.setText(order.getType() + "-" + order.getAccountUsername());
            holder.flowText.setText(order.getOrderPrice());
            holder.addressText.setText(order.getAddress());
            holder.earnText.setText(order.getBalanceMoney());
            holder.timeText.setText(order.getReserveDate());

            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView titleText;
            TextView flowText;
            TextView addressText;
            TextView earnText;
            TextView timeText;
        }


    }
}
