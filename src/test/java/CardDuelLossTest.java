/*
 * Plays the tutorial card duel to a loss by folding, checking both purses after every fold, the
 * tutorial's speakers and texts, a call that is larger than the purse, and what the loss leaves
 * behind. fold repeats the fold-and-deal cycle; each fold moves 100 (the bet type's 50 times
 * multiplier 2) from the player's purse to the dealer's. The fold counts follow from the purses:
 * 24 folds take the player from 3000 to 600, where the talk starts, and one more fold leaves 500.
 * The purses always add up to 6000.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 14 in room 3 (multiplier 2): the story takes the hero there (scenes 20, 23, 22); the first
 * select of the dealer point (unit 3, type 74) runs the tutorial scene 32 (bet type 0). Folding
 * costs 50 * 2; at 600 the tutorial talks (1171-1176, then the intro with the prize portrait,
 * unit 4), a short purse's call moves only what it holds, and folding on to 0 ends the duel: the
 * loss is paid, the dealer stays, and the loss scene 41 starts.
 */
public class CardDuelLossTest extends GameSession {
    private void fold(int times) {
        for (int i = 0; i < times; i++) {
            int[] before = CardDuelWinTest.purses();
            assertTrue(emu.waitFor(() -> CardDuelWinTest.step() == 3, 2000));
            emu.key(Emulator.UP);
            assertTrue(emu.waitFor(() -> CardDuelWinTest.step() >= 8, 2000)); // past the fold, step 7
            assertEquals(before[0] - 100, CardDuelWinTest.purses()[0]);
            assertEquals(before[1] + 100, CardDuelWinTest.purses()[1]);
            // Step 8 waits for select before dealing again; a higher step (the talk at 11 or the
            // end at 10) leaves the loop to go on without that key.
            if (CardDuelWinTest.step() == 8) {
                emu.key('5');
                assertTrue("dealt again", emu.waitFor(() -> CardDuelWinTest.step() == 3, 2000));
            }
        }
    }

    @Test
    public void foldingUntilBrokeLosesTheTutorialDuel() {
        emu = CardDuelWinTest.roomThree();
        emu.press('6');
        assertTrue("near the dealer", emu.waitFor(() -> GameEngine.focusUnit == 3, 3000));
        emu.release('6');
        emu.key('5');
        assertTrue("screen 97", emu.waitFor(() -> GameCanvas.screenId == 97 && CardDuelWinTest.step() == 3, 3000));
        assertEquals(1, GameEngine.saveFlags[6]);
        GameData[] units = GameCanvas.units;
        assertSame(units[3], CardDuelWinTest.get("dealer"));
        assertSame(units[4], CardDuelWinTest.get("prizeUnit"));
        assertEquals(2, CardDuelWinTest.get("multiplier"));
        assertEquals(3000, CardDuelWinTest.purses()[0]);
        assertEquals(3000, CardDuelWinTest.purses()[1]);
        // The money is kept so the end can check that the 3000 purse was paid out of it.
        int money = units[0].attributes[42];

        // 3000 - 24 * 100 = 600, the point where the tutorial talk begins at step 11.
        fold(24);
        assertEquals(11, CardDuelWinTest.step());
        // Speaker order for the seven messages: hero, prize unit, hero, prize unit, dealer, hero,
        // prize unit.
        GameData[] speakers = { units[0], units[4], units[0], units[4], units[3], units[0], units[4] };
        for (int i = 0; i < 7; i++) {
            assertTrue(emu.waitFor(Emulator::messageOpen, 2000));
            int head = (Integer) CardDuelWinTest.get("messageHead");
            assertSame("speaker " + i, speakers[i], ((GameData[]) CardDuelWinTest.get("messageIcons"))[head]);
            // The first six texts are 1171 to 1176; the seventh joins strings 1085 and 1086.
            String text = i < 6 ? GloftLVNI.getString(1171 + i) : GloftLVNI.getString(1085) + GloftLVNI.getString(1086);
            assertEquals(text, ((String[]) CardDuelWinTest.get("messageTexts"))[head].replace('\n', ' '));
            emu.dismissMessage();
        }
        fold(1);
        // the player's 500 is short of the 300 * 2 step: the call moves just the 500
        CardDuelWinTest.play(emu, '5', 8);
        // After the round the purses read 1000 and 5000, still 6000 in all.
        assertEquals(1000, CardDuelWinTest.purses()[0]);
        assertEquals(5000, CardDuelWinTest.purses()[1]);
        // 10 folds of 100 take the player's 1000 to 0, which ends the duel at step 10.
        fold(10);
        assertEquals(10, CardDuelWinTest.step());
        assertEquals(0, CardDuelWinTest.purses()[0]);
        assertEquals(6000, CardDuelWinTest.purses()[1]);
        assertTrue("loss scene", emu.waitFor(() -> CardDuelWinTest.get("sceneId").equals(41), 2000));
        // the dealer of the room stays, with the animation it had before the duel
        assertNotNull(units[3]);
        assertNotNull(GameCanvas.sprites[3]);
        assertEquals(CardDuelWinTest.get("savedDealerAnim"), GameCanvas.sprites[3].currentAnim);
        // The loss is paid a little later, so this waits for money minus the whole 3000 purse.
        assertTrue("paid", emu.waitFor(() -> units[0].attributes[42] == money - 3000, 3000));
    }
}
