/*
 * Drives a new room-2 game through scene 20's choice into the card duel and checks a full win, and
 * holds the navigation and polling helpers that the other duel and room tests reuse. Every helper
 * blocks on emu.waitFor with a timeout and fails through a named assertTrue, so a stuck screen
 * reports where it stopped. State is read from GameCanvas's static fields through GameSession.get,
 * so the helpers work only after an Emulator has started the MIDlet. play expects the duel to be
 * waiting at step 3 and leaves it there again unless the round ended the duel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 14 in room 2 (multiplier 1, no dealer point): scene 20's "Cards" answer runs scene 30,
 * whose command 130 makes a dealer in unit slot 28 and opens screen 97. Five calls take the
 * rival's 1500; the win pays (3000 - 1500) / 5 in fives plus 10 luck, removes the made dealer
 * and starts the win scene 40. The helpers serve the other card-duel tests.
 */
public class CardDuelWinTest extends GameSession {
    /**
     * The duel's current step: the callers treat 3 as waiting for a key, 8 as a finished round and
     * 10 as the end of the duel.
     */
    static int step() {
        return (Integer) get("minigameStep");
    }

    /**
     * Both purses in one array, player first, so [0] and [1] are compared with the expected pair.
     */
    static int[] purses() {
        return new int[] { (Integer) get("playerMoney"), (Integer) get("opponentMoney") };
    }

    /** New game to room 2, select unit 2 (scene 20), then answer row `answer` of its choice. */
    static Emulator sceneTwenty(int answer) {
        Emulator emu = Emulator.roomTwo();
        // Key 6 is held rather than tapped, so the hero keeps walking until unit 2 is in focus;
        // the release then stops the walk.
        emu.press('6');
        assertTrue("near unit 2", emu.waitFor(() -> GameEngine.focusUnit == 2, 3000));
        emu.release('6');
        answerSceneTwenty(emu, answer);
        return emu;
    }

    /** With unit 2 in focus: select it (scene 20), then answer row `answer` of its choice. */
    static void answerSceneTwenty(Emulator emu, int answer) {
        emu.key('5');
        assertTrue("scene 20", emu.waitFor(() -> get("sceneId").equals(20), 1000));
        emu.dismissMessage();
        // Waits for pause mode 1 before the select that brings up the choice message.
        assertTrue("pause", emu.waitFor(() -> get("pauseMode").equals(1), 3000));
        emu.key('5');
        assertTrue(emu.waitFor(Emulator::messageOpen, 5000));
        emu.sleep(400);
        // Each 8 moves the choice down one row, so answer 1 takes one press; the dismiss then
        // confirms that row.
        for (int i = 0; i < answer; i++)
            emu.key('8');
        emu.dismissMessage();
    }

    /** "No thanks" in scene 20: scene 23, then scene 22 opens the rooms and takes the hero to room 3. */
    static Emulator roomThree() {
        Emulator emu = sceneTwenty(0);
        toRoomThree(emu);
        return emu;
    }

    /** After "No thanks": the messages of scenes 23 and 22 taken, up to room 3. */
    static void toRoomThree(Emulator emu) {
        // Loops until room 3 is reached at screen 0. Each pass waits for a message, screen 19 or
        // arrival, and presses select unless the hero has already arrived, so any number of
        // messages along the way is taken.
        while (!(GameCanvas.currentLevel == 3 && GameCanvas.screenId == 0)) {
            assertTrue("to room 3", emu.waitFor(() -> Emulator.messageOpen() || GameCanvas.screenId == 19
                    || GameCanvas.currentLevel == 3 && GameCanvas.screenId == 0, 8000));
            if (GameCanvas.currentLevel != 3 || GameCanvas.screenId != 0) {
                emu.sleep(400);
                emu.key('5');
            }
        }
    }

    /** The duel of scene 30, dealt and waiting at step 3. */
    static Emulator duelInRoomTwo() {
        Emulator emu = sceneTwenty(1);
        assertTrue("screen 97", emu.waitFor(() -> GameCanvas.screenId == 97, 3000));
        emu.dismissMessage(); // the intro 1085 + 1086..1089
        assertTrue("dealt", emu.waitFor(() -> step() == 3, 2000));
        return emu;
    }

    /** Presses key at step 3 and waits for the step it leads to; then deals again from step 8. */
    static void play(Emulator emu, int key, int expectStep) {
        assertTrue(emu.waitFor(() -> step() == 3, 2000));
        emu.key(key);
        assertTrue("step " + expectStep, emu.waitFor(() -> step() == expectStep, 2000));
        // After a round that ends at step 8, select deals again so the next play call finds step
        // 3; step 10 is left alone because the duel is over.
        if (expectStep == 8) {
            emu.key('5');
            assertTrue("dealt again", emu.waitFor(() -> step() == 3, 2000));
        }
    }

    @Test
    public void fiveCallsWinTheRivalsPurse() {
        emu = duelInRoomTwo();
        GameData hero = GameCanvas.units[0];
        GameData dealer = GameCanvas.units[28];
        assertTrue(dealer == get("dealer"));
        assertEquals(74, dealer.kind);
        assertEquals(GloftLVNI.getString(480) + ": ", get("dealerLabel"));
        assertEquals(1, get("multiplier"));
        assertNull(get("prizeUnit"));
        // Money and luck are read before play so the payout is checked as a difference: 3000 -
        // 1500 = 1500 more money and 10 more luck.
        int money = hero.attributes[42];
        int luck = hero.attributes[35];
        // Each call moves 300 to the player, so after i calls the player holds 1500 + 300i and the
        // rival 1500 - 300i; i = 4 leaves 2700 and 300.
        for (int i = 1; i <= 4; i++) {
            play(emu, '5', 8);
            assertEquals(1500 + 300 * i, purses()[0]);
            assertEquals(1500 - 300 * i, purses()[1]);
        }
        // The fifth call takes the rival's last 300, which ends the duel at step 10 instead of 8.
        play(emu, '5', 10);
        assertEquals(3000, purses()[0]);
        assertEquals(0, purses()[1]);
        assertTrue("win scene", emu.waitFor(() -> get("sceneId").equals(40), 2000));
        assertNull(GameCanvas.units[28]);
        assertNull(GameCanvas.sprites[28]);
        // The money is polled rather than read at once, because it only has to arrive within 3 s
        // of the win scene starting.
        assertTrue("paid", emu.waitFor(() -> hero.attributes[42] == money + 1500, 3000));
        assertEquals(luck + 10, hero.attributes[35]);
    }
}
