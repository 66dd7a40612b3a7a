/*
 * Caches decoded images by sprite id in a static table and draws them, either whole or as one
 * frame of a horizontal strip. loadImage must succeed for an id before drawSprite or frameImage
 * can show it; otherwise they draw nothing or return null. frameInfo, filled by initFrames, gives
 * each strip its frame count, frame width and frame height, with {-1} marking a single image. Two
 * small helpers switch the current screen and set the small system font.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.Main;

public class ImageCache extends Hashtable {

    public static final Hashtable images = new Hashtable();
    public static final Hashtable frameInfo = new Hashtable();
    public static byte loadState = 0;

    /**
     * Example: entry 229 holds 33 frames of 15 by 15, one for each emoticon code.
     */
    public static void initFrames() {
        frameInfo.put("1", new int[]{11, 16, 25});
        frameInfo.put("2", new int[]{-1});
        frameInfo.put("3", new int[]{-1});
        frameInfo.put("4", new int[]{-1});
        frameInfo.put("7", new int[]{-1});
        frameInfo.put("10", new int[]{5, 35, 35});
        frameInfo.put("11", new int[]{6, 16, 16});
        frameInfo.put("229", new int[]{33, 15, 15});
        frameInfo.put("150", new int[]{-1});
        frameInfo.put("151", new int[]{-1});
        frameInfo.put("192", new int[]{2, 11, 12});
        frameInfo.put("210", new int[]{-1});
        frameInfo.put("800", new int[]{-1});
        frameInfo.put("801", new int[]{-1});
        frameInfo.put("809", new int[]{7, 5, 5});
        frameInfo.put("819", new int[]{10, 5, 10});
    }

    public static final void unloadImage(String id) {
        images.remove(id);
        System.gc();
    }

    /**
     * Tries the bundled resource "/id.png" first, then bytes from QueryParser.readBytes. Returns
     * false if neither yields an image.
     */
    public static final boolean loadImage(String id) {
        if (images.get(id) != null) {
            return true;
        } else {
            byte[] data;
            Image img;
            try {
                img = Image.createImage("/" + id + ".png");
                if (img != null) {
                    images.put(id, img);
                    return true;
                }
            } catch (Exception e) {
            }

            data = QueryParser.readBytes(id);
            if (data != null) {
                try {
                    img = Image.createImage(data, 0, data.length);
                    if (img != null) {
                        images.put(id, img);
                        return true;
                    }
                } catch (Exception e) {
                    return false;
                }
            }

            return false;
        }
    }

    /**
     * Clips to one frame cell and shifts the strip left by width times (frame - 1), so frame 1 is
     * the leftmost; sprite 229 frame 4 shifts 45 pixels. With a bottom-left anchor the clip rises
     * above y. A frame above the count, or an id without frame data, draws nothing.
     */
    public static final void drawSprite(Graphics g, int id, int frame, int x, int y, int anchor) {
        Image img = (Image) images.get(id + "");
        if (img != null) {
            if (frame == -1) {
                g.drawImage(img, x, y, anchor);
                return;
            }

            int[] info = (int[]) frameInfo.get(id + "");
            if (info != null && info[0] != -1) {
                if ((anchor & Graphics.BOTTOM) != 0 && (anchor & Graphics.LEFT) != 0) {
                    g.setClip(x, y - info[2], info[1], info[2]);
                } else {
                    g.setClip(x, y, info[1], info[2]);
                }

                if (info[0] >= frame) {
                    g.drawImage(img, x - info[1] * (frame - 1), y, anchor);
                }

                // Resets the clip to a fixed 300 by 300 area, not to the caller's previous clip.
                g.setClip(0, 0, 300, 300);
            }
        }

    }

    /**
     * Draws one frame into a new image of the frame's size and returns an immutable copy. Frame -1
     * returns the cached whole image, and an uncached id gives null.
     */
    public static final Image frameImage(String id, int frame) {
        if (frame == -1) {
            Image img = (Image) images.get(id);
            if (img != null) {
                return img;
            }
        } else {
            int[] info = (int[]) frameInfo.get(id);
            if (info != null) {
                Image newImg = Image.createImage(info[1], info[2]);
                Graphics ng = newImg.getGraphics();
                Image src = (Image) images.get(id);
                if (src != null) {
                    ng.drawImage(src, info[1] * (1 - frame), 0, Graphics.TOP | Graphics.LEFT);
                    return Image.createImage(newImg);
                }
            }
        }

        return null;
    }

    /**
     * Changes the display only for a non-null screen that is not already current.
     */
    public static final void switchScreen(Main mid, Canvas screen) {
        Displayable current = Main.display.getCurrent();
        if (screen != null && screen != current) {
            Main.display.setCurrent(screen);
        }

    }

    public static final void applyFont(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }
}
