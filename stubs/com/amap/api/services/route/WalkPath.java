// Stand-in for the AMap SDK's com.amap.api.services.route.WalkPath (not served by any registry):
// a walking path, as the stand-in RouteSearch makes it.
package com.amap.api.services.route;

import java.util.List;

/**
 * Only steps here; AMap's WalkPath also gives the distance and duration.
 */
public class WalkPath {
    private final List<WalkStep> steps;

    WalkPath(List<WalkStep> steps) {
        this.steps = steps;
    }

    public List<WalkStep> getSteps() {
        return steps;
    }
}
