import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	static int screenState;
	static boolean cheatEnabled;
	// Message box layout: [0] y, [1] line count, [3] current half height, [4] target half height,
	// [5] first shown line, [6] last shown line, [7] delay counter.
	private static int[] alphaLevels = new int[9];

	static Actor[] sprites;

	static Animation[] animations;

	static GameData[] units;
	static String statusText;

	static String infoText;
	static Animation[] menuAnimations;

	static Actor[] uiActors;
	static int screenId;

	static int nextState;

	static int currentLevel = 0;
	static Animation font;

	static Image pauseScreen;
	private static int pendingMoney;
	private static int pendingStep;

	static boolean dataReady;

	private static byte[] commandBytes;

	// Which HUD segments need redraw
	static int dirtyMask;

	// Highlighted choice in the current message
	private static int messageMode;

	private static int choiceCount;

	private static int[] linesPerEntry;

	private static int selectionStart;
	static boolean fastForward;
	// Ring buffer of eight queued messages
	private static String[] messageTexts;
	private static GameData[] messageIcons;
	// Queue head
	private static int combatTimer;
	// Queue tail
	private static int combatCount;
	private static int[] messageExtras;
	private static boolean messageCompact;
	private static boolean messageCentered;
	private static int messageTitleId;

	private static short[] lineBreaks;

	private static int maxLineWidth;

	static int activeCode;

	// Focus target.
	// [0] target index, [1] target kind (0 unit, 1 actor, 2 other), [2] level,
	// [4] cursor slot, [5] x, [6] y, [7] offset x, [8] offset y.
	static short[] flagArray;

	private static boolean frameDirty;
	private static GameData focusUnit;
	private static Actor messageSprite;
	static Graphics graphics;

	static byte[] keyState;
	static long blinkTicks;
	private static boolean selectPressed;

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
			target.setAction(flags);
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
	private static short readShort(byte[] source, int offset) {
		return (short) ((source[offset++] & 0xFF) | ((source[offset] & 0xFF) << 8));
	}

	private static int readInt(byte[] source, int offset) {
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
		if (!dataReady) {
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
					font.drawScrollingString(g, s, 0, 0, 0x14, -1, 96, 0, 0, 96, 10, blinkTicks * 10L);
				} else {
					font.drawString(g, GloftLVNI.getString(185 + currentLevel), 2, 4, 0x14, 0);
					dirtyMask &= ~1;
				}
			}
			if ((dirtyMask & 4) != 0) {
				g.setColor(0x000000);
				g.fillRect(96, 10, 36, 10);
				String s;
				GloftLVNI.textParam = String.valueOf(units[0].attributes[42]);
				s = GloftLVNI.getString(1127);
				font.drawString(g, s, 131, 13, 0x18, 0);
				dirtyMask &= ~4;
			}
			if ((dirtyMask & 0x78) != 0) {
				g.setClip(0, 0, 132, 176);
				g.setColor(0x000000);
				g.fillRect(0, 162, 132, 14);
				g.setColor(0x000000);
				g.fillRect(0, 161, 132, 1);
				int[] offsets = {0, 0, 0};
				Object target = null;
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
				String s = GameEngine.formatTime(GameEngine.playTime / 1000L * 60L, false);
				font.drawString(g, s, 131, 4, 0x18, 0);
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
		Actor ich = uiActors[8];
		int iQuit = ich.currentAnim;
		int i = 25;
		ich.setAnim(i, false);
		g.fillRect(0, 166, 132, 10);
		drawEntry(g, 2, 0xFF, 0xFF, 2, 174);
		drawEntry(g, 1, 0, 0, 2, 170);
		drawEntry(g, 3, 0xFF, 0xFF, 130, 174);
		drawEntry(g, 4, 0, 0xFF, 130, 170);
		ich.currentAnim = iQuit;
	}

	private static void drawSoftKeyLabels(int idLeft, int idRight) {
		if (idLeft >= 0) {
			font.drawString(graphics, GloftLVNI.getString(idLeft), 2, 170, 0x14, 0);
		}
		if (idRight >= 0) {
			font.drawString(graphics, GloftLVNI.getString(idRight), 130, 170, 0x18, 0);
		}
	}

	/**
	 * Appends a message at the tail of the eight-slot ring. One slot always stays empty so a full
	 * queue (tail one behind head) can be told from an empty one (tail equal to head). So at most
	 * seven messages wait, and further calls are dropped silently, though the bars are still
	 * cleared.
	 */
	public static void queueMessage(String text, int y, GameData unit, int slot, boolean infiniteText, boolean key) {
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 132, 20);
		graphics.fillRect(0, 159, 132, 17);
		int next = combatCount == 7 ? 0 : combatCount + 1;
		if (combatTimer == next) return;
		messageMode = 0;
		fastForward = true;
		// Code 43 is '+', which marks choice entries; choice text is wrapped at 129 or 92 instead
		// of 117 or 102.
		if (text.indexOf(43) != -1) {
			messageTexts[combatCount] = GameData.wrapText(text, infiniteText ? 129 : 92);
		} else {
			messageTexts[combatCount] = GameData.wrapText(text, infiniteText ? 117 : 102);
		}
		messageIcons[combatCount] = unit;
		messageExtras[combatCount] = slot;
		// Box position and style are only taken when the queue was empty. Later messages reuse the
		// open box. Half height -1 makes the next paint lay the text out again.
		if (combatCount == combatTimer) {
			alphaLevels[0] = y;
			alphaLevels[3] = -1;
			alphaLevels[7] = 30;
			messageCompact = infiniteText;
			messageCentered = key;
		}
		combatCount = next;
	}

	public static void queueTypedMessage(int title, String text, GameData unit, int slot) {
		messageTitleId = title;
		queueMessage(text, 100, unit, slot, true, false);
	}

	/**
	 * Returns true when nothing is queued or the last message was just dismissed, otherwise false.
	 */
	private static boolean paintMessageQueue(Graphics g) {
		if (combatCount == combatTimer) return true;
		int nBX = 24;
		int xX;
		if (!messageCompact) {
			xX = nBX;
		} else {
			xX = 7;
		}
		int iHPHit;
		// The target size is taken over every queued message, so the box keeps one size while the
		// queue drains.
		if (alphaLevels[3] < 0) {
			iHPHit = 0;
			for (int i = combatTimer == 7 ? 0 : combatTimer + 1; i != combatCount; i = i == 7 ? 0 : i + 1) {
				layoutText(messageTexts[i]);
				if (maxLineWidth > iHPHit) iHPHit = maxLineWidth;
			}
			alphaLevels[1] = layoutText(messageTexts[combatTimer]);
			if (maxLineWidth > iHPHit) {
				iHPHit = maxLineWidth;
			}
			// Page height in lines to half height in pixels, e.g. 3 lines: ((24 - 1) >> 1) + 5 =
			// 16.
			alphaLevels[4] = (((iHPHit << 3) - 1) >> 1) + 5;
			alphaLevels[5] = 0;
			alphaLevels[6] = findLineEnd(messageTexts[combatTimer], alphaLevels[5], Math.min(alphaLevels[1], iHPHit));
			alphaLevels[3] = alphaLevels[4];
			boolean nofer = false;
			String s = messageTexts[combatTimer].substring(alphaLevels[5] > 0 ? lineBreaks[alphaLevels[5] - 1] + 1 : 0, lineBreaks[alphaLevels[6]]);
			if (s.indexOf(43) != -1) nofer = true;
			// Pages holding choices start two pixels taller per choice.
			if (nofer) {
				alphaLevels[3] += choiceCount << 1;
			}
			if (messageCompact) GameData.displayFlags &= ~0x100;
		}
		g.setClip(0, 0, 132, 176);
		int leninfo = 9;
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
			int jj = Math.max(6, 14);
			int y0 = alphaLevels[0] - alphaLevels[3] - jj;
			GameData.drawFrame(g, 4, y0, 132 - 9, (alphaLevels[3] << 1) + jj, 13034751, 0x000000, 0);
			g.setColor(7029234);
			g.fillRect(5, y0 + 1, 132 - 11, 13);
			g.setColor(0x000000);
			g.drawLine(4, y0 + 15 - 1, 132 - 5, y0 + 15 - 1);
			font.drawString(g, GloftLVNI.getString(messageTitleId), 66, y0 + 2 + 7 - 3, 0x11, 0x000000);
		}
		if (messageIcons[combatTimer] != null) {
			int oppoXX = 0;
			int opepX = 0;
			if (!messageCompact) {
				oppoXX = 6;
				opepX = alphaLevels[0] - 5 - alphaLevels[3] + (10 + (alphaLevels[3] << 1) - 1) + 5;
				g.setColor(8871679);
				g.fillRect(0, alphaLevels[0] - 5 + 1 - alphaLevels[3], 132, 3);
				g.fillRect(7, opepX, 0, 0);
			} else {
				oppoXX = 3 + 24;
				opepX = alphaLevels[0] - alphaLevels[3] + 1 - 5 + 7;
			}
			GameData icon = messageIcons[combatTimer];
			int anim = messageExtras[combatTimer];
			int iconX = oppoXX + 1;
			int iconY = opepX;
			if (icon != null) {
				Actor base = sprites[icon.spriteData[5]];
				// Reuse the portrait copy while the same unit is speaking
				if (focusUnit != icon) {
					focusUnit = icon;
					messageSprite = new Actor(base);
				}
				messageSprite.animation.setPalette((int) icon.spriteData[15]);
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
				messageSprite.paint(g, iconX, iconY, messageSprite.currentAnim);
				messageSprite.nextFrame();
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
				uiActors[26].paint(g, xTri, alphaLevels[0] + alphaLevels[3] - yTri, 0);
				uiActors[26].nextFrame();
			} else {
				alphaLevels[7]--;
			}
			boolean nofer = false;
			int stu = 0;
			String s = messageTexts[combatTimer].substring(alphaLevels[5] > 0 ? lineBreaks[alphaLevels[5] - 1] + 1 : 0, lineBreaks[alphaLevels[6]]);
			if (s.indexOf(43) != -1) nofer = true;
			// Choice pages get two extra pixels of line spacing; the old value is put back after
			// drawing.
			if (nofer) {
				int zzz = font.getLineSpacing();
				stu = zzz;
				zzz += 2;
				font.setLineSpacing(zzz);
			}
			if (messageCentered) {
				font.drawString(g, messageTexts[combatTimer].substring(alphaLevels[5] > 0 ? lineBreaks[alphaLevels[5] - 1] + 1 : 0, lineBreaks[alphaLevels[6]]), 66, alphaLevels[0] - alphaLevels[3] + leninfo - 4, 0x11, 1);
			} else {
				font.drawString(g, messageTexts[combatTimer].substring(alphaLevels[5] > 0 ? lineBreaks[alphaLevels[5] - 1] + 1 : 0, lineBreaks[alphaLevels[6]]), xX, alphaLevels[0] - alphaLevels[3] + leninfo - 4, 0x14, 1);
			}
			if (nofer) {
				font.setLineSpacing(stu);
			}
			if (choiceCount > 0 && selectionStart >= alphaLevels[5] && selectionStart < alphaLevels[6]) {
				// Row of the highlighted choice: its entry index plus the extra lines of every
				// earlier multi-line entry, counted from the first choice line.
				int codeows = selectionStart + messageMode;
				int zoo = font.getLineSpacing();
				zoo += 7;
				for (int i = 0; i < messageMode; i++) {
					codeows += linesPerEntry[i] - 1;
				}
				int jh = alphaLevels[0] - alphaLevels[3] - 4 + leninfo + codeows * (zoo + 2);
				g.setColor(3913727);
				g.fillRect(xX - 6, jh - 1 - 2, 132 - (xX << 1) + 12, linesPerEntry[messageMode] * zoo + 2 + (linesPerEntry[messageMode] - 1 << 1));
				for (int i = 0; i < linesPerEntry[messageMode]; i++) {
					String scx = messageTexts[combatTimer].substring(codeows + i > 0 ? lineBreaks[codeows + i - 1] + 1 : 0, lineBreaks[codeows + i]);
					font.drawString(g, scx, 66, jh + i * (zoo + 2), 0x11, 0);
				}
				// A key is consumed by zeroing its state. Up and down wrap around the choice list.
				if (keyState[1] < 0) {
					keyState[1] = 0;
					messageMode--;
					if (messageMode < 0) {
						messageMode = choiceCount - 1;
					}
				}
				if (keyState[2] < 0) {
					keyState[2] = 0;
					messageMode++;
					if (messageMode >= choiceCount) {
						messageMode = 0;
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
					GameEngine.paintScene(g, false, true);
				}
				messageTexts[combatTimer] = null;
				combatTimer = combatTimer == 7 ? 0 : combatTimer + 1;
				selectPressed = false;
				if (combatTimer == combatCount) {
					fastForward = false;
					frameDirty = true;
					return true;
				}
				alphaLevels[1] = layoutText(messageTexts[combatTimer]);
				alphaLevels[5] = 0;
				alphaLevels[6] = findLineEnd(messageTexts[combatTimer], alphaLevels[5], Math.min(alphaLevels[1], maxLineWidth));
			} else if (alphaLevels[6] < alphaLevels[1] - 1) {
				int ooo, baa;
				ooo = alphaLevels[1] - 1 - alphaLevels[6];
				baa = Math.min(ooo, maxLineWidth);
				alphaLevels[5] = alphaLevels[6] + 1;
				alphaLevels[6] = findLineEnd(messageTexts[combatTimer], alphaLevels[5], baa);
			}
		}
		return false;
	}

	/**
	 * Returns the index of the last line of a page. It moves forward at most nbpossible - 1 lines
	 * and stops early at a ';' break, e.g. start 0, nbpossible 3: ends at line 2 or at the first
	 * ';'.
	 */
	private static int findLineEnd(String chaine, int ligneDeb, int nbpossible) {
		int lignee = ligneDeb;
		nbpossible--;
		int fin = lignee + nbpossible;
		while (lignee < fin) {
			if (chaine.charAt(lineBreaks[lignee]) == ';') {
				break;
			}
			lignee++;
		}
		return lignee;
	}

	/**
	 * Fills lineBreaks with the position of every '\n' and ';', then the text length, and returns
	 * how many entries there are. maxLineWidth becomes the line count of the longest ';'-separated
	 * page. It also counts '+' choices, the lines in each, and the first choice line.
	 */
	private static int layoutText(String s) {
		maxLineWidth = 0;
		choiceCount = 0;
		selectionStart = -1;
		int linedeb = 0;
		int c = 0;
		int slen = s.length();
		int i = -1;
		do {
			i = s.indexOf("+", i + 1);
			if (i != -1) choiceCount++;
		} while (i != -1);
		if (choiceCount > 0) linesPerEntry = new int[choiceCount];
		int hasi = -1;
		for (int pos = 0; pos < slen; pos++) {
			if (s.charAt(pos) == '\n') {
				lineBreaks[c++] = (short) pos;
				linedeb++;
				if (hasi > -1 && s.charAt(pos + 1) != '+') linesPerEntry[hasi]++;
			} else if (s.charAt(pos) == ';') {
				lineBreaks[c++] = (short) pos;
				if (linedeb >= maxLineWidth) {
					maxLineWidth = linedeb + 1;
				}
				linedeb = 0;
			}
			// A choice starts at a '+' at the front of the text or right after the current
			// character.
			if (pos == 0 && s.charAt(pos) == '+' || pos < slen - 1 && s.charAt(pos + 1) == '+') {
				if (selectionStart == -1) selectionStart = c;
				hasi++;
				linesPerEntry[hasi] = 1;
			}
		}
		lineBreaks[c++] = (short) slen;
		if (linedeb >= maxLineWidth) {
			maxLineWidth = linedeb + 1;
		}
		return c;
	}

	public static void paintSelector(Graphics g, int ptx, int pty, boolean pas, int ang) {
		boolean xAle = false;
		if (screenState == 15 && screenId == 30) xAle = true;
		if (activeCode == 0) {
			if (canShowPanel()) {
				if (!xAle) {
					// For angle 105 the pointer is kept at y 51 or below, inside the area under
					// the top bar.
					if (ang == 105) if (pty < 51) pty = 51;
					g.setClip(0, 20, 132, 140);
				}
				if (!pas) {
					uiActors[21].paint(g, ptx, pty, ang);
					uiActors[21].nextFrame();
				}
				if (ang == 105) g.clipRect(ptx - 11, pty - 42, 21, 51);
				g.setClip(0, 0, 132, 176);
			}
		}
		frameDirty = true;
	}

	public static void paintOverlay(Graphics g, int ptx, int pty) {
		g.setClip(0, 20, 132, 141);
		uiActors[23].paint(g, ptx, pty, 0);
		uiActors[23].nextFrame();
	}

	private static boolean canShowPanel() {
		int s = screenId;
		// No selector on other screens unless the state is 15, nor while messages are shown
		// (fastForward) or state 16 is pending.
		if (s != 0 && s != 92 && screenState != 15) return false;
		if (fastForward) return false;
		if (nextState == 16) return false;
		return true;
	}

	static void setFocusTarget(int objectType, int offsetX, int offsetY, int selectedSlot) {
		flagArray[0] = -1;
		flagArray[1] = -1;
		// A negative type only clears the target; the cursor slot is still stored.
		if (objectType < 0) {
		} else {
			short[] entity;
			int index = GameEngine.clamp(objectType, 0, GameEngine.objectCount - 1);
			entity = GameEngine.objects[index];
			if (GameEngine.isActorObject(entity[0])) {
				flagArray[0] = (short) index;
				flagArray[1] = 1;
				Actor actor = GameEngine.actors[index];
				int[] pos = actor.getBounds();
				// Bounds are in 1/256 pixel, so (left + right) >> 9 is the centre x in pixels.
				flagArray[5] = (short) (GameEngine.viewX + (pos[2] + pos[0] >> 9) + offsetX);
				flagArray[6] = (short) (GameEngine.viewY + (pos[1] >> 8) + offsetY);
			} else if (GameEngine.isUnitObject(entity[0])) {
				GameData unit = GameEngine.getUnit(objectType);
				flagArray[0] = (short) unit.index;
				flagArray[1] = 0;
				int[] pos = {
					0,
					0
				};
				GameEngine.tileToScreen(unit.tilePos[0], unit.tilePos[1], pos);
				flagArray[5] = (short) (pos[0] + offsetX);
				// The marker sits 35 pixels above the unit's tile point.
				flagArray[6] = (short) (pos[1] - 30 - 5 + offsetY);
			} else {
				flagArray[0] = (short) index;
				flagArray[1] = 2;
				flagArray[5] = (short) (entity[2] + 7 + 7 + offsetX);
				flagArray[6] = (short) (entity[3] - 7 - 14 + offsetY);
			}
			flagArray[7] = (short) offsetX;
			flagArray[8] = (short) offsetY;
			flagArray[2] = (short) currentLevel;
			frameDirty = true;
		}
		flagArray[4] = (short) selectedSlot;
	}

	public static void setScrollSpeed(int speed, boolean accel, boolean juste) {
		if (accel) {
			int factor = 1;
			if (juste) {
				int ptfa = speed;
				if (ptfa < 0) ptfa = -ptfa;
				// An exact speed of magnitude up to 49 is multiplied by 5, a larger one by 10.
				if (ptfa <= 7 * 7) factor = 5;
				else factor = 10;
			} else {
				factor = 5;
			}
			speed *= factor;
		}
		// The scale is applied once and then reset to 64, e.g. speed 20 at scale 64 stays 20,
		// spread in steps of 20 / 7 = 2.
		int speedptf = speed * GameData.scrollScale / 64;
		GameData.scrollScale = 64;
		pendingMoney = speedptf;
		pendingStep = pendingMoney / (3 + 4);
		// Amounts under 7 would give a zero step, so the whole amount is used as one step.
		if (pendingStep == 0) pendingStep = pendingMoney;
	}

	private static void paintBlinkingText() {
		graphics.setClip(0, 132 + 12, 132, 14);
		graphics.drawImage(pauseScreen, 0, 0, 20);
		// The prompt shows for 6 of every 12 ticks, drawn one pixel down-right with style 1 under
		// the main text.
		if (blinkTicks % 12L < 6) {
			font.drawString(graphics, GloftLVNI.getString(28), 66 + 1, 151 + 1, 0x11, 1);
			font.drawString(graphics, GloftLVNI.getString(28), 66, 151, 0x11, 0);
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
}
