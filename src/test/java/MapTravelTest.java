/*
 * Drives the game from the state after the card duel in room 3 to the travel map and checks two
 * things. A room list refuses a room with a condition message or a lock message. Travel adds the
 * minutes of the way to the game clock and then enters the chosen room. The helpers share the
 * inherited emu field and must run in order: openMap leaves the map on screen 30, roomItem opens a
 * location's list on screen 31 and moves its cursor, and refused returns from a refusal to screen
 * 30.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 8: the pause menu's map item opens the travel map (pack "/1"). Scene 22 opens every room
 * and makes it known; from room 3 the room list of another location refuses the card room (room
 * 7) with its condition message 757 until the card lesson of room 3; travel adds the minutes of
 * the way to the clock and enters the room; a locked room is refused with message 755.
 */
public class MapTravelTest extends GameSession {
    /**
     * Reads the private menuCursor array by reflection through Emulator.get; element 0 is the
     * current row, which roomItem uses to index itemIds.
     */
    private static int[] menu() {
        return (int[]) Emulator.get("GameCanvas", "menuCursor");
    }

    private void openMap() {
        emu.key(Emulator.RIGHT);
        assertTrue("pause menu", emu.waitFor(() -> GameCanvas.screenId == 32 && GameCanvas.subState == 0, 2000));
        emu.key('8'); // from the last item (resume) down to the first, the map
        assertEquals(0, menu()[0]);
        emu.key('5');
        // All three conditions must hold together before the next key is sent, within 3 seconds:
        // screenState 15, screen 30 and alphaLevels[1] equal to 1.
        assertTrue("map", emu.waitFor(() -> GameCanvas.screenState == 15 && GameCanvas.screenId == 30
                && ((int[]) Emulator.get("GameCanvas", "alphaLevels"))[1] == 1, 3000));
    }

    // opens the room list of the selected location and moves to row `row`; returns its item
    private int roomItem(int row) {
        emu.key('5');
        assertTrue("room list", emu.waitFor(() -> GameCanvas.screenId == 31, 1000));
        // Each '8' moves the cursor one row down, so row 1 needs one press; the item is read at
        // the row the cursor actually reached, so a cursor that did not move shows as a wrong item
        // id.
        for (int i = 0; i < row; i++)
            emu.key('8');
        return ((int[]) Emulator.get("GameCanvas", "itemIds"))[menu()[0]];
    }

    private void refused(int message) {
        // A subState of -3 or below is the refusal state; the first queued message must be the
        // expected one, so a message queued earlier would fail the check.
        assertTrue("refused", emu.waitFor(() -> GameCanvas.subState <= -3, 1000));
        assertEquals(GloftLVNI.getString(message), GameData.messageQueue.elementAt(0));
        // Select dismisses the refusal; the wait checks that control went back to the map (screen
        // 30), not to the room list.
        emu.key('5');
        assertTrue(emu.waitFor(() -> GameCanvas.subState >= 0 && GameCanvas.screenId == 30, 1000));
    }

    @Test
    public void travelsToARoomThatTheStoryOpensAndRefusesOnConditionOrLock() {
        emu = CardDuelWinTest.roomThree();

        openMap();
        // On the map, subState holds the selected location; '2' moves it from 2 to 0.
        assertEquals(2, GameCanvas.subState); // room 3's location
        emu.key('2');
        assertEquals(0, GameCanvas.subState);
        // 15 minutes from room 3 to room 0; at 1000 ms a minute this is the 15000 ms window
        // checked after the travel.
        assertEquals(15, GameData.travelMinutes(3, 0));
        assertEquals(192, roomItem(1));
        emu.key('5');
        refused(757); // the card room waits for the lesson of room 3 (story flag 6)
        assertEquals(185, roomItem(0));
        // The clock is read just before the select, so the difference counts only the travel and
        // the wait, which allows up to one extra second.
        long before = GameEngine.gameTime;
        emu.key('5');
        assertTrue("travelled", emu.waitFor(() -> GameCanvas.screenState == 7 && GameCanvas.currentLevel == 0, 1000));
        long travelled = GameEngine.gameTime - before;
        assertTrue("15 minutes: " + travelled, travelled >= 15000 && travelled < 16000);
        assertTrue("room 0 entered", emu.waitFor(() -> GameCanvas.screenId == 0, 3000));
        // Once the room is entered, GameData.roomLocations is expected to be null again.
        assertEquals(null, GameData.roomLocations);

        // The list shows unlocked rooms only, so a listed room is locked only by a change after
        // the list was drawn: room 7 is locked here before it is picked.
        openMap();
        assertEquals(192, roomItem(1));
        // Clears bit 7 of unlockedRooms while the list still shows room 7, giving the locked case
        // that a freshly drawn list would hide.
        GameData.unlockedRooms &= ~(1L << 7);
        emu.key('5');
        refused(755);
        // back (key 13) closes the map into the same room
        emu.key(Emulator.UP);
        assertTrue(emu.waitFor(() -> GameCanvas.screenState == 7 && GameCanvas.screenId == 0, 3000));
        // Level 0 unchanged shows that leaving the map this way does not travel.
        assertEquals(0, GameCanvas.currentLevel);
    }
}
