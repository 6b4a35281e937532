/*
 * Shows one month of rewards: a row of per-day sums with a month total, plus a list of reward
 * records fetched page by page through load-more. loadMonth resets all shown state and sends two
 * HttpManager requests. Their replies come back as bus events to onEventMainThread, which checks
 * them against the current year, month and pageNo before touching any view. The adapter reads the
 * rewards list directly, so every change to that list is followed by notifyDataSetChanged.
 * Choosing a month in the dialog simply calls loadMonth again.
 */
package com.belderen.sdkx4b.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.dialog.MonthChooseDialog;
import com.belderen.sdkx4b.model.QueryRewardModel;
import com.belderen.sdkx4b.model.QueryRewardSumModel;
import com.belderen.sdkx4b.model.Reward;
import com.belderen.sdkx4b.model.RewardSum;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.ThrottledClickListener;
import com.belderen.sdkx4b.widget.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 奖励：选定月份（不晚于本月）的每日奖励合计，以及分页的奖励记录
 */
public class RewardActivity extends EventActivity implements XListView.RefreshListener {

    /**
     * Formats payDate for each row. It uses the default locale and is only used from getView on
     * the main thread.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm");
    private TextView monthView;
    private TextView monthTotalView;
    private LinearLayout daySumLayout;
    private XListView rewardList;
    private RewardAdapter adapter;
    private MonthChooseDialog monthDialog;
    /**
     * Backing list of the adapter. loadMonth clears it, and only page replies add to it.
     */
    private List<Reward> rewards = new ArrayList<>();
    private int year;
    /**
     * 1 to 12.
     */
    private int month;
    /**
     * Last page applied to the list, 1-based; 0 means none yet, so only a page 1 is taken next.
     */
    private int pageNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward);
        pageName = "jiangli";

        ((TextView) findViewById(R.id.title)).setText(AppUtils.getString(R.string.title_activity_reward));
        monthView = (TextView) findViewById(R.id.month);
        monthTotalView = (TextView) findViewById(R.id.month_total);
        daySumLayout = (LinearLayout) findViewById(R.id.day_sum_layout);
        rewardList = (XListView) findViewById(R.id.reward_list);

        // Only load-more paging is used; onRefresh does nothing.
        rewardList.setPullRefreshEnable(false);
        rewardList.setPullLoadConfig(true, true);
        rewardList.setXListViewListener(this);
        adapter = new RewardAdapter(this);
        rewardList.setAdapter(adapter);

        // The chosen month goes straight to loadMonth, which throws away what is on screen.
        monthDialog = new MonthChooseDialog(this).build()
                .setOnMonthChosenListener(new MonthChooseDialog.OnMonthChosenListener() {
                    @Override
                    public void onMonthChosen(int year, int month) {
                        loadMonth(year, month);
                    }
                });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.finishWithAnim(RewardActivity.this);
            }
        });
        monthView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                monthDialog.show();
            }
        });

        // Calendar.MONTH is 0-based, so adding 1 gives the 1 to 12 value that month holds. The
        // first load is always the current month.
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        loadMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
    }

    /**
     * Clears the screen and asks for the month's daily sums (127/128) and its first page (129/130).
     */
    private void loadMonth(int year, int month) {
        this.year = year;
        this.month = month;
        // Resetting pageNo before the requests go out makes page 1 the only page the 129 handler
        // will accept next.
        pageNo = 0;
        monthView.setText(AppUtils.formatString(R.string.reward_month, year, month));
        monthTotalView.setText("");
        daySumLayout.removeAllViews();
        rewards.clear();
        // Tells the list now that the rows are gone, rather than when the first page arrives, so
        // old records are never shown under the new month.
        adapter.notifyDataSetChanged();
        showLoading();
        // The two requests are independent: the sums fill daySumLayout and the page fills the
        // list.
        HttpManager.fetchMonthlyProfit(year, month);
        HttpManager.fetchMonthlyProfitPaged(year, month, 1);
    }

    /**
     * Adds one cell per RewardSum in list order and adds each sum to the month total. For example,
     * days of 12.5 and 7.5 give a total of 20, shown with two decimals.
     */
    private void showDaySums(List<RewardSum> daySums) {
        float total = 0;
        LayoutInflater inflater = LayoutInflater.from(this);
        for (RewardSum daySum : daySums) {
            total += daySum.getRewardSum();
            // Passing attachToRoot as false lets the cell take daySumLayout's layout params; the
            // addView call below then attaches it.
            View cell = inflater.inflate(R.layout.item_reward_day, daySumLayout, false);
            ((TextView) cell.findViewById(R.id.day)).setText(
                    AppUtils.formatString(R.string.reward_day, daySum.getDayInMonth()));
            ((TextView) cell.findViewById(R.id.sum)).setText(AppUtils.flexDecimalFormat.format(daySum.getRewardSum()));
            ((TextView) cell.findViewById(R.id.count)).setText(
                    AppUtils.formatString(R.string.reward_day_count, daySum.getRewardCount()));
            daySumLayout.addView(cell);
        }
        monthTotalView.setText(AppUtils.formatString(R.string.reward_month_total, AppUtils.twoDecimalFormat.format(total)));
    }

    /**
     * Left empty because pull-to-refresh is turned off in onCreate.
     */
    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
        // pageNo moves on only when a reply is applied. A second load-more before the reply
        // therefore asks for the same page again, and the duplicate reply is dropped.
        HttpManager.fetchMonthlyProfitPaged(year, month, pageNo + 1);
    }

    @Override
    public void onEventMainThread(BusEvent event) {
        boolean handled = true;
        switch (event.getCode()) {
            case 127: {
                QueryRewardSumModel model = (QueryRewardSumModel) event.getData();
                // Sums of a month no longer shown are dropped.
                if (model.getYear() != year || model.getMonth() != month) {
                    // Returning here skips the handleEvent call at the end, which every other path
                    // reaches.
                    return;
                }
                // A null list leaves the cleared cells and the blank total as they are.
                if (model.getList() != null) {
                    showDaySums(model.getList());
                }
                break;
            }
            case 129: {
                QueryRewardModel model = (QueryRewardModel) event.getData();
                // Only the page right after the last applied one is taken.
                if (model.getPageNo() != pageNo + 1) {
                    return;
                }
                // Advances even when the page's list is null, so an empty page still counts as
                // applied.
                pageNo++;
                if (model.getList() != null) {
                    rewards.addAll(model.getList());
                }
                adapter.notifyDataSetChanged();
                // Passes true once the applied page reaches pageCount, for example page 3 of 3. A
                // pageCount of 0 gives true after page 1.
                rewardList.stopLoadMore(pageNo >= model.getPageCount());
                break;
            }
            case 128:
            case 130:
                // Both failure codes call stopLoadMore(false) and show the same toast, whichever
                // request failed. pageNo is unchanged, so the next load-more asks for the same
                // page again.
                rewardList.stopLoadMore(false);
                AppUtils.showCenterToast(R.string.data_obtain_fail);
                break;
            default:
                handled = false;
                break;
        }
        // handled is false only for codes this screen does not know, that is, anything other than
        // 127 to 130.
        handleEvent(event, handled);
    }

    class RewardAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public RewardAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return rewards.size();
        }

        @Override
        public Object getItem(int position) {
            return rewards.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position is used as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The views of a new row are found once and kept in a ViewHolder tag, and recycled
            // rows reuse them. Every field below must therefore be set on each call.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_reward, parent, false);
                holder.head = (ImageView) convertView.findViewById(R.id.head);
                holder.phoneText = (TextView) convertView.findViewById(R.id.phone);
                holder.rewardText = (TextView) convertView.findViewById(R.id.reward);
                holder.typeText = (TextView) convertView.findViewById(R.id.type);
                holder.timeText = (TextView) convertView.findViewById(R.id.time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Each row is filled again from its own reward. Any orderType other than 0 gets the
            // store text, not only 1.
            Reward reward = rewards.get(position);
            MyApp.loadImage(holder.head, reward.getHeadImage(), R.mipmap.head);
            holder.phoneText.setText(reward.getCustomerPhone());
            holder.rewardText.setText(AppUtils.twoDecimalFormat.format(reward.getReward()));
            // 0 上门订单 1 门店订单
            holder.typeText.setText(reward.getOrderType() == 0 ? R.string.reward_type_door : R.string.reward_type_store);
            // payDate is taken as milliseconds.
            holder.timeText.setText(timeFormat.format(reward.getPayDate()));
            return convertView;
        }

        class ViewHolder {
            ImageView head;
            TextView phoneText;
            TextView rewardText;
            TextView typeText;
            TextView timeText;
        }
    }
}
