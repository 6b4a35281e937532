/*
 * Checks the screens of the More tab one by one, each launched through the Screens rule with a
 * mechanic logged in. Feedback is checked on both sides. The submit button's state follows the
 * typed text, and what was sent is read back from the test server's "feedback" list by reflection.
 * The contact screen shows values put into the server before launch. A token the server never
 * issued shows that its refusal reaches the user as a dialog.
 */
package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.MainScreenTest.dialogSaying;
import static com.belderen.sdkx4b.Screens.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.belderen.sdkx4b.activity.ContactUsActivity;
import com.belderen.sdkx4b.activity.FeedbackActivity;
import com.belderen.sdkx4b.activity.MessageActivity;
import com.belderen.sdkx4b.activity.WebActivity;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The More tab's screens: messages, the web page, feedback and contact us. */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {
    @Rule
    public final Screens screens = new Screens();
    private static final String PHONE = "13811200001";

    @Before
    public void loggedIn() {
        TestApp.logIn(PHONE);
    }

    @Test
    public void messagesShowTheirTitleAndGoBack() {
        MessageActivity messages = screens.launch(MessageActivity.class);
        assertEquals(messages.getString(R.string.title_activity_message),
                ((TextView) messages.findViewById(R.id.title)).getText().toString());
        messages.findViewById(R.id.back).performClick();
        assertTrue(messages.isFinishing());
    }

    @Test
    public void webPageLoadsTheUrlItIsGiven() {
        // The page is served by the test server, so the URL is real for the run.
        String url = TestApp.server.baseUrl() + "guide.html";
        WebActivity web = screens.launch(WebActivity.class, new Intent().putExtra("mainUrl", url));
        WebView view = web.findViewById(R.id.webView);
        // Robolectric's WebView shadow records the last URL passed to it, which is what this
        // reads.
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void feedbackIsSentAndAcknowledged() {
        FeedbackActivity feedback = screens.launch(FeedbackActivity.class);
        View submit = feedback.findViewById(R.id.submit);
        EditText content = feedback.findViewById(R.id.content);
        // Typing and then clearing checks that the button follows the text both ways, not just its
        // state at start.
        content.setText("x");
        content.setText("");
        assertFalse(submit.isEnabled());
        content.setText("导航偶尔不准");
        assertTrue(submit.isEnabled());
        submit.performClick();
        // The acknowledgement is shown before the screen closes, and it closes asynchronously,
        // hence the idle that follows.
        dialogSaying("感谢您的反馈");
        idleUntil(feedback::isFinishing);
        assertTrue(feedback.isFinishing());
        // The newest entry is read, since earlier sends may still be in the list.
        List<Map<String, Object>> sent = ReflectionHelpers.getField(TestApp.server.receiving, "feedback");
        assertEquals("导航偶尔不准", sent.get(sent.size() - 1).get("messageContent"));
        // The sender is the logged-in mechanic, not anything typed on the screen.
        assertEquals(PHONE, sent.get(sent.size() - 1).get("username"));
    }

    @Test
    public void blankFeedbackIsRefusedAndKept() {
        FeedbackActivity feedback = screens.launch(FeedbackActivity.class);
        EditText content = feedback.findViewById(R.id.content);
        // Spaces only count as blank: the screen refuses them and leaves the field exactly as
        // typed rather than trimming it.
        content.setText("   ");
        feedback.findViewById(R.id.submit).performClick();
        dialogSaying("请填写反馈内容");
        assertFalse(feedback.isFinishing());
        assertEquals("   ", content.getText().toString());
    }

    @Test
    public void contactUsShowsTheBackendsSettings() {
        // Set before launch so that the screen's first request already gets these values.
        TestApp.server.receiving.setContact("400-800-1234", "www.example.com", "help@example.com", "杭州市西湖区");
        ContactUsActivity contact = screens.launch(ContactUsActivity.class);
        TextView phone = contact.findViewById(R.id.phone);
        // The values arrive from a request after launch, so the looper is idled until the phone
        // text matches.
        idleUntil(() -> phone.getText().toString().equals("400-800-1234"));
        assertEquals(View.VISIBLE, contact.findViewById(R.id.phone_layout).getVisibility());
        assertEquals("400-800-1234", phone.getText().toString());
        assertEquals("www.example.com", ((TextView) contact.findViewById(R.id.web)).getText().toString());
        assertEquals("help@example.com", ((TextView) contact.findViewById(R.id.mail)).getText().toString());
        assertEquals("杭州市西湖区", ((TextView) contact.findViewById(R.id.address)).getText().toString());
    }

    @Test
    public void contactUsWithAnUnknownTokenShowsTheRefusal() {
        // Overwrites the token that logIn stored, so the next request carries one the server does
        // not know.
        Preferences.setToken("not-issued");
        screens.launch(ContactUsActivity.class);
        dialogSaying("登录信息无效");
    }
}
