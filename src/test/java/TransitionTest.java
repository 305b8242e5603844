/*
 * Starts scene 20 and samples the screen early in the star wipe and again after it. corner reads
 * the pixel at (2, 24) with the alpha byte masked off. While the wipe is at step 6 or below, that
 * pixel must be black. Once screen 16 is reached, the step must be 20 and background filling off,
 * and the pixel must match the engine's backColor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.Test;

/**
 * Job 12: scene 20 opens with command 114 mode 3, the star wipe of screen 86: the play area
 * starts black, the star grows over 20 steps, then the scene goes on on screen 16.
 */
public class TransitionTest extends GameSession {
    static int corner(BufferedImage img) {
        return img.getRGB(2, 24) & 0xFFFFFF;
    }

    @Test
    public void starWipeRunsToItsEnd() {
        emu = SceneTest.startSceneTwenty();
        assertTrue("wipe", emu.waitFor(() -> GameCanvas.screenId == 86
                && (Integer) SceneTest.get("starWipeStep") >= 2, 1000));
        BufferedImage early = emu.screen();
        int step = (Integer) SceneTest.get("starWipeStep");
        assertTrue("early step " + step, step <= 6);
        assertEquals(0, corner(early));
        assertTrue("wipe ends", emu.waitFor(() -> GameCanvas.screenId == 16, 3000));
        assertEquals(20, SceneTest.get("starWipeStep"));
        assertEquals(false, SceneTest.get("fillBackground"));
        // The pause lets a frame be drawn on screen 16 before the corner is sampled again.
        emu.sleep(200);
        // the room's background shows again in the corner, and the scene runs on
        assertEquals(Emulator.get("GameEngine", "backColor"), corner(emu.screen()));
        assertEquals(16, GameCanvas.screenId);
        assertEquals(20, SceneTest.get("sceneId"));
    }
}
