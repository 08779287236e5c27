/*
 * Catalogs the Android media-effect filters the app offers: integer IDs, thumbnails, display
 * names, effect class names and preset parameters. effectIds and thumbnailIds are parallel arrays,
 * so the same index gives the same effect. The static initializer probes each entry with
 * EffectFactory.isEffectSupported, using the name from getEffectClass, and copies the supported
 * pairs, in order, into supportedEffectIds and supportedThumbnailIds, with the none effect always
 * first. isSupported searches that filtered list, and setEffectParameters tunes an Effect for a
 * given ID.
 */
package com.pelteto.gifmaker.gifcreator.effect;

import android.media.effect.Effect;
import android.media.effect.EffectFactory;

import com.pelteto.gifmaker.gifcreator.R;

public class EffectCatalog {
    /**
     * The IDs are consecutive integers, and each switch below matches on them. Only EFFECT_NONE is
     * public, so outside code reaches the others through the arrays.
     */
    public static final int EFFECT_NONE = 1056964608;
    private static final int EFFECT_BRIGHTNESS = 1056964609;
    private static final int EFFECT_CONTRAST = 1056964610;
    private static final int EFFECT_FISHEYE = 1056964611;
    private static final int EFFECT_BACKDROPPER = 1056964612;
    private static final int EFFECT_AUTOFIX = 1056964613;
    private static final int EFFECT_BLACKWHITE = 1056964614;
    private static final int EFFECT_CROP = 1056964615;
    private static final int EFFECT_CROSSPROCESS = 1056964616;
    private static final int EFFECT_DOCUMENTARY = 1056964617;
    private static final int EFFECT_BITMAPOVERLAY = 1056964618;
    private static final int EFFECT_DUOTONE = 1056964619;
    private static final int EFFECT_FILLLIGHT = 1056964620;
    private static final int EFFECT_FLIP = 1056964621;
    private static final int EFFECT_GRAIN = 1056964622;
    private static final int EFFECT_GRAYSCALE = 1056964623;
    private static final int EFFECT_LOMOISH = 1056964624;
    private static final int EFFECT_NEGATIVE = 1056964625;
    private static final int EFFECT_POSTERIZE = 1056964626;
    private static final int EFFECT_REDEYE = 1056964627;
    private static final int EFFECT_ROTATE = 1056964628;
    private static final int EFFECT_SATURATE = 1056964629;
    private static final int EFFECT_SEPIA = 1056964630;
    private static final int EFFECT_SHARPEN = 1056964631;
    private static final int EFFECT_STRAIGHTEN = 1056964632;
    private static final int EFFECT_TEMPERATURE = 1056964633;
    private static final int EFFECT_TINT = 1056964634;
    private static final int EFFECT_VIGNETTE = 1056964635;

    /**
     * Lists 21 of the 28 IDs. BackDropper, Crop, BitmapOverlay, Flip, RedEye, Rotate and
     * Straighten are left out, so they are never probed or offered even though they have names and
     * class names. Index 0 must stay EFFECT_NONE, because the static block marks that slot
     * supported without probing it.
     */
    static public final int[] effectIds = {
            EFFECT_NONE,
            EFFECT_BRIGHTNESS,
            EFFECT_CONTRAST,
            EFFECT_FISHEYE,
            EFFECT_AUTOFIX,
            EFFECT_BLACKWHITE,
            EFFECT_CROSSPROCESS,
            EFFECT_DOCUMENTARY,
            EFFECT_DUOTONE,
            EFFECT_FILLLIGHT,
            EFFECT_GRAIN,
            EFFECT_GRAYSCALE,
            EFFECT_LOMOISH,
            EFFECT_NEGATIVE,
            EFFECT_POSTERIZE,
            EFFECT_SATURATE,
            EFFECT_SEPIA,
            EFFECT_SHARPEN,
            EFFECT_TEMPERATURE,
            EFFECT_TINT,
            EFFECT_VIGNETTE
    };

    /**
     * Must match effectIds entry for entry. The static block reads thumbnailIds[i] for every index
     * of effectIds, so an entry added to one array and not the other pairs the wrong thumbnails or
     * indexes out of bounds.
     */
    static public final int[] thumbnailIds = {
            R.drawable.effect_thumb_none,
            R.drawable.effect_thumb_brightness,
            R.drawable.effect_thumb_contrast,
            R.drawable.effect_thumb_fisheye,
            R.drawable.effect_thumb_autofix,
            R.drawable.effect_thumb_blackwhite,
            R.drawable.effect_thumb_crossprocess,
            R.drawable.effect_thumb_documentary,
            R.drawable.effect_thumb_duotone,
            R.drawable.effect_thumb_filllight,
            R.drawable.effect_thumb_grain,
            R.drawable.effect_thumb_grayscale,
            R.drawable.effect_thumb_lomoish,
            R.drawable.effect_thumb_negative,
            R.drawable.effect_thumb_posterize,
            R.drawable.effect_thumb_saturate,
            R.drawable.effect_thumb_sepia,
            R.drawable.effect_thumb_sharpen,
            R.drawable.effect_thumb_temperature,
            R.drawable.effect_thumb_tint,
            R.drawable.effect_thumb_vignette
    };

    /**
     * EFFECT_NONE has no case, so it falls through to "None", as does any unknown value.
     */
    static public String getEffectName(int effectId) {
        switch(effectId) {
            case EFFECT_BLACKWHITE: return "BlackWhite";
            case EFFECT_BRIGHTNESS: return "Brightness";
            case EFFECT_CONTRAST: return "Contrast";
            case EFFECT_CROSSPROCESS: return "CrossProcess";
            case EFFECT_DOCUMENTARY: return "Documentary";
            case EFFECT_DUOTONE: return "Duotone";
            case EFFECT_FILLLIGHT: return "FillLight";
            case EFFECT_FISHEYE: return "Fisheye";
            case EFFECT_GRAIN: return "Grain";
            case EFFECT_GRAYSCALE: return "Grayscale";
            case EFFECT_LOMOISH: return "Lomoish";
            case EFFECT_NEGATIVE: return "Negative";
            case EFFECT_POSTERIZE: return "Posterize";
            case EFFECT_SATURATE: return "Saturate";
            case EFFECT_SEPIA: return "Sepia";
            case EFFECT_SHARPEN: return "Sharpen";
            case EFFECT_TEMPERATURE: return "Temperature";
            case EFFECT_TINT: return "Tint";
            case EFFECT_VIGNETTE: return "Vignette";
            case EFFECT_AUTOFIX: return "AutoFix";
            case EFFECT_BACKDROPPER: return "BackDropper";
            case EFFECT_CROP: return "Crop";
            case EFFECT_BITMAPOVERLAY: return "BitmapOverlay";
            case EFFECT_FLIP: return "Flip";
            case EFFECT_REDEYE: return "RedEye";
            case EFFECT_ROTATE: return "Rotate";
            case EFFECT_STRAIGHTEN: return "Straighten";
        }
        return "None";
    }

    /**
     * Returns null for EFFECT_NONE and unknown IDs. The static block starts probing at index 1, so
     * NONE's null is never passed to isEffectSupported. EFFECT_TEMPERATURE maps to
     * ColorTemperatureEffect, whose name differs from the constant's.
     */
    static public String getEffectClass(int effectId) {
        switch(effectId) {
            case EFFECT_AUTOFIX: return "android.media.effect.effects.AutoFixEffect";
            case EFFECT_BACKDROPPER: return "android.media.effect.effects.BackDropperEffect";
            case EFFECT_BITMAPOVERLAY: return "android.media.effect.effects.BitmapOverlayEffect";
            case EFFECT_BLACKWHITE: return "android.media.effect.effects.BlackWhiteEffect";
            case EFFECT_BRIGHTNESS: return "android.media.effect.effects.BrightnessEffect";
            case EFFECT_CROP: return "android.media.effect.effects.CropEffect";
            case EFFECT_CONTRAST: return "android.media.effect.effects.ContrastEffect";
            case EFFECT_CROSSPROCESS: return "android.media.effect.effects.CrossProcessEffect";
            case EFFECT_DOCUMENTARY: return "android.media.effect.effects.DocumentaryEffect";
            case EFFECT_DUOTONE: return "android.media.effect.effects.DuotoneEffect";
            case EFFECT_FILLLIGHT: return "android.media.effect.effects.FillLightEffect";
            case EFFECT_FISHEYE: return "android.media.effect.effects.FisheyeEffect";
            case EFFECT_FLIP: return "android.media.effect.effects.FlipEffect";
            case EFFECT_GRAIN: return "android.media.effect.effects.GrainEffect";
            case EFFECT_GRAYSCALE: return "android.media.effect.effects.GrayscaleEffect";
            case EFFECT_LOMOISH: return "android.media.effect.effects.LomoishEffect";
            case EFFECT_NEGATIVE: return "android.media.effect.effects.NegativeEffect";
            case EFFECT_POSTERIZE: return "android.media.effect.effects.PosterizeEffect";
            case EFFECT_REDEYE: return "android.media.effect.effects.RedEyeEffect";
            case EFFECT_ROTATE: return "android.media.effect.effects.RotateEffect";
            case EFFECT_SATURATE: return "android.media.effect.effects.SaturateEffect";
            case EFFECT_SEPIA: return "android.media.effect.effects.SepiaEffect";
            case EFFECT_SHARPEN: return "android.media.effect.effects.SharpenEffect";
            case EFFECT_STRAIGHTEN: return "android.media.effect.effects.StraightenEffect";
            case EFFECT_TEMPERATURE: return "android.media.effect.effects.ColorTemperatureEffect";
            case EFFECT_TINT: return "android.media.effect.effects.TintEffect";
            case EFFECT_VIGNETTE: return "android.media.effect.effects.VignetteEffect";
        }
        return null;
    }

    /**
     * Sets the parameters an effect is shown and saved with. Effects not listed here keep their
     * own defaults; those listed would change nothing with theirs.
     */
    static public void setEffectParameters(Effect effect, int effectId) {
        // Any ID without a case, including Duotone, Sepia and Tint, leaves the effect untouched.
        switch(effectId) {
            case EFFECT_AUTOFIX: effect.setParameter("scale", 0.5f); break;
            case EFFECT_BLACKWHITE:
                effect.setParameter("black", 0.1f);
                effect.setParameter("white", 0.7f);
                break;
            case EFFECT_BRIGHTNESS: effect.setParameter("brightness", 1.5f); break;
            case EFFECT_CONTRAST: effect.setParameter("contrast", 1.4f); break;
            case EFFECT_FILLLIGHT: effect.setParameter("strength", 0.8f); break;
            case EFFECT_FISHEYE: effect.setParameter("scale", 0.5f); break;
            case EFFECT_GRAIN: effect.setParameter("strength", 1.0f); break;
            case EFFECT_SATURATE: effect.setParameter("scale", 0.5f); break;
            case EFFECT_SHARPEN: effect.setParameter("scale", 0.8f); break;
            case EFFECT_TEMPERATURE: effect.setParameter("scale", 0.9f); break;
            case EFFECT_VIGNETTE: effect.setParameter("scale", 0.5f); break;
        }
    }

    // Returns true if the effect is supported on this device
    static public boolean isSupported(int effectId) {
        // A linear scan over at most 21 entries. EFFECT_NONE always returns true because it is
        // always kept. An ID that was never in effectIds, such as EFFECT_CROP, returns false even
        // on a device that has that effect.
        boolean result = false;
        for (int id : supportedEffectIds) {
            if (id == effectId) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Both arrays are assigned once, in the static block below. That block runs after effectIds
     * and thumbnailIds are initialized, because static initializers run in textual order and those
     * arrays appear earlier. Each array has between 1 and 21 entries, and the two always have the
     * same length.
     */
    static public final int[] supportedEffectIds;
    static public final int[] supportedThumbnailIds;
    static {
        // Creates an array of supported effect ids
        boolean[] supported = new boolean[effectIds.length];
        // Counting first lets both result arrays be sized exactly before copying. For example, if
        // 3 of the 20 probed effects are unsupported, numSupported ends at 1 + 17 = 18, and each
        // array gets 18 slots.
        int numSupported = 1; // Always have the none effect
        supported[0] = true;
        // Starting at 1 skips the none effect, which has no class name to probe.
        for (int i = 1; i < effectIds.length; i++) {
            if (EffectFactory.isEffectSupported(getEffectClass(effectIds[i]))) {
                supported[i] = true;
                ++numSupported;
            } else {
                supported[i] = false;
            }
        }
        supportedEffectIds = new int[numSupported];
        supportedThumbnailIds = new int[numSupported];
        // j is the next free slot in the result arrays. It never passes i, and it ends equal to
        // numSupported because the same flags were counted in the first pass.
        int j = 0;
        for (int i = 0; i < effectIds.length; i++) {
            if (supported[i]) {
                supportedEffectIds[j] = effectIds[i];
                // Using the same i for both copies keeps each thumbnail paired with its effect
                // after filtering. If Fisheye at index 3 is unsupported, AutoFix moves from index
                // 4 to 3 in both arrays.
                supportedThumbnailIds[j] = thumbnailIds[i];
                j++;
            }
        }
    }

}
