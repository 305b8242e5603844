import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
  static int screenState;
  static int menuSelection;
  static boolean cheatEnabled;
  static Actor[] sprites;
  static Animation[] animations;
  static byte[][] tileData;
  static GameData[] units;
  static int screenId;
  static int nextState;
  private static int activeSprite = 0;

  static Animation menuAnimation;
  private static boolean fillBackground;
  private static int sceneCount2;
  private static short[] sceneIds;
  private static int sceneId;
  private static int sceneArg;
  private static byte[] sceneSlotCounts;
  static boolean dataReady;
  private static boolean muted;
  private static int cursorX2;
  private static int cursorY2;
  private static GameData currentActor;
  private static int stepTotal;
  private static short[] stepOffsets;
  private static byte[] commandBytes;
  private static boolean[] slotUsed;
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
  static int activeCode;
  private static String hintText;
  private static long hintExpire;

  static Graphics graphics;
  static byte[] keyState;
  private static boolean pressed;
  private static boolean selectPressed;

  // Draws the two-option message box and handles its input; returns true once it is closed.
  private static boolean drawMenu(Graphics g) {
    if (screenState == 16) {
      g.setColor(0);
      g.fillRect(0, 154, 132, 19);
    }

    GameData.messageText = GameData.formatText(GameData.messageText, 118);
    int lineCount = layoutText(GameData.messageText);
    // Eight pixels per line plus one spare, e.g. 3 lines give 32.
    int boxHeight = (lineCount + 1) << 3;
    int boxHeightTotal = boxHeight + 34 + 30;
    // Subtraction binds tighter than the shift: with total 96, (141 - 96) >> 1 = 22, so boxY = 42.
    // A box taller than 141 gives a negative offset.
    int boxY = (141 - boxHeightTotal >> 1) + 20;
    GameData.drawFrame(g, 3, boxY, 126, boxHeightTotal, 13034751, 0, 0);

    g.setColor(7029234);
    g.fillRect(4, boxY + 1, 124, 15);

    g.drawLine(12, boxY + 15 + boxHeight - 2, 120, boxY + 15 + boxHeight - 2);

    if (pressed)
      menuSelection = 0;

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
    menuAnimation.drawText(g, GloftLVNI.getText(titleText), 66, boxY + 2 + 7 - 3, 17, 0);

    int baseY = boxY + 23;

    if (GameData.messageText != null) {
      menuAnimation.drawText(g, GameData.messageText, 66, baseY, 17, 1);
    }

    int optionY = baseY + boxHeight;

    g.setColor(3913727);
    // A selection of 1 highlights the first option row, 0 the second.
    g.fillRect(4, optionY + (1 - menuSelection) * 15, 124, 15);
    optionY += 6;

    menuAnimation.drawText(g, GloftLVNI.getText(yesText), 66, optionY, 17, 1 - menuSelection);
    optionY += 15;

    menuAnimation.drawText(g, GloftLVNI.getText(noText), 66, optionY, 17, menuSelection);

    // Up and down both toggle between 0 and 1; the new selection shows on the next frame.
    if (keyState[1] < 0) {
      menuSelection = (menuSelection + 1) % 2;
    }
    if (keyState[2] < 0) {
      menuSelection--;
      if (menuSelection < 0) {
        menuSelection = 1;
      }
    }

    // State 2 also closes on key 14; state 5 never closes on select.
    if (screenState == 2 && (selectPressed || keyState[14] < 0)) {
      GameData.messageText = null;
      return true;
    }
    if (selectPressed && 5 != screenState) {
      GameData.messageText = null;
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
    sceneCount2 = data[0];
    sceneIds = new short[sceneCount2];
    sceneSlotCounts = new byte[sceneCount2];
    for (int i = 0; i < sceneCount2; i++) {
      // Per scene: a two-byte id, then a one-byte slot count; scene slots are numbered
      // contiguously in file order.
      sceneIds[i] = readShort2(data, pos);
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

    for (int i = 0; i < sceneCount2; i++) {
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

        int g = readShort2(data, pos);
        pos += 2;

        // Each group holds two bytes, a one-byte command count, then commands with operands of
        // varying width.
        for (int k = 0; k < g; k++) {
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
      GameData.setOption(false, 109);
    }

    sprites[0].setState(0, false);
    if (GameEngine.selectedUnit != -1) {
      units[GameEngine.selectedUnit].highlighted = false;
    }

    clearBars();

    for (int i = 0; i < sceneCount2; i++) {
      if (sceneIds[i] != sceneIndex) continue;

      int targetElement = i;

      nextState = 16;
      activeCode = 5;
      muted = false;

      int base = 0;
      // The scene's first slot is the sum of the slot counts of the scenes before it.
      for (int j = 0; j < targetElement; j++) {
        base += sceneSlotCounts[j];
      }

      sceneBase = base;
      sceneCount = sceneSlotCounts[targetElement];
      cursorX2 = 0;
      cursorY2 = -1;
      currentActor = null;
      dataReady = true;

      for (int j = 0; j < sceneCount; j++) {
        int g = sceneBase + j;
        resetSlot(g);
        slotUsed[g] = true;
        opTicks[g] = -1;
        opPrevPos[g] = -1;
        opEnd[g] = stepOffsets[g + 1];
        opDX[g] = 0;
        opDY[g] = 0;

        // Skips the type and flags bytes; type 2 then reads its extra two-byte operand.
        int pos = stepOffsets[g] + 2;
        switch (opType[g]) {
          case 2:
            int va = readShort2(commandBytes, pos);
            pos += 2;
            int va2 = GameEngine.findEntry(va, 0, GameEngine.entryCount - 1);

            if (GameEngine.checkFlag(GameEngine.entries[va2][0])) {
              actorObjects[g] = null;
              actorSprites[g] = GameEngine.entryActors[va2];
            } else {
              GameData data = GameEngine.getUnit(va);
              actorSprites[g] = sprites[data.attributes[5]];
              actorObjects[g] = data;
            }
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
      sceneArg = arg;
      return true;
    }

    return false;
  }

  /**
   * Releases the scene's slots and returns to the screen passed as the scene argument.
   */
  private static void finishScene() {
    for (int i = 0; i < sceneCount; i++) {
      resetSlot(sceneBase + i);
    }

    dataReady = false;
    screenId = sceneArg;
    nextState = sceneArg;
    GameData.needsRedraw = true;
    activeSprite = 0;
    GameData data = units[0];
    int[] pos = new int[2];
    GameEngine.toCell(data.position[0], data.position[1], pos);

    // Unit 0 is not on a known cell, so a fixed cell is set just long enough for handleSelection
    // to use it.
    if (GameEngine.findCell(pos) == -1) {
      pos[0] = 66;
      pos[1] = 70;
      GameEngine.currentCell = GameEngine.encodeCell(pos);
      handleSelection(data);
      GameEngine.currentCell = -1;
    }

    if (hintText != null) {
      hintExpire = GameEngine.currentTime + 15000L;
    }

    fillBackground = false;
    // Runs before sceneId is reset so the command gets the id of the scene that ended.
    dispatchCommand(11, sceneId, -1);
    sceneId = -1;

    if (GameEngine.dirty) {
      GameEngine.dirty = false;
    }

    GameEngine.render(graphics, true, true);
    GameEngine.update();
  }
}
