/*
 * Loses all five marks on wrong answers, then expects the game over message 19999 and the guilty
 * verdict with hpValue 1, and rolls the credits back to the title.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void theLastMarkLostEndsTheGameThroughTheCreditsToTheTitle() throws Exception {
        GameDriver game = GameDriver.inCase();
        game.playTo(20);
        // Each wrong answer takes one mark, so the count goes from 4 down to 1.
        for (int marks = 4; marks > 0; marks--) {
            game.choose(0);
            game.playTo(20);
            assertEquals(marks, game.getInt("penaltyCount"));
        }
        // The fifth wrong answer leaves no marks and leads to the game over.
        game.choose(0);
        game.next();
        game.await("the game over", () -> game.is("waitTimer", 19999));
        assertEquals(0, game.getInt("penaltyCount"));
        game.next();
        game.await("the guilty verdict", () -> game.is("currentScreen", 150));
        assertEquals(1, game.getInt("hpValue"));
        game.playTo(1999);
        game.credits();
        assertEquals(0, game.getInt("waitTimer"));
    }
}
