/*
 * Lets the user pick a reason for cancelling an order and submit it. onCreate reads the order id
 * from the intent, shows loading and sends a request; the reason list arrives later on the event
 * bus as code 120 and replaces the reasons field, which the inner adapter reads directly. The
 * adapter shows one row per reason plus a trailing free-text row. Tapping a row records
 * selectedIndex, redraws the highlight and shows or hides the text box; the sure button then sends
 * either the chosen reason id or the typed text, and code 113 returns to MainActivity.
 */
package com.belderen.sdkx4b.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.model.CancelReasonModel;

import java.util.ArrayList;
import java.util.List;

public class CancelOrderActivity extends EventActivity {

    private ScrollView scrollView;
    private ListView reasonList;
    private CancelReasonAdapter adapter;
    private EditText otherReasonEdit;
    private View sureButton;

    /**
     * The adapter reads this field directly; after replacing the list the adapter is notified, so
     * the list view takes the new row count.
     */
    private List<CancelReasonModel> reasons = new ArrayList<>();
    private int orderId;
    /**
     * -1 means no row chosen yet; valid picks run from 0 to reasons.size(), where reasons.size()
     * is the free-text row (with three reasons, index 3).
     */
    private int selectedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_order);
        initViews();
        setupList();
        setListeners();
        // A missing extra gives -1, which is passed on to both requests unchanged.
        orderId = getIntent().getIntExtra("orderId", -1);
        showLoading();
        HttpManager.fetchOrderFee(orderId);
    }

    private void initViews() {
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        reasonList = (ListView) findViewById(R.id.reason_list);
        otherReasonEdit = (EditText) findViewById(R.id.other_reason);
        sureButton = findViewById(R.id.sure);
    }

    private void setupList() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(AppUtils.getString(R.string.title_activity_cancel_order));
        // The scroll to the top is posted with a 10 ms delay rather than run at once, so it
        // happens after the newly set content has been laid out.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        }, 10);
        adapter = new CancelReasonAdapter(this);
        reasonList.setAdapter(adapter);
    }

    private void setListeners() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.finishWithAnim(CancelOrderActivity.this);
            }
        });
        reasonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                // Redrawing every row lets getView clear the old highlight and apply the new one.
                adapter.notifyDataSetChanged();
                // A position equal to reasons.size() can only be the appended free-text row; any
                // smaller position is a server reason.
                if (position == reasons.size()) {
                    otherReasonEdit.setVisibility(View.VISIBLE);
                    // Integer.MAX_VALUE is clamped to the bottom of the content, so the just-shown
                    // edit box scrolls into view; the delay lets its visibility change be laid out
                    // first.
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollTo(0, Integer.MAX_VALUE);
                        }
                    }, 10);
                } else {
                    otherReasonEdit.setVisibility(View.GONE);
                }
                sureButton.setEnabled(true);
            }
        });
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                // A reason row sends its server id with empty text; the free-text row sends -1 as
                // the id along with whatever was typed.
                if (selectedIndex < reasons.size()) {
                    HttpManager.cancelOrder(orderId, reasons.get(selectedIndex).getId(), "");
                } else {
                    HttpManager.cancelOrder(orderId, -1, otherReasonEdit.getText().toString());
                }
            }
        });
    }

    @Override
    public void onEventMainThread(BusEvent e) {
        boolean handled = false;
        switch (e.getCode()) {
            case 120:
                // Only the field is replaced, so notifying the adapter is enough for the list to
                // take the new row count.
                reasons = (List<CancelReasonModel>) e.getData();
                adapter.notifyDataSetChanged();
                // The list sits inside a ScrollView, so its height is set to the full height of
                // all rows instead of letting it scroll on its own; the cast requires the list's
                // parent to give it FrameLayout params.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) reasonList.getLayoutParams();
                params.height = AppUtils.getListViewHeight(reasonList);
                reasonList.requestLayout();
                handled = true;
                break;
            case 113:
                AppUtils.showCenterToast(R.string.cancel_order_toast_cancel_success);
                // After a successful cancel, MainActivity is started and this screen is finished.
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                AppUtils.finishWithAnim(this);
                handled = true;
                break;
        }
        // Every event is passed on, with a flag saying whether a case here consumed it.
        handleEvent(e, handled);
    }

    class CancelReasonAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public CancelReasonAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The extra last row is the free-text "other reason" entry
            return reasons.size() + 1;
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
            // The holder is stored in the row's tag, so recycled rows skip the findViewById
            // lookups.
            ReasonViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_cancel_reason, null);
                holder = new ReasonViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.text);
                holder.image = (ImageView) convertView.findViewById(R.id.img);
                convertView.setTag(holder);
            } else {
                holder = (ReasonViewHolder) convertView.getTag();
            }
            if (position < reasons.size()) {
                holder.text.setText(reasons.get(position).getName());
            } else {
                holder.text.setText(AppUtils.getString(R.string.cancel_order_remark_tip));
            }
            // Both branches set the background, bold text and check image, because a recycled row
            // may still carry the previous row's selected look.
            if (position == selectedIndex) {
                convertView.setBackgroundResource(R.color.theme_deep_background);
                holder.text.getPaint().setFakeBoldText(true);
                holder.image.setVisibility(View.VISIBLE);
            } else {
                convertView.setBackgroundResource(R.drawable.button_white_selector);
                holder.text.getPaint().setFakeBoldText(false);
                holder.image.setVisibility(View.GONE);
            }
            return convertView;
        }

        class ReasonViewHolder {
            TextView text;
            ImageView image;
        }
    }
}
