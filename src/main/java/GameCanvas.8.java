import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas
  implements Runnable
{
  static int screenState;
  static int subState;
  private static boolean triggerGC = false;
  static boolean gotoHangarMusic;
  private static int[] splashStep = new int[9];
  static Actor[] spr;
  static Animation[] ani;
  static Animation[][] ta;
  static byte[][] tasi;
  static byte[][] taSteps;
  static Person[] people;
  static String messageText;
  static String titleText;
  static Actor[] sceneActors;
  static Animation[] menuSprites;
  static Actor[] menuActors;
  static int menuValue;
  static int menuState;
  static int nextMenuState;
  static int savedMenuState = -1;
  static int[] selections = {-1, -1, -1};
  static int currentRoom = 0;
  static int stateFrame;
  static int menuCursor;
  static Animation font;
  static int[] playState = {-1, -1, 1, 0, 0, 0, 0};
  static Image backgroundImage;
  private static int[] menuItems = new int[16];
  private static int[] menuItemStyles = new int[16];
  private static int[] menuInfo = new int[6];
  private static int[] statIndices = null;
  private static boolean returningFromMenu;
  static boolean backToTitle;
  static int[] tempValues;
  static String playerName;
  static String playerNameBackup;
  static int playerGender;
  private static short[] roomConditions;
  private static short[] roomMessages;
  static boolean gameActive;
  private static boolean characterInitialized;
  public static byte progressStage;
  private static byte progressStep;
  private static Animation[] loadingSprites;
  private static Animation mapSprite;
  public static byte[] saveData;
  static boolean optionFlag;
  static long playTime;
  static int selectedSlot;
  static int selectedItem;
  static boolean eventPending;
  static int redrawMask;
  static int lastKey;
  static short[] mapParams;
  static int currentScene;
  static Graphics gfx;
  static byte[] keys;
  private static boolean forceRedraw;
  static long tick;
  static long deltaTime;
  private static boolean selectPressed;
  static boolean ready;
  private static boolean touchInput;
  private static int[] menuVars;
  private static int[] cheatValues;
  private static int cheatCursor;
  private static long cheatLastInput;
  private static int textScrollY;

  private static void updateScreens() {
    switch (screenState) {
      case 11:
        {
          // Cheat screen: edit room, scene, scenario status, money, hour and unlock flag
          if (cheatCursor == -1) {
            // On the first call the current values are only captured, and nothing is drawn. The
            // cursor returns to -1 on either exit, so the next visit captures fresh values.
            cheatValues = new int[6];
            cheatCursor = 0;
            cheatValues[0] = currentRoom;
            cheatValues[1] = currentScene;
            cheatValues[2] = GameWorld.status[0];
            cheatValues[5] = 0;
            if (people != null && people[0] != null) {
              cheatValues[3] = people[0].attributes[42];
            }
            cheatValues[4] = GameWorld.status[2];
            cheatLastInput = tick;
            return;
          }
          boolean leftHeld = keys[3] > 0;
          boolean rightHeld = keys[4] > 0;
          boolean upHeld = keys[1] > 0;
          boolean downHeld = keys[2] > 0;
          // At most one edit is made per six ticks. Direction keys take priority over the
          // money-only keys 7-10.
          if (tick - cheatLastInput > 5L) {
            if (downHeld) {
              if (++cheatCursor >= 6) {
                cheatCursor = 0;
              }
              cheatLastInput = tick;
            } else if (upHeld) {
              if (--cheatCursor < 0) {
                cheatCursor = 5;
              }
              cheatLastInput = tick;
            } else if (leftHeld) {
              cheatValues[cheatCursor]--;
              cheatLastInput = tick;
            } else if (rightHeld) {
              cheatValues[cheatCursor]++;
              cheatLastInput = tick;
            } else if (cheatCursor == 3) {
              if (keys[7] > 0) {
                cheatValues[cheatCursor] -= 100;
              } else if (keys[8] > 0) {
                cheatValues[cheatCursor] += 100;
              } else if (keys[9] > 0) {
                cheatValues[cheatCursor] -= 1000;
              } else if (keys[10] > 0) {
                cheatValues[cheatCursor] += 1000;
              }
            }
          }
          // Key 14 applies every value and enters the chosen room. Key 13 keeps only money and the
          // unlock flag, and returns to screen 7.
          if (keys[14] < 0) {
            currentScene = cheatValues[1];
            Person.setProgress(0, cheatValues[2]);
            // The hour is reduced modulo 24 before it is scaled, so hour 26 becomes 2 and the
            // clock 120000. Java's % keeps the sign, so a negative hour gives a negative clock.
            GameWorld.clock = 60000L * (cheatValues[4] % 24L);
            if (people != null && people[0] != null) {
              people[0].attributes[42] = cheatValues[3];
            }
            if (cheatValues[5] != 0) {
              // Sets bits 0-8, the same as OR-ing with 0x1FF.
              for (int room = 0; room < 9; room++) {
                Person.unlockedRooms |= 1L << room;
              }
            }
            enterRoom(cheatValues[0]);
            cheatCursor = -1;
          } else if (keys[13] < 0) {
            if (people != null && people[0] != null) {
              people[0].attributes[42] = cheatValues[3];
            }
            if (cheatValues[5] != 0) {
              for (int room = 0; room < 9; room++) {
                Person.unlockedRooms |= 1L << room;
              }
            }
            screenState = 7;
            GameWorld.needsRedraw = true;
            GameWorld.drawScene(gfx, true, true);
            cheatCursor = -1;
          }
          Graphics g = gfx;
          g.setClip(0, 0, 132, 176);
          g.setColor(0);
          g.fillRect(0, 0, 132, 176);
          g.setColor(127, 127, 127);
          // Row n's bar spans y = 20(n + 1) - 2 to 20(n + 1) + 18, so row 0 covers the ROOM line
          // at 20.
          g.fillRect(0, (cheatCursor + 1) * 20 - 2, 132, 20);
          g.setColor(-1);
          // Anchor 20 is TOP|LEFT. Below, 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
          g.drawString("CHEATS", 0, 0, 20);
          g.drawString(new StringBuffer().append("ROOM: ").append(cheatValues[0]).toString(), 10, 20, 20);
          g.drawString(new StringBuffer().append("SCENE: ").append(cheatValues[1]).toString(), 10, 40, 20);
          g.drawString(new StringBuffer().append("SCENARIO_STATUS: ").append(cheatValues[2]).toString(), 10, 60, 20);
          g.drawString(new StringBuffer().append("MONEY: ").append(cheatValues[3]).toString(), 10, 80, 20);
          g.drawString(new StringBuffer().append("HOUR: ").append(cheatValues[4]).toString(), 10, 100, 20);
          g.drawString(new StringBuffer().append("UNLOCK: ").append(cheatValues[5]).toString(), 10, 120, 20);
          g.drawString("++++", 200, (cheatCursor + 1) * 20, 20);
          g.drawString("BACK", 0, 176, 36);
          g.drawString("RELOAD", 132, 176, 40);
          break;
        }
      case 15:
        {
          // Map screen: pick a location, then one of its rooms
          Actor frame = menuActors[8];
          Actor cursor = menuActors[2];
          if (gotoHangarMusic) {
            gfx.setColor(0);
            gfx.fillRect(0, 0, 132, 176);
            redrawMask |= 0x3ff;
            drawBackground(gfx);
            frame.setAnim(frame.anim, false);
            frame.paint(gfx);
          }
          if (subState == -1) {
            splashStep[0] = 0;
            splashStep[1] = 0;
            subState = -2;
            if (mapParams[1] == 2) {
              mapParams[0] = -1;
            }
          }
          // Seven loading frames are shown, one per call, before the map data is loaded.
          if (subState == -2) {
            if (splashStep[0] < 7) {
              drawLoadingStep(gfx);
              splashStep[0]++;
              return;
            }
            GameWorld.unloadResources();
            GameWorld.roomImage = null;
            GameWorld.roomLayer = null;
            // Reads follow the layout of resource "/1": sprites, one skipped entry, then 9
            // room-to-location bytes, 20 link bytes and 10 extra bytes. Changing the order breaks
            // every later read. Room resources are unloaded before this load.
            GloftLVNI.openResource("/1");
            loadSprites(0, menuSprites, 9, false, true, -1, false);
            mapSprite = menuSprites[9];
            menuSprites[9] = null;
            GloftLVNI.skipEntries(1);
            GloftLVNI.readFully(Person.roomLocations = new byte[9]);
            // Each location has four neighbours in mapLinks, in the order left, right, up, down,
            // so 20 bytes cover five locations. The index is location × 4 + direction: location 2
            // going up reads index 10.
            GloftLVNI.readFully(Person.mapLinks = new byte[20]);
            GloftLVNI.readFully(Person.mapExtras = new byte[10]);
            GloftLVNI.closeResource();
            // A negative mapParams[3] means there is no current location.
            Person.currentLocation = mapParams[3] < 0 ? -1 : (int) Person.roomLocations[mapParams[3]];
            // From here on, a subState of 0 or more is the selected location.
            subState = Person.roomLocations[currentRoom];
            menuState = 30;
            frame.setAnim(32, false);
            // screen centre (66, 88) in 8.8 fixed point
            frame.x = 16896;
            frame.y = 22528;
            cursor.anim = -1;
          } else if (subState <= -3) {
            // a message is shown; the location is stored as -location - 3
            Person.drawMessage(gfx);
            if (selectPressed) {
              menuState = 30;
              subState = -subState - 3;
            }
          } else {
            menuInfo[2] = 666 + subState;
            // In the room list, back returns to location selection. Otherwise the map closes, and
            // the cleanup below runs once screenState has changed.
            if (keys[13] < 0) {
              if (menuState == 31) {
                menuState = 30;
              } else {
                screenState = 7;
                menuState = 22;
                returningFromMenu = true;
                menuCursor = 0;
              }
            }
            if (menuState == 31) {
              updateMenu(false);
              drawMenu(gfx, false, true);
              int minutes;
              if ((minutes = Person.travelMinutes(currentRoom, subState)) > 0) {
                Person.drawBox(gfx, 86, 146, 27, 11, 13092848, 16777215, 0);
                font.drawText(gfx, GameWorld.formatTime(minutes * 60L, false), 89, 152, 6, 1);
              }
              if (selectPressed || keys[14] < 0) {
                // The last entry is item 475, appended after the rooms, and it returns to location
                // selection.
                if (menuInfo[0] == menuInfo[1] - 1) {
                  menuState = 30;
                } else {
                  // Menu items store room + 185, so item 187 is room 2.
                  int room = menuItems[menuInfo[0]] - 185;
                  if ((Person.unlockedRooms & 1L << room) == 0L) {
                    Person.showMessage(755);
                    subState = -subState - 3;
                  } else {
                    short condition;
                    // A condition of -1 means the room has none. When its condition holds, travel
                    // is refused and only this message is queued. Ids above 760 fall back to 755.
                    if ((condition = roomConditions[room]) != -1 && Person.checkCondition(condition, null, false)) {
                      Person.messageQueue.removeAllElements();
                      int messageId;
                      if ((messageId = 756 + roomMessages[room]) > 760) {
                        messageId = 755;
                      }
                      Person.showMessage(messageId);
                      subState = -subState - 3;
                    } else {
                      int travel = Person.travelMinutes(currentRoom, subState);
                      // Travel adds minutes × 1000 clock units (travel × 60 × 1000 / 60), so 20
                      // minutes add 20000. This matches the cheat screen, where one hour is 60000
                      // units. The clock is advanced and refreshed before enterRoom runs.
                      GameWorld.clock += travel * 60L * 1000L / 60L;
                      GameWorld.refresh(true);
                      enterRoom(room);
                    }
                  }
                }
              }
            } else if (menuState == 30) {
              frame.paint(gfx);
              // The loading animation continues from frame 7 to 14, then its sprite is dropped.
              // splashStep[1] makes this happen once per visit.
              if (splashStep[1] == 0) {
                redrawMask |= 0x3ff;
                drawBackground(gfx);
                if (splashStep[0] < 14) {
                  drawLoadingStep(gfx);
                  splashStep[0]++;
                  return;
                }
                loadingSprites[0] = null;
                splashStep[1] = 1;
              }
              // Only one direction applies per frame, checked in the order left, right, up, down.
              // A link equal to the current location means no move.
              boolean left = keys[3] < 0;
              boolean right = keys[4] < 0;
              boolean up = keys[1] < 0;
              boolean down = keys[2] < 0;
              int previous;
              int target = previous = subState;
              if (left) {
                target = Person.mapLinks[subState << 2];
              } else if (right) {
                target = Person.mapLinks[(subState << 2) + 1];
              } else if (up) {
                target = Person.mapLinks[(subState << 2) + 2];
              } else if (down) {
                target = Person.mapLinks[(subState << 2) + 3];
              }
              if (target != previous) {
                cursor.anim = -1;
                subState = target;
              }
              // first pass counts the rooms of this location, second pass fills the menu
              int count = 0;
              for (int pass = 0; pass < 2; pass++) {
                for (int room = 0; room < Person.roomLocations.length; room++) {
                  if (Person.roomLocations[room] == subState && (Person.unlockedRooms & 1L << room) != 0L
                      && (Person.knownRooms & 1L << room) != 0L) {
                    if (pass == 1) {
                      menuItems[count] = room + 185;
                      if ((Person.unlockedRooms & 1L << room) == 0L || (Person.knownRooms & 1L << room) == 0L) {
                        menuItemStyles[count] = 25;
                      }
                    }
                    count++;
                  }
                }
                // After the counting pass, the menu is sized to count, item 475 is placed at index
                // count as the final entry, and count is reset so the second pass fills from index
                // 0.
                if (pass == 0) {
                  setupMenu(count, 0, true);
                  menuItems[count] = 475;
                  count = 0;
                }
              }
              menuInfo[3] = 476;
              menuInfo[5] = -1;
              // Select opens the room list only when no direction was pressed in the same frame.
              if ((selectPressed || keys[14] < 0) && !left && !up && !right && !down) {
                menuState = 31;
              }
              // The menu is drawn 3 pixels higher, and the translation is undone right after.
              gfx.translate(0, -3);
              drawMenu(gfx, true, true);
              gfx.translate(0, 3);
              int minutes;
              if ((minutes = Person.travelMinutes(currentRoom, subState)) > 0) {
                Person.drawBox(gfx, 86, 146, 27, 11, 13092848, 16777215, 0);
                font.drawText(gfx, GameWorld.formatTime(minutes * 60L, false), 89, 152, 6, 1);
              }
            }
          }
          gfx.setClip(0, 0, 132, 176);
          // An anim of -1 restarts the cursor animation after each move.
          if (cursor.anim == -1) {
            cursor.setAnim(2, false);
          }
          // Leaving the map frees its sprite, background and tables and requests a collection. Any
          // later use of roomLocations, mapLinks or mapExtras has to reload them from "/1".
          if (screenState != 15) {
            mapSprite = null;
            backgroundImage = null;
            Person.roomLocations = null;
            Person.mapLinks = null;
            Person.mapExtras = null;
            System.gc();
          }
          stateFrame++;
          return;
        }
      case 16:
        {
          // Information pages (26, 28, 29), switched with left and right
          Actor frame = menuActors[8];
          switch (menuState) {
            // -1 closes the pages and restores savedMenuState, or 0 if none was saved.
            case -1:
              screenState = 7;
              if ((menuState = savedMenuState) == -1) {
                menuState = 0;
              }
              GameWorld.drawScene(gfx, true, true);
              Person.messageDelay = 1000L;
              GameWorld.pendingEvent = null;
              stateFrame = 0;
              break;
            case 26:
              {
                if (stateFrame == 0 || gotoHangarMusic) {
                  gfx.setColor(0);
                  gfx.fillRect(0, 0, 132, 156);
                  gfx.setColor(0);
                  gfx.fillRect(0, 20, 132, 141);
                  frame.x = 16896;
                  frame.y = 22528;
                  frame.setAnim(13, false);
                  frame.paint(gfx);
                }
                if (keys[13] < 0) {
                  gfx.setColor(0);
                  gfx.fillRect(0, 10, 96, 10);
                  menuState = -1;
                  savedMenuState = -1;
                  textScrollY = 0;
                }
                String text = Person.getText(Person.textTable, 107);
                font.prepareText(text);
                int textHeight = Animation.textHeight;
                gfx.setClip(6, 72, Animation.textWidth + 4, 57);
                gfx.setColor(16772481);
                gfx.fillRect(6, 72, Animation.textWidth + 4, 57);
                if (text != null) {
                  // text taller than the box scrolls upwards
                  font.drawText(gfx, text, 6, textHeight < 57 ? 73 : textScrollY, 20, 1);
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
                gfx.setClip(0, 0, 132, 176);
                boolean redraw = gotoHangarMusic;
                if (stateFrame == 0) {
                  redraw = true;
                  menuVars[0] = 0;
                }
                // Built once and kept across visits: the attribute indices whose stat flag bit 0
                // is clear.
                if (statIndices == null) {
                  // first pass counts the visible stats, second pass stores them
                  int count = 0;
                  for (int pass = 0; pass < 2; pass++) {
                    for (int stat = 0; stat < people[0].attributes.length; stat++) {
                      if ((Person.getStatFlags(stat, 1) & 1) != 1) {
                        if (pass == 1) {
                          statIndices[count] = stat;
                        }
                        count++;
                      }
                    }
                    if (pass == 0) {
                      statIndices = new int[count];
                      count = 0;
                    }
                  }
                }
                // The offset moves by 2 and is clamped to 0 .. length - 4, so 10 stats allow a
                // maximum offset of 6.
                if (keys[1] < 0) {
                  redraw = true;
                  menuVars[0] -= 2;
                  if (menuVars[0] < 0) {
                    menuVars[0] = 0;
                  }
                  gotoHangarMusic = true;
                }
                if (keys[2] < 0) {
                  redraw = true;
                  menuVars[0] += 2;
                  if (menuVars[0] >= statIndices.length - 1 - 3) {
                    menuVars[0] = statIndices.length - 1 - 3;
                  }
                  gotoHangarMusic = true;
                }
                if (redraw) {
                  gfx.setColor(0);
                  gfx.fillRect(0, 0, 132, 156);
                  frame.x = 16896;
                  frame.y = 22528;
                  frame.setAnim(18, false);
                  frame.paint(gfx);
                }
                Actor statsPanel = menuActors[10];
                statsPanel.setAnim(19, false);
                statsPanel.x = 16896;
                statsPanel.y = 22528;
                statsPanel.paint(gfx);
                statsPanel.update();
                if (keys[13] >= 0 && keys[6] >= 0) {
                  break;
                }
                gfx.setColor(0);
                gfx.fillRect(0, 10, 96, 10);
                menuState = -1;
                break;
              }
            case 29:
              {
                if (stateFrame != 0 && !gotoHangarMusic) {
                  frame.x = 16896;
                  frame.y = 22528;
                  frame.setAnim(20, false);
                  int[] origin = frame.getMarker(11);
                  frame.x = origin[0] << 8;
                  int row = 0;
                  // The list ends at the first entry below 1. Only members with stats[13] of 28 or
                  // more get a row, alternating anims 22 and 23, each one bounds-height lower than
                  // the last.
                  for (int i = 0; i < Person.partyMembers.length && Person.partyMembers[i] >= 1; i++) {
                    gfx.setClip(0, 0, 132, 176);
                    Person member = people[Person.partyMembers[i]];
                    if (member.stats[13] >= 28) {
                      frame.setAnim(22 + row % 2, false);
                      int[] bounds = frame.getBounds();
                      GloftLVNI.getString(member.attributes[1]);
                      menuVars[0] = i;
                      frame.y = (origin[1] << 8) + row * (bounds[3] - bounds[1]);
                      if (menuVars[0] == menuVars[1] || menuVars[0] == menuVars[4] || stateFrame <= 3 || menuVars[4] == -1) {
                        frame.paint(gfx);
                      }
                      row++;
                    }
                  }
                  // After the first content frame only the matching rows are repainted.
                  if (menuVars[4] == -1) {
                    menuVars[4] = 0;
                  }
                  if (keys[13] >= 0 && keys[6] >= 0) {
                    break;
                  }
                  gfx.setColor(0);
                  gfx.fillRect(0, 10, 96, 10);
                  menuState = -1;
                  break;
                }
                gfx.setColor(0);
                gfx.fillRect(0, 0, 132, 156);
                frame.x = 16896;
                frame.y = 22528;
                frame.setAnim(20, false);
                frame.paint(gfx);
                if (!gotoHangarMusic) {
                  menuInfo[1] = 0;
                }
                menuVars[4] = -1;
                break;
              }
            default:
              break;
          }
          gfx.setClip(0, 0, 132, 176);
          if (screenState != 7 && (stateFrame == 0 || gotoHangarMusic)) {
            GameWorld.drawScene(gfx, true, true);
            // The refresh sees this actor centred; its position and anim are restored afterwards.
            Actor hud = menuActors[8];
            int savedX = hud.x;
            int savedY = hud.y;
            int savedAnim = hud.anim;
            hud.x = 16896;
            hud.y = 22528;
            GameWorld.focusIndex = -1;
            GameWorld.refresh(false);
            hud.x = savedX;
            hud.y = savedY;
            hud.anim = savedAnim;
          }
          if (screenState != 7 && menuState >= 0 && menuState != 77 && menuState != 78 && menuState != 79) {
            if (menuState != 27 && menuState > 0) {
              // page 27 is skipped, so later pages shift down by one
              int page;
              if ((page = menuState) > 27) {
                page--;
              }
              // Tab animations go 8, 10, 12 for pages 26, 28 and 29, because pages above 27 are
              // shifted down by one first.
              int tabAnim = 8 + (page - 26 << 1);
              Actor tabs = menuActors[9];
              tabs.setAnim(tabAnim, false);
              menuActors[9].x = 16896;
              menuActors[9].y = 22528;
              // paintFrame takes pixel coordinates (66, 88), while actor positions use 8.8 fixed
              // point.
              menuActors[9].sprite.paintFrame(gfx, menuActors[9].anim - 1, 0, 66, 88, 0, 0, 0);
              menuActors[9].paint(gfx);
              menuActors[9].update();
            }
            // Left and right cycle through pages 26, 28 and 29 with wraparound, always skipping
            // 27. This only happens when flag 0x200 is clear, no dialog is open and the page is
            // not 27.
            if ((Person.uiFlags & 0x200) == 0 && menuState != 27 && Person.activeDialog == null) {
              if (keys[3] == 1) {
                if ((nextMenuState = menuState - 1) == 27) {
                  nextMenuState--;
                }
                if (nextMenuState < 26) {
                  nextMenuState = 29;
                }
              }
              if (keys[4] == 1) {
                if ((nextMenuState = menuState + 1) == 27) {
                  nextMenuState++;
                }
                if (nextMenuState > 29) {
                  nextMenuState = 26;
                }
              }
            }
            // Switching page resets stateFrame to 0, so the new page runs its first-frame full
            // draw.
            if (nextMenuState >= 0) {
              menuState = nextMenuState;
              nextMenuState = -1;
              stateFrame = 0;
              return;
            }
            stateFrame++;
            return;
          }
          break;
        }
      case 18:
        {
          // Character creation
          Person player = people[0];
          Actor playerActor = spr[0];
          Actor frame = menuActors[8];
          Actor highlight = menuActors[9];
          gfx.setClip(0, 0, 132, 176);
          gotoHangarMusic = true;
          // This runs once; the defaults match gender 0's look in the toggle below.
          if (!characterInitialized) {
            backgroundImage = null;
            Person.resetState(false);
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
            gotoHangarMusic = true;
            GloftLVNI.playSound(21, -1);
            characterInitialized = true;
          }
          // gotoHangarMusic is set on every call above, so this full repaint runs every frame on
          // this screen.
          if (subState == -1 || gotoHangarMusic || forceRedraw) {
            gfx.setColor(-15268308);
            gfx.fillRect(0, 0, 132, 176);
            if (subState == -1) {
              subState = 0;
            }
            frame.x = 16896;
            frame.y = 22528;
            resetActor(frame);
            frame.setAnim(33, false);
            frame.paint(gfx);
            gfx.setColor(-15268308);
            gfx.fillRect(0, 166, 132, 15);
            drawSoftKeys(gfx);
          }
          Person.scrollOffsets[0] = 0;
          Person.scrollOffsets[1] = 0;
          boolean nameConfirmed = false;
          if (Person.activeDialog != null) {
            drawDialog(gfx);
            gfx.setColor(-15268308);
            gfx.fillRect(0, 161, 132, 15);
            drawCommands(-1, 732);
            if (!selectPressed && keys[14] >= 0) {
              break;
            }
            // With subState 0 the dialog only closes, and subState -1 forces a repaint next frame.
            if (subState == 0) {
              Person.activeDialog = null;
              subState = -1;
              return;
            }
            // start a new game: drop the old save and reset the game state
            Person.activeDialog = null;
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
            Person.unlockedRooms = 4L;
            Person.knownRooms = 4L;
            Person.resetState(true);
            screenState = 7;
            playTime = 0L;
            selectedSlot = -1;
            selectedItem = -1;
            eventPending = false;
            Person.initPlayer(player);
            Person.placePerson(player, Person.startPosition);
            Person.startRoom = 7;
            Person.startStyle = player.attributes[4];
            Person.initialized = true;
            Person.eventStep = 0;
            progressStage = 0;
            progressStep = 0;
            // Every person except the player at index 0 is dropped.
            for (int i = 1; i < people.length; i++) {
              people[i] = null;
            }
            Person.showNotice(GloftLVNI.getString(652), 2);
            Person.uiFlags &= ~0x100;
            enterRoom(2);
            playState[2] = 1;
            playState[3] = 0;
            return;
          }
          // animId is 8 + 2 × gender, so gender 1 gives 10. gender recovers attributes[0] from it.
          int animId = 8 + (player.attributes[0] << 1);
          int gender = (animId - 8) / 2;
          boolean left = keys[3] == 1;
          boolean right = keys[4] == 1;
          boolean up = keys[1] == 1;
          boolean down = keys[2] == 1;
          if (subState == 1 && (keys[5] < 0 || keys[14] < 0)) {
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
            playerNameBackup = null;
            clearKeys();
          } else if (subState != 63) {
            // Rows 0-9 wrap around, and row 6 is always skipped in both directions.
            if (up) {
              if (--subState == 6) {
                subState = 5;
              }
              GameWorld.drawScene(gfx, false, true);
            }
            if (down) {
              if (++subState == 6) {
                subState = 7;
              }
              GameWorld.drawScene(gfx, false, true);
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
          frame.x = 16896;
          frame.y = 22528;
          frame.anim = -1;
          frame.setAnim(33, false);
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
            partCount = 1 + ta[gender][part].frameCount / taSteps[gender][part];
            menuVars[0] = partCount;
            menuVars[1] = part;
          }
          if (subState == 0) {
            labelAnim = 35;
            marker = frame.getMarker(26);
            drawArrows(gfx, marker[0], marker[1]);
            if (left || right) {
              if (player.attributes[0] == 1 && playerName.compareTo(GloftLVNI.getString(504)) == 0) {
                playerName = GloftLVNI.getString(477);
              } else if (player.attributes[0] == 0 && playerName.compareTo(GloftLVNI.getString(477)) == 0) {
                playerName = GloftLVNI.getString(504);
              }
              // The gender toggles between 0 and 1. The default name is swapped only while it is
              // still the other gender's default. Each gender gets its own default look.
              player.attributes[0] = (player.attributes[0] + 1) & 1;
              if ((playerGender = player.attributes[0]) == 0) {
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
              playerActor.sprite = ani[newGender];
              changed = true;
            }
          } else if (subState == 1) {
            labelAnim = 37;
            marker = frame.getMarker(28);
            drawArrows(gfx, marker[0], marker[1]);
          } else if (subState == 63) {
            // playerNameBackup holds the name without the blinking '?'. It is restored here first,
            // so a cursor mark drawn last frame never becomes part of the name.
            if (playerNameBackup == null) {
              playerNameBackup = playerName;
            } else {
              playerName = playerNameBackup;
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
            drawArrows(gfx, marker[0], marker[1]);
            GameWorld.drawScene(gfx, false, true);
            // When several keys are down, the last matching check wins. A space (key 8) is
            // accepted only while the trimmed name contains no space.
            int pressedKey = -1;
            // Input is taken only while the cursor is on one of the ten positions 0-9.
            if (menuVars[2] <= 9) {
              if (!touchInput) {
                if (keys[1] < 0) {
                  pressedKey = 0;
                }
                if (keys[8] < 0) {
                  pressedKey = 1;
                }
                if (keys[3] < 0) {
                  pressedKey = 2;
                }
                if (selectPressed) {
                  pressedKey = 3;
                }
                if (keys[4] < 0) {
                  pressedKey = 4;
                }
                if (keys[9] < 0) {
                  pressedKey = 5;
                }
                if (keys[2] < 0) {
                  pressedKey = 6;
                }
                if (keys[10] < 0) {
                  pressedKey = 7;
                }
                if (keys[6] < 0 && playerName.trim().indexOf(keyChars[8][0]) == -1) {
                  pressedKey = 8;
                }
              }
              if (pressedKey == -1) {
                menuVars[4] = (int) (menuVars[4] + deltaTime);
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
            if (tick % 4L < 2L && menuVars[5] < 0 && menuVars[2] <= 9) {
              // blinking cursor
              playerName = new StringBuffer().append(playerName.substring(0, menuVars[2])).append("?")
                  .append(playerName.substring(menuVars[2] + 1, playerName.length())).toString();
            } else {
              playerNameBackup = playerName;
            }
            // Delete clears a pending character. At position 10 it blanks the last character.
            // Otherwise it steps back one position and blanks two.
            if (keys[13] < 0) {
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
              playerNameBackup = playerName;
            } else if (keys[14] < 0 || selectPressed && touchInput) {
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
              GameWorld.drawScene(gfx, true, true);
              clearKeys();
              nameConfirmed = true;
            }
          } else if (subState == 3) {
            labelAnim = 38;
            marker = frame.getMarker(32);
            drawArrows(gfx, marker[0], marker[1]);
            if (selectPressed || keys[14] < 0) {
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
            } while (!Person.isStyleAvailable(player.attributes[4]));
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
            int styleCount = ta[gender][5].animCount;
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
            drawArrows(gfx, marker[0], marker[1]);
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
            frame.x = 16896;
            frame.y = 22528;
            resetActor(frame);
            frame.setAnim(33, false);
            frame.paint(gfx);
          }
          if (!nameConfirmed) {
            // Labels 39 and 42 are drawn after the panel so they sit on top of it. The other
            // labels are drawn before it.
            if (marker != null && labelAnim != 39 && labelAnim != 42) {
              gfx.setClip(0, 0, 132, 176);
              frame.x = marker[0] << 8;
              frame.y = marker[1] << 8;
              frame.anim = -1;
              frame.setAnim(labelAnim, false);
              frame.paint(gfx);
              if (subState == 0 || subState == 2) {
                if (subState == 0) {
                  highlight.setAnim(36, false);
                } else {
                  highlight.setAnim(46, false);
                }
                highlight.x = frame.x;
                highlight.y = frame.y;
                highlight.paint(gfx);
                highlight.update();
              }
            }
            gfx.setClip(0, 0, 132, 176);
            if (changed) {
              // The animation cache is cleared before the player animation is rebuilt with the new
              // look.
              Animation.clearCache();
              player.setAnimation(animId, 0, false);
            }
            frame.x = 16896;
            frame.y = 22528;
            if (subState >= 4 && subState <= 9) {
              frame.setAnim(41, false);
            } else {
              frame.setAnim(34, false);
            }
            frame.paint(gfx);
            if ((labelAnim == 39 || labelAnim == 42) && marker != null) {
              gfx.setClip(0, 0, 132, 176);
              if (labelAnim == 42) {
                frame.setAnim(44, false);
                frame.paint(gfx);
              }
              frame.x = marker[0] << 8;
              frame.y = marker[1] << 8;
              frame.anim = -1;
              frame.setAnim(labelAnim, false);
              frame.paint(gfx);
              highlight.x = frame.x;
              highlight.y = frame.y;
              if (labelAnim == 39) {
                highlight.setAnim(40, false);
              } else {
                highlight.setAnim(43, false);
              }
              highlight.paint(gfx);
              highlight.update();
            }
          }
          // Key 14 outside rows 1 and 3 and name editing shows popup 1128, or 753 when triggerGC
          // is set, and returns to row 0.
          if (subState != 63 && subState != 1 && subState != 3 && keys[14] < 0) {
            if (!triggerGC) {
              Person.showPopup(GloftLVNI.getString(1128), 200);
            } else {
              Person.showPopup(GloftLVNI.getString(753), 200);
            }
            subState = 0;
            break;
          }
          if (subState != 63 && keys[13] < 0) {
            subState = 0;
            backToTitle = true;
            screenState = 3;
          }
          return;
        }
      default:
        break;
    }
  }
}
