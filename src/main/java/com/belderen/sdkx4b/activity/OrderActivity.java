/*
 * Shows the user's orders in one pull-to-refresh list with an underway section and a paged
 * completed section, each led by a title row. onCreate and onRefresh request both lists; the
 * replies arrive as bus events, where 60 replaces the underway list and 62 appends one completed
 * page. The two loaded flags mark one refresh cycle: each list is cleared on its first reply, and
 * the refresh indicator stops once both have replied. Tapping a title row scrolls to it, and
 * tapping an order requests its status; the status reply (64) is routed to a screen by openOrder
 * according to the order state.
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
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.ThrottledClickListener;
import com.belderen.sdkx4b.util.ThrottledItemClickListener;
import com.belderen.sdkx4b.model.ContentsModel;
import com.belderen.sdkx4b.model.OrderModel;
import com.belderen.sdkx4b.model.QueryOrder;
import com.belderen.sdkx4b.model.QueryOrdersModel;
import com.belderen.sdkx4b.widget.XListView;

import java.util.ArrayList;
import java.util.List;

public class OrderActivity extends EventActivity implements XListView.RefreshListener {
	private OrderAdapter adapter;
	private XListView listView;
	/**
	 * Both flags are false until the matching list replies after a load or an onRefresh; the
	 * second list to reply stops the refresh indicator.
	 */
	private boolean underwayLoaded = false;
	private boolean completedLoaded = false;
	private List<QueryOrder> underwayOrders;
	private List<QueryOrder> completedOrders;
	/**
	 * Set by each completed-page reply and passed to stopLoadMore so the footer can show the
	 * no-more hint.
	 */
	private boolean noMoreData;
	/**
	 * Number of completed pages loaded so far; load-more asks for completedPage + 1, and a reply
	 * is accepted only if its page equals that value.
	 */
	private int completedPage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		pageName = "dingdanchaxun";
		initListView();
		initViews();
		initButtons();
		showLoading();
		HttpManager.fetchFirstOrdersPage();
		HttpManager.fetchOrdersPage(1);
	}
	
	private void initListView() {
		listView = (XListView) findViewById(R.id.x_listview);
	}

	private void initViews() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(AppUtils.getString(R.string.title_activity_order));
		
		underwayOrders = new ArrayList<QueryOrder>();
		completedOrders = new ArrayList<QueryOrder>();

		listView.setPullLoadConfig(true, false);
		listView.setNoMoreHintId(R.string.xlistview_footer_hint_nomore_order);
		listView.setXListViewListener(this);
		adapter = new OrderAdapter(this);
		listView.setOnItemClickListener(new ThrottledItemClickListener() {
			@Override
			public void onThrottledItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				int type = adapter.getItemViewType(position);
				// Types 0 and 2 are the two title rows; tapping one scrolls it to the top, and
				// header views are added to reach the list's own position.
				if (type == 0 || type == 2) {
					listView.smoothScrollToPositionFromTop(listView.getHeaderViewsCount() + position, 0);
				} else {
					int orderId;
					if (type == 1) { 
						// Underway rows start at position 1 because position 0 is the underway
						// title.
						orderId = underwayOrders.get(position - 1).getId();
					} else {
						// Skips the underway title, the underway rows and the completed title;
						// with 2 underway orders, position 5 gives 5 - 1 - 3 = 1.
						int i = position - 1 - (underwayOrders.size() != 0 ? underwayOrders.size() + 1 : 0);
						orderId = completedOrders.get(i).getId();
					}
					showLoading();
					// The status reply comes back as event 64, or as 65 on error.
					HttpManager.fetchOrderStatus(orderId);
				}
			}
		});
		// Passes the two title view types 0 and 2 to the list.
		listView.setTitleTypes(0, 2);
		listView.setAdapter(adapter);
	}

	private void initButtons() {
		findViewById(R.id.back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppUtils.finishWithAnim(OrderActivity.this);
					}
				});
		findViewById(R.id.battery_recycling).setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				AppUtils.startActivity(OrderActivity.this, DeductionOrderActivity.class);
			}
		});
	}
	
	@Override
	public void onRefresh() {
		// Clearing both flags makes the next 60 and 62 replies reset their lists and stop the
		// refresh only when both have arrived.
		underwayLoaded = completedLoaded = false;
		HttpManager.fetchFirstOrdersPage();
		HttpManager.fetchOrdersPage(1);
	}
	
	@Override
	public void onLoadMore() {	
		// Asks for the page after the last accepted one; the reply is handled in case 62.
		HttpManager.fetchOrdersPage(completedPage + 1);
	}
	
	@Override
	public void onEventMainThread(BusEvent event) {
		boolean handled = false;
		switch (event.getCode()) {
		case 60: {
			if (!underwayLoaded) {
				underwayLoaded = true;
				// The list is replaced below anyway, so clearing only matters when the reply has
				// no model.
				underwayOrders.clear();
			}
			if (completedLoaded) {	
				listView.stopRefresh();
				handled = true;
			}
			QueryOrdersModel model = (QueryOrdersModel)event.getData();
			if (model != null) {
				// Replaces the whole underway list rather than appending, since this list is not
				// paged.
				underwayOrders = model.getOrders();
			}
			adapter.notifyDataSetChanged();
			break;
		}
		case 113: {
			onRefresh();
			handled = true;
			break;
		}
		case 62: {			
			if (!completedLoaded) {
				completedLoaded = true;
				// The first completed reply of a cycle resets the page count and list, so the page
				// check below expects page 1.
				completedPage = 0;
				completedOrders.clear();
			}
			if (underwayLoaded) {
				listView.stopRefresh();
				handled = true;
			}
			QueryOrdersModel model = (QueryOrdersModel)event.getData();
			if (model != null) {
				// A reply for any page other than the next one returns here without refreshing the
				// adapter or calling handleEvent.
				if (model.getCurrentPage() != completedPage + 1) {
					return;
				}
				completedPage++;
				// For example, with 3 pages in total, accepting page 3 sets completedPage to 3 and
				// noMoreData to true.
				noMoreData = completedPage >= model.getTotalPage();
				completedOrders.addAll(model.getOrders());
			} else {
				// A missing model is treated as the end of the completed list.
				noMoreData = true;
			}
			adapter.notifyDataSetChanged();
			listView.stopLoadMore(noMoreData);
			break;
		}
		case 61:
		case 63: {
			String errorMsg = (String)event.getData();
			// Errors 61 and 63 show a dialog whose button closes this screen.
			AppUtils.showDialog(OrderActivity.this, errorMsg, AppUtils.getString(R.string.alertdialog_got_it),
					new View.OnClickListener() { 
						@Override
						public void onClick(View v) {
							finish();
						}
					}, null, null, false);
			handled = true;
			break;
		}
		case 65: {
			String errorMsg = (String)event.getData();
			// Error 65 only shows a dialog and leaves the list as it is.
			AppUtils.showDialog(OrderActivity.this, errorMsg, AppUtils.getString(R.string.alertdialog_got_it),
					null, null, null, false);
			handled = true;
			break;
		}
		case 64: {
			handled = true;
			OrderModel order = (OrderModel)event.getData();
			openOrder(this, order);
			break;
		}
		case 1022:
		case 1006:
		// These three events reload both lists but are left unhandled, so handleEvent also
		// processes them.
		case 1016:
			onRefresh();
			break;
		}
		
		handleEvent(event, handled);
	}
	
	/**
	 * Static so that any EventActivity holding an OrderModel can open the screen that matches its
	 * state.
	 */
	public static void openOrder(EventActivity activity, OrderModel order) {
		switch (order.getState()) {
		case 1: {
			Intent intent = new Intent(activity, StartOrderActivity.class);
			intent.putExtra("order", order);
			AppUtils.startActivity(activity, intent);
			break;
		}
		case 2: case 8: {
			Intent intent = new Intent(activity, MapActivity.class);
			intent.putExtra("order", order);
			AppUtils.startActivity(activity, intent);
			break;
		}
		case 3: case 7: {
			// In states 3 and 7, type 3 orders go to the QR payment screen with id, price and
			// message; other types go to the main screen with a ContentsModel built from the
			// order's amounts.
			if (order.getType() == 3) {
				Intent intent = new Intent(activity, PayQrcodeActivity.class);
				intent.putExtra("orderId", order.getOrderId());
				intent.putExtra("orderPrice", order.getOrderPrice());
				intent.putExtra("orderMessage", order.getMessage());
				AppUtils.startActivity(activity, intent);
			} else {
				Intent intent = new Intent(activity, MainActivity.class);
				ContentsModel model = new ContentsModel(order.getOrderTotal(), order.getGoods(), order.getCouponDiscount(),
						order.getReimbursePrice(), order.getOrderPrice(), order.getDoorRemark(), order.getDoorPrice());
				intent.putExtra("payOrderId", order.getOrderId());
				intent.putExtra("contents", model);
				activity.startActivity(intent);
			}
			break;
		}
		case 4: case 5: case 6: {
			Intent intent = new Intent(activity, OrderDetailActivity.class);
			intent.putExtra("order", order);
			AppUtils.startActivity(activity, intent);
			break;
		}
		default: {
			// Unknown states only show a dialog with the order id and open no screen.
			String content = AppUtils.formatString(R.string.order_state_abnormal, order.getOrderId());
			AppUtils.showDialog(activity, content, AppUtils.getString(R.string.alertdialog_got_it), null, null, null, false);
		}
		}
	}
	
	class OrderAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		
		public OrderAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			int underwaySize = underwayOrders.size();
			int completedSize = completedOrders.size();
			// With U underway and C completed orders: both non-empty gives U + C + 2 rows (two
			// titles), both empty gives 0, otherwise U + C + 1 (one title). For example, U = 2 and
			// C = 3 gives 7.
			return  underwaySize != 0 && completedSize != 0 ? underwaySize + completedSize + 2 :
				underwaySize == 0 && completedSize == 0 ? 0 : underwaySize + completedSize + 1;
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
			return 4;
		}
		
		@Override
		public int getItemViewType(int position) {
			if (underwayOrders.size() == 0) {
				// With no underway orders, only the completed title (type 2) at position 0 and
				// completed rows (type 3) remain.
				return position == 0 ? 2 : 3;
			} else {
				if (position == 0) return 0;
				// With U underway orders: position 0 is type 0, 1 to U is type 1, U + 1 is type 2,
				// and later positions are type 3.
				if (position < underwayOrders.size() + 1) {
					return 1;
				} else if (position == underwayOrders.size() + 1) {
					return 2;
				} else {
					return 3;
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			QueryOrder order;
			
			int type = getItemViewType(position);
			if (view == null) {
				if (type == 0) {
					view = inflater.inflate(R.layout.item_order_underway_title, null);
					// Title rows have no holder or data and are returned as soon as they are
					// inflated.
					return view;
				} else if (type == 2) {
					view = inflater.inflate(R.layout.item_order_completed_title, null);
					return view;
				} else {
					holder = new ViewHolder();
					if (type == 1) {
						view = inflater.inflate(R.layout.item_order_underway, null);
						// Only underway rows have a shadow view, so it is looked up only for type
						// 1.
						holder.shadowView = view.findViewById(R.id.shadow);
					} else {
						view = inflater.inflate(R.layout.item_order_completed, null);
					}
					holder.timeView = (TextView) view.findViewById(R.id.time);
					holder.typeView = (TextView) view.findViewById(R.id.type);
					holder.typeBgView = (TextView) view.findViewById(R.id.type_bg);
					holder.addressView = (TextView) view.findViewById(R.id.address);
					holder.stateView = (TextView) view.findViewById(R.id.state);
					view.setTag(holder);
				}
			} else {
				if (type == 0 || type == 2) {
					// A recycled view here is a title row, since the adapter reports four view
					// types, so it is returned unchanged.
					return view;
				} else {
					holder = (ViewHolder) view.getTag();
				}
			}
			
			if (type == 1) {
				// The shadow shows only on the last underway row, at position U, just above the
				// completed title.
				if (position == underwayOrders.size()) {
					holder.shadowView.setVisibility(View.VISIBLE);
				} else {
					holder.shadowView.setVisibility(View.GONE);
				}				
				order = underwayOrders.get(position - 1);
				// The order type string is compared with the booking type text to choose both the
				// badge background and the address icon.
				holder.typeBgView.setBackgroundResource(AppUtils.getString(R.string.order_type_booking).equals(order.getType()) ?
						R.drawable.bg_order_type_book : R.drawable.bg_order_type_now);
				
				Drawable addressDrawable = getResources().getDrawable(AppUtils.getString(R.string.order_type_booking).equals(order.getType()) ?
						R.mipmap.location_book : R.mipmap.location_now);
				// Compound drawables set this way need explicit bounds; the icon is sized 10 by 13
				// dp.
				addressDrawable.setBounds(0, 0, AppUtils.dp2px(10), AppUtils.dp2px(13));
				holder.addressView.setCompoundDrawables(addressDrawable, null, null, null);
			} else {
				int i = position - 1 - (underwayOrders.size() != 0 ? underwayOrders.size() + 1 : 0);	
				order = completedOrders.get(i);
				// Only completed rows show a state text.
				holder.stateView.setText(order.getState());
				
				Drawable addressDrawable = getResources().getDrawable(R.mipmap.location_completed);
				addressDrawable.setBounds(0, 0, AppUtils.dp2px(10), AppUtils.dp2px(13));
				holder.addressView.setCompoundDrawables(addressDrawable, null, null, null);
			}
			
			holder.timeView.setText(order.getDate());
			holder.typeBgView.setText(order.getType());
			holder.typeView.setText(order.getType());
			holder.addressView.setText(order.getAddress());

			return view;
		}
		
		class ViewHolder {
			TextView timeView;
			TextView typeView;
			TextView typeBgView;
			TextView addressView;
			TextView stateView;
			View shadowView;
		}
	}
}
