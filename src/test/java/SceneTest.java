/*
 * Walks to unit 2 in room 2 and selects it to start scene 20, then follows the scene to its end.
 * It tracks the largest cameraX while waiting for the first message and checks where the actor
 * ends up. It then checks the flag and room writes that run only after the message, the pause and
 * choice, the chained scene 23, and the timed start of scene 22. startSceneTwenty is shared with
 * ScenePauseTest, and get reads game fields by name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 12: selecting unit 2 in room 2 starts scene 20 (pack "/2"): camera and actor slides, a
 * message, flag writes, a pause, a choice that chains scene 23, which schedules scene 22; the end
 * returns to screen 0.
 */
public class SceneTest extends GameSession {
    /** From the start to room 2, then walks right to unit 2 and selects it. */
    static Emulator startSceneTwenty() {
        Emulator emu = Emulator.roomTwo();
        emu.press('6');
        assertTrue("near unit 2", emu.waitFor(() -> GameEngine.focusUnit == 2, 3000));
        emu.release('6');
        emu.key('5');
        assertTrue("scene 20", emu.waitFor(() -> get("sceneId").equals(20), 1000));
        return emu;
    }

    @Test
    public void runsTheLobbySceneAndReturns() {
        emu = startSceneTwenty();
        // The start position proves the camera moved to its end point.
        int[] startCam = { GameEngine.cameraX, GameEngine.cameraY };
        // A one-element array, so the waiting lambda can update the largest cameraX seen.
        int[] maxX = { 0 };
        assertTrue(emu.waitFor(() -> {
            maxX[0] = Math.max(maxX[0], GameEngine.cameraX);
            return Emulator.messageOpen();
        }, 6000));
        // slides from view 10 (0, 10) to (60, 10), to the centre of (176, 96), then the camera
        // follows unit 2 there; the slide toward the centred point never passes it
        assertEquals(110, maxX[0]);
        // The largest x seen equals the final 110, so the slide never went past its end.
        assertEquals(110, GameEngine.cameraX);
        assertEquals(8, GameEngine.cameraY);
        assertTrue(startCam[0] != 110 || startCam[1] != 8);
        int[] w = new int[2];
        // Unit 2 must stand exactly at the world point of map (176, 96).
        GameEngine.toWorldCoords(176, 96, w);
        assertEquals(w[0], GameCanvas.units[2].position[0]);
        assertEquals(w[1], GameCanvas.units[2].position[1]);
        assertEquals(GloftLVNI.getScriptString(1), ((String[]) get("messageTexts"))[(Integer) get("messageHead")]);
        // the scene waits on the message: the flags come after it
        emu.sleep(300);
        // Flag 5 is still 0 while the message is open; it turns 1 only after dismissal.
        assertEquals(0, GameEngine.saveFlags[5]);
        emu.dismissMessage();
        assertTrue(emu.waitFor(() -> GameEngine.saveFlags[5] == 1, 1000));
        // Bit 3 of both masks: room 3 is now unlocked and known.
        assertEquals(8L, GameData.unlockedRooms & 8L);
        assertEquals(8L, GameData.knownRooms & 8L);
        assertEquals(3, GameCanvas.focusTarget[3]);
        assertTrue("pause", emu.waitFor(() -> get("pauseMode").equals(1), 1000));
        emu.key('5');
        emu.dismissMessage(); // the choice: the first row, "No thanks", chains scene 23
        assertTrue(emu.waitFor(() -> get("sceneId").equals(23), 1000));
        emu.dismissMessage();
        assertTrue("back on screen 0", emu.waitFor(() -> GameCanvas.screenId == 0 && get("sceneId").equals(-1), 2000));
        // Scene 23 left level 2 and scene 22 scheduled.
        assertEquals(2, GameCanvas.scheduledSceneLevel);
        assertEquals(22, GameCanvas.scheduledSceneId);
        assertEquals("...Mia waits in room 3...", get("hintText"));
        // three game minutes later (3 s at normal speed) the scheduled scene starts
        assertTrue("scheduled scene", emu.waitFor(() -> get("sceneId").equals(22), 6000));
        // Once the scheduled scene starts, scheduledSceneLevel goes back to -1.
        assertEquals(-1, GameCanvas.scheduledSceneLevel);
    }
}
