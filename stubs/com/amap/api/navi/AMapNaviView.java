// Stand-in for the AMap SDK's com.amap.api.navi.AMapNaviView (not served by any registry): a
// plain FrameLayout that draws no map; it shows the SDK's guide panels (com.amap.api.a.a kf, kd and
// kg), keeps its listener and ignores the lifecycle calls.
package com.amap.api.navi;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.amap.api.a.a.kd;
import com.amap.api.a.a.kf;
import com.amap.api.a.a.kg;

public class AMapNaviView extends FrameLayout {
    private AMapNaviViewListener listener;

    public AMapNaviView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout panels = new LinearLayout(context);
        panels.setOrientation(LinearLayout.VERTICAL);
        panels.addView(new kf(context, (byte) 0));
        panels.addView(new kd(context));
        panels.addView(new kg(context, (byte) 0));
        addView(panels);
    }

    public void setAMapNaviViewListener(AMapNaviViewListener listener) {
        this.listener = listener;
    }

    public void onCreate(Bundle savedInstanceState) {}

    public void onResume() {}

    public void onPause() {}

    public void onDestroy() {}
}
