// Stand-in for the AMap SDK's com.amap.api.maps.CameraUpdate (not served by any registry): one
// camera move, made by CameraUpdateFactory and applied by AMap.moveCamera.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;
    final boolean zoomIsDelta;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, boolean zoomIsDelta, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.zoomIsDelta = zoomIsDelta;
        this.bounds = bounds;
        this.padding = padding;
    }
}
