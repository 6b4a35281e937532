// Stand-in for the AMap SDK's com.amap.api.maps.UiSettings (not served by any registry): the
// map's control settings, kept in memory; the stand-in map shows no controls.
package com.amap.api.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled;
    private int zoomPosition;

    UiSettings() {}

    public void setMyLocationButtonEnabled(boolean enabled) {
        this.myLocationButtonEnabled = enabled;
    }

    public void setZoomPosition(int position) {
        this.zoomPosition = position;
    }
}
