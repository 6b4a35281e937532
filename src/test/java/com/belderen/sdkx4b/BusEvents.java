/*
 * Test helper that waits for the app to answer on its event bus. after registers a fresh listener,
 * runs the cause, then idles the main looper until an event with one of the wanted codes has been
 * heard, and always unregisters at the end. Registration, cause and wait are ordered so that no
 * reply can slip past.
 */
package com.belderen.sdkx4b;

import com.belderen.sdkx4b.core.BusEvent;

import java.util.ArrayList;
import java.util.List;

/** Hears the events that the app posts on its bus (MyApp.eventBus) after something a test does. */
public class BusEvents {
    /**
     * Collects every event delivered while registered, in arrival order, including codes nobody
     * asked for.
     */
    private final List<BusEvent> heard = new ArrayList<>();

    private BusEvents() {}

    public void onEventMainThread(BusEvent event) {
        heard.add(event);
    }

    /**
     * Runs the cause, then idles the main looper until the app posts an event of one of the codes:
     * returns that event, or null after 10 s.
     */
    static BusEvent after(Runnable cause, int... codes) {
        // A new listener for each call, so events heard during earlier calls never match.
        BusEvents events = new BusEvents();
        // Registering before the cause runs catches even an event posted synchronously inside it.
        MyApp.eventBus.register(events);
        try {
            cause.run();
            // A one-element array, because the lambda can only capture effectively final locals.
            BusEvent[] found = new BusEvent[1];
            Screens.idleUntil(() -> {
                // Scans in arrival order and returns the first event matching any code; with codes
                // 114 and 125, whichever of the two came first wins.
                for (BusEvent event : events.heard) {
                    for (int code : codes) {
                        if (event.getCode() == code) {
                            found[0] = event;
                            return true;
                        }
                    }
                }
                return false;
            });
            return found[0];
        } finally {
            // In finally, so a throwing cause or wait still unregisters and the listener does not
            // keep collecting in later tests.
            MyApp.eventBus.unregister(events);
        }
    }
}
