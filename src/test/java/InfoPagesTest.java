/*
 * Takes a hired party member into room 3, then opens the info pages and checks them both by screen
 * pixels and by GameCanvas fields. Scrolling is shown by two captures of the description box, 300
 * ms apart, that differ; page switching by screenId; the stats page by selectedIndices and the
 * offset in menuVars[0]. Colour checks compare only the low 24 bits, so alpha is ignored.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 9: key 13 (the device's UP) in a room opens the info pages: the description (26) scrolls,
 * left and right switch pages skipping 27, the party (29) lists a person hired in another room,
 * the stats page (28) shows its style-1 values and scrolls by two rows, key 13 closes.
 */
public class InfoPagesTest extends GameSession {
    private static int offset() {
        // menuVars[0] is the stats page's scroll offset, in rows.
        return ((int[]) Emulator.get("GameCanvas", "menuVars"))[0];
    }

    // the description box of page 26 on the screen
    private int[] box() {
        // A 100x57 area from (6, 72), read as ARGB ints with a scan width of 100.
        return emu.screen().getRGB(6, 72, 100, 57, null, 0, 100);
    }

    // true when the screen rectangle holds a pixel of colour rgb
    private boolean shows(int x, int y, int w, int h, int rgb) {
        for (int p : emu.screen().getRGB(x, y, w, h, null, 0, w))
            if ((p & 0xffffff) == rgb)
                return true;
        return false;
    }

    @Test
    public void opensSwitchesScrollsAndClosesThePages() {
        emu = Emulator.roomTwo();
        // Tony hired in room 2 goes along through the door to room 3
        TalkTest.hireTony(emu);
        LevelChangeTest.toDoor(emu);
        // Sets bit 3 of unlockedRooms so the door does not refuse room 3.
        GameData.unlockedRooms |= 1L << 3;
        LevelChangeTest.useDoor(emu);
        assertTrue("room 3", emu.waitFor(() -> GameCanvas.currentLevel == 3 && GameCanvas.screenId == 0, 4000));

        emu.key(Emulator.UP);
        assertTrue("page 26", emu.waitFor(() -> GameCanvas.screenState == 16 && GameCanvas.screenId == 26, 1000));
        // the description is taller than its 57 pixel box, so it scrolls up
        int[] box = box();
        emu.sleep(300);
        assertTrue("scrolls", !Arrays.equals(box, box()));

        // Key 4 on the first page goes left and wraps to the last page, 29.
        emu.key('4');
        assertTrue("wraps to 29", emu.waitFor(() -> GameCanvas.screenId == 29, 1000));
        emu.sleep(300);
        assertTrue("Tony listed", shows(0, 60, 132, 16, 0xffffff));
        emu.key('6');
        assertTrue(emu.waitFor(() -> GameCanvas.screenId == 26, 1000));
        emu.key('6');
        assertTrue("27 skipped", emu.waitFor(() -> GameCanvas.screenId == 28, 1000));
        assertArrayEquals(new int[] { 19, 24, 35, 36, 38, 43, 44, 45 },
                (int[]) Emulator.get("GameCanvas", "selectedIndices"));
        assertEquals(0, offset());
        emu.sleep(300);
        assertTrue("money and stats in style 1", shows(0, 20, 132, 140, 0x0070c0));
        emu.key('8');
        // Each 8 moves the offset by two rows: 0, 2, then 4. With 8 selected rows the offset stops
        // at 8 - 4 = 4, so the third 8 changes nothing.
        assertEquals(2, offset());
        emu.key('8');
        emu.key('8');
        assertEquals("clamped at length - 4", 4, offset());
        emu.key('2');
        assertEquals(2, offset());

        emu.key(Emulator.UP);
        assertTrue("back in the room", emu.waitFor(() -> GameCanvas.screenState == 7 && GameCanvas.screenId == 0, 1000));
    }
}
