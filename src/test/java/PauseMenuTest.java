/*
 * From room 2, opens the pause menu and moves its cursor to toggle sound, open help and quit. It
 * checks the sound item's suffix text, the help screenState and that GameCanvas.running turns
 * false at the end. cursor and suffix read private GameCanvas fields by reflection through
 * Emulator.get.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 10: key 14 (the device's RIGHT) in a room opens the pause menu (screen 32): sound on and
 * off with its 788/789 suffix, help (screenState 23) and back, and quit through 74, 83 and 82
 * to destroyApp.
 */
public class PauseMenuTest extends GameSession {
    private static int cursor() {
        return ((int[]) Emulator.get("GameCanvas", "menuCursor"))[0];
    }

    private static String suffix() {
        // soundMenuIndex is the sound item's row; its suffix in itemSuffixes is ": " followed by
        // string 788 when sound is on and 789 when it is off.
        int i = (Integer) Emulator.get("GameCanvas", "soundMenuIndex");
        return ((String[]) Emulator.get("GameCanvas", "itemSuffixes"))[i];
    }

    @Test
    public void togglesSoundShowsHelpAndQuits() {
        emu = Emulator.roomTwo();

        emu.key(Emulator.RIGHT);
        assertTrue("pause menu", emu.waitFor(() -> GameCanvas.screenId == 32 && GameCanvas.subState == 0, 2000));
        assertEquals("on the last item, resume", 6, cursor());
        assertTrue(GloftLVNI.soundEnabled);
        assertEquals(": " + GloftLVNI.getString(788), suffix());
        // Four '2' presses move the cursor up from 6 (resume) to 2, the sound item.
        emu.key('2');
        emu.key('2');
        emu.key('2');
        emu.key('2');
        assertEquals(2, cursor());
        emu.key('5');
        assertFalse(GloftLVNI.soundEnabled);
        assertEquals(": " + GloftLVNI.getString(789), suffix());
        // A second select turns sound back on and restores the 788 suffix.
        emu.key('5');
        assertTrue(GloftLVNI.soundEnabled);
        assertEquals(": " + GloftLVNI.getString(788), suffix());

        // One '8' moves from sound (row 2) to row 3, help.
        emu.key('8');
        emu.key('5');
        assertTrue("help", emu.waitFor(() -> GameCanvas.screenState == 23, 1000));
        // Checking again after 200 ms shows that help stays open until a key is pressed.
        emu.sleep(200);
        assertEquals(23, GameCanvas.screenState);
        emu.key('5');
        assertTrue("menu again", emu.waitFor(() -> GameCanvas.screenState == 7 && GameCanvas.screenId == 32
                && GameCanvas.subState == 0, 1000));

        // quit: the last item but one, dialog 753 yes, the save of 83, then 82 ends the MIDlet
        emu.key('2');
        // After help the menu reopens on resume (6), so one '2' reaches row 5, quit.
        assertEquals(5, cursor());
        emu.key('5');
        assertTrue(emu.waitFor(() -> GameCanvas.screenId == 74 && GameData.dialogText != null, 1000));
        // The dialog's yes is one '8' away from its first choice.
        emu.key('8');
        emu.key('5');
        assertTrue(emu.waitFor(() -> GameCanvas.screenId == 83, 1000));
        emu.sleep(300);
        // Screen 83 alone does not stop the game; only the select there ends it.
        assertTrue(GameCanvas.running);
        emu.key('5');
        assertTrue("ended", emu.waitFor(() -> !GameCanvas.running, 2000));
    }
}
