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
        Game.stop();
    }

    /** From the main menu: Campaign 1, level select, the given stage (unlocked in the save data). */
    private static void startStage(int stage) throws Exception {
        for (int i = 0;; i++) {
            try {
                Game.toMainMenu();
                break;
            } catch (ArrayIndexOutOfBoundsException e) {
                // Game.menuScreen can meet depth -1 while restoreMenu builds the menu: look again
                if (i == 3) {
                    throw e;
                }
            }
        }
        ((byte[]) Game.get("saveData"))[(stage - 1) * 3 + 2] = 1;
        Game.choose(27);
        Game.waitFor("level select", () -> top() == 3);
        for (int i = 0; i < 25 && (Integer) Game.get("selectedLevel") != stage - 1; i++) {
            Game.press((Integer) Game.get("selectedLevel") < stage - 1 ? Game.RIGHT : Game.LEFT);
        }
        Game.press(Game.FIRE);
        Game.waitFor("play", () -> top() == 20 && (Integer) Game.get("screenState") == 3);
    }

    private static int top() {
        return Game.get("screenStack", (Integer) Game.get("stackSize") - 1);
    }

    /** Unit word w (units and cards are 1-based). */
    private static int unit(int u, int w) {
        return Game.get("unitTable", (u - 1) * 47 + w);
    }

    private static int card(int c, int w) {
        return Game.get("cardTable", (c - 1) * 6 + w);
    }

    /** The first card of the given type, 0 if none. */
    private static int cardOfType(int type) {
        for (int c = 1; c <= 45; c++) {
            if (card(c, 0) == type) {
                return c;
            }
        }
        return 0;
    }

    /** Moves the cursor with the direction keys onto card c, as a player does. */
    private static void moveTo(int c) throws Exception {
        for (int i = 0; i < 10; i++) {
            int dx = card(c, 1) - (Integer) Game.get("cursorX");
            int dy = card(c, 2) - (Integer) Game.get("cursorY");
            if (dx == 0 && dy == 0) {
                return;
            }
            Game.press(Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? Game.RIGHT : Game.LEFT) : (dy > 0 ? Game.DOWN : Game.UP));
        }
        throw new AssertionError("the cursor does not reach card " + c);
    }

    /** A customer waiting (state 3) on a card of the given type, 0 if none. */
    private static int waiting(int cardType) {
        for (int u = 1; u <= 35; u++) {
            if (unit(u, 0) == 3 && unit(u, 1) == 3 && unit(u, 18) > 0 && card(unit(u, 18), 0) == cardType) {
                return u;
            }
        }
        return 0;
    }

    private static int occupant(int c) {
        return card(c, 5) & 0xff;
    }

    /** Whether the player's order queue holds card c. */
    private static boolean ordered(int c) {
        int player = Game.get("activeActor");
        for (int w = 21; w < 46; w++) {
            if (unit(player, w) == c) {
                return true;
            }
        }
        return false;
    }

    /** The station type where a customer's order (task) is served, from the task table. */
    private static int stationFor(int task) {
        byte[] tasks = Game.get("spriteInfo");
        for (int t = 0; t < tasks.length; t += 6) {
            if (tasks[t] == task) {
                return tasks[t + 1];
            }
        }
        return 0;
    }

    /** Waits for a condition of play; a puzzle that an order brings up gets the next choice. */
    private static void until(String what, Callable<Boolean> condition) throws Exception {
        Game.waitFor(what, () -> {
            if (top() == 23) {
                Game.press(Game.RIGHT);
                Game.press(Game.FIRE);
            }
            return condition.call();
        });
    }

    private static boolean free(int type) {
        for (int c = 1; c <= 45; c++) {
            if (card(c, 0) == type && occupant(c) == 0) {
                return true;
            }
        }
        return false;
    }

    /** A waiting customer with an order (tasks 5 to 13): at its station, or elsewhere with its station free. */
    private static int withOrder(boolean atStation) {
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

    private static boolean anyOrder() {
        for (int u = 1; u <= 35; u++) {
            if (unit(u, 0) == 3 && unit(u, 21) >= 3 && unit(u, 21) <= 13) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aPlayerServesCustomersAtTablesStationsAndTheLineHeadFirstUntilTheGoal() throws Exception {
        Game.start();
        startStage(6);
        int goal = Game.call("readFlag", 12);
        int register = cardOfType(18);
        int head = Game.get("activeUnitIndex");
        int second = Game.get("secondPortal");
        boolean ordersServed = false;
        boolean headFirst = false;
        long end = System.currentTimeMillis() + 90000;
        while ((Integer) Game.get("score") + (Integer) Game.get("bonus") < goal) {
            assertTrue("goal " + goal + " not met in time", System.currentTimeMillis() < end);
            until("the board", () -> top() == 20);
            int first = occupant(head);
            int next = occupant(second);
            int u;
            if ((u = withOrder(true)) > 0 && !ordered(unit(u, 18))) {
                // fire on the station of a customer's order sends the player there to serve it
                int served = u;
                int task = unit(u, 21);
                moveTo(unit(u, 18));
                Game.press(Game.FIRE);
                until("the service", () -> unit(served, 21) != task);
                ordersServed = true;
            } else if ((u = withOrder(false)) > 0) {
                // fire on a seated customer with an order sends it to a free station for it
                moveTo(unit(u, 18));
                Game.press(Game.FIRE);
                assertEquals(stationFor(unit(u, 21)), card(unit(u, 18), 0));
            } else if (first > 0 && unit(first, 1) == 3 && !ordered(register) && (next > 0 && unit(next, 1) == 3 || !anyOrder())) {
                // fire on the register: the head of the line pays first, with a tip
                int score = Game.get("score");
                int bonus = Game.get("bonus");
                moveTo(register);
                Game.press(Game.FIRE);
                until("the payment", () -> (Integer) Game.get("score") > score);
                assertEquals(first, occupant(head));
                assertEquals(2, unit(first, 1));
                assertEquals(unit(first, 20), (Integer) Game.get("score") - score);
                assertTrue("a tip", (Integer) Game.get("bonus") > bonus);
                if (next > 0 && unit(next, 1) == 3) {
                    headFirst = true;
                    assertEquals(next, occupant(second));
                }
            }
            Thread.sleep(100);
        }
        assertTrue(ordersServed);
        assertTrue("two in the line", headFirst);
    }

    @Test
    public void theInGameMenuResumesTheSameMomentAndQuitsToTheMainMenuWithASave() throws Exception {
        Game.start();
        startStage(1);
        Game.press(Game.RIGHT_SOFT);
        assertFalse(Game.get("inGame"));
        assertEquals(2, Game.menuScreen());
        int time = Game.get("phaseTimer");
        Thread.sleep(500);
        Game.choose(9);
        assertTrue(Game.get("inGame"));
        assertEquals(20, top());
        int now = Game.get("phaseTimer");
        assertTrue("resumed at " + now + " after " + time, now <= time && now > time - 400);
        Game.press(Game.RIGHT_SOFT);
        Game.choose(10);
        Game.press(Game.FIRE); // yes
        Game.waitFor("the main menu", () -> Game.menuScreen() == 0 && !(Boolean) Game.get("gameInitialized"));
        byte[] saved = Game.record("ssp");
        assertEquals(0, saved[280]);
        assertEquals(1, saved[279]);
        assertEquals(0, Game.get("resourceIndex", 360)); // Continue shown
    }

    @Test
    public void aPauseStopsTheGameOnItsMenuAndAResumeGoesOn() throws Exception {
        Game.start();
        startStage(1);
        Display display = MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
        Displayable canvas = display.getCurrent();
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
        startStage(3);
        byte[] saved = Game.record("ssp");
        assertEquals(3, saved[220]);
        assertTrue(saved[279] > 0 && saved[280] > 0);
        Game.restart();
        Game.waitFor("the level again", () -> (Boolean) Game.get("inGame") && top() == 20);
        assertFalse(Game.get("introActive"));
        assertEquals(3, Game.get("saveData", 220));
        assertEquals(3, (int) Game.get("currentStage"));
    }
}
