import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.AfterClass;
import org.junit.Test;

/** Careers: starting one, the level select, a level's end and result, continuing a saved run. */
public class CareerJobsTest {
    @AfterClass
    public static void end() {
        Game.stop();
    }

    private static void levelSelect(int campaignItem) throws Exception {
        Game.toMainMenu();
        Game.choose(campaignItem);
        // Screen 3 on the game stack is the level select. It counts only while inGame holds,
        // because the menu stack has its own numbering.
        Game.waitFor("level select", () -> (Boolean) Game.get("inGame") && Game.top() == 3);
    }

    /** Waits until the dialog of the shown screen is open and still (keys act on it only then). */
    private static void dialogOpen(int screen) throws Exception {
        Game.waitFor("the dialog of " + screen, () -> Game.top() == screen && (Boolean) Game.get("messageOpen")
                && Game.get("dialogState", 11) == 0);
    }

    /**
     * Ends the level in play through the game's own end path: the test sets the score and runs the
     * phase timer out (a player would serve customers until the time is up).
     */
    private static void endLevel(int score) throws Exception {
        Game.set("score", score);
        Game.set("phaseTimer", 0);
        // Screen 25 is the result. The end path runs on the game thread, so the test waits for it
        // instead of asserting at once.
        Game.waitFor("the result", () -> Game.top() == 25);
    }

    /** Pixels in the text band [y, y + h) of the screen that differ from the background at x 30. */
    private static int ink(BufferedImage shot, int y, int h) {
        int n = 0;
        // Column 30 lies left of the counted span [40, 200) and is taken as the row's background.
        // The band must be plain there.
        for (int row = y; row < y + h; row++) {
            for (int x = 40; x < Math.min(200, shot.getWidth()); x++) {
                n += shot.getRGB(x, row) != shot.getRGB(30, row) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void campaignOneStartsAtItsFirstLevelAndCampaignTwoOnlyOnceUnlocked() throws Exception {
        Game.start();
        Game.toMainMenu();
        Game.choose(28);
        // A locked campaign shows menu screen 16 and starts no game. The right soft key dismisses
        // it.
        assertEquals(16, Game.menuScreen()); // locked
        assertFalse(Game.get("inGame"));
        Game.press(Game.RIGHT_SOFT);
        levelSelect(27);
        assertEquals(0, (int) Game.get("campaign"));
        assertEquals(0, (int) Game.get("selectedLevel"));
        assertEquals(0, (int) Game.get("unlockedLevel"));
        Game.press(Game.RIGHT_SOFT); // right soft on the level select leaves to the main menu
        // The unlock ("ropt" byte 3) that finishing Campaign 1's last level sets: set here.
        Game.waitFor("the main menu", () -> !(Boolean) Game.get("inGame") && Game.menuScreen() == 0);
        ((byte[]) Game.get("options"))[3] = 1;
        levelSelect(28);
        assertEquals(1, (int) Game.get("campaign"));
        assertEquals(0, (int) Game.get("selectedLevel"));
    }

    @Test
    public void levelSelectShowsTheUnlockedLevelsAndAsksBeforeReplayingARatedOne() throws Exception {
        Game.start();
        Game.toMainMenu();
        // Progress a player reaches by playing: level 1 rated 3 (great), level 2 open (cells of 3 bytes).
        byte[] save = Game.get("saveData");
        // Cells are 3 bytes per level. Byte 2 is level 1's rating and byte 5 is level 2's third
        // byte, here its open flag.
        save[2] = 3;
        save[5] = 1;
        levelSelect(27);
        assertEquals(1, (int) Game.get("unlockedLevel"));
        assertEquals(1, (int) Game.get("selectedLevel"));
        int line = Game.call("getTextHeight", 1024);
        // Name, number and rating are three lines centred on y 160. With a line height of 20, the
        // bands start at 130, 150 and 170.
        int y = 160 - line * 3 / 2;
        BufferedImage second = Game.screenshot();
        // Level 3 is not open, so the selection stays on level 2.
        Game.press(Game.RIGHT); // level 3 is locked
        assertEquals(1, (int) Game.get("selectedLevel"));
        Game.press(Game.LEFT);
        // The second LEFT finds level 1 already first, and the selection stays at 0.
        Game.press(Game.LEFT);
        assertEquals(0, (int) Game.get("selectedLevel"));
        BufferedImage first = Game.screenshot();
        assertTrue("name", ink(first, y, line) > 0 && ink(second, y, line) > 0);
        assertTrue("number", ink(first, y + line, line) > 0);
        // Different level numbers must draw different ink, so the number line changes with the
        // selection.
        assertNotEquals("number", ink(first, y + line, line), ink(second, y + line, line));
        assertTrue("rating of level 1", ink(first, y + 2 * line, line) > 0);
        assertEquals("no rating on level 2", 0, ink(second, y + 2 * line, line));
        // A rated level asks before replaying. The right soft key declines back to screen 3, and
        // the left soft key confirms.
        Game.press(Game.FIRE);
        dialogOpen(4);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(3, Game.top());
        Game.press(Game.LEFT_SOFT);
        dialogOpen(4);
        Game.press(Game.LEFT_SOFT);
        Game.playing();
        // Stages are 1-based, so selectedLevel 0 plays as stage 1.
        assertEquals(1, (int) Game.get("currentStage"));
    }

    @Test
    public void aLevelEndsWithItsResultRatingAndSaveAndCanBeRetriedOrLeft() throws Exception {
        Game.start();
        levelSelect(27);
        Game.press(Game.FIRE);
        Game.playing();
        // A score of 0 fails the level.
        endLevel(0); // failed
        dialogOpen(25);
        assertEquals(1, Game.get("inlineItems", 0)); // its first inline item: the served/spawned count
        Game.press(Game.RIGHT_SOFT); // leave
        Game.waitFor("the main menu", () -> !(Boolean) Game.get("inGame") && Game.menuScreen() == 0);
        levelSelect(27);
        Game.press(Game.FIRE);
        Game.playing();
        endLevel(0);
        dialogOpen(25);
        Game.press(Game.LEFT_SOFT); // retry
        Game.waitFor("the level again", () -> Game.top() == 19 || Game.top() == 20);
        Game.playing();
        // Level parameter 14 is the score this test treats as the top rating. The save below must
        // then hold rating 3.
        int great = Game.call("readLevelParam", 14);
        endLevel(great);
        // The result counts up: score, then bonus, then total (dialog steps 1, 2, 4 of 16384 each).
        int[] step = {0};
        Game.waitFor("the count", () -> {
            int[] dialog = Game.get("dialogState");
            // Seeing the earlier phase below 16384 proves the count ran instead of jumping
            // straight to its end.
            if (dialog[7] == 537919488 && dialog[8] < 16384) {
                step[0] = 1;
            }
            return dialog[7] == 541065216 && dialog[8] == 16384;
        });
        assertEquals("counted up", 1, step[0]);
        byte[] saved = Game.record("ssp");
        assertEquals(3, saved[2]); // rating
        // The best score is kept big-endian in bytes 0 and 1 of the cell.
        assertEquals(great, (saved[0] & 0xff) << 8 | saved[1] & 0xff); // best score
        assertEquals(2, saved[222]); // level 2 to unlock
        Game.press(Game.LEFT_SOFT);
        dialogOpen(26);
        String[] labels = Game.get("labels");
        assertTrue((String) Game.get("messageText"), ((String) Game.get("messageText")).contains(labels[177]));
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("level select", () -> Game.top() == 3);
        assertEquals(1, (int) Game.get("unlockedLevel"));
    }

    @Test
    public void continueResumesTheSavedCareerAtItsStage() throws Exception {
        Game.start();
        Game.toMainMenu();
        assertEquals(2, Game.get("resourceIndex", 360)); // Continue hidden
        // Campaign 2 unlocked ("ropt" byte 3) with its level 2 open: progress a player reaches slowly.
        ((byte[]) Game.get("options"))[3] = 1;
        ((byte[]) Game.get("saveData"))[75 + 3 + 2] = 1;
        levelSelect(28);
        Game.press(Game.FIRE);
        Game.playing();
        Game.press(Game.RIGHT_SOFT);
        Game.choose(10); // quit to the main menu
        Game.press(Game.FIRE); // yes
        Game.waitFor("the main menu", () -> !(Boolean) Game.get("inGame") && Game.menuScreen() == 0);
        // Quitting mid-level leaves saveData[279] above 0, which makes Continue (item 16) resume
        // this stage.
        assertTrue(Game.get("saveData", 279) > 0);
        Game.choose(16);
        Game.playing();
        assertEquals(1, (int) Game.get("campaign"));
        assertEquals(2, (int) Game.get("currentStage"));
    }
}
