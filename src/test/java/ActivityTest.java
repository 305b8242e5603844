/*
 * Drives room 2's counter activity from the emulator: the menu and its price, the play-out, the
 * changed attributes, the first-activity tip, the cooldown refusal, and then a paid hire that is
 * refused. The single test shares the emulator and `stats`, a reference to unit 0's live attribute
 * array, so waits see each change as the game makes it and writes to it change the game. The order
 * matters: the refusal needs the activity just done, and the hire is too dear only because the
 * money is cut to 50 first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 6: the counter in room 2 (object 100) offers a drink (20, 30 minutes, cooldown 60 minutes,
 * +5 / +2 to attributes 43 / 44) and a meal. The first activity done brings the tip 1194. A
 * person's paid service that costs more than the money is refused like an activity (535).
 */
public class ActivityTest extends GameSession {
    @Test
    public void paysPlaysOutAndCoolsDown() {
        emu = Emulator.roomTwo();
        // The waits below observe game changes through this array reference, and a later write to
        // stats[42] sets the player's money in the game.
        int[] stats = GameCanvas.units[0].attributes;

        // Holding '2' walks until some object takes the focus; the release stops the walk so the
        // next keys reach the menu.
        emu.press('2');
        assertTrue(emu.waitFor(() -> GameEngine.focusObject >= 0, 4000));
        emu.release('2');
        emu.key('5');
        assertTrue("activity menu", emu.waitFor(() -> GameCanvas.screenId == 3, 2000));
        assertEquals(2, GameCanvas.optionCount);
        assertEquals(20, GameEngine.activityPrice());
        long start = GameEngine.gameTime;
        emu.key('5');
        assertTrue("under way", emu.waitFor(() -> GameCanvas.screenId == 5, 2000));
        assertTrue("done", emu.waitFor(() -> GameCanvas.screenId != 5, 4000));
        // The clock must advance by at least 30000 across the play-out, and timeScale must be back
        // at 100 once it ends.
        assertTrue(GameEngine.gameTime - start >= 30000);
        assertEquals(100, GameEngine.timeScale);
        // The payment can land a frame after the screen changes, so this waits: 1000 - 20 = 980,
        // and the 55 and 52 are 50 plus the +5 and +2 gains.
        assertTrue(emu.waitFor(() -> stats[42] == 980, 1000));
        assertEquals(55, stats[43]);
        assertEquals(52, stats[44]);

        assertTrue("tip", emu.waitFor(() -> GameCanvas.screenId == 106, 2000));
        assertEquals(2, GameCanvas.activityTipStage);
        // The pause keeps this select apart from the earlier keys before the tip is closed.
        emu.sleep(300);
        emu.key('5');
        assertTrue(emu.waitFor(() -> GameCanvas.screenId == 0, 2000));

        // again within the hour: refused with the time left as m:ss, nothing paid
        emu.key('5');
        assertTrue(emu.waitFor(() -> GameCanvas.screenId == 3, 2000));
        emu.key('5');
        assertTrue("cooldown", emu.waitFor(() -> GameCanvas.screenId == 15, 2000));
        String text = (String) GameData.messageQueue.elementAt(0);
        // Cutting the lengths of strings 1114 and 1115 from the front and back leaves only the
        // time; the pattern accepts 0:00 to 0:29.
        String left = text.substring(GloftLVNI.getString(1114).length(), text.length() - GloftLVNI.getString(1115).length());
        assertTrue(text, left.matches("0:[0-2][0-9]"));
        // The money is still 980, which shows that the refused try charged nothing.
        assertEquals(980, stats[42]);
        emu.key('5');
        // The wait also needs an empty message queue, so the refusal text has been consumed before
        // walking on.
        assertTrue(emu.waitFor(() -> GameCanvas.screenId == 0 && GameData.messageQueue.size() == 0, 2000));

        // a person's paid service (Tony's hire, 100) that costs more than the money is refused too
        stats[42] = 50;
        // The first walk goes down until the map y reaches 80, and the second goes left until unit
        // 1 has the focus.
        TalkTest.walk(emu, '8', () -> RoomWalkTest.mapPos()[1] >= 80);
        TalkTest.walk(emu, '4', () -> GameEngine.focusUnit == 1);
        TalkTest.hireGroup(emu);
        // Asks item 0, the hire, and confirms it with yes.
        TalkTest.ask(emu, 0);
        TalkTest.yes(emu);
        assertTrue("refused", emu.waitFor(() -> GameCanvas.screenId == 15, 2000));
        assertEquals(GloftLVNI.getString(535), GameData.messageQueue.elementAt(0));
        emu.sleep(500);
        // The money stays 50, and party slot 0 stays 0, so nobody joined.
        assertEquals(50, stats[42]);
        assertEquals(0, GameData.partyMembers[0]);
    }
}
