import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The main menu, painted on the GameScreen canvas, and the drawing statics the game shares.
 * start() runs the menu in the calling thread (the game thread) until a game has been set up
 * (inMainMenu is then false) or the MIDlet exits. Keys reach it through onKeyPressed while
 * GameScreen.inMainMenu is set; 2/8 move, 5/fire selects.
 * Labels: texts[0] the main menu items, texts[3] the option labels and the other captions.
 */
public class MenuScreen {
   static int width;
   static int height;
   static Layout smallFont;
   static Layout boldFont;
   static Layout smallBoldFont;
   static int textColor = 0xFFFFFF;
   static int lineWidth;
   static String ownName;
   static String lastRecordName;
   static boolean overlayEnabled;
   static boolean useAltLevel;

   GameScreen game;
   // The last key pressed (0 when none), whether the menu has used it, and whether it is down.
   int keyCode;
   boolean keyHandled;
   boolean keyHeld;
   // The menu runs while active; redraw asks for one repaint.
   boolean active;
   boolean redraw;
   // 0 main menu, 1 options, 2 the devices found; ids[i] is the texts[0] entry of main item i.
   int page;
   int selected;
   String[] labels;
   int[] ids;

   MenuScreen(GameScreen game) {
      this.game = game;
      // width must already be set when the menu is made. This leaves a 4-pixel margin on each
      // side.
      lineWidth = width - 8;
      // GameScreen.texts must be loaded before the menu is made.
      ownName = GameScreen.texts[3][7];
      // the player's name, sent to the other phone when a link game starts
      GameScreen.playerName = ownName;
      this.reset();
   }

   static void init() {
      reloadFonts();
   }

   static void reloadFonts() {
      smallFont = new Layout(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      boldFont = new Layout(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      smallBoldFont = new Layout(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
   }

   static void clearScreen(Graphics g) {
      g.setClip(0, 0, width, height);
      g.setColor(0);
      g.fillRect(0, 0, width, height);
   }

   // A framed one-line box in the middle of the screen.
   static void drawMessage(Graphics g, String text, boolean clear) {
      if(clear) {
         clearScreen(g);
      }

      int w = boldFont.stringWidth(text) + 8;
      int h = boldFont.getHeight() + 8;
      // The shift binds after the minus, so this is (width - w) / 2. For example, width 176 and w
      // 100 give x 38.
      int x = width - w >> 1;
      int y = height - h >> 1;
      g.setClip(0, 0, width, height);
      g.setColor(0);
      g.fillRect(x, y, w, h);
      g.setColor(textColor);
      // Using w - 1 and h - 1 makes the frame cover exactly the w by h box that was filled.
      g.drawRect(x, y, w - 1, h - 1);
      boldFont.drawString(g, text, width >> 1, y + 4, Graphics.TOP | Graphics.HCENTER);
   }

   // The title caption centred in the band from top to bottom percent of the screen height; plain
   // fills the band first. An empty band draws nothing.
   static void drawTitle(Graphics g, int top, int bottom, boolean plain) {
      // Bands are percentages: height 208 with top 10 and bottom 30 gives y 20 and h 42.
      int y = height * top / 100;
      int h = height * bottom / 100 - y;
      if(h <= 0) {
         return;
      }

      if(plain) {
         g.setColor(0);
         g.fillRect(0, y, width, h);
      }

      g.setColor(textColor);
      boldFont.drawString(g, GameScreen.texts[3][6], width >> 1, y + (h - boldFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
   }

   // Draws text at (cx, y) clipped to the column x..x+w; a highlighted text wider than the column
   // scrolls through it.
   static void drawItemText(Graphics g, Layout l, String text, int x, int clipY, int w, int h, boolean highlighted, int cx, int y, int anchor) {
      // The caller's clip is saved so it can be restored after drawing the column.
      int cx0 = g.getClipX();
      int cy0 = g.getClipY();
      int cw0 = g.getClipWidth();
      int ch0 = g.getClipHeight();
      g.clipRect(x, clipY, w, h);
      int over = l.stringWidth(text) - w;
      if(highlighted && over > 0) {
         // The text moves one pixel every 50 ms and starts again after over + 1 steps. A text 20
         // pixels too wide cycles every 1.05 s.
         l.drawString(g, text, x - (int)(System.currentTimeMillis() / 50L % (over + 1)), y, Graphics.TOP | Graphics.LEFT);
      } else {
         l.drawString(g, text, cx, y, anchor);
      }

      g.setClip(cx0, cy0, cw0, ch0);
   }

   final void reset() {
      this.page = 0;
      this.selected = 0;
      this.keyCode = 0;
      // Starts as handled, so no stale key is acted on.
      this.keyHandled = true;
      this.keyHeld = false;
      this.redraw = true;
   }

   final void onKeyPressed(int key) {
      this.keyCode = key;
      this.keyHeld = true;
      this.keyHandled = false;
   }

   final void onKeyReleased(int key) {
      this.keyHeld = false;
   }

   final void start() {
      this.active = true;
      this.build();
      while(this.active) {
         // a tap on an item (the rows paintMenu draws) selects it and acts as 5
         int h = this.rowHeight();
         for(int i = 0; i < this.labels.length; ++i) {
            // This must match paintMenu's rows: the title takes the first row and item i sits in
            // row i + 1.
            if(GameScreen.isTapIn(4, (height - h * (this.labels.length + 1) >> 1) + h * (i + 1), width - 8, h)) {
               this.selected = i;
               this.onKeyPressed(Canvas.KEY_NUM5);
            }
         }

         if(!this.keyHandled) {
            // Marked before acting, so a key pressed while select() runs, which may wait on the
            // link, stays pending for the next pass.
            this.keyHandled = true;
            int key = this.keyCode;
            this.keyCode = 0;
            if(key == Canvas.KEY_NUM2 || key == -1) {
               // Moving wraps: up from the first item goes to the last, and down from the last
               // goes to the first.
               this.selected = (this.selected + this.labels.length - 1) % this.labels.length;
            } else if(key == Canvas.KEY_NUM8 || key == -2) {
               this.selected = (this.selected + 1) % this.labels.length;
            } else if(key == Canvas.KEY_NUM5 || key == -5 || key == -6) {
               this.select();
            }

            this.redraw = true;
         }

         if(this.redraw) {
            this.redraw = false;
            this.game.repaint();
            // Waits until the frame is painted before sleeping.
            this.game.serviceRepaints();
         }

         sleep();
      }
   }

   private final void select() {
      if(this.page == 1) {
         if(this.selected == 0) {
            AppResources.soundEnabled = !AppResources.soundEnabled;
         } else if(this.selected == 1) {
            AppResources.vibrationEnabled = !AppResources.vibrationEnabled;
         } else if(this.selected == 2) {
            // The difficulty cycles 0..9 and then back to 0.
            AppResources.difficulty = (AppResources.difficulty + 1) % 10;
         } else {
            // The last row returns to the main page.
            this.page = 0;
         }

         // Every option change is stored at once.
         AppResources.commit();
      } else if(this.page == 2) {
         // The last row is the back item and not a device.
         if(this.selected < this.labels.length - 1) {
            GameScreen.link.selectedIndex = this.selected;
            if(this.game.awaitSession()) {
               this.play(true);
               return;
            }
         }

         GameScreen.linkGame = false;
         this.page = 0;
      } else {
         int id = this.ids[this.selected];
         if(id <= 2) {
            // 0: against one computer, 1: against two (extended), 2: continue the saved game, the
            // three-player one (at 1024) when it is the mode last played or the only one saved
            GameScreen.linkGame = false;
            // && binds before ||: this is id 1, or id 2 with a three-player save. When only a
            // two-player game is saved, Continue plays it.
            GameScreen.extended = id == 1 || id == 2 && (AppResources.saveData[1024 + 8] & 1) != 0 && (GameScreen.extended || (AppResources.saveData[8] & 1) == 0);

            // Ids 0 and 1 start a fresh game; 2 continues the saved one.
            this.play(id < 2);
            return;
         }

         if(id == 3) {
            this.prepareLink();
            this.game.startHosting();
            // the link game kept by saveGame goes on once the other phone has joined
            AppResources.mergeSaveData(this.game.linkRecordStoreName, GameScreen.saveBuffer);
            this.game.resumeLinkGame = this.game.hasSaveData();
            if(this.waitLink()) {
               // The game is fresh only when no kept link game was found.
               this.play(!this.game.resumeLinkGame);
               return;
            }

            GameScreen.linkGame = false;
         } else if(id == 4) {
            this.prepareLink();
            // the joining phone plays on what the host sends
            this.game.resumeLinkGame = false;
            if(this.game.startSearch()) {
               this.waitLink();
            }

            // The devices page opens only when the search listed a device. Otherwise the menu
            // drops back without a link game.
            if(GameScreen.link.deviceNames != null && GameScreen.link.deviceNames.length > 0) {
               this.page = 2;
            } else {
               GameScreen.linkGame = false;
            }
         } else if(id == 5) {
            this.page = 1;
            this.selected = 0;
         } else {
            // The remaining id (6, the last item) ends the menu and the game loop.
            this.active = false;
            this.game.running = false;
            NET_Lizard.shutdown();
            return;
         }
      }

      // On the options page the highlight stays on the row just changed.
      if(this.page != 1) {
         this.selected = 0;
      }

      // Rebuilt so the captions show the new values and the new page.
      this.build();
   }

   private final void play(boolean fresh) {
      this.active = false;
      this.game.closeMainMenu();
      this.game.initGame(fresh);
   }

   private final void prepareLink() {
      GameScreen.linkGame = true;
      if(GameScreen.link == null) {
         // One link is made and then reused by every later link game.
         GameScreen.link = new BluetoothLink(GameScreen.packetSize);
      }
   }

   // Repaints while the link worker runs unconnected (hosting or searching); # or the right soft
   // key gives up. Returns whether the link is up.
   private final boolean waitLink() {
      this.keyCode = 0;
      // The loop also ends when the worker stops without connecting.
      while(GameScreen.link.workerActive && !GameScreen.link.connected) {
         if(this.keyCode == Canvas.KEY_POUND || this.keyCode == -7) {
            this.game.releaseSession();
            break;
         }

         this.game.repaint();
         this.game.serviceRepaints();
         sleep();
      }

      // Keys pressed during the wait are not acted on by the menu afterwards.
      this.keyHandled = true;
      return GameScreen.link.connected;
   }

   // Fills labels (and ids) for the page shown.
   private final void build() {
      String[] t = GameScreen.texts[3];
      if(this.page == 1) {
         this.labels = new String[]{t[0] + t[AppResources.soundEnabled ? 3 : 4], t[1] + t[AppResources.vibrationEnabled ? 3 : 4], t[2] + AppResources.difficulty, t[5]};
      } else if(this.page == 2) {
         String[] names = GameScreen.link.deviceNames;
         this.labels = new String[names.length + 1];
         System.arraycopy(names, 0, this.labels, 0, names.length);
         this.labels[names.length] = t[5];
      } else {
         // the saved-game bits of the stored block, two players' at 0 and three players' at 1024
         // (decodeState restores only when it is set)
         boolean saved = ((AppResources.saveData[8] | AppResources.saveData[1024 + 8]) & 1) != 0;
         // Continue (id 2) is listed only when a game is saved. Without one, row 2 carries id 3.
         this.ids = new int[saved ? 7 : 6];
         this.labels = new String[this.ids.length];
         int n = 0;
         for(int i = 0; i < 7; ++i) {
            if(i != 2 || saved) {
               this.ids[n] = i;
               this.labels[n++] = GameScreen.texts[0][i];
            }
         }
      }

      this.redraw = true;
   }

   // The height of a row of the page: the title, then the items, fit on the screen.
   final int rowHeight() {
      int h = boldFont.getHeight() + 4;
      if(h * (this.labels.length + 1) > height) {
         // Rows shrink to fit. For example, font row 24, 8 items and height 160: 9 × 24 = 216 >
         // 160, so each row is 17.
         h = height / (this.labels.length + 1);
      }

      return h;
   }

   final void paintMenu(Graphics g) {
      clearScreen(g);
      String[] items = this.labels;
      int h = this.rowHeight();
      // Centres the title row and the items, as start() assumes for taps.
      int y = height - h * (items.length + 1) >> 1;
      g.setColor(textColor);
      boldFont.drawString(g, GameScreen.texts[3][6], width >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);
      for(int i = 0; i < items.length; ++i) {
         y += h;
         if(i == this.selected) {
            g.setColor(0, 209, 27);
            g.fillRect(4, y, width - 8, h);
         }

         g.setColor(textColor);
         // The text is clipped to a column 2 pixels inside the highlight bar on each side.
         drawItemText(g, boldFont, items[i], 6, 0, width - 12, height, i == this.selected, width >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);
         if(i == this.selected && boldFont.stringWidth(items[i]) > width - 12) {
            // keep the scrolling label moving
            this.redraw = true;
         }
      }
   }

   private static void sleep() {
      try {
         // 33 ms gives about 30 passes a second.
         Thread.sleep(33L);
      } catch (Exception e) {
         ;
      }
   }
}
