/*
 * Runs ride navigation for one order from a start to an end coordinate and reacts to bus events
 * about that order while navigating. onCreate attaches the navigation view and registers this
 * activity as a listener on the engine obtained from the application, and onStart reads the order
 * id and both coordinates from the launching extras. When the engine reports a successful init it
 * plans a ride route between the two points, and a successful plan starts navigation. Bus events
 * for the same order show either a cancellation dialog or a removal dialog; every other event goes
 * on to handleEvent.
 */
package com.belderen.sdkx4b.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Toast;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.autonavi.tbt.TrafficFacilityInfo;
import com.belderen.sdkx4b.MyApp;
import com.belderen.sdkx4b.R;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.EventActivity;
import com.belderen.sdkx4b.util.AppUtils;
import com.belderen.sdkx4b.model.CancelOrderModel;

import java.util.ArrayList;
import java.util.List;

public class NavigationActivity extends EventActivity implements AMapNaviListener,
		AMapNaviViewListener {
	/**
	 * Read from the "orderId" extra in onStart; bus events carrying a different order id are
	 * ignored.
	 */
	private int orderId;
	
	AMapNaviView mapView;
	AMapNavi naviEngine;
	
	double startLatitude;
	double startLongitude;
	double endLatitude;
	double endLongitude;
	List<NaviLatLng> startPoints = new ArrayList<NaviLatLng>();
	List<NaviLatLng> endPoints = new ArrayList<NaviLatLng>();
	NaviLatLng startPoint;
	NaviLatLng endPoint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_navigation);
		pageName = "daohang";
		mapView = (AMapNaviView) findViewById(R.id.navi_view);
		// The navigation view gets each lifecycle call from this activity, here and in onResume,
		// onPause and onDestroy, since it is hosted directly in the layout.
		mapView.onCreate(savedInstanceState);
		mapView.setAMapNaviViewListener(this);

		// The engine instance comes from the application context; this activity only adds itself
		// as a listener, and stops and destroys the engine in onDestroy.
		naviEngine = AMapNavi.getInstance(this.getApplication());
		naviEngine.addAMapNaviListener(this);
		naviEngine.setUseInnerVoice(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Bundle bundle = this.getIntent().getExtras();
		orderId = bundle.getInt("orderId");
		startLatitude = bundle.getDouble("latitude");
		startLongitude = bundle.getDouble("longitude");
		endLatitude = bundle.getDouble("endLatitude");
		endLongitude = bundle.getDouble("endLongitude");
		
		// These two points are the ones route planning uses; they must be set before the engine
		// reports a successful init, or the route call receives nulls.
		startPoint = new NaviLatLng(startLatitude, startLongitude);
		endPoint = new NaviLatLng(endLatitude, endLongitude);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		startPoints.add(startPoint);
		endPoints.add(endPoint);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		naviEngine.stopNavi();
		naviEngine.destroy();
	}

	@Override
	public void onInitNaviFailure() {
		// A failed init only shows a toast, so no route is planned and the screen stays open
		// without navigation.
		Toast.makeText(this, "init navi Failed", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onInitNaviSuccess() {
		// Route planning uses the points built in onStart; its result comes back through
		// onCalculateRouteSuccess or onCalculateRouteFailure.
		naviEngine.calculateRideRoute(startPoint, endPoint);
	}

	@Override
	public void onStartNavi(int naviType) { }

	@Override
	public void onTrafficStatusUpdate() { }

	@Override
	public void onLocationChange(AMapNaviLocation location) { }

	@Override
	public void onGetNavigationText(int type, String text) { }

	@Override
	public void onGetNavigationText(String text) { }

	@Override
	public void onEndEmulatorNavi() { }

	@Override
	public void onArriveDestination() { }

	@Override
	public void onCalculateRouteSuccess(int[] routeIds) {
		// Navigation starts as soon as any route is planned; the route ids are not used, and the
		// call passes type 1.
		naviEngine.startNavi(1);
	}

	@Override
	public void onCalculateRouteFailure(int errorCode) { }

	@Override
	public void onReCalculateRouteForYaw() { }

	@Override
	public void onReCalculateRouteForTrafficJam() { }

	@Override
	public void onArrivedWayPoint(int wayPointIndex) { }
	
	@Override
	public void onGpsOpenStatus(boolean enabled) { }

	@Override
	public void onNaviSetting() { }

	@Override
	public void onNaviMapMode(int mode) { }

	@Override
	public void onNaviCancel() {
		// Leaving the navigation view closes this activity and returns to whatever screen started
		// it.
		finish();
	}

	@Override
	public void onNaviTurnClick() { }

	@Override
	public void onNextRoadClick() { }

	@Override
	public void onScanViewButtonClick() { }

	@Override
	@Deprecated
	public void onNaviInfoUpdated(AMapNaviInfo naviInfo) { }

	@Override
	public void updateCameraInfo(AMapNaviCameraInfo[] cameraInfos) { }

	@Override
	public void onServiceAreaUpdate(AMapServiceAreaInfo[] amapServiceAreaInfos) { }
	
	@Override
	public void onNaviInfoUpdate(NaviInfo naviinfo) { }
	
	@Override
	public void OnUpdateTrafficFacility(TrafficFacilityInfo facilityinfo) { }
	
	@Override
	public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo facilityinfo) { }
	
	@Override
	public void showCross(AMapNaviCross cross) { }

	@Override
	public void hideCross() { }

	@Override
	public void showModeCross(AMapModelCross modelcross) { }

	@Override
	public void hideModeCross() { }

	@Override
	public void showLaneInfo(AMapLaneInfo[] laneInfos, byte[] laneBackgroundInfo, byte[] laneRecommendedInfo) { }

	@Override
	public void hideLaneInfo() { }

	@Override
	public void notifyParallelRoad(int i) { }
	
	@Override
	public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] facilityInfos) { }
	
	@Override
	public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) { }
	
	@Override
	public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) { }
	
	@Override
	public void onPlayRing(int type) { }
	
	@Override
	public void onLockMap(boolean isLock) { }
	
	@Override
	public void onNaviViewLoaded() { }

	@Override
	public boolean onNaviBackClick() {
		return false;
	}
	
	@Override
	public void onEventMainThread(BusEvent event) {
		switch (event.getCode()) {
		case 1006: {
			CancelOrderModel model = (CancelOrderModel)event.getData();
			// Cancellations for other orders return here without reaching handleEvent.
			if (model.getOrderId() != orderId) {
				return;
			}
			// Posts event 1012 with no data before the dialog is shown.
			MyApp.eventBus.post(new BusEvent(1012, null));
			
			SpannableStringBuilder content = new SpannableStringBuilder("\n\n" + AppUtils.formatString(R.string.cancel_order_reason, model.getCancelReason()));
			// Styles only the two newlines and the reason at 15dp in theme gray; the result text
			// inserted at index 0 afterwards sits before these exclusive spans, so it keeps the
			// default style.
			content.setSpan(new AbsoluteSizeSpan(15, true), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			content.setSpan(new ForegroundColorSpan(Color.parseColor(AppUtils.getString(R.color.theme_gray))), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			content.insert(0, model.getResult());
			// The first button opens the main screen and then this order's detail screen on top of
			// it; the second opens the main screen only.
			AppUtils.createDialog(this, content,
					AppUtils.getString(R.string.alertdialog_see_it), new View.OnClickListener() { 
						@Override
						public void onClick(View v) {
							startActivity(new Intent(NavigationActivity.this, MainActivity.class));
							Intent intent = new Intent(NavigationActivity.this, OrderDetailActivity.class);
							intent.putExtra("orderId", model.getOrderId());
							startActivity(intent);
						}
					}, AppUtils.getString(R.string.alertdialog_got_it), new View.OnClickListener() { 
						@Override
						public void onClick(View v) {
							startActivity(new Intent(NavigationActivity.this, MainActivity.class));
						}
					}, false);
			break;
		}
		case 1022: {
			// The event data must be an Integer order id; a different id returns before
			// handleEvent.
			int removedOrderId = (Integer)event.getData();
			if (removedOrderId != orderId) return;
			AppUtils.showDialog(this, R.string.remove_order_dispatch, R.string.alertdialog_pos,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					}, -1, null, false);
			break;
		}
		}
		// Any event not returned from above, including a handled cancellation or removal for this
		// order, is passed on with handled set to false.
		handleEvent(event, false);
    }
}
