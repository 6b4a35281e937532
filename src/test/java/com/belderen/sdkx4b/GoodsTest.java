/*
 * Works through the goods steps of an order at the stub backend: choosing products and their
 * totals, the frame-number sheet with its photos, and the photo grid of a face-to-face order that
 * ends at the payment QR screen. Before each test the mechanic logs in and an order is placed and
 * worked on. The map kept in order is read again after requests to see what the backend stored.
 * The camera never runs: takePhoto writes the file that the capture intent names and feeds back
 * the result. Photo viewers are launched from the intent a slot starts, and their result is
 * relayed to the host screen.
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
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belderen.sdkx4b.activity.ChooseProductActivity;
import com.belderen.sdkx4b.activity.GoodPhotoActivity;
import com.belderen.sdkx4b.activity.MainActivity;
import com.belderen.sdkx4b.activity.PayQrcodeActivity;
import com.belderen.sdkx4b.activity.PhotoActivity;
import com.belderen.sdkx4b.activity.UserInfoEditActivity;
import com.belderen.sdkx4b.activity.ShootGoodActivity;
import com.belderen.sdkx4b.service.UpdateLatLongService;
import com.belderen.sdkx4b.core.HttpManager;
import com.belderen.sdkx4b.model.ContentsModel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Choosing goods for an order, its frame number and photos, and goods photos for a face order. */
@RunWith(RobolectricTestRunner.class)
public class GoodsTest {
    private static final String PHONE = "13813000001";

    @Rule
    public final Screens screens = new Screens();
    /**
     * This is the backend's record of the order. Assertions read its state and orderInfo after the
     * app's requests, and its orderId opens the screens.
     */
    private Map<String, Object> order;

    @Before
    public void arrivedOrder() {
        TestApp.logIn(PHONE);
        order = OrderWork.work(PHONE, TestApp.server.placeOrder("13913000001", 0, 30.0, 120.0, "Street 1", 8, 0, null), 2, null);
    }

    private ChooseProductActivity chooseFor(int orderId) {
        return choose(new Intent(RuntimeEnvironment.getApplication(), ChooseProductActivity.class)
                .putExtra("orderId", orderId));
    }

    private ChooseProductActivity choose(Intent intent) {
        ChooseProductActivity choose = screens.launch(ChooseProductActivity.class, intent);
        // the notices reply names a new goods version: the categories are fetched
        ListView products = choose.findViewById(R.id.product_list);
        // The wait ends once product rows are drawn and the latest dialog no longer shows, so the
        // taps that follow hit a loaded list.
        idleUntil(() -> products.getChildCount() > 0 && !ShadowDialog.getLatestDialog().isShowing());
        return choose;
    }

    /** Taps "add" on the product row at the position of the shown list. */
    private static void add(ChooseProductActivity choose, int listId, int position) {
        ListView list = choose.findViewById(listId);
        // Positions count among the list's drawn children, that is, from the first visible row.
        list.getChildAt(position).findViewById(R.id.add).performClick();
    }

    /** The camera (the host) writes a shot to the file that the slot's capture names. */
    static void takePhoto(Activity host, View slot) throws IOException, InterruptedException {
        Thread.sleep(600); // a slot takes one tap in 500 ms
        slot.performClick();
        Intent camera = shadowOf(host).getNextStartedActivityForResult().intent;
        // A start for a result also lands in the plain started-activity queue. Taking it off there
        // keeps a later nextStarted(host) from returning the camera intent.
        shadowOf(host).getNextStartedActivity();
        Uri file = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(file.getPath())) {
            // A 64 by 48 JPEG goes to the path the capture named. The host reads it after the OK
            // result, which carries no data of its own.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(host).receiveResult(camera, Activity.RESULT_OK, null);
    }

    private ServiceController<UpdateLatLongService> location;

    /** A location fix with its address from the location stand-in, through the location service. */
    private void locate() {
        // The address parts are set as system properties before the service starts, so its fix
        // reports this address.
        System.setProperty("amap.location.address", "浙江省杭州市西湖路1号");
        System.setProperty("amap.location.province", "浙江省");
        System.setProperty("amap.location.city", "杭州市");
        System.setProperty("amap.location.citycode", "0571");
        // The controller is kept so noLocation can hand it back after the test. Tests that never
        // call locate leave it null.
        location = OrderWork.locate(30.25, 120.16);
    }

    @After
    public void noLocation() {
        OrderWork.forget(location);
    }

    @Test
    public void faceOrderGoodsPhotosAreSubmittedForQrPayment() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ChooseProductActivity choose = choose(new Intent(RuntimeEnvironment.getApplication(), ChooseProductActivity.class)
                .putExtra("face_order", true));
        ListView categories = choose.findViewById(R.id.classification_list);
        // Tapping the second category swaps the product list. The wait holds until the list's
        // first row names 换电池.
        categories.performItemClick(categories.getChildAt(1), 1, 0);
        idleUntil(() -> "换电池".equals(((TextView) ((ListView) choose.findViewById(R.id.product_list)).getChildAt(0)
                .findViewById(R.id.name)).getText().toString()));
        add(choose, R.id.product_list, 0);
        choose.findViewById(R.id.confirm).performClick();

        ShootGoodActivity shoot = screens.launch(ShootGoodActivity.class, nextStarted(choose));
        RecyclerView grid = shoot.findViewById(R.id.photo_list);
        idleUntil(() -> grid.getChildCount() == 2);
        // This good needs a photo: confirming stays disabled until its slot holds one, unlike the
        // good in shootFirstGood.
        assertFalse(shoot.findViewById(R.id.sure).isEnabled());
        takePhoto(shoot, grid.getChildAt(0).findViewById(R.id.photo_under));
        assertTrue(shoot.findViewById(R.id.sure).isEnabled());

        // locate runs before the confirm tap, so a fix with an address is in place when the shots
        // are submitted.
        locate();
        shoot.findViewById(R.id.sure).performClick();
        Dialog submit = dialogShowing(R.id.count);
        assertEquals("合计：¥30.00", ((TextView) submit.findViewById(R.id.fee)).getText().toString());
        submit.findViewById(R.id.sure).performClick();

        Intent qr = nextStarted(shoot);
        assertEquals(PayQrcodeActivity.class.getName(), qr.getComponent().getClassName());
        assertEquals(30f, qr.getFloatExtra("orderPrice", 0), 0.001);
        String link = qr.getStringExtra("orderMessage");
        // The QR screen gets the 30.00 total as its price and a payment link on the stub server
        // that names the new order.
        assertTrue(link.startsWith(TestApp.server.baseUrl() + "pay?orderId="));
    }

    @Test
    public void frameNumberAndPhotosMakeTheWorkSheet() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestApp.server.payments.addFleetBike("LX1234567890123", "顺丰速运");
        UserInfoEditActivity edit = screens.launch(UserInfoEditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserInfoEditActivity.class)
                        .putExtra("orderId", (Integer) order.get("orderId")));
        Dialog sheet = dialogShowing(R.id.vin);
        ((EditText) sheet.findViewById(R.id.vin)).setText("LX1234567890123");
        TextView company = sheet.findViewById(R.id.step1_company_and_reimburse);
        // Typing the frame number looks up the fleet bike added above. The label then shows its
        // company and that it can be reimbursed.
        idleUntil(() -> company.getText().toString().equals("顺丰速运-可报销"));
        sheet.findViewById(R.id.step1_next).performClick();

        RecyclerView grid = sheet.findViewById(R.id.photo_list);
        // Step three starts with one cell, the add cell, and each shot adds a cell. After shot i,
        // counting from 0, there are i + 2 cells.
        idleUntil(() -> sheet.findViewById(R.id.step3).getVisibility() == View.VISIBLE && grid.getChildCount() == 1);
        for (int i = 0; i < 3; i++) {
            takePhoto(edit, grid.getChildAt(i).findViewById(R.id.click));
            int shown = i + 2;
            idleUntil(() -> grid.getChildCount() == shown);
        }
        // There are four cells now, three photos and the add cell, and submit is enabled.
        assertTrue(sheet.findViewById(R.id.submit).isEnabled());

        // the first photo, viewed and deleted: a frame number needs three
        grid.getChildAt(0).findViewById(R.id.click).performClick();
        Intent view = shadowOf(edit).getNextStartedActivityForResult().intent;
        PhotoActivity photo = screens.launch(PhotoActivity.class, view);
        photo.findViewById(R.id.delete).performClick();
        shadowOf(edit).receiveResult(view, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        idleUntil(() -> grid.getChildCount() == 3);
        // With two photos left, submit turns off again until the add cell, now at index 2, takes a
        // third.
        assertFalse(sheet.findViewById(R.id.submit).isEnabled());
        takePhoto(edit, grid.getChildAt(2).findViewById(R.id.click));

        // 提交 can be tapped: it lies within the page's white background, all of it on the screen
        View submit = sheet.findViewById(R.id.submit), shown = sheet.findViewById(R.id.layout_bg);
        // Layout settles asynchronously. The checks then need the button's bottom edge inside the
        // white page and the page inside the window's decor view.
        idleUntil(() -> bottom(submit) <= bottom(shown));
        assertTrue(bottom(submit) <= bottom(shown));
        assertTrue(bottom(shown) <= sheet.getWindow().getDecorView().getHeight());
        submit.performClick();
        idleUntil(edit::isFinishing);
        assertTrue(edit.isFinishing());
        Map<?, ?> workSheet = (Map<?, ?>) order.get("orderInfo");
        assertEquals("LX1234567890123", workSheet.get("ebikeVin"));
        assertEquals("否", workSheet.get("ifGuaranteeRepair"));
        // The backend's work sheet holds the typed frame number, the ifGuaranteeRepair answer 否,
        // and the three photos kept after the deletion.
        assertEquals(3, ((java.util.List<?>) workSheet.get("imgList")).size());
    }

    @Test
    public void photoScreenWithoutItsPhotosCloses() {
        // as the system brings the screen back after its onDestroy cleared the list
        PhotoActivity.photos = null;
        PhotoActivity photo = screens.launch(PhotoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class).putExtra("showIndex", 0));
        // PhotoActivity.photos is static, so it can be null while an intent still asks for
        // showIndex 0. The screen must then finish at once.
        assertTrue(photo.isFinishing());
    }

    private static int bottom(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // getLocationInWindow gives the top edge in window coordinates, and adding the height
        // gives the bottom. The result can be compared across views of one window.
        return at[1] + view.getHeight();
    }

    @Test
    public void countsDropToZeroAndTheTotalFollows() {
        ChooseProductActivity choose = chooseFor((Integer) order.get("orderId"));
        View row = ((ListView) choose.findViewById(R.id.product_list)).getChildAt(1);
        row.findViewById(R.id.add).performClick();
        row.findViewById(R.id.add).performClick();
        assertEquals("2", ((TextView) row.findViewById(R.id.count)).getText().toString());
        // Two of the second product at 60 each make 120.00.
        assertEquals("120.00", ((TextView) choose.findViewById(R.id.total_price)).getText().toString());
        row.findViewById(R.id.reduce).performClick();
        row.findViewById(R.id.reduce).performClick();
        assertEquals(View.INVISIBLE, row.findViewById(R.id.count).getVisibility());
        assertEquals("0.00", ((TextView) choose.findViewById(R.id.total_price)).getText().toString());
        // At zero the count hides, the total returns to 0.00 and confirm turns off, so an empty
        // selection cannot be sent.
        assertFalse(choose.findViewById(R.id.confirm).isEnabled());
    }

    @Test
    public void aFleetBikesReimbursableGoodsComeOffThePrice() {
        TestApp.server.payments.addFleetBike("LX0000000000001", "美团");
        // The frame number is bound to the order at the backend before the screen opens, and the
        // products the fleet can reimburse then show their flag.
        OrderWork.send(() -> HttpManager.bindVin((Integer) order.get("orderId"), "LX0000000000001"));
        ChooseProductActivity choose = chooseFor((Integer) order.get("orderId"));
        ListView products = choose.findViewById(R.id.product_list);
        idleUntil(() -> products.getChildAt(0).findViewById(R.id.flag_reimbursable).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, products.getChildAt(2).findViewById(R.id.flag_reimbursable).getVisibility());
        add(choose, R.id.product_list, 0);
        add(choose, R.id.product_list, 2);

        choose.findViewById(R.id.confirm).performClick();
        Dialog service = dialogShowing(R.id.sure);
        assertEquals("37.50", ((TextView) service.findViewById(R.id.total_fee)).getText().toString());
        assertEquals("-25.00", ((TextView) service.findViewById(R.id.reimburse_fee)).getText().toString());
        // The first product (25.00, flagged) is reimbursed in full and the third (12.50, not
        // flagged) is paid: 37.50 - 25.00 = 12.50.
        assertEquals("12.50", ((TextView) service.findViewById(R.id.pay_fee)).getText().toString());
        service.findViewById(R.id.sure).performClick();
        ContentsModel contents = (ContentsModel) nextStarted(choose).getSerializableExtra("contents");
        assertEquals(25f, contents.getReimbursePrice(), 0.001);
        // In this test and in chosenGoodsGoToTheOrderAndItsBill, the contents' order price is 8
        // above the pay fee: 12.50 gives 20.5, and 62.50 gives 70.5.
        assertEquals(20.5f, contents.getOrderPrice(), 0.001);
    }

    @Test
    public void goodsOfAnOrderNoLongerOpenAreRefused() {
        ChooseProductActivity choose = chooseFor((Integer) order.get("orderId"));
        // cancelled meanwhile, as CancelOrderActivity sends it (no push reaches this screen)
        OrderWork.send(() -> HttpManager.cancelOrder((Integer) order.get("orderId"), 1, ""));
        add(choose, R.id.product_list, 0);
        choose.findViewById(R.id.confirm).performClick();
        dialogShowing(R.id.sure).findViewById(R.id.sure).performClick();
        Dialog refused = dialogShowing(R.id.txt_msg);
        assertEquals("订单状态已变更，无法提交商品", ((TextView) refused.findViewById(R.id.txt_msg)).getText().toString());
        // The refusal leaves the backend record at state 6, not the 3 that a successful submit
        // reaches in chosenGoodsGoToTheOrderAndItsBill.
        assertEquals(6, order.get("state"));
    }

    /** The shooting screen of a face-to-face order's first good. */
    private ShootGoodActivity shootFirstGood() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ChooseProductActivity choose = choose(new Intent(RuntimeEnvironment.getApplication(), ChooseProductActivity.class)
                .putExtra("face_order", true));
        // This is the first product of the list shown on opening. It asks for no photo, as
        // goodsSlotsKeepTheirPlaceAndOtherPhotosGo checks.
        add(choose, R.id.product_list, 0);
        choose.findViewById(R.id.confirm).performClick();
        return screens.launch(ShootGoodActivity.class, nextStarted(choose));
    }

    @Test
    public void goodsSlotsKeepTheirPlaceAndOtherPhotosGo() throws Exception {
        ShootGoodActivity shoot = shootFirstGood();
        RecyclerView grid = shoot.findViewById(R.id.photo_list);
        assertEquals(2, grid.getAdapter().getItemCount()); // the good's slot and the add slot
        assertTrue(shoot.findViewById(R.id.sure).isEnabled()); // a good that is no repair needs no photo

        takePhoto(shoot, slot(grid, 1).findViewById(R.id.photo_under)); // the add slot: another photo
        // The add slot's shot becomes an extra photo, then the good's own slot takes a shot. That
        // gives three cells: the good's slot, the extra photo and the add slot.
        takePhoto(shoot, slot(grid, 0).findViewById(R.id.photo_under)); // the good's slot
        assertEquals(3, grid.getAdapter().getItemCount());

        Bitmap shot = ((BitmapDrawable) ((ImageView) slot(grid, 0).findViewById(R.id.photo)).getDrawable()).getBitmap();
        deletePhoto(shoot, grid, 0);
        // back on the grid, whose cell shows the photo until it is laid out anew
        assertFalse(shot.isRecycled());
        assertEquals(3, grid.getAdapter().getItemCount());
        // Deleting the good's photo keeps its slot, emptied to a null bitmap, so the count stays
        // at three.
        assertNull(((BitmapDrawable) ((ImageView) slot(grid, 0).findViewById(R.id.photo)).getDrawable()).getBitmap());
        deletePhoto(shoot, grid, 1);
        // Deleting the extra photo removes its cell altogether, leaving the good's slot and the
        // add slot.
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void aShotThatCannotBeReadIsNotAdded() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: an empty file gives no bitmap
        ShootGoodActivity shoot = shootFirstGood();
        RecyclerView grid = shoot.findViewById(R.id.photo_list);
        int cells = grid.getAdapter().getItemCount();
        // the camera reports a shot in the add cell but leaves its file empty
        slot(grid, cells - 1).findViewById(R.id.photo_under).performClick();
        Intent camera = shadowOf(shoot).getNextStartedActivityForResult().intent;
        // The file is created and closed at once, so it is empty. The OK result then points the
        // screen at a file with no picture in it.
        new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).close();
        shadowOf(shoot).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(shoot.getString(R.string.data_obtain_fail),
                ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString());
        // After the data_obtain_fail toast, the grid keeps its count, with no cell for the empty
        // shot.
        assertEquals(cells, grid.getAdapter().getItemCount());
    }

    /** The grid's cell at the position, once the grid has laid out its changes. */
    private static View slot(RecyclerView grid, int position) {
        idleUntil(() -> !grid.hasPendingAdapterUpdates() && !grid.isLayoutRequested()
                && grid.findViewHolderForAdapterPosition(position) != null);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Views the slot's photo (GoodPhotoActivity) and deletes it. */
    private void deletePhoto(ShootGoodActivity shoot, RecyclerView grid, int position) throws InterruptedException {
        // This is the same real-time pause as in takePhoto, so this tap is not dropped as a repeat
        // of the last one.
        Thread.sleep(600);
        slot(grid, position).findViewById(R.id.photo_under).performClick();
        Intent view = shadowOf(shoot).getNextStartedActivityForResult().intent;
        // As in takePhoto, the same start is taken off the plain queue too.
        shadowOf(shoot).getNextStartedActivity();
        Activity photo = screens.launch(GoodPhotoActivity.class, view);
        photo.findViewById(R.id.delete).performClick();
        // GoodPhotoActivity's result is relayed by hand to the shooting screen, which then empties
        // or removes the slot.
        shadowOf(shoot).receiveResult(view, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
    }

    @Test
    public void chosenGoodsGoToTheOrderAndItsBill() {
        ChooseProductActivity choose = chooseFor((Integer) order.get("orderId"));
        add(choose, R.id.product_list, 0);
        add(choose, R.id.product_list, 0);
        add(choose, R.id.product_list, 2);
        // Two of the first product at 25.00 and one of the third at 12.50 make 62.50.
        assertEquals("62.50", ((TextView) choose.findViewById(R.id.total_price)).getText().toString());

        choose.findViewById(R.id.confirm).performClick();
        Dialog service = dialogShowing(R.id.sure);
        assertEquals("62.50", ((TextView) service.findViewById(R.id.pay_fee)).getText().toString());
        service.findViewById(R.id.sure).performClick();

        Intent pay = nextStarted(choose);
        assertEquals(MainActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(order.get("orderId"), pay.getIntExtra("payOrderId", 0));
        ContentsModel contents = (ContentsModel) pay.getSerializableExtra("contents");
        // There are two entries, one per distinct good, although the first product was added
        // twice.
        assertEquals(2, contents.getGoods().size());
        assertEquals(70.5f, contents.getOrderPrice(), 0.001);
        // A successful submit moves the backend record to state 3.
        assertEquals(3, order.get("state"));
    }
}
