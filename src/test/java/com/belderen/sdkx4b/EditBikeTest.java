/*
 * Drives the bike form from the bike list, from a bike's own screen and on its own. It checks what
 * the stub backend accepts and what the screens show afterwards. Helpers type into fields and pick
 * from the autocomplete popup. A picture is added through the album: the add tile opens a sheet,
 * the album choice starts a pick for a result, and the test hands back a file Uri as the album
 * would. Each test logs in a new mechanic with external storage reported as mounted.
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
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belderen.sdkx4b.activity.BikeInfoActivity;
import com.belderen.sdkx4b.activity.BikeListActivity;
import com.belderen.sdkx4b.activity.EditBikeActivity;
import com.belderen.sdkx4b.activity.ImgActivity;
import com.belderen.sdkx4b.widget.XListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A bike's registration and editing through EditBikeActivity, saved at the stub backend. */
@RunWith(RobolectricTestRunner.class)
public class EditBikeTest {
    /**
     * The count rises across the run so each test logs in a mechanic of its own. Its prefix
     * differs from CustomerTest's, so the two classes never share a mechanic.
     */
    private static int mechanics;

    @Rule
    public final Screens screens = new Screens();

    @Before
    public void logIn() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with storage
        TestApp.logIn("138150001" + (10 + mechanics++));
    }

    /**
     * Rethrows the checked ClassNotFoundException that screens.launch declares as a test failure.
     */
    private Activity launch(Intent intent) {
        try {
            return screens.launch(intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Focuses the field, types into it once the hints hold the choice, and picks the choice. */
    private static void hint(Activity screen, int id, String typed, String choice) {
        EditText field = screen.findViewById(id);
        field.requestFocus();
        // A one-element array carries the popup's list out of the lambda, which can only read
        // effectively final locals.
        ListView[] hints = new ListView[1];
        idleUntil(() -> {
            // The text is typed again on every poll, so hints are asked for anew until the popup
            // shows and its list holds the choice.
            field.setText(typed);
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            hints[0] = popup != null && popup.isShowing() ? popup.getContentView().findViewById(R.id.list) : null;
            return hints[0] != null && position(hints[0], choice) >= 0;
        });
        // Clicking the item through the shadow calls the list's item-click listener, as a tap on
        // the row would.
        shadowOf(hints[0]).performItemClick(position(hints[0], choice));
    }

    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared with equals against the text; -1 means the choice is not in the
            // list.
            if (text.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /** A small real picture in the app's files, as the album hands it back. */
    private static Uri picture() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bike.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // A 40 by 30 PNG gives the form a file it can decode, unlike the text file in
            // aPickedFileThatIsNoPictureAddsNothing.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Taps the grid's add tile and picks a picture from the album. */
    private static void addPicture(EditBikeActivity screen) throws IOException {
        addPicture(screen, picture());
    }

    /** Taps the grid's add tile and picks the file from the album. */
    private static void addPicture(EditBikeActivity screen, Uri file) {
        RecyclerView grid = screen.findViewById(R.id.img_list);
        idleUntil(() -> grid.getChildCount() > 0);
        // The grid's last cell is the add tile. The wait makes sure the grid has laid out at least
        // one child before it is tapped.
        grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.photo_under).performClick();
        ViewGroup sheet = dialogShowing(R.id.lLayout_content).findViewById(R.id.lLayout_content);
        for (int i = 0; i < sheet.getChildCount(); i++) {
            // The sheet's row is found by the album option's text rather than by its position.
            if (((TextView) sheet.getChildAt(i)).getText().toString().equals(screen.getString(R.string.add_bike_upload_method_album))) {
                sheet.getChildAt(i).performClick();
            }
        }
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The pick result goes back with the file as its data, the way the album returns a chosen
        // picture.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file));
    }

    @Test
    public void newBikeIsRegistered() throws IOException, InterruptedException {
        BikeListActivity bikes = screens.launch(BikeListActivity.class);
        bikes.findViewById(R.id.add_bike).performClick();
        EditBikeActivity screen = (EditBikeActivity) launch(nextStarted(bikes));

        type(screen, R.id.name, "王五");
        ((RadioButton) screen.findViewById(R.id.woman)).setChecked(true);
        type(screen, R.id.phone, "13915100001");
        hint(screen, R.id.job, "外卖", "外卖小哥");
        hint(screen, R.id.brand, "雅", "雅迪");
        hint(screen, R.id.battery_model, "48V", "48V20Ah");
        type(screen, R.id.plate, "杭A12345");

        screen.findViewById(R.id.choose_color).performClick();
        Dialog colors = dialogShowing(R.id.color_group);
        ((RadioButton) colors.findViewById(R.id.color_red)).setChecked(true);
        colors.findViewById(R.id.sure).performClick();
        screen.findViewById(R.id.choose_purchased_date).performClick();
        Dialog dates = dialogShowing(R.id.year_list);
        // The date dialog's wheels scroll over time, and idling 100 ms lets them settle before the
        // positive button takes the date. The purchased date asserted below is today.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the wheels turn to the date
        dates.findViewById(R.id.btn_pos).performClick();

        addPicture(screen);
        RecyclerView grid = screen.findViewById(R.id.img_list);
        // There are two items: the picture just added and the add tile after it.
        assertEquals(2, grid.getAdapter().getItemCount());

        // filling the form takes a user longer than the 500 ms (real time) that the list's search
        // button, through which the list reloads, waits between clicks
        Thread.sleep(510);
        screen.findViewById(R.id.submit).performClick();
        Dialog done = dialogShowing(R.id.txt_msg);
        assertEquals("添加车辆成功", ((TextView) done.findViewById(R.id.txt_msg)).getText().toString());
        assertEquals("红色", ((TextView) screen.findViewById(R.id.color)).getText().toString());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                ((TextView) screen.findViewById(R.id.purchased_date)).getText().toString());

        done.findViewById(R.id.btn_pos).performClick();
        // Closing the success dialog finishes the form. The bike list, still alive behind it, then
        // reloads.
        assertTrue(screen.isFinishing());
        XListView list = bikes.findViewById(R.id.bike_list);
        idleUntil(() -> list.getVisibility() == View.VISIBLE
                && list.getAdapter().getView(1, null, list).findViewById(R.id.brand) != null);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("雅迪", ((TextView) row.findViewById(R.id.brand)).getText().toString());
        assertEquals("王五", ((TextView) row.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void editedBikeKeepsWhatIsLeftOfItsPictures() throws IOException {
        BikeTest.register("赵六", "13915100011", "绿源", 2);
        // The bike is registered with two pictures: the grid's three cells (two pictures and the
        // add tile) and the pager's count of 2 show this.
        BikeInfoActivity info = (BikeInfoActivity) launch(BikeTest.opened(screens, "13915100011"));
        TextView shownName = info.findViewById(R.id.name);
        idleUntil(() -> shownName.length() > 0);
        info.findViewById(R.id.edit_bike).performClick();
        EditBikeActivity screen = (EditBikeActivity) launch(nextStarted(info));
        EditText name = screen.findViewById(R.id.name);
        idleUntil(() -> name.length() > 0);
        assertEquals("13915100011", ((EditText) screen.findViewById(R.id.phone)).getText().toString());
        // An existing bike's phone is shown but cannot be edited.
        assertFalse(screen.findViewById(R.id.phone).isEnabled());
        RecyclerView grid = screen.findViewById(R.id.img_list);
        idleUntil(() -> grid.getChildCount() == 3);

        grid.getChildAt(0).findViewById(R.id.photo_under).performClick();
        ShadowActivity.IntentForResult view = shadowOf(screen).getNextStartedActivityForResult();
        ImgActivity picture = (ImgActivity) launch(view.intent);
        picture.findViewById(R.id.delete).performClick();
        // The picture screen's result is relayed by hand to the form, which then drops the first
        // picture from its grid.
        shadowOf(screen).receiveResult(view.intent, shadowOf(picture).getResultCode(), shadowOf(picture).getResultIntent());
        // the bike's own screen, behind, keeps both pictures until the edit is saved
        ViewPager pager = info.findViewById(R.id.img_list);
        assertEquals(2, pager.getAdapter().getCount());
        addPicture(screen);
        // Three cells again: the kept picture, the new one and the add tile.
        assertEquals(3, grid.getAdapter().getItemCount());

        name.setText("赵六六");
        screen.findViewById(R.id.submit).performClick();
        assertEquals("提交信息成功", ((TextView) dialogShowing(R.id.txt_msg).findViewById(R.id.txt_msg)).getText().toString());

        idleUntil(() -> shownName.getText().toString().equals("赵六六"));
        assertEquals("赵六六", shownName.getText().toString());
        // After saving, the bike's screen shows the new name and two pictures: the one kept and
        // the one added.
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void requiredFieldsAreAskedFor() {
        EditBikeActivity screen = screens.launch(EditBikeActivity.class);
        type(screen, R.id.name, "孙七");
        type(screen, R.id.phone, "13915100021");
        screen.findViewById(R.id.submit).performClick();

        TextView hint = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertEquals("请先填写必填项再提交", hint.getText().toString());
        // Missing fields are caught before any request: a toast asks for them and no dialog is
        // ever created.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aPickedFileThatIsNoPictureAddsNothing() throws IOException {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decodes as a device does
        EditBikeActivity screen = screens.launch(EditBikeActivity.class);
        File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        try (OutputStream out = new FileOutputStream(notes)) {
            out.write("no picture".getBytes("UTF-8"));
        }
        addPicture(screen, Uri.fromFile(notes));
        RecyclerView grid = screen.findViewById(R.id.img_list);
        // Only the add tile remains, so the unreadable file added nothing.
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    @Test
    public void refusedRegistrationShowsTheBackendsMessage() throws IOException {
        EditBikeActivity screen = screens.launch(EditBikeActivity.class);
        type(screen, R.id.name, "孙七");
        ((RadioButton) screen.findViewById(R.id.man)).setChecked(true);
        // A seven-digit phone reaches the backend, which refuses it. Its message is shown as it
        // came, and dismissing it keeps the form open with its entries.
        type(screen, R.id.phone, "1391510");
        type(screen, R.id.brand, "雅迪");
        addPicture(screen);
        screen.findViewById(R.id.submit).performClick();

        Dialog refused = dialogShowing(R.id.txt_msg);
        assertEquals("手机号格式不正确", ((TextView) refused.findViewById(R.id.txt_msg)).getText().toString());
        refused.findViewById(R.id.btn_pos).performClick();
        assertFalse(screen.isFinishing());
    }
}
