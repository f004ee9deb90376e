/*
 * Starts the game, waits until the intro is running, goes on to the main menu, then checks that
 * DOWN and UP move the selection and that choosing item 2 opens menu screen 1, which RIGHT_SOFT
 * closes to screen 0 with item 2 still selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/** The game starts, shows its intro and reaches the main menu, whose keys act. */
public class StartTest {
    @AfterClass
    public static void end() {
        // Runs once after the class's single test.
        Game.stop();
    }

    @Test
    public void startsThroughTheIntroToTheMainMenuAndItsKeysAct() throws Exception {
        Game.start();
        Game.waitFor("the intro", () -> (Boolean) Game.get("introActive"));
        Game.toMainMenu();
        assertEquals(0, (int) Game.get("selectedIndex"));
        Game.press(Game.DOWN);
        assertEquals(1, (int) Game.get("selectedIndex"));
        Game.press(Game.UP);
        assertEquals(0, (int) Game.get("selectedIndex"));
        Game.choose(2); // Options
        assertEquals(1, Game.menuScreen());
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, Game.menuScreen());
        assertTrue(Game.menuItem() == 2);
    }
}
