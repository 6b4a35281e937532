package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.Screens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Fragment;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.a.a.kd;
import com.amap.api.a.a.kt;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.belderen.sdkx4b.activity.NavigationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Riding guidance from the mechanic's place to the customer's, shown in the navigation view's panels. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    @Rule
    public final Screens screens = new Screens();

    @Test
    public void guidanceFillsThePanelsOnceTheRouteIsReady() {
        // the extras that MapActivity's navigate row gives
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class);
        intent.putExtra("orderId", 7);
        intent.putExtra("latitude", 30.27);
        intent.putExtra("longitude", 120.16);
        intent.putExtra("endLatitude", 30.28);
        intent.putExtra("endLongitude", 120.15);
        NavigationActivity navigation = screens.launch(NavigationActivity.class, intent);
        // the engine waits a while before its first guidance, and the view shows it waiting
        Fragment waiting = navigation.getFragmentManager().findFragmentByTag("ke");
        assertNotNull(waiting);

        TextView distance = navigation.findViewById(R.id.navi_main_detail_distance);
        idleUntil(() -> distance.getText().length() > 0);
        int metres = (int) AMapUtils.calculateLineDistance(new LatLng(30.27, 120.16), new LatLng(30.28, 120.15));
        assertEquals(kt.a(metres), distance.getText().toString());
        assertEquals(kt.b((int) (metres / (15000f / 3600))),
                ((TextView) navigation.findViewById(R.id.navi_main_detail_remain_time)).getText().toString());
        assertEquals(kt.a(metres), ((TextView) navigation.findViewById(R.id.navi_mode_full_distance)).getText().toString());
        // one lane
        kd lanes = findLanes(navigation.findViewById(R.id.navi_view));
        assertEquals(1, lanes.getChildCount());
        assertEquals(false, waiting.isAdded());
    }

    private static kd findLanes(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof kd) {
                return (kd) group.getChildAt(i);
            }
            if (group.getChildAt(i) instanceof ViewGroup) {
                kd found = findLanes((ViewGroup) group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
