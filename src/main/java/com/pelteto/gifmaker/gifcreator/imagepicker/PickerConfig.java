/*
 * Static picker settings that AlbumSelectActivity fills from its launching intent.
 */
package com.pelteto.gifmaker.gifcreator.imagepicker;

public class PickerConfig {

    public static int limit;

    public static boolean gifMode;
}
