import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Keeps nearly all state in fields, many of them static, so screens talk to each other by setting
 * fields such as currentScreen, savedChar, savedLine and keyState rather than through parameters;
 * a change to one screen's exit values can alter what another screen does on its next frame.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Owning MIDlet; used to reach the Display for vibration and to call exitApp once run's loop
     * ends.
     */
    private static phoenix midlet;
    /**
     * Graphics most recently passed to paint; fillColorRect, loadGame and saveGame draw through
     * it, so they depend on a paint having already stored it.
     */
    public Graphics screenGraphics;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Loop condition of run; paint's state 11 clears it, and run sets it back to true after the
     * loop has ended.
     */
    private static boolean running = true;
    /**
     * The 75 strings of the chosen language from "/l"; every screen reads them by fixed index, for
     * example texts[19] to texts[22] as bottom labels and texts[49] to texts[56] as speaker names.
     */
    private static String[] texts;
    /**
     * The 81 images cut from the "img" resource by loadSprite; drawing code addresses them by
     * fixed index, with 38 + n giving the picture of evidence item n.
     */
    private static Image[] sprites;
    private static Image logoImage;
    private static Image titleImage;
    /**
     * Shared scratch for wrapped text: wrapText first points it at a 30-slot buffer, and most
     * callers then store the returned trimmed array here and draw from it at once, so its contents
     * are only valid until the next wrapText call.
     */
    private static String[] wrappedLines;
    private static String subtitle;
    /**
     * Bottom-left (0) and bottom-right (1) labels drawn by drawStatusLabels after each paint; null
     * hides a label, and most screens set both on every frame.
     */
    private String[] hudLabels = new String[2];
    /**
     * Language group read by loadTexts, which skips 75 strings per step after the header string.
     */
    private int languageIndex = 0;
    private String[] headerText;
    /**
     * Script resource name without its leading slash; drawLoading sets it to "txt" for language 0.
     */
    private static String languageFile;
    /**
     * Set to 1 by hideNotify; the next paint restarts music, rewinds the opening if it is running,
     * and clears it.
     */
    public static int pauseRequested = 0;
    /**
     * Set after a saved game is loaded so the first updateDialogue call redraws the whole scene.
     */
    public static boolean needsRedraw = false;
    /**
     * Set by paint after the canvas returns from hiding; updateDialogue consumes it by redrawing
     * the scene and restarting the current line from its first character.
     */
    public static boolean resumed = false;
    /**
     * True until a record is found in store "SR" or a save is written; while true the continue
     * item of the main menu is grey and ignored.
     */
    public boolean noSaveData = true;
    /**
     * Stream over the script resource, kept open across loading frames so that one block is read
     * per frame.
     */
    public DataInputStream resourceStream;
    /**
     * Sprites loaded so far; with loadBatchSize 27 it goes 0, 27, 54, 81 over the three image
     * frames of drawLoading.
     */
    public int loadedCount = 0;
    /**
     * Images decoded per loading frame; set to the remaining count for the last batch.
     */
    public int loadBatchSize = 27;
    /**
     * Next sprite index to decode; starts at loadedCount's initial 0 and climbs to loadTarget each
     * frame.
     */
    public int nextImageIndex = loadedCount;
    /**
     * Exclusive upper sprite index of the current batch, raised by loadBatchSize on each image
     * frame.
     */
    public int loadTarget = 0;
    /**
     * Main-menu item on show, 0 to 3, wrapping at both ends.
     */
    private static int menuIndex = 0;
    /**
     * Rows drawn for the current choice-list line; drawChoiceList adds them to y and then resets
     * it.
     */
    public int wrappedCount = 0;
    /**
     * Left indent of a choice-list line: 27 pixels for lines from index 2 on (the choices), 0 for
     * the first two.
     */
    public int choiceIndent = 0;
    /**
     * Selected choice in the choice list, from 0 to the number of %j targets minus one.
     */
    public int choiceCursor = 0;
    /**
     * Toggled by left and right in list mode of the present screen while a hint or correct-item
     * target is active; when set, updateEvidenceCursor also paints the 3-pixel edge strips.
     */
    public boolean panelOpen = false;
    /**
     * Index into evidenceCollected under the cursor; -1 after the evidence screens close.
     * presentedItem copies it so the chosen item can be checked after the shout animation.
     */
    public int evidenceCursor = 5;
    /**
     * Half-open window of evidenceCollected, 5 to 10 or 0 to 5, that updateEvidenceInput browses.
     */
    public int recordRangeStart = 5;
    public int recordRangeEnd = 10;
    /**
     * Same kind of window, browsed by updateEvidenceCursor on the present screen 40.
     */
    public int rangeStart = 5;
    public int rangeEnd = 10;
    /**
     * Item last presented; drawObjectionResult compares it with correctItem and then resets it to
     * -1.
     */
    public int presentedItem = -1;
    /**
     * Shared scratch bounds used to cut a number out of "(n)" in the current script line.
     */
    public int parseStart;
    public int parseEnd;
    public int hpFlag;
    /**
     * Credits layout: creditsSection picks one of four texts, creditsLine the wrapped line inside
     * it, creditsRow the screen row, creditsTop the top of the first row and creditsY the baseline
     * being drawn.
     */
    public int creditsY = 0;
    public int creditsLine = -1;
    public int creditsSection = 0;
    public int creditsTop = 10;
    public int creditsRow = 0;
    /**
     * Set when a credits page fills the screen; the next credits frame first clears to black and
     * redraws the logo.
     */
    public boolean clearPending = false;
    public int hpValue;
    private static boolean verdictPending = false;
    /**
     * Caption and picture shown by drawObjectionResult, picked in keyPressed when an item is
     * presented.
     */
    public String shoutText = null;
    public Image shoutImage = null;
    /**
     * Shout variant for drawObjectionPanel: 1 uses texts[63], sprites[56] at the right and effect
     * "objection02"; any other value uses texts[64], sprites[55] at the left and effect "holdit".
     */
    private static int shoutKind = 0;
    private static int currentBlockIndex;
    /**
     * Eight script blocks as bytes, filled one per frame by drawLoading; messageIdGroups maps ids
     * to blocks 0 to 6.
     */
    private static byte[][] textBlocks = new byte[8][];
    /**
     * Cursor of the options menu, 0 to 3.
     */
    private static int menuSelection;
    /**
     * Cursor shared by the save and quit questions: 0 runs the action, 1 returns to the options
     * menu.
     */
    private static int saveChoice;
    /**
     * Shared by screen states 6 and 7: each waits 120 frames, discarding keys, before drawing;
     * once set, neither waits again.
     */
    private static boolean introDone = false;
    private static int introTimer = 0;
    /**
     * Number of frames drawVerdict animates before returning to the dialogue.
     */
    private static int animationFrames = 30;
    /**
     * Index into speakerNames chosen from the center id in drawScene.
     */
    private static int speakerSlot = 0;
    /**
     * Nine names taken from texts, with the literal "???" at slot 6; drawScene's center-id switch
     * maps onto slots 0 to 8.
     */
    private String[] speakerNames;
    /**
     * Speaker name box geometry; initGame places it at the left edge just above the 150-pixel
     * scene, one font height plus 4 tall.
     */
    private int nameBoxWidth;
    private int nameBoxHeight;
    private int nameBoxX;
    private int nameBoxY;
    /**
     * Fill color used by fillColorRect and by the opening's full-screen clears.
     */
    private int bgColor = 0;
    /**
     * Left margin that centers a 240-pixel-wide layout: (screenWidth - 240) / 2, e.g. 0 on a
     * 240-pixel screen.
     */
    private int screenOffsetX;
    /**
     * Scale from layout units to pixels for positions written as unit * cellSize.
     */
    private int cellSize = 2;
    /**
     * Top-level state read by paint: 5 studio logo, 6 loading, 7 language header, 9 go to menu, 1
     * main menu, 2 message player, 3 credits, 8 credits wait, 10 notice, 11 exit.
     */
    private static int screenState = 0;
    /**
     * Guards the one-time setup at the start of drawLoading.
     */
    private static boolean assetsLoaded = false;
    /**
     * Sub-state of the message player, dispatched by playMessage's switch; previousScreen normally
     * holds the value before the last switch and decides return paths, which shout is used and
     * whether updateDialogue redraws the scene.
     */
    private static int currentScreen = 10;
    private static int previousScreen = 10;
    /**
     * Set when leaving page wait 50 so the page-end tag, read again on resume, does not re-enter
     * screen 50; the tag handler clears it.
     */
    private static boolean panelForcedNext = false;
    /**
     * Set when the record view is closed with the 0x400 key; stops updateDialogueMenu,
     * updateStatementInput and drawChoiceList from switching to screen 80 until one of them runs
     * and clears it.
     */
    private static boolean suppressMenuSwitch = false;
    private static boolean panelForcedPrev = false;
    /**
     * While set, a %l tag ends its page without switching to screen 30; keyPressed clears it on
     * each way it leaves screen 30.
     */
    private static boolean listRedirectPending = false;
    /**
     * False while the opening (screen 190) plays; it changes page-end handling, skip behavior and
     * the bottom labels.
     */
    private static boolean gameStarted = false;
    /**
     * The falling-dot animation of the opening runs twice; this marks that the second run has
     * begun.
     */
    private static boolean secondFlashDone = false;
    /**
     * Frame counter that reshapes the falling dot in drawOpening.
     */
    private static int flashFrame = 0;
    /**
     * Music and effect player, created during loading.
     */
    private SoundPlayer soundPlayer;
    /**
     * Script music id now selected; playCueSound maps it to a SoundPlayer track.
     */
    private int currentSound = -1;
    /**
     * Music id before the last %B, compared with currentSound to detect a change; set to -1
     * wherever music is stopped.
     */
    private int previousSound = -1;
    /**
     * Music id held back by drawObjectionResult; the next typed text line restarts music and
     * clears it.
     */
    private int pendingSound = -1;
    /**
     * Both flags start true; enableSoundAndVibration clears them during loading, and the menus and
     * saved games toggle them.
     */
    private static boolean vibrationOff = true;
    public boolean soundOff = true;
    /**
     * X of the 64-pixel-wide item picture, centered on the screen.
     */
    private int portraitX;
    /**
     * X of the left arrow on the evidence page; the right arrow is placed at the mirrored
     * position.
     */
    private int arrowX;
    /**
     * Bit mask of the key held, from keyCodeToMask; handlers clear the bits they consume so one
     * press acts once, and keyReleased clears everything.
     */
    private static int keyState = 0;
    /**
     * Evidence item shown over the scene, 0 for none; drawn as sprites[38 + selectedItem].
     */
    private int selectedItem = 0;
    /**
     * Item whose evidence page drawScene shows; -1 makes drawScene draw the normal scene instead.
     */
    private int highlightIndex = -1;
    /**
     * Ten flags, 1 when the item is held; slots 0 to 4 and 5 to 9 form the two pages the evidence
     * screens browse.
     */
    private byte[] evidenceCollected;
    /**
     * True when the 5-to-10 page is selected; left or right in list mode toggles it.
     */
    private boolean evidenceMode = true;
    private int evidenceX;
    /**
     * Medium plain system font set in initGame; all layout is measured from its height and string
     * widths.
     */
    private static Font font;
    /**
     * Index into textColors, set by %c.
     */
    private int textColorIndex = 0;
    /**
     * Four (dx, dy) pairs; outlined text is drawn once at each offset in a shadow color and then
     * once unshifted on top.
     */
    private static int[] shakeOffsets = {1, 0, -1, 0, 0, -1, 0, 1};
    /**
     * Fast-forward flag: set by the fire key during typing; text then goes out in runs without
     * per-character delay, and run sleeps 1 ms instead of 8 between frames.
     */
    private static boolean skipTyping = false;
    /**
     * Line index where the current text page began; saveGame stores it.
     */
    private int speakerLineStart = 0;
    /**
     * Banner over the scene: 1 shows texts[40], 2 shows texts[41], 0 none.
     */
    private int bannerKind = 0;
    /**
     * Block whose entries are cached in blockEntries; -1 forces playMessage to split the block
     * again.
     */
    private int loadedBlock = -1;
    private String[] blockEntries;
    /**
     * When false, per-character and %w delays are skipped; drawVerdict turns it back on.
     */
    private boolean typingDelayOn = true;
    private int lineY;
    /**
     * RGB colors selected by %c(n) with n from 0 to 3.
     */
    private int[] textColors = {0xFFFFFF, 0xFF0000, 0x0000FF, 0x30B030};
    /**
     * Typing state: lineX and lineY are the pen position inside the text panel, atWordStart
     * requests a width look-ahead of the next word, and charCount counts that word's characters.
     */
    private int charCount = 0;
    private int lineX = 0;
    private boolean atWordStart = true;
    /**
     * Set when typing should restart at the left edge; updateDialogue resets lineX when it sees
     * it.
     */
    private boolean redrawText = false;
    /**
     * One-shot request to clear the text panel before the next character is typed.
     */
    private boolean clearBeforeText = false;
    /**
     * Evidence description paging: scrollStart is the first wrapped row drawn, scrollCount the
     * rows that fitted, scrollNext and scrollSave the start kept for later frames, scrolledToEnd
     * whether some rows did not fit.
     */
    private int scrollStart = 0;
    private int scrollCount = 0;
    private int scrollNext = 0;
    private boolean scrolledToEnd = false;
    private int scrollSave = 0;
    /**
     * Size of the hint label boxes; labelHeight also offsets the column of penalty icons.
     */
    private static int labelWidth;
    private static int labelHeight;
    private Image currentPortrait;
    /**
     * Id of the message being played; drawMessageScreen passes it to playMessage, and 0 ends play
     * and returns to the main menu. 9999 and 19999 are the ids used by the wrong-answer and
     * out-of-penalties paths.
     */
    private int waitTimer = 0;
    /**
     * Message to resume once the 9999 message has finished.
     */
    private int savedWait = 0;
    /**
     * Message to jump to when correctItem is presented, set by %i or %M.
     */
    private int correctItemTarget = 0;
    /**
     * Set by %t; while positive it shows the hint labels, enables presenting and the 1-key shout
     * on the statement screen, and is used as the target message after that shout.
     */
    private int hintCount = 0;
    /**
     * Ids of the left portrait, the place (right) and the speaker (center) that drawScene shows.
     */
    private int leftPortrait = 0;
    private int rightPortrait = 0;
    private int centerPortrait = 0;
    /**
     * Row i lists the message ids stored in textBlocks[i]; playMessage scans it to find the block
     * for an id below 1999, so 1250, in row 6, is read from block 6.
     */
    private final int[][] messageIdGroups = {{10, 20, 30, 40, 50, 60, 70, 80, 90, 100},
            {110, 120, 130, 140, 150, 1070, 1080, 1260, 1090, 1100, 1110, 1120},
            {960, 180, 190, 300, 320, 330, 340, 350, 360, 420, 370, 380, 390, 400, 1130, 410, 430, 440, 450, 460, 470,
            480, 490, 500, 510}, {520, 530, 600, 610, 620, 630, 640, 650, 660, 1140, 670, 680, 690, 700, 710, 720, 730},
            {740, 760, 770, 780, 790, 800, 1150, 810, 820, 830, 840, 850, 860, 875, 870, 890, 880, 900, 910, 920, 930},
            {940, 1160, 1170, 1180, 1190, 1200, 950, 970}, {1240, 1210, 1220, 1230, 1250}};
    /**
     * Typing delay factor: pause(textSpeed * 2) sleeps textSpeed * 2 / 3 ms, so the starting 45
     * gives 30 ms per character.
     */
    private int textSpeed = 0;
    /**
     * Remaining penalties: 5 at a new game, one less per "Del" tag; at 0 or below updateDialogue
     * switches to message 19999.
     */
    private int penaltyCount;
    private boolean hpVisible;
    private boolean recordHeaderVisible = true;
    /**
     * Set by %Ss; 1 shows the texts[38] title at top left while no banner is up.
     */
    private int testimonyMode = 0;
    /**
     * Set once an evidence description overflowed the screen; keeps drawScene from resetting
     * scrollStart on later frames.
     */
    private boolean lineWrapped = false;
    private boolean flipped = false;
    /**
     * On the evidence pages, true when the list header row is active and false when the item row
     * is; the present screen forces it false.
     */
    private boolean listMode = true;
    /**
     * Picks texts[34] or texts[35] as the list header; toggled each time the page flips.
     */
    private boolean alternateEvidence = false;
    private int charInWord = 0;
    /**
     * Absolute offsets of each image in "img", with slot 81 holding the end, so slot i + 1 bounds
     * image i.
     */
    private int[] imageOffsets;
    /**
     * Denominator of the loading bar, 107 units.
     */
    private static int loadingTotal;
    /**
     * Bytes of all images, starting at the position imageOffsets[0].
     */
    private byte[] imageBytes;
    /**
     * Numerator of the loading bar: 2 per script block, then each image batch.
     */
    private int progressUnits = 0;
    /**
     * Block found for the requested id; keeps its value across calls.
     */
    private static int currentBlockId = -1;
    private static String blockText;
    /**
     * Lines of the message being played, split on newlines.
     */
    private static String[] messageLines = null;
    /**
     * Position in messageLines: line index and character index within it; savedLine and savedChar
     * keep them while other screens run.
     */
    private static int lineCursor = 0;
    private static int charCursor = 0;
    private static int savedLine = 0;
    private static int savedChar = 0;
    /**
     * True while typing one character per step, false while fast-forwarding.
     */
    private static boolean autoAdvance = true;
    /**
     * Frame counter shared by the animation screens; each resets it to 0 when it finishes.
     */
    private static int animCounter = 0;
    /**
     * Hold frames of drawSlideSequence; slideOffset is its slide-in distance and slideStep its
     * fall speed.
     */
    private static int introCounter = 0;
    private static int slideOffset = 0;
    /**
     * Position in the opening timeline of drawOpening.
     */
    private static int flashTimer = 0;
    private static int slideStep = 2;
    /**
     * Characters drawn per updateDialogue call: 1 normally, up to maxCharsPerTick (15) while
     * fast-forwarding.
     */
    private static int charsPerTick = 1;
    private static int maxCharsPerTick = 15;
    public String currentText;
    /**
     * Letter of the last "%" command seen; it affects clearing at line starts and the wrong-answer
     * path of drawObjectionResult.
     */
    public String currentTag;
    /**
     * First character of the current line: "%", "@" or tab.
     */
    public String tagPrefix;
    public String[] choiceList = null;
    public String rawBlock;
    public String[] blockParts;
    public String[] blockLines;
    public int blockLength;
    /**
     * Message ids for the two statement-screen arrows, set by %l; 0 hides an arrow and disables
     * its key.
     */
    public int leftChoiceTarget = 0;
    public int rightChoiceTarget = 0;
    /**
     * Item that must be presented, -1 when none; set by %i and %M.
     */
    public int correctItem = -1;
    public int bodyStartIndex = 0;
    /**
     * When 1, each updateDialogue call switches to flash screen 180; drawFlash clears it.
     */
    public int transitionFlag = 0;

    /**
     * Only enables full-screen mode and stores the MIDlet; startGame does the real setup (font,
     * sizes, first screen state).
     */
    public GameCanvas(phoenix app) {
        setFullScreenMode(true);
        midlet = app;
    }

    /**
     * Draws with the image's top-left corner at (x, y).
     */
    private static void drawImageAt(Graphics graphics, Image image, int x, int y) {
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Anchors at bottom-left, so y is the text's bottom; callers add the font height to place a
     * line below a given top.
     */
    private static void drawTextAt(Graphics graphics, String text, int x, int y) {
        graphics.drawString(text, x, y, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Reads the first string of "/l" as the header line; on any failure headerText[0] stays null
     * and the stream is still closed.
     */
    private final void loadHeaderText() {
        DataInputStream stream = null;
        headerText = new String[1];
        try {
            stream = new DataInputStream(getClass().getResourceAsStream("/l"));
            for (int index = 0; index < 1; index++) {
                headerText[0] = stream.readUTF();
            }
        } catch (Throwable e) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e1) {
                }
            }
        }
    }

    /**
     * Fills offsets with count ints from "img", writes the fixed end position 176574 into slot 81,
     * then reads every byte from offsets[0] up to that end into imageBytes. The slot-81 write
     * needs an array of at least 82; any exception is swallowed.
     */
    private void loadImageOffsets(int[] offsets, int count) throws Exception {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream("img"));
            for (int index = 0; index < count; index++) {
                offsets[index] = stream.readInt();
            }
            offsets[81] = 176574;
            // Bytes after the table; for example offsets[0] of 400 gives 176174.
            int total = 176574 - offsets[0];
            imageBytes = new byte[total];
            for (int index = 0; index < total; index++) {
                imageBytes[index] = stream.readByte();
            }
        } catch (Exception e) {
        }
        try {
            stream.close();
        } catch (Exception e2) {
        }
    }

    /**
     * Decodes image index from its slice of imageBytes: start is its offset minus offsets[0],
     * length the gap to the next offset. With offsets[0] 400 and offsets 1000 and 1500 at index
     * and index + 1, that is start 600 and length 500. Returns null when decoding fails.
     */
    private Image loadSprite(int index) {
        try {
            return Image.createImage(imageBytes, imageOffsets[index] - imageOffsets[0], imageOffsets[index + 1] - imageOffsets[index]);
        } catch (Exception e) {
            return null;
        } finally {
            // Runs after every decode, success or not, to free memory between images.
            System.gc();
        }
    }

    /**
     * Reads the 75 strings of languageIndex from "/l": skips the header string and 75 strings per
     * lower language, so index 1 skips 76 strings and reads the next 75. On failure the entries
     * not reached stay null.
     */
    private final void loadTexts() {
        DataInputStream stream = null;
        texts = new String[75];
        try {
            stream = new DataInputStream(getClass().getResourceAsStream("/l"));
            for (int skip = 0; skip < 1; skip++) {
                stream.readUTF();
            }
            for (int skip = 0; skip < 75 * languageIndex; skip++) {
                stream.readUTF();
            }
            for (int i = 0; i < 75; i++) {
                texts[i] = stream.readUTF();
            }
        } catch (Throwable e) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e1) {
                }
            }
        }
    }

    private void addProgress(int amount) {
        progressUnits += amount;
    }

    private void setHudLabel(int index, String label) {
        hudLabels[index] = label;
    }

    /**
     * Runs on each key press: keyState is replaced by the key's mask, then transitions that must
     * react at once are applied here, while other screens poll keyState in their frame routines.
     * The checks run in sequence, each seeing the currentScreen left by earlier ones.
     */
    public final void keyPressed(int keyCode) {
        keyState = keyCodeToMask(keyCode);
        // Language header: up (0x40002, KEY_NUM2 or code -1) lowers the index, down (0x1000040)
        // uses the same guarded expression, and fire (0x200100, KEY_NUM5 or code -5) starts
        // loading; with languageIndex 0 both expressions leave it at 0. keyState is cleared so
        // paint does not act again.
        if (screenState == 7) {
            if ((keyState & 0x40002) != 0) {
                languageIndex = (languageIndex == 0) ? 0 : (languageIndex - 1);
            }
            if ((keyState & 0x1000040) != 0) {
                languageIndex = (languageIndex == 0) ? 0 : (languageIndex + 1);
            }
            if ((keyState & 0x200100) != 0) {
                screenState = 6;
            }
            keyState = 0;
        }
        if (screenState == 2 && currentScreen == 10) {
            // Fire while typing one character at a time switches to fast-forward for the rest of
            // the page.
            if (autoAdvance && (keyState & 0x200100) != 0) {
                skipTyping = true;
                keyState = 0;
            }
            // During the opening, the 0x400 key (code -7 or star) skips it: opening counters
            // reset, music stops and message 10 starts with gameStarted set.
            if (!gameStarted && (keyState & 0x400) != 0) {
                flashTimer = 0;
                lineCursor = 0;
                charCursor = 0;
                secondFlashDone = false;
                flashFrame = 0;
                leftPortrait = 0;
                currentPortrait = null;
                gameStarted = true;
                waitTimer = 10;
                loadedBlock = -1;
                previousSound = -1;
                soundPlayer.stop();
                clearBeforeText = true;
                previousScreen = currentScreen;
                currentScreen = 10;
            }
        }
        // Credits wait: fire resumes the scroll.
        if (screenState == 8 && (keyState & 0x200100) != 0) {
            screenState = 3;
            keyState = 0;
        }
        // Page wait 50: fire resumes typing at savedChar - 2. savedChar is the tag letter, so
        // after updateDialogue adds one the cursor sits on the "%" again; the tag is re-read and
        // panelForcedNext keeps it from re-entering screen 50.
        if (currentScreen == 50 && (keyState & 0x200100) != 0) {
            previousScreen = currentScreen;
            currentScreen = 10;
            charCursor = savedChar - 2;
            panelForcedNext = true;
            panelForcedPrev = false;
            redrawText = true;
            skipTyping = false;
            flipped = false;
        }
        // Skip key on the opening screen, with the same reset as the skip during typing.
        if (currentScreen == 190 && (keyState & 0x400) != 0) {
            flashTimer = 0;
            lineCursor = 0;
            charCursor = 0;
            secondFlashDone = false;
            flashFrame = 0;
            leftPortrait = 0;
            currentPortrait = null;
            gameStarted = true;
            waitTimer = 10;
            loadedBlock = -1;
            currentSound = -1;
            previousSound = -1;
            soundPlayer.stop();
            previousScreen = currentScreen;
            currentScreen = 10;
        }
        // Screen 200: fire goes to the opening screen 190, the 0x400 key starts message 10 like
        // the skip.
        if (currentScreen == 200) {
            if ((keyState & 0x200100) != 0) {
                previousScreen = currentScreen;
                currentScreen = 190;
                redrawText = true;
                skipTyping = false;
                flipped = false;
            }
            if ((keyState & 0x400) != 0) {
                flashTimer = 0;
                lineCursor = 0;
                charCursor = 0;
                secondFlashDone = false;
                flashFrame = 0;
                leftPortrait = 0;
                currentPortrait = null;
                gameStarted = true;
                waitTimer = 10;
                loadedBlock = -1;
                currentSound = -1;
                previousSound = -1;
                soundPlayer.stop();
                previousScreen = currentScreen;
                currentScreen = 10;
            }
        }
        // Item screen 90: fire resumes two characters past the saved position; panelForcedPrev
        // stops the @IT line from reopening screen 90.
        if (currentScreen == 90 && (keyState & 0x200100) != 0) {
            previousScreen = currentScreen;
            currentScreen = 10;
            charCursor = savedChar + 2;
            panelForcedPrev = true;
            redrawText = true;
            flipped = false;
        }
        // Save notice 100: fire returns to the options menu.
        if (currentScreen == 100 && (keyState & 0x200100) != 0) {
            previousScreen = currentScreen;
            currentScreen = 60;
            keyState = 0;
            redrawText = true;
        }
        // Full-panel wait 70: savedChar is the character that did not fit, and savedChar - 1 plus
        // updateDialogue's increment lands on it, so it is typed first on the cleared panel.
        if (currentScreen == 70 && (keyState & 0x200100) != 0) {
            previousScreen = currentScreen;
            currentScreen = 10;
            charCursor = savedChar - 1;
            redrawText = true;
            skipTyping = false;
        }
        // Statement screen 30: fire continues the current message; left (0x100004) and right
        // (0x400020) jump to the %l targets when set, restarting from that message's first line
        // with fast-forward on.
        if (currentScreen == 30) {
            if ((keyState & 0x200100) != 0) {
                previousScreen = currentScreen;
                currentScreen = 10;
                correctItem = -1;
                listRedirectPending = false;
                redrawText = true;
                skipTyping = false;
                flipped = false;
            } else if ((keyState & 0x100004) != 0) {
                keyState &= ~0x100004;
                if (leftChoiceTarget > 0) {
                    waitTimer = leftChoiceTarget;
                    previousScreen = currentScreen;
                    currentScreen = 10;
                    lineCursor = 0;
                    charCursor = 0;
                    listRedirectPending = false;
                    redrawText = true;
                    skipTyping = true;
                    correctItem = -1;
                }
            } else if ((keyState & 0x400020) != 0) {
                keyState &= ~0x400020;
                if (rightChoiceTarget > 0) {
                    waitTimer = rightChoiceTarget;
                    previousScreen = currentScreen;
                    currentScreen = 10;
                    lineCursor = 0;
                    charCursor = 0;
                    listRedirectPending = false;
                    redrawText = true;
                    skipTyping = true;
                    correctItem = -1;
                }
            }
        }
        // Choice list 20: drawChoiceList sets previousScreen to 20 on each frame, so this acts
        // once the list has been drawn; fire starts the message drawChoiceList stored in
        // waitTimer.
        if (currentScreen == 20) {
            switch (previousScreen) {
            case 20:
                if ((keyState & 0x200100) != 0) {
                    previousScreen = currentScreen;
                    currentScreen = 10;
                    lineCursor = 0;
                    charCursor = 0;
                    wrappedCount = 0;
                    choiceIndent = 0;
                    choiceCursor = 0;
                    redrawText = true;
                }
                break;
            default:
                break;
            }
        }
        if (currentScreen == 40) {
            // Presenting needs a hint or correct-item target. Coming from the statement screen
            // gives texts[63], sprites[56] and "objection", otherwise texts[65], sprites[61] and
            // "takethat"; music stops and drawObjectionResult (110) takes over.
            if ((keyState & 0x200100) != 0 && (hintCount > 0 || correctItemTarget > 0)) {
                if (previousScreen == 30) {
                    shoutText = texts[63];
                } else {
                    shoutText = texts[65];
                }
                if (previousScreen == 30) {
                    shoutImage = sprites[56];
                } else {
                    shoutImage = sprites[61];
                }
                redrawText = true;
                previousSound = -1;
                soundPlayer.stop();
                if (previousScreen == 30) {
                    if (!soundOff) {
                        soundPlayer.playEffect("objection");
                    }
                } else if (!soundOff) {
                    soundPlayer.playEffect("takethat");
                }
                previousScreen = currentScreen;
                currentScreen = 110;
            }
            // The 0x400 key cancels presenting and replays the saved line from its start with
            // fast-forward on.
            if ((keyState & 0x400) != 0) {
                currentScreen = 10;
                previousScreen = 40;
                keyState = 0;
                highlightIndex = -1;
                evidenceCursor = -1;
                lineCursor = savedLine;
                charCursor = 0;
                skipTyping = true;
                redrawText = true;
            } else {
                // Also reached after the fire branch, so presentedItem is taken from
                // evidenceCursor before drawObjectionResult compares it.
                updateEvidenceCursor();
            }
            keyState = 0;
        }
        // Record view 80: the 0x400 key returns to the screen it was opened from and blocks an
        // immediate reopen; updateEvidenceInput then sees keyState as left here.
        if (currentScreen == 80) {
            if ((keyState & 0x400) != 0) {
                currentScreen = previousScreen;
                previousScreen = 80;
                keyState = 0;
                highlightIndex = -1;
                evidenceCursor = -1;
                lineCursor = savedLine;
                charCursor = 0;
                suppressMenuSwitch = true;
                skipTyping = true;
                redrawText = true;
            }
            updateEvidenceInput();
            keyState = 0;
        }
    }

    /**
     * Clears every bit, so a key acts only while held and frame routines do not see it after
     * release.
     */
    public final void keyReleased(int keyCode) {
        keyState = 0;
    }

    /**
     * Frame entry point, run synchronously from run through serviceRepaints: handles a pending
     * resume, dispatches on screenState, then draws the bottom labels unless item screen 90 is
     * showing.
     */
    public final void paint(Graphics graphics) {
        screenGraphics = graphics;
        graphics.setFont(font);
        // Coming back after the canvas was hidden
        if (pauseRequested != 0) {
            if (!soundOff) {
                playCueSound();
                soundPlayer.startTrack();
            }
            pauseRequested = 0;
            resumed = true;
            // If the canvas was hidden during the opening, flashTimer is rewound to the start of
            // its segment so the segment's music and line step replay: 300 becomes 299, falls in
            // the 251-to-450 range, lineCursor drops by one and flashTimer becomes 251, whose step
            // increments lineCursor again. Values up to 150 restart from 0.
            if (!gameStarted) {
                flashTimer--;
                if (flashTimer <= 150) {
                    flashTimer = 0;
                    secondFlashDone = false;
                    flashFrame = 0;
                } else if (flashTimer <= 250) {
                    lineCursor--;
                    flashTimer = 151;
                } else if (flashTimer <= 450) {
                    lineCursor--;
                    flashTimer = 251;
                } else if (flashTimer <= 455) {
                    lineCursor -= 3;
                    flashTimer = 251;
                }
                // The opening is sent back to screen 190 with the pen at the panel's start;
                // resumed is cleared because this path redraws by itself.
                resumed = false;
                charCursor = 0;
                lineX = 0;
                lineY = 0;
                bannerKind = 0;
                previousScreen = currentScreen;
                currentScreen = 190;
            }
        }
        switch (screenState) {
        case 1:
            setHudLabel(0, null);
            setHudLabel(1, texts[13]);
            drawMainMenu(graphics);
            break;
        case 2:
            setHudLabel(0, null);
            setHudLabel(1, null);
            drawMessageScreen(graphics);
            break;
        case 3:
            drawCreditsScroll(graphics);
            break;
        case 5:
            setHudLabel(0, null);
            setHudLabel(1, null);
            drawStudioLogo(graphics);
            break;
        case 6:
            setHudLabel(0, null);
            setHudLabel(1, null);
            // For 120 frames keys are discarded and nothing is drawn.
            if (!introDone) {
                introTimer++;
                keyState = 0;
                if (introTimer >= 120) {
                    introDone = true;
                }
                break;
            }
            drawLoading(graphics);
            break;
        case 7:
            setHudLabel(0, null);
            setHudLabel(1, null);
            if (!introDone) {
                introTimer++;
                keyState = 0;
                if (introTimer >= 120) {
                    introDone = true;
                }
                break;
            }
            drawHeaderScreen(graphics);
            break;
        case 9:
            // Loading used lineCursor as the block counter, so it is reset before the menu
            // appears.
            screenState = 1;
            lineCursor = 0;
            break;
        case 10:
            setHudLabel(0, null);
            setHudLabel(1, null);
            // The notice is drawn once; state 11 then keeps it on screen.
            drawLicensorLogo(graphics);
            screenState = 11;
            break;
        case 11:
            // pause divides by 3, so the notice stays about 3.3 s before running is cleared and
            // run exits the application.
            pause(10000);
            running = false;
            break;
        default:
            break;
        }
        if (currentScreen != 90) {
            drawStatusLabels(graphics);
        }
    }

    /**
     * Splits in two passes: the first counts delimiters so the array can be sized exactly, the
     * second cuts the pieces. "a&b&" with "&" gives ["a", "b", ""]; text without the delimiter
     * gives [text]. If an exception occurs, whatever parts holds at that moment is returned.
     */
    private String[] splitString(String text, String delimiter) {
        int index = 0;
        String[] parts = new String[1];
        parts[0] = text;
        try {
            String remaining = text;
            int foundAt;
            while ((foundAt = remaining.indexOf(delimiter)) >= 0) {
                remaining = remaining.substring(foundAt + delimiter.length());
                index++;
            }
            index++;
            remaining = parts[0];
            parts = new String[index];
            int i = 0;
            while ((foundAt = remaining.indexOf(delimiter)) >= 0) {
                parts[i++] = remaining.substring(0, foundAt);
                remaining = remaining.substring(foundAt + delimiter.length());
            }
            parts[i] = remaining;
        } catch (Exception e) {
        }
        return parts;
    }

    /**
     * Fills with bgColor through screenGraphics, so it draws on the Graphics of the last paint.
     */
    private void fillColorRect(int x, int y, int width, int height) {
        screenGraphics.setColor(bgColor);
        screenGraphics.fillRect(x, y, width, height);
    }

    // Reads one text block per frame, then the sprite images in batches.
    private final void drawLoading(Graphics graphics) {
        // Keys are discarded for the whole loading screen.
        keyState = 0;
        // First loading frame: read the texts, build the speaker names, open the script stream,
        // load the title image, enable sound, read image data and create the sound player. An
        // exception in this group skips the remaining steps of it.
        if (!assetsLoaded) {
            assetsLoaded = true;
            hudLabels = new String[2];
            switch (languageIndex) {
            case 0:
                languageFile = "txt";
                break;
            default:
                break;
            }
            loadTexts();
            // Slot order must match drawScene's center-id switch, which maps ids 1, 3, 4, 9, 11,
            // 12, 24, 28 and 29 to slots 0 to 8.
            speakerNames = new String[]{texts[49], texts[50], texts[51], texts[52], texts[53], texts[54], "???", texts[55], texts[56]};
            sprites = new Image[81];
            try {
                // Left open for the following frames; it is closed on the frame after the eighth
                // block is read.
                resourceStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(languageFile).toString()));
                titleImage = Image.createImage("/0.png");
                enableSoundAndVibration();
                imageOffsets = new int[81];
                loadImageOffsets(imageOffsets, 81);
                soundPlayer = new SoundPlayer(this);
                soundPlayer.init();
            } catch (Exception e) {
            }
            subtitle = texts[60];
            // lineCursor is reused here as the block counter, 0 to 8.
            lineCursor = 0;
        }
        try {
            // One block per frame, each adding 2 to progressUnits (the increment plus
            // addProgress), so the bar stands at 16 of 107 after the texts.
            if (lineCursor < 8) {
                textBlocks[lineCursor] = resourceStream.readUTF().getBytes();
                lineCursor++;
                progressUnits++;
                addProgress(1);
                drawLoadingBar(graphics, progressUnits, loadingTotal, 8);
            } else {
                resourceStream.close();
            }
        } catch (Exception e) {
        }
        System.gc();
        // Image stage: each frame re-reads the offset table and image bytes, then decodes one
        // batch. With 81 images in batches of 27, frame 1 decodes 0 to 26, frame 2 27 to 53, frame
        // 3 54 to 80, and frame 4 finds loadedCount at 81 and moves to state 9.
        if (lineCursor >= 8) {
            try {
                imageOffsets = new int[82];
                loadImageOffsets(imageOffsets, 81);
                loadTarget += loadBatchSize;
                if (loadedCount < 81) {
                    while (nextImageIndex < loadTarget) {
                        sprites[nextImageIndex] = loadSprite(nextImageIndex);
                        nextImageIndex++;
                    }
                    // On the last batch the remainder equals 27, so progressUnits drops by one
                    // first; the numerator goes 43, 70, then 96.
                    if (81 - loadedCount <= loadBatchSize) {
                        loadBatchSize = 81 - loadedCount;
                        progressUnits--;
                    }
                    loadedCount += loadBatchSize;
                    addProgress(loadBatchSize);
                    drawLoadingBar(graphics, progressUnits, loadingTotal, 8);
                    return;
                }
                // All sprites present: state 9 resets lineCursor and shows the main menu.
                screenState = 9;
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void enableSoundAndVibration() {
        soundOff = false;
        vibrationOff = false;
    }

    /**
     * Black screen with headerText[0] centered near the top, yellow for language 0 and white
     * otherwise; failures are ignored.
     */
    private void drawHeaderScreen(Graphics graphics) {
        try {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            for (int index = 0; index < 1; index++) {
                graphics.setColor(255, 255, 255);
                if (languageIndex == 0) {
                    graphics.setColor(255, 255, 0);
                }
                drawTextAt(graphics, headerText[0], (screenWidth - font.stringWidth(headerText[0])) / 2, 10 + font.getHeight());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs every frame in state 1: checks store "SR" for a save, resets per-game state, draws
     * title, version, subtitle and the one selected item between arrows, then acts on keys.
     * Because of the resets a new game starts from these defaults.
     */
    private void drawMainMenu(Graphics graphics) {
        int itemHeight = font.getHeight() + 4;
        String[] menuItems = new String[]{texts[26], texts[27], texts[28], texts[30]};
        RecordStore store = null;
        try {
            try {
                // Opening with create set makes the store if it is absent; any record counts as a
                // save.
                store = RecordStore.openRecordStore("SR", true);
                if (store.getNumRecords() != 0) {
                    noSaveData = false;
                }
            } catch (Exception e) {
            } finally {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
        } catch (Exception e) {
        }
        leftPortrait = 0;
        rightPortrait = 0;
        centerPortrait = 0;
        textColorIndex = 0;
        // 45 is the starting typing speed; %s tags change it during play.
        textSpeed = 45;
        currentSound = -1;
        speakerLineStart = 0;
        selectedItem = 0;
        hpVisible = false;
        testimonyMode = 0;
        hintCount = 0;
        savedWait = 0;
        waitTimer = 0;
        correctItemTarget = 0;
        correctItem = -1;
        skipTyping = false;
        typingDelayOn = true;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawImageAt(graphics, sprites[50], (screenWidth - 213) / 2, 10);
        graphics.setColor(255, 255, 255);
        // The version line sits 118 pixels plus one font height below the 10-pixel top margin,
        // under the logo.
        int y = 10 + (118 + font.getHeight());
        String versionText = new StringBuffer().append(texts[59]).append(" 1").toString();
        drawTextAt(graphics, versionText, (screenWidth - font.stringWidth(versionText)) / 2, y);
        y += font.getHeight();
        drawTextAt(graphics, subtitle, (screenWidth - font.stringWidth(subtitle)) / 2, y);
        drawImageAt(graphics, sprites[51], (screenWidth - 200) / 2, screenHeight - 20 - 2 - font.getHeight());
        // Items 2 and 3 show their off wording while the option is off.
        menuItems[2] = soundOff ? texts[29] : texts[28];
        menuItems[3] = vibrationOff ? texts[31] : texts[30];
        String selectedLabel = menuItems[menuIndex];
        y += 3;
        graphics.setColor(17, 72, 147);
        // Three bands, each a third of the row height, form the highlight bar, the middle one
        // lighter.
        graphics.fillRect(0, y, getWidth(), itemHeight / 3);
        graphics.fillRect(0, y + 2 * itemHeight / 3 - 1, getWidth(), itemHeight / 3);
        graphics.setColor(22, 89, 180);
        graphics.fillRect(0, y + itemHeight / 3, getWidth(), itemHeight / 3);
        drawImageAt(graphics, sprites[71], 5, y + (itemHeight - 10) / 2);
        drawImageAt(graphics, sprites[72], getWidth() - 5 - 10, y + (itemHeight - 10) / 2);
        graphics.setColor(255, 255, 255);
        y += font.getHeight();
        if (selectedLabel.equals(texts[27]) && noSaveData) {
            graphics.setColor(160, 160, 160);
        }
        drawTextAt(graphics, selectedLabel, (getWidth() - font.stringWidth(selectedLabel)) / 2, y);
        // Fire is 0x200100: the KEY_NUM5 bit 0x200000 or the code -5 bit 0x100.
        if ((keyState & 0x200100) != 0) {
            keyState &= ~0x200100;
            if (menuIndex == 0) {
                // New game: message 1250 (block 6), no evidence, 5 penalties, opening timeline
                // from 0 on screen 190, message player state.
                waitTimer = 1250;
                loadedBlock = -1;
                for (int i = 0; i < 10; i++) {
                    evidenceCollected[i] = 0;
                }
                penaltyCount = 5;
                flashTimer = 0;
                secondFlashDone = false;
                flashFrame = 0;
                gameStarted = false;
                currentScreen = 190;
                screenState = 2;
            } else if (menuIndex == 1) {
                // Continue works only with a save: loadGame restores state, music restarts, and
                // needsRedraw makes the first dialogue frame draw the whole scene.
                if (!noSaveData) {
                    loadGame();
                    if (!soundOff) {
                        playCueSound();
                        soundPlayer.startTrack();
                    }
                    loadedBlock = -1;
                    screenState = 2;
                    needsRedraw = true;
                    gameStarted = true;
                }
            } else if (menuIndex == 2) {
                soundOff = !soundOff;
            } else if (menuIndex == 3) {
                vibrationOff = !vibrationOff;
                if (!vibrationOff) {
                    // Vibrates once as feedback when turned on; a failure is ignored.
                    try {
                        Display.getDisplay(midlet).vibrate(300);
                    } catch (Exception e) {
                    }
                }
            }
        } else if ((keyState & 0x100004) != 0) {
            keyState &= ~0x100004;
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = menuItems.length - 1;
            }
        } else if ((keyState & 0x400020) != 0) {
            keyState &= ~0x400020;
            menuIndex++;
            if (menuIndex > menuItems.length - 1) {
                menuIndex = 0;
            }
        } else if ((keyState & 0x400) != 0) {
            keyState &= ~0x400;
            screenState = 10;
        } else if ((keyState & 0x40002) != 0) {
            keyState &= ~0x40002;
            if (menuIndex == 2) {
                soundOff = !soundOff;
            } else if (menuIndex == 3) {
                vibrationOff = !vibrationOff;
                if (!vibrationOff) {
                    try {
                        Display.getDisplay(midlet).vibrate(300);
                    } catch (Exception e) {
                    }
                }
            }
        } else if ((keyState & 0x1000040) != 0) {
            keyState &= ~0x1000040;
            if (menuIndex == 2) {
                soundOff = !soundOff;
            } else if (menuIndex == 3) {
                vibrationOff = !vibrationOff;
                if (!vibrationOff) {
                    try {
                        Display.getDisplay(midlet).vibrate(300);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Plays the opening as a timeline on flashTimer, which every call raises by one at the end.
     * Steps 0 and 151 and 251 start music segments, and 150, 250, 450 and 455 hand over to the
     * dialogue screen to type the next text page before play comes back here.
     */
    private void drawOpening(Graphics graphics) {
        drawBottomPanel(graphics);
        if (flashTimer == 0) {
            graphics.setColor(bgColor);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(255, 0, 0);
            currentSound = 0;
            if (!soundOff) {
                playCueSound();
                soundPlayer.startTrack();
                soundPlayer.setDelay(300);
            }
            // sprites[77] is drawn 75 pixels above the top edge.
            drawImageAt(graphics, sprites[77], 0, -75);
            drawBottomPanel(graphics);
        } else if (flashTimer == 1) {
            // pause(3000) holds about 1 s.
            pause(3000);
        } else if (flashTimer < 75) {
            graphics.setColor(bgColor);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawImageAt(graphics, sprites[77], 0, -75);
            graphics.setColor(237, 19, 48);
            graphics.fillArc(125, 35 + (flashTimer * 2), 13 - (flashFrame / 4), 13 + (flashFrame / 2), 0, 360);
            graphics.setColor(255, 255, 255);
            graphics.fillArc(128, 35 + (flashTimer * 2), 4 - (flashFrame / 4), 4 + (flashFrame / 2), 0, 360);
            drawBottomPanel(graphics);
            flashFrame++;
            flashTimer += 3;
            // The first run restarts from 0 with secondFlashDone set; the second is clamped to 75,
            // which the final increment makes 76.
            if (flashTimer >= 75) {
                if (secondFlashDone) {
                    flashTimer = 75;
                } else {
                    flashTimer = 0;
                    flashFrame = 0;
                    secondFlashDone = true;
                    pause(3000);
                }
            }
        } else if (flashTimer == 75) {
            drawBottomPanel(graphics);
            pause(50);
        } else if (flashTimer < 150) {
            drawImageAt(graphics, sprites[77], 0, flashTimer - 150);
            pause(50);
        } else if (flashTimer == 150) {
            previousScreen = currentScreen;
            currentScreen = 10;
        } else if (flashTimer == 151) {
            // 151: music id 11 starts and the script moves to its next line.
            previousSound = -1;
            soundPlayer.stop();
            currentSound = 11;
            if (!soundOff) {
                playCueSound();
                soundPlayer.startTrack();
                soundPlayer.setDelay(300);
            }
            lineCursor++;
            charCursor = 0;
        } else if (flashTimer < 250) {
            drawImageAt(graphics, sprites[78], 0, 0);
        } else if (flashTimer == 250) {
            previousScreen = currentScreen;
            currentScreen = 10;
        } else if (flashTimer == 251) {
            previousSound = -1;
            soundPlayer.stop();
            currentSound = 22;
            if (!soundOff) {
                playCueSound();
                soundPlayer.startTrack();
                soundPlayer.setDelay(200);
            }
            lineCursor++;
            charCursor = 0;
        } else if (flashTimer < 350) {
            graphics.setColor(bgColor);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawImageAt(graphics, sprites[79], 0, 350 - flashTimer);
            drawBottomPanel(graphics);
            // White flashes over the scene on frames 252 to 253 and 280 to 283; 251 itself is
            // taken by the music step.
            if ((flashTimer >= 251 && flashTimer <= 253) || (flashTimer >= 280 && flashTimer <= 283)) {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, screenWidth, 150);
            }
        } else if (flashTimer < 450) {
            // 350 to 449 holds sprites[79], flashing at 420 to 423.
            drawImageAt(graphics, sprites[79], 0, 0);
            if (flashTimer >= 420 && flashTimer <= 423) {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, screenWidth, 150);
            }
        } else if (flashTimer == 450) {
            previousScreen = currentScreen;
            currentScreen = 10;
        } else if (flashTimer < 455) {
            drawImageAt(graphics, sprites[80], 0, 0);
            if (flashTimer >= 451 && flashTimer <= 453) {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, screenWidth, 150);
            }
        } else {
            // At exactly 455 another text page is shown; beyond it the opening ends with the same
            // reset as the skip key, starting message 10 with gameStarted set.
            if (flashTimer != 455) {
                flashTimer = 0;
                lineCursor = 0;
                charCursor = 0;
                secondFlashDone = false;
                flashFrame = 0;
                leftPortrait = 0;
                currentPortrait = null;
                gameStarted = true;
                waitTimer = 10;
                loadedBlock = -1;
                currentSound = -1;
                previousSound = -1;
                soundPlayer.stop();
            }
            previousScreen = currentScreen;
            currentScreen = 10;
        }
        flashTimer++;
    }

    /**
     * Plays one step of the current message: advances charCursor (or moves to the next line), then
     * interprets lines[lineCursor] by its first character, "%" for commands, "@" for scene
     * commands and tab for typed text. Many commands only set fields or switch currentScreen; the
     * next frame's dispatch in playMessage then runs the chosen screen.
     */
    private void updateDialogue(Graphics graphics, String[] lines) {
        if (needsRedraw) {
            needsRedraw = false;
            drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, 0, 0);
        }
        if (!gameStarted) {
            skipTyping = false;
        }
        if (resumed) {
            resumed = false;
            if (gameStarted) {
                drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, 0, 0);
                charCursor = 0;
            }
        }
        // Out of penalties: switch once to message 19999, which playMessage reads from block
        // currentBlockIndex; the value is at least 9999, so this does not fire again.
        if (penaltyCount <= 0 && waitTimer != 0 && waitTimer < 9999) {
            speakerLineStart = 0;
            waitTimer = 19999;
            lineCursor = 0;
            charCursor = 0;
            playMessage(graphics, 19999);
        }
        // 9999 is the wrong-answer message set by drawObjectionResult; once it has run past its
        // last line, the interrupted message is restarted from its beginning.
        if (waitTimer == 9999 && lineCursor >= lines.length) {
            waitTimer = savedWait;
            lineCursor = 0;
            charCursor = 0;
        }
        // charCursor counts from 1 up to length - 1: the call that finds it at length - 1 moves to
        // the next line at 1, and the text branch types only indices below length - 1, so index 0
        // (the prefix) and the last character are never typed.
        if (charCursor >= lines[lineCursor].length() - 1) {
            charCursor = 1;
            lineCursor++;
            charInWord = 0;
        } else {
            charCursor++;
        }
        // At the start of a line the text panel is cleared unless the last tag was n, w or B,
        // which keep the page on screen.
        if (charCursor == 1 && (currentTag == null || (!currentTag.equals("n") && !currentTag.equals("w") && !currentTag.equals("B")))) {
            drawBottomPanel(graphics);
            lineX = 0;
            lineY = 0;
            bannerKind = 0;
        }
        if (clearBeforeText) {
            drawBottomPanel(graphics);
            lineX = 0;
            lineY = 0;
            bannerKind = 0;
        }
        clearBeforeText = false;
        if (lineCursor < lines.length) {
            if (lines[lineCursor].length() > 1) {
                tagPrefix = lines[lineCursor].substring(0, 1);
                // Command lines carry a letter at index 1 and a number in parentheses from index
                // 3: for "%c(2)" parseStart is 3, parseEnd is the ")" at 4, giving 2. A line
                // containing "Del" is handled first whatever its letter.
                if (tagPrefix.equals("%")) {
                    currentTag = lines[lineCursor].substring(1, 2);
                    if (lines[lineCursor].indexOf("Del") != -1) {
                        // sprites[49] covers the lowest remaining penalty icon: y = (penaltyCount
                        // - 1) * 16 + labelHeight + 2, matching drawScene's loop, before the count
                        // drops.
                        drawImageAt(graphics, sprites[49], screenWidth - 22, penaltyCount * 16 + labelHeight + 2 - 16);
                        penaltyCount--;
                        charCursor += 2;
                    } else if (currentTag.equals("c")) {
                        parseStart = 3;
                        parseEnd = lines[lineCursor].indexOf(")", 1);
                        textColorIndex = Integer.parseInt(lines[lineCursor].substring(parseStart, parseEnd));
                        graphics.setColor(textColors[textColorIndex]);
                    } else if (currentTag.equals("s")) {
                        parseStart = 3;
                        parseEnd = lines[lineCursor].indexOf(")", 1);
                        textSpeed = Integer.parseInt(lines[lineCursor].substring(parseStart, parseEnd));
                    } else if (currentTag.equals("w")) {
                        parseStart = 3;
                        parseEnd = lines[lineCursor].indexOf(")", 1);
                        // Right after @HK the first %w starts the verdict animation and turns off
                        // typing delays until drawVerdict ends.
                        if (verdictPending) {
                            verdictPending = false;
                            animCounter = 0;
                            previousScreen = currentScreen;
                            currentScreen = 150;
                            typingDelayOn = false;
                        } else if (typingDelayOn && previousScreen != 150) {
                            int waitTime = Integer.parseInt(lines[lineCursor].substring(parseStart, parseEnd));
                            if (!skipTyping) {
                                pause(waitTime * 50 / 2);
                            }
                        }
                    } else if (currentTag.equals("f")) {
                        charCursor++;
                        previousScreen = currentScreen;
                        currentScreen = 180;
                        drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, 0, 0);
                    } else if (lines[lineCursor].indexOf("IG") != -1) {
                        parseStart = 4;
                        parseEnd = lines[lineCursor].indexOf(")", 1);
                        animCounter = 0;
                        shoutKind = 0;
                        previousScreen = currentScreen;
                        currentScreen = 130;
                    } else if (lines[lineCursor].indexOf("Ss") != -1) {
                        parseStart = 4;
                        parseEnd = lines[lineCursor].indexOf(")", 1);
                        testimonyMode = Integer.parseInt(lines[lineCursor].substring(parseStart, parseEnd));
                        // Testimony mode 1 shows banner texts[40] at once.
                        if (testimonyMode == 1) {
                            bannerKind = 1;
                            drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, 0, 0);
                        }
                    } else if (lines[lineCursor].indexOf("Sj") != -1) {
                        bannerKind = 2;
                        drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, 0, 0);
                    } else if (currentTag.equals("P")) {
                        parseStart = 3;
                        parseEnd = lines[lineCursor].indexOf(")", 1);
                        waitTimer = Integer.parseInt(lines[lineCursor].substring(parseStart, parseEnd));
                        lineCursor = 0;
                        charCursor = 0;
                    } else if (currentTag.equals("l")) {
                        parseStart = 3;
                        parseEnd = lines[lineCursor].indexOf(")", 1);
                        leftChoiceTarget = Integer.parseInt(lines[lineCursor].substring(parseStart, parseEnd));
                        parseStart = lines[lineCursor].indexOf("(", parseEnd);
                        parseEnd = lines[lineCursor].indexOf(")", parseStart);
                        rightChoiceTarget = Integer.parseInt(lines[lineCursor].substring(parseStart + 1, parseEnd));
                    } else if (currentTag.equals("t")) {
                        parseStart = 3;
                        parseEnd = lines[lineCursor].indexOf(")", 1);
                        hintCount = Integer.parseInt(lines[lineCursor].substring(parseStart, parseEnd));
                    } else if (currentTag.equals("i")) {
                        parseStart = 3;
                        parseEnd = lines[lineCursor].indexOf(")", 1);
                        correctItem = Integer.parseInt(lines[lineCursor].substring(parseStart, parseEnd));
                        parseStart = lines[lineCursor].indexOf("(", parseEnd);
                        parseEnd = lines[lineCursor].indexOf(")", parseStart);
                        correctItemTarget = Integer.parseInt(lines[lineCursor].substring(parseStart + 1, parseEnd));
                        charCursor = parseEnd;
                    } else if (currentTag.equals("M")) {
                        parseStart = 3;
                        parseEnd = lines[lineCursor].indexOf(")", 1);
                        correctItem = Integer.parseInt(lines[lineCursor].substring(parseStart, parseEnd));
                        parseStart = lines[lineCursor].indexOf("(", parseEnd);
                        parseEnd = lines[lineCursor].indexOf(")", parseStart);
                        correctItemTarget = Integer.parseInt(lines[lineCursor].substring(parseStart + 1, parseEnd));
                    } else if (currentTag.equals("B")) {
                        parseStart = 3;
                        parseEnd = lines[lineCursor].indexOf(")", 1);
                        previousSound = currentSound;
                        currentSound = Integer.parseInt(lines[lineCursor].substring(parseStart, parseEnd));
                        if (previousSound != currentSound && !soundOff) {
                            playCueSound();
                            soundPlayer.startTrack();
                        }
                    } else if (currentTag.equals("k")) {
                        currentSound = -1;
                        soundPlayer.stop();
                    }
                } else if (tagPrefix.equals("@")) {
                    // CH sets the place id that drawPlaceSprites splits into tens and units.
                    if (lines[lineCursor].indexOf("CH") != -1) {
                        parseStart = 4;
                        parseEnd = lines[lineCursor].indexOf(")", 1);
                        rightPortrait = Integer.parseInt(lines[lineCursor].substring(parseStart, parseEnd));
                        drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, 0, 0);
                    } else if (lines[lineCursor].indexOf("DI") != -1) {
                        parseStart = 4;
                        parseEnd = lines[lineCursor].indexOf(")", 1);
                        selectedItem = Integer.parseInt(lines[lineCursor].substring(parseStart, parseEnd));
                        drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, 0, 0);
                    } else if (lines[lineCursor].indexOf("IT") != -1) {
                        parseStart = 4;
                        parseEnd = lines[lineCursor].indexOf(")", 1);
                        int itemIndex = Integer.parseInt(lines[lineCursor].substring(parseStart, parseEnd));
                        graphics.setColor(145, 50, 20);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        drawImageAt(graphics, sprites[38 + itemIndex], (screenWidth - 64) / 2, 11);
                        blockLength = blockLengthOf(currentBlockIndex);
                        rawBlock = new String(textBlocks[currentBlockIndex], 0, blockLength);
                        blockParts = splitString(rawBlock, "&");
                        blockLines = splitString(blockParts[itemIndex], "\n");
                        for (int i = 1; i < blockLines.length - 1; i++) {
                            currentText = blockLines[i];
                            int titleY = 75 + font.getHeight();
                            if (i == 1) {
                                graphics.setColor(255, 255, 0);
                                drawTextAt(graphics, currentText, (screenWidth - font.stringWidth(currentText)) / 2, titleY);
                            } else {
                                graphics.setColor(255, 255, 255);
                                int bodyY = titleY + font.getHeight();
                                wrappedLines = wrapText(currentText, screenWidth - 5);
                                for (int j = 0; j < wrappedLines.length; j++) {
                                    drawTextAt(graphics, wrappedLines[j], (screenWidth - font.stringWidth(wrappedLines[j])) / 2,
                                            bodyY + 1 + j * (font.getHeight() + 1));
                                }
                            }
                        }
                        if (currentScreen != 90 && !panelForcedPrev) {
                            currentScreen = 90;
                        }
                        savedChar = charCursor;
                    } else if (lines[lineCursor].indexOf("DO") != -1) {
                        selectedItem = 0;
                    } else if (lines[lineCursor].indexOf("DR") != -1) {
                        previousScreen = currentScreen;
                        currentScreen = 160;
                        animCounter = 0;
                    } else if (lines[lineCursor].indexOf("UK") != -1) {
                        if (leftPortrait != 9999) {
                            leftPortrait = 9999;
                            currentPortrait = sprites[1];
                        }
                    } else if (lines[lineCursor].indexOf("HP") != -1) {
                        parseStart = 4;
                        parseEnd = lines[lineCursor].indexOf(")", 1);
                        hpFlag = Integer.parseInt(lines[lineCursor].substring(parseStart, parseEnd));
                        if (hpFlag == 0) {
                            hpVisible = true;
                        } else {
                            hpVisible = false;
                        }
                    } else if (lines[lineCursor].indexOf("HK") != -1) {
                        parseStart = 4;
                        parseEnd = lines[lineCursor].indexOf(")", 1);
                        hpValue = Integer.parseInt(lines[lineCursor].substring(parseStart, parseEnd));
                        verdictPending = true;
                    } else if (lines[lineCursor].indexOf("S") != -1) {
                        choiceList = new String[lines.length - lineCursor - 1];
                        int j = 0;
                        for (int i = lineCursor + 1; j < choiceList.length; i++) {
                            choiceList[j] = lines[i];
                            j++;
                        }
                    } else if (lines[lineCursor].indexOf("T") != -1) {
                        if (!vibrationOff) {
                            try {
                                Display.getDisplay(midlet).vibrate(300);
                            } catch (Exception e) {
                            }
                        }
                        animCounter = 0;
                        previousScreen = currentScreen;
                        currentScreen = 170;
                    } else if (lines[lineCursor].indexOf("H") != -1) {
                        parseStart = 3;
                        parseEnd = lines[lineCursor].indexOf(")", 1);
                        currentPortrait = null;
                        leftPortrait = Integer.parseInt(lines[lineCursor].substring(parseStart, parseEnd));
                        if (leftPortrait != 0) {
                            // During the opening (screen 190) portrait n is sprites[76 + n],
                            // elsewhere sprites[1 + n]; @H(3) picks sprites[4] in play.
                            if (currentScreen == 190) {
                                do {
                                    currentPortrait = sprites[77 + leftPortrait - 1];
                                } while (currentPortrait == null);
                            } else {
                                do {
                                    currentPortrait = sprites[2 + leftPortrait - 1];
                                } while (currentPortrait == null);
                            }
                        }
                    } else if (lines[lineCursor].indexOf("N") != -1) {
                        parseStart = 3;
                        parseEnd = lines[lineCursor].indexOf(")", 1);
                        centerPortrait = Integer.parseInt(lines[lineCursor].substring(parseStart, parseEnd));
                        drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, 0, 0);
                    } else if (lines[lineCursor].indexOf("K") != -1) {
                        previousSound = -1;
                        soundPlayer.stop();
                        if (!vibrationOff) {
                            try {
                                Display.getDisplay(midlet).vibrate(300);
                            } catch (Exception e) {
                            }
                        }
                        previousScreen = currentScreen;
                        currentScreen = 120;
                        animCounter = 0;
                        if (!soundOff) {
                            soundPlayer.playEffect("hammer");
                        }
                    } else if (lines[lineCursor].indexOf("I") != -1) {
                        parseStart = 3;
                        parseEnd = lines[lineCursor].indexOf(")", 1);
                        selectedItem = Integer.parseInt(lines[lineCursor].substring(parseStart, parseEnd));
                        evidenceCollected[selectedItem] = 1;
                        selectedItem = 0;
                    }
                } else if (tagPrefix.equals("\t")) {
                    // At the top of a page, remember the line where the page began.
                    if (lineY == 0) {
                        speakerLineStart = lineCursor;
                    }
                    // First text after an objection result restarts the music it held back.
                    if (pendingSound != -1) {
                        pendingSound = -1;
                        if (!soundOff) {
                            playCueSound();
                            soundPlayer.startTrack();
                        }
                    }
                    graphics.setColor(textColors[textColorIndex]);
                    if (redrawText) {
                        lineX = 0;
                        redrawText = false;
                    }
                    // Only indices below length - 1 are typed; the last character of a text line
                    // is left out.
                    if (charCursor < lines[lineCursor].length() - 1) {
                        currentText = lines[lineCursor].substring(charCursor, charCursor + 1);
                        if (!currentText.equals("%")) {
                            // Fast-forward batch size is taken from the index of the next "%", or
                            // one less than the nearer of "%" and "@", capped at 15; the loop
                            // below also stops at a "%". From charCursor 5 with "%" at 9, up to 4
                            // characters are typed this call.
                            if (skipTyping) {
                                autoAdvance = false;
                                int nextTag = lines[lineCursor].indexOf("%", charCursor);
                                int nextVoice = lines[lineCursor].indexOf("@", charCursor);
                                if (nextTag >= 0) {
                                    charsPerTick = nextTag;
                                    if (nextVoice >= 0) {
                                        charsPerTick = (nextTag < nextVoice ? nextTag : nextVoice) - 1;
                                    }
                                }
                                if (charsPerTick > maxCharsPerTick) {
                                    charsPerTick = maxCharsPerTick;
                                }
                            } else {
                                autoAdvance = true;
                                charsPerTick = 1;
                            }
                            // Each pass types one character and moves charCursor on; the decrement
                            // after the loop undoes the last move because the next call adds one
                            // first.
                            for (int i = 0; i < charsPerTick; i++) {
                                currentText = lines[lineCursor].substring(charCursor, charCursor + 1);
                                if (currentText.equals("%")) {
                                    break;
                                }
                                char[] chars = lines[lineCursor].toCharArray();
                                int wordWidth = 0;
                                // Measures the word ahead so it can move to the next line whole
                                for (int j = charCursor; atWordStart; j++) {
                                    if (chars[j] != ' ') {
                                        wordWidth += font.stringWidth(new StringBuffer().append(chars[j]).append("").toString());
                                        charCount++;
                                        if (chars[j + 1] == '%') {
                                            atWordStart = false;
                                        }
                                    } else {
                                        atWordStart = false;
                                    }
                                }
                                // A space ends the word: the next character starts a new
                                // look-ahead.
                                if (currentText.equals(" ")) {
                                    atWordStart = true;
                                    charCount = 0;
                                    charInWord++;
                                    lineX += font.stringWidth(currentText);
                                } else if (lineX + wordWidth < screenWidth - 20) {
                                    charInWord++;
                                    drawTextAt(graphics, currentText, lineX + 4, lineY + 150 + 1 + font.getHeight());
                                    lineX += font.stringWidth(currentText);
                                    charCount--;
                                    // Typing delay: pause(textSpeed * 2), 30 ms at speed 45.
                                    if (!skipTyping && typingDelayOn) {
                                        pause(textSpeed * 2);
                                    }
                                } else {
                                    lineX = 0;
                                    if (lineY + 150 + 1 + font.getHeight() * 2 > screenHeight - 10 - font.getHeight() - 2) {
                                        drawImageAt(graphics, sprites[69], screenWidth / 2 - 5, screenHeight - 10 - 4);
                                        if (currentScreen != 70) {
                                            currentScreen = 70;
                                        }
                                        savedChar = charCursor;
                                        charInWord = 0;
                                        clearBeforeText = true;
                                        lineY = 0;
                                        skipTyping = false;
                                        redrawText = true;
                                        break;
                                    }
                                    lineY += font.getHeight();
                                    charInWord++;
                                    if (!clearBeforeText) {
                                        drawTextAt(graphics, currentText, lineX + 4, lineY + 150 + 1 + font.getHeight());
                                    }
                                    lineX += font.stringWidth(currentText);
                                    charCount--;
                                    if (!skipTyping && typingDelayOn) {
                                        pause(textSpeed * 2);
                                    }
                                }
                                charCursor++;
                            }
                            // Leaves charCursor on the last typed character for the increment at
                            // the start of the next call.
                            charCursor--;
                        } else {
                            currentTag = lines[lineCursor].substring(charCursor + 1, charCursor + 2);
                            if (currentTag.equals("s")) {
                                parseStart = charCursor + 3;
                                charCursor = lines[lineCursor].indexOf(")", charCursor);
                                textSpeed = Integer.parseInt(lines[lineCursor].substring(parseStart, charCursor));
                            } else if (currentTag.equals("c")) {
                                parseStart = charCursor + 3;
                                charCursor = lines[lineCursor].indexOf(")", charCursor);
                                textColorIndex = Integer.parseInt(lines[lineCursor].substring(parseStart, charCursor));
                                graphics.setColor(textColors[textColorIndex]);
                            } else if (currentTag.equals("w")) {
                                parseStart = charCursor + 3;
                                charCursor = lines[lineCursor].indexOf(")", charCursor);
                                if (verdictPending) {
                                    verdictPending = false;
                                    animCounter = 0;
                                    previousScreen = currentScreen;
                                    currentScreen = 150;
                                    typingDelayOn = false;
                                } else if (typingDelayOn && previousScreen != 150) {
                                    int waitTime = Integer.parseInt(lines[lineCursor].substring(parseStart, charCursor));
                                    if (!skipTyping) {
                                        pause(waitTime * 50 / 2);
                                    }
                                }
                            } else if (currentTag.equals("S")) {
                                if (!skipTyping) {
                                    pause(typingDelayOn ? textSpeed * 2 : 200);
                                }
                                lineY = -1;
                                bodyStartIndex = lineCursor + 1;
                                charCursor++;
                            } else if (currentTag.equals("f")) {
                                charCursor++;
                                previousScreen = currentScreen;
                                currentScreen = 180;
                                drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, 0, 0);
                            } else if (currentTag.equals("n")) {
                                redrawText = false;
                                charCursor += 2;
                            } else if (currentTag.equals("x")) {
                                flipped = !flipped;
                                charCursor++;
                            } else if (currentTag.equals("p") || currentTag.equals("y") || currentTag.equals("m") || currentTag.equals("l")) {
                                lineY = 0;
                                charCursor++;
                                if (currentTag.equals("l")) {
                                    if (typingDelayOn) {
                                        graphics.setColor(0, 0, 0);
                                    } else {
                                        graphics.setColor(255, 0, 0);
                                    }
                                    // Choice arrows appear only for %l targets above 0.
                                    if (leftChoiceTarget > 0) {
                                        drawImageAt(graphics, sprites[75], 2, screenHeight - 2 - 10 - font.getHeight());
                                    }
                                    if (rightChoiceTarget > 0) {
                                        drawImageAt(graphics, sprites[76], screenWidth - 2 - 10, screenHeight - 2 - 10 - font.getHeight());
                                    }
                                    if (currentScreen != 30 && !listRedirectPending) {
                                        currentScreen = 30;
                                    }
                                    listRedirectPending = false;
                                    savedChar = charCursor;
                                    skipTyping = false;
                                } else {
                                    if (typingDelayOn) {
                                        graphics.setColor(255, 255, 255);
                                    } else {
                                        graphics.setColor(255, 0, 0);
                                    }
                                    // The continue arrow appears only after the opening.
                                    if (gameStarted) {
                                        drawImageAt(graphics, sprites[69], screenWidth / 2 - 5, screenHeight - 10 - 2);
                                    }
                                    if (currentScreen != 50 && !panelForcedNext) {
                                        currentScreen = 50;
                                    }
                                    panelForcedNext = false;
                                    savedChar = charCursor;
                                    skipTyping = false;
                                    redrawText = true;
                                    if (!gameStarted) {
                                        previousScreen = currentScreen;
                                        currentScreen = 190;
                                    }
                                }
                                // If fire is already held at a page end: y opens the choice list
                                // 20, m opens the present screen 40 on the 5-to-10 page with item
                                // 5 highlighted.
                                if ((keyState & 0x200100) != 0) {
                                    if (currentTag.equals("y")) {
                                        if (previousScreen != 20) {
                                            previousScreen = currentScreen;
                                            currentScreen = 20;
                                        }
                                        savedChar = charCursor;
                                        if (screenState == 1) {
                                            previousSound = -1;
                                            soundPlayer.stop();
                                            selectedItem = 0;
                                            screenState = 1;
                                            return;
                                        }
                                        drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, 0, 0);
                                    } else if (currentTag.equals("m")) {
                                        evidenceMode = true;
                                        recordHeaderVisible = false;
                                        previousScreen = currentScreen;
                                        currentScreen = 40;
                                        savedChar = charCursor;
                                        savedLine = lineCursor;
                                        panelOpen = false;
                                        evidenceCursor = 5;
                                        rangeStart = 5;
                                        rangeEnd = 10;
                                        alternateEvidence = false;
                                        highlightIndex = 5;
                                    }
                                }
                            } else {
                                // Any other inline command skips only its letter.
                                charCursor++;
                            }
                        }
                    }
                }
            }
            charInWord = 0;
        }
        // transitionFlag 1 forces the flash screen on every call until drawFlash clears it.
        if (transitionFlag == 1) {
            previousScreen = currentScreen;
            currentScreen = 180;
        }
        // After returning from the present, record, item or shake screens, the upper scene is
        // redrawn each frame while previousScreen still names one of them.
        if (previousScreen == 40 || previousScreen == 80 || previousScreen == 90 || previousScreen == 170) {
            drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, 0, 0);
        }
    }

    /**
     * Draws either an evidence page, when highlightIndex is 0 or more, or the normal scene:
     * portrait, place sprites, hint labels, shown item, speaker name box, penalty icons, banners
     * and testimony title. offset shifts the scene sideways for shakes; clearFlag 0 also paints
     * 3-pixel strips just outside both edges of the top 150 rows with bgColor.
     */
    private void drawScene(Graphics graphics, int left, int right, int center, int offset, int clearFlag) {
        int visibleLines = 0;
        // As RGB, 61695 is 0x00F0FF and 10526880 is 0xA0A0A0.
        int highlightColor = 61695;
        int dimColor = 10526880;
        if (highlightIndex >= 0) {
            // Evidence entries come from block currentBlockIndex split on "&" and are indexed
            // directly by highlightIndex, 0 to 9.
            int len = blockLengthOf(currentBlockIndex);
            String blockString = new String(textBlocks[currentBlockIndex], 0, len);
            String[] entries = splitString(blockString, "&");
            graphics.setColor(145, 50, 20);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0, 0, 0);
            int y = 10 + font.getHeight() + 27;
            // The present screen always works on the item row.
            if (currentScreen == 40) {
                listMode = false;
            }
            // listMode picks which arrow pair marks the active row: sprites 73 and 74 on the item
            // row when the list header is active, sprites 71 and 72 with a bar when the item row
            // is.
            if (listMode) {
                drawImageAt(graphics, sprites[73], arrowX, y);
                drawImageAt(graphics, sprites[74], screenWidth - arrowX - 10, y);
            } else {
                graphics.setColor(117, 44, 21);
                graphics.fillRect(0, y - 3, screenWidth, 16);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(0, y - 3, screenWidth, y - 3);
                graphics.drawLine(0, y - 3 + 10 + 6, screenWidth, y - 3 + 10 + 6);
                drawImageAt(graphics, sprites[71], arrowX, y);
                drawImageAt(graphics, sprites[72], screenWidth - arrowX - 10, y);
            }
            // The list header row with texts[34] or texts[35] appears in the record view but not
            // on the present screen.
            if (recordHeaderVisible && currentScreen != 40) {
                if (listMode) {
                    graphics.setColor(117, 44, 21);
                    graphics.fillRect(0, 2, screenWidth, 16);
                    graphics.setColor(255, 255, 255);
                    graphics.drawLine(0, 1, screenWidth, 1);
                    graphics.drawLine(0, 20, screenWidth, 20);
                    drawImageAt(graphics, sprites[71], 5, 5);
                    drawImageAt(graphics, sprites[72], screenWidth - 5 - 10, 5);
                } else {
                    drawImageAt(graphics, sprites[73], 5, 5);
                    drawImageAt(graphics, sprites[74], screenWidth - 5 - 10, 5);
                    graphics.setColor(dimColor);
                }
                String modeText;
                if (!alternateEvidence) {
                    modeText = texts[34];
                } else {
                    modeText = texts[35];
                }
                drawTextAt(graphics, modeText, (screenWidth - font.stringWidth(modeText)) / 2, font.getHeight() + 1);
            } else {
                graphics.setColor(highlightColor);
            }
            drawImageAt(graphics, sprites[38 + highlightIndex], portraitX, 10 + font.getHeight());
            String[] textLines = splitString(entries[highlightIndex], "\n");
            int textY = y + (37 + font.getHeight() + 2);
            for (int i = 1; i < textLines.length - 1; i++) {
                String line = textLines[i];
                if (i == 1) {
                    graphics.setColor(255, 255, 0);
                    wrappedLines = wrapText(line, screenWidth - 2);
                    for (int j = 0; j <= wrappedLines.length - 1; j++) {
                        drawTextAt(graphics, wrappedLines[j], (screenWidth - font.stringWidth(wrappedLines[j])) / 2 + 1,
                                textY + 1 + j * (font.getHeight() + 1));
                    }
                    textY += font.getHeight() * (wrappedLines.length - 1);
                } else {
                    graphics.setColor(255, 255, 255);
                    wrappedLines = wrapText(line, screenWidth - 8);
                    // Body rows are drawn from scrollStart while they fit above the bottom; a row
                    // that does not fit sets lineWrapped and scrolledToEnd so the 0x200 key in
                    // updateEvidenceInput can page on.
                    if (!lineWrapped) {
                        scrollStart = scrollNext;
                        scrollCount = 0;
                    }
                    while (scrollStart <= wrappedLines.length - 1) {
                        if (textY + 1 + font.getHeight() + visibleLines * (font.getHeight() + 1) < screenHeight - 1) {
                            drawTextAt(graphics, wrappedLines[scrollStart], (screenWidth - font.stringWidth(wrappedLines[scrollStart])) / 2 + 1,
                                    textY + 1 + font.getHeight() + visibleLines * (font.getHeight() + 1));
                            scrollCount++;
                            scrolledToEnd = false;
                        } else {
                            lineWrapped = true;
                            scrolledToEnd = true;
                        }
                        visibleLines++;
                        scrollStart++;
                    }
                }
                visibleLines = 0;
            }
        } else {
            // Scene mode clears the top 150 rows to black; a left portrait, if any, is drawn
            // centered on a 240-pixel layout.
            if (left > 0) {
                if (left == 9999) {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, screenWidth, 150);
                    drawImageAt(graphics, currentPortrait, (screenWidth - 240) / 2 + offset + 20, 0);
                } else {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, screenWidth, 150);
                    drawImageAt(graphics, currentPortrait, (screenWidth - 240) / 2 + offset, 0);
                }
            } else {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, screenWidth, 150);
            }
            drawPlaceSprites(graphics, right, offset);
            // With a hint active, "1" plus texts[36] and "3" plus texts[37] label the top corners;
            // they match the KEY_NUM1 shout and KEY_NUM3 present keys of updateStatementInput.
            // texts[39] and the penalty icons are shown too.
            if (hintCount > 0) {
                String leftLabel = new StringBuffer().append("1 ").append(texts[36]).toString();
                labelWidth = font.stringWidth(leftLabel) + 4;
                graphics.setColor(0, 0, 128);
                graphics.fillRect(0, 0, labelWidth, labelHeight);
                graphics.setColor(255, 255, 255);
                graphics.drawRect(0, 0, labelWidth, labelHeight);
                graphics.drawLine(0 + font.stringWidth("1") + 4, 0, 0 + font.stringWidth("1") + 4, labelHeight);
                drawTextAt(graphics, leftLabel, 0 + (labelWidth - font.stringWidth(leftLabel)) / 2,
                        0 + (labelHeight - font.getHeight()) / 2 + font.getHeight());
                String rightLabel = new StringBuffer().append("3 ").append(texts[37]).toString();
                labelWidth = font.stringWidth(rightLabel) + 4;
                graphics.setColor(0, 0, 128);
                graphics.fillRect(screenWidth - labelWidth, 0, labelWidth, labelHeight);
                graphics.setColor(255, 255, 255);
                graphics.drawRect(screenWidth - labelWidth - 1, 0, labelWidth, labelHeight);
                graphics.drawLine(screenWidth - labelWidth + font.stringWidth("3") + 4, 0, screenWidth - labelWidth + font.stringWidth("3") + 4, labelHeight);
                drawTextAt(graphics, rightLabel, screenWidth - labelWidth + (labelWidth - font.stringWidth(rightLabel)) / 2,
                        (labelHeight - font.getHeight()) / 2 + font.getHeight());
                String penaltyText = texts[39];
                graphics.setColor(255, 0, 0);
                for (int d = 0; d < 8; d += 2) {
                    drawTextAt(graphics, penaltyText, screenWidth - font.stringWidth(penaltyText) - 2 + shakeOffsets[d], 148 + shakeOffsets[d + 1]);
                }
                graphics.setColor(255, 255, 255);
                drawTextAt(graphics, penaltyText, screenWidth - font.stringWidth(penaltyText) - 2, 148);
                for (int k = 0; k < penaltyCount; k++) {
                    drawImageAt(graphics, sprites[48], screenWidth - 22, k * 16 + labelHeight + 2);
                }
            }
            // The shown item's column depends on the left portrait: 80 units for 2, 10 for 0, 1,
            // 4, 5 and 6, else 45; e.g. portrait 3 on a 240-pixel screen gives x 90.
            if (selectedItem > 0) {
                int column;
                if (left == 2) {
                    column = 80;
                } else if (left != 1 && left != 4 && left != 5 && left != 0 && left != 6) {
                    column = 45;
                } else {
                    column = 10;
                }
                evidenceX = column * cellSize + screenOffsetX;
                drawImageAt(graphics, sprites[38 + selectedItem], evidenceX, 20);
            }
            // Center ids 1, 3, 4, 9, 11, 12, 24, 28 and 29 map to name slots 0 to 8; any other
            // nonzero id shows slot 0.
            if (center != 0) {
                speakerSlot = 0;
                switch (center) {
                case 1:
                    speakerSlot = 0;
                    break;
                case 3:
                    speakerSlot = 1;
                    break;
                case 4:
                    speakerSlot = 2;
                    break;
                case 9:
                    speakerSlot = 3;
                    break;
                case 11:
                    speakerSlot = 4;
                    break;
                case 12:
                    speakerSlot = 5;
                    break;
                case 24:
                    speakerSlot = 6;
                    break;
                case 28:
                    speakerSlot = 7;
                    break;
                case 29:
                    speakerSlot = 8;
                    break;
                default:
                    break;
                }
                nameBoxWidth = font.stringWidth(speakerNames[speakerSlot]) + 4;
                graphics.setColor(0, 0, 128);
                graphics.fillRect(nameBoxX, nameBoxY, nameBoxWidth + 1, nameBoxHeight);
                graphics.setColor(255, 255, 255);
                graphics.drawRect(nameBoxX, nameBoxY, nameBoxWidth + 1, nameBoxHeight);
                drawTextAt(graphics, speakerNames[speakerSlot], nameBoxX + (nameBoxWidth - font.stringWidth(speakerNames[speakerSlot])) / 2 + 1,
                        nameBoxY + (nameBoxHeight - font.getHeight()) / 2 + font.getHeight());
            }
            if (hpVisible) {
                for (int k = 0; k < penaltyCount; k++) {
                    drawImageAt(graphics, sprites[48], screenWidth - 22, k * 16 + labelHeight + 2);
                }
            }
            // Banners are outlined with shakeOffsets, then drawn in color with a 3-pixel colored
            // line and a 1-pixel white line at a third of the screen height.
            if (bannerKind == 1) {
                graphics.setColor(255, 255, 255);
                for (int d = 0; d < 8; d += 2) {
                    drawTextAt(graphics, texts[40], (screenWidth - font.stringWidth(texts[40])) / 2 + shakeOffsets[d], screenHeight / 3 - 4 + shakeOffsets[d + 1]);
                }
                graphics.setColor(0, 0, 255);
                drawTextAt(graphics, texts[40], (screenWidth - font.stringWidth(texts[40])) / 2, screenHeight / 3 - 4);
                graphics.fillRect(0, screenHeight / 3 - 1, screenWidth, 3);
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, screenHeight / 3, screenWidth, 1);
            } else if (bannerKind == 2) {
                graphics.setColor(255, 255, 255);
                for (int d = 0; d < 8; d += 2) {
                    drawTextAt(graphics, texts[41], (screenWidth - font.stringWidth(texts[41])) / 2 + shakeOffsets[d], screenHeight / 3 - 4 + shakeOffsets[d + 1]);
                }
                graphics.setColor(255, 0, 0);
                drawTextAt(graphics, texts[41], (screenWidth - font.stringWidth(texts[41])) / 2, screenHeight / 3 - 4);
                graphics.fillRect(0, screenHeight / 3 - 1, screenWidth, 3);
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, screenHeight / 3, screenWidth, 1);
            }
            if (testimonyMode == 1 && bannerKind == 0) {
                String titleText = texts[38];
                graphics.setColor(0, 0, 255);
                for (int d = 0; d < 8; d += 2) {
                    drawTextAt(graphics, titleText, 1 + shakeOffsets[d], 1 + shakeOffsets[d + 1] + font.getHeight());
                }
                graphics.setColor(255, 255, 255);
                drawTextAt(graphics, titleText, 1, 1 + font.getHeight());
            }
        }
        if (clearFlag == 0) {
            fillColorRect(-3, 0, 3, 150);
            fillColorRect(screenWidth, 0, 3, 150);
        }
    }

    /**
     * Two frames of a white scene area, then back to the screen that requested it, with
     * previousScreen 180 and a full redraw.
     */
    private void drawFlash(Graphics graphics) {
        if (animCounter < 2) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, screenWidth, 150);
            animCounter++;
            return;
        }
        transitionFlag = 0;
        animCounter = 0;
        currentScreen = previousScreen;
        previousScreen = 180;
        drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, 0, 0);
        drawBottomPanel(graphics);
        redrawText = true;
    }

    /**
     * Eight frames of sprites[0] alternating 2 pixels left and right with vibration, then it
     * settles for pause(500) (about 167 ms), restarts the current music, clears all three
     * portraits and returns to the dialogue.
     */
    private void drawGavel(Graphics graphics) {
        if (animCounter < 8) {
            if (!vibrationOff) {
                try {
                    Display.getDisplay(midlet).vibrate(300);
                } catch (Exception e) {
                }
            }
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, 150);
            if (animCounter % 2 == 0) {
                drawImageAt(graphics, sprites[0], (screenWidth - 220) / 2 - 2, 0);
            } else {
                drawImageAt(graphics, sprites[0], (screenWidth - 220) / 2 + 2, 0);
            }
            pause(50);
            animCounter++;
            return;
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, 150);
        drawImageAt(graphics, sprites[0], (screenWidth - 220) / 2, 0);
        pause(500);
        if (!soundOff) {
            playCueSound();
            soundPlayer.startTrack();
        }
        rightPortrait = 0;
        leftPortrait = 0;
        centerPortrait = 0;
        animCounter = 0;
        previousScreen = currentScreen;
        currentScreen = 10;
        redrawText = true;
    }

    /**
     * Shout triggered either by an IG command line or by the 1 key on the statement screen. 12
     * frames shake the scene with the shout picture, then it settles; the effect sound plays only
     * on frame 0 while vibration repeats each frame.
     */
    private void drawObjectionPanel(Graphics graphics) {
        drawBottomPanel(graphics);
        // From an IG line the shout kind is read from the same line at index 4 and charCursor
        // moves to its ")"; from the statement screen updateStatementInput already set it to 0.
        if (previousScreen != 30) {
            parseStart = 4;
            parseEnd = messageLines[lineCursor].indexOf(")", 1);
            shoutKind = Integer.parseInt(messageLines[lineCursor].substring(parseStart, parseEnd));
            charCursor = parseEnd;
        }
        if (!soundOff && animCounter == 0) {
            if (shoutKind == 1) {
                soundPlayer.playEffect("objection02");
            } else {
                soundPlayer.playEffect("holdit");
            }
        }
        if (!vibrationOff) {
            try {
                Display.getDisplay(midlet).vibrate(300);
            } catch (Exception e) {
            }
        }
        if (shoutKind == 1) {
            shoutText = texts[63];
        } else {
            shoutText = texts[64];
        }
        graphics.setColor(255, 0, 0);
        for (int d = 0; d < 8; d += 2) {
            drawTextAt(graphics, shoutText, (screenWidth - font.stringWidth(shoutText)) / 2 + shakeOffsets[d], 150 + (screenHeight - 150) / 2 + shakeOffsets[d + 1]);
        }
        graphics.setColor(255, 255, 255);
        drawTextAt(graphics, shoutText, (screenWidth - font.stringWidth(shoutText)) / 2, 150 + (screenHeight - 150) / 2);
        if (animCounter < 12) {
            if (animCounter % 2 == 0) {
                drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, -2, 1);
            } else {
                drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, 2, 1);
            }
            if (shoutKind == 1) {
                drawImageAt(graphics, sprites[56], screenWidth - 4 - 144, 23);
            } else {
                drawImageAt(graphics, sprites[55], 4, 23);
            }
            pause(50);
            animCounter++;
            return;
        }
        drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, 0, 1);
        if (shoutKind == 1) {
            drawImageAt(graphics, sprites[56], screenWidth - 4 - 144, 23);
        } else {
            drawImageAt(graphics, sprites[55], 4, 23);
        }
        pause(500);
        animCounter = 0;
        shoutKind = 0;
        // A shout from the statement screen jumps to the message in hintCount and clears it.
        if (previousScreen == 30) {
            savedChar = charCursor;
            lineCursor = 0;
            charCursor = 0;
            waitTimer = hintCount;
            hintCount = 0;
        }
        previousScreen = currentScreen;
        currentScreen = 10;
        // previousScreen ends as 130 whichever way play arrived.
        previousScreen = 130;
        redrawText = true;
    }

    /**
     * Eight frames shaking the scene with texts[63] and sprites[56] at the left, then returns to
     * the dialogue without sound.
     */
    private void drawHoldItPanel(Graphics graphics) {
        drawBottomPanel(graphics);
        graphics.setColor(255, 0, 0);
        for (int d = 0; d < 8; d += 2) {
            drawTextAt(graphics, texts[63], (screenWidth - font.stringWidth(texts[63])) / 2 + shakeOffsets[d], 150 + (screenHeight - 150) / 2 + shakeOffsets[d + 1]);
        }
        graphics.setColor(255, 255, 255);
        drawTextAt(graphics, texts[63], (screenWidth - font.stringWidth(texts[63])) / 2, 150 + (screenHeight - 150) / 2);
        if (animCounter < 8) {
            if (animCounter % 2 == 0) {
                drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, -2, 1);
            } else {
                drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, 2, 1);
            }
            drawImageAt(graphics, sprites[56], 4, 23);
            animCounter++;
            return;
        }
        drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, 0, 1);
        drawImageAt(graphics, sprites[56], 4, 23);
        animCounter = 0;
        previousScreen = currentScreen;
        currentScreen = 10;
        redrawText = true;
    }

    /**
     * animCounter is raised before the test, so frames 1 and 3 shift by -3 and frames 2 and 4 by
     * +3; afterwards charCursor steps past the command.
     */
    private void drawShake(Graphics graphics) {
        if (animCounter < 4) {
            animCounter++;
            if (animCounter % 2 == 0) {
                drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, 3, 0);
                return;
            }
            drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, -3, 0);
            return;
        }
        previousScreen = currentScreen;
        currentScreen = 10;
        charCursor++;
        animCounter = 0;
        redrawText = true;
    }

    /**
     * 30 frames over the scene. With hpValue 0, texts[62] and sprites 57 to 59 drop 1 pixel per
     * frame from y 20; otherwise texts[61] and sprites 58 and 59 close in by 1 pixel per frame. On
     * a 240-pixel screen centerX is 129, so sprite 58 moves from x 15 and sprite 59 from 158.
     */
    private void drawVerdict(Graphics graphics) {
        int centerX = 9 + screenWidth / 2;
        if (animCounter < animationFrames) {
            drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, 0, 1);
            if (hpValue == 0) {
                graphics.setColor(0, 0, 255);
                for (int d = 0; d < 8; d += 2) {
                    drawTextAt(graphics, texts[62], (screenWidth - font.stringWidth(texts[62])) / 2 + shakeOffsets[d], 150 - nameBoxHeight + shakeOffsets[d + 1]);
                }
                graphics.setColor(255, 255, 255);
                drawTextAt(graphics, texts[62], (screenWidth - font.stringWidth(texts[62])) / 2, 150 - nameBoxHeight);
                drawImageAt(graphics, sprites[57], (screenWidth - 230) / 2 + 2, 20 + animCounter);
                drawImageAt(graphics, sprites[58], (screenWidth - 230) / 2 + 85, 20 + animCounter);
                drawImageAt(graphics, sprites[59], (screenWidth - 230) / 2 + 67 + 85 + 12, 20 + animCounter);
            } else {
                graphics.setColor(0, 0, 255);
                for (int d = 0; d < 8; d += 2) {
                    drawTextAt(graphics, texts[61], (screenWidth - font.stringWidth(texts[61])) / 2 + shakeOffsets[d], 150 - nameBoxHeight + shakeOffsets[d + 1]);
                }
                graphics.setColor(255, 255, 255);
                drawTextAt(graphics, texts[61], (screenWidth - font.stringWidth(texts[61])) / 2, 150 - nameBoxHeight);
                drawImageAt(graphics, sprites[58], centerX - 85 - 29 + animCounter, 50);
                drawImageAt(graphics, sprites[59], centerX + (29 - animCounter), 50);
            }
            animCounter++;
            return;
        }
        animCounter = 0;
        previousScreen = currentScreen;
        currentScreen = 10;
        // Ends the verdict by restoring normal typing and typing delays.
        autoAdvance = true;
        skipTyping = false;
        drawBottomPanel(graphics);
        redrawText = true;
        typingDelayOn = true;
    }

    /**
     * Three phases in one screen: sprites[60] slides in from the right 30 pixels per frame (8
     * frames), holds for 60 frames, then falls by slideStep, 2 and then 6 once past 95, until 20 +
     * animCounter reaches 150. A phase change happens within the same call, so no frame is blank.
     */
    private void drawSlideSequence(Graphics graphics) {
        boolean slidIn = false;
        boolean held = false;
        if (slideOffset < 240) {
            drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, 0, 1);
            drawImageAt(graphics, sprites[60], 26 * cellSize + screenOffsetX + 240 - slideOffset, 3 * cellSize);
            slideOffset += 30;
        } else {
            slidIn = true;
        }
        if (slidIn) {
            if (introCounter < 60) {
                drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, 0, 1);
                drawImageAt(graphics, sprites[60], 26 * cellSize + screenOffsetX, 3 * cellSize);
                introCounter++;
            } else {
                held = true;
            }
        }
        if (held) {
            if (10 * cellSize + animCounter < 150) {
                if (10 * cellSize + animCounter > 95) {
                    slideStep = 6;
                }
                drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, 0, 1);
                drawImageAt(graphics, sprites[60], 26 * cellSize + screenOffsetX, 3 * cellSize + animCounter);
                animCounter += slideStep;
                drawBottomPanel(graphics);
                return;
            }
            animCounter = 0;
            introCounter = 0;
            slideOffset = 0;
            slideStep = 2;
            charCursor++;
            previousScreen = currentScreen;
            currentScreen = 10;
            redrawText = true;
        }
    }

    /**
     * Each label sits in a navy box one font height tall at a bottom corner, with its text bottom
     * at screenHeight + 1.
     */
    private void drawStatusLabels(Graphics graphics) {
        if (hudLabels[0] != null) {
            String label = hudLabels[0];
            graphics.setColor(0, 0, 128);
            graphics.fillRect(0, screenHeight - font.getHeight(), font.stringWidth(label) + 4, font.getHeight() - 1);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(0, screenHeight - font.getHeight(), font.stringWidth(label) + 4, font.getHeight() - 1);
            graphics.drawString(label, 2, screenHeight + 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (hudLabels[1] != null) {
            String label = hudLabels[1];
            graphics.setColor(0, 0, 128);
            graphics.fillRect(screenWidth - font.stringWidth(label) - 4, screenHeight - font.getHeight(), font.stringWidth(label) + 3,
                    font.getHeight() - 1);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(screenWidth - font.stringWidth(label) - 4, screenHeight - font.getHeight(), font.stringWidth(label) + 3,
                    font.getHeight() - 1);
            graphics.drawString(label, screenWidth - font.stringWidth(label) - 2, screenHeight + 1, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * The place id is split into group (tens) and variant (units): 121 gives group 12 variant 1,
     * drawing sprites[22] and sprites[28]. Groups 1, 3, 4, 9, 11 and 12 draw sprites; other ids
     * draw nothing.
     */
    private void drawPlaceSprites(Graphics graphics, int placeId, int offset) {
        int sprite31X = 65 + offset;
        int sprite32X = 91 + offset;
        int sprite33X = 91 + offset;
        int sprite34X = 68 + offset;
        int sprite35X = 84 + offset;
        int sprite36X = 85 + offset;
        int sprite37X = 74 + offset;
        // Positions in cell units add offset before scaling, so a shake of 2 moves these sprites 4
        // pixels, while the pixel-placed sprites (31 to 37, 13 to 20) move 2.
        int sprite10X = (18 + offset) * cellSize + screenOffsetX;
        int sprite10Y = 5 * cellSize;
        int sprite8X = (35 + offset) * cellSize + screenOffsetX;
        int sprite8Y = 0 * cellSize;
        int sprite9X = (16 + offset) * cellSize + screenOffsetX;
        int sprite9Y = 0 * cellSize;
        int sprite11X = (23 + offset) * cellSize + screenOffsetX;
        int sprite11Y = 0 * cellSize;
        int sprite12X = (27 + offset) * cellSize + screenOffsetX;
        int sprite12Y = 0 * cellSize;
        int sprite13X = 61 + offset;
        int sprite14X = 96 + offset;
        int sprite15X = 96 + offset;
        int sprite16X = 96 + offset;
        int sprite17X = 96 + offset;
        int sprite18X = 96 + offset;
        int sprite19X = 96 + offset;
        int sprite20X = 96 + offset;
        int sprite21X = (36 + offset) * cellSize + screenOffsetX;
        int sprite21Y = 30 * cellSize;
        int sprite22X = (36 + offset) * cellSize + screenOffsetX;
        int sprite22Y = 30 * cellSize;
        int sprite23X = (43 + offset) * cellSize + screenOffsetX;
        int sprite23Y = 5 * cellSize;
        int sprite24X = (43 + offset) * cellSize + screenOffsetX;
        int sprite24Y = 6 * cellSize;
        int sprite25X = (34 + offset) * cellSize + screenOffsetX;
        int sprite25Y = 4 * cellSize;
        int sprite26X = (33 + offset) * cellSize + screenOffsetX;
        int sprite26Y = 10 * cellSize;
        int sprite27X = (46 + offset) * cellSize + screenOffsetX;
        int sprite27Y = 6 * cellSize;
        int sprite28X = (36 + offset) * cellSize + screenOffsetX;
        int sprite28Y = 6 * cellSize;
        int sprite29X = (16 + offset) * cellSize + screenOffsetX;
        int sprite29Y = 28 * cellSize;
        int sprite30X = (10 + offset) * cellSize + screenOffsetX;
        int sprite62X = (15 + offset) * cellSize + screenOffsetX + 1;
        int sprite62Y = 1 * cellSize;
        int sprite64X = (2 + offset) * cellSize + screenOffsetX;
        int sprite64Y = 4 * cellSize;
        int sprite63X = (0 + offset - 1) * cellSize + screenOffsetX;
        int sprite63Y = 29 * cellSize;
        int sprite65X = (17 + offset) * cellSize + screenOffsetX;
        int sprite65Y = 1 * cellSize;
        int sprite66X = (1 + offset) * cellSize + screenOffsetX;
        int sprite66Y = 7 * cellSize;
        int sprite67X = offset * cellSize + screenOffsetX;
        int sprite67Y = 0 * cellSize;
        int sprite68X = (5 + offset) * cellSize + screenOffsetX;
        int sprite68Y = 1 * cellSize;
        int sprite53X = (76 + offset) * cellSize + screenOffsetX;
        int sprite53Y = 5 * cellSize;
        int sprite54X = (68 + offset) * cellSize + screenOffsetX;
        int sprite54Y = 13 * cellSize;
        switch (placeId / 10) {
        case 1:
            switch (placeId % 10) {
            case 0:
                drawImageAt(graphics, sprites[62], sprite62X, sprite62Y);
                drawImageAt(graphics, sprites[63], sprite63X, sprite63Y);
                break;
            case 1:
                drawImageAt(graphics, sprites[64], sprite64X, sprite64Y);
                break;
            case 2:
                drawImageAt(graphics, sprites[63], sprite63X, sprite63Y);
                drawImageAt(graphics, sprites[65], sprite65X, sprite65Y);
                break;
            case 3:
                drawImageAt(graphics, sprites[66], sprite66X, sprite66Y);
                break;
            case 4:
                drawImageAt(graphics, sprites[67], sprite67X, sprite67Y);
                break;
            case 5:
                drawImageAt(graphics, sprites[68], sprite68X, sprite68Y);
                break;
            default:
                break;
            }
            break;
        case 3:
            switch (placeId % 10) {
            case 0:
                drawImageAt(graphics, sprites[31], sprite31X, 74);
                drawImageAt(graphics, sprites[32], sprite32X, 9);
                break;
            case 1:
                drawImageAt(graphics, sprites[31], sprite31X, 74);
                drawImageAt(graphics, sprites[33], sprite33X, 10);
                break;
            case 2:
                drawImageAt(graphics, sprites[34], sprite34X, 9);
                break;
            case 3:
                drawImageAt(graphics, sprites[36], sprite36X, 6);
                break;
            case 4:
                drawImageAt(graphics, sprites[37], sprite37X, 10);
                break;
            case 5:
                drawImageAt(graphics, sprites[35], sprite35X, 7);
                break;
            default:
                break;
            }
            break;
        case 4:
            switch (placeId % 10) {
            case 0:
                drawImageAt(graphics, sprites[13], sprite13X, 66);
                drawImageAt(graphics, sprites[14], sprite14X, 20);
                break;
            case 1:
                drawImageAt(graphics, sprites[13], sprite13X, 66);
                drawImageAt(graphics, sprites[15], sprite15X, 21);
                break;
            case 2:
                drawImageAt(graphics, sprites[13], sprite13X, 66);
                drawImageAt(graphics, sprites[16], sprite16X, 20);
                break;
            case 3:
                drawImageAt(graphics, sprites[13], sprite13X, 66);
                drawImageAt(graphics, sprites[17], sprite17X, 20);
                break;
            case 4:
                drawImageAt(graphics, sprites[13], sprite13X, 66);
                drawImageAt(graphics, sprites[18], sprite18X, 20);
                break;
            case 5:
                drawImageAt(graphics, sprites[13], sprite13X, 66);
                drawImageAt(graphics, sprites[14], sprite14X, 20);
                drawImageAt(graphics, sprites[19], sprite19X, 20);
                break;
            case 6:
                drawImageAt(graphics, sprites[13], sprite13X, 66);
                drawImageAt(graphics, sprites[20], sprite20X, 21);
                break;
            default:
                break;
            }
            break;
        case 9:
            switch (placeId % 10) {
            case 0:
                drawImageAt(graphics, sprites[53], sprite53X, sprite53Y);
                break;
            case 1:
                drawImageAt(graphics, sprites[54], sprite54X, sprite54Y);
                break;
            default:
                break;
            }
            break;
        case 11:
            switch (placeId % 10) {
            case 0:
                drawImageAt(graphics, sprites[10], sprite10X, sprite10Y);
                break;
            case 1:
                drawImageAt(graphics, sprites[12], sprite12X, sprite12Y);
                break;
            case 2:
                drawImageAt(graphics, sprites[9], sprite9X, sprite9Y);
                break;
            case 3:
                drawImageAt(graphics, sprites[8], sprite8X, sprite8Y);
                break;
            case 4:
                drawImageAt(graphics, sprites[11], sprite11X, sprite11Y);
                break;
            default:
                break;
            }
            break;
        case 12:
            switch (placeId % 10) {
            case 0:
                drawImageAt(graphics, sprites[22], sprite22X, sprite22Y);
                drawImageAt(graphics, sprites[27], sprite27X, sprite27Y);
                break;
            case 1:
                drawImageAt(graphics, sprites[22], sprite22X, sprite22Y);
                drawImageAt(graphics, sprites[28], sprite28X, sprite28Y);
                break;
            case 2:
                drawImageAt(graphics, sprites[26], sprite26X, sprite26Y);
                break;
            case 3:
                drawImageAt(graphics, sprites[29], sprite29X, sprite29Y);
                break;
            case 4:
                drawImageAt(graphics, sprites[25], sprite25X, sprite25Y);
                break;
            case 5:
                drawImageAt(graphics, sprites[23], sprite23X, sprite23Y);
                break;
            case 6:
                drawImageAt(graphics, sprites[24], sprite24X, sprite24Y);
                break;
            case 7:
                drawImageAt(graphics, sprites[21], sprite21X, sprite21Y);
                drawImageAt(graphics, sprites[27], sprite27X + 2, sprite27Y);
                break;
            case 8:
                drawImageAt(graphics, sprites[30], sprite30X, 0);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Present-screen navigation. In list mode left and right flip between the two pages while no
     * hint or correct-item target is active, or toggle panelOpen when one is; on the item row they
     * move evidenceCursor around rangeStart to rangeEnd, skipping items not held.
     */
    private void updateEvidenceCursor() {
        if (panelOpen) {
            fillColorRect(-3, 0, 3, 150);
            fillColorRect(screenWidth, 0, 3, 150);
        }
        if (currentScreen == 40) {
            listMode = false;
        }
        // Up and down toggle list mode, except on the present screen where the item row is forced.
        if ((keyState & 0x40002) != 0 || (keyState & 0x1000040) != 0) {
            keyState &= ~0x40002;
            keyState &= ~0x1000040;
            if (currentScreen != 40) {
                listMode = !listMode;
            }
        }
        if ((keyState & 0x100004) != 0) {
            keyState &= ~0x100004;
            if (listMode) {
                alternateEvidence = !alternateEvidence;
                if (hintCount <= 0 && correctItemTarget <= 0) {
                    if (evidenceMode) {
                        evidenceMode = false;
                        highlightIndex = 0;
                        evidenceCursor = highlightIndex;
                        rangeStart = 0;
                        rangeEnd = 5;
                    } else {
                        evidenceMode = true;
                        highlightIndex = 5;
                        evidenceCursor = highlightIndex;
                        rangeStart = 5;
                        rangeEnd = 10;
                    }
                } else if (panelOpen) {
                    panelOpen = false;
                } else {
                    panelOpen = true;
                }
            } else {
                // Searches downward with wrap, giving up after one full lap: from 5 in 5 to 10
                // with only item 7 held, the cursor goes to 10, then 9, 8, 7 and stops; with
                // nothing held it stops on 5 after five steps.
                if (evidenceCursor <= rangeStart) {
                    evidenceCursor = rangeEnd;
                }
                int remaining = rangeEnd - rangeStart;
                do {
                    evidenceCursor--;
                    if (evidenceCursor < rangeStart) {
                        evidenceCursor = rangeEnd - 1;
                    }
                } while (evidenceCollected[evidenceCursor] != 1 && --remaining > 0);
                highlightIndex = evidenceCursor;
            }
        } else if ((keyState & 0x400020) != 0) {
            keyState &= ~0x400020;
            if (listMode) {
                alternateEvidence = !alternateEvidence;
                if (hintCount <= 0 && correctItemTarget <= 0) {
                    if (evidenceMode) {
                        evidenceMode = false;
                        highlightIndex = 0;
                        evidenceCursor = highlightIndex;
                        rangeStart = 0;
                        rangeEnd = 5;
                    } else {
                        evidenceMode = true;
                        highlightIndex = 5;
                        evidenceCursor = highlightIndex;
                        rangeStart = 5;
                        rangeEnd = 10;
                    }
                } else if (panelOpen) {
                    panelOpen = false;
                } else {
                    panelOpen = true;
                }
            } else {
                // Upward search mirrors it: at 9 it restarts from 4, so the first step lands on 5.
                if (evidenceCursor >= rangeEnd - 1) {
                    evidenceCursor = rangeStart - 1;
                }
                int remaining = rangeEnd - rangeStart;
                do {
                    evidenceCursor++;
                    if (evidenceCursor > rangeEnd - 1) {
                        evidenceCursor = rangeStart;
                    }
                } while (evidenceCollected[evidenceCursor] != 1 && --remaining > 0);
                highlightIndex = evidenceCursor;
            }
        }
        presentedItem = evidenceCursor;
    }

    /**
     * Draws the choice screen: tab lines are typed in full, %c sets a color, %y moves y down a
     * row, %j(n) records the target of the next choice, other commands are skipped. Up and down
     * cycle the cursor, the 0x400 key opens the record view, and waitTimer is set every frame to
     * the selected target so keyPressed's fire starts it.
     */
    private void drawChoiceList(Graphics graphics, String[] lines) {
        String text = "";
        int[] targets = new int[3];
        int[] topOffsets = new int[3];
        int[] bottomOffsets = new int[3];
        int y = 0;
        int choiceCount = 0;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(textColors[textColorIndex]);
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() > 1 && lines[i].substring(0, 1).equals("\t")) {
                for (int j = 1; j < lines[i].length(); j++) {
                    String ch = lines[i].substring(j, j + 1);
                    if (ch.equals("%")) {
                        String tag = lines[i].substring(j + 1, j + 2);
                        if (tag.equals("c")) {
                            int start = j + 3;
                            j = lines[i].indexOf(")", j);
                            int color = Integer.parseInt(lines[i].substring(start, j));
                            graphics.setColor(textColors[color]);
                        } else if (tag.equals("y")) {
                            // Text is bottom-anchored at y + 1, so the rows only clear the top
                            // edge once %y has set y to one font height.
                            y = font.getHeight();
                            j++;
                        } else if (tag.equals("j")) {
                            int start = j + 3;
                            j = lines[i].indexOf(")", j);
                            targets[choiceCount] = Integer.parseInt(lines[i].substring(start, j));
                            choiceCount++;
                        } else if (lines[i].indexOf(")", j) > 0) {
                            j = lines[i].indexOf(")", j);
                        } else {
                            j++;
                        }
                    } else {
                        text = text.concat(ch);
                    }
                }
                // Lines from index 2 are the choices and are indented 27 pixels.
                if (i > 1) {
                    choiceIndent = 27;
                } else {
                    choiceIndent = 0;
                }
                wrappedLines = wrapText(text, screenWidth - (20 + choiceIndent));
                for (int j = 0; j <= wrappedLines.length - 1; j++) {
                    wrappedCount++;
                    graphics.drawString(wrappedLines[j], 2 + choiceIndent, y + 1 + j * (font.getHeight() + 1), Graphics.BOTTOM | Graphics.LEFT);
                }
                text = "";
                if (i > 1 && i < 5) {
                    topOffsets[i - 2] = y;
                    if (wrappedLines.length - 1 > 0) {
                        bottomOffsets[i - 2] = (wrappedLines.length - 1) * font.getHeight() - font.getHeight() + 1;
                    } else {
                        bottomOffsets[i - 2] = (wrappedLines.length - 1) * font.getHeight() - font.getHeight();
                    }
                }
                y += font.getHeight();
            }
            // Each line also moves y by one font height per wrapped row, so a two-row choice
            // advances y by three font heights in total.
            y += font.getHeight() * wrappedCount;
            wrappedCount = 0;
        }
        drawImageAt(graphics, sprites[52], 2, topOffsets[choiceCursor] + bottomOffsets[choiceCursor]);
        previousScreen = currentScreen;
        currentScreen = 20;
        savedChar = charCursor;
        if ((keyState & 0x400) != 0) {
            keyState &= ~0x400;
            evidenceMode = true;
            if (currentScreen != 80 && !suppressMenuSwitch) {
                previousScreen = currentScreen;
                currentScreen = 80;
            }
            keyState = 0;
            savedChar = charCursor;
            savedLine = lineCursor;
            panelOpen = false;
            evidenceCursor = 5;
            recordRangeStart = 5;
            recordRangeEnd = 10;
            rangeStart = 5;
            rangeEnd = 10;
            alternateEvidence = false;
            highlightIndex = 5;
        } else if ((keyState & 0x40002) != 0) {
            keyState &= ~0x40002;
            choiceCursor--;
            if (choiceCursor < 0) {
                choiceCursor = choiceCount - 1;
            }
        } else if ((keyState & 0x1000040) != 0) {
            keyState &= ~0x1000040;
            choiceCursor++;
            if (choiceCursor > choiceCount - 1) {
                choiceCursor = 0;
            }
        }
        suppressMenuSwitch = false;
        // Read by keyPressed's fire handler for screen 20.
        waitTimer = targets[choiceCursor];
    }

    /**
     * Input for the record view (80) and the present screen (40): 0x200 pages a long description,
     * up and down toggle the active row, left and right move among held items or flip pages using
     * recordRangeStart and recordRangeEnd. With no key, scrollStart returns to the saved start.
     */
    private void updateEvidenceInput() {
        if (currentScreen == 40) {
            listMode = false;
        }
        if ((keyState & 0x200) != 0) {
            keyState &= ~0x200;
            // Paging: if the last draw stopped short of the end, the next starts at the count of
            // rows drawn; otherwise it goes back to the top.
            if (lineWrapped) {
                if (scrolledToEnd) {
                    scrollStart = scrollCount;
                    scrollNext = scrollCount;
                    scrollSave = scrollCount;
                    scrollCount = 0;
                } else {
                    scrollStart = 0;
                    scrollCount = 0;
                    scrollNext = scrollCount;
                    scrollSave = scrollCount;
                }
            }
            highlightIndex = evidenceCursor;
        } else if ((keyState & 0x40002) != 0 || (keyState & 0x1000040) != 0) {
            keyState &= ~0x40002;
            keyState &= ~0x1000040;
            if (currentScreen != 40) {
                listMode = !listMode;
            }
        } else if ((keyState & 0x100004) != 0) {
            keyState &= ~0x100004;
            // Moving to another item or page resets all scrolling.
            scrollStart = 0;
            scrollCount = 0;
            scrollNext = 0;
            lineWrapped = false;
            scrollSave = 0;
            if (!listMode) {
                if (evidenceCursor <= recordRangeStart) {
                    evidenceCursor = recordRangeEnd;
                }
                int remaining = recordRangeEnd - recordRangeStart;
                do {
                    evidenceCursor--;
                    if (evidenceCursor < recordRangeStart) {
                        evidenceCursor = recordRangeEnd - 1;
                    }
                } while (evidenceCollected[evidenceCursor] != 1 && --remaining > 0);
                highlightIndex = evidenceCursor;
            } else {
                alternateEvidence = !alternateEvidence;
                if (evidenceMode) {
                    evidenceMode = false;
                    highlightIndex = 0;
                    evidenceCursor = highlightIndex;
                    recordRangeStart = 0;
                    recordRangeEnd = 5;
                } else {
                    evidenceMode = true;
                    highlightIndex = 5;
                    evidenceCursor = highlightIndex;
                    recordRangeStart = 5;
                    recordRangeEnd = 10;
                }
            }
        } else if ((keyState & 0x400020) != 0) {
            keyState &= ~0x400020;
            scrollStart = 0;
            scrollCount = 0;
            scrollNext = 0;
            lineWrapped = false;
            scrollSave = 0;
            if (!listMode) {
                if (evidenceCursor >= recordRangeEnd - 1) {
                    evidenceCursor = recordRangeStart - 1;
                }
                int remaining = recordRangeEnd - recordRangeStart;
                do {
                    evidenceCursor++;
                    if (evidenceCursor > recordRangeEnd - 1) {
                        evidenceCursor = recordRangeStart;
                    }
                } while (evidenceCollected[evidenceCursor] != 1 && --remaining > 0);
                highlightIndex = evidenceCursor;
            } else {
                alternateEvidence = !alternateEvidence;
                if (evidenceMode) {
                    evidenceMode = false;
                    highlightIndex = 0;
                    evidenceCursor = highlightIndex;
                    recordRangeStart = 0;
                    recordRangeEnd = 5;
                } else {
                    evidenceMode = true;
                    highlightIndex = 5;
                    evidenceCursor = highlightIndex;
                    recordRangeStart = 5;
                    recordRangeEnd = 10;
                }
            }
        } else {
            scrollStart = scrollSave;
            scrollCount = 0;
        }
    }

    /**
     * Sleeps a third of the argument: pause(3000) is about 1 s, pause(50) about 16 ms.
     */
    private static void pause(int milliseconds) {
        try {
            Thread.sleep(milliseconds / 3);
        } catch (Exception e) {
        }
    }

    /**
     * Runs one frame of message messageId. Ids below 1999 are located through messageIdGroups and
     * the split block is cached by loadedBlock; 1999 starts the credits; larger ids are looked up
     * in block currentBlockIndex. Each "mes" entry whose id matches is split into lines and
     * handled by the routine for currentScreen, so an id should appear once per block.
     */
    private void playMessage(Graphics graphics, int messageId) {
        if (messageId < 1999) {
            // break leaves only the inner loop, so scanning continues through later rows.
            for (int i = 0; i < messageIdGroups.length; i++) {
                for (int j = 0; j < messageIdGroups[i].length; j++) {
                    if (messageIdGroups[i][j] == messageId) {
                        currentBlockId = i;
                        break;
                    }
                }
            }
            // Without a block, waitTimer 0 makes drawMessageScreen return to the main menu.
            if (currentBlockId < 0) {
                waitTimer = 0;
                return;
            }
            if (currentBlockId != loadedBlock) {
                int len = blockLengthOf(currentBlockId);
                if (len <= 0) {
                    waitTimer = 0;
                    return;
                }
                loadedBlock = currentBlockId;
                blockText = new String(textBlocks[currentBlockId], 0, len);
                blockEntries = splitString(blockText, "&");
            }
            for (int i = 0; i < blockEntries.length; i++) {
                String tag = blockEntries[i].substring(0, 3);
                if (tag.equals("mes")) {
                    int idx = blockEntries[i].indexOf(")", 1);
                    // Entries look like "mes(1250)...": the id runs from index 4 to the first ")".
                    int id = Integer.parseInt(blockEntries[i].substring(4, idx));
                    if (id == messageId) {
                        try {
                            messageLines = splitString(blockEntries[i], "\n");
                        } catch (Exception e) {
                        }
                        try {
                            setHudLabel(0, null);
                            setHudLabel(1, null);
                            switch (currentScreen) {
                            case 2:
                                setHudLabel(0, null);
                                setHudLabel(1, null);
                                drawSaveQuestion(graphics);
                                break;
                            case 3:
                                setHudLabel(0, null);
                                setHudLabel(1, null);
                                drawQuitQuestion(graphics);
                                break;
                            case 10:
                                if (gameStarted) {
                                    setHudLabel(0, texts[22]);
                                    setHudLabel(1, texts[20]);
                                } else {
                                    setHudLabel(0, null);
                                    setHudLabel(1, texts[19]);
                                }
                                updateDialogue(graphics, messageLines);
                                break;
                            case 20:
                                setHudLabel(0, null);
                                setHudLabel(1, texts[20]);
                                drawChoiceList(graphics, choiceList);
                                break;
                            case 30:
                                setHudLabel(0, texts[22]);
                                setHudLabel(1, texts[20]);
                                updateStatementInput();
                                break;
                            case 40:
                                setHudLabel(0, null);
                                setHudLabel(1, texts[15]);
                                if (highlightIndex == -1) {
                                    highlightIndex = 5;
                                }
                                updateEvidenceInput();
                                drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, 0, 0);
                                break;
                            case 50:
                                setHudLabel(0, texts[22]);
                                setHudLabel(1, texts[20]);
                                updateDialogueMenu();
                                break;
                            case 60:
                                setHudLabel(0, texts[15]);
                                setHudLabel(1, null);
                                drawOptionsMenu(graphics);
                                break;
                            case 70:
                                setHudLabel(0, texts[22]);
                                setHudLabel(1, texts[20]);
                                updateDialogueMenu();
                                break;
                            case 80:
                                setHudLabel(0, null);
                                setHudLabel(1, texts[15]);
                                if (highlightIndex == -1) {
                                    highlightIndex = 5;
                                }
                                updateEvidenceInput();
                                drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, 0, 0);
                                break;
                            case 110:
                                setHudLabel(0, texts[22]);
                                setHudLabel(1, texts[20]);
                                drawObjectionResult(graphics);
                                break;
                            case 120:
                                drawGavel(graphics);
                                break;
                            case 130:
                                drawObjectionPanel(graphics);
                                break;
                            case 140:
                                drawHoldItPanel(graphics);
                                break;
                            case 150:
                                drawVerdict(graphics);
                                break;
                            case 160:
                                drawSlideSequence(graphics);
                                break;
                            case 170:
                                drawShake(graphics);
                                break;
                            case 180:
                                drawFlash(graphics);
                                break;
                            case 190:
                                setHudLabel(0, null);
                                setHudLabel(1, texts[19]);
                                drawOpening(graphics);
                                break;
                            default:
                                break;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
            return;
        }
        // Credits start below the 108-pixel logo area: creditsTop = 10 + 108 + font height.
        if (messageId == 1999) {
            screenState = 3;
            creditsY = 0;
            creditsLine = -1;
            creditsSection = 0;
            creditsTop = 10;
            creditsRow = 0;
            creditsTop += 108 + font.getHeight();
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        int len = blockLengthOf(currentBlockIndex);
        blockText = new String(textBlocks[currentBlockIndex], 0, len);
        String[] entries = splitString(blockText, "&");
        for (int i = 0; i < entries.length; i++) {
            String tag = entries[i].substring(0, 3);
            if (tag.equals("mes")) {
                int idx = entries[i].indexOf(")", 1);
                int id = Integer.parseInt(entries[i].substring(4, idx));
                if (id == messageId) {
                    try {
                        messageLines = splitString(entries[i], "\n");
                    } catch (Exception e) {
                    }
                    try {
                        setHudLabel(0, null);
                        setHudLabel(1, null);
                        switch (currentScreen) {
                        case 2:
                            setHudLabel(0, null);
                            setHudLabel(1, null);
                            drawSaveQuestion(graphics);
                            break;
                        case 3:
                            setHudLabel(0, null);
                            setHudLabel(1, null);
                            drawQuitQuestion(graphics);
                            break;
                        case 10:
                            if (gameStarted) {
                                setHudLabel(0, texts[22]);
                                setHudLabel(1, texts[20]);
                            } else {
                                setHudLabel(0, null);
                                setHudLabel(1, texts[19]);
                            }
                            updateDialogue(graphics, messageLines);
                            break;
                        case 20:
                            setHudLabel(0, null);
                            setHudLabel(1, texts[20]);
                            drawChoiceList(graphics, choiceList);
                            break;
                        case 30:
                            setHudLabel(0, texts[22]);
                            setHudLabel(1, texts[20]);
                            updateStatementInput();
                            break;
                        case 40:
                            setHudLabel(0, null);
                            setHudLabel(1, texts[15]);
                            if (highlightIndex == -1) {
                                highlightIndex = 5;
                            }
                            updateEvidenceInput();
                            drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, 0, 0);
                            break;
                        case 50:
                            setHudLabel(0, texts[22]);
                            setHudLabel(1, texts[20]);
                            updateDialogueMenu();
                            break;
                        case 60:
                            setHudLabel(0, texts[15]);
                            setHudLabel(1, null);
                            drawOptionsMenu(graphics);
                            break;
                        case 70:
                            setHudLabel(0, texts[22]);
                            setHudLabel(1, texts[20]);
                            updateDialogueMenu();
                            break;
                        case 80:
                            setHudLabel(0, null);
                            setHudLabel(1, texts[15]);
                            if (highlightIndex == -1) {
                                highlightIndex = 5;
                            }
                            updateEvidenceInput();
                            drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, 0, 0);
                            break;
                        case 110:
                            setHudLabel(0, texts[22]);
                            setHudLabel(1, texts[20]);
                            drawObjectionResult(graphics);
                            break;
                        case 120:
                            drawGavel(graphics);
                            break;
                        case 130:
                            drawObjectionPanel(graphics);
                            break;
                        case 140:
                            drawHoldItPanel(graphics);
                            break;
                        case 150:
                            drawVerdict(graphics);
                            break;
                        case 160:
                            drawSlideSequence(graphics);
                            break;
                        case 170:
                            drawShake(graphics);
                            break;
                        case 180:
                            drawFlash(graphics);
                            break;
                        case 190:
                            setHudLabel(0, null);
                            setHudLabel(1, texts[19]);
                            drawOpening(graphics);
                            break;
                        default:
                            break;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    // Maps device key codes to the bit masks tested against keyState.
    private static int keyCodeToMask(int keyCode) {
        // Directional codes -1 to -5 and the number keys map to separate bits, and handlers test
        // pairs: 0x40002 is KEY_NUM2 (0x40000) or code -1 (0x2), 0x1000040 KEY_NUM8 or code -2,
        // 0x100004 KEY_NUM4 or code -3, 0x400020 KEY_NUM6 or code -4, 0x200100 KEY_NUM5 or code
        // -5. Code -7 and KEY_STAR share 0x400.
        switch (keyCode) {
        case -7:
            return 1024;
        case -6:
            return 512;
        case -5:
            return 256;
        case -4:
            return 32;
        case -3:
            return 4;
        case -2:
            return 64;
        case -1:
            return 2;
        case KEY_POUND:
            return 8;
        case KEY_STAR:
            return 1024;
        case KEY_NUM0:
            return 65536;
        case KEY_NUM1:
            return 131072;
        case KEY_NUM2:
            return 262144;
        case KEY_NUM3:
            return 524288;
        case KEY_NUM4:
            return 1048576;
        case KEY_NUM5:
            return 2097152;
        case KEY_NUM6:
            return 4194304;
        case KEY_NUM7:
            return 8388608;
        case KEY_NUM8:
            return 16777216;
        case KEY_NUM9:
            return 33554432;
        default:
            return 0;
        }
    }

    /**
     * Black text panel from y 150 to the bottom with a white border; typed text and captions draw
     * inside it.
     */
    private static void drawBottomPanel(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 150, screenWidth, screenHeight - 150);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(0, 150, screenWidth - 1, screenHeight - 150 - 1);
    }

    /**
     * Options screen 60: sound, vibration, save (texts[42]) and quit (texts[43]), spaced one font
     * height plus 28 apart, with sprites[52] as the cursor left of the selected item. Fire toggles
     * or opens the save (2) and quit (3) questions; up and down cycle; returns menuSelection.
     */
    private int drawOptionsMenu(Graphics graphics) {
        String[] menuItems = new String[]{texts[28], texts[30], texts[42], texts[43]};
        graphics.setColor(0, 0, 80);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        menuItems[0] = soundOff ? texts[29] : texts[28];
        menuItems[1] = vibrationOff ? texts[31] : texts[30];
        int centerY = 10 + font.getHeight();
        for (int i = 0; i < menuItems.length; i++) {
            String item = menuItems[i];
            drawTextAt(graphics, item, (screenWidth - font.stringWidth(item)) / 2, centerY);
            centerY += font.getHeight() + 4 + 24;
        }
        drawImageAt(graphics, sprites[52], (screenWidth - font.stringWidth(menuItems[menuSelection])) / 2 - 24 - 2,
                10 + font.getHeight() + menuSelection * (font.getHeight() + 4 + 24) - font.getHeight());
        if ((keyState & 0x200100) != 0) {
            keyState &= ~0x200100;
            if (menuSelection == 0) {
                // Turning sound on restarts the current music; turning it off stops it.
                if (soundOff) {
                    soundOff = !soundOff;
                    playCueSound();
                    soundPlayer.startTrack();
                } else {
                    soundOff = !soundOff;
                    previousSound = -1;
                    soundPlayer.stop();
                }
            } else if (menuSelection == 1) {
                vibrationOff = !vibrationOff;
                if (!vibrationOff) {
                    Display.getDisplay(midlet).vibrate(300);
                }
            } else if (menuSelection == 2) {
                saveChoice = 0;
                previousScreen = currentScreen;
                currentScreen = 2;
                savedChar = charCursor;
            } else if (menuSelection == 3) {
                previousScreen = currentScreen;
                currentScreen = 3;
                savedChar = charCursor;
            }
        } else if ((keyState & 0x1000040) != 0) {
            keyState &= ~0x1000040;
            menuSelection = menuSelection == menuItems.length - 1 ? 0 : (menuSelection + 1);
        } else if ((keyState & 0x40002) != 0) {
            keyState &= ~0x40002;
            menuSelection = menuSelection == 0 ? (menuItems.length - 1) : (menuSelection - 1);
        } else if ((keyState & 0x200) != 0) {
            // The 0x200 key (code -6) closes the menu: back to the present screen if opened from
            // there, otherwise the dialogue replays the saved line from its start with
            // fast-forward.
            keyState &= ~0x200;
            if (previousScreen == 40) {
                currentScreen = 40;
            } else {
                menuSelection = 0;
                lineCursor = savedLine;
                charCursor = 0;
                savedChar = charCursor;
                currentScreen = 10;
                skipTyping = true;
            }
            drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, 0, 0);
        }
        return menuSelection;
    }

    /**
     * Save question on a navy screen: texts[44] wrapped, then the choices texts[45] and texts[46]
     * with the cursor sprite. Choice 0 saves, shows texts[47] and texts[48] and goes to notice
     * 100; choice 1 returns to the options menu.
     */
    private void drawSaveQuestion(Graphics graphics) {
        graphics.setColor(0, 0, 80);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        int posY = 10 + font.getHeight();
        currentText = texts[44];
        wrappedLines = wrapText(currentText, screenWidth - 5);
        // lineCursor is used as the loop index here and so loses the dialogue position; closing
        // the options menu restores it from savedLine.
        for (lineCursor = 0; lineCursor <= wrappedLines.length - 1; lineCursor++) {
            drawTextAt(graphics, wrappedLines[lineCursor], (screenWidth - font.stringWidth(wrappedLines[lineCursor])) / 2 + 1, posY + 1 + lineCursor * (font.getHeight() + 1));
        }
        posY += font.getHeight() * lineCursor + 10 + 24;
        currentText = texts[45];
        drawTextAt(graphics, currentText, (screenWidth - font.stringWidth(currentText)) / 2, posY);
        posY += font.getHeight() + 10 + 24;
        currentText = texts[46];
        drawTextAt(graphics, currentText, (screenWidth - font.stringWidth(currentText)) / 2, posY);
        // Cursor y: font height times the question's rows, plus two font heights, plus 34 plus one
        // font height per choice step.
        drawImageAt(graphics, sprites[52], (screenWidth - font.stringWidth("Yes")) / 2 - 24 - 3,
                font.getHeight() * lineCursor + font.getHeight() + saveChoice * (font.getHeight() + 24 + 10) + font.getHeight());
        if ((keyState & 0x200100) != 0) {
            keyState &= ~0x200100;
            if (saveChoice == 0) {
                saveGame();
                graphics.setColor(0, 0, 80);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(255, 255, 255);
                graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
                currentText = texts[47];
                wrappedLines = wrapText(currentText, screenWidth - 5);
                for (lineCursor = 0; lineCursor <= wrappedLines.length - 1; lineCursor++) {
                    drawTextAt(graphics, wrappedLines[lineCursor], (screenWidth - font.stringWidth(wrappedLines[lineCursor])) / 2 + 1,
                            screenHeight / 2 - lineCursor * font.getHeight() + 1 + lineCursor * (font.getHeight() + 1));
                }
                posY = lineCursor * (font.getHeight() + 1);
                currentText = texts[48];
                wrappedLines = wrapText(currentText, screenWidth - 5);
                for (lineCursor = 0; lineCursor <= wrappedLines.length - 1; lineCursor++) {
                    drawTextAt(graphics, wrappedLines[lineCursor], (screenWidth - font.stringWidth(wrappedLines[lineCursor])) / 2 + 1,
                            posY + screenHeight / 2 + lineCursor * (font.getHeight() + 1));
                }
                previousScreen = currentScreen;
                currentScreen = 100;
                savedChar = charCursor;
            } else {
                previousScreen = currentScreen;
                currentScreen = 60;
                savedChar = charCursor;
            }
        } else if ((keyState & 0x1040042) != 0) {
            keyState &= ~0x1040042;
            saveChoice = saveChoice == 0 ? 1 : 0;
        }
    }

    /**
     * Quit question with the same layout on texts[43]; choice 0 stops music and returns to the
     * main menu with the dialogue cursors reset, choice 1 returns to the options menu.
     */
    private void drawQuitQuestion(Graphics graphics) {
        graphics.setColor(0, 0, 80);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        int posY = 10 + font.getHeight();
        currentText = texts[43];
        wrappedLines = wrapText(currentText, screenWidth - 5);
        for (lineCursor = 0; lineCursor <= wrappedLines.length - 1; lineCursor++) {
            drawTextAt(graphics, wrappedLines[lineCursor], (screenWidth - font.stringWidth(wrappedLines[lineCursor])) / 2 + 1, posY + 1 + lineCursor * (font.getHeight() + 1));
        }
        posY += font.getHeight() * lineCursor + 10 + 24;
        currentText = texts[45];
        drawTextAt(graphics, currentText, (screenWidth - font.stringWidth(currentText)) / 2, posY);
        posY += font.getHeight() + 10 + 24;
        currentText = texts[46];
        drawTextAt(graphics, currentText, (screenWidth - font.stringWidth(currentText)) / 2, posY);
        drawImageAt(graphics, sprites[52], (screenWidth - font.stringWidth("Yes")) / 2 - 24 - 3,
                font.getHeight() * lineCursor + font.getHeight() + saveChoice * (font.getHeight() + 10 + 24) + font.getHeight());
        if ((keyState & 0x200100) != 0) {
            keyState &= ~0x200100;
            if (saveChoice == 0) {
                previousSound = -1;
                soundPlayer.stop();
                selectedItem = 0;
                skipTyping = true;
                previousScreen = currentScreen;
                currentScreen = 10;
                lineCursor = 0;
                charCursor = 0;
                savedChar = charCursor;
                screenState = 1;
            } else {
                previousScreen = currentScreen;
                currentScreen = 60;
                savedChar = charCursor;
            }
        } else if ((keyState & 0x1040042) != 0) {
            keyState &= ~0x1040042;
            saveChoice = saveChoice == 0 ? 1 : 0;
        }
    }

    private void loadGame() {
        RecordStore store = null;
        autoAdvance = true;
        skipTyping = false;
        try {
            try {
                store = RecordStore.openRecordStore("SR", true);
                if (store.getNumRecords() != 0) {
                    // saveGame recreates the store before adding, so its only record is the first
                    // in a fresh store.
                    byte[] record = store.getRecord(1);
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
                    soundOff = input.readInt() != 0;
                    vibrationOff = input.readInt() != 0;
                    languageIndex = input.readInt();
                    testimonyMode = input.readInt();
                    penaltyCount = input.readInt();
                    for (int i = 0; i < evidenceCollected.length; i++) {
                        evidenceCollected[i] = (byte) input.readInt();
                    }
                    currentSound = input.readInt();
                    waitTimer = input.readInt();
                    hintCount = input.readInt();
                    leftPortrait = input.readInt();
                    rightPortrait = input.readInt();
                    centerPortrait = input.readInt();
                    lineCursor = input.readInt() - 1;
                    speakerLineStart = input.readInt();
                    charCursor = 0;
                    correctItem = input.readInt();
                    correctItemTarget = input.readInt();
                    savedWait = input.readInt();
                    rightChoiceTarget = input.readInt();
                    leftChoiceTarget = input.readInt();
                    if (leftPortrait != 0) {
                        do {
                            currentPortrait = sprites[leftPortrait == 9999 ? 1 : (2 + leftPortrait - 1)];
                        } while (currentPortrait == null);
                    }
                    input.close();
                }
            } catch (Exception e) {
            } finally {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
        } catch (Exception e) {
            screenGraphics.setColor(255, 255, 255);
            drawTextAt(screenGraphics, e.toString(), 0, screenHeight / 2);
        }
    }

    /**
     * Keeps a single record: if one exists, the store is deleted and recreated before adding. The
     * fields are 28 ints (112 bytes) in the order loadGame reads them; savedLine is the line
     * remembered when the options menu opened.
     */
    private void saveGame() {
        RecordStore store = null;
        try {
            try {
                store = RecordStore.openRecordStore("SR", true);
                if (store.getNumRecords() != 0) {
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore("SR");
                    store = RecordStore.openRecordStore("SR", true);
                }
                ByteArrayOutputStream outputData = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(outputData);
                output.writeInt(soundOff ? 1 : 0);
                output.writeInt(vibrationOff ? 1 : 0);
                output.writeInt(languageIndex);
                output.writeInt(testimonyMode);
                output.writeInt(penaltyCount);
                for (int i = 0; i < evidenceCollected.length; i++) {
                    output.writeInt(evidenceCollected[i]);
                }
                output.writeInt(currentSound);
                output.writeInt(waitTimer);
                output.writeInt(hintCount);
                output.writeInt(leftPortrait);
                output.writeInt(rightPortrait);
                output.writeInt(centerPortrait);
                output.writeInt(savedLine);
                output.writeInt(speakerLineStart);
                output.writeInt(correctItem);
                output.writeInt(correctItemTarget);
                output.writeInt(savedWait);
                output.writeInt(rightChoiceTarget);
                output.writeInt(leftChoiceTarget);
                noSaveData = false;
                byte[] data = outputData.toByteArray();
                store.addRecord(data, 0, data.length);
            } finally {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
        } catch (Exception e) {
            // Any failure is printed and drawn on screen through the last paint's Graphics.
            System.out.println(e);
            screenGraphics.setColor(255, 255, 255);
            drawTextAt(screenGraphics, e.toString(), 0, screenHeight / 2);
        }
    }

    /**
     * Byte length of a script block, used to rebuild its String.
     */
    private static int blockLengthOf(int blockIndex) {
        return textBlocks[blockIndex].length;
    }

    /**
     * waitTimer holds the id of the message to play; once it becomes 0 play ends and the main menu
     * returns.
     */
    private void drawMessageScreen(Graphics graphics) {
        playMessage(graphics, waitTimer);
        if (waitTimer == 0) {
            screenState = 1;
        }
    }

    /**
     * Shows four sections (texts[23], subtitle, texts[24], texts[25]) one wrapped line per frame
     * below the logo. After each section, and when the screen is full, it waits in state 8 for
     * fire; after the last section it returns to the menu.
     */
    private void drawCreditsScroll(Graphics graphics) {
        String[] creditLines = new String[4];
        creditLines[0] = texts[23];
        creditLines[1] = subtitle;
        creditLines[2] = texts[24];
        creditLines[3] = texts[25];
        wrappedLines = wrapText(creditLines[creditsSection], screenWidth - 5);
        if (creditsLine > wrappedLines.length - 1) {
            creditsLine = 0;
            creditsSection++;
        } else {
            creditsLine++;
        }
        if (clearPending) {
            clearPending = false;
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawImageAt(graphics, sprites[50], (screenWidth - 213) / 2, 10);
        }
        drawImageAt(graphics, sprites[50], (screenWidth - 213) / 2, 10);
        if (creditsSection < creditLines.length) {
            if (creditsSection == 1) {
                graphics.setColor(0, 0, 255);
            } else {
                graphics.setColor(255, 255, 255);
            }
            wrappedLines = wrapText(creditLines[creditsSection], screenWidth - 5);
            if (creditsLine <= wrappedLines.length - 1) {
                creditsY = creditsTop + creditsRow * (font.getHeight() + 1) + font.getHeight();
                if (creditsY < screenHeight - font.getHeight()) {
                    drawTextAt(graphics, wrappedLines[creditsLine], (screenWidth - font.stringWidth(wrappedLines[creditsLine])) / 2, creditsY);
                    creditsRow++;
                    return;
                }
                // A line that would pass the bottom is stepped back so it is retried after the
                // wait, and rows restart at the top below the logo on a cleared screen.
                creditsLine--;
                creditsRow = 0;
                creditsTop = 5;
                creditsTop += 108 + font.getHeight();
                clearPending = true;
                screenState = 8;
            } else {
                screenState = 8;
            }
        } else {
            waitTimer = 0;
            screenState = 1;
        }
    }

    /**
     * Sets the font and screen-derived layout; on a 240-pixel-wide screen screenOffsetX is 0,
     * portraitX 88 and arrowX 88 - 39 - 10 = 39. State 5 starts the studio logo.
     */
    private final void initGame() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        screenWidth = getWidth();
        screenHeight = getHeight();
        sprites = new Image[81];
        currentBlockIndex = 7;
        nameBoxHeight = font.getHeight() + 4;
        nameBoxX = 0;
        nameBoxY = 150 - nameBoxHeight - 1;
        screenOffsetX = (screenWidth - 240) / 2;
        portraitX = (screenWidth - 64) / 2;
        arrowX = portraitX - (portraitX - 10) / 2 - 10;
        evidenceCollected = new byte[10];
        labelHeight = font.getHeight() + 4;
        loadingTotal = 107;
        screenState = 5;
    }

    /**
     * Each pass requests a repaint and waits for it, so paint runs once per pass; it sleeps 1 ms
     * while fast-forwarding dialogue and 8 ms otherwise. When running is cleared, the flag is set
     * back to true and the application exits.
     */
    public final void run() {
        while (running) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep((skipTyping && currentScreen == 10) ? 1 : 8);
            } catch (Exception e) {
            }
        }
        running = true;
        System.gc();
        midlet.exitApp();
    }

    /**
     * Calls run directly, so the calling thread becomes the game loop and does not return until
     * exit; exceptions from the loop are swallowed.
     */
    public final void startGame() {
        initGame();
        try {
            run();
        } catch (Exception e) {
        }
    }

    /**
     * Maps script music ids to SoundPlayer tracks: 8 to 0, 24 to 1, 13 to 2, 10 to 3, 3 to 4, 0 to
     * 5, 11 to 6 and 22 to 7. Any other id loads nothing.
     */
    private void playCueSound() {
        if (!soundOff) {
            try {
                if (currentSound == 8) {
                    soundPlayer.trackIndex = 0;
                    soundPlayer.loadTrack();
                } else if (currentSound == 24) {
                    soundPlayer.trackIndex = 1;
                    soundPlayer.loadTrack();
                } else if (currentSound == 13) {
                    soundPlayer.trackIndex = 2;
                    soundPlayer.loadTrack();
                } else if (currentSound == 10) {
                    soundPlayer.trackIndex = 3;
                    soundPlayer.loadTrack();
                } else if (currentSound == 3) {
                    soundPlayer.trackIndex = 4;
                    soundPlayer.loadTrack();
                } else if (currentSound == 0) {
                    soundPlayer.trackIndex = 5;
                    soundPlayer.loadTrack();
                } else if (currentSound == 11) {
                    soundPlayer.trackIndex = 6;
                    soundPlayer.loadTrack();
                } else if (currentSound == 22) {
                    soundPlayer.trackIndex = 7;
                    soundPlayer.loadTrack();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Marks the pause for paint and stops sound; the player may not exist before loading.
     */
    public final void hideNotify() {
        pauseRequested = 1;
        previousSound = -1;
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
    }

    public final void showNotify() {
    }

    /**
     * One frame: draws "/l.png" on black, loads the texts and header, then goes to the loading
     * state 6.
     */
    private void drawStudioLogo(Graphics graphics) {
        try {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            logoImage = Image.createImage("/l.png");
            drawImageAt(graphics, logoImage, (screenWidth - logoImage.getWidth()) / 2, screenHeight / 3 + screenHeight / 10);
            System.gc();
            loadTexts();
            loadHeaderText();
            screenState = 6;
        } catch (Exception e) {
        }
    }

    /**
     * Notice screen on white: texts[66] wrapped from a third of the height, rows that would reach
     * the bottom skipped, and "/n.png" below the text.
     */
    private void drawLicensorLogo(Graphics graphics) {
        try {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            Image licensorImage = Image.createImage("/n.png");
            int lineIndex = 0;
            String noticeText = texts[66];
            int topY = screenHeight / 3;
            wrappedLines = wrapText(noticeText, screenWidth - 5);
            graphics.setColor(0, 0, 0);
            for (int i = 0; i <= wrappedLines.length - 1; i++) {
                int posY = topY + lineIndex * (font.getHeight() + 1) + font.getHeight();
                if (posY < screenHeight - font.getHeight()) {
                    drawTextAt(graphics, wrappedLines[i], (screenWidth - font.stringWidth(wrappedLines[i])) / 2, posY);
                    lineIndex++;
                }
            }
            drawImageAt(graphics, licensorImage, (screenWidth - licensorImage.getWidth()) / 2, topY + (wrappedLines.length + 1) * font.getHeight());
        } catch (Exception e) {
        }
    }

    /**
     * Breaks text at spaces and newlines: at each one, if the run from the line start already
     * reaches maxWidth, the line ends at the previous separator; a newline always ends a line.
     * With 6-pixel characters and maxWidth 30, "aa bb cc" becomes ["aa", "bb cc"]. At most 30
     * lines fit the buffer.
     */
    private static String[] wrapText(String text, int maxWidth) {
        int lastSpace = 0;
        int lineStart = 0;
        int lineCount = 0;
        wrappedLines = new String[30];
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ' || text.charAt(i) == '\n') {
                if (font.stringWidth(text.substring(lineStart, i)) >= maxWidth) {
                    wrappedLines[lineCount++] = text.substring(lineStart, lastSpace);
                    lineStart = lastSpace + 1;
                } else if (text.charAt(i) == '\n') {
                    wrappedLines[lineCount++] = text.substring(lineStart, i);
                    lineStart = i + 1;
                }
                lastSpace = i;
            }
        }
        // The tail is measured up to its second-last character before deciding on a last break.
        if (font.stringWidth(text.substring(lineStart, text.length() - 1)) >= maxWidth) {
            wrappedLines[lineCount++] = text.substring(lineStart, lastSpace);
            lineStart = lastSpace + 1;
        }
        wrappedLines[lineCount++] = text.substring(lineStart);
        String[] result = new String[lineCount];
        System.arraycopy(wrappedLines, 0, result, 0, result.length);
        return result;
    }

    /**
     * Redraws the whole loading screen: title image, texts[textIndex] wrapped and stacked up from
     * the bottom, and a bar at the title height plus a quarter of the screen. Fill width is
     * (screenWidth - 22) * current / total, e.g. 218 * 43 / 107 = 87 pixels on a 240-pixel screen.
     */
    private static void drawLoadingBar(Graphics graphics, int current, int total, int textIndex) {
        graphics.setFont(font);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawImageAt(graphics, titleImage, (screenWidth - titleImage.getWidth()) / 2, 10);
        int barY = titleImage.getHeight() + screenHeight / 4;
        graphics.setColor(255, 255, 255);
        String[] lines = wrapText(texts[textIndex], screenWidth - 10);
        for (int i = lines.length - 1; i >= 0; i--) {
            graphics.drawString(lines[i], (screenWidth - font.stringWidth(lines[i])) / 2,
                    screenHeight - 5 - (lines.length - 1 - i) * (font.getHeight() + 2), Graphics.BOTTOM | Graphics.LEFT);
        }
        graphics.drawRect(10, barY, screenWidth - 20, 4);
        graphics.fillRect(12, barY + 2, (screenWidth - 22) * current / total, 1);
    }

    /**
     * Menus from the page-wait screens 50 and 70: 0x200 opens the options menu, remembering line
     * and character; 0x400 opens the record view on the 5-to-10 page with previousScreen 10, so
     * closing it returns to the dialogue.
     */
    private void updateDialogueMenu() {
        if ((keyState & 0x200) != 0) {
            keyState &= ~0x200;
            previousScreen = currentScreen;
            currentScreen = 60;
            savedLine = lineCursor;
            savedChar = charCursor;
            menuSelection = 0;
        } else if ((keyState & 0x400) != 0) {
            keyState &= ~0x400;
            evidenceMode = true;
            recordHeaderVisible = true;
            scrolledToEnd = true;
            scrollStart = 0;
            scrollCount = 0;
            if (currentScreen != 80 && !suppressMenuSwitch) {
                previousScreen = 10;
                currentScreen = 80;
            }
            keyState = 0;
            savedChar = charCursor;
            savedLine = lineCursor;
            panelOpen = false;
            evidenceCursor = 5;
            recordRangeStart = 5;
            recordRangeEnd = 10;
            rangeStart = 5;
            rangeEnd = 10;
            alternateEvidence = false;
            highlightIndex = 5;
        }
        // Cleared on every call, so a blocked reopen of the record view lasts only until this
        // handler runs once.
        suppressMenuSwitch = false;
    }

    /**
     * Menus on the statement screen 30: 0x200 opens options, KEY_NUM1 (0x20000) shouts via screen
     * 130 when a hint is active, KEY_NUM3 (0x80000) opens the present screen 40 and 0x400 the
     * record view 80, both on the 5-to-10 page with item 5 highlighted.
     */
    private void updateStatementInput() {
        if ((keyState & 0x200) != 0) {
            keyState &= ~0x200;
            previousScreen = currentScreen;
            currentScreen = 60;
            savedLine = lineCursor;
            savedChar = charCursor;
            menuSelection = 0;
        } else if ((keyState & 0x20000) != 0 && hintCount > 0) {
            keyState &= ~0x20000;
            animCounter = 0;
            shoutKind = 0;
            previousScreen = currentScreen;
            currentScreen = 130;
        } else if ((keyState & 0x80000) != 0 || (keyState & 0x400) != 0) {
            if ((keyState & 0x400) != 0) {
                keyState &= ~0x400;
                evidenceMode = true;
                recordHeaderVisible = true;
                scrolledToEnd = true;
                scrollStart = 0;
                scrollCount = 0;
                if (currentScreen != 80 && !suppressMenuSwitch) {
                    previousScreen = 10;
                    currentScreen = 80;
                }
                keyState = 0;
                savedChar = charCursor;
                savedLine = lineCursor;
                panelOpen = false;
                evidenceCursor = 5;
                recordRangeStart = 5;
                recordRangeEnd = 10;
            } else {
                keyState &= ~0x80000;
                evidenceMode = true;
                recordHeaderVisible = false;
                previousScreen = currentScreen;
                currentScreen = 40;
                savedChar = charCursor;
                savedLine = lineCursor;
                panelOpen = false;
                evidenceCursor = 5;
            }
            rangeStart = 5;
            rangeEnd = 10;
            alternateEvidence = false;
            highlightIndex = 5;
        }
        suppressMenuSwitch = false;
    }

    /**
     * Result of presenting: 12 frames shake the scene with shoutText and shoutImage, then it
     * settles. A match of correctItem and presentedItem jumps to correctItemTarget; otherwise the
     * current message is kept in savedWait and message 9999 plays, after which updateDialogue
     * restarts it. Music is held back in pendingSound until text resumes.
     */
    private void drawObjectionResult(Graphics graphics) {
        highlightIndex = -1;
        pendingSound = currentSound;
        if (!vibrationOff) {
            try {
                Display.getDisplay(midlet).vibrate(300);
            } catch (Exception e) {
            }
        }
        hintCount = 0;
        drawBottomPanel(graphics);
        graphics.setColor(255, 0, 0);
        for (int d = 0; d < 8; d += 2) {
            drawTextAt(graphics, shoutText, (screenWidth - font.stringWidth(shoutText)) / 2 + shakeOffsets[d], 150 + (screenHeight - 150) / 2 + shakeOffsets[d + 1]);
        }
        graphics.setColor(255, 255, 255);
        drawTextAt(graphics, shoutText, (screenWidth - font.stringWidth(shoutText)) / 2, 150 + (screenHeight - 150) / 2);
        if (animCounter < 12) {
            if (animCounter % 2 == 0) {
                drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, -2, 1);
            } else {
                drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, 2, 1);
            }
            drawImageAt(graphics, shoutImage, 4, (150 - shoutImage.getHeight()) / 2);
            pause(50);
        } else {
            drawScene(graphics, leftPortrait, rightPortrait, centerPortrait, 0, 1);
            drawImageAt(graphics, shoutImage, 4, (150 - shoutImage.getHeight()) / 2);
            pause(500);
            if (correctItem == presentedItem) {
                waitTimer = correctItemTarget;
                correctItemTarget = 0;
                correctItem = -1;
                charCursor = 0;
                lineCursor = 0;
                savedChar = charCursor;
            } else if (!currentTag.equals("m")) {
                savedWait = waitTimer;
                waitTimer = 9999;
                charCursor = 0;
                lineCursor = 0;
                savedChar = charCursor;
            }
            previousScreen = currentScreen;
            currentScreen = 10;
            highlightIndex = -1;
            evidenceCursor = -1;
            redrawText = true;
            panelForcedNext = false;
            animCounter = 0;
            presentedItem = -1;
            flipped = false;
            recordHeaderVisible = true;
        }
        animCounter++;
    }
}
