/*
 * Builds the home tab: onCreateView inflates the layout, binds the views, draws any cached page
 * model from Preferences, wires the click handlers, and then starts the main-page and
 * first-order-list requests through HttpManager. Results come back through the public methods
 * (setPageModel, showReceiving/showStopped, show/hideNetworkError, setReceiveMode), which redraw
 * the views. The shared pageModel and moneyMode fields decide what refreshMoneyViews shows, and
 * the orders field is read directly by the nested OrderAdapter. Each order row holds its own
 * horizontal list of service type names. bindViews must run before initData and initListeners,
 * because both use the bound views.
 */
package com.belderen.sdkx4b.tab;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.Preferences;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.activity.CustomerActivity;
import com.belderen.sdkx4b.activity.IncomeActivity;
import com.belderen.sdkx4b.activity.MainActivity;
import com.belderen.sdkx4b.activity.RewardActivity;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.dialog.ModeChoicePopup;
import com.belderen.sdkx4b.dialog.MoneyTypeChoicePopup;
import com.belderen.sdkx4b.model.MainOrder;
import com.belderen.sdkx4b.model.MainPageModel;
import com.belderen.sdkx4b.service.UpdateLatLongService;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.ThrottledClickListener;
import com.belderen.sdkx4b.widget.FrameTextView;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends Fragment
{
	/**
	 * Root of the inflated layout. bindViews finds every child view through it, so it must be
	 * assigned first.
	 */
	private View rootView;

	private View doorMoneyLayout;
	private View storeMoneyLayout;
	private View todayRewardLayout;
	private View customerCountLayout;
	private TextView moneyTypeText;
	private TextView moneyValueText;
	private TextView doorMoneyText;
	private TextView doorMoneyLabel;
	private TextView storeMoneyText;
	private TextView storeMoneyLabel;
	private TextView todayRewardText;
	private TextView customerCountText;
	private TextView orderCountText;
	private RecyclerView orderList;

	/**
	 * FrameTextView exposes an inner textView field, and setReceiveMode writes the mode label into
	 * it.
	 */
	private FrameTextView receiveModeText;
	private View startReceiveButton;
	private View endReceiveButton;
	private TextView startReceiveText;
	private ImageView ellipsisImage;

	private View networkErrorView;

	/**
	 * Both popups are built only while still null, so a later onCreateView on the same fragment
	 * reuses the existing instances.
	 */
	private MoneyTypeChoicePopup moneyTypePopup;
	private ModeChoicePopup receiveModePopup;

	// 1销售额，2收入
	private int moneyMode;

	/**
	 * Backing list for OrderAdapter, which reads this field on every call. setOrders either
	 * replaces the reference or clears the list in place.
	 */
	private List<MainOrder> orders = new ArrayList<>();
	private OrderAdapter orderAdapter;

	/**
	 * Stays null until the cache or a server reply supplies a model. While it is null,
	 * refreshMoneyViews sets only labels and leaves the numbers as they are.
	 */
	private MainPageModel pageModel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment's container adds the returned view itself.
		rootView = inflater.inflate(R.layout.fragment_main, container, false);

		// 绑定控件
		bindViews();
		// 初始化列表数据
		initData();
		// 初始化事件监听
		initListeners();

		// The two requests are only started here. This method reads no result; the data reaches
		// the fragment later through its public setters.
		HttpManager.fetchMainPage();
		HttpManager.fetchFirstOrderList();

		return rootView;
	}

	private void bindViews()
	{
		doorMoneyLayout = rootView.findViewById(R.id.door_money_layout);
		storeMoneyLayout = rootView.findViewById(R.id.store_money_layout);
		todayRewardLayout = rootView.findViewById(R.id.today_reward_layout);
		customerCountLayout = rootView.findViewById(R.id.customer_count_layout);

		moneyTypeText = (TextView) rootView.findViewById(R.id.money_type);
		moneyValueText = (TextView) rootView.findViewById(R.id.money_value);
		doorMoneyText = (TextView) rootView.findViewById(R.id.door_money);
		doorMoneyLabel = (TextView) rootView.findViewById(R.id.door_money_label);
		storeMoneyText = (TextView) rootView.findViewById(R.id.store_money);
		storeMoneyLabel = (TextView) rootView.findViewById(R.id.store_money_label);

		todayRewardText = (TextView) rootView.findViewById(R.id.today_reward);
		customerCountText = (TextView) rootView.findViewById(R.id.customer_count);
		orderCountText = (TextView) rootView.findViewById(R.id.order_count);
		orderList = (RecyclerView) rootView.findViewById(R.id.order_list);

		receiveModeText = (FrameTextView) rootView.findViewById(R.id.receive_mode);
		startReceiveButton = rootView.findViewById(R.id.start_receive);
		startReceiveText = (TextView) rootView.findViewById(R.id.start_receive_text);
		ellipsisImage = (ImageView) rootView.findViewById(R.id.ellipsis);
		endReceiveButton = rootView.findViewById(R.id.end_receive);

		networkErrorView = rootView.findViewById(R.id.network_error);
	}

	private void initData()
	{
		// Draws the stored mode label before the popups exist. Values other than 0, 1 or 2 leave
		// the label as the layout defines it.
		setReceiveMode(Preferences.getReceiveModeId());

		// Each new view starts on the sales figures, even if earnings were chosen on an earlier
		// view.
		moneyMode = 1;
		if (moneyTypePopup == null)
		{
			moneyTypePopup = new MoneyTypeChoicePopup(getActivity(), new MoneyTypeChoicePopup.TypeChoiceListener()
			{
				@Override
				public void onFlowSelected()
				{
					moneyMode = 1;
					refreshMoneyViews();
				}

				@Override
				public void onEarnSelected()
				{
					moneyMode = 2;
					refreshMoneyViews();
				}
			});
		}

		if (receiveModePopup == null)
		{
			// After a choice in the popup, the label is read back from Preferences. If receiving
			// is active (MainActivity's static receiveState), nearby orders are requested again
			// with the last known coordinates and a loading view is shown.
			receiveModePopup = new ModeChoicePopup(getActivity(), new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setReceiveMode(Preferences.getReceiveModeId());
					if (MainActivity.receiveState)
					{
						((EventActivity) getActivity()).showLoading();
						HttpManager.fetchNearbyOrders(UpdateLatLongService.lastLatitude, UpdateLatLongService.lastLongitude);
					}
				}
			});
		}

		// The adapter must be set before the cached model is applied below, because setPageModel
		// ends by notifying orderAdapter.
		orderList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		orderList.addItemDecoration(new OrderItemDecoration());
		orderAdapter = new OrderAdapter(getActivity());
		orderList.setAdapter(orderAdapter);

		// 本地缓存数据
		if (Preferences.getMainPage() != null)
			setPageModel(AppUtils.gson.fromJson(Preferences.getMainPage(), MainPageModel.class));
	}

	private void initListeners()
	{
		// 切换当前显示的金额
		moneyTypeText.setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onThrottledClick(View v)
			{
				// Opens the money-type choice under its label, shifted 10dp to the left.
				moneyTypePopup.showAsDropDown(moneyTypeText, -AppUtils.dp2px(10), 0);
			}
		});

		moneyValueText.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AppUtils.startActivity(getActivity(), IncomeActivity.class);
			}
		});

		doorMoneyLayout.setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onThrottledClick(View v)
			{
				Intent intent = new Intent(getActivity(), IncomeActivity.class);
				// orderType 0 opens IncomeActivity for door orders; the store row below passes 1.
				intent.putExtra("orderType", 0);
				AppUtils.startActivity(getActivity(), intent);
			}
		});

		storeMoneyLayout.setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onThrottledClick(View v)
			{
				Intent intent = new Intent(getActivity(), IncomeActivity.class);
				intent.putExtra("orderType", 1);
				AppUtils.startActivity(getActivity(), intent);
			}
		});

		todayRewardLayout.setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onThrottledClick(View v)
			{
				AppUtils.startActivity(getActivity(), RewardActivity.class);
			}
		});

		customerCountLayout.setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onThrottledClick(View v)
			{
				AppUtils.startActivity(getActivity(), CustomerActivity.class);
			}
		});

		receiveModeText.setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onThrottledClick(View v)
			{
				// Opens the mode popup anchored to the mode label, shifted 10dp left and 192dp up,
				// with Gravity.TOP alignment.
				receiveModePopup.showAsDropDown(receiveModeText, -AppUtils.dp2px(10), -AppUtils.dp2px(192), Gravity.TOP);
			}
		});

		startReceiveButton.setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onThrottledClick(View v)
			{
				// When not receiving, three cases are checked in order. Blocked notifications open
				// a dialog leading to this app's settings page. A null last location opens a
				// dialog leading to the location settings. Otherwise a loading view is shown and
				// nearby orders are fetched. When already receiving, a bus event with code 1024
				// and no payload is posted instead.
				if (!MainActivity.receiveState)
				{
					if (AppUtils.isNotificationBlocked())
					{
						AppUtils.showDialog(getActivity(), R.string.main_dialog_notification_msg, R.string.main_dialog_notification_pos, new OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getActivity().getPackageName(), null)));
							}
						}, -1, null, false);
					}
					else if (UpdateLatLongService.lastLocation == null)
					{
						AppUtils.showDialog(getActivity(), R.string.main_wait_location, R.string.main_dialog_location_pos, new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						}, R.string.alertdialog_got_it, null, true);
					}
					else
					{
						((EventActivity) getActivity()).showLoading();
						HttpManager.fetchNearbyOrders(UpdateLatLongService.lastLatitude, UpdateLatLongService.lastLongitude);
					}
				}
				else
				{
					// 正在接单时发送事件
					MyApp.eventBus.post(new BusEvent(1024, null));
				}
			}
		});

		// 停止接单
		endReceiveButton.setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onThrottledClick(View v)
			{
				// Asks for confirmation first. Only the positive button shows loading and starts
				// the balance request; the fragment does not handle its result.
				AppUtils.showDialog(getActivity(), R.string.main_end_tip, R.string.alertdialog_pos, new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						((EventActivity) getActivity()).showLoading();
						HttpManager.fetchBalance();
					}
				}, R.string.alertdialog_neg, null, true);
			}
		});

		// The throttled handler is attached but does nothing when clicked.
		orderCountText.setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onThrottledClick(View v)
			{
			}
		});
	}

	/**
	 * Public entry for a new model. The model must be non-null, since its order list is read
	 * directly. It stores the model, redraws the money views, then replaces the order list.
	 */
	public void setPageModel(MainPageModel pageModel)
	{
		this.pageModel = pageModel;
		refreshMoneyViews();
		setOrders(pageModel.getOrderList());
	}

	/**
	 * moneyMode 1 shows the order price sums and 2 shows the balance sums. Any other value changes
	 * neither labels nor numbers. Reward and customer count do not depend on the mode.
	 */
	private void refreshMoneyViews()
	{
		if (moneyMode == 1)
		{
			moneyTypeText.setText(AppUtils.getString(R.string.main_today_flow));
			doorMoneyLabel.setText(AppUtils.getString(R.string.main_door_flow));
			storeMoneyLabel.setText(AppUtils.getString(R.string.main_store_flow));
			if (pageModel != null)
			{
				moneyValueText.setText(AppUtils.flexDecimalFormat.format(pageModel.getOrderPriceSum()));
				doorMoneyText.setText(AppUtils.flexDecimalFormat.format(pageModel.getOrderPriceOutdoor()));
				storeMoneyText.setText(AppUtils.flexDecimalFormat.format(pageModel.getOrderPriceStore()));
			}
		}
		else if (moneyMode == 2)
		{
			moneyTypeText.setText(AppUtils.getString(R.string.main_today_earn));
			doorMoneyLabel.setText(AppUtils.getString(R.string.main_door_earn));
			storeMoneyLabel.setText(AppUtils.getString(R.string.main_store_earn));
			if (pageModel != null)
			{
				moneyValueText.setText(AppUtils.flexDecimalFormat.format(pageModel.getBalanceMoneySum()));
				doorMoneyText.setText(AppUtils.flexDecimalFormat.format(pageModel.getBalanceMoneyOutdoor()));
				storeMoneyText.setText(AppUtils.flexDecimalFormat.format(pageModel.getBalanceMoneyStore()));
			}
		}

		if (pageModel != null)
		{
			if (pageModel.getReward() != null)
			{
				todayRewardText.setText(AppUtils.flexDecimalFormat.format(pageModel.getReward().getRewardSum()));
				// The count is made into a String first, because TextView.setText(int) would treat
				// an int as a string resource id.
				customerCountText.setText("" + pageModel.getReward().getCustomerCount());
			}
			else
			{
				// A model without a reward object shows the error text in both fields instead of
				// leaving older numbers on screen.
				todayRewardText.setText("异常");
				customerCountText.setText("异常");
			}
		}
	}

	private void setOrders(List<MainOrder> orders)
	{
		if (orders != null)
		{
			// A non-null list is used by reference, not copied. For example, 3 orders give the
			// count text formatted with 3.
			this.orders = orders;
			orderCountText.setText(AppUtils.formatString(R.string.main_order_count, orders.size()));
		}
		else
		{
			// A null list empties the current list and shows a count of 0.
			this.orders.clear();
			orderCountText.setText(AppUtils.formatString(R.string.main_order_count, 0));
		}
		// A full refresh is used because the list reference itself may have changed.
		orderAdapter.notifyDataSetChanged();
	}

	public void clickStartReceive()
	{
		// Lets outside code run the start button's own click handling, including its notification
		// and location checks.
		startReceiveButton.performClick();
	}

	public void showReceiving()
	{
		startReceiveText.setText(AppUtils.getString(R.string.main_receiving_order));
		ellipsisImage.setVisibility(View.VISIBLE);
		((AnimationDrawable) ellipsisImage.getDrawable()).start();
		endReceiveButton.setVisibility(View.VISIBLE);
	}

	public void showStopped()
	{
		startReceiveText.setText(AppUtils.getString(R.string.main_start));
		ellipsisImage.setVisibility(View.GONE);
		((AnimationDrawable) ellipsisImage.getDrawable()).stop();
		endReceiveButton.setVisibility(View.GONE);
	}

	public void showNetworkError()
	{
		networkErrorView.setVisibility(View.VISIBLE);
	}

	public void hideNetworkError()
	{
		networkErrorView.setVisibility(View.GONE);
	}

	// 显示接单模式
	public void setReceiveMode(int mode)
	{
		// The guard covers calls made before onCreateView has bound the views.
		if (receiveModeText != null)
		{
			switch (mode)
			{
				case 0:
					receiveModeText.textView.setText(AppUtils.getString(R.string.main_mode_all));
					break;
				case 1:
					receiveModeText.textView.setText(AppUtils.getString(R.string.main_mode_now));
					break;
				case 2:
					receiveModeText.textView.setText(AppUtils.getString(R.string.main_mode_book));
					break;
			}
		}
	}

	/**
	 * Builds one card per order from the fragment's orders field, so its item count follows
	 * whatever setOrders last assigned.
	 */
	class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder>
	{

		private LayoutInflater inflater;

		public OrderAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getItemCount()
		{
			return orders.size();
		}

		@Override
		public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = inflater.inflate(R.layout.item_main_order, parent, false);
			// Each holder gets its own RepairTypeAdapter, created once with the holder and reused
			// on every later bind.
			RepairTypeAdapter repairTypeAdapter = new RepairTypeAdapter(getActivity());
			OrderViewHolder holder = new OrderViewHolder(view, repairTypeAdapter);

			holder.repairTypeList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
			// 间隔
			holder.repairTypeList.addItemDecoration(new ItemSpaceDecoration());
			holder.repairTypeList.setAdapter(repairTypeAdapter);

			return holder;
		}

		@Override
		public void onBindViewHolder(OrderViewHolder holder, int position)
		{
			final MainOrder order = orders.get(position);

			// Only type 1 gets the booking icon and button background. Types 0, 2, 3 and any other
			// value get the real-time ones.
			if (order.getType() == 1)
			{
				holder.typeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_orange_book, 0, 0, 0);
				holder.seeButton.setBackgroundResource(R.drawable.bg_book_orange_5);
			}
			else
			{
				holder.typeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_orange_now, 0, 0, 0);
				holder.seeButton.setBackgroundResource(R.drawable.bg_now_orange_5);
			}

			// Types outside 0 to 3 keep the empty name, so the label is formatted with an empty
			// type.
			String typeName = "";
			switch (order.getType())
			{
				case 0:
					typeName = "实时";
					break;
				case 1:
					typeName = "预约";
					break;
				case 2:
					typeName = "当面";
					break;
				case 3:
					typeName = "门店";
					break;
			}
			holder.typeText.setText(AppUtils.formatString(R.string.main_order_item_type, typeName));
			holder.dateText.setText(order.getDate());
			holder.addressText.setText(order.getAddress());
			// A null service list hides the whole service row. Otherwise the row's own adapter
			// gets the new names.
			if (order.getServiceTypeList() != null)
			{
				holder.repairTypeLayout.setVisibility(View.VISIBLE);
				holder.repairTypeAdapter.setTypes(order.getServiceTypeList());
			}
			else
			{
				holder.repairTypeLayout.setVisibility(View.GONE);
			}

			// The listener is replaced on every bind so it captures this row's order. A click
			// requests that order's detail by its id.
			holder.seeButton.setOnClickListener(new ThrottledClickListener()
			{
				@Override
				public void onThrottledClick(View v)
				{
					HttpManager.fetchOrderDetailPoint(order.getId());
				}
			});
		}

		class OrderViewHolder extends RecyclerView.ViewHolder
		{
			TextView typeText;
			TextView dateText;
			TextView addressText;
			View repairTypeLayout;
			RecyclerView repairTypeList;
			View seeButton;

			RepairTypeAdapter repairTypeAdapter;

			public OrderViewHolder(View view, RepairTypeAdapter repairTypeAdapter)
			{
				super(view);
				typeText = (TextView) view.findViewById(R.id.type);
				dateText = (TextView) view.findViewById(R.id.date);
				addressText = (TextView) view.findViewById(R.id.address);
				repairTypeLayout = view.findViewById(R.id.repair_type_layout);
				repairTypeList = (RecyclerView) view.findViewById(R.id.repair_type_list);
				seeButton = view.findViewById(R.id.see);

				this.repairTypeAdapter = repairTypeAdapter;
			}
		}

	}

	class RepairTypeAdapter extends RecyclerView.Adapter<RepairTypeAdapter.RepairTypeViewHolder>
	{
		/**
		 * Starts empty. setTypes ignores null, so the previous list stays in that case.
		 */
		List<String> types = new ArrayList<>();

		LayoutInflater inflater;

		public RepairTypeAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}

		public void setTypes(List<String> types)
		{
			if (types != null)
			{
				this.types = types;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getItemCount()
		{
			return types.size();
		}

		@Override
		public RepairTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = inflater.inflate(R.layout.item_repair_type, parent, false);
			return new RepairTypeViewHolder(view);
		}

		@Override
		public void onBindViewHolder(RepairTypeViewHolder holder, int position)
		{
			holder.nameText.setText(types.get(position));
		}

		class RepairTypeViewHolder extends RecyclerView.ViewHolder
		{
			TextView nameText;

			public RepairTypeViewHolder(View view)
			{
				super(view);
				nameText = (TextView) view.findViewById(R.id.name);
			}
		}

	}

	/**
	 * Every card gets 15dp on the left and right and 8dp below. Only the first card gets 15dp on
	 * top, so neighbouring cards are 8dp apart.
	 */
	class OrderItemDecoration extends RecyclerView.ItemDecoration
	{
		final int sideSpacing = AppUtils.dp2px(15);
		final int bottomSpacing = AppUtils.dp2px(8);

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
		{
			if (parent.getChildAdapterPosition(view) == 0)
				outRect.top = sideSpacing;
			else
				outRect.top = 0;
			outRect.left = sideSpacing;
			outRect.right = sideSpacing;
			outRect.bottom = bottomSpacing;
		}

	}

	/**
	 * Chips after the first get 6dp on the left, so chips are 6dp apart and the first sits flush
	 * with the row's edge.
	 */
	class ItemSpaceDecoration extends RecyclerView.ItemDecoration
	{
		final int sideSpacing = AppUtils.dp2px(6);

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
		{
			if (parent.getChildAdapterPosition(view) == 0)
				outRect.left = 0;
			else
				outRect.left = sideSpacing;
			outRect.top = 0;
			outRect.right = 0;
			outRect.bottom = 0;
		}

	}

}
