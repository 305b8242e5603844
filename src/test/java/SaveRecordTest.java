/*
 * Writes records of a chosen length directly into the game's record store and reopens the title
 * each time to see whether Continue is offered. It then confirms a new game and checks that the
 * store is gone. putRecord creates the store if needed and either adds the first record or
 * overwrites the first one enumerated, so the store only ever holds one record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 11's rules: the title offers Continue only for a saved record of the full 3654 bytes
 * (syncGameRecord's read path refuses a shorter one), and confirming a new game deletes the save.
 */
public class SaveRecordTest extends GameSession {
    private static final String STORE = "LasVegasNights0";
    private static void putRecord(int length) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(STORE, true);
        byte[] data = new byte[length];
        data[71] = 2; // the level
        // An empty store gets a new record; otherwise the first enumerated record is overwritten,
        // so the title reads one record of the given length.
        if (rs.getNumRecords() == 0)
            rs.addRecord(data, 0, length);
        else
            rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), data, 0, length);
        rs.closeRecordStore();
    }

    // New game, back (key 13) to the title, which probes the save again; returns the menu's first item.
    private int titleAgain() {
        // Entering New game and backing out returns to the title, which checks the save again on
        // its way.
        emu.key('5');
        assertTrue(emu.waitFor(() -> GameCanvas.screenState == 18 && GameCanvas.subState == 0, 2000));
        emu.key(Emulator.UP);
        assertTrue(emu.waitFor(() -> GameCanvas.screenState == 3 && GameCanvas.subState == 0, 2000));
        emu.sleep(200);
        emu.key('5');
        assertTrue(emu.waitFor(() -> GameCanvas.subState == 1, 2000));
        return ((int[]) Emulator.get("GameCanvas", "itemIds"))[0];
    }

    @Test
    public void shortRecordIsRefusedAndNewGameDropsTheSave() throws Exception {
        emu = Emulator.newGame();
        emu.key(Emulator.UP);
        assertTrue(emu.waitFor(() -> GameCanvas.screenState == 3 && GameCanvas.subState == 0, 2000));
        emu.sleep(200);
        emu.key('5');
        assertTrue(emu.waitFor(() -> GameCanvas.subState == 1, 2000));

        // 3653 bytes, one short, leave New game (1200) as the first item; 3654 bytes bring
        // Continue (1201) to the top.
        putRecord(3653);
        assertEquals("no Continue for 3653 bytes", 1200, titleAgain());
        putRecord(3654);
        assertEquals("Continue for 3654 bytes", 1201, titleAgain());

        // New game (now the second item) and its confirm popup drop the saved game
        emu.key('8');
        // With Continue first, one '8' reaches New game.
        emu.key('5');
        assertTrue(emu.waitFor(() -> GameCanvas.screenState == 18 && GameCanvas.subState == 0, 2000));
        // RIGHT on character creation, with a save present, raises the confirm dialog 753.
        emu.key(Emulator.RIGHT);
        assertTrue(emu.waitFor(() -> GameData.dialogText != null, 1000));
        assertEquals(GloftLVNI.getString(753), GameData.dialogText.replace('\n', ' '));
        // '8' moves to yes and select confirms, starting a game on level 2.
        emu.key('8');
        emu.key('5');
        assertTrue(emu.waitFor(() -> GameCanvas.screenState == 7 && GameCanvas.currentLevel == 2, 3000));
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists, so null and a list without the store
        // both pass.
        assertFalse(stores != null && Arrays.asList(stores).contains(STORE));
    }
}
