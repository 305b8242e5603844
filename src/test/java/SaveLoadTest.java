/*
 * Saves a game from the pause menu after setting a story flag, a bought room, room masks and the
 * tutorial stage by hand, and checks the single 3654-byte record. It then quits to the title,
 * enters New game and backs out, and restores what a fresh start holds. Finally it uses Continue
 * and checks that every value comes back from the record. pauseMenuItem counts rows down from
 * resume, and titleMenu opens the title's menu whichever state it starts in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Jobs 10 and 11: the pause menu saves (screen 35), goes back to the title (74, 83, 82), and the
 * title's Continue loads the saved game: level, money, story flags, clock, room masks, the party
 * and the bought room's renewal.
 */
public class SaveLoadTest extends GameSession {
    private void pauseMenuItem(int item) {
        emu.key(Emulator.RIGHT);
        assertTrue("pause menu", emu.waitFor(() -> GameCanvas.screenId == 32 && GameCanvas.subState == 0, 2000));
        // The cursor starts on resume (6) and '8' wraps to row 0, so item 1 (save) takes two
        // presses: 6 to 0, then 0 to 1.
        for (int i = 0; i <= item; i++) // from the last item (resume) down
            emu.key('8');
        emu.key('5');
    }

    // the title's menu (a key still held when the title starts opens it at once)
    private void titleMenu() {
        emu.sleep(200);
        // The menu may already be open, so select is pressed only while subState is still 0.
        if (GameCanvas.subState == 0)
            emu.key('5');
        assertTrue(emu.waitFor(() -> GameCanvas.subState == 1, 1000));
    }

    @Test
    public void savesGoesToTheTitleAndContinues() throws Exception {
        emu = Emulator.roomTwo();
        TalkTest.hireTony(emu);
        // a story flag, a bought room and a room made known and unlocked, as scenes would
        GameEngine.saveFlags[5] = 1;
        GameEngine.saveFlags[27] = 4;
        GameData.roomDaysLeft = 2;
        GameData.unlockedRooms |= 1L << 7;
        GameData.knownRooms |= 1L << 7;
        GameCanvas.activityTipStage = 2; // the tutorial's tip shown, as after the first activity

        pauseMenuItem(1);
        // The frameCounter condition waits a few frames on screen 35 before the store is read.
        assertTrue("saved", emu.waitFor(() -> GameCanvas.screenId == 35 && GameCanvas.frameCounter > 2, 2000));
        long clock = GameEngine.gameTime;
        RecordStore rs = RecordStore.openRecordStore("LasVegasNights0", false);
        assertEquals(1, rs.getNumRecords());
        // The record's id is taken from an enumeration, and its size must be exactly 3654.
        assertEquals(3654, rs.getRecordSize(rs.enumerateRecords(null, null, false).nextRecordId()));
        rs.closeRecordStore();
        emu.key('5');
        assertTrue("back in the menu", emu.waitFor(() -> GameCanvas.screenId == 32, 2000));

        // main menu: dialog 753, yes, the save of screen 83, then 82 to the title
        for (int i = 1; i < 4; i++)
            emu.key('8');
        // From the save row (1), the three '8' presses of the loop reach row 4, the main menu
        // item.
        emu.key('5');
        assertTrue(emu.waitFor(() -> GameCanvas.screenId == 74 && GameData.dialogText != null, 1000));
        emu.key('8');
        emu.key('5');
        assertTrue(emu.waitFor(() -> GameCanvas.screenId == 83, 1000));
        emu.sleep(300);
        emu.key('5');
        assertTrue("title", emu.waitFor(() -> GameCanvas.screenState == 3, 2000));
        // Screen 82 reset story flag 5 to 0, so the 1 checked after loading must come from the
        // record.
        assertEquals("82 reset the world", 0, GameEngine.saveFlags[5]);

        // New game and back: character creation clears the hero (money 0)
        titleMenu();
        emu.key('8');
        emu.key('5');
        assertTrue(emu.waitFor(() -> GameCanvas.screenState == 18, 1000));
        // Character creation has cleared attribute 42, the money, to 0.
        assertEquals(0, GameCanvas.units[0].attributes[42]);
        emu.key(Emulator.UP);
        assertTrue(emu.waitFor(() -> GameCanvas.screenState == 3 && GameCanvas.subState == 0, 1000));
        // what a new start of the MIDlet holds
        GameCanvas.currentLevel = 0;
        // Level 0, masks of 4 (bit 2, room 2 only), no days left and no party units, so every
        // value checked after Continue must come from the record.
        GameData.unlockedRooms = GameData.knownRooms = 4L;
        GameData.roomDaysLeft = 0;
        for (int i = 1; i < GameCanvas.units.length; i++)
            GameCanvas.units[i] = null;

        titleMenu();
        // 1201 as the first item means Continue is offered; SaveRecordTest shows 1200 there when
        // it is not.
        assertEquals("Continue offered", 1201, ((int[]) Emulator.get("GameCanvas", "itemIds"))[0]);
        emu.key('5');
        assertTrue("continued", emu.waitFor(() -> GameCanvas.screenState == 7 && GameCanvas.screenId == 0, 3000));
        assertEquals(2, GameCanvas.currentLevel);
        assertEquals(900, GameCanvas.units[0].attributes[42]);
        // the party again, and Tony is not offered for hire once more
        assertEquals(1, GameCanvas.units[GameData.partyMembers[0]].spriteData[0]);
        // Unit 1 is restored as a party member and can no longer be hired.
        assertFalse(GameData.canHire(1));
        // the days left on the bought room have no place in the record: a new term starts
        assertEquals(7, GameData.roomDaysLeft);
        assertEquals(1, GameEngine.saveFlags[5]);
        // the byte after the last slot holds the tutorial step; the slot keeps its own
        assertEquals(2, GameCanvas.activityTipStage);
        assertEquals(0, GameData.lastSlot);
        assertEquals(4L | 1L << 7, GameData.unlockedRooms);
        assertEquals(4L | 1L << 7, GameData.knownRooms);
        // The loaded clock is at or after the saved time and less than 3 seconds past it.
        assertTrue(GameEngine.gameTime >= clock && GameEngine.gameTime < clock + 3000);
    }
}
