/*
 * Calls GameCanvas's private handValue and settleRound through reflection, with no emulator, to
 * pin the card count and the settlement table. The constants are card ids whose rank is id % 13,
 * so QUEEN 24, KING 38 and ACE2 26 give ranks 11, 12 and 0 from later blocks of 13. settle writes
 * both hands into GameCanvas's static arrays, resets bet and luckGain, runs settleRound and reads
 * back minigameStep, pendingMoney and luckGain. The tests share that static state, so each call
 * sets everything it depends on.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Job 13, the rules under screen 89 (no emulator): handValue counts cards by id % 13 (0 ace,
 * 10-12 faces), an ace as 11 or 1; settleRound gives 3 win, 4 loss, 5 two-card 21, 6 push and
 * pays bet times 1, -1, 2 or 0 into pendingMoney.
 */
public class BlackjackRulesTest {
    /**
     * Each rank index is one below the pip value (FIVE is 4, TEN is 9); ids 10 to 12 are the
     * faces, worth 10.
     */
    private static final int A = 0, TWO = 1, FIVE = 4, SIX = 5, SEVEN = 6, EIGHT = 7, NINE = 8, TEN = 9,
            JACK = 10, QUEEN = 24, KING = 38, ACE2 = 26;

    /**
     * The receiver is null, so only static methods can be called this way.
     */
    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    private static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static byte[] hand(int... cards) {
        // Five slots with -1 marking an empty one; passing more than five cards overruns the
        // array.
        byte[] h = { -1, -1, -1, -1, -1 };
        for (int i = 0; i < cards.length; i++)
            h[i] = (byte) cards[i];
        return h;
    }

    private static int total(int... cards) throws Exception {
        return (Integer) call("handValue", new Class<?>[] { byte[].class }, hand(cards));
    }

    /** Settles player against dealer with a bet of 50; returns { result, pendingMoney, chips }. */
    private static int[] settle(int[] player, int[] dealer) throws Exception {
        byte[] a = (byte[]) Emulator.get("GameCanvas", "playerHand");
        byte[] d = (byte[]) Emulator.get("GameCanvas", "dealerHand");
        // The cards are copied into the existing arrays, not assigned as new arrays, so the game's
        // own references see them.
        System.arraycopy(hand(player), 0, a, 0, 5);
        System.arraycopy(hand(dealer), 0, d, 0, 5);
        set("bet", 50);
        set("luckGain", 0);
        call("settleRound", new Class<?>[0]);
        // The third value read back is luckGain.
        return new int[] { (Integer) Emulator.get("GameCanvas", "minigameStep"),
                (Integer) Emulator.get("GameCanvas", "pendingMoney"), (Integer) Emulator.get("GameCanvas", "luckGain") };
    }

    @Test
    public void anAceCountsElevenOrOne() throws Exception {
        assertEquals(16, total(A, FIVE));
        // 11 + 5 + 8 = 24 is over 21, so the ace drops to 1: 1 + 5 + 8 = 14.
        assertEquals(14, total(A, FIVE, EIGHT));
        assertEquals(21, total(A, KING));
        // The second ace counts 1 (11 + 1 = 12); adding a nine gives 21.
        assertEquals(12, total(A, ACE2));
        assertEquals(21, total(A, ACE2, NINE));
        // Three faces give 30, so handValue reports bust totals without capping them.
        assertEquals(30, total(JACK, QUEEN, KING));
    }

    @Test
    public void aBustLosesUnlessTheDealerBustsToo() throws Exception {
        assertEquals(22, total(TEN, TWO, KING));
        assertEquals(22, total(TEN, SIX, SIX));
        // 22 against the dealer's 17 loses: -50 and -1; when the dealer also reaches 22 the round
        // is a push.
        assertArrayEquals(new int[] { 4, -50, -1 }, settle(new int[] { TEN, TWO, KING }, new int[] { TEN, SEVEN }));
        assertArrayEquals(new int[] { 6, 0, 0 }, settle(new int[] { TEN, TWO, KING }, new int[] { TEN, SIX, SIX }));
        assertArrayEquals(new int[] { 3, 50, 2 }, settle(new int[] { TEN, EIGHT }, new int[] { TEN, SIX, SIX }));
    }

    @Test
    public void equalTotalsPushAndTheHigherTotalWins() throws Exception {
        // FIVE - 1 is rank 3, a four, so the dealer has 10 + 5 + 4 = 19 against the player's 19.
        assertArrayEquals(new int[] { 6, 0, 0 }, settle(new int[] { TEN, NINE }, new int[] { JACK, FIVE, FIVE - 1 }));
        assertArrayEquals(new int[] { 3, 50, 2 }, settle(new int[] { TEN, NINE }, new int[] { TEN, EIGHT }));
        assertArrayEquals(new int[] { 4, -50, -1 }, settle(new int[] { TEN, SEVEN }, new int[] { TEN, EIGHT }));
    }

    @Test
    public void aTwoCardTwentyOneBeatsALongerOne() throws Exception {
        // A two-card 21 pays twice the bet (100) and +3 and beats a three-card 21; two two-card
        // 21s push.
        assertArrayEquals(new int[] { 5, 100, 3 }, settle(new int[] { A, KING }, new int[] { TEN, FIVE, SIX }));
        assertArrayEquals(new int[] { 4, -50, -1 }, settle(new int[] { TEN, FIVE, SIX }, new int[] { A, QUEEN }));
        assertArrayEquals(new int[] { 6, 0, 0 }, settle(new int[] { A, KING }, new int[] { ACE2, JACK }));
    }

    private static void assertArrayEquals(int[] expected, int[] actual) {
        // The message shows the actual array as text when the comparison fails.
        org.junit.Assert.assertArrayEquals(java.util.Arrays.toString(actual), expected, actual);
    }
}
