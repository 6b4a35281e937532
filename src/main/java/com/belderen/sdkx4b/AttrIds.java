package com.belderen.sdkx4b;

/**
 * The styleable arrays that the custom widgets read, under the names the widgets use. aapt makes
 * them from the declare-styleable entries in res/values/attrs.xml.
 */
public final class AttrIds {

    public static final class Styleable {
        public static final int[] FrameTextView = R.styleable.FrameTextView;
        public static final int[] MaxHeightListView = R.styleable.MaxHeightListView;
        public static final int[] RoundAngleImageView = R.styleable.RoundAngleImageView;
        public static final int[] RoundedRectLayout = R.styleable.RoundedRectLayout;
        public static final int[] WheelView = R.styleable.WheelView;
    }
}
