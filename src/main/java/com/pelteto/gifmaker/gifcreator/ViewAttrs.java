package com.pelteto.gifmaker.gifcreator;

/**
 * Styleable arrays read by the custom seek bars (declared in attrs.xml).
 */
public final class ViewAttrs {
    public static final class Styleable {
        public static final int[] RangeSeekBar = R.styleable.RangeSeekBar;
    }
}
