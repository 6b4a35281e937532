/*
 * Logs in a fixed account before each test and checks the settings screens against the stub
 * backend. One test walks from the More tab through Setup: it opens each row, logs out, and logs
 * back in from the login screen. Another builds a profile through direct HttpManager calls and
 * reads it back on the personal-info screen. The last two drive the password change, whose button
 * checks the new password's length before enabling and its content before anything is sent.
 */
package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.Screens.dialogShowing;
import static com.belderen.sdkx4b.Screens.idleUntil;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belderen.sdkx4b.activity.ChangePsdActivity;
import com.belderen.sdkx4b.activity.ContactUsActivity;
import com.belderen.sdkx4b.activity.FeedbackActivity;
import com.belderen.sdkx4b.activity.LoginActivity;
import com.belderen.sdkx4b.activity.MainActivity;
import com.belderen.sdkx4b.activity.PersonalInfoActivity;
import com.belderen.sdkx4b.activity.SetupActivity;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.model.MechanicModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings reached from the More tab: personal info, password change, logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String PHONE = "13810000101";
    @Rule
    public final Screens screens = new Screens();

    @Before
    public void logIn() {
        // Every test starts logged in as PHONE.
        TestApp.logIn(PHONE);
    }

    /** The text of the screen's view. */
    private static String text(Activity screen, int id) {
        // Assumes the view is a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsRowsOpenTheirScreensAndLogOut() throws Exception {
        MainActivity main = screens.launch(MainActivity.class);
        // Switches to the More tab before its setup row is clicked.
        main.findViewById(R.id.more).performClick();
        main.findViewById(R.id.setup_layout).performClick();
        Intent toSetup = nextStarted(main);
        assertEquals(SetupActivity.class.getName(), toSetup.getComponent().getClassName());
        Activity setup = screens.launch(toSetup);
        int[] rows = {R.id.personal_info_layout, R.id.change_psd_layout, R.id.feedback_layout, R.id.contact_us_layout};
        Class<?>[] opened = {PersonalInfoActivity.class, ChangePsdActivity.class, FeedbackActivity.class, ContactUsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            // Each row is checked only by the intent it starts, and those screens are not
            // launched. nextStarted takes each intent off the queue, so the next row's check sees
            // only its own.
            setup.findViewById(rows[i]).performClick();
            assertEquals(opened[i].getName(), nextStarted(setup).getComponent().getClassName());
        }

        setup.findViewById(R.id.logout_layout).performClick();
        // Logout starts MainActivity. Robolectric only records that intent, so the test hands it
        // to the running main screen through callActivityOnNewIntent.
        Intent logout = nextStarted(setup);
        assertEquals(MainActivity.class.getName(), logout.getComponent().getClassName());
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, logout);
        Intent toLogin = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // On that intent main starts login, finishes, and the token is gone.
        assertTrue(main.isFinishing());
        assertNull(Preferences.getToken());

        LoginActivity login = (LoginActivity) screens.launch(toLogin);
        // The login screen comes up with the last phone already filled in.
        assertEquals(PHONE, text(login, R.id.phone));
        ((EditText) login.findViewById(R.id.password)).setText("a12345678");
        login.findViewById(R.id.login).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void personalInfoShowsTheAccount() {
        // a new account's profile as the app submits it at registration
        TestApp.server.addAccount(PHONE, "a12345678", 0);
        // Logs in through HttpManager directly; BusEvents.after waits for the reply, whose data is
        // the mechanic with its token.
        MechanicModel mechanic = (MechanicModel) BusEvents.after(
                () -> HttpManager.loginByPassword(PHONE, "a12345678", ""), 1).getData();
        // Sends the profile as registration would. The experience of 3 later shows as row 3 of
        // register_experiences.
        BusEvents.after(() -> HttpManager.submitMechanicInfo(mechanic.getToken(), "", "李四", 3, 33, 3301, 330106,
                "330106199001011234", ""), 14);
        // With this token set, the personal-info screen loads this account.
        Preferences.setToken(mechanic.getToken());
        PersonalInfoActivity info = screens.launch(PersonalInfoActivity.class);
        idleUntil(() -> text(info, R.id.name).length() > 0);
        assertEquals("李四", text(info, R.id.name));
        assertEquals(PHONE, text(info, R.id.phone));
        assertEquals("浙江省杭州市西湖区", text(info, R.id.address));
        assertEquals(info.getResources().getStringArray(R.array.register_experiences)[3], text(info, R.id.experience));
    }

    private void change(ChangePsdActivity screen, String oldPassword, String newPassword) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.old_psd)).setText(oldPassword);
        ((EditText) screen.findViewById(R.id.new_psd)).setText(newPassword);
        // The button must be enabled before the click, so a refusal comes from the click itself,
        // not from a disabled button.
        assertTrue(screen.findViewById(R.id.sure_change).isEnabled());
        Thread.sleep(510); // ThrottledClickListener takes one click per 500 ms of real time
        screen.findViewById(R.id.sure_change).performClick();
    }

    @Test
    public void changePassword() throws InterruptedException {
        ChangePsdActivity screen = screens.launch(ChangePsdActivity.class);
        change(screen, "a12345678", "b7654321");
        // The screen finishes once the backend accepts the change.
        idleUntil(screen::isFinishing);
        assertEquals("b7654321", TestApp.server.accounts.account(PHONE).get("password"));
    }

    @Test
    public void changePasswordRules() throws InterruptedException {
        ChangePsdActivity screen = screens.launch(ChangePsdActivity.class);
        ((EditText) screen.findViewById(R.id.new_psd)).setText("12345");
        // Five characters: the button stays disabled.
        assertFalse(screen.findViewById(R.id.sure_change).isEnabled());
        // digits only: refused here, nothing is sent
        change(screen, "a12345678", "12345678");
        // The screen's own digits-only message, shown in a dialog.
        assertEquals(screen.getString(R.string.password_only_digits),
                ((TextView) dialogShowing(R.id.txt_msg).findViewById(R.id.txt_msg)).getText().toString());
        // a wrong old password: refused by the backend
        change(screen, "a12345670", "b7654321");
        // The backend's message replaces the earlier dialog's text, so the test waits for it
        // before asserting.
        idleUntil(() -> "原密码错误".equals(((TextView) dialogShowing(R.id.txt_msg).findViewById(R.id.txt_msg)).getText().toString()));
        assertEquals("原密码错误", ((TextView) dialogShowing(R.id.txt_msg).findViewById(R.id.txt_msg)).getText().toString());
        // After both refusals the stored password is still the original.
        assertEquals("a12345678", TestApp.server.accounts.account(PHONE).get("password"));
    }
}
