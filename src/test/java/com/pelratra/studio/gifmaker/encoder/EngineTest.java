/*
 * Checks Engine's round trip on a 3x2 frame. Engine.write stores pixels at a path, and
 * cropFlipRotate reads them back mirrored by the sign of each scale, turned by quarter turns,
 * cropped and masked. Each result is compared with a pixel order worked out by hand. The read
 * helper sizes its buffer from the crop rectangle and turns masking on only when a mask is passed.
 */
package com.pelratra.studio.gifmaker.encoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EngineTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    // 3x2 frame:  1 2 3
    //             4 5 6
    private int[] read(String path, int rotation, int scaleX, int scaleY, int l, int t, int r, int b, int[] mask) {
        // The buffer is sized to the crop area. After a quarter turn the frame is 2 wide and 3
        // tall, so the full crop is 0,0,2,3.
        int[] out = new int[(r - l) * (b - t)];
        Engine.cropFlipRotate(path, 3, 2, rotation, scaleX, scaleY, l, t, r, b, out, mask, mask != null);
        return out;
    }

    @Test
    public void framesComeBackMaskedMirroredTurnedAndCropped() throws Exception {
        String path = new File(tmp.getRoot(), "gif001--3--2--true").getPath();
        int[] odd = {0x00FFFFFF, 0, -1, 0x80123456, 0x7F000000, 42};
        assertTrue(Engine.write(path, 6, odd));
        assertArrayEquals("bit-exact identity", odd, read(path, 0, 1, 1, 0, 0, 3, 2, null));

        assertTrue(Engine.write(path, 6, new int[] {1, 2, 3, 4, 5, 6}));
        assertArrayEquals("mirror left-right", new int[] {3, 2, 1, 6, 5, 4}, read(path, 0, -1, 1, 0, 0, 3, 2, null));
        assertArrayEquals("mirror top-bottom", new int[] {4, 5, 6, 1, 2, 3}, read(path, 0, 1, -1, 0, 0, 3, 2, null));
        // Turned clockwise, each new row is a source column read bottom up: 4 1, then 5 2, then 6
        // 3.
        assertArrayEquals("quarter turn clockwise", new int[] {4, 1, 5, 2, 6, 3}, read(path, 1, 1, 1, 0, 0, 2, 3, null));
        assertArrayEquals("half turn", new int[] {6, 5, 4, 3, 2, 1}, read(path, 2, 1, 1, 0, 0, 3, 2, null));
        assertArrayEquals("three quarter turns", new int[] {3, 6, 2, 5, 1, 4}, read(path, 3, 1, 1, 0, 0, 2, 3, null));
        // Mirrored first to 3 2 1 / 6 5 4, then turned clockwise: 6 3, 5 2, 4 1.
        assertArrayEquals("mirror before turning", new int[] {6, 3, 5, 2, 4, 1}, read(path, 1, -1, 1, 0, 0, 2, 3, null));
        assertArrayEquals("crop after turning", new int[] {5, 2, 6, 3}, read(path, 1, 1, 1, 0, 1, 2, 3, null));
        int[] mask = {-1, 0, -1, -1, 0x40FFFFFF, -1};
        // The two mask entries other than -1 sit at the source positions of 2 and 5. After the
        // turn those pixels land in the middle row, which comes out 0 0.
        assertArrayEquals("mask in source coordinates", new int[] {4, 1, 0, 0, 6, 3}, read(path, 1, 1, 1, 0, 0, 2, 3, mask));

        int[] untouched = {7, 7};
        Engine.cropFlipRotate(null, 3, 2, 0, 1, 1, 0, 0, 2, 1, untouched, null, false);
        assertArrayEquals("no file leaves the buffer", new int[] {7, 7}, untouched);
    }
}
