import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    private static final int SCREEN_CENTER_Y = 160;
    private static final int SCREEN_CENTER_X = 120;
    private static final int FRAME_W = 240;
    private static final int FRAME_H = 320;
    private static int[] crcTable;
    private static int crc;
    private static int pngPos;
    private static int pngLength;
    private static byte[] ihdrTag = "IHDR".getBytes();
    private static byte[] plteTag = "PLTE".getBytes();
    private static byte[] trnsTag = "tRNS".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static short[][] palettes;
    private static boolean palettesLoaded = false;
    /**
     * Body of the chunk being written; its 4096 bytes cap the size of each stored deflate block in
     * buildPng.
     */
    private static byte[] chunkData = new byte[4096];
    /**
     * Holds both the raw pixels, read into its tail, and the PNG built from them, written from
     * offset 0.
     */
    private static byte[] pngData = new byte[10369];
    private static int paletteIndex;
    private static boolean transposed;
    private static int rawWidth;
    private static int rawHeight;
    private static byte[] pixelCopy = new byte[10369];
    private static int pixelStart;
    /**
     * Slots are shared by base images and their transformed variants; imageTransforms uses the
     * same indexes.
     */
    private static Image[] images = new Image[161];
    private static int[] imageTransforms = new int[161];
    private static int pixelOffset;
    /**
     * Face 64 is FACE_PROPORTIONAL and style 1 is bold; size 8 is small, 0 medium and 16 large.
     * For smallPlainFont, face 0 is system and style 0 is plain.
     */
    private static Font smallBoldFont = Font.getFont(64, 1, 8);
    private static Font mediumBoldFont = Font.getFont(64, 1, 0);
    private static Font largeBoldFont = Font.getFont(64, 1, 16);
    private static Font smallPlainFont = Font.getFont(0, 0, 8);
    private static int frameIndex;
    private static int currentFontId = -1;
    private static int fontFrame = -1;
    private static Graphics fontGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameCount;
    private static int tick;
    private static int elapsed;
    private static int frameStep;
    private static int lastBlinkTime;
    private static boolean cursorVisible;
    private static int rawTime;
    private static boolean moved;
    private static int lastMoveTick;
    private static int sampleCount;
    private static int averageStep;
    private static int startTime;
    private static int animPhase;
    private static int[] frameTimes = new int[4];
    private static byte[] options;
    private static byte[] bitmapFontMetrics;
    private static short[] resourceIndex;
    private static int[] labelOffsets;
    private static boolean loaded;
    private static boolean menuReady;
    private static boolean fullRedraw;
    private static int resourceOffset;
    private static DataInputStream resourceInput;
    private static String[] labels = new String[217];
    private static int[] queuedKeys = new int[20];
    private static boolean[] keyDown = new boolean[110];
    private static boolean[] queuedPresses = new boolean[20];
    private static int queuedKeyCount = 0;
    private static boolean inputQueued;
    private static Graphics graphics;
    private static boolean repaintRequested = false;
    private static boolean frameReady;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream outStream;
    private static ByteArrayInputStream inBytes;
    private static DataInputStream dataIn;
    private static boolean gameInitialized;
    private static boolean inGame;
    private static boolean loadingPaint;
    public static boolean suspended;
    private static boolean needsRepaint;
    private static GameMidlet midlet;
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
    private static int[] menuStack = new int[5];
    private static int[] savedSelections = new int[5];
    private static int[] menuItems = new int[16];
    private static int depth;
    private static int selectedIndex;
    private static int menuItemCount;
    private static int screenType;
    private static int titleLabel;
    private static int scrollTop;
    private static int queuedScreen;
    private static int returnScreen;
    private static int visibleItems;
    private static int menuIndex;
    private static int recordIndex;
    private static int[] highScores;
    private static String[] scoreNames;
    private static int phase;
    private static int savedPhase;
    private static int restoredPhase;
    private static String boxText;
    private static short[] lineCommands = new short[1218];
    private static short[] lineOffsets = new short[203];
    private static short[] inlineItems = new short[80];
    private static int commandCount;
    private static int inlineItemsLength;
    private static int lineCount;
    private static int lineTotal;
    private static int pageHeight;
    private static int layoutHeight;
    private static int layoutOriginX;
    private static int textX;
    private static int linesPerPage;
    private static int pageCount;
    private static int maxTopLine;
    private static int textFont;
    private static int textWidth;
    private static int textHeight;
    private static String pendingText;
    private static boolean textCentered;
    private static int savedBoxX;
    private static int savedBoxY;
    private static int savedBoxW;
    private static int savedBoxH;
    private static int savedTextLeft;
    private static int savedTextTop;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    private static int textLeft;
    private static int textTop;
    private static int layoutWidth;
    private static int boxFont;
    private static int topLine;
    private static boolean layoutDone;
    private static String dialogText;
    private static int dialogKeyLabel;
    private static boolean dialogActive;
    private static int maxTextLength;
    private static int lastDigit;
    private static int lastTapTime;
    private static int charCycleIndex;
    private static byte[] charOffsets;
    private static byte[] charTable;
    private static boolean entryDone;
    private static Random random;
    private static int[] screenStack;
    private static int stackSize;
    private static int stateTime;
    private static int[] distanceEvents;
    private static int[] timeEvents;
    private static int[] challengeParams;
    private static byte[] pendingCards;
    private static int lastDistance;
    private static int lastEventTime;
    private static int spawnKind;
    private static int tutorialUnit;
    private static int difficultyLevel;
    private static int elapsedSeconds;
    private static int eventCooldown;
    private static int lastSpawnTime;
    private static byte[] saveData;
    private static boolean saveDirty;
    private static boolean optionsDirty;
    private static int[] easedValues;
    private static boolean unitsChanged;
    private static int[] linkBuffer;
    private static long elapsedMillis;
    private static int timelineClock;
    private static int freeLinkHead;
    private static int activeLinkHead;
    private static int[] unitTable;
    private static int unlockStage;
    private static int selectedLevel;
    private static int unlockedLevel;
    private static int[] sceneScript;
    private static byte[] blockedCells;
    private static byte[] selectableCells;
    private static int[] cardTable;
    private static byte[] mapData;
    private static byte[] customerKinds;
    private static int[] levelTable;
    private static byte[] taskTable;
    private static int cursorX;
    private static int cursorY;
    private static byte[] spawnSchedule;
    private static int spawnTimer;
    private static int spawnIndex;
    private static int customersPaid;
    private static int customersLost;
    private static int lostMask;
    private static int roundState;
    private static int phaseTimer;
    private static int phaseElapsed;
    private static int activeActor;
    private static int lineHeadSlot;
    private static int lineSecondSlot;
    private static int kind5Slot;
    private static int kind4Slot;
    private static int registerSlot;
    private static int leftPowerUpSlot;
    private static int rightPowerUpSlot;
    private static int blockType;
    private static int score;
    private static int bonus;
    private static int levelInfoBase;
    private static int pointCount;
    private static int dropCount;
    private static int bombCount;
    private static int ammoCount;
    private static int paymentCount;
    private static boolean allPerfect;
    private static short[] upgradeTable;
    private static int hintBuilding;
    private static int itemType;
    private static int itemLevel;
    private static boolean allUpgradesDone;
    private static int hintTime;
    private static String message;
    private static int hintWidth;
    private static int noticeTimer;
    private static int[] markers;
    private static int[] candidateSlots;
    private static int[] targets;
    private static int[] iconBounds;
    private static int viewOffset;
    private static int headerHeight;
    private static int[] viewRect;
    private static int[] cameraPos;
    private static int[] anchorScaled;
    private static int[] anchor;
    private static int[] cursorPixelPos;
    private static int[] imageBoxes;
    private static short[] attributeValues;
    private static int[] animTimings;
    private static int[] attributeHeads;
    private static int[] dialogTimelines;
    private static int[] drawOrder;
    private static int originX;
    private static int originY;
    private static int difficulty;
    private static boolean puzzleVisible;
    private static int puzzleType;
    private static boolean puzzleActive;
    private static boolean puzzleSolved;
    private static boolean puzzleFinished;
    private static int puzzleCard;
    private static int currentIndex;
    private static int dragState;
    private static int sliderTarget;
    private static int sliderPosition;
    private static int sliderGoal;
    private static int sliderHue;
    private static int sliderVariant;
    private static int[] colorComponents;
    private static boolean panelOpen;
    private static String puzzleText;
    private static boolean altVariant;
    private static int[] puzzleData;
    private static byte[] rleSprites;
    private static byte[] gradientPalette;
    private static int[] controlRect;
    private static boolean hasSelection;
    private static int selectedItemKind;
    private static boolean resourcesLoaded;
    private static int gameMode;
    private static int campaign;
    private static int currentPage;
    private static int currentStage;
    private static int dirX;
    private static int dirY;
    private static int[] stageResults;
    private static boolean[] flags;
    private static byte[] openCells;
    private static byte[] blockedMask;
    private static short[] nodeTable;
    private static int freeNode;
    private static int openHead;
    private static int goalX;
    private static int goalY;
    private static int pathStartTotal;
    private static short[] distTable;
    private static int pendingAchievements;
    private static int viewerPage;
    private static String titleText;
    private static int titleWidth;
    private static int arrowY;
    private static int arrowInset;
    private static int valueWidth;
    private static boolean messageOpen;
    private static boolean dialogHidden;
    private static int boxSlide;
    private static int[] dialogState;
    private static String messageText;
    private static int[] dialogTarget;
    private static String nextMessageText;
    private static boolean returnToMenu;
    private static boolean resumeAllowed;
    private static int logicTime;
    private static int tickCarry;
    private static int leftKeyIndex;
    private static int rightKeyIndex;
    private static int[] softKeyTable;
    private static boolean repeatEnabled;
    private static boolean keyRepeating;
    private static int repeatKey;
    private static int repeatTimer;
    private static short[] sineTable;
    private static int[] introScript;
    private static int introTimeLeft;
    private static int introStep;
    private static int spanX;
    private static int spanY;
    private static boolean introShowsText;
    private static int introTextY;
    private static int lastRefreshTime;

    // Standard PNG CRC-32; the table is built on first use.
    private static void updateCrc(byte[] inputBytes, int inputLength) {
        int byteIndex;
        if (crcTable == null) {
            crcTable = new int[256];
            for (byteIndex = 0; byteIndex < 256; byteIndex++) {
                int currentValue = byteIndex;
                for (int bit = 0; bit < 8; bit++) {
                    if ((currentValue & 1) != 0) {
                        currentValue = 0xEDB88320 ^ (currentValue >>> 1);
                    } else {
                        currentValue >>>= 1;
                    }
                }
                crcTable[byteIndex] = currentValue;
            }
        }
        // crc must be set to -1 before the first call and inverted afterwards; calls can be
        // chained to cover several buffers as one checksum.
        for (byteIndex = 0; byteIndex < inputLength; byteIndex++) {
            crc = crcTable[(crc ^ inputBytes[byteIndex]) & 255] ^ (crc >>> 8);
        }
    }

    /**
     * Big-endian, as PNG stores its integers. The byte cast keeps only the low 8 bits, so >> and
     * >>> give the same bytes.
     */
    private static void putInt(int from, int value) {
        chunkData[from] = (byte) (value >> 24);
        chunkData[from + 1] = (byte) (value >>> 16);
        chunkData[from + 2] = (byte) (value >>> 8);
        chunkData[from + 3] = (byte) value;
    }

    private static void writeBytes(byte[] fromBytes, int length) {
        for (int byteIndex = 0; byteIndex < length; byteIndex++) {
            pngData[pngPos++] = fromBytes[byteIndex];
        }
    }

    private static void writeInt(int value) {
        pngData[pngPos++] = (byte) (value >> 24);
        pngData[pngPos++] = (byte) (value >>> 16);
        pngData[pngPos++] = (byte) (value >>> 8);
        pngData[pngPos++] = (byte) value;
    }

    // Writes a PNG chunk: length, type, the first "length" bytes of chunkData and the CRC.
    private static void writeChunk(byte[] type, int length) {
        crc = -1;
        writeInt(length);
        writeBytes(type, 4);
        writeBytes(chunkData, length);
        // The CRC covers the type and data but not the length field.
        updateCrc(type, 4);
        updateCrc(chunkData, length);
        writeInt(~crc);
    }

    // Builds an indexed PNG at the start of pngData from the pixels found at "pixelPos",
    // using stored (uncompressed) deflate blocks; returns the position after the pixels read.
    private static int buildPng(int pixelPos) {
        pngPos = 0;
        writeBytes(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 }, 8);
        int width = transposed ? rawHeight : rawWidth;
        int height = transposed ? rawWidth : rawHeight;
        putInt(0, width);
        putInt(4, height);
        // IHDR: bit depth 8, colour type 3 (indexed), default compression and filter, no
        // interlace.
        chunkData[8] = 8;
        chunkData[9] = 3;
        chunkData[10] = 0;
        chunkData[11] = 0;
        chunkData[12] = 0;
        writeChunk(ihdrTag, 13);
        // Palette entries are stored as RGB565.
        for (int byteIndex = 1; byteIndex < palettes[paletteIndex].length; byteIndex++) {
            // Entry 0 is skipped; loadImageGroup never reads a colour for it.
            short color = palettes[paletteIndex][byteIndex];
            // Each field is widened to 8 bits by repeating its top bits, so full scale maps to
            // 255: red 31 gives 248 + 7, green 63 gives 252 + 3.
            int red = color >> 11 & 0x1F;
            chunkData[byteIndex * 3] = (byte) ((red << 3) + (red >> 2));
            int green = color >> 5 & 0x3F;
            chunkData[byteIndex * 3 + 1] = (byte) ((green << 2) + (green >> 4));
            int blue = color & 0x1F;
            chunkData[byteIndex * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
        }
        writeChunk(plteTag, palettes[paletteIndex].length * 3 + 3);
        // A one-byte tRNS sets alpha for palette index 0 only, so every other index stays opaque.
        // chunkData[0] still holds the top byte of the IHDR width, which is 0 for any 16-bit
        // width, so index 0 is fully transparent.
        writeChunk(trnsTag, 1);
        // Offset of these pixels within pixelCopy, used when restoring pixels for a variant.
        pixelOffset = pixelPos - pixelStart;
        // zlib header 0x78 0xDA, sent as its own IDAT; decoders join all IDAT data into one zlib
        // stream.
        chunkData[0] = 120;
        chunkData[1] = -38;
        writeChunk(idatTag, 2);
        int adlerA = 1;
        int adlerB = 0;
        // One filter byte per row plus the pixels: a 10x4 image gives 44 bytes, which fit in a
        // single stored block.
        int remaining = (width + 1) * height;
        int written = 0;
        do {
            int blockLength = remaining;
            // 4087 data bytes plus the 5-byte block header fit the 4096-byte chunkData. This also
            // stays under the 65535-byte stored-block limit.
            if (blockLength > 4087) {
                blockLength = 4087;
            }
            remaining -= blockLength;
            for (int blockIndex = 0; blockIndex < blockLength; blockIndex++) {
                int pixel = 0;
                // Each row starts with a filter byte of 0.
                if (written % (width + 1) != 0) {
                    pixel = pngData[pixelPos];
                    pixelPos++;
                }
                written++;
                chunkData[blockIndex + 5] = (byte) pixel;
                // Adler-32 works on unsigned bytes, filter bytes included.
                if (pixel < 0) {
                    pixel += 256;
                }
                int sumA = adlerA + pixel;
                int sumB = adlerB + sumA;
                adlerA = sumA % 65521;
                adlerB = sumB % 65521;
            }
            // BFINAL is set only on the last block; the zero type bits mean a stored block.
            if (remaining == 0) {
                chunkData[0] = 1;
            } else {
                chunkData[0] = 0;
            }
            // LEN and its ones' complement NLEN are little-endian, as deflate requires, unlike the
            // big-endian PNG fields.
            chunkData[1] = (byte) blockLength;
            chunkData[2] = (byte) (blockLength >>> 8);
            chunkData[3] = (byte) (65535 - blockLength);
            chunkData[4] = (byte) (65535 - blockLength >>> 8);
            writeChunk(idatTag, blockLength + 5);
        } while (remaining > 0);
        // The zlib trailer is the big-endian Adler-32 of the uncompressed data, sent as a final
        // IDAT.
        putInt(0, (adlerB << 16) + adlerA);
        writeChunk(idatTag, 4);
        writeChunk(iendTag, 0);
        pngLength = pngPos;
        return pixelPos;
    }

    private static Image createImage(byte[] fromBytes, int offset, int length) {
        return Image.createImage(fromBytes, 0, length);
    }

    // Copies the saved pixels back into pngData, mirrored horizontally and/or vertically.
    private static void copyFlipped(boolean flipX, boolean flipY) {
        transposed = false;
        int step = 1;
        int rowJump = 0;
        int target = pixelStart + pixelOffset;
        int source = pixelOffset;
        // Both flips reverse the whole buffer with step -1 and no row jump. Neither flip is a
        // plain copy.
        if (flipX) {
            step = -1;
            target += rawWidth - 1;
            if (!flipY) {
                // With flipX only, a row is written right to left and leaves target one before the
                // row's start. Adding twice the width reaches the end of the next row: with width
                // 4 the row ends at start-1, and +8 lands on start+7.
                rowJump = rawWidth << 1;
            }
        }
        if (flipY) {
            target += rawWidth * (rawHeight - 1);
            if (!flipX) {
                // With flipY only, rows are written left to right from the bottom up. After each
                // row target sits at the next row's start, and minus twice the width moves it to
                // the start of the row above.
                rowJump = (-rawWidth << 1);
            }
        }
        for (int row = 0; row < rawHeight; row++) {
            for (int col = 0; col < rawWidth; col++) {
                pngData[target] = pixelCopy[source];
                target += step;
                source++;
            }
            target += rowJump;
        }
    }

    // Copies the saved pixels back into pngData with rows and columns swapped (rotations).
    private static void copyTransposed(boolean flipX, boolean flipY) {
        transposed = true;
        // Output rows are rawHeight wide, so a step of rawHeight moves down one output column, and
        // each source row becomes one column. For a 3x2 source the first row lands at 0, 2 and 4.
        // Target then reaches 6, and rowJump of -5 brings it to 1 for the next row.
        int step = rawHeight;
        int rowJump = -rawWidth * rawHeight + 1;
        int target = pixelStart + pixelOffset;
        int source = pixelOffset;
        if ((flipX) && (flipY)) {
            step = -rawHeight;
            rowJump = rawHeight * rawWidth - 1;
            target += rawWidth * rawHeight - 1;
        } else if (flipX) {
            rowJump = -rawHeight * rawWidth - 1;
            target += rawHeight - 1;
        } else if (flipY) {
            rowJump = rawHeight * rawWidth + 1;
            step = -rawHeight;
            target += rawHeight * (rawWidth - 1);
        }
        for (int row = 0; row < rawHeight; row++) {
            for (int col = 0; col < rawWidth; col++) {
                pngData[target] = pixelCopy[source];
                target += step;
                source++;
            }
            target = (target + rowJump);
        }
    }

    // Finds the image slot holding the given transform of an image; 15 marks the end of its variants.
    private static int imageIndex(int image, int transform) {
        // From index 38 on, resourceIndex holds each image's first slot. imageTransforms[k] holds
        // the transform of the variant in slot k + 1, so a match returns the slot after it. When
        // the image has variants and none matches, the slot marked 15 (the last variant) is
        // returned.
        int index = resourceIndex[image + 38];
        if (transform != 0) {
            int current;
            do {
                if ((current = imageTransforms[index]) == 15) {
                    return index;
                }
                index++;
            } while (current != transform);
            return index;
        }
        return index;
    }

    private static int imageHeight(int image) {
        int index = imageIndex(image, 0);
        return images[index].getHeight();
    }

    private static int imageWidth(int image) {
        int index = imageIndex(image, 0);
        return images[index].getWidth();
    }

    private static void loadImageGroup(int group) {
        // From index 32 on, resourceIndex holds each group's first image slot, and the next entry
        // marks its end.
        int index = resourceIndex[group + 32];
        // Palettes are read only once. On failure palettesLoaded stays false, so the next call
        // tries again.
        if (!palettesLoaded) {
            try {
                openResource("p", 0L);
                int paletteCount;
                // Counts are stored as unsigned bytes.
                if ((paletteCount = resourceInput.readByte()) < 0) {
                    paletteCount += 256;
                }
                palettes = new short[paletteCount][];
                for (int palette = 0; palette < paletteCount; palette++) {
                    int colorCount;
                    if ((colorCount = resourceInput.readByte()) < 0) {
                        colorCount += 256;
                    }
                    palettes[palette] = new short[colorCount];
                    // Colour 0 is not stored and stays 0.
                    for (int color = 1; color < colorCount; color++) {
                        palettes[palette][color] = resourceInput.readShort();
                    }
                }
                palettesLoaded = true;
            } catch (Exception localException) {
            }
        }
        // A filled first slot is taken to mean the whole group is loaded.
        if (images[index] != null) {
            return;
        }
        try {
            openResource(new StringBuffer("g").append(group).toString(), 0L);
            for (; index < resourceIndex[32 + (group + 1)]; index = readImage(index)) {
                updateLoadingScreen(2, index);
            }
            closeResourceStream();
            return;
        } catch (Exception localException) {
            return;
        }
    }

    private static void unloadImageGroup(int group) {
        for (int index = resourceIndex[group + 32]; index < resourceIndex[32 + (group + 1)]; index++) {
            images[index] = null;
        }
    }

    // Reads one image and its transformed variants; returns the next free image slot.
    private static int readImage(int index) {
        try {
            rawWidth = resourceInput.readUnsignedShort();
            rawHeight = resourceInput.readUnsignedShort();
            // Palette byte 255 makes the stored size four bytes per pixel: an 8x8 image reads 256
            // bytes instead of 64.
            int size = ((paletteIndex = resourceInput.readUnsignedByte()) == 255 ? rawWidth << 2 : rawWidth) * rawHeight;
            // The pixels end one byte before the end of pngData.
            int start = 10369 - size - 1;
            readFully(start, size, pngData);
            transposed = false;
            pixelStart = start;
            // pixelCopy keeps the untouched pixels, because building a PNG and each transform
            // overwrite pngData.
            for (int pixel = 0; pixel < size; pixel++) {
                pixelCopy[pixel] = pngData[pixel + start];
            }
            buildPng(start);
            images[index] = createImage(pngData, 0, pngLength);
            int variantCount;
            // The low four bits of the header give the number of transformed variants, which fill
            // the slots right after the base image.
            if ((variantCount = resourceInput.readByte() & 0xf) > 0) {
                int[] transforms = new int[variantCount];
                for (int variant = 0; variant < variantCount; variant++) {
                    transforms[variant] = resourceInput.readByte();
                }
                int variant = 0;
                while (variant < variantCount) {
                    int transform = transforms[variant];
                    for (int pixel = 0; pixel < pixelOffset; pixel++) {
                        pngData[pixel + pixelStart] = pixelCopy[pixel];
                    }
                    // Codes 1, 3, 6 and 7 transpose, which swaps width and height; drawImage swaps
                    // its size for the same set.
                    switch (transform) {
                        case 1:
                            copyTransposed(true, false);
                            break;
                        case 2:
                            copyFlipped(true, true);
                            break;
                        case 3:
                            copyTransposed(false, true);
                            break;
                        case 4:
                            copyFlipped(true, false);
                            break;
                        case 5:
                            copyFlipped(false, true);
                            break;
                        case 6:
                            copyTransposed(false, false);
                            break;
                        case 7:
                            copyTransposed(true, true);
                            break;
                        default:
                            break;
                    }
                    buildPng(pixelStart);
                    images[index + 1] = createImage(pngData, 0, pngLength);
                    imageTransforms[index] = transforms[variant];
                    index++;
                    variant++;
                }
                // 15 marks the last variant slot and ends the scan in imageIndex.
                imageTransforms[index] = 15;
            }
        } catch (Exception localException) {
        }
        // Next free slot, past the base image and its variants. A read error ends this image's
        // loading, and the caller moves on to the next slot.
        return index + 1;
    }

    private static void drawImage(int image, int x, int y, int anchor, int transform) {
        int width = imageWidth(image);
        int height = imageHeight(image);
        // Anchor offsets use the drawn size, so transforms that transpose swap width and height.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = width;
            width = height;
            height = swap;
        }
        int drawX = x - anchorOffsetX(anchor, width);
        int drawY = y - anchorOffsetY(anchor, height);
        int index = imageIndex(image, transform);
        // Anchor 0 counts as TOP|LEFT in MIDP; the anchor was already applied above.
        graphics.drawImage(images[index], drawX, drawY, 0);
    }

    /**
     * Bits as in MIDP Graphics: HCENTER is 1 and RIGHT is 8. Anything else counts as left.
     */
    private static int anchorOffsetX(int anchor, int width) {
        if ((anchor & 1) != 0) {
            return width >> 1;
        }
        if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    /**
     * VCENTER is 2 and BOTTOM is 0x20; anything else counts as top.
     */
    private static int anchorOffsetY(int anchor, int height) {
        if ((anchor & 2) != 0) {
            return height >> 1;
        }
        if ((anchor & 0x20) != 0) {
            return height;
        }
        return 0;
    }

    // Font ids of 3 and up are bitmap fonts; bit 0x400 draws a black outline first.
    private static void drawString(int fontId, String text, int x, int y, int anchor) {
        // Bitmap text has no Graphics anchor, so it is moved here; system fonts pass the anchor on
        // to drawString.
        if ((fontId & 0x7f) >= 3) {
            x -= anchorOffsetX(anchor, stringWidth(fontId, text));
            y -= anchorOffsetY(anchor, getTextHeight(fontId));
        }
        int font = fontId & 0x7f;
        // setFont runs only when the Graphics, font set or font id has changed.
        if (fontGraphics != graphics || fontFrame != frameCount || currentFontId != font) {
            fontGraphics = graphics;
            fontFrame = frameCount;
            currentFontId = font;
            graphics.setFont(getFont(font));
        }
        int color = graphics.getColor();
        // The outline is drawn in black at four one-pixel offsets, before the text is drawn in the
        // caller's colour.
        graphics.setColor(0);
        if ((fontId & 0x400) != 0) {
            if ((fontId & 0x7f) >= 3) {
                drawText(fontId & 0x7f, text, x - 1, y);
            } else {
                graphics.drawString(text, x - 1, y, anchor);
            }
            if ((fontId & 0x7f) >= 3) {
                drawText(fontId & 0x7f, text, x, y - 1);
            } else {
                graphics.drawString(text, x, y - 1, anchor);
            }
            if ((fontId & 0x7f) >= 3) {
                drawText(fontId & 0x7f, text, x + 1, y);
            } else {
                graphics.drawString(text, x + 1, y, anchor);
            }
            if ((fontId & 0x7f) >= 3) {
                drawText(fontId & 0x7f, text, x, y + 1);
            } else {
                graphics.drawString(text, x, y + 1, anchor);
            }
        }
        graphics.setColor(color);
        if ((fontId & 0x7f) >= 3) {
            drawText(fontId & 0x7f, text, x, y);
            return;
        }
        graphics.drawString(text, x, y, anchor);
    }

    private static int stringWidth(int fontId, String text) {
        if ((fontId & 0x7f) >= 3) {
            int font = fontId & 0x7f;
            int width = 0;
            // The width is the sum of the per-glyph advances, with no spacing added.
            for (int charIndex = 0; charIndex < text.length(); charIndex++) {
                int glyph = glyphIndex(font, text.charAt(charIndex));
                width += bitmapFontMetrics[1 + (bitmapFontMetrics[font - 3] + glyph)];
            }
            return width;
        }
        return getFont(fontId).stringWidth(text);
    }

    private static Font getFont(int fontId) {
        // Unknown ids give null here, and getTextHeight gives -1 for them.
        switch (fontId & 0x7f) {
            case 0:
                return smallBoldFont;
            case 1:
                return mediumBoldFont;
            case 2:
                return largeBoldFont;
            case 16:
                return smallPlainFont;
            default:
                return null;
        }
    }

    private static int getTextHeight(int fontId) {
        int font;
        if ((font = fontId & 0x7F) >= 3) {
            return bitmapFontMetrics[4 + (font - 3)];
        }
        switch (font) {
            case 0:
                return smallBoldFont.getHeight();
            case 1:
                return mediumBoldFont.getHeight();
            case 2:
                return largeBoldFont.getHeight();
            case 16:
                return smallPlainFont.getHeight();
            default:
                return -1;
        }
    }

    private static void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawHLine(int startX, int y, int endX) {
        if (endX < startX) {
            int swap = startX;
            startX = endX;
            endX = swap;
        }
        // endX is excluded, so equal ends draw nothing.
        graphics.fillRect(startX, y, endX - startX, 1);
    }

    /**
     * Fills a triangle by drawing one horizontal span per row.
     */
    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // Sort vertices by y coordinate (y1 <= y2 <= y3)
        if (y2 < y1) { int tmp = y1; y1 = y2; y2 = tmp; tmp = x1; x1 = x2; x2 = tmp; }
        if (y3 < y2) { int tmp = y2; y2 = y3; y3 = tmp; tmp = x2; x2 = x3; x3 = tmp; }
        if (y2 < y1) { int tmp = y1; y1 = y2; y2 = tmp; tmp = x1; x1 = x2; x2 = tmp; }

        // Only triangles entirely above row 0 or entirely below FRAME_H are skipped. Rows of a
        // partly visible triangle are all passed to drawHLine.
        if (y3 < 0 || y1 > FRAME_H) return; // off-screen

        // Fixed-point increments (8-bit fraction)
        int dy12 = y2 - y1, dy13 = y3 - y1, dy23 = y3 - y2;
        int d12 = 0, d13 = 0, d23 = 0;

        // Slopes are x steps per row in 8.8 fixed point. Example: x1=0, x2=10, y1=0, y2=4 gives
        // d12 = 2560 / 4 = 640, which is 2.5 pixels per row. An edge with zero height keeps slope
        // 0, and its loop runs no rows.
        if (dy12 != 0) d12 = ((x2 - x1) << 8) / dy12;
        if (dy13 != 0) d13 = ((x3 - x1) << 8) / dy13;
        if (dy23 != 0) d23 = ((x3 - x2) << 8) / dy23;

        // Upper half: y1 to y2
        // Spans from (x1 + d12*t) to (x1 + d13*t)
        // Fixed-point accumulators for the two edges
        int shortOffset = 0, longOffset = 0;
        // Rows are half-open, from y1 inclusive to y3 exclusive, so row y3 itself is never drawn.
        for (int i = y1; i < y2; i++) {
            int xStart = x1 + (shortOffset >> 8);
            int xend = x1 + (longOffset >> 8);
            drawHLine(xStart, i, xend);
            shortOffset += d12;
            longOffset += d13;
        }

        // Lower half: y2 to y3
        // Spans from (x2 + d23*t) to (x1 + d13*t)
        shortOffset = 0;
        // longOffset is not reset here. The long edge from vertex 1 to vertex 3 keeps accumulating from
        // the upper half, so both halves follow one straight line. Only the short-edge accumulator
        // restarts from x2.
        for (int i = y2; i < y3; i++) {
            int xStart = x2 + (shortOffset >> 8);
            int xend = x1 + (longOffset >> 8);
            drawHLine(xStart, i, xend);
            shortOffset += d23;
            longOffset += d13;
        }
    }
    /**
     * Resets the frame timer and its averaging window
     * (frameCount, sampleCount, frameStep, elapsed) and re-bases the timer.
     */
    private static void resetTimer() {
        frameCount   = 0;
        sampleCount    = 0;
        frameStep = 0;
        elapsed  = 0;
        moved  = false;
        // Re-anchor on the system clock
        tick = (int) System.currentTimeMillis() - startTime;
        for (int i = 0; i < 4; i++) {
            frameTimes[i] = 0;
        }
        cursorVisible = true;
        lastBlinkTime        = 0;
    }
    /**
     * Advances the smoothed game clock.
     * Keeps a window of the last 4 timestamps (frameTimes[]), derives
     * averageStep (the average per-frame step), moves tick toward the real time
     * by a quarter of the difference, stores the step in frameStep (10 ms on
     * large jumps) and adds it to elapsed while inGame is set. Also toggles
     * the blink flag every ~300ms.
     */
    private static void updateTimer() {
        frameCount++;
        lastMoveTick = tick; // Save the previous time before the update
        rawTime = (int) System.currentTimeMillis() - startTime;

        // delta is taken against the previous smoothed time, not the previous raw time. A gap over
        // 1000 ms in either direction forces a 10 ms step, so elapsed cannot leap on a clock jump
        // or a long stall.
        int delta = rawTime - lastMoveTick;

        // Shift timestamps in the 4-element window
        frameTimes[0] = frameTimes[1];
        frameTimes[1] = frameTimes[2];
        frameTimes[2] = frameTimes[3];
        frameTimes[3] = rawTime;

        // Average frame step over the filled part of the window
        if (sampleCount < 4) sampleCount++;
        if (sampleCount > 1) {
            // sampleCount counts filled window slots, capped at 4, and frameTimes[4 - sampleCount] is
            // the oldest filled one. Example: times 100, 150, 200, 250 give averageStep = (250 - 100)
            // / 3 = 50.
            averageStep = (rawTime - frameTimes[4 - sampleCount]) / (sampleCount - 1);
        } else {
            averageStep = 0;
        }

        frameStep = tick;
        tick += averageStep;

        // Low-pass filter: move a quarter of the way toward the real time
        // >> 2 closes a quarter of the remaining error per frame; for negative errors it rounds
        // toward minus infinity. Example: previous 1000, predicted 1050, real 1070 gives response
        // 5, tick 1055 and frameStep 55.
        int response = (rawTime - tick) >> 2;
        tick += response;

        // Step of this frame, clamped
        frameStep = tick - frameStep;
        if (delta < -1000 || delta > 1000) frameStep = 10;
        // A negative step is clamped to 0, so elapsed never decreases.
        if (frameStep < 0) frameStep = 0;

        if (inGame) {
            elapsed += frameStep;
        }

        // Toggle the blink flag at ~300ms intervals
        int sinceBlink = tick - lastBlinkTime;
        if (sinceBlink > 300) {
            cursorVisible = !cursorVisible;
            lastBlinkTime = tick;
        }
    }
    /**
     * Persists the options blob to RMS under the name "ropt".
     */
    private static void saveOptions() {
        // options is the options blob; its byte 0 is the vibration switch read by vibrate.
        writeRecord("ropt", options);
    }
    
    /**
     * Advances the timer and, at most every 200ms, refreshes the loading screen.
     */
    private static void updateLoadingScreen(int unusedA, int unusedB)
    {
        // Nothing happens until menuReady is set, not even a timer update.
        if (!menuReady) {
            return;
        }
        updateTimer();
        // Clock went backwards: allow an immediate refresh
        if (lastRefreshTime > tick) {
            // If the stored time is ahead of tick, moving it 1000 ms back makes the check
            // below pass at once. Example: tick 5000 gives lastRefreshTime 4000, a difference of
            // 1000.
            lastRefreshTime = tick - 1000;
        }
        if (tick - lastRefreshTime > 200) {
            waitForPaint();
            lastRefreshTime = tick;
        }
    }
    
    
    /**
     * Called by the host when the canvas is being hidden.
     * Injects a key press if needed, leaves a running game for the menu via restoreMenu()
     * and sets suspended.
     */
    public final void hideNotify() {
        if (introActive && !dialogOpen) {
            // keyPressed adds 50 before queueing, so subtracting 50 here makes the queued key
            // equal resourceIndex[14].
            instance.keyPressed(resourceIndex[14] - 50);
        }
        if (inGame) {
            inGame = false;
            restoreMenu();
        }
        suspended = true;
    }
    /**
     * Called by the host when the canvas becomes visible again.
     * Flushes input, then injects a key press unless the game is over.
     */
    public final void showNotify() {
        // The queue and held-key flags are flushed before the key is injected. Releases of keys
        // held before this point are then dropped by processKeys.
        resetKeys();
        needsRepaint = true;
        if (introActive && !dialogOpen) {
            instance.keyPressed(resourceIndex[14] - 50);
        }
        suspended = false;
    }
    /**
     * Reads the first record of an RMS record store.
     *
     * @param name the record store name
     * @return the record data, or null on error
     */
    private static byte[] readRecord(String name) {
        RecordStore store = null;
        byte[] result = null;

        try {
            store = RecordStore.openRecordStore(name, false);
            // Only record ID 1 is read. A missing store makes openRecordStore throw, and null is
            // returned.
            result = store.getRecord(1);
        } catch (Exception e) {
            result = null;
        }

        // Closing has its own try so the store is closed even when getRecord failed.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        return result;
    }
    /**
     * Writes the data as the first record of an RMS record store.
     *
     * @param name    the record store name
     * @param data the data to write
     * @return true on success
     */
    private static boolean writeRecord(String name, byte[] data) {
        RecordStore recordStore = null;
        boolean success = true;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream copyStream = new ByteArrayOutputStream();
            copyStream.write(data, 0, data.length);

            byte[] record = copyStream.toByteArray();

            // A store with no records gets one added; otherwise record 1 is overwritten, keeping a
            // single record. Null data throws inside the try and returns false.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(record, 0, record.length);
            } else {
                recordStore.setRecord(1, record, 0, record.length);
            }
        } catch (Exception ex) {
            success = false;
        }

        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception ex) {
        }

        return success;
    }
    /**
     * Closes the data stream if it is open.
     */
    private static void closeResourceStream() {
        if (resourceInput != null) {
            try {
                resourceInput.close();
            } catch (Exception ex) {
            }

            resourceInput = null;
        }
    }
    /**
     * Opens a JAR resource and seeks to the given byte offset.
     *
     * @param segment the resource name
     * @param offset      the byte offset into the resource
     */
    private static void openResource(String segment, long offset) {
        try {
            // Every resource open may repaint the loading screen, at most once per 200 ms.
            updateLoadingScreen(4, (int) offset);

            closeResourceStream();
            InputStream is = GameScreen.instance.getClass().getResourceAsStream("/" + segment);
            DataInputStream dis = new DataInputStream(is);

            long remaining = offset;
            while (remaining > 0) {
                long skipped = dis.skip(remaining);
                remaining -= skipped;
            }
            // On any exception resourceInput stays null, because the previous stream was already
            // closed.
            resourceInput = dis;
        } catch (Exception e) {
        }
    }
    /**
     * Reads exact bytes from the open resource stream.
     *
     * @param offset buffer offset to start writing
     * @param count   number of bytes to read
     * @param buffer  destination buffer
     */
    private static void readFully(int offset, int count, byte[] buffer) throws IOException {
        while (count > 0) {
            int bytesRead = resourceInput.read(buffer, offset, count);
            offset += bytesRead;
            count -= bytesRead;
        }
    }
    /**
     * Opens a resource b{id} at offset, reads {@code size} bytes, closes, and returns them.
     */
    private static byte[] readChunk(int id, int offset, int size, byte[] unusedBuffer) {
        byte[] data = new byte[size];
        try {
            openResource("b" + id, offset);
            readFully(0, size, data);
            // An IOException is swallowed and the array is still returned, with unread bytes left
            // zero.
            closeResourceStream();
        } catch (IOException ex) {
        }
        return data;
    }
    /**
     * Reads {@code size} bytes at {@code offset} and packs them as big-endian 32-bit integers.
     */
    private static int[] readIntArray(int id, int offset, int size, int[] unusedBuffer) {
        int[] result = new int[size >> 2];
        // Data always comes from resource "b0". size must be a multiple of 4, or data[i + 3] runs
        // past the array. Example: bytes 00 00 01 02 give 258.
        byte[] data = readChunk(0, offset, size, null);
        for (int i = 0; i < size; i += 4) {
            result[i >> 2] = ((data[i] & 0xFF) << 24) + ((data[i + 1] & 0xFF) << 16) + ((data[i + 2] & 0xFF) << 8) + (data[i + 3] & 0xFF);
        }
        return result;
    }
    /**
     * Reads {@code size} bytes at {@code offset} and packs them as big-endian 16-bit shorts.
     */
    private static short[] readShortArray(int id, int offset, int size, short[] unusedBuffer) {
        short[] result = new short[size >> 1];
        // size must be even. Example: bytes 12 34 give 0x1234; values from 0x8000 up turn negative
        // through the short cast.
        byte[] data = readChunk(0, offset, size, null);
        for (int i = 0; i < size; i += 2) {
            result[i >> 1] = (short) (((data[i] & 0xFF) << 8) + (data[i + 1] & 0xFF));
        }
        return result;
    }
    /**
     * Starts device vibration if the vibration option (byte 0 of options) is non-zero.
     *
     * @param durationMs vibration duration in milliseconds
     */
    private static void vibrate(int durationMs) {
        if (options[0] != 0) {
            GameMidlet.display.vibrate(durationMs);
        }
    }
    /**
     * Clears cached string labels for the given string group.
     * Nulls out labels[] entries within the group's range.
     */
    private static void clearStrings(int index) {
        // Group index covers labels from resourceIndex[27 + index] up to, but not including,
        // resourceIndex[28 + index]. The table therefore holds one more start than there are groups.
        for (int i = resourceIndex[index + 27]; i < resourceIndex[27 + (index + 1)]; i++) {
            labels[i] = null;
        }
    }
    /**
     * Loads string labels from the "l" resource for the given group index.
     * Returns immediately if the first label in the group is already cached.
     */
    private static void loadStrings(int index) {
        // If already loaded, return
        if (labels[resourceIndex[index + 27]] != null) {
            return;
        }

        // labelOffsets[index] is the group's byte offset in resource "l". Each label is read by
        // readUTF as a 2-byte length followed by modified UTF-8. Only the first label is checked,
        // so a group counts as loaded once that entry is set.
        try {
            // Open l resource at stored offset
            openResource("l", labelOffsets[index]);

            // Read strings for this group
            for (int i = resourceIndex[index + 27]; i < resourceIndex[27 + (index + 1)]; i++) {
                labels[i] = resourceInput.readUTF();
            }

            closeResourceStream();
        } catch (Exception e) {
        }
    }
    /**
     * Substitutes the first %N placeholder (N = number) with str.
     *
     * @return s with the first occurrence of %number replaced by str; s unchanged if absent.
     */
    private static String replacePlaceholder(String s, String str, int number) {
        // Only the first occurrence is replaced.
        String findStr = "%" + String.valueOf(number);
        int index = s.indexOf(findStr);

        if (index == -1) {
            return s;
        }

        s = s.substring(0, index) + str + s.substring(index + findStr.length(), s.length());
        return s;
    }
    /**
     * Substitutes the %1..%N placeholders in s with the given strings.
     *
     * @param s    the template string
     * @return s with every %1..%N replaced by the corresponding strings[i]
     */
    private static String replacePlaceholders(String s, String[] strings) {
        // Placeholders are filled in order from %1. Example: "Level %1 of %2" with {"3", "9"}
        // gives "Level 3 of 9".
        int i = 0;
        while (i < strings.length) {
            s = replacePlaceholder(s, strings[i], i + 1);
            i++;
        }
        return s;
    }
    /**
     * Clears the pending key queue and the held state of all 110 keys.
     */
    private static void resetKeys() {
        queuedKeyCount = 0;
        for (int i = 0; i < 110; i++) {
            keyDown[i] = false;
        }
    }
    /**
     * Host callback when a key goes down.
     * Stamps lastWakeTime with the wall clock, wakes threads waiting on lock, then
     * queues the key code (offset by 50) as a press for processKeys.
     * Ignores key codes below -50 or from 60 up.
     */
    public final void keyPressed(int code) {
        // Record the wall-clock time of this input event
        lastWakeTime = (int) System.currentTimeMillis();
        // Waiting threads are woken before the range check, so out-of-range keys wake them too.
        synchronized (lock) {
            lock.notifyAll();
        }
        // Bound check: key range -50..59 mapped to 0..109, or bail
        int high = 0;
        if (code + 50 >= 110) high = 1;
        int low = 0;
        if (code < -50) low = 1;
        if ((high | low) != 0) return;
        // Signal that there is queued input
        inputQueued = true;
        // Queue full - drop the queued events
        if (queuedKeyCount >= 19) resetKeys();
        // Store the biased key id and flag it as a press
        code += 50;
        queuedKeys[queuedKeyCount] = code;
        queuedPresses[queuedKeyCount] = true;
        queuedKeyCount++;
    }
    /**
     * Host callback when a key goes up.
     * Queues the key code (offset by 50) as a release.
     * Ignores key codes below -50 or from 60 up.
     */
    public final void keyReleased(int code) {
        // Bound check: key range -50..59 mapped to 0..109, or bail
        int high = 0;
        if (code + 50 >= 110) high = 1;
        int low = 0;
        if (code < -50) low = 1;
        if ((high | low) != 0) return;
        // Signal that there is queued input
        inputQueued = true;
        // Queue full - drop the queued events
        if (queuedKeyCount >= 19) resetKeys();
        // Store the biased key id and flag it as a release
        code += 50;
        queuedKeys[queuedKeyCount] = code;
        queuedPresses[queuedKeyCount] = false;
        queuedKeyCount++;
    }
    /**
     * Drains the key queue and dispatches each event.
     * While the text dialog is active, digit keys enter letters (multi-tap),
     * and the accept, finish and delete key groups are handled here.
     * Otherwise presses go to handleKeyInput or, when inGame, handleKeyPress,
     * after an optional left/right navigation check; releases of held keys
     * call resetDirection.
     */
    private static void processKeys() {
        for (int i = 0; i < queuedKeyCount; i++) {
            int key = queuedKeys[i];

            if (queuedPresses[i]) {
                // --- KEY PRESSED PATH ---
                keyDown[key] = true;
                if (dialogActive) {
                    if (isKeyInGroup(key, 46)) {
                        // lastDigit -1 means no letter is being cycled. The next digit then always
                        // appends, even when it repeats within 1000 ms.
                        lastDigit = -1;
                    } else {
                        // Digit keys '0'..'9' (biased codes 98..107); -1 = not a digit key
                        int char_offset = key - 98;
                        int digit = (char_offset >= 0 && char_offset <= 9) ? char_offset : -1;
                        if (digit != -1) {
                            // Digit d's letters run from charTable[charOffsets[d]] up to, but not
                            // including, charTable[charOffsets[d + 1]], so charOffsets needs one
                            // entry past the last digit. Repeating the same digit within 1000 ms
                            // replaces the last letter with the next one, wrapping to the first.
                            // Example: with charOffsets[2]=3 and charOffsets[3]=6, four presses of
                            // 2 show charTable[3], [4], [5], then [3].
                            if (lastDigit == digit && tick - lastTapTime < 1000) {
                                // Tapping the same digit within 1s: cycle the char
                                charCycleIndex++;
                                if (charCycleIndex == charOffsets[digit + 1] - charOffsets[digit]) {
                                    charCycleIndex = 0;
                                }
                                if (dialogText.length() > 0) {
                                    dialogText = dialogText.substring(0, dialogText.length() - 1);
                                }
                                dialogText = dialogText + (char) charTable[charOffsets[digit] + charCycleIndex];
                            } else {
                                // New digit or timeout: reset cycle and append, replacing the last char when full
                                charCycleIndex = 0;
                                // maxTextLength is the length limit. At the limit a new letter
                                // overwrites the last one instead of lengthening the text.
                                if (dialogText.length() == maxTextLength) {
                                    dialogText = dialogText.substring(0, dialogText.length() - 1);
                                }
                                dialogText = dialogText + (char) charTable[charOffsets[digit] + charCycleIndex];
                            }
                            lastTapTime = tick;
                            lastDigit = digit;
                        } else if (isKeyInGroup(key, 196622)) {
                            entryDone = true;
                        } else if (isKeyInGroup(key, 43)) {
                            // Delete the last char
                            if (dialogText.length() > 0) {
                                dialogText = dialogText.substring(0, dialogText.length() - 1);
                                charCycleIndex = 0;
                                cursorVisible = true;
                            }
                            lastTapTime = tick;
                            lastDigit = -1;
                        }
                    }
                } else if (phase != 0) {
                    // Left/right navigation keys may consume the event
                    boolean consumed = false;
                    if ((phase & 0x1) == 1) {
                        // 131082 is 0x2000A (resourceIndex[10..11]) and 131084 is 0x2000C
                        // (resourceIndex[12..13]). They are checked only when bit 0 of phase is
                        // set; otherwise the press falls through to the normal handlers.
                        if (isKeyInGroup(key, 131082)) {
                            handleNavKey(4);
                            consumed = true;
                        } else if (isKeyInGroup(key, 131084)) {
                            handleNavKey(2);
                            consumed = true;
                        }
                    }
                    if (!consumed) {
                        if (inGame) {
                            handleKeyPress(key);
                        } else {
                            handleKeyInput(key);
                        }
                    }
                } else if (inGame) {
                    handleKeyPress(key);
                } else {
                    handleKeyInput(key);
                }
            } else {
                // --- KEY RELEASED PATH ---
                if (!keyDown[key]) continue; // ignore releases of keys not held
                keyDown[key] = false;
                if (!dialogActive) {
                    if (!inGame) {
                        // While inGame is clear, resetDirection runs on release only when screenType is
                        // 2, and never for key 43.
                        if (screenType == 2 && !isKeyInGroup(key, 43)) {
                            resetDirection();
                        }
                    } else {
                        resetDirection();
                    }
                }
            }
        }

        // Reset the queue so the next input batch starts clean
        queuedKeyCount = 0;
    }
    /**
     * Returns whether a key belongs to a key group.
     * A group below 0x10000 is a single key code; otherwise the high 16 bits
     * are the member count and the low 16 bits an offset into resourceIndex[].
     *
     * @return true if the given key is a member of the group; false otherwise.
     */
    private static boolean isKeyInGroup(int key, int group) {
        if (group < 0x10000) {
            // Single key code
            boolean result = false;
            if (key == group) {
                result = true;
            }
            return result;
        } else {
            // Packed run of key codes stored in resourceIndex
            for (int i = 0; i < (group >> 16); i++) {
                // (char) group keeps the low 16 bits as the table offset. Example: group 196622 is
                // 0x3000E, so the key is compared with resourceIndex[14], [15] and [16].
                if (resourceIndex[(char) group + i] == key) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Requests a repaint and waits until it has been serviced.
     */
    private void requestRepaint() {
        // Drop the completion flag; paint() sets it again when done
        frameReady = false;
        // Arm the repaint-pending flag that paint() checks at entry
        repaintRequested = true;
        // serviceRepaints blocks until the pending paint has run, so frameReady is normally true
        // on return.
        repaint();
        serviceRepaints();
    }
    /**
     * Host repaint callback. Draws only when a repaint was requested:
     * the loading box with cycling dots, the dialog screen, the menu screen or
     * the game screen. Sets frameReady when done.
     */
    public final void paint(Graphics callerGraphics)
    {
        // currentFontId is cleared on every call. Host-initiated repaints then return at the check below
        // without drawing or setting frameReady.
        currentFontId      = -1;
        // Bail if no repaint was requested
        if (!repaintRequested) return;
        // Reset the repaint-pending flag before drawing
        repaintRequested = false;
        // Cache the destination Graphics for all subsequent draw calls
        graphics = callerGraphics;
        // --- Loading screen ---
        if (loadingPaint) {
            if (fullRedraw) {
                String loadingText = labels[18];

                // Cycle trailing dots: one to three
                for (int i = 0; i < 1 + (animPhase % 3); i++) loadingText += '.';
                // The dots cycle 1, 2, 3 as animPhase advances.
                animPhase++;

                // Box size follows the width of the label with three dots
                int labelWidth = stringWidth(0, labels[18] + "...");
                // Width is taken from the label plus three dots, so the box and text stay put
                // while the dots change. Example: text 80 px wide gives a 100 px box.
                int w = labelWidth + (labelWidth >> 2);  // 125% of text width
                int fontHeight = smallBoldFont.getHeight();
                int h = fontHeight * 2;
                // The box is two font heights tall and starts 1.5 font heights above the centre.
                // With a 16 px font, top is 160 - 8 - 16 = 136 and the box spans 136 to 168.
                int top = SCREEN_CENTER_Y - (fontHeight >> 1) - fontHeight;

                // Shadow layer
                graphics.setColor(0x000000);
                // The shadow is offset 1 px left and 2 px down from the body.
                graphics.fillRect(SCREEN_CENTER_X - (w >> 1) - 1, top + 2, w, h);
                // Body layer
                graphics.setColor(0x777777);
                graphics.fillRect(SCREEN_CENTER_X - (w >> 1), top, w, h);
                // Border
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(SCREEN_CENTER_X - (w >> 1), top, w, h);

                drawString(0, loadingText,
                        SCREEN_CENTER_X - (stringWidth(0, labels[18] + "...") >> 1),
                        SCREEN_CENTER_Y, 36);

                // The full box is drawn once per fullRedraw; later loading paints go to
                // drawLoadingScreen.
                fullRedraw = false;
            } else {
                drawLoadingScreen();
            }
        }
        // --- Text dialog ---
        else if (dialogActive) {
            drawScreen(peekStack(0));
            drawSoftKeys(dialogKeyLabel, 36);

        } else if (!inGame) {
            paintScreen();
        } else {
            paintGame();
        }
        // Always signal completion so waitForPaint can proceed
        frameReady = true;
    }
    /**
     * Draws the loading screen once and waits until the frame has been painted.
     * Does nothing while a previous paint is still pending.
     */
    private static void waitForPaint() {
        // Returns if a paint is still pending, so requests never stack.
        if (!frameReady) return;
        needsRepaint = false;
        // paint takes the loading-screen path
        loadingPaint = true;

        instance.requestRepaint();
        // Wait until paint() has run
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {
            }
        } while (!frameReady);

        // Cleared after the wait so later repaints take the dialog or game path.
        loadingPaint = false;
    }
    private static boolean openUrl(String url) {
        try {
            // In MIDP, platformRequest returns true when the request can only be handled after the
            // MIDlet exits, so the game quits. The method returns false only when the request
            // throws.
            if (midlet.platformRequest(url)) {
                quitGame();
            }

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    // Game engine thread
    public final void run() {
        loaded = false;
        recordIndex = -1;
        frameReady = true;
        phase = 0;
        try {
            // Resource "i" holds 9 header bytes, 410 shorts and 69 ints, read in that order. An
            // IOException is ignored: later entries keep their defaults, and labelOffsets stays
            // unassigned if the failure comes before it is created.
            openResource("i", 0L);
            bitmapFontMetrics = new byte[9];
            readFully(0, 9, bitmapFontMetrics);
            resourceIndex = new short[410];
            for (int i = 0; i < 410; i++) {
                resourceIndex[i] = resourceInput.readShort();
            }
            labelOffsets = new int[69];
            for (int i = 0; i < 69; i++) {
                labelOffsets[i] = resourceInput.readInt();
            }
            closeResourceStream();
        } catch (IOException ex) {
        }
        if (!loaded) {
            startTime = (int) System.currentTimeMillis();
            tick = 0;
            sampleCount = 0;
            averageStep = 0;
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
            titleLabel = -1;
            returnScreen = -1;
            dialogOpen = false;
            saveDirty = false;
            optionsDirty = false;
            stackSize = 0;
            stateTime = 0;
            screenStack = new int[8];
            clearSoftKeys();
            easedValues = new int[21];
            initEasedValues();
            roundState = 0;
            drawOrder = new int[96];
            candidateSlots = new int[25];
            targets = new int[4];
            flags = new boolean[7];
            resourcesLoaded = false;
            dialogState = new int[17];
            dialogTarget = new int[17];
            resetMessageState();
            resumeAllowed = false;
            // 512-entry fixed-point sine table (scale 16384), built by recurrence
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
                long nextValue = (curValue * 2147321946L >> 30) - prevValue;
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
            loadImageGroup(0);
            menuReady = true;
        }
        gameInitialized = false;
        inGame = false;
        loadingPaint = false;
        needsRepaint = false;
        dialogActive = false;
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
            if (dialogActive) {
                needsRepaint = true;
            } else if (inGame) {
                boolean leaveGame;
                if (returnToMenu) {
                    clearSpriteFlags();
                    flushSaveData();
                    leaveGame = true;
                } else {
                    advanceTimers(frameStep);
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
                    unloadImageGroup(2);
                    releaseResources();
                    customerKinds = null;
                    levelTable = null;
                    taskTable = null;
                    openCells = null;
                    blockedMask = null;
                    nodeTable = null;
                    distTable = null;
                    unitTable = null;
                    upgradeTable = null;
                    unloadImageGroup(4);
                    puzzleData = null;
                    rleSprites = null;
                    gradientPalette = null;
                    colorComponents = null;
                    controlRect = null;
                    distanceEvents = null;
                    timeEvents = null;
                    challengeParams = null;
                    pendingCards = null;
                    iconBounds = null;
                    viewRect = null;
                    cameraPos = null;
                    anchorScaled = null;
                    anchor = null;
                    cursorPixelPos = null;
                    imageBoxes = null;
                    attributeValues = null;
                    animTimings = null;
                    attributeHeads = null;
                    markers = null;
                    dialogTimelines = null;
                    linkBuffer = null;
                    stageResults = null;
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
                            // a key press is injected instead of loading introScript.
                            instance.keyPressed(resourceIndex[14] - 50);
                        } else {
                            introScript = readIntArray(0, 4734, 124, null);
                            introTimeLeft = 0;
                            introStep = -1;
                            introShowsText = false;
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
                        unloadImageGroup(1);
                        clearStrings(2);
                        currentMessage = null;
                        resetTimer();
                        gameInitialized = true;
                        loadStrings(3);
                        loadImageGroup(2);
                        logicTime = 0;
                        tickCarry = 0;
                        clearSoftKeys();
                        keyRepeating = false;
                        resourceIndex[388] = 2;
                        resourceIndex[356] = 2;
                        resourceIndex[324] = 2;
                        stackSize = 0;
                        unitsChanged = false;
                        fillBooleans(flags, false);
                        unitTable = new int[1645];
                        puzzleData = new int[56];
                        rleSprites = readChunk(0, 5746, 463, null);
                        gradientPalette = readChunk(0, 4439, 51, null);
                        colorComponents = new int[3];
                        controlRect = new int[4];
                        puzzleVisible = false;
                        selectedItemKind = 0;
                        openCells = new byte[200];
                        blockedMask = new byte[200];
                        nodeTable = new short[9600];
                        // distTable starts with every entry at -1.
                        fillShorts(distTable = new short[2100], -1);
                        customerKinds = readChunk(0, 3093, 228, null);
                        levelTable = readIntArray(0, 3321, 1040, null);
                        taskTable = readChunk(0, 4361, 78, null);
                        resetState();
                        pendingAchievements = 0;
                        linkBuffer = new int[400];
                        resetLinks();
                        if (gameMode == 1) {
                            distanceEvents = readIntArray(0, 4858, 328, null);
                            timeEvents = readIntArray(0, 5186, 456, null);
                            challengeParams = new int[24];
                            pendingCards = new byte[16];
                        }
                        iconBounds = new int[4];
                        viewRect = new int[4];
                        cameraPos = new int[4];
                        anchorScaled = new int[2];
                        anchor = new int[2];
                        cursorPixelPos = new int[2];
                        imageBoxes = readIntArray(0, 1335, 1440, null);
                        attributeValues = readShortArray(0, 2775, 238, null);
                        animTimings = readIntArray(0, 3013, 80, null);
                        attributeHeads = new int[21];
                        markers = new int[90];
                        dialogTimelines = readIntArray(0, 4662, 72, null);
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
                        drawOrder[15] = 0;
                        setupScreen();
                        stageResults = new int[5];
                        if (gameMode == 1) {
                            loadLevel(false, -1);
                            startStack(19);
                        } else if (gameMode == 0) {
                            startStack(2);
                        }
                        returnToMenu = false;
                    } else if (pendingText != null) {
                        setText(textX, textFont, pendingText, textWidth, textHeight, false, textCentered);
                        boxX = savedBoxX;
                        boxY = savedBoxY;
                        boxW = savedBoxW;
                        boxH = savedBoxH;
                        textLeft = savedTextLeft;
                        textTop = savedTextTop;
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
                // Yields until a yield passes with frameReady true and inputQueued not raised
                // again. Until then the engine changes no state.
                do {
                    inputQueued = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {
                    }
                } while (!frameReady || inputQueued);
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
            loadImageGroup(1);
            loadStrings(2);
            // Runs once per run: menuPrepared is only cleared at startup and becomes true below.
            if (!menuPrepared) {
                // insert item 14 at a random position of the list
                int offset = randomBetween(0, 24);
                short listIndex = resourceIndex[277];
                short listSize = resourceIndex[190 + (listIndex + 4 + offset)];
                int insertAt = randomBetween(0, listSize);
                // Shifts entries up one slot, starting from the top, so each entry is copied
                // before it is overwritten. The length stored two shorts after listIndex is not
                // changed, so the previous last entry drops out. Entries start three shorts after
                // listIndex.
                for (int i = resourceIndex[190 + (listIndex + 2)] - 1; i > insertAt; i--) {
                    resourceIndex[190 + (listIndex + i + 3)] = resourceIndex[190 + (listIndex + i + 2)];
                }
                resourceIndex[190 + (listIndex + insertAt + 3)] = 14;
                if (!menuPrepared) {
                    loadResources();
                    introScript = null;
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
        short category = resourceIndex[294 + ((itemId << 2) + 1)];
        if (!dialogOpen && category == 1) {
            dialogOpen = true;
            pendingItem = itemId;
            savedPhase = phase;
            // Confirmable items (category 1) open a dialog on the first call and return false, so
            // the caller holds the action back. Item 15 shows labels[38]; other items fill label 3
            // with their own label.
            if ((currentMessage = itemId == 15 ? labels[38] : null) == null) {
                currentMessage = replacePlaceholder(labels[3], labels[resourceIndex[294 + ((itemId << 2) + 3)]], 1);
            }
            layoutText(1024, new StringBuffer("\u0016").append(currentMessage).toString(), 3, getHeaderHeight(), 234,
                    FRAME_H - max(getTextHeight(1024), 31) - 1 - getHeaderHeight(),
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
        short type = resourceIndex[294 + (itemId << 2)];
        short data = resourceIndex[294 + ((itemId << 2) + 1)];
        if (actionType == 1 && itemId == 14) {
            openGmgUrl();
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
                    saveData[278] = (byte) campaign;
                    saveData[279] = 0;
                    saveDirty = true;
                    flushSaveData();
                }
                initGameState(1, 2, 3, 0);
                commandLocked = true;
                return;
            }
            if (itemId == 16) {
                initGameState(0, saveData[278], 0, 0);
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
                        saveData[278] = (byte) campaign;
                        saveData[279] = 0;
                        saveDirty = true;
                        flushSaveData();
                    }
                    int training = 0;
                    if (itemId == 27) {
                        training = 1;
                    }
                    initGameState(0, 1 - training, 0, 0);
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
            // Keeps the dialog cursor in 0 .. pageCount - 1.
            if (isKeyInGroup(keyCode, 131082) && --menuIndex < 0) {
                menuIndex = 0;
            }
            if (isKeyInGroup(keyCode, 131084) && ++menuIndex >= pageCount - 1) {
                menuIndex = pageCount - 1;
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
                    if (resourceIndex[294 + ((menuItems[selectedIndex] << 2) + 2)] == 0) {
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
                int screen = menuStack[depth];
                // Screen 6 pages with bounds checks and opens the link on select. It returns for
                // every key, so the back handling below never runs for it.
                if (screen == 6) {
                    if (isKeyInGroup(keyCode, 131084)) {
                        if (topLine < lineCount - 1) {
                            handleNavKey(2);
                        }
                    } else if (isKeyInGroup(keyCode, 131082)) {
                        if (topLine > 0) {
                            handleNavKey(4);
                        }
                    } else if (isKeyInGroup(keyCode, 43)) {
                        popScreen();
                    } else if (isKeyInGroup(keyCode, 196622)) {
                        if (screen == 6) {
                            openGmgUrl();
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

private static void layoutScreen() {
  int screenId = menuStack[depth];
  short screenBase = resourceIndex[(screenId + 277)];
  screenType = resourceIndex[screenBase + 190];
  titleLabel = resourceIndex[190 + (screenBase + 1)];
  menuItemCount = 0;
  scrollTop = 0;
  setState(0, false);
  int lineHeight = getTextHeight(1024);
  // Visible list rows: the height between the header (getHeaderHeight) and the footer (soft-key
  // strip, at least 31 px, plus 1) divided by the line height. E.g. header 40, font 16: (320 - 31
  // - 1 - 40) / 16 = 15 rows.
  visibleItems = (FRAME_H - max(getTextHeight(1024), 31) - 1 - getHeaderHeight()) / lineHeight;
  // Scroll the first visible row (scrollTop) until selectedIndex lies in [scrollTop, scrollTop + visibleItems).
  while (scrollTop > selectedIndex) {
    scrollTop--;
  }
  while (scrollTop + visibleItems <= selectedIndex) {
    scrollTop++;
  }
  // screen type 0: item list, 1: text page, 2: hands over to the game
  if (screenType == 0) {
    int firstEnabled = -1;
    // Screen record at 190 + screenBase: [type, title label, entry count, entries...]. Entries
    // start at offset 3, the same layout findItemIndex searches.
    for (int slot = 3; slot < resourceIndex[190 + (screenBase + 2)] + 3; slot++) {
      short item;
      // Item record at 294 + item * 4: [kind, arg, state, label]. State 2 hides the item, 1 greys
      // it out, 0 makes it selectable.
      if ((item = resourceIndex[190 + (screenBase + slot)]) != -1 && resourceIndex[294 + ((item << 2) + 2)] != 2) {
        menuItems[menuItemCount] = item;
        if (firstEnabled == -1 && resourceIndex[294 + ((item << 2) + 2)] == 0) {
          firstEnabled = menuItemCount;
        }
        menuItemCount++;
      }
    }
    // A restored or reset selection that lands on a non-selectable item moves to the first
    // selectable one. With no selectable item it stays put.
    if (resourceIndex[294 + ((menuItems[selectedIndex] << 2) + 2)] != 0 && firstEnabled > -1) {
      selectedIndex = firstEnabled;
    }
  } else if (screenType == 1) {
    String text = "";
    short textType = resourceIndex[190 + (screenBase + 2)];
    short textArg = resourceIndex[190 + (screenBase + 3)];
    switch (textType) {
      case 1:
      {
        text = labels[textArg];
        if (screenId == 3) {
          text = new StringBuffer().append(text).append("\n\n").append(labels[70]).toString();
        }
        break;
      }
      case 2:
      {
        // Only arguments below 256 produce text. Any other value leaves the page empty.
        if (textArg < 256) {
          text = buildRecordText(textArg);
        }
        break;
      }
      case 3:
      {
        if (textArg < 256) {
          // Only argument 1 builds the score page. The table is loaded just for this and released
          // afterwards.
          if (textArg == 1) {
            loadRecords(0);
            text = buildScoreText();
            releaseRecords();
          }
        }
        break;
      }
    }
    layoutText(1024, text, 3, getHeaderHeight(), 234, FRAME_H - max(getTextHeight(1024), 31) - 1 - getHeaderHeight(), 0, 0, 15, false);
    setState(-1, false);
    // A text page counts as a single entry.
    menuItemCount++;
  } else if (screenType == 2) {
    clearSpriteFlags();
    // Screen 7 starts stack mode 0, screen 14 mode 1, every other screen -1.
    int stackMode = screenId == 7 ? 0 : screenId == 14 ? 1 : -1;
    resetMessageState();
    startStack(stackMode);
    keyRepeating = false;
    repeatEnabled = false;
  }
  refreshLayout();
}
private static void pushScreen(int screenId) {
  // Remember the selection of the level being left so popScreen can restore it. savedSelections and
  // menuStack hold 5 levels, so depth must stay below 5.
  if (depth >= 0) {
    savedSelections[depth] = selectedIndex;
  }
  depth++;
  menuStack[depth] = screenId;
  selectedIndex = 0;
  layoutScreen();
}
private static void popScreen() {
  depth--;
  selectedIndex = savedSelections[depth];
  layoutScreen();
}
private static int findItemIndex(int screenId, int itemId) {
  short base = resourceIndex[(screenId + 277)];
  for (int index = 0; index < resourceIndex[190 + (base + 2)]; index++) {
    if (resourceIndex[190 + (base + 3 + index)] == itemId) {
      return index;
    }
  }
  return -1;
}
private static void openGmgUrl() {
  // The game quits only when openUrl reports success.
  if (openUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
    quitGame();
  }
}
private static void refreshLayout() {
  if (screenType == 0) {
    getTextHeight(1024);
    getHeaderHeight();
  }
}
private static void drawScrollArrows(boolean hasPrev, boolean hasNext) {
  if (fullRedraw) {
    return;
  }
  int cx;
  int top;
  int bottom;
  // Arrows go inside the dialog box only when both gameInitialized and inGame are set. Otherwise they
  // use the list area between header and footer.
  if (gameInitialized && (inGame || !gameInitialized)) {
    cx = boxX + boxW / 2;
    bottom = (top = boxY) + boxH;
    if (inGame || !gameInitialized) {
      top += 7;
      bottom -= 7;
    }
  } else {
    cx = SCREEN_CENTER_X;
    top = getHeaderHeight();
    bottom = FRAME_H - max(getTextHeight(1024), 31) - 1;
  }
  if (hasPrev) {
    drawImage(1, cx, top, 33, 2);
  }
  if (hasNext) {
    drawImage(1, cx, bottom, 17, 0);
  }
}
private static void drawSoftKeys(int leftKey, int rightKey) {
  if (fullRedraw) {
    return;
  }
  frameIndex = 0;
  graphics.setColor(16777215);
  if (leftKey != -1) {
    drawString(1024, labels[leftKey], 3, FRAME_H - max(getTextHeight(1024), 31), 20);
  }
  if (rightKey != -1) {
    drawString(1024, labels[rightKey], 237, FRAME_H - max(getTextHeight(1024), 31), 24);
  }
}
private static void paintScreen() {
  setClip(0, 0, FRAME_W, FRAME_H);
  if (dialogOpen) {
    drawMenuBackground();
    graphics.setColor(16777215);
    drawLines(1024, textLeft, textTop, topLine);
    boolean hasPrev = false;
    if (topLine > 0) {
      hasPrev = true;
    }
    boolean hasNext = false;
    if (topLine < lineCount - 1) {
      hasNext = true;
    }
    drawScrollArrows(hasPrev, hasNext);
    drawSoftKeys(1, 2);
  } else if (introActive) {
    if (!resumeAllowed) {
      introTimeLeft -= frameStep;
      int timeUp = 0;
      if (introTimeLeft <= 0) {
        timeUp = 1;
      }
      // each step takes 8 entries; past the last one the sequence ends
      if (timeUp != 0 && (introStep += 8) + 8 > introScript.length) {
        instance.keyPressed(resourceIndex[14] - 50);
      } else {
        int durA = introScript[introStep + 4];
        int durB = introScript[introStep + 6];
        int durC = introScript[introStep + 5];
        int durD = introScript[introStep + 7];
        int total = durA + durB + durC + durD;
        if (timeUp != 0) {
          introTimeLeft += total;
          spanX = 0;
          spanY = 0;
          introShowsText = false;
          if (introScript[introStep] != -1) {
            spanX = imageWidth(introScript[introStep]);
            spanY = imageHeight(introScript[introStep]);
          } else if (introScript[1 + introStep] != -1) {
            layoutText(1024, labels[introScript[1 + introStep]], 0, 0, FRAME_W, FRAME_H, 0, 0, 15, true);
            spanX = boxW;
            spanY = boxH;
            introShowsText = true;
            introTextY = boxY;
          }
        }
        int backgroundFlags = introScript[6];
        if (introScript[0] != -1) {
          int frameId;
          int frameW = imageWidth(frameId = introScript[0]);
          int frameH = imageHeight(frameId);
          for (int rowPos = 0; rowPos < FRAME_H; rowPos += frameH) {
            for (int colPos = 0; colPos < FRAME_W; colPos += frameW) {
              drawImage(frameId, colPos, rowPos, 20, 0);
            }
          }
        } else if ((backgroundFlags & 2) != 0) {
          fillGradientRect(0, 0, FRAME_W, FRAME_H, introScript[2], introScript[3], introScript[4]);
        } else {
          graphics.setColor(introScript[1]);
          graphics.fillRect(0, 0, FRAME_W, FRAME_H);
        }
        int stepElapsed;
        // stepElapsed is the time spent in the current step. Nothing is drawn during its last durD.
        if ((stepElapsed = total - introTimeLeft) < total - durD) {
          int step = -1;
          int halfSpanX = (spanX >> 1) + SCREEN_CENTER_X;
          int halfSpanY = (spanY >> 1) + SCREEN_CENTER_Y;
          // Packed positions put the direction in the high 16 bits (x) and the signed low 16 bits
          // (y). A unit of -1, 0 or 1 moves the object off-screen by half its size plus half the
          // screen.
          int ax = SCREEN_CENTER_X + (introScript[(2 + introStep)] >> 16) * halfSpanX;
          int ay = SCREEN_CENTER_Y + (short) introScript[(2 + introStep)] * halfSpanY;
          int bx = SCREEN_CENTER_X + (introScript[(3 + introStep)] >> 16) * halfSpanX;
          int by = SCREEN_CENTER_Y + (short) introScript[(3 + introStep)] * halfSpanY;
          // During durA the object slides from the start position to the centre. durC holds it
          // centred. durB slides it from the centre to the end position.
          if (stepElapsed < durA) {
            bx = SCREEN_CENTER_X;
            by = SCREEN_CENTER_Y;
            // step is a 14-bit fraction, 16384 meaning 1.0. E.g. stepElapsed 50 of durA 100 gives
            // 8192, halfway.
            step = (stepElapsed << 14) / durA;
          }
          if (stepElapsed >= durA + durC) {
            ax = SCREEN_CENTER_X;
            ay = SCREEN_CENTER_Y;
            step = (stepElapsed - durA - durC << 14) / durB;
          }
          int curX = SCREEN_CENTER_X;
          int curY = SCREEN_CENTER_Y;
          if (step != -1) {
            curX = ax + (step * (bx - ax) >> 14);
            curY = ay + (step * (by - ay) >> 14);
          }
          int objectImage;
          if ((objectImage = introScript[introStep]) != -1) {
            drawImage(objectImage, curX, curY, 3, 0);
          } else if (introShowsText) {
            graphics.setColor(introScript[5]);
            moveTo(curX - SCREEN_CENTER_X, curY - SCREEN_CENTER_Y + introTextY);
            drawLines(boxFont, textLeft, textTop, topLine);
          }
        }
      }
    }
    drawSoftKeys(65, -1);
  } else {
    idle = true;
    drawMenuBackground();
    int rowY = getHeaderHeight();
    frameIndex = 0;
    graphics.setColor(13925550);
    // (header height - font height) / 2 centres the title in the band above the list.
    drawString(1024, labels[titleLabel], SCREEN_CENTER_X, getHeaderHeight() - getTextHeight(1024) >> 1, 17);
    int leftKey = -1;
    boolean hasPrev = false;
    boolean hasNext = false;
    int rightKey;
    // The right soft key is label 5 inside a submenu. At the top level it is 8 when gameInitialized is
    // set, otherwise 7.
    if (depth > 0) {
      rightKey = 5;
    } else if (gameInitialized) {
      rightKey = 8;
    } else {
      rightKey = 7;
    }
    switch (screenType) {
      case 0:
        for (int row = scrollTop; row < menuItemCount && row - scrollTop < visibleItems; row++) {
          int base = menuItems[row] << 2;
          short kind = resourceIndex[base + 294];
          short optionIndex = resourceIndex[294 + (base + 1)];
          short state = resourceIndex[294 + (base + 2)];
          short labelIndex = resourceIndex[294 + (base + 3)];
          String label = labels[labelIndex];
          int color = 16777215;
          // Kind 4 is a toggle: labels[9] when its options byte is 1, labels[10] otherwise.
          if (kind == 4) {
            String prefix = new StringBuffer().append(label).append(" : ").toString();
            if (options[optionIndex] == 1) {
              label = new StringBuffer().append(prefix).append(labels[9]).toString();
            } else {
              label = new StringBuffer().append(prefix).append(labels[10]).toString();
            }
          }
          int labelX = SCREEN_CENTER_X;
          if (kind == 5) {
            label = new StringBuffer().append(label).append(" : ").toString();
            int labelWidth;
            int shiftX;
            // The label and the 60-px bar are centred as one group. E.g. label width 40: the bar
            // starts at 120 - 50 + 40 = 110 and the label is centred at 90.
            labelX = (shiftX = SCREEN_CENTER_X - ((labelWidth = stringWidth(1024, label)) + 60 >> 1) + labelWidth) - (labelWidth >> 1);
            drawSegmentBar(shiftX, rowY, 60, getTextHeight(1024), options[optionIndex]);
          }
          // 5592405 is 0x555555, the grey used for disabled items.
          if (state == 1) {
            color = 5592405;
          } else if (row == selectedIndex) {
            color = 16274126;
            if (kind == 4) {
              leftKey = 6;
            } else if (kind == 5) {
              int optionSet = 0;
              if (options[optionIndex] != 0) {
                optionSet = 1;
              }
              // The slider's left key is label 9 at zero and label 10 at any other value.
              leftKey = optionSet + 9;
            } else {
              leftKey = 4;
            }
          }
          frameIndex = 0;
          graphics.setColor(color);
          drawString(1024, label, labelX, rowY, 17);
          if ((kind == 5 || kind == 6) && row == selectedIndex) {
            int labelWidth = stringWidth(1024,
              new StringBuffer().append(labels[resourceIndex[294 + ((base >> 2 << 2) + 3)]]).append(kind == 5 ? " : " : "").toString());
            int extraW = 1;
            if (kind == 5) {
              extraW = 60;
            }
            int markW = labelWidth + extraW + 2 + 3;
            if (!fullRedraw) {
              int midY = rowY + (getTextHeight(1024) >> 1);
              int half = getTextHeight(1024) >> 1;
              int halfW = markW >> 1;
              int leftX = SCREEN_CENTER_X - halfW;
              int rightX = halfW + SCREEN_CENTER_X;
              // The triangle half-width is forced odd so the point lands on a whole pixel.
              int gap = (half & 1) != 0 ? half : half + 1;
              int clipped = 0;
              if (leftX - gap < 0) {
                leftX = gap;
                clipped = 1;
              }
              if (rightX + gap >= FRAME_W) {
                rightX = FRAME_W - gap;
                clipped = 1;
              }
              // Markers pushed inside the screen edge are drawn only while cursorVisible is set,
              // so they blink. Unclamped markers stay steady.
              if (clipped == 0 || cursorVisible) {
                graphics.setColor(5297122);
                fillTriangle(leftX - 1, midY - half, leftX - gap, midY, leftX - 1, midY + half);
                fillTriangle(rightX + 1, midY - half, rightX + gap, midY, rightX + 1, midY + half);
              }
            }
          }
          rowY += getTextHeight(1024);
        }
        if (scrollTop > 0) {
          hasPrev = true;
        }
        if (scrollTop < menuItemCount - visibleItems) {
          hasNext = true;
        }
        drawScrollArrows(hasPrev, hasNext);
        drawSoftKeys(leftKey, rightKey);
        break;
      case 1:
        graphics.setColor(16777215);
        drawLines(1024, 3, boxY, topLine);
        boolean hasPrevPage = false;
        if (topLine > 0) {
          hasPrevPage = true;
        }
        boolean hasNextPage = false;
        if (topLine < lineCount - 1) {
          hasNextPage = true;
        }
        drawScrollArrows(hasPrevPage, hasNextPage);
        drawSoftKeys(-1, rightKey);
        break;
      case 2:
        advanceTimers(frameStep);
        paintGame();
        break;
    }
  }
}
private static void drawSegmentBar(int x, int y, int width, int height, int value) {
  // 8.8 fixed-point segment pitch. For width 60 that is 1920, i.e. 7 px per segment, 6 px filled
  // plus a 1 px gap.
  int step = (width << 8) / 8;
  for (int k = 0; k < 8; k++) {
    // Lit segments = value * 8 / 64. E.g. 32 lights 4 and 64 lights all 8. Larger values also
    // light all 8.
    if (value << 3 >> 6 > k) {
      graphics.setColor(16293855);
    } else {
      graphics.setColor(1405582);
    }
    graphics.fillRect(x + k * (step >> 8), y + 1, (step >> 8) - 1, height - 2);
  }
}
private static int findScoreRank(int unusedA, int score) {
  // Ranks are always checked against table 0. It is reloaded whenever another table was loaded or
  // the table was released.
  if (recordIndex != 0 || highScores == null) {
    loadRecords(0);
  }
  for (int rank = 0; rank < 10; rank++) {
    // A score must beat an entry strictly, so an equal score ranks below the existing one.
    if (score > highScores[rank]) {
      return rank;
    }
  }
  return -1;
}
/**
 * highScores holds 5 columns of 10: score, shown rank, a zero field, time in seconds, tie flag.
 * scoreNames holds 2 columns: name, then an empty string.
 */
private static int insertScore(int unusedA, String name, int score, int unusedB, int unusedC, String suffix) {
  if (recordIndex != 0 || highScores == null) {
    loadRecords(0);
  }
  int inserted = -1;
  for (int rank = 0; rank < 10; rank++) {
    if (score > highScores[rank]) {
      // Shift entries rank..8 down one row in every column. The old 10th entry is dropped.
      for (int row = 8; row >= rank; row--) {
        for (int k = 0; k < 5; k++) {
          highScores[row + 1 + k * 10] = highScores[row + k * 10];
        }
        for (int k = 0; k < 2; k++) {
          scoreNames[row + 1 + k * 10] = scoreNames[row + k * 10];
        }
      }
      highScores[rank] = score;
      highScores[rank + 10] = rank;
      highScores[rank + 20] = 0;
      highScores[rank + 30] = (int)(System.currentTimeMillis() / 1000L);
      highScores[rank + 40] = 0;
      scoreNames[rank] = name;
      scoreNames[rank + 10] = "";
      inserted = rank;
      break;
    }
  }
  if (inserted < 0) {
    return -1;
  }
  // recompute displayed ranks, letting flagged equal scores share a rank
  int tieRank = 1;
  int prevScore = -1;
  for (int k = 0; k < 10; k++) {
    // An equal score shares the previous rank only when its tie flag is non-zero. New entries get
    // flag 0, so they take their own rank.
    if (highScores[k] == prevScore && highScores[k + 40] != 0) {
      highScores[k + 10] = tieRank;
    } else {
      highScores[k + 10] = k + 1;
      tieRank = k + 1;
      prevScore = highScores[k];
    }
  }
  saveRecords();
  return inserted;
}
private static boolean loadRecords(int recordId) {
  if (highScores == null) {
    highScores = new int[50];
    scoreNames = new String[20];
  }
  recordIndex = recordId;
  byte[] data;
  // record name is "420" followed by the table id
  if ((data = readRecord(new StringBuffer("420").append(recordIndex).toString())) != null) {
    try {
      inBytes = new ByteArrayInputStream(data);
      dataIn = new DataInputStream(inBytes);
      // Read order (50 ints, then 20 strings) must match saveRecords exactly.
      for (int k = 0; k < highScores.length; k++) {
        highScores[k] = dataIn.readInt();
      }
      for (int k = 0; k < scoreNames.length; k++) {
        scoreNames[k] = dataIn.readUTF();
      }
      inBytes = null;
      dataIn = null;
      return true;
    } catch (Exception ex) {}
    return true;
  }
  resetRecords(recordId);
  return false;
}
private static boolean saveRecords() {
  // A negative table id is never saved.
  if (recordIndex < 0) {
    return false;
  }
  try {
    saveBuffer = new ByteArrayOutputStream();
    outStream = new DataOutputStream(saveBuffer);
    for (int k = 0; k < highScores.length; k++) {
      outStream.writeInt(highScores[k]);
    }
    for (int k = 0; k < scoreNames.length; k++) {
      outStream.writeUTF(scoreNames[k]);
    }
    byte[] bytes = saveBuffer.toByteArray();
    saveBuffer = null;
    outStream = null;
    return writeRecord(new StringBuffer("420").append(recordIndex).toString(), bytes);
  } catch (Exception ex) {}
  return false;
}
private static void resetRecords(int recordId) {
  if (highScores == null) {
    highScores = new int[50];
    scoreNames = new String[20];
  }
  recordIndex = recordId;
  for (int k = 0; k < 10; k++) {
    highScores[k + 10] = k + 1;
    // Default scores fall from 5000 to 500 in steps of 500.
    highScores[k] = 5000 - k * 500;
    highScores[k + 20] = 0;
    scoreNames[k] = "Ace";
    highScores[k + 40] = 0;
    highScores[k + 30] = (int)(System.currentTimeMillis() / 1000L);
    scoreNames[k + 10] = "";
  }
  saveRecords();
}
private static void releaseRecords() {
  if (highScores != null) {
    // After this, the next findScoreRank or insertScore reloads the table from storage.
    for (int k = 0; k < 20; k++) {
      scoreNames[k] = null;
    }
    highScores = null;
    scoreNames = null;
  }
}
private static String buildRecordText(int recordId) {
  if (recordIndex != recordId || highScores == null) {
    loadRecords(recordId);
  }
  StringBuffer buffer = new StringBuffer();
  for (int k = 0; k < 10; k++) {
    buffer.append('\u0014');
    buffer.append(highScores[k + 10]);
    buffer.append(' ');
    buffer.append(scoreNames[k]);
    buffer.append('\u0015');
    buffer.append(highScores[k]);
  }
  return buffer.toString();
}
private static void setState(int state, boolean remember) {
  // restoredPhase changes only when remember is set. phase always changes.
  if (remember) {
    restoredPhase = state;
  }
  phase = state;
}

	// Lays the text out into word, style and image commands plus line offsets.
	private static void setText(int originX, int font, String text, int width, int maxHeight, boolean remember, boolean centered) {
		// Each word becomes six shorts in lineCommands (start, length, x, y, width, height), a
		// negative short is a one-slot font or colour tag, and each image is four shorts in
		// inlineItems (id, x, y, height). layoutDone stays false until layout ends, so drawLines
		// draws nothing from half-built tables.
		topLine = 0;
		lineTotal = 0;
		int lastPaintTime = (int)System.currentTimeMillis();
		layoutDone = false;
		// remember keeps this call's arguments in the base fields.
		if(remember) {
			textX = originX;
			textFont = font;
			textWidth = width;
			textHeight = maxHeight;
			pendingText = text;
			textCentered = centered;
		}
		layoutOriginX = originX;
		boxText = null;
		boxText = text;
		pageHeight = maxHeight;
		commandCount = 0;
		lineCount = 0;
		layoutWidth = 0;
		int cmdCount = 0;
		int pos = 0;
		int segX = 0;
		int lineY = 0;
		// Font id 0 in a font tag restores this font, as in drawLines.
		int defaultFont = font;
		int fontHeight = getTextHeight(font);
		int spaceWidth = stringWidth(font, " ");
		int rowHeight = 0;
		// centered starts the text centred (align 2).
		int align = centered ? 2 : 0;
		lineOffsets[0] = 0;
		int lineCount = 1;
		int curX = 0;
		int rightEdge = width;
		int animCount = 0;
		int leftEdge = 0;
		int baseRight = width;
		int breakY = -1;
		int animStart = 0;
		int animEnd = 0;
		int lastWidth = 0;
		int vAlignIdx = 0;
		int alignChange = 0;
		int hAlignIdx = 0;
		int lineStartX = 0;
		int lineEndX = 0;
		int nextAlign = align;
		int length = text.length();
		while(pos < length) {
			// Long layouts repaint at most every 250 ms unless the game is over and paused; fullRedraw
			// stays set until layout ends.
			if((!gameInitialized || !inGame && gameInitialized) && (int)(System.currentTimeMillis() - (long)lastPaintTime) > 250) {
				fullRedraw = true;
				waitForPaint();
				lastPaintTime = (int)System.currentTimeMillis();
			}
			char charAt = text.charAt(pos);
			pos++;
			int breakLine = 0;
			int forceBreak = 0;
			switch (charAt) {
			case '\n': // break line
				if(lineY < breakY - rowHeight) {
					lineY = breakY - rowHeight;
				}
				breakY = -1;
				breakLine = 1;
				forceBreak = 1;
				break;

			default:
				// find start of word
				pos--;
				int wordStart = pos;
				int lastBreak = -1;
				int avail = rightEdge - curX;
				int breakAtSpace = 0;
				int limit = baseRight - leftEdge;
				for(;;pos++) {
					if(pos > length) {
						break;
					}
					int ch;
					if(pos == length) {
						ch = -1;
					} else {
						ch = text.charAt(pos);
					}
					// A word ends at a space, newline, tab, any code from 19 to 28, or the end of
					// text (ch -1).
					if(ch == 32 || ch == 10 || ch == 9 || ch >= 19 && ch <= 28 || ch == -1) {
						int wordWidth = stringWidth(font, text.substring(wordStart, pos));
						if(wordWidth > avail) {
							// An earlier break point fits, so back up to it and leave this word
							// for the next line.
							if(lastBreak >= 0) { // more than one word in this pile
								pos = lastBreak;
								if(ch == 32 && wordWidth - lastWidth < limit) {
									breakAtSpace = 1;
								}
								break;
							}
							if(avail < limit && wordWidth < limit) {
								// too long to fit in rest of current line, but'll fit on a new line
								pos = wordStart;
								breakLine = 1;
								break;
							}
							// The word is wider than a whole line, so it grows one character at a
							// time until it no longer fits, then steps back one character.
							pos = wordStart + 1;
							int partWidth;
							int lastPartWidth = partWidth = stringWidth(font, text.substring(wordStart, pos));
							for(; partWidth < avail; partWidth = stringWidth(font, text.substring(wordStart, pos))) {
								lastPartWidth = partWidth;
								pos++;
							}
							lastWidth = lastPartWidth;
							if(wordStart == --pos) { // can't fit a character!?
								if(partWidth < limit) {
									// too long to fit in rest of current line, but'll fit on a new line
									breakLine = 1;
									break;
								} else {
									// Not even one character fits and a fresh line would not help,
									// so one character is taken anyway to keep moving forward.
									pos++;
									lastWidth = stringWidth(font, text.substring(wordStart, pos));
									break;
								}
							} else {
								break;
							}
						}
						lastBreak = pos;
						lastWidth = wordWidth;
						// Before a newline, tag or the end, trailing spaces are dropped so they do
						// not count towards the width.
						if(ch != ' ') {
							do {
								if(text.charAt(pos - 1) != ' ') {
									break;
								}
								pos--;
							} while(true);
							int trimmedWidth = 0;
							if(pos > wordStart) {
								trimmedWidth = stringWidth(font, text.substring(wordStart, pos));
							}
							lastWidth = trimmedWidth;
							break;
						}
					}
				}

				if(breakLine == 0) {
					segX = curX;
					lineEndX = curX += lastWidth;
					lineCommands[cmdCount++] = (short)wordStart;
					lineCommands[cmdCount++] = (short)(pos - wordStart);
					lineCommands[cmdCount++] = (short)segX;
					lineCommands[cmdCount++] = (short)lineY;
					lineCommands[cmdCount++] = (short)lastWidth;
					lineCommands[cmdCount++] = (short)fontHeight;
					if(breakAtSpace != 0) {
						breakLine = 1;
					}
					if(rowHeight < fontHeight) {
						rowHeight = fontHeight;
					}
				}
				break;

			case 19: // font tag
			case 25: // inline image
			case 27: // colour tag
			case 28: // block image
				int cmdStart = pos - 1;
				int value = 0;
				// The tag id is decimal digits ending in ':', so "12:" gives 12; the ':' must be
				// present.
				for(; text.charAt(pos) != ':'; pos++) {
					value = value * 10 + (text.charAt(pos) - 48);
				}

				pos++;
				if(charAt == 25 || charAt == 28) {
					int packed;
					// getInlineImageSize packs width in the upper 16 bits and height in the lower 16.
					int cmdWidth = (packed = getInlineImageSize(value)) >> 16 & 0xFFFF;
					int cmdHeight = packed & 0xFFFF;
					if(charAt == 28) { // block image
						// A block image may only start a line; anywhere else the line is broken
						// and the tag is read again from cmdStart.
						if(curX == 0) {
							switch(align) {
							case 0:
								segX = 0;
								// For a left image, the following lines start right of the image
								// until breakY.
								leftEdge = cmdWidth;
								curX = cmdWidth;
								break;

							case 1:
								segX = width - cmdWidth;
								baseRight = segX;
								rightEdge = segX;
								break;

							case 2:
								segX = (width - cmdWidth) / 2;
								rowHeight = cmdHeight;
								breakLine = 1;
								forceBreak = 1;
								// A centred image takes whole rows, so one extra line offset is
								// added per font height it spans; a 40 px image with a 16 px font
								// adds offsets at +16 and +32.
								for(int rowOffset = fontHeight; rowOffset < cmdHeight; rowOffset += fontHeight) {
									lineOffsets[lineCount] = (short)(lineY + rowOffset);
									lineCount++;
								}

								break;
							}
							lineStartX = curX;
							// Lines above breakY, 2 px below the image, keep the narrowed edges.
							breakY = lineY + cmdHeight + 2;
							inlineItems[animCount++] = (short)value;
							inlineItems[animCount++] = (short)segX;
							inlineItems[animCount++] = (short)lineY;
							inlineItems[animCount++] = (short)cmdHeight;
							animStart = animCount;
							animEnd = animCount;
						} else {
							breakLine = 1;
							forceBreak = 1;
							pos = cmdStart;
						}
					} else { // inline image
						segX = curX;
						// An inline image that overflows moves to the next line, unless it is
						// wider than the full width, in which case it is placed anyway.
						if((curX += cmdWidth) > rightEdge && width >= cmdWidth) {
							breakLine = 1;
							pos = cmdStart;
						} else {
							inlineItems[animCount++] = (short)value;
							inlineItems[animCount++] = (short)segX;
							inlineItems[animCount++] = (short)lineY;
							inlineItems[animCount++] = (short)cmdHeight;
							if(rowHeight < cmdHeight) {
								rowHeight = cmdHeight;
							}
							lineEndX = curX;
							if(pos == length) {
								breakLine = 1;
							}
						}
					}
				} else {
					if(charAt == 19) { // font tag
						// Font tags are stored as -(id+1) and colour tags as -(id+1+16383);
						// drawLines tells them apart by whether the decoded id is below 16383.
						lineCommands[cmdCount++] = (short)-(value + 1);
						font = value == 0 ? defaultFont : 1024;
						spaceWidth = stringWidth(font, " ");
						fontHeight = getTextHeight(font);
						if(curX == lineStartX) {
							rowHeight = fontHeight;
						}
					} else { // colour tag
						lineCommands[cmdCount++] = (short)-((value + 1) + 16383);
					}
				}
				break;

			case 20: // left
			case 21: // right
			case 22: // centre
				alignChange = 1;
				// Codes 20, 21 and 22 give align 0 (left), 1 (right) and 2 (centre).
				nextAlign = charAt - 20;
				if(centered && align == 1 && nextAlign == 0 && curX > lineStartX) {
					breakLine = 1;
				}
				if(align == 2 && nextAlign != 2 && curX > lineStartX) {
					breakLine = 1;
				}
				break;

			case 32: // space
				if(curX > lineStartX) {
					curX += spaceWidth;
				}
				for(; pos < length && text.charAt(pos) == ' '; pos++) {
					;
				}
				break;
			}
			if(pos == length) {
				breakLine = 1;
			}
			if(alignChange != 0 || breakLine != 0) {
				if(layoutWidth < curX) {
					layoutWidth = curX;
				}
				if(align != 0) {
					// Right alignment shifts the line by all the spare width, centring by half
					// rounded up; 7 px spare shifts 4.
					int shift = rightEdge - lineEndX;
					if(align == 2) {
						shift = (shift + 1) / 2;
					}
					// hAlignIdx steps six over a word and one over a tag, so it must stay on a
					// command boundary.
					while(hAlignIdx < cmdCount) {
						if(lineCommands[hAlignIdx] >= 0) {
							lineCommands[hAlignIdx + 2] += shift;
							hAlignIdx += 6;
						} else {
							hAlignIdx++;
						}
					}
					for(; animEnd < animCount; animEnd += 4) {
						inlineItems[animEnd + 1] += shift;
					}

					if(align == 1) {
						layoutWidth = rightEdge;
						curX = lineStartX;
						rightEdge = lineStartX + shift;
					} else if(nextAlign == 1) {
						curX = lineEndX;
					} else {
						curX = lineStartX;
						rightEdge -= lineEndX;
					}
				} else {
					hAlignIdx = cmdCount;
					animEnd = animCount;
				}
				lineStartX = curX;
				alignChange = 0;
				align = nextAlign;
			}
			if(breakLine != 0) {
				for(; vAlignIdx < cmdCount; vAlignIdx++) {
					if(lineCommands[vAlignIdx] >= 0) {
						// Each item is centred vertically in its row; a 14 px word in a 20 px row
						// moves down 3.
						lineCommands[vAlignIdx + 3] += (rowHeight - lineCommands[vAlignIdx + 5]) / 2;
						vAlignIdx += 5;
					}
				}

				for(; animStart < animCount; animStart += 4) {
					inlineItems[animStart + 2] += (rowHeight - inlineItems[animStart + 3]) / 2;
				}

				lineY += rowHeight;
				rowHeight = fontHeight;
				// Once below a block image, the full width comes back.
				if(lineY > breakY) {
					curX = 0;
					rightEdge = width;
					leftEdge = 0;
					baseRight = width;
				} else {
					curX = leftEdge;
					rightEdge = baseRight;
				}
				lineStartX = curX;
				lineEndX = curX;
				lineOffsets[lineCount] = (short)lineY;
				lineCount++;
			}
		}
		// Adds lines so the text height covers a block image that reaches past the last line.
		while(lineY <= breakY) {
			lineY += fontHeight;
			lineOffsets[lineCount] = (short)lineY;
			lineCount++;
		}
		layoutHeight = lineY;
		commandCount = cmdCount;
		inlineItemsLength = animCount;
		lineTotal = lineCount;
		// Walks back from the last line to the last start line from which the rest still fits in
		// maxHeight pixels of height; this bounds scrolling.
		while(lineCount > 1) {
			lineCount--;
			if(lineOffsets[lineTotal - 1] - lineOffsets[lineCount - 1] > maxHeight) {
				lineCount++;
				break;
			}
		}
		GameScreen.lineCount = lineCount;
		layoutDone = true;
		fullRedraw = false;
	}
	private static void drawLines(int font, int baseX, int baseY, int lineIdx) {
		if(!layoutDone) {
			return;
		}
		int color = graphics.getColor();
		int defaultFont = font;
		int cmdIndex = 0;
		short lineOffset = lineOffsets[lineIdx];
		// Tags above the view are still applied, so font and colour are right at the first visible
		// word.
		while(cmdIndex < commandCount) {
			if(lineCommands[cmdIndex] >= 0) {
				int relY;
				if((relY = lineCommands[cmdIndex + 3] - lineOffset) >= 0 && relY <= pageHeight - lineCommands[cmdIndex + 5]) {
					int drawY = relY + baseY;
					int drawX = baseX + lineCommands[cmdIndex + 2];
					short start = lineCommands[cmdIndex];
					drawString(font, boxText.substring(start, start + lineCommands[cmdIndex + 1]), drawX, drawY, 20);
				} else if(relY >= 0) {
					// Words are in y order, so the first word below the view ends the loop.
					break;
				}
				cmdIndex += 6;
				continue;
			}
			int colorCode;
			if((colorCode = -lineCommands[cmdIndex] - 1) < 16383) {
				// Font id 0 restores the caller's font; any other id selects font 1024.
				font = colorCode == 0 ? defaultFont : 1024;
			} else {
				colorCode -= 16383;
				int newColor;
				// Colour id 0 restores the colour in effect when drawing began, which is also set
				// again at the end.
				if(colorCode == 0) {
					newColor = color;
				} else
				switch(colorCode) {
				case 2:
					newColor = 8108741;
					break;

				case 3:
					newColor = 13925550;
					break;

				default:
					newColor = stackSize > 0 && peekStack(0) == 0 ? getFlag(228, viewerPage) == 0 ? 8421504 : 16771584 : 11329512;
					break;
				}
				graphics.setColor(newColor);
			}
			cmdIndex++;
		}
		for(int entry = 0; entry < inlineItemsLength; entry += 4) {
			int imageRelY;
			if((imageRelY = inlineItems[entry + 2] - lineOffset) < -inlineItems[entry + 3] || imageRelY >= pageHeight) {
				if(imageRelY >= 0) {
					break;
				}
			} else {
				int itemX = baseX + inlineItems[entry + 1];
				short itemType = inlineItems[entry];
				int entryY = imageRelY + baseY;
				int savedClipX = clipX;
				int savedClipY = clipY;
				int savedClipW = clipWidth;
				int savedClipH = clipHeight;
				// Each image item is clipped 3 px inside the box, and the previous clip is
				// restored afterwards.
				setClip(boxX + 3, boxY + 3, boxW - 6, boxH - 6);
				graphics.setColor(13925550);
				if(itemType == 10) {
					// The product is shifted right 14 bits, so the tick acts as a fraction of
					// 16384; 8192 × 100 >> 14 = 50.
					drawString(1024, formatNumber(getStepProgress(537919488) * score >> 14), itemX + valueWidth, entryY, 24);
				} else if(itemType == 11) {
					drawString(1024, formatNumber(getStepProgress(538968064) * bonus >> 14), itemX + valueWidth, entryY, 24);
				} else if(itemType == 13) {
					drawString(1024, formatNumber(getStepProgress(541065216) * (score + bonus) >> 14), itemX + valueWidth, entryY, 24);
				} else if(itemType == 1) {
					int progress = getStepProgress(537919488);
					int spawnCount = spawnIndex;
					int lostCount = customersLost;
					int textY = entryY;
					if(spawnCount > 0) {
						int total = progress * spawnCount >> 14;
						// Cells span at most 80% of the box width; boxW 200 gives 160.
						int spacing = (boxW << 3) / 10;
						int step = 0;
						if(spawnCount > 0) {
							// A cell is 24 px wide, and 54 when the row splits into two groups;
							// the step is capped at 12, so later cells overlap.
							int firstCell = 24;
							int restCount = spawnCount - 1;
							if(spawnCount > 1) {
								if(lostCount > 0 && lostCount < spawnCount) {
									firstCell = 54;
									restCount--;
								}
								if(restCount > 0) {
									step = min((spacing - firstCell) / restCount, 12);
								}
							}
							spacing = firstCell + restCount * step;
						}
						// Pass 0 draws entries whose bit in lostMask is clear and pass 1 those
						// whose bit is set, as a right-hand group framed by tileImage. total counts
						// down across both passes, so only the first total entries are drawn.
						for(int pass = 0; pass < 2; pass++) {
							int x0 = boxX + (boxW - spacing >> 1);
							if(pass == 1) {
								if(lostCount == 0) {
									continue;
								}
								x0 += spacing - 24 - (lostCount - 1) * step;
							}
							int x = x0;
							int rowY = entryY + 17;
							for(int idx = 0; idx < spawnCount; idx++) {
								int bitSet = 0;
								if((lostMask & 1 << idx) != 0) {
									bitSet = 1;
								}
								if((pass != 0 || bitSet != 0) && (pass != 1 || bitSet == 0)) {
									continue;
								}
								if(total-- > 0) {
									short icon = -1;
									byte typeByte = spawnSchedule[idx];
									int attrIdx;
									if((attrIdx = findAttribute(customerKinds[typeByte * 19], 22)) != -1) {
										icon = attributeValues[attrIdx + 1];
									}
									if(icon != -1) {
										drawImage(icon, x, rowY, 6, 0);
									}
								}
								x += step;
							}

							if(pass == 1) {
								tileImage(4, x0, entryY, x - step + 24 - x0, 34);
							}
						}

						textY = entryY + 34;
					}
					// The shown count never exceeds spawnIndex less customersLost.
					int shown = min(progress * spawnIndex >> 14, spawnIndex - customersLost);
					String params[] = {
					new StringBuffer().append(shown).toString(), new StringBuffer().append(spawnIndex).toString()
					};
					drawString(1024, replacePlaceholders(labels[64], params), itemX, textY, 20);
				} else if(itemType == 20) {
					drawString(1024, formatNumber(stageResults[0]), itemX + valueWidth, entryY, 24);
				} else if(itemType == 21) {
					drawString(1024, formatNumber(score + bonus), itemX + valueWidth, entryY, 24);
				} else if(itemType == 22) {
					drawString(1024, formatNumber(stageResults[1]), itemX + valueWidth, entryY, 24);
				} else if(itemType == 50) {
					drawString(1024, formatNumber(getWord(campaign, selectedLevel, 0)), itemX + valueWidth, entryY, 24);
				} else if(itemType == 91) {
					int slot;
					int ix;
					int iy;
					if((slot = getSlotSprite(GameScreen.itemType)) != -1) {
						int boxSize = getBoxSize(slot);
						int frameOffset = getFrameOffset(slot);
						ix = itemX - (frameOffset >> 16) + (boxSize >> 16 >> 1);
						int ty = entryY - (short)frameOffset + (short)boxSize;
						short offset = 0;
						if(GameScreen.itemType == 7) {
							offset = (short)frameOffset;
						}
						iy = ty + offset;
					} else {
						ix = itemX;
						iy = entryY + 84;
					}
					drawSlot(ix, iy, GameScreen.itemType, itemLevel, 1);
				} else if(itemType == 90) {
					int cellWidth = imageWidth(29);
					// As many cells as fit in 80% of the box width, centred on itemX.
					int cellCount = (boxW << 3) / 10 / cellWidth;
					int cellX = itemX - cellCount * cellWidth / 2;
					for(int j = 0; j < cellCount; j++) {
						drawImage(29, cellX, entryY, 20, 0);
						cellX += cellWidth;
					}

				} else if(itemType == 3) {
					drawString(1024, formatTime(elapsedSeconds, true), itemX + valueWidth, entryY, 24);
				} else if(itemType == 4) {
					drawString(1024, (new StringBuffer()).append(customersPaid).toString(), itemX + valueWidth, entryY, 24);
				} else if(itemType == 5) {
					drawString(1024, formatTime(getIntAt(258), true), itemX + valueWidth, entryY, 24);
				} else if(itemType == 6) {
					graphics.setColor(13925550);
					String text = dialogText;
					drawString(1024, text, SCREEN_CENTER_X, entryY, 17);
					if(cursorVisible) {
						graphics.setColor(11329512);
						drawString(1024, "_", SCREEN_CENTER_X + stringWidth(1024, text) / 2, entryY, 20);
					}
				}
				setClip(savedClipX, savedClipY, savedClipW, savedClipH);
			}
		}

		graphics.setColor(color);
	}
	private static void layoutText(int style, String text, int windowX, int windowY, int windowWidth, int windowHeight, int hPad, int vPad, int justify, boolean remember) {
		// The inner area is the window less padding on both sides; the text gets 2 px less than
		// the inner width.
		int innerH = windowHeight - (vPad << 1);
		int innerW = windowWidth - (hPad << 1);
		setText(-1, style, text, innerW - 2, innerH, remember, true);
		if((linesPerPage = innerH / getTextHeight(style)) < 1) {
			linesPerPage = 1;
		}
		pageCount = 1;
		// Counts pages: a new page starts at the previous line whenever a line ends a full view
		// height past the current page start. topLine is only scratch here and is reset below.
		for(int lineIdx = 1; lineIdx < lineTotal; lineIdx++) {
			if(lineOffsets[lineIdx] - lineOffsets[topLine] >= pageHeight) {
				topLine = lineIdx - 1;
				pageCount++;
			}
		}

		// Last page index that handleNavKey allows.
		maxTopLine = lineCount - 1;
		boxX = windowX + hPad;
		boxY = windowY + vPad;
		boxW = windowWidth - (hPad << 1);
		boxH = windowHeight - (vPad << 1);
		textLeft = boxX;
		textTop = boxY;
		int textH;
		// Text shorter than the box is centred vertically.
		if((textH = layoutHeight) < boxH) {
			textTop += boxH - textH >> 1;
		}
		// Bits 4 and 8 fit the box height to single-page text (both: centred, 4: bottom, 8: top).
		// Bits 1 and 2 trim the spare width beside the widest line (both: all of it, centred; 1:
		// half, keeping the right edge; 2: half, keeping the left edge).
		if(justify != 0) {
			if(pageCount == 1) {
				int spareH = windowHeight - (vPad << 1) - textH;
				if((justify & 4) != 0 && (justify & 8) != 0) {
					boxY += spareH >> 1;
					boxH -= spareH;
				} else if((justify & 4) != 0) {
					boxY = textTop = boxY + boxH - textH;
					boxH = textH;
				} else if((justify & 8) != 0) {
					textTop = boxY;
					boxH = textH;
				}
			}
			int spareW = windowWidth - (hPad << 1) - layoutWidth;
			if((justify & 1) != 0 && (justify & 2) != 0) {
				boxX += spareW >> 1;
				boxW -= spareW;
			} else if((justify & 1) != 0) {
				boxX += spareW >> 1;
				boxW -= spareW >> 1;
			} else if((justify & 2) != 0) {
				boxW -= spareW >> 1;
			}
		}
		// Padding is added back, so the box fields describe the outer frame.
		boxX -= hPad;
		boxY -= vPad;
		boxW += hPad << 1;
		boxH += vPad << 1;
		boxFont = style;
		topLine = 0;
		// A copy of the geometry is kept for remember layouts.
		if(remember) {
			savedBoxX = boxX;
			savedBoxY = boxY;
			savedBoxW = boxW;
			savedBoxH = boxH;
			savedTextLeft = textLeft;
			savedTextTop = textTop;
		}
	}
	private static boolean handleNavKey(int key) {
		// Key 2 moves forward and key 4 back; false means the move was clamped at the last or
		// first page; any other key returns true.
		if(key == 2 && ++topLine > maxTopLine) {
			topLine = maxTopLine;
			return false;
		}
		if(key == 4 && --topLine < 0) {
			topLine = 0;
			return false;
		} else {
			return true;
		}
	}
	private static void moveTo(int newX, int newY) {
		// Moves the text origin and shifts the box by the same amount so they stay aligned.
		int dx = newX - textLeft;
		int dy = newY - textTop;
		textLeft = newX;
		textTop = newY;
		boxX += dx;
		boxY += dy;
	}
	private static String runDialog(String title, String initialText, int width, int height) {
		// Runs a blocking input loop on the calling thread until entryDone is set or gameThread is
		// cleared, then returns the edited text. inGame is cleared for the loop and restored
		// after.
		dialogKeyLabel = 29;
		charTable = readChunk(0, 0, 51, null);
		charOffsets = readChunk(0, 51, 11, null);
		maxTextLength = 8;
		if(initialText == null) {
			dialogText = "";
		} else {
			dialogText = initialText;
		}
		charCycleIndex = 0;
		dialogActive = true;
		entryDone = false;
		lastDigit = -1;
		lastTapTime = tick;
		boolean wasInGame = inGame;
		inGame = false;
		resetKeys();
		needsRepaint = true;
		while(!entryDone && gameThread != null) {
			// While suspended is set, the loop idles in 100 ms sleeps but still exits if gameThread is
			// cleared.
			while(suspended) {
				try {
					Thread.sleep(100L);
				}
				catch(Exception ignored) { }
				if(gameThread == null) {
					break;
				}
			}
			updateTimer();
			processKeys();
			if(gameThread == null) {
				break;
			}
			instance.requestRepaint();
			// Yields until frameReady is set and inputQueued stays clear through a yield.
			do {
				inputQueued = false;
				try {
					Thread.yield();
				}
				catch(Exception ignored) { }
			} while(!frameReady || inputQueued);
			// needsRepaint holds only for the first pass.
			needsRepaint = false;
		}
		// The tables loaded for the dialog are released on exit.
		charTable = null;
		charOffsets = null;
		dialogActive = false;
		inGame = wasInGame;
		return dialogText;
	}

    /**
     * Entries font and font + 1 of bitmapFontMetrics bound this font's character list. Chars are
     * compared against signed bytes, so only codes 0..127 can match, and an unknown char maps to
     * index 0.
     */
    private static int glyphIndex(int font, char ch) {
        for (int i = 0; i < bitmapFontMetrics[3 + (font + 1 - 3)] - bitmapFontMetrics[3 + (font - 3)]; i++) {
            if (bitmapFontMetrics[4 + (bitmapFontMetrics[3 + (font - 3)] + i)] == ch) return i;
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

            if ((frame = bitmapFontMetrics[9 + (bitmapFontMetrics[8 + (font - 3)] + (glyph = glyphIndex(font, text.charAt(i))))]) > 0)
                drawImage(frame - 1, x + bitmapFontMetrics[2 + (bitmapFontMetrics[1 + (font - 3)] + glyph)],
                        y + bitmapFontMetrics[3 + (bitmapFontMetrics[2 + (font - 3)] + glyph)], 20, 0);

            x += bitmapFontMetrics[1 + (bitmapFontMetrics[font - 3] + glyph)];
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
        if (x >= FRAME_W || x + w < 0) return;
        if (y >= FRAME_H || y + h < 0) return;
        if (w < 0 || h < 0) return;

        int bandStep = (h << 8) / density;
        int bandHeight = (bandStep >> 8) + 1;

        int red = (colorStart >> 16) & 0xFF;
        int green = (colorStart >> 8) & 0xFF;
        int blue = colorStart & 0xFF;

        int redDiff = ((((colorEnd >> 16) & 0xFF) - red) << 8) / density;
        int greenDiff = ((((colorEnd >> 8) & 0xFF) - green) << 8) / density;
        int blueDiff = (((colorEnd & 0xFF) - blue) << 8) / density;

        int redGrad = red << 8;
        int greenGrad = green << 8;
        int blueGrad = blue << 8;

        for (int j = y << 8; j < ((h + y) << 8); j += bandStep) {
            if (j >> 8 >= FRAME_H) return;

            // redGrad holds red << 8, so shifting it 8 more puts the whole part in bits 16..23.
            // Green is already in place and blue is shifted down.
            graphics.setColor(((redGrad << 8) & 0xFF0000) | (greenGrad & 0xFF00) | ((blueGrad >> 8) & 0xFF));
            graphics.fillRect(x, j >> 8, w, bandHeight);

            redGrad += redDiff;
            greenGrad += greenDiff;
            blueGrad += blueDiff;
        }
    }
    /**
     * Splits text into groups of three from the right, so "1234567" with "," gives "1,234,567". An
     * empty string gives "".
     */
    private static String groupThousands(String text, String separator) {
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
        return buffer.toString();
    }
    /**
     * Tiles frame over the rect under a temporary clip, then restores the previous clip. The frame
     * must be at least 1 pixel wide and tall or the loops never end.
     */
    private static void tileImage(int frame, int x, int y, int w, int h) {
        int tileW;
        int tileH;
        int oldLeft = clipX;
        int oldTop = clipY;
        int oldWidth = clipWidth;
        int oldHeight = clipHeight;

        setClip(x, y, w, h);
        tileW = imageWidth(frame);
        tileH = imageHeight(frame);
        int right = x + w, bottom = y + h;

        for (int iy = y; iy < bottom; iy += tileH) {
            for (int ix = x; ix < right; ix += tileW) {
                drawImage(frame, ix, iy, 20, 0);
            }
        }

        setClip(oldLeft, oldTop, oldWidth, oldHeight);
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
     * rect and limit are {x, y, width, height} boxes, max holds the size limit per axis, and each
     * axis is handled on its own. With no limit, a box only grows to max around its centre: pos 10
     * and size 20 with max 40 become pos 0 and size 40.
     */
    private static void clampScrollRange(int[] rect, int[] limit, int[] max, int time) {
        int i;

        for (i = 0; i < 2; i++) {
            if (limit == null) {
                if (rect[2 + i] < max[i]) {
                    final int maxSize = max[i], size = rect[2 + i];

                    rect[i] += (size - maxSize) >> 1;
                    rect[2 + i] = maxSize;
                }
            } else {
                // An empty box is first centred on the limit box. A box already at max size is
                // left as it is.
                if (rect[2 + i] == 0) {
                    rect[i] = limit[i] + (limit[2 + i] >> 1);
                } else if (rect[2 + i] >= max[i]) {
                    continue;
                }

                int objSize = rect[2 + i], objPos = rect[i], boxPos = limit[i], boxSize = limit[2 + i];
                int x1, x2;
                int maxSize = max[i];
                int mergedSize;

                x1 = min(objPos, boxPos);
                x2 = max(objPos + objSize, boxPos + boxSize);
                mergedSize = x2 - x1;

                // The union is larger than max, so the box shrinks to max around its old centre
                // and then slides back inside the union.
                if (mergedSize > maxSize) {
                    rect[i] += (objSize - maxSize) >> 1;
                    rect[2 + i] = maxSize;

                    if (x1 > rect[i]) {
                        rect[i] = x1;
                    } else if (x2 < rect[i] + maxSize) {
                        rect[i] = x2 - maxSize;
                    }
                } else {
                    rect[i] = x1;
                    rect[2 + i] = mergedSize;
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
        int remainder;

        if ((remainder = x % y) < 0) return remainder + y;
        return remainder;
    }
    /**
     * Zero and negative bounds are returned unchanged.
     */
    private static int randomBelow(int value) {
        if (value <= 0) return value;
        return nextRandom() % value;
    }
    /**
     * From lo up to, not including, hi; hi itself when hi <= lo.
     */
    private static int randomBetween(int lo, int hi) {
        return lo + randomBelow(hi - lo);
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
        int i, j, pivot, tmp;

        while (l < r) {
            pivot = values[l];
            j = r;
            i = l + 1;

            while (true) {
                while (i <= r && values[i] <= pivot) i++;
                while (j > l && values[j] > pivot) j--;
                if (i >= j) break;

                tmp = values[i];
                values[i] = values[j];
                values[j] = tmp;
            }

            values[l] = values[j];
            values[j] = pivot;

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

        stateTime = 0;

        clearSoftKeys();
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

        stateTime = 0;

        clearSoftKeys();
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

        stateTime = 0;
        clearSoftKeys();
        selectScreen(prev, true);

        return prev;
    }
    private static int peekStack(int unused) {
        if (stackSize <= 0) return -1;
        return screenStack[stackSize - 1];
    }
    /**
     * Each event fires once, when the previous value was below its threshold and the current one
     * has reached it. distanceEvents holds pairs {distance, kind | value << 8}, and timeEvents
     * holds triples {time, kind, value}.
     */
    private static void updateLevelEvents(int dt) {
        int distance;
        int ticks;
        elapsedSeconds = phaseElapsed / 1000;

        // easedValues[3] carries 14 fractional bits.
        distance = easedValues[3] >> 14;
        ticks = customersPaid;

        if ((distance != lastDistance) || (ticks != lastEventTime)) {
            for (int i = 0; i < distanceEvents.length; i += 2) {
                if ((lastDistance < distanceEvents[i]) && (distance >= distanceEvents[i]))
                    triggerEvent(distanceEvents[i + 1] & 0xFF, distanceEvents[i + 1] >> 8);
            }

            for (int i = 0; i < timeEvents.length; i += 3) {
                if ((lastEventTime < timeEvents[i]) && (ticks >= timeEvents[i]))
                    triggerEvent(timeEvents[i + 1], timeEvents[i + 2]);
            }

            // parameters 19..23 are interpolated between their time keyframes
            for (int param = 19; param < 24; param++) {
                int prevKey, nextKey;
                int value;
                prevKey = nextKey = -1;

                // Finds the last keyframe at or before ticks and the first one after it, which
                // relies on timeEvents being in time order. Keyframes 10 -> 4 and 20 -> 8 at tick
                // 15 give 4 + 4 * 5 / 10 = 6. With no earlier keyframe the value is 0.
                for (int k = 0; k < timeEvents.length; k += 3) {
                    if (timeEvents[k + 1] == param) {
                        if (timeEvents[k] <= ticks) {
                            prevKey = k;
                        } else if (timeEvents[k] > ticks) {
                            nextKey = k;
                            break;
                        }
                    }
                }

                if (prevKey == -1) value = 0;
                else if ((nextKey != -1) && (timeEvents[prevKey] != ticks)) {
                    value = timeEvents[prevKey + 2]
                            + (timeEvents[nextKey + 2] - timeEvents[prevKey + 2]) * (ticks - timeEvents[prevKey])
                            / (timeEvents[nextKey] - timeEvents[prevKey]);
                } else value = timeEvents[prevKey + 2];

                challengeParams[param] = value;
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

            for (int slot = 0; slot < 15; slot++)
                pendingCards[slot] = pendingCards[slot + 1];
            pendingCards[15] = 0;

            if (card > 0) {
                // cardTable holds 6 ints per card, and cards are numbered from 1.
                if (cardTable[6 * (card - 1) + 5] == 100)
                    cardTable[6 * (card - 1) + 5] = 0;

                int type;
                if ((type = cardTable[6 * (card - 1)]) >= 9 && type <= 12) {
                    freeLinksOfType(type + 24 - 9);
                }

                refreshPlacements();
                scanCommandSlots();
                eventCooldown = 800;
            }
        }

        // challengeParams[23] is the spawn interval in seconds. Bit 8 or 9 selects a vertical spawn.
        if ((phaseElapsed - lastSpawnTime) / 1000 >= challengeParams[23] && findBestSlot(1) == 0
                && findFreePair(26, candidateSlots)) {
            boolean isVertical = false;
            if ((1 << getBitIndex()) == 256 || (1 << getBitIndex()) == 512) isVertical = true;

            spawnCustomer(candidateSlots[0], isVertical, false, 0);

            lastSpawnTime = phaseElapsed;
        }
    }
    /**
     * Kinds 0..5 top up card type kind + 1 to value copies. Kinds 6..9 add types 9..12, and 10 and
     * 11 add types 7 and 8. Kind 15 does nothing, 16 raises the difficulty level, and 17 and 18
     * store value into challengeParams.
     */
    private static boolean triggerEvent(int kind, int value) {
        int cardType;
        boolean result;
        int count;

        cardType = -1;
        result = false;
        count = 1;
        int last = 0;

        if ((0 <= kind) && (kind <= 5)) {
            int type = kind + 1;
            count = value - countSlotsOfType(type);

            if (count > 0) cardType = type;
        } else if ((6 <= kind) && (kind <= 9)) {
            cardType = kind + 9 - 6;
        } else if (kind == 10) {
            cardType = 7;
        } else if (kind == 11) {
            cardType = 8;
        } else if (kind != 15) {
            if (kind == 16) {
                difficultyLevel++;
                getSpeedLevel();
                applySpeedLevel();
                last = -1;
            } else if (kind == 17) {
                challengeParams[kind] = value;
                pickBitIndex();
            } else if (kind == 18) {
                challengeParams[kind] = value;
            }
        }

        if (cardType != -1) {
            while (--count >= 0) {
                int entry = 0;
                int card = 0;

                // reuse a reserved entry of this type, if there is one
                while (entry < 270) {
                    if ((cardTable[entry] == 0) && (cardTable[entry + 3] == -1)
                            && ((cardTable[entry + 5] >> 16) == cardType)) {
                        cardTable[entry] = cardType;
                        cardTable[entry + 3] = (short) (cardTable[entry + 5]);
                        cardTable[entry + 5] = 0;

                        card = entry / 6 + 1;
                        break;
                    }
                    entry += 6;
                }

                if (cardType == 8) bombCount++;

                if (card > 0) {
                    cardTable[(card - 1) * 6 + 3] = 1;

                    if ((roundState >= 2) && (roundState < 5)) cardTable[(card - 1) * 6 + 5] = 100;

                    last = card;
                    result = true;
                } else if ((card = findBestSlot(cardType)) > 0) {
                    cardTable[(card - 1) * 6 + 3]++;

                    last = card;
                    result = true;
                }
            }

            scanCommandSlots();
        }

        // On these difficulty levels the last card touched is queued for updateLevelEvents. Kind 16
        // queues -1, which is later popped without effect.
        if ((roundState >= 2) && (roundState < 5) && (last != 0)) {
            for (int i = 0; i < pendingCards.length; i++) {
                if (pendingCards[i] == 0) {
                    pendingCards[i] = (byte) last;
                    break;
                }
            }
        }

        return result;
    }
    private static int getBitIndex() {
        if (spawnKind < 0) pickBitIndex();
        return spawnKind;
    }
    /**
     * Bit 8 is followed by bit 9. Otherwise a random set bit of challengeParams[17] is chosen, and a
     * zero mask gives -1 so the loop below cannot spin forever. Picking a bit restarts the spawn
     * timer.
     */
    private static void pickBitIndex() {
        int bit;

        if ((spawnKind >= 0) && (((1 << spawnKind) == 256) || ((1 << spawnKind) == 512))) {
            if ((bit = highestSetBit(512)) != spawnKind) {
                spawnKind = bit;
                return;
            }
        }

        if (challengeParams[17] == 0) spawnKind = -1;
        else {
            do {
                bit = randomBelow(32);
            } while ((challengeParams[17] & (1 << bit)) == 0);

            spawnKind = bit;
        }

        lastSpawnTime = phaseElapsed;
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
        for (int i = 3; i <= 4; i++) options[i] = 0;
        options[4] = 1;

        if (saveData != null)
            clearBytes(saveData, 0);
        else
            saveData = new byte[281];

        setCell(0, 0, 1);
        setCell(1, 0, 1);

        saveData[222] = 1;
        saveData[223] = 1;

        // campaign is stored at 278 and flushed before the records are reset.
        if (saveData[279] > 0) {
            saveData[278] = (byte) campaign;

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

        for (int col = 0; col < 25; col++) {
            sum += getWord(row, col, 0);
        }

        return sum;
    }
    /**
     * The byte lives at offset + campaign.
     */
    private static int getByteAt(int offset) {
        return (saveData[offset + campaign]);
    }
    private static void setByteAt(int offset, int v) {
        saveData[offset + campaign] = (byte) v;
        saveDirty = true;
    }
    /**
     * Reads a big-endian int, so bytes 0, 0, 1, 2 give 258.
     */
    private static int getIntAt(int offset) {
        int pos;

        // offsets below 230 are per profile slot
        pos = (offset >= 230 ? offset : offset + (campaign << 2));

        return (((saveData[pos] & 0xFF) << 24) + ((saveData[pos + 1] & 0xFF) << 16)
                + ((saveData[pos + 2] & 0xFF) << 8) + (saveData[pos + 3] & 0xFF));
    }
    private static void setIntAt(int offset, int v) {
        int pos;

        pos = (offset >= 230 ? offset : offset + (campaign << 2));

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

	private static void drawRleSprite(byte[] buffer, int index, int anchorX, int anchorY, int anchorBits, boolean skip)
	{
		// The buffer starts with 2-byte big-endian offsets; a sprite spans from its offset to the
		// next, so the table needs an entry past the last sprite.
		int pos = 65535 & (buffer[index << 1] & 255) << 8 | buffer[(index << 1) + 1] & 255;
		int next = 65535 & (buffer[(1 + index) << 1] & 255) << 8 | buffer[((1 + index) << 1) + 1] & 255;
		// Each sprite begins with a 16-bit width and height.
		int width = buffer[pos] << 8 & 65280 | buffer[pos + 1] & 255;
		int height = buffer[2 + pos] << 8 & 65280 | buffer[pos + 3] & 255;
		boolean transparent = true;

		// Masks match the Graphics anchor bits: 1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM; LEFT and
		// TOP leave the anchor unchanged.
		if (1 == (anchorBits & 13))
		{
			anchorX -= width / 2;
		}
		else if (8 == (anchorBits & 13))
		{
			anchorX -= width;
		}

		if (2 == (anchorBits & 50))
		{
			anchorY -= height / 2;
		}
		else if (32 == (anchorBits & 50))
		{
			anchorY -= height;
		}

		pos += 4;
		int col = 0;

		// runs alternate between transparent and drawn, starting with transparent
		while (pos < next)
		{
			int run = buffer[pos] & 255;
			pos++;

			// 255 escapes to a 16-bit run length in the next two bytes.
			if (255 == run)
			{
				run = buffer[pos] << 8 & 65280 | buffer[pos + 1] & 255;
				pos += 2;
			}

			while (run > 0)
			{
				// Runs wrap across rows: a run is cut at the row end and continues on the next
				// line.
				final int stepLen = min(run, width - col);

				if (false == transparent)
				{
					drawHLine(anchorX + col, anchorY, anchorX + col + stepLen);
				}

				run -= stepLen;
				col += stepLen;

				if (col >= width)
				{
					col = 0;
					anchorY++;
				}
			}

			transparent = !transparent;
		}
	}
	private static void initEasedValues()
	{
		int row = 0;

		for (int i = 0; i < 21; i += 3)
		{
			int rate = 512;
			int limit = 2048;

			// The second group gets twice the rate and limit.
			if (row == 1)
			{
				rate = 1024;
				limit = 4096;
			}

			row++;

			// Packs rate in the high half and limit in the low half; updateSprites reads the limit
			// back as a signed short, so it must stay below 32768.
			easedValues[i + 2] = rate << 16 & ~0xffff | limit & 65535;
			easedValues[i + 1] = 0;
		}

		// 16384 is 1.0 in the 14-bit fixed point used here; only group 0 gets a nonzero target.
		easedValues[1] = 4096 * 4;

		// Forcing snaps every current value to its target, so nothing animates out of the initial
		// state.
		updateSprites(true);
	}
	private static void updateSprites(boolean force)
	{
		for (int i = 0; i < 21; i += 3)
		{
			if (force)
			{
				easedValues[i] = easedValues[1 + i];
			}
			else
			{
				easedValues[i] = stepToward(easedValues[i], easedValues[1 + i], easedValues[2 + i] >> 16, (short) easedValues[2 + i]);
			}
		}

		if (!force && 0 < stackSize)
		{
			final int topScreen = peekStack(0);

			if (4 == puzzleType)
			{
				if (23 == topScreen || 24 == topScreen)
				{
					for (int i = 0; i < 10; i++)
					{
						puzzleData[i + 36] = stepToward(puzzleData[i + 36], puzzleData[i + 46], 4096, 8192);
					}

					for (int i = 0; i < 2; i++)
					{
						puzzleData[i + 22] = stepToward(puzzleData[i + 22], puzzleData[i + 24], 4096, 8192);
					}
				}
			}
			else if (5 == puzzleType)
			{
				// sliderTarget is in whole units; << 14 brings it to the fixed-point scale of
				// sliderPosition.
				final int distance = (sliderTarget << 14) - sliderPosition;

				sliderPosition = stepToward(sliderPosition, sliderTarget << 14, abs(distance) < 16384 ? 0 : 2048, 2048);
			}
			else if (6 == puzzleType && puzzleActive)
			{
				for (int i = 0; i < 2; i++)
				{
					puzzleData[i + 31] = stepToward(puzzleData[i + 31], puzzleData[i + 33], 0 == i ? 8192 : 2048, 8192);
				}
			}

			if (21 == topScreen)
			{
				for (int i = 0; i < 8; i++)
				{
					puzzleData[i] = stepToward(puzzleData[i], puzzleData[i + 8], 2048, 8192);
				}
			}

			if (null != anchor)
			{
				moveTowardPoint(anchorScaled, cameraPos[0], cameraPos[1], 1092, 30720);

				anchor[0] = anchorScaled[0] >> 14;
				anchor[1] = anchorScaled[1] >> 14;
			}

			if (flags[1])
			{
				final int cellOffset = getCellOffset(cursorX, cursorY);

				moveTowardPoint(cursorPixelPos, cellOffset >> 16, (short) cellOffset, 1638, 61440);
			}

			if (2 <= roundState && 5 >= roundState)
			{
				// 1645 is 35 units of 47 ints.
				for (int i = 0; i < 1645; i += 47)
				{
					if (0 != unitTable[i] && 1 == unitTable[i + 1] && (unitTable[i + 6] != unitTable[i + 8] || unitTable[i + 7] != unitTable[i + 9]))
					{
						int dx = unitTable[i + 8] - unitTable[i + 6];
						int dy = unitTable[i + 9] - unitTable[i + 7];

						int absDx = abs(dx);
						int absDy = abs(dy);

						int speedFactor;

						// Once the step factor reaches 16384 the unit is close enough and snaps to
						// its target.
						if (absDx <= 0 && absDy <= 0 || (speedFactor = 8192 + divFixed(8192, absDx > absDy ? absDx : absDy)) >= 16384)
						{
							unitTable[i + 6] = unitTable[i + 8];
							unitTable[i + 7] = unitTable[i + 9];
						}
						else
						{
							unitTable[i + 6] += mulFixed(speedFactor, dx);
							unitTable[i + 7] += mulFixed(speedFactor, dy);
						}

						unitTable[i + 5] = positionDepth(unitTable[i + 6], unitTable[i + 7]);

						if (unitTable[i + 6] == unitTable[i + 8] && unitTable[i + 7] == unitTable[i + 9] && -1 == unitTable[i + 16])
						{
							setUnitState(1 + i / 47, 3);// move complete
						}

						// Stays set while any unit is still moving.
						unitsChanged = true;
					}
				}
			}
		}
	}
	private static void resetLinks()
	{
		elapsedMillis = 0L;
		timelineClock = 0;
		fillInts(linkBuffer, 0);
		freeLinkHead = 0;

		// chain every node into the free list
		for (int i = 0; i < 400; i += 8)
		{
			// Each node chains to the next by offset in slot 7; the last, at 392, ends the free
			// list with -1.
			linkBuffer[i + 7] = i == 392 ? -1 : i + 8;
		}

		activeLinkHead = -1;
	}
	private static int allocLink(int type, int order)
	{
		// A non-positive order is replaced by randomBetween(0, 33).
		if (order <= 0)
		{
			order = randomBetween(0, 33);
		}

		int node;

		if ((node = freeLinkHead) != -1)
		{
			for (int i = 0; i < 7; i++)
			{
				linkBuffer[node + i] = 0;
			}

			freeLinkHead = linkBuffer[node + 7];
			linkBuffer[node] = type;
			linkBuffer[node + 6] = order;
			insertLink(node);
		}

		// With no free node, -1 >> 3 gives handle 0.
		return (node >> 3) + 1;
	}
	private static void freeLink(int handle)
	{
		// Shift binds looser than minus, so this is (handle - 1) * 8, the node's offset; handles
		// are 1-based node numbers.
		int node = handle - 1 << 3;

		removeLink(node);
		linkBuffer[node] = 0;
		linkBuffer[node + 7] = freeLinkHead;
		freeLinkHead = node;
	}
	// inserts the node into the active list, kept sorted by order
	private static void insertLink(int node)
	{
		int order = linkBuffer[node + 6];

		// Equal orders go after existing ones, so links of one order draw in insertion order.
		if (activeLinkHead != -1 && order >= linkBuffer[activeLinkHead + 6])
		{
			int prev = activeLinkHead;
			int next = linkBuffer[prev + 7];

			while (next != -1 && linkBuffer[next + 6] <= order)
			{
				prev = next;

				if ((next = linkBuffer[prev + 7]) == -1)
				{
					break;
				}
			}

			linkBuffer[prev + 7] = node;
			linkBuffer[node + 7] = next;
			return;
		}

		linkBuffer[node + 7] = activeLinkHead;
		activeLinkHead = node;
	}
	private static void removeLink(int node)
	{
		if (node == activeLinkHead)
		{
			activeLinkHead = linkBuffer[node + 7];
			return;
		}

		int prev = activeLinkHead;

		for (int next = linkBuffer[prev + 7]; next != -1; next = linkBuffer[prev + 7])
		{
			if (next == node)
			{
				linkBuffer[prev + 7] = linkBuffer[node + 7];
				return;
			}

			prev = next;
		}
	}
	private static void setLinkOrder(int handle, int order)
	{
		int node = handle - 1 << 3;

		// Remove and reinsert so the active list stays sorted by order.
		removeLink(node);
		linkBuffer[node + 6] = order;
		insertLink(node);
	}
	private static int findLink(int type)
	{
		// Scans the array, not the active list, so the lowest slot wins; 0 means none found.
		for (int i = 0; i < 400; i += 8)
		{
			// >>> keeps the 8-bit type unsigned.
			if (linkBuffer[i] >>> 24 == type)
			{
				return i / 8 + 1;
			}
		}

		return 0;
	}
	private static void freeLinksOfType(int type)
	{
		// freeLink edits only list links and slot 0, so the array scan stays valid.
		for (int i = 0; i < 400; i += 8)
		{
			if (linkBuffer[i] >>> 24 == type)
			{
				freeLink(i / 8 + 1);
			}
		}
	}
	private static int addDelayedLink(int type, int delay, int duration, boolean flag)
	{
		int handle;

		// The flags are 1 | 8: a timed link with a completion step and no drawing.
		if ((handle = allocLink(1 | 8, 0)) > 0)
		{
			// Slot 1 packs start and duration in 16 ms ticks: start in the low 18 bits, duration
			// from bit 18 up. With elapsedMillis 0, delay 800 and duration 480 this stores start
			// 50 and duration 30. Start must stay under 2^18 ticks or it runs into the duration
			// bits.
			linkBuffer[(handle - 1 << 3) + 1] = (int) (elapsedMillis + delay >> 4) | duration >> 4 << 18;
		}

		if (handle > 0)
		{
			// The type goes into the top byte only after allocation succeeds.
			linkBuffer[handle - 1 << 3] |= type << 24;
		}

		return handle;
	}
	private static int getLinkProgress(int type)
	{
		int handle;

		if ((handle = findLink(type)) > 0)
		{
			// Progress runs 0..16384 with 16384 as complete; 0 when no link of this type exists.
			return linkBuffer[(handle - 1 << 3) + 2];
		}

		return 0;
	}
	private static void updateLinks(int type)
	{
		for (int i = 0; i < 400; i += 8)
		{
			// Free nodes have slot 0 cleared and 0x20 freezes a link, so both are skipped; type 0
			// below means every type.
			if (linkBuffer[i] != 0 && (linkBuffer[i] & 0x20) == 0)
			{
				int linkType = linkBuffer[i] >>> 24;

				if (type == 0 || type == linkType)
				{
					int start = linkBuffer[i + 1] & 0x3ffff;
					int duration = linkBuffer[i + 1] >> 18 & 0x3fff;
					int repeats = linkBuffer[i] >> 16 & 0xff;

					if (timelineClock >= start)
					{
						// A zero duration always lands here, so the divisions below never see
						// zero.
						if (timelineClock >= start + duration)
						{
							// Without 0x100 a finished link runs its completion and is freed; with
							// it the link stays, held at full progress 16384.
							if ((linkBuffer[i] & 0x100) == 0)
							{
								if ((linkBuffer[i] & 1) != 0)
								{
									int handle = i / 8 + 1;
									int finishedType;

									// Type 1 adds to the score, from item 7 in score mode 1; type
									// 32 clears an actor slot.
									if ((finishedType = linkBuffer[handle - 1 << 3] >>> 24) == 1)
									{
										if (gameMode == 1)
										{
											int item;

											if ((item = findBestSlot(7)) > 0)
											{
												ammoCount += cardTable[(item - 1) * 6 + 3];
											}
										}
										else
										{
											ammoCount += getStation7Level();
										}
									}
									else if (finishedType == 32)
									{
										int slot = linkBuffer[(handle - 1 << 3) + 4];

										puzzleData[slot + 26] = 0;

										if (puzzleResult() > 0)
										{
											puzzleSolved = true;
										}
									}
								}

								freeLink(i / 8 + 1);
							}
							else
							{
								linkBuffer[i + 2] = 16384;
								linkBuffer[i] |= 0x200;
							}
						}
						else
						{
							int progress = 0;

							if (timelineClock >= start)
							{
								if (repeats > 1)
								{
									// Repeats restart the ramp each cycle: with 2 repeats, three
									// quarters through gives 24576, masked to 8192.
									progress = (repeats * (timelineClock - start) << 14) / duration & 0x3fff;
								}
								else
								{
									progress = (timelineClock - start << 14) / duration;
								}
							}

							if (linkType > 0)
							{
								int eased;

								if (linkType == 10)
								{
									// Type 10 runs four times faster and then holds at 16383.
									eased = min(progress << 2, 16383);
								}
								else if (linkType == 13)
								{
									// Type 13 ramps up over the first 2048 and down over the last
									// 2048 (from 14336), holding 16384 in between.
									int fade = progress;

									if (progress >= 14336)
									{
										fade = 16384 - fade;
									}

									eased = fade < 2048 ? divFixed(fade, 2048) : 16384;
								}
								else
								{
									// sineTable has 512 entries. Type 30 reads progress >> 6 and
									// covers half the table once; type 31 reads progress >> 4 and
									// wraps the table twice.
									eased = linkType == 30 ? (int) sineTable[progress >> 1 >> 5 & 0x1ff]
											: linkType == 31 ? (int) sineTable[progress << 1 >> 5 & 0x1ff] : progress;
								}

								progress = eased;
							}

							linkBuffer[i + 2] = progress;
							// 0x200 tells drawLinks that slot 2 holds valid progress, so links are
							// never drawn before their start.
							linkBuffer[i] |= 0x200;
						}
					}
				}
			}
		}
	}
	private static int drawLinks(int node, int maxOrder)
	{
		// Walks the sorted list from node and stops at the first order at or above maxOrder,
		// returning it so the next call can draw the following layer.
		for (; node != -1 && linkBuffer[node + 6] < maxOrder; node = linkBuffer[node + 7])
		{
			if ((linkBuffer[node] & 2) != 0 && (linkBuffer[node] & 0x200) != 0)
			{
				// Slot 3 packs x in the high half and a signed y in the low half.
				int x = linkBuffer[node + 3] >> 16;
				int y = (short) linkBuffer[node + 3];

				// With 0x80 set and 0x40 clear the position is in world space and follows the
				// scroll.
				if ((linkBuffer[node] & 0xc0) == 128)
				{
					x += originX;
					y += originY;
				}

				int progress = linkBuffer[node + 2];

				switch (linkBuffer[node] >>> 24)
				{
					case 10:
					{
						int fontHeight = getTextHeight(1024);
						int lineSpace = fontHeight * 3 / 2;
						String text = labels[linkBuffer[node + 4]];

						graphics.setColor(11329512);

						int reveal = progress >> 1;
						int endY = drawOrder[0] + (lineSpace >> 1);
						int startY = -fontHeight;
						int length = text.length();
						int width = stringWidth(1024, text);
						int fromX = 60 - (width >> 1);
						int toX = SCREEN_CENTER_X - (width >> 1);
						int charHeight = getTextHeight(1024);
						int charStartY = startY + (charHeight >> 1);
						int charEndY = endY + (charHeight >> 1);

						// reveal runs 0..8192; each character starts 128 later and takes 1024, so
						// a 10-character text is done at 2304 and from then on is drawn whole in
						// one call.
						if (reveal >= 1024 + (length << 7))
						{
							drawString(1024, text, toX, charEndY, 36);
							break;
						}

						// each character slides in a little after the previous one
						for (int c = 0; c < length; c++)
						{
							int offset = stringWidth(1024, text.substring(0, c));

							drawString(1024, text.substring(c, c + 1), blendValues(fromX + offset, toX + offset, reveal - (c << 7), 1024, 1),
									blendValues(charStartY, charEndY, reveal - (c << 7), 1024, 1), 36);
						}

						break;
					}
					case 12:
					{
						int textY = y - (93 + (progress * 15 >> 14));
						String text = formatNumber(linkBuffer[node + 4] >> 16);
						short second;

						if ((second = (short) linkBuffer[node + 4]) > 0)
						{
							String secondText = formatNumber(second);
							String[] params = { text, secondText };

							text = replacePlaceholders(labels[171], params);
						}

						graphics.setColor(11329512);
						drawString(1024, text, x, textY, 17);
						break;
					}
					case 13:
					{
						String text = labels[linkBuffer[node + 4]];
						int fontHeight = getTextHeight(1024);
						int textY = drawOrder[0] - fontHeight + (fontHeight * 3 / 2 * progress >> 14);

						graphics.setColor(11329512);
						drawString(1024, text, SCREEN_CENTER_X, textY, 17);
						break;
					}
					case 100:
					{
						int placed = 0;
						int present = 0;
						int last = 0;

						// Presence is kept as bits of an int, so the 30 markers must stay under
						// 32; a first slot of -1 means absent.
						for (int m = 0; m < 30; m++)
						{
							if (markers[m * 3] != -1)
							{
								present |= 1 << m;
								last = m;
							}
						}

						// overlapping markers are grouped and stacked inside one box
						while (placed != present)
						{
							for (int m = 0; m <= last; m++)
							{
								int base = m * 3;

								if ((present & 1 << m) != 0 && (placed & 1 << m) == 0)
								{
									int groupSize = 1;
									int group = 1 << m;

									placed |= 1 << m;
									centerRect(candidateSlots, markers[base], markers[base + 2] >> 16, (short) markers[base + 2]);

									// Passes repeat until nothing new overlaps, since a grown
									// rectangle may now reach a marker skipped earlier.
									while (true)
									{
										int merged = 0;

										for (int other = m + 1; other <= last; other++)
										{
											if ((present & 1 << other) != 0 && (placed & 1 << other) == 0)
											{
												int otherBase = other * 3;

												centerRect(iconBounds, markers[otherBase], markers[otherBase + 2] >> 16, (short) markers[otherBase + 2]);

												int left = candidateSlots[0];
												int otherLeft = iconBounds[0];
												int right = left + candidateSlots[2] - 1;
												int otherRight = otherLeft + iconBounds[2] - 1;
												int top = candidateSlots[1];
												int otherTop = iconBounds[1];
												int bottom = top + candidateSlots[3] - 1;
												int otherBottom = otherTop + iconBounds[3] - 1;

												if (bottom >= otherTop && top <= otherBottom && right >= otherLeft && left <= otherRight)
												{
													candidateSlots[0] = min(left, otherLeft);
													candidateSlots[1] = min(top, otherTop);
													candidateSlots[2] = max(right, otherRight) - candidateSlots[0] + 1;
													candidateSlots[3] = max(bottom, otherBottom) - candidateSlots[1] + 1;

													group |= 1 << other;
													placed |= 1 << other;
													merged++;
													groupSize++;
												}
											}
										}

										if (merged > 0)
										{
											// A group box is at least 23 wide and 23 plus 11.5 per
											// extra marker tall; three markers give 46.
											int height = 23 + (groupSize - 1) * 23 / 2;

											if (23 > candidateSlots[2] || height > candidateSlots[3])
											{
												candidateSlots[0] -= max(0, 23 - candidateSlots[2]) / 2;
												candidateSlots[1] -= max(0, height - candidateSlots[3]) / 2;
												candidateSlots[2] = max(23, candidateSlots[2]);
												candidateSlots[3] = max(height, candidateSlots[3]);
												clampRect(candidateSlots, 1);
											}
										}

										if (merged <= 0)
										{
											if (groupSize == 1)
											{
												drawIcon(base, markers[base + 2] >> 16, (short) markers[base + 2]);
												break;
											}

											int markerX = candidateSlots[0] + 11;
											int markerY = candidateSlots[1] + 11;

											for (int k = m; k <= last; k++)
											{
												if ((group & 1 << k) != 0)
												{
													// Markers stack 11 apart, the first 22 below the box
													// top.
													markerY += 11;
													drawIcon(k * 3, markerX, markerY);
												}
											}

											break;
										}
									}
								}
							}
						}

						if (flags[2] && (peekStack(0) != 22 || stateTime > 280) || flags[3] || peekStack(0) == 21
								|| (roundState < 2 || roundState >= 5) && !flags[4])
						{
							break;
						}

						drawCursor();
						break;
					}
					case 101:
						if (flags[4])
						{
							int value = getIntAt(158);
							boolean hasMessage = false;

							if (message.length() > 0)
							{
								hasMessage = true;
							}

							drawBars(value, hasMessage);
							break;
						}

						drawBars(easedValues[3] >> 14, false);
						break;
					case 102:
					{
						if (peekStack(0) == 21)
						{
							int offsetX = 0;

							if (originX < 0)
							{
								// Java's % keeps the sign, so a negative scroll gives an offset in
								// -17..0 that keeps the 18-pixel tiles aligned; the size grows by
								// the same amount so the 240×320 area stays covered.
								offsetX = originX % 18;
							}

							int offsetY = 0;

							if (originY < 0)
							{
								offsetY = originY % 18;
							}

							tileImage(3, offsetX, offsetY, FRAME_W - offsetX, FRAME_H - offsetY);
						}

						break;
					}
					case 103:
						if (selectedItemKind != 0)
						{
							int handle = 1;
							int i = 0;

							// i steps by 47 alongside the 1-based handle, so both address the same
							// unit.
							while (i < 1645)
							{
								if ((unitTable[(handle - 1) * 47 + 19] & 0x20) != 0)
								{
									// Unit coordinates are 14-bit fixed point at 10 pixels per
									// unit; x is shifted by half a unit.
									int unitX = originX + ((unitTable[i + 6] + 8192) * 10 >> 14);
									int unitY = originY + (unitTable[i + 7] * 10 >> 14);
									int itemHandle = unitTable[(handle - 1) * 47 + 18];
									int itemKind = 0;

									if (itemHandle > 0)
									{
										itemKind = cardTable[(itemHandle - 1) * 6];
									}

									int special = 0;

									if (itemKind == 20)
									{
										special = 1;
									}

									drawUnit(unitX, unitY, handle, false, special);
								}

								i += 47;
								handle++;
							}

							for (int k = 0; k < puzzleData[16]; k++)
							{
								int actorX = puzzleData[k << 1] >> 14;
								int actorY = puzzleData[(k << 1) + 1] >> 14;

								if (selectedItemKind == 1)
								{
									drawImage(23, actorX, actorY, 3, 0);
								}
								else if (selectedItemKind == 2)
								{
									drawImage(24, actorX, actorY, 3, 0);
								}
							}

							drawCursor();
						}

						break;
					case 104:
						if (puzzleVisible)
						{
							drawPuzzle();
						}

						drawMessageBox();
						break;
					default:
						break;
				}
			}
		}

		return node;
	}
	private static int addLink(int type, int unused, int duration, int order, boolean primary, boolean screenSpace)
	{
		int handle;

		// Flag 2 marks the link drawable; 64 draws in screen space, 128 offsets by the scroll.
		// Start is now, in 16 ms ticks.
		if ((handle = allocLink(2 | (primary ? 8 : 16) | (screenSpace ? 64 : 128) | type << 24, order)) > 0)
		{
			linkBuffer[(handle - 1 << 3) + 1] = (int) (elapsedMillis >> 4) | duration >> 4 << 18;
		}

		return handle;
	}

	private static int spawnLinkedEffect(int iconId, int unused, int x, int y) {
		int effect = addLink(80, 0, 1200, cellDepth(x, y + 2), false, false);
		// Effects take 8 ints each with 1-based IDs, and field 5 records the owner.
		linkBuffer[(effect - 1 << 3) + 5] = iconId;
		return effect;
	}
	// 14-bit fixed point, 16384 == 1.0
	public static int calcEaseMultiplier(int progress, int easeIn, int easeOut, int linearShare) {
	    int sign = 1;
	    if (progress < 0) { progress = -progress; sign = -1; }
	    // The input is used as a magnitude clamped to 1.0. The result is odd-symmetric, so -x
	    // returns the negation of the result for x.
	    int dist = clampValue(progress, 0, 16384);
	    // easeIn + easeOut must stay below 16384 so this divisor stays positive.
	    int cruiseDist = 16384 - easeIn - easeOut;
	    int nominalVel = divFixed(11469, cruiseDist);
	    // 4915 is about 0.3 in this scale, giving a linear share of 0.3 * dist before the segments
	    // are added.
	    int totalDist = mulFixed(dist, 4915);

	    if (easeIn > 0) {
	      int halfAreaPeak = mulFixed(easeIn, nominalVel) / 2;
	      if (dist >= easeIn) {
	        totalDist += halfAreaPeak;
	      } else {
	        int t = divFixed(dist, easeIn);
	        totalDist += mulFixed(halfAreaPeak, mulFixed(t, t));
	      }
	    }

	    if (dist > easeIn) {
	      // The cruise segment adds its velocity times the distance covered in it, capped at its
	      // length.
	      totalDist += mulFixed(min(cruiseDist, dist - easeIn), nominalVel);
	      int remaining;
	      if ((remaining = dist - (16384 - easeOut)) > 0) {
	        int halfAreaRelease = mulFixed(easeOut, nominalVel) / 2;
	        int t = divFixed(remaining, easeOut);
	        totalDist += mulFixed(halfAreaRelease, 16384 - mulFixed(t, t));
	      }
	    }

	    return sign * totalDist;
	  }
	private static void resetUnitTable() { fillInts(unitTable, 0); fillShorts(distTable, -1); unitsChanged = true; }
	private static int allocUnit(int type, int animSet) {
		unitsChanged = true;
		// The table holds 35 units of 47 ints. A 0 in the first field marks a free unit, so type
		// must be nonzero. Page IDs are 1-based, and -1 means none is free.
		for(int offset = 0 ; offset < (35*47) ; offset += 47) {
			if(unitTable[offset] == 0) {
				// clear and set unit
				for(int i = 0 ; i < 47 ; i++) unitTable[offset + i] = 0;
				unitTable[offset] = type;
				unitTable[offset + 2] = animSet;
				unitTable[offset + 17] = 100;
				int unit = 1 + offset/47;
				// This runs while the unit is still zeroed, so the old state is 0. The state-3
				// entry therefore skips the item handling that only follows state 2.
				setUnitState(unit, 3);
				int matchCard = findBestSlot(23);
				// Only the low 16 bits of the object's field 2 are kept, with 41 in the upper
				// half. The & binds tighter than the |, so this is (field & 0xffff) | (41 << 16).
				// With no type-23 object the value is 0.
				int packedPos = matchCard == 0 ? 0 : cardTable[(matchCard-1)*6+2] & 0x0000ffff | 41<<16;
				// The cast sign-extends the low half before scaling to 14-bit fixed point. A field
				// value of 7 gives 7 << 14 = 114688, and 41 in the high half gives startX = 41 << 14 =
				// 671744.
				int startY = (short)packedPos << 14;
				int startX = (packedPos>>16) << 14;
				unitTable[(unit-1)*47 + 6] = startX;
				unitTable[(unit-1)*47 + 7] = startY;
				unitTable[(unit-1)*47 + 5] = positionDepth(startX, startY);
				return unit;
			}
		}
		return -1;// out of space
	}
	private static void setUnitTarget(int unit, int x, int y) { unitTable[(unit-1)*47+8] = x; unitTable[(unit-1)*47+9] = y; setUnitState(unit, 1);}
	private static void setUnitAnim(int unit, int anim) { unitTable[(unit-1)*47+3] = anim; unitTable[(unit-1)*47+4] = 0;}
	private static boolean addToQueue(int unit, int itemID) {
		int first_item = (unit - 1)*47 + 21;
		// Find an open inventory slot, 0=empty
		for(int i = 0 ; i < 25 ; i++)
			if(unitTable[i + first_item] == 0) { unitTable[i + first_item] = itemID; return true; }
		return false;// no open inventory slot
	}
	// removes leftmost item
	private static int popQueue(int unit) { int item = unitTable[(unit - 1)*47 + 21]; removeFromQueue(unit, item); return item;}
	private static boolean removeFromQueue(int unit, int itemID) {
		// Find the item, then move items in list to the left to cover the space
		int first_item = (unit - 1)*47 + 21;
		for(int i = 0 ; i < 25 ; i++)
		{
			if(unitTable[i + first_item] == itemID)
			{
				for(int j = i ; j < 25 ; j ++)
				{
					// Shifting left keeps held items packed from slot 0, so the first 0 ends the
					// list. Only the first match is removed.
					if(j == 24) { unitTable[j + first_item] = 0; } else { unitTable[j + first_item] = unitTable[j + first_item + 1]; }
				}
				return true;
			}
		}
		return false;// did not find item
	}
	private static int queueIndexOf(int unit, int itemID) {
		int first_item = (unit - 1)*47 + 21;
		for(int i = 0 ; i < 25 ; i++)
		{
			if(unitTable[i + first_item] == itemID) { return i; }
		}
		return -1;// did not find item
	}
	/**
	 * With items packed, the first empty index equals the number held.
	 */
	private static int queueLength(int unit) { int first_item = (unit - 1)*47 + 21; for(int i = 0 ; i < 25 ; i++) if(unitTable[i+first_item] == 0) return i; return 21; }
	private static void setUnitState(int unit, int newState) {
		int tableIdx = (unit-1)*47;
		int currentState = unitTable[tableIdx + 1];
		// Returning on an unchanged state means the entry work below runs only on a real
		// transition.
		if(newState == currentState) { return; }

		int kind = unitTable[tableIdx], animSet = unitTable[tableIdx+2];
		boolean customer = kind == 3 || kind == 4;

		unitTable[tableIdx + 1] = newState;

		int cell = unitTable[tableIdx + 18];
		int card = cell > 0 ? cardTable[(cell-1)*6] : 0;
		int idleAnim = customer && (card >= 1 && card <= 6) ? 6 : 1;
		if(newState == 2) {
			unitTable[tableIdx + 15] = unitTable[tableIdx + 14];
			int busyAnim = idleAnim;
			if(!customer) {
				busyAnim = 8;
				if(findAttribute(animSet, 8) == -1) { busyAnim = 9; }
			}
			setUnitAnim(unit, busyAnim);
		} else if(newState == 3) {
			setUnitAnim(unit, idleAnim);
			unitTable[tableIdx + 16] = -1;
			clearPath(unit);
			if(currentState == 2) {
				if(customer) {
					adjustMood(unit, 0);
					int item = popQueue(unit);
					// Bit 16 ends up on only one page of the pair. It is taken from the linked
					// page if set there, otherwise set on this one.
					int id = (unitTable[tableIdx + 19] >> 8) & 63;// linked page
					if(id > 0) {
						if((unitTable[(id-1)*47+19] & 16) != 0) {
							unitTable[(id-1)*47+19] &= ~16;
						} else {
							unitTable[tableIdx + 19] |= 16;
						}
					}
					onTaskReached(unit);
					if(item == 14) {
						shiftWaitingLine();
					}
				} else {
					int item = unitTable[tableIdx + 21];// First inv slot
					if(item > 0) {
						card = cardTable[(item-1)*6];
						boolean dequeue = true;
						if(card == 18) {
							int occupant = cardTable[(lineSecondSlot-1)*6+5] & 0xff;
							int occupantState = occupant > 0 ? unitTable[(occupant-1)*47+1] : 0;
							// The type-18 item stays held while the page named in the low byte of
							// the second portal's field 5 is in state 3.
							if(occupantState == 3) { dequeue = false; }
							if(dequeue) paymentCount = 0;
						}
						if(dequeue)
							popQueue(unit);
					}
				}
			}
		} else if(newState == 1) {
			// starting position
			unitTable[tableIdx + 10] = unitTable[tableIdx + 6];
			unitTable[tableIdx + 11] = unitTable[tableIdx + 7];
			setUnitAnim(unit, 2);
		}
	}
	private static int adjustMood(int unit, int amt) {
		// Field 13 is 14-bit fixed point, rounded up to whole units. For example 20000 gives oldMood =
		// 36383 >> 14 = 2, so adjustMood(id, 0) snaps a partial value up to 32768.
		int oldMood = (unitTable[(unit-1)*47+13]+16384-1)>>14;
		int newMood = clampValue(oldMood+amt, 0, 5);
		unitTable[(unit-1)*47+13] = newMood << 14;
		int delta = newMood-oldMood;
		// Nodes of types unit+150 and unit+200 are dropped only when the whole-unit count
		// changes.
		if(delta != 0) {
			freeLinksOfType(unit+150);
			freeLinksOfType(unit+200);
		}
		return delta;
	}
	private static void resetCamera() { cameraPos[0] = 0; cameraPos[1] = 0; snapshotPosition(); }
	private static void computeMaxLevel() {
		int level;
		for(level = 24 ; level > 0 ; level--) {
			if(getCell(campaign, level) != 0) {
				break;
			}
		}
		unlockedLevel = level;
		selectedLevel = clampValue(level, 0, unlockedLevel);
	}
	private static void handleLevelSelect(int screen, int event, int delta) {
		if(screen == 3) {
			if(event == 3 || event == 1) {
				if(getCell(campaign,selectedLevel) < 2) {
					startLevel();
				}else{
					pushStack(4);
				}
			}else if(event == 2) {
				// Quit
				returnToMenu = true;
				updateStatusSlots();
			} else if(event == 4)// adjust level number
				selectedLevel = clampValue(selectedLevel+delta, 0, unlockedLevel);
		}
	}
	private static void startLevel() {
		int next = selectedLevel+1;
		setByteAt(220, next);
		// Bytes 278-279 are written only once, keeping the first campaign seen.
		if(saveData[279] < 1) { saveData[278] = (byte)campaign; saveData[279] = 1; saveDirty = true; }
		saveData[280] = 1; saveDirty = true;
		// Byte 224 gets the next level number when that level has a map entry or is the last (25),
		// otherwise 0.
		if(next != 25 && getCell(campaign,next) == 0) {
			setByteAt(224, 0);
		}else{
			setByteAt(224, next);
		}
		flushSaveData();
		loadLevel(true, getByteAt(220));
	}
	// flags 0-11 are bytes, 12-19 are 16-bit values, the rest whole ints
	private static int readLevelParam(int flgIdx) {
		int mask = 0;
		int shift = 0;
		// Flag n sits at bits (n & 3) * 8 of word n >> 2, so flag 6 is bits 16-23 of word 1. The
		// mask is applied after the shift, so the word's sign bit never leaks into a byte flag.
		if(flgIdx < 12) { mask = 0xff; shift = (flgIdx & 3) << 3; }
		else if(flgIdx < 20) { mask = 0xffff; shift = ((flgIdx >> 1) & 1) << 4; }
		int flagMap = levelTable[levelInfoBase+(flgIdx>>2)];
		if(mask != 0)
			flagMap = (flagMap >> shift) & mask;
		return flagMap;
	}
	private static int lookupTaskInfo(int task, int field) {
		for (int tbl = 0; tbl < taskTable.length; tbl += 6) {
			if (task == taskTable[tbl]) {
				int data = taskTable[tbl + field];
				// Fields 2-4 are scaled by 100, and only when positive. An unknown sprite gives 0.
				if (field >= 2 && field <= 4) if (data > 0) data = data * 100;
				return data;
			}
		}
		return 0;
	}
	private static void loadLevelData(int startRoom) {
		cardTable = new int[270];
		int pos = 0, cardCount = 0;
		for(int i = 0 ; i < 45 ; i++) drawOrder[16+i] = -1;
		// rooms are separated by -1, entries are 3 bytes each
		for(int room = 0; room < startRoom; ++room){
			int cardOffset = 0;
			// Only room startRoom - 1 is copied; earlier rooms are stepped over 3 bytes at a time.
			// With startRoom 0 nothing is loaded.
			while(mapData[pos]!=-1)
			{
				if(room == startRoom-1){
					byte kind = mapData[pos], col = mapData[pos+1];
					int row = mapData[pos+2];
					if(kind == 4) row += 4;
					else if(kind == 5) row += 3;
					cardTable[cardOffset]=kind;
					cardTable[cardOffset+1]=col;
					cardTable[cardOffset+2]=row;
					cardTable[cardOffset+4]=cellDepth(col, row);
					// The key sorts by y, then by x. The low 10 bits hold the offset into cardTable,
					// which stays below 270 and so fits.
					drawOrder[16+(cardCount++)]=(row<<20)|(col<<10)|cardOffset;
					cardOffset+=6;
				}
				pos+=3;
			}
			++pos;// skip over the -1
		}
		quickSort(drawOrder, 16, cardCount+16-1);
		for(int j = 0; j < cardCount; ++j) {
			// After this the order list holds offsets into cardTable (multiples of 6), not 1-based
			// IDs.
			drawOrder[16+j] &= 0x3ff;// keep only the object offset
		}

	if(gameMode == 1){
		for(int i = 0; i < 270; i += 6) {
			int typ = cardTable[i];
			if(typ >= 1 && typ <= 6) cardTable[i+3] = 0;
		}
	} else {
		for(int type=1; type<=6; ++type){
			// The shift binds looser than the subtraction, so counts come from 182, 184, up to
			// 192, two bytes apart.
			int count = readLevelParam(type-1)+getByteAt(182+(type-1<<1));
			for(int i=0; i<count; ++i) {
				setSlotLevel(type, 1, false);
			}
			int extra = getByteAt(194+(type-1<<1));
			for(int i=0; i<extra; ++i) {
				setSlotLevel(type, 2, false);
			}
		}

		for(int type=14; type<=17; ++type){
			if(isHelperBought(type)) {
				setSlotLevel(type, 1, false);
			}
			boolean levelTwo = false;
			if(gameMode == 1){
				levelTwo = false;
			}else{
				int levelTwoMask = getIntAt(174);
				if((levelTwoMask & (1 << type)) != 0){
					levelTwo = true;
				}
			}
			if(levelTwo == true) setSlotLevel(type, 2, false);
		}

		for(int type=9; type<=12; ++type){
			int count = getByteAt(212+(type-9<<1));
			for(int i=0; i<count; ++i) {
				setSlotLevel(type,1,false);
			}
		}
		setSlotLevel(7, getStation7Level(), true);
		setSlotLevel(8, getStation8Level(), true);
		getSpeedLevel();
	}

	int slot = findBestSlot(19);
	if(slot>=0) cardTable[(slot-1)*6] = 0;
}
	private static boolean isHelperBought(int type) {
			if(gameMode == 1) { return false; }
			boolean bought = false;
			int boughtMask = getIntAt(166);
			if((boughtMask & (1 << type)) != 0){
				bought = true;
			}
			return bought;
	}
	// also puts the difficulty count into slot 13
	private static int getSpeedLevel() {
		int level;
		if(gameMode == 1) {
			level = difficultyLevel;
		} else {
			level = getByteAt(208);
		}
		setSlotLevel(13, level, true);
		return level;
	}
	private static void applySpeedLevel() {
		final int level = getSpeedLevel();
		// Difficulty 1-3 gives 120, 140 or 160; any other value gives 100.
		final int speed = level == 3 ? 160 : level == 2 ? 140 : level == 1 ? 120 : 100;
		unitTable[(activeActor-1)*47+17] = speed;
	}
	private static int getStation7Level() {
		if(gameMode == 1) { int slot = findBestSlot(7); return slot > 0 ? cardTable[(slot-1)*6+3] : 0; }
		else        { return getByteAt(210); }
	}
	private static int getStation8Level() {
		if(gameMode == 1) { int slot = findBestSlot(8); return slot > 0 ? cardTable[(slot-1)*6+3] : 0; }
		else        { return getByteAt(206); }
	}
	private static void initDrawLayers() {
		resetLinks();
		allocLink(1677722210, 805306368);
		allocLink(1694499426, 805306371);
		allocLink(1711276642, 1073741824);
		allocLink(1728053858, 1342177280);
		allocLink(1744831074, 1610612736);
	}
	private static void releaseResources() {
		resetState();
		sceneScript = null; sceneScript=null; selectableCells = null; selectableCells=null; blockedCells = null; blockedCells=null; cardTable = null; cardTable=null; mapData = null; mapData=null; spawnSchedule = null; spawnSchedule=null; unloadImageGroup(3);
	}
	private static void resetState() {
		resetUnitTable();
		setScreenState(1);
		spawnTimer = spawnIndex = customersPaid = customersLost = lostMask = phaseTimer = phaseElapsed = 0;
		pointCount = dropCount = bombCount = ammoCount = paymentCount = 0;
		registerSlot = leftPowerUpSlot = rightPowerUpSlot = blockType = score = bonus = 0;
		puzzleFinished = false;
		selectedItemKind = 0;
	}
	private static void startGame() {
		resetState();

		activeActor = allocUnit(1, 1);
		applySpeedLevel();

		// mark the first portal so the second search finds another one
		lineHeadSlot = findBestSlot(20);
		cardTable[(lineHeadSlot-1)*6+5] = 1;
		lineSecondSlot = findBestSlot(20);
		cardTable[(lineHeadSlot-1)*6+5] = 0;

		phaseTimer = readLevelParam(8) * 1000;
		phaseElapsed = 0;
		bombCount = getStation8Level();

		int register = findBestSlot(18);
		cursorX = cardTable[(register-1)*6+1];
		cursorY = cardTable[(register-1)*6+2];
		updateViewport(cursorX, cursorY);
		snapshotPosition();

		updateTarget(true);

		allPerfect = true;
		spawnTimer = 5000;
		phaseTimer += spawnTimer;

		boolean lucky = (readLevelParam(6) & 0x1) != 0;
		if(gameMode == 1) {
			if(customersPaid <= 10) difficulty = 1;
			else if(customersPaid <= 20) difficulty = 3;
			else difficulty = 5;
		} else { difficulty = campaign == 1 ? (lucky == false ? 1 : 5) : (lucky == false ? 1 : 5); }

		if(gameMode != 1) {
			// Nested calls run innermost first, so types 14, 15, 16 and 17 are placed in that
			// order, each taking the previous result as its last argument.
			placeHelper(17, 5, 1, placeHelper(16, 18, 1, placeHelper(15, 8, 1, placeHelper(14, 10, 1, 0))));
		}
		if(gameMode == 1) {
			fillInts(challengeParams, 0);
			clearBytes(pendingCards, 0);
			lastDistance = -1;
			lastEventTime = -1;
			spawnKind = -1;
			tutorialUnit = 0;
			difficultyLevel = 0;
			eventCooldown = 0;
			lastSpawnTime = 0;

			updateLevelEvents(0);
		}

		// clear old elements from board
		for(int i = 0 ; i < 270 ; i += 6) {
			boolean clrSlot = false;
			int typ = cardTable[i];
			// Types 13-17 are always cleared. The counted types 1-12 are cleared only when their
			// count in field 3 is 0. Slot IDs are 1-based, hence 1 + i/6.
			if((typ >= 14 && typ <= 17) || typ == 13) clrSlot = true;
			if(cardTable[i+3] == 0) {
				if((typ >= 1 && typ <= 6) || (typ >= 9 && typ <= 12) || typ == 8 || typ == 7) clrSlot = true;
			}
			if(clrSlot) {
				clearSlot(1+(i/6));
			}
		}
		refreshPlacements();
		scanCommandSlots();

		if(gameMode != 1) {
			clearBytes(spawnSchedule, 0);
			int target = readLevelParam(7);
			int pcBase = levelInfoBase + 6;
			int totalWeight = 0;
			int cardCount = 0;
			int counted = 0;
			int entry;
			// high bit set: fixed amount of cards, otherwise a random weight
			for(int pc = 0 ; (entry = levelTable[pcBase + pc]) != -1 ; pc++) {
				boolean fixed = ((entry & 0x80000000) != 0);
				int amount = (entry >> 16) & 0x7fff;
				int kindBit = entry & 0xffff;
				if(fixed) {
					while(amount-- > 0) { spawnSchedule[cardCount++] = (byte)highestSetBit(kindBit);
					// Cards 256 and 512 count twice toward the target, because each later gets an
					// extra 512 card after it.
					counted += ((kindBit == 256 || kindBit == 512) ? 1 : 0) + 1; }
				} else {
					totalWeight += amount;
				}
			}
			while(counted < target) {
				int num = randomBelow(totalWeight);
				for(int pc = 0 ; (entry = levelTable[pcBase + pc]) != -1 ; pc++) {
					boolean fixed = ((entry & 0x80000000) != 0);
					int amount = (entry >> 16) & 0x7fff;
					int kindBit = entry & 0xffff;
					// Subtracting weights until num reaches 0 or less picks an entry with chance
					// in proportion to its weight.
					if(!fixed && (num-=amount) <= 0) {
						spawnSchedule[cardCount++] = (byte)highestSetBit(kindBit);
						counted += ((kindBit == 256 || kindBit == 512) ? 1 : 0) + 1;
						break;
					}
				}
			}
			// Shuffles only the cardCount cards actually dealt.
			for(int i = 0 ; i < cardCount-1 ; i++) {
				int nxt = i + (nextRandom() % (cardCount-i));
				byte tmp = spawnSchedule[i]; spawnSchedule[i] = spawnSchedule[nxt]; spawnSchedule[nxt] = tmp;
			}
			// cards 256 and 512 are followed by an extra 512 card
			for(int i = cardCount-1 ; i >= 0 ; i--) {
				int bit;
				// Walking backwards keeps each inserted card above i, so it is never visited
				// again. Cards are stored as bit positions, so 1 << card rebuilds the flag. Each
				// insertion drops the deck's last byte.
				if((bit = 1<<spawnSchedule[i]) == 256 || bit == 512) {
					for(int j = spawnSchedule.length-1 ; j > i ; j--)
						spawnSchedule[j] = spawnSchedule[j-1];
					// After the shift, slot i+1 already holds the same card, so this copy leaves
					// it in place.
					spawnSchedule[i] = spawnSchedule[i+1];
					spawnSchedule[i+1] = (byte)highestSetBit(512);
				}
			}
		}
	}
	// Entry action of round state 5, set only in mode 1 by finishVisit when a customer is lost.
	// The round goes on to state 6 when that customer has walked out (onTaskReached, task 17),
	// so there is nothing to finish here.
	private static void finishRound() {
	}
	private static void setScreenState(int which) {
		if(which != roundState) {
			roundState = which;
			if(which == 2 && activeActor > 0) {
				moveIfChanged(activeActor, findBestSlot(18), 0);
			} else if(which == 3) {
			} else if(which == 5) {
				finishRound();
				// Outside mode 1, state 5 passes straight on to 6, which pops the stack.
				if(gameMode != 1) setScreenState(6);
			} else if(which == 6) {
				replaceStackTop(25);
			}
		}
	}

    private static int placeHelper(int helperType, int task, int extra, int count) {
        int helperCard;
        // This needs the bonus flag and a free slot of this type; otherwise count comes back
        // unchanged.
        if (!isHelperBought(helperType) || (helperCard = findBestSlot(helperType)) <= 0) {
            return count;
        }
        int helperLevel = cardTable[(helperCard - 1) * 6 + 3];
        int stationType = lookupTaskInfo(task, 1);
        for (int off = 0; off < 270; off += 6) {
            if (cardTable[off] != stationType || cardTable[off + 3] <= 0) {
                continue;
            }
            int station = off / 6 + 1;
            int unit = allocUnit(2, 1);
            // The path total starts at (count + 1) * 400, so the second unit placed starts at 800.
            moveIfChanged(unit, station, (count + 1) * 400);
            // The task goes into bits 26 and up, and the free slot's turn into bits 20 and up.
            int bits = unitTable[(unit - 1) * 47 + 19] | task << 26 | helperLevel << 20;
            unitTable[(unit - 1) * 47 + 19] = bits;
            return count + 1;
        }
        return count;
    }
    private static int findHelperUnit(int task) {
        for (int off = 0; off < 1645; off += 47) {
            // Only kind 2 units are checked; bits 26 to 31 of field 19 hold the task.
            if (unitTable[off] != 2 || (unitTable[off + 19] >> 26 & 0x3F) != task) {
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
    private static void setSlotLevel(int type, int level, boolean anyLevel) {
        for (int off = 0; off < 270; off += 6) {
            // Only the first matching slot is advanced. Without anyLevel it must hold exactly the
            // previous level.
            if (cardTable[off] == type && (anyLevel || cardTable[off + 3] == level - 1)) {
                cardTable[off + 3] = level;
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
        int bestLevel = -1;
        for (int off = 0; off < 270; off += 6) {
            // A slot qualifies only with no unit in field 5 and a turn above the best so far. Ties
            // keep the earlier slot, cleared slots with turn -1 never win, and 0 comes back when
            // none qualifies.
            if (cardTable[off] != type || cardTable[off + 5] != 0 || cardTable[off + 3] <= bestLevel) {
                continue;
            }
            best = off / 6 + 1;
            bestLevel = cardTable[off + 3];
        }
        return best;
    }
    private static boolean refreshPlacements() {
        clearBytes(selectableCells, 0);
        boolean pickingTarget = false;
        if (stackSize > 0 && peekStack(0) == 21) {
            pickingTarget = true;
        }
        int count = 0;
        for (int ci = 0; ci < 1645; ci += 47) {
            // Bit 32 is cleared on every unit first, so only units on a placed slot get it back.
            unitTable[ci + 19] &= 0xFFFFFFDF;
        }
        for (int off = 0; off < 270; off += 6) {
            int card = off / 6 + 1;
            if (cardTable[(card - 1) * 6 + 5] == 100) {
                continue;
            }
            boolean placed = false;
            int kind = cardTable[off];
            // A slot emptied by clearSlot keeps its old kind and turn in field 5, not a unit.
            int unit = kind == 0 ? 0 : cardTable[off + 5] & 0xFF;
            if (pickingTarget) {
                if (unit > 0 && unitTable[(unit - 1) * 47 + 1] == 3) {
                    if (selectedItemKind == 1) {
                        // Adding 0x3FFF before the shift rounds up to whole cells: 65536 gives 4,
                        // while 65537 gives 5 and fails.
                        if (max(0, unitTable[(unit - 1) * 47 + 13] + 0x3FFF >> 14) < 5) {
                            placed = true;
                        }
                    } else if (selectedItemKind == 2) {
                        if ((unitTable[(unit - 1) * 47 + 19] & 2) == 0 && (kind == 1 || kind == 3 || kind == 5 || kind == 6 || kind == 2 && unitTable[(unit - 1) * 47 + 1] == 3)) {
                            placed = true;
                        }
                    }
                }
                if (selectedItemKind == 1 && kind == 7 || selectedItemKind == 2 && kind == 8) {
                    placed = true;
                }
            } else if (kind == 22) {
                placed = true;
                if (flags[4]) {
                    placed = false;
                }
            } else if (kind != 19) {
                if (kind >= 9 && kind <= 12) {
                    placed = false;
                    if (flags[4] || blockType >= 1) {
                        placed = true;
                    }
                } else if (kind == 18) {
                    placed = !flags[4];
                } else if (kind != 0 && kind != 20 && kind != 21 && kind != 23 && kind != 24 && kind != 25 && kind != 26) {
                    placed = true;
                }
            }
            if (placed) {
                int unitKind = unit > 0 ? unitTable[(unit - 1) * 47] : 0xFFFFFFFF;
                if (pickingTarget && unit > 0 && (unitKind == 3 || unitKind == 4)) {
                    unitTable[(unit - 1) * 47 + 19] |= 32;
                }
                int col = cardTable[off + 1];
                int row = cardTable[off + 2];
                // One bit per placed slot on the 40-wide map.
                setBit(selectableCells, row * 40 + col);
                count++;
            }
        }
        // In bonus mode at least two placed slots are needed; otherwise the result is always true.
        return !pickingTarget || count > 1;
    }
    private static void scanCommandSlots() {
        kind5Slot = 0;
        kind4Slot = 0;
        registerSlot = 0;
        leftPowerUpSlot = 0;
        rightPowerUpSlot = 0;
        int maxKind5X = -1;
        int maxKind4X = -1;
        int minPowerUpX = Integer.MAX_VALUE;
        int maxPowerUpX = -1;
        int slot = 1;
        // Strict comparisons keep the first slot on ties, while kind 18 keeps the last one found.
        for (int off = 0; off < 270; off += 6) {
            int kind = cardTable[off];
            int gx = cardTable[off + 1];
            if (kind == 5 && gx > maxKind5X) {
                maxKind5X = gx;
                kind5Slot = slot;
            } else if (kind == 4 && gx > maxKind4X) {
                maxKind4X = gx;
                kind4Slot = slot;
            } else if (kind == 18) {
                registerSlot = slot;
            } else if (kind >= 9 && kind <= 12) {
                if (gx < minPowerUpX) {
                    minPowerUpX = gx;
                    leftPowerUpSlot = slot;
                }
                if (gx > maxPowerUpX) {
                    maxPowerUpX = gx;
                    rightPowerUpSlot = slot;
                }
            }
            ++slot;
        }
        // A kind 5 slot overrides the kind 4 pick, so at most one of the two is nonzero.
        if (kind5Slot > 0) {
            kind4Slot = 0;
        }
    }
    private static int cellDepth(int x, int y) {
        return positionDepth(x << 14, y << 14);
    }
    private static int positionDepth(int px, int py) {
        int map_entry = max(0, py * 40 + px);
        // Negative indexes are clamped to 0, and the low 8 bits of the result are always zero.
        return map_entry >> 7 << 8 & 0xfffff00;
    }
    private static int spawnCustomer(int slot, boolean dropLone, boolean addFirst, int startCost) {
        int kindIdx = gameMode == 1 ? getBitIndex() : spawnSchedule[spawnIndex];
        int unit = allocUnit(3, customerKinds[kindIdx * 19]);
        // Costs are in thousandths: a plan value of 4 gives 4000, and challengeParams[21] 1 cuts it to 3000.
        int drainTime = customerKinds[kindIdx * 19 + 2] * 1000 - (gameMode == 1 ? challengeParams[21] * 1000 : 0);
        int patience = (customerKinds[kindIdx * 19 + 1] << 14) - (gameMode == 1 ? challengeParams[20] : 0);
        if (campaign == 1) {
            drainTime = drainTime * 75 / 100;
            // The position drops by one cell (16384) but never below 24576, which is 1.5 cells.
            patience = max(patience - 16384, 24576);
        }
        unitTable[(unit - 1) * 47 + 12] = drainTime;
        unitTable[(unit - 1) * 47 + 13] = patience;
        unitTable[(unit - 1) * 47 + 17] = customerKinds[kindIdx * 19 + 3];
        int bits = unitTable[(unit - 1) * 47 + 19] | kindIdx << 26;
        if (gameMode != 1) {
            bits |= spawnIndex << 20;
        }
        unitTable[(unit - 1) * 47 + 19] = bits;
        ++spawnIndex;
        setIntAt(270, 1 + getIntAt(270));
        if (findLink(21) > 0) {
            adjustMood(unit, 1);
        }
        int spread;
        // In mode 1 the budget varies by up to a sixteenth either way: 160 gives spread 10 and a
        // result from 150 to 170.
        int budget = gameMode == 1 ? challengeParams[22] + ((spread = challengeParams[22] >> 4) <= 0 ? 0 : nextRandom() % (spread * 2 + 1) - spread) : readLevelParam(16) + randomBelow(readLevelParam(18) - readLevelParam(16));
        int extrasMask;
        if (gameMode == 1) {
            extrasMask = challengeParams[18];
        } else {
            extrasMask = readLevelParam(20);
            if (dropLone) {
                // leave out kinds that have fewer than two slots
                for (int bit = 5; bit <= 13; ++bit) {
                    if ((extrasMask & 1 << bit) == 0 || countSlotsOfType(lookupTaskInfo(bit, 1)) >= 2) {
                        continue;
                    }
                    extrasMask &= ~(1 << bit);
                }
            }
        }
        int planBase = kindIdx * 19 + 9;
        int chosen = 0;
        int weightCap = Integer.MAX_VALUE;
        int loops = 100;
        // pick extras by descending weight until the budget runs out
        while (budget > 0) {
            int candCount = 0;
            int roundWeight = 0;
            int minUnusedCost = Integer.MAX_VALUE;
            int j = 1;
            while (j <= 9) {
                // Extra kinds use bits 5 to 13, and their weights sit at plan bytes 10 to 18.
                int extra = j + 5 - 1;
                if ((extrasMask & 1 << extra) != 0) {
                    int card = lookupTaskInfo(extra, 1);
                    if ((chosen & 1 << extra) != 0 || countSlotsOfType(card) <= 0) {
                        ++j;
                        continue;
                    }
                    int weight = customerKinds[planBase + j];
                    // Each round takes the highest weight below the previous round's, so weight 0
                    // never qualifies.
                    if (weight > roundWeight && weight < weightCap) {
                        roundWeight = weight;
                        candCount = 0;
                    }
                    if (weight == roundWeight && weight > 0) {
                        candidateSlots[candCount++] = extra;
                    }
                    minUnusedCost = min(lookupTaskInfo(extra, 5), minUnusedCost);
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
                weightCap = Integer.MAX_VALUE;
                if (loops != 0) {
                    --loops;
                    continue;
                }
                break;
            }
            int ci = 0;
            while (ci < candCount) {
                int card;
                int cardCost = lookupTaskInfo(card = candidateSlots[ci], 5);
                // Each candidate is taken with a chance of weight percent, and only if it still
                // fits the budget.
                if (randomBelow(100) < roundWeight && budget >= cardCost) {
                    chosen |= 1 << card;
                    budget -= cardCost;
                }
                ++ci;
            }
            weightCap = roundWeight;
        }
        // Item order is fixed: optional 1, then 3, the chosen extras in bit order, then 14, 16 and
        // 17.
        if (addFirst) {
            addToQueue(unit, 1);
        }
        addToQueue(unit, 3);
        for (int bit = 5; bit <= 13; ++bit) {
            if ((chosen & 1 << bit) == 0) {
                continue;
            }
            addToQueue(unit, bit);
        }
        addToQueue(unit, 14);
        addToQueue(unit, 16);
        addToQueue(unit, 17);
        assignUnitPos(unit, slot, startCost);
        return unit;
    }
    private static void moveUnit(int unit, int cardSlot, int slot) {
        unitTable[(unit - 1) * 47 + 1] = 3;
        detachUnit(unit, cardSlot);
        assignUnitPos(unit, slot, 0);
        adjustMood(unit, 0);
        int kind;
        int helper;
        // For kinds 3 and 4, the building whose type is in field 21 also gets the new slot.
        if ((kind = unitTable[(unit - 1) * 47]) == 3 || kind == 4) {
            if ((helper = findHelperUnit(unitTable[(unit - 1) * 47 + 21])) > 0) {
                addToQueue(helper, slot);
            }
        }
    }
    private static void detachUnit(int unit, int cardSlot) {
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
    private static void assignUnitPos(int unit, int slot, int startCost) {
        // Card and unit are linked both ways by 1-based index.
        cardTable[(slot - 1) * 6 + 5] = unit;
        unitTable[(unit - 1) * 47 + 18] = slot;
        moveIfChanged(unit, slot, startCost);
    }
    private static boolean moveIfChanged(int unit, int slot, int startCost) {
        int myX = unitTable[(unit - 1) * 47 + 6] >> 14;
        int myY = unitTable[(unit - 1) * 47 + 7] >> 14;
        int targetX = cardTable[(slot - 1) * 6 + 1];
        int targetY = cardTable[(slot - 1) * 6 + 2];
        int kind = unitTable[(unit - 1) * 47];
        // This is set before any early return, so it stays -1 when the unit is already there or no
        // path is found.
        unitTable[(unit - 1) * 47 + 16] = -1;
        if (kind == 1 || kind == 2) {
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
        return findPath(unit, targetX, targetY, startCost);
    }
    private static boolean findPath(int unit, int goalCol, int goalRow, int startCost) {
        int startCol = unitTable[(unit - 1) * 47 + 6] >> 14;
        int startRow = unitTable[(unit - 1) * 47 + 7] >> 14;
        clearBytes(blockedMask, 0);
        fillShorts(nodeTable, 0);
        // blocked map cells; a row whose last cell is blocked is also blocked across the margin
        for (int ty = 0; ty < 32; ++ty) {
            boolean rowEndBlocked = false;
            for (int tx = 0; tx < 40; ++tx) {
                if ((rowEndBlocked = getBit(blockedCells, 0 + ty * 40 + tx) != 0)) {
                    setBit(blockedMask, ty * 50 + tx);
                }
            }
            if (!rowEndBlocked) continue;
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
        clearPath(unit);
        boolean moved = true;
        boolean found = false;
        if (startCol == goalCol && startRow == goalRow) {
            moved = false;
        }
        if (moved) {
            int endNode;
            clearBytes(openCells, 0);
            int n = 0;
            while (n < 1600) {
                // All 1600 nodes, one per cell of the 50x32 grid, are threaded into a free list
                // whose last link is -1.
                nodeTable[n * 6 + 5] = n == 1599 ? -1 : (short) (n + 1);
                ++n;
            }
            freeNode = 0;
            openHead = -1;
            goalX = goalCol;
            goalY = goalRow;
            pathStartTotal = startCost;
            endNode = addOpenNode(startCol, startRow, -1, 0);
            // A* search over the 50x32 grid
            search:
            while (openHead != -1) {
                int node = openHead;
                if (openHead != -1) {
                    openHead = nodeTable[openHead * 6 + 5];
                }
                int nodeCost = nodeTable[node * 6];
                short bx = nodeTable[node * 6 + 2];
                short by = nodeTable[node * 6 + 3];
                int dy = -1;
                while (dy <= 1) {
                    int dx = -1;
                    while (dx <= 1) {
                        int nx = bx + dx;
                        int ny = by + dy;
                        if (!(nx < 0 || nx >= 50 || ny < 0 || ny >= 32 || getBit(blockedMask, ny * 50 + nx) != 0)) {
                            int tentG;
                            if (getBit(openCells, ny * 50 + nx) != 0) {
                                // already reached: relink a matching open node if this route is cheaper
                                tentG = nodeCost + moveCost(dx, dy);
                                int prevNode = -1;
                                int openNode = openHead;
                                int estimate = estimateDistance(nx, ny);
                                int tentH = estimate + tentG;
                                while (openNode != -1) {
                                    int next = nodeTable[openNode * 6 + 5];
                                    // Only nodes still on the open list can be improved. A node
                                    // already taken from the list is not revisited.
                                    if (nodeTable[openNode * 6 + 2] == nx && nodeTable[openNode * 6 + 3] == ny && tentH < nodeTable[openNode * 6 + 1]) {
                                        nodeTable[openNode * 6] = (short) tentG;
                                        nodeTable[openNode * 6 + 1] = (short) tentH;
                                        nodeTable[openNode * 6 + 4] = (short) node;
                                        // The node is unlinked and its link cleared before
                                        // insertOpenNode puts it back.
                                        nodeTable[openNode * 6 + 5] = -1;
                                        if (prevNode == -1) {
                                            openHead = next;
                                        } else {
                                            nodeTable[prevNode * 6 + 5] = (short) next;
                                        }
                                        insertOpenNode(openNode);
                                    }
                                    prevNode = openNode;
                                    openNode = next;
                                }
                            } else {
                                tentG = nodeCost + moveCost(dx, dy);
                                int cand = addOpenNode(nx, ny, node, tentG);
                                // The goal is tested when a node is generated, not when it leaves
                                // the open list, so the first route to reach it ends the search.
                                if (nx == goalCol && ny == goalRow) {
                                    endNode = cand;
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
                int head = endNode;
                int tail = -1;
                while (head >= 0) {
                    int snext = nodeTable[head * 6 + 4];
                    nodeTable[head * 6 + 4] = (short) tail;
                    tail = head;
                    head = snext;
                }
                // The walk starts at node 0, so the start cell must have taken the first free
                // node.
                int pathNode = 0;
                // The value passed as startCost is the starting total. A start of 800 followed by two
                // diagonal steps ends at 1080.
                int pathCost = pathStartTotal;
                int prevX = -100;
                int prevY = -100;
                while (true) {
                    int pathX = nodeTable[pathNode * 6 + 2];
                    int pathY = nodeTable[pathNode * 6 + 3];
                    // Only the first cell gets an extra entry at 0, and only when the starting
                    // total is positive.
                    if (prevX == -100 && pathCost > 0) {
                        insertPathPoint(unit, pathX, pathY, 0);
                    }
                    if (prevX != -100 && prevY != -100) {
                        // diagonal steps take longer than straight ones
                        if (abs(pathX - prevX) + abs(pathY - prevY) == 2) {
                            pathCost += 140;
                        } else {
                            pathCost += 100;
                        }
                    }
                    prevX = pathX;
                    prevY = pathY;
                    insertPathPoint(unit, pathX, pathY, pathCost);
                    if ((pathNode = nodeTable[pathNode * 6 + 4]) == -1) break;
                }
                if (distTable[(unit - 1) * 3 * 20] >= 0) {
                    unitTable[(unit - 1) * 47 + 16] = 0;
                }
            }
        }
        if (found) {
            setUnitState(unit, 1);
            return true;
        }
        return false;
    }
    private static int getSlotOccupant(int slot) {
        int kind = cardTable[(slot - 1) * 6];
        int value = cardTable[(slot - 1) * 6 + 5] & 0xFF;
        // Kind 18 slots report the unit of the active slot instead of their own.
        if (kind == 18) {
            value = cardTable[(lineHeadSlot - 1) * 6 + 5] & 0xFF;
        }
        return value;
    }

    private static void finishService(int unit, int delta) {
        // Records are 1-based: unit n starts at (n-1)*47 and building n at (n-1)*6. For this unit,
        // field 21 is read as a building index, and the visitor's field 21 as a kind.
        int building = unitTable[(unit - 1) * 47 + 21];
        int buildingType = cardTable[(building - 1) * 6];
        int visitor;
        if ((visitor = getSlotOccupant(building)) > 0) {
            int visitorKind = unitTable[(visitor - 1) * 47 + 21];
            int levelShift = 0;
            // A level 1 building shifts the visitor's animation to the next stat, so stat 2 is
            // used instead of 3.
            if (cardTable[(building - 1) * 6 + 3] == 1) {
                levelShift = 1;
            }
            int visitorAnim = lookupTaskInfo(visitorKind, 3 - levelShift);
            int unitAnim;
            // A negative stat 4 means the serving unit uses the visitor's animation.
            if ((unitAnim = lookupTaskInfo(visitorKind, 4)) < 0) {
                unitAnim = visitorAnim;
            }
            unitTable[(visitor - 1) * 47 + 14] = visitorAnim;
            setUnitState(visitor, 2);
            unitTable[(unit - 1) * 47 + 14] = unitAnim;
            setUnitState(unit, 2);
            adjustMood(visitor, delta);
            int unitType;
            int helperLevel;
            if ((unitType = unitTable[(unit - 1) * 47]) == 2 && (helperLevel = unitTable[(unit - 1) * 47 + 19] >> 20 & 0x3f) > 0) {
                unitTable[(visitor - 1) * 47 + 19] |= 8;
            }
            int price = lookupTaskInfo(visitorKind, 5);
            int payment = unitTable[(visitor - 1) * 47 + 20] + price;
            int iconBuilding = building;
            if (visitorKind == 14) {
                int customerType = unitTable[(visitor - 1) * 47 + 19] >> 26 & 0x3f;
                // Field 13 is fixed point with 16384 per whole unit. It is rounded up to whole
                // units, then reduced by one, and never goes below 0. For example, 40000 rounds up
                // to 3, which gives mood 2. Mood 4 is the only value that counts as perfect.
                int mood = max(0, max(0, unitTable[(visitor - 1) * 47 + 13] + 16384 - 1 >> 14) - 1);
                // customerKinds has 19 entries per customer type. The mood selects a column starting at column
                // 4.
                int tipPercent = customerKinds[customerType * 19 + (mood + 4)];
                if (findLink(23) > 0) {
                    // Item 23 replaces the mood-based percent with column 8 raised by a fifth, so
                    // 25 becomes 30.
                    tipPercent = customerKinds[customerType * 19 + 8] * 120 / 100;
                }
                int tip = payment * tipPercent / 100;
                boolean perfect = false;
                if (mood == 4) {
                    perfect = true;
                }
                allPerfect &= perfect;
                int totalBefore = score + GameScreen.bonus;
                score += payment;
                GameScreen.bonus += tip;
                int totalAfter = score + GameScreen.bonus;
                // HUD money uses the same 14-bit fixed point as the unit fields.
                easedValues[4] = totalAfter << 14;
                if (gameMode != 1) {
                    // Each goal fires only on the payment that crosses it. Threshold 14 is tested
                    // first, so a payment that crosses both goals shows only text 184.
                    if (totalAfter >= readLevelParam(14) && totalBefore < readLevelParam(14)) {
                        freeLinksOfType(13);
                        freeLinksOfType(10);
                        int effect;
                        if ((effect = addLink(10, 0, 7000, 805306370, true, true)) > 0) {
                            linkBuffer[(effect - 1 << 3) + 4] = 184;
                        }
                    } else if (totalAfter >= readLevelParam(12) && totalBefore < readLevelParam(12)) {
                        freeLinksOfType(13);
                        freeLinksOfType(10);
                        int effect;
                        if ((effect = addLink(10, 0, 7000, 805306370, true, true)) > 0) {
                            linkBuffer[(effect - 1 << 3) + 4] = 183;
                        }
                    }
                }
                int cellX = cardTable[(building - 1) * 6 + 1];
                // Each payment floats two rows higher than the one before, so labels at the same
                // building stack instead of overlapping.
                int cellY = cardTable[(building - 1) * 6 + 2] - (paymentCount << 1);
                int effect;
                if ((effect = addLink(12, 0, 1000, 805306369, true, false)) > 0) {
                    // Packs x into the high 16 bits and y into the low 16 bits. A negative y keeps
                    // only its low 16 bits.
                    linkBuffer[(effect - 1 << 3) + 3] = cellX * 10 << 16 & ~0xffff | cellY * 10 & (char) -1;
                    linkBuffer[(effect - 1 << 3) + 4] = payment << 16 & ~0xffff | tip & (char) -1;
                }
                paymentCount++;
                customersPaid++;
                // Paying customers float their icon at the type 18 building rather than at the
                // service building.
                iconBuilding = findBestSlot(18);
            }
            unitTable[(visitor - 1) * 47 + 20] = payment;
            int iconX = cardTable[(iconBuilding - 1) * 6 + 1];
            int iconY = cardTable[(iconBuilding - 1) * 6 + 2];
            // The icon shows the sign of the change. A delta of 0 shows no icon.
            if (delta > 0) {
                spawnLinkedEffect(85, 1200, iconX, iconY);
            } else if (delta < 0) {
                spawnLinkedEffect(84, 1200, iconX, iconY);
            }
        } else if (buildingType == 7) {
            addDelayedLink(1, 0, 10000, true);
            popQueue(unit);
        }
        updateLeftSoftKey();
    }
    private static void onTaskReached(int unit) {
        int needsShift = 0;
        if (unitTable[(unit - 1) * 47 + 13] <= 0) {
            finishVisit(unit);
            // Ends the partner's visit too. With no partner this passes 0, and finishVisit ignores
            // it.
            finishVisit(unitTable[(unit - 1) * 47 + 19] >> 8 & 0x3f);
        }
        int task;
        if ((task = unitTable[(unit - 1) * 47 + 21]) == 1) {
            int partner = unitTable[(unit - 1) * 47 + 19] >> 8 & 0x3f;
            // Only the lower-numbered unit of a pair acts, so the pair is sent and advanced once,
            // not twice.
            if (unit < partner && sendToNearest(unit, 1)) {
                popQueue(unit);
                popQueue(partner);
            }
        } else if (task == 3) {
            int cell = unitTable[(unit - 1) * 47 + 18];
            int cellType = 0;
            if (cell > 0) {
                cellType = cardTable[(cell - 1) * 6];
            }
            if (cellType != 1) {
                int target;
                if ((target = findBestSlot(1)) > 0) {
                    moveUnit(unit, cell, target);
                }
            } else {
                popQueue(unit);
            }
        } else if (task == 14) {
            int cell = unitTable[(unit - 1) * 47 + 18];
            int cellType = 0;
            if (cell > 0) {
                cellType = cardTable[(cell - 1) * 6];
            }
            if (cellType != 20) {
                sendToNearest(unit, 20);
            }
        } else if (task == 16) {
            int cell;
            if ((cell = unitTable[(unit - 1) * 47 + 18]) > 0) {
                detachUnit(unit, cell);
                needsShift = 1;
            }
            int exit;
            // Target x is fixed at 42, with the y of the exit building. Without an exit building
            // the unit walks to (0,0).
            int packed = (exit = findBestSlot(24)) == 0 ? 0 : 42 << 16 & ~0xffff | cardTable[(exit - 1) * 6 + 2] & (char) -1;
            findPath(unit, packed >> 16, (short) packed, 0);
            popQueue(unit);
        } else if (task == 17) {
            if (unit >= 1) {
                unitsChanged = true;
                // Type 0 marks the unit slot as free.
                unitTable[(unit - 1) * 47] = 0;
            }
            if (gameMode == 1 && unit == tutorialUnit) {
                setScreenState(6);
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
        if (unit > 0 && (unitTable[(unit - 1) * 47 + 19] & 1) == 0) {
            // Advances until task 16 is reached. Any task sequence that never reaches 16 loops
            // here forever.
            while (unitTable[(unit - 1) * 47 + 21] != 16) {
                popQueue(unit);
            }
            unitTable[(unit - 1) * 47 + 19] |= 1;
            unitTable[(unit - 1) * 47 + 19] &= ~0x10;
            if ((unitTable[(unit - 1) * 47 + 19] & 2) != 0) {
                unitTable[(unit - 1) * 47 + 19] &= ~2;
                bombCount++;
            }
            int cell;
            if (unit > 0 && (cell = unitTable[(unit - 1) * 47 + 18]) > 0) {
                // Scans all 35 unit slots, 47 ints each, and releases every claim that type 1 or
                // type 2 units hold on this cell.
                for (int offset = 0; offset < 1645; offset += 47) {
                    if (unitTable[offset] == 1 || unitTable[offset] == 2) {
                        removeFromQueue(offset / 47 + 1, cell);
                    }
                }
            }
            if (gameMode != 1) {
                int groupId = unitTable[(unit - 1) * 47 + 19] >> 20 & 0x3f;
                lostMask |= 1 << groupId;
            }
            customersLost++;
            setIntAt(274, 1 + getIntAt(274));
            if (gameMode == 1) {
                setScreenState(5);
                tutorialUnit = unit;
                freeLinksOfType(13);
                freeLinksOfType(10);
                int effect;
                if ((effect = addLink(13, 0, 5000, 805306370, true, true)) > 0) {
                    linkBuffer[(effect - 1 << 3) + 4] = 180;
                }
            }
            return true;
        }
        return false;
    }
    private static boolean findFreePair(int type, int[] result) {
        int count = 0;
        for (int offset = 0; offset < 270; offset += 6) {
            if (cardTable[offset] == type) {
                // Each key packs x above the record offset, so sorting orders buildings left to
                // right and breaks ties by record order. result must hold one entry per matching
                // building.
                result[count++] = cardTable[offset + 1] << 16 | offset;
            }
        }
        quickSort(result, 0, count - 1);
        // Type 20 pairs are searched from the rightmost building first.
        if (type == 20) {
            int high = count - 1;
            for (int low = 0; high > low; low++, high--) {
                int swap = result[high];
                result[high] = result[low];
                result[low] = swap;
            }
        }
        for (int index = 0; index <= count - 2; index++) {
            int first = result[index] & (char) -1;
            int second = result[index + 1] & (char) -1;
            // Only neighbours in sorted order count as a pair, and both occupant fields must be 0.
            // Indices are returned as 1-based cells in result[0] and result[1].
            if (cardTable[first + 5] == 0 && cardTable[second + 5] == 0) {
                result[0] = first / 6 + 1;
                result[1] = second / 6 + 1;
                return true;
            }
        }
        return false;
    }
    private static boolean sendToNearest(int unit, int type) {
        int position = unitTable[(unit - 1) * 47 + 6] >> 14 << 16 & ~0xffff | unitTable[(unit - 1) * 47 + 7] >> 14 & (char) -1;
        int target;
        if (type != 20) {
            int posX = position >> 16;
            short posY = (short) position;
            int nearest = -1;
            int bestDistance = Integer.MAX_VALUE;
            for (int offset = 0; offset < 270; offset += 6) {
                if (cardTable[offset] == type && cardTable[offset + 5] == 0) {
                    int dx = posX - cardTable[offset + 1];
                    int dy = posY - cardTable[offset + 2];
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
            target = findBestSlot(type);
        }
        if (target > 0) {
            int partner;
            // The partner is dropped (set to -1) if it is on another task or either unit has flag
            // 0x10. A unit left with -1 moves nowhere and the method returns false.
            if ((partner = unitTable[(unit - 1) * 47 + 19] >> 8 & 0x3f) > 0 && (unitTable[(unit - 1) * 47 + 21] != unitTable[(partner - 1) * 47 + 21]
                    || (unitTable[(unit - 1) * 47 + 19] & 0x10) != 0 || (unitTable[(partner - 1) * 47 + 19] & 0x10) != 0)) {
                partner = -1;
            }
            // A unit with no partner goes alone to the nearest free building. For a pair, the
            // found target only gates the move; findFreePair picks the cells.
            if (partner == 0) {
                moveUnit(unit, unitTable[(unit - 1) * 47 + 18], target);
                return true;
            }
            if (partner > 0 && unitTable[(partner - 1) * 47 + 1] == 3 && findFreePair(type, candidateSlots)) {
                int firstCell = candidateSlots[0];
                int secondCell = candidateSlots[1];
                // Swaps the cells when the order of the unit numbers is opposite to the order of
                // the cells' x, so both units keep the same left/right order.
                if ((unit - partner) * (cardTable[(firstCell - 1) * 6 + 1] - cardTable[(secondCell - 1) * 6 + 1]) < 0) {
                    int swap = firstCell;
                    firstCell = secondCell;
                    secondCell = swap;
                }
                moveUnit(unit, unitTable[(unit - 1) * 47 + 18], firstCell);
                moveUnit(partner, unitTable[(partner - 1) * 47 + 18], secondCell);
                return true;
            }
        }
        return false;
    }
    private static void placeOrder(int cell, int cellType, int unit) {
        int task = 0;
        if (unit > 0) {
            task = unitTable[(unit - 1) * 47 + 21];
        } else if (cellType == 7) {
            task = 18;
        } else if (cellType == 18) {
            task = 14;
        }
        if (task > 0) {
            int owner;
            // Tasks with no queue owner go to the selected unit's queue.
            if ((owner = findHelperUnit(task)) == 0) {
                owner = activeActor;
            }
            // An order is rejected if the cell is already queued or the queue already holds 9. A
            // rejected order gives effect 34 and sound 70 as feedback.
            if (queueIndexOf(owner, cell) < 0 && queueLength(owner) < 9) {
                addToQueue(owner, cell);
                int partner;
                // A partner on the same task has its cell queued as well, so both are served
                // together.
                if (unit > 0 && (partner = unitTable[(unit - 1) * 47 + 19] >> 8 & 0x3f) > 0 && unitTable[(partner - 1) * 47 + 21] == task) {
                    addToQueue(owner, unitTable[(partner - 1) * 47 + 18]);
                }
                updateLeftSoftKey();
                return;
            }
            freeLinksOfType(34);
            addDelayedLink(34, 0, 500, true);
            vibrate(70);
        }
    }
    private static void clearSelectedTask() {
        if (activeActor > 0) {
            int task = unitTable[(activeActor - 1) * 47 + 21];
            int base = (activeActor - 1) * 47 + 21;
            // Zeroes fields 21 to 45 of the selected record, the task and everything after it.
            for (int index = 0; index < 25; index++) {
                unitTable[base + index] = 0;
            }
            // Units in state 2 are given back the task they had before the clear.
            if (unitTable[(activeActor - 1) * 47 + 1] == 2) {
                addToQueue(activeActor, task);
            }
        }
        updateLeftSoftKey();
    }
    // Moves waiting units forward into free places of the line (type 20)
    private static void shiftWaitingLine() {
        // Each free place gets the first occupied place after it. Because moving leaves that place
        // free, a later pass fills it too. For example, with place 3 free and 4 and 5 occupied, 4
        // moves to 3 and then 5 moves to 4.
        for (int free = 1; free <= 45; free++) {
            if (cardTable[(free - 1) * 6] == 20 && cardTable[(free - 1) * 6 + 5] == 0) {
                for (int next = free + 1; next <= 45; next++) {
                    if (cardTable[(next - 1) * 6] == 20 && (cardTable[(next - 1) * 6 + 5] & 0xff) > 0) {
                        moveUnit(cardTable[(next - 1) * 6 + 5] & 0xff, next, free);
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
        sceneScript[13] = originX;
        sceneScript[14] = originY;
        sceneScript[0] = 1;
        sceneScript[1] = 1;
        sceneScript[2] = originX;
        sceneScript[3] = originY;
        sceneScript[4] = originX;
        sceneScript[5] = originY;
        sceneScript[6] = 0;
        sceneScript[7] = -1;
        sceneScript[8] = -1;
        sceneScript[9] = 0;
        sceneScript[10] = 0;
        sceneScript[12] = 15;
        sceneScript[11] = 1;
        int unitSlot = 0;
        int unitOffset;
        do {
            if ((unitOffset = drawOrder[unitSlot + 61]) != -1) {
                unitSlot++;
            }
        } while (unitOffset != -1 && !fullView && (unitTable[(unitOffset / 47) * 47 + 19] & 0x20) != 0);
        int unitDepth = unitOffset != -1 ? unitTable[unitOffset + 5] + (cellDepth(0, 1) >> 2 & 0xfffff00) : Integer.MAX_VALUE;
        int buildingSlot = 0;
        int buildingOffset;
        int buildingDepth = (buildingOffset = drawOrder[16]) != -1 ? cardTable[buildingOffset + 4] : Integer.MAX_VALUE;
        int particleDepth = sceneScript[12] == sceneScript.length ? Integer.MAX_VALUE : sceneScript[8];
        int effect;
        int effectDepth = (effect = activeLinkHead) < 0 ? Integer.MAX_VALUE : linkBuffer[effect + 6];
        int showMarkers = 1;
        if (getLinkProgress(51) > 0) {
            showMarkers = 0;
        }
        while (unitDepth != Integer.MAX_VALUE || buildingDepth != Integer.MAX_VALUE || sceneScript[12] != sceneScript.length || effect >= 0) {
            int depth;
            // Four sources, each already sorted by depth, are merged so everything draws back to
            // front. Any depth above 2^29-1 first resets the clip to the full 240x320 screen.
            if ((depth = min(min(min(min(Integer.MAX_VALUE, unitDepth), buildingDepth), particleDepth), effectDepth)) > 536870911) {
                setClip(0, 0, FRAME_W, FRAME_H);
            }
            if (depth == particleDepth) {
                runDrawScript(sceneScript, particleDepth);
                particleDepth = sceneScript[12] == sceneScript.length ? Integer.MAX_VALUE : sceneScript[8];
            }
            if (depth == buildingDepth) {
                int offset = drawOrder[buildingSlot + 16];
                // Buildings whose occupant field is 100 are kept in the depth order but not drawn.
                if (cardTable[offset + 5] != 100) {
                    int cell = offset / 6 + 1;
                    int cellX = cardTable[offset + 1];
                    int cellY = cardTable[offset + 2];
                    // Screen centre of a cell: a cell is 10 pixels, so cell 3 gives origin plus
                    // 35.
                    int screenX = originX + (cellX * 10 + (cellX + 1) * 10) / 2;
                    int screenY = originY + (cellY * 10 + (cellY + 1) * 10) / 2;
                    int type = cardTable[offset];
                    int level = cardTable[offset + 3];
                    int marker = 0;
                    if (flags[4]) {
                        int maxLevel;
                        if ((maxLevel = maxUpgradeLevel(type)) > 0) {
                            if (level == 0) {
                                marker = 2;
                            } else if (level < maxLevel) {
                                marker = 4;
                            }
                            if (cell == hintBuilding && level != itemLevel) {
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
                        level = bombCount > 0 ? bombCount : -1;
                    }
                    if (level >= 0) {
                        drawSlot(screenX, screenY, type, level, marker);
                    }
                    int queuePos;
                    if (mode == 20 && (queuePos = queueIndexOf(activeActor, cell)) >= 0 && cardTable[offset + 5] == 0) {
                        addIcon(87, -queuePos, screenX, screenY + getSlotOffset(cardTable[type], 4));
                    }
                }
                buildingSlot++;
                int nextOffset;
                buildingDepth = (nextOffset = drawOrder[buildingSlot + 16]) != -1 ? cardTable[nextOffset + 4] : Integer.MAX_VALUE;
            }
            int drawn;
            if (depth == unitDepth && (drawn = drawOrder[unitSlot + 61 - 1]) != -1) {
                int posX = unitTable[drawn + 6];
                int posY = unitTable[drawn + 7];
                // Unit positions are 14-bit fixed point. 8192 is half a cell, which centres the
                // unit horizontally.
                int screenX = originX + ((posX + 8192) * 10 >> 14);
                int screenY = originY + (posY * 10 >> 14);
                boolean visible = fullView;
                if (!fullView) {
                    if ((unitTable[drawn] == 3 || unitTable[drawn] == 4) && unitTable[drawn + 1] != 1) {
                        visible = true;
                    }
                }
                if (visible) {
                    drawUnit(screenX, screenY, drawn / 47 + 1, fullView, 0);
                }
                while (true) {
                    int nextOffset;
                    if ((nextOffset = drawOrder[unitSlot + 61]) != -1) {
                        unitSlot++;
                    }
                    if (nextOffset == -1 || fullView || (unitTable[(nextOffset / 47) * 47 + 19] & 0x20) == 0) {
                        unitDepth = nextOffset != -1 ? unitTable[nextOffset + 5] + (cellDepth(0, 1) >> 2 & 0xfffff00) : Integer.MAX_VALUE;
                        break;
                    }
                }
            }
            if (depth == effectDepth) {
                // Effects are drawn only up to the next depth of the other three sources, so they
                // stay interleaved with them.
                effectDepth = (effect = drawLinks(effect, min(particleDepth, min(unitDepth, buildingDepth)))) < 0 ? Integer.MAX_VALUE : linkBuffer[effect + 6];
            }
        }
        setClip(0, 0, FRAME_W, FRAME_H);
    }
    private static void resetView() {
        int top = min(0, 0);
        viewOffset = 0;
        headerHeight = drawOrder[0];
        viewRect[0] = 0;
        viewRect[1] = top;
        viewRect[2] = 400;
        viewRect[3] = FRAME_H;
    }
    private static void markCompleted() {
        // Only the first completion records the level. The save is written every time.
        if (saveData[279] < 2) {
            saveData[278] = (byte) campaign;
            saveData[279] = 2;
            saveDirty = true;
        }
        flushSaveData();
        replaceStackTop(19);
    }
    private static boolean allUpgradesBought() {
        boolean complete = true;
        for (int offset = 0; offset < 270; offset += 6) {
            // Empty records (type 0) are ignored, so with no buildings this returns true.
            if (cardTable[offset] != 0) {
                boolean maxed = false;
                if (cardTable[offset + 3] == maxUpgradeLevel(cardTable[offset])) {
                    maxed = true;
                }
                complete &= maxed;
            }
        }
        return complete;
    }
    private static void updateUpgradeHint() {
        itemType = -1;
        itemLevel = -1;
        hintBuilding = 0;
        message = "";
        hintWidth = -1;
        boolean lateStage = false;
        if (currentPage >= 4) {
            lateStage = true;
        }
        allUpgradesDone = lateStage;
        int cell;
        // The non-short-circuit & always runs the scan. Before stage 4 a hint can be shown even
        // when everything is bought.
        if (!(allUpgradesDone = lateStage & allUpgradesBought()) && (cell = findEntrySlot(cursorX, cursorY)) > 0) {
            int type = cardTable[(cell - 1) * 6];
            int level = cardTable[(cell - 1) * 6 + 3];
            int maxLevel;
            if ((maxLevel = maxUpgradeLevel(type)) > 0 && level < maxLevel) {
                hintBuilding = cell;
                itemType = type;
                // The hint offers the next level. Text 149 is used for a first build at level 0,
                // and 150 for an upgrade.
                itemLevel = level + 1;
                String name = replacePlaceholders(labels[upgradeNameIndex(itemType, itemLevel)],
                        new String[]{new StringBuffer().append(itemLevel).toString(), new StringBuffer().append(maxLevel).toString()});
                String[] parts = {level == 0 ? labels[149] : labels[150], name, formatNumber(upgradeCost(itemType, itemLevel))};
                message = replacePlaceholders(labels[151], parts);
                hintWidth = stringWidth(1024, message);
            }
        }
        // The hint time is reset even when no hint is found.
        hintTime = stateTime;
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
            if (markers[slot] == -1)
            {
                centerRect(iconBounds, sprite, x, y);
                clampRect(iconBounds, 1);
                int centerX = iconBounds[0] + iconBounds[2]/2;
                int centerY = iconBounds[1] + iconBounds[3]/2;
                markers[slot] = sprite;
                markers[slot + 1] = value;
                // X goes in the high 16 bits and Y in the low 16 bits; a negative Y would be read
                // back only through a (short) cast.
                markers[slot + 2] = centerX << 16 & 0xffff0000 | centerY & 0xffff;
                return;
            }
            slot += 3;
        }
    }
    private static void centerRect(int[] rect, int sprite, int x, int y)
    {
        int size = imageWidth(sprite) << 16 & 0xffff0000 | imageHeight(sprite) & 0xffff;
        int width = max(23, size >> 16);
        // The cast sign-extends the low 16 bits of the packed size.
        int height = max(23, (short)size);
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
        else if (rect[0] > FRAME_W - width - 1)
        {
            rect[0] = FRAME_W - width - 1;
        }
        else
        {
            insideX = true;
        }
        // The top limit is just under the header band whose height setupScreen stores in drawOrder[0].
        if (rect[1] < drawOrder[0] + 1)
        {
            rect[1] = drawOrder[0] + 1;
        }
        else if (rect[1] > FRAME_H - height - 1)
        {
            rect[1] = FRAME_H - height - 1;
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
            rect[0] = FRAME_W - rect[2];
            insideY = false;
            insideX = false;
        }
        return insideX & insideY;
    }
    private static void drawIcon(int slot, int x, int y)
    {
        int sprite;
        if ((sprite = markers[slot]) >= 0)
        {
            drawImage(sprite, x, y, 3, 0);
        }
        // For sprite 87 the second value is not a frame but minus the order's place in the queue,
        // drawn as its number from 1.
        if (sprite == 87)
        {
            graphics.setColor(11329512);
            drawString(1024, new StringBuffer().append(1 - markers[slot + 1]).toString(), x, y - getTextHeight(1024) / 2, 17);
            return;
        }
        int second;
        if ((second = markers[slot + 1]) >= 0)
        {
            drawImage(second, x, y, 3, 0);
        }
    }
    private static void setupScreen()
    {
        fillInts(cameraPos, 0);
        fillInts(anchorScaled, 0);
        fillInts(anchor, 0);
        for (int i = 0; i < 80; i++)
        {
            // Marks entries 16 to 95 of drawOrder as empty.
            drawOrder[i + 16] = -1;
        }
        int size = getTextHeight(1024);
        drawOrder[3] = size + 2;
        // The header is 140% of one text line plus 2; for example, a font height of 20 gives
        // 22*140/100 = 30.
        drawOrder[0] = (drawOrder[3]*140 / 100);
        drawOrder[1] = 72;
        drawOrder[2] = 144;
        drawOrder[15] |= 1<<3;
        // This is three text lines plus 6 pixels.
        int spacing = getTextHeight(1024)*3 + 6;
        drawOrder[13] = spacing;
        if (flags[0])
        {
            resetCamera();
        }
        else if (flags[1])
        {
            resetView();
        }
        updateViewport(cursorX, cursorY);
        snapshotPosition();
        if (stackSize > 0)
        {
            String savedText = messageText;
            boolean savedOpen = messageOpen;
            selectScreen(peekStack(0), true);
            // The text and flag are put back only if messageOpen was set before the call; otherwise
            // whatever selectScreen leaves in them stays.
            if (savedOpen)
            {
                messageText = savedText;
                messageOpen = true;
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
        int clampedX = clampValue(centerX, viewRect[0], viewRect[0] + viewRect[2] - 1);
        int clampedY = clampValue(centerY, viewRect[1], viewRect[1] + viewRect[3] - 1);
        cameraPos[0] = clampedX;
        cameraPos[1] = clampedY;
        cameraPos[2] = 1;
        cameraPos[3] = 1;
        // This is the screen size (240 by 320) less the cursor size.
        candidateSlots[0] = FRAME_W - viewOffset;
        candidateSlots[1] = FRAME_H - headerHeight;
        clampScrollRange(cameraPos, viewRect, candidateSlots, 0);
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
        int type = 0;
        // The slot is 1-based and 0 means no entry. Entries are 6 ints, and the first is used as
        // the type for getSlotOffset.
        if (slot > 0)
        {
            type = cardTable[(slot - 1)*6];
        }
        // Subtraction binds tighter than the shift, so the shifted value is the adjusted X. The
        // result is X in the high 16 bits and Y in the low 16 bits, read back with (short) to keep
        // the sign. For example, col 2, row 1 and type 7 give X = 25+24 = 49 and Y = 15-14-14 =
        // -13.
        return centerX - getSlotOffset(type, 5) << 16 & 0xffff0000 |
        (centerY - getSlotOffset(type, 3) + getSlotOffset(type, 4) & 0xffff);
    }
    private static void updateTarget(boolean immediate)
    {
        int packed;
        int x = (packed = getCellOffset(cursorX, cursorY)) >> 16;
        // The cast sign-extends the low 16 bits, so negative Y offsets come back correctly.
        short y = (short)packed;
        // Targets are in 18.14 fixed point, the same as anchorScaled. Coordinates from 131072 up
        // would overflow the shift.
        cursorPixelPos[0] = x<<14;
        cursorPixelPos[1] = y<<14;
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
    private static int getBoxSize(int id)
    {
        int length = imageBoxes.length;
        // imageBoxes records are 5 ints: id, offset X, offset Y, box width, box height.
        for (int i = 0; i < length; i += 5)
        {
            if (imageBoxes[i] == id)
            {
                return imageBoxes[i + 3] << 16 & 0xffff0000 | imageBoxes[i + 4] & 0xffff;
            }
        }
        // An id that is not listed falls back to its frame size, packed as width in the high and
        // height in the low 16 bits.
        return imageWidth(id) << 16 & 0xffff0000 | imageHeight(id) & 0xffff;
    }
    private static int getFrameOffset(int id)
    {
        int length = imageBoxes.length;
        for (int i = 0; i < length; i += 5)
        {
            if (imageBoxes[i] == id)
            {
                return imageBoxes[i + 1] << 16 & 0xffff0000 | imageBoxes[i + 2] & 0xffff;
            }
        }
        return 0;
    }
    private static void drawObject(int id, int x, int y, int align, int mode)
    {
        // A negative id draws nothing.
        if (id >= 0)
        {
            int length = imageBoxes.length;
            for (int i = 0; i < length; i += 5)
            {
                if (imageBoxes[i] == id)
                {
                    int offsetX = imageBoxes[i + 1];
                    int offsetY = imageBoxes[i + 2];
                    int sizeW = imageBoxes[i + 3];
                    int sizeH = imageBoxes[i + 4];
                    if (mode != 0)
                    {
                        // Mode 4 mirrors the offset horizontally and mode 5 vertically, so the
                        // frame stays in the same place inside its box when flipped.
                        if (mode == 4)
                        {
                            offsetX = sizeW - imageWidth(id) - offsetX;
                        }
                        else if (mode == 5)
                        {
                            offsetY = sizeH - imageHeight(id) - offsetY;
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
                    drawImage(id, drawX, drawY, 0, mode);
                    return;
                }
            }
            drawImage(id, x, y, align, mode);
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
                                        setClip(script[13], 0, script[0], script[14] + script[1]);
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
                                script[8] = positionDepth(script[pc++]*40, script[pc++] << 5);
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
                            int spriteW = imageWidth(pendingSprite);
                            int spriteH = imageHeight(pendingSprite);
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
                                        drawImage(pendingSprite, colX, rowY, 0, mode);
                                        colX += spriteW;
                                    }
                                    rowY += spriteH;
                                }
                            }
                            else
                            {
                                drawImage(pendingSprite, baseDrawX, baseDrawY, 0, mode);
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
        int isSpecial = 0;
        if (type == 18)
        {
            isSpecial = 1;
        }
        int isEight = 0;
        if (type == 8)
        {
            isEight = 1;
        }
        int isSeven = 0;
        if (type == 7)
        {
            isSeven = 1;
        }
        if (kind == 3)
        {
            if (isSeven != 0)
            {
                return 14;
            }
            if (isEight != 0)
            {
                return 13;
            }
            if (isSpecial != 0)
            {
                return 19;
            }
            if (isMiddle != 0)
            {
                return 13;
            }
            return 46;
        }
        if (kind == 4)
        {
            if (isSeven != 0)
            {
                return -14;
            }
            if (isEight != 0)
            {
                return 13;
            }
            if (isSpecial != 0)
            {
                return -26;
            }
            if (isMiddle != 0)
            {
                return 6;
            }
            return 30;
        }
        if (kind == 5 && isSeven != 0)
        {
            return -24;
        }
        return 0;
    }
    private static int getSlotSprite(int type)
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
            count = itemLevel;
            // A bob of up to 5 pixels from a 512-entry sine table in 2.14 fixed point. The index
            // is about half of stateTime - hintTime; for example, a difference of 100 gives 1600
            // >> 5 = 50.
            bobOffset = 5*sineTable[stateTime - hintTime << 4 >> 5 & 0x1ff] >> 14;
        }
        int isPlain = 0;
        // Flag 1 draws at x,y without the per-type offsets.
        if ((flags & 1) > 0)
        {
            isPlain = 1;
        }
        int spriteId = getSlotSprite(type);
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
        int rowShift = getSlotOffset(type, 4);
        if (isPlain == 0)
        {
            x -= getSlotOffset(type, 5);
        }
        int rowY = isPlain != 0 ? y: y + rowShift;
        if (spriteId != -1)
        {
            if (type == 8 && count > 0)
            {
                // Copies are spaced a quarter of the frame width apart and centred on x. For
                // example, a count of 3 and a width of 40 give step 10 and a start at x-10.
                int step = imageWidth(spriteId) >> 2;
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
                    int packedPos = getBoxSize(spriteId);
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
                drawObject(markerId, x, rowY - ((short)getBoxSize(spriteId) >> 1) - bobOffset, 3, 0);
            }
        }
        if (type == 7 && ammoCount > 0)
        {
            graphics.setColor(11329512);
            // The ammo count is drawn at the unshifted y, not at the row position.
            drawString(1024, new StringBuffer().append(ammoCount).toString(), x, y, 33);
        }
    }

    private static void drawUnit(int x, int y, int unit, boolean showIcon, int clipToBox) {
        int card = unitTable[(-1 + unit) * 47 + 18];
        int cardKind = 0;
        if (card > 0)
            cardKind = cardTable[(card - 1) * 6];
        int state = unitTable[(-1 + unit) * 47 + 1];
        int clipLeft = -1;
        int clipTop = -1;
        int clipW = -1;
        int clipH = -1;
        if (clipToBox == 1) {
            clipLeft = x - 28;
            clipW = 56;
            clipTop = y - 93;
            clipH = 93;
        }
        int unitType = unitTable[(-1 + unit) * 47];
        boolean isVisitor = false;
        if (unitType == 3 || unitType == 4)
            isVisitor = true;
        int rowShift;
        if ((!isVisitor) || (cardKind < 1) || (cardKind > 6)
                || (unitTable[(-1 + unit) * 47 + 1] == 1))
            rowShift = 30;
        else if (cardKind == 2)
            rowShift = 20;
        else
            rowShift = getSlotOffset(cardKind, 4);
        int rowY = y + rowShift;
        // Rounds the 14-bit fixed-point field 13 up to whole units and clamps it at 0. Addition
        // binds tighter than the shift, so 16384 gives 1, 16385 gives 2, and 0 gives 0.
        int mood = max(0,
                -1 + unitTable[(-1 + unit) * 47 + 13] + 16384 >> 14);
        boolean effectActive = false;
        int attrHead = unitTable[(-1 + unit) * 47 + 2];
        int direction = unitTable[(-1 + unit) * 47 + 3];
        int flip = 0;
        // Direction 2 is resolved from the change between fields 6/7 and 10/11. A larger vertical
        // change gives 3 or 4. Otherwise any horizontal change gives 5, with flip 4 when it is
        // positive. No change gives 1. Equal deltas count as horizontal.
        if (direction == 2) {
            int dx = unitTable[(-1 + unit) * 47 + 6]
                    - unitTable[(-1 + unit) * 47 + 10];
            int dy;
            if (abs(dy = unitTable[(-1 + unit) * 47 + 7]
                    - unitTable[(-1 + unit) * 47 + 11]) > abs(dx)) {
                int movingDown = 0;
                if (dy > 0)
                    movingDown = 1;
                direction = 4 - movingDown;
            }
            else if (abs(dx) > 0) {
                direction = 5;
                if (dx > 0)
                    flip = 4;
            }
            else
                direction = 1;
        }
        int attr;
        if ((attr = findAttribute(attrHead, direction)) != -1) {
            int valueIndex;
            int sprite = attributeValues[valueIndex = attr + 1];
            int frameCount;
            // Animated only when the direction's period is non-negative and more than one frame
            // exists. With 4 frames, period 8 and field 4 = 13, the offset is 4*5/8 = 2.
            if ((animTimings[direction << 1] >= 0) && (frameCount = attributeValues[valueIndex + 1]) > 1) {
                int period = animTimings[(direction << 1) + 1];
                sprite += frameCount * (unitTable[(-1 + unit) * 47 + 4] % period)
                        / period;
            }
            // Clip to the 56x93 box above the unit, then restore the full 240x320 screen before
            // anything else draws.
            if (clipToBox != 0)
                setClip(clipLeft, clipTop, clipW, clipH);
            drawObject(sprite, x, rowY, 33, flip);
            if (clipToBox != 0)
                setClip(0, 0, FRAME_W, FRAME_H);
            int overlayAttr;
            if ((overlayAttr = findAttribute(attrHead,
                    attributeValues[attr + 3])) != -1) {
                sprite = attributeValues[overlayAttr + 1];
                drawObject(sprite, x + attributeValues[attributeHeads[attrHead]
                        - 3 + 1], rowY + attributeValues[attributeHeads[attrHead]
                        - 3 + 2], 33, flip);
            }
            if ((unitTable[(-1 + unit) * 47 + 19] & 2) != 0) {
                drawObject(10, x, rowY, 33, 0);
                effectActive = true;
            }
        }
        if (!effectActive)
            if ((findLink(22) <= 0)
                    && (findLink(20) <= 0)) {
            }
            else
                effectActive = true;
        if ((isVisitor) && (showIcon)) {
            int iconSprite = -1;
            int iconValue = -1;
            // Single-pass loop so that break can skip the remaining checks once a sprite is
            // chosen.
            do {
                if (cardKind == 26 || (unitTable[(-1 + unit) * 47 + 19] & 1) != 0) {
                    iconSprite = 62;
                    iconValue = 69;
                    break;
                }
                if ((unitTable[(-1 + unit) * 47 + 19] & 16) != 0) {
                    iconSprite = 62;
                    iconValue = 68;
                }
                else if (state == 3) {
                    int heldIndex;
                    if ((card > 0) && ((heldIndex = queueIndexOf(
                            activeActor, card)) >= 0)) {
                        iconSprite = 87;
                        iconValue = -heldIndex;
                    }
                    if (iconSprite == -1) {
                        int visitorKind;
                        if ((cardKind < 1) || (cardKind > 6)) {
                            if (cardKind == 20) {
                                iconSprite = 62;
                                iconValue = 79;
                            }
                        }
                        else if ((visitorKind = unitTable[(-1 + unit) * 47 + 21]) == 14) {
                            iconSprite = 62;
                            iconValue = 79;
                        }
                        else if (visitorKind >= 5) {
                            int wantedKind = lookupTaskInfo(visitorKind,
                                    1);
                            if (cardKind == wantedKind) {
                                iconSprite = 62;
                                iconValue = 70 + (visitorKind - 5);
                            }
                            else
                                iconSprite = 63 + (wantedKind - 2);
                        }
                    }
                }
                break;
            } while (false);
            if (iconSprite != -1)
                addIcon(iconSprite, iconValue, x, rowY - 93);
        }
        if ((isVisitor)
                && ((state == 3) || ((state == 2) && (peekStack(0) == 21)))) {
            // fullFrame adds only effectActive. lastFrame also takes flag bit 8 and is used for the single slot at
            // mood - 1.
            int fullFrame = 80 + (effectActive ? 1 : 0);
            int boosted = 0;
            if ((unitTable[(-1 + unit) * 47 + 19] & 8) != 0)
                boosted = 1;
            int lastBoosted = boosted | (effectActive ? 1 : 0);
            int lastFrame = 80 + lastBoosted;
            int pass = 0;
            // Pass 0 draws frame 83 in all five slots. Pass 1 overlays them and fills slots below
            // mood. Slots are drawn right to left, 4 pixels apart.
            while (pass < 2) {
                int slotX = x + 8;
                int slotY = rowY - 55;
                int slot = 4;
                while (slot >= 0) {
                    int isLast;
                    if (slot != mood - 1)
                        isLast = 0;
                    else
                        isLast = 1;
                    int frame = -1;
                    if (pass == 0)
                        frame = 83;
                    else {
                        frame = 82;
                        if (slot < mood)
                            frame = isLast != 0 ? lastFrame : fullFrame;
                    }
                    if (frame != -1)
                        drawImage(frame, slotX, slotY, 3, 0);
                    slot--;
                    slotX -= 4;
                }
                pass++;
            }
        }
        if ((isVisitor) && (state == 2)) {
            int serviceTotal;
            if ((serviceTotal = unitTable[(-1 + unit) * 47 + 14]) > 0) {
                // Lost share of field 14 in 10-bit fixed point. With 14 = 100 and 15 = 25:
                // 75*1024/100 = 768, and 768*28 >> 10 = 21 pixels of the 28-pixel bar.
                int doneShare = (serviceTotal - unitTable[(-1 + unit) * 47 + 15] << 10)
                        / serviceTotal;
                int barTop = rowY - 93;
                int barLeft = x - 14;
                int doneWidth = doneShare * 28 >> 10;
                graphics.setColor(0);
                graphics.fillRect(barLeft + doneWidth, barTop, 28 - doneWidth, 11);
                graphics.setColor(65280);
                graphics.fillRect(barLeft, barTop, doneWidth + 1, 11);
                graphics.setColor(16777215);
                graphics.drawRect(barLeft, barTop, 28, 11);
            }
        }
    }
    private static void drawCursor() {
        int x = originX + (cursorPixelPos[0] >> 14);
        int y = originY + (cursorPixelPos[1] >> 14);
        int topState;
        int swayProgress;
        // The top of the stack picks the states that sway, and order 34's value drives the
        // sideways sway.
        if ((((topState = peekStack(0)) == 20) || (topState == 11))
                && ((swayProgress = getLinkProgress(34)) > 0))
            x += sineTable[swayProgress << 2 >> 5 & 511]
                    * (imageWidth(5) >> 3) >> 14;
        drawImage(5, x, y, 20, 0);
    }
    // Returns the drawn box position packed as (x << 16) | y.
    private static int drawPopupBox(int style, int x, int y, int w, int h,
            int card, int progress) {
        int targetX = x + (w >> 1);
        int targetY = y + (h >> 1);
        int centerX = targetX;
        int centerY = targetY;
        // Below 16384 (1.0) the box grows and slides from the card cell's centre toward its
        // target. The slide finishes at 8192, while the size keeps changing until 16384.
        if (progress < 16384) {
            if (card > 0) {
                int column = cardTable[(card - 1) * 6 + 1];
                int row;
                // Cell centre is 10*c + 5 before the anchor is subtracted, so column 3 gives 35.
                int startX = (10 * column + (1 + column) * 10) / 2
                        - anchor[0];
                int startY = (10 * (row = cardTable[(card - 1) * 6 + 2]) + (1 + row)
                        * 10) / 2 - anchor[1];
                int slide = min(progress, 8192);
                centerX = startX + (targetX - startX) * slide / 8192;
                centerY = startY + (targetY - startY) * slide / 8192;
            }
            w = w * interpolate(progress, 0) >> 14;
            h = h * interpolate(progress, 1) >> 14;
        }
        int left = centerX - (w >> 1);
        int top = centerY - (h >> 1);
        int borderColor = 0;
        int fillColor = 0;
        if (style == 0) {
            borderColor = 0;
            fillColor = 16777215;
        }
        else if (style == 1) {
            borderColor = 16777215;
            fillColor = 6681313;
        }
        else if (style == 2) {
            borderColor = 8841727;
            fillColor = 16777215;
        }
        else if (style == 3) {
            borderColor = 0;
            fillColor = 16777215;
        }
        fillBox(borderColor, fillColor, left, top, w, h);
        // Packs x into the high 16 bits and y into the low 16. A negative y keeps only its low 16
        // bits, so callers must sign-extend it when unpacking.
        return (left << 16 & -65536) | top & '\uffff';
    }
    /**
     * Returns a scale where 16384 is 100%. Below 8192 it grows linearly, so 4096 gives 50% (8192).
     * From 8192 on it wobbles around 100% with an amplitude falling from 20 to 0. axis picks the
     * table entry a quarter turn (128 of 512) ahead.
     */
    private static int interpolate(int progress, int axis) {
        int angle = 0;
        int percent = 100;
        int amplitude;
        if (progress >= 8192) {
            int wobbleStep = 50
                    * ((progress - 8192) * 100 / 50)
                    >> 14;
            angle = wobbleStep * 32768 / 50 / 2;
            amplitude = 20 * (50 - wobbleStep) / 50;
        }
        else {
            percent = 100 * (progress * 100 / 50) >> 14;
            amplitude = 0;
        }
        if (amplitude > 0)
            percent = 100 + (amplitude
                    * (axis == 0 ? sineTable[angle >> 5 & 511]
                            : sineTable[128 + (angle >> 5) & 511])
                    >> 14);
        return percent * 16384 / 100;
    }
    private static void fillBox(int borderColor, int fillColor, int x, int y, int w,
            int h) {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, w, h);
        // Outline drawn after the fill so the border stays on top.
        graphics.setColor(borderColor);
        graphics.drawRect(x, y, w, h);
    }
    private static String formatNumber(int i) {
        return replacePlaceholder(labels[61],
                groupThousands(String.valueOf(i),
                        labels[62]),
                1);
    }
    private static String formatTime(int seconds, boolean minutesOnly) {
        // Splits seconds into digits. 3725 gives hours 0,1, seconds 0,5, and minutes 0,2 when minutesOnly is
        // false. When minutesOnly is true the minutes are not wrapped and give 6,2.
        int secTens = seconds % 60 / 10;
        int secOnes = seconds % 60 % 10;
        int minutes = seconds / 60;
        int hourTens = minutes / 60 / 10;
        int hourOnes = minutes / 60 % 10;
        int minOnes;
        if (!minutesOnly)
            minutes %= 60;
        int minTens = minutes / 10;
        minOnes = minutes % 10;
        String[] digits = new String[6];
        digits[0] = String.valueOf(hourTens);
        digits[1] = String.valueOf(hourOnes);
        digits[2] = String.valueOf(minTens);
        digits[3] = String.valueOf(minOnes);
        digits[4] = String.valueOf(secTens);
        digits[5] = String.valueOf(secOnes);
        return replacePlaceholders(minutesOnly ? labels[58] : labels[57], digits);
    }
    private static void drawBars(int value, boolean showMessage) {
        int stripTop = 0;
        for (int strip = 0; strip < 2; strip++) {
            int stripHeight;
            int halfHeight = (stripHeight = drawOrder[0]) >> 1;
            int barInset = (stripHeight - drawOrder[3]) >> 1;
            int slide = 0;
            // Slides the bar in from above while easedValues[0] is below 16384. With 8192 and
            // height 30 the offset is -15.
            if (easedValues[0] != 16384)
                slide = -stripHeight + (easedValues[0] * stripHeight >> 14);
            int stripY = slide + stripTop;
            graphics.setColor(strip == 0 ? 13562357 : 16109289);
            graphics.fillRect(0, stripY, FRAME_W, halfHeight);
            graphics.setColor(strip == 0 ? 10413563 : 16490193);
            graphics.fillRect(0, stripY + halfHeight, FRAME_W, stripHeight - halfHeight);
            graphics.setColor(11329512);
            if (strip == 0) {
                String valueText = formatNumber(value);
                if (gameMode == 1) {
                    int textY = stripY + halfHeight - getTextHeight(1024) / 2;
                    drawString(1024, valueText, 72, textY, 17);
                    drawString(1024,
                            formatTime(elapsedSeconds, true),
                            168, textY, 17);
                }
                else if (flags[4]) {
                    int textY = stripY + ((stripHeight - getTextHeight(1024)) >> 1);
                    drawString(1024,
                            replacePlaceholder(labels[143],
                                    formatNumber(getIntAt(158)), 1),
                            SCREEN_CENTER_X, textY, 17);
                }
                else {
                    int goalScore = readLevelParam(12);
                    int expertScore = readLevelParam(14);
                    // The first 80% of the bar covers 0..readLevelParam(12). The remaining 20% covers
                    // readLevelParam(12)..readLevelParam(14), and the value is clamped to the latter.
                    value = min(value, expertScore);
                    int rightWidth = drawOrder[2];
                    int leftWidth = drawOrder[1];
                    // Splits the space left by both bars into three equal gaps: left, middle and
                    // right.
                    int gap = (FRAME_W - rightWidth - leftWidth) / 3;
                    int rightX = FRAME_W - rightWidth - gap;
                    int barTop = stripY + barInset;
                    int barHeight = drawOrder[3];
                    graphics.setColor(8421504);
                    graphics.fillRect(rightX, barTop, rightWidth, barHeight);
                    int goalWidth = (rightWidth - 2)
                            * 80 / 100;
                    int expertWidth = (rightWidth - 2) - goalWidth;
                    int innerY = barTop + 1;
                    int rightInnerX = rightX + 1;
                    int expertX = rightInnerX + goalWidth;
                    int innerHeight = barHeight - 2;
                    graphics.setColor(14020601);
                    graphics.fillRect(rightInnerX, innerY, goalWidth, innerHeight);
                    graphics.setColor(11593983);
                    graphics.fillRect(expertX, innerY, expertWidth, innerHeight);
                    int goalFill;
                    if ((goalFill = min(value,
                            goalScore) * goalWidth / goalScore) > 0) {
                        graphics.setColor(16740066);
                        graphics.fillRect(rightInnerX, innerY, goalFill, innerHeight);
                    }
                    int expertFill;
                    if ((value > goalScore) && ((expertFill = (value - goalScore)
                            * expertWidth / (expertScore - goalScore)) > 0)) {
                        graphics.setColor(16730699);
                        graphics.fillRect(expertX, innerY, expertFill, innerHeight);
                    }
                    graphics.setColor(8108741);
                    drawString(1024, valueText,
                            rightX + (rightWidth >> 1),
                            stripY + halfHeight + (-50 * getTextHeight(1024) / 100),
                            17);
                    int phaseLength;
                    int phaseFill;
                    int leftInnerX = gap + 1;
                    barTop = stripY + barInset;
                    barHeight = drawOrder[3];
                    graphics.setColor(8421504);
                    graphics.fillRect(gap, barTop, leftWidth, barHeight);
                    phaseFill = leftWidth - 2;
                    graphics.setColor(14020601);
                    graphics.fillRect(leftInnerX, barTop + 1, phaseFill, barHeight - 2);
                    // Below 3 the second bar stays empty and above 3 it stays full. At 3 it
                    // shrinks by phaseTimer out of readLevelParam(8)*1000.
                    if (roundState >= 3) {
                        if (roundState == 3)
                            if ((phaseLength = readLevelParam(8)
                                    * 1000) > 0) {
                                if (phaseTimer > 0)
                                    phaseFill = (phaseFill - 1)
                                            * (phaseLength - phaseTimer) / phaseLength;
                            }
                            else
                                phaseFill = 0;
                    }
                    else {
                        phaseFill = 0;
                    }
                    graphics.setColor(16740066);
                    graphics.fillRect(gap + 1, barTop + 1, phaseFill, barHeight - 2);
                }
            }
            else if ((strip == 1) && (hintWidth > 0)) {
                // hintWidth is taken as the message width so the text is centred on 240. Text
                // wider than the screen stays still briefly, then scrolls left with period 4000. A
                // second copy hintWidth + 60 further right fills the gap.
                int messageX = SCREEN_CENTER_X - (hintWidth >> 1);
                int messageY = stripY + ((stripHeight - getTextHeight(1024)) >> 1);
                int scrollSpan = 0;
                if (messageX < 0) {
                    messageX = 0;
                    int scrollTime;
                    if ((scrollTime = (stateTime - hintTime)
                            + -500) > 0) {
                        scrollSpan = hintWidth + 60;
                        messageX = 0 - scrollSpan * (scrollTime % 4000) / 4000;
                    }
                }
                drawString(1024, message, messageX, messageY, 20);
                int copyX;
                if ((scrollSpan > 0) && ((copyX = messageX + scrollSpan) < FRAME_W))
                    drawString(1024, message, copyX, messageY, 20);
            }
            // Without showMessage only the top bar is drawn.
            if (!showMessage)
                break;
            stripTop += stripHeight;
        }
    }
    private static void clearScreen() {
        fillGradientRect(0, 0, FRAME_W, FRAME_H, 11991551, 6286335, 40);
    }
    // Text wider than the box scrolls back and forth inside it.
    private static void drawScrollingText(int font, String text, int x, int y,
            int width, int boxWidth, int padding) {
        // Text fits when its width plus padding on both sides fits the box, and it is then
        // centred.
        if (width + (padding << 1) <= boxWidth)
            drawString(1024, text,
                    x + (boxWidth - width) / 2, y, 20);
        else {
            setClip(x, y - padding, boxWidth, FRAME_H - y);
            int innerX = x + padding;
            int innerWidth = (boxWidth - (padding << 1));
            // Half-period of the back-and-forth scroll. It grows with how much the text overflows,
            // plus 200 of rest at each end.
            int halfPeriod = (width - innerWidth)
                    * 1000 / innerWidth + 400;
            int cycleTime;
            // Folds time into a triangle wave so the text returns instead of jumping back.
            if ((cycleTime = stateTime % (halfPeriod * 2)) > halfPeriod)
                cycleTime = halfPeriod * 2 - cycleTime;
            int scroll = 0;
            if (cycleTime >= 200)
                if (cycleTime <= halfPeriod - 200)
                    scroll = -(width - innerWidth) * (cycleTime - 200) / (halfPeriod - 400);
                else
                    scroll = -(width - innerWidth);
            drawString(1024, text, innerX + scroll, y, 20);
            setClip(0, 0, FRAME_W, FRAME_H);
        }
    }
    private static void layoutPuzzlePanel() {
        int abovePercent = 100;
        int extraGap = 0;
        int controlHeight = 0;
        if (puzzleType == 4) {
            extraGap = 3;
            abovePercent = 100;
        }
        else if (puzzleType == 6) {
            extraGap = 12;
            abovePercent = 0;
        }
        else if (puzzleType == 5) {
            // Evaluates to 24.
            controlHeight = max(20, 13) + 4;
            abovePercent = 0;
        }
        else if (puzzleType == 3)
            controlHeight = 34;
        int maxWidth = puzzleData[6];
        // Widest of labels 182..216 and puzzleData[6], capped at 204 so the panel fits within 216
        // pixels including the 12-pixel margin.
        for (int labelId = 182; labelId <= 216; labelId++) {
            maxWidth = max(maxWidth,
                    stringWidth(1024, labels[labelId]));
        }
        int panelWidth;
        int textBoxWidth = min(maxWidth, 204);
        puzzleData[10] = textBoxWidth;
        puzzleData[11] = (getTextHeight(1024) * 4) / 3;
        puzzleData[0] = (panelWidth = textBoxWidth + 12);
        puzzleData[1] = 12 + puzzleData[11] + puzzleData[7] + extraGap;
        puzzleData[4] = puzzleData[1] + controlHeight;
        puzzleData[12] = (panelWidth - puzzleData[10]) >> 1;
        puzzleData[13] = 6;
        puzzleData[8] = (panelWidth - puzzleData[6]) >> 1;
        int textBottom = 6 + puzzleData[11];
        puzzleData[9] = textBottom + extraGap * abovePercent / 100;
        // About half the panel width plus 13, never more than 108.
        puzzleData[5] = min((panelWidth + 23 + 4) >> 1, 108);
    }

    private static void startPuzzle(int type, int unit) {
        fillInts(puzzleData, 0);
        // Units are 1-based, with 47 ints per unit record.
        int item = unitTable[(unit - 1) * 47 + 2];
        int variant = 0;
        if (item == 16) {
            variant = 1;
        }
        puzzleData[15] = variant;
        int extraType = 0;
        if (attributeValues[attributeHeads[item] - 3] == 1) {
            extraType = 1;
        }
        panelOpen = false;
        currentIndex = 0;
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
                int position = getFrameOffset(sprite = piece + 103);
                puzzleData[slot++] = (position >> 16) + imageWidth(sprite) / 2;
                puzzleData[slot] = (short) position + imageHeight(sprite) / 2;
                // puzzleData[16..20] holds the 1-based piece number at each position. puzzleResult
                // counts the board solved only when position i holds piece i + 1.
                puzzleData[piece + 16] = piece + 1;
            }
            int first = randomBelow(5);
            int second;
            // The indices differ from each other. At difficulty 5 and up, all four indices differ,
            // so the two swaps touch disjoint positions.
            while ((second = randomBelow(5)) == first) {}
            swapSpriteSlots(first, second);
            if (difficulty >= 5) {
                int third;
                while ((third = randomBelow(5)) == first || third == second) {}
                int fourth;
                while ((fourth = randomBelow(5)) == first || fourth == second || fourth == third) {}
                swapSpriteSlots(third, fourth);
            }
            int margin = 0;
            // first pass finds the largest piece, second pass places pieces off screen
            for (int pass = 0; pass < 2; pass++) {
                for (int piece = 0; piece < 5; piece++) {
                    if (pass == 0) {
                        int sprite = piece + 103;
                        margin = max(margin, max(imageWidth(sprite), imageHeight(sprite)));
                    } else {
                        int target = puzzleData[piece + 16] - 1;
                        int startX = 0;
                        int startY = 0;
                        if (piece == 0) {
                            startX = -margin;
                            startY = -margin;
                        } else if (piece == 1) {
                            startX = margin + FRAME_W;
                            startY = -margin;
                        } else if (piece == 2) {
                            startX = -margin;
                            startY = SCREEN_CENTER_Y;
                        } else if (piece == 3) {
                            startX = margin + FRAME_W;
                            startY = margin + FRAME_H;
                        } else if (piece == 4) {
                            startX = SCREEN_CENTER_X;
                            startY = margin + FRAME_H;
                        }
                        // The start goes to the slot of the piece now at this position, stored in
                        // 14-bit fixed point.
                        int slot = 36 + (target << 1);
                        puzzleData[slot] = startX << 14;
                        puzzleData[slot + 1] = startY << 14;
                    }
                }
            }
            // Set before snapPieces so that puzzleData[24..25] receives piece 4's home as the cursor
            // start.
            currentIndex = 4;
            snapPieces();
            int board = 102 + puzzleData[15];
            puzzleData[6] = imageWidth(board);
            puzzleData[7] = imageHeight(board);
            setPuzzleText(labels[200]);
        } else if (type != 13 && type != 12) {
            if (type == 6 || type == 7 || type == 11) {
                if (type == 6) {
                    puzzleType = 1;
                    setPuzzleText(labels[186]);
                    puzzleData[25] = 187;
                } else if (type == 7) {
                    puzzleType = 2;
                    setPuzzleText(labels[193]);
                    puzzleData[25] = 194;
                } else {
                    puzzleType = 3;
                    setPuzzleText(labels[202]);
                    puzzleData[25] = 203;
                    puzzleData[28] = max(0, 6);
                    puzzleData[27] = max(1, puzzleData[28]);
                    // 80 is five 16-pixel icons. With spacing 6 and an inset of 6, the width is 80
                    // + 24 + 12 = 116.
                    puzzleData[29] = 80 + 4 * puzzleData[28] + 2 * puzzleData[27];
                }
                int record = findAttribute(item, 40);
                short base = attributeValues[record + 1];
                puzzleData[23] = base;
                puzzleData[21] = base + 1;
                // drawPuzzle draws puzzleData[24] + result, so results -1, 0 and 1 pick parts base +
                // 2, base + 3 and base + 4.
                puzzleData[24] = base + 3;
                puzzleData[22] = 131 + puzzleData[15];
                puzzleData[26] = attributeValues[record + 3];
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
                        slot = randomBelow(5);
                    } while (puzzleData[slot + 16] != 0);
                    if (correct > 0) {
                        puzzleData[slot + 16] = 1;
                        correct--;
                        continue;
                    }
                    puzzleData[slot + 16] = -1;
                    wrong--;
                }
                int position = getBoxSize(puzzleData[22]);
                puzzleData[6] = position >> 16;
                puzzleData[7] = (short) position;
                // -1 means nothing is chosen yet, and puzzleResult then returns 0.
                currentIndex = -1;
            }
        } else {
            boolean alternate = false;
            if (type == 12) {
                alternate = true;
            }
            altVariant = alternate;
            puzzleType = extraType + 5;
            // Five x and y pairs of slot offsets from the board origin, read by drawPuzzle as
            // puzzleData[16 + 2 * slot].
            if (altVariant) {
                puzzleData[16] = 7;
                puzzleData[17] = 11;
                puzzleData[18] = 26;
                puzzleData[19] = 57;
                puzzleData[20] = 45;
                puzzleData[21] = 65;
                puzzleData[22] = 67;
                puzzleData[23] = 61;
                puzzleData[24] = 84;
                puzzleData[25] = 46;
            } else {
                puzzleData[16] = 22;
                puzzleData[17] = 50;
                puzzleData[18] = 48;
                puzzleData[19] = 64;
                puzzleData[20] = 66;
                puzzleData[21] = 57;
                puzzleData[22] = 83;
                puzzleData[23] = 47;
                puzzleData[24] = 96;
                puzzleData[25] = 33;
            }
            if (puzzleType == 6) {
                for (int slot = 0; slot < 5; slot++) {
                    puzzleData[slot + 26] = 0;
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
                    int slot = 26 + randomBelow(5);
                    if (puzzleData[slot] == 0) {
                        puzzleData[slot] = 1;
                        remaining--;
                    }
                } while (remaining > 0);
                sliderPosition = -1;
                setPuzzleText(altVariant ? labels[212] : labels[211]);
            } else {
                sliderTarget = 4;
                sliderPosition = 4 << 14;
                sliderHue = randomBelow(16);
                sliderGoal = randomBelow(8);
                sliderVariant = randomBelow(5);
                // This keeps the slider from starting on the goal. The goal is 0 to 7 while the
                // slider range is 0 to 8.
                if (sliderGoal == sliderTarget) {
                    sliderGoal++;
                }
                setPuzzleText(labels[209]);
            }
            int board = (altVariant ? 113 : 116) + puzzleData[15];
            puzzleData[6] = imageWidth(board);
            puzzleData[7] = imageHeight(board);
        }
        boolean pointer = false;
        if (puzzleType == 5 || puzzleType == 6 || puzzleType == 4) {
            pointer = true;
        }
        hasSelection = pointer;
        layoutPuzzlePanel();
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
            // halfway. gradientPalette must hold at least 17 * 3 bytes.
            from = 1 + (position >> 14) % 16;
            if ((to = 1 + from % 16) == 1) {
                // Only when wrapping from entry 16 to entry 1 does the first channel's end value
                // get 256 added.
                wrapBoost = 256;
            }
            blend = position >> 6 & 0xff;
        }
        for (int channel = 0; channel < 3; channel++) {
            int start = (gradientPalette[from * 3 + channel] & 0xff) * (256 - blend);
            int end = gradientPalette[to * 3 + channel] & 0xff;
            int boost = 0;
            if (channel == 0) {
                boost = wrapBoost;
            }
            rgb[channel] = start + (end + boost) * blend >> 8;
        }
    }
    private static void setPuzzleText(String text) {
        puzzleText = text;
        puzzleData[14] = stringWidth(1024, puzzleText);
    }
    /**
     * Returns 1 for solved, -1 for wrong and 0 for neutral or no choice. For types 1 to 3, it
     * returns the chosen slot's value.
     */
    private static int puzzleResult() {
        if (puzzleType == 4) {
            int solved = 1;
            for (int piece = 0; piece < 5; piece++) {
                int inPlace = 0;
                if (puzzleData[piece + 16] == piece + 1) {
                    inPlace = 1;
                }
                solved &= inPlace;
            }
            if (solved != 0) {
                return 1;
            }
            return -1;
        }
        if (puzzleType == 6) {
            int solved = 1;
            for (int slot = 0; slot < 5; slot++) {
                int empty = 0;
                if (puzzleData[slot + 26] == 0) {
                    empty = 1;
                }
                solved &= empty;
            }
            if (solved != 0) {
                return 1;
            }
            return -1;
        }
        if (puzzleType == 5) {
            // Returns 1 on the goal, 0 one step away and -1 further off.
            return clampValue(1 - abs(sliderTarget - sliderGoal), -1, 1);
        }
        if (currentIndex != -1) {
            return puzzleData[16 + currentIndex];
        }
        return 0;
    }
    private static void updatePuzzle(int state, int delta) {
        if (state == 22 && stateTime >= 400) {
            replaceStackTop(23);
        } else if (state == 23) {
            // A sliding puzzle counts as solved only once no piece is being dragged.
            if (puzzleResult() > 0 && puzzleType == 4 && dragState == 0) {
                puzzleSolved = true;
            }
            if (puzzleSolved) {
                handleCommand(state, 3);
            }
        } else if (state == 24) {
            if (stateTime >= 1000) {
                puzzleFinished = true;
            }
            if (puzzleFinished) {
                handleCommand(peekStack(0), 3);
                int threshold = 1610612736;
                // Scans 50 animation slots of 8 ints each. Slot ids are 1-based, matching
                // findLink.
                for (int slot = 0; slot < 400; slot += 8) {
                    if (linkBuffer[slot] != 0 && (linkBuffer[slot] & 0x20) == 0 && linkBuffer[slot + 6] >= threshold) {
                        freeLink(slot / 8 + 1);
                    }
                }
            }
        }
        if (puzzleType != 4) {
            if (puzzleType == 5) {
                int offset = (sliderTarget << 14) - sliderPosition;
                // Repeats the held step only after the slider has fully reached its previous
                // target.
                if (dirX != 0 && offset == 0) {
                    moveSlider(sliderTarget + dirX);
                }
                return;
            }
            if (puzzleType == 6 && puzzleActive) {
                int grabAnim = findLink(30);
                int dropAnim = findLink(31);
                if (grabAnim > 0) {
                    int progress = linkBuffer[(grabAnim - 1 << 3) + 2];
                    int nearEnd = 0;
                    // 3276 is about a fifth of 16384, so the last fifth of the grab shows the
                    // second hand sprite.
                    if (16384 - progress < 3276) {
                        nearEnd = 1;
                    }
                    puzzleData[35] = 88 + nearEnd;
                    return;
                }
                if (dropAnim > 0) {
                    int progress = linkBuffer[(dropAnim - 1 << 3) + 2];
                    // Full progress adds only 16384 * 47 / 10 >> 14 = 4 pixels.
                    int x = (linkBuffer[(dropAnim - 1 << 3) + 4] >> 16) + (progress * 47 / 10 >> 14);
                    // Relies on puzzleData[2..3], which drawPuzzle writes only once the panel is open.
                    int y = puzzleData[3] + puzzleData[9] + puzzleData[7];
                    puzzleData[33] = x << 14;
                    puzzleData[34] = y << 14;
                    puzzleData[35] = 88;
                    return;
                }
                int time = puzzleData[36] + delta;
                puzzleData[36] = time;
                short sine;
                // swings the hand back and forth across the board every 1500 ms
                int eased = mulFixed(sine = sineTable[16384 * (time % 1500) / 1500 / 4 >> 5 & 0x1ff], mulFixed(sine, sine));
                // Every other 1500 ms the easing is reversed, so the hand sweeps across and back
                // in a 3000 ms cycle. puzzleData[36] keeps growing by delta.
                if (time % 3000 >= 1500) {
                    eased = 16384 - eased;
                }
                int sweep = 16384 - eased;
                // Sweeps over 90% of the board, centred. For example, width 100 gives range 90 and
                // inset 5.
                int range = puzzleData[6] * 90 / 100;
                int inset = puzzleData[6] - range >> 1;
                int x = puzzleData[2] + puzzleData[8] + inset + (sweep * range >> 14);
                int fromCenter = abs(8192 - sweep);
                // The hand is lowest in mid-sweep and rises toward both ends.
                int y = puzzleData[3] + puzzleData[9] + puzzleData[7] - (puzzleData[7] / 2 * mulFixed(fromCenter, fromCenter) >> 14);
                puzzleData[33] = x << 14;
                puzzleData[34] = y << 14;
                puzzleData[35] = 88;
            }
        }
    }
    private static void moveSlider(int target) {
        // Slider input is ignored outside the play state. Targets are clamped to 0 to 8.
        if (peekStack(0) != 23) {
            return;
        }
        sliderTarget = clampValue(target, 0, 8);
        if (puzzleType == 5) {
            markSolved(false);
        }
    }
    private static void snapPieces() {
        if (puzzleType == 4) {
            for (int piece = 0; piece < 5; piece++) {
                // Home positions in slots 46 to 55 are indexed by piece number. The draw code
                // compares them with the current positions in slots 36 to 45 to tell moving pieces
                // apart.
                int home = 46 + (puzzleData[piece + 16] - 1 << 1);
                int slot = 26 + (piece << 1);
                puzzleData[home] = puzzleData[slot] << 14;
                puzzleData[home + 1] = puzzleData[slot + 1] << 14;
                if (currentIndex == piece) {
                    puzzleData[24] = puzzleData[slot] << 14;
                    puzzleData[25] = puzzleData[slot + 1] << 14;
                }
            }
            return;
        }
    }
    private static void drawPuzzle() {
        int state;
        // The panel opens over the first 400 ms of state 22, the same span updatePuzzle waits
        // before switching to state 23.
        int time = (state = peekStack(0)) == 22 ? stateTime : 400;
        int width = puzzleData[0];
        int height = puzzleData[1];
        int progress = time * 16384 / 400;
        int position = drawPopupBox(1, SCREEN_CENTER_X - width / 2, SCREEN_CENTER_Y - puzzleData[4] / 2, width, height, puzzleCard, progress);
        if (time >= 400) {
            panelOpen = true;
            int panelX = position >> 16;
            short panelY = (short) position;
            puzzleData[2] = panelX;
            puzzleData[3] = panelY;
            int textX = panelX + puzzleData[12];
            int textY = panelY + puzzleData[13];
            fillBox(11663847, 11663847, textX, textY, puzzleData[10], puzzleData[11]);
            int lineY = textY + (puzzleData[11] - getTextHeight(1024) >> 1);
            graphics.setColor(13925550);
            drawScrollingText(1024, puzzleText, textX, lineY, puzzleData[14], puzzleData[10], 1);
            int boardX = panelX + puzzleData[8];
            int boardY = panelY + puzzleData[9];
            if (puzzleType == 4) {
                drawImage(102 + puzzleData[15], boardX, boardY, 20, 0);
                int added = 0;
                int count = 0;
                // draw order: resting pieces first, then moving ones
                for (int pass = 0; pass < 3; pass++) {
                    for (int piece = 0; piece < 5; piece++) {
                        int include = 0;
                        if (pass != 0) {
                            if (pass == 1) {
                                if (puzzleData[36 + (piece << 1)] != puzzleData[46 + (piece << 1)]
                                        || puzzleData[36 + (piece << 1) + 1] != puzzleData[46 + (piece << 1) + 1]) {
                                    include = 1;
                                }
                            } else {
                                include = 1;
                            }
                        }
                        if (include != 0 && (added & 1 << piece) == 0) {
                            candidateSlots[count++] = piece;
                            added |= 1 << piece;
                        }
                    }
                }
                for (int order = 0; order < 5; order++) {
                    // Walked in reverse, so moving pieces are drawn last and appear on top.
                    int piece = candidateSlots[4 - order];
                    int slot = 36 + (piece << 1);
                    drawImage(piece + 103, boardX + (puzzleData[slot] >> 14), boardY + (puzzleData[slot + 1] >> 14), 3, 0);
                }
                if (state == 23) {
                    int cursorX = boardX + (puzzleData[22] >> 14);
                    int cursorY = boardY + (puzzleData[23] >> 14);
                    int showPiece = 0;
                    // The held piece is shown while dragging, or while the cursor rests exactly on
                    // the selected piece's home.
                    if (dragState == 1 || puzzleActive && puzzleData[22] == puzzleData[24] && puzzleData[23] == puzzleData[25]) {
                        showPiece = 1;
                    }
                    if (showPiece != 0) {
                        drawImage(puzzleData[currentIndex + 16] + 108 - 1, cursorX, cursorY, 3, 0);
                    }
                    drawImage(5, cursorX, cursorY + imageHeight(5) / 3, 6, 0);
                }
            } else if (puzzleType == 5 || puzzleType == 6) {
                int isPlacing = 0;
                if (puzzleType == 6) {
                    isPlacing = 1;
                }
                if (isPlacing == 0) {
                    if (puzzleType != 5 && puzzleType != 6) {
                        if (puzzleType == 3) {
                            controlRect[2] = 5 * (16 + puzzleData[28]);
                            controlRect[3] = 30;
                            controlRect[0] = SCREEN_CENTER_X - (controlRect[2] >> 1);
                            controlRect[1] = SCREEN_CENTER_Y - puzzleData[4] / 2 + puzzleData[1];
                        } else if (puzzleType == 1 || puzzleType == 2) {
                            controlRect[2] = 23;
                            controlRect[3] = 32;
                            controlRect[0] = SCREEN_CENTER_X - puzzleData[5] - controlRect[2] / 2;
                            controlRect[1] = SCREEN_CENTER_Y - controlRect[3] / 2;
                        }
                    } else {
                        controlRect[2] = puzzleData[0] - (puzzleData[0] >> 3);
                        controlRect[3] = max(20, 13);
                        controlRect[0] = SCREEN_CENTER_X - controlRect[2] / 2;
                        controlRect[1] = SCREEN_CENTER_Y - puzzleData[4] / 2 + puzzleData[1];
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
                        gradientColor(colorComponents, hue);
                        int color = hslToRgb(colorComponents[0], colorComponents[1], colorComponents[2]);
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
                    gradientColor(colorComponents, sliderPosition + (sliderHue << 14));
                    int color = hslToRgb(colorComponents[0], colorComponents[1], colorComponents[2]);
                    graphics.setColor(color);
                    graphics.fillRect(knobX + 4, knobY + 4, 13, 13);
                    drawImage(119, knobX, knobY, 20, 0);
                }
                drawImage((altVariant ? 113 : 116) + puzzleData[15], boardX, boardY, 20, 0);
                for (int slot = 0; slot < 5; slot++) {
                    int slotX = boardX + puzzleData[16 + (slot << 1)];
                    int slotY = boardY + puzzleData[16 + (slot << 1) + 1];
                    boolean filled = false;
                    if (puzzleType == 6 && puzzleData[slot + 26] == 1) {
                        filled = true;
                    }
                    drawPuzzleSlot(slotX, slotY, slot, filled);
                }
                if (isPlacing != 0 && puzzleActive) {
                    int handX = puzzleData[31] >> 14;
                    int handY = puzzleData[32] >> 14;
                    int grabAnim;
                    if ((grabAnim = findLink(30)) > 0) {
                        int animProgress = linkBuffer[(grabAnim - 1 << 3) + 2];
                        int target;
                        int targetX = (target = linkBuffer[(grabAnim - 1 << 3) + 4]) >> 16;
                        short targetY = (short) target;
                        handX += animProgress * (targetX - handX) >> 14;
                        handY += animProgress * (targetY - handY) >> 14;
                    }
                    drawImage(puzzleData[35], handX - 3, handY, 20, 0);
                }
            } else {
                int result = puzzleResult();
                drawObject(puzzleData[21], boardX, boardY, 20, 0);
                int itemY = boardY + puzzleData[26];
                drawObject(puzzleData[22], boardX, itemY, 20, 0);
                if (puzzleType == 1) {
                    if (currentIndex != -1) {
                        drawObject(126 + currentIndex, boardX, itemY, 20, 0);
                    }
                } else if (result < 0) {
                    drawObject(133, boardX, itemY, 20, 0);
                }
                drawObject(puzzleData[24] + result, boardX, itemY, 20, 0);
                drawObject(puzzleData[23], boardX, itemY, 20, 0);
                int overlay = 120;
                if (puzzleType == 2) {
                    overlay = 121 + currentIndex;
                }
                drawObject(overlay, boardX, itemY, 20, 0);
                if (puzzleType == 3) {
                    int stripWidth = puzzleData[29];
                    int stripX = SCREEN_CENTER_X - (stripWidth >> 1);
                    int stripY = panelY + height;
                    tileImage(141, stripX, stripY, stripWidth, 30);
                    int iconX = stripX + puzzleData[27];
                    stripY += 15;
                    for (int icon = 0; icon < 5; icon++) {
                        drawImage(icon + 135, iconX, stripY, 6, 0);
                        if (icon == currentIndex) {
                            drawImage(140, iconX - 2, stripY, 6, 0);
                        }
                        iconX += 16 + puzzleData[28];
                    }
                    int tileX = panelX + 4;
                    int tileY = panelY + puzzleData[1] - 4;
                    int clipWidth = puzzleData[0] - 8;
                    graphics.setColor(slotColor(currentIndex));
                    setClip(tileX, 0, clipWidth, FRAME_H);
                    int widthOffset;
                    // Tiles the strip by advancing with the big-endian 16-bit value at bytes 24
                    // and 25 of rleSprites. That value must be positive or this loop never
                    // ends. The loop stops once tileX reaches twice the clip width.
                    for (; tileX < clipWidth + clipWidth; tileX += (rleSprites[widthOffset] & 0xff) << 8 | rleSprites[widthOffset + 1] & 0xff) {
                        drawRleSprite(rleSprites, 12, tileX, tileY, 36, false);
                        drawObject(143 + currentIndex, tileX, tileY, 36, 0);
                        widthOffset = (rleSprites[24] & 0xff) << 8 | rleSprites[25] & 0xff;
                    }
                    // Restores the full 240x320 screen clip.
                    setClip(0, 0, FRAME_W, FRAME_H);
                }
            }
        }
        if (state == 23) {
            if (puzzleType == 1 || puzzleType == 2) {
                drawImage(100, SCREEN_CENTER_X - puzzleData[5], SCREEN_CENTER_Y, 3, 0);
                drawImage(100, SCREEN_CENTER_X + puzzleData[5], SCREEN_CENTER_Y, 3, 4);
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
                int left = SCREEN_CENTER_X - (width >> 1);
                int top = SCREEN_CENTER_Y - (height >> 1);
                int right = SCREEN_CENTER_X + (width >> 1);
                int bottom = SCREEN_CENTER_Y + (height >> 1);
                drawImage(marker, left, bounce + SCREEN_CENTER_Y, 3, 0);
                drawImage(marker, right, bounce + SCREEN_CENTER_Y, 3, 0);
                drawImage(marker, SCREEN_CENTER_X, top + bounce, 3, 0);
                drawImage(marker, SCREEN_CENTER_X, bottom + bounce, 3, 0);
            }
        }
    }

    private static void drawPuzzleSlot(int x, int y, int slot, boolean filled)
    {
      int isFirst = 0;
      if (slot == 0) isFirst = 1;
      if (filled)
      {
        int sprite = 114;
        if (!altVariant) sprite += 3;
        if (isFirst == 0) sprite++;
        drawImage(sprite, x, y, 17, 0);
      }
      else
      {
        int shapeBase = 0;
        if (!altVariant) shapeBase += 6;
        if (isFirst == 0) shapeBase += 3;
        boolean gray = false;
        if (puzzleType == 6) gray = true;
        if (gray)
          graphics.setColor(14602428);
        else
        {
          int hue = slot == sliderVariant ? sliderPosition : (sliderGoal << 14);
          hue += sliderHue << 14;
          gradientColor(colorComponents, hue);
          graphics.setColor(hslToRgb(colorComponents[0],
            colorComponents[1], colorComponents[2]));
        }

        drawRleSprite(rleSprites, shapeBase, x, y, 17, false);

        graphics.setColor(gray ? 9469290 : hslToRgb(colorComponents[0], colorComponents[1], colorComponents[2] - 40));
        drawRleSprite(rleSprites, shapeBase + 1, x, y, 17, false);

        graphics.setColor(gray ? 16775138 : hslToRgb(colorComponents[0], colorComponents[1], colorComponents[2] + 40));
        drawRleSprite(rleSprites, shapeBase + 2, x, y, 17, false);
      }

    }
    private static int getCellWidth(boolean firstSlot)
    {
      if (altVariant) return firstSlot ? 13 : 9;
      return firstSlot ? 28 : 13;
    }
    private static int getCellHeight(boolean firstSlot) {
      if (altVariant) return 12;
      return firstSlot ? 31 : 15;
    }
    private static void handleKeyEvent(int action, int event, int dx, int dy)
    {
      if (!panelOpen)
      {
        return;
      }
      int previousIndex = currentIndex;
      boolean hadSelection = hasSelection;

      if (puzzleSolved)
      {
        // While this mode is on, only key 24 with action 3 has an effect.
        if ((action == 24) && (event == 3))
        {
          puzzleFinished = true;
        }

        return;
      }

      if (event == 3)
      {
        if (puzzleType == 4) {
          if (puzzleActive)
            setSelectedSlot(currentIndex);
        }
        else if (puzzleType == 6) {
          if ((puzzleActive) && (findLink(30) <= 0) && (findLink(31) <= 0))
          {
            // The >> 14 drops the 14 fractional bits of the stored fixed-point value.
            int pointerX = puzzleData[31] >> 14;
            int bestSlot = -1;
            int bestDist = Integer.MAX_VALUE;
            // pick the slot whose hit rectangle contains the pointer column
            for (int candidate = 0; candidate < 5; candidate++) {
              iconBounds[2] = puzzleData[6];
              iconBounds[3] = puzzleData[7];
              iconBounds[0] = (FRAME_W / 2 - iconBounds[2] / 2);
              iconBounds[1] = (FRAME_H / 2 - puzzleData[4] / 2 + puzzleData[9]);

              if (puzzleType == 6) {
                int sizeW = getCellWidth(candidate == 0);
                int sizeH = getCellHeight(candidate == 0);
                int pad = 0;
                if ((altVariant) || (candidate > 0))
                {
                  // Pad is half the smaller side, except the first cell outside picture mode. For
                  // example, 13 by 15 gets pad 6 and a 25 by 27 rectangle.
                  pad = min(sizeW, sizeH) >> 1;
                }

                iconBounds[2] = (sizeW + (pad << 1));
                iconBounds[3] = (sizeH + (pad << 1));
                iconBounds[0] += puzzleData[16 + candidate * 2] - pad - (sizeW >> 1);
                iconBounds[1] += puzzleData[16 + candidate * 2 + 1] - pad;
              }
              else if (puzzleType == 4) {
                int id = candidate + 103;

                int sizeW = imageWidth(id);
                int sizeH = imageHeight(id);
                int offset = getFrameOffset(id);

                setPieceRect(iconBounds, offset, sizeW, sizeH);
              }

              int dist;
              // The strict < keeps the earlier slot on a tie. bestSlot stays -1 when no rectangle spans
              // column pointerX.
              if ((pointerX >= iconBounds[0]) && (pointerX < iconBounds[0] + iconBounds[2]) &&
                ((dist = abs(pointerX - iconBounds[0] + (iconBounds[2] >> 1))) < bestDist))
              {
                bestDist = dist;
                bestSlot = candidate;
              }
            }

            if ((puzzleResult() <= 0) && (peekStack(0) <= 23))
            {
              if (bestSlot != -1)
              {
                int cellx = puzzleData[2] + puzzleData[8] + puzzleData[16 + bestSlot * 2];
                int celly = puzzleData[3] + puzzleData[9] + puzzleData[16 + bestSlot * 2 + 1];
                int cellw = getCellWidth(bestSlot == 0);
                int cellh = getCellHeight(bestSlot == 0);

                // A second item of type 32 is added only when the flag at 26 + bestSlot equals 1.
                int grabbedSlot = puzzleData[bestSlot + 26] == 1 ? bestSlot : -1;

                boolean inactive = !puzzleActive;

                freeLinksOfType(30);
                int slot;
                if ((slot = addDelayedLink(30, 0, 550, true)) > 0)
                {
                  if (inactive)
                  {
                    // Records are 8 ints and slot numbers start at 1, so (slot - 1 << 3) is the
                    // record base. Subtraction binds tighter than the shift, so slot 3 gives base
                    // 16 and field 4 is index 20.
                    linkBuffer[(slot - 1 << 3)] |= 2;
                  }
                  // packed position: x in the high half, y in the low half
                  linkBuffer[(slot - 1 << 3) + 4] = (cellx << 16 & 0xFFFF0000 | celly & 0xFFFF);
                  linkBuffer[(slot - 1 << 3) + 5] = grabbedSlot;

                  setLinkOrder(slot, 1610612737);
                }

                if ((grabbedSlot != -1) &&
                  ((slot = addDelayedLink(32, 275, 0, true)) > 0))
                {
                  linkBuffer[(slot - 1 << 3) + 4] = grabbedSlot;
                }
              }
              else if (puzzleActive) {
                int handX = puzzleData[31] >> 14;
                freeLinksOfType(30);
                freeLinksOfType(31);
                int slot;
                if ((slot = addDelayedLink(31, 0, 350, true)) > 0)
                {
                  // Only the x half is filled, so the low 16 bits stay zero.
                  linkBuffer[(slot - 1 << 3) + 4] = (handX << 16 & 0xFFFF0000);
                  setLinkOrder(slot, 1610612737);
                }
              }
            }
          }
        }
        else if (puzzleType == 5)
        {
          markSolved(true);
        }
        else if (currentIndex != -1)
        {
          puzzleSolved = true;
        }
      }
      else if ((event == 4) && (action == 23))
      {
        if (puzzleType == 4)
        {
          if (puzzleActive)
          {
            int newIndex = currentIndex;
            if (dx != 0)
            {
              // Left and right move only among slots 0 to 2 and stop at the ends.
              if (newIndex <= 2) newIndex = clampValue(newIndex + dx, 0, 2);
            }
            else if (dy < 0)
            {
              if (newIndex == 3) newIndex = 1;
              else if (newIndex == 4) newIndex--;
            }
            else if (dy > 0)
            {
              // Down goes from 0 or 2 to 1, then to 3, then to 4, and up reverses it.
              if ((newIndex == 0) || (newIndex == 2)) newIndex = 1;
              else if (newIndex == 1) newIndex = 3;
              else if (newIndex == 3) newIndex++;
            }
            if (newIndex != currentIndex) setSelectedSlot(newIndex);
          }
        }
        else if (puzzleType == 5)
        {
          moveSlider(sliderTarget + dx);
        }
        else if (puzzleType != 6)
        {
          if (dx != 0)
          {
            currentIndex = positiveModulo(currentIndex + dx, 5);
            setPuzzleText(labels[(puzzleData[25] + currentIndex)]);
          }
        }
        // Becomes set once the index has changed, and stays set.
        hasSelection |= (currentIndex != previousIndex);
      }

      // hadSelection holds the value from before this key, so the speed is set only on the first change.
      if ((hasSelection) && (!hadSelection))
      {
        updatePuzzleSoftKey();
      }
    }
    private static void setPieceRect(int[] rect, int offset, int w, int h)
    {
      rect[0] += (offset >> 16) - (w >> 2);
      // The high half of offset, shifted arithmetically, is the x offset, and the low half cast to
      // short is a signed y offset. The rectangle grows to 1.5 times the frame and shifts back by
      // a quarter, so w = 20 gives width 30 and moves x by -5.
      rect[1] += (short)offset - (h >> 2);
      rect[2] = (w + (w >> 1));
      rect[3] = (h + (h >> 1));
    }
    private static void markSolved(boolean solved)
    {
      if (solved) puzzleSolved = true;
    }
    private static void swapSpriteSlots(int i, int j)
    {
      int swap = puzzleData[i + 16];
      puzzleData[i + 16] = puzzleData[j + 16];
      puzzleData[j + 16] = swap;
    }
    private static int slotColor(int i)
    {
      if (i == 0) return 6526207;
      if (i == 1) return 7403870;
      if (i == 2) return 16742353;
      if (i == 3) return 12669174;
      if (i == 4) return 16243033;
      return 5487871;
    }
    private static void updatePuzzleSoftKey()
    {
      if (!hasSelection) return;
      if ((puzzleType == 6) || (puzzleType == 4))
        leftKeyIndex = 12;
      else
        leftKeyIndex = 6;
    }
    private static void setSelectedSlot(int slot)
    {
      // Selection changes only while the top of the stack is 23.
      if (peekStack(0) != 23) {
        return;
      }
      // drag is computed from the caller's slot before a negative slot is replaced by puzzleData[21].
      // Picking the current slot again toggles dragState. A negative slot keeps dragState, so it
      // returns early when puzzleData[21] is already the current slot.
      int drag = slot == currentIndex ? 1 - dragState : dragState;

      if (slot < 0) slot = puzzleData[21];

      if ((drag == dragState) && (slot == currentIndex)) return;

      // Two swaps with the stored slot move the sprite entries of both the old and the new slot.
      // Both must run, or one slot keeps a swapped entry.
      if ((drag == 1) && (slot != currentIndex))
      {
        swapSpriteSlots(currentIndex, puzzleData[21]);
        swapSpriteSlots(slot, puzzleData[21]);
      }

      if (drag != dragState)
      {
        if (drag == 1)
        {
          puzzleData[21] = currentIndex;

          // 49152 is 3 << 14, i.e. 3.0 in the 14-bit fixed point used here. Entry value 2 gives home
          // = 48, so pair 48/49 moves by +3/-3, as does pair 24/25.
          int home = 46 + (puzzleData[(16 + currentIndex)] - 1 << 1);
          puzzleData[home] += 49152;
          puzzleData[(home + 1)] -= 49152;
          puzzleData[24] += 49152;
          puzzleData[25] -= 49152;
        }
        else
        {
          puzzleSolved |= (currentIndex != puzzleData[21]) &&
            (puzzleData[(16 + currentIndex)] != currentIndex + 1);
        }
      }

      dragState = drag;
      currentIndex = slot;

      snapPieces();
    }
    private static boolean setupSelectionGrid()
    {
      int itemSlot = 0;
      int count = 0;
      if (selectedItemKind == 1)
      {
        itemSlot = findBestSlot(7);
        count = ammoCount;
      }
      else if (selectedItemKind == 2)
      {
        itemSlot = findBestSlot(8);
        count = bombCount;
      }

      if ((itemSlot <= 0) || (count <= 0))
      {
        resetSelection();
        return false;
      }
      updateTarget(true);
      if (!refreshPlacements())
      {
        resetSelection();
        return false;
      }
      fillInts(puzzleData, 0);

      int spacing = puzzleData[17];

      for (int card = 0; card < count; card++)
      {
        // Centres count cards on x 120. With count = 3 and spacing = 40 they sit at 80, 120 and 160. Start rows
        // lie below the 320-pixel frame and are stored << 14.
        int cardX = FRAME_W / 2 - (count - 1) * spacing / 2 + card * spacing;
        int cardY = FRAME_H + 93 * (card + 1) / 2; puzzleData[(card << 1)] = (cardX << 14);
        puzzleData[((card << 1) + 1)] = (cardY << 14);
      }
      // The count and the spacing of 33 set here are read by layoutSelectionGrid.
      puzzleData[17] = 33;
      puzzleData[16] = count;

      layoutSelectionGrid();
      easedValues[1] = 0;
      return true;
    }
    private static void layoutSelectionGrid() {
      int count = puzzleData[16];

      for (int card = 0; card < count; card++)
      {
        // Targets use the same centring on row 283. Three cards with spacing 33 go to x 87, 120
        // and 153.
        int targetX = FRAME_W / 2 - (count - 1) * puzzleData[17] / 2 + card * puzzleData[17]; puzzleData[(8 + (card << 1))] = (targetX << 14);
        int targetY = 283; puzzleData[(8 + (card << 1) + 1)] = (targetY << 14);
      }

      puzzleData[18] = 283;
    }
    private static void resetSelection() {
      selectedItemKind = 0;
      // 16384 is 1.0 in 14-bit fixed point, while setup sets this factor to 0.
      easedValues[1] = 16384;

      popStackValue();
      updateTarget(true);
      int slot = findEntrySlot(cursorX, cursorY);
      int kind = 0;
      if (slot > 0) kind = cardTable[(slot - 1) * 6];
      if ((kind == 20) || (kind == 26))
      {
        int register = findBestSlot(18);
        setPosition(cardTable[(register - 1) * 6 + 1], cardTable[(register - 1) * 6 + 2]);
      }
      refreshPlacements();
    }
    private static void applyOffsetToEntries(int delta)
    {
      int type = 80;
      int ticks = delta >> 4;
      int offset = 0;
      // Scans 50 records of 8 ints and matches the type held in the top byte. Field 1 keeps bits
      // 18 and up, while its low 18 bits drop by delta >> 4 and stop at 0. For example, delta = 160
      // subtracts 10.
      while (offset < 400)
      {
        if (type == linkBuffer[offset] >>> 24)
        {
          int start = max(0, (linkBuffer[(offset + 1)] & 0x3FFFF) - ticks);
          int duration = linkBuffer[(offset + 1)] >> 18 & 0x3FFF;

          linkBuffer[(offset + 1)] = (start | duration << 18);
        }
        offset += 8;
      }
      updateLinks(80);
    }
    private static void processPendingAction() {
      int slot = findEntrySlot(cursorX, cursorY);
      int kind = 0;
      if (slot > 0) kind = cardTable[(slot - 1) * 6];
      int unit = 0;
      if (slot > 0) unit = cardTable[((slot - 1) * 6 + 5)] & 0xFF;
      if (selectedItemKind == 1)
      {
        if (kind == 7)
        {
          resetSelection();
        }
        else
        {
          int mood = 0;
          if (unit > 0)
          {
            // Rounds up by whole 16384 units, so 16384 gives 1, 16385 gives 2 and 0 or less gives
            // 0.
            mood = max(0, (unitTable[((unit - 1) * 47 + 13)] + 16384 - 1 >> 14));
          }
          if ((unit > 0) && (mood > 0) && (mood < 5))
          {
            adjustMood(unit, 1);
            puzzleData[16] -= 1;
            int link = spawnLinkedEffect(85, 1200, cardTable[((slot - 1) * 6 + 1)],
              cardTable[((slot - 1) * 6 + 2)]);
            setLinkOrder(link, 1342177281);
            // The grid is dismissed once the last card is used. Otherwise the remaining cards are
            // laid out again.
            if (puzzleData[16] == 0) resetSelection(); else layoutSelectionGrid();
            ammoCount -= 1;
            setIntAt(238, 1 + getIntAt(238));
          }
        }
      }
      else if (selectedItemKind == 2)
      {
        if (kind == 8)
        {
          resetSelection();
        }
        else if ((unit > 0) && (unitTable[((unit - 1) * 47 + 1)] == 3) && ((unitTable[((unit - 1) * 47 + 19)] & 0x2) == 0))
        {
          unitTable[((unit - 1) * 47 + 19)] |= 2;
          puzzleData[16] -= 1;
          if (puzzleData[16] == 0) resetSelection(); else layoutSelectionGrid();
          bombCount -= 1;
          setIntAt(242, 1 + getIntAt(242));
        }
      }
    }
    private static void loadResources()
    {
      if (resourcesLoaded) return;

      if (saveData == null) saveData = readRecord("ssp");
      // A record shorter than 281 bytes is dropped, and the defaults are rebuilt below.
      if ((saveData != null) && (saveData.length < 281))
      {
        saveData = null;
      }
      if (saveData == null) resetSaveState();

      if (softKeyTable == null) softKeyTable = readIntArray(0, 5642, 104, null);

      resourcesLoaded = true;
    }
    private static void initGameState(int mode, int level, int page, int unused)
    {
      gameMode = mode;
      campaign = level;

      currentPage = clampValue(page, 1, 5);
      currentStage = clampValue(0, 1, 25);
    }
    private static void loadLevel(boolean allowShop, int stage)
    {
      if (stage > 0)
      {
        // Five stages per page, so stage 7 is on page 2.
        currentPage = (1 + (stage - 1) / 5);
        currentStage = stage;
      }
      else
      {
        // Without a stage, the first stage of the current page is used, so page 3 gives 11.
        stage = (currentPage - 1) * 5 + 1;
        currentStage = 0;
      }
      stage = clampValue(stage, 1, 25);

      int page = 1 + (stage - 1) / 5;
      int recordPos = 0;
      // skip the frame records of all earlier levels, each terminated by -1
      for (int prevStage = 1; prevStage < stage; prevStage++)
      {
        for (recordPos += 6; levelTable[recordPos] != -1; recordPos++);
        recordPos++;
      }

      levelInfoBase = recordPos;

      resetUnitTable();
      initDrawLayers();

      sceneScript = readIntArray(0, 62, 552, null);
      mapData = readChunk(0, 775, 560, null);
      blockedCells = readChunk(0, 614, 161, null);

      spawnSchedule = new byte[30];
      selectableCells = new byte[161];

      loadLevelData(page);
      refreshPlacements();

      boolean showShop = false;
      if ((stage >= 2) && (allowShop)) showShop = true;
      startStack(showShop ? 10 : 19);
    }

    /**
     * Sets the per-screen flags, timing and entry actions. The timing switch runs even when
     * refreshOnly is true. Only the second switch is skipped then, and only screens 22 to 24 get
     * their HUD laid out again.
     */
    private static void selectScreen(int screenId, boolean refreshOnly) {
        loadResources();
        repeatEnabled = true;
        keyRepeating = false;
        fillBooleans(flags, false);
        // Screen ranges: flags[0] for 2-9, [1] for 10 and up, [2] for 22-24, [3] for 25-31, [4]
        // for 10-18, [6] for 19 and up. Later code tests these flags instead of the id.
        flags[0] |= (screenId >= 2 && screenId < 10);
        flags[1] |= (screenId >= 10);
        flags[2] |= (screenId >= 22 && screenId <= 24);
        flags[3] |= (screenId >= 25 && screenId <= 31);
        flags[4] |= (screenId >= 10 && screenId < 19);
        flags[6] |= (screenId >= 19);
        messageOpen = false;
        nextMessageText = "";
        setState(0, true);
        // This is the base delay; the switch below overrides it for several screens.
        if (screenId < 2) {
            rightKeyIndex = 7;
        } else {
            rightKeyIndex = 8;
        }
        boolean allowRepeat = false;

        switch (screenId) {
            case 20:
                updateLeftSoftKey();
                resetView();
                break;
            case 21:
                leftKeyIndex = 5;
                rightKeyIndex = 7;
                break;
            case 3:
                leftKeyIndex = 11;
                rightKeyIndex = 7;
                resetCamera();
                break;
            case 11:
                leftKeyIndex = 4;
                rightKeyIndex = 11;
                break;
            case 12:
            case 4:
                leftKeyIndex = 9;
                rightKeyIndex = 10;
                break;
            case 13:
                rightKeyIndex = 7;
                break;
            case 14:
            case 15:
            case 7:
                leftKeyIndex = 6;
                break;
            case 23:
                updatePuzzleSoftKey();
                break;
            case 31:
                leftKeyIndex = 6;
                break;
            default:
                if (flags[3]) {
                    // This uses the same readLevelParam(12) threshold that case 25 treats as a failed
                    // stage. A failed result therefore gets the slower timing of screens 4 and 12.
                    if (screenId == 25 && gameMode != 1 && score + bonus < readLevelParam(12)) {
                        leftKeyIndex = 9;
                        rightKeyIndex = 10;
                    } else {
                        leftKeyIndex = 6;
                    }
                }
                break;
        }
        if (flags[2]) {
            // On screens 22 to 24, repeatEnabled stays set only for puzzleType 4 or 5.
            if (puzzleType == 4 || puzzleType == 5) {
                allowRepeat = true;
            }
            if (!allowRepeat) {
                keyRepeating = false;
                repeatEnabled = false;
            }
        }
        if (refreshOnly) {
            if (flags[2]) {
                layoutPuzzlePanel();
            }
        } else switch (screenId) {
            case 0:
            case 1:
                showInfoPage(0);
                break;
            case 2:
                computeMaxLevel();
                // A nonzero byte 279 resumes a level. Byte 220 stores a 1-based index with 0 for
                // none, so a stored 3 restores index 2, clamped to 0..unlockedLevel.
                if (saveData[279] >= 1) {
                    selectedLevel = clampValue(getByteAt(220) - 1, 0, unlockedLevel);
                    startLevel();
                } else {
                    // Byte 222 holds the 1-based number of the stage that case 25 left to unlock;
                    // a stored 0 gives -1 and skips the unlock. The cell is raised to 1 only while
                    // it is 0, so an earned rating is never lowered. The byte is then cleared so
                    // the unlock runs once.
                    unlockStage = getByteAt(222) - 1;
                    replaceStackTop(3);
                    if (unlockStage >= 0) {
                        if (getCell(campaign, unlockStage) == 0) {
                            setCell(campaign, unlockStage, 1);
                        }
                        setByteAt(222, 0);
                        computeMaxLevel();
                        unlockStage = -1;
                    }
                    int progress;
                    if ((progress = getByteAt(224) - 1) >= 0) {
                        selectedLevel = clampValue(progress, 0, unlockedLevel);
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
                    requestMenuReturn();
                }
                break;
            case 10:
                upgradeTable = readShortArray(0, 4490, 172, null);
                initDrawLayers();
                if (getIntAt(150) > 0) {
                    hintBuilding = -1;
                    int started;
                    // A byte 279 of 2 or more, or a completed level, saves the state and stays
                    // here without pushing a screen.
                    if (saveData[279] >= 2 || allUpgradesBought()) {
                        markCompleted();
                        started = 0;
                    } else {
                        resetView();
                        int bestSlot = findBestSlot(13);
                        // findBestSlot must give a 1-based row; columns 1 and 2 hold the entry's x
                        // and y.
                        cursorX = cardTable[(bestSlot - 1) * 6 + 1];
                        cursorY = cardTable[(bestSlot - 1) * 6 + 2];
                        updateViewport(cursorX, cursorY);
                        snapshotPosition();
                        updateTarget(true);
                        refreshPlacements();
                        hintWidth = 0;
                        updateUpgradeHint();
                        started = 1;
                    }
                    if (started != 0) {
                        replaceStackTop(allUpgradesDone ? 14 : 11);
                    }
                } else {
                    startStack(19);
                }
                break;
            case 12: {
                int nameLabel = upgradeNameIndex(itemType, itemLevel);
                int price = upgradeCost(itemType, itemLevel);
                String text = replacePlaceholders(labels[nameLabel], new String[]{new StringBuffer().append(itemLevel).toString(), new StringBuffer().append(maxUpgradeLevel(itemType)).toString()});
                String[] parts = {text, "", formatNumber(price)};
                showDialog(screenId, replacePlaceholders(labels[144], parts));
                break;
            }
            case 13: {
                String text;
                if (itemType >= 14 && itemType <= 17) {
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
                loadImageGroup(3);
                loadImageGroup(4);
                puzzleVisible = false;
                resetView();
                startGame();
                replaceStackTop(20);
                break;
            case 20:
                if (roundState < 2) {
                    initEasedValues();
                    initDrawLayers();
                    freeLinksOfType(13);
                    freeLinksOfType(10);
                    int slot;
                    if ((slot = addLink(13, 0, 5000, 805306370, true, true)) > 0) {
                        // linkBuffer rows are 8 ints. The shift applies to slot - 1 as a
                        // whole, so slot 2 writes index 12.
                        linkBuffer[(slot - 1 << 3) + 4] = gameMode == 1 ? 179 : 182;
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
                // by puzzleType and bumps the counter at 250 or 246.
                if ((result = puzzleResult()) < 0) {
                    textId = 216;
                } else if (result == 0) {
                    textId = 215;
                } else if (puzzleType == 4) {
                    textId = 201;
                    setIntAt(250, 1 + getIntAt(250));
                } else if (puzzleType == 6 || puzzleType == 5) {
                    textId = puzzleType == 6 ? 213 : 210;
                    setIntAt(246, 1 + getIntAt(246));
                } else if (puzzleType == 1) {
                    textId = 192;
                } else if (puzzleType == 2) {
                    textId = 199;
                } else {
                    textId = 208;
                }
                setPuzzleText(labels[textId]);
                break;
            }
            case 25: {
                int total = score + bonus;
                String text;
                if (gameMode == 1) {
                    text = labels[181];
                    // In mode 1, only the best time, score and step are kept, each through max, so
                    // a worse run never overwrites them.
                    setIntAt(258, max(elapsedSeconds, getIntAt(258)));
                    setIntAt(262, max(total, getIntAt(262)));
                    setIntAt(266, max(customersPaid, getIntAt(266)));
                } else {
                    stageResults[0] = getWord(campaign, currentStage - 1, 0);
                    // stageResults[0] is the stored best for this stage and [1] is the gain over
                    // it, never negative. Case 26 later reads [4], so screen 25 must run before
                    // 26.
                    stageResults[1] = max(0, score + bonus - stageResults[0]);
                    stageResults[2] = 0;
                    stageResults[3] = 0;
                    int rating = 0;
                    boolean newBonus = false;
                    if (customersLost == 0 && spawnIndex == readLevelParam(7)) {
                        newBonus = true;
                    }
                    // The bonus carries over only if it was already active and this run also met
                    // the condition.
                    allPerfect &= newBonus;
                    // Below readLevelParam(12) the level stays 0 and nothing is stored. At or above
                    // readLevelParam(14) it is 3, or 4 with the bonus; in between it is 2.
                    if (total < readLevelParam(12)) {
                        text = labels[172];
                    } else {
                        if (total >= readLevelParam(14)) {
                            if (allPerfect) {
                                rating = 4;
                            } else {
                                rating = 3;
                            }
                        } else {
                            rating = 2;
                        }
                        String[] parts = {labels[176], ""};
                        text = replacePlaceholders(labels[173], parts);
                    }
                    stageResults[4] = rating;
                    // The stored score and rating only ever rise. Here currentStage - 1 is this
                    // stage's cell and currentStage is the next stage's cell.
                    if (currentStage > 0 && rating > 0) {
                        int bestScore = max(total, stageResults[0]);
                        setWord(campaign, currentStage - 1, 0, bestScore);
                        int bestRating = max(rating, getCell(campaign, currentStage - 1));
                        setCell(campaign, currentStage - 1, bestRating);
                        // Stage 25 sets options[3] once instead of queuing a next stage to
                        // unlock.
                        if (currentStage == 25 && options[3] <= 0) {
                            options[3] = 1;
                            optionsDirty = true;
                        } else if (currentStage < 25 && getCell(campaign, currentStage) == 0) {
                            setByteAt(222, currentStage + 1);
                        }
                    }
                }
                checkAchievements();
                // Integer division drops the remainder each time; an elapsed of 61500 adds 61.
                setIntAt(254, phaseElapsed / 1000 + getIntAt(254));
                // Clearing bytes 279 and 280 ends the resumable run before flushSaveData writes
                // the data out.
                saveData[278] = (byte) campaign;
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
                if (stageResults[4] == 4) {
                    text = labels[178];
                } else if (stageResults[4] == 3) {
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
    private static void handleAction(int screen, int event, int packedHi, int packedLo) {
        // Only difficulty 2 passes this test, and only event 3 on screen 20 runs the per-unit step
        // below.
        if (screen == 20 && roundState >= 2 && roundState < 5 && roundState == 2 && event == 3) {
            int unit = 1;
            // unitTable is 35 rows of 47 ints. unit advances for every row, used or not, so it
            // always equals the row number plus one and picks the matching distTable block.
            for (int unitBase = 0; unitBase < 1645; unitBase += 47) {
                if (unitTable[unitBase] != 0 && unitTable[unitBase + 1] == 1) {
                    int idx;
                    // advance to the last used entry of this unit's block
                    for (idx = (unit - 1) * 3 * 20; distTable[idx + 3] > 0; idx += 3) {
                    }
                    if (moveAlongPath(unit, distTable[idx])) {
                        int nextX = unitTable[unitBase + 8] + 1;
                        unitTable[unitBase + 10] = nextX;
                        unitTable[unitBase + 6] = nextX;
                        int nextY = unitTable[unitBase + 9] + 1;
                        unitTable[unitBase + 11] = nextY;
                        unitTable[unitBase + 7] = nextY;
                        unitTable[unitBase + 16] = -1;
                    }
                }
                ++unit;
            }
            setScreenState(3);
            return;
        }
        boolean passToBoard = false;
        // Screen 22 is handled like screen 20 only while stateTime is at most 280. Otherwise it
        // falls through to the generic handling further down.
        if (screen == 22 && stateTime <= 280) {
            passToBoard = true;
        }
        // Events 1 and 2 go straight to handleCommand, whatever the screen.
        if (event != 1 && event != 2) {
            if (screen == 0) {
                showInfoPage(positiveModulo(viewerPage + dirX, 15));
            } else if (screen == 1) {
                showInfoPage(positiveModulo(viewerPage + dirX, 4));
            } else if (screen == 3) {
                handleLevelSelect(screen, event, packedHi);
            } else if (screen == 20 || passToBoard || screen == 21 || screen == 11) {
                if ((roundState >= 2 && roundState < 5) || flags[4]) {
                    if (event == 4) {
                        // Switching to 20 keeps screen 22 out of the updateUpgradeHint step at the
                        // end of this branch.
                        if (passToBoard) {
                            screen = 20;
                        }
                        // direction packed as (x << 16 | y)
                        int packed = packedHi << 16 & 0xFFFF0000 | packedLo & 0xFFFF;
                        int target = findEntrySlot(cursorX, cursorY);
                        int tgtType = 0;
                        if (target > 0) {
                            tgtType = cardTable[(target - 1) * 6];
                        }
                        int newBlock = blockType;
                        int overrideSlot = 0;
                        // Block type 1 survives only while the cursor is on a type 9 to 12 entry.
                        // refreshPlacements runs only when the type actually changes.
                        if (blockType == 1 && (tgtType < 9 || tgtType > 12)) {
                            newBlock = 0;
                        }
                        if (target > 0) {
                            int lowPositive = 0;
                            if ((short) packed > 0) {
                                lowPositive = 1;
                            }
                            int highPositive = 0;
                            if (packed >> 16 > 0) {
                                highPositive = 1;
                            }
                            int highNegative = 0;
                            if (packed >> 16 < 0) {
                                highNegative = 1;
                            }
                            // These fixed jumps between particular slots take precedence over the
                            // nearest search. Slot numbers are 1-based and 0 means no slot, which
                            // is why kind4Slot is tested before it is used.
                            if ((target == kind5Slot && highPositive != 0) || (target == kind4Slot && lowPositive != 0)) {
                                newBlock = 1;
                                overrideSlot = leftPowerUpSlot;
                            } else if (target == registerSlot && lowPositive != 0) {
                                newBlock = 1;
                                overrideSlot = rightPowerUpSlot;
                            } else if (target == leftPowerUpSlot && highNegative != 0) {
                                if (kind4Slot != 0) {
                                    newBlock = 0;
                                    overrideSlot = kind4Slot;
                                }
                            } else {
                                // This jump applies only when the registerSlot entry is at least 3
                                // columns right of the cursor.
                                if (target == rightPowerUpSlot && highPositive != 0 && cardTable[(registerSlot - 1) * 6 + 1] - cursorX >= 3) {
                                    newBlock = 0;
                                    overrideSlot = registerSlot;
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
                            int cursorCell = ((cellOff = getCellOffset(cursorX, cursorY)) >> 16) / 10 << 16 & 0xFFFF0000 | (short) cellOff / 10 & 0xFFFF;
                            int bestPosA = -1;
                            int bestPosB = -1;
                            int bestCostA = Integer.MAX_VALUE;
                            int bestCostB = Integer.MAX_VALUE;
                            int tx = cursorCell >> 16;
                            short ty = (short) cursorCell;
                            int preferX = 0;
                            if (packed >> 16 != 0) {
                                preferX = 1;
                            }
                            // pick the nearest entry lying in the pressed direction
                            for (int idx = 0; idx < 270; idx += 6) {
                                if (cardTable[idx] != 0) {
                                    int cx = cardTable[idx + 1];
                                    int cy = cardTable[idx + 2];
                                    // The cursor's own cell is skipped so a press always moves.
                                    // selectableCells is read as one bit per cell in rows of 40.
                                    if ((cx != tx || cy != ty) && getBit(selectableCells, cy * 40 + cx) > 0) {
                                        int candOff;
                                        int candX = ((candOff = getCellOffset(cx, cy)) >> 16) / 10;
                                        int candY = (short) candOff / 10;
                                        int dxA = -(tx - candX);
                                        int dyA = -(ty - candY);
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
                                        if (dxA * (packed >> 16) + dyA * (short) packed > 0 && ((preferX != 0 && abs(dyA) <= abs(dxA)) || (preferX == 0 && abs(dxA) <= abs(dyA)))) {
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
                        freeLinksOfType(51);
                        if (screen == 11) {
                            updateUpgradeHint();
                        }
                    } else if (event == 3 && roundState != 2) {
                        if (screen == 20 || passToBoard) {
                            int target;
                            if ((target = findEntrySlot(cursorX, cursorY)) <= 0) {
                                return;
                            }
                            int type = cardTable[(target - 1) * 6];
                            int canMove = 0;
                            // Only types 1 to 6 take the move paths. unitRef is 1-based, with 0
                            // meaning the entry holds no unit.
                            if (type >= 1 && type <= 6) {
                                canMove = 1;
                            }
                            int unitRef = cardTable[(target - 1) * 6 + 5] & 0xFF;
                            int unitKind = 0;
                            if (unitRef > 0) {
                                unitKind = unitTable[(unitRef - 1) * 47 + 1];
                            }
                            if (unitRef == 0) {
                                int canOpenItems = 0;
                                // The item screen 21 opens only while screen 20 is on top of the
                                // stack.
                                if (peekStack(0) == 20) {
                                    canOpenItems = 1;
                                }
                                if (type == 7 && ammoCount > 0) {
                                    if (canOpenItems != 0) {
                                        selectedItemKind = 1;
                                        pushStack(21);
                                    }
                                } else if (type == 8 && bombCount > 0) {
                                    if (canOpenItems != 0) {
                                        selectedItemKind = 2;
                                        pushStack(21);
                                    }
                                } else if (type >= 9 && type <= 12) {
                                    // Types 9 to 12 map to order types 20 to 23. An order that is
                                    // already running is refused with the shared rejection
                                    // feedback: node 34 is replaced, a 500 order is added and the
                                    // device vibrates for 70.
                                    if (findLink(type + 20 - 9) > 0) {
                                        freeLinksOfType(34);
                                        addDelayedLink(34, 0, 500, true);
                                        vibrate(70);
                                    } else {
                                        // Type 11 gets a duration of 15000 and the others 30000.
                                        int duration = type == 11 ? 15000 : 30000;
                                        addDelayedLink(type + 20 - 9, 0, duration, true);
                                        clearSlot(target);
                                        blockType = 2;
                                        scanCommandSlots();
                                        refreshPlacements();
                                        if (type == 10) {
                                            for (int u = 0; u < 1645; u += 47) {
                                                if ((unitTable[u] == 3 || unitTable[u] == 4) && adjustMood(u / 47 + 1, 1) > 0) {
                                                    int targetRef = unitTable[u + 18];
                                                    if (unitTable[u + 1] == 3 && targetRef > 0) {
                                                        spawnLinkedEffect(85, 1200, cardTable[(targetRef - 1) * 6 + 1], cardTable[(targetRef - 1) * 6 + 2]);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if ((type == 7 && ammoCount == 0 && findLink(1) <= 0)
                                        || (type == 18 && (cardTable[(lineHeadSlot - 1) * 6 + 5] & 0xFF) != 0)) {
                                    placeOrder(target, type, unitRef);
                                } else if (unitTable[(activeActor - 1) * 47 + 1] != 2 && queueLength(activeActor) == 0 && canMove != 0 && type != 1) {
                                    moveIfChanged(activeActor, target, 0);
                                }
                            } else if (canMove != 0) {
                                // Bit 0x10 of field 19 blocks every order for this unit.
                                if ((unitTable[(unitRef - 1) * 47 + 19] & 0x10) != 0) {
                                    freeLinksOfType(34);
                                    addDelayedLink(34, 0, 500, true);
                                    vibrate(70);
                                } else {
                                    int ownerSlot;
                                    // The test ownerSlot >= 5 already excludes 0.
                                    if ((ownerSlot = unitTable[(unitRef - 1) * 47 + 21]) != 0 && ownerSlot >= 5) {
                                        int helperUnit = findHelperUnit(ownerSlot);
                                        if (lookupTaskInfo(ownerSlot, 1) != cardTable[(target - 1) * 6] || helperUnit != 0) {
                                            if (unitKind == 3 && !sendToNearest(unitRef, lookupTaskInfo(ownerSlot, 1))) {
                                                freeLinksOfType(34);
                                                addDelayedLink(34, 0, 500, true);
                                                vibrate(70);
                                            }
                                        } else if (unitKind != 2) {
                                            placeOrder(target, type, unitRef);
                                        }
                                    }
                                }
                            }
                        } else if (screen == 21) {
                            processPendingAction();
                        } else if (screen == 11) {
                            handleCommand(screen, event);
                        }
                    }
                }
            } else if ((screen != 12 && screen != 14 && screen != 15 && screen != 7 && screen != 4) || event != 3) {
                // On screens 22 to 24, keys go to handleKeyEvent instead, except for screen 22.
                if (flags[2] && screen != 22) {
                    handleKeyEvent(screen, event, packedHi, packedLo);
                    return;
                }
                // Elsewhere, only screens 25 to 31, or screen 31, pass the command on.
                if (!flags[3] && screen != 31) {
                    return;
                }
                handleCommand(screen, event);
            } else {
                handleCommand(screen, event);
            }
        } else {
            handleCommand(screen, event);
        }
    }

    /**
     * Handles a key action on the given screen.
     * Actions 1 and 3 confirm, action 2 goes back.
     */
    private static void handleCommand(int screen, int action) {
        int canProceed = 0;
        // canProceed is set only for an open dialog that is idle or has finished its transition.
        // Back on screens 4, 12, 13 and 25 does nothing until then.
        if (messageOpen && (dialogState[11] == 0 || dialogState[10] >= dialogState[13])) {
            canProceed = 1;
        }
        if (action != 1 && action != 3) {
            if (action == 2) {
                if (screen < 2) {
                    popScreen();
                    return;
                }
                if (screen == 3) {
                    handleLevelSelect(screen, action, 0);
                    return;
                }
                if (screen == 4) {
                    if (canProceed != 0) {
                        popStackValue();
                    }
                    return;
                }
                if (screen == 11) {
                    markCompleted();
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
                inGame = false;
                restoreMenu();
            }
        } else {
            // A confirm is ignored while a dialog transition is running, that is while the mode is
            // non-zero and step 10 has not reached step 13.
            if (messageOpen && dialogState[11] != 0 && dialogState[10] < dialogState[13]) {
                return;
            }
            // Scroll the text one page further if more lines follow
            if (canProceed != 0 && topLine < lineCount - 1) {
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
                        repeatEnabled = false;
                        return;
                    }
                    break;
                }
            }
            if (screen == 20) {
                clearSelectedTask();
            } else if (screen == 21) {
                processPendingAction();
            } else if (screen == 3) {
                handleLevelSelect(screen, action, 0);
            } else {
                if (screen != 4) {
                    if (screen != 11 && screen != 12 && screen != 14) {
                        if (screen == 15 || screen == 7) {
                            replaceStackTop(screen);
                            return;
                        }
                        if (screen == 23 && panelOpen) {
                            replaceStackTop(24);
                            return;
                        }
                        // Clears the pending link before advancing the unit with the chosen
                        // option.
                        if (screen == 24) {
                            puzzleVisible = false;
                            popStackValue();
                            finishService(activeActor, puzzleResult());
                            return;
                        }
                        if (flags[3] || screen == 31) {
                            changeScreen(screen, true);
                        }
                    } else {
                        if (screen == 14) {
                            markCompleted();
                        } else {
                            if (screen != 11) {
                                if (screen == 12) {
                                    // Buy the selected item
                                    int price = upgradeCost(itemType, itemLevel);
                                    // The price is taken from the int at 158, and the balance
                                    // never goes below 0.
                                    setIntAt(158, max(0, getIntAt(158) - price));
                                    int type = itemType;
                                    int level = itemLevel;
                                    // Shop slots are 1-based. Word 3 of the card record takes the
                                    // bought level.
                                    cardTable[(hintBuilding - 1) * 6 + 3] = level;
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
                                    // and then calls checkAchievements.
                                    noticeTimer = 600;
                                    popStackValue();
                                    updateUpgradeHint();
                                }
                                return;
                            }
                            int price;
                            if ((price = upgradeCost(itemType, itemLevel)) > 0) {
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
        graphics.fillRect(0, 0, FRAME_W, FRAME_H);
        if (screen != 1 && screen != 0) {
            if (flags[0]) {
                originX = -cameraPos[0];
                originY = -cameraPos[1];
                clearScreen();
                if (screen == 3) {
                    // Level selection: name, number and rating
                    int lineHeight = getTextHeight(1024);
                    int y = SCREEN_CENTER_Y - lineHeight * 3 / 2;
                    graphics.setColor(11329512);
                    // Each name text covers five levels. The number shown is 1-based.
                    drawString(1024, labels[130 + selectedLevel / 5], SCREEN_CENTER_X, y, 17);
                    int nextY = y + lineHeight;
                    int level = selectedLevel;
                    drawString(1024, replacePlaceholder(labels[129], new StringBuffer().append(level + 1).toString(), 1), SCREEN_CENTER_X, nextY, 17);
                    int ratingText = -1;
                    int rating;
                    // Only ratings 2 to 4 have a text (137 to 139). Any other rating shows
                    // nothing.
                    if ((rating = getCell(campaign, level)) == 4) {
                        ratingText = 139;
                    } else if (rating == 3) {
                        ratingText = 138;
                    } else if (rating == 2) {
                        ratingText = 137;
                    }
                    if (ratingText != -1) {
                        drawString(1024, labels[ratingText], SCREEN_CENTER_X, nextY + lineHeight, 17);
                    }
                    // The left arrow shows past the first level, and the right arrow shows only up
                    // to the last unlocked level.
                    if (level > 0) {
                        drawImage(1, 7, SCREEN_CENTER_Y, 6, 1);
                    }
                    if (level < unlockedLevel) {
                        drawImage(1, 233, SCREEN_CENTER_Y, 10, 3);
                    }
                }
                drawMessageBox();
                return;
            }
            if (flags[1]) {
                originX = -cameraPos[0];
                originY = drawOrder[0] - cameraPos[1];
                drawScene(screen);
            }
            return;
        }
        clearScreen();
        graphics.setColor(13925550);
        if (boxSlide == 0) {
            int halfLine = getTextHeight(1024) >> 1;
            drawScrollingText(1024, titleText, 0, halfLine, titleWidth, FRAME_W, 0);
        }
        graphics.setColor(11329512);
        if (peekStack(0) == 0) {
            graphics.setColor(getFlag(228, viewerPage) != 0 ? 16771584 : 8421504);
        }
        drawMessageBox();
        if (!dialogHidden) {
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
            drawImage(1, arrowInset - shift, arrowY, 3, 1);
            drawImage(1, FRAME_W - arrowInset + shift, arrowY, 3, 3);
        }
    }
    /**
     * Game loop update.
     *
     * @param screen current screen
     * @param delta  elapsed time in milliseconds
     */
    private static void updateGame(int screen, int delta) {
        if (screen >= 2 && !flags[0]) {
            int advancing = 0;
            // On screen 21 the clock and units stay still; only the scroll moves.
            if (screen != 21) {
                advancing = 1;
            }
            int frozen = 0;
            // While effect 22 runs, the phase timer, spawning and draining all stop.
            if (findLink(22) > 0) {
                frozen = 1;
            }
            if (advancing != 0) {
                // Keep the clock in range by shifting it and all event timestamps back
                if ((timelineClock = (int) ((elapsedMillis += (long) delta) >> 4)) >= 65536) {
                    timelineClock -= 32768;
                    elapsedMillis -= 524288L;
                    // 400 ints cover 50 events of 8 ints. A slot whose first int is 0 is free and
                    // keeps its stale timestamp.
                    for (int event = 0; event < 400; event += 8) {
                        if (linkBuffer[event] != 0) {
                            linkBuffer[event + 1] -= 32768;
                        }
                    }
                }
                updateLinks(0);
            }
            if (flags[6]) {
                int elapsed = 0;
                if (advancing != 0) {
                    elapsed = delta;
                }
                // Phase 2 moves to 3 as soon as the active unit leaves state 1.
                if (roundState == 2 && activeActor > 0 && unitTable[(activeActor - 1) * 47 + 1] != 1) {
                    setScreenState(3);
                }
                if (roundState == 3 && frozen == 0) {
                    phaseElapsed += elapsed;
                    // Outside challenge mode the phase timer counts down to 0 and then moves to
                    // phase 4. In challenge mode it never ends the phase.
                    if (gameMode != 1 && (phaseTimer = max(0, phaseTimer - elapsed)) == 0) {
                        setScreenState(4);
                    }
                }
                if (roundState == 3) {
                    if (frozen == 0 && (gameMode == 1 || spawnIndex < readLevelParam(7)) && (spawnTimer -= elapsed) <= 0) {
                        int spawnSlot;
                        if ((spawnSlot = findBestSlot(1)) != 0 && findBestSlot(26) != 0) {
                            int unitType = gameMode == 1 ? getBitIndex() : (int) spawnSchedule[spawnIndex];
                            // Holds when the shift gives bit 8 or 9. Java masks the shift amount
                            // to 5 bits. Those unit types spawn as a linked pair.
                            if (1 << unitType == 256 || 1 << unitType == 512) {
                                // Paired units: spawn both on adjacent cells and link them
                                boolean adjacent;
                                // Candidates from list 1 are tried first, then list 26. The last
                                // argument to spawnCustomer is false only when a list 1 pair was
                                // found.
                                if (!(adjacent = findFreePair(1, candidateSlots))) {
                                    findFreePair(26, candidateSlots);
                                }
                                int firstCell = candidateSlots[0];
                                int secondCell = candidateSlots[1];
                                int first = spawnCustomer(firstCell, true, !adjacent, 0);
                                if (gameMode == 1) {
                                    // In challenge mode the random state advances after each
                                    // spawn, so both halves of a pair use their own step of the
                                    // sequence.
                                    pickBitIndex();
                                }
                                int second = spawnCustomer(secondCell, true, !adjacent, 250);
                                // Bits 8 and up of word 19 hold the partner's 1-based unit id.
                                // Each unit of the pair points at the other.
                                unitTable[(first - 1) * 47 + 19] |= second << 8;
                                unitTable[(second - 1) * 47 + 19] |= first << 8;
                                // Words 21 to 45 are copied so the second unit matches the first
                                // in those 25 attributes.
                                for (int attr = 0; attr < 25; attr++) {
                                    unitTable[(second - 1) * 47 + (attr + 21)] = unitTable[(first - 1) * 47 + (attr + 21)];
                                }
                            } else {
                                spawnCustomer(spawnSlot, false, false, 0);
                            }
                            if (gameMode == 1) {
                                pickBitIndex();
                            }
                            int minDelay = gameMode == 1 ? challengeParams[19] * 1000 : readLevelParam(9) * 1000;
                            int maxDelay = gameMode == 1 ? challengeParams[19] * 1000 : readLevelParam(10) * 1000;
                            // Adding to spawnTimer rather than assigning it carries any overshoot
                            // into the next delay. The delay is min plus a random part below max -
                            // min, in ms from seconds. In challenge mode min and max are equal.
                            spawnTimer += minDelay + randomBelow(maxDelay - minDelay);
                        } else {
                            // With no free slot the spawn is retried later. In challenge mode that
                            // is a quarter of the spawn interval, otherwise readLevelParam(11) seconds.
                            spawnTimer += gameMode == 1 ? challengeParams[19] * 1000 >> 2 : readLevelParam(11) * 1000;
                        }
                    }
                    if (gameMode == 1) {
                        updateLevelEvents(elapsed);
                    }
                }
                if (roundState == 4 || roundState == 5) {
                    int enemies = 0;
                    // 35 units of 47 ints end at 1645. Word 0 is the unit kind, and 0 marks an
                    // empty slot. Kinds 3 and 4 are the ones that must all be gone for phase 6.
                    for (int offset = 0; offset < 1645; offset += 47) {
                        if (unitTable[offset] == 3 || unitTable[offset] == 4) {
                            enemies++;
                        }
                    }
                    if (enemies == 0) {
                        setScreenState(6);
                    }
                }
                if (roundState < 6 && elapsed > 0) {
                    int onBoard = 0;
                    if (screen == 20 && frozen == 0) {
                        onBoard = 1;
                    }
                    int draining = 0;
                    if (roundState <= 4 && onBoard != 0) {
                        draining = 1;
                    }
                    if (findLink(22) > 0) {
                        draining = 0;
                    }
                    int baseSpeed = findLink(20) > 0 ? 150 : 100;
                    for (int offset = 0; offset < 1645; offset += 47) {
                        if (unitTable[offset] != 0) {
                            // Unit ids are 1-based; 0 means none.
                            int unit = offset / 47 + 1;
                            int kind = unitTable[offset];
                            int state = unitTable[offset + 1];
                            unitTable[offset + 4] += elapsed;
                            int pathTime;
                            // Word 16 is the path time. It is set to -1 once moveAlongPath
                            // reports the path done, and -1 stops further path updates.
                            if (state == 1 && (pathTime = unitTable[offset + 16]) >= 0) {
                                int nextTime = pathTime + elapsed;
                                if (moveAlongPath(unit, nextTime)) {
                                    nextTime = -1;
                                }
                                unitTable[offset + 16] = nextTime;
                            }
                            if (state == 1) {
                                unitTable[offset + 10] = unitTable[offset + 6];
                                unitTable[offset + 11] = unitTable[offset + 7];
                            } else if (state == 2) {
                                unitTable[offset + 15] -= elapsed;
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
                                    // This is about elapsed * 16384 / rate. Example: rate 100 and
                                    // 16 ms gives 16 * 4096 / 25 = 2621, about 0.16 of a unit.
                                    unitTable[offset + 13] -= elapsed * 4096 / (rate >> 2);
                                    int wholeAfter = max(0, unitTable[(unit - 1) * 47 + 13] + 16384 - 1 >> 14);
                                    int partAfter = rate * (unitTable[offset + 13] & 0x3fff) >> 14;
                                    // Crossing a whole unit queues the unit + 150 event and clears
                                    // bit 8 of word 19. Otherwise a unit + 200 tick is queued each
                                    // time the scaled fraction crosses an interval. The interval
                                    // shrinks from 3200 to 200 as the fraction nears the next
                                    // boundary, so ticks come faster.
                                    if (wholeBefore != wholeAfter) {
                                        addDelayedLink(unit + 150, 0, 1000, true);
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
                                            addDelayedLink(unit + 200, 0, 200, true);
                                        }
                                    }
                                }
                                onTaskReached(unit);
                            }
                        }
                    }
                    for (int offset = 0; offset < 1645; offset += 47) {
                        if ((unitTable[offset] == 1 || unitTable[offset] == 2) && unitTable[offset + 1] == 3) {
                            int unit = offset / 47 + 1;
                            int targetKind;
                            int slot;
                            // Bits 26 to 31 of word 19 hold a target kind. A kind 2 unit with
                            // target kind 18, no queued orders, no points and effect 1 inactive is
                            // sent to the best free slot.
                            if (unitTable[(unit - 1) * 47] == 2 && (targetKind = unitTable[(unit - 1) * 47 + 19] >> 26 & 0x3f) == 18
                                    && queueLength(unit) == 0 && pointCount == 0 && findLink(1) <= 0 && (slot = findBestSlot(lookupTaskInfo(targetKind, 1))) > 0) {
                                addToQueue(unit, slot);
                            }
                            if (!flags[2]) {
                                int card = unitTable[(unit - 1) * 47 + 21];
                                int occupant = 0;
                                if (card > 0) {
                                    occupant = getSlotOccupant(card);
                                }
                                // The link step runs only when the unit cannot move onto its card
                                // and that card is empty or held by a unit in state 3.
                                if (card > 0 && !moveIfChanged(unit, card, 0) && (occupant == 0 || unitTable[(occupant - 1) * 47 + 1] == 3)) {
                                    int partner;
                                    int partnerCard;
                                    int linked;
                                    // The low byte of card word 5 is a partner unit id. Only the
                                    // listed card kinds open the link screen 22; any other case
                                    // advances the unit directly.
                                    if ((partner = cardTable[(card - 1) * 6 + 5] & 0xff) > 0 && ((partnerCard = unitTable[(partner - 1) * 47 + 21])
                                            == 9 || partnerCard == 13 || partnerCard == 12 || partnerCard == 6 || partnerCard == 7 || partnerCard == 11)) {
                                        puzzleCard = card;
                                        puzzleVisible = true;
                                        startPuzzle(partnerCard, partner);
                                        pushStack(22);
                                        linked = 1;
                                    } else {
                                        linked = 0;
                                    }
                                    if (linked == 0) {
                                        finishService(unit, 0);
                                    }
                                }
                            }
                        }
                    }
                    if (flags[2]) {
                        updatePuzzle(screen, elapsed);
                    }
                }
                if (screen == 21) {
                    applyOffsetToEntries(delta);
                }
            } else if (flags[4] && (noticeTimer > 0 && (noticeTimer -= delta) <= 0)) {
                checkAchievements();
                if (pendingAchievements != 0) {
                    pushStack(15);
                }
            }
        }
        updateDialog(delta);
        // The screen is left once the score does not rank or 400 ticks have passed.
        if (screen == 30 && (findScoreRank(0, score + bonus) <= -1 || stateTime >= 400)) {
            int total = score + bonus;
            if (findScoreRank(0, total) > -1) {
                insertScore(0, runDialog(labels[34], "", 29, 8), total, 0, 0, null);
            }
            changeScreen(screen, true);
        }
    }
    private static void changeScreen(int screen, boolean forward) {
        if (forward) {
            // Steps are tried in order 28, 29, 30, 31, and each returns, so one call moves at most
            // one step.
            if (screen == 25 && gameMode != 1) {
                // Reaching the readLevelParam(12) total goes to screen 26. Otherwise the page reloads
                // and play restarts from screen 19.
                if (score + bonus >= readLevelParam(12)) {
                    replaceStackTop(26);
                    return;
                }
                loadLevelData(currentPage);
                startStack(19);
            } else {
                if (screen < 28 && gameMode != 1 && stageResults[0] > 0) {
                    replaceStackTop(28);
                    return;
                }
                if (screen <= 29 && pendingAchievements != 0) {
                    replaceStackTop(29);
                    return;
                }
                if (gameMode == 1 && screen < 30) {
                    replaceStackTop(30);
                    return;
                }
                if (gameMode == 1 && screen < 31) {
                    replaceStackTop(31);
                    return;
                }
                if (gameMode != 1) {
                    releaseResources();
                    unloadImageGroup(4);
                    startStack(2);
                    return;
                }
                returnToMenu = true;
                requestMenuReturn();
            }
            return;
        }
        // Going back from screen 25 below the target total exits.
        if (screen == 25 && gameMode != 1 && score + bonus < readLevelParam(12)) {
            returnToMenu = true;
            requestMenuReturn();
            return;
        }
        inGame = false;
        restoreMenu();
    }
    private static void updateLeftSoftKey() {
        leftKeyIndex = -1;
        if (roundState >= 2 && roundState < 5 && activeActor > 0) {
            int orders = queueLength(activeActor);
            // In state 2 one queued order is already in progress, so it does not count toward
            // showing the cursor.
            if (unitTable[(activeActor - 1) * 47 + 1] == 2) {
                orders = max(0, orders - 1);
            }
            if (orders > 0) {
                leftKeyIndex = 0;
            }
        }
    }
    // Diagonal steps cost 14, straight steps 10
    private static int moveCost(int dx, int dy) {
        // Neighbours differ by at most 1 per axis, so a sum of 2 is a diagonal step. 14 is about
        // 10 * sqrt 2.
        if (abs(dx) + abs(dy) == 2) {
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
        nodeTable[node * 6 + 5] = next;
    }
    // Clears the 20 entries (3 shorts each) of one route
    private static void clearPath(int route) {
        // Routes are 1-based, and each spans 60 shorts. Only the first short of each entry is set
        // to -1.
        int index = (route - 1) * 3 * 20;
        for (int entry = 0; entry < 20; entry++) {
            distTable[index] = -1;
            index += 3;
        }
    }

    /**
     * Appends a point to the slot's path; slot 2 starts at index 60. The point goes into the first
     * entry whose key is -1. When all 20 entries are used, nothing is stored.
     */
    private static void insertPathPoint(int slot, int x, int y, int distance) {
        // The key is distance as a percentage of field 17 of the slot's unitTable row (rows of 47
        // ints), so 30 over 120 gives 25. A zero field throws ArithmeticException.
        int scaled = distance * 100 / unitTable[(slot - 1) * 47 + 17];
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

            int dy = 0;
            if (step > 0) {
                dy = py - lastY;
            }

            if (isNew) {
                // same direction as the previous segment: overwrite the last point
                if (step > 0 && sign(prevDx) == sign(dx) && sign(prevDy) == sign(dy)) {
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
            prevDx = dx;
            prevDy = dy;
            index += 3;
        }

    }
    /**
     * Sets the unit's target to its path position at key time. Returns true once time is at or past
     * the last stored point. A time before the first key is clamped to that key.
     */
    private static boolean moveAlongPath(int unit, int time) {
        boolean reachedEnd = false;
        int index = (unit - 1) * 3 * 20;

        int count;
        short key;
        for(count = 0; count < 20; ++count) {
            if ((key = distTable[index]) == -1) {
                reachedEnd = true;
                // Steps back to the last stored point so the path's end position is held.
                index -= 3;
                break;
            }

            if (key <= time) {
                index += 3;
            } else {
                if (count == 0) {
                    time = key;
                }
                break;
            }
        }

        key = distTable[index];
        // Shifting by 14 bits passes positions to setUnitTarget in units of 1/16384.
        int pointX = distTable[index + 1] << 14;
        int pointY = distTable[index + 2] << 14;
        if (time != key && !reachedEnd) {
            // interpolate between the previous point and this one
            index -= 3;
            short prevKey = distTable[index];
            int prevX = distTable[index + 1] << 14;
            int prevY = distTable[index + 2] << 14;
            if (time == prevKey) {
                setUnitTarget(unit, prevX, prevY);
            } else {
                // Example: keys 100 and 200 with x of 10 and 30, at time 150, give 10 + 20 * 50 / 100
                // = 20, in shifted units.
                setUnitTarget(unit, prevX + (pointX - prevX) * (time - prevKey) / (key - prevKey), prevY + (pointY - prevY) * (time - prevKey) / (key - prevKey));
            }
        } else {
            setUnitTarget(unit, pointX, pointY);
        }

        return reachedEnd;
    }
    private static void showInfoPage(int page) {
        if (page != viewerPage) {
            viewerPage = page;
        }

        if (peekStack(0) == 0) {
            titleText = replacePlaceholder(labels[85], "" + (viewerPage + 1), 1);
            titleText = replacePlaceholder(titleText, labels[41 + viewerPage], 2);
        } else {
            titleText = replacePlaceholder(labels[104], "" + (viewerPage + 1), 1);
            titleText = replacePlaceholder(titleText, "4", 2);
        }

        titleWidth = stringWidth(1024, titleText);
        String text;
        if (peekStack(0) == 0) {
            text = replacePlaceholder(labels[86], labels[87 + viewerPage], 1);
            showDialog(0, text);
        } else {
            if (viewerPage == 2) {
                text = replacePlaceholders(labels[107], new String[]{formatNumber(getIntAt(262)), formatTime(getIntAt(258), true)});
            } else if (viewerPage == 0) {
                text = replacePlaceholders(labels[105], new String[]{formatTime(getIntAt(254), false), formatNumber(sumRow(0, 0) + sumRow(1, 0)), "" + getIntAt(270), "" + getIntAt(274)});
            } else {
                text = replacePlaceholders(labels[106], new String[]{"" + countCellsAtLeast(2), "50", "" + countCellsAtLeast(3), "" + countCellsAtLeast(2), "" + countCellsAtLeast(4), "" + countCellsAtLeast(2)});
            }
            showDialog(1, text);
        }

        if (peekStack(0) == 0 && messageText.length() > 0) {
            dialogTarget[11] = 0;
            dialogTarget[13] = 0;
            dialogTarget[12] = 16384;
        }

        dialogTarget[11] = 0;
        dialogTarget[13] = 0;
        dialogTarget[12] = 16384;
        arrowY = SCREEN_CENTER_Y;
        arrowInset = max(7, dialogState[0] - 7);
    }
    /**
     * Clears the message queue first. unlockAchievement only reports ids not yet set, so only new
     * unlocks queue a message.
     */
    private static void checkAchievements() {
        pendingAchievements = 0;
        int topRatedCount = countCellsAtLeast(4);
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

            if (allUpgradesDone) {
                unlockAchievement(3);
            }
        } else {
            if (flags[3]) {
                int bestServed;
                if ((bestServed = getIntAt(266)) >= 10) {
                    unlockAchievement(5);
                }

                if (bestServed >= 15) {
                    unlockAchievement(6);
                }

                if (bestServed >= 25) {
                    unlockAchievement(7);
                }

                if (topRatedCount >= 1) {
                    unlockAchievement(8);
                }

                if (topRatedCount >= 10) {
                    unlockAchievement(9);
                }

                if (topRatedCount >= 25) {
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

                if (topRatedCount == 50) {
                    unlockAchievement(2);
                }
            }

        }
    }
    /**
     * Returns true only on the first unlock of an id. Bit id lives in save byte 228 + id / 8 at
     * position id % 8, so id 10 is bit 2 of byte 229. The same bit is raised in pendingAchievements to
     * queue its message.
     */
    private static boolean unlockAchievement(int id) {
        if (getFlag(228, id) == 0) {
            pendingAchievements |= 1 << id;
            // achievement bits are stored in the save data starting at byte 228
            int byteIndex = 228 + (id >> 3);
            int bit = id & 7;
            saveData[byteIndex]= (byte) (saveData[byteIndex]& ~(1  << bit) | 1 << bit);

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
        keyRepeating = false;

        int found = -1;
        int bit;
        for(bit = 0; bit <= 31; ++bit) {
            if ((pendingAchievements & 1 << bit) != 0) {
                found = bit;
                break;
            }
        }

        if (found < 0) {
            return false;
        } else {
            pendingAchievements &= ~(1 << found);
            String header = replacePlaceholder(labels[127], labels[125], 1);
            String body = replacePlaceholder(header, labels[found + 41], 2);
            String text = replacePlaceholder(body, labels[found + 110], 3);
            viewerPage = found;
            showDialog(peekStack(0), text);
            return true;
        }
    }
    /**
     * Returns a size packed as width << 16 | height.
     */
    private static int getInlineImageSize(int kind) {
        switch(kind) {
            case 1:
                String[] args = new String[]{"" + (spawnIndex - customersLost), "" + spawnIndex};
                return stringWidth(1024, replacePlaceholders(labels[64], args)) << 16 | (getTextHeight(1024) + (spawnIndex > 0 ? 34 : 0));
            default:
                return 0;
            case 3:
            case 4:
            case 5:
            case 6:
                return valueWidth << 16 | getTextHeight(1024);
            case 10:
            case 11:
            case 13:
            case 20:
            case 21:
            case 22:
            case 50:
                return valueWidth << 16 | getTextHeight(1024);
            case 90:
                return imageWidth(29) << 16 | imageHeight(29);
            case 91:
                int slot;
                if (itemType >= 13 && itemType <= 17) {
                    // 65620 is 1 << 16 | 84, which is width 1 and height 84.
                    return 65620;
                }

                if ((slot = getSlotSprite(itemType)) != -1) {
                    int value = imageHeight(slot);
                    if (slot == 34) {
                        value += 14;
                    }

                    if (itemType == 7) {
                        value = max(value, imageHeight(slot) + (short) getFrameOffset(slot));
                    }

                    return imageWidth(slot) << 16 | value;
                }
                // When itemType maps to no slot, this falls through to the size of frame 29.
                break;
        }

        return imageWidth(29) << 16 | imageHeight(29);
    }
    private static void resetMessageState() {
        messageOpen = false;
        dialogHidden = true;
        boxSlide = 0;
        dialogState[11] = 0;
        messageText = "";
        nextMessageText = "";
    }
    /**
     * Only stages the dialog in dialogTarget and nextMessageText. updateDialog takes it over once no
     * dialog is open or the open one is idle. Kinds 25 and 26 set entry 9, which later selects a
     * sequence in dialogTimelines.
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
        nextMessageText = labels[23] + text;
        nextMessageText = text;
    }
    private static void drawMessageBox() {
        if (messageOpen) {
            int offset = dialogState[12];
            dialogHidden = offset < 0;
            if (!dialogHidden) {
                int shift = 0;
                // horizontal slide for the open (2) and close (3) transitions
                if (dialogState[11] == 2) {
                    // The slide distance is the envelope (in 1/16384 units) times the high half of
                    // entry 14 times the 240 px width, shifted back by 14. Offset is then forced
                    // to 16384, so the box is drawn at full progress while sliding.
                    shift = calcEaseMultiplier(16384 - offset, 0, 8192, 4915) * (dialogState[14] >> 16) * FRAME_W >> 14;
                    offset = 16384;
                } else if (dialogState[11] == 3) {
                    shift = calcEaseMultiplier(offset, 8192, 0, 4915) * (dialogState[14] >> 16) * FRAME_W >> 14;
                    offset = 16384;
                }
                boxSlide=shift;

                drawPopupBox(dialogState[5],boxX +shift, boxY, boxW, boxH, 0, offset);
                // Text and scroll arrows are drawn only once the box is at full progress.
                if (offset == 16384) {
                    if (shift == 0) {
                        graphics.setColor(0);
                        drawLines(boxFont, textLeft, textTop, topLine);
                    } else {
                        moveTo(dialogState[15] + 3, 163 - dialogState[3] / 2);
                        drawLines(boxFont, textLeft, textTop, topLine);
                    }

                    boolean canUp = false;
                    if (topLine > 0) {
                        canUp = true;
                    }

                    boolean canDown = false;
                    if (topLine < lineCount - 1) {
                        canDown = true;
                    }

                    drawScrollArrows(canUp, canDown);
                }
            }
        }
    }
    private static void updateDialog(int delta) {
        if (nextMessageText.length() > 0 && (!messageOpen || dialogState[11] == 0)) {
            messageText = nextMessageText;
            nextMessageText = "";
            // All 17 entries are copied, so every field written in showDialog reaches the live
            // dialog.
            System.arraycopy(dialogTarget, 0, dialogState, 0, 17);
            messageOpen = true;
            if (true) {
                int left;
                int dialogKind;
                if ((dialogKind = dialogState[4]) >= 0) {
                    dialogState[2] = min(228, FRAME_H);
                    dialogState[3] = min(304, 256);
                    // Centred on the 240 by 320 screen: a 228 by 256 box gives x 6 and y 32.
                    dialogState[0] = SCREEN_CENTER_X - (dialogState[2] >> 1);
                    dialogState[1] = SCREEN_CENTER_Y - (dialogState[3] >> 1);
                }

                if (dialogKind == 1 || dialogKind == 0) {
                    // Kinds 0 and 1 fill the band from just above getHeaderHeight down to the bottom
                    // bar, between x 11 and 229.
                    int top = getHeaderHeight() - 3;
                    int bottom = FRAME_H - max(getTextHeight(1024), 31) - 1 + 3;
                    dialogState[1] = top;
                    dialogState[3] = bottom - top;
                    left = max(11, 0);
                    int right = min(229, FRAME_W);
                    dialogState[0] = left;
                    dialogState[2] = right - left;
                    dialogState[6] = 0;
                }

                valueWidth = stringWidth(1024, formatNumber(score + bonus));
                int over;
                // keep the box above the bottom bar
                if ((over = dialogState[1] + dialogState[3] - (FRAME_H - max(getTextHeight(1024), 31))) > 0) {
                    dialogState[3] -= over;
                }

                layoutText(0, messageText, dialogState[0], dialogState[1], dialogState[2], dialogState[3], 3, 3, dialogState[6], true);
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
                    // In dialogTimelines, a value equal to entry 9 starts a sequence. Each following
                    // value packs a duration in ms in its low 14 bits and a kind in bits 20 to 27,
                    // up to a -1. The last kind reached by the elapsed time wins, and frac is its
                    // progress in 1/16384.
                    int length = dialogTimelines.length;

                    for(int i = 0; i < length; ++i) {
                        if (dialogTimelines[i] == dialogState[9]) {
                            int seg = 0;
                            int frac = 0;

                            int kind;
                            int len;
                            int pos;
                            for(pos = 0; elapsed >= pos && ++i < length && dialogTimelines[i] != -1; pos += len) {
                                len = dialogTimelines[i] & 16383;
                                if ((kind = dialogTimelines[i] >> 20 & 255) > 0) {
                                    seg = kind;
                                    frac = len != 0 && elapsed < pos + len ? 16384 * (elapsed - pos) / len : 16384;
                                }
                            }

                            // Stored as 1 << 29 | seg << 20. getStepProgress compares its argument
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
     * Returns 0 when entry 7 is negative or below stepCode, the sequence fraction when it equals stepCode,
     * and 16384 when it is above.
     */
    private static int getStepProgress(int stepCode) {
        if (dialogState[7] < 0 || dialogState[7] < stepCode) {
            return 0;
        }

        return dialogState[7] == stepCode ? dialogState[8] : 16384;
    }
    private static String buildScoreText() {
        StringBuffer buffer = new StringBuffer();

        for(int i = 0; i < 10; ++i) {
            String header = replacePlaceholder(labels[59], "" + highScores[i + 10], 1);
            String text = replacePlaceholder(replacePlaceholder(header, scoreNames[i], 2), formatNumber(highScores[i]), 3);
            buffer.append(text);
        }

        return buffer.toString();
    }
    private static void updateStatusSlots() {
        resourceIndex[360] = (short)(saveData[279] > 0 ? 0 : 2);
        resourceIndex[356] = 0;
        resourceIndex[324] = 0;
        // resumeAllowed is consumed once. The grid is rebuilt from save byte 278, byte 280 is set, and
        // commands are locked.
        if (resumeAllowed) {
            resumeAllowed = false;
            initGameState(0, saveData[278], 0, 0);
            saveData[280] = 1;
            saveDirty = true;
            commandLocked = true;
        }

    }
    private static void drawMenuBackground() {
        clearScreen();
        if (screenType == 1) {
            fillBox(8841727, 16777215, boxX - 3, boxY - 3, boxW + 6, boxH + 6);
        }

    }
    /**
     * Returns h + max(h, 3h / 4 + 15); for a 16 px font that is 16 + 27 = 43.
     */
    private static int getHeaderHeight() {
        int fontHeight;
        return (fontHeight = getTextHeight(1024)) + max(fontHeight, fontHeight * 3 / 4 + 15);
    }
    private static void clearSoftKeys() {
        leftKeyIndex = -1;
        rightKeyIndex = -1;
    }
    private static void requestMenuReturn() {
        returnToMenu = true;
        updateStatusSlots();
    }
    private static void handleKeyPress(int key) {
        boolean wasRepeating = keyRepeating;
        keyRepeating = false;
        int active = 0;
        if (stackSize > 0) {
            active = 1;
        }

        boolean hasActive = active != 0;
        int screen = active != 0 ? peekStack(0) : -1;
        if (isKeyInGroup(key, 44)) {
            if (hasActive) {
                handleAction(screen, 1, 0, 0);
            }

        } else if (isKeyInGroup(key, 43)) {
            if (hasActive) {
                handleAction(screen, 2, 0, 0);
            }

        } else {
            // start key repeat for a newly held key
            if (repeatEnabled && (!wasRepeating || key != repeatKey)) {
                keyRepeating = true;
                repeatKey = key;
                repeatTimer = 400;
            }

            handleDirectionKey(key);
        }
    }
    private static void handleDirectionKey(int key) {
        int active = 0;
        if (stackSize > 0) {
            active = 1;
        }

        boolean hasActive = active != 0;
        int screen = active != 0 ? peekStack(0) : -1;
        // Fire takes precedence over direction keys. Directions give -1 or 1 per axis and are
        // passed as action 4.
        boolean fire = isKeyInGroup(key, 131080);
        dirX = isKeyInGroup(key, 131076) ? -1 : (isKeyInGroup(key, 131078) ? 1 : 0);
        dirY = isKeyInGroup(key, 131072) ? -1 : (isKeyInGroup(key, 131074) ? 1 : 0);
        if (fire) {
            if (hasActive) {
                handleAction(screen, 3, 0, 0);
            }

        } else if ((dirX != 0 || dirY != 0) && hasActive) {
            handleAction(screen, 4, dirX, dirY);
        }
    }
    private static void resetDirection() {
        dirX = 0;
        dirY = 0;
        keyRepeating = false;
        int active = 0;
        if (stackSize > 0) {
            active = 1;
        }

        if (active == 0) {
            return;
        }

    }
    private static void clearSpriteFlags() {
        fillBooleans(flags, false);
        unitsChanged = false;
    }
    private static void advanceTimers(int ms) {
        // Clamping to 500 ms caps catch-up at 20 ticks after a stall. tickCarry carries the
        // leftover between calls: 10 left plus 60 ms elapsed gives -50, so two ticks run and 0 is
        // carried.
        int elapsed = clampValue(ms, 0, 500);
        tickCarry -= elapsed;

        // run the logic in fixed 25 ms steps
        int ticks;
        for(ticks = 0; tickCarry < 0; ++ticks) {
            tickCarry += 25;
        }

        if (ticks > 0) {
            int delta = ticks * 25;
            logicTime += delta;
            stateTime += delta;
            if (repeatEnabled && keyRepeating) {
                // The first repeat fires after the 400 ms set in handleKeyPress, then every 200
                // ms. An overshoot beyond 200 ms clamps to 0, so the next tick repeats again.
                repeatTimer -= delta;
                if (repeatTimer <= 0) {
                    repeatTimer = max(0, repeatTimer + 200);
                    handleDirectionKey(repeatKey);
                }
            }

            if (stackSize > 0) {
                updateGame(peekStack(0), delta);
            }

            int i;
            for(i = 0; i < ticks; ++i) {
                // Sprites advance once per tick, so their speed does not depend on the frame rate.
                updateSprites(false);
            }

            if (unitsChanged) {
                for(i = 0; i < 35; ++i) {
                    drawOrder[i + 61] = -1;
                }

                int count = 0;

                // unitTable has 35 rows of 47 ints. Each live row's sort key is field 5 with its
                // low 8 bits and top 4 bits cleared, plus the row number in the low byte, so keys
                // stay non-negative. After sorting, the low byte times 47 recovers the row offset.
                // Unused slots in drawOrder[61..95] stay -1.
                for(int offset = 0; offset < 1645; offset += 47) {
                    if (unitTable[offset] != 0) {
                        drawOrder[61 + count++] = (unitTable[offset + 5] & 0xfffff00) + offset / 47;
                    }
                }

                quickSort(drawOrder, 61, count + 61 - 1);

                for(i = 61; i < count + 61; ++i) {
                    drawOrder[i] = (drawOrder[i] & 255) * 47;
                }

                unitsChanged = false;
            }

        }
    }
    private static void paintGame() {
        if (stackSize > 0) {
            drawScreen(peekStack(0));
            int leftLabel = leftKeyIndex < 0 ? -1 : softKeyTable[leftKeyIndex << 1];
            int rightLabel = rightKeyIndex < 0 ? -1 : softKeyTable[rightKeyIndex << 1];
            int leftImage = leftKeyIndex < 0 ? -1 : softKeyTable[1 + (leftKeyIndex << 1)];
            int rightImage = rightKeyIndex < 0 ? -1 : softKeyTable[1 + (rightKeyIndex << 1)];
            // A soft key with a position is drawn as a frame. Its id is then cleared so
            // drawSoftKeys does not draw it again.
            if (leftImage != -1) {
                drawImage(leftImage, 1, 319, 36, 0);
                leftLabel = -1;
            }

            if (rightImage != -1) {
                drawImage(rightImage, 239, 319, 40, 0);
                rightLabel = -1;
            }

            drawSoftKeys(leftLabel, rightLabel);
        }

    }
    private static void drawLoadingScreen() {
        // Advances one step per 8 units of tick. The dots cycle from 1 to 5, and the bar wraps
        // at x 240.
        int phase = tick >> 3;
        if (loaded) {
            clearScreen();
            graphics.setColor(11329512);
            drawString(1024, labels[18], SCREEN_CENTER_X, SCREEN_CENTER_Y, 33);
            int dots = (tick >> 3) % 5;
            int x = 95;
            int y = SCREEN_CENTER_Y + getTextHeight(1024);

            for(int i = 0; i <= dots; ++i) {
                drawString(1024, labels[63], x, y, 33);
                x += 10;
            }

        } else {
            graphics.setColor(10680319);
            graphics.fillRect(0, 0, FRAME_W, FRAME_H);
            graphics.setColor(12980577);
            graphics.fillRect(phase % FRAME_W, SCREEN_CENTER_Y, 7, 10);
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
