/*
 * Part of the stand-in backend (see StubServer): the receiving jobs' endpoints — the main page, receive mode, location updates, nearby orders, accepting, notices, messages, feedback and settings — and the pushes to the mechanic's app.
 */
package stubserver;

public class Receiving {
    private final StubServer server;

    Receiving(StubServer server) {
        this.server = server;
    }

    /** A customer's order was placed (StubServer.placeOrder): the mechanics near it hear of it. */
    void orderPlaced(java.util.Map<String, Object> order) {
    }
}
