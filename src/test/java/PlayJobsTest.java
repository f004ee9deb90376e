/*
 * Drives a running game through Game's helpers and checks play as a player sees it: each test
 * starts the game, usually jumps to a stage, then presses keys or calls the platform and asserts
 * on fields, units, cards and saved records read back. The service test loops over the board,
 * taking at most one action each round (a station order, a seated order or a register payment)
 * until score plus bonus reach the level's goal. Small helpers scan units 1 to 35 for customers
 * and orders. The @After method stops the game after every test, so each test's Game.start begins
 * fresh.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Level play, items and power-ups, the in-game menu, platform pause and resume after an exit. */
public class PlayJobsTest {
    @After
    public void end() {
        // Runs after every test, including failed ones, so the next test never meets a game left
        // running.
        Game.stop();
    }

    /** A customer waiting (state 3) on a card of the given type, 0 if none. */
    private static int waiting(int cardType) {
        // Units are numbered 1 to 35; word 18 is the card a unit sits on, and word 0 of that card
        // is its type.
        for (int u = 1; u <= 35; u++) {
            if (Game.unit(u, 0) == 3 && Game.unit(u, 1) == 3 && Game.unit(u, 18) > 0 && Game.card(Game.unit(u, 18), 0) == cardType) {
                return u;
            }
        }
        return 0;
    }

    /** Waits for a condition of play; a puzzle that an order brings up gets the next choice. */
    private static void until(String what, Callable<Boolean> condition) throws Exception {
        Game.waitFor(what, () -> {
            // Every poll first answers an open puzzle (top screen 23) with RIGHT then FIRE, so a
            // wait that brings one up does not stall on it.
            if (Game.top() == 23) {
                Game.press(Game.RIGHT);
                Game.press(Game.FIRE);
            }
            return condition.call();
        });
    }

    private static boolean anyOrder() {
        for (int u = 1; u <= 35; u++) {
            // A customer (word 0 of 3) whose word 21 is in 3..13 counts as having an order still
            // open.
            if (Game.unit(u, 0) == 3 && Game.unit(u, 21) >= 3 && Game.unit(u, 21) <= 13) {
                return true;
            }
        }
        return false;
    }

    /**
     * The pixels in the number colour on the queue icon (sprite 87, 16x16) above a customer whose
     * card the player is on the way to; -1 with no such icon wholly in the frame.
     */
    private static int queueNumberPixels() throws Exception {
        java.awt.image.BufferedImage shot = Game.screenshot();
        int[] markers = Game.get("markers");
        for (int s = 0; s < 90; s += 3) {
            // Each marker takes three ints: the sprite id first, then at offset 2 the position
            // packed as x in the high 16 bits and a signed y in the low 16; for example 0x00500030
            // gives x0 80 and y0 48.
            int x0 = markers[s + 2] >> 16;
            int y0 = (short) markers[s + 2];
            // The icon is centred on x0,y0, so the 8-pixel margin keeps the whole 16x16 box inside
            // the shot.
            if (markers[s] == 87 && x0 >= 8 && x0 <= shot.getWidth() - 8 && y0 >= 8 && y0 <= shot.getHeight() - 8) {
                int pixels = 0;
                for (int x = -8; x < 8; x++) {
                    for (int y = -8; y < 8; y++) {
                        // Alpha is masked off before the colour is compared.
                        if ((shot.getRGB(x0 + x, y0 + y) & 0xffffff) == 11329512) {
                            pixels++;
                        }
                    }
                }
                // Only the first matching icon is counted; 0 means the icon is in view but shows
                // no number.
                return pixels;
            }
        }
        return -1;
    }

    @Test
    public void aPlayerServesCustomersAtTablesStationsAndTheLineHeadFirstUntilTheGoal() throws Exception {
        Game.start();
        Game.startStage(6);
        int goal = Game.call("readLevelParam", 12);
        int register = Game.cardOfType(18);
        int head = Game.get("lineHeadSlot");
        int second = Game.get("lineSecondSlot");
        boolean ordersServed = false;
        boolean numbered = false;
        boolean headFirst = false;
        // A 90-second cap on the whole loop; the assertion inside reports the goal if it runs out.
        long end = System.currentTimeMillis() + 90000;
        while ((Integer) Game.get("score") + (Integer) Game.get("bonus") < goal) {
            assertTrue("goal " + goal + " not met in time", System.currentTimeMillis() < end);
            until("the board", () -> Game.top() == 20);
            // Line occupants are taken before any action, so the payment branch can compare them
            // afterwards.
            int first = Game.occupant(head);
            int next = Game.occupant(second);
            int u;
            // Branches are tried in order, a station order first, then a seated order, then a
            // payment, so each round does at most one of them.
            if ((u = Game.withOrder(true)) > 0 && !Game.ordered(Game.unit(u, 18))) {
                // fire on the station of a customer's order sends the player there to serve it
                int served = u;
                // The task is kept so the wait below ends when word 21 changes, that is, when the
                // order has been served.
                int task = Game.unit(u, 21);
                Game.moveTo(Game.unit(u, 18));
                Game.press(Game.FIRE);
                int pixels = -1;
                // At most ten screenshots, and only until one numbered icon has been seen; after
                // that the loop is skipped and pixels stays -1.
                for (int i = 0; i < 10 && !numbered && pixels < 0; i++) {
                    pixels = queueNumberPixels();
                }
                // -1 (no icon in the frame) passes; only an icon with none of the number colour
                // fails.
                assertTrue("the number on the queue icon", pixels != 0);
                numbered |= pixels > 0;
                until("the service", () -> Game.unit(served, 21) != task);
                ordersServed = true;
            } else if ((u = Game.withOrder(false)) > 0) {
                // fire on a seated customer with an order sends it to a free station for it
                Game.moveTo(Game.unit(u, 18));
                Game.press(Game.FIRE);
                // The card under the customer now has the station type that stationFor gives for
                // the order's task.
                assertEquals(Game.stationFor(Game.unit(u, 21)), Game.card(Game.unit(u, 18), 0));
            } else if (first > 0 && Game.unit(first, 1) == 3 && !Game.ordered(register) && (next > 0 && Game.unit(next, 1) == 3 || !anyOrder())) {
                // fire on the register: the head of the line pays first, with a tip
                int score = Game.get("score");
                int bonus = Game.get("bonus");
                Game.moveTo(register);
                Game.press(Game.FIRE);
                // Score is read back each poll; payment is done once it rises above the value
                // taken before FIRE.
                until("the payment", () -> (Integer) Game.get("score") > score);
                // The head stays in its slot with word 1 now 2, the score grew by exactly its word
                // 20, and the bonus grew too.
                assertEquals(first, Game.occupant(head));
                assertEquals(2, Game.unit(first, 1));
                assertEquals(Game.unit(first, 20), (Integer) Game.get("score") - score);
                assertTrue("a tip", (Integer) Game.get("bonus") > bonus);
                // Only with a second waiting customer is head-first shown: that one must still sit
                // in the second slot.
                if (next > 0 && Game.unit(next, 1) == 3) {
                    headFirst = true;
                    assertEquals(next, Game.occupant(second));
                }
            }
            // Throttles the loop to about ten rounds a second.
            Thread.sleep(100);
        }
        assertTrue(ordersServed);
        assertTrue("a queue icon in view", numbered);
        assertTrue("two in the line", headFirst);
    }

    @Test
    public void customerKindsThatWeighNoExtraComeWithoutExtrasAndPlayGoesOn() throws Exception {
        Game.start();
        Game.startStage(6);
        byte[] kinds = Game.get("customerKinds");
        for (int k = 0; k < 12; k++) {
            for (int extra = 10; extra < 19; extra++) {
                // Customer kinds are 12 records of 19 bytes; bytes 10 to 18 of each are zeroed,
                // for example 48 to 56 for kind 2.
                kinds[k * 19 + extra] = 0;
            }
        }
        int spawned = Game.get("spawnIndex");
        Game.waitFor("the next customer", () -> (Integer) Game.get("spawnIndex") > spawned);
        int time = Game.get("phaseTimer");
        Thread.sleep(300);
        // The phase timer counts down, so a lower value after 300 ms shows play did not stop.
        assertTrue("play goes on", (Integer) Game.get("phaseTimer") < time);
        for (int u = 1; u <= 35; u++) {
            // Bits 20 to 25 of word 19 hold the spawn index, matched against the one taken before
            // the wait.
            if (Game.unit(u, 0) == 3 && (Game.unit(u, 19) >>> 20 & 63) == spawned) {
                for (int w = 21; w < 46; w++) {
                    // Words 21 to 45 of that customer must hold no value in 5..13.
                    assertFalse("an extra", Game.unit(u, w) >= 5 && Game.unit(u, w) <= 13);
                }
            }
        }
    }

    @Test
    public void theInGameMenuResumesTheSameMomentAndQuitsToTheMainMenuWithASave() throws Exception {
        Game.start();
        Game.startStage(1);
        Game.press(Game.RIGHT_SOFT);
        assertFalse(Game.get("inGame"));
        assertEquals(2, Game.menuScreen());
        int time = Game.get("phaseTimer");
        Thread.sleep(500);
        Game.choose(9);
        assertTrue(Game.get("inGame"));
        assertEquals(20, Game.top());
        int now = Game.get("phaseTimer");
        // The timer stood still through the 500 ms in the menu, and less than 400 passed between
        // the resume and this read.
        assertTrue("resumed at " + now + " after " + time, now <= time && now > time - 400);
        Game.press(Game.RIGHT_SOFT);
        Game.choose(10);
        Game.press(Game.FIRE); // yes
        Game.waitFor("the main menu", () -> Game.menuScreen() == 0 && !(Boolean) Game.get("gameInitialized"));
        // The save record read after the quit must hold 0 at byte 280 and 1 at byte 279.
        byte[] saved = Game.record("ssp");
        assertEquals(0, saved[280]);
        assertEquals(1, saved[279]);
        assertEquals(0, Game.get("resourceIndex", 360)); // Continue shown
    }

    @Test
    public void aPauseStopsTheGameOnItsMenuAndAResumeGoesOn() throws Exception {
        Game.start();
        Game.startStage(1);
        Display display = MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
        // Kept so the second way can put the game's canvas back.
        Displayable canvas = display.getCurrent();
        // Way 0 pauses through the MIDlet; way 1 covers the canvas with another screen.
        for (int way = 0; way < 2; way++) {
            if (way == 0) {
                MIDletBridge.getMIDletAccess().pauseApp();
            } else {
                display.setCurrent(new Form("call"));
            }
            Game.waitFor("the pause", () -> (Boolean) Game.get("suspended"));
            assertFalse(Game.get("inGame"));
            assertEquals(2, Game.menuScreen());
            int time = Game.get("phaseTimer");
            Thread.sleep(500);
            // No change over 500 ms shows the timer is frozen while suspended.
            assertEquals(time, (int) Game.get("phaseTimer"));
            if (way == 0) {
                // On the display's event thread: the notifications setCurrent queues come after.
                display.callSerially(() -> {
                    try {
                        MIDletBridge.getMIDletAccess().startApp();
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                });
            } else {
                display.setCurrent(canvas);
            }
            Thread.sleep(500);
            assertFalse("resumed", (Boolean) Game.get("suspended"));
            Game.choose(9);
            assertTrue(Game.get("inGame"));
            Thread.sleep(300);
            assertTrue("play goes on", (Integer) Game.get("phaseTimer") < time);
        }
    }

    @Test
    public void aLevelCutOffByAnExitResumesAtTheNextStart() throws Exception {
        Game.start();
        Game.startStage(3);
        byte[] saved = Game.record("ssp");
        // Entering stage 3 writes it to byte 220 of the record, and bytes 279 and 280 are nonzero.
        assertEquals(3, saved[220]);
        assertTrue(saved[279] > 0 && saved[280] > 0);
        // Restarts with no quit, so the record still holds the level that was cut off.
        Game.restart();
        Game.waitFor("the level again", () -> (Boolean) Game.get("inGame") && Game.top() == 20);
        // The level comes back straight into play, with no intro.
        assertFalse(Game.get("introActive"));
        assertEquals(3, Game.get("saveData", 220));
        assertEquals(3, (int) Game.get("currentStage"));
    }
}
