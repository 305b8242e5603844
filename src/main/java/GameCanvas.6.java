import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
private static byte[] auxData;

static int screenState;
static int subState;

static boolean cheatEnabled;
static Actor[] sprites;
static Animation[] animations;
static Animation[][] frameTable;

static GameData[] units;
static Animation[] panels;
static Actor[] widgets;

static int screenId;
static int nextState;
static int currentLevel = 0;

static Animation font;
static Image backgroundImage;
private static int[] selectedIndices = null;

static String playerName;
private static Actor cursorSprite;
private static String scrollingText;

private static boolean heroMode;

private static Animation panelPainter;
static boolean dataReady;

static Graphics graphics;

/**
 * Per key, 0 means up, a positive value counts frames held starting at 1, and a negative value is
 * a release carrying the negated hold count.
 */
static byte[] keyState;
private static byte[] keyStates;

static long blinkTicks;
private static Image borderImage;
private static byte menuOffsetY;
private static byte menuTargetY;

private static boolean selectPressed;

static boolean inputLocked;
private static boolean confirmHeld;
private static int[] cursorOffset;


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
   confirmHeld = false;
   // Logical key 0 means unmapped. Codes -1, -21 and 21 go to slot 13, and -4, -22 and 22 go to
   // slot 14.
   if(keyCode != -1 && keyCode != -21 && keyCode != 21) {
      if(keyCode != -4 && keyCode != -22 && keyCode != 22) {
         // 53 is tested before Math.abs, so only the positive code reaches slot 5 here. -53 goes
         // through getGameAction.
         if(keyCode == 53) {
            return 5;
         } else {
            int code;
            // Math.abs makes negative variants of the digit codes land on the same slots.
            switch(code = Math.abs(keyCode)) {
            case 35:
               return 12;
            case 42:
               return 11;
            case 48:
               return 6;
            case 49:
               return 7;
            case 50:
               return 1;
            case 51:
               return 8;
            case 52:
               return 3;
            case 53:
            default:
               try {
                  // Game-action directions map to the same slots as keys 2, 8, 4 and 6, and FIRE
                  // maps to select. confirmHeld marks that the slot came from a game action.
                  code = this.getGameAction(keyCode);
                  switch(code) {
                  case 1:
                     confirmHeld = true;
                     return 1;
                  case 2:
                     confirmHeld = true;
                     return 3;
                  case 3:
                  case 4:
                  case 7:
                  default:
                     return 0;
                  case 5:
                     confirmHeld = true;
                     return 4;
                  case 6:
                     confirmHeld = true;
                     return 2;
                  case 8:
                     confirmHeld = true;
                     return 5;
                  }
               } catch (Exception ignored) {
                  return 0;
               }
            case 54:
               return 4;
            case 55:
               return 9;
            case 56:
               return 2;
            case 57:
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
   inputLocked = false;
   // -1 is a press and release that both fell between two frames, so a quick tap of select still
   // counts.
   if (keyStates[5] == 1 || keyStates[5] == -1) {
      if (screenId == 32) {
         // heroMode is only rewritten when select registers, and it is true only if that happened
         // on screen 32.
         heroMode = true;
      } else {
         heroMode = false;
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
            inputLocked = true;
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
      font.layoutText(text);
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
      font.drawText(g, text, width >> 1, 8 + (height - 12 - Animation.textHeight >> 1), 17, 0);
   }

}

private static void drawSlidingBorder(Graphics g) {
   // Once the offset falls below minus the image height, the border is off screen and nothing more
   // is drawn.
   if(borderImage != null && menuOffsetY >= (byte)(-borderImage.getHeight())) {
      // While the step is positive the image stays fully shown and menuOffsetY works as a timer.
      // On reaching the image height it resets to 0 and the step flips, so the image slides up out
      // of view.
      if((menuOffsetY = (byte)(menuOffsetY + menuTargetY)) >= borderImage.getHeight()) {
         menuOffsetY = 0;
         menuTargetY = (byte)(-menuTargetY);
      }

      g.setClip(132 - borderImage.getWidth(), 0, borderImage.getWidth(), borderImage.getHeight());
      // The background is redrawn under the clip first to erase the border's previous position.
      g.drawImage(backgroundImage, 0, 0, 20);
      if(menuOffsetY >= 0) {
         g.drawImage(borderImage, 132 - borderImage.getWidth(), 0, 0);
      } else {
         g.drawImage(borderImage, 132 - borderImage.getWidth(), menuOffsetY, 0);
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
   int menuState = widgets[8].state;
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
               } else if(GameData.saveData == null) {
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
            // The soft key frames are drawn only on screenId 0 with dataReady false, outside
            // screen states 15, 16, 18 and 20.
            if(screenState != 16 && screenState != 15 && (screenState != 18 || subState != 63 && GameData.saveData != null) && screenState != 18 && screenState != 20 && screenId != 3 && screenId != 4 && screenId != 18 && screenId != 14 && screenId != 32 && screenId != 72 && screenId != 74 && !dataReady && screenId == 0) {
               softKeys.setAction(0, false);
               softKeys.state = -1;
               softKeys.engine.drawFrame(g, 0, 0, 12, 175, 0, 0, 0);
               softKeys.setAction(4, false);
               softKeys.state = -1;
               softKeys.engine.drawFrame(g, 4, 0, 12, 175, 0, 0, 0);
            }
            break;
         case 4:
            if(screenState == 15) {
               textId = 476;
            } else if(screenState == 18) {
               if(subState != 63 && GameData.saveData == null) {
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
         cursorSprite.x = x << 8;
         cursorSprite.y = y << 8;
         break;
      case 14:
         textId = 646;
         break;
      case 15:
         text = scrollingText;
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
               int heldCount = 0;

               for(int i = 0; i < 9; ++i) {
                  // This counts the seats, out of 9, owned by this item's player (item - 1) that
                  // are set in both dealtMask and heldMask.
                  if(GameData.seatOwners[i] == item - 1 && (GameData.dealtMask & 1L << i) != 0L && (GameData.heldMask & 1L << i) != 0L) {
                     ++heldCount;
                  }
               }

               // Frame 23 marks the player equal to subState and frame 98 a player holding none.
               // Frame 98 is drawn from panels[1], the others from panels[0].
               if(subState == item - 1) {
                  menuState = 23;
               } else if(heldCount == 0) {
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
                  (marker = widgets[2]).x = (bounds[0] + bounds[2]) / 2;
                  marker.y = bounds[1];
                  marker.draw(g);
                  marker.update();
                  // Once action 2 has finished, the marker moves on to action 3.
                  if(marker.state == 2 && marker.isAnimationFinished()) {
                     marker.setAction(3, false);
                  }
               }

               if(GameData.activeSeat == item - 1 && (menuState == 22 || menuState == 23)) {
                  paintSelector(g, x, y - 7, menuState == 23, 105);
               }

               // This blinks on for 8 of every 12 ticks, on the owner of seat currentLevel.
               if(item - 1 == GameData.seatOwners[currentLevel] && blinkTicks % 12L < 8L) {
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
                  // cursorOffset[0] scrolls the three visible rows. With an offset of 2, item 21
                  // reads selectedIndices[3], so selectedIndices needs at least cursorOffset[0] +
                  // 3 entries.
                  int index = item + cursorOffset[0];
                  if(item >= 20 && item <= 22) {
                     index -= 20;
                     textId = 224 + selectedIndices[index];
                  } else if(item >= 24 && item <= 26) {
                     index -= 24;
                     GameEngine.drawIcon(g, selectedIndices[index], x, y, 64695);
                  } else if(item >= 33 && item <= 35) {
                     index -= 33;
                     style = 1;
                     text = Integer.toString(unit.stats[selectedIndices[index]]);
                  } else {
                     switch(item) {
                     case 19:
                        text = playerName;
                        break;
                     case 28:
                        iconId = 86 + unit.stats[0];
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
                        GloftLVNI.textArg = String.valueOf(unit.stats[42]);
                        text = GloftLVNI.getString(1127);
                        break;
                     case 38:
                        textId = 780;
                        break;
                     case 39:
                        text = Integer.toString(unit.stats[43]);
                        break;
                     case 40:
                        text = Integer.toString(unit.stats[44]);
                        break;
                     case 41:
                        text = Integer.toString(unit.stats[45]);
                        break;
                     case 42:
                        sprites[0].engine.setFrame((int) unit.params[15]);
                        sprites[0].engine.drawFrame(g, 0, 0, x, y, 0, 0, 0);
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
                  GameData card = units[GameData.cardSlots[cursorOffset[0]]];
                  switch(item) {
                  case 3:
                     iconId = 86 + card.stats[0];
                     break;
                  case 4:
                     if(menuState == 21) {
                        style = 1;
                     }

                     textId = card.stats[1];
                     break;
                  case 5:
                     GameData.drawUnit(g, card, x, y);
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
            int span = 8 + (unit.stats[0] << 1);
            // tier always equals unit.stats[0]. With stats[0] at 3, span is 14 and tier is 3,
            // which selects the frameTable row.
            int tier = (span - 8) / 2;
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
                  iconId = 86 + unit.stats[0];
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
                  g.setColor(frameTable[tier][5].lookupColor(unit.stats[5], 2));
                  g.fillRect(x, y, 8, 5);
                  break;
               case 39:
                  g.setColor(frameTable[tier][2].lookupColor(unit.stats[8], 5));
                  g.fillRect(x, y, 8, 5);
                  break;
               case 40:
                  g.setColor(frameTable[tier][4].lookupColor(unit.stats[9], 5));
                  g.fillRect(x, y, 8, 5);
                  break;
               case 42:
                  textId = 227;
                  break;
               case 43:
                  g.setColor(sprites[0].engine.lookupColor(unit.stats[3], 4));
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
               (sprite = sprites[0]).x = x << 8;
               sprite.y = y << 8;
               sprite.engine.setFrame((int) unit.params[15]);
               Animation.prepareFrame(unit.stats[3]);
               sprite.draw(g);
               sprite.update();
               if(sprite.isAnimationFinished()) {
                  // auxData[0] cycles through the action list stored after it
                  auxData[0]++;
                  // With auxData.length 4, auxData[0] cycles 0, 1, 2 and the action read comes
                  // from auxData[1..3]. The increment happens first, so starting from 0 the next
                  // action is auxData[2].
                  auxData[0] %= auxData.length - 1;
                  byte action = auxData[auxData[0] + 1];
                  sprite.setAction(action, false);
               }
            } else if(subState == 0) {
               style = 1;
               if(item == 0) {
                  drawSelectionBox(g, x, y);
                  return;
               } else if(item == 1) {
                  textId = 224;
               } else if(item == 2) {
                  iconId = 86 + unit.stats[0];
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
                     g.setColor(frameTable[tier][5].lookupColor(unit.stats[5], 2));
                     g.fillRect(x, y, 8, 5);
                  } else if(item == 5) {
                     g.setClip(x - 20, y - 5, 60, 30);
                     drawSpriteOverlay(g);
                     g.setClip(0, 0, 132, 176);
                     g.setColor(frameTable[tier][2].lookupColor(unit.stats[8], 5));
                     g.fillRect(x, y, 8, 5);
                  } else if(item == 6) {
                     g.setClip(x - 20, y - 5, 60, 30);
                     drawSpriteOverlay(g);
                     g.setClip(0, 0, 132, 176);
                     g.setColor(frameTable[tier][4].lookupColor(unit.stats[9], 5));
                     g.fillRect(x, y, 8, 5);
                  }
               } else if(menuState == 45) {
                  if(item == 2) {
                     g.setColor(sprites[0].engine.lookupColor(unit.stats[3], 4));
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
         font.layoutText(text);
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

   actor.setAction(leftAction, false);
   actor.draw(graphics);
   actor.setAction(rightAction, false);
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
   overlay.setAction(33, false);
   int[] position;
   if((position = overlay.getMarkerPosition(34)) != null) {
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

}
