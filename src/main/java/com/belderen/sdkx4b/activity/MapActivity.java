/*
 * Shows an order's destination on an AMap map next to the device's last known position, and
 * switches the screen between a before-arrival state and an arrived state. onCreate reads the
 * order from the intent. It then runs findViews, initMap (which also calls
 * showDestinationAndRoute) and bindClickListeners, in that order, because each later step writes
 * to views or map objects set up by an earlier one. The latitude and longitude fields are copied
 * from UpdateLatLongService and refreshed by bus event 1001, and the arrived flag decides what the
 * arrive button does. Bus events can replace the order, attach user info, or close the screen when
 * the order is cancelled or withdrawn. The orientation sensor rotates the location marker, and the
 * route button toggles walking-route polylines returned by RouteSearch.
 */
package com.belderen.sdkx4b.activity;

import android.app.Activity;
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
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.amap.api.services.route.WalkStep;
import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.dialog.AcceptOrderDialog;
import com.belderen.sdkx4b.model.CancelOrderModel;
import com.belderen.sdkx4b.model.OrderModel;
import com.belderen.sdkx4b.service.UpdateLatLongService;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.util.ThrottledClickListener;
import com.belderen.sdkx4b.widget.FrameTextView;

import java.util.ArrayList;
import java.util.List;

public class MapActivity extends EventActivity implements SensorEventListener, LocationSource, RouteSearch.OnRouteSearchListener {
    /**
     * Holds the live instance from onCreate until onDestroy resets it to null; being static, it
     * would otherwise outlive the activity.
     */
    private static Activity currentActivity;
    /**
     * True between onResume and onPause.
     */
    private static boolean isForeground;

    private OrderModel order;
    /**
     * Copied from UpdateLatLongService in initMap and on event 1001; calculateDistance treats a 0
     * in either coordinate as no known position.
     */
    private double latitude;
    private double longitude;
    /**
     * Set only by showArrivedState; once true, the arrive button opens the finish-service dialog
     * instead of the arrival dialog.
     */
    private boolean arrived;
    /**
     * Last heading applied to the marker, in degrees within (-180, 180]; onSensorChanged compares
     * new readings against it.
     */
    private float bearing;
    /**
     * Wall-clock millis of the last applied rotation, used for the 32 ms throttle.
     */
    private long lastRotateTime;
    private TextView backMainView;
    private TextView titleView;
    private TextView userInfoView;
    private TextView userTypeView;
    private TextView timeView;
    private TextView distanceView;
    private TextView addressView;
    private LinearLayout distanceLayout;
    private ImageView callButton;
    private ImageView navigateButton;
    private ImageView routeButton;
    private MapView mapView;
    private LinearLayout backWrapLayout;
    private FrameTextView backButton;
    private FrameTextView arriveButton;
    private SensorManager sensorManager;
    private Sensor sensor;
    private AMap aMap;
    /**
     * Supplied by AMap through activate and cleared by deactivate; it is used to push
     * UpdateLatLongService.lastLocation onto the my-location layer.
     */
    private LocationSource.OnLocationChangedListener locationListener;
    private RouteSearch routeSearch;
    /**
     * Walking-route toggle: true after onWalkRouteSearched draws, false after the route button
     * removes the lines in routeLines.
     */
    private boolean routeDrawn = false;
    private List<Polyline> routeLines = new ArrayList<>();
    /**
     * Scaled marker bitmaps kept so onDestroy can recycle them.
     */
    private Bitmap startBitmap;
    private Bitmap endBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        pageName = "zhengzaishangmen";
        currentActivity = this;

        // Without a serialized order the activity closes, and the early return skips all map and
        // sensor setup.
        order = (OrderModel) getIntent().getSerializableExtra("order");
        if (order == null) {
            AppUtils.showCenterToast(R.string.data_obtain_fail);
            finish();
            return;
        }

        mapView = (MapView) findViewById(R.id.mapView);
        // MapView must receive its onCreate call before initMap calls getMap.
        mapView.onCreate(savedInstanceState);
        findViews();
        initMap();
        bindClickListeners();
        new AcceptOrderDialog(this).create();
    }

    private void findViews() {
        backMainView = (TextView) findViewById(R.id.back_main);
        titleView = (TextView) findViewById(R.id.title);
        userInfoView = (TextView) findViewById(R.id.user_info);
        userTypeView = (TextView) findViewById(R.id.user_type);
        timeView = (TextView) findViewById(R.id.time);
        distanceView = (TextView) findViewById(R.id.distance);
        addressView = (TextView) findViewById(R.id.address);
        callButton = (ImageView) findViewById(R.id.call);
        navigateButton = (ImageView) findViewById(R.id.navigate);
        routeButton = (ImageView) findViewById(R.id.route);
        backWrapLayout = (LinearLayout) findViewById(R.id.back_wrap);
        backButton = (FrameTextView) findViewById(R.id.back);
        arriveButton = (FrameTextView) findViewById(R.id.arrive);
        distanceLayout = (LinearLayout) findViewById(R.id.distance_layout);
    }

    private void initMap() {
        // Starts from the service's last fix, which may still be 0/0 when no position has arrived
        // yet.
        latitude = UpdateLatLongService.lastLatitude;
        longitude = UpdateLatLongService.lastLongitude;
        userTypeView.setText(order.getAccountCompanyName());
        addressView.setText(order.getAddress());

        // The arrival-time row is shown only for orders of type 1, filled with the order's date.
        if (order.getType() != 1) {
            timeView.setVisibility(View.GONE);
        } else {
            timeView.setText(AppUtils.formatString(R.string.map_arrive_time, order.getDate()));
        }

        // State 8 shows the straight-line distance in kilometres, for example 2350 m / 1000 = 2.35
        // formatted by flexDecimalFormat. State 2 jumps straight to the arrived layout, and any
        // other state shows a dialog whose button finishes the activity.
        if (order.getState() == 8) {
            String distance = AppUtils.flexDecimalFormat.format(calculateDistance() / 1000);
            distanceView.setText(distance);
        } else if (order.getState() == 2) {
            showArrivedState();
        } else {
            AppUtils.showDialog(this, R.string.order_state_updated, R.string.alertdialog_pos, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            }, -1, null, false);
        }

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The orientation sensor is only registered once AMap calls activate.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        aMap = mapView.getMap();
        MyLocationStyle style = new MyLocationStyle();
        int iconSize = AppUtils.dp2px(25);
        startBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeResource(getResources(),
                R.mipmap.location_marker), iconSize, iconSize);
        style.myLocationIcon(BitmapDescriptorFactory.fromBitmap(startBitmap));
        // Fully transparent, zero-width accuracy stroke, so only the translucent fill marks the
        // accuracy circle.
        style.strokeColor(Color.parseColor("#00000000"));
        style.strokeWidth(0);
        style.radiusFillColor(Color.parseColor("#443394ff"));
        style.myLocationType(0);
        aMap.setMyLocationStyle(style);
        // Makes AMap call activate and deactivate on this activity once the my-location layer is
        // enabled below.
        aMap.setLocationSource(this);
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        aMap.getUiSettings().setZoomPosition(1);
        aMap.setMyLocationEnabled(true);

        // The listener is attached before showDestinationAndRoute, because that method may start a
        // search immediately.
        routeSearch = new RouteSearch(this);
        routeSearch.setRouteSearchListener(this);
        showDestinationAndRoute();
    }

    private void showArrivedState() {
        // Flipping arrived changes the arrive button's dialog, and the button is relabelled as
        // finish service.
        arrived = true;
        backMainView.setVisibility(View.VISIBLE);
        backMainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(MapActivity.this, MainActivity.class);
                intent.putExtra("showMain", true);
                startActivity(intent);
                AppUtils.finishWithAnim(MapActivity.this);
            }
        });
        titleView.setText(AppUtils.getString(R.string.map_title_arrive));
        distanceLayout.setVisibility(View.GONE);
        navigateButton.setVisibility(View.GONE);
        backWrapLayout.setVisibility(View.GONE);
        arriveButton.textView.setText(AppUtils.getString(R.string.map_finish_service));

        // Without user info the finish button stays disabled, and the edit screen opens for this
        // order id. Event 107 later stores the info and re-enables the button through
        // showUserInfoButton.
        if (order.getOrderInfo() == null) {
            arriveButton.setEnabled(false);
            Intent intent = new Intent(this, UserInfoEditActivity.class);
            intent.putExtra("orderId", order.getOrderId());
            startActivity(intent);
        } else {
            showUserInfoButton();
        }
    }

    private void showUserInfoButton() {
        // Re-enables the finish button and lets the user-info row open UserInfoActivity with the
        // order's info, throttled against repeated taps.
        arriveButton.setEnabled(true);
        userInfoView.setVisibility(View.VISIBLE);
        userInfoView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Intent intent = new Intent(MapActivity.this, UserInfoActivity.class);
                intent.putExtra("orderInfo", order.getOrderInfo());
                AppUtils.startActivity(MapActivity.this, intent);
            }
        });
    }

    private void showDestinationAndRoute() {
        // The destination marker is added whether or not a current position is known.
        final LatLng end = new LatLng(order.getLat(), order.getLng());
        int iconSize = AppUtils.dp2px(30);
        endBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeResource(getResources(),
                R.mipmap.destination), iconSize, iconSize);
        aMap.addMarker(new MarkerOptions().position(end).icon(BitmapDescriptorFactory.fromBitmap(endBitmap)));

        // With a known last location, the position is pushed to the map, and a southwest/northeast
        // box is built from the min and max of both points. For example (31.2, 121.5) and (31.1,
        // 121.6) give southwest (31.1, 121.5) and northeast (31.2, 121.6).
        if (UpdateLatLongService.lastLocation != null) {
            locationListener.onLocationChanged(UpdateLatLongService.lastLocation);
            double minLatitude = Math.min(latitude, end.latitude);
            double maxLatitude = Math.max(latitude, end.latitude);
            double minLongitude = Math.min(longitude, end.longitude);
            double maxLongitude = Math.max(longitude, end.longitude);
            final LatLngBounds bounds = new LatLngBounds(new LatLng(minLatitude, minLongitude),
                    new LatLng(maxLatitude, maxLongitude));
            // The camera fit waits for the map to finish loading. The 20 px padding followed by a
            // 0.4 zoom-out leaves extra margin around both points.
            aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
                @Override
                public void onMapLoaded() {
                    aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
                    aMap.moveCamera(CameraUpdateFactory.zoomBy(-0.4f));
                }
            });

            // A riding route is requested from the current fields to the order's coordinates; the
            // result arrives in onRideRouteSearched.
            RouteSearch.RideRouteQuery query = new RouteSearch.RideRouteQuery(
                    new RouteSearch.FromAndTo(new LatLonPoint(latitude, longitude),
                            new LatLonPoint(order.getLat(), order.getLng())));
            routeSearch.calculateRideRouteAsyn(query);
        } else {
            // Without any known position, the map centres on the destination at zoom 14.
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(end, 14));
        }
    }

    private void bindClickListeners() {
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order's username is used as the phone number. ACTION_DIAL only opens the
                // dialer with it filled in, after the user confirms.
                AppUtils.showDialog(MapActivity.this,
                        AppUtils.formatString(R.string.sure_call, order.getUsername()),
                        AppUtils.getString(R.string.map_sure_call_yes), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + order.getUsername())));
                            }
                        }, AppUtils.getString(R.string.alertdialog_neg), null, false);
            }
        });

        // Returns to MainActivity with showMain set, and closes this screen.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(MapActivity.this, MainActivity.class);
                intent.putExtra("showMain", true);
                startActivity(intent);
                AppUtils.finishWithAnim(MapActivity.this);
            }
        });

        navigateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands both endpoints and the order id to NavigationActivity; the start is the
                // last copied position, not a fresh fix.
                Intent intent = new Intent(MapActivity.this, NavigationActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("orderId", order.getOrderId());
                bundle.putDouble("latitude", latitude);
                bundle.putDouble("longitude", longitude);
                bundle.putDouble("endLatitude", order.getLat());
                bundle.putDouble("endLongitude", order.getLng());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        routeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The route button does nothing until the service has a location. Otherwise each
                // press alternates between requesting a walking route and removing the drawn
                // lines.
                if (UpdateLatLongService.lastLocation != null) {
                    if (routeDrawn) {
                        for (Polyline line : routeLines) {
                            line.remove();
                        }
                        routeDrawn = false;
                    } else {
                        RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(
                                new RouteSearch.FromAndTo(new LatLonPoint(latitude, longitude),
                                        new LatLonPoint(order.getLat(), order.getLng())), RouteSearch.WalkDefault);
                        routeSearch.calculateWalkRouteAsyn(query);
                    }
                }
            }
        });

        arriveButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Before arrival, confirming shows a loading indicator and requests the order's
                // info by id. After arrival, confirming opens ChooseProductActivity for the order
                // and closes this screen.
                if (!arrived) {
                    AppUtils.showDialog(MapActivity.this, R.string.map_sure_arrive, R.string.map_sure_arrive_yes,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showLoading();
                                    HttpManager.fetchOrderInfo(order.getOrderId());
                                }
                            }, R.string.map_sure_arrive_no, null, false);
                } else {
                    AppUtils.showDialog(MapActivity.this, R.string.map_sure_finish,
                            R.string.map_sure_finish_yes, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(MapActivity.this, ChooseProductActivity.class);
                                    intent.putExtra("orderId", order.getOrderId());
                                    startActivity(intent);
                                    finish();
                                }
                            }, R.string.map_sure_finish_no, null, false);
                }
            }
        });
    }

    // Returns -1 and asks for a location update while no position is known yet.
    private float calculateDistance() {
        float distance = -1;
        // A 0 in either coordinate counts as no position yet: bus event 1008 with true is posted,
        // and -1 is returned. Otherwise the result is the straight-line distance in metres, not a
        // route length.
        if (latitude == 0 || longitude == 0) {
            MyApp.eventBus.post(new BusEvent(1008, true));
        } else {
            distance = AMapUtils.calculateLineDistance(new LatLng(latitude, longitude),
                    new LatLng(order.getLat(), order.getLng()));
        }
        return distance;
    }

    /**
     * Sensor updates run only while AMap has the location layer active, so marker rotation starts
     * and stops with it.
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        this.locationListener = listener;
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void deactivate() {
        this.locationListener = null;
        sensorManager.unregisterListener(this, sensor);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Rotate the location marker at most once every 32 ms.
        if (System.currentTimeMillis() - lastRotateTime < 32) {
            return;
        }
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ORIENTATION:
                // values[0] is the azimuth in degrees; the display rotation is added so the marker
                // follows the screen's orientation. The sum is then reduced mod 360 and wrapped
                // into (-180, 180]. For example, 350 + 0 gives 350, which becomes -10. The
                // heading < -180 branch covers a negative sum, because Java's % keeps the sign of
                // the dividend.
                float heading = (event.values[0] + AppUtils.getDisplayRotation(this)) % 360;
                if (heading > 180) {
                    heading -= 360;
                } else if (heading < -180) {
                    heading += 360;
                }
                // Changes under 3 degrees are ignored. Only applied rotations reset
                // lastRotateTime, so a skipped small change does not restart the throttle.
                if (Math.abs(bearing - heading) < 3f) {
                    break;
                }
                bearing = heading;
                aMap.setMyLocationRotateAngle(-bearing);
                lastRotateTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
        // Only the result content is checked, not errorCode; a missing or empty path list just
        // shows a toast.
        if (result == null || result.getPaths() == null || result.getPaths().size() == 0) {
            AppUtils.showCenterToast(R.string.map_route_not_find);
        } else {
            int color = AppUtils.getColor(R.color.theme_route);
            float width = AppUtils.dp2px(2);

            // The requested endpoints are read back from the query, so the connector segments join
            // the route to the exact origin and destination.
            LatLonPoint fromPoint = result.getWalkQuery().getFromAndTo().getFrom();
            LatLng from = new LatLng(fromPoint.getLatitude(), fromPoint.getLongitude());
            LatLonPoint toPoint = result.getWalkQuery().getFromAndTo().getTo();
            LatLng to = new LatLng(toPoint.getLatitude(), toPoint.getLongitude());

            // Only the first path is drawn. Each step's last point is read, so every step's
            // polyline must be non-empty.
            List<WalkStep> steps = result.getPaths().get(0).getSteps();
            for (int i = 0; i < steps.size(); i++) {
                WalkStep step = steps.get(i);

                LatLonPoint stepPoint = step.getPolyline().get(step.getPolyline().size() - 1);
                LatLng stepLatLng = new LatLng(stepPoint.getLatitude(), stepPoint.getLongitude());

                // The first step gets a connector from the origin to its start. Middle steps get a
                // connector from their end to the next step's start, unless the two points are
                // equal. The last step gets a connector from its end to the destination. A
                // one-step route takes only the first branch, so it has no connector to the
                // destination.
                if (i == 0) {
                    LatLonPoint startPoint = step.getPolyline().get(0);
                    LatLng startLatLng = new LatLng(startPoint.getLatitude(), startPoint.getLongitude());
                    routeLines.add(aMap.addPolyline(new PolylineOptions().
                            add(from, startLatLng).color(color).width(width)));
                } else if (i < steps.size() - 1) {
                    LatLonPoint nextPoint = steps.get(i + 1).getPolyline().get(0);
                    LatLng nextLatLng = new LatLng(nextPoint.getLatitude(), nextPoint.getLongitude());
                    if (!stepLatLng.equals(nextLatLng)) {
                        routeLines.add(aMap.addPolyline(new PolylineOptions().
                                add(stepLatLng, nextLatLng).color(color).width(width)));
                    }
                } else {
                    routeLines.add(aMap.addPolyline(new PolylineOptions().
                            add(stepLatLng, to).color(color).width(width)));
                }

                // Each step's own polyline is drawn after its connector, and all lines go into
                // routeLines for later removal.
                List<LatLng> latLngs = new ArrayList<>();
                for (LatLonPoint point : step.getPolyline()) {
                    latLngs.add(new LatLng(point.getLatitude(), point.getLongitude()));
                }
                routeLines.add(aMap.addPolyline(new PolylineOptions().
                        addAll(latLngs).color(color).width(width)));
            }

            // The next route-button press removes these lines instead of searching again.
            routeDrawn = true;
        }
    }

    @Override
    public void onBusRouteSearched(BusRouteResult result, int errorCode) {}

    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {}

    @Override
    public void onRideRouteSearched(RideRouteResult result, int errorCode) {}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // MapView needs each lifecycle call forwarded from the activity, including saved state.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
        mapView.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without an order, onCreate finished before the map and the sensor were set up.
        if (mapView != null) {
            mapView.onDestroy();
            // Unregisters the orientation listener along with tearing down the map.
            deactivate();
        }
        // Bitmaps are recycled only after the map that used them has been destroyed.
        if (startBitmap != null) {
            startBitmap.recycle();
        }
        if (endBitmap != null) {
            endBitmap.recycle();
        }
        currentActivity = null;
    }

    @Override
    public void onEventMainThread(BusEvent event) {
        // matched is true for codes 42, 43, 107 and 108; for 1001, 1006 and 1022, handleEvent
        // receives false.
        boolean matched = false;
        switch (event.getCode()) {
            case 42:
                // The order from event 42 replaces the current one, but the old id and username
                // are carried over, so later requests and the call button keep using them.
                int id = order.getOrderId();
                final String username = order.getUsername();
                order = (OrderModel) event.getData();
                order.setOrderId(id);
                order.setUsername(username);
                showArrivedState();
                matched = true;
                break;

            case 43:
                // Event 43's data is a message string shown in a dialog.
                AppUtils.showDialog(this, (String) event.getData(), AppUtils.getString(R.string.alertdialog_got_it),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (order == null) {
                                    startActivity(new Intent(MapActivity.this, OrderActivity.class));
                                    finish();
                                }
                            }
                        }, null, null, false);
                matched = true;
                break;

            case 107:
                // Event 107 attaches the user info that showArrivedState waited for, and enables
                // the finish button.
                order.setOrderInfo((OrderModel.OrderInfo) event.getData());
                AppUtils.showCenterToast(R.string.dialog_user_info_step3_submit_success);
                showUserInfoButton();
                matched = true;
                break;

            case 108:
                AppUtils.showToast((String) event.getData(), Gravity.CENTER);
                matched = true;
                break;

            case 1001:
                // Refreshes the position from the service, updates the location layer and
                // recomputes the distance text, even in the arrived state where that row is
                // hidden.
                latitude = UpdateLatLongService.lastLatitude;
                longitude = UpdateLatLongService.lastLongitude;
                locationListener.onLocationChanged(UpdateLatLongService.lastLocation);
                String distance = AppUtils.flexDecimalFormat.format(calculateDistance() / 1000);
                distanceView.setText(distance);
                break;

            case 1006:
                final CancelOrderModel cancelOrder = (CancelOrderModel) event.getData();
                // Cancellations for other orders are ignored. The early return also skips the
                // handleEvent(event, matched) call at the end.
                if (cancelOrder.getOrderId() != order.getOrderId()) {
                    return;
                }
                // Code 1012 is posted before the dialog is built.
                MyApp.eventBus.post(new BusEvent(1012, null));

                // Styles are set while the text is only the blank lines plus the reason, giving 15
                // dp gray text. The result text is then inserted at index 0; with
                // exclusive-exclusive spans, the insert shifts the spans rather than widening
                // them, so the result text keeps the default style.
                SpannableStringBuilder spannable = new SpannableStringBuilder("\n\n" +
                        AppUtils.formatString(R.string.cancel_order_reason, cancelOrder.getCancelReason()));
                spannable.setSpan(new AbsoluteSizeSpan(15, true), 0, spannable.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(Color.parseColor(AppUtils.getString(R.color.theme_gray))), 0,
                        spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.insert(0, cancelOrder.getResult());

                // Either button closes the screen; the first also opens the cancelled order's
                // detail page.
                AppUtils.createDialog(MapActivity.this, spannable, AppUtils.getString(R.string.alertdialog_see_it),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(MapActivity.this, OrderDetailActivity.class);
                                intent.putExtra("orderId", cancelOrder.getOrderId());
                                startActivity(intent);
                                finish();
                            }
                        }, AppUtils.getString(R.string.alertdialog_got_it), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        }, false);

                break;

            case 1022:
                // Event 1022 carries an order id as an int. Other orders return early, which also
                // skips handleEvent.
                if ((int) event.getData() != order.getOrderId()) {
                    return;
                }
                AppUtils.showDialog(MapActivity.this, R.string.remove_order_dispatch, R.string.alertdialog_pos,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        }, -1, null, false);
                break;

            default:
                break;
        }

        // Passes every event that did not return early to the base class, with whether this screen
        // handled it.
        handleEvent(event, matched);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes type-1 orders but only moves the task to the background for others,
            // keeping this activity alive. Returning true consumes the back key; other keys fall
            // through to the default handling.
            if (order.getType() == 1) {
                finish();
            } else {
                moveTaskToBack(true);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
