import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class PresentTest {
    @Test
    public void theRightItemGoesOnAndAWrongOneCostsAMark() throws Exception {
        GameDriver game = GameDriver.atCrossExamination();

        // at a statement: 3 opens the evidence, a wrong item plays mes(9999) and returns to the statement
        game.press(GameDriver.KEY_3);
        game.await("the evidence", () -> game.is("currentScreen", 40));
        // The evidence opens on item 5, the police report.
        assertEquals(5, game.getInt("highlightIndex"));
        game.await("the report's description", () -> (Boolean) game.get("lineWrapped"));
        game.press(GameDriver.OK);
        // The wrong item plays 9999, then goes back to the statement at 110.
        game.await("the wrong evidence message", () -> game.is("waitTimer", 9999));
        game.playTo(110);
        game.await("the statement again", () -> game.is("currentScreen", 30));
        // The wrong item cost one of the five marks.
        assertEquals(4, game.getInt("penaltyCount"));
        game.press(GameDriver.KEY_3, GameDriver.RIGHT, GameDriver.RIGHT);
        // Two RIGHTs from 5 go to 7, the ticket.
        assertEquals(7, game.getInt("highlightIndex"));
        // after the long report, the ticket's short description is drawn from its top to its end
        game.await("the ticket's description", () -> game.getInt("scrollCount") > 0 && game.getInt("scrollStart") == game.getInt("scrollCount"));
        game.press(GameDriver.OK);
        game.await("the contradiction", () -> game.is("waitTimer", 1260));

        // asked to present: a wrong item costs a mark and asks again, the right one goes on
        game.playTo(130);
        game.next();
        game.await("the evidence", () -> game.is("currentScreen", 40));
        // OK on the first item is wrong here: the prosecutor answers within 130, and a mark is
        // lost.
        game.press(GameDriver.OK);
        game.await("the prosecutor's answer", () -> game.is("currentScreen", 50));
        assertEquals(130, game.getInt("waitTimer"));
        game.next();
        // lineCursor 4 is where the request is asked again.
        game.await("the request again", () -> game.is("currentScreen", 50) && game.is("lineCursor", 4));
        assertEquals(3, game.getInt("penaltyCount"));
        game.next();
        game.await("the evidence", () -> game.is("currentScreen", 40));
        // with no evidence in hand, stepping through it keeps the cursor
        byte[] collected = (byte[]) game.get("evidenceCollected");
        byte[] kept = collected.clone();
        // Empties the evidence page, items 5 to 9.
        Arrays.fill(collected, 5, 10, (byte) 0);
        game.press(GameDriver.RIGHT, GameDriver.LEFT);
        assertEquals(5, game.getInt("highlightIndex"));
        // Puts back the items, so the right one can be reached.
        System.arraycopy(kept, 0, collected, 0, kept.length);
        game.press(GameDriver.RIGHT, GameDriver.OK);
        game.await("the proof", () -> game.is("waitTimer", 140));
        assertEquals(3, game.getInt("penaltyCount"));
    }
}
