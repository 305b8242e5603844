/*
 * Checks the edge cases of the card duel's purse rules by forcing the purses between rounds with
 * reflection and then pressing keys at step 3. Each forced pair takes effect on the next call, and
 * the assertions read the purses back through CardDuelWinTest's helpers. The steps must run in
 * this order: the fold down to exactly 50 comes before the refused fold, and one round leaves the
 * rival at 50 before the final short call ends the duel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 14, the step rules of screen 97 that the purses rest on, in the room-2 duel (multiplier 1,
 * stake step 300, fold 50), from purses set at step 3: a call stakes only what a short purse
 * holds; a purse of exactly 50 sets atLimit, which refuses the fold until it changes; a purse at
 * 50 plays on, and one below 50 ends the duel, won or lost against the starting purse.
 */
public class CardDuelRulesTest extends GameSession {
    /**
     * Both purse fields are static, so setInt takes a null target. A missing field becomes an
     * IllegalStateException, so the test fails instead of going on with the old purses.
     */
    private static void setPurses(int player, int opponent) {
        try {
            java.lang.reflect.Field p = GameCanvas.class.getDeclaredField("playerMoney");
            java.lang.reflect.Field o = GameCanvas.class.getDeclaredField("opponentMoney");
            p.setAccessible(true);
            o.setAccessible(true);
            p.setInt(null, player);
            o.setInt(null, opponent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void assertPurses(int player, int opponent) {
        assertEquals(player, CardDuelWinTest.purses()[0]);
        assertEquals(opponent, CardDuelWinTest.purses()[1]);
    }

    private static boolean atLimit() {
        return (Boolean) CardDuelWinTest.get("atLimit");
    }

    @Test
    public void shortPursesCapTheStakeAtLimitBlocksTheFoldAndBelowFiftyEnds() {
        emu = CardDuelWinTest.duelInRoomTwo();

        setPurses(100, 2900);
        CardDuelWinTest.play(emu, Emulator.UP, 8); // fold: 100 - 50 = exactly 50
        assertPurses(50, 2950);
        assertTrue(atLimit());
        // UP at step 3 while atLimit holds: the step stays 3 and neither purse moves, unlike the
        // fold above, which led to step 8.
        emu.key(Emulator.UP); // the fold is refused
        emu.sleep(200);
        assertEquals(3, CardDuelWinTest.step());
        assertPurses(50, 2950);

        CardDuelWinTest.play(emu, '5', 8); // the player's 50 is short of 300: the call stakes 50
        assertPurses(100, 2900);
        assertFalse(atLimit());

        // Forced purses for one call: 1000 + 300 = 1300 and 350 - 300 = 50, so a purse left at
        // exactly 50 does not end the duel.
        setPurses(1000, 350);
        CardDuelWinTest.play(emu, '5', 8); // 350 covers 300; the rival is left with 50, not below
        assertPurses(1300, 50);

        CardDuelWinTest.play(emu, '5', 10); // the rival's 50 is short: the call stakes 50, and 0 ends
        assertPurses(1350, 0);
        // the result is measured against the starting 1500: a broke rival still leaves a loss
        assertTrue("loss scene", emu.waitFor(() -> CardDuelWinTest.get("sceneId").equals(41), 2000));
    }
}
