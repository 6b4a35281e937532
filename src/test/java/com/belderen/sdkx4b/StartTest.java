/*
 * Runs LoadingActivity against the version published by the stub backend and follows each outcome.
 * The outcomes are the welcome pages on a first start, the main screen with a stored token, an
 * update offer with download and signature check, numeric version comparison, and a retry when the
 * backend can't be reached. Before each test the token and welcome version are cleared and 3.0.1
 * is published, which some tests override. Robolectric shadows record started activities, download
 * requests and drawables. Private fields of the activity are read and set by reflection where the
 * test must play the host's part of the download.
 */
package com.belderen.sdkx4b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.belderen.sdkx4b.Screens.dialogShowing;
import static com.belderen.sdkx4b.Screens.idleUntil;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belderen.sdkx4b.activity.LoadingActivity;
import com.belderen.sdkx4b.activity.LoginActivity;
import com.belderen.sdkx4b.activity.MainActivity;
import com.belderen.sdkx4b.activity.WelcomeActivity;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The start job: LoadingActivity's version check against the stub backend and each of its branches. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final Screens screens = new Screens();

    /**
     * An intent without a component throws NullPointerException here.
     */
    static String started(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Before
    public void installedAndUpToDate() {
        Preferences.setToken(null);
        Preferences.setWelcomeVersion(0);
        // Publishing the installed version keeps the update dialog away, so the start goes on to
        // the next screen.
        TestApp.server.publishVersion("3.0.1");
    }

    @Test
    public void firstStartShowsWelcomeThenLogin() {
        LoadingActivity loading = screens.launch(LoadingActivity.class);
        // Only the start intent is checked; the test then launches WelcomeActivity itself.
        assertEquals(WelcomeActivity.class.getName(), started(nextStarted(loading)));

        WelcomeActivity welcome = screens.launch(WelcomeActivity.class);
        ViewPager pager = welcome.findViewById(R.id.welcome_pager);
        LinearLayout dots = welcome.findViewById(R.id.point_group);
        // Moving to page 1 shifts the selected dot from child 0 to child 1; the drawables are told
        // apart by the resource id they were created from.
        pager.setCurrentItem(1);
        assertEquals(R.drawable.welcome_point, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.welcome_point_selected, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());

        pager.setCurrentItem(3);
        // getChildAt(3) expects the pager to hold the fourth page's view at child index 3 once
        // page 3 is current.
        View enter = pager.getChildAt(3).findViewById(R.id.into);
        enter.performClick();
        assertEquals(LoginActivity.class.getName(), started(nextStarted(welcome)));
        // This 11 is the value storedTokenOpensMain presets to get past the welcome pages.
        assertEquals(11, Preferences.getWelcomeVersion());
    }

    @Test
    public void storedTokenOpensMain() {
        Preferences.setWelcomeVersion(11);
        Preferences.setToken("token-from-last-login");
        LoadingActivity loading = screens.launch(LoadingActivity.class);
        assertEquals(MainActivity.class.getName(), started(nextStarted(loading)));
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndCheckedBeforeInstall() throws Exception {
        TestApp.server.publishVersion("3.0.2");
        // A file left from an earlier download that is not signed like the app is not offered.
        File apk = new File(AppConfig.externalDir + "/sdkx4b/apk/sdkx4b_v3.0.2.apk");
        apk.getParentFile().mkdirs();
        // Three bytes at the path the app downloads to; the assertion right after launch shows the
        // app deleted them before offering the update.
        Files.write(apk.toPath(), new byte[]{1, 2, 3});

        LoadingActivity loading = screens.launch(LoadingActivity.class);
        Dialog offer = dialogShowing(R.id.txt_content);
        assertFalse(apk.exists());
        TextView accept = offer.findViewById(R.id.btn_pos);
        assertEquals(loading.getString(R.string.app_version_update), accept.getText().toString());
        accept.performClick();

        DownloadManager downloads = (DownloadManager) loading.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDownloads = shadowOf(downloads);
        assertEquals(1, shadowDownloads.getRequestCount());
        // The id the activity kept in its downloadId field picks out the one request the shadow
        // recorded.
        DownloadManager.Request request = shadowDownloads.getRequest(ReflectionHelpers.<Long>getField(loading, "downloadId"));
        assertTrue(shadowOf(request).getUri().toString().startsWith(TestApp.server.baseUrl()));
        Dialog progress = dialogShowing(R.id.progress);
        // The progress dialog is a different dialog from the offer, not the offer reused.
        assertTrue(progress != offer);

        // The host's part: the system downloads the file and reports its size. Robolectric's download
        // cursor gives sizes only as longs, where the app's poll reads ints: the poll is stopped and
        // the report handed on to the activity as the poll would.
        ((CountDownTimer) ReflectionHelpers.getField(loading, "progressTimer")).cancel();
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The total is set before the report, so apk.length() bytes out of apk.length() should
        // read as 100%.
        ReflectionHelpers.setField(loading, "apkTotalSize", (int) apk.length());
        Handler poll = ReflectionHelpers.getField(loading, "handler");
        // Message what 1 with arg1 as the downloaded bytes is the report form the poll would post
        // to this handler.
        poll.sendMessage(poll.obtainMessage(1, (int) apk.length(), 0));
        TextView percent = progress.findViewById(R.id.progress);
        // The percent text changes only after the handler runs, so the test waits through
        // idleUntil.
        idleUntil(() -> "100%".equals(percent.getText().toString()));
        assertEquals("100%", percent.getText().toString());

        // The downloaded file is not signed like the app: it is deleted, not installed.
        idleUntil(() -> !apk.exists());
        assertFalse(apk.exists());
        // No started activity shows that no install intent went out after the check.
        assertNull(shadowOf(loading).getNextStartedActivity());
    }

    @Test
    public void versionsCompareByNumberNotText() {
        // 10.0.0 is newer than the installed 3.0.1, though "10" sorts before "3" as text
        TestApp.server.publishVersion("10.0.0");
        LoadingActivity loading = screens.launch(LoadingActivity.class);
        Dialog offer = dialogShowing(R.id.txt_content);
        // A showing offer with no started activity means the start stopped at the update; as text,
        // 10.0.0 would have sorted as older and the start would have gone on.
        assertTrue(offer != null && offer.isShowing());
        assertNull(shadowOf(loading).getNextStartedActivity());
    }

    @Test
    public void unreachableBackendOffersRetry() throws Exception {
        int closedPort;
        // Port 0 takes a free port from the system, and closing the socket at once leaves a port
        // nothing listens on, so connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(StubServer.SETTING, "http://127.0.0.1:" + closedPort + "/");
        LoadingActivity loading;
        Dialog retry;
        try {
            loading = screens.launch(LoadingActivity.class);
            retry = dialogShowing(R.id.txt_msg);
        } finally {
            // finally restores the stub server's address even if the launch or the dialog lookup
            // throws, so later tests don't keep pointing at the closed port.
            System.setProperty(StubServer.SETTING, TestApp.server.baseUrl());
        }
        assertNull(shadowOf(loading).getNextStartedActivity());
        View again = retry.findViewById(R.id.btn_pos);
        assertNotNull(again);
        // The retry runs after the address was restored, reaches the backend's 3.0.1 and goes on
        // to the welcome screen of a first start.
        again.performClick();
        assertEquals(WelcomeActivity.class.getName(), started(nextStarted(loading)));
    }
}
