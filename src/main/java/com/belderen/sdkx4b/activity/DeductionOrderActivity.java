/*
 * Lists deduction orders page by page in an XListView, split into an underway section and a
 * completed section, and starts a payment request when an order row is tapped. Requests go out
 * through HttpManager, and their results come back as BusEvent codes in onEventMainThread. Code 82
 * carries a page of orders and code 84 carries the payment detail for the tapped order. The first
 * load, pull-to-refresh and load-more all call fetchDeductionList, and currentPage keeps pages
 * appended strictly in order. OrderAdapter turns the flat orders list into rows with up to two
 * section headers, and shares its completedStart field with the click handler for mapping
 * positions back to orders.
 */
package com.belderen.sdkx4b.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.model.OrderModel;
import com.belderen.sdkx4b.model.QueryOrder;
import com.belderen.sdkx4b.model.QueryOrdersModel;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.ThrottledItemClickListener;
import com.belderen.sdkx4b.widget.XListView;

import java.util.ArrayList;
import java.util.List;

public class DeductionOrderActivity extends EventActivity implements XListView.RefreshListener {

    /**
     * True from the moment a page-1 fetch is sent until a page-1 or null result arrives; while it
     * is true, that result replaces the list instead of being appended to it.
     */
    private boolean isRefreshing;
    /**
     * Number of pages already appended; 0 means the list is empty, and only a result for page
     * currentPage + 1 is accepted.
     */
    private int currentPage = 0;
    private boolean isLastPage;
    private XListView listView;
    /**
     * Raw orders in server order; the adapter treats them as a run of underway orders (state "0")
     * followed by completed ones (state "1").
     */
    private List<QueryOrder> orders;
    private OrderAdapter adapter;

    /**
     * Set on a row tap and read back when the code 84 result arrives, which is then stamped with
     * this id.
     */
    private int selectedOrderId;
    /**
     * False for an underway row and true for a completed row; forwarded to OrderDetailActivity as
     * hasDeductionOrderPay.
     */
    private boolean isDeductionPaid;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deduction_order);
        pageName = "dianchihuishoudingdan";

        initListView();
        setupList();

        setupBackButton();

        //布局结束后加载第一页数据
        isRefreshing = true;
        // isRefreshing is set before this first fetch, so the page-1 result resets currentPage and
        // clears orders exactly as a pull-to-refresh would.
        showLoading();
        HttpManager.fetchDeductionList(1);
    }

    private void initListView() {
        listView = (XListView) findViewById(R.id.x_listview);
    }

    private void setupList() {
        ((TextView) findViewById(R.id.title)).setText(
                AppUtils.getString(R.string.title_activity_deduction_order));
        orders = new ArrayList<>();
        listView.setPullLoadConfig(true, false);
        listView.setNoMoreHintId(R.string.xlistview_footer_hint_nomore_order);
        listView.setXListViewListener(this);
        adapter = new OrderAdapter(this);
        listView.setOnItemClickListener(new ThrottledItemClickListener() {
            @Override
            public void onThrottledItemClick(AdapterView<?> parent, View view, int position,
                                             long id) {
                // Section headers (types 0 and 2) scroll themselves to the top of the list; order
                // rows start a payment request.
                int viewType = adapter.getItemViewType(position);
                if (viewType == 0 || viewType == 2) {
                    listView.smoothScrollToPositionFromTop(
                            listView.getHeaderViewsCount() + position, 0);
                } else {
                    if (viewType == 1) {
                        // An underway row has only the underway header above it, so position p
                        // maps to orders[p - 1]; with states [0,0,1], position 2 maps to
                        // orders[1].
                        selectedOrderId = orders.get(position - 1).getId();
                        isDeductionPaid = false;
                    } else {
                        // A completed row has one header above it when there are no underway
                        // orders (completedStart 0) and two otherwise; with states [0,0,1],
                        // position 4 maps to orders[2].
                        selectedOrderId = orders.get(position - (
                                adapter.completedStart == 0 ? 1 : 2)).getId();
                        isDeductionPaid = true;
                    }
                    showLoading();
                    HttpManager.payDeduction(selectedOrderId);
                }
            }
        });

        // Passes the adapter's two header view types.
        listView.setTitleTypes(0, 2);
        listView.setAdapter(adapter);
    }

    private void setupBackButton() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.finishWithAnim(DeductionOrderActivity.this);
            }
        });
    }

    @Override
    public void onRefresh() {
        //下拉刷新第一页数据
        isRefreshing = true;
        // Only the flag changes here; the old orders stay on screen until the page-1 result clears
        // them.
        HttpManager.fetchDeductionList(1);
    }

    /**
     * Asks for the page after the last appended one; the code 82 branch drops the result unless it
     * is still the next page when it arrives.
     */
    @Override
    public void onLoadMore() {
        //上拉加载下一页数据
        HttpManager.fetchDeductionList(currentPage + 1);
    }

    @Override
    public void onEventMainThread(BusEvent busEvent) {
        boolean handled = true;
        switch (busEvent.getCode()) {
            case 82:
                QueryOrdersModel model = (QueryOrdersModel) busEvent.getData();
                // Only the first page ends a refresh. A later page, asked for by load-more while the
                // refresh was on its way, goes on the list as it stands.
                if (isRefreshing && (model == null || model.getCurrentPage() == 1)) {
                    //第一次请求获取到数据，就结束下拉刷新
                    isRefreshing = false;
                    // Resetting to 0 lets the next-page check below accept this page-1 result.
                    currentPage = 0;
                    orders.clear();
                }
                // Runs for every result, so the refresh indicator stops even when the page is then
                // ignored.
                listView.stopRefresh();

                if (model != null) {
                    //忽略不是下一页的数据
                    if (model.getCurrentPage() != currentPage + 1) {
                        // Returning here skips notifyDataSetChanged, stopLoadMore and handleEvent
                        // for this event.
                        return;
                    }

                    currentPage++;
                    // With totalPage 3, appending page 3 makes currentPage 3 and isLastPage true.
                    isLastPage = currentPage >= model.getTotalPage();
                    orders.addAll(model.getOrders());
                } else {
                    // A null result is treated as the end of the list.
                    isLastPage = true;
                }

                // This makes the list call getCount again, which recomputes completedStart before
                // the rows are rebuilt.
                adapter.notifyDataSetChanged();
                listView.stopLoadMore(isLastPage);
                break;
            case 83:
                // The dialog's button closes this screen.
                AppUtils.showDialog(this, (String) busEvent.getData(),
                        AppUtils.getString(R.string.alertdialog_got_it),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DeductionOrderActivity.this.finish();
                            }
                        }, null, null, false);
                break;
            case 84:
                OrderModel orderModel = (OrderModel) busEvent.getData();
                orderModel.setOrderId(selectedOrderId);
                // The detail is stamped with the tapped order's id and state 5 before it is handed
                // to OrderDetailActivity.
                orderModel.setState(5);

                Intent intent = new Intent(this, OrderDetailActivity.class);
                intent.putExtra("order", orderModel);
                intent.putExtra("hasDeductionOrderPay", isDeductionPaid);
                AppUtils.startActivity(this, intent);
                break;
            case 85:
                AppUtils.showDialog(this, (String) busEvent.getData(),
                        AppUtils.getString(R.string.alertdialog_got_it),
                        null, null, null, false);
                break;
            case 92:
                // Reloads from page 1 and reports handled false to handleEvent.
                onRefresh();
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        // Every path except the ignored-page return ends here; the flag is false for codes this
        // screen does not handle.
        handleEvent(busEvent, handled);
    }

    /**
     * Maps list positions to section headers and order rows; getItem and getItemId return
     * placeholders, so clicks are resolved through orders and completedStart instead.
     */
    class OrderAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        /**
         * Index of the first order with state "1", or orders.size() when there is none; recomputed
         * in getCount, so it is only valid once getCount has run on the current list.
         */
        public int completedStart;

        public OrderAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            completedStart = orders.size();
            for (int i = 0; i < orders.size(); i++) {
                if ("1".equals(orders.get(i).getState())) {
                    completedStart = i;
                    break;
                }
            }
            int count = 0;
            // Example: states [0,0,1] give completedStart 2 and a count of 3 + 1 + 1 = 5.
            if (orders.size() != 0) {
                count = orders.size();
                //是否有进行中标题
                if ("0".equals(orders.get(0).getState())) {
                    count++;
                }
                //是否有已完成标题
                if ("1".equals(orders.get(orders.size() - 1).getState())) {
                    count++;
                }
            }
            return count;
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
        public int getViewTypeCount() {
            // With four types, recycled views come back only for the same type, and getView relies
            // on this when it returns a recycled header unchanged.
            return 4;
        }

        //0 进行中标题 1 进行中item 2 已完成标题 3 已完成item
        @Override
        public int getItemViewType(int position) {
            if (orders.size() == 0) {
                return -1;
            }
            if ("0".equals(orders.get(0).getState())) {
                if ("1".equals(orders.get(orders.size() - 1).getState())) {
                    // With both sections present, position 0 is the underway header, 1 to
                    // completedStart are underway rows, completedStart + 1 is the completed header
                    // and the rest are completed rows.
                    if (position == 0) {
                        return 0;
                    } else if (position < completedStart + 1) {
                        return 1;
                    } else if (position == completedStart + 1) {
                        return 2;
                    } else {
                        return 3;
                    }
                } else {
                    if (position == 0) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            } else if ("1".equals(orders.get(orders.size() - 1).getState())) {
                // With no underway orders, the completed header sits at position 0.
                if (position == 0) {
                    return 2;
                } else {
                    return 3;
                }
            }
            // Also reached when the first order is not underway and the last is not completed.
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            int viewType = getItemViewType(position);
            if (convertView == null) {
                if (viewType == 0) {
                    //进行中标题
                    convertView = inflater.inflate(R.layout.item_order_underway_title, null);
                    TextView title = (TextView) convertView.findViewById(R.id.title);
                    title.setText(AppUtils.getString(R.string.deduction_order_title_underway));
                    return convertView;
                } else if (viewType == 2) {
                    //已完成标题
                    convertView = inflater.inflate(R.layout.item_order_completed_title, null);
                    TextView title = (TextView) convertView.findViewById(R.id.title);
                    title.setText(AppUtils.getString(R.string.deduction_order_title_completed));
                    return convertView;
                }
                holder = new ViewHolder();
                View rowView;
                if (viewType == 1) {
                    //进行中item
                    rowView = inflater.inflate(R.layout.item_order_underway, null);
                    // Only the underway layout has a shadow view, so holder.shadow stays null for
                    // completed rows.
                    holder.shadow = rowView.findViewById(R.id.shadow);
                } else {
                    //已完成item
                    rowView = inflater.inflate(R.layout.item_order_completed, null);
                }

                holder.time = (TextView) rowView.findViewById(R.id.time);
                holder.type = (TextView) rowView.findViewById(R.id.type);
                holder.typeBg = (TextView) rowView.findViewById(R.id.type_bg);
                holder.address = (TextView) rowView.findViewById(R.id.address);
                holder.state = (TextView) rowView.findViewById(R.id.state);

                convertView = rowView;
                convertView.setTag(holder);
            } else {
                if (viewType == 0 || viewType == 2) {
                    return convertView;
                }
                holder = (ViewHolder) convertView.getTag();
            }

            QueryOrder order;
            if (viewType == 1) {
                //由于第一个是进行中标题，因此此处对应的position,需要减1
                if (position == completedStart && position != orders.size()) {
                    holder.shadow.setVisibility(View.VISIBLE);
                } else {
                    holder.shadow.setVisibility(View.GONE);
                }
                order = orders.get(position - 1);

                // An order whose type text equals the booking string gets the booking background
                // and icon; any other type gets the immediate ones.
                holder.typeBg.setBackgroundResource(AppUtils.getString(R.string.order_type_booking).equals(order.getType()) ?
                        R.drawable.bg_order_type_book : R.drawable.bg_order_type_now);

                Drawable drawable = getResources().getDrawable(
                        AppUtils.getString(R.string.order_type_booking).equals(order.getType()) ?
                                R.mipmap.location_book : R.mipmap.location_now);
                // setCompoundDrawables draws with the bounds set here, 10 by 13 dp, so they must
                // be set before the call.
                drawable.setBounds(0, 0, AppUtils.dp2px(10.0F), AppUtils.dp2px(13.0F));
                holder.address.setCompoundDrawables(drawable, null, null, null);
            } else {
                //此处对应的position,需要减去前面标题的数量
                order = orders.get(position - (completedStart == 0 ? 1 : 2));

                Drawable drawable = getResources().getDrawable(R.mipmap.location_completed);
                drawable.setBounds(0, 0, AppUtils.dp2px(10.0F), AppUtils.dp2px(13.0F));
                holder.address.setCompoundDrawables(drawable, null, null, null);
            }

            holder.time.setText(order.getDate());
            // The type text appears both on the badge and in the type field.
            holder.typeBg.setText(order.getType());
            holder.type.setText(order.getType());
            holder.address.setText(order.getAddress());

            return convertView;
        }

        class ViewHolder {
            TextView time, type, typeBg, address, state;
            View shadow;
        }
    }

}
