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

import java.util.Arrays;
import java.util.LinkedHashMap;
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

    private static Map<String, Object> photo(String name) {
        Map<String, Object> photo = new LinkedHashMap<>();
        photo.put("imgSmall", TestApp.server.baseUrl() + "img/" + name + "_small.jpg");
        photo.put("imgBig", TestApp.server.baseUrl() + "img/" + name + ".jpg");
        return photo;
    }

    @Test
    public void detailsAndPhotosOfTheBike() {
        Map<String, Object> order = OrderWork.order(PHONE, 0, 2, 30.28, 120.15);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("orderId", "20261215000123");
        info.put("jobNumber", "A1024");
        info.put("consumerCompanyEmployeeName", "快递员");
        info.put("ebikeVin", "LXY123456789012");
        info.put("vinCompanyName", "雅迪");
        info.put("ifGuaranteeRepair", "保内");
        info.put("imgList", Arrays.asList(photo("front"), photo("frame")));
        order.put("orderInfo", info);

        MapActivity map = (MapActivity) OrderWork.launched(screens, OrderWork.openFirstUnderway(screens));
        map.findViewById(R.id.user_info).performClick();
        UserInfoActivity user = (UserInfoActivity) OrderWork.launched(screens, nextStarted(map));
        assertEquals("2026 1215 0001 23", ((TextView) user.findViewById(R.id.order_number)).getText().toString());
        assertEquals("LXY1 2345 6789 012", ((TextView) user.findViewById(R.id.vin)).getText().toString());
        assertEquals("保内", ((TextView) user.findViewById(R.id.guarantee)).getText().toString());

        RecyclerView photos = user.findViewById(R.id.photo_list);
        idleUntil(() -> photos.getChildCount() == 2);
        photos.getChildAt(1).findViewById(R.id.photo).performClick();
        Intent big = nextStarted(user);
        assertEquals(PhotoReadonlyActivity.class.getName(), big.getComponent().getClassName());
        assertEquals(TestApp.server.baseUrl() + "img/frame.jpg", big.getStringExtra("imgUrl"));
    }

    @Test
    public void editorAsksForTheFrameNumberOfTheOrder() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInfoEditActivity.class);
        intent.putExtra("orderId", 5);
        screens.launch(UserInfoEditActivity.class, intent);
        Dialog editor = dialogShowing(R.id.vin);
        EditText vin = editor.findViewById(R.id.vin);
        vin.setText("LXY123456789012");
        assertEquals("LXY1 2345 6789 012", vin.getText().toString());
        assertEquals(true, editor.findViewById(R.id.step1_next).isEnabled());
    }
}
