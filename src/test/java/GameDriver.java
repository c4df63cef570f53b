import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the phoenix MIDlet in MicroEmulator's headless launcher and plays it with keys.
final class GameDriver {
    /**
     * The negatives are the emulator's arrow, fire and soft-key codes; 49 and 51 are the
     * characters '1' and '3'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_1 = 49, KEY_3 = 51;

    final MIDlet midlet;
    final GameCanvas canvas;

    GameDriver() throws Exception {
        // The daemon thread lets the JVM exit after the test. The system class loader loads
        // phoenix and GameCanvas as the test sees them, so the instanceof and the casts below
        // hold. The screen is 240 by 320.
        Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "phoenix"}));
        host.setDaemon(true);
        host.start();
        await("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof phoenix);
        midlet = MIDletBridge.getCurrentMIDlet();
        // the MIDlet's own canvas: an early Display.getDisplay from this thread could race the MIDlet's
        Field field = phoenix.class.getDeclaredField("canvas");
        field.setAccessible(true);
        // The field stays null until the MIDlet has made its canvas.
        await("the canvas", () -> {
            try {
                return field.get(midlet) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        canvas = (GameCanvas) field.get(midlet);
        // screenState 0 is before the game has started.
        await("the game's start", () -> !is("screenState", 0));
    }

    // Starts the game and waits for the title menu.
    static GameDriver atTitle() throws Exception {
        GameDriver game = new GameDriver();
        game.await("the title menu", () -> game.is("screenState", 1));
        return game;
    }

    // New Game on the title, then the opening's right soft skip to the case's first message.
    static GameDriver inCase() throws Exception {
        GameDriver game = atTitle();
        game.newGame();
        game.press(RIGHT_SOFT);
        game.await("the case's first message", () -> game.is("waitTimer", 10) && (Boolean) game.get("gameStarted"));
        return game;
    }

    void newGame() {
        press(OK);
        await("the opening", () -> is("waitTimer", 1250) && is("screenState", 2));
    }

    // Waits for the game to wait for a key (page, close-up, statement, choice list), then presses OK.
    void next() {
        await("a wait for OK", () -> {
            // These screens wait for OK; pressing during typing (10) would only fast-forward.
            int screen = getInt("currentScreen");
            return screen == 20 || screen == 30 || screen == 50 || screen == 70 || screen == 90;
        });
        press(OK);
    }

    // Goes on with OK until the message is reached.
    void playTo(int message) {
        // The check comes before each OK, so at the message already, nothing is pressed.
        while (!is("waitTimer", message)) {
            next();
        }
    }

    // From the choice's question: shows the list, moves down to the answer and chooses it.
    void choose(int answer) {
        next();
        await("the choice list", () -> is("currentScreen", 20));
        // Answers count from 0, and the list opens with its cursor on the first.
        for (int i = 0; i < answer; i++) {
            press(DOWN);
        }
        press(OK);
    }

    // Plays to the first statement of the cross-examination, answering the choice right.
    static GameDriver atCrossExamination() throws Exception {
        GameDriver game = inCase();
        game.playTo(20);
        game.choose(1);
        game.playTo(110);
        game.await("the first statement", () -> game.is("currentScreen", 30));
        return game;
    }

    // Rolls the credits page by page with OK until the title.
    void credits() {
        // 8 is a credits page waiting for OK, and 1 is the title.
        await("the credits", () -> is("screenState", 3) || is("screenState", 8));
        while (!is("screenState", 1)) {
            await("a credits page or the title", () -> is("screenState", 8) || is("screenState", 1));
            if (is("screenState", 8)) {
                press(OK);
            }
        }
    }

    // Keys go through the display's event thread, between frames, as from the phone window.
    void press(int... keys) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        for (int key : keys) {
            display.keyPressed(key);
            handled(display);
            // The pauses let the game's frames see the key down and then up.
            sleep(150);
            display.keyReleased(key);
            handled(display);
            sleep(100);
        }
    }

    // Waits until the event thread has come past the events put before this call.
    private void handled(DisplayAccess display) {
        AtomicBoolean done = new AtomicBoolean();
        // callSerially runs after the events already queued, so done means the key has been
        // handled.
        display.getDisplay().callSerially(() -> done.set(true));
        await("the key's event", done::get);
    }

    Object get(String name) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    int getInt(String name) {
        // Reflection boxes int fields; a field of another type fails the cast.
        return ((Integer) get(name)).intValue();
    }

    boolean is(String name, int value) {
        return getInt(name) == value;
    }

    /**
     * Reads a SoundPlayer field, such as track or trackIndex.
     */
    Object sound(String name) {
        try {
            Object player = get("soundPlayer");
            Field field = SoundPlayer.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(player);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    void await(String what, BooleanSupplier done) {
        // A 30 s limit per wait. The failure names the message, screen and state reached.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " at message " + get("waitTimer")
                        + ", screen " + get("currentScreen") + ", state " + get("screenState"));
            }
            sleep(20);
        }
    }

    static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
