import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CourtRecordTest {
    @Test
    public void showsTheCollectedItemsScrollsAndGoesBackToTheDialogue() throws Exception {
        GameDriver game = GameDriver.inCase();
        game.await("the first page", () -> game.is("currentScreen", 50));
        int line = game.getInt("lineCursor");
        game.press(GameDriver.RIGHT_SOFT);
        game.await("the court record", () -> game.is("currentScreen", 80));
        // The record opens on item 5, the police report.
        assertEquals(5, game.getInt("highlightIndex"));

        // the police report is too long for the screen: left soft scrolls it on, then back to its top
        game.await("the report's description", () -> (Boolean) game.get("lineWrapped"));
        game.press(GameDriver.LEFT_SOFT);
        // Above 0 means the description has moved past its top.
        int scrolled = game.getInt("scrollNext");
        assertTrue("scrolled to line " + scrolled, scrolled > 0);
        game.await("the report's last lines", () -> !(Boolean) game.get("scrolledToEnd"));
        game.press(GameDriver.LEFT_SOFT);
        assertEquals(0, game.getInt("scrollNext"));

        // LEFT/RIGHT turn the page; after DOWN they go through the page's collected items
        game.press(GameDriver.RIGHT);
        // Items 0 to 4 are the Profiles page and 5 to 9 the evidence. RIGHT from the evidence page
        // turns to Profiles, on its first item.
        assertEquals(0, game.getInt("highlightIndex"));
        game.press(GameDriver.DOWN, GameDriver.RIGHT);
        assertEquals(1, game.getInt("highlightIndex"));
        // Only profiles 0 and 1 are collected, so stepping on from 1 wraps to 0.
        game.press(GameDriver.RIGHT);
        assertEquals(0, game.getInt("highlightIndex"));
        game.press(GameDriver.UP, GameDriver.LEFT);
        // UP goes back to turning pages, and LEFT lands on the evidence page's first item, 5.
        assertEquals(5, game.getInt("highlightIndex"));

        game.press(GameDriver.RIGHT_SOFT);
        game.await("the dialogue where it was", () -> game.is("currentScreen", 50));
        // Closing the record goes back to the same message and line.
        assertEquals(10, game.getInt("waitTimer"));
        assertEquals(line, game.getInt("lineCursor"));

        // before the case has given a profile, stepping through the empty Profiles page keeps the cursor
        Arrays.fill((byte[]) game.get("evidenceCollected"), 0, 5, (byte) 0);
        game.press(GameDriver.RIGHT_SOFT);
        game.await("the court record", () -> game.is("currentScreen", 80));
        game.press(GameDriver.RIGHT, GameDriver.DOWN, GameDriver.RIGHT, GameDriver.LEFT);
        assertEquals(0, game.getInt("highlightIndex"));
    }
}
