/*
 * Drives registration end to end under Robolectric against the stub backend in TestApp.server.
 * Each test starts from a fresh login screen with no token. Helpers do the repeated steps: fill
 * step one with the SMS code read back from the stub, pick an image through the action sheet,
 * album and crop screens, and pick a list row. Tests chain these helpers, then check both what the
 * screens show and what the backend stored for the account. Every screen is launched through the
 * screens rule so it is destroyed after the test, and every wait goes through idleUntil, which
 * turns the main looper until its condition holds.
 */
package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.Screens.dialogShowing;
import static com.belderen.sdkx4b.Screens.idleUntil;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belderen.sdkx4b.activity.AgreementActivity;
import com.belderen.sdkx4b.activity.LoginActivity;
import com.belderen.sdkx4b.activity.MainActivity;
import com.belderen.sdkx4b.activity.RegisterActivity;
import com.belderen.sdkx4b.widget.FrameTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Registration in three steps: account with SMS code, profile with images and region, review. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    /**
     * Phone of the full registration test; the other tests each use a number of their own.
     */
    private static final String PHONE = "13810000001";
    @Rule
    public final Screens screens = new Screens();
    private LoginActivity login;
    private RegisterActivity register;

    @Before
    public void openLogin() {
        // Clears any token left behind, so every test starts the login screen logged out.
        Preferences.setToken(null);
        // Reports external storage as mounted for every screen the test opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Launched through the rule, so it is destroyed with the rest after the test; some tests
        // come back to it after the register flow.
        login = screens.launch(LoginActivity.class);
    }

    /** Opens the register screen through the login screen's register link. */
    private void openRegister() throws Exception {
        login.findViewById(R.id.register).performClick();
        // nextStarted waits for the intent the click started; the cast holds only if the link
        // leads to RegisterActivity, otherwise it throws ClassCastException.
        register = (RegisterActivity) screens.launch(nextStarted(login));
    }

    /**
     * setText still fires any TextWatcher on the field, as typing would.
     */
    private void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Completes step one: asks for a code, waits for the identify button to lock (the countdown
     * that follows a sent code), reads that code from the stub, fills the password, ticks the
     * agreement and presses next. The assert makes sure next is enabled, so any refusal after the
     * click comes from the screen's own checks.
     */
    private void firstStep(String phone, String password) throws Exception {
        type(register, R.id.phone, phone);
        register.findViewById(R.id.identify).performClick();
        // If no code is sent the button never locks, and this waits the full 10 s before lastCode
        // is read.
        idleUntil(() -> !register.findViewById(R.id.identify).isEnabled());
        type(register, R.id.identify_code, TestApp.server.accounts.lastCode(phone));
        type(register, R.id.password, password);
        register.findViewById(R.id.agree).performClick();
        assertTrue(register.findViewById(R.id.first_next).isEnabled());
        register.findViewById(R.id.first_next).performClick();
    }

    /** Picks the image from the album through the action sheet and confirms the crop. */
    private void pickImage(int rowId, File image) throws Exception {
        // The row opens an action sheet; the next line finds it through its content container and
        // clicks that container's second child.
        register.findViewById(rowId).performClick();
        ((ViewGroup) dialogShowing(R.id.lLayout_content).findViewById(R.id.lLayout_content)).getChildAt(1).performClick();
        // The album intent is never launched; the test answers it at once with the image's file
        // Uri, as the album would.
        Intent pick = shadowOf(register).getNextStartedActivity();
        shadowOf(register).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The register screen reacts to that result by starting the crop screen, whose intent
        // carries the outputUri extra read below.
        Intent clip = shadowOf(register).getNextStartedActivity();
        // the crop is written to a file Uri, which Robolectric's resolver opens only with java.io opened
        Uri output = clip.getParcelableExtra("outputUri");
        shadowOf(register.getContentResolver()).registerOutputStreamSupplier(output, () -> {
            try {
                return new FileOutputStream(output.getPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // The crop screen runs for real; confirm sets its result, and that code is handed back to
        // the register screen with no data Intent, so only the output Uri carries the cropped
        // picture.
        Activity clipper = screens.launch(clip);
        clipper.findViewById(R.id.confirm).performClick();
        shadowOf(register).receiveResult(clip, shadowOf(clipper).getResultCode(), null);
    }

    /**
     * Writes a 400-by-300 PNG of one solid colour to a new temp file on each call; it stands in
     * for the album's picture.
     */
    private static File albumImage() throws IOException {
        File image = File.createTempFile("album", ".png");
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(image)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return image;
    }

    private void choose(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.listview);
        // performItemClick works on the rows that populateItems has built, which a ListView
        // without layout would not have otherwise.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
    }

    @Test
    public void registerSubmitAndBeApproved() throws Exception {
        openRegister();
        // The agreement link opens its own screen, whose content arrives after launch, hence the
        // wait before the title is read.
        register.findViewById(R.id.agreement).performClick();
        Activity agreement = screens.launch(nextStarted(register));
        assertEquals(AgreementActivity.class, agreement.getClass());
        idleUntil(() -> ((TextView) agreement.findViewById(R.id.content)).length() > 0);
        assertEquals("技师服务协议", ((TextView) agreement.findViewById(R.id.title)).getText().toString());
        firstStep(PHONE, "abc12345");
        idleUntil(() -> register.findViewById(R.id.second_step).getVisibility() == android.view.View.VISIBLE);
        // Step one alone already creates the account in the stub, with state 0 before any profile
        // is sent.
        assertEquals(0, TestApp.server.accounts.account(PHONE).get("state"));

        // One image serves as both the head picture and the ID-card picture.
        File image = albumImage();
        pickImage(R.id.upload_head, image);
        type(register, R.id.name, "张三");
        register.findViewById(R.id.choose_experience).performClick();
        // Experience row 2; the stored experience later reads "2", the row position as sent.
        choose(screens.launch(nextStarted(register)), 2);
        register.findViewById(R.id.choose_city).performClick();
        Activity provinces = screens.launch(nextStarted(register));
        // Province 0, then city 1: that city opens no district list, so the choice ends after two
        // lists. The district case is covered in unfinishedAccountResumesAtProfile.
        choose(provinces, 0);
        choose(screens.launch(nextStarted(provinces)), 1);
        idleUntil(() -> register.<TextView>findViewById(R.id.city).length() > 0);
        assertEquals("广东省东莞市", register.<TextView>findViewById(R.id.city).getText().toString());
        // Typed with a lowercase x; the stored cardCode below has it uppercased.
        type(register, R.id.card_code, "44190019900101123x");
        pickImage(R.id.upload_identification, image);
        register.findViewById(R.id.second_next).performClick();

        // Sending the profile turns the screen to a review schedule, which is filled once the
        // reply arrives.
        ListView schedule = register.findViewById(R.id.schedule);
        idleUntil(() -> schedule.getAdapter() != null);
        assertEquals(2, schedule.getAdapter().getCount());
        Map<String, Object> account = TestApp.server.accounts.account(PHONE);
        // State goes from 0 to 1 once the profile is in.
        assertEquals(1, account.get("state"));
        assertEquals("44190019900101123X", account.get("cardCode"));
        assertEquals("2", account.get("experience"));
        // Both stored pictures are fetched back over HTTP. The head image is 120 wide instead of
        // the source's 400, and the card image is 200 high instead of 300, so what was stored is
        // the processed picture, not the album file.
        byte[] head = fetch((String) account.get("img"));
        assertEquals(120, BitmapFactory.decodeByteArray(head, 0, head.length).getWidth());
        byte[] card = fetch((String) account.get("cardImg"));
        assertEquals(200, BitmapFactory.decodeByteArray(card, 0, card.length).getHeight());

        // under review, logging in shows the schedule again; once approved, the main screen
        type(login, R.id.phone, PHONE);
        // Reuses the login screen from @Before. An account in state 1 is sent to RegisterActivity,
        // which shows the same two-row schedule.
        type(login, R.id.password, "abc12345");
        login.findViewById(R.id.login).performClick();
        RegisterActivity review = (RegisterActivity) screens.launch(nextStarted(login));
        ListView again = review.findViewById(R.id.schedule);
        idleUntil(() -> again.getAdapter() != null);
        assertEquals(2, again.getAdapter().getCount());
        // Approving changes only the stub's account; the same login then leads to MainActivity.
        TestApp.server.accounts.approve(PHONE);
        Thread.sleep(510); // ThrottledClickListener takes one click per 500 ms of real time
        login.findViewById(R.id.login).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    /** A new account that has not filled in its profile logs in: the register screen it gets. */
    private RegisterActivity unfinishedAccountLogsIn(String phone) throws Exception {
        // Adds the account to the stub with state 0 and logs in with it. The cast holds only
        // because such an account is sent to the register screen.
        TestApp.server.addAccount(phone, "a12345678", 0);
        type(login, R.id.phone, phone);
        type(login, R.id.password, "a12345678");
        login.findViewById(R.id.login).performClick();
        return (RegisterActivity) screens.launch(nextStarted(login));
    }

    @Test
    public void unfinishedAccountResumesAtProfile() throws Exception {
        RegisterActivity profile = unfinishedAccountLogsIn("13810000004");
        // An unfinished account skips step one and lands on the profile step directly.
        assertEquals(android.view.View.VISIBLE, profile.findViewById(R.id.second_step).getVisibility());
        // a city with districts: the district list ends the choice and closes the lists
        profile.findViewById(R.id.choose_city).performClick();
        Activity provinces = screens.launch(nextStarted(profile));
        choose(provinces, 0);
        Activity cities = screens.launch(nextStarted(provinces));
        // City 0 opens a third list. Picking a district writes the full region into the profile
        // screen and finishes all three lists.
        choose(cities, 0);
        Activity districts = screens.launch(nextStarted(cities));
        choose(districts, 0);
        idleUntil(() -> profile.<TextView>findViewById(R.id.city).length() > 0);
        assertEquals("广东省广州市天河区", profile.<TextView>findViewById(R.id.city).getText().toString());
        assertTrue(provinces.isFinishing() && cities.isFinishing() && districts.isFinishing());
    }

    @Test
    public void regionChosenLastCompletesTheProfile() throws Exception {
        // Assigned to the field so that pickImage and type act on this screen.
        register = unfinishedAccountLogsIn("13810000005");
        File image = albumImage();
        pickImage(R.id.upload_head, image);
        type(register, R.id.name, "李四");
        type(register, R.id.card_code, "441900199001011234");
        pickImage(R.id.upload_identification, image);
        register.findViewById(R.id.choose_experience).performClick();
        choose(screens.launch(nextStarted(register)), 2);
        // With everything but the region filled, next stays disabled. It enables once the city
        // text arrives, so the completeness check reruns when the region comes back from the
        // lists.
        assertFalse(register.findViewById(R.id.second_next).isEnabled());
        register.findViewById(R.id.choose_city).performClick();
        Activity provinces = screens.launch(nextStarted(register));
        choose(provinces, 0);
        choose(screens.launch(nextStarted(provinces)), 1);
        idleUntil(() -> register.<TextView>findViewById(R.id.city).length() > 0);
        assertTrue(register.findViewById(R.id.second_next).isEnabled());
    }

    @Test
    public void firstStepRefusals() throws Exception {
        openRegister();
        // An account with state 4 already exists for this number.
        TestApp.server.addAccount("13810000002", "a12345678", 4);
        type(register, R.id.phone, "13810000002");
        register.findViewById(R.id.identify).performClick();
        // The refusal comes as a dialog, and no code was issued for the number.
        assertEquals("该手机号已注册，请直接登录", message());
        assertNull(TestApp.server.accounts.lastCode("13810000002"));

        Thread.sleep(510); // ThrottledClickListener takes one click per 500 ms of real time
        // A new number with a digits-only password: the code is requested and sent, then next is
        // refused by the screen itself.
        firstStep("13810000003", "12345678");
        assertEquals(register.getString(R.string.password_only_digits), message());
        // the code was sent: the phone and the button stay locked for the 60 s countdown
        FrameTextView identify = register.findViewById(R.id.identify);
        assertFalse(identify.isEnabled() || register.findViewById(R.id.phone).isEnabled());
        // Advances the looper clock by 61 s, one second past the countdown, without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(identify.isEnabled());
        assertEquals(register.getString(R.string.register_identify), identify.textView.getText().toString());
        type(register, R.id.password, "abc12345");
        // The backend refuses this code with a dialog, and the account is never created.
        type(register, R.id.identify_code, "1234567");
        Thread.sleep(510); // ThrottledClickListener takes one click per 500 ms of real time
        register.findViewById(R.id.first_next).performClick();
        // message() reads the latest showing dialog, and the password dialog is still up, so this
        // waits until the backend's message has replaced it.
        idleUntil(() -> "验证码错误".equals(message()));
        assertEquals("验证码错误", message());
        assertNull(TestApp.server.accounts.account("13810000003"));
    }

    private static String message() {
        // If no dialog with txt_msg shows within 10 s, dialogShowing returns null and this throws
        // a NullPointerException.
        return ((TextView) dialogShowing(R.id.txt_msg).findViewById(R.id.txt_msg)).getText().toString();
    }

    /** A picture as the backend serves it. */
    private static byte[] fetch(String url) throws IOException {
        // Opens the URL with java.net.URL, outside Volley and the main looper, and reads every
        // byte the backend serves.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
