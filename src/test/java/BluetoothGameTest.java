import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.Method;
import java.util.Arrays;

import com.intel.bluetooth.EmulatorTestsHelper;
import org.junit.Test;

/**
 * The game in this JVM is linked over BlueCove's emulated radio to a second link that stands in for
 * the other phone: a command the game queues with sendCommand reaches the other end, and a card the
 * other phone deals itself (command 45) moves on this game's table through processLinkData.
 */
public class BluetoothGameTest {
   @Test
   public void commandsCrossTheLink() throws Exception {
      GameScreen game = Phone.startGameVsComputer();
      new org.microemu.bluetooth.BluetoothConnector().registerImplementation(null);
      EmulatorTestsHelper.startInProcessServer();
      BluetoothLink host = BluetoothLinkTest.newLink(true);
      BluetoothLinkTest.waitFor("the host to accept", () -> host.accepting);
      BluetoothLink peer = BluetoothLinkTest.newLink(false);
      BluetoothLinkTest.waitFor("both ends connected", () -> host.connected && peer.connected);
      GameScreen.engine = host;
      GameScreen.fastMode = true;

      // this game queues "countLeft = 3" (command 53); its game loop hands it to the link
      Method send = GameScreen.class.getDeclaredMethod("sendCommand", int.class, int.class, int.class, int.class);
      send.setAccessible(true);
      send.invoke(game, 53, 3, 0, 0);
      BluetoothLinkTest.waitFor("the command at the other end", () -> {
         peer.responded = false;
         return peer.receiveBuffer[0] == 53;
      });
      assertArrayEquals(new byte[]{53, 3, 0, 0}, Arrays.copyOf(peer.receiveBuffer, 4));

      // the other phone deals a deck card to its own hand (1): here it goes to the opponent (2)
      int card = -1;
      for(int i = 0; i < game.scoreTable[2].length && card < 0; ++i) {
         if(game.scoreTable[2][i] == 4 && i != game.currentItem) {
            card = i;
         }
      }
      final int c = card;
      peer.sendBuffer[0] = 45;
      peer.sendBuffer[1] = 1;
      peer.sendBuffer[2] = (byte)game.scoreTable[0][c];
      peer.sendBuffer[3] = (byte)game.scoreTable[1][c];
      peer.responded = false;
      BluetoothLinkTest.waitFor("the card on its way to the opponent", () -> game.scoreTable[3][c] == GameScreen.defaultSpeed || game.scoreTable[2][c] == GameScreen.defaultSpeed);
      peer.sendBuffer[0] = 0;
      GameScreen.fastMode = false;
      host.cancel();
      peer.cancel();
   }
}
