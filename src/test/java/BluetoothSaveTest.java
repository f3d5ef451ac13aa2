import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * A link game left through the host's in-game Main menu is kept in the host's record store; when
 * the phone hosts again, the phone that joins receives that game (commands 23, 22, 23) and the
 * host deals no new one.
 */
public class BluetoothSaveTest {
   @Test
   public void theJoiningPhoneReceivesTheKeptGame() throws Exception {
      BluetoothGameTest.link();
      GameScreen game = BluetoothGameTest.game;
      // the other phone's name, as its command 1 brings it
      GameScreen.opponentName = "Anna";
      // Copied before the game is left, so the assertions compare with the table as it stood when
      // it was saved.
      int[][] cards = SaveRestoreTest.copy(game.pieces);
      SaveRestoreTest.toMainMenu(game);
      // as after a restart, the game is only in the record store
      Arrays.fill(GameScreen.saveBuffer, (byte)0);

      // host again: this phone's radio, then "Host Bluetooth game"
      BluetoothLink host = BluetoothLinkTest.newLink(true);
      BluetoothLinkTest.waitFor("the host to accept", () -> host.accepting);
      GameScreen.link = host;
      while(game.mainMenu.ids[game.mainMenu.selected] != 3) {
         Phone.press(Canvas.KEY_NUM8);
         Thread.sleep(100L);
      }
      Phone.press(Canvas.KEY_NUM5);

      // the other phone joins, answers the handshake (127) and puts the blocks of command 22 together until 23, 1
      BluetoothLink peer = BluetoothLinkTest.newLink(false);
      BluetoothLinkTest.waitFor("both ends connected", () -> host.connected && peer.connected);
      Arrays.fill(peer.sendBuffer, (byte)127);
      byte[] received = new byte[GameScreen.saveBufferSize];
      boolean end = false;
      for(long stop = System.currentTimeMillis() + 30000L; !end && System.currentTimeMillis() < stop; ) {
         // Cleared before each wait, so every pass reads a receive buffer from a new exchange.
         peer.responded = false;
         BluetoothLinkTest.waitFor("an exchange", () -> peer.responded);
         byte[] b = peer.receiveBuffer;
         // Each block is a command byte, two offset bytes and a length byte, then its payload; a
         // command byte of 0 or below, or of 120 and up, ends the buffer.
         for(int p = 0, n; p + 3 < b.length && b[p] > 0 && b[p] < 120; p += 4 + n) {
            // Only commands up to 4 and command 22 carry a payload; after any other command the
            // next block starts 4 bytes on.
            n = b[p] <= 4 || b[p] == 22 ? b[p + 3] & 255 : 0;
            if(b[p] == 22) {
               // The offset is high byte first: bytes 1 and 2 give 1 * 256 + 2 = 258.
               System.arraycopy(b, p + 4, received, (b[p + 1] & 255) * 256 + (b[p + 2] & 255), n);
            }
            end |= b[p] == 23 && b[p + 1] == 1;
         }
      }
      // suit, rank, place and the place it goes to of each card, as encodeState writes them from byte 24
      for(int r = 0; r <= 3; r++) {
         for(int i = 0; i < cards[r].length; i++) {
            // A card's rows lie side by side, 2 bytes each: with a columnCount of 10, card 2, row
            // 1 sits at 24 + 21 * 2 = 66.
            int at = 24 + (i * game.columnCount + r) * 2;
            assertEquals("received: card " + i + ", row " + r, cards[r][i], GameScreen.toShort(received[at], received[at + 1]));
         }
         assertArrayEquals("shown here: row " + r, cards[r], game.pieces[r]);
      }
   }
}
