package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.Screens.idleUntil;
import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.belderen.sdkx4b.activity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen, its three tabs and what they open. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public final Screens screens = new Screens();
    private static final String PHONE = "13811000001";

    @Before
    public void loggedIn() {
        TestApp.logIn(PHONE);
    }

    @Test
    public void mainShowsTodaysTotals() {
        MainActivity main = screens.launch(MainActivity.class);
        ViewPager pager = main.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        TextView value = main.findViewById(R.id.money_value);
        idleUntil(() -> false);
        System.out.println("VALUE " + value.getText());
    }
}
