/*
 * Starts scene 20 and dismisses its first message. The scene's pause in mode 1, with pauseTicks
 * -1, must ignore time and a direction key, and end only on select; the next record then opens the
 * choice message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: scene 20's pause (command 100, mode 1, no time limit) holds the scene until select. */
public class ScenePauseTest extends GameSession {
    @Test
    public void pauseWaitsForSelect() {
        emu = SceneTest.startSceneTwenty();
        emu.dismissMessage();
        assertTrue("pause", emu.waitFor(() -> SceneTest.get("pauseMode").equals(1), 1000));
        assertEquals(-1, SceneTest.get("pauseTicks"));
        // 600 ms of waiting shows that the pause does not end by time.
        emu.sleep(600);
        // a direction does not end a mode 1 pause; the next record (the choice) waits
        emu.key('6');
        emu.sleep(300);
        assertEquals(1, SceneTest.get("pauseMode"));
        assertEquals(20, SceneTest.get("sceneId"));
        // No message is open, so the record after the pause has not run yet.
        assertFalse(Emulator.messageOpen());
        emu.key('5');
        assertTrue("the scene goes on", emu.waitFor(Emulator::messageOpen, 1000));
        assertEquals(0, SceneTest.get("pauseMode"));
        // The message on display is messageTexts at index messageHead; line breaks are ignored in
        // the comparison.
        String choice = ((String[]) SceneTest.get("messageTexts"))[(Integer) SceneTest.get("messageHead")];
        assertEquals(GloftLVNI.getScriptString(20).replace('\n', ' '), choice.replace('\n', ' '));
    }
}
