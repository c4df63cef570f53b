/*
 * Checks the choice list's cursor and answers.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChoiceTest {
    @Test
    public void upAndDownMoveTheCursorAndAWrongAnswerCostsAMarkAndAsksAgain() throws Exception {
        GameDriver game = GameDriver.inCase();
        game.playTo(20);
        game.next();
        game.await("the choice list", () -> game.is("currentScreen", 20));
        game.press(GameDriver.DOWN, GameDriver.DOWN);
        assertEquals(2, game.getInt("choiceCursor"));
        assertEquals(50, game.getInt("waitTimer"));
        // From the third item DOWN wraps to the first, so the list has three answers.
        game.press(GameDriver.DOWN);
        assertEquals(0, game.getInt("choiceCursor"));
        game.press(GameDriver.UP);
        assertEquals(2, game.getInt("choiceCursor"));
        // Answer 2 is wrong: one mark is lost and the question comes back.
        game.press(GameDriver.OK);
        assertEquals(50, game.getInt("waitTimer"));
        game.playTo(20);
        assertEquals(4, game.getInt("penaltyCount"));
        // Answer 1 is right. It leads to message 40 and costs no mark.
        game.choose(1);
        assertEquals(40, game.getInt("waitTimer"));
        game.await("the answer's page", () -> game.is("currentScreen", 50));
        assertEquals(4, game.getInt("penaltyCount"));
    }
}
