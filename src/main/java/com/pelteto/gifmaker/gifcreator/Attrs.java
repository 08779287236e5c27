package com.pelteto.gifmaker.gifcreator;

/**
 * Styleable arrays read by the settings rows and the custom text views (declared in attrs.xml).
 */
public final class Attrs {
    public static final class Styleable {
        public static final int[] SettingElement = R.styleable.SettingElement;
        public static final int[] customText = R.styleable.customText;
    }
}
