package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.Screens.dialogShowing;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.belderen.sdkx4b.activity.LoginActivity;
import com.belderen.sdkx4b.activity.MainActivity;
import com.belderen.sdkx4b.widget.FrameTextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Login against the stub backend's accounts. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public final Screens screens = new Screens();
    private LoginActivity login;

    @Before
    public void openLogin() {
        Preferences.setToken(null);
        TestApp.server.addAccount("13800000001", "secret123", 4);
        login = screens.launch(LoginActivity.class);
    }

    private void logIn(String phone, String password) {
        ((EditText) login.findViewById(R.id.phone)).setText(phone);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
    }

    @Test
    public void rightPasswordOpensMain() {
        logIn("13800000001", "secret123");
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertFalse(TextUtils.isEmpty(Preferences.getToken()));
    }

    @Test
    public void wrongPasswordIsRefused() {
        logIn("13800000001", "secret124");
        Dialog refused = dialogShowing(R.id.txt_msg);
        assertEquals("密码错误", ((TextView) refused.findViewById(R.id.txt_msg)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(Preferences.getToken());
    }

    @Test
    public void unknownPhoneIsOfferedRegistration() {
        logIn("13800000002", "secret123");
        Dialog offer = dialogShowing(R.id.btn_pos);
        assertEquals(login.getString(R.string.login_goto_registered),
                ((FrameTextView) offer.findViewById(R.id.btn_pos)).textView.getText().toString());
    }
}
