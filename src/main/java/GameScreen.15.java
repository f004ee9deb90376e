import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] palette;
    private static int frameCounter;
    private static int cellCount;
    private static byte[] plteChunk = "PLTE".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static byte[] imageBuffer = new byte[10369];
    private static int delayCounter;
    private static int bufferPos;
    private static byte[] inflateBuffer = new byte[10369];
    private static Font boldFont = Font.getFont(64, 1, 0);
    private static int lastKey = -1;
    private static int selectedIndex2 = -1;
    private static int cursorY2;
    private static int offsetY;
    private static int anchorX;
    private static int boardWidth;
    private static int mapOriginX;
    private static int mapOriginY;
    private static int viewWidth;
    private static int viewHeight;
    private static int scrollOffset;
    private static byte[] unlockFlags;
    private static byte[] checksumData;
    private static int[] layoutValues;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static int menuIndex;
    /**
     * Texts up to index 216 are read below, so 217 is the smallest size that fits them.
     */
    private static String[] labels = new String[217];
    private static Graphics offscreenGraphics;
    private static DataOutputStream saveOutput;
    private static ByteArrayInputStream saveByteInput;
    private static DataInputStream saveInput;
    private static boolean paused;
    private static boolean needsRepaint;
    private static boolean keyLocked;
    public static boolean running;
    private static int loadStep;
    private static boolean hudVisible;
    private static boolean menuOpen;
    private static boolean messageShown;
    private static boolean confirmPending;
    private static String statusText;
    private static int[] slotValues = new int[5];
    private static int textScroll;
    private static int textLines;
    private static int textWidth;
    private static int lineHeight;
    private static int menuCount;
    private static int menuTop;
    private static int menuLeft;
    private static String[] labelTable;
    private static int pageIndex;
    private static String pendingText;
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int centerY;
    private static int keyRepeat;
    private static int animSpeed;
    private static int[] viewBounds;
    private static int elapsedSeconds;
    private static byte[] saveData;
    private static boolean saveDirty;
    private static boolean backRequested;
    private static int[] channelVolumes;
    private static int[] unitTable;
    private static int fpsCounter;
    private static int lastFps;
    private static int fpsSample;
    private static byte[] mapGrid;
    private static int[] cardTable;
    private static int cursorX;
    private static int cursorY;
    private static int aiIndex;
    private static int currentTimeStep;
    private static int currentMessage;
    private static int difficulty;
    private static int elapsed;
    private static int activeActor;
    private static int activeUnitIndex;
    private static int literalCount;
    private static int distCount;
    private static int bonusSlot;
    private static int enemyKilled;
    private static int maxCostSlot;
    private static int blockType;
    private static int blockRemaining;
    private static int damageDealt;
    private static int bombCount;
    private static int ammoCount;
    private static boolean bonusActive;
    private static short[] cellLayer;
    private static int cellX;
    private static int dialogItem;
    private static int dialogAmount;
    private static boolean altStartScreen;
    private static String resultText;
    private static int levelTick;
    private static short[] attributeValues;
    private static boolean animating;
    private static int blockCount;
    private static int selectedItemKind;
    private static int gameMode;
    private static int counterK;
    private static int currentStage;
    private static int bitValue;
    private static int[] choiceValues;
    private static boolean[] flags;
    private static short[] distTable;
    private static int bonusValue;
    private static boolean blockFinal;
    private static String formatName;
    private static int animationSpeed;
    private static int delay;
    private static boolean dirty2;
    private static boolean dialogClosing;

    /**
     * Sets the per-screen flags, timing and entry actions. The timing switch runs even when
     * refreshOnly is true. Only the second switch is skipped then, and only screens 22 to 24 get
     * their HUD laid out again.
     */
    private static void selectScreen(int screenId, boolean refreshOnly) {
        loadResources();
        dirty2 = true;
        dialogClosing = false;
        fillBooleans(flags, false);
        // Screen ranges: flags[0] for 2-9, [1] for 10 and up, [2] for 22-24, [3] for 25-31, [4]
        // for 10-18, [6] for 19 and up. Later code tests these flags instead of the id.
        flags[0] |= (screenId >= 2 && screenId < 10);
        flags[1] |= (screenId >= 10);
        flags[2] |= (screenId >= 22 && screenId <= 24);
        flags[3] |= (screenId >= 25 && screenId <= 31);
        flags[4] |= (screenId >= 10 && screenId < 19);
        flags[6] |= (screenId >= 19);
        blockFinal = false;
        formatName = "";
        setState(0, true);
        // This is the base delay; the switch below overrides it for several screens.
        if (screenId < 2) {
            delay = 7;
        } else {
            delay = 8;
        }
        boolean updateFont = false;

        switch (screenId) {
            case 20:
                updateSelection();
                initViewport();
                break;
            case 21:
                animationSpeed = 5;
                delay = 7;
                break;
            case 3:
                animationSpeed = 11;
                delay = 7;
                resetScores();
                break;
            case 11:
                animationSpeed = 4;
                delay = 11;
                break;
            case 12:
            case 4:
                animationSpeed = 9;
                delay = 10;
                break;
            case 13:
                delay = 7;
                break;
            case 14:
            case 15:
            case 7:
                animationSpeed = 6;
                break;
            case 23:
                updateAnimationSpeed();
                break;
            case 31:
                animationSpeed = 6;
                break;
            default:
                if (flags[3]) {
                    // This uses the same readFlag(12) threshold that case 25 treats as a failed
                    // stage. A failed result therefore gets the slower timing of screens 4 and 12.
                    if (screenId == 25 && gameMode != 1 && blockRemaining + damageDealt < readFlag(12)) {
                        animationSpeed = 9;
                        delay = 10;
                    } else {
                        animationSpeed = 6;
                    }
                }
                break;
        }
        if (flags[2]) {
            // On screens 22 to 24, dirty2 stays set only for blockCount 4 or 5.
            if (blockCount == 4 || blockCount == 5) {
                updateFont = true;
            }
            if (!updateFont) {
                dialogClosing = false;
                dirty2 = false;
            }
        }
        if (refreshOnly) {
            if (flags[2]) {
                layoutHud();
            }
        } else switch (screenId) {
            case 0:
            case 1:
                showStageMessage(0);
                break;
            case 2:
                computeMaxLevel();
                // A nonzero byte 279 resumes a level. Byte 220 stores a 1-based index with 0 for
                // none, so a stored 3 restores index 2, clamped to 0..fpsSample.
                if (saveData[279] >= 1) {
                    int slot;
                    lastFps = clampValue((slot = getByteAt(220)) - 1, 0, fpsSample);
                    startLevel();
                } else {
                    // Byte 222 holds the 1-based number of the stage that case 25 left to unlock;
                    // a stored 0 gives -1 and skips the unlock. The cell is raised to 1 only while
                    // it is 0, so an earned rating is never lowered. The byte is then cleared so
                    // the unlock runs once.
                    fpsCounter = getByteAt(222) - 1;
                    popStack(3);
                    if (fpsCounter >= 0) {
                        int cx = counterK;
                        int cy = fpsCounter;
                        if (getCell(cx, cy) == 0) {
                            setCell(cx, cy, 1);
                        }
                        setByteAt(222, 0);
                        computeMaxLevel();
                        fpsCounter = -1;
                    }
                    int progress;
                    if ((progress = getByteAt(224) - 1) >= 0) {
                        lastFps = clampValue(progress, 0, fpsSample);
                    }
                }
                break;
            case 3:
                break;
            case 4:
                showDialog(screenId, labels[136]);
                break;
            case 7:
                if (!popPendingMessage()) {
                    enterMenu();
                }
                break;
            case 10:
                cellLayer = readShortArray(0, 4490, 172, (short[]) null);
                initSprites();
                if (getIntAt(150) > 0) {
                    cellX = -1;
                    int started;
                    // A byte 279 of 2 or more, or a completed level, saves the state and stays
                    // here without pushing a screen.
                    if (saveData[279] >= 2 || isLevelComplete()) {
                        saveState();
                        started = 0;
                    } else {
                        initViewport();
                        int bestSlot = findBestSlot(13);
                        // findBestSlot must give a 1-based row; columns 1 and 2 hold the entry's x
                        // and y.
                        cursorX = cardTable[(bestSlot - 1) * 6 + 1];
                        cursorY = cardTable[(bestSlot - 1) * 6 + 2];
                        updateViewport(cursorX, cursorY);
                        snapshotPosition();
                        updateTarget(true);
                        refreshPlacements();
                        levelTick = 0;
                        prepareMessage();
                        started = 1;
                    }
                    if (started != 0) {
                        popStack(altStartScreen ? 14 : 11);
                    }
                } else {
                    startStack(19);
                }
                break;
            case 12: {
                int firstField = getFirstField(dialogItem, dialogAmount);
                int slotValue = getSlotValue(dialogItem, dialogAmount);
                String text = replacePlaceholders(labels[firstField], new String[]{new StringBuffer().append(dialogAmount).toString(), new StringBuffer().append(getLimit(dialogItem)).toString()});
                String[] parts = {text, "", formatNumber(slotValue)};
                showDialog(screenId, replacePlaceholders(labels[144], parts));
                break;
            }
            case 13: {
                String text;
                if (dialogItem >= 14 && dialogItem <= 17) {
                    text = labels[147];
                } else {
                    text = labels[146];
                }
                showDialog(screenId, text);
                break;
            }
            case 14:
                showDialog(screenId, labels[148]);
                break;
            case 15:
                if (!popPendingMessage()) {
                    popStackValue();
                }
                break;
            case 19:
                loadSprite(3);
                loadSprite(4);
                animating = false;
                initViewport();
                startGame();
                popStack(20);
                break;
            case 20:
                if (difficulty < 2) {
                    initPaletteTables();
                    initSprites();
                    freeNodesByType(13);
                    freeNodesByType(10);
                    int slot;
                    if ((slot = addOrderItemEx(13, 0, 5000, 805306370, true, true)) > 0) {
                        // channelVolumes rows are 8 ints. The shift applies to slot - 1 as a
                        // whole, so slot 2 writes index 12.
                        channelVolumes[(slot - 1 << 3) + 4] = gameMode == 1 ? 179 : 182;
                    }
                    setScreenState(2);
                }
                break;
            case 21:
                setupSelectionGrid();
                break;
            case 23:
                break;
            case 24: {
                int result;
                int textId;
                // A negative result and a zero result get fixed texts. Only a win picks its text
                // by blockCount and bumps the counter at 250 or 246.
                if ((result = getResult()) < 0) {
                    textId = 216;
                } else if (result == 0) {
                    textId = 215;
                } else if (blockCount == 4) {
                    textId = 201;
                    setIntAt(250, 1 + getIntAt(250));
                } else if (blockCount == 6 || blockCount == 5) {
                    textId = blockCount == 6 ? 213 : 210;
                    setIntAt(246, 1 + getIntAt(246));
                } else if (blockCount == 1) {
                    textId = 192;
                } else if (blockCount == 2) {
                    textId = 199;
                } else {
                    textId = 208;
                }
                setMessage(labels[textId]);
                break;
            }
            case 25: {
                int remaining = blockRemaining + damageDealt;
                String text;
                if (gameMode == 1) {
                    text = labels[181];
                    // In mode 1, only the best time, score and step are kept, each through max, so
                    // a worse run never overwrites them.
                    setIntAt(258, max(elapsedSeconds, getIntAt(258)));
                    setIntAt(262, max(remaining, getIntAt(262)));
                    setIntAt(266, max(currentTimeStep, getIntAt(266)));
                } else {
                    choiceValues[0] = getWord(counterK, currentStage - 1, 0);
                    // choiceValues[0] is the stored best for this stage and [1] is the gain over
                    // it, never negative. Case 26 later reads [4], so screen 25 must run before
                    // 26.
                    choiceValues[1] = max(0, blockRemaining + damageDealt - choiceValues[0]);
                    choiceValues[2] = 0;
                    choiceValues[3] = 0;
                    int alertLevel = 0;
                    String baseText = labels[176];
                    boolean prevBonus = bonusActive;
                    boolean newBonus = false;
                    if (currentMessage == 0 && aiIndex == readFlag(7)) {
                        newBonus = true;
                    }
                    // The bonus carries over only if it was already active and this run also met
                    // the condition.
                    bonusActive = prevBonus & newBonus;
                    // Below readFlag(12) the level stays 0 and nothing is stored. At or above
                    // readFlag(14) it is 3, or 4 with the bonus; in between it is 2.
                    if (remaining < readFlag(12)) {
                        text = labels[172];
                    } else {
                        if (remaining >= readFlag(14)) {
                            if (bonusActive) {
                                alertLevel = 4;
                            } else {
                                alertLevel = 3;
                            }
                        } else {
                            alertLevel = 2;
                        }
                        String[] parts2 = {baseText, ""};
                        text = replacePlaceholders(labels[173], parts2);
                    }
                    choiceValues[4] = alertLevel;
                    // The stored score and rating only ever rise. Here currentStage - 1 is this
                    // stage's cell and currentStage is the next stage's cell.
                    if (currentStage > 0 && alertLevel > 0) {
                        int firstHalf = max(remaining, choiceValues[0]);
                        setWord(counterK, currentStage - 1, 0, firstHalf);
                        int secondHalf = max(alertLevel, getCell(counterK, currentStage - 1));
                        setCell(counterK, currentStage - 1, secondHalf);
                        // Stage 25 sets unlockFlags[3] once instead of queuing a next stage to
                        // unlock.
                        if (currentStage == 25 && unlockFlags[3] <= 0) {
                            unlockFlags[3] = 1;
                            backRequested = true;
                        } else if (currentStage < 25 && getCell(counterK, currentStage) == 0) {
                            setByteAt(222, currentStage + 1);
                        }
                    }
                }
                checkAchievements();
                // Integer division drops the remainder each time; an elapsed of 61500 adds 61.
                setIntAt(254, elapsed / 1000 + getIntAt(254));
                // Clearing bytes 279 and 280 ends the resumable run before flushSaveData writes
                // the data out.
                saveData[278] = (byte) counterK;
                saveData[279] = 0;
                saveDirty = true;
                saveData[280] = 0;
                saveDirty = true;
                flushSaveData();
                showDialog(screenId, text);
                break;
            }
            case 26: {
                String text;
                text = labels[176];
                if (choiceValues[4] == 4) {
                    text = labels[178];
                } else if (choiceValues[4] == 3) {
                    text = labels[177];
                }
                String[] parts = {text, ""};
                showDialog(screenId, replacePlaceholders(labels[174], parts));
                break;
            }
            case 28:
                showDialog(screenId, replacePlaceholder(labels[175], "", 1));
                break;
            case 30:
                showDialog(screenId, labels[60]);
                break;
            case 29:
                if (!popPendingMessage()) {
                    changeScreen(screenId, true);
                }
                break;
            default:
                break;
            case 31:
                showDialog(screenId, buildScoreText());
                break;
        }
    }

    private static void handleAction(int action, int event, int packedHi, int packedLo) {
        // Only difficulty 2 passes this test, and only event 3 on action 20 runs the per-unit step
        // below.
        if (action == 20 && difficulty >= 2 && difficulty < 5 && difficulty == 2 && event == 3) {
            int sel = 1;
            // unitTable is 35 rows of 47 ints. sel advances for every row, used or not, so it
            // always equals the row number plus one and picks the matching distTable block.
            for (int unitBase = 0; unitBase < 1645; unitBase += 47) {
                if (unitTable[unitBase] != 0 && unitTable[unitBase + 1] == 1) {
                    int slotNo = sel;
                    int idx;
                    // advance to the last used entry of this unit's block
                    for (idx = (sel - 1) * 3 * 20; distTable[idx + 3] > 0; idx += 3) {
                    }
                    if (drawPathAtY(slotNo, distTable[idx])) {
                        int nextX = unitTable[unitBase + 8] + 1;
                        unitTable[unitBase + 10] = nextX;
                        unitTable[unitBase + 6] = nextX;
                        int nextY = unitTable[unitBase + 9] + 1;
                        unitTable[unitBase + 11] = nextY;
                        unitTable[unitBase + 7] = nextY;
                        unitTable[unitBase + 16] = -1;
                    }
                }
                ++sel;
            }
            setScreenState(3);
            return;
        }
        boolean updateFont = false;
        // Action 22 is handled like action 20 only while animSpeed is at most 280. Otherwise it
        // falls through to the generic handling further down.
        if (action == 22 && animSpeed <= 280) {
            updateFont = true;
        }
        // Events 1 and 2 go straight to handleCommand, whatever the action.
        if (event != 1 && event != 2) {
            if (action == 0) {
                showStageMessage(positiveModulo(bonusValue + bitValue, 15));
            } else if (action == 1) {
                showStageMessage(positiveModulo(bonusValue + bitValue, 4));
            } else if (action == 3) {
                handleMenuInput(action, event, packedHi);
            } else if (action == 20 || updateFont || action == 21 || action == 11) {
                if ((difficulty >= 2 && difficulty < 5) || flags[4]) {
                    if (event == 4) {
                        // Switching to 20 keeps action 22 out of the prepareMessage step at the
                        // end of this branch.
                        if (updateFont) {
                            action = 20;
                        }
                        // direction packed as (x << 16 | y)
                        int packed = packedHi << 16 & 0xFFFF0000 | packedLo & 0xFFFF;
                        int target = findEntrySlot(cursorX, cursorY);
                        int tgtType = 0;
                        if (target > 0) {
                            tgtType = cardTable[(target - 1) * 6];
                        }
                        int typeCode = tgtType;
                        int newBlock = blockType;
                        int overrideSlot = 0;
                        // Block type 1 survives only while the cursor is on a type 9 to 12 entry.
                        // refreshPlacements runs only when the type actually changes.
                        if (blockType == 1 && (typeCode < 9 || typeCode > 12)) {
                            newBlock = 0;
                        }
                        if (target > 0) {
                            int lowPositive = 0;
                            if ((short) packed > 0) {
                                lowPositive = 1;
                            }
                            int lowPosFlag = lowPositive;
                            int highPositive = 0;
                            if (packed >> 16 > 0) {
                                highPositive = 1;
                            }
                            int highPosFlag = highPositive;
                            int highNegative = 0;
                            if (packed >> 16 < 0) {
                                highNegative = 1;
                            }
                            int highNegFlag = highNegative;
                            // These fixed jumps between particular slots take precedence over the
                            // nearest search. Slot numbers are 1-based and 0 means no slot, which
                            // is why distCount is tested before it is used.
                            if ((target == literalCount && highPosFlag != 0) || (target == distCount && lowPosFlag != 0)) {
                                newBlock = 1;
                                overrideSlot = enemyKilled;
                            } else if (target == bonusSlot && lowPosFlag != 0) {
                                newBlock = 1;
                                overrideSlot = maxCostSlot;
                            } else if (target == enemyKilled && highNegFlag != 0) {
                                if (distCount != 0) {
                                    newBlock = 0;
                                    overrideSlot = distCount;
                                }
                            } else {
                                int costCheck;
                                // This jump applies only when the bonusSlot entry is at least 3
                                // columns right of the cursor.
                                if (target == maxCostSlot && highPosFlag != 0 && (costCheck = cardTable[(bonusSlot - 1) * 6 + 1] - cursorX) >= 3) {
                                    newBlock = 0;
                                    overrideSlot = bonusSlot;
                                }
                            }
                        }
                        if (newBlock != blockType) {
                            blockType = newBlock;
                            refreshPlacements();
                        }
                        if (overrideSlot <= 0) {
                            int cellOff;
                            // getCellOffset packs x in the high 16 bits and a signed y in the low
                            // 16. Each half is divided by 10 on its own and repacked the same way,
                            // so the cursor and the candidates are compared on the same coarse
                            // grid.
                            int targetPos = ((cellOff = getCellOffset(cursorX, cursorY)) >> 16) / 10 << 16 & 0xFFFF0000 | (short) cellOff / 10 & 0xFFFF;
                            int wanted = packed;
                            int bestPosA = -1;
                            int bestPosB = -1;
                            int bestCostA = Integer.MAX_VALUE;
                            int bestCostB = Integer.MAX_VALUE;
                            int tx = targetPos >> 16;
                            short ty = (short) targetPos;
                            int wantHigh = 0;
                            if (wanted >> 16 != 0) {
                                wantHigh = 1;
                            }
                            int preferX = wantHigh;
                            // pick the nearest entry lying in the pressed direction
                            for (int idx = 0; idx < 270; idx += 6) {
                                if (cardTable[idx] != 0) {
                                    int cx = cardTable[idx + 1];
                                    int cy = cardTable[idx + 2];
                                    // The cursor's own cell is skipped so a press always moves.
                                    // mapGrid is read as one bit per cell in rows of 40.
                                    if ((cx != tx || cy != ty) && getBit(mapGrid, cy * 40 + cx) > 0) {
                                        int cellOff2;
                                        int cellX2 = ((cellOff2 = getCellOffset(cx, cy)) >> 16) / 10;
                                        int cellY2 = (short) cellOff2 / 10;
                                        int dxA = -(tx - cellX2);
                                        int dyA = -(ty - cellY2);
                                        int limitA;
                                        int limitB;
                                        if (preferX != 0) {
                                            limitA = Integer.MAX_VALUE;
                                            limitB = 5;
                                        } else {
                                            limitA = 5;
                                            limitB = Integer.MAX_VALUE;
                                        }
                                        // A candidate counts only if it lies ahead in the pressed
                                        // direction (positive dot product with the packed
                                        // direction) and inside the 45-degree cone around the
                                        // dominant axis. When both direction parts are nonzero,
                                        // the horizontal axis is the one used.
                                        if (dxA * (wanted >> 16) + dyA * (short) wanted > 0 && ((preferX != 0 && abs(dyA) <= abs(dxA)) || (preferX == 0 && abs(dxA) <= abs(dyA)))) {
                                            int distSq = dxA * dxA + dyA * dyA;
                                            // Candidates within 5 coarse units of the axis are
                                            // scored as along-axis distance plus twice the
                                            // sideways distance. For a right press, dx 4 dy 1
                                            // costs 6 and dx 3 dy 3 costs 9. Anything further off
                                            // the axis competes only by squared distance, and any
                                            // in-band hit beats every fallback.
                                            if (abs(dxA) <= limitA && abs(dyA) <= limitB) {
                                                int cost;
                                                if (preferX != 0) {
                                                    cost = abs(dxA) + (abs(dyA) * 200) / 100;
                                                } else {
                                                    cost = abs(dyA) + (abs(dxA) * 200) / 100;
                                                }
                                                // Strict less-than keeps the earliest table entry on
                                                // a tie.
                                                if (cost < bestCostA) {
                                                    bestCostA = cost;
                                                    bestPosA = cx << 16 & 0xFFFF0000 | cy & 0xFFFF;
                                                }
                                            } else if (distSq < bestCostB) {
                                                bestCostB = distSq;
                                                bestPosB = cx << 16 & 0xFFFF0000 | cy & 0xFFFF;
                                            }
                                        }
                                    }
                                }
                            }
                            int best;
                            // -1 marks that nothing was found and leaves the cursor in place. A
                            // packed position stays non-negative while its x fits in 15 bits.
                            if ((best = bestPosA != -1 ? bestPosA : bestPosB) >= 0) {
                                setPosition(best >> 16, (short) best);
                            }
                        } else {
                            setPosition(cardTable[(overrideSlot - 1) * 6 + 1], cardTable[(overrideSlot - 1) * 6 + 2]);
                        }
                        freeNodesByType(51);
                        if (action == 11) {
                            prepareMessage();
                        }
                    } else if (event == 3 && difficulty != 2) {
                        if (action == 20 || updateFont) {
                            int target;
                            if ((target = findEntrySlot(cursorX, cursorY)) <= 0) {
                                return;
                            }
                            int type = cardTable[(target - 1) * 6];
                            int isMobile = 0;
                            // Only types 1 to 6 take the move paths. unitRef is 1-based, with 0
                            // meaning the entry holds no unit.
                            if (type >= 1 && type <= 6) {
                                isMobile = 1;
                            }
                            int canMove = isMobile;
                            int unitRef = cardTable[(target - 1) * 6 + 5] & 0xFF;
                            int unitKind = 0;
                            if (unitRef > 0) {
                                unitKind = unitTable[(unitRef - 1) * 47 + 1];
                            }
                            int kindCopy = unitKind;
                            if (unitRef == 0) {
                                int isActor = 0;
                                // The item screen 21 opens only while screen 20 is on top of the
                                // stack.
                                if (peekStack(0) == 20) {
                                    isActor = 1;
                                }
                                int actorFlag = isActor;
                                if (type == 7 && ammoCount > 0) {
                                    if (actorFlag != 0) {
                                        selectedItemKind = 1;
                                        pushStack(21);
                                    }
                                } else if (type == 8 && bombCount > 0) {
                                    if (actorFlag != 0) {
                                        selectedItemKind = 2;
                                        pushStack(21);
                                    }
                                } else if (type >= 9 && type <= 12) {
                                    // Types 9 to 12 map to order types 20 to 23. An order that is
                                    // already running is refused with the shared rejection
                                    // feedback: node 34 is replaced, a 500 order is added and the
                                    // device vibrates for 70.
                                    if (findOrderIndex(type + 20 - 9) > 0) {
                                        freeNodesByType(34);
                                        addOrderItem(34, 0, 500, true);
                                        vibrate(70);
                                    } else {
                                        int unitType;
                                        // Type 11 gets a duration of 15000 and the others 30000.
                                        int duration = (unitType = cardTable[(target - 1) * 6]) == 11 ? 15000 : 30000;
                                        int slotIdx;
                                        addOrderItem(slotIdx = unitType + 20 - 9, 0, duration, true);
                                        clearSlot(target);
                                        blockType = 2;
                                        scanCommandSlots();
                                        refreshPlacements();
                                        if (type == 10) {
                                            for (int u = 0; u < 1645; u += 47) {
                                                int unitIdx;
                                                if ((unitTable[u] == 3 || unitTable[u] == 4) && advancePage(unitIdx = u / 47 + 1, 1) > 0) {
                                                    int targetRef = unitTable[u + 18];
                                                    if (unitTable[u + 1] == 3 && targetRef > 0) {
                                                        allocSlot(85, 1200, cardTable[(targetRef - 1) * 6 + 1], cardTable[(targetRef - 1) * 6 + 2]);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if ((type == 7 && ammoCount == 0 && findOrderIndex(1) <= 0)
                                        || (type == 18 && (cardTable[(activeUnitIndex - 1) * 6 + 5] & 0xFF) != 0)) {
                                    interactWithSlot(target, type, unitRef);
                                } else if (unitTable[(activeActor - 1) * 47 + 1] != 2 && freePageSlots(activeActor) == 0 && canMove != 0 && type != 1) {
                                    moveIfChanged(activeActor, target, 0);
                                }
                            } else if (canMove != 0) {
                                // Bit 0x10 of field 19 blocks every order for this unit.
                                if ((unitTable[(unitRef - 1) * 47 + 19] & 0x10) != 0) {
                                    freeNodesByType(34);
                                    addOrderItem(34, 0, 500, true);
                                    vibrate(70);
                                } else {
                                    int ownerSlot;
                                    // The test ownerSlot >= 5 already excludes 0.
                                    if ((ownerSlot = unitTable[(unitRef - 1) * 47 + 21]) != 0 && ownerSlot >= 5) {
                                        int statusVal = findBuildingSlot(ownerSlot);
                                        if (lookupSprite(ownerSlot, 1) != cardTable[(target - 1) * 6] || statusVal != 0) {
                                            if (kindCopy == 3 && !moveUnitToTarget(unitRef, lookupSprite(ownerSlot, 1))) {
                                                freeNodesByType(34);
                                                addOrderItem(34, 0, 500, true);
                                                vibrate(70);
                                            }
                                        } else if (kindCopy != 2) {
                                            interactWithSlot(target, type, unitRef);
                                        }
                                    }
                                }
                            }
                        } else if (action == 21) {
                            processPendingAction();
                        } else if (action == 11) {
                            handleCommand(action, event);
                        }
                    }
                }
            } else if ((action != 12 && action != 14 && action != 15 && action != 7 && action != 4) || event != 3) {
                // On screens 22 to 24, keys go to handleKeyEvent instead, except for action 22.
                if (flags[2] && action != 22) {
                    handleKeyEvent(action, event, packedHi, packedLo);
                    return;
                }
                // Elsewhere, only screens 25 to 31, or action 31, pass the command on.
                if (!flags[3] && action != 31) {
                    return;
                }
                handleCommand(action, event);
            } else {
                handleCommand(action, event);
            }
        } else {
            handleCommand(action, event);
        }
    }
}
