package a.a.a;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusBuilder;

/**
 * Stand-in for the event bus under its obfuscated name: hands each call on to de.greenrobot
 * EventBus 2.4.0, which finds the subscribers' onEvent and onEventMainThread methods.
 */
public class c {
    private final EventBus bus;

    private c(EventBus bus) {
        this.bus = bus;
    }

    /** EventBus.builder() */
    public static Builder a() {
        return new Builder();
    }

    /** register */
    public void a(Object subscriber) {
        bus.register(subscriber);
    }

    /** registerSticky */
    public void b(Object subscriber) {
        bus.registerSticky(subscriber);
    }

    /** unregister */
    public void c(Object subscriber) {
        bus.unregister(subscriber);
    }

    /** post */
    public void d(Object event) {
        bus.post(event);
    }

    /** postSticky */
    public void e(Object event) {
        bus.postSticky(event);
    }

    /** getStickyEvent */
    public <T> T a(Class<T> eventType) {
        return bus.getStickyEvent(eventType);
    }

    /** removeStickyEvent */
    public boolean f(Object event) {
        return bus.removeStickyEvent(event);
    }

    /** EventBusBuilder */
    public static class Builder {
        private final EventBusBuilder builder = EventBus.builder();

        /** throwSubscriberException: the one option whose default is false */
        public Builder a(boolean throwSubscriberException) {
            builder.throwSubscriberException(throwSubscriberException);
            return this;
        }

        /** build */
        public c a() {
            return new c(builder.build());
        }
    }
}
