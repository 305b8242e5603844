/*
 * Goes through the map to room 8, starts unit 8's scene, and follows the bonus end through its
 * save, its restart into mode 2 and Continue from that save. savedByte reads RMS records directly
 * so the save and settings stores can be checked before and after. The order matters: the room 8
 * bits are set before the map opens, the save must be empty before screen 107, and currentLevel is
 * spoiled before Continue so that only loading the save can bring back room 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The bonus end: selecting unit 8 in room 8 starts scene 50, whose command 152 (with
 * Config.bonusEnabled) opens screen 107: the saving banner and the save, then on select the
 * settings saved once, mode 2 and the restart; the start runs again to the title, which offers
 * Continue into room 8.
 */
public class BonusEndTest extends GameSession {
    /** Byte `at` of the first record of store `name`, or -1 when it has none. */
    private static int savedByte(String name, int at) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // The store is opened with create set to true, so a missing store comes back empty and
            // gives -1; otherwise the first record from the enumeration is read.
            byte[] r = rs.getNumRecords() == 0 ? null : rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
            rs.closeRecordStore();
            return r == null ? -1 : r[at];
        } catch (Exception e) {
            // Any RMS failure ends the test as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void savesRestartsAndContinuesInRoomEight() {
        emu = Emulator.roomTwo();
        // room 8 unlocked and known, as scene commands 124 and 154 would make it
        GameData.unlockedRooms |= 1L << 8;
        GameData.knownRooms |= 1L << 8;
        emu.key(Emulator.RIGHT);
        assertTrue("pause menu", emu.waitFor(() -> GameCanvas.screenId == 32 && GameCanvas.subState == 0, 2000));
        emu.key('8'); // the first item, the map
        emu.key('5');
        assertTrue("map", emu.waitFor(() -> GameCanvas.screenState == 15 && GameCanvas.screenId == 30, 3000));
        emu.sleep(300);
        emu.key('2'); // location 2 up to 0, then right to 1 (rooms 1 and 8)
        emu.key('6');
        // subState 1 is location 1, the one holding rooms 1 and 8.
        assertEquals(1, GameCanvas.subState);
        emu.key('5');
        assertTrue("room list", emu.waitFor(() -> GameCanvas.screenId == 31, 1000));
        // The list's first item id is 185 plus the room, so 193 stands for room 8.
        assertEquals(8 + 185, ((int[]) get("itemIds"))[0]);
        emu.key('5');
        assertTrue("room 8", emu.waitFor(() -> GameCanvas.screenState == 7 && GameCanvas.currentLevel == 8
                && GameCanvas.screenId == 0, 5000));
        assertEquals(508, GameCanvas.units[8].attributes[1]);
        assertEquals(-1, savedByte("LasVegasNights0", 71)); // the new game left no save

        emu.press('4');
        assertTrue("near unit 8", emu.waitFor(() -> GameEngine.focusUnit == 8, 3000));
        emu.release('4');
        emu.key('5');
        assertTrue("scene 50", emu.waitFor(() -> get("sceneId").equals(50), 1000));
        assertTrue(emu.waitFor(Emulator::messageOpen, 3000));
        // Line breaks in the shown text become spaces before the text is compared with script
        // string 25.
        assertEquals(GloftLVNI.getScriptString(25), ((String[]) get("messageTexts"))[(Integer) get("messageHead")].replace('\n', ' '));
        emu.sleep(400);
        emu.key('5');
        // frameCounter above 2 means the screen has been drawn before its pixels are read.
        assertTrue("screen 107", emu.waitFor(() -> GameCanvas.screenId == 107 && GameCanvas.frameCounter > 2, 2000));
        BufferedImage s = emu.screen();
        assertEquals(0x875eff, s.getRGB(66, 89) & 0xffffff); // the banner's stripes
        assertEquals(0x3bb7ff, s.getRGB(66, 109) & 0xffffff);
        // The save now exists, and its byte 71 reads 8 where it read -1 before.
        assertEquals(8, savedByte("LasVegasNights0", 71));
        // The settings store is still empty and igpEnabled is still false before select.
        assertEquals(-1, savedByte("IGP142", 0));
        assertFalse(Config.igpEnabled);

        emu.press('5'); // held: the boot (screenState 0) takes only a few frames
        assertTrue("restarted", emu.waitFor(() -> GameCanvas.screenState == 0, 1000));
        // After the restart no screen is set, and the scene is cleared.
        assertEquals(-1, GameCanvas.screenId);
        emu.release('5');
        assertEquals(2, GloftLVNI.mode);
        assertTrue(Config.igpEnabled);
        assertEquals(1, savedByte("IGP142", 0)); // the settings, saved once
        assertEquals(-1, get("sceneId"));
        assertTrue("title", emu.waitFor(() -> GameCanvas.screenState == 3, 5000));
        emu.sleep(300);
        assertEquals(true, get("hasSave"));
        // The title can start at subState 0; one select then opens the menu at subState 1.
        if (GameCanvas.subState == 0)
            emu.key('5');
        assertTrue(emu.waitFor(() -> GameCanvas.subState == 1, 1000));
        // Item 1201 first means a save was found.
        assertEquals("Continue offered", 1201, ((int[]) get("itemIds"))[0]);
        GameCanvas.currentLevel = 0; // a value the save must replace
        emu.key('5');
        assertTrue("continued", emu.waitFor(() -> GameCanvas.screenState == 7 && GameCanvas.currentLevel == 8
                && GameCanvas.screenId == 0, 5000));
        assertEquals(1L << 8, GameData.unlockedRooms & 1L << 8);
        // the message 800 that screen 107 queued shows now; while it is open the clock stands
        assertEquals(GloftLVNI.getString(800), ((String[]) get("messageTexts"))[(Integer) get("messageHead")]);
        emu.sleep(400);
        emu.key('5');
        // head equal to tail means the message queue is empty, and the clock is read only once
        // nothing blocks.
        assertTrue(emu.waitFor(() -> get("messageHead").equals(get("messageTail")) && !GameCanvas.messageBlocking, 1000));
        long clock = GameEngine.gameTime;
        assertTrue("clock runs", emu.waitFor(() -> GameEngine.gameTime > clock, 1000));
    }
}
