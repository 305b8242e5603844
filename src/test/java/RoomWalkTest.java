/*
 * Holds direction keys in room 2 and follows the hero step by step: its world position, the wall
 * that stops it, the view the camera picks, the game clock and its HUD digits, and the idle
 * animation on a special floor. mapPos turns the hero's world position into map pixels and is
 * reused by other tests. clockPixels samples the HUD clock's area, so a redraw shows as changed
 * pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

/**
 * Job 4 in room 2: held keys walk the hero (GameData.walk), the wall cell (7, 7) stops it, the
 * camera cuts to the view nearest the hero, game time runs and the HUD clock follows it, and
 * the special floor (0x1000) of cell (5, 2) gives the idle animation 87.
 */
public class RoomWalkTest extends GameSession {
    /** The hero's map pixel. */
    static int[] mapPos() {
        // A new array on each call, filled in place by toScreen with the map x and y.
        int[] q = new int[2];
        GameData hero = GameCanvas.units[0];
        GameEngine.toScreen(hero.position[0], hero.position[1], q);
        return q;
    }

    private int[] clockPixels() {
        BufferedImage s = emu.screen();
        // Reads a 36×10 pixel block at (96, 0) with a row stride of 36 into a new array; any
        // change in it counts as a clock redraw.
        return s.getRGB(96, 0, 36, 10, null, 0, 36);
    }

    @Test
    public void walksStopsAtAWallMovesTheCameraAndRunsTheClock() {
        emu = Emulator.roomTwo();
        GameData hero = GameCanvas.units[0];
        // start point map (160, 88) = world (22528, 22528), in cell (5, 5); camera on view 11
        assertEquals(22528, hero.position[0]);
        assertEquals(22528, hero.position[1]);
        // 94 is the cameraX of view 11 at the start point.
        assertEquals(94, GameEngine.cameraX);
        long time = GameEngine.gameTime;

        // down: steps of (614, 614) until the next one would enter the wall cell (7, 7)
        emu.press('8');
        // Holding for 1.5 s lets the hero reach the wall: 10 steps of 614 take both axes from
        // 22528 to 28668, and an 11th step would enter the blocked cell.
        emu.sleep(1500);
        emu.release('8');
        assertEquals(22528 + 10 * 614, hero.position[0]);
        assertEquals(22528 + 10 * 614, hero.position[1]);
        // The target of one more step is blocked, so the hero stopped at the wall, not because the
        // key was released.
        assertTrue(GameEngine.cellBlocked(hero.position[0] + 614, hero.position[1] + 614));

        // right: (460, -460) a step, 3.6 map pixels; past x 207 view 12 is the nearest
        emu.press('6');
        assertTrue("walked right", emu.waitFor(() -> mapPos()[0] >= 215, 3000));
        emu.release('6');
        assertTrue("camera on view 12", emu.waitFor(() -> GameEngine.cameraX == 188 && GameEngine.cameraY == 10, 1000));
        // At 1000 ms a game minute, 2000 ms is at least two game minutes since the start.
        assertTrue("game time ran", GameEngine.gameTime - time >= 2000);
        // standing still, the HUD clock shows the next minute (a game minute is a second)
        emu.sleep(200);
        // The pixels are taken before the wait, so any later redraw of the clock differs from
        // them.
        int[] clock = clockPixels();
        assertTrue("clock redrawn", emu.waitFor(() -> !Arrays.equals(clock, clockPixels()), 2000));

        // left (key 7), then up-right (key 8) to the special floor of cell (5, 2)
        emu.press('1');
        // Walks left until world x falls below 24000, then up-right until y falls below 11500,
        // which ends on cell (5, 2).
        assertTrue(emu.waitFor(() -> hero.position[0] < 24000, 3000));
        emu.release('1');
        emu.press('3');
        assertTrue(emu.waitFor(() -> hero.position[1] < 11500, 3000));
        emu.release('3');
        // Both the key state 85 and sprite 0's animation 87 must hold.
        assertTrue("idle on the special floor", emu.waitFor(() -> GameData.pressedKey == 85
                && GameCanvas.sprites[0].currentAnim == 87, 2000));
        // The special floor is not a blocked cell.
        assertFalse(GameEngine.cellBlocked(hero.position[0], hero.position[1]));
    }
}
