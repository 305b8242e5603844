import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Almost all state is static, so every instance of this canvas shares it. Drawing goes through the
 * shared graphics field, which must be set before any transition method is called.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static byte[][][] animFrames;

    private static byte[] previewActions;

    static int screenState;

    static int subState;

    static boolean fullRedraw;

    static int currentMenu = -1;

    // Message box layout: [0] y, [1] line count, [3] current half height, [4] target half height,
    // [5] first shown line, [6] last shown line, [7] delay counter.
    private static int[] alphaLevels = new int[9];

    static Actor[] sprites;

    static Animation[] animations;

    static Animation[][] lookParts;

    static byte[][] tileData;

    static byte[][] framesPerChoice;

    static GameData[] units;

    static String statusText;

    static String infoText;

    static Actor[] buttons;

    static Animation[] panels;

    static Actor[] widgets;

    static int cellOutcome;

    static int counter;

    static int screenId;

    static int nextState;

    static int returnScreenId = -1;

    static int cursor;

    static int optionCount;

    static int depth;

    /**
     * The selected index at each of up to three menu levels; -1 means no selection.
     */
    static int[] menuPath = new int[] { -1, -1, -1 };

    private static int returnState = -1;

    private static int focusPointX = -1;

    private static int focusPointY = -1;

    private static int followIndex = 0;

    private static boolean centerOnFollowed = false;

    static int currentLevel = 0;

    static boolean running = true;

    static int frameCounter;

    static int transitionTime;

    static Animation font;

    /**
     * Entry 0 gates cursor blinking on some screens and entry 3 pauses game time while non-zero.
     */
    static int[] dpadDeltas = new int[] { -1, -1, 1, 0, 0, 0, 0 };

    static boolean backRequested = false;

    private static boolean returning = false;

    static boolean confirmed = false;

    static Image backgroundImage;

    /**
     * itemIds, itemValues and itemSuffixes are parallel arrays of 16 entries, one per menu item.
     */
    private static int[] itemIds = new int[16];

    private static int[] itemValues = new int[16];

    private static String[] itemSuffixes = new String[16];

    private static int[] menuCursor = new int[6];

    private static int[] selectedIndices = null;

    private static boolean confirmExit;

    static boolean forceRestart;

    static boolean dirty;

    static int[] levelLimits = new int[2];

    static String playerName;

    static String savedText;

    static int languageIndex = 0;

    private static short[][] animTable = null;

    private static long[] timeStamps = null;

    private static short[] roomBlockConditions = null;

    private static short[] roomBlockMessages = null;

    static boolean offerDue;

    private static int hintIndex = 0;

    static boolean introFinished = false;

    static byte[] saveBuffer = new byte[] {
            0, 2, 1,
            0, 5, 1,
            0, 7, 1,
            0, 8, 1,
            0, 9, 1,
            0, 10, 1,
            3, 0, 1,
            3, 1, 1
    };

    private static boolean initialized = false;

    private static Image splashImage;

    private static int pendingMoney = 0;

    private static int pendingStep = 0;

    public static boolean sleepPending = false;

    private static Actor noticeSprite = null;

    private static String noticeText = null;

    private static boolean saveFromMenu = false;

    private static long lastAlertTime = 0L;

    public static byte activityTipStage = 0;

    private static byte purchaseTipStage = 0;

    private static boolean selectOnPauseMenu = false;

    private static int savedSound = 0;

    // Background fill used while a scene is playing
    private static boolean fillBackground = false;

    private static int backgroundColor = 0;

    private static Animation[] pendingBitmaps = new Animation[] { null };

    private static Animation panelPainter = null;

    private static int transitionDir;

    private static int scrollPhase;

    private static int waveAmplitude;

    private static int scrollX;

    static int cursorX;

    static int cursorY;

    private static int scrollStartX;

    private static int scrollStartY;

    private static int scrollStepX;

    private static int scrollStepY;

    private static int starWipeStep;

    private static Image fadeImage = null;

    private static int firstVisibleItem = 0;

    private static int visibleItems = 3;

    private static int cheatStep = 0;

    private static boolean cheatUnlocked = false;

    private static boolean hasSave = false;

    public static byte[] dataBuffer = null;

    private static int sceneTotal;

    private static short[] sceneIds;

    private static int sceneId = -1;

    private static int sceneReturnScreen = 0;

    private static byte[] sceneSlotCounts;

    static boolean scenePlaying = false;

    private static boolean muted = false;

    /**
     * pauseTicks is the number of pause ticks left, or -1 for no timer. Both pauseMode and pauseTicks
     * are set by command 100 and cleared by input or by the countdown.
     */
    private static int pauseMode = 0;

    private static int pauseTicks = -1;

    private static GameData awaitedActor = null;

    private static int stepTotal = 0;

    private static short[] stepOffsets = null;

    /**
     * Script bytes shared by all scene entries. Each entry's opPos and opEnd index into this
     * array.
     */
    private static byte[] commandBytes = null;

    private static boolean[] slotUsed = null;

    private static int[] opTicks = null;

    private static byte[] opType = null;

    private static byte[] opFlags = null;

    private static int[] opPrevPos = null;

    private static int[] opPos = null;

    private static int[] opEnd = null;

    private static int[] opDX = null;

    private static int[] opDY = null;

    private static Actor[] actorSprites = null;

    private static Actor[] actorExtras = null;

    private static GameData[] actorObjects = null;

    private static int slotCount = 0;

    private static int sceneBase = 0;

    /**
     * During a camera slide these hold the camera position scaled by 256.
     */
    private static int camX;

    private static int camY;

    static long scheduledSceneDelay;

    static int scheduledSceneId;

    static int scheduledSceneLevel = -1;

    static boolean scheduledSceneConfirm = false;

    /**
     * Starts with the ten low bits set.
     */
    // Which HUD segments need redraw
    static int dirtyMask = 1023;

    // Highlighted choice in the current message
    private static int selectedChoice = 0;

    private static int choiceCount = 0;

    private static int[] linesPerEntry = null;

    private static int selectionStart = -1;

    static boolean messageBlocking = false;

    // Ring buffer of eight queued messages
    private static String[] messageTexts = new String[8];

    private static GameData[] messageIcons = new GameData[8];

    // Queue head
    private static int messageHead = 0;

    // Queue tail
    private static int messageTail = 0;

    private static int[] messageAnims = new int[8];

    private static boolean messageCompact;

    private static boolean messageCentered;

    private static int messageTitleId;

    /**
     * Holds up to 25 line-break positions for one message.
     */
    private static short[] lineBreaks = new short[25];

    private static int maxPageLines;

    static int selectorDelay = 0;

    private static String hintText = null;

    private static int hintX;

    private static long hintStartTime;

    private static boolean hideOffViewMarkers = false;

    // Focus target.
    // [0] target index, [1] target kind (0 unit, 1 actor, 2 other), [2] level,
    // [4] cursor slot, [5] x, [6] y, [7] offset x, [8] offset y.
    static short[] focusTarget = new short[] { -1, -1, -1, -1, -1, -1, -1, 0, 0 };

    private static boolean frameDirty;

    private static GameData portraitUnit;

    private static Actor messageSprite;

    static int activeUnitId = -1;

    static Graphics graphics = null;

    private long startTime;

    /**
     * Per key, 0 means up, a positive value counts frames held starting at 1, and a negative value is
     * a release carrying the negated hold count.
     */
    static byte[] keyState;

    private static byte[] keyStates;

    private static boolean suspended = false;

    private static boolean justResumed;

    private static long currentTime;

    private boolean fullScreenRequested = false;

    static long blinkTicks;

    static long frameDelta;

    private static long lastPaintTime;

    private static long waveTime;

    private static Image borderImage = null;

    private static byte borderOffsetY = 0;

    private static byte borderStep = 0;

    private static boolean resumeRequested = false;

    private static byte pendingEvents = 0;

    static boolean anyKeyHeld;

    private static boolean selectPressed;

    private static boolean fromGameAction = false;

    private static int[] menuVars = new int[21];

    private static int focusedPoint = -1;

    private static int minigameStep = 0;

    private static int luckGain = 0;

    private static int bet = 0;

    private static boolean shootingActive = false;

    private static boolean clearKeysPending = false;

    private static byte[] duelParams = new byte[5];

    private static byte[][] deckCards = new byte[][] { new byte[54],
            new byte[] { 49, 22, 40, 0 },
            new byte[] { 39, 11, 0 },
            new byte[] { 10, 12, 13, 27, 3, 9, 34, 0, 46, 0 },
            new byte[] { 49, 51, 29, 18, 26, 22, 36, 15, 7, 0 },
            new byte[] { 0, 1, 2, 47, 19, 14, 33, 32, 12, 0 },
            new byte[] { 6, 0, 48, 40, 32, 26, 9, 7, 19, 0 },
            new byte[] { 11, 25, 38, 1, 24, 51, 46, 49, 20, 0 },
            new byte[] { 37, 26, 11, 8, 32, 5, 17, 19, 13, 0 },
            new byte[] { 46, 7, 1, 49, 27, 20, 21, 10, 33, 0 },
            new byte[] { 13, 39, 35, 27, 29, 8, 42, 40, 5, 0 },
            new byte[] { 12, 49, 31, 41, 4, 0, 7, 5, 32, 0 },
            new byte[] { 35, 34, 18, 29, 31, 7, 6, 16, 43, 0 },
            new byte[] { 36, 10, 23, 8, 4, 49, 29, 15, 46, 0 },
            new byte[] { 0, 1, 35, 46, 11, 31, 6, 2, 8, 0 },
            new byte[] { 2, 29, 19, 23, 28, 42, 33, 32, 24, 0 },
            new byte[] { 17, 43, 1, 29, 4, 18, 6, 44, 12, 0 },
            new byte[] { 13, 15, 37, 50, 14, 39, 48, 10, 6, 0 },
            new byte[] { 31, 5, 48, 4, 9, 18, 35, 14, 44, 0 },
            new byte[] { 36, 0, 51, 10, 33, 32, 14, 49, 34, 0 },
            new byte[] { 0, 13, 14, 25, 38, 44, 35, 12, 26, 0 },
            new byte[] { 10, 26, 21, 13, 36, 12, 8, 7, 27, 0 },
            new byte[] { 46, 16, 47, 26, 33, 7, 20, 8, 22, 0 }
    };

    private static int[] stakeLevels = new int[] { 0, 1000, 10000 };

    private static byte[] playerHand = new byte[5];

    private static byte[] dealerHand = new byte[5];

    private static int playerDeckIndex = 0;

    private static int dealerDeckIndex = 0;

    private static boolean redraw = false;

    private static int returnStep = 0;

    private static byte[] cardRowA = new byte[2];

    private static byte[] cardRowB = new byte[2];

    private static byte[] cardRowC = new byte[5];

    private static byte[] currentDeck;

    private static boolean aggressive;

    private static GameData dealer;

    private static Actor dealerSprite;

    private static int savedDealerAnim = -1;

    private static int difficulty;

    private static boolean cardsHidden;

    private static long nextPoseTime;

    private static byte dealerPoseCount;

    private static boolean rankShown;

    private static int playerMoney;

    private static int opponentMoney;

    private static int multiplier;

    private static int stakeStep;

    private static int startPurse;

    private static String dealerLabel;

    private static String playerLabel;

    private static GameData prizeUnit;

    private static boolean createdDealer;

    private static boolean canLeave;

    private static byte betType;

    private static boolean atLimit;

    private static short tutorialPurseLimit = -1;

    private static short slideY = -1;

    private static byte tutorialStep = -1;

    private static int savedDealerFlags;

    private static int textId = 0;

    private static int[] rankTable = new int[] { 45, 61, 64, 2 };

    private static int[] targetUnits;

    private static Actor[] shots;

    private static int shotsInFlight;

    private static int[] spawnPoints;

    private static byte[] targetHit;

    private static int targetCount;

    private static byte[] savedSwitches = null;

    private static int shotsLeft;

    private static int hits;

    private static int pendingLevel = -1;

    private static boolean roundOver;

    private static int score;

    private static int savedOutfit;

    private static int savedB8;

    private static int savedB13;

    private static int specialCooldown;

    private static long resultDeadline;

    private static long nextSpawnTime;

    private static int rightSteps = 5;

    private static int leftSteps = 5;

    private static int[] savedEntityState;

    private static int[] cheatValues;

    private static int cheatRow = -1;

    private static long cheatLastTick = 0L;

    private static int soundMenuIndex = -1;

    private static long sceneStartTime = 0L;

    private static int menuIndex = 0;

    private static int textScrollY = 0;

    static void loadAnimation(int resId, Animation[] table, int slot, boolean flagA, boolean flagB, int size,
            boolean flagC) {
        byte[] data = GloftLVNI.getResource(resId);
        table[slot] = new Animation();
        table[slot].load(data, 0, size, flagC);
        // A positive size overrides the value load() left in the field; zero or a negative size
        // keeps it.
        if (size > 0)
            table[slot].size = size;

    }

    // Black curtain sliding over the screen; returns true once progress reaches 500.
    private static boolean wipeTransition(int progress, int mode) {
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(0);
        // Clamped so the curtain never passes the screen edge. Any progress of 500 or more reports
        // completion.
        if (progress > 500)
            progress = 500;
        // width is the curtain's share of the screen in 1/256 steps. Example: progress 250 gives
        // 128, i.e. 132 * 128 >> 8 = 66 pixels.
        int width = (progress << 8) / 500;
        if (mode == 0) {
            graphics.fillRect(0, 0, (width * 132) >> 8, 176);
        } else if (mode == 1) {
            // Mode 1 paints only the strip right of the curtain's edge, which shrinks as progress
            // grows.
            int rest = 132 - ((width * 132) >> 8);
            graphics.fillRect(132 - rest, 0, rest, 176);
        }
        if (progress >= 500)
            return true;
        return false;
    }

    // Fills a rectangle with a linear colour gradient, column by column or row by row.
    private static void fillGradient(Graphics graphics, int x, int y, int width, int height, int colorFrom,
            int colorTo, boolean unusedFlag, boolean horizontal) {
        int start, end, span;
        // Equal colours need no per-line loop; one fill covers the rectangle and span is never
        // divided by.
        if (colorFrom == colorTo) {
            graphics.setColor(colorFrom);
            graphics.fillRect(x, y, width, height);
            return;
        }
        // Horizontal draws 1-pixel-wide columns across the width; otherwise 1-pixel-high rows down
        // the height.
        if (horizontal) {
            start = x;
            end = x + width;
            span = width;
        } else {
            start = y;
            end = y + height;
            span = height;
        }
        int fromR = colorFrom >> 16 & 0xFF;
        int fromG = colorFrom >> 8 & 0xFF;
        int fromB = colorFrom & 0xFF;
        // Per-pixel channel steps in 7-bit fixed point
        int stepR = ((colorTo >> 16 & 0xFF) - fromR << 7) / span;
        int stepG = ((colorTo >> 8 & 0xFF) - fromG << 7) / span;
        int stepB = ((colorTo & 0xFF) - fromB << 7) / span;
        int curR = fromR << 7;
        int curG = fromG << 7;
        int curB = fromB << 7;
        int pos = start;
        int limit = end;
        while (pos < end) {
            if (pos > limit) {
                limit = end;
                stepR = -stepR;
                stepG = -stepG;
                stepB = -stepB;
            }
            graphics.setColor(0xFF000000 | (curR >> 7) << 16 | (curG >> 7) << 8 | curB >> 7);
            if (horizontal) {
                graphics.fillRect(pos, y, 1, height);
            } else {
                graphics.fillRect(x, pos, width, 1);
            }
            pos++;
            curR += stepR;
            curG += stepG;
            curB += stepB;
        }
    }

    public static void drawLoadingBar(Graphics graphics, int progress, int total, boolean clearAlt,
            boolean showCursor) {
        // Negative colours are ARGB with the top byte all ones. The bar is 8 pixels at y 134,
        // framed by symmetric lines from 128 to 147 and 5-pixel gradients above and below.
        graphics.setColor(-16777091);
        graphics.fillRect(0, 134, 132, 8);
        graphics.setColor(-14794566);
        graphics.drawLine(0, 133, 132, 133);
        graphics.drawLine(0, 142, 132, 142);
        graphics.setColor(-14125579);
        graphics.drawLine(0, 132, 132, 132);
        graphics.drawLine(0, 143, 132, 143);
        graphics.setColor(-6172417);
        graphics.drawLine(0, 131, 132, 131);
        graphics.drawLine(0, 144, 132, 144);
        graphics.setColor(-3342);
        graphics.drawLine(0, 130, 132, 130);
        graphics.drawLine(0, 145, 132, 145);
        graphics.setColor(-6172417);
        graphics.drawLine(0, 129, 132, 129);
        graphics.drawLine(0, 146, 132, 146);
        graphics.setColor(-8176385);
        graphics.drawLine(0, 128, 132, 128);
        graphics.drawLine(0, 147, 132, 147);
        fillGradient(graphics, 0, 123, 132, 5, -15791582, -10928948, false, false);
        fillGradient(graphics, 0, 148, 132, 5, -10928948, -15791582, false, false);
        if (showCursor) {
            graphics.setColor(0);
            graphics.fillRect(0, 160, 132, 13);
            // Shows the prompt for 4 ticks out of every 8, so it blinks.
            if (blinkTicks % 8L < 4L) {
                font.drawText(graphics, GloftLVNI.getString(1126), 66, 163, Graphics.TOP | Graphics.HCENTER, 3);
            }
            // Fill width is proportional. Example: progress 3 of 4 fills 99 of 132 pixels. total
            // must be non-zero.
            int filled = progress * 132 / total;
            graphics.setColor(-256);
            graphics.fillRect(0, 134, filled, 8);
        } else {
            int filled = progress * 132 / total;
            graphics.setColor(-256);
            graphics.fillRect(0, 134, filled, 8);
        }
        // The pending bitmap is dropped only when the caller asks for it and select is held.
        if (clearAlt && selectPressed) {
            pendingBitmaps[0] = null;
        }
    }

    // Alternating coloured stripes sliding in from both sides.
    private static void drawStripeTransition(Graphics graphics) {
        // alphaLevels[0] is the animation step. The effect draws for steps 0 to 13 and nothing
        // from 14 on.
        if (alphaLevels[0] >= 14)
            return;
        // Each step moves the stripes 22 pixels, so by step 6 they reach 132 and meet across the
        // whole width.
        int edgeX = alphaLevels[0] * 22;
        int remainder = 132 - edgeX;
        byte leftBand = 1;
        int bandX;
        int offset = 0;
        graphics.setClip(0, 0, 132, 176);
        // Bands start every 8 pixels and alternate: one slides in from the left ending at edgeX,
        // the next slides in from the right starting at 132 - edgeX.
        while (offset < 176) {
            if (leftBand != 0) {
                bandX = edgeX;
            } else {
                bandX = remainder;
            }
            if (leftBand != 0) {
                graphics.setColor(13631743);
                graphics.fillRect(bandX - 132, offset + 12, 132, 3);
                graphics.setColor(7274711);
                graphics.fillRect(bandX - 132, offset, 132, 12);
                graphics.fillRect(bandX - 132, offset + 12 + 3, 132, 0 - 7);
            } else {
                graphics.setColor(3577855);
                graphics.fillRect(bandX, offset + 12, 132, 3);
                graphics.setColor(7941372);
                graphics.fillRect(bandX, offset, 132, 12);
                graphics.fillRect(bandX, offset + 12 + 3, 132, 0 - 7);
            }
            leftBand = leftBand == 0 ? (byte) 1 : 0;
            offset += 8;
        }

        // The text rides with the left-hand stripes, centred at edgeX - 66. At step 6 it sits in
        // the middle of the screen, and from step 7 on it is hidden.
        if (alphaLevels[0] < 7) {
            font.drawText(graphics, GloftLVNI.getString(706), edgeX - 66, 81, Graphics.TOP | Graphics.HCENTER, 0);
        }
    }

    // Wavy distortion of the scene image, two rows at a time; returns true once the wave amplitude leaves 0..56.
    private static boolean waveTransition() {
        int phaseLocal = scrollPhase;
        try {
            for (int row = 20; row <= 156; row += 2) {
                int scrollLocal = scrollX;
                int rowY = row;
                graphics.setClip(0, 20, 132, 141);
                if (rowY - 20 < 169 - cursorY) {
                    // Each row is drawn as two copies of the scene image 160 pixels apart, so a
                    // row shifted sideways wraps around instead of leaving a gap.
                    graphics.clipRect(0, rowY, 160 - cursorX + scrollLocal, 2);
                    graphics.drawImage(GameEngine.sceneImage, -cursorX + scrollLocal, 20 - cursorY, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 20, 132, 141);
                    graphics.clipRect(scrollLocal + 160 - cursorX, rowY, cursorX + (scrollLocal << 1), 2);
                    graphics.drawImage(GameEngine.sceneImage, 160 - cursorX + scrollLocal, 20 - cursorY, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.clipRect(0, rowY - 1, 160 - cursorX + scrollLocal, 2);
                    graphics.drawImage(GameEngine.sceneImage, -cursorX + scrollLocal, 20 + (141 - cursorY) + 28, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 20, 132, 141);
                    graphics.clipRect(scrollLocal + 160 - cursorX, rowY - 1, cursorX + (scrollLocal << 1), 2);
                    graphics.drawImage(GameEngine.sceneImage, 160 - cursorX + scrollLocal, 20 + (141 - cursorY) + 28,
                            Graphics.TOP | Graphics.LEFT);
                }
                // scrollX is updated after each row is drawn, so it applies from the next row on.
                // The first row reuses the value left from the previous frame.
                scrollX = (waveAmplitude * GloftLVNI.sin(phaseLocal)) >> 8;
                // The phase advances 22 entries per row and wraps at 256, giving neighbouring rows
                // different horizontal shifts.
                phaseLocal = phaseLocal + 22 & 0xFF;
            }
        } catch (Exception ex) {
        }
        // The starting phase moves 30 entries per frame, so the wave travels down the screen.
        scrollPhase = scrollPhase + 30 & 0xFF;
        if (transitionDir == -1) {
            // The wave amplitude follows waveTime over 1500 ms: from 56 down to 0 for direction
            // -1, from 0 up to 56 otherwise. Example: at 750 ms going up it is 28.
            waveAmplitude = 56 - 56 * (int) waveTime / 1500;
        } else {
            waveAmplitude = 56 * (int) waveTime / 1500;
        }
        // Leaving 0..56 ends the effect. For direction 1 the background is then marked to be
        // filled.
        if (waveAmplitude > 56 || waveAmplitude < 0) {
            fillBackground = (transitionDir == 1);
            return true;
        }
        return false;
    }

    // Rotating star-shaped hole; everything outside the star is painted black. Returns true after 20 steps.
    private static boolean starWipeTransition() {
        int wipe;
        // For direction -1 the hole grows as starWipeStep counts up from 0; otherwise it shrinks
        // from 20 to 0. A value of 0 or less blacks out the whole play area.
        if (transitionDir == -1) {
            wipe = starWipeStep;
        } else {
            wipe = 20 - starWipeStep;
        }
        if (wipe <= 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 20, 132, 141);
        } else {
            int baseX = scrollStartX;
            int baseY = scrollStartY;
            // The angle turns 8 table steps per wipe step, wrapping at 256. If the sin/cos lookup
            // throws, both stay 0 and every point collapses onto the centre.
            int angleIndex = wipe << 3 & 0xFF;
            int scale = wipe << 1;
            // Ten star points in 1/256 units, alternating outer tip and inner notch, clockwise
            // from the top tip.
            int[][] pointTable = new int[][] { { 0, 768, 2304, 1024, 1280, 0, -1280, -1024, -2304, -768 },
                    { -2048, -512, -256, 768, 2048, 1024, 2048, 768, -256, -512 } };
            int[] xs = new int[11];
            int[] ys = new int[11];
            int cos = 0;
            int sin = 0;
            try {
                cos = GloftLVNI.cos(angleIndex);
                sin = GloftLVNI.sin(angleIndex);
            } catch (Exception ex) {
            }
            for (int k = 0; k < 10; k++) {
                // At wipe 20 the scale is 40, so the top tip gets dy = -2048 * 40 >> 8 = -320,
                // which reaches well past the 132x141 area.
                int dx = pointTable[0][k] * scale >> 8;
                int dy = pointTable[1][k] * scale >> 8;
                xs[k] = (dx * cos - dy * sin >> 8) + baseX;
                ys[k] = (dx * sin + dy * cos >> 8) + baseY;
            }

            xs[10] = xs[0];
            ys[10] = ys[0];
            // Indices of the outer star points that are leftmost, topmost, rightmost and bottommost
            int[] extremes = new int[] { 0, 0, 0, 0, 0 };
            for (int k = 2; k < 10; k += 2) {
                if (xs[k] < xs[extremes[0]])
                    extremes[0] = k;

                if (ys[k] < ys[extremes[1]])
                    extremes[1] = k;

                if (xs[k] > xs[extremes[2]])
                    extremes[2] = k;

                if (ys[k] > ys[extremes[3]])
                    extremes[3] = k;

            }

            graphics.setClip(0, 20, 132, 141);
            graphics.setColor(0);
            // Each pair gives one bounding-box corner: the x of the first extreme with the y of
            // the second (top-left, top-right, bottom-right, bottom-left).
            int[][] edges = new int[][] {
                    { extremes[0], extremes[1] },
                    { extremes[2], extremes[1] },
                    { extremes[2], extremes[3] },
                    { extremes[0], extremes[3] }
            };
            extremes[4] = extremes[0];
            for (int k = 0; k < 4; k++) {
                int next;
                // Outer points sit at even indices, so the point after an extreme is extreme+2 mod
                // 10. If that is already the next extreme, two triangles close the gap to the
                // bounding-box corner. Otherwise one outer point lies between them and four
                // triangles are needed.
                if ((next = (extremes[k] + 2) % 10) == extremes[k + 1]) {
                    graphics.fillTriangle(xs[edges[k][0]], ys[edges[k][1]], xs[extremes[k]], ys[extremes[k]],
                            xs[extremes[k + 1]], ys[extremes[k + 1]]);
                    graphics.fillTriangle(xs[extremes[k] + 1], ys[extremes[k] + 1], xs[extremes[k]], ys[extremes[k]],
                            xs[extremes[k + 1]], ys[extremes[k + 1]]);
                } else {
                    graphics.fillTriangle(xs[edges[k][0]], ys[edges[k][1]], xs[extremes[k]], ys[extremes[k]], xs[next],
                            ys[next]);
                    graphics.fillTriangle(xs[extremes[k] + 1], ys[extremes[k] + 1], xs[extremes[k]], ys[extremes[k]],
                            xs[next], ys[next]);
                    graphics.fillTriangle(xs[edges[k][0]], ys[edges[k][1]], xs[extremes[k + 1]], ys[extremes[k + 1]],
                            xs[next], ys[next]);
                    graphics.fillTriangle(xs[next + 1], ys[next + 1], xs[extremes[k + 1]], ys[extremes[k + 1]], xs[next],
                            ys[next]);
                }
            }

            // The four rectangles blacken everything outside the star's bounding box, within the
            // play area from y 20 to 160.
            graphics.fillRect(0, 20, xs[extremes[0]], 141);
            graphics.fillRect(xs[extremes[0]], 20, xs[extremes[2]] - xs[extremes[0]], ys[extremes[1]] - 20);
            graphics.fillRect(xs[extremes[2]], 20, 132 - xs[extremes[2]], 141);
            graphics.fillRect(xs[extremes[0]], ys[extremes[3]], xs[extremes[2]] - xs[extremes[0]],
                    161 - ys[extremes[3]]);
        }
        // The test comes before the increment, so with starWipeStep starting at 0 this returns true
        // on the 21st call. The star centre drifts by the step values on every earlier call.
        if (starWipeStep >= 20) {
            fillBackground = (transitionDir == 1);
            backgroundColor = 0;
            return true;
        }
        starWipeStep++;
        scrollStartX += scrollStepX;
        scrollStartY += scrollStepY;
        return false;
    }


    // Game canvas: menu layout and drawing, the level-value lookup, the byte-order helpers
    // for saved data, and the record-store load and save logic.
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
            firstVisibleItem = 0;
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

    private static void drawMenu(Graphics g, boolean title, boolean onMap)
    {
        g.setClip(0, 0, 132, 176);
        int w = 0;
        for(int i = 0; i < menuCursor[1]; i++)
            if(itemIds[i] >= 0)
            {
                String s = GloftLVNI.getString(itemIds[i]);
                if(itemSuffixes[i] != null)
                    s += itemSuffixes[i];
                GameCanvas.font.computeTextSize(s);
                if(font.textWidth > w)
                    w = font.textWidth;
            }

        if(!title)
        {
            GameCanvas.font.computeTextSize(GloftLVNI.getString(menuCursor[3]));
            if(font.textWidth > w)
                w = font.textWidth;
        }
        GameCanvas.font.computeTextSize(GloftLVNI.getString(menuCursor[2]));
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
        int y = (176 - t) / (scenePlaying ? 3 : 2) - 3;
        if(onMap)
        {
            Actor anchor = widgets[8];
            int hot[] = anchor.getMarker(6);
            // On the map the menu's right edge hangs 2 pixels past the hot point of widget
            // 8.
            x = hot[0] - w + 2;
            y = hot[1];
        }
        if(!title)
            GameData.drawBox(g, x, y, w, t, 0xc6e4ff, 0x6b41f2, 0);
        w -= 2;
        g.setColor(0x6b41f2);
        if(title)
            GameData.drawBox(g, x, y, w + 1, 15, 0xffffff, 0xffffff, 0);
        else
            g.fillRect(x + 1, y + 1, w, 15);
        font.drawText(g, GloftLVNI.getString(menuCursor[2]), x + w / 2, y + 1 + 4, Graphics.TOP | Graphics.HCENTER, 1);
        if(title)
            return;
        g.setColor(0x366ff2);
        g.fillRect(x + 1, y + 15, w, 15);
        font.drawText(g, GloftLVNI.getString(menuCursor[3]), x + w / 2, y + 15 + 3, Graphics.TOP | Graphics.HCENTER, 0);
        if(visibleItems < menuCursor[1])
        {
            // up and down scroll arrows
            if(firstVisibleItem > 0)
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
            if(firstVisibleItem + visibleItems < menuCursor[1])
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
        g.fillRect(x + 1, y + 15 + 15 + (menuCursor[0] - firstVisibleItem) * h, w, h);
        boolean markerDrawn = false;
        int end;
        if((end = firstVisibleItem + visibleItems) > menuCursor[1])
            end = menuCursor[1];
        for(int i = firstVisibleItem; i < end; i++)
        {
            int y0 = y + 15 + 15 + (i - firstVisibleItem) * h;
            String s0 = GloftLVNI.getString(itemIds[i]);
            if(itemSuffixes[i] != null)
                s0 += itemSuffixes[i];
            int off = 1;
            if(itemIds[i] == 7)
                off = 4;
            if(itemIds[i] == 7)
            {
                // A 7 row with an icon value moves its text 5 pixels right.
                if(itemValues[i] != -1)
                    font.drawText(g, s0, x + w / 2 + 5, y0 + 1 + 4, Graphics.TOP | Graphics.HCENTER, off);
                else
                    font.drawText(g, s0, x + w / 2, y0 + 1 + 4, Graphics.TOP | Graphics.HCENTER, off);
            } else
            {
                font.drawText(g, s0, x + w / 2, y0 + 1 + 4, Graphics.TOP | Graphics.HCENTER, off);
            }
            // The icon blinks, visible for 2 of every 4 blink ticks.
            if(itemValues[i] != -1 && itemValues[i] == 26 && (blinkTicks % 4L) < 2L)
                panels[1].drawFrame(g, itemValues[i], 0, -1 + x + 3, y0 - 2, 0, 0, 0);
            if((screenId == 31 || screenId == 24) && focusTarget[3] >= 0)
            {
                int val = lookupLevelValue(currentLevel, focusTarget[3]);
                // && binds tighter than ||. Every row whose id is 185 + val gets the marker, but
                // the 475 row only does so while no marker has been drawn yet and val differs from
                // the level.
                if(itemIds[i] == 185 + val || itemIds[i] == 475 && val != currentLevel && !markerDrawn)
                {
                    markerDrawn = true;
                    widgets[1].drawAt(g, x + 6, y0 + 14, 1);
                    widgets[1].update();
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
        if(!cheatUnlocked)
        {
            // Positive key states at indices 1, 6, 6, 2 in that order set cheatUnlocked. Any other
            // frame while anyKeyHeld restarts the sequence.
            if(cheatStep == 0 && keyState[1] > 0
                || cheatStep == 1 && keyState[6] > 0
                || cheatStep == 2 && keyState[6] > 0
                || cheatStep == 3 && keyState[2] > 0)
                cheatStep++;
            else
            if(anyKeyHeld)
                cheatStep = 0;
            if(cheatStep == 4)
            {
                cheatUnlocked = true;
                cheatStep = 0;
            }
        }
        if(cheatUnlocked)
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
                // firstVisibleItem is the first visible row. It moves up by one only when the cursor
                // leaves the top of the window.
                firstVisibleItem -= menuCursor[0] >= firstVisibleItem ? 0 : 1;
            } else
            {
                menuCursor[0] = menuCursor[1] - 1;
                // Wrapping from the top to the last item scrolls so the last page fills the
                // window. Clamped at 0 when everything fits.
                if((firstVisibleItem = menuCursor[1] - visibleItems) < 0)
                    firstVisibleItem = 0;
            }
        }
        if(keyState[2] < 0)
        {
            if(menuCursor[0] < menuCursor[1] - 1)
            {
                menuCursor[0]++;
                // Scrolls down by one only when the cursor passes the bottom visible row.
                firstVisibleItem += menuCursor[0] >= firstVisibleItem + visibleItems ? 1 : 0;
            } else
            {
                menuCursor[0] = 0;
                firstVisibleItem = 0;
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
        return result | src[offset + 1] & 255;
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
        return result | src[offs + 3] & 255;
    }

    private static void writeLong(long val, byte dst[], int offset)
    {
        dst[offset] = (byte)(val >>> 56);
        dst[offset + 1] = (byte)(val >>> 48);
        dst[offset + 2] = (byte)(val >>> 40);
        dst[offset + 3] = (byte)(val >>> 32);
        dst[offset + 4] = (byte)(val >>> 24);
        dst[offset + 5] = (byte)(val >>> 16);
        dst[offset + 6] = (byte)(val >>> 8);
        dst[offset + 7] = (byte)val;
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
        return result | src[offset + 7] & 255;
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
            catch(Exception ignored)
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
            if(dataBuffer == null)
                dataBuffer = new byte[3654];
            rs = RecordStore.openRecordStore((new StringBuffer()).append("LasVegasNights").append(0).toString(), true);
            re = rs.enumerateRecords(null, null, false);
            if(!fullLoad && write)  // write game state
            {
                GameData unit = units[0];
                for(int i = 0; i < unit.dataSize; i++)
                    dataBuffer[i + 2] = (byte)unit.attributes[i];

                writeInt(unit.pairs[0], dataBuffer, 59);
                writeInt(unit.pairs[1], dataBuffer, 63);
                writeInt(unit.attributes[42], dataBuffer, 67);
                dataBuffer[71] = (byte)currentLevel;
                writeLong(GameEngine.playerScore, dataBuffer, 72);
                System.arraycopy(GameEngine.saveFlags, 0, dataBuffer, 80, 32);
                System.arraycopy(GameEngine.cookieBytes, 0, dataBuffer, 112, 16);
                writeInt(activeUnitId, dataBuffer, 145);
                for(int i = 0; i < 9; i++)
                    writeShort(focusTarget[i], dataBuffer, 149 + (i << 1));

                writeLong(GameEngine.getGameTime(), dataBuffer, 167);
                dataBuffer[175] = (byte)scheduledSceneLevel;
                writeShort((short)scheduledSceneId, dataBuffer, 176);
                writeLong(scheduledSceneDelay, dataBuffer, 178);
                dataBuffer[186] = (byte)(scheduledSceneConfirm ? 1 : 0);
                dataBuffer[187] = (byte)(GameEngine.sfxOn ? 1 : 0);
                dataBuffer[188] = GameData.phaseA;
                dataBuffer[189] = (byte)GameData.phaseB;
                dataBuffer[190] = (byte)(GameData.paused ? 1 : 0);
                dataBuffer[191] = (byte)GameData.lastSlot;
                dataBuffer[192] = activityTipStage;
                dataBuffer[193] = purchaseTipStage;
                System.arraycopy(GameData.tagA, 0, dataBuffer, 194, 5);
                System.arraycopy(GameData.tagB, 0, dataBuffer, 199, 5);
                writeLong(GameData.unlockedRooms, dataBuffer, 128);
                writeLong(GameData.knownRooms, dataBuffer, 1421);
                for(int i = 0; i < 9; i++)
                    dataBuffer[i + 136] = GameData.enabled[i] ? (byte)1 : 0;

                for(int i = 0; i < 16; i++)
                    writeLong(GameData.codes[i], dataBuffer, 204 + (i << 3));

                for(int i = 0; i < 56; i++)
                    writeShort((short)GameData.counters[i], dataBuffer, 332 + (i << 1));

                // extra is copied to 444, and cooldownStarts at 484. extra must be at most 40
                // bytes or it overwrites cooldownStarts.
                System.arraycopy(unit.extra, 0, dataBuffer, 444, unit.extra.length);
                for(int i = 0; i < 64; i++)
                    if(i < GameEngine.cooldownStarts.length)
                        writeLong(GameEngine.cooldownStarts[i], dataBuffer, 484 + (i << 3));

                for(int i = 0; i < 25; i++)
                    dataBuffer[i + 996] = (byte)GameData.flags[i];

                for(int i = 0; i < 168; i++)
                    dataBuffer[i + 1021] = (byte)GameData.grid[i];

                writeInt(GameData.score, dataBuffer, 1189);
                // The name is padded to 200 bytes with zeros. Each char keeps only its low 8 bits.
                for(int i = 0; i < 200; i++)
                    if(i < GameData.nameText.length())
                        dataBuffer[i + 1193] = (byte)GameData.nameText.charAt(i);
                    else
                        dataBuffer[i + 1193] = 0;

                dataBuffer[1393] = (byte)GameData.mode;
                System.arraycopy(GameData.seatBytes, 0, dataBuffer, 1394, 17);
                // The player name fills 10 bytes, padded with -127.
                for(int i = 0; i < 10; i++)
                    if(i < playerName.length())
                        dataBuffer[i + 1411] = (byte)playerName.charAt(i);
                    else
                        dataBuffer[i + 1411] = -127;

                int pos = 0;
                for(int i = 1; i < units.length; i++)
                {
                    unit = units[i];
                    int size = 89;
                    // Each unit slot is 89 bytes: index, kind, 56 values, 21 blob bytes, 10 tail
                    // bytes. Twenty-five slots from 1429 end at 1429 + 25 * 89 = 3654, exactly the
                    // buffer size.
                    int posOffset = 1429 + pos * size;
                    if(unit == null || unit.tail == null)
                        continue;
                    // Units without a tail take no slot. A 26th unit that has one makes the save
                    // return false, and nothing is written to the store.
                    if(pos >= 25)  // no room left for another unit
                        return false;
                    dataBuffer[posOffset] = (byte)i;
                    dataBuffer[posOffset + 1] = unit.kind;
                    for(int j = 0; j < 56; j++)
                        if(j == 1)
                            dataBuffer[posOffset + 2 + j] = (byte)(unit.attributes[j] - 477);
                        else
                            dataBuffer[posOffset + 2 + j] = (byte)unit.attributes[j];

                    System.arraycopy(unit.spriteData, 0, dataBuffer, posOffset + 58, 21);
                    // Units below 28 are advanced before their tail is copied, so the saved tail
                    // shows the state after the update.
                    if(i < 28)
                        if(unit.isPersistent())
                            unit.updateTail();
                    for(int j = 0; j < 10; j++)
                        dataBuffer[posOffset + 79 + j] = unit.tail[j];

                    pos++;
                }

                // Unused slots get index byte 0, which marks the end of the unit list.
                for(int i = pos; i < 25; i++)
                    dataBuffer[1429 + i * 89] = 0;

                // Only the first enumerated record is used. It is overwritten if it exists,
                // otherwise a new one is added.
                if(re.hasNextElement())
                    rs.setRecord(re.nextRecordId(), dataBuffer, 0, dataBuffer.length);
                else
                    rs.addRecord(dataBuffer, 0, dataBuffer.length);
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
                    System.arraycopy(src, 0, dataBuffer, 0, src.length);
                    // With compactWrite the raw bytes are kept in dataBuffer and no field is
                    // applied. fullLoad does the same but returns true at the end.
                    if(compactWrite)
                        return true;
                    if(!fullLoad)
                    {
                        currentLevel = dataBuffer[71];
                        activeUnitId = readInt(dataBuffer, 145);
                        for(int i = 0; i < 9; i++)
                            focusTarget[i] = (short)readShort(dataBuffer, 149 + (i << 1));

                        scheduledSceneLevel = dataBuffer[175];
                        scheduledSceneId = (short)readShort(dataBuffer, 176);
                        scheduledSceneDelay = readLong(dataBuffer, 178);
                        scheduledSceneConfirm = dataBuffer[186] == 1;
                        GameEngine.sfxOn = dataBuffer[187] == 1;
                        GameData.phaseA = dataBuffer[188];
                        GameData.phaseB = dataBuffer[189];
                        GameData.paused = dataBuffer[190] == 1;
                        GameData.lastSlot = dataBuffer[191];
                        activityTipStage = dataBuffer[192];
                        purchaseTipStage = dataBuffer[193];
                        System.arraycopy(dataBuffer, 194, GameData.tagA, 0, 5);
                        System.arraycopy(dataBuffer, 199, GameData.tagB, 0, 5);
                        System.arraycopy(dataBuffer, 1394, GameData.seatBytes, 0, 17);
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


  // Draws the two-option message box and handles its input; returns true once it is closed.
  private static boolean drawConfirmDialog(Graphics g) {
    if (screenState == 16) {
      g.setColor(0);
      g.fillRect(0, 154, 132, 19);
    }

    GameData.dialogText = GameData.wrapText(GameData.dialogText, 118);
    int lineCount = layoutText(GameData.dialogText);
    // Eight pixels per line plus one spare, e.g. 3 lines give 32.
    int boxHeight = (lineCount + 1) << 3;
    int boxHeightTotal = boxHeight + 34 + 30;
    // Subtraction binds tighter than the shift: with total 96, (141 - 96) >> 1 = 22, so boxY = 42.
    // A box taller than 141 gives a negative offset.
    int boxY = (141 - boxHeightTotal >> 1) + 20;
    GameData.drawBox(g, 3, boxY, 126, boxHeightTotal, 13034751, 0, 0);

    g.setColor(7029234);
    g.fillRect(4, boxY + 1, 124, 15);

    g.drawLine(12, boxY + 15 + boxHeight - 2, 120, boxY + 15 + boxHeight - 2);

    if (justResumed)
      subState = 0;

    g.setColor(0);
    g.fillRect(3, boxY + 1 + 15, 126, 1);

    int titleText = 712;
    int yesText = 331;
    int noText = 330;

    if (5 == screenState || screenState == 2) {
      titleText = 30;
      yesText = 16;
      noText = 15;
    }
    font.drawText(g, GloftLVNI.getString(titleText), 66, boxY + 2 + 7 - 3, Graphics.TOP | Graphics.HCENTER, 0);

    int baseY = boxY + 23;

    if (GameData.dialogText != null) {
      font.drawText(g, GameData.dialogText, 66, baseY, Graphics.TOP | Graphics.HCENTER, 1);
    }

    int optionY = baseY + boxHeight;

    g.setColor(3913727);
    // A selection of 1 highlights the first option row, 0 the second.
    g.fillRect(4, optionY + (1 - subState) * 15, 124, 15);
    optionY += 6;

    font.drawText(g, GloftLVNI.getString(yesText), 66, optionY, Graphics.TOP | Graphics.HCENTER, 1 - subState);
    optionY += 15;

    font.drawText(g, GloftLVNI.getString(noText), 66, optionY, Graphics.TOP | Graphics.HCENTER, subState);

    // Up and down both toggle between 0 and 1; the new selection shows on the next frame.
    if (keyState[1] < 0) {
      subState = (subState + 1) % 2;
    }
    if (keyState[2] < 0) {
      subState--;
      if (subState < 0) {
        subState = 1;
      }
    }

    // State 2 also closes on key 14; state 5 never closes on select.
    if (screenState == 2 && (selectPressed || keyState[14] < 0)) {
      GameData.dialogText = null;
      return true;
    }
    if (selectPressed && 5 != screenState) {
      GameData.dialogText = null;
      return true;
    }

    return false;
  }

  /**
   * Parses the scene table and records where each step's commands start; the command bytes are
   * kept by reference, not copied.
   */
  static void loadLevelData(byte[] data) {
    int pos;
    pos = 1;
    stepTotal = 0;
    int index;
    index = 0;

    // Counts are signed bytes, so a count byte above 127 reads as negative and its loop runs zero
    // times.
    sceneTotal = data[0];
    sceneIds = new short[sceneTotal];
    sceneSlotCounts = new byte[sceneTotal];
    for (int i = 0; i < sceneTotal; i++) {
      // Per scene: a two-byte id, then a one-byte slot count; scene slots are numbered
      // contiguously in file order.
      sceneIds[i] = readShortLE(data, pos);
      pos += 2;
      sceneSlotCounts[i] = data[pos++];
      stepTotal += sceneSlotCounts[i];
    }

    // One extra entry so stepOffsets[g + 1] is the end of step g, including the last step.
    stepOffsets = new short[stepTotal + 1];
    slotUsed = new boolean[stepTotal];
    opTicks = new int[stepTotal];
    opType = new byte[stepTotal];
    opFlags = new byte[stepTotal];
    opPrevPos = new int[stepTotal];
    opPos = new int[stepTotal];
    opEnd = new int[stepTotal];
    opDX = new int[stepTotal];
    opDY = new int[stepTotal];
    actorSprites = new Actor[stepTotal];
    actorExtras = new Actor[stepTotal];
    actorObjects = new GameData[stepTotal];
    commandBytes = data;

    for (int i = 0; i < sceneTotal; i++) {
      for (int j = 0; j < sceneSlotCounts[i]; j++) {
        stepOffsets[index] = (short) pos;
        int t = data[pos];
        opType[index] = (byte) t;
        opFlags[index] = data[pos + 1];
        pos += 2;
        // Types 2 and 3 carry an extra two-byte operand after type and flags.
        if (t == 2 || t == 3) {
          pos += 2;
        }

        int groupCount = readShortLE(data, pos);
        pos += 2;

        // Each group holds two bytes, a one-byte command count, then commands with operands of
        // varying width.
        for (int k = 0; k < groupCount; k++) {
          pos += 2;
          int acts = data[pos++];
          for (int l = 0; l < acts; l++) {
            int typeCmd = data[pos++] & 0xFF;
            // skip the operand bytes of each command
            switch (typeCmd) {
              case 11:
              case 12:
              case 21:
              case 23:
              case 24:
              case 31:
              case 103:
              case 109:
                pos += 4;
                break;
              case 13:
              case 100:
              case 102:
              case 104:
                pos += 3;
                break;
              case 22:
              case 101:
              case 116:
              case 122:
              case 123:
              case 131:
              case 132:
              case 135:
              case 142:
              case 148:
              case 153:
                pos++;
                break;
              case 32:
              case 110:
              case 111:
              case 113:
              case 117:
              case 118:
              case 119:
              case 120:
              case 121:
              case 124:
              case 126:
              case 129:
              case 130:
              case 133:
              case 136:
              case 137:
              case 147:
              case 150:
              case 151:
              case 154:
              case 155:
                pos += 2;
                break;
              case 105:
              case 134:
              case 138:
              case 143:
              case 144:
                pos += 6;
                break;
              case 107:
              case 146:
                pos += 15;
                break;
              case 112:
              case 125:
              case 127:
              case 139:
                pos += 5;
                break;
              case 114:
                pos += 9;
                break;
              case 115:
                pos += 7;
                break;
              default:
                break;
            }
          }
        }

        index++;
      }
    }
    // Positions are stored as short, so offsets above 32767 wrap negative.
    stepOffsets[stepTotal] = (short) pos;
  }

  private static void resetSlot(int i) {
    slotUsed[i] = false;
    actorSprites[i] = null;
    actorExtras[i] = null;
    actorObjects[i] = null;
  }

  static boolean beginSceneDefault(int i) {
    return beginScene(i, 0);
  }

  /**
   * Activates the first scene whose id matches and primes each of its step slots; returns false if
   * no id matches.
   */
  private static boolean beginScene(int sceneIndex, int arg) {
    if (screenId == 95) {
      GameData.hidePrompt(false, 109);
    }

    sprites[0].setAnimation(0, false);
    if (GameEngine.focusUnit != -1) {
      units[GameEngine.focusUnit].highlighted = false;
    }

    clearBars();

    for (int i = 0; i < sceneTotal; i++) {
      if (sceneIds[i] != sceneIndex) continue;

      nextState = 16;
      selectorDelay = 5;
      muted = false;

      int base = 0;
      // The scene's first slot is the sum of the slot counts of the scenes before it.
      for (int j = 0; j < i; j++) {
        base += sceneSlotCounts[j];
      }

      sceneBase = base;
      slotCount = sceneSlotCounts[i];
      pauseMode = 0;
      pauseTicks = -1;
      awaitedActor = null;
      scenePlaying = true;

      for (int j = 0; j < slotCount; j++) {
        int g = sceneBase + j;
        resetSlot(g);
        slotUsed[g] = true;
        opTicks[g] = -1;
        opPrevPos[g] = -1;
        opEnd[g] = stepOffsets[g + 1];
        opDX[g] = 0;
        opDY[g] = 0;

        // Skips the type and flags bytes; type 2 then reads its extra two-byte operand, type 3
        // skips its own.
        int pos = stepOffsets[g] + 2;
        switch (opType[g]) {
          case 2:
            int objectId = readShortLE(commandBytes, pos);
            pos += 2;
            int objectIndex = GameEngine.searchObject(objectId, 0, GameEngine.objectCount - 1);

            if (GameEngine.isActorObject(GameEngine.points[objectIndex][0])) {
              actorObjects[g] = null;
              actorSprites[g] = GameEngine.actors[objectIndex];
            } else {
              GameData data = GameEngine.getUnit(objectId);
              actorSprites[g] = sprites[data.spriteData[5]];
              actorObjects[g] = data;
            }
            break;
          case 3:
            pos += 2;
            break;
          default:
            break;
        }

        pos += 2;
        opPos[g] = pos;
        // Clears bit 1 of the step's flags each time the scene starts.
        opFlags[g] &= ~2;
      }

      sceneId = sceneIndex;
      sceneReturnScreen = arg;
      return true;
    }

    return false;
  }

  /**
   * Releases the scene's slots and returns to the screen passed as the scene argument.
   */
  private static void finishScene() {
    for (int i = 0; i < slotCount; i++) {
      resetSlot(sceneBase + i);
    }

    scenePlaying = false;
    screenId = sceneReturnScreen;
    nextState = sceneReturnScreen;
    GameData.needsRedraw = true;
    followIndex = 0;
    GameData data = units[0];
    int[] pos = new int[2];
    GameEngine.toScreen(data.position[0], data.position[1], pos);

    // Unit 0 is not on a known cell, so a fixed cell is set just long enough for focusOnEntity
    // to use it.
    if (GameEngine.findTrigger(pos) == -1) {
      pos[0] = 66;
      pos[1] = 70;
      GameEngine.forcedPoint = GameEngine.findNearestPoint(pos);
      focusOnEntity(data);
      GameEngine.forcedPoint = -1;
    }

    if (hintText != null) {
      hintStartTime = GameEngine.gameTime + 15000L;
    }

    fillBackground = false;
    // Runs before sceneId is reset so the command gets the id of the scene that ended.
    dispatchCommand(11, sceneId, -1);
    sceneId = -1;

    if (GameEngine.pendingRedraw) {
      GameEngine.pendingRedraw = false;
    }

    GameEngine.drawRoomLayer(graphics, true, true);
    GameEngine.update();
  }

    // Main game canvas.


    // Advances the scripted scene commands by one tick.
    private static void updateScene() {
        int sceneFinished = 1;

        // A negative value in key slot 11 mutes the rest of the scene and also counts as select
        // for dismissing pauses. Nothing here clears muted.
        if (keyState[11] < 0) {
            muted = true;
            selectPressed = true;
        }

        // Script commands advance only while no pause is active. Command 100 sets pauseMode and
        // pauseTicks, a tick count or -1 to wait with no time limit. A mode of 0 or less with no
        // positive count pauses nothing.
        if ((pauseMode <= 0) && (pauseTicks < 0)) {
            // While messageBlocking is set the scene does not advance. Command 102 clears it only when
            // not muted and its last byte is 0.
            if (messageBlocking) {
                return;
            }

            // Set by command 101. The scene holds while that actor's attribute 2 is 61, the same
            // action number commands 110 and 112 pass to setAction. Once it changes, the actor is
            // released.
            if (awaitedActor != null) {
                if (awaitedActor.spriteData[2] == 61) {
                    return;
                }

                awaitedActor = null;
            }

            if (fillBackground) {
                graphics.setColor(backgroundColor);
                graphics.fillRect(0, 20, 132, 141);
            }

            // Each scene entry i lives at index sceneBase + i in the per-entry arrays. opPos
            // points into commandBytes at a record laid out as a 2-byte tick, a 1-byte command
            // count, then that many commands with their argument bytes. An opPos of -1 marks the
            // entry as finished.
            for (int i = 0; i < slotCount; i++) {
                int opIndex = sceneBase + i;

                if (opPos[opIndex] == -1) {
                    continue;
                }

                // Cleared by any entry still running. finishScene is reached only once every entry
                // has opPos -1.
                sceneFinished = 0;

                if (actorSprites[opIndex] != null) {
                    actorSprites[opIndex].update();
                }

                if (actorExtras[opIndex] != null) {
                    actorExtras[opIndex].update();
                }

                opTicks[opIndex]++;

                short waitTicks = readShortLE(commandBytes, opPos[opIndex]);

                // Only the entry at absolute index 18 redraws the world and HUD, and it does so on
                // every tick before its own commands run.
                if (opIndex == 0x12) {
                    GameEngine.drawRoomLayer(graphics, true, true);
                    paintHud(graphics);
                }

                // The tick field of an entry counts from when the entry started, because opTicks
                // is never reset between entries. The commands run only on the tick where the
                // counter equals it exactly. The following entry's field must therefore be larger,
                // and newTick minus currentTick below is the length of the slide.
                if (opTicks[opIndex] == waitTicks) { // execute the commands of this entry
                    int scriptPos = opPos[opIndex] + 2; // skip tick count

                    int cmdCount = commandBytes[scriptPos++] & 0xFF; // how many commands

                    int[] tempXY = {0, 0};

                    // Every command must consume exactly its own argument bytes, including when
                    // muted or when its values go unused. The next command code is read from
                    // wherever scriptPos ends up.
                    for (int c = 0; c < cmdCount; c++) {
                        int cmd = commandBytes[scriptPos++] & 0xFF;

                        switch (cmd) {
                            case 11:
                            case 12: {
                                centerOnFollowed = false;
                                int targetX = readShortLE(commandBytes, scriptPos);
                                scriptPos += 2;
                                int targetY = readShortLE(commandBytes, scriptPos);
                                scriptPos += 2;

                                // A negative X names an object, and its stored X and Y replace
                                // both arguments. Command 12 subtracts 66 and 70 only from plain
                                // coordinates, while command 11 uses them as given.
                                if (targetX < 0) { // an object index to snap to
                                    int id = GameEngine.findObject(-targetX);
                                    short[] obj = GameEngine.points[id];
                                    targetX = obj[2];
                                    targetY = obj[3];
                                } else if (cmd == 12) {
                                    targetX -= 66;
                                    targetY -= 70;
                                }

                                GameEngine.prevCameraX = -10000;
                                GameEngine.prevCameraY = -10000;
                                GameEngine.cameraX = targetX;
                                GameEngine.cameraY = targetY;
                                camX = targetX;
                                camY = targetY;
                                followIndex = -1;

                                if (nextState == 1) {
                                    nextState = -1;
                                }

                                break;
                            }

                            case 13: {
                                // Slot numbers in commands 13, 101, 110, 111, 112 and 133 are
                                // relative to this scene, hence sceneBase + slot. opIndex is
                                // already absolute.
                                byte slot = readByte(commandBytes, scriptPos++);
                                followIndex = actorObjects[sceneBase + slot].spriteData[13];
                                centerOnFollowed = true;
                                // Two more argument bytes follow the slot and are skipped unread.
                                scriptPos += 2;

                                break;
                            }

                            case 21: {
                                short posX = readShortLE(commandBytes, scriptPos);
                                scriptPos += 2;
                                short posY = readShortLE(commandBytes, scriptPos);
                                scriptPos += 2;

                                // The sprite keeps its position scaled by 256, so 10 is stored as
                                // 2560. The actor object instead gets world coordinates.
                                actorSprites[opIndex].posX = posX << 8;
                                actorSprites[opIndex].posY = posY << 8;

                                if (actorObjects[opIndex] != null) {
                                    GameEngine.toWorldCoords(posX, posY, tempXY);

                                    actorObjects[opIndex].setPosition(tempXY[0],
                                        tempXY[1]);
                                }

                                break;
                            }

                            case 22: {
                                int anim = commandBytes[scriptPos++] & 0xFF;

                                final Actor actor = actorSprites[opIndex];
                                actor.setAnimation(anim, false);

                                if (actorObjects[opIndex] != null) {
                                    actorObjects[opIndex].moving = true;
                                }

                                break;
                            }

                            case 23: {
                                int flags = readIntLE(commandBytes, scriptPos);
                                scriptPos += 4;

                                actorSprites[opIndex].flags |= flags;

                                break;
                            }

                            case 24: {
                                int flags = readIntLE(commandBytes, scriptPos);
                                scriptPos += 4;

                                actorSprites[opIndex].flags &= ~flags;

                                break;
                            }

                            case 31:
                                scriptPos += 4;
                                break;

                            case 32:
                                scriptPos += 2;
                                break;

                            case 100: {
                                pauseMode = readByte(commandBytes, scriptPos++);
                                short duration = readShortLE(commandBytes, scriptPos); // -1 = until a new command
                                scriptPos += 2;

                                // A duration of 0 or below becomes -1, meaning the pause waits for
                                // input rather than a timer.
                                pauseTicks = duration > 0 ? duration : -1;

                                break;
                            }

                            case 101: {
                                byte slot = readByte(commandBytes, scriptPos++);
                                awaitedActor = actorObjects[sceneBase + slot];

                                break;
                            }

                            case 102: {
                                short messageId = readShortLE(commandBytes, scriptPos); // message ID
                                scriptPos += 2;
                                byte waitForMessage = readByte(commandBytes, scriptPos++);

                                if (!muted) {
                                    queueTypedMessage(744, textFor(messageId), // message
                                        null, // target entry
                                        0);

                                    if (waitForMessage == 0) {
                                        messageBlocking = false;
                                    }
                                }

                                break;
                            }

                            case 103:
                            case 125: {
                                short messageId = readShortLE(commandBytes, scriptPos); // message ID
                                scriptPos += 2;
                                byte style = readByte(commandBytes, scriptPos++);
                                // Actor ids are read unsigned (0 to 255) here and in commands 113,
                                // 131, 132 and 151. Command 133 reads its id signed.
                                int actorId = readByte(commandBytes, scriptPos++) & 0xFF; // actor to attach the bubble to

                                byte portraitAnim = -1;
                                // Only command 125 carries the extra portrait animation byte. For
                                // command 103 it stays -1, the unit's current animation.
                                if (cmd == 125) {
                                    portraitAnim = readByte(commandBytes, scriptPos++);
                                }

                                if (!muted) {
                                    queueMessage(textFor(messageId), // message
                                        style == 0 ? 116
                                        : style == 2 ? 68
                                        : 88,
                                        GameEngine.getUnit(actorId), // attached actor
                                        portraitAnim,
                                        false, false);
                                }

                                break;
                            }

                            case 104: {
                                short messageId = readShortLE(commandBytes, scriptPos); // message ID
                                scriptPos += 2;
                                byte anchor = readByte(commandBytes, scriptPos++);

                                if (!muted) {
                                    queueTypedMessage(743, textFor(messageId), // message
                                        GameEngine.getUnit(anchor), // actor to attach to
                                        -1);
                                }

                                break;
                            }

                            case 105: {
                                short messageId = readShortLE(commandBytes, scriptPos); // message ID
                                scriptPos += 2;

                                String str = textFor(messageId);

                                short subMessageId = readShortLE(commandBytes, scriptPos); // sub message ID
                                scriptPos += 2;

                                if (subMessageId >= 0) {
                                    str += "\n\n" + textFor(subMessageId);
                                }

                                // Java evaluates arguments left to right, so the first of the two
                                // bytes is the second argument of showInfo and the next byte
                                // decides the flag.
                                GameData.showInfo(str, readByte(commandBytes, scriptPos++), readByte(commandBytes, scriptPos++) > 0);

                                break;
                            }

                            case 107:
                            case 146: {
                                int[] changes = {-1, -1, -1, -1, -1, -1};

                                // Three groups of a 1-byte id and a 4-byte parameter, 15 bytes in
                                // all. A negative id leaves its pair at -1 so it is skipped below.
                                for (int s = 0; s < 3; s++) {
                                    byte attrId = readByte(commandBytes, scriptPos);

                                    if (attrId >= 0) {
                                        int delta = readIntLE(commandBytes, scriptPos + 1);

                                        changes[(s << 1)] = attrId;
                                        changes[(s << 1) + 1] = delta;
                                    }

                                    scriptPos += 5;
                                }

                                if (cmd == 146) {
                                    final GameData hero = units[0];

                                    if (changes[0] != -1) {
                                        // For command 146, id 42 in the first group goes to
                                        // changeMoney instead of units[0]. The second and third
                                        // groups always start sequences.
                                        if (changes[0] == 42) {
                                            changeMoney(changes[1], true, false);
                                        } else {
                                            hero.changeAttribute(changes[0], changes[1]);
                                        }
                                    }

                                    if (changes[2] != -1) {
                                        hero.changeAttribute(changes[2], changes[3]);
                                    }

                                    if (changes[4] != -1) {
                                        hero.changeAttribute(changes[4], changes[5]);
                                    }
                                } else {
                                    GameData.queueAction(changes[0], changes[1], changes[2], changes[3], changes[4], changes[5]);
                                }

                                frameCounter = -1;

                                break;
                            }

                            case 109: {
                                short messageId = readShortLE(commandBytes, scriptPos); // message ID
                                scriptPos += 2;
                                byte noticeX = readByte(commandBytes, scriptPos++);
                                byte noticeY = readByte(commandBytes, scriptPos++);

                                if (!muted) {
                                    GameData.setNotice("!" + textFor(messageId));
                                    GameData.setNoticeTarget(noticeX == 255 ? -1 : noticeX, noticeY == 255 ? -1 : noticeY);
                                    GameData.noticeVisible = true;
                                }

                                break;
                            }

                            case 110: {
                                byte slot = readByte(commandBytes, scriptPos++);
                                byte direction = readByte(commandBytes, scriptPos++);
                                final GameData gdObj = actorObjects[sceneBase + slot];

                                // Stops the actor facing the given direction. Zeroing its slide
                                // step keeps opType 2 stepping from moving it further.
                                gdObj.spriteData[18] = (byte) direction;
                                gdObj.setAction(61, 0, 0);
                                gdObj.moving = false;

                                opDX[sceneBase + slot] = 0;
                                opDY[sceneBase + slot] = 0;

                                break;
                            }

                            case 111: {
                                byte slot = readByte(commandBytes, scriptPos++);
                                int targetId = 0xFF & readByte(commandBytes, scriptPos++);
                                actorObjects[sceneBase + slot].jumpTo(GameEngine.getUnit(targetId));

                                opDX[sceneBase + slot] = 0;
                                opDY[sceneBase + slot] = 0;

                                break;
                            }

                            case 112: {
                                byte slot = readByte(commandBytes, scriptPos++); // actor slot
                                final GameData gdObj = actorObjects[sceneBase + slot];
                                short targetX = readShortLE(commandBytes, scriptPos);
                                scriptPos += 2;
                                short targetY = readShortLE(commandBytes, scriptPos);
                                scriptPos += 2;

                                if (gdObj.targetPos == null) {
                                    gdObj.targetPos = new int[2];
                                }

                                GameEngine.toWorldCoords(targetX, targetY, gdObj.targetPos);

                                // -2 in attribute 18, in place of the direction that command 110
                                // stores, goes with a filled targetPos.
                                gdObj.spriteData[18] = -2;
                                gdObj.setAction(61, 0, 0);

                                gdObj.moving = false;

                                opDX[sceneBase + slot] = 0;
                                opDY[sceneBase + slot] = 0;

                                break;
                            }

                            case 113: {
                                int actorId = readByte(commandBytes, scriptPos++) & 0xFF;
                                final GameData actor = GameEngine.getUnit(actorId);

                                actor.setAction(readByte(commandBytes, scriptPos++), sprites[actor.spriteData[5]].flags & 1, 0);
                                actor.moving = false;

                                break;
                            }

                            case 114: {
                                byte mode = readByte(commandBytes, scriptPos++);
                                short arg2 = readShortLE(commandBytes, scriptPos);
                                scriptPos += 2;
                                short arg3 = readShortLE(commandBytes, scriptPos);
                                scriptPos += 2;
                                short arg4 = readShortLE(commandBytes, scriptPos);
                                scriptPos += 2;
                                short arg5 = readShortLE(commandBytes, scriptPos);
                                scriptPos += 2;

                                // Modes other than 3 to 6 still consume their 9 argument bytes and
                                // have no effect.
                                switch (mode) {
                                    case 3:
                                    case 4: // scroll
                                    {
                                        final int startX = arg2 + 0;
                                        final int direction = mode == 3 ? -1 : 1;
                                        final int endY = arg5 + 20;
                                        final int endX = arg4 + 0;
                                        final int startY = arg3 + 20;

                                        scrollStartX = startX;
                                        scrollStartY = startY;
                                        // The scroll is split into 19 equal steps with truncation.
                                        // For example, X from 0 to 95 gives a step of 5. Y values
                                        // are offset by 20, the top of the scene fill area.
                                        scrollStepX = (endX - startX) / 19;
                                        scrollStepY = (endY - startY) / 19;
                                        starWipeStep = 0;
                                        transitionDir = direction;
                                        fillBackground = false;
                                        nextState = 86;

                                        break;
                                    }

                                    case 5: // screen overlay
                                    {
                                        // Only the low byte of each of the three shorts is used.
                                        // For example, 255, 128, 0 gives 0xFF8000.
                                        final int bgColor = (arg2 & 0xFF) << 16 | (arg3 & 0xFF) << 8 | arg4 & 0xFF; // RGB color
                                        createOverlay(bgColor, arg5);
                                        break;
                                    }

                                    case 6: // remove overlay
                                    {
                                        fillBackground = false;
                                        break;
                                    }
                                }

                                break;
                            }

                            case 115: {
                                int target = readByte(commandBytes, scriptPos++);

                                // -1 is kept as "no target". Other values are made unsigned, and 0
                                // is also passed on as -1.
                                if (target != -1) {
                                    target &= 0xFF;
                                }

                                byte focusX = readByte(commandBytes, scriptPos++);
                                byte focusY = readByte(commandBytes, scriptPos++);
                                byte focusWait = readByte(commandBytes, scriptPos++);

                                final short messageId = readShortLE(commandBytes, scriptPos); // message ID
                                scriptPos += 2;

                                if (messageId <= 0) {
                                    hintText = null;
                                } else {
                                    final String rawMsg = GloftLVNI.getString(messageId);

                                    // Keep the text between the first and last underscores
                                    final int firstUs = rawMsg.indexOf('_');
                                    final int lastUs = rawMsg.lastIndexOf('_');
                                    // Needs two distinct underscores. For example, "a_b\nc_d"
                                    // becomes "...b c...". Without two underscores, no hint is
                                    // shown.
                                    if (firstUs >= 0 && lastUs >= 0 && lastUs > firstUs) {
                                        hintText = "..." + rawMsg.substring(firstUs + 1, lastUs).replace('\n', ' ') + "...";
                                    } else {
                                        hintText = null;
                                    }
                                    // The hint expires 15000 ms of game time after this command.
                                    hintStartTime = GameEngine.gameTime + 15000L; // 15 seconds
                                }
                                hintX = 132;

                                byte targetLevel = readByte(commandBytes, scriptPos++);

                                focusTarget[3] = targetLevel;

                                setFocusTarget(target > 0 ? target : -1, focusX, focusY, focusWait - 1);

                                break;
                            }

                            case 116: {
                                final byte targetLevel = readByte(commandBytes, scriptPos++);

                                focusTarget[3] = targetLevel;

                                break;
                            }

                            case 117: {
                                GloftLVNI.playSound(readByte(commandBytes, scriptPos++), readByte(commandBytes, scriptPos++));

                                break;
                            }

                            case 119: {
                                final byte flagIndex = readByte(commandBytes, scriptPos++);
                                final byte value = readByte(commandBytes, scriptPos++);

                                // Writing flag 27 also sets GameData.roomDaysLeft to 7.
                                if (flagIndex == 27) {
                                    GameData.roomDaysLeft = 7;
                                }

                                GameEngine.saveFlags[flagIndex] = value;

                                break;
                            }

                            case 120: {
                                short sceneIdVal = readShortLE(commandBytes, scriptPos); // target scene ID
                                scriptPos += 2;

                                beginScene(sceneIdVal, 0);
                                break;
                            }

                            case 121: {
                                short objectId = readShortLE(commandBytes, scriptPos);
                                scriptPos += 2;

                                // Searches the whole sorted range of objects. Command 121 clears
                                // bit 0 of word 7 and command 136 sets it.
                                final int objectIndex = GameEngine.searchObject(objectId, 0, GameEngine.objectCount - 1);
                                final short[] e = GameEngine.points[objectIndex];

                                e[7] &= ~1;
                                break;
                            }

                            case 122: {
                                activeUnitId = readByte(commandBytes, scriptPos++);

                                break;
                            }

                            case 123: {
                                final byte levelId = readByte(commandBytes, scriptPos++);
                                requestLevel(levelId);
                                break;
                            }

                            case 124: {
                                final byte bit = readByte(commandBytes, scriptPos++);
                                final byte enable = readByte(commandBytes, scriptPos++);

                                if (enable == 0) {
                                    // Shift counts on a long use only their low 6 bits, so bit
                                    // numbers from 0 to 63 are distinct. The same applies to
                                    // command 154.
                                    GameData.unlockedRooms &= ~(1L << bit);
                                } else {
                                    GameData.unlockedRooms |= (1L << bit);
                                }
                                break;
                            }

                            case 126: {
                                final byte value = readByte(commandBytes, scriptPos++);
                                final byte mode = readByte(commandBytes, scriptPos++); // 0 = both, 1 = player only, 2 = dealer only

                                switch (mode) {
                                    case 0:
                                        playerDeckIndex = value;
                                        dealerDeckIndex = value;
                                        break;
                                    case 1:
                                        playerDeckIndex = value;
                                        break;
                                    case 2:
                                        dealerDeckIndex = value;
                                        break;
                                }
                                break;
                            }

                            case 129: {
                                GameEngine.setLayerVisible(readByte(commandBytes, scriptPos++), readByte(commandBytes, scriptPos++));
                                break;
                            }

                            case 130: {
                                final byte sceneAction = readByte(commandBytes, scriptPos++);
                                final byte actionParam = readByte(commandBytes, scriptPos++);
                                finishScene();
                                switch (sceneAction) {
                                    case 0:
                                        startShooting(actionParam);
                                        break;
                                    case 1:
                                        initTable();
                                        break;
                                }
                                break;
                            }

                            case 131: {
                                final int actorId = readByte(commandBytes, scriptPos++) & 0xFF;
                                final GameData actor = GameEngine.getUnit(actorId);
                                final Actor sprite = sprites[actor.spriteData[5] & 0xFF];

                                sprite.flags |= 1;
                                break;
                            }

                            case 132: {
                                final int actorId = readByte(commandBytes, scriptPos++) & 0xFF;
                                final GameData actor = GameEngine.getUnit(actorId);
                                final Actor sprite = sprites[actor.spriteData[5] & 0xFF];

                                sprite.flags &= ~1;
                                break;
                            }

                            case 133: {
                                final byte slot = readByte(commandBytes, scriptPos++);
                                final GameData follower = actorObjects[sceneBase + slot];
                                final byte targetId = readByte(commandBytes, scriptPos++);
                                if (targetId == 0) {
                                    follower.stopFollowing();
                                } else {
                                    follower.startFollowing(GameEngine.getUnit(targetId));
                                }
                                break;
                            }

                            case 134: {
                                short scene1 = readShortLE(commandBytes, scriptPos); // scene per message mode
                                scriptPos += 2;
                                short scene2 = readShortLE(commandBytes, scriptPos);
                                scriptPos += 2;
                                short scene3 = readShortLE(commandBytes, scriptPos);
                                scriptPos += 2;

                                short overrideSceneId;

                                // selectedChoice picks the scene: 0 takes the first, 1 takes the
                                // second, and any other value takes the third. -1 means no scene
                                // for that mode.
                                switch (selectedChoice) {
                                    case 0:
                                        overrideSceneId = scene1;
                                        break;

                                    case 1:
                                        overrideSceneId = scene2;
                                        break;

                                    default:
                                        overrideSceneId = scene3;
                                        break;
                                }

                                if (overrideSceneId != -1) {
                                    beginScene(overrideSceneId, 0);
                                }

                                break;
                            }

                            case 135: {
                                GameData.moneyScale = commandBytes[scriptPos++] & 0xFF;
                                break;
                            }

                            case 136: {
                                short objectId = readShortLE(commandBytes, scriptPos);
                                scriptPos += 2;

                                final int objectIndex = GameEngine.searchObject(objectId, 0, GameEngine.objectCount - 1);
                                final short[] e = GameEngine.points[objectIndex];

                                e[7] |= 1;
                                break;
                            }

                            case 137: {
                                final int key = commandBytes[scriptPos++] & 0xFF;
                                final int val = commandBytes[scriptPos++] & 0xFF;
                                duelParams[key] = (byte) val;
                                break;
                            }

                            case 138: {
                                scriptPos = readSpriteSetup(scriptPos);
                                break;
                            }

                            case 139: {
                                short sceneToStart = readShortLE(commandBytes, scriptPos);
                                scriptPos += 2;
                                short minutes = readShortLE(commandBytes, scriptPos);
                                scriptPos += 2;
                                int confirmFlag = commandBytes[scriptPos++] & 0xFF;

                                // Only the first such command is recorded, while scheduledSceneLevel is
                                // still -1. For example, a count of 5 stores 5 * 60 * 1000 / 60 =
                                // 5000.
                                if (scheduledSceneLevel == -1) {
                                    scheduledSceneLevel = currentLevel;
                                    scheduledSceneId = sceneToStart;
                                    scheduledSceneDelay = minutes * 60L * 1000L / 60L;
                                    scheduledSceneConfirm = confirmFlag != 0;
                                }

                                break;
                            }

                            case 140: {
                                GameEngine.inputLocked = true;
                                break;
                            }

                            case 141: {
                                GameEngine.inputLocked = false;
                                break;
                            }

                            case 142: {
                                hideOffViewMarkers = readByte(commandBytes, scriptPos++) == 1;
                                break;
                            }

                            case 143: {
                                // The actor byte is peeked without advancing, so readSpriteSetup
                                // starts at that same byte. The skip branch assumes the setup
                                // block spans 6 bytes from there.
                                final int actorId = commandBytes[scriptPos] & 0xFF;
                                final GameData actor = GameEngine.getUnit(actorId);
                                if (actor.attributes[0] == 0) {
                                    scriptPos = readSpriteSetup(scriptPos);
                                } else {
                                    scriptPos += 6;
                                }
                                break;
                            }

                            case 144: {
                                final int actorId = commandBytes[scriptPos] & 0xFF;
                                final GameData actor = GameEngine.getUnit(actorId);
                                if (actor.attributes[0] == 1) {
                                    scriptPos = readSpriteSetup(scriptPos);
                                } else {
                                    scriptPos += 6;
                                }
                                break;
                            }

                            case 145: {
                                // Sets unlock bits 0 to 8 together.
                                for (int i2 = 0; i2 < 9; i2++) {
                                    GameData.unlockedRooms |= (1L << i2);
                                }

                                break;
                            }

                            case 147: {
                                short messageId = readShortLE(commandBytes, scriptPos);
                                scriptPos += 2;

                                if (!muted) {
                                    queueTypedMessage(745, textFor(messageId), // message
                                        null, // target entry
                                        -1);
                                }

                                break;
                            }

                            case 149: {
                                GameEngine.sceneFlag = false;
                                break;
                            }

                            case 150: {
                                short minutes = readShortLE(commandBytes, scriptPos);
                                scriptPos += 2;

                                // Adds count * 60 * 1000 / 60 to gameTime. For example, 2 adds
                                // 2000.
                                GameEngine.gameTime += minutes * 60L * 1000L / 60L;
                                break;
                            }

                            case 151: {
                                int actorId = readByte(commandBytes, scriptPos++) & 0xFF;
                                int variant = readByte(commandBytes, scriptPos++) & 0xFF;

                                GameEngine.getUnit(actorId).variant = variant;
                                break;
                            }

                            case 152: {
                                if (Config.bonusEnabled) {
                                    nextState = 107;
                                }
                                break;
                            }

                            case 153: {
                                // A zero byte clears the whole 132 by 176 area to black and resets
                                // the clip. Any other value does nothing.
                                if (readByte(commandBytes, scriptPos++) == 0) {
                                    graphics.setColor(0);
                                    graphics.setClip(0, 0, 132, 176);
                                    graphics.fillRect(0, 0, 132, 176);
                                }

                                break;
                            }

                            case 154: {
                                final byte room = readByte(commandBytes, scriptPos++);
                                final byte known = readByte(commandBytes, scriptPos++);

                                if (known == 0) {
                                    GameData.knownRooms &= ~(1L << room);
                                } else {
                                    GameData.knownRooms |= (1L << room);
                                }
                                break;
                            }

                            case 155: {
                                short messageId = readShortLE(commandBytes, scriptPos); // message ID
                                scriptPos += 2;

                                if (!muted && Config.bonusEnabled) {
                                    queueTypedMessage(745, textFor(messageId), // message
                                        null, // target entry
                                        -1);
                                }

                                break;
                            }

                            // An unknown code consumes no argument bytes, so any bytes after it
                            // are read as the next command codes.
                            default:
                                break;
                        }
                    }

                    // Steps are cleared before the look-ahead below, so a record with nothing to
                    // slide toward leaves the entry still.
                    opDX[opIndex] = 0;
                    opDY[opIndex] = 0;

                    opPrevPos[opIndex] = opPos[opIndex];

                    // Reaching opEnd finishes the entry and stops its actor's moving state.
                    // Otherwise opPos now points at the next record's tick field.
                    if (scriptPos >= opEnd[opIndex]) {
                        opPos[opIndex] = -1;

                        if (actorObjects[opIndex] != null) {
                            actorObjects[opIndex].moving = false;
                        }
                    } else {
                        opPos[opIndex] = scriptPos; // pointer to the next waiting command amount

                        int currentTick = opTicks[opIndex];
                        short newTick = readShortLE(commandBytes, scriptPos);

                        final int entryOffset = scriptPos;

                        short nextX;
                        short nextY;
                        int slideToX;
                        int slideToY;

                        switch (opType[opIndex]) {
                            case 1: // slide camera
                            {
                                // While the camera follows a sprite (followIndex >= 0, set by
                                // command 13), slides are planned only for a record at tick 0 with
                                // no commands. Commands 11 and 12 reset followIndex to -1, which
                                // re-enables sliding.
                                if ((followIndex >= 0) && ((currentTick != 0) || (cmdCount != 0))) {
                                    break;
                                }

                                // Looks ahead into the next record. Its first command code sits at
                                // offset 3, after the 2 tick bytes and the count byte, and that
                                // command's two shorts sit at offsets 4 and 6. A slide is planned
                                // only when that next command is a camera jump (11 or 12) with a
                                // non-negative Y argument.
                                if (((commandBytes[entryOffset + 3] == 11) || (commandBytes[entryOffset + 3] == 12))
                                    && (readShortLE(commandBytes, entryOffset + 6) >= 0)) {
                                    nextX = readShortLE(commandBytes, entryOffset + 4);

                                    if (nextX < 0) // an object index to snap to
                                    {
                                        final int id = GameEngine.findObject(-nextX);
                                        final short[] e = GameEngine.points[id];

                                        // The targets are scaled by 256 so the slide runs in fixed
                                        // point with 8 fractional bits. camX and camY are reloaded
                                        // from the current camera in the same scale before the
                                        // step is worked out.
                                        slideToX = e[2] << 8;
                                        slideToY = e[3] << 8;
                                    } else {
                                        slideToX = nextX << 8;
                                        slideToY = readShortLE(commandBytes, entryOffset + 6) << 8;
                                    }

                                    final int ticks = newTick - currentTick;

                                    camX = GameEngine.cameraX << 8;
                                    camY = GameEngine.cameraY << 8;

                                    if (commandBytes[entryOffset + 3] == 11) {
                                        // The per-tick step is the distance in 1/256 pixel units
                                        // divided by the ticks left. For example, a camera at 100
                                        // moving to 160 over 20 ticks gets (40960 - 25600) / 20 =
                                        // 768, which is 3 pixels per tick. Integer division can
                                        // leave a small remainder. The jump command snaps to the
                                        // exact target when its tick arrives.
                                        opDX[opIndex] = (slideToX - camX) / ticks;
                                        opDY[opIndex] = (slideToY - camY) / ticks;
                                    } else {
                                        // As the jump does: plain coordinates are centred (in
                                        // the 8.8 scale here), an object's point is kept.
                                        if (nextX >= 0) {
                                            slideToX -= 66 << 8;
                                            slideToY -= 70 << 8;
                                        }

                                        opDX[opIndex] = (slideToX - camX) / ticks;
                                        opDY[opIndex] = (slideToY - camY) / ticks;
                                    }

                                } else {
                                    opDX[opIndex] = 0;
                                    opDY[opIndex] = 0;
                                }

                                break;
                            }

                            case 2: // slide actor
                            {
                                if (commandBytes[entryOffset + 3] == 21) {
                                    nextX = readShortLE(commandBytes, entryOffset + 4);
                                    nextY = readShortLE(commandBytes, entryOffset + 6);

                                    if (actorObjects[opIndex] == null) {
                                        // With no actor object, the sprite is stepped in its own
                                        // position units, which command 21 stores scaled by 256.
                                        // With an object, the step is in world units from
                                        // toWorldCoords, matching the object's position array.
                                        opDX[opIndex] = ((nextX << 8) - actorSprites[opIndex].posX) / (newTick - currentTick);
                                        opDY[opIndex] = ((nextY << 8) - actorSprites[opIndex].posY) / (newTick - currentTick);
                                    } else {
                                        GameEngine.toWorldCoords(nextX, nextY, tempXY);

                                        opDX[opIndex] = (tempXY[0] - actorObjects[opIndex].position[0]) / (newTick - currentTick);
                                        opDY[opIndex] = (tempXY[1] - actorObjects[opIndex].position[1]) / (newTick - currentTick);

                                        // A zero step leaves moving unset, so an actor that does
                                        // not travel is not marked as moving.
                                        if ((opDX[opIndex] == 0) && (opDY[opIndex] == 0)) {
                                            break;
                                        }

                                        actorObjects[opIndex].moving = true;
                                    }
                                }

                                break;
                            }
                        }
                    }

                    // On a tick where commands run, no per-tick stepping is applied. Movement
                    // planned above starts on the following tick.
                    continue;
                }

                // Bit 0 of opFlags enables stepping between records. Without it, a planned slide
                // leaves the camera or actor still until the next jump.
                if ((opFlags[opIndex] & 1) != 0) {
                    switch (opType[opIndex]) {
                        case 1: {
                            if ((opDX[opIndex] == 0) && (opDY[opIndex] == 0)) {
                                break;
                            }

                            // Uses the same -10000 values that commands 11 and 12 write whenever
                            // they move the camera.
                            GameEngine.prevCameraX = -10000;
                            GameEngine.prevCameraY = -10000;

                            camX += opDX[opIndex];
                            camY += opDY[opIndex];

                            // Only the whole-pixel part reaches the engine camera. The fraction
                            // stays in camX and camY, so slow slides still move over several
                            // ticks.
                            GameEngine.cameraX = camX >> 8;
                            GameEngine.cameraY = camY >> 8;

                            break;
                        }

                        case 2: {
                            actorSprites[opIndex].posX += opDX[opIndex];
                            actorSprites[opIndex].posY += opDY[opIndex];

                            if (actorObjects[opIndex] != null) {
                                int adjustedX = actorObjects[opIndex].position[0] + opDX[opIndex];
                                int adjustedY = actorObjects[opIndex].position[1] + opDY[opIndex];

                                actorObjects[opIndex].setPosition(adjustedX, adjustedY);
                            }

                            break;
                        }
                    }
                }
            }

            if (sceneFinished != 0) {
                finishScene();
            }
        } else {
            // Mode 1 is dismissed only by select. Mode 2 is also dismissed by any of the listed
            // key slots being held. Dismissing resets both values so the script resumes on the
            // next call.
            if (((pauseMode == 1) && selectPressed)
                || ((pauseMode == 2) && (selectPressed || (keyState[3] > 0) || (keyState[4] > 0)
                || (keyState[1] > 0)
                || (keyState[2] > 0) || (keyState[7] > 0) || (keyState[8] > 0)
                || (keyState[9] > 0) || (keyState[10] > 0)))) {
                pauseMode = 0;
                pauseTicks = -1;
            }

            if (pauseTicks >= 0) {
                // Counts down a timed pause. A count of 3 gives the ticks 3, 2, 1, 0. On the 0
                // tick the mode is cleared and the count drops to -1, so the script runs again on
                // the following call.
                if (pauseTicks-- == 0) {
                    pauseMode = 0;
                }
            }
        }
    }


	/**
	 * Reads six bytes: target, action, x, y, program, angle. The value 255 leaves a field
	 * unchanged, and action 254 despawns the target instead. Returns the offset just past the
	 * record.
	 */
	private static int readSpriteSetup(int offset) {
		int targetId = commandBytes[offset++] & 0xFF;
		int flags = commandBytes[offset++] & 0xFF;
		int x = commandBytes[offset++] & 0xFF;
		int y = commandBytes[offset++] & 0xFF;
		int programId = commandBytes[offset++] & 0xFF;
		int angle = commandBytes[offset++] & 0xFF;
		GameData target = GameEngine.getUnit(targetId);
		if (x != 255) {
			target.attributes[8] = x;
		}
		if (y != 255) {
			target.attributes[9] = y;
		}
		if (programId != 255) {
			target.attributes[4] = programId;
		}
		if (angle != 255) {
			target.attributes[5] = angle;
		}
		if (flags == 254) {
			GameData.despawn(target);
		} else {
			target.applyOutfit(flags);
		}
		return offset;
	}

	private static byte readByte(byte[] source, int offset) {
		return source[offset];
	}

	/**
	 * Little-endian: bytes 0x34, 0x12 give 0x1234; the cast makes values of 0x8000 and up
	 * negative.
	 */
	private static short readShortLE(byte[] source, int offset) {
		return (short) ((source[offset++] & 0xFF) | ((source[offset] & 0xFF) << 8));
	}

	private static int readIntLE(byte[] source, int offset) {
		int value =
			(source[offset++] & 0xFF)
				| ((source[offset++] & 0xFF) << 8)
				| ((source[offset++] & 0xFF) << 16)
				| ((source[offset++] & 0xFF) << 24);
		return value;
	}

	/**
	 * Negative ids come from the general string table, e.g. -1 gives 1130.
	 */
	private static String textFor(int resourceId) {
		if (resourceId < 0) {
			return GloftLVNI.getString(1129 - resourceId);
		}
		return GloftLVNI.getScriptString(resourceId);
	}

	static void paintHud(Graphics g) {
		if (screenId == 19) return;
		// Bits: 1 level name, 2 play time, 4 value of attribute 42, 0x78 soft keys. Each bit is
		// cleared once its part is drawn.
		if (dirtyMask == 0) return;
		g.setClip(0, 0, 132, 176);
		if (screenId == 16) {
			g.setColor(0x000000);
			g.fillRect(0, 9, 132, 11);
		}
		if (!scenePlaying) {
			if (dirtyMask == 0) return;
			if ((dirtyMask & 1) != 0) {
				g.setColor(0x000000);
				g.fillRect(0, 0, 96, 10);
				String s;
				s = GloftLVNI.getString(185 + currentLevel);
				font.computeTextSize(s);
				// A name wider than 96 pixels scrolls, so bit 1 stays set and it redraws every
				// frame.
				if (Animation.textWidth > 96) {
					font.drawScrollingString(g, s, 0, 0, Graphics.TOP | Graphics.LEFT, -1, 96, 0, 0, 96, 10, blinkTicks * 10L);
				} else {
					font.drawText(g, GloftLVNI.getString(185 + currentLevel), 2, 4, Graphics.TOP | Graphics.LEFT, 0);
					dirtyMask &= ~1;
				}
			}
			if ((dirtyMask & 4) != 0) {
				g.setColor(0x000000);
				g.fillRect(96, 10, 36, 10);
				String s;
				GloftLVNI.textParam = String.valueOf(units[0].attributes[42]);
				s = GloftLVNI.getString(1127);
				font.drawText(g, s, 131, 13, Graphics.TOP | Graphics.RIGHT, 0);
				dirtyMask &= ~4;
			}
			if ((dirtyMask & 0x78) != 0) {
				g.setClip(0, 0, 132, 176);
				g.setColor(0x000000);
				g.fillRect(0, 162, 132, 14);
				g.setColor(0x000000);
				g.fillRect(0, 161, 132, 1);
				paintSoftKeys(g);
				dirtyMask &= ~0x78;
			}
			if (screenId == 88 || screenId == 89 || screenId == 97) {
				dirtyMask &= ~2;
			}
			if ((dirtyMask & 2) != 0) {
				g.setClip(0, 0, 132, 176);
				g.setColor(0x000000);
				g.fillRect(96, 0, 36, 10);
				String s = GameEngine.formatTime(GameEngine.gameTime / 1000L * 60L, false);
				font.drawText(g, s, 131, 4, Graphics.TOP | Graphics.RIGHT, 0);
				dirtyMask &= ~2;
			}
		}
		if (screenId == 32 || screenId == 72 || screenId == 74) return;
		paintMessageQueue(g);
	}

	private static void clearBars() {
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, 132, 176);
		graphics.fillRect(0, 0, 132, 20);
		graphics.fillRect(0, 161, 132, 15);
	}

	public static void paintSoftKeys(Graphics g) {
		// The actor's animation is switched for drawing the soft keys and then put back.
		Actor softKeys = widgets[8];
		int savedAnim = softKeys.currentAnim;
		softKeys.setAnimation(25, false);
		g.fillRect(0, 166, 132, 10);
		drawEntry(g, 2, 0xFF, 0xFF, 2, 174);
		drawEntry(g, 1, 0, 0, 2, 170);
		drawEntry(g, 3, 0xFF, 0xFF, 130, 174);
		drawEntry(g, 4, 0, 0xFF, 130, 170);
		softKeys.currentAnim = savedAnim;
	}

	private static void drawSoftKeyLabels(int idLeft, int idRight) {
		if (idLeft >= 0) {
			font.drawText(graphics, GloftLVNI.getString(idLeft), 2, 170, Graphics.TOP | Graphics.LEFT, 0);
		}
		if (idRight >= 0) {
			font.drawText(graphics, GloftLVNI.getString(idRight), 130, 170, Graphics.TOP | Graphics.RIGHT, 0);
		}
	}

	/**
	 * Appends a message at the tail of the eight-slot ring. One slot always stays empty so a full
	 * queue (tail one behind head) can be told from an empty one (tail equal to head). So at most
	 * seven messages wait, and further calls are dropped silently, though the bars are still
	 * cleared.
	 */
	public static void queueMessage(String text, int y, GameData unit, int portraitAnim, boolean compact, boolean centered) {
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 132, 20);
		graphics.fillRect(0, 159, 132, 17);
		int next = messageTail == 7 ? 0 : messageTail + 1;
		if (messageHead == next) return;
		selectedChoice = 0;
		messageBlocking = true;
		// Code 43 is '+', which marks choice entries; choice text is wrapped at 129 or 92 instead
		// of 117 or 102.
		if (text.indexOf(43) != -1) {
			messageTexts[messageTail] = GameData.wrapText(text, compact ? 129 : 92);
		} else {
			messageTexts[messageTail] = GameData.wrapText(text, compact ? 117 : 102);
		}
		messageIcons[messageTail] = unit;
		messageAnims[messageTail] = portraitAnim;
		// Box position and style are only taken when the queue was empty. Later messages reuse the
		// open box. Half height -1 makes the next paint lay the text out again.
		if (messageTail == messageHead) {
			alphaLevels[0] = y;
			alphaLevels[3] = -1;
			alphaLevels[7] = 30;
			messageCompact = compact;
			messageCentered = centered;
		}
		messageTail = next;
	}

	public static void queueTypedMessage(int titleId, String text, GameData unit, int portraitAnim) {
		messageTitleId = titleId;
		queueMessage(text, 100, unit, portraitAnim, true, false);
	}

	/**
	 * Returns true when nothing is queued or the last message was just dismissed, otherwise false.
	 */
	private static boolean paintMessageQueue(Graphics g) {
		if (messageTail == messageHead) return true;
		int textX;
		if (!messageCompact) {
			textX = 24;
		} else {
			textX = 7;
		}
		int boxLines;
		// The target size is taken over every queued message, so the box keeps one size while the
		// queue drains.
		if (alphaLevels[3] < 0) {
			boxLines = 0;
			for (int i = messageHead == 7 ? 0 : messageHead + 1; i != messageTail; i = i == 7 ? 0 : i + 1) {
				layoutText(messageTexts[i]);
				if (maxPageLines > boxLines) boxLines = maxPageLines;
			}
			alphaLevels[1] = layoutText(messageTexts[messageHead]);
			if (maxPageLines > boxLines) {
				boxLines = maxPageLines;
			}
			// Page height in lines to half height in pixels, e.g. 3 lines: ((24 - 1) >> 1) + 5 =
			// 16.
			alphaLevels[4] = (((boxLines << 3) - 1) >> 1) + 5;
			alphaLevels[5] = 0;
			alphaLevels[6] = findLineEnd(messageTexts[messageHead], alphaLevels[5], Math.min(alphaLevels[1], boxLines));
			alphaLevels[3] = alphaLevels[4];
			boolean hasChoices = false;
			String s = messageTexts[messageHead].substring(alphaLevels[5] > 0 ? lineBreaks[alphaLevels[5] - 1] + 1 : 0, lineBreaks[alphaLevels[6]]);
			if (s.indexOf(43) != -1) hasChoices = true;
			// Pages holding choices start two pixels taller per choice.
			if (hasChoices) {
				alphaLevels[3] += choiceCount << 1;
			}
			if (messageCompact) GameData.uiFlags &= ~0x100;
		}
		g.setClip(0, 0, 132, 176);
		int textOffset = 9;
		if (!messageCompact) {
			g.setColor(16777215);
			g.fillRect(0, alphaLevels[0] - 5 - alphaLevels[3], 132, (alphaLevels[3] << 1) + 10 - 1);
			g.setColor(3913727);
			g.fillRect(0, alphaLevels[0] + alphaLevels[3], 132, 3);
			g.setColor(0x000000);
			g.drawLine(0, alphaLevels[0] - 5 - alphaLevels[3], 132, alphaLevels[0] - 5 - alphaLevels[3]);
			g.drawLine(0, alphaLevels[0] - 1 - alphaLevels[3], 132, alphaLevels[0] - 1 - alphaLevels[3]);
			g.drawLine(0, alphaLevels[0] + alphaLevels[3] - 1, 132, alphaLevels[0] + alphaLevels[3] - 1);
			g.drawLine(0, alphaLevels[0] + 5 - 1 - 1 + alphaLevels[3], 132, alphaLevels[0] + 5 - 1 - 1 + alphaLevels[3]);
		} else {
			int titleHeight = 14;
			int y0 = alphaLevels[0] - alphaLevels[3] - titleHeight;
			GameData.drawBox(g, 4, y0, 132 - 9, (alphaLevels[3] << 1) + titleHeight, 13034751, 0x000000, 0);
			g.setColor(7029234);
			g.fillRect(5, y0 + 1, 132 - 11, 13);
			g.setColor(0x000000);
			g.drawLine(4, y0 + 15 - 1, 132 - 5, y0 + 15 - 1);
			font.drawText(g, GloftLVNI.getString(messageTitleId), 66, y0 + 2 + 7 - 3, Graphics.TOP | Graphics.HCENTER, 0x000000);
		}
		if (messageIcons[messageHead] != null) {
			int iconLeft = 0;
			int iconY = 0;
			if (!messageCompact) {
				iconLeft = 6;
				iconY = alphaLevels[0] - 5 - alphaLevels[3] + (10 + (alphaLevels[3] << 1) - 1) + 5;
				g.setColor(8871679);
				g.fillRect(0, alphaLevels[0] - 5 + 1 - alphaLevels[3], 132, 3);
				g.fillRect(7, iconY, 0, 0);
			} else {
				iconLeft = 3 + 24;
				iconY = alphaLevels[0] - alphaLevels[3] + 1 - 5 + 7;
			}
			GameData icon = messageIcons[messageHead];
			int anim = messageAnims[messageHead];
			int iconX = iconLeft + 1;
			if (icon != null) {
				Actor base = sprites[icon.spriteData[5]];
				// Reuse the portrait copy while the same unit is speaking
				if (portraitUnit != icon) {
					portraitUnit = icon;
					messageSprite = new Actor(base);
				}
				messageSprite.animation.setPalette(icon.spriteData[15]);
				Animation.selectPalette(icon.attributes[3]);
				messageSprite.frame = 0;
				if (anim == -1) {
					messageSprite.currentAnim = base.currentAnim;
				} else {
					messageSprite.currentAnim = anim;
				}
				messageSprite.posX = iconX;
				messageSprite.posY = iconY;
				int[] bounds = messageSprite.getBounds();
				int top = iconY + (bounds[1] >> 8) + 27;
				int bottom = iconY - 36 + 27;
				g.setClip(iconX + (bounds[0] >> 8), iconY + (bounds[1] >> 8), 24, bottom - top + 27);
				messageSprite.drawAt(g, iconX, iconY, messageSprite.currentAnim);
				messageSprite.update();
			}
			g.setClip(0, 0, 132, 176);
		} else if (!messageCompact) {
			g.setColor(8871679);
			g.fillRect(0, alphaLevels[0] - 5 + 1 - alphaLevels[3], 132, 3);
		}
		// The box opens by 6 pixels per frame up to the target half height before any text is
		// drawn.
		if (alphaLevels[3] < alphaLevels[4]) {
			alphaLevels[3] = Math.min(alphaLevels[3] + 6, alphaLevels[4]);
		} else {
			// The more-text marker appears only after the delay counter reaches zero, i.e. 30
			// frames after queueing or advancing.
			if (alphaLevels[7] <= 0) {
				int xTri = 123;
				int yTri = -1;
				if (messageCompact) {
					xTri = 122 - 4;
					yTri = 0;
				}
				widgets[26].drawAt(g, xTri, alphaLevels[0] + alphaLevels[3] - yTri, 0);
				widgets[26].update();
			} else {
				alphaLevels[7]--;
			}
			boolean hasChoices = false;
			int savedSpacing = 0;
			String s = messageTexts[messageHead].substring(alphaLevels[5] > 0 ? lineBreaks[alphaLevels[5] - 1] + 1 : 0, lineBreaks[alphaLevels[6]]);
			if (s.indexOf(43) != -1) hasChoices = true;
			// Choice pages get two extra pixels of line spacing; the old value is put back after
			// drawing.
			if (hasChoices) {
				savedSpacing = font.getLineSpacing();
				font.setLineSpacing(savedSpacing + 2);
			}
			if (messageCentered) {
				font.drawText(g, messageTexts[messageHead].substring(alphaLevels[5] > 0 ? lineBreaks[alphaLevels[5] - 1] + 1 : 0, lineBreaks[alphaLevels[6]]), 66, alphaLevels[0] - alphaLevels[3] + textOffset - 4, Graphics.TOP | Graphics.HCENTER, 1);
			} else {
				font.drawText(g, messageTexts[messageHead].substring(alphaLevels[5] > 0 ? lineBreaks[alphaLevels[5] - 1] + 1 : 0, lineBreaks[alphaLevels[6]]), textX, alphaLevels[0] - alphaLevels[3] + textOffset - 4, Graphics.TOP | Graphics.LEFT, 1);
			}
			if (hasChoices) {
				font.setLineSpacing(savedSpacing);
			}
			if (choiceCount > 0 && selectionStart >= alphaLevels[5] && selectionStart < alphaLevels[6]) {
				// Row of the highlighted choice: its entry index plus the extra lines of every
				// earlier multi-line entry, counted from the first choice line.
				int choiceRow = selectionStart + selectedChoice;
				int rowHeight = font.getLineSpacing() + 7;
				for (int i = 0; i < selectedChoice; i++) {
					choiceRow += linesPerEntry[i] - 1;
				}
				int rowY = alphaLevels[0] - alphaLevels[3] - 4 + textOffset + (choiceRow - alphaLevels[5]) * (rowHeight + 2);
				g.setColor(3913727);
				g.fillRect(textX - 6, rowY - 1 - 2, 132 - (textX << 1) + 12, linesPerEntry[selectedChoice] * rowHeight + 2 + (linesPerEntry[selectedChoice] - 1 << 1));
				for (int i = 0; i < linesPerEntry[selectedChoice]; i++) {
					String line = messageTexts[messageHead].substring(choiceRow + i > 0 ? lineBreaks[choiceRow + i - 1] + 1 : 0, lineBreaks[choiceRow + i]);
					font.drawText(g, line, 66, rowY + i * (rowHeight + 2), Graphics.TOP | Graphics.HCENTER, 0);
				}
				// A key is consumed by zeroing its state. Up and down wrap around the choice list.
				if (keyState[1] < 0) {
					keyState[1] = 0;
					selectedChoice--;
					if (selectedChoice < 0) {
						selectedChoice = choiceCount - 1;
					}
				}
				if (keyState[2] < 0) {
					keyState[2] = 0;
					selectedChoice++;
					if (selectedChoice >= choiceCount) {
						selectedChoice = 0;
					}
				}
			}
		}
		// Select is accepted once the counter is at 27 or less, at least three frames after the
		// page appeared. Each accepted press restarts it at 30.
		if (alphaLevels[7] <= 25 + 2 && selectPressed) {
			alphaLevels[7] = 30;
			// On the last page the head message is popped; otherwise the next page starts after
			// the current last line.
			if (selectPressed && alphaLevels[6] == alphaLevels[1] - 1) {
				if (screenId != 97 && screenId != 101) {
					GameEngine.drawRoomLayer(g, false, true);
				}
				messageTexts[messageHead] = null;
				messageHead = messageHead == 7 ? 0 : messageHead + 1;
				selectPressed = false;
				if (messageHead == messageTail) {
					messageBlocking = false;
					frameDirty = true;
					return true;
				}
				alphaLevels[1] = layoutText(messageTexts[messageHead]);
				alphaLevels[5] = 0;
				alphaLevels[6] = findLineEnd(messageTexts[messageHead], alphaLevels[5], Math.min(alphaLevels[1], maxPageLines));
			} else if (alphaLevels[6] < alphaLevels[1] - 1) {
				int linesLeft = alphaLevels[1] - 1 - alphaLevels[6];
				int pageLines = Math.min(linesLeft, maxPageLines);
				alphaLevels[5] = alphaLevels[6] + 1;
				alphaLevels[6] = findLineEnd(messageTexts[messageHead], alphaLevels[5], pageLines);
			}
		}
		return false;
	}

	/**
	 * Returns the index of the last line of a page. It moves forward at most maxLines - 1 lines
	 * and stops early at a ';' break, e.g. start 0, maxLines 3: ends at line 2 or at the first
	 * ';'.
	 */
	private static int findLineEnd(String text, int firstLine, int maxLines) {
		int line = firstLine;
		maxLines--;
		int lastLine = line + maxLines;
		while (line < lastLine) {
			if (text.charAt(lineBreaks[line]) == ';') {
				break;
			}
			line++;
		}
		return line;
	}

	/**
	 * Fills lineBreaks with the position of every '\n' and ';', then the text length, and returns
	 * how many entries there are. maxPageLines becomes the line count of the longest ';'-separated
	 * page. It also counts '+' choices, the lines in each, and the first choice line.
	 */
	private static int layoutText(String s) {
		maxPageLines = 0;
		choiceCount = 0;
		selectionStart = -1;
		int pageLines = 0;
		int c = 0;
		int slen = s.length();
		int i = -1;
		do {
			i = s.indexOf("+", i + 1);
			if (i != -1) choiceCount++;
		} while (i != -1);
		if (choiceCount > 0) linesPerEntry = new int[choiceCount];
		int choiceIndex = -1;
		for (int pos = 0; pos < slen; pos++) {
			if (s.charAt(pos) == '\n') {
				lineBreaks[c++] = (short) pos;
				pageLines++;
				if (choiceIndex > -1 && s.charAt(pos + 1) != '+') linesPerEntry[choiceIndex]++;
			} else if (s.charAt(pos) == ';') {
				lineBreaks[c++] = (short) pos;
				if (pageLines >= maxPageLines) {
					maxPageLines = pageLines + 1;
				}
				pageLines = 0;
			}
			// A choice starts at a '+' at the front of the text or right after the current
			// character.
			if (pos == 0 && s.charAt(pos) == '+' || pos < slen - 1 && s.charAt(pos + 1) == '+') {
				if (selectionStart == -1) selectionStart = c;
				choiceIndex++;
				linesPerEntry[choiceIndex] = 1;
			}
		}
		lineBreaks[c++] = (short) slen;
		if (pageLines >= maxPageLines) {
			maxPageLines = pageLines + 1;
		}
		return c;
	}

	public static void paintSelector(Graphics g, int x, int y, boolean hidePointer, int anim) {
		boolean unclipped = false;
		if (screenState == 15 && screenId == 30) unclipped = true;
		if (selectorDelay == 0) {
			if (canShowSelector()) {
				if (!unclipped) {
					// For animation 105 the pointer is kept at y 51 or below, inside the area under
					// the top bar.
					if (anim == 105) if (y < 51) y = 51;
					g.setClip(0, 20, 132, 140);
				}
				if (!hidePointer) {
					widgets[21].drawAt(g, x, y, anim);
					widgets[21].update();
				}
				if (anim == 105) g.clipRect(x - 11, y - 42, 21, 51);
				g.setClip(0, 0, 132, 176);
			}
		}
		frameDirty = true;
	}

	public static void paintOverlay(Graphics g, int x, int y) {
		g.setClip(0, 20, 132, 141);
		widgets[23].drawAt(g, x, y, 0);
		widgets[23].update();
	}

	private static boolean canShowSelector() {
		int s = screenId;
		// No selector on other screens unless the state is 15, nor while messages are shown
		// (messageBlocking) or state 16 is pending.
		if (s != 0 && s != 92 && screenState != 15) return false;
		if (messageBlocking) return false;
		if (nextState == 16) return false;
		return true;
	}

	static void setFocusTarget(int objectType, int offsetX, int offsetY, int selectedSlot) {
		focusTarget[0] = -1;
		focusTarget[1] = -1;
		// A negative type only clears the target; the cursor slot is still stored.
		if (objectType < 0) {
		} else {
			short[] entity;
			int index = GameEngine.searchObject(objectType, 0, GameEngine.objectCount - 1);
			entity = GameEngine.points[index];
			if (GameEngine.isActorObject(entity[0])) {
				focusTarget[0] = (short) index;
				focusTarget[1] = 1;
				Actor actor = GameEngine.actors[index];
				int[] pos = actor.getBounds();
				// Bounds are in 1/256 pixel, so (left + right) >> 9 is the centre x in pixels.
				focusTarget[5] = (short) (GameEngine.cameraX + (pos[2] + pos[0] >> 9) + offsetX);
				focusTarget[6] = (short) (GameEngine.cameraY + (pos[1] >> 8) + offsetY);
			} else if (GameEngine.isUnitObject(entity[0])) {
				GameData unit = GameEngine.getUnit(objectType);
				focusTarget[0] = (short) unit.index;
				focusTarget[1] = 0;
				int[] pos = {
					0,
					0
				};
				GameEngine.toScreen(unit.position[0], unit.position[1], pos);
				focusTarget[5] = (short) (pos[0] + offsetX);
				// The marker sits 35 pixels above the unit's tile point.
				focusTarget[6] = (short) (pos[1] - 30 - 5 + offsetY);
			} else {
				focusTarget[0] = (short) index;
				focusTarget[1] = 2;
				focusTarget[5] = (short) (entity[2] + 7 + 7 + offsetX);
				focusTarget[6] = (short) (entity[3] - 7 - 14 + offsetY);
			}
			focusTarget[7] = (short) offsetX;
			focusTarget[8] = (short) offsetY;
			focusTarget[2] = (short) currentLevel;
			frameDirty = true;
		}
		focusTarget[4] = (short) selectedSlot;
	}

	public static void changeMoney(int amount, boolean inFives, boolean tiered) {
		if (inFives) {
			int factor = 1;
			if (tiered) {
				int magnitude = amount;
				if (magnitude < 0) magnitude = -magnitude;
				// A tiered amount of magnitude up to 49 is multiplied by 5, a larger one by 10.
				if (magnitude <= 49) factor = 5;
				else factor = 10;
			} else {
				factor = 5;
			}
			amount *= factor;
		}
		// The scale is applied once and then reset to 64, e.g. amount 20 at scale 64 stays 20,
		// spread in steps of 20 / 7 = 2.
		pendingMoney = amount * GameData.moneyScale / 64;
		GameData.moneyScale = 64;
		pendingStep = pendingMoney / 7;
		// Amounts under 7 would give a zero step, so the whole amount is used as one step.
		if (pendingStep == 0) pendingStep = pendingMoney;
	}

	private static void paintBlinkingText() {
		graphics.setClip(0, 132 + 12, 132, 14);
		graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		// The prompt shows for 6 of every 12 ticks, drawn one pixel down-right with style 1 under
		// the main text.
		if (blinkTicks % 12L < 6) {
			font.drawText(graphics, GloftLVNI.getString(28), 66 + 1, 151 + 1, Graphics.TOP | Graphics.HCENTER, 1);
			font.drawText(graphics, GloftLVNI.getString(28), 66, 151, Graphics.TOP | Graphics.HCENTER, 0);
		}
	}

	public static void dispatchAction(int action, int value) {
		// Only command 2 reads arg1, which is -1 here.
		dispatchCommand(action, value, -1);
	}

	public static void dispatchCommand(int command, int arg0, int arg1) {
		switch (command) {
		case 0:
			GameEngine.cancelAction();
			break;
		case 1:
			GameEngine.startAction(arg0, 0, false);
			break;
		case 2:
			GameEngine.startAction(arg1, 2, false);
			break;
		case 4:
			GameEngine.selectAction(arg0, 0);
			break;
		case 5:
			break;
		case 6:
			GameEngine.selectAction(arg0, 1);
			break;
		case 7:
			boolean b = false;
			if (GameEngine.selectedTarget != -1 && GameEngine.movesLeft > 0) {
				b = true;
			}
			GameEngine.startAction(arg0, 1, b);
			break;
		case 8:
			GameEngine.startAction(arg0, 1, false);
			break;
		case 10:
			break;
		}
	}


// === Key Input Handling ===
protected final void keyPressed(int keyCode) {
      int key;
      // A positive count means the key is already down, so platform key repeats are ignored here
      // and updateKeys counts the hold instead.
      if(keyStates[key = this.mapKey(keyCode)] > 0) {
         return;
      }

      // A negative count is a release that updateKeys has not consumed yet. Pressing again drops
      // that release and restarts the count at 1.
      if(keyStates[key] < 0) {
         keyStates[key] = 0;
      }

      // The count stops at 126, so both it and its negation fit in a byte.
      if(keyStates[key] < 126) {
         ++keyStates[key];
      }
   }

protected final void keyReleased(int keyCode) {
   int key;
   // a negative count marks the key as released
   if(keyStates[key = this.mapKey(keyCode)] > 0) {
      // The negated value keeps the hold length, so a key pressed and released between two frames
      // reads as -1.
      keyStates[key] = (byte)(-keyStates[key]);
   }

}

private int mapKey(int keyCode) {
   // This is cleared on every key event, so it reflects only the most recent one.
   fromGameAction = false;
   // Logical key 0 means unmapped. Codes -1, -21 and 21 go to slot 13, and -4, -22 and 22 go to
   // slot 14.
   if(keyCode != -1 && keyCode != -21 && keyCode != 21) {
      if(keyCode != -4 && keyCode != -22 && keyCode != 22) {
         // KEY_NUM5 is tested before Math.abs, so only the positive code reaches slot 5 here.
         // -53 goes through getGameAction.
         if(keyCode == KEY_NUM5) {
            return 5;
         } else {
            int code;
            // Math.abs makes negative variants of the digit codes land on the same slots.
            switch(code = Math.abs(keyCode)) {
            case KEY_POUND:
               return 12;
            case KEY_STAR:
               return 11;
            case KEY_NUM0:
               return 6;
            case KEY_NUM1:
               return 7;
            case KEY_NUM2:
               return 1;
            case KEY_NUM3:
               return 8;
            case KEY_NUM4:
               return 3;
            case KEY_NUM5:
            default:
               try {
                  // Game-action directions map to the same slots as keys 2, 8, 4 and 6, and FIRE
                  // maps to select. fromGameAction marks that the slot came from a game action.
                  code = this.getGameAction(keyCode);
                  switch(code) {
                  case UP:
                     fromGameAction = true;
                     return 1;
                  case LEFT:
                     fromGameAction = true;
                     return 3;
                  case 3:
                  case 4:
                  case 7:
                  default:
                     return 0;
                  case RIGHT:
                     fromGameAction = true;
                     return 4;
                  case DOWN:
                     fromGameAction = true;
                     return 2;
                  case FIRE:
                     fromGameAction = true;
                     return 5;
                  }
               } catch (Exception ignored) {
                  return 0;
               }
            case KEY_NUM6:
               return 4;
            case KEY_NUM7:
               return 9;
            case KEY_NUM8:
               return 2;
            case KEY_NUM9:
               return 10;
            }
         }
      } else {
         return 14;
      }
   } else {
      return 13;
   }
}

private static void updateKeys() {
   selectPressed = false;
   anyKeyHeld = false;
   // -1 is a press and release that both fell between two frames, so a quick tap of select still
   // counts.
   if (keyStates[5] == 1 || keyStates[5] == -1) {
      if (screenId == 32) {
         // selectOnPauseMenu is only rewritten when select registers, and it is true only if that happened
         // on screen 32.
         selectOnPauseMenu = true;
      } else {
         selectOnPauseMenu = false;
      }
      selectPressed = true;
   }

   for(int i = 0; i < 15; ++i) {
      // keyState is the snapshot game logic reads for this frame. keyStates keeps changing through
      // the key callbacks in between.
      keyState[i] = keyStates[i];
      if(keyStates[i] != 0) {
         if(keyStates[i] < 0) {
            keyStates[i] = 0;
         } else if(keyStates[i] < 126) {
            // This ends up true whenever at least one key is still held after this frame.
            anyKeyHeld = true;
            ++keyStates[i];
            if(i >= 13) {
               // Soft keys 13 and 14 never auto-repeat. After one positive frame their count is
               // negated, so the next snapshot reads them as released and the slot then returns to
               // 0.
               keyStates[i] = (byte)(-keyStates[i]);
            }
         }
      }
   }

}

static void clearKeys() {
   selectPressed = false;

   for(int i = 0; i < 15; ++i) {
      keyState[i] = 0;
      keyStates[i] = 0;
   }

}

private static void buildBorderImage() {
   // The image is built once and reused. borderImage must be set back to null to rebuild it with
   // new text.
   if(borderImage == null) {
      String text = GloftLVNI.getString(4);
      font.computeTextSize(text);
      // 8 pixels of padding on each side leave room for the six 1-pixel rings drawn below.
      int width = Animation.textWidth + 16;
      int height = Animation.textHeight + 16;
      Graphics g;
      (g = (borderImage = Image.createImage(width, height)).getGraphics()).setColor(3678400);
      g.fillRect(0, 0, width, height);
      g.setColor(35064);
      g.fillRect(1, 1, width - 2, height - 2);
      g.setColor(1632504);
      g.fillRect(2, 2, width - 4, height - 4);
      g.setColor(16316664);
      g.fillRect(3, 3, width - 6, height - 6);
      g.setColor(1632504);
      g.fillRect(4, 4, width - 8, height - 8);
      g.setColor(524296);
      g.fillRect(5, 5, width - 10, height - 10);
      g.setColor(8404931);
      g.fillRect(6, 6, width - 12, height - 12);
      // height - 12 - textHeight is always 4, so the text top lands at y 10. For example,
      // textHeight 10 gives height 26 and y = 8 + 2.
      font.drawText(g, text, width >> 1, 8 + (height - 12 - Animation.textHeight >> 1), Graphics.TOP | Graphics.HCENTER, 0);
   }

}

private static void drawSlidingBorder(Graphics g) {
   // Once the offset falls below minus the image height, the border is off screen and nothing more
   // is drawn.
   if(borderImage != null && borderOffsetY >= (byte)(-borderImage.getHeight())) {
      // While the step is positive the image stays fully shown and borderOffsetY works as a timer.
      // On reaching the image height it resets to 0 and the step flips, so the image slides up out
      // of view.
      if((borderOffsetY = (byte)(borderOffsetY + borderStep)) >= borderImage.getHeight()) {
         borderOffsetY = 0;
         borderStep = (byte)(-borderStep);
      }

      g.setClip(132 - borderImage.getWidth(), 0, borderImage.getWidth(), borderImage.getHeight());
      // The background is redrawn under the clip first to erase the border's previous position.
      g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      if(borderOffsetY >= 0) {
         g.drawImage(borderImage, 132 - borderImage.getWidth(), 0, 0);
      } else {
         g.drawImage(borderImage, 132 - borderImage.getWidth(), borderOffsetY, 0);
      }

      g.setClip(0, 0, 132, 176);
   }
}

static void drawEntry(Graphics g, int item, int centerHint, int rightHint, int x, int y) {
   int iconId = -1;
   int textId = -1;
   String text = null;
   // widgets[8].state chooses the layout. Inside screen state 15 this variable is reused as the
   // panel frame number.
   int menuState = widgets[8].currentAnim;
   int style = 0;
   int anchor;
   // A hint of 255 picks centred (17, HCENTER|TOP) ahead of right-aligned (24, RIGHT|TOP).
   // Otherwise the anchor is LEFT|TOP.
   if(centerHint == 255) {
      anchor = 17;
   } else if(rightHint == 255) {
      anchor = 24;
   } else {
      anchor = 20;
   }

   g.setClip(0, 0, 132, 176);
   if(menuState == 25) {
      Actor softKeys = widgets[5];
      // rootScreen is 1 when either state is 0, when nextState is 23, or when screenId is 90 to
      // 95. It selects label 680 for item 4.
      int rootScreen = nextState != 0 && screenId != 0 && nextState != 23 && screenId != 94 && screenId != 95 && screenId != 92 && screenId != 93 && screenId != 91 && screenId != 90 ? 0 : 1;
      if(screenId != 27) {
         switch(item) {
         case 1:
            if(screenState == 18) {
               if(subState == 63) {
                  textId = 802;
               } else if(GameData.dialogText == null) {
                  textId = 0;
               }
            } else if(screenState != 16 && screenState != 15 || screenId == 77) {
               if(screenState != 20 && screenId != 3 && screenId != 4 && screenId != 18 && screenId != 14 && screenId != 32 && screenId != 72 && screenId != 74 || screenState == 18) {
                  break;
               }

               textId = 0;
            } else {
               textId = 0;
            }
            break;
         case 2:
            // The soft key frames are drawn only on screenId 0 with scenePlaying false, outside
            // screen states 15, 16, 18 and 20.
            if(screenState != 16 && screenState != 15 && (screenState != 18 || subState != 63 && GameData.dialogText != null) && screenState != 18 && screenState != 20 && screenId != 3 && screenId != 4 && screenId != 18 && screenId != 14 && screenId != 32 && screenId != 72 && screenId != 74 && !scenePlaying && screenId == 0) {
               softKeys.setAnimation(0, false);
               softKeys.currentAnim = -1;
               softKeys.animation.drawFrame(g, 0, 0, 12, 175, 0, 0, 0);
               softKeys.setAnimation(4, false);
               softKeys.currentAnim = -1;
               softKeys.animation.drawFrame(g, 4, 0, 12, 175, 0, 0, 0);
            }
            break;
         case 4:
            if(screenState == 15) {
               textId = 476;
            } else if(screenState == 18) {
               if(subState != 63 && GameData.dialogText == null) {
                  if(subState == 1) {
                     textId = 731;
                  } else if(subState == 3) {
                     textId = 795;
                  } else {
                     textId = 730;
                  }
               } else {
                  textId = 732;
               }
            } else if(screenId != 3 && screenId != 4 && screenId != 18 && screenId != 14) {
               if(screenState != 16 && rootScreen != 0) {
                  textId = 680;
               } else if(screenId == 32 || screenId == 72 || screenId == 74) {
                  textId = 732;
               }
            } else {
               textId = 795;
            }
            break;
         default:
            break;
         }
      }
   } else if(menuState == 27 && item == 2) {
      iconId = 39;
   } else if(menuState == 29 && item == 2) {
      iconId = 40;
   } else if(menuState == 26 && item == 2) {
      iconId = GameData.selectedCard & 0xff;
   } else if(menuState == 51) {
      switch(item) {
      case 12:
         // Actor coordinates take pixel values shifted left by 8, the same units passed to
         // getBounds below.
         noticeSprite.posX = x << 8;
         noticeSprite.posY = y << 8;
         break;
      case 14:
         textId = 646;
         break;
      case 15:
         text = noticeText;
         // This adds 2, the Graphics VCENTER bit, to the anchor for the scrolling message.
         anchor |= 2;
         break;
      default:
         break;
      }
   } else {
      switch(screenState) {
      case 15:
         style = 0;
         switch(item) {
         case 0:
            graphics.setClip(0, 0, 132, 161);
            panelPainter.drawFrame(graphics, 0, 0, x, y, 0, 0, 0);
            graphics.setClip(0, 0, 132, 176);
            break;
         case 6:
            break;
         default:
            {
               menuState = 22;
               int openRooms = 0;

               for(int i = 0; i < 9; ++i) {
                  // This counts the rooms, out of 9, at this item's location (item - 1) that are
                  // set in both GameData.unlockedRooms and GameData.knownRooms.
                  if(GameData.roomLocations[i] == item - 1 && (GameData.unlockedRooms & 1L << i) != 0L && (GameData.knownRooms & 1L << i) != 0L) {
                     ++openRooms;
                  }
               }

               // Frame 23 marks the location equal to subState and frame 98 a location with none.
               // Frame 98 is drawn from panels[1], the others from panels[0].
               if(subState == item - 1) {
                  menuState = 23;
               } else if(openRooms == 0) {
                  menuState = 98;
               }

               if(menuState == 98) {
                  panels[1].drawFrame(g, 98, 0, x, y, 0, 0, 0);
               } else {
                  panels[0].drawFrame(g, menuState, 0, x, y, 0, 0, 0);
               }

               int[] bounds = {0, 0, 0, 0};
               if(menuState == 23) {
                  panels[0].getBounds(bounds, menuState, 0, x << 8, y << 8, 0, 0, 0);
                  Actor marker;
                  (marker = widgets[2]).posX = (bounds[0] + bounds[2]) / 2;
                  marker.posY = bounds[1];
                  marker.draw(g);
                  marker.update();
                  // Once action 2 has finished, the marker moves on to action 3.
                  if(marker.currentAnim == 2 && marker.isAnimationFinished()) {
                     marker.setAnimation(3, false);
                  }
               }

               if(GameData.targetLocation == item - 1 && (menuState == 22 || menuState == 23)) {
                  paintSelector(g, x, y - 7, menuState == 23, 105);
               }

               // This blinks on for 8 of every 12 ticks, on the location of room currentLevel.
               if(item - 1 == GameData.roomLocations[currentLevel] && blinkTicks % 12L < 8L) {
                  panels[0].drawFrame(g, 26, 0, x, y, 0, 0, 0);
               }
               break;
            }
         }
         break;
      case 16:
         {
            GameData unit = units[0];
            switch(screenId) {
            case 26:
               if(menuState == 13) {
                  switch(item) {
                  case 5:
                     textId = 746;
                     break;
                  case 7:
                     style = 1;
                     break;
                  default:
                     break;
                  }
               }
               break;
            case 28:
               {
                  // menuVars[0] scrolls the three visible rows. With an offset of 2, item 21
                  // reads selectedIndices[3], so selectedIndices needs at least menuVars[0] +
                  // 3 entries.
                  int index = item + menuVars[0];
                  if(item >= 20 && item <= 22) {
                     index -= 20;
                     textId = 224 + selectedIndices[index];
                  } else if(item >= 24 && item <= 26) {
                     index -= 24;
                     GameEngine.drawIcon(g, selectedIndices[index], x, y, 64695);
                  } else if(item >= 33 && item <= 35) {
                     index -= 33;
                     style = 1;
                     text = Integer.toString(unit.attributes[selectedIndices[index]]);
                  } else {
                     switch(item) {
                     case 19:
                        text = playerName;
                        break;
                     case 28:
                        iconId = 86 + unit.attributes[0];
                        break;
                     case 29:
                        iconId = 81;
                        break;
                     case 30:
                        iconId = 94;
                        break;
                     case 31:
                        iconId = 62;
                        break;
                     case 32:
                        iconId = 97;
                        break;
                     case 37:
                        style = 1;
                        GloftLVNI.textParam = String.valueOf(unit.attributes[42]);
                        text = GloftLVNI.getString(1127);
                        break;
                     case 38:
                        textId = 780;
                        break;
                     case 39:
                        text = Integer.toString(unit.attributes[43]);
                        break;
                     case 40:
                        text = Integer.toString(unit.attributes[44]);
                        break;
                     case 41:
                        text = Integer.toString(unit.attributes[45]);
                        break;
                     case 42:
                        sprites[0].animation.setPalette(unit.spriteData[15]);
                        sprites[0].animation.drawFrame(g, 0, 0, x, y, 0, 0, 0);
                        break;
                     default:
                        break;
                     }
                  }
                  break;
               }
            case 29:
               if(menuState == 20) {
                  style = 1;
                  switch(item) {
                  case 8:
                     style = 0;
                     textId = 686;
                     break;
                  case 9:
                     textId = 768;
                     break;
                  case 10:
                     textId = 687;
                     break;
                  default:
                     break;
                  }
               } else {
                  GameData member = units[GameData.partyMembers[menuVars[0]]];
                  switch(item) {
                  case 3:
                     iconId = 86 + member.attributes[0];
                     break;
                  case 4:
                     if(menuState == 21) {
                        style = 1;
                     }

                     textId = member.attributes[1];
                     break;
                  case 5:
                     GameData.drawUnit(g, member, x, y);
                     break;
                  default:
                     break;
                  }
               }
               break;
            default:
               break;
            }
            break;
         }
      case 18:
         {
            GameData unit = units[0];
            // The gender selects the lookParts row.
            int gender = unit.attributes[0];
            if(menuState == 33) {
               switch(item) {
               case 25:
                  textId = 698;
                  anchor = 17;
                  break;
               case 27:
                  textId = 224;
                  break;
               case 29:
                  textId = 225;
                  break;
               case 30:
                  iconId = 86 + unit.attributes[0];
                  break;
               case 31:
                  text = playerName;
                  break;
               case 33:
                  textId = 778;
                  break;
               case 35:
                  text = GloftLVNI.getString(228);
                  break;
               case 36:
                  text = GloftLVNI.getString(279);
                  break;
               case 38:
                  g.setColor(lookParts[gender][5].lookupColor(unit.attributes[5], 2));
                  g.fillRect(x, y, 8, 5);
                  break;
               case 39:
                  g.setColor(lookParts[gender][2].lookupColor(unit.attributes[8], 5));
                  g.fillRect(x, y, 8, 5);
                  break;
               case 40:
                  g.setColor(lookParts[gender][4].lookupColor(unit.attributes[9], 5));
                  g.fillRect(x, y, 8, 5);
                  break;
               case 42:
                  textId = 227;
                  break;
               case 43:
                  g.setColor(sprites[0].animation.lookupColor(unit.attributes[3], 4));
                  g.fillRect(x, y, 8, 5);
                  break;
               default:
                  break;
               }
            } else if(item == 1 && (menuState == 34 || menuState == 41)) {
               if(menuState == 41) {
                  g.setClip(x - 19, y - 30, 39, 50);
                  drawSpriteOverlay(g);
                  g.setClip(0, 0, 132, 176);
               }

               Actor sprite;
               (sprite = sprites[0]).posX = x << 8;
               sprite.posY = y << 8;
               sprite.animation.setPalette(unit.spriteData[15]);
               Animation.selectPalette(unit.attributes[3]);
               sprite.draw(g);
               sprite.update();
               if(sprite.isAnimationFinished()) {
                  // previewActions[0] cycles through the action list stored after it
                  previewActions[0]++;
                  // With previewActions.length 4, previewActions[0] cycles 0, 1, 2 and the action read comes
                  // from previewActions[1..3]. The increment happens first, so starting from 0 the next
                  // action is previewActions[2].
                  previewActions[0] %= previewActions.length - 1;
                  byte action = previewActions[previewActions[0] + 1];
                  sprite.setAnimation(action, false);
               }
            } else if(subState == 0) {
               style = 1;
               if(item == 0) {
                  drawSelectionBox(g, x, y);
                  return;
               } else if(item == 1) {
                  textId = 224;
               } else if(item == 2) {
                  iconId = 86 + unit.attributes[0];
               }
            } else if(subState != 1 && subState != 63) {
               if(subState == 3) {
                  if(item == 0) {
                     drawSelectionBox(g, x, y);
                     return;
                  }

                  style = 1;
                  textId = 778;
               } else if(menuState == 44) {
                  if(item == 4) {
                     g.setClip(x - 20, y - 5, 60, 30);
                     drawSpriteOverlay(g);
                     g.setClip(0, 0, 132, 176);
                     g.setColor(lookParts[gender][5].lookupColor(unit.attributes[5], 2));
                     g.fillRect(x, y, 8, 5);
                  } else if(item == 5) {
                     g.setClip(x - 20, y - 5, 60, 30);
                     drawSpriteOverlay(g);
                     g.setClip(0, 0, 132, 176);
                     g.setColor(lookParts[gender][2].lookupColor(unit.attributes[8], 5));
                     g.fillRect(x, y, 8, 5);
                  } else if(item == 6) {
                     g.setClip(x - 20, y - 5, 60, 30);
                     drawSpriteOverlay(g);
                     g.setClip(0, 0, 132, 176);
                     g.setColor(lookParts[gender][4].lookupColor(unit.attributes[9], 5));
                     g.fillRect(x, y, 8, 5);
                  }
               } else if(menuState == 45) {
                  if(item == 2) {
                     g.setColor(sprites[0].animation.lookupColor(unit.attributes[3], 4));
                     g.fillRect(x, y, 8, 5);
                  } else if(item == 3) {
                     style = 1;
                     textId = 227;
                  }
               }
            } else {
               style = 1;
               if(item == 0) {
                  drawSelectionBox(g, x, y);
               } else if(item == 1) {
                  textId = 225;
               } else if(item == 2) {
                  text = playerName;
               }
            }
            break;
         }
      default:
         break;
      }
   }

   // A string id, when set, replaces any text assigned directly above.
   if(textId >= 0) {
      text = GloftLVNI.getString(textId);
   }

   if(text != null) {
      if(menuState == 51 && item == 15) {
         font.computeTextSize(text);
         if(Animation.textHeight > 25) {
            // text taller than the box scrolls upwards inside a clipped window
            int textHeight = Animation.textHeight;
            long scroll = blinkTicks * 5L;
            // The clip is saved, set and restored on the static graphics while text is drawn on g,
            // so the window works only when both are the same object.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setClip(x - 58, y - 15, 116, 30);
            graphics.setColor(0);
            // The text moves half a pixel per tick and wraps after textHeight + 30 pixels. It
            // enters at the window bottom and leaves at the top, so with textHeight 40 one pass
            // takes 140 ticks.
            int offset = (int)(scroll / 10L % (textHeight + 30));
            font.drawText(g, text, x, y + 15 - offset, anchor, style);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         } else {
            font.drawText(g, text, x, y, anchor, style);
         }
      } else {
         font.drawText(g, text, x, y, anchor, style);
      }

      // Text drawing always leaves the clip at the full 132 x 176 screen.
      g.setClip(0, 0, 132, 176);
   }

   if(iconId >= 0) {
      panels[1].drawFrame(g, iconId, 0, x, y, 0, 0, 0);
   }

}

private static void drawPanelSprites(Actor actor) {
   int leftAction = 47;
   int rightAction = 49;
   // subStates 0, 1, 2 and 63 use left action 48, others use 47. subStates 4 to 9 use right action
   // 50 and also get the selection overlay.
   if(subState == 0 || subState == 1 || subState == 63 || subState == 2) {
      leftAction = 48;
   }

   if(subState >= 4 && subState <= 9) {
      rightAction = 50;
   }

   actor.setAnimation(leftAction, false);
   actor.draw(graphics);
   actor.setAnimation(rightAction, false);
   actor.draw(graphics);
   if(subState >= 4 && subState <= 9) {
      drawSpriteOverlay(graphics);
   }

}

private static void drawSelectionBox(Graphics g, int x, int y) {
   fillGradient(g, x, y, 118, 7, -16764942, -7710721, false, true);
}

private static void drawSpriteOverlay(Graphics g) {
   // Only subStates up to 9 have an overlay row.
   if(subState > 9) {
      return;
   }

   // A separate Actor built from widgets[8] takes action 33, so setAction is never called on
   // widgets[8] itself.
   Actor overlay = new Actor(widgets[8]);
   overlay.setAnimation(33, false);
   int[] position;
   if((position = overlay.getMarker(34)) != null) {
      // Rows sit 9 pixels apart: subStates 5 and 8 move the box down one row, and 9 moves it two.
      // A null marker draws nothing.
      if(subState == 5 || subState == 8) {
         position[1] += 9;
      }

      if(subState == 9) {
         position[1] += 18;
      }

      drawSelectionBox(g, position[0], position[1]);
   }

}


    private static void focusOnEntity(GameData gameData)
    {
        // The entity's position in screen coordinates, used for trigger and nearest-point lookups.
        int[] screenPos=new int[2];
        GameEngine.toScreen(gameData.position[0],gameData.position[1],screenPos);
        short[] point=null;
        // On screen 1 the stored point becomes the focus; the saved return state is used once and
        // then cleared.
        if(screenId==1)
        {
            GameEngine.cameraX=focusPointX;
            GameEngine.cameraY=focusPointY;
            if(scenePlaying)
                nextState=16;
            else
            {
                // With no saved state this falls back to 0, and command 8 is sent with the last
                // selected point.
                nextState = (returnState == -1) ? 0 : returnState;
                dispatchCommand(8,focusedPoint,-1);
            }
            returnState=-1;
            return;
        }
        if(screenId==22) return;
        int i=GameEngine.findTrigger(screenPos);
        focusedPoint=-1;
        // Without free look, a forced point or a trigger under the entity, nothing is selected and
        // focusedPoint stays -1.
        if(!GameEngine.freeLook&&GameEngine.forcedPoint<0&&i==-1)
            return;
        // A forced point takes priority over the nearest point.
        focusedPoint=GameEngine.forcedPoint>=0?GameEngine.forcedPoint:GameEngine.findNearestPoint(screenPos);
        // Only a point whose coordinates differ from the stored pair switches state, so selecting
        // the same point again does not re-enter sub-state 1.
        if(focusedPoint!=-1&&((point=GameEngine.points[focusedPoint])[2]!=focusPointX||point[3]!=focusPointY))
        {
            focusPointX=point[2];
            focusPointY=point[3];
            if(screenState!=20)
            {
                // Except on screen state 20, the current screen is remembered so the later
                // screen-1 pass can return to it.
                returnState=screenId;
                nextState=1;
                GameEngine.caption=null;
                dirtyMask|=16;
                dirtyMask|=2;
            }

        }
        if(GameEngine.freeLook)
        {
            // Moves the highlight far off-screen.
            GameEngine.prevCameraX=-10000;
            GameEngine.prevCameraY=-10000;
            if(point!=null)
            {
                focusPointX=point[2];
                focusPointY=point[3];
                // This one point on level 5 gets its focus scaled by 4/5 and moved down 30:
                // (68,216) gives (54,202).
                if(currentLevel==5&&focusPointX==68&&focusPointY==216)
                {
                    GameEngine.cameraX=((focusPointX<<2)/5);
                    GameEngine.cameraY=(((focusPointY<<2)/5)+30);
                }
                else
                {
                    GameEngine.cameraX=focusPointX;
                    GameEngine.cameraY=focusPointY;
                }

            }
            else
            {
                // With no point, the stored coordinates are cleared so the next selected point
                // always counts as new.
                focusPointY=-1;
                focusPointX=-1;
            }

            if(screenId==0)
                GameEngine.drawRoomLayer(graphics,true,true);
        }
    }


    // Moves the next card of the deck into the first free slot; the deck's last byte is its draw index.
    private static boolean dealCard(byte[] hand,byte[] deck)
    {
        for(int i=0;i<hand.length;i++)
            if(hand[i]==-1)
            {
                // Draws the card at the deck's draw index, then advances that index.
                hand[i]=deck[deck[deck.length-1]++];
                // True when the filled slot was not the last one; a hand with no free slot returns
                // false and draws nothing.
                return i+1<hand.length;
            }
        return false;
    }


    private static int countDealt(byte[] hand)
    {
        int n=0;
        // Counting stops at the first empty slot (-1).
        for(int i=0;i<hand.length;i++)
        {
            if(hand[i]==-1)
                break;
            n++;
        }
        return n;
    }


    private static void drawCardAt(int card,int x,int y)
    {
        panels[5].drawFrame(graphics,card,0,x,y,0,0,0);
    }

    private static void drawCardBack(int x,int y)
    {
        panels[5].drawFrame(graphics,52,0,x,y,0,0,0);
    }

    private static void drawEmptySlot(int x,int y)
    {
        panels[5].drawFrame(graphics,53,0,66,88,0,0,0);
    }

    private static int getDuelParam(int index)
    {
        if(duelParams[index]==-1)
            return -1;
        // Masking gives 0..255 for every value except the -1 sentinel.
        return duelParams[index]&0xff;
    }


    private static void clearDuelParams()
    {
        for(int i=0;i<5;i++)
            duelParams[i]=-1;
    }


    private static void beginResultScene(int index)
    {
        int scene;
        if((scene=getDuelParam(index))!=-1)
            beginScene(scene,0);
    }


    public static void beginBetting()
    {
        Animation.freeAll();
        GloftLVNI.openPack("/18");
        loadAnimation(5,panels,5,true,true,1,true);
        GloftLVNI.closePack();
        bet=GameEngine.activityPrice();
        luckGain=0;
        byte[] d=deckCards[0];
        // The first 52 bytes get cards 0..51 in order; the draw index in the last byte is not
        // touched here.
        for(int i=0;i<52;i++)
            d[i]=(byte)i;
        minigameStep=0;
        nextState=89;
    }


    private static void drawHand(byte[] hand,int x,int y,int hiddenCount)
    {
        int n;
        for(n=0;n<hand.length;n++)
            if(hand[n]==-1)
                break;
        // Centres n cards 18 wide with 10 between them on x=66; for n=3, (54+20)/2=37, so the
        // first card is at 29 and each next one 28 further.
        int cardX=((66-((n*18+(n-1)*10)/2)));
        int i=0;
        // The first hiddenCount cards are drawn face down.
        for(;i<hiddenCount;i++)
        {
            drawCardBack(cardX,y);
            cardX+=28;
        }
        for(;i<n;i++)
        {
            drawCardAt(hand[i],cardX,y);
            cardX+=28;
        }
    }


    private static void clearTable()
    {
        GameData.eventCount=0;
        byte[] deck;
        (deck=deckCards[playerDeckIndex])[deck.length-1]=0;
        (deck=deckCards[dealerDeckIndex])[deck.length-1]=0;
        panels[5]=null;
        nextState=5;
        // An event is queued only when the net chip result is positive.
        if(luckGain>0)
            GameData.queueAction(35,luckGain,-1,-1,-1,-1);
        graphics.setColor(0);
        graphics.fillRect(0,10,96,10);
    }


    private static void settleRound()
    {
        int playerTotal=handValue(playerHand);
        int dealerTotal=handValue(dealerHand);
        // A bust player gets a push if the dealer also busts, otherwise a loss.
        if(playerTotal>21)
        {
            minigameStep=(dealerTotal>21)?6:4;
        }
        else if(playerTotal==21&&countDealt(playerHand)==2)
        {
            // A two-card 21 wins with step 5 unless the dealer also has a two-card 21, which is a
            // push.
            minigameStep=(dealerTotal==21&&countDealt(dealerHand)==2)?6:5;
        }
        else if(dealerTotal>21)
        {
            minigameStep=3;
        }
        else if(playerTotal>dealerTotal)
        {
            minigameStep=3;
        }
        else if(playerTotal==dealerTotal)
        {
            // Equal totals push, except that a dealer two-card 21 beats a player 21 made with more
            // cards.
            if(dealerTotal==21&&countDealt(dealerHand)==2)
                minigameStep=4;
            else
                minigameStep=6;
        }
        else
        {
            minigameStep=4;
        }
        // Result codes: 3 win, 4 loss, 5 two-card 21, 6 push; payoutMultiple is the multiple of bet passed
        // on (-1, 1, 2 or 0).
        int payoutMultiple=0;
        switch(minigameStep)
        {
            case 4:
                luckGain--;
                payoutMultiple=-1;
                break;
            case 3:
                luckGain+=2;
                payoutMultiple=1;
                break;
            case 6:
                payoutMultiple=0;
                break;
            case 5:
                luckGain+=3;
                payoutMultiple=2;
                break;
            default:
                break;
        }
        changeMoney(bet*payoutMultiple,false,false);
    }


    // Face cards count 10; aces count 11 and drop to 1 while the hand is over 21.
    private static int handValue(byte[] hand)
    {
        int sum=0;
        int aces=0;
        for(int i=0;i<hand.length;i++)
        {
            if(hand[i]==-1)
                break;
            // Card values 0..51 give ranks 0..12; rank 0 is the ace and ranks 10..12 are folded to
            // 9 so they add 10.
            int rank=hand[i]%13;
            if((rank=(rank>=10&&rank<=12)?9:rank)+1==1)
            {
                aces++;
                rank=10;
            }
            sum+=rank+1;
        }
        // Each ace can drop 10 once, only while the sum is over 21: ace, ace gives 22 then 12, and
        // stays 12.
        while(aces>0)
        {
            if(sum>21)
                sum-=10;
            aces--;
        }
        return sum;
    }

    public static void initTable()
    {
        Animation.freeAll();
        GloftLVNI.openPack("/18");
        loadAnimation(5,panels,5,true,true,1,true);
        GloftLVNI.closePack();
        // Duel parameters 2, 3 and 4 hold the dealer entity, bet type and difficulty; -1 means not
        // given.
        int dealerType=getDuelParam(2);
        betType=(byte)getDuelParam(3);
        savedDealerAnim=-1;
        createdDealer=false;
        if(dealerType==-1)
        {
            dealer=null;
            dealerSprite=null;
            // With no dealer given, an existing point of kind 42 with type 74 supplies it.
            for(int i=GameEngine.firstPoint;i<=GameEngine.lastPoint;i++)
            {
                if(GameEngine.points[i][0]==42
                        &&GameEngine.points[i][5]==74)
                {
                    dealer=GameEngine.getUnit(GameEngine.points[i][1]);
                    dealerSprite=sprites[dealer.spriteData[5]&0xff];
                    savedDealerAnim=dealerSprite.currentAnim;
                    break;
                }

            }
            if(dealer==null)
            {
                createdDealer=true;
                // A new dealer takes the first empty unit slot from 28 upward; createdDealer
                // records that it was made here.
                int i=28;
                while(i<units.length&&units[i]!=null)
                    i++;
                sprites[i]=new Actor(animations[0],0,0,null);
                dealer=new GameData(-1,i,74,false,true);
                units[i]=dealer;
                dealerSprite=sprites[dealer.spriteData[6]];
            }
        }
        else
        {
            dealer=GameEngine.getUnit(dealerType);
            dealerSprite=sprites[dealer.spriteData[5]&0xff];
            savedDealerAnim=dealerSprite.currentAnim;
        }
        savedDealerFlags=dealerSprite.flags;
        // Leaving is allowed only when no bet type was given.
        canLeave=betType==-1;
        if(betType==0)
        {
            tutorialPurseLimit=600;
            slideY =(short)300;
        }
        if((difficulty=getDuelParam(4))==-1)
            difficulty= GloftLVNI.random(0,rankTable.length);
        dealerSprite.setAnimation(0,false);
        cardsHidden=true;
        minigameStep=0;
        nextState=97;
    }


    private static void dealDuelCards()
    {
        cardsHidden=true;
        // All three rows are emptied before dealing so dealCard fills them from slot 0.
        for(int i=0;i<cardRowA.length;i++)
        {
            cardRowB[i]=-1;
            cardRowA[i]=cardRowB[i];
        }
        for(int i=0;i<cardRowC.length;i++)
            cardRowC[i]=-1;
        int deckIdx= GloftLVNI.random(3,deckCards.length);
        byte[] deck=deckCards[deckIdx];
        currentDeck=deck;
        // Drawing starts from the first card of the chosen deck.
        deck[deck.length-1]=0;
        int roll;
        if((roll= GloftLVNI.random(0,100))<=100)
        {
            dealCard(cardRowA,currentDeck);
            dealCard(cardRowA,currentDeck);
            dealCard(cardRowB,currentDeck);
            dealCard(cardRowB,currentDeck);
            aggressive=true;
        }
        else
        {
            dealCard(cardRowB,currentDeck);
            dealCard(cardRowB,currentDeck);
            dealCard(cardRowA,currentDeck);
            dealCard(cardRowA,currentDeck);
            aggressive=false;
        }
        dealCard(cardRowC,currentDeck);
        dealCard(cardRowC,currentDeck);
        dealCard(cardRowC,currentDeck);
        dealCard(cardRowC,currentDeck);
        dealCard(cardRowC,currentDeck);
        // The first choice is due 2000 to 4000 after the start of the round.
        nextPoseTime= GloftLVNI.random(2000,4000);
        rankShown=false;
        dealerPoseCount=0;
        clearKeys();
    }


    private static void drawHandPartial(byte[] hand,int x,int y,int hiddenCount)
    {
        int n;
        for(n=0;n<hand.length;n++)
            if(hand[n]==-1)
                break;
        int cardX=((66-((n*18+(n-1)*10)/2)));
        // The last hiddenCount cards are drawn face down: with 3 cards and hiddenCount 1, only the
        // third is hidden.
        final int firstHidden = n - hiddenCount;
        for(int i=0;i<n;i++)
        {
            if(i>=firstHidden)
                drawCardBack(cardX,y);
            else
                drawCardAt(hand[i],cardX,y);
            cardX+=28;
        }
    }


    static void startShooting(int levelId)
    {
        pendingLevel=levelId;
        savedEntityState=null;
        // First pass counts the placed units, second pass stores and hides them.
        for(int pass=0;pass<2;pass++)
        {
            int cnt=0;
            int idx=0;
            for(int i=1;i<units.length;i++)
            {
                GameData gd;
                // Unit 0 is skipped; only units with non-negative coordinates are saved.
                if((gd=units[i])!=null&&gd.position[0]>=0&&gd.position[1]>=0)
                {
                    if(savedEntityState!=null)
                    {
                        // Four ints per unit: unit index, x, y and spriteData[20].
                        savedEntityState[idx]=i;
                        savedEntityState[idx+1]=gd.position[0];
                        savedEntityState[idx+2]=gd.position[1];
                        savedEntityState[idx+3]=gd.spriteData[20];
                        // Each saved unit is moved to (0,0) with flags[20] cleared;
                        // restoreEntities puts both back.
                        gd.setPosition(0,0);
                        gd.spriteData[20]=0;
                    }
                    cnt++;
                    idx+=4;
                }
            }
            if(savedEntityState==null)
            savedEntityState=new int[cnt*4];
        }
        // The switches are copied so endShooting can undo any change made during the round.
        savedSwitches=new byte[GameData.switches.length];
        System.arraycopy(GameData.switches,0,savedSwitches,0,GameData.switches.length);
        shots=new Actor[2];
        shotsInFlight=0;
        targetUnits=new int[4];
        targetCount=0;
        int[] arr=null;
        // Same two-pass count-then-fill as above, collecting points of kind 63, 64 or 65 as spawn
        // points.
        for(int pass=0;pass<2;pass++)
        {
            int count=0;
            for(int i=GameEngine.firstPoint;i<=GameEngine.lastPoint;i++)
            {
                short kind;
                if((kind=GameEngine.points[i][5])==64
                        ||kind==63
                        ||kind==65)
                {
                    if(arr!=null)
                        arr[count]=i;
                    count++;
                }
            }
            if(arr==null)
            arr=new int[count];
        }
        spawnPoints=arr;
        GameData gameData=units[0];
        // These three player attributes are overwritten for the round and restored by
        // endShooting.
        savedOutfit=gameData.attributes[55];
        savedB8=gameData.attributes[8];
        savedB13=gameData.attributes[13];
        gameData.attributes[8]=184;
        gameData.attributes[13]=1;
        GameData.setPlayerControl(false);
        if(gameData.attributes[0]==0)
            gameData.applyOutfit(33);
        else
            gameData.applyOutfit(34);
        spawnTarget();
        targetHit=new byte[4];
        sprites[0].setAnimation(0,false);
        nextState=91;
        // 15 shots per round; the status line shows hits out of 15.
        shotsLeft=15;
        leftSteps=rightSteps=5;
        hits=0;
        score=0;
        specialCooldown=0;
        roundOver=false;
        shootingActive=true;
        resultDeadline=0L;
        followIndex=-1;
    }


    private static void updateShooting(Graphics g)
    {
        // The end of a round is handled at the start of the next call: restore everything, then
        // send the score with message 42.
        if(roundOver)
        {
            followIndex=0;
            endShooting();
            restoreEntities();
            nextState=0;
            units[0].changeAttribute(42,score);
            if(pendingLevel!=-1)
            {
                requestLevel(pendingLevel);
                pendingLevel=-1;
            }
            return;
        }
        Actor actor=sprites[0];
        GameData gameData=units[0];
        if(clearKeysPending)
        {
            clearKeysPending=false;
            clearKeys();
        }
        g.setClip(0,0,132,176);
        g.setColor(0);
        g.fillRect(0,11,132,20);
        String info= GloftLVNI.getString(1121)+" "+shotsLeft+" "+GloftLVNI.getString(1122)+"  "+hits+"/"+15;
        String scoreStr= GloftLVNI.getString(1123)+" "+score;
        String res;
        if((res= GloftLVNI.getString(1124))!=null)
            scoreStr=scoreStr+res;
        font.drawText(g,info,66,13,Graphics.TOP | Graphics.HCENTER,0);
        font.drawText(g,scoreStr,66,23,Graphics.TOP | Graphics.HCENTER,0);
        // Targets whose spriteData[20] is 0 or whose spriteData[18] is negative are removed before new ones
        // spawn.
        for(int i=0;i<targetUnits.length;i++)
        {
            int unitIdx;
            GameData gd;
            if((unitIdx=targetUnits[i])!=0)
                if((gd=units[unitIdx]).spriteData[20]==0||gd.spriteData[18]<0)
                    removeTarget(i);
        }
        if(shotsLeft>0&&blinkTicks>=nextSpawnTime&&targetCount<4)
            spawnTarget();
        // Animation 25 is the firing pose; the shot leaves only when it finishes.
        if(actor.currentAnim==25)
        {
            if(actor.isAnimationFinished())
            {
                fireProjectile();
                actor.setAnimation(0,false);
            }

        }
        else if((keyState[1]>0||keyState[8]>0||keyState[4]>0)&&leftSteps>0)
        {
            gameData.walk(0,-648,6,0);
            leftSteps--;
            rightSteps++;
        }
        else if((keyState[3]>0||keyState[9]>0||keyState[2]>0)&&rightSteps>0)
        {
            gameData.walk(0,648,110,1);
            rightSteps--;
            leftSteps++;
        }
        else if(!selectOnPauseMenu&&selectPressed&&shotsInFlight<2&&shotsLeft>0)
        {
            actor.flags&=-2;
            actor.setAnimation(25,false);
            // The last shot starts a 4-second limit after which the round ends even with targets
            // still up.
            if(--shotsLeft==0)
                resultDeadline=System.currentTimeMillis()+4000L;
            GloftLVNI.playSound(27);
        }
        else
        {
            actor.flags&=-2;
            actor.setAnimation(0,false);
        }
        int[] screenPos=new int[2];
        for(int i=0;i<shots.length;i++)
        {
            boolean hit=false;
            Actor shot;
            if((shot=shots[i])!=null)
            {
                // Shots move with the world scroll, scaled by 85*28/256 in x and 85*14/256 in y,
                // in 8-bit fixed point.
                shot.posX+=((GameEngine.scroll[0]*85*28)>>8);
                shot.posY+=((GameEngine.scroll[1]*85*14)>>8);
                if(shot.isActive())
                {
                    for(int j=0;j<targetUnits.length;j++)
                    {
                        if(targetHit[j]!=1)
                        {
                            int targetUnit;
                            GameData p;
                            if((targetUnit=targetUnits[j])!=0&&(p=units[targetUnit]).spriteData[20]==1)
                            {
                                GameEngine.toScreen(p.position[0],p.position[1],screenPos);
                                // Shot's centre against a 28x28 box around the target.
                                int shotX=(shot.posX>>8)-shot.getWidth()/2;
                                int[] bounds=shot.getBounds();
                                int shotY=(shot.posY>>8)+((bounds[3]-bounds[1])>>8)/2;
                                // The target box starts 7 left of and 7 above the target's screen
                                // point (20-27).
                                int left=screenPos[0]-7;
                                int top=screenPos[1]+20-27;
                                if(shotX>=left
                                        &&shotX<=left+28
                                        &&shotY>=top
                                        &&shotY<=top+28)
                                {
                                    hit=true;
                                    // Hitting a target of kind 65 wipes the score and ends the
                                    // round.
                                    if(p.attributes[54]==65)
                                    {
                                        score=0;
                                        p.setAction(20,1,0);
                                        p.react(41);
                                        beginScene(151,96);
                                        roundOver=true;
                                    }
                                    else
                                    {
                                        // Kind 0 scores 8 and kind 1 scores 5; any other kind
                                        // counts no hit.
                                        if(p.attributes[0]==0)
                                        {
                                            score+=8;
                                            hits++;
                                        }
                                        else if(p.attributes[0]==1)
                                        {
                                            score+=5;
                                            hits++;
                                        }

                                        if(sprites[p.spriteData[5]].currentAnim==4)
                                            p.react(101);
                                        else
                                        p.react(102);
                                    }
                                    GloftLVNI.playSound(26);
                                    // Marks the slot so one target cannot score twice.
                                    targetHit[j]=1;
                                }

                            }

                        }

                    }

                    // A shot that hits is removed without being drawn that frame.
                    if(!hit)
                    {
                        shot.update();
                        shot.draw(g);
                    }
                    else
                    {
                        shots[i]=null;
                        shotsInFlight--;
                    }
                }

                else
                {
                    shots[i]=null;
                    shotsInFlight--;
                }
            }

        }
        g.setClip(0,0,132,176);
        // Once the shots are spent, the round ends when no targets remain or the 4-second limit
        // passes.
        if(shotsLeft==0&&(targetCount==0||System.currentTimeMillis()>resultDeadline))
        {
            if(score>0)
            {
                GameData.showMessage(new StringBuffer().append("!").append(GloftLVNI.getString(1119)).append(score).append(GloftLVNI.getString(1120)).toString());
                GameData.queueEvent(-1,-1,91);
            }
            roundOver=true;
        }
        // This key opens screen 32; music and the previous screen are saved, and keys are cleared
        // on the next frame.
        if(keyState[14]<0)
        {
            returnScreenId=screenId;
            screenId=32;
            menuCursor[0]=0;
            firstVisibleItem=0;
            clearKeysPending=true;
            savedSound= GloftLVNI.currentSound();
            GloftLVNI.stopSound();
            fullRedraw=true;
            subState=-1;
        }
    }


    private static void spawnTarget()
    {
        if(shotsLeft==0)
            return;
        // At most one finished target is removed before spawning.
        for(int i=0;i<targetUnits.length;i++)
        {
            int unitIdx;
            GameData gd;
            if((unitIdx=targetUnits[i])!=0&&((gd=units[unitIdx]).spriteData[20]==0||gd.spriteData[18]<0))
            {
                removeTarget(i);
                break;
            }
        }
        int pick= GloftLVNI.random(0,spawnPoints.length);
        // A special target (kind 65) is not spawned again for the next five spawns.
        if(specialCooldown>0)
        {
            while(GameEngine.points[spawnPoints[pick]][5]==65)
            pick= GloftLVNI.random(0,spawnPoints.length);
            specialCooldown--;
        }

        // A spawn of kind 65 starts the five-spawn cooldown.
        if(GameEngine.points[spawnPoints[pick]][5]==65)
            specialCooldown=5;
        // Needs a free slot; updateShooting spawns only with fewer than four targets active.
        int k=0;
        while(targetUnits[k]!=0)
            k++;
        int newUnit=GameEngine.spawnEntity(spawnPoints[pick],false);
        GameData gameData=units[newUnit];
        gameData.reset(gameData.spriteData[0],newUnit,true);
        targetUnits[k]=newUnit;
        targetCount++;
        // The next spawn is 40 to 70 ticks away.
        nextSpawnTime=blinkTicks+ GloftLVNI.random(40,70);
    }

    private static void fireProjectile()
    {
        Actor actor=sprites[0];
        int i=0;
        while(shots[i]!=null) i++;
        (shots[i]=new Actor(panels[1],(actor.posX>>8)+20,
                (actor.posY>>8)-15,null)).setAnimation(83,
                false);
        shotsInFlight++;
    }


    private static void endShooting()
    {
        shootingActive=false;
        for(int i=0;i<targetUnits.length;i++)
            removeTarget(i);
        spawnPoints=null; targetUnits=null; targetHit=null;
        units[0].applyOutfit(savedOutfit);
        units[0].attributes[8]=savedB8;
        units[0].attributes[13]=savedB13;
        GameData.setPlayerControl(true);
        System.arraycopy(savedSwitches,0,GameData.switches,0,GameData.switches.length);
        savedSwitches=null;
    }


    private static void removeTarget(int k)
    {
        // Empty slots are left alone, so targetCount only drops for a real target.
        if(targetUnits[k]!=0)
        {
            sprites[units[targetUnits[k]].spriteData[5]]=null;
            units[targetUnits[k]]=null;
            targetUnits[k]=0;
            targetHit[k]=0;
            targetCount--;
        }
    }

    private static void restoreEntities()
    {
        for(int i=0;i<savedEntityState.length;i+=4)
        {
            GameData gameData;
            (gameData=units[savedEntityState[i]]).setPosition(savedEntityState[i+1],
                    savedEntityState[i+2]);
            gameData.spriteData[20]=(byte)savedEntityState[i+3];
        }
        savedEntityState=null;
    }


    private static void requestLevel(int levelId)
    {
        // Any open scene is finished before the level is switched.
        if(scenePlaying)
            finishScene();
        currentLevel=levelId;
        transitionTime=0;
        screenId=22;
        confirmExit=true;
        nextState=-1;
        screenState=7;
        centerOnFollowed=false;
    }


  private static void updateScreens() {
    switch (screenState) {
      case 11:
        {
          // Cheat screen: edit room, scene, scenario status, money, hour and unlock flag
          if (cheatRow == -1) {
            // On the first call the current values are only captured, and nothing is drawn. The
            // cursor returns to -1 on either exit, so the next visit captures fresh values.
            cheatValues = new int[6];
            cheatRow = 0;
            cheatValues[0] = currentLevel;
            cheatValues[1] = activeUnitId;
            cheatValues[2] = GameEngine.status[0];
            cheatValues[5] = 0;
            if (units != null && units[0] != null) {
              cheatValues[3] = units[0].attributes[42];
            }
            cheatValues[4] = GameEngine.status[2];
            cheatLastTick = blinkTicks;
            return;
          }
          boolean leftHeld = keyState[3] > 0;
          boolean rightHeld = keyState[4] > 0;
          boolean upHeld = keyState[1] > 0;
          boolean downHeld = keyState[2] > 0;
          // At most one edit is made per six ticks. Direction keys take priority over the
          // money-only keys 7-10.
          if (blinkTicks - cheatLastTick > 5L) {
            if (downHeld) {
              if (++cheatRow >= 6) {
                cheatRow = 0;
              }
              cheatLastTick = blinkTicks;
            } else if (upHeld) {
              if (--cheatRow < 0) {
                cheatRow = 5;
              }
              cheatLastTick = blinkTicks;
            } else if (leftHeld) {
              cheatValues[cheatRow]--;
              cheatLastTick = blinkTicks;
            } else if (rightHeld) {
              cheatValues[cheatRow]++;
              cheatLastTick = blinkTicks;
            } else if (cheatRow == 3) {
              if (keyState[7] > 0) {
                cheatValues[cheatRow] -= 100;
              } else if (keyState[8] > 0) {
                cheatValues[cheatRow] += 100;
              } else if (keyState[9] > 0) {
                cheatValues[cheatRow] -= 1000;
              } else if (keyState[10] > 0) {
                cheatValues[cheatRow] += 1000;
              }
            }
          }
          // Key 14 applies every value and enters the chosen room. Key 13 keeps only money and the
          // unlock flag, and returns to screen 7.
          if (keyState[14] < 0) {
            activeUnitId = cheatValues[1];
            GameData.setProgress(0, cheatValues[2]);
            // The hour is reduced modulo 24 before it is scaled, so hour 26 becomes 2 and the
            // clock 120000. Java's % keeps the sign, so a negative hour gives a negative clock.
            GameEngine.gameTime = 60000L * (cheatValues[4] % 24L);
            if (units != null && units[0] != null) {
              units[0].attributes[42] = cheatValues[3];
            }
            if (cheatValues[5] != 0) {
              // Sets bits 0-8, the same as OR-ing with 0x1FF.
              for (int room = 0; room < 9; room++) {
                GameData.unlockedRooms |= 1L << room;
              }
            }
            requestLevel(cheatValues[0]);
            cheatRow = -1;
          } else if (keyState[13] < 0) {
            if (units != null && units[0] != null) {
              units[0].attributes[42] = cheatValues[3];
            }
            if (cheatValues[5] != 0) {
              for (int room = 0; room < 9; room++) {
                GameData.unlockedRooms |= 1L << room;
              }
            }
            screenState = 7;
            GameEngine.pendingRedraw = true;
            GameEngine.drawRoomLayer(graphics, true, true);
            cheatRow = -1;
          }
          graphics.setClip(0, 0, 132, 176);
          graphics.setColor(0);
          graphics.fillRect(0, 0, 132, 176);
          graphics.setColor(127, 127, 127);
          // Row n's bar spans y = 20(n + 1) - 2 to 20(n + 1) + 18, so row 0 covers the ROOM line
          // at 20.
          graphics.fillRect(0, (cheatRow + 1) * 20 - 2, 132, 20);
          graphics.setColor(-1);
          // Anchor 20 is TOP|LEFT. Below, 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
          graphics.drawString("CHEATS", 0, 0, Graphics.TOP | Graphics.LEFT);
          graphics.drawString(new StringBuffer().append("ROOM: ").append(cheatValues[0]).toString(), 10, 20, Graphics.TOP | Graphics.LEFT);
          graphics.drawString(new StringBuffer().append("SCENE: ").append(cheatValues[1]).toString(), 10, 40, Graphics.TOP | Graphics.LEFT);
          graphics.drawString(new StringBuffer().append("SCENARIO_STATUS: ").append(cheatValues[2]).toString(), 10, 60, Graphics.TOP | Graphics.LEFT);
          graphics.drawString(new StringBuffer().append("MONEY: ").append(cheatValues[3]).toString(), 10, 80, Graphics.TOP | Graphics.LEFT);
          graphics.drawString(new StringBuffer().append("HOUR: ").append(cheatValues[4]).toString(), 10, 100, Graphics.TOP | Graphics.LEFT);
          graphics.drawString(new StringBuffer().append("UNLOCK: ").append(cheatValues[5]).toString(), 10, 120, Graphics.TOP | Graphics.LEFT);
          graphics.drawString("++++", 200, (cheatRow + 1) * 20, Graphics.TOP | Graphics.LEFT);
          graphics.drawString("BACK", 0, 176, Graphics.BOTTOM | Graphics.LEFT);
          graphics.drawString("RELOAD", 132, 176, Graphics.BOTTOM | Graphics.RIGHT);
          break;
        }
      case 15:
        {
          // Map screen: pick a location, then one of its rooms
          Actor frame = widgets[8];
          Actor cursor = widgets[2];
          if (fullRedraw) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 132, 176);
            dirtyMask |= 0x3ff;
            paintHud(graphics);
            frame.setAnimation(frame.currentAnim, false);
            frame.draw(graphics);
          }
          if (subState == -1) {
            alphaLevels[0] = 0;
            alphaLevels[1] = 0;
            subState = -2;
            if (focusTarget[1] == 2) {
              focusTarget[0] = -1;
            }
          }
          // Seven loading frames are shown, one per call, before the map data is loaded.
          if (subState == -2) {
            if (alphaLevels[0] < 7) {
              drawStripeTransition(graphics);
              alphaLevels[0]++;
              return;
            }
            GameEngine.unloadResources();
            GameEngine.sceneImage = null;
            GameEngine.roomLayer = null;
            // Reads follow the layout of resource "/1": sprites, one skipped entry, then 9
            // room-to-location bytes, 20 link bytes and 10 extra bytes. Changing the order breaks
            // every later read. Room resources are unloaded before this load.
            GloftLVNI.openPack("/1");
            loadAnimation(0, panels, 9, false, true, -1, false);
            panelPainter = panels[9];
            panels[9] = null;
            GloftLVNI.skipEntries(1);
            GloftLVNI.readFully(GameData.roomLocations = new byte[9]);
            // Each location has four neighbours in mapLinks, in the order left, right, up, down,
            // so 20 bytes cover five locations. The index is location × 4 + direction: location 2
            // going up reads index 10.
            GloftLVNI.readFully(GameData.mapLinks = new byte[20]);
            GloftLVNI.readFully(GameData.mapExtras = new byte[10]);
            GloftLVNI.closePack();
            // A negative focusTarget[3] means there is no current location.
            GameData.targetLocation = focusTarget[3] < 0 ? -1 : GameData.roomLocations[focusTarget[3]];
            // From here on, a subState of 0 or more is the selected location.
            subState = GameData.roomLocations[currentLevel];
            screenId = 30;
            frame.setAnimation(32, false);
            // screen centre (66, 88) in 8.8 fixed point
            frame.posX = 16896;
            frame.posY = 22528;
            cursor.currentAnim = -1;
          } else if (subState <= -3) {
            // a message is shown; the location is stored as -location - 3
            GameData.drawMessages(graphics);
            if (selectPressed) {
              screenId = 30;
              subState = -subState - 3;
            }
          } else {
            menuCursor[2] = 666 + subState;
            // In the room list, back returns to location selection. Otherwise the map closes, and
            // the cleanup below runs once screenState has changed.
            if (keyState[13] < 0) {
              if (screenId == 31) {
                screenId = 30;
              } else {
                screenState = 7;
                screenId = 22;
                confirmExit = true;
                transitionTime = 0;
              }
            }
            if (screenId == 31) {
              updateMenuInput(false);
              drawMenu(graphics, false, true);
              int minutes;
              if ((minutes = GameData.travelMinutes(currentLevel, subState)) > 0) {
                GameData.drawBox(graphics, 86, 146, 27, 11, 13092848, 16777215, 0);
                font.drawText(graphics, GameEngine.formatTime(minutes * 60L, false), 89, 152, Graphics.VCENTER | Graphics.LEFT, 1);
              }
              if (selectPressed || keyState[14] < 0) {
                // The last entry is item 475, appended after the rooms, and it returns to location
                // selection.
                if (menuCursor[0] == menuCursor[1] - 1) {
                  screenId = 30;
                } else {
                  // Menu items store room + 185, so item 187 is room 2.
                  int room = itemIds[menuCursor[0]] - 185;
                  if ((GameData.unlockedRooms & 1L << room) == 0L) {
                    GameData.showMessage(755);
                    subState = -subState - 3;
                  } else {
                    short condition;
                    // A condition of -1 means the room has none. When its condition holds, travel
                    // is refused and only this message is queued. Ids above 760 fall back to 755.
                    if ((condition = roomBlockConditions[room]) != -1 && GameData.checkCondition(condition, null, false)) {
                      GameData.messageQueue.removeAllElements();
                      int messageId;
                      if ((messageId = 756 + roomBlockMessages[room]) > 760) {
                        messageId = 755;
                      }
                      GameData.showMessage(messageId);
                      subState = -subState - 3;
                    } else {
                      int travel = GameData.travelMinutes(currentLevel, subState);
                      // Travel adds minutes × 1000 clock units (travel × 60 × 1000 / 60), so 20
                      // minutes add 20000. This matches the cheat screen, where one hour is 60000
                      // units. The clock is advanced and refreshed before requestLevel runs.
                      GameEngine.gameTime += travel * 60L * 1000L / 60L;
                      GameEngine.refresh(true);
                      requestLevel(room);
                    }
                  }
                }
              }
            } else if (screenId == 30) {
              frame.draw(graphics);
              // The loading animation continues from frame 7 to 14, then its sprite is dropped.
              // alphaLevels[1] makes this happen once per visit.
              if (alphaLevels[1] == 0) {
                dirtyMask |= 0x3ff;
                paintHud(graphics);
                if (alphaLevels[0] < 14) {
                  drawStripeTransition(graphics);
                  alphaLevels[0]++;
                  return;
                }
                pendingBitmaps[0] = null;
                alphaLevels[1] = 1;
              }
              // Only one direction applies per frame, checked in the order left, right, up, down.
              // A link equal to the current location means no move.
              boolean left = keyState[3] < 0;
              boolean right = keyState[4] < 0;
              boolean up = keyState[1] < 0;
              boolean down = keyState[2] < 0;
              int previous;
              int target = previous = subState;
              if (left) {
                target = GameData.mapLinks[subState << 2];
              } else if (right) {
                target = GameData.mapLinks[(subState << 2) + 1];
              } else if (up) {
                target = GameData.mapLinks[(subState << 2) + 2];
              } else if (down) {
                target = GameData.mapLinks[(subState << 2) + 3];
              }
              if (target != previous) {
                cursor.currentAnim = -1;
                subState = target;
              }
              // first pass counts the rooms of this location, second pass fills the menu
              int count = 0;
              for (int pass = 0; pass < 2; pass++) {
                for (int room = 0; room < GameData.roomLocations.length; room++) {
                  if (GameData.roomLocations[room] == subState && (GameData.unlockedRooms & 1L << room) != 0L
                      && (GameData.knownRooms & 1L << room) != 0L) {
                    if (pass == 1) {
                      itemIds[count] = room + 185;
                      if ((GameData.unlockedRooms & 1L << room) == 0L || (GameData.knownRooms & 1L << room) == 0L) {
                        itemValues[count] = 25;
                      }
                    }
                    count++;
                  }
                }
                // After the counting pass, the menu is sized to count, item 475 is placed at index
                // count as the final entry, and count is reset so the second pass fills from index
                // 0.
                if (pass == 0) {
                  initMenu(count, 0, true);
                  itemIds[count] = 475;
                  count = 0;
                }
              }
              menuCursor[3] = 476;
              menuCursor[5] = -1;
              // Select opens the room list only when no direction was pressed in the same frame.
              if ((selectPressed || keyState[14] < 0) && !left && !up && !right && !down) {
                screenId = 31;
              }
              // The menu is drawn 3 pixels higher, and the translation is undone right after.
              graphics.translate(0, -3);
              drawMenu(graphics, true, true);
              graphics.translate(0, 3);
              int minutes;
              if ((minutes = GameData.travelMinutes(currentLevel, subState)) > 0) {
                GameData.drawBox(graphics, 86, 146, 27, 11, 13092848, 16777215, 0);
                font.drawText(graphics, GameEngine.formatTime(minutes * 60L, false), 89, 152, Graphics.VCENTER | Graphics.LEFT, 1);
              }
            }
          }
          graphics.setClip(0, 0, 132, 176);
          // An anim of -1 restarts the cursor animation after each move.
          if (cursor.currentAnim == -1) {
            cursor.setAnimation(2, false);
          }
          // Leaving the map frees its sprite, background and tables and requests a collection. Any
          // later use of roomLocations, mapLinks or mapExtras has to reload them from "/1".
          if (screenState != 15) {
            panelPainter = null;
            backgroundImage = null;
            GameData.roomLocations = null;
            GameData.mapLinks = null;
            GameData.mapExtras = null;
            System.gc();
          }
          frameCounter++;
          return;
        }
      case 16:
        {
          // Information pages (26, 28, 29), switched with left and right
          Actor frame = widgets[8];
          switch (screenId) {
            // -1 closes the pages and restores returnScreenId, or 0 if none was saved.
            case -1:
              screenState = 7;
              if ((screenId = returnScreenId) == -1) {
                screenId = 0;
              }
              GameEngine.drawRoomLayer(graphics, true, true);
              GameData.messageDelay = 1000L;
              GameEngine.pendingEvent = null;
              frameCounter = 0;
              break;
            case 26:
              {
                if (frameCounter == 0 || fullRedraw) {
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 132, 156);
                  graphics.setColor(0);
                  graphics.fillRect(0, 20, 132, 141);
                  frame.posX = 16896;
                  frame.posY = 22528;
                  frame.setAnimation(13, false);
                  frame.draw(graphics);
                }
                if (keyState[13] < 0) {
                  graphics.setColor(0);
                  graphics.fillRect(0, 10, 96, 10);
                  screenId = -1;
                  returnScreenId = -1;
                  textScrollY = 0;
                }
                String text = GameData.getText(GameData.textTable, 107);
                font.computeTextSize(text);
                int textHeight = Animation.textHeight;
                graphics.setClip(6, 72, Animation.textWidth + 4, 57);
                graphics.setColor(16772481);
                graphics.fillRect(6, 72, Animation.textWidth + 4, 57);
                if (text != null) {
                  // text taller than the box scrolls upwards
                  font.drawText(graphics, text, 6, textHeight < 57 ? 73 : textScrollY, Graphics.TOP | Graphics.LEFT, 1);
                  // Once the text's bottom edge (textScrollY + textHeight) rises above the box top
                  // at 72, it restarts at 129, the box bottom. With a height of 80 the restart
                  // happens when textScrollY drops below -8.
                  if (--textScrollY < 72 - textHeight) {
                    textScrollY = 129;
                  }
                }
                break;
              }
            case 28:
              {
                graphics.setClip(0, 0, 132, 176);
                boolean redraw = fullRedraw;
                if (frameCounter == 0) {
                  redraw = true;
                  menuVars[0] = 0;
                }
                // Built once and kept across visits: the attribute indices whose stat flag bit 0
                // is clear.
                if (selectedIndices == null) {
                  // first pass counts the visible stats, second pass stores them
                  int count = 0;
                  for (int pass = 0; pass < 2; pass++) {
                    for (int stat = 0; stat < units[0].attributes.length; stat++) {
                      if ((GameData.getStatFlags(stat, 1) & 1) != 1) {
                        if (pass == 1) {
                          selectedIndices[count] = stat;
                        }
                        count++;
                      }
                    }
                    if (pass == 0) {
                      selectedIndices = new int[count];
                      count = 0;
                    }
                  }
                }
                // The offset moves by 2 and is clamped to 0 .. length - 4, so 10 stats allow a
                // maximum offset of 6.
                if (keyState[1] < 0) {
                  redraw = true;
                  menuVars[0] -= 2;
                  if (menuVars[0] < 0) {
                    menuVars[0] = 0;
                  }
                  fullRedraw = true;
                }
                if (keyState[2] < 0) {
                  redraw = true;
                  menuVars[0] += 2;
                  if (menuVars[0] >= selectedIndices.length - 1 - 3) {
                    menuVars[0] = selectedIndices.length - 1 - 3;
                  }
                  fullRedraw = true;
                }
                if (redraw) {
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 132, 156);
                  frame.posX = 16896;
                  frame.posY = 22528;
                  frame.setAnimation(18, false);
                  frame.draw(graphics);
                }
                Actor statsPanel = widgets[10];
                statsPanel.setAnimation(19, false);
                statsPanel.posX = 16896;
                statsPanel.posY = 22528;
                statsPanel.draw(graphics);
                statsPanel.update();
                if (keyState[13] >= 0 && keyState[6] >= 0) {
                  break;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 10, 96, 10);
                screenId = -1;
                break;
              }
            case 29:
              {
                if (frameCounter != 0 && !fullRedraw) {
                  frame.posX = 16896;
                  frame.posY = 22528;
                  frame.setAnimation(20, false);
                  int[] origin = frame.getMarker(11);
                  frame.posX = origin[0] << 8;
                  int row = 0;
                  // The list ends at the first entry below 1. Only members with spriteData[13] of 28 or
                  // more get a row, alternating anims 22 and 23, each one bounds-height lower than
                  // the last.
                  for (int i = 0; i < GameData.partyMembers.length && GameData.partyMembers[i] >= 1; i++) {
                    graphics.setClip(0, 0, 132, 176);
                    GameData member = units[GameData.partyMembers[i]];
                    if (member.spriteData[13] >= 28) {
                      frame.setAnimation(22 + row % 2, false);
                      int[] bounds = frame.getBounds();
                      GloftLVNI.getString(member.attributes[1]);
                      menuVars[0] = i;
                      frame.posY = (origin[1] << 8) + row * (bounds[3] - bounds[1]);
                      if (menuVars[0] == menuVars[1] || menuVars[0] == menuVars[4] || frameCounter <= 3 || menuVars[4] == -1) {
                        frame.draw(graphics);
                      }
                      row++;
                    }
                  }
                  // After the first content frame only the matching rows are repainted.
                  if (menuVars[4] == -1) {
                    menuVars[4] = 0;
                  }
                  if (keyState[13] >= 0 && keyState[6] >= 0) {
                    break;
                  }
                  graphics.setColor(0);
                  graphics.fillRect(0, 10, 96, 10);
                  screenId = -1;
                  break;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 132, 156);
                frame.posX = 16896;
                frame.posY = 22528;
                frame.setAnimation(20, false);
                frame.draw(graphics);
                if (!fullRedraw) {
                  menuCursor[1] = 0;
                }
                menuVars[4] = -1;
                break;
              }
            default:
              break;
          }
          graphics.setClip(0, 0, 132, 176);
          if (screenState != 7 && (frameCounter == 0 || fullRedraw)) {
            GameEngine.drawRoomLayer(graphics, true, true);
            // The refresh sees this actor centred; its position and anim are restored afterwards.
            Actor hud = widgets[8];
            int savedX = hud.posX;
            int savedY = hud.posY;
            int savedAnim = hud.currentAnim;
            hud.posX = 16896;
            hud.posY = 22528;
            GameEngine.focusUnit = -1;
            GameEngine.refresh(false);
            hud.posX = savedX;
            hud.posY = savedY;
            hud.currentAnim = savedAnim;
          }
          if (screenState != 7 && screenId >= 0 && screenId != 77 && screenId != 78 && screenId != 79) {
            if (screenId != 27 && screenId > 0) {
              // page 27 is skipped, so later pages shift down by one
              int page;
              if ((page = screenId) > 27) {
                page--;
              }
              // Tab animations go 8, 10, 12 for pages 26, 28 and 29, because pages above 27 are
              // shifted down by one first.
              int tabAnim = 8 + (page - 26 << 1);
              Actor tabs = widgets[9];
              tabs.setAnimation(tabAnim, false);
              widgets[9].posX = 16896;
              widgets[9].posY = 22528;
              // drawFrame takes pixel coordinates (66, 88), while actor positions use 8.8 fixed
              // point.
              widgets[9].animation.drawFrame(graphics, widgets[9].currentAnim - 1, 0, 66, 88, 0, 0, 0);
              widgets[9].draw(graphics);
              widgets[9].update();
            }
            // Left and right cycle through pages 26, 28 and 29 with wraparound, always skipping
            // 27. This only happens when flag 0x200 is clear, no dialog is open and the page is
            // not 27.
            if ((GameData.uiFlags & 0x200) == 0 && screenId != 27 && GameData.dialogText == null) {
              if (keyState[3] == 1) {
                if ((nextState = screenId - 1) == 27) {
                  nextState--;
                }
                if (nextState < 26) {
                  nextState = 29;
                }
              }
              if (keyState[4] == 1) {
                if ((nextState = screenId + 1) == 27) {
                  nextState++;
                }
                if (nextState > 29) {
                  nextState = 26;
                }
              }
            }
            // Switching page resets frameCounter to 0, so the new page runs its first-frame full
            // draw.
            if (nextState >= 0) {
              screenId = nextState;
              nextState = -1;
              frameCounter = 0;
              return;
            }
            frameCounter++;
            return;
          }
          break;
        }
      case 18:
        {
          // Character creation
          GameData player = units[0];
          Actor playerActor = sprites[0];
          Actor frame = widgets[8];
          Actor highlight = widgets[9];
          graphics.setClip(0, 0, 132, 176);
          fullRedraw = true;
          // This runs once; the defaults match gender 0's look in the toggle below.
          if (!initialized) {
            backgroundImage = null;
            GameData.resetState(false);
            player.attributes[14] = 1;
            if (player.attributes[0] == 0) {
              playerName = GloftLVNI.getString(477);
            } else {
              playerName = GloftLVNI.getString(504);
            }
            player.attributes[3] = 1;
            player.attributes[8] = 26;
            player.attributes[9] = 26;
            player.attributes[4] = 0;
            player.attributes[5] = 12;
            player.attributes[55] = 83;
            player.applyOutfit(player.attributes[55]);
            player.setAnimation(8 + (player.attributes[0] << 1), 0, false);
            subState = 0;
            fullRedraw = true;
            GloftLVNI.playSound(21, -1);
            initialized = true;
          }
          // fullRedraw is set on every call above, so this full repaint runs every frame on
          // this screen.
          if (subState == -1 || fullRedraw || justResumed) {
            graphics.setColor(-15268308);
            graphics.fillRect(0, 0, 132, 176);
            if (subState == -1) {
              subState = 0;
            }
            frame.posX = 16896;
            frame.posY = 22528;
            drawPanelSprites(frame);
            frame.setAnimation(33, false);
            frame.draw(graphics);
            graphics.setColor(-15268308);
            graphics.fillRect(0, 166, 132, 15);
            paintSoftKeys(graphics);
          }
          GameData.scrollOffsets[0] = 0;
          GameData.scrollOffsets[1] = 0;
          boolean nameConfirmed = false;
          if (GameData.dialogText != null) {
            drawConfirmDialog(graphics);
            graphics.setColor(-15268308);
            graphics.fillRect(0, 161, 132, 15);
            drawSoftKeyLabels(-1, 732);
            if (!selectPressed && keyState[14] >= 0) {
              break;
            }
            // With subState 0 the dialog only closes, and subState -1 forces a repaint next frame.
            if (subState == 0) {
              GameData.dialogText = null;
              subState = -1;
              return;
            }
            // start a new game: drop the old save and reset the game state
            GameData.dialogText = null;
            try {
              // The old save store is removed before the progress reset. A failure, including a
              // missing store, is ignored.
              RecordStore.deleteRecordStore(new StringBuffer().append("LasVegasNights").append(0)
                  .toString());
            } catch (Exception ignored) {}
            GloftLVNI.clearProgress();
            GloftLVNI.saveProgress();
            // Only bit 2 (value 4) is set, so room 2 alone is unlocked and known, the room entered
            // below.
            GameData.unlockedRooms = 4L;
            GameData.knownRooms = 4L;
            GameData.resetState(true);
            screenState = 7;
            scheduledSceneDelay = 0L;
            scheduledSceneId = -1;
            scheduledSceneLevel = -1;
            scheduledSceneConfirm = false;
            GameData.initPlayer(player);
            GameData.placePerson(player, GameData.startPosition);
            GameData.startRoom = 7;
            GameData.startStyle = player.attributes[4];
            GameData.initialized = true;
            GameData.eventStep = 0;
            activityTipStage = 0;
            purchaseTipStage = 0;
            // Every person except the player at index 0 is dropped.
            for (int i = 1; i < units.length; i++) {
              units[i] = null;
            }
            GameData.showNotice(GloftLVNI.getString(652), 2);
            GameData.uiFlags &= ~0x100;
            requestLevel(2);
            dpadDeltas[2] = 1;
            dpadDeltas[3] = 0;
            return;
          }
          // animId is 8 + 2 × gender, so gender 1 gives 10. gender recovers attributes[0] from it.
          int animId = 8 + (player.attributes[0] << 1);
          int gender = (animId - 8) / 2;
          boolean left = keyState[3] == 1;
          boolean right = keyState[4] == 1;
          boolean up = keyState[1] == 1;
          boolean down = keyState[2] == 1;
          if (subState == 1 && (keyState[5] < 0 || keyState[14] < 0)) {
            // enter name editing
            subState = 63;
            String blank = "----------";
            if (player.attributes[0] == 1 && playerName.compareTo(GloftLVNI.getString(504)) == 0) {
              playerName = blank;
            } else if (player.attributes[0] == 0 && playerName.compareTo(GloftLVNI.getString(477)) == 0) {
              playerName = blank;
            } else {
              // Padding to ten characters assumes the name is at most ten long; a longer name
              // makes substring fail.
              playerName = new StringBuffer().append(playerName).append(blank.substring(0, blank.length() - playerName.length()))
                  .toString();
            }
            int cursorPos;
            // The cursor starts at the first blank. If there is none it starts on the last
            // character.
            if ((cursorPos = playerName.indexOf('-')) == -1) {
              cursorPos = playerName.length() - 1;
            }
            // While editing, menuVars[2] is the cursor position (0-10), menuVars[3] the character
            // index within the current key's list, menuVars[4] the milliseconds since the last key
            // press, and menuVars[5] the last key pressed (-1 for none).
            menuVars[2] = cursorPos;
            menuVars[3] = -1;
            menuVars[4] = -1;
            menuVars[5] = -1;
            savedText = null;
            clearKeys();
          } else if (subState != 63) {
            // Rows 0-9 wrap around, and row 6 is always skipped in both directions.
            if (up) {
              if (--subState == 6) {
                subState = 5;
              }
              GameEngine.drawRoomLayer(graphics, false, true);
            }
            if (down) {
              if (++subState == 6) {
                subState = 7;
              }
              GameEngine.drawRoomLayer(graphics, false, true);
            }
            if (subState < 0) {
              subState = 9;
            }
            if (subState > 9) {
              subState = 0;
            }
          }
          boolean changed = false;
          int labelAnim = 0;
          int[] marker = null;
          frame.posX = 16896;
          frame.posY = 22528;
          frame.currentAnim = -1;
          frame.setAnimation(33, false);
          int part = -1;
          int partCount = -1;
          // Rows 4 and 7 use part 5, rows 5 and 8 use part 2, and rows 6 and 9 use part 4.
          if (subState == 4 || subState == 7) {
            part = 5;
          }
          if (subState == 5 || subState == 8) {
            part = 2;
          }
          if (subState == 6 || subState == 9) {
            part = 4;
          }
          if (part != -1) {
            // partCount is 1 + frameCount / steps, so 12 frames in steps of 3 give 5.
            partCount = 1 + lookParts[gender][part].frameCount / framesPerChoice[gender][part];
            menuVars[0] = partCount;
            menuVars[1] = part;
          }
          if (subState == 0) {
            labelAnim = 35;
            marker = frame.getMarker(26);
            paintOverlay(graphics, marker[0], marker[1]);
            if (left || right) {
              if (player.attributes[0] == 1 && playerName.compareTo(GloftLVNI.getString(504)) == 0) {
                playerName = GloftLVNI.getString(477);
              } else if (player.attributes[0] == 0 && playerName.compareTo(GloftLVNI.getString(477)) == 0) {
                playerName = GloftLVNI.getString(504);
              }
              // The gender toggles between 0 and 1. The default name is swapped only while it is
              // still the other gender's default. Each gender gets its own default look.
              player.attributes[0] = (player.attributes[0] + 1) & 1;
              if ((languageIndex = player.attributes[0]) == 0) {
                player.attributes[8] = 26;
                player.attributes[9] = 26;
                player.attributes[4] = 0;
                player.attributes[5] = 12;
                player.attributes[55] = 83;
              } else {
                player.attributes[8] = 5;
                player.attributes[9] = 105;
                player.attributes[4] = 6;
                player.attributes[5] = 4;
                player.attributes[55] = 19;
              }
              player.attributes[3] = 1;
              player.applyOutfit(player.attributes[55]);
              animId = 8 + (player.attributes[0] << 1);
              int newGender = (animId - 8) / 2;
              playerActor.animation = animations[newGender];
              changed = true;
            }
          } else if (subState == 1) {
            labelAnim = 37;
            marker = frame.getMarker(28);
            paintOverlay(graphics, marker[0], marker[1]);
          } else if (subState == 63) {
            // playerNameBackup holds the name without the blinking '?'. It is restored here first,
            // so a cursor mark drawn last frame never becomes part of the name.
            if (savedText == null) {
              savedText = playerName;
            } else {
              playerName = savedText;
            }
            // characters cycled by each key, multi-tap style
            char[][] keyChars = {{'\u00e1', '\u00e2', '\u00f7', '\u00e7'},
                {'\u00e4', '\u00e5', '\u00f6', '\u00fa'}, {'\u00e9', '\u00ea', '\u00eb', '\u00ec'},
                {'\u00ed', '\u00ee', '\u00ef'}, {'\u00f0', '\u00f2', '\u00f3'},
                {'\u00f4', '\u00f5', '\u00e6', '\u00e8'},
                {'\u00e3', '\u00fe', '\u00fb', '\u00fd', '\u00ff'},
                {'\u00f9', '\u00f8', '\u00fc', '\u00e0', '\u00f1'}, {' '}};
            labelAnim = 37;
            marker = frame.getMarker(28);
            paintOverlay(graphics, marker[0], marker[1]);
            GameEngine.drawRoomLayer(graphics, false, true);
            // When several keys are down, the last matching check wins. A space (key 8) is
            // accepted only while the trimmed name contains no space.
            int pressedKey = -1;
            // Input is taken only while the cursor is on one of the ten positions 0-9.
            if (menuVars[2] <= 9) {
              if (!fromGameAction) {
                if (keyState[1] < 0) {
                  pressedKey = 0;
                }
                if (keyState[8] < 0) {
                  pressedKey = 1;
                }
                if (keyState[3] < 0) {
                  pressedKey = 2;
                }
                if (selectPressed) {
                  pressedKey = 3;
                }
                if (keyState[4] < 0) {
                  pressedKey = 4;
                }
                if (keyState[9] < 0) {
                  pressedKey = 5;
                }
                if (keyState[2] < 0) {
                  pressedKey = 6;
                }
                if (keyState[10] < 0) {
                  pressedKey = 7;
                }
                if (keyState[6] < 0 && playerName.trim().indexOf(keyChars[8][0]) == -1) {
                  pressedKey = 8;
                }
              }
              if (pressedKey == -1) {
                menuVars[4] += frameDelta;
              } else {
                // Pressing the same key again cycles through its characters with wraparound. A
                // different key first advances past any pending character, then starts at its
                // first character.
                if (menuVars[5] == pressedKey) {
                  menuVars[3]++;
                  menuVars[3] %= keyChars[pressedKey].length;
                } else {
                  if (menuVars[5] >= 0) {
                    menuVars[2]++;
                  }
                  menuVars[3] = 0;
                }
                menuVars[5] = pressedKey;
                menuVars[4] = 0;
              }
            }
            if (menuVars[2] <= 9 && menuVars[5] >= 0) {
              // The pending character is written at the cursor. After more than 1000 ms without a
              // key press it is committed and the cursor moves on.
              playerName = new StringBuffer().append(playerName.substring(0, menuVars[2])).append(keyChars[menuVars[5]][menuVars[3]])
                  .append(playerName.substring(menuVars[2] + 1, playerName.length())).toString();
              // after a second without input the character is accepted
              if (menuVars[4] > 1000) {
                menuVars[2]++;
                menuVars[4] = 0;
                menuVars[5] = -1;
              }
            }
            // The '?' cursor shows for two ticks out of every four, and only when no character is
            // pending.
            if (blinkTicks % 4L < 2L && menuVars[5] < 0 && menuVars[2] <= 9) {
              // blinking cursor
              playerName = new StringBuffer().append(playerName.substring(0, menuVars[2])).append("?")
                  .append(playerName.substring(menuVars[2] + 1, playerName.length())).toString();
            } else {
              savedText = playerName;
            }
            // Delete clears a pending character. At position 10 it blanks the last character.
            // Otherwise it steps back one position and blanks two.
            if (keyState[13] < 0) {
              // delete
              if (menuVars[5] != -1 && menuVars[2] != 10) {
                playerName = new StringBuffer().append(playerName.substring(0, menuVars[2])).append("-")
                    .append(playerName.substring(menuVars[2] + 1, playerName.length())).toString();
              } else if (menuVars[2] == 10) {
                menuVars[2]--;
                playerName = new StringBuffer().append(playerName.substring(0, playerName.length() - 1)).append("-").toString();
              } else if (menuVars[2] > 0) {
                menuVars[2]--;
                playerName = new StringBuffer().append(playerName.substring(0, menuVars[2])).append("--")
                    .append(playerName.substring(menuVars[2] + 2, playerName.length())).toString();
              }
              menuVars[4] = 0;
              menuVars[5] = -1;
              savedText = playerName;
            } else if (keyState[14] < 0 || selectPressed && fromGameAction) {
              // confirm: cut at the cursor or the first blank
              int terminator = '-';
              if (playerName.indexOf('?') >= 0) {
                terminator = '?';
              }
              int end;
              if ((end = playerName.indexOf(terminator)) >= 0) {
                playerName = playerName.substring(0, end);
              }
              if ((playerName = playerName.trim()).length() <= 2) {
                if (player.attributes[0] == 1) {
                  playerName = GloftLVNI.getString(504);
                } else {
                  playerName = GloftLVNI.getString(477);
                }
                subState = 1;
              } else {
                subState = 2;
              }
              GameEngine.drawRoomLayer(graphics, true, true);
              clearKeys();
              nameConfirmed = true;
            }
          } else if (subState == 3) {
            labelAnim = 38;
            marker = frame.getMarker(32);
            paintOverlay(graphics, marker[0], marker[1]);
            if (selectPressed || keyState[14] < 0) {
              player.randomizeLook(gender);
              changed = true;
            }
          } else if (subState == 4) {
            labelAnim = 39;
            marker = frame.getMarker(34);
            // Stepping repeats until isStyleAvailable accepts the style. The range is 0 to
            // partCount - 2.
            do {
              if (left) {
                player.attributes[4]--;
              }
              if (right) {
                player.attributes[4]++;
              }
              if (player.attributes[4] < 0) {
                player.attributes[4] = partCount - 2;
              }
              if (player.attributes[4] > partCount - 2) {
                player.attributes[4] = 0;
              }
              if (left || right) {
                changed = true;
              }
            } while (!GameData.isStyleAvailable(player.attributes[4]));
          } else if (subState == 5) {
            labelAnim = 39;
            marker = frame.getMarker(34);
            marker[1] += 9;
            int outfit;
            // An outfit of 67 from nextOutfit leaves the current outfit unchanged.
            if (left && (outfit = player.nextOutfit(false)) != 67) {
              player.attributes[55] = outfit;
            }
            int nextOutfit;
            if (right && (nextOutfit = player.nextOutfit(true)) != 67) {
              player.attributes[55] = nextOutfit;
            }
            player.applyOutfit(player.attributes[55]);
            if (left || right) {
              changed = true;
            }
          } else if (subState == 7) {
            labelAnim = 42;
            marker = frame.getMarker(34);
            int styleCount = lookParts[gender][5].animCount;
            if (left) {
              player.attributes[5]--;
              // Values 33-36 are always jumped over: moving left from 37 lands on 32, and moving
              // right from 32 lands on 37. Below 0 the value wraps to styleCount - 1, and above
              // that it wraps to 0.
              if (player.attributes[5] >= 33 && player.attributes[5] <= 36) {
                player.attributes[5] = 32;
              }
            }
            if (right) {
              player.attributes[5]++;
              if (player.attributes[5] >= 33 && player.attributes[5] <= 36) {
                player.attributes[5] = 37;
              }
            }
            if (player.attributes[5] < 0) {
              player.attributes[5] = styleCount - 1;
            }
            if (player.attributes[5] > styleCount - 1) {
              player.attributes[5] = 0;
            }
            if (left || right) {
              changed = true;
            }
          } else if (subState == 8) {
            labelAnim = 42;
            marker = frame.getMarker(34);
            marker[1] += 9;
            if (left) {
              player.attributes[8] -= 8;
            }
            if (right) {
              player.attributes[8] += 8;
            }
            // Colour values step by 8 and wrap within 0-183. 180 + 8 = 188 wraps to 4, and 4 - 8 =
            // -4 wraps to 180.
            if (player.attributes[8] < 0) {
              player.attributes[8] = 184 + player.attributes[8];
            }
            if (player.attributes[8] > 183) {
              player.attributes[8] = player.attributes[8] - 183 - 1;
            }
            if (left || right) {
              changed = true;
            }
          } else if (subState == 9) {
            labelAnim = 42;
            marker = frame.getMarker(34);
            marker[1] += 18;
            if (left) {
              player.attributes[9] -= 8;
            }
            if (right) {
              player.attributes[9] += 8;
            }
            // Same wrap as the row above, within 0-183.
            if (player.attributes[9] < 0) {
              player.attributes[9] = 184 + player.attributes[9];
            }
            if (player.attributes[9] > 183) {
              player.attributes[9] = player.attributes[9] - 183 - 1;
            }
            if (left || right) {
              changed = true;
            }
          } else if (subState == 2) {
            labelAnim = 45;
            marker = frame.getMarker(41);
            paintOverlay(graphics, marker[0], marker[1]);
            if (left) {
              player.attributes[3]--;
            }
            if (right) {
              player.attributes[3]++;
            }
            if (player.attributes[3] < 0) {
              player.attributes[3] = 8;
            }
            if (player.attributes[3] >= 9) {
              player.attributes[3] = 0;
            }
            if (left || right) {
              changed = true;
            }
          }
          if (subState != 63 && (up || down || changed || nameConfirmed)) {
            frame.posX = 16896;
            frame.posY = 22528;
            drawPanelSprites(frame);
            frame.setAnimation(33, false);
            frame.draw(graphics);
          }
          if (!nameConfirmed) {
            // Labels 39 and 42 are drawn after the panel so they sit on top of it. The other
            // labels are drawn before it.
            if (marker != null && labelAnim != 39 && labelAnim != 42) {
              graphics.setClip(0, 0, 132, 176);
              frame.posX = marker[0] << 8;
              frame.posY = marker[1] << 8;
              frame.currentAnim = -1;
              frame.setAnimation(labelAnim, false);
              frame.draw(graphics);
              if (subState == 0 || subState == 2) {
                if (subState == 0) {
                  highlight.setAnimation(36, false);
                } else {
                  highlight.setAnimation(46, false);
                }
                highlight.posX = frame.posX;
                highlight.posY = frame.posY;
                highlight.draw(graphics);
                highlight.update();
              }
            }
            graphics.setClip(0, 0, 132, 176);
            if (changed) {
              // The animation cache is cleared before the player animation is rebuilt with the new
              // look.
              Animation.freeAll();
              player.setAnimation(animId, 0, false);
            }
            frame.posX = 16896;
            frame.posY = 22528;
            if (subState >= 4 && subState <= 9) {
              frame.setAnimation(41, false);
            } else {
              frame.setAnimation(34, false);
            }
            frame.draw(graphics);
            if ((labelAnim == 39 || labelAnim == 42) && marker != null) {
              graphics.setClip(0, 0, 132, 176);
              if (labelAnim == 42) {
                frame.setAnimation(44, false);
                frame.draw(graphics);
              }
              frame.posX = marker[0] << 8;
              frame.posY = marker[1] << 8;
              frame.currentAnim = -1;
              frame.setAnimation(labelAnim, false);
              frame.draw(graphics);
              highlight.posX = frame.posX;
              highlight.posY = frame.posY;
              if (labelAnim == 39) {
                highlight.setAnimation(40, false);
              } else {
                highlight.setAnimation(43, false);
              }
              highlight.draw(graphics);
              highlight.update();
            }
          }
          // Key 14 outside rows 1 and 3 and name editing shows popup 1128, or 753 when a save
          // exists, and returns to row 0.
          if (subState != 63 && subState != 1 && subState != 3 && keyState[14] < 0) {
            if (!hasSave) {
              GameData.showDialog(GloftLVNI.getString(1128), 200);
            } else {
              GameData.showDialog(GloftLVNI.getString(753), 200);
            }
            subState = 0;
            break;
          }
          if (subState != 63 && keyState[13] < 0) {
            subState = 0;
            forceRestart = true;
            screenState = 3;
          }
          return;
        }
      default:
        break;
    }
  }

    /**
     * Owns the per-frame update and drawing of the 132 x 176 screen. The map view spans y 20 to 161,
     * with a status strip above and soft-key labels below. All state is static, so there is a single
     * canvas.
     */

   // Per-frame logic and drawing while the game is in its in-game state.
   private static void update() {
      switch(screenState) {
         case 7: {
            Actor player = sprites[0];
            GameData hero = units[0];
            if ((screenId == 0 || screenId == 5 || screenId == 16 || screenId == 104) && !messageBlocking && dpadDeltas[3] == 0) {
               // Game time runs at timeScale percent of real time: at 100 a 50 ms frame adds 50
               // ms, and at the 8000 set by screen 103 the same frame adds 4000 ms. Only screens
               // 0, 5, 16 and 104 advance it, and never while fast-forwarding or while
               // dpadDeltas[3] is non-zero.
               long elapsed = frameDelta * GameEngine.timeScale / 100L;
               GameEngine.gameTime += elapsed;
               // scheduledSceneDelay counts down only while a selection is pending, and is clamped at 0
               // so the exact-zero check on screen 0 is reached.
               if (scheduledSceneLevel != -1) {
                  if (scheduledSceneDelay > 0L) {
                     scheduledSceneDelay -= elapsed;
                  }

                  if (scheduledSceneDelay < 0L) {
                     scheduledSceneDelay = 0L;
                  }
               }

               // Clamp so that screens 5 and 104 never run past timeLimit; screen 104 ends when
               // gameTime reaches it.
               if ((screenId == 5 || screenId == 104) && GameEngine.gameTime > GameEngine.timeLimit) {
                  GameEngine.gameTime = GameEngine.timeLimit;
               }

               hero.tick();
               GameData.setMessageOpen(false);
            }

            GameData heroUnit = units[0];
            if (pendingMoney != 0) {
               int step;
               // The drain moves at most pendingStep per frame and never past zero. For example,
               // pendingMoney 250 with pendingStep 100 pays 100, 100, then 50. This only reaches
               // zero if pendingStep has the same sign as pendingMoney.
               if (pendingMoney > 0) {
                  step = Math.min(pendingStep, pendingMoney);
               } else {
                  step = Math.max(pendingStep, pendingMoney);
               }

               heroUnit.changeAttribute(42, step);
               pendingMoney -= step;
               // Bit 0x4 of dirtyMask is set on every frame that money changes.
               dirtyMask |= 4;
            }

            switch(screenId) {
               case 0: {
                  if (keyState[6] < 0 && cheatUnlocked) {
                     screenState = 11;
                  }

                  // The scheduled scene starts only when scheduledSceneDelay has counted down to exactly
                  // 0 on the level stored in scheduledSceneLevel.
                  if (scheduledSceneLevel == currentLevel && scheduledSceneDelay == 0L) {
                     scheduledSceneLevel = -1;
                     beginScene(scheduledSceneId, 0);
                  }

                  GameData.idleTime += frameDelta;
                  if (!messageBlocking) {
                     Actor heroSprite = sprites[0];
                     GameData mover = units[0];
                     // Movement tests keyState above 0 (held), while menu and pause actions test
                     // below 0.
                     boolean left = keyState[3] > 0;
                     boolean right = keyState[4] > 0;
                     boolean up = keyState[1] > 0;
                     boolean down = keyState[2] > 0;
                     // Diagonals are tested before single directions so that a two-key combination
                     // wins. Keys 7 to 10 trigger the same diagonals on their own.
                     if (up && right || keyState[8] > 0) {
                        mover.walk(0, -648, 6, 0);
                     } else if (up && left || keyState[7] > 0) {
                        mover.walk(-648, 0, 6, 1);
                     } else if (down && right || keyState[10] > 0) {
                        mover.walk(648, 0, 4, 0);
                     } else if (down && left || keyState[9] > 0) {
                        mover.walk(0, 648, 4, 1);
                     } else if (right) {
                        mover.walk(460, -460, 4, 0);
                     } else if (left) {
                        mover.walk(-460, 460, 4, 1);
                     } else if (up) {
                        mover.walk(-614, -614, 7, heroSprite.flags);
                     } else if (down) {
                        mover.walk(614, 614, 5, heroSprite.flags);
                     }

                     GameData.refreshStatus();
                     if (selectPressed) {
                        depth = 0;
                        if (GameEngine.focusUnit >= 0) {
                           GameData target = units[GameEngine.focusUnit];
                           dispatchCommand(6, GameEngine.focusUnit, 0);
                           byte blockedTag;
                           // A unit whose tag matches saveFlags[25] is refused unless
                           // saveFlags[24] names the current level.
                           if ((blockedTag = GameEngine.saveFlags[25]) > 0 && target.spriteData[6] == blockedTag && GameEngine.saveFlags[24] != currentLevel) {
                              GameData.showMessage(663);
                              GameData.messageDone = true;
                           } else if (!scenePlaying) {
                              // A spriteData[7] of -1 is filled once from the unit's sprite flags, the
                              // first time the unit is selected.
                              if (target.spriteData[7] == -1) {
                                 target.spriteData[7] = (byte)sprites[target.spriteData[5]].flags;
                              }

                              GameData.selectUnit(GameEngine.focusUnit);
                              if (!GameData.messageDone) {
                                 GameEngine.drawMenuPart(graphics, true);
                              }
                           }
                        } else if (GameEngine.focusObject >= 0) {
                           dispatchCommand(7, GameEngine.focusObject, 0);
                           if (!scenePlaying) {
                              GameEngine.listActivities(GameEngine.focusObject);
                              if (GameEngine.activityCount > 0) {
                                 GameEngine.openMenu(graphics, 3);
                              }
                           }
                        } else if (GameEngine.focusSpot >= 0) {
                           dispatchCommand(9, currentLevel, -1);
                           short cardAction;
                           // cardAction values: 0 or more gives a two-item menu, -1 gives a
                           // one-item menu, -2 does nothing more, and anything below -2 jumps
                           // straight to screenState 15.
                           if ((cardAction = GameEngine.points[GameEngine.focusSpot][5]) >= 0) {
                              initMenu(2, 0, true);
                              // The offset of 185 must match the one subtracted at screen 23,
                              // where itemIds[selected] - 185 is read back as a level id.
                              itemIds[0] = cardAction + 185;
                              itemIds[1] = 475;
                           } else if (cardAction != -2) {
                              if (cardAction != -1) {
                                 subState = -1;
                                 screenState = 15;
                                 // This break leaves the whole screen 0 case, so the pause,
                                 // idle-animation and focus updates below are skipped on this
                                 // frame.
                                 break;
                              }

                              initMenu(1, 0, true);
                              itemIds[0] = 475;
                           }

                           // Only the two menu cases (0 or more, and -1) set up the prompts and
                           // switch to screen 24; -2 leaves the screen unchanged.
                           if (cardAction >= -1) {
                              subState = 0;
                              menuCursor[2] = 476;
                              menuCursor[3] = 664;
                              menuCursor[5] = 23;
                              nextState = 24;
                           }
                        }
                     }
                  }

                  boolean pauseOpened;
                  if (keyState[13] < 0 && !selectPressed) {
                     screenState = 16;
                     returnScreenId = screenId;
                     screenId = 26;
                     // The playing sound is saved and stopped here. Leaving the menu replays it
                     // with its repeat count and sets savedSound back to -1, so it is restored
                     // only once.
                     savedSound = GloftLVNI.currentSound();
                     GloftLVNI.stopSound();
                     GameData.uiFlags &= ~0x100;
                     frameCounter = 0;
                     pauseOpened = true;
                  } else {
                     if (keyState[14] < 0) {
                        returnScreenId = screenId;
                        screenId = 32;
                        savedSound = GloftLVNI.currentSound();
                        GloftLVNI.stopSound();
                        if (fullRedraw) {
                           subState = -2;
                        } else {
                           subState = -1;
                        }
                     }

                     pauseOpened = false;
                  }

                  if (!pauseOpened) {
                     Actor idleSprite = sprites[0];
                     // A locked animation is kept while the player sprite still shows it. Once the
                     // sprite has changed, the lock is released and idle handling resumes.
                     idleCheck: {
                        if (GameEngine.lockedAnim != -1) {
                           if (idleSprite.currentAnim == GameEngine.lockedAnim) {
                              break idleCheck;
                           }

                           GameEngine.lockedAnim = -1;
                        }

                        if (GameData.idleTime > 0L && idleSprite.isAnimationFinished()) {
                           boolean finalStage = GameData.isFinalStage(idleSprite.currentAnim);
                           if (GameData.pressedKey == 85) {
                              idleSprite.setAnimation(finalStage ? 88 : 87, false);
                           } else if (GameData.pressedKey == 91) {
                              idleSprite.setAnimation(finalStage ? 94 : 93, false);
                           } else {
                              boolean moving = GameData.pressedKey != 0;
                              // With no key held, frame 3 plays from 6000 to 7000 ms of scene
                              // time. After that, each ready frame rolls: below 10 gives frame 3,
                              // below 50 gives frame 2, and otherwise frame 0.
                              if (!moving && GameData.idleTime >= 6000L) {
                                 if (GameData.idleTime < 7000L && idleSprite.isAnimationFinished()) {
                                    idleSprite.setAnimation(3, false);
                                 } else if (GameData.idleTime >= 7000L && idleSprite.isAnimationFinished()) {
                                    int roll;
                                    if ((roll = GloftLVNI.random(0, 100)) < 10) {
                                       idleSprite.setAnimation(3, false);
                                    } else if (roll < 50) {
                                       idleSprite.setAnimation(2, false);
                                    } else {
                                       idleSprite.setAnimation(0, false);
                                    }
                                 }
                              } else if (GameData.isFinalStage(idleSprite.currentAnim)) {
                                 idleSprite.setAnimation(moving ? 9 : 1, false);
                              } else {
                                 idleSprite.setAnimation(moving ? 8 : 0, false);
                              }
                           }
                        }
                     }

                     // A pressedKey above 6 drops all focus. Otherwise the hero's cell is
                     // selected, or a blocked cell sends command 1 for the selected card.
                     if (nextState == -1) {
                        if (GameData.pressedKey > 6) {
                           GameEngine.focusUnit = -1;
                           GameEngine.focusObject = -1;
                        } else if (!GameEngine.cellBlocked(hero.position[0], hero.position[1])) {
                           GameEngine.selectAt(hero.position[0], hero.position[1]);
                        } else {
                           dispatchCommand(1, GameEngine.focusSpot, -1);
                        }
                     }

                     // Queued messages take priority over a pending dialog, but only after the
                     // first frame and while no redraw is pending.
                     if (frameCounter > 0 && !GameEngine.pendingRedraw && GameData.messageQueue.size() > 0) {
                        nextState = 15;
                     } else if (GameData.dialogText != null) {
                        subState = 0;
                        nextState = 33;
                     }

                     if (screenId == 0 && nextState == -1) {
                        // Cells flagged 0x1000 force pressedKey to 85, which picks frames 87 and
                        // 88 above. A directional key of 6 or below is saved in prevKey and
                        // restored when the hero leaves the cell.
                        if ((GameEngine.cellFlagsAt(hero.position[0], hero.position[1]) & 0x1000) != 0) {
                           if (GameData.pressedKey <= 6) {
                              GameData.prevKey = GameData.pressedKey;
                           }

                           GameData.pressedKey = 85;
                        } else {
                           GameData.pressedKey = GameData.prevKey;
                        }
                     }

                     if (offerDue) {
                        nextState = 98;
                        offerDue = false;
                     }
                  }
                  break;
               }
               case 2:
                  if (frameCounter == 0) {
                     GameEngine.drawRoomLayer(graphics, false, true);
                  }

                  if (GameEngine.canAdvance(false, false)) {
                     if (GameEngine.activityPrice() > hero.attributes[42]) {
                        GameData.showMessage(GloftLVNI.getString(535));
                        nextState = 0;
                     } else {
                        int cardId = GameEngine.activityIds[cursor];
                        int cardKind = GameEngine.pointField(cardId, 5);
                        int timerIndex = GameEngine.activityField(cardKind, -1);
                        int cooldown = GameEngine.activityField(cardKind, 4);
                        long unlockedAt = GameEngine.cooldownStarts[timerIndex];
                        // cooldown * 60 * 1000 / 60 is cooldown * 1000 ms. For example, a cooldown
                        // of 5 gives readyAt = unlockedAt + 5000.
                        long readyAt = unlockedAt + cooldown * 60L * 1000L / 60L;
                        // The cooldown applies only when both the cooldown and the unlock time are
                        // non-zero. A zero unlockedAt means the timer never started.
                        if (cooldown != 0 && unlockedAt != 0L && GameEngine.gameTime < readyAt) {
                           // Card kind 1 with settings[0] equal to 1 skips the wait message but
                           // selects the slot with false instead of true.
                           if (cardKind == 1 && GameEngine.settings[0] == 1) {
                              GameEngine.startActivity(cardId, false);
                           } else {
                              // Remaining milliseconds become whole seconds, shown as m:ss. For
                              // example, 75400 ms left gives 75 s, shown as "1:15", and 65 s is
                              // shown as "1:05" because of the zero padding below.
                              long secondsLeft = (readyAt - GameEngine.gameTime) / 1000L * 60L / 60L;
                              long seconds = secondsLeft % 60L;
                              String padding = "";
                              if (seconds < 10L) {
                                 padding = "0";
                              }

                              String secondsText = new StringBuffer().append(padding).append(seconds).toString();
                              GameData.showMessage(new StringBuffer().append(GloftLVNI.getString(1114)).append(secondsLeft / 60L).append(":").append(secondsText).append(GloftLVNI.getString(1115)).toString());
                              GameData.messageDone = true;
                              nextState = 0;
                           }
                        } else {
                           GameEngine.startActivity(cardId, true);
                        }
                     }
                  }
                  break;
               case 3:
               case 4:
               case 14:
                  if (screenId == 14) {
                     // Screen 14 reads the two previous menuPath levels, so depth must be at least
                     // 2 here.
                     int section = menuPath[depth - 2];
                     int group = menuPath[depth - 1];
                     int optionTotal;
                     if (section == 0 && (group == 0 || group == 1)) {
                        optionTotal = 4;
                     } else if (section == 1 && group == 1) {
                        optionTotal = GameData.hireListSize();
                     } else {
                        // The option count is a byte at offset 5 of the route record, masked to
                        // read as 0 to 255.
                        optionTotal = GameEngine.routeTable[GameEngine.routeOffset(menuPath[depth - 2], menuPath[depth - 1]) + 5] & 0xff;
                     }

                     if (keyState[1] < 0) {
                        // The cursor wraps both ways: up from 0 goes to optionTotal - 1, and down
                        // from the last entry goes back to 0.
                        if (--cursor < 0) {
                           cursor += optionTotal;
                        }
                     } else if (keyState[2] < 0) {
                        if (++cursor >= optionTotal) {
                           cursor = 0;
                        }
                     } else if (keyState[13] >= 0 && keyState[6] >= 0) {
                        if (selectPressed || keyState[14] < 0) {
                           GloftLVNI.playSound(35);
                           if (section == 0 && (group == 0 || group == 1)) {
                              short slotKind = GameEngine.slotKinds[cursor];
                              // slotKinds holds four kinds followed by four one-based targets, so
                              // cursor must be 0 to 3 here. That matches optionTotal being 4 in
                              // this section.
                              cursor = GameEngine.slotKinds[4 + cursor] - 1;
                              GameEngine.useItem(slotKind);
                           }

                           // The assignment inside the test replaces cursor with hireList[cursor]
                           // before the affordability check. If the check fails, menuPath[depth]
                           // at the next step stores the translated value, not the list position.
                           if (section == 1 && group == 1 && GameData.canHire(cursor = GameEngine.hireList[cursor])) {
                              menuPath[depth] = cursor;
                              queueMessage(new StringBuffer().append(GloftLVNI.getString(1108)).append(GameData.unitName(cursor)).append(" ").append(GloftLVNI.getString(224 + GameData.unitTier(cursor))).append(GloftLVNI.getString(1109)).toString(), 100, null, -1, false, false);
                              nextState = 102;
                              return;
                           }

                           menuPath[depth] = cursor;
                           GameEngine.drawMenuPart(graphics, false);
                           graphics.setColor(0);
                           graphics.fillRect(0, 162, 132, 14);
                        }
                     } else {
                        GloftLVNI.playSound(34);
                        --depth;
                        GameEngine.openMenu(graphics, 4);
                     }
                  } else if (frameCounter >= 3) {
                     // optionCount limits how many cursor positions exist: left needs at least 2,
                     // right at least 3, and down at least 4. dirty is set only when the cursor
                     // actually moves.
                     if (keyState[3] < 0 && optionCount >= 2) {
                        if (cursor != 1) {
                           dirty = true;
                           cursor = 1;
                        }
                     } else if (keyState[4] < 0 && optionCount >= 3) {
                        if (cursor != 2) {
                           cursor = 2;
                           dirty = true;
                        }
                     } else if (keyState[1] < 0) {
                        if (cursor != 0) {
                           cursor = 0;
                           dirty = true;
                        }
                     } else if (keyState[2] < 0 && optionCount >= 4) {
                        if (cursor != 3) {
                           cursor = 3;
                           dirty = true;
                        }
                     } else if (!selectPressed && keyState[14] >= 0) {
                        if (keyState[13] < 0 || keyState[6] < 0 || scenePlaying) {
                           GloftLVNI.playSound(34);
                           if (screenId == 3) {
                              screenId = 0;
                              fullRedraw = true;
                           } else if (depth <= 0) {
                              nextState = 13;
                           } else {
                              --depth;
                              GameEngine.openMenu(graphics, 4);
                           }
                        }
                     } else {
                        GloftLVNI.playSound(35);
                        subState = screenId;
                        nextState = 18;
                     }
                  }

                  if (frameCounter == 0) {
                     GameEngine.drawRoomLayer(graphics, false, true);
                  }

                  // Resetting idleTime restarts the idle timer, so idle animations do not fire
                  // immediately on return to the map.
                  GameData.idleTime = 0L;
                  break;
               case 5:
                  if (frameCounter == 0) {
                     GameEngine.drawRoomLayer(graphics, false, true);
                  }

                  GameEngine.updateActivity();
                  break;
               case 8:
                  if (GameEngine.canAdvance(false, false)) {
                     GameEngine.openMenu(graphics, 4);
                  }
                  break;
               case 9: {
                  int cell = GameData.cellIndex(GameEngine.cellX, GameEngine.cellY);
                  // Bytes 5 to 8 of the cell record at interactionData[cell] are read here and in screen
                  // 12. Byte 8 is both the prompt flag and the outcome.
                  byte promptFlag = GameData.interactionData[cell + 8];
                  if (GameEngine.confirmReady && GameEngine.cancelReady) {
                     GameEngine.cellType = GameData.interactionData[cell + 6] & 0xff;
                     // A negative byte 7 in the cell record is stored as its magnitude in
                     // cellReserve, with cellFlag set to 0. For example, -3 gives reserve 3.
                     // cellReserve is only written when the byte is negative.
                     if ((GameEngine.cellFlag = GameData.interactionData[cell + 7]) < 0) {
                        GameEngine.cellReserve = (byte)(-GameEngine.cellFlag);
                        GameEngine.cellFlag = 0;
                     }

                     GameEngine.cellValue = GameData.interactionData[cell + 5] & 0xff;
                     // The player frame is taken from byte 5 of the cell only when there is no
                     // reserve.
                     if (GameEngine.cellReserve == 0) {
                        player.currentAnim = -1;
                        player.setAnimation(GameEngine.cellValue, false);
                     }

                     // The one-time grant happens on the first confirmed selection, and then the
                     // flag is cleared.
                     if (GameEngine.firstTimeSetup) {
                        GameData.grantItem(13, 1);
                        GameEngine.firstTimeSetup = false;
                     }

                     GameEngine.confirmReady = false;
                     GameEngine.cancelReady = false;
                     GameEngine.tickSelection();
                     if (promptFlag > 0) {
                        GameData.dialogTarget = -1;
                        GameData.setPrompt(true, 76, false);
                     }

                     nextState = 10;
                     break;
                  }

                  GameEngine.tickSelection();
                  break;
               }
               case 10:
                  if (GameEngine.confirmReady && GameEngine.cancelReady) {
                     GameData.hidePrompt(false, 76);
                     dispatchCommand(5, GameEngine.focusUnit, 0);
                     selectorDelay = 5;
                     nextState = 12;
                     break;
                  }

                  GameEngine.tickSelection();
                  break;
               case 11:
                  if (selectPressed) {
                     nextState = 12;
                     if (GameData.saveName != null) {
                        // The name span is two offset units per character; a 5-character name
                        // gives 10. The first select jumps saveOffset to the full span and stays
                        // on screen 11, and a later select ends it.
                        int nameSpan = GameData.saveName.length() << 1;
                        if (GameData.saveOffset < nameSpan) {
                           GameData.saveOffset = nameSpan;
                           nextState = 11;
                        }
                     }

                     if (nextState == 12) {
                        GameData.saveOffset = 0;
                        GameData.saveName = null;
                     }
                  }
                  break;
               case 12: {
                  GameData.activeText = null;
                  GameData focused = units[GameEngine.focusUnit];
                  int cell = GameData.cellIndex(GameEngine.cellX, GameEngine.cellY);
                  GameEngine.applyEffects(hero, GameData.interactionData, cell + 10, false, false);
                  cellOutcome = GameData.interactionData[cell + 8];
                  focused.changeAttribute(48, cellOutcome);
                  cursor = optionCount - 1;
                  GameData.saveOffset = 0;
                  if (cellOutcome < 0 && (menuPath[0] == 2 && menuPath[1] == 2 && counter >= 2 || menuPath[0] == 3 && menuPath[1] == 0)) {
                     int roll = GloftLVNI.random(0, 100);
                     int chance;
                     // Chance is attributes[38] - 20 with a floor of 10. For example, 45 gives 25, and
                     // 25 gives 5, which is raised to 10.
                     if ((chance = units[0].attributes[38] - 20) < 10) {
                        chance = 10;
                     }

                     // The item is taken only when saveFlags[31] is 0 and the roll is at most the
                     // chance.
                     if (GameEngine.saveFlags[31] == 0 && chance > 0 && roll <= chance) {
                        GameData.takeItem(13, 1);
                     }
                  }

                  if (menuPath[0] == 1 && menuPath[1] == 1) {
                     GameData.hireUnit(menuPath[2]);
                  }

                  nextState = 7;
                  break;
               }
               case 13: {
                  GameData focused = units[GameEngine.focusUnit];
                  GameData.focusUnit = GameEngine.focusUnit;
                  player.setAnimation(0, false);
                  GameEngine.clearSelection();
                  GameData.activeText = null;
                  widgets[19].currentAnim = -1;
                  focused.highlighted = false;
                  if (depth <= 0) {
                     if (returning) {
                        returning = false;
                        GameEngine.openMenu(graphics, 4);
                        break;
                     }

                     depth = 0;
                     nextState = 0;
                     fullRedraw = true;
                     focused.finish();
                     break;
                  }

                  if (GameEngine.exitPending) {
                     requestLevel(0);
                     break;
                  }

                  GameData.setCurrentUnit(focused);
                  depth = 0;
                  if (backRequested) {
                     focused.finish();
                     returnScreenId = screenId;
                     screenState = 16;
                     screenId = 29;
                     backRequested = false;
                     returning = true;
                     GameData.messageDone = false;
                     break;
                  }

                  if (GameData.messageQueue.size() > 0) {
                     nextState = 15;
                     break;
                  }

                  if (GameData.messageDone) {
                     focused.finish();
                     nextState = 0;
                     fullRedraw = true;
                     GameEngine.focusUnit = -1;
                     GameData.messageDone = false;
                     break;
                  }

                  GameEngine.openMenu(graphics, 4);
                  break;
               }
               case 15: {
                  int size = GameData.messageQueue.size();
                  // During the first four frames a select press is only latched in subState 255,
                  // so it still advances the message once the delay ends.
                  if (frameCounter < 4 && size > 0) {
                     if (selectPressed) {
                        subState = 255;
                     }
                     break;
                  }

                  // A queued message stays until select is pressed or latched; an empty queue
                  // falls through at once.
                  if (size > 0 && !selectPressed && subState != 255) {
                     break;
                  }

                  subState = 0;
                  GameData.saveOffset = 0;
                  GameData.saveName = null;
                  if (size > 0) {
                     GameData.messageQueue.removeElementAt(0);
                  }

                  // A confirmed message leaves for screen 29 in screenState 16, with returnScreenId
                  // 13, so the result scene returns to screen 13.
                  if (confirmed) {
                     confirmed = false;
                     screenState = 16;
                     screenId = 29;
                     returnScreenId = 13;
                     GameData.messageDone = true;
                     returning = true;
                     nextState = -1;
                     frameCounter = 0;
                     break;
                  }

                  nextState = 0;
                  // drawMessages may change nextState, so the table is redrawn only if it is still
                  // 0.
                  GameData.drawMessages(graphics);
                  if (nextState == 0) {
                     GameEngine.drawRoomLayer(graphics, false, true);
                  }
                  break;
               }
               case 24:
                  updateMenuInput(true);
                  if (nextState >= 0) {
                     GameEngine.drawRoomLayer(graphics, false, true);
                  }
                  break;
               case 32: {
                  if (subState < 0) {
                     fullRedraw = true;
                     if (scenePlaying) {
                        initMenu(0, 0, true);
                     } else if (shootingActive) {
                        firstVisibleItem = 1;
                        initMenu(3, 3, true);
                     } else if (GameEngine.noMap) {
                        firstVisibleItem = 3;
                        initMenu(5, 5, true);
                     } else {
                        firstVisibleItem = 4;
                        initMenu(6, 6, true);
                     }

                     if (resumeRequested) {
                        // menuCursor[1] is used as the item count, so this puts the cursor on the
                        // last item.
                        menuCursor[0] = menuCursor[1] - 1;
                        resumeRequested = false;
                     }

                     menuCursor[2] = 673;
                     menuCursor[3] = 674;
                     menuCursor[5] = 0;
                     if (!scenePlaying) {
                        if (shootingActive) {
                           soundMenuIndex = 0;
                           itemIds[0] = 785;
                           itemIds[1] = 678;
                           itemIds[2] = 679;
                        } else if (GameEngine.noMap) {
                           itemIds[0] = 675;
                           soundMenuIndex = 1;
                           itemIds[1] = 785;
                           itemIds[2] = 677;
                           itemIds[3] = 678;
                           itemIds[4] = 679;
                        } else {
                           itemIds[0] = 475;
                           itemIds[1] = 675;
                           soundMenuIndex = 2;
                           itemIds[2] = 785;
                           itemIds[3] = 677;
                           itemIds[4] = 678;
                           itemIds[5] = 679;
                        }
                     }

                     if (!scenePlaying && GloftLVNI.soundEnabled) {
                        itemSuffixes[soundMenuIndex] = new StringBuffer().append(": ").append(GloftLVNI.getString(788)).toString();
                     } else if (!scenePlaying) {
                        itemSuffixes[soundMenuIndex] = new StringBuffer().append(": ").append(GloftLVNI.getString(789)).toString();
                     }

                     subState = 0;
                     GameEngine.drawRoomLayer(graphics, true, true);
                  }

                  updateMenuInput(false);
                  if (!selectPressed && keyState[14] >= 0) {
                     if (keyState[13] < 0) {
                        frameCounter = 0;
                        fullRedraw = true;
                        screenId = returnScreenId;
                        returnScreenId = -1;
                        clearKeys();
                        GameEngine.drawRoomLayer(graphics, true, true);
                        if (savedSound > -1) {
                           GloftLVNI.playSound(savedSound, GameEngine.soundRepeats[savedSound]);
                           savedSound = -1;
                        }
                     }
                     break;
                  }

                  int choice = menuCursor[0];
                  if (scenePlaying) {
                     // With scenePlaying the menu is built with no items here, and the offset of 6
                     // pushes every choice past 5, so any selection falls through to the resume
                     // code at the end.
                     choice += 6;
                  }

                  if (shootingActive) {
                     // menuCursor[0] is a position in whichever list was built above, so it is
                     // remapped to a common choice number. In the shooting round's list [785, 678, 679],
                     // positions 0, 1 and 2 map to 2, 4 and 5. In the list without the map [675, 785,
                     // ...], position 1 maps to 2. In every layout, item 785 lands on choice 2,
                     // the sound toggle, and that is the item soundMenuIndex points at.
                     choice = choice == 0 ? 2 : choice + 3;
                  } else if (GameEngine.noMap) {
                     ++choice;
                  }

                  if (choice == 2) {
                     // The assignment toggles the flag and then tests its new value. Turning sound
                     // on plays a confirmation sound; turning it off only relabels the item.
                     if (GloftLVNI.soundEnabled = !GloftLVNI.soundEnabled) {
                        GloftLVNI.playSound(35);
                        itemSuffixes[soundMenuIndex] = new StringBuffer().append(": ").append(GloftLVNI.getString(788)).toString();
                        break;
                     }

                     if (!scenePlaying) {
                        itemSuffixes[soundMenuIndex] = new StringBuffer().append(": ").append(GloftLVNI.getString(789)).toString();
                     }
                     break;
                  }

                  if (choice == 1) {
                     nextState = 35;
                     saveFromMenu = true;
                     break;
                  }

                  if (choice == 0) {
                     if (GameEngine.saveFlags[31] == 0) {
                        subState = -1;
                        screenState = 15;
                        break;
                     }

                     GameData.showMessage(797);
                     nextState = 0;
                     break;
                  }

                  if (choice == 3) {
                     screenState = 23;
                     break;
                  }

                  if (choice == 4) {
                     confirmExit = true;
                     nextState = 74;
                     break;
                  }

                  if (choice == 5) {
                     confirmExit = false;
                     nextState = 74;
                     break;
                  }

                  frameCounter = 0;
                  fullRedraw = true;
                  screenId = returnScreenId;
                  returnScreenId = -1;
                  clearKeys();
                  GameEngine.drawRoomLayer(graphics, true, true);
                  if (savedSound > -1) {
                     GloftLVNI.playSound(savedSound, GameEngine.soundRepeats[savedSound]);
                     savedSound = -1;
                  }
                  break;
               }
               case 35:
                  if (frameCounter == 0) {
                     // 16777215 is 0xFFFFFF, white.
                     graphics.setColor(16777215);
                     graphics.fillRect(0, 87, 132, 25);
                     graphics.setColor(8871679);
                     graphics.fillRect(0, 88, 132, 3);
                     graphics.setColor(3913727);
                     graphics.fillRect(0, 108, 132, 3);
                     graphics.setColor(0);
                     graphics.drawLine(0, 87, 132, 87);
                     graphics.drawLine(0, 91, 132, 91);
                     graphics.drawLine(0, 107, 132, 107);
                     graphics.drawLine(0, 111, 132, 111);
                     font.drawText(graphics, GloftLVNI.getString(711), 66, 97, Graphics.TOP | Graphics.HCENTER, 1);
                     GameEngine.drawRoomLayer(graphics, false, true);
                     break;
                  }

                  // Each step runs on its own frame: the banner drawn at frame 0 is on screen
                  // before the record sync at frame 1, and the message is queued at frame 2.
                  if (frameCounter == 1) {
                     syncGameRecord(true, false, false);
                     break;
                  }

                  if (frameCounter == 2) {
                     queueMessage(GloftLVNI.getString(800), 100, null, -1, false, true);
                     break;
                  }

                  if (selectPressed) {
                     if (saveFromMenu) {
                        saveFromMenu = false;
                        nextState = 32;
                     } else {
                        nextState = 0;
                     }

                     fullRedraw = true;
                  }
                  break;
               default:
                  break;
            }

            if (screenState == 7) {
               // The camera follows followIndex except on screens 7, 9 to 14 and 22, or when
               // followIndex is negative.
               if (screenId != 22 && (screenId < 9 || screenId > 14) && screenId != 7 && followIndex >= 0) {
                  if (centerOnFollowed) {
                     GameData followed = units[followIndex];
                     int[] screenPos = new int[2];
                     GameEngine.toScreen(followed.position[0], followed.position[1], screenPos);
                     // Placing the followed unit at screen offset (66, 88) centres it on the 132 x
                     // 176 display.
                     GameEngine.cameraX = screenPos[0] - 66;
                     GameEngine.cameraY = screenPos[1] - 88;
                     if (scenePlaying) {
                        if (screenId != 32 && nextState != 32) {
                           nextState = 16;
                        }
                     } else if (returnState == -1) {
                        nextState = 0;
                        returnState = -1;
                     } else {
                        nextState = returnState;
                     }
                  } else {
                     focusOnEntity(units[followIndex]);
                  }
               }

               boolean firstTick = frameCounter == 0;
               boolean drawMap = false;
               boolean fullScreen = screenId == 35 && !fullRedraw || screenId == 22 || screenId == 19 || screenId == 75;
               // Overlay screens are drawn over the map left from the previous frame. They repaint
               // it only on their first frame, or when fullRedraw forces a full redraw.
               if (!fullScreen && screenId != 13 && screenId != 33
                     && screenId != 3 && screenId != 4 && screenId != 14 && screenId != 87 && (!fillBackground || !scenePlaying) && (firstTick || screenId != 11
                     && screenId != 15 && screenId != 18 && screenId != 32 && screenId != 24 && screenId != 89 && screenId != 97 && screenId != 72 && screenId != 74
                     && screenId != 81)) {
                  drawMap = true;
               }

               if (screenId == 15 && nextState == 15) {
                  drawMap = true;
               }

               if (drawMap || fullRedraw && !fullScreen) {
                  if (fullRedraw) {
                     graphics.setColor(0);
                     graphics.fillRect(0, 0, 132, 176);
                  }

                  if (!fillBackground) {
                     GameEngine.beginFrame();
                     GameEngine.drawMap(graphics);
                     GameEngine.endFrame();
                  }
               }

               sceneSwitch: switch(screenId) {
                  case 0:
                     if (activityTipStage == 1 && GameData.messageQueue.size() == 0) {
                        activityTipStage = 2;
                        queueTypedMessage(744, GloftLVNI.getString(1194), null, 0);
                        nextState = 106;
                     }

                     // Each tutorial stage fires once: the stage is advanced before its message is
                     // queued.
                     if (purchaseTipStage == 1 && GameData.messageQueue.size() == 0) {
                        purchaseTipStage = 2;
                        queueTypedMessage(744, GloftLVNI.getString(1195), null, 0);
                        nextState = 106;
                     }

                     if (sleepPending && GameData.messageQueue.size() == 0) {
                        sleepPending = false;
                        nextState = 103;
                     }

                     if (shootingActive) {
                        shootingActive = false;
                     }

                     if (GameData.bonusPending) {
                        GameData.bonusPending = false;
                        if (units[0].isAvailable()) {
                           GameData.queueAction(38, 5, -1, -1, -1, -1);
                        }
                     }

                     if (GameEngine.refreshPending) {
                        GameEngine.refresh(true);
                     }

                     // Offers are checked only with an empty message queue and only on a level
                     // other than the one stored in saveFlags[27].
                     if (GameEngine.pendingPurchase && GameData.messageQueue.size() == 0) {
                        GameEngine.pendingPurchase = false;
                        if (currentLevel != GameEngine.saveFlags[27]) {
                           GameEngine.findOffer(currentLevel);
                           if (GameEngine.purchaseIndex != -1 && currentLevel == GameEngine.purchaseIds[GameEngine.purchaseIndex]) {
                              // Both branches format the cost into GloftLVNI.textParam for string 1127; only
                              // the wording differs between affordable and not.
                              if (GameEngine.purchaseCosts[GameEngine.purchaseIndex] <= units[0].attributes[42]) {
                                 GloftLVNI.textParam = String.valueOf(GameEngine.purchaseCosts[GameEngine.purchaseIndex]);
                                 queueMessage(new StringBuffer().append(GloftLVNI.getString(1090)).append(GloftLVNI.getString(1127))
                                       .append(GloftLVNI.getString(1091)).toString(), 100, null, -1, false,
                                       true);
                                 selectedChoice = 1;
                              } else {
                                 GloftLVNI.textParam = String.valueOf(GameEngine.purchaseCosts[GameEngine.purchaseIndex]);
                                 queueMessage(new StringBuffer().append(GloftLVNI.getString(1092)).append(GloftLVNI.getString(1127))
                                       .append(GloftLVNI.getString(1093)).toString(), 100, null, -1, false,
                                       true);
                                 selectedChoice = 1;
                              }

                              nextState = 105;
                           }
                        }
                     }

                     if (GameEngine.focusSpot >= 0) {
                        GameEngine.drawCardInfo(graphics, null, false, true, false, null);
                     }
                     break;
                  case 3:
                  case 4:
                     if (nextState < 0) {
                        GameEngine.drawSlot(graphics, screenId);
                     }
                     break;
                  case 6:
                     if (frameCounter > 10) {
                        nextState = 7;
                     }
                     break;
                  case 7:
                     GameEngine.drawBackdrop(graphics);
                     break;
                  case 14:
                     if (nextState < 0) {
                        GameEngine.drawCardList(graphics, false);
                        GameEngine.drawRoomLayer(graphics, true, true);
                        paintHud(graphics);
                     }
                     break;
                  case 16:
                     updateScene();
                     break;
                  case 18:
                     graphics.setClip(0, 20, 132, 141);
                     GameEngine.drawSlot(graphics, subState);
                     if (widgets[4].isAnimationFinished()) {
                        if (subState == 3) {
                           GameEngine.canAdvance(true, false);
                           break;
                        }

                        // menuPath holds three levels, so a fourth selection is not recorded.
                        if (depth < 3) {
                           menuPath[depth++] = cursor;
                           GameEngine.openMenu(graphics, 4);
                        }
                     }
                     break;
                  case 19: {
                     graphics.setClip(0, 0, 132, 176);
                     if (frameCounter == 0) {
                        GloftLVNI.playSound(19);
                     }

                     nextState = -1;
                     graphics.setColor(-15850905);
                     graphics.fillRect(0, 0, 132, 176);
                     if (noticeSprite == null) {
                        noticeSprite = sprites[0];
                     }

                     if (noticeText == null) {
                        // The first queued message must exist here. Its first character is dropped
                        // and the rest is wrapped to 117 pixels; the result is kept until screen
                        // 75 clears it.
                        noticeText = GameData.wrapText(((String)GameData.messageQueue.elementAt(0)).substring(1), 117);
                     }

                     graphics.setClip(0, 20, 132, 141);
                     widgets[8].drawAt(graphics, 66, 88, 51);
                     // Halving the width centres the bar on x 66.
                     graphics.fillRect(66 - (widgets[26].getWidth() >> 1), 168, widgets[26].getWidth(), 22);
                     widgets[26].drawAt(graphics, 66, 168, 0);
                     widgets[26].update();
                     noticeSprite.draw(graphics);
                     noticeSprite.update();
                     boolean anyKey = false;

                     for(int key = 0; key < keyState.length; ++key) {
                        if (keyState[key] < 0) {
                           anyKey = true;
                           break;
                        }
                     }

                     // Any key closes the screen, but only after 15 frames, so a press carried
                     // over from before does not skip it.
                     if (anyKey && frameCounter >= 15) {
                        nextState = 75;
                     }
                     break;
                  }
                  case 23: {
                     int selected = menuCursor[0];
                     int levelId = itemIds[selected] - 185;
                     // The last two items are fixed: the last returns to the map and the one
                     // before it opens screenState 15. Other items are levels offset by 185.
                     if (selected == menuCursor[1] - 1) {
                        nextState = 0;
                        break;
                     }

                     if (selected == menuCursor[1] - 2) {
                        subState = -1;
                        screenState = 15;
                        break;
                     }

                     // Each level has a bit in GameData.unlockedRooms; the long shift allows level ids 0 to
                     // 63. A locked level shows string 536 + levelId when present, and notice 755
                     // otherwise.
                     if ((GameData.unlockedRooms & 1L << levelId) == 0L) {
                        String lockedText;
                        if ((lockedText = GloftLVNI.getString(levelId + 536)) != null) {
                           GameData.showMessage(lockedText);
                        } else {
                           GameData.showMessage(755);
                        }

                        nextState = 0;
                        break;
                     }

                     // A roomBlockConditions entry of -1 means the level has no requirement.
                     if (roomBlockConditions[levelId] != -1 && GameData.checkCondition(roomBlockConditions[levelId], null, false)) {
                        GameData.showMessage(756 + roomBlockMessages[levelId]);
                        nextState = 0;
                        break;
                     }

                     currentLevel = levelId;
                     nextState = 20;
                     transitionTime = 0;
                     break;
                  }
                  case 24:
                  case 32:
                     if (subState >= 0) {
                        if (frameCounter == 0) {
                           GameEngine.drawRoomLayer(graphics, false, true);
                        }

                        drawMenu(graphics, false, false);
                     }
                     break;
                  case 25:
                     if (menuCursor[0] == 0) {
                        // Item 2 of this menu holds a level id, not a string id.
                        currentLevel = itemIds[2];
                        nextState = 20;
                        transitionTime = 0;
                        break;
                     }

                     nextState = 0;
                     break;
                  case 33:
                     if (frameCounter == 0) {
                        GameEngine.drawRoomLayer(graphics, false, true);
                     }

                     drawConfirmDialog(graphics);
                     if (selectPressed) {
                        if (GameEngine.focusUnit != -1) {
                           units[GameEngine.focusUnit].highlighted = false;
                        }

                        nextState = 0;
                        GameEngine.drawRoomLayer(graphics, false, true);
                     }
                     break;
                  case 72:
                     if (selectPressed) {
                        // Same toggle as in the menu. Here, turning sound off also stops any sound
                        // that is playing.
                        if (GloftLVNI.soundEnabled = !GloftLVNI.soundEnabled) {
                           GloftLVNI.playSound(35);
                           itemSuffixes[soundMenuIndex] = new StringBuffer().append(": ").append(GloftLVNI.getString(788)).toString();
                           break;
                        }

                        GloftLVNI.stopSound();
                        itemSuffixes[soundMenuIndex] = new StringBuffer().append(": ").append(GloftLVNI.getString(789)).toString();
                     }
                     break;
                  case 74:
                     if (GameData.dialogText == null) {
                        if (shootingActive) {
                           GameData.showDialog(GloftLVNI.getString(754), 200);
                        } else {
                           GameData.showDialog(GloftLVNI.getString(753), 200);
                        }

                        subState = 0;
                     }

                     drawConfirmDialog(graphics);
                     if (!selectPressed && keyState[14] >= 0) {
                        if (keyState[13] < 0) {
                           GameData.dialogText = null;
                           nextState = 32;
                           confirmExit = false;
                        }
                        break;
                     }

                     GameData.dialogText = null;
                     if (subState == 0) {
                        nextState = 32;
                        confirmExit = false;
                        break;
                     }

                     if (subState == 1) {
                        if (shootingActive) {
                           nextState = 82;
                           returnScreenId = -1;
                           shootingActive = false;
                           break;
                        }

                        nextState = 83;
                     }
                     break;
                  case 75:
                     noticeSprite = null;
                     noticeText = null;
                     Actor heroSprite = sprites[0];
                     heroSprite.setAnimation(hero.spriteData[16], false);
                     if (GameData.messageQueue.size() > 0) {
                        GameData.messageQueue.removeElementAt(0);
                     }

                     hero.spriteData[17] = 0;
                     nextState = GameData.returnScene;
                     GameData.drawMessages(graphics);
                     // drawMessages may replace nextState. Screen 15 is turned into 0, and
                     // anything other than 4 or 20 is put back to returnScene.
                     if (nextState != 4) {
                        if (nextState == 15) {
                           nextState = 0;
                        } else if (nextState != 20) {
                           nextState = GameData.returnScene;
                        }
                     }

                     // With scenePlaying, every return except to screen 7 goes to screen 16.
                     if (scenePlaying) {
                        clearBars();
                        if (nextState != 7) {
                           nextState = 16;
                        }
                     }

                     // A return to screen 20 is taken at once as screen 22 with the timer reset;
                     // nextState is cleared so the end-of-frame commit does not overwrite it.
                     if (nextState == 20) {
                        transitionTime = 0;
                        screenId = 22;
                        nextState = -1;
                     } else if (nextState != 4) {
                        // The camera is set far out of range so the next map draw cannot match the
                        // previous position and repaints fully.
                        GameEngine.pendingRedraw = true;
                        GameEngine.prevCameraX = -10000;
                        GameEngine.prevCameraY = -10000;
                     }

                     GameData.idleTime = 0L;
                     graphics.setColor(0);
                     graphics.fillRect(0, 0, 132, 20);
                     // 0x3ff sets all ten dirty bits, the same value as the 1023 used elsewhere.
                     dirtyMask |= 0x3ff;
                     GameData.returnScene = 0;
                     break;
                  case 82:
                     // confirmExit false closes the application. True restarts into screenState 3
                     // with the level reloaded.
                     if (!confirmExit) {
                        GloftLVNI.instance.destroyApp(true);
                        break;
                     }

                     forceRestart = true;
                     screenState = 3;
                     GameEngine.frameTime = 0;
                     GameEngine.loadRoom(graphics, currentLevel);
                     GameEngine.clearFocus();
                     GameEngine.initLevel();
                     subState = 0;
                     screenId = -1;
                     break;
                  case 83:
                     if (frameCounter < 2) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 87, 132, 25);
                        graphics.setColor(8871679);
                        graphics.fillRect(0, 88, 132, 3);
                        graphics.setColor(3913727);
                        graphics.fillRect(0, 108, 132, 3);
                        graphics.setColor(0);
                        graphics.drawLine(0, 87, 132, 87);
                        graphics.drawLine(0, 91, 132, 91);
                        graphics.drawLine(0, 107, 132, 107);
                        graphics.drawLine(0, 111, 132, 111);
                        font.drawText(graphics, GloftLVNI.getString(711), 66, 97, Graphics.TOP | Graphics.HCENTER, 1);
                        GameEngine.drawRoomLayer(graphics, false, true);
                     }

                     // The same three-frame sequence as screen 35; select is accepted only after
                     // frame 2.
                     if (frameCounter == 1) {
                        syncGameRecord(true, false, false);
                     }

                     if (frameCounter == 2) {
                        queueMessage(GloftLVNI.getString(800), 100, null, -1, false, true);
                     }

                     if (frameCounter > 2 && selectPressed) {
                        nextState = 82;
                     }
                     break;
                  case 85:
                  case 86:
                  case 87: {
                     boolean finished;
                     if (screenId == 85) {
                        finished = waveTransition();
                     } else if (screenId == 86) {
                        finished = starWipeTransition();
                     } else {
                        if (fadeImage != null) {
                           graphics.drawImage(fadeImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        }

                        // alphaLevels[0] counts the fade down by one per frame; at 0 the image is
                        // released and fillBackground takes over.
                        if (alphaLevels[0] < 15 && fadeImage != null) {
                           graphics.drawImage(fadeImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        }

                        --alphaLevels[0];
                        if (alphaLevels[0] <= 0) {
                           fadeImage = null;
                           fillBackground = true;
                           finished = true;
                        } else {
                           finished = false;
                        }
                     }

                     if (finished) {
                        graphics.setClip(0, 0, 132, 176);
                        if (scenePlaying) {
                           screenId = 16;
                           updateScene();
                        } else {
                           screenId = 0;
                        }

                        nextState = -1;
                        GameEngine.pendingRedraw = false;
                        dirtyMask |= 0x3ff;
                     }
                     // Returning here skips the HUD, the marker arrows and the end-of-frame state
                     // commit, so screens 85 to 87 never advance frameCounter. Their exit is done
                     // by writing screenId directly above.
                     return;
                  }
                  case 89: {
                     prepareMinigame();
                     switch(minigameStep) {
                        case 0: {
                           byte[] deck;
                           (deck = deckCards[0])[deck.length - 1] = 0;
                           byte[] shuffled = deckCards[0];

                           // The shuffle is 50 random swaps of indices drawn with random(0, 52).
                           for(int swap = 0; swap < 50; ++swap) {
                              byte first = (byte)GloftLVNI.random(0, 52);
                              byte second = (byte)GloftLVNI.random(0, 52);
                              byte card = shuffled[first];
                              shuffled[first] = shuffled[second];
                              shuffled[second] = card;
                           }

                           // Both hands are cleared to -1, which is the empty-slot marker that the
                           // bust handling scans for.
                           for(int slot = 0; slot < playerHand.length; ++slot) {
                              playerHand[slot] = -1;
                              dealerHand[slot] = -1;
                           }

                           dealCard(playerHand, deckCards[playerDeckIndex]);
                           dealCard(playerHand, deckCards[playerDeckIndex]);
                           dealCard(dealerHand, deckCards[dealerDeckIndex]);
                           dealCard(dealerHand, deckCards[dealerDeckIndex]);
                           minigameStep = 1;
                           clearKeys();
                           break;
                        }
                        case 1:
                           if (!selectPressed && keyState[5] >= 0 && keyState[14] == 0) {
                              if (keyState[13] != 0) {
                                 minigameStep = 2;
                              }
                           } else {
                              GloftLVNI.playSound(24);
                              if (!dealCard(playerHand, deckCards[playerDeckIndex])) {
                                 minigameStep = 2;
                              }

                              if (handValue(playerHand) > 21) {
                                 int luck = units[0].attributes[35];
                                 // If the player is bust, a roll at or under attributes[35] removes the
                                 // last card dealt and draws a replacement. The scan blanks the
                                 // slot before the first empty slot, or the final slot when the
                                 // hand is full.
                                 if (GloftLVNI.random(0, 100) <= luck) {
                                    for(int slot = 0; slot < playerHand.length; ++slot) {
                                       if (playerHand[slot] == -1) {
                                          playerHand[slot - 1] = -1;
                                       } else if (slot == playerHand.length - 1) {
                                          playerHand[slot] = -1;
                                       }
                                    }

                                    if (!dealCard(playerHand, deckCards[playerDeckIndex])) {
                                       minigameStep = 2;
                                    }
                                 }

                                 // If the replacement still busts, the player's turn ends.
                                 if (handValue(playerHand) > 21) {
                                    minigameStep = 2;
                                 }
                              }
                           }

                           clearKeys();
                           break;
                        case 2: {
                           int dealerTotal = handValue(dealerHand);
                           int playerTotal;
                           // The dealer draws only while the player is not bust, and then while
                           // below 17 or not ahead of the player, so ties are played on. For
                           // example, player 19 against dealer 18 draws, while against dealer 20
                           // it stops. A failed draw settles the round.
                           if ((playerTotal = handValue(playerHand)) <= 21 && (dealerTotal < 17 || dealerTotal <= playerTotal)) {
                              GloftLVNI.playSound(24);
                              if (dealCard(dealerHand, deckCards[dealerDeckIndex])) {
                                 break;
                              }
                           }

                           settleRound();
                           break;
                        }
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                           if (units[0].attributes[42] < bet) {
                              // Closing the table waits until pendingMoney has fully drained, so
                              // payouts still in flight are not cut off.
                              if (pendingMoney == 0) {
                                 clearTable();
                              }
                              break sceneSwitch;
                           }

                           if (!selectPressed && keyState[5] >= 0 && keyState[14] == 0) {
                              if (keyState[13] != 0) {
                                 queueMessage(GloftLVNI.getString(1116), 100, null, -1, false, false);
                                 selectedChoice = 1;
                                 returnStep = minigameStep;
                                 minigameStep = 7;
                                 redraw = true;
                              }
                           } else {
                              minigameStep = 0;
                           }

                           clearKeys();
                           break;
                        case 7:
                           paintMessageQueue(graphics);
                           if (messageTail == messageHead) {
                              if (selectedChoice == 0) {
                                 clearTable();
                                 break sceneSwitch;
                              }

                              minigameStep = returnStep;
                              redraw = true;
                           }
                           break;
                        default:
                           break;
                     }

                     graphics.setClip(0, 0, 132, 176);
                     graphics.setColor(0);
                     graphics.fillRect(0, 20, 132, 156);
                     if (redraw) {
                        GameEngine.beginFrame();
                        GameEngine.endFrame();
                        redraw = false;
                     }

                     graphics.setColor(0);
                     graphics.fillRect(0, 11, 96, 9);
                     graphics.fillRect(0, 20, 132, 141);
                     drawEmptySlot(66, 88);
                     // Adding pendingMoney counts money that has not yet been drained into
                     // attributes[42], so the replay prompt appears as soon as enough is on its way.
                     if ((minigameStep == 3 || minigameStep == 4 || minigameStep == 5 || minigameStep == 6) && units[0].attributes[42] + pendingMoney >= bet) {
                        font.drawText(graphics, GloftLVNI.getString(1083), 130, 170, Graphics.TOP | Graphics.RIGHT, 0);
                        font.drawText(graphics, GloftLVNI.getString(1084), 2, 170, Graphics.TOP | Graphics.LEFT, 0);
                     }

                     if (minigameStep == 1) {
                        font.drawText(graphics, GloftLVNI.getString(1070), 130, 170, Graphics.TOP | Graphics.RIGHT, 0);
                        font.drawText(graphics, GloftLVNI.getString(1071), 2, 170, Graphics.TOP | Graphics.LEFT, 0);
                     }

                     drawHand(playerHand, 66, 108, 0);
                     // While the player is still drawing (steps 0 and 1), one dealer card is drawn
                     // hidden. The dealer total is also shown only from step 2 on.
                     int hideHole = minigameStep < 2 ? 1 : 0;
                     drawHand(dealerHand, 66, 58, hideHole);
                     switch(minigameStep) {
                        case 3:
                           font.drawText(graphics, GloftLVNI.getString(1072), 66, 88, Graphics.VCENTER | Graphics.HCENTER, 0);
                           break;
                        case 4:
                           font.drawText(graphics, GloftLVNI.getString(1073), 66, 88, Graphics.VCENTER | Graphics.HCENTER, 0);
                           break;
                        case 5:
                           font.drawText(graphics, GloftLVNI.getString(1076), 66, 88, Graphics.VCENTER | Graphics.HCENTER, 0);
                           break;
                        case 6:
                           font.drawText(graphics, GloftLVNI.getString(1075), 66, 88, Graphics.VCENTER | Graphics.HCENTER, 0);
                           break;
                        default:
                           break;
                     }

                     int playerTotal = handValue(playerHand);
                     font.drawText(graphics,
                           new StringBuffer().append(GloftLVNI.getString(1077)).append(String.valueOf(playerTotal))
                           .toString(), 57, 46, Graphics.VCENTER | Graphics.HCENTER, 0);
                     if (minigameStep >= 2) {
                        int dealerTotal = handValue(dealerHand);
                        font.drawText(graphics,
                              new StringBuffer().append(GloftLVNI.getString(1080)).append(String.valueOf(dealerTotal))
                              .toString(), 57, 54, Graphics.VCENTER | Graphics.HCENTER, 0);
                     }
                     break;
                  }
                  case 91:
                     GameEngine.drawRoomLayer(graphics, false, true);
                     paintHud(graphics);
                     updateShooting(graphics);
                     break;
                  case 96:
                     endShooting();
                     restoreEntities();
                     nextState = 0;
                     if (pendingLevel != -1) {
                        requestLevel(pendingLevel);
                        pendingLevel = -1;
                     }
                     break;
                  case 97: {
                     prepareMinigame();
                     switch(minigameStep) {
                        case 0:
                           dealerLabel = new StringBuffer().append(GloftLVNI.getString(dealer.attributes[1])).append(": ").toString();
                           playerLabel = new StringBuffer().append(playerName).append(": ").toString();
                           multiplier = 1;

                           // The default multiplier is 1. If several entries match currentLevel,
                           // the last one wins.
                           for(int index = 0; index < GameEngine.multiplierIds.length; ++index) {
                              if (GameEngine.multiplierIds[index] == currentLevel) {
                                 multiplier = GameEngine.multipliers[index];
                              }
                           }

                           // Level 7 uses fixed stakes of 1000 with a step of 200. Other levels
                           // scale from 1500 by the multiplier, so a multiplier of 2 starts both
                           // sides at 3000 with a step of 300.
                           if (currentLevel == 7) {
                              startPurse = 1000;
                              playerMoney = 1000;
                              opponentMoney = 1000;
                              stakeStep = 200;
                           } else {
                              startPurse = 1500 * multiplier;
                              playerMoney = 1500 * multiplier;
                              opponentMoney = 1500 * multiplier;
                              stakeStep = 300;
                           }

                           prizeUnit = null;

                           // The first row with field 0 equal to 42 and field 5 equal to 4
                           // supplies the prize portrait. Without one, prizeUnit stays null.
                           for(int row = GameEngine.firstPoint; row <= GameEngine.lastPoint; ++row) {
                              if (GameEngine.points[row][0] == 42 && GameEngine.points[row][5] == 4) {
                                 prizeUnit = GameEngine.getUnit(GameEngine.points[row][1]);
                                 break;
                              }
                           }

                           // Only betType -1 and 1 show the intro message; other types go straight
                           // to dealing.
                           if (betType != -1 && betType != 1) {
                              minigameStep = 2;
                              break;
                           }

                           queueMessage(new StringBuffer().append(GloftLVNI.getString(1085))
                                 .append(GloftLVNI.getString(1086 + difficulty)).toString(), 100, prizeUnit, 30, false,
                                 false);
                           minigameStep = 1;
                           break;
                        case 1:
                           paintMessageQueue(graphics);
                           if (messageTail == messageHead) {
                              // After the intro message, choiceCount above 0 sends selectedChoice 0
                              // to the end of the match and any other mode to step 8; with no
                              // prompt, dealing starts.
                              if (choiceCount > 0) {
                                 if (selectedChoice == 0) {
                                    minigameStep = 10;
                                    break;
                                 }

                                 minigameStep = 8;
                                 break;
                              }

                              minigameStep = 2;
                           }
                           break;
                        case 2:
                           dealDuelCards();
                           minigameStep = 3;
                           break;
                        case 3:
                           if (!selectPressed && keyState[5] >= 0 && keyState[14] == 0) {
                              if (!atLimit && keyState[13] != 0) {
                                 minigameStep = 7;
                              }
                           } else {
                              GloftLVNI.playSound(24);
                              cardsHidden = false;
                              if (aggressive) {
                                 minigameStep = 5;
                              } else {
                                 minigameStep = 6;
                              }
                           }

                           clearKeys();
                           break;
                        case 5:
                        case 6:
                        case 7: {
                           int stake = 0;
                           switch(minigameStep) {
                              case 5:
                                 textId = 1072;
                                 if (opponentMoney < stakeStep * multiplier) {
                                    stake = opponentMoney / multiplier;
                                    break;
                                 }

                                 if (playerMoney < stakeStep * multiplier) {
                                    stake = playerMoney / multiplier;
                                    break;
                                 }

                                 stake = stakeStep;
                                 break;
                              case 6:
                                 textId = 1073;
                                 if (playerMoney < stakeStep * multiplier) {
                                    stake = -playerMoney / multiplier;
                                    break;
                                 }

                                 if (opponentMoney < stakeStep * multiplier) {
                                    stake = -opponentMoney / multiplier;
                                    break;
                                 }

                                 stake = -stakeStep;
                                 break;
                              case 7:
                                 textId = 1074;
                                 stake = -50;
                                 break;
                              default:
                                 break;
                           }

                           // Every stake is scaled by the multiplier before it moves between the
                           // two purses. For example, the fold at step 7 (-50) costs 100 at a
                           // multiplier of 2.
                           int transfer = stake * multiplier;
                           playerMoney += transfer;
                           opponentMoney -= transfer;
                           // atLimit is true only when the player holds exactly 50. It hides and
                           // blocks the option at step 3.
                           if (playerMoney == 50) {
                              atLimit = true;
                           } else {
                              atLimit = false;
                           }

                           // In the betType 0 tutorial, reaching tutorialPurseLimit starts the scripted
                           // messages.
                           if (betType == 0 && playerMoney <= tutorialPurseLimit) {
                              tutorialStep = 0;
                              minigameStep = 11;
                              break sceneSwitch;
                           }

                           // Play continues while both sides can still cover 50 * multiplier;
                           // otherwise the match ends at step 10.
                           if (playerMoney >= 50 * multiplier && opponentMoney >= 50 * multiplier) {
                              minigameStep = 8;
                              break sceneSwitch;
                           }

                           minigameStep = 10;
                           break sceneSwitch;
                        }
                        case 8:
                           if (!selectPressed && keyState[5] >= 0 && keyState[14] == 0) {
                              if (keyState[13] != 0 && canLeave) {
                                 minigameStep = 9;
                              }
                           } else {
                              minigameStep = 2;
                           }

                           clearKeys();
                           break;
                        case 9:
                           queueMessage(GloftLVNI.getString(1116), 100, null, -1, false, false);
                           selectedChoice = 1;
                           minigameStep = 1;
                           break;
                        case 10: {
                           panels[5] = null;
                           // The result is measured against the starting purse. For example,
                           // startPurse 1500 and a final 2100 queue an action with (2100 - 1500) / 5
                           // = 120. Level 7 instead applies the 600 difference directly through
                           // changeMoney.
                           boolean won = playerMoney > startPurse;
                           GameData.playJingle(won ? 42 : 74);
                           nextState = 5;
                           if (currentLevel == 7) {
                              changeMoney(playerMoney - startPurse, false, false);
                           } else if (opponentMoney < 50 * multiplier) {
                              GameData.queueAction(42, (playerMoney - startPurse) / 5, 35, 10, -1, -1);
                           } else {
                              GameData.queueAction(42, (playerMoney - startPurse) / 5, -1, -1, -1, -1);
                           }

                           dealerLabel = null;
                           playerLabel = null;
                           dealerSprite.flags = savedDealerFlags;
                           // A dealer created for this table is removed from both the sprites and
                           // units arrays at the index in spriteData[6]. An existing dealer only gets
                           // its animation restored.
                           if (createdDealer) {
                              sprites[dealer.spriteData[6]] = null;
                              units[dealer.spriteData[6]] = null;
                           } else {
                              dealerSprite.setAnimation(savedDealerAnim, false);
                           }

                           if (won) {
                              beginResultScene(0);
                              clearDuelParams();
                           } else {
                              beginResultScene(1);
                              clearDuelParams();
                           }

                           graphics.setColor(0);
                           graphics.fillRect(0, 10, 66, 10);
                           graphics.fillRect(66, 0, 32, 20);
                           break sceneSwitch;
                        }
                        case 11:
                           if (betType == 0 && messageTail == messageHead) {
                              switch(tutorialStep) {
                                 case 0:
                                    // Setting tutorialPurseLimit to -1 stops the tutorial check at step 5
                                    // to 7 from firing again for any non-negative purse.
                                    tutorialPurseLimit = -1;
                                    queueMessage(GloftLVNI.getString(1171), 100, units[0], 30, false, false);
                                    break;
                                 case 1:
                                    queueMessage(GloftLVNI.getString(1172), 100, prizeUnit, 30, false, false);
                                    break;
                                 case 2:
                                    queueMessage(GloftLVNI.getString(1173), 100, units[0], 30, false, false);
                                    break;
                                 case 3:
                                    queueMessage(GloftLVNI.getString(1174), 100, prizeUnit, 30, false, false);
                                    break;
                                 case 4:
                                    queueMessage(GloftLVNI.getString(1175), 100, dealer, 30, false, false);
                                    break;
                                 case 5:
                                    queueMessage(GloftLVNI.getString(1176), 100, units[0], 30, false, false);
                                    break;
                                 case 6:
                                    queueMessage(new StringBuffer().append(GloftLVNI.getString(1085))
                                          .append(GloftLVNI.getString(1086 + difficulty)).toString(), 100, prizeUnit,
                                          30, false, false);
                                    minigameStep = 1;
                                    break;
                                 default:
                                    break;
                              }

                              // Each finished message advances the script by one. Step 6 hands
                              // control back to the normal intro at step 1.
                              ++tutorialStep;
                           }

                           paintMessageQueue(graphics);
                           break;
                        default:
                           break;
                     }

                     graphics.setClip(0, 0, 132, 176);
                     graphics.setColor(0);
                     graphics.fillRect(0, 20, 132, 156);
                     if (dealerSprite.isAnimationFinished()) {
                        dealerSprite.setAnimation(0, false);
                     }

                     graphics.setColor(0);
                     graphics.fillRect(66, 0, 32, 20);
                     dealerSprite.flags &= ~1;
                     dealerSprite.animation.setPalette(dealer.spriteData[15]);
                     // Bit 1 of the dealer flags is cleared each frame before drawing. The
                     // original flags are restored from savedDealerFlags at step 10.
                     dealerSprite.drawAt(graphics, 84, 36, dealerSprite.currentAnim);
                     dealerSprite.update();
                     drawEmptySlot(66, 88);
                     if (minigameStep != 0 && minigameStep != 1) {
                        drawHandPartial(cardRowA, 66, 108, 0);
                        drawHandPartial(cardRowB, 66, 58, cardsHidden ? 2 : 0);
                        drawHandPartial(cardRowC, 66, 83, cardsHidden ? 2 : 0);
                     }

                     font.drawText(graphics, dealerLabel, 5, 13, Graphics.TOP | Graphics.LEFT, 0);
                     GloftLVNI.textParam = String.valueOf(opponentMoney);
                     font.drawText(graphics, GloftLVNI.getString(1127), 5, 20, Graphics.TOP | Graphics.LEFT, 0);
                     font.drawText(graphics, playerLabel, 5, 28, Graphics.TOP | Graphics.LEFT, 0);
                     GloftLVNI.textParam = String.valueOf(playerMoney);
                     font.drawText(graphics, GloftLVNI.getString(1127), 5, 35, Graphics.TOP | Graphics.LEFT, 0);
                     switch(minigameStep) {
                        case 3:
                           font.drawText(graphics, GloftLVNI.getString(1081), 130, 170, Graphics.TOP | Graphics.RIGHT, 0);
                           if (!atLimit) {
                              font.drawText(graphics, GloftLVNI.getString(1082), 2, 170, Graphics.TOP | Graphics.LEFT, 0);
                           }

                           // The dealer's animation changes every 2000 to 4000 ms. Aggressive
                           // dealers show the difficulty rank on their second change unless it was
                           // already shown. Others pick through randomExcluding with difficulty.
                           if ((nextPoseTime -= frameDelta) < 0L) {
                              nextPoseTime = GloftLVNI.random(2000, 4000);
                              int rank;
                              if (aggressive) {
                                 if (dealerPoseCount == 1 && !rankShown) {
                                    rank = difficulty;
                                 } else {
                                    rank = GloftLVNI.random(0, rankTable.length);
                                 }

                                 if (rank == difficulty) {
                                    rankShown = true;
                                 }
                              } else {
                                 rank = GloftLVNI.randomExcluding(0, rankTable.length, difficulty);
                              }

                              dealerSprite.setAnimation(rankTable[rank], false);
                              ++dealerPoseCount;
                           }
                           break;
                        case 8:
                           graphics.setColor(0);
                           graphics.fillRect(0, 78, 132, 18);
                           font.drawText(graphics, GloftLVNI.getString(textId), 66, 88, Graphics.VCENTER | Graphics.HCENTER, 0);
                           font.drawText(graphics, GloftLVNI.getString(1083), 130, 170, Graphics.TOP | Graphics.RIGHT, 0);
                           panels[4].drawFrame(graphics, 31, 0, 130, 174, 0, 0, 0);
                           if (canLeave) {
                              font.drawText(graphics, GloftLVNI.getString(1084), 2, 170, Graphics.TOP | Graphics.LEFT, 0);
                           }
                           break;
                        default:
                           break;
                     }
                     break;
                  }
                  case 98:
                     GameEngine.findOffer(GameEngine.saveFlags[27]);
                     if (GameEngine.purchaseIndex != -1) {
                        if (GameEngine.purchaseCosts[GameEngine.purchaseIndex] <= units[0].attributes[42]) {
                           GloftLVNI.textParam = String.valueOf(GameEngine.purchaseCosts[GameEngine.purchaseIndex]);
                           queueMessage(new StringBuffer().append(GloftLVNI.getString(1094)).append(GloftLVNI.getString(1127))
                                 .append(GloftLVNI.getString(1095)).toString(), 100, null, -1, false, true);
                        } else {
                           queueMessage(GloftLVNI.getString(1096), 100, null, -1, false, false);
                           selectedChoice = 1;
                        }

                        nextState = 99;
                        break;
                     }

                     nextState = 0;
                     break;
                  case 99:
                     if (messageTail == messageHead) {
                        // In selectedChoice 1 no payment is made. Instead, saveFlags[27] is reset to
                        // purchaseIds[0] and, on the offer's own level, the player is sent to its
                        // target.
                        if (selectedChoice == 1) {
                           if (currentLevel == GameEngine.saveFlags[27]) {
                              requestLevel(GameEngine.purchaseTargets[GameEngine.purchaseIndex]);
                           } else {
                              nextState = 0;
                           }

                           GameEngine.saveFlags[27] = GameEngine.purchaseIds[0];
                           break;
                        }

                        // Paying subtracts the cost through changeMoney and sets prompt 7.
                        changeMoney(-GameEngine.purchaseCosts[GameEngine.purchaseIndex], false, false);
                        GameData.roomDaysLeft = 7;
                        nextState = 0;
                     }
                     break;
                  case 102:
                     paintMessageQueue(graphics);
                     if (messageTail == messageHead) {
                        if (choiceCount > 0) {
                           // selectedChoice 0 goes on to the next menu part. Otherwise one menu level
                           // is popped and the cursor is set to 1.
                           if (selectedChoice == 0) {
                              GameEngine.drawMenuPart(graphics, false);
                           } else {
                              --depth;
                              GameEngine.openMenu(graphics, 4);
                              cursor = 1;
                           }
                        } else {
                           nextState = 4;
                        }

                        dirty = true;
                     }
                     break;
                  case 103:
                     hero.setAction(13, -1, -1);
                     GameEngine.timeScale = 8000L;
                     GameEngine.drawRoomLayer(graphics, true, false);
                     // The limit is 480000 ms of game time. At timeScale 8000 that passes in about
                     // 6000 ms of real time (480000 * 100 / 8000), after which screen 104 restores
                     // timeScale 100.
                     GameEngine.timeLimit = GameEngine.gameTime + 480000L;
                     nextState = 104;
                     break;
                  case 104:
                     GameEngine.drawRoomLayer(graphics, true, false);
                     if (GameEngine.gameTime >= GameEngine.timeLimit) {
                        GameEngine.timeScale = 100L;
                        hero.setAction(20, -1, -1);
                        GameData.queueAction(24, -70, 19, -25, 36, -15);
                        returnScreenId = 0;
                     }
                     break;
                  case 105:
                     if (frameCounter == 0) {
                        hero.setAction(20, -1, -1);
                        GameEngine.drawRoomLayer(graphics, true, true);
                     }

                     if (messageTail == messageHead) {
                        // selectedChoice 1 sends the player to the offer's target level. Otherwise
                        // the purchase is recorded in saveFlags[27], paid for, and timed through
                        // queueAction 36.
                        if (selectedChoice == 1) {
                           requestLevel(GameEngine.purchaseTargets[GameEngine.purchaseIndex]);
                           break;
                        }

                        GameEngine.saveFlags[27] = (byte)currentLevel;
                        changeMoney(-GameEngine.purchaseCosts[GameEngine.purchaseIndex], false, false);
                        GameData.roomDaysLeft = 7;
                        GameData.queueAction(36, GameEngine.purchaseTimes[GameEngine.purchaseIndex], -1, -1, -1, -1);
                        // purchaseTipStage moves from 0 to 1 only once; screen 0 later moves it to 2
                        // with a message.
                        if (purchaseTipStage == 0) {
                           purchaseTipStage = 1;
                        }
                     }
                     break;
                  case 106:
                     if (frameCounter == 0) {
                        GameEngine.drawRoomLayer(graphics, true, true);
                     }

                     paintMessageQueue(graphics);
                     if (messageTail == messageHead) {
                        nextState = 0;
                     }
                     break;
                  case 107:
                     if (frameCounter < 2) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 87, 132, 25);
                        graphics.setColor(8871679);
                        graphics.fillRect(0, 88, 132, 3);
                        graphics.setColor(3913727);
                        graphics.fillRect(0, 108, 132, 3);
                        graphics.setColor(0);
                        graphics.drawLine(0, 87, 132, 87);
                        graphics.drawLine(0, 91, 132, 91);
                        graphics.drawLine(0, 107, 132, 107);
                        graphics.drawLine(0, 111, 132, 111);
                        font.drawText(graphics, GloftLVNI.getString(711), 66, 97, Graphics.TOP | Graphics.HCENTER, 1);
                        GameEngine.drawRoomLayer(graphics, false, true);
                     }

                     if (frameCounter == 1) {
                        syncGameRecord(true, false, false);
                     }

                     if (frameCounter == 2) {
                        queueMessage(GloftLVNI.getString(800), 100, null, -1, false, true);
                     }

                     // Leaving sets Config.igpEnabled and saves settings once, then restarts in mode 2.
                     if (frameCounter > 2 && selectPressed) {
                        finishScene();
                        Config.setTitle("");
                        screenState = 25;
                        if (!Config.igpEnabled) {
                           Config.igpEnabled = true;
                           saveSettings(true);
                        }

                        GameEngine.frameTime = 0;
                        GameEngine.loadRoom(graphics, currentLevel);
                        GameEngine.clearFocus();
                        GameEngine.initLevel();
                        subState = 0;
                        screenId = -1;
                        GloftLVNI.setMode(2);
                        GloftLVNI.restart();
                     }
                     break;
                  default:
                     break;
               }

               if (screenId != -1) {
                  // While a redraw is pending the map area is blanked, and the flag is cleared
                  // only on a frame with no state change queued.
                  if (GameEngine.pendingRedraw && screenId != 22) {
                     graphics.setClip(0, 20, 132, 141);
                     graphics.setColor(0);
                     graphics.fillRect(0, 20, 132, 141);
                     if (nextState == -1) {
                        GameEngine.pendingRedraw = false;
                     }
                  } else if (screenId == 20) {
                     if (frameCounter == 0) {
                        graphics.setClip(0, 0, 132, 176);
                        // posX and posY carry 8 fraction bits; for example, 16896 >> 8 = 66
                        // pixels.
                        widgets[5].animation.drawFrame(graphics, 3, 0, widgets[5].posX >> 8, widgets[5].posY >> 8, 0, 0, 0);
                     }

                     // The fade runs on transitionTime in milliseconds. fullRedraw ends it at
                     // once.
                     if (!wipeTransition(transitionTime, 0) && !fullRedraw) {
                        transitionTime += (int)frameDelta;
                     } else {
                        transitionTime = 0;
                        nextState = 22;
                     }
                  } else if (screenId == 22) {
                     if (scheduledSceneLevel != -1) {
                        focusTarget[3] = (short)scheduledSceneLevel;
                     }

                     // Screen 22 spreads its work over two frames: state is reset while
                     // transitionTime is 0, and the zone is drawn at 1.
                     if (transitionTime == 0) {
                        GameEngine.selectedIndices = null;
                        GameEngine.frameTime = 0;
                        transitionTime = 1;
                     } else if (transitionTime == 1) {
                        GameEngine.loadRoom(graphics, currentLevel);
                     }
                  } else if (screenId == 21) {
                     if (nextState == -1) {
                        if (!wipeTransition(transitionTime, 1) && !fullRedraw) {
                           transitionTime += (int)frameDelta;
                        } else {
                           GameEngine.pendingPurchase = true;
                           nextState = 0;
                           GameEngine.drawRoomLayer(graphics, true, true);
                           widgets[6].animation.drawFrame(graphics, 4, 0, 12, 175, 0, 0, 0);
                        }
                     }
                  } else if (screenId == 101) {
                     if (frameCounter == 0 || fullRedraw) {
                        GameEngine.drawRoomLayer(graphics, true, true);
                        paintHud(graphics);
                     }

                     graphics.setClip(0, 0, 132, 176);
                     graphics.setColor(0);
                     graphics.fillRect(0, 161, 132, 15);
                     Actor heroSprite = sprites[0];
                     heroSprite.setAnimation(0, false);
                     paintMessageQueue(graphics);
                     if (messageTail == messageHead) {
                        if (GameData.pendingNotice != -1) {
                           queueTypedMessage(745, GloftLVNI.getString(GameData.pendingNotice), null, -1);
                           GameData.pendingNotice = -1;
                           frameCounter = 0;
                        } else {
                           nextState = 0;
                           GameEngine.drawRoomLayer(graphics, true, true);
                        }
                     }
                  } else {
                     if (fullRedraw) {
                        dirtyMask = 1023;
                     }

                     paintHud(graphics);
                     if (hintText != null) {
                        if (screenId == 0 && !messageBlocking) {
                           if (GameEngine.gameTime >= hintStartTime) {
                              // The hint scrolls left 2 pixels per frame, starting at the right
                              // edge (132). Once it has fully left the screen, the next pass waits
                              // 15000 ms of game time. A 200-pixel hint takes (132 + 200) / 2 =
                              // 166 frames.
                              if ((hintX -= 2) < 132) {
                                 graphics.setClip(0, 0, 132, 176);
                                 graphics.setColor(13034751);
                                 graphics.fillRect(0, 15, 132, 14);
                                 font.drawText(graphics, hintText, hintX, 21, Graphics.TOP | Graphics.LEFT, 1);
                              }

                              font.computeTextSize(hintText);
                              int hintWidth = Animation.textWidth;
                              if (hintX + hintWidth < 0) {
                                 hintStartTime = GameEngine.gameTime + 15000L;
                                 hintX = 132;
                                 dirtyMask |= 7;
                              }
                           }
                        } else {
                           dirtyMask |= 7;
                           hintStartTime = GameEngine.gameTime + 15000L;
                           hintX = 132;
                        }
                     }

                     int[] rect;
                     // The card marker is drawn only when the card rectangle lies strictly inside
                     // x 0 to 132 and y 51 to 161.
                     if (focusTarget[1] == 2 && focusTarget[2] == currentLevel && focusTarget[0] >= 0 && (rect = GameEngine.pointRect(focusTarget[0])) != null && rect[0] > 0
                           && rect[0] < 132 && rect[1] > 51 && rect[1] < 161) {
                        paintSelector(graphics, rect[0] + focusTarget[7], rect[1] - 14 + focusTarget[8], focusTarget[0] == GameEngine.focusSpot, 105);
                     }

                     markerDraw: {
                        if (!frameDirty && focusTarget[0] >= 0 && focusTarget[2] == currentLevel && canShowSelector()) {
                           short markerX = focusTarget[5];
                           short markerY = focusTarget[6];
                           int arrowFrame = 105;
                           int arrowY;
                           // Markers outside the 132 x 141 map view are drawn as edge arrows: top
                           // at y 21, bottom at y 159, left at x 1, and right at x 130. While
                           // frameDirty is set, off-view markers are not drawn.
                           if (markerY < GameEngine.cameraY) {
                              if (hideOffViewMarkers) {
                                 break markerDraw;
                              }

                              arrowY = 21;
                              arrowFrame = 106;
                           } else if (markerY > GameEngine.cameraY + 141) {
                              if (hideOffViewMarkers) {
                                 break markerDraw;
                              }

                              arrowY = 159;
                           } else {
                              // Map coordinates become screen coordinates by subtracting the
                              // camera and adding 20 for the status strip above the map.
                              arrowY = markerY - GameEngine.cameraY + 20;
                           }

                           int arrowX;
                           if (markerX < GameEngine.cameraX) {
                              if (hideOffViewMarkers) {
                                 break markerDraw;
                              }

                              arrowX = 1;
                              arrowFrame = 107;
                           } else if (markerX > GameEngine.cameraX + 132) {
                              if (hideOffViewMarkers) {
                                 break markerDraw;
                              }

                              arrowX = 130;
                              arrowFrame = 108;
                           } else {
                              arrowX = markerX - GameEngine.cameraX;
                           }

                           // Up and down arrows are kept between x 9 and 123; side arrows between
                           // y 34 and 147.
                           if (arrowFrame != 107 && arrowFrame != 108) {
                              if (arrowX < 9) {
                                 arrowX = 9;
                              } else if (arrowX > 123) {
                                 arrowX = 123;
                              }
                           } else if (arrowY < 34) {
                              arrowY = 34;
                           } else if (arrowY > 147) {
                              arrowY = 147;
                           }

                           paintSelector(graphics, arrowX, arrowY, false, arrowFrame);
                        }
                     }

                     if (canShowSelector() && selectorDelay > 0) {
                        --selectorDelay;
                     }

                     if (screenId == 15) {
                        if (frameCounter == 0) {
                           GameEngine.drawRoomLayer(graphics, false, true);
                        }

                        GameData.drawNotices(graphics);
                     }

                     if (screenId != 19 && !scenePlaying) {
                        // The status bar repaints on even phases of a 10-frame cycle, or on every
                        // frame when fullRedraw is set.
                        int blinkPhase = frameCounter % 10;
                        if (fullRedraw) {
                           GameEngine.drawRoomLayer(graphics, true, true);
                        }

                        boolean alert = (GameData.uiFlags & 0x100) == 256;
                        graphics.setClip(0, 0, 132, 176);
                        Actor leftSoft = widgets[5];
                        Actor rightSoft = widgets[6];
                        if (alert && (screenId == 0 || screenId == 16) && frameCounter != 0 && !fullRedraw && nextState <= 0) {
                           // The alert sound uses wall-clock time and repeats at most once every
                           // 5000 ms while the alert lasts.
                           if (System.currentTimeMillis() > lastAlertTime + 5000L) {
                              lastAlertTime = System.currentTimeMillis();
                              GloftLVNI.playSound(22);
                           }

                           graphics.setColor(0);
                           graphics.fillRect(4, 166, 16, 10);
                           leftSoft.setAnimation(1, false);
                           leftSoft.animation.drawFrame(graphics, 1, leftSoft.frame, 12, 175, 0, 0, 0);
                           rightSoft.setAnimation(5, false);
                           rightSoft.animation.drawFrame(graphics, 5, leftSoft.frame, 12, 175, 0, 0, 0);
                           leftSoft.update();
                        } else {
                           lastAlertTime = 0L;
                           if ((screenId == 0 || screenId == 1 && returnState != 92 && returnState != 93 && returnState != 95)
                                 && (leftSoft.currentAnim == 1 || frameCounter == 0)) {
                              graphics.setColor(0);
                              graphics.fillRect(4, 166, 16, 10);
                              leftSoft.setAnimation(0, false);
                              leftSoft.animation.drawFrame(graphics, 0, 0, 12, 175, 0, 0, 0);
                              rightSoft.setAnimation(4, false);
                              rightSoft.animation.drawFrame(graphics, 4, 0, 12, 175, 0, 0, 0);
                           }
                        }

                        if ((blinkPhase & 1) == 0 || fullRedraw) {
                           GameEngine.drawStatusBar(graphics);
                        }

                        GameEngine.clearSelection();
                        // Cursor blinking is skipped on screens 1, 89 and 97 unless dpadDeltas[0]
                        // is negative.
                        if (screenId != 1 && screenId != 89 && screenId != 97 || dpadDeltas[0] < 0) {
                           if (blinkPhase != 0 && screenId != 5 && !fullRedraw) {
                              GameEngine.setCursorBlink(true);
                           } else if (nextState < 0) {
                              if (screenId != 5 && !fullRedraw) {
                                 if (screenId != 88 && screenId != 97 && screenId != 89) {
                                    GameEngine.setCursorBlink(frameCounter % 40 != 0);
                                 }
                              } else {
                                 GameEngine.setCursorBlink(false);
                              }
                           }

                           if (screenId == 0 && messageTail == messageHead && GameData.messageQueue.size() == 0) {
                              GameData.drawEvents(graphics);
                           }
                        }

                        // On screen 11 two badges are drawn while stars are pending, and one
                        // otherwise; the notice timer is reset every frame.
                        if (screenId == 11) {
                           if (GameData.pendingStars > 0) {
                              GameData.drawBadge(graphics, false, 38, false);
                              GameData.drawBadge(graphics, true, 38, false);
                           } else {
                              GameData.drawBadge(graphics, false, 117, false);
                           }

                           GameData.noticeTimer = 0L;
                        } else if (GameEngine.focusUnit != -1 && (screenId == 9 || screenId == 10 || screenId == 12 || screenId == 7)
                              || GameData.idleTime != 0L && GameEngine.focusUnit != -1 && screenId != 14 && screenId != 15) {
                           if (screenId == 0 && widgets[2].currentAnim != 3 || screenId == 85 || screenId == 86 || screenId == 88 || screenId == 89 || screenId == 97
                                 || screenId == 94 || screenId == 100 || screenId == 4 || screenId == 7 || screenId == 32 || screenId == 72
                                 || screenId == 74 || screenId == 35 || scenePlaying || messageBlocking) {
                              GameData.noticeTimer = 0L;
                           } else {
                              GameEngine.drawRoomLayer(graphics, false, true);
                              GameData.drawBadge(graphics, false, 117, screenId == 0);
                           }
                        }

                        if (GameEngine.focusObject != -1 && screenId == 3) {
                           graphics.setClip(0, 20, 132, 141);
                           int cardId;
                           int minutes;
                           // formatTime is given seconds: minutes * 60.
                           if ((minutes = GameEngine.activityField(GameEngine.pointField(cardId = GameEngine.activityIds[cursor], 5), 2)) > 0) {
                              GameData.drawBox(graphics, 3, 22, 27, 11, 13092848, 16777215, 0);
                              font.drawText(graphics, GameEngine.formatTime(minutes * 60L, false), 6, 28, Graphics.VCENTER | Graphics.LEFT, 1);
                           }

                           int potValue;
                           if ((potValue = GameEngine.activityPrice()) > 0) {
                              GameData.drawBox(graphics, 30, 22, 95, 11, 16768667, 16777215, 0);
                              font.drawText(graphics, new StringBuffer().append(GloftLVNI.getString(734)).append(": ")
                                    .append(GameEngine.formatMoney(potValue)).append(" $ ").toString(), 122, 28, Graphics.VCENTER | Graphics.RIGHT, 1);
                           }
                        }
                     }
                  }

                  // Screen changes are committed only here, at the end of the frame, so a
                  // nextState set anywhere above takes effect on the next frame. A nextState of 0
                  // returns to returnScreenId when one is stored, and clears it so the return happens
                  // once. Paths that change screenState, or that return early (screens 85 to 87),
                  // skip this commit and leave frameCounter unchanged.
                  if (screenState == 7) {
                     ++frameCounter;
                     if (nextState >= 0) {
                        if (returnScreenId != -1 && nextState == 0 && screenState == 7) {
                           screenId = returnScreenId;
                           returnScreenId = -1;
                        } else {
                           screenId = nextState;
                        }

                        nextState = -1;
                        frameCounter = 0;
                     }
                  }
               }
            }
            break;
         }
         default:
            break;
      }
   }


    // The canvas thread, the frame, the boot and the title.

    // The screens draw incrementally, so every frame paints into this persistent image.
    private static Image screenBuffer;

    public GameCanvas() {
        keyState = new byte[15];
        keyStates = new byte[15];
    }

    // About 20 frames a second; a hidden canvas skips its frames.
    public void run() {
        while (running) {
            startTime = System.currentTimeMillis();
            if (!suspended) {
                repaint();
                serviceRepaints();
            }
            long rest = 50 - (System.currentTimeMillis() - startTime);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) { }
        }
    }

    protected void paint(Graphics g) {
        if (screenBuffer == null) {
            screenBuffer = Image.createImage(132, 176);
            graphics = screenBuffer.getGraphics();
        }
        currentTime = System.currentTimeMillis();
        // A long stall (the first frame, a slow load) counts as one frame of 50 ms.
        frameDelta = currentTime - lastPaintTime;
        if (frameDelta > 200L)
            frameDelta = 50L;
        lastPaintTime = currentTime;
        // The wave of screen 85 runs on the time since that screen began.
        waveTime = screenId == 85 ? waveTime + frameDelta : 0L;
        blinkTicks++;
        updateKeys();
        frameDirty = false;
        switch (screenState) {
        case 0:
        case 25:
            boot();
            break;
        case 3:
            updateTitle();
            break;
        case 7:
            update();
            break;
        case 11:
        case 15:
        case 16:
        case 18:
            updateScreens();
            break;
        case 23:
            updateHelp();
            break;
        default:
            break;
        }
        // The full-redraw and just-resumed flags last one frame.
        fullRedraw = false;
        justResumed = false;
        g.setClip(0, 0, getWidth(), getHeight());
        g.drawImage(screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void hideNotify() {
        suspended = true;
    }

    protected void showNotify() {
        if (!fullScreenRequested) {
            fullScreenRequested = true;
            setFullScreenMode(true);
        }
        if (suspended) {
            suspended = false;
            // The next frame repaints everything with the keys cleared and the clock restarted.
            justResumed = true;
            fullRedraw = true;
            dirtyMask = 1023;
            clearKeys();
            lastPaintTime = System.currentTimeMillis();
            // In a room the pause menu opens, as if key 14 had been pressed, on its last item.
            if (screenState == 7 && screenId == 0) {
                keyStates[14] = -1;
                resumeRequested = true;
            }
        }
    }

    // screenState 0 (and 25, the restart): one loading step a frame under the loading bar.
    private static void boot() {
        screenState = 0;
        int step = frameCounter++;
        switch (step) {
        case 0:
            font = new Animation();
            panels = new Animation[10];
            widgets = new Actor[27];
            graphics.setClip(0, 0, 132, 176);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 132, 176);
            break;
        case 1:
            saveSettings(false);
            break;
        case 2:
            GloftLVNI.openPack("/0");
            loadAnimation(0, panels, 0, true, true, -1, true);
            loadAnimation(1, panels, 1, true, true, -1, true);
            animations = new Animation[2];
            loadAnimation(2, animations, 0, true, true, -1, true);
            loadAnimation(3, animations, 1, true, true, -1, true);
            byte[] rooms = GloftLVNI.getResource(4);
            roomBlockConditions = new short[9];
            roomBlockMessages = new short[9];
            for (int i = 0; i < 9; i++) {
                roomBlockConditions[i] = rooms[i];
                roomBlockMessages[i] = rooms[9 + i];
            }
            // The look parts 2, 4 and 5 of each gender, with the frames that make one choice.
            lookParts = new Animation[2][6];
            framesPerChoice = new byte[][] { { 0, 0, 1, 0, 1, 3 }, { 0, 0, 1, 0, 1, 3 } };
            previewActions = GloftLVNI.getResource(11);
            int[] parts = { 2, 4, 5 };
            for (int i = 0; i < 6; i++)
                loadAnimation(5 + i, lookParts[i / 3], parts[i % 3], true, true, -1, true);
            GloftLVNI.closePack();
            for (int i = 0; i < widgets.length; i++)
                widgets[i] = new Actor(panels[0], 0, 0, null);
            // The player is unit 0; the rooms place the other units from 1 on, the card tables
            // from 28 on.
            units = new GameData[40];
            sprites = new Actor[40];
            sprites[0] = new Actor(animations[0], 0, 0, null);
            units[0] = new GameData(-1, 0, 0, false, true);
            break;
        case 3:
            GloftLVNI.openPack("/2");
            loadLevelData(GloftLVNI.getResource(0));
            GloftLVNI.closePack();
            break;
        default:
            introFinished = true;
            forceRestart = true;
            frameCounter = 0;
            subState = 0;
            screenState = 3;
            return;
        }
        drawLoadingBar(graphics, step + 1, 4, false, false);
    }

    // screenState 3: the badge and the blinking prompt over the background, then the main menu:
    // continue (only with a saved game), new game and quit.
    private static void updateTitle() {
        if (forceRestart) {
            // The next character creation starts from its defaults, and asks to confirm the loss of
            // a saved game.
            initialized = false;
            hasSave = syncGameRecord(false, false, true);
            backgroundImage = Image.createImage(132, 176);
            Graphics bg = backgroundImage.getGraphics();
            bg.setColor(0x1b1e3c);
            bg.fillRect(0, 0, 132, 176);
            borderImage = null;
            buildBorderImage();
            borderOffsetY = 0;
            borderStep = 1;
            forceRestart = false;
            subState = 0;
            fullRedraw = true;
        }
        if (fullRedraw) {
            graphics.setClip(0, 0, 132, 176);
            graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (subState == 0) {
            drawSlidingBorder(graphics);
            paintBlinkingText();
            if (selectPressed || anyKeyHeld) {
                initMenu(hasSave ? 3 : 2, 0, false);
                int i = 0;
                if (hasSave)
                    itemIds[i++] = 1201;
                itemIds[i++] = 1200;
                itemIds[i] = 679;
                menuCursor[2] = 1205;
                menuCursor[3] = 1206;
                subState = 1;
                graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        updateMenuInput(false);
        drawMenu(graphics, false, false);
        if (!selectPressed)
            return;
        int choice = itemIds[menuCursor[0]];
        if (choice == 1201) {
            syncGameRecord(false, false, false);
            requestLevel(currentLevel);
        } else if (choice == 1200) {
            subState = -1;
            screenState = 18;
        } else {
            GloftLVNI.instance.destroyApp(true);
        }
    }

    // screenState 23: the help text, closed by select or a soft key, back to the menu it came from.
    private static void updateHelp() {
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 132, 176);
        font.drawText(graphics, GameData.wrapText(GloftLVNI.getString(1204), 120), 66, 10, Graphics.TOP | Graphics.HCENTER, 0);
        if (selectPressed || keyState[13] < 0 || keyState[14] < 0) {
            screenState = 7;
            subState = -1;
            clearKeys();
        }
    }

    // Per-frame set-up of the card screens 89 and 97: the card sheet stays loaded, and so does
    // the card-table sheet that screen 97 draws its deal marker from.
    private static void prepareMinigame() {
        if (panels[5] == null || panels[4] == null) {
            GloftLVNI.openPack("/18");
            loadAnimation(4, panels, 4, true, true, -1, true);
            loadAnimation(5, panels, 5, true, true, 1, true);
            GloftLVNI.closePack();
        }
    }
}
