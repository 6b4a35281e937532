// Stand-in for the AMap SDK's com.amap.api.maps.CameraUpdate (not served by any registry): one
// camera move, made by CameraUpdateFactory; the plain map moves nothing.
package com.amap.api.maps;

public final class CameraUpdate {
    CameraUpdate() {}
}
