/*
 * Searches customers by a typed keyword and shows paged results grouped under month headers. A
 * search click stores the keyword, clears the old results and requests page 1. Load-more asks for
 * later pages with the same keyword. A response is accepted only when it echoes the current
 * keyword and is the next expected page. Results are appended to the shared results list, and the
 * list or the empty-state view is shown to match. Clearing the text box resets all search state.
 * The adapter derives its header positions the same way as the customer list, but its headers have
 * no counts.
 */
package com.belderen.sdkx4b.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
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

public class CustomerSearchActivity extends EventActivity implements
		XListView.RefreshListener {

	private EditText searchEdit;

	private View searchButton;

	private XListView resultList;

	private View emptyView;

	private CustomerSearchAdapter adapter;

	/**
	 * Reference for "now", taken when the activity is created. Each result's bind date is compared
	 * against it in getView.
	 */
	private Calendar calendar = Calendar.getInstance(Locale.CHINA);

	private List<Customer> results;

	/**
	 * Null until a search is made and null again when the box is cleared. Editing to other
	 * non-empty text leaves it unchanged until the next search click.
	 */
	private String keyword;

	/**
	 * Number of result pages accepted for the current keyword.
	 */
	private int page;

	private boolean noMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_search);

		initViews();

		initData();

		initListeners();
	}

	private void initViews() {
		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchButton = findViewById(R.id.search);
		resultList = (XListView) findViewById(R.id.customer_list);
		emptyView = findViewById(R.id.search_none);
	}

	@Override
	public void onRefresh() {
	}

	private void initData() {
		results = new ArrayList<Customer>();

		resultList.setPullRefreshEnable(false);
		resultList.setNoMoreHintId(R.string.xlistview_footer_hint_nomore_customer);
		resultList.setPullLoadConfig(true, true);
		resultList.setXListViewListener(this);
		resultList.setTitleTypes(0);

		adapter = new CustomerSearchAdapter(this);
		resultList.setAdapter(adapter);
	}

	private void initListeners() {
		findViewById(R.id.back).setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View view) {
				finish();
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Only a fully cleared box resets state. Both the list and the empty view are
				// hidden, so neither is shown until the next search.
				if (TextUtils.isEmpty(s)) {
					keyword = null;
					page = 0;
					results.clear();
					adapter.notifyDataSetChanged();
					resultList.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		searchEdit
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
												  KeyEvent event) {
						// The keyboard's search action goes through the same button handler.
						// Returning false lets the editor's default handling go on.
						if (actionId == EditorInfo.IME_ACTION_SEARCH)
							searchButton.performClick();
						return false;
					}
				});

		searchButton.setOnClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View view) {
				// Clicking with an empty box does nothing.
				if (!TextUtils.isEmpty(searchEdit.getText())) {
					keyword = searchEdit.getText().toString();
					// State is reset before the request, so the page 1 reply passes the next-page
					// check and starts a fresh list.
					page = 0;
					results.clear();
					adapter.notifyDataSetChanged();
					resultList.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
					showLoading();
					HttpManager.fetchCustomerByPhone(keyword, page + 1);
				}
			}
		});
	}

	@Override
	public void onEventMainThread(BusEvent event) {
		boolean handled = true;
		switch (event.getCode()) {
		case 135:
			QueryCustomerModel queryCustomerModel = (QueryCustomerModel) event.getData();
			// A page number below 1 counts as page 1.
			queryCustomerModel.setPageNo(Math.max(1, queryCustomerModel.getPageNo()));
			if (keyword != null && keyword.equals(queryCustomerModel.getSearchText())
					&& queryCustomerModel.getPageNo() == (page + 1)) {
				page++;
				if (page == 1) {
					results.clear();
				}
				if (queryCustomerModel.getList() != null)
					results.addAll(queryCustomerModel.getList());
				adapter.notifyDataSetChanged();
				// For example, with pageCount 2, the second accepted page makes noMore true.
				noMore = page >= queryCustomerModel.getPageCount();
				resultList.stopLoadMore(noMore);
				// An empty first page shows the empty-state view instead of the list.
				if (results.isEmpty()) {
					resultList.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					resultList.setVisibility(View.VISIBLE);
					if (page == 1) {
						// Only a fresh search jumps back to the top. Appended pages keep the
						// scroll position.
						resultList.setSelection(0);
					}
					emptyView.setVisibility(View.GONE);
				}
			} else {
				// Ignore responses for an outdated keyword or an unexpected page
				return;
			}
			break;
		case 136:
			AppUtils.showCenterToast(R.string.data_obtain_fail);
			// Passing false keeps load-more available for a retry.
			resultList.stopLoadMore(false);
			break;
		default:
			handled = false;
			break;
		}
		handleEvent(event, handled);
	}

	@Override
	public void onLoadMore() {
		// Paging needs an active keyword, so nothing is requested after the box has been cleared.
		if (!TextUtils.isEmpty(keyword))
			HttpManager.fetchCustomerByPhone(keyword, page + 1);
	}

	class CustomerSearchAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		/**
		 * Maps the adapter position of each header row to its year and month, with keys inserted
		 * in ascending order.
		 */
		private LinkedHashMap<Integer, CustomerCount> dateHeaders = new LinkedHashMap<Integer, CustomerCount>();

		/**
		 * A separate calendar, so that date conversions here leave the activity's reference
		 * calendar unchanged.
		 */
		private Calendar calendar = Calendar.getInstance(Locale.CHINA);

		private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd");

		public CustomerSearchAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Search headers carry only year and month, with month 1-based. No count is looked up.
		 */
		private void addHeader(int position, int year, int month) {
			CustomerCount count = new CustomerCount();
			count.setYear(year);
			count.setMonth(month);
			dateHeaders.put(position, count);
		}

		@Override
		public int getCount() {
			// Rebuild the month headers: one before the first result of each month
			dateHeaders.clear();

			int resultsNum = results.size();
			for (int i = 0; i < resultsNum; i++) {
				Customer customer = results.get(i);
				calendar.setTimeInMillis(customer.getBindDate());
				int customerYear = calendar.get(Calendar.YEAR);
				int customerMonth = calendar.get(Calendar.MONTH);

				if (i == 0) {
					addHeader(0, customerYear, customerMonth + 1);
				} else {
					Customer prevCustomer = results.get(i - 1);
					calendar.setTimeInMillis(prevCustomer.getBindDate());
					int prevYear = calendar.get(Calendar.YEAR);
					int prevMonth = calendar.get(Calendar.MONTH);
					if (customerYear != prevYear || customerMonth != prevMonth) {
						// A header's position is the number of headers so far plus the result
						// index. For example, with results in Mar, Apr and Apr, the headers sit at
						// 0 and 1 + 1 = 2, giving header, Mar, header, Apr, Apr.
						int headerPos = dateHeaders.keySet().size() + i;
						addHeader(headerPos, customerYear, customerMonth + 1);
					}
				}
			}

			// In that example, 3 results + 2 headers = 5 rows.
			return results.size() + dateHeaders.keySet().size();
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
			return dateHeaders.containsKey(position) ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			CustomerSearchViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new CustomerSearchViewHolder();
				if (type == 0) {
					// The search header layout has only a date view, so countView is never set for
					// these rows.
					convertView = inflater.inflate(R.layout.item_customer_search_title, null);
					viewHolder.dateView = (TextView) convertView.findViewById(R.id.date);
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
				viewHolder = (CustomerSearchViewHolder) convertView.getTag();
			}

			if (type == 0) {
				CustomerCount month = dateHeaders.get(position);
				viewHolder.dateView.setText(month.getYear()
						+ "\u5e74"
						+ month.getMonth() + "\u6708");
			} else {
				// The divider is hidden on the final row and above each header.
				if (position == (results.size() + dateHeaders.keySet().size() - 1)
						|| getItemViewType(position + 1) == 0) {
					viewHolder.lineView.setVisibility(View.GONE);
				} else {
					viewHolder.lineView.setVisibility(View.VISIBLE);
				}

				// Subtracts the headers before this position. In the Mar/Apr example, position 4
				// has headers at 0 and 2, so it maps to results index 2.
				int precedingHeaders = 0;
				for (Integer pos : dateHeaders.keySet()) {
					if (pos < position)
						precedingHeaders++;
					else
						break;
				}
				Customer customer = results.get(position - precedingHeaders);
				MyApp.loadImage(viewHolder.headView,
						customer.getHeadImg(),
						R.mipmap.head);
				viewHolder.nameView.setText(customer.getNickName());

				calendar.setTimeInMillis(customer.getBindDate());
				// A bind date on the reference day gets one fixed label and the previous day in
				// the same month gets another. Anything else is formatted as MM-dd.
				if (calendar.get(Calendar.YEAR) == CustomerSearchActivity.this.calendar.get(Calendar.YEAR)
						&& calendar.get(Calendar.MONTH) == CustomerSearchActivity.this.calendar.get(Calendar.MONTH)
						&& calendar.get(Calendar.DATE) == CustomerSearchActivity.this.calendar.get(Calendar.DATE)) {
					viewHolder.timeView.setText("\u4eca\u5929");
				} else if (calendar.get(Calendar.YEAR) == CustomerSearchActivity.this.calendar.get(Calendar.YEAR)
						&& calendar.get(Calendar.MONTH) == CustomerSearchActivity.this.calendar.get(Calendar.MONTH)
						&& calendar.get(Calendar.DATE) == CustomerSearchActivity.this.calendar.get(Calendar.DATE) - 1) {
					viewHolder.timeView.setText("\u6628\u5929");
				} else {
					viewHolder.timeView.setText(dateFormat.format(customer.getBindDate()));
				}

				viewHolder.phoneView.setText(customer.getCustomerPhone());
			}

			return convertView;
		}

		class CustomerSearchViewHolder {
			TextView dateView;
			ImageView headView;
			TextView nameView;
			TextView timeView;
			TextView phoneView;
			View lineView;
		}
	}
}
