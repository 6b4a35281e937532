/*
 * Read-only page of an order's details: it reads an OrderModel.OrderInfo from the "orderInfo"
 * extra, finishes with a toast when it is missing, and otherwise shows the order id, job number
 * and VIN through AppUtils.formatSpacedString next to plain text fields. Inspection photos fill a
 * three-column grid whose adapter reads orderInfo.getImgList() directly, while
 * SpacingItemDecoration splits the gaps so the three columns keep equal widths. Tapping a photo
 * opens PhotoReadonlyActivity with the large image URL, using a shared-element transition on
 * Lollipop and later.
 */
package com.belderen.sdkx4b.activity;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.util.BaseActivity;
import com.belderen.sdkx4b.util.ThrottledClickListener;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.model.OrderModel;

public class UserInfoActivity extends BaseActivity {

    private TextView orderNumberView; // 工单号
    private TextView userNumberView; // 用户工号

    private TextView userTypeView; // 客户类型
    private TextView vinView; // VIN码
    private TextView companyView; // 整车厂
    private TextView guaranteeView; // 是否保内
    private RecyclerView photoListView; // 点检照片

    private PhotoAdapter photoAdapter; // 照片列表适配器

    /**
     * The adapter reads this field on every call, so it must be non-null before the adapter is
     * attached, which the null check in onCreate ensures.
     */
    private OrderModel.OrderInfo orderInfo; // 工单信息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        pageName = "yonghuxinxi";

        orderInfo = (OrderModel.OrderInfo) getIntent().getSerializableExtra("orderInfo");

        if (orderInfo == null) {
            AppUtils.showCenterToast(R.string.data_obtain_fail);
            finish();
        } else {
            initViews();
            initData();
            setListeners();
        }
    }

    /**
     * 绑定界面的组件
     */
    private void initViews() {
        orderNumberView = (TextView) findViewById(R.id.order_number);
        userNumberView = (TextView) findViewById(R.id.user_number);
        userTypeView = (TextView) findViewById(R.id.user_type);
        vinView = (TextView) findViewById(R.id.vin);
        companyView = (TextView) findViewById(R.id.company);
        guaranteeView = (TextView) findViewById(R.id.guarantee);
        photoListView = (RecyclerView) findViewById(R.id.photo_list);
    }

    /**
     * 设置工单详细信息
     */
    private void initData() {
        // 显示订单信息

        String orderNumber = AppUtils.formatSpacedString(orderInfo.getOrderId());
        orderNumberView.setText(orderNumber);

        String userNumber = AppUtils.formatSpacedString(orderInfo.getJobNumber());
        userNumberView.setText(userNumber);

        userTypeView.setText(orderInfo.getConsumerCompanyEmployeeName());

        String vin = AppUtils.formatSpacedString(orderInfo.getEbikeVin());
        vinView.setText(vin);

        companyView.setText(orderInfo.getVinCompanyName());

        guaranteeView.setText(orderInfo.getIfGuaranteeRepair());

        // The span count of 3 must match the 3 hard-coded in SpacingItemDecoration, or the gaps no
        // longer line up with the columns.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        photoAdapter = new PhotoAdapter(this);
        photoListView.setLayoutManager(layoutManager);
        photoListView.addItemDecoration(new SpacingItemDecoration(15, 15));
        photoListView.setAdapter(photoAdapter);
    }

    /**
     * 设置界面组件的监听器
     */
    private void setListeners() {

        // 返回按钮
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppUtils.finishWithAnim(UserInfoActivity.this);
            }
        });
    }

    /**
     * 照片分隔空间
     */
    public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        /**
         * Both spacings are stored in pixels after dp conversion.
         */
        int spacingHorizontal;
        int spacingVertical;

        /**
         * 构造函数
         *
         * @param horizontalMarginDp 水平方向上照片之间的间隔
         * @param verticalMarginDp 垂直方向上照片之间的间隔
         */
        public SpacingItemDecoration(float horizontalMarginDp, float verticalMarginDp) {
            spacingHorizontal = AppUtils.dp2px(horizontalMarginDp);
            spacingVertical = AppUtils.dp2px(verticalMarginDp);
        }

        @Override
        public void getItemOffsets(Rect outRect,
                                   View view,
                                   RecyclerView parent,
                                   RecyclerView.State state) {

            // item的下标
            int position = parent.getChildAdapterPosition(view);

            // 每行有3个item，两个间隔平均分给三个item
            if (position % 3 == 0) {

                // 最左侧一列
                outRect.left = 0;
                outRect.right = spacingHorizontal * 2 / 3;

            } else if (position % 3 == 1) {
                outRect.left = spacingHorizontal * 1 / 3;
                outRect.right = spacingHorizontal * 1 / 3;

            } else if (position % 3 == 2) {
                outRect.left = spacingHorizontal * 2 / 3;
                outRect.right = 0;
            }

            // 顶部为0
            outRect.top = 0;

            // 除了最后一行外，其他每个item底部都设置空间
            if (position / 3 < (state.getItemCount() - 1) / 3) {

                // If state.getItemCount() is 7, (7 - 1) / 3 = 2, so positions 0 to 5 get a bottom gap and
                // position 6, in the last row, does not.
                outRect.bottom = spacingVertical;

            } else {

                outRect.bottom = 0;
            }

        }
    }

    /**
     * 照片列表适配器
     */
    class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

        private LayoutInflater inflater;

        public PhotoAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            // The count follows the current image list on each call, so the grid reflects the list
            // orderInfo holds.
            return orderInfo.getImgList().size();
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_photo_readonly, parent, false);
            return new PhotoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final PhotoViewHolder holder, final int position) {
            String smallImgUrl = orderInfo.getImgList().get(position).getImgSmall();
            // The same small image URL is loaded into both stacked views of the item.
            MyApp.loadImage(holder.photoUnder, smallImgUrl, -1);
            MyApp.loadImage(holder.photo, smallImgUrl, -1);

            holder.photo.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    Intent intent = new Intent(UserInfoActivity.this, PhotoReadonlyActivity.class);
                    // Uses the position captured at bind time to look up the large image URL for
                    // the detail page.
                    intent.putExtra("imgUrl", orderInfo.getImgList().get(position).getImgBig());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // 创建转场动画
                        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(UserInfoActivity.this, v, "share");

                        startActivity(intent, options.toBundle());
                    } else {
                        startActivity(intent);
                    }
                }
            });
        }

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
