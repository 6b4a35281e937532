/*
 * Tests the version screen, opened by a long press on the login logo, and the TestActivity behind
 * it, opened by a run of presses on the version logo. Before each test the amap.location system
 * properties give 30.27, 120.15 and city code 0571, a mechanic logs in, and UpdateLatLongService
 * runs until it reports that latitude. After each test the service is destroyed and the properties
 * are cleared. ServerConfig and Preferences are also set back to the backend named in
 * sdkx4b.server. The tests check host switching, the mock location and copying the token and push
 * id.
 */
package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.Screens.idleUntil;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.belderen.sdkx4b.activity.LoginActivity;
import com.belderen.sdkx4b.activity.MainActivity;
import com.belderen.sdkx4b.activity.TestActivity;
import com.belderen.sdkx4b.core.BusEvent;
import com.belderen.sdkx4b.core.ServerConfig;
import com.belderen.sdkx4b.service.UpdateLatLongService;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The version screen and, behind it, the test screen: backend host, mock location, ids. */
@RunWith(RobolectricTestRunner.class)
public class VersionTest {
    private static final String PHONE = "13810000201";
    @Rule
    public final Screens screens = new Screens();
    /**
     * The host-switch test replaces this after destroying it, so the After step destroys whichever
     * service ran last.
     */
    private ServiceController<UpdateLatLongService> locating;

    @Before
    public void locateAndLogIn() {
        System.setProperty("amap.location.lat", "30.27");
        System.setProperty("amap.location.lng", "120.15");
        System.setProperty("amap.location.citycode", "0571");
        // simulateLocation is static, so it is reset on both sides of each test to keep one test's
        // mock location out of the next.
        TestActivity.simulateLocation = false;
        TestApp.logIn(PHONE);
        locating = Robolectric.buildService(UpdateLatLongService.class).create().startCommand(0, 1);
        // Waiting for the service's static lastLatitude to match the property gives every test a
        // known starting location.
        idleUntil(() -> UpdateLatLongService.lastLatitude == 30.27);
    }

    @After
    public void backToTheBackend() {
        locating.destroy();
        System.clearProperty("amap.location.lat");
        System.clearProperty("amap.location.lng");
        System.clearProperty("amap.location.citycode");
        TestActivity.simulateLocation = false;
        // ServerConfig's host and the development preference are static or stored state that
        // outlives a test, so the host typed in the switch test is undone here.
        ServerConfig.developmentHost = ServerConfig.DEVELOPMENT_URL;
        ServerConfig.setHost(System.getProperty("sdkx4b.server"));
        Preferences.setApplyDevelopmentServer(false);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Confirms the field with the keyboard's Go key. */
    private static void go(EditText field, String text) {
        field.setText(text);
        // Robolectric's activity reports the focus that the test gives it
        shadowOf((Activity) field.getContext()).setCurrentFocus(field);
        // IME_ACTION_GO calls the field's editor action listener as the Go key would; setText
        // alone confirms nothing.
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    @Test
    public void versionLeadsToTheTestScreen() throws Exception {
        LoginActivity login = screens.launch(LoginActivity.class);
        login.findViewById(R.id.logo).performLongClick();
        Activity version = screens.launch(nextStarted(login));
        // The version line is 3.0.1 formatted into app_version_in_version.
        assertEquals(version.getString(R.string.app_version_in_version, "3.0.1"), text(version, R.id.version));
        View logo = version.findViewById(R.id.logo);
        // This run of five presses, long and short by turns, opens TestActivity; only the intent
        // started after the last press is checked.
        logo.performLongClick();
        logo.performClick();
        logo.performLongClick();
        logo.performClick();
        logo.performLongClick();
        assertEquals(TestActivity.class.getName(), nextStarted(version).getComponent().getClassName());
    }

    @Test
    public void testScreenSwitchesHostMocksLocationAndCopiesIds() throws Exception {
        TestActivity test = screens.launch(TestActivity.class);
        // The longitude field starts from the service's current location, 120.15 from the Before
        // step.
        assertEquals("120.15", text(test, R.id.modify_location_longtitude));
        ClipboardManager clipboard = (ClipboardManager) test.getSystemService(Context.CLIPBOARD_SERVICE);
        test.findViewById(R.id.copy_token).performClick();
        assertEquals(Preferences.getToken(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        test.findViewById(R.id.copy_jpush_id).performClick();
        assertEquals(JPushInterface.getRegistrationID(test), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // a host typed in: the app's requests go there; no upload with the token before is under way
        locating.destroy();
        // The same server under another host name, so the checks below prove the typed text is
        // used and not the default.
        String typed = System.getProperty("sdkx4b.server").replace("127.0.0.1", "localhost");
        go(test.findViewById(R.id.switch_server_host), typed);
        assertTrue(ServerConfig.getUrl(ServerConfig.LOGIN).startsWith(typed));
        LoginActivity login = screens.launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.password)).setText("a12345678");
        // A full login through the typed host shows that requests reach it.
        login.findViewById(R.id.login).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        // A new service starts after the new login; the After step destroys this one.
        locating = Robolectric.buildService(UpdateLatLongService.class).create().startCommand(0, 1);
        // the switch back: the backend the app was given
        test.findViewById(R.id.switch_server).performClick();
        assertEquals(test.getString(R.string.test_switch_server_state_production), text(test, R.id.switch_server_state));
        assertTrue(ServerConfig.getUrl(ServerConfig.LOGIN).startsWith(System.getProperty("sdkx4b.server")));
        assertFalse(Preferences.isApplyDevelopmentServer());

        // a mock location: the next fix is there
        test.findViewById(R.id.modify_location).performClick();
        ((EditText) test.findViewById(R.id.modify_location_longtitude)).setText("121.47");
        ((EditText) test.findViewById(R.id.modify_location_latitude)).setText("31.23");
        // Go on the city code field confirms all three values at once.
        go(test.findViewById(R.id.modify_location_citycode), "021");
        // After BusEvent 1008 with true is posted on the app bus, the service's next location is
        // expected to carry 31.23, 121.47 and 021.
        MyApp.eventBus.post(new BusEvent(1008, true));
        idleUntil(() -> UpdateLatLongService.lastLatitude == 31.23);
        assertEquals(121.47, UpdateLatLongService.lastLongitude, 0);
        assertEquals("021", UpdateLatLongService.lastLocation.getCityCode());
    }
}
