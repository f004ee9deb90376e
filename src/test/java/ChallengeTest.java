import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;

import org.junit.AfterClass;
import org.junit.Test;

/** Challenge mode: its run and end, the name entry and the high-score table. */
public class ChallengeTest {
    @AfterClass
    public static void end() {
        Game.stop();
    }

    /**
     * Main menu item 24 starts the challenge; once a random customer waits at a table, its patience is set
     * nearly run out (a player who serves no one waits about 90 s for this) and the run goes on to its end.
     */
    private static void playChallengeUntilACustomerIsLost() throws Exception {
        Game.start();
        Game.toMainMenu();
        Game.choose(24);
        Game.playing();
        assertEquals(1, (int) Game.get("gameMode"));
        int[] customer = new int[1];
        Game.waitFor("a customer waiting", () -> {
            // There are 35 units of 47 ints. Words 0 and 1 both equal to 3 mark a waiting
            // customer, the same test Game.withOrder uses.
            for (int u = 0; u < 35; u++) {
                if (Game.get("unitTable", u * 47) == 3 && Game.get("unitTable", u * 47 + 1) == 3) {
                    customer[0] = u;
                    return true;
                }
            }
            return false;
        });
        ((int[]) Game.get("unitTable"))[customer[0] * 47 + 13] = 1;
    }

    @Test
    public void aChallengeEndsWhenACustomerIsLostAndKeepsItsBests() throws Exception {
        playChallengeUntilACustomerIsLost();
        // Round state 5 is the run's end. The board (screen 20) stays on top while the lost
        // customer leaves.
        Game.waitFor("the round's end", () -> (Integer) Game.get("roundState") == 5);
        assertEquals(20, Game.top()); // the lost customer walks out first
        Game.waitFor("the result", () -> Game.top() == 25);
        int seconds = Game.get("elapsedSeconds");
        assertTrue(seconds > 0);
        // The bests are kept in this order: time, score plus bonus, then customers paid.
        int[] bests = {seconds, (Integer) Game.get("score") + (Integer) Game.get("bonus"), Game.get("customersPaid")};
        ByteBuffer saved = ByteBuffer.wrap(Game.record("ssp"));
        for (int i = 0; i < 3; i++) {
            // The bests sit at bytes 258, 262 and 266, both in memory and in the "ssp" record, as
            // big-endian ints.
            assertEquals(bests[i], (int) Game.call("getIntAt", 258 + 4 * i));
            assertEquals(bests[i], saved.getInt(258 + 4 * i));
        }
    }

    @Test
    public void aLongRunsRankingScoreTakesANameByMultiTapIntoTheTableThenTheMainMenu() throws Exception {
        playChallengeUntilACustomerIsLost();
        Game.set("score", 1200); // as if paid by customers: it beats the table's lowest entries
        // A spawn index above a level's 30 is needed for the result to lead on to the name entry.
        Game.set("spawnIndex", 35); // the customers of a run of some minutes: more than a level's 30
        Game.waitFor("the result counted up", () -> Game.top() == 25 && Game.get("dialogState", 7) == 541065216
                && Game.get("dialogState", 8) == 16384);
        Game.press(Game.FIRE);
        Game.waitFor("the name entry", () -> (Boolean) Game.get("dialogActive"));
        assertEquals(30, Game.top());
        // Digit keys arrive as their character codes: 50 is 2 and 55 is 7.
        Game.press(50); // 2: A
        Game.press(50); // 2 again within 1 s: B
        Game.press(Game.RIGHT); // ends the letter
        Game.press(50); // A
        Game.press(55); // P
        Game.press(Game.RIGHT_SOFT); // deletes it
        assertEquals("BA", Game.get("dialogText"));
        Thread.sleep(1100);
        Game.press(50); // after 1 s the same digit starts a new letter
        assertEquals("BAA", Game.get("dialogText"));
        Game.press(Game.FIRE);
        Game.waitFor("the table", () -> !(Boolean) Game.get("dialogActive") && Game.top() == 31);
        // Record "4200" holds 50 ints and then the UTF names. The 1200 lands at int 8, between
        // 1500 and 1000, and the ninth name is the one entered.
        DataInputStream table = new DataInputStream(new ByteArrayInputStream(Game.record("4200")));
        int[] ints = new int[50];
        for (int i = 0; i < 50; i++) {
            ints[i] = table.readInt();
        }
        assertEquals(1500, ints[7]);
        assertEquals(1200, ints[8]);
        assertEquals(1000, ints[9]);
        for (int i = 0; i < 8; i++) {
            table.readUTF();
        }
        assertEquals("BAA", table.readUTF());
        assertTrue(((String) Game.call("buildScoreText")).contains("BAA"));
        Thread.sleep(500);
        Game.press(Game.FIRE);
        Game.waitFor("the main menu", () -> !(Boolean) Game.get("inGame") && Game.menuScreen() == 0);
    }
}
