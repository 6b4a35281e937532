/*
 * Checks UserInfoActivity, opened from the map screen of an arrived order, and the editor in
 * UserInfoEditActivity. The first test checks the order and customer numbers, the frame number
 * printed in groups of four, the guarantee text, and a photo grid whose items open
 * PhotoReadonlyActivity with the large image's address. The order and its work sheet are made on
 * the stub backend through OrderWork, after a login before each test.
 */
package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.Screens.dialogShowing;
import static com.belderen.sdkx4b.Screens.idleUntil;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.belderen.sdkx4b.activity.MapActivity;
import com.belderen.sdkx4b.activity.PhotoReadonlyActivity;
import com.belderen.sdkx4b.activity.UserInfoActivity;
import com.belderen.sdkx4b.activity.UserInfoEditActivity;
import com.belderen.sdkx4b.util.AppUtils;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The customer's details on an arrived order: the bike's details and photos, or the frame number to give. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {
    private static final String PHONE = "13812400001";

    @Rule
    public final Screens screens = new Screens();

    @Before
    public void logIn() {
        TestApp.logIn(PHONE);
    }

    @Test
    public void detailsAndPhotosOfTheBike() {
        Map<String, Object> order = OrderWork.order(PHONE, 0, 2, 30.28, 120.15);
        // The imgList that workSheet returns is kept to compare with the address the opened photo
        // receives.
        List<?> photos = (List<?>) OrderWork.workSheet(order, "LXY123456789012", false, 2).get("imgList");

        // The details screen is reached through the map's user_info button, so the intent the map
        // builds is the one under test.
        MapActivity map = (MapActivity) OrderWork.launched(screens, OrderWork.openFirstUnderway(screens));
        map.findViewById(R.id.user_info).performClick();
        UserInfoActivity user = (UserInfoActivity) OrderWork.launched(screens, nextStarted(map));
        assertEquals(AppUtils.formatSpacedString(String.valueOf(order.get("orderId"))),
                ((TextView) user.findViewById(R.id.order_number)).getText().toString());
        assertEquals(order.get("customerNO"), ((TextView) user.findViewById(R.id.user_number)).getText().toString());
        // Fifteen characters are split into groups of four with the last group short:
        // LXY123456789012 becomes LXY1 2345 6789 012.
        assertEquals("LXY1 2345 6789 012", ((TextView) user.findViewById(R.id.vin)).getText().toString());
        assertEquals("否", ((TextView) user.findViewById(R.id.guarantee)).getText().toString());

        RecyclerView grid = user.findViewById(R.id.photo_list);
        // The photos appear only after waiting, and two children must exist before getChildAt(1)
        // is safe to call.
        idleUntil(() -> grid.getChildCount() == 2);
        grid.getChildAt(1).findViewById(R.id.photo).performClick();
        Intent big = nextStarted(user);
        assertEquals(PhotoReadonlyActivity.class.getName(), big.getComponent().getClassName());
        // Position 1 in the grid matches position 1 in imgList, so the intent must carry that
        // photo's imgBig.
        assertEquals(((Map<?, ?>) photos.get(1)).get("imgBig"), big.getStringExtra("imgUrl"));
    }

    @Test
    public void editorAsksForTheFrameNumberOfTheOrder() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInfoEditActivity.class);
        // No order is made in this test; the editor dialog opens from the orderId extra alone.
        intent.putExtra("orderId", 5);
        screens.launch(UserInfoEditActivity.class, intent);
        Dialog editor = dialogShowing(R.id.vin);
        EditText vin = editor.findViewById(R.id.vin);
        vin.setText("LXY123456789012");
        // The field formats as text is set into it, and a full 15-character frame number enables
        // step1_next.
        assertEquals("LXY1 2345 6789 012", vin.getText().toString());
        assertEquals(true, editor.findViewById(R.id.step1_next).isEnabled());
    }
}
