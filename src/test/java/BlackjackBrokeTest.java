/*
 * Reuses BlackjackTest's openTable and deal to play two lost rounds on room 2's table, the second
 * with the luck rule swapping a bust card, and then checks that the table closes on its own once
 * the money is below the bet. The money of 130 and luck of 100 are written after the table opens
 * and before the first rigged deal. The event is queued during the replay so that its removal when
 * the table closes can be checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 13: a lost round leaves 80 (the bet is 50) and select deals again. Then a bust with the
 * luck roll sure to hit (attribute 35 at 100) takes the last card back and draws the next; that
 * busts too, the dealer draws nothing and the round is lost. With the money then below the bet
 * the table closes by itself once the loss is paid (clearTable).
 */
public class BlackjackBrokeTest extends GameSession {
    @Test
    public void replaysThenLeavesWhenTheMoneyIsBelowTheBet() throws Exception {
        emu = Emulator.roomTwo();
        int[] stats = GameCanvas.units[0].attributes;
        BlackjackTest.openTable(emu);
        // 130 - 50 = 80 after the first loss and 80 - 50 = 30 after the second, which is below the
        // bet of 50.
        stats[42] = 130;
        stats[35] = 100;

        // 10 7 stands against 10 8: the dealer is ahead at 17 or more and draws nothing
        BlackjackTest.deal(9, 6, 22, 20);
        // UP stands at once on 17; by id % 13 the cards 22 and 20 give the dealer 10 and 8, which
        // is 18.
        emu.key(Emulator.UP);
        assertTrue("lost", emu.waitFor(() -> BlackjackTest.step() == 4 && stats[42] == 80, 2000));
        emu.key('5');
        assertTrue("replay", emu.waitFor(() -> BlackjackTest.step() == 1, 1000));
        GameData.queueEvent(43, -1, 0);  // an event still queued: leaving the table drops it
        assertEquals(1, GameData.eventCount);
        BlackjackTest.deal(9, 5, 22, 20, 12, 11, 1);  // 10 6 | 10 8 | K, then Q
        byte[] hand = (byte[]) Emulator.get("GameCanvas", "playerHand");
        byte[] dealer = (byte[]) Emulator.get("GameCanvas", "dealerHand");

        emu.key('5');
        // The close can follow the loss within a frame, so leaving screen 89 also ends the wait.
        assertTrue("bust", emu.waitFor(() -> BlackjackTest.step() == 4 || GameCanvas.screenId != 89, 2000));
        // The king (12) was drawn, taken back and replaced by the queen (11); the total is still
        // 10 + 6 + 10 = 26 and no fourth card was drawn.
        assertEquals(11, hand[2]);
        assertEquals(-1, hand[3]);
        assertEquals(26, BlackjackTest.total("playerHand"));
        assertEquals(-1, dealer[2]);
        assertEquals(18, BlackjackTest.total("dealerHand"));
        // Each lost round adds -1, so the two losses give -2.
        assertEquals(-2, Emulator.get("GameCanvas", "luckGain"));

        assertTrue("left", emu.waitFor(() -> GameCanvas.screenId == 0, 3000));
        assertEquals(30, stats[42]);
        assertNull(((Object[]) Emulator.get("GameCanvas", "panels"))[5]);
        // Luck stays at 100 and no event remains: the -2 never reached attribute 35.
        assertEquals(100, stats[35]);
        emu.sleep(200);
        assertEquals(0, GameData.eventCount);
        assertTrue(((java.util.Vector<?>) Emulator.get("GameData", "events")).isEmpty());
    }
}
