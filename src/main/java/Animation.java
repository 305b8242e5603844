/*
 * Parses a line-based sheet description into flat per-frame arrays. It then answers frame, bounds,
 * marker and palette queries for Actor and the game, and draws text with the system font. load
 * must run first; until then framesIn treats every animation as empty, so the other lookups fall
 * back to their defaults. Every frame query goes through frameIndex, which maps a frame of an
 * animation to a sheet frame index, or to -1. The text helpers share the static textWidth and
 * textHeight: computeTextSize writes them, and drawText, drawScrollingString and GameData read
 * them right after.
 */
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet: animations made of frames, each frame with a box, markers and items.
 * The art is missing, so frames draw as a blank placeholder (nothing visible). Text uses the
 * MIDP system font in place of the missing bitmap font.
 *
 * Sheet data is an @text pack entry, one command per line; '#' starts a comment, blank lines
 * are skipped, numbers are decimal pixels relative to the draw point:
 *
 *   anim ID                  starts animation ID (ids may skip; a missing id is an empty
 *                            animation: draws nothing, has no box or markers)
 *   frame X Y W H [TICKS]    adds a frame to the animation: its box, shown for TICKS updates
 *                            (default 1)
 *   marker ID X Y            a marker of the last frame (Actor.getMarker)
 *   item ID DX DY [c|r]      an item of the last frame: when an Actor draws the frame at x,y it
 *                            calls GameCanvas.drawEntry(g, ID, centerHint, rightHint, x+DX, y+DY);
 *                            c gives centerHint 255 (centred text), r rightHint 255 (right
 *                            aligned), none gives 0, 0 (left aligned)
 *   palette ID RRGGBB ...    colour table ID for lookupColor (hex colours)
 *
 * Flag bit 0 mirrors a frame horizontally (boxes, markers and items).
 */
class Animation {

    // Frames of the whole sheet, in file order.
    private int[][] frameBoxes;     // {x, y, w, h}
    /**
     * Parallel to frameBoxes: index f of every per-frame array describes the same sheet frame.
     */
    private int[] frameTicks;
    private int[][] frameMarkers;   // {id, x, y, id, x, y, ...}
    private int[][] frameItems;     // {id, dx, dy, hints, ...}; hints bit 0 centre, bit 1 right
    // anims[id] lists the sheet's frame indices of animation id, or is null.
    private int[][] anims;
    /**
     * palettes[id] is the colour list of palette id; ids that no line defined stay null.
     */
    private int[][] palettes;

    int size;
    /**
     * Total frames over all animations, including frames of an id that a later anim line replaced.
     */
    int frameCount;
    /**
     * One more than the highest anim id, so anims has a slot for every id up to it.
     */
    int animCount;

    // Palette chosen for this sheet (setPalette) and for all sheets (selectPalette). With blank
    // art they change nothing visible.
    private int palette;
    private static int globalPalette;

    // Text: the system font stands in for the bitmap font.
    private static Font textFont;
    /**
     * Shared by all sheets: each computeTextSize call overwrites the previous measurement.
     */
    static int textWidth;
    static int textHeight;
    /**
     * System font height; used for the last line of a block and to centre TOP text.
     */
    int lineHeight;
    // Extra pixels between lines: the line pitch is 7 + lineSpacing, as the callers count 7 pixel
    // glyphs. It starts at 2, the 9 pixel pitch their boxes (8 pixels a line) are sized for.
    private int lineSpacing = 2;

    Animation() {
        // The font is created once and shared by every instance.
        if (textFont == null)
            textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = textFont.getHeight();
    }

    // Parses the sheet text of data[offset..]. sizeHint and flag are not used by this format;
    // size becomes the byte count of the sheet.
    void load(byte[] data, int offset, int sizeHint, boolean flag) {
        Vector boxes = new Vector();
        Vector ticks = new Vector();
        Vector markers = new Vector();
        Vector items = new Vector();
        Vector animIds = new Vector();
        Vector animFrames = new Vector();
        Vector paletteIds = new Vector();
        Vector paletteColors = new Vector();
        // Frame list of the anim line being read; frame lines must come after an anim line, as
        // this is null until the first one.
        Vector frames = null;
        int maxAnim = -1;
        int maxPalette = -1;
        size = data.length - offset;
        Vector lines = GloftLVNI.lines(new String(data, offset, size));
        for (int n = 0; n < lines.size(); n++) {
            String line = (String) lines.elementAt(n);
            // Text after '#' is cut before splitting, so a comment may follow a command on the
            // same line.
            int hash = line.indexOf('#');
            if (hash >= 0)
                line = line.substring(0, hash);
            String[] w = words(line);
            if (w.length == 0)
                continue;
            String cmd = w[0];
            if (cmd.equals("anim")) {
                int id = Integer.parseInt(w[1]);
                frames = new Vector();
                // An id given twice keeps both entries; the later one wins when anims is filled
                // below.
                animIds.addElement(new Integer(id));
                animFrames.addElement(frames);
                if (id > maxAnim)
                    maxAnim = id;
            } else if (cmd.equals("frame")) {
                // The frame's sheet index is its position in boxes, recorded before its box is
                // added.
                frames.addElement(new Integer(boxes.size()));
                boxes.addElement(new int[] { Integer.parseInt(w[1]), Integer.parseInt(w[2]),
                        Integer.parseInt(w[3]), Integer.parseInt(w[4]) });
                ticks.addElement(new Integer(w.length > 5 ? Integer.parseInt(w[5]) : 1));
                // Empty marker and item arrays are placed now, so later marker and item lines can
                // grow the last frame's entry.
                markers.addElement(new int[0]);
                items.addElement(new int[0]);
            } else if (cmd.equals("marker")) {
                // append grows the last frame's entry, so a marker line needs a frame line before
                // it.
                append(markers, new int[] { Integer.parseInt(w[1]), Integer.parseInt(w[2]),
                        Integer.parseInt(w[3]) });
            } else if (cmd.equals("item")) {
                int hints = 0;
                if (w.length > 4)
                    hints = w[4].equals("c") ? 1 : w[4].equals("r") ? 2 : 0;
                append(items, new int[] { Integer.parseInt(w[1]), Integer.parseInt(w[2]),
                        Integer.parseInt(w[3]), hints });
            } else if (cmd.equals("palette")) {
                int id = Integer.parseInt(w[1]);
                int[] colors = new int[w.length - 2];
                for (int i = 0; i < colors.length; i++)
                    colors[i] = Integer.parseInt(w[i + 2], 16);
                paletteIds.addElement(new Integer(id));
                paletteColors.addElement(colors);
                if (id > maxPalette)
                    maxPalette = id;
            }
        }
        frameCount = boxes.size();
        frameBoxes = new int[frameCount][];
        frameTicks = new int[frameCount];
        frameMarkers = new int[frameCount][];
        frameItems = new int[frameCount][];
        for (int f = 0; f < frameCount; f++) {
            frameBoxes[f] = (int[]) boxes.elementAt(f);
            frameTicks[f] = ((Integer) ticks.elementAt(f)).intValue();
            frameMarkers[f] = (int[]) markers.elementAt(f);
            frameItems[f] = (int[]) items.elementAt(f);
        }
        // Example: anim ids 0 and 3 give animCount 4, with anims[1] and anims[2] left null. A
        // sheet without anim lines gives 0.
        animCount = maxAnim + 1;
        anims = new int[animCount][];
        for (int a = 0; a < animIds.size(); a++) {
            Vector v = (Vector) animFrames.elementAt(a);
            int[] list = new int[v.size()];
            for (int i = 0; i < list.length; i++)
                list[i] = ((Integer) v.elementAt(i)).intValue();
            anims[((Integer) animIds.elementAt(a)).intValue()] = list;
        }
        // With no palette lines maxPalette stays -1, giving an empty array that lookupColor treats
        // as no tables.
        palettes = new int[maxPalette + 1][];
        for (int p = 0; p < paletteIds.size(); p++)
            palettes[((Integer) paletteIds.elementAt(p)).intValue()] = (int[]) paletteColors.elementAt(p);
    }

    // Splits a line at spaces and tabs.
    private static String[] words(String line) {
        Vector v = new Vector();
        int i = 0;
        int n = line.length();
        while (i < n) {
            // Every char at or below space separates words, so tabs and carriage returns never end
            // up inside a word.
            while (i < n && line.charAt(i) <= ' ')
                i++;
            int start = i;
            while (i < n && line.charAt(i) > ' ')
                i++;
            if (i > start)
                v.addElement(line.substring(start, i));
        }
        String[] w = new String[v.size()];
        v.copyInto(w);
        return w;
    }

    // Appends values to the int array of the last frame in list.
    private static void append(Vector list, int[] values) {
        // Each call allocates a new array holding the old values followed by the new ones, and
        // stores it in the old one's place.
        int last = list.size() - 1;
        int[] old = (int[]) list.elementAt(last);
        int[] grown = new int[old.length + values.length];
        System.arraycopy(old, 0, grown, 0, old.length);
        System.arraycopy(values, 0, grown, old.length, values.length);
        list.setElementAt(grown, last);
    }

    // Number of frames of animation anim; 0 for a missing one.
    int framesIn(int anim) {
        // anims is null before load; negative ids, such as Actor's -1, fall here too.
        if (anims == null || anim < 0 || anim >= anims.length || anims[anim] == null)
            return 0;
        return anims[anim].length;
    }

    // Sheet frame index of frame of anim (wrapped into the animation), or -1 when it has none.
    private int frameIndex(int anim, int frame) {
        int n = framesIn(anim);
        if (n == 0)
            return -1;
        // The modulo wraps: frame 5 of a 3 frame animation is local frame 2.
        return anims[anim][frame % n];
    }

    // Ticks that frame of anim is shown for.
    int ticksOf(int anim, int frame) {
        int f = frameIndex(anim, frame);
        // An animation without frames reports 1 tick.
        return f < 0 ? 1 : frameTicks[f];
    }

    // Draws frame of anim at pixel x,y: the art is a blank placeholder, so nothing shows.
    void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int a, int b) {
    }

    // What an Actor draws: the frame, then each item's callback at its point.
    void drawWithItems(Graphics g, int anim, int frame, int x, int y, int flags) {
        drawFrame(g, anim, frame, x, y, flags, 0, 0);
        int f = frameIndex(anim, frame);
        if (f < 0)
            return;
        int[] it = frameItems[f];
        for (int i = 0; i < it.length; i += 4) {
            // Mirroring negates only the horizontal offset; the vertical one stays.
            int dx = (flags & 1) != 0 ? -it[i + 1] : it[i + 1];
            // Hints bit 0 becomes centreHint 255 and bit 1 rightHint 255: 'c' gives (255, 0), 'r'
            // gives (0, 255).
            GameCanvas.drawEntry(g, it[i], (it[i + 3] & 1) != 0 ? 255 : 0, (it[i + 3] & 2) != 0 ? 255 : 0,
                    x + dx, y + it[i + 2]);
        }
    }

    // Fills out with {left, top, right, bottom} of the frame drawn at x,y; all in 1/256 pixel.
    void getBounds(int[] out, int anim, int frame, int x, int y, int flags, int a, int b) {
        int f = frameIndex(anim, frame);
        if (f < 0) {
            // No frame: an empty box at the draw point.
            out[0] = out[2] = x;
            out[1] = out[3] = y;
            return;
        }
        int[] box = frameBoxes[f];
        int left = box[0];
        if ((flags & 1) != 0)
            left = -box[0] - box[2];
        // Box values are pixels, shifted by 8 to match the fixed-point x and y.
        out[0] = x + (left << 8);
        out[1] = y + (box[1] << 8);
        out[2] = x + ((left + box[2]) << 8);
        out[3] = y + ((box[1] + box[3]) << 8);
    }

    // Marker id of the frame as {x, y} relative to the draw point (mirrored by flag bit 0), or
    // null when the frame has none.
    int[] getMarker(int anim, int frame, int flags, int id) {
        int f = frameIndex(anim, frame);
        if (f < 0)
            return null;
        int[] m = frameMarkers[f];
        for (int i = 0; i < m.length; i += 3) {
            if (m[i] == id)
                return new int[] { (flags & 1) != 0 ? -m[i + 1] : m[i + 1], m[i + 2] };
        }
        return null;
    }

    void setPalette(int p) {
        palette = p;
    }

    static void selectPalette(int p) {
        globalPalette = p;
    }

    // Colour entry of colour table palette, as 0xRRGGBB. Indices wrap around the tables the
    // sheet has, so a few tables serve every look value; a sheet without tables gives black.
    int lookupColor(int palette, int entry) {
        if (palettes == null || palettes.length == 0)
            return 0;
        // The parameter, not the setPalette field, picks the table. Example: with 3 tables,
        // palette 7 uses table 1; in a 4 colour table, entry 10 gives entry 2.
        int[] table = palettes[palette % palettes.length];
        if (table == null || table.length == 0)
            return 0;
        return table[entry % table.length];
    }

    // Nothing is cached: the art is blank.
    static void freeAll() {
    }

    // ---- text ----

    int getLineSpacing() {
        return lineSpacing;
    }

    void setLineSpacing(int px) {
        lineSpacing = px;
    }

    // Splits s at '\n'.
    private static String[] lines(String s) {
        Vector v = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf('\n', start)) >= 0) {
            v.addElement(s.substring(start, end));
            start = end + 1;
        }
        v.addElement(s.substring(start));
        String[] l = new String[v.size()];
        v.copyInto(l);
        return l;
    }

    // Sets textWidth (widest line) and textHeight (all lines) of s; null measures 0 x 0.
    void computeTextSize(String s) {
        textWidth = 0;
        textHeight = 0;
        if (s == null)
            return;
        String[] l = lines(s);
        for (int i = 0; i < l.length; i++) {
            // Width is the widest single line, not the whole string.
            int w = textFont.stringWidth(l[i]);
            if (w > textWidth)
                textWidth = w;
        }
        // Example: 3 lines with lineSpacing 2 and a font 13 high give 2 * 9 + 13 = 31. One line is
        // just the font height.
        textHeight = (l.length - 1) * (7 + lineSpacing) + lineHeight;
    }

    // Style 1 is a mid blue that reads both on the black pages and on the light boxes, 3 the
    // highlighted prompt, 4 the marked menu row; 0, -1 and the rest are white.
    private static int styleColor(int style) {
        switch (style) {
        case 1:
            return 0x0070c0;
        case 3:
            return 0xffff00;
        case 4:
            return 0xc00000;
        default:
            return 0xffffff;
        }
    }

    // Draws s ('\n' breaks lines) at pixel x,y. anchor takes the Graphics bits LEFT, HCENTER,
    // RIGHT, TOP, BOTTOM and also VCENTER (2): VCENTER centres the block on y. The callers place
    // TOP text for 7 pixel bitmap glyphs, so a TOP line is centred 1 pixel below y to keep the
    // taller system font inside their bars.
    void drawText(Graphics g, String s, int x, int y, int anchor, int style) {
        computeTextSize(s);
        int top;
        // Tested before BOTTOM, so VCENTER wins when both bits are set.
        if ((anchor & Graphics.VCENTER) != 0)
            top = y - textHeight / 2;
        else if ((anchor & Graphics.BOTTOM) != 0)
            top = y - textHeight;
        else
            top = y + 1 - lineHeight / 2;
        g.setFont(textFont);
        // Every line of the block takes the same colour.
        g.setColor(styleColor(style));
        String[] l = lines(s);
        for (int i = 0; i < l.length; i++) {
            int w = textFont.stringWidth(l[i]);
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0)
                left = x - w / 2;
            else if ((anchor & Graphics.RIGHT) != 0)
                left = x - w;
            // Lines step by 7 + lineSpacing, not by the font height, so the pitch matches what the
            // callers measured.
            g.drawString(l[i], left, top + i * (7 + lineSpacing), Graphics.TOP | Graphics.LEFT);
        }
    }

    // Ticker: s runs right to left through a window of width pixels at x,y, clipped to
    // clipX,clipY,clipW,clipH and centred in the clip height (anchor is not used). It moves one
    // pixel per 10 units of time, entering at the right edge and wrapping once it has left.
    void drawScrollingString(Graphics g, String s, int x, int y, int anchor, int style, int width, int clipX,
            int clipY, int clipW, int clipH, long time) {
        computeTextSize(s);
        // The cycle is the text width plus the window width. Example: text 40 wide, window 60 and
        // time 1230 give 123 % 100 = 23, so the text starts at x + 37. At offset 0 it sits just
        // right of the window.
        int offset = (int) (time / 10L % (textWidth + width));
        // The caller's clip is saved and restored afterwards, so later drawing is not confined to
        // the ticker.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setClip(clipX, clipY, clipW, clipH);
        // VCENTER on y plus half the clip height centres the text block vertically in the clip.
        drawText(g, s, x + width - offset, y + clipH / 2, Graphics.LEFT | Graphics.VCENTER, style);
        g.setClip(cx, cy, cw, ch);
    }
}
