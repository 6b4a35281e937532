/*
 * Part of the stand-in backend (see StubServer): the goods and payment endpoints — goods categories, repair goods, frame numbers, bills, unified orders, repair and deduction status — and the host's call for a customer paying.
 */
package stubserver;

public class Payments {
    private final StubServer server;

    Payments(StubServer server) {
        this.server = server;
    }
}
