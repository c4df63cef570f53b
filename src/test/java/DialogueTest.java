/*
 * Plays the case's opening pages and checks the scene each page sets: portraits, HP bar, collected
 * items, the unknown speaker, the slide and the close-up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DialogueTest {
    @Test
    public void typesPagesWithTheirSceneAndGoesOnWithOk() throws Exception {
        GameDriver game = GameDriver.inCase();
        game.await("the first page", () -> game.is("currentScreen", 50));
        assertEquals(110, game.getInt("rightPortrait"));
        assertEquals(2, game.getInt("leftPortrait"));
        assertEquals(3, game.getInt("centerPortrait"));
        assertTrue((Boolean) game.get("hpVisible"));
        // At the start of the case, items 0, 1 and 5 are held.
        assertArrayEquals(new byte[] {1, 1, 0, 0, 0, 1, 0, 0, 0, 0}, (byte[]) game.get("evidenceCollected"));

        // OK while a page is typed fast-forwards it, and the next OK goes on
        game.press(GameDriver.OK);
        // Screen 10 means the page is typing, and a few characters in means it is partly typed.
        game.await("the second page typing", () -> game.is("currentScreen", 10) && game.getInt("charCursor") > 3);
        // Calls the canvas directly, not press, so skipTyping can be read between the press and
        // the release.
        game.canvas.keyPressed(GameDriver.OK);
        assertTrue((Boolean) game.get("skipTyping"));
        game.canvas.keyReleased(GameDriver.OK);
        game.await("the second page", () -> game.is("currentScreen", 50));
        assertEquals(4, game.getInt("centerPortrait"));

        game.playTo(20);
        game.choose(1);
        game.playTo(70);
        game.await("the unknown speaker", () -> game.is("currentScreen", 50));
        // 9999 is the left portrait set for the unknown speaker.
        assertEquals(9999, game.getInt("leftPortrait"));
        assertEquals(24, game.getInt("centerPortrait"));
        game.next();
        game.await("the witness after the slide", () -> game.is("currentScreen", 50) && game.is("leftPortrait", 4));
        // The page after the slide adds item 8.
        assertEquals(1, ((byte[]) game.get("evidenceCollected"))[8]);
        game.next();
        // Screen 90 is the close-up, which waits for OK.
        game.await("the close-up", () -> game.is("currentScreen", 90));
        game.press(GameDriver.OK);
        game.await("the page after the close-up", () -> game.is("currentScreen", 50));
        // Leaving the close-up stays within message 70.
        assertEquals(70, game.getInt("waitTimer"));
    }
}
