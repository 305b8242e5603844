import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Main game canvas.
public final class GameCanvas extends Canvas implements Runnable {
    static int screenState;
    static boolean cheatEnabled;
    static int currentMenu = -1;
    private static int[] alphaLevels = new int[9];
    static Actor[] sprites;
    static Animation[] animations;
    static byte[][] tileData;
    static byte[][] frameSizes;
    static GameData[] units;
    static Actor[] buttons;
    static int menuIndex2;
    static int counter;
    static int screenId;
    static int nextState;
    static int lastSceneId = -1;
    static int depth;
    private static int lastKey = -1;
    private static int activeSprite = 0;
    private static boolean targetReached = false;
    static int currentLevel = 0;
    static int frameCounter;

    // Background fill used while a scene is playing
    private static boolean fillBackground;
    private static int backgroundColor;

    private static int scrollDirX;
    private static int scrollStartX;
    private static int scrollStartY;
    private static int scrollStepX;
    private static int scrollStepY;
    private static int scrollTimer;
    static boolean dataReady;
    private static boolean muted;
    /**
     * cursorX2 is the pause mode and cursorY2 the remaining pause ticks, or -1 for no timer. Both
     * are set by command 100 and cleared by input or by the countdown.
     */
    private static int cursorX2;
    private static int cursorY2;
    private static GameData currentActor;
    /**
     * Script bytes shared by all scene entries. Each entry's opPos and opEnd index into this
     * array.
     */
    private static byte[] commandBytes;
    private static int[] opTicks;
    private static byte[] opType;
    private static byte[] opFlags;
    private static int[] opPrevPos;
    private static int[] opPos;
    private static int[] opEnd;
    private static int[] opDX;
    private static int[] opDY;
    private static Actor[] actorSprites;
    private static Actor[] actorExtras;
    private static GameData[] actorObjects;
    private static int sceneCount;
    private static int sceneBase;

    /**
     * During a camera slide these hold the camera position scaled by 256.
     */
    private static int camX;
    private static int camY;

    static long lastTimeStamp;
    static int lastSelectionX;
    static int lastSelectionY;
    static boolean confirmed2;
    static int dirtyMask;
    private static int messageMode;
    static boolean fastForward;
    private static String hintText;
    private static int hintTimer;
    private static long hintExpire;

    private static boolean flagOne;

    static short[] flagArray;

    static int activeUnitId;
    static Graphics graphics;
    static byte[] keyState;
    static long blinkTicks;
    private static boolean selectPressed;
    private static byte[] handCards;
    private static int cursorMode;
    private static int cursorLayer;

    // Advances the scripted scene commands by one tick.
    private static void updateScene() {
        int sceneFinished = 1;

        // A negative value in key slot 11 mutes the rest of the scene and also counts as select
        // for dismissing pauses. Nothing here clears muted.
        if (keyState[11] < 0) {
            muted = true;
            selectPressed = true;
        }

        // Script commands advance only while no pause is active. Command 100 sets cursorX2 to a
        // pause mode and cursorY2 to a tick count, or to -1 to wait with no time limit. A mode of
        // 0 or less with no positive count pauses nothing.
        if ((cursorX2 <= 0) && (cursorY2 < 0)) {
            // While fastForward is set the scene does not advance. Command 102 clears it only when
            // not muted and its last byte is 0.
            if (fastForward) {
                return;
            }

            // Set by command 101. The scene holds while that actor's attribute 2 is 61, the same
            // action number commands 110 and 112 pass to setAction. Once it changes, the actor is
            // released.
            if (currentActor != null) {
                if (currentActor.attributes[2] == 61) {
                    return;
                }

                currentActor = null;
            }

            if (fillBackground) {
                graphics.setColor(backgroundColor);
                graphics.fillRect(0, 20, 132, 141);
            }

            // Each scene entry i lives at index sceneBase + i in the per-entry arrays. opPos
            // points into commandBytes at a record laid out as a 2-byte tick, a 1-byte command
            // count, then that many commands with their argument bytes. An opPos of -1 marks the
            // entry as finished.
            for (int i = 0; i < sceneCount; i++) {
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

                short waitTicks = readShort2(commandBytes, opPos[opIndex]);

                // Only the entry at absolute index 18 redraws the world and HUD, and it does so on
                // every tick before its own commands run.
                if (opIndex == 0x12) {
                    GameEngine.drawWorld(graphics, true, true);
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
                                targetReached = false;
                                int targetX = readShort2(commandBytes, scriptPos);
                                scriptPos += 2;
                                int targetY = readShort2(commandBytes, scriptPos);
                                scriptPos += 2;

                                // A negative X names an object, and its stored X and Y replace
                                // both arguments. Command 12 subtracts 66 and 70 only from plain
                                // coordinates, while command 11 uses them as given.
                                if (targetX < 0) { // an object index to snap to
                                    int id = GameEngine.findObject(-targetX);
                                    short[] obj = GameEngine.objects[id];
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
                                activeSprite = -1;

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
                                activeSprite = actorObjects[sceneBase + slot].attributes[13];
                                targetReached = true;
                                // Two more argument bytes follow the slot and are skipped unread.
                                scriptPos += 2;

                                break;
                            }

                            case 21: {
                                short posX = readShort2(commandBytes, scriptPos);
                                scriptPos += 2;
                                short posY = readShort2(commandBytes, scriptPos);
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
                                int flags = readInt2(commandBytes, scriptPos);
                                scriptPos += 4;

                                actorSprites[opIndex].flags |= flags;

                                break;
                            }

                            case 24: {
                                int flags = readInt2(commandBytes, scriptPos);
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
                                cursorX2 = readByte(commandBytes, scriptPos++);
                                short duration = readShort2(commandBytes, scriptPos); // -1 = until a new command
                                scriptPos += 2;

                                // A duration of 0 or below becomes -1, meaning the pause waits for
                                // input rather than a timer.
                                cursorY2 = duration > 0 ? (int) duration : -1;

                                break;
                            }

                            case 101: {
                                byte slot = readByte(commandBytes, scriptPos++);
                                currentActor = actorObjects[sceneBase + slot];

                                break;
                            }

                            case 102: {
                                short messageId = readShort2(commandBytes, scriptPos); // message ID
                                scriptPos += 2;
                                byte keepPlaying = readByte(commandBytes, scriptPos++);

                                if (!muted) {
                                    queueTypedMessage(744, textFor(messageId), // message
                                        null, // target entry
                                        0);

                                    if (keepPlaying == 0) {
                                        fastForward = false;
                                    }
                                }

                                break;
                            }

                            case 103:
                            case 125: {
                                short messageId = readShort2(commandBytes, scriptPos); // message ID
                                scriptPos += 2;
                                byte style = readByte(commandBytes, scriptPos++);
                                // Actor ids are read unsigned (0 to 255) here and in commands 113,
                                // 131, 132 and 151. Command 133 reads its id signed.
                                int actorId = readByte(commandBytes, scriptPos++) & 0xFF; // actor to attach the bubble to

                                byte delay = -1;
                                // Only command 125 carries the extra delay byte. For command 103
                                // the delay stays -1.
                                if (cmd == 125) {
                                    delay = readByte(commandBytes, scriptPos++);
                                }

                                if (!muted) {
                                    queueMessage(textFor(messageId), // message
                                        style == 0 ? 116
                                        : style == 2 ? 68
                                        : 88,
                                        GameEngine.getActor(actorId), // attached actor
                                        delay,
                                        false, false);
                                }

                                break;
                            }

                            case 104: {
                                short messageId = readShort2(commandBytes, scriptPos); // message ID
                                scriptPos += 2;
                                byte anchor = readByte(commandBytes, scriptPos++);

                                if (!muted) {
                                    queueTypedMessage(743, textFor(messageId), // message
                                        GameEngine.getActor(anchor), // actor to attach to
                                        -1);
                                }

                                break;
                            }

                            case 105: {
                                short messageId = readShort2(commandBytes, scriptPos); // message ID
                                scriptPos += 2;

                                String str = textFor(messageId);

                                short subMessageId = readShort2(commandBytes, scriptPos); // sub message ID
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
                                int[] sp = {-1, -1, -1, -1, -1, -1};

                                // Three groups of a 1-byte id and a 4-byte parameter, 15 bytes in
                                // all. A negative id leaves its pair at -1 so it is skipped below.
                                for (int s = 0; s < 3; s++) {
                                    byte seqId = readByte(commandBytes, scriptPos);

                                    if (seqId >= 0) {
                                        int seqParam = readInt2(commandBytes, scriptPos + 1);

                                        sp[(s << 1)] = seqId;
                                        sp[(s << 1) + 1] = seqParam;
                                    }

                                    scriptPos += 5;
                                }

                                if (cmd == 146) {
                                    final GameData gd0 = units[0];

                                    if (sp[0] != -1) {
                                        // For command 146, id 42 in the first group goes to
                                        // setScrollSpeed instead of units[0]. The second and third
                                        // groups always start sequences.
                                        if (sp[0] == 42) {
                                            setScrollSpeed(sp[1], true, false);
                                        } else {
                                            gd0.startSequence(sp[0], sp[1]);
                                        }
                                    }

                                    if (sp[2] != -1) {
                                        gd0.startSequence(sp[2], sp[3]);
                                    }

                                    if (sp[4] != -1) {
                                        gd0.startSequence(sp[4], sp[5]);
                                    }
                                } else {
                                    GameData.queueSequences(sp[0], sp[1], sp[2], sp[3], sp[4], sp[5]);
                                }

                                frameCounter = -1;

                                if (!muted) {
                                }

                                break;
                            }

                            case 109: {
                                short messageId = readShort2(commandBytes, scriptPos); // message ID
                                scriptPos += 2;
                                byte noticeX = readByte(commandBytes, scriptPos++);
                                byte noticeY = readByte(commandBytes, scriptPos++);

                                if (!muted) {
                                    GameData.setNotice("!" + textFor(messageId));
                                    GameData.setNoticeTarget(noticeX == 255 ? -1 : (int) noticeX, noticeY == 255 ? -1 : (int) noticeY);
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
                                gdObj.attributes[18] = (byte) direction;
                                gdObj.setAction(61, 0, 0);
                                gdObj.moving = false;

                                opDX[sceneBase + slot] = 0;
                                opDY[sceneBase + slot] = 0;

                                break;
                            }

                            case 111: {
                                byte slot = readByte(commandBytes, scriptPos++);
                                int targetId = 0xFF & readByte(commandBytes, scriptPos++);
                                actorObjects[sceneBase + slot].attachTo(GameEngine.getActor(targetId));

                                opDX[sceneBase + slot] = 0;
                                opDY[sceneBase + slot] = 0;

                                break;
                            }

                            case 112: {
                                byte slot = readByte(commandBytes, scriptPos++); // actor slot
                                final GameData gdObj = actorObjects[sceneBase + slot];
                                short targetX = readShort2(commandBytes, scriptPos);
                                scriptPos += 2;
                                short targetY = readShort2(commandBytes, scriptPos);
                                scriptPos += 2;

                                if (gdObj.targetPos == null) {
                                    gdObj.targetPos = new int[2];
                                }

                                GameEngine.toWorldCoords(targetX, targetY, gdObj.targetPos);

                                // -2 in attribute 18, in place of the direction that command 110
                                // stores, goes with a filled targetPos.
                                gdObj.attributes[18] = -2;
                                gdObj.setAction(61, 0, 0);

                                gdObj.moving = false;

                                opDX[sceneBase + slot] = 0;
                                opDY[sceneBase + slot] = 0;

                                break;
                            }

                            case 113: {
                                int actorId = readByte(commandBytes, scriptPos++) & 0xFF;
                                final GameData ch1 = GameEngine.getActor(actorId);

                                ch1.setAction(readByte(commandBytes, scriptPos++), sprites[ch1.attributes[5]].flags & 1, 0);
                                ch1.moving = false;

                                break;
                            }

                            case 114: {
                                byte mode = readByte(commandBytes, scriptPos++);
                                short arg2 = readShort2(commandBytes, scriptPos);
                                scriptPos += 2;
                                short arg3 = readShort2(commandBytes, scriptPos);
                                scriptPos += 2;
                                short arg4 = readShort2(commandBytes, scriptPos);
                                scriptPos += 2;
                                short arg5 = readShort2(commandBytes, scriptPos);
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
                                        scrollTimer = 0;
                                        scrollDirX = direction;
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

                                final short messageId = readShort2(commandBytes, scriptPos); // message ID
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
                                    hintExpire = GameEngine.gameTime + 15000L; // 15 seconds
                                }
                                hintTimer = 132;

                                byte flagValue = readByte(commandBytes, scriptPos++);

                                flagArray[3] = (short) flagValue;

                                setFocusTarget(target > 0 ? target : -1, focusX, focusY, focusWait - 1);

                                break;
                            }

                            case 116: {
                                final byte flagValue = readByte(commandBytes, scriptPos++);

                                flagArray[3] = (short) flagValue;

                                break;
                            }

                            case 117: {
                                GloftLVNI.playSound(readByte(commandBytes, scriptPos++), readByte(commandBytes, scriptPos++));

                                break;
                            }

                            case 119: {
                                final byte slot = readByte(commandBytes, scriptPos++);
                                final byte value = readByte(commandBytes, scriptPos++);

                                // Writing flag 27 also sets pendingState to 7.
                                if (slot == 27) {
                                    GameData.pendingState = 7;
                                }

                                GameEngine.gameFlags[slot] = (byte) value;

                                break;
                            }

                            case 120: {
                                short sceneIdVal = readShort2(commandBytes, scriptPos); // target scene ID
                                scriptPos += 2;

                                beginScene(sceneIdVal, 0);
                                break;
                            }

                            case 121: {
                                short objectId = readShort2(commandBytes, scriptPos);
                                scriptPos += 2;

                                // Searches the whole sorted range of objects. Command 121 clears
                                // bit 0 of word 7 and command 136 sets it.
                                final int objectIndex = GameEngine.searchObject(objectId, 0, GameEngine.objectCount - 1);
                                final short[] e = GameEngine.objects[objectIndex];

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
                                    GameData.unlockedFlags &= ~(1L << bit);
                                } else {
                                    GameData.unlockedFlags |= (1L << bit);
                                }
                                break;
                            }

                            case 126: {
                                final byte value = readByte(commandBytes, scriptPos++);
                                final byte mode = readByte(commandBytes, scriptPos++); // 0 = both, 1 = mode only, 2 = layer only

                                switch (mode) {
                                    case 0:
                                        cursorMode = value;
                                        cursorLayer = value;
                                        break;
                                    case 1:
                                        cursorMode = value;
                                        break;
                                    case 2:
                                        cursorLayer = value;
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
                                        enterLevel(actionParam);
                                        break;
                                    case 1:
                                        initTable();
                                        break;
                                }
                                break;
                            }

                            case 131: {
                                final int bodyActorSlot = readByte(commandBytes, scriptPos++) & 0xFF;
                                final GameData bodyActorObj = GameEngine.getActor(bodyActorSlot);
                                final Actor spriteToUpdate = sprites[bodyActorObj.attributes[5] & 0xFF];

                                spriteToUpdate.flags |= 1;
                                break;
                            }

                            case 132: {
                                final int bodyActorSlot2 = readByte(commandBytes, scriptPos++) & 0xFF;
                                final GameData bodyActorObj2 = GameEngine.getActor(bodyActorSlot2);
                                final Actor spriteToUpdate2 = sprites[bodyActorObj2.attributes[5] & 0xFF];

                                spriteToUpdate2.flags &= ~1;
                                break;
                            }

                            case 133: {
                                final byte effectSlot = readByte(commandBytes, scriptPos++);
                                final GameData effectTarget = actorObjects[sceneBase + effectSlot];
                                final byte targetId = readByte(commandBytes, scriptPos++);
                                if (targetId == 0) {
                                    effectTarget.stopFollowing();
                                } else {
                                    effectTarget.setTarget(GameEngine.getActor(targetId));
                                }
                                break;
                            }

                            case 134: {
                                short scene1 = readShort2(commandBytes, scriptPos); // scene per message mode
                                scriptPos += 2;
                                short scene2 = readShort2(commandBytes, scriptPos);
                                scriptPos += 2;
                                short scene3 = readShort2(commandBytes, scriptPos);
                                scriptPos += 2;

                                short overrideSceneId;

                                // messageMode picks the scene: 0 takes the first, 1 takes the
                                // second, and any other value takes the third. -1 means no scene
                                // for that mode.
                                switch (messageMode) {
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
                                GameData.timerValue = commandBytes[scriptPos++] & 0xFF;
                                break;
                            }

                            case 136: {
                                short objectId = readShort2(commandBytes, scriptPos);
                                scriptPos += 2;

                                final int objectIndex = GameEngine.searchObject(objectId, 0, GameEngine.objectCount - 1);
                                final short[] e = GameEngine.objects[objectIndex];

                                e[7] |= 1;
                                break;
                            }

                            case 137: {
                                final int key = commandBytes[scriptPos++] & 0xFF;
                                final int val = commandBytes[scriptPos++] & 0xFF;
                                handCards[key] = (byte) val;
                                break;
                            }

                            case 138: {
                                scriptPos = readSpriteSetup(scriptPos);
                                break;
                            }

                            case 139: {
                                short selectionX = readShort2(commandBytes, scriptPos);
                                scriptPos += 2;
                                short minutes = readShort2(commandBytes, scriptPos);
                                scriptPos += 2;
                                int confirmFlag = commandBytes[scriptPos++] & 0xFF;

                                // Only the first such command is recorded, while lastSelectionY is
                                // still -1. For example, a count of 5 stores 5 * 60 * 1000 / 60 =
                                // 5000.
                                if (lastSelectionY == -1) {
                                    lastSelectionY = currentLevel;
                                    lastSelectionX = selectionX;
                                    lastTimeStamp = minutes * 60L * 1000L / 60L;
                                    confirmed2 = confirmFlag != 0;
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
                                flagOne = readByte(commandBytes, scriptPos++) == 1;
                                break;
                            }

                            case 143: {
                                // The actor byte is peeked without advancing, so readSpriteSetup
                                // starts at that same byte. The skip branch assumes the setup
                                // block spans 6 bytes from there.
                                final int eventParam = commandBytes[scriptPos] & 0xFF;
                                final GameData eventTarget = GameEngine.getActor(eventParam);
                                if (eventTarget.state[0] == 0) {
                                    scriptPos = readSpriteSetup(scriptPos);
                                } else {
                                    scriptPos += 6;
                                }
                                break;
                            }

                            case 144: {
                                final int eventParam = commandBytes[scriptPos] & 0xFF;
                                final GameData eventTarget = GameEngine.getActor(eventParam);
                                if (eventTarget.state[0] == 1) {
                                    scriptPos = readSpriteSetup(scriptPos);
                                } else {
                                    scriptPos += 6;
                                }
                                break;
                            }

                            case 145: {
                                // Sets unlock bits 0 to 8 together.
                                for (int i2 = 0; i2 < 9; i2++) {
                                    GameData.unlockedFlags |= (1L << i2);
                                }

                                break;
                            }

                            case 147: {
                                short messageId = readShort2(commandBytes, scriptPos);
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
                                short minutes = readShort2(commandBytes, scriptPos);
                                scriptPos += 2;

                                // Adds count * 60 * 1000 / 60 to gameTime. For example, 2 adds
                                // 2000.
                                GameEngine.gameTime += minutes * 60L * 1000L / 60L;
                                break;
                            }

                            case 151: {
                                int actorId = readByte(commandBytes, scriptPos++) & 0xFF;
                                int variant = readByte(commandBytes, scriptPos++) & 0xFF;

                                GameEngine.getActor(actorId).variant = variant;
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
                                final byte recordId = readByte(commandBytes, scriptPos++);
                                final byte activate = readByte(commandBytes, scriptPos++);

                                if (activate == 0) {
                                    GameData.hudFlags &= ~(1L << recordId);
                                } else {
                                    GameData.hudFlags |= (1L << recordId);
                                }
                                break;
                            }

                            case 155: {
                                short messageId = readShort2(commandBytes, scriptPos); // message ID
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
                        short newTick = readShort2(commandBytes, scriptPos);

                        final int entryOffset = scriptPos;

                        short camX2;
                        short camY2;
                        int sAX;
                        int sAY;

                        switch (opType[opIndex]) {
                            case 1: // slide camera
                            {
                                // While the camera follows a sprite (activeSprite >= 0, set by
                                // command 13), slides are planned only for a record at tick 0 with
                                // no commands. Commands 11 and 12 reset activeSprite to -1, which
                                // re-enables sliding.
                                if ((activeSprite >= 0) && ((currentTick != 0) || (cmdCount != 0))) {
                                    break;
                                }

                                // Looks ahead into the next record. Its first command code sits at
                                // offset 3, after the 2 tick bytes and the count byte, and that
                                // command's two shorts sit at offsets 4 and 6. A slide is planned
                                // only when that next command is a camera jump (11 or 12) with a
                                // non-negative Y argument.
                                if (((commandBytes[entryOffset + 3] == 11) || (commandBytes[entryOffset + 3] == 12))
                                    && (readShort2(commandBytes, entryOffset + 6) >= 0)) {
                                    camX2 = readShort2(commandBytes, entryOffset + 4);

                                    if (camX2 < 0) // an object index to snap to
                                    {
                                        final int id = GameEngine.findObject(-camX2);
                                        final short[] e = GameEngine.objects[id];

                                        // The targets are scaled by 256 so the slide runs in fixed
                                        // point with 8 fractional bits. camX and camY are reloaded
                                        // from the current camera in the same scale before the
                                        // step is worked out.
                                        sAX = e[2] << 8;
                                        sAY = e[3] << 8;
                                    } else {
                                        sAX = camX2 << 8;
                                        sAY = readShort2(commandBytes, entryOffset + 6) << 8;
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
                                        opDX[opIndex] = (sAX - camX) / ticks;
                                        opDY[opIndex] = (sAY - camY) / ticks;
                                    } else {
                                        sAX -= 66;
                                        sAY -= 70;

                                        opDX[opIndex] = (sAX - camX) / ticks;
                                        opDY[opIndex] = (sAY - camY) / ticks;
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
                                    camX2 = readShort2(commandBytes, entryOffset + 4);
                                    camY2 = readShort2(commandBytes, entryOffset + 6);

                                    if (actorObjects[opIndex] == null) {
                                        // With no actor object, the sprite is stepped in its own
                                        // position units, which command 21 stores scaled by 256.
                                        // With an object, the step is in world units from
                                        // toWorldCoords, matching the object's position array.
                                        opDX[opIndex] = ((camX2 << 8) - actorSprites[opIndex].posX) / (newTick - currentTick);
                                        opDY[opIndex] = ((camY2 << 8) - actorSprites[opIndex].posY) / (newTick - currentTick);
                                    } else {
                                        GameEngine.toWorldCoords(camX2, camY2, tempXY);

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
            if (((cursorX2 == 1) && selectPressed)
                || ((cursorX2 == 2) && (selectPressed || (keyState[3] > 0) || (keyState[4] > 0)
                || (keyState[1] > 0)
                || (keyState[2] > 0) || (keyState[7] > 0) || (keyState[8] > 0)
                || (keyState[9] > 0) || (keyState[10] > 0)))) {
                cursorX2 = 0;
                cursorY2 = -1;
            }

            if (cursorY2 >= 0) {
                // Counts down a timed pause. A count of 3 gives the ticks 3, 2, 1, 0. On the 0
                // tick the mode is cleared and the count drops to -1, so the script runs again on
                // the following call.
                if (cursorY2-- == 0) {
                    cursorX2 = 0;
                }
            }
        }
    }
}
