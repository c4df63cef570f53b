/*
 * Checks that right soft on the title shows the notice (screenState 11) and then ends the MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void rightSoftOnTheTitleShowsTheNoticeAndEndsTheMidlet() throws Exception {
        GameDriver game = GameDriver.atTitle();
        game.press(GameDriver.RIGHT_SOFT);
        game.await("the notice", () -> game.is("screenState", 11));
        game.await("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
    }
}
