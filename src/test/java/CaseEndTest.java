/*
 * Plays a won case from the first statement to the end. It presents the contradicting item, then
 * the item asked for, expects the verdict screen (150) with hpValue 0, and rolls the credits back
 * to the title with all five marks kept and message 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CaseEndTest {
    @Test
    public void theVerdictAndTheCreditsCloseTheCase() throws Exception {
        GameDriver game = GameDriver.atCrossExamination();
        // 3 opens the evidence, and two RIGHTs reach the item that contradicts this statement.
        game.press(GameDriver.KEY_3, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.OK);
        game.playTo(130);
        game.next();
        game.await("the evidence", () -> game.is("currentScreen", 40));
        game.press(GameDriver.RIGHT, GameDriver.OK);
        game.playTo(150);
        game.next();
        game.await("the verdict", () -> game.is("currentScreen", 150));
        assertEquals(0, game.getInt("hpValue"));
        game.playTo(1999);
        game.credits();
        assertEquals(5, game.getInt("penaltyCount"));
        assertEquals(0, game.getInt("waitTimer"));
    }
}
