/*
 * Base class for the game tests: each test keeps its Emulator in emu, and the @After hook stops
 * it, so the MIDlet is destroyed even when the test fails.
 */
import org.junit.After;

/** What every game test shares: the emulator it starts, stopped after the test. */
public abstract class GameSession {
    protected Emulator emu;

    @After
    public void tearDown() {
        if (emu != null)
            emu.stop();
    }

    /** A static field of GameCanvas, private ones included. */
    static Object get(String field) {
        return Emulator.get("GameCanvas", field);
    }
}
