import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    static final int VIEW_HEIGHT = 320;

    /** Vertical centre of the screen (160) */
    private static final int SCREEN_CENTER_Y = 160;

    /** Screen width / 2 (120) */
    private static final int SCREEN_CENTER_X = 0x78;

    private static int[] palette;

    private static int frameCounter;
    private static int cellCount;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static boolean paletteLoaded = false;
    private static byte[] inflateBuffer = new byte[4096];
    private static byte[] imageBufferA = new byte[10369];
    private static int delayCounter;
    private static int frameCount;
    private static byte[] imageBuffer = new byte[10369];
    private static Image[] spriteImages = new Image[161];

    /**
     * These are FACE_PROPORTIONAL (64), STYLE_BOLD (1) and SIZE_SMALL (8). boldFont uses
     * SIZE_LARGE (16); bodyFont is FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL.
     */
    private static Font fontSmall = Font.getFont(64, 1, 8);
    private static Font boldFont = Font.getFont(64, 1, 16);
    private static Font bodyFont = Font.getFont(0, 0, 8);
    private static int frameIndex;
    private static int lastKey = -1;
    private static int selectedIndex2 = -1;
    private static int fontGroup;
    private static int cursorY2;
    private static int elapsed;
    private static int elapsed2;
    private static int timer2;
    private static boolean cursorVisible;
    private static int unitCount;
    private static boolean fastMode;
    private static int cameraX2;
    private static int cursorX3;
    private static int xOffset;
    private static int cursorLimit;
    private static int animPhase;
    private static int[] cornerBits = new int[4];

    private static byte[] glyphData;
    private static byte[] dataBuffer;
    private static short[] shortTable;
    private static int[] colorTable;

    private static boolean loaded = false;

    private static boolean dirty3;
    private static DataInputStream resourceStream;
    private static String[] labels = new String[217];
    /**
     * Key queue: itemCounts holds biased codes and eventFlags marks a press (true) or release
     * (false). timer is the entry count.
     */
    private static int[] itemCounts = new int[20];
    /**
     * One flag per biased key index 0..109, covering raw codes -50..59.
     */
    private static boolean[] keyDown = new boolean[110];
    private static boolean[] eventFlags = new boolean[20];
    private static int timer = 0;
    private static boolean frameDrawn;
    private static Graphics graphics;
    private static boolean exitRequested2 = false;
    private static boolean frameReady;
    private static boolean paused2;
    private static boolean exitRequested3;
    public static boolean debugMode;
    private static boolean inTutorial;

    /** The owning MIDlet */
    private static GameMidlet midlet;

    private static GameScreen instance;
    private static int bonusTimer;

    private static Object lock = new Object();

    private static boolean animating2;
    private static boolean gameOver3;

    private static int currentPhase;
    private static int ammo;
    private static int comboCount2;
    private static int animFrame;
    private static int attackTimer;
    private static int layoutH;
    private static String dialogText;
    private static int dialogIndex;
    private static boolean dialogActive;
    private static int fadeStep;
    private static int fadeLevel;
    private static int flashTimer;

    /** Index of the letter currently selected on the last pressed digit key */
    private static int charCycleIndex;

    /** Start offsets into charTable for each digit key */
    private static byte[] charOffsets;
    private static byte[] charTable;
    private static boolean finished2;
    private static boolean backRequested;

    /** Time of the last loading-screen refresh */
    private static int levelBonus;

    /**
     * Fills a triangle by drawing one horizontal span per row.
     */
    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // Sort vertices by y coordinate (y1 <= y2 <= y3)
        if (y2 < y1) { int tmp = y1; y1 = y2; y2 = tmp; tmp = x1; x1 = x2; x2 = tmp; }
        if (y3 < y2) { int tmp = y2; y2 = y3; y3 = tmp; tmp = x2; x2 = x3; x3 = tmp; }
        if (y2 < y1) { int tmp = y1; y1 = y2; y2 = tmp; tmp = x1; x1 = x2; x2 = tmp; }

        // Only triangles entirely above row 0 or entirely below VIEW_HEIGHT are skipped. Rows of a
        // partly visible triangle are all passed to drawHLine.
        if (y3 < 0 || y1 > VIEW_HEIGHT) return; // off-screen

        // Fixed-point increments (8-bit fraction)
        int dx12 = y2 - y1, dx13 = y3 - y1, dx23 = y3 - y2;
        int d12 = 0, d13 = 0, d23 = 0;

        // Slopes are x steps per row in 8.8 fixed point. Example: x1=0, x2=10, y1=0, y2=4 gives
        // d12 = 2560 / 4 = 640, which is 2.5 pixels per row. An edge with zero height keeps slope
        // 0, and its loop runs no rows.
        if (dx12 != 0) d12 = ((x2 - x1) << 8) / dx12;
        if (dx13 != 0) d13 = ((x3 - x1) << 8) / dx13;
        if (dx23 != 0) d23 = ((x3 - x2) << 8) / dx23;

        // Upper half: y1 to y2
        // Spans from (x1 + d12*t) to (x1 + d13*t)
        // Fixed-point accumulators for the two edges
        int tmp = 0, tmp0 = 0;
        // Rows are half-open, from y1 inclusive to y3 exclusive, so row y3 itself is never drawn.
        for (int i = y1; i < y2; i++) {
            int x2Start = x1 + (tmp >> 8);
            int xend = x1 + (tmp0 >> 8);
            drawHLine(x2Start, i, xend);
            tmp += d12;
            tmp0 += d13;
        }

        // Lower half: y2 to y3
        // Spans from (x2 + d23*t) to (x1 + d13*t)
        tmp = 0;
        // tmp0 is not reset here. The long edge from vertex 1 to vertex 3 keeps accumulating from
        // the upper half, so both halves follow one straight line. Only the short-edge accumulator
        // restarts from x2.
        for (int i = y2; i < y3; i++) {
            int x2Start = x2 + (tmp >> 8);
            int xend = x1 + (tmp0 >> 8);
            drawHLine(x2Start, i, xend);
            tmp += d23;
            tmp0 += d13;
        }
    }

    /**
     * Resets the frame timer and its averaging window
     * (fontGroup, cursorX3, elapsed2, elapsed) and re-bases the timer.
     */
    private static void resetTimer() {
        fontGroup   = 0;
        cursorX3    = 0;
        elapsed2 = 0;
        elapsed  = 0;
        fastMode  = false;
        // Re-anchor on the system clock
        cursorY2 = (int) System.currentTimeMillis() - cursorLimit;
        for (int i = 0; i < 4; i++) {
            cornerBits[i] = 0;
        }
        cursorVisible = true;
        timer2        = 0;
    }

    /**
     * Advances the smoothed game clock.
     * Keeps a window of the last 4 timestamps (cornerBits[]), derives
     * xOffset (the average per-frame step), moves cursorY2 toward the real time
     * by a quarter of the difference, stores the step in elapsed2 (10 ms on
     * large jumps) and adds it to elapsed while paused2 is set. Also toggles
     * the blink flag every ~300ms.
     */
    private static void updateTimer() {
        fontGroup++;
        cameraX2 = cursorY2; // Save the previous time before the update
        unitCount = (int) System.currentTimeMillis() - cursorLimit;

        // delta is taken against the previous smoothed time, not the previous raw time. A gap over
        // 1000 ms in either direction forces a 10 ms step, so elapsed cannot leap on a clock jump
        // or a long stall.
        int delta = unitCount - cameraX2;

        // Shift timestamps in the 4-element window
        cornerBits[0] = cornerBits[1];
        cornerBits[1] = cornerBits[2];
        cornerBits[2] = cornerBits[3];
        cornerBits[3] = unitCount;

        // Average frame step over the filled part of the window
        if (cursorX3 < 4) cursorX3++;
        if (cursorX3 > 1) {
            // cursorX3 counts filled window slots, capped at 4, and cornerBits[4 - cursorX3] is
            // the oldest filled one. Example: times 100, 150, 200, 250 give xOffset = (250 - 100)
            // / 3 = 50.
            xOffset = (unitCount - cornerBits[4 - cursorX3]) / (cursorX3 - 1);
        } else {
            xOffset = 0;
        }

        elapsed2 = cursorY2;
        cursorY2 += xOffset;

        // Low-pass filter: move a quarter of the way toward the real time
        int raw_value = unitCount;
        // >> 2 closes a quarter of the remaining error per frame; for negative errors it rounds
        // toward minus infinity. Example: previous 1000, predicted 1050, real 1070 gives response
        // 5, cursorY2 1055 and elapsed2 55.
        int response = (raw_value - cursorY2) >> 2;
        cursorY2 += response;

        // Step of this frame, clamped
        elapsed2 = cursorY2 - elapsed2;
        if (delta < -1000 || delta > 1000) elapsed2 = 10;
        // A negative step is clamped to 0, so elapsed never decreases.
        if (elapsed2 < 0) elapsed2 = 0;

        if (paused2) {
            elapsed += elapsed2;
        }

        // Toggle the blink flag at ~300ms intervals
        int tick2 = cursorY2 - timer2;
        if (tick2 > 300) {
            cursorVisible = !cursorVisible;
            timer2 = cursorY2;
        }
    }

    /**
     * Persists the options blob from glyphData to RMS under the name "ropt".
     */
    private static void saveOptions() {
        // glyphData is the options blob; its byte 0 is the vibration switch read by vibrate.
        writeRecord("ropt", glyphData);
    }
    
    /**
     * Advances the timer and, at most every 200ms, refreshes the loading screen.
     */
    private static void autoSaveTick(int arg1, int arg2)
    {
        // Nothing happens until loaded is set, not even a timer update.
        if (!loaded) {
            return;
        }
        updateTimer();
        // Clock went backwards: allow an immediate refresh
        if (levelBonus > cursorY2) {
            // If the stored time is ahead of cursorY2, moving it 1000 ms back makes the check
            // below pass at once. Example: cursorY2 5000 gives levelBonus 4000, a difference of
            // 1000.
            levelBonus = cursorY2 - 1000;
        }
        if (cursorY2 - levelBonus > 200) {
            waitForPaint();
            levelBonus = cursorY2;
        }
    }
    
    
    /**
     * Called by the host when the canvas is being hidden.
     * Injects a key press if needed, leaves the paused2 state via restoreMenu()
     * and sets debugMode.
     */
    public final void hideNotify() {
        if (animating2 && !gameOver3) {
            // keyPressed adds 50 before queueing, so subtracting 50 here makes the queued key
            // equal shortTable[14].
            instance.keyPressed(shortTable[14] - 50);
        }
        if (paused2) {
            paused2 = false;
            restoreMenu();
        }
        debugMode = true;
    }

    /**
     * Called by the host when the canvas becomes visible again.
     * Flushes input, then injects a key press unless the game is over.
     */
    public final void showNotify() {
        // The queue and held-key flags are flushed before the key is injected. Releases of keys
        // held before this point are then dropped by processKeys.
        resetKeys();
        inTutorial = true;
        if (animating2 && !gameOver3) {
            instance.keyPressed(shortTable[14] - 50);
        }
        debugMode = false;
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
        boolean bool = true;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream dos = new ByteArrayOutputStream();
            dos.write(data, 0, data.length);

            byte[] record = dos.toByteArray();

            // A store with no records gets one added; otherwise record 1 is overwritten, keeping a
            // single record. Null data throws inside the try and returns false.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(record, 0, record.length);
            } else {
                recordStore.setRecord(1, record, 0, record.length);
            }
        } catch (Exception ex) {
            bool = false;
        }

        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception ex2) {
        }

        return bool;
    }

    /**
     * Closes the data stream if it is open.
     */
    private static void closeResourceStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception ex) {
            }

            resourceStream = null;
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
            autoSaveTick(4, (int) offset);

            closeResourceStream();
            InputStream is = GameScreen.instance.getClass().getResourceAsStream("/" + segment);
            DataInputStream dis = new DataInputStream(is);

            long remaining = offset;
            while (remaining > 0) {
                long skipped = dis.skip(remaining);
                remaining -= skipped;
            }
            // On any exception resourceStream stays null, because the previous stream was already
            // closed.
            resourceStream = dis;
        } catch (Exception e) {
        }
    }

    /**
     * Reads exact bytes from the open resource stream.
     *
     * @param offset0 buffer offset to start writing
     * @param count   number of bytes to read
     * @param buffer  destination buffer
     */
    private static void readFully(int offset0, int count, byte[] buffer) throws IOException {
        while (count > 0) {
            int bytesRead = resourceStream.read(buffer, offset0, count);
            offset0 += bytesRead;
            count -= bytesRead;
        }
    }

    /**
     * Opens a resource b{id} at offset, reads {@code size} bytes, closes, and returns them.
     */
    private static byte[] readChunk(int id, int offset, int size, byte[] buffer2) {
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
    private static int[] readIntArray(int id, int offset, int size, int[] buffer2) {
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
    private static short[] readShortArray(int id, int offset, int size, short[] buffer2) {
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
     * Starts device vibration if the vibration option (byte 0 of glyphData) is non-zero.
     *
     * @param durationMs vibration duration in milliseconds
     */
    private static void vibrate(int durationMs) {
        if (glyphData[0] != 0) {
            GameMidlet.vibrator.vibrate(durationMs);
        }
    }

    /**
     * Clears cached string labels for the given string group.
     * Nulls out labels[] entries within the group's range.
     */
    private static void clearStrings(int index) {
        // Group index covers labels from shortTable[27 + index] up to, but not including,
        // shortTable[28 + index]. The table therefore holds one more start than there are groups.
        for (int i = shortTable[index + 27]; i < shortTable[27 + (index + 1)]; i++) {
            labels[i] = null;
        }
    }

    /**
     * Loads string labels from the "l" resource for the given group index.
     * Returns immediately if the first label in the group is already cached.
     */
    private static void loadStrings(int index) {
        // If already loaded, return
        if (labels[shortTable[index + 27]] != null) {
            return;
        }

        // colorTable[index] is the group's byte offset in resource "l". Each label is read by
        // readUTF as a 2-byte length followed by modified UTF-8. Only the first label is checked,
        // so a group counts as loaded once that entry is set.
        try {
            // Open l resource at stored offset
            openResource("l", colorTable[index]);

            // Read strings for this group
            for (int i = shortTable[index + 27]; i < shortTable[27 + (index + 1)]; i++) {
                labels[i] = resourceStream.readUTF();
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
        timer = 0;
        for (int i = 0; i < 110; i++) {
            keyDown[i] = false;
        }
    }

    /**
     * Host callback when a key goes down.
     * Stamps bonusTimer with the wall clock, wakes threads waiting on lock, then
     * queues the key code (offset by 50) as a press for processKeys.
     * Ignores key codes below -50 or from 60 up.
     */
    public final void keyPressed(int code) {
        // Record the wall-clock time of this input event
        bonusTimer = (int) System.currentTimeMillis();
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
        frameDrawn = true;
        // Queue full - drop the queued events
        if (timer >= 19) resetKeys();
        // Store the biased key id and flag it as a press
        code += 50;
        itemCounts[timer] = code;
        eventFlags[timer] = true;
        timer++;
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
        frameDrawn = true;
        // Queue full - drop the queued events
        if (timer >= 19) resetKeys();
        // Store the biased key id and flag it as a release
        code += 50;
        itemCounts[timer] = code;
        eventFlags[timer] = false;
        timer++;
    }

    /**
     * Drains the key queue and dispatches each event.
     * While the text dialog is active, digit keys enter letters (multi-tap),
     * and the accept, finish and delete key groups are handled here.
     * Otherwise presses go to handleKeyInput or, when paused2, handleKeyPress,
     * after an optional left/right navigation check; releases of held keys
     * call resetDirection.
     */
    private static void processKeys() {
        for (int i = 0; i < timer; i++) {
            int key = itemCounts[i];

            if (eventFlags[i]) {
                // --- KEY PRESSED PATH ---
                keyDown[key] = true;
                if (dialogActive) {
                    if (isKeyInGroup(key, 46)) {
                        // fadeLevel -1 means no letter is being cycled. The next digit then always
                        // appends, even when it repeats within 1000 ms.
                        fadeLevel = -1;
                    } else {
                        // Digit keys '0'..'9' (biased codes 98..107); -1 = not a digit key
                        int char_offset = key - 98;
                        int click_gather_ability = (char_offset >= 0 && char_offset <= 9) ? char_offset : -1;
                        if (click_gather_ability != -1) {
                            // Digit d's letters run from charTable[charOffsets[d]] up to, but not
                            // including, charTable[charOffsets[d + 1]], so charOffsets needs one
                            // entry past the last digit. Repeating the same digit within 1000 ms
                            // replaces the last letter with the next one, wrapping to the first.
                            // Example: with charOffsets[2]=3 and charOffsets[3]=6, four presses of
                            // 2 show charTable[3], [4], [5], then [3].
                            if (fadeLevel == click_gather_ability && cursorY2 - flashTimer < 1000) {
                                // Tapping the same digit within 1s: cycle the char
                                charCycleIndex++;
                                if (charCycleIndex == charOffsets[click_gather_ability + 1] - charOffsets[click_gather_ability]) {
                                    charCycleIndex = 0;
                                }
                                if (dialogText.length() > 0) {
                                    dialogText = dialogText.substring(0, dialogText.length() - 1);
                                }
                                dialogText = dialogText + (char) charTable[charOffsets[click_gather_ability] + charCycleIndex];
                            } else {
                                // New digit or timeout: reset cycle and append, replacing the last char when full
                                charCycleIndex = 0;
                                // fadeStep is the length limit. At the limit a new letter
                                // overwrites the last one instead of lengthening the text.
                                if (dialogText.length() == fadeStep) {
                                    dialogText = dialogText.substring(0, dialogText.length() - 1);
                                }
                                dialogText = dialogText + (char) charTable[charOffsets[click_gather_ability] + charCycleIndex];
                            }
                            flashTimer = cursorY2;
                            fadeLevel = click_gather_ability;
                        } else if (isKeyInGroup(key, 196622)) {
                            finished2 = true;
                        } else if (isKeyInGroup(key, 43)) {
                            // Delete the last char
                            if (dialogText.length() > 0) {
                                dialogText = dialogText.substring(0, dialogText.length() - 1);
                                charCycleIndex = 0;
                                cursorVisible = true;
                            }
                            flashTimer = cursorY2;
                            fadeLevel = -1;
                        }
                    }
                } else if (comboCount2 != 0) {
                    // Left/right navigation keys may consume the event
                    boolean consumed = false;
                    if ((comboCount2 & 0x1) == 1) {
                        // 131082 is 0x2000A (shortTable[10..11]) and 131084 is 0x2000C
                        // (shortTable[12..13]). They are checked only when bit 0 of comboCount2 is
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
                        if (paused2) {
                            handleKeyPress(key);
                        } else {
                            handleKeyInput(key);
                        }
                    }
                } else if (paused2) {
                    handleKeyPress(key);
                } else {
                    handleKeyInput(key);
                }
            } else {
                // --- KEY RELEASED PATH ---
                if (!keyDown[key]) continue; // ignore releases of keys not held
                keyDown[key] = false;
                if (!dialogActive) {
                    if (!paused2) {
                        // While paused2 is clear, resetDirection runs on release only when ammo is
                        // 2, and never for key 43.
                        if (ammo == 2 && !isKeyInGroup(key, 43)) {
                            resetDirection();
                        }
                    } else {
                        resetDirection();
                    }
                }
            }
        }

        // Reset the queue so the next input batch starts clean
        timer = 0;
    }

    /**
     * Returns whether a key belongs to a key group.
     * A group below 0x10000 is a single key code; otherwise the high 16 bits
     * are the member count and the low 16 bits an offset into shortTable[].
     *
     * @return true if the given key is a member of the group; false otherwise.
     */
    private static boolean isKeyInGroup(int keyOffset, int code) {
        if (code < 0x10000) {
            // Single key code
            boolean result2 = false;
            if (keyOffset == code) {
                result2 = true;
            }
            return result2;
        } else {
            // Packed run of key codes stored in shortTable
            for (int i = 0; i < (code >> 16); i++) {
                // (char) code keeps the low 16 bits as the table offset. Example: group 196622 is
                // 0x3000E, so the key is compared with shortTable[14], [15] and [16].
                if (shortTable[(char) code + i] == keyOffset) {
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
        exitRequested2 = true;
        // serviceRepaints blocks until the pending paint has run, so frameReady is normally true
        // on return.
        repaint();
        serviceRepaints();
    }

    /**
     * Host repaint callback. Draws only when a repaint was requested:
     * the loading box with cycling dots, the dialog screen, or the game or
     * paused2 screen. Sets frameReady when done.
     */
    public final void paint(Graphics callerGraphics)
    {
        // lastKey is cleared on every call. Host-initiated repaints then return at the check below
        // without drawing or setting frameReady.
        lastKey      = -1;
        // Bail if no repaint was requested
        if (!exitRequested2) return;
        // Reset the repaint-pending flag before drawing
        exitRequested2 = false;
        // Cache the destination Graphics for all subsequent draw calls
        graphics = callerGraphics;
        // --- Loading screen ---
        if (exitRequested3) {
            if (dirty3) {
                String loadingText2 = labels[18];

                // Cycle trailing dots: one to three
                for (int i = 0; i < 1 + (animPhase % 3); i++) loadingText2 += '.';
                // The dots cycle 1, 2, 3 as animPhase advances.
                animPhase++;

                // Box size follows the width of the label with three dots
                int w4 = textWidth(0, labels[18] + "...");
                // Width is taken from the label plus three dots, so the box and text stay put
                // while the dots change. Example: text 80 px wide gives a 100 px box.
                int w = w4 + (w4 >> 2);  // 125% of text width
                int fontHeight = fontSmall.getHeight();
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

                drawText(0, loadingText2,
                        SCREEN_CENTER_X - (textWidth(0, labels[18] + "...") >> 1),
                        SCREEN_CENTER_Y, 36);

                // The full box is drawn once per dirty3; later loading paints go to
                // drawLoadingScreen.
                dirty3 = false;
            } else {
                drawLoadingScreen();
            }
        }
        // --- Text dialog ---
        else if (dialogActive) {
            drawScreen(peekStack(0));
            drawSoftKeys(dialogIndex, 36);

        } else if (!paused2) {
            paintScreen();
        } else {
            paintPauseScreen();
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
        inTutorial = false;
        // paint takes the loading-screen path
        exitRequested3 = true;

        instance.requestRepaint();
        // Wait until paint() has run
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {
            }
        } while (!frameReady);

        // Cleared after the wait so later repaints take the dialog or game path.
        exitRequested3 = false;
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
}
