import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all state is static, so every instance of this canvas shares it. Drawing goes through the
 * shared graphics field, which must be set before any transition method is called.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static byte[][][] animFrames;

    private static byte[] auxData;

    static int screenState;

    static int subState;

    private static boolean busy = false;

    static boolean cheatEnabled;

    static int currentMenu = -1;

    private static int[] alphaLevels = new int[9];

    static Actor[] sprites;

    static Animation[] animations;

    static Animation[][] frameTable;

    static byte[][] tileData;

    static byte[][] frameSizes;

    static GameData[] units;

    static String statusText;

    static String infoText;

    static Actor[] buttons;

    static Animation[] panels;

    static Actor[] widgets;

    static int menuIndex2;

    static int counter;

    static int screenId;

    static int nextState;

    static int lastSceneId = -1;

    static int cursor;

    static int frameNo;

    static int depth;

    static int[] menuCursors = new int[] { -1, -1, -1 };

    private static int returnState = -1;

    private static int lastKey = -1;

    private static int activeKey = -1;

    private static int activeSprite = 0;

    private static boolean targetReached = false;

    static int currentLevel = 0;

    static boolean running = true;

    static int frameCounter;

    static int pageIndex;

    static Animation font;

    static int[] dpadDeltas = new int[] { -1, -1, 1, 0, 0, 0, 0 };

    static boolean backRequested = false;

    private static boolean returning = false;

    static boolean confirmed = false;

    static Image backgroundImage;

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

    private static short[] frameIndexA = null;

    private static short[] frameIndexB = null;

    static boolean restartFlag;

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

    public static boolean bonusPending = false;

    private static Actor cursorSprite = null;

    private static String heroName = null;

    private static boolean confirmUpgrade = false;

    private static long lastMessageTime = 0L;

    public static byte mode = 0;

    private static byte savedState = 0;

    private static boolean isSpecial = false;

    private static int savedIndex = 0;

    private static boolean fillBackground = false;

    private static int backgroundColor = 0;

    private static Animation[] pendingBitmaps = new Animation[] { null };

    private static Animation panelPainter = null;

    private static int scrollDirX;

    private static int scrollPhase;

    private static int scrollOffset;

    private static int scrollX;

    static int cursorX;

    static int cursorY;

    private static int scrollStartX;

    private static int scrollStartY;

    private static int scrollStepX;

    private static int scrollStepY;

    private static int scrollTimer;

    private static Image fadeImage = null;

    private static int idleTicks = 0;

    private static int visibleItems = 3;

    private static int cheatStep = 0;

    private static boolean backPressed = false;

    private static boolean hasSave = false;

    public static byte[] dataBuffer = null;

    private static int sceneCount2;

    private static short[] sceneIds;

    private static int sceneId = -1;

    private static int sceneArg = 0;

    private static byte[] sceneSlotCounts;

    static boolean dataReady = false;

    private static boolean muted = false;

    private static int cursorX2 = 0;

    private static int cursorY2 = -1;

    private static GameData currentActor = null;

    private static int stepTotal = 0;

    private static short[] stepOffsets = null;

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

    private static int sceneCount = 0;

    private static int sceneBase = 0;

    private static int camX;

    private static int camY;

    static long lastTimeStamp;

    static int lastSelectionX;

    static int lastSelectionY = -1;

    static boolean confirmed2 = false;

    /**
     * Starts with the ten low bits set.
     */
    static int dirtyMask = 1023;

    private static int messageMode = 0;

    private static int choiceCount = 0;

    private static int[] linesPerEntry = null;

    private static int selectionStart = -1;

    static boolean fastForward = false;

    private static String[] messageTexts = new String[8];

    private static GameData[] messageIcons = new GameData[8];

    private static int combatTimer = 0;

    private static int combatCount = 0;

    private static int[] messageExtras = new int[8];

    private static boolean messageCompact;

    private static boolean messageCentered;

    private static int messageTitleId;

    /**
     * Holds up to 25 line-break positions for one message.
     */
    private static short[] lineBreaks = new short[25];

    private static int maxLineWidth;

    static int activeCode = 0;

    private static String hintText = null;

    private static int hintTimer;

    private static long hintExpire;

    private static boolean flagOne = false;

    static short[] flagArray = new short[] { -1, -1, -1, -1, -1, -1, -1, 0, 0 };

    private static boolean frameDirty;

    private static GameData focusUnit;

    private static Actor messageSprite;

    static int activeUnitId = -1;

    static Graphics graphics = null;

    private long startTime;

    static byte[] keyState;

    private static byte[] keyStates;

    private static boolean suspended = false;

    private static boolean pressed;

    private static long currentTime;

    private boolean fullScreenRequested = false;

    static long blinkTicks;

    static long frameDelta;

    private static long lastPaintTime;

    private static long totalTime;

    private static Image borderImage = null;

    private static byte menuOffsetY = 0;

    private static byte menuTargetY = 0;

    private static boolean resumeRequested = false;

    private static byte pendingEvents = 0;

    static boolean inputLocked;

    private static boolean selectPressed;

    private static boolean confirmHeld = false;

    private static int[] cursorOffset = new int[21];

    private static int selectedCard = -1;

    private static int minigameStep = 0;

    private static int chips = 0;

    private static int bet = 0;

    private static boolean hasSave2 = false;

    private static boolean needsReset = false;

    private static byte[] handCards = new byte[5];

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

    private static byte[] handA = new byte[5];

    private static byte[] dealerHand = new byte[5];

    private static int cursorMode = 0;

    private static int cursorLayer = 0;

    private static boolean redraw = false;

    private static int returnStep = 0;

    private static byte[] cardRowA = new byte[2];

    private static byte[] cardRowB = new byte[2];

    private static byte[] cardRowC = new byte[5];

    private static byte[] currentDeck;

    private static boolean aggressive;

    private static GameData dealer;

    private static Actor dealerSprite;

    private static int betAmount = -1;

    private static int difficulty;

    private static boolean doubled;

    private static long nextChoiceTime;

    private static byte choiceCount2;

    private static boolean choiceSeen;

    private static int playerMoney;

    private static int opponentMoney;

    private static int multiplier;

    private static int stakeStep;

    private static int stakeMax;

    private static String playerLabel;

    private static String opponentLabel;

    private static GameData prizeSprite;

    private static boolean createdTable;

    private static boolean allowDouble;

    private static byte betType;

    private static boolean atLimit;

    private static short limitValue = -1;

    private static short slideY = -1;

    private static byte slideStep = -1;

    private static int slideIndex;

    private static int textId = 0;

    private static int[] rankTable = new int[] { 45, 61, 64, 2 };

    private static int[] seatEntityIds;

    private static Actor[] dealtCards;

    private static int dealtCount;

    private static int[] dealOrder;

    private static byte[] seatDone;

    private static int seatCount;

    private static byte[] savedData = null;

    private static int shotsLeft;

    private static int hits;

    private static int pendingLevel = -1;

    private static boolean gameOver;

    private static int score;

    private static int savedB55;

    private static int savedB8;

    private static int savedB13;

    private static int safeRounds;

    private static long resultDeadline;

    private static long nextDealTime;

    private static int rightSteps = 5;

    private static int leftSteps = 5;

    private static int[] savedEntityState;

    private static int[] cheatValues;

    private static int cheatRow = -1;

    private static long cheatLastTick = 0L;

    private static int soundMenuIndex = -1;

    private static long sceneStartTime = 0L;

    private static int menuIndex = 0;

    private static int scrollDelay = 0;

    static {
        int[] palette = { 16754176, 16777215, 0, 16725317, 16741375, 37119, 61440, 16776960 };
        int[] thresholds = { 100, 500, 860, 1000 };
        int[] steps = { 6, 2, -2, -6, -6 };
        int[] counts = { 3, 5, 4 };
        int[] orders = { 1, 2, 5, 3 };
    }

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
        graphics.fillRect(0, 0, (width * 132) >> 8, 176);
        if (mode == 0) {
            graphics.fillRect(0, 0, (width * 132) >> 8, 176);
        } else if (mode == 1) {
            // Mode 1 also paints the strip right of the curtain, from its edge to x 132.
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
                font.drawString(graphics, GloftLVNI.getString(1126), 66, 163, 17, 3);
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
        byte flag = 1;
        int flag2;
        int offset = 0;
        graphics.setClip(0, 0, 132, 176);
        // Bands start every 8 pixels and alternate: one slides in from the left ending at edgeX,
        // the next slides in from the right starting at 132 - edgeX.
        while (offset < 176) {
            if (flag != 0) {
                flag2 = edgeX;
            } else {
                flag2 = remainder;
            }
            Graphics graphics2 = graphics;
            if (flag != 0) {
                graphics2.setColor(13631743);
                graphics2.fillRect(flag2 - 132, offset + 12, 132, 3);
                graphics2.setColor(7274711);
                graphics2.fillRect(flag2 - 132, offset, 132, 12);
                graphics2.fillRect(flag2 - 132, offset + 12 + 3, 132, 0 - 7);
            } else {
                graphics2.setColor(3577855);
                graphics2.fillRect(flag2, offset + 12, 132, 3);
                graphics2.setColor(7941372);
                graphics2.fillRect(flag2, offset, 132, 12);
                graphics2.fillRect(flag2, offset + 12 + 3, 132, 0 - 7);
            }
            flag = flag == 0 ? (byte) 1 : 0;
            offset += 8;
        }

        // The text rides with the left-hand stripes, centred at edgeX - 66. At step 6 it sits in
        // the middle of the screen, and from step 7 on it is hidden.
        if (alphaLevels[0] < 7) {
            font.drawString(graphics, GloftLVNI.getString(706), edgeX - 66, 81, 17, 0);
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
                    graphics.drawImage(GameEngine.sceneImage, -cursorX + scrollLocal, 20 - cursorY, 20);
                    graphics.setClip(0, 20, 132, 141);
                    graphics.clipRect(scrollLocal + 160 - cursorX, rowY, cursorX + (scrollLocal << 1), 2);
                    graphics.drawImage(GameEngine.sceneImage, 160 - cursorX + scrollLocal, 20 - cursorY, 20);
                } else {
                    graphics.clipRect(0, rowY - 1, 160 - cursorX + scrollLocal, 2);
                    graphics.drawImage(GameEngine.sceneImage, -cursorX + scrollLocal, 20 + (141 - cursorY) + 28, 20);
                    graphics.setClip(0, 20, 132, 141);
                    graphics.clipRect(scrollLocal + 160 - cursorX, rowY - 1, cursorX + (scrollLocal << 1), 2);
                    graphics.drawImage(GameEngine.sceneImage, 160 - cursorX + scrollLocal, 20 + (141 - cursorY) + 28,
                            20);
                }
                // scrollX is updated after each row is drawn, so it applies from the next row on.
                // The first row reuses the value left from the previous frame.
                scrollX = (scrollOffset * GloftLVNI.sin(phaseLocal)) >> 8;
                // The phase advances 22 entries per row and wraps at 256, giving neighbouring rows
                // different horizontal shifts.
                phaseLocal = phaseLocal + 22 & 0xFF;
            }
        } catch (Exception ex) {
        }
        // The starting phase moves 30 entries per frame, so the wave travels down the screen.
        scrollPhase = scrollPhase + 30 & 0xFF;
        if (scrollDirX == -1) {
            // The wave amplitude follows totalTime over 1500 ms: from 56 down to 0 for direction
            // -1, from 0 up to 56 otherwise. Example: at 750 ms going up it is 28.
            scrollOffset = 56 - 56 * (int) totalTime / 1500;
        } else {
            scrollOffset = 56 * (int) totalTime / 1500;
        }
        // Leaving 0..56 ends the effect. For direction 1 the background is then marked to be
        // filled.
        if (scrollOffset > 56 || scrollOffset < 0) {
            fillBackground = (scrollDirX == 1);
            return true;
        }
        return false;
    }

    // Rotating star-shaped hole; everything outside the star is painted black. Returns true after 20 steps.
    private static boolean starWipeTransition() {
        int wipe;
        // For direction -1 the hole grows as scrollTimer counts up from 0; otherwise it shrinks
        // from 20 to 0. A value of 0 or less blacks out the whole play area.
        if (scrollDirX == -1) {
            wipe = scrollTimer;
        } else {
            wipe = 20 - scrollTimer;
        }
        if (wipe <= 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 20, 132, 141);
        } else {
            Graphics gfx = graphics;
            int startX = scrollStartX;
            int startY = scrollStartY;
            int zero = 0;
            int baseY = startY;
            int baseX = startX;
            // The angle turns 8 table steps per wipe step, wrapping at 256. If the sin/cos lookup
            // throws, both stay 0 and every point collapses onto the centre.
            int angleIndex = wipe << 3 & 0xFF;
            int scale = wipe << 1;
            Graphics graphics = gfx;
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
        // The test comes before the increment, so with scrollTimer starting at 0 this returns true
        // on the 21st call. The star centre drifts by the step values on every earlier call.
        if (scrollTimer >= 20) {
            fillBackground = (scrollDirX == 1);
            backgroundColor = 0;
            return true;
        }
        scrollTimer++;
        scrollStartX += scrollStepX;
        scrollStartY += scrollStepY;
        return false;
    }

}
