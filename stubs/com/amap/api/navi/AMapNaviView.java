// Stand-in for the AMap SDK's com.amap.api.navi.AMapNaviView (not served by any registry): a
// plain FrameLayout that draws no map; it shows the SDK's guide panels (com.amap.api.a.a kf, kd and
// kg) across its width, fed with the guidance that the engine (AMapNavi) reports, and the SDK's
// waiting dialog (ke) from the route calculation until the first guidance. It keeps its listener
// and ignores the lifecycle calls.
package com.amap.api.navi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.amap.api.a.a.kd;
import com.amap.api.a.a.ke;
import com.amap.api.a.a.kf;
import com.amap.api.a.a.kg;
import com.amap.api.navi.model.InnerNaviInfo;

public class AMapNaviView extends FrameLayout {
    private AMapNaviViewListener listener;
    private final kf stepPanel;
    private final kd lanePanel;
    private final kg modePanel;
    private ke waiting;

    public AMapNaviView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout panels = new LinearLayout(context);
        panels.setOrientation(LinearLayout.VERTICAL);
        stepPanel = new kf(context, (byte) 0);
        lanePanel = new kd(context);
        modePanel = new kg(context, (byte) 0);
        // the step and mode panels add their layout at its wrap-content size: it is laid out
        // across the panel's width, so that its texts are as wide as what they show
        stepPanel.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        modePanel.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        panels.addView(stepPanel);
        panels.addView(lanePanel);
        panels.addView(modePanel);
        addView(panels);
        AMapNavi.getInstance(context).addView(this);
    }

    /**
     * The listener is only kept: no callback such as onNaviViewLoaded or onNaviCancel ever fires
     * here, unlike the SDK's view.
     */
    public void setAMapNaviViewListener(AMapNaviViewListener listener) {
        this.listener = listener;
    }

    public void onCreate(Bundle savedInstanceState) {}

    public void onResume() {}

    public void onPause() {}

    public void onDestroy() {}

    /** The engine is calculating a route: the waiting dialog shows. */
    void showWaiting() {
        if (waiting == null && getContext() instanceof Activity) {
            waiting = new ke();
            waiting.show(((Activity) getContext()).getFragmentManager(), "ke");
        }
    }

    /** Guidance from the engine: the waiting dialog goes and the panels show the step and lanes. */
    void showGuidance(InnerNaviInfo info, byte[] lanes, byte[] recommendedLanes) {
        if (waiting != null) {
            waiting.dismissAllowingStateLoss();
            waiting = null;
        }
        stepPanel.a(info);
        modePanel.a(info);
        lanePanel.a(lanes, recommendedLanes);
    }
}
