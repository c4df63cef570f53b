/*
 * Checks that hiding the canvas, as an incoming call does, stops the track, and that showing it
 * again reloads the track and resumes at the same point, both during the opening and on a case
 * page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
    @Test
    public void hidingStopsTheMusicAndShowingRestartsItAndTheOpening() throws Exception {
        GameDriver game = GameDriver.atTitle();
        game.newGame();
        game.await("the second opening image", () -> game.getInt("flashTimer") > 160);
        // Track 6 plays during the opening.
        assertEquals(6, game.sound("trackIndex"));
        hideAndShow(game);
        int flashTimer = game.getInt("flashTimer");
        // The opening restarts at the image it was showing, not at its beginning.
        assertTrue("back at the second image: " + flashTimer, flashTimer > 150 && flashTimer < 250);
        assertEquals(6, game.sound("trackIndex"));
        game.await("the case after the opening", () -> game.is("waitTimer", 10));

        game.await("the first page", () -> game.is("currentScreen", 50));
        hideAndShow(game);
        // The case's first page plays track 0, and after the resume it is still on that page.
        assertEquals(0, game.sound("trackIndex"));
        assertEquals(50, game.getInt("currentScreen"));
    }

    // An incoming call: another screen is shown over the game, then the game again.
    private static void hideAndShow(GameDriver game) {
        // Showing another screen hides the game's canvas.
        Display display = Display.getDisplay(game.midlet);
        display.setCurrent(new Form("Call"));
        // Hiding must set pauseRequested to 1 and close the track.
        game.await("the pause", () -> game.is("pauseRequested", 1) && game.sound("track") == null);
        display.setCurrent(game.canvas);
        // Showing the canvas again must clear pauseRequested and load a track again.
        game.await("the resume with its track", () -> game.is("pauseRequested", 0) && game.sound("track") != null);
    }
}
