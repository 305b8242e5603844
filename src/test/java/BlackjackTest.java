/*
 * Plays one full blackjack round on room 2's slot machine with a rigged deck, then checks the
 * totals, the dealer's draws, the payout, the luck queued on attribute 35, and the clock and HUD
 * after leaving. step and total read GameCanvas's private state by reflection. openTable and deal
 * are static so that BlackjackBrokeTest can reuse them. deal must run right after openTable, while
 * step is 1 and before any key, because it rewrites cards that are already dealt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 13 in room 2: the slot machine (object 110) offers the blackjack table (activity 112,
 * stake 50). A round with a chosen deck: the player holds ace and 5, hits an 8 (the ace drops to
 * 1: 14) and a 6 (20), stands; the dealer's 10 and 7 draw to 17 or more and past the player: a 2
 * (19) and a jack (29, bust). The win pays the stake; then the player leaves the table (1116):
 * the clock and the HUD come back as they were.
 */
public class BlackjackTest extends GameSession {
    /**
     * minigameStep values seen in these tests: 1 ready for play, 3 won, 4 lost, 7 the question
     * about leaving.
     */
    static int step() {
        return (Integer) Emulator.get("GameCanvas", "minigameStep");
    }

    /**
     * Recomputes the named hand field's total through the private handValue.
     */
    static int total(String hand) throws Exception {
        java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod("handValue", byte[].class);
        m.setAccessible(true);
        return (Integer) m.invoke(null, Emulator.get("GameCanvas", hand));
    }

    /** From room 2's start point down to the slot machine; its left item is the table. */
    static void openTable(Emulator emu) {
        emu.press('8');
        // The focus must be a point whose column 1 holds 110, so holding '8' stops at the slot
        // machine and not at another object on the way.
        assertTrue(emu.waitFor(() -> GameEngine.focusObject >= 0 && GameEngine.points[GameEngine.focusObject][1] == 110, 4000));
        emu.release('8');
        emu.key('5');
        assertTrue("activity menu", emu.waitFor(() -> GameCanvas.screenId == 3, 2000));
        // '4' moves to the left item, the table.
        emu.key('4');
        emu.key('5');
        assertTrue("table", emu.waitFor(() -> GameCanvas.screenId == 89 && step() == 1, 3000));
    }

    /**
     * The deal took cards 0-3 of the shuffled deck: the chosen deck replaces them (player's two,
     * dealer's two) and the cards drawn next.
     */
    static byte[] deal(int... chosen) {
        byte[] deck = ((byte[][]) Emulator.get("GameCanvas", "deckCards"))[0];
        // deck[53] must read 4, matching the four cards 0-3 already dealt, or the rigged cards
        // would not be the ones drawn next.
        assertEquals(4, deck[53]);
        // Only the first chosen.length ids are replaced; the rest of the shuffled deck stays.
        for (int i = 0; i < chosen.length; i++)
            deck[i] = (byte) chosen[i];
        byte[] hand = (byte[]) Emulator.get("GameCanvas", "playerHand");
        byte[] dealer = (byte[]) Emulator.get("GameCanvas", "dealerHand");
        // The hands took their cards before the deck was rewritten, so they are set again from it.
        hand[0] = deck[0]; hand[1] = deck[1];
        dealer[0] = deck[2]; dealer[1] = deck[3];
        return deck;
    }

    @Test
    public void playsARoundPaysTheWinAndLeaves() throws Exception {
        emu = Emulator.roomTwo();
        int[] stats = GameCanvas.units[0].attributes;
        assertEquals(1000, stats[42]);
        int luck = stats[35];

        openTable(emu);
        assertEquals(50, Emulator.get("GameCanvas", "bet"));
        long time = GameEngine.gameTime;

        // By id % 13: 0 ace, 4 five, 9 ten, 6 seven, then the draws 7 eight, 5 six, 1 two, 10
        // jack.
        byte[] deck = deal(0, 4, 9, 6, 7, 5, 1, 10);  // A 5 | 10 7 | 8 6 | 2 J
        byte[] hand = (byte[]) Emulator.get("GameCanvas", "playerHand");
        byte[] dealer = (byte[]) Emulator.get("GameCanvas", "dealerHand");
        assertEquals(16, total("playerHand"));

        // Select hits once, RIGHT hits once more, and UP stands on 20.
        emu.key('5');
        assertTrue(emu.waitFor(() -> hand[2] == 7, 1000));
        assertEquals(14, total("playerHand"));
        emu.key(Emulator.RIGHT);
        assertTrue(emu.waitFor(() -> hand[3] == 5, 1000));
        assertEquals(20, total("playerHand"));
        emu.key(Emulator.UP);
        assertTrue("settled", emu.waitFor(() -> step() == 3, 2000));
        // Starting from 17 the dealer draws the 2 (19), is still behind 20, and draws the jack:
        // 29, bust.
        assertEquals(1, dealer[2]);
        assertEquals(10, dealer[3]);
        assertEquals(29, total("dealerHand"));
        // 1000 + the stake of 50.
        assertTrue(emu.waitFor(() -> stats[42] == 1050, 2000));
        assertEquals(2, Emulator.get("GameCanvas", "luckGain"));

        // key 13 asks 1116 with "No" highlighted; up picks "Yes"
        emu.key(Emulator.UP);
        assertTrue(emu.waitFor(() -> step() == 7, 1000));
        emu.key('2');
        emu.sleep(300);
        emu.key('5');
        assertTrue("left", emu.waitFor(() -> GameCanvas.screenId == 0, 3000));
        assertNull(((Object[]) Emulator.get("GameCanvas", "panels"))[5]);
        // Leaving resets deck[53] from 4 to 0.
        assertEquals(0, deck[53]);
        assertEquals(1050, stats[42]);
        // the net chips (+2) are queued as an event on attribute 35
        assertEquals(luck + 2, stats[35]);
        assertEquals(1, GameData.eventCount);
        // Leaving the table must not move the clock back.
        assertTrue(GameEngine.gameTime >= time);
        emu.sleep(200);
        // The level name at the top left and the soft keys at the bottom must have come back.
        assertTrue("level name", lit(0, 0, 96, 10));
        assertTrue("soft keys", lit(0, 162, 132, 14));
    }

    private boolean lit(int x, int y, int w, int h) {
        // The alpha byte is masked off, so any non-black pixel in the rectangle counts as lit.
        for (int rgb : emu.screen().getRGB(x, y, w, h, null, 0, w))
            if ((rgb & 0xffffff) != 0)
                return true;
        return false;
    }
}
