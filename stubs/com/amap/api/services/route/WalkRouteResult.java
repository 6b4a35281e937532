// Stand-in for the AMap SDK's com.amap.api.services.route.WalkRouteResult (not served by any
// registry): the answer to a walking route query.
package com.amap.api.services.route;

import java.util.List;

/**
 * Only the query and paths here; AMap's also gives the start and target positions.
 */
public class WalkRouteResult {
    private final RouteSearch.WalkRouteQuery walkQuery;
    private final List<WalkPath> paths;

    WalkRouteResult(RouteSearch.WalkRouteQuery walkQuery, List<WalkPath> paths) {
        this.walkQuery = walkQuery;
        this.paths = paths;
    }

    public RouteSearch.WalkRouteQuery getWalkQuery() {
        return walkQuery;
    }

    public List<WalkPath> getPaths() {
        return paths;
    }
}
