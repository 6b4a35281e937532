/*
 * Keeps every activity it launches, so that after() can tear them all down and then reset, by
 * reflection, the HttpManager request queue and the MyApp image loader. The static helpers are how
 * the tests wait. idleUntil turns the main looper in 50 ms steps; nextStarted and dialogShowing
 * poll through it for a started intent or a showing dialog. None of them fails on timeout: they
 * return null or simply stop, and the caller's next assertion reports the failure.
 */
package com.belderen.sdkx4b;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.belderen.sdkx4b.core.HttpManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs screens as the host would: launched, the main looper turned while replies arrive, and
 * destroyed after the test, so that none of them is left on the event bus for the next test.
 */
public class Screens extends ExternalResource {
    /**
     * Filled in launch order; after() destroys the screens in that same order.
     */
    private final List<ActivityController<?>> launched = new ArrayList<>();

    public <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, null);
    }

    public <T extends Activity> T launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        launched.add(controller);
        // setup creates, starts and resumes the screen and makes it visible, so it is ready for
        // clicks when returned.
        return controller.setup().get();
    }

    /** Launches the screen that the intent names. */
    public Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent must name a component; an implicit intent has none, and this throws.
        return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /**
     * Also drops the request queue: a reply left undelivered on the main looper never finishes its
     * request, and Volley would hold every later request to that address behind it. Its requests are
     * cancelled first: a reply still on its way would otherwise reach the main looper in the next
     * test, and its screens would take it for their own. The image loader, which sends its requests
     * to that queue, goes with it; the app makes both anew when next asked.
     */
    @Override
    protected void after() {
        for (ActivityController<?> controller : launched) {
            // Every launched screen goes through pause, stop and destroy, including screens that
            // have already finished.
            controller.pause().stop().destroy();
        }
        // Reads the private static field directly; if no request was ever made it is null and
        // there is nothing to drop.
        RequestQueue queue = ReflectionHelpers.getStaticField(HttpManager.class, "requestQueue");
        if (queue != null) {
            queue.cancelAll(request -> true);
            queue.stop();
            ReflectionHelpers.setStaticField(HttpManager.class, "requestQueue", null);
        }
        ReflectionHelpers.setStaticField(MyApp.class, "imageLoader", null);
    }

    /** Idles the main looper until the condition holds or 10 s have passed. */
    public static void idleUntil(BooleanSupplier condition) {
        // The limit is 10 s of wall-clock time, while each step moves the looper's clock 50 ms.
        // The condition is checked first, so a condition that already holds returns at once
        // without idling.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found. getNextStartedActivity
        // takes the intent off the queue, so each call returns a new intent, or null after 10 s
        // with none.
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * The latest showing dialog that holds the view, once there is one. It need not be the latest
     * dialog: the main screen lays its unfinished-order prompt over others when its page comes in.
     */
    public static Dialog dialogShowing(int viewId) {
        return dialogShowing(dialog -> dialog.findViewById(viewId) != null);
    }

    /** The latest showing dialog that passes the test, once there is one. */
    public static Dialog dialogShowing(Predicate<Dialog> test) {
        Dialog[] shown = new Dialog[1];
        idleUntil(() -> {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            // Walks from the newest shown dialog back and stops at the first one that is showing
            // and passes the test.
            for (int i = dialogs.size() - 1; i >= 0 && shown[0] == null; i--) {
                if (dialogs.get(i).isShowing() && test.test(dialogs.get(i))) {
                    shown[0] = dialogs.get(i);
                }
            }
            return shown[0] != null;
        });
        return shown[0];
    }
}
