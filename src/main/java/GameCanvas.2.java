import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Game canvas: menu layout and drawing, the level-value lookup, the byte-order helpers
// for saved data, and the record-store load and save logic.
public final class GameCanvas extends Canvas implements Runnable
{
    private static void createOverlay(int color, int level)
    {
        // The clamp to 2..255 keeps alphaLevels[0] >> 1 at least 1, so the division below never
        // divides by zero.
        alphaLevels[0] = Math.max(Math.min(level - 5, 255), 2);
        // 23232 is 132 * 176, one pixel per point of the screen.
        int data[] = new int[23232];
        // Division binds before the shift. For level 25 the clamp gives 20, 20 >> 1 is 10, 255 /
        // 10 is 25, so alpha is 25.
        int argb = color | (255 / (alphaLevels[0] >> 1) << 24);
        for(int i = 0; i < data.length; i++)
            data[i] = argb;

        fadeImage = Image.createRGBImage(data, 132, 176, true);
        fillBackground = false;
        backgroundColor = color;
        nextState = 87;
    }

    private static void initMenu(int items, int active, boolean allowRemove)
    {
        if(allowRemove)
            items++;
        if(active == 0)
            idleTicks = 0;
        // A long list hides its last entry unless every item is shown or the screen is 32. With
        // allowRemove that hidden entry is the one appended below.
        if(!Config.showAllItems && items > 4 && screenId != 32)
            menuCursor[1] = items - 1;
        else
            menuCursor[1] = items;
        menuCursor[0] = active;
        // items must not exceed 16, the size of the item arrays.
        for(int i = 0; i < items; i++)
        {
            itemIds[i] = 280;
            itemValues[i] = -1;
            itemSuffixes[i] = null;
        }

        if(allowRemove)
        {
            itemIds[items - 1] = 0;
            itemValues[items - 1] = 21;
        }
        menuCursor[4] = -1;
        menuCursor[5] = -1;
    }

    private static void drawMenu(Graphics g, boolean title, boolean inMiniGame)
    {
        g.setClip(0, 0, 132, 176);
        int w = 0;
        for(int i = 0; i < menuCursor[1]; i++)
            if(itemIds[i] >= 0)
            {
                String s = GloftLVNI.n(itemIds[i]);
                if(itemSuffixes[i] != null)
                    s += itemSuffixes[i];
                GameCanvas.font.measure(s);
                if(font.textWidth > w)
                    w = font.textWidth;
            }

        if(!title)
        {
            GameCanvas.font.measure(GloftLVNI.n(menuCursor[3]));
            if(font.textWidth > w)
                w = font.textWidth;
        }
        GameCanvas.font.measure(GloftLVNI.n(menuCursor[2]));
        if(font.textWidth > w)
            w = font.textWidth;
        // The row height is 7/4 of a line, so a 12-pixel font gives 21-pixel rows.
        int h = (font.lineHeight * 7) / 4;
        int t;
        if(visibleItems > menuCursor[1])
            t = menuCursor[1] * h;
        else
            t = visibleItems * h;
        if(visibleItems < menuCursor[1])
            t += 10;
        // Two 15-pixel header bars plus a 1-pixel border. Scrolling lists get 10 more for the
        // arrows.
        t += 15 + 15 + 1;
        w += 38;
        int x = (132 - w) / 2;
        // The menu sits one third down once data is ready, otherwise it is centred. Width 100
        // gives x = 16.
        int y = (176 - t) / (dataReady ? 3 : 2) - 3;
        if(inMiniGame)
        {
            Widget anchor = widgets[8];
            int hot[] = anchor.getBounds(6);
            // In the mini-game the menu's right edge hangs 2 pixels past the hot point of widget
            // 8.
            x = hot[0] - w + 2;
            y = hot[1];
        }
        if(!title)
            GameData.fillGradient(g, x, y, w, t, 0xc6e4ff, 0x6b41f2, 0);
        w -= 2;
        g.setColor(0x6b41f2);
        if(title)
            GameData.fillGradient(g, x, y, w + 1, 15, 0xffffff, 0xffffff, 0);
        else
            g.fillRect(x + 1, y + 1, w, 15);
        font.drawText(g, GloftLVNI.n(menuCursor[2]), x + w / 2, y + 1 + 4, 17, 1);
        if(title)
            return;
        g.setColor(0x366ff2);
        g.fillRect(x + 1, y + 15, w, 15);
        font.drawText(g, GloftLVNI.n(menuCursor[3]), x + w / 2, y + 15 + 3, 17, 0);
        if(visibleItems < menuCursor[1])
        {
            // up and down scroll arrows
            if(idleTicks > 0)
                g.setColor(0xff0000);
            else
                g.setColor(0xc7a29b);
            int x0 = x + w / 2;
            int y0 = y + 15 + 15 + 1;
            // Three lines of widths 0, 2 and 4, each one pixel lower and one further left, form a
            // small up-pointing triangle.
            for(int i = 0; i < 5; i += 2)
                g.drawLine(x0, y0, x0-- + i, y0++);

            // The down arrow is red only while rows remain below the window.
            if(idleTicks + visibleItems < menuCursor[1])
                g.setColor(0xff0000);
            else
                g.setColor(0xc7a29b);
            x0 = x + w / 2;
            y0 = y + t - 3;
            for(int i = 0; i < 5; i += 2)
                g.drawLine(x0, y0, x0-- + i, y0--);

        }
        // Shifts the rows down 5 pixels to clear the up arrow.
        if(visibleItems < menuCursor[1])
            y += 5;

        g.setColor(0x3bb7ff);
        g.fillRect(x + 1, y + 15 + 15 + (menuCursor[0] - idleTicks) * h, w, h);
        boolean puzzelKeyFound = false;
        int end;
        if((end = idleTicks + visibleItems) > menuCursor[1])
            end = menuCursor[1];
        for(int i = idleTicks; i < end; i++)
        {
            int y0 = y + 15 + 15 + (i - idleTicks) * h;
            String s0 = GloftLVNI.n(itemIds[i]);
            if(itemSuffixes[i] != null)
                s0 += itemSuffixes[i];
            int off = 1;
            if(itemIds[i] == 7)
                off = 4;
            if(itemIds[i] == 7)
            {
                // A 7 row with an icon value moves its text 5 pixels right.
                if(itemValues[i] != -1)
                    font.drawText(g, s0, x + w / 2 + 5, y0 + 1 + 4, 17, off);
                else
                    font.drawText(g, s0, x + w / 2, y0 + 1 + 4, 17, off);
            } else
            {
                font.drawText(g, s0, x + w / 2, y0 + 1 + 4, 17, off);
            }
            // The icon blinks, visible for 2 of every 4 blink ticks.
            if(itemValues[i] != -1 && itemValues[i] == 26 && (blinkTicks % 4L) < 2L)
                panels[1].drawSprite(g, itemValues[i], 0, -1 + x + 3, y0 - 2, 0, 0, 0);
            if((screenId == 31 || screenId == 24) && flagArray[3] >= 0)
            {
                int val = lookupLevelValue(currentLevel, flagArray[3]);
                // && binds tighter than ||. Every row whose id is 185 + val gets the marker, but
                // the 475 row only does so while no marker has been drawn yet and val differs from
                // the level.
                if(itemIds[i] == 185 + val || itemIds[i] == 475 && val != currentLevel && !puzzelKeyFound)
                {
                    puzzelKeyFound = true;
                    widgets[1].draw(g, x + 6, y0 + 14, 1);
                    widgets[1].reset();
                    if(itemValues[i] != -1)
                        itemValues[i] = -1;
                }
            }
        }

    }

    final static int lookupLevelValue(int level, int value)
    {
        if(animTable == null || level == value)
            return value;

        int chunk = value / 3;  // each chunk stores 3 entries (5 bits each)
        int shift = value % 3;  // which entry inside the chunk
        int bitOffset = shift * 5;  // bit offset inside the short
        // For value 7 this is chunk 2, shift 1, so bits 5 to 9 of animTable[level][2]. Results run
        // from 0 to 30.
        int entry = (animTable[level][chunk] >> bitOffset) & 31;  // extract 5 bits
        // An entry with all five bits set means no mapping, so the value passes through.
        if(entry == 31)
            return value;

        return entry;
    }

    private static void updateMenuInput(boolean scroll)
    {
        if(!backPressed)
        {
            // Positive key states at indices 1, 6, 6, 2 in that order set backPressed. Any other
            // frame while inputLocked restarts the sequence.
            if(cheatStep == 0 && keyState[1] > 0
                || cheatStep == 1 && keyState[6] > 0
                || cheatStep == 2 && keyState[6] > 0
                || cheatStep == 3 && keyState[2] > 0)
                cheatStep++;
            else
            if(inputLocked)
                cheatStep = 0;
            if(cheatStep == 4)
            {
                backPressed = true;
                cheatStep = 0;
            }
        }
        if(backPressed)
        {
            graphics.setClip(0, 0, 132, 176);
            graphics.setColor(0xff00);
            graphics.drawString("Cheat mode enabled", 0, 0, 0);
        }
        if(keyState[1] < 0)
        {
            if(menuCursor[0] > 0)
            {
                menuCursor[0]--;
                // idleTicks is the first visible row. It moves up by one only when the cursor
                // leaves the top of the window.
                idleTicks -= menuCursor[0] >= idleTicks ? 0 : 1;
            } else
            {
                menuCursor[0] = menuCursor[1] - 1;
                // Wrapping from the top to the last item scrolls so the last page fills the
                // window. Clamped at 0 when everything fits.
                if((idleTicks = menuCursor[1] - visibleItems) < 0)
                    idleTicks = 0;
            }
        }
        if(keyState[2] < 0)
        {
            if(menuCursor[0] < menuCursor[1] - 1)
            {
                menuCursor[0]++;
                // Scrolls down by one only when the cursor passes the bottom visible row.
                idleTicks += menuCursor[0] >= idleTicks + visibleItems ? 1 : 0;
            } else
            {
                menuCursor[0] = 0;
                idleTicks = 0;
            }
        }
        if(scroll && selectPressed && menuCursor[4] == -1)
            nextState = menuCursor[5];
    }

    private static void writeShort(short val, byte dst[], int offset)
    {
        dst[offset] = (byte)(val >>> 8);
        dst[offset + 1] = (byte)val;
    }

    private static int readShort(byte src[], int offset)
    {
        // Big-endian. The result is 0..65535, so callers cast to short to get the sign back: bytes
        // FF FE give 65534, which becomes -2.
        int result = (src[offset] & 255) << 8;
        return result | src[offset + 1] & 255 | 0;
    }

    static void writeInt(int val, byte dst[], int offs)
    {
        dst[offs] = (byte)(val >> 24);
        dst[offs + 1] = (byte)(val >>> 16);
        dst[offs + 2] = (byte)(val >>> 8);
        dst[offs + 3] = (byte)val;
    }

    static int readInt(byte src[], int offs)
    {
        int result = (src[offs] & 255) << 24;
        result |= (src[offs + 1] & 255) << 16;
        result |= (src[offs + 2] & 255) << 8;
        return result | src[offs + 3] & 255 | 0;
    }

    private static void writeLong(long val, byte dst[], int offset)
    {
        dst[offset] = (byte)(int)(val >>> 56);
        dst[offset + 1] = (byte)(int)(val >>> 48);
        dst[offset + 2] = (byte)(int)(val >>> 40);
        dst[offset + 3] = (byte)(int)(val >>> 32);
        dst[offset + 4] = (byte)(int)(val >>> 24);
        dst[offset + 5] = (byte)(int)(val >>> 16);
        dst[offset + 6] = (byte)(int)(val >>> 8);
        dst[offset + 7] = (byte)(int)val;
    }

    static long readLong(byte src[], int offset)
    {
        long result = (long)(src[offset] & 255) << 56;
        result |= (long)(src[offset + 1] & 255) << 48;
        result |= (long)(src[offset + 2] & 255) << 40;
        result |= (long)(src[offset + 3] & 255) << 32;
        result |= (long)(src[offset + 4] & 255) << 24;
        result |= (long)(src[offset + 5] & 255) << 16;
        result |= (long)(src[offset + 6] & 255) << 8;
        // The last byte is masked before widening to long, so it cannot sign-extend over the
        // higher bytes.
        return result | src[offset + 7] & 255 | 0;
    }

    private static void saveSettings(boolean save)
    {
        RecordStore rs = null;
        byte data[] = new byte[1];
        data[0] = 0;

        try
        {
            rs = RecordStore.openRecordStore("IGP142", true);
            boolean enabled = false;
            if(save)
            {
                enabled = Config.igpEnabled;
                data[0] = enabled ? (byte)1 : (byte)0;
                // The setting is a single byte that always lives in record 1.
                if(rs.getNumRecords() == 0)
                    rs.addRecord(data, 0, 1);
                else
                    rs.setRecord(1, data, 0, 1);
            } else
            {
                if(rs.getNumRecords() != 0)
                {
                    rs.getRecord(1, data, 0);
                    enabled = data[0] == 1;
                }
                // An empty store loads the setting as false.
                Config.igpEnabled = enabled;
            }
            rs.closeRecordStore();
            rs = null;
            System.gc();
        }
        catch(Exception e)
        {
            // If the open failed, rs is null, and the close attempt ends in the empty catch. The
            // setting is left unchanged.
            try
            {
                rs.closeRecordStore();
            }
            catch(Exception ej)
            { }
            return;
        }
    }

    private static boolean syncGameRecord(boolean write, boolean fullLoad, boolean compactWrite)
    {
        RecordStore rs = null;
        RecordEnumeration re = null;
        try
        {
            // Allocated once and reused. A successful read leaves the raw record in it.
            if(saveData == null)
                saveData = new byte[3654];
            rs = RecordStore.openRecordStore((new StringBuffer()).append("LasVegasNights").append(0).toString(), true);
            re = rs.enumerateRecords(null, null, false);
            if(!fullLoad && write)  // write game state
            {
                GameData td = units[0];
                for(int i = 0; i < td.dataSize; i++)
                    saveData[i + 2] = (byte)td.values[i];

                writeInt(td.pairs[0], saveData, 59);
                writeInt(td.pairs[1], saveData, 63);
                writeInt(td.values[42], saveData, 67);
                saveData[71] = (byte)currentLevel;
                writeLong(GameEngine.playerScore, saveData, 72);
                System.arraycopy(GameEngine.profileBytes, 0, saveData, 80, 32);
                System.arraycopy(GameEngine.cookieBytes, 0, saveData, 112, 16);
                writeInt(activeUnitId, saveData, 145);
                for(int i = 0; i < 9; i++)
                    writeShort(flagArray[i], saveData, 149 + (i << 1));

                writeLong(GameEngine.getStateCode(), saveData, 167);
                saveData[175] = (byte)lastSelectionY;
                writeShort((short)lastSelectionX, saveData, 176);
                writeLong(lastTimeStamp, saveData, 178);
                saveData[186] = (byte)(confirmed2 ? 1 : 0);
                saveData[187] = (byte)(GameEngine.sfxOn ? 1 : 0);
                saveData[188] = GameData.phaseA;
                saveData[189] = (byte)GameData.phaseB;
                saveData[190] = (byte)(GameData.paused ? 1 : 0);
                writeShort(GameData.lastSlot, saveData, 191);
                saveData[192] = gameFlag;
                saveData[193] = savedState;
                System.arraycopy(GameData.tagA, 0, saveData, 194, 5);
                System.arraycopy(GameData.tagB, 0, saveData, 199, 5);
                writeLong(GameData.mapSeed, saveData, 128);
                writeLong(GameData.bonus, saveData, 1421);
                for(int i = 0; i < 9; i++)
                    saveData[i + 136] = GameData.enabled[i] ? (byte)1 : 0;

                for(int i = 0; i < 16; i++)
                    writeLong(GameData.codes[i], saveData, 204 + (i << 3));

                for(int i = 0; i < 56; i++)
                    writeShort((short)(int)GameData.counters[i], saveData, 332 + (i << 1));

                // extra is copied to 444, and history starts at 484. extra must be at most 40
                // bytes or it overwrites the history.
                System.arraycopy(td.extra, 0, saveData, 444, td.extra.length);
                for(int i = 0; i < 64; i++)
                    if(i < GameEngine.history.length)
                        writeLong(GameEngine.history[i], saveData, 484 + (i << 3));

                for(int i = 0; i < 25; i++)
                    saveData[i + 996] = (byte)GameData.flags[i];

                for(int i = 0; i < 168; i++)
                    saveData[i + 1021] = (byte)GameData.grid[i];

                writeInt(GameData.score, saveData, 1189);
                // The name is padded to 200 bytes with zeros. Each char keeps only its low 8 bits.
                for(int i = 0; i < 200; i++)
                    if(i < GameData.nameText.length())
                        saveData[i + 1193] = (byte)GameData.nameText.charAt(i);
                    else
                        saveData[i + 1193] = 0;

                saveData[1393] = (byte)GameData.mode;
                System.arraycopy(GameData.seatBytes, 0, saveData, 1394, 17);
                // The player name fills 10 bytes, padded with -127.
                for(int i = 0; i < 10; i++)
                    if(i < playerName.length())
                        saveData[i + 1411] = (byte)playerName.charAt(i);
                    else
                        saveData[i + 1411] = -127;

                int pos = 0;
                for(int i = 1; i < units.length; i++)
                {
                    td = units[i];
                    int size = 89;
                    // Each unit slot is 89 bytes: index, kind, 56 values, 21 blob bytes, 10 tail
                    // bytes. Twenty-five slots from 1429 end at 1429 + 25 * 89 = 3654, exactly the
                    // buffer size.
                    int posOffset = 1429 + pos * size;
                    if(td == null || td.tail == null)
                        continue;
                    // Units without a tail take no slot. A 26th unit that has one makes the save
                    // return false, and nothing is written to the store.
                    if(pos >= 25)  // no room left for another unit
                        return false;
                    saveData[posOffset] = (byte)i;
                    saveData[posOffset + 1] = td.kind;
                    for(int j = 0; j < 56; j++)
                        if(j == 1)
                            saveData[posOffset + 2 + j] = (byte)(td.values[j] - 477);
                        else
                            saveData[posOffset + 2 + j] = (byte)td.values[j];

                    System.arraycopy(td.blob, 0, saveData, posOffset + 58, 21);
                    // Units below 28 are advanced before their tail is copied, so the saved tail
                    // shows the state after the update.
                    if(i < 28)
                        if(td.needsUpdate())
                            td.advance();
                    for(int j = 0; j < 10; j++)
                        saveData[posOffset + 79 + j] = td.tail[j];

                    pos++;
                }

                // Unused slots get index byte 0, which marks the end of the unit list.
                for(int i = pos; i < 25; i++)
                    saveData[1429 + i * 89] = 0;

                // Only the first enumerated record is used. It is overwritten if it exists,
                // otherwise a new one is added.
                if(re.hasNextElement())
                    rs.setRecord(re.nextRecordId(), saveData, 0, saveData.length);
                else
                    rs.addRecord(saveData, 0, saveData.length);
            } else  // read saved game
            {
                try
                {
                    byte src[];
                    // A record shorter than the full 3654-byte layout is rejected. An empty store
                    // throws InvalidRecordIDException here, which is caught below and returns
                    // false.
                    if((src = rs.getRecord(re.nextRecordId())).length < 3654)
                        return false;
                    System.arraycopy(src, 0, saveData, 0, src.length);
                    // With compactWrite the raw bytes are kept in saveData and no field is
                    // applied. fullLoad does the same but returns true at the end.
                    if(compactWrite)
                        return true;
                    if(!fullLoad)
                    {
                        currentLevel = saveData[71];
                        activeUnitId = readInt(saveData, 145);
                        for(int i = 0; i < 9; i++)
                            flagArray[i] = (short)readShort(saveData, 149 + (i << 1));

                        lastSelectionY = saveData[175];
                        lastSelectionX = readShort(saveData, 176);
                        lastTimeStamp = readLong(saveData, 178);
                        confirmed2 = saveData[186] == 1;
                        GameEngine.sfxOn = saveData[187] == 1;
                        GameData.phaseA = saveData[188];
                        GameData.phaseB = saveData[189];
                        GameData.paused = saveData[190] == 1;
                        GameData.lastSlot = (short)readShort(saveData, 191);
                        gameFlag = saveData[192];
                        savedState = saveData[193];
                        System.arraycopy(saveData, 194, GameData.tagA, 0, 5);
                        System.arraycopy(saveData, 199, GameData.tagB, 0, 5);
                        System.arraycopy(saveData, 1394, GameData.seatBytes, 0, 17);
                        GameEngine.restored = true;
                    }
                }
                catch(InvalidRecordIDException e)
                {
                    re.reset();
                    return false;
                }

                return true;
            }
        }
        catch(Exception ex)
        {
            return false;
        }
        finally
        {
            if(re != null)
                re.destroy();
            if(rs != null)
                try
                {
                    rs.closeRecordStore();
                }
                catch(RecordStoreException ex) { }
            System.gc();
        }
        return true;
    }

    static boolean stateFlag;
    private static int alphaLevels[] = new int[9];
    static Animation animations[];
    static GameData units[];
    static Animation panels[];
    static Widget widgets[];
    static int screenId;
    static int nextState;
    static int currentLevel = 0;
    static Animation font;
    private static int itemIds[] = new int[16];
    private static int itemValues[] = new int[16];
    private static String itemSuffixes[] = new String[16];
    private static int menuCursor[] = new int[6];
    static String playerName;
    private static short animTable[][];
    public static byte gameFlag;
    private static byte savedState;
    private static boolean fillBackground;
    private static int backgroundColor;
    private static Image fadeImage;
    private static int idleTicks;
    private static int visibleItems;
    private static int cheatStep = 0;
    private static boolean backPressed;
    public static byte saveData[];
    static boolean dataReady;
    static long lastTimeStamp;
    static int lastSelectionX;
    static int lastSelectionY;
    static boolean confirmed2;
    static short flagArray[];
    static int activeUnitId;
    static Graphics graphics;
    static byte keyState[];
    static long blinkTicks;
    private static boolean selectPressed;
    static boolean inputLocked;

}
