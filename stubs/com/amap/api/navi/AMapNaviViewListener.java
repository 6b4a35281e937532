// Stand-in for the AMap SDK's com.amap.api.navi.AMapNaviViewListener (not served by any
// registry): the callbacks of the navigation view, as NavigationActivity implements them.
package com.amap.api.navi;

public interface AMapNaviViewListener {
    void onNaviSetting();

    void onNaviMapMode(int mode);

    void onNaviCancel();

    void onNaviTurnClick();

    void onNextRoadClick();

    void onScanViewButtonClick();

    void onLockMap(boolean isLock);

    void onNaviViewLoaded();

    boolean onNaviBackClick();
}
