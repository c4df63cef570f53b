/*
 * Checks the title menu. LEFT and RIGHT move through four items and wrap, UP and DOWN toggle Sound
 * or Vibration, and Continue does nothing without a save.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleMenuTest {
    @Test
    public void cyclesItsFourItemsTogglesSoundAndVibrationAndContinueNeedsASave() throws Exception {
        GameDriver game = GameDriver.atTitle();
        assertEquals(0, game.getInt("menuIndex"));
        // Continue without a save stays greyed and does nothing
        game.press(GameDriver.RIGHT, GameDriver.OK);
        assertEquals(1, game.getInt("menuIndex"));
        assertEquals(true, game.get("noSaveData"));
        assertEquals(1, game.getInt("screenState"));
        // Two LEFTs from item 1 wrap round to item 3, Vibration.
        game.press(GameDriver.LEFT, GameDriver.LEFT);
        assertEquals(3, game.getInt("menuIndex"));
        boolean vibrationOff = (Boolean) game.get("vibrationOff");
        // UP on Vibration toggles it.
        game.press(GameDriver.UP);
        assertEquals(!vibrationOff, game.get("vibrationOff"));
        // RIGHT from the last item wraps to item 0.
        game.press(GameDriver.RIGHT);
        assertEquals(0, game.getInt("menuIndex"));
        game.press(GameDriver.RIGHT, GameDriver.RIGHT);
        assertEquals(2, game.getInt("menuIndex"));
        boolean soundOff = (Boolean) game.get("soundOff");
        // On Sound, both OK and DOWN toggle it, so two toggles restore its value.
        game.press(GameDriver.OK);
        assertEquals(!soundOff, game.get("soundOff"));
        game.press(GameDriver.DOWN);
        assertEquals(soundOff, game.get("soundOff"));
        game.press(GameDriver.RIGHT);
        assertEquals(3, game.getInt("menuIndex"));
    }
}
