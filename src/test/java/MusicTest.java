/*
 * Checks that no track is created while sound is off, that turning sound on starts the current
 * cue's track, and that the next cue changes the track.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MusicTest {
    @Test
    public void cuesChooseTheTrackAndNoneStartsWithSoundOff() throws Exception {
        GameDriver game = GameDriver.atTitle();
        // Two RIGHTs reach the Sound item, OK turns sound off, and two LEFTs return to New Game.
        game.press(GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.OK, GameDriver.LEFT, GameDriver.LEFT);
        assertEquals(true, game.get("soundOff"));
        game.newGame();
        game.press(GameDriver.RIGHT_SOFT);
        game.await("the first page", () -> game.is("currentScreen", 50));
        // With sound off, no track player exists.
        assertNull(game.sound("track"));

        // Sound on in the in-game menu starts the cue's track: %B(8) is track 0
        game.press(GameDriver.LEFT_SOFT);
        game.await("the menu", () -> game.is("currentScreen", 60));
        // OK on the first menu item turns sound on, and left soft closes the menu.
        game.press(GameDriver.OK, GameDriver.LEFT_SOFT);
        assertEquals(false, game.get("soundOff"));
        assertNotNull(game.sound("track"));
        assertEquals(0, game.sound("trackIndex"));

        // the next cue, %B(24), is track 1
        game.await("the first page again", () -> game.is("currentScreen", 50));
        // The next page carries the cue for track 1.
        game.next();
        game.await("the second page", () -> game.is("currentScreen", 50));
        assertEquals(1, game.sound("trackIndex"));
        assertNotNull(game.sound("track"));
    }
}
