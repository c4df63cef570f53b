/*
 * Follows the opening through its four images and lines, then checks that the case starts at
 * message 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OpeningTest {
    @Test
    public void showsItsLinesBetweenTheFourImagesThenStartsTheCase() throws Exception {
        GameDriver game = GameDriver.atTitle();
        game.newGame();
        // image 77, line 1, image 78 (from 151), line 2, image 79 (from 251), line 3, image 80 (from 451), line 4
        int[] imageStarts = {151, 251, 451};
        // The lineCursor value expected when each of images 78, 79 and 80 begins.
        int[] linesAfter = {2, 3, 3};
        for (int i = 0; i < imageStarts.length; i++) {
            int start = imageStarts[i];
            // An image has begun once flashTimer passes its start value.
            game.await("image " + (78 + i), () -> game.getInt("flashTimer") > start);
            // The whole opening stays at message 1250.
            assertEquals(1250, game.getInt("waitTimer"));
            assertEquals("line after image " + (78 + i), linesAfter[i], game.getInt("lineCursor"));
        }
        game.await("the fourth line", () -> game.is("lineCursor", 4));
        assertEquals(1250, game.getInt("waitTimer"));
        game.await("the case's first message", () -> game.is("waitTimer", 10));
        assertTrue((Boolean) game.get("gameStarted"));
    }
}
