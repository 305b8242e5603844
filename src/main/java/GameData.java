/*
 * Each instance holds one unit's attributes, actor bytes and world position. It moves its Actor,
 * found through spriteData[5] in GameCanvas.sprites, whenever the position or the action changes.
 * tick runs every frame for scene walks, following and target show times. The static half is a
 * game-wide store cleared by resetState, plus two queues: showMessage, setNotice and showInfo fill
 * messageQueue, and drawMessages and drawNotices consume it by screen state. queueAction and
 * queueEvent feed the events list, which drawEvents shows one at a time for two seconds each.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * A unit of the game: the player (GameCanvas.units[0]) or another person or object in a room.
 * Its actor is GameCanvas.sprites[spriteData[5] & 0xFF]. The static part holds the game-wide
 * state: the message queue, dialogs, notices and events, the room masks, the map tables, the
 * saved fields, and the helpers that draw and change them.
 */
class GameData {

    // ---- per unit ----

    /** Stats and look: [0] gender, [1] name string id, [3] skin, [4] style, [5] style colour,
     *  [8], [9] colours, [42] money, [54] target kind, [55] outfit. */
    int[] attributes = new int[56];

    /** Actor bytes: [0] template, [2] action, [5] sprite slot, [6] own slot, [7] cached sprite
     *  flags (-1 = none), [13] followed unit, [15] palette, [16] hero frame, [18] direction
     *  (-2 = heading to targetPos), [20] alive (1) or removed (0). */
    byte[] spriteData = new byte[21];

    /** World coordinates; GameEngine.toScreen turns them into map pixels. */
    int[] position = new int[2];

    /** Show time left (ms) of a spawned shooting target; when it runs out the target leaves
     *  (spriteData[18] = -1). 0 for every other unit. */
    int showTime;

    /** Walk target of a scene (spriteData[18] == -2), or null. */
    int[] targetPos;

    /**
     * Cleared by despawn, reset and initPlayer; while it is set, tick skips all movement.
     */
    boolean moving;

    /**
     * Set by selectUnit; cleared by finish, reset and initPlayer.
     */
    boolean highlighted;

    int variant;

    /**
     * Slot in GameCanvas.units; focusUnit and partyMembers store these indices.
     */
    int index;

    byte kind;

    /** Number of attributes the save writes for unit 0. */
    int dataSize = 56;

    int[] pairs = new int[2];

    byte[] extra = new byte[0];

    /** Saved state of a persistent unit: x (4 bytes), y (4 bytes), action, direction. Units
     *  without a tail are not saved. */
    byte[] tail;

    /**
     * Unit whose position tick chases; a scene walk to targetPos takes precedence.
     */
    private GameData follow;

    // ---- messages, dialogs, notices ----

    /** Queued message strings; a leading '!' shows the message full screen (screen 19). */
    static Vector messageQueue = new Vector();

    /**
     * Set by selectUnit when the unit's template line opened a dialog in place of a menu.
     */
    static boolean messageDone;

    /** Text of the open yes/no dialog, or null. */
    static String dialogText;

    /** 0x100 alert (sound 22 and alert soft keys), 0x200 blocks page switching. */
    static int uiFlags;

    /**
     * -1 means no notice is pending.
     */
    static int pendingNotice = -1;

    /** Days left on the bought room (saveFlags[27]); at 0 it is due again (screen 98). */
    static int roomDaysLeft;

    static boolean noticeVisible;

    static boolean needsRedraw;

    static int eventCount;

    static int returnScene;

    static int pendingStars;

    static long noticeTimer;

    static long messageDelay;

    static String activeText;

    static int dialogTarget = -1;

    static String saveName;

    static int saveOffset;

    static boolean bonusPending;

    /**
     * Index into GameCanvas.units of the selected unit, or -1.
     */
    static int focusUnit = -1;

    /**
     * Id of the prompt shown; hidePrompt clears it only when given the same id.
     */
    private static int promptId = -1;

    /**
     * While true, walk refuses steps into blocked cells; with it off, walk steps through them.
     */
    private static boolean playerControl = true;

    /** Texts of the events queued by queueAction, drawn one at a time by drawEvents. */
    private static Vector events = new Vector();

    /**
     * Milliseconds the head event has been shown, counted from frameDelta.
     */
    private static long eventTimer;

    // ---- rooms and the map ----

    /** One bit per room; a new game starts with room 2 (4L). */
    static long unlockedRooms = 4L;

    /**
     * Same bit layout as unlockedRooms.
     */
    static long knownRooms = 4L;

    /** Room to map location, loaded with the map and freed when it closes. */
    static byte[] roomLocations;

    /** Neighbour location for location * 4 + direction (left, right, up, down). */
    static byte[] mapLinks;

    static byte[] mapExtras;

    static int targetLocation = -1;

    /** Unit indices of the party list (info page 29); the list ends at the first value below 1. */
    static int[] partyMembers = new int[27];

    /** Interaction records (pack "/r" entry 6), found by cellIndex. GameEngine.loadWorld fills it. */
    static byte[] interactionData;

    /**
     * 64 stands for a factor of 1 in the amount queueAction shows: value 10 with scale 64 shows 10
     * * 5 * 64 / 64 = 50, with 32 it shows 25.
     */
    static int moneyScale = 64;

    static byte[] switches = new byte[32];

    static int selectedCard;

    static long idleTime;

    static int pressedKey;

    static int prevKey;

    static int[] scrollOffsets = new int[2];

    /** Base id of the description texts read by getText. */
    static int textTable;

    // ---- new game ----

    /** Where a new player is put: -1 leaves the hero to the room's start point. */
    static int[] startPosition = { -1, -1 };

    static int startRoom;

    static int startStyle;

    static int eventStep;

    static boolean initialized;

    /** Outfits a character may wear, per gender; the first one is the default. */
    private static final short[][] OUTFITS = { { 83, 84, 85, 86 }, { 19, 20, 21, 22 } };

    /** Attributes listed on the stats page (info page 28); the rest are hidden. */
    private static final byte[] SHOWN_STATS = { 19, 24, 35, 36, 38, 43, 44, 45 };

    // ---- saved fields (written by GameCanvas.syncGameRecord) ----

    static byte phaseA;

    static int phaseB;

    static boolean paused;

    static short lastSlot;

    static byte[] tagA = new byte[5];

    static byte[] tagB = new byte[5];

    static boolean[] enabled = new boolean[9];

    static long[] codes = new long[16];

    /** Item counts (grantItem, takeItem). */
    static long[] counters = new long[56];

    static int[] flags = new int[25];

    static int[] grid = new int[168];

    static int score;

    static String nameText = "";

    static int mode;

    static byte[] seatBytes = new byte[17];

    // ---- construction ----

    /**
     * A unit in slot index. persistent units get a tail and are saved; visible sets
     * spriteData[20]. Its name is its template's (GameEngine.template), once the templates are
     * loaded: so a card dealer made with template -1 gets one too.
     */
    GameData(int templateId, int index, int kind, boolean persistent, boolean visible) {
        this.index = index;
        this.kind = (byte) kind;
        // Without a template the name stays 0.
        int[] t = GameEngine.template(templateId);
        if (t != null) {
            attributes[1] = t[1];
        }
        spriteData[0] = (byte) templateId;
        // The sprite slot and the own slot both start as the unit's slot, so unit i draws with
        // GameCanvas.sprites[i].
        spriteData[5] = (byte) index;
        spriteData[6] = (byte) index;
        // scene command 13 points the camera at the unit in [13]: the unit itself
        spriteData[13] = (byte) index;
        // No saved facing, so finish leaves the actor's flags alone.
        spriteData[7] = -1;
        spriteData[20] = (byte) (visible ? 1 : 0);
        if (persistent) {
            // Ten bytes, the layout updateTail writes.
            tail = new byte[10];
        }
    }

    /**
     * Re-initialises a spawned unit (a shooting target) for a new life. A target of spawn type
     * 63 or 64 (attributes[54]) is of kind 0 or 1, which decides its score.
     */
    void reset(int templateId, int index, boolean visible) {
        this.index = index;
        // Example: spawn type 64 gives attributes[0] = 1, type 63 gives 0; other types keep the
        // old value.
        if (attributes[54] == 63 || attributes[54] == 64) {
            attributes[0] = attributes[54] - 63;
        }
        spriteData[0] = (byte) templateId;
        // Action and direction back to 0, which also clears an earlier -1 leave mark or -2 scene
        // walk.
        spriteData[2] = 0;
        spriteData[18] = 0;
        spriteData[20] = (byte) (visible ? 1 : 0);
        moving = false;
        highlighted = false;
        targetPos = null;
        follow = null;
    }

    private Actor sprite() {
        Actor[] s = GameCanvas.sprites;
        int i = spriteData[5] & 0xFF;
        // Null when sprites are not built or the slot lies beyond them; every caller checks for
        // it.
        return s != null && i < s.length ? s[i] : null;
    }

    // ---- position and movement ----

    /** Sets the world position and moves the actor to the matching map pixel. */
    void setPosition(int x, int y) {
        position[0] = x;
        position[1] = y;
        Actor s = sprite();
        if (s != null) {
            int[] p = new int[2];
            // toScreen writes map pixels into p, which are shifted into the actor's 1/256 pixel
            // form.
            GameEngine.toScreen(x, y, p);
            s.posX = p[0] << 8;
            s.posY = p[1] << 8;
        }
    }

    /**
     * One step by (dx, dy) world units, playing walk animation anim and facing flip (bit 0 of the
     * actor flags). A step into a blocked cell is refused while the player has control.
     */
    void walk(int dx, int dy, int anim, int flip) {
        int x = position[0] + dx;
        int y = position[1] + dy;
        Actor s = sprite();
        if (s != null) {
            // Only bit 0 changes; the other flag bits survive.
            s.flags = (s.flags & ~1) | (flip & 1);
            // The walk cycle keeps running across steps because the animation is only set when it
            // changes.
            if (s.currentAnim != anim) {
                s.setAnimation(anim, false);
            }
        }
        if (index == 0) {
            // the idle animations wait for the hero to stand still
            idleTime = 0L;
        }
        // The blocked check is on the new cell; the facing and animation above change even when
        // the step is refused.
        if (playerControl && GameEngine.cellBlocked(x, y)) {
            return;
        }
        setPosition(x, y);
    }

    /**
     * Per-frame update: a shooting target's show time runs down, then a scene walk towards
     * targetPos, or following another unit. Not while a scene slides the unit (moving). Arriving
     * ends the scripted hold (action 61) with a stand, which releases a scene waiting on the unit
     * (command 101).
     */
    void tick() {
        // Only units with show time left count down, by frameDelta milliseconds a frame. Once it
        // reaches 0 the unit is marked to leave, and the countdown stops because showTime is no
        // longer above 0.
        if (showTime > 0 && (showTime -= GameCanvas.frameDelta) <= 0) {
            spriteData[18] = -1;
        }
        if (moving) {
            return;
        }
        int[] goal = null;
        // A scene walk beats following.
        if (spriteData[18] == -2 && targetPos != null) {
            goal = targetPos;
        } else if (follow != null) {
            goal = follow.position;
        }
        if (goal == null) {
            return;
        }
        // Each axis is clamped on its own. Example: a goal 2000 away in x and 100 away in y gives
        // steps of 648 and 100, so the unit moves diagonally until y is reached.
        int dx = step(goal[0] - position[0]);
        int dy = step(goal[1] - position[1]);
        if (dx == 0 && dy == 0) {
            // Only the end of a scene walk stands the unit; a follower that reaches its leader
            // just stops this tick and keeps following.
            if (goal == targetPos) {
                spriteData[18] = 0;
                targetPos = null;
                // flip -1 keeps the facing.
                setAction(0, -1, 0);
            }
            return;
        }
        // No blocked-cell check here, unlike walk.
        setPosition(position[0] + dx, position[1] + dy);
    }

    // at most one walking step (648 world units) per tick
    private static int step(int d) {
        // Example: a distance of 1000 gives 648, -50 gives -50.
        return d > 648 ? 648 : d < -648 ? -648 : d;
    }

    void jumpTo(GameData other) {
        // Following ends even when other is null.
        follow = null;
        if (other != null) {
            setPosition(other.position[0], other.position[1]);
        }
    }

    void startFollowing(GameData other) {
        follow = other;
    }

    void stopFollowing() {
        follow = null;
    }

    // ---- actions and look ----

    /**
     * Starts an action: stores it in spriteData[2] and plays it on the actor. flip -1 keeps the
     * facing. Action 61 is the scripted hold, which keeps the current animation.
     */
    void setAction(int action, int flip, int arg) {
        spriteData[2] = (byte) action;
        Actor s = sprite();
        // With no actor, or for action 61, only spriteData[2] changes.
        if (s == null || action == 61) {
            return;
        }
        if (flip >= 0) {
            s.flags = (s.flags & ~1) | (flip & 1);
        }
        // Actor.setAnimation ignores an id that is already playing, so a repeated action does not
        // restart.
        s.setAnimation(action, false);
    }

    /** Hit reaction of a shooting target: it plays the reaction and leaves the round. */
    void react(int id) {
        // The unit leaves the room at once (spriteData[20] = 0), while its actor is set to the
        // reaction animation.
        spriteData[2] = (byte) id;
        Actor s = sprite();
        if (s != null) {
            s.setAnimation(id, false);
        }
        spriteData[20] = 0;
    }

    /**
     * Wears outfit, and the unit is present again (a sprite setup despawns with 254 instead).
     * The player's look is redrawn by setAnimation.
     */
    void applyOutfit(int outfit) {
        attributes[55] = outfit;
        spriteData[20] = 1;
    }

    /**
     * Rebuilds the character's animation set animId (8 + 2 * gender) with the current look and
     * restarts the actor on animation frame.
     */
    void setAnimation(int animId, int frame, boolean keep) {
        Actor s = sprite();
        if (s == null) {
            return;
        }
        // Stored even when keep leaves the actor untouched.
        spriteData[16] = (byte) frame;
        if (!keep) {
            // -1 forces Actor.setAnimation to restart; the actor's animation becomes frame.
            s.currentAnim = -1;
            s.setAnimation(frame, false);
        }
    }

    /** The next (or previous) outfit of this gender after the worn one, or 67 when none. */
    int nextOutfit(boolean forward) {
        // Gender bit 0 picks the list.
        short[] list = OUTFITS[attributes[0] & 1];
        int at = -1;
        for (int i = 0; i < list.length; i++) {
            if (list[i] == attributes[55]) {
                at = i;
            }
        }
        // If the worn outfit is not on the list (at -1), forward gives the first entry and
        // backward wraps to the last.
        at = forward ? at + 1 : at - 1;
        if (at < 0) {
            at = list.length - 1;
        }
        // The modulo wraps forward past the end: after the last of 4 comes index 0.
        int next = list[at % list.length];
        // 67 comes back only when the step lands on the worn outfit again, which the distinct
        // four-entry lists never allow.
        return next == attributes[55] ? 67 : next;
    }

    /** A random look for gender: skin, style, style colour, the two colours and the outfit. */
    void randomizeLook(int gender) {
        attributes[3] = GloftLVNI.random(0, 9);
        Animation[][] parts = GameCanvas.lookParts;
        if (parts != null && parts[gender] != null && parts[gender][5] != null) {
            Animation part = parts[gender][5];
            int steps = GameCanvas.framesPerChoice[gender][5];
            // the character screen offers styles 0 .. frameCount / steps - 1
            int styles = steps > 0 ? part.frameCount / steps : 0;
            if (styles > 0) {
                do {
                    attributes[4] = GloftLVNI.random(0, styles);
                } while (!isStyleAvailable(attributes[4]));
            }
            if (part.animCount > 0) {
                do {
                    attributes[5] = GloftLVNI.random(0, part.animCount);
                } while (attributes[5] >= 33 && attributes[5] <= 36);
            }
        }
        // The shift by 3 keeps these colours at multiples of 8.
        attributes[8] = GloftLVNI.random(0, 23) << 3;
        attributes[9] = GloftLVNI.random(0, 23) << 3;
        short[] list = OUTFITS[gender & 1];
        // applyOutfit also marks the unit present.
        applyOutfit(list[GloftLVNI.random(0, list.length)]);
    }

    // ---- stats ----

    /**
     * Adds delta to attribute index. Money (42) may go negative and marks the HUD money dirty;
     * the other stats do not drop below 0.
     */
    void changeAttribute(int index, int delta) {
        int v = attributes[index] + delta;
        if (index == 42) {
            // Value 4 in dirtyMask marks the money for redraw.
            GameCanvas.dirtyMask |= 4;
        } else if (v < 0) {
            // Example: a stat of 5 plus -8 gives 0, while money of 5 plus -8 gives -3.
            v = 0;
        }
        attributes[index] = v;
    }

    /** True while the unit is present in its room. */
    boolean isAvailable() {
        return spriteData[20] != 0;
    }

    /** Ends the interaction: the mark goes and the actor faces as before the selection. */
    void finish() {
        highlighted = false;
        Actor s = sprite();
        if (s != null && spriteData[7] != -1) {
            // Restores the flags saved in spriteData[7]; -1 means none were saved.
            s.flags = spriteData[7];
        }
    }

    boolean isPersistent() {
        return tail != null;
    }

    /** Brings the tail up to date with the position, action and direction. */
    void updateTail() {
        for (int i = 0; i < 4; i++) {
            // Big-endian: byte 0 is the top 8 bits, so x 0x00012345 becomes 00 01 23 45.
            tail[i] = (byte) (position[0] >> (24 - 8 * i));
            tail[4 + i] = (byte) (position[1] >> (24 - 8 * i));
        }
        // Only persistent units have a tail to write.
        tail[8] = spriteData[2];
        tail[9] = spriteData[18];
    }

    // ---- game state ----

    /**
     * Clears the game-wide state. Without newGame (the character screen opens) the player's
     * stats and look are cleared too; a new game keeps the look just chosen.
     */
    static void resetState(boolean newGame) {
        // Fresh arrays replace the saved fields below, rather than the old ones being cleared in
        // place.
        messageQueue.removeAllElements();
        events.removeAllElements();
        messageDone = false;
        dialogText = null;
        uiFlags = 0;
        pendingNotice = -1;
        roomDaysLeft = 0;
        noticeVisible = false;
        eventCount = 0;
        returnScene = 0;
        pendingStars = 0;
        noticeTimer = 0L;
        eventTimer = 0L;
        activeText = null;
        saveName = null;
        saveOffset = 0;
        bonusPending = false;
        focusUnit = -1;
        promptId = -1;
        playerControl = true;
        idleTime = 0L;
        pressedKey = 0;
        prevKey = 0;
        moneyScale = 64;
        targetLocation = -1;
        partyMembers = new int[27];
        switches = new byte[32];
        phaseA = 0;
        phaseB = 0;
        paused = false;
        lastSlot = 0;
        tagA = new byte[5];
        tagB = new byte[5];
        enabled = new boolean[9];
        codes = new long[16];
        counters = new long[56];
        flags = new int[25];
        grid = new int[168];
        score = 0;
        nameText = "";
        mode = 0;
        seatBytes = new byte[17];
        initialized = false;
        // Only the character screen path wipes the player; spriteData[7] -1 and [20] 1 leave the
        // player present with no saved facing.
        if (!newGame && GameCanvas.units != null && GameCanvas.units[0] != null) {
            GameData p = GameCanvas.units[0];
            for (int i = 0; i < p.attributes.length; i++) {
                p.attributes[i] = 0;
            }
            p.spriteData[7] = -1;
            p.spriteData[20] = 1;
        }
    }

    /** Gives a new player the starting stats and money. */
    static void initPlayer(GameData p) {
        p.index = 0;
        // Name string chosen by gender, so the look must be set first.
        p.attributes[1] = p.attributes[0] == 0 ? 477 : 504;
        p.attributes[42] = 1000;
        for (int i = 0; i < SHOWN_STATS.length; i++) {
            // Every stat on the stats page starts at 50, including 43 to 45, which refreshStatus
            // watches.
            p.attributes[SHOWN_STATS[i]] = 50;
        }
        p.dataSize = 56;
        p.pairs = new int[2];
        p.extra = new byte[0];
        p.spriteData[7] = -1;
        p.spriteData[20] = 1;
        p.highlighted = false;
        p.moving = false;
        p.targetPos = null;
    }

    /** Puts a person at pos (world coordinates), standing. */
    static void placePerson(GameData p, int[] pos) {
        p.spriteData[18] = 0;
        // setPosition moves the actor; the stand keeps the facing.
        p.setPosition(pos[0], pos[1]);
        p.setAction(0, -1, 0);
    }

    /** Every style of the part is open to a new character. */
    static boolean isStyleAvailable(int style) {
        return style >= 0;
    }

    static void setProgress(int idx, int value) {
        GameEngine.status[idx] = (byte) value;
    }

    static void setPlayerControl(boolean on) {
        playerControl = on;
    }

    /** Sets the alert bit when one of the player's needs runs low. */
    static void refreshStatus() {
        GameData p = GameCanvas.units[0];
        // Any of attributes 43, 44 or 45 at 10 or below sets bit 0x100. Nothing here clears it;
        // resetState does.
        if (p != null && (p.attributes[43] <= 10 || p.attributes[44] <= 10 || p.attributes[45] <= 10)) {
            uiFlags |= 0x100;
        }
    }

    /** Nothing keeps a message open outside the queue, so there is nothing to close. */
    static void setMessageOpen(boolean open) {
    }

    /**
     * The focused unit was selected: it is marked, and its interaction starts. A unit whose
     * template has a line says it in the dialog of screen 33 (messageDone: no unit menu).
     */
    static void selectUnit(int u) {
        focusUnit = u;
        messageDone = false;
        GameData unit = GameCanvas.units[u];
        unit.highlighted = true;
        int[] t = GameEngine.template(unit.spriteData[0]);
        // t[4] below 0 means the template has no line, so messageDone stays false.
        if (t != null && t[4] >= 0) {
            showDialog(GloftLVNI.getString(t[4]), 200);
            messageDone = true;
        }
    }

    static void setCurrentUnit(GameData u) {
        focusUnit = u.index;
    }

    /** True for the second pose of an idle pair (1, 9, 88, 94) and for the sit-down 3. */
    static boolean isFinalStage(int anim) {
        return anim == 1 || anim == 3 || anim == 9 || anim == 88 || anim == 94;
    }

    /** Bit 0 set hides attribute stat from the stats page. */
    static int getStatFlags(int stat, int col) {
        // Linear search over the eight shown stats: 0 for a shown stat, 1 for a hidden one.
        for (int i = 0; i < SHOWN_STATS.length; i++) {
            if (SHOWN_STATS[i] == stat) {
                return 0;
            }
        }
        return 1;
    }

    /** Text id of table textTable, wrapped to the 120 pixels of the description box (page 26). */
    static String getText(int table, int id) {
        // A missing string yields null rather than being wrapped.
        String s = GloftLVNI.getString(table + id);
        return s == null ? null : wrapText(s, 120);
    }

    /** True while the story flag condId is not yet set, so its room is refused. */
    static boolean checkCondition(int condId, GameData unit, boolean b) {
        byte[] f = GameEngine.saveFlags;
        // Ids out of range, and flags not yet loaded, return false, so the room is allowed.
        return f != null && condId >= 0 && condId < f.length && f[condId] == 0;
    }

    /** Minutes from room's location to location: 15 per map link on the shortest way. */
    static int travelMinutes(int room, int location) {
        if (roomLocations == null || mapLinks == null || room < 0 || room >= roomLocations.length) {
            return 0;
        }
        // Four link bytes per location, so the location count is the table length / 4.
        int count = mapLinks.length / 4;
        int[] dist = new int[count];
        for (int i = 0; i < count; i++) {
            dist[i] = -1;
        }
        int from = roomLocations[room];
        if (from < 0 || from >= count || location < 0 || location >= count) {
            return 0;
        }
        dist[from] = 0;
        // breadth-first over the links, one ring per pass
        for (boolean grown = true; grown && dist[location] < 0;) {
            grown = false;
            for (int i = 0; i < count; i++) {
                if (dist[i] < 0) {
                    continue;
                }
                for (int d = 0; d < 4; d++) {
                    // A negative link byte means no neighbour in that direction.
                    int n = mapLinks[i * 4 + d];
                    if (n >= 0 && n < count && dist[n] < 0) {
                        dist[n] = dist[i] + 1;
                        grown = true;
                    }
                }
            }
        }
        return dist[location] < 0 ? 0 : dist[location] * 15;
    }

    /** Offset in interactionData of the record of cell (x, y): [0] x, [1] y, [4] record length, [5..8]
     *  frame, type, flag, outcome, [10..] effects. -1 when the room has no such cell. */
    static int cellIndex(int x, int y) {
        // Records are walked by their own length byte at +4, so at least 5 bytes of header must
        // remain.
        for (int off = 0; interactionData != null && off + 4 < interactionData.length;) {
            if (interactionData[off] == x && interactionData[off + 1] == y) {
                return off;
            }
            int len = interactionData[off + 4] & 0xFF;
            // A zero length would never advance, so it ends the search.
            if (len == 0) {
                break;
            }
            off += len;
        }
        return -1;
    }

    static void grantItem(int kind, int n) {
        counters[kind] += n;
    }

    static void takeItem(int kind, int n) {
        counters[kind] -= n;
        // Counts never drop below 0; grantItem has no upper bound.
        if (counters[kind] < 0) {
            counters[kind] = 0;
        }
    }

    /** Number of entries on the hire list (GameEngine.hireList). */
    static int hireListSize() {
        return GameEngine.hireList == null ? 0 : GameEngine.hireList.length;
    }

    /**
     * True while unit id of the hire list is there to be hired (no party member made from its
     * template yet): the hire is asked with a yes/no question first. A party member's service
     * runs without the question.
     */
    static boolean canHire(int id) {
        GameData[] u = GameCanvas.units;
        if (id < 0 || id >= u.length || u[id] == null) {
            return false;
        }
        // The list ends at the first entry below 1, so slot 0, the player, is never a member.
        for (int i = 0; i < partyMembers.length && partyMembers[i] >= 1; i++) {
            // A member with the same template blocks the hire, even when it is a different unit.
            if (u[partyMembers[i]].spriteData[0] == u[id].spriteData[0]) {
                return false;
            }
        }
        return true;
    }

    static String unitName(int id) {
        GameData u = GameCanvas.units[id];
        return u == null ? "" : GloftLVNI.getString(u.attributes[1]);
    }

    /** The attribute of unit id's trade (its template), named in the hire question. */
    static int unitTier(int id) {
        GameData u = GameCanvas.units[id];
        int[] t = u == null ? null : GameEngine.template(u.spriteData[0]);
        return t == null ? 0 : t[3];
    }

    /**
     * The hired unit id joins the party, once: a copy of it in the first free slot from 28, which
     * its spriteData[13] names, as info page 29 asks of a member. It has a tail, so it stays
     * across level loads and is saved with the game.
     */
    static void hireUnit(int id) {
        GameData[] u = GameCanvas.units;
        if (!canHire(id)) {
            return;
        }
        // Party copies live from slot 28 up; a free slot must exist before the end of units.
        int slot = 28;
        while (u[slot] != null) {
            slot++;
        }
        // Persistent but not visible: it is saved, yet not present in a room.
        u[slot] = new GameData(u[id].spriteData[0], slot, u[id].kind, true, false);
        // All attributes are copied, the name included.
        System.arraycopy(u[id].attributes, 0, u[slot].attributes, 0, u[id].attributes.length);
        joinParty(slot);
    }

    /** Unit slot joins the party list. */
    static void joinParty(int slot) {
        for (int i = 0; i < partyMembers.length; i++) {
            // Already listed, so no duplicate is added.
            if (partyMembers[i] == slot) {
                return;
            }
            // The first free entry takes it; with all 27 entries taken the join does nothing.
            if (partyMembers[i] < 1) {
                partyMembers[i] = slot;
                return;
            }
        }
    }

    /** Removes unit u from its room. */
    static void despawn(GameData u) {
        u.spriteData[20] = 0;
        u.moving = false;
        u.targetPos = null;
    }

    static void playJingle(int id) {
        GloftLVNI.playSound(id);
    }

    // ---- messages ----

    static void showMessage(String s) {
        if (s != null) {
            // Null strings are dropped, so a text id without a string queues nothing.
            messageQueue.addElement(s);
        }
    }

    static void showMessage(int stringId) {
        showMessage(GloftLVNI.getString(stringId));
    }

    static void showDialog(String text, int arg) {
        // Only the text is kept; a second call replaces an open dialog.
        dialogText = text;
    }

    /** A notice, queued like a message (type 2 is the new-game notice). */
    static void showNotice(String s, int type) {
        showMessage(s);
    }

    /** Scene info text: full screen when b is set, otherwise in the canvas message box. */
    static void showInfo(String s, int icon, boolean b) {
        if (b) {
            // The '!' prefix makes drawMessages send it to full screen.
            setNotice(new StringBuffer("!").append(s).toString());
        } else {
            GameCanvas.queueMessage(s, 100, null, -1, true, false);
        }
    }

    /** Queues a full-screen notice ("!text") and shows it now; the running screen resumes after. */
    static void setNotice(String s) {
        showMessage(s);
        // Screen to resume once the notice is closed.
        returnScene = GameCanvas.screenId;
        GameCanvas.nextState = 19;
    }

    /** The full-screen notice is drawn centred, so its target point is not used. */
    static void setNoticeTarget(int x, int y) {
    }

    static void setPrompt(boolean b, int id, boolean c) {
        promptId = id;
    }

    static void hidePrompt(boolean b, int id) {
        if (promptId == id) {
            promptId = -1;
        }
    }

    /**
     * Handles the head of the message queue once the one before it is gone: in a room a '!'
     * message goes to full screen (19) and any other to screen 15. On the map it is drawn here
     * and select drops it.
     */
    static void drawMessages(Graphics g) {
        if (messageQueue.size() == 0) {
            return;
        }
        String head = (String) messageQueue.elementAt(0);
        // Outside screen state 7 the box is drawn here, and keyState[5] at 1 or -1 drops the
        // message.
        if (GameCanvas.screenState != 7) {
            drawMessageBox(g, head);
            if (GameCanvas.keyState[5] == 1 || GameCanvas.keyState[5] == -1) {
                messageQueue.removeElementAt(0);
            }
            return;
        }
        if (head.length() > 0 && head.charAt(0) == '!') {
            // A screen change already pending, other than 19, becomes the return screen, so it
            // takes effect after the notice.
            if (GameCanvas.nextState >= 0 && GameCanvas.nextState != 19) {
                returnScene = GameCanvas.nextState;
            }
            GameCanvas.nextState = 19;
        } else {
            drawMessageBox(g, head);
            // The message stays at the head of the queue; screen 15 shows it through drawNotices.
            GameCanvas.nextState = 15;
        }
    }

    /** Draws the head message on screen 15; a '!' message is sent on to full screen. */
    static void drawNotices(Graphics g) {
        if (messageQueue.size() == 0) {
            return;
        }
        String head = (String) messageQueue.elementAt(0);
        if (head.length() > 0 && head.charAt(0) == '!') {
            // Only when no other screen change is pending; the notice then returns to screen 0.
            if (GameCanvas.nextState < 0) {
                returnScene = 0;
                GameCanvas.nextState = 19;
            }
            return;
        }
        drawMessageBox(g, head);
    }

    private static void drawMessageBox(Graphics g, String text) {
        // 117 pixels fit inside the 126 pixel box with a small margin.
        String s = wrapText(text, 117);
        int h = 16;
        if (GameCanvas.font != null) {
            GameCanvas.font.computeTextSize(s);
            // The box grows with the wrapped text: its height plus 4 pixels above and below. It is
            // 16 pixels without a font.
            h = Animation.textHeight + 8;
        }
        // The bottom edge stays at 158 whatever the height.
        int y = 158 - h;
        // The clip is reset to the whole 132 x 176 screen, so the box is never cut by an earlier
        // clip.
        g.setClip(0, 0, 132, 176);
        drawBox(g, 3, y, 126, h, 0xC6E4FF, 0x6B41F2, 0);
        drawString(g, s, 66, y + 4, Graphics.TOP | Graphics.HCENTER);
    }

    private static void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (GameCanvas.font != null) {
            GameCanvas.font.drawText(g, s, x, y, anchor, 1);
        } else {
            // Without a sheet font, black system text is drawn with the given anchor.
            g.setColor(0);
            g.drawString(s, x, y, anchor);
        }
    }

    /**
     * Applies up to three (attribute, delta) changes to the player; id -1 is unused. Money (42)
     * goes through the canvas's money drain, which counts it in fives (changeMoney with
     * accel, as script command 146 does; the card duel queues its winnings divided by 5). Each
     * change is shown by drawEvents, which draws on the room screen: with no screen change
     * pending and no scene running, the room resumes (this is how screens 104 and 105 end).
     */
    static void queueAction(int id1, int v1, int id2, int v2, int id3, int v3) {
        int[] ids = { id1, id2, id3 };
        int[] values = { v1, v2, v3 };
        for (int i = 0; i < 3; i++) {
            int id = ids[i];
            if (id < 0) {
                continue;
            }
            String text;
            if (id == 42) {
                // the amount paid, with the one-shot scale that changeMoney uses up
                GloftLVNI.textParam = String.valueOf(values[i] * 5 * moneyScale / 64);
                GameCanvas.changeMoney(values[i], true, false);
                text = GloftLVNI.getString(1127);
            } else {
                GameCanvas.units[0].changeAttribute(id, values[i]);
                // Example: attribute 43 with -5 gives "-5 " and string 224 + 43; positive values
                // get a '+'.
                text = new StringBuffer().append(values[i] > 0 ? "+" : "").append(values[i]).append(' ')
                        .append(GloftLVNI.getString(224 + id)).toString();
            }
            addEvent(text);
        }
        // The room resumes only if no other screen change is pending, no scene plays and the room
        // is the current screen.
        if (GameCanvas.nextState < 0 && !GameCanvas.scenePlaying && GameCanvas.screenState == 7) {
            GameCanvas.nextState = 0;
        }
    }

    private static void addEvent(String text) {
        // eventCount set to 0 from outside (clearTable) drops the events still queued
        events.setSize(eventCount);
        if (text != null) {
            events.addElement(text);
        }
        eventCount = events.size();
    }

    /** Shows the names of up to two attributes (-1 for none) as events; scene is not used. */
    static void queueEvent(int a, int b, int scene) {
        if (a >= 0) {
            addEvent(GloftLVNI.getString(224 + a));
        }
        if (b >= 0) {
            addEvent(GloftLVNI.getString(224 + b));
        }
    }

    /** Shows the oldest queued event for two seconds at the top of the room view. */
    static void drawEvents(Graphics g) {
        // The same trim as addEvent, so a cleared eventCount empties the list here.
        events.setSize(eventCount);
        if (events.size() == 0) {
            eventTimer = 0L;
            return;
        }
        eventTimer += GameCanvas.frameDelta;
        // After 2000 ms the head is dropped, and nothing is drawn that frame.
        if (eventTimer > 2000L) {
            events.removeElementAt(0);
            eventCount = events.size();
            eventTimer = 0L;
            return;
        }
        // Clipped to the room view between the top and bottom bars.
        g.setClip(0, 20, 132, 141);
        drawBox(g, 16, 22, 100, 13, 0xFFE99B, 0xFFFFFF, 0);
        drawString(g, (String) events.elementAt(0), 66, 24, Graphics.TOP | Graphics.HCENTER);
    }

    /** Name badge of the focused unit at y; the second badge shows the pending stars. */
    static void drawBadge(Graphics g, boolean second, int y, boolean timed) {
        // The focus comes from GameEngine.focusUnit, not from this class's focusUnit.
        int u = GameEngine.focusUnit;
        if (u < 0 || GameCanvas.units[u] == null) {
            return;
        }
        if (timed) {
            // Only timed badges advance noticeTimer.
            noticeTimer += GameCanvas.frameDelta;
        }
        g.setClip(0, 0, 132, 176);
        int x = second ? 70 : 4;
        drawBox(g, x, y, 58, 13, 0xC7C8F0, 0xFFFFFF, 0);
        String s;
        if (second) {
            StringBuffer stars = new StringBuffer();
            // One '*' per pending star; none gives an empty badge.
            for (int i = 0; i < pendingStars; i++) {
                stars.append('*');
            }
            s = stars.toString();
        } else {
            s = unitName(u);
        }
        if (s != null) {
            drawString(g, s, x + 29, y + 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Portrait of unit u at (x, y): its actor in its current animation. */
    static void drawUnit(Graphics g, GameData u, int x, int y) {
        Actor s = u.sprite();
        if (s != null) {
            s.drawAt(g, x, y, s.currentAnim);
        }
    }

    /** A framed box: fill colour with a one-pixel border. */
    static void drawBox(Graphics g, int x, int y, int w, int h, int fill, int border, int style) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        // The outline takes w - 1 and h - 1, so its border covers exactly the w by h area that was
        // filled.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Breaks s with '\n' so that each line fits width pixels. Existing line breaks stay, and a
     * word wider than the width gets a line of its own.
     */
    static String wrapText(String s, int width) {
        if (s == null) {
            return null;
        }
        StringBuffer out = new StringBuffer();
        int start = 0;
        // The test uses <=, so a string ending in '\n' keeps an empty last line; an empty string
        // gives an empty result.
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            String line = "";
            int w = start;
            while (w < end) {
                int sp = s.indexOf(' ', w);
                // A space beyond the line break does not count: the word ends at the break.
                if (sp < 0 || sp > end) {
                    sp = end;
                }
                String word = s.substring(w, sp);
                String next = line.length() == 0 ? word : new StringBuffer(line).append(' ').append(word).toString();
                // A word only moves to a new line when the current line already holds something,
                // so an over-wide word stands alone.
                if (line.length() > 0 && textWidth(next) > width) {
                    out.append(line).append('\n');
                    line = word;
                } else {
                    line = next;
                }
                // Skips the space; a run of spaces gives empty words, each adding back one space.
                w = sp + 1;
            }
            out.append(line);
            if (end < s.length()) {
                out.append('\n');
            }
            start = end + 1;
        }
        return out.toString();
    }

    private static int textWidth(String s) {
        if (GameCanvas.font == null) {
            // Without a font, every char counts 6 pixels, so 120 pixels hold 20 chars.
            return s.length() * 6;
        }
        GameCanvas.font.computeTextSize(s);
        return Animation.textWidth;
    }
}
