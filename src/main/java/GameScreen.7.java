import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
	private static int[]				rgbData;
	private static int					bitBuffer;
	private static int					bitCount;
	private static byte[]				idatTag			= "IDAT".getBytes();				// "IDAT"
	private static byte[]				inflateBuffer	= new byte[4096];					// decode
	private static byte[]				imageBufferA	= new byte[10369];
	private static int					bufferPos;
	private static byte[]				imageBuffer		= new byte[10369];
	private static int					readOffset;
	private static int					chunkLength;
	private static int					chunkType;
	private static int					bitPos;
	private static int					windowPos;
	private static int					copyLength;
	private static int					copyDistance;
	private static int					literalCount;
	private static int					outputPos;
	private static byte[]				dataBuffer;
	private static boolean				dataLoaded;
	private static String[]				labels			= new String[217];					// string list
	private static int[]				itemIndices		= new int[20];
	private static boolean[]			keyDown			= new boolean[110];					// key down states
	private static Graphics				graphics;											// graphics object
	private static boolean				exitRequested	= false;
	private static ByteArrayOutputStream	byteStream;
	private static boolean				paused;
	private static boolean				redrawNeeded;
	private static boolean				saveNeeded;
	public static Thread				gameThread;											// game thread
	private static boolean				soundOn;
	private static int[]				choiceStates	= new int[5];						// choice state
	private static int					menuIndex;
	private static String				statusText;											// status text
	private static int					redrawCount;
	private static int					animFrame;
	private static int					animStep;
	private static int					animSpeed;
	private static int[]				gridValues;											// groups of 3: current, target, rate << 16 | limit
	private static boolean				autoPlay;
	private static int[]				linkBuffer;											// 50 timed nodes of 8 ints each
	private static long					elapsedMillis;										// play time
	private static int					timelineClock;
	private static int					freeLinkHead;
	private static int					activeLinkHead;
	private static int[]				unitTable;											// unit table, 47 ints per unit
	private static int[]				itemTable;											// 6 ints per item
	private static int					focusX;
	private static int					focusY;
	private static int					difficulty;
	private static int					score;
	private static String				message;
	private static int[]				markers;											// 30 markers of 3 ints
	private static int[]				mergedRect;
	private static int[]				otherRect;
	private static int[]				cameraPos;
	private static int[]				anchorScaled;
	private static int[]				anchor;
	private static int[]				anchorTarget;
	private static int[]				bannerPos;
	private static int					scrollX;
	private static int					scrollY;
	private static boolean				focusVisible;
	private static int					bossActive;											// boss active flag
	private static boolean				bonusActive2;										// bonus active flag - 2
	private static boolean				allCleared;
	private static int					cursorTarget;
	private static int					cursorX;
	private static int[]				actorData;											// actor data
	private static int					markerMode;
	private static int					scoreMode;
	private static boolean[]			flags;												// table index
	private static short[]				sineTable;

	private static void drawRleSprite(byte[] buffer, int index, int anchorX, int anchorY, int setting, boolean skip)
	{
		// The buffer starts with 2-byte big-endian offsets; a sprite spans from its offset to the
		// next, so the table needs an entry past the last sprite.
		int i = 65535 & (buffer[index << 1] & 255) << 8 | buffer[(index << 1) + 1] & 255;
		int next = 65535 & (buffer[(1 + index) << 1] & 255) << 8 | buffer[((1 + index) << 1) + 1] & 255;
		// Each sprite begins with a 16-bit width and height.
		int x = buffer[i] << 8 & 65280 | buffer[i + 1] & 255;
		int y = buffer[2 + i] << 8 & 65280 | buffer[i + 3] & 255;
		boolean offset = true;

		// Masks match the Graphics anchor bits: 1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM; LEFT and
		// TOP leave the anchor unchanged.
		if (1 == (setting & 13))
		{
			anchorX -= x / 2;
		}
		else if (8 == (setting & 13))
		{
			anchorX -= x;
		}

		if (2 == (setting & 50))
		{
			anchorY -= y / 2;
		}
		else if (32 == (setting & 50))
		{
			anchorY -= y;
		}

		i += 4;
		int j = 0;

		// runs alternate between transparent and drawn, starting with transparent
		while (i < next)
		{
			int run = buffer[i] & 255;
			i++;

			// 255 escapes to a 16-bit run length in the next two bytes.
			if (255 == run)
			{
				run = buffer[i] << 8 & 65280 | buffer[i + 1] & 255;
				i += 2;
			}

			while (run > 0)
			{
				// Runs wrap across rows: a run is cut at the row end and continues on the next
				// line.
				final int stepLen = min(run, x - j);

				if (false == offset)
				{
					drawHLine(anchorX + j, anchorY, anchorX + j + stepLen);
				}

				run -= stepLen;
				j += stepLen;

				if (j >= x)
				{
					j = 0;
					anchorY++;
				}
			}

			offset = !offset;
		}
	}

	private static void initPaletteTables()
	{
		int row = 0;

		for (int i = 0; i < 21; i += 3)
		{
			int rate = 512;
			int limit = 2048;

			// The second group gets twice the rate and limit.
			if (row == 1)
			{
				rate = 1024;
				limit = 4096;
			}

			row++;

			// Packs rate in the high half and limit in the low half; updateSprites reads the limit
			// back as a signed short, so it must stay below 32768.
			gridValues[i + 2] = rate << 16 & ~0xffff | limit & 65535;
			gridValues[i + 1] = 0;
		}

		// 16384 is 1.0 in the 14-bit fixed point used here; only group 0 gets a nonzero target.
		gridValues[1] = 4096 * 4;

		// Forcing snaps every current value to its target, so nothing animates out of the initial
		// state.
		updateSprites(true);
	}

	private static void updateSprites(boolean force)
	{
		for (int i = 0; i < 21; i += 3)
		{
			if (force)
			{
				gridValues[i] = gridValues[1 + i];
			}
			else
			{
				gridValues[i] = stepToward(gridValues[i], gridValues[1 + i], gridValues[2 + i] >> 16, (short) gridValues[2 + i]);
			}
		}

		if (!force && 0 < animStep)
		{
			final int actionId = peekStack(0);

			if (4 == bossActive)
			{
				if (23 == actionId || 24 == actionId)
				{
					for (int i = 0; i < 10; i++)
					{
						actorData[i + 36] = stepToward(actorData[i + 36], actorData[i + 46], 4096, 8192);
					}

					for (int i = 0; i < 2; i++)
					{
						actorData[i + 22] = stepToward(actorData[i + 22], actorData[i + 24], 4096, 8192);
					}
				}
			}
			else if (5 == bossActive)
			{
				// cursorTarget is in whole units; << 14 brings it to the fixed-point scale of
				// cursorX.
				final int temp = (cursorTarget << 14) - cursorX;

				cursorX = stepToward(cursorX, cursorTarget << 14, getFontRules(temp) < 16384 ? 0 : 2048, 2048);
			}
			else if (6 == bossActive && bonusActive2)
			{
				for (int i = 0; i < 2; i++)
				{
					actorData[i + 31] = stepToward(actorData[i + 31], actorData[i + 33], 0 == i ? 8192 : 2048, 8192);
				}
			}

			if (21 == actionId)
			{
				for (int i = 0; i < 8; i++)
				{
					actorData[i] = stepToward(actorData[i], actorData[i + 8], 2048, 8192);
				}
			}

			if (null != anchor)
			{
				moveTowardPoint(anchorScaled, cameraPos[0], cameraPos[1], 1092, 30720);

				anchor[0] = anchorScaled[0] >> 14;
				anchor[1] = anchorScaled[1] >> 14;
			}

			if (flags[1])
			{
				final int temp = packPoint(focusX, focusY);

				moveTowardPoint(anchorTarget, temp >> 16, (short) temp, 1638, 61440);
			}

			if (2 <= difficulty && 5 >= difficulty)
			{
				// 1645 is 35 units of 47 ints.
				for (int i = 0; i < 1645; i += 47)
				{
					if (0 != unitTable[i] && 1 == unitTable[i + 1] && (unitTable[i + 6] != unitTable[i + 8] || unitTable[i + 7] != unitTable[i + 9]))
					{
						int newSpeedX = unitTable[i + 8] - unitTable[i + 6];
						int newSpeedY = unitTable[i + 9] - unitTable[i + 7];

						int absSpeedX = getFontRules(newSpeedX);
						int absSpeedY = getFontRules(newSpeedY);

						int speedFactor;

						// Once the step factor reaches 16384 the unit is close enough and snaps to
						// its target.
						if (absSpeedX <= 0 && absSpeedY <= 0 || (speedFactor = 8192 + divFixed(8192, absSpeedX > absSpeedY ? absSpeedX : absSpeedY)) >= 16384)
						{
							unitTable[i + 6] = unitTable[i + 8];
							unitTable[i + 7] = unitTable[i + 9];
						}
						else
						{
							unitTable[i + 6] += mulFixed(speedFactor, newSpeedX);
							unitTable[i + 7] += mulFixed(speedFactor, newSpeedY);
						}

						unitTable[i + 5] = pixelColor(unitTable[i + 6], unitTable[i + 7]);

						if (unitTable[i + 6] == unitTable[i + 8] && unitTable[i + 7] == unitTable[i + 9] && -1 == unitTable[i + 16])
						{
							setPageState(1 + i / 47, 3);// move complete
						}

						// Stays set while any unit is still moving.
						autoPlay = true;
					}
				}
			}
		}
	}

	private static void resetLinks()
	{
		elapsedMillis = 0L;
		timelineClock = 0;
		fill(linkBuffer, 0);
		freeLinkHead = 0;

		// chain every node into the free list
		for (int i = 0; i < 400; i += 8)
		{
			// Each node chains to the next by offset in slot 7; the last, at 392, ends the free
			// list with -1.
			linkBuffer[i + 7] = i == 392 ? -1 : i + 8;
		}

		activeLinkHead = -1;
	}

	private static int allocLink(int type, int order)
	{
		// A non-positive order is replaced by randomRange(0, 33).
		if (order <= 0)
		{
			order = randomRange(0, 33);
		}

		int node;

		if ((node = freeLinkHead) != -1)
		{
			for (int i = 0; i < 7; i++)
			{
				linkBuffer[node + i] = 0;
			}

			freeLinkHead = linkBuffer[node + 7];
			linkBuffer[node] = type;
			linkBuffer[node + 6] = order;
			insertLink(node);
		}

		return node / 8 + 1;
	}

	private static void freeLink(int handle)
	{
		// Shift binds looser than minus, so this is (handle - 1) * 8, the node's offset; handles
		// are 1-based node numbers.
		int node = handle - 1 << 3;

		removeLink(node);
		linkBuffer[node] = 0;
		linkBuffer[node + 7] = freeLinkHead;
		freeLinkHead = node;
	}

	// inserts the node into the active list, kept sorted by order
	private static void insertLink(int node)
	{
		int order = linkBuffer[node + 6];

		// Equal orders go after existing ones, so links of one order draw in insertion order.
		if (activeLinkHead != -1 && order >= linkBuffer[activeLinkHead + 6])
		{
			int prev = activeLinkHead;
			int next = linkBuffer[prev + 7];

			while (next != -1 && linkBuffer[next + 6] <= order)
			{
				prev = next;

				if ((next = linkBuffer[prev + 7]) == -1)
				{
					break;
				}
			}

			linkBuffer[prev + 7] = node;
			linkBuffer[node + 7] = next;
			return;
		}

		linkBuffer[node + 7] = activeLinkHead;
		activeLinkHead = node;
	}

	private static void removeLink(int node)
	{
		if (node == activeLinkHead)
		{
			activeLinkHead = linkBuffer[node + 7];
			return;
		}

		int prev = activeLinkHead;

		for (int next = linkBuffer[prev + 7]; next != -1; next = linkBuffer[prev + 7])
		{
			if (next == node)
			{
				linkBuffer[prev + 7] = linkBuffer[node + 7];
				return;
			}

			prev = next;
		}
	}

	private static void setLinkOrder(int handle, int order)
	{
		int node = handle - 1 << 3;

		// Remove and reinsert so the active list stays sorted by order.
		removeLink(node);
		linkBuffer[node + 6] = order;
		insertLink(node);
	}

	private static int findLink(int type)
	{
		// Scans the array, not the active list, so the lowest slot wins; 0 means none found.
		for (int i = 0; i < 400; i += 8)
		{
			// >>> keeps the 8-bit type unsigned.
			if (linkBuffer[i] >>> 24 == type)
			{
				return i / 8 + 1;
			}
		}

		return 0;
	}

	private static void freeLinksOfType(int type)
	{
		// freeLink edits only list links and slot 0, so the array scan stays valid.
		for (int i = 0; i < 400; i += 8)
		{
			if (linkBuffer[i] >>> 24 == type)
			{
				freeLink(i / 8 + 1);
			}
		}
	}

	private static int addDelayedLink(int type, int delay, int duration, boolean flag)
	{
		int kind = 1;
		int handle;

		// kind is always 1, so flags are 1 | 8: a timed link with a completion step and no
		// drawing.
		if ((handle = allocLink(1 | (kind != 0 ? 8 : 16), 0)) > 0)
		{
			// Slot 1 packs start and duration in 16 ms ticks: start in the low 18 bits, duration
			// from bit 18 up. With elapsedMillis 0, delay 800 and duration 480 this stores start
			// 50 and duration 30. Start must stay under 2^18 ticks or it runs into the duration
			// bits.
			linkBuffer[(handle - 1 << 3) + 1] = (int) (elapsedMillis + delay >> 4) | duration >> 4 << 18;
		}

		if (handle > 0)
		{
			// The type goes into the top byte only after allocation succeeds.
			linkBuffer[handle - 1 << 3] |= type << 24;
		}

		return handle;
	}

	private static int getLinkProgress(int type)
	{
		int handle;

		if ((handle = findLink(type)) > 0)
		{
			// Progress runs 0..16384 with 16384 as complete; 0 when no link of this type exists.
			return linkBuffer[(handle - 1 << 3) + 2];
		}

		return 0;
	}

	private static void updateLinks(int type)
	{
		for (int i = 0; i < 400; i += 8)
		{
			// Free nodes have slot 0 cleared and 0x20 freezes a link, so both are skipped; type 0
			// below means every type.
			if (linkBuffer[i] != 0 && (linkBuffer[i] & 0x20) == 0)
			{
				int linkType = linkBuffer[i] >>> 24;

				if (type == 0 || type == linkType)
				{
					int start = linkBuffer[i + 1] & 0x3ffff;
					int duration = linkBuffer[i + 1] >> 18 & 0x3fff;
					int repeats = linkBuffer[i] >> 16 & 0xff;

					if (timelineClock >= start)
					{
						// A zero duration always lands here, so the divisions below never see
						// zero.
						if (timelineClock >= start + duration)
						{
							// Without 0x100 a finished link runs its completion and is freed; with
							// it the link stays, held at full progress 16384.
							if ((linkBuffer[i] & 0x100) == 0)
							{
								if ((linkBuffer[i] & 1) != 0)
								{
									int handle = i / 8 + 1;
									int finishedType;

									// Type 1 adds to the score, from item 7 in score mode 1; type
									// 32 clears an actor slot.
									if ((finishedType = linkBuffer[handle - 1 << 3] >>> 24) == 1)
									{
										if (scoreMode == 1)
										{
											int item;

											if ((item = findItem(7)) > 0)
											{
												score += itemTable[(item - 1) * 6 + 3];
											}
										}
										else
										{
											score += currentBonus();
										}
									}
									else if (finishedType == 32)
									{
										int slot = linkBuffer[(handle - 1 << 3) + 4];

										actorData[slot + 26] = 0;

										if (remainingCount() > 0)
										{
											allCleared = true;
										}
									}
								}

								freeLink(i / 8 + 1);
							}
							else
							{
								linkBuffer[i + 2] = 16384;
								linkBuffer[i] |= 0x200;
							}
						}
						else
						{
							int progress = 0;

							if (timelineClock >= start)
							{
								if (repeats > 1)
								{
									// Repeats restart the ramp each cycle: with 2 repeats, three
									// quarters through gives 24576, masked to 8192.
									progress = (repeats * (timelineClock - start) << 14) / duration & 0x3fff;
								}
								else
								{
									progress = (timelineClock - start << 14) / duration;
								}
							}

							if (linkType > 0)
							{
								int eased;

								if (linkType == 10)
								{
									// Type 10 runs four times faster and then holds at 16383.
									eased = min(progress << 2, 16383);
								}
								else if (linkType == 13)
								{
									// Type 13 ramps up over the first 2048 and down over the last
									// 2048 (from 14336), holding 16384 in between.
									int fade = progress;

									if (progress >= 14336)
									{
										fade = 16384 - fade;
									}

									eased = fade < 2048 ? divFixed(fade, 2048) : 16384;
								}
								else
								{
									// sineTable has 512 entries. Type 30 reads progress >> 6 and
									// covers half the table once; type 31 reads progress >> 4 and
									// wraps the table twice.
									eased = linkType == 30 ? (int) sineTable[progress >> 1 >> 5 & 0x1ff]
											: linkType == 31 ? (int) sineTable[progress << 1 >> 5 & 0x1ff] : progress;
								}

								progress = eased;
							}

							linkBuffer[i + 2] = progress;
							// 0x200 tells drawLinks that slot 2 holds valid progress, so links are
							// never drawn before their start.
							linkBuffer[i] |= 0x200;
						}
					}
				}
			}
		}
	}

	private static int drawLinks(int node, int maxOrder)
	{
		// Walks the sorted list from node and stops at the first order at or above maxOrder,
		// returning it so the next call can draw the following layer.
		for (; node != -1 && linkBuffer[node + 6] < maxOrder; node = linkBuffer[node + 7])
		{
			if ((linkBuffer[node] & 2) != 0 && (linkBuffer[node] & 0x200) != 0)
			{
				// Slot 3 packs x in the high half and a signed y in the low half.
				int x = linkBuffer[node + 3] >> 16;
				int y = (short) linkBuffer[node + 3];

				// With 0x80 set and 0x40 clear the position is in world space and follows the
				// scroll.
				if ((linkBuffer[node] & 0xc0) == 128)
				{
					x += scrollX;
					y += scrollY;
				}

				int progress = linkBuffer[node + 2];

				switch (linkBuffer[node] >>> 24)
				{
					case 10:
					{
						int fontHeight = getFontHeight(1024);
						int lineSpace = fontHeight * 3 / 2;
						String text = labels[linkBuffer[node + 4]];

						graphics.setColor(11329512);

						int reveal = progress >> 1;
						int endY = bannerPos[0] + (lineSpace >> 1);
						int startY = -fontHeight;
						int length = text.length();
						int width = textWidth(1024, text);
						int fromX = 60 - (width >> 1);
						int toX = 120 - (width >> 1);
						int charHeight = getFontHeight(1024);
						int charStartY = startY + (charHeight >> 1);
						int charEndY = endY + (charHeight >> 1);

						// reveal runs 0..8192; each character starts 128 later and takes 1024, so
						// a 10-character text is done at 2304 and from then on is drawn whole in
						// one call.
						if (reveal >= 1024 + (length << 7))
						{
							drawText(1024, text, toX, charEndY, 36);
							break;
						}

						// each character slides in a little after the previous one
						for (int c = 0; c < length; c++)
						{
							int offset = textWidth(1024, text.substring(0, c));

							drawText(1024, text.substring(c, c + 1), interpolate(fromX + offset, toX + offset, reveal - (c << 7), 1024, 1),
									interpolate(charStartY, charEndY, reveal - (c << 7), 1024, 1), 36);
						}

						break;
					}
					case 12:
					{
						int textY = y - (93 + (progress * 15 >> 14));
						String text = formatNumber(linkBuffer[node + 4] >> 16);
						short second;

						if ((second = (short) linkBuffer[node + 4]) > 0)
						{
							String secondText = formatNumber(second);
							String[] params = { text, secondText };

							text = replacePlaceholders(labels[171], params);
						}

						graphics.setColor(11329512);
						drawText(1024, text, x, textY, 17);
						break;
					}
					case 13:
					{
						String text = labels[linkBuffer[node + 4]];
						int fontHeight = getFontHeight(1024);
						int textY = bannerPos[0] - fontHeight + (fontHeight * 3 / 2 * progress >> 14);

						graphics.setColor(11329512);
						drawText(1024, text, 120, textY, 17);
						break;
					}
					case 100:
					{
						int placed = 0;
						int present = 0;
						int last = 0;

						// Presence is kept as bits of an int, so the 30 markers must stay under
						// 32; a first slot of -1 means absent.
						for (int m = 0; m < 30; m++)
						{
							if (markers[m * 3] != -1)
							{
								present |= 1 << m;
								last = m;
							}
						}

						// overlapping markers are grouped and stacked inside one box
						while (placed != present)
						{
							for (int m = 0; m <= last; m++)
							{
								int base = m * 3;

								if ((present & 1 << m) != 0 && (placed & 1 << m) == 0)
								{
									int groupSize = 1;
									int group = 1 << m;

									placed |= 1 << m;
									computeRect(mergedRect, markers[base], markers[base + 2] >> 16, (short) markers[base + 2]);

									// Passes repeat until nothing new overlaps, since a grown
									// rectangle may now reach a marker skipped earlier.
									while (true)
									{
										int merged = 0;

										for (int other = m + 1; other <= last; other++)
										{
											if ((present & 1 << other) != 0 && (placed & 1 << other) == 0)
											{
												int otherBase = other * 3;

												computeRect(otherRect, markers[otherBase], markers[otherBase + 2] >> 16, (short) markers[otherBase + 2]);

												int left = mergedRect[0];
												int otherLeft = otherRect[0];
												int right = left + mergedRect[2] - 1;
												int otherRight = otherLeft + otherRect[2] - 1;
												int top = mergedRect[1];
												int otherTop = otherRect[1];
												int bottom = top + mergedRect[3] - 1;
												int otherBottom = otherTop + otherRect[3] - 1;

												if (bottom >= otherTop && top <= otherBottom && right >= otherLeft && left <= otherRight)
												{
													mergedRect[0] = min(left, otherLeft);
													mergedRect[1] = min(top, otherTop);
													mergedRect[2] = max(right, otherRight) - mergedRect[0] + 1;
													mergedRect[3] = max(bottom, otherBottom) - mergedRect[1] + 1;

													group |= 1 << other;
													placed |= 1 << other;
													merged++;
													groupSize++;
												}
											}
										}

										if (merged > 0)
										{
											// A group box is at least 23 wide and 23 plus 11.5 per
											// extra marker tall; three markers give 46.
											int height = 23 + (groupSize - 1) * 23 / 2;

											if (23 > mergedRect[2] || height > mergedRect[3])
											{
												mergedRect[0] -= (23 - mergedRect[2]) / 2;
												mergedRect[1] -= (height - mergedRect[3]) / 2;
												mergedRect[2] = 23;
												mergedRect[3] = height;
												fitRect(mergedRect, 1);
											}
										}

										if (merged <= 0)
										{
											if (groupSize == 1)
											{
												drawMarker(base, markers[base + 2] >> 16, (short) markers[base + 2]);
												break;
											}

											int markerX = mergedRect[0] + 11;
											int markerY = mergedRect[1] + 11;

											for (int k = m; k <= last; k++)
											{
												if ((group & 1 << k) != 0)
												{
													// Markers stack 11 apart, the first 22 below the box
													// top.
													markerY += 11;
													drawMarker(k * 3, markerX, markerY);
												}
											}

											break;
										}
									}
								}
							}
						}

						if (flags[2] && (peekStack(0) != 22 || animSpeed > 280) || flags[3] || peekStack(0) == 21
								|| (difficulty < 2 || difficulty >= 5) && !flags[4])
						{
							break;
						}

						drawOverlay();
						break;
					}
					case 101:
						if (flags[4])
						{
							int value = getSetting(158);
							boolean hasMessage = false;

							if (message.length() > 0)
							{
								hasMessage = true;
							}

							drawPanel(value, hasMessage);
							break;
						}

						drawPanel(gridValues[3] >> 14, false);
						break;
					case 102:
					{
						if (peekStack(0) == 21)
						{
							int offsetX = 0;

							if (scrollX < 0)
							{
								// Java's % keeps the sign, so a negative scroll gives an offset in
								// -17..0 that keeps the 18-pixel tiles aligned; the size grows by
								// the same amount so the 240×320 area stays covered.
								offsetX = scrollX % 18;
							}

							int offsetY = 0;

							if (scrollY < 0)
							{
								offsetY = scrollY % 18;
							}

							drawTiledBackground(3, offsetX, offsetY, 240 - offsetX, 320 - offsetY);
						}

						break;
					}
					case 103:
						if (markerMode != 0)
						{
							int handle = 1;
							int i = 0;

							// i steps by 47 alongside the 1-based handle, so both address the same
							// unit.
							while (i < 1645)
							{
								if ((unitTable[(handle - 1) * 47 + 19] & 0x20) != 0)
								{
									// Unit coordinates are 14-bit fixed point at 10 pixels per
									// unit; x is shifted by half a unit.
									int unitX = scrollX + ((unitTable[i + 6] + 8192) * 10 >> 14);
									int unitY = scrollY + (unitTable[i + 7] * 10 >> 14);
									int itemHandle = unitTable[(handle - 1) * 47 + 18];
									int itemKind = 0;

									if (itemHandle > 0)
									{
										itemKind = itemTable[(itemHandle - 1) * 6];
									}

									int special = 0;

									if (itemKind == 20)
									{
										special = 1;
									}

									drawUnitMarker(unitX, unitY, handle, false, special);
								}

								i += 47;
								handle++;
							}

							for (int k = 0; k < actorData[16]; k++)
							{
								int actorX = actorData[k << 1] >> 14;
								int actorY = actorData[(k << 1) + 1] >> 14;

								if (markerMode == 1)
								{
									drawFrame(23, actorX, actorY, 3, 0);
								}
								else if (markerMode == 2)
								{
									drawFrame(24, actorX, actorY, 3, 0);
								}
							}

							drawOverlay();
						}

						break;
					case 104:
						if (focusVisible)
						{
							drawFocusFrame();
						}

						drawHud();
						break;
					default:
						break;
				}
			}
		}

		return node;
	}

	private static int addLink(int type, int unused, int duration, int order, boolean primary, boolean screenSpace)
	{
		int handle;

		// Flag 2 marks the link drawable; 64 draws in screen space, 128 offsets by the scroll.
		// Start is now, in 16 ms ticks.
		if ((handle = allocLink(2 | (primary ? 8 : 16) | (screenSpace ? 64 : 128) | type << 24, order)) > 0)
		{
			linkBuffer[(handle - 1 << 3) + 1] = (int) (elapsedMillis >> 4) | duration >> 4 << 18;
		}

		return handle;
	}
}
