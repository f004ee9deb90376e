import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: runs GameMidlet under MicroEmulator's Headless host, as the README's start command
 * does with a window, presses keys through the display and reads the game's static fields.
 * MicroEmulator loads the MIDlet's classes in its own class loader, so fields are read by name.
 */
public final class Game {
    /**
     * These are the default device's game-action key codes. Digit keys are pressed by character
     * code instead.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static Common emulator;

    /** Starts the game on a new, empty record store. */
    public static void start() throws Exception {
        stop();
        // Headless is built only to reach its private emulator, which this class drives without a
        // window.
        emulator = (Common) field(Headless.class, "emulator").get(new Headless());
        // With "--rms memory" the record stores live in memory, so start begins on an empty store
        // while restart keeps it.
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "GameMidlet", "--propertiesjad", "game.jad")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
        // The game thread starts in GameMidlet's constructor, so fields are read only after it
        // reports loaded.
        waitFor("the game thread", () -> screen() != null && (Boolean) get("loaded"));
    }

    /** Ends the MIDlet through destroyApp and starts it again on the same record store. */
    public static void restart() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        Thread.sleep(300);
        emulator.initMIDlet(true);
        waitFor("the game thread", () -> screen() != null && (Boolean) get("loaded"));
    }

    public static void stop() {
        // There is nothing to destroy before the first start or once the MIDlet has ended.
        if (emulator != null && MIDletBridge.getCurrentMIDlet() != null) {
            try {
                MIDletBridge.getMIDletAccess().destroyApp(true);
            } catch (Exception e) {
                // already ended
            }
        }
    }

    /** Waits, skipping the intro with select, until the main menu (menu screen 0) shows. */
    public static void toMainMenu() throws Exception {
        waitFor("the main menu", () -> {
            if ((Boolean) get("introActive")) {
                press(FIRE);
            }
            int depth = get("depth"); // -1 for a moment while restoreMenu builds the menu
            return depth >= 0 && get("menuStack", depth) == 0 && !(Boolean) get("introActive")
                    && !(Boolean) get("inGame");
        });
    }

    /** The menu screen on top of the menu stack. */
    public static int menuScreen() {
        return ((int[]) get("menuStack"))[(Integer) get("depth")];
    }

    /** The item id of the selected row of the shown menu. */
    public static int menuItem() {
        return get("menuItems", (Integer) get("selectedIndex"));
    }

    /** Moves the menu selection down to item id and selects it. */
    public static void choose(int item) throws Exception {
        // At most 40 DOWN presses are made. An item that is never reached fails with the menu's
        // number instead of looping forever.
        for (int i = 0; i < 40 && menuItem() != item; i++) {
            press(DOWN);
        }
        if (menuItem() != item) {
            throw new AssertionError("item " + item + " is not in menu " + menuScreen());
        }
        press(FIRE);
    }

    public static void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        // Each press takes 200 ms, and tests read game state right after a press, relying on this
        // time for the game thread to handle it.
        Thread.sleep(60);
        display.keyReleased(key);
        Thread.sleep(140);
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The condition is polled every 50 ms for up to 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    public static Class<?> screen() {
        try {
            // The class is looked up on every call, so after start or restart the fields read are
            // those of the current MIDlet's loader.
            return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameScreen");
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String name) {
        try {
            // GameScreen's fields are static, hence get(null).
            return (T) field(screen(), name).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static int get(String name, int index) {
        // This works on any primitive array. Array.get boxes the element, and Number covers byte
        // and int alike.
        return ((Number) Array.get(get(name), index)).intValue();
    }

    public static void set(String name, Object value) throws Exception {
        field(screen(), name).set(null, value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T call(String name, Object... args) throws Exception {
        for (Method m : screen().getDeclaredMethods()) {
            // Overloads with the same parameter count are not told apart: the first declared match
            // is used.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return (T) m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The first record of a record store, or null when there is none. */
    public static byte[] record(String store) throws Exception {
        try {
            // With createIfNecessary false, a store that does not exist throws, which gives null
            // here.
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                return rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            return null;
        }
    }

    /** From the main menu: Campaign 1, level select, the given stage (unlocked in the save data), in play. */
    public static void startStage(int stage) throws Exception {
        toMainMenu();
        ((byte[]) get("saveData"))[(stage - 1) * 3 + 2] = 1;
        choose(27);
        waitFor("level select", () -> top() == 3);
        for (int i = 0; i < 25 && (Integer) get("selectedLevel") != stage - 1; i++) {
            press((Integer) get("selectedLevel") < stage - 1 ? RIGHT : LEFT);
        }
        press(FIRE);
        playing();
    }

    /** Waits until a level or challenge is in play (the board on top, its play state). */
    public static void playing() throws Exception {
        waitFor("play", () -> top() == 20 && (Integer) get("roundState") == 3);
    }

    /** The game-stack screen on top; -1 while the stack is empty (a moment while screens change). */
    public static int top() {
        int size = get("stackSize");
        return size > 0 ? get("screenStack", size - 1) : -1;
    }

    /** Unit word w (units and cards are 1-based). */
    public static int unit(int u, int w) {
        // Units are 47 words and cards 6. Unit 2, word 1 is index 48.
        return get("unitTable", (u - 1) * 47 + w);
    }

    public static int card(int c, int w) {
        return get("cardTable", (c - 1) * 6 + w);
    }

    /** The first card of the given type, 0 if none. */
    public static int cardOfType(int type) {
        for (int c = 1; c <= 45; c++) {
            if (card(c, 0) == type) {
                return c;
            }
        }
        return 0;
    }

    /** Moves the cursor with the direction keys onto card c, as a player does. */
    public static void moveTo(int c) throws Exception {
        for (int i = 0; i < 10; i++) {
            // Card words 1 and 2 are the cursor position that selects the card.
            int dx = card(c, 1) - (Integer) get("cursorX");
            int dy = card(c, 2) - (Integer) get("cursorY");
            if (dx == 0 && dy == 0) {
                return;
            }
            // The cursor moves along the larger distance first, with at most 10 presses.
            press(Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP));
        }
        throw new AssertionError("the cursor does not reach card " + c);
    }

    public static int occupant(int c) {
        // The low byte of card word 5 is the occupying unit, or 0 when the card is free.
        return card(c, 5) & 0xff;
    }

    /** Whether the player's order queue holds card c. */
    public static boolean ordered(int c) {
        int player = get("activeActor");
        // Unit words 21 to 45 hold the order queue.
        for (int w = 21; w < 46; w++) {
            if (unit(player, w) == c) {
                return true;
            }
        }
        return false;
    }

    /** The station type where a customer's order (task) is served, from the task table. */
    public static int stationFor(int task) {
        byte[] tasks = get("taskTable");
        // Task table rows are 6 bytes: byte 0 is the task and byte 1 its station type. A task with
        // no row gives 0.
        for (int t = 0; t < tasks.length; t += 6) {
            if (tasks[t] == task) {
                return tasks[t + 1];
            }
        }
        return 0;
    }

    public static boolean free(int type) {
        for (int c = 1; c <= 45; c++) {
            if (card(c, 0) == type && occupant(c) == 0) {
                return true;
            }
        }
        return false;
    }

    /** A waiting customer with an order (tasks 5 to 13): at its station, or elsewhere with its station free. */
    public static int withOrder(boolean atStation) {
        for (int u = 1; u <= 35; u++) {
            int c = unit(u, 18);
            int task = unit(u, 21);
            if (unit(u, 0) == 3 && unit(u, 1) == 3 && task >= 5 && task <= 13
                    && (atStation ? card(c, 0) == stationFor(task) : card(c, 0) != stationFor(task) && free(stationFor(task)))) {
                return u;
            }
        }
        return 0;
    }

    private static Field field(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A frame that the game painted whole, begun after this call: the display hands each finished
     * paint to its repaint listener, which copies it before the next paint starts.
     */
    public static java.awt.image.BufferedImage screenshot() throws Exception {
        // The device (and its display's context) is made once per JVM, by the first start.
        org.microemu.EmulatorContext context = (org.microemu.EmulatorContext) field(
                org.microemu.device.j2se.J2SEDeviceDisplay.class, "context").get(
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay());
        java.util.concurrent.atomic.AtomicReferenceArray<java.awt.image.BufferedImage> frames =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
        org.microemu.app.ui.DisplayRepaintListener listener = image -> {
            java.awt.image.BufferedImage shot = (java.awt.image.BufferedImage) ((org.microemu.device.j2se
                    .J2SEMutableImage) image).getImage();
            java.awt.image.BufferedImage copy = new java.awt.image.BufferedImage(shot.getWidth(), shot.getHeight(),
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(shot, 0, 0, null);
            // Later frames overwrite slot 1, so the returned frame always began after the call.
            frames.set(frames.get(0) == null ? 0 : 1, copy); // the first may have begun before the call
        };
        org.microemu.DisplayComponent display = context.getDisplayComponent();
        display.addDisplayRepaintListener(listener);
        waitFor("a painted frame", () -> frames.get(1) != null);
        // Removed so the listener stops copying once a frame is taken.
        display.removeDisplayRepaintListener(listener);
        return frames.get(1);
    }
}
