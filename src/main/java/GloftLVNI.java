/*
 * A MIDlet that boots the game canvas once and then serves it as a static toolbox: a one-byte
 * progress value kept in a record store, a string table parsed on first use, a reader over
 * text-encoded resource packs, bounded random integers, a fixed-point sine table and a sound state
 * with no audio. All state is static, so every caller shares one string table, one open pack and
 * one read position. openPack must run before getResource, skipEntries or readFully, and
 * getResource or skipEntries set the position that readFully continues from. startApp loads
 * progress before building the canvas, so mode already holds the saved value when the canvas is
 * constructed.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: starts the canvas and its thread, and holds the shared services the canvas calls
 * statically: the string table, the resource packs, random numbers, the sine table, the (silent)
 * sound state and the launch mode.
 */
public class GloftLVNI extends MIDlet {

    static GloftLVNI instance;
    private static GameCanvas canvas;

    // ---- lifecycle ----

    protected void startApp() {
        // A null canvas marks the first start; later calls reuse the same canvas and thread
        // instead of starting another.
        if (canvas == null) {
            instance = this;
            loadProgress();
            canvas = new GameCanvas();
            new Thread(canvas).start();
        } else if (Display.getDisplay(this).getCurrent() == canvas) {
            // A later startApp is a resume. A hidden canvas resumes in showNotify when it is
            // shown again; one still on screen resumes here the same way (the host would hide
            // it again if it were set current once more).
            canvas.showNotify();
            // Returning skips setCurrent for a canvas that is already on screen.
            return;
        }
        // Reached on first start, and on a resume while another displayable is current.
        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * Delegating to hideNotify makes a host pause and a hidden canvas take the same path.
     */
    protected void pauseApp() {
        // The game pauses as when the canvas is hidden.
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        // The shared running flag is cleared first, then the host is told the MIDlet has ended.
        GameCanvas.running = false;
        notifyDestroyed();
    }

    // ---- launch mode and progress ----

    // Set by setMode before restart; it is also the progress value kept in record store
    // "progress".
    static int mode;

    /**
     * Only the value in memory changes; it reaches the record store only when saveProgress runs.
     */
    static void setMode(int m) {
        mode = m;
    }

    /** Runs the start again: the boot (screenState 0) counts its steps from frameCounter 0. */
    static void restart() {
        GameCanvas.screenState = 0;
        GameCanvas.frameCounter = 0;
    }

    /**
     * The stored byte is left as it is until saveProgress runs.
     */
    static void clearProgress() {
        mode = 0;
    }

    /** Writes the progress value as one byte in record 1 of store "progress". */
    static void saveProgress() {
        try {
            // Passing true creates the store on first use. The first save adds the record, which
            // gets id 1 in a new store, and later saves overwrite record 1. The cast keeps only
            // the low 8 bits: 300 is stored as 44, and 200 reads back as -56. Any failure is
            // swallowed, leaving the earlier stored value.
            RecordStore rs = RecordStore.openRecordStore("progress", true);
            byte[] data = new byte[] { (byte) mode };
            if (rs.getNumRecords() == 0)
                rs.addRecord(data, 0, 1);
            else
                rs.setRecord(1, data, 0, 1);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static void loadProgress() {
        try {
            RecordStore rs = RecordStore.openRecordStore("progress", true);
            // With an empty store, mode keeps its current value.
            if (rs.getNumRecords() != 0)
                mode = rs.getRecord(1)[0];
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // ---- string table ----

    /** Substituted for "{0}" by getString. */
    static String textParam;

    /**
     * Filled together with scriptStrings by loadStrings, so a null here means neither table is
     * loaded.
     */
    private static Hashtable strings;
    private static Hashtable scriptStrings;

    /** The text of string id, or null if the table has none. */
    static String getString(int id) {
        if (strings == null)
            loadStrings();
        String s = (String) strings.get(new Integer(id));
        if (s == null)
            return null;
        // Only the first "{0}" is replaced: "Score {0}" with textParam "12" gives "Score 12".
        int p = s.indexOf("{0}");
        if (p >= 0)
            s = new StringBuffer().append(s.substring(0, p)).append(textParam).append(s.substring(p + 3))
                    .toString();
        return s;
    }

    /** The text of a scene message (the "s<id>" lines), or null. */
    static String getScriptString(int id) {
        // Checking strings is enough because one loadStrings call builds both tables.
        if (strings == null)
            loadStrings();
        return (String) scriptStrings.get(new Integer(id));
    }

    // The lines of a text resource, without their line ends.
    static Vector lines(String text) {
        Vector lines = new Vector();
        int start = 0;
        // A last line without '\n' is still kept, a trailing '\n' adds no empty line, and "a\r\nb"
        // gives "a" and "b".
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            String line = text.substring(start, end);
            start = end + 1;
            if (line.endsWith("\r"))
                line = line.substring(0, line.length() - 1);
            lines.addElement(line);
        }
        return lines;
    }

    // Reads "/strings.txt": "id<TAB>text" or "s<id><TAB>text" per line; "\n" in a text is a line
    // break.
    private static void loadStrings() {
        strings = new Hashtable();
        scriptStrings = new Hashtable();
        // If the resource is missing, readResource returns no bytes, so both tables stay empty and
        // every lookup returns null.
        Vector lines = lines(new String(readResource("/strings.txt")));
        for (int n = 0; n < lines.size(); n++) {
            String line = (String) lines.elementAt(n);
            int tab = line.indexOf('\t');
            // Lines with no tab, or with the tab first, have no key and are skipped.
            if (tab <= 0)
                continue;
            String key = line.substring(0, tab);
            Hashtable table = strings;
            // "s12\tHi" goes to scriptStrings under 12, while "7\tA\nB" with a literal backslash-n
            // is stored under 7 as "A", a line break, then "B".
            if (key.charAt(0) == 's') {
                table = scriptStrings;
                key = key.substring(1);
            }
            StringBuffer text = new StringBuffer();
            for (int i = tab + 1; i < line.length(); i++) {
                char c = line.charAt(i);
                if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                    text.append('\n');
                    i++;
                } else {
                    text.append(c);
                }
            }
            // The key must be decimal; when a key repeats, the later line wins.
            table.put(new Integer(Integer.parseInt(key)), text.toString());
        }
    }

    private static byte[] readResource(String name) {
        try {
            // A missing resource yields a null stream, and the failure that follows is caught and
            // returned as an empty array.
            InputStream in = GloftLVNI.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    // ---- resource packs ----

    // Entries (byte[]) of the open pack, and the read position: entry index and offset in it.
    private static Vector packEntries;
    private static int packEntry;
    private static int packOffset;

    /**
     * Opens a text pack: "@bytes" entries hold byte values (# comments), "@text" entries hold the
     * following lines verbatim, each ending with '\n'.
     */
    static void openPack(String name) {
        // Opening replaces any earlier pack and resets the position to entry 0, offset 0.
        packEntries = new Vector();
        packEntry = 0;
        packOffset = 0;
        Vector lines = lines(new String(readResource(name)));
        ByteArrayOutputStream entry = null;
        boolean text = false;
        for (int n = 0; n < lines.size(); n++) {
            String line = (String) lines.elementAt(n);
            if (line.startsWith("@")) {
                // Each header closes the previous entry, so entry indices follow header order
                // starting at 0.
                if (entry != null)
                    packEntries.addElement(entry.toByteArray());
                entry = new ByteArrayOutputStream();
                // Any header not starting with "@text" begins a byte entry.
                text = line.startsWith("@text");
                continue;
            }
            // Lines before the first header belong to no entry.
            if (entry == null)
                continue;
            if (text) {
                for (int i = 0; i < line.length(); i++)
                    entry.write(line.charAt(i));
                entry.write('\n');
                continue;
            }
            int hash = line.indexOf('#');
            if (hash >= 0)
                line = line.substring(0, hash);
            // Tokens are split on characters up to space: "10 -1 255 # x" gives bytes 10, -1 and
            // -1, since 255 wraps to -1.
            int i = 0;
            while (i < line.length()) {
                while (i < line.length() && line.charAt(i) <= ' ')
                    i++;
                int j = i;
                while (j < line.length() && line.charAt(j) > ' ')
                    j++;
                if (j > i)
                    entry.write((byte) Integer.parseInt(line.substring(i, j)));
                i = j;
            }
        }
        // The last entry is added here; a pack with no header has no entries.
        if (entry != null)
            packEntries.addElement(entry.toByteArray());
    }

    /** Entry `entry` of the open pack; reading continues at the start of the next entry. */
    static byte[] getResource(int entry) {
        // The position moves past the returned entry, so a following readFully starts at the next
        // entry.
        packEntry = entry + 1;
        packOffset = 0;
        return (byte[]) packEntries.elementAt(entry);
    }

    static void skipEntries(int n) {
        // Whole entries are counted from the current entry index, and any offset within it is
        // dropped.
        packEntry += n;
        packOffset = 0;
    }

    /** Fills dst from the read position, continuing into the following entries. */
    static void readFully(byte[] dst) {
        // With entries of lengths 3 and 5, a position of entry 0 offset 1, and dst of length 4: 2
        // bytes come from entry 0, then 2 from entry 1, ending at entry 1 offset 2.
        int done = 0;
        while (done < dst.length) {
            byte[] src = (byte[]) packEntries.elementAt(packEntry);
            int n = Math.min(src.length - packOffset, dst.length - done);
            System.arraycopy(src, packOffset, dst, done, n);
            done += n;
            packOffset += n;
            // A used-up entry is left at once, so zero-length entries are passed over with nothing
            // copied.
            if (packOffset == src.length) {
                packEntry++;
                packOffset = 0;
            }
        }
    }

    static void closePack() {
        packEntries = null;
    }

    // ---- random numbers ----

    private static Random rng = new Random();

    /** Uniform in [min, max). */
    static int random(int min, int max) {
        // An empty or reversed range returns min.
        if (max <= min)
            return min;
        // The unsigned shift clears the sign bit, so the remainder is never negative: random(3, 7)
        // gives 3 to 6.
        return min + (rng.nextInt() >>> 1) % (max - min);
    }

    /** Uniform in [min, max) without `excluded`. */
    static int randomExcluding(int min, int max, int excluded) {
        // If excluded lies outside the range, or the range holds one value, a plain draw is used.
        if (excluded < min || excluded >= max || max - min < 2)
            return random(min, max);
        // Draws from one fewer value and shifts those at or above excluded up by one: with 0, 4
        // and 1, the draws 0, 1, 2 map to 0, 2, 3.
        int r = random(min, max - 1);
        return r >= excluded ? r + 1 : r;
    }

    // ---- sine table: 256 steps per turn, values scaled by 256 ----

    private static int[] sinTable;

    static int sin(int angle) {
        if (sinTable == null) {
            // Built on the first call. Entry i is the sine of i/256 of a turn times 256, rounded:
            // i = 64 gives 256 and i = 32 gives 181.
            sinTable = new int[256];
            for (int i = 0; i < 256; i++)
                sinTable[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 256 + 0.5);
        }
        // Masking wraps any angle, negative ones included: -1 reads entry 255.
        return sinTable[angle & 0xFF];
    }

    static int cos(int angle) {
        // A quarter turn is 64 steps, so cos(0) is sin(64), which is 256.
        return sin(angle + 64);
    }

    // ---- sound: there is no sound data, so only the state is kept ----

    static boolean soundEnabled = true;
    // Id of the looping sound "playing", or -1.
    private static int loopingSound = -1;

    static void playSound(int id) {
        playSound(id, 1);
    }

    /** repeats -1 loops until stopSound; any other count ends at once (nothing is audible). */
    static void playSound(int id, int repeats) {
        if (!soundEnabled)
            return;
        // With sound disabled nothing changes, so an earlier looping id stays; any count other
        // than -1 clears it.
        loopingSound = repeats == -1 ? id : -1;
    }

    static void stopSound() {
        loopingSound = -1;
    }

    static int currentSound() {
        return loopingSound;
    }
}
