/*
 * Checks the cheat unlock and the cheat screen by sending single-frame key presses straight to the
 * canvas; the emulator's 80 ms tap would span several frames. It first sends the keys in the wrong
 * order and asserts that neither the flag nor the green banner appears, then sends the right
 * order. After a new game it edits the room, money and hour rows of cheatValues and checks that
 * RIGHT applies them: room 3, money 2000 and hour 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 17: keys 2, 0, 0, 8 on a menu (each down for one frame, as updateMenuInput counts held
 * frames) enable the cheat; in a room key 0 opens the cheat screen (state 11), whose values key
 * 14 applies before it enters the chosen room.
 */
public class CheatTest extends GameSession {
    /**
     * keyPressed and keyReleased are queued on the emulator's event thread with callSerially, the
     * thread on which device keys reach the canvas.
     */
    private static void onEventThread(Runnable r) {
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(r);
    }

    /** Key `code` (game slot `slot`) down for exactly one frame, then six frames of rest. */
    private void frameKey(int code, int slot) {
        GameCanvas c = (GameCanvas) emu.canvas();
        onEventThread(() -> c.keyPressed(code));
        // Releases only after the game has seen the key in keyState[slot], so the key is down for
        // at least that frame; slot is the game's index for this key.
        assertTrue(emu.waitFor(() -> GameCanvas.keyState[slot] > 0, 1000));
        onEventThread(() -> c.keyReleased(code));
        // The 400 ms of rest keep consecutive presses apart, so each one counts as a separate key
        // in the sequence.
        emu.sleep(400);
    }

    /**
     * Scans the top 14 rows across 132 columns. Masking with 0xc0c0c0 keeps the two high bits of
     * each channel, so a strongly green pixel with little red or blue matches.
     */
    private static boolean bannerShown(BufferedImage s) {
        for (int y = 0; y < 14; y++)
            for (int x = 0; x < 132; x++)
                if ((s.getRGB(x, y) & 0xc0c0c0) == 0x00c000) // green text
                    return true;
        return false;
    }

    @Test
    public void enablesTheCheatAndAppliesItsValues() {
        emu = Emulator.start("GloftLVNI");
        assertTrue(emu.waitFor(() -> GameCanvas.screenState == 3 && GameCanvas.subState == 0, 10000));
        emu.sleep(200);
        emu.key('5');
        assertTrue("title menu", emu.waitFor(() -> GameCanvas.subState == 1, 2000));
        // a broken sequence: 8 where the second 0 belongs
        frameKey('2', 1);
        frameKey('0', 6);
        frameKey('8', 2);
        frameKey('0', 6);
        assertFalse((Boolean) Emulator.get("GameCanvas", "cheatUnlocked"));
        assertFalse(bannerShown(emu.screen()));
        frameKey('2', 1);
        frameKey('0', 6);
        frameKey('0', 6);
        frameKey('8', 2);
        assertTrue((Boolean) Emulator.get("GameCanvas", "cheatUnlocked"));
        assertTrue("Cheat mode enabled", emu.waitFor(() -> bannerShown(emu.screen()), 1000));

        // new game (the first item) into room 2
        while (((int[]) Emulator.get("GameCanvas", "menuCursor"))[0] != 0)
            frameKey('2', 1);
        emu.key('5');
        assertTrue(emu.waitFor(() -> GameCanvas.screenState == 18 && GameCanvas.subState == 0, 3000));
        emu.enterRoomTwo();
        emu.key('0');
        assertTrue("cheat screen", emu.waitFor(() -> GameCanvas.screenState == 11, 1000));
        emu.sleep(400);
        // This is the array the cheat screen edits, so the asserts below see the key changes
        // without reading the field again.
        int[] v = (int[]) Emulator.get("GameCanvas", "cheatValues");
        assertEquals(2, v[0]);
        assertEquals(1000, v[3]);
        assertEquals(8, v[4]);
        frameKey('6', 4); // room 3
        frameKey('8', 2);
        frameKey('8', 2);
        frameKey('8', 2); // the money row
        frameKey('9', 10); // +1000
        frameKey('8', 2);
        frameKey('6', 4); // hour 9
        assertEquals(3, v[0]);
        assertEquals(2000, v[3]);
        assertEquals(9, v[4]);
        emu.key(Emulator.RIGHT);
        assertTrue("room 3", emu.waitFor(() -> GameCanvas.screenState == 7 && GameCanvas.currentLevel == 3
                && GameCanvas.screenId == 0, 3000));
        assertEquals(2000, GameCanvas.units[0].attributes[42]);
        // gameTime / 60000 must equal the hour chosen on the cheat screen, 9.
        assertEquals(9, GameEngine.gameTime / 60000L);
        // x 96 is room 3's start point, the same place the door leads to.
        assertEquals(96, RoomWalkTest.mapPos()[0]);
    }
}
