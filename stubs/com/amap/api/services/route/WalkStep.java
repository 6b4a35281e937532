// Stand-in for the AMap SDK's com.amap.api.services.route.WalkStep (not served by any registry):
// one step of a walking path, as the stand-in RouteSearch makes it.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

/**
 * Only the polyline here; AMap's WalkStep also gives the instruction, road and distance.
 */
public class WalkStep {
    private final List<LatLonPoint> polyline;

    WalkStep(List<LatLonPoint> polyline) {
        this.polyline = polyline;
    }

    public List<LatLonPoint> getPolyline() {
        return polyline;
    }
}
