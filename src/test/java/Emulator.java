/*
 * Wraps MicroEmulator so a JUnit thread can start the game, press keys and inspect its state. The
 * constructor builds an EmulatorContext around a no-UI display, passes launch arguments to Common
 * and waits until a Displayable is current. Keys go through the device's input method, after which
 * flush waits on the event thread so the caller sees their effect; waitFor polls any condition.
 * Static helpers read game fields by reflection and chain the usual opening moves, newGame then
 * enterRoomTwo. Each test uses one Emulator and must stop it, which GameSession does.
 */
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs a MIDlet in MicroEmulator's headless ("no UI") default device, in this JVM, loaded
 * by the system class loader (so tests read the game's static fields directly) and with an
 * in-memory record store (nothing is saved between runs). Set up as org.microemu.app.Headless
 * does. Default device: 176x220 screen; keys 0-9 = 48-57, '*' 42, '#' 35, UP -1, DOWN -2,
 * LEFT -3, RIGHT -4, SELECT -5, soft keys -6 / -7.
 */
public class Emulator {
    /**
     * Key codes of the default device's keys other than the digits; the digits are passed as their
     * char codes, such as '5'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    /**
     * Kept as a field so that screen() can read back the image the emulator paints into.
     */
    private final NoUiDisplayComponent display = new NoUiDisplayComponent();

    /** Starts the MIDlet (startApp has returned when this does). */
    public static Emulator start(String midletClass) {
        return new Emulator(midletClass);
    }

    private Emulator(String midletClass) {
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resources are loaded through the running MIDlet's class, so the game's files come
            // from its own class path.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // Platform requests are never carried out; the answer is always false.
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        args.add("--usesystemclassloader");
        args.add(midletClass);
        // The default device description of MicroEmulator; its buttons are the ones button()
        // searches.
        DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
        // initParams returns false when it cannot use the arguments, and the test cannot run then,
        // so it throws.
        if (!common.initParams(args, device, J2SEDevice.class)) {
            throw new IllegalStateException("emulator refused arguments " + args);
        }
        common.initMIDlet(true);
        // initParams left the launcher's context bound to this thread; use the MIDlet's instead
        MIDletBridge.setThreadMIDletContext(null);
        // The class name check makes sure the MIDlet running is the one requested.
        if (MIDletBridge.getCurrentMIDlet() == null || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet " + midletClass + " did not start");
        }
        // Display.setCurrent is carried out later, on the emulator's event thread
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() { return current() != null; }
        }, 5000);
    }

    private static DisplayAccess displayAccess() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        // Null while no MIDlet access is bound, so current() returns null instead of throwing.
        return access == null ? null : access.getDisplayAccess();
    }

    /** The Displayable on screen, or null. */
    public Displayable current() {
        DisplayAccess d = displayAccess();
        return d == null ? null : d.getCurrent();
    }

    /** The Canvas on screen (fails if the current Displayable is not one). */
    public Canvas canvas() {
        return (Canvas) current();
    }

    private static J2SEButton button(int keyCode) {
        // Linear search of the device's buttons by key code; a code the device lacks throws, so no
        // event is sent for it.
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (b instanceof J2SEButton && ((J2SEButton) b).getKeyCode() == keyCode) {
                return (J2SEButton) b;
            }
        }
        throw new IllegalArgumentException("no device key with code " + keyCode);
    }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    /**
     * Presses a device key through the emulator's own path (as its window does); returns once
     * Canvas.keyPressed has run on the emulator's event thread.
     */
    public void press(int keyCode) {
        input().buttonPressed(button(keyCode), '\0');
        flush();
    }

    /** Releases a device key; returns once Canvas.keyReleased has run (the emulator delays it 50 ms). */
    public void release(int keyCode) {
        input().buttonReleased(button(keyCode), '\0');
        // The 60 ms cover the emulator's 50 ms release delay before flush queues its marker, so
        // the marker lands behind keyReleased.
        sleep(60);
        flush();
    }

    /** Presses, holds for holdMs, releases. */
    public void tap(int keyCode, long holdMs) {
        press(keyCode);
        sleep(holdMs);
        release(keyCode);
    }

    /** Waits (at most 2 s) until the event thread has handled every event queued so far. */
    public void flush() {
        // A final one-element array lets the anonymous Runnable set the flag, and the same array
        // is the monitor both sides lock.
        final boolean[] done = new boolean[1];
        // callSerially runs this after every event already queued, so when it runs the queue has
        // been handled up to this point.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        long end = System.currentTimeMillis() + 2000;
        synchronized (done) {
            // Waits in 50 ms slices up to a 2 s deadline; on timeout it returns without an error,
            // so callers rely on their own later waits.
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(50);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns early instead of throwing.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Unlike flush, an interrupt here is rethrown, so a sleep is never cut short without
            // notice.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** Polls the condition every 10 ms; true as soon as it holds, false after timeoutMs. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is tested before the deadline, so a condition that already holds returns
        // true even with a timeout of 0.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            sleep(10);
        }
        return true;
    }

    /**
     * The device screen as last painted by the emulator (176x220 ARGB; a copy). It is updated
     * each time the MIDlet's repaint() is serviced, which calls the Canvas's paint().
     */
    public BufferedImage screen() {
        J2SEMutableImage img = (J2SEMutableImage) display.getDisplayImage();
        if (img == null) {
            return null;
        }
        // Copies under the image's lock into a new image, so later paints do not change the test's
        // snapshot.
        synchronized (img) {
            BufferedImage src = (BufferedImage) img.getImage();
            BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
            copy.getGraphics().drawImage(src, 0, 0, null);
            return copy;
        }
    }

    /** Destroys the MIDlet (destroyApp(true)) and stops the emulator's input thread. */
    public void stop() {
        Common.dispose();
    }

    /** A static field of a game class, private ones included (the game keeps its state there). */
    public static Object get(String className, String field) {
        try {
            // Class.forName takes the name as given, so callers pass plain default-package names
            // such as GameCanvas.
            java.lang.reflect.Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps a key as a player would (two frames), then lets a few frames pass. */
    public void key(int keyCode) {
        // With release's 60 ms, each key call takes about 290 ms, so successive calls arrive as
        // separate presses.
        tap(keyCode, 80);
        sleep(150);
    }

    /** Starts the game and picks New game on the title menu (the first item without a save). */
    public static Emulator newGame() {
        Emulator emu = start("GloftLVNI");
        if (!emu.waitFor(() -> GameCanvas.screenState == 3, 10000))
            throw new IllegalStateException("no title");
        emu.sleep(200);
        // The first select opens the title menu (subState 1, as CheatTest waits for); the second
        // picks its first item.
        emu.key('5');
        emu.key('5');
        if (!emu.waitFor(() -> GameCanvas.screenState == 18 && GameCanvas.subState == 0, 3000))
            throw new IllegalStateException("no character creation");
        return emu;
    }

    /** From character creation into room 2 with the default look: the first notice dismissed (screen 0). */
    public Emulator enterRoomTwo() {
        // RIGHT accepts the default name and look; 8 and select then answer the confirm popup, as
        // in CharacterTest.
        key(RIGHT);
        key('8');
        key('5');
        if (!waitFor(() -> GameCanvas.screenState == 7 && GameCanvas.currentLevel == 2 && GameCanvas.screenId == 15, 5000))
            throw new IllegalStateException("no room 2");
        // Screen 15 is the first notice; select dismisses it, and screen 0 is the room in play.
        key('5');
        if (!waitFor(() -> GameCanvas.screenId == 0, 2000))
            throw new IllegalStateException("notice not dismissed");
        return this;
    }

    /** A new game, in room 2. */
    public static Emulator roomTwo() {
        return newGame().enterRoomTwo();
    }

    /** A message of the canvas's queue is open (its ring head differs from its tail). */
    public static boolean messageOpen() {
        // The boxed values are compared with equals, because != on two Integer objects compares
        // references.
        return !get("GameCanvas", "messageHead").equals(get("GameCanvas", "messageTail"));
    }

    /** Waits for an open message to take select, then dismisses it. */
    public void dismissMessage() {
        if (!waitFor(Emulator::messageOpen, 5000))
            throw new AssertionError("no message");
        // Waits 400 ms before select. The message counts as dismissed once the head moves, not
        // once the queue is empty, so another message may already be open on return.
        sleep(400);
        Object head = get("GameCanvas", "messageHead");
        key('5');
        if (!waitFor(() -> !get("GameCanvas", "messageHead").equals(head), 1000))
            throw new AssertionError("message not dismissed");
    }
}
