// Stand-in for the AMap SDK's com.amap.api.maps.model.Marker (not served by any registry): a
// marker that the map holds in memory; the stand-in map draws nothing.
package com.amap.api.maps.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }
}
