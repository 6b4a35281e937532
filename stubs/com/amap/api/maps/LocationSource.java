// Stand-in for the AMap SDK's com.amap.api.maps.LocationSource (not served by any registry): the
// source that feeds the map's my-location layer. The map calls activate when my-location is
// enabled and hands in the listener that takes the fixes.
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
