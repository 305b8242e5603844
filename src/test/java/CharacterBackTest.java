/*
 * Enters character creation, types a single key as the name and confirms, then checks that the
 * name reverts to string 477 and that UP leads back to the title screen (state 3).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3's error path: a name of 2 characters or fewer falls back to the default; back returns to the title. */
public class CharacterBackTest extends GameSession {
    @Test
    public void shortNameFallsBackAndBackReturnsToTitle() {
        emu = Emulator.newGame();
        emu.key('8');
        emu.key('5');
        assertTrue(emu.waitFor(() -> GameCanvas.subState == 63, 1000));
        // One key gives a one-character name, so RIGHT moves on to subState 1 with the default
        // name instead of keeping it.
        emu.key('2');
        emu.key(Emulator.RIGHT);
        assertTrue(emu.waitFor(() -> GameCanvas.subState == 1, 1000));
        assertEquals(GloftLVNI.getString(477), GameCanvas.playerName);
        emu.key(Emulator.UP);
        assertTrue("back to the title", emu.waitFor(() -> GameCanvas.screenState == 3, 1000));
    }
}
