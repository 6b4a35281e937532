/*
 * Robolectric tests for cancelling an order that is waiting for payment by QR code. Each test
 * creates an order for a fixed mechanic, walks from the order list through PayQrcodeActivity to
 * CancelOrderActivity, and waits until the backend's reasons have loaded. It then either picks a
 * listed reason, types the mechanic's own, or has the customer cancel first. Outcomes are checked
 * on the backend's order record and on which screen starts next.
 */
package com.belderen.sdkx4b;

import static com.belderen.sdkx4b.Screens.idleUntil;
import static com.belderen.sdkx4b.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.belderen.sdkx4b.activity.CancelOrderActivity;
import com.belderen.sdkx4b.activity.MainActivity;
import com.belderen.sdkx4b.activity.PayQrcodeActivity;

import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cancelling an order that waits for payment by QR code: the backend's reasons, or the mechanic's own. */
@RunWith(RobolectricTestRunner.class)
public class CancelOrderTest {
    private static final String PHONE = "13812500001";

    @Rule
    public final Screens screens = new Screens();
    /**
     * The fake backend's own record of the order, read after each action to see what the server
     * stored.
     */
    private Map<String, Object> order;

    @Before
    public void logIn() {
        TestApp.logIn(PHONE);
        // Creates the order for this mechanic at latitude 30.28, longitude 120.15.
        order = OrderWork.order(PHONE, 3, 3, 30.28, 120.15);
    }

    /** From the order list through the QR code screen to the cancel screen, with its reasons in. */
    private CancelOrderActivity open() {
        // The first underway order has to open the QR code payment screen; that check guards the
        // rest of the path.
        Intent pay = OrderWork.openFirstUnderway(screens);
        assertEquals(PayQrcodeActivity.class.getName(), pay.getComponent().getClassName());
        PayQrcodeActivity qrcode = (PayQrcodeActivity) OrderWork.launched(screens, pay);
        qrcode.findViewById(R.id.cancel).performClick();
        CancelOrderActivity cancel = (CancelOrderActivity) OrderWork.launched(screens, nextStarted(qrcode));
        ListView reasons = cancel.findViewById(R.id.reason_list);
        // More than one row means at least one backend reason has arrived next to the own-reason
        // row.
        idleUntil(() -> reasons.getCount() > 1);
        return cancel;
    }

    private static void pick(CancelOrderActivity cancel, int row) {
        ListView reasons = cancel.findViewById(R.id.reason_list);
        // Selects by position with no row view, then confirms.
        reasons.performItemClick(null, row, 0);
        cancel.findViewById(R.id.sure).performClick();
    }

    @Test
    public void aListedReasonCancelsTheOrder() {
        CancelOrderActivity cancel = open();
        ListView reasons = cancel.findViewById(R.id.reason_list);
        // the backend's three reasons and the row for one's own
        assertEquals(4, reasons.getCount());
        // The confirm button stays off until a reason is chosen.
        assertEquals(false, cancel.findViewById(R.id.sure).isEnabled());
        pick(cancel, 1);
        assertEquals(MainActivity.class.getName(), nextStarted(cancel).getComponent().getClassName());
        // After cancelling, the backend record has state 6 and the reason from row 1, and the app
        // returns to MainActivity.
        assertEquals(6, order.get("state"));
        assertEquals("客户联系不上", order.get("cancelReason"));
    }

    @Test
    public void theLastRowTakesTheMechanicsOwnReason() {
        CancelOrderActivity cancel = open();
        ListView reasons = cancel.findViewById(R.id.reason_list);
        // The last row, index 3, shows the edit box for the mechanic's own reason.
        reasons.performItemClick(null, 3, 0);
        EditText own = cancel.findViewById(R.id.other_reason);
        assertEquals(android.view.View.VISIBLE, own.getVisibility());
        own.setText("客户要自己修");
        cancel.findViewById(R.id.sure).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(cancel).getComponent().getClassName());
        assertEquals("客户要自己修", order.get("cancelReason"));
    }

    @Test
    public void anOrderAlreadyCancelledStaysAsItWas() {
        CancelOrderActivity cancel = open();
        // The customer cancels behind the open screen, so the mechanic's attempt is refused.
        TestApp.server.orderWork.customerCancels((int) order.get("orderId"), "不修了");
        // the refusal (event 114), which the cancel screen leaves to the base handling
        assertNotNull(BusEvents.after(() -> pick(cancel, 0), 114));
        // After the refusal no screen is started and the customer's reason stays on the record.
        assertNull(shadowOf(cancel).getNextStartedActivity());
        assertEquals("不修了", order.get("cancelReason"));
    }
}
