// Stand-in for the AMap SDK's com.amap.api.services.route.RideRouteResult (not served by any registry):
// the code reads nothing from it.
package com.amap.api.services.route;

/**
 * Empty here, so a ride answer has no paths; AMap's holds them.
 */
public class RideRouteResult {
}
