/*
 * Checks that right soft during the opening jumps straight to the case.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OpeningSkipTest {
    @Test
    public void rightSoftSkipsStraightToTheCase() throws Exception {
        GameDriver game = GameDriver.atTitle();
        game.newGame();
        // Screen 190 is the opening's first image.
        game.await("the first opening image", () -> game.is("currentScreen", 190));
        game.press(GameDriver.RIGHT_SOFT);
        // The skip sets message 10 and gameStarted while the key is handled, before the first page
        // appears.
        assertEquals(10, game.getInt("waitTimer"));
        assertEquals(true, game.get("gameStarted"));
        game.await("the first page", () -> game.is("currentScreen", 50));
        assertEquals(10, game.getInt("waitTimer"));
    }
}
