/*
 * Part of the stand-in backend (see StubServer): the customer and bike endpoints — bound customers, search, bikes and their registration.
 */
package stubserver;

public class Customers {
    private final StubServer server;

    Customers(StubServer server) {
        this.server = server;
    }
}
