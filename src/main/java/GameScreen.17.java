import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] palette;
    private static int frameCounter;
    private static int cellCount;
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static byte[] imageBufferA = new byte[10369];
    private static byte[] imageBuffer = new byte[10369];
    private static int bufferLength;
    private static Image[] spriteImages = new Image[161];
    private static Font bodyFont = Font.getFont(0, 0, 8);
    private static int frameIndex;
    private static int selectedIndex2 = -1;
    private static int levelIndex;
    private static int menuIndex;
    private static int cursorY2;
    private static boolean fastMode;
    private static byte[] dataBuffer;
    private static short[] shortTable;
    private static boolean dirty;
    private static int animPhase;
    private static String[] labels = new String[217];
    private static int timer =  (int) 0x0;
    private static Graphics graphics;
    private static boolean frameReady;
    private static DataOutputStream outStream;
    private static boolean paused2;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static Object lock = new Object();
    private static boolean commandLocked;
    private static boolean bonusActive3;
    private static int[] itemSlots = new int[16];
    private static int depth;
    private static int selectedIndex;
    private static int currentPhase;
    private static int ammo;
    private static int coins;
    private static int[] highScores;
    private static String[] labelTable;
    private static int comboCount2;
    private static String statusText;
    private static short[] lineOffsets = new short[203];
    private static int gridOffsetX;
    private static int baseStart;
    private static int linesPerPage;
    private static int cursorX2;
    private static int abilityIndex;
    private static int baseWidth;
    private static int armor;
    private static int baseMaxWidth;
    private static String baseText;
    private static int animFrame;
    private static int animSpeed2;
    private static int attackTimer;
    private static int layoutH;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    private static int barX;
    private static int barY;
    private static int barFrame;
    private static int pageIndex;
    private static int animStep;
    private static int animSpeed;
    private static byte[] saveData;
    private static boolean saveDirty;
    private static boolean backRequested;
    private static boolean autoPlay;
    private static int[] unitTable;
    private static int[] cardTable;
    private static int[] frameTable;
    private static int aiIndex;
    private static int bitBuffer;
    private static int blockRemaining;
    private static int damageDealt;
    private static boolean bonusActive;
    private static int cellY;
    private static boolean canShowHelp;
    private static short[] attributeValues;
    private static int[] codeValues;
    private static int[] baseX;
    private static String bannerText;
    private static int bonusValue;
    private static int dirY;
    private static boolean[] flags;
    /**
     * Path storage: for each 1-based slot, 60 shorts holding 20 entries of (key, x, y). A key of
     * -1 marks the first unused entry.
     */
    private static short[] distTable;
    private static int alarmLevel;
    private static int bitValue;
    private static String titleText;
    private static int sequence;
    private static int buttonX;
    private static int bonusX;
    private static int lineHeight;
    private static boolean messageOpen;
    private static boolean dialogVisible;
    private static int comboTimer;
    /**
     * The live dialog is 17 ints copied from dialogTarget. Entries 0 to 3 hold the box, 10 the
     * elapsed ms, 11 the phase, 12 the progress in units of 1/16384 (negative means hidden) and 13
     * the transition length.
     */
    private static int[] dialogState;
    private static String dialogText2;
    private static int[] dialogTarget;
    private static String formatName;
    private static boolean gameEnded;
    private static boolean finished;
    private static int cursorPos;
    private static int frameIndex2;
    private static int leftKeyIndex;
    private static int rightKeyIndex;
    private static int[] positionTable;
    private static boolean dirty2;
    private static boolean dialogClosing;
    private static int repeatKey;
    private static int panLevel;

    /**
     * Appends a point to the slot's path; slot 2 starts at index 60. The point goes into the first
     * entry whose key is -1. When all 20 entries are used, nothing is stored.
     */
    private static void insertPathPoint(int slot, int x, int y, int level) {
        // The key is level as a percentage of field 17 of the slot's unitTable row (rows of 47
        // ints), so 30 over 120 gives 25. A zero field throws ArithmeticException.
        int scaled = level * 100 / unitTable[(slot - 1) * 47 + 17];
        int index = (slot - 1) * 3 * 20;
        int lastX = -1;
        int lastY = -1;
        int prevDx = 0;
        int prevDy = 0;

        for(int step = 0; step < 20; ++step) {
            boolean isNew = distTable[index] == -1;
            int px = isNew ? x : distTable[index + 1];
            int py = isNew ? y : distTable[index + 2];
            int dx = 0;
            if (step > 0) {
                dx = px - lastX;
            }

            int dxNow = dx;
            int dy = 0;
            if (step > 0) {
                dy = py - lastY;
            }

            int dyNow = dy;
            if (isNew) {
                // same direction as the previous segment: overwrite the last point
                if (step > 0 && sign(prevDx) == sign(dxNow) && sign(prevDy) == sign(dyNow)) {
                    // Stepping back reuses the previous entry, so a run of moves with matching
                    // signs keeps only its end point. Only signs are compared, so moves of (1,1)
                    // and then (5,1) also merge.
                    index -= 3;
                }

                distTable[index] = (short)scaled;
                distTable[index + 1] = (short)x;
                distTable[index + 2] = (short)y;
                // No -1 is written after the new point, so the entry that follows must already
                // hold -1.
                return;
            }

            lastX = px;
            lastY = py;
            prevDx = dxNow;
            prevDy = dyNow;
            index += 3;
        }

    }

    /**
     * Sets the slot's page target to the path position at key y. Returns true once y is at or past
     * the last stored point. A y before the first key is clamped to that key.
     */
    private static boolean drawPathAtY(int slot, int y) {
        boolean reachedEnd = false;
        int index = (slot - 1) * 3 * 20;

        int count;
        short key;
        for(count = 0; count < 20; ++count) {
            if ((key = distTable[index]) == -1) {
                reachedEnd = true;
                // Steps back to the last stored point so the path's end position is held.
                index -= 3;
                break;
            }

            if (key <= y) {
                index += 3;
            } else {
                if (count == 0) {
                    y = key;
                }
                break;
            }
        }

        key = distTable[index];
        // Shifting by 14 bits passes positions to setPageTarget in units of 1/16384.
        int valueA = distTable[index + 1] << 14;
        int valueB = distTable[index + 2] << 14;
        if (y != key && !reachedEnd) {
            // interpolate between the previous point and this one
            index -= 3;
            short prevKey = distTable[index];
            int prevA = distTable[index + 1] << 14;
            int prevB = distTable[index + 2] << 14;
            if (y == prevKey) {
                setPageTarget(slot, prevA, prevB);
            } else {
                // Example: keys 100 and 200 with x of 10 and 30, at y 150, give 10 + 20 * 50 / 100
                // = 20, in shifted units.
                setPageTarget(slot, prevA + (valueA - prevA) * (y - prevKey) / (key - prevKey), prevB + (valueB - prevB) * (y - prevKey) / (key - prevKey));
            }
        } else {
            setPageTarget(slot, valueA, valueB);
        }

        return reachedEnd;
    }

    private static void showStageMessage(int stage) {
        if (stage != bitValue) {
            bitValue = stage;
        }

        if (peekStack(0) == 0) {
            titleText = replacePlaceholder(labels[85], "" + (bitValue + 1), 1);
            titleText = replacePlaceholder(titleText, labels[41 + bitValue], 2);
        } else {
            titleText = replacePlaceholder(labels[104], "" + (bitValue + 1), 1);
            titleText = replacePlaceholder(titleText, "4", 2);
        }

        sequence = textWidth(1024, titleText);
        String text;
        if (peekStack(0) == 0) {
            text = replacePlaceholder(labels[86], labels[87 + bitValue], 1);
            showDialog(0, text);
        } else {
            if (bitValue == 2) {
                text = replacePlaceholders(labels[107], new String[]{formatNumber(getIntAt(262)), formatTime(getIntAt(258), true)});
            } else if (bitValue == 0) {
                text = replacePlaceholders(labels[105], new String[]{formatTime(getIntAt(254), false), formatNumber(sumRow(0, 0) + sumRow(1, 0)), "" + getIntAt(270), "" + getIntAt(274)});
            } else {
                text = replacePlaceholders(labels[106], new String[]{"" + countCellsAtLeast(2), "50", "" + countCellsAtLeast(3), "" + countCellsAtLeast(2), "" + countCellsAtLeast(4), "" + countCellsAtLeast(2)});
            }
            showDialog(1, text);
        }

        if (peekStack(0) == 0 && dialogText2.length() > 0) {
            dialogTarget[11] = 0;
            dialogTarget[13] = 0;
            dialogTarget[12] = 16384;
        }

        dialogTarget[11] = 0;
        dialogTarget[13] = 0;
        dialogTarget[12] = 16384;
        buttonX = 160;
        bonusX = max(7, dialogState[0] - 7);
    }

    /**
     * Clears the message queue first. unlockAchievement only reports ids not yet set, so only new
     * unlocks queue a message.
     */
    private static void checkAchievements() {
        alarmLevel = 0;
        int value4 = countCellsAtLeast(4);
        if (flags[4]) {
            boolean allSet = true;
            int slot = 14;

            while(true) {
                if (slot > 17) {
                    if (allSet) {
                        unlockAchievement(4);
                    }
                    break;
                }

                int best = findBestSlot(slot);
                // Each of slots 14 to 17 needs a best entry whose cardTable row (6 ints, 1-based)
                // has field 3 equal to 2. A single miss keeps achievement 4 locked.
                allSet &= best > 0 && cardTable[(best - 1) * 6 + 3] == 2;
                ++slot;
            }

            if (canShowHelp) {
                unlockAchievement(3);
            }
        } else {
            if (flags[3]) {
                int count266;
                if ((count266 = getIntAt(266)) >= 10) {
                    unlockAchievement(5);
                }

                if (count266 >= 15) {
                    unlockAchievement(6);
                }

                if (count266 >= 25) {
                    unlockAchievement(7);
                }

                if (value4 >= 1) {
                    unlockAchievement(8);
                }

                if (value4 >= 10) {
                    unlockAchievement(9);
                }

                if (value4 >= 25) {
                    unlockAchievement(10);
                }

                if (getIntAt(238) >= 24) {
                    unlockAchievement(11);
                }

                if (getIntAt(242) >= 24) {
                    unlockAchievement(12);
                }

                if (getIntAt(246) >= 50) {
                    unlockAchievement(13);
                }

                if (getIntAt(250) >= 50) {
                    unlockAchievement(14);
                }

                if (getCell(0, 24) >= 2) {
                    unlockAchievement(0);
                }

                if (getCell(1, 24) >= 2) {
                    unlockAchievement(1);
                }

                if (value4 == 50) {
                    unlockAchievement(2);
                }
            }

        }
    }

    /**
     * Returns true only on the first unlock of an id. Bit id lives in save byte 228 + id / 8 at
     * position id % 8, so id 10 is bit 2 of byte 229. The same bit is raised in alarmLevel to
     * queue its message.
     */
    private static boolean unlockAchievement(int id) {
        if (getFlag(228, id) == 0) {
            alarmLevel |= 1 << id;
            int set = 1;
            int bitIndex = id;
            int baseOffset = 228;
            // achievement bits are stored in the save data starting at byte 228
            int byteIndex = baseOffset + (bitIndex >> 3);
            int bit = bitIndex & 7;
            saveData[byteIndex]= (byte) (saveData[byteIndex]& ~(1  << bit) | (set & 1) << bit);

            saveDirty = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows one queued message per call, lowest bit first, and returns false when the queue is
     * empty. Labels bit + 41 and bit + 110 fill its second and third placeholders.
     */
    private static boolean popPendingMessage() {
        dialogClosing = false;
        int pending = alarmLevel;

        int found = -1;
        int bit;
        for(bit = 0; bit <= 31; ++bit) {
            if ((pending & 1 << bit) != 0) {
                found = bit;
                break;
            }
        }

        bit = found;
        if (found < 0) {
            return false;
        } else {
            alarmLevel &= ~(1 << bit);
            String message = labels[127];
            String header = replacePlaceholder(message, labels[125], 1);
            String body = replacePlaceholder(header, labels[bit + 41], 2);
            String text = replacePlaceholder(body, labels[bit + 110], 3);
            bitValue = bit;
            showDialog(peekStack(0), text);
            return true;
        }
    }

    /**
     * Returns a size packed as width << 16 | height.
     */
    private static int getHudValue(int kind) {
        switch(kind) {
            case 1:
                String[] args = new String[]{"" + (aiIndex - bitBuffer), "" + aiIndex};
                return textWidth(1024, replacePlaceholders(labels[64], args)) << 16 | (getFontHeight(1024) + (aiIndex > 0 ? 34 : 0));
            default:
                return 0;
            case 3:
            case 4:
            case 5:
            case 6:
                return lineHeight << 16 | getFontHeight(1024);
            case 10:
            case 11:
            case 13:
            case 20:
            case 21:
            case 22:
            case 50:
                return lineHeight << 16 | getFontHeight(1024);
            case 90:
                return getFrameWidth(29) << 16 | getFrameHeight(29);
            case 91:
                int slot;
                if (cellY >= 13 && cellY <= 17) {
                    // 65620 is 1 << 16 | 84, which is width 1 and height 84.
                    return 65620;
                }

                if ((slot = getSlotIndex(cellY)) != -1) {
                    int value = getFrameHeight(slot);
                    if (slot == 34) {
                        value += 14;
                    }

                    if (cellY == 7) {
                        value = max(value, getFrameHeight(slot) + (short) getCellSize(slot));
                    }

                    return getFrameWidth(slot) << 16 | value;
                }
                // When cellY maps to no slot, this falls through to the size of frame 29.
                break;
        }

        return getFrameWidth(29) << 16 | getFrameHeight(29);
    }

    private static void resetMessageState() {
        messageOpen = false;
        dialogVisible = true;
        comboTimer = 0;
        dialogState[11] = 0;
        dialogText2 = "";
        formatName = "";
    }

    /**
     * Only stages the dialog in dialogTarget and formatName. updateDialog takes it over once no
     * dialog is open or the open one is idle. Kinds 25 and 26 set entry 9, which later selects a
     * sequence in codeValues.
     */
    private static void showDialog(int kind, String text) {
        int style = 15;
        int color = 0;
        if (kind == 25) {
            color = 269484032;
        } else if (kind == 26) {
            color = 270532608;
        } else if (kind == 1 || kind == 0) {
            style = 8;
        }

        dialogTarget[10] = 0;
        dialogTarget[12] = 0;
        dialogTarget[11] = 1;
        // The open transition lasts 400 ms. updateDialog divides by this value, so it must stay
        // non-zero.
        dialogTarget[13] = 400;
        dialogTarget[14] = 0;
        dialogTarget[7] = -1;
        dialogTarget[8] = 0;
        dialogTarget[9] = color;
        dialogTarget[4] = kind;
        dialogTarget[5] = 2;
        dialogTarget[6] = style;
        formatName = labels[23] + text;
        formatName = text;
    }

    private static void drawMessageBox() {
        if (messageOpen) {
            int offset = dialogState[12];
            dialogVisible = offset < 0;
            if (!dialogVisible) {
                int bx=boxX,by=boxY,bw=boxW,bh=boxH;
                int shift = 0;
                // horizontal slide for the open (2) and close (3) transitions
                if (dialogState[11] == 2) {
                    // The slide distance is the envelope (in 1/16384 units) times the high half of
                    // entry 14 times the 240 px width, shifted back by 14. Offset is then forced
                    // to 16384, so the box is drawn at full progress while sliding.
                    shift = computeEnvelope(16384 - offset, 0, 8192, 4915) * (dialogState[14] >> 16) * 240 >> 14;
                    offset = 16384;
                } else if (dialogState[11] == 3) {
                    shift = computeEnvelope(offset, 8192, 0, 4915) * (dialogState[14] >> 16) * 240 >> 14;
                    offset = 16384;
                }
                comboTimer=shift;

                drawSprite(dialogState[5],bx +shift, by, bw, bh, 0, offset);
                // Text and scroll arrows are drawn only once the box is at full progress.
                if (offset == 16384) {
                    if (shift == 0) {
                        graphics.setColor(0);
                        drawLines(barFrame, barX, barY, pageIndex);
                    } else {
                        int pos;
                        moveTo((pos= dialogState[15]) + 3, 163 - dialogState[3] / 2);
                        drawLines(barFrame, barX, barY, pageIndex);
                    }

                    boolean canUp = false;
                    if (pageIndex > 0) {
                        canUp = true;
                    }

                    boolean canDown = false;
                    if (pageIndex < gridOffsetX - 1) {
                        canDown = true;
                    }

                    drawScrollArrows(canUp, canDown);
                }
            }
        }
    }

    private static void updateDialog(int delta) {
        if (formatName.length() > 0 && (!messageOpen || dialogState[11] == 0)) {
            dialogText2 = formatName;
            formatName = "";
            // All 17 entries are copied, so every field written in showDialog reaches the live
            // dialog.
            System.arraycopy(dialogTarget, 0, dialogState, 0, 17);
            messageOpen = true;
            if (true) {
                int left;
                int state;
                if ((state = dialogState[4]) >= 0) {
                    dialogState[2] = min(228, 320);
                    dialogState[3] = min(304, 256);
                    // Centred on the 240 by 320 screen: a 228 by 256 box gives x 6 and y 32.
                    dialogState[0] = 120 - (dialogState[2] >> 1);
                    dialogState[1] = 160 - (dialogState[3] >> 1);
                }

                if (state == 1 || state == 0) {
                    // Kinds 0 and 1 fill the band from just above getCenteredX down to the bottom
                    // bar, between x 11 and 229.
                    int top = getCenteredX() - 3;
                    int bottom = 320 - max(getFontHeight(1024), 31) - 1 + 3;
                    dialogState[1] = top;
                    dialogState[3] = bottom - top;
                    left = max(11, 0);
                    int right = min(229, 240);
                    dialogState[0] = left;
                    dialogState[2] = right - left;
                    dialogState[6] = 0;
                }

                lineHeight = textWidth(1024, formatNumber(blockRemaining + damageDealt));
                int over;
                // keep the box above the bottom bar
                if ((over = dialogState[1] + dialogState[3] - (320 - max(getFontHeight(1024), 31))) > 0) {
                    dialogState[3] -= over;
                }

                layoutText(0, dialogText2, dialogState[0], dialogState[1], dialogState[2], dialogState[3], 3, 3, dialogState[6], true);
                setState(-1, true);
                dialogState[15] = boxX;
                dialogState[16] = boxY;
            }
        }

        if (messageOpen) {
            dialogState[10] += delta;
            int elapsed = dialogState[10] - dialogState[13];
            int phase;
            if ((phase = dialogState[11]) != 0 && elapsed <= 0) {
                // Progress is in units of 1/16384; 200 ms into a 400 ms transition gives 8192.
                dialogState[12] = (dialogState[10] << 14) / dialogState[13];
            } else {
                if (phase != 0) {
                    dialogState[11] = 0;
                    // A finished close (phase 3) leaves -1, which drawMessageBox treats as hidden.
                    dialogState[12] = phase == 3 ? -1 : 16384;
                }

                if (dialogState[9] > 0) {
                    // In codeValues, a value equal to entry 9 starts a sequence. Each following
                    // value packs a duration in ms in its low 14 bits and a kind in bits 20 to 27,
                    // up to a -1. The last kind reached by the elapsed time wins, and frac is its
                    // progress in 1/16384.
                    int length = codeValues.length;

                    for(int i = 0; i < length; ++i) {
                        if (codeValues[i] == dialogState[9]) {
                            int seg = 0;
                            int frac = 0;

                            int kind;
                            int len;
                            int pos;
                            for(pos = 0; elapsed >= pos && ++i < length && codeValues[i] != -1; pos += len) {
                                len = codeValues[i] & 16383;
                                if ((kind = codeValues[i] >> 20 & 255) > 0) {
                                    seg = kind;
                                    frac = len != 0 && elapsed < pos + len ? 16384 * (elapsed - pos) / len : 16384;
                                }
                            }

                            // Stored as 1 << 29 | seg << 20. getSoundTick compares its argument
                            // against this packed value.
                            dialogState[7] = 536870912 | seg << 20;
                            dialogState[8] = frac;
                            return;
                        }
                    }
                }

            }
        }
    }

    /**
     * Returns 0 when entry 7 is negative or below tick, the sequence fraction when it equals tick,
     * and 16384 when it is above.
     */
    private static int getSoundTick(int tick) {
        if (dialogState[7] < 0 || dialogState[7] < tick) {
            return 0;
        }

        return dialogState[7] == tick ? dialogState[8] : 16384;
    }

    private static String buildScoreText() {
        StringBuffer buffer = new StringBuffer();

        for(int i = 0; i < 10; ++i) {
            String message = labels[59];
            String header = replacePlaceholder(message, "" + highScores[i + 10], 1);
            String text = replacePlaceholder(replacePlaceholder(header, labelTable[i], 2), formatNumber(highScores[i]), 3);
            buffer.append(text);
        }

        String result = buffer.toString();
        return result;
    }

    private static void updateStatusSlots() {
        shortTable[360] = (short)(saveData[279] > 0 ? 0 : 2);
        shortTable[356] = 0;
        shortTable[324] = 0;
        // finished is consumed once. The grid is rebuilt from save byte 278, byte 280 is set, and
        // commands are locked.
        if (finished) {
            finished = false;
            initGridState(0, saveData[278], 0, 0);
            saveData[280] = 1;
            saveDirty = true;
            commandLocked = true;
        }

    }

    private static void drawHud() {
        clearScreen();
        if (ammo == 1) {
            fillBox(8841727, 16777215, boxX - 3, boxY - 3, boxW + 6, boxH + 6);
        }

    }

    /**
     * Returns h + max(h, 3h / 4 + 15); for a 16 px font that is 16 + 27 = 43.
     */
    private static int getCenteredX() {
        int width;
        return (width = getFontHeight(1024)) + max(width, width * 3 / 4 + 15);
    }

    private static void clearSelection2() {
        leftKeyIndex = -1;
        rightKeyIndex = -1;
    }

    private static void requestRefresh() {
        gameEnded = true;
        updateStatusSlots();
    }

    private static void handleKeyPress(int key) {
        boolean wasClosing = dialogClosing;
        dialogClosing = false;
        int active = 0;
        if (animStep > 0) {
            active = 1;
        }

        boolean hasActive = active != 0;
        int playerId = active != 0 ? peekStack(0) : -1;
        if (isKeyInGroup(key, 44)) {
            if (hasActive) {
                handleAction(playerId, 1, 0, 0);
            }

        } else if (isKeyInGroup(key, 43)) {
            if (hasActive) {
                handleAction(playerId, 2, 0, 0);
            }

        } else {
            // start key repeat for a newly held key
            if (dirty2 && (!wasClosing || key != repeatKey)) {
                dialogClosing = true;
                repeatKey = key;
                panLevel = 400;
            }

            handleDirectionKey(key);
        }
    }

    private static void handleDirectionKey(int key) {
        int active = 0;
        if (animStep > 0) {
            active = 1;
        }

        boolean hasActive = active != 0;
        int playerId = active != 0 ? peekStack(0) : -1;
        // Fire takes precedence over direction keys. Directions give -1 or 1 per axis and are
        // passed as action 4.
        boolean fire = isKeyInGroup(key, 131080);
        bonusValue = isKeyInGroup(key, 131076) ? -1 : (isKeyInGroup(key, 131078) ? 1 : 0);
        dirY = isKeyInGroup(key, 131072) ? -1 : (isKeyInGroup(key, 131074) ? 1 : 0);
        if (fire) {
            if (hasActive) {
                handleAction(playerId, 3, 0, 0);
            }

        } else if ((bonusValue != 0 || dirY != 0) && hasActive) {
            handleAction(playerId, 4, bonusValue, dirY);
        }
    }

    private static void resetDirection() {
        bonusValue = 0;
        dirY = 0;
        dialogClosing = false;
        int active = 0;
        if (animStep > 0) {
            active = 1;
        }

        if (active == 0) {
            return;
        }

    }

    private static void clearSpriteFlags() {
        fillBooleans(flags, false);
        autoPlay = false;
    }

    private static void advanceTimers(int ms) {
        // Clamping to 500 ms caps catch-up at 20 ticks after a stall. frameIndex2 carries the
        // leftover between calls: 10 left plus 60 ms elapsed gives -50, so two ticks run and 0 is
        // carried.
        int elapsed = clampValue(ms, 0, 500);
        frameIndex2 -= elapsed;

        // run the logic in fixed 25 ms steps
        int ticks;
        for(ticks = 0; frameIndex2 < 0; ++ticks) {
            frameIndex2 += 25;
        }

        if (ticks > 0) {
            int delta = ticks * 25;
            cursorPos += delta;
            animSpeed += delta;
            if (dirty2 && dialogClosing) {
                // The first repeat fires after the 400 ms set in handleKeyPress, then every 200
                // ms. An overshoot beyond 200 ms clamps to 0, so the next tick repeats again.
                panLevel -= delta;
                if (panLevel <= 0) {
                    panLevel = max(0, panLevel + 200);
                    handleDirectionKey(repeatKey);
                }
            }

            if (animStep > 0) {
                updateGame(peekStack(0), delta);
            }

            int i;
            for(i = 0; i < ticks; ++i) {
                // Sprites advance once per tick, so their speed does not depend on the frame rate.
                updateSprites(false);
            }

            if (autoPlay) {
                for(i = 0; i < 35; ++i) {
                    baseX[i + 61] = -1;
                }

                int count = 0;

                // unitTable has 35 rows of 47 ints. Each live row's sort key is field 5 with its
                // low 8 bits and top 4 bits cleared, plus the row number in the low byte, so keys
                // stay non-negative. After sorting, the low byte times 47 recovers the row offset.
                // Unused slots in baseX[61..95] stay -1.
                for(int offset = 0; offset < 1645; offset += 47) {
                    if (unitTable[offset] != 0) {
                        baseX[61 + count++] = (unitTable[offset + 5] & 0xfffff00) + offset / 47;
                    }
                }

                quickSort(baseX, 61, count + 61 - 1);

                for(i = 61; i < count + 61; ++i) {
                    baseX[i] = (baseX[i] & 255) * 47;
                }

                autoPlay = false;
            }

        }
    }

    private static void drawTouchRegions() {
        if (animStep > 0) {
            drawScreen(peekStack(0));
            int id1 = leftKeyIndex < 0 ? -1 : positionTable[leftKeyIndex << 1];
            int id2 = rightKeyIndex < 0 ? -1 : positionTable[rightKeyIndex << 1];
            int y1 = leftKeyIndex < 0 ? -1 : positionTable[1 + (leftKeyIndex << 1)];
            int y2 = rightKeyIndex < 0 ? -1 : positionTable[1 + (rightKeyIndex << 1)];
            // A soft key with a position is drawn as a frame. Its id is then cleared so
            // drawSoftKeys does not draw it again.
            if (y1 != -1) {
                drawFrame(y1, 1, 319, 36, 0);
                id1 = -1;
            }

            if (y2 != -1) {
                drawFrame(y2, 239, 319, 40, 0);
                id2 = -1;
            }

            drawSoftKeys(id1, id2);
        }

    }

    private static void drawLoadingScreen() {
        // Advances one step per 8 units of cursorY2. The dots cycle from 1 to 5, and the bar wraps
        // at x 240.
        int phase = cursorY2 >> 3;
        if (dirty) {
            clearScreen();
            graphics.setColor(11329512);
            drawText(1024, labels[18], 120, 160, 33);
            int dots = (cursorY2 >> 3) % 5;
            int x = 95;
            int y = 160 + getFontHeight(1024);

            for(int i = 0; i <= dots; ++i) {
                drawText(1024, labels[63], x, y, 33);
                x += 10;
            }

        } else {
            graphics.setColor(10680319);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(12980577);
            graphics.fillRect(phase % 240, 160, 7, 10);
        }
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen( GameMidlet gameMidlet) {
        super(false);
        midlet = gameMidlet;
        instance = this;
        setFullScreenMode(true);
        // The thread is created but not started here.
        gameThread = new Thread(this);
    }

    /**
     * The unchecked cast lets any Throwable, checked ones included, escape without a throws
     * clause. Writing "throw rethrow(e)" tells the compiler the path ends there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }
}
