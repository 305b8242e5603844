/*
 * Drives the room 2 hire and talk flow by key presses while polling static state in GameCanvas,
 * GameEngine and GameData. The helpers build on each other: walk holds a key until focus changes,
 * and menu waits and then pauses. hireGroup opens Tony's menu down to the hire group, ask picks a
 * row and pages its question, and yes picks the first choice; hireTony chains them. Each step
 * starts on the screen the previous one left, so their order matters. Scene 20 and room 3 come
 * from CardDuelWinTest, and the map position from RoomWalkTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * Job 5: talk to a unit in room 2. Tony's menu (section 1 talk, group 1 hire) lists Tony and Lisa;
 * the hire question has two pages (';') and a Yes/No choice ('+'), moved with up/down. After "No
 * thanks" to Lisa (scene 23), Mia refuses in room 2 and talks in room 3.
 */
public class TalkTest extends GameSession {
    /**
     * ask treats entry 7 below 27 as the question being shown, and entry 5 going above 0 as its
     * second page.
     */
    private static int[] levels() {
        return (int[]) Emulator.get("GameCanvas", "alphaLevels");
    }

    private static int choice() {
        return (Integer) Emulator.get("GameCanvas", "selectedChoice");
    }

    /**
     * The key is held, not tapped, so movement goes on until the condition holds or four seconds
     * pass; a failed wait throws before release.
     */
    static void walk(Emulator emu, int key, BooleanSupplier until) {
        emu.press(key);
        assertTrue(emu.waitFor(until, 4000));
        emu.release(key);
    }

    /** Waits for a menu screen and lets its first frames pass (they take no keys). */
    static void menu(Emulator emu, String what, BooleanSupplier shown) {
        assertTrue(what, emu.waitFor(shown, 4000));
        emu.sleep(200);
    }

    /** With Tony in focus: his unit menu, the talk groups, hire highlighted. */
    static void hireGroup(Emulator emu) {
        // The unit menu must offer four options; 4 then 5 enters the talk groups, and the final 4
        // leaves hire highlighted for ask.
        emu.key('5');
        menu(emu, "unit menu", () -> GameCanvas.screenId == 4);
        assertEquals(4, GameCanvas.optionCount);
        emu.key('4');
        emu.key('5');
        menu(emu, "talk groups", () -> GameCanvas.screenId == 4 && GameCanvas.depth == 1);
        emu.key('4');
    }

    /** From the hire group: the hire list, row `row` (0 Tony, 1 Lisa), its question on its second page. */
    static void ask(Emulator emu, int row) {
        emu.key('5');
        menu(emu, "hire list", () -> GameCanvas.screenId == 14);
        // Each 8 moves one row down, so row 1 (Lisa) takes one press.
        for (int i = 0; i < row; i++)
            emu.key('8');
        emu.key('5');
        // The first 5 opens the question on screen 102 with entry 5 still 0; the next 5 turns to
        // the second page, where the choice sits.
        assertTrue("question", emu.waitFor(() -> GameCanvas.screenId == 102 && levels()[7] < 27, 2000));
        assertEquals(0, levels()[5]);
        emu.key('5');
        assertTrue("second page", emu.waitFor(() -> levels()[5] > 0 && levels()[7] < 27, 2000));
    }

    /** Yes, on the question's second page. */
    static void yes(Emulator emu) {
        // The refusal step shows that a bare 8 gives choice 1, so 8 then 2 settles on choice 0.
        emu.key('8');
        emu.key('2');
        assertEquals(0, choice());
        emu.key('5');
    }

    /** From room 2's start: Tony hired for 100, back in the room. */
    static void hireTony(Emulator emu) {
        walk(emu, '4', () -> GameEngine.focusUnit == 1);
        hireGroup(emu);
        ask(emu, 0);
        yes(emu);
        menu(emu, "back in the menu", () -> GameCanvas.screenId == 4 && GameCanvas.depth == 0);
        // Key 0 leaves the menu for screen 0, the room view the later steps start from.
        emu.key('0');
        assertTrue(emu.waitFor(() -> GameCanvas.screenId == 0, 2000));
    }

    @Test
    public void hiresAfterPagingAndChoosing() {
        // The hero is units[0], whose attributes[42] starts at 1000 and drops by 100 for each paid
        // service.
        emu = Emulator.roomTwo();
        GameData hero = GameCanvas.units[0];

        walk(emu, '4', () -> GameEngine.focusUnit == 1);
        hireGroup(emu);

        // No: back to the talk groups, nothing paid
        ask(emu, 1);
        emu.key('8');
        assertEquals(1, choice());
        emu.key('5');
        menu(emu, "refused", () -> GameCanvas.screenId == 4 && GameCanvas.depth == 1);
        // Refusing leaves the cursor on row 1 and the 1000 untouched.
        assertEquals(1, GameCanvas.cursor);
        assertEquals(1000, hero.attributes[42]);

        // Yes: Lisa joins the party for 100 (20 fives); the outcome (1) goes to Tony's [48]
        ask(emu, 1);
        yes(emu);
        menu(emu, "back in the menu", () -> GameCanvas.screenId == 4 && GameCanvas.depth == 0);
        // Polled, so the charge may land a little after the menu is back.
        assertTrue(emu.waitFor(() -> hero.attributes[42] == 900, 1000));
        assertEquals(2, GameCanvas.units[GameData.partyMembers[0]].spriteData[0]); // Lisa's template
        assertEquals(1, GameCanvas.units[1].attributes[48]);

        // a party member is not asked again: her service is paid at once
        emu.key('4');
        emu.key('5');
        menu(emu, "talk groups", () -> GameCanvas.screenId == 4 && GameCanvas.depth == 1);
        emu.key('4');
        emu.key('5');
        menu(emu, "hire list", () -> GameCanvas.screenId == 14);
        // Lisa is still row 1; as a party member she skips the question, so a single 5 returns to
        // the unit menu and charges 100 more.
        emu.key('8');
        emu.key('5');
        menu(emu, "served", () -> GameCanvas.screenId == 4 && GameCanvas.depth == 0);
        assertTrue(emu.waitFor(() -> hero.attributes[42] == 800, 1000));
        // partyMembers[1] stays 0, so she is not added a second time.
        assertEquals(0, GameData.partyMembers[1]);

        // back out of the menu; Mia (down right) only says hello, in the dialog of screen 33
        emu.key('0');
        assertTrue(emu.waitFor(() -> GameCanvas.screenId == 0, 2000));
        walk(emu, '9', () -> GameEngine.focusUnit == 5);
        emu.key('5');
        assertTrue("dialog", emu.waitFor(() -> GameCanvas.screenId == 33, 2000));
        assertEquals(GloftLVNI.getString(1131), GameData.dialogText);
        emu.key('5');
        // Closing the dialog clears dialogText, and the amount stays 800, so talking costs
        // nothing.
        assertTrue(emu.waitFor(() -> GameCanvas.screenId == 0 && GameData.dialogText == null, 2000));
        assertEquals(800, hero.attributes[42]);

        // "No thanks" to Lisa: scene 23 sets flags 24 and 25, so Mia talks only in room 3; here
        // she refuses (663)
        walk(emu, '2', () -> RoomWalkTest.mapPos()[1] <= 82);
        walk(emu, '6', () -> GameEngine.focusUnit == 2);
        CardDuelWinTest.answerSceneTwenty(emu, 0);
        emu.dismissMessage();
        // Flag 25 reaching 5 with the room view back marks the scene as done before turning to
        // Mia.
        assertTrue(emu.waitFor(() -> GameEngine.saveFlags[25] == 5 && GameCanvas.screenId == 0, 3000));
        walk(emu, '8', () -> GameEngine.focusUnit == 5);
        emu.key('5');
        // Here her reply arrives as a queued message rather than a dialog, so dialogText stays
        // null and the next 5 empties the queue.
        assertTrue("refused", emu.waitFor(() -> GameData.messageQueue.size() > 0, 2000));
        assertEquals(GloftLVNI.getString(663), GameData.messageQueue.elementAt(0));
        assertTrue(GameData.dialogText == null);
        emu.key('5');
        assertTrue(emu.waitFor(() -> GameData.messageQueue.size() == 0, 2000));

        // scene 22 takes the hero to room 3, where Mia waits and talks
        CardDuelWinTest.toRoomThree(emu);
        walk(emu, '8', () -> GameEngine.focusUnit == 5);
        emu.key('5');
        assertTrue("dialog in room 3", emu.waitFor(() -> GameCanvas.screenId == 33, 2000));
        assertEquals(GloftLVNI.getString(1131), GameData.dialogText);
    }
}
