/*
 * The outer class has no members; PlaceInfo is a mutable pair of public strings with no behaviour.
 */
package com.belderen.sdkx4b.dialog;

/**
 * Holds the place chosen for a new order. Only the nested PlaceInfo is used (by ServiceDialog).
 */
public class PlaceChoiceDialog {

    /**
     * Sent with a location order as its ebikeVin and imgList parameters.
     */
    public static class PlaceInfo {
        public String placeId;
        public String placeType;
    }
}
