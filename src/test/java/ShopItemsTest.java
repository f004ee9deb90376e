import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/** The shop between levels, consumable items on the target screen 21 and power-ups in play. */
public class ShopItemsTest {
    /**
     * One stop after all tests; each test starts the game itself.
     */
    @AfterClass
    public static void end() {
        Game.stop();
    }

    /** From the main menu: Campaign 1, level select, the given stage (unlocked in the save data), fire. */
    private static void pickStage(int stage) throws Exception {
        ((byte[]) Game.get("saveData"))[(stage - 1) * 3 + 2] = 1;
        Game.choose(27);
        Game.waitFor("level select", () -> Game.top() == 3);
        // selectedLevel is 0-based; at most 25 presses.
        for (int i = 0; i < 25 && (Integer) Game.get("selectedLevel") != stage - 1; i++) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.FIRE);
    }

    /**
     * Moves the cursor with the direction keys onto card c, as a player does: towards where the
     * card is drawn (getCellOffset, x << 16 | y in pixels), as the game's nearest search does.
     */
    private static void moveTo(int c) throws Exception {
        for (int i = 0; i < 10; i++) {
            if (Game.card(c, 1) == (Integer) Game.get("cursorX") && Game.card(c, 2) == (Integer) Game.get("cursorY")) {
                return;
            }
            // Offsets pack pixels as x << 16 | y; the short casts keep y signed, so an upward move
            // gives a negative dy.
            int to = Game.call("getCellOffset", Game.card(c, 1), Game.card(c, 2));
            int from = Game.call("getCellOffset", Game.get("cursorX"), Game.get("cursorY"));
            int dx = (to >> 16) - (from >> 16);
            int dy = (short) to - (short) from;
            // The larger gap goes first; ties go sideways.
            Game.press(Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? Game.RIGHT : Game.LEFT) : (dy > 0 ? Game.DOWN : Game.UP));
        }
        throw new AssertionError("the cursor does not reach card " + c);
    }

    /** Waits until the dialog of the top screen has opened and takes keys. */
    private static void dialog(int screen) throws Exception {
        Game.waitFor("dialog " + screen, () -> Game.top() == screen && (Boolean) Game.get("messageOpen")
                && (Game.get("dialogState", 11) == 0 || Game.get("dialogState", 10) >= Game.get("dialogState", 13)));
    }

    private static int money() throws Exception {
        // Money is save int 158.
        return Game.call("getIntAt", 158);
    }

    @Test
    public void theShopSellsWhatTheMoneyCoversRefusesTheRestAndTheBoughtStationIsInTheLevel() throws Exception {
        Game.start();
        Game.toMainMenu();
        // A career that has played: a best total (int 150) and 150 of money (int 158).
        Game.call("setIntAt", 150, 1);
        // 150 covers level 1 of station 7 at 100 but not level 2 at 200 from the 50 left.
        Game.call("setIntAt", 158, 150);
        pickStage(2);
        Game.waitFor("the shop", () -> Game.top() == 11);
        int items = Game.cardOfType(7);
        moveTo(items);
        assertEquals(items, (int) Game.get("hintBuilding"));
        assertTrue(((String) Game.get("message")).endsWith("for 100"));
        Game.press(Game.FIRE);
        dialog(12);
        Game.press(Game.FIRE); // confirm
        Game.waitFor("the shop again", () -> Game.top() == 11);
        assertEquals(50, money());
        assertEquals(1, Game.card(items, 3));
        assertTrue(((String) Game.get("message")).endsWith("for 200")); // the hint offers level 2
        // which 50 does not cover: refused
        Game.press(Game.FIRE);
        dialog(13);
        Game.press(Game.FIRE);
        // FIRE does not close the refusal; only RIGHT_SOFT returns to the shop.
        assertEquals(13, Game.top());
        Game.press(Game.RIGHT_SOFT);
        assertEquals(11, Game.top());
        assertEquals(50, money());
        Game.press(Game.RIGHT_SOFT); // leave the shop: the level starts
        Game.playing();
        byte[] saved = Game.record("ssp");
        assertEquals(1, saved[210]);
        // Int 158 is big-endian in bytes 158 to 161, so 50 lands in byte 161.
        assertEquals(50, saved[161]);
        assertEquals(7, Game.card(items, 0));
        assertEquals(1, Game.card(items, 3));
    }

    /**
     * A customer waiting (state 3) on a card, at a table (type 1) if asked, whose patience (word 13,
     * 1.0 = 16384) is at most the given value.
     */
    private static int waiting(boolean atTable, int patience) {
        for (int u = 1; u <= 35; u++) {
            // Bit 2 of word 19 is the flag station 8 sets, so flagged customers are passed over.
            if (Game.unit(u, 0) == 3 && Game.unit(u, 1) == 3 && Game.unit(u, 18) > 0 && Game.unit(u, 13) <= patience
                    && (Game.unit(u, 19) & 2) == 0 && (!atTable || Game.card(Game.unit(u, 18), 0) == 1)) {
                return u;
            }
        }
        return 0;
    }

    @Test
    public void itemsFromStations7And8GoToAPickedCustomerAndRightSoftCancels() throws Exception {
        Game.start();
        Game.toMainMenu();
        // Bought in the shop before: station 7 at level 1 (byte 210) and station 8 at level 2 (byte 206).
        byte[] save = Game.get("saveData");
        save[210] = 1;
        save[206] = 2;
        save[218] = 1; // and power-up station 12, used first: its spot is then empty
        pickStage(6);
        Game.playing();
        int station7 = Game.cardOfType(7);
        int station8 = Game.cardOfType(8);
        int used = Game.cardOfType(12);
        moveTo(used);
        Game.press(Game.FIRE);
        // The count is checked before and after each use of station 8.
        assertEquals(2, (int) Game.get("bombCount"));
        // station 8: a faster flag for a customer who has ordered and waits (one who has just sat down orders next)
        Game.waitFor("a waiting customer", () -> waiting(true, (5 << 14) - 1) > 0);
        moveTo(station8);
        Game.press(Game.FIRE);
        assertEquals(21, Game.top());
        int u = waiting(true, (5 << 14) - 1);
        moveTo(Game.unit(u, 18));
        Game.press(Game.FIRE);
        // The flag is set, one item spent and save int 242 counts the use; screen 21 stays for the
        // item left.
        assertEquals(2, Game.unit(u, 19) & 2);
        assertEquals(1, (int) Game.get("bombCount"));
        assertEquals(1, (int) Game.call("getIntAt", 242));
        assertEquals(21, Game.top());
        Game.press(Game.RIGHT_SOFT); // cancel
        assertEquals(20, Game.top());
        // Cancelling spends nothing.
        assertEquals(1, (int) Game.get("bombCount"));
        // station 7 with no items sends the player to make them, then gives patience +1
        moveTo(station7);
        Game.press(Game.FIRE);
        Game.waitFor("the items", () -> (Integer) Game.get("ammoCount") == 1);
        // 4 << 14 is 65536, a patience of at most 4.0.
        Game.waitFor("a waiting customer with patience to gain", () -> waiting(false, 4 << 14) > 0);
        moveTo(station7);
        Game.press(Game.FIRE);
        assertEquals(21, Game.top());
        // the empty spot of the used power-up takes no item (clearSlot left its old kind and turn there)
        assertEquals(0, (int) Game.call("getBit", Game.get("selectableCells"), Game.card(used, 2) * 40 + Game.card(used, 1)));
        int v = waiting(false, 4 << 14);
        int patience = Game.unit(v, 13) + 16383 >> 14;
        moveTo(Game.unit(v, 18));
        Game.press(Game.FIRE);
        assertEquals(patience + 1, Game.unit(v, 13) + 16383 >> 14);
        assertEquals(0, (int) Game.get("ammoCount"));
        // Save int 238 counts the use of station 7.
        assertEquals(1, (int) Game.call("getIntAt", 238));
        assertEquals(20, Game.top()); // the last item closes the screen
    }

    @Test
    public void aPowerUpStationStartsItsEffectAndASecondWhileItRunsIsRefused() throws Exception {
        Game.start();
        Game.toMainMenu();
        // Bought in the shop before: the power-up stations 9 (byte 212) and 11 (byte 216).
        byte[] save = Game.get("saveData");
        save[212] = 1;
        save[216] = 1;
        pickStage(6);
        Game.playing();
        int speed = Game.cardOfType(9);
        int freeze = Game.cardOfType(11);
        moveTo(speed);
        Game.press(Game.FIRE);
        assertTrue("speed runs", (Integer) Game.call("findLink", 20) > 0);
        // A used power-up station turns to type 0.
        assertEquals(0, Game.card(speed, 0)); // used up
        moveTo(freeze);
        Game.press(Game.FIRE);
        assertTrue("freeze runs", (Integer) Game.call("findLink", 22) > 0);
        int time = Game.get("phaseTimer");
        Thread.sleep(500);
        // The freeze holds the phase timer.
        assertEquals(time, (int) Game.get("phaseTimer"));
        // A second station 11 while the freeze runs, as the events of challenge mode bring back
        // (triggerEvent reuses the entry clearSlot kept): the fire on it is refused.
        int[] cards = Game.get("cardTable");
        // Six ints per card, 1-based: type at 0, level at 3, and 5 cleared (card 4 is ints 18 to
        // 23).
        cards[(freeze - 1) * 6] = 11;
        cards[(freeze - 1) * 6 + 3] = 1;
        cards[(freeze - 1) * 6 + 5] = 0;
        // The cursor is still on that card, so FIRE uses it again.
        Game.press(Game.FIRE);
        assertEquals(11, Game.card(freeze, 0));
        assertTrue("the refusal", (Integer) Game.call("findLink", 34) > 0);
        // With no effect node free (play held by the in-game menu), a new effect gets handle 0 and
        // leaves node 0 as it was.
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the in-game menu", () -> !(Boolean) Game.get("inGame"));
        // -1 leaves no effect node free.
        Game.set("freeLinkHead", -1);
        // The first 8 ints are compared as node 0.
        int[] node0 = java.util.Arrays.copyOf((int[]) Game.get("linkBuffer"), 8);
        assertEquals(0, (int) Game.call("addDelayedLink", 34, 0, 500, true));
        assertTrue(java.util.Arrays.equals(node0, java.util.Arrays.copyOf((int[]) Game.get("linkBuffer"), 8)));
    }
}
