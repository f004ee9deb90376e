import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/** The station puzzle and the achievement messages. */
public class PuzzleAwardsTest {
    /**
     * One stop after all tests; each test starts the game itself.
     */
    @AfterClass
    public static void end() {
        Game.stop();
    }

    private static int saved(int at) {
        // Reads a big-endian int; the masks keep bytes above 127 from sign-extending (0, 0, 1,
        // 0xff gives 511).
        byte[] b = Game.get("saveData");
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | b[at + 3] & 0xff;
    }

    /**
     * Plays until a puzzle opens (stack 22): fire on a seated customer with an order sends it to a free
     * station for it; fire on that station sends the player (the server) there.
     */
    private static void playToPuzzle() throws Exception {
        // The search for a puzzle fails after 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while (Game.top() != 22 && Game.top() != 23) {
            assertTrue("no puzzle in time", System.currentTimeMillis() < end);
            int u;
            // While another screen is on top, no key is pressed.
            if (Game.top() != 20) {
                Thread.sleep(50);
            } else if ((u = Game.withOrder(true)) > 0 && !Game.ordered(Game.unit(u, 18))) {
                Game.moveTo(Game.unit(u, 18));
                Game.press(Game.FIRE);
            } else if ((u = Game.withOrder(false)) > 0) {
                Game.moveTo(Game.unit(u, 18));
                Game.press(Game.FIRE);
            }
            Thread.sleep(50);
        }
    }

    private static int data(int i) {
        return Game.get("puzzleData", i);
    }

    /** Position (0..4) on the piece board: the cursor moves there. */
    private static void pieceTo(int target) throws Exception {
        // At most six presses: positions 0 to 2 form a row moved by LEFT and RIGHT, 3 and 4 are
        // moved by UP and DOWN, and DOWN leaves the row for them.
        for (int i = 0; i < 6 && (Integer) Game.get("currentIndex") != target; i++) {
            int cur = Game.get("currentIndex");
            if (cur >= 3) {
                Game.press(target > cur ? Game.DOWN : Game.UP);
            } else if (target <= 2) {
                Game.press(target > cur ? Game.RIGHT : Game.LEFT);
            } else {
                Game.press(Game.DOWN);
            }
        }
        // Fails if six presses do not reach the target.
        assertEquals(target, (int) Game.get("currentIndex"));
    }

    /** Plays the open puzzle to a solve, or to a fail where its kind allows one, as a player does. */
    private static void play(boolean win) throws Exception {
        int type = Game.get("puzzleType");
        if (type <= 3) {
            // left/right pick one of five options; each shows its text
            for (int i = 0; i < 6 && ((Integer) Game.get("currentIndex") < 0 || data(16 + (Integer) Game.get("currentIndex")) != (win ? 1 : -1)); i++) {
                Game.press(Game.RIGHT);
                // Every option shown reads label data(25) plus its index.
                assertEquals(((String[]) Game.get("labels"))[data(25) + (Integer) Game.get("currentIndex")], Game.get("puzzleText"));
            }
        } else if (type == 5) {
            // left/right move the slider: on its goal is a solve, two steps off a fail
            for (int i = 0; i < 10 && (win ? (Integer) Game.get("sliderTarget") != (Integer) Game.get("sliderGoal")
                    : Math.abs((Integer) Game.get("sliderTarget") - (Integer) Game.get("sliderGoal")) < 2); i++) {
                // Steps towards the goal to solve, away from it until two steps off to fail.
                Game.press((Integer) Game.get("sliderTarget") < (Integer) Game.get("sliderGoal") == win ? Game.RIGHT : Game.LEFT);
            }
        } else if (type == 4) {
            // fire picks the piece under the cursor, the directions carry it, fire places it
            for (int n = 0; n < 10 && Game.top() == 23; n++) {
                // data(16 + p) is the 1-based place of the piece at p; p is the first piece out of
                // place (for 1, 2, 5, 4, 3, p is 2 and it goes to position 4).
                int p = 0;
                while (p < 5 && data(16 + p) == p + 1) {
                    p++;
                }
                if (p == 5) {
                    break;
                }
                pieceTo(p);
                Game.press(Game.FIRE);
                pieceTo(data(16 + p) - 1);
                Game.press(Game.FIRE);
            }
            // Piece and drop puzzles end on their own; the FIRE below is only for choice and
            // slider.
            return;
        } else {
            // fire drops the swinging hand: it clears the slot below it, until all are clear
            for (int n = 0; n < 80 && Game.top() == 23; n++) {
                Game.press(Game.FIRE);
                // The wait lets the hand swing to another slot between drops.
                Thread.sleep(150);
            }
            return;
        }
        // Confirms the picked option or the slider position.
        Game.press(Game.FIRE);
    }

    /** The customer's mood in whole units (unit word 13, 14-bit fixed point). */
    private static int mood(int u) {
        // Adding 16383 before the shift rounds up: 16384 gives 1, 16385 gives 2, 0 gives 0.
        return Game.unit(u, 13) + 16383 >> 14;
    }

    private static void quitToMainMenu() throws Exception {
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the in-game menu", () -> Game.menuScreen() == 2 && !(Boolean) Game.get("inGame"));
        Game.choose(10);
        // The question must be open before FIRE answers yes.
        Game.waitFor("the question", () -> (Boolean) Game.get("dialogOpen"));
        Game.press(Game.FIRE); // yes
        Game.waitFor("the main menu", () -> Game.menuScreen() == 0 && !(Boolean) Game.get("gameInitialized"));
    }

    @Test
    public void eachPuzzleKindOpensAtItsStationTakesKeysAndItsResultGoesBackIntoPlay() throws Exception {
        // stage 11: choice (task 7) and piece (task 9) puzzles; stage 16: slider and drop (task 12 or 13)
        int[][] kinds = {{11, 2, 4}, {16, 5, 6}};
        // Indexed by puzzle kind, which starts at 1.
        String[] solved = {null, "Puzzle 1 solved!", "Puzzle 2 solved!", "Puzzle 3 solved!", "Puzzle 4 solved!", "Puzzle 5 solved!",
            "Puzzle 6 solved!"};
        for (int[] stage : kinds) {
            Game.start();
            Game.startStage(stage[0]);
            boolean[] done = new boolean[7];
            while (!done[stage[1]] || !done[stage[2]]) {
                playToPuzzle();
                int type = Game.get("puzzleType");
                assertTrue("kind " + type, type == stage[1] || type == stage[2]);
                Game.waitFor("the panel", () -> Game.top() == 23 && (Boolean) Game.get("panelOpen"));
                assertTrue("drawn on the board", (Boolean) Game.get("puzzleVisible"));
                // The customer is taken before playing so its mood can be checked afterwards.
                int customer = Game.occupant(Game.get("puzzleCard"));
                // Save int 250 counts piece wins; int 246 counts wins of kinds 5 and above.
                int pieceWins = saved(250);
                int otherWins = saved(246);
                // solved: piece and drop (which cannot fail); failed: choice and slider
                boolean win = type == 4 || type == 6;
                play(win);
                Game.waitFor("the result", () -> Game.top() == 24);
                int result = win ? 1 : -1;
                // Solving adds one to mood and failing takes one off, held between 0 and 5 (5
                // solved stays 5).
                int expected = Math.max(0, Math.min(5, mood(customer) + result));
                assertEquals(win ? solved[type] : "Wrong!", Game.get("puzzleText"));
                assertEquals(type == 4 ? pieceWins + 1 : pieceWins, saved(250));
                assertEquals(type >= 5 && win ? otherWins + 1 : otherWins, saved(246));
                Game.waitFor("play again", () -> Game.top() == 20);
                // Only the board is left on the stack.
                assertEquals(1, (int) Game.get("stackSize"));
                assertFalse("the panel is gone", (Boolean) Game.get("puzzleVisible"));
                assertEquals(expected, mood(customer));
                done[type] = true;
            }
        }
    }

    private static void setSaved(int at, int value) {
        byte[] b = Game.get("saveData");
        for (int i = 0; i < 4; i++) {
            // Writes big-endian, the inverse of saved: 50 becomes 0, 0, 0, 50.
            b[at + i] = (byte) (value >> 24 - 8 * i);
        }
    }

    /** The unlock message of award id: labels 127 with 125, 41 + id and 110 + id. */
    private static String message(int id) {
        String[] labels = Game.get("labels");
        return labels[125] + "\n" + labels[41 + id] + "\n" + labels[110 + id];
    }

    private static boolean unlocked(byte[] save, int id) {
        // Award id is bit id % 8 of byte 228 + id / 8: award 14 is byte 229, bit 0x40.
        return (save[228 + id / 8] & 1 << id % 8) != 0;
    }

    @Test
    public void awardsShowTheirMessageWhenEarnedAreSavedAndListed() throws Exception {
        Game.start();
        Game.startStage(25);
        // A player with 50 piece puzzles won, who served until the goal of the last stage and waited
        // for the clock: save int 250, score and time set.
        setSaved(250, 50);
        Game.set("score", Game.call("readLevelParam", 12));
        // Score at the goal and the timer at 500 end the level soon.
        Game.set("phaseTimer", 500);
        // the level's result and rating, then award 0 (last stage rated 2+) and award 14 (50 piece wins) on 29
        for (int id : new int[] {0, 14}) {
            Game.waitFor("award " + id, () -> {
                // FIRE passes the result (25) and rating (26) screens until screen 29 shows this
                // award.
                if (Game.top() == 25 || Game.top() == 26) {
                    Game.press(Game.FIRE);
                }
                return Game.top() == 29 && message(id).equals(Game.get("messageText"));
            });
            Thread.sleep(600);
            // Dismisses the message so the next award can show.
            Game.press(Game.FIRE);
        }
        Game.waitFor("the level select", () -> Game.top() == 3);
        // A player who saved money and bought helpers 1 to 4, three of them at level 2: ints 158, 166, 174.
        setSaved(158, 1000);
        // Bits 14 to 17 set (0xf << 14 is 245760) mark four helpers bought; bits 14 to 16 in int
        // 174 mark three at level 2.
        setSaved(166, 0xf << 14);
        setSaved(174, 0x7 << 14);
        Game.press(Game.FIRE);
        Thread.sleep(600);
        Game.press(Game.FIRE); // play it again: the shop comes first
        Game.waitFor("the shop", () -> Game.top() == 11);
        int helper = Game.cardOfType(17);
        // Up to 12 presses, along the axis with the larger gap in cursor cells.
        for (int i = 0; i < 12 && (Game.card(helper, 1) != (Integer) Game.get("cursorX") || Game.card(helper, 2) != (Integer) Game.get("cursorY")); i++) {
            int dx = Game.card(helper, 1) - (Integer) Game.get("cursorX");
            int dy = Game.card(helper, 2) - (Integer) Game.get("cursorY");
            Game.press(Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? Game.RIGHT : Game.LEFT) : (dy > 0 ? Game.DOWN : Game.UP));
        }
        Game.press(Game.FIRE);
        Thread.sleep(600);
        Game.press(Game.FIRE); // buy helper 4's level 2: award 4 on 15
        Game.waitFor("award 4", () -> Game.top() == 15 && message(4).equals(Game.get("messageText")));
        Thread.sleep(600);
        Game.press(Game.FIRE);
        Game.waitFor("the shop again", () -> Game.top() == 11);
        Game.press(Game.RIGHT_SOFT); // leave the shop: the level starts
        Game.waitFor("play", () -> Game.top() == 20);
        quitToMainMenu();
        byte[] saved = Game.record("ssp");
        // Byte 228 holds awards 0 and 4 (bits 0x01 and 0x10), byte 229 award 14.
        assertEquals(0x11, saved[228] & 0x11);
        assertEquals(0x40, saved[229] & 0x40);
        // the awards viewer: earned awards in yellow, the others grey
        Game.choose(8);
        Game.waitFor("the awards", () -> Game.top() == 0);
        for (int id = 0; id < 15; id++) {
            assertEquals(id, (int) Game.get("viewerPage"));
            String[] labels = Game.get("labels");
            // The title is label 85 with %1 the 1-based award number and %2 its name label.
            assertEquals(labels[85].replace("%1", "" + (id + 1)).replace("%2", labels[41 + id]), Game.get("titleText"));
            // Only the three awards earned here may be set.
            assertEquals(id == 0 || id == 4 || id == 14, unlocked(Game.get("saveData"), id));
            Game.press(Game.RIGHT);
        }
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the main menu", () -> Game.menuScreen() == 0);
    }
}
