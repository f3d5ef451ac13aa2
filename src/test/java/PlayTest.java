import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Sound and vibration, hints, touch, pause/resume and exit, through the real MIDlet in one game
 * (the tests run in name order; the last one exits the MIDlet).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
   /**
    * Incremented on the emulator's thread and read on the test's.
    */
   static volatile int vibrations;

   /** Counts Display.vibrate calls: MicroEmulator hands them to its Device, which is wrapped here. */
   static void countVibrations() {
      final Device device = DeviceFactory.getDevice();
      // Already wrapped: a second proxy would count each vibration twice.
      if(Proxy.isProxyClass(device.getClass())) {
         return;
      }
      DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[]{Device.class}, (p, m, args) -> {
         if(m.getName().equals("vibrate")) {
            vibrations++;
         }
         // Every call, vibrate included, still reaches the wrapped device.
         return m.invoke(device, args);
      }));
   }

   /** A game against the computer, dealt and running (not hidden). */
   static GameScreen playing() throws Exception {
      // The tests share one game in name order; a new one is dealt only when none is running.
      if(NET_Lizard.game == null || GameScreen.inMainMenu) {
         Phone.startGameVsComputer();
      }
      GameScreen g = NET_Lizard.game;
      // Undoes the hideNotify of startGameVsComputer, so the game moves again.
      g.showNotify();
      countVibrations();
      return g;
   }

   static void tap(GameScreen g, int x, int y) throws InterruptedException {
      g.pointerPressed(x, y);
      Thread.sleep(60L);
      g.pointerReleased(x, y);
      Thread.sleep(300L);
   }

   /** Taps along the player's hand row until a card leaves the hand or the table changes. */
   static boolean tapACard(GameScreen g) throws InterruptedException {
      // Two sweeps along the row: on a 208-pixel screen the first taps x = 5, 17 … 197, the
      // second, through x % 208, x = 1, 13 … 205, 4 pixels further left.
      for(int x = 5; x < 2 * g.screenWidth; x += 12) {
         Phone.waitFor("the move", () -> g.canInput);
         Thread.sleep(300L);
         int hand = g.counts[1];
         tap(g, x % g.screenWidth, 183);
         // Only a card leaving the hand counts as success.
         if(g.counts[1] < hand) {
            return true;
         }
      }
      return false;
   }

   static void openMenuAt(GameScreen g, int item) throws InterruptedException {
      if(!g.menuOpen) {
         Phone.press(Canvas.KEY_POUND);
      }
      Phone.waitFor("the in-game menu", () -> g.menuOpen);
      StringBuffer seen = new StringBuffer();
      // Items below 5 are reached moving down (8), the others moving up (2); 24 presses bound the
      // search, and the indices seen go into the failure message.
      for(int i = 0; i < 24 && g.selectedMenuItem != item; i++) {
         Phone.press(item < 5 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
         Thread.sleep(80L);
         seen.append(g.selectedMenuItem).append(' ');
      }
      assertEquals(seen.toString(), item, g.selectedMenuItem);
   }

   @Test
   public void a_soundAndVibration() throws Exception {
      AppResources.soundEnabled = true;
      AppResources.vibrationEnabled = true;
      // the sound worker, started before anything is queued, plays nothing
      Phone.startToMenu();
      SoundPlayer.start();
      Thread.sleep(200L);
      assertEquals("no track queued, none played", -1, SoundPlayer.currentTrack);
      GameScreen g = playing();
      // a card put on the table queues track 0; the tap on it vibrates (the table is taken while
      // no card beats the computer's)
      for(int takes = 0; !tapACard(g); takes++) {
         assertTrue("a card tapped onto the table", takes < 5);
         Phone.press(Canvas.KEY_NUM8);
      }
      Phone.waitFor("track 0 played", () -> SoundPlayer.players != null && SoundPlayer.currentTrack == 0);
      Phone.waitFor("a vibration", () -> vibrations > 0);
      // sound off from the in-game menu stops it
      openMenuAt(g, 1);
      Phone.press(Canvas.KEY_NUM5);
      Phone.waitFor("sound off and its players closed", () -> !AppResources.soundEnabled && SoundPlayer.players == null);
      // With sound off, a queued track opens no players.
      GameScreen.playSound(0);
      Thread.sleep(200L);
      assertNull(SoundPlayer.players);
      // The same item again turns sound back on.
      Phone.press(Canvas.KEY_NUM5);
      Phone.waitFor("sound on", () -> AppResources.soundEnabled);
      // vibration off, kept in the record store
      openMenuAt(g, 2);
      Phone.press(Canvas.KEY_NUM5);
      Phone.waitFor("vibration off", () -> !AppResources.vibrationEnabled);
      RecordStore store = RecordStore.openRecordStore(GameScreen.recordStoreName, false);
      // Bit value 4 of the SETTINGS byte in record 1 holds the vibration switch; 0 there means
      // off.
      assertEquals("the switch is kept", 0, store.getRecord(1)[AppResources.SETTINGS] & 4);
      store.closeRecordStore();
      Phone.press(Canvas.KEY_POUND);
      Phone.waitFor("the menu closed", () -> !g.menuOpen);
      // taps along the hand move the cursor from card to card, and no longer vibrate
      Phone.waitFor("input", () -> g.canInput);
      int before = vibrations;
      SoundPlayer.vibrateUntil = 0L;
      int first = g.selectedIndex;
      // Stops at the first tap that moves the cursor.
      for(int x = 5; x < g.screenWidth && g.selectedIndex == first; x += 12) {
         tap(g, x, 183);
      }
      assertTrue("a tap on a card", g.selectedIndex != first);
      assertEquals(before, vibrations);
   }

   @Test
   public void b_hintShownAndDismissed() throws Exception {
      GameScreen g = playing();
      GameScreen.remarksOn = true;
      // every remark's chance made certain (the tlkm table's third row)
      for(int k = 0; k < g.remarkTable[2].length; k++) {
         g.remarkTable[2][k] = 100;
      }
      long end = System.currentTimeMillis() + 30000L;
      // play on with single keys until a remark comes up: taking the table shows one, and so does
      // the computer's take
      while(g.popupImage == null && System.currentTimeMillis() < end) {
         Phone.waitFor("input", () -> g.canInput);
         // Defending, the player takes the table (8); attacking, it fires on the card in focus
         // (5), gives a remark 1.5 s to come up, then ends the attack (2).
         if(g.turn == 1 && !g.attacking) {
            Phone.press(Canvas.KEY_NUM8);
         } else if(g.turn == 1) {
            Phone.press(Canvas.KEY_NUM5);
            Thread.sleep(1500L);
            if(g.popupImage == null) {
               Phone.press(Canvas.KEY_NUM2);
            }
         }
         Thread.sleep(300L);
      }
      assertNotNull("a remark shown", g.popupImage);
      // 6 dismisses the remark.
      Phone.press(Canvas.KEY_NUM6);
      Phone.waitFor("the remark dismissed", () -> g.popupImage == null);
   }

   /** A new game from the in-game menu (on the second press): hidden while the deal runs, nothing moves; shown again, the deal goes on. */
   @Test
   public void c_nothingMovesWhileHiddenAndTheGameGoesOnWhenShown() throws Exception {
      GameScreen g = playing();
      // a new game asks twice: the first press only arms it
      openMenuAt(g, 8);
      // A copy, so the place row can be compared after the first press.
      int[] table = (int[]) g.pieces[2].clone();
      Phone.press(Canvas.KEY_NUM5);
      Phone.waitFor("the new game armed", () -> g.confirmPending);
      assertTrue("the menu stays open", g.menuOpen);
      assertArrayEquals("nothing dealt yet", table, g.pieces[2]);
      Phone.press(Canvas.KEY_NUM5);
      // Row 2 is a card's place and row 3 the place it goes to: any difference is a card on its
      // way.
      Phone.waitFor("a card of the deal on its way", () -> {
         for(int i = 0; g.pieces != null && i < g.pieces[2].length; i++) {
            if(g.pieces[2][i] != g.pieces[3][i]) {
               return true;
            }
         }
         return false;
      });
      g.hideNotify();
      // Neither hiding nor the MIDlet's pause and resume may move a card.
      NET_Lizard.midlet.pauseApp();
      String still = java.util.Arrays.deepToString(g.pieces);
      Thread.sleep(600L);
      NET_Lizard.midlet.startApp();
      assertEquals(still, java.util.Arrays.deepToString(g.pieces));
      g.showNotify();
      Phone.waitFor("the deal over", () -> Phone.dealt(g));
   }

   @Test
   public void d_exitFromTheMenuEndsTheMidlet() throws Exception {
      GameScreen g = playing();
      // Item 10 is Exit; like Main menu (9) and New game (8) it needs a second press.
      openMenuAt(g, 10);
      Phone.press(Canvas.KEY_NUM5);
      Phone.waitFor("the exit item armed", () -> g.confirmPending);
      Phone.press(Canvas.KEY_NUM5);
      Phone.waitFor("the MIDlet ended", () -> NET_Lizard.game == null && NET_Lizard.midlet == null);
      // The game's loop stops with the MIDlet.
      assertFalse(g.running);
   }
}
