import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] crcTable;
    private static int bitBuffer;
    private static int bitCount;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static int inflatePos;
    private static byte[] pngBuffer = new byte[10369];
    private static int pngLength;
    private static int pendingState = -1;
    private static int gameState;
    private static int frameCounter;
    private static byte[] resourceData;
    private static int resourceOffset;
    private static String[] texts = new String[217];
    private static Graphics graphics;
    private static DataOutputStream saveOutput;
    private static boolean paused;
    private static GameScreen instance;
    private static int keyState;
    private static String pendingMessage;
    private static int[] savedValues = new int[5];
    private static int pointerX;
    private static int pointerY;
    private static int pointerAction;
    private static boolean soundOn;
    private static Random random;
    private static int stateTime;
    private static int[] animSlots;
    private static int[] levelTable;
    private static int[] objectTable;
    private static int[] eventTable;
    private static int[] drawOrder;
    private static short[] itemData;
    private static int[] itemOffsets;
    private static int difficulty;
    private static int puzzleType;
    private static boolean puzzleActive;
    private static boolean puzzleSolved;
    private static boolean puzzleFinished;
    private static int panelAnim;
    private static int selectedIndex;
    private static int dragState;
    private static int sliderTarget;
    private static int sliderPosition;
    private static int sliderGoal;
    private static int sliderHue;
    private static int sliderVariant;
    private static int[] rgbTemp;
    private static boolean panelOpen;
    private static String puzzleText;
    private static boolean altVariant;
    /**
     * A shared int array whose slots mean different things per puzzleType. In type 4, slots 36 to
     * 45 hold piece positions, but in type 6 slot 36 is the hand's running time.
     */
    private static int[] puzzle;
    private static byte[] pieceImageData;
    private static byte[] gradientColors;
    private static int[] controlRect;
    private static boolean usesPointer;
    private static int sliderStep;
    private static short[] sineTable;

    private static void startPuzzle(int type, int level) {
        fill(puzzle, 0);
        // Levels are 1-based, with 47 ints per level record.
        int item = levelTable[(level - 1) * 47 + 2];
        int[] values = puzzle;
        int variant = 0;
        if (item == 16) {
            variant = 1;
        }
        values[15] = variant;
        int flag = 0;
        if (itemData[itemOffsets[item] - 3] == 1) {
            flag = 1;
        }
        int extraType = flag;
        panelOpen = false;
        selectedIndex = 0;
        dragState = 0;
        puzzleSolved = false;
        puzzleFinished = false;
        puzzleActive = true;
        // Type 9 is the piece puzzle. Types 6, 7 and 11 map to 1 to 3, and 12 and 13 map to 5 or 6
        // by the item flag. Any other type leaves puzzleType unchanged.
        if (type == 9) {
            puzzleType = 4;
            for (int piece = 0; piece < 5; piece++) {
                int slot = 26 + (piece << 1);
                int sprite;
                // packed position: x in the high 16 bits, y in the low 16 bits
                int position = spritePosition(sprite = piece + 103);
                puzzle[slot++] = (position >> 16) + spriteWidth(sprite) / 2;
                puzzle[slot] = (short) position + spriteHeight(sprite) / 2;
                // puzzle[16..20] holds the 1-based piece number at each position. puzzleResult
                // counts the board solved only when position i holds piece i + 1.
                puzzle[piece + 16] = piece + 1;
            }
            int first = randomInt(5);
            int second;
            // The indices differ from each other. At difficulty 5 and up, all four indices differ,
            // so the two swaps touch disjoint positions.
            while ((second = randomInt(5)) == first) {}
            swapPieces(first, second);
            if (difficulty >= 5) {
                int third;
                while ((third = randomInt(5)) == first || third == second) {}
                int fourth;
                while ((fourth = randomInt(5)) == first || fourth == second || fourth == third) {}
                swapPieces(third, fourth);
            }
            int margin = 0;
            // first pass finds the largest piece, second pass places pieces off screen
            for (int pass = 0; pass < 2; pass++) {
                for (int piece = 0; piece < 5; piece++) {
                    if (pass == 0) {
                        int sprite = piece + 103;
                        margin = max(margin, max(spriteWidth(sprite), spriteHeight(sprite)));
                    } else {
                        int target = puzzle[piece + 16] - 1;
                        int startX = 0;
                        int startY = 0;
                        if (piece == 0) {
                            startX = -margin;
                            startY = -margin;
                        } else if (piece == 1) {
                            startX = margin + 240;
                            startY = -margin;
                        } else if (piece == 2) {
                            startX = -margin;
                            startY = 160;
                        } else if (piece == 3) {
                            startX = margin + 240;
                            startY = margin + 320;
                        } else if (piece == 4) {
                            startX = 120;
                            startY = margin + 320;
                        }
                        // The start goes to the slot of the piece now at this position, stored in
                        // 14-bit fixed point.
                        int slot = 36 + (target << 1);
                        puzzle[slot] = startX << 14;
                        puzzle[slot + 1] = startY << 14;
                    }
                }
            }
            // Set before snapPieces so that puzzle[24..25] receives piece 4's home as the cursor
            // start.
            selectedIndex = 4;
            snapPieces();
            int board = 102 + puzzle[15];
            puzzle[6] = spriteWidth(board);
            puzzle[7] = spriteHeight(board);
            setPuzzleText(texts[200]);
        } else if (type != 13 && type != 12) {
            if (type == 6 || type == 7 || type == 11) {
                if (type == 6) {
                    puzzleType = 1;
                    setPuzzleText(texts[186]);
                    puzzle[25] = 187;
                } else if (type == 7) {
                    puzzleType = 2;
                    setPuzzleText(texts[193]);
                    puzzle[25] = 194;
                } else {
                    puzzleType = 3;
                    setPuzzleText(texts[202]);
                    puzzle[25] = 203;
                    puzzle[28] = max(0, 6);
                    puzzle[27] = max(1, puzzle[28]);
                    // 80 is five 16-pixel icons. With spacing 6 and an inset of 6, the width is 80
                    // + 24 + 12 = 116.
                    puzzle[29] = 80 + 4 * puzzle[28] + 2 * puzzle[27];
                }
                int record = lookupRecord(item, 40);
                short base = itemData[record + 1];
                puzzle[23] = base;
                puzzle[21] = base + 1;
                // drawPuzzle draws puzzle[24] + result, so results -1, 0 and 1 pick parts base +
                // 2, base + 3 and base + 4.
                puzzle[24] = base + 3;
                puzzle[22] = 131 + puzzle[15];
                puzzle[26] = itemData[record + 3];
                // The difficulty totals never exceed four of the five slots, so the search below
                // always finds a free slot. The remaining slot stays 0 and scores as neutral.
                int correct = 2;
                int wrong = 2;
                if (difficulty == 0) {
                    wrong = 1;
                } else if (difficulty == 2) {
                    correct = 1;
                } else if (difficulty == 4) {
                    correct = 1;
                    wrong = 3;
                }
                while (correct > 0 || wrong > 0) {
                    int slot;
                    do {
                        slot = randomInt(5);
                    } while (puzzle[slot + 16] != 0);
                    if (correct > 0) {
                        puzzle[slot + 16] = 1;
                        correct--;
                        continue;
                    }
                    puzzle[slot + 16] = -1;
                    wrong--;
                }
                int position = framePosition(puzzle[22]);
                puzzle[6] = position >> 16;
                puzzle[7] = (short) position;
                // -1 means nothing is chosen yet, and puzzleResult then returns 0.
                selectedIndex = -1;
            }
        } else {
            boolean alternate = false;
            if (type == 12) {
                alternate = true;
            }
            altVariant = alternate;
            puzzleType = extraType + 5;
            // Five x and y pairs of slot offsets from the board origin, read by drawPuzzle as
            // puzzle[16 + 2 * slot].
            if (altVariant) {
                puzzle[16] = 7;
                puzzle[17] = 11;
                puzzle[18] = 26;
                puzzle[19] = 57;
                puzzle[20] = 45;
                puzzle[21] = 65;
                puzzle[22] = 67;
                puzzle[23] = 61;
                puzzle[24] = 84;
                puzzle[25] = 46;
            } else {
                puzzle[16] = 22;
                puzzle[17] = 50;
                puzzle[18] = 48;
                puzzle[19] = 64;
                puzzle[20] = 66;
                puzzle[21] = 57;
                puzzle[22] = 83;
                puzzle[23] = 47;
                puzzle[24] = 96;
                puzzle[25] = 33;
            }
            if (puzzleType == 6) {
                for (int slot = 0; slot < 5; slot++) {
                    puzzle[slot + 26] = 0;
                }
                // This gives one to four filled slots, so at least one of five stays empty and the
                // do-while ends.
                int remaining = 1;
                if (difficulty >= 1) {
                    remaining++;
                }
                if (difficulty >= 3) {
                    remaining++;
                }
                if (difficulty >= 6) {
                    remaining++;
                }
                do {
                    int slot = 26 + randomInt(5);
                    if (puzzle[slot] == 0) {
                        puzzle[slot] = 1;
                        remaining--;
                    }
                } while (remaining > 0);
                sliderPosition = -1;
                setPuzzleText(altVariant ? texts[212] : texts[211]);
            } else {
                sliderTarget = 4;
                sliderPosition = 4 << 14;
                sliderHue = randomInt(16);
                sliderGoal = randomInt(8);
                sliderVariant = randomInt(5);
                // This keeps the slider from starting on the goal. The goal is 0 to 7 while the
                // slider range is 0 to 8.
                if (sliderGoal == sliderTarget) {
                    sliderGoal++;
                }
                setPuzzleText(texts[209]);
            }
            int board = (altVariant ? 113 : 116) + puzzle[15];
            puzzle[6] = spriteWidth(board);
            puzzle[7] = spriteHeight(board);
        }
        boolean pointer = false;
        if (puzzleType == 5 || puzzleType == 6 || puzzleType == 4) {
            pointer = true;
        }
        usesPointer = pointer;
        layoutPuzzle();
    }

    // blends two neighbouring palette entries; the position is 14-bit fixed point
    private static void gradientColor(int[] rgb, int position) {
        int wrapBoost = 0;
        int from;
        int to;
        int blend;
        // A negative position, as in the placing puzzle's -1, gives the flat colour of entry 0.
        if (position < 0) {
            from = 0;
            to = 0;
            blend = 0;
        } else {
            // The integer part picks an entry from 1 to 16, and the next entry wraps from 16 back
            // to 1. For example, (3 << 14) + 8192 gives from 4, to 5 and blend 128, which is
            // halfway. gradientColors must hold at least 17 * 3 bytes.
            from = 1 + (position >> 14) % 16;
            if ((to = 1 + from % 16) == 1) {
                // Only when wrapping from entry 16 to entry 1 does the first channel's end value
                // get 256 added.
                wrapBoost = 256;
            }
            blend = position >> 6 & 0xff;
        }
        for (int channel = 0; channel < 3; channel++) {
            int index = channel;
            int start = (gradientColors[from * 3 + channel] & 0xff) * (256 - blend);
            int end = gradientColors[to * 3 + channel] & 0xff;
            int boost = 0;
            if (channel == 0) {
                boost = wrapBoost;
            }
            rgb[index] = start + (end + boost) * blend >> 8;
        }
    }

    private static void setPuzzleText(String text) {
        puzzleText = text;
        puzzle[14] = wrapText(1024, puzzleText);
    }

    /**
     * Returns 1 for solved, -1 for wrong and 0 for neutral or no choice. For types 1 to 3, it
     * returns the chosen slot's value.
     */
    private static int puzzleResult() {
        if (puzzleType == 4) {
            int solved = 1;
            for (int piece = 0; piece < 5; piece++) {
                int previous = solved;
                int inPlace = 0;
                if (puzzle[piece + 16] == piece + 1) {
                    inPlace = 1;
                }
                solved = previous & inPlace;
            }
            if (solved != 0) {
                return 1;
            }
            return -1;
        }
        if (puzzleType == 6) {
            int solved = 1;
            for (int slot = 0; slot < 5; slot++) {
                int previous = solved;
                int empty = 0;
                if (puzzle[slot + 26] == 0) {
                    empty = 1;
                }
                solved = previous & empty;
            }
            if (solved != 0) {
                return 1;
            }
            return -1;
        }
        if (puzzleType == 5) {
            // Returns 1 on the goal, 0 one step away and -1 further off.
            return clamp(1 - abs(sliderTarget - sliderGoal), -1, 1);
        }
        if (selectedIndex != -1) {
            return puzzle[16 + selectedIndex];
        }
        return 0;
    }

    private static void updatePuzzle(int state, int delta) {
        if (state == 22 && stateTime >= 400) {
            setState(23);
        } else if (state == 23) {
            // A sliding puzzle counts as solved only once no piece is being dragged.
            if (puzzleResult() > 0 && puzzleType == 4 && dragState == 0) {
                puzzleSolved = true;
            }
            if (puzzleSolved) {
                startTransition(state, 3);
            }
        } else if (state == 24) {
            if (stateTime >= 1000) {
                puzzleFinished = true;
            }
            if (puzzleFinished) {
                startTransition(currentState(0), 3);
                int threshold = 1610612736;
                // Scans 50 animation slots of 8 ints each. Slot ids are 1-based, matching
                // findAnimation.
                for (int slot = 0; slot < 400; slot += 8) {
                    if (animSlots[slot] != 0 && (animSlots[slot] & 0x20) == 0 && animSlots[slot + 6] >= threshold) {
                        stopAnimation(slot / 8 + 1);
                    }
                }
            }
        }
        if (puzzleType != 4) {
            if (puzzleType == 5) {
                int offset = (sliderTarget << 14) - sliderPosition;
                // Repeats the held step only after the slider has fully reached its previous
                // target.
                if (sliderStep != 0 && offset == 0) {
                    moveSlider(sliderTarget + sliderStep);
                }
                return;
            }
            if (puzzleType == 6 && puzzleActive) {
                int grabAnim = findAnimation(30);
                int dropAnim = findAnimation(31);
                if (grabAnim > 0) {
                    int progress = animSlots[(grabAnim - 1 << 3) + 2];
                    int[] values = puzzle;
                    int nearEnd = 0;
                    // 3276 is about a fifth of 16384, so the last fifth of the grab shows the
                    // second hand sprite.
                    if (16384 - progress < 3276) {
                        nearEnd = 1;
                    }
                    values[35] = 88 + nearEnd;
                    return;
                }
                if (dropAnim > 0) {
                    int progress = animSlots[(dropAnim - 1 << 3) + 2];
                    int target;
                    // Full progress adds only 16384 * 47 / 10 >> 14 = 4 pixels.
                    int x = ((target = animSlots[(dropAnim - 1 << 3) + 4]) >> 16) + (progress * 47 / 10 >> 14);
                    // Relies on puzzle[2..3], which drawPuzzle writes only once the panel is open.
                    int y = puzzle[3] + puzzle[9] + puzzle[7];
                    puzzle[33] = x << 14;
                    puzzle[34] = y << 14;
                    puzzle[35] = 88;
                    return;
                }
                int previousTime;
                int time = (previousTime = puzzle[36]) + delta;
                puzzle[36] = time;
                short sine;
                // swings the hand back and forth across the board every 1500 ms
                int eased = mulFixed(sine = sineTable[16384 * (time % 1500) / 1500 / 4 >> 5 & 0x1ff], mulFixed(sine, sine));
                // Every other 1500 ms the easing is reversed, so the hand sweeps across and back
                // in a 3000 ms cycle. puzzle[36] keeps growing by delta.
                if (time % 3000 >= 1500) {
                    eased = 16384 - eased;
                }
                int sweep = 16384 - eased;
                // Sweeps over 90% of the board, centred. For example, width 100 gives range 90 and
                // inset 5.
                int range = puzzle[6] * 90 / 100;
                int inset = puzzle[6] - range >> 1;
                int x = puzzle[2] + puzzle[8] + inset + (sweep * range >> 14);
                int fromCenter = abs(8192 - sweep);
                // The hand is lowest in mid-sweep and rises toward both ends.
                int y = puzzle[3] + puzzle[9] + puzzle[7] - (puzzle[7] / 2 * mulFixed(fromCenter, fromCenter) >> 14);
                puzzle[33] = x << 14;
                puzzle[34] = y << 14;
                puzzle[35] = 88;
            }
        }
    }

    private static void moveSlider(int target) {
        // Slider input is ignored outside the play state. Targets are clamped to 0 to 8.
        if (currentState(0) != 23) {
            return;
        }
        sliderTarget = clamp(target, 0, 8);
        if (puzzleType == 5) {
            evaluatePuzzle(false);
        }
    }

    private static void snapPieces() {
        if (puzzleType == 4) {
            for (int piece = 0; piece < 5; piece++) {
                // Home positions in slots 46 to 55 are indexed by piece number. The draw code
                // compares them with the current positions in slots 36 to 45 to tell moving pieces
                // apart.
                int home = 46 + (puzzle[piece + 16] - 1 << 1);
                int slot = 26 + (piece << 1);
                puzzle[home] = puzzle[slot] << 14;
                puzzle[home + 1] = puzzle[slot + 1] << 14;
                if (selectedIndex == piece) {
                    puzzle[24] = puzzle[slot] << 14;
                    puzzle[25] = puzzle[slot + 1] << 14;
                }
            }
            return;
        }
    }

    private static void drawPuzzle() {
        int state;
        // The panel opens over the first 400 ms of state 22, the same span updatePuzzle waits
        // before switching to state 23.
        int time = (state = currentState(0)) == 22 ? stateTime : 400;
        int width = puzzle[0];
        int height = puzzle[1];
        int progress = time * 16384 / 400;
        int position = animatePanel(1, 120 - width / 2, 160 - puzzle[4] / 2, width, height, panelAnim, progress);
        if (time >= 400) {
            panelOpen = true;
            int panelX = position >> 16;
            short panelY = (short) position;
            puzzle[2] = panelX;
            puzzle[3] = panelY;
            int textX = panelX + puzzle[12];
            int textY = panelY + puzzle[13];
            drawFrame(11663847, 11663847, textX, textY, puzzle[10], puzzle[11]);
            int lineY = textY + (puzzle[11] - fontHeight(1024) >> 1);
            graphics.setColor(13925550);
            drawText(1024, puzzleText, textX, lineY, puzzle[14], puzzle[10], 1);
            int boardX = panelX + puzzle[8];
            int boardY = panelY + puzzle[9];
            if (puzzleType == 4) {
                drawSprite(102 + puzzle[15], boardX, boardY, 20, 0);
                int added = 0;
                int count = 0;
                // draw order: resting pieces first, then moving ones
                for (int pass = 0; pass < 3; pass++) {
                    for (int piece = 0; piece < 5; piece++) {
                        int include = 0;
                        if (pass != 0) {
                            if (pass == 1) {
                                int moving = 0;
                                if (puzzle[36 + (piece << 1)] != puzzle[46 + (piece << 1)]
                                        || puzzle[36 + (piece << 1) + 1] != puzzle[46 + (piece << 1) + 1]) {
                                    moving = 1;
                                }
                                include = moving;
                            } else {
                                include = 1;
                            }
                        }
                        if (include != 0 && (added & 1 << piece) == 0) {
                            drawOrder[count++] = piece;
                            added |= 1 << piece;
                        }
                    }
                }
                for (int order = 0; order < 5; order++) {
                    // Walked in reverse, so moving pieces are drawn last and appear on top.
                    int piece = drawOrder[4 - order];
                    int slot = 36 + (piece << 1);
                    drawSprite(piece + 103, boardX + (puzzle[slot] >> 14), boardY + (puzzle[slot + 1] >> 14), 3, 0);
                }
                if (state == 23) {
                    int cursorX = boardX + (puzzle[22] >> 14);
                    int cursorY = boardY + (puzzle[23] >> 14);
                    int holding = 0;
                    // The held piece is shown while dragging, or while the cursor rests exactly on
                    // the selected piece's home.
                    if (dragState == 1 || puzzleActive && puzzle[22] == puzzle[24] && puzzle[23] == puzzle[25]) {
                        holding = 1;
                    }
                    int showPiece = holding;
                    int selected = selectedIndex;
                    if (showPiece != 0) {
                        drawSprite(puzzle[selected + 16] + 108 - 1, cursorX, cursorY, 3, 0);
                    }
                    drawSprite(5, cursorX, cursorY + spriteHeight(5) / 3, 6, 0);
                }
            } else if (puzzleType == 5 || puzzleType == 6) {
                int isPlacing = 0;
                if (puzzleType == 6) {
                    isPlacing = 1;
                }
                int placing = isPlacing;
                if (isPlacing == 0) {
                    int[] rect = controlRect;
                    if (puzzleType != 5 && puzzleType != 6) {
                        if (puzzleType == 3) {
                            rect[2] = 5 * (16 + puzzle[28]);
                            rect[3] = 30;
                            rect[0] = 120 - (rect[2] >> 1);
                            rect[1] = 160 - puzzle[4] / 2 + puzzle[1];
                        } else if (puzzleType == 1 || puzzleType == 2) {
                            rect[2] = 23;
                            rect[3] = 32;
                            rect[0] = 120 - puzzle[5] - rect[2] / 2;
                            rect[1] = 160 - rect[3] / 2;
                        }
                    } else {
                        rect[2] = puzzle[0] - (puzzle[0] >> 3);
                        rect[3] = max(20, 13);
                        rect[0] = 120 - rect[2] / 2;
                        rect[1] = 160 - puzzle[4] / 2 + puzzle[1];
                    }
                    int barHeight = max(20, 13);
                    int barWidth = controlRect[2];
                    int barX = controlRect[0];
                    int barY = controlRect[1];
                    // colour bar, one pixel column at a time
                    for (int column = 0; column < barWidth; column++) {
                        // Each bar spans ten palette steps starting one before sliderHue. The + 16
                        // keeps the position non-negative so gradientColor never takes its flat
                        // branch.
                        int hue = (column << 14) * 10 / barWidth + (sliderHue + 16 - 1 << 14);
                        gradientColor(rgbTemp, hue);
                        int color = rgb(rgbTemp[0], rgbTemp[1], rgbTemp[2]);
                        graphics.setColor(color);
                        graphics.fillRect(barX + column, barY, 1, barHeight);
                    }
                    // 163840 is 10 << 14, the same ten-step span the bar covers. At the starting
                    // sliderPosition of 4 << 14 the knob sits at 5/10 of the bar width.
                    int knobX = barX + (16384 + sliderPosition) * barWidth / 163840 - 10;
                    int knobY = barY + (barHeight >> 1) - 10;
                    // Matches the bar's colour under the knob. The bar column at (1 + pos) * w /
                    // 10 has hue pos + sliderHue + 15 + 1, which is the same palette position
                    // modulo 16.
                    gradientColor(rgbTemp, sliderPosition + (sliderHue << 14));
                    int color = rgb(rgbTemp[0], rgbTemp[1], rgbTemp[2]);
                    graphics.setColor(color);
                    graphics.fillRect(knobX + 4, knobY + 4, 13, 13);
                    drawSprite(119, knobX, knobY, 20, 0);
                }
                drawSprite((altVariant ? 113 : 116) + puzzle[15], boardX, boardY, 20, 0);
                for (int slot = 0; slot < 5; slot++) {
                    int slotX = boardX + puzzle[16 + (slot << 1)];
                    int slotY = boardY + puzzle[16 + (slot << 1) + 1];
                    int index = slot;
                    boolean filled = false;
                    if (puzzleType == 6 && puzzle[slot + 26] == 1) {
                        filled = true;
                    }
                    drawSlot(slotX, slotY, index, filled);
                }
                if (placing != 0 && puzzleActive) {
                    int handX = puzzle[31] >> 14;
                    int handY = puzzle[32] >> 14;
                    int grabAnim;
                    if ((grabAnim = findAnimation(30)) > 0) {
                        int animProgress = animSlots[(grabAnim - 1 << 3) + 2];
                        int target;
                        int targetX = (target = animSlots[(grabAnim - 1 << 3) + 4]) >> 16;
                        short targetY = (short) target;
                        handX += animProgress * (targetX - handX) >> 14;
                        handY += animProgress * (targetY - handY) >> 14;
                    }
                    drawSprite(puzzle[35], handX - 3, handY, 20, 0);
                }
            } else {
                int result = puzzleResult();
                drawPart(puzzle[21], boardX, boardY, 20, 0);
                int itemY = boardY + puzzle[26];
                drawPart(puzzle[22], boardX, itemY, 20, 0);
                if (puzzleType == 1) {
                    if (selectedIndex != -1) {
                        drawPart(126 + selectedIndex, boardX, itemY, 20, 0);
                    }
                } else if (result < 0) {
                    drawPart(133, boardX, itemY, 20, 0);
                }
                drawPart(puzzle[24] + result, boardX, itemY, 20, 0);
                drawPart(puzzle[23], boardX, itemY, 20, 0);
                int overlay = 120;
                if (puzzleType == 2) {
                    overlay = 121 + selectedIndex;
                }
                drawPart(overlay, boardX, itemY, 20, 0);
                if (puzzleType == 3) {
                    int stripWidth = puzzle[29];
                    int stripX = 120 - (stripWidth >> 1);
                    int stripY = panelY + height;
                    drawStretched(141, stripX, stripY, stripWidth, 30);
                    int iconX = stripX + puzzle[27];
                    stripY += 15;
                    for (int icon = 0; icon < 5; icon++) {
                        drawSprite(icon + 135, iconX, stripY, 6, 0);
                        if (icon == selectedIndex) {
                            drawSprite(140, iconX - 2, stripY, 6, 0);
                        }
                        iconX += 16 + puzzle[28];
                    }
                    int tileX = panelX + 4;
                    int tileY = panelY + puzzle[1] - 4;
                    int clipWidth = puzzle[0] - 8;
                    graphics.setColor(tintColor(selectedIndex));
                    setClip(tileX, 0, clipWidth, 320);
                    byte[] image;
                    int widthOffset;
                    // Tiles the strip by advancing with the big-endian 16-bit value at bytes 24
                    // and 25 of pieceImageData. That value must be positive or this loop never
                    // ends. The loop stops once tileX reaches twice the clip width.
                    for (; tileX < clipWidth + clipWidth; tileX += (image[widthOffset] & 0xff) << 8 | image[widthOffset + 1] & 0xff) {
                        drawEmbeddedImage(pieceImageData, 12, tileX, tileY, 36, false);
                        drawPart(143 + selectedIndex, tileX, tileY, 36, 0);
                        byte[] data = pieceImageData;
                        int headerOffset = 12;
                        image = data;
                        widthOffset = (data[24] & 0xff) << 8 | image[25] & 0xff;
                    }
                    // Restores the full 240x320 screen clip.
                    setClip(0, 0, 240, 320);
                }
            }
        }
        if (state == 23) {
            if (puzzleType == 1 || puzzleType == 2) {
                drawSprite(100, 120 - puzzle[5], 160, 3, 0);
                drawSprite(100, 120 + puzzle[5], 160, 3, 4);
            }
            return;
        }
        if (state == 24) {
            int result = puzzleResult();
            int marker = -1;
            int bounce = 0;
            if (result > 0) {
                marker = 86;
                // The markers drift from 6 pixels down to 7 pixels up over the 1000 ms result
                // state.
                bounce = 6 - 13 * stateTime / 1000;
            } else if (result < 0) {
                marker = 84;
            }
            if (marker != -1) {
                int left = 120 - (width >> 1);
                int top = 160 - (height >> 1);
                int right = 120 + (width >> 1);
                int bottom = 160 + (height >> 1);
                drawSprite(marker, left, bounce + 160, 3, 0);
                drawSprite(marker, right, bounce + 160, 3, 0);
                drawSprite(marker, 120, top + bounce, 3, 0);
                drawSprite(marker, 120, bottom + bounce, 3, 0);
            }
        }
    }

}
