// Stand-in for the AMap SDK's com.amap.api.navi.model.AMapNaviCameraInfo (not served by any registry): a
// navigation callback argument that the code reads nothing from.
package com.amap.api.navi.model;

public class AMapNaviCameraInfo {
}
