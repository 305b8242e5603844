import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns the per-frame update and drawing of the 132 x 176 screen. The map view spans y 20 to 161,
 * with a status strip above and soft-key labels below. All state is static, so there is a single
 * canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {
   private static byte[][][] animFrames;
   private static byte[] auxData;
   static int screenState;
   static int subState;
   private static boolean started = false;
   static boolean cheatEnabled;
   static int selectedSlot = -1;
   private static int[] alphaLevels = new int[9];
   static Actor[] sprites;
   static Animation[] fonts;
   static Animation[][] spriteSets;
   static byte[][] layerData;
   static byte[][] tileData;
   static GameData[] units;
   static String caption;
   static String subCaption;
   static Actor[] effects;
   static Animation[] panels;
   static Actor[] widgets;
   static int lastOutcome;
   static int counter;
   static int screenId;
   static int nextState;
   static int lastSceneId = -1;
   private static int pendingScene = -1;
   static int cursor;
   static int frameNo;
   static int depth;
   /**
    * The selected index at each of up to three menu levels; -1 means no selection.
    */
   static int[] menuPath = {-1, -1, -1};
   private static int prevSelection = -1;
   private static int prevSubSelection = -1;
   private static int followIndex = 0;
   private static boolean snapCamera = false;
   static int currentLevel = 0;
   static boolean firstFrame = true;
   static int frameCounter;
   static int transitionTime;
   static Animation font;
   /**
    * Entry 0 gates cursor blinking on some screens and entry 3 pauses game time while non-zero.
    */
   static int[] dpadDeltas = {-1, -1, 1, 0, 0, 0, 0};
   static boolean showResultScene = false;
   private static boolean returning = false;
   static boolean confirmed = false;
   static Image splashImage;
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
   static boolean busy;
   static int[] extraValues;
   static String statusText;
   static int mode;
   private static short[] requiredIds;
   private static short[] messageOffsets;
   static boolean backRequested;
   static boolean overlayShown;
   static byte[] packedData;
   private static int pendingMoney;
   private static int pendingStep;
   public static boolean eventPending;
   private static Actor cursorSprite;
   private static String heroName;
   private static boolean confirmUpgrade;
   private static long lastMessageTime;
   public static byte tutorialStage;
   private static byte savedState;
   private static int savedSound;
   private static boolean fillBackground;
   static int scrollX;
   static int scrollY;
   private static Image fadeImage;
   private static int menuLayout;
   private static boolean backPressed;
   public static byte[] saveData;
   static boolean dataReady;
   static long lastTimeStamp;
   static int lastSelectionX;
   static int lastSelectionY;
   static boolean dirty;
   static int dirtyMask;
   private static int messageMode;
   private static int promptCount;
   static boolean fastForward;
   private static int messageLength;
   private static int messageProgress;
   static int cursorCount;
   private static String hintText;
   private static int hintTimer;
   private static long hintExpire;
   private static boolean frameDirty;
   static short[] flagArray;
   private static boolean flagOne;
   static int tickCount;
   static Graphics graphics;
   static byte[] keyState;
   static long lastTick;
   static long frameDelta;
   private static boolean resetMenuCursor;
   private static boolean selectPressed;
   private static int minigameStep;
   private static int betAmount;
   private static boolean gameOverMenu;
   private static byte[][] deckCards;
   private static byte[] handA;
   private static byte[] dealerHand;
   private static int playerDeck;
   private static int dealerDeck;
   private static boolean redraw;
   private static int returnStep;
   private static byte[] cardRowA;
   private static byte[] cardRowB;
   private static byte[] cardRowC;
   private static boolean aggressive;
   private static GameData dealer;
   private static Actor dealerSprite;
   private static int dealerAnim;
   private static int difficulty;
   private static boolean doubled;
   private static long nextChoiceTime;
   private static byte choiceCount;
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
   private static short limitValue;
   private static byte tutorialStep;
   private static int dealerFlags;
   private static int textId;
   private static int[] rankTable;
   private static int pendingLevel;
   private static int soundOptionIndex;

   // Per-frame logic and drawing while the game is in its in-game state.
   private static void update() {
      switch(screenState) {
         case 7: {
            Actor player = sprites[0];
            GameData hero = units[0];
            if ((screenId == 0 || screenId == 5 || screenId == 16 || screenId == 104) && !fastForward && dpadDeltas[3] == 0) {
               // Game time runs at timeScale percent of real time: at 100 a 50 ms frame adds 50
               // ms, and at the 8000 set by screen 103 the same frame adds 4000 ms. Only screens
               // 0, 5, 16 and 104 advance it, and never while fast-forwarding or while
               // dpadDeltas[3] is non-zero.
               long elapsed = frameDelta * GameEngine.timeScale / 100L;
               GameEngine.gameTime += elapsed;
               // lastTimeStamp counts down only while a selection is pending, and is clamped at 0
               // so the exact-zero check on screen 0 is reached.
               if (lastSelectionY != -1) {
                  if (lastTimeStamp > 0L) {
                     lastTimeStamp -= elapsed;
                  }

                  if (lastTimeStamp < 0L) {
                     lastTimeStamp = 0L;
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

               heroUnit.setSlot(42, step);
               pendingMoney -= step;
               // Bit 0x4 of dirtyMask is set on every frame that money changes.
               dirtyMask |= 4;
            }

            switch(screenId) {
               case 0: {
                  if (keyState[6] < 0 && backPressed) {
                     screenState = 11;
                  }

                  // The scheduled scene starts only when lastTimeStamp has counted down to exactly
                  // 0 on the level stored in lastSelectionY.
                  if (lastSelectionY == currentLevel && lastTimeStamp == 0L) {
                     lastSelectionY = -1;
                     beginScene(lastSelectionX, 0);
                  }

                  GameData.sceneTime += frameDelta;
                  if (!fastForward) {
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
                        mover.moveTo(0, -648, 6, 0);
                     } else if (up && left || keyState[7] > 0) {
                        mover.moveTo(-648, 0, 6, 1);
                     } else if (down && right || keyState[10] > 0) {
                        mover.moveTo(648, 0, 4, 0);
                     } else if (down && left || keyState[9] > 0) {
                        mover.moveTo(0, 648, 4, 1);
                     } else if (right) {
                        mover.moveTo(460, -460, 4, 0);
                     } else if (left) {
                        mover.moveTo(-460, 460, 4, 1);
                     } else if (up) {
                        mover.moveTo(-614, -614, 7, heroSprite.flags);
                     } else if (down) {
                        mover.moveTo(614, 614, 5, heroSprite.flags);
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
                           if ((blockedTag = GameEngine.saveFlags[25]) > 0 && target.flags[6] == blockedTag && GameEngine.saveFlags[24] != currentLevel) {
                              GameData.showNotice(663);
                              GameData.messageDone = true;
                           } else if (!dataReady) {
                              // A flags[7] of -1 is filled once from the unit's sprite flags, the
                              // first time the unit is selected.
                              if (target.flags[7] == -1) {
                                 target.flags[7] = (byte)sprites[target.flags[5]].flags;
                              }

                              GameData.selectUnit(GameEngine.focusUnit);
                              if (!GameData.messageDone) {
                                 GameEngine.drawMenuPart(graphics, true);
                              }
                           }
                        } else if (GameEngine.focusCard >= 0) {
                           dispatchCommand(7, GameEngine.focusCard, 0);
                           if (!dataReady) {
                              GameEngine.pickCard(GameEngine.focusCard);
                              if (GameEngine.pendingHits > 0) {
                                 GameEngine.drawBorder(graphics, 3);
                              }
                           }
                        } else if (GameEngine.selectedCard >= 0) {
                           dispatchCommand(9, currentLevel, -1);
                           short cardAction;
                           // cardAction values: 0 or more gives a two-item menu, -1 gives a
                           // one-item menu, -2 does nothing more, and anything below -2 jumps
                           // straight to screenState 15.
                           if ((cardAction = GameEngine.cardData[GameEngine.selectedCard][5]) >= 0) {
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
                     lastSceneId = screenId;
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
                        lastSceneId = screenId;
                        screenId = 32;
                        savedSound = GloftLVNI.currentSound();
                        GloftLVNI.stopSound();
                        if (cheatEnabled) {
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
                           if (idleSprite.spriteId == GameEngine.lockedAnim) {
                              break idleCheck;
                           }

                           GameEngine.lockedAnim = -1;
                        }

                        if (GameData.sceneTime > 0L && idleSprite.isReady()) {
                           boolean finalStage = GameData.isFinalStage(idleSprite.spriteId);
                           if (GameData.pressedKey == 85) {
                              idleSprite.setFrame(finalStage ? 88 : 87, false);
                           } else if (GameData.pressedKey == 91) {
                              idleSprite.setFrame(finalStage ? 94 : 93, false);
                           } else {
                              boolean moving = GameData.pressedKey != 0;
                              // With no key held, frame 3 plays from 6000 to 7000 ms of scene
                              // time. After that, each ready frame rolls: below 10 gives frame 3,
                              // below 50 gives frame 2, and otherwise frame 0.
                              if (!moving && GameData.sceneTime >= 6000L) {
                                 if (GameData.sceneTime < 7000L && idleSprite.isReady()) {
                                    idleSprite.setFrame(3, false);
                                 } else if (GameData.sceneTime >= 7000L && idleSprite.isReady()) {
                                    int roll;
                                    if ((roll = GloftLVNI.random(0, 100)) < 10) {
                                       idleSprite.setFrame(3, false);
                                    } else if (roll < 50) {
                                       idleSprite.setFrame(2, false);
                                    } else {
                                       idleSprite.setFrame(0, false);
                                    }
                                 }
                              } else if (GameData.isFinalStage(idleSprite.spriteId)) {
                                 idleSprite.setFrame(moving ? 9 : 1, false);
                              } else {
                                 idleSprite.setFrame(moving ? 8 : 0, false);
                              }
                           }
                        }
                     }

                     // A pressedKey above 6 drops all focus. Otherwise the hero's cell is
                     // selected, or a blocked cell sends command 1 for the selected card.
                     if (nextState == -1) {
                        if (GameData.pressedKey > 6) {
                           GameEngine.focusUnit = -1;
                           GameEngine.focusCard = -1;
                        } else if (!GameEngine.cellBlocked(hero.position[0], hero.position[1])) {
                           GameEngine.selectAt(hero.position[0], hero.position[1]);
                        } else {
                           dispatchCommand(1, GameEngine.selectedCard, -1);
                        }
                     }

                     // Queued messages take priority over a pending dialog, but only after the
                     // first frame and while no redraw is pending.
                     if (frameCounter > 0 && !GameEngine.pendingRedraw && GameData.messageQueue.size() > 0) {
                        nextState = 15;
                     } else if (GameData.pendingDialog != null) {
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

                     if (backRequested) {
                        nextState = 98;
                        backRequested = false;
                     }
                  }
                  break;
               }
               case 2:
                  if (frameCounter == 0) {
                     GameEngine.drawTable(graphics, false, true);
                  }

                  if (GameEngine.canAdvance(false, false)) {
                     if (GameEngine.pot() > hero.stats[42]) {
                        GameData.showMessage(GloftLVNI.getString(535));
                        nextState = 0;
                     } else {
                        int cardId = GameEngine.cardOrder[cursor];
                        int cardKind = GameEngine.cardAt(cardId, 5);
                        int timerIndex = GameEngine.pairIndex(cardKind, -1);
                        int cooldown = GameEngine.pairIndex(cardKind, 4);
                        long unlockedAt = GameEngine.unlockTimes[timerIndex];
                        // cooldown * 60 * 1000 / 60 is cooldown * 1000 ms. For example, a cooldown
                        // of 5 gives readyAt = unlockedAt + 5000.
                        long readyAt = unlockedAt + cooldown * 60L * 1000L / 60L;
                        // The cooldown applies only when both the cooldown and the unlock time are
                        // non-zero. A zero unlockedAt means the timer never started.
                        if (cooldown != 0 && unlockedAt != 0L && GameEngine.gameTime < readyAt) {
                           // Card kind 1 with settings[0] equal to 1 skips the wait message but
                           // selects the slot with false instead of true.
                           if (cardKind == 1 && GameEngine.settings[0] == 1) {
                              GameEngine.selectSlot(cardId, false);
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
                           GameEngine.selectSlot(cardId, true);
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
                        optionTotal = GameData.countLeft();
                     } else {
                        // The option count is a byte at offset 5 of the route record, masked to
                        // read as 0 to 255.
                        optionTotal = GameEngine.routeTable[GameEngine.cellIndexOf(menuPath[depth - 2], menuPath[depth - 1]) + 5] & 0xff;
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
                              GameEngine.removeCard(slotKind);
                           }

                           // The assignment inside the test replaces cursor with slotArgs[cursor]
                           // before the affordability check. If the check fails, menuPath[depth]
                           // at the next step stores the translated value, not the list position.
                           if (section == 1 && group == 1 && GameData.canAfford(cursor = GameEngine.slotArgs[cursor])) {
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
                        GameEngine.drawBorder(graphics, 4);
                     }
                  } else if (frameCounter >= 3) {
                     // frameNo limits how many cursor positions exist: left needs at least 2,
                     // right at least 3, and down at least 4. busy is set only when the cursor
                     // actually moves.
                     if (keyState[3] < 0 && frameNo >= 2) {
                        if (cursor != 1) {
                           busy = true;
                           cursor = 1;
                        }
                     } else if (keyState[4] < 0 && frameNo >= 3) {
                        if (cursor != 2) {
                           cursor = 2;
                           busy = true;
                        }
                     } else if (keyState[1] < 0) {
                        if (cursor != 0) {
                           cursor = 0;
                           busy = true;
                        }
                     } else if (keyState[2] < 0 && frameNo >= 4) {
                        if (cursor != 3) {
                           cursor = 3;
                           busy = true;
                        }
                     } else if (!selectPressed && keyState[14] >= 0) {
                        if (keyState[13] < 0 || keyState[6] < 0 || dataReady) {
                           GloftLVNI.playSound(34);
                           if (screenId == 3) {
                              screenId = 0;
                              cheatEnabled = true;
                           } else if (depth <= 0) {
                              nextState = 13;
                           } else {
                              --depth;
                              GameEngine.drawBorder(graphics, 4);
                           }
                        }
                     } else {
                        GloftLVNI.playSound(35);
                        subState = screenId;
                        nextState = 18;
                     }
                  }

                  if (frameCounter == 0) {
                     GameEngine.drawTable(graphics, false, true);
                  }

                  // Resetting sceneTime restarts the idle timer, so idle animations do not fire
                  // immediately on return to the map.
                  GameData.sceneTime = 0L;
                  break;
               case 5:
                  if (frameCounter == 0) {
                     GameEngine.drawTable(graphics, false, true);
                  }

                  GameEngine.dealRound();
                  break;
               case 8:
                  if (GameEngine.canAdvance(false, false)) {
                     GameEngine.drawBorder(graphics, 4);
                  }
                  break;
               case 9: {
                  int cell = GameData.cellIndex(GameEngine.cellX, GameEngine.cellY);
                  // Bytes 5 to 8 of the cell record at mapData[cell] are read here and in screen
                  // 12. Byte 8 is both the prompt flag and the outcome.
                  byte promptFlag = GameData.mapData[cell + 8];
                  if (GameEngine.confirmReady && GameEngine.cancelReady) {
                     GameEngine.cellType = GameData.mapData[cell + 6] & 0xff;
                     // A negative byte 7 in the cell record is stored as its magnitude in
                     // cellReserve, with cellFlag set to 0. For example, -3 gives reserve 3.
                     // cellReserve is only written when the byte is negative.
                     if ((GameEngine.cellFlag = (byte)GameData.mapData[cell + 7]) < 0) {
                        GameEngine.cellReserve = (byte)(-GameEngine.cellFlag);
                        GameEngine.cellFlag = 0;
                     }

                     GameEngine.cellValue = GameData.mapData[cell + 5] & 0xff;
                     // The player frame is taken from byte 5 of the cell only when there is no
                     // reserve.
                     if (GameEngine.cellReserve == 0) {
                        player.spriteId = -1;
                        player.setFrame(GameEngine.cellValue, false);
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
                     GameData.clearPrompt(false, 76);
                     dispatchCommand(5, GameEngine.focusUnit, 0);
                     cursorCount = 5;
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
                  GameEngine.applyCard(hero, GameData.mapData, cell + 10, false, false);
                  lastOutcome = GameData.mapData[cell + 8];
                  focused.setSlot(48, lastOutcome);
                  cursor = frameNo - 1;
                  GameData.saveOffset = 0;
                  if (lastOutcome < 0 && (menuPath[0] == 2 && menuPath[1] == 2 && counter >= 2 || menuPath[0] == 3 && menuPath[1] == 0)) {
                     int roll = GloftLVNI.random(0, 100);
                     int chance;
                     // Chance is stats[38] - 20 with a floor of 10. For example, 45 gives 25, and
                     // 25 gives 5, which is raised to 10.
                     if ((chance = units[0].stats[38] - 20) < 10) {
                        chance = 10;
                     }

                     // The item is taken only when saveFlags[31] is 0 and the roll is at most the
                     // chance.
                     if (GameEngine.saveFlags[31] == 0 && chance > 0 && roll <= chance) {
                        GameData.takeItem(13, 1);
                     }
                  }

                  if (menuPath[0] == 1 && menuPath[1] == 1) {
                     GameData.applyUpgrade(menuPath[2]);
                  }

                  nextState = 7;
                  break;
               }
               case 13: {
                  GameData focused = units[GameEngine.focusUnit];
                  GameData.focusUnit = GameEngine.focusUnit;
                  player.setFrame(0, false);
                  GameEngine.clearSelection();
                  GameData.activeText = null;
                  widgets[19].spriteId = -1;
                  focused.flag = false;
                  if (depth <= 0) {
                     if (returning) {
                        returning = false;
                        GameEngine.drawBorder(graphics, 4);
                        break;
                     }

                     depth = 0;
                     nextState = 0;
                     cheatEnabled = true;
                     focused.finish();
                     break;
                  }

                  if (GameEngine.exitPending) {
                     requestLevel(0);
                     break;
                  }

                  GameData.setCurrentUnit(focused);
                  depth = 0;
                  if (showResultScene) {
                     focused.finish();
                     lastSceneId = screenId;
                     screenState = 16;
                     screenId = 29;
                     showResultScene = false;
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
                     cheatEnabled = true;
                     GameEngine.focusUnit = -1;
                     GameData.messageDone = false;
                     break;
                  }

                  GameEngine.drawBorder(graphics, 4);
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

                  // A confirmed message leaves for screen 29 in screenState 16, with lastSceneId
                  // 13, so the result scene returns to screen 13.
                  if (confirmed) {
                     confirmed = false;
                     screenState = 16;
                     screenId = 29;
                     lastSceneId = 13;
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
                     GameEngine.drawTable(graphics, false, true);
                  }
                  break;
               }
               case 24:
                  updateMenuInput(true);
                  if (nextState >= 0) {
                     GameEngine.drawTable(graphics, false, true);
                  }
                  break;
               case 32: {
                  if (subState < 0) {
                     cheatEnabled = true;
                     if (dataReady) {
                        initMenu(0, 0, true);
                     } else if (gameOverMenu) {
                        menuLayout = 1;
                        initMenu(3, 3, true);
                     } else if (GameEngine.twoPlayers) {
                        menuLayout = 3;
                        initMenu(5, 5, true);
                     } else {
                        menuLayout = 4;
                        initMenu(6, 6, true);
                     }

                     if (resetMenuCursor) {
                        // menuCursor[1] is used as the item count, so this puts the cursor on the
                        // last item.
                        menuCursor[0] = menuCursor[1] - 1;
                        resetMenuCursor = false;
                     }

                     menuCursor[2] = 673;
                     menuCursor[3] = 674;
                     menuCursor[5] = 0;
                     if (!dataReady) {
                        if (gameOverMenu) {
                           soundOptionIndex = 0;
                           itemIds[0] = 785;
                           itemIds[1] = 678;
                           itemIds[2] = 679;
                        } else if (GameEngine.twoPlayers) {
                           itemIds[0] = 675;
                           soundOptionIndex = 1;
                           itemIds[1] = 785;
                           itemIds[2] = 677;
                           itemIds[3] = 678;
                           itemIds[4] = 679;
                        } else {
                           itemIds[0] = 475;
                           itemIds[1] = 675;
                           soundOptionIndex = 2;
                           itemIds[2] = 785;
                           itemIds[3] = 677;
                           itemIds[4] = 678;
                           itemIds[5] = 679;
                        }
                     }

                     if (!dataReady && GloftLVNI.soundEnabled) {
                        itemSuffixes[soundOptionIndex] = new StringBuffer().append(": ").append(GloftLVNI.getString(788)).toString();
                     } else if (!dataReady) {
                        itemSuffixes[soundOptionIndex] = new StringBuffer().append(": ").append(GloftLVNI.getString(789)).toString();
                     }

                     subState = 0;
                     GameEngine.drawTable(graphics, true, true);
                  }

                  updateMenuInput(false);
                  if (!selectPressed && keyState[14] >= 0) {
                     if (keyState[13] < 0) {
                        frameCounter = 0;
                        cheatEnabled = true;
                        screenId = lastSceneId;
                        lastSceneId = -1;
                        clearKeys();
                        GameEngine.drawTable(graphics, true, true);
                        if (savedSound > -1) {
                           GloftLVNI.playSoundLoop(savedSound, GameEngine.soundRepeats[savedSound]);
                           savedSound = -1;
                        }
                     }
                     break;
                  }

                  int choice = menuCursor[0];
                  if (dataReady) {
                     // With dataReady the menu is built with no items here, and the offset of 6
                     // pushes every choice past 5, so any selection falls through to the resume
                     // code at the end.
                     choice += 6;
                  }

                  if (gameOverMenu) {
                     // menuCursor[0] is a position in whichever list was built above, so it is
                     // remapped to a common choice number. In the game-over list [785, 678, 679],
                     // positions 0, 1 and 2 map to 2, 4 and 5. In the two-player list [675, 785,
                     // ...], position 1 maps to 2. In every layout, item 785 lands on choice 2,
                     // the sound toggle, and that is the item soundOptionIndex points at.
                     choice = choice == 0 ? 2 : choice + 3;
                  } else if (GameEngine.twoPlayers) {
                     ++choice;
                  }

                  if (choice == 2) {
                     // The assignment toggles the flag and then tests its new value. Turning sound
                     // on plays a confirmation sound; turning it off only relabels the item.
                     if (GloftLVNI.soundEnabled = !GloftLVNI.soundEnabled) {
                        GloftLVNI.playSound(35);
                        itemSuffixes[soundOptionIndex] = new StringBuffer().append(": ").append(GloftLVNI.getString(788)).toString();
                        break;
                     }

                     if (!dataReady) {
                        itemSuffixes[soundOptionIndex] = new StringBuffer().append(": ").append(GloftLVNI.getString(789)).toString();
                     }
                     break;
                  }

                  if (choice == 1) {
                     nextState = 35;
                     confirmUpgrade = true;
                     break;
                  }

                  if (choice == 0) {
                     if (GameEngine.saveFlags[31] == 0) {
                        subState = -1;
                        screenState = 15;
                        break;
                     }

                     GameData.showNotice(797);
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
                  cheatEnabled = true;
                  screenId = lastSceneId;
                  lastSceneId = -1;
                  clearKeys();
                  GameEngine.drawTable(graphics, true, true);
                  if (savedSound > -1) {
                     GloftLVNI.playSoundLoop(savedSound, GameEngine.soundRepeats[savedSound]);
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
                     font.drawText(graphics, GloftLVNI.getString(711), 66, 97, 17, 1);
                     GameEngine.drawTable(graphics, false, true);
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
                     if (confirmUpgrade) {
                        confirmUpgrade = false;
                        nextState = 32;
                     } else {
                        nextState = 0;
                     }

                     cheatEnabled = true;
                  }
                  break;
               default:
                  break;
            }

            if (screenState == 7) {
               // The camera follows followIndex except on screens 7, 9 to 14 and 22, or when
               // followIndex is negative.
               if (screenId != 22 && (screenId < 9 || screenId > 14) && screenId != 7 && followIndex >= 0) {
                  if (snapCamera) {
                     GameData followed = units[followIndex];
                     int[] screenPos = new int[2];
                     GameEngine.mapToScreen(followed.position[0], followed.position[1], screenPos);
                     // Placing the followed unit at screen offset (66, 88) centres it on the 132 x
                     // 176 display.
                     GameEngine.cameraX = screenPos[0] - 66;
                     GameEngine.cameraY = screenPos[1] - 88;
                     if (dataReady) {
                        if (screenId != 32 && nextState != 32) {
                           nextState = 16;
                        }
                     } else if (pendingScene == -1) {
                        nextState = 0;
                        pendingScene = -1;
                     } else {
                        nextState = pendingScene;
                     }
                  } else {
                     centerOn(units[followIndex]);
                  }
               }

               boolean firstTick = frameCounter == 0;
               boolean drawMap = false;
               boolean fullScreen = screenId == 35 && !cheatEnabled || screenId == 22 || screenId == 19 || screenId == 75;
               // Overlay screens are drawn over the map left from the previous frame. They repaint
               // it only on their first frame, or when cheatEnabled forces a full redraw.
               if (!fullScreen && screenId != 13 && screenId != 33
                     && screenId != 3 && screenId != 4 && screenId != 14 && screenId != 87 && (!fillBackground || !dataReady) && (firstTick || screenId != 11
                     && screenId != 15 && screenId != 18 && screenId != 32 && screenId != 24 && screenId != 89 && screenId != 97 && screenId != 72 && screenId != 74
                     && screenId != 81)) {
                  drawMap = true;
               }

               if (screenId == 15 && nextState == 15) {
                  drawMap = true;
               }

               if (drawMap || cheatEnabled && !fullScreen) {
                  if (cheatEnabled) {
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
                     if (tutorialStage == 1 && GameData.messageQueue.size() == 0) {
                        tutorialStage = 2;
                        queueTypedMessage(744, GloftLVNI.getString(1194), null, 0);
                        nextState = 106;
                     }

                     // Each tutorial stage fires once: the stage is advanced before its message is
                     // queued.
                     if (savedState == 1 && GameData.messageQueue.size() == 0) {
                        savedState = 2;
                        queueTypedMessage(744, GloftLVNI.getString(1195), null, 0);
                        nextState = 106;
                     }

                     if (eventPending && GameData.messageQueue.size() == 0) {
                        eventPending = false;
                        nextState = 103;
                     }

                     if (gameOverMenu) {
                        gameOverMenu = false;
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
                              // Both branches format the cost into formatArg for string 1127; only
                              // the wording differs between affordable and not.
                              if (GameEngine.purchaseCosts[GameEngine.purchaseIndex] <= units[0].stats[42]) {
                                 GloftLVNI.formatArg = String.valueOf(GameEngine.purchaseCosts[GameEngine.purchaseIndex]);
                                 queueMessage(new StringBuffer().append(GloftLVNI.getString(1090)).append(GloftLVNI.getString(1127))
                                       .append(GloftLVNI.getString(1091)).toString(), 100, null, -1, false,
                                       true);
                                 messageMode = 1;
                              } else {
                                 GloftLVNI.formatArg = String.valueOf(GameEngine.purchaseCosts[GameEngine.purchaseIndex]);
                                 queueMessage(new StringBuffer().append(GloftLVNI.getString(1092)).append(GloftLVNI.getString(1127))
                                       .append(GloftLVNI.getString(1093)).toString(), 100, null, -1, false,
                                       true);
                                 messageMode = 1;
                              }

                              nextState = 105;
                           }
                        }
                     }

                     if (GameEngine.selectedCard >= 0) {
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
                        GameEngine.drawTable(graphics, true, true);
                        paintHud(graphics);
                     }
                     break;
                  case 16:
                     updateScene();
                     break;
                  case 18:
                     graphics.setClip(0, 20, 132, 141);
                     GameEngine.drawSlot(graphics, subState);
                     if (widgets[4].isReady()) {
                        if (subState == 3) {
                           GameEngine.canAdvance(true, false);
                           break;
                        }

                        // menuPath holds three levels, so a fourth selection is not recorded.
                        if (depth < 3) {
                           menuPath[depth++] = cursor;
                           GameEngine.drawBorder(graphics, 4);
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
                     if (cursorSprite == null) {
                        cursorSprite = sprites[0];
                     }

                     if (heroName == null) {
                        // The first queued message must exist here. Its first character is dropped
                        // and the rest is wrapped to 117 pixels; the result is kept until screen
                        // 75 clears it.
                        heroName = GameData.wrapText(heroName = (heroName = (String)GameData.messageQueue.elementAt(0)).substring(1, heroName.length()), 117);
                     }

                     graphics.setClip(0, 20, 132, 141);
                     widgets[8].drawAt(graphics, 66, 88, 51);
                     // Halving the width centres the bar on x 66.
                     graphics.fillRect(66 - (widgets[26].width() >> 1), 168, widgets[26].width(), 22);
                     widgets[26].drawAt(graphics, 66, 168, 0);
                     widgets[26].update();
                     cursorSprite.draw(graphics);
                     cursorSprite.update();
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

                     // Each level has a bit in unlockedMask; the long shift allows level ids 0 to
                     // 63. A locked level shows string 536 + levelId when present, and notice 755
                     // otherwise.
                     if ((GameData.unlockedMask & 1L << levelId) == 0L) {
                        String lockedText;
                        if ((lockedText = GloftLVNI.getString(levelId + 536)) != null) {
                           GameData.showMessage(lockedText);
                        } else {
                           GameData.showNotice(755);
                        }

                        nextState = 0;
                        break;
                     }

                     // A requiredIds entry of -1 means the level has no requirement.
                     if (requiredIds[levelId] != -1 && GameData.requirementMet(requiredIds[levelId], null, false)) {
                        GameData.showNotice(756 + messageOffsets[levelId]);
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
                           GameEngine.drawTable(graphics, false, true);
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
                        GameEngine.drawTable(graphics, false, true);
                     }

                     drawDialog(graphics);
                     if (selectPressed) {
                        if (GameEngine.focusUnit != -1) {
                           units[GameEngine.focusUnit].flag = false;
                        }

                        nextState = 0;
                        GameEngine.drawTable(graphics, false, true);
                     }
                     break;
                  case 72:
                     if (selectPressed) {
                        // Same toggle as in the menu. Here, turning sound off also stops any sound
                        // that is playing.
                        if (GloftLVNI.soundEnabled = !GloftLVNI.soundEnabled) {
                           GloftLVNI.playSound(35);
                           itemSuffixes[soundOptionIndex] = new StringBuffer().append(": ").append(GloftLVNI.getString(788)).toString();
                           break;
                        }

                        GloftLVNI.stopSound();
                        itemSuffixes[soundOptionIndex] = new StringBuffer().append(": ").append(GloftLVNI.getString(789)).toString();
                     }
                     break;
                  case 74:
                     if (GameData.pendingDialog == null) {
                        if (gameOverMenu) {
                           GameData.showHint(GloftLVNI.getString(754), 200);
                        } else {
                           GameData.showHint(GloftLVNI.getString(753), 200);
                        }

                        subState = 0;
                     }

                     drawDialog(graphics);
                     if (!selectPressed && keyState[14] >= 0) {
                        if (keyState[13] < 0) {
                           GameData.pendingDialog = null;
                           nextState = 32;
                           confirmExit = false;
                        }
                        break;
                     }

                     GameData.pendingDialog = null;
                     if (subState == 0) {
                        nextState = 32;
                        confirmExit = false;
                        break;
                     }

                     if (subState == 1) {
                        if (gameOverMenu) {
                           nextState = 82;
                           lastSceneId = -1;
                           gameOverMenu = false;
                           break;
                        }

                        nextState = 83;
                     }
                     break;
                  case 75:
                     cursorSprite = null;
                     heroName = null;
                     Actor heroSprite = sprites[0];
                     heroSprite.setFrame(hero.flags[16], false);
                     if (GameData.messageQueue.size() > 0) {
                        GameData.messageQueue.removeElementAt(0);
                     }

                     hero.flags[17] = 0;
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

                     // With dataReady, every return except to screen 7 goes to screen 16.
                     if (dataReady) {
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
                        GameEngine.lastCameraX = -10000;
                        GameEngine.lastCameraY = -10000;
                     }

                     GameData.sceneTime = 0L;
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
                     GameEngine.drawCardZone(graphics, currentLevel);
                     GameEngine.clearCards();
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
                        font.drawText(graphics, GloftLVNI.getString(711), 66, 97, 17, 1);
                        GameEngine.drawTable(graphics, false, true);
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
                        finished = updateScroll();
                     } else if (screenId == 86) {
                        finished = drawSpinWipe();
                     } else {
                        if (fadeImage != null) {
                           graphics.drawImage(fadeImage, 0, 0, 20);
                        }

                        // alphaLevels[0] counts the fade down by one per frame; at 0 the image is
                        // released and fillBackground takes over.
                        if (alphaLevels[0] < 15 && fadeImage != null) {
                           graphics.drawImage(fadeImage, 0, 0, 20);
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
                        if (dataReady) {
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
                     Graphics gfx = graphics;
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
                           for(int slot = 0; slot < handA.length; ++slot) {
                              handA[slot] = -1;
                              dealerHand[slot] = -1;
                           }

                           drawCard(handA, deckCards[playerDeck]);
                           drawCard(handA, deckCards[playerDeck]);
                           drawCard(dealerHand, deckCards[dealerDeck]);
                           drawCard(dealerHand, deckCards[dealerDeck]);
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
                              if (!drawCard(handA, deckCards[playerDeck])) {
                                 minigameStep = 2;
                              }

                              if (handValue(handA) > 21) {
                                 int luck = units[0].stats[35];
                                 // If the player is bust, a roll at or under stats[35] removes the
                                 // last card dealt and draws a replacement. The scan blanks the
                                 // slot before the first empty slot, or the final slot when the
                                 // hand is full.
                                 if (GloftLVNI.random(0, 100) <= luck) {
                                    for(int slot = 0; slot < handA.length; ++slot) {
                                       if (handA[slot] == -1) {
                                          handA[slot - 1] = -1;
                                       } else if (slot == handA.length - 1) {
                                          handA[slot] = -1;
                                       }
                                    }

                                    if (!drawCard(handA, deckCards[playerDeck])) {
                                       minigameStep = 2;
                                    }
                                 }

                                 // If the replacement still busts, the player's turn ends.
                                 if (handValue(handA) > 21) {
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
                           if ((playerTotal = handValue(handA)) <= 21 && (dealerTotal < 17 || dealerTotal <= playerTotal)) {
                              GloftLVNI.playSound(24);
                              if (drawCard(dealerHand, deckCards[dealerDeck])) {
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
                           if (units[0].stats[42] < betAmount) {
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
                                 messageMode = 1;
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
                           paintMessageQueue(gfx);
                           if (messageProgress == messageLength) {
                              if (messageMode == 0) {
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

                     gfx.setClip(0, 0, 132, 176);
                     gfx.setColor(0);
                     gfx.fillRect(0, 20, 132, 156);
                     if (redraw) {
                        GameEngine.beginFrame();
                        GameEngine.endFrame();
                        redraw = false;
                     }

                     gfx.setColor(0);
                     gfx.fillRect(0, 11, 96, 9);
                     gfx.fillRect(0, 20, 132, 141);
                     drawEmptySlot(66, 88);
                     // Adding pendingMoney counts money that has not yet been drained into
                     // stats[42], so the replay prompt appears as soon as enough is on its way.
                     if ((minigameStep == 3 || minigameStep == 4 || minigameStep == 5 || minigameStep == 6) && units[0].stats[42] + pendingMoney >= betAmount) {
                        font.drawText(gfx, GloftLVNI.getString(1083), 130, 170, 24, 0);
                        font.drawText(gfx, GloftLVNI.getString(1084), 2, 170, 20, 0);
                     }

                     if (minigameStep == 1) {
                        font.drawText(gfx, GloftLVNI.getString(1070), 130, 170, 24, 0);
                        font.drawText(gfx, GloftLVNI.getString(1071), 2, 170, 20, 0);
                     }

                     drawHand(handA, 66, 108, 0);
                     // While the player is still drawing (steps 0 and 1), one dealer card is drawn
                     // hidden. The dealer total is also shown only from step 2 on.
                     int hideHole = minigameStep < 2 ? 1 : 0;
                     drawHand(dealerHand, 66, 58, hideHole);
                     switch(minigameStep) {
                        case 3:
                           font.drawText(gfx, GloftLVNI.getString(1072), 66, 88, 3, 0);
                           break;
                        case 4:
                           font.drawText(gfx, GloftLVNI.getString(1073), 66, 88, 3, 0);
                           break;
                        case 5:
                           font.drawText(gfx, GloftLVNI.getString(1076), 66, 88, 3, 0);
                           break;
                        case 6:
                           font.drawText(gfx, GloftLVNI.getString(1075), 66, 88, 3, 0);
                           break;
                        default:
                           break;
                     }

                     int playerTotal = handValue(handA);
                     font.drawText(gfx,
                           new StringBuffer().append(GloftLVNI.getString(1077)).append(String.valueOf(playerTotal))
                           .toString(), 57, 46, 3, 0);
                     if (minigameStep >= 2) {
                        int dealerTotal = handValue(dealerHand);
                        font.drawText(gfx,
                              new StringBuffer().append(GloftLVNI.getString(1080)).append(String.valueOf(dealerTotal))
                              .toString(), 57, 54, 3, 0);
                     }
                     break;
                  }
                  case 91:
                     GameEngine.drawTable(graphics, false, true);
                     paintHud(graphics);
                     paintScene(graphics);
                     break;
                  case 96:
                     paintBlinkingText();
                     renderScene();
                     nextState = 0;
                     if (pendingLevel != -1) {
                        requestLevel(pendingLevel);
                        pendingLevel = -1;
                     }
                     break;
                  case 97: {
                     prepareMinigame();
                     Graphics gfx = graphics;
                     switch(minigameStep) {
                        case 0:
                           playerLabel = new StringBuffer().append(GloftLVNI.getString(dealer.stats[1])).append(": ").toString();
                           opponentLabel = new StringBuffer().append(statusText).append(": ").toString();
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
                              stakeMax = 1000;
                              playerMoney = 1000;
                              opponentMoney = 1000;
                              stakeStep = 200;
                           } else {
                              stakeMax = 1500 * multiplier;
                              playerMoney = 1500 * multiplier;
                              opponentMoney = 1500 * multiplier;
                              stakeStep = 300;
                           }

                           prizeSprite = null;

                           // The first row with field 0 equal to 42 and field 5 equal to 4
                           // supplies the prize portrait. Without one, prizeSprite stays null.
                           for(int row = GameEngine.firstRow; row <= GameEngine.lastRow; ++row) {
                              if (GameEngine.cardData[row][0] == 42 && GameEngine.cardData[row][5] == 4) {
                                 prizeSprite = GameEngine.loadPrize(GameEngine.cardData[row][1]);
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
                                 .append(GloftLVNI.getString(1086 + difficulty)).toString(), 100, prizeSprite, 30, false,
                                 false);
                           minigameStep = 1;
                           break;
                        case 1:
                           paintMessageQueue(gfx);
                           if (messageProgress == messageLength) {
                              // After the intro message, promptCount above 0 sends messageMode 0
                              // to the end of the match and any other mode to step 8; with no
                              // prompt, dealing starts.
                              if (promptCount > 0) {
                                 if (messageMode == 0) {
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
                           startHand();
                           minigameStep = 3;
                           break;
                        case 3:
                           if (!selectPressed && keyState[5] >= 0 && keyState[14] == 0) {
                              if (!atLimit && keyState[13] != 0) {
                                 minigameStep = 7;
                              }
                           } else {
                              GloftLVNI.playSound(24);
                              doubled = false;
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
                                    stake = opponentMoney;
                                    break;
                                 }

                                 if (playerMoney < stakeStep * multiplier) {
                                    stake = playerMoney;
                                    break;
                                 }

                                 stake = stakeStep;
                                 break;
                              case 6:
                                 textId = 1073;
                                 if (playerMoney < stakeStep * multiplier) {
                                    stake = -playerMoney;
                                    break;
                                 }

                                 if (opponentMoney < stakeStep * multiplier) {
                                    stake = -opponentMoney;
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

                           // In the betType 0 tutorial, reaching limitValue starts the scripted
                           // messages.
                           if (betType == 0 && playerMoney <= limitValue) {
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
                              if (keyState[13] != 0 && allowDouble) {
                                 minigameStep = 9;
                              }
                           } else {
                              minigameStep = 2;
                           }

                           clearKeys();
                           break;
                        case 9:
                           queueMessage(GloftLVNI.getString(1116), 100, null, -1, false, false);
                           messageMode = 1;
                           minigameStep = 1;
                           break;
                        case 10: {
                           panels[5] = null;
                           // The result is measured against the starting purse. For example,
                           // stakeMax 1500 and a final 2100 queue an action with (2100 - 1500) / 5
                           // = 120. Level 7 instead applies the 600 difference directly through
                           // changeMoney.
                           boolean won = playerMoney > stakeMax;
                           GameData.playJingle(won ? 42 : 74);
                           nextState = 5;
                           if (currentLevel == 7) {
                              changeMoney(playerMoney - stakeMax, false, false);
                           } else if (opponentMoney < 50 * multiplier) {
                              GameData.queueAction(42, (playerMoney - stakeMax) / 5, 35, 10, -1, -1);
                           } else {
                              GameData.queueAction(42, (playerMoney - stakeMax) / 5, -1, -1, -1, -1);
                           }

                           playerLabel = null;
                           opponentLabel = null;
                           dealerSprite.flags = dealerFlags;
                           // A dealer created for this table is removed from both the sprites and
                           // units arrays at the index in flags[6]. An existing dealer only gets
                           // its animation restored.
                           if (createdTable) {
                              sprites[dealer.flags[6]] = null;
                              units[dealer.flags[6]] = null;
                           } else {
                              dealerSprite.setFrame(dealerAnim, false);
                           }

                           if (won) {
                              setResult(0);
                              finishRound();
                           } else {
                              setResult(1);
                              finishRound();
                           }

                           graphics.setColor(0);
                           graphics.fillRect(0, 10, 66, 10);
                           graphics.fillRect(66, 0, 32, 20);
                           break sceneSwitch;
                        }
                        case 11:
                           if (betType == 0 && messageProgress == messageLength) {
                              switch(tutorialStep) {
                                 case 0:
                                    // Setting limitValue to -1 stops the tutorial check at step 5
                                    // to 7 from firing again for any non-negative purse.
                                    limitValue = -1;
                                    queueMessage(GloftLVNI.getString(1171), 100, units[0], 30, false, false);
                                    break;
                                 case 1:
                                    queueMessage(GloftLVNI.getString(1172), 100, prizeSprite, 30, false, false);
                                    break;
                                 case 2:
                                    queueMessage(GloftLVNI.getString(1173), 100, units[0], 30, false, false);
                                    break;
                                 case 3:
                                    queueMessage(GloftLVNI.getString(1174), 100, prizeSprite, 30, false, false);
                                    break;
                                 case 4:
                                    queueMessage(GloftLVNI.getString(1175), 100, dealer, 30, false, false);
                                    break;
                                 case 5:
                                    queueMessage(GloftLVNI.getString(1176), 100, units[0], 30, false, false);
                                    break;
                                 case 6:
                                    queueMessage(new StringBuffer().append(GloftLVNI.getString(1085))
                                          .append(GloftLVNI.getString(1086 + difficulty)).toString(), 100, prizeSprite,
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

                           paintMessageQueue(gfx);
                           break;
                        default:
                           break;
                     }

                     gfx.setClip(0, 0, 132, 176);
                     gfx.setColor(0);
                     gfx.fillRect(0, 20, 132, 156);
                     if (dealerSprite.isReady()) {
                        dealerSprite.setFrame(0, false);
                     }

                     gfx.setColor(0);
                     gfx.fillRect(66, 0, 32, 20);
                     dealerSprite.flags &= ~1;
                     dealerSprite.anim.setFrame((int)dealer.flags[15]);
                     // Bit 1 of the dealer flags is cleared each frame before drawing. The
                     // original flags are restored from dealerFlags at step 10.
                     dealerSprite.drawAt(gfx, 84, 36, dealerSprite.spriteId);
                     dealerSprite.update();
                     drawEmptySlot(66, 88);
                     if (minigameStep != 0 && minigameStep != 1) {
                        drawHandPartial(cardRowA, 66, 108, 0);
                        drawHandPartial(cardRowB, 66, 58, doubled ? 2 : 0);
                        drawHandPartial(cardRowC, 66, 83, doubled ? 2 : 0);
                     }

                     font.drawText(gfx, playerLabel, 5, 13, 20, 0);
                     GloftLVNI.formatArg = String.valueOf(opponentMoney);
                     font.drawText(gfx, GloftLVNI.getString(1127), 5, 20, 20, 0);
                     font.drawText(gfx, opponentLabel, 5, 28, 20, 0);
                     GloftLVNI.formatArg = String.valueOf(playerMoney);
                     font.drawText(gfx, GloftLVNI.getString(1127), 5, 35, 20, 0);
                     switch(minigameStep) {
                        case 3:
                           font.drawText(gfx, GloftLVNI.getString(1081), 130, 170, 24, 0);
                           if (!atLimit) {
                              font.drawText(gfx, GloftLVNI.getString(1082), 2, 170, 20, 0);
                           }

                           // The dealer's animation changes every 2000 to 4000 ms. Aggressive
                           // dealers show the difficulty rank on their second change unless it was
                           // already shown. Others pick through randomExcluding with difficulty.
                           if ((nextChoiceTime -= frameDelta) < 0L) {
                              nextChoiceTime = GloftLVNI.random(2000, 4000);
                              int rank;
                              if (aggressive) {
                                 if (choiceCount == 1 && !choiceSeen) {
                                    rank = difficulty;
                                 } else {
                                    rank = GloftLVNI.random(0, rankTable.length);
                                 }

                                 if (rank == difficulty) {
                                    choiceSeen = true;
                                 }
                              } else {
                                 rank = GloftLVNI.randomExcluding(0, rankTable.length, difficulty);
                              }

                              dealerSprite.setFrame(rankTable[rank], false);
                              ++choiceCount;
                           }
                           break;
                        case 8:
                           gfx.setColor(0);
                           gfx.fillRect(0, 78, 132, 18);
                           font.drawText(gfx, GloftLVNI.getString(textId), 66, 88, 3, 0);
                           font.drawText(gfx, GloftLVNI.getString(1083), 130, 170, 24, 0);
                           panels[4].drawFrame(gfx, 31, 0, 130, 174, 0, 0, 0);
                           if (allowDouble) {
                              font.drawText(gfx, GloftLVNI.getString(1084), 2, 170, 20, 0);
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
                        if (GameEngine.purchaseCosts[GameEngine.purchaseIndex] <= units[0].stats[42]) {
                           GloftLVNI.formatArg = String.valueOf(GameEngine.purchaseCosts[GameEngine.purchaseIndex]);
                           queueMessage(new StringBuffer().append(GloftLVNI.getString(1094)).append(GloftLVNI.getString(1127))
                                 .append(GloftLVNI.getString(1095)).toString(), 100, null, -1, false, true);
                        } else {
                           queueMessage(GloftLVNI.getString(1096), 100, null, -1, false, false);
                           messageMode = 1;
                        }

                        nextState = 99;
                        break;
                     }

                     nextState = 0;
                     break;
                  case 99:
                     if (messageProgress == messageLength) {
                        // In messageMode 1 no payment is made. Instead, saveFlags[27] is reset to
                        // purchaseIds[0] and, on the offer's own level, the player is sent to its
                        // target.
                        if (messageMode == 1) {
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
                        GameData.pendingPrompt = 7;
                        nextState = 0;
                     }
                     break;
                  case 102:
                     paintMessageQueue(graphics);
                     if (messageProgress == messageLength) {
                        if (promptCount > 0) {
                           // messageMode 0 goes on to the next menu part. Otherwise one menu level
                           // is popped and the cursor is set to 1.
                           if (messageMode == 0) {
                              GameEngine.drawMenuPart(graphics, false);
                           } else {
                              --depth;
                              GameEngine.drawBorder(graphics, 4);
                              cursor = 1;
                           }
                        } else {
                           nextState = 4;
                        }

                        busy = true;
                     }
                     break;
                  case 103:
                     hero.playFx(13, -1, -1);
                     GameEngine.timeScale = 8000L;
                     GameEngine.drawTable(graphics, true, false);
                     // The limit is 480000 ms of game time. At timeScale 8000 that passes in about
                     // 6000 ms of real time (480000 * 100 / 8000), after which screen 104 restores
                     // timeScale 100.
                     GameEngine.timeLimit = GameEngine.gameTime + 480000L;
                     nextState = 104;
                     break;
                  case 104:
                     GameEngine.drawTable(graphics, true, false);
                     if (GameEngine.gameTime >= GameEngine.timeLimit) {
                        GameEngine.timeScale = 100L;
                        hero.playFx(20, -1, -1);
                        GameData.queueAction(24, -70, 19, -25, 36, -15);
                        lastSceneId = 0;
                     }
                     break;
                  case 105:
                     if (frameCounter == 0) {
                        hero.playFx(20, -1, -1);
                        GameEngine.drawTable(graphics, true, true);
                     }

                     if (messageProgress == messageLength) {
                        // messageMode 1 sends the player to the offer's target level. Otherwise
                        // the purchase is recorded in saveFlags[27], paid for, and timed through
                        // queueAction 36.
                        if (messageMode == 1) {
                           requestLevel(GameEngine.purchaseTargets[GameEngine.purchaseIndex]);
                           break;
                        }

                        GameEngine.saveFlags[27] = (byte)currentLevel;
                        changeMoney(-GameEngine.purchaseCosts[GameEngine.purchaseIndex], false, false);
                        GameData.pendingPrompt = 7;
                        GameData.queueAction(36, GameEngine.purchaseTimes[GameEngine.purchaseIndex], -1, -1, -1, -1);
                        // savedState moves from 0 to 1 only once; screen 0 later moves it to 2
                        // with a message.
                        if (savedState == 0) {
                           savedState = 1;
                        }
                     }
                     break;
                  case 106:
                     if (frameCounter == 0) {
                        GameEngine.drawTable(graphics, true, true);
                     }

                     paintMessageQueue(graphics);
                     if (messageProgress == messageLength) {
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
                        font.drawText(graphics, GloftLVNI.getString(711), 66, 97, 17, 1);
                        GameEngine.drawTable(graphics, false, true);
                     }

                     if (frameCounter == 1) {
                        syncGameRecord(true, false, false);
                     }

                     if (frameCounter == 2) {
                        queueMessage(GloftLVNI.getString(800), 100, null, -1, false, true);
                     }

                     // Leaving sets Config.ready and saves settings once, then restarts in mode 2.
                     if (frameCounter > 2 && selectPressed) {
                        endScene();
                        Config.setTitle("");
                        screenState = 25;
                        if (!Config.ready) {
                           Config.ready = true;
                           saveSettings(true);
                        }

                        GameEngine.frameTime = 0;
                        GameEngine.drawCardZone(graphics, currentLevel);
                        GameEngine.clearCards();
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
                        widgets[5].anim.drawFrame(graphics, 3, 0, widgets[5].posX >> 8, widgets[5].posY >> 8, 0, 0, 0);
                     }

                     // The fade runs on transitionTime in milliseconds. cheatEnabled ends it at
                     // once.
                     if (!fadeProgress(transitionTime, 0) && !cheatEnabled) {
                        transitionTime += (int)frameDelta;
                     } else {
                        transitionTime = 0;
                        nextState = 22;
                     }
                  } else if (screenId == 22) {
                     if (lastSelectionY != -1) {
                        flagArray[3] = (short)lastSelectionY;
                     }

                     // Screen 22 spreads its work over two frames: state is reset while
                     // transitionTime is 0, and the zone is drawn at 1.
                     if (transitionTime == 0) {
                        GameEngine.selectedIndices = null;
                        GameEngine.frameTime = 0;
                        transitionTime = 1;
                     } else if (transitionTime == 1) {
                        GameEngine.drawCardZone(graphics, currentLevel);
                     }
                  } else if (screenId == 21) {
                     if (nextState == -1) {
                        if (!fadeProgress(transitionTime, 1) && !cheatEnabled) {
                           transitionTime += (int)frameDelta;
                        } else {
                           GameEngine.pendingPurchase = true;
                           nextState = 0;
                           GameEngine.drawTable(graphics, true, true);
                           widgets[6].anim.drawFrame(graphics, 4, 0, 12, 175, 0, 0, 0);
                        }
                     }
                  } else if (screenId == 101) {
                     if (frameCounter == 0 || cheatEnabled) {
                        GameEngine.drawTable(graphics, true, true);
                        paintHud(graphics);
                     }

                     graphics.setClip(0, 0, 132, 176);
                     graphics.setColor(0);
                     graphics.fillRect(0, 161, 132, 15);
                     Actor heroSprite = sprites[0];
                     heroSprite.setFrame(0, false);
                     paintMessageQueue(graphics);
                     if (messageProgress == messageLength) {
                        if (GameData.pendingNotice != -1) {
                           queueTypedMessage(745, GloftLVNI.getString(GameData.pendingNotice), null, -1);
                           GameData.pendingNotice = -1;
                           frameCounter = 0;
                        } else {
                           nextState = 0;
                           GameEngine.drawTable(graphics, true, true);
                        }
                     }
                  } else {
                     if (cheatEnabled) {
                        dirtyMask = 1023;
                     }

                     paintHud(graphics);
                     Graphics hintGfx = graphics;
                     if (hintText != null) {
                        if (screenId == 0 && !fastForward) {
                           if (GameEngine.gameTime >= hintExpire) {
                              // The hint scrolls left 2 pixels per frame, starting at the right
                              // edge (132). Once it has fully left the screen, the next pass waits
                              // 15000 ms of game time. A 200-pixel hint takes (132 + 200) / 2 =
                              // 166 frames.
                              if ((hintTimer -= 2) < 132) {
                                 hintGfx.setClip(0, 0, 132, 176);
                                 hintGfx.setColor(13034751);
                                 hintGfx.fillRect(0, 15, 132, 14);
                                 font.drawText(hintGfx, hintText, hintTimer, 21, 20, 1);
                              }

                              font.prepareText(hintText);
                              int hintWidth = Animation.textWidth;
                              if (hintTimer + hintWidth < 0) {
                                 hintExpire = GameEngine.gameTime + 15000L;
                                 hintTimer = 132;
                                 dirtyMask |= 7;
                              }
                           }
                        } else {
                           dirtyMask |= 7;
                           hintExpire = GameEngine.gameTime + 15000L;
                           hintTimer = 132;
                        }
                     }

                     Graphics markerGfx = graphics;
                     int[] rect;
                     // The card marker is drawn only when the card rectangle lies strictly inside
                     // x 0 to 132 and y 51 to 161.
                     if (flagArray[1] == 2 && flagArray[2] == currentLevel && flagArray[0] >= 0 && (rect = GameEngine.cardRect(flagArray[0])) != null && rect[0] > 0
                           && rect[0] < 132 && rect[1] > 51 && rect[1] < 161) {
                        paintSelector(markerGfx, rect[0] + flagArray[7], rect[1] - 14 + flagArray[8], flagArray[0] == GameEngine.selectedCard, 105);
                     }

                     Graphics arrowGfx = graphics;
                     markerDraw: {
                        if (!flagOne && flagArray[0] >= 0 && flagArray[2] == currentLevel && isSelectorVisible()) {
                           short markerX = flagArray[5];
                           short markerY = flagArray[6];
                           int arrowFrame = 105;
                           int arrowY;
                           // Markers outside the 132 x 141 map view are drawn as edge arrows: top
                           // at y 21, bottom at y 159, left at x 1, and right at x 130. While
                           // frameDirty is set, off-view markers are not drawn.
                           if (markerY < GameEngine.cameraY) {
                              if (frameDirty) {
                                 break markerDraw;
                              }

                              arrowY = 21;
                              arrowFrame = 106;
                           } else if (markerY > GameEngine.cameraY + 141) {
                              if (frameDirty) {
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
                              if (frameDirty) {
                                 break markerDraw;
                              }

                              arrowX = 1;
                              arrowFrame = 107;
                           } else if (markerX > GameEngine.cameraX + 132) {
                              if (frameDirty) {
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

                           paintSelector(arrowGfx, arrowX, arrowY, false, arrowFrame);
                        }
                     }

                     if (isSelectorVisible() && cursorCount > 0) {
                        --cursorCount;
                     }

                     if (screenId == 15) {
                        if (frameCounter == 0) {
                           GameEngine.drawTable(graphics, false, true);
                        }

                        GameData.drawNotices(graphics);
                     }

                     if (screenId != 19 && !dataReady) {
                        // The status bar repaints on even phases of a 10-frame cycle, or on every
                        // frame when cheatEnabled is set.
                        int blinkPhase = frameCounter % 10;
                        if (cheatEnabled) {
                           GameEngine.drawTable(graphics, true, true);
                        }

                        boolean alert = (GameData.uiFlags & 0x100) == 256;
                        graphics.setClip(0, 0, 132, 176);
                        Actor leftSoft = widgets[5];
                        Actor rightSoft = widgets[6];
                        if (alert && (screenId == 0 || screenId == 16) && frameCounter != 0 && !cheatEnabled && nextState <= 0) {
                           // The alert sound uses wall-clock time and repeats at most once every
                           // 5000 ms while the alert lasts.
                           if (System.currentTimeMillis() > lastMessageTime + 5000L) {
                              lastMessageTime = System.currentTimeMillis();
                              GloftLVNI.playSound(22);
                           }

                           graphics.setColor(0);
                           graphics.fillRect(4, 166, 16, 10);
                           leftSoft.setFrame(1, false);
                           leftSoft.anim.drawFrame(graphics, 1, leftSoft.palette, 12, 175, 0, 0, 0);
                           rightSoft.setFrame(5, false);
                           rightSoft.anim.drawFrame(graphics, 5, leftSoft.palette, 12, 175, 0, 0, 0);
                           leftSoft.update();
                        } else {
                           lastMessageTime = 0L;
                           if ((screenId == 0 || screenId == 1 && pendingScene != 92 && pendingScene != 93 && pendingScene != 95)
                                 && (leftSoft.spriteId == 1 || frameCounter == 0)) {
                              graphics.setColor(0);
                              graphics.fillRect(4, 166, 16, 10);
                              leftSoft.setFrame(0, false);
                              leftSoft.anim.drawFrame(graphics, 0, 0, 12, 175, 0, 0, 0);
                              rightSoft.setFrame(4, false);
                              rightSoft.anim.drawFrame(graphics, 4, 0, 12, 175, 0, 0, 0);
                           }
                        }

                        if ((blinkPhase & 1) == 0 || cheatEnabled) {
                           GameEngine.drawStatusBar(graphics);
                        }

                        GameEngine.clearSelection();
                        // Cursor blinking is skipped on screens 1, 89 and 97 unless dpadDeltas[0]
                        // is negative.
                        if (screenId != 1 && screenId != 89 && screenId != 97 || dpadDeltas[0] < 0) {
                           if (blinkPhase != 0 && screenId != 5 && !cheatEnabled) {
                              GameEngine.setCursorBlink(true);
                           } else if (nextState < 0) {
                              if (screenId != 5 && !cheatEnabled) {
                                 if (screenId != 88 && screenId != 97 && screenId != 89) {
                                    GameEngine.setCursorBlink(frameCounter % 40 != 0);
                                 }
                              } else {
                                 GameEngine.setCursorBlink(false);
                              }
                           }

                           if (screenId == 0 && messageProgress == messageLength && GameData.messageQueue.size() == 0) {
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
                              || GameData.sceneTime != 0L && GameEngine.focusUnit != -1 && screenId != 14 && screenId != 15) {
                           if (screenId == 0 && widgets[2].spriteId != 3 || screenId == 85 || screenId == 86 || screenId == 88 || screenId == 89 || screenId == 97
                                 || screenId == 94 || screenId == 100 || screenId == 4 || screenId == 7 || screenId == 32 || screenId == 72
                                 || screenId == 74 || screenId == 35 || dataReady || fastForward) {
                              GameData.noticeTimer = 0L;
                           } else {
                              GameEngine.drawTable(graphics, false, true);
                              GameData.drawBadge(graphics, false, 117, screenId == 0);
                           }
                        }

                        if (GameEngine.focusCard != -1 && screenId == 3) {
                           graphics.setClip(0, 20, 132, 141);
                           int cardId;
                           int minutes;
                           // formatTime is given seconds: minutes * 60.
                           if ((minutes = GameEngine.pairIndex(GameEngine.cardAt(cardId = GameEngine.cardOrder[cursor], 5), 2)) > 0) {
                              GameData.drawPill(graphics, 3, 22, 27, 11, 13092848, 16777215, 0);
                              font.drawText(graphics, GameEngine.formatTime(minutes * 60L, false), 6, 28, 6, 1);
                           }

                           int potValue;
                           if ((potValue = GameEngine.pot()) > 0) {
                              GameData.drawPill(graphics, 30, 22, 95, 11, 16768667, 16777215, 0);
                              font.drawText(graphics, new StringBuffer().append(GloftLVNI.getString(734)).append(": ")
                                    .append(GameEngine.formatMoney(potValue)).append(" $ ").toString(), 122, 28, 10, 1);
                           }
                        }
                     }
                  }

                  // Screen changes are committed only here, at the end of the frame, so a
                  // nextState set anywhere above takes effect on the next frame. A nextState of 0
                  // returns to lastSceneId when one is stored, and clears it so the return happens
                  // once. Paths that change screenState, or that return early (screens 85 to 87),
                  // skip this commit and leave frameCounter unchanged.
                  if (screenState == 7) {
                     ++frameCounter;
                     if (nextState >= 0) {
                        if (lastSceneId != -1 && nextState == 0 && screenState == 7) {
                           screenId = lastSceneId;
                           lastSceneId = -1;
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
}
