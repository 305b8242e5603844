/*
 * Walks the hero to room 2's door and uses it twice, once locked and once after unlocking, and
 * checks the refusal message, the transition screens and the arrival point. The walking and door
 * helpers are shared with InfoPagesTest. Progress is tracked through static fields of GameCanvas
 * and GameEngine and through screen pixels, each waited for with a timeout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 7: the door hotspot of room 2 (action 3) offers room 3. Locked, it is refused with message
 * 755; unlocked, the fade out (screen 20), the load (22) and the fade in (21), which uncovers the
 * room, end in room 3 at its start point, map (96, 56).
 */
public class LevelChangeTest extends GameSession {
    /** Holds a key until the hero's map position meets the condition. */
    private static void walkUntil(Emulator emu, int key, java.util.function.Predicate<int[]> cond) {
        // The key stays held while the position is polled, so the hero walks without stopping; the
        // test fails if the condition does not hold within 3 s.
        emu.press(key);
        assertTrue("walked", emu.waitFor(() -> cond.test(RoomWalkTest.mapPos()), 3000));
        emu.release(key);
    }

    /** From room 2 (west of the door and above it): to the door zone of hotspot 20, map x 212 to 236, y 96 to 112. */
    static void toDoor(Emulator emu) {
        // Key 9 first until y reaches 100, inside the zone's 96 to 112, then key 6 until x reaches
        // 216, inside 212 to 236.
        walkUntil(emu, '9', q -> q[1] >= 100);
        walkUntil(emu, '6', q -> q[0] >= 216);
        // focusSpot is below 0 when no spot is in focus; column 1 of the focused point must be 20,
        // the door's hotspot.
        assertTrue(emu.waitFor(() -> GameEngine.focusSpot >= 0 && GameEngine.points[GameEngine.focusSpot][1] == 20, 1000));
    }

    static void useDoor(Emulator emu) {
        emu.key('5');
        assertTrue("door menu", emu.waitFor(() -> GameCanvas.screenId == 24, 1000));
        assertEquals(188, ((int[]) Emulator.get("GameCanvas", "itemIds"))[0]);
        emu.key('5');
    }

    @Test
    public void theDoorFadesIntoRoomThreeAtItsStartPoint() {
        emu = Emulator.roomTwo();
        toDoor(emu);

        useDoor(emu);
        assertTrue("refused", emu.waitFor(() -> GameCanvas.screenId == 15, 1000));
        // The refusal text, string 755, is the first message in the queue.
        assertEquals(GloftLVNI.getString(755), GameData.messageQueue.elementAt(0));
        emu.key('5');
        assertTrue(emu.waitFor(() -> GameCanvas.screenId == 0, 1000));
        assertEquals(2, GameCanvas.currentLevel);

        // room 3 unlocked, as scene 20's command 124 does
        GameData.unlockedRooms |= 1L << 3;
        useDoor(emu);
        assertTrue("fade out", emu.waitFor(() -> GameCanvas.screenId == 20, 1000));
        // currentLevel is already 3 during the fade out, so the level changes as the transition
        // starts.
        assertEquals(3, GameCanvas.currentLevel);
        assertTrue("fade in", emu.waitFor(() -> GameCanvas.screenId == 21, 2000));
        // the curtain draws back to the right: the room shows at its left before the fade ends
        assertTrue("room during the fade in", emu.waitFor(() -> {
            java.awt.image.BufferedImage shot = emu.screen();
            // A lit pixel at the left edge and a black one at column 131, both on row 100, mean
            // the curtain still covers the right side.
            return GameCanvas.screenId == 21 && (shot.getRGB(0, 100) & 0xFFFFFF) != 0 && (shot.getRGB(131, 100) & 0xFFFFFF) == 0;
        }, 2000));
        assertTrue("room 3", emu.waitFor(() -> GameCanvas.screenId == 0, 2000));
        assertEquals(96, RoomWalkTest.mapPos()[0]);
        assertEquals(56, RoomWalkTest.mapPos()[1]);
    }
}
