/*
 * Saves from the in-game menu at a question with one mark lost and vibration toggled, quits, and
 * starts a new game to show that marks reset. It then quits again and continues from the title,
 * expecting the saved message, line, marks, items and vibration setting. Vibration is toggled back
 * after saving, so only the saved value can bring the toggled state back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveContinueTest {
    @Test
    public void savesInTheMenuQuitsAndContinuesWhereItWas() throws Exception {
        GameDriver game = GameDriver.inCase();
        game.playTo(20);
        // A wrong answer costs one mark before saving.
        game.choose(0);
        game.playTo(20);
        game.await("the question again", () -> game.is("currentScreen", 50));
        assertEquals(4, game.getInt("penaltyCount"));
        // The question's line, which Continue must bring back.
        int line = game.getInt("lineCursor");

        // menu: Vibration toggles, Save asks, Yes saves and shows the saved screen, OK goes back
        boolean vibrationOff = (Boolean) game.get("vibrationOff");
        game.press(GameDriver.LEFT_SOFT);
        game.await("the menu", () -> game.is("currentScreen", 60));
        // DOWN reaches Vibration, and OK toggles it.
        game.press(GameDriver.DOWN, GameDriver.OK);
        assertEquals(!vibrationOff, game.get("vibrationOff"));
        // DOWN reaches Save, which opens the yes/no question on screen 2.
        game.press(GameDriver.DOWN, GameDriver.OK);
        game.await("the save question", () -> game.is("currentScreen", 2));
        game.press(GameDriver.OK);
        game.await("the saved screen", () -> game.is("currentScreen", 100));
        // The save is one record in the "SR" record store.
        RecordStore store = RecordStore.openRecordStore("SR", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        game.press(GameDriver.OK);
        game.await("the menu again", () -> game.is("currentScreen", 60));
        // UP returns to Vibration, and OK restores its value from before the save.
        game.press(GameDriver.UP, GameDriver.OK);
        assertEquals(vibrationOff, game.get("vibrationOff"));

        // Quit asks, Yes goes to the title; a new game there forgets the marks and items
        game.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.OK);
        game.await("the quit question", () -> game.is("currentScreen", 3));
        game.press(GameDriver.OK);
        game.await("the title", () -> game.is("screenState", 1));
        game.newGame();
        game.press(GameDriver.RIGHT_SOFT);
        game.await("the new game's first page", () -> game.is("currentScreen", 50));
        // A new game starts again with all five marks.
        assertEquals(5, game.getInt("penaltyCount"));
        game.press(GameDriver.LEFT_SOFT);
        game.await("the menu", () -> game.is("currentScreen", 60));
        // From the menu's opening item, UP reaches Quit, and two OKs confirm it.
        game.press(GameDriver.UP, GameDriver.OK, GameDriver.OK);
        game.await("the title", () -> game.is("screenState", 1));

        // Continue resumes at the saved page with its marks, items and settings
        game.press(GameDriver.RIGHT, GameDriver.OK);
        game.await("the saved page", () -> game.is("screenState", 2) && game.is("currentScreen", 50));
        assertEquals(20, game.getInt("waitTimer"));
        assertEquals(line, game.getInt("lineCursor"));
        assertEquals(4, game.getInt("penaltyCount"));
        assertArrayEquals(new byte[] {1, 1, 0, 0, 0, 1, 0, 0, 0, 0}, (byte[]) game.get("evidenceCollected"));
        // Vibration comes back as saved, toggled from its value at the start.
        assertEquals(!vibrationOff, game.get("vibrationOff"));
    }
}
