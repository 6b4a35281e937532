/*
 * Walks the app's first start screen by screen and saves a PNG of each into target/screens,
 * numbered in order. Each pass idles the looper briefly, draws the screen's decor view, then waits
 * for the next started intent. A screen that starts nothing but has an into button is clicked
 * through. The walk ends at the first screen that leads nowhere, after nextStarted's 10 s wait.
 */
package com.belderen.sdkx4b;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.belderen.sdkx4b.activity.LoadingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: runs the app under Robolectric as the host would, against the stub backend
 * (TestApp starts it), from LoadingActivity through each screen the first start shows, and saves a
 * PNG of each in target/screens. Not part of the test run: `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Rule
    public final Screens screens = new Screens();

    @Test
    public void start() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        Activity screen = screens.launch(LoadingActivity.class);
        // n numbers the files in order; a null screen ends the walk.
        for (int n = 1; screen != null; n++) {
            // Lets pending layout and posted work run before the screen is drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            File png = new File(dir, n + "-" + screen.getClass().getSimpleName() + ".png");
            save(screen.getWindow().getDecorView(), png);
            System.out.println("screen " + n + ": " + png.getAbsolutePath());
            Intent next = Screens.nextStarted(screen);
            if (next == null) {
                // The welcome pages end with the button that enters the app.
                View enter = screen.findViewById(R.id.into);
                if (enter != null) {
                    enter.performClick();
                    next = Screens.nextStarted(screen);
                }
            }
            screen = next == null ? null : screens.launch(next);
        }
    }

    private static void save(View view, File png) throws IOException {
        // The bitmap takes the view's laid-out size; in native graphics mode the draw produces
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
