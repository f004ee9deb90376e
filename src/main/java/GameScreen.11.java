import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
implements Runnable
{
    private static int[] palette;
    private static int frameCounter;
    private static int cellCount;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] scratchBuffer = new byte[10369];
    private static int frameIndex;
    private static int timer2;
    private static int cameraX2;
    private static int xOffset;
    private static int cursorLimit;
    private static byte[] dataBuffer;
    private static int animPhase;
    private static int bsCount = 0;
    private static Graphics graphics;
    private static DataOutputStream outStream;
    public static Thread gameThread;
    private static int timer;
    private static int level;
    private static int bonus;
    private static int animStep;
    private static int animSpeed;
    private static int[] enemyData;
    private static byte[] saveData;
    private static int[] cardTable;
    private static int cursorX;
    private static int cursorY;
    private static int ammoCount;
    private static int cellValue;
    private static int baseIndex;
    private static int[] iconSlots;
    private static int[] candidateSlots;
    private static int[] iconBounds;
    private static int cursorCol;
    private static int cursorRow;
    private static int[] cameraBuffer;
    private static int[] cameraPos;
    private static int[] anchorScaled;
    private static int[] anchor;
    private static int[] anchorTarget;
    private static int[] colorIndex;
    private static short[] attributeValues;
    private static int[] attributeHeads;
    private static int[] baseX;
    private static boolean[] flags;
    private static boolean blockFinal;
    private static String dialogText2;
    private static short[] sineTable;

    /**
     * Stores a sprite pair in the first free icon slot (three ints per slot),
     * together with the packed centre of its on-screen rectangle.
     */
    private static void addIcon(int sprite, int value, int x, int y)
    {
        int slot = 0;
        for (int n = 0; n < 30; n++)
        {
            // Slots are three ints each and -1 marks a free one. When all 30 slots are used, the
            // icon is silently dropped.
            if (iconSlots[slot] == -1)
            {
                centerRect(iconBounds, sprite, x, y);
                clampRect(iconBounds, 1);
                int centerX = iconBounds[0] + iconBounds[2]/2;
                int centerY = iconBounds[1] + iconBounds[3]/2;
                iconSlots[slot] = sprite;
                iconSlots[slot + 1] = value;
                // X goes in the high 16 bits and Y in the low 16 bits; a negative Y would be read
                // back only through a (short) cast.
                iconSlots[slot + 2] = centerX << 16 & 0xffff0000 | centerY & 0xffff;
                return;
            }
            slot += 3;
        }
    }

    private static void centerRect(int[] rect, int sprite, int x, int y)
    {
        int size = getFrameWidth(sprite) << 16 & 0xffff0000 | getFrameHeight(sprite) & 0xffff;
        int width = scaleSize(23, size >> 16);
        // The cast sign-extends the low 16 bits of the packed size.
        int height = scaleSize(23, (short)size);
        // Centres the rectangle on x,y; for example, a width of 30 gives a left edge of x-15.
        rect[0] = x - (width >> 1);
        rect[1] = y - (height >> 1);
        rect[2] = width;
        rect[3] = height;
    }

    /**
     * Keeps the rectangle inside the play area and out of the bottom-right corner.
     * @return true if the rectangle did not have to be moved on either axis
     */
    private static boolean clampRect(int[] rect, int mode)
    {
        int width = rect[2];
        int height = rect[3];
        boolean insideX = false;
        boolean insideY = false;
        if (rect[0] < 1)
        {
            rect[0] = 1;
        }
        else if (rect[0] > 240 - width - 1)
        {
            rect[0] = 240 - width - 1;
        }
        else
        {
            insideX = true;
        }
        // The top limit is just under the header band whose height setupScreen stores in baseX[0].
        if (rect[1] < baseX[0] + 1)
        {
            rect[1] = baseX[0] + 1;
        }
        else if (rect[1] > 320 - height - 1)
        {
            rect[1] = 320 - height - 1;
        }
        else
        {
            insideY = true;
        }
        // A rectangle reaching into the bottom-right corner zone (x from 208, y from 288) is
        // snapped against the right edge, ending at y 288, and counts as moved.
        if (rect[1] + rect[3] >= 288 && rect[0] + rect[2] >= 208)
        {
            rect[1] = 288 - rect[3];
            rect[0] = 240 - rect[2];
            insideY = false;
            insideX = false;
        }
        return insideX & insideY;
    }

    private static void drawIcon(int slot, int x, int y)
    {
        int sprite;
        if ((sprite = iconSlots[slot]) >= 0)
        {
            drawFrame(sprite, x, y, 3, 0);
        }
        // For sprite 87 the second value is not drawn as a frame.
        if (sprite == 87)
        {
            new StringBuffer().append(1 - iconSlots[slot + 1]).toString();
            return;
        }
        int second;
        if ((second = iconSlots[slot + 1]) >= 0)
        {
            drawFrame(second, x, y, 3, 0);
        }
    }

    private static void setupScreen()
    {
        fillInts(cameraPos, 0);
        fillInts(anchorScaled, 0);
        fillInts(anchor, 0);
        for (int i = 0; i < 80; i++)
        {
            // Marks entries 16 to 95 of baseX as empty.
            baseX[i + 16] = -1;
        }
        int size = getFontHeight(1024);
        baseX[3] = size + 2;
        // The header is 140% of one text line plus 2; for example, a font height of 20 gives
        // 22*140/100 = 30.
        baseX[0] = (baseX[3]*140 / 100);
        baseX[1] = 72;
        baseX[2] = 144;
        baseX[15] |= 1<<3;
        // This is three text lines plus 6 pixels.
        int spacing = getFontHeight(1024)*3 + 6;
        baseX[13] = spacing;
        if (flags[0])
        {
            resetScores();
        }
        else if (flags[1])
        {
            initViewport();
        }
        updateViewport(cursorX, cursorY);
        snapshotPosition();
        if (animStep > 0)
        {
            String savedText = dialogText2;
            boolean savedFinal = blockFinal;
            selectScreen(peekStack(0), true);
            // The text and flag are put back only if blockFinal was set before the call; otherwise
            // whatever selectScreen leaves in them stays.
            if (savedFinal)
            {
                dialogText2 = savedText;
                blockFinal = true;
            }
        }
    }

    /**
     * Moves the camera position to the centre of the given cell, clamped to the camera bounds.
     */
    private static void updateViewport(int cellX, int cellY)
    {
        // Cells are 10 pixels wide and tall, and this is the cell centre; for example, cell 3
        // gives 35.
        int centerX = cellX*10 + 5;
        int centerY = cellY*10 + 5;
        int x = centerX;
        int clampedX = clampValue(centerX, cameraBuffer[0], cameraBuffer[0] + cameraBuffer[2] - 1);
        int clampedY = clampValue(centerY, cameraBuffer[1], cameraBuffer[1] + cameraBuffer[3] - 1);
        cameraPos[0] = clampedX;
        cameraPos[1] = clampedY;
        cameraPos[2] = 1;
        cameraPos[3] = 1;
        // This is the screen size (240 by 320) less the cursor size.
        candidateSlots[0] = 240 - cursorCol;
        candidateSlots[1] = 320 - cursorRow;
        clampScrollRange(cameraPos, cameraBuffer, candidateSlots, 0);
        clampScrollRange(cameraPos, null, candidateSlots, 0);
    }

    /**
     * Copies the camera position into the anchor, also in 18.14 fixed point.
     */
    private static void snapshotPosition()
    {
        anchor[0] = cameraPos[0];
        anchor[1] = cameraPos[1];
        // 18.14 fixed point, so 1 pixel is 16384; for example, 35 becomes 573440.
        anchorScaled[0] = anchor[0]<<14;
        anchorScaled[1] = anchor[1]<<14;
    }

    private static void setPosition(int newX, int newY)
    {
        cursorX = newX;
        cursorY = newY;
        updateViewport(newX, newY);
    }

    private static int getCellOffset(int col, int row)
    {
        int centerX = col*10 + 5;
        int centerY = row*10 + 5;
        int slot = findEntrySlot(col, row);
        int offset = 0;
        // The slot is 1-based and 0 means no entry. Entries are 6 ints, and the first is used as
        // the type for getSlotOffset.
        if (slot > 0)
        {
            offset = cardTable[(slot - 1)*6];
        }
        int packedOffset = offset;
        // Subtraction binds tighter than the shift, so the shifted value is the adjusted X. The
        // result is X in the high 16 bits and Y in the low 16 bits, read back with (short) to keep
        // the sign. For example, col 2, row 1 and type 7 give X = 25+24 = 49 and Y = 15-14-14 =
        // -13.
        return centerX - getSlotOffset(packedOffset, 5) << 16 & 0xffff0000 |
        (centerY - getSlotOffset(packedOffset, 3) + getSlotOffset(packedOffset, 4) & 0xffff);
    }

    private static void updateTarget(boolean immediate)
    {
        int packed;
        int x = (packed = getCellOffset(cursorX, cursorY)) >> 16;
        // The cast sign-extends the low 16 bits, so negative Y offsets come back correctly.
        short y = (short)packed;
        // Targets are in 18.14 fixed point, the same as anchorScaled. Coordinates from 131072 up
        // would overflow the shift.
        anchorTarget[0] = x<<14;
        anchorTarget[1] = y<<14;
    }
    private static int findAttribute(int headIndex, int value)
    {
        // Records are 4 shorts in a chain starting at the head. It stops at a -1 head or a record
        // whose value is -1. The returned index points at the value, and its data is at index+1.
        for (int i = attributeHeads[headIndex]; i != -1 && attributeValues[i] != -1; i += 4)
        {
            if (attributeValues[i] == value)
            {
                return i;
            }
        }
        return -1;
    }
    private static int getPackedPosition(int id)
    {
        int length = colorIndex.length;
        // colorIndex records are 5 ints: id, offset X, offset Y, box width, box height.
        for (int i = 0; i < length; i += 5)
        {
            if (colorIndex[i] == id)
            {
                return colorIndex[i + 3] << 16 & 0xffff0000 | colorIndex[i + 4] & 0xffff;
            }
        }
        // An id that is not listed falls back to its frame size, packed as width in the high and
        // height in the low 16 bits.
        return getFrameWidth(id) << 16 & 0xffff0000 | getFrameHeight(id) & 0xffff;
    }
    private static int getCellSize(int id)
    {
        int length = colorIndex.length;
        for (int i = 0; i < length; i += 5)
        {
            if (colorIndex[i] == id)
            {
                return colorIndex[i + 1] << 16 & 0xffff0000 | colorIndex[i + 2] & 0xffff;
            }
        }
        return 0;
    }
    private static void drawObject(int id, int x, int y, int align, int mode)
    {
        // A negative id draws nothing.
        if (id >= 0)
        {
            int length = colorIndex.length;
            for (int i = 0; i < length; i += 5)
            {
                if (colorIndex[i] == id)
                {
                    int offsetX = colorIndex[i + 1];
                    int offsetY = colorIndex[i + 2];
                    int sizeW = colorIndex[i + 3];
                    int sizeH = colorIndex[i + 4];
                    if (mode != 0)
                    {
                        // Mode 4 mirrors the offset horizontally and mode 5 vertically, so the
                        // frame stays in the same place inside its box when flipped.
                        if (mode == 4)
                        {
                            offsetX = sizeW - getFrameWidth(id) - offsetX;
                        }
                        else if (mode == 5)
                        {
                            offsetY = sizeH - getFrameHeight(id) - offsetY;
                        }
                    }
                    int drawX = x + offsetX;
                    int drawY = y + offsetY;
                    // 0xd masks the Graphics HCENTER, LEFT and RIGHT bits. For example, a box
                    // width of 40 with HCENTER moves drawX left by 20.
                    if ((align & 0xd) == 8)
                    {
                        drawX -= sizeW;
                    }
                    else if ((align & 0xd) == 1)
                    {
                        drawX -= sizeW/2;
                    }
                    // '2' is the char 50 (0x32), which masks the BOTTOM, TOP and VCENTER bits.
                    if ((align & '2') == 32)
                    {
                        drawY -= sizeH;
                    }
                    else if ((align & '2') == 2)
                    {
                        drawY -= sizeH/2;
                    }
                    // The box anchor is already applied to drawX and drawY, so anchor 0 is passed.
                    drawFrame(id, drawX, drawY, 0, mode);
                    return;
                }
            }
            drawFrame(id, x, y, align, mode);
            return;
        }
    }
    /**
     * Runs the draw script from its saved position until it runs out or reaches a later time.
     */
    private static void runDrawScript(int[] script, int time)
    {
        int pendingSprite = -1;
        int pendingScale = 0;
        int pendingFlip = 0;
        // Script layout: [0],[1] scale base; [2],[3] draw cursor; [4],[5] saved cursor; [6] loop
        // count; [7] loop start; [8] wait time; [9] align bits; [10] move bits; [11] clip flag;
        // [12] saved pc; [13],[14] origin.
        int pc = script[12];
        int length = script.length;
        int fillColor = 0;
        int borderColor = 0;
        int shapeWidth = 0;
        int shapeHeight = 0;
        while (true)
        {
            int shapeMode = 0;
            // The outer loop re-enters here after a shape is drawn, so that shapeMode starts again
            // at 0 for the next opcode.
            while (true)
            {
                // Stops when the script ends or its wait time is later than time; pc is saved in
                // script[12] so the next call resumes at the same opcode.
                if (pc < length && script[8] <= time)
                {
                    int op;
                    // The opcode is the low byte plus the sign bit, so the mask ignores flag bits
                    // 0x100 to 0xff0000 and 0x1000000 carried in the same word. Opcode
                    // MIN_VALUE+12 ends the script by jumping pc to the end. An unlisted opcode
                    // reads no operands, so any operands it had would be run as opcodes.
                    if ((op = script[pc++]) != Integer.MIN_VALUE + 12)
                    {
                        int opCode;
                        switch (opCode = op & 0x800000ff)
                        {
                            case Integer.MIN_VALUE + 1:
                                {
                                    script[0] = script[pc++];
                                    script[1] = script[pc++];
                                    if (script[11] > 0)
                                    {
                                        setClipRect(script[13], 0, script[0], script[14] + script[1]);
                                    }
                                }
                                break;
                            case Integer.MIN_VALUE + 2:
                                script[8] = script[pc++];
                                break;
                            case Integer.MIN_VALUE + 3:
                                {
                                    int scaleX = script[pc++];
                                    int scaleY = script[pc++];
                                    if (scaleX != -1)
                                    {
                                        // Operands are 2.14 fixed-point fractions of the scale
                                        // base. For example, script[0] = 240 and scaleX = 8192
                                        // give 240*8192 >> 14 = 120 pixels past the origin. A
                                        // value of -1 leaves that axis unchanged.
                                        script[2] = script[13] + (script[0]*scaleX >> 14);
                                    }
                                    if (scaleY != -1)
                                    {
                                        script[3] = script[14] + (script[1]*scaleY >> 14);
                                    }
                                    script[9] = op & 0xff0000;
                                    script[10] = op & 0xf00;
                                }
                                break;
                            case Integer.MIN_VALUE + 4:
                                pendingSprite = script[pc++];
                                pendingScale = script[pc++];
                                pendingFlip = op & 0x1000000;
                                break;
                            case Integer.MIN_VALUE + 5:
                                pendingSprite = script[pc++];
                                pendingFlip = op & 0x1000000;
                                pendingScale = 0;
                                break;
                            case Integer.MIN_VALUE + 6:
                                {
                                    script[2] += script[0]*script[pc++] >> 14;
                                    script[3] += script[1]*script[pc++] >> 14;
                                }
                                break;
                            case Integer.MIN_VALUE + 7:
                                // There is only one loop level: a second loop-start opcode
                                // overwrites the count and start of the first.
                                script[6] = script[pc++];
                                script[7] = pc;
                                break;
                            case Integer.MIN_VALUE + 8:
                                // A count of n runs the body n times; a count of 0 or 1 runs it
                                // once.
                                if (--script[6] > 0)
                                {
                                    pc = script[7];
                                }
                                break;
                            case Integer.MIN_VALUE + 10:
                                script[4] = script[2];
                                script[5] = script[3];
                                break;
                            case Integer.MIN_VALUE + 11:
                                script[2] = script[4];
                                script[3] = script[5];
                                break;
                            case Integer.MIN_VALUE + 13:
                                script[8] = pixelColor(script[pc++]*40, script[pc++] << 5);
                                break;
                            case Integer.MIN_VALUE + 14:
                                script[9] = op & 0xff0000;
                                break;
                            case Integer.MIN_VALUE + 15:
                                script[10] = op & 0xf00;
                                break;
                            case Integer.MIN_VALUE + 16:
                            case Integer.MIN_VALUE + 17:
                            case Integer.MIN_VALUE + 18:
                                {
                                    shapeWidth = script[0]*script[pc++] >> 14;
                                    shapeHeight = script[1]*script[pc++] >> 14;
                                    fillColor = script[pc++];
                                    // Opcode 16 fills only (mode 1), 17 draws a gradient (mode 3),
                                    // and 18 fills with an outline (mode 2).
                                    if (opCode == Integer.MIN_VALUE + 16)
                                    {
                                        shapeMode = 1;
                                    }
                                    else
                                    {
                                        borderColor = script[pc++];
                                        int outline = 0;
                                        if (opCode == Integer.MIN_VALUE + 18)
                                        {
                                            outline = 1;
                                        }
                                        shapeMode = 3 - outline;
                                    }
                                }
                                break;
                            case Integer.MIN_VALUE + 19:
                                {
                                    graphics.setColor(script[pc++]);
                                    graphics.fillRect(script[2], 0, script[0], script[3]);
                                }
                                break;
                        }
                        // A pending sprite is drawn right after the opcode that set it, then
                        // cleared.
                        if (pendingSprite != -1)
                        {
                            int spriteW = getFrameWidth(pendingSprite);
                            int spriteH = getFrameHeight(pendingSprite);
                            // The low byte is the number of columns and the next byte the number
                            // of rows, with 0 counted as 1. For example, 0x0203 tiles 3 columns by
                            // 2 rows, and the cursor then moves by the whole block.
                            int countX = max(1, pendingScale & 0xff);
                            int countY = max(1, pendingScale >> 8 & 0xff);
                            int stepX = spriteW*countX;
                            int stepY = spriteH*countY;
                            int baseDrawX = script[2];
                            int baseDrawY = script[3];
                            int align;
                            if (((align = script[9]) & 0x10000) != 0)
                            {
                                baseDrawX -= stepX;
                            }
                            else if ((align & 0x20000) != 0)
                            {
                                baseDrawX -= stepX/2;
                            }
                            if ((align & 0x100000) != 0)
                            {
                                baseDrawY -= stepY;
                            }
                            else if ((align & 0x200000) != 0)
                            {
                                baseDrawY -= stepY/2;
                            }
                            int mode = 0;
                            if ((pendingFlip & 0x1000000) != 0)
                            {
                                mode = 4;
                            }
                            if (pendingScale != 0)
                            {
                                int rowY = baseDrawY;
                                for (int row = 0; row < countY; row++)
                                {
                                    int colX = baseDrawX;
                                    for (int col = 0; col < countX; col++)
                                    {
                                        drawFrame(pendingSprite, colX, rowY, 0, mode);
                                        colX += spriteW;
                                    }
                                    rowY += spriteH;
                                }
                            }
                            else
                            {
                                drawFrame(pendingSprite, baseDrawX, baseDrawY, 0, mode);
                            }
                            int moveFlags;
                            // Bits 0x100 and 0x200 move the cursor up or down, and 0x400 and 0x800
                            // move it left or right; only one direction per axis applies.
                            if (((moveFlags = script[10]) & 0x100) != 0)
                            {
                                script[3] -= stepY;
                            }
                            else if ((moveFlags & 0x200) != 0)
                            {
                                script[3] += stepY;
                            }
                            if ((moveFlags & 0x400) != 0)
                            {
                                script[2] -= stepX;
                            }
                            else if ((moveFlags & 0x800) != 0)
                            {
                                script[2] += stepX;
                            }
                            pendingSprite = -1;
                        }
                        if (shapeMode > 0)
                        {
                            int rectX = script[2];
                            int rectY = script[3];
                            int rectFlags = script[10];
                            int align;
                            if (((align = script[9]) & 0x10000) != 0)
                            {
                                rectX -= shapeWidth;
                            }
                            else if ((align & 0x20000) != 0)
                            {
                                rectX -= shapeWidth/2;
                            }
                            if ((align & 0x100000) != 0)
                            {
                                rectY -= shapeHeight;
                            }
                            else if ((align & 0x200000) != 0)
                            {
                                rectY -= shapeHeight/2;
                            }
                            if (shapeMode == 3)
                            {
                                // The up-move bit also swaps the gradient colours.
                                if ((rectFlags & 0x100) != 0)
                                {
                                    int swap = fillColor;
                                    fillColor = borderColor;
                                    borderColor = swap;
                                }
                                fillGradientRect(rectX, rectY, shapeWidth, shapeHeight, fillColor, borderColor, 64);
                            }
                            else
                            {
                                graphics.setColor(fillColor);
                                graphics.fillRect(rectX, rectY, shapeWidth, shapeHeight);
                                if (shapeMode == 2)
                                {
                                    graphics.setColor(borderColor);
                                    graphics.drawRect(rectX, rectY, shapeWidth, shapeHeight);
                                }
                            }
                            if ((rectFlags & 0x100) != 0)
                            {
                                script[3] -= shapeHeight;
                            }
                            else if ((rectFlags & 0x200) != 0)
                            {
                                script[3] += shapeHeight;
                            }
                            if ((rectFlags & 0x400) != 0)
                            {
                                script[2] -= shapeWidth;
                                // Both ways out of this block leave the inner loop, so the
                                // right-move check is needed only when no left move happened.
                                break;
                            }
                            if ((rectFlags & 0x800) != 0)
                            {
                                script[2] += shapeWidth;
                            }
                            break;
                        }
                        continue;
                    }
                    pc = length;
                }
                script[12] = pc;
                return;
            }
        }
    }
    private static int getSlotOffset(int type, int kind)
    {
        // These are per-type offsets. Kind 3 is how far a marker sits above the row, kind 4 shifts
        // the row down, and kind 5 shifts the X position, which is nonzero only for type 7. Types
        // 9 to 12 share values.
        int isMiddle = 0;
        if (type >= 9 && type <= 12)
        {
            isMiddle = 1;
        }
        int isMiddleFlag = isMiddle;
        int isSpecial = 0;
        if (type == 18)
        {
            isSpecial = 1;
        }
        int isSpecialFlag = isSpecial;
        int isEight = 0;
        if (type == 8)
        {
            isEight = 1;
        }
        int isEightFlag = isEight;
        int isSeven = 0;
        if (type == 7)
        {
            isSeven = 1;
        }
        int isSevenFlag = isSeven;
        if (kind == 3)
        {
            if (isSevenFlag != 0)
            {
                return 14;
            }
            if (isEightFlag != 0)
            {
                return 13;
            }
            if (isSpecialFlag != 0)
            {
                return 19;
            }
            if (isMiddleFlag != 0)
            {
                return 13;
            }
            return 46;
        }
        if (kind == 4)
        {
            if (isSevenFlag != 0)
            {
                return -14;
            }
            if (isEightFlag != 0)
            {
                return 13;
            }
            if (isSpecialFlag != 0)
            {
                return -26;
            }
            if (isMiddleFlag != 0)
            {
                return 6;
            }
            return 30;
        }
        if (kind == 5 && isSevenFlag != 0)
        {
            return -24;
        }
        return 0;
    }
    private static int getSlotIndex(int type)
    {
        if (type == 7)
        {
            return 7;
        }
        if (type == 8)
        {
            return 9;
        }
        if (type == 18)
        {
            return 6;
        }
        if (type >= 9 && type <= 12)
        {
            return 25 + (type - 9);
        }
        // Types 1 to 6 share sprite 34 except type 5, which uses 33. Types 13 to 17 get their
        // sprites in drawSlot.
        if (type >= 1 && type <= 6)
        {
            int adjust = 0;
            if (type == 5)
            {
                adjust = 1;
            }
            return 34 - adjust;
        }
        return -1;
    }
    private static void drawSlot(int x, int y, int type, int count, int flags)
    {
        int bobOffset = 0;
        if ((flags & 8) != 0)
        {
            count = cellValue;
            // A bob of up to 5 pixels from a 512-entry sine table in 2.14 fixed point. The index
            // is about half of animSpeed - baseIndex; for example, a difference of 100 gives 1600
            // >> 5 = 50.
            bobOffset = 5*sineTable[animSpeed - baseIndex << 4 >> 5 & 0x1ff] >> 14;
        }
        int plain = 0;
        // Flag 1 draws at x,y without the per-type offsets.
        if ((flags & 1) > 0)
        {
            plain = 1;
        }
        int isPlain = plain;
        int spriteId = getSlotIndex(type);
        short overlayId = -1;
        int markerId = -1;
        if (type == 7 && count > 0)
        {
            overlayId = 8;
        }
        else if (type >= 14 && type <= 17)
        {
            int attrBase = -1;
            if (type >= 14 && type <= 17)
            {
                attrBase = 1;
            }
            if (attrBase != -1)
            {
                spriteId = attributeValues[findAttribute(attrBase, 1) + 1];
                overlayId = attributeValues[findAttribute(attrBase, 21) + 1];
            }
        }
        else if (type == 13)
        {
            overlayId = 20;
            spriteId = 19;
        }
        // Flag 2 takes precedence over flag 4.
        if ((flags & 2) > 0)
        {
            markerId = 55;
        }
        else if ((flags & 4) > 0)
        {
            markerId = 54;
        }
        int textY = getSlotOffset(type, 4);
        if (isPlain == 0)
        {
            x -= getSlotOffset(type, 5);
        }
        int rowY = isPlain != 0 ? y: y + textY;
        if (spriteId != -1)
        {
            if (type == 8 && count > 0)
            {
                // Copies are spaced a quarter of the frame width apart and centred on x. For
                // example, a count of 3 and a width of 40 give step 10 and a start at x-10.
                int step = getFrameWidth(spriteId) >> 2;
                int startX = x - (count - 1)*step/2;
                for (int n = 0; n < count; n++)
                {
                    drawObject(spriteId, startX, rowY, 33, 0);
                    startX += step;
                }
            }
            else
            {
                // The coloured bar is filled before the sprite so that the sprite is drawn over
                // it.
                if (type >= 1 && type <= 6)
                {
                    if (type != 5)
                    {
                        drawObject(32, x, rowY, 33, 0);
                    }
                    if (type == 1)
                    {
                        graphics.setColor(14480590);
                    }
                    else if (type == 2)
                    {
                        graphics.setColor(5751295);
                    }
                    else if (type == 3)
                    {
                        graphics.setColor(16769598);
                    }
                    else if (type == 4)
                    {
                        graphics.setColor(16736515);
                    }
                    else if (type == 5)
                    {
                        graphics.setColor(4128670);
                    }
                    else if (type == 6)
                    {
                        graphics.setColor(13778687);
                    }
                    int packedPos = getPackedPosition(spriteId);
                    int barX = x - (packedPos >> 16 >> 1);
                    int barY = rowY - (short)packedPos;
                    if (type == 5)
                    {
                        graphics.fillRect(barX + 9, barY + 20, 35, 47);
                    }
                    else
                    {
                        graphics.fillRect(barX + 24, barY + 28, 6, 20);
                    }
                }
                drawObject(spriteId, x, rowY, 33, 0);
            }
            if (overlayId != -1)
            {
                drawObject(overlayId, x, rowY, 33, 0);
            }
            if (markerId != -1)
            {
                drawObject(markerId, x, rowY - ((short)getPackedPosition(spriteId) >> 1) - bobOffset, 3, 0);
            }
        }
        if (type == 7 && ammoCount > 0)
        {
            graphics.setColor(11329512);
            // The ammo count is drawn at the unshifted y, not at the row position.
            drawText(1024, new StringBuffer().append(ammoCount).toString(), x, y, 33);
        }
    }
}
