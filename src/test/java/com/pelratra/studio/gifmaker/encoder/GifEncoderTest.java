/*
 * Writes small GIFs with GifEncoder into a temporary folder and reads them back with the JDK's
 * ImageIO GIF reader. The tests check frame count, size, colour, delay, the transparency flag and
 * the NETSCAPE loop block. Each test uses the same order: open, then settings, then addPixelFrame
 * once per frame, then close before the file is read.
 */
package com.pelratra.studio.gifmaker.encoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Under Robolectric like every test that loads libkayak, so that the library loads in one sandbox.
@RunWith(RobolectricTestRunner.class)
public class GifEncoderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void framesComeBackWithTheirSizeOrderAndDelays() throws Exception {
        File out = new File(tmp.getRoot(), "out.gif");
        GifEncoder encoder = new GifEncoder();
        encoder.open(null, 3, 2, out.getPath());
        encoder.setRepeat(0);
        int[] red = new int[6], blue = new int[6];
        Arrays.fill(red, 0xFFFF0000);
        Arrays.fill(blue, 0xFF0000FF);
        assertTrue(encoder.addPixelFrame(red, 120));
        assertTrue(encoder.addPixelFrame(blue, 40));
        // A 3x2 frame needs six pixels. The five-pixel frame returns false and adds nothing, which
        // the frame count of 2 below confirms.
        assertFalse("a frame of the wrong length is refused", encoder.addPixelFrame(new int[5], 40));
        encoder.close();

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(out)) {
            reader.setInput(in);
            // Passing true makes the reader scan the whole stream to count frames.
            assertEquals(2, reader.getNumImages(true));
            int[] delays = new int[2];
            for (int i = 0; i < 2; i++) {
                assertEquals(3, reader.read(i).getWidth());
                assertEquals(2, reader.read(i).getHeight());
                IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                delays[i] = Integer.parseInt(((IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime"));
            }
            // The GIF delay field is in hundredths of a second, so 120 ms becomes 12 and 40 ms
            // becomes 4.
            assertArrayEquals("milliseconds are written as hundredths", new int[] {12, 4}, delays);
            // Each frame is filled with one colour, so any pixel shows whether the colour
            // survived.
            assertEquals(0xFFFF0000, reader.read(0).getRGB(1, 1));
            assertEquals(0xFF0000FF, reader.read(1).getRGB(2, 0));
        }
    }

    @Test
    public void transparencyAndLoopFollowTheSettings() throws Exception {
        new GifEncoder().close(); // closing what was never opened does nothing
        // An alpha-0 pixel next to an opaque green one.
        int[] pix = {0x00000000, 0xFF00FF00};
        File[] out = new File[2];
        for (int t = 0; t < 2; t++) {
            out[t] = new File(tmp.getRoot(), t + ".gif");
            GifEncoder encoder = new GifEncoder();
            encoder.open(null, 2, 1, out[t].getPath());
            encoder.setRepeat(0);
            encoder.setQuality(5);
            // The first file is written with -1, the second with 0.
            encoder.setTransparent(t == 0 ? -1 : 0);
            assertTrue(encoder.addPixelFrame(pix, 100));
            encoder.close();
        }
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        for (int t = 0; t < 2; t++) {
            try (ImageInputStream in = ImageIO.createImageInputStream(out[t])) {
                reader.setInput(in);
                // With -1, the alpha-0 pixel comes back as opaque black and no transparency flag
                // is set. With 0, it reads back as 0, fully transparent.
                assertEquals(t == 0 ? 0xFF000000 : 0, reader.read(0).getRGB(0, 0));
                assertEquals(0xFF00FF00, reader.read(0).getRGB(1, 0));
                IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode gce = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                assertEquals(t == 0 ? "FALSE" : "TRUE", gce.getAttribute("transparentColorFlag"));
                IIOMetadataNode app = (IIOMetadataNode) root.getElementsByTagName("ApplicationExtension").item(0);
                assertEquals("NETSCAPE", app.getAttribute("applicationID"));
                // After sub-block id 1, the two little-endian bytes are the loop count, and 0
                // means loop forever. This is what setRepeat(0) produced.
                assertArrayEquals("loop forever", new byte[] {1, 0, 0}, (byte[]) app.getUserObject());
            }
        }
    }

    @Test(expected = FileNotFoundException.class)
    public void anOutputThatCannotBeMadeIsReported() throws Exception {
        // The missing subfolder is never created, so open throws instead of writing.
        new GifEncoder().open(null, 3, 2, new File(tmp.getRoot(), "missing/out.gif").getPath());
    }
}
