/*
 * Shows a paged list of customers grouped under month headers, each header carrying that month's
 * new-customer count. Loading is two-step: the per-month counts are fetched first, and only when
 * they arrive is page 1 of customers requested. Later pages are requested by the list's load-more
 * callback. Responses are accepted only for the next expected page, and each is appended to the
 * shared customers list. The adapter rebuilds the header positions from that list on every
 * getCount call. getView then maps each list position back to either a header or a customer.
 */
package com.belderen.sdkx4b.activity;

import android.content.Context;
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
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.ThrottledClickListener;
import com.belderen.sdkx4b.model.Customer;
import com.belderen.sdkx4b.model.CustomerCount;
import com.belderen.sdkx4b.model.QueryCustomerModel;
import com.belderen.sdkx4b.widget.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class CustomerActivity extends EventActivity implements
		XListView.RefreshListener {

	private View searchView;

	private TextView countView;

	private XListView customerList;

	private CustomerAdapter adapter;

	/**
	 * Reference for "now", taken when the activity is created. getView compares each bind date
	 * against it to pick a label.
	 */
	private Calendar calendar = Calendar.getInstance(Locale.CHINA);

	private List<Customer> customers;

	/**
	 * Per-month totals from the first request. Being non-null is what allows onLoadMore to fetch
	 * pages.
	 */
	private List<CustomerCount> counts;

	/**
	 * Number of customer pages loaded so far. The next request is always for page + 1.
	 */
	private int page;

	private boolean noMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer);

		initViews();

		initData();

		initListeners();

		showLoading();
		// Only the month counts are requested here. The customer list follows in the code 131
		// branch.
		HttpManager.fetchDetailList();
	}

	private void initViews() {
		countView = (TextView) findViewById(R.id.customer_count);
		searchView = findViewById(R.id.search);
		customerList = (XListView) findViewById(R.id.customer_list);
	}

	@Override
	public void onRefresh() {
	}

	private void initData() {
		((TextView) findViewById(R.id.title))
				.setText(AppUtils.getString(R.string.title_activity_customer));

		customers = new ArrayList<Customer>();

		// Pull-to-refresh is off, which is why onRefresh is empty. Only load-more paging is used.
		customerList.setPullRefreshEnable(false);
		customerList.setNoMoreHintId(R.string.xlistview_footer_hint_nomore_customer);
		customerList.setPullLoadConfig(true, true);
		customerList.setXListViewListener(this);
		customerList.setTitleTypes(0);

		adapter = new CustomerAdapter(this);
		customerList.setAdapter(adapter);
	}

	private void initListeners() {
		findViewById(R.id.back).setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View view) {
				finish();
			}
		});

		searchView.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				AppUtils.startActivity(CustomerActivity.this, CustomerSearchActivity.class);
			}
		});
	}

	@Override
	public void onEventMainThread(BusEvent event) {
		boolean handled = true;
		switch (event.getCode()) {
		case 131:
			// Page is reset to 0 so that the page 1 response passes the next-page check in code
			// 133. This branch then reports handled as false, like the default case.
			counts = (List<CustomerCount>) event.getData();
			page = 0;
			showLoading();
			HttpManager.fetchCustomerList(page + 1);
			handled = false;
			break;
		case 132:
			AppUtils.showDialog(this,
					R.string.data_obtain_fail,
					R.string.alertdialog_got_it, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							finish();
						}
					}, -1, null, false);
			break;
		case 133:
			QueryCustomerModel queryCustomerModel = (QueryCustomerModel) event.getData();
			// A page number below 1 is treated as 1. A reply reporting page 0 therefore still
			// counts as the first page.
			queryCustomerModel.setPageNo(Math.max(1, queryCustomerModel.getPageNo()));
			if (queryCustomerModel.getPageNo() == (page + 1)) {
				page++;
				// The first page replaces any earlier list and sets the total shown in the header.
				if (page == 1) {
					customers.clear();
					countView.setText(queryCustomerModel.getTotal() + "\u4eba");
				}
				if (queryCustomerModel.getList() != null)
					customers.addAll(queryCustomerModel.getList());
				adapter.notifyDataSetChanged();
				// For example, with pageCount 3, the third accepted page makes page 3, so noMore
				// is true and the footer stops offering more.
				noMore = page >= queryCustomerModel.getPageCount();
				customerList.stopLoadMore(noMore);
			} else {
				// Ignore responses for any page other than the next one
				return;
			}
			break;
		case 134:
			AppUtils.showCenterToast(R.string.data_obtain_fail);
			// Passing false keeps load-more available, so the same page can be requested again.
			customerList.stopLoadMore(false);
			break;
		default:
			handled = false;
			break;
		}
		handleEvent(event, handled);
	}

	@Override
	public void onLoadMore() {
		// Paging waits until the month counts have arrived, because the adapter's headers look up
		// counts.
		if (counts != null)
			HttpManager.fetchCustomerList(page + 1);
	}

	class CustomerAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		/**
		 * Maps the adapter position of each header row to its month data. Keys are inserted in
		 * ascending order, which the getView loop relies on.
		 */
		private LinkedHashMap<Integer, CustomerCount> dateHeaders = new LinkedHashMap<Integer, CustomerCount>();

		/**
		 * A separate calendar, so that converting bind dates never changes the activity's
		 * reference calendar.
		 */
		private Calendar calendar = Calendar.getInstance(Locale.CHINA);

		private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd");

		public CustomerAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * month is 1-based here, because callers pass Calendar.MONTH + 1. If no entry in counts
		 * matches, the header keeps a new CustomerCount's default count.
		 */
		private void addHeader(int position, int year, int month) {
			CustomerCount count = new CustomerCount();
			count.setYear(year);
			count.setMonth(month);
			for (CustomerCount monthCount : counts) {
				if (year == monthCount.getYear() && month == monthCount.getMonth()) {
					count.setCount(monthCount.getCount());
					break;
				}
			}
			dateHeaders.put(position, count);
		}

		@Override
		public int getCount() {
			// Rebuild the month headers: one before the first customer of each month
			dateHeaders.clear();

			int customersNum = customers.size();
			for (int i = 0; i < customersNum; i++) {
				Customer customer = customers.get(i);
				calendar.setTimeInMillis(customer.getBindDate());
				int customerYear = calendar.get(Calendar.YEAR);
				int customerMonth = calendar.get(Calendar.MONTH);

				if (i == 0) {
					addHeader(0, customerYear, customerMonth + 1);
				} else {
					Customer prevCustomer = customers.get(i - 1);
					calendar.setTimeInMillis(prevCustomer.getBindDate());
					int prevYear = calendar.get(Calendar.YEAR);
					int prevMonth = calendar.get(Calendar.MONTH);
					if (customerYear != prevYear || customerMonth != prevMonth) {
						// A header's position is the number of headers already placed plus the
						// customer index. For example, with customers Jan, Jan, Feb, the headers
						// land at 0 and 1 + 2 = 3, giving the rows header, Jan, Jan, header, Feb.
						int headerPos = dateHeaders.keySet().size() + i;
						addHeader(headerPos, customerYear, customerMonth + 1);
					}
				}
			}
			// For the example above, 3 customers + 2 headers = 5 rows.
			return customers.size() + dateHeaders.keySet().size();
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
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 0 is a month header and type 1 is a customer row. These must match the two view
			// types declared above.
			return dateHeaders.containsKey(position) ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			CustomerViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new CustomerViewHolder();
				if (type == 0) {
					convertView = inflater.inflate(R.layout.item_customer_title, null);
					viewHolder.dateView = (TextView) convertView.findViewById(R.id.date);
					viewHolder.countView = (TextView) convertView.findViewById(R.id.count);
				} else {
					convertView = inflater.inflate(R.layout.item_customer, null);
					viewHolder.headView = (ImageView) convertView.findViewById(R.id.head);
					viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
					viewHolder.timeView = (TextView) convertView.findViewById(R.id.time);
					viewHolder.phoneView = (TextView) convertView.findViewById(R.id.phone);
					viewHolder.lineView = convertView.findViewById(R.id.line);
				}
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (CustomerViewHolder) convertView.getTag();
			}

			if (type == 0) {
				CustomerCount month = dateHeaders.get(position);
				viewHolder.dateView.setText(month.getYear()
						+ "\u5e74"
						+ month.getMonth() + "\u6708");
				if (month.getCount() > 0) {
					viewHolder.countView.setText("\u65b0\u589e\u5ba2\u6237: "
							+ month.getCount() + "\u4eba");
				} else {
					viewHolder.countView.setText(null);
				}
			} else {
				// The divider is hidden on the last row and on any row directly above a header.
				if (position == (customers.size() + dateHeaders.keySet().size() - 1)
						|| getItemViewType(position + 1) == 0) {
					viewHolder.lineView.setVisibility(View.GONE);
				} else {
					viewHolder.lineView.setVisibility(View.VISIBLE);
				}

				// Counts the headers before this position to find the customer index. In the Jan,
				// Jan, Feb example, position 4 has headers at 0 and 3 before it, so it shows
				// customer 4 - 2 = 2. The early break works because keys are in ascending order.
				int precedingHeaders = 0;
				for (Integer pos : dateHeaders.keySet()) {
					if (pos < position)
						precedingHeaders++;
					else
						break;
				}
				Customer customer = customers.get(position - precedingHeaders);
				MyApp.loadImage(viewHolder.headView,
						customer.getHeadImg(),
						R.mipmap.head);
				viewHolder.nameView.setText(customer.getNickName());

				calendar.setTimeInMillis(customer.getBindDate());
				// Same year, month and day as the reference gets one fixed label. The day before
				// within the same month gets another. Any other date is shown as MM-dd.
				if (calendar.get(Calendar.YEAR) == CustomerActivity.this.calendar.get(Calendar.YEAR)
						&& calendar.get(Calendar.MONTH) == CustomerActivity.this.calendar.get(Calendar.MONTH)
						&& calendar.get(Calendar.DATE) == CustomerActivity.this.calendar.get(Calendar.DATE)) {
					viewHolder.timeView.setText("\u4eca\u5929");
				} else if (calendar.get(Calendar.YEAR) == CustomerActivity.this.calendar.get(Calendar.YEAR)
						&& calendar.get(Calendar.MONTH) == CustomerActivity.this.calendar.get(Calendar.MONTH)
						&& calendar.get(Calendar.DATE) == CustomerActivity.this.calendar.get(Calendar.DATE) - 1) {
					viewHolder.timeView.setText("\u6628\u5929");
				} else {
					viewHolder.timeView.setText(dateFormat.format(customer.getBindDate()));
				}

				viewHolder.phoneView.setText(customer.getCustomerPhone());
			}

			return convertView;
		}

		class CustomerViewHolder {
			TextView dateView;
			TextView countView;
			ImageView headView;
			TextView nameView;
			TextView timeView;
			TextView phoneView;
			View lineView;
		}
	}
}
