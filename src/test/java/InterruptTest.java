/*
 * Simulates an interruption by calling pauseApp and showing a Form, then checks that the game's
 * frame counter and clock stop. The resume runs on the event thread, so the state right after
 * startApp's show can be sampled before any frame runs; the later asserts check the pause menu
 * that the resume opens. A second round pauses without hiding the canvas and resumes the same way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 18: another screen hides the canvas (an incoming call: pauseApp, then a Form is shown), so
 * the frame loop pauses; the host's startApp shows the canvas again, which repaints fully, clears
 * the keys and opens the pause menu on its last item. pauseApp and startApp alone, with the canvas
 * on screen, pause and resume the same way.
 */
public class InterruptTest extends GameSession {
    @Test
    public void pausesWhileHiddenAndOpensThePauseMenuOnReturn() throws Exception {
        emu = Emulator.roomTwo();

        // GloftLVNI.instance is the MIDlet, so this is the Display the canvas is shown on.
        Display display = Display.getDisplay(GloftLVNI.instance);
        MIDletBridge.getMIDletAccess().pauseApp();
        display.setCurrent(new Form("call"));
        assertTrue("hidden", emu.waitFor(() -> (Boolean) Emulator.get("GameCanvas", "suspended"), 1000));
        // A short wait before the counters are sampled, so a frame already under way can finish
        // first.
        emu.sleep(100);
        long ticks = GameCanvas.blinkTicks;
        long clock = GameEngine.gameTime;
        emu.sleep(400);
        // blinkTicks and gameTime both stay unchanged, so neither the frame loop nor the game
        // clock ran.
        assertEquals("no frames while hidden", ticks, GameCanvas.blinkTicks);
        assertEquals(clock, GameEngine.gameTime);

        // On the event thread: startApp queues the show, and the check is queued right behind it,
        // ahead of any frame the shown canvas asks for.
        Object[] seen = new Object[3];
        display.callSerially(() -> {
            try {
                MIDletBridge.getMIDletAccess().startApp();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            display.callSerially(() -> {
                seen[0] = GameCanvas.dirtyMask;
                seen[1] = ((byte[]) Emulator.get("GameCanvas", "keyStates"))[14];
                seen[2] = Emulator.get("GameCanvas", "resumeRequested");
            });
        });
        assertTrue("shown", emu.waitFor(() -> seen[2] != null, 2000));
        // 1023 has its ten low bits set, so every dirty flag is raised.
        assertEquals("full repaint", 1023, seen[0]);
        // Index 14 is the game key that RIGHT maps to, as CharacterTest notes.
        assertEquals("key 14 as pressed", (byte) -1, seen[1]);
        assertEquals(true, seen[2]);
        assertTrue("pause menu", emu.waitFor(() -> GameCanvas.screenId == 32 && GameCanvas.subState == 0, 1000));
        int[] menu = (int[]) Emulator.get("GameCanvas", "menuCursor");
        // menuCursor holds the cursor at [0] and the item count at [1], so count - 1 is the last
        // item.
        assertEquals("cursor on the last item", menu[1] - 1, menu[0]);
        assertEquals(false, Emulator.get("GameCanvas", "resumeRequested"));
        assertTrue("frames again", GameCanvas.blinkTicks > ticks);

        // paused with the canvas still on screen: the same pause, and startApp resumes it
        emu.key('5');
        assertTrue("resumed", emu.waitFor(() -> GameCanvas.screenId == 0, 1000));
        // No Form is shown this time, so the canvas stays current through the pause.
        MIDletBridge.getMIDletAccess().pauseApp();
        emu.sleep(100);
        ticks = GameCanvas.blinkTicks;
        emu.sleep(300);
        assertEquals("no frames while paused", ticks, GameCanvas.blinkTicks);
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue("pause menu again", emu.waitFor(() -> GameCanvas.screenId == 32 && GameCanvas.subState == 0, 1000));
    }
}
