/*
 * Part of the stand-in backend (see StubServer): the order work's endpoints — the mechanic's orders by state and page, an order's detail, status and fee, completing and cancelling.
 */
package stubserver;

public class Orders {
    private final StubServer server;

    Orders(StubServer server) {
        this.server = server;
    }
}
