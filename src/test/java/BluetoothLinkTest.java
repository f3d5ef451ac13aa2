import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.intel.bluetooth.EmulatorTestsHelper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A hosting link and a joining link on BlueCove's emulated radio, both in this JVM, swap their buffers. */
public class BluetoothLinkTest {
   @BeforeClass
   public static void radio() {
      EmulatorTestsHelper.startInProcessServer();
   }

   @AfterClass
   public static void radioOff() {
      // Stops the in-process radio after all tests of this class.
      EmulatorTestsHelper.stopInProcessServer();
   }

   /**
    * Runs a link's worker on a thread with a radio of its own (BlueCove's thread-local stacks are
    * not inherited by the thread start() would make, so the worker is run on the stack's thread).
    */
   static BluetoothLink newLink(boolean server) throws Exception {
      BluetoothLink link = new BluetoothLink(48);
      link.serverMode = server;
      // Set before the worker runs, since start() is not used.
      link.running = true;
      EmulatorTestsHelper.runNewEmulatorStack(link);
      return link;
   }

   static void waitFor(String what, java.util.function.BooleanSupplier c) throws InterruptedException {
      // Fails after 30 seconds, polling every 20 ms.
      long end = System.currentTimeMillis() + 30000L;
      while(!c.getAsBoolean()) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         Thread.sleep(20L);
      }
   }

   @Test
   public void hostAndJoinSwapBuffers() throws Exception {
      BluetoothLink host = newLink(true);
      waitFor("the host to accept", () -> host.accepting);
      BluetoothLink client = newLink(false);
      waitFor("both ends connected", () -> host.connected && client.connected);
      assertEquals(1, host.status);
      assertEquals(1, client.status);
      // the first exchange (of empty buffers) is over before the buffers are written
      waitFor("the first exchange", () -> host.responded && client.responded);
      host.sendBuffer[0] = 45;
      host.sendBuffer[1] = 7;
      client.sendBuffer[0] = 43;
      client.sendBuffer[1] = 9;
      // each end makes one exchange, then waits until the game has read it (responded cleared)
      host.responded = false;
      client.responded = false;
      waitFor("the buffers to cross", () -> client.receiveBuffer[0] == 45 && host.receiveBuffer[0] == 43);
      assertEquals(7, client.receiveBuffer[1]);
      assertEquals(9, host.receiveBuffer[1]);
      host.cancel();
      // The client makes one more exchange and then notices the host is gone.
      client.responded = false;
      waitFor("the client to see the link drop", () -> !client.connected);
      client.cancel();
   }
}
