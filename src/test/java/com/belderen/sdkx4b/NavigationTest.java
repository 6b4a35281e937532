/*
 * Launches the navigation screen directly, with the start and end extras the map screen's navigate
 * row passes, and waits for the first guidance. The expected distance is the straight-line metres
 * between the two places passed through kt.a. The main and full-mode panels must agree on distance
 * and road, and each filled panel must be laid out at least as wide as its text.
 */
package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.Screens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.widget.TextView;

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
        // Present just after launch; that it is gone later is what shows the first guidance
        // arrived.
        assertNotNull(waiting);

        TextView distance = navigation.findViewById(R.id.navi_main_detail_distance);
        // Guidance comes some time after launch, so the looper is idled until the distance panel
        // has any text.
        idleUntil(() -> distance.getText().length() > 0);
        assertFalse(waiting.isAdded());
        // the route's whole length is the step's distance and the distance remaining
        String metres = kt.a((int) AMapUtils.calculateLineDistance(new LatLng(30.27, 120.16), new LatLng(30.28, 120.15)));
        assertEquals(metres, distance.getText().toString());
        assertEquals(metres, text(navigation, R.id.navi_main_detail_remain_distance));
        assertEquals(metres, text(navigation, R.id.navi_mode_full_distance));
        // The road name is not fixed here; only its agreement between the two panels is checked.
        assertEquals(text(navigation, R.id.navi_main_detail_road), text(navigation, R.id.navi_mode_full_road));
        for (int id : new int[]{R.id.navi_main_detail_distance, R.id.navi_main_detail_road,
                R.id.navi_main_detail_remain_time, R.id.navi_mode_full_distance}) {
            assertReadable(navigation.findViewById(id));
        }
    }

    /** The text shows something and is laid out at least as wide as what it shows. */
    private static void assertReadable(TextView shown) {
        String text = shown.getText().toString();
        // The text is the failure message, so a panel that does not fit names what it was showing.
        // measureText gives the width in pixels with the view's own paint.
        assertTrue(text, text.length() > 0 && shown.getWidth() >= shown.getPaint().measureText(text));
    }

    private static String text(NavigationActivity navigation, int id) {
        return ((TextView) navigation.findViewById(id)).getText().toString();
    }
}
