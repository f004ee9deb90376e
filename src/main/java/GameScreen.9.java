import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * cardTable holds 45 slots of 6 ints, where fields 0 to 3 and 5 are kind, column, row, turn and
 * unit. unitTable holds 35 units of 47 ints. Both are addressed by 1-based indexes, and 0 means
 * none.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] palette;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static int bufferPos;
    private static byte[] imageBuffer = new byte[10369];
    private static int bufferOffset;
    private static int frameIndex;
    private static int fontGroup;
    private static int elapsed;
    private static int elapsed2;
    private static int timer2;
    private static int unitCount;
    private static int cameraX2;
    private static int[] cornerBits = new int[4];
    private static byte[] dataBuffer;
    private static boolean dirty;
    private static String[] labels = new String[217];
    private static boolean exitRequested2 = false;
    private static ByteArrayInputStream inBytes;
    private static boolean paused2;
    private static boolean exitRequested3;
    public static boolean debugMode;
    private static GameMidlet midlet;
    private static boolean animating2;
    private static boolean gameOver3;
    private static boolean gameOver4;
    private static boolean bonusActive3;
    private static int comboCount;
    private static int depth;
    private static int currentPhase;
    private static String[] labelTable;
    private static short[] animTable = new short[80];
    private static byte[] bitmapPixels;
    private static int animStep;
    private static int[] enemyData;
    private static boolean autoPlay;
    private static int[] unitTable;
    private static byte[] levelData;
    private static byte[] checksumData;
    private static int[] cardTable;
    private static byte[] aiPlanRecords;
    private static byte[] aiOrder;
    private static int aiIndex;
    private static int activeUnitIndex;
    private static int literalCount;
    private static int distCount;
    private static int bonusSlot;
    private static int enemyKilled;
    private static int maxCostSlot;
    private static int blockType;
    private static int bombCount;
    private static int[] candidateSlots;
    private static int difficulty2;
    private static int gameMode;
    private static int counterK;
    private static boolean[] flags;
    private static byte[] literalBuffer;
    private static byte[] blockedMask;
    /**
     * Path nodes take 6 shorts each: cost so far, cost plus estimate, column, row, parent and next
     * link.
     */
    private static short[] lengthTable;
    private static int freeNode;
    private static int openHead;
    private static int goalX;
    private static int goalY;
    private static int maxLength;
    private static short[] distTable;

    private static int placeUnit(int unitType, int column, int extra, int count) {
        int simCard;
        // This needs the bonus flag and a free slot of this type; otherwise count comes back
        // unchanged.
        if (!hasBonusFlag(unitType) || (simCard = findBestSlot(unitType)) <= 0) {
            return count;
        }
        int bonusBits = cardTable[(simCard - 1) * 6 + 3];
        int kind = lookupSprite(column, 1);
        for (int off = 0; off < 270; off += 6) {
            if (cardTable[off] != kind || cardTable[off + 3] <= 0) {
                continue;
            }
            int known = off / 6 + 1;
            int page = allocPage(2, 1);
            // The path total starts at (count + 1) * 400, so the second unit placed starts at 800.
            moveIfChanged(page, known, (count + 1) * 400);
            // The column goes into bits 26 and up, and the free slot's turn into bits 20 and up.
            int bits = unitTable[(page - 1) * 47 + 19] | column << 26 | bonusBits << 20;
            unitTable[(page - 1) * 47 + 19] = bits;
            return count + 1;
        }
        return count;
    }

    private static int findBuildingSlot(int type) {
        for (int off = 0; off < 1645; off += 47) {
            int kind;
            // Only kind 2 units are checked; bits 26 to 31 of field 19 hold the type.
            if (unitTable[off] != 2 || (kind = unitTable[off + 19] >> 26 & 0x3F) != type) {
                continue;
            }
            return 1 + off / 47;
        }
        return 0;
    }

    private static int findEntrySlot(int x, int y) {
        int off = 0;
        for (int slot = 0; slot < 45; slot++) {
            if (cardTable[off] != 0 && cardTable[off + 1] == x && cardTable[off + 2] == y) {
                return slot + 1;
            }
            off += 6;
        }
        return 0;
    }

    private static void setSlotTurn(int type, int turn, boolean anyTurn) {
        for (int off = 0; off < 270; off += 6) {
            // Only the first matching slot is advanced. Without anyTurn it must hold exactly the
            // previous turn.
            if (cardTable[off] == type && (anyTurn || cardTable[off + 3] == turn - 1)) {
                cardTable[off + 3] = turn;
                return;
            }
        }
    }

    private static void clearSlot(int slot) {
        int base = (slot - 1) * 6;
        // The kind goes into the high 16 bits and the turn into the low 16 bits of field 5, so
        // kind 4 at turn 7 gives 0x00040007. The slot is then emptied so the search loops skip it.
        cardTable[base + 5] = cardTable[base] << 16 & 0xFFFF0000 | cardTable[base + 3] & 0xFFFF;
        cardTable[base + 3] = -1;
        cardTable[base] = 0;
    }

    private static int countSlotsOfType(int type) {
        int count = 0;
        for (int off = 0; off < 270; off += 6) {
            if (cardTable[off] != type) {
                continue;
            }
            count++;
        }
        return count;
    }

    private static int findBestSlot(int type) {
        int best = 0;
        int bestTurn = -1;
        for (int off = 0; off < 270; off += 6) {
            // A slot qualifies only with no unit in field 5 and a turn above the best so far. Ties
            // keep the earlier slot, cleared slots with turn -1 never win, and 0 comes back when
            // none qualifies.
            if (cardTable[off] != type || cardTable[off + 5] != 0 || cardTable[off + 3] <= bestTurn) {
                continue;
            }
            best = off / 6 + 1;
            bestTurn = cardTable[off + 3];
        }
        return best;
    }

    private static boolean refreshPlacements() {
        boolean result;
        clearBytes(checksumData, 0);
        int bonusMode = 0;
        if (animStep > 0 && peekStack(0) == 21) {
            bonusMode = 1;
        }
        boolean hasBonus = bonusMode != 0;
        int count = 0;
        for (int ci = 0; ci < 1645; ci += 47) {
            // Bit 32 is cleared on every unit first, so only units on a placed slot get it back.
            unitTable[ci + 19] &= 0xFFFFFFDF;
        }
        for (int off = 0; off < 270; off += 6) {
            int simCard = off / 6 + 1;
            if (cardTable[(simCard - 1) * 6 + 5] == 100) {
                continue;
            }
            boolean placed = false;
            int kc = cardTable[off];
            int unit = cardTable[off + 5] & 0xFF;
            int acc = 0;
            if (hasBonus) {
                boolean ok = false;
                if (unit > 0 && unitTable[(unit - 1) * 47 + 1] == 3) {
                    if (difficulty2 == 1) {
                        boolean b = false;
                        // Adding 0x3FFF before the shift rounds up to whole cells: 65536 gives 4,
                        // while 65537 gives 5 and fails.
                        if (maxOf(0, unitTable[(unit - 1) * 47 + 13] + 0x3FFF >> 14) < 5) {
                            b = true;
                        }
                        ok = b;
                    } else if (difficulty2 == 2) {
                        boolean b = false;
                        if ((unitTable[(unit - 1) * 47 + 19] & 2) == 0 && (kc == 1 || kc == 3 || kc == 5 || kc == 6 || kc == 2 && unitTable[(unit - 1) * 47 + 1] == 3)) {
                            b = true;
                        }
                        ok = b;
                    }
                }
                if (difficulty2 == 1 && kc == 7 || difficulty2 == 2 && kc == 8) {
                    ok = true;
                }
                placed = ok;
            } else if (kc == 22) {
                placed = true;
                if (flags[4]) {
                    placed = false;
                }
            } else if (kc != 19) {
                if (kc >= 9 && kc <= 12) {
                    placed = false;
                    if (flags[4] || blockType >= 1) {
                        placed = true;
                    }
                } else if (kc == 18) {
                    placed = !flags[4];
                } else if (kc != 0 && kc != 20 && kc != 21 && kc != 23 && kc != 24 && kc != 25 && kc != 26) {
                    placed = true;
                }
            }
            if (placed) {
                int tu = unit > 0 ? unitTable[(unit - 1) * 47] : 0xFFFFFFFF;
                if (hasBonus && unit > 0 && (tu == 3 || tu == 4)) {
                    unitTable[(unit - 1) * 47 + 19] |= 32;
                }
                int col = cardTable[off + 1];
                int row = cardTable[off + 2];
                // One bit per placed slot on the 40-wide map.
                setBit(checksumData, row * 40 + col);
                count++;
            }
        }
        // In bonus mode at least two placed slots are needed; otherwise the result is always true.
        result = !hasBonus || count > 1;
        return result;
    }

    private static void scanCommandSlots() {
        literalCount = 0;
        distCount = 0;
        bonusSlot = 0;
        enemyKilled = 0;
        maxCostSlot = 0;
        int bestViewCol = -1;
        int bestTopX = -1;
        int bestMidX = Integer.MAX_VALUE;
        int bestBotX = -1;
        int slot = 1;
        // Strict comparisons keep the first slot on ties, while kind 18 keeps the last one found.
        for (int off = 0; off < 270; off += 6) {
            int kc = cardTable[off];
            int gx = cardTable[off + 1];
            if (kc == 5 && gx > bestViewCol) {
                bestViewCol = gx;
                literalCount = slot;
            } else if (kc == 4 && gx > bestTopX) {
                bestTopX = gx;
                distCount = slot;
            } else if (kc == 18) {
                bonusSlot = slot;
            } else if (kc >= 9 && kc <= 12) {
                if (gx < bestMidX) {
                    bestMidX = gx;
                    enemyKilled = slot;
                }
                if (gx > bestBotX) {
                    bestBotX = gx;
                    maxCostSlot = slot;
                }
            }
            ++slot;
        }
        // A kind 5 slot overrides the kind 4 pick, so at most one of the two is nonzero.
        if (literalCount > 0) {
            distCount = 0;
        }
    }

    private static int tileColor(int x, int y) {
        return pixelColor(x << 14, y << 14);
    }

    private static int pixelColor(int px, int py) {
        int map_entry = maxOf(0, py * 40 + px);
        // Negative indexes are clamped to 0, and the low 8 bits of the result are always zero.
        return map_entry >> 7 << 8 & 0xfffff00;
    }

    private static int spawnArmy(int slot, boolean dropLone, boolean addFirst, int param) {
        int kindIdx = gameMode == 1 ? getBitIndex() : aiOrder[aiIndex];
        int unit = allocPage(3, aiPlanRecords[kindIdx * 19]);
        // Costs are in thousandths: a plan value of 4 gives 4000, and counterK 1 cuts it to 3000.
        int cost = aiPlanRecords[kindIdx * 19 + 2] * 1000 - (gameMode == 1 ? enemyData[21] * 1000 : 0);
        int pos = (aiPlanRecords[kindIdx * 19 + 1] << 14) - (gameMode == 1 ? enemyData[20] : 0);
        if (counterK == 1) {
            cost = cost * 75 / 100;
            // The position drops by one cell (16384) but never below 24576, which is 1.5 cells.
            pos = maxOf(pos - 16384, 24576);
        }
        unitTable[(unit - 1) * 47 + 12] = cost;
        unitTable[(unit - 1) * 47 + 13] = pos;
        unitTable[(unit - 1) * 47 + 17] = aiPlanRecords[kindIdx * 19 + 3];
        int bi = unitTable[(unit - 1) * 47 + 19] | kindIdx << 26;
        if (gameMode != 1) {
            bi |= aiIndex << 20;
        }
        unitTable[(unit - 1) * 47 + 19] = bi;
        ++aiIndex;
        setIntAt(270, 1 + getIntAt(270));
        if (findOrderIndex(21) > 0) {
            advancePage(unit, 1);
        }
        int spread;
        // In mode 1 the budget varies by up to a sixteenth either way: 160 gives spread 10 and a
        // result from 150 to 170.
        int budget = gameMode == 1 ? enemyData[22] + ((spread = enemyData[22] >> 4) <= 0 ? 0 : nextRandom() % (spread * 2 + 1) - spread) : readFlag(16) + randomBelow(readFlag(18) - readFlag(16));
        int plus;
        if (gameMode == 1) {
            plus = enemyData[18];
        } else {
            plus = readFlag(20);
            if (dropLone) {
                // leave out kinds that have fewer than two slots
                for (int bit = 5; bit <= 13; ++bit) {
                    int card;
                    if ((plus & 1 << bit) == 0 || countSlotsOfType(card = lookupSprite(bit, 1)) >= 2) {
                        continue;
                    }
                    plus &= ~(1 << bit);
                }
            }
        }
        int planBase = kindIdx * 19 + 9;
        int chosen = 0;
        int bestUnitCost = Integer.MAX_VALUE;
        int loops = 100;
        // pick extras by descending weight until the budget runs out
        while (budget > 0) {
            int candCount = 0;
            int selCost = 0;
            int minUnusedCost = Integer.MAX_VALUE;
            int j = 1;
            while (j <= 9) {
                // Extra kinds use bits 5 to 13, and their weights sit at plan bytes 10 to 18.
                int lk = j + 5 - 1;
                if ((plus & 1 << lk) != 0) {
                    int card = lookupSprite(lk, 1);
                    if ((chosen & 1 << lk) != 0 || countSlotsOfType(card) <= 0) {
                        ++j;
                        continue;
                    }
                    int weight = aiPlanRecords[planBase + j];
                    // Each round takes the highest weight below the previous round's, so weight 0
                    // never qualifies.
                    if (weight > selCost && weight < bestUnitCost) {
                        selCost = weight;
                        candCount = 0;
                    }
                    if (weight == selCost) {
                        candidateSlots[candCount++] = lk;
                    }
                    minUnusedCost = minOf(lookupSprite(lk, 5), minUnusedCost);
                }
                ++j;
            }
            // The loop ends when nothing eligible is affordable. With no eligible kind at all the
            // minimum stays at Integer.MAX_VALUE and this always breaks.
            if (budget < minUnusedCost) {
                break;
            }
            // Once all weights are used up, the search starts again from the top weight, at most
            // 100 more times.
            if (candCount == 0) {
                bestUnitCost = Integer.MAX_VALUE;
                if (loops != 0) {
                    --loops;
                    continue;
                }
                break;
            }
            int ci = 0;
            while (ci < candCount) {
                int card;
                int cardCost = lookupSprite(card = candidateSlots[ci], 5);
                // Each candidate is taken with a chance of weight percent, and only if it still
                // fits the budget.
                if (randomBelow(100) < selCost && budget >= cardCost) {
                    chosen |= 1 << card;
                    budget -= cardCost;
                }
                ++ci;
            }
            bestUnitCost = selCost;
        }
        // Item order is fixed: optional 1, then 3, the chosen extras in bit order, then 14, 16 and
        // 17.
        if (addFirst) {
            addPageItem(unit, 1);
        }
        addPageItem(unit, 3);
        for (int bit = 5; bit <= 13; ++bit) {
            if ((chosen & 1 << bit) == 0) {
                continue;
            }
            addPageItem(unit, bit);
        }
        addPageItem(unit, 14);
        addPageItem(unit, 16);
        addPageItem(unit, 17);
        assignUnitPos(unit, slot, param);
        return unit;
    }

    private static void moveUnit(int unit, int cardSlot, int slot) {
        unitTable[(unit - 1) * 47 + 1] = 3;
        resetUnitFlags(unit, cardSlot);
        assignUnitPos(unit, slot, 0);
        advancePage(unit, 0);
        int kindA;
        int sSlot;
        // For kinds 3 and 4, the building whose type is in field 21 also gets the new slot.
        if ((kindA = unitTable[(unit - 1) * 47]) == 3 || kindA == 4) {
            int kindB;
            if ((sSlot = findBuildingSlot(kindB = unitTable[(unit - 1) * 47 + 21])) > 0) {
                addPageItem(sSlot, slot);
            }
        }
    }

    private static void resetUnitFlags(int unit, int cardSlot) {
        // Clearing flag 2 returns one bomb to bombCount.
        if ((unitTable[(unit - 1) * 47 + 19] & 2) != 0) {
            unitTable[(unit - 1) * 47 + 19] &= 0xFFFFFFFD;
            ++bombCount;
        }
        // Both directions are unlinked: the old card slot loses its unit and the unit loses its
        // slot.
        cardTable[(cardSlot - 1) * 6 + 5] = 0;
        unitTable[(unit - 1) * 47 + 18] = 0;
    }

    private static void assignUnitPos(int unit, int slot, int flag) {
        // Card and unit are linked both ways by 1-based index.
        cardTable[(slot - 1) * 6 + 5] = unit;
        unitTable[(unit - 1) * 47 + 18] = slot;
        moveIfChanged(unit, slot, flag);
    }

    private static boolean moveIfChanged(int unit, int slot, int flag) {
        int myX = unitTable[(unit - 1) * 47 + 6] >> 14;
        int myY = unitTable[(unit - 1) * 47 + 7] >> 14;
        int targetX = cardTable[(slot - 1) * 6 + 1];
        int targetY = cardTable[(slot - 1) * 6 + 2];
        int kind2 = unitTable[(unit - 1) * 47];
        // This is set before any early return, so it stays -1 when the unit is already there or no
        // path is found.
        unitTable[(unit - 1) * 47 + 16] = -1;
        if (kind2 == 1 || kind2 == 2) {
            int kindCell;
            // Kinds 1 to 6, 5 included, shift the target one column right and one row down:
            // 0x10001 >> 16 gives 1 and (short) 0x10001 gives 1. The ring of blocked cells built
            // in findPath leaves that diagonal cell open.
            int offset = (kindCell = cardTable[(slot - 1) * 6]) == 5 ? 0x10001 : kindCell >= 1 && kindCell <= 6 ? 0x10001 : 0;
            targetX += offset >> 16;
            targetY += (short) offset;
        }
        // Nothing is searched when the unit already stands on the target cell.
        if (myX == targetX && myY == targetY) {
            return false;
        }
        return findPath(unit, targetX, targetY, flag);
    }

    private static boolean findPath(int unit, int goalCol, int goalRow, int maxLen) {
        int startCol = unitTable[(unit - 1) * 47 + 6] >> 14;
        int startRow = unitTable[(unit - 1) * 47 + 7] >> 14;
        clearBytes(blockedMask, 0);
        fillShorts(lengthTable, 0);
        // blocked map cells; a row whose last cell is blocked is also blocked across the margin
        for (int ty = 0; ty < 32; ++ty) {
            boolean col = false;
            for (int tx = 0; tx < 40; ++tx) {
                if ((col = getBit(levelData, 0 + ty * 40 + tx) != 0)) {
                    setBit(blockedMask, ty * 50 + tx);
                }
            }
            if (!col) continue;
            for (int tx = 40; tx < 50; ++tx) {
                setBit(blockedMask, ty * 50 + tx);
            }
        }
        // cells around buildings are blocked too
        int off = 0;
        while (off < 270) {
            int kind;
            if (cardTable[off] == 0) {
                off += 6;
                continue;
            }
            int cx = cardTable[off + 1];
            int cy = cardTable[off + 2];
            if ((kind = cardTable[off]) >= 1 && kind <= 6) {
                // This marks the three cells of the row above and the two side cells of the
                // building's own row. The building's cell and the row below stay open.
                int ri = cy - 1;
                int ci = cx - 1;
                int n = 3;
                while (n-- > 0) {
                    setBit(blockedMask, ri * 50 + ci);
                    ++ci;
                }
                setBit(blockedMask, cy * 50 + (cx - 1));
                setBit(blockedMask, cy * 50 + (cx + 1));
            }
            off += 6;
        }
        clearNodeTable(unit);
        boolean moved = true;
        boolean found = false;
        if (startCol == goalCol && startRow == goalRow) {
            moved = false;
        }
        if (moved) {
            int nextFree;
            clearBytes(literalBuffer, 0);
            int n = 0;
            while (n < 1600) {
                // All 1600 nodes, one per cell of the 50x32 grid, are threaded into a free list
                // whose last link is -1.
                lengthTable[n * 6 + 5] = n == 1599 ? -1 : (short) (n + 1);
                ++n;
            }
            freeNode = 0;
            openHead = -1;
            goalX = goalCol;
            goalY = goalRow;
            maxLength = maxLen;
            nextFree = addOpenNode(startCol, startRow, -1, 0);
            // A* search over the 50x32 grid
            search:
            while (openHead != -1) {
                int bestNode = openHead;
                if (openHead != -1) {
                    openHead = lengthTable[openHead * 6 + 5];
                }
                int node = bestNode;
                int bw = lengthTable[node * 6];
                short bx = lengthTable[node * 6 + 2];
                short by = lengthTable[node * 6 + 3];
                int dy = -1;
                while (dy <= 1) {
                    int dx = -1;
                    while (dx <= 1) {
                        int nx = bx + dx;
                        int ny = by + dy;
                        if (!(nx < 0 || nx >= 50 || ny < 0 || ny >= 32 || getBit(blockedMask, ny * 50 + nx) != 0)) {
                            int g;
                            if (getBit(literalBuffer, ny * 50 + nx) != 0) {
                                // already reached: relink a matching open node if this route is cheaper
                                g = bw + moveCost(dx, dy);
                                int tentG = g;
                                int tentParent = node;
                                int tx = nx;
                                int ty = ny;
                                int pi = -1;
                                int ni = openHead;
                                int hh = estimateDistance(nx, ny);
                                int tentH = hh + tentG;
                                while (ni != -1) {
                                    int next = lengthTable[ni * 6 + 5];
                                    // Only nodes still on the open list can be improved. A node
                                    // already taken from the list is not revisited.
                                    if (lengthTable[ni * 6 + 2] == tx && lengthTable[ni * 6 + 3] == ty && tentH < lengthTable[ni * 6 + 1]) {
                                        lengthTable[ni * 6] = (short) tentG;
                                        lengthTable[ni * 6 + 1] = (short) tentH;
                                        lengthTable[ni * 6 + 4] = (short) tentParent;
                                        // The node is unlinked and its link cleared before
                                        // insertOpenNode puts it back.
                                        lengthTable[ni * 6 + 5] = -1;
                                        if (pi == -1) {
                                            openHead = next;
                                        } else {
                                            lengthTable[pi * 6 + 5] = (short) next;
                                        }
                                        insertOpenNode(ni);
                                    }
                                    pi = ni;
                                    ni = next;
                                }
                            } else {
                                g = bw + moveCost(dx, dy);
                                int cand = addOpenNode(nx, ny, node, g);
                                // The goal is tested when a node is generated, not when it leaves
                                // the open list, so the first route to reach it ends the search.
                                if (nx == goalCol && ny == goalRow) {
                                    nextFree = cand;
                                    found = true;
                                    break search;
                                }
                            }
                        }
                        ++dx;
                    }
                    ++dy;
                }
            }
            if (found) {
                // reverse the parent links so the path runs from the start node
                int stepSum;
                int head = nextFree;
                int tail = -1;
                while (head >= 0) {
                    int snext = lengthTable[head * 6 + 4];
                    lengthTable[head * 6 + 4] = (short) tail;
                    tail = head;
                    head = snext;
                }
                // The walk starts at node 0, so the start cell must have taken the first free
                // node.
                int nc = 0;
                // The value passed as maxLen is the starting total. A start of 800 followed by two
                // diagonal steps ends at 1080.
                int curPriceSum = maxLength;
                int prevClient = -100;
                int prevServer = -100;
                while (true) {
                    int client = lengthTable[nc * 6 + 2];
                    int server = lengthTable[nc * 6 + 3];
                    // Only the first cell gets an extra entry at 0, and only when the starting
                    // total is positive.
                    if (prevClient == -100 && curPriceSum > 0) {
                        drawEntry(unit, client, server, 0);
                    }
                    if (prevClient != -100 && prevServer != -100) {
                        // diagonal steps take longer than straight ones
                        if ((stepSum = abs(client - prevClient) + abs(server - prevServer)) == 2) {
                            curPriceSum += 140;
                        } else {
                            curPriceSum += 100;
                        }
                    }
                    prevClient = client;
                    prevServer = server;
                    drawEntry(unit, client, server, curPriceSum);
                    if ((nc = lengthTable[nc * 6 + 4]) == -1) break;
                }
                if (distTable[(unit - 1) * 3 * 20] >= 0) {
                    unitTable[(unit - 1) * 47 + 16] = 0;
                }
            }
        }
        if (found) {
            setPageState(unit, 1);
            return true;
        }
        return false;
    }

    private static int getSlotColor(int slot) {
        int kind = cardTable[(slot - 1) * 6];
        int value = cardTable[(slot - 1) * 6 + 5] & 0xFF;
        // Kind 18 slots report the unit of the active slot instead of their own.
        if (kind == 18) {
            value = cardTable[(activeUnitIndex - 1) * 6 + 5] & 0xFF;
        }
        return value;
    }
}
