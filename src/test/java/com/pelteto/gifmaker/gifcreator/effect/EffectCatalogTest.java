/*
 * Checks EffectCatalog's parallel arrays: the full catalogue (effectIds with thumbnailIds) and the
 * filtered list the editor shows (supportedEffectIds with supportedThumbnailIds). The first test
 * proves the filtered list is an ordered subsequence that keeps each effect paired with its
 * thumbnail. The second checks every effect's class name against the framework's EffectFactory and
 * that none is filtered out.
 */
package com.pelteto.gifmaker.gifcreator.effect;

import android.media.effect.EffectFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EffectCatalogTest {
    private static final int NONE = EffectCatalog.EFFECT_NONE;

    @Test
    public void supportedListKeepsNoneFirstAndEachEffectWithItsOwnThumbnail() {
        assertEquals(NONE, EffectCatalog.supportedEffectIds[0]);
        assertTrue(EffectCatalog.isSupported(NONE));
        // The id just below EFFECT_NONE lies outside the catalogue and is rejected.
        assertFalse(EffectCatalog.isSupported(NONE - 1));
        assertEquals(EffectCatalog.supportedEffectIds.length, EffectCatalog.supportedThumbnailIds.length);
        int last = -1;
        for (int j = 0; j < EffectCatalog.supportedEffectIds.length; j++) {
            int i = indexOf(EffectCatalog.supportedEffectIds[j]);
            // A strictly rising catalogue index means the supported list keeps catalogue order and
            // has no duplicates. An id missing from the catalogue gives -1, which also fails,
            // because last starts at -1.
            assertTrue("catalogue order is kept", i > last);
            assertEquals(EffectCatalog.thumbnailIds[i], EffectCatalog.supportedThumbnailIds[j]);
            last = i;
        }
    }

    @Test
    public void everyEffectNamesAClassTheEffectFactoryKnows() {
        assertNull(EffectCatalog.getEffectClass(NONE));
        // Neither EFFECT_NONE nor 0 maps to an effect class, and 0 is named "None".
        assertNull(EffectCatalog.getEffectClass(0));
        assertEquals("None", EffectCatalog.getEffectName(0));
        assertEquals(EffectFactory.EFFECT_TEMPERATURE, EffectCatalog.getEffectClass(NONE + 25));
        // Index 0 is skipped. Every other entry must name a class that EffectFactory reports as
        // supported, and the failure message is the effect's name.
        for (int i = 1; i < EffectCatalog.effectIds.length; i++) {
            assertTrue(EffectCatalog.getEffectName(EffectCatalog.effectIds[i]),
                    EffectFactory.isEffectSupported(EffectCatalog.getEffectClass(EffectCatalog.effectIds[i])));
        }
        // Every effect listed here is in the framework, so all reach the effects tab.
        assertEquals(EffectCatalog.effectIds.length, EffectCatalog.supportedEffectIds.length);
    }

    /**
     * Linear search of the catalogue; returns -1 when the id is absent.
     */
    private static int indexOf(int effectId) {
        for (int i = 0; i < EffectCatalog.effectIds.length; i++) {
            if (EffectCatalog.effectIds[i] == effectId) {
                return i;
            }
        }
        return -1;
    }
}
