/*
 * Calls private GameScreen methods through reflection on a table written straight into the game's
 * card rows, with no keys pressed. The game starts once and is held hidden; before each test every
 * card returns to the deck, so a test lays out only the cards it needs and sets the counters the
 * rule reads.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the game rests on, asked of the real GameScreen on a table laid out by hand. */
public class RulesTest {
   static GameScreen g;
   /**
    * Place numbers as row 2 of the card table holds them.
    */
   static final int HAND = 1, COMPUTER = 2, DECK = 4, TABLE = 7;

   @BeforeClass
   public static void dealt() throws Exception {
      g = Phone.startGameVsComputer();
   }

   /** All 36 cards in the deck, card i of suit i / 9 and rank i % 9; the last, a 6 of suit 3, is the trump. */
   @Before
   public void deck() {
      for(int i = 0; i < 36; i++) {
         put(i, DECK, DECK);
      }
      // Card 35 would be rank 8 by its index; its rank is set to 0, so the trump turned up is the
      // lowest card of suit 3, and the tests treat every card of suit 3 as a trump.
      g.trumpCard = 35;
      g.pieces[1][35] = 0;
      count();
   }

   static int card(int suit, int rank) {
      return suit * 9 + rank;
   }

   /**
    * Rows 2 and 3 get the same place, so the card stands still rather than moving between them;
    * row 8 records who laid it, which the rules read to tell attacking cards (HAND here) from
    * beating ones (COMPUTER).
    */
   static void put(int card, int place, int from) {
      g.pieces[0][card] = card / 9;
      g.pieces[1][card] = card % 9;
      g.pieces[2][card] = place;
      g.pieces[3][card] = place;
      g.pieces[8][card] = from;
   }

   static void count() {
      java.util.Arrays.fill(g.counts, 0);
      for(int i = 0; i < 36; i++) {
         g.counts[g.pieces[2][i]]++;
      }
   }

   /**
    * Takes the first declared method matching the name and parameter count, private or not; invoke
    * unboxes the arguments, so card(1, 5) = 14 reaches an int parameter.
    */
   static Object call(String name, Object... args) throws Exception {
      for(Method m : GameScreen.class.getDeclaredMethods()) {
         if(m.getName().equals(name) && m.getParameterTypes().length == args.length) {
            m.setAccessible(true);
            return m.invoke(g, args);
         }
      }
      throw new NoSuchMethodException(name);
   }

   static boolean beats(int card) throws Exception {
      return ((Boolean)call("beatsLastCard", card)).booleanValue();
   }

   @Test
   public void whatBeatsWhat() throws Exception {
      g.turn = HAND;
      put(card(1, 3), TABLE, COMPUTER);
      assertTrue("a higher card of the suit", beats(card(1, 5)));
      assertFalse("a lower card of the suit", beats(card(1, 2)));
      assertFalse("a card of another suit", beats(card(2, 8)));
      assertTrue("a trump", beats(card(3, 1)));
      // A trump now lies on the table too, and the assertions below expect it to be the card to
      // beat.
      put(card(3, 4), TABLE, COMPUTER);
      assertFalse("a lower trump on a trump", beats(card(3, 2)));
      assertTrue("a higher trump on a trump", beats(card(3, 6)));
   }

   @Test
   public void whatMayBeThrownIn() throws Exception {
      assertTrue("any card opens the attack", ((Boolean)call("mayAttackWith", card(0, 2))).booleanValue());
      put(card(1, 3), TABLE, HAND);
      put(card(1, 5), TABLE, COMPUTER);
      assertTrue("a rank of an attacking card", ((Boolean)call("mayAttackWith", card(2, 3))).booleanValue());
      assertTrue("a rank of a beating card", ((Boolean)call("mayAttackWith", card(0, 5))).booleanValue());
      assertFalse("a rank not on the table", ((Boolean)call("mayAttackWith", card(0, 4))).booleanValue());
   }

   @Test
   public void theLimitOfCardsOnTheTable() throws Exception {
      g.turn = HAND;
      GameScreen.attacker = HAND;
      GameScreen.defender = COMPUTER;
      g.counts[HAND] = 6;
      g.counts[COMPUTER] = 6;
      g.roundNumber = 0;
      g.attackCards = 4;
      assertTrue("a fifth card in the first round", ((Boolean)call("mayAttackMore")).booleanValue());
      g.attackCards = 5;
      assertFalse("no sixth card in the first round", ((Boolean)call("mayAttackMore")).booleanValue());
      g.roundNumber = 1;
      assertTrue("a sixth card in a later round", ((Boolean)call("mayAttackMore")).booleanValue());
      g.turn = COMPUTER;
      g.attackCards = 6;
      assertFalse("no seventh card from the computer", ((Boolean)call("mayAttackMore")).booleanValue());
      g.attackCards = 1;
      g.counts[COMPUTER] = 0;
      assertFalse("nothing more when the defender has no cards", ((Boolean)call("mayAttackMore")).booleanValue());
   }

   @Test
   public void theRefillStartsWithTheAttacker() throws Exception {
      // five cards in each hand, the trump alone in the deck, the rest beaten
      for(int i = 0; i < 35; i++) {
         // Cards 0 to 4 go to the hand, 9 to 13 to the computer and the rest up to 34 to place 0,
         // so count leaves card 35 alone in the deck.
         put(i, i < 5 ? HAND : i >= 9 && i < 14 ? COMPUTER : 0, TABLE);
      }
      count();
      g.turn = HAND;
      GameScreen.attacker = HAND;
      GameScreen.defender = COMPUTER;
      call("refillHands", true);
      assertEquals("the last card of the deck goes to the player who attacked", HAND, g.pieces[3][35]);
   }
}
