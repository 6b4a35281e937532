// Stand-in for the AMap SDK's com.amap.api.maps.model.BitmapDescriptor (not served by any
// registry): the bitmap of a marker or location icon.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
