/*
 * Drives the login and password-reset screens against the stub backend's accounts and checks the
 * token, the registration id and the dialogs or toasts that refusals show. Before each test the
 * stored token is cleared, one account is added, and the login screen opens. The logIn helper
 * fills both fields and taps login, and every test asserts on what that tap produces. The reset
 * tests type the code the stub server recorded, or one made to differ from it.
 */
package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.Screens.dialogShowing;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.belderen.sdkx4b.activity.ForgetPsdActivity;
import com.belderen.sdkx4b.activity.LoginActivity;
import com.belderen.sdkx4b.activity.MainActivity;
import com.belderen.sdkx4b.widget.FrameTextView;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Login against the stub backend's accounts. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public final Screens screens = new Screens();
    private LoginActivity login;

    /**
     * The token is cleared first, so every test starts logged out and wrongPasswordIsRefused can
     * expect it to stay null.
     */
    @Before
    public void openLogin() {
        Preferences.setToken(null);
        TestApp.server.addAccount("13800000001", "secret123", 4);
        login = screens.launch(LoginActivity.class);
    }

    /** Types the phone and password into the login screen and taps login. */
    private void logIn(String phone, String password) {
        ((EditText) login.findViewById(R.id.phone)).setText(phone);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // Login is only tapped after both fields are set, so the button's enabled state reflects
        // the pair.
        login.findViewById(R.id.login).performClick();
    }

    @Test
    public void rightPasswordOpensMain() throws Exception {
        logIn("13800000001", "secret123");
        Intent toMain = nextStarted(login);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertFalse(TextUtils.isEmpty(Preferences.getToken()));
        assertEquals(JPushInterface.getRegistrationID(login),
                TestApp.server.accounts.account("13800000001").get("registrationId"));
        // the main screen opens whole, whether or not its first requests are answered
        Activity main = screens.launch(toMain);
        // The wait runs on the wall clock for a second so the main screen's first requests get
        // their chance, and the screen must still be open with its three pages either way.
        long answered = System.currentTimeMillis() + 1000;
        Screens.idleUntil(() -> System.currentTimeMillis() > answered);
        assertFalse(main.isFinishing());
        assertEquals(3, ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    @Test
    public void malformedFieldsKeepLoginOff() {
        // A phone of ten digits, or a five-character password, keeps login disabled.
        EditText phone = login.findViewById(R.id.phone);
        logIn("1380000000", "secret123");
        assertFalse(login.findViewById(R.id.login).isEnabled());
        logIn("13800000001", "12345");
        assertFalse(login.findViewById(R.id.login).isEnabled());
        logIn("13800000001", "secret123");
        assertTrue(login.findViewById(R.id.login).isEnabled());
        // Clearing the phone empties the field, brings back its hint, hides the clear button and
        // turns login off again.
        login.findViewById(R.id.phone_clear).performClick();
        assertEquals("", phone.getText().toString());
        assertEquals(login.getString(R.string.lb_phone_hint), phone.getHint().toString());
        assertEquals(View.GONE, login.findViewById(R.id.phone_clear).getVisibility());
        assertFalse(login.findViewById(R.id.login).isEnabled());
    }

    /**
     * The reset screen is opened from login's own link, so that login screen stays open and can
     * try the new password at the end.
     */
    @Test
    public void forgottenPasswordIsReset() throws Exception {
        login.findViewById(R.id.forget_password).performClick();
        Activity forget = screens.launch(nextStarted(login));
        ((EditText) forget.findViewById(R.id.phone)).setText("13800000001");
        // The countdown disabling the button is the sign that the code was sent, so the test waits
        // for it before reading the code from the stub.
        forget.findViewById(R.id.identify).performClick();
        // the code is sent: the button is locked for the countdown
        Screens.idleUntil(() -> !forget.findViewById(R.id.identify).isEnabled());
        ((EditText) forget.findViewById(R.id.identify_code)).setText(TestApp.server.accounts.lastCode("13800000001"));
        ((EditText) forget.findViewById(R.id.password)).setText("new12345");
        forget.findViewById(R.id.submit).performClick();
        // A successful reset finishes the reset screen.
        Screens.idleUntil(forget::isFinishing);
        assertTrue(forget.isFinishing());
        logIn("13800000001", "new12345");
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void resetRefusals() throws Exception {
        // An unregistered phone gets the registration offer instead of a code.
        Activity forget = screens.launch(ForgetPsdActivity.class);
        ((EditText) forget.findViewById(R.id.phone)).setText("13800000003");
        forget.findViewById(R.id.identify).performClick();
        assertEquals(login.getString(R.string.login_goto_registered),
                ((FrameTextView) dialogShowing(R.id.btn_pos).findViewById(R.id.btn_pos)).textView.getText().toString());
        assertNull(TestApp.server.accounts.lastCode("13800000003"));

        ((EditText) forget.findViewById(R.id.phone)).setText("13800000001");
        // Without this pause the second tap falls inside the throttle window and is dropped.
        Thread.sleep(510); // ThrottledClickListener takes one click per 500 ms of real time
        forget.findViewById(R.id.identify).performClick();
        Screens.idleUntil(() -> !forget.findViewById(R.id.identify).isEnabled());
        // The code typed is chosen to differ from the one sent, whatever the sent one is.
        String code = TestApp.server.accounts.lastCode("13800000001");
        ((EditText) forget.findViewById(R.id.identify_code)).setText(code.equals("000000") ? "000001" : "000000");
        ((EditText) forget.findViewById(R.id.password)).setText("new12345");
        forget.findViewById(R.id.submit).performClick();
        // The error arrives as a toast once the request is answered; the password on the server
        // stays unchanged.
        Screens.idleUntil(() -> ShadowToast.getLatestToast() != null && "验证码错误".equals(toastText()));
        assertEquals("验证码错误", toastText());
        assertEquals("secret123", TestApp.server.accounts.account("13800000001").get("password"));
    }

    /**
     * The toast uses a custom view, so its text is read from the first child of that view.
     */
    private static String toastText() {
        return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString();
    }

    @Test
    public void wrongPasswordIsRefused() {
        // The last character differs from the stored password.
        logIn("13800000001", "secret124");
        Dialog refused = dialogShowing(R.id.txt_msg);
        assertEquals("密码错误", ((TextView) refused.findViewById(R.id.txt_msg)).getText().toString());
        // No screen is started and no token is stored.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(Preferences.getToken());
    }

    @Test
    public void unknownPhoneIsOfferedRegistration() {
        // This phone has no account, so the dialog's positive button offers registration.
        logIn("13800000002", "secret123");
        Dialog offer = dialogShowing(R.id.btn_pos);
        assertEquals(login.getString(R.string.login_goto_registered),
                ((FrameTextView) offer.findViewById(R.id.btn_pos)).textView.getText().toString());
    }
}
