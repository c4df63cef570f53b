/*
 * Starts the MIDlet and checks that the logo and loading (screenState 6) lead to the title menu
 * with every sprite, the texts and the text blocks loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void reachesTheTitleMenuAfterTheLogoAndTheLoading() throws Exception {
        GameDriver game = new GameDriver();
        game.await("the logo and the loading", () -> game.is("screenState", 6));
        game.await("the title menu", () -> game.is("screenState", 1));
        Image[] sprites = (Image[]) game.get("sprites");
        for (int i = 0; i < sprites.length; i++) {
            assertNotNull("sprite " + i, sprites[i]);
        }
        // Text 26 is the title menu's first item.
        assertEquals("New Game", ((String[]) game.get("texts"))[26]);
        // The game loads eight text blocks.
        assertEquals(8, ((byte[][]) game.get("textBlocks")).length);
    }
}
