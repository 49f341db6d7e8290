/*
 * Runs a two-side grid game on a 128 by 128 canvas in which each side fires at cells of the other
 * side's grid until one side has no units left afloat (shipsAfloat), with all game data held in
 * static fields that every method reads and writes. A thread calls repaint about every 83 ms;
 * paint sends event 2 (update, with graphics null) and then event 3 (draw) to the state on top of
 * a stack kept in flags, and runCommand routes each event to the handler for that state number.
 * pushState, popState and replaceState move between states and send events 0, 1 and 4, while
 * handleEvent sends event 5 on a state's first update and showNotify and hideNotify send 7 and 6.
 * Resources come from packed .bar files indexed by info.bar: readBlock and loadBank fetch raw
 * entries, prepareBank and readRecord turn them into text records, and two record stores keep
 * settings and saved progress.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;


// Main game canvas: shared static state, the canvas and thread callbacks, the state stack with its
// event dispatch, and a few small routines for reading and writing packed data.
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * A cell is on the grid only when 0 <= x < mapCols and 0 <= y < mapHeight. Callers check this
     * before indexing the row-major cell arrays with y * mapCols + x, so an edge cell such as
     * (mapCols, 0) never wraps into the next row.
     */
    private static boolean inBounds(int x, int y) {
        if (x < 0 || x >= mapCols) {
            return false;
        }
        if (y < 0 || y >= mapHeight) {
            return false;
        }
        return true;
    }
    /**
     * MIDlet that owns the canvas. run calls destroyApp on it once the loop ends, and loading step
     * 1 reads the application version from it, so it has to be set before the first paint.
     */
    public static GloftNBCO midlet;
    public static GameCanvas instance;
    /**
     * Loop flag for run. The thread keeps repainting only while this is non-null, so the leave
     * choices end the game by setting it to null, after which run calls destroyApp.
     */
    public static Thread gameThread;
    /**
     * Screen context for the current paint. paint sets it to null while event 2 runs and to the
     * real context for event 3, so drawing code belongs only in the event 3 branches of the
     * handlers.
     */
    public static Graphics graphics;
    /**
     * True while the canvas is hidden: hideNotify sets it and showNotify clears it. run skips
     * repaints while it is set.
     */
    public static boolean needsRedraw;
    /**
     * Counts finished paints. Blinks and animation phases come from it; for example animTick % 6 <
     * 3 shows a prompt for three frames out of six.
     */
    public static int animTick;
    /**
     * Time at the start of the last paint. run repaints again once 83 ms have passed since it,
     * which gives about twelve frames a second.
     */
    public static long timestamp;
    /**
     * State of the generator behind nextInt and nextRange. Loading step 11 seeds it from the
     * clock, and the AI, unit picks and hint cells all draw from it.
     */
    public static int randomSeed;
    /**
     * State of a second generator used only by nextIntAlt, so draws made there leave the nextInt
     * sequence unchanged.
     */
    public static int chunkCount;
    /**
     * Index of the top slot of the state stack in flags, or -1 while the stack is empty.
     * isPlayState and handleEvent read the top state through it.
     */
    public static int currentIndex;
    /**
     * State stack with 16 slots. The low 31 bits of a slot hold the state number that runCommand
     * switches on; the sign bit is set once the state has received its event 5, and popping writes
     * -1 into the freed slot.
     */
    public static int[] flags;
    /**
     * Saved boardCol per stack level. pushState stores the value at index currentIndex + 1 and
     * popState restores it from there after dropping the top.
     */
    public static int[] roomOffsets;
    /**
     * Number of updates since the top state got its event 5. The loading state uses it as its step
     * counter, and resultState and unitSelectState use it for timing.
     */
    public static int stateTicks;
    public static byte[] buffer;
    public static int boardCol;
    /**
     * Text pages built by prepareBank, one per entry of the text bank. For each page, [0] is the
     * raw block and [1] a table with two bytes per record giving the record's offset in [0].
     * readRecord reads only from here, so prepareBank must have run before any text is shown.
     */
    public static byte[][][] levelData;
    /**
     * One slot per .bar data file. While a bank is loaded its slot holds every entry of the file
     * as a separate array; readBlock uses the slot when it is set and otherwise reads the single
     * entry from the file.
     */
    public static byte[][][] dataFiles;
    /**
     * For each resource id, the data file it lives in (0 to 127); resourceOffset holds the entry
     * index inside that file. Both are filled from info.bar by the constructor.
     */
    public static byte[] resourceFile;
    public static int[] resourceOffset;
    /**
     * Font slots. initSprites fills all three with the same font, so a palette or spacing change
     * made through one slot affects the others.
     */
    public static BitmapFont[] sprites = new BitmapFont[3];
    /**
     * Key mask latched by paint from lastKey for the current frame. isKeyHeld and hasKeyInput test
     * only this value, so a press counts for one update and one draw, and handlers clear it when a
     * press must not be seen a second time.
     */
    public static int frameKeys;
    /**
     * Bits of all keys currently down, set in keyPressed and cleared in keyReleased.
     */
    public static int heldKeys;
    /**
     * Mask of the most recent key press. paint moves it into frameKeys and clears it, so only the
     * last key pressed between two paints is seen by the game.
     */
    public static int lastKey;
    public static int releasedKeys;
    /**
     * Sine values for 0 to 90 degrees read by sin, which folds every other angle into that range.
     * Loaded from block 50.
     */
    public static short[] sineTable;
    /**
     * Set whenever the bottom status bar (y 119 to 127) must be drawn again. paint calls
     * drawStatusBar after the state's draw when it is true, and drawStatusBar clears it.
     */
    public static boolean needsRedraw2;
    /**
     * Palette used for both status bar texts.
     */
    public static byte direction;
    /**
     * Text at the left end of the status bar, read from record lastStatusA by setSelection; null
     * shows nothing there.
     */
    public static byte[] dataBuffer;
    /**
     * Text at the right end of the status bar, read from record lastStatusB by setSelection.
     */
    public static byte[] bottomBanner;
    public static BitmapFont backdrop;
    public static boolean gameOver2 = false;
    /**
     * Character map handed to every font made by loadSprite; built by initCharMap.
     */
    public static byte[] fontCharMap;
    /**
     * True while the in-game pause menu is open. While set, handleEvent skips the state's own
     * update and draw and shows the menu through updateGameInput instead.
     */
    public static boolean inGame;
    /**
     * True while sprites[0] holds every palette in its cache; loadSpriteFrames and releaseSprites
     * test it so caching and clearing each happen once.
     */
    public static boolean paused;
    /**
     * 256-byte scratch buffer for formatMessage and drawTileBadge. It is allocated at loading step
     * 1, so neither may run before that step.
     */
    public static byte[] textBuffer;
    public static String mainText;
    public static int animStep;
    /**
     * Settings and progress saved as 21 ints in record store "0". Slots read here include 0
     * (sound), 3 (whether event kinds of 27 or lower are queued), 4 (row of TILE_MASKS), 7 and 8
     * (battle counters), 9 and 10 (level values that setStat only raises), 11 (level last started)
     * and 12 (level of a saved game, or -1).
     */
    public static int[] stats = null;
    public static int[] powersOfTwo = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512};
    public static int[] cheatCodes = {3141, 1337, 9138, 1174, 3719};
    public static int cheatBuffer = -1;
    public static int cheatDigitsLeft = -1;
    public static boolean resuming;
    public static boolean dirty;
    /**
     * Bit flags read from the level data in readState. The bits tested are 2, 8, 64, 256, 512 and
     * 0x800; with 8 set each turn is saved by packState and replayed to the other side in
     * onTurnEvent, and resetGame clears 2 and 8.
     */
    public static int flags2;
    /**
     * Record id of the title on the loading screen, or -1 for none; itemCount below is a second
     * record id drawn in a box under it.
     */
    public static short itemCode;
    public static short itemCount;
    /**
     * Index of the level loaded by loadLevel. Level 0 runs the tutorial steps, the result handling
     * treats 0 to 12 as the level sequence and 13 apart, and loadLevel(15) changes nothing.
     */
    public static int levelIndex;
    /**
     * Values from the level data: offsetX picks one 31-int row of colorTable (tile set, map ids,
     * colours) and offsetY is added to palette numbers and colour indices, as in the colour pair
     * at offsetX * 31 + 7 + offsetY.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Side that uses local input; startGame sets otherSide to the other value, and readState keeps
     * the two as a pair.
     */
    public static int playerSide;
    /**
     * Colour choice kept as a pair with endIndex, which is 1 - activeSide wherever both are set. A
     * side's units use palette offsetY + 3 when its value is 0, else offsetY.
     */
    public static int activeSide;
    public static int otherSide;
    public static int endIndex;
    /**
     * Shots per turn from the level data; 0 means each turn gets as many shots as the side has
     * units afloat.
     */
    public static int levelShotsPerTurn;
    public static int portraitIndex;
    /**
     * Unit type of every slot per side, filled by readState in the order the level lists them.
     */
    public static byte[][] layerTiles;
    /**
     * Number of unit slots in use per side, at most 11 because unitData holds 11 slots.
     */
    public static byte[] unitCounts;
    /**
     * Step of the scripted first level, counting up from 0, or 65535 when no script runs. Many
     * input checks compare it with 65535 to allow the full controls.
     */
    public static int tutorialStep;
    /**
     * Unit type table, 12 shorts per type for 10 types: [0] name record, [3] length in cells, [4]
     * starting value of the unit's byte 6, [6] 1 when the unit counts for winning, and from [8]
     * the sprite resource ids. Index it with type * 12 + field.
     */
    public static short[] unitStats;
    /**
     * Eight rows of 31 ints from block 46: [0] tile sprite id, [1] and [2] map layer ids ([2] may
     * be -1), [3] a count, [4] onward grid line colours per pose, and from [7] the gradient colour
     * pairs read by drawTileBadge and animateUnits.
     */
    public static int[] colorTable;
    /**
     * Dialogue scripts: each array is a run of (speaker, text record) pairs, and playAnimation
     * shows the pair for the current animationTimer.
     */
    public static short[][] animFrames;
    /**
     * Mode per script from block 47; a value of 2 keeps the last pair on screen instead of ending
     * the script.
     */
    public static byte[] animCounts;
    /**
     * Nine dialog rows of four shorts: [0] heading, [1] message and [2] body record ids (-1 for
     * none), and [3] the layout kind that loadMusic and updateDialog switch on (4, 5, 7 or 8).
     */
    public static short[][] eventDefs;
    public static short[][] actorDefs;
    public static final int[][] pairBuffer = new int[2][16];
    public static final int[][] cacheTable = new int[2][16];
    public static BitmapFont currentSprite;
    /**
     * Two tile map layers, each indexed [row][col]. A byte's low six bits pick the frame of
     * currentSprite and its top two bits are passed on as a transform; -1 in layer 0 marks a tile
     * that is never drawn.
     */
    public static byte[][][] frameData;
    /**
     * Width in tiles of each layer; delayTimers below holds the height in tiles.
     */
    public static int[] frameWidths;
    public static int[] delayTimers;
    /**
     * Pixel origin of each side's grid: [side * 2] is x and [side * 2 + 1] is y, read from the map
     * data in readFrames.
     */
    public static int[] hitBox;
    /**
     * Unit sprites per side and type. Both rows share one array of 10, so palettes are set again
     * before each side's units are drawn.
     */
    public static BitmapFont[][] unitSprites;
    public static BitmapFont bannerSprite;
    public static BitmapFont boardLayer;
    public static BitmapFont[] cursorSprites;
    public static BitmapFont[] effectSprites;
    public static int controlMode = 0;
    public static BitmapFont[] altItems;
    public static BitmapFont loadingSprite;
    public static int loadingPhase;
    /**
     * Loading progress in percent shown by the loading bar; -1 hides the bar.
     */
    public static int animTimer;
    /**
     * Camera centre in map pixels. setPixelPosition puts this point at screen x 64 and halfway
     * down the map panel.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Top of the map panel on screen, 17 during a stage; ammo below is the panel's height, 85,
     * which leaves 17 rows for the status panel under it.
     */
    public static int cursorOffset;
    public static int ammo;
    public static int dirtyLeft;
    public static int currKeys;
    /**
     * Set whenever the camera target moves; renderCamera then redraws the tiles that came into
     * view and clears it.
     */
    public static boolean cameraMoving;
    /**
     * Screen shake offsets in pixels, added to the camera position by every drawing helper.
     */
    public static int shakeX;
    public static int shakeY;
    /**
     * Render list per side: units in drawing order, each after the units it overlaps from behind.
     * layerOffsets holds the count.
     */
    public static byte[][][] layerData;
    public static int[] layerOffsets;
    /**
     * Unit queue per side built by enqueueUnit, up to 12 units, with layerFlags as its count;
     * addToRenderList turns it into layerData.
     */
    public static byte[][][] layerMasks;
    public static int[] layerFlags;
    /**
     * Shot markers per side, one byte per cell in row-major order, at most 196 cells. tileFlags[s]
     * holds the shots side s fired at the other grid: -1 for none, else the low three bits give
     * the kind (0 miss, 1 hit, 3 hit on types 5 to 8), bit 8 means still flashing and the high
     * nibble counts the flash.
     */
    public static byte[][] tileFlags;
    public static int mapCols;
    public static int mapHeight;
    /**
     * Colour of the grid lines, taken from colorTable[offsetX * 31 + 4 + pose] by setupStage.
     */
    public static int cellSize;
    public static int[] lastActionTimes = new int[2];
    /**
     * Shot history per side in firing order: 1 for a miss, 2 for a hit. cellCounts holds the
     * number of shots each side has fired.
     */
    public static byte[][] cellFlags;
    public static int[] cellCounts;
    /**
     * Unit named by the %s placeholder, set when a unit finishes sinking.
     */
    public static byte[] currentEvent;
    /**
     * Best score per level, 16 slots, saved together with stats.
     */
    public static int[] bestScores;
    public static boolean autoFire;
    /**
     * Turns begun per side, raised by beginTurn and shown in the statistics.
     */
    public static int[] totals;
    /**
     * Byte snapshot from packState. With flags2 bit 8 it holds the state at the start of a turn so
     * the turn can be replayed; saveProgress also keeps the saved game here.
     */
    public static byte[] selectedUnit;
    public static byte[] menuLabels;
    public static byte[] hintBuf;
    /**
     * Cell of each shot by shot number. undoMove writes the mover's next index, so a replay reads
     * back the shots taken since the snapshot.
     */
    public static byte[] shotX;
    public static byte[] shotY;
    public static boolean showDialog;
    /**
     * Shot count the replay must reach; shots are fired from the history until the mover's
     * cellCounts equals it.
     */
    public static int replayLength;
    public static boolean replaying;
    /**
     * Units per side, 11 slots of 12 bytes: [0] slot, [1] type, [2] and [3] head cell, [4]
     * direction 0 to 3, [5] unhit cells when above 0 or a state when negative (-2 sinking, -3
     * sunk, -5 not placed), [6] vertical draw offset, [8] flag bits (1 shown, 2 used this round, 4
     * placed), [9] to [11] overlap bits for drawing order.
     */
    public static byte[][][] unitData;
    /**
     * Per unit segment value: 100 until the cell is hit, then 0. averageCoverage and the AI read
     * it to find unhit cells.
     */
    public static byte[][][] mapExtra;
    /**
     * Per unit segment mark: undoMove puts 1 in the low three bits on a hit, and drawUnitPath
     * draws a hit mark for values 1 to 3.
     */
    public static byte[][][] fogMap;
    public static int frameTicks;
    public static int dayCounter = -1;
    public static boolean isBossFight;
    public static int lastTileType = -1;
    /**
     * Step of the result screen in state 9; isPlayState treats state 9 as play only up to step 4.
     */
    public static int subState;
    /**
     * Side whose turn it is; it fires at the grid of 1 - currentSide.
     */
    public static int currentSide;
    /**
     * Side whose grid the cursor and camera are on.
     */
    public static int activePlayer;
    /**
     * Shots granted at the start of the turn; shotsLeft counts down from it, and at 0 state 3
     * hands over to state 4.
     */
    public static int pathLength;
    public static int shotsLeft;
    /**
     * Units per side still afloat that count for winning. Set from countMovableUnits at load and
     * lowered when a sinking ends.
     */
    public static byte[] shipsAfloat;
    /**
     * Unit chosen in the selection state 10.
     */
    public static byte[] pathBuffer;
    /**
     * Start handshake for state 2: 0 idle, 1 after the action key, 2 once consumeStartFlag has
     * taken it.
     */
    public static int confirmState;
    /**
     * Scratch outputs of the position helpers: a pixel or a cell, depending on the last call, so
     * read them right after the call that set them.
     */
    public static int centerX;
    public static int centerY;
    /**
     * How cursor moves are made this turn: 0 keys, 1 AI steps, 2 a preset cell, -1 none yet.
     */
    public static int inputMode;
    public static boolean commandSent;
    /**
     * Cursor cell on the grid of activePlayer.
     */
    public static int centerX2;
    public static int centerY2;
    /**
     * Frame of the path animation, or -1 when it is not playing.
     */
    public static int animFrame2;
    /**
     * Whether the cursor cell can still be shot, from isPathClear.
     */
    public static boolean cursorValid;
    public static int cursorCenterX;
    public static int cursorCenterY;
    public static int[] pathX;
    public static int[] pathY;
    /**
     * Unit under the cursor that is highlighted, or null.
     */
    public static byte[] moveMask;
    public static int[] morale;
    public static int[] inventory;
    /**
     * Updates since the AI cursor last stepped; it steps when this reaches aiStepDelay, which is 3
     * to 6.
     */
    public static int aiStepCount;
    /**
     * Cell the AI cursor walks to, or -1 when none is chosen.
     */
    public static int aiTargetX;
    public static int aiTargetY;
    public static int aiStepDelay;
    /**
     * Cell the AI follows up on: a hit on a unit still afloat, or -1.
     */
    public static int candidateX;
    public static int candidateY;
    /**
     * Per side, a cell of an opposing unit shown as a hint marker, or -1 when the side has no
     * hint.
     */
    public static int[] anchorX;
    public static int[] anchorY;
    public static boolean replayStepReady;
    public static int replayX;
    public static int replayY;
    /**
     * Up to 24 effect records of 12 bytes: [1] type bits, [2] and [3] cell, [4] age in updates.
     */
    public static byte[][] effects;
    public static int effectCount;
    public static int effectLayer;
    public static boolean effectsActive;
    public static boolean shaking;
    /**
     * Event ring of 20 slots: eventX holds the dialog row and eventY the sound to play, or -1.
     */
    public static int[] eventX;
    public static int[] eventY;
    /**
     * Number of events waiting in the ring.
     */
    public static int autoTimer;
    /**
     * Dialog row being shown, or -1. While it is set, queued events wait and handleEvent skips the
     * state's update.
     */
    public static int activeRow;
    public static byte[] dialogHeading;
    public static byte[] dialogMessage;
    public static byte[] dialogPortrait;
    /**
     * Frames the dialog has shown, starting at 6; the dialog ends when this reaches dialogLength -
     * 6.
     */
    public static int dialogTick2;
    public static int dialogLength;
    public static int dialogHeight;
    public static int dialogY;
    /**
     * Set when the player asks to skip the dialog; updateDialog then jumps to its end.
     */
    public static boolean actionQueued;
    public static boolean dialogStarted;
    /**
     * Script playing in the top and bottom panels, or -1.
     */
    public static int animationId;
    public static int animationTimer;
    /**
     * Current script text per side.
     */
    public static byte[][] bonusRows;
    /**
     * Updates left in which the result screen only moves the camera.
     */
    public static int animRemaining;
    public static int attemptCount;
    public static int currentLevel;
    public static int fadeLevel2;
    public static int actorCount;
    public static int[][] actors;
    public static boolean needsReload;
    public static int randomCounter;
    /**
     * Slot of the unit highlighted by the selection state, or -1 to highlight the unit under the
     * cursor.
     */
    public static int activeMapIndex;
    public static boolean forceRedrawAll;
    public static int confirmMove;
    public static int gradeIndex;
    /**
     * Back buffer holding the drawn map tiles. It wraps around: a tile is stored at its map
     * position modulo the buffer size.
     */
    public static Image backBuffer;
    public static Graphics backBuffer2;
    /**
     * Width and height of the back buffer in pixels, 168 and 108, which is 7 by 9 tiles of 24 by
     * 12.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * First tile column last drawn into the back buffer; lastScrollY is the first row.
     * recenterCamera sets both so the next scrollView draws the whole view.
     */
    public static int cameraZoom;
    public static int lastScrollY;
    /**
     * Cell step per direction: 0 is +x, 1 is -y, 2 is -x, 3 is +y, so dir ^ 2 is the opposite
     * direction.
     */
    public static final byte[] dirDx = {1, 0, -1, 0};
    public static final byte[] dirDy = {0, -1, 0, 1};
    /**
     * Pairs of (lowest score, text) per rank. drawStatistics reads only the even entries and picks
     * the highest rank whose threshold the score reaches.
     */
    public static final short[] rankThresholds = {
            0, 
            0x2100, 
            100, 
            0x2101, 
            200, 
            0x2102, 
            300, 
            0x2103, 
            400, 
            0x2104, 
            500, 
            0x2105, 
            600, 
            0x2106, 
            700, 
            0x2107
    };
    /**
     * Records chosen by gradeIndex for the loading screen and for one dialog layout.
     */
    public static final short[] gradeTexts = {
            0x2001, 
            0x2002, 
            0x2003, 
            0x2004, 
            0x2005, 
            0x2006, 
            0x2007
    };
    /**
     * Key masks per control layout, row chosen by stats[4]: entries k and k + 4 together move the
     * cursor in direction k, in the order +x, -y, -x, +y.
     */
    public static final int[][] TILE_MASKS = {
            {64, 4, 16, 256, 8192, 1024, 2048, 4096}, 
            {4, 16, 256, 64, 1024, 2048, 4096, 8192}, 
            {8, 2, 128, 512, 8192, 1024, 2048, 4096}
    };
    /**
     * Cell the cursor jumps to in input mode 2, with animDelay as y; both become -1 once used.
     * Loading sets them to the grid centre.
     */
    public static int animFrame;
    public static int animDelay;
    /**
     * When set in input mode 2, the next update fires at the cursor cell once.
     */
    public static boolean mapLoaded;
    /**
     * Set when the canvas hides while a sound flagged special plays; showNotify turns it into
     * shouldResume, and run then plays sound 79.
     */
    public static boolean wasHidden = false;
    public static boolean shouldResume = false;
    public static boolean needsFullRepaint = true;
    /**
     * Record ids currently shown in the status bar, -1 for none. setSelection compares against
     * them so the texts are reloaded only on a change.
     */
    public static int lastStatusA = -1;
    public static int lastStatusB = -1;
    /**
     * Head of the event ring: the next slot dispatchNextEvent reads.
     */
    public static int comboCount = 0;
    public static int eventTail = -1;
    /**
     * Page of the pause menu: 0 shows the list, -1 a sub-screen chosen by the flags below.
     */
    public static int actionParam = 0;
    /**
     * Highlighted row of the pause menu, 0 to 6.
     */
    public static int actionCount = 0;
    /**
     * Together with isTouch, selects which leave question the pause menu shows; chapter picks its
     * wording.
     */
    public static boolean inputLocked = false;
    public static boolean isTouch = false;
    public static boolean allowSkip = false;
    public static boolean dialogOpen = false;
    public static boolean vibrationOn = true;
    /**
     * 0 shows the leave question that offers saving, 1 the plain one.
     */
    public static int chapter = 1;
    public static boolean exitRequested = false;
    public static boolean confirmPending = false;
    public static boolean hasRing = false;
    public static boolean inGameHelp;
    public static boolean firstRun = true;
    /**
     * Rows needed by the fleet list, or -1 to count them again on the next draw.
     */
    public static int listRowCount = -1;
    /**
     * Two colours per side for the fleet list: [2s] for remaining cells and [2s + 1] for lost
     * ones.
     */
    public static final int[] colorPalette = {41455, 17252, 16202755, 7217664};
    /**
     * Page of the fleet list: 0 for the first rows, 1 for the rest.
     */
    public static int loadSlot = 0;
    public static BitmapFont arrowSprite;
    public static BitmapFont backgroundSprite;
    /**
     * Set once the result has been written to the settings store for this battle.
     */
    public static boolean resultSaved;
    public static boolean hasCompass = false;
    /**
     * Yes/no choice on the result prompts; true is yes.
     */
    public static boolean continueChoice = true;
    public static int panelX = 15;
    public static int panelY = 45;
    public static int panelWidth = 30;
    public static int panelHeight = 50;
    public static boolean quitChoice;
    /**
     * Result step to return to when the quit prompt is cancelled.
     */
    public static int returnSubState = -1;
    /**
     * Title menu page: -1 for the special screens, 0 the main page, 1 and 2 the sub-pages.
     */
    public static int menuCursor = -1;
    /**
     * Highlighted row on the current title page.
     */
    public static int fadeStep = 0;
    public static boolean confirmShown = false;
    public static boolean cancelShown = false;
    public static boolean helpShown = false;
    /**
     * Level chosen on the level select row, 1 to stats[9].
     */
    public static int difficulty = 1;
    /**
     * True until the first screen is confirmed. While set, showNotify turns sound off and the
     * title shows the sound question.
     */
    public static boolean resetSoundOnShow = true;
    public static boolean softKeyPressed = false;
    public static boolean saveRequested = false;
    public static boolean loadRequested = false;
    /**
     * Page shown by drawNameEntry, 0 to 12.
     */
    public static int bufferCount = 0;
    /**
     * Yes/no choice of the reset prompt; true is yes.
     */
    public static boolean gameOver = false;
	public static int menuLength;
	public static int[] menuValues;
	public static int menuOffset;
	public static byte[] messageBuffer;
	public static int messageLength;
	public static byte[][][] textPages;
	public static byte[][][] textLines;
	public static byte[] packData;
	public static int[] packOffsets;
	public static int layoutX;
	public static int layoutY;
	public static int layoutWidth;
	public static int layoutHeight;
	public static short[] resourceIds;
	public static byte[] titleData;
	public static byte[] nameData;
	public static BitmapFont logoLayer;
	public static byte[] infoData;
	public static boolean soundEnabled;
	public static byte[] saveData;
	public static int markedX = -1;
	public static int markedY = -1;
	public static boolean mapDirty;
	public static int campaignIndex;
	public static int missionIndex;
	public static int winnerSide;
	public static int aiSide;
	public static BitmapFont cursorSprite;
	public static BitmapFont[] iconSprites;
	public static int scrollX;
	public static int scrollY;
	public static byte[][] turnHistory;
	public static int turnNumber;
	public static int roundNumber;
	public static int currentPlayer;
	public static byte[][] speechLines;
	public static int hintIndex;
	public static Graphics bufferGraphics;
	public static int pendingX;
	public static int pendingY;
	public static int eventTail2;
	public static int frameCount;
    public static int gameState;
    public static int selection;
    public static int tick;
    public static boolean redraw;
    public static String message;
    public static int timer;
    public static short mapIndex;
    public static short turnCount;
    public static int paletteIndex;
    public static int frameDelay;
    public static int activeTeam;
   public static int animFrame4;
   public static int localSide;
   public static int tickCount;
   public static int stageIndex;
   public static int[] scores;
   public static int bufferLength;
   public static int bufferPos;
   public static boolean initialized;
   public static int levelCount;
   public static int highlightPalette;
   public static int moveCount;
   public static int tileSize;
   public static byte[][] textRows;
   public static byte[] animationModes;
   public static short[][] eventArgs;
   public static BitmapFont boards;
   public static BitmapFont[] extraFonts;
   public static int autoStartTimer;
   public static int viewCols;
   public static int viewRows;
   public static int unitCount;
   public static int turnSide;
   public static int turnIndex;
   public static int remainingMoves;
   public static int moveIndex;
   public static int lastScore;
   public static int cursorCol;
   public static int healthTile;
   public static int healthVisited;
   public static int cursorVisited;
   public static int dialogEvent;
   public static boolean levelActive;
   public static boolean pausePending;
   public static boolean resumePending;
   public static boolean redrawRequested;
   public static boolean creditsRequested;
   public static boolean menuActionPending;
   public static int listCursor;
   public static int listOffset;
   public static int statusValue;
    public static int frameStartTime;
    public static int lastTickTime;
    public static int[] params;
    public static int holdCounter;
    public static int turnCounter;
    public static byte selectedSlot;
    public static byte[] tempBytes;
    public static byte[] bonusData;
    public static boolean emulator;
    public static int viewMode;
    public static short[][] unitTables;
    public static int infoBoxX;
    public static int infoBoxY;
    public static int highlightTimer;
    public static int animState;
    public static int startPlayer;
    public static int scrollTimer;
    public static boolean cursorDrawn;
    public static boolean boardDirty;
    public static int helperPosX;
    public static int helperPosY;
    public static int turnTimer;
    public static int nullInt;
    public static int targetIndex;
    public static int targetCount;
    public static int moveStep;
    public static int moveTimer;
    public static boolean timerPaused;
    public static int repeatSubAnimId;
    public static int repeatCount;
    public static int repeatDelay;
    public static int attackTimer;
    public static int selectedTarget;
    public static int waitTimer;
    public static int shakeTimer;
    public static boolean debugMode;
    public static int selectedAction;
    public static int usePaletteIndex;
    public static boolean optionsOpen;
    public static boolean flipBoard;
    public static int frameWait;
    public static int extraFlag;
    public static int screenWidth;
    public static int screenHeight;
    public static int[] colors;
    public static int nextState;
    public static BitmapFont[] fonts = new BitmapFont[3];
    public static byte[] mapData;
    public static int[] records = null;
    public static int selectedIndex = -1;
    public static boolean playing;
    public static int gameFlags;
    public static int level;
    public static int turn;
    public static int opponentSide;
    public static int activePhase;
    public static int gameMode;
    public static short[] unitTypeData;
    public static short[][] terrainData;
    public static BitmapFont[] tileSprites;
    public static int mapWidth;
    public static int redrawFlags;
    public static int changedFlags;
    public static int[] shotsFired;
    public static int[] levelHighScores;
    public static int[] sideScores;
    public static byte[][][] units;
    public static int controlledSide;
    public static byte[] initialCounts;
    public static int cursorX;
    public static int cursorY;
    public static int focusIndex;
    public static int menuIndex;
    public static int cursorBlink;
    public static int menuCount;
    public static Graphics offscreenGraphics;
    public static int messageTimer;
    public static int messageId;
    public static boolean resumeGame;
    public static int scrollOffset;
    public static int scrollTarget;
    public static int scrollSpeed;
    public static int scrollLimit;
    public static int         savedSide;
    public static int ringCounter;
    public static boolean levelDone;
    public static int    fromY;
    /**
     * Title sub-screens, drawn instead of a page while menuCursor is -1: text pages, key help,
     * leave question, intro and reset prompt.
     */
    public static boolean showNameEntry;
    public static boolean   locked;
    public static boolean       showSettings;
    public static boolean  settingToggle;
    public static boolean     showIntro;
    public static boolean       showListPrompt;

    /**
     * Builds the state stack and reads the resource index, then pushes state 0 with loadingPhase
     * 0, so the first updates run the shared loading steps. loadResourceIndex must come before
     * anything that calls readBlock.
     */
    public GameCanvas() {
        instance = this;
        flags = new int[16];
        roomOffsets = new int[16];
        buffer = new byte[256];
        currentIndex = -1;
        boardCol = 0;
        loadingPhase = 0;
        itemCode = -1;
        itemCount = -1;
        loadResourceIndex();
        pushState(0);
    }

    /**
     * Starts the game thread on the first show, resets input and the yes/no choices of the confirm
     * screens, and lets the top state react to being shown.
     */
    public final void showNotify() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
        clearKeys();
        needsRedraw = false;
        softKeyPressed = false;
        dialogOpen = false;
        gameOver = false;
        quitChoice = false;
        if (resetSoundOnShow) {
            SoundServer.enabled = false;
        }
        hasRing = true;
        // Event 7 reaches the top state's handler too, after handleEvent's own part has flagged a
        // full redraw.
        handleEvent(currentIndex, 7);
        if (wasHidden) {
            wasHidden = false;
            shouldResume = true;
        }
    }

    /**
     * Clearing input here stops a key from staying held across the pause; event 6 then goes to the
     * state handler.
     */
    public final void hideNotify() {
        clearKeys();
        needsRedraw = true;
        handleEvent(currentIndex, 6);
        if (SoundServer.special) {
            wasHidden = true;
        }
    }

    /**
     * Busy loop with Thread.yield that repaints only when the canvas is shown and 83 ms have
     * passed; serviceRepaints waits for paint to finish, so frames never overlap.
     */
    public final void run() {
        try {
            timestamp = System.currentTimeMillis();
            while (gameThread != null) {
                if (shouldResume) {
                    shouldResume = false;
                    SoundServer.playSound(79);
                }
                if (SoundServer.special) {
                    // A special sound loses its flag once soundLimit ms have passed since it
                    // started.
                    if (System.currentTimeMillis() - SoundServer.lastPlayTime > SoundServer.soundLimit) {
                        SoundServer.special = false;
                    }
                }
                Thread.yield();
                if (!needsRedraw && System.currentTimeMillis() - timestamp >= 83) {
                    repaint();
                    serviceRepaints();
                }
            }
        }
        catch (Exception iterator) {
            iterator.printStackTrace();
        }
        // Reached when gameThread becomes null or an exception ends the loop; either way the
        // MIDlet is destroyed.
        midlet.destroyApp(true);
    }

    public final void paint(Graphics screen) {
        timestamp = System.currentTimeMillis();
        // Keeps the key pressed since the previous paint in frameKeys for this frame.
        frameKeys = lastKey;
        lastKey = 0;
        releasedKeys = 0;
        // With graphics null, any drawing inside an update would throw, so updates only change
        // state.
        graphics = null;
        handleEvent(currentIndex, 2);
        graphics = screen;
        handleEvent(currentIndex, 3);
        if (needsRedraw2) {
            drawStatusBar();
        }
        // Set after each paint. The title handler clears it during its events, so on title pages
        // drawStatusBar draws its texts without filling the bar black first.
        needsFullRepaint = true;
        animTick++;
    }

    /**
     * Draws the 9-pixel bar at y 119 with the texts chosen by setSelection: the left text near x 1
     * and the right text ending near x 127.
     */
    private static void drawStatusBar() {
        graphics.setClip(0, 119, 128, 9);
        if (needsFullRepaint) {
            graphics.setColor(0);
            graphics.fillRect(0, 119, 128, 9);
        }
        if (dataBuffer != null) {
            sprites[0].currentPalette = direction;
            sprites[0].drawBytes(graphics, dataBuffer, 1, 128, 36);
        }
        if (bottomBanner != null) {
            sprites[0].currentPalette = direction;
            sprites[0].drawBytes(graphics, bottomBanner, 127, 128, 40);
        }
        needsRedraw2 = false;
    }

    /**
     * Swaps the status bar texts. The records are read only when an id changes, and then the bar
     * is flagged for redraw; an id of -1 clears that end.
     */
    private static void setSelection(int first, int second) {
        if (lastStatusA != first || lastStatusB != second) {
            needsRedraw2 = true;
            lastStatusA = first;
            lastStatusB = second;
            dataBuffer = (short) lastStatusA != -1 ? readRecord((short) lastStatusA) : null;
            bottomBanner = (short) lastStatusB != -1 ? readRecord((short) lastStatusB) : null;
        }
    }

    private static int readUByte(byte[] buffer, int offset) {
        return buffer[offset] & 255;
    }

    /**
     * Example: bytes 0x01 0x02 0x03 0x04 give 0x01020304. The & 255 masks stop bytes above 127
     * from being sign-extended.
     */
    private static int readBigEndianInt(
            byte[] buffer,
            int offset) {
        return (
                (buffer[offset] & 255) << 24) +
                ((buffer[offset + 1] & 255) << 16) +
                ((buffer[offset + 2] & 255) << 8) +
                (buffer[offset + 3] & 255);
    }

    /**
     * Writes value as four big-endian bytes and returns the next offset, so calls can be chained.
     */
    private static int writeBigEndianInt(
            byte[] buffer,
            int offset,
            int value) {
        buffer[offset] = (byte) (value >> 24 & 255);
        buffer[offset + 1] = (byte) (value >> 16 & 255);
        buffer[offset + 2] = (byte) (value >> 8 & 255);
        buffer[offset + 3] = (byte) (value & 255);
        return offset + 4;
    }

    /**
     * A read failure stops the copy silently and leaves the remaining slots unchanged.
     */
    private static void readShorts(short[] data, int offset,
                                   DataInputStream inputStream, int length) {
        try {
            for (int index = 0; index < length; ++index) {
                data[offset + index] = inputStream.readShort();
            }
        } catch (Exception iterator) {
        }
    }

    /**
     * Reads an int count, scales it by multiplier and fills that many shorts; returns null if the
     * count cannot be read or the array cannot be made.
     */
    private static short[] readShortArray(DataInputStream inputStream,
                                          int multiplier) {
        try {
            short[] data = new short[inputStream.readInt() * multiplier];
            readShorts(data, 0, inputStream, data.length);
            return data;
        } catch (Exception iterator) {
            return null;
        }
    }

    private static short[] readShortArray(DataInputStream inputStream) {
        return readShortArray(inputStream, 1);
    }

    // The high bit of a state slot marks that the state has been entered.
    private static void pushState(int state) {
        // A state that was entered gets exit event 4 before the new state covers it. The new state
        // gets event 0 now and event 5 on its next update.
        if (currentIndex >= 0 && (flags[currentIndex] & Integer.MIN_VALUE) != 0) {
            flags[currentIndex] &= Integer.MAX_VALUE;
            handleEvent(currentIndex, 4);
        }
        flags[++currentIndex] = state;
        roomOffsets[currentIndex + 1] = boardCol;
        handleEvent(currentIndex, 0);
    }

    /**
     * Sends exit event 4 if the top was entered, then event 1, frees the slot and restores
     * boardCol for the level below.
     */
    private static void popState() {
        if ((flags[currentIndex] & Integer.MIN_VALUE) != 0) {
            flags[currentIndex] &= Integer.MAX_VALUE;
            handleEvent(currentIndex, 4);
        }
        handleEvent(currentIndex, 1);
        flags[currentIndex--] = -1;
        boardCol = roomOffsets[currentIndex + 1];
    }

    /**
     * The old top gets events 4 and 1 before the new state gets event 0, and the stack depth stays
     * the same.
     */
    private static void replaceState(int state) {
        if (currentIndex >= 0) {
            popState();
        }
        pushState(state);
    }

    /**
     * Routes an event to the top state. Event 2 first sends event 5 to a state not entered yet,
     * then runs the play-state checks for the pause menu, a dialog and a replay skip, any of which
     * may stop the state's own update for this frame.
     */
    private static void handleEvent(int index, int event) {
        switch (event) {
            case 7: {
                if (isPlayState()) {
                    if (!inGame) {
                        // When the status bar shows record 3589, which setGameState and exitMenu
                        // put there during play, a show opens the pause menu.
                        if (lastStatusA == 3589 || lastStatusB == 3589) {
                            enterMenu();
                        }
                    }
                    dirty = true;
                    currKeys = 0xFFFF;
                    dirtyLeft = 0xFFFF;
                }
                needsRedraw2 = true;
                break;
            }
            case 2: {
                beginUpdate();
                // The entered bit is set before event 5 is sent, so a state that pushes another
                // during its event 5 does not get a second event 5.
                if ((flags[currentIndex] & 0x80000000) == 0) {
                    flags[currentIndex] |= 0x80000000;
                    stateTicks = 0;
                    handleEvent(index, 5);
                }
                if (isPlayState()) {
                    // The pause menu takes input first; while it is open the state update and the
                    // stateTicks count are skipped, which pauses the game.
                    handleMenuInput();
                    if (inGame) {
                        return;
                    }
                    // While a dialog shows, the only input is the skip request: any key for a
                    // layout 8 dialog, else the keys in 327712 (masks 32, 65536 and 262144).
                    if (activeRow != -1) {
                        if ((eventDefs[activeRow][3] == 8 && hasKeyInput()) ||
                                isKeyHeld(327712)) {
                            actionQueued = true;
                        }
                        return;
                    }
                    // During a replay, outside state 5 and with selectedUnit null, the keys in
                    // 393248 (masks 32, 131072 and 262144) stop the replay, end any script and set
                    // showDialog.
                    if (replaying &&
                            (flags[currentIndex] & Integer.MAX_VALUE) != 5 &&
                            selectedUnit == null &&
                            isKeyHeld(393248)) {
                        replaying = false;
                        showDialog = true;
                        animationId = -1;
                    }
                } else {
                    inGame = false;
                }
                break;
            }
            case 3: {
                // With the pause menu open, the draw event shows the menu instead of the state's
                // scene.
                if (isPlayState() && inGame) {
                    updateGameInput();
                    if (needsRedraw2) {
                        clipFullScreen();
                        graphics.setColor(0);
                        graphics.fillRect(0, 119, 128, 9);
                    }
                    return;
                }
            }
        }
        // A state not yet entered draws nothing except a cleared status bar.
        if (event == 3 && (flags[currentIndex] & Integer.MIN_VALUE) == 0) {
            if (needsRedraw2) {
                clipFullScreen();
                graphics.setColor(0);
                graphics.fillRect(0, 119, 128, 9);
            }
            return;
        }
        // extra receives the stack index; the handlers take only the event number.
        runCommand(flags[currentIndex] & Integer.MAX_VALUE, index, event);
        // The update may have pushed or replaced states, so the high bit is read again for
        // whatever is now on top. A state pushed during this update gets its event 5 here, in the
        // same frame, with stateTicks reset to 0.
        if (event == 2) {
            ++stateTicks;
            if ((flags[currentIndex] & Integer.MIN_VALUE) == 0) {
                flags[currentIndex] |= Integer.MIN_VALUE;
                stateTicks = 0;
                handleEvent(index, 5);
                return;
            }
            return;
        }
        // The bar is cleared after the scene, so drawStatusBar draws its texts on black.
        if (event == 3 && isPlayState() && needsRedraw2) {
            clipFullScreen();
            graphics.setColor(0);
            graphics.fillRect(0, 119, 128, 9);
        }
    }

    /**
     * Maps state numbers to handlers: 0 loading, 1 title, 2 start of battle, 3 turn, 4 shots
     * playing out, 5 hand-over, 7 replay, 8 next turn, 9 result, 10 unit selection. States 6 and
     * 11 have no case here, so events to them do nothing.
     */
    private static void runCommand(int command, int extra, int arg) {
        switch (command) {
            case 0: {
                runLoadingStep(arg);
                break;
            }
            case 1: {
                dispatchEvent(arg);
                break;
            }
            case 2: {
                onMenuEvent(arg);
                break;
            }
            case 3: {
                onOptionsEvent(arg);
                break;
            }
            case 4: {
                onPhaseEvent(arg);
                break;
            }
            case 5: {
                onStateEvent(arg);
                break;
            }
            case 7: {
                onSetupEvent(arg);
                break;
            }
            case 8: {
                onTurnEvent(arg);
                break;
            }
            case 9: {
                resultState(arg);
                break;
            }
            case 10: {
                unitSelectState(arg);
                break;
            }
        }
    }

    // Linear congruential generators over two independent seeds.
    private static int nextInt(int bound) {
        // bound must be above 0. Only the upper 16 bits are used, since the low bits of a
        // power-of-two LCG repeat with short periods.
        randomSeed = 1664525 * randomSeed + 1013904223;
        return (randomSeed >>> 16) % bound;
    }

    /**
     * Inclusive on both ends: nextRange(3, 6) is nextInt(4) + 3, so 3, 4, 5 or 6.
     */
    private static int nextRange(int low, int high) {
        return nextInt(high + 1 - low) + low;
    }

    private static int nextIntAlt(int bound) {
        chunkCount = 1664525 * chunkCount + 1013904223;
        return (chunkCount >>> 16) % bound;
    }

    // Expands '%' placeholders into the shared text buffer; "%%" yields a literal '%'.
    private static byte[] formatMessage(byte[] src) {
        int outLen = 0;
        boolean changed = false;
        for (int i = 0; i < src.length; i++) {
            byte ch = src[i];
            // A '%' always takes the next byte as its code letter.
            if (ch == 37) {
                i++;
                ch = src[i];
                changed = true;
                if (ch != 37) {
                    // Each expansion is wrapped between the byte pairs 1,1 and 1,0. Example for %c
                    // with centerX2 9 and centerY2 2: 'C', '-', '1' (since 9 >= 9) and '0' from (9
                    // + 1) % 10, giving C-10.
                    textBuffer[outLen++] = 1;
                    textBuffer[outLen++] = 1;
                    switch (ch) {
                        case 99:
                            textBuffer[outLen++] = (byte) (65 + centerY2);
                            textBuffer[outLen++] = 45;
                            // Row letters start at 'A' for row 0, and column numbers are 1-based.
                            if (centerX2 >= 9) {
                                textBuffer[outLen++] = 49;
                            }
                            textBuffer[outLen++] = (byte) (48 + (centerX2 + 1) % 10);
                            break;
                        default:
                            break;
                        case 108:
                            // Written as a single digit, so shipsAfloat entries must stay within 0 to 9.
                            textBuffer[outLen++] = (byte) (48 + shipsAfloat[playerSide]);
                            break;
                        case 111:
                            textBuffer[outLen++] = (byte) (48 + shipsAfloat[otherSide]);
                            break;
                        case 115:
                            // %s prints the name record of the unit in currentEvent, or nothing
                            // while it is null.
                            if (currentEvent != null) {
                                byte[] string = readRecord(unitStats[currentEvent[1] * 12 + 0]);
                                for (int j = 0; j < string.length; j++) {
                                    textBuffer[outLen++] = string[j];
                                }
                            }
                            break;
                        case 116:
                            textBuffer[outLen++] = (byte) (65 + anchorY[currentSide]);
                            textBuffer[outLen++] = 45;
                            if (anchorX[currentSide] >= 9) {
                                textBuffer[outLen++] = 49;
                            }
                            textBuffer[outLen++] = (byte) (48 + (anchorX[currentSide] + 1) % 10);
                            break;
                    }
                    textBuffer[outLen++] = 1;
                    textBuffer[outLen++] = 0;
                } else {
                    textBuffer[outLen++] = ch;
                }
            } else {
                textBuffer[outLen++] = ch;
            }
        }
        // Without any '%' the input array itself is returned.
        if (changed) {
            byte[] result = new byte[outLen];
            System.arraycopy(textBuffer, 0, result, 0, result.length);
            return result;
        }
        return src;
    }

    /**
     * Marks every cell of both marker grids as unshot (-1).
     */
    private static void clearGrid() {
        for (int row = 0; row < tileFlags.length; row++) {
            for (int col = 0; col < tileFlags[row].length; col++) {
                tileFlags[row][col] = -1;
            }
        }
    }

    /**
     * Resets slot slot of side type to an unplaced unit of its level type: state -5, draw offset
     * from unit stat 4, no flags or overlap bits, and every segment unhit (mark 0, health 100).
     */
    private static void initSprite(int type, int slot) {
        byte[] sprite = unitData[type][slot];
        sprite[0] = (byte) slot;
        sprite[1] = layerTiles[type][slot];
        sprite[2] = 0;
        sprite[3] = 0;
        sprite[4] = 0;
        sprite[6] = (byte) unitStats[sprite[1] * 12 + 4];
        sprite[5] = -5;
        sprite[7] = 0;
        sprite[8] = 0;
        sprite[9] = 0;
        sprite[10] = 0;
        short newCount = unitStats[sprite[1] * 12 + 3];
        for (int i = 0; i < newCount; i++) {
            fogMap[type][sprite[0]][i] = 0;
            mapExtra[type][sprite[0]][i] = 100;
        }
    }

    /**
     * Types 5 to 8 get their own handling: a hit on them leaves marker kind 3, and setActiveUnit
     * treats them apart.
     */
    private static boolean isAirborne(byte[] sprite) {
        switch (sprite[1]) {
            case 5:
            case 6:
            case 7:
            case 8:
                return true;
        }
        return false;
    }

    /**
     * Phase 1 loads the stage set up by the level data; replacing the stack top with state 0
     * restarts the loading steps from stateTicks 0.
     */
    private static void resetLevel() {
        loadingPhase = 1;
        replaceState(0);
    }

    private static boolean isPlayState() {
        // States 2 to 11 are the stage states; play states get the pause menu, the dialog checks
        // and the cleared status bar.
        int state = flags[currentIndex] & Integer.MAX_VALUE;
        // State 9 counts as a play state only while subState is at most 4.
        if (2 <= state && state <= 11 && state != 9) {
            return true;
        } else if (state == 9 && subState <= 4) {
            return true;
        }
        return false;
    }

    /**
     * Returns to the title: clears flags2 bits 2 and 8, drops stage images, reloads the title
     * background if needed, pops to the bottom slot and replaces it with state 1. Popping one
     * state at a time sends each its exit events.
     */
    private static void resetGame() {
        flags2 &= -3;
        flags2 &= -9;
        releaseData();
        if (backgroundSprite == null) {
            backgroundSprite = createLayerAt(readBlock(54), 1, true);
            backgroundSprite.currentPalette = 1;
        }
        fadeStep = 0;
        menuCursor = 0;
        while (currentIndex > 0) {
            popState();
        }
        replaceState(1);
        SoundServer.playSound(79);
    }

    /**
     * One play update: the cursor moves by the current input mode, then the camera moves a quarter
     * of the way towards it.
     */
    private static void resetAll() {
        updateByMode();
        scrollCameraToCursor();
    }

    // Returns the segment index of a unit that covers the given cell, or -1.
    private static int findIndex(byte[] unit, int x, int y) {
        int cx = unit[2];
        int cy = unit[3];
        byte dx = dirDx[unit[4]];
        byte dy = dirDy[unit[4]];
        short count = unitStats[unit[1] * 12 + 3];
        // Walks the cells from the head along the direction. Example: a length-3 unit at (2, 3)
        // facing 0 covers (2,3), (3,3), (4,3), so (4, 3) gives 2 and (5, 3) gives -1.
        for (int i = 0; i < count; i++) {
            if (x == cx && y == cy) {
                return i;
            }
            cx += dx;
            cy += dy;
        }
        return -1;
    }

    /**
     * Only units in state -3 or higher are found, so unplaced (-5), blinking (-4) and effect (-6)
     * units never answer for a cell.
     */
    private static byte[] findSpriteAt(int side, int x, int y) {
        byte[][] units = unitData[side];
        byte count = unitCounts[side];
        for (int i = 0; i < count; i++) {
            byte[] unit;
            if ((unit = units[i])[5] >= -3 &&
                    findIndex(unit, x, y) != -1) {
                return unit;
            }
        }
        return null;
    }

    // Centres on the midpoint between a unit's first and last cell.
    private static void moveSprite(int side, byte[] unit) {
        setCellPositionWithOffset(side, unit[2], unit[3]);
        // The +12 moves from a cell's left corner to its horizontal centre, since a cell is 24
        // pixels wide.
        int midCenterX1 = centerX + 12;
        int midCenterY1 = centerY;
        setCellPositionWithOffset(side,
                unit[2] + dirDx[unit[4]] * (unitStats[unit[1] * 12 + 3] - 1),
                unit[3] + dirDy[unit[4]] * (unitStats[unit[1] * 12 + 3] - 1));
        int midCenterX2 = centerX + 12;
        int midCenterY2 = centerY;
        centerX = (midCenterX1 + midCenterX2) / 2;
        centerY = (midCenterY1 + midCenterY2) / 2;
    }

	/**
	 * Cursor input for mode 0: the action key first, then one direction per frame, kept on the
	 * grid. A move also updates the hovered unit and cursorValid.
	 */
	private static void handleMoveInput() {
		int dx = 0;
		int dy = 0;

		if (!GameCanvas.hasKeyInput()) {
			return;
		}

		// 262176 holds masks 32 and 262144, the select keys.
		if (isKeyHeld(262176)) {
			handleActionKey();
			return;
		}

		// Tutorial step 6 allows only the action key.
		if (tutorialStep == 6) {
			return;
		}

		// Only the first matching direction applies, so two keys in one frame never move
		// diagonally. With layout 0, key '6' (mask 64) or code -4 (mask 8192) moves +x.
		if (isKeyHeld(GameCanvas.TILE_MASKS[GameCanvas.stats[4]][0] | GameCanvas.TILE_MASKS[GameCanvas.stats[4]][4])) {
			dx = 1;
		} else if (isKeyHeld(GameCanvas.TILE_MASKS[GameCanvas.stats[4]][1] | GameCanvas.TILE_MASKS[GameCanvas.stats[4]][5])) {
			dy = -1;
		} else if (isKeyHeld(GameCanvas.TILE_MASKS[GameCanvas.stats[4]][2] | GameCanvas.TILE_MASKS[GameCanvas.stats[4]][6])) {
			dx = -1;
		} else if (isKeyHeld(GameCanvas.TILE_MASKS[GameCanvas.stats[4]][3] | GameCanvas.TILE_MASKS[GameCanvas.stats[4]][7])) {
			dy = 1;
		}

		int nx = centerX2 + dx;
		int ny = centerY2 + dy;
		if (!GameCanvas.inBounds(nx, ny)) {
			return;
		}

		centerX2 = nx;
		centerY2 = ny;

		// Tutorial step 0 advances on the first move, and step 5 when the cursor reaches the hint
		// cell of the side to move.
		if ((dx != 0 || dy != 0) && tutorialStep == 0) {
			advanceStage();
		}

		if ((dx != 0 || dy != 0) && tutorialStep == 5 && centerX2 == anchorX[currentSide] && centerY2 == anchorY[currentSide]) {
			advanceStage();
		}

		// Hovering changes the highlight only while the selection state has not chosen a unit.
		if (activeMapIndex == -1) {
			byte[] unit = GameCanvas.findSpriteAt(activePlayer, centerX2, centerY2);
			// animStep 1 is the status set for types 5 to 8; any move resets it to 0 before the
			// new cell is checked.
			if (animStep == 1) {
				GameCanvas.setGameState(0);
			}

			if (unit != null) {
				GameCanvas.setActiveUnit(unit);
			} else {
				GameCanvas.clearActiveUnit();
			}
		}

		cursorValid = GameCanvas.isPathClear(centerX2, centerY2);
	}

	private static void updateModeSelect() {
		GameCanvas.processState();
	}

	/**
	 * Input mode 2: jumps once to the preset cell, then fires at the cursor if mapLoaded asks for
	 * it.
	 */
	private static void applyPendingMove() {
		if (animFrame != -1 && animDelay != -1) {
			centerX2 = animFrame;
			centerY2 = animDelay;
			cursorValid = GameCanvas.isPathClear(centerX2, centerY2);
			animDelay = -1;
			animFrame = -1;
		}

		if (mapLoaded) {
			mapLoaded = false;
			GameCanvas.undoMove(centerX2, centerY2);
		}
	}

	private static void updateByMode() {
		if (replaying) {
			// replay the recorded path one step at a time
			int frame = cellCounts[currentSide] + shotsLeft - 1;
			if (replayLength > frame) {
				replayStepReady = true;
				replayX = shotX[frame];
				replayY = shotY[frame];
				centerX2 = replayX;
				centerY2 = replayY;
				// The last replayed shot clears hintBuf.
				if (frame == replayLength - 1) {
					hintBuf = null;
				}
			}
		}

		// A replay step fires at once and skips the input of this update.
		if (replayStepReady) {
			replayStepReady = false;
			GameCanvas.undoMove(replayX, replayY);
			return;
		}

		switch (inputMode) {
			case 0: {
				GameCanvas.handleMoveInput();
				break;
			}
			case 1: {
				GameCanvas.updateModeSelect();
				break;
			}
			case 2: {
				GameCanvas.applyPendingMove();
				break;
			}
		}
	}

	/**
	 * Highlights unit unless it already is. Types 5 to 8 set status 1 when their state is 0 or
	 * less; other types are highlighted only if they count for winning and are shown (flag 1) or,
	 * with flags2 bit 8 clear, either bit 64 is set or the cursor is on the mover's own grid.
	 */
	private static void setActiveUnit(byte[] unit) {
		if (unit != moveMask) {
			GameCanvas.clearActiveUnit();
			switch (unit[1]) {
				case 5:
				case 6:
				case 7:
				case 8: {
					if (unit[5] > 0 || animStep == 1) break;
					GameCanvas.setGameState(1);
					break;
				}
				default: {
					if (unitStats[unit[1] * 12 + 6] != 1 || (unit[8] & 1) == 0 && ((flags2 & 8) != 0 || (flags2 & 64) == 0 && activePlayer != currentSide)) break;
					moveMask = unit;
					GameCanvas.readRecord(unitStats[moveMask[1] * 12 + 0]);
					// The shift is (1 - currentSide) << 3, so bits 1-4 are marked in the other
					// side's byte. For player 0 this is 30 << 8 = 0x1E00.
					currKeys |= 30 << (1 - currentSide << 3);
					dirtyLeft |= currKeys;
					break;
				}
			}
		}
	}

	/**
	 * Drops the highlight; the mask bits are updated as in setActiveUnit.
	 */
	private static void clearActiveUnit() {
		if (moveMask != null) {
			moveMask = null;
			currKeys |= 30 << (1 - currentSide << 3);
			dirtyLeft |= currKeys;
		}
	}

	/**
	 * Marker kind at (x, y) in mapIdx's marker grid: 0 miss, 1 hit, 3 hit on types 5 to 8, or -1
	 * when unshot. Flash and age bits are masked off.
	 */
	private static int getTileType(int mapIdx, int x, int y) {
		byte flags;
		if ((flags = tileFlags[mapIdx][y * mapCols + x]) != -1) {
			return flags & 7;
		}
		return -1;
	}

	/**
	 * In state 2 the key asks to start, though not before tutorial step 2 nor at step 3. In state
	 * 3 it fires on the opponent's grid or, on the mover's own grid, gives up the rest of the
	 * turn.
	 */
	private static void handleActionKey() {
        switch (flags[currentIndex] & 0x7FFFFFFF) {
            case 2: {
                if (tutorialStep < 2 || tutorialStep == 3) break;
                recordConfirmCommand();
                if (tutorialStep != 2) break;
                advanceStage();
				break;
            }
            case 3: {
                if (tutorialStep < 6 || tutorialStep == 8) {
					return;
				}
                if (animStep == 1) break;
                // activePlayer is the grid being shown; 1 - currentSide is the grid being shot at.
                if (activePlayer == 1 - currentSide) {
                    undoMove(centerX2, centerY2);
                    break;
                }
                // Without flags2 bit 2, only the local player's turn can be ended this way.
                if ((flags2 & 2) == 0 && currentSide != playerSide || (flags[currentIndex] & 0x7FFFFFFF) != 3) break;
                recordEndTurnCommand();
                break;
            }
        }
	}

	/**
	 * Centres the camera on a cell at once, with no scrolling.
	 */
	private static void snapCameraToCell(int actor, int cellX, int cellY) {
		GameCanvas.setCellPositionWithOffset(actor, cellX, cellY);
		targetX = centerX + 12;
		targetY = centerY;
	}

	/**
	 * Keeps the camera 64 pixels, half the screen, inside the grid's pixel span. Example with
	 * origin 0 on a 10 by 10 grid: min 64, max 0 + 120 + 120 - 64 = 176, so x 30 becomes 64.
	 */
	private static int clampCameraX(int actor, int x) {
		int origin = hitBox[(actor << 1) + 0];
		int min = origin + 64;
		int max = origin + mapHeight * 12 + mapCols * 12 - 64;
		// map narrower than the screen: center it
		if (max < min) {
			return max + min >> 1;
		}
		if (x < min) {
			return min;
		}
		if (x <= max) {
			return x;
		}
		return max;
	}

	/**
	 * Same rule vertically: columns reach 6 pixels per cell up and rows 6 per cell down, with
	 * margins of 20 and 10 pixels, and the range is shifted by the panel position.
	 */
	private static int clampCameraY(int actor, int y) {
		int origin = hitBox[(actor << 1) + 1];
		int min = origin - mapCols * 6 - 20 + (ammo >> 1) + cursorOffset;
		int max = origin + mapHeight * 6 + 10 - (ammo >> 1) + cursorOffset;
		// map lower than the view: center it
		if (max < min) {
			return max + min >> 1;
		}
		if (y < min) {
			return min;
		}
		if (y <= max) {
			return y;
		}
		return max;
	}

	/**
	 * Pixel centre of the cursor cell on the shown grid.
	 */
	private static void computeCursorPixel() {
		GameCanvas.setCellPositionWithOffset(activePlayer, centerX2, centerY2);
		centerX += 12;
		centerY = centerY;
	}

	private static void scrollCameraToCursor() {
		GameCanvas.computeCursorPixel();
		GameCanvas.stepCamera(1, 4, GameCanvas.clampCameraX(activePlayer, centerX), GameCanvas.clampCameraY(activePlayer, centerY));
	}

	// moves the camera num/den of the way to the destination; true once it has arrived
	private static boolean stepCamera(int num, int den, int destX, int destY) {
		if (targetX == destX && targetY == destY) {
			return true;
		}
		cameraMoving = true;
		int oldX = targetX;
		int oldY = targetY;
		int dx = destX - targetX;
		int dy = destY - targetY;
		// Example from 0 to 10 at 1/4: 2, 4, 5, 6, 7, then the rest is under 4 and the fallback
		// below moves it 1 at a time to 10.
		targetX += dx * num / den;
		targetY += dy * num / den;
		// make sure the camera moves at least a little each step
		if (targetX == oldX) {
			// Java division truncates toward zero, so for dx -3 the step is 0 and dx >> 1 adds -2.
			targetX += dx >> 1;
			if (targetX == oldX) {
				targetX += dx;
			}
		}
		if (targetY == oldY) {
			targetY += dy >> 1;
			if (targetY == oldY) {
				targetY += dy;
			}
		}
		return false;
	}

	/**
	 * Clears the used-this-round bit (2) of every unit of the side, so the selection can pick them
	 * again.
	 */
	private static void resetUnitActions(int side) {
		byte count = unitCounts[side];
		for (int i = 0; i < count; ++i) {
			byte[] unit = unitData[side][i];
			unit[8] &= ~2;
			if ((flags2 & 256) != 0) {
				morale[side] += 0;
				if (morale[side] > 6) {
					morale[side] = 6;
				}
			}
		}
	}

	private static void beginTurn() {
		// A non-zero levelShotsPerTurn overrides the side's ships afloat.
		pathLength = shotsLeft = levelShotsPerTurn == 0 ? shipsAfloat[currentSide] : levelShotsPerTurn;
		// chooseMode gives 0 (keys) for the local side or with flags2 bit 2, and 1 (AI) otherwise;
		// an AI turn picks its first target right away.
		inputMode = GameCanvas.chooseMode();
		aiTargetX = -1;
		aiTargetY = -1;
		pathBuffer = null;
		if (inputMode == 1) {
			GameCanvas.resetIdle();
		}
		// Hints for the local player when flags2 bit 2 is clear, each given only while the side
		// has no hint cell.
		if ((flags2 & 2) == 0 && currentSide == playerSide) {
			// countOwnCells counts misses (flag 1) among the last five shots, so this fires after
			// five misses in a row and plays script 19 or 20.
			if (cellCounts[currentSide] >= 5 && anchorX[currentSide] == -1 && !replaying && GameCanvas.countOwnCells(currentSide, 5) == 5) {
				GameCanvas.saveAnchor();
				GameCanvas.startAnimation(19 + nextIntAlt(2));
			}
			// Hits among the last ten shots: two hits give 20 < 25 and start script 21, three give
			// 30 and do not.
			if (cellCounts[currentSide] >= 10 && anchorX[currentSide] == -1 && !replaying && GameCanvas.countFlaggedCells(currentSide, 10) * 100 / 10 < 25) {
				GameCanvas.saveAnchor();
				GameCanvas.startAnimation(21);
			}
		}
		++totals[currentSide];
		autoFire = true;
	}

    private static void tickUnitTimers(int side) {
        byte n = unitCounts[side];
        for (int i = 0; i < n; ++i) {
            if ((flags2 & 256) == 0) continue;
            morale[side] += 0;
            if (morale[side] <= 6) continue;
            morale[side] = 6;
        }
    }

    /**
     * Random afloat unit of side that counts for winning.
     */
    private static byte[] findFirstMovable(int side) {
        return findMovableUnit(side, false);
    }

	/**
	 * Picks uniformly among the side's afloat units that count for winning and, with
	 * allowAltState, are shown: the first pass counts them, nextInt(count) chooses one, and the
	 * second pass returns it. Null when none qualifies.
	 */
	private static byte[] findMovableUnit(int side, boolean allowAltState) {
		byte[] unit;
		int total = GameCanvas.unitCounts[side];
		int u = 0;
		int count = 0;
		for (u = 0; u < total; ++u) {
			unit = GameCanvas.unitData[side][u];
			if (unit[5] <= 0 || GameCanvas.unitStats[unit[1] * 12 + 6] != 1 || allowAltState && (unit[8] & 1) == 0) continue;
			++count;
		}
		if (count > 0) {
			int selection = 0;
			int step = 0;
			selection = GameCanvas.nextInt(count);
			for (u = 0; u < total; ++u) {
				unit = GameCanvas.unitData[side][u];
				// step advances only for qualifying units, so the chosen index counts qualifying
				// units only.
				if (unit[5] <= 0 || GameCanvas.unitStats[unit[1] * 12 + 6] != 1 || allowAltState && (unit[8] & 1) == 0 || step++ != selection) continue;
				return unit;
			}
		}
		return null;
	}

    /**
     * Segment index of a random unhit cell. unit[5] is the number of unhit cells, so
     * nextInt(unit[5]) picks which one. Example: a length-4 unit hit only at segment 1 has unit[5]
     * 3; a draw of 2 skips segments 0 and 2 and returns 3.
     */
    private static int findMovableDirection(int side, byte[] unit) {
        int numKeysLeft = nextInt(unit[5]);
        int numKeys = unitStats[unit[1] * 12 + 3];
        short index = 0;
        while (index < numKeys) {
            if (mapExtra[side][unit[0]][index] > 0 && numKeysLeft-- == 0) {
                return index;
            }
            index = (short)(index + 1);
        }
        return -1;
    }

    /**
     * Stores a cell position, not pixels, in centerX and centerY: an unhit cell of a random afloat
     * unit of side.
     */
    private static void computeUnitScreenPos(int side) {
        byte[] unit = GameCanvas.findFirstMovable(side);
        int direction = GameCanvas.findMovableDirection(side, unit);
        int tx = unit[2] + GameCanvas.dirDx[unit[4]] * direction;
        int ty = unit[3] + GameCanvas.dirDy[unit[4]] * direction;
        GameCanvas.centerX = tx;
        GameCanvas.centerY = ty;
    }

	/**
	 * Random cell for the AI that is still unshot and holds no unhit segment of side of. After 200
	 * failed draws it gives up with -1, -1.
	 */
	private static void pickRandomSpot(int of) {
		int attempts = 0;
		do {
			aiTargetX = nextInt(mapCols);
			aiTargetY = nextInt(mapHeight);
			if (++attempts < 200) continue;
			aiTargetX = -1;
			aiTargetY = -1;
			return;
		} while (!isPathClear(aiTargetX, aiTargetY) || getTileWeight(of, aiTargetX, aiTargetY) > 0);
	}

	/**
	 * Hint cell for the side to move: an unhit cell of a random afloat unit of the other side.
	 */
	private static void saveAnchor() {
		computeUnitScreenPos(1 - currentSide);
		anchorX[currentSide] = centerX;
		anchorY[currentSide] = centerY;
	}

	/**
	 * Takes the start request once: 1 becomes 2 and true is returned only that time.
	 */
	private static boolean consumeStartFlag() {
		if (confirmState == 1) {
			confirmState = 2;
			return true;
		}
		return false;
	}

	/**
	 * Hits (flag 2) among the last count shots of mapIdx. Callers check that at least count shots
	 * exist, since the loop goes down to index cellCounts - count.
	 */
	private static int countFlaggedCells(int mapIdx, int count) {
		int found = 0;
		int i = cellCounts[mapIdx] - 1;
		while (i >= cellCounts[mapIdx] - count) {
			if ((cellFlags[mapIdx][i] & 2) != 0) {
				++found;
			}
			--i;
		}
		return found;
	}

	/**
	 * Misses (flag 1) among the last count shots, read from the rows of currentSide.
	 */
	private static int countOwnCells(int mapIdx, int count) {
		int found = 0;
		int i = cellCounts[mapIdx] - 1;
		while (i >= cellCounts[mapIdx] - count) {
			if ((cellFlags[currentSide][i] & 1) != 0) {
				++found;
			}
			--i;
		}
		return found;
	}

    /**
     * Share of the side's counting cells still unhit, scaled to total. Example: units of length 3
     * and 2 with one hit cell leave 4 of 5, so total 100 gives 80.
     */
    private static int averageCoverage(int side, int total) {
        int countAccum = 0;
        int avgAccum = 0;
        for (int owner = 0; owner < unitCounts[side]; ++owner) {
            short step;
            byte[] u = unitData[side][owner];
            if (unitStats[u[1] * 12 + 6] != 1) continue;
            countAccum += step = unitStats[u[1] * 12 + 3];
            byte[] region = mapExtra[side][u[0]];
            for (int cell = 0; cell < step; ++cell) {
                if (region[cell] <= 0) continue;
                ++avgAccum;
            }
        }
        return avgAccum * total / countAccum;
    }

    private static int getDefaultIndex() {
        return 0;
    }

    /**
     * Counts units that count for winning whatever their state, so at load time it gives the fleet
     * size.
     */
    private static int countMovableUnits(int side) {
        int count = 0;
        for (int i = 0; i < unitCounts[side]; ++i) {
            byte[] unit = GameCanvas.unitData[side][i];
            if (GameCanvas.unitStats[unit[1] * 12 + 6] != 1) continue;
            ++count;
        }
        return count;
    }

	/**
	 * The first step shows at once; redrawScreen plays the rest as animationTimer grows.
	 */
	private static void startAnimation(int animId) {
		animationId = animId;
		animationTimer = 0;
		playAnimation();
	}

	/**
	 * Script for the current tutorial step: step 0 uses 35, or 36 under control layout 2, and
	 * steps 1 to 10 use 37 to 46. Any other step shows nothing.
	 */
	private static void showStageMessage() {
        int animId;
        switch (tutorialStep) {
            case 0: {
                animId = stats[4] == 2 ? 36 : 35;
                break;
            }
            case 1: {
                animId = 37;
                break;
            }
            case 2: {
                animId = 38;
                break;
            }
            case 3: {
                animId = 39;
                break;
            }
            case 4: {
                animId = 40;
                break;
            }
            case 5: {
                animId = 41;
                break;
            }
            case 6: {
                animId = 42;
                break;
            }
            case 7: {
                animId = 43;
                break;
            }
            case 8: {
                animId = 44;
                break;
            }
            case 9: {
                animId = 45;
                break;
            }
            case 10: {
                animId = 46;
                break;
            }
            default: {
                return;
            }
        }
        startAnimation(animId);
	}

	/**
	 * Each tutorial advance starts the script of the new step.
	 */
	private static void advanceStage() {
		++tutorialStep;
		showStageMessage();
	}

	/**
	 * Shows the current step of the script: the pair index is animationTimer / step * 2, the
	 * speaker picks the panel, and the text is formatted and wrapped to 119 pixels. Example: timer
	 * 72 with step 36 gives index 4, the third pair.
	 */
	private static void playAnimation() {
		int frame = animationTimer / (tutorialStep == 65535 ? 24 : 36) << 1;
		short speaker = animFrames[animationId][frame];
		// Speaker 0 means the local player's panel; with flags2 bit 8 during the other side's
		// turn, speaker 1 does.
		int side = (flags2 & 8) != 0 && currentSide == otherSide
				? (speaker == 1 ? playerSide : otherSide)
				: (speaker == 0 ? playerSide : otherSide);
		short textId = animFrames[animationId][frame + 1];
		byte[] text = GameCanvas.formatMessage(GameCanvas.readRecord(textId));
		bonusRows[side] = text;
		sprites[0].wrapLines(text, 119, true);
		currKeys |= 6 << (side << 3);
		dirtyLeft |= currKeys;
	}

    private static void enqueueEvent(int kind, int val) {
        // The queue is a ring of 20 slots. eventTail is the last written slot, comboCount is the
        // head and autoTimer is the size. Events of kind 27 or lower are queued only when
        // stats[3] is 1.
        if (kind > 27 || stats[3] == 1) {
            eventTail = (eventTail + 1) % 20;
            eventX[eventTail] = kind;
            eventY[eventTail] = val;
            ++autoTimer;
        }
    }

    /**
     * Queues an event and shows it at once when no dialog is up.
     */
    private static void enqueueAndProcess(int kind, int val) {
        GameCanvas.enqueueEvent(kind, val);
        GameCanvas.processEventQueue();
    }

    private static void processEventQueue() {
        if (activeRow != -1 || autoTimer <= 0) {
            return;
        }
        GameCanvas.dispatchNextEvent();
    }

    /**
     * Takes the head of the ring, opens it through loadMusic and sets status 2.
     */
    private static void dispatchNextEvent() {
        GameCanvas.loadMusic(eventX[comboCount], eventY[comboCount]);
        --autoTimer;
        comboCount = (comboCount + 1) % 20;
        GameCanvas.setGameState(2);
    }

    private static void resetEventQueue() {
        for (int i = 0; i < 20; ++i) {
            eventY[i] = -1;
            eventX[i] = -1;
        }
        comboCount = 0;
        eventTail = -1;
        autoTimer = 0;
    }

    /**
     * Opens dialog row track: formats its three texts and sets size and length by layout kind.
     * Layout 8 fills the screen (height 128, 43200 ticks), 5 runs 32 ticks, others 96. Sound
     * volume plays when it is not -1 and either no dialog was open or the old one's tick count was
     * above 0.
     */
    private static void loadMusic(int track, int volume) {
        int old = activeRow;
        int oldtick = dialogTick2;
        activeRow = track;
        dialogTick2 = 6;
        dialogStarted = true;
        dialogLength = 96;
        dialogHeight = 64;
        short[] row = eventDefs[activeRow];
        if (row[0] != -1) {
            dialogHeading = GameCanvas.formatMessage(GameCanvas.readRecord(row[0]));
        } else {
            dialogHeading = null;
        }
        if (row[1] != -1) {
            dialogMessage = GameCanvas.formatMessage(GameCanvas.readRecord(row[1]));
        } else {
            dialogMessage = null;
        }
        if (row[2] != -1) {
            dialogPortrait = GameCanvas.formatMessage(GameCanvas.readRecord(row[2]));
        } else {
            dialogPortrait = null;
        }
        if (row[3] == 4) {
            dialogPortrait = GameCanvas.readRecord(GameCanvas.actorDefs[GameCanvas.portraitIndex][0]);
        } else if (row[3] == 8) {
            dialogHeight = 128;
            dialogLength = 43200;
        } else if (row[3] == 5) {
            dialogLength = 32;
        } else if (row[3] == 2) {
            dialogStarted = true;
        }
        if (dialogPortrait != null) {
            sprites[0].wrapLines(dialogPortrait, 124, true);
        }
        if ((old == -1 || oldtick > 0) && volume != -1) {
            SoundServer.playSound((int)volume);
        }
        // Centres the box vertically: height 64 gives y 31, height 128 gives -1.
        dialogY = 64 - (dialogHeight >> 1) - 1;
        actionQueued = false;
    }

    /**
     * Sets animStep and the status bar texts: record 3589 on the left, plus 3598 on the right in
     * status 4. While replaying with selectedUnit null, any status other than 2 becomes 4.
     */
    private static void setGameState(int gs) {
        if (GameCanvas.replaying && gs != 4 && GameCanvas.selectedUnit == null && gs != 2) {
            gs = 4;
            GameCanvas.needsRedraw2 = true;
        }
        
        GameCanvas.animStep = gs;
        int ks0 = 3589;
        int ks1 = -1;
        
        if (gs == 4) {
            ks1 = 3598;
        }
        GameCanvas.setSelection(ks0, ks1);
	}

	private static BitmapFont loadLayerFromIndex(int index) {
		byte[] data = GameCanvas.readBlock((int)index);
		return GameCanvas.createLayerFromBytes(data);
	}

	private static BitmapFont loadLayer(int index, boolean wrap) {
		byte[] data = GameCanvas.readBlock((int)index);
		return GameCanvas.createLayer(data, (boolean)wrap);
	}

	private static BitmapFont createLayerFromBytes(byte[] data) {
		return GameCanvas.createLayer(data, (boolean)true);
	}

	private static BitmapFont createLayer(byte[] data, boolean wrap) {
		return GameCanvas.createLayerAt(data, (int)0, (boolean)wrap);
	}

	/**
	 * Loads a sprite from raw data and sets its palette; with wrap set, that palette is cached and
	 * the raw pixel data dropped.
	 */
	private static BitmapFont createLayerAt(byte[] data, int palette, boolean wrap) {
		BitmapFont layer = new BitmapFont();
		layer.load(data, (int)0);
		if (wrap) {
			layer.cacheRange((int)palette, (int)0, (int)-1, (int)-1);
			layer.pixelData = null;
		}
		layer.currentPalette = palette;
		return layer;
	}

    /**
     * Clip to the map panel: ammo rows from cursorOffset down.
     */
    private static void clipBottomPanel() {
        GameCanvas.graphics.setClip(0, GameCanvas.cursorOffset, 128, GameCanvas.ammo);
    }

    private static void clipTopPanel() {
        GameCanvas.graphics.setClip(0, 0, 128, GameCanvas.cursorOffset);
    }

    private static void clipStatusPanel() {
        int top = GameCanvas.cursorOffset + GameCanvas.ammo;
        GameCanvas.graphics.setClip(0, top, 128, 17);
    }

    private static void clipFullScreen() {
        GameCanvas.graphics.setClip(0, 0, 128, 128);
    }

    // isometric cell to pixel offset
    private static void setCellPosition(int cellX, int cellY) {
        // One step in x moves 12 right and 6 up, one step in y moves 12 right and 6 down. Example:
        // cell (1, 0) is (12, -6) and cell (1, 1) is (24, 0).
        centerX = 12 * cellX + 12 * cellY;
        centerY = -6 * cellX + 6 * cellY;
    }

	/**
	 * Adds the side's grid origin, giving map pixels for that side's grid.
	 */
	private static void setCellPositionWithOffset(int actor, int cellX, int cellY) {
		GameCanvas.setCellPosition((int)cellX, (int)cellY);
		centerX += hitBox[(actor << 1) + 0];
		centerY += hitBox[(actor << 1) + 1];
	}

    /**
     * Map pixels to screen pixels: the camera point (targetX + 3, targetY + 3, plus shake) lands
     * at x 64 and at y cursorOffset + ammo / 2. Example: px = targetX + 3 with no shake gives x
     * 64.
     */
    private static void setPixelPosition(int px, int py) {
        GameCanvas.centerX = px - (GameCanvas.targetX + GameCanvas.shakeX + 3) + 64;
        GameCanvas.centerY = py - (GameCanvas.targetY + GameCanvas.shakeY + 3) + GameCanvas.cursorOffset + (GameCanvas.ammo >> 1);
    }

    /**
     * Inverse of setCellPositionWithOffset using integer division. Example with origin (0, 0):
     * pixel (24, 0) gives x (2 - 0) / 2 = 1 and y 0 + 1 = 1, the cell (1, 1).
     */
    private static void screenToCell(int actor, int px, int py) {
        GameCanvas.centerX = ((px - GameCanvas.hitBox[(actor << 1) + 0]) / 12 - (py - GameCanvas.hitBox[(actor << 1) + 1]) / 6) / 2;
        GameCanvas.centerY = (py - GameCanvas.hitBox[(actor << 1) + 1]) / 6 + GameCanvas.centerX;
    }

	private static void drawAtCell(BitmapFont layer, int p, int actor, int cellX, int cellY) {
		GameCanvas.setCellPositionWithOffset((int)actor, (int)cellX, (int)cellY);
		GameCanvas.drawAtPixel((BitmapFont)layer, (int)p, (int)GameCanvas.centerX, (int)GameCanvas.centerY);
	}

    private static void drawAtPixel(BitmapFont layer, int group, int px, int py) {
        GameCanvas.setPixelPosition(px, py);
        GameCanvas.drawLayer(layer, group, GameCanvas.centerX, GameCanvas.centerY);
    }

	private static void drawLayer(BitmapFont layer, int p, int x, int y) {
		layer.drawGroup(GameCanvas.graphics, p, x, y, 0, 0, 0);
	}

    private static void drawLayerFrame(BitmapFont layer, int group, int x, int y, int frame) {
        layer.drawGroupTransformed(GameCanvas.graphics, group, x, y, frame, 0, 0, 0);
    }

	private static void drawAtCellOffset(BitmapFont layer, int p, int frame, int actor, int cellX, int cellY) {
		GameCanvas.setCellPositionWithOffset((int)actor, (int)cellX, (int)cellY);
		GameCanvas.setPixelPosition((int)GameCanvas.centerX, (int)GameCanvas.centerY);
		layer.drawGroupTransformed(GameCanvas.graphics, p, frame, GameCanvas.centerX, GameCanvas.centerY, 0, 0, 0);
	}

    private static void drawAtPixelOffset(BitmapFont layer, int group, int frame, int px, int py) {
        GameCanvas.setPixelPosition(px, py);
        layer.drawGroupTransformed(GameCanvas.graphics, group, frame, GameCanvas.centerX, GameCanvas.centerY, 0, 0, 0);
    }

    /**
     * Draws the map panel in order: background tiles, blinking and sinking units, flashing shot
     * markers, cursor and selection markers, the units with their hit marks (skipped while the
     * selection state has a unit unless forceRedrawAll), then the marker ageing pass, the
     * render-list checks and the destination marker.
     */
    private static void renderAll() {
        // Resets pickFrame's counter so each frame draws the same sequence of frames.
        GameCanvas.randomCounter = 0;
        GameCanvas.updateEffects();
        GameCanvas.clipBottomPanel();
        GameCanvas.graphics.translate(0, GameCanvas.cursorOffset + 0);
        GameCanvas.renderCamera();
        GameCanvas.updateSpriteFrames(1);
        GameCanvas.updateSpriteFrames(0);
		GameCanvas.animateUnits(false,1);
		GameCanvas.animateUnits(false,0);
        GameCanvas.paintTargets();
        if (GameCanvas.activeMapIndex == -1 || GameCanvas.forceRedrawAll) {
            GameCanvas.updateAltSpriteFrames(1);
            GameCanvas.updateAltSpriteFrames(0);
        }
        GameCanvas.drawActorHighlights();
		GameCanvas.animateUnits(true,1);
		GameCanvas.animateUnits(true,0);
        GameCanvas.drawRenderList(1);
        GameCanvas.drawRenderList(0);
        GameCanvas.paintDestinationMarker();
        GameCanvas.graphics.translate(0, -(GameCanvas.cursorOffset + 0));
    }

    /**
     * Redraws the map only when no dialog covers it or a redraw is pending, then the panels. While
     * replaying with selectedUnit null it blacks out the panels and blinks record 10241 instead.
     */
    private static void renderFrame() {
        // A dialog counts as idle when none is open or it is in its last 6 ticks.
        boolean dialogIdle = GameCanvas.activeRow == -1 || GameCanvas.dialogTick2 >= GameCanvas.dialogLength - 6;
        if (dialogIdle || GameCanvas.dirty) {
            GameCanvas.renderAll();
            GameCanvas.dirty = false;
        }
        if (GameCanvas.replaying && GameCanvas.selectedUnit == null) {
            GameCanvas.clipFullScreen();
            if (dialogIdle) {
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, 128, GameCanvas.cursorOffset);
                GameCanvas.graphics.fillRect(0, GameCanvas.cursorOffset + GameCanvas.ammo, 128, 17);
                // animTick & 4 is 0 or 4, so the text shows for four frames and hides for four.
                if ((GameCanvas.animTick & 4) < 2) {
                    GameCanvas.sprites[0].currentPalette = 0;
                    GameCanvas.sprites[2].drawBytes(GameCanvas.graphics, GameCanvas.readRecord(10241), 126, 7, 24);
                }
            }
            GameCanvas.updateDialog();
            GameCanvas.currKeys = 65535;
            GameCanvas.dirtyLeft = 65535;
            return;
        }
        GameCanvas.redrawScreen();
    }

    /**
     * Tile column and row at the top-left of the view: the camera minus half the screen, divided
     * into 24 by 12 tiles.
     */
    private static void renderCamera() {
        int mapX = (GameCanvas.targetX + GameCanvas.shakeX + 3 - 64) / 24;
        int mapY = (GameCanvas.targetY + GameCanvas.shakeY + 3 - 64) / 12;
        if (GameCanvas.cameraMoving) {
            GameCanvas.scrollView(mapX, mapY);
            GameCanvas.cameraMoving = false;
        }
        GameCanvas.drawBackground();
    }

    /**
     * Pretends the last drawn view began one full view width and height before 0, so the next
     * scrollView redraws every visible tile. With the 168 by 108 buffer that is column -7 and row
     * -9.
     */
    private static void recenterCamera() {
        cameraZoom = -cameraX / 24;
        lastScrollY = -cameraY / 12;
        cameraMoving = true;
    }

    /**
     * Redraws into the wrapping back buffer only the tile strips that entered the view; n is the
     * view width of 7 tiles and n2 its height of 9. For a move right, columns from the old right
     * edge to the new one are drawn, and a move larger than the view is cut to one view width.
     * Each strip is drawn three times with masks 1, 2 and 4, so units go over terrain and cursor
     * lines over units.
     */
    private static void scrollView(int newX, int newY) {
        int n = cameraX / 24;
        int n2 = cameraY / 12;
        int n3 = newX;
        int n4 = newX;
        int n5 = newY;
        int n6 = newY;
        if (cameraZoom < newX) {
            n3 = cameraZoom + n;
            n4 = newX + n;
            if (n3 < n4 - n) {
                n3 = n4 - n;
            }
            if (n4 > frameWidths[0]) {
                n4 = frameWidths[0];
            }
        } else if (newX < cameraZoom) {
            n4 = cameraZoom;
            n3 = newX;
            if (n4 > n3 + n) {
                n4 = n3 + n;
            }
            if (n3 < 0) {
                n3 = 0;
            }
        }
        if (lastScrollY < newY) {
            n5 = lastScrollY + n2;
            n6 = newY + n2;
            if (n5 < n6 - n2) {
                n5 = n6 - n2;
            }
            if (n6 > delayTimers[0]) {
                n6 = delayTimers[0];
            }
        } else if (newY < lastScrollY) {
            n6 = lastScrollY;
            n5 = newY;
            if (n6 > n5 + n2) {
                n6 = n5 + n2;
            }
            if (n5 < 0) {
                n5 = 0;
            }
        }
        for (int i = 0; i < 3; ++i) {
            int n10;
            if (n3 < n4) {
                int n7 = n5;
                if (n7 > delayTimers[0]) {
                    n7 = delayTimers[0];
                }
                int n8 = newY;
                if (n8 < 0) {
                    n8 = 0;
                }
                for (n10 = n8; n10 < n7; ++n10) {
                    drawTileSpan(n3, n4, n10, 1 << i);
                }
            }
            if (n5 < n6) {
                n10 = newX + n;
                if (n10 > frameWidths[0]) {
                    n10 = frameWidths[0];
                }
                for (int n9 = n5; n9 < n6; ++n9) {
                    drawTileSpan(newX, n10, n9, 1 << i);
                }
            }
            if (n3 < n4) {
                n10 = newY + n2;
                if (n10 > delayTimers[0]) {
                    n10 = delayTimers[0];
                }
                int n8 = n6;
                if (n8 < 0) {
                    n8 = 0;
                }
                for (int n11 = n8; n11 < n10; ++n11) {
                    drawTileSpan(n3, n4, n11, 1 << i);
                }
            }
        }
        cameraZoom = newX;
        lastScrollY = newY;
    }

    private static void drawTileSpan(final int from, final int to, final int n3, final int n4) {
        for (int i = from; i < to; ++i) {
            drawTile(i, n3, n4);
        }
    }

    /*
     * Reads a cell's flags; cells just outside the map return a border label code.
     */
    private static int tileAt(final byte[] array, final int n, final int n2) {
        if (n >= 0 && n < mapCols && n2 >= 0 && n2 < mapHeight) {
            return array[n2 * mapCols + n];
        }
        // Border codes put the row or column number in bits 4 and up with kind 5; 256 marks a
        // column number printed as a digit, and 512 moves the label 14 pixels in instead of 7.
        // Example: column 3 above the grid gives 3 << 4 | 5 | 256 | 512.
        if (n >= 0 && n < mapCols && n2 == -1) {
            return n << 4 | 0x5 | 256 | 512;
        }
        if (n >= 0 && n < mapCols && n2 == mapHeight) {
            return n << 4 | 0x5 | 256;
        }
        if (n2 >= 0 && n2 < mapHeight && n == -1) {
            return n2 << 4 | 0x5 | 512;
        }
        if (n2 >= 0 && n2 < mapHeight && n == mapCols) {
            return n2 << 4 | 0x5;
        }
        return -1;
    }

    /**
     * Draws the marker or label for code n4 at screen (n5, n6): kind 5 prints a border label, 0
     * and 3 fill the cell with a gradient (3 adds a 'B'), and 1 uses one colour pair for a unit
     * that is afloat or sinking and another for states -1 and -3.
     */
    private static void drawTileBadge(final Graphics gfx, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        final int n7 = n4 & 0x7;
        int n8 = (n4 & 0xF0) >> 4;
        if (n7 == 5) {
            int n9 = n5 + (((n4 & 0x200) != 0x0) ? 14 : 7);
            int n10 = n6 - 2;
            sprites[0].currentPalette = 0;
            final boolean b = (n4 & 0x100) != 0x0;
            int n11 = 0;
            // Column labels are 1-based digits: column 9 gives '1' then 9 - 10 + '1' = '0', that
            // is 10. Row labels are letters from 'A'.
            if (b && n8 > 8) {
                textBuffer[n11++] = 49;
                n8 -= 10;
            }
            textBuffer[n11++] = (byte)(n8 + (b ? 49 : 65));
            BitmapFont.setRange(0, n11);
            sprites[0].drawBytes(gfx, textBuffer, n9, n10, 0);
            BitmapFont.setRange(-1, -1);
            return;
        }
        switch (n7) {
            case 0: {
                drawGradientLines(gfx, n5, n6 - 6, 24, 12, colorTable[offsetX * 31 + 13 + offsetY], colorTable[offsetX * 31 + 16 + offsetY], 5);
                break;
            }
            case 3: {
                drawGradientLines(gfx, n5, n6 - 6, 24, 12, colorTable[offsetX * 31 + 25 + offsetY], colorTable[offsetX * 31 + 28 + offsetY], 5);
                sprites[1].currentPalette = 0;
                sprites[1].drawText(gfx, "B", n5 + 12, n6, 3);
                break;
            }
            case 1: {
                final byte[] unitAt = findSpriteAt(n, n2, n3);
                if (unitAt != null) {
                    if (unitAt[5] != -1 && unitAt[5] != -3) {
                        drawGradientLines(gfx, n5, n6 - 6, 24, 12, colorTable[offsetX * 31 + 7 + offsetY], colorTable[offsetX * 31 + 10 + offsetY], 5);
                        break;
                    }
                    drawGradientLines(gfx, n5, n6 - 6, 24, 12, colorTable[offsetX * 31 + 19 + offsetY], colorTable[offsetX * 31 + 22 + offsetY], 5);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Per-step change of one colour channel in 8.8 fixed point. Example: red 0 to 255 over 5 steps
     * gives (255 << 8) / 5 = 13056, about 51 per step.
     */
    private static int redStep(int c1, int c2, int steps) {
        return ((((c2 >> 16) & 0xFF) << 8) - (((c1 >> 16) & 0xFF) << 8)) / steps;
    }

    private static int greenStep(int c1, int c2, int steps) {
        return ((((c2 >> 8) & 0xFF) << 8) - (((c1 >> 8) & 0xFF) << 8)) / steps;
    }

    private static int blueStep(int c1, int c2, int steps) {
        return (((c2 & 0xFF) << 8) - ((c1 & 0xFF) << 8)) / steps;
    }

    /**
     * Fills a box with lines whose colour runs from startColor to endColor. Mode bit 1 draws
     * horizontal lines, bit 4 narrows them into a diamond and bit 8 skips every other line; -1 as
     * either colour draws nothing.
     */
    private static void drawGradientLines(Graphics gfx, int x, int y, int width, int height, int startColor, int endColor, int mode) {
        if (startColor == -1 || endColor == -1) return;
        
        int depth, length;
        int step;
        
        if ((mode & 1) != 0) {
            depth = height;
            length = width;
            step = (mode & 4) != 0 ? 1 : 0;
        } else {
            depth = width;
            length = height;
            step = (mode & 4) != 0 ? 2 : 0;
        }
        
        if (depth <= 0) return;
        
        int r1 = ((startColor >> 16) & 0xFF) << 8;
        int g1 = ((startColor >> 8) & 0xFF) << 8;
        int b1 = (startColor & 0xFF) << 8;
        
        int dr = redStep(startColor, endColor, depth);
        int dg = greenStep(startColor, endColor, depth);
        int db = blueStep(startColor, endColor, depth);
        
        int lineStep = (mode & 8) != 0 ? 2 : 1;
        
        for (int i = step; i < depth; i += lineStep) {
            gfx.setColor((r1 + dr * i) >> 8, (g1 + dg * i) >> 8, (b1 + db * i) >> 8);
            
            // Diamond: line i spans centre ± 2i folded back into 0..length. Example with mode 5 on
            // a 24 by 12 cell: i 3 spans 6 to 18, i 6 the full 0 to 24, and i 8 spans 4 to 20
            // again.
            if ((mode & 4) != 0) {
                int centerX = length >> 1;
                int centerY = length >> 1;
                int x1, x2;
                
                if ((mode & 1) != 0) {
                    x1 = centerX + (i << 1);
                    x2 = centerY - (i << 1);
                } else {
                    x1 = centerX + (i >> 1);
                    x2 = centerY - (i >> 1);
                }
                
                if (x1 > length) x1 -= length;
                if (x2 < 0) x2 += length;
                if (x1 > x2) {
                    x1 ^= x2;
                    x2 ^= x1;
                    x1 ^= x2;
                }
                
                if ((mode & 1) != 0) {
                    gfx.drawLine(x + x1 + 1, y + i, x + x2 - 2, y + i);
                } else {
                    gfx.drawLine(x + i - 1, y + x1 + 1, x + i - 1, y + x2 - 1);
                }
            } else {
                if ((mode & 1) != 0) {
                    gfx.drawLine(x, y + i, x + width, y + i);
                } else {
                    gfx.drawLine(x + i, y, x + i, y + height);
                }
            }
        }
    }

    /*
     * Redraws one map cell into the back buffer; the mask selects terrain (1),
     * units (2) and the cell cursor (4).
     */
    private static void drawTile(final int n, final int n2, final int n3) {
        if (n < 0 || n2 < 0 || n >= frameWidths[0] || n2 >= delayTimers[0]) {
            return;
        }
        final int n4 = n * 24;
        final int n5 = n2 * 12;
        // Position of the tile inside the wrapping back buffer.
        final int n6 = n4 % cameraX;
        final int n7 = n5 % cameraY;
        final byte b = frameData[0][n2][n];
        // A -1 in the base layer leaves the buffer area as it was.
        if (b == -1) {
            return;
        }
        final Graphics tileOverlay = backBuffer2;
        tileOverlay.setClip(n6, n7, 24, 12);
        if ((n3 & 0x1) != 0x0) {
            // The low six bits pick the frame; the top two bits are passed as the frame's
            // transform.
            currentSprite.drawFrame(tileOverlay, b & 0x3F, n6, n7, (b & 0xC0) >> 6);
            if (frameData[1] != null && n < frameWidths[1] && n2 < delayTimers[1]) {
                final byte b2 = frameData[1][n2][n];
                if (b2 != -1) {
                    currentSprite.drawFrame(tileOverlay, b2 & 0x3F, n6, n7, (b2 & 0xC0) >> 6);
                }
            }
        }
        if ((n3 & 0x2) != 0x0) {
            // Every listed unit of both sides is drawn with the tile's clip, offset from the
            // tile's pixel origin, so only the part inside this tile lands in the buffer.
            for (int i = 0; i < 2; ++i) {
                for (int j = 0; j < layerOffsets[i]; ++j) {
                    final byte[] array3 = layerData[i][j];
                    final byte b3 = array3[5];
                    // States -4, -1 and -3 are skipped, as are the other side's units unless
                    // flags2 bit 64 or 8 is set.
                    if (b3 != -4 && b3 != -1 && b3 != -3 && ((flags2 & 0x40) != 0x0 || i == playerSide || (flags2 & 0x8) != 0x0)) {
                        final byte b4 = array3[1];
                        final byte b5 = array3[2];
                        final byte b6 = array3[3];
                        final byte b7 = array3[4];
                        setCellPositionWithOffset(i, b5, b6);
                        final int n8 = centerX - n4;
                        final int n9 = centerY - n5 + array3[6];
                        if (b4 == 3 && b3 != -1 && b3 != -3) {
                            if ((flags2 & 0x8) != 0x0 && ((currentSide != i && !replaying) || (currentSide == i && replaying && selectedUnit == null)) && (flags[currentIndex] & Integer.MAX_VALUE) != 0x2 && (array3[8] & 0x1) == 0x0) {
                                continue;
                            }
                            if (i == 0) {
                                unitSprites[i][b4].currentPalette = offsetY + 3;
                            }
                            else {
                                unitSprites[i][b4].currentPalette = offsetY;
                            }
                            unitSprites[i][b4].drawGroupTransformed(tileOverlay, 1, b7, n6 + n8, n7 + n9, 0, 0, 0);
                        }
                        else {
                            if (unitStats[b4 * 12 + 10 + 0] != -1) {
                                if (i == 0) {
                                    unitSprites[i][b4].currentPalette = offsetY + 3;
                                }
                                else {
                                    unitSprites[i][b4].currentPalette = offsetY;
                                }
                                unitSprites[i][b4].drawGroupTransformed(tileOverlay, 0, b7, n6 + n8, n7 + n9, 0, 0, 0);
                            }
                        }
                    }
                }
            }
        }
        if ((n3 & 0x4) != 0x0) {
            drawTileCursor(tileOverlay, n4, n5, true);
        }
    }

    /**
     * True when map pixel (n, n2) lies in a box around the camera: up to 88 pixels right, 76 left
     * and 42 above or below, corrected by cursorOffset.
     */
    private static boolean isOnScreen(final int n, final int n2) {
        return n <= targetX + shakeX + 3 + 64 + 24 && n2 <= targetY + shakeY + 3 - cursorOffset + 42 && n >= targetX + shakeX + 3 - 64 - 12 && n2 >= targetY + shakeY + 3 - cursorOffset - 42;
    }

    /*
     * Redraws the background tiles that the given map cell overlaps on screen.
     */
    private static void drawCursorTiles(final int n, final int x, final int y, final int n2) {
        setCellPositionWithOffset(n, x, y);
        centerY -= 6;
        int n7;
        int n8;
        if (centerX % 24 == 0 && centerY % 12 == 0) {
            if (!isOnScreen(centerX, centerY)) {
                return;
            }
            // Grid-aligned cell: one tile draw is enough.
            n7 = centerX / 24;
            n8 = centerY / 12;
        } else {
            final int x2 = centerX;
            final int y2 = centerY;
            final int n3 = x2 / 24;
            final int n4 = y2 / 12;
            if (isOnScreen(x2, y2)) {
                drawTile(n3, n4, n2);
            }
            if (isOnScreen(x2 + 24, y2)) {
                drawTile(n3 + 1, n4, n2);
            }
            if (isOnScreen(x2, y2 + 12)) {
                drawTile(n3, n4 + 1, n2);
            }
            if (!isOnScreen(x2 + 24, y2 + 12)) {
                return;
            }
            final int n5 = n3 + 1;
            final int n6 = n4 + 1;
            n7 = n5;
            n8 = n6;
        }
        drawTile(n7, n8, n2);
    }

    /**
     * Redraws into the back buffer, with layer mask mode, the tiles under each segment and under
     * its neighbour at (x - 1, y + 1).
     */
    private static void drawUnitPath(int side, byte[] unit, int mode) {
        int startX = unit[2];
        int startY = unit[3];
        byte sx = dirDx[unit[4]];
        byte sy = dirDy[unit[4]];
        int n = unitStats[unit[1] * 12 + 3];

        for (int i = 0; i < n; i++) {
            for (int j = 0; j < 2; j++) {
                drawCursorTiles(side, startX - j, startY + j, mode);
            }
            startX += sx;
            startY += sy;
        }
    }

    /**
     * Outlines on screen each segment cell and its neighbour at (x - 1, y + 1).
     */
    private static void drawUnitHighlight(int side, byte[] unit) {
        int startX = unit[2];
        int startY = unit[3];
        byte sx = dirDx[unit[4]];
        byte sy = dirDy[unit[4]];
        int n = unitStats[unit[1] * 12 + 3];

        for (int i = 0; i < n; i++) {
            for (int j = 0; j < 2; j++) {
                setCellPositionWithOffset(side, startX - j, startY + j);
                drawTileCursor(graphics, centerX, centerY - 6, false);
            }
            startX += sx;
            startY += sy;
        }
    }

    private static void drawTileCursor(Graphics gfx, int screenX, int screenY, boolean useSelectionPalette) {
        int x;
        int y;
        if (gfx == graphics) {
            setPixelPosition(screenX, screenY);
            x = centerX;
            y = centerY;
        } else {
            x = screenX % cameraX;
            y = screenY % cameraY;
        }

        int layer = -1;
        for (int i = 0; i < 2; i++) {
            screenToCell(i, screenX, screenY + 6);
            if (centerX >= -1 && centerX < mapCols + 1 && centerY >= -1 && centerY < mapHeight + 1) {
                layer = i;
                break;
            }
        }

        if (layer == -1) return;

        y += 5;
        gfx.setColor(cellSize);

        if (centerX >= 0 && centerX < mapCols) {
            if (centerY >= 0 && centerY < mapHeight) {
                gfx.drawLine(x, y, x + 12, y + 6);
                gfx.drawLine(x, y, x + 12, y - 6);
                gfx.drawLine(x + 12, y + 6, x + 24, y);
                gfx.drawLine(x + 12, y - 6, x + 24, y);
            } else if (centerY == -1) {
                gfx.drawLine(x + 12 - 2, y + 6 + 1, x + 24, y);
            } else if (centerY == mapHeight) {
                gfx.drawLine(x, y, x + 12, y - 6);
            }
        } else if (centerY >= 0 && centerY < mapHeight) {
            if (centerX == -1) {
                gfx.drawLine(x + 12, y - 6, x + 24, y);
            } else if (centerX == mapCols) {
                gfx.drawLine(x, y, x + 12, y + 6);
            }
        }
        int n = tileAt(tileFlags[1 - layer], centerX, centerY);
        if (n != -1 && (n & 0x8) == 0x0) {
            drawTileBadge(gfx, layer, centerX, centerY, n, x, y);
        }
        if (useSelectionPalette) {
            n = tileAt(tileFlags[1 - layer], centerX, centerY - 1);
            if (n != -1 && (n & 0x8) == 0x0) {
                drawTileBadge(gfx, layer, centerX, centerY - 1, n, x - 12, y - 6);
            }
            int n2 = tileAt(tileFlags[1 - layer], centerX, centerY + 1);
            if (n2 != -1 && (n2 & 0x8) == 0x0) {
                drawTileBadge(gfx, layer, centerX, centerY + 1, n2, x + 12, y + 6);
            }
            int n3 = tileAt(tileFlags[1 - layer], centerX - 1, centerY);
            if (n3 != -1 && (n3 & 0x8) == 0x0) {
                drawTileBadge(gfx, layer, centerX - 1, centerY, n3, x - 12, y + 6);
            }
            int n4 = tileAt(tileFlags[1 - layer], centerX + 1, centerY);
            if (n4 != -1 && (n4 & 0x8) == 0x0) {
                drawTileBadge(gfx, layer, centerX + 1, centerY, n4, x + 12, y - 6);
            }
        }
    }

    /*
     * Tiles the scrolled background buffer over the screen in a 2x2 grid.
     */
    private static void drawBackground() {
        int startX = -(targetX + shakeX + 3 - 64) % cameraX;
        int startY = (-(targetY + shakeY + 3 - (ammo >> 1)) + cursorOffset) % cameraY;

        graphics.drawImage(backBuffer, startX, startY, 20);
        graphics.drawImage(backBuffer, startX + cameraX, startY, 20);
        graphics.drawImage(backBuffer, startX, startY + cameraY, 20);
        graphics.drawImage(backBuffer, startX + cameraX, startY + cameraY, 20);
    }

    /*
     * Clears both sides' queues and render lists.
     */
    private static void clearAllQueues() {
        for (int i = 0; i < 2; i++) {
            clearQueue(i);
            clearRenderList(i);
        }
    }

    /*
     * Empties one side's queue.
     */
    private static void clearQueue(int side) {
        for (int i = 0; i < layerMasks[side].length; i++)
            layerMasks[side][i] = null;

        layerFlags[side] = 0;
    }

    /*
     * Appends a unit to a side's queue and links it with every queued unit
     * whose span overlaps its own.
     */
    private static void enqueueUnit(int side, byte[] unit) {
        int i, j;
        int n = layerFlags[side];
        layerMasks[side][n] = unit;
        unit[9] = 0;
        unit[10] = 0;
        layerFlags[side]++;
        i = endRow(unit);
        j = i + endCol(unit);
        int k = j + unitStats[unit[1] * 12 + 3] + 1;

        for (int jj = 0; jj < n; jj++) {
            byte[] unit2 = layerMasks[side][jj];
            int i2 = endRow(unit2);
            int startCoord2 = i2 + endCol(unit2);
            int n6 = startCoord2 + unitStats[unit2[1] * 12 + 3] + 1;
            byte[] unit3;
            byte[] unit4;
            int num1;
            int num2;
            if (startCoord2 <= j && j < n6) {
                unit3 = unit2;
                unit4 = unit;
                num1 = jj;
                num2 = n;
            } else {
                if (j > startCoord2 || startCoord2 >= k)
                    continue;

                unit3 = unit;
                unit4 = unit2;
                num1 = n;
                num2 = jj;
            }
            markTurnFlag(unit3, unit4, num1, num2);
        }
    }

   private static void removeUnit(int side) {
      layerFlags[side]--;
      layerMasks[side][layerFlags[side]] = null;

      // clear the freed slot's bit (bytes 9..11) in every remaining unit
      for (int slot = 0; slot < layerFlags[side]; slot++) {
         if (layerFlags[side] < 8) {
            layerMasks[side][slot][9] = (byte)(layerMasks[side][slot][9] & ~(1 << layerFlags[side]));
         } else if (layerFlags[side] < 16) {
            layerMasks[side][slot][10] = (byte)(layerMasks[side][slot][10] & ~(1 << layerFlags[side] - 8));
         } else {
            layerMasks[side][slot][11] = (byte)(layerMasks[side][slot][11] & ~(1 << layerFlags[side] - 16));
         }
      }
   }

   private static void markTurnFlag(byte[] attacker, byte[] defender, int defenderSlot, int attackerSide) {
      if ((attacker[4] & 1) != 0) {
         if (endRow(defender) > endRow(attacker)) {
            if (attackerSide < 8) {
               attacker[9] = (byte)(attacker[9] | 1 << attackerSide);
            } else if (attackerSide < 16) {
               attacker[10] = (byte)(attacker[10] | 1 << attackerSide - 8);
            } else {
               attacker[11] = (byte)(attacker[11] | 1 << attackerSide - 16);
            }
         } else if (defenderSlot < 8) {
            defender[9] = (byte)(defender[9] | 1 << defenderSlot);
         } else if (defenderSlot < 16) {
            defender[10] = (byte)(defender[10] | 1 << defenderSlot - 8);
         } else {
            defender[11] = (byte)(defender[11] | 1 << defenderSlot - 16);
         }
      } else if (endCol(defender) < endCol(attacker) + 1) {
         if (attackerSide < 8) {
            attacker[9] = (byte)(attacker[9] | 1 << attackerSide);
         } else if (attackerSide < 16) {
            attacker[10] = (byte)(attacker[10] | 1 << attackerSide - 8);
         } else {
            attacker[11] = (byte)(attacker[11] | 1 << attackerSide - 16);
         }
      } else if (defenderSlot < 8) {
         defender[9] = (byte)(defender[9] | 1 << defenderSlot);
      } else if (defenderSlot < 16) {
         defender[10] = (byte)(defender[10] | 1 << defenderSlot - 8);
      } else {
         defender[11] = (byte)(defender[11] | 1 << defenderSlot - 16);
      }
   }

   private static int endRow(byte[] unit) {
      if (unit[4] == 2) {
         return unit[2] - unitStats[unit[1] * 12 + 3] + 1;
      } else {
         return unit[2];
      }
   }

   private static int endCol(byte[] unit) {
      if (unit[4] == 1) {
         return unit[3] - unitStats[unit[1] * 12 + 3] + 1;
      } else {
         return unit[3];
      }
   }

   // depth-first: units marked in bytes 9..11 are listed first; bit 0x10 of byte 10 marks a visited unit
   private static void addToRenderList(int side, byte[] unit) {
      unit[10] = (byte)(unit[10] | 16);

      for (int slot = 0; slot < layerFlags[side]; slot++) {
         if ((slot < 8 ? (unit[9] & 1 << slot) != 0
               : slot < 16 ? (unit[10] & 1 << slot - 8) != 0
               : (unit[11] & 1 << slot - 16) != 0)
            && (layerMasks[side][slot][10] & 16) == 0) {
            addToRenderList(side, layerMasks[side][slot]);
         }
      }

      layerData[side][layerOffsets[side]] = unit;
      layerOffsets[side]++;
   }

   private static void clearRenderList(int side) {
      for (int index = 0; index < layerData[side].length; index++) {
         layerData[side][index] = null;
      }

      layerOffsets[side] = 0;

      for (int slot = 0; slot < layerFlags[side]; slot++) {
         layerMasks[side][slot][10] = (byte)(layerMasks[side][slot][10] & -17);
      }
   }

   private static void rebuildRenderList(int side) {
      clearRenderList(side);

      for (int slot = 0; slot < layerFlags[side]; slot++) {
         if ((layerMasks[side][slot][10] & 16) == 0) {
            addToRenderList(side, layerMasks[side][slot]);
         }
      }
   }

   private static void updateSpriteFrames(int side) {
      for (int index = 0; index < 5; index++) {
         if (side == 0) {
            unitSprites[0][index].currentPalette = offsetY + 3;
         } else {
            unitSprites[0][index].currentPalette = offsetY;
         }
      }

      for (int slot = 0; slot < layerOffsets[side]; slot++) {
         byte[] unit;
         if ((unit = layerData[side][slot])[5] != -6 && unitStats[unit[1] * 12 + 6] == 1) {
            unitSprites[side][unit[1]].currentPalette = offsetY + ((side == playerSide ? activeSide : endIndex) == 0 ? 3 : 0);
         }

         updateUnitAction(side, unit);
      }
   }

   private static void updateAltSpriteFrames(int side) {
      for (int index = 0; index < 5; index++) {
         if (side == 0) {
            unitSprites[0][index].currentPalette = offsetY + 3;
         } else {
            unitSprites[0][index].currentPalette = offsetY;
         }
      }

      for (int slot = 0; slot < layerOffsets[side]; slot++) {
         byte[] unit;
         if ((unit = layerData[side][slot])[5] != -6 && unitStats[unit[1] * 12 + 6] == 1) {
            unitSprites[side][unit[1]].currentPalette = offsetY + ((side == playerSide ? activeSide : endIndex) == 0 ? 3 : 0);
         }

         drawUnitPath(side, unit);
      }
   }

   private static void drawRenderList(int side) {
      for (int slot = 0; slot < layerOffsets[side]; slot++) {
         triggerUnitEvent(side, layerData[side][slot]);
      }
   }

   private static void paintTargets() {
      if ((flags2 & 64) != 0 && activePlayer == otherSide) {
         byte count = unitCounts[activePlayer];

         for (int index = 0; index < count; index++) {
            byte[] unit;
            if (isAirborne(unit = unitData[activePlayer][index])) {
               setCellPositionWithOffset(activePlayer, unit[2], unit[3]);
               setPixelPosition(centerX, centerY);
               drawGradientLines(graphics, centerX, centerY - 6 - 1, 24, 12,colorTable[offsetX * 31 + 25 + offsetY],colorTable[offsetX * 31 + 28 + offsetY],5);
               sprites[1].currentPalette = 0;
               sprites[1].drawText(graphics, "B", centerX + 12, centerY - 1, 3);
            }
         }
      }

      drawActorOutlines();
      updateCursorMarkers();
   }

   private static void updateUnitAction(int side, byte[] unit) {
      byte state = unit[5];
      byte type = unit[1];
      int range = unitStats[unit[1] * 12 + 3] - 1;

      if (state != -5 && state != -6) {
         if (type == 3 && (state == -4 && (animTick & 4) >= 2 || (unit[8] & 1) != 0)) {
            setCellPositionWithOffset(side, unit[2], unit[3]);
            setPixelPosition(centerX, centerY);
            drawLayerFrame(unitSprites[side][type], 1, unit[4], centerX, centerY + unit[6]);
            drawUnitHighlight(side, unit);
         } else if (state == -2) {
            setCellPositionWithOffset(side, unit[2], unit[3]);
            setPixelPosition(centerX, centerY);
            int startX = unit[2];
            int startY = unit[3];
            if (unit[4] == 2) {
               startY = unit[3];
               startX = unit[2] - range;
            } else if (unit[4] == 3) {
               startY = unit[3] + range;
               startX = unit[2];
            }

            for (int cellX = startX - 2; cellX <= startX + Math.abs(range * dirDx[unit[4]]); cellX++) {
               for (int cellY = startY - Math.abs(range * dirDy[unit[4]]); cellY <= startY + 2; cellY++) {
                  if (cellX < startX || cellY > startY) {
                     setCellPositionWithOffset(side, cellX, cellY);
                     drawTileCursor(graphics, centerX, centerY - 6, false);
                  }
               }
            }

            unit[6]++;
            if (unit[6] == 9) {
               SoundServer.playSound(currentSide == playerSide ? 90 : 91);
            } else if (unit[6] > 18) {
               unit[5] = -3;
               if (unit[1] == 3) {
                  completeUnitAction(side, unit, 7);
               } else {
                  completeUnitAction(side, unit, 6);
               }
            }
         }
      }
   }

   private static void drawUnitPath(int mapX, byte[] unit) {
      if (mapX != activePlayer) {
         return;
      }

      byte state = unit[5];
      byte direction = unit[4];
      byte type = unit[1];
      if (state == -1 || state == -5) {
         return;
      }

      BitmapFont sprite;
      if (state == -6) {
         if (mapX != effectLayer) {
            return;
         }

         if ((type & 4) != 0) {
            return;
         }

         if (direction < 0) {
            return;
         }

         sprite = cursorSprites[type & 3];
      } else {
         sprite = unitSprites[mapX][type];
      }

      boolean visible = unitStats[unit[1] * 12 + 8] != -1 && unitStats[unit[1] * 12 + 8] != -2 && state != -1 && state != -3 && state != -2 && ((flags2 & 64) != 0 || mapX != otherSide || state == -6 || (unit[8] & 1) != 0);
      if ((flags2 & 8) != 0) {
         visible = (flags[currentIndex] & Integer.MAX_VALUE) != 2
               && state != -6
               && (unit[8] & 1) == 0
               && (mapX != currentSide || replaying)
               && (mapX != 1 - currentSide || !replaying || selectedUnit != null)
               || state == -1
               || state == -3
               || state == -2
            ? false
            : true;
      }

      if (visible && (state != -4 || (animTick & 4) >= 2)) {
         setCellPositionWithOffset(mapX, unit[2], unit[3]);
         setPixelPosition(centerX, centerY);
         drawLayer(sprite, direction, centerX, centerY + unit[6]);
      }

      if (state != -6) {
         short length = unitStats[unit[1] * 12 + 3];
         int cellX = unit[2];
         int cellY = unit[3];
         int stepX = dirDx[direction];
         int stepY = dirDy[direction];
         int step;
         int end;
         int start;
         // directions 0 and 1 are walked from the far end back to the unit's cell
         if (direction != 0 && direction != 1) {
            step = 1;
            end = length;
            start = 0;
         } else {
            step = -1;
            end = -1;
            start = length - 1;
            cellX += stepX * (length - 1);
            cellY += stepY * (length - 1);
            stepX = -stepX;
            stepY = -stepY;
         }

         for (int segment = start; segment != end; segment += step) {
            if (state == -4) {
               // Cells off the map or holding a currentSide unit are outlined in red as a blocked
               // box.
               boolean free = inBounds(cellX, cellY) && findSpriteAt(currentSide, cellX, cellY) == null;
               if (!free) {
                  graphics.setColor(16711680);
                  setCellPositionWithOffset(mapX, cellX, cellY);
                  setPixelPosition(centerX, centerY);
                  centerY--;
                  graphics.drawLine(centerX, centerY, centerX, centerY - 10);
                  graphics.drawLine(centerX + 12, centerY + 6, centerX + 12, centerY + 6 - 10);
                  graphics.drawLine(centerX + 24, centerY, centerX + 24, centerY - 10);

                  for (int level = 0; level < 2; level++) {
                     graphics.drawLine(centerX, centerY, centerX + 12, centerY + 6);
                     graphics.drawLine(centerX + 12, centerY + 6, centerX + 24, centerY);
                     centerY -= 10;
                  }

                  centerY += 10;
                  graphics.drawLine(centerX, centerY, centerX + 12, centerY - 6);
                  graphics.drawLine(centerX + 12, centerY - 6, centerX + 24, centerY);
               }
            } else if (state > -3 && state < length) {
               int extraIndex = -1;
               if (effectsActive) {
                  for (int index = 0; index < effectCount; index++) {
                     byte[] extra = effects[index];
                     if (extra[4] >= 0
                        && (extra[1] & 4) == 0
                        && extra[2] == cellX
                        && extra[3] == cellY) {
                        extraIndex = index;
                     }
                  }
               }

               if (state != -2) {
                  int fog = fogMap[mapX][unit[0]][segment] & 7;
                  if (fog >= 1 && fog < 4 && (visible || unitStats[unit[1] * 12 + 8] == -2)) {
                     drawAtCellOffset(
                        effectSprites[2], 0, pickFrame(effectSprites[2], 0), mapX, cellX, cellY
                     );
                  }

                  if (extraIndex != -1 && fog == 4) {
                     fogMap[mapX][unit[0]][segment] = (byte)(fogMap[mapX][unit[0]][segment] & ~7 | --fog);
                  }
               }

               if (extraIndex != -1) {
                  drawAtCell(
                     cursorSprites[effects[extraIndex][1] & 3],
                     effects[extraIndex][4],
                     mapX,
                     cellX,
                     cellY
                  );
               }
            }

            cellX += stepX;
            cellY += stepY;
         }
      }
   }

   private static void triggerUnitEvent(int side, byte[] unit) {
      if ((unit[8] & 8) != 0 && dayCounter != -1 && unit[5] == -3 && dayCounter + 1 < 18 - unitStats[unit[1] * 12 + 4]) {
         moveSprite(side, unit);
         controlMode = 3;
      }
   }

   private static int pickFrame(BitmapFont font, int group) {
      return (animTick + randomCounter++) % font.getGroupCount(group);
   }

   private static void updateCursorMarkers() {
      if (commandSent || activeMapIndex != -1) {
         drawSelection();
      }

      int palette = currentSide != playerSide && (flags2 & 8) == 0 ? 1 : 0;
      bannerSprite.currentPalette = palette;
      if (animFrame2 != -1) {
         int frameCount = bannerSprite.getGroupCount(2);

         for (int index = 0; index < pathLength; index++) {
            drawAtCellOffset(
               bannerSprite, 2, animFrame2, activePlayer, pathX[index], pathY[index]
            );
         }

         animFrame2++;
         if (animFrame2 == frameCount) {
            animFrame2 = -1;
         }
      } else if (inputMode != -1 && commandSent) {
         int group = cursorValid ? 0 : 1;
         int frameCount;
         if ((frameCount = bannerSprite.getGroupCount(group)) > 0) {
            drawAtCellOffset(bannerSprite, group, animTick % frameCount, activePlayer, centerX2, centerY2);
            if (inputMode != 1 && anchorX[1 - activePlayer] != -1) {
               int anchorFrames = bannerSprite.getGroupCount(2);
               if (animTick % (3 * anchorFrames) < anchorFrames) {
                  drawAtCellOffset(
                     bannerSprite,
                     2,
                     animTick % anchorFrames,
                     activePlayer,
                     anchorX[1 - activePlayer],
                     anchorY[1 - activePlayer]
                  );
               }
            }
         }
      }
   }

   private static void paintDestinationMarker() {
      if (inputMode == 0 && commandSent && activePlayer == 1 - currentSide) {
         if (!cursorValid) {
            graphics.setColor(16711680);
            setCellPositionWithOffset(activePlayer, centerX2, centerY2);
            setPixelPosition(centerX, centerY);
            centerY--;
            graphics.drawLine(centerX, centerY, centerX + 12, centerY + 6);
            graphics.drawLine(centerX + 12, centerY - 6, centerX + 24, centerY);
            int offsetX = 0;
            int rise = 0;

            while (offsetX <= 12) {
               graphics.drawLine(centerX + offsetX, centerY + rise, centerX + 12 + offsetX, centerY - 6 + rise);
               offsetX += 2;
               rise++;
            }
         }

         int group = cursorValid ? 0 : 1;
         int frameCount = boardLayer.getGroupCount(group);
         drawAtCellOffset(boardLayer, group, animTick % frameCount, activePlayer, centerX2, centerY2);
      }
   }

   private static void animateUnits(boolean tick, int side) {
      byte[] tiles = tileFlags[1 - side];
      int cellIndex = 0;

      for (int row = 0; row < mapHeight; row++) {
         for (int col = 0; col < mapCols; cellIndex++) {
            byte tile;
            if ((tile = tiles[cellIndex]) != -1 && (tile & 8) != 0) {
               // high nibble counts animation steps, low three bits hold the marker kind
               int age = (tile & 240) >> 4;
               controlMode = (tile &= 7) + 1;
               byte[] unit;
               if ((unit = findSpriteAt(side, col, row)) != null
                  && (unit[5] == -1 || unit[5] == -2 || unit[5] == -3)) {
                  controlMode = 3;
               }

               if (age > 7) {
                  tiles[cellIndex] = (byte)(tiles[cellIndex] & 7);
                  drawCursorTiles(side, col, row, 4);
               } else if (tick) {
                  tiles[cellIndex] = (byte)(tile | 8 | age + 1 << 4);
               } else if ((age & 1) == 0) {
                  setCellPositionWithOffset(side, col, row);
                  setPixelPosition(centerX, centerY - 1);
                  switch (tile) {
                     case 0:
                        drawGradientLines(graphics, centerX, centerY - 6, 24, 12, colorTable[offsetX * 31 + 13 + offsetY],colorTable[offsetX * 31 + 16 + offsetY],5);
                        break;
                     case 1:
                        drawGradientLines(graphics, centerX, centerY - 6, 24, 12, colorTable[offsetX * 31 + 7 + offsetY],colorTable[offsetX * 31 + 10 + offsetY],5);
                        break;
                     case 3:
                        drawGradientLines(graphics, centerX, centerY - 6, 24, 12, colorTable[offsetX * 31 + 25 + offsetY],colorTable[offsetX * 31 + 28 + offsetY],5);
                        sprites[1].currentPalette = 0;
                        sprites[1].drawText(graphics, "B", centerX + 12, centerY, 3);
                        break;
                     default:
                        break;
                  }
               }
            }

            col++;
         }
      }
   }

   private static void drawHatchLine(int startX, int startY, int length, int direction) {
      int cellX = startX;
      int cellY = startY;
      byte stepX = dirDx[direction];
      byte stepY = dirDy[direction];

      for (int segment = 0; segment < length; cellX += stepX) {
         for (int pass = 0; pass < 2; pass++) {
            setCellPositionWithOffset(activePlayer, cellX, cellY);
            setPixelPosition(centerX - 2 + (pass << 1) + 1, centerY - 1);
            if (direction == 0 || direction == 2 || segment == 0 && direction == 3 || segment == length - 1 && direction == 1) {
               graphics.drawLine(centerX, centerY, centerX + 12, centerY - 6);
            }

            if (direction == 1 || direction == 3 || segment == 0 && direction == 0 || segment == length - 1 && direction == 2) {
               graphics.drawLine(centerX, centerY, centerX + 12, centerY + 6);
            }

            if (direction == 1 || direction == 3 || segment == 0 && direction == 2 || segment == length - 1 && direction == 0) {
               graphics.drawLine(centerX + 12, centerY - 6, centerX + 24, centerY);
            }

            if (direction == 0 || direction == 2 || segment == 0 && direction == 1 || segment == length - 1 && direction == 3) {
               graphics.drawLine(centerX + 12, centerY + 6, centerX + 24, centerY);
            }
         }

         segment++;
         cellY += stepY;
      }
   }

   private static void drawSelection() {
      boolean dimmed = false;
      byte[] unit;
      if (activeMapIndex != -1) {
         unit = unitData[currentSide][activeMapIndex];
      } else {
         unit = moveMask;
         if (activePlayer != currentSide && currentSide != playerSide && (flags2 & 8) == 0) {
            dimmed = true;
         }
      }

      if (unit != null && (flags2 & 8) == 0) {
         byte x = unit[2];
         byte y = unit[3];
         byte dir = unit[4];
         short range = unitStats[unit[1] * 12 + 3];
         graphics.setColor(dimmed ? 14099487 : 16186623);
         drawHatchLine(x, y, range, dir);
      }

   }

   private static void drawActorHighlights() {
      for(int i = 0; i < actorCount; ++i) {
         if (actors[i][8] >= 0) {
            updateUnitAnim(i, 2);
         }
      }

   }

   private static void drawActorOutlines() {
      for(int i = 0; i < actorCount; ++i) {
         if (actors[i][8] >= 0) {
            updateUnitAnim(i, 4);
         }
      }

   }

   private static void redrawScreen() {
      clipTopPanel();
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, cursorOffset);
      if (controlMode >= 1 && controlMode <= 3) {
         sprites[0].currentPalette = 1;
         sprites[0].drawBytes(graphics, readRecord(9472 + (controlMode - 1)), 64, 6, 17);
         controlMode = 0;
      }

      updateDialog();
      clipStatusPanel();
      graphics.setColor(0);
      graphics.fillRect(0, cursorOffset + ammo, 128, 17);
      if (activeRow == -1 && animationId != -1) {
         drawScriptOption(1);
         drawScriptOption(0);
      }

      if (needsRedraw2) {
         clipFullScreen();
         graphics.setColor(0);
         graphics.fillRect(0, 119, 128, 9);
      }

      if (animationId != -1) {
         ++animationTimer;
         // each script step lasts 24 ticks, or 36 while a key is held
         int step = tutorialStep == '\uffff' ? 24 : 36;
         if (animationTimer == (animFrames[animationId].length >> 1) * step) {
            if (animCounts[animationId] == 2) {
               --animationTimer;
               return;
            }

            animationId = -1;
            currKeys = '\uffff';
            dirtyLeft = '\uffff';
         } else if (animationTimer % step == 0) {
            playAnimation();
         }
      }

   }

   private static void drawScriptOption(int side) {
      int index = animationTimer / (tutorialStep == '\uffff' ? 24 : 36) << 1;
      short speaker = animFrames[animationId][index];
      int target = (flags2 & 8) != 0 && currentSide == otherSide ? (speaker == 1 ? playerSide : otherSide) : (speaker == 0 ? playerSide : otherSide);
      if (side != target) {
         return;
      }

      int x;
      int y;
      if (side == 0) {
         x = 4;
         y = 106;
      } else {
         x = 6;
         y = 3;
      }

      int savedSpacing = sprites[0].lineSpacing;
      sprites[0].lineSpacing = 2;
      sprites[0].currentPalette = 0;
      if (bonusRows[target] != null) {
         sprites[0].drawMultilineBytes(graphics, bonusRows[target], x, y - 1, 20);
      }

      sprites[0].lineSpacing = savedSpacing;
   }

   private static void updateDialog() {
      if (activeRow != -1) {
         if (dialogY < cursorOffset) {
            clipFullScreen();
         } else {
            clipBottomPanel();
         }

         if (dialogTick2 < dialogLength - 6) {
            short[] script;
            if ((script = eventDefs[activeRow])[3] == 8) {
               graphics.setClip(0, 0, 128, 128);
               graphics.setColor(0);
               graphics.fillRect(0, 0, 128, 119);
               needsRedraw2 = true;
            } else {
               graphics.setColor(0);
               graphics.fillRect(0, dialogY, 128, dialogHeight);
               graphics.setColor(6513507);
               graphics.drawLine(0, dialogY + 2, 128, dialogY + 2);
               graphics.drawLine(0, dialogY + dialogHeight - 2 - 1, 128, dialogY + dialogHeight - 2 - 1);
            }

            switch(script[3]) {
            case 5:
               drawDialogFrame(script, (BitmapFont)null);
               break;
            case 7:
               drawPortraitsOnly();
               break;
            case 8:
               drawTitlePortraits();
               break;
            default:
               break;
            }
         }

         if (!inGame) {
            ++dialogTick2;
         }

         int limit = dialogLength - 6;
         if (actionQueued && dialogTick2 >= 6 && dialogTick2 < limit) {
            dialogTick2 = dialogLength - 6;
         }

         if (dialogTick2 >= limit) {
            // The recursion lets the next event draw in this same frame. It ends only once
            // dialogTick2 is below the limit again or autoTimer is 0.
            if (autoTimer > 0) {
               dispatchNextEvent();
               updateDialog();
            } else {
               activeRow = -1;
               setGameState(0);
               byte[] unit;
               if ((unit = findSpriteAt(activePlayer, centerX2, centerY2)) != null) {
                  moveMask = null;
                  setActiveUnit(unit);
               }

               if (dialogY < cursorOffset) {
                  currKeys = '\uffff';
                  dirtyLeft = '\uffff';
               }
            }
         }

         if (dialogY < cursorOffset) {
            clipBottomPanel();
         }
      }

   }

   private static void drawDialogFrame(short[] script, BitmapFont font) {
      if (dialogStarted) {
         dialogTick2 = 6 + (font != null ? font.getGroupCount(0) : 0);
         dialogStarted = false;
      }

      int offset = 2;
      if (dialogHeading != null) {
         sprites[1].currentPalette = 0;
         sprites[1].drawMultilineBytes(graphics, dialogHeading, 2, dialogY + 2 + 4, 6);
         offset += 8;
      }

      if (dialogMessage != null) {
         if (script[3] == 5) {
            offset += dialogHeight >> 2;
         }

         sprites[1].currentPalette = 1;
         sprites[1].drawMultilineBytes(graphics, dialogMessage, 64, dialogY + offset + 4, 3);
         offset += 8;
      }

      if (script[3] == 5) {
         offset += dialogHeight >> 3;
      } else {
         drawCursorBox(64, dialogY + offset + 13, dialogTick2 > 8);
         offset += 26;
      }

      if (dialogPortrait != null) {
         BitmapFont textFont = sprites[0];
         int palette = 0;
         // This script id switches to sprites[2] with highlightPalette and re-reads the text every
         // frame, so a change of gradeIndex shows at once.
         if (script[0] == 8962) {
            textFont = sprites[2];
            palette = activeSide;
            dialogPortrait = readRecord(gradeTexts[gradeIndex]);
         }

         textFont.currentPalette = palette;
         textFont.drawMultilineBytes(graphics, dialogPortrait, 64, dialogY + offset + 7, 3);
      }

   }

   private static void drawPortraitsOnly() {
      if (dialogHeading != null) {
         sprites[1].currentPalette = 0;
         sprites[1].drawMultilineBytes(graphics, dialogHeading, 2, dialogY + 2 + 4, 6);
      }

      if (dialogPortrait != null) {
         sprites[0].currentPalette = 0;
         sprites[0].drawMultilineBytes(graphics, dialogPortrait, 64, dialogY + 32, 3);
      }

   }

   private static void drawTitlePortraits() {
      sprites[2].currentPalette = 1;
      sprites[2].drawBytes(graphics, dialogMessage, 64, 33, 3);
      sprites[1].currentPalette = 0;
      sprites[1].drawMultilineBytes(graphics, dialogPortrait, 64, 65, 3);
      // blinking prompt
      if ((animTick & 2) < 1) {
         sprites[0].drawBytes(graphics, readRecord(4097), 64, 98, 3);
      }

   }

   private static void drawCursorBox(int x, int y, boolean checked) {
      graphics.setColor(16772991);
      graphics.drawRect(x - 8, y - 8, 16, 16);
      if (checked) {
         for(int i = 0; i < 2; ++i) {
            graphics.drawLine(x - 5, y + 3 - 5 - i, x, y + 3 - i);
            graphics.drawLine(x, y + 3 - i, x + 15, y + 3 - 15 - i);
         }
      }

   }

   private static boolean isTileOpen(int side, int x, int y) {
      byte[] unit;
      if ((unit = findSpriteAt(1 - side, x, y)) != null) {
         if (unit[5] <= 0) {
            return true;
         }

         return false;
      } else {
         return false;
      }
   }

   private static int getTileWeight(int side, int x, int y) {
      byte[] unit;
      if ((unit = findSpriteAt(side, x, y)) != null) {
         return mapExtra[side][unit[0]][findIndex(unit, x, y)];
      } else {
         return -1;
      }
   }

   private static void resetIdle() {
      aiStepCount = 0;
      aiStepDelay = nextRange(3, 6);
      chooseNextTarget();
   }

   /**
    * Every aiStepDelay ticks the AI cursor moves one tile toward (aiTargetX, aiTargetY), on
    * both axes at once, so it can move diagonally. On arrival it calls undoMove, and picks a new
    * target only while shotsLeft is above zero.
    */
   private static void processState() {
      if (aiStepCount == aiStepDelay) {
         if (centerX2 == aiTargetX && centerY2 == aiTargetY) {
            undoMove(centerX2, centerY2);
            if (shotsLeft > 0) {
               resetIdle();
            }
         } else {
            int dx = aiTargetX - centerX2;
            int dy = aiTargetY - centerY2;
            byte[] ud;
            if (dx > 0) {
               centerX2++;
            } else if (dx < 0) {
               centerX2--;
            }

            if (dy > 0) {
               centerY2++;
            } else if (dy < 0) {
               centerY2--;
            }

            if ((ud = findSpriteAt(activePlayer, centerX2, centerY2)) != null) {
               setActiveUnit(ud);
            } else {
               clearActiveUnit();
            }

            cursorValid = isPathClear(centerX2, centerY2);
         }

         aiStepCount = 0;
         aiStepDelay = nextRange(3, 6);
      }

      ++aiStepCount;
   }

   /**
    * Priority order: a movable opposing unit, then a free tile (tried always when shotsLeft is 13 or
    * more, otherwise when nextInt(13) < shotsLeft), then a weighted random choice.
    */
   private static void chooseNextTarget() {
      byte[] ud;
      if ((ud = findMovableUnit(1 - currentSide, true)) != null) {
         int d = findMovableDirection(1 - currentSide, ud);
         aiTargetX = ud[2] + dirDx[ud[4]] * d;
         aiTargetY = ud[3] + dirDy[ud[4]] * d;
         return;
      }

      boolean done = false;
      if (levelIndex >= 13 || nextInt(13) < levelIndex) {
         candidateX = -1;
         candidateY = -1;
         findFreeTile();
         if (candidateX != -1) {
            done = canReachTile(candidateX, candidateY);
         }
      }

      if (!done) {
         if (levelIndex < 13) {
            // rnd falls into three bands. Example with shotsLeft 4: lowBound is 300 and midSpan 100.
            // rnd below 300 aims at the unit screen position, 300–399 takes a fallback tile, and
            // 400 or more tries a random spot. The random spot falls back too when pickRandomSpot
            // leaves both coordinates at -1.
            int lowBound = 75 * levelIndex;
            int midSpan = 25 * levelIndex;
            int rnd;
            if ((rnd = nextInt(100) * 20) >= lowBound) {
               if (rnd >= lowBound + midSpan) {
                  pickRandomSpot(1 - currentSide);
                  if (aiTargetX != -1 || aiTargetY != -1) {
                     return;
                  }
               }

               selectFallbackTile();
               return;
            }

            computeUnitScreenPos(1 - currentSide);
            aiTargetX = centerX;
            aiTargetY = centerY;
         } else {
            selectFallbackTile();
         }
      }

   }

   private static void findFreeTile() {
      if (candidateX != -1) {
         if (!isTileOpen(currentSide, candidateX, candidateY)) {
            return;
         }

         candidateX = -1;
         candidateY = -1;
      }

      for(int y = 0; y < mapHeight; ++y) {
         for(int x = 0; x < mapCols; ++x) {
            if (getTileType(currentSide, x, y) == 1 && !isTileOpen(currentSide, x, y)) {
               candidateX = x;
               candidateY = y;
               return;
            }
         }
      }

   }

   /**
    * Counts the clear tiles first, then targets the tile at position 1 + nextIntAlt(count). If no
    * clear tile is reached, aiTargetX and aiTargetY keep their old values.
    */
   private static void selectFallbackTile() {
      findNthFreeTile(1 + nextIntAlt(findNthFreeTile(0)));
   }

   // with n == 0 this counts the free tiles (returned negated); otherwise it targets the n-th one
   private static int findNthFreeTile(int n) {
      for(int y = 0; y < mapHeight; ++y) {
         for(int x = 0; x < mapCols; ++x) {
            if (isPathClear(x, y)) {
               --n;
               if (n == 0) {
                  aiTargetX = x;
                  aiTargetY = y;
                  return -1;
               }
            }
         }
      }

      return -n;
   }

   private static boolean canReachTile(int x, int y) {
      int dir;
      for(dir = 0; dir < 4; ++dir) {
         int nx = x + dirDx[dir];
         int ny = y + dirDy[dir];
         if (inBounds(nx, ny) && getTileType(currentSide, nx, ny) == 1 && !isTileOpen(currentSide, nx, ny)) {
            break;
         }
      }

      if (dir == 4) {
         dir = nextInt(4);
      }

      return tryMoveToward(x, y, dir, true);
   }

   private static boolean tryMoveToward(int x, int y, int dir, boolean canTurn) {
      if (isPathClear(x, y)) {
         aiTargetX = x;
         aiTargetY = y;
         return true;
      } else {
         int startTile = getTileType(currentSide, x, y);
         int backDir = dir ^ 2;
         int j = dir;

         do {
            if (j != backDir) {
               int nx = x + dirDx[j];
               int ny = y + dirDy[j];
               if (inBounds(nx, ny)) {
                  int tileType = getTileType(currentSide, nx, ny);
                  if (tileType == 1 && !isTileOpen(currentSide, nx, ny)) {
                     if (tryMoveToward(nx, ny, j, canTurn || j != dir)) {
                        return true;
                     }
                  } else {
                     if (isPathClear(nx, ny) && tileType != 4) {
                        aiTargetX = nx;
                        aiTargetY = ny;
                        return true;
                     }

                     if (canTurn && j == dir && tryMoveToward(x, y, backDir, false)) {
                        return true;
                     }
                  }
               } else if (canTurn && j == dir && tryMoveToward(x, y, backDir, false)) {
                  return true;
               }
            }

            j = (j + 1) % 4;
         } while(j != dir && startTile != 4);

         return false;
      }
   }

   private static void handleMenuInput() {
      if (!inGame) {
         if (subState < 4 && isKeyHeld(65536)) {
            enterMenu();
         }

      } else {
         switch(actionParam) {
         case -1:
            return;
         case 0:
            switch(actionCount) {
            case 0:
               if (!isKeyHeld(32) && !isKeyHeld(65536) && !isKeyHeld(262144)) {
                  break;
               }

               SoundServer.playSound(84);
               exitMenu();
               break;
            case 1:
               if (!isKeyHeld(32) && !isKeyHeld(65536) && !isKeyHeld(262144)) {
                  break;
               }

               SoundServer.playSound(84);
               exitRequested = true;
               firstRun = true;
               loadSlot = 0;
               listRowCount = -1;
               hasRing = true;
               actionParam = -1;
               break;
            case 2:
               if (!isKeyHeld(32) && !isKeyHeld(65536) && !isKeyHeld(262144)) {
                  break;
               }

               confirmPending = true;
               actionParam = -1;
               break;
            case 3:
               if (!isKeyHeld(16) && !isKeyHeld(64) && !isKeyHeld(2048) && !isKeyHeld(8192)) {
                  break;
               }

               if (SoundServer.enabled) {
                  SoundServer.stopSound();
                  SoundServer.enabled = !SoundServer.enabled;
                  break;
               }

               SoundServer.enabled = !SoundServer.enabled;
               SoundServer.playSound(84);
               break;
            case 4:
               if (!isKeyHeld(32) && !isKeyHeld(65536) && !isKeyHeld(262144)) {
                  break;
               }

               SoundServer.playSound(84);
               inGameHelp = true;
               actionParam = -1;
               resetLevelView();
               break;
            case 5:
               if (!isKeyHeld(32) && !isKeyHeld(65536) && !isKeyHeld(262144)) {
                  break;
               }

               SoundServer.playSound(84);
               actionParam = -1;
               dialogOpen = false;
               vibrationOn = true;
               inputLocked = true;
               frameKeys = 0;
               hasRing = true;
               chapter = allowSkip && (flags[currentIndex] & Integer.MAX_VALUE) == 3 ? 0 : 1;
               break;
            case 6:
               if (!isKeyHeld(32) && !isKeyHeld(65536) && !isKeyHeld(262144)) {
                  break;
               }

               SoundServer.playSound(84);
               actionParam = -1;
               dialogOpen = false;
               vibrationOn = true;
               isTouch = true;
               frameKeys = 0;
               hasRing = true;
               chapter = allowSkip && (flags[currentIndex] & Integer.MAX_VALUE) == 3 ? 0 : 1;
               break;
            default:
               break;
            }

            if (!isKeyHeld(4) && !isKeyHeld(1024)) {
               if (!isKeyHeld(256) && !isKeyHeld(4096)) {
                  if (isKeyHeld(131072)) {
                     SoundServer.playSound(83);
                     exitMenu();
                  }
               } else {
                  ++actionCount;
                  // entry 2 is only offered in its own kind of stage
                  if (actionCount == 2 && ((flags[currentIndex] & Integer.MAX_VALUE) != 3 || replaying || inputMode != 0 || tutorialStep != '\uffff')) {
                     ++actionCount;
                  }

                  if (actionCount >= 7) {
                     actionCount = 0;
                  }
               }
            } else {
               --actionCount;
               if (actionCount == 2 && ((flags[currentIndex] & Integer.MAX_VALUE) != 3 || replaying || inputMode != 0 || tutorialStep != '\uffff')) {
                  --actionCount;
               }

               if (actionCount < 0) {
                  actionCount = 6;
               }
            }
            break;
         default:
            break;
         }
      }
   }

   private static void updateGameInput() {
      if (inGame) {
         if (dirty) {
            currKeys = '\uffff';
            dirtyLeft = '\uffff';
            needsRedraw2 = true;
            runCommand(flags[currentIndex] & Integer.MAX_VALUE, currentIndex, 3);
            dirty = false;
         }

         paintMenuItems();
      }

   }

   private static void enterMenu() {
      SoundServer.stopSound();
      dirty = false;
      inGame = true;
      inputLocked = false;
      isTouch = false;
      hasRing = false;
      exitRequested = false;
      confirmPending = false;
      inGameHelp = false;
      actionParam = 0;
      actionCount = 0;
   }

   private static void exitMenu() {
      inGame = false;
      frameKeys = 0;
      setSelection(3589, replaying ? 3598 : -1);
      if ((flags[currentIndex] & Integer.MAX_VALUE) == 9 && subState == 4) {
         renderAll();
      }

   }

   private static void resetLevelView() {
      dirty = false;
      loadBank(5);
   }

   private static void paintMenuItems() {
      if (hasRing) {
         renderAll();
         redrawScreen();
         hasRing = false;
      }

      switch(actionParam) {
      case -1:
         if (!inputLocked && !isTouch) {
            if (exitRequested) {
               drawStageList();
               return;
            }

            if (confirmPending) {
               checkStageStart();
               return;
            }

            if (inGameHelp) {
               drawKeypadScreen();
               return;
            }
         } else {
            switch(chapter) {
            case 0:
               drawOptionsMenu();
               return;
            case 1:
               drawStartMenu();
            default:
               return;
            }
         }
         break;
      case 0:
         graphics.setClip(26, 21, 77, 77);
         graphics.setColor(0);
         graphics.fillRect(26, 21, 76, 76);
         graphics.setColor(0, 255, 0);
         graphics.drawRect(26, 21, 76, 76);
         setSelection(3597, 3596);
         sprites[0].currentPalette = 1;

         for(int row = 0; row < 7; ++row) {
            int y = 30 + row * 10;
            byte[] icon = readRecord((short)(2372 + row));
            byte[] labelA = readRecord(2375);
            byte[] labelB = readRecord(2367);
            byte[] labelC = readRecord(2366);
            int w1 = sprites[0].measureBytes(labelA, false);
            int w2 = sprites[0].measureBytes(labelB, false);
            int w3 = sprites[0].measureBytes(labelC, false);
            int totalWidth = w1 + w2 + w3 + 10 + 1;
            int x1 = 64 - totalWidth / 2 + w1 / 2;
            int x2 = 64 + totalWidth / 2 - w3 - 5 - w2 / 2;
            int x3 = 64 + totalWidth / 2 - w3 / 2;
            BitmapFont font;
            int palette;
            if (row != actionCount) {
               if (row == 3) {
                  sprites[0].currentPalette = 1;
                  sprites[0].drawBytes(graphics, labelA, x1, y, 3);
                  drawLabeledPairHighlight(labelB, labelC, x2, x3, y, SoundServer.enabled, true, false);
               } else {
                  font = sprites[0];
                  palette = 1;
                  font.currentPalette = palette;
                  sprites[0].drawBytes(graphics, icon, 64, y, 3);
               }
            } else if (row == 3) {
               sprites[0].currentPalette = 0;
               sprites[0].drawBytes(graphics, labelA, x1, y, 3);
               drawLabeledPairHighlight(labelB, labelC, x2, x3, y, SoundServer.enabled, true, true);
            } else {
               font = sprites[0];
               palette = 0;
               font.currentPalette = palette;
               sprites[0].drawBytes(graphics, icon, 64, y, 3);
            }
         }
         break;
      default:
         break;
      }

   }

    private static void drawStartMenu() {
        graphics.setClip(8, 39, 113, 45);
        graphics.setColor(0);
        graphics.fillRect(8, 39, 112, 44);
        graphics.setColor(0, 255, 0);
        graphics.drawRect(8, 39, 112, 44);
        setSelection(3597, 3585);
        sprites[0].currentPalette = 1;
        byte[] array = readRecord(2322);
        sprites[0].wrapLines(array, 107, true);
        sprites[0].drawMultilineBytes(graphics, array, 64, 45, 17);
        graphics.setColor(-1);
        drawLabeledPair(readRecord(2323), readRecord(2318), 54, 74, 75, dialogOpen);
        if (isKeyHeld(131072)) {
            SoundServer.playSound(83);
            hasRing = true;
            inputLocked = false;
            isTouch = false;
            actionParam = 0;
        } else if (!isKeyHeld(32) && !isKeyHeld(65536) && !isKeyHeld(262144)) {
            if (isKeyHeld(16) || isKeyHeld(64) || isKeyHeld(2048) || isKeyHeld(8192)) {
                dialogOpen = !dialogOpen;
            }
        } else if (dialogOpen) {
            SoundServer.playSound(84);
            endPlay();
        } else {
            SoundServer.playSound(83);
            hasRing = true;
            inputLocked = false;
            isTouch = false;
            actionParam = 0;
        }
    }

    private static void drawOptionsMenu() {
        graphics.setClip(8, 39, 113, 45);
        graphics.setColor(0);
        graphics.fillRect(8, 39, 112, 44);
        graphics.setColor(0, 255, 0);
        graphics.drawRect(8, 39, 112, 44);
        setSelection(3597, 3585);
        sprites[0].currentPalette = 1;
        byte[] array = readRecord(isTouch ? 2320 : 2321);
        sprites[0].wrapLines(array, 107, true);
        sprites[0].drawMultilineBytes(graphics, array, 64, 45, 17);
        graphics.setColor(-1);
        drawLabeledPair(readRecord(2323), readRecord(2318), 54, 74, 75, vibrationOn);
        if (isKeyHeld(131072)) {
            SoundServer.playSound(83);
            hasRing = true;
            inputLocked = false;
            isTouch = false;
            actionParam = 0;
        } else if (!isKeyHeld(32) && !isKeyHeld(65536) && !isKeyHeld(262144)) {
            if (isKeyHeld(16) || isKeyHeld(64) || isKeyHeld(2048) || isKeyHeld(8192)) {
                vibrationOn = !vibrationOn;
            }
        } else if (vibrationOn) {
            SoundServer.playSound(84);
            confirmStageExit();
        } else {
            SoundServer.playSound(84);
            chapter = 1;
        }
    }

    private static void confirmStageExit() {
        if (levelIndex >= 0 && levelIndex < 13) {
            int n = flags[currentIndex] & Integer.MAX_VALUE;
            if (n == 3) {
                saveProgress();
                saveSettings();
            }
        }
        if (isTouch) gameThread = null;
        else resetGame();
    }

    private static void endPlay() {
        if (isTouch) {
            gameThread = null;
        } else {
            resetGame();
        }
    }

    private static void drawStageList() {
        // The list height follows the side with the most listed units.
        if (listRowCount == -1) {
            int n = 0;
            for (int n2 = 0; n2 < 2; ++n2) {
                int n3 = 0;
                for (int i = 0; i < unitCounts[n2]; ++i) {
                    if (unitStats[unitData[n2][i][1] * 12 + 6] == 1) {
                        ++n3;
                    }
                }
                if (n3 > n) {
                    n = n3;
                }
            }
            listRowCount = n;
        }
        int n4 = listRowCount;
        if (n4 > 10) {
            n4 = 10;
        }
        final int n5 = 18 + n4 * 10;
        final int n6 = 60 - n5 / 2;
        final int n7 = n6 + 6;
        final int n8 = n6 + 17;
        graphics.setClip(11, n6, 107, n5 + 1);
        graphics.setColor(0);
        graphics.fillRect(11, n6, 106, n5);
        graphics.setColor(0, 255, 0);
        graphics.drawRect(11, n6, 106, n5);
        setSelection(-1, 3584);
        arrowSprite.drawGroup(graphics, 4, 23 + animTick % 3, n7 - 2, 0, 0, 0);
        arrowSprite.drawGroup(graphics, 3, 101 - animTick % 3, n7 - 2, 0, 0, 0);
        int n9 = 3840;
        if ((flags2 & 0x8) != 0x0) n9 = (firstRun ? 2380 : 2382);
        else if (firstRun) n9 = 3842;
        final byte b2 = (byte) (firstRun ? 0 : 1);
        sprites[0].currentPalette = 1;
        sprites[0].drawBytes(graphics, readRecord(n9), 64, n7, 17);
        sprites[0].currentPalette = 0;
        int n10 = 0;
        int j = unitCounts[b2] - 1;
        if (unitCounts[b2] > 10) {
            if (loadSlot == 0) j = n4 - 1;
            else n10 = n4;
        }
        int n11 = 0;
        for (int k = n10; k <= j; ++k) {
            if (unitStats[unitData[b2][k][1] * 12 + 6] == 1) {
                final int n12 = n8 + n11 * 10;
                final short n13 = (short) (9728 + unitData[b2][k][1]);
                sprites[0].drawBytes(graphics, readRecord(n13), 18, n12, 20);
                final short n14 = unitStats[unitData[b2][k][1] * 12 + 3];
                short n15 = unitData[b2][k][5];
                int n16 = 110;
                int n17 = 0;
                if (n15 == -4 || n15 == -5) n15 = n14;
                while (n17 < n15) {
                    graphics.setColor(colorPalette[b2 << 1]);
                    graphics.fillRect(n16 - 3, n12, 5, 5);
                    n16 -= 7;
                    ++n17;
                }
                while (n17 < n14) {
                    graphics.setColor(colorPalette[(b2 << 1) + 1]);
                    graphics.fillRect(n16 - 3, n12, 5, 5);
                    n16 -= 7;
                    ++n17;
                }
                ++n11;
            }
        }
        if (isKeyHeld(131072)) {
            SoundServer.playSound(83);
            hasRing = true;
            exitRequested = false;
            actionParam = 0;
            return;
        }
        if (isKeyHeld(16) || isKeyHeld(2048)) {
            if (loadSlot == 0) {
                firstRun = !firstRun;
                if (unitCounts[1 - b2] > 10) loadSlot = 1;
            } else {
                loadSlot = 0;
            }
        } else if (isKeyHeld(64) || isKeyHeld(8192)) {
            if (unitCounts[b2] > 10 && loadSlot == 0) loadSlot = 1;
            else {
                firstRun = !firstRun;
                loadSlot = 0;
            }
        }
    }

    private static void checkStageStart() {
        // Ending the turn needs state 3 with the sign bit masked, no replay, inputMode 0 and
        // tutorialStep 65535. Otherwise the pending confirmation is dropped.
        if ((flags[currentIndex] & Integer.MAX_VALUE) == 0x3 && !replaying && inputMode == 0 && tutorialStep == 65535) {
            SoundServer.playSound(84);
            exitMenu();
            recordEndTurnCommand();
        } else {
            confirmPending = false;
            actionParam = 0;
        }
    }

    private static void drawLabeledPair(final byte[] array, final byte[] array2, int n, final int n2, final int n3, final boolean b) {
        final int measureBytes = sprites[0].measureBytes(array, false);
        final int measureBytes2 = sprites[0].measureBytes(array2, false);
        final int n4 = (measureBytes2 - measureBytes) / 4;
        drawLabeledPairHighlight(array, array2, n - n4, n2 - n4, n3, b, false, false);
    }

    private static void drawLabeledPairHighlight(final byte[] array, final byte[] array2, final int n, final int n2, final int n3, final boolean b, final boolean b2, final boolean b3) {
        int n4;
        int n5;
        if (b) {
            if (b2 && !b3) sprites[0].currentPalette = 1;
            else sprites[0].currentPalette = 0;
            sprites[0].drawBytes(graphics, array, n, n3, 3);
            sprites[0].currentPalette = 1;
            sprites[0].drawBytes(graphics, array2, n2, n3, 3);
            final int measureBytes = sprites[0].measureBytes(array, false);
            n5 = measureBytes + 1;
            n4 = n - measureBytes / 2 - 1;
        } else {
            sprites[0].currentPalette = 1;
            sprites[0].drawBytes(graphics, array, n, n3, 3);
            if (b2 && !b3) sprites[0].currentPalette = 1;
            else sprites[0].currentPalette = 0;
            sprites[0].drawBytes(graphics, array2, n2, n3, 3);
            final int measureBytes2 = sprites[0].measureBytes(array2, false);
            n5 = measureBytes2 + 1;
            n4 = n2 - measureBytes2 / 2 - 1;
        }
        if (b2 && !b3) graphics.setColor(49672);
        else graphics.setColor(-1);
        graphics.drawLine(n4, n3 + 3, n4 + n5, n3 + 3);
    }

    private static void initCharMap() {
        fontCharMap = new byte[256];
        for (int i = 0; i < 32; ++i) fontCharMap[i] = 0;
        for (int j = 32; j < 256; ++j) fontCharMap[j] = (byte) (j - 32);
    }

    private static BitmapFont loadSprite(final int n) {
        final BitmapFont sprite = new BitmapFont();
        sprite.load(readBlock(n), 0);
        // Every font shares the fontCharMap table, so initCharMap must run before any loadSprite.
        // Loading steps 2 and 3 keep that order.
        sprite.charMap = fontCharMap;
        sprite.currentPalette = 0;
        return sprite;
    }

    private static void runLoadingStep(final int n) {
        // Each call with n == 2 runs one loading step chosen by loadingPhase (0 loads shared
        // resources, 1 loads a stage) and stateTicks. The step then sets animTimer to the percentage
        // the progress bar shows.
        if (n == 2) {
            switch (loadingPhase) {
                case 0: {
                    switch (stateTicks) {
                        case 0: {
                            loadingSprite = loadLayerFromIndex(44);
                            unloadBank(1);
                            animTimer = -1;
                            backgroundSprite = loadLayer(54, false);
                            backgroundSprite.cacheRange(0, 0, -1, -1);
                            arrowSprite = loadLayer(55, true);
                            break;
                        }
                        case 1: {
                            mainText = ((MIDlet) midlet).getAppProperty("MIDlet-Version");
                            textBuffer = new byte[256];
                            layerTiles = new byte[2][11];
                            unitCounts = new byte[2];
                            frameData = new byte[2][][];
                            frameWidths = new int[2];
                            delayTimers = new int[2];
                            hitBox = new int[4];
                            unitSprites = new BitmapFont[2][];
                            unitSprites[0] = new BitmapFont[10];
                            unitSprites[1] = unitSprites[0];
                            cursorSprites = new BitmapFont[3];
                            effectSprites = new BitmapFont[5];
                            altItems = new BitmapFont[1];
                            layerData = new byte[2][12][];
                            layerOffsets = new int[2];
                            layerMasks = new byte[2][12][];
                            layerFlags = new int[2];
                            tileFlags = new byte[2][196];
                            cellFlags = new byte[2][196];
                            shotX = new byte[196];
                            shotY = new byte[196];
                            cellCounts = new int[2];
                            unitData = new byte[2][11][12];
                            mapExtra = new byte[2][11][5];
                            fogMap = new byte[2][11][5];
                            shipsAfloat = new byte[2];
                            pathX = new int[24];
                            pathY = new int[24];
                            morale = new int[2];
                            inventory = new int[2];
                            effects = new byte[24][12];
                            bonusRows = new byte[2][];
                            actors = new int[24][9];
                            totals = new int[2];
                            anchorX = new int[2];
                            anchorY = new int[2];
                            loadSettings();
                            animTimer = 0;
                            break;
                        }
                        case 2: {
                            loadBank(2);
                            initCharMap();
                            animTimer = 10;
                            break;
                        }
                        case 3: {
                            initSprites();
                            loadSpriteFrames();
                            animTimer = 20;
                            break;
                        }
                        case 4: {
                            loadFrameTable();
                            loadStageData();
                            animTimer = 30;
                            break;
                        }
                        case 5: {
                            loadAnimations();
                            animTimer = 40;
                            break;
                        }
                        case 6: {
                            loadPalettes();
                            animTimer = 50;
                            break;
                        }
                        case 7: {
                            loadEmptyTable();
                            loadStages();
                            animTimer = 60;
                            break;
                        }
                        case 8: {
                            animTimer = 70;
                            break;
                        }
                        case 9: {
                            unloadBank(2);
                            System.gc();
                            animTimer = 80;
                            break;
                        }
                        case 10: {
                            loadBank(9);
                            bannerSprite = loadLayer(72, false);
                            bannerSprite.cacheRange(0, 0, -1, -1);
                            bannerSprite.cacheRange(1, 0, -1, -1);
                            bannerSprite.pixelData = null;
                            boardLayer = loadLayerFromIndex(73);
                            effectSprites[2] = loadLayerFromIndex(75);
                            int i = 0;
                            while (i < 1) {
                                altItems[i] = loadLayer(76 + i, true);
                                ++i;
                            }
                            unloadBank(9);
                            System.gc();
                            backdrop = loadLayerFromIndex(52);
                            System.gc();
                            animTimer = 90;
                            break;
                        }
                        case 11: {
                            randomSeed = (int) System.currentTimeMillis();
                            chunkCount = (int) System.currentTimeMillis();
                            effectsActive = false;
                            System.gc();
                            animTimer = 100;
                            break;
                        }
                        case 12: {
                            replaceState(1);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                break;
                case 1: {
                    switch (stateTicks) {
                        case 0: {
                            unloadBank(1);
                            backgroundSprite = null;
                            System.gc();
                            releaseSprites();
                            System.gc();
                            createBackBuffer();
                            animTimer = 0;
                            break;
                        }
                        case 1: {
                            setupStage(offsetX, offsetY);
                            animTimer = 8;
                            break;
                        }
                        case 2: {
                            buildSprites();
                            animTimer = 16;
                            break;
                        }
                        case 3: {
                            animTimer = 25;
                            break;
                        }
                        case 4: {
                            animTimer = 33;
                            break;
                        }
                        case 5: {
                            loadBank(8);
                            cursorSprites[0] = loadLayerFromIndex(70);
                            cursorSprites[1] = loadLayerFromIndex(71);
                            animTimer = 41;
                            break;
                        }
                        case 6: {
                            animTimer = 50;
                            break;
                        }
                        case 7: {
                            animTimer = 58;
                            break;
                        }
                        case 8: {
                            animTimer = 66;
                            break;
                        }
                        case 9: {
                            unloadBank(8);
                            System.gc();
                            animTimer = 75;
                            break;
                        }
                        case 10: {
                            animTimer = 83;
                            break;
                        }
                        case 11: {
                            clearGrid();
                            for (int i = 0; i < 2; ++i) {
                                shipsAfloat[i] = (byte) countMovableUnits(i);
                                morale[i] = 0;
                                cellCounts[i] = 0;
                            }
                            animTimer = 91;
                            break;
                        }
                        case 12: {
                            pathBuffer = null;
                            activePlayer = currentSide;
                            inputMode = -1;
                            commandSent = false;
                            centerX2 = mapCols >> 1;
                            centerY2 = mapHeight >> 1;
                            cursorCenterX = centerX2;
                            cursorCenterY = centerY2;
                            animFrame = centerX2;
                            animDelay = centerY2;
                            animFrame2 = -1;
                            aiTargetX = -1;
                            aiTargetY = -1;
                            candidateX = -1;
                            candidateY = -1;
                            replayStepReady = false;
                            effectCount = 0;
                            currKeys = 65535;
                            dirtyLeft = 65535;
                            snapCameraToCell(activePlayer, centerX2, centerY2);
                            activeMapIndex = -1;
                            animationId = -1;
                            activeRow = -1;
                            eventX = new int[20];
                            eventY = new int[20];
                            autoTimer = 0;
                            resetEventQueue();
                            actionQueued = false;
                            confirmState = 0;
                            cursorValid = true;
                            cursorOffset = 17;
                            ammo = 85;
                            moveMask = null;
                            animStep = 0;
                            selectedUnit = null;
                            hintBuf = null;
                            replayLength = 0;
                            replaying = false;
                            // checkStageStart only ends a turn when tutorialStep is 65535, so on level
                            // 0 that stays blocked until tutorialStep is changed elsewhere.
                            tutorialStep = levelIndex == 0 ? 0 : 65535;
                            for (int n4 = 0; n4 < 2; ++n4) {
                                totals[n4] = 0;
                                anchorX[n4] = -1;
                                anchorY[n4] = -1;
                            }
                            forceRedrawAll = false;
                            clearAllQueues();
                            animTimer = 96;
                            break;
                        }
                        case 13: {
                            // Progress is loaded, and settings saved, only when resuming is set.
                            if (resuming) {
                                loadProgress();
                                saveSettings();
                            }
                            System.gc();
                            animTimer = 100;
                            break;
                        }
                        default: {
                            // Any stateTicks past 13 ends stage loading.
                            replaceState(2);
                            break;
                        }
                    }
                }
                break;
                default: {
                    break;
                }
            }
            System.gc();
            return;
        }
        if (n == 3) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            if (loadingSprite != null) {
                loadingSprite.drawGroup(graphics, 0, 64, 64, 0, 0, 0);
            }
            if (itemCode >= 0) {
                sprites[2].currentPalette = 1;
                sprites[2].drawBytes(graphics, readRecord(itemCode), 64, 14, 3);
            } else if ((flags2 & 8) != 0x0) {
                sprites[2].currentPalette = 1;
                sprites[2].drawBytes(graphics, readRecord(2341), 64, 14, 3);
            } else if (levelIndex == 13) {
                sprites[2].currentPalette = 1;
                sprites[2].drawBytes(graphics, readRecord(2331), 64, 14, 3);
            }
            if (itemCount >= 0) {
                graphics.setColor(-1);
                graphics.drawRect(16, 5, 96, 35);
                sprites[1].currentPalette = 1;
                sprites[1].drawBytes(graphics, readRecord(itemCount), 64, 33, 3);
                if (levelIndex >= 1 && levelIndex >= 1) {
                    sprites[1].currentPalette = 0;
                    final StringBuffer sb = new StringBuffer();
                    String text = sb.append(new String(readRecord(8192))).append("\n").append(new String(readRecord(gradeTexts[gradeIndex]))).toString();
                    gradeIndex = (stats[9] - 1) / 3;
                    sprites[1].drawMultilineText(graphics, text, 64, 72, 17);
                }
            }
            if (animTimer != -1) {
                graphics.setClip(10, 0, 108, 128);
                graphics.setColor(4146687);
                if (sprites != null && sprites[0] != null) {
                    final StringBuffer sb2 = new StringBuffer();
                    final String string = sb2.append(new String(readRecord(256))).append(" - ").append(animTimer).append("%").toString();
                    sprites[0].drawText(graphics, string, 64, 110, 1);
                }
                graphics.fillRect(10, 118, animTimer * 108 / 100, 5);
            }
        } else if (n == 5) {
            setSelection(-1, -1);
            loadBank(1);
            animTimer = 0;
            nextIntAlt(2);
        } else if (n == 4) {
            loadingSprite = null;
        }
    }

    private static void initSprites() {
        sprites[0] = loadSprite(51);
        sprites[0].lineSpacing = 2;
        sprites[1] = sprites[0];
        sprites[2] = sprites[0];
    }

    private static void loadSpriteFrames() {
        if (paused) return;
        for (int i = 0; i < sprites[0].paletteCount; ++i) {
            sprites[0].cacheRange(i, 0, -1, -1);
        }
        paused = true;
    }

    private static void releaseSprites() {
        if (!paused) return;
        sprites[0].clearCache();
        paused = false;
    }

    private static void loadStageData() {
        try {
            unitStats = new short[120];
            DataInputStream dataInputStream = openBlockStream(45);
            dataInputStream.readInt();
            for (int i = 0; i < 10; ++i) {
                final int n = i * 12;
                unitStats[n + 0] = dataInputStream.readShort();
                unitStats[n + 3] = dataInputStream.readShort();
                unitStats[n + 4] = dataInputStream.readShort();
                unitStats[n + 6] = dataInputStream.readShort();
                unitStats[n + 7] = dataInputStream.readShort();
                int int1 = dataInputStream.readInt();
                for (int j = 0; j < int1; ++j) {
                    unitStats[n + 8 + j] = dataInputStream.readShort();
                }
            }
            dataInputStream.close();
        } catch (Exception ex) {
        }
    }

    private static void loadFrameTable() {
        try {
            colorTable = new int[248];
            java.io.DataInputStream stream = openBlockStream(46);
            stream.readInt();
            for (int unit = 0; unit < 8; unit++) {
                colorTable[unit * 31 + 0] =
                    stream.readShort();
                colorTable[unit * 31 + 1] =
                    stream.readShort();
                colorTable[unit * 31 + 2] =
                    stream.readShort();
                int fcount = stream.readByte();
                colorTable[unit * 31 + 3] = fcount;
                int psize = stream.readInt();
                for (int p = 0; p < psize; p++) {
                    colorTable[unit * 31 + 4 +
                               p] = stream.readInt();
                }
                for (int f = 0; f < 8;
                     f++) {
                    int fsize = stream.readInt();
                    for (int p = 0; p < fsize; p++) {
                        colorTable[unit * 31 +
                                   7 + (f * fsize) +
                                   p] = stream.readInt();
                    }
                }
            }
            stream.close();
        } catch (java.lang.Exception e) {}
    }

    private static void loadAnimations() {
        try {
            animFrames = new short[47][];
            animCounts = new byte[47];
            java.io.DataInputStream stream = openBlockStream(47);
            stream.readInt();
            for (int i = 0; i < 47; i++) {
                animCounts[i] = (byte) stream.readByte();
                animFrames[i] = readShortArray(stream);
            }
            stream.close();
        } catch (java.lang.Exception e) {}
    }

    private static void loadPalettes() {
        try {
            eventDefs = new short[9][4];
            java.io.DataInputStream stream = openBlockStream(48);
            stream.readInt();
            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < 4; j++) {
                    eventDefs[i][j] = (short) stream.readShort();
                }
            }
            stream.close();
        } catch (java.lang.Exception e) {}
    }

    private static void loadEmptyTable() {
        try {
            actorDefs = new short[0][2];
            java.io.DataInputStream stream = openBlockStream(49);
            stream.readInt();
            stream.close();
        } catch (java.lang.Exception e) {}
    }

    private static void loadStages() {
        try {
            java.io.DataInputStream stream =
                openBlockStream(50);
            sineTable = readShortArray(stream);
            stream.close();
        } catch (java.lang.Exception e) {}
    }

    //-------------------------------------------------------------------
    // File reading helpers
    //-------------------------------------------------------------------

    private static void readState(java.io.DataInputStream stream,
                                  boolean apply) {
        try {
            int inum = stream.readByte();
            if (apply && inum != -1) {
                reloadLevel(inum);
            }
            inum = stream.readInt();
            if (apply && inum != -1) {
                flags2 = inum;
            }
            inum = stream.readShort();
            if (apply && inum != -1) {
                itemCode = (short) inum;
            }
            inum = stream.readShort();
            if (apply && inum != -1) {
                itemCount = (short) inum;
            }
            inum = stream.readShort();
            inum = stream.readByte();
            if (apply && inum != -1) {
                portraitIndex = inum;
            }
            inum = stream.readByte();
            if (apply && inum != -1) {
                levelShotsPerTurn = inum;
            }
            inum = stream.readByte();
            if (apply && inum != -1) {
                mapCols = inum;
            }
            inum = stream.readByte();
            if (apply && inum != -1) {
                mapHeight = inum;
            }
            inum = stream.readByte();
            if (apply && inum != -1) {
                offsetX = inum;
            }
            inum = stream.readByte();
            if (apply && inum != -1) {
                offsetY = inum;
            }
            inum = stream.readByte();
            if (apply && inum != -1) {
                activeSide = inum;
                endIndex = 1 - inum;
            }
            inum = stream.readByte();
            if (apply && inum != -1) {
                playerSide = inum;
                otherSide = 1 - inum;
            }
            inum = stream.readByte();
            if (apply && inum != -1) {
                otherSide = inum;
                playerSide = 1 - inum;
            }
            inum = stream.readByte();
            if (apply && inum != -1) {
                endIndex = inum;
            }
            inum = stream.readByte();
            inum = stream.readByte();
            if (apply && inum != -1) {
                currentSide = inum;
            }
            for (int b = 0; b < 2;
                    b++) {
                int unitcnt = stream.readInt();
                if (unitcnt > 0) {
                    unitCounts[b] = 0;
                }
                // the count is given in bytes, not in units
                int i = 0;
                while (i < unitcnt) {
                    byte tile = stream.readByte();
                    i++;
                    layerTiles[b][unitCounts[b]++] = tile;
                    initSprite(b, unitCounts[b] - 1);
                    int inum2 = stream.readByte();
                    i++;
                    if (inum2 != -1) {
                        inum = stream.readByte();
                        i++;
                        int inum3 = stream.readByte();
                        i++;
                        unitData[b][unitCounts[b] - 1][2] =
                            (byte) inum2;
                        unitData[b][unitCounts[b] - 1]
                        [3] = (byte) inum;
                        unitData[b][unitCounts[b] - 1]
                        [4] = (byte) inum3;
                        unitData[b][unitCounts[b] - 1]
                        [8] |= 4;
                    }
                }
            }
        } catch (java.lang.Exception e) {}
    }

    /**
     * Records in block 53 vary in length, so reaching level lnum means parsing every earlier
     * record with apply off. Level 15 returns without touching any state. If reading throws,
     * levelIndex and resuming keep their old values, though fields applied before the failure
     * stay changed.
     */
    private static void loadLevel(int lnum, boolean flag) {
        if (lnum == 15) {
            return;
        }
        try {
            java.io.DataInputStream stream = openBlockStream(53);
            stream.readInt();
            for (int i = 0; i < lnum; i++) {
                readState(stream, false);
            }
            readState(stream, true);
            stream.close();
            levelIndex = lnum;
            resuming = flag;
        } catch (java.lang.Exception e) {}
    }

    private static void reloadLevel(int inum) {
        loadLevel(inum, false);
    }

    private static void readFrames(int inum,
                                   java.io.DataInputStream stream) {
        try {
            int width = stream.readByte();
            int frames = stream.readByte();
            frameWidths[inum] = width;
            delayTimers[inum] = frames;
            stream.readInt();
            frameData[inum] = new byte[frames][width];
            for (int r = 0; r < frames; r++) {
                for (int f = 0; f < width; f++) {
                    frameData[inum][r][f] = (byte) stream.readByte();
                }
            }
            int count = stream.readInt() / 3;
            for (int c = 0; c < count; c++) {
                int type = stream.readShort();
                switch (type) {
                    case 0:
                        hitBox[0] = stream.readShort();
                        hitBox[1] = stream.readShort();
                        break;

                    case 1:
                        hitBox[2] = stream.readShort();
                        hitBox[3] = stream.readShort();
                        break;
                }
            }
        } catch (java.lang.Exception e) {}
    }

    private static void setupStage(int unit, int pose) {
        int framesid = colorTable[unit * 31 + 0];
        int dataid = colorTable[unit * 31 + 1];
        int maskid = colorTable[unit * 31 + 2];
        byte bank = resourceFile[framesid];
        loadBank(bank);
        currentSprite =
            createLayerAt(readBlock(framesid), pose, true);
        cellSize =
            colorTable[unit * 31 + 4 +
                                       pose];
        java.io.DataInputStream stream =
            openBlockStream(dataid);
        readFrames(0, stream);
        if (maskid != -1) {
            stream = openBlockStream(maskid);
            readFrames(1, stream);
        } else {
            frameData[1] = null;
            frameWidths[1] = 0;
            delayTimers[1] = 0;
        }
        unloadBank(bank);
        recenterCamera();
        System.gc();
    }

    private static void createBackBuffer() {
        cameraX = 168;
        cameraY = 108;
        backBuffer =
            Image.createImage(cameraX, cameraY);
        backBuffer2 = backBuffer.getGraphics();
        System.gc();
    }

    private static void releaseImages() {
        currentSprite = null;
        backBuffer2 = null;
        backBuffer = null;
        for (int i = 0; i < frameData.length; i++) {
            frameData[i] = null;
        }
    }

    private static void buildSprites() {
        int align = -1;
        BitmapFont[] unitSprite = unitSprites[0];
        for (int i = 0; i < 5; i++) {
            int idnum = unitStats[i * 12 + 8 +
                                              0];
            if (idnum == -1 ||
                    idnum == -2) {
                unitSprite[i] = null;
                continue;
            }
            int na = resourceFile[idnum];
            if (na != align) {
                if (align != -1) {
                    unloadBank((byte) align);
                }
                align = na;
                loadBank((byte) align);
            }
            unitSprite[i] =
                createLayerAt(readBlock(idnum), offsetY,
                                                false);
        }
        if (align != -1) {
            unloadBank((byte) align);
        }
    }

    private static void clearSpriteCache() {
        for (int i = 0; i < 5; i++) {
            unitSprites[0][i] = null;
        }
    }

    private static void releaseData() {
        releaseImages();
        clearSpriteCache();
        for (int i = 0; i < cursorSprites.length;
                i++) {
            cursorSprites[i] = null;
        }
        selectedUnit = null;
        if ((flags2 & 8) != 0) {
            hintBuf = null;
        }
        System.gc();
    }

    //-------------------------------------------------------------------
    // Persistence - settings and progress
    //-------------------------------------------------------------------

    private static byte[] packSettings() {
        byte[] data =
            new byte[148];
        int ofs = 0;
        for (int i = 0; i < 21; i++) {
            int st = stats[i];
            data[ofs++] = (byte) ((st >> 24) & 0xFF);
            data[ofs++] = (byte) ((st >> 16) & 0xFF);
            data[ofs++] = (byte) ((st >> 8) & 0xFF);
            data[ofs++] = (byte) (st & 0xFF);
        }
        for (int i = 0; i < 16;
                i++) {
            int st = bestScores[i];
            data[ofs++] = (byte) ((st >> 24) & 0xFF);
            data[ofs++] = (byte) ((st >> 16) & 0xFF);
            data[ofs++] = (byte) ((st >> 8) & 0xFF);
            data[ofs++] = (byte) (st & 0xFF);
        }
        return data;
    }

    private static void unpackSettings(byte[] data) {
        stats = new int[21];
        int ofs = 0;
        for (int i = 0; i < 21; i++) {
            stats[i] = (int) ((data[ofs++] & 0xFF) << 24);
            stats[i] |=
                (int) ((data[ofs++] & 0xFF) << 16);
            stats[i] |= (int) ((data[ofs++] & 0xFF) << 8);
            stats[i] |= (int) (data[ofs++] & 0xFF);
        }
        bestScores = new int[16];
        for (int i = 0; i < 16;
                i++) {
            bestScores[i] = (int) ((data[ofs++] & 0xFF) << 24);
            bestScores[i] |=
                (int) ((data[ofs++] & 0xFF) << 16);
            bestScores[i] |= (int) ((data[ofs++] & 0xFF) << 8);
            bestScores[i] |= (int) (data[ofs++] & 0xFF);
        }
    }

    private static void loadSettings() {
        try {
            javax.microedition.rms.RecordStore store =
                javax.microedition.rms.RecordStore.openRecordStore("0",
                                                                   true);
            if (store.getNumRecords() == 0) {
                stats = new int[21];
                stats[0] = 1;
                stats[1] = 0;
                stats[2] = 1;
                stats[3] = 1;
                stats[4] = 0;
                stats[5] = 0;
                stats[6] = 0;
                stats[7] = 0;
                stats[8] = 0;
                stats[9] = 1;
                stats[10] = 1;
                stats[11] = 0;
                stats[12] = -1;
                stats[13] = 0;
                stats[14] = 0;
                stats[15] = 0;
                stats[16] = 0;
                stats[17] = 0;
                stats[18] = 0;
                stats[19] = 0;
                stats[20] = 0;
                bestScores = new int[16];
                for (int i = 0; i < 16;
                        i++) {
                    bestScores[i] = 0;
                }
                store.addRecord(packSettings(), 0,
                                148);
            } else {
                unpackSettings(store.getRecord(1));
            }
            for (int i = 0; i < 21; i++) {
                applySetting(i);
            }
            store.closeRecordStore();
        } catch (java.lang.Exception e) {}
    }

    private static void saveSettings() {
        try {
            javax.microedition.rms.RecordStore store =
                javax.microedition.rms.RecordStore.openRecordStore("0",
                                                                   true);
            store.setRecord(1, packSettings(), 0,
                            148);
            store.closeRecordStore();
        } catch (java.lang.Exception e) {}
    }

    private static void applySetting(int i) {
        switch (i) {
            case 0:
                if (stats[i] != 0) {
                    if (!SoundServer.enabled) {
                        SoundServer.enabled = true;
                    }
                } else {
                    if (SoundServer.enabled) {
                        SoundServer.stopSound();
                        SoundServer.clearPlayer();
                        SoundServer.enabled = false;
                    }
                }
                break;

            case 1:

                prepareBank(0);
                break;
        }
    }

    private static void saveProgress() {
        selectedUnit = packState();
        stats[12] = levelIndex;
        try {
            javax.microedition.rms.RecordStore store =
                javax.microedition.rms.RecordStore.openRecordStore("1",
                    true);
            if (store.getNumRecords() == 0) {
                store.addRecord(selectedUnit, 0,
                                selectedUnit.length);
            } else {
                store.setRecord(1, selectedUnit,
                                0, selectedUnit.length);
            }
            store.closeRecordStore();
        } catch (java.lang.Exception e) {}
    }

    private static byte[] packState() {
        java.io.ByteArrayOutputStream b = new
            java.io.ByteArrayOutputStream();
        java.io.DataOutputStream ds = new java.io.DataOutputStream(b);
        try {
            for (int i = 0; i < unitData.length; i++) {
                for (int j = 0; j < unitData[i].length; j++) {
                    ds.write(unitData[i][j]);
                }
            }
            for (int i = 0; i < mapExtra.length; i++) {
                for (int j = 0; j < mapExtra[i].length; j++) {
                    ds.write(mapExtra[i][j]);
                }
            }
            for (int i = 0; i < fogMap.length; i++) {
                for (int j = 0; j < fogMap[i].length; j++) {
                    ds.write(fogMap[i][j]);
                }
            }
            for (int i = 0; i < tileFlags.length; i++) {
                ds.write(tileFlags[i]);
            }
            for (int i = 0; i < cellFlags.length; i++) {
                ds.write(cellFlags[i]);
            }
            for (int i = 0; i < cellCounts.length; i++) {
                ds.writeInt(cellCounts[i]);
            }
            for (int i = 0; i < totals.length; i++) {
                ds.writeInt(totals[i]);
            }
            ds.writeInt(currentSide);
            ds.write(shipsAfloat);
            for (int i = 0; i < morale.length; i++) {
                ds.writeInt(morale[i]);
            }
            for (int i = 0; i < inventory.length; i++) {
                ds.writeInt(inventory[i]);
            }
        } catch (java.
                 lang.Exception e) {}
        return b.toByteArray();
    }

    private static void loadProgress() {
        stats[12] = -1;
        try {
            javax.microedition.rms.RecordStore store =
                javax.microedition.rms.RecordStore.openRecordStore("1",
                    true);
            if (store.getNumRecords() != 0) {
                unpackState(store.getRecord(1));
            }
            store.closeRecordStore();
        } catch (java.lang.Exception e) {}
    }

    private static void unpackState(byte[] data) {
        java.io.ByteArrayInputStream b = new
            java.io.ByteArrayInputStream(data);
        java.io.DataInputStream ds = new java.io.DataInputStream(b);
        try {
            for (int i = 0; i < unitData.length; i++) {
                for (int j = 0; j < unitData[i].length; j++) {
                    ds.read(unitData[i][j]);
                }
            }
            for (int i = 0; i < mapExtra.length; i++) {
                for (int j = 0; j < mapExtra[i].length; j++) {
                    ds.read(mapExtra[i][j]);
                }
            }
            for (int i = 0; i < fogMap.length; i++) {
                for (int j = 0; j < fogMap[i].length; j++) {
                    ds.read(fogMap[i][j]);
                }
            }
            for (int i = 0; i < tileFlags.length; i++) {
                ds.read(tileFlags[i]);
            }
            for (int i = 0; i < cellFlags.length; i++) {
                ds.read(cellFlags[i]);
            }
            for (int i = 0; i < cellCounts.length; i++) {
                cellCounts[i] = ds.readInt();
            }
            for (int i = 0; i < totals.length; i++) {
                totals[i] = ds.readInt();
            }
            currentSide = ds.readInt();
            ds.read(shipsAfloat);
            for (int i = 0; i < morale.length; i++) {
                morale[i] = ds.readInt();
            }
            for (int i = 0; i < inventory.length; i++) {
                inventory[i] = ds.readInt();
            }
        } catch (java.
                 lang.Exception e) {}
    }

    private static void addEffect(int layer, int type, int x, int y) {
        byte[] effect;
        (effect = effects[effectCount])[1] = (byte) type;
        effect[2] = (byte) x;
        effect[3] = (byte) y;
        effectCount++;
        if (type != 0) {
            spawnEffect(layer, effect);
        }
    }

    private static void startEffects() {
        effectsActive = true;
        redrawLayer(effectLayer);
    }

    private static void finishEffects() {
        for (int index = 0; index < effectCount; index++) {
            byte[] effect;
            byte type;
            if (((type = (effect = effects[index])[1]) & 3) != 0) {
                clearLayer(effectLayer);
            }
            if ((type & 4) == 0) {
                drawEffect(effectLayer, effect);
                effect[1] |= 4;
            }
        }
        effectCount = 0;
        redrawLayer(effectLayer);
        effectsActive = false;
    }

    private static void updateEffects() {
        if (!effectsActive) {
            return;
        }
        for (int index = 0; index < effectCount; index++) {
            byte[] effect;
            byte age = (effect = effects[index])[4];
            byte type;
            // bit 4 of the type marks an effect whose animation has already finished
            if (((type = effect[1]) & 4) == 0 && age >= effectSprites[type].getGroupCount(0) - 1) {
                drawEffect(effectLayer, effect);
                effect[1] |= 4;
            }
            effect[4]++;
        }
        byte age;
        if ((age = effects[0][4]) >= 30 || effectCount == 0) {
            finishEffects();
            shaking = false;
        }
        if (shaking) {
            // screen shake fading out over 30 ticks
            int amplitudeX = (30 - age) * 3 / 30;
            shakeX = sin(age * 180 + 90) * amplitudeX >> 14;
            int amplitudeY = (30 - age) * 3 / 30;
            shakeY = sin(age * 90 + 90) * amplitudeY >> 14;
        }
    }

    private static void resultState(int event) {
        if (event == 2) {
            updateScene();
            if (animRemaining > 0) {
                animRemaining--;
                return;
            }
            switch (subState) {
                case 0:
                    for (int step = 0; step < unitCounts[otherSide]; step++) {
                        if ((stateTicks & 4) < 2) {
                            moveUnitsOut(otherSide);
                        } else {
                            moveUnitsIn(otherSide);
                        }
                    }
                    if (stateTicks > 14) {
                        moveUnitsOut(otherSide);
                        subState = 1;
                        setDelay(24);
                        return;
                    }
                    break;
                case 1:
                    {
                        int sound = winnerSide == playerSide ? 80 : 78;
                        SoundServer.playSound(sound);
                        showResult();
                        subState = 4;
                        return;
                    }
                case 4:
                    if (!resultSaved) {
                        // reached is the next level, capped at 12: winning level 5 stores 6, and
                        // winning 11 or 12 stores 12. stats[10] only ever rises, while
                        // stats[9] is also set whenever reached is 12.
                        if (levelIndex < 13 && (flags2 & 0x800) != 0 && winnerSide == playerSide) {
                            int reached;
                            if ((reached = levelIndex) < 12) {
                                reached++;
                            }
                            if (reached > stats[9] || reached == 12) {
                                stats[9] = reached;
                            }
                            if (reached > stats[10]) {
                                stats[10] = reached;
                            }
                        }
                        resuming = false;
                        saveSettings();
                        resultSaved = true;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (event == 3) {
            renderFrame();
            if (subState == 4) {
                setSelection(3590, -1);
                if (winnerSide != playerSide && (flags2 & 8) == 0) {
                    drawDefeatBanner();
                } else {
                    drawVictoryBanner();
                }
                if (isKeyHeld(32) || isKeyHeld(65536) || isKeyHeld(262144)) {
                    SoundServer.playSound(84);
                    if ((flags2 & 8) != 0) {
                        subState = 9;
                        return;
                    }
                    subState = 5;
                    return;
                }
            } else {
                if (subState == 5) {
                    drawStatistics();
                    return;
                }
                if (subState == 6) {
                    drawContinuePrompt();
                    sprites[0].currentPalette = 1;
                    byte[] text = readRecord(10752);
                    sprites[0].wrapLines(text, 118, true);
                    sprites[0].drawMultilineBytes(graphics, text, 64, 54, 3);
                    if (!isKeyHeld(32) && !isKeyHeld(65536) && !isKeyHeld(262144)) {
                        if (!isKeyHeld(131072)) {
                            if (isKeyHeld(16) || isKeyHeld(64) || isKeyHeld(2048) || isKeyHeld(8192)) {
                                continueChoice = !continueChoice;
                            }
                            return;
                        }
                        SoundServer.playSound(84);
                        quitChoice = false;
                        returnSubState = 6;
                        subState = 11;
                    } else {
                        SoundServer.playSound(84);
                        if (continueChoice) {
                            resetGame();
                            selectStage();
                            activeSide = 0;
                            endIndex = 1;
                            allowSkip = true;
                            startGame();
                        } else {
                            quitChoice = false;
                            returnSubState = 6;
                            subState = 11;
                        }
                    }
                } else if (subState == 7) {
                    drawContinuePrompt();
                    sprites[0].currentPalette = 1;
                    sprites[0].drawBytes(graphics, readRecord(10756), 64, 54, 3);
                    if (isKeyHeld(32) || isKeyHeld(65536) || isKeyHeld(262144)) {
                        SoundServer.playSound(84);
                        if (continueChoice) {
                            resetGame();
                            selectStage();
                            activeSide = 0;
                            endIndex = 1;
                            allowSkip = true;
                            startGame();
                            return;
                        }
                        quitChoice = false;
                        returnSubState = 7;
                        subState = 11;
                        return;
                    }
                    if (isKeyHeld(131072)) {
                        SoundServer.playSound(84);
                        quitChoice = false;
                        returnSubState = 7;
                        subState = 11;
                        return;
                    }
                    if (isKeyHeld(16) || isKeyHeld(64) || isKeyHeld(2048) || isKeyHeld(8192)) {
                        continueChoice = !continueChoice;
                        return;
                    }
                } else if (subState == 9) {
                    drawContinuePrompt();
                    sprites[0].currentPalette = 1;
                    sprites[0].drawBytes(graphics, readRecord(2379), 64, 54, 3);
                    if (isKeyHeld(32) || isKeyHeld(65536) || isKeyHeld(262144)) {
                        SoundServer.playSound(84);
                        if (continueChoice) {
                            resetGame();
                            loadLevel(13, false);
                            activeSide = 0;
                            endIndex = 1;
                            loadLevel(15, false);
                            flags2 |= 2;
                            flags2 |= 8;
                            allowSkip = false;
                            startGame();
                            return;
                        }
                        quitChoice = false;
                        returnSubState = 9;
                        subState = 11;
                        return;
                    }
                    if (isKeyHeld(131072)) {
                        SoundServer.playSound(84);
                        quitChoice = false;
                        returnSubState = 9;
                        subState = 11;
                        return;
                    }
                    if (isKeyHeld(16) || isKeyHeld(64) || isKeyHeld(2048) || isKeyHeld(8192)) {
                        continueChoice = !continueChoice;
                        return;
                    }
                } else if (subState == 10) {
                    drawContinuePrompt();
                    sprites[0].currentPalette = 1;
                    sprites[0].drawBytes(graphics, readRecord(2379), 64, 54, 3);
                    if (isKeyHeld(32) || isKeyHeld(65536) || isKeyHeld(262144)) {
                        SoundServer.playSound(84);
                        if (continueChoice) {
                            resetGame();
                            loadLevel(13, false);
                            activeSide = 0;
                            endIndex = 1;
                            allowSkip = false;
                            startGame();
                            return;
                        }
                        quitChoice = false;
                        returnSubState = 10;
                        subState = 11;
                        return;
                    }
                    if (isKeyHeld(131072)) {
                        SoundServer.playSound(84);
                        quitChoice = false;
                        returnSubState = 10;
                        subState = 11;
                        return;
                    }
                    if (isKeyHeld(16) || isKeyHeld(64) || isKeyHeld(2048) || isKeyHeld(8192)) {
                        continueChoice = !continueChoice;
                        return;
                    }
                } else {
                    if (subState == 11) {
                        drawQuitPrompt();
                        return;
                    }
                    if (subState == 8) {
                        graphics.setClip(0, 0, 128, 128);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, 119);
                        setSelection(-1, 3588);
                        sprites[0].currentPalette = 1;
                        sprites[0].drawBytes(graphics, readRecord(8704), 64, 20, 17);
                        sprites[0].currentPalette = 0;
                        byte[] text = readRecord(8705);
                        sprites[0].wrapLines(text, 103, true);
                        sprites[0].drawMultilineBytes(graphics, text, 64, 45, 17);
                        if (isKeyHeld(131072)) {
                            SoundServer.playSound(84);
                            resetGame();
                        }
                    }
                }
            }
        }
    }

    private static void endBattle(int winner) {
        winnerSide = winner;
        replaceState(9);
        int[] counters;
        int slot;
        // With sides 0 and 1, this holds exactly when the player side won. Such a win without flag
        // 2 skips the unit animation of subState 0 and is counted in stats[7]. Every other
        // outcome is counted in stats[8].
        if ((flags2 & 2) == 0 && 1 - winner != playerSide) {
            subState = 1;
            counters = stats;
            slot = 7;
        } else {
            subState = 0;
            focusCursor();
            counters = stats;
            slot = 8;
        }
        counters[slot]++;
        setDelay(12);
    }

    private static void drawVictoryBanner() {
        BitmapFont font;
        Graphics target;
        int textId;
        if ((flags2 & 8) != 0) {
            graphics.setClip(0, 40, 128, 41);
            graphics.setColor(0);
            graphics.fillRect(0, 40, 128, 40);
            graphics.setColor(16777215);
            graphics.drawLine(0, 40, 128, 40);
            graphics.drawLine(0, 80, 128, 80);
            setSelection(3590, -1);
            sprites[0].currentPalette = 1;
            BitmapFont titleFont;
            Graphics titleTarget;
            int titleId;
            if (winnerSide == playerSide) {
                titleFont = sprites[0];
                titleTarget = graphics;
                titleId = 2380;
            } else {
                titleFont = sprites[0];
                titleTarget = graphics;
                titleId = 2382;
            }
            titleFont.drawBytes(titleTarget, readRecord(titleId), 64, 52, 17);
            sprites[0].currentPalette = 0;
            font = sprites[0];
            target = graphics;
            textId = 8709;
        } else {
            graphics.setClip(0, 40, 128, 41);
            graphics.setColor(0);
            graphics.fillRect(0, 40, 128, 40);
            graphics.setColor(16777215);
            graphics.drawLine(0, 40, 128, 40);
            graphics.drawLine(0, 80, 128, 80);
            setSelection(3590, -1);
            sprites[0].currentPalette = 1;
            sprites[0].drawBytes(graphics, readRecord(8709), 64, 52, 17);
            sprites[0].currentPalette = 0;
            font = sprites[0];
            target = graphics;
            textId = 7936;
        }
        font.drawBytes(target, readRecord(textId), 64, 64, 17);
    }

    private static void drawDefeatBanner() {
        graphics.setClip(0, 40, 128, 41);
        graphics.setColor(0);
        graphics.fillRect(0, 40, 128, 40);
        graphics.setColor(16777215);
        graphics.drawLine(0, 40, 128, 40);
        graphics.drawLine(0, 80, 128, 80);
        setSelection(3590, -1);
        sprites[0].currentPalette = 0;
        sprites[0].drawBytes(graphics, readRecord(8706), 64, 59, 17);
    }

    private static void drawStatistics() {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 119);
        setSelection(3590, -1);
        BitmapFont titleFont = sprites[1];
        int titleY = panelY + (panelHeight * 20 / 100 - (titleFont.heights[0] & 0xFF) - 1) / 2;
        titleY -= 21;
        titleFont.currentPalette = 1;
        titleFont.drawBytes(graphics, readRecord(5130), 64, titleY, 17);
        BitmapFont font;
        (font = sprites[0]).currentPalette = 0;
        int x = panelX + 3;
        int top = panelY + (panelHeight >> 1) - 21;
        x += 5;
        int y = top + (8 - (font.heights[0] & 0xFF) - 1) / 2;
        int shots;
        int accuracy = (shots = cellCounts[playerSide]) > 0 ? countFlaggedCells(playerSide, shots) * 100 / shots : 0;
        font.drawBytes(graphics, readRecord(5120), x + 0, y + 0, 4);
        font.drawText(graphics, new StringBuffer().append("").append(shots).toString(), x + 70, y + 0, 4);
        y += 8;
        font.drawBytes(graphics, readRecord(5121), x + 0, y + 0, 4);
        font.drawText(graphics, new StringBuffer().append("").append(accuracy).toString(), x + 70, y + 0, 4);
        y += 8;
        font.drawBytes(graphics, readRecord(5122), x + 0, y + 0, 4);
        font.drawText(graphics, new StringBuffer().append("").append(totals[playerSide]).toString(), x + 70, y + 0, 4);
        y += 8;
        font.drawBytes(graphics, readRecord(5123), x + 0, y + 0, 4);
        font.drawText(graphics, new StringBuffer().append("").append(countMovableUnits(otherSide) - shipsAfloat[otherSide]).toString(), x + 70, y + 0, 4);
        y += 8;
        font.drawBytes(graphics, readRecord(5124), x + 0, y + 0, 4);
        font.drawText(graphics, new StringBuffer().append("").append(countMovableUnits(playerSide) - shipsAfloat[playerSide]).toString(), x + 70, y + 0, 4);
        int score;
        if ((score = accuracy * averageCoverage(playerSide, 100) / 10 / 100 * 150) > bestScores[levelIndex]) {
            bestScores[levelIndex] = score;
            saveSettings();
        }
        y += 8;
        font.drawBytes(graphics, readRecord(5125), x + 0, y + 0, 4);
        font.drawText(graphics, String.valueOf(bestScores[levelIndex]), x + 70, y + 0, 4);
        int rank;
        for (rank = 7; rank >= 0 && score < rankThresholds[rank << 1]; rank--) {}
        font.currentPalette = 1;
        font.drawBytes(graphics, readRecord((short) (8448 + rank)), 64, y + 18, 17);
        if (isKeyHeld(32) || isKeyHeld(65536) || isKeyHeld(262144)) {
            SoundServer.playSound(84);
            subState = (flags2 & 8) != 0 ? 9
                    : winnerSide == playerSide && levelIndex == 12 ? 8
                    : winnerSide == playerSide && levelIndex >= 0 && levelIndex < 12 ? 6
                    : winnerSide != playerSide && levelIndex >= 0 && levelIndex < 13 ? 7 : 10;
        }
    }

    private static void drawContinuePrompt() {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 119);
        setSelection(3597, 3588);
        graphics.setColor(16777215);
        drawLabeledPair(readRecord(2323), readRecord(2318), 54, 74, 69, continueChoice);
    }

    private static void drawQuitPrompt() {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 119);
        graphics.setColor(0, 255, 0);
        graphics.drawRect(8, 42, 112, 38);
        setSelection(3597, 3585);
        sprites[0].currentPalette = 1;
        byte[] text = readRecord(2316);
        sprites[0].wrapLines(text, 107, true);
        sprites[0].drawMultilineBytes(graphics, text, 64, 57, 3);
        graphics.setColor(16777215);
        drawLabeledPair(readRecord(2323), readRecord(2318), 54, 74, 72, quitChoice);
        if (isKeyHeld(131072)) {
            SoundServer.playSound(83);
            continueChoice = false;
            subState = returnSubState;
            return;
        }
        if (!isKeyHeld(32) && !isKeyHeld(65536) && !isKeyHeld(262144)) {
            if (isKeyHeld(16) || isKeyHeld(64) || isKeyHeld(2048) || isKeyHeld(8192)) {
                quitChoice = !quitChoice;
            }
            return;
        }
        if (quitChoice) {
            resetGame();
            return;
        }
        SoundServer.playSound(83);
        continueChoice = false;
        subState = returnSubState;
    }

    private static void unitSelectState(int event) {
        if (event == 2) {
            switch (inputMode) {
                case 0:
                    updateUnitSelection();
                    return;
                case 1:
                    if (stateTicks >= 12) {
                        confirmSelection();
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (event == 3) {
            renderFrame();
            return;
        }
        if (event == 5) {
            setSelection(3589, -1);
            pathBuffer = findSelectableUnit(currentSide);
            if (inputMode == 0) {
                focusUnit(pathBuffer);
                cursorBlink = 2;
            }
            dirtyLeft |= currKeys |= 1 << (currentSide << 3);
            return;
        }
        if (event == 4) {
            activeMapIndex = -1;
        }
    }

    private static byte[] findSelectableUnit(int side) {
        byte count = unitCounts[side];
        for (int index = 0; index < count; index++) {
            byte[] unit;
            if ((unit = unitData[side][index])[5] > 0 && (unit[8] & 2) == 0 && unitStats[unit[1] * 12 + 6] == 1) {
                return unit;
            }
        }
        resetUnitActions(side);
        return findSelectableUnit(side);
    }

    private static void openMenu() {
        pushState(10);
    }

    private static void confirmSelection() {
        switch (inputMode) {
            case 0:
                return;
            case 1:
                performAction(0);
                break;
            default:
                break;
        }
    }

    private static void updateUnitSelection() {
        if (hasKeyInput()) {
            int direction = 0;
            if (isKeyHeld(4352)) {
                direction = 1;
            } else if (isKeyHeld(1028)) {
                direction = -1;
            }
            // cycle through the side's units, skipping those that cannot be selected
            do {
                int next = (pathBuffer[0] + direction + unitCounts[currentSide]) % unitCounts[currentSide];
                pathBuffer = unitData[currentSide][next];
            } while (pathBuffer[5] <= 0 || (pathBuffer[8] & 2) != 0 || unitStats[pathBuffer[1] * 12 + 6] != 1);
            focusUnit(pathBuffer);
            cursorBlink = 2;
            if (isKeyHeld(262176) && (tutorialStep != 9 || pathBuffer[1] == 0)) {
                SoundServer.playSound(84);
                performAction(0);
            } else if (isKeyHeld(1) && tutorialStep != 9) {
                SoundServer.playSound(83);
                popState();
                if (activePlayer == currentSide) {
                    focusCursor();
                }
            }
            dirtyLeft |= currKeys |= 1 << (currentSide << 3);
        }
        cursorBlink--;
        if (activePlayer == currentSide) {
            highlightUnit(activePlayer, pathBuffer);
            drawMarker(1, 4, toScreenX(activePlayer, centerX2), toScreenY(activePlayer, centerY2));
        }
    }

    private static void performAction(int action) {
        switch (action) {
            case 0:
                endSelection();
                break;
            default:
                break;
        }
        if ((flags2 & 0x200) != 0) {
            pathBuffer[8] |= 2;
        }
    }

    private static void endSelection() {
        popState();
        if (activePlayer == currentSide) {
            focusCursor();
        }
    }

    public final void keyPressed(int keyCode) {
        int mask;
        lastKey = mask = keyMask(keyCode);
        // paint latches this key into frameKeys, which isKeyHeld tests for one frame.
        heldKeys |= mask;
    }

    public final void keyReleased(int keyCode) {
        int mask = keyMask(keyCode);
        releasedKeys |= mask;
        heldKeys &= ~mask;
    }

    private static boolean hasKeyInput() {
        if (frameKeys != 0) {
            return true;
        }
        return false;
    }

    private static boolean isKeyHeld(int mask) {
        if ((frameKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    private static void clearKeys() {
        frameKeys = 0;
        heldKeys = 0;
        lastKey = 0;
        releasedKeys = 0;
    }

    // maps a device key code to the game's key bit mask
    private static int keyMask(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return 1 << keyCode - 48;
        }
        if (keyCode == -1) {
            return 1024;
        }
        if (keyCode == -3) {
            return 2048;
        }
        if (keyCode == -2) {
            return 4096;
        }
        if (keyCode == -4) {
            return 8192;
        }
        if (keyCode == -5) {
            return 262144;
        }
        if (keyCode == 42) {
            return 32768;
        }
        if (keyCode == 35) {
            return 16384;
        }
        if (keyCode == -6) {
            return 65536;
        }
        if (keyCode == -7) {
            return 131072;
        }
        if (keyCode == 6) {
            return 65536;
        }
        if (keyCode == 7) {
            return 131072;
        }
        return 0;
    }

    // sine in fixed point (14 fractional bits), angle in degrees
    private static int sin(int angle) {
        if (angle >= 360) {
            return sin(angle - 360);
        }
        if (angle < 0) {
            return sin(angle + 360);
        }
        if (angle > 180) {
            return -sin(angle - 180);
        }
        if (angle > 90) {
            return sin(180 - angle);
        }
        return sineTable[angle];
    }

    private static DataInputStream openResource(String name) {
        return new DataInputStream("".getClass()
                .getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
    }

    private static void loadResourceIndex() {
        try {
            DataInputStream stream;
            dataFiles = new byte[(stream = openResource("info.bar")).readUnsignedByte()][][];
            resourceFile = new byte[stream.readInt()];
            resourceOffset = new int[resourceFile.length];
            for (int index = 0; index < resourceFile.length; index++) {
                // top byte holds the data file number, the low 24 bits the entry within it
                int packed = stream.readInt();
                resourceFile[index] = (byte) (packed >> 24 & 0x7f);
                resourceOffset[index] = packed & 0xffffff;
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    private static DataInputStream openDataFile(int fileIndex) {
        String padded;
        String number = (padded = new StringBuffer().append("00").append(fileIndex).toString()).substring(padded.length() - 3, padded.length());
        return openResource(new StringBuffer().append("data").append(number).append(".bar").toString());
    }

    private static DataInputStream openBlockStream(int id) {
        return new DataInputStream(new ByteArrayInputStream(readBlock(id)));
    }

    public static byte[] readBlock(int id) {
        byte file = resourceFile[id];
        int entry = resourceOffset[id];
        byte[] data = null;
        if (dataFiles[file] == null) {
            DataInputStream stream = openDataFile(file);
            try {
                stream.readInt();
                // skip the length-prefixed entries before the wanted one
                while (--entry >= 0) {
                    stream.skip(stream.readInt());
                }
                data = new byte[stream.readInt()];
                stream.readFully(data);
                stream.close();
            } catch (Exception ex) {}
        } else {
            data = dataFiles[file][entry];
        }
        return data;
    }

    private static void loadBank(int idx) {
        if (dataFiles[idx] != null) return;
        DataInputStream in = openDataFile(idx);
        try {
            dataFiles[idx] = new byte[in.readInt()][];
            for (int i = 0; i < dataFiles[idx].length; i++) {
                dataFiles[idx][i] = new byte[in.readInt()];
                in.readFully(dataFiles[idx][i]);
            }
            in.close();
        } catch (Exception e) {}
    }

    private static void prepareBank(int baseIdx) {
        levelData = null;       // release old records
        loadBank(baseIdx);
        int startIdx = 0;
        // If no entry matches, startIdx ends at resourceFile.length, the slot lookups fail inside
        // buildTileTable and every page stays null.
        while (startIdx < resourceFile.length && resourceFile[startIdx] != baseIdx) {startIdx++;}      // first slot belonging to this bank
        levelData = new byte[dataFiles[baseIdx].length][][];
        for (int i = 0; i < dataFiles[baseIdx].length; i++) {
            buildTileTable(i, startIdx);
        }
        unloadBank(baseIdx);
    }

    private static void unloadBank(int idx) {
        dataFiles[idx] = null;
    }

    private static byte[] readRecord(int rec) {
        int val = rec & 0xFF;   // record on page
        int page = (rec >> 8); // 256 records per page
        int dat = ((levelData[page][1][val*2] & 0xFF) << 8) | (levelData[page][1][val*2+1] & 0xFF);
        // offset of the record from the offset table
        int len = levelData[page][0][dat++] & 0xFF;
        if (len == 0xFF) {      // big enough that we have to store the length as a short
            len = ((levelData[page][0][dat++] & 0xFF) << 8);
            len |= levelData[page][0][dat++] & 0xFF;
        }
        byte[] ret = new byte[len];
        System.arraycopy(levelData[page][0], dat, ret, 0, len);
        return ret;
    }

    private static byte[][] buildTileTable(int target, int src) {
        if (levelData[target] == null) {
            try {
                byte[][] tmp = new byte[2][];
                tmp[0] = dataFiles[resourceFile[target+src]][resourceOffset[target+src]];
                DataInputStream in = openBlockStream(target+src);

                tmp[1] = new byte[in.readUnsignedByte() * 2];    // two offset bytes per record
                int count = 1;  // we start on record 1
                for (int i = 0; i < (tmp[1].length / 2); i++) {
                    tmp[1][i*2] = (byte)((count >> 8) & 0xFF);     // high byte of the record offset
                    tmp[1][i*2+1] = (byte)(count & 0xFF);     // low byte
                    int chkLen = in.readUnsignedByte();

                    count += 1; // count one for the length byte(s)
                    if (chkLen == 255) {
                        chkLen = in.readUnsignedShort();
                        count += 2; // count two for the short length
                    }
                    in.skip(chkLen);
                    count += chkLen;
                }
                levelData[target] = tmp;
                in.close();
            } catch (Exception e) {}
        }
        return levelData[target];
    }

    private static void dispatchEvent(int evtType) {
        needsRedraw2 = true;
        needsFullRepaint = false;

        if (evtType == 2) // input update
        {
            if (resetSoundOnShow)
            {
                if (showSettings) {
                    return;
                }
                menuCursor = -1;
                if (isKeyHeld(16) || isKeyHeld(64) || isKeyHeld(2048) || isKeyHeld(8192))
                {
                    SoundServer.enabled = !SoundServer.enabled;
                }
                else if (isKeyHeld(32) || isKeyHeld(65536) || isKeyHeld(262144))
                {
                    resetSoundOnShow = false;
                    setSelection(-1, -1);
                    showIntro = true;
                    SoundServer.playSound(79);
                }
                else if (isKeyHeld(131072)) {
                    frameKeys = 0;
                    showSettings = true;
                }
            }
            else
            {
                if (showIntro && hasKeyInput())
                {
                    backgroundSprite.clearCache();
                    backgroundSprite.cacheRange(1,0,-1,-1);
                    backgroundSprite.currentPalette = 1;
                    backgroundSprite.pixelData = null;
                    menuCursor = 0;
                    clearKeys();
                    showIntro = false;
                }
            }

            switch (menuCursor)
            {
                case 0:
                    switch (fadeStep)
                    {
                        case 0:
                            if (isKeyHeld(32) || isKeyHeld(65536) || isKeyHeld(262144))
                            {
                                SoundServer.playSound(84);
                                selectStage();
                                activeSide = 0;
                                endIndex = 1;
                                allowSkip = true;
                                startGame();
                            }
                            break;

                        case 1:
                            if (isKeyHeld(32) || isKeyHeld(65536) || isKeyHeld(262144))
                            {
                                SoundServer.playSound(84);
                                menuCursor = 1;
                                fadeStep = 0;
                            }
                            break;

                        case 2:
                            if (isKeyHeld(32) || isKeyHeld(65536) || isKeyHeld(262144))
                            {
                                SoundServer.playSound(84);
                                loadLevel(13, false);
                                activeSide = 0;
                                endIndex = 1;
                                loadLevel(15, false);
                                flags2 |= 2;
                                flags2 |= 8;
                                allowSkip = false;
                                startGame();
                            }
                            break;

                        case 3:
                            if (isKeyHeld(16) || isKeyHeld(64) || isKeyHeld(2048) || isKeyHeld(8192))
                            {
                                if (SoundServer.enabled)
                                {
                                    SoundServer.stopSound();
                                    SoundServer.enabled = !SoundServer.enabled;
                                }
                                else
                                {
                                    SoundServer.enabled = !SoundServer.enabled;
                                    SoundServer.playSound(79);
                                }
                            }
                            break;

                        case 4:
                            if (isKeyHeld(32) || isKeyHeld(65536) || isKeyHeld(262144))
                            {
                                SoundServer.playSound(84);
                                locked = true;
                                menuCursor = -1;
                                clearKeys();
                            }
                            break;

                        case 5:
                            if (isKeyHeld(32) || isKeyHeld(65536) || isKeyHeld(262144))
                            {
                                SoundServer.playSound(84);
                                showNameEntry = true;
                                menuCursor = -1;
                                clearKeys();
                            }
                            break;

                        case 6:
                            if (isKeyHeld(32) || isKeyHeld(65536) || isKeyHeld(262144))
                            {
                                SoundServer.playSound(84);
                                showSettings = true;
                                frameKeys = 0;
                                menuCursor = -1;
                            }
                            break;
                    }

                    if (isKeyHeld(4) || isKeyHeld(1024))
                    {
                        fadeStep--;
                        if (fadeStep < 0) fadeStep = 6;
                    }
                    else if (isKeyHeld(256) || isKeyHeld(4096))
                    {
                        fadeStep++;
                        if (fadeStep >= 7) fadeStep = 0;
                    }
                    break;

                case 1:
                    switch (fadeStep)
                    {
                        case 0:
                            if (isKeyHeld(32) || isKeyHeld(65536) || isKeyHeld(262144))
                            {
                                SoundServer.playSound(84);
                                menuCursor = 0;
                                loadLevel(13, false);
                                activeSide = 0;
                                endIndex = 1;
                                allowSkip = false;
                                startGame();
                            }
                            break;

                        case 1:
                            if (isKeyHeld(32) || isKeyHeld(65536) || isKeyHeld(262144))
                            {
                                SoundServer.playSound(84);
                                menuCursor = 2;
                                fadeStep = 0;
                            }
                            break;
                    }

                    if (isKeyHeld(4) || isKeyHeld(1024))
                    {
                        fadeStep--;
                        if (fadeStep < 0) fadeStep = 1;
                    }
                    else if (isKeyHeld(256) || isKeyHeld(4096))
                    {
                        fadeStep++;
                        if (fadeStep >= 2) fadeStep = 0;
                    }
                    else if (isKeyHeld(131072))
                    {
                        SoundServer.playSound(83);
                        fadeStep = 1;
                        menuCursor = 0;
                    }
                    break;

                case 2:
                    switch (fadeStep)
                    {
                        case 0:
                            if (isKeyHeld(32) || isKeyHeld(65536) || isKeyHeld(262144))
                            {
                                SoundServer.playSound(84);
                                menuCursor = 0;
                                selectStage();
                                activeSide = 0;
                                endIndex = 1;
                                allowSkip = true;
                                startGame();
                            }
                            break;

                        case 1:
                            if (isKeyHeld(16) || isKeyHeld(2048))
                            {
                                difficulty--;
                                if (difficulty < 1) difficulty = stats[9];
                            }
                            if (isKeyHeld(64) || isKeyHeld(8192))
                            {
                                difficulty++;
                                if (difficulty > stats[9]) difficulty = 1;
                            }
                            if (isKeyHeld(32) || isKeyHeld(65536) || isKeyHeld(262144))
                            {
                                SoundServer.playSound(84);
                                menuCursor = 0;
                                stats[12] = -1;
                                levelIndex = difficulty;
                                stats[10] = difficulty;
                                applySetting(10);
                                saveSettings();
                                selectStage();
                                activeSide = 0;
                                endIndex = 1;
                                allowSkip = true;
                                startGame();
                            }
                            break;

                        case 2:
                            if (isKeyHeld(32) || isKeyHeld(65536) || isKeyHeld(262144))
                            {
                                SoundServer.playSound(84);
                                if (stats[12] == -1 && stats[10] <= 1) {
                                    resetProgress();
                                } else {
                                    clearKeys();
                                    menuCursor = -1;
                                    gameOver = false;
                                    showListPrompt = true;
                                }
                            }
                            break;
                    }

                    if (isKeyHeld(4) || isKeyHeld(1024))
                    {
                        fadeStep--;
                        if (fadeStep < 0) fadeStep = 2;
                    }
                    else if (isKeyHeld(256) || isKeyHeld(4096))
                    {
                        fadeStep++;
                        if (fadeStep >= 3) fadeStep = 0;
                    }
                    else if (isKeyHeld(131072))
                    {
                        SoundServer.playSound(83);
                        fadeStep = 1;
                        menuCursor = 1;
                    }
                    break;
            }

        }
        else if (evtType == 3) // paint
        {
            switch (menuCursor)
            {
                case-1:
                    if (showNameEntry)
                    {
                        drawNameEntry();
                        return;
                    }
                    if (locked)
                    {
                        drawKeypadScreen();
                        return;
                    }
                    if (showSettings)
                    {
                        drawSettingsScreen();
                        return;
                    }
                    if (resetSoundOnShow)
                    {
                        drawConfirmScreen();
                        return;
                    }
                    if (showIntro)
                    {
                        backgroundSprite.drawGroup(graphics, 0, 0, 0, 0, 0, 0);
                        if (animTick % 6 < 3)
                        {
                            sprites[0].currentPalette = 0;
                            sprites[0].drawBytes(graphics, readRecord(4097), 64, 102, 3);
                        }
                        return;
                    }
                    if (showListPrompt)
                    {
                        drawListScreen();
                        return;
                    }
                    break;
                case 0:
                {
                    clearScreen();
                    setSelection(3597, -1);
                    sprites[0].currentPalette = 1;

                    for (int slot = 0; slot < 5; slot++)
                    {
                        int menuIdx = (fadeStep - 2 + slot + 7) % 7;
                        int baseY = 57 + slot * 12;

                        String name  = new String(readRecord(2339 + menuIdx));
                        byte[] leftLabel = readRecord(2342);
                        byte[] lKey  = readRecord(2367);
                        byte[] rKey = readRecord(2366);

                        int leftW  = sprites[0].measureBytes(leftLabel, false);
                        int lKeyW = sprites[0].measureBytes(lKey, false);
                        int rightW = sprites[0].measureBytes(rKey, false);
                        int totalW = leftW + lKeyW + rightW + 11;

                        int leftCenter = 64 - (totalW / 2) + (leftW / 2);
                        int lKeyX = 64 + (totalW / 2) - rightW - 5 - (lKeyW / 2);
                        int rightX = 64 + (totalW / 2) - (rightW / 2);

                        if (menuIdx != fadeStep)
                        {
                            if (menuIdx == 3)
                            {
                                sprites[0].currentPalette = 1;
                                sprites[0].drawBytes(graphics, leftLabel, leftCenter, baseY, 3);
                                drawLabeledPairHighlight(lKey, rKey, lKeyX, rightX, baseY, SoundServer.enabled, true, false);
                            }
                            else
                            {
                                sprites[0].currentPalette = 1;
                                sprites[0].drawText(graphics, name, 64, baseY, 3);
                            }
                        }
                        else
                        {
                            if (menuIdx == 3)
                            {
                                sprites[0].currentPalette = 0;
                                sprites[0].drawBytes(graphics, leftLabel, leftCenter, baseY, 3);
                                drawLabeledPairHighlight(lKey, rKey, lKeyX, rightX, baseY, SoundServer.enabled, true, true);
                            }
                            else
                            {
                                sprites[0].currentPalette = 0;
                                sprites[0].drawText(graphics, name, 64, baseY, 3);
                            }
                        }
                    }
                    break;
                }

                case 1:
                    clearScreen();
                    setSelection(3597, 3584);
                    sprites[0].currentPalette = 1;
                    sprites[0].drawBytes(graphics, readRecord(2340), 64, -100, 3);

                    for (int i = 0; i < 2; i++)
                    {
                        int y = 65 + i * 20;
                        if (i != fadeStep)
                        {
                            sprites[0].drawBytes(graphics, readRecord(0x91B + i), 64, y, 3);
                        }
                        else
                        {
                            sprites[0].currentPalette = 0;
                            sprites[0].drawBytes(graphics, readRecord(0x91B + i), 64, y, 3);
                            sprites[0].currentPalette = 1;
                        }
                    }
                    break;

                case 2:
                {
                    clearScreen();
                    setSelection(3597, 3584);
                    sprites[0].currentPalette = 1;
                    sprites[0].drawBytes(graphics, readRecord(2308), 64, -100, 3);

                    for (int i = 0; i < 3; i++)
                    {
                        int y = 65 + i * 16;
                        String text = new String(readRecord(0x905 + i));
                        if (i == 1)
                        {
                            text += ": ";
                        }

                        if (i != fadeStep)
                        {
                            sprites[0].drawText(graphics, text, 61, y, 3);
                            if (i == 1)
                            {
                                sprites[0].drawText(graphics, "" + difficulty, 98, y, 6);
                            }
                        }
                        else
                        {
                            sprites[0].currentPalette = 0;
                            sprites[0].drawText(graphics, text, 61, y, 3);
                            if (i == 1)
                            {
                                sprites[0].drawText(graphics, "" + difficulty, 98, y, 6);

                                int leftArrowX  = 8 + animTick % 3;
                                int rightArrowX = 116 - animTick % 3;

                                if (stats[9] > 1)
                                {
                                    arrowSprite.drawGroup(graphics, 4, leftArrowX, y - 6, 0, 0, 0);
                                    arrowSprite.drawGroup(graphics, 3, rightArrowX, y - 6, 0, 0, 0);
                                }
                            }
                            sprites[0].currentPalette = 1;
                        }
                    }
                    break;
                }
            }

            if (menuCursor == 0)
            {
                arrowSprite.drawGroup(graphics, 1, 64, 49 - animTick % 3,  0, 0, 0);
                arrowSprite.drawGroup(graphics, 0, 64, 111 + animTick % 3, 0, 0, 0);
            }
        }
    }

    private static void clearScreen() {
        needsRedraw2 = true;
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 128, 128);
        backgroundSprite.drawGroup(graphics, 0, 0, 0, 0, 0, 0);
    }

    private static void drawNameEntry() {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 128, 128);
        sprites[0].currentPalette = 0;

        byte[] text = readRecord(0x1300 + bufferCount);
        if (bufferCount == 0) {
            // replace the '*' placeholder with mainText
            for (int i = 0; i < text.length; i++) {
                if (text[i] == '*') {
                    for (int j = 0; j < mainText.length(); j++) {
                        text[i++] = (byte) mainText.charAt(j);
                    }
                    break;
                }
            }
        }
        sprites[0].drawMultilineBytes(graphics, text, 64, 59, 3);

        setSelection(bufferCount == 12 ? -1 : 3590, 3584);
        if (bufferCount < 12 && isKeyHeld(65536)) {
            SoundServer.playSound(84);
            bufferCount++;
        }
        if (isKeyHeld(131072)) {
            SoundServer.playSound(79);
            showNameEntry = false;
            menuCursor = 0;
            bufferCount = 0;
        }
    }

    private static void drawKeypadScreen() {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0x000000);
        if (isPlayState()) {
            graphics.fillRect(0, 0, 128, 119);
        } else {
            graphics.fillRect(0, 0, 128, 128);
        }

        byte[] lockText = readRecord(2307);
        int lines = sprites[0].wrapText(lockText, 119);
        int offset = 0;
        if (lines > 1) {offset = sprites[0].lineSpacing + 6;}

        sprites[0].currentPalette = 1;
        sprites[0].drawBytes(graphics, readRecord(2326), 64, 10, 17);
        sprites[0].drawBytes(graphics, readRecord(2365), 8, 20, 20);
        sprites[0].drawBytes(graphics, lockText, 8, 55, 20);
        sprites[0].drawBytes(graphics, readRecord(2337), 8, 95 + offset, 20);
        sprites[0].currentPalette = 0;

        backdrop.drawGroup(graphics, 0, 64, 40, 0, 0, 0);
        sprites[0].drawText(graphics, "2", 48, 30, 24);
        sprites[0].drawText(graphics, "4", 48, 43, 24);
        sprites[0].drawText(graphics, "6", 79, 30, 20);
        sprites[0].drawText(graphics, "8", 79, 43, 20);

        int textY = 55 + offset + 10;

        sprites[0].drawText(graphics, "*", 13, textY, 20);
        sprites[0].drawBytes(graphics, readRecord(1282), 23, textY, 20);
        textY += 10;

        sprites[0].drawText(graphics, "#", 13, textY, 20);
        sprites[0].drawBytes(graphics, readRecord(1283), 23, textY, 20);
        textY += 10;

        sprites[0].drawText(graphics, "0", 13, textY, 20);
        sprites[0].drawBytes(graphics, readRecord(1281), 23, textY, 20);
        textY = 95 + offset + 10;

        sprites[0].drawText(graphics, "5", 13, textY, 20);
        sprites[0].drawBytes(graphics, readRecord(1284), 23, textY, 20);

        setSelection(-1, 3584);
        if (isKeyHeld(131072)) {
            if (isPlayState()) {
                SoundServer.playSound(83);
                inGameHelp = false;
                hasRing = true;
                actionParam = 0;
            } else {
                SoundServer.playSound(79);
                locked = false;
                menuCursor = 0;
            }
        }
    }

    private static void drawSettingsScreen() {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 128, 128);
        setSelection(3597, 3584);
        sprites[0].currentPalette = 0;
        sprites[0].drawBytes(graphics, readRecord(2319), 64, 54, 3);

        graphics.setColor(0xFFFFFF);
        drawLabeledPair(readRecord(2323), readRecord(2318), 54, 74, 69, softKeyPressed);

        if (isKeyHeld(131072)) {
            if (!resetSoundOnShow) {SoundServer.playSound(83);}
            softKeyPressed = false;
            showSettings = false;
            menuCursor = 0;
        } else if (isKeyHeld(32) || isKeyHeld(65536) || isKeyHeld(262144)) {
            if (softKeyPressed) {
                saveSettings();
                gameThread = null;
            } else {
                if (!resetSoundOnShow) {SoundServer.playSound(83);}
                softKeyPressed = false;
                showSettings = false;
                menuCursor = 0;
            }
        } else if (isKeyHeld(16) || isKeyHeld(64) || isKeyHeld(2048) || isKeyHeld(8192)) {
            softKeyPressed = !softKeyPressed;
        }
    }

    private static void startGame() {
        subState    = -1;
        playerSide   = activeSide;
        otherSide = endIndex;
        currentSide        = playerSide;
        continueChoice  = true;
        resultSaved        = false;
        resetLevel();
    }

    private static void selectStage() {
        int lvl;
        boolean resume = false;
        if (stats[12] == -1) {
            lvl = stats[10];
        } else {
            lvl = stats[12];
            resume = true;
        }
        stats[11] = lvl;
        loadLevel(lvl, resume);
    }

    private static void setStat(int idx, int val)
    {
        switch (idx)
        {
            case 9:
            case 10:
                if (val > stats[idx])
                {
                    stats[idx] = val;
                }
                break;
            default:
                stats[idx] = val;
                break;
        }
        applySetting(idx);
        endIndex = 1 - activeSide;
    }

    private static void drawConfirmScreen() {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 128, 128);
        setSelection(3597, 3594);
        sprites[0].currentPalette = 0;
        sprites[0].drawBytes(graphics, readRecord(2329), 64, 54, 3);

        graphics.setColor(0xFFFFFF);
        drawLabeledPair(readRecord(2323), readRecord(2318), 54, 74, 69, SoundServer.enabled);
    }

    private static void drawListScreen() {
        graphics.setClip(8, 45, 113, 43);
        graphics.setColor(0x000000);
        graphics.fillRect(8, 45, 112, 42);
        graphics.setColor(0, 255, 0);
        graphics.drawRect(8, 45, 112, 42);

        setSelection(3597, 3584);
        sprites[0].currentPalette = 0;
        byte[] text = readRecord(2317);
        sprites[0].wrapLines(text, 107, true);
        sprites[0].drawMultilineBytes(graphics, text, 64, 51, 17);

        graphics.setColor(0xFFFFFF);
        drawLabeledPair(readRecord(2323), readRecord(2318), 54, 74, 80, gameOver);

        if (isKeyHeld(131072)) {
            SoundServer.playSound(83);
            gameOver = false;
            showListPrompt = false;
            menuCursor = 2;
        } else if (isKeyHeld(32) || isKeyHeld(65536) || isKeyHeld(262144)) {
            if (gameOver) {
                SoundServer.playSound(84);
                gameOver = false;
                showListPrompt = false;
                resetProgress();
            } else {
                SoundServer.playSound(83);
                gameOver = false;
                showListPrompt = false;
                menuCursor = 2;
            }
        } else if (isKeyHeld(16) || isKeyHeld(64) || isKeyHeld(2048) || isKeyHeld(8192)) {
            gameOver = !gameOver;
        }
    }

    private static void resetProgress() {
        menuCursor = 0;
        setStat(17, 0);
        setStat(10, 0);
        stats[9] = 1;
        setStat(11, 0);
        activeSide = 0;
        endIndex = 1;
        stats[12] = -1;
        levelIndex = 1;
        stats[10] = 1;
        applySetting(10);
        saveSettings();
        selectStage();
        allowSkip = true;
        startGame();
    }

    private static void beginUpdate() {
    }

    // A cell of the side not to move can be shot once: it is on the map and has no marker yet.
    private static boolean isPathClear(int x, int y) {
        return inBounds(x, y) && tileFlags[currentSide][y * mapCols + x] == -1;
    }

    private static int chooseMode() {
        return (flags2 & 2) != 0 || currentSide == playerSide ? 0 : 1;
    }

    private static void recordConfirmCommand() {
        if (confirmState == 0) {
            confirmState = 1;
        }
    }

    // The shots left in the turn are given up; the turn state then ends as when they are spent.
    private static void recordEndTurnCommand() {
        shotsLeft = 0;
    }

    /**
     * Fires the side to move at cell (x, y) of the other side's grid: the marker (0 miss, 1 hit, 3
     * a hit on an airborne unit), the damage, and the shot in the mover's history. A replayed shot
     * keeps the turn's shot count.
     */
    private static void undoMove(int x, int y) {
        if (!isPathClear(x, y)) {
            return;
        }
        int side = 1 - currentSide;
        int kind = 0;
        byte[] unit = findSpriteAt(side, x, y);
        if (unit != null && unit[5] > 0) {
            kind = isAirborne(unit) ? 3 : 1;
            int segment = findIndex(unit, x, y);
            mapExtra[side][unit[0]][segment] = 0;
            fogMap[side][unit[0]][segment] = (byte) (fogMap[side][unit[0]][segment] & ~7 | 1);
            if (--unit[5] == 0) {
                unit[5] = -2;
                // With the side's last ship hit the turn's other shots have no target.
                if (countAfloat(side) == 0) {
                    shotsLeft = 0;
                }
            }
        }
        tileFlags[currentSide][y * mapCols + x] = (byte) (kind | 8);
        int shot = cellCounts[currentSide]++;
        cellFlags[currentSide][shot] = (byte) (kind == 0 ? 1 : 2);
        shotX[shot] = (byte) x;
        shotY[shot] = (byte) y;
        if (!replaying) {
            shotsLeft--;
        }
        if (tutorialStep == 6 || tutorialStep == 7) {
            advanceStage();
        }
    }

    // Called when a sinking ends: the message row of the kind names the unit.
    private static void completeUnitAction(int side, byte[] unit, int kind) {
        currentEvent = unit;
        if (unitStats[unit[1] * 12 + 6] == 1) {
            shipsAfloat[side]--;
        }
        enqueueAndProcess(kind, -1);
    }

    private static void focusUnit(byte[] unit) {
        moveSprite(currentSide, unit);
        targetX = clampCameraX(currentSide, centerX);
        targetY = clampCameraY(currentSide, centerY);
        cameraMoving = true;
    }

    private static void focusCursor() {
        snapCameraToCell(activePlayer, centerX2, centerY2);
        cameraMoving = true;
    }

    private static void highlightUnit(int side, byte[] unit) {
        activeMapIndex = unit[0];
    }

    // The outline of the chosen ship is drawn by drawSelection; the update pass draws nothing.
    private static void drawMarker(int group, int frames, int x, int y) {
    }

    private static int toScreenX(int side, int x) {
        return hitBox[side << 1] + 12 * x;
    }

    private static int toScreenY(int side, int y) {
        return hitBox[(side << 1) + 1] + 6 * y;
    }

    // Actors are never created, so there is nothing to advance.
    private static void updateUnitAnim(int index, int pass) {
    }

    private static void spawnEffect(int layer, byte[] effect) {
    }

    // Commits a finished effect into the back buffer.
    private static void drawEffect(int layer, byte[] effect) {
        drawCursorTiles(layer, effect[2], effect[3], 4);
    }

    private static void clearLayer(int layer) {
    }

    private static void redrawLayer(int layer) {
        recenterCamera();
    }

    // Shows (out) or hides (in) the ships of a side that are still afloat.
    private static void moveUnitsOut(int side) {
        showAfloat(side, 1);
    }

    private static void moveUnitsIn(int side) {
        showAfloat(side, 0);
    }

    private static void showAfloat(int side, int shown) {
        for (int i = 0; i < unitCounts[side]; i++) {
            if (unitData[side][i][5] > 0) {
                unitData[side][i][8] = (byte) (unitData[side][i][8] & ~1 | shown);
            }
        }
        recenterCamera();
    }

    private static void showResult() {
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < unitCounts[side]; i++) {
                unitData[side][i][8] |= 1;
            }
        }
        recenterCamera();
    }

    // The next n updates of the result only move the camera.
    private static void setDelay(int n) {
        animRemaining = n;
    }

    private static void updateScene() {
        scrollCameraToCursor();
    }

    // State 2: both fleets on their grids; the select key starts the battle.
    private static void onMenuEvent(int event) {
        if (event == 5) {
            for (int side = 0; side < 2; side++) {
                for (int i = 0; i < unitCounts[side]; i++) {
                    byte[] unit = unitData[side][i];
                    if (!resuming && (unit[8] & 4) != 0) {
                        unit[5] = (byte) unitStats[unit[1] * 12 + 3];
                    }
                    enqueueUnit(side, unit);
                }
                rebuildRenderList(side);
            }
            recenterCamera();
            activePlayer = playerSide;
            snapCameraToCell(activePlayer, centerX2, centerY2);
            inputMode = 0;
            setGameState(0);
            showStageMessage();
        } else if (event == 2) {
            resetAll();
            if (tutorialStep == 1 && animationId == -1) {
                advanceStage();
            }
            if (consumeStartFlag()) {
                replaceState(3);
            }
        } else if (event == 3) {
            renderFrame();
        }
    }

    /**
     * State 3: the turn of the side to move. Entered again after ship selection, when the turn
     * goes on where it was.
     */
    private static void onOptionsEvent(int event) {
        if (event == 5) {
            if (!commandSent) {
                beginTurn();
                if ((flags2 & 8) != 0) {
                    selectedUnit = packState();
                }
                activePlayer = 1 - currentSide;
                commandSent = true;
                focusCursor();
            } else if (tutorialStep == 9) {
                advanceStage();
            }
            setGameState(0);
        } else if (event == 2) {
            if (inputMode == 0 && tutorialStep != 6) {
                // '*' or '#' shows the other grid, '0' opens ship selection.
                if (isKeyHeld(49152)) {
                    activePlayer = 1 - activePlayer;
                    focusCursor();
                } else if (isKeyHeld(1) && tutorialStep == 65535) {
                    openMenu();
                    return;
                }
            }
            resetAll();
            if (animationId == -1) {
                if (tutorialStep == 3) {
                    advanceStage();
                } else if (tutorialStep == 4) {
                    saveAnchor();
                    advanceStage();
                } else if (tutorialStep == 8) {
                    advanceStage();
                    openMenu();
                    return;
                } else if (tutorialStep == 10) {
                    tutorialStep = 65535;
                }
            }
            if (shotsLeft <= 0) {
                commandSent = false;
                replaceState(4);
            }
        } else if (event == 3) {
            renderFrame();
        }
    }

    private static int countAfloat(int side) {
        int count = 0;
        for (int i = 0; i < unitCounts[side]; i++) {
            if (unitData[side][i][5] > 0 && unitStats[unitData[side][i][1] * 12 + 6] == 1) {
                count++;
            }
        }
        return count;
    }

    // True while a marker still flashes or a ship still sinks.
    private static boolean isResolving() {
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < tileFlags[side].length; i++) {
                if (tileFlags[side][i] != -1 && (tileFlags[side][i] & 8) != 0) {
                    return true;
                }
            }
            for (int i = 0; i < unitCounts[side]; i++) {
                if (unitData[side][i][5] == -2) {
                    return true;
                }
            }
        }
        return false;
    }

    // State 4: the shots play out, then a side without ships afloat loses.
    private static void onPhaseEvent(int event) {
        if (event == 2) {
            if (isResolving()) {
                return;
            }
            if (shipsAfloat[1 - currentSide] <= 0) {
                endBattle(currentSide);
            } else {
                replaceState(8);
            }
        } else if (event == 3) {
            renderFrame();
        }
    }

    /**
     * State 8: the other side moves. With two players the turn's shots are first replayed to the
     * other player from the snapshot taken at its start, after the hand-over (state 5).
     */
    private static void onTurnEvent(int event) {
        if (event == 2) {
            if ((flags2 & 8) != 0 && selectedUnit != null) {
                replayLength = cellCounts[currentSide];
                unpackState(selectedUnit);
                selectedUnit = null;
                recenterCamera();
                shotsLeft = 1;
                activePlayer = 1 - currentSide;
                focusCursor();
                replaying = true;
                replaceState(5);
                return;
            }
            currentSide = 1 - currentSide;
            replaceState(3);
        }
    }

    // State 5: the hand-over screen; any key shows the replay to the other player.
    private static void onStateEvent(int event) {
        if (event == 5) {
            setGameState(4);
        } else if (event == 2) {
            if (hasKeyInput()) {
                replaceState(7);
            }
        } else if (event == 3) {
            clipFullScreen();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 119);
            sprites[0].currentPalette = 1;
            sprites[0].drawBytes(graphics, readRecord(10241), 64, 50, 17);
            sprites[0].currentPalette = 0;
            sprites[0].drawBytes(graphics, readRecord(4097), 64, 70, 17);
        }
    }

    /**
     * State 7: the replay, a shot a frame. When it ends or is skipped, the rest is applied and the
     * turn passes once the shots have played out.
     */
    private static void onSetupEvent(int event) {
        if (event == 2) {
            if (replaying && cellCounts[currentSide] < replayLength) {
                resetAll();
                return;
            }
            replaying = false;
            while (cellCounts[currentSide] < replayLength) {
                undoMove(shotX[cellCounts[currentSide]], shotY[cellCounts[currentSide]]);
            }
            if (!isResolving()) {
                currentSide = 1 - currentSide;
                replaceState(3);
            }
        } else if (event == 3) {
            renderFrame();
        }
    }
}
