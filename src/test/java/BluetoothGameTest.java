import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Arrays;

import com.intel.bluetooth.EmulatorTestsHelper;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game in this JVM is linked over BlueCove's emulated radio to a second link that stands in for
 * the other phone: a command the game queues with sendCommand reaches the other end, and the other
 * phone's commands are applied here by processLinkData. The tests run in name order: the card the
 * first one deals to the opponent leaves no refill after the take of the second.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothGameTest {
   static GameScreen game;
   static BluetoothLink host;
   static BluetoothLink peer;

   @BeforeClass
   public static void link() throws Exception {
      game = Phone.startGameVsComputer();
      new org.microemu.bluetooth.BluetoothConnector().registerImplementation(null);
      EmulatorTestsHelper.startInProcessServer();
      host = BluetoothLinkTest.newLink(true);
      BluetoothLinkTest.waitFor("the host to accept", () -> host.accepting);
      peer = BluetoothLinkTest.newLink(false);
      BluetoothLinkTest.waitFor("both ends connected", () -> host.connected && peer.connected);
      GameScreen.engine = host;
      GameScreen.fastMode = true;
      // cards move again; in a link game the computer makes no move
      game.showNotify();
   }

   /** The other phone makes one exchange carrying these commands. */
   static void peerSends(int... commands) throws Exception {
      Arrays.fill(peer.sendBuffer, (byte)0);
      for(int i = 0; i < commands.length; i++) {
         peer.sendBuffer[i] = (byte)commands[i];
      }
      peer.responded = false;
      BluetoothLinkTest.waitFor("the exchange", () -> peer.responded);
      Arrays.fill(peer.sendBuffer, (byte)0);
   }

   /** A card lying still in a place (2 the opponent, 4 the deck), not the trump. */
   static int cardIn(int place) {
      for(int i = 0; i < game.scoreTable[2].length; i++) {
         if(game.scoreTable[2][i] == place && game.scoreTable[3][i] == place && i != game.currentItem) {
            return i;
         }
      }
      throw new AssertionError("no card in place " + place);
   }

   @Test
   public void aCardTheOtherPhoneDealsItselfGoesToTheOpponent() throws Exception {
      // the other phone deals a deck card to its own hand (1): here it goes to the opponent (2)
      final int c = cardIn(4);
      peerSends(45, 1, game.scoreTable[0][c], game.scoreTable[1][c]);
      BluetoothLinkTest.waitFor("the card on its way to the opponent", () -> game.scoreTable[3][c] == 2);
   }

   /**
    * The other phone attacked (48) and, after this side said it takes, adds no more cards: it hands
    * the turn back (57, 52) and sends 55. This side takes the table and tells the other phone (50).
    * The other phone's next command waits until the take is over here, so the end of this round
    * (which clears countLeft) does not undo it.
    */
   @Test
   public void theDefenderTakesWhenTheAttackerAddsNoMore() throws Exception {
      final int c = cardIn(2);
      peerSends(59, 0, 0, 0, 48, game.scoreTable[0][c], game.scoreTable[1][c], 0);
      BluetoothLinkTest.waitFor("the attack card on the table", () -> game.scoreTable[2][c] == 7 && game.scoreTable[3][c] == 7);

      peerSends(57, 2, 0, 2, 52, 0, 0, 0, 55, 0, 0, 0);
      BluetoothLinkTest.waitFor("the take", () -> game.scoreTable[3][c] == 1);
      peerSends(53, 5, 0, 0);
      assertArrayEquals("the take told to the other phone", new byte[]{50, 1, 0, 0}, Arrays.copyOf(peer.receiveBuffer, 4));
      BluetoothLinkTest.waitFor("the round over, the card in hand and the other phone's count kept",
            () -> !game.roundOver && game.scoreTable[2][c] == 1 && game.countLeft == 5);
   }

   /** The other phone sends its own name (command 1, 1): here it is the opponent's, shown beside this phone's own. */
   @Test
   public void theOtherPhonesNameIsTheOpponents() throws Exception {
      Method encode = GameScreen.class.getDeclaredMethod("encodeShortArray", short[].class);
      Method shorts = GameScreen.class.getDeclaredMethod("stringToShorts", String.class);
      encode.setAccessible(true);
      shorts.setAccessible(true);
      byte[] name = (byte[])encode.invoke(game, shorts.invoke(game, "Anna"));
      int[] command = new int[4 + name.length];
      command[0] = 1;
      command[1] = 1;
      command[3] = name.length;
      for(int i = 0; i < name.length; i++) {
         command[4 + i] = name[i];
      }
      peerSends(command);
      BluetoothLinkTest.waitFor("the name", () -> "Anna".equals(GameScreen.statusText));
      assertEquals("Player", GameScreen.captionText);
      assertEquals("\"Player\" vs \"Anna\"", String.join(" ", game.helpLines).trim());
   }
}
