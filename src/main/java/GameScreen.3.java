import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

//
// Game canvas: main thread, menus and key handling
//
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] imagePixels;
    private static int imageWidth;
    private static int imageHeight;
    /**
     * PNG chunk type names.
     */
    private static byte[] plteTag = "PLTE".getBytes();
    private static byte[] trnsTag = "tRNS".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static byte[] scanlineBuffer = new byte[10369];
    private static int paletteSize;
    private static boolean hasTransparency;
    private static int bitDepth;
    private static byte[] previousScanline = new byte[10369];
    private static Image[] images = new Image[161];
    private static Font menuFont = Font.getFont(64, 1, 16);
    private static int frameCounter;
    private static int heldKey = -1;
    private static int lastKey = -1;
    private static Graphics screenGraphics = null;
    private static int viewWidth;
    private static int viewHeight;
    private static int keyRepeatCount;
    private static int tick;
    private static int elapsed;
    private static boolean moved;
    private static int lastMoveTick;
    private static int frameDelta;
    private static int pauseTime;
    private static int startTime;
    private static byte[] options;
    private static byte[] header;
    private static short[] shortTable;
    private static int[] colorTable;
    private static boolean loaded;
    private static boolean menuReady;
    private static boolean fullRedraw;
    private static DataInputStream resourceStream;
    private static String[] labels = new String[217];
    private static boolean frameDrawn;
    private static boolean frameReady;
    private static boolean gameInitialized;
    private static boolean inGame;
    private static boolean exitRequested;
    public static boolean suspended;
    private static boolean needsRepaint;
    private static GameMIDlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastWakeTime;
    private static Object lock = new Object();
    private static boolean idle;
    private static boolean commandLocked;
    private static boolean introActive;
    private static boolean dialogOpen;
    private static boolean introReady;
    private static boolean menuPrepared;
    private static int pendingItem;
    private static String currentMessage;
    /**
     * Holds at most 5 screens; depth -1 means the stack is empty.
     */
    private static int[] screenStack = new int[5];
    private static int[] menuItems = new int[16];
    private static int depth;
    private static int selectedIndex;
    private static int menuItemCount;
    private static int screenType;
    private static int resumeScreen;
    private static int scrollTop;
    private static int queuedScreen;
    private static int returnScreen;
    private static int visibleItems;
    private static int menuIndex;
    private static int recordIndex;
    private static int phase;
    private static int savedPhase;
    private static int restoredPhase;
    private static int pageCount;
    private static int layoutWidth;
    private static int textX;
    private static int layoutHeight;
    private static int linesPerPage;
    private static int lineHeight;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static String pendingText;
    private static boolean textFlag;
    private static int savedScroll;
    private static int savedPageTop;
    private static int savedLine;
    private static int savedLineOffset;
    private static int savedSelection;
    private static int savedItemCount;
    private static int scrollOffset;
    private static int pageTop;
    private static int summaryLine;
    private static int summaryOffset;
    private static int selectionIndex;
    private static int itemCount;
    private static int pageIndex;
    private static boolean shuttingDown;
    private static int[] randomTable;
    private static int animFrame;
    private static int animSpeed;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] enemyData;
    private static byte[] enemyType;
    private static byte[] saveData;
    private static boolean saveDirty;
    private static boolean animationPending;
    private static int[] gridValues;
    private static boolean autoPlay;
    private static int[] channelVolumes;
    private static int[] unitTable;
    private static byte[] aiPlanRecords;
    private static int[] frameTable;
    private static byte[] bitmap;
    private static int difficulty;
    private static short[] pathTable;
    private static int[] codeCounts;
    private static int[] candidateSlots;
    private static int[] targets;
    private static int[] anchorTarget;
    private static int[] boundsA;
    private static int[] boundsB;
    private static int[] cameraBuffer;
    private static int[] cameraPos;
    private static int[] anchorScaled;
    private static int[] codeLengths;
    private static short[] attributeValues;
    private static int[] codeOffsets;
    private static int[] attributeHeads;
    private static int[] codeValues;
    private static int[] baseX;
    private static boolean bonusActive;
    private static int[] colorComponents;
    private static int[] actorData;
    private static byte[] labelBytes;
    private static byte[] iconData;
    private static int[] layoutBox;
    private static int bonusLevel;
    private static boolean hasMovedFlag;
    private static int gameMode;
    private static int currentLevel;
    private static int[] choiceValues;
    private static boolean[] flags;
    private static byte[] literalBuffer;
    private static byte[] encodedBytes;
    private static short[] cellLayer;
    private static short[] blockedMask;
    private static int alarmLevel;
    private static int[] dialogState;
    private static int[] dialogTarget;
    private static boolean returnToMenu;
    private static boolean resumeAllowed;
    private static int cursorPos;
    private static int frameIndex;
    private static boolean dialogClosing;
    private static short[] sineTable;
    private static int[] choiceTable;
    private static int choiceIndex;
    private static int choiceSelected;
    private static boolean choiceMade;

    // Game engine thread
    public final void run() {
        loaded = false;
        recordIndex = -1;
        frameReady = true;
        phase = 0;
        try {
            // Resource "i" holds 9 header bytes, 410 shorts and 69 ints, read in that order. An
            // IOException is ignored: later entries keep their defaults, and colorTable stays
            // unassigned if the failure comes before it is created.
            openResource("i", 0L);
            header = new byte[9];
            readFully(0, 9, header);
            shortTable = new short[410];
            for (int i = 0; i < 410; i++) {
                shortTable[i] = resourceStream.readShort();
            }
            colorTable = new int[69];
            for (int i = 0; i < 69; i++) {
                colorTable[i] = resourceStream.readInt();
            }
            closeResourceStream();
        } catch (IOException ex) {
        }
        if (!loaded) {
            startTime = (int) System.currentTimeMillis();
            tick = 0;
            frameDelta = 0;
            pauseTime = 0;
            resetTimer();
            // The options record must be exactly 5 bytes. Anything else, including a missing
            // record, is replaced by defaults where only options[0] is 1.
            if ((options = readRecord("ropt")) == null || options.length != 5) {
                options = new byte[5];
                for (int i = 0; i < 5; i++) {
                    options[i] = 0;
                }
                options[0] = 1;
            }
            introActive = true;
            queuedScreen = -1;
            introReady = false;
            menuPrepared = false;
            resumeScreen = -1;
            returnScreen = -1;
            dialogOpen = false;
            saveDirty = false;
            animationPending = false;
            animFrame = 0;
            animSpeed = 0;
            randomTable = new int[8];
            clearSelection();
            gridValues = new int[21];
            initPaletteTables();
            difficulty = 0;
            baseX = new int[96];
            candidateSlots = new int[25];
            targets = new int[4];
            flags = new boolean[7];
            hasMovedFlag = false;
            dialogState = new int[17];
            dialogTarget = new int[17];
            resetMessageState();
            resumeAllowed = false;
            // 512-entry fixed-point sine table (scale 16384), built by recurrence
            final int cosBits = 14;
            short[] sineValues = new short[512];
            long prevValue = 1073741824L;
            long curValue = 1073660973L;
            // Index 128 is the peak of the wave and 129 is the next step. Both are seeded here, so
            // the recurrence starts at i = 2. Entry 129 is 16382, just under the 16384 peak.
            sineValues[128] = 16384;
            sineValues[129] = 16382;
            for (int i = 2; i < 128; i++) {
                // Second-order recurrence: next = cur * m - prev. The product is shifted right 30
                // bits, so every value stays at the 2^30 scale that prevValue starts at
                // (1073741824 = 2^30). Each result fills the next index, from 130 up to 255.
                long nextValue = (curValue * 2147321946L >> (cosBits + 16)) - prevValue;
                // Shifting right 16 takes the 2^30 scale down to the 2^14 table scale, so 2^30
                // becomes 16384. The 0x1ff mask keeps every index inside 0..511.
                sineValues[i + 128 & 0x1ff] = (short) (nextValue >> 16);
                prevValue = curValue;
                curValue = nextValue;
            }
            for (int i = 127; i >= 0; i--) {
                // Mirror step: for i = 0..127, index 384 - i gets the negation of index 128 + i.
                // This fills 257..384, and index 384 becomes -16384.
                sineValues[384 - i & 0x1ff] = (short) -sineValues[i + 128 & 0x1ff];
            }
            // Fills 385..511 from 129..255 and 0..127 from 256..383, all negated. Index 256 is
            // never written and keeps its default 0, so index 0 also ends as 0. Sources and
            // targets never overlap, so the loop direction does not matter.
            for (int i = 255; i > 0; i--) {
                sineValues[i + 384 & 0x1ff] = (short) -sineValues[i + 128 & 0x1ff];
            }
            sineTable = sineValues;
            loadStrings(0);
            loaded = true;
            loadSprite(0);
            menuReady = true;
        }
        gameInitialized = false;
        inGame = false;
        exitRequested = false;
        needsRepaint = false;
        shuttingDown = false;
        fullRedraw = false;
        suspended = false;
        restoreMenu();
        resetKeys();
        for (;;) {
            // stop() clears gameThread. The loop checks it after each step that may take long, so
            // it ends promptly.
            if (gameThread == null) {
                return;
            }
            idle = false;
            // While suspended, the loop polls every 100 ms and still exits if stopped.
            while (suspended) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
                if (gameThread == null) {
                    return;
                }
            }
            updateTimer();
            processKeys();
            if (gameThread == null) {
                return;
            }
            if (shuttingDown) {
                needsRepaint = true;
            } else if (inGame) {
                boolean leaveGame;
                if (returnToMenu) {
                    clearSpriteFlags();
                    flushSaveData();
                    leaveGame = true;
                } else {
                    advanceTimers(elapsed);
                    needsRepaint = true;
                    leaveGame = false;
                }
                // Leaving the game: save data is flushed before the level arrays are dropped. Keys
                // are reset last, so a key still held from the game does not act on the menu.
                if (leaveGame) {
                    if (gameThread == null) {
                        return;
                    }
                    // Dropping these references lets the game data be collected before the menu is
                    // rebuilt.
                    clearStrings(3);
                    unloadSprite(2);
                    releaseResources();
                    aiPlanRecords = null;
                    aiPlanRecords = null;
                    frameTable = null;
                    frameTable = null;
                    bitmap = null;
                    bitmap = null;
                    literalBuffer = null;
                    literalBuffer = null;
                    encodedBytes = null;
                    encodedBytes = null;
                    cellLayer = null;
                    cellLayer = null;
                    blockedMask = null;
                    blockedMask = null;
                    unitTable = null;
                    unitTable = null;
                    pathTable = null;
                    pathTable = null;
                    unloadSprite(4);
                    actorData = null;
                    actorData = null;
                    labelBytes = null;
                    labelBytes = null;
                    iconData = null;
                    iconData = null;
                    colorComponents = null;
                    colorComponents = null;
                    layoutBox = null;
                    layoutBox = null;
                    enemyX = null;
                    enemyX = null;
                    enemyY = null;
                    enemyY = null;
                    enemyData = null;
                    enemyData = null;
                    enemyType = null;
                    enemyType = null;
                    anchorTarget = null;
                    anchorTarget = null;
                    boundsA = null;
                    boundsA = null;
                    boundsB = null;
                    boundsB = null;
                    cameraBuffer = null;
                    cameraBuffer = null;
                    cameraPos = null;
                    cameraPos = null;
                    anchorScaled = null;
                    anchorScaled = null;
                    codeLengths = null;
                    codeLengths = null;
                    attributeValues = null;
                    attributeValues = null;
                    codeOffsets = null;
                    codeOffsets = null;
                    attributeHeads = null;
                    attributeHeads = null;
                    codeCounts = null;
                    codeCounts = null;
                    codeValues = null;
                    codeValues = null;
                    channelVolumes = null;
                    channelVolumes = null;
                    choiceValues = null;
                    choiceValues = null;
                    resetTimer();
                    gameInitialized = false;
                    inGame = false;
                    needsRepaint = false;
                    restoreMenu();
                    resetKeys();
                }
            } else {
                boolean startGame;
                if (introActive) {
                    if (!introReady && !dialogOpen) {
                        loadResources();
                        boolean canResume = false;
                        if (saveData[280] > 0 && saveData[279] > 0) {
                            canResume = true;
                        }
                        resumeAllowed = canResume;
                        if (canResume) {
                            // When a game is in progress (saveData[280] and [279] both positive),
                            // a key press is injected instead of loading choiceTable.
                            instance.keyPressed(shortTable[14] - 50);
                        } else {
                            choiceTable = readIntArray(0, 4734, 124, (int[]) null);
                            choiceIndex = 0;
                            choiceSelected = -1;
                            choiceMade = false;
                        }
                        // Set once, so resources load and the choice state is prepared only once
                        // per intro.
                        introReady = true;
                    }
                    needsRepaint = true;
                    startGame = false;
                } else if (!commandLocked) {
                    // Clamps the scroll window so selectedIndex lies in scrollTop .. scrollTop +
                    // visibleItems - 1. Example: visibleItems 4, selectedIndex 6 and scrollTop 1
                    // give scrollTop 3.
                    while (scrollTop > selectedIndex) {
                        scrollTop--;
                    }
                    while (scrollTop + visibleItems <= selectedIndex) {
                        scrollTop++;
                    }
                    refreshLayout();
                    needsRepaint = true;
                    startGame = false;
                } else {
                    // commandLocked is how menu commands such as items 9, 16, 24, 27 and 28 hand
                    // control to the game branch.
                    startGame = true;
                }
                if (startGame) {
                    if (gameThread == null) {
                        return;
                    }
                    needsRepaint = false;
                    inGame = true;

                    // Game init
                    if (!gameInitialized) {
                        // The menu sprite and strings are released before the game ones are
                        // loaded.
                        unloadSprite(1);
                        clearStrings(2);
                        currentMessage = null;
                        resetTimer();
                        gameInitialized = true;
                        loadStrings(3);
                        loadSprite(2);
                        cursorPos = 0;
                        frameIndex = 0;
                        clearSelection();
                        dialogClosing = false;
                        shortTable[388] = 2;
                        shortTable[356] = 2;
                        shortTable[324] = 2;
                        animFrame = 0;
                        autoPlay = false;
                        fillBooleans(flags, false);
                        unitTable = new int[1645];
                        actorData = new int[56];
                        labelBytes = readChunk(0, 5746, 463, (byte[]) null);
                        iconData = readChunk(0, 4439, 51, (byte[]) null);
                        colorComponents = new int[3];
                        layoutBox = new int[4];
                        bonusActive = false;
                        bonusLevel = 0;
                        literalBuffer = new byte[200];
                        encodedBytes = new byte[200];
                        cellLayer = new short[9600];
                        // blockedMask starts with every entry at -1.
                        fillShorts(blockedMask = new short[2100], -1);
                        aiPlanRecords = readChunk(0, 3093, 228, (byte[]) null);
                        frameTable = readIntArray(0, 3321, 1040, (int[]) null);
                        bitmap = readChunk(0, 4361, 78, (byte[]) null);
                        resetState();
                        alarmLevel = 0;
                        channelVolumes = new int[400];
                        resetOrderList();
                        if (gameMode == 1) {
                            enemyX = readIntArray(0, 4858, 328, (int[]) null);
                            enemyY = readIntArray(0, 5186, 456, (int[]) null);
                            enemyData = new int[24];
                            enemyType = new byte[16];
                        }
                        anchorTarget = new int[4];
                        boundsA = new int[4];
                        boundsB = new int[4];
                        cameraBuffer = new int[2];
                        cameraPos = new int[2];
                        anchorScaled = new int[2];
                        codeLengths = readIntArray(0, 1335, 1440, (int[]) null);
                        attributeValues = readShortArray(0, 2775, 238, (short[]) null);
                        codeOffsets = readIntArray(0, 3013, 80, (int[]) null);
                        attributeHeads = new int[21];
                        codeCounts = new int[90];
                        codeValues = readIntArray(0, 4662, 72, (int[]) null);
                        // Heads stay -1 for attributes that have no record in attributeValues.
                        fillInts(attributeHeads, -1);
                        // index the start of each attribute list; lists end with -1
                        int pos = 0;
                        // Each record is an attribute index and three shorts, followed by a list
                        // of four-short entries closed by a single -1. Each entry is an attribute
                        // value plus three shorts. Example: 5, a, b, c, 7, x, y, z, -1 sets
                        // attributeHeads[5] to 4 and leaves pos at 9. Record indices must be in
                        // 0..20, and the table must end right after a terminator, or the reads run
                        // past the array.
                        while (pos < attributeValues.length) {
                            short attIndex = attributeValues[pos++];
                            pos += 3;
                            attributeHeads[attIndex] = pos;
                            for (short attribute = attributeValues[pos++]; attribute != -1; attribute = attributeValues[pos++]) {
                                pos += 3;
                            }
                        }
                        baseX[15] = 0;
                        setupScreen();
                        choiceValues = new int[5];
                        if (gameMode == 1) {
                            loadLevel(false, -1);
                            startStack(19);
                        } else if (gameMode == 0) {
                            startStack(2);
                        }
                        returnToMenu = false;
                    } else if (pendingText != null) {
                        setText(textX, textY, pendingText, textWidth, textHeight, false, textFlag);
                        scrollOffset = savedScroll;
                        pageTop = savedPageTop;
                        summaryLine = savedLine;
                        summaryOffset = savedLineOffset;
                        selectionIndex = savedSelection;
                        itemCount = savedItemCount;
                        phase = restoredPhase;
                    }
                    resetKeys();
                }
            }

            if (gameThread == null) {
                return;
            }

            if (needsRepaint) {
                instance.requestRepaint();
                // Yields until a yield passes with frameReady true and frameDrawn not raised
                // again. Until then the engine changes no state.
                do {
                    frameDrawn = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {
                    }
                } while (!frameReady || frameDrawn);
                needsRepaint = false;
            } else {
                if (gameThread == null) {
                    return;
                }
                try {
                    Thread.yield();
                } catch (Exception ex) {
                }
            }

            // The thread only parks when it is out of a game, idle was set during this pass, and
            // more than 10 s have passed since lastWakeTime. A notify on lock ends the wait early;
            // otherwise it returns after 10 s.
            boolean canSleep = !inGame & idle;
            boolean timedOut = false;
            if (lastWakeTime + 10000 < (int) System.currentTimeMillis()) {
                timedOut = true;
            }
            if (canSleep & timedOut) {
                synchronized (lock) {
                    try {
                        lock.wait(10000L);
                    } catch (Exception ex) {
                        // lastWakeTime is only refreshed when the wait throws, for example when
                        // the thread is interrupted.
                        lastWakeTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    // stops main thread
    public static void stop() {
        // The main loop sees the null and returns; options are saved on the way out.
        gameThread = null;
        saveOptions();
    }

    private static void quitGame() {
        midlet.destroyApp(false);
    }

    private static void restoreMenu() {
        if (introActive) {
            loadStrings(1);
            return;
        }
        commandLocked = false;
        depth = -1;
        if (gameInitialized) {
            if (returnScreen == -1) {
                pushScreen(2);
                return;
            }
            pushScreen(returnScreen);
            returnScreen = -1;
        } else {
            loadSprite(1);
            loadStrings(2);
            // Runs once per run: menuPrepared is only cleared at startup and becomes true below.
            if (!menuPrepared) {
                // insert item 14 at a random position of the list
                final int listItem = 14;
                int offset = randomBetween(0, 24);
                short categoryIndex = shortTable[277];
                short listSize = shortTable[190 + (categoryIndex + 4 + offset)];
                int insertAt = randomBetween(0, listSize);
                short listIndex = shortTable[277];
                // Shifts entries up one slot, starting from the top, so each entry is copied
                // before it is overwritten. The length stored two shorts after listIndex is not
                // changed, so the previous last entry drops out. Entries start three shorts after
                // listIndex.
                for (int i = shortTable[190 + (listIndex + 2)] - 1; i > insertAt; i--) {
                    shortTable[190 + (listIndex + i + 3)] = shortTable[190 + (listIndex + i + 2)];
                }
                shortTable[190 + (listIndex + insertAt + 3)] = (short) listItem;
                if (!menuPrepared) {
                    loadResources();
                    choiceTable = null;
                    choiceTable = null;
                    updateStatusSlots();
                    menuPrepared = true;
                }
            }
            pushScreen(0);
            if (queuedScreen != -1) {
                pushScreen(queuedScreen);
                queuedScreen = -1;
            }
        }
    }

    private static boolean showItemDialog(int itemId) {
        short category = shortTable[294 + ((itemId << 2) + 1)];
        if (!dialogOpen && category == 1) {
            dialogOpen = true;
            pendingItem = itemId;
            savedPhase = phase;
            // Confirmable items (category 1) open a dialog on the first call and return false, so
            // the caller holds the action back. Item 15 shows labels[38]; other items fill label 3
            // with their own label.
            if ((currentMessage = itemId == 15 ? labels[38] : null) == null) {
                currentMessage = replacePlaceholder(labels[3], labels[shortTable[294 + ((itemId << 2) + 3)]], 1);
            }
            layoutText(1024, new StringBuffer("\u0016").append(currentMessage).toString(), 3, getCenteredX(), 234,
                    320 - max(getFontHeight(1024), 31) - 1 - getCenteredX(),
                    0, 0, 15, false);
            setState(-1, false);
            menuIndex = 0;
            return false;
        }
        return true;
    }

    private static void handleMenuAction(int itemId, int actionType) {
        // Item rows are four shorts at 294 + itemId * 4: type, data (screen, option index or
        // dialog category), a flag that is 0 for selectable items, and a label index.
        short type = shortTable[294 + (itemId << 2)];
        short data = shortTable[294 + ((itemId << 2) + 1)];
        if (actionType == 1 && itemId == 14) {
            openLink();
        }
        if (type == 1 && actionType == 1) {
            pushScreen(data);
        }
        if (type == 4 && actionType == 1) {
            // Flips an option between 0 and 1, so stored values are expected to be 0 or 1. Turning
            // option 0 on calls vibrate(150).
            options[data] = (byte) (1 - options[data]);
            saveOptions();
            if (data == 0 && options[0] != 0) {
                vibrate(150);
            }
        }
        if (type == 5) {
            saveOptions();
        }
        if (type == 2 && actionType == 1 && showItemDialog(itemId)) {
            if (itemId == 9) {
                commandLocked = true;
            }
            if (itemId == 5) {
                quitGame();
            }
            if (itemId == 11) {
                popScreen();
            }
            // Confirm replays the pending action while dialogOpen is still true, so showItemDialog
            // lets it through instead of reopening. The dialog is closed only afterwards.
            if (itemId == 12) {
                handleMenuAction(pendingItem, 1);
                dialogOpen = false;
                setState(savedPhase, false);
            }
            if (itemId == 13) {
                dialogOpen = false;
                setState(savedPhase, false);
            }
            if (itemId == 7) {
                // recordIndex is kept across resetRecords.
                int saved = recordIndex;
                for (int i = 0; i < 1; i++) {
                    resetRecords(0);
                }
                recordIndex = saved;
            }
        }
        if (type == 3 && actionType == 1 && showItemDialog(itemId)) {
            if (itemId == 24) {
                // Before a new game starts, the current level goes into slot 278, slot 279 is
                // cleared and the save is flushed.
                if (saveData[279] > 0) {
                    saveData[278] = (byte) currentLevel;
                    saveData[279] = 0;
                    saveDirty = true;
                    flushSaveData();
                }
                initGridState(1, 2, 3, 0);
                commandLocked = true;
                return;
            }
            if (itemId == 16) {
                initGridState(0, saveData[278], 0, 0);
                saveData[280] = 1;
                saveDirty = true;
                commandLocked = true;
                return;
            }
            if (itemId != 27 && itemId != 28) {
                if (itemId == 10) {
                    commandLocked = true;
                    saveData[280] = 0;
                    saveDirty = true;
                    flushSaveData();
                    returnToMenu = true;
                    updateStatusSlots();
                    return;
                }
                if (itemId == 9) {
                    commandLocked = true;
                    return;
                }
                if (itemId == 15) {
                    resetSaveState();
                }
            } else {
                // Item 28 needs options[3] set; without it, screen 16 is shown instead. Item 27
                // passes 0 as the second argument and item 28 passes 1.
                if (options[3] > 0 || itemId != 28) {
                    if (saveData[279] > 0) {
                        saveData[278] = (byte) currentLevel;
                        saveData[279] = 0;
                        saveDirty = true;
                        flushSaveData();
                    }
                    int training = 0;
                    if (itemId == 27) {
                        training = 1;
                    }
                    initGridState(0, 1 - training, 0, 0);
                    commandLocked = true;
                    return;
                }
                pushScreen(16);
            }
        }
    }

    private static void handleKeyInput(int keyCode) {
        if (commandLocked) {
            return;
        }
        if (dialogOpen) {
            if (isKeyInGroup(keyCode, 196622)) {
                handleMenuAction(12, 1);
            }
            if (isKeyInGroup(keyCode, 43)) {
                handleMenuAction(13, 1);
            }
            // Keeps the dialog cursor in 0 .. linesPerPage - 1.
            if (isKeyInGroup(keyCode, 131082) && --menuIndex < 0) {
                menuIndex = 0;
            }
            if (isKeyInGroup(keyCode, 131084) && ++menuIndex >= linesPerPage - 1) {
                menuIndex = linesPerPage - 1;
            }
            return;
        }
        if (introActive) {
            // last screen of intro
            if (introReady && isKeyInGroup(keyCode, 262163)) {
                introActive = false;
                clearStrings(1);
                restoreMenu();
                resetKeys();
            }
            return;
        }
        switch (screenType) {
            case 0: {
                int step = 0;
                if (isKeyInGroup(keyCode, 131082)) {
                    step = -1;
                }
                if (isKeyInGroup(keyCode, 131084)) {
                    step = 1;
                }
                // skip items that cannot be selected
                while (step != 0) {
                    moved = true;
                    lastMoveTick = tick;
                    if ((selectedIndex += step) < 0) {
                        selectedIndex = menuItemCount - 1;
                    }
                    if (selectedIndex >= menuItemCount) {
                        selectedIndex = 0;
                    }
                    if (shortTable[294 + ((menuItems[selectedIndex] << 2) + 2)] == 0) {
                        step = 0;
                    }
                }
                int itemId = menuItems[selectedIndex];
                if (!isKeyInGroup(keyCode, 196622) && !isKeyInGroup(keyCode, 131095) && !isKeyInGroup(keyCode, 131097)) {
                    break;
                }
                int action = 1;
                if (!isKeyInGroup(keyCode, 196622)) {
                    if (isKeyInGroup(keyCode, 131095)) {
                        action = 2;
                    } else if (isKeyInGroup(keyCode, 131097)) {
                        action = 3;
                    }
                }
                handleMenuAction(itemId, action);
                break;
            }
            case 1: {
                int screen = screenStack[depth];
                // Screen 6 pages with bounds checks and opens the link on select. It returns for
                // every key, so the back handling below never runs for it.
                if (screen == 6) {
                    if (isKeyInGroup(keyCode, 131084)) {
                        if (pageIndex < pageCount - 1) {
                            handleNavKey(2);
                        }
                    } else if (isKeyInGroup(keyCode, 131082)) {
                        if (pageIndex > 0) {
                            handleNavKey(4);
                        }
                    } else if (isKeyInGroup(keyCode, 43)) {
                        popScreen();
                    } else if (isKeyInGroup(keyCode, 196622)) {
                        if (screen == 6) {
                            openLink();
                        } else {
                            quitGame();
                        }
                    }
                    return;
                }
                break;
            }
            case 2: {
                handleKeyPress(keyCode);
                if (isKeyInGroup(keyCode, 131082) || isKeyInGroup(keyCode, 131084)) {
                    moved = true;
                    lastMoveTick = tick;
                }
                // The in-game screen returns here, so the back handling below does not apply to
                // it.
                return;
            }
            default:
                break;
        }
        // At the root, back quits (item 5) before a game starts and resumes the game (item 9)
        // after. Deeper screens pop one level (item 11). Each of these goes through the
        // confirmation dialog when its item asks for one.
        if (isKeyInGroup(keyCode, 43)) {
            if (depth == 0) {
                if (!gameInitialized) {
                    handleMenuAction(5, 1);
                    return;
                }
                handleMenuAction(9, 1);
            } else {
                handleMenuAction(11, 1);
            }
        }
    }
}
