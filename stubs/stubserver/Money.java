/*
 * Part of the stand-in backend (see StubServer): the money endpoints — income, earnings and rewards, computed from the mechanic's completed and paid orders.
 */
package stubserver;

public class Money {
    private final StubServer server;

    Money(StubServer server) {
        this.server = server;
    }
}
