import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import com.intel.bluetooth.EmulatorTestsHelper;
import org.microemu.device.ui.EventDispatcher;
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
      // The joining link is made only once the host accepts, so there is a service to find.
      BluetoothLinkTest.waitFor("the host to accept", () -> host.accepting);
      peer = BluetoothLinkTest.newLink(false);
      BluetoothLinkTest.waitFor("both ends connected", () -> host.connected && peer.connected);
      // The game talks through the host end; the peer end stands for the other phone.
      GameScreen.link = host;
      GameScreen.linkGame = true;
      // cards move again; in a link game the computer makes no move
      game.showNotify();
   }

   /** The other phone makes one exchange carrying these commands. */
   static void peerSends(int... commands) throws Exception {
      // Zeroed before and after the exchange, so no leftover byte is read as a command later.
      Arrays.fill(peer.sendBuffer, (byte)0);
      for(int i = 0; i < commands.length; i++) {
         peer.sendBuffer[i] = (byte)commands[i];
      }
      // Clearing responded lets the peer make one exchange. The wait ends when that exchange is
      // over.
      peer.responded = false;
      BluetoothLinkTest.waitFor("the exchange", () -> peer.responded);
      Arrays.fill(peer.sendBuffer, (byte)0);
   }

   /** A card lying still in a place (2 the opponent, 4 the deck), not the trump. */
   static int cardIn(int place) {
      for(int i = 0; i < game.pieces[2].length; i++) {
         // Both place entries agree, so the card is not moving.
         if(game.pieces[2][i] == place && game.pieces[3][i] == place && i != game.trumpCard) {
            return i;
         }
      }
      throw new AssertionError("no card in place " + place);
   }

   @Test
   public void aCardTheOtherPhoneDealsItselfGoesToTheOpponent() throws Exception {
      // the other phone deals a deck card to its own hand (1): here it goes to the opponent (2)
      final int c = cardIn(4);
      // A command takes four bytes: the code, then the card given by its pieces[0] and pieces[1]
      // values.
      peerSends(45, 1, game.pieces[0][c], game.pieces[1][c]);
      BluetoothLinkTest.waitFor("the card on its way to the opponent", () -> game.pieces[3][c] == 2);
   }

   /**
    * The other phone attacked (48) and, after this side said it takes, adds no more cards: it hands
    * the turn back (57, 52) and sends 55. This side takes the table and tells the other phone (50).
    * The other phone's next command waits until the take is over here, so the end of this round
    * (which clears attackCards) does not undo it.
    */
   @Test
   public void theDefenderTakesWhenTheAttackerAddsNoMore() throws Exception {
      final int c = cardIn(2);
      // Two four-byte commands in one exchange: 59, then 48 with the card.
      peerSends(59, 0, 0, 0, 48, game.pieces[0][c], game.pieces[1][c], 0);
      BluetoothLinkTest.waitFor("the attack card on the table", () -> game.pieces[2][c] == 7 && game.pieces[3][c] == 7);

      peerSends(57, 2, 0, 2, 52, 0, 0, 0, 55, 0, 0, 0);
      BluetoothLinkTest.waitFor("the take", () -> game.pieces[3][c] == 1);
      // This extra exchange carries the game's reply (50) back to the other phone.
      peerSends(53, 5, 0, 0);
      assertArrayEquals("the take told to the other phone", new byte[]{50, 1, 0, 0}, Arrays.copyOf(peer.receiveBuffer, 4));
      BluetoothLinkTest.waitFor("the round over, the card in hand and the other phone's count kept",
            () -> !game.roundOver && game.pieces[2][c] == 1 && game.attackCards == 5);
   }

   /**
    * A key on the result screen starts the next game of the link, which waits for the other phone
    * (127). The other phone's name (command 1, 1) may come in the very next exchange, or later,
    * after a key pressed here: either way it is the opponent's in the names line of the opening,
    * and a key then shows the game.
    */
   @Test
   public void theOtherPhonesNameIsTheOpponentsInEveryNextGame() throws Exception {
      Method encode = GameScreen.class.getDeclaredMethod("encodeShortArray", short[].class);
      Method shorts = GameScreen.class.getDeclaredMethod("stringToShorts", String.class);
      encode.setAccessible(true);
      shorts.setAccessible(true);
      // The name is encoded as the game encodes it; reflection is used because these methods are
      // not public.
      byte[] name = (byte[])encode.invoke(game, shorts.invoke(game, "Anna"));
      int[] command = new int[4 + name.length];
      command[0] = 1;
      command[1] = 1;
      // Layout: 1, 1, 0, the byte count, then the name bytes.
      command[3] = name.length;
      for(int i = 0; i < name.length; i++) {
         command[4 + i] = name[i];
      }
      int[] handshake = new int[peer.sendBuffer.length];
      Arrays.fill(handshake, 127);

      nextGame();
      // the name at once, on a screen that draws no more than 20 frames a second, as a phone's does
      EventDispatcher.maxFps = 20;
      try {
         peerSends(handshake);
         peerSends(command);
         opening();
      } finally {
         // Set back to -1 in finally, even when the opening fails.
         EventDispatcher.maxFps = -1;
      }

      nextGame();
      peerSends(handshake);
      // a player who presses on and on while the other phone, slower to start, sends nothing yet
      for(int i = 0; i < 10; i++) {
         game.keyPressed(Canvas.KEY_NUM5);
         game.keyReleased(Canvas.KEY_NUM5);
         // An empty exchange per key: the other phone still sends nothing.
         peerSends();
         Thread.sleep(100L);
      }
      peerSends(command);
      opening();
   }

   /** The result screen is up, and a key there starts the next game, which waits for the other phone. */
   static void nextGame() throws Exception {
      // This forces the finished state that makes a key on the result screen start the next game.
      game.canInput = false;
      game.resultShown = true;
      game.gameFinished = true;
      Phone.press(Canvas.KEY_NUM5);
      BluetoothLinkTest.waitFor("the wait for the other phone", () -> game.linkScreenShown);
   }

   /** The opening shows both names until a key, and then the game. */
   static void opening() throws Exception {
      // The opening's lines are joined with spaces, as wrapping drops the space at each break.
      BluetoothLinkTest.waitFor("the names line", () -> game.openingLines != null && "\"Player\" vs \"Anna\"".equals(String.join(" ", game.openingLines).trim()));
      assertEquals("Anna", GameScreen.opponentName);
      // Presses until the opening closes, at most 10 times.
      for(int keys = 0; keys < 10 && game.openingLines != null; keys++) {
         Phone.press(Canvas.KEY_NUM5);
         Thread.sleep(300L);
      }
      assertNull("the game is shown", game.openingLines);
   }
}
