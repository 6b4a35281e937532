/*
 * Keeps a list of pending orders in a full-width dialog the user cannot cancel, driven by BusEvent
 * codes that arrive through onEventMainThread. create() must run before anything else: it inflates
 * the views, connects OrderAdapter to the shared orders list and registers with MyApp.eventBus.
 * Events replace the whole list (setOrders), insert one order in sorted position (addOrder), or
 * drop orders by id or by a time window, and each change is reported to the adapter so the empty
 * view follows. When the host is MainActivity, a Handler reposts the first order as code 1013
 * every 30 seconds while its conditions hold, and accept taps are sent to HttpManager.
 */
package com.belderen.sdkx4b.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.activity.MainActivity;
import com.belderen.sdkx4b.activity.StartOrderActivity;
import com.belderen.sdkx4b.broadcast.JPushReceiver;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.model.OrderModel;
import com.belderen.sdkx4b.model.ReceiveOrderModel;
import com.belderen.sdkx4b.service.UpdateLatLongService;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.ThrottledClickListener;
import com.belderen.sdkx4b.widget.AdaptableTextView;
import com.belderen.sdkx4b.widget.FrameTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 显示待接订单列表的对话框
 */
public class AcceptOrderDialog {
    private EventActivity context;
    private Display display;
    private Dialog dialog;
    private LinearLayout bgLayout;
    private View rootView;

    private LayoutInflater inflater;
    private RecyclerView orderList;
    private LinearLayout emptyView;
    private ImageView closeButton;
    private OrderAdapter adapter;

    /**
     * Read directly by OrderAdapter on every call. After setOrders, type-0 orders come before
     * type-1 orders, and addOrder's insertion points keep that split. setOrders replaces this
     * reference, so no other alias to the old list stays current.
     */
    private List<ReceiveOrderModel> orders = new ArrayList<>();
    /**
     * Created only when the host is MainActivity, which is why every use sits behind the same
     * instanceof check.
     */
    private Handler handler;

    public AcceptOrderDialog(EventActivity context) {
        this.context = context;
        // Used only in create(), to read the screen width for the background layout.
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
    }

    public AcceptOrderDialog create() {
        inflater = LayoutInflater.from(context);
        // 获取自定义Dialog布局
        rootView = inflater.inflate(R.layout.dialog_accept_order, null);
        // 获取自定义Dialog布局中的控件
        bgLayout = (LinearLayout) rootView.findViewById(R.id.layout_bg);
        // 定义Dialog布局和参数
        dialog = new Dialog(context, R.style.Theme_AcceptOrderDialog);
        dialog.setContentView(rootView);
        // Back and outside taps do not close it; within this class the dialog is dismissed by the
        // close button or by event code 30.
        dialog.setCancelable(false);

        // 背景宽度设为屏幕宽度
        dialog.onDetachedFromWindow();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        // Sizes the background to the full screen width read from the display, e.g. 1080 px on a
        // 1080-wide screen.
        bgLayout.setLayoutParams(new FrameLayout.LayoutParams(width,
                LinearLayout.LayoutParams.MATCH_PARENT));

        bindViews();
        setupList();
        setupCloseButton();

        setupHandler();

        // Runs last so the adapter, handler and dialog already exist when this object is handed to
        // eventBus.
        MyApp.eventBus.register(this);

        return this;
    }
    
    private void bindViews(){
        closeButton = (ImageView) rootView.findViewById(R.id.close);
        orderList = (RecyclerView) rootView.findViewById(R.id.accept_order_list);
        emptyView = (LinearLayout) rootView.findViewById(R.id.nothing);
    }
    
    private void setupList(){
        orderList.setLayoutManager(new LinearLayoutManager(context));
        adapter = new OrderAdapter();
        // Keeps the empty view in step with the list after a full refresh or after
        // items are inserted or removed.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateEmptyView();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateEmptyView();
            }
        });
        orderList.setAdapter(adapter);
        orderList.setItemAnimator(new android.support.v7.widget.DefaultItemAnimator());
    }
    
    private void setupCloseButton(){
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    private void setupHandler(){
        if(context instanceof MainActivity) {
            // Message 1 drives a repeating 30-second cycle: setOrders or addOrder starts it, and
            // each run schedules the next one.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 1:
                            // When any condition fails, nothing is rescheduled and the cycle stops
                            // until setOrders or addOrder starts it again.
                            if (MainActivity.isInForeground() && MainActivity.receiveState && AcceptOrderDialog.this.orders.size() > 0) {
                                MyApp.eventBus.post(new BusEvent(1013, AcceptOrderDialog.this.orders.get(0)));
                                // Dropping pending messages before sending keeps at most one
                                // message 1 queued.
                                handler.removeMessages(1);
                                handler.sendEmptyMessageDelayed(1, 30000);
                            }
                            break;
                    }
                }
            };
        }
    }

    /**
     * Rebuilds the list with type-0 orders first, then type-1, each in input order; orders of any
     * other type are dropped. Example: [B type 1, A type 0, C type 1] becomes [A, B, C]. A null
     * input leaves the list empty. notifyDataSetChanged reaches the observer's onChanged, which
     * updates the empty view.
     */
    private void setOrders(List<ReceiveOrderModel> orders){
        this.orders.clear();
        if(orders != null) {
            List<ReceiveOrderModel> list0 = new ArrayList<>();
            List<ReceiveOrderModel> list1 = new ArrayList<>();
            for(ReceiveOrderModel order : orders){
                if(order.getType() == 0){
                    list0.add(order);
                } else if(order.getType() == 1){
                    list1.add(order);
                }
            }
            list0.addAll(list1);
            this.orders = list0;
        }
        adapter.notifyDataSetChanged();
        // Restarts the 30-second cycle from now whenever the new list is non-empty.
        if(context instanceof MainActivity && this.orders.size() > 0){
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 30000);
        }
    }

    /**
     * Inserts one order unless its id is already listed; orderId and date must be non-null for
     * types 0 and 1. Dates are compared as strings, so their text order has to match time order.
     */
    private void addOrder(ReceiveOrderModel order){
        String orderId = order.getOrderId();
        String date = order.getDate();
        int type = order.getType();

        // Orders of any type other than 0 or 1 go to position 0.
        int index = 0;
        // A type-0 order goes right after the last type-0 order with an earlier or equal date.
        // Example: [A type 0 at 10:05, B type 0 at 10:20, C type 1] with a new type-0 order at
        // 10:10 leaves index 0, so it is inserted at 1, between A and B. If no order matches,
        // index stays -1 and becomes 0.
        if(type == 0) {
            index = -1;
            for (int i = 0; i < orders.size(); i++) {
                ReceiveOrderModel o = orders.get(i);
                if (orderId.equals(o.getOrderId())) {
                    return;
                }
                if (o.getType() == type && date.compareTo(o.getDate()) >= 0) {
                    index = i;
                }
            }
            index++;
        } else if(type == 1) {
            index = orders.size();
            for (int i = orders.size() - 1; i >= 0; i--) {
                ReceiveOrderModel o = orders.get(i);
                if (orderId.equals(o.getOrderId())) {
                    return;
                }
                if (o.getType() == type && date.compareTo(o.getDate()) < 0) {
                    index = i;
                }
            }
        }

        // The cycle is started here only when the list was empty before this insert, because a
        // non-empty list already has a cycle set up by setOrders or an earlier addOrder.
        if(context instanceof MainActivity && orders.size() == 0){
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 30000);
        }

        orders.add(index, order);
        // Reaches the observer's onItemRangeInserted, which hides the empty view.
        adapter.notifyItemInserted(index);
    }

    /**
     * Removes the first order with this id, if there is one; orderId must be non-null.
     */
    private void removeOrder(String orderId){
        for (int i = 0; i < orders.size(); i++) {
            if (orderId.equals(orders.get(i).getOrderId())) {
                orders.remove(i);
                adapter.notifyItemRemoved(i);
                break;
            }
        }
        // Runs even when no order matched. Once the list is empty, notifications 2 and 3 are
        // cancelled and code 1013 is posted with null data.
        if (orders.size() == 0) {
            JPushReceiver.cancelNotification(context, 2);
            JPushReceiver.cancelNotification(context, 3);
            MyApp.eventBus.post(new BusEvent(1013, null));
        }

    }

    /**
     * Removes every order on the same day whose time is less than 30 minutes from the given one.
     * Both this date and each order's date need at least three tokens, day, hour and minute, with
     * numeric hour and minute; otherwise indexing or parseInt throws.
     */
    private void removeOrderAtTime(String date){
        // Splits on runs of spaces and colons, so "day 10:20" gives ["day", "10", "20"] and any
        // seconds token is ignored.
        Pattern pattern = Pattern.compile("[ :]+");
        String[] tokens = pattern.split(date);
        String day = tokens[0];
        int hour = Integer.parseInt(tokens[1]);
        int minute = Integer.parseInt(tokens[2]);
        for(int i = 0; i < orders.size(); i++){
            String[] tokens2 = pattern.split(orders.get(i).getDate());
            int hour2 = Integer.parseInt(tokens2[1]);
            int minute2 = Integer.parseInt(tokens2[2]);
            // The difference is in minutes: 10:20 against 10:45 gives |0*60 + 20 - 45| = 25, so
            // that order is removed; 10:50 gives 30, so it stays.
            if(day.equals(tokens2[0]) && Math.abs((hour-hour2)*60+minute-minute2)<30){
                orders.remove(i);
                adapter.notifyItemRemoved(i);
                // Steps back so the order that moved into slot i after the removal is also
                // checked.
                i--;
            }
        }
        if(orders.size() == 0) {
            JPushReceiver.cancelNotification(context, 2);
            JPushReceiver.cancelNotification(context, 3);
            MyApp.eventBus.post(new BusEvent(1013, null));
        }
    }

    /**
     * Called by the adapter observer after every full refresh, insert or removal, so the empty
     * view matches the item count.
     */
    private void updateEmptyView(){
        if(adapter.getItemCount() == 0){
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    public void onEventMainThread(BusEvent event) {
        // isDestroyed() exists only from API 17, hence the version check. Events arriving once the
        // activity is finishing or destroyed are not handled here; the dialog is passed to
        // eventBus.unregister instead.
        if (!context.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !context.isDestroyed())) {
            // Cases that only change the list leave this false, so context.handleEvent treats
            // those events as unhandled.
            boolean handled = false;
            switch (event.getCode()) {
                case 27:
                    // The list is replaced on every code 27, but the dialog is shown only when the
                    // new list has orders.
                    setOrders((List<ReceiveOrderModel>) event.getData());
                    if(orders.size()>0){
                        show();
                    }
                    break;
                case 30:
                    dismiss();
                    handled = true;
                    break;
                case 40:
                    if(context instanceof MainActivity) {
                        final OrderModel order = (OrderModel) event.getData();
                        // Marks the order with state 1 before handing it to StartOrderActivity as
                        // the "order" extra, then reloads the nearby orders.
                        order.setState(1);
                        Intent enterStartOrder = new Intent(context, StartOrderActivity.class);
                        enterStartOrder.putExtra("order", order);
                        context.startActivity(enterStartOrder);
                        refreshAllNearbyOrders();
                    }
                    handled = true;
                    break;
                case 41:
                    if(context instanceof MainActivity) {
                        String message = (String) event.getData();
                        AppUtils.showDialog(context, message, AppUtils.getString(R.string.alertdialog_got_it), null, null, null, false);
                    }
                    handled = true;
                    break;
                case 49:
                case 51:
                case 95:
                case 1006:
                case 1007:
                case 1022:
                    if(context instanceof MainActivity) {
                        refreshAllNearbyOrders();
                    }
                    break;
                case 115:
                    setOrders((List<ReceiveOrderModel>) event.getData());
                    break;
                case 117:
                    // Codes 117 and 118 are acted on only for hosts other than MainActivity, the
                    // reverse of codes 40 and 41, but all four are marked handled.
                    if(!(context instanceof MainActivity)) {
                        AppUtils.showDialog(context, R.string.accept_order_success, R.string.alertdialog_pos,
                                null, -1, null, false);
                        refreshAllNearbyOrders();
                    }
                    handled = true;
                    break;
                case 118:
                    if(!(context instanceof MainActivity)) {
                        String message = (String) event.getData();
                        AppUtils.showDialog(context, message, AppUtils.getString(R.string.alertdialog_got_it), null, null, null, false);
                    }
                    handled = true;
                    break;
                case 1002:
                    addOrder((ReceiveOrderModel) event.getData());
                    // Shows the dialog even when addOrder skipped a duplicate id.
                    show();
                    break;
                case 1003:
                    removeOrder((String) event.getData());
                    break;
                case 1004:
                    removeOrderAtTime((String) event.getData());
                    break;
                case 1024:
                    if (context instanceof MainActivity) {
                        // Shows the dialog before the fetch, so results that arrive later land in
                        // a visible list.
                        if (!isShowing()) {
                            show();
                        }
                        HttpManager.fetchNearbyOrders(UpdateLatLongService.lastLatitude, UpdateLatLongService.lastLongitude);
                    }
                    handled = true;
                    break;
                default:
                    handled = false;
            }
            // Every event that reaches this branch goes back to the host activity with the handled
            // flag.
            context.handleEvent(event, handled);
        } else {
            MyApp.eventBus.unregister(this);
        }
    }

    /**
     * Requests all nearby orders at the last known position, only while receiveState is set.
     */
    private void refreshAllNearbyOrders(){
        if(MainActivity.receiveState) {
            HttpManager.fetchAllNearbyOrders(UpdateLatLongService.lastLatitude, UpdateLatLongService.lastLongitude);
        }
    }

    public void show() {
        // Skipped while the host activity is finishing, so no window is added for a closing
        // activity.
        if (!context.isFinishing()) {
            dialog.show();
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Has no list of its own: every call reads the outer orders field, so the outer class's notify
     * calls must match each change it makes.
     */
    class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {
        @Override
        public OrderViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(OrderViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            return orders.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the order type, so RecyclerView reuses a holder only for an order
            // of the same type.
            return orders.get(position).getType();
        }

        /**
         * Type-specific styling is applied once, when the holder is created; this is correct only
         * because reuse stays within one view type. Any type other than 0 or 1 keeps the layout's
         * default look.
         */
        public OrderViewHolder createHolder(ViewGroup parent, int viewType){
            final OrderViewHolder holder = new OrderViewHolder(inflater.inflate(R.layout.item_accept_order, parent, false));
            switch (viewType){
                case 0:
                    holder.timeWrap.setVisibility(View.GONE);
                    break;
                case 1:
                    holder.modeText.setBackgroundResource(R.drawable.bg_order_type_book);
                    holder.modeText.setText(AppUtils.getString(R.string.order_book));
                    holder.timeLabel.setText(AppUtils.getString(R.string.order_time_book_lab));
                    holder.acceptButton.setBackgroundResource(R.drawable.button_accept_book);
                    holder.acceptButton.textView.setText(AppUtils.getString(R.string.snatch_order));
                    holder.acceptShadow.setBackgroundResource(R.drawable.shadow_yellow_2);
                    break;
            }
            // The click reads holder.order when it happens, not when the listener is made, so it
            // always acts on the order bound to this holder at that moment. The request differs by
            // host: fetchOrderRecord for MainActivity, checkOrderRecord otherwise.
            holder.acceptButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    context.showLoading();
                    if(context instanceof MainActivity){
                        HttpManager.fetchOrderRecord(holder.order.getOrderId());
                    } else {
                        HttpManager.checkOrderRecord(holder.order.getOrderId());
                    }
                }
            });
            return holder;
        }

        /**
         * Every type takes the same per-order fields; only the styling from createHolder differs.
         */
        public void bindHolder(OrderViewHolder holder, int position){
            ReceiveOrderModel order = orders.get(position);
            int type = getItemViewType(position);
            switch (type){
                default:
                    holder.userTypeText.setText(order.getAccountCompanyName());
                    holder.timeText.setText(AppUtils.formatString(R.string.order_time, order.getDate()));
                    // Divides by 1000 before formatting, so a distance of 2500 becomes 2.5.
                    String distance = AppUtils.flexDecimalFormat.format(order.getDistance() / 1000F);
                    holder.distanceText.setText(AppUtils.formatString(R.string.order_distance, distance));
                    holder.addressText.setText(AppUtils.formatString(R.string.order_address, order.getAddress()));
                    // Keeps the bound order for the accept button's click listener.
                    holder.order = order;
            }
        }

        class OrderViewHolder extends RecyclerView.ViewHolder{
            TextView modeText;
            TextView userTypeText;
            LinearLayout timeWrap;
            TextView timeLabel;
            TextView timeText;
            TextView distanceText;
            AdaptableTextView addressText;
            FrameTextView acceptButton;
            View acceptShadow;

            ReceiveOrderModel order;

            public OrderViewHolder(View itemView) {
                super(itemView);
                modeText = (TextView) itemView.findViewById(R.id.mode);
                userTypeText = (TextView) itemView.findViewById(R.id.user_type);
                timeWrap = (LinearLayout) itemView.findViewById(R.id.time_wrap);
                timeLabel = (TextView) itemView.findViewById(R.id.time_lab);
                timeText = (TextView) itemView.findViewById(R.id.time);
                distanceText = (TextView) itemView.findViewById(R.id.distance);
                addressText = (AdaptableTextView) itemView.findViewById(R.id.address);
                acceptButton = (FrameTextView) itemView.findViewById(R.id.accept);
                acceptShadow = itemView.findViewById(R.id.accept_shadow);
            }
        }
    }
}
