import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 5: talk to a unit in room 2. Tony's menu (section 1 talk, group 1 hire) lists Tony and Lisa;
 * the hire question has two pages (';') and a Yes/No choice ('+'), moved with up/down.
 */
public class TalkTest extends GameSession {
    private static int[] levels() {
        return (int[]) Emulator.get("GameCanvas", "alphaLevels");
    }

    private static int choice() {
        return (Integer) Emulator.get("GameCanvas", "messageMode");
    }

    private void walk(int key, java.util.function.BooleanSupplier until) {
        emu.press(key);
        assertTrue(emu.waitFor(until, 4000));
        emu.release(key);
    }

    /** Waits for a menu screen and lets its first frames pass (they take no keys). */
    private void menu(String what, java.util.function.BooleanSupplier shown) {
        assertTrue(what, emu.waitFor(shown, 4000));
        emu.sleep(200);
    }

    /** From screen 4 at depth 1 (Tony's talk groups, hire highlighted): the hire list, Lisa, the question. */
    private void askForLisa() {
        emu.key('5');
        menu("hire list", () -> GameCanvas.screenId == 14);
        emu.key('8');
        emu.key('5');
        assertTrue("question", emu.waitFor(() -> GameCanvas.screenId == 102 && levels()[7] < 27, 2000));
        assertEquals(0, levels()[5]);
        emu.key('5');
        assertTrue("second page", emu.waitFor(() -> levels()[5] > 0 && levels()[7] < 27, 2000));
    }

    @Test
    public void hiresAfterPagingAndChoosing() {
        emu = Emulator.roomTwo();
        GameData hero = GameCanvas.units[0];

        walk('4', () -> GameEngine.focusUnit == 1);
        emu.key('5');
        menu("unit menu", () -> GameCanvas.screenId == 4);
        assertEquals(4, GameCanvas.frameNo);
        emu.key('4');
        emu.key('5');
        menu("talk groups", () -> GameCanvas.screenId == 4 && GameCanvas.depth == 1);
        emu.key('4');

        // No: back to the talk groups, nothing paid
        askForLisa();
        emu.key('8');
        assertEquals(1, choice());
        emu.key('5');
        menu("refused", () -> GameCanvas.screenId == 4 && GameCanvas.depth == 1);
        assertEquals(1, GameCanvas.cursor);
        assertEquals(1000, hero.attributes[42]);

        // Yes: Lisa joins the party for 100 (20 fives); the outcome (1) goes to Tony's [48]
        askForLisa();
        emu.key('8');
        emu.key('2');
        assertEquals(0, choice());
        emu.key('5');
        menu("back in the menu", () -> GameCanvas.screenId == 4 && GameCanvas.depth == 0);
        assertTrue(emu.waitFor(() -> hero.attributes[42] == 900, 1000));
        assertEquals(2, GameData.partyMembers[0]);
        assertEquals(1, GameCanvas.units[1].attributes[48]);

        // a party member is not asked again: her service is paid at once
        emu.key('4');
        emu.key('5');
        menu("talk groups", () -> GameCanvas.screenId == 4 && GameCanvas.depth == 1);
        emu.key('4');
        emu.key('5');
        menu("hire list", () -> GameCanvas.screenId == 14);
        emu.key('8');
        emu.key('5');
        menu("served", () -> GameCanvas.screenId == 4 && GameCanvas.depth == 0);
        assertTrue(emu.waitFor(() -> hero.attributes[42] == 800, 1000));
        assertEquals(0, GameData.partyMembers[1]);

        // back out of the menu; Mia (down right) only says hello, in the dialog of screen 33
        emu.key('0');
        assertTrue(emu.waitFor(() -> GameCanvas.screenId == 0, 2000));
        walk('9', () -> GameEngine.focusUnit == 5);
        emu.key('5');
        assertTrue("dialog", emu.waitFor(() -> GameCanvas.screenId == 33, 2000));
        assertEquals(GloftLVNI.getString(1131), GameData.dialogText);
        emu.key('5');
        assertTrue(emu.waitFor(() -> GameCanvas.screenId == 0 && GameData.dialogText == null, 2000));
        assertEquals(800, hero.attributes[42]);

        // once scene 23 has set flags 24 and 25, Mia talks only in room 3: here she refuses (663)
        GameEngine.saveFlags[24] = 3;
        GameEngine.saveFlags[25] = 5;
        emu.key('5');
        assertTrue("refused", emu.waitFor(() -> GameData.messageQueue.size() > 0, 2000));
        assertEquals(GloftLVNI.getString(663), GameData.messageQueue.elementAt(0));
        assertTrue(GameData.dialogText == null);
    }
}
