/*
 * Plays out text one character at a time over a portrait panel; while the static picking flag is
 * set, it shows a grid of emoticons to insert instead. startTyping loads the text and starts a
 * thread. The thread's run loop reveals one more character every delay milliseconds, blinks a
 * marker while paused and repaints on request. paint draws only the characters revealed since its
 * last call and pauses once the three-line text area fills. Keys change the reveal speed, turn or
 * restart the page, or in picking mode move a selection whose Fire sends a "+code" marker to Main,
 * the same form paint turns into a sprite. Most state is static and shared by the typing thread
 * and the event thread.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.Main;

public class EmoticonPicker extends Canvas implements Runnable {

    // Each entry is a two-character code followed by a two-digit frame number.
    public static final String CODES = ":)01:[02:=03:A04:b05:O06:%07:F08:L09:-10:?11:+12:H13:X14:Q15:*16:G17:D18:<19:@20:_21:!22:P23:B24:(25:<26:827:|28:C29:%30:K31:V32:E33";
    /**
     * The 1-based grid row shown first; the grid scrolls one row at a time.
     */
    public int currentPage = 1;
    /**
     * The 1-based position in CODES of the highlighted entry.
     */
    public int selectedIndex = 1;
    public int columns = 1;
    public int rows = 1;
    public int itemCount = 33;
    public static boolean picking = false;
    public static boolean repaint = false;
    public static boolean finished = false;
    public static Main mid;
    public static String title = "";
    public static String buffer = "";
    public static boolean paused = false;
    /**
     * Characters of the current page already drawn, counted from start. A value of 0 makes paint
     * redraw the background and reset the cursor.
     */
    public static int prevI = 0;
    /**
     * Buffer index where the current page begins; end records where the last full page stopped.
     */
    public static int start = 0;
    public static int end = 0;
    /**
     * Text cursor kept between paints so that each paint continues where the previous one left
     * off.
     */
    public static int x;
    public static int y;
    public static int charsShown = 0;
    public static int portraitFrame = -1;
    /**
     * run toggles this between 211 and -1 while paused, so the page-end marker flashes.
     */
    public static int blinkIcon = -1;
    public static long charTime = 0L;
    public static long blinkTime = 0L;
    /**
     * Milliseconds per revealed character: 100 normally and 30 while Down or Fire is held.
     */
    public static int delay = 100;
    public static Thread typingThread;

    /**
     * Example: ":A" is found at index 12, a multiple of 4, so the digits "04" give 4. A code
     * listed twice, such as ":<", resolves to its first entry.
     */
    public static final int getEmotionId(String s) {
        int idx = CODES.indexOf(s);
        // Only matches at the start of an entry are codes.
        if (idx != -1 && idx % 4 == 0) {
            String id = CODES.substring(idx + 2, idx + 4);
            return Integer.parseInt(id);
        }
        return -1;
    }

    public void paint(Graphics g) {
        if (picking) {
            this.paintGrid(g);
            return;
        }
        int lineGap = 0;
        if (finished) {
            return;
        }
        if (!paused) {
            int i;
            int f;
            // At the start of a page, tile sprite 2 over rows 72, 48, 24 and 0 and columns 0, 46,
            // 92 and 138. Then draw the black frame, the lavender text area, the portrait and the
            // title. The while(true) body runs once.
            if (prevI == 0) {
                int col = 0;
                int row = 72;
                int h = 24;
                while (true) {
                    while (row + h > 0) {
                        for (; col - 46 < 128; col += 46) {
                            ImageCache.drawSprite(g, 2, -1, col, row, Graphics.TOP | Graphics.LEFT);
                        }

                        row -= h;
                        col = 0;
                    }

                    g.setColor(0, 0, 0);
                    g.fillRect(0, 36, 128, 96);
                    g.setColor(230, 230, 250);
                    g.fillRect(1, 37, 126, 58);
                    g.setColor(0, 0, 0);
                    ImageCache.drawSprite(g, 10, portraitFrame + 1, 1, 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(title, 40, 5, Graphics.TOP | Graphics.LEFT);
                    x = 4;
                    y = 40;
                    f = start;
                    break;
                }
            }

            Font font = g.getFont();

            // Resume at prevI. Stop at the revealed count, at the buffer's end, or when the cursor
            // leaves the area. Lines sit at y 40, 57 and 74, and a wrap to 91 exceeds 75.
            for (f = prevI + start; y <= 75 && f < start + charsShown && f < buffer.length(); ++f) {
                char c = buffer.charAt(f);
                // A '+' followed by two characters forming a known code becomes an emoticon frame,
                // raised by 17 minus the font height. All three characters count toward
                // charsShown, but the emoticon appears as soon as the '+' is revealed.
                if (c == '+' && f < buffer.length() - 2) {
                    String code = buffer.substring(f + 1, f + 3);
                    i = getEmotionId(code);
                    if (i != -1) {
                        ImageCache.drawSprite(g, 229, i, x, y - (17 - font.getHeight()), Graphics.TOP | Graphics.LEFT);
                        x += 17;
                        if (x >= Main.screenWidth - 17) {
                            x = 4;
                            y += 17 + lineGap;
                        }

                        // Together with the loop's increment, this skips the '+' and both code
                        // characters.
                        f += 2;
                        continue;
                    }
                }

                g.drawString("" + c, x, y, Graphics.TOP | Graphics.LEFT);
                x += font.charWidth(c);
                if (x >= Main.screenWidth - 17) {
                    x = 4;
                    y += 17 + lineGap;
                }
            }

            prevI = f - start;
            // The whole text is shown. finished ends the run loop and blanks later paints.
            if (f >= buffer.length()) {
                finished = true;
            } else if (y > 75) {
                // Page full: end marks where nextPage resumes, and paused stops the reveal and
                // starts the blink.
                end = f;
                paused = true;
            }
        } else {
            // While paused, clear the marker strip and draw the current blink sprite centered
            // below the text.
            g.setColor(230, 230, 250);
            g.fillRect(1, 90, 126, 5);
            g.setColor(0, 0, 0);
            ImageCache.drawSprite(g, blinkIcon, -1, Main.screenWidth / 2 - 8, 90, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Shows the rows from currentPage through currentPage+rows-1, capped at itemCount. Example: a
     * 128 by 96 screen gives 7 columns and 5 rows, so the first view lists items 1 to 33 (35
     * capped to 33) in 17-pixel cells from (5, 15).
     */
    public void paintGrid(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 128, 96);
        g.setColor(0, 0, 0);
        g.drawString("插入表情", 1, 0, Graphics.LEFT | Graphics.TOP);
        int x = 0;
        int y = 0;
        int i = (this.currentPage - 1) * this.columns + 1;
        int max = (this.currentPage + this.rows - 1) * this.columns;
        int item;
        if (max > this.itemCount) {
            max = this.itemCount;
        }

        for (item = i; item <= max; ++item) {
            String code = CODES.substring((item - 1) * 4 + 2, (item - 1) * 4 + 4);
            int iconId = Integer.parseInt(code);
            ImageCache.drawSprite(g, 229, iconId, 5 + x * 17, 15 + y * 17, Graphics.TOP | Graphics.LEFT);
            if (this.selectedIndex == item) {
                g.setStrokeStyle(1);
                g.drawRect(x * 17 + 4, 14 + y * 17, 17, 17);
                g.setStrokeStyle(0);
            }

            ++x;
            if (x > this.columns - 1) {
                x = 0;
                ++y;
            }
        }

    }

    /**
     * The grid size is how many 17-pixel cells fit the screen.
     */
    public EmoticonPicker(Main mid) {
        charsShown = 0;
        EmoticonPicker.mid = mid;
        this.columns = Main.screenWidth / 17;
        this.rows = Main.screenHeight / 17;
    }

    /**
     * Resets the page state to the start of the text. A thread is created only if none is alive,
     * so a running loop simply picks up the new buffer.
     */
    public void startTyping(String text) {
        buffer = text;
        start = 0;
        charsShown = 0;
        prevI = 0;
        paused = false;
        finished = false;
        if (typingThread == null || !typingThread.isAlive()) {
            typingThread = new Thread(this);
            typingThread.start();
        }

    }

    /**
     * Continues from where the full page stopped; prevI set to 0 makes the next paint redraw the
     * background.
     */
    public void nextPage() {
        start = end;
        charsShown = 0;
        prevI = 0;
        paused = false;
        repaint = true;
    }

    protected void keyPressed(int keyCode) {
        if (picking) {
            switch (this.getGameAction(keyCode)) {
                case Canvas.UP:
                    // Move up one row, undo the move if it leaves the grid, and scroll back a row
                    // if the selection rises above the first visible row.
                    this.selectedIndex -= this.columns;
                    if (this.selectedIndex <= 0) {
                        this.selectedIndex += this.columns;
                    }

                    if ((this.currentPage - 1) * this.columns + 1 > this.selectedIndex) {
                        --this.currentPage;
                    }
                    break;
                case Canvas.LEFT:
                    // With 1-based indexes, index % columns is 1 in the first column and 0 in the
                    // last; with 7 columns, items 8 and 14 are edges.
                    if (this.selectedIndex % this.columns != 1) {
                        --this.selectedIndex;
                    }
                    break;
                case Canvas.RIGHT:
                    if (this.selectedIndex % this.columns != 0 && this.selectedIndex < this.itemCount) {
                        ++this.selectedIndex;
                    }
                    break;
                case Canvas.DOWN:
                    // Move down only if an item exists below, then scroll if the selection passes
                    // the last visible row.
                    if (this.selectedIndex + this.columns <= this.itemCount) {
                        this.selectedIndex += this.columns;
                    }

                    if (this.selectedIndex > this.itemCount) {
                        this.selectedIndex = this.itemCount;
                    }

                    if ((this.currentPage + this.rows - 1) * this.columns < this.selectedIndex) {
                        ++this.currentPage;
                    }
                    break;
                case Canvas.FIRE:
                    String sub = CODES.substring((this.selectedIndex - 1) * 4, (this.selectedIndex - 1) * 4 + 2);
                    // The "+" prefix marks the code so paint draws it as a sprite.
                    mid.insertText("+" + sub);
            }
        } else {
            switch (this.getGameAction(keyCode)) {
                case Canvas.UP:
                    // Restart from the first page; startTyping sets start back to 0.
                    if (start > 0) {
                        this.startTyping(buffer);
                        repaint = true;
                        delay = 100;
                    }
                    break;
                case Canvas.DOWN:
                    // Speed up the reveal, or if the page is full, turn it at normal speed.
                    if (!finished) {
                        delay = 30;
                        if (paused) {
                            this.nextPage();
                            delay = 100;
                        }
                    }
                    break;
                case Canvas.FIRE:
                    if (!finished) {
                        delay = 30;
                    }
            }
        }

        this.repaint();
        this.serviceRepaints();
    }

    protected void keyReleased(int keyCode) {
        switch (this.getGameAction(keyCode)) {
            case Canvas.DOWN:
            case Canvas.FIRE:
                delay = 100;
        }

    }

    /**
     * Busy loop that yields instead of sleeping; it exits once paint sets finished or
     * GameClient.running is false.
     */
    public void run() {
        while (GameClient.running && !finished) {
            // charTime is static and is zero only before the first run, so the timers start once.
            if (charTime == 0L) {
                charTime = System.currentTimeMillis();
                blinkTime = charTime;
                repaint = true;
            }

            if (System.currentTimeMillis() - charTime > delay && !paused) {
                ++charsShown;
                charTime = System.currentTimeMillis();
                repaint = true;
            }

            if (System.currentTimeMillis() - blinkTime > 500L && paused) {
                blinkIcon = blinkIcon == 211 ? -1 : 211;
                blinkTime = System.currentTimeMillis();
                repaint = true;
            }

            if (repaint) {
                repaint = false;
                this.repaint();
                this.serviceRepaints();
            } else {
                Thread.yield();
            }
        }
    }

}
