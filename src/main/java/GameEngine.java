/*
 * Holds the state of the current room and runs it, all in statics. loadRoom reads the room pack
 * into an id-sorted points table and a cell grid, loading the world tables once through loadWorld.
 * It then creates or moves the units, reads the save fields when restored is set, and picks the
 * starting camera view. Each map frame calls beginFrame, drawMap and endFrame in that order, so
 * scroll holds one frame of camera movement. selectAt turns the hero's position into the focus
 * fields, and fire starts room scenes once per saveFlags slot. The activity and unit menus move
 * between GameCanvas screens by setting nextState, and gameTime, timeScale and timeLimit end timed
 * activities in updateActivity.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world: the current room (its points table, units, cells and camera views), the camera and
 * the coordinate conversions, the map drawing, the game clock, the save fields and the activity
 * menus. All static.
 *
 * Coordinates: units keep world coordinates (GameData.position). The map is isometric: world x runs
 * down-right on the map and world y down-left. One map pixel is 256 world units across
 * (toScreen/toWorldCoords below are exact inverses for whole map pixels). A cell is a 4096 x 4096
 * world square (16 x 8 map pixels). Map pixel (originX, 0) is world (0, 0); originX is per room.
 * Screen x = map x - cameraX, screen y = map y - cameraY + 20. Sprites keep map pixels << 8.
 *
 * Level data: pack "/r" (world tables, loaded once) and pack "/r<level>" per room, all @text
 * entries of whitespace-separated integers ('#' starts a comment). See loadWorld and loadRoom.
 */
class GameEngine {

    // ---- point (object) table ----

    // Row kinds of the points table.
    static final int KIND_VIEW = 1;      // camera view: [2],[3] camera top-left
    static final int KIND_TRIGGER = 2;   // trigger zone: [2],[3] top-left, [4] width, [6] height
    static final int KIND_SPOT = 3;      // hotspot/door: zone as a trigger, [5] action
    /**
     * Id [1] of a unit row is used directly as an index into GameCanvas.units and
     * GameCanvas.sprites, so it must be below their length.
     */
    static final int KIND_UNIT = 42;     // unit: [1] unit index, [2],[3] start, [5] type, [6] template
    static final int KIND_OBJECT = 43;   // sprite object with activities: [2],[3] position, [5] type
    static final int KIND_ACTIVITY = 44; // activity of object [6]: [5] activity kind, [4] price
    static final int KIND_SPAWN = 45;    // spawn point: [2],[3] position, [4] show time (ms), [5] type 63/64/65, [6] template

    /**
     * One row per object: [0] kind, [1] id, [2] x, [3] y, [4] w/price, [5] type/action,
     * [6] h/template/parent, [7] flags (bit 0 = switched off by script command 136, on again by
     * 121; bits 4-6 = layer for setLayerVisible).
     */
    static short[][] points = new short[0][];
    /**
     * Number of rows in points and actors; findObject searches rows 0 to objectCount - 1.
     */
    static int objectCount;
    /**
     * firstPoint and lastPoint are the inclusive row range that the zone, view, focus and activity
     * scans walk; loadRoom sets it to the whole table, and lastPoint -1 makes those loops run zero
     * times before any room is loaded.
     */
    static int firstPoint;
    static int lastPoint = -1;
    /** Sprite of each KIND_OBJECT row, indexed like points. */
    static Actor[] actors = new Actor[0];

    // ---- focus and selection ----

    static int focusUnit = -1;
    /**
     * Row index (not id) of the nearest KIND_OBJECT row in reach; selectAt sets it to -1 whenever
     * a unit holds the focus.
     */
    static int focusObject = -1;
    /**
     * Row index of the KIND_SPOT zone holding the hero; when zones overlap, selectAt keeps the
     * last matching row.
     */
    static int focusSpot = -1;
    static int selectedTarget = -1;
    static int movesLeft;
    /**
     * Number of valid entries at the start of activityIds (0 to 4), also copied to
     * GameCanvas.optionCount.
     */
    static int activityCount;
    static int lockedAnim = -1;

    // ---- camera ----

    static int cameraX;
    static int cameraY;
    /**
     * -10000 marks that no previous frame exists, so beginFrame reports zero scroll instead of a
     * jump from an old camera.
     */
    static int prevCameraX = -10000;
    static int prevCameraY = -10000;
    /** Camera movement of the last map frame in map pixels (the world moves the other way). */
    static int[] scroll = new int[2];
    static boolean freeLook;
    static int forcedPoint = -1;
    static String caption;

    // ---- drawing ----

    static Image sceneImage;
    static Graphics roomLayer;
    static boolean pendingRedraw;
    private static boolean cursorOn;
    /**
     * Indexed by the layer in bits 4-6 of a row's flags; paintRoom skips the objects of a true
     * layer, and loadRoom shows every layer again.
     */
    private static boolean[] hiddenLayers = new boolean[8];

    // ---- time ----

    static long gameTime;
    /**
     * 100 normally; startActivity raises it to 3000 while an activity runs and updateActivity sets
     * it back to 100.
     */
    static long timeScale = 100L;
    /**
     * gameTime at which the running activity or the blackjack table ends; updateActivity compares
     * the clock with it.
     */
    static long timeLimit;
    static int frameTime;

    // ---- flags and state ----

    static byte[] saveFlags = new byte[32];
    /**
     * status[2] is the clock hour 0-23, recomputed by beginFrame and refresh.
     */
    static int[] status = new int[3];
    static int[] settings = new int[4];
    static boolean refreshPending;
    static boolean inputLocked;
    static boolean sceneFlag;
    static Object pendingEvent;
    static boolean exitPending;
    static boolean noMap;
    static boolean firstTimeSetup = true;
    static int[] soundRepeats = new int[64];
    static int[] selectedIndices;

    // ---- activities, menus and offers ----

    static int[] activityIds = new int[4];
    static short[] slotKinds = new short[8];
    static int[] hireList = new int[0];
    /**
     * Flat 8-byte records (see loadWorld); routeOffset and countRoutes step through it 8 bytes at
     * a time.
     */
    static byte[] routeTable = new byte[0];
    /**
     * cellX and cellY are the x and y keys of an interaction record: drawMenuPart sets cellX to
     * section * 4 + group and cellY to the option, and they are looked up through
     * GameData.cellIndex.
     */
    static int cellX;
    static int cellY;
    static int cellType;
    static byte cellFlag;
    static byte cellReserve;
    static int cellValue;
    /**
     * confirmReady and cancelReady both become true after tickSelection has been called 10 times,
     * and are cleared again by drawMenuPart and clearFocus.
     */
    static boolean confirmReady;
    static boolean cancelReady;
    static int purchaseIndex = -1;
    /**
     * purchaseIds, purchaseCosts, purchaseTargets and purchaseTimes are parallel: entry i of each
     * comes from row i of the offers table.
     */
    static byte[] purchaseIds = new byte[0];
    static int[] purchaseCosts = new int[0];
    static int[] purchaseTargets = new int[0];
    static int[] purchaseTimes = new int[0];
    static boolean pendingPurchase;
    /**
     * Parallel arrays: multipliers[i] belongs to the level in multiplierIds[i].
     */
    static int[] multiplierIds = new int[0];
    static int[] multipliers = new int[0];

    // ---- save fields ----

    static long playerScore;
    static byte[] cookieBytes = new byte[16];
    /** gameTime at which each activity kind's cooldown started (0 = never). */
    static long[] cooldownStarts = new long[64];
    static boolean sfxOn;
    /**
     * Set before loadRoom when a saved game is loaded; loadRoom reads the save fields from
     * GameCanvas.dataBuffer once, after the room's units exist, and clears the flag.
     */
    static boolean restored;

    // ---- private world state ----

    // Activity kinds (pack "/r" entry 0), one row each: kind, name string, duration (minutes),
    // reserved (the price is on the activity row), cooldown (minutes), attribute A, delta A, attribute B, delta B, money min, money max,
    // special (1 = blackjack table, 2 = bed: the night passes, screens 103 and 104).
    private static int[][] activities;
    // Unit templates (pack "/r" entry 7), one row each: template, name string, gender, trade (the
    // attribute named after the unit in the hire question, GameData.unitTier), line (string said
    // in a dialog when the unit is selected; -1 opens the unit menu instead).
    private static int[][] templates = new int[0][];
    // Current room: map x of world (0,0), start point, cell grid.
    private static int loadedLevel = -1;
    /**
     * Values 2 to 6 of the room header; originX moves the whole map sideways in toScreen and
     * toWorldCoords.
     */
    private static int originX, startX, startY, gridCols, gridRows;
    private static int backColor;
    /**
     * gridCols * gridRows flags, row by row; cellFlagsAt reads cells[cy * gridCols + cx].
     */
    private static int[] cells = new int[0];
    // Scene triggers of the room: action (0 startAction, 1 selectAction), mode, id, flag slot
    // (-1 = always, else fires while saveFlags[slot] is 0 and sets it to 1), scene.
    private static int[][] triggers = new int[0][];
    // Running activity (screen 5) and interaction timer (screens 9 and 10).
    private static int activeKind = -1;
    /**
     * Counts tickSelection calls from 0 to 10; drawMenuPart restarts it at 0.
     */
    private static int selectionTimer;
    // Day of the clock seen by the last map frame (-1 after a reset), for the bought room's days.
    private static long lastDay = -1;
    // Game minute the HUD clock shows (beginFrame marks it dirty when the minute changes).
    private static long shownMinute = -1;

    /**
     * Side of a grid cell in world units: cellFlagsAt maps world (8192, 4096) to cell (2, 1).
     */
    static final int CELL = 4096;

    static {
        // Runs once when the class loads, so the clock, flags and timers start as in a new game.
        initLevel();
        // Only music (a looping sound) is resumed after the pause menu, so every id loops.
        for (int i = 0; i < soundRepeats.length; i++)
            soundRepeats[i] = -1;
    }

    // =====================================================================================
    // Level data
    // =====================================================================================

    /** Integers of an @text entry; '#' starts a comment to the end of the line. */
    private static int[] numbers(byte[] text) {
        // A text of n bytes holds at most n / 2 + 1 numbers, since every number but the last needs
        // a digit and a separator; "5 5 5" is 5 bytes and 3 numbers.
        int[] out = new int[text.length / 2 + 1];
        int n = 0;
        int i = 0;
        while (i < text.length) {
            int c = text[i];
            // The comment is skipped up to the newline; the newline itself is then passed over by
            // the last branch as a separator.
            if (c == '#') {
                while (i < text.length && text[i] != '\n')
                    i++;
            } else if ((c >= '0' && c <= '9') || (c == '-' && i + 1 < text.length && text[i + 1] >= '0' && text[i + 1] <= '9')) {
                boolean neg = c == '-';
                if (neg)
                    i++;
                int v = 0;
                while (i < text.length && text[i] >= '0' && text[i] <= '9')
                    v = v * 10 + (text[i++] - '0');
                out[n++] = neg ? -v : v;
            } else {
                i++;
            }
        }
        // The scratch array is trimmed to the count found, so callers see only real numbers.
        int[] r = new int[n];
        System.arraycopy(out, 0, r, 0, n);
        return r;
    }

    /** Splits a flat list into rows of `cols`. */
    private static int[][] rows(int[] v, int cols) {
        // Numbers left over after the last full row are dropped: 10 numbers with cols 4 give 2
        // rows.
        int[][] r = new int[v.length / cols][cols];
        for (int i = 0; i < r.length; i++)
            System.arraycopy(v, i * cols, r[i], 0, cols);
        return r;
    }

    /**
     * Loads the world tables from pack "/r": 0 activity kinds (12 columns), 1 route table (8 bytes
     * a record: section, group, 3 unused, option count, 2 unused), 2 offers (level, cost, target
     * level, time), 3 stake multipliers (level, multiplier), 4 slotKinds (4 item kinds then 4
     * one-based targets), 5 hireList (unit ids of the hire list), 6 GameData.interactionData, the
     * interaction records: x (section * 4 + group), y (option), 0, 0, record length, hero frame,
     * type, flag, outcome, 0, effect count, then (attribute, delta) pairs for applyEffects, 7 unit
     * templates (see templates).
     */
    private static void loadWorld() {
        // Entries are read by index while the pack is open, so closePack must come after the last
        // getResource.
        GloftLVNI.openPack("/r");
        activities = rows(numbers(GloftLVNI.getResource(0)), 12);
        int[] v = numbers(GloftLVNI.getResource(1));
        // Each number is cut to a byte, so the route table must keep its values in -128..127 to
        // read back unchanged; 200 would become -56.
        routeTable = new byte[v.length];
        for (int i = 0; i < v.length; i++)
            routeTable[i] = (byte) v[i];
        int[][] offers = rows(numbers(GloftLVNI.getResource(2)), 4);
        purchaseIds = new byte[offers.length];
        purchaseCosts = new int[offers.length];
        purchaseTargets = new int[offers.length];
        purchaseTimes = new int[offers.length];
        for (int i = 0; i < offers.length; i++) {
            // The offer level is kept as a byte, as is the interaction data below.
            purchaseIds[i] = (byte) offers[i][0];
            purchaseCosts[i] = offers[i][1];
            purchaseTargets[i] = offers[i][2];
            purchaseTimes[i] = offers[i][3];
        }
        int[][] m = rows(numbers(GloftLVNI.getResource(3)), 2);
        multiplierIds = new int[m.length];
        multipliers = new int[m.length];
        for (int i = 0; i < m.length; i++) {
            multiplierIds[i] = m[i][0];
            multipliers[i] = m[i][1];
        }
        v = numbers(GloftLVNI.getResource(4));
        // Entry 4 must hold at least 8 numbers, or the loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 8; i++)
            slotKinds[i] = (short) v[i];
        hireList = numbers(GloftLVNI.getResource(5));
        v = numbers(GloftLVNI.getResource(6));
        GameData.interactionData = new byte[v.length];
        for (int i = 0; i < v.length; i++)
            GameData.interactionData[i] = (byte) v[i];
        templates = rows(numbers(GloftLVNI.getResource(7)), 5);
        GloftLVNI.closePack();
    }

    /**
     * Loads room `level` from pack "/r<level>" and places the hero. Entries: 0 header (map width
     * and height, for the reader only; origin x, start x, start y in map pixels, grid columns, grid rows, free look,
     * no map, background colour), 1 points (8 numbers a row, see points), 2 cell flags (columns x
     * rows; bit 0 wall, 0x1000 special floor), 3 scene triggers (5 numbers a row, see triggers).
     * On screen 22 it then goes on to the fade-in (screen 21).
     */
    static void loadRoom(Graphics g, int level) {
        // activities stays null until loadWorld has run, so it marks the world tables as loaded.
        if (activities == null)
            loadWorld();
        GloftLVNI.openPack("/r" + level);
        // The header must hold at least 10 numbers; values 0 and 1 are not read here.
        int[] h = numbers(GloftLVNI.getResource(0));
        int[][] rowsIn = rows(numbers(GloftLVNI.getResource(1)), 8);
        cells = numbers(GloftLVNI.getResource(2));
        triggers = rows(numbers(GloftLVNI.getResource(3)), 5);
        GloftLVNI.closePack();
        originX = h[2];
        startX = h[3];
        startY = h[4];
        gridCols = h[5];
        gridRows = h[6];
        freeLook = h[7] != 0;
        noMap = h[8] != 0;
        backColor = h[9];

        // Rows are kept sorted by id for searchObject.
        for (int i = 1; i < rowsIn.length; i++)
            for (int j = i; j > 0 && rowsIn[j][1] < rowsIn[j - 1][1]; j--) {
                int[] t = rowsIn[j];
                rowsIn[j] = rowsIn[j - 1];
                rowsIn[j - 1] = t;
            }
        objectCount = rowsIn.length;
        // Every value is cut to a short, so room tables must stay in -32768..32767.
        points = new short[objectCount][8];
        actors = new Actor[objectCount];
        for (int i = 0; i < objectCount; i++)
            for (int j = 0; j < 8; j++)
                points[i][j] = (short) rowsIn[i][j];
        firstPoint = 0;
        lastPoint = objectCount - 1;

        // Units made for the last room (slot 28 up) are dropped; party members (with a tail) stay.
        GameData[] units = GameCanvas.units;
        // Slots 0 to 27 survive a room change; from 28 up only units with a non-null tail (party
        // members) stay, and the rest lose unit and sprite.
        for (int i = 28; i < units.length; i++) {
            if (units[i] != null && units[i].tail != null)
                continue;
            units[i] = null;
            GameCanvas.sprites[i] = null;
        }
        int[] w = new int[2];
        for (int i = 0; i < objectCount; i++) {
            short[] p = points[i];
            if (p[0] == KIND_OBJECT) {
                actors[i] = new Actor(GameCanvas.animations[0], p[2], p[3], null);
            } else if (p[0] == KIND_UNIT) {
                int id = p[1];
                // A unit that already exists keeps its state and is only moved to the start
                // position of its row.
                if (units[id] == null) {
                    GameCanvas.sprites[id] = new Actor(GameCanvas.animations[0], 0, 0, null);
                    units[id] = new GameData(p[6], id, p[5], true, true);
                    int[] t = template(p[6]);
                    if (t != null) {
                        // Template column 1, the name string, goes to attributes[1] and column 2,
                        // the gender, to attributes[0].
                        units[id].attributes[1] = t[1];
                        units[id].attributes[0] = t[2];
                    }
                }
                // The row's [2] and [3] are map pixels, so they are turned into world coordinates
                // first.
                toWorldCoords(p[2], p[3], w);
                units[id].setPosition(w[0], w[1]);
            }
        }

        // Runs after the room's units exist, so restoreGame fills saved values into them, and
        // before the hero placement below.
        if (restored) {
            restored = false;
            byte[] d = GameCanvas.dataBuffer;
            playerScore = GameCanvas.readLong(d, 72);
            System.arraycopy(d, 80, saveFlags, 0, 32);
            System.arraycopy(d, 112, cookieBytes, 0, 16);
            gameTime = GameCanvas.readLong(d, 167);
            for (int i = 0; i < cooldownStarts.length; i++)
                cooldownStarts[i] = GameCanvas.readLong(d, 484 + (i << 3));
            restoreGame(d);
        }

        // The hero enters at the start point, unless the same room is reloaded (back from the map).
        GameData hero = units[0];
        // A negative hero coordinate also forces the start point, so a hero without a place never
        // stays off the map.
        if (level != loadedLevel || hero.position[0] < 0 || hero.position[1] < 0) {
            toWorldCoords(startX, startY, w);
            hero.setPosition(w[0], w[1]);
        }
        // Remembered so that reloading the same room keeps the hero where it was.
        loadedLevel = level;
        focusUnit = -1;
        focusObject = -1;
        focusSpot = -1;
        forcedPoint = -1;
        lockedAnim = -1;
        activeKind = -1;
        for (int i = 0; i < hiddenLayers.length; i++)
            hiddenLayers[i] = false;

        // The camera starts on the view nearest to the hero.
        toScreen(hero.position[0], hero.position[1], w);
        int v = findNearestPoint(w);
        if (v >= 0) {
            cameraX = points[v][2];
            cameraY = points[v][3];
        } else {
            cameraX = w[0] - 66;
            cameraY = w[1] - 88;
        }
        // Marks the next frame as the first, so beginFrame reports no scroll for the jump to the
        // new camera.
        prevCameraX = -10000;
        prevCameraY = -10000;
        pendingRedraw = true;

        // The room image starts filled with the room's background colour.
        sceneImage = Image.createImage(160, 176);
        roomLayer = sceneImage.getGraphics();
        roomLayer.setColor(backColor);
        roomLayer.fillRect(0, 0, 160, 176);

        // On screen 22 the room load continues to the fade-in, with its timer restarted from 0.
        if (GameCanvas.screenId == 22) {
            GameCanvas.transitionTime = 0;
            GameCanvas.nextState = 21;
        }
    }

    /**
     * The rest of a saved game that the game uses (the layout is GameCanvas.syncGameRecord's):
     * the hero's attributes (a byte each, the money an int at 67), the room masks, the item
     * counts, the player's name, and the saved units (89-byte slots from 1429 up to an index of 0),
     * whose spriteData[13] of 28 or more makes the party list again.
     */
    private static void restoreGame(byte[] d) {
        GameData[] units = GameCanvas.units;
        GameData hero = units[0];
        // Attributes come from save bytes 2 up, one unsigned byte each, which is why [1] and the
        // money in [42] are set again below.
        for (int i = 0; i < hero.dataSize; i++)
            hero.attributes[i] = d[i + 2] & 0xff;
        // [1] is the name string id of the gender (initPlayer), too big for its byte
        hero.attributes[1] = hero.attributes[0] == 0 ? 477 : 504;
        hero.attributes[42] = GameCanvas.readInt(d, 67);
        // The days left on a bought room have no place in the record: a bought room starts a
        // new term.
        GameData.roomDaysLeft = saveFlags[27] >= 0 ? 7 : 0;
        GameData.unlockedRooms = GameCanvas.readLong(d, 128);
        GameData.knownRooms = GameCanvas.readLong(d, 1421);
        for (int i = 0; i < GameData.counters.length; i++)
            GameData.counters[i] = (short) (((d[332 + (i << 1)] & 0xff) << 8) | (d[333 + (i << 1)] & 0xff));
        // 10 bytes, padded with -127
        StringBuffer name = new StringBuffer();
        // The name ends at the first -127 byte or after 10 bytes; each byte becomes one character
        // from 0 to 255.
        for (int i = 0; i < 10 && d[1411 + i] != -127; i++)
            name.append((char) (d[1411 + i] & 0xff));
        GameCanvas.playerName = name.toString();
        // The party list is emptied before the loop, so only saved units with spriteData[13] of 28
        // or more join it again.
        GameData.partyMembers = new int[27];
        // Up to 25 slots of 89 bytes: [0] unit index, [1] kind, [2..57] attributes 0 to 55,
        // [58..78] spriteData, [79..88] tail; a slot with index 0 ends the list.
        for (int pos = 0; pos < 25; pos++) {
            int off = 1429 + pos * 89;
            int i = d[off] & 0xff;
            if (i == 0)
                break;
            GameData u = units[i];
            if (u == null) {
                GameCanvas.sprites[i] = new Actor(GameCanvas.animations[0], 0, 0, null);
                // A unit missing from the room is made from the template in spriteData[0] of the
                // slot (save byte off + 58).
                u = units[i] = new GameData(d[off + 58], i, d[off + 1], true, true);
                int[] t = template(d[off + 58]);
                if (t != null)
                    u.attributes[1] = t[1];
            }
            u.kind = d[off + 1];
            // [1], the unit's name id, stays as the unit was made (from its template)
            for (int j = 0; j < 56; j++)
                if (j != 1)
                    u.attributes[j] = d[off + 2 + j] & 0xff;
            System.arraycopy(d, off + 58, u.spriteData, 0, 21);
            System.arraycopy(d, off + 79, u.tail, 0, 10);
            // the tail holds the position (x, y), then the action and direction also in spriteData
            u.setPosition(GameCanvas.readInt(d, off + 79), GameCanvas.readInt(d, off + 83));
            if (u.spriteData[13] >= 28)
                GameData.joinParty(i);
        }
    }

    /** Drops the activity and focus state of the room. */
    static void clearFocus() {
        focusUnit = -1;
        focusObject = -1;
        focusSpot = -1;
        activityCount = 0;
        purchaseIndex = -1;
        activeKind = -1;
        confirmReady = false;
        cancelReady = false;
    }

    /** Resets the world state to that of a new game (clock at 8:00, flags and timers cleared). */
    static void initLevel() {
        // 8 * 60000 is 8:00 on day 0 in the clock's units.
        gameTime = 8 * 60000L;
        timeScale = 100L;
        timeLimit = 0L;
        playerScore = 0L;
        for (int i = 0; i < saveFlags.length; i++)
            saveFlags[i] = 0;
        // no room bought (the value of the offers' row 0)
        saveFlags[27] = -1;
        // With lastDay -1, beginFrame's first day change only records the day and does not count
        // down the bought room.
        lastDay = -1;
        for (int i = 0; i < cooldownStarts.length; i++)
            cooldownStarts[i] = 0L;
        firstTimeSetup = true;
        exitPending = false;
        pendingPurchase = false;
        refreshPending = false;
        // Forces the hero to the start point on the next loadRoom, even for the same room number.
        loadedLevel = -1;
        status[0] = 0;
        // Matches the hour of the starting clock, 8.
        status[2] = 8;
    }

    /** Frees the room image before the travel map loads. */
    static void unloadResources() {
        sceneImage = null;
        roomLayer = null;
    }

    // =====================================================================================
    // Points table and units
    // =====================================================================================

    /** Row index of the object with id `id` in rows lo..hi (sorted by id), or -1. */
    static int searchObject(int id, int lo, int hi) {
        while (lo <= hi) {
            // Needs rows lo..hi sorted by id, as loadRoom leaves them; with duplicate ids any one
            // of them may be returned.
            int mid = (lo + hi) >> 1;
            int v = points[mid][1];
            if (v == id)
                return mid;
            if (v < id)
                lo = mid + 1;
            else
                hi = mid - 1;
        }
        return -1;
    }

    static int findObject(int id) {
        return searchObject(id, 0, objectCount - 1);
    }

    static boolean isActorObject(int kind) {
        return kind == KIND_OBJECT;
    }

    static boolean isUnitObject(int kind) {
        return kind == KIND_UNIT;
    }

    /** Unit with id `id` (unit ids are indices into GameCanvas.units). */
    static GameData getUnit(int id) {
        return GameCanvas.units[id];
    }

    /** Row of unit template `t` (see templates), or null. */
    static int[] template(int t) {
        for (int i = 0; i < templates.length; i++)
            if (templates[i][0] == t)
                return templates[i];
        return null;
    }

    /** Field `field` of the object with id `id`. */
    static int pointField(int id, int field) {
        // The id must exist: an unknown id makes findObject return -1, and points[-1] throws.
        return points[findObject(id)][field];
    }

    /** Screen rectangle {x, y, w, h} of the row at `index`. */
    static int[] pointRect(int index) {
        if (index < 0 || index >= objectCount)
            return null;
        short[] p = points[index];
        // Map position minus the camera, plus the 20-pixel top strip: a row at (100, 60) with
        // camera (40, 30) gives screen (60, 50).
        return new int[] { p[2] - cameraX, p[3] - cameraY + 20, p[4], p[6] };
    }

    /** Makes a unit in the first free slot from 28 at spawn row `pointIndex`; returns its slot. */
    static int spawnEntity(int pointIndex, boolean b) {
        GameData[] units = GameCanvas.units;
        // A free slot from 28 up must exist; the search runs until it finds a null slot.
        int i = 28;
        while (units[i] != null)
            i++;
        short[] p = points[pointIndex];
        GameCanvas.sprites[i] = new Actor(GameCanvas.animations[0], 0, 0, null);
        units[i] = new GameData(p[6], i, p[5], false, b);
        // The spawn type goes to attributes[54] as well as into the constructor; the row's [4]
        // becomes the show time.
        units[i].attributes[54] = p[5];
        units[i].showTime = p[4];
        int[] w = new int[2];
        toWorldCoords(p[2], p[3], w);
        units[i].setPosition(w[0], w[1]);
        return i;
    }

    // =====================================================================================
    // Coordinates, cells and camera
    // =====================================================================================

    /** World position to map pixels. */
    static void toScreen(int wx, int wy, int[] out) {
        // Example with originX 64: world (2560, 512) gives map x 64 + (2048 >> 8) = 72 and y 3072
        // >> 9 = 6; y uses half the scale of x, which makes the 2:1 diamond.
        out[0] = originX + ((wx - wy) >> 8);
        out[1] = (wx + wy) >> 9;
    }

    /** Map pixels to world position (exact inverse of toScreen). */
    static void toWorldCoords(int px, int py, int[] out) {
        int x = px - originX;
        // Inverse of the example above: map (72, 6) gives x = 8, so world x = (8 + 12) << 7 = 2560
        // and y = (12 - 8) << 7 = 512.
        out[0] = (x + (py << 1)) << 7;
        out[1] = ((py << 1) - x) << 7;
    }

    /** Flags of the cell at a world position; outside the grid counts as a wall (1). */
    static int cellFlagsAt(int wx, int wy) {
        // Negative coordinates are checked first, because the integer division would round them
        // toward 0 into row or column 0.
        if (wx < 0 || wy < 0)
            return 1;
        int cx = wx / CELL;
        int cy = wy / CELL;
        if (cx >= gridCols || cy >= gridRows)
            return 1;
        // cells must hold gridCols * gridRows values, or a position inside the grid can read past
        // its end.
        return cells[cy * gridCols + cx];
    }

    static boolean cellBlocked(int wx, int wy) {
        return (cellFlagsAt(wx, wy) & 1) != 0;
    }

    private static boolean inZone(short[] p, int[] pos) {
        // The zone is half-open: x from p[2] up to but not including p[2] + p[4], and the same for
        // y with p[6].
        return pos[0] >= p[2] && pos[0] < p[2] + p[4] && pos[1] >= p[3] && pos[1] < p[3] + p[6];
    }

    /** Trigger zone containing the map position, or -1. */
    static int findTrigger(int[] mapPos) {
        // Switched-off rows (flag bit 0) are skipped and the first zone in table order wins.
        for (int i = firstPoint; i <= lastPoint; i++)
            if (points[i][0] == KIND_TRIGGER && (points[i][7] & 1) == 0 && inZone(points[i], mapPos))
                return i;
        return -1;
    }

    /** Camera view whose centre is nearest to the map position, or -1. */
    static int findNearestPoint(int[] mapPos) {
        int best = -1;
        int bestD = 0;
        for (int i = firstPoint; i <= lastPoint; i++) {
            short[] p = points[i];
            if (p[0] != KIND_VIEW || (p[7] & 1) != 0)
                continue;
            // 66 and 70 are about half the 132 x 141 map view, so the distance is measured to the
            // view's centre.
            int dx = p[2] + 66 - mapPos[0];
            int dy = p[3] + 70 - mapPos[1];
            int d = dx * dx + dy * dy;
            // Squared distances are compared; on a tie the earlier row stays.
            if (best == -1 || d < bestD) {
                best = i;
                bestD = d;
            }
        }
        return best;
    }

    /**
     * Focus from the hero's world position: the nearest unit of the room within reach (focusUnit),
     * else the nearest sprite object within reach (focusObject), and the hotspot under it
     * (focusSpot).
     */
    static void selectAt(int wx, int wy) {
        int[] pos = new int[2];
        int[] q = new int[2];
        toScreen(wx, wy, pos);
        int unit = -1;
        int card = -1;
        // Reach is 28 map pixels, compared squared and strictly, so a distance of exactly 28 is
        // out of reach.
        int bestU = 28 * 28;
        int bestC = 28 * 28;
        focusSpot = -1;
        for (int i = firstPoint; i <= lastPoint; i++) {
            short[] p = points[i];
            if ((p[7] & 1) != 0)
                continue;
            if (p[0] == KIND_UNIT) {
                GameData u = GameCanvas.units[p[1]];
                // Units with spriteData[20] of 0 are skipped, the same test paintRoom uses to
                // leave a unit undrawn.
                if (u == null || u.spriteData[20] == 0)
                    continue;
                toScreen(u.position[0], u.position[1], q);
                int dx = q[0] - pos[0];
                // The y distance is doubled to undo the map's half vertical scale: a unit 20
                // pixels right and 10 down counts 400 + 400 = 800, which is not below 784, so it
                // is out of reach.
                int dy = (q[1] - pos[1]) << 1;
                if (dx * dx + dy * dy < bestU) {
                    bestU = dx * dx + dy * dy;
                    unit = p[1];
                }
            } else if (p[0] == KIND_OBJECT) {
                int dx = p[2] - pos[0];
                int dy = (p[3] - pos[1]) << 1;
                if (dx * dx + dy * dy < bestC) {
                    bestC = dx * dx + dy * dy;
                    card = i;
                }
            } else if (p[0] == KIND_SPOT && inZone(p, pos)) {
                focusSpot = i;
            }
        }
        // The old unit's highlight is cleared only when the focus moves to another unit or to
        // none.
        if (focusUnit != unit && focusUnit != -1 && GameCanvas.units[focusUnit] != null)
            GameCanvas.units[focusUnit].highlighted = false;
        focusUnit = unit;
        if (unit != -1) {
            GameCanvas.units[unit].highlighted = true;
            // A unit in reach always wins over a sprite object.
            card = -1;
        }
        focusObject = card;
    }

    /** Shows or hides the sprite objects of a layer (row flags bits 4-6). */
    static void setLayerVisible(int layer, int visible) {
        // Only the low 3 bits select the layer, so layer 9 is layer 1; a visible of 0 hides it and
        // any other value shows it.
        hiddenLayers[layer & 7] = visible == 0;
    }

    // =====================================================================================
    // Drawing
    // =====================================================================================

    /**
     * Starts a map frame: the camera movement since the last frame goes into scroll. A new day
     * counts down the days left on the bought room (GameData.roomDaysLeft); when they run out
     * the room is due again (GameCanvas.offerDue: screen 0 goes on to the offer, screen 98).
     */
    static void beginFrame() {
        long day = gameTime / (24 * 60000L);
        if (day != lastDay) {
            // The countdown needs a frame seen before (lastDay 0 or more), a bought room and days
            // left; it sets offerDue only on the day change that brings roomDaysLeft to 0, so 7
            // days left give the offer on the seventh new day.
            if (lastDay >= 0 && saveFlags[27] >= 0 && GameData.roomDaysLeft > 0 && --GameData.roomDaysLeft == 0)
                GameCanvas.offerDue = true;
            lastDay = day;
        }
        if (prevCameraX == -10000) {
            scroll[0] = 0;
            scroll[1] = 0;
        } else {
            // The camera movement since endFrame's copy; a camera that moved 4 right gives
            // scroll[0] = -4.
            scroll[0] = prevCameraX - cameraX;
            scroll[1] = prevCameraY - cameraY;
        }
        status[2] = (int) (gameTime / 60000L % 24L);
        // the HUD clock (paintHud, dirty bit 2) is redrawn when its minute changes
        if (gameTime / 1000L != shownMinute) {
            shownMinute = gameTime / 1000L;
            GameCanvas.dirtyMask |= 2;
        }
    }

    /** Draws and advances the room: background, then units and objects from back to front. */
    static void drawMap(Graphics g) {
        // The background and sprites are drawn before units tick and actors update, so a frame
        // shows positions from before this frame's movement.
        paintRoom(g, true, true);
        GameData[] units = GameCanvas.units;
        for (int i = 0; i < units.length; i++) {
            Actor a;
            // the hero ticks with the clock (GameCanvas.update); the others walk their scene
            // targets and follow here
            if (i > 0 && units[i] != null)
                units[i].tick();
            // The sprite of a unit is found through spriteData[5] read as an unsigned byte, not
            // through the unit's own slot.
            if (units[i] != null && (a = GameCanvas.sprites[units[i].spriteData[5] & 0xff]) != null)
                a.update();
        }
        for (int i = 0; i < objectCount; i++)
            if (actors[i] != null)
                actors[i].update();
    }

    /**
     * Must run after every map frame that called beginFrame, so the next scroll covers exactly one
     * frame.
     */
    static void endFrame() {
        prevCameraX = cameraX;
        prevCameraY = cameraY;
    }

    /**
     * Renders the map view into the room layer, off screen: the overlays (menus, info pages,
     * banners) call it over their own drawing, so the screen shows the room through drawMap.
     */
    static void drawRoomLayer(Graphics g, boolean full, boolean sprites) {
        if (roomLayer != null)
            paintRoom(roomLayer, full, sprites);
        // A full repaint brings back the status bars around the view too.
        if (full)
            GameCanvas.dirtyMask = 1023;
    }

    /**
     * Draws the map view (y 20 to 161). `full` repaints the background; `sprites` draws the units
     * and objects. Sprites of units follow their units' positions.
     */
    private static void paintRoom(Graphics g, boolean full, boolean sprites) {
        // Everything is clipped to the map view, 132 x 141 from y 20; the last line of the method
        // opens the clip to the full 132 x 176 screen again.
        g.setClip(0, 20, 132, 141);
        if (full) {
            g.setColor(backColor);
            g.fillRect(0, 20, 132, 141);
        }
        if (sprites) {
            // Units on the map and sprite objects, sorted by map y.
            GameData[] units = GameCanvas.units;
            // Sized for every unit slot plus every object, so it can never overflow.
            Actor[] list = new Actor[units.length + objectCount];
            int n = 0;
            int[] q = new int[2];
            for (int i = 0; i < units.length; i++) {
                GameData u = units[i];
                // Skipped: empty slots, units without a place, hidden units (spriteData[20] of 0),
                // and units 1 to 27 without a KIND_UNIT row in this room; the hero and units from
                // slot 28 up are drawn wherever they stand.
                if (u == null || u.position[0] < 0 || u.spriteData[20] == 0 || (i > 0 && i < 28 && !inRoom(i)))
                    continue;
                Actor a = GameCanvas.sprites[u.spriteData[5] & 0xff];
                if (a == null)
                    continue;
                toScreen(u.position[0], u.position[1], q);
                // Sprites keep positions in map pixels shifted left by 8, so they are set from the
                // world position each frame.
                a.posX = q[0] << 8;
                a.posY = q[1] << 8;
                list[n++] = a;
            }
            for (int i = 0; i < objectCount; i++)
                if (actors[i] != null && (points[i][7] & 1) == 0 && !hiddenLayers[(points[i][7] >> 4) & 7])
                    list[n++] = actors[i];
            // Insertion sort on posY, stable, so the smallest map y is drawn first and nearer
            // sprites cover farther ones.
            for (int i = 1; i < n; i++)
                for (int j = i; j > 0 && list[j].posY < list[j - 1].posY; j--) {
                    Actor t = list[j];
                    list[j] = list[j - 1];
                    list[j - 1] = t;
                }
            // Map to screen translation: screen = map - camera, plus 20 in y; the next translate
            // after the draws undoes it exactly.
            g.translate(-cameraX, 20 - cameraY);
            for (int i = 0; i < n; i++)
                list[i].draw(g);
            g.translate(cameraX, cameraY - 20);
        }
        g.setClip(0, 0, 132, 176);
    }

    private static boolean inRoom(int unit) {
        // A unit counts as in the room when its id appears on any KIND_UNIT row of the scanned
        // range, switched off or not.
        for (int i = firstPoint; i <= lastPoint; i++)
            if (points[i][0] == KIND_UNIT && points[i][1] == unit)
                return true;
        return false;
    }

    /** Top status strip: nothing beyond the HUD that paintHud draws. */
    static void drawStatusBar(Graphics g) {
    }

    /** Backdrop of screen 7 (outcome of an interaction): after 10 frames it goes on to screen 13. */
    static void drawBackdrop(Graphics g) {
        // frameCounter counts the screen's frames, so the backdrop shows for 10 frames.
        if (GameCanvas.frameCounter >= 10)
            GameCanvas.nextState = 13;
    }

    /** Stat icon: a small box in the given colour. */
    static void drawIcon(Graphics g, int icon, int x, int y, int color) {
        g.setColor(color);
        g.fillRect(x, y, 6, 6);
    }

    /** Info of the selected hotspot: nothing is drawn (blank art). */
    static void drawCardInfo(Graphics g, String text, boolean a, boolean b, boolean c, int[] rect) {
    }

    static void setCursorBlink(boolean on) {
        cursorOn = on;
    }

    // =====================================================================================
    // Time
    // =====================================================================================

    /** Clock text "h:mm" for a time in seconds (game minutes * 60); hours wrap at 24. */
    static String formatTime(long seconds, boolean b) {
        // Example: 5580 gives 93 minutes, "1:33"; 90000 gives 1500 minutes, 25 hours, which wraps
        // to "1:00".
        long minutes = seconds / 60L;
        long m = minutes % 60L;
        return new StringBuffer().append(minutes / 60L % 24L).append(m < 10L ? ":0" : ":").append(m).toString();
    }

    /** Money with thousands separators, e.g. 12,500. */
    static String formatMoney(int amount) {
        // The sign is written separately and the digits are grouped from the right: -1234567 gives
        // "-1,234,567" with commas before digits 1 and 4.
        String s = String.valueOf(amount < 0 ? -amount : amount);
        StringBuffer sb = new StringBuffer();
        if (amount < 0)
            sb.append('-');
        for (int i = 0; i < s.length(); i++) {
            if (i > 0 && (s.length() - i) % 3 == 0)
                sb.append(',');
            sb.append(s.charAt(i));
        }
        return sb.toString();
    }

    /** Re-evaluates the world after a clock jump (full) or a closed page: clock hour and focus. */
    static void refresh(boolean full) {
        status[2] = (int) (gameTime / 60000L % 24L);
        // Only a full refresh clears refreshPending; the hour and focus are updated either way.
        if (full)
            refreshPending = false;
        GameData hero = GameCanvas.units[0];
        selectAt(hero.position[0], hero.position[1]);
    }

    /** After a scene: focus is taken again from the hero's position. */
    static void update() {
        GameData hero = GameCanvas.units[0];
        selectAt(hero.position[0], hero.position[1]);
    }

    /** The saved clock. */
    static long getGameTime() {
        return gameTime;
    }

    // =====================================================================================
    // Script hooks: scene triggers of the room
    // =====================================================================================

    private static void fire(int action, int mode, int id) {
        // Only the first matching trigger runs; a trigger whose flag slot is already set is passed
        // over, so a later row with the same keys can still fire.
        for (int i = 0; i < triggers.length; i++) {
            int[] t = triggers[i];
            if (t[0] != action || t[1] != mode || t[2] != id)
                continue;
            if (t[3] >= 0) {
                if (saveFlags[t[3]] != 0)
                    continue;
                // The flag is set before the scene starts, so that trigger will not fire again
                // while the slot stays 1.
                saveFlags[t[3]] = 1;
            }
            GameCanvas.beginSceneDefault(t[4]);
            return;
        }
    }

    /** Command 1/2/7/8: a hotspot, card or camera point was used. Points are matched by their id. */
    static void startAction(int id, int mode, boolean flag) {
        // Any value from 0 to objectCount - 1 is read as a row index and replaced by that row's
        // id; other values are used as ids unchanged.
        if (id >= 0 && id < objectCount)
            id = points[id][1];
        fire(0, mode, id);
    }

    /** Command 4/6: a unit was selected (mode 1). */
    static void selectAction(int id, int mode) {
        fire(1, mode, id);
    }

    /** Command 0. */
    static void cancelAction() {
        // Only stops the running activity's outcome; the clock limit and timeScale are left to
        // updateActivity.
        activeKind = -1;
    }

    // =====================================================================================
    // Activity menus: listActivities -> screen 3 -> 18 -> 2 -> startActivity -> 5 (updateActivity)
    // =====================================================================================

    private static int[] activity(int kind) {
        // An unknown kind gives row 0's data (see activityField).
        return activities[activityField(kind, -1)];
    }

    /** Activity-kind table: col -1 gives the row (timer) index, other cols that column. */
    static int activityField(int kind, int col) {
        // The last row with a matching kind wins; with no match the row index stays 0. The row
        // index doubles as the cooldownStarts slot.
        int row = 0;
        for (int i = 0; i < activities.length; i++)
            if (activities[i][0] == kind)
                row = i;
        return col < 0 ? row : activities[row][col];
    }

    /** The activities of the sprite object at row `index` become the screen-3 menu. */
    static void listActivities(int index) {
        // The object's id, not its row index, is what the activity rows name in [6].
        int parent = points[index][1];
        int n = 0;
        // At most 4 activities are listed, in table (id) order; later ones are left out.
        for (int i = firstPoint; i <= lastPoint && n < 4; i++)
            if (points[i][0] == KIND_ACTIVITY && points[i][6] == parent)
                activityIds[n++] = points[i][1];
        activityCount = n;
        // The menu starts at the first entry and at the top depth.
        GameCanvas.optionCount = n;
        GameCanvas.cursor = 0;
        GameCanvas.depth = 0;
    }

    /** Price of the highlighted activity of the focused object (screens 3 and 2); 0 elsewhere. */
    static int activityPrice() {
        if (focusObject == -1 || GameCanvas.cursor >= activityCount)
            return 0;
        // The price sits in field [4] of the activity row with the highlighted id.
        return pointField(activityIds[GameCanvas.cursor], 4);
    }

    /** Screen 18 done (start): on to screen 2. Otherwise ready once the screen drew a frame. */
    static boolean canAdvance(boolean a, boolean b) {
        // When a is true it moves on to screen 2 at once; otherwise it only reports whether a
        // frame has been drawn.
        if (a) {
            GameCanvas.nextState = 2;
            return true;
        }
        return GameCanvas.frameCounter >= 1;
    }

    /**
     * Starts activity `id`: pays, starts its cooldown timer and runs the clock to its end (screen 5).
     * A bed (special 2) instead leaves the night to screen 0, which goes on to screen 103.
     */
    static void startActivity(int id, boolean normal) {
        int kind = pointField(id, 5);
        int[] act = activity(kind);
        // The blackjack table takes no price and starts no cooldown; it only sets the time limit
        // before betting begins.
        if (act[11] == 1) {
            // the table leaves through screen 5, which holds the clock at timeLimit
            timeLimit = gameTime + act[2] * 1000L;
            GameCanvas.beginBetting();
            return;
        }
        int price = pointField(id, 4);
        // The price is taken before the cooldown starts, and only when it is above 0.
        if (price > 0)
            GameCanvas.changeMoney(-price, false, false);
        cooldownStarts[activityField(kind, -1)] = gameTime;
        if (act[11] == 2) {
            // The bed is paid and its cooldown starts, but its outcome is not queued here and the
            // clock is not raised.
            GameCanvas.sleepPending = true;
            GameCanvas.nextState = 0;
            return;
        }
        timeLimit = gameTime + act[2] * 1000L;
        // The raised timeScale runs the clock faster until updateActivity sees gameTime reach
        // timeLimit.
        timeScale = 3000L;
        activeKind = kind;
        GameCanvas.nextState = 5;
    }

    /**
     * Screen 5: when the activity's time is up, its outcome is applied and the room resumes. The
     * first activity done moves the tutorial (GameCanvas.activityTipStage) to its first tip (1194).
     */
    static void updateActivity() {
        // Called on screen 5 until the clock reaches timeLimit; before that it does nothing.
        if (gameTime < timeLimit)
            return;
        timeScale = 100L;
        if (activeKind != -1) {
            int[] act = activity(activeKind);
            // Attribute A with delta A and attribute B with delta B go into one queued action; -1
            // fills the third pair.
            GameData.queueAction(act[5], act[6], act[7], act[8], -1, -1);
            // Money is drawn only when the range is not 0 to 0, and a draw of 0 changes nothing.
            if (act[10] > 0 || act[9] != 0) {
                int money = GloftLVNI.random(act[9], act[10] + 1);
                if (money != 0)
                    GameCanvas.changeMoney(money, false, false);
            }
            // Cleared so a second call after the limit cannot apply the outcome twice.
            activeKind = -1;
            if (GameCanvas.activityTipStage == 0)
                GameCanvas.activityTipStage = 1;
        }
        // the whole HUD is drawn again: the blackjack table (screen 89) painted over it
        GameCanvas.dirtyMask = 1023;
        GameCanvas.nextState = 0;
    }

    /** Uses item `kind` (screen 14, section 0). */
    static void useItem(short kind) {
        // Takes one item of that kind from the hero.
        GameData.takeItem(kind, 1);
    }

    // =====================================================================================
    // Unit menu: drawMenuPart(true) -> screen 4 -> 18 -> openMenu(4) ... -> 14 -> drawMenuPart(false)
    // -> 9 -> 10 -> 12 (applyEffects) -> 7 -> 13
    // =====================================================================================

    /** Record offset in routeTable of (section, group); the first record if there is none. */
    static int routeOffset(int section, int group) {
        // i + 7 < length keeps a trailing partial record from being read; with no match the first
        // record is used.
        for (int i = 0; i + 7 < routeTable.length; i += 8)
            if (routeTable[i] == section && routeTable[i + 1] == group)
                return i;
        return 0;
    }

    private static int countRoutes(int section) {
        // A negative section counts the top-level records, those with group 0; otherwise the
        // records of that section. The count is capped at 4 options.
        int n = 0;
        for (int i = 0; i + 7 < routeTable.length; i += 8)
            if (section < 0 ? routeTable[i + 1] == 0 : routeTable[i] == section)
                n++;
        return n > 4 ? 4 : n;
    }

    /** Opens (or re-opens) a menu screen: 3 is the activity menu, 4 the unit menu at its depth. */
    static void openMenu(Graphics g, int mode) {
        GameCanvas.cursor = 0;
        if (mode == 3) {
            GameCanvas.optionCount = activityCount;
            GameCanvas.nextState = 3;
            return;
        }
        int depth = GameCanvas.depth;
        // Depth 0 lists the top-level records, depth 1 the groups of the section chosen in
        // menuPath[0], and anything deeper goes to the option list of screen 14.
        if (depth <= 0) {
            GameCanvas.optionCount = countRoutes(-1);
            GameCanvas.nextState = 4;
        } else if (depth == 1) {
            GameCanvas.optionCount = countRoutes(GameCanvas.menuPath[0]);
            GameCanvas.nextState = 4;
        } else {
            GameCanvas.nextState = 14;
        }
    }

    /**
     * true: opens the unit menu after selectUnit; false: starts the chosen interaction (screen 9),
     * or refuses it with 535 when it costs more than the money.
     */
    static void drawMenuPart(Graphics g, boolean open) {
        if (open) {
            GameCanvas.depth = 0;
            openMenu(g, 4);
            return;
        }
        int[] m = GameCanvas.menuPath;
        // Section 2, group 1 and option 3 give cellX 9 and cellY 3; groups must stay below 4 for
        // these keys to stay distinct.
        cellX = m[0] * 4 + m[1];
        cellY = m[2];
        // A paid interaction that costs more than the money is refused, as an activity is.
        if (price(GameData.cellIndex(cellX, cellY)) > GameCanvas.units[0].attributes[42]) {
            GameData.showMessage(535);
            GameCanvas.nextState = 0;
            return;
        }
        // Both sides start not ready and the timer starts from 0 for the new interaction.
        confirmReady = false;
        cancelReady = false;
        selectionTimer = 0;
        GameCanvas.nextState = 9;
    }

    /** Money that the interaction record at `cell` takes from the hero (its money deltas count in fives). */
    private static int price(int cell) {
        int price = 0;
        // cellIndex -1 (no record) gives price 0. The effect count sits at cell + 10 and the pairs
        // from cell + 11; a money delta of -4 gives a price of 20.
        for (int i = 0; cell >= 0 && i < GameData.interactionData[cell + 10]; i++)
            if (GameData.interactionData[cell + 11 + i * 2] == 42)
                price -= GameData.interactionData[cell + 12 + i * 2] * 5;
        return price;
    }

    /** Draws the menu of screen `which`; on screen 18 it plays the selection animation of widgets[4]. */
    static void drawSlot(Graphics g, int which) {
        Actor w = GameCanvas.widgets[4];
        if (GameCanvas.screenId == 18) {
            // On the first frame of screen 18 currentAnim is cleared before setAnimation(0,
            // false), so the animation starts again each time the screen opens.
            if (GameCanvas.frameCounter == 0) {
                w.currentAnim = -1;
                w.setAnimation(0, false);
            }
            w.update();
        }
    }

    /** Option list of screen 14: nothing is drawn (blank art). */
    static void drawCardList(Graphics g, boolean b) {
    }

    /** Advances the running interaction: both sides are ready after 10 frames. */
    static void tickSelection() {
        // Counts 10 calls, then marks both sides ready and starts counting again from 0.
        if (++selectionTimer >= 10) {
            confirmReady = true;
            cancelReady = true;
            selectionTimer = 0;
        }
    }

    /**
     * Applies the effects of an interaction record to the hero through GameData.queueAction, three
     * at a time: data[off] = count, then count pairs (attribute, delta).
     */
    static void applyEffects(GameData u, byte[] data, int off, boolean a, boolean b) {
        // The count is a signed byte at data[off]; the attributes are read unsigned and the deltas
        // signed.
        int n = data[off];
        for (int i = 0; i < n; i += 3) {
            // Unused places keep attribute -1 and delta 0: four effects give one call with three
            // pairs and one with (a4, d4, -1, 0, -1, 0).
            int[] q = new int[] { -1, 0, -1, 0, -1, 0 };
            for (int j = 0; j < 3 && i + j < n; j++) {
                q[j * 2] = data[off + 1 + (i + j) * 2] & 0xff;
                q[j * 2 + 1] = data[off + 2 + (i + j) * 2];
            }
            GameData.queueAction(q[0], q[1], q[2], q[3], q[4], q[5]);
        }
    }

    /** Per-frame HUD hook: drops the pending target of command 7. */
    static void clearSelection() {
        // Called every HUD frame, so a target set by command 7 lasts only until the next HUD
        // frame.
        selectedTarget = -1;
    }

    // =====================================================================================
    // Offers
    // =====================================================================================

    /** purchaseIndex = the last offer for `level`, or -1. */
    static void findOffer(int level) {
        // The last offer with a matching level wins; with none, purchaseIndex stays -1.
        purchaseIndex = -1;
        for (int i = 0; i < purchaseIds.length; i++)
            if (purchaseIds[i] == level)
                purchaseIndex = i;
    }
}
