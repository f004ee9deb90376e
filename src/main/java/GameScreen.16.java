import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] intBuffer;

    // PNG tRNS chunk (transparency)
    private static byte[] tRNS = "tRNS".getBytes();

    // PNG IEND chunk (end of file)
    private static byte[] IEND = "IEND".getBytes();

    // PNG IDAT chunk (image data)
    private static byte[] IDAT = "IDAT".getBytes();
    private static int chunkLength;
    private static byte[] pngBuffer = new byte[10369];
    private static int randomState;
    private static Font boldFont = Font.getFont(64, 1, 0);
    private static int currentTrack = -1;
    private static int queuedTrack = -1;
    private static int loadProgress;
    private static int loadTarget;
    private static int frameCounter;
    private static int keyState;
    private static int keyPressed;
    private static int scrollX;
    private static int scrollY;
    private static int menuCursor;
    private static int[] viewRect = new int[4];
    private static byte[] saveData;
    private static int[] spriteOffsets;
    private static boolean needsRepaint;
    private static boolean screenDirty;
    private static int animFrame;
    private static String[] texts = new String[217];
    private static Graphics graphics;
    private static boolean initialized = false;
    private static DataOutputStream recordOutput;
    private static boolean soundOn;
    private static boolean paused;
    private static boolean vibrationOn;
    public static boolean running;
    private static boolean demoMode;
    private static boolean hintsEnabled;
    private static boolean autoSave;
    private static int stateTimer;
    private static int[] slotValues = new int[5];
    private static int menuTop;
    private static int menuHeight;
    private static int menuItemCount;
    private static int menuScroll;
    private static int menuSelection;
    private static int menuState;
    // Vertical offset of each text line
    private static short[] lineOffsets = new short[203];
    private static int lineCount;
    private static int lineTotal;
    private static int pageHeight;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static boolean textScrolling;
    private static int topLine;
    private static byte[] mapData;
    private static int elapsedTicks;
    private static int[] challengeParams;
    private static boolean scrollActive;
    private static boolean showGrid;
    private static boolean pathFound;
    // Timed events, 8 ints each; the second int is a clock timestamp
    private static int[] timedEvents;
    private static long clockAccumulator;
    private static int clock;
    // Unit records, 47 ints each, 35 units
    private static int[] unitTable;
    private static int selectedLevel;
    private static int unlockedLevel;
    // Card records, 6 ints each
    private static int[] cardTable;
    private static int[] pathBuffer;
    private static byte[] spawnSchedule;
    private static int spawnTimer;
    private static int spawnIndex;
    private static int phase;
    private static int phaseTimer;
    private static int phaseElapsed;
    private static int activeActor;
    private static int score;
    private static int bonus;
    private static int pointCount;
    private static int shopSlot;
    private static int itemType;
    private static int itemLevel;
    private static int alarmLevel;
    private static int[] cellPair;
    private static int[] camera;
    private static short[] routeData;
    private static int[] panelOrigin;
    private static int drawOffsetX;
    private static int drawOffsetY;
    private static boolean linkPending;
    private static int linkedCard;
    private static boolean altMenuEnabled;
    private static int gameMode;
    private static int levelSet;
    private static int currentPage;
    private static int[] pendingRewards;
    private static boolean[] screenFlags;
    // Bit set of cells on the open list (50 cells per row)
    private static byte[] openCells;
    // Path nodes, 6 shorts each: g cost, f cost, x, y, parent, next
    private static short[] nodeTable;
    private static int freeNode;
    private static int openHead;
    private static int goalX;
    private static int goalY;
    private static short[] distTable;
    private static int unlockedItem;
    private static int bitValue;
    private static String statusText;
    private static int statusY;
    private static int arrowY;
    private static int arrowInset;
    private static boolean dialogOpen;
    private static boolean hideArrows;
    private static int statusMode;
    private static int[] dialogState;
    private static boolean quitRequested;
    private static int actionCursor;
    private static boolean keyConsumed;

    /**
     * Handles a key action on the given screen.
     * Actions 1 and 3 confirm, action 2 goes back.
     */
    private static void handleCommand(int screen, int action) {
        int dialogDone = 0;
        // canProceed is set only for an open dialog that is idle or has finished its transition.
        // Back on screens 4, 12, 13 and 25 does nothing until then.
        if (dialogOpen && (dialogState[11] == 0 || dialogState[10] >= dialogState[13])) {
            dialogDone = 1;
        }
        int canProceed = dialogDone;
        if (action != 1 && action != 3) {
            if (action == 2) {
                if (screen < 2) {
                    popScreen();
                    return;
                }
                if (screen == 3) {
                    openSubScreen(screen, action, 0);
                    return;
                }
                if (screen == 4) {
                    if (canProceed != 0) {
                        popStackValue();
                    }
                    return;
                }
                if (screen == 11) {
                    saveState();
                    return;
                }
                if (screen == 12 || screen == 13) {
                    if (canProceed != 0) {
                        popStackValue();
                    }
                    return;
                }
                if (screen == 21) {
                    resetSelection();
                    return;
                }
                if (screen == 25) {
                    if (canProceed != 0) {
                        changeScreen(screen, false);
                    }
                    return;
                }
                // Back on any other screen unpauses and returns to the menu.
                paused = false;
                restoreMenu();
            }
        } else {
            // A confirm is ignored while a dialog transition is running, that is while the mode is
            // non-zero and step 10 has not reached step 13.
            if (dialogOpen && dialogState[11] != 0 && dialogState[10] < dialogState[13]) {
                return;
            }
            // Scroll the text one page further if more lines follow
            if (canProceed != 0 && topLine < lineCount - 1) {
                int pageStep = 1;
                int line = topLine + 1;
                while (true) {
                    int scrolled;
                    if (line >= lineTotal) {
                        scrolled = 0;
                    } else {
                        if (lineOffsets[line] - lineOffsets[topLine] <= pageHeight) {
                            line++;
                            continue;
                        }
                        line--;
                        if (topLine != line) {
                            topLine = line;
                        } else {
                            topLine++;
                        }
                        scrolled = 1;
                    }
                    if (scrolled != 0) {
                        keyConsumed = false;
                        return;
                    }
                    break;
                }
            }
            if (screen == 20) {
                clearSelection();
            } else if (screen == 21) {
                processPendingAction();
            } else if (screen == 3) {
                openSubScreen(screen, action, 0);
            } else {
                if (screen != 4) {
                    if (screen != 11 && screen != 12 && screen != 14) {
                        if (screen == 15 || screen == 7) {
                            popStack(screen);
                            return;
                        }
                        if (screen == 23 && altMenuEnabled) {
                            popStack(24);
                            return;
                        }
                        // Clears the pending link before advancing the unit with the chosen
                        // option.
                        if (screen == 24) {
                            linkPending = false;
                            popStackValue();
                            advanceUnit(activeActor, chosenOption());
                            return;
                        }
                        if (screenFlags[3] || screen == 31) {
                            changeScreen(screen, true);
                        }
                    } else {
                        int current = screen;
                        if (screen == 14) {
                            saveState();
                        } else {
                            if (current != 11) {
                                if (current == 12) {
                                    // Buy the selected item
                                    int price = getSlotValue(itemType, itemLevel);
                                    // The price is taken from the int at 158, and the balance
                                    // never goes below 0.
                                    setIntAt(158, max(0, getIntAt(158) - price));
                                    int slot = shopSlot;
                                    int type = itemType;
                                    int level = itemLevel;
                                    // Shop slots are 1-based. Word 3 of the card record takes the
                                    // bought level.
                                    cardTable[(slot - 1) * 6 + 3] = level;
                                    if (type >= 1 && type <= 6) {
                                        if (level == 1) {
                                            // (type - 1) << 1: types 1 to 6 each own a byte every
                                            // 2 bytes. Level 1 counts start at 182, other levels
                                            // at 194.
                                            setByteAt(182 + (type - 1 << 1), getByteAt(182 + (type - 1 << 1)) + 1);
                                        } else {
                                            setByteAt(194 + (type - 1 << 1), getByteAt(194 + (type - 1 << 1)) + 1);
                                        }
                                    } else if (type >= 9 && type <= 12) {
                                        setByteAt(212 + (type - 9 << 1), 1 + getByteAt(212 + (type - 9 << 1)));
                                    } else if (type >= 14 && type <= 17) {
                                        // Types 14 to 17 are bits in the int at 166. Buying one
                                        // whose bit is already set sets the same bit in the int at
                                        // 174 instead.
                                        if ((getIntAt(166) & 1 << type) != 0) {
                                            setIntAt(174, 1 << type | getIntAt(174));
                                        } else {
                                            setIntAt(166, 1 << type | getIntAt(166));
                                        }
                                    } else if (type == 8) {
                                        setByteAt(206, level);
                                    } else if (type == 7) {
                                        setByteAt(210, level);
                                    } else if (type == 13) {
                                        setByteAt(208, level);
                                    }
                                    // The notice runs 600 ms. updateGame counts it down by delta
                                    // and then calls finishNotice.
                                    alarmLevel = 600;
                                    popStackValue();
                                    layoutScreen();
                                }
                                return;
                            }
                            int price;
                            if ((price = getSlotValue(itemType, itemLevel)) > 0) {
                                int affordable = 0;
                                if (getIntAt(158) >= price) {
                                    affordable = 1;
                                }
                                // Screen 12 opens when the balance covers the price, screen 13
                                // when it does not. Nothing opens for a price of 0 or less.
                                pushStack(13 - affordable);
                            }
                        }
                    }
                    return;
                }
                startLevel();
            }
        }
    }

    private static void drawScreen(int screen) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (screen != 1 && screen != 0) {
            if (screenFlags[0]) {
                drawOffsetX = -camera[0];
                drawOffsetY = -camera[1];
                int mode = screen;
                clearScreen();
                if (mode == 3) {
                    // Level selection: name, number and rating
                    int lineHeight = fontHeight(1024);
                    int y = 160 - lineHeight * 3 / 2;
                    graphics.setColor(11329512);
                    // Each name text covers five levels. The number shown is 1-based.
                    drawText(1024, texts[130 + selectedLevel / 5], 120, y, 17);
                    int nextY = y + lineHeight;
                    int level = selectedLevel;
                    drawText(1024, formatText(texts[129], new StringBuffer().append(level + 1).toString(), 1), 120, nextY, 17);
                    int ratingText = -1;
                    int rating;
                    // Only ratings 2 to 4 have a text (137 to 139). Any other rating shows
                    // nothing.
                    if ((rating = levelRating(levelSet, level)) == 4) {
                        ratingText = 139;
                    } else if (rating == 3) {
                        ratingText = 138;
                    } else if (rating == 2) {
                        ratingText = 137;
                    }
                    if (ratingText != -1) {
                        drawText(1024, texts[ratingText], 120, nextY + lineHeight, 17);
                    }
                    // The left arrow shows past the first level, and the right arrow shows only up
                    // to the last unlocked level.
                    if (level > 0) {
                        paintImage(1, 7, 160, 6, 1);
                    }
                    if (level < unlockedLevel) {
                        paintImage(1, 233, 160, 10, 3);
                    }
                }
                drawMessageBox();
                return;
            }
            if (screenFlags[1]) {
                drawOffsetX = -camera[0];
                drawOffsetY = panelOrigin[0] - camera[1];
                drawPanel(screen);
            }
            return;
        }
        clearScreen();
        graphics.setColor(13925550);
        if (statusMode == 0) {
            int halfLine = fontHeight(1024) >> 1;
            drawWrappedText(1024, statusText, 0, halfLine, statusY, 240, 0);
        }
        graphics.setColor(11329512);
        if (optionAt(0) == 0) {
            graphics.setColor(getFlag(228, bitValue) != 0 ? 16771584 : 8421504);
        }
        drawMessageBox();
        if (!hideArrows) {
            // Arrows slide in and out with the dialog transition
            int shift = 0;
            int progress = dialogState[12];
            int transition;
            if ((transition = dialogState[11]) == 2 || transition == 3) {
                if (transition == 2) {
                    progress = 16384 - progress;
                }
                // progress is a 14-bit fraction, so the shift runs from 0 to 60 px: (progress * 15
                // << 2) >> 14. Example: 8192 gives 30. Transition 2 inverts progress so the arrows
                // move the other way.
                shift = progress * 15 << 2 >> 14;
            }
            paintImage(1, arrowInset - shift, arrowY, 3, 1);
            paintImage(1, 240 - arrowInset + shift, arrowY, 3, 3);
        }
    }

    /**
     * Game loop update.
     *
     * @param screen current screen
     * @param delta  elapsed time in milliseconds
     */
    private static void updateGame(int screen, int delta) {
        if (screen >= 2 && !screenFlags[0]) {
            int advancing = 0;
            // On screen 21 the clock and units stay still; only the scroll moves.
            if (screen != 21) {
                advancing = 1;
            }
            int runClock = advancing;
            int runUnits = advancing;
            int frozenFlag = 0;
            // While effect 22 runs, the phase timer, spawning and draining all stop.
            if (effectTimer(22) > 0) {
                frozenFlag = 1;
            }
            int frozen = frozenFlag;
            if (runClock != 0) {
                // Keep the clock in range by shifting it and all event timestamps back
                if ((clock = (int) ((clockAccumulator += (long) delta) >> 4)) >= 65536) {
                    clock -= 32768;
                    clockAccumulator -= 524288L;
                    // 400 ints cover 50 events of 8 ints. A slot whose first int is 0 is free and
                    // keeps its stale timestamp.
                    for (int event = 0; event < 400; event += 8) {
                        if (timedEvents[event] != 0) {
                            timedEvents[event + 1] -= 32768;
                        }
                    }
                }
                updateAnimations(0);
            }
            if (screenFlags[6]) {
                int step = 0;
                if (runUnits != 0) {
                    step = delta;
                }
                int isFrozen = frozen;
                int elapsed = step;
                int currentScreen = screen;
                // Phase 2 moves to 3 as soon as the active unit leaves state 1.
                if (phase == 2 && activeActor > 0 && unitTable[(activeActor - 1) * 47 + 1] != 1) {
                    setPhase(3);
                }
                if (phase == 3 && isFrozen == 0) {
                    phaseElapsed += elapsed;
                    // Outside challenge mode the phase timer counts down to 0 and then moves to
                    // phase 4. In challenge mode it never ends the phase.
                    if (gameMode != 1 && (phaseTimer = max(0, phaseTimer - elapsed)) == 0) {
                        setPhase(4);
                    }
                }
                if (phase == 3) {
                    if (isFrozen == 0 && (gameMode == 1 || spawnIndex < readFlag(7)) && (spawnTimer -= elapsed) <= 0) {
                        int spawnSlot;
                        if ((spawnSlot = findBestSlot(1)) != 0 && findBestSlot(26) != 0) {
                            int unitType = gameMode == 1 ? randomUnitType() : (int) spawnSchedule[spawnIndex];
                            // Holds when the shift gives bit 8 or 9. Java masks the shift amount
                            // to 5 bits. Those unit types spawn as a linked pair.
                            if (1 << unitType == 256 || 1 << unitType == 512) {
                                // Paired units: spawn both on adjacent cells and link them
                                boolean adjacent;
                                // Candidates from list 1 are tried first, then list 26. The last
                                // argument to spawnUnit is false only when a list 1 pair was
                                // found.
                                if (!(adjacent = findAdjacentPair(1, cellPair))) {
                                    findAdjacentPair(26, cellPair);
                                }
                                int firstCell = cellPair[0];
                                int secondCell = cellPair[1];
                                int first = spawnUnit(firstCell, true, !adjacent, 0);
                                if (gameMode == 1) {
                                    // In challenge mode the random state advances after each
                                    // spawn, so both halves of a pair use their own step of the
                                    // sequence.
                                    advanceRandom();
                                }
                                int second = spawnUnit(secondCell, true, !adjacent, 250);
                                int partner = first;
                                int links = unitTable[(partner - 1) * 47 + 19];
                                // Bits 8 and up of word 19 hold the partner's 1-based unit id.
                                // Each unit of the pair points at the other.
                                unitTable[(partner - 1) * 47 + 19] = links | second << 8;
                                int otherLinks = unitTable[(second - 1) * 47 + 19];
                                unitTable[(second - 1) * 47 + 19] = otherLinks | partner << 8;
                                // Words 21 to 45 are copied so the second unit matches the first
                                // in those 25 attributes.
                                for (int attr = 0; attr < 25; attr++) {
                                    int value = unitTable[(partner - 1) * 47 + (attr + 21)];
                                    unitTable[(second - 1) * 47 + (attr + 21)] = value;
                                }
                            } else {
                                spawnUnit(spawnSlot, false, false, 0);
                            }
                            if (gameMode == 1) {
                                advanceRandom();
                            }
                            int minDelay = gameMode == 1 ? challengeParams[19] * 1000 : readFlag(9) * 1000;
                            int maxDelay = gameMode == 1 ? challengeParams[19] * 1000 : readFlag(10) * 1000;
                            // Adding to spawnTimer rather than assigning it carries any overshoot
                            // into the next delay. The delay is min plus a random part below max -
                            // min, in ms from seconds. In challenge mode min and max are equal.
                            spawnTimer += minDelay + randomBelow(maxDelay - minDelay);
                        } else {
                            // With no free slot the spawn is retried later. In challenge mode that
                            // is a quarter of the spawn interval, otherwise readFlag(11) seconds.
                            spawnTimer += gameMode == 1 ? challengeParams[19] * 1000 >> 2 : readFlag(11) * 1000;
                        }
                    }
                    if (gameMode == 1) {
                        updateTimers(elapsed);
                    }
                }
                if (phase == 4 || phase == 5) {
                    int enemies = 0;
                    // 35 units of 47 ints end at 1645. Word 0 is the unit kind, and 0 marks an
                    // empty slot. Kinds 3 and 4 are the ones that must all be gone for phase 6.
                    for (int offset = 0; offset < 1645; offset += 47) {
                        if (unitTable[offset] == 3 || unitTable[offset] == 4) {
                            enemies++;
                        }
                    }
                    if (enemies == 0) {
                        setPhase(6);
                    }
                }
                if (phase < 6 && elapsed > 0) {
                    int onBoardFlag = 0;
                    if (currentScreen == 20 && isFrozen == 0) {
                        onBoardFlag = 1;
                    }
                    int onBoard = onBoardFlag;
                    int drainFlag = 0;
                    if (phase <= 4 && onBoard != 0) {
                        drainFlag = 1;
                    }
                    int draining = drainFlag;
                    int unitStep = elapsed;
                    if (effectTimer(22) > 0) {
                        draining = 0;
                    }
                    int baseSpeed = effectTimer(20) > 0 ? 150 : 100;
                    for (int offset = 0; offset < 1645; offset += 47) {
                        if (unitTable[offset] != 0) {
                            // Unit ids are 1-based; 0 means none.
                            int unit = offset / 47 + 1;
                            int kind = unitTable[offset];
                            int state = unitTable[offset + 1];
                            unitTable[offset + 4] += unitStep;
                            int pathTime;
                            // Word 16 is the path time. It is set to -1 once advanceUnitPath
                            // reports the path done, and -1 stops further path updates.
                            if (state == 1 && (pathTime = unitTable[offset + 16]) >= 0) {
                                int nextTime = pathTime + unitStep;
                                if (advanceUnitPath(unit, nextTime)) {
                                    nextTime = -1;
                                }
                                unitTable[offset + 16] = nextTime;
                            }
                            if (state == 1) {
                                unitTable[offset + 10] = unitTable[offset + 6];
                                unitTable[offset + 11] = unitTable[offset + 7];
                            } else if (state == 2) {
                                unitTable[offset + 15] -= unitStep;
                                if (unitTable[offset + 15] <= 0) {
                                    setUnitState(unit, 3);
                                }
                            } else if (state == 3 && (kind == 3 || kind == 4)) {
                                int speed = baseSpeed;
                                // Bit 8 of word 19 lifts speed to at least 150. Card 1 cuts it to
                                // 30 %, and bit 2 adds 35. The result is clamped to 30 to 250
                                // percent.
                                if ((unitTable[offset + 19] & 8) != 0) {
                                    speed = max(baseSpeed, 150);
                                }
                                if (unitTable[offset + 21] == 1) {
                                    speed = speed * 30 / 100;
                                }
                                if ((unitTable[offset + 19] & 2) != 0) {
                                    speed = speed * 100 / 100 + 35;
                                }
                                int clampedSpeed = clampValue(speed, 30, 250);
                                int rate = unitTable[offset + 12] * clampedSpeed / 100;
                                // Word 13 is a fixed-point value with 14 fraction bits (16384 =
                                // 1). The rate >= 4 guard keeps rate >> 2 at least 1, so the
                                // divisor below is never zero.
                                if (draining != 0 && rate >= 4) {
                                    // Whole part rounded up and floored at 0. Example: 16385 gives
                                    // 2, 16384 gives 1, a negative value gives 0.
                                    int wholeBefore = max(0, unitTable[(unit - 1) * 47 + 13] + 16384 - 1 >> 14);
                                    int partBefore = rate * (unitTable[offset + 13] & 0x3fff) >> 14;
                                    // This is about unitStep * 16384 / rate. Example: rate 100 and
                                    // 16 ms gives 16 * 4096 / 25 = 2621, about 0.16 of a unit.
                                    unitTable[offset + 13] -= unitStep * 4096 / (rate >> 2);
                                    int wholeAfter = max(0, unitTable[(unit - 1) * 47 + 13] + 16384 - 1 >> 14);
                                    int partAfter = rate * (unitTable[offset + 13] & 0x3fff) >> 14;
                                    // Crossing a whole unit queues the unit + 150 event and clears
                                    // bit 8 of word 19. Otherwise a unit + 200 tick is queued each
                                    // time the scaled fraction crosses an interval. The interval
                                    // shrinks from 3200 to 200 as the fraction nears the next
                                    // boundary, so ticks come faster.
                                    if (wholeBefore != wholeAfter) {
                                        queueEvent(unit + 150, 0, 1000, true);
                                        unitTable[(unit - 1) * 47 + 19] &= ~8;
                                    } else {
                                        int interval = 3200;
                                        if (partBefore <= 2000) {
                                            interval = 200;
                                        } else if (partBefore <= 5000) {
                                            interval = 400;
                                        } else if (partBefore <= 10000) {
                                            interval = 800;
                                        } else if (partBefore <= 15000) {
                                            interval = 1600;
                                        }
                                        if (partBefore / interval != partAfter / interval) {
                                            queueEvent(unit + 200, 0, 200, true);
                                        }
                                    }
                                }
                                updateUnit(unit);
                            }
                        }
                    }
                    for (int offset = 0; offset < 1645; offset += 47) {
                        if ((unitTable[offset] == 1 || unitTable[offset] == 2) && unitTable[offset + 1] == 3) {
                            int unit = offset / 47 + 1;
                            int kind;
                            int targetKind;
                            int targetId;
                            int slot;
                            // Bits 26 to 31 of word 19 hold a target kind. A kind 2 unit with
                            // target kind 18, no queued orders, no points and effect 1 inactive is
                            // sent to the best free slot.
                            if ((kind = unitTable[(unit - 1) * 47]) == 2 && (targetKind = unitTable[(unit - 1) * 47 + 19] >> 26 & 0x3f) == 18
                                    && queuedOrders(unit) == 0 && pointCount == 0 && effectTimer(1) <= 0 && (slot = findBestSlot(targetId = lookupTarget(targetKind, 1))) > 0) {
                                assignTarget(unit, slot);
                            }
                            if (!screenFlags[2]) {
                                int card = unitTable[(unit - 1) * 47 + 21];
                                int occupantFound = 0;
                                if (card > 0) {
                                    occupantFound = findOccupant(card);
                                }
                                int occupant = occupantFound;
                                // The link step runs only when the unit cannot move onto its card
                                // and that card is empty or held by a unit in state 3.
                                if (card > 0 && !moveUnitTo(unit, card, 0) && (occupant == 0 || unitTable[(occupant - 1) * 47 + 1] == 3)) {
                                    int linkCard = card;
                                    int partner;
                                    int partnerCard;
                                    int linked;
                                    // The low byte of card word 5 is a partner unit id. Only the
                                    // listed card kinds open the link screen 22; any other case
                                    // advances the unit directly.
                                    if ((partner = cardTable[(linkCard - 1) * 6 + 5] & 0xff) > 0 && ((partnerCard = unitTable[(partner - 1) * 47 + 21])
                                            == 9 || partnerCard == 13 || partnerCard == 12 || partnerCard == 6 || partnerCard == 7 || partnerCard == 11)) {
                                        linkedCard = linkCard;
                                        linkPending = true;
                                        triggerLink(partnerCard, partner);
                                        pushStack(22);
                                        linked = 1;
                                    } else {
                                        linked = 0;
                                    }
                                    if (linked == 0) {
                                        advanceUnit(unit, 0);
                                    }
                                }
                            }
                        }
                    }
                    if (screenFlags[2]) {
                        updateAllies(currentScreen, elapsed);
                    }
                }
                if (screen == 21) {
                    updateScroll(delta);
                }
            } else if (screenFlags[4] && (alarmLevel > 0 && (alarmLevel -= delta) <= 0)) {
                finishNotice();
                if (unlockedItem != 0) {
                    pushStack(15);
                }
            }
        }
        updateEffects(delta);
        // The screen is left once the score does not rank or 400 ticks have passed.
        if (screen == 30 && (highScoreRank(0, score + bonus) <= -1 || elapsedTicks >= 400)) {
            int total = score + bonus;
            int entered;
            if (highScoreRank(0, total) > -1) {
                showNameEntry(0, promptName(texts[34], "", 29, 8), total, 0, 0, null);
                entered = 1;
            } else {
                entered = 0;
            }
            if (entered == 0) {
                changeScreen(screen, true);
            }
            changeScreen(screen, true);
        }
    }

    private static void changeScreen(int screen, boolean forward) {
        if (forward) {
            // Steps are tried in order 28, 29, 30, 31, and each returns, so one call moves at most
            // one step.
            if (screen == 25 && gameMode != 1) {
                // Reaching the readFlag(12) total goes to screen 26. Otherwise the page reloads
                // and play restarts from screen 19.
                if (score + bonus >= readFlag(12)) {
                    popStack(26);
                    return;
                }
                loadLevelData(currentPage);
                startStack(19);
            } else {
                if (screen < 28 && gameMode != 1 && pendingRewards[0] > 0) {
                    popStack(28);
                    return;
                }
                if (screen <= 29 && unlockedItem != 0) {
                    popStack(29);
                    return;
                }
                if (gameMode == 1 && screen < 30) {
                    popStack(30);
                    return;
                }
                if (gameMode == 1 && screen < 31) {
                    popStack(31);
                    return;
                }
                if (gameMode != 1) {
                    releaseResources();
                    unloadSprite(4);
                    startStack(2);
                    return;
                }
                quitRequested = true;
                requestExit();
            }
            return;
        }
        // Going back from screen 25 below the target total exits.
        if (screen == 25 && gameMode != 1 && score + bonus < readFlag(12)) {
            quitRequested = true;
            requestExit();
            return;
        }
        paused = false;
        restoreMenu();
    }

    private static void updateSelection() {
        actionCursor = -1;
        if (phase >= 2 && phase < 5 && activeActor > 0) {
            int orders = queuedOrders(activeActor);
            // In state 2 one queued order is already in progress, so it does not count toward
            // showing the cursor.
            if (unitTable[(activeActor - 1) * 47 + 1] == 2) {
                orders = max(0, orders - 1);
            }
            if (orders > 0) {
                actionCursor = 0;
            }
        }
    }

    // Diagonal steps cost 14, straight steps 10
    private static int moveCost(int dx, int dy) {
        // Neighbours differ by at most 1 per axis, so a sum of 2 is a diagonal step. 14 is about
        // 10 * sqrt 2.
        int steps;
        if ((steps = abs(dx) + abs(dy)) == 2) {
            return 14;
        }
        return 10;
    }

    private static int estimateDistance(int x, int y) {
        // Manhattan distance on the same scale of 10 per straight step.
        return (abs(goalX - x) + abs(goalY - y)) * 10;
    }

    private static int addOpenNode(int x, int y, int parent, int cost) {
        int node = freeNode;
        // Free nodes are chained through word 5. This takes the head of that chain.
        freeNode = nodeTable[freeNode * 6 + 5];
        int totalCost = cost + estimateDistance(x, y);
        // Costs are stored as shorts, so totals above 32767 wrap.
        nodeTable[node * 6] = (short) cost;
        nodeTable[node * 6 + 1] = (short) totalCost;
        nodeTable[node * 6 + 2] = (short) x;
        nodeTable[node * 6 + 3] = (short) y;
        nodeTable[node * 6 + 4] = (short) parent;
        nodeTable[node * 6 + 5] = -1;
        insertOpenNode(node);
        // Open cells are bit-indexed y * 50 + x, so x must stay below 50.
        setBit(openCells, y * 50 + x);
        return node;
    }

    // Inserts a node into the open list, kept sorted by total cost
    private static void insertOpenNode(int node) {
        if (openHead == -1) {
            openHead = node;
            return;
        }
        short totalCost = nodeTable[node * 6 + 1];
        int current = openHead;
        // A node tying with the head goes before it. Further along the list it goes after all
        // equal-cost nodes.
        if (totalCost <= nodeTable[current * 6 + 1]) {
            nodeTable[node * 6 + 5] = (short) openHead;
            openHead = node;
            return;
        }
        short next;
        short nextCost = (next = nodeTable[current * 6 + 5]) != -1 ? nodeTable[next * 6 + 1] : (short) -1;
        while (next != -1 && nextCost <= totalCost) {
            current = next;
            if ((next = nodeTable[current * 6 + 5]) != -1) {
                nextCost = nodeTable[next * 6 + 1];
            }
        }
        nodeTable[current * 6 + 5] = (short) node;
        nodeTable[node * 6 + 5] = (short) next;
    }

    // Clears the 20 entries (3 shorts each) of one route
    private static void clearNodeTable(int route) {
        // Routes are 1-based, and each spans 60 shorts. Only the first short of each entry is set
        // to -1.
        int index = (route - 1) * 3 * 20;
        for (int entry = 0; entry < 20; entry++) {
            distTable[index] = -1;
            index += 3;
        }
    }
}
