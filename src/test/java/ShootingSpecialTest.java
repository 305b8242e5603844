/*
 * Loads the dice so that the second target is the special one. One normal hit scores 5, then the
 * round's pause menu opens and closes, and the special target is hit from the right end. The test
 * follows scene 151 back to room 2 and checks that the round is undone. A second round started
 * from unit 2 must begin with both step counts at 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 15: hitting the special target (row 73, type 65) wipes the score and ends the round through
 * scene 151, which returns to screen 96: the round is undone and room 2 is entered again. On the
 * way, the round's pause menu opens and closes without firing. A next round starts with the
 * hero's step range at 5 / 5.
 */
public class ShootingSpecialTest extends GameSession {
    static boolean specialUp() {
        // Scans the target slots, where 0 is an empty slot, for a unit whose attribute 54 is 65.
        for (int u : (int[]) get("targetUnits"))
            if (u != 0 && GameCanvas.units[u].attributes[54] == 65)
                return true;
        return false;
    }

    @Test
    public void specialTargetWipesTheScore() throws Exception {
        // row 71 (type 64: 5 points) first, then the special row 73, 40 ticks later
        ShootingTest.loadDice(1, 0, 3, 0);
        emu = ShootingTest.toChoice();
        GameData hero = GameCanvas.units[0];
        // Outfit and money from before the round, to check that the undone round leaves both
        // unchanged.
        int outfit = hero.attributes[55], money = hero.attributes[42];
        ShootingTest.chooseShooting(emu);
        emu.key('5'); // row 71 is in reach from the middle
        assertTrue(emu.waitFor(() -> get("hits").equals(1), 2000));
        assertEquals(5, get("score"));
        // the pause menu (its round layout starts with the sound item) and back: nothing fired
        emu.key(Emulator.RIGHT);
        assertTrue(emu.waitFor(() -> GameCanvas.screenId == 32, 1000));
        emu.sleep(300);
        // 785 as the first item id is the round's layout of the pause menu.
        assertEquals(785, ((int[]) get("itemIds"))[0]);
        emu.key(Emulator.UP);
        assertTrue(emu.waitFor(() -> GameCanvas.screenId == 91, 1000));
        // Only the one shot fired so far has been used; opening and closing the menu fired none.
        assertEquals(14, get("shotsLeft"));

        assertTrue("special target", emu.waitFor(ShootingSpecialTest::specialUp, 4000));
        // the special is in reach only from the right end
        ShootingTest.stepToEnd(emu, '6', "leftSteps");
        emu.key('5');
        assertTrue("scene 151", emu.waitFor(() -> get("sceneId").equals(151), 2000));
        // Scene 151 returns to screen 96, which leads back into room 2.
        assertEquals(96, get("sceneReturnScreen"));
        // The score is wiped to 0 while the hit count stays 1.
        assertEquals(0, get("score"));
        assertEquals(1, get("hits"));
        ShootingTest.message(emu);
        emu.key('5');
        assertTrue("screen 96, then room 2", emu.waitFor(() -> get("sceneId").equals(-1)
                && GameCanvas.currentLevel == 2 && GameCanvas.screenId == 0, 5000));
        // The 5 points were not paid, and the outfit is back.
        assertEquals(outfit, hero.attributes[55]);
        assertEquals(money, hero.attributes[42]);
        assertEquals(true, Emulator.get("GameData", "playerControl"));
        assertEquals(1, GameCanvas.units[2].spriteData[20]);
        // Unit slots from 28 up are empty again.
        for (int i = 28; i < GameCanvas.units.length; i++)
            assertNull(GameCanvas.units[i]);

        // the next round starts with the hero in the middle of its step range again
        TalkTest.walk(emu, '6', () -> RoomWalkTest.mapPos()[0] >= 200);
        // Walks down until unit 2 is in focus, then replays scene 20 up to its choice.
        TalkTest.walk(emu, '2', () -> GameEngine.focusUnit == 2);
        ShootingTest.choice(emu);
        ShootingTest.chooseShooting(emu);
        assertEquals(5, get("leftSteps"));
        assertEquals(5, get("rightSteps"));
    }
}
