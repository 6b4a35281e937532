/*
 * Carries an integer code and an optional payload; other files post these on MyApp.eventBus and
 * branch on the code.
 */
package com.belderen.sdkx4b.core;

public class BusEvent {

    private int code;

    private Object data;

    public BusEvent(int code, Object data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }

}
