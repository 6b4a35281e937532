/*
 * Shows one repair order on a map before work starts: it reads an OrderModel from the "order"
 * extra, fills the header views, draws a scaled destination marker and a custom location icon, and
 * frames the camera around both points when a last location is known. The activity is the map's
 * LocationSource, so activate and deactivate register and unregister the orientation sensor whose
 * readings turn the location icon. The start button sends the order id through
 * HttpManager.fetchOrderComplete, and onEventMainThread handles the outcome codes plus location
 * refreshes, cancellation and removal of this order. Each lifecycle callback is forwarded to the
 * MapView.
 */
package com.belderen.sdkx4b.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.model.CancelOrderModel;
import com.belderen.sdkx4b.model.OrderModel;
import com.belderen.sdkx4b.service.UpdateLatLongService;
import com.belderen.sdkx4b.widget.FrameTextView;

/**
 * 开始订单Activity
 */
public class StartOrderActivity extends EventActivity implements SensorEventListener, LocationSource {

    private TextView titleView;
    private MapView mapView;
    private AMap aMap;
    private TextView userTypeView;
    private TextView addressView;
    private TextView timeView;
    private ImageView callView;
    private LinearLayout shortTipLayout;
    private TextView shortTipView;
    private FrameTextView startOrderButton;

    private SensorManager sensorManager; // 传感器管理，用于获取方向
    private Sensor sensor; // 传感器，用于获取方向
    /**
     * Set only when a new rotation is actually applied, so the 32 ms throttle in onSensorChanged
     * counts from the last visible change; starting at 0 lets the first reading through.
     */
    private long lastSensorTime; // 上次更新方向的时间

    private OnLocationChangedListener locationChangedListener; // 定位监听器
    /**
     * Scaled icon copies are kept in fields only so onDestroy can recycle them once the map is
     * gone.
     */
    private Bitmap locationBitmap;
    private Bitmap destinationBitmap;
    /**
     * Seeded from UpdateLatLongService in initMap and refreshed on event 1001;
     * addDestinationMarker uses them as one corner of the camera bounds.
     */
    private double currentLat; // 当前定位的纬度
    private double currentLng; // 当前定位的经度
    /**
     * Last applied heading in degrees, folded into the range -180 to 180; it starts at 0.
     */
    private float rotationAngle; // 手机朝向

    /**
     * Null only when the extra is missing, and then onCreate finishes before any view or map code
     * runs.
     */
    private OrderModel orderModel; // 维修工单信息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_order);
        pageName = "kaishidindan";

        // 接收传入的订单信息
        orderModel = (OrderModel) getIntent().getSerializableExtra("order");

        if (orderModel == null) {
            // 订单信息为空，则提示获取数据失败，并且关闭当前Activity
            AppUtils.showCenterToast(R.string.data_obtain_fail);
            // finish() does not stop onCreate, so the else branch is what keeps the map code from
            // running without an order; mapView then stays null, which onDestroy checks.
            finish();
        } else {
            // 获取数据成功则正常显示订单信息

            // 获取地图控件引用
            mapView = (MapView) findViewById(R.id.mapView);

            // 必须要写
            mapView.onCreate(savedInstanceState);

            // initMap must run after initViews, because it writes into the bound views. It
            // must also run after mapView.onCreate, because it calls mapView.getMap().
            initViews();
            initMap();
            setListeners();
        }
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.title);
        // Returns the same view onCreate already looked up, so the MapView on which onCreate was
        // called is kept.
        mapView = (MapView) findViewById(R.id.mapView);
        userTypeView = (TextView) findViewById(R.id.user_type);
        addressView = (TextView) findViewById(R.id.address);
        timeView = (TextView) findViewById(R.id.time);
        shortTipView = (TextView) findViewById(R.id.short_tip);
        callView = (ImageView) findViewById(R.id.call);
        shortTipLayout = (LinearLayout) findViewById(R.id.short_tip_layout);
        startOrderButton = (FrameTextView) findViewById(R.id.start_order);
    }

    /**
     * 初始化地图
     */
    private void initMap() {

        // 获取上次定位的经纬度
        currentLat = UpdateLatLongService.lastLatitude;
        // These are the service's static last coordinates, read once here; later changes arrive
        // through event 1001.
        currentLng = UpdateLatLongService.lastLongitude;

        // 用户类型
        userTypeView.setText(orderModel.getAccountCompanyName());

        // 地址
        addressView.setText(orderModel.getAddress());

        // 预约任务显示到达时间，非预约任务显示接收时间
        if (orderModel.getType() != 1) {
            // Only type 1 is treated as a booking with an arrival time; every other type gets the
            // immediate-order title and the receive time.
            titleView.setText(AppUtils.getString(R.string.title_activity_start_order_now));
            timeView.setText(AppUtils.formatString(R.string.map_receive_time, orderModel.getDate()));
        } else {
            titleView.setText(AppUtils.getString(R.string.title_activity_start_order_book));
            timeView.setText(AppUtils.formatString(R.string.map_arrive_time, orderModel.getDate()));
        }

        // 短说明短描述
        if (orderModel.getShortTip() != null) {
            // Only a null tip hides the row; an empty string still shows the layout with no text.
            shortTipLayout.setVisibility(View.VISIBLE);
            shortTipView.setText(orderModel.getShortTip());
        } else {
            shortTipLayout.setVisibility(View.GONE);
        }

        // 初始化传感器
        sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        // getMap is only valid after mapView.onCreate, which onCreate calls before initViews and
        // initMap.
        aMap = mapView.getMap();

        // 自定义系统定位小蓝点
        MyLocationStyle myLocationStyle = new MyLocationStyle();

        // 设置自定义定位图标
        int iconWidth = AppUtils.dp2px(25);
        Bitmap originBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.location_marker);
        // extractThumbnail centre-crops the decoded resource to an exact square of 25 dp in
        // pixels, so the icon size no longer depends on the resource's own size.
        locationBitmap = ThumbnailUtils.extractThumbnail(originBitmap, iconWidth, iconWidth);
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromBitmap(locationBitmap));

        // 设置小蓝点的描边颜色
        myLocationStyle.strokeColor(Color.parseColor("#00000000"));

        // 设置小蓝点的描边粗细
        myLocationStyle.strokeWidth(0);

        // 设置小蓝点精度圆形的填充颜色
        myLocationStyle.radiusFillColor(Color.parseColor("#443394ff"));

        // 设置定位蓝点的展示模式
        myLocationStyle.myLocationType(0);

        // 设置定位蓝点的Style
        aMap.setMyLocationStyle(myLocationStyle);

        // 设置定位监听
        aMap.setLocationSource(this);

        // 设置为true表示显示定位层并可触发定位，设置为false表示隐藏定位层并不可触发定位
        aMap.getUiSettings().setMyLocationButtonEnabled(true);

        // 设置为true表示启动显示定位蓝点，设置为false表示隐藏定位蓝点
        aMap.setMyLocationEnabled(true);

        // Runs last because it needs aMap and the currentLat and currentLng values set above.
        addDestinationMarker();
    }

    /**
     * 添加目的地标注
     */
    private void addDestinationMarker() {

        // 订单的经纬度
        LatLng orderLatLng = new LatLng(orderModel.getLat(), orderModel.getLng());

        // 添加Marker，显示目的地位置
        int iconWidth = AppUtils.dp2px(30);
        Bitmap originBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.destination);
        // Same centre-crop as the location icon, to a 30 dp square.
        destinationBitmap = ThumbnailUtils.extractThumbnail(originBitmap, iconWidth, iconWidth);
        aMap.addMarker(new MarkerOptions()
                .position(orderLatLng)
                .icon(BitmapDescriptorFactory.fromBitmap(destinationBitmap)));

        // 如果有定位坐标，则显示从当前位置到订单之间的覆盖视角，否则只显示订单标注
        if(UpdateLatLongService.lastLocation != null) {
            // 显示上次获取的定位坐标
            locationChangedListener.onLocationChanged(UpdateLatLongService.lastLocation);

            // 计算两个位置之间的矩形坐标
            double swLat = Math.min(currentLat, orderLatLng.latitude);
            double neLat = Math.max(currentLat, orderLatLng.latitude);
            double swLng = Math.min(currentLng, orderLatLng.longitude);
            final double neLng = Math.max(currentLng, orderLatLng.longitude);

            // 根据矩形的经纬度参数区域，得到LatLngBounds对象
            final LatLngBounds latLngBounds = new LatLngBounds(new LatLng(swLat, swLng), new LatLng(neLat, neLng));
            // The camera move waits for onMapLoaded, because a bounds update fits the box to the
            // map view's pixel size, which is only known once the map has been laid out.
            aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
                @Override
                public void onMapLoaded() {
                    // 移动到两个点之间，留出20像素的空白
                    aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 20));

                    // 再缩小0.4级
                    aMap.moveCamera(CameraUpdateFactory.zoomBy(-0.4F));
                }
            });

        } else {
            // 当前没有定位坐标，则显示到订单的位置
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(orderLatLng, 14));
        }
    }

    /**
     * 设置各个组件的事件监听器
     */
    private void setListeners() {
        // 返回按钮
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppUtils.finishWithAnim(StartOrderActivity.this);
            }
        });

        // 拨打电话按钮
        callView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The order's username is dialled as the phone number. ACTION_DIAL opens the dialer
                // with it, which needs no CALL_PHONE permission.
                AppUtils.showDialog(StartOrderActivity.this,
                        AppUtils.formatString(R.string.sure_call, orderModel.getUsername()),
                        AppUtils.getString(R.string.map_sure_call_yes),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                // 调用系统打电话功能
                                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + orderModel.getUsername())));
                            }
                        },
                        AppUtils.getString(R.string.alertdialog_neg),
                        null,
                        false);
            }
        });

        // 开始维修按钮
        startOrderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The loading state is shown before the request; onEventMainThread handles codes
                // 109 and 110, which either open MapActivity or show a failure message.
                showLoading();
                HttpManager.fetchOrderComplete(orderModel.getOrderId());
            }
        });
    }


    @Override
    public void activate(OnLocationChangedListener listener) {

        // The listener is stored for addDestinationMarker and for event 1001, and the sensor only
        // runs while the map's location layer is active.
        this.locationChangedListener = listener;
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void deactivate() {

        locationChangedListener = null;
        // onDestroy also calls this directly, so it may run after the map has already deactivated
        // the source.
        sensorManager.unregisterListener(this, sensor);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do nothing
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // 限制执行次数
        if (System.currentTimeMillis() - lastSensorTime < 32L) {
            return;
        }

        switch (event.sensor.getType()) {
            case Sensor.TYPE_ORIENTATION:

                // 显示当前的方向
                float signedAngle = (event.values[0] + AppUtils.getDisplayRotation(this)) % 360;
                float angle;
                if (signedAngle > 180) {
                    angle = signedAngle - 360;
                } else if (signedAngle < -180) {
                    angle = signedAngle + 360;
                } else {
                    angle = signedAngle;
                }

                // 相差小于3，不进行操作
                if (Math.abs(rotationAngle - angle) < 3) {
                    break;
                } else {
                    rotationAngle = angle;
                    aMap.setMyLocationRotateAngle(-rotationAngle);
                    lastSensorTime = System.currentTimeMillis();
                }
                break;
        }
    }

    // 生命周期管理，必须要写

    /**
     * 保存地图当前的状态
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        mapView.onSaveInstanceState(outState);
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();

        mapView.onPause();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        super.onResume();

        mapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Keep the bitmap recycling below after mapView.onDestroy() and deactivate(), so nothing
        // is released while the map and the sensor are still live. Without an order, onCreate
        // finished before either was set up.
        if (mapView != null) {
            mapView.onDestroy();
            deactivate();
        }

        // 释放页面保存的图片资源
        if(locationBitmap != null) {
            locationBitmap.recycle();
        }

        if(destinationBitmap != null) {
            destinationBitmap.recycle();
        }
    }

    @Override
    public void onEventMainThread(BusEvent event) {

        // Only the two reply codes 109 and 110 set this to true; it is handed to handleEvent at
        // the end.
        boolean needHandle = false;

        switch (event.getCode()) {

            // The event carries the updated OrderModel, which is passed on under the same "order"
            // key; finishing keeps this page off the back stack.
            case 109:
                // 开始订单成功，跳转到地图页面
                OrderModel order = (OrderModel) event.getData();
                Intent intent = new Intent(this, MapActivity.class);
                intent.putExtra("order", order);
                startActivity(intent);
                finish();
                needHandle = true;
                break;

            // The event data is the failure text; confirming the dialog closes this page.
            case 110:
                // 开始订单失败，显示原因
                AppUtils.showDialog(this,
                        (String) event.getData(),
                        AppUtils.getString(R.string.alertdialog_pos),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                AppUtils.finishWithAnim(StartOrderActivity.this);
                            }
                        },
                        null,
                        null,
                        false);
                needHandle = true;
                break;

            // Copies the service's latest coordinates and pushes its last location to the map's
            // location layer.
            case 1001:
                currentLat = UpdateLatLongService.lastLatitude;
                currentLng = UpdateLatLongService.lastLongitude;
                locationChangedListener.onLocationChanged(UpdateLatLongService.lastLocation);
                break;

            case 1006:

                // 用户取消订单了
                final CancelOrderModel cancelModel = (CancelOrderModel) event.getData();
                // Cancellations for other orders reach the return below, so handleEvent is skipped
                // for them; a match breaks and calls handleEvent with false.
                if (cancelModel.getOrderId() == orderModel.getOrderId()) {

                    // 通知更新任务列表
                    MyApp.eventBus.post(new BusEvent(1012, null));

                    // The two newlines and the reason get the 15 dp grey spans first; the result
                    // text inserted at index 0 afterwards stays outside those exclusive spans, so
                    // it keeps the default style.
                    SpannableStringBuilder message = new SpannableStringBuilder("\n\n" +
                            AppUtils.formatString(R.string.cancel_order_reason, cancelModel.getCancelReason()));
                    message.setSpan(new AbsoluteSizeSpan(15, true), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    message.setSpan(new ForegroundColorSpan(Color.parseColor(AppUtils.getString(R.color.theme_gray))), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    message.insert(0, cancelModel.getResult());
                    AppUtils.createDialog(this, message,
                            AppUtils.getString(R.string.alertdialog_see_it),
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Leaving for the detail page or dismissing with the other
                                    // button both finish this page.
                                    Intent intent = new Intent(StartOrderActivity.this, OrderDetailActivity.class);
                                    intent.putExtra("orderId", cancelModel.getOrderId());
                                    startActivity(intent);
                                    finish();
                                }
                            },
                            AppUtils.getString(R.string.alertdialog_got_it),
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            },
                            false);
                    break;
                }
                return;

            case 1022:

                // 工单被移除，提示后关闭当前页面
                int orderId = (int) event.getData();
                if (orderId == orderModel.getOrderId()) {
                    AppUtils.showDialog(this,
                            R.string.remove_order_dispatch,
                            R.string.alertdialog_pos,
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            },
                            -1,
                            null,
                            false);
                    break;
                }
                return;
            default:
                break;
        }

        handleEvent(event, needHandle);
    }
}
