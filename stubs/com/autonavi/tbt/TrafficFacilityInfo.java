// Stand-in for the AMap navigation SDK's com.autonavi.tbt.TrafficFacilityInfo (not served by any
// registry): a navigation callback argument that the code reads nothing from.
package com.autonavi.tbt;

/**
 * Empty here; AMap's holds the facility's type and speed limit.
 */
public class TrafficFacilityInfo {
}
