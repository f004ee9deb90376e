import java.io.DataInputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pixels;
    private static int pixelCount;
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] inflateBuffer = new byte[10369];
    private static int inflatePos;
    private static byte[] rowBuffer = new byte[10369];
    private static int bitBuffer;
    private static int currentImage = -1;
    private static int keyState;
    private static int keysPressed;
    private static int keysReleased;
    private static int gameState;
    private static boolean paused;
    private static int subState;
    private static int stateTimer;
    private static int frameCount;
    private static int screenWidth;
    private static int screenHeight;
    private static boolean repaintNeeded;
    private static String[] texts = new String[217];
    private static int loadProgress = 0;
    private static boolean loading = false;
    private static DataInputStream resourceStream;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean running;
    private static SoundPlayer soundPlayer;
    private static boolean menuOpen;
    private static boolean dialogOpen;
    private static boolean confirmPending;
    private static boolean helpVisible;
    private static boolean resumeAvailable;
    private static int menuIndex;
    private static int menuCount;
    private static int menuScroll;
    private static int dialogId;
    private static int dialogTimer;
    private static String dialogText;
    private static int dialogChoice;
    private static boolean dialogVisible;
    private static boolean textScrolling;
    private static byte[] levelData;
    private static byte[] mapData;
    private static int gameClock;
    private static int tutorialUnit;
    private static byte[] saveData;
    private static boolean saveDirty;
    private static int[] hudValues;
    private static boolean unitsChanged;
    // Effect records of 8 ints each
    private static int[] effects;
    private static int effectListHead;
    // Unit records of 47 ints each (35 units)
    private static int[] units;
    private static int[] particles;
    // Building records of 6 ints each (45 buildings): type, x, y, level, depth, occupant
    private static int[] buildings;
    private static byte[] tipTable;
    private static int cursorX;
    private static int cursorY;
    private static int totalPayments;
    private static int customersServed;
    private static int servedMask;
    private static int selectedUnit;
    private static int earnings;
    private static int tips;
    private static int collectCount;
    private static int paymentCount;
    private static boolean allPerfect;
    // Upgrade entries: type, level count, name text index, then one cost per level
    private static short[] upgradeTable;
    private static int hintBuilding;
    private static int hintType;
    private static int hintLevel;
    private static boolean allUpgradesDone;
    private static int hintTime;
    private static String hintText;
    private static int hintWidth;
    private static int[] markers;
    private static int[] pairBuffer;
    private static int viewOffset;
    private static int viewFirst;
    private static int[] viewRect;
    private static int[] drawOrder;
    private static int originX;
    private static int originY;
    private static int gameMode;
    private static int currentLevel;
    private static int stage;
    private static boolean[] displayFlags;

    private static void finishService(int unit, int delta) {
        // Records are 1-based: unit n starts at (n-1)*47 and building n at (n-1)*6. For this unit,
        // field 21 is read as a building index, and the visitor's field 21 as a kind.
        int building = units[(unit - 1) * 47 + 21];
        int buildingType = buildings[(building - 1) * 6];
        int visitor;
        if ((visitor = unitAtBuilding(building)) > 0) {
            int visitorKind = units[(visitor - 1) * 47 + 21];
            int levelShift = 0;
            // A level 1 building shifts the visitor's animation to the next stat, so stat 2 is
            // used instead of 3.
            if (buildings[(building - 1) * 6 + 3] == 1) {
                levelShift = 1;
            }
            int visitorAnim = kindStat(visitorKind, 3 - levelShift);
            int unitAnim;
            // A negative stat 4 means the serving unit uses the visitor's animation.
            if ((unitAnim = kindStat(visitorKind, 4)) < 0) {
                unitAnim = visitorAnim;
            }
            units[(visitor - 1) * 47 + 14] = visitorAnim;
            refreshUnit(visitor, 2);
            units[(unit - 1) * 47 + 14] = unitAnim;
            refreshUnit(unit, 2);
            serveUnit(visitor, delta);
            int unitType;
            int groupId;
            if ((unitType = units[(unit - 1) * 47]) == 2 && (groupId = units[(unit - 1) * 47 + 19] >> 20 & 0x3f) > 0) {
                units[(visitor - 1) * 47 + 19] |= 8;
            }
            int bonus = kindStat(visitorKind, 5);
            int payment = units[(visitor - 1) * 47 + 20] + bonus;
            int iconBuilding = building;
            if (visitorKind == 14) {
                int level = units[(visitor - 1) * 47 + 19] >> 26 & 0x3f;
                // Field 13 is fixed point with 16384 per whole unit. It is rounded up to whole
                // units, then reduced by one, and never goes below 0. For example, 40000 rounds up
                // to 3, which gives mood 2. Mood 4 is the only value that counts as perfect.
                int mood = max(0, max(0, units[(visitor - 1) * 47 + 13] + 16384 - 1 >> 14) - 1);
                // tipTable has 19 entries per level. The mood selects a column starting at column
                // 4.
                int tipPercent = tipTable[level * 19 + (mood + 4)];
                if (itemCount(23) > 0) {
                    // Item 23 replaces the mood-based percent with column 8 raised by a fifth, so
                    // 25 becomes 30.
                    tipPercent = tipTable[level * 19 + 8] * 120 / 100;
                }
                int tip = payment * tipPercent / 100;
                boolean perfectSoFar = allPerfect;
                boolean perfect = false;
                if (mood == 4) {
                    perfect = true;
                }
                allPerfect = perfectSoFar & perfect;
                int tipAdded = tip;
                int paymentAdded = payment;
                int totalBefore = earnings + tips;
                earnings += paymentAdded;
                tips += tipAdded;
                int totalAfter = earnings + tips;
                // HUD money uses the same 14-bit fixed point as the unit fields.
                hudValues[4] = totalAfter << 14;
                if (gameMode != 1) {
                    // Each goal fires only on the payment that crosses it. Threshold 14 is tested
                    // first, so a payment that crosses both goals shows only text 184.
                    if (totalAfter >= goalThreshold(14) && totalBefore < goalThreshold(14)) {
                        removeEffectsOfType(13);
                        removeEffectsOfType(10);
                        int effect;
                        if ((effect = addEffect(10, 0, 7000, 805306370, true, true)) > 0) {
                            effects[(effect - 1 << 3) + 4] = 184;
                        }
                    } else if (totalAfter >= goalThreshold(12) && totalBefore < goalThreshold(12)) {
                        removeEffectsOfType(13);
                        removeEffectsOfType(10);
                        int effect;
                        if ((effect = addEffect(10, 0, 7000, 805306370, true, true)) > 0) {
                            effects[(effect - 1 << 3) + 4] = 183;
                        }
                    }
                }
                int cellX = buildings[(building - 1) * 6 + 1];
                // Each payment floats two rows higher than the one before, so labels at the same
                // building stack instead of overlapping.
                int cellY = buildings[(building - 1) * 6 + 2] - (paymentCount << 1);
                int effect;
                if ((effect = addEffect(12, 0, 1000, 805306369, true, false)) > 0) {
                    // Packs x into the high 16 bits and y into the low 16 bits. A negative y keeps
                    // only its low 16 bits.
                    effects[(effect - 1 << 3) + 3] = cellX * 10 << 16 & ~0xffff | cellY * 10 & (char) -1;
                    effects[(effect - 1 << 3) + 4] = payment << 16 & ~0xffff | tip & (char) -1;
                }
                paymentCount++;
                totalPayments++;
                // Paying customers float their icon at the type 18 building rather than at the
                // service building.
                iconBuilding = findBuildingOfType(18);
            }
            units[(visitor - 1) * 47 + 20] = payment;
            int iconX = buildings[(iconBuilding - 1) * 6 + 1];
            int iconY = buildings[(iconBuilding - 1) * 6 + 2];
            // The icon shows the sign of the change. A delta of 0 shows no icon.
            if (delta > 0) {
                addFloatingIcon(85, 1200, iconX, iconY);
            } else if (delta < 0) {
                addFloatingIcon(84, 1200, iconX, iconY);
            }
        } else if (buildingType == 7) {
            showEffect(1, 0, 10000, true);
            advanceTask(unit);
        }
        invalidateState();
    }

    private static void onTaskReached(int unit) {
        int needsShift = 0;
        if (units[(unit - 1) * 47 + 13] <= 0) {
            finishVisit(unit);
            // Ends the partner's visit too. With no partner this passes 0, and finishVisit ignores
            // it.
            finishVisit(units[(unit - 1) * 47 + 19] >> 8 & 0x3f);
        }
        int task;
        if ((task = units[(unit - 1) * 47 + 21]) == 1) {
            int partner = units[(unit - 1) * 47 + 19] >> 8 & 0x3f;
            // Only the lower-numbered unit of a pair acts, so the pair is sent and advanced once,
            // not twice.
            if (unit < partner && sendToNearest(unit, 1)) {
                advanceTask(unit);
                advanceTask(partner);
            }
        } else if (task == 3) {
            int cell = units[(unit - 1) * 47 + 18];
            int cellType = 0;
            if (cell > 0) {
                cellType = buildings[(cell - 1) * 6];
            }
            int currentType = cellType;
            if (cellType != 1) {
                int target;
                if ((target = findBuildingOfType(1)) > 0) {
                    moveUnit(unit, cell, target);
                }
            } else {
                advanceTask(unit);
            }
        } else if (task == 14) {
            int cell = units[(unit - 1) * 47 + 18];
            int cellType = 0;
            if (cell > 0) {
                cellType = buildings[(cell - 1) * 6];
            }
            int currentType = cellType;
            if (cellType != 20) {
                sendToNearest(unit, 20);
            }
        } else if (task == 16) {
            int cell;
            if ((cell = units[(unit - 1) * 47 + 18]) > 0) {
                leaveBuilding(unit, cell);
                needsShift = 1;
            }
            int exit;
            // Target x is fixed at 42, with the y of the exit building. Without an exit building
            // the unit walks to (0,0).
            int packed = (exit = findBuildingOfType(24)) == 0 ? 0 : 42 << 16 & ~0xffff | buildings[(exit - 1) * 6 + 2] & (char) -1;
            walkTo(unit, packed >> 16, (short) packed, 0);
            advanceTask(unit);
        } else if (task == 17) {
            int slot = unit;
            if (unit >= 1) {
                unitsChanged = true;
                // Type 0 marks the unit slot as free.
                units[(slot - 1) * 47] = 0;
            }
            if (gameMode == 1 && unit == tutorialUnit) {
                triggerTutorial(6);
            }
        }
        // The line is compacted only after the unit has left its cell, so the freed place can be
        // filled.
        if (needsShift != 0) {
            shiftWaitingLine();
        }
    }

    private static boolean finishVisit(int unit) {
        // Bit 0 guards against finishing the same visit twice, so counters and tutorial steps run
        // once.
        if (unit > 0 && (units[(unit - 1) * 47 + 19] & 1) == 0) {
            // Advances until task 16 is reached. Any task sequence that never reaches 16 loops
            // here forever.
            while (units[(unit - 1) * 47 + 21] != 16) {
                advanceTask(unit);
            }
            units[(unit - 1) * 47 + 19] |= 1;
            units[(unit - 1) * 47 + 19] &= ~0x10;
            if ((units[(unit - 1) * 47 + 19] & 2) != 0) {
                units[(unit - 1) * 47 + 19] &= ~2;
                collectCount++;
            }
            int cell;
            if (unit > 0 && (cell = units[(unit - 1) * 47 + 18]) > 0) {
                // Scans all 35 unit slots, 47 ints each, and releases every claim that type 1 or
                // type 2 units hold on this cell.
                for (int offset = 0; offset < 1645; offset += 47) {
                    if (units[offset] == 1 || units[offset] == 2) {
                        releaseClaim(offset / 47 + 1, cell);
                    }
                }
            }
            if (gameMode != 1) {
                int groupId = units[(unit - 1) * 47 + 19] >> 20 & 0x3f;
                servedMask |= 1 << groupId;
            }
            customersServed++;
            setStat(274, 1 + getStat(274));
            if (gameMode == 1) {
                triggerTutorial(5);
                int focus = unit;
                tutorialUnit = unit;
                removeEffectsOfType(13);
                removeEffectsOfType(10);
                int effect;
                if ((effect = addEffect(13, 0, 5000, 805306370, true, true)) > 0) {
                    effects[(effect - 1 << 3) + 4] = 180;
                }
            }
            return true;
        }
        return false;
    }

    private static boolean findFreePair(int type, int[] result) {
        int count = 0;
        for (int offset = 0; offset < 270; offset += 6) {
            if (buildings[offset] == type) {
                // Each key packs x above the record offset, so sorting orders buildings left to
                // right and breaks ties by record order. result must hold one entry per matching
                // building.
                result[count++] = buildings[offset + 1] << 16 | offset;
            }
        }
        sort(result, 0, count - 1);
        // Type 20 pairs are searched from the rightmost building first.
        if (type == 20) {
            int high = count - 1;
            int[] list = result;
            for (int low = 0; high > low; low++, high--) {
                int swap = list[high];
                list[high] = list[low];
                list[low] = swap;
            }
        }
        for (int index = 0; index <= count - 2; index++) {
            int first = result[index] & (char) -1;
            int second = result[index + 1] & (char) -1;
            // Only neighbours in sorted order count as a pair, and both occupant fields must be 0.
            // Indices are returned as 1-based cells in result[0] and result[1].
            if (buildings[first + 5] == 0 && buildings[second + 5] == 0) {
                result[0] = first / 6 + 1;
                result[1] = second / 6 + 1;
                return true;
            }
        }
        return false;
    }

    private static boolean sendToNearest(int unit, int type) {
        int position = units[(unit - 1) * 47 + 6] >> 14 << 16 & ~0xffff | units[(unit - 1) * 47 + 7] >> 14 & (char) -1;
        int wantedType = type;
        int target;
        if (type != 20) {
            int posX = position >> 16;
            short posY = (short) position;
            int nearest = -1;
            int bestDistance = Integer.MAX_VALUE;
            for (int offset = 0; offset < 270; offset += 6) {
                if (buildings[offset] == wantedType && buildings[offset + 5] == 0) {
                    int dx = posX - buildings[offset + 1];
                    int dy = posY - buildings[offset + 2];
                    int distance;
                    // Uses squared distance, so no square root is needed. On a tie the earlier
                    // record wins.
                    if ((distance = dx * dx + dy * dy) < bestDistance) {
                        nearest = offset / 6 + 1;
                        bestDistance = distance;
                    }
                }
            }
            target = nearest;
        } else {
            // Type 20 takes the first building of that type, with no occupancy check.
            target = findBuildingOfType(wantedType);
        }
        int found = target;
        if (target > 0) {
            int self = unit;
            int partner;
            // The partner is dropped (set to -1) if it is on another task or either unit has flag
            // 0x10. A unit left with -1 moves nowhere and the method returns false.
            if ((partner = units[(self - 1) * 47 + 19] >> 8 & 0x3f) > 0 && (units[(self - 1) * 47 + 21] != units[(partner - 1) * 47 + 21]
                    || (units[(self - 1) * 47 + 19] & 0x10) != 0 || (units[(partner - 1) * 47 + 19] & 0x10) != 0)) {
                partner = -1;
            }
            int companion = partner;
            // A unit with no partner goes alone to the nearest free building. For a pair, the
            // found target only gates the move; findFreePair picks the cells.
            if (partner == 0) {
                moveUnit(unit, units[(unit - 1) * 47 + 18], found);
                return true;
            }
            if (companion > 0 && units[(companion - 1) * 47 + 1] == 3 && findFreePair(type, pairBuffer)) {
                int firstCell = pairBuffer[0];
                int secondCell = pairBuffer[1];
                // Swaps the cells when the order of the unit numbers is opposite to the order of
                // the cells' x, so both units keep the same left/right order.
                if ((unit - companion) * (buildings[(firstCell - 1) * 6 + 1] - buildings[(secondCell - 1) * 6 + 1]) < 0) {
                    int swap = firstCell;
                    firstCell = secondCell;
                    secondCell = swap;
                }
                moveUnit(unit, units[(unit - 1) * 47 + 18], firstCell);
                moveUnit(companion, units[(companion - 1) * 47 + 18], secondCell);
                return true;
            }
        }
        return false;
    }

    private static void placeOrder(int cell, int cellType, int unit) {
        int task = 0;
        int reserved = 0;
        if (unit > 0) {
            task = units[(unit - 1) * 47 + 21];
        } else if (cellType == 7) {
            task = 18;
        } else if (cellType == 18) {
            task = 14;
        }
        if (task > 0) {
            int wantedTask = task;
            int owner;
            // Tasks with no queue owner go to the selected unit's queue.
            if ((owner = findQueueOwner(task)) == 0) {
                owner = selectedUnit;
            }
            // An order is rejected if the cell is already queued or the queue already holds 9. A
            // rejected order gives effect 34 and sound 70 as feedback.
            if (indexInQueue(owner, cell) < 0 && queueLength(owner) < 9) {
                addToQueue(owner, cell);
                int partner;
                // A partner on the same task has its cell queued as well, so both are served
                // together.
                if (unit > 0 && (partner = units[(unit - 1) * 47 + 19] >> 8 & 0x3f) > 0 && units[(partner - 1) * 47 + 21] == task) {
                    addToQueue(owner, units[(partner - 1) * 47 + 18]);
                }
                invalidateState();
                return;
            }
            removeEffectsOfType(34);
            showEffect(34, 0, 500, true);
            playSound(70);
        }
    }

    private static void clearSelectedTask() {
        if (selectedUnit > 0) {
            int task = units[(selectedUnit - 1) * 47 + 21];
            int selected;
            int base = ((selected = selectedUnit) - 1) * 47 + 21;
            // Zeroes fields 21 to 45 of the selected record, the task and everything after it.
            for (int index = 0; index < 25; index++) {
                units[base + index] = 0;
            }
            // Units in state 2 are given back the task they had before the clear.
            if (units[(selectedUnit - 1) * 47 + 1] == 2) {
                addToQueue(selectedUnit, task);
            }
        }
        invalidateState();
    }

    // Moves waiting units forward into free places of the line (type 20)
    private static void shiftWaitingLine() {
        // Each free place gets the first occupied place after it. Because moving leaves that place
        // free, a later pass fills it too. For example, with place 3 free and 4 and 5 occupied, 4
        // moves to 3 and then 5 moves to 4.
        for (int free = 1; free <= 45; free++) {
            if (buildings[(free - 1) * 6] == 20 && buildings[(free - 1) * 6 + 5] == 0) {
                for (int next = free + 1; next <= 45; next++) {
                    if (buildings[(next - 1) * 6] == 20 && (buildings[(next - 1) * 6 + 5] & 0xff) > 0) {
                        moveUnit(buildings[(next - 1) * 6 + 5] & 0xff, next, free);
                        break;
                    }
                }
            }
        }
    }

    private static void drawScene(int mode) {
        // Only every third entry is reset, so -1 marks a free marker.
        for (int offset = 0; offset < 90; offset += 3) {
            markers[offset] = -1;
        }
        boolean fullView = false;
        if (mode != 21) {
            fullView = true;
        }
        boolean showHidden = fullView;
        boolean drawDetails = fullView;
        int[] buffer = particles;
        int left = originX;
        int top = originY;
        int pass = 1;
        int topCopy = top;
        int leftCopy = left;
        int[] list = buffer;
        buffer[13] = leftCopy;
        list[14] = topCopy;
        list[0] = 1;
        list[1] = 1;
        list[2] = leftCopy;
        list[3] = topCopy;
        list[4] = leftCopy;
        list[5] = topCopy;
        list[6] = 0;
        list[7] = -1;
        list[8] = -1;
        list[9] = 0;
        list[10] = 0;
        list[12] = 15;
        list[11] = 1;
        int unitSlot = 0;
        int unitOffset;
        do {
            if ((unitOffset = drawOrder[unitSlot + 61]) != -1) {
                unitSlot++;
            }
        } while (unitOffset != -1 && !showHidden && (units[(unitOffset / 47 + 1 - 1) * 47 + 19] & 0x20) != 0);
        int unitDepth = unitOffset != -1 ? units[unitOffset + 5] + (depthBias(0, 1) >> 2 & 0xfffff00) : Integer.MAX_VALUE;
        int buildingSlot = 0;
        int buildingOffset;
        int buildingDepth = (buildingOffset = drawOrder[16]) != -1 ? buildings[buildingOffset + 4] : Integer.MAX_VALUE;
        int particleDepth = particles[12] == particles.length ? Integer.MAX_VALUE : particles[8];
        int effect;
        int effectDepth = (effect = effectListHead) < 0 ? Integer.MAX_VALUE : effects[effect + 6];
        int markersOff = 0;
        if (settingValue(51) > 0) {
            markersOff = 1;
        }
        int showMarkers = markersOff ^ 1;
        while (unitDepth != Integer.MAX_VALUE || buildingDepth != Integer.MAX_VALUE || particles[12] != particles.length || effect >= 0) {
            int nearest = Integer.MAX_VALUE;
            int afterUnits;
            int afterBuildings;
            int afterParticles;
            int depth;
            // Four sources, each already sorted by depth, are merged so everything draws back to
            // front. Any depth above 2^29-1 first resets the clip to the full 240x320 screen.
            if ((depth = min(afterParticles = min(afterBuildings = min(afterUnits = min(Integer.MAX_VALUE, unitDepth), buildingDepth), particleDepth), effectDepth)) > 536870911) {
                clipTo(0, 0, 240, 320);
            }
            if (depth == particleDepth) {
                drawParticle(particles, particleDepth);
                int nextDepth;
                particleDepth = nextDepth = particles[12] == particles.length ? Integer.MAX_VALUE : particles[8];
            }
            if (depth == buildingDepth) {
                int offset = drawOrder[buildingSlot + 16];
                // Buildings whose occupant field is 100 are kept in the depth order but not drawn.
                if (buildings[offset + 5] != 100) {
                    int cell = offset / 6 + 1;
                    int cellX = buildings[offset + 1];
                    int cellY = buildings[offset + 2];
                    // Screen centre of a cell: a cell is 10 pixels, so cell 3 gives origin plus
                    // 35.
                    int screenX = originX + (cellX * 10 + (cellX + 1) * 10) / 2;
                    int screenY = originY + (cellY * 10 + (cellY + 1) * 10) / 2;
                    int type = buildings[offset];
                    int level = buildings[offset + 3];
                    int marker = 0;
                    if (displayFlags[4]) {
                        int maxLevel;
                        if ((maxLevel = maxUpgradeLevel(type)) > 0) {
                            if (level == 0) {
                                marker = 2;
                            } else if (level < maxLevel) {
                                marker = 4;
                            }
                            if (cell == hintBuilding && level != hintLevel) {
                                if (showMarkers != 0) {
                                    marker |= 8;
                                } else {
                                    marker = 0;
                                }
                            }
                        }
                    } else if (type == 8) {
                        // A type 8 building shows the collect count as its level, and is hidden
                        // while nothing is pending.
                        level = collectCount > 0 ? collectCount : -1;
                    }
                    if (level >= 0) {
                        drawBuilding(screenX, screenY, type, level, marker);
                    }
                    int queuePos;
                    if (mode == 20 && (queuePos = indexInQueue(selectedUnit, cell)) >= 0 && buildings[offset + 5] == 0) {
                        drawNumberIcon(87, -queuePos, screenX, screenY + labelOffset(buildings[type], 4));
                    }
                }
                buildingSlot++;
                int nextOffset;
                buildingDepth = (nextOffset = drawOrder[buildingSlot + 16]) != -1 ? buildings[nextOffset + 4] : Integer.MAX_VALUE;
            }
            int drawn;
            if (depth == unitDepth && (drawn = drawOrder[unitSlot + 61 - 1]) != -1) {
                int posX = units[drawn + 6];
                int posY = units[drawn + 7];
                // Unit positions are 14-bit fixed point. 8192 is half a cell, which centres the
                // unit horizontally.
                int screenX = originX + ((posX + 8192) * 10 >> 14);
                int screenY = originY + (posY * 10 >> 14);
                boolean visible = showHidden;
                if (!showHidden) {
                    boolean active = false;
                    if ((units[drawn] == 3 || units[drawn] == 4) && units[drawn + 1] != 1) {
                        active = true;
                    }
                    visible = active;
                }
                if (visible) {
                    drawUnit(screenX, screenY, drawn / 47 + 1, drawDetails, 0);
                }
                while (true) {
                    int nextOffset;
                    if ((nextOffset = drawOrder[unitSlot + 61]) != -1) {
                        unitSlot++;
                    }
                    if (nextOffset == -1 || showHidden || (units[(nextOffset / 47 + 1 - 1) * 47 + 19] & 0x20) == 0) {
                        unitDepth = nextOffset != -1 ? units[nextOffset + 5] + (depthBias(0, 1) >> 2 & 0xfffff00) : Integer.MAX_VALUE;
                        break;
                    }
                }
            }
            if (depth == effectDepth) {
                // Effects are drawn only up to the next depth of the other three sources, so they
                // stay interleaved with them.
                effectDepth = (effect = drawEffects(effect, min(particleDepth, min(unitDepth, buildingDepth)))) < 0 ? Integer.MAX_VALUE : effects[effect + 6];
            }
        }
        clipTo(0, 0, 240, 320);
    }

    private static void resetView() {
        int first = drawOrder[0];
        int bottom = max(320, 320);
        int top = min(0, 0);
        int firstCopy = first;
        int left = 0;
        int height = bottom;
        int width = 400;
        int topCopy = top;
        int spare = 0;
        viewOffset = 0;
        viewFirst = firstCopy;
        viewRect[0] = 0;
        viewRect[1] = topCopy;
        viewRect[2] = 400;
        viewRect[3] = height;
    }

    private static void markCompleted() {
        // Only the first completion records the level. The save is written every time.
        if (saveData[279] < 2) {
            saveData[278] = (byte) currentLevel;
            saveData[279] = 2;
            saveDirty = true;
        }
        saveProgress();
        setState(19);
    }

    private static boolean allUpgradesBought() {
        boolean complete = true;
        for (int offset = 0; offset < 270; offset += 6) {
            // Empty records (type 0) are ignored, so with no buildings this returns true.
            if (buildings[offset] != 0) {
                boolean before = complete;
                boolean maxed = false;
                if (buildings[offset + 3] == maxUpgradeLevel(buildings[offset])) {
                    maxed = true;
                }
                complete = before & maxed;
            }
        }
        return complete;
    }

    private static void updateUpgradeHint() {
        hintType = -1;
        hintLevel = -1;
        hintBuilding = 0;
        hintText = "";
        hintWidth = -1;
        boolean lateStage = false;
        if (stage >= 4) {
            lateStage = true;
        }
        allUpgradesDone = lateStage;
        int cell;
        // The non-short-circuit & always runs the scan. Before stage 4 a hint can be shown even
        // when everything is bought.
        if (!(allUpgradesDone = lateStage & allUpgradesBought()) && (cell = buildingAt(cursorX, cursorY)) > 0) {
            int type = buildings[(cell - 1) * 6];
            int level = buildings[(cell - 1) * 6 + 3];
            int maxLevel;
            if ((maxLevel = maxUpgradeLevel(type)) > 0 && level < maxLevel) {
                hintBuilding = cell;
                hintType = type;
                // The hint offers the next level. Text 149 is used for a first build at level 0,
                // and 150 for an upgrade.
                hintLevel = level + 1;
                String name = format(texts[upgradeNameIndex(hintType, hintLevel)],
                        new String[]{new StringBuffer().append(hintLevel).toString(), new StringBuffer().append(maxLevel).toString()});
                String[] parts = {level == 0 ? texts[149] : texts[150], name, formatMoney(upgradeCost(hintType, hintLevel))};
                hintText = format(texts[151], parts);
                hintWidth = layoutText(1024, hintText);
            }
        }
        // The hint time is reset even when no hint is found.
        hintTime = gameClock;
    }

    private static int findUpgrade(int type) {
        // Entries vary in length: 3 shorts plus one cost per level, so a type with 3 levels takes
        // 6 shorts. The first match wins.
        for (int offset = 0; offset < upgradeTable.length; offset += 3 + upgradeTable[offset + 1]) {
            if (upgradeTable[offset] == type) {
                return offset;
            }
        }
        return -1;
    }

    private static int maxUpgradeLevel(int type) {
        int entry;
        // A type without an entry has 0 levels, so it cannot be upgraded.
        if ((entry = findUpgrade(type)) < 0) {
            return 0;
        }
        return upgradeTable[entry + 1];
    }

    private static int upgradeNameIndex(int type, int level) {
        int entry;
        if ((entry = findUpgrade(type)) >= 0 && level > 0) {
            return upgradeTable[entry + 2];
        }
        return -1;
    }

    private static int upgradeCost(int type, int level) {
        int entry;
        if ((entry = findUpgrade(type)) >= 0 && level > 0) {
            // Levels count from 1: level 1 is the first cost, at entry+3.
            return upgradeTable[entry + 3 + level - 1];
        }
        return -1;
    }
}
