/*
 * Plays a full round of the gallery with the dice forced so that every target shows in row 70. It
 * checks the hero's round outfit, the hidden units, a miss from the middle, a hit from the left
 * end and a target that leaves unshot. Then it checks the end of the round after fifteen shots,
 * with the score paid and everything restored. The static helpers are shared with other tests and
 * build on each other: toChoice reaches scene 20's choice, chooseShooting starts the round and
 * stepToEnd moves the hero; loadDice must run before the round rolls.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.Random;

import org.junit.Test;

/**
 * Job 15: the shooting gallery from scene 20's choice "Shooting" (scene 31): the hero steps to
 * the left end and hits a target (row 70, type 63: 8 points), a target left unshot leaves, the
 * other shots go, and the round ends: the score is paid and the units, the switches and the
 * hero's outfit are restored.
 */
public class ShootingTest extends GameSession {
    /** The game's dice (in room 2 only the gallery rolls) show these values first. */
    static void loadDice(int... values) throws Exception {
        ArrayDeque<Integer> q = new ArrayDeque<>();
        for (int v : values)
            q.add(v << 1); // random(min, max) = min + (next >>> 1) % (max - min)
        // Replaces GloftLVNI's private static rng by reflection; set(null, ...) works because the
        // field is static.
        java.lang.reflect.Field f = GloftLVNI.class.getDeclaredField("rng");
        f.setAccessible(true);
        f.set(null, new Random() {
            protected int next(int bits) {
                Integer v = q.poll();
                // When the queue runs out, the normal Random.next takes over, so later rolls go
                // on.
                return v != null ? v : super.next(bits);
            }
        });
    }

    /** Waits for an open message (the queue's head and tail differ) and lets it take keys. */
    static void message(Emulator emu) {
        assertTrue("message", emu.waitFor(Emulator::messageOpen, 5000));
        // The 400 ms sleep comes before the next key is sent.
        emu.sleep(400);
    }

    /** From the start to room 2 and unit 2's scene 20, up to its choice. */
    static Emulator toChoice() {
        Emulator emu = Emulator.roomTwo();
        emu.press('6');
        assertTrue(emu.waitFor(() -> GameEngine.focusUnit == 2, 3000));
        emu.release('6');
        choice(emu);
        return emu;
    }

    /** With unit 2 in focus: its scene 20, up to its choice. */
    static void choice(Emulator emu) {
        // Select starts scene 20 and its first message; select dismisses it, a further select ends
        // the mode 1 pause, and the choice message opens.
        emu.key('5');
        message(emu);
        emu.key('5');
        assertTrue("pause", emu.waitFor(() -> get("pauseMode").equals(1), 2000));
        emu.key('5');
        message(emu);
    }

    /** The third choice, "Shooting": scene 31 starts the round (screen 91). */
    static void chooseShooting(Emulator emu) {
        // Two '8' presses move from the first choice to the third, Shooting.
        emu.key('8');
        emu.key('8');
        emu.key('5');
        assertTrue("round", emu.waitFor(() -> GameCanvas.screenId == 91, 3000));
    }

    /** Holds a direction until the hero has no step left that way. */
    static void stepToEnd(Emulator emu, int key, String steps) {
        emu.press(key);
        assertTrue(emu.waitFor(() -> get(steps).equals(0), 2000));
        emu.release(key);
    }

    /** The unit of a target that is up, or 0. */
    private static int upTarget() {
        // Returns the first non-zero slot, so with several targets up the earliest slot wins.
        for (int u : (int[]) get("targetUnits"))
            if (u != 0)
                return u;
        return 0;
    }

    @Test
    public void hitsAndEndsAfterFifteenShots() throws Exception {
        // 64 zero rolls make every roll return its minimum.
        loadDice(new int[64]); // every target at row 70 (type 63), 40 ticks apart
        emu = toChoice();
        GameData hero = GameCanvas.units[0];
        int outfit = hero.attributes[55], colour = hero.attributes[8], money = hero.attributes[42];
        int[] pos = GameCanvas.units[5].position.clone();
        chooseShooting(emu);
        // Attributes 55 and 8 are set for the round and compared against the saved values at its
        // end.
        assertEquals(33, hero.attributes[55]); // dressed for the round (gender 0)
        assertEquals(184, hero.attributes[8]);
        for (int u : new int[] { 1, 2, 5 }) {
            // Units 1, 2 and 5 are hidden for the round: spriteData[20] is 0 and x is 0.
            assertEquals(0, GameCanvas.units[u].spriteData[20]);
            assertEquals(0, GameCanvas.units[u].position[0]);
        }
        // Switch 3 is changed during the round to show that the end puts it back to 0.
        GameData.switches[3] = 7; // a change made during the round
        assertEquals(63, GameCanvas.units[((int[]) get("targetUnits"))[0]].attributes[54]);
        // the shot from the middle misses row 70; from the left end it hits
        emu.key('5');
        // Waiting for no shot in flight as well makes the hit count of 0 final.
        assertTrue(emu.waitFor(() -> get("shotsLeft").equals(14) && get("shotsInFlight").equals(0), 2000));
        assertEquals(0, get("hits"));
        // Holding left uses up rightSteps, bringing the hero to the left end.
        stepToEnd(emu, '4', "rightSteps");
        emu.key('5');
        assertTrue(emu.waitFor(() -> get("hits").equals(1), 2000));
        assertEquals(8, get("score"));
        assertEquals(13, get("shotsLeft"));
        // a target left unshot leaves after its show time
        assertTrue(emu.waitFor(() -> upTarget() != 0, 4000));
        int seat = upTarget();
        GameData target = GameCanvas.units[seat];
        // The wait ends when the slot holds a different object or null, meaning the target has
        // left.
        assertTrue("left unshot", emu.waitFor(() -> GameCanvas.units[seat] != target, 6000));
        assertEquals(1, get("hits"));

        // Fires the remaining 13 shots, waiting each time for shotsLeft to drop from 12 down to 0.
        for (int n = 12; n >= 0; n--) {
            final int left = n;
            emu.key('5');
            assertTrue(emu.waitFor(() -> get("shotsLeft").equals(left), 2000));
        }
        assertTrue("round over", emu.waitFor(() -> GameCanvas.screenId != 91, 6000));
        // the score goes to the hero's money with message 1119/1120; everything is restored
        int score = (Integer) get("score");
        // 8 points for each hit in row 70.
        assertEquals(8 * (Integer) get("hits"), score);
        assertTrue(emu.waitFor(() -> hero.attributes[42] == money + score, 1000));
        // The queued message is "!" followed by string 1119, the score and string 1120.
        assertTrue(GameData.messageQueue.contains("!" + GloftLVNI.getString(1119) + score + GloftLVNI.getString(1120)));
        assertEquals(outfit, hero.attributes[55]);
        assertEquals(colour, hero.attributes[8]);
        assertEquals(0, GameData.switches[3]);
        assertEquals(true, Emulator.get("GameData", "playerControl"));
        for (int u : new int[] { 1, 2, 5 })
            assertEquals(1, GameCanvas.units[u].spriteData[20]);
        // Unit 5's position must equal the copy taken before the round.
        assertArrayEquals(pos, GameCanvas.units[5].position);
        for (int i = 28; i < GameCanvas.units.length; i++)
            assertNull(GameCanvas.units[i]);
        // The round ends on screen 19 in room 2.
        assertTrue("back in room 2", emu.waitFor(() -> GameCanvas.currentLevel == 2 && GameCanvas.screenId == 19, 5000));
    }
}
