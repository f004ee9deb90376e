import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] rgbData;
    private static int dataOffset;
    private static int dataLength;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static int chunkLength;
    private static byte[] chunkBuffer = new byte[10369];
    private static int bitBuffer;
    private static int bitCount;
    private static int readPos;
    private static byte[] imageData;
    private static int imageDataLength;
    private static String[] labels = new String[217];
    private static int frameIndex = 0;
    private static Graphics graphics;
    private static boolean running;
    private static boolean paused;
    private static boolean exitRequested;
    private static GameScreen instance;
    private static int gameState;
    private static Object lock = new Object();
    private static boolean repaintPending;
    private static int keyStates;
    private static int keysPressed;
    private static int keysReleased;
    private static String statusText;
    private static int animSpeed;
    private static int elapsedSeconds;
    private static int[] gridValues;
    /** Per-unit records, 47 ints each. */
    private static int[] unitTable;
    /** Per-card records, 6 ints each. */
    private static int[] cardTable;
    private static int difficulty;
    private static int huffLength;
    private static int activeActor;
    private static int baseIndex;
    private static String message;
    private static int errorCode;
    private static int[] anchor;
    private static int[] baseX;
    private static short[] attributeValues;
    private static int[] codeLengths;
    private static int[] attributeHeads;
    private static int[] barLayout;
    private static int originX;
    private static int originY;
    private static int blockCount;
    private static int[] actorData;
    private static int gameMode;
    private static boolean[] flags;
    private static short[] sineTable;

    private static void drawUnit(int i1, int i2, int i3, boolean bl, int i6) {
        int i7 = unitTable[(-1 + i3) * 47 + 18];
        int i8 = 0;
        if (i7 > 0)
            i8 = cardTable[(i7 - 1) * 6];
        int i10 = i8;
        int i11 = unitTable[(-1 + i3) * 47 + 1];
        int i9 = -1;
        int i15 = -1;
        int i12 = -1;
        int i13 = -1;
        if (i6 == 1) {
            i9 = i1 - 28;
            i12 = 56;
            i15 = i2 - 93;
            i13 = 93;
        }
        int i16 = unitTable[(-1 + i3) * 47];
        boolean bool4 = false;
        if (i16 == 3 || i16 == 4)
            bool4 = true;
        int i18;
        if ((!bool4) || (i10 < 1) || (i10 > 6)
                || (unitTable[(-1 + i3) * 47 + 1] == 1))
            i18 = 30;
        else if (i10 == 2)
            i18 = 20;
        else
            i18 = getSlotOffset(i10, 4);
        int i19 = i2 + i18;
        // Rounds the 14-bit fixed-point field 13 up to whole units and clamps it at 0. Addition
        // binds tighter than the shift, so 16384 gives 1, 16385 gives 2, and 0 gives 0.
        int i20 = max(0,
                -1 + unitTable[(-1 + i3) * 47 + 13] + 16384 >> 14);
        boolean bool6 = false;
        int i21 = unitTable[(-1 + i3) * 47 + 2];
        int i22 = unitTable[(-1 + i3) * 47 + 3];
        int i25 = 0;
        // Direction 2 is resolved from the change between fields 6/7 and 10/11. A larger vertical
        // change gives 3 or 4. Otherwise any horizontal change gives 5, with flip 4 when it is
        // positive. No change gives 1. Equal deltas count as horizontal.
        if (i22 == 2) {
            int i24 = unitTable[(-1 + i3) * 47 + 6]
                    - unitTable[(-1 + i3) * 47 + 10];
            int i23;
            if (abs(i23 = unitTable[(-1 + i3) * 47 + 7]
                    - unitTable[(-1 + i3) * 47 + 11]) > abs(i24)) {
                int i28 = 0;
                if (i23 > 0)
                    i28 = 1;
                i22 = 4 - i28;
            }
            else if (abs(i24) > 0) {
                i22 = 5;
                if (i24 > 0)
                    i25 = 4;
            }
            else
                i22 = 1;
        }
        int i5;
        if ((i5 = findAttribute(i21, i22)) != -1) {
            int i27;
            int s29 = attributeValues[i27 = i5 + 1];
            int i30;
            // Animated only when the direction's period is non-negative and more than one frame
            // exists. With 4 frames, period 8 and field 4 = 13, the offset is 4*5/8 = 2.
            if ((codeLengths[i30 = i22 << 1] >= 0) && (i30 = attributeValues[i27 + 1]) > 1) {
                int i31 = codeLengths[(i22 << 1) + 1];
                s29 += i30 * (unitTable[(-1 + i3) * 47 + 4] % i31)
                        / i31;
            }
            // Clip to the 56x93 box above the unit, then restore the full 240x320 screen before
            // anything else draws.
            if (i6 != 0)
                setClipRect(i9, i15, i12, i13);
            drawObject(s29, i1, i19, 33, i25);
            if (i6 != 0)
                setClipRect(0, 0, 240, 320);
            int i33;
            if ((i33 = findAttribute(i21,
                    attributeValues[i5 + 3])) != -1) {
                int i34;
                s29 = attributeValues[i34 = i33 + 1];
                drawObject(s29, i1 + attributeValues[attributeHeads[i21]
                        - 3 + 1], i19 + attributeValues[attributeHeads[i21]
                        - 3 + 2], 33, i25);
            }
            if ((unitTable[(-1 + i3) * 47 + 19] & 2) != 0) {
                drawObject(10, i1, i19, 33, 0);
                bool6 = true;
            }
        }
        if (!bool6)
            if ((findOrderIndex(22) <= 0)
                    && (findOrderIndex(20) <= 0)) {
            }
            else
                bool6 = true;
        if ((bool4) && (bl)) {
            int i35 = -1;
            int i36 = -1;
            // Single-pass loop so that break can skip the remaining checks once a sprite is
            // chosen.
            do {
                if (i10 == 26 || (unitTable[(-1 + i3) * 47 + 19] & 1) != 0) {
                    i35 = 62;
                    i36 = 69;
                    break;
                }
                if ((unitTable[(-1 + i3) * 47 + 19] & 16) != 0) {
                    i35 = 62;
                    i36 = 68;
                }
                else if (i11 == 3) {
                    int i37;
                    if ((i7 > 0) && ((i37 = indexOfPageItem(
                            activeActor, i7)) >= 0)) {
                        i35 = 87;
                        i36 = -i37;
                    }
                    if (i35 == -1) {
                        int i14;
                        if ((i10 < 1) || (i10 > 6)) {
                            if (i10 == 20) {
                                i35 = 62;
                                i36 = 79;
                            }
                        }
                        else if ((i14 = unitTable[(-1 + i3) * 47 + 21]) == 14) {
                            i35 = 62;
                            i36 = 79;
                        }
                        else if (i14 >= 5) {
                            int i45 = lookupSprite(i14,
                                    1);
                            if (i10 == i45) {
                                i35 = 62;
                                i36 = 70 + (i14 - 5);
                            }
                            else
                                i35 = 63 + (i45 - 2);
                        }
                    }
                }
                break;
            } while (false);
            if (i35 != -1)
                reserveSprite(i35, i36, i1, i19 - 93);
        }
        if ((bool4)
                && ((i11 == 3) || ((i11 == 2) && (peekStack(0) == 21)))) {
            // i46 adds only bool6. i39 also takes flag bit 8 and is used for the single slot at
            // i20 - 1.
            int i46 = 80 + (bool6 ? 1 : 0);
            int i38 = 0;
            if ((unitTable[(-1 + i3) * 47 + 19] & 8) != 0)
                i38 = 1;
            int i47 = i38 | (bool6 ? 1 : 0);
            int i39 = 80 + i47;
            int i40 = 0;
            // Pass 0 draws frame 83 in all five slots. Pass 1 overlays them and fills slots below
            // i20. Slots are drawn right to left, 4 pixels apart.
            while (i40 < 2) {
                int i41 = i1 + 8;
                int i42 = i19 - 55;
                int i43 = 4;
                while (i43 >= 0) {
                    int i29;
                    if (i43 != i20 - 1)
                        i29 = 0;
                    else
                        i29 = 1;
                    int i48 = i29;
                    int i26 = -1;
                    if (i40 == 0)
                        i26 = 83;
                    else {
                        i26 = 82;
                        if (i43 < i20)
                            i26 = i48 != 0 ? i39 : i46;
                    }
                    if (i26 != -1)
                        drawFrame(i26, i41, i42, 3, 0);
                    i43--;
                    i41 -= 4;
                }
                i40++;
            }
        }
        if ((bool4) && (i11 == 2)) {
            int i48;
            if ((i48 = unitTable[(-1 + i3) * 47 + 14]) > 0) {
                // Lost share of field 14 in 10-bit fixed point. With 14 = 100 and 15 = 25:
                // 75*1024/100 = 768, and 768*28 >> 10 = 21 pixels of the 28-pixel bar.
                int i49 = (i48 - unitTable[(-1 + i3) * 47 + 15] << 10)
                        / i48;
                int i53 = 11;
                int i52 = 28;
                int i51 = i19 - 93;
                int i50 = i1 - 14;
                int i44 = i49 * 28 >> 10;
                graphics.setColor(0);
                graphics.fillRect(i50 + i44, i51, 28 - i44, 11);
                graphics.setColor(65280);
                graphics.fillRect(i50, i51, i44 + 1, 11);
                graphics.setColor(16777215);
                graphics.drawRect(i50, i51, 28, 11);
            }
        }
    }

    private static void drawCursor() {
        int i1 = originX + (baseX[0] >> 14);
        int i2 = originY + (baseX[1] >> 14);
        int i;
        // i is reused: first as the top of the stack, then as order 34's value driving the
        // sideways sway.
        if ((((i = peekStack(0)) == 20) || (i == 11))
                && ((i = getOrderValue(34)) > 0))
            i1 += sineTable[i << 2 >> 5 & 511]
                    * (getFrameWidth(5) >> 3) >> 14;
        drawFrame(5, i1, i2, 20, 0);
    }

    // Returns the drawn box position packed as (x << 16) | y.
    private static int drawSprite(int i1, int i2, int i3, int i4, int i5,
            int i6, int i7) {
        int i8 = i2 + (i4 >> 1);
        int i9 = i3 + (i5 >> 1);
        int i10 = i8;
        int i11 = i9;
        // Below 16384 (1.0) the box grows and slides from the card cell's centre toward its
        // target. The slide finishes at 8192, while the size keeps changing until 16384.
        if (i7 < 16384) {
            if (i6 > 0) {
                int i17 = cardTable[(i6 - 1) * 6 + 1];
                int i18;
                // Cell centre is 10*c + 5 before the anchor is subtracted, so column 3 gives 35.
                int i12 = (10 * i17 + (1 + i17) * 10) / 2
                        - anchor[0];
                int i13 = (10 * (i18 = cardTable[(i6 - 1) * 6 + 2]) + (1 + i18)
                        * 10) / 2 - anchor[1];
                int i14 = min(i7, 8192);
                i10 = i12 + (i8 - i12) * i14 / 8192;
                i11 = i13 + (i9 - i13) * i14 / 8192;
            }
            i4 = i4 * interpolate(i7, 0) >> 14;
            i5 = i5 * interpolate(i7, 1) >> 14;
        }
        int i15 = i10 - (i4 >> 1);
        int i16 = i11 - (i5 >> 1);
        int i20 = 0;
        int i21 = 0;
        if (i1 == 0) {
            i20 = 0;
            i21 = 16777215;
        }
        else if (i1 == 1) {
            i20 = 16777215;
            i21 = 6681313;
        }
        else if (i1 == 2) {
            i20 = 8841727;
            i21 = 16777215;
        }
        else if (i1 == 3) {
            i20 = 0;
            i21 = 16777215;
        }
        fillBox(i20, i21, i15, i16, i4, i5);
        // Packs x into the high 16 bits and y into the low 16. A negative y keeps only its low 16
        // bits, so callers must sign-extend it when unpacking.
        return (i15 << 16 & -65536) | i16 & '\uffff';
    }

    /**
     * Returns a scale where 16384 is 100%. Below 8192 it grows linearly, so 4096 gives 50% (8192).
     * From 8192 on it wobbles around 100% with an amplitude falling from 20 to 0. i2 picks the
     * table entry a quarter turn (128 of 512) ahead.
     */
    private static int interpolate(int i1, int i2) {
        int i3 = 0;
        int i4 = 100;
        int i5;
        if (i1 >= 8192) {
            int i7 = 50
                    * ((i1 - 8192) * 100 / 50)
                    >> 14;
            i3 = i7 * 32768 / 50 / 2;
            i5 = 20 * (50 - i7) / 50;
        }
        else {
            i4 = 100 * (i1 * 100 / 50) >> 14;
            i5 = 0;
        }
        int i6 = i4;
        if (i5 > 0)
            i6 = 100 + (i5
                    * (i2 == 0 ? sineTable[i3 >> 5 & 511]
                            : sineTable[128 + (i3 >> 5) & 511])
                    >> 14);
        return i6 * 16384 / 100;
    }

    private static void fillBox(int i1, int i2, int i3, int i4, int i5,
            int i6) {
        graphics.setColor(i2);
        graphics.fillRect(i3, i4, i5, i6);
        // Outline drawn after the fill so the border stays on top.
        graphics.setColor(i1);
        graphics.drawRect(i3, i4, i5, i6);
    }

    private static String formatNumber(int i) {
        return replacePlaceholder(labels[61],
                joinWithSeparator(String.valueOf(i),
                        labels[62]),
                1);
    }

    private static String formatTime(int i1, boolean b) {
        // Splits seconds into digits. 3725 gives hours 0,1, seconds 0,5, and minutes 0,2 when b is
        // false. When b is true the minutes are not wrapped and give 6,2.
        int i8 = i1 % 60 / 10;
        int i7 = i1 % 60 % 10;
        int i2 = i1 / 60;
        int i5 = i2 / 60 / 10;
        int i6 = i2 / 60 % 10;
        int i3;
        if (!b)
            i2 %= 60;
        int i4 = i2 / 10;
        i3 = i2 % 10;
        String[] arr9 = new String[6];
        arr9[0] = String.valueOf(i5);
        arr9[1] = String.valueOf(i6);
        arr9[2] = String.valueOf(i4);
        arr9[3] = String.valueOf(i3);
        arr9[4] = String.valueOf(i8);
        arr9[5] = String.valueOf(i7);
        return replacePlaceholders(b ? labels[58] : labels[57], arr9);
    }

    private static void drawBars(int i1, boolean b) {
        int i15 = 0;
        for (int i2 = 0; i2 < 2; i2++) {
            int i14;
            int i3 = (i14 = barLayout[0]) >> 1;
            int i4 = (i14 - barLayout[3]) >> 1;
            int i13 = 0;
            // Slides the bar in from above while gridValues[0] is below 16384. With 8192 and
            // height 30 the offset is -15.
            if (gridValues[0] != 16384)
                i13 = -i14 + (gridValues[0] * i14 >> 14);
            int i10 = i13 + i15;
            graphics.setColor(i2 == 0 ? 13562357 : 16109289);
            graphics.fillRect(0, i10, 240, i3);
            graphics.setColor(i2 == 0 ? 10413563 : 16490193);
            graphics.fillRect(0, i10 + i3, 240, i14 - i3);
            graphics.setColor(11329512);
            if (i2 == 0) {
                String str8 = formatNumber(i1);
                if (gameMode == 1) {
                    int i12 = i10 + i3 - getFontHeight(1024) / 2;
                    drawText(1024, str8, 72, i12, 17);
                    drawText(1024,
                            formatTime(elapsedSeconds, true),
                            168, i12, 17);
                }
                else if (flags[4]) {
                    int i12 = i10 + ((i14 - getFontHeight(1024)) >> 1);
                    drawText(1024,
                            replacePlaceholder(labels[143],
                                    formatNumber(getIntAt(158)), 1),
                            120, i12, 17);
                }
                else {
                    int i12 = readFlag(12);
                    int i17 = readFlag(14);
                    // The first 80% of the bar covers 0..readFlag(12). The remaining 20% covers
                    // readFlag(12)..readFlag(14), and the value is clamped to the latter.
                    i1 = min(i1, i17);
                    int i18 = barLayout[2];
                    int i7 = barLayout[1];
                    // Splits the space left by both bars into three equal gaps: left, middle and
                    // right.
                    int i6 = (240 - i18 - i7) / 3;
                    int i8 = 240 - i18 - i6;
                    int i9 = i10 + i4;
                    int i5 = barLayout[3];
                    graphics.setColor(8421504);
                    graphics.fillRect(i8, i9, i18, i5);
                    int i = (i18 - 2)
                            * 80 / 100;
                    int i27 = (i18 - 2) - i;
                    int i26 = i9 + 1;
                    int i11 = i8 + 1;
                    int i25 = i11 + i;
                    int i24 = i5 - 2;
                    graphics.setColor(14020601);
                    graphics.fillRect(i11, i26, i, i24);
                    graphics.setColor(11593983);
                    graphics.fillRect(i25, i26, i27, i24);
                    int i31;
                    if ((i31 = min(i1,
                            i12) * i / i12) > 0) {
                        graphics.setColor(16740066);
                        graphics.fillRect(i11, i26, i31, i24);
                    }
                    int i32;
                    if ((i1 > i12) && ((i32 = (i1 - i12)
                            * i27 / (i17 - i12)) > 0)) {
                        graphics.setColor(16730699);
                        graphics.fillRect(i25, i26, i32, i24);
                    }
                    graphics.setColor(8108741);
                    drawText(1024, str8,
                            i8 + (i18 >> 1),
                            i10 + i3 + (-50 * getFontHeight(1024) / 100),
                            17);
                    int i33;
                    int i30;
                    int i34 = i6 + 1;
                    i9 = i10 + i4;
                    i5 = barLayout[3];
                    graphics.setColor(8421504);
                    graphics.fillRect(i6, i9, i7, i5);
                    i30 = i7 - 2;
                    graphics.setColor(14020601);
                    graphics.fillRect(i34, i9 + 1, i30, i5 - 2);
                    // Below 3 the second bar stays empty and above 3 it stays full. At 3 it
                    // shrinks by huffLength out of readFlag(8)*1000.
                    if (difficulty >= 3) {
                        if (difficulty == 3)
                            if ((i33 = readFlag(8)
                                    * 1000) > 0) {
                                if (huffLength > 0)
                                    i30 = (i30 - 1)
                                            * (i33 - huffLength) / i33;
                            }
                            else
                                i30 = 0;
                    }
                    else {
                        i30 = 0;
                    }
                    graphics.setColor(16740066);
                    graphics.fillRect(i6 + 1, i9 + 1, i30, i5 - 2);
                }
            }
            else if ((i2 == 1) && (errorCode > 0)) {
                // errorCode is taken as the message width so the text is centred on 240. Text
                // wider than the screen stays still briefly, then scrolls left with period 4000. A
                // second copy errorCode + 60 further right fills the gap.
                int i19 = 120 - (errorCode >> 1);
                int i21 = i10 + ((i14 - getFontHeight(1024)) >> 1);
                int i22 = 0;
                if (i19 < 0) {
                    i19 = 0;
                    int i20;
                    if ((i20 = (animSpeed - baseIndex)
                            + -500) > 0) {
                        i22 = errorCode + 60;
                        i19 = 0 - i22 * (i20 % 4000) / 4000;
                    }
                }
                drawText(1024, message, i19, i21, 20);
                int i20;
                if ((i22 > 0) && ((i20 = i19 + i22) < 240))
                    drawText(1024, message, i20, i21, 20);
            }
            // Without b only the top bar is drawn.
            if (!b)
                break;
            i15 += i14;
        }
    }

    private static void clearScreen() {
        fillGradientRect(0, 0, 240, 320, 11991551, 6286335, 40);
    }

    // Text wider than the box scrolls back and forth inside it.
    private static void drawScrollingText(int i1, String str2, int i3, int i4,
            int i5, int i6, int i7) {
        // Text fits when its width plus padding on both sides fits the box, and it is then
        // centred.
        if (i5 + (i7 << 1) <= i6)
            drawText(1024, str2,
                    i3 + (i6 - i5) / 2, i4, 20);
        else {
            setClipRect(i3, i4 - i7, i6, 320 - i4);
            int i8 = i3 + i7;
            int i14 = (i6 - (i7 << 1));
            // Half-period of the back-and-forth scroll. It grows with how much the text overflows,
            // plus 200 of rest at each end.
            int i13 = (i5 - i14)
                    * 1000 / i14 + 400;
            int i12;
            // Folds time into a triangle wave so the text returns instead of jumping back.
            if ((i12 = animSpeed % (i13 * 2)) > i13)
                i12 = i13 * 2 - i12;
            int i11 = 0;
            if (i12 >= 200)
                if (i12 <= i13 - 200)
                    i11 = -(i5 - i14) * (i12 - 200) / (i13 - 400);
                else
                    i11 = -(i5 - i14);
            drawText(1024, str2, i8 + i11, i4, 20);
            setClipRect(0, 0, 240, 320);
        }
    }

    private static void layoutHud() {
        int i8 = 100;
        int i1 = 0;
        int i2 = 0;
        if (blockCount == 4) {
            i1 = 3;
            i8 = 100;
        }
        else if (blockCount == 6) {
            i1 = 12;
            i8 = 0;
        }
        else if (blockCount == 5) {
            // Evaluates to 24.
            i2 = max(20, 13) + 4;
            i8 = 0;
        }
        else if (blockCount == 3)
            i2 = 34;
        int i3 = actorData[6];
        // Widest of labels 182..216 and actorData[6], capped at 204 so the panel fits within 216
        // pixels including the 12-pixel margin.
        for (int i4 = 182; i4 <= 216; i4++) {
            i3 = max(i3,
                    textWidth(1024, labels[i4]));
        }
        int i9;
        int i5 = min(i3, 204);
        actorData[10] = i5;
        actorData[11] = (getFontHeight(1024) * 4) / 3;
        actorData[0] = (i9 = i5 + 12);
        actorData[1] = 12 + actorData[11] + actorData[7] + i1;
        actorData[4] = actorData[1] + i2;
        actorData[12] = (i9 - actorData[10]) >> 1;
        actorData[13] = 6;
        actorData[8] = (i9 - actorData[6]) >> 1;
        int i7 = 6 + actorData[11];
        actorData[9] = i7 + i1 * i8 / 100;
        // About half the panel width plus 13, never more than 108.
        actorData[5] = min((i9 + 23 + 4) >> 1, 108);
    }
}
