// Stand-in for the AMap SDK's com.amap.api.maps.model.Polyline (not served by any registry): a
// line that the map holds in memory until remove(); the stand-in map draws nothing.
package com.amap.api.maps.model;

import java.util.List;

public final class Polyline {
    private final PolylineOptions options;
    private final List<Polyline> owner;

    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.options = options;
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }
}
