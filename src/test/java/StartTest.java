/*
 * Boots the game in the emulator and waits up to ten seconds for screen state 3, sub-state 0, with
 * the intro marked finished. It then taps 5 to open the menu, and checks that the menu has two
 * entries and that its first item id is 1200.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the MIDlet boots with the loading bar and reaches the title menu. */
public class StartTest extends GameSession {
    @Test
    public void bootsToTheTitleMenu() {
        emu = Emulator.start("GloftLVNI");
        assertTrue("title reached", emu.waitFor(() -> GameCanvas.screenState == 3 && GameCanvas.subState == 0, 10000));
        assertTrue(GameCanvas.introFinished);
        emu.sleep(200);
        emu.tap('5', 100);
        assertTrue("menu shown", emu.waitFor(() -> GameCanvas.subState == 1, 2000));
        // no saved game: new game and quit only
        assertEquals(2, ((int[]) Emulator.get("GameCanvas", "menuCursor"))[1]);
        assertEquals(1200, ((int[]) Emulator.get("GameCanvas", "itemIds"))[0]);
    }
}
