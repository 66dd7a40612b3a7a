/*
 * Checks that ImageCache.loadImage reports whether an image can be loaded, and that drawSprite
 * copies a single frame out of a horizontal strip. The test stores a PNG strip in a record store,
 * loads it, draws one frame onto a blank 16x25 image and reads back one pixel.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ImageCacheTest {

    @Test
    public void imagesLoadFromTheJarOrARecordStoreAndDrawTheAskedFrame() throws Exception {
        Phone.start(false);
        assertTrue(ImageCache.loadImage("809"));
        assertFalse(ImageCache.loadImage("150"));

        // Image 1 has no PNG in the jar: its 11 frames of 16x25, each a colour of its own, are
        // kept in the record store "1".
        BufferedImage strip = new BufferedImage(11 * 16, 25, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < strip.getWidth(); x++) {
            for (int y = 0; y < 25; y++) {
                // Each 16-pixel column band gets its own colour, (x / 16) * 20; for example x = 40
                // lies in frame 2 and gets 40.
                strip.setRGB(x, y, (x / 16) * 20);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(strip, "png", png);
        RecordStore store = RecordStore.openRecordStore("1", true);
        store.addRecord(png.toByteArray(), 0, png.size());
        store.closeRecordStore();
        assertTrue(ImageCache.loadImage("1"));

        Image screen = Image.createImage(16, 25);
        ImageCache.drawSprite(screen.getGraphics(), 1, 3, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 15, 24, 1, 1);
        // The mask drops the alpha byte. The expected colour 40 belongs to frame index 2, so the
        // frame argument 3 counts from one. The pixel read is (15, 24), the far corner, so the
        // whole frame was drawn.
        assertEquals(2 * 20, pixel[0] & 0xFFFFFF);
    }
}
