/*
 * Checks stepping between the cross-examination's statements and pressing one with 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CrossExaminationTest {
    @Test
    public void movesBetweenStatementsAndPressesOne() throws Exception {
        GameDriver game = GameDriver.atCrossExamination();
        // 1070 is the message that pressing this statement leads to, as awaited below.
        assertEquals(1070, game.getInt("hintCount"));
        game.press(GameDriver.LEFT);
        // LEFT on the first statement stays at message 110.
        assertEquals("no statement before the first", 110, game.getInt("waitTimer"));
        game.press(GameDriver.RIGHT);
        game.await("the second statement", () -> game.is("waitTimer", 120) && game.is("currentScreen", 30));
        game.press(GameDriver.LEFT);
        game.await("the first statement", () -> game.is("waitTimer", 110) && game.is("currentScreen", 30));

        // KEY_1 is "Hold it!", followed by the press talk.
        game.press(GameDriver.KEY_1);
        game.await("the press talk after Hold it!", () -> game.is("waitTimer", 1070));
        game.playTo(110);
        game.await("the pressed statement", () -> game.is("currentScreen", 30));
        game.press(GameDriver.OK);
        game.await("the next statement", () -> game.is("waitTimer", 120) && game.is("currentScreen", 30));
        // Pressing a statement costs no mark, so all five remain.
        assertEquals(5, game.getInt("penaltyCount"));
    }
}
