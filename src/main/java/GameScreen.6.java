import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] animDest;
    private static int cellCount;
    private static int pixelBufSize;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] compBuf = new byte[4096];
    private static byte[] imageBufferA = new byte[10369];
    private static int bufferPos;
    private static byte[] imageBuffer = new byte[10369];
    private static int bufferBits;
    private static int bufferLength;
    private static Font smallFont = Font.getFont(64, 1, 0);
    private static int frameDelay;
    private static int lastKey = -1;
    private static int selectedIndex = -1;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int anchorIndex;
    private static int cursorX;
    private static int cursorY;
    private static int tickCount;
    private static int[] cornerBits = new int[4];
    private static byte[] settings;
    private static byte[] dataBuffer;
    private static boolean loaded;
    private static boolean dirty;
    private static String[] labels = new String[217];
    private static boolean[] keyDown = new boolean[110];
    private static boolean[] eventFlags = new boolean[20];
    private static int timer = 0;
    private static Graphics graphics;
    private static boolean frameReady;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream outStream;
    private static ByteArrayInputStream inBytes;
    private static boolean gameOver;
    private static boolean paused;
    private static boolean menuOpen;
    private static boolean inputLocked;
    private static int currentPhase;
    private static String[] labelTable;
    private static int abilityIndex;
    private static int menuOffset;
    private static String dialogText;
    private static Random random;
    private static int[] screenStack;
    private static int stackSize;
    private static int stackScroll;
    private static int[] distanceEvents;
    private static int[] timeEvents;
    private static int[] levelParams;
    private static byte[] pendingCards;
    private static int lastDistance;
    private static int lastEventTime;
    private static int bitIndex;
    private static int difficultyLevel;
    private static int elapsedSeconds;
    private static int eventCooldown;
    private static int lastSpawnTime;
    private static byte[] saveData;
    private static boolean saveDirty;
    private static boolean optionsDirty;
    private static int[] progressState;
    private static int[] cardTable;
    private static int currentTimeStep;
    private static int difficulty;
    private static int accumTicks;
    private static int bombCount;
    private static int[] spawnPoint;
    private static int profileSlot;

    /**
     * Entries glyph and glyph + 1 of dataBuffer bound this font's character list. Chars are
     * compared against signed bytes, so only codes 0..127 can match, and an unknown char maps to
     * index 0.
     */
    private static int glyphIndex(int glyph, char ch) {
        for (int i = 0; i < dataBuffer[3 + (glyph + 1 - 3)] - dataBuffer[3 + (glyph - 3)]; i++) {
            if (dataBuffer[4 + (dataBuffer[3 + (glyph - 3)] + i)] == ch) return i;
        }

        return 0;
    }

    /**
     * Frame numbers in the font tables are 1-based, so 0 or less draws nothing. The advance is
     * still added, so such glyphs take up width. Anchor 20 is TOP | LEFT.
     */
    private static void drawText(int font, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            int glyph;
            byte frame;

            if ((frame = dataBuffer[9 + (dataBuffer[8 + (font - 3)] + (glyph = glyphIndex(font, text.charAt(i))))]) > 0)
                drawFrame(frame - 1, x + dataBuffer[2 + (dataBuffer[1 + (font - 3)] + glyph)],
                        y + dataBuffer[3 + (dataBuffer[2 + (font - 3)] + glyph)], 20, 0);

            x += dataBuffer[1 + (dataBuffer[font - 3] + glyph)];
        }
    }

    private static int abs(int value) {
        if (value < 0) return -value;
        return value;
    }

    /**
     * Clearing the sign bit keeps callers' modulo results non-negative.
     */
    private static int nextRandom() {
        if (random == null) random = new Random();
        return random.nextInt() & 0x7FFFFFFF;
    }

    /**
     * Draws density bands fading from colorStart to colorEnd, and density must be above zero.
     * Positions and channels carry 8 fractional bits: h 100 with density 8 steps 3200 (12.5 rows)
     * with bands 13 rows tall, so bands overlap rather than leave gaps.
     */
    private static void fillGradientRect(int x, int y, int w, int h, int colorStart, int colorEnd, int density) {
        // Culls against a 240 x 320 screen.
        if (x >= 240 || x + w < 0) return;
        if (y >= 320 || y + h < 0) return;
        if (w < 0 || h < 0) return;

        int gradient = (h << 8) / density;
        int stepCount = (gradient >> 8) + 1;

        int red = (colorStart >> 16) & 0xFF;
        int green = (colorStart >> 8) & 0xFF;
        int blue = colorStart & 0xFF;

        int redDiff = ((((colorEnd >> 16) & 0xFF) - red) << 8) / density;
        int greenDiff = ((((colorEnd >> 8) & 0xFF) - green) << 8) / density;
        int blueDiff = (((colorEnd & 0xFF) - blue) << 8) / density;

        int redGrad = red << 8;
        int greenGrad = green << 8;
        int blueGrad = blue << 8;

        for (int j = y << 8; j < ((h + y) << 8); j += gradient) {
            if (j >> 8 >= 320) return;

            // redGrad holds red << 8, so shifting it 8 more puts the whole part in bits 16..23.
            // Green is already in place and blue is shifted down.
            graphics.setColor(((redGrad << 8) & 0xFF0000) | (greenGrad & 0xFF00) | ((blueGrad >> 8) & 0xFF));
            graphics.fillRect(x, j >> 8, w, stepCount);

            redGrad += redDiff;
            greenGrad += greenDiff;
            blueGrad += blueDiff;
        }
    }


    /**
     * Splits text into groups of three from the right, so "1234567" with "," gives "1,234,567". An
     * empty string gives "".
     */
    private static String joinWithSeparator(String text, String separator) {
        StringBuffer buffer = new StringBuffer();
        int i;
        int end = text.length();
        int start = end % 3;
        buffer.append(text.substring(0, start));


        for (i = start; i < end; i += 3) {
            if (i > 0) {
                buffer.append(separator);
            }
            buffer.append(text.substring(i, i + 3));
        }
        String result;
        return (result = buffer.toString());
    }

    /**
     * Tiles frame over the rect under a temporary clip, then restores the previous clip. The frame
     * must be at least 1 pixel wide and tall or the loops never end.
     */
    private static void drawGrid(int frame, int x, int y, int w, int h) {
        int i;
        int j;
        int oldLeft = clipX;
        int oldTop = clipY;
        int oldRight = clipW;
        int oldBottom = clipH;

        setClipRect(x, y, w, h);
        i = getFrameWidth(frame);
        j = getFrameHeight(frame);
        int i2 = x + w, j2 = y + h;

        for (int iy = y; iy < j2; iy += j) {
            for (int ix = x; ix < i2; ix += i) {
                drawFrame(frame, ix, iy, 20, 0);
            }
        }

        setClipRect(oldLeft, oldTop, oldRight, oldBottom);
    }

    /**
     * The eased weight is intensity * (196608 - 128 * intensity) >> 16. It is 0 at intensity 0,
     * giving value1, and 1024 at 1024, giving value2. Intensities outside 0..1024 return the end
     * values directly.
     */
    private static int blendValues(int value1, int value2, int intensity, int speed, int acc) {
        if (intensity < 0) return value1;
        if (intensity > 1024) return value2;

        int maxb = 131072 - (-1 << 16);

        // eased weight in 0..1024
        return (value1 * (1024 - (intensity * (intensity * -128 + maxb) >> 16))
                + value2 * (intensity * (intensity * -128 + maxb) >> 16)) / 1024;
    }

    /**
     * Multiplies two 14-bit fixed-point values (16384 = 1.0) by shifting each down 7 bits first,
     * so the low 7 bits of both are lost. For example, 16384 * 8192 gives 128 * 64 = 8192.
     */
    private static int mulFixed(int x, int y) {
        return (x >> 7) * (y >> 7);
    }

    /**
     * Divides in 14-bit fixed point: (8192 << 7) / 16384 = 64, which shifts back to 8192 (0.5). y
     * must be nonzero, and an x of 2^24 or more overflows the first shift.
     */
    private static int divFixed(int x, int y) {
        return ((((x << 7) / y) << 7));
    }

    /**
     * Moves pos toward target by gain (16384 = 1.0) of the gap plus baseStep, snapping to target
     * instead of overshooting. pos 0, target 1000, gain 8192 and baseStep 10 step 448 + 10 = 458,
     * since mulFixed drops the low bits.
     */
    private static int stepToward(int pos, int target, int gain, int baseStep) {
        int diff;
        int step = mulFixed(diff = (target - pos), gain);

        if (diff < 0) {
            if ((step -= baseStep) < diff) pos = target;
            else pos += step;
        } else {
            if ((step += baseStep) > diff) pos = target;
            else pos += step;
        }
        return pos;
    }

    /**
     * pos is 14-bit fixed point while destX and destY are whole units. The zero-distance test runs
     * first so divFixed never divides by zero, and a factor of 16384 or more (a full step) snaps
     * straight to the destination.
     */
    private static void moveTowardPoint(int[] pos, int destX, int destY, int baseCurve, int baseTime) {
        int dx, dy, factor;

        destX <<= 14;
        destY <<= 14;

        dx = destX - pos[0];
        dy = destY - pos[1];

        int absX = abs(dx);
        int absY = abs(dy);

        if ((absX <= 0 && absY <= 0)
                || (factor = baseCurve + divFixed(baseTime, absX > absY ? absX : absY)) >= 16384) {
            pos[0] = destX;
            pos[1] = destY;
            return;
        }

        pos[0] += mulFixed(factor, dx);
        pos[1] += mulFixed(factor, dy);
    }

    /**
     * obj1 and limit are {x, y, width, height} boxes, max holds the size limit per axis, and each
     * axis is handled on its own. With no limit, a box only grows to max around its centre: pos 10
     * and size 20 with max 40 become pos 0 and size 40.
     */
    private static void clampScrollRange(int[] obj1, int[] limit, int[] max, int time) {
        int i;

        for (i = 0; i < 2; i++) {
            if (limit == null) {
                if (obj1[2 + i] < max[i]) {
                    final int maxSize = max[i], halfsize = obj1[2 + i];

                    obj1[i] += (halfsize - maxSize) >> 1;
                    obj1[2 + i] = maxSize;
                }
            } else {
                // An empty box is first centred on the limit box. A box already at max size is
                // left as it is.
                if (obj1[2 + i] == 0) {
                    obj1[i] = limit[i] + (limit[2 + i] >> 1);
                } else if (obj1[2 + i] >= max[i]) {
                    continue;
                }

                int objSize = obj1[2 + i], objPos = obj1[i], boxPos = limit[i], boxSize = limit[2 + i];
                int x1, x2;
                int maxSize = max[i];
                int mergedSize;

                x1 = min(objPos, boxPos);
                x2 = max(objPos + objSize, boxPos + boxSize);
                mergedSize = x2 - x1;

                // The union is larger than max, so the box shrinks to max around its old centre
                // and then slides back inside the union.
                if (mergedSize > maxSize) {
                    obj1[i] += (objSize - maxSize) >> 1;
                    obj1[2 + i] = maxSize;

                    if (x1 > obj1[i]) {
                        obj1[i] = x1;
                    } else if (x2 < obj1[i] + maxSize) {
                        obj1[i] = x2 - maxSize;
                    }
                } else {
                    obj1[i] = x1;
                    obj1[2 + i] = mergedSize;
                }
            }
        }
    }

    private static int max(int x, int y) {
        if (x > y) return x;
        return y;
    }

    private static int min(int x, int y) {
        if (x < y) return x;
        return y;
    }

    /**
     * min is tested first, so it wins when min > max.
     */
    private static int clampValue(int value, int min, int max) {
        if (value <= min) return min;
        if (value >= max) return max;
        else return value;
    }

    private static int sign(int value) {
        if (value < 0) return -1;
        if (value > 0) return 1;
        return 0;
    }

    /**
     * -1 and 5 give 4. y must be nonzero.
     */
    private static int positiveModulo(int x, int y) {
        int z;

        if ((z = x % y) < 0) return z + y;
        return z;
    }

    /**
     * Zero and negative bounds are returned unchanged.
     */
    private static int randomBelow(int value) {
        if (value <= 0) return value;
        return nextRandom() % value;
    }

    private static void clearBytes(byte[] values, int value) {
        int len = values.length;

        for (int i = 0; i < len; i++)
            values[i] = (byte) 0;
    }

    private static void fillShorts(short[] values, int value) {
        int len = values.length;

        for (int i = 0; i < len; i++)
            values[i] = (short) value;
    }

    private static void fillInts(int[] values, int value) {
        int len = values.length;

        for (int i = 0; i < len; i++)
            values[i] = value;
    }

    private static void fillBooleans(boolean[] values, boolean value) {
        int len = values.length;

        for (int i = 0; i < len; i++)
            values[i] = false;
    }

    /**
     * Sorts values[l..r] inclusive in ascending order with the first element as pivot. It recurses
     * on the left part and loops on the right.
     */
    private static void quickSort(int[] values, int l, int r) {
        int i, j, p, tmp;

        while (l < r) {
            p = values[l];
            j = r;
            i = l + 1;

            while (true) {
                while (i <= r && values[i] <= p) i++;
                while (j > l && values[j] > p) j--;
                if (i >= j) break;

                tmp = values[i];
                values[i] = values[j];
                values[j] = tmp;
            }

            values[l] = values[j];
            values[j] = p;

            quickSort(values, l, j - 1);
            l = j + 1;
        }
    }

    /**
     * Returns -1 for 0 and 31 for any negative value.
     */
    private static int highestSetBit(int val) {
        int j;

        for (j = 31; j >= 0; j--) {
            if ((val & (1 << j)) != 0) {
                return j;
            }
        }

        return -1;
    }

    /**
     * Bits are numbered least significant first within each byte.
     */
    private static int getBit(byte[] data, int pos) {
        return ((data[pos >> 3] >> (pos & 7)) & 1);
    }

    private static void setBit(byte[] data, int pos) {
        data[pos >> 3] = (byte) (data[pos >> 3] | (byte) (1 << (pos & 7)));
    }

    /**
     * h, s and l run 0..256 for 0..1 and are scaled to 14-bit fixed point. A grey with l 128 gives
     * 8192 * 255 >> 14 = 127, copied into all three channels as 0x7F7F7F.
     */
    private static int hslToRgb(int h, int s, int l) {
        int f1, f2, r, g, b;

        h <<= 6;
        s <<= 6;
        l <<= 6;

        if (s == 0) return (((l * 255) >> 14) & 0xff) * 0x10101;

        // 8192 is lightness 0.5.
        if (l < 8192) {
            f2 = mulFixed(l, (1 << 14) + s);
        } else {
            f2 = l + s - mulFixed(s, l);
        }

        f1 = (l * 2) - f2;

        r = 255 * hueToChannel(f1, f2, h + (1 << 14) / 3) >> 14;
        g = 255 * hueToChannel(f1, f2, h) >> 14;
        b = 255 * hueToChannel(f1, f2, h - (1 << 14) / 3) >> 14;

        return (clampValue(r, 0, 255) << 16) | (clampValue(g, 0, 255) << 8) | clampValue(b, 0, 255);
    }

    /**
     * Wraps h into 0..1 and evaluates the HSL piece for one channel, with breakpoints at 1/6, 1/2
     * and 2/3.
     */
    private static int hueToChannel(int f1, int f2, int h) {
        if (h < 0) h += 1 << 14;
        if (h > 1 << 14) h -= 1 << 14;

        if (6 * h < (1 << 14)) return f1 + mulFixed(f2 - f1, 6 * h);
        if (2 * h < (1 << 14)) return f2;
        if (3 * h < (2 << 14)) return f1 + mulFixed(f2 - f1, 6 * (((2 << 14) / 3) - h));

        return f1;
    }

    /**
     * Empties the stack and makes screen its only entry.
     */
    private static void startStack(int screen) {
        stackSize = 0;
        screenStack[stackSize] = screen;
        stackSize++;

        stackScroll = 0;

        clearSelection();
        selectScreen(screen, false);
    }

    /**
     * Drops the top without reselecting the screen below it, then pushes.
     */
    private static void replaceStackTop(int screen) {
        stackSize--;
        pushStack(screen);
    }

    private static void pushStack(int screen) {
        screenStack[stackSize] = screen;
        stackSize++;

        stackScroll = 0;

        clearSelection();
        selectScreen(screen, false);
    }

    /**
     * The stack must not be empty. The screen left on top is reselected with true, or -1 if none
     * remains.
     */
    private static int popStackValue() {
        stackSize--;
        int prev;
        prev = peekStack(0);

        stackScroll = 0;
        clearSelection();
        selectScreen(prev, true);

        return prev;
    }

    private static int peekStack(int unused) {
        int i;

        if ((i = stackSize) <= 0) return -1;
        return screenStack[i - 1];
    }

    /**
     * Each event fires once, when the previous value was below its threshold and the current one
     * has reached it. distanceEvents holds pairs {distance, kind | value << 8}, and timeEvents
     * holds triples {time, kind, value}.
     */
    private static void updateTimers(int dt) {
        int distance;
        int ticks;
        elapsedSeconds = accumTicks / 1000;

        // progressState[3] carries 14 fractional bits.
        distance = progressState[3] >> 14;
        ticks = currentTimeStep;

        if ((distance != lastDistance) || (ticks != lastEventTime)) {
            for (int var = 0; var < distanceEvents.length; var += 2) {
                if ((lastDistance < distanceEvents[var]) && (distance >= distanceEvents[var]))
                    triggerEvent(distanceEvents[var + 1] & 0xFF, distanceEvents[var + 1] >> 8);
            }

            for (int var = 0; var < timeEvents.length; var += 3) {
                if ((lastEventTime < timeEvents[var]) && (ticks >= timeEvents[var]))
                    triggerEvent(timeEvents[var + 1], timeEvents[var + 2]);
            }

            // parameters 19..23 are interpolated between their time keyframes
            for (int var = 19; var < 24; var++) {
                int pos1, pos2;
                int db;
                pos1 = pos2 = -1;

                // Finds the last keyframe at or before ticks and the first one after it, which
                // relies on timeEvents being in time order. Keyframes 10 -> 4 and 20 -> 8 at tick
                // 15 give 4 + 4 * 5 / 10 = 6. With no earlier keyframe the value is 0.
                for (int count = 0; count < timeEvents.length; count += 3) {
                    if (timeEvents[count + 1] == var) {
                        if (timeEvents[count] <= ticks) {
                            pos1 = count;
                        } else if (timeEvents[count] > ticks) {
                            pos2 = count;
                            break;
                        }
                    }
                }

                if (pos1 == -1) db = 0;
                else if ((pos2 != -1) && (timeEvents[pos1] != ticks)) {
                    db = timeEvents[pos1 + 2]
                            + (timeEvents[pos2 + 2] - timeEvents[pos1 + 2]) * (ticks - timeEvents[pos1])
                            / (timeEvents[pos2] - timeEvents[pos1]);
                } else db = timeEvents[pos1 + 2];

                levelParams[var] = db;
            }
            lastDistance = distance;
            lastEventTime = ticks;
        }

        if (eventCooldown > 0) {
            eventCooldown -= dt;
        }

        // The head of the queue is popped only once the cooldown has run out. A non-positive entry
        // is dropped without starting a new cooldown.
        if (pendingCards[0] != 0 && eventCooldown <= 0) {
            byte card = pendingCards[0];

            for (int slot = 0; slot < 14; slot++)
                pendingCards[slot] = pendingCards[slot + 1];
            pendingCards[15] = 0;

            if (card > 0) {
                // cardTable holds 6 ints per card, and cards are numbered from 1.
                if (cardTable[6 * (card - 1) + 5] == 100)
                    cardTable[6 * (card - 1) + 5] = 0;

                int type;
                if ((type = cardTable[6 * (card - 1)]) >= 9 && type <= 12) {
                    freeNodesByType(type + 24 - 9);
                }

                refreshPlacements();
                scanCommandSlots();
                eventCooldown = 800;
            }
        }

        // levelParams[23] is the spawn interval in seconds. Bit 8 or 9 selects a vertical spawn.
        if ((accumTicks - lastSpawnTime) / 1000 >= levelParams[23] && findBestSlot(1) == 0
                && findAdjacentPair(26, spawnPoint)) {
            boolean isVertical = false;
            if ((1 << getBitIndex()) == 256 || (1 << getBitIndex()) == 512) isVertical = true;

            spawnArmy(spawnPoint[0], isVertical, false, 0);

            lastSpawnTime = accumTicks;
        }
    }

    /**
     * Kinds 0..5 top up card type kind + 1 to value copies. Kinds 6..9 add types 9..12, and 10 and
     * 11 add types 7 and 8. Kind 15 does nothing, 16 raises the difficulty level, and 17 and 18
     * store value into levelParams.
     */
    private static boolean triggerEvent(int kind, int value) {
        int slot;
        boolean result;
        int count;

        slot = -1;
        result = false;
        count = 1;
        int last = 0;

        if ((0 <= kind) && (kind <= 5)) {
            int type = kind + 1;
            count = value - countSlotsOfType(type);

            if (count > 0) slot = type;
        } else if ((6 <= kind) && (kind <= 9)) {
            slot = kind + 9 - 6;
        } else if (kind == 10) {
            slot = 7;
        } else if (kind == 11) {
            slot = 8;
        } else if (kind != 15) {
            if (kind == 16) {
                difficultyLevel++;
                getDifficulty();
                applyDifficulty();
                last = -1;
            } else if (kind == 17) {
                levelParams[kind] = value;
                pickBitIndex();
            } else if (kind == 18) {
                levelParams[kind] = value;
            }
        }

        if (slot != -1) {
            while (--count >= 0) {
                int findSlot = 0;
                int sitem = 0;

                // reuse a reserved entry of this type, if there is one
                while (findSlot < 270) {
                    if ((cardTable[findSlot] == 0) && (cardTable[findSlot + 3] == -1)
                            && ((cardTable[findSlot + 5] >> 16) == slot)) {
                        cardTable[findSlot] = slot;
                        cardTable[findSlot + 3] = (short) (cardTable[findSlot + 5]);
                        cardTable[findSlot + 5] = 0;

                        sitem = findSlot / 6 + 1;
                        break;
                    }
                    findSlot += 6;
                }

                if (slot == 8) bombCount++;

                if (sitem > 0) {
                    cardTable[(sitem - 1) * 6 + 3] = 1;

                    if ((difficulty >= 2) && (difficulty < 5)) cardTable[(sitem - 1) * 6 + 5] = 100;

                    last = sitem;
                    result = true;
                } else if ((sitem = findBestSlot(slot)) > 0) {
                    cardTable[(sitem - 1) * 6 + 3]++;

                    last = sitem;
                    result = true;
                }
            }

            scanCommandSlots();
        }

        // On these difficulty levels the last card touched is queued for updateTimers. Kind 16
        // queues -1, which is later popped without effect.
        if ((difficulty >= 2) && (difficulty < 5) && (last != 0)) {
            for (int apply = 0; apply < pendingCards.length; apply++) {
                if (pendingCards[apply] == 0) {
                    pendingCards[apply] = (byte) last;
                    break;
                }
            }
        }

        return result;
    }

    private static int getBitIndex() {
        if (bitIndex < 0) pickBitIndex();
        return bitIndex;
    }

    /**
     * Bit 8 is followed by bit 9. Otherwise a random set bit of levelParams[17] is chosen, and a
     * zero mask gives -1 so the loop below cannot spin forever. Picking a bit restarts the spawn
     * timer.
     */
    private static void pickBitIndex() {
        int tmp;

        if ((bitIndex >= 0) && (((1 << bitIndex) == 256) || ((1 << bitIndex) == 512))) {
            if ((tmp = highestSetBit(512)) != bitIndex) {
                bitIndex = tmp;
                return;
            }
        }

        if (levelParams[17] == 0) bitIndex = -1;
        else {
            do {
                tmp = randomBelow(32);
            } while ((levelParams[17] & (1 << tmp)) == 0);

            bitIndex = tmp;
        }

        lastSpawnTime = accumTicks;
    }

    /**
     * Options are written only together with the save data, so optionsDirty alone writes nothing.
     */
    private static void flushSaveData() {
        if (saveDirty) {

            if (optionsDirty) {
                saveOptions();
                optionsDirty = false;
            }

            writeRecord("ssp", saveData);

            saveDirty = false;
        }
    }

    private static void resetSaveState() {
        for (int var = 3; var <= 4; var++) settings[var] = 0;
        settings[4] = 1;

        if (saveData != null)
            clearBytes(saveData, 0);
        else
            saveData = new byte[281];

        setCell(0, 0, 1);
        setCell(1, 0, 1);

        saveData[222] = 1;
        saveData[223] = 1;

        // profileSlot is stored at 278 and flushed before the records are reset.
        if (saveData[279] > 0) {
            saveData[278] = (byte) profileSlot;

            saveData[279] = 0;

            saveDirty = true;

            flushSaveData();
        }

        resetRecords(0);
        saveDirty = true;
        optionsDirty = true;

        flushSaveData();

        updateStatusSlots();
    }

    /**
     * Rows are 75 bytes: 25 cells of 3 bytes, each a big-endian word in bytes 0-1 and a value in
     * byte 2. Rows 0 and 1 fill bytes 0..149.
     */
    private static int getCell(int row, int col) {
        return (saveData[row * 75 + col * 3 + 2]);
    }

    private static void setCell(int row, int col, int val) {
        saveData[row * 75 + col * 3 + 2] = (byte) val;
        saveDirty = true;
    }

    private static int countCellsAtLeast(int threshold) {
        int count;

        count = 0;

        for (int j = 0; j <= 1; j++)
            for (int i = 0; i < 25; i++)
                if (getCell(j, i) >= threshold) count++;

        return count;
    }

    private static int getWord(int row, int col, int byteOff) {
        return (((saveData[row * 75 + col * 3 + (byteOff << 1)] & 0xFF) << 8)
                + (saveData[row * 75 + col * 3 + (byteOff << 1) + 1] & 0xFF));
    }

    /**
     * Writes bytes 0-1 of the cell, then refreshes the per-profile totals at 150 and 158.
     */
    private static void setWord(int row, int col, int byteOff, int v) {
        saveData[row * 75 + col * 3 + 0] = (byte) (v >> 8);
        saveData[row * 75 + col * 3 + 1] = (byte) v;

        int wordSum = 0;

        for (int i = 0; i < 25; i++)
            wordSum += getWord(row, i, 0);

        // keep the best row total and add any improvement to the running total
        int diffScore = max(wordSum - getIntAt(150), 0);
        setIntAt(150, max(wordSum, getIntAt(150)));
        setIntAt(158, getIntAt(158) + diffScore);
    }

    private static int sumRow(int row, int ofs) {
        int sum;

        sum = 0;

        for (int var = 0; var < 25; var++) {
            sum += getWord(row, var, 0);
        }

        return sum;
    }

    /**
     * The byte lives at offset + profileSlot.
     */
    private static int getByteAt(int offset) {
        return (saveData[offset + profileSlot]);
    }

    private static void setByteAt(int offset, int v) {
        saveData[offset + profileSlot] = (byte) v;
        saveDirty = true;
    }

    /**
     * Reads a big-endian int, so bytes 0, 0, 1, 2 give 258.
     */
    private static int getIntAt(int offset) {
        int pos;

        // offsets below 230 are per profile slot
        pos = (offset >= 230 ? offset : offset + (profileSlot << 2));

        return (((saveData[pos] & 0xFF) << 24) + ((saveData[pos + 1] & 0xFF) << 16)
                + ((saveData[pos + 2] & 0xFF) << 8) + (saveData[pos + 3] & 0xFF));
    }

    private static void setIntAt(int offset, int v) {
        int pos;

        pos = (offset >= 230 ? offset : offset + (profileSlot << 2));

        saveData[pos + 0] = (byte) (v >>> 24);
        saveData[pos + 1] = (byte) (v >> 16);
        saveData[pos + 2] = (byte) (v >> 8);
        saveData[pos + 3] = (byte) v;

        saveDirty = true;
    }

    /**
     * Bits are read least significant first, starting at byte 228.
     */
    private static int getFlag(int idx, int bit) {
        return ((saveData[228 + (bit >> 3)] >> (bit & 7)) & 1);
    }
}
