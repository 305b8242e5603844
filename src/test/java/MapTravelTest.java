import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 8: the pause menu's map item opens the travel map (pack "/1"); travel adds the minutes of
 * the way to the clock and enters the room; a locked room is refused with message 755.
 */
public class MapTravelTest extends GameSession {
    private static int[] menu() {
        return (int[]) Emulator.get("GameCanvas", "menuCursor");
    }

    private void openMap() {
        emu.key(Emulator.RIGHT);
        assertTrue("pause menu", emu.waitFor(() -> GameCanvas.screenId == 32 && GameCanvas.subState == 0, 2000));
        emu.key('8'); // from the last item (resume) down to the first, the map
        assertEquals(0, menu()[0]);
        emu.key('5');
        assertTrue("map", emu.waitFor(() -> GameCanvas.screenState == 15 && GameCanvas.screenId == 30
                && ((int[]) Emulator.get("GameCanvas", "alphaLevels"))[1] == 1, 3000));
    }

    @Test
    public void travelsToAnUnlockedRoomAndRefusesALockedOne() {
        emu = Emulator.roomTwo();
        // Rooms 0 and 7 (location 0, up from room 2's location 2) are unlocked and known, as the
        // scene commands 124 and 154 would make them.
        GameData.unlockedRooms |= 1L | 1L << 7;
        GameData.knownRooms |= 1L | 1L << 7;

        openMap();
        assertEquals(2, GameCanvas.subState);
        emu.key('2');
        assertEquals(0, GameCanvas.subState);
        assertEquals(15, GameData.travelMinutes(2, 0));
        emu.key('5');
        assertTrue("room list", emu.waitFor(() -> GameCanvas.screenId == 31, 1000));
        assertEquals(185, ((int[]) Emulator.get("GameCanvas", "itemIds"))[0]);
        long before = GameEngine.gameTime;
        emu.key('5');
        assertTrue("travelled", emu.waitFor(() -> GameCanvas.screenState == 7 && GameCanvas.currentLevel == 0, 1000));
        long travelled = GameEngine.gameTime - before;
        assertTrue("15 minutes: " + travelled, travelled >= 15000 && travelled < 16000);
        assertTrue("room 0 entered", emu.waitFor(() -> GameCanvas.screenId == 0, 3000));
        assertEquals(null, GameData.roomLocations);

        // The list shows unlocked rooms only, so a listed room is locked only by a change after
        // the list was drawn: room 7 is locked here before it is picked.
        openMap();
        assertEquals(0, GameCanvas.subState);
        emu.key('5');
        assertTrue(emu.waitFor(() -> GameCanvas.screenId == 31, 1000));
        emu.key('8');
        assertEquals(192, ((int[]) Emulator.get("GameCanvas", "itemIds"))[menu()[0]]);
        GameData.unlockedRooms &= ~(1L << 7);
        emu.key('5');
        assertTrue("refused", emu.waitFor(() -> GameCanvas.subState == -3, 1000));
        assertEquals(GloftLVNI.getString(755), GameData.messageQueue.elementAt(0));
        emu.key('5');
        assertTrue(emu.waitFor(() -> GameCanvas.subState == 0 && GameCanvas.screenId == 30, 1000));
        // unlocked again, room 7 is still refused by its condition (story flag 5 not set)
        GameData.unlockedRooms |= 1L << 7;
        emu.key('5');
        assertTrue(emu.waitFor(() -> GameCanvas.screenId == 31, 1000));
        emu.key('8');
        emu.key('5');
        assertTrue("condition", emu.waitFor(() -> GameCanvas.subState == -3, 1000));
        assertEquals(GloftLVNI.getString(757), GameData.messageQueue.elementAt(0));
        emu.key('5');
        assertTrue(emu.waitFor(() -> GameCanvas.subState == 0 && GameCanvas.screenId == 30, 1000));
        // back (key 13) closes the map into the same room
        emu.key(Emulator.UP);
        assertTrue(emu.waitFor(() -> GameCanvas.screenState == 7 && GameCanvas.screenId == 0, 3000));
        assertEquals(0, GameCanvas.currentLevel);
    }
}
