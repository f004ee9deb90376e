/*
 * Drives the game's main-menu jobs end to end through the Game helper: each test starts the
 * MIDlet, reaches the main menu, picks items by id and checks static fields, record stores, device
 * calls and painted frames. Progress is set up by rewriting record stores or save arrays directly,
 * followed by a restart or a menu reopen so the game reads it. A static block registers one
 * message listener for the class, collecting every requested URL into a shared list that the link
 * test reads and clears. The MIDlet is ended once, after all tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The main menu's jobs: options, text pages, high scores, resets, quit, the games link, awards and statistics. */
public class MenuJobsTest {
    @AfterClass
    public static void end() {
        Game.stop();
    }

    /** Answers the open confirmation with Yes (left soft key) or No (right soft key). */
    private static void answer(boolean yes) throws Exception {
        // Checked before the key goes out, so a press meant for the dialog never lands on some
        // other screen unnoticed.
        assertTrue("a confirmation is open", (Boolean) Game.get("dialogOpen"));
        Game.press(yes ? Game.LEFT_SOFT : Game.RIGHT_SOFT);
        // Callers read records or menus next, so they run only after the dialog has closed on the
        // answer.
        Game.waitFor("the answer", () -> !(Boolean) Game.get("dialogOpen"));
    }

    @Test
    public void vibrationToggleIsSavedVibratesAndIsReadAtTheNextStart() throws Exception {
        Game.start();
        Game.toMainMenu();
        // MicroEmulator's Display.vibrate asks the device; a proxy of the device records the calls.
        List<Integer> vibrations = new ArrayList<>();
        Device device = DeviceFactory.getDevice();
        // The proxy forwards every call to the saved device and only records vibrate durations;
        // the real device is put back in finally so later tests never keep the proxy.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] {Device.class}, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add((Integer) args[0]);
                    }
                    return method.invoke(device, args);
                }));
        try {
            Game.choose(2);
            // Item 2 leads to the menu that holds the vibration (19), high-score reset (7) and
            // progress reset (15) items.
            Game.choose(19); // vibration is on by default: off
            assertEquals(0, Game.get("options", 0));
            // Turning vibration off writes the options record at once, with byte 0 cleared, and
            // makes no vibrate call.
            assertArrayEquals(new byte[] {0, 0, 0, 0, 1}, Game.record("ropt"));
            assertTrue(vibrations.isEmpty());
            Game.press(Game.FIRE); // on
            assertEquals(1, Game.record("ropt")[0]);
            // Turning it on vibrates once, for 150 ms as MIDP's Display.vibrate counts duration.
            assertEquals(Arrays.asList(150), vibrations);
            // Left off, so after the restart a 0 in options shows the setting came from the store
            // rather than the default of on.
            Game.press(Game.FIRE); // off
        } finally {
            DeviceFactory.setDevice(device);
        }
        // The memory record store survives restart, so the new MIDlet reads the saved options.
        Game.restart();
        assertEquals(0, Game.get("options", 0));
    }

    @Test
    public void helpAndAboutPagesOpenPageAndGoBack() throws Exception {
        Game.start();
        Game.toMainMenu();
        Game.choose(3);
        assertEquals(4, Game.menuScreen());
        assertEquals(0, (int) Game.get("topLine"));
        Game.press(Game.DOWN);
        assertEquals(1, (int) Game.get("topLine"));
        Game.press(Game.UP);
        assertEquals(0, (int) Game.get("topLine"));
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, Game.menuScreen());
        Game.choose(4);
        assertEquals(3, Game.menuScreen());
        assertTrue(((String) Game.get("boxText")).endsWith("Version 1.0"));
        // The About text fits one page, so DOWN has nowhere to scroll.
        Game.press(Game.DOWN); // one page: it stays
        assertEquals(0, (int) Game.get("topLine"));
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, Game.menuScreen());
    }

    @Test
    public void highScoresShowAndResetOnlyOnYes() throws Exception {
        Game.start();
        Game.toMainMenu();
        Game.choose(6);
        assertEquals(5, Game.menuScreen());
        assertTrue(((String) Game.get("boxText")).startsWith("1. Ace  5,000\n2. Ace  4,500\n"));
        byte[] table = Game.record("4200");
        assertEquals(5000, ByteBuffer.wrap(table).getInt());
        // a first place of 7777, as a player would reach it by playing
        ByteBuffer.wrap(table).putInt(0, 7777);
        writeRecord("4200", table);
        Game.press(Game.RIGHT_SOFT);
        Game.choose(6);
        assertTrue(((String) Game.get("boxText")).startsWith("1. Ace  7,777\n"));
        Game.press(Game.RIGHT_SOFT);
        Game.choose(2);
        Game.choose(7);
        // No leaves 7777 in place; FIRE then reselects the still highlighted item 7, and Yes
        // restores the default 5000.
        answer(false);
        assertEquals(7777, ByteBuffer.wrap(Game.record("4200")).getInt());
        Game.press(Game.FIRE);
        answer(true);
        assertEquals(5000, ByteBuffer.wrap(Game.record("4200")).getInt());
    }

    @Test
    public void resetProgressAsksAndClearsTheSave() throws Exception {
        Game.start();
        Game.toMainMenu();
        // stage 2 unlocked in the save and the second campaign in the options, as a player reaches them by playing
        byte[] save = Game.record("ssp");
        save[5] = 1;
        writeRecord("ssp", save);
        // Restarting makes the game load the rewritten save; the options byte below is set only in
        // memory, so a 0 in the store afterwards comes from the reset.
        Game.restart();
        Game.toMainMenu();
        assertEquals(1, Game.get("saveData", 5));
        ((byte[]) Game.get("options"))[3] = 1;
        Game.choose(2);
        Game.choose(15);
        answer(true);
        assertEquals(0, Game.record("ssp")[5]);
        assertEquals(0, Game.record("ropt")[3]);
    }

    @Test
    public void quitAsksAndEndsTheMidletOnYes() throws Exception {
        Game.start();
        Game.toMainMenu();
        Class<?> midlet = MIDletBridge.getCurrentMIDlet().getClass();
        Game.press(Game.RIGHT_SOFT);
        answer(false);
        assertEquals(0, Game.menuScreen());
        // A non-null display means the MIDlet is still alive after No.
        assertNotNull(display(midlet));
        Game.press(Game.RIGHT_SOFT);
        answer(true);
        Game.waitFor("destroyApp", () -> display(midlet) == null);
    }

    @Test
    public void moreGamesItemAndLinkPageRequestTheJadUrlAndQuit() throws Exception {
        Game.start();
        Game.toMainMenu();
        Class<?> midlet = MIDletBridge.getCurrentMIDlet().getClass();
        Game.choose(14);
        // Item 14 both requests the URL and ends the MIDlet, so the game is started again for the
        // link page.
        Game.waitFor("the request and destroyApp", () -> requests.contains(URL) && display(midlet) == null);
        requests.clear();
        Game.start();
        Game.toMainMenu();
        Class<?> again = MIDletBridge.getCurrentMIDlet().getClass();
        Game.choose(17);
        // Item 17 opens the link page (menu screen 6), where FIRE makes the same request and ends
        // the MIDlet.
        assertEquals(6, Game.menuScreen());
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, Game.menuScreen());
        Game.choose(17);
        Game.press(Game.FIRE);
        Game.waitFor("the request and destroyApp", () -> requests.contains(URL) && display(again) == null);
    }

    @Test
    public void awardsAndStatisticsPageWithLeftRightAndReturn() throws Exception {
        Game.start();
        Game.toMainMenu();
        ((byte[]) Game.get("saveData"))[228] = 1; // a player who has earned award 0
        Game.choose(8);
        // Awards sit on the game stack as screen 0 and statistics as screen 1.
        assertEquals(0, Game.top());
        assertEquals(0, (int) Game.get("viewerPage"));
        java.awt.image.BufferedImage shot = awardText(0);
        assertEquals(0, colour(shot, 0x808080)); // an earned award's text in yellow, not grey
        assertTrue(colour(shot, 0xffe900) > 0);
        Game.press(Game.RIGHT);
        assertEquals(1, (int) Game.get("viewerPage"));
        shot = awardText(1);
        assertEquals(0, colour(shot, 0xffe900));
        assertTrue(colour(shot, 0x808080) > 0);
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        // Two LEFTs from page 1 wrap past 0 to 14, so the awards run to 15 pages; statistics wrap
        // from 0 to 3.
        assertEquals(14, (int) Game.get("viewerPage"));
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, Game.menuScreen());
        Game.choose(18);
        assertEquals(1, Game.top());
        assertEquals(0, (int) Game.get("viewerPage"));
        Game.press(Game.LEFT);
        assertEquals(3, (int) Game.get("viewerPage"));
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, Game.menuScreen());
    }

    /** Waits until the award's text box is open and still, and returns a frame of it. */
    private static java.awt.image.BufferedImage awardText(int award) throws Exception {
        String text = ((String[]) Game.get("labels"))[87 + award];
        // The non-empty check keeps an empty label, which every text contains, from matching;
        // dialogState[11] at 0 means the box has stopped moving.
        Game.waitFor("the award's text box", () -> (Boolean) Game.get("messageOpen") && text.length() > 0
                && ((String) Game.get("messageText")).contains(text) && Game.get("dialogState", 11) == 0);
        return Game.screenshot();
    }

    /** The pixels of the frame in the given colour (the display keeps 6 bits of green). */
    private static int colour(java.awt.image.BufferedImage shot, int rgb) {
        int n = 0;
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                // Masking with 0xfcfcfc ignores the low two bits of each channel, so 0xffe900
                // matches a painted 0xfce800: both give 0xfce800.
                n += ((shot.getRGB(x, y) ^ rgb) & 0xfcfcfc) == 0 ? 1 : 0;
            }
        }
        return n;
    }

    private static final String URL = "http://localhost:8080/";
    /** MicroEmulator's Headless host answers platformRequest with false and logs the URL as an info message. */
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    static {
        // Every message is added; the Headless prefix is stripped so a URL request is stored as
        // the bare URL.
        Message.addListener((level, title, text, e) -> requests.add(text.replace(
                "MIDlet requests that the device handle the following URL: ", "")));
    }

    /** GameMidlet.display, which destroyApp clears. */
    private static Object display(Class<?> midlet) throws Exception {
        // Reads the public static field by reflection on the MIDlet's own class, since that class
        // comes from the emulator's loader.
        return midlet.getField("display").get(null);
    }

    private static void writeRecord(String store, byte[] data) throws Exception {
        // Opened without creating, so the store must already exist; record 1 is replaced whole.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
    }
}
