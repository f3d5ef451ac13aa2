import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** A game against two computers ("Play vs two computers"), on a table laid out by hand and played by the real GameScreen. */
public class ThreePlayerTest {
   static GameScreen g;
   /**
    * Place numbers as row 2 of pieces holds them.
    */
   static final int PILE = 0, HAND = 1, LEFT = 2, RIGHT = 3, TABLE = 7;

   @BeforeClass
   public static void dealt() throws Exception {
      // silent: hiding the game while its thread starts a track could close the players under it
      AppResources.soundEnabled = false;
      g = Phone.startToMenu();
      // RulesTest.put and card then work on this game.
      RulesTest.g = g;
      Phone.press(Canvas.KEY_NUM8);
      // Menu id 1 is the game against two computers.
      Phone.waitFor("the second item", () -> g.mainMenu.ids[g.mainMenu.selected] == 1);
      Phone.press(Canvas.KEY_NUM5);
      // Six cards in the right computer's hand are taken as the deal's end.
      Phone.waitFor("three hands dealt", () -> !GameScreen.inMainMenu && g.canInput && !g.dealing && g.counts[RIGHT] == 6);
   }

   /** The game held still with every card in the beaten pile, the deck empty, hearts trumps. */
   @Before
   public void cleared() throws Exception {
      // Held still while the table is laid out; 300 ms lets the game's thread settle.
      g.hideNotify();
      Thread.sleep(300L);
      for(int i = 0; i < 36; i++) {
         RulesTest.put(i, PILE, PILE);
         g.pieces[9][i] = 0;
         g.pieces[6][i] = g.pieces[4][i];
         g.pieces[7][i] = g.pieces[5][i];
      }
      // card(3, 0) is 27, so suit 3 is trumps.
      g.trumpCard = RulesTest.card(3, 0);
      // All tests share one game, so the round state the last test left behind is reset.
      g.attackCards = 1;
      g.returnTurn = 0;
      g.defenderTakes = false;
      g.throwInOver = false;
      g.bonus = 0;
      g.blocked = false;
      g.roundOver = false;
      g.throwInOfferOpen = true;
      g.popupImage = null;
   }

   /**
    * Recounts the places from row 2, sets the turn and the roles, then lets the game run again.
    */
   static void play(int turn, int attacker, int defender, boolean attacking) {
      java.util.Arrays.fill(g.counts, 0);
      for(int i = 0; i < 36; i++) {
         g.counts[g.pieces[2][i]]++;
      }
      g.turn = turn;
      // The turn's owner is taken as the round's leader; a test may set another one after the
      // call.
      g.roundLeader = turn;
      GameScreen.attacker = attacker;
      GameScreen.defender = defender;
      g.attacking = attacking;
      g.showNotify();
   }

   /**
    * The right computer attacked the player with the 6 of spades; the left one holds a 6 too.
    * Nobody beats it for the player; the player beats it by keys (and whatever is added), and the
    * player, who beat the attack off, leads the next round.
    */
   @Test
   public void theDefenderWhoBeatTheAttackOffLeadsNext() throws Exception {
      // Suit 0, rank 0: the 6 of spades, come from the right computer.
      RulesTest.put(RulesTest.card(0, 0), TABLE, RIGHT);
      RulesTest.put(RulesTest.card(0, 7), HAND, PILE);
      RulesTest.put(RulesTest.card(3, 7), HAND, PILE);
      RulesTest.put(RulesTest.card(3, 8), HAND, PILE);
      RulesTest.put(RulesTest.card(1, 0), LEFT, PILE);
      RulesTest.put(RulesTest.card(0, 1), LEFT, PILE);
      RulesTest.put(RulesTest.card(2, 3), RIGHT, PILE);
      // the left computer's chance to join in made certain
      GameScreen.joinChance = 100;
      g.throwInChance = 100;
      play(HAND, HAND, RIGHT, false);
      // 1.5 s for the computers to act, which here they must not do.
      Thread.sleep(1500L);
      assertEquals("the player is still to beat the card", HAND, g.turn);
      assertEquals("the left computer played nothing", 2, g.counts[LEFT]);

      // the player fires on each card in turn while a card waits to be beaten
      for(int keys = 0; keys < 40; keys++) {
         // attackCards at 0 marks the round's end.
         Phone.waitFor("the player's turn to beat or the round's end", () -> g.turn == HAND && !g.attacking || g.attackCards == 0);
         if(g.attackCards == 0) {
            break;
         }
         // Alternately fires (5) and moves the cursor (6), so every card in hand is tried.
         Phone.press(keys % 2 == 0 ? Canvas.KEY_NUM5 : Canvas.KEY_NUM6);
         Thread.sleep(200L);
      }
      Phone.waitFor("the next round", () -> g.counts[TABLE] == 0 && g.attackCards == 0);
      // Back to 77, as the static carries over into later tests; this runs only if the test gets
      // this far.
      GameScreen.joinChance = 77;
      assertEquals("the player leads the next round", HAND, GameScreen.attacker);
      assertEquals(HAND, g.turn);
      assertTrue(g.attacking);
   }

   /**
    * The player attacked the left computer with the 9 of spades, beaten by the queen; the right
    * computer, offered to join in (returnTurn 1), added nothing. The player adds the 9 of
    * diamonds, the left computer beats it and the player, still attacking, ends: the left
    * computer, which beat the attack off, leads next.
    */
   @Test
   public void theComputerThatBeatThePlayersAttackOffLeadsNext() throws Exception {
      // The 9 of spades with the queen on it, played by the left computer.
      RulesTest.put(RulesTest.card(0, 3), TABLE, TABLE);
      RulesTest.put(RulesTest.card(0, 6), TABLE, LEFT);
      RulesTest.put(RulesTest.card(2, 3), HAND, PILE);
      RulesTest.put(RulesTest.card(1, 1), HAND, PILE);
      RulesTest.put(RulesTest.card(2, 5), LEFT, PILE);
      RulesTest.put(RulesTest.card(1, 2), LEFT, PILE);
      RulesTest.put(RulesTest.card(1, 3), RIGHT, PILE);
      // returnTurn 1 and a closed throw-in offer: the right computer has had its chance.
      g.returnTurn = 1;
      g.throwInOfferOpen = false;
      play(HAND, HAND, LEFT, true);
      // Stops as soon as a card leaves the hand, after six keys at most.
      for(int keys = 0; keys < 6 && g.counts[HAND] == 2; keys++) {
         Phone.press(keys % 2 == 0 ? Canvas.KEY_NUM5 : Canvas.KEY_NUM6);
         Thread.sleep(200L);
      }
      // The left computer's hand falls from 2 cards to 1.
      Phone.waitFor("the left computer's beat", () -> g.counts[LEFT] == 1);
      // Time for the right computer to join in or not.
      Thread.sleep(1500L);
      assertTrue("the player attacks on", g.turn == HAND && g.attacking);
      // a press may only close a remark that came up
      for(int keys = 0; keys < 3 && g.roundLeader == HAND; keys++) {
         // Ends the attack; up to three presses, as the first may only close a remark.
         Phone.press(Canvas.KEY_NUM2);
         Thread.sleep(500L);
      }
      assertEquals("the left computer leads the next round", LEFT, g.roundLeader);
   }

   /**
    * The left computer attacked the right one, which beat the card; the left one has nothing to
    * add, so the player is offered to add: the notice says so, and nobody takes.
    */
   @Test
   public void theNoticeWhenTheAttackIsBeatenTellsOfNoTake() throws Exception {
      RulesTest.put(RulesTest.card(0, 0), TABLE, TABLE);
      RulesTest.put(RulesTest.card(0, 1), TABLE, RIGHT);
      RulesTest.put(RulesTest.card(0, 7), HAND, PILE);
      RulesTest.put(RulesTest.card(2, 2), HAND, PILE);
      RulesTest.put(RulesTest.card(1, 3), LEFT, PILE);
      RulesTest.put(RulesTest.card(2, 5), RIGHT, PILE);
      play(LEFT, RIGHT, LEFT, true);
      Phone.waitFor("the player offered to add", () -> g.turn == HAND && g.popupImage != null);
      // Both cards are still on the table.
      assertEquals("nobody took the table", 2, g.counts[TABLE]);
      String notice = GameScreen.texts[4][6];
      // The notice must speak of adding and never of taking.
      assertTrue(notice, notice.indexOf("add") >= 0 && notice.indexOf("take") < 0);
   }

   /**
    * The left computer led the 6 of spades against the right one, which can beat nothing; the
    * player, who holds a 6, is offered to add, and meanwhile the left one is let throw in its 6.
    * The right computer, the defender, takes the table: never the left one, the attacker.
    */
   @Test
   public void theAttackerNeverTakesItsOwnCards() throws Exception {
      RulesTest.put(RulesTest.card(0, 0), TABLE, LEFT);
      RulesTest.put(RulesTest.card(1, 0), LEFT, PILE);
      RulesTest.put(RulesTest.card(1, 7), LEFT, PILE);
      // Four cards of suit 2, neither spades nor trumps, so the right computer can beat nothing.
      for(int i = 3; i < 7; i++) {
         RulesTest.put(RulesTest.card(2, i), RIGHT, PILE);
      }
      RulesTest.put(RulesTest.card(2, 0), HAND, PILE);
      RulesTest.put(RulesTest.card(0, 7), HAND, PILE);
      RulesTest.put(RulesTest.card(1, 6), HAND, PILE);
      RulesTest.put(RulesTest.card(3, 8), HAND, PILE);
      GameScreen.joinChance = 100;
      g.throwInChance = 100;
      g.attackCards = 2;
      play(RIGHT, LEFT, RIGHT, false);
      // Set after play, which makes the turn's owner the leader.
      g.roundLeader = LEFT;
      // the table's cards, and the round's end, where the game is held still
      boolean[] played = new boolean[36];
      // A one-element array, so the lambda can set it.
      boolean[] over = new boolean[1];
      // Collects every card that ever reaches the table and holds the game still at the round's
      // end, so the taken cards stay where they went.
      java.util.function.BooleanSupplier roundOver = () -> {
         for(int i = 0; i < 36; i++) {
            played[i] |= g.pieces[2][i] == TABLE;
         }
         if(!over[0] && g.counts[TABLE] == 0 && g.attackCards == 0) {
            g.hideNotify();
            over[0] = true;
         }
         return over[0];
      };
      // the player adds nothing, after the computers have had their time to act
      for(int keys = 0; keys < 6 && !over[0]; keys++) {
         Phone.waitFor("the player's turn to add or the round's end", () -> roundOver.getAsBoolean() || g.turn == HAND && g.attacking);
         // Up to 100 × 15 ms = 1.5 s for the computers to act.
         for(int wait = 0; wait < 100 && !roundOver.getAsBoolean(); wait++) {
            Thread.sleep(15L);
         }
         if(!over[0]) {
            // 2: the player adds nothing.
            Phone.press(Canvas.KEY_NUM2);
         }
      }
      Phone.waitFor("the round's end", roundOver);
      GameScreen.joinChance = 77;
      for(int i = 0; i < 36; i++) {
         // Cards that never reached the table are left out.
         if(played[i]) {
            assertEquals("the right computer, the defender, took the table", RIGHT, g.pieces[2][i]);
         }
      }
   }
}
