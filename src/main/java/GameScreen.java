import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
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
    private static int frameCount;
    private static int currentFontId = -1;
    private static int currentFontSet = -1;
    private static Graphics fontGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int fontSet;
    private static int viewX;
    private static int viewY;
    private static int viewState;
    private static boolean paused;
    private static int pauseTimer;
    private static boolean soundOn;
    private static int keyState;
    private static int keyPressed;
    private static int keyReleased;
    private static int keyRepeat;
    private static int keyDelay;
    private static int[] keyCodes = new int[4];
    private static byte[] glyphBytes;
    private static byte[] bitmapFontMetrics;
    private static short[] resourceIndex;
    private static int[] colorTable;
    private static boolean loading;
    private static boolean loaded;
    private static boolean redraw;
    private static int loadingStage;
    private static DataInputStream resourceInput;
    private static String[] texts = new String[217];
    private static int[] settings = new int[20];
    private static boolean[] flags = new boolean[110];
    private static boolean[] options = new boolean[20];
    private static int menuSelection = 0;
    private static boolean menuOpen;
    private static Graphics graphics;
    private static boolean started = false;
    private static boolean saving;
    private static ByteArrayOutputStream byteOutput;
    private static DataOutputStream dataOutput;
    private static ByteArrayInputStream byteInput;
    private static DataInputStream dataInput;
    private static boolean isShown;
    private static boolean interrupted;
    private static boolean needsRepaint;
    public static boolean running;
    private static boolean paintDone;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int sleepTime;
    private static Object paintLock = new Object();
    private static boolean upHeld;
    private static boolean downHeld;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean fireHeld;
    private static boolean softHeld;
    private static int menuState;
    private static String statusText;
    private static int[] recordScores = new int[5];
    private static int[] recordLevels = new int[5];
    private static int[] stateStack = new int[16];
    private static int scrollX;
    private static int scrollY;
    private static int scrollMax;
    private static int cursorX;
    private static int cursorY;
    private static int cursorMax;
    private static int pageIndex;
    private static int pageCount;
    private static int lineCount;
    private static int lineHeight;
    private static int textWidth;
    private static int[] lineBreaks;
    private static String[] lines;
    private static int textX;
    private static int textY;
    private static int textTimer;
    private static String title;
    private static short[] mapCells = new short[1218];
    private static short[] mapObjects = new short[203];
    private static short[] mapEvents = new short[80];
    private static int mapWidth;
    private static int mapHeight;
    private static int mapX;
    private static int mapY;
    private static int cameraX;
    private static int cameraY;
    private static int targetX;
    private static int targetY;
    private static int playerX;
    private static int playerY;
    private static int playerDir;
    private static int playerFrame;
    private static int playerSpeed;
    private static int playerState;
    private static String playerName;
    private static boolean playerMoving;
    private static int stepCount;
    private static int gold;
    private static int health;
    private static int maxHealth;
    private static int magic;
    private static int maxMagic;
    private static int attack;
    private static int defense;
    private static int speed;
    private static int level;
    private static int experience;
    private static int nextExperience;
    private static int days;
    private static int hour;
    private static int minute;
    private static boolean nightTime;
    private static String locationName;
    private static int locationId;
    private static boolean inBattle;
    private static int battleState;
    private static int battleTimer;
    private static int enemyId;
    private static int enemyHealth;
    private static byte[] enemyData;
    private static byte[] itemData;
    private static boolean battleWon;
    private static Random random;
    private static int[] inventory;
    private static int inventoryCount;
    private static int inventoryIndex;
    private static int[] shopItems;
    private static int[] shopPrices;
    private static int[] equipment;
    private static byte[] questFlags;
    private static int questId;
    private static int questStep;
    private static int eventId;
    private static int eventStep;
    private static int eventTimer;
    private static int dialogId;
    private static int dialogLine;
    private static int dialogTimer;
    private static byte[] dialogData;
    private static boolean dialogActive;
    private static boolean dialogWaiting;
    private static int[] choices;
    private static boolean choiceActive;
    private static int[] timers;
    private static long lastFrameTime;
    private static int elapsed;
    private static int fps;
    private static int frameDelay;
    private static int[] particles;
    private static int particleCount;
    private static int effectId;
    private static int effectTimer;
    private static int[] tileFlags;
    private static byte[] groundTiles;
    private static byte[] objectTiles;
    private static int[] npcPositions;
    private static byte[] npcTypes;
    private static byte[] npcStates;
    private static int[] npcTimers;
    private static byte[] npcDirections;
    private static int npcCount;
    private static int npcIndex;
    private static byte[] triggerData;
    private static int triggerCount;
    private static int triggerIndex;
    private static int fadeLevel;
    private static int fadeStep;
    private static int fadeColor;
    private static int shakeTimer;
    private static int shakeOffset;
    private static int flashTimer;
    private static int flashColor;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupTimer;
    private static int popupType;
    private static int arrowFrame;
    private static int arrowTimer;
    private static int blinkTimer;
    private static int blinkState;
    private static int scrollTimer;
    private static int scrollSpeed;
    private static int scrollTarget;
    private static int scrollStep;
    private static boolean popupVisible;
    private static short[] animationData;
    private static int animationId;
    private static int animationFrame;
    private static int animationTimer;
    private static boolean animationLoop;
    private static int animationCount;
    private static String popupText;
    private static int popupLine;
    private static int popupLines;
    private static int[] spriteX;
    private static int[] spriteY;
    private static int[] spriteFrames;
    private static int[] spriteFlags;
    private static int spriteCount;
    private static int spriteIndex;
    private static int[] unitX;
    private static int[] unitY;
    private static int[] unitHealth;
    private static int[] unitAttack;
    private static int[] unitDefense;
    private static int[] unitTypes;
    private static short[] unitStats;
    private static int[] skillIds;
    private static int[] skillCosts;
    private static int[] skillPower;
    private static int[] skillTargets;
    private static int unitCount;
    private static int unitIndex;
    private static int unitTurn;
    private static boolean playerTurn;
    private static int turnCount;
    private static boolean escaped;
    private static boolean defeated;
    private static boolean victory;
    private static int damage;
    private static int damageX;
    private static int damageY;
    private static int damageTimer;
    private static int healAmount;
    private static int rewardGold;
    private static int rewardExperience;
    private static int rewardItem;
    private static int[] rewardItems;
    private static boolean levelUp;
    private static String battleMessage;
    private static boolean messageShown;
    private static int[] statusEffects;
    private static byte[] enemyTypes;
    private static byte[] enemyLevels;
    private static int[] enemyHealths;
    private static boolean bossBattle;
    private static int bossId;
    private static boolean bossDefeated;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuTop;
    private static int menuVisibleItems;
    private static int[] menuIds;
    private static boolean[] menuEnabled;
    private static byte[] saveData;
    private static byte[] loadData;
    private static short[] mapLinks;
    private static int linkCount;
    private static int linkIndex;
    private static int destinationMap;
    private static int destinationX;
    private static int destinationY;
    private static short[] warpData;
    private static int warpCount;
    private static int warpIndex;
    private static String hintText;
    private static int hintTimer;
    private static int hintX;
    private static int hintY;
    private static int hintWidth;
    private static boolean hintVisible;
    private static boolean hintBlink;
    private static int soundId;
    private static int[] soundQueue;
    private static String soundName;
    private static int[] musicTracks;
    private static String musicName;
    private static boolean musicOn;
    private static boolean musicPlaying;
    private static int volume;
    private static int musicId;
    private static int musicTimer;
    private static int musicLoop;
    private static int[] vibrationPattern;
    private static boolean vibrationOn;
    private static boolean vibrating;
    private static int vibrationTimer;
    private static int vibrationIndex;
    private static short[] creditData;
    private static int[] creditOffsets;
    private static int creditLine;
    private static int creditTimer;
    private static int creditScroll;
    private static int creditCount;
    private static boolean creditsDone;
    private static int endingTimer;
    private static int endingStep;

    // Standard PNG CRC-32; the table is built on first use.
    private static void updateCrc(byte[] inputBytes, int inputLength) {
        int byteIndex;
        if (crcTable == null) {
            crcTable = new int[256];
            for (byteIndex = 0; byteIndex < 256; byteIndex++) {
                int currentValue = byteIndex;
                for (int bitIndex2 = 0; bitIndex2 < 8; bitIndex2++) {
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

    // Builds an indexed PNG at the start of pngData from the pixels found at "value",
    // using stored (uncompressed) deflate blocks; returns the position after the pixels read.
    private static int buildPng(int value) {
        pngPos = 0;
        writeBytes(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 }, 8);
        int width = transposed ? rawHeight : rawWidth;
        int height = transposed ? rawWidth : rawHeight;
        int palette = paletteIndex;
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
        for (int byteIndex = 1; byteIndex < palettes[palette].length; byteIndex++) {
            // Entry 0 is skipped; loadImageGroup never reads a colour for it.
            short color = palettes[palette][byteIndex];
            // Each field is widened to 8 bits by repeating its top bits, so full scale maps to
            // 255: red 31 gives 248 + 7, green 63 gives 252 + 3.
            int red = color >> 11 & 0x1F;
            chunkData[byteIndex * 3] = (byte) ((red << 3) + (red >> 2));
            int green = color >> 5 & 0x3F;
            chunkData[byteIndex * 3 + 1] = (byte) ((green << 2) + (green >> 4));
            int blue = color & 0x1F;
            chunkData[byteIndex * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
        }
        writeChunk(plteTag, palettes[palette].length * 3 + 3);
        // A one-byte tRNS sets alpha for palette index 0 only, so every other index stays opaque.
        // chunkData[0] still holds the top byte of the IHDR width, which is 0 for any 16-bit
        // width, so index 0 is fully transparent.
        writeChunk(trnsTag, 1);
        // Offset of these pixels within pixelCopy, used when restoring pixels for a variant.
        pixelOffset = value - pixelStart;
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
                    pixel = pngData[value];
                    value++;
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
        return value;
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
                showProgress(2, index);
            }
            closeResource();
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
            readData(start, size, pngData);
            transposed = false;
            pixelStart = start;
            // pixelCopy keeps the untouched pixels, because building a PNG and each transform
            // overwrite pngData.
            for (int pixel = 0; pixel < size; pixel++) {
                pixelCopy[pixel] = pngData[pixel + start];
            }
            buildPng(start);
            images[index] = createImage(pngData, 0, pngLength);
            byte header;
            int variantCount;
            // The low four bits of the header give the number of transformed variants, which fill
            // the slots right after the base image.
            if ((variantCount = (header = resourceInput.readByte()) & 0xf) > 0) {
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
        Graphics target = graphics;
        int font = fontId & 0x7f;
        // setFont runs only when the Graphics, font set or font id has changed.
        if (fontGraphics != target || currentFontSet != fontSet || currentFontId != font) {
            fontGraphics = target;
            currentFontSet = fontSet;
            currentFontId = font;
            target.setFont(getFont(font));
        }
        int color = graphics.getColor();
        // The outline is drawn in black at four one-pixel offsets, before the text is drawn in the
        // caller's colour.
        graphics.setColor(0);
        if ((fontId & 0x400) != 0) {
            if ((fontId & 0x7f) >= 3) {
                drawBitmapText(fontId & 0x7f, text, x - 1, y);
            } else {
                graphics.drawString(text, x - 1, y, anchor);
            }
            if ((fontId & 0x7f) >= 3) {
                drawBitmapText(fontId & 0x7f, text, x, y - 1);
            } else {
                graphics.drawString(text, x, y - 1, anchor);
            }
            if ((fontId & 0x7f) >= 3) {
                drawBitmapText(fontId & 0x7f, text, x + 1, y);
            } else {
                graphics.drawString(text, x + 1, y, anchor);
            }
            if ((fontId & 0x7f) >= 3) {
                drawBitmapText(fontId & 0x7f, text, x, y + 1);
            } else {
                graphics.drawString(text, x, y + 1, anchor);
            }
        }
        graphics.setColor(color);
        if ((fontId & 0x7f) >= 3) {
            drawBitmapText(fontId & 0x7f, text, x, y);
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
}
