/*
 * Searches bikes by text and shows the paged results in an XListView. The search button, the
 * keyboard search action and an automatic click at startup each reset the list and request page 1;
 * onLoadMore requests the page after the last one received. Bus event 137 results are kept only if
 * they match the current search text and the next expected page, so late answers to an older query
 * or a repeated page are dropped. Code 138 shows a failure toast, and codes 125 and 141 run the
 * search again. searchText, pageNo and bikes are shared by the listeners, the event handler and
 * the adapter.
 */
package com.belderen.sdkx4b.activity;

import android.content.Context;
import android.content.Intent;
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
import com.belderen.sdkx4b.util.ThrottledClickListener;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.model.Bike;
import com.belderen.sdkx4b.model.QueryBikeModel;
import com.belderen.sdkx4b.widget.XListView;

import java.util.ArrayList;
import java.util.List;

public class BikeListActivity extends EventActivity implements XListView.RefreshListener {

    private EditText searchEdit;
    private View searchButton, addButton, searchNoneView;
    private XListView listView;
    private BikeListAdapter adapter;

    /**
     * The list the adapter shows. It grows by one page per accepted result and is cleared whenever
     * a new search starts.
     */
    private List<Bike> bikes;
    /**
     * Text of the active search. Null means none, and then every 137 result is ignored.
     */
    private String searchText;
    /**
     * Number of pages received so far for searchText. It is 0 until page 1 is accepted, and it
     * only grows in the event handler.
     */
    private int pageNo;
    private boolean noMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bike_list);

        initViews();
        initList();
        initListeners();
    }

    @Override
    public void onRefresh() { }

    private void initViews() {
        addButton = findViewById(R.id.add_bike);
        searchEdit = (EditText) findViewById(R.id.search_edit);
        searchButton = findViewById(R.id.search);
        listView = (XListView) findViewById(R.id.bike_list);
        searchNoneView = findViewById(R.id.search_none);
    }

    private void initList() {
        bikes = new ArrayList<>();

        listView.setPullRefreshEnable(false);
        listView.setNoMoreHintId(R.string.xlistview_footer_hint_nomore_customer);
        listView.setPullLoadConfig(true, true);
        listView.setXListViewListener(this);
        adapter = new BikeListAdapter(BikeListActivity.this);
        listView.setAdapter(adapter);
    }

    private void initListeners() {
        findViewById(R.id.back).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });
        addButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                AppUtils.startActivity(BikeListActivity.this, EditBikeActivity.class);
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the text cancels the search. With searchText null, any answer still on
                // its way is dropped, and the list and the empty hint are both hidden.
                if (TextUtils.isEmpty(s)) {
                    searchText = null;
                    pageNo = 0;
                    bikes.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    searchNoneView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Returning false keeps the editor's default handling after the search click.
                    searchButton.performClick();
                }
                return false;
            }
        });
        searchButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The text is read at click time, and later results are matched against this exact
                // string.
                searchText = searchEdit.getText().toString();

                pageNo = 0;
                bikes.clear();
                adapter.notifyDataSetChanged();

                listView.setVisibility(View.GONE);
                searchNoneView.setVisibility(View.GONE);

                showLoading();
                // Page 1 is requested directly. pageNo stays 0 until that page is accepted, so the
                // handler expects page 1 next.
                HttpManager.searchBikes(searchText, 1);
            }
        });

        //首次进入时开始查询
        searchButton.callOnClick();
    }

    @Override
    public void onLoadMore() {
        // pageNo is not changed here. It grows only when the page arrives, so two quick load-more
        // calls ask for the same page, and the second answer fails the page check.
        HttpManager.searchBikes(searchText, pageNo + 1);
    }

    /**
     * 处理车辆查询相关的事件
     *
     * @param event 事件
     */
    @Override
    public void onEventMainThread(BusEvent event) {

        boolean eventIsConsumed = false;

        switch (event.getCode()) {
            case 137:
                QueryBikeModel bikeModel = (QueryBikeModel) event.getData();

                // Page numbers below 1 count as page 1; for example, a reply with page 0 becomes
                // page 1.
                bikeModel.setPageNo(Math.max(1, bikeModel.getPageNo()));

                // Example: with pageNo 2, a reply for page 3 of the same text is accepted, while a
                // second reply for page 2 is dropped. A dropped reply returns before handleEvent.
                if (searchText == null || !searchText.equals(bikeModel.getSearchText()) || bikeModel.getPageNo() != pageNo + 1) {
                    return;
                }

                pageNo++;
                // The first page replaces whatever the list still holds, so a page 1 reply always
                // starts a fresh list.
                if (pageNo == 1) {
                    bikes.clear();
                }
                if (bikeModel.getList() != null) {
                    bikes.addAll(bikeModel.getList());
                }
                adapter.notifyDataSetChanged();

                // Example: after page 3 of 3 is accepted, noMore is true and the footer shows the
                // no-more hint.
                noMore = pageNo >= bikeModel.getPageCount();
                listView.stopLoadMore(noMore);

                if (bikes.isEmpty()) {
                    listView.setVisibility(View.GONE);
                    searchNoneView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    // Only a new search scrolls back to the top; appended pages keep the scroll
                    // position.
                    if (pageNo == 1) {
                        listView.setSelection(0);
                    }
                    searchNoneView.setVisibility(View.GONE);
                }

                eventIsConsumed = true;
                break;

            case 138:
                AppUtils.showCenterToast(R.string.data_obtain_fail);
                // pageNo is unchanged after a failure, so the next load-more asks for the same
                // page again.
                listView.stopLoadMore(false);
                eventIsConsumed = true;
                break;

            case 125:
            case 141:
                // The search reruns with the current edit text from page 1, replacing the shown
                // results.
                searchButton.callOnClick();
                eventIsConsumed = true;
                break;
        }

        handleEvent(event, eventIsConsumed);
    }

    /**
     * Rows are bound from bikes by position. getItem and getItemId return fixed placeholders, and
     * taps are handled by a listener on each row.
     */
    class BikeListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public BikeListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return bikes.size();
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

            BikeItemHolder holder;

            if (convertView == null) {
                holder = new BikeItemHolder();
                convertView = inflater.inflate(R.layout.item_bike, null);
                holder.imageView = (ImageView) convertView.findViewById(R.id.img);
                holder.brandView = (TextView) convertView.findViewById(R.id.brand);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.phoneView = (TextView) convertView.findViewById(R.id.phone);
                convertView.setTag(holder);
            } else {
                holder = (BikeItemHolder) convertView.getTag();
            }

            Bike bike = bikes.get(position);

            MyApp.loadImage(holder.imageView, bike.getImg(), 0);
            holder.brandView.setText(bike.getVehicleBrand());
            holder.nameView.setText(bike.getRealName());
            holder.phoneView.setText(bike.getUsername());

            // The listener is rebuilt on every bind, so a recycled row opens the bike now at its
            // position instead of the one it showed before.
            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    Intent infoIntent = new Intent(BikeListActivity.this, BikeInfoActivity.class);
                    // Passed under the same "mBikeId" key that BikeInfoActivity reads, with -1
                    // meaning absent there.
                    infoIntent.putExtra("mBikeId", bike.getId());
                    AppUtils.startActivity(BikeListActivity.this, infoIntent);
                }
            });

            return convertView;
        }

        class BikeItemHolder {
            ImageView imageView;
            TextView brandView, nameView, phoneView;
        }
    }
}
