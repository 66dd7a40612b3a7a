/*
 * Full-screen 128 by 128 canvas with two views chosen by menuShown: a loading view with a message,
 * an animated progress bar and paged text from GameClient.pages, and a five-entry menu drawn from
 * cached sprites. showMessage sets the message, makes this canvas current and starts run on a
 * thread that repaints every 50 ms while the canvas is shown. showCover loads the menu images and
 * shows the menu, and keyPressed moves the cursor, hands the chosen entry to the Main instance and
 * clears menuShown. State sits in static fields, so all instances share it.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.Main;

public class SplashCanvas extends FullCanvas implements Runnable {
  public String message = "";
  public Main mainApp = null;
  public static boolean threadRunning = false;
  public static int progress = 0;
  public static boolean needsRepaint = false;
  public static boolean menuShown = false;
  public static byte menuIndex = 0;
  public static byte drawMode = Graphics.HCENTER | Graphics.VCENTER;
  public static int menuTop = 32;
  public static int cursorX = 70;
  public static int menuSpacing = 19;
  public static boolean scrollToEnd = false;
  public static byte charWidth = 0;
  public static byte screenState = 0;

  public void paint(Graphics g) {
    try {
      if (!menuShown) {
        // Frame, banner, message and page text are drawn only when needsRepaint is set; the bar
        // below is drawn on every paint, so run's repaints redraw just the bar.
        if (needsRepaint) {
			g.setColor(0,0,0);
			g.fillRect(0,0,128,128);
			g.setColor(0,128,128);
			g.fillRect(1,1,126,126);
			g.setColor(0,0,0);
			g.drawString("【示例坊】网络精品",64,2,Graphics.TOP | Graphics.HCENTER);
			g.setColor(255,0,0);
			g.drawString(this.message, 64, 33, Graphics.TOP | Graphics.HCENTER);
            if (GameClient.pages != null) if (GameClient.pages.size() >= 1) {
				if (GameClient.pageIndex < GameClient.pages.size()) {
					// scrollToEnd pins the view to the last page.
					if (scrollToEnd) GameClient.pageIndex = GameClient.pages.size() - 1;
					String[] w = (String[]) GameClient.pages.elementAt(GameClient.pageIndex);
					g.setColor(255, 255, 255);
					Font f = g.getFont();
					charWidth = (byte) f.charWidth('移');
					for (int y = 50, x = 5, i = 0; y < 118; y += 16, x = 5) {
						while ((x < (128 - charWidth)) && (i < w[2].length())) {
							char ch = w[2].charAt(i);
							g.drawString("" + ch, x, y, Graphics.TOP | Graphics.LEFT);
							x += f.charWidth(ch);
							i++;
						}
						if (i >= w[2].length())
							break;
					}
				}
            }
        }
        g.setColor(0, 0, 0);
        g.fillRect(10, 20, 108, 10);
        g.setColor(255, 255, 255);
        g.fillRect(11, 21, 106, 8);
        g.setColor(255, 0, 0);
        g.fillRect(12, 22, progress < 108 ? progress : 104, 6);
        // The bar grows one pixel per paint and restarts after 105, so at 50 ms a frame it loops
        // about every five seconds.
        if ((++progress) >= 106) {
          progress = 0;
        }
        needsRepaint = false;
      } else {
        if (screenState == 0) {
		  ImageCache.drawSprite(g, 8, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
          if (screenState == 1) {
            ImageCache.drawSprite(g, 13, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
          } else {
            ImageCache.drawSprite(g, 7, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
            // The cursor sits at y = menuTop + menuSpacing * menuIndex; entry 2 is at 32 + 19 * 2
            // = 70.
            ImageCache.drawSprite(g, 192, 2, cursorX, menuTop+menuSpacing*menuIndex, Graphics.TOP | Graphics.LEFT);
          // With no pages, sprite 4 covers entries 0 and 1, and a notice is drawn twice one pixel
          // apart to give a shadow.
          if (GameClient.pages == null) {
            ImageCache.drawSprite(g, 4, -1, cursorX+25, (menuTop+menuSpacing*0)-1, Graphics.TOP | Graphics.LEFT);
            ImageCache.drawSprite(g, 4, -1, cursorX+25, (menuTop+menuSpacing*1)-1, Graphics.TOP | Graphics.LEFT);
          	g.setColor(255, 255, 255);
			g.drawString("...正在连接服务器...", Main.screenWidth / 2, Main.screenHeight / 2 + 5, Graphics.BOTTOM | Graphics.HCENTER);
			g.setColor(255, 0, 0);
			g.drawString("...正在连接服务器...", Main.screenWidth / 2 - 1, Main.screenHeight / 2 + 4, Graphics.BOTTOM | Graphics.HCENTER);
				}
          g.setColor(255, 255, 255);
          g.drawString("1.3", 34, 114, Graphics.TOP | Graphics.LEFT);
          g.drawString("--俄罗斯", 30, 25, Graphics.TOP | Graphics.LEFT);
          }
        }
      }
    } catch (Exception e) {
    }
  }

  public SplashCanvas(Main main) {
    if (main != null) {
      mainApp = main;
    }
  }

  public void showCover() {
    try {
      mainApp.clearResources();
      menuShown = true;
      screenState = 2;
      if (screenState == 0) {
        mainApp.loadResource("8");
		ImageCache.switchScreen(mainApp, this);
		this.repaint();
		this.serviceRepaints();
        Thread.sleep(2500);
        mainApp.unloadResource("8");
        screenState+=1;
        mainApp.loadResource("13");
		this.repaint();
		this.serviceRepaints();
        Thread.sleep(2500);
        mainApp.unloadResource("13");
        screenState+=1;
      }
      // Puts the cursor on the first entry and loads images 7, 192 and 4, which the menu branch of
      // paint draws; any exception is swallowed.
      menuIndex = 0;
      mainApp.loadResource("7");
      mainApp.loadResource("192");
      mainApp.loadResource("4");
      Main.display.setCurrent(this);
      this.repaint();
      this.serviceRepaints();
      Main.screenName = "cover";
    } catch (Exception e) {
    }
  }

  public void showMessage(String m) {
    progress = 0;
    mainApp.stopMusic();
    message = m;
    needsRepaint = true;
    this.repaint();
    Main.display.setCurrent(this);
    this.serviceRepaints();
    // At most one animation thread is started here; run clears threadRunning once the canvas is
    // hidden.
    if (!threadRunning) {
      threadRunning = true;
      new Thread(this).start();
    }
  }

  protected void keyPressed(int kc) {
    // Keys act only on the menu once screenState is past 0; UP and DOWN wrap across entries 0 to
    // 4.
    if (menuShown) if (screenState != 0) {
      switch (this.getGameAction(kc)) {
        case Canvas.UP: {
            menuIndex -= 1;
            if (menuIndex < 0) {
              menuIndex = 4;
            }
            this.repaint();
			this.serviceRepaints();
            break;
          }
        case Canvas.DOWN: {
            menuIndex += 1;
            if (menuIndex > 4) {
              menuIndex = 0;
            }
            this.repaint();
			this.serviceRepaints();
            break;
          }
        case Canvas.FIRE: {
            // With no pages, entries 0 and 1, which call joinTable and watchTable, do nothing,
            // matching the sprites that cover them in paint.
            if (GameClient.pages == null) {
              if (menuIndex < 2)
                break;
            }
            mainApp.unloadResource("7");
            mainApp.unloadResource("192");
            System.gc();
            if (menuIndex == 0) {
              mainApp.joinTable();
            } else if (menuIndex == 1) {
              mainApp.watchTable();
            } else if (menuIndex == 2) {
              mainApp.reconnect();
            } else if (menuIndex == 3) {
              mainApp.showHelp();
            } else if (menuIndex == 4) {
              mainApp.exitGame();
            }
            // Later paints draw the loading view.
            menuShown = false;
            break;
          }
      }
    }
  }

  public void requestRepaint() {
    needsRepaint = true;
    this.repaint();
    this.serviceRepaints();
  }

  public void run() {
    try {
      // Waits for the canvas to be shown, because the loop below ends once it is hidden.
      while (!this.isShown()) {
        Thread.yield();
      }
      while (threadRunning) {
        if (!this.isShown()) {
          threadRunning = false;
        }
        this.repaint();
        this.serviceRepaints();
        Thread.sleep(50);
      }
	  // Each time the thread ends, the next page is selected, wrapping to the first.
	  GameClient.pageIndex++;
	  if (GameClient.pages != null) if (GameClient.pageIndex >= GameClient.pages.size())
					GameClient.pageIndex = 0;
    } catch (Exception e) {
    }
  }

  protected void showNotify() {
    // Restarts the animation when the canvas is shown again and forces a full redraw.
    if (!threadRunning) {
      threadRunning = true;
      needsRepaint = true;
      new Thread(this).start();
    }
  }
}
