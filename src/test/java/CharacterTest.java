/*
 * Walks the character creation screens one key at a time, asserting the subState and unit 0's
 * attributes after each input, then confirms and waits for room 2. The name typed at subState 63
 * is saved so it can be compared after the room loads, which shows that creation carried it over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 2 and 3: from the title menu to character creation and into room 2. The game reads the
 * device's UP key (-1) as its key 13 and RIGHT (-4) as its key 14.
 */
public class CharacterTest extends GameSession {
    @Test
    public void createsTheCharacterAndEntersRoomTwo() {
        emu = Emulator.newGame();
        GameData player = GameCanvas.units[0];
        // After key 6 the first attribute must be 1 and the name still the default string 504.
        emu.key('6');
        assertEquals(1, player.attributes[0]);
        assertEquals(GloftLVNI.getString(504), GameCanvas.playerName);
        emu.key('8');
        emu.key('5');
        assertTrue("name entry", emu.waitFor(() -> GameCanvas.subState == 63, 1000));
        // Three keys give a three-character name, long enough to be kept, so RIGHT moves on to
        // subState 2.
        emu.key('2');
        emu.key('3');
        emu.key('4');
        emu.key(Emulator.RIGHT);
        assertTrue(emu.waitFor(() -> GameCanvas.subState == 2, 1000));
        String name = GameCanvas.playerName;
        assertEquals(3, name.length());
        emu.key('8');
        emu.key('8');
        assertEquals(4, GameCanvas.subState);
        assertEquals("gender 1's default style is on its list", 6, player.attributes[4]);
        // From style 6, one step right wraps to 0, so 6 is the last style of that list.
        emu.key('6');
        assertEquals("past the last style, the first", 0, player.attributes[4]);
        emu.key(Emulator.RIGHT);
        assertTrue("confirm popup", emu.waitFor(() -> GameData.dialogText != null, 1000));
        assertEquals(GloftLVNI.getString(1128), GameData.dialogText.replace('\n', ' '));
        emu.key('8');
        emu.key('5');
        // Screens 21 and 22 are excluded, so the wait ends only once the room's transition screens
        // have passed.
        assertTrue("room 2", emu.waitFor(() -> GameCanvas.screenState == 7 && GameCanvas.currentLevel == 2
                && GameCanvas.screenId != 22 && GameCanvas.screenId != 21, 5000));
        assertEquals(name, GameCanvas.playerName);
        assertEquals(1, player.attributes[0]);
        assertEquals(0, player.attributes[4]);
    }
}
