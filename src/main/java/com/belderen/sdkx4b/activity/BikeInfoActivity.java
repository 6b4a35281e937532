/*
 * Shows one bike's owner and vehicle details above a swipeable image pager. The bike id comes from
 * the "mBikeId" intent extra. Without it the page shows a toast and closes; with it, the views,
 * adapter and listeners are set up and the detail is requested. Bus event 139 delivers the detail
 * and fills the page, 140 shows an error dialog that closes the page, and 141 requests the detail
 * again. The adapter reads the imageUrls field directly and showImages rebuilds the indicator dots
 * in pointGroup, so the dot count and the page count change together.
 */
package com.belderen.sdkx4b.activity;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.util.ThrottledClickListener;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.model.BikeInfoModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class BikeInfoActivity extends EventActivity {

    private ViewPager pager;
    private LinearLayout pointGroup;
    private BikeImagePagerAdapter imageAdapter;
    private TextView nameView, sexView, phoneView, identifyView, wxView, jobView, brandView, modelView, colorView, purchasedDateView, vinView, motorView, plateView, batteryModelView, batteryDateView;
    private View editButton;

    /**
     * -1 is the default getIntExtra returns when the extra is absent, so here it means no bike was
     * passed.
     */
    private int bikeId;
    /**
     * The same list is read by the adapter's getCount and instantiateItem. It starts empty, so the
     * pager has zero pages until the detail arrives.
     */
    private List<String> imageUrls = new ArrayList<>();
    /**
     * DateFormat.format accepts a Number and reads it as epoch milliseconds, which is how the
     * model's long date fields are formatted below.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bike_info);

        bikeId = getIntent().getIntExtra("mBikeId", -1);
        if (bikeId == -1) {
            AppUtils.showCenterToast(R.string.data_obtain_fail);
            // The else branch is skipped, so no views, listeners or request are set up for a page
            // that is closing.
            finishAfterTransition();
        } else {

            // findViews must run first, because initAdapter uses pager and initListeners uses
            // pager and editButton.
            findViews();
            initAdapter();
            initListeners();

            showLoading();

            // The detail comes back as event 139 or 140; showLoading runs first, so the indicator
            // is up before any response can arrive.
            HttpManager.fetchBikeDetail(bikeId);
        }
    }

    private void findViews() {
        pager = (ViewPager) findViewById(R.id.img_list);
        pointGroup = (LinearLayout) findViewById(R.id.point_group);

        nameView = (TextView) findViewById(R.id.name);
        sexView = (TextView) findViewById(R.id.sex);
        phoneView = (TextView) findViewById(R.id.phone);
        identifyView = (TextView) findViewById(R.id.identify);
        wxView = (TextView) findViewById(R.id.wx);
        jobView = (TextView) findViewById(R.id.job);
        brandView = (TextView) findViewById(R.id.brand);
        modelView = (TextView) findViewById(R.id.vehicle_model);
        colorView = (TextView) findViewById(R.id.color);
        purchasedDateView = (TextView) findViewById(R.id.purchased_date);
        vinView = (TextView) findViewById(R.id.vin);
        motorView = (TextView) findViewById(R.id.motor);
        plateView = (TextView) findViewById(R.id.plate);
        batteryModelView = (TextView) findViewById(R.id.battery_model);
        batteryDateView = (TextView) findViewById(R.id.battery_date);

        editButton = findViewById(R.id.edit_bike);
    }

    private void initAdapter() {
        ((TextView) findViewById(R.id.title)).setText(AppUtils.getString(R.string.title_activity_bike_info));
        imageAdapter = new BikeImagePagerAdapter();
        pager.setAdapter(imageAdapter);
    }

    private void initListeners() {
        findViewById(R.id.back).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });

        // 翻页时更新指示点
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Every dot is recoloured, and only index position becomes orange. This relies on
                // showImages having made one dot per page.
                for (int i = 0; i < pointGroup.getChildCount(); i++) {
                    if (i == position) {
                        pointGroup.getChildAt(i).setBackgroundResource(R.drawable.circle_ff5d0d);
                    } else {
                        pointGroup.getChildAt(i).setBackgroundResource(R.drawable.circle_eee);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        editButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Intent intent = new Intent(BikeInfoActivity.this, EditBikeActivity.class);
                // The same extra key this activity reads in onCreate, so the edit screen gets the
                // bike id the same way.
                intent.putExtra("mBikeId", bikeId);
                AppUtils.startActivity(BikeInfoActivity.this, intent);
            }
        });
    }

    /**
     * A null list is treated as empty, which clears both the dots and the pager instead of
     * failing.
     */
    private void showImages(List<String> imageUrls) {

        if (imageUrls == null) {
            imageUrls = new ArrayList<>();
        }

        pointGroup.removeAllViews();
        // One params object is shared by all dots: 10dp squares with 3dp on each side, so each dot
        // takes 16dp of width.
        LinearLayout.LayoutParams pointParams = new LinearLayout.LayoutParams(AppUtils.dp2px(10), AppUtils.dp2px(10));
        pointParams.setMargins(AppUtils.dp2px(3), 0, AppUtils.dp2px(3), 0);
        // Example: with 3 URLs and the pager on page 0, dot 0 is orange and dots 1 and 2 are grey.
        // On a refresh the current page keeps its orange dot.
        for (int i = 0; i < imageUrls.size(); i++) {
            View pointView = new View(BikeInfoActivity.this);
            pointView.setLayoutParams(pointParams);
            // The dot of the pager's current page starts highlighted; a refresh keeps that page.
            if (i == pager.getCurrentItem()) {
                pointView.setBackgroundResource(R.drawable.circle_ff5d0d);
            } else {
                pointView.setBackgroundResource(R.drawable.circle_eee);
            }
            pointGroup.addView(pointView);
        }

        // The field is replaced before notifying, so getCount and instantiateItem see the new URLs
        // when the pager rebuilds.
        this.imageUrls = imageUrls;
        imageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onEventMainThread(BusEvent event) {

        boolean eventIsConsumed = false;

        switch (event.getCode()) {

            case 139:
                BikeInfoModel bikeInfoModel = (BikeInfoModel) event.getData();
                // A detail for another bike is dropped. The method returns before handleEvent, so
                // such an event is not passed on.
                if (bikeInfoModel.getVehicleId() != bikeId) return;
                showImages(bikeInfoModel.getImg());
                nameView.setText(bikeInfoModel.getRealName());
                // A value of 0 leaves the sex view untouched. A value of 1 shows "男", and any
                // other non-zero value shows "女".
                if (bikeInfoModel.getSex() != 0) {
                    sexView.setText(bikeInfoModel.getSex() == 1 ? "男" : "女");
                }
                phoneView.setText(bikeInfoModel.getPhone());
                identifyView.setText(bikeInfoModel.getIdNumber());
                wxView.setText(bikeInfoModel.getWxId());
                jobView.setText(bikeInfoModel.getProfession());
                brandView.setText(bikeInfoModel.getVehicleBrand());
                modelView.setText(bikeInfoModel.getVehicleModel());
                colorView.setText(bikeInfoModel.getColor());
                // A zero date counts as unset and leaves the view's current text, so no 1970 date
                // is shown.
                if (bikeInfoModel.getPurchasedDate() != 0) {
                    purchasedDateView.setText(dateFormat.format(bikeInfoModel.getPurchasedDate()));
                }
                vinView.setText(bikeInfoModel.getVin());
                motorView.setText(bikeInfoModel.getMotorNumber());
                plateView.setText(bikeInfoModel.getPlateNumber());
                batteryModelView.setText(bikeInfoModel.getBatteryModel());
                if (bikeInfoModel.getBatteryDate() != 0) {
                    batteryDateView.setText(dateFormat.format(bikeInfoModel.getBatteryDate()));
                }

                eventIsConsumed = true;
                break;

            case 140:
                AppUtils.showDialog(BikeInfoActivity.this, (String) event.getData(), AppUtils.getString(R.string.alertdialog_got_it), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, null, null, false);
                eventIsConsumed = true;
                break;

            case 141:
                // Code 141 re-requests this bike's detail, but eventIsConsumed stays false, so
                // handleEvent receives it as not consumed.
                showLoading();
                HttpManager.fetchBikeDetail(bikeId);
                break;
        }

        handleEvent(event, eventIsConsumed);
    }

    /**
     * Builds one page per entry of the activity's imageUrls. Pages are never removed from the
     * container, and each rebuild rebinds them by index.
     */
    class BikeImagePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        public BikeImagePagerAdapter() {
            inflater = LayoutInflater.from(BikeInfoActivity.this);
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Because destroyItem removes nothing, an earlier view may still sit at this index in
            // the container. It is reused; a new one is inflated and inserted at that index only
            // when none exists.
            View itemView = container.getChildAt(position);

            if (itemView == null) {
                itemView = inflater.inflate(R.layout.item_bike_img, container, false);
                container.addView(itemView, position);
            }

            ImageView imageView = (ImageView) itemView.findViewById(R.id.img);

            // imageUrl is captured by the click listener below, so each page opens its own image.
            String imageUrl = imageUrls.get(position);

            MyApp.loadImage(imageView, imageUrl, 0);

            // The listener is set again on every instantiation, so a reused page view opens the
            // URL of its current position.
            imageView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    Intent photoIntent = new Intent(BikeInfoActivity.this, PhotoReadonlyActivity.class);
                    photoIntent.putExtra("imgUrl", imageUrl);
                    // From Lollipop on, the tapped view becomes a shared element, matched to the
                    // photo screen by the transition-name string. Older versions start the screen
                    // plainly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(BikeInfoActivity.this, v, AppUtils.getString(R.string.activity_photo_transition_name));
                        BikeInfoActivity.this.startActivity(photoIntent, options.toBundle());
                    } else {
                        BikeInfoActivity.this.startActivity(photoIntent);
                    }
                }
            });

            return itemView;
        }

        /**
         * Left empty, so page views stay attached. This is why instantiateItem first looks them up
         * with getChildAt.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged treat every page as gone, so
            // instantiateItem runs again and rebinds the new URLs.
            return POSITION_NONE;
        }
    }
}
