import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	private static int[] crcTable;
	private static int pngOffset;
	private static int pngLength;
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] idatTag = "IDAT".getBytes();
	private static byte[] chunkBuffer = new byte[4096];
	private static byte[] rawPixels = new byte[10369];
	private static byte[] packedPixels = new byte[10369];
	private static Font boldFont = Font.getFont(64, 1, 16);
	private static int tick;
	private static int levelIndex;
	private static int menuIndex;
	private static int clipW;
	private static int clipH;
	private static int cursorY2;
	private static boolean cursorVisible;
	private static boolean soundEnabled;
	private static int selectedItem;
	private static byte[] saveData;
	private static boolean dirty3;
	private static int menuCursor;
	private static String[] labels = new String[217];
	private static int screenMode = 0;
	private static boolean frameDrawn;
	private static Graphics graphics;
	private static boolean frameReady;
	private static boolean gameOver;
	private static boolean paused2;
	public static boolean debug;
	private static boolean inTutorial;
	public static Thread gameThread;
	private static GameScreen instance;
	private static Object lock = new Object();
	private static String statusText;
	private static short[] lineCommands = new short[1218];
	private static short[] lineOffsets = new short[203];
	private static short[] animTable = new short[80];
	private static int commandCount;
	private static int cameraY2;
	private static int gridOffsetX;
	private static int endIndex;
	private static int boardWidth;
	private static int boardHeight;
	private static int mapOriginX;
	private static int baseStart;
	private static int linesPerPage;
	private static int cursorX2;
	private static int abilityIndex;
	private static int baseWidth;
	private static int armor;
	private static int baseMaxWidth;
	private static String baseText;
	private static boolean baseFlag;
	private static int animFrame;
	private static int animSpeed2;
	private static int attackTimer;
	private static int layoutH;
	private static int anchorX2;
	private static int anchorY2;
	private static int boxX;
	private static int boxY;
	private static int boxW;
	private static int boxH;
	private static int barX;
	private static int barY;
	private static int bossHp;
	private static int barFrame;
	private static int pageIndex;
	private static boolean bossFight;
	private static String dialogText;
	private static int frameIndex;
	private static boolean dialogActive;
	private static int fadeStep;
	private static int fadeLevel;
	private static int flashTimer;
	private static int charCycleIndex;
	private static byte[] bitmapPixels;
	private static byte[] charTable;
	private static boolean finished2;
	private static int animStep;
	private static int elapsedSeconds;
	private static int lastFps;
	private static byte[] aiPlanRecords;
	private static byte[] aiOrder;
	private static int aiIndex;
	private static int currentTimeStep;
	private static int bitBuffer;
	private static int bitCount;
	private static int blockRemaining;
	private static int damageDealt;
	private static boolean hintShown;
	private static int cellY;
	private static int cellValue;
	private static boolean vibrate;
	private static short[] attributeValues;
	private static int counterK;
	private static int[] choiceValues;
	private static int bitValue;
	private static int lineHeight;

	// Lays the text out into word, style and image commands plus line offsets.
	private static void setText(int originX, int font, String text, int width, int maxWidth, boolean restoreLast, boolean layoutOnly) {
		// Each word becomes six shorts in lineCommands (start, length, x, y, width, height), a
		// negative short is a one-slot font or colour tag, and each image is four shorts in
		// animTable (id, x, y, height). bossFight stays false until layout ends, so drawLines
		// draws nothing from half-built tables.
		pageIndex = 0;
		endIndex = 0;
		int lastPaintTime = (int)System.currentTimeMillis();
		bossFight = false;
		// restoreLast keeps this call's arguments in the base fields.
		if(restoreLast) {
			baseStart = originX;
			baseWidth = font;
			armor = width;
			baseMaxWidth = maxWidth;
			baseText = text;
			baseFlag = layoutOnly;
		}
		mapOriginX = originX;
		statusText = null;
		statusText = text;
		boardWidth = maxWidth;
		commandCount = 0;
		gridOffsetX = 0;
		bossHp = 0;
		int cmdCount = 0;
		int pos = 0;
		int segX = 0;
		int lineY = 0;
		int fontHeight = getFontHeight(font);
		int spaceWidth = textWidth(font, " ");
		int rowHeight = 0;
		// layoutOnly starts the text centred (align 2).
		int align = layoutOnly ? 2 : 0;
		lineOffsets[0] = 0;
		int lineCount = 1;
		int curX = 0;
		int rightEdge = width;
		int animCount = 0;
		int leftEdge = 0;
		int baseRight = width;
		int breakY = -1;
		int animStart = 0;
		int animEnd = 0;
		int lastWidth = 0;
		int adjustIdx1 = 0;
		int alignChange = 0;
		int adjustIdx2 = 0;
		int lineStartX = 0;
		int lineEndX = 0;
		int nextAlign = align;
		int length = text.length();
		while(pos < length) {
			// Long layouts repaint at most every 250 ms unless the game is over and paused; dirty3
			// stays set until layout ends.
			if((!gameOver || !paused2 && gameOver) && (int)(System.currentTimeMillis() - (long)lastPaintTime) > 250) {
				dirty3 = true;
				refreshScreen();
				lastPaintTime = (int)System.currentTimeMillis();
			}
			char charAt = text.charAt(pos);
			pos++;
			int breakLine = 0;
			int forceBreak = 0;
			switch (charAt) {
			case '\n': // break line
				if(lineY < breakY - rowHeight) {
					lineY = breakY - rowHeight;
				}
				breakY = -1;
				breakLine = 1;
				forceBreak = 1;
				break;

			default:
				// find start of word
				pos--;
				int wordStart = pos;
				int lastBreak = -1;
				int avail = rightEdge - curX;
				int breakAtSpace = 0;
				int limit = baseRight - leftEdge;
				for(;;pos++) {
					if(pos > length) {
						break;
					}
					int ch;
					if(pos == length) {
						ch = -1;
					} else {
						ch = text.charAt(pos);
					}
					// A word ends at a space, newline, tab, any code from 19 to 28, or the end of
					// text (ch -1).
					if(ch == 32 || ch == 10 || ch == 9 || ch >= 19 && ch <= 28 || ch == -1) {
						int wordWidth = textWidth(font, text.substring(wordStart, pos));
						if(wordWidth > avail) {
							// An earlier break point fits, so back up to it and leave this word
							// for the next line.
							if(lastBreak >= 0) { // more than one word in this pile
								pos = lastBreak;
								if(ch == 32 && wordWidth - lastWidth < limit) {
									breakAtSpace = 1;
								}
								break;
							}
							if(avail < limit && wordWidth < limit) {
								// too long to fit in rest of current line, but'll fit on a new line
								pos = wordStart;
								breakLine = 1;
								break;
							}
							// The word is wider than a whole line, so it grows one character at a
							// time until it no longer fits, then steps back one character.
							pos = wordStart + 1;
							int partWidth;
							int lastPartWidth = partWidth = textWidth(font, text.substring(wordStart, pos));
							for(; partWidth < avail; partWidth = textWidth(font, text.substring(wordStart, pos))) {
								lastPartWidth = partWidth;
								pos++;
							}
							lastWidth = lastPartWidth;
							if(wordStart == --pos) { // can't fit a character!?
								if(partWidth < limit) {
									// too long to fit in rest of current line, but'll fit on a new line
									breakLine = 1;
									break;
								} else {
									// Not even one character fits and a fresh line would not help,
									// so one character is taken anyway to keep moving forward.
									pos++;
									lastWidth = textWidth(font, text.substring(wordStart, pos));
									break;
								}
							} else {
								break;
							}
						}
						lastBreak = pos;
						lastWidth = wordWidth;
						// Before a newline, tag or the end, trailing spaces are dropped so they do
						// not count towards the width.
						if(ch != ' ') {
							do {
								if(text.charAt(pos - 1) != ' ') {
									break;
								}
								pos--;
							} while(true);
							int trimmedWidth = 0;
							if(pos > wordStart) {
								trimmedWidth = textWidth(font, text.substring(wordStart, pos));
							}
							lastWidth = trimmedWidth;
							break;
						}
					}
				}

				if(breakLine == 0) {
					segX = curX;
					lineEndX = curX += lastWidth;
					lineCommands[cmdCount++] = (short)wordStart;
					lineCommands[cmdCount++] = (short)(pos - wordStart);
					lineCommands[cmdCount++] = (short)segX;
					lineCommands[cmdCount++] = (short)lineY;
					lineCommands[cmdCount++] = (short)lastWidth;
					lineCommands[cmdCount++] = (short)fontHeight;
					if(breakAtSpace != 0) {
						breakLine = 1;
					}
					if(rowHeight < fontHeight) {
						rowHeight = fontHeight;
					}
				}
				break;

			case 19: // font tag
			case 25: // inline image
			case 27: // colour tag
			case 28: // block image
				int cmdStart = pos - 1;
				int value = 0;
				// The tag id is decimal digits ending in ':', so "12:" gives 12; the ':' must be
				// present.
				for(; text.charAt(pos) != ':'; pos++) {
					value = value * 10 + (text.charAt(pos) - 48);
				}

				pos++;
				if(charAt == 25 || charAt == 28) {
					int packed;
					// getHudValue packs width in the upper 16 bits and height in the lower 16.
					int cmdWidth = (packed = getHudValue(value)) >> 16 & 0xFFFF;
					int cmdHeight = packed & 0xFFFF;
					if(charAt == 28) { // block image
						// A block image may only start a line; anywhere else the line is broken
						// and the tag is read again from cmdStart.
						if(curX == 0) {
							switch(align) {
							case 0:
								segX = 0;
								// For a left image, the following lines start right of the image
								// until breakY.
								leftEdge = cmdWidth;
								curX = cmdWidth;
								break;

							case 1:
								segX = width - cmdWidth;
								baseRight = segX;
								rightEdge = segX;
								break;

							case 2:
								segX = (width - cmdWidth) / 2;
								rowHeight = cmdHeight;
								breakLine = 1;
								forceBreak = 1;
								// A centred image takes whole rows, so one extra line offset is
								// added per font height it spans; a 40 px image with a 16 px font
								// adds offsets at +16 and +32.
								for(int tab = fontHeight; tab < cmdHeight; tab += fontHeight) {
									lineOffsets[lineCount] = (short)(lineY + tab);
									lineCount++;
								}

								break;
							}
							lineStartX = curX;
							// Lines above breakY, 2 px below the image, keep the narrowed edges.
							breakY = lineY + cmdHeight + 2;
							animTable[animCount++] = (short)value;
							animTable[animCount++] = (short)segX;
							animTable[animCount++] = (short)lineY;
							animTable[animCount++] = (short)cmdHeight;
							animStart = animCount;
							animEnd = animCount;
						} else {
							breakLine = 1;
							forceBreak = 1;
							pos = cmdStart;
						}
					} else { // inline image
						segX = curX;
						// An inline image that overflows moves to the next line, unless it is
						// wider than the full width, in which case it is placed anyway.
						if((curX += cmdWidth) > rightEdge && width >= cmdWidth) {
							breakLine = 1;
							pos = cmdStart;
						} else {
							animTable[animCount++] = (short)value;
							animTable[animCount++] = (short)segX;
							animTable[animCount++] = (short)lineY;
							animTable[animCount++] = (short)cmdHeight;
							if(rowHeight < cmdHeight) {
								rowHeight = cmdHeight;
							}
							lineEndX = curX;
							if(pos == length) {
								breakLine = 1;
							}
						}
					}
				} else {
					if(charAt == 19) { // font tag
						// Font tags are stored as -(id+1) and colour tags as -(id+1+16383);
						// drawLines tells them apart by whether the decoded id is below 16383.
						lineCommands[cmdCount++] = (short)-(value + 1);
						font = 1024;
						spaceWidth = textWidth(1024, " ");
						fontHeight = getFontHeight(1024);
						if(curX == lineStartX) {
							rowHeight = fontHeight;
						}
					} else { // colour tag
						lineCommands[cmdCount++] = (short)-((value + 1) + 16383);
					}
				}
				break;

			case 20: // left
			case 21: // right
			case 22: // centre
				alignChange = 1;
				// Codes 20, 21 and 22 give align 0 (left), 1 (right) and 2 (centre).
				nextAlign = charAt - 20;
				if(layoutOnly && align == 1 && nextAlign == 0 && curX > lineStartX) {
					breakLine = 1;
				}
				if(align == 2 && nextAlign != 2 && curX > lineStartX) {
					breakLine = 1;
				}
				break;

			case 32: // space
				if(curX > lineStartX) {
					curX += spaceWidth;
				}
				for(; pos < length && text.charAt(pos) == ' '; pos++) {
					;
				}
				break;
			}
			if(pos == length) {
				breakLine = 1;
			}
			if(alignChange != 0 || breakLine != 0) {
				if(bossHp < curX) {
					bossHp = curX;
				}
				if(align != 0) {
					// Right alignment shifts the line by all the spare width, centring by half
					// rounded up; 7 px spare shifts 4.
					int shift = rightEdge - lineEndX;
					if(align == 2) {
						shift = (shift + 1) / 2;
					}
					// adjustIdx2 steps six over a word and one over a tag, so it must stay on a
					// command boundary.
					while(adjustIdx2 < cmdCount) {
						if(lineCommands[adjustIdx2] >= 0) {
							lineCommands[adjustIdx2 + 2] += shift;
							adjustIdx2 += 6;
						} else {
							adjustIdx2++;
						}
					}
					for(; animEnd < animCount; animEnd += 4) {
						animTable[animEnd + 1] += shift;
					}

					if(align == 1) {
						bossHp = rightEdge;
						curX = lineStartX;
						rightEdge = lineStartX + shift;
					} else if(nextAlign == 1) {
						curX = lineEndX;
					} else {
						curX = lineStartX;
						rightEdge -= lineEndX;
					}
				} else {
					adjustIdx2 = cmdCount;
					animEnd = animCount;
				}
				lineStartX = curX;
				alignChange = 0;
				align = nextAlign;
			}
			if(breakLine != 0) {
				for(; adjustIdx1 < cmdCount; adjustIdx1++) {
					if(lineCommands[adjustIdx1] >= 0) {
						// Each item is centred vertically in its row; a 14 px word in a 20 px row
						// moves down 3.
						lineCommands[adjustIdx1 + 3] += (rowHeight - lineCommands[adjustIdx1 + 5]) / 2;
						adjustIdx1 += 5;
					}
				}

				for(; animStart < animCount; animStart += 4) {
					animTable[animStart + 2] += (rowHeight - animTable[animStart + 3]) / 2;
				}

				lineY += rowHeight;
				rowHeight = fontHeight;
				// Once below a block image, the full width comes back.
				if(lineY > breakY) {
					curX = 0;
					rightEdge = width;
					leftEdge = 0;
					baseRight = width;
				} else {
					curX = leftEdge;
					rightEdge = baseRight;
				}
				lineStartX = curX;
				lineEndX = curX;
				lineOffsets[lineCount] = (short)lineY;
				lineCount++;
			}
		}
		// Adds lines so the text height covers a block image that reaches past the last line.
		while(lineY <= breakY) {
			lineY += fontHeight;
			lineOffsets[lineCount] = (short)lineY;
			lineCount++;
		}
		boardHeight = lineY;
		commandCount = cmdCount;
		cameraY2 = animCount;
		endIndex = lineCount;
		// Walks back from the last line to the last start line from which the rest still fits in
		// maxWidth pixels of height; this bounds scrolling.
		while(lineCount > 1) {
			lineCount--;
			if(lineOffsets[endIndex - 1] - lineOffsets[lineCount - 1] > maxWidth) {
				lineCount++;
				break;
			}
		}
		gridOffsetX = lineCount;
		bossFight = true;
		dirty3 = false;
	}

	private static void drawLines(int font, int baseX, int baseY, int lineIdx) {
		if(!bossFight) {
			return;
		}
		int color = graphics.getColor();
		int defaultFont = font;
		int cmdIndex = 0;
		short lineOffset = lineOffsets[lineIdx];
		// Tags above the view are still applied, so font and colour are right at the first visible
		// word.
		while(cmdIndex < commandCount) {
			if(lineCommands[cmdIndex] >= 0) {
				int relY;
				if((relY = lineCommands[cmdIndex + 3] - lineOffset) >= 0 && relY <= boardWidth - lineCommands[cmdIndex + 5]) {
					int drawY = relY + baseY;
					int drawX = baseX + lineCommands[cmdIndex + 2];
					short start = lineCommands[cmdIndex];
					drawText(font, statusText.substring(start, start + lineCommands[cmdIndex + 1]), drawX, drawY, 20);
				} else if(relY >= 0) {
					// Words are in y order, so the first word below the view ends the loop.
					break;
				}
				cmdIndex += 6;
				continue;
			}
			int colorCode;
			if((colorCode = -lineCommands[cmdIndex] - 1) < 16383) {
				// Font id 0 restores the caller's font; any other id selects font 1024.
				font = colorCode == 0 ? defaultFont : 1024;
			} else {
				colorCode -= 16383;
				Graphics gfx = graphics;
				int newColor;
				// Colour id 0 restores the colour in effect when drawing began, which is also set
				// again at the end.
				if(colorCode == 0) {
					newColor = color;
				} else
				switch(colorCode) {
				case 2:
					newColor = 8108741;
					break;

				case 3:
					newColor = 13925550;
					break;

				default:
					newColor = animStep > 0 && peekStack(0) == 0 ? getFlag(228, bitValue) == 0 ? 8421504 : 16771584 : 11329512;
					break;
				}
				gfx.setColor(newColor);
			}
			cmdIndex++;
		}
		for(int entry = 0; entry < cameraY2; entry += 4) {
			int relY2;
			if((relY2 = animTable[entry + 2] - lineOffset) < -animTable[entry + 3] || relY2 >= boardWidth) {
				if(relY2 >= 0) {
					break;
				}
			} else {
				int entryX = baseX + animTable[entry + 1];
				short entryType = animTable[entry];
				int entryY = relY2 + baseY;
				int itemX = entryX;
				short itemType = entryType;
				int savedLevel = levelIndex;
				int savedMenu = menuIndex;
				int savedClipW = clipW;
				int savedClipH = clipH;
				// Each image item is clipped 3 px inside the box, and the previous clip is
				// restored afterwards.
				setClipRect(boxX + 3, boxY + 3, boxW - 6, boxH - 6);
				graphics.setColor(13925550);
				if(itemType == 10) {
					// The product is shifted right 14 bits, so the tick acts as a fraction of
					// 16384; 8192 × 100 >> 14 = 50.
					drawText(1024, formatNumber(getSoundTick(537919488) * blockRemaining >> 14), itemX + lineHeight, entryY, 24);
				} else if(itemType == 11) {
					drawText(1024, formatNumber(getSoundTick(538968064) * damageDealt >> 14), itemX + lineHeight, entryY, 24);
				} else if(itemType == 13) {
					drawText(1024, formatNumber(getSoundTick(541065216) * (blockRemaining + damageDealt) >> 14), itemX + lineHeight, entryY, 24);
				} else if(itemType == 1) {
					int sound = getSoundTick(537919488);
					int aiCount = aiIndex;
					int bits = bitBuffer;
					int bitsLeft = bitCount;
					int cellW = 6;
					int cellH = 34;
					int gap = 24;
					int bitsValue = bitsLeft;
					int bitsBuf = bits;
					int count2 = aiCount;
					int sound2 = sound;
					int startY = entryY;
					int flag = 1;
					int endY = startY;
					if(count2 > 0) {
						int total = sound2 * count2 >> 14;
						// Cells span at most 80% of the box width; boxW 200 gives 160.
						int spacing = (boxW << 3) / 10;
						int step = 0;
						if(count2 > 0) {
							// A cell is 24 px wide, and 54 when the row splits into two groups;
							// the step is capped at 12, so later cells overlap.
							int firstCell = 24;
							int restCount = count2 - 1;
							if(count2 > 1) {
								if(bitsBuf > 0 && bitsBuf < count2) {
									firstCell = 54;
									restCount--;
								}
								if(restCount > 0) {
									step = min((spacing - firstCell) / restCount, 12);
								}
							}
							spacing = firstCell + restCount * step;
						}
						// Pass 0 draws entries whose bit in bitCount is clear and pass 1 those
						// whose bit is set, as a right-hand group framed by drawGrid. total counts
						// down across both passes, so only the first total entries are drawn.
						for(int pass = 0; pass < 2; pass++) {
							int x0 = boxX + (boxW - spacing >> 1);
							if(pass == 1) {
								if(bitsBuf == 0) {
									continue;
								}
								x0 += spacing - 24 - (bitsBuf - 1) * step;
							}
							int x = x0;
							int rowY = startY + 17;
							for(int idx = 0; idx < count2; idx++) {
								int bitSet = 0;
								if((bitsValue & 1 << idx) != 0) {
									bitSet = 1;
								}
								int flagVal = bitSet;
								if((pass != 0 || flagVal != 0) && (pass != 1 || flagVal == 0)) {
									continue;
								}
								if(total-- > 0) {
									int cy = rowY;
									int cx = x;
									int bitIdx = idx;
									int enabled = 1;
									short icon = -1;
									if(enabled == 1) {
										byte typeByte = aiOrder[bitIdx];
										byte packedByte;
										int attrIdx;
										if((attrIdx = findAttribute(packedByte = aiPlanRecords[typeByte * 19], 22)) != -1) {
											icon = attributeValues[attrIdx + 1];
										}
									}
									if(icon != -1) {
										drawFrame(icon, cx, cy, 6, 0);
									}
								}
								x += step;
							}

							if(pass == 1) {
								drawGrid(4, x0, startY, x - step + 24 - x0, 34);
							}
						}

						endY = startY + 34;
					}
					int textY = entryY + (endY - startY);
					// The shown count never exceeds aiIndex less bitBuffer.
					int shown = min(sound * aiIndex >> 14, aiIndex - bitBuffer);
					String params[] = {
					new StringBuffer().append(shown).toString(), new StringBuffer().append(aiIndex).toString()
					};
					drawText(1024, replacePlaceholders(labels[64], params), itemX, textY, 20);
				} else if(itemType == 20) {
					drawText(1024, formatNumber(choiceValues[0]), itemX + lineHeight, entryY, 24);
				} else if(itemType == 21) {
					drawText(1024, formatNumber(blockRemaining + damageDealt), itemX + lineHeight, entryY, 24);
				} else if(itemType == 22) {
					drawText(1024, formatNumber(choiceValues[1]), itemX + lineHeight, entryY, 24);
				} else if(itemType == 50) {
					int fps = lastFps;
					drawText(1024, formatNumber(getWord(counterK, fps, 0)), itemX + lineHeight, entryY, 24);
				} else if(itemType == 91) {
					int slot;
					int ix;
					int iy;
					if((slot = getSlotIndex(cellY)) != -1) {
						int pos = getPackedPosition(slot);
						int size = getCellSize(slot);
						ix = itemX - (size >> 16) + (pos >> 16 >> 1);
						int ty = entryY - (short)size + (short)pos;
						short offset = 0;
						if(cellY == 7) {
							offset = (short)size;
						}
						short offset2 = offset;
						iy = ty + offset2;
					} else {
						ix = itemX;
						iy = entryY + 84;
					}
					drawSlot(ix, iy, cellY, cellValue, 1);
				} else if(itemType == 90) {
					int cellWidth = getFrameWidth(29);
					// As many cells as fit in 80% of the box width, centred on itemX.
					int cellCount2 = (boxW << 3) / 10 / cellWidth;
					int cellX = itemX - cellCount2 * cellWidth / 2;
					for(int j = 0; j < cellCount2; j++) {
						drawFrame(29, cellX, entryY, 20, 0);
						cellX += cellWidth;
					}

				} else if(itemType == 3) {
					drawText(1024, formatTime(elapsedSeconds, true), itemX + lineHeight, entryY, 24);
				} else if(itemType == 4) {
					drawText(1024, (new StringBuffer()).append(currentTimeStep).toString(), itemX + lineHeight, entryY, 24);
				} else if(itemType == 5) {
					drawText(1024, formatTime(getIntAt(258), true), itemX + lineHeight, entryY, 24);
				} else if(itemType == 6) {
					graphics.setColor(13925550);
					String text = dialogText;
					drawText(1024, text, 120, entryY, 17);
					if(cursorVisible) {
						graphics.setColor(11329512);
						drawText(1024, "_", 120 + textWidth(1024, text) / 2, entryY, 20);
					}
				}
				setClipRect(savedLevel, savedMenu, savedClipW, savedClipH);
			}
		}

		graphics.setColor(color);
	}

	private static void layoutText(int style, String text, int windowX, int windowY, int windowWidth, int windowHeight, int hPad, int vPad, int justify, boolean layoutOnly) {
		// The inner area is the window less padding on both sides; the text gets 2 px less than
		// the inner width.
		int innerH = windowHeight - (vPad << 1);
		int innerW = windowWidth - (hPad << 1);
		String text2 = text;
		int font2 = style;
		setText(-1, font2, text2, innerW - 2, innerH, layoutOnly, true);
		if((linesPerPage = innerH / getFontHeight(font2)) < 1) {
			linesPerPage = 1;
		}
		cursorX2 = 1;
		// Counts pages: a new page starts at the previous line whenever a line ends a full view
		// height past the current page start. pageIndex is only scratch here and is reset below.
		for(int lineIdx = 1; lineIdx < endIndex; lineIdx++) {
			if(lineOffsets[lineIdx] - lineOffsets[pageIndex] >= boardWidth) {
				pageIndex = lineIdx - 1;
				cursorX2++;
			}
		}

		// Last page index that handleNavKey allows.
		abilityIndex = gridOffsetX - 1;
		boxX = windowX + hPad;
		boxY = windowY + vPad;
		boxW = windowWidth - (hPad << 1);
		boxH = windowHeight - (vPad << 1);
		barX = boxX;
		barY = boxY;
		int textH;
		// Text shorter than the box is centred vertically.
		if((textH = boardHeight) < boxH) {
			barY += boxH - textH >> 1;
		}
		// Bits 4 and 8 fit the box height to single-page text (both: centred, 4: bottom, 8: top).
		// Bits 1 and 2 trim the spare width beside the widest line (both: all of it, centred; 1:
		// half, keeping the right edge; 2: half, keeping the left edge).
		if(justify != 0) {
			if(cursorX2 == 1) {
				int spareH = windowHeight - (vPad << 1) - textH;
				if((justify & 4) != 0 && (justify & 8) != 0) {
					boxY += spareH >> 1;
					boxH -= spareH;
				} else if((justify & 4) != 0) {
					boxY = barY = boxY + boxH - textH;
					boxH = textH;
				} else if((justify & 8) != 0) {
					barY = boxY;
					boxH = textH;
				}
			}
			int spareW = windowWidth - (hPad << 1) - bossHp;
			if((justify & 1) != 0 && (justify & 2) != 0) {
				boxX += spareW >> 1;
				boxW -= spareW;
			} else if((justify & 1) != 0) {
				boxX += spareW >> 1;
				boxW -= spareW >> 1;
			} else if((justify & 2) != 0) {
				boxW -= spareW >> 1;
			}
		}
		// Padding is added back, so the box fields describe the outer frame.
		boxX -= hPad;
		boxY -= vPad;
		boxW += hPad << 1;
		boxH += vPad << 1;
		barFrame = style;
		pageIndex = 0;
		// A copy of the geometry is kept for layoutOnly layouts.
		if(layoutOnly) {
			animFrame = boxX;
			animSpeed2 = boxY;
			attackTimer = boxW;
			layoutH = boxH;
			anchorX2 = barX;
			anchorY2 = barY;
		}
	}

	private static boolean handleNavKey(int key) {
		// Key 2 moves forward and key 4 back; false means the move was clamped at the last or
		// first page; any other key returns true.
		if(key == 2 && ++pageIndex > abilityIndex) {
			pageIndex = abilityIndex;
			return false;
		}
		if(key == 4 && --pageIndex < 0) {
			pageIndex = 0;
			return false;
		} else {
			return true;
		}
	}

	private static void moveTo(int newX, int newY) {
		// Moves the text origin and shifts the box by the same amount so they stay aligned.
		int dx = newX - barX;
		int dy = newY - barY;
		barX = newX;
		barY = newY;
		boxX += dx;
		boxY += dy;
	}

	private static String runDialog(String title, String initialText, int width, int height) {
		// Runs a blocking input loop on the calling thread until finished2 is set or gameThread is
		// cleared, then returns the edited text. paused2 is cleared for the loop and restored
		// after.
		frameIndex = 29;
		charTable = readChunk(0, 0, 51, (byte[])null);
		bitmapPixels = readChunk(0, 51, 11, (byte[])null);
		fadeStep = 8;
		if(initialText == null) {
			dialogText = "";
		} else {
			dialogText = initialText;
		}
		charCycleIndex = 0;
		dialogActive = true;
		finished2 = false;
		fadeLevel = -1;
		flashTimer = cursorY2;
		boolean wasPaused = paused2;
		paused2 = false;
		resetKeys();
		inTutorial = true;
		while(!finished2 && gameThread != null) {
			// While debug is set, the loop idles in 100 ms sleeps but still exits if gameThread is
			// cleared.
			while(debug) {
				try {
					Thread.sleep(100L);
				}
				catch(Exception ignored) { }
				if(gameThread == null) {
					break;
				}
			}
			updateTimer();
			processKeys();
			if(gameThread == null) {
				break;
			}
			instance.requestRepaint();
			// Yields until frameReady is set and frameDrawn stays clear through a yield.
			do {
				frameDrawn = false;
				try {
					Thread.yield();
				}
				catch(Exception ignored) { }
			} while(!frameReady || frameDrawn);
			// inTutorial holds only for the first pass.
			inTutorial = false;
		}
		// The tables loaded for the dialog are released on exit.
		charTable = null;
		bitmapPixels = null;
		dialogActive = false;
		paused2 = wasPaused;
		return dialogText;
	}

}
