/*
 * Walks the hero through room 2's doors and then the travel map to check paid entry to rooms. A
 * locked door gives message 755. Room 4's offer (screen 105) takes 100 and starts a 7-day term,
 * and its bed sleeps 8 game hours at a raised time scale. Room 5's dearer offer sends the hero
 * back to room 2 without charging. at converts the hero's world position to map pixels so a walk
 * can stop at a pixel row, and door expects the hero to stand on a door already.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 16: room 4 costs 100 to enter (offer row level 4, time 30), room 5 costs 5000 (more than a
 * new player has; refused, back to room 2). Room 4's bed skips the night (screens 103 and 104).
 */
public class OfferTest extends GameSession {
    private int[] at() {
        int[] q = new int[2];
        // toScreen fills q in place with the map x and y; the callers compare q[1], the y.
        GameEngine.toScreen(GameCanvas.units[0].position[0], GameCanvas.units[0].position[1], q);
        return q;
    }

    /** Takes the door under the hero (menu of screen 24, first item) and waits for the offer or the room. */
    private void door(int level) {
        emu.key('5');
        assertTrue("door menu", emu.waitFor(() -> GameCanvas.screenId == 24, 2000));
        emu.key('5');
        // Either screen 0 (entered at once) or 105 (an offer) ends the wait, so the same helper
        // serves free and paid rooms; the 500 ms sleep spaces the next key from the new screen.
        assertTrue("room " + level, emu.waitFor(() -> GameCanvas.currentLevel == level
                && (GameCanvas.screenId == 0 || GameCanvas.screenId == 105), 4000));
        emu.sleep(500);
    }

    @Test
    public void buysOneRoomSleepsAndIsRefusedTheOther() {
        emu = Emulator.roomTwo();
        // The hero's attribute array is held by reference, so later checks see the game's changes;
        // index 42 is the money, which the fee of 100 brings to 900.
        int[] stats = GameCanvas.units[0].attributes;

        // the door to room 3 (two-item menu of screen 24) is locked at first: notice 755
        TalkTest.walk(emu, '9', () -> at()[1] >= 100);
        TalkTest.walk(emu, '6', () -> GameEngine.focusSpot >= 0);
        emu.key('5');
        assertTrue(emu.waitFor(() -> GameCanvas.screenId == 24, 2000));
        emu.key('5');
        // A locked door leads to screen 15 with the locked notice queued first.
        assertTrue("locked", emu.waitFor(() -> GameCanvas.screenId == 15, 2000));
        assertEquals(GloftLVNI.getString(755), GameData.messageQueue.elementAt(0));
        emu.key('5');
        assertTrue(emu.waitFor(() -> GameCanvas.screenId == 0, 2000));
        // open and known, as the scene commands would make them
        GameData.unlockedRooms |= 1L << 3 | 1L << 4 | 1L << 5;
        GameData.knownRooms |= 1L << 3 | 1L << 4 | 1L << 5;
        door(3);
        TalkTest.walk(emu, '9', () -> at()[1] >= 84);
        door(4);
        assertEquals(105, GameCanvas.screenId);
        // The offer opens on choice 1, No, so one '2' is needed to reach Yes (0).
        assertEquals(1, Emulator.get("GameCanvas", "selectedChoice"));
        emu.key('2'); // from No up to Yes
        assertEquals(0, Emulator.get("GameCanvas", "selectedChoice"));
        emu.key('5');
        assertTrue("tip", emu.waitFor(() -> GameCanvas.screenId == 106, 2000));
        // saveFlags[27] now records room 4 as the bought room.
        assertEquals(4, GameEngine.saveFlags[27]);
        // Waited for rather than read at once, because the payment may land after the tip screen
        // opens.
        assertTrue("paid", emu.waitFor(() -> stats[42] == 900, 1000));
        assertEquals(80, stats[36]);
        assertEquals(7, GameData.roomDaysLeft);
        emu.sleep(300);
        emu.key('5');

        // the bed: 8 hours at timeScale 8000, then 100 again
        TalkTest.walk(emu, '6', () -> GameEngine.focusObject >= 0);
        // Taken before sleeping: 8 hours × 60 minutes × 1000 ms gives the 480000 ms by which
        // timeLimit must lie ahead of it, within 1000.
        long before = GameEngine.gameTime;
        emu.key('5');
        assertTrue(emu.waitFor(() -> GameCanvas.screenId == 3, 2000));
        emu.key('5');
        assertTrue("asleep", emu.waitFor(() -> GameCanvas.screenId == 104, 2000));
        // While asleep the clock runs at timeScale 8000; it is back at 100 on waking.
        assertEquals(8000, GameEngine.timeScale);
        assertTrue("awake", emu.waitFor(() -> GameCanvas.screenId == 0, 10000));
        assertEquals(100, GameEngine.timeScale);
        assertEquals(480000, GameEngine.timeLimit - before, 1000);
        assertEquals(0, stats[24]);
        assertEquals(65, stats[36]);

        // room 5 by the map: the cost is more than the money, so up does not move the refusal
        emu.key(Emulator.RIGHT);
        assertTrue(emu.waitFor(() -> GameCanvas.screenId == 32 && GameCanvas.subState == 0, 2000));
        emu.key('8');
        emu.key('5');
        assertTrue("map", emu.waitFor(() -> GameCanvas.screenState == 15 && GameCanvas.screenId == 30, 3000));
        emu.sleep(300);
        // '4' moves the map's selection to room 5's location; the first row of its list is room 5,
        // whose offer opens on screen 105.
        emu.key('4');
        emu.key('5');
        assertTrue(emu.waitFor(() -> GameCanvas.screenId == 31, 2000));
        emu.key('5');
        assertTrue("room 5", emu.waitFor(() -> GameCanvas.currentLevel == 5 && GameCanvas.screenId == 105, 4000));
        emu.sleep(500);
        // With the cost above the money, '2' leaves the choice on No (1), so select declines;
        // money 900 and flag 27 stay as they were.
        emu.key('2');
        assertEquals(1, Emulator.get("GameCanvas", "selectedChoice"));
        emu.key('5');
        assertTrue("sent back", emu.waitFor(() -> GameCanvas.currentLevel == 2 && GameCanvas.screenId == 0, 4000));
        assertEquals(900, stats[42]);
        assertEquals(4, GameEngine.saveFlags[27]);
    }
}
