/*
 * Shows one order's details. The order comes either from the intent's serialized "order" extra or,
 * when that is absent, from a fetch by id whose result arrives later as a bus event carrying an
 * OrderModel. refreshView picks a completed view for states 4 and 5 or a cancelled view for state
 * 6. Any other state leaves all three sections hidden, as initView left them. The photo grid's
 * adapter reads the activity's order field directly, so replacing the order and notifying the
 * adapter is how the grid picks up new photos.
 */
package com.belderen.sdkx4b.activity;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.adapter.ContentAdapter;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.model.OrderModel;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.ThrottledClickListener;

public class OrderDetailActivity extends EventActivity {

    private OrderModel order;
    private PhotoAdapter photoAdapter;
    private RecyclerView photoList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        pageName = "dingdanxiangqing";
        initView();
        // The launch intent goes through the same path as later intents. This call must come after
        // initView, because refreshView notifies photoAdapter.
        onNewIntent(this.getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // This is null when the extra is absent, and the order is then fetched by id. The id
        // itself falls back to -1 when "orderId" is missing too. The fetched order reaches
        // onEventMainThread as code 64.
        order = (OrderModel) intent.getSerializableExtra("order");
        if (order == null) {
            int orderId = intent.getIntExtra("orderId", -1);
            showLoading();
            HttpManager.fetchOrderStatus(orderId);
        } else {
            refreshView();
        }
    }

    private void initView() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.finishWithAnim(OrderDetailActivity.this);
            }
        });
        // All three sections start hidden, so nothing order-specific shows while the order is
        // still loading.
        findViewById(R.id.cancel_layout).setVisibility(View.GONE);
        findViewById(R.id.completed_layout).setVisibility(View.GONE);
        findViewById(R.id.complaint).setVisibility(View.GONE);

        photoList = (RecyclerView) findViewById(R.id.photo_list);
        // The column count of 3 is also hard-coded in SpaceItemDecoration's modulo arithmetic, so
        // the two must change together.
        GridLayoutManager photoListLayoutManager = new GridLayoutManager(this, 3);
        photoAdapter = new PhotoAdapter(this);

        photoList.setLayoutManager(photoListLayoutManager);
        // These are 15 dp in both directions; the decoration's constructor converts them to pixels
        // once.
        photoList.addItemDecoration(new SpaceItemDecoration(15.0F, 15.0F));
        photoList.setAdapter(photoAdapter);
    }

    private void refreshView() {
        // states 4 and 5 show the completed layout, state 6 the cancelled one
        if (order.getState() == 4 ||
            order.getState() == 5) {

            // Each branch sets all three visibilities, so a refresh that moves the order between
            // the cancelled and completed states does not leave the other section showing.
            findViewById(R.id.cancel_layout).setVisibility(View.GONE);
            findViewById(R.id.completed_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.complaint).setVisibility(View.GONE);

            // Concatenating with "" turns the numeric id into a String before it is spaced for
            // display.
            String orderId = AppUtils.formatSpacedString("" + order.getOrderId());
            ((TextView) findViewById(R.id.order_number)).setText(orderId);

            // A null remark yields an empty string, so the label shows no parentheses rather than
            // "(null)". The goods price set below is the order total minus the door price, so a
            // total of 120 with a door price of 20 shows 100.00.
            String doorPriceRemark = "";
            if (order.getDoorRemark() != null) {
                doorPriceRemark = "(" + order.getDoorRemark() + ")";
            }
            ((TextView) findViewById(R.id.door_price_remark)).setText(
                AppUtils.formatString(R.string.dialog_pay_door_price_remark, doorPriceRemark));
            ((TextView) findViewById(R.id.door_price_value)).setText(
                AppUtils.formatString(R.string.dialog_pay_door_price_value,
                    AppUtils.twoDecimalFormat.format(order.getDoorPrice())));
            ((TextView) findViewById(R.id.goods_price)).setText(
                AppUtils.twoDecimalFormat.format(order.getOrderTotal() - order.getDoorPrice()));

            ((ListView) findViewById(R.id.content_list)).setAdapter(
                new ContentAdapter(this, order.getGoods(), true, R.layout.item_service_content_gray));

            // The coupon text is always filled in, but its layout is shown only for a strictly
            // positive discount; 0 hides it.
            float couponDiscount = order.getCouponDiscount();
            ((TextView) findViewById(R.id.coupon_value)).setText(
                AppUtils.formatString(R.string.order_detail_coupon,
                    AppUtils.twoDecimalFormat.format(couponDiscount)));
            if (couponDiscount > 0) {
                findViewById(R.id.coupon_layout).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.coupon_layout).setVisibility(View.GONE);
            }

            ((TextView) findViewById(R.id.pay_way)).setText(order.getPayType());
            ((TextView) findViewById(R.id.fee)).setText(AppUtils.twoDecimalFormat.format(order.getOrderPrice()));
            ((TextView) findViewById(R.id.earn)).setText(AppUtils.twoDecimalFormat.format(order.getBalanceBill()));
            // The customer number is concatenated and spaced the same way as the order id.
            String userNumber = AppUtils.formatSpacedString("" + order.getCustomerNO());
            ((TextView) findViewById(R.id.user_number)).setText(userNumber);

            OrderModel.OrderInfo orderInfo = order.getOrderInfo();
            // Without orderInfo, the user type, VIN, company and guarantee views keep whatever
            // text they held, and the grid is not notified. PhotoAdapter.getItemCount reports 0 in
            // that case anyway.
            if (orderInfo != null) {
                ((TextView) findViewById(R.id.user_type)).setText(
                    orderInfo.getConsumerCompanyEmployeeName());
                String vin = AppUtils.formatSpacedString(orderInfo.getEbikeVin());
                ((TextView) findViewById(R.id.vin)).setText(vin);
                ((TextView) findViewById(R.id.company)).setText(orderInfo.getVinCompanyName());
                ((TextView) findViewById(R.id.guarantee)).setText(orderInfo.getIfGuaranteeRepair());
                // The adapter holds no copy of the images; it reads
                // order.getOrderInfo().getImgList() on each call, so this notification is what
                // makes the grid show the new order's photos.
                photoAdapter.notifyDataSetChanged();
            }
        } else if (order.getState() == 6) {
            findViewById(R.id.cancel_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.completed_layout).setVisibility(View.GONE);
            findViewById(R.id.complaint).setVisibility(View.VISIBLE);
            // The listener is reassigned on each refresh, replacing any earlier one. Only the
            // dialog's positive button gets an action; the negative button is given null.
            findViewById(R.id.complaint).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.showDialog(
                        OrderDetailActivity.this, AppUtils.formatString(R.string.sure_call, "400-0000-000"),
                        AppUtils.getString(R.string.map_sure_call_yes), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // ACTION_DIAL opens the dialer with the number, which needs no
                                // CALL_PHONE permission.
                                Intent intent = new Intent(Intent.ACTION_DIAL,
                                    Uri.parse("tel:400-0000-000"));
                                // This dials the same number that the dialog message shows.
                                OrderDetailActivity.this.startActivity(intent);
                            }
                        }, AppUtils.getString(R.string.alertdialog_neg), null, false);
                }
            });

            ((TextView) findViewById(R.id.cancel_user_type))
                .setText(order.getAccountCompanyName());
            String cancelOrderNumber = AppUtils.formatSpacedString("" + order.getOrderId());
            ((TextView) findViewById(R.id.cancel_order_number)).setText(cancelOrderNumber);
            ((TextView) findViewById(R.id.cancel_reason)).setText(order.getCancelReason());
        }
    }

    @Override
    public void onEventMainThread(BusEvent event) {
        // This flag records whether this screen consumed the event, and it is handed to the base
        // class with the event. Codes other than 64 and 65 pass through with false.
        boolean used = false;
        switch (event.getCode()) {
            case 65:
                used = true;
                // Code 65 carries a String, which is shown in a dialog with a single acknowledge
                // button.
                String message = (String) event.getData();
                AppUtils.showDialog(this, message,
                    AppUtils.getString(R.string.alertdialog_got_it), null, null, null, false);
                break;
            case 64:
                used = true;
                // Code 64 carries the OrderModel that answers onNewIntent's fetch. It replaces the
                // current order, and refreshView redraws every section from it.
                order = (OrderModel) event.getData();
                refreshView();
                break;
            default:
                break;
        }
        handleEvent(event, used);
    }

    /**
     * Adds spacing to a three-column grid. Each cell's left and right insets sum to the same
     * width, so all columns stay equal while the gaps between columns equal horizontalSpacing.
     * Vertical spacing goes below every row except the last.
     */
    public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        int horizontalSpacing;
        int verticalSpacing;

        public SpaceItemDecoration(float horizontalDp, float verticalDp) {
            this.horizontalSpacing = AppUtils.dp2px(horizontalDp);
            this.verticalSpacing = AppUtils.dp2px(verticalDp);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // spreads the horizontal spacing evenly over the three columns
            int position = parent.getChildAdapterPosition(view);
            // For example, with 45 px of spacing: column 0 gets 0/30, column 1 gets 15/15 and
            // column 2 gets 30/0. Every cell loses 30 px, and each gap is 30+15=45 px.
            if (position % 3 == 0) {
                outRect.left = 0;
                outRect.right = horizontalSpacing * 2 / 3;
            } else if (position % 3 == 1) {
                outRect.left = horizontalSpacing * 1 / 3;
                outRect.right = horizontalSpacing * 1 / 3;
            } else if (position % 3 == 2) {
                outRect.left = horizontalSpacing * 2 / 3;
                outRect.right = 0;
            }
            outRect.top = 0;
            // no bottom spacing on the last row
            if (position / 3 < (state.getItemCount() - 1) / 3) {
                outRect.bottom = verticalSpacing;
            } else {
                outRect.bottom = 0;
            }
        }
    }

    /**
     * Binds the current order's image list into read-only photo cells, and opens a full-size
     * viewer when a photo is tapped.
     */
    class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

        private LayoutInflater inflater;

        public PhotoAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            // The grid is empty while the order is still loading, and for an order without
            // orderInfo.
            if (order == null || order.getOrderInfo() == null) {
                return 0;
            }
            return order.getOrderInfo().getImgList().size();
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        public PhotoViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_photo_readonly, parent, false);
            return new PhotoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PhotoViewHolder holder, int position) {
            bindPhoto(holder, position);
        }

        public void bindPhoto(final PhotoViewHolder holder, final int position) {
            // Both image views load the small image URL.
            final String imgUrlSmall = order.getOrderInfo().getImgList().get(position).getImgSmall();
            MyApp.loadImage(holder.photoUnder, imgUrlSmall, -1);
            MyApp.loadImage(holder.photo, imgUrlSmall, -1);
            // The click handler reads the image list again by position at click time, so it uses
            // the order that is current when the tap happens. It passes both the small and the big
            // URL to the viewer.
            holder.photo.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    Intent intent = new Intent(OrderDetailActivity.this, PhotoReadonlyActivity.class);
                    intent.putExtra("imgUrlSmall",
                        order.getOrderInfo().getImgList().get(position).getImgSmall());
                    intent.putExtra("imgUrl",
                        order.getOrderInfo().getImgList().get(position).getImgBig());
                    // On API 21 and above, the tapped view becomes a shared element under the
                    // transition name from resources. Older releases start the viewer without a
                    // transition.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(
                            OrderDetailActivity.this, view, AppUtils.getString(R.string.activity_photo_transition_name));
                        OrderDetailActivity.this.startActivity(intent, options.toBundle());
                    } else {
                        OrderDetailActivity.this.startActivity(intent);
                    }
                }
            });
        }

        /**
         * Holds the two image views from item_photo_readonly, so binding does not look them up
         * each time.
         */
        class PhotoViewHolder extends RecyclerView.ViewHolder {

            ImageView photoUnder;
            ImageView photo;

            public PhotoViewHolder(View itemView) {
                super(itemView);
                photoUnder = (ImageView) itemView.findViewById(R.id.photo_under);
                photo = (ImageView) itemView.findViewById(R.id.photo);
            }
        }
    }
}
