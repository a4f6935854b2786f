import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InterruptedIOException;
import java.util.Random;
import java.util.Timer;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that loads the resource pack, the text table and the game tables, then holds
 * most game state in static fields.
 *
 * It runs the simulation tick in update and handles the menu and game keys.
 *
 * Tiles live on a grid 32 columns wide and flags[28] rows high, indexed y*32+x. Cells on odd rows
 * sit half a column to the right of those on even rows.
 *
 * All of the static fields are shared by drawing, saving and loading. The save layout depends
 * on their sizes.
 */
public class GameCanvas extends Canvas {

    /// Key input is accepted only while this is true.
    public boolean inputEnabled = true;
    /**
     * Monospace small font, set on the screen Graphics in paint. The help screen and
     * drawMessageBox use it to measure text for centring, so changing it moves those texts.
     */
    public static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Set by start once loadResources has returned true. gameLoop runs only while this stays true,
     * so clearing it ends the loop after the pass in progress.
     */
    public boolean loaded = false;
    /**
     * When false, loadResources skips all image, text and table decoding and only reloads the
     * game. When true, download first reloads the saved game and then requests a map.
     */
    public boolean active = true;
    /// Toggled by the '*' key.
    public boolean fastForward = false;
    // true once the game screen has been painted
    public boolean visible = true;
    /**
     * Owning MIDlet. Quitting goes through its destroyApp and notifyDestroyed, and download reads
     * from it the application property that begins the map address.
     */
    public A504i midlet;
    /// Image loaded from "/R.png".
    public static Image nextPageImage;
    /// Image loaded from "/L.png".
    public static Image prevPageImage;
    /**
     * Help page on screen, 0 to 6. Page p starts at entry p * 10 of helpText.
     */
    public int helpPage = 0;
    /**
     * Seven help pages of ten entries each. paint draws entries 0 to 8 of the current page; entry
     * 8 holds the page counter and is drawn in red, and entry 9 is never shown.
     */
    public String[] helpText = {"\u3010\u6e38\u620f\u4ecb\u7ecd\u3011",
            "\u4f5c\u4e3a\u57ce\u5e02\u6700\u9ad8\u51b3\u7b56\u8005",
            "\u7ecf\u8425\u94c1\u8def\u6765\u5b9e\u73b0\u5bf9\u90fd",
            "\u5e02\u7684\u5f00\u53d1\uff0c\u5bf9\u8d44\u91d1\u548c",
            "\u8d44\u8d22\u7684\u7075\u6d3b\u4f7f\u7528\u3002\u4f7f",
            "\u94c1\u9053\u7f51\u7edc\u7eb3\u5165\u90fd\u5e02\u6574",
            "\u4f53\u673a\u80fd\u4e2d\u3002\u53d1\u5c55\u6210\u5927",
            "\u90fd\u5e02\u662f\u6e38\u620f\u7684\u76ee\u6807\u3002", "<1/7>", "",
            "\u3010\u64cd\u4f5c\u8bf4\u660e1\u3011", "\u65b9\u5411\u952e\u63a7\u5236\u5149\u6807\u8df3\u8dc3",
            "2,8\u952e\u63a7\u5236\u5149\u6807\u7eb5\u5411\u5fae\u8c03",
            "4,6\u952e\u63a7\u5236\u5149\u6807\u6a2a\u5411\u5fae\u8c03",
            "1,3,7,9\u952e\u63a7\u5236\u5149\u6807\u659c\u5fae\u8c03", "5\u952e/\u9009\u62e9\u952e\u786e\u5b9a", "", "",
            "<2/7>", "", "\u3010\u64cd\u4f5c\u8bf4\u660e2\u3011", "\u5de6\u8f6f\u952e\u547c\u51fa\u83dc\u5355",
            "\u53f3\u8f6f\u952e\u53d6\u6d88\u83dc\u5355\uff0c\u5728\u5730\u56fe",
            "\u4e2d\u76f4\u63a5\u56de\u5230\u5149\u6807\u6240\u5728\u5904\u3002",
            "\u5728\u83dc\u5355\u4e2d\uff0c\u5de6\u53f3\u65b9\u5411\u952e\u548c",
            "4/6\u952e\u8fdb\u5165/\u9000\u51fa\u4e0b\u7ea7\u83dc\u5355", "", "", "<3/7>", "",
            "\u3010\u64cd\u4f5c\u8bf4\u660e2\u3011",
            "\u73a9\u5bb6\u53ef\u4ee5\u901a\u8fc7\u5efa\u8bbe\u8f66\u7ad9\u3001",
            "\u914d\u7f6e\u5217\u8f66\u3001\u5efa\u8bbe\u5de5\u5382\u6765\u76c8",
            "\u5229\u3002\u540e\u671f\u73a9\u5bb6\u53ef\u4ee5\u5efa\u8bbe\u9ad8",
            "\u7ea7\u5efa\u7b51\uff0c\u751a\u81f3\u53ef\u4ee5\u7eff\u5316\u4f60",
            "\u7684\u68a6\u5e7b\u90fd\u5e02\u3002\u6240\u6709\u4e00\u5207\uff0c",
            "\u90fd\u5728\u4f60\u7684\u638c\u63e1\u4e2d\u3002\u66f4\u591a\u7684",
            "\u6e38\u620f\u6280\u5de7\uff0c\u8bf7\u767b\u9646\u7f51\u7ad9\u3002", "<4/7>", "",
            "\u3010\u64cd\u4f5c\u8bf4\u660e3\u3011",
            "\u73a9\u5bb6\u53ef\u4ee5\u63a7\u5236\u5217\u8f66\u5728\u8f66\u7ad9",
            "\u901a\u8fc7\u3001\u505c\u6b62\u6216\u8005\u6298\u8fd4\u3002",
            "\u8ba9\u8d27\u8f66\u5728\u8f66\u7ad9\u88c5/\u5378\u8d27\u3002",
            "\u5bf9\u4e8e\u5217\u8f66\uff0c\u73a9\u5bb6\u53ef\u4ee5\u8f6c",
            "\u6362\u65b9\u5411\u6216\u8005\u64a4\u53bb\u5217\u8f66\u3002\u73a9",
            "\u5bb6\u8fd8\u53ef\u4ee5\u5bf9\u5217\u8f66\u5b9e\u884c\u8ffd\u5c3e",
            "\u6a21\u5f0f\uff0c\u9501\u5b9a\u8be5\u5217\u8f66\u89c6\u89d2\u3002", "<5/7>", "",
            "\u3010\u670d\u52a1\u5546\u4fe1\u606f\u3011", "\u793a\u4f8b\u7f51",
            "\u4e2d\u56fd\u624b\u673a\u5a31\u4e50\u5148\u950b\u95e8\u6237",
            "\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c", "www.publisher.example", "\u5ba2\u670d\uff1a000-00000000",
            "service@publisher.example", "", "<6/7>", "", "\u3010\u5f00\u53d1\u5546\u4fe1\u606f\u3011",
            "\u5185\u5bb9\u63d0\u4f9b\uff1a\u793a\u4f8b\u5de5\u4f5c\u5ba4", "\u7f51\u5740\uff1awww.developer.example", "", "", "",
            "", "", "<7/7>", ""};
    /**
     * Labels of the ten maps offered for download. The list shows seven at a time around
     * mapSelection.
     */
    public String[] mapNames = {"\u521d\u7ea7", "\u4e2d\u7ea7", "\u9ad8\u7ea7", "\u5b64\u5c9b", "\u5c71\u5cb3",
            "\u98de\u673a\u573a", "\u6e38\u4e50\u573a", "\u5de5\u4e1a\u57ce\u5e02", "\u5927\u81ea\u7136",
            "\u5723\u8bde\u8282"};
    /**
     * Highlighted map in the download list, kept within 0..9 by keyPressed. download appends this
     * number, not the label, to the request path.
     */
    public int mapSelection = 0;
    /**
     * paint checks showingLogo, showingMenu, showingMapList, showingHelp, downloading,
     * downloadSucceeded and downloadFailed in that order. It draws only the screen of the first
     * one set, and draws the game image when none is set.
     */
    public boolean showingLogo = false;
    public boolean showingMenu = false;
    public int menuItem = 0;
    /**
     * Background of the main menu screen. keyPressed drops the reference when the player starts
     * the game.
     */
    public Image menuImage;
    /**
     * Strip of 60-pixel animation frames that drawLoadingScreen shows through a 60 by 60 window.
     * loadResources clears it once loading is done.
     */
    public Image loadingImage;
    /**
     * Frame of the loading animation. drawLoadingScreen wraps it back to 0 once it passes 3, but
     * nothing in this code advances it.
     */
    public int loadingFrame = 0;
    public boolean showingMapList = false;
    public boolean showingHelp = false;
    /**
     * While this is set, keyPressed returns at once for every key, so no second download or menu
     * action can start during a transfer.
     */
    public boolean downloading = false;
    public boolean downloadSucceeded = false;
    public boolean downloadFailed = false;
    // which logo screen is shown: 1, 2 or 3
    public int logoIndex = 0;
    /**
     * Holds the whole resource pack read from "/p.0". The image decoding and every readShortTable
     * call read from it by byte offset, so it must stay filled until loadResources has built the
     * last table. Then it is released.
     */
    public byte[] dataBuffer = new byte[74688];
    public static String scratchpadPrefix = "scratchpad:///0;pos=";
    public static GameCanvas instance;
    /**
     * Shared generator for map growth and station roles. Callers take Math.abs of nextInt() % n to
     * get 0..n-1, or use nextInt() % n directly when a signed offset is wanted.
     */
    public static Random random = new Random();
    /**
     * Graphics of gameImage. All map, status bar, menu, window and graph drawing goes through it,
     * and paint copies the finished image to the screen.
     */
    public static Graphics graphics;
    /**
     * Off-screen frame, 22 pixels taller than the display. The status bar is drawn at y =
     * screenHeight, and paint copies the image from the top-left corner.
     */
    public static Image gameImage;
    /**
     * Vertical offset added to the y of every text line drawn into gameImage, in the status bar,
     * menus, windows and graphs.
     */
    public static int textOffset;
    /**
     * Row height in pixels of menu rows and window lines. drawMenu uses three rows of this height
     * plus 4 pixels of border.
     */
    public static final int textSize = 19;
    /**
     * Small lookup rows from pack entry 339. Row 0 maps key 1-9 to a direction, row 1 gives the
     * row change per direction, row 2 the link mask of each track shape, rows 4 and 5 neighbour
     * row offsets, row 6 the offsets from a station's middle to its ends, rows 7 and 12 level caps
     * and thresholds, row 8 the move-arrow state, rows 10, 11 and 13 growth chances and stat
     * indexes, and rows from 14 menu preview colours.
     */
    public static int[][] config;
    /**
     * Wall-clock time of the previous frame, used to compute frameMillis and reset after a save so
     * save time is not counted.
     */
    public static long lastTimeMillis;
    /**
     * Real length in milliseconds of the last frame. The key repeat and animate read it on the
     * next pass.
     */
    public static int frameMillis;
    /**
     * Game clock. 100 units make one update tick, and gameLoop runs update whenever clockUnits /
     * 100 passes the tick counter corpStats[3].
     */
    public static int clockUnits;
    /**
     * Real time up to which clockUnits has been advanced. It moves forward only in whole 100 ms
     * steps, so the remainder below 100 ms carries to the next frame.
     */
    public static long clockMillis;
    /**
     * clockUnits when the status bar content last changed. The cursor-info line is shown only for
     * 200 units after it.
     */
    public static int messageStart;
    /**
     * While nonzero the game clock does not advance. It is set when a placement or path action
     * starts and cleared when that action ends or is cancelled.
     */
    public static int clockHeld;
    /**
     * Text table, one entry per line of "/A504i_str.dat". Menus, windows, unit names and messages
     * store indexes into it, so its line order is fixed.
     */
    public static String[] strings = new String[443];
    /**
     * Bit of the key held this frame (1 << actionType), or 0 when no key is down.
     */
    public static int pressedKeys;
    /**
     * Bit of a key newly pressed this frame. Action and menu code read it, and some branches clear
     * it so that the same press is not handled twice.
     */
    public static int inputBits;
    /**
     * Bits to act on this frame: a fresh press plus any auto-repeat bit from repeatState[2].
     */
    public static int actionBits;
    /**
     * Bit index of the last key pressed: 0 to 9 for the digits, 10 and 11 for star and pound, 16
     * to 19 for left, up, right and down, and 21 and 22 for the left and right soft keys.
     */
    public static int actionType;
    /**
     * Key repeat state. [0] becomes 1 once the first repeat has fired, [1] accumulates held
     * milliseconds, and [2] is the repeated bit for this frame only.
     */
    public static int[] repeatState = new int[3];
    /**
     * Images decoded from the pack in pack order, from pack entry 2 on. unitTypes field 10,
     * trainImageIds and the menu preview all index into it.
     */
    public static Image[] images;
    /**
     * Set to 1 to have gameLoop redraw the status bar at the end of the pass. Several status types
     * set it again after drawing, so they are redrawn every pass.
     */
    public static int statusBarDirty;
    /**
     * Set to 1 to have gameLoop redraw every visible tile. It starts at 1 so that the first pass
     * paints the whole map.
     */
    public static int needRedraw = 1;
    /**
     * Display width. screenHeight is the display height less the 18-pixel status bar, and it is
     * also the y at which the bar starts.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * When clipMode and flags[20] are both nonzero, drawImageClipped and drawImageStrip cut images
     * to clipLeft..clipRight and clipTop..clipBottom by hand instead of relying on the Graphics
     * clip.
     */
    public static int clipMode;
    public static int clipLeft;
    public static int clipTop;
    public static int clipRight;
    public static int clipBottom;
    /**
     * General slots shared across the game. [12] to [14] and [23] carry key state from the key
     * handlers, [28] is the map row count, [29] and [30] are the scroll margins, and [4] to [6]
     * the cursor's base, type and kind. [8] to [10] request graph and window redraws, and [18],
     * [21] and [22] hold the result of the last path step.
     */
    public static int[] flags = new int[53];
    /**
     * 1 on the map and 2 while a menu opened from the map is up. 258 (bit 256 plus 2) is set while
     * a placement action is pending; closeMenu clears bit 256, leaving 2.
     */
    public static int mode = 0;
    /**
     * Map cells, 32 per row and up to 94 rows, at y * 32 + x. The low byte is the unit type. Bit
     * 256 marks an edge-shaped tile, 512 a footprint cell, 1024 and 2048 platform cells, 4096 a
     * player-built unit, 8192 unbuilt track, 16384 an add-on cell, 32768 a construction site, and
     * bits 0x10000 up overlap marks. Only the low 16 bits are saved.
     */
    public static int[] tileData = new int[3008];
    /**
     * Visible window size. viewWidth is the column count rounded up to even, and viewHeight is the
     * count of 4-pixel rows.
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Pixel shift of the map inside gameImage, used by cellToScreen. gameLoop changes it when the
     * view is clamped at the right or bottom edge of the map.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * First visible column and row. gameLoop clamps them between 0 and the largest values that
     * keep the view on the map.
     */
    public static int viewCol;
    public static int viewRow;
    /**
     * Column change for each of the 8 directions. Row [0] is for even rows and row [1] for odd
     * rows, since odd rows sit half a column to the right; config[1] gives the matching row
     * change.
     */
    public static int[][] directionDeltas;
    /**
     * Cell index change for each direction, by row parity. Adding it to a cell gives its neighbour
     * in that direction, but callers must still check the result stays on the map.
     */
    public static int[][] dirOffsets;
    /**
     * Column offsets by row parity that, together with the row offsets in config[5], list the
     * cells a tall unit can overlap. redrawTileUnit repaints them.
     */
    public static int[][] lookAheadColumnOffsets;
    public static int[][] actionPlan;
    /**
     * Values shown in windows through detailRows[2]. [2] and [3] hold a sale price split at
     * 100000000, and [6] holds a name string index.
     */
    public static int[] displayValues = new int[7];
    /**
     * Image for each unit type, taken from images by unitTypes[type][10]. drawTile draws from it.
     */
    public static Image[] tileImages = new Image[233];
    /**
     * Fields of each of the 233 unit types: [0] image height, [1] half image width, [2] footprint
     * id, [3] kind (1 station, 2 track, 3 building counted in loadedUnits, 4 unit with add-ons),
     * [4] price in units of 10000, [5] level or count, [6] category, [7] track length, [8] overlap
     * height, [10] image index, [11] name string, [12] blocks building, [13] units needed, [14]
     * population value.
     */
    public static int[][] unitTypes = new int[233][15];
    /**
     * Display name of each unit type, filled from strings through unitTypes[i][11] after the text
     * is read.
     */
    public static String[] itemNames = new String[233];
    /**
     * Rows by footprint id: [0] first row in footprintOffsets, [1] number of cells, and [2] and
     * [3] the pixel shifts drawTile applies to the image.
     */
    public static int[][] footprintRanges;
    /**
     * Column and row offsets of footprint cells from a base tile, laid out for an even base row.
     * Users add one column for cells on even rows when the base row is odd.
     */
    public static int[][] footprintOffsets;
    /**
     * Column offsets, by row parity, of the 13 cells that redrawCell repaints around a cell.
     * config[4] holds the matching row offsets.
     */
    public static int[][] neighborColumnOffsets;
    /**
     * Sixteen station slots: [0] base tile, or -1 when free; [1] facing; [2] to [4] platform
     * cells, middle first; [5] stop rule (0 stop, 1 pass, 2 turn back); [6] goods load (1) or
     * unload; [7] bit 0 for the kind with no cell scan; [8] today's traffic; [9] yesterday's; [10]
     * percent change; [11] role; [12] accumulated traffic.
     */
    public static int[][] stations = new int[16][14];
    /**
     * Loaded units within 6 cells of each station's middle, nearest first. It is rebuilt whenever
     * a station or loadedUnits changes.
     */
    public static int[][] stationAreas = new int[16][];
    /**
     * Station groups, each a list of rows {station, spacing, loop flag (row 0 only), direction},
     * in order along the line.
     */
    public static int[][][] groupLayouts = new int[16][][];
    /**
     * Group slot of each station, or -1 when it has none.
     */
    public static int[] groupIndex = new int[16];
    /**
     * Results of updateStationStats for each station: [9] level, [10] radius, and [11] to [13] the
     * three demand totals that flowBetween uses.
     */
    public static int[][] stationStats = new int[16][14];
    /**
     * For each role, rows of unit-type families. update picks one by matching the types of the
     * cells around a spot.
     */
    public static int[][][] growthByNeighbour = new int[8][][];
    /**
     * For each role and level, rows {unitType, cumulative percent}. update walks them with one
     * roll.
     */
    public static int[][][][] growthChances = new int[8][6][][];
    /**
     * Twenty construction slots {base tile, unit type, ticks left}. A slot with 0 ticks left is
     * free for update to reuse.
     */
    public static int[][] constructions = new int[20][3];
    /**
     * Base tiles of kind-3 units, with -1 in free slots. tilesInRange scans all 256 slots, and
     * placeUnit refuses when none is free.
     */
    public static int[] loadedUnits = new int[256];
    /**
     * Extra cell offsets that coveredTiles appends for kind-4 units, one per unit of field 5.
     */
    public static int[][] extraOffsets;
    /**
     * Base tiles of kind-4 units, with -1 in free slots. update raises the cells around each every
     * 6 ticks.
     */
    public static int[] activeSlots = new int[16];
    /**
     * Two labels for each train type id, or null for ids not offered. initGame also nulls types
     * whose availability bit is clear, and the train menu lists only non-null ids.
     */
    public static String[][] trainTypeNames = new String[80][];
    /**
     * Image indexes by train level (trainSpecs[..][8]). Entry [part] is the image for that car,
     * and [0] doubles as the menu preview.
     */
    public static int[][] trainImageIds;
    /**
     * For each train type: [1] capacity, [2] speed, [3] running cost per unit of distance, [4]
     * price in millions, [5] fare, [6] number of cars, [7] bit 0 set for goods, [8] image level.
     */
    public static int[][] trainSpecs = new int[80][9];
    /**
     * Twenty train slots: [0] flags (bit 2 set once started), [1] current station, [2] load, [3]
     * stop time left in ms, [5] last income, [6] last cost, [7] type, [8] 2 while on the map, [9]
     * cars out on the line, [10] progress remainder.
     */
    public static int[][] trains = new int[20][12];
    /**
     * Car tiles of each train, with the layout described at animate. Entries beyond the train's
     * length plus 2 are never used.
     */
    public static int[][] trainTiles = new int[20][5];
    /**
     * Copy of trainTiles taken by loadGame as each train is read.
     */
    public static int[][] trainTilesAtLoad = new int[20][5];
    /**
     * Heading of each car of each train, kept in step with trainTiles by animate.
     */
    public static int[][] trainDirections = new int[20][3];
    /**
     * Progress towards the next tile, shared by all cars of a train. The sprite pass shifts it
     * into pixels.
     */
    public static int[] trainProgress = new int[20];
    /**
     * For each train and each origin station, {amount loaded there, share total at loading}.
     * Unloading uses it to release passengers in proportion.
     */
    public static int[][][] trainLoads = new int[20][16][2];
    /**
     * Bit 0 asks for one sprite pass this frame and is cleared after it. Bit 1 is kept across
     * passes.
     */
    public static int spritePassRequest;
    /**
     * Set to 1 while the player places or turns a train. It stops the per-frame sprite pass so the
     * frozen train is not animated.
     */
    public static int placingTrain;
    /**
     * Scratch arrays for drawing, set up at the end of loadResources: [1] sprite x, y and frame;
     * [2] and [3] dirty tiles; [4] clip rectangles; [5] and [6] clip groups; [7] sprite sort keys;
     * [8] progress shifts and signs by direction; [9] neighbour offsets for spreading dirty areas.
     */
    public static int[][][] drawOffsets = new int[10][][];
    /**
     * Image of each sprite collected in the current sprite pass, indexed like drawOffsets[1].
     */
    public static Image[] spriteImages = new Image[60];
    /**
     * Direction from a cell to a neighbour, by row parity, at dy * 3 + dx in the 3 by 5 window
     * used by directionTo and connectCells.
     */
    public static int[][] directionTable;
    /**
     * [0] is the population total recomputed each tick. [3] is the tick counter that drives every
     * periodic step in update and also dates the game.
     */
    public static int[] corpStats = new int[4];
    /**
     * Company figures: money low and high in [2] and [3], units on duty in [5], daily income in
     * [6], train availability bits in [7] to [9], counters in [10] to [15], and month gains and
     * losses in [16] to [19]. [20] is the balance in hundred millions, [21] the rate used while it
     * is not negative and [22] the rate used while it is.
     */
    public static int[] stats = new int[25];
    /**
     * Twelve months of {gains, losses, population, unused}. update writes the month at
     * currentMonth, and drawGraph reads the last six.
     */
    public static long[][] financeHistory = new long[12][4];
    public static int currentMonth;
    /**
     * Price of the build item selected in a menu: [0] and [1] are the low and high parts of the
     * cost, [2] its name string, and [3] the units it needs.
     */
    public static int[] costParts = new int[4];
    /**
     * How gameLoop handles keys: 1 map, 2 menu (through handleKeyPress), 4 quitting, 5 help opened
     * from the game.
     */
    public static int drawMode;
    /**
     * [0] makes a menu redraw close the menu instead. With either flag set, update saves once a
     * day, and while [1] is set gameLoop runs the clock without drawing.
     */
    public static boolean[] autoSaveFlags = new boolean[2];
    /**
     * Action in progress on the map: 0 none, 2 laying track from a station, 3 placing or turning a
     * train, 4 following a train, 5 watching a station, 6 placing a building.
     */
    public static int pendingAction = 0;
    /**
     * Arguments of pendingAction: [0] station, train or unit type; [1] current direction; [2] car;
     * [3] last value shown; [4] train price still to charge.
     */
    public static int[] actionArgs = new int[5];
    /**
     * Cursor column and row. cursor is recomputed as cursorRow * 32 + cursorCol after each move.
     */
    public static int cursorCol;
    public static int cursorRow;
    public static int cursor;
    /**
     * Cursor position at the start of the pass. It is used to redraw the old cell and to put the
     * cursor back when a step is refused.
     */
    public static int lastCursorCol;
    public static int lastRow;
    public static int lastTile;
    public static boolean loadFinished;
    /**
     * Cursor overlay: 0 plain cursor, 1 none (while following), 2 shows the reach of a building, 3
     * erases that reach once and then returns to 0.
     */
    public static int cursorOverlay;
    /**
     * Path state: [0] length of a committed path being built, [1] next pair to build, [2] clock of
     * the last build step, [3] length of the path being drawn, [5] and [6] its end stations, [7]
     * clock units between steps, [8] catch-up remainder, [9] and [10] start and end directions.
     */
    public static int[] markers = new int[11];
    /**
     * Cells of the drawn path in order, at most 64. advancePath later builds the committed path
     * from the same array.
     */
    public static int[] pathTiles = new int[64];
    /**
     * Marks path steps whose cell or base already appears earlier in the path, so that its price
     * is charged once.
     */
    public static boolean[] pathFlags = new boolean[64];
    /**
     * Cost of the drawn path in money units, shown on the status bar while laying track.
     */
    public static long pathCost;
    /**
     * Menu tables: [0] first row of each menu code, [1] item count, [2] item strings, [3] item
     * codes.
     */
    public static int[][] menuTables = new int[4][];
    /**
     * Menu state: [0] requested code (127 and above step back); [1] open code; [2] selected item;
     * [3] item count; [4] redraw request; [5] list type; [6] and [7] train and car; [8] first
     * visible item; [10] preview image; [11] preview style; [12] item id; [13] station-end flag.
     */
    public static int[] menuState = new int[14];
    /**
     * Codes ([..][1]) and labels of the items in the open menu, rebuilt each time a menu opens.
     */
    public static int[][] menuItemIds;
    public static String[] menuItems;
    /**
     * Unit type lists for the build menus, chosen by the menu code that opens them.
     */
    public static int[][] buildLists = new int[9][];
    public static int[] currentSubMenu;
    /**
     * Codes of the menus opened so far, for stepping back. The depth is capped at 7.
     */
    public static int[] menuHistory = new int[8];
    public static int menuDepth;
    /**
     * Value rows that drawWindow entries point to. Rows 0, 1, 2, 4 and 8 are the live stats
     * arrays, and rows 3, 5, 6 and 7 are set when a window opens.
     */
    public static int[][] detailRows = new int[9][];
    /**
     * Entry specs for each window, indexed by activeWindow. Entry [0] is never loaded.
     */
    public static int[][][] labelSpecs = new int[13][][];
    public static int activeWindow;
    /**
     * Status bar message: [0] type (0 date or cursor info, 1 path cost, 2 train, 3 station, 4
     * building cost); [1] value; [2] goods flag; [3] and [4] timeout state; [5] train type or
     * station; [6] and [7] cost.
     */
    public static int[] msgParams = new int[8];
    public static String connectErrorText = "Connect Error";

    /**
     * Sizes the frame and the view from the display. Nothing is loaded until start.
     */
    public GameCanvas(A504i midlet) throws Throwable {
        // Called before any size is read, so that getWidth and getHeight report the full screen.
        setFullScreenMode(true);
        this.midlet = midlet;
        instance = this;
        // The off-screen buffer is 22 pixels taller than the display. screenHeight is display height
        // minus the 18-pixel status bar, so the bar ends at the bottom of the display.
        gameImage = Image.createImage(getWidth(), getHeight() + 22);
        graphics = gameImage.getGraphics();
        int width = getWidth();
        int height = getHeight() - 18;
        screenWidth = width;
        screenHeight = height;
        // map grid size derived from the screen size
        int cols = width / 16;
        // Grid size follows the screen. For a 240x320 screen, height is 302, cols = 15 and rows =
        // 302/8*2-1 = 73; since (73+1)*4 = 296 < 302, rows becomes 74. That gives flags[29] = 3 and
        // flags[30] = 18.
        int rows = height / 8 * 2 - 1;
        if ((rows + 1) * 4 < height) {
            rows++;
        }
        // A quarter of the view in columns and rows. This is how close the cursor may come to the
        // view's edge before gameLoop scrolls.
        flags[29] = cols / 4;
        flags[30] = rows / 4;
        // An odd column count is rounded up to even, so 15 becomes 16. viewHeight keeps rows as is.
        viewWidth = cols + cols % 2;
        viewHeight = rows;
    }

    /**
     * Any failure during loading is swallowed; loaded stays false and gameLoop() is not entered.
     */
    public void start() {
        try {
            // drawLoadingScreen draws this image, so it must be loaded before loadResources draws
            // the first progress frame.
            loadingImage = Image.createImage("/h.png");
            if (loadResources()) {
                loaded = true;
                gameLoop();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Decodes the pack, text and tables, loads the game and returns true. Any read or decode
     * failure is thrown to start, and progress is drawn at fixed points from 0 to 100.
     */
    public boolean loadResources() throws Throwable {
        // With active false, the image, text and table loading is skipped; only loadGame runs, with
        // the bar going from 30 to 100.
        if (!active) {
            //进度条
            Timer timer = new Timer();
            // A RepaintTask for this canvas runs every 250 ms while loading and is cancelled
            // before returning.
            timer.schedule(new RepaintTask(this, 1), 0L, 250L);
            drawLoadingScreen(30);
            repaint();
            serviceRepaints();
            loadGame(null);
            drawLoadingScreen(100);
            timer.cancel();
            loadingImage = null;
            needRedraw = 1;
            return true;
        }

        //进度条
        Timer timer = new Timer();
        timer.schedule(new RepaintTask(this, 1), 0L, 250L);
        drawLoadingScreen(0);
        repaint();
        serviceRepaints();

//加载图片---------------------------------------------------------S------------------------
        DataInputStream resourceStream = new DataInputStream(this.getClass().getResourceAsStream("/p.0"));
        // Exactly 74688 bytes are read. A shorter resource throws here, so start() never sets
        // loaded or calls gameLoop().
        resourceStream.readFully(dataBuffer);
        resourceStream.close();

        drawLoadingScreen(10);
        repaint();
        serviceRepaints();

        flags[12] = 0;
        flags[11] = 0;
        flags[26] = -1;
        flags[25] = -1;
        // pack header: entry offsets followed by entry sizes
        DataInputStream packStream = new DataInputStream(new ByteArrayInputStream(dataBuffer));
        packStream.skipBytes(4);
        // The pack header skips 4 bytes, then holds a count N and N interleaved (offset, size)
        // pairs. They are stored split here: offsets in the first half of packEntries, sizes in the
        // second.
        int packEntries[] = new int[packStream.readInt() * 2];
        for (int i = 0; i < packEntries.length / 2; i++) {
            packEntries[i] = packStream.readInt();
            packEntries[(packEntries.length / 2) + i] = packStream.readInt();
        }

        packStream.close();
        // The size field of pack entry 1 holds the number of images. The images are entries 2 and
        // up, stored back to back from the offset of entry 2, so one stream reads them all in
        // order.
        int imageCount = packEntries[packEntries.length / 2 + 1];
        images = new Image[imageCount];
        System.gc();
        packStream = new DataInputStream(new ByteArrayInputStream(dataBuffer));
        packStream.skipBytes(packEntries[2]);
        for (int i = 0; i < imageCount; i++) {
            byte[] imageBytes = new byte[packEntries[packEntries.length / 2 + 2 + i]];
            packStream.read(imageBytes);
            images[i] = Image.createImage(imageBytes, 0, imageBytes.length);
            // Progress moves from 20 towards 70 as the images decode.
            drawLoadingScreen(20 + 50 * i / imageCount);
            repaint();
            serviceRepaints();
        }

        packStream.close();
//加载图片---------------------------------------------------------E------------------------
//加载文本---------------------------------------------------------S------------------------
        resourceStream = new DataInputStream(this.getClass().getResourceAsStream("/A504i_str.dat"));
        // The text table is read as exactly 5233 bytes; a shorter resource throws.
        byte textBytes[] = new byte[5233];
        resourceStream.readFully(textBytes);
        resourceStream.close();

        // text starts after a 3-byte header, one string per line
        int lineStart = 3, bytesSeen = 0, lineIndex = 0;
        // bytesSeen counts bytes up to and including i, so each line runs from lineStart up to the newline,
        // without the newline. A '\r' before it stays in the string. Bytes after the last newline
        // never become a line.
        for (int i = 0; i < textBytes.length; i++) {
            bytesSeen++;
            if (textBytes[i] == '\n') {
                try {
                    strings[lineIndex] = new String(textBytes, lineStart, bytesSeen - lineStart - 1, "UTF-8"); //把从start开始到i位置的包括start不到i的字符串放进文件里，作为文件的一行
                    lineIndex++;
                } catch (Exception e) {
                    // lineIndex is not advanced on failure, so later lines move down one index. Lines
                    // past the 443 slots of strings also end here and are dropped.
                    System.out.println(e);
                }
                lineStart = bytesSeen;
            }
        }

        drawLoadingScreen(80);
        repaint();
        serviceRepaints();
//加载文本---------------------------------------------------------E------------------------
        footprintRanges = readShortTable(packEntries[284]);
        footprintOffsets = readShortTable(packEntries[283]);

        menuTables = readShortTable(packEntries[337]);
        menuTables[1][2]--;

        drawLoadingScreen(85);
        repaint();
        serviceRepaints();

        config = readShortTable(packEntries[339]);
        dirOffsets = readShortTable(packEntries[262]);
        lookAheadColumnOffsets = readShortTable(packEntries[261]);
        drawOffsets[8] = readShortTable(packEntries[259]);
        drawOffsets[9] = readShortTable(packEntries[333]);
        directionTable = readShortTable(packEntries[335]);
        neighborColumnOffsets = readShortTable(packEntries[334]);
        trainImageIds = readShortTable(packEntries[341]);
        buildLists = readShortTable(packEntries[336]);

        for (int i = 1; i < 13; i++) {
            // Entries 271 to 282 fill labelSpecs[1..12]; labelSpecs[0] stays null.
            labelSpecs[i] = readShortTable(packEntries[271 + (i - 1)]);
        }

        drawLoadingScreen(90);
        repaint();
        serviceRepaints();

        extraOffsets = readShortTable(packEntries[338]);
        directionDeltas = readShortTable(packEntries[258]);
        actionPlan = readShortTable(packEntries[340]);

        for (int i = 0; i < 8; i++) {
            growthByNeighbour[i] = readShortTable(packEntries[263 + i]);
        }

        for (int j = 0; j < growthChances.length; j++) {
            for (int k = 0; k < growthChances[j].length; k++) {
                // Entries 285 to 332 fill growthChances in row order. For example, j = 2, k = 3 reads entry
                // 294.
                growthChances[j][k] = readShortTable(packEntries[285 + k + j * 6]);
            }
        }

        drawLoadingScreen(95);
        repaint();
        serviceRepaints();

        // Unit records start at entry 260, each 20 bytes long: a packed int, an image entry, a
        // name index, a price, a kind byte, a need byte and a population short. They are read for
        // all 233 types.
        packStream = new DataInputStream(new ByteArrayInputStream(dataBuffer));
        packStream.skipBytes(packEntries[260]);
        for (int i = 0; i < 233; i++) {
            int type[] = unitTypes[i];
            int packed = packStream.readInt();
            // Example: packed 0x0305A412 gives [8] 3, [2] 5, [9] 0, [12] 1, [7] 10, [6] 1 and [5]
            // 2.
            type[8] = (packed >> 24) & 255;
            type[2] = (packed >> 16) & 255;
            type[9] = (packed >> 8) & 3;
            type[12] = (packed >> 10) & 1;
            type[7] = (packed >> 12) & 15;
            type[5] = packed & 15;
            type[6] = (packed >> 4) & 15;

            // The stored value is a pack entry number. Images start at entry 2, so subtracting 2
            // gives the images index: stored 7 becomes images[5].
            type[10] = packStream.readInt() - 2;
            type[11] = packStream.readInt();
            type[4] = packStream.readInt();
            type[3] = packStream.readByte();
            // Type 155 takes 30 for field 13 whatever is stored. The byte is still read so the
            // following records stay aligned.
            if (i == 155) {
                type[13] = 30;
                packStream.readByte();
            } else {
                type[13] = packStream.readByte();
            }
            type[14] = packStream.readShort();
            // [0] and [1] come from the image itself, so that drawTile can anchor each image at
            // its bottom centre.
            tileImages[i] = images[type[10]];
            type[0] = images[type[10]].getHeight();
            type[1] = tileImages[i].getWidth() / 2;
        }

        packStream.close();

        // This needs strings to be filled by the text pass above; unitTypes[i][11] is an index into strings.
        for (int i = 232; i >= 0; i--) {
            itemNames[i] = strings[unitTypes[i][11]];
        }

        System.getProperty(strings[283]);

        // menuState[0] of 0 means no menu is requested.
        menuState[0] = 0;

        // Loads the saved game, or the bundled map when nothing has been saved.
        loadGame(null);

        drawLoadingScreen(100);
        repaint();
        serviceRepaints();

        timer.cancel();
        loadingImage = null;
        // The game starts on the map, with the view shifted 4 pixels down and the status bar due
        // for drawing.
        mode = 1;
        offsetX = 0;
        offsetY = 4;
        statusBarDirty = 1;
        // Each train id pairs two labels in trainTypeNames with nine values in trainSpecs. Ids not listed
        // keep a null trainTypeNames entry and all-zero specs. Entries labelled 货物 have 1 at index 7.
        trainTypeNames[1] = new String[]{"201系D", "上下班"};
        trainSpecs[1] = new int[]{0, 500, 3, 440, 25, 160, 2, 0, 5};

        trainTypeNames[2] = new String[]{"E231系", "上下班"};
        trainSpecs[2] = new int[]{0, 430, 4, 250, 45, 220, 2, 0, 6};

        trainTypeNames[3] = new String[]{"光号", "超特急"};
        trainSpecs[3] = new int[]{0, 180, 7, 18000, 60, 5000, 2, 0, 7};

        trainTypeNames[4] = new String[]{"山电号", "超特急"};
        trainSpecs[4] = new int[]{0, 200, 6, 10000, 50, 4500, 2, 0, 8};

        trainTypeNames[5] = new String[]{"蓝鸟", "上下班"};
        trainSpecs[5] = new int[]{0, 600, 4, 1000, 45, 500, 1, 0, 9};

        trainTypeNames[9] = new String[]{"113系D", "近郊"};
        trainSpecs[9] = new int[]{0, 300, 3, 720, 28, 580, 1, 0, 4};

        trainTypeNames[10] = new String[]{"204系E", "近郊"};
        trainSpecs[10] = new int[]{0, 400, 3, 960, 60, 860, 2, 0, 10};

        trainTypeNames[11] = new String[]{"中山线", "远郊"};
        trainSpecs[11] = new int[]{0, 700, 5, 1200, 400, 1000, 2, 0, 11};

        trainTypeNames[27] = new String[]{"DD51D", "货物"};
        trainSpecs[27] = new int[]{0, 2, 2, 70, 50, 0, 2, 1, 14};

        trainTypeNames[28] = new String[]{"太仓号", "货物"};
        trainSpecs[28] = new int[]{0, 4, 3, 350, 400, 0, 2, 1, 18};

        trainTypeNames[70] = new String[]{"广远号", "特急"};
        trainSpecs[70] = new int[]{0, 600, 3, 800, 750, 950, 3, 0, 21};

        trainTypeNames[71] = new String[]{"致远号", "特急"};
        trainSpecs[71] = new int[]{0, 500, 3, 600, 700, 800, 2, 0, 20};

        trainTypeNames[72] = new String[]{"景远号", "特急"};
        trainSpecs[72] = new int[]{0, 450, 4, 280, 300, 1000, 2, 0, 23};

        trainTypeNames[73] = new String[]{"陇远号", "特急"};
        trainSpecs[73] = new int[]{0, 500, 5, 500, 400, 3200, 3, 0, 24};

        trainTypeNames[74] = new String[]{"塞克号", "超特急"};
        trainSpecs[74] = new int[]{0, 260, 6, 250, 100, 1600, 3, 0, 3};

        trainTypeNames[75] = new String[]{"近郊1号", "近郊"};
        trainSpecs[75] = new int[]{0, 200, 2, 250, 20, 200, 1, 0, 0};

        trainTypeNames[76] = new String[]{"近郊2号", "近郊"};
        trainSpecs[76] = new int[]{0, 200, 2, 250, 20, 200, 2, 0, 1};

        trainTypeNames[77] = new String[]{"近郊3号", "近郊"};
        trainSpecs[77] = new int[]{0, 250, 8, 900, 20, 1300, 3, 0, 3};

        trainTypeNames[78] = new String[]{"货物1号", "货物"};
        trainSpecs[78] = new int[]{0, 2, 2, 250, 20, 200, 2, 1, 13};

        trainTypeNames[79] = new String[]{"货物2号", "货物"};
        trainSpecs[79] = new int[]{0, 4, 2, 250, 20, 200, 3, 1, 12};
        // With the train types set, initGame drops those that the map does not offer.
        initGame();

        // Both time bases start here, so the first frame does not count loading time.
        lastTimeMillis = System.currentTimeMillis();
        clockMillis = lastTimeMillis;
        drawMode = 1;

        // [1] has room for 60 sprites, [7] for 120 sort keys (two per sprite) and [4] for 100 clip
        // rectangles.
        drawOffsets[0] = new int[1][];
        drawOffsets[1] = new int[3][60];
        drawOffsets[7] = new int[2][120];
        // These grids hold one cell per tile, for example 16*80 = 1280, so they depend on viewWidth
        // and viewHeight being set in the constructor. drawOffsets[8] and drawOffsets[9] keep the tables loaded above.
        drawOffsets[2] = new int[2][viewWidth * viewHeight];
        drawOffsets[3] = new int[2][viewWidth * viewHeight];
        drawOffsets[4] = new int[4][100];
        drawOffsets[5] = new int[2][viewWidth * viewHeight];
        drawOffsets[6] = new int[viewWidth * viewHeight][17];

        // drawOffsets[0][0] is a five-slot scratch row.
        drawOffsets[0][0] = new int[5];
        // These slots refer to the same arrays as stats, corpStats, displayValues, costParts and flags, so a write
        // through either name is seen by both. Slots 3, 5, 6 and 7 stay null.
        detailRows[0] = stats;
        detailRows[1] = corpStats;
        detailRows[2] = displayValues;
        detailRows[4] = costParts;
        detailRows[8] = flags;

        loadFinished = true;
        // The pack buffer is dropped here, so readShortTable cannot be called after loading.
        dataBuffer = null;
        return true;
    }

    /**
     * Asks for a repaint and waits until pending repaints are served, so paint shows the frame
     * just built.
     */
    public void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * The first set flag in this order decides the screen, so if several are set, the earlier
     * branch wins. visible is cleared here and set again only when the game image is
     * actually drawn.
     */
    public void paint(Graphics g) {
        visible = false;
        g.setFont(font);
        // Logo screens use a fixed 176 by 208 area and load their image on each paint.
        if (showingLogo) {
            try {
                if (logoIndex == 1) {
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, 176, 208);
                    g.drawImage(Image.createImage("/mon.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
                } else if (logoIndex == 2) {
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, 176, 208);
                    g.drawImage(Image.createImage("/COTA.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
                } else if (logoIndex == 3) {
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, 176, 208);
                    g.drawImage(Image.createImage("/nv60.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            } catch (Exception e) {
                System.out.println("LOGO: " + e);
            }
            return;
        }
        // Only the label of the current item is drawn over the background, at a fixed spot.
        if (showingMenu) {
            g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(0, 0, 0);
            if (menuItem == 0) {
                g.drawString("\u5f00\u59cb\u6e38\u620f", 56, 131, Graphics.TOP | Graphics.LEFT);
            } else if (menuItem == 1) {
                g.drawString("\u4e0b\u8f7d\u5730\u56fe", 56, 131, Graphics.TOP | Graphics.LEFT);
            } else if (menuItem == 2) {
                g.drawString("\u6e38\u620f\u5e2e\u52a9", 56, 131, Graphics.TOP | Graphics.LEFT);
            } else if (menuItem == 3) {
                g.drawString("\u9000\u51fa\u6e38\u620f", 56, 131, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        // selectedRow is the highlighted row on screen, at most 6.
        if (showingMapList) {
            // highlighted row on screen; the list scrolls once the selection passes row 6
            int selectedRow = mapSelection;
            if (selectedRow > 6) {
                selectedRow = 6;
            }
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0, 0, 255);
            g.fillRect(40, 45 + selectedRow * 20, 98, 18);
            g.setColor(255, 255, 255);
            drawCenteredText(g, "\u5730\u56fe\u4e0b\u8f7d", 20);
            for (int row = 0; row < 7; row++) {
                // Seven names are shown, ending with the selection once it passes row 6. Example:
                // mapSelection 9 shows names 3 to 9 with the last one highlighted.
                drawCenteredText(g, mapNames[row + mapSelection - selectedRow], 45 + 20 * row);
            }
            return;
        }
        if (showingHelp) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(255, 255, 255);
            // Page 0 shows only the next arrow, page 6 only the previous arrow, and the pages
            // between show both.
            if (helpPage == 0) {
                g.drawImage(nextPageImage, 110, 170, Graphics.TOP | Graphics.LEFT);
            } else if (helpPage == 6) {
                g.drawImage(prevPageImage, 60, 170, Graphics.TOP | Graphics.LEFT);
            } else if (helpPage > 0 && helpPage < 6) {
                g.drawImage(nextPageImage, 110, 170, Graphics.TOP | Graphics.LEFT);
                g.drawImage(prevPageImage, 60, 170, Graphics.TOP | Graphics.LEFT);
            }
            // each help page holds 10 entries, of which the first 9 are drawn; the last drawn line is red
            for (int line = 0; line < 9; line++) {
                if (line == 8) {
                    g.setColor(16711680);
                } else {
                    g.setColor(16777215);
                }
                // Lines are centred on x 88, half of the 176-pixel layout width, whatever the real
                // screen width.
                int x = 88 - font.stringWidth(helpText[line + helpPage * 10]) / 2;
                g.drawString(helpText[line + helpPage * 10], x, 18 * line + 20, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        if (downloading) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(255, 255, 255);
            drawCenteredText(g, "A\u5217\u8f66", 45);
            drawCenteredText(g, "\u5730\u56fe\u6587\u4ef6\u4e0b\u8f7d\u4e2d", 65);
            drawCenteredText(g, "\u8bf7\u7b49\u5f85", 85);
            return;
        }
        // The success and failure screens highlight their single OK item at y 123.
        if (downloadSucceeded) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0, 0, 255);
            g.fillRect(40, 123, 98, 18);
            g.setColor(255, 255, 255);
            drawCenteredText(g, "A\u5217\u8f66", 45);
            drawCenteredText(g, "\u5730\u56fe\u6587\u4ef6\u4e0b\u8f7d\u6210\u529f", 65);
            drawCenteredText(g, "\u8bf7\u5148\u91cd\u65b0\u542f\u52a8\u6e38\u620f", 85);
            drawCenteredText(g, "\u786e\u5b9a", 125);
            return;
        }
        if (downloadFailed) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0, 0, 255);
            g.fillRect(40, 123, 98, 18);
            g.setColor(255, 255, 255);
            drawCenteredText(g, "A\u5217\u8f66", 45);
            drawCenteredText(g, "\u5730\u56fe\u6587\u4ef6\u4e0b\u8f7d\u5931\u8d25", 65);
            drawCenteredText(g, "\u6309\u786e\u5b9a\u952e\u8fd4\u56de\u4e3b\u754c\u9762", 85);
            drawCenteredText(g, "\u786e\u5b9a", 125);
            return;
        }
        // The game screen is whatever gameLoop last built in gameImage.
        g.drawImage(gameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        visible = true;
    }

    /**
     * Centres text on x 88 of the 176-pixel layout, whatever the real screen width.
     */
    private void drawCenteredText(Graphics g, String text, int y) {
        g.drawString(text, (176 >> 1) - (font.stringWidth(text) >> 1), y, Graphics.LEFT | Graphics.TOP);
    }

   /**
    * Each pass reads the input posted in flags[12] to flags[14] and flags[23], applies it according
    * to drawMode, redraws what changed, then advances the clock. The clock advances after
    * repaintNow so frameMillis measures the frame just finished.
    */
   public void gameLoop() throws Throwable {
      while (this.loaded) {
         // While the game frame is not on screen, each pass also sleeps 100 ms.
         if (!this.visible) {
            Thread.sleep(100L);
         }

         // The key handlers write these slots on the event thread, so the loop reads and clears
         // them under the same lock.
         synchronized (flags) {
         pressedKeys = flags[12] | flags[13];
         inputBits = flags[13];
         actionType = flags[23];
         flags[13] = 0;
         flags[14] = 0;
         }
         // A fresh press cancels any repeat in progress and restarts the 800 ms delay.
         if (inputBits != 0) {
            inputBits = 1 << actionType;
            repeatState[0] = 0;
            repeatState[1] = 0;
         }

         // Auto-repeat for a held key. repeatState[1] accumulates frame milliseconds (frameMillis); the
         // first repeat fires after 800 ms and later ones every 50 ms. At most one repeat fires
         // per frame, and the surplus carries over. repeatState[2] carries the repeated bit for
         // this frame only. Example: 300 ms frames repeat at 900 ms, leaving 100, then once per
         // frame.
         if (pressedKeys != 0) {
            pressedKeys = 1 << actionType;
            repeatState[1] += frameMillis;
            if (repeatState[0] == 0) {
               if (repeatState[1] >= 800) {
                  repeatState[0] = 1;
                  repeatState[1] -= 800;
                  repeatState[2] = pressedKeys;
               } else {
                  repeatState[2] = 0;
               }
            } else {
               repeatState[2] = 0;
               if (repeatState[1] >= 50) {
                  repeatState[1] -= 50;
                  repeatState[2] = pressedKeys;
               }
            }

            actionBits = repeatState[2] | inputBits;
         } else {
            actionBits = inputBits;
            pressedKeys = inputBits;
         }

         // The starting position is saved so that the old cursor cell can be redrawn and refused
         // steps can put the cursor back.
         lastCursorCol = cursorCol;
         lastRow = cursorRow;
         lastTile = cursor;

         switch(drawMode) {
         case 1:
            // flags[15] receives the move direction and flags[16] asks for a recentre; flags[17]
            // is cleared with them.
            flags[15] = 0;
            flags[16] = 0;
            flags[17] = 0;
            if (actionBits != 0 || pendingAction == 4) {
               // While laying track or placing a train, the arrow keys move one cell, like keys 4,
               // 2, 6 and 8, instead of jumping half a screen.
               if (pendingAction == 2 || pendingAction == 3) {
                  switch(actionType) {
                  case 16:
                     actionType = 4;
                     break;
                  case 17:
                     actionType = 2;
                     break;
                  case 18:
                     actionType = 6;
                     break;
                  case 19:
                     actionType = 8;
                     break;
                  default:
                     break;
                  }
               }

               // Key 0 only recentres the view on the cursor.
               if (actionType == 0) {
                  flags[16] = 1;
               } else if (actionType <= 9) {
                  if ((cursorRow & 1) == 0) {
                     flags[15] = 8;
                     if (actionType < 32) {
                        flags[15] = config[0][actionType];
                     }

                     cursorCol += directionDeltas[0][flags[15]];
                     cursorRow += config[1][flags[15]];
                  } else {
                     flags[15] = 8;
                     if (actionType < 32) {
                        flags[15] = config[0][actionType];
                     }

                     cursorCol += directionDeltas[1][flags[15]];
                     cursorRow += config[1][flags[15]];
                  }
               } else if (actionType < 32) {
                  flags[16] = 1;
                  // Example: viewHeight 74 and flags[30] 18 give 19, which is rounded up to 20.
                  int halfPage = viewHeight / 2 - flags[30];
                  if ((halfPage & 1) != 0) {
                     ++halfPage;
                  }

                  switch(actionType) {
                  case 16:
                     cursorCol -= viewWidth / 2 - flags[29];
                     break;
                  case 17:
                     cursorRow -= halfPage;
                     break;
                  case 18:
                     cursorCol += viewWidth / 2 - flags[29];
                     break;
                  case 19:
                     cursorRow += halfPage;
                     break;
                  default:
                     break;
                  }
               }
            }

            // The cursor is kept on the map: columns 0 to 31 and rows 0 to flags[28] - 1.
            if (cursorCol < 0) {
               cursorCol = 0;
            }

            if (cursorCol >= 32) {
               cursorCol = 31;
            }

            if (cursorRow < 0) {
               cursorRow = 0;
            }

            if (cursorRow >= flags[28]) {
               cursorRow = flags[28] - 1;
            }

            if (lastCursorCol != cursorCol || lastRow != cursorRow || flags[16] != 0 || pendingAction == 4 || flags[31] != 0) {
               messageStart = clockUnits;
               statusBarDirty = 1;
               // Largest first column and row that keep the view on the map, leaving one spare
               // column and three spare rows.
               int maxViewCol = 32 - viewWidth - 1;
               int maxViewRow = flags[28] - viewHeight - 3;
               // If the cursor is still inside the scroll margins (or the view is already at that
               // edge of the map) and no recentre is asked, only the old cursor cell is repainted.
               if ((viewCol <= 0 || viewCol + flags[29] - 1 <= cursorCol) && (viewRow <= 0 || viewRow + flags[30] <= cursorRow) && (viewCol >= maxViewCol || viewCol + (viewWidth - flags[29]) >= cursorCol) && (viewRow >= maxViewRow || viewRow + (viewHeight - flags[30] + 2) >= cursorRow) && flags[16] == 0 && flags[31] == 0) {
                  if (pendingAction != 3 && pendingAction != 4) {
                     redrawCell(lastTile);
                  }
               } else {
                  flags[31] = 0;
                  int oldViewCol = viewCol;
                  int oldViewRow = viewRow;
                  // Otherwise the view is centred on the cursor and then clamped to the map.
                  viewCol = cursorCol - viewWidth / 2;
                  viewRow = cursorRow - viewHeight / 2;
                  viewCol = Math.max(0, viewCol);
                  viewCol = Math.min(maxViewCol, viewCol);
                  viewRow = Math.max(0, viewRow);
                  viewRow = Math.min(maxViewRow, viewRow);
                  // At the right or bottom edge, the view is pushed so the last column and row
                  // meet the screen edge. The right edge also moves 8 pixels left to allow for the
                  // odd-row shift.
                  int padX = 0;
                  if (viewCol == maxViewCol) {
                     padX = screenWidth - viewWidth * 16;
                  }

                  int padY = 0;
                  if (viewRow == maxViewRow) {
                     padY = screenHeight - (viewHeight + 2) * 4;
                  }

                  offsetX = padX;
                  if (viewCol == maxViewCol) {
                     offsetX -= 8;
                  }

                  offsetY = 4 + padY;
                  // If the view did not actually move, only the old cell is repainted, and during
                  // train placement or following not even that.
                  if (oldViewCol == viewCol && oldViewRow == viewRow) {
                     if (pendingAction != 3 && pendingAction != 4) {
                        redrawCell(lastTile);
                     }
                  } else {
                     needRedraw = 1;
                  }
               }

               // cursor is recomputed only here, after a move.
               cursor = cursorRow * 32 + cursorCol;
            }

            // Base tile, type and kind under the cursor, which the action menu and the idle status
            // use.
            flags[4] = resolveTile(cursor);
            flags[5] = tileData[flags[4]] & 255;
            flags[6] = unitTypes[flags[5]][3];
            switch(pendingAction) {
            // An idle cursor reports a train whose slot head shares the cursor's base
            // tile (msgParams[0] 2). Failing that, it reports a unit on a kind-1 tile
            // (msgParams[0] 3).
            case 0: {
               msgParams[0] = 0;
               int[][] slots = new int[20][2];
               flags[2] = -1;
               int kind = unitTypes[tileTypeAt(cursor)][3];
               if ((kind == 2 || kind == 1) && !isHeldByPath(cursor, 0) && collectTrainParts(cursor, slots, 0) > 0 && resolveTile(trainTiles[slots[0][0]][slots[0][1]]) == resolveTile(cursor)) {
                  flags[2] = slots[0][0];
                  flags[3] = slots[0][1];
                  msgParams[0] = 2;
                  msgParams[5] = trains[flags[2]][7];
                  msgParams[2] = 1;
                  if (0 == (trainSpecs[msgParams[5]][7] & 1)) {
                     msgParams[2] = 0;
                  }

                  msgParams[1] = trains[flags[2]][2];
               }

               flags[1] = unitAt(cursor);
               if (flags[6] == 1 && flags[2] < 0 && flags[1] >= 0) {
                  msgParams[0] = 3;
                  msgParams[5] = flags[1];
                  msgParams[1] = stations[flags[1]][8];
               }
               break;
            }
            // Laying track from the station in actionArgs[0]. Each cursor move adds, removes or
            // refuses one path cell, and the running cost is checked against the money on every
            // frame.
            case 2: {
               msgParams[0] = 1;
               // A negative balance stops path laying at once.
               if (0L > stats[3] * 100000000L + stats[2]) {
                  pendingAction = 0;
                  showMessage(strings[207], 0);
                  needRedraw = 1;
                  break;
               }

               // Station under the cursor, if any. Reaching a station other than the start can end
               // the path there.
               int targetUnit = unitAt(cursor);
               flags[22] = 0;
               flags[21] = 0;
               // flags[18] of 1 means the last step reached a platform in line. The next pass
               // turns it into 2, which commits the path further down.
               if (flags[18] != 0) {
                  showMessage(strings[229], 0);
                  flags[18] = 2;
                  needRedraw = 1;
               } else if (lastTile != cursor) {
                  flags[18] = 0;
                  // Before the new step is judged, actionArgs[1] becomes the heading into
                  // lastTile: from the last path cell, or, with no path yet, the start station's
                  // facing or its reverse, depending on which end lastTile is.
                  if (markers[3] > 0) {
                     actionArgs[1] = directionTo(pathTiles[markers[3] - 1], lastTile);
                  } else if (actionArgs[1] >= 0) {
                     int[] slot = stations[actionArgs[0]];
                     int dir = slot[1];
                     if ((slot[7] & 1) == 0) {
                        if (lastTile != slot[2] + config[6][dir]) {
                           dir = dir + 4 & 7;
                        }
                     } else if (lastTile != slot[2] + dirOffsets[slot[2] / 32 & 1][dir]) {
                        dir = dir + 4 & 7;
                     }

                     actionArgs[1] = dir;
                  }

                  // directionTo gives this move's direction; a negative result leaves the path
                  // unchanged this frame.
                  int stepDir = directionTo(lastTile, cursor);
                  if (stepDir < 0) {
                     break;
                  }

                  // First cell: the path must leave from one end of the start station, so the
                  // cursor is moved to that end's cell.
                  if (actionArgs[1] < 0) {
                     pathCost = 0L;
                     int[] slot = stations[actionArgs[0]];
                     int dir = slot[1];
                     // turn is the move relative to the facing. 2 and 6 are sideways and refused;
                     // 3 to 5 point backwards, so the other end is used. Example: facing 0 and a
                     // move in direction 4 give turn 4, and the path starts from the end in
                     // direction 4.
                     int turn = dir + 8 - stepDir & 7;
                     if (turn != 2 && turn != 6) {
                        if (turn > 1 && turn < 7) {
                           dir = dir + 4 & 7;
                        }

                        if ((slot[7] & 1) == 0) {
                           cursor = slot[2] + config[6][dir];
                           actionArgs[1] = dir;
                        } else {
                           int rowParity = slot[2] / 32 & 1;
                           cursor = slot[2] + dirOffsets[rowParity][dir];
                           actionArgs[1] = dir;
                        }

                        // A column jump of more than 3 means the end cell wrapped onto another
                        // row, so the step is refused.
                        int colDistance = lastTile % 32 - cursor % 32;
                        if (colDistance < 0) {
                           colDistance = -colDistance;
                        }

                        if (colDistance > 3) {
                           cursor = lastTile;
                           actionArgs[1] = -1;
                        } else {
                           int tileType = tileTypeAt(cursor);
                           int[] type = unitTypes[tileType];
                           // The end cell must accept track and hold a one-cell unit. Track of
                           // shapes with field 5 equal to 0 or 2 is refused, and shapes 1 and 3
                           // are refused when they already run along this axis.
                           if (canPlaceOn(cursor, 8) && type[2] == 0) {
                              if (type[3] == 2) {
                                 switch(type[5]) {
                                 case 0:
                                 case 2:
                                    cursor = lastTile;
                                    actionArgs[1] = -1;
                                    break;
                                 case 1:
                                 case 3:
                                    if ((config[2][tileType] & (1 << dir | 1 << (dir + 4 & 7))) != 0) {
                                       cursor = lastTile;
                                       actionArgs[1] = -1;
                                    }
                                    break;
                                 default:
                                    break;
                                 }
                              }
                           } else {
                              cursor = lastTile;
                              actionArgs[1] = -1;
                           }
                        }
                     } else {
                        cursor = lastTile;
                     }

                     // The start direction is kept in markers[9] for linking the first cell, and
                     // the drawn path restarts empty.
                     markers[9] = actionArgs[1];
                     cursorCol = cursor % 32;
                     cursorRow = cursor / 32;
                     markers[0] = 0;
                     markers[3] = 0;
                  } else {
                     // Later cells may only go straight on or bend 45 degrees from the current
                     // heading (turn 0, 1 or 7).
                     int turn = actionArgs[1] + 8 - stepDir & 7;
                     if (turn <= 1 || turn == 7) {
                        int lastBase = resolveTile(lastTile);
                        int[] lastType = unitTypes[tileData[lastBase] & 255];
                        int revisited = 0;

                        // revisited is set when lastTile's base already appears earlier in the
                        // path.
                        for (int k = markers[3] - 2; k >= 0; --k) {
                           if (pathTiles[k] == lastBase) {
                              revisited = 1;
                              break;
                           }
                        }

                        // Crossing existing track or a base already on the path is allowed only
                        // going straight on. Otherwise flags[21] of 1 refuses the move without
                        // dropping any cell.
                        if (lastType[3] != 2 && revisited == 0 || turn == 0) {
                           // Bit 8192 marks tiles on the path, and pathTiles holds the path in
                           // order, one entry per step.
                           tileData[lastTile] |= 8192;
                           pathTiles[markers[3]] = lastTile;
                           ++markers[3];
                           // The new heading becomes the direction of the key just pressed.
                           actionArgs[1] = flags[15];
                           // flags[21] of 2 refuses the step and also removes lastTile from the
                           // path again; 1 only puts the cursor back.
                           if (!canPlaceOn(cursor, 8)) {
                              flags[21] = 2;
                           } else if (targetUnit >= 0) {
                              int tileValue = tileData[cursor];
                              // Moving back onto the start station is refused.
                              if (targetUnit == actionArgs[0]) {
                                 flags[21] = 2;
                              } else if ((tileValue & 1024) != 0 && (tileValue & 2048) == 0) {
                                 int[] other = stations[unitAt(cursor)];
                                 int otherDir = other[1];
                                 // Arriving at the far platform end means the station is entered
                                 // facing the other way.
                                 if (cursor == other[3]) {
                                    otherDir = other[1] + 4 & 7;
                                 }

                                 if ((stepDir & 3) == (otherDir & 3)) {
                                    flags[18] = 1;
                                    markers[10] = stepDir;
                                 } else {
                                    flags[21] = 2;
                                 }
                              } else {
                                 flags[21] = 2;
                              }
                           } else {
                              // A path cell may be entered again only if the path went straight
                              // through it the first time. Otherwise the crossing is refused.
                              int crossing = 0;
                              int index = markers[3] - 2;
                              while (index >= 0) {
                                 if (pathTiles[index] != cursor) {
                                    --index;
                                    continue;
                                 }

                                 int inDir = stations[actionArgs[0]][1] & 3;
                                 if (index != 0) {
                                    inDir = directionTo(cursor, pathTiles[index - 1]) & 3;
                                 }

                                 if (inDir != (directionTo(cursor, pathTiles[index + 1]) & 3)) {
                                    crossing = 1;
                                 }
                                 break;
                              }

                              int[] type = unitTypes[tileData[cursor] & 255];
                              // Track whose shape has field 5 equal to 2 is refused, and the path
                              // is limited to 63 cells.
                              if (type[3] == 2 && type[5] == 2 || crossing != 0) {
                                 flags[21] = 2;
                              } else if (markers[3] >= 63) {
                                 showMessage(strings[206], 0);
                                 flags[21] = 2;
                                 needRedraw = 1;
                              }
                           }
                        } else {
                           flags[21] = 1;
                        }
                     } else if (markers[3] == 0) {
                        if (targetUnit == actionArgs[0]) {
                           actionArgs[1] = -1;
                        } else {
                           flags[21] = 1;
                        }
                     } else if (cursor == pathTiles[markers[3] - 1]) {
                        --markers[3];
                        tileData[pathTiles[markers[3]]] &= -8193;

                        for (int k = markers[3] - 1; k >= 0; --k) {
                           tileData[pathTiles[k]] |= 8192;
                        }
                     } else {
                        flags[21] = 1;
                     }
                  }

                  redrawCell(lastTile);
                  redrawCell(cursor);
               }

               // pathFlags[step] is set when an earlier step has the same cell or the same base,
               // so a base's price is counted only once.
               for (int step = markers[3] - 1; step >= 0; --step) {
                  for (int earlier = step - 1; earlier >= 0; --earlier) {
                     if (pathTiles[step] == pathTiles[earlier]) {
                        pathFlags[step] = true;
                        break;
                     }

                     if (resolveTile(pathTiles[step]) == resolveTile(pathTiles[earlier])) {
                        pathFlags[step] = true;
                        break;
                     }

                     pathFlags[step] = false;
                  }
               }

               // Every step costs unitTypes[0][4] * 10000, and a first visit to a base whose type
               // is not kind 2 adds getSalePrice of that base. Example: [4] = 3 over 4 steps plus one
               // new base priced 500 gives 120500.
               pathCost = 0L;

               for (int step = markers[3] - 1; step >= 0; --step) {
                  pathCost += unitTypes[0][4] * 10000L;
                  if (!pathFlags[step] && unitTypes[tileTypeAt(resolveTile(pathTiles[step]))][3] != 2) {
                     pathCost += getSalePrice(resolveTile(pathTiles[step]));
                  }
               }

               // If the money cannot cover the path, the last cell is dropped. Dropping the only
               // cell cancels path laying as if the cancel key had been pressed.
               if (!addMoney(-pathCost, 0)) {
                  --markers[3];
                  tileData[pathTiles[markers[3]]] &= -8193;
                  lastTile = pathTiles[markers[3]];
                  showMessage(strings[207], 0);
                  if (markers[3] <= 0) {
                     inputBits |= 4194304;
                  } else {
                     flags[21] = 1;
                     needRedraw = 1;
                  }
               }

               // After a refused step the cursor returns to lastTile and any pending join is
               // dropped.
               if (flags[21] != 0) {
                  if (flags[21] == 2) {
                     --markers[3];
                     tileData[pathTiles[markers[3]]] &= -8193;
                     lastTile = pathTiles[markers[3]];
                  }

                  cursor = lastTile;
                  cursorCol = cursor % 32;
                  cursorRow = cursor / 32;
                  flags[18] = 0;
               }

               // On commit, the path length moves to markers[0], markers[3] resets, and the cost
               // goes through addMoney mode 1. markers[2] and markers[7] time advancePath
               // below, every 10 clock units.
               if (flags[18] == 2) {
                  flags[22] = 1;
                  markers[0] = markers[3];
                  markers[3] = 0;
                  pendingAction = 0;
                  mode = 1;
                  addMoney(-pathCost, 1);
                  markers[5] = actionArgs[0];
                  markers[6] = targetUnit;
                  markers[2] = clockUnits;
                  markers[7] = 10;
                  clockHeld = 0;
                  flags[18] = 0;
               }

               // 3145760 is bits 5, 20 and 21: key 5 or select, and the left soft key. Pressing
               // one while laying track only shows a hint.
               if ((inputBits & 3145760) != 0) {
                  showMessage(strings[233], 0);
                  needRedraw = 1;
               }

               // 4194304 is bit 22, the right soft key. It clears the path marks and leaves path
               // laying.
               if ((inputBits & 4194304) != 0) {
                  for (int step = markers[3] - 1; step >= 0; --step) {
                     tileData[pathTiles[step]] &= -8193;
                  }

                  markers[3] = 0;
                  pendingAction = 0;
                  needRedraw = 1;
                  msgParams[0] = 0;
                  mode = 1;
                  clockHeld = 0;
               }

               // On commit, every non-track cell on the path is cleared and marked unbuilt with
               // bit 8192 for advancePath to build. Then the two end cells get their link shapes.
               if (flags[22] != 0) {
                  if (markers[0] != 1) {
                     for (int step = markers[0] - 1; step >= 0; --step) {
                        int tile = pathTiles[step];
                        if (unitTypes[tileTypeAt(tile)][3] != 2) {
                           removeUnit(tile);
                           tileData[tile] |= 8192;
                        }
                     }

                     // fix up the track links at both ends of the laid path
                     for (int end = 1; end >= 0; --end) {
                        // end 1 handles the first cell, using the start direction; end 0 handles
                        // the last cell, using the reverse of the arrival direction.
                        int tile = pathTiles[markers[0] - 1];
                        int dir = markers[10] + 4 & 7;
                        if (end != 0) {
                           tile = pathTiles[0];
                           dir = markers[9];
                        }

                        int links;
                        if (unitTypes[tileData[tile] & 255][3] != 2) {
                           int visits = 0;

                           for (int k = markers[0] - 1; k >= 0; --k) {
                              if (pathTiles[k] == tile) {
                                 ++visits;
                              }
                           }

                           // A plain cell gets links in both ways, or only the back link when it
                           // appears once (the path ends there). A track cell adds both links to
                           // its own.
                           links = 1 << dir | 1 << (dir + 4 & 7);
                           if (visits == 1) {
                              links = 1 << (dir + 4 & 7);
                           }
                        } else {
                           links = config[2][tileData[tile] & 255] | 1 << dir | 1 << (dir + 4 & 7);
                        }

                        // Bit 256 is kept, and the rest of the cell becomes the shape whose links
                        // match.
                        tileData[tile] = tileData[tile] & 256 | shapeForLinks(links);
                     }
                  } else {
                     // A one-cell path joins at once: that cell gets both end links, and the group
                     // is rebuilt without any build step.
                     markers[0] = 0;
                     int tile = pathTiles[0];
                     int links = 0;
                     if (unitTypes[tileData[tile] & 255][3] == 2) {
                        links = config[2][tileData[tile] & 255];
                     }

                     int allLinks = links | (1 << (markers[9] + 4 & 7) | 1 << (markers[10] & 7));
                     tileData[tile] = tileData[tile] & 256 | shapeForLinks(allLinks);
                     redrawCell(tile);
                     rebuildStationGroup(markers[5], true);
                     markers[5] = -1;
                     markers[6] = -1;
                  }
               }

               inputBits = 0;
               break;
            }
            // Choosing the train's direction on the cell under the cursor. Moves only turn the
            // arrow; the cursor itself is held in place.
            case 3: {
               // Direction to start from: the current one, or, after a move key, the direction of
               // that key.
               int dir = Math.max(0, actionArgs[1]);
               if (cursor != lastTile) {
                  cursorCol = lastCursorCol;
                  cursorRow = lastRow;
                  cursor = cursorRow * 32 + cursorCol;
                  dir = flags[15];
               }

               // Directions a train may leave this cell: along the station's axis where track
               // continues, along a track cell's links, or along a kind-11 tile's fixed axis.
               int allowed = 0;
               int tileType = tileTypeAt(cursor);
               switch(unitTypes[tileType][3]) {
               case 1: {
                  int unit = unitAt(cursor);
                  int unitDir = stations[unit][1];
                  if (canStep(unit, 8, false)) {
                     allowed = 1 << unitDir;
                  }

                  if (canStep(unit, 9, false)) {
                     allowed |= 1 << (unitDir + 4 & 7);
                  }
                  break;
               }
               case 2:
                  allowed = config[2][tileData[cursor] & 255];
                  break;
               case 11: {
                  int fixedDir = unitTypes[tileType][5];
                  allowed = 1 << fixedDir | 1 << (fixedDir + 4 & 7);
                  break;
               }
               default:
                  break;
               }

               // search outward from the current direction: 0, +1, -1, +2, -2, ...
               int offset = 0;

               // Finds the allowed direction nearest to the wanted one. Example: wanted 2 with
               // only 1 and 5 allowed tries 2, then 3, then 1, and picks 1.
               for (int tries = 0; tries < 8; ++tries) {
                  int candidate = dir + offset & 7;
                  if ((allowed & 1 << candidate) != 0) {
                     dir = candidate;
                     break;
                  }

                  offset = -offset;
                  if (offset >= 0) {
                     ++offset;
                  }
               }

               // config[8][0] is the arrow direction to draw, [1] the one last drawn and [2] its
               // tile. Bit 0 of spritePassRequest requests one sprite pass.
               if (dir != actionArgs[1]) {
                  actionArgs[1] = dir;
                  config[8][0] = actionArgs[1];
                  config[8][2] = cursor;
                  spritePassRequest = 1;
               }

               // Confirming charges actionArgs[4] and sets state 2, which makes the entry drawn.
               // The head entry [0] goes one tile ahead, while entries 1..4 and the three
               // directions all start on the cursor tile. -5 is ~4, clearing that bit of
               // trains[train][0].
               if ((inputBits & 3145760) != 0) {
                  pendingAction = 0;
                  needRedraw = 1;
                  mode = 1;
                  spritePassRequest = 0;
                  placingTrain = 0;
                  addMoney(-actionArgs[4], 2);
                  actionArgs[4] = 0;
                  int train = actionArgs[0];
                  trains[train][8] = 2;
                  trainTiles[train][0] = cursor + dirOffsets[cursor / 32 & 1][actionArgs[1]];

                  for (int k = 4; k >= 1; --k) {
                     trainTiles[train][k] = cursor;
                  }

                  for (int k = 2; k >= 0; --k) {
                     trainDirections[train][k] = actionArgs[1];
                  }

                  trains[train][0] &= -5;
                  clockHeld = 0;
               } else if ((inputBits & 4194304) != 0) {
                  pendingAction = 0;
                  needRedraw = 1;
                  mode = 1;
                  spritePassRequest = 0;
                  placingTrain = 0;
                  clockHeld = 0;
               }

               inputBits = 0;
               break;
            }
            // In follow mode the cursor tracks trainTiles[train][1]. The status line is rebuilt
            // only when viewCol, viewRow or info[2] differ from actionArgs[1..3].
            case 4: {
               int train = actionArgs[0];
               cursor = trainTiles[train][1];
               cursorCol = cursor % 32;
               cursorRow = cursor / 32;
               actionType = 32;
               if ((inputBits & 4194304) != 0) {
                  pendingAction = 0;
                  mode = 1;
                  cursorOverlay = 0;
               } else {
                  int[] info = trains[train];
                  msgParams[0] = 2;
                  if (actionArgs[1] != viewCol || actionArgs[2] != viewRow || actionArgs[3] != info[2]) {
                     msgParams[2] = 1;
                     if (0 == (trainSpecs[info[7]][7] & 1)) {
                        msgParams[2] = 0;
                     }

                     msgParams[1] = info[2];
                     actionArgs[3] = info[2];
                     statusBarDirty = 1;
                  }

                  cursorOverlay = 1;
               }

               inputBits = 0;
               break;
            }
            // Watching a station: the cursor is held on the cell where the action was opened, and
            // the status bar shows the station's traffic [8] whenever it changes.
            case 5:
               if (lastTile >= 0) {
                  cursor = lastTile;
                  cursorCol = cursor % 32;
                  cursorRow = cursor / 32;
               }

               if ((inputBits & 4194304) != 0) {
                  pendingAction = 0;
                  mode = 1;
               } else {
                  int[] slot = stations[actionArgs[0]];
                  msgParams[0] = 3;
                  if (actionArgs[3] != slot[8]) {
                     msgParams[1] = slot[8];
                     actionArgs[3] = slot[8];
                     statusBarDirty = 1;
                  }
               }

               cursorOverlay = 1;
               inputBits = 0;
               break;
            // The cost starts from costParts[0] + costParts[1] * 100000000. It then adds getSalePrice
            // for each distinct base in the reachable area, skipping the three tiles
            // fitStationToTrack returns in excluded.
            case 6: {
               // The reach of the building is shown while it is being placed.
               cursorOverlay = 2;
               if ((inputBits & 4194304) != 0) {
                  clockHeld = 0;
                  pendingAction = 0;
                  mode = 1;
                  cursorOverlay = 0;
                  needRedraw = 1;
                  inputBits = 0;
                  break;
               }

               long cost = costParts[0] + costParts[1] * 100000000L;
               int[] excluded = new int[3];
               // fitStationToTrack may turn a station type into the matching through-station type,
               // and it lists the three track cells that need no clearing.
               int resolvedType = fitStationToTrack(cursor, actionArgs[0], excluded);
               if (resolvedType >= 0) {
                  int[] reachable = coveredTiles(cursor, resolvedType);
                  if (reachable != null) {
                     int[] counted = new int[reachable.length];
                     int countedCount = 0;

                     for (int k = reachable.length - 1; k >= 0; --k) {
                        // Each distinct base in the reach is counted once. Only bases the building
                        // can stand on add their sale price.
                        if (excluded[0] != reachable[k] && excluded[1] != reachable[k] && excluded[2] != reachable[k]
                              && countedCount < addUnique(counted, countedCount, resolveTile(reachable[k]))) {
                           if (canPlaceOn(reachable[k], resolvedType)) {
                              cost += getSalePrice(reachable[k]);
                           }

                           ++countedCount;
                        }
                     }
                  }
               }

               // The cost is split into low and high parts for the status bar.
               msgParams[6] = (int)(cost % 100000000L);
               msgParams[7] = (int)(cost / 100000000L);
               msgParams[0] = 4;
               if (actionBits != 0) {
                  statusBarDirty = 1;
               }

               if ((inputBits & 3145760) != 0) {
                  clockHeld = 0;
                  // The full cost is checked first, then the needed units, then the placement
                  // itself. Only a successful placement charges the money and takes the units.
                  if (!addMoney(-cost, 0)) {
                     showMessage(strings[207], 0);
                  } else {
                     int[] selection;
                     if (null == (selection = selectUnits(cursor, null, costParts[3]))) {
                        showMessage(strings[209], 0);
                     } else {
                        int unitType = menuItemIds[menuState[2]][1];
                        int placed;
                        if ((placed = placeUnit(cursor, unitType, true)) > 0) {
                           // baseTileFor with flags[0], the type that placeUnit actually used,
                           // finds the base to mark with 4096 as player-built.
                           int baseTile = baseTileFor(cursor, flags[0]);
                           tileData[baseTile] |= 4096;
                           addMoney(-cost, 2);
                           selectUnits(cursor, selection, costParts[3]);
                        } else {
                           // placeUnit returns a negative string index, so -210 shows
                           // strings[210].
                           showMessage(strings[-placed], 0);
                           needRedraw = 1;
                        }
                     }
                  }

                  pendingAction = 0;
                  mode = 1;
                  cursorOverlay = 3;
               }

               inputBits = 0;
               break;
            }
            default:
               break;
            }

            // Menu keys act on a press or a repeat. Key 5 or select (bits 5 and 20) opens the
            // action menu for the cursor cell unless flags[43] is set, and the left soft key (bit
            // 21) opens the main menu.
            if (pressedKeys != 0) {
               if (flags[43] == 0 && (inputBits & 1048608) != 0) {
                  drawMode = 2;
                  menuState[0] = 31;
                  inputBits = 0;
               }

               if ((inputBits & 2097152) != 0) {
                  drawMode = 2;
                  menuState[0] = 15;
                  mode = 2;
               }
            }
            break;
         case 2:
            handleKeyPress();
            break;
         // With drawMode 5, key 5 or bit 20 returns to the map and repaints it.
         case 5:
            if (inputBits != 0) {
               switch(actionType) {
               case 5:
               case 20:
                  drawMode = 1;
                  needRedraw = 1;
                  break;
               default:
                  break;
               }
            }
            break;
         default:
            break;
         }

         // A committed path is built one pair of cells at a time, each time markers[7] clock units
         // have passed since the last step.
         if (markers[0] > 0 && clockUnits > markers[2] + markers[7]) {
            markers[2] = clockUnits;
            advancePath();
         }

         // Full redraw: every visible cell is resolved to its base, and the bases are sorted so
         // the top row is drawn first and each row left to right. Each base is drawn once, so
         // multi-cell units are not painted twice.
         if (needRedraw != 0) {
            System.out.println("Draw AllMap");
            statusBarDirty = 1;
            spritePassRequest |= 1;
            int firstCol = Math.max(0, viewCol);
            int firstRow = Math.max(0, viewRow);
            int lastCol = Math.min(31, viewCol + viewWidth);
            int lastVisibleRow = Math.min(flags[28] - 1, viewRow + viewHeight + 2);
            int count = 0;
            // Room for one more column and three more rows than the view, so that tiles reaching
            // in from the edges are drawn.
            int[] tiles = new int[(viewWidth + 1) * (viewHeight + 3)];

            for (int row = lastVisibleRow - firstRow; row >= 0; --row) {
               for (int col = lastCol - firstCol; col >= 0; --col) {
                  tiles[count] = resolveTile((row + firstRow) * 32 + (col + firstCol));
                  ++count;
               }
            }

            quickSort(tiles, null, 0, count - 1);
            int prevRow = -1;
            int prevCol = -1;
            int drawX = 0;
            int drawY = 0;
            int prevTile = -1;

            for (int k = 0; k < count; ++k) {
               int tile = tiles[k];
               if (tile != prevTile) {
                  int tileRow = tile / 32;
                  if (prevRow != tileRow) {
                     if (prevRow < 0) {
                        // Screen position is tracked step by step: 4 pixels per row and 16 per
                        // column, plus 8 on odd rows, as in cellToScreen.
                        drawY = offsetY + (tileRow - viewRow) * 4;
                     } else {
                        drawY += 4 * (tileRow - prevRow);
                     }

                     prevRow = tileRow;
                     prevCol = tile % 32;
                     drawX = offsetX + (prevCol - viewCol) * 16;
                     if ((tileRow & 1) != 0) {
                        drawX += 8;
                     }
                  } else {
                     int tileCol = tile % 32;
                     drawX += 16 * (tileCol - prevCol);
                     prevCol = tileCol;
                  }

                  drawTile(tileData[tile], drawX, drawY);
                  prevTile = tile;
               }
            }

            needRedraw = 0;
         }

         // When the arrow direction changes, the cell under the old arrow is redrawn to erase it.
         if (config[8][0] >= 0 && config[8][0] != config[8][1] && config[8][1] >= 0) {
            redrawCell(cursor + dirOffsets[cursor / 32 & 1][config[8][1]]);
         }

         // The sprite pass for placed entries runs every map frame unless placingTrain is set, or
         // whenever spritePassRequest asks for it. animate runs only on ordinary passes.
         if (drawMode == 1 && placingTrain == 0 || spritePassRequest != 0) {
            if (spritePassRequest == 0 && clockHeld == 0) {
               animate(frameMillis);
            }

            Image[] sprites = spriteImages;
            int[] spriteX = drawOffsets[1][0];
            int[] spriteY = drawOffsets[1][1];
            int[] spriteFrame = drawOffsets[1][2];
            int[] spriteKeys = drawOffsets[7][0];
            int[] spriteOrder = drawOffsets[7][1];
            int[] dirtyTiles = drawOffsets[3][0];
            int[] dirtyGroups = drawOffsets[3][1];
            int clipCount = 0;
            int[] clipLefts = drawOffsets[4][0];
            int[] clipTops = drawOffsets[4][1];
            int[] clipRights = drawOffsets[4][2];
            int[] clipBottoms = drawOffsets[4][3];
            int groupCount = 0;
            int[] groupSizes = drawOffsets[5][1];
            int[][] groupClips = drawOffsets[6];
            int spriteCount = 0;
            int dirtyCount = 0;
            int keyCount = 0;

            // Only entries in state 2 are drawn. trainTiles holds spec[6] + 2 positions, and
            // segment part sits at positions[part + 1].
            for (int train = 19; train >= 0; --train) {
               if (trains[train][8] == 2) {
                  int[] trainInfo = trains[train];
                  int trainType = trainInfo[7];
                  int[] spec = trainSpecs[trainType];
                  int[] positions = trainTiles[train];
                  int[] directions = trainDirections[train];
                  int length = spec[6];
                  int progress = trainProgress[train];

                  // Cars are walked from the tail forward.
                  for (int part = length - 1; part >= 0; --part) {
                     int dir = directions[part];
                     int pos = positions[part + 1];
                     if (pos >= 0 && pos <= 32 * flags[28]) {
                        int[] screen = cellToScreen(pos);
                        int left;
                        int top;
                        // Segments below trainInfo[9] slide from their tile by progress shifted per
                        // direction, with the signs taken from drawOffsets[8][1] and [3]. The -8
                        // and -14 place the 16-pixel sprite over the tile point. Later segments
                        // also get an edge nudge when the next position is on the map border.
                        if (part < trainInfo[9]) {
                           left = screen[0] + (progress >> drawOffsets[8][0][dir]) - 8;
                           if (drawOffsets[8][1][dir] == 0) {
                              left = screen[0] - (progress >> drawOffsets[8][0][dir]) - 8;
                           }

                           top = screen[1] + (progress >> drawOffsets[8][2][dir]) - 14;
                           if (drawOffsets[8][3][dir] == 0) {
                              top = screen[1] - (progress >> drawOffsets[8][2][dir]) - 14;
                           }
                        } else {
                           int nextCol = positions[part + 2] % 32;
                           int nextRow = positions[part + 2] / 32;
                           int edgeX = 0;
                           int edgeY = 0;
                           switch(dir & 3) {
                           case 0:
                              if (nextRow <= 1) {
                                 edgeY = -8;
                                 break;
                              }

                              if (nextRow >= flags[28] - 2) {
                                 edgeY = 8;
                              }
                              break;
                           case 1:
                              if (nextCol < 31 && nextRow > 0) {
                                 if (nextCol > 0 && nextRow < flags[28] - 1) {
                                    break;
                                 }

                                 edgeX = -8;
                                 edgeY = 4;
                                 break;
                              }

                              edgeX = 8;
                              edgeY = -4;
                              break;
                           case 2:
                              if (nextCol >= 31) {
                                 edgeX = 16;
                                 break;
                              }

                              if (nextCol <= 0) {
                                 edgeX = -16;
                              }
                              break;
                           case 3:
                              if (nextCol > 0 && nextRow > 0) {
                                 if (nextCol < 31 && nextRow < flags[28] - 1) {
                                    break;
                                 }

                                 edgeX = 8;
                                 edgeY = 4;
                                 break;
                              }

                              edgeX = -8;
                              edgeY = -4;
                              break;
                           default:
                              break;
                           }

                           int dx = progress >> drawOffsets[8][0][dir];
                           if (drawOffsets[8][1][dir] == 0) {
                              dx = -dx;
                           }

                           left = screen[0] + dx - 8 + edgeX;
                           int dy = progress >> drawOffsets[8][2][dir];
                           top = screen[1] + dy - 14 + edgeY;
                           if (drawOffsets[8][3][dir] == 0) {
                              top = screen[1] - dy - 14 + edgeY;
                           }
                        }

                        // Only cars at least partly on screen get a sprite.
                        if (left >= -16 && left <= screenWidth && top >= -10 && top <= screenHeight) {
                           // Each car gets two sort keys, one for each tile it spans, so after
                           // sorting it is drawn after each of those tiles, clipped to that tile.
                           // The lower tile number gets the odd key (twice the tile plus one) and
                           // the higher one the even key.
                           spriteKeys[keyCount] = positions[part] << 1;
                           spriteKeys[keyCount + 1] = (positions[part + 1] << 1) + 1;
                           if (positions[part] < positions[part + 1]) {
                              spriteKeys[keyCount] = (positions[part] << 1) + 1;
                              spriteKeys[keyCount + 1] = positions[part + 1] << 1;
                           }

                           spriteOrder[keyCount] = spriteCount;
                           spriteOrder[keyCount + 1] = spriteCount;
                           keyCount += 2;
                           spriteX[spriteCount] = left;
                           spriteY[spriteCount] = top;
                           // With bit 0 of trainSpecs[trainType][7] clear, the frame is the axis. The
                           // exception: when the level's first two images differ, part 0 takes the
                           // full direction and part 2 its reverse. With the bit set, part 0 uses
                           // the level image, and other parts use images[219], or images[220] up
                           // to trainInfo[2].
                           if (0 == (trainSpecs[trainType][7] & 1)) {
                              int level = trainSpecs[trainType][8];
                              int frame = dir & 3;
                              if (length > 1 && trainImageIds[level][0] != trainImageIds[level][1]) {
                                 if (part == 0) {
                                    frame = dir;
                                 }

                                 if (part == 2) {
                                    frame = dir + 4 & 7;
                                 }
                              }

                              sprites[spriteCount] = images[trainImageIds[trainSpecs[trainType][8]][part]];
                              spriteFrame[spriteCount] = frame;
                           } else {
                              int frame = dir & 3;
                              if (part == 0) {
                                 sprites[spriteCount] = images[trainImageIds[trainSpecs[trainType][8]][part]];
                              } else {
                                 sprites[spriteCount] = images[219];
                                 if (part <= trainInfo[2]) {
                                    sprites[spriteCount] = images[220];
                                 }
                              }

                              spriteFrame[spriteCount] = frame;
                           }

                           ++spriteCount;
                        }
                     }
                  }

                  // Every tile the train covers, plus the one ahead and the one it left, becomes a
                  // dirty tile with its own clip over that tile's 16 by 11 pixel area.
                  for (int part = length + 1; part >= 0; --part) {
                     int pos = positions[part];
                     if (addUnique(dirtyTiles, dirtyCount, pos) != dirtyCount) {
                        int[] screen = cellToScreen(pos);
                        clipLefts[clipCount] = screen[0] - 8;
                        clipTops[clipCount] = screen[1] - 11;
                        clipRights[clipCount] = screen[0] + 8;
                        clipBottoms[clipCount] = screen[1];
                        if (clipRights[clipCount] >= 0 && clipLefts[clipCount] <= screenWidth && clipBottoms[clipCount] >= 0 && clipTops[clipCount] <= screenHeight) {
                           if (clipBottoms[clipCount] > screenHeight) {
                              clipBottoms[clipCount] = screenHeight;
                           }

                           groupClips[groupCount][0] = clipCount;
                           groupSizes[groupCount] = 1;
                           dirtyGroups[dirtyCount] = groupCount;
                           ++dirtyCount;
                           ++groupCount;
                           ++clipCount;
                        }
                     }
                  }
               }
            }

            // spread each dirty area to the surrounding tiles that may overlap it
            int totalDirty = dirtyCount;

            for (int k = dirtyCount - 1; k >= 0; --k) {
               int group = dirtyGroups[k];
               int tile = dirtyTiles[k];
               int parity = tile / 32 & 1;

               // Neighbour offsets come from drawOffsets[9] by row parity. Offset number around counts
               // only when the neighbour's type value [8] is at least around / 3, and the last three
               // always count. A base not yet listed becomes a new dirty tile that takes over the
               // source group's first clip. One already listed adds that clip to its own group.
               for (int around = 16; around >= 0; --around) {
                  int neighbor = tile + drawOffsets[9][parity][around];
                  if (neighbor >= 0 && neighbor < 32 * flags[28]) {
                     int base = resolveTile(neighbor);
                     if (unitTypes[tileData[base] & 255][8] >= around / 3 || around >= 14) {
                        int found = indexOf(dirtyTiles, totalDirty, base);
                        if (found < 0) {
                           dirtyTiles[totalDirty] = base;
                           dirtyGroups[totalDirty] = groupCount;
                           groupClips[groupCount][0] = groupClips[group][0];
                           groupSizes[groupCount] = groupSizes[group];
                           ++groupCount;
                           ++totalDirty;
                        } else {
                           int foundGroup = dirtyGroups[found];
                           int size = groupSizes[foundGroup];
                           groupSizes[foundGroup] = addUnique(groupClips[foundGroup], size, groupClips[group][0]);
                        }
                     }
                  }
               }
            }

            // Dirty tiles and sprite keys are sorted by tile, so drawing runs from back to front.
            quickSort(dirtyTiles, dirtyGroups, 0, totalDirty - 1);
            quickSort(spriteKeys, spriteOrder, 0, keyCount - 1);
            int nextSprite = 0;

            // Each dirty base is redrawn once per clip in its group. Then every sprite whose key
            // tile lies before the next dirty tile is drawn, clipped to its key tile.
            for (int k = 0; k < totalDirty; ++k) {
               int group = dirtyGroups[k];
               int base = resolveTile(dirtyTiles[k]);
               int[] screen = cellToScreen(base);

               for (int clipIndex = groupSizes[group] - 1; clipIndex >= 0; --clipIndex) {
                  int clip = groupClips[group][clipIndex];
                  setClip(clipLefts[clip], clipTops[clip], clipRights[clip] - clipLefts[clip], clipBottoms[clip] - clipTops[clip]);
                  drawTile(tileData[base], screen[0], screen[1]);
               }

               // This value is beyond any tile, so the last dirty tile flushes every remaining
               // sprite.
               int nextTile = 327676;
               if (k + 1 < totalDirty) {
                  nextTile = dirtyTiles[k + 1];
               }

               if (nextSprite < keyCount && spriteKeys[nextSprite] >> 1 < nextTile) {
                  int spriteTile = spriteKeys[nextSprite] >> 1;

                  do {
                     int sprite = spriteOrder[nextSprite];
                     int[] keyScreen = cellToScreen(spriteKeys[nextSprite] >> 1);
                     int clipX = keyScreen[0] - 8;
                     int clipY = Math.min(screenHeight, keyScreen[1] - 11);
                     setClip(clipX, clipY, keyScreen[0] + 8 - clipX, Math.min(screenHeight, keyScreen[1]) - clipY);
                     drawImageStrip(sprites[sprite], spriteX[sprite], spriteY[sprite], spriteFrame[sprite] * 16, 16);
                  } while (++nextSprite < keyCount && spriteKeys[nextSprite] >> 1 <= spriteTile);
               }
            }

            resetClip();
            // Clears the one-pass request in bit 0 and keeps bit 1.
            spritePassRequest &= 2;
         }

         // The cursor overlay is skipped in follow mode (cursorOverlay 1) and in menus. cursorOverlay 2 erases
         // the old reachable area and shows the new one with images[38]; cursorOverlay 3 only erases,
         // then falls back to the plain cursor.
         if (cursorOverlay != 1 && drawMode != 2) {
            if (cursorOverlay == 2 || cursorOverlay == 3) {
               if (lastTile != cursor) {
                  int[] area = coveredTiles(lastTile, actionArgs[0]);
                  if (area != null) {
                     for (int k = area.length - 1; k >= 0; --k) {
                        redrawCell(area[k]);
                     }
                  } else {
                     redrawCell(lastTile);
                  }
               }

               // Placing a station onto track, or overlay 3, falls back to the plain cursor.
               if (unitTypes[tileTypeAt(cursor)][3] == 2 && unitTypes[actionArgs[0]][3] == 1 || cursorOverlay == 3) {
                  cursorOverlay = 0;
               } else {
                  int[] area = coveredTiles(cursor, actionArgs[0]);
                  if (area == null) {
                     cursorOverlay = 0;
                  } else if (area.length > footprintRanges[unitTypes[actionArgs[0]][2]][1]) {
                     for (int k = area.length - 1; k >= 0; --k) {
                        int[] screen = cellToScreen(area[k]);
                        screen[0] -= 8;
                        screen[1] -= 8;
                        drawImageClipped(images[38], screen[0], screen[1]);
                     }
                  } else {
                     cursorOverlay = 0;
                  }
               }
            }

            if (cursorOverlay == 0) {
               int[] screen = cellToScreen(cursor);
               screen[0] -= 8;
               screen[1] -= 8;
               // A player-built base shows the cursor with images[38]; any other cell uses
               // images[40].
               if ((tileData[resolveTile(cursor)] & 4096) != 0) {
                  drawImageClipped(images[38], screen[0], screen[1]);
               } else {
                  drawImageClipped(images[40], screen[0], screen[1]);
               }
            }

            resetClip();
         }

         // A new arrow direction is drawn from the arrow strip at 16 pixels per direction and
         // remembered in config[8][1].
         if (config[8][0] >= 0 && config[8][0] != config[8][1]) {
            int arrowTile = config[8][2];
            int arrowDir = config[8][0];
            int[] screen = cellToScreen(arrowTile + dirOffsets[arrowTile / 32 & 1][arrowDir]);
            drawImageRegion(images[203], screen[0] - 8, screen[1] - 8, arrowDir * 16, 0, 16, 7);
            config[8][1] = arrowDir;
            resetClip();
         }

         // A menu redraw request either closes the menu, when autoSaveFlags[0] is set, or draws
         // it.
         if (menuState[4] != 0) {
            if (autoSaveFlags[0]) {
               closeMenu();
            } else {
               drawMenu();
            }

            menuState[4] = 0;
         }

         if (flags[10] != 0) {
            if (activeWindow != 0) {
               drawWindow();
            }

            flags[10] = 0;
         }

         if (flags[8] != 0) {
            drawGraph();
            flags[8] = 0;
         }

         // After msgParams[4] clock units, a timed message is marked 2 and the bar is redrawn.
         if (msgParams[3] == 1 && clockUnits - messageStart >= msgParams[4]) {
            msgParams[3] = 2;
            statusBarDirty = 1;
         }

         // The bar is not drawn while flags[43] is set.
         if (statusBarDirty == 1 && flags[43] == 0) {
            statusBarDirty = 0;
            graphics.setColor(255, 255, 255);
            int barTop = screenHeight;
            graphics.fillRect(0, barTop, screenWidth, 18);
            graphics.setColor(0, 0, 0);
            switch(msgParams[0]) {
            case 0: {
               // For 200 clock units after a change, with no menu or only the action menu
               // requested, the bar shows corpStats[0] and the name of the unit under the cursor.
               // After that it shows the date and money.
               if (clockUnits - messageStart < 200 && (menuState[0] == 0 || menuState[0] == 31)) {
                  drawMoney(2, barTop + textOffset, screenWidth - 78, 34, corpStats[0], 0);
                  int tileValue = tileData[cursor];
                  if ((tileValue & 512) != 0) {
                     tileValue = tileData[cursor + ((tileValue >> 4 & 15) - 8) + ((tileValue & 15) - 8) * 32];
                  }

                  int stringWidth = Font.getDefaultFont().stringWidth(itemNames[tileValue & 255]);
                  graphics.drawString(itemNames[tileValue & 255], screenWidth - stringWidth - 2, barTop + textOffset, Graphics.TOP | Graphics.LEFT);
                  msgParams[3] = 1;
                  msgParams[4] = 20;
                  break;
               }

               // game date: 30-day months, 12 months a year
               int days = corpStats[3] / 24;
               // Example: corpStats[3] of 800 gives day 33, shown as month 2, day 4.
               String date = days / 30 % 12 + 1 + strings[282] + (days % 30 + 1);
               graphics.drawString(date, 2, barTop + textOffset, Graphics.TOP | Graphics.LEFT);
               drawMoney(screenWidth - 2, barTop + textOffset, 84, 3, stats[2], stats[3]);
               msgParams[3] = 0;
               break;
            }
            case 1:
               // Style 18 makes drawMoney build the text without drawing it, so the text can be
               // drawn after the label.
               graphics.drawString(strings[95] + drawMoney(0, 0, 84, 18, pathCost, 0), 0, barTop + textOffset, Graphics.TOP | Graphics.LEFT);
               msgParams[3] = 0;
               break;
            case 2: {
               graphics.drawString(trainTypeNames[msgParams[5]][0], 0, barTop + textOffset, Graphics.TOP | Graphics.LEFT);
               String text;
               int textWidth;
               if (msgParams[2] == 0) {
                  // For passenger trains the load is shown with strings[275]; goods trains show
                  // twice the load with strings[276].
                  text = msgParams[1] + strings[275];
                  textWidth = String.valueOf(msgParams[1]).length() * 6 + 12;
               } else {
                  text = msgParams[1] * 2 + strings[276];
                  textWidth = String.valueOf(msgParams[1] * 2).length() * 6 + 12;
               }

               graphics.drawString(text, screenWidth - textWidth, barTop + textOffset, Graphics.TOP | Graphics.LEFT);
               msgParams[3] = 0;
               break;
            }
            case 3:
               graphics.drawString(itemNames[flags[5]], 1, barTop + textOffset, Graphics.TOP | Graphics.LEFT);
               drawMoney(screenWidth - 1, barTop + textOffset, screenWidth - 86, 43, msgParams[1], 0);
               msgParams[3] = 0;
               // Station and building status keep the bar dirty, so it is redrawn on every pass.
               statusBarDirty = 1;
               break;
            case 4:
               graphics.drawString(strings[95] + drawMoney(0, 0, 84, 18, msgParams[6], msgParams[7]), 0, barTop + textOffset, Graphics.TOP | Graphics.LEFT);
               msgParams[3] = 0;
               statusBarDirty = 1;
               break;
            default:
               break;
            }

            // The message type falls back to 0 after each draw. An active action sets it again on
            // each pass.
            msgParams[0] = 0;
         }

         repaintNow();
         long now = System.currentTimeMillis();
         // frameMillis is this frame's real length in milliseconds and feeds the key repeat and animate
         // on the next pass.
         frameMillis = (int)(now - lastTimeMillis);
         lastTimeMillis = now;

         // clockMillis is the real time the clock has been advanced to. Each whole 100 ms adds 30 clock
         // units on the map, or 230 while fastForward is set, and any remainder carries over. Outside the map,
         // or while clockHeld is set, time passes without advancing the clock. Example: 350 ms
         // gives three steps, 90 units.
         while(now - clockMillis >= 100L) {
            if (drawMode == 1 && clockHeld == 0) {
               clockUnits += 30;
               if (fastForward) {
                  clockUnits += 200;
               }
            }

            clockMillis += 100L;
         }

         // At most one tick runs per pass. If the clock is further ahead, the following passes
         // catch up one tick each.
         if (clockUnits / 100 > corpStats[3] && menuState[4] == 0) {
            update(100, false);
         }

         // While autoSaveFlags[1] stays set, this loop keeps the clock running without drawing.
         // Each pass adds one unit per 100 ms and runs update once for every hundred boundary
         // crossed. clockMillis and lastTimeMillis move on by the whole units counted, so the remainder
         // carries over and normal timing resumes without a jump.
         // Example: clockUnits 1298 and 500 ms give 1303 and one update.
         if (autoSaveFlags[1]) {
            // A menu that is open when the fast run starts is closed first.
            if (menuState[0] != 0) {
               closeMenu();
            }

            while(autoSaveFlags[1]) {
               Thread.sleep(100L);
               int elapsed = (int)(System.currentTimeMillis() - lastTimeMillis);
               int hours = (clockUnits + elapsed / 100) / 100 - clockUnits / 100;
               if (hours > 0) {
                  for (int k = 0; k < hours; ++k) {
                     update(100, true);
                  }
               }

               clockMillis = lastTimeMillis += elapsed / 100 * 100;
               clockUnits += elapsed / 100;
            }
         }
      }

   }

    /**
     * One simulation tick. corpStats[3] counts ticks, and every periodic step below is keyed off
     * it. When catchingUp is set, steps animation steps of 100 ms are replayed first.
     */
    public void update(int steps, boolean catchingUp) throws Throwable {

        corpStats[3]++;

        if (catchingUp) {
            for (int i = steps - 1; i >= 0; i--) {
                animate(100);
            }
            markers[8] += steps;

            // markers[7] must be positive, or this loop ends only when advancePath returns true.
            // Time left below markers[7] stays in markers[8] for the next call.
            while (markers[8] >= markers[7]) {
                if (advancePath()) {
                    break;
                }
                markers[8] -= markers[7];
            }
        }

        // Spread the active nodes.
        if (corpStats[3] % 6 == 0) {
            for (int index = 0; index < 16; index++) {
                int nodeID = activeSlots[index];
                if (nodeID >= 0) {
                    int tileValue = tileData[nodeID];
                    int[] footprint = coveredTiles(nodeID, tileValue & 255);

                    // The first two entries are never changed. At most one tile per node changes
                    // level per pass: the first one from the end for which upgradeCell returns
                    // true.
                    for (int i = footprint.length - 1; i >= 2; i--) {
                        if (upgradeCell(footprint[i], 1)) {
                            break;
                        }
                    }
                }
            }
        }

        // On each tick, the accumulated traffic of stations without bit 0 drops by one, not below
        // 0.
        for (int station = 0; station < 16; station++) {
            if (stations[station][0] >= 0 && 0 == (stations[station][7] & 1)) {
                stations[station][12]--;
                if (stations[station][12] < 0) {
                    stations[station][12] = 0;
                }
            }
        }

        // Place new growth: at a random spot (station == -1) or around each station.
        for (int station = -1; station < 16 && corpStats[3] % 48 == 0; station++) {
            // The random spot runs only when the tick is also a multiple of 120, so once every 240
            // ticks. Stations run every 48 ticks.
            if (station == -1 && corpStats[3] % 120 != 0) {
                continue;
            }
            int origin = -1;
            int range = -1;
            // For a station, growth is centred on the middle platform cell and reaches as far as
            // the station's radius.
            if (station != -1) {
                if (stations[station][0] < 0 || 0 != (stations[station][7] & 1)) {
                    continue;
                }
                origin = stations[station][2];
                range = stationStats[station][10];
            }
            int distance = 0;
            int target;
            if (station == -1) {
                // A random cell anywhere on the map.
                target = Math.abs(random.nextInt() % (32 * flags[28]));
            } else {
                int originX = origin % 32;
                int originY = origin / 32;
                int x;
                int y;
                do {
                    // Offsets fall between -range and range columns and between -2 * range and 2 *
                    // range rows. Draws repeat until the cell is on the map and a roll no higher
                    // than config[13][distance] accepts it.
                    x = originX + random.nextInt() % (range + 1);
                    y = originY + random.nextInt() % (range * 2 + 1);
                    distance = hexDistance(originX, originY, x, y);
                } while (0 > x || x >= 32 || 0 > y || y >= flags[28]
                        || Math.abs(random.nextInt() % 100) > config[13][distance]);
                target = y * 32 + x;
            }

            if (target >= 0) {
                int unitType = -1;
                int role = 0;
                if (station != -1) {
                    // The station's role picks the growth tables; the random spot uses role 0.
                    role = stations[station][11];
                }
                // With about a config[10][role] percent chance, the node is chosen from
                // growthByNeighbour by the neighbouring tile types; otherwise it comes from the growthChances
                // chance table.
                if (config[10][role] >= Math.abs(random.nextInt() % 100)) {
                    int[][] families = growthByNeighbour[role];
                    int[][] matches = new int[8][2];
                    int total = 0;
                    int[] neighbours = getNeighbours(target, 1);
                    for (int n = neighbours.length - 1; n >= 0; n--) {
                        for (int row = families.length - 1; row >= 0; row--) {
                            for (int col = families[row].length - 1; col >= 0; col--) {
                                if (families[row][col] == tileTypeAt(neighbours[n])) {
                                    // Matches are tallied in the first slot only.
                                    if (matches[0][1] > 0 && matches[0][0] == row) {
                                        matches[0][1]++;
                                    } else {
                                        matches[0][0] = row;
                                        matches[0][1] = 1;
                                    }
                                    total++;
                                    break;
                                }
                            }
                        }
                    }
                    if (total > 0) {
                        // Only slot 0 holds a count, so a node is picked with chance matches[0][1]
                        // / total, and unitType otherwise stays -1. The column grows with the
                        // run: a run of 1-3 gives column 0, 4-6 gives column 1, and the result is
                        // clamped to the last column.
                        int pick = Math.abs(random.nextInt() % total);
                        for (int slot = 0; slot < 8; slot++) {
                            total -= matches[slot][1];
                            if (total <= pick) {
                                int row = matches[slot][0];
                                int col = (matches[slot][1] - 1) / 3;
                                if (col >= families[row].length) {
                                    col = families[row].length - 1;
                                }
                                unitType = families[row][col];
                                break;
                            }
                        }
                    }
                } else {
                    int level;
                    // For the random spot, level stays -1 (place nothing) when every neighbour is
                    // empty ground of type 32, and becomes 0 otherwise, so growth starts only next
                    // to something.
                    if (station == -1) {
                        level = -1;
                        int[] neighbours = getNeighbours(target, 1);
                        for (int n = neighbours.length - 1; n >= 0; n--) {
                            if (32 != tileTypeAt(neighbours[n])) {
                                level = 0;
                            }
                        }
                    } else {
                        level = stationStats[station][9];
                        // Beyond distance 3 the level drops by one per step, so level 4 at
                        // distance 5 gives 2. A negative result skips placement, and the result
                        // must stay below 6, the growthChances width.
                        if (distance > 3) {
                            level = level - distance + 3;
                        }
                    }
                    if (level >= 0) {
                        int[][] chances = growthChances[role][level];
                        // The first row whose cumulative percent is at least the roll gives the
                        // type. A roll above every row places nothing.
                        int roll = Math.abs(random.nextInt() % 100);
                        for (int j = 0; j < chances.length; j++) {
                            if (roll <= chances[j][1]) {
                                unitType = chances[j][0];
                                break;
                            }
                        }
                    }
                }

                if (unitType >= 0) {
                    int[] footprint = coveredTiles(target, unitType);
                    // The whole footprint must lie on the map. coveredTiles drops off-map cells,
                    // so a complete list has one more entry than the footprint's cell count.
                    if (footprint != null && footprint.length - 1 == footprintRanges[unitTypes[unitType][2]][1]) {
                        int occupied;
                        // occupied ends at -1 only when every footprint tile has type 32.
                        for (occupied = footprint.length - 1; occupied >= 0 && 32 == tileTypeAt(footprint[occupied]); occupied--) {
                        }
                        // If something already stands there, half the time the spot only lowers
                        // one nearby unit-holding building by a level (when enough are in range)
                        // and builds nothing.
                        if (occupied >= 0 && 50 > Math.abs(random.nextInt() % 100)) {
                            selectUnits(target, selectUnits(target, null, 1), 1);
                        } else {
                            int[] resolvedTiles = new int[footprint.length];
                            int resolvedCount = 0;
                            for (int i = footprint.length - 1; i >= 0; i--) {
                                resolvedCount = addUnique(resolvedTiles, resolvedCount, resolveTile(footprint[i]));
                            }
                            // Buildings already on the spot resist replacement: their field 13
                            // values are summed, and placement is skipped when the sum exceeds a
                            // roll of 0 to 23.
                            int weight = 0;
                            for (int i = resolvedCount - 1; i >= 0; i--) {
                                weight += unitTypes[tileData[resolvedTiles[i]] & 255][13];
                            }
                            if (weight > Math.abs(random.nextInt() % 24)) {
                                continue;
                            }
                            int tileIndex;
                            for (tileIndex = resolvedCount - 1; tileIndex >= 0; tileIndex--) {
                                for (int check = (footprintRanges[unitTypes[tileData[resolvedTiles[tileIndex]] & 255][2]][1] + 1) / 2 - 1;
                                        check >= 0; check--) {
                                    if (50 > Math.abs(random.nextInt() & 0x64)) {
                                        tileIndex = -1;
                                        break;
                                    }
                                }
                            }
                            // -2 means one of the random checks above hit.
                            if (tileIndex == -2) {
                                continue;
                            }
                            int[] supportTiles = null;
                            // A type with field 13 above 0 needs that many units from nearby
                            // buildings, and without them it is not built.
                            int supportCount = unitTypes[unitType][13];
                            if (supportCount > 0 && null == (supportTiles = selectUnits(target, null, supportCount))) {
                                continue;
                            }
                            if (supportCount > 0) {
                                int dist = hexDistance(origin % 32, origin / 32, supportTiles[0] % 32, supportTiles[0] / 32);
                                // Far from the origin the chance to go ahead falls off. With the
                                // nearest supporting building 13 cells away, placement goes ahead
                                // about half the time, and at 20 or more only on a roll of 0.
                                if (dist > 6 && 100 * (dist - 20) / -14 < Math.abs(random.nextInt() % 100)) {
                                    continue;
                                }
                            }

                            int[] props = null;
                            for (int slot = 0; slot < 20; slot++) {
                                if (constructions[slot][2] == 0) {
                                    props = constructions[slot];
                                    break;
                                }
                            }

                            // Every footprint cell must accept the type; otherwise nothing is
                            // placed.
                            if (props != null && footprint != null) {
                                for (int el = 0; el < footprint.length; el++) {
                                    if (!canPlaceOn(footprint[el], unitType)) {
                                        target = -1;
                                        break;
                                    }
                                }
                                if (target >= 0) {
                                    // The slot then counts 24 ticks before its first stage.
                                    props[0] = target;
                                    props[1] = unitType;
                                    props[2] = 24;
                                    for (int el = 0; el < footprint.length; el++) {
                                        int tileValue = 200;
                                        removeUnit(footprint[el]);
                                        // Types of category 5 are built in stages: the site starts
                                        // [8] types below the final type and climbs one type each
                                        // time the countdown ends.
                                        if (5 == unitTypes[unitType][6]) {
                                            tileValue = unitType - unitTypes[unitType][8];
                                        }
                                        // A type that needs no units is placed on the next tick
                                        // onto plain ground.
                                        if (supportCount == 0) {
                                            props[2] = 1;
                                            tileValue = 32;
                                        }
                                        // Bit 256 is kept, and 0x8000 marks the cells as a site
                                        // that canPlaceOn refuses.
                                        tileData[footprint[el]] = tileData[footprint[el]] & 0x100 | tileValue | 0x8000;
                                        if (drawMode != 2) {
                                            redrawCell(footprint[el]);
                                        }
                                    }
                                    if (supportCount > 0) {
                                        selectUnits(target, supportTiles, supportCount);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Count down the pending constructions.
        for (int pos = 0; pos < 20; pos++) {
            int[] props = constructions[pos];
            if (props[2] > 0 && --props[2] == 0) {
                int nodeID = props[0];
                int unitId = props[1];
                if (5 == unitTypes[unitId][6]) {
                    int current = tileData[nodeID] & 255;
                    // Example: final type 100 with field 8 of 3 starts at 97, shows 98 and then
                    // 99, and is placed 72 ticks after the site opened.
                    if (current + 1 != unitId) {
                        tileData[nodeID] = tileData[nodeID] & 0x100 | current + 1 | 0x8000;
                        props[2] = 24;
                        if (drawMode != 2) {
                            redrawCell(nodeID);
                        }
                        continue;
                    }
                }
                int[] footprint = coveredTiles(nodeID, unitId);
                for (int index = 0; index < footprint.length; index++) {
                    // Site cells go back to plain ground (32) without 0x8000, so that placeUnit's
                    // checks pass.
                    tileData[footprint[index]] = (tileData[footprint[index]] & 0x100 | 0x20) & ~0x8000;
                }
                placeUnit(nodeID, unitId, true);
            }
        }

        // Population is the sum of field 14 over cells of category 1, raised by the share of such
        // cells. Example: 1000 from 300 cells on a 3008-cell map gives 1000 + 9 * 1000 * 300 /
        // 3008 = 1897.
        int count = 0;
        int sum = 0;
        for (int i = 32 * flags[28] - 1; i >= 0; i--) {
            int[] info = unitTypes[tileTypeAt(i)];
            if (1 == info[6]) {
                sum += info[14];
                count++;
            }
        }
        corpStats[0] = sum + (int) (9L * sum * count / (32 * flags[28]));

        for (int i = 0; i < 16; i++) {
            if (stations[i][0] >= 0) {
                updateStationStats(i);
            }
        }

        // Once a day (24 ticks) the balance in stats[20] earns or pays its yearly percent rate
        // spread over 360 days, and the daily income is added. Example: a balance of 1 (100000000)
        // at rate 5 adds 13888.
        if (0 == corpStats[3] % 24) {
            int rate = stats[21];
            if (stats[20] < 0) {
                rate = stats[22];
            }
            addMoney((int) (stats[20] * 100000000L * rate / 36000L), 1);
            addMoney(stats[6], 1);

            for (int i = 15; i >= 0; i--) {
                stations[i][10] = 0;
                if (stations[i][9] > 0) {
                    // Percent change from yesterday: 150 after 100 gives 50.
                    stations[i][10] = (stations[i][8] - stations[i][9]) * 100 / stations[i][9];
                }
                stations[i][9] = stations[i][8];
                stations[i][8] = 0;
            }
        }

        // Every 720 ticks (30 days) the month's gains, losses and population are recorded and the
        // counters restart.
        if (0 == corpStats[3] % 720) {
            currentMonth++;
            if (currentMonth >= 12) {
                currentMonth = 0;
            }
            long[] history = financeHistory[currentMonth];
            history[2] = corpStats[0];
            history[0] = stats[17] * 100000000L + stats[16];
            history[1] = stats[19] * 100000000L + stats[18];
            stats[16] = 0;
            stats[17] = 0;
            stats[18] = 0;
            stats[19] = 0;
        }

        // Every 8640 ticks (360 days) counters 10, 12 and 14 move to 11, 13 and 15 and restart
        // from 0.
        if (0 == corpStats[3] % 8640) {
            stats[11] = stats[10];
            stats[13] = stats[12];
            stats[15] = stats[14];
            stats[10] = 0;
            stats[12] = 0;
            stats[14] = 0;
        }

        // When catching up, the message box is skipped. Otherwise the clock restarts after the
        // save, so that save time is not counted.
        if ((autoSaveFlags[0] || autoSaveFlags[1]) && 0 == corpStats[3] % 24) {
            if (catchingUp) {
                saveGame();
            } else {
                drawMessageBox(strings[263]);
                saveGame();
                clockMillis = lastTimeMillis = System.currentTimeMillis();
            }
        }
    }

    /// Returns the loaded units within maxDist of the given tile, sorted by distance.
    public static int[] tilesInRange(int center, int maxDist, boolean includeAll) throws Throwable {
        int[] tiles = new int[256];
        int[] dists = new int[256];
        int index = 0;
        for (int i = 255; i >= 0; i--) {
            int nodeID = loadedUnits[i];
            // With includeAll false, buildings at level 0 are skipped.
            if (nodeID >= 0 && (includeAll || unitTypes[tileData[nodeID] & 255][5] > 0)) {
                int dist = hexDistance(nodeID % 32, nodeID / 32, center % 32, center / 32);
                if (dist <= maxDist) {
                    tiles[index] = nodeID;
                    dists[index] = dist;
                    index++;
                }
            }
        }
        // Sorting by distance carries the tiles along. Tiles at equal distance are left in no
        // fixed order.
        quickSort(dists, tiles, 0, index - 1);
        return copyOf(tiles, index);
    }

    /**
     * Handles the menus and in-game key presses.
     */
    public void keyPressed(int keyCode) {

        // While showMessage is showing a box, every key is ignored.
        if (!inputEnabled) {
            return;
        }

        // Map alternative key codes onto the standard ones.
        if (keyCode == 20) {
            // Codes 20, 2, 1, 5, 6, 21 and 22 become select, left, up, right, down and the left
            // and right soft keys.
            keyCode = -5;
        } else if (keyCode == 2) {
            keyCode = -3;
        } else if (keyCode == 1) {
            keyCode = -1;
        } else if (keyCode == 5) {
            keyCode = -4;
        } else if (keyCode == 6) {
            keyCode = -2;
        } else if (keyCode == 21) {
            keyCode = -6;
        } else if (keyCode == 22) {
            keyCode = -7;
        }

        // Main menu.
        if (showingMenu) {
            // menuItem is the main-menu cursor and wraps through 0..3.
            if (keyCode == -3) {
                menuItem--;
                if (menuItem < 0) {
                    menuItem = 3;
                }
            } else if (keyCode == -4) {
                menuItem++;
                if (menuItem > 3) {
                    menuItem = 0;
                }
            } else if (keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
                if (menuItem == 0) {
                    showingMenu = false;
                    showingMapList = false;
                    showingHelp = false;
                    downloadSucceeded = false;
                    downloadFailed = false;
                    menuImage = null;
                    // Starting the game hands the loop over to a GameLoopThread.
                    new GameLoopThread(this).start();
                    return;
                }
                if (menuItem == 1) {
                    showingMenu = false;
                    showingMapList = true;
                    mapSelection = 0;
                } else if (menuItem == 2) {
                    showingMenu = false;
                    showingHelp = true;
                    try {
                        nextPageImage = Image.createImage("/R.png");
                        prevPageImage = Image.createImage("/L.png");
                    } catch (Exception e) {
                        System.out.println(new StringBuffer().append("RL e = ").append(e).toString());
                    }
                } else if (menuItem == 3) {
                    // The last menu item quits the application.
                    midlet.destroyApp(true);
                    midlet.notifyDestroyed();
                }
            }
            repaint();
            serviceRepaints();
            return;
        }
        if (downloading) {
            return;
        }
        if (downloadSucceeded) {
            if (keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
                downloadSucceeded = false;
                showingMenu = true;
                menuItem = 0;
                // After a successful download, confirming quits the application.
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
            }
            return;
        }
        if (downloadFailed) {
            if (keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
                downloadFailed = false;
                showingMenu = true;
                menuItem = 0;
                repaint();
                serviceRepaints();
            }
            return;
        }
        if (showingMapList) {
            // The right soft key returns to the main menu.
            if (keyCode == -7) {
                showingMenu = true;
                showingMapList = false;
                menuItem = 0;
                repaint();
                serviceRepaints();
            } else if (keyCode == -1) {
                if (mapSelection > 0) {
                    mapSelection--;
                    repaint();
                    serviceRepaints();
                }
            } else if (keyCode == -2) {
                if (mapSelection < 9) {
                    mapSelection++;
                    repaint();
                    serviceRepaints();
                }
            } else if (keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
                showingMenu = false;
                showingHelp = false;
                showingMapList = false;
                // downloading is set and the screen repainted first, so the save runs with input
                // blocked. Any exception counts as a failed save.
                downloading = true;
                repaint();
                serviceRepaints();
                try {
                    // A false result and an exception both lead to the failure screen.
                    if (download()) {
                        downloading = false;
                        downloadSucceeded = true;
                        downloadFailed = false;
                        showingHelp = false;
                        showingMapList = false;
                        repaint();
                        serviceRepaints();
                    } else {
                        downloading = false;
                        downloadSucceeded = false;
                        downloadFailed = true;
                        showingHelp = false;
                        showingMapList = false;
                        repaint();
                        serviceRepaints();
                    }
                } catch (Throwable e) {
                    downloading = false;
                    downloadSucceeded = false;
                    downloadFailed = true;
                    showingHelp = false;
                    showingMapList = false;
                    repaint();
                    serviceRepaints();
                    System.out.println(new StringBuffer().append("SaveToRMS e = ").append(e).toString());
                }
            }
            return;
        }

        // helpPage ranges over 0..6. With drawMode 5, the right soft key returns straight to
        // drawMode 1 and level 1 instead of the main menu.
        if (showingHelp) {
            if (keyCode == -7) {
                if (drawMode == 5) {
                    showingHelp = false;
                    nextPageImage = null;
                    prevPageImage = null;
                    drawMode = 1;
                    needRedraw = 1;
                    helpPage = 0;
                    return;
                }
                showingMenu = true;
                showingHelp = false;
                nextPageImage = null;
                prevPageImage = null;
                menuItem = 0;
                helpPage = 0;
                repaint();
                serviceRepaints();
            } else if (keyCode == -3) {
                if (helpPage > 0) {
                    helpPage--;
                    repaint();
                    serviceRepaints();
                }
            } else if (keyCode == -4 && helpPage < 6) {
                helpPage++;
                repaint();
            }
            return;
        }

        // The select key is folded into key 5, so both open the same action.
        if (keyCode == -5) {
            keyCode = Canvas.KEY_NUM5;
        }

        int bit = 0;

        // Key bits: digits 0 to 9, arrows 16 to 19, star 10 and pound 11. The soft keys -6 and -7
        // become 21 and 22 through 15 - keyCode.
        if (Canvas.KEY_NUM0 <= keyCode && keyCode <= Canvas.KEY_NUM9) {
            bit = keyCode - Canvas.KEY_NUM0;
        } else if (keyCode == -1) {
            bit = 17;
        } else if (keyCode == -2) {
            bit = 19;
        } else if (keyCode == -4) {
            bit = 18;
        } else if (keyCode == -3) {
            bit = 16;
        } else if (keyCode == -5) {
            bit = 20;
        } else if (keyCode != -6 && keyCode != -7) {
            if (keyCode == Canvas.KEY_STAR) {
                bit = 10;
                // Star also toggles fast forward on every press.
                fastForward = !fastForward;
            } else if (keyCode == Canvas.KEY_POUND) {
                bit = 11;
            }
        } else {
            bit = 15 - keyCode;
        }
        // flags[13] holds only the latest press, and flags[23] holds its bit index. flags[12] keeps
        // the press while the key is held, until a key is released.
        synchronized (flags) {
        flags[12] = 1 << bit;
        flags[13] = 1 << bit;
        flags[23] = bit;
        }
    }

    /**
     * Handle key releases.
     */
    public void keyReleased(int keyCode) {

        int bit = 0;

        if (Canvas.KEY_NUM0 <= keyCode && keyCode <= Canvas.KEY_NUM9) {
            bit = keyCode - Canvas.KEY_NUM0;
        } else if (keyCode == -1) {
            bit = 17;
        } else if (keyCode == -2) {
            bit = 19;
        } else if (keyCode == -4) {
            bit = 18;
        } else if (keyCode == -3) {
            bit = 16;
        } else if (keyCode == -5) {
            bit = 20;
        } else if (keyCode != -6 && keyCode != -7) {
            if (keyCode == Canvas.KEY_STAR) {
                bit = 10;
            } else if (keyCode == Canvas.KEY_POUND) {
                bit = 11;
            }
        } else {
            bit = 15 - keyCode;
        }
        synchronized (flags) {
        // Any release clears the held key, even if another key is still down.
        flags[14] |= 1 << bit;
        flags[12] = 0;
        }
    }

	/**
	 * Menu logic for drawMode 2. It steps back through the history, moves the selection, confirms
	 * items (buying, building, opening submenus), runs the command or window for a newly requested
	 * code, and sets up the preview of the selected item.
	 */
	private void handleKeyPress() throws Throwable {

		// values of 127 and above step back through the menu history
		if (menuState[0] >= 127) {
			// The amount popped is the code minus 126: 127 steps back one level and 128 (set by
			// the slot commands below) two. If depth goes negative, menuState[0] stays 0 and the
			// closeMenu at the end closes the menu.
			menuDepth -= menuState[0] - 127 + 1;
			menuState[0] = 0;

			if (menuDepth >= 0) {
				menuState[0] = menuHistory[menuDepth];
				menuState[5] = 0;
			}
		} else if (inputBits != 0) {
			System.out.println("m_iKey_LastPressCode = " + actionType);
			switch (actionType) {
			// Confirm keys: 5, 6, right, select and the left soft key.
			case 20:
			case 6:
			case 21:
			case 18:
			case 5:
				// Confirm acts only when the menu has items.
				if (menuState[3] > 0) {
					menuDepth++;

					// What confirm does depends on the list type: 2 the train list, 0 a submenu, 1
					// a build list.
					switch (menuState[5]) {
					case 2:
						// In menu 30 the train list is only for viewing, so confirm does nothing.
						if (menuState[0] == 30) {
							menuDepth -= 1;
							break;
						}

						// The first slot not on the map is reused for the new train after its
						// price (trainSpecs[..][4] millions) is checked against the money. The
						// price is charged only when placement is confirmed in gameLoop.
						int k = 0;
						for (; k < 20; k++) {
							if (trains[k][8] == 2)
								continue;

							int trainType = menuItemIds[menuState[2]][1];

							actionArgs[4] = (trainSpecs[trainType][4] * 1000000);

							if (!addMoney(
									-(trainSpecs[trainType][4] * 1000000),
									0)) {
								showMessage(strings[207], 0);
								menuState[0] = 0;
								break;
							}

							trainDirections[k][0] = 0;

							trains[k] = new int[12];
							trains[k][7] = trainType;
							trains[k][0] = 0;
							trains[k][1] = -1;
							trains[k][2] = 0;
							trains[k][3] = 0;

							trainLoads[k] = new int[16][2];
							trainTiles[k][4] = -1;
							trainTiles[k][3] = -1;
							trainTiles[k][2] = -1;
							trainTiles[k][1] = -1;
							trainTiles[k][0] = -1;

							// Placement of the new train starts at the cursor, with no direction
							// chosen yet.
							pendingAction = 3;
							placingTrain = 1;
							mode = 258;
							actionArgs[0] = k;
							actionArgs[2] = 1;
							actionArgs[1] = -1;
							config[8][1] = -1;
							config[8][0] = -1;
							config[8][2] = cursor;
							clockHeld = 1;
							menuState[0] = 0;
							break;
						}
						// k reaches 20 only when every slot holds a train on the map.
						if (k >= 20) {
							showMessage(strings[211], 0);
						}
						menuState[0] = 0;
						break;
					case 0:
						menuState[0] = menuItemIds[menuState[2]][1];
						break;
					// Building: the price and the needed units are checked before placement mode
					// starts. Both are charged when placement is confirmed in gameLoop.
					case 1:
						if (!addMoney(-(costParts[0] + costParts[1]
								* 100000000L), 0)) {
							showMessage(strings[207], 0);
							menuState[0] = 0;
							break;
						}
						if (null == selectUnits(cursor,
								null, costParts[3])) {
							showMessage(strings[209], 0);
							menuState[0] = 0;
							break;
						}
						int unitType = menuItemIds[menuState[2]][1];

						pendingAction = 6;
						actionArgs[0] = unitType;
						actionArgs[1] = unitTypes[unitType][2];
						mode = 258;
						clockHeld = 1;
						menuState[0] = 0;
						break;
					}

				}
				break;
			// Down and key 8 move the selection down, wrapping to the first item.
			case 8:
			case 19:
				menuState[2]++;

				if (menuState[2] >= menuState[3]) {
					menuState[2] = 0;
				}
				break;
			// Left and key 4 step back one menu level.
			case 16:
			case 4:
				menuState[0] = 127;

				menuState[2] = 0;
				break;

			case 2:
			case 17:
				menuState[2] -= 1;
				if (menuState[2] < 0) {
					menuState[2] = (menuState[3] - 1);
				}
				break;
			// The right soft key closes a menu opened from the map.
			case 22:

				if (mode == 2) {
					menuState[0] = 0;
				}
				break;
			}

			// Any key in a menu with items asks for the menu and window to be redrawn.
			if (menuState[3] > 0) {
				menuState[4] = 1;
				flags[10] = 1;
			}
		}

		// A newly requested code opens here. The item count is reset, and the switch may open a
		// window, run a command or choose the next code.
		if ((menuState[0] != menuState[1]) && (menuState[0] != 0)
				&& (menuState[0] < 127)) {
			menuState[3] = 0;
			flags[9] = 0;
			menuState[4] = 1;
			flags[10] = 1;
			needRedraw = 1;
			switch (menuState[0]) {
			// Code 3 closes the menu.
			case 3:
				menuState[0] = 0;

				break;

			// Code 11 quits without saving.
			case 11:
				drawMessageBox("请稍等");
				repaintNow();
				midlet.destroyApp(true);
				midlet.notifyDestroyed();

				break;

			// Code 6 saves and then quits.
			case 6:
				menuState[0] = 0;
				drawMode = 4;
				drawMessageBox("退出中...");
				repaintNow();

				saveGame();

				midlet.destroyApp(true);
				midlet.notifyDestroyed();

				break;

			case 8:
				menuState[0] = 0;
				break;
			// Code 9 saves and stays in the game.
			case 9:
				drawMessageBox("保存中...");
				repaintNow();
				saveGame();
				drawMessageBox("保存成功");
				repaintNow();

				menuState[0] = 0;

				break;
			// Code 12 opens help from the game; its right soft key returns straight to the map.
			case 12:
				drawMode = 5;
				showingHelp = true;
				try {
					nextPageImage = Image.createImage("/R.png");
					prevPageImage = Image.createImage("/L.png");
				} catch (Exception e) {
					System.out.println("RL e = " + e);
				}
				break;

			case 15:
				activeWindow = -1;

				break;

			// Code 16 shows the finance window. When the balance is negative, the label is swapped
			// and the amount is shown as positive.
			case 16:
				detailRows[7] = new int[3];
				detailRows[7][0] = 265;
				detailRows[7][1] = 266;

				labelSpecs[1][2][0] = 296;
				detailRows[7][2] = stats[20];

				if (detailRows[7][2] < 0) {
					labelSpecs[1][2][0] = 26;
					detailRows[7][2] *= -1;
				}
				activeWindow = 1;

				break;

			// Codes 29 and 17 request graphs of type 1 and 2, which drawGraph draws.
			case 29:
				flags[8] = 1;
				flags[9] = 1;

				activeWindow = 0;

				break;

			case 17:
				flags[8] = 1;
				flags[9] = 2;

				flags[10] = 0;
				activeWindow = 0;

				break;

			// Codes 19 and 28 show window 2, and stats[23] picks the label of one item.
			case 19:
			case 28:
				detailRows[7] = new int[3];
				detailRows[7][0] = 265;
				detailRows[7][1] = 266;

				if (stats[23] > 0) {
					menuState[0] = 19;

					menuTables[2][menuTables[0][19] + 1] = 168;

					if (stats[23] == 2)
						menuTables[2][menuTables[0][19] + 1] = 169;
				}
				activeWindow = 2;

				break;

			case 20:
				labelSpecs[8][0][2] = 168;

				if (stats[23] == 2) {
					labelSpecs[8][0][2] = 169;
				}
				activeWindow = 8;

				break;

			// Code 18 shows a summary: stations on kind-1 tiles, total track length and trains on
			// the map.
			case 18: {
				detailRows[7] = new int[5];

				activeWindow = 11;
				int stationCount = 0;
				for (int k = 15; k >= 0; k--) {
					int stationTile = stations[k][0];

					if ((stationTile >= 0)
							&& (unitTypes[tileTypeAt(stationTile)][3] == 1))
						stationCount++;
				}
				detailRows[7][0] = stationCount;

				int trackLength = 0;
				for (int tile = 32 * flags[28] - 1; tile >= 0; tile--) {
					int tileValue = tileData[tile];

					// Footprint cells are skipped, so each track unit counts once.
					if ((tileValue & 0x200) == 0) {
						int unitType = tileValue & 0xFF;

						if (unitTypes[unitType][3] == 2) {
							trackLength += unitTypes[unitType][7];
						}
					}
				}
				// Equals trackLength * 4; a sum of 5 shows 20.
				detailRows[7][1] = (trackLength * 400 / 100);

				int trainCount = 0;
				for (int train = 19; train >= 0; train--) {
					if (trains[train][8] == 2)
						trainCount++;
				}
				detailRows[7][4] = trainCount;

				break;
			}

			// Codes 57 to 63, 45 and 51 each open one build list as list type 1 in window 7.
			case 62:
				menuState[5] = 1;

				currentSubMenu = buildLists[2];

				activeWindow = 7;
				break;

			case 63:
				menuState[5] = 1;

				currentSubMenu = buildLists[6];

				activeWindow = 7;
				break;
			case 59:
				menuState[5] = 1;

				currentSubMenu = buildLists[1];

				activeWindow = 7;
				break;

			case 56:
				activeWindow = 3;
				break;

			// Code 30 shows the train list with the spec window.
			case 30:
				menuState[5] = 2;

				detailRows[5] = trainSpecs[menuState[2]];

				activeWindow = 12;
				break;

			// Code 31 is the action menu for the cursor. A train there opens its train window and
			// code 46; otherwise the next code depends on the kind of unit under the cursor.
			case 31:
				mode = 2;

				activeWindow = 3;

				if (flags[2] >= 0) {
					menuState[6] = flags[2];
					menuState[7] = flags[3];

					detailRows[6] = trains[menuState[6]];

					if (0 == (trainSpecs[trains[menuState[6]][7]][7] & 0x1))

						activeWindow = 9;
					else {
						activeWindow = 10;
					}
					menuState[0] = 46;
				} else {
					menuState[6] = -1;
				}
				if (menuState[6] < 0) {
					int anchor = resolveTile(cursor);
					int unitType = tileData[anchor] & 0xFF;

					displayValues[6] = unitTypes[unitType][11];
					switch (unitTypes[unitType][3]) {
					case 1:
						int station = unitAt(anchor);

						detailRows[3] = stations[station];
						activeWindow = 6;
						menuState[0] = 32;

						break;

					case 2:
						activeWindow = 3;
						menuState[0] = 43;

						break;

					case 0:
						menuState[0] = 50;

						break;

					case 11:
						menuState[0] = 68;

						break;

					// Kinds 3 to 8 show the sale price, or 0 for a player-built base.
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
						activeWindow = 5;
						long price = getSalePrice(anchor);

						if ((tileData[resolveTile(cursor)] & 0x1000) != 0) {
							displayValues[2] = 0;
							displayValues[3] = 0;
						} else {
							displayValues[2] = ((int) (price % 100000000L));
							displayValues[3] = ((int) (price / 100000000L));
						}

						menuState[0] = 52;

						break;
					// Anything else closes the menu without a redraw.
					default:
						mode = 1;

						menuState[0] = 0;
						menuState[4] = 0;
						flags[10] = 0;
						needRedraw = 0;
					}

				}

				// Returning here skips the history bookkeeping and the final closeMenu, and
				// menuState[1] is left unchanged, so the code chosen below (32, 43, 50, 68, 52)
				// still differs from menuState[1] and is opened on the next call.
				return;
			// Code 33 sets menuState[13] when the station is an end of an open line; codes 36 and
			// 37 then refuse to change its stop rule.
			case 33: {
				int station = unitAt(cursor);
				int group = groupIndex[station];
				int[][] layout = groupLayouts[group];

				if ((0 == (layout[0][2] & 0x1))
						&& ((station == layout[0][0]) || (station == layout[(layout.length - 1)][0])))

					menuState[13] = 1;
				else {
					menuState[13] = 0;
				}
				break;
			}

			// Stop rules: 36 stop, 37 pass, 38 turn back. Codes 39 and 40 set goods unload or
			// load. Code 128 then steps back two levels.
			case 36:
				if (menuState[13] != 0) {
					showMessage(strings[223], 0);
				} else {
					stations[unitAt(cursor)][5] = 0;
				}
				menuState[0] = 128;

				break;
			case 37:
				if (menuState[13] != 0) {
					showMessage(strings[223], 0);
				} else {
					stations[unitAt(cursor)][5] = 1;
				}
				menuState[0] = 128;

				break;
			case 38:
				stations[unitAt(cursor)][5] = 2;
				menuState[0] = 128;

				break;
			case 39:
				stations[unitAt(cursor)][6] = 0;
				menuState[0] = 128;

				break;
			case 40:
				stations[unitAt(cursor)][6] = 1;
				menuState[0] = 128;

				break;
			// Code 41 starts laying track from the station that the map pass found under the
			// cursor. It is refused while another path is still being built, or when the station
			// already has track at both ends.
			case 41: {
				if (markers[0] > 0) {
					showMessage(strings[215], 0);
					menuState[0] = 0;
					break;
				}

				int station = flags[1];

				if (canStep(station, 8, true) && canStep(station, 9, true)) {
					showMessage(strings[232], 0);
					menuState[0] = 0;
					break;
				}

				pendingAction = 2;
				mode = 258;
				actionArgs[0] = station;
				actionArgs[1] = -1;
				markers[3] = 0;

				clockHeld = 1;
				menuState[0] = 0;

				break;
			}

			// Code 42 watches the station under the cursor.
			case 42:
				pendingAction = 5;
				mode = 258;
				actionArgs[0] = unitAt(cursor);
				actionArgs[3] = -1;
				menuState[0] = 0;

				break;

			case 43:
				activeWindow = 3;
				break;

			// Code 44 shows the spec window, unless the cell is held by a path being built.
			case 44:
				if (isHeldByPath(cursor, 1)) {
					break;
				}
				menuState[5] = 2;

				detailRows[5] = trainSpecs[menuState[2]];

				activeWindow = 12;
				break;

			// Code 47 turns the selected train where it stands, unless that cell is at an end
			// station of, or on, a path still being built.
			case 47: {
				int station = unitAt(cursor);
				if ((station >= 0) && ((station == markers[5]) || (station == markers[6]))) {
					showMessage(strings[217], 0);
					menuState[0] = 0;
					break;
				}

				if (isHeldByPath(cursor, 0)) {
					showMessage(strings[224], 0);
					menuState[0] = 0;
					break;
				}

				pendingAction = 3;

				placingTrain = 1;

				mode = 258;

				actionArgs[0] = menuState[6];

				actionArgs[2] = menuState[7];

				actionArgs[1] = trainDirections[menuState[6]][menuState[7]];
				config[8][1] = -1;
				config[8][0] = actionArgs[1];
				config[8][2] = cursor;
				clockHeld = 1;
				menuState[0] = 0;

				break;
			}

			// Code 48 sells the train for half its price and takes it off the map.
			case 48:
				if (addMoney((trainSpecs[trains[menuState[6]][7]][4] * 1000000 / 2),
						2)) {
					trains[menuState[6]][8] = 0;

					menuState[0] = 0;
				}

				break;

			case 45:
				menuState[5] = 1;

				currentSubMenu = buildLists[7];

				activeWindow = 7;
				break;
			case 51:
				menuState[5] = 1;

				currentSubMenu = buildLists[8];

				activeWindow = 7;
				break;
			// Code 49 follows the selected train.
			case 49:
				pendingAction = 4;
				mode = 258;
				actionArgs[0] = menuState[6];
				actionArgs[3] = -1;
				menuState[0] = 0;

				break;

			// Code 10 loads the saved game and rebuilds all derived state.
			case 10:
				drawMessageBox("加载中...");
				repaintNow();
				flags[32] = 0;
				loadGame(null);
				initGame();

				drawMessageBox("加载成功");
				repaintNow();

				menuState[0] = 0;

				break;

			case 57:
				menuState[5] = 1;

				currentSubMenu = buildLists[0];

				activeWindow = 7;

				break;

			case 58:
				menuState[5] = 1;

				currentSubMenu = buildLists[3];

				activeWindow = 7;
				break;
			case 60:
				menuState[5] = 1;

				currentSubMenu = buildLists[4];

				activeWindow = 7;
				break;
			case 61:
				menuState[5] = 1;

				currentSubMenu = buildLists[5];

				activeWindow = 7;
				break;

			// Code 65 demolishes the unit under the cursor. Player-built bases are removed free;
			// others cost their sale price.
			case 65: {
				int anchor = resolveTile(cursor);

				if (((tileData[anchor] & 0x1000) != 0)
						|| (addMoney(-getSalePrice(anchor), 2))) {
					removeUnit(anchor);
					menuState[0] = 0;
					break;
				}
				showMessage(strings[207], 0);
				menuState[0] = 0;

				break;
			}
			}

			// Fills the item list of the new menu according to its list type.
			if ((menuState[0] != 0) && (menuState[0] < 127)) {
				switch (menuState[5]) {
				case 1:
					menuState[3] = currentSubMenu.length;

					menuItemIds = new int[menuState[3]][2];

					menuItems = new String[menuState[3]];

					for (int i_MenuItemID = 0; i_MenuItemID < menuState[3]; i_MenuItemID++) {
						menuItems[i_MenuItemID] = (itemNames[(currentSubMenu[i_MenuItemID])]);

						menuItemIds[i_MenuItemID][1] = currentSubMenu[i_MenuItemID];

						int[] info = unitTypes[currentSubMenu[i_MenuItemID]];

						// Kind-1 units get a suffix from strings[268 + field 2 - 5], e.g.
						// field 2 of 7 uses strings[270]; items in buildLists[7] never get one.
						if ((info[3] != 1)
								|| (currentSubMenu == buildLists[7]))
							continue;
						int facing = info[2] - 5;
						menuItems[i_MenuItemID] = new StringBuffer()
								.append(menuItems[i_MenuItemID])
								.append(strings[(268 + facing)])
								.toString();
					}

					break;

				// Table menus read their count, strings and codes from menuTables, starting at the
				// code's offset.
				case 0:
					menuState[3] = menuTables[1][menuState[0]];
					if (menuState[0] == 15) {
						menuState[3] -= 1;
					}

					System.out.println("In SubModeCommand m_iMenu_Stat = "
							+ menuState[0] + " m_iMenu_CurNum = "
							+ menuState[3]);
					menuItemIds = new int[menuState[3]][2];

					menuItems = new String[menuState[3]];
					int offset = menuTables[0][menuState[0]];
					for (int i_MenuItemID = 0; i_MenuItemID < menuState[3]; i_MenuItemID++) {
						menuItems[i_MenuItemID] = (strings[(menuTables[2][(offset + i_MenuItemID)])]);

						menuItemIds[i_MenuItemID][1] = menuTables[3][(offset + i_MenuItemID)];
					}
					break;

				// The train list shows only the types still offered.
				case 2:
					menuState[3] = 0;

					menuItemIds = new int[80][2];

					menuItems = new String[80];
					for (int trainType = 0; trainType < 80; trainType++) {
						if (trainTypeNames[trainType] == null)
							continue;
						menuItems[menuState[3]] = trainTypeNames[trainType][0];

						menuItemIds[menuState[3]][1] = trainType;
						menuState[3] += 1;
					}

					break;
				}

			}

			// The selection resets. A menu opened when none was open starts a new history.
			menuState[2] = 0;

			if ((menuState[3] > 0) && (menuState[1] == 0)) {
				menuDepth = 0;
			}

			if (menuDepth > 7) {
				menuDepth = 7;
			}

			if (menuDepth < 0) {
				menuDepth = 0;
			}

			menuHistory[menuDepth] = menuState[0];

			menuState[1] = menuState[0];
		}

		// Sets up the preview for the selected item.
		if ((menuState[4] != 0) && (menuState[3] > 0)
				&& (menuState[0] < 127)) {
			menuState[10] = -1;

			switch (menuState[5]) {
			case 1:
				int unitId = menuItemIds[menuState[2]][1];

				// Build price is field 4 times 10000, split at 100000000.
				long cost = unitTypes[unitId][4] * 10000L;

				costParts[2] = unitTypes[unitId][11];
				costParts[0] = ((int) (cost % 100000000L));
				costParts[1] = ((int) (cost / 100000000L));
				costParts[3] = unitTypes[unitId][13];
				activeWindow = 7;

				menuState[10] = unitTypes[unitId][10];

				menuState[12] = unitId;

				menuState[11] = 0;

				break;
			case 2:
				int trainType = menuItemIds[menuState[2]][1];
				detailRows[5] = trainSpecs[trainType];

				flags[7] = trainType;
				activeWindow = 12;

				// The spec window label differs for goods and passenger trains.
				labelSpecs[12][1][0] = 81;

				if (0 == (trainSpecs[trainType][7] & 0x1))
					labelSpecs[12][1][0] = 58;
				// Stage field 8 indexes trainImageIds.
				menuState[10] = trainImageIds[trainSpecs[trainType][8]][0];

				menuState[12] = trainType;

				menuState[11] = 1;
				break;
			}

		}

		// Code 0 closes the menu.
		if (menuState[0] == 0)
			closeMenu();
	}

	/**
	 * Resets the menu state and returns to the map. Mode bit 256 is cleared (258 becomes 2); any
	 * other mode except 1 becomes 1.
	 */
	public static void closeMenu() throws Throwable {
		menuState[1] = 0;
		menuState[4] = 0;
		menuDepth = 0;
		menuState[5] = 0;
		menuState[3] = 0;

		menuState[6] = -1;
		activeWindow = 0;
		flags[10] = 0;
		flags[9] = 0;
		needRedraw = 1;
		drawMode = 1;

		if ((mode & 0x100) != 0)
			mode &= -257;
		else if (mode != 1) {
			mode = 1;
		}

		menuState[0] = 0;
	}

    /**
     * Removes the unit whose footprint covers tile and returns true. It returns false after a
     * message when a station is an end of a path being built, or, when it is a line end, still has
     * a train on its track or platforms. A building linked to a kind-4 unit removes that unit
     * instead.
     */
    public boolean removeUnit(int tile) throws Throwable {
        int anchor = resolveTile(tile);
        // Look up to two steps away for a linked type-4 unit
        if (unitTypes[tileData[anchor]&255][3] == 3 && (tileData[anchor]&16384) !=0) {
            int x=anchor%32, y=anchor/32;
            for (int i = 0; i <2 ; i++) {
                x += directionDeltas[y&1][7];
                y += config[1][7];
                int next = resolveTile(y*32+x);
                if (unitTypes[tileData[next]&255][3] == 4) {
                    tile = next;
                    break;
                }
            }
        }
        int baseTile = resolveTile(tile);
        int unitType = tileData[baseTile]&255;
        int[] unitTypeData = unitTypes[unitType];
        int footprintId = unitTypeData[2];
        int connectorKind = 0;
        if (unitTypeData[3] == 1) {
            int station = unitAt(baseTile);
            // The stations in markers[5] and markers[6] can never be removed.
            if (station == markers[5] || station == markers[6]) {
                showMessage(strings[216], 0);
                needRedraw = 1;
                return false;
            }
            int direction = footprintId-5;
            int middle = stations[station][2];
            int frontTile = middle+config[6][direction];
            int rearTile = middle+config[6][direction+4&7];
            int trackEnds = 0;
            // connectorKind counts connected ends. trackEnds records which ones: bit 1 the front,
            // bit 2 the rear.
            if (canStep(station, direction, false)) {
                connectorKind = 1;
                trackEnds = 1;
            }
            if (canStep(station, (direction+4&7), false)) {
                connectorKind++;
                trackEnds += 2;
            }
            // With both ends connected, the station counts as a line end only if the line loops
            // back to it or both neighbouring stations are of the bit-0 kind.
            if (connectorKind == 2) {
                int[] route = findRoute(frontTile, direction, 0);
                if (route!= null && route[0]== station)
                    connectorKind = 1;
                if (route != null && (stations[route[0]][7] & 1) != 0){
                    route = findRoute(rearTile, ((direction + 4) & 7), 0);
                    if (route != null && (stations[route[0]][7] & 1) != 0) {
                        connectorKind = 1;
                    }
                }
            }

            int blocked = 0;
            // A line-end station cannot be removed while a train stands on the stretch beyond it
            // or on its platforms.
            if (connectorKind == 1) {
                if (((trackEnds & 1) != 0) && findRoute(frontTile, direction, 4) != null) {
                    blocked = 1;
                }
                if (((trackEnds & 2) != 0) && findRoute(rearTile, (direction + 4) & 7, 4) != null) {
                    blocked = 1;
                }
                if (collectTrainParts(stations[station][2], null, 256) !=0) {
                    blocked = 1;
                }
                if (collectTrainParts(stations[station][3], null, 0) !=0) {
                    blocked = 1;
                }
                if (collectTrainParts(stations[station][4], null, 0) !=0) {
                    blocked = 1;
                }
                if (blocked !=0) {
                    showMessage(strings[218], 0);
                    return false;
                }
            }
        }
        // Every footprint cell and the base become empty ground (32).
        if (footprintId != 0) {
            needRedraw = 1;
            int[] footprint = footprintRanges[footprintId];
            int begin = footprint[0];
            int end = begin + footprint[1];
            int initX = baseTile%32;
            int initY = baseTile/32;
            int parity = initY&1;
            for (int i = begin; i < end; i++) {
                int[] offset = footprintOffsets[i];
                int y1 = initY+offset[1];
                if (y1 < 0 || y1 >= flags[28]) continue;
                int x1 = initX+offset[0];
                if (parity !=0 && (y1&1) != 1) x1++;
                if (x1 < 0 || x1 >= 32) continue;
                tileData[y1*32+x1] = 32;
            }
            tileData[baseTile]=32;
        } else {
            // Empty ground has nothing to remove.
            if (unitType == 32) return true;
            // A tile with bit 256 keeps an edge shape, recomputed from its neighbours.
            if ((tileData[tile]&256)!=0) updateTileEdges(tile);
            else tileData[tile]=32;
            redrawTileUnit(tile, unitType);
        }
        if (unitTypeData[3] == 1) {
            int direction = footprintId-5;
            int station = unitAt(baseTile);
            int middle = stations[station][2];
            stationAreas[station] = tilesInRange(middle, 6, true);
            // At a line end, the dead-end track beyond the station is removed with findRoute mode
            // 2.
            if (connectorKind == 1) {
                int frontTile = middle + config[6][direction];
                int rearTile = middle + config[6][(direction + 4) & 7];

                if (canStep(station, direction, false)) {
                    findRoute(frontTile, direction, 2);
                }
                if (canStep(station, ((direction + 4) & 7), false)) {
                    findRoute(rearTile, ((direction + 4) & 7), 2);
                }
            }
            // With track on both sides, the platform cells become straight track of type 8 +
            // facing, so the line stays joined.
            if (connectorKind == 2) {
                int trackType = 8+stations[station][1];
                tileData[stations[station][2]]=trackType;
                tileData[stations[station][3]]=trackType;
                tileData[stations[station][4]]=trackType;
            }
            // free the station slot
            stations[station][0] = -1;
            rebuildStationGroup(station, true);

        }
        // Losing a unit-holding building lowers stats[5] by its level.
        if (unitTypeData[3] == 3) {
            toggleSlot(loadedUnits, baseTile);
            stats[5] -= unitTypes[unitType][5];
            // Changing loadedUnits changes the range grid of every live station (slot[0] >= 0), so
            // all of them are rebuilt.
            for (int i = 16-1; i >= 0; i--) {
                if ((stations[i][0] >= 0))
                    stationAreas[i] = tilesInRange(stations[i][2], 6, true);
            }
        }
        // A kind-4 unit removes its add-on cells (from index 2) before freeing its slot.
        if (unitTypeData[3] == 4) {
            int[] grid = coveredTiles(baseTile, unitType);
            for (int i = grid.length - 1; i >= 2; i--) {
                tileData[grid[i]] &= ~16384;
                removeUnit(grid[i]);
            }
            toggleSlot(activeSlots, baseTile);
            return true;
        }
        return true;
    }

    /**
     * Redraws a cell whose unit is [8] steps tall by repainting the cells it may overlap, three
     * per step, sorted so they are drawn back to front.
     */
    public static void redrawTileUnit(int tile, int unitType) throws Throwable {
        if (unitTypes[unitType][8] == 0) {
            redrawCell(tile);
            return;
        }
        int initY = tile/32;
        int initX = tile%32;
        int[] offsets = lookAheadColumnOffsets[initY&1];
        int[] startPoint = cellToScreen(tile);
        int top = Math.min((screenHeight), (startPoint[1]-40));
        int bottom = Math.min(screenHeight, startPoint[1]);
        setClip(startPoint[0]-8, top, 16, bottom-top);
        int lookAhead = unitTypes[unitType][8]*3;
        int[] tilesToDraw = new int[lookAhead];
        for (int i = 0; i < lookAhead; i++) tilesToDraw[i] = -1;
        for (int i = lookAhead - 1; i >= 0; i--) {
            int x1 = initX+offsets[i];
            int y1 = initY+config[5][i];
            int index = y1*32+x1;
            // The scan stops at the first cell off the map. The remaining entries stay -1 and are
            // skipped.
            if ((index < 0 || index >= 32*flags[28])) break;
            tilesToDraw[i] = resolveTile(index);
        }
        // The -1 entries sort to the front and are skipped.
        quickSort(tilesToDraw, null, 0, tilesToDraw.length-1);
        for (int i = 0; i < tilesToDraw.length; i++) {
            if (tilesToDraw[i] == -1) continue;
            int[] point = cellToScreen(tilesToDraw[i]);
            drawTile(tileData[tilesToDraw[i]], point[0], point[1]);
        }
        redrawCell(tile);

    }

    /**
     * Picks the edge shape of a bit-256 tile from which of its 8 neighbours also carry bit 256.
     */
    public static void updateTileEdges(int tile) throws Throwable {
        int mask =0;
        int parity = tile/32&1;
        for (int i = 8-1; i >= 0; i--) {
            if (tile+dirOffsets[parity][i] < 0 ||
                    (tile+dirOffsets[parity][i]) >= 32*flags[28]) {
            }else if ((tileData[(tile+dirOffsets[parity][i])]&256) != 0) {
                mask = (mask|(1<<i));
            }
        }
        // The mask is matched against the track link masks, leaving out the last row. Matches 0 to
        // 7 map to 58 + (i & 3); later ones to 58 + (i - 8).
        for (int i = config[2].length-2; i >=0; i--) {
            if (mask == config[2][i]) {
                if (i < 8) {
                    i = i&3;
                } else {
                    i = i-8;
                }
                tileData[tile] = 256+58+i;
                break;
            }
        }
    }

    /**
     * Draws the open menu as a three-row list at the bottom left, scrolled to keep the selection
     * in view, with a preview box to the right when an item has one.
     */
    public void drawMenu() throws Throwable {
        int pos;
        System.out.println("drawMenu  m_iMenu_CurNum = " + menuState[3] + " m_iMenu_Gif = " + menuState[10]);
        if (menuState[3] == 0) return;
        final int maxItems = 3;
        int visibleItems = menuState[3]; //number of displayed items
        if (menuState[3] > maxItems) {
            visibleItems = maxItems;
        }
        // menuState[8] is the first visible item. Example: selection 4 with the first visible at 0
        // moves the window to start at 2.
        menuState[8] = Math.min(menuState[2], menuState[8]);
        if (menuState[2] >= menuState[8]+maxItems)
            menuState[8] = menuState[2]-(maxItems-1);

        // Collect the visible menu strings
        String[] menuStringList = new String[visibleItems];
        for (int i = 0; i < visibleItems; i ++)
            menuStringList[i] = menuItems[menuState[8] + i];
        final int screenX = 1;
        // The list sits just above the status bar: 3 rows of 19 pixels plus 4.
        final int screenY = screenHeight-(textSize*maxItems+4)-1;

        // Draw menu background
        graphics.setColor(255, 255, 255);
        graphics.fillRect(screenX+1, screenY+1, 97, textSize*maxItems+4-2);

        // Draw menu borders
        graphics.setColor(0, 0, 0);
        graphics.drawRect(screenX, screenY, 98, textSize*maxItems+4-1);
        // Paint the dividing line
        graphics.setColor(192, 192, 192);
        pos = screenY;
        for (int i = 0; i < maxItems; i++) {
            pos += textSize;
            graphics.drawLine(screenX + 4, pos,
                    screenX + 98 - 4, pos);
        }
        //Draw selected menu
        graphics.setColor(0, 0, 255);
        graphics.fillRect(screenX + 2, screenY + 2 + (menuState[2] - menuState[8])*textSize,
                98 - 1 - 2, textSize);
        //Draw menu page scroll arrows
        if (menuState[8] > 0) {
            // Arrows from the arrow strip, frames at 0 and 64, show that more items lie above or
            // below.
            drawImageRegion(images[203], screenX-3, screenY+2, 0,0, 16, 7);
            resetClip();
        }

        if (menuState[8] + maxItems < menuState[3]) {
            drawImageRegion(images[203], screenX-3, screenY+(textSize*maxItems + 4) - (7+3), 64,0, 16, 7);
            resetClip();
        }
        //Display menu items
        for (int i = 0; i < visibleItems; i++) {
            // Draw specific text color
            if (menuState[8] + i == menuState[2])
                graphics.setColor(255, 255, 0);
            else
                graphics.setColor(0, 0, 0);
            // Draw menu item
            graphics.drawString(menuStringList[i], screenX + 8, screenY+2+textOffset + i*textSize, Graphics.LEFT | Graphics.TOP);
        }
        //Draw the extended part of the menu if present
        if (menuState[10] < 0) return;
        int extWidth = screenWidth-98-2-2;
        int extX = screenWidth-extWidth-1;
        int[] color;
        // The preview colour is config row 14 plus flags[25], when flags[25] is below 10.
        int colorIndex = 14;
        if (flags[25] < 10) colorIndex += flags[25];
        color = config[colorIndex];

        graphics.setColor(color[0], color[1], color[2]);
        resetClip();

        graphics.fillRect(extX+1, screenY+1, extWidth-2,
                textSize*maxItems + 4 - 2 );
        graphics.setColor(0, 0, 0);
        graphics.drawRect(extX, screenY, extWidth-1,
                textSize*maxItems + 4 - 1);

        setClip(extX + 1, screenY + 1, extWidth - 2, textSize*maxItems + 4 - 2);
        int x, y;
        // Style 0 centres a whole image. Style 1 shows strip frame 3 (16 pixels wide) of a train
        // image.
        if (menuState[11] == 0) {
            x = extX + (extWidth)/2 - images[menuState[10]].getWidth()/2;
            y =  screenY+(textSize*maxItems + 4)/2 -  images[menuState[10]].getHeight()/2;
            drawImageClipped(images[menuState[10]], x, y);
        } else {
            x = extX + extWidth/2 - 32/4;
            y = screenY+(maxItems * textSize + 4)/2 - 32/4;
            drawImageStrip(images[menuState[10]], x, y, 32*3/2, 32/2);
        }
        resetClip();
    }

    /**
     * With null tiles, returns the tiles around the given tile only if their unitTypes[t][5]
     * total reaches amount. With given tiles, it takes amount away through upgradeCell.
     */
    public static int[] selectUnits(int tile, int[] tiles, int amount) throws Throwable {
        if (tiles == null) {
            // With null, the candidates are all kind-3 buildings above level 0 within 79 cells,
            // nearest first.
            int[] nearby = tilesInRange(tile, 79, false);
            int available = 0;
            for (int i = 0; i < nearby.length; i++)
                available += unitTypes[tileData[nearby[i]]&255][5];
            if (available < amount) return null;
            return nearby;
        } else {
            // Units drawn are added to counter stats[10], capped at 999999999.
            stats[10] += amount;
            if (999999999 < stats[10]) stats[10] = 999999999;
            // i advances only when upgradeCell fails. The tiles must therefore hold at least
            // amount successful changes, or the index runs past its end.
            for (int i = 0, left=amount; left > 0; ) {
                if (upgradeCell(tiles[i], -1)) left--;
                else i++;
            }
            return null;
        }
    }

    /**
     * Whether unitType may be built on the base of the tile.
     */
    public static boolean canPlaceOn(int tile, int unitType) throws Throwable {
        int anchor = resolveTile(tile);
        int tileValue = tileData[anchor];
        int ground = tileValue&255;
        int groundType = unitTypes[ground][3];
        if (unitTypes[unitType][3] == 2) {
            // Type-2 units ignore blocking ground of types 1, 2, 9 and 11, but bit 32768 still
            // blocks them.
            if ((unitTypes[ground][12] !=0 && groundType !=2 && groundType !=9 && groundType !=1 && groundType !=11) || ((tileValue)&32768) != 0) {
                return false;
            }
        }
        else {
            // 0xa100 is bits 32768, 8192 and 256. Any of them, or blocking ground, stops other
            // units.
            if (unitTypes[ground][12] !=0 || (tileValue &0xa100)!=0) {
                return false;
            }
        }
        return true;
    }

    /**
     * trackTiles start at -1 so that unused entries never equal a real tile index.
     */
    public static int fitStationToTrack(int tile, int unitType, int[] trackTiles) throws Throwable {
        trackTiles[2] = -1;
        trackTiles[1] = -1;
        trackTiles[0] = -1;
        // A station over track becomes the through-station type: 140, 156 or 160 by its level,
        // plus the track direction. The cells on both sides must be the same straight track.
        if (unitTypes[unitType][3] == 1){
            int ground = tileData[tile]&255;
            if (unitTypes[ground][3] == 2) {
                // Only track whose type has field 5 of 1 takes a station.
                if (unitTypes[ground][5] != 1) return -210;
                // Such track types start at 8, one per direction.
                int direction = ground-8;
                int level = unitTypes[unitType][5];
                if (level == 0) unitType = 140;
                if (level == 1) unitType = 156;
                if (level == 2) unitType = 160;
                unitType+=direction;

                int initX = tile%32;
                int initY = tile/32;
                trackTiles[0] = initX+directionDeltas[initY&1][direction]+config[1][direction]*32+initY*32;
                trackTiles[1] = initX+directionDeltas[initY&1][(direction+4)&7]+config[1][(direction+4)&7]*32+initY*32;

                for (int i = 1; i >= 0; i--) {
                    if ((trackTiles[i] < 0) || trackTiles[i] >= 32*flags[28]) return -210;
                    if ((tileData[trackTiles[i]]&255) != ground) return -210;
                }
                // These three tiles may be overwritten without passing canPlaceOn.
                trackTiles[2] = tile;
            }
        }
        return unitType;
    }

    /**
     * Returns 1 on success or a negative code: -210 (blocked), -225 (no free station slot), -213 or
     * -226.
     */
    public int placeUnit(int tile, int unitType, boolean redraw) throws Throwable {
        int anchor;
        int[] grid;
        int[] trackTiles = new int[3];
        int placedType = fitStationToTrack(tile, unitType, trackTiles);

        if (placedType < 0) return placedType;
        unitType=placedType;
        int[] unitTypeData = unitTypes[unitType];
        int footprint = unitTypeData[2];

        int station = -1;
        int facing = -1;
        if (unitTypeData[3] == 1) {
            facing = footprint-5;
            // A new station takes the highest free slot.
            for (int i = 16-1;i>=0; i--) {
                if (stations[i][0] < 0) {
                    station = i;
                    break;
                }
            }
            if (station < 0) return -225;
        }
        anchor = baseTileFor(tile, unitType);
        if (anchor < 0) return -210;
        int[]footprintData = footprintRanges[footprint];
        int begin = footprintData[0];
        int end = begin + footprintData[1];
        // i = begin - 1 checks the base itself. Every cell must be on the map and buildable,
        // unless it is one of the track cells a through station covers.
        for (int i = end - 1; i >= begin-1; i--) {
            int position;
            if (i < begin) position = anchor;
            else {
                int[] offset = footprintOffsets[i];
                int y1 = anchor/32+offset[1];
                int x1 = (anchor%32)+offset[0];
                if (((anchor/32)&1) != 0 && (y1&1) != 1) {
                    x1++;
                }
                if (x1 < 0 || x1 >= 32 || y1 < 0 || y1 >= flags[28]) return -210;
                position = y1*32+x1;
            }
            boolean contains = false;
            for (int idx = 2; idx >= 0; idx--) {
                if (position == trackTiles[idx]) contains = true;
            }
            if (!contains && !canPlaceOn(position, unitType)) return -210;
        }
        // A unit-holding building needs a free slot in loadedUnits.
        if ((unitTypeData[3] == 3) && (toggleSlot(loadedUnits, -2) == 0))
            return -213;

        // A kind-4 unit needs a free active slot, enough free loadedUnits slots for its add-ons,
        // and buildable extra cells.
        if (unitTypeData[3] == 4) {
            if (toggleSlot(activeSlots, -2) == 0) {
                return -226;
            }

            int numUnits = unitTypeData[5];
            if (toggleSlot(loadedUnits, -2) < numUnits) {
                return -226;
            }

            grid = coveredTiles(anchor, unitType);
            if (grid.length < numUnits+2) return -210;
            for (int i = grid.length-1; i >= 2; i--) {
                if (!canPlaceOn(grid[i], unitType)){
                    return -210;
                }
            }
        }
        // flags[0] tells callers which type was actually placed.
        flags[0] = unitType;
        // Anything on the base is removed first, and each footprint cell below is cleared before
        // it is overwritten.
        removeUnit(anchor);
        tileData[anchor] = (tileData[anchor]&256)|unitType;
        if (footprint != 0) {
            int[] range = footprintRanges[footprint];
            int iter = range[0];
            int end2 = range[0]+range[1];
            footprint = (iter);
            int[] clients = new int[3];
            for (; iter < end2; iter++) {
                int[] offset = footprintOffsets[iter];
                int y1 = anchor/32+(offset[1]);
                int dx = offset[0];
                if (((anchor/32)&1) != 0 && (y1&1) != 1) {
                    dx++;
                }
                int x1 = anchor%32+dx;
                if (x1 < 0 || x1 >= 32 || y1 < 0 || y1 >= flags[28]) continue;
                int cell = y1*32+x1;
                removeUnit(cell);
                // Footprint cells store 512 plus the offsets back to the base, each biased by 8.
                // Example: a cell one column right and one row below the base stores 512 | 7 << 4
                // | 7.
                tileData[cell] = 512|(-dx+8)<<4|(-offset[1]+8);
                // Facing 3 uses the first two cells plus the anchor as clients. Other facings use the
                // first three cells, and the first always gets 3072.
                if (facing == 3) {
                    if (iter == footprint) {
                        tileData[cell] |= 3072;
                        clients[0] = cell;
                    }
                    if (iter == footprint + 1) {
                        tileData[cell] |= 1024;
                        clients[1] = cell;
                        tileData[anchor] |= 1024;
                        clients[2] = anchor;
                    }
                } else if (facing >= 0) {
                    if (iter == footprint) {
                        tileData[cell] |= 3072;
                        clients[0]=cell;
                    }
                    if (iter < footprint+3) {
                        tileData[cell] |= 1024;
                        clients[iter-footprint] = cell;
                    }
                }
                if (redraw && drawMode!= 2) redrawCell(cell);
            }
            // set up the new station slot
            if (facing >= 0) {
                // The new station records its facing and its three platform cells. Then it joins
                // or forms a group and gets its stats and area.
                stations[station] = new int[14];
                int[] slot = stations[station];
                slot[0] = anchor;
                slot[1] = facing;
                slot[2] = clients[0];
                slot[3] = clients[1];
                slot[4] = clients[2];
                slot[7] = 0;
                slot[5] = 0;
                slot[8] = 0;
                slot[9] = 0;
                slot[10] = 0;
                slot[11] = 0;
                rebuildStationGroup(station, false);
                updateStationStats(station);
                stationAreas[station] = tilesInRange(clients[0], 6, true);
            }
        }

        // A unit-holding building is registered, and every station's area is rebuilt.
        if (unitTypeData[3] == 3) {
            toggleSlot(loadedUnits, anchor);
            stats[5] += unitTypes[unitType][5];
            for (int i = 16-1;i>=0; i--) {
                if ((stations[i][0] >= 0))
                    stationAreas[i] = tilesInRange(stations[i][2], 6, true);
            }
        }
        // Each extra cell of a kind-4 unit gets an add-on: type 202, or 207 for type 146.
        if (unitTypeData[3] == 4) {
            grid = coveredTiles(anchor, unitType);
            for (int i = grid.length-1; i >= 2; i--) {
                tile = grid[i];
                int addon = 202;
                if (unitType == 146) addon = 207;
                // The result is ignored. Bit 16384 in 0x5000 is what removeUnit checks to find the
                // linked type-4 unit.
                placeUnit(tile, addon, true);
                tileData[tile] = tileData[tile]|0x5000;
            }
            toggleSlot(activeSlots, anchor);
        }

        if (redraw && drawMode != 2) redrawCell(anchor);
        return 1;
    }

    /**
     * Lists the base and the on-map footprint cells of unitType placed at tile, plus extra cells
     * for kind 4, or returns null when the base would be off the map. A negative tile gives the
     * base directly as -tile, and with a negative unitType as well, the type is read from that
     * base.
     */
    public static int[] coveredTiles(int tile, int unitType) throws Throwable {
        if (tile < 0 && unitType < 0) unitType = tileData[-tile]&255;
        int anchor;
        int[] unitTypeData = unitTypes[unitType];
        int footprint = unitTypeData[2];
        if (footprint == 0) {
            int[] grid = new int[1];
            grid[0] = tile;
            return grid;
        }
        int initX = tile%32;
        int initY = tile/32;
        int parity;
        if (tile < 0) {
            anchor = -tile;
        }else {
            anchor = baseTileFor(tile, unitType);
            if ((anchor < 0) || initX < 0 || initX >= 32 || initY >= flags[28])
                return null;

        }
        initX = anchor%32;
        initY = anchor/32;
        int[] footprintData = footprintRanges[footprint];
        int iter = footprintData[0];
        int end = iter+footprintData[1];
        parity = initY&1;
        int extras = 0;
        if (unitTypeData[3] == 4) extras = unitTypeData[5];

        int[] grid = new int[1+end-(iter)+extras];
        int count = 1;
        grid[0] = anchor;
        for (; iter < end; iter++) {
            int[] offset = (footprintOffsets[iter]);
            int y1 = initY+offset[1];
            int x1 = initX+offset[0];
            if (parity != 0 && (y1&1) != 1) x1++;
            if (x1 < 0 || x1 >= 32 || y1 < 0 || y1 >= flags[28]) continue;
            grid[count] = y1*32+x1;
            count++;
        }
        // Extra cells use extraOffsets with the odd-row shift and are added without duplicates.
        for (iter = extras-1; iter >=0; iter--) {
            int y1 = anchor/32+(extraOffsets[iter][1]);
            int x1 = anchor%32+extraOffsets[iter][0] + ((anchor/32)&(~y1&1));
            if (0 <= x1 && x1 < 32 && 0 <= y1 && y1 < flags[28])
                count = addUnique(grid, count, y1*32+x1);
        }
        return copyOf(grid, count);
    }

    /**
     * Runs the trains on the map (trains[t][8] == 2) on by ms milliseconds. A train's parts stand
     * on trainTiles[t][1..length], [0] is the tile ahead of the head and [length + 1] the tile the
     * tail last left; trainDirections[t][part] is the way from a part's tile to the one ahead of it, and
     * trainProgress[t] how far every part has slid that way, which the sprite pass in gameLoop turns
     * into pixels through drawOffsets[8]. A tile is the 16 pixels between two tiles of a row
     * scaled back by that pass's shift for direction 2, and a type of speed trainSpecs[..][2] runs
     * one in 1600 / speed ms; trains[t][10] keeps the time below one unit of progress. At the
     * last tile of a station (trains[t][1]) the train passes, or stands 2000 ms in
     * trains[t][3] and loads, then goes on or turns back (stations[s][5] 1, 0, 2).
     */
    public static void animate(int ms) throws Throwable {
        // One tile of progress is 16 pixels scaled by the shift for direction 2. Example: a shift
        // of 1 gives 32.
        int tileLength = 16 << drawOffsets[8][0][2];
        for (int t = 19; t >= 0; --t) {
            int[] info = trains[t];
            if (info[8] != 2) {
                continue;
            }

            int length = trainSpecs[info[7]][6];
            int[] positions = trainTiles[t];
            int[] directions = trainDirections[t];
            // Placing or turning the train (gameLoop pending action 3) clears bit 2 of [0]: it
            // starts from rest, with the way ahead still to look up, and leaves the station it
            // stands at the way the player chose, without stopping.
            if ((info[0] & 4) == 0) {
                info[0] |= 4;
                info[1] = unitAt(positions[1]);
                info[3] = 0;
                info[10] = 0;
                trainProgress[t] = 0;
                positions[0] = positions[1];
            }

            int time = ms;
            boolean turn = false;
            // A stopped train uses up its wait first. Time left after the wait (a negative
            // info[3]) moves it on, and a turn-back station reverses it at that moment.
            if (info[3] > 0) {
                info[3] -= ms;
                time = -info[3];
                turn = stations[info[1]][5] == 2;
            }

            if (time >= 0) {
                info[3] = 0;
                // Progress is kept in 1/1600 steps. Example: 100 ms at speed 4 with a tile length
                // of 32 adds 12800, which is 8 units of progress with no remainder.
                info[10] += time * trainSpecs[info[7]][2] * tileLength;
                trainProgress[t] += info[10] / 1600;
                info[10] %= 1600;
                int steps = 0;
                // The loop moves the train tile by tile until the progress runs out or the train
                // stops at a station.
                while (info[3] == 0) {
                    // With nothing ahead (just placed, or the track ended) the way on is looked up
                    // again; where it is closed, or the station turns the train, it goes back.
                    if (turn || positions[0] == positions[1]) {
                        int dir = trackExit(positions[1], directions[0]);
                        if (turn || dir < 0) {
                            int back = trackExit(positions[length], directions[length - 1] + 4 & 7);
                            if (back >= 0) {
                                // Turning back swaps the tile list end for end and reverses the
                                // cars' headings, so the tail leads.
                                for (int k = 0; k < length + 1 - k; ++k) {
                                    int tile = positions[k];
                                    positions[k] = positions[length + 1 - k];
                                    positions[length + 1 - k] = tile;
                                }

                                for (int k = 1; k < length - k; ++k) {
                                    int way = directions[k];
                                    directions[k] = directions[length - k];
                                    directions[length - k] = way;
                                }

                                for (int k = length - 1; k > 0; --k) {
                                    directions[k] = directions[k] + 4 & 7;
                                }

                                dir = back;
                            }

                            turn = false;
                        }

                        // closed both ways: it waits
                        if (dir < 0) {
                            trainProgress[t] = 0;
                            break;
                        }

                        positions[0] = positions[1] + dirOffsets[positions[1] / 32 & 1][dir];
                        directions[0] = dir;
                    }

                    if (trainProgress[t] < tileLength) {
                        break;
                    }

                    // Each whole tile of progress moves every car up one tile and looks up the
                    // next tile ahead.
                    trainProgress[t] -= tileLength;
                    ++steps;
                    for (int k = length + 1; k > 0; --k) {
                        positions[k] = positions[k - 1];
                    }

                    for (int k = length - 1; k > 0; --k) {
                        directions[k] = directions[k - 1];
                    }

                    int dir = trackExit(positions[1], directions[0]);
                    if (dir >= 0) {
                        positions[0] += dirOffsets[positions[1] / 32 & 1][dir];
                        directions[0] = dir;
                    }

                    // A train stops (2000 ms) and loads only on a station's last platform cell,
                    // where the track ahead leaves the station or ends, and only when the stop
                    // rule is not 1 (pass).
                    int station = unitAt(positions[1]);
                    if (station != info[1]) {
                        info[1] = -1;
                        if (station >= 0 && (dir < 0 || unitAt(positions[0]) != station)) {
                            info[1] = station;
                            if (stations[station][5] != 1) {
                                info[3] = 2000;
                                trainProgress[t] = 0;
                                updateUnitLoad(t, station);
                            }
                        }
                    }
                }

                // The sprite pass redraws the tiles a train stands on and the one it left; a train
                // that went further in one call leaves more behind.
                if (steps > 1) {
                    needRedraw = 1;
                }
            }

            // [9] counts the parts out on the line; those behind still share the tile of the part
            // before them, where the train was placed.
            int out = 1;
            while (out < length && positions[out + 1] != positions[out]) {
                ++out;
            }

            info[9] = out;
        }
    }

    // The way a train that came onto the tile heading dir leaves it, or -1 where the track ends:
    // straight on, else a 45-degree bend, along a track tile's config[2] links, and straight on
    // over stations and kind-11 tiles. The next tile must be on the map and built (no 0x2000),
    // and take the train: track linked back, or a station or kind-11 tile on that axis.
    private static int trackExit(int tile, int dir) throws Throwable {
        int[] type = unitTypes[tileTypeAt(tile)];
        int out = -1;
        if (type[3] == 2) {
            int links = config[2][tileData[tile] & 255];
            // Straight on wins over a bend because it is tested last.
            if ((links & 1 << (dir + 7 & 7)) != 0) {
                out = dir + 7 & 7;
            }

            if ((links & 1 << (dir + 1 & 7)) != 0) {
                out = dir + 1 & 7;
            }

            if ((links & 1 << dir) != 0) {
                out = dir;
            }
        } else if (type[3] == 1 || type[3] == 11) {
            out = dir;
        }

        if (out < 0) {
            return -1;
        }

        int next = tile + dirOffsets[tile / 32 & 1][out];
        // The column check refuses steps that would wrap to the other side of the map.
        if (next < 0 || next >= 32 * flags[28] || Math.abs(next % 32 - tile % 32) > 1 || (tileData[next] & 0x2000) != 0) {
            return -1;
        }

        int[] nextType = unitTypes[tileTypeAt(next)];
        if (nextType[3] == 2 && (config[2][tileData[next] & 255] & 1 << (out + 4 & 7)) != 0
                || nextType[3] == 1 && unitAt(next) >= 0 && (stations[unitAt(next)][1] & 3) == (out & 3)
                || nextType[3] == 11 && (nextType[5] & 3) == (out & 3)) {
            return out;
        }

        return -1;
    }

    // Unloads and loads a train standing at the given station of its network.
    public static void updateUnitLoad(int train, int station) throws Throwable {
        // Only the first forward target's distance and all back targets' loads are used. Kind 2
        // marks a station where trains turn around, and kind 1 stations are never targets.
        int[] trainData = trains[train];
        // reversed is set when this station turns trains back.
        int reversed = stations[station][5] == 2 ? 1 : 0;
        int[] backTargets = new int[16];
        int[] backDistances = new int[16];
        int backCount = 0;
        int[] forwardTargets = new int[16];
        int[] forwardDistances = new int[16];
        int forwardCount = 0;
        int[][] chain = groupLayouts[groupIndex[station]];
        // The station must appear in its chain, since the search below waits for it. Example: chain A
        // B C D at station B unrolls to C D A B C D A, with B in the middle at index 3.
        if ((chain[0][2] & 1) != 0) {
            // circular network: unroll it so that it starts right after this station
            int length = chain.length;
            int[][] rotated = new int[length * 2 - 1][4];
            int filled = 0;
            int started = 0;
            int step = 0;
            while (filled < rotated.length) {
                if (started != 0) {
                    rotated[filled] = chain[step % length];
                    filled++;
                } else if (chain[step % length][0] == station) {
                    started = 1;
                }
                step++;
            }
            chain = rotated;
        }
        int backStart = -1;
        int backEnd = -1;
        int forwardStart = -1;
        int forwardEnd = -1;
        // Index of the last kind 2 station before this one, or the chain end. After the station is
        // found, it becomes the next such station, closing the segment.
        int boundary = 0;
        int[] kinds = new int[chain.length];
        int direction = trainDirections[train][0];
        int forwardDirection = direction;
        // A reversing train loads for the opposite heading, so forward and back segments swap
        // sides.
        if (reversed != 0) {
            forwardDirection = (forwardDirection + 4) % 8;
        }
        int stationPos = -1;
        for (int k = 0; k < chain.length; k++) {
            kinds[k] = stations[chain[k][0]][5];
            if (chain[k][0] == station) {
                stationPos = k;
                if (chain[stationPos][3] == direction) {
                    backStart = boundary;
                    backEnd = stationPos - 1;
                }
                if (chain[stationPos][3] != forwardDirection) {
                    forwardStart = boundary;
                    forwardEnd = stationPos - 1;
                }
            } else if (stations[chain[k][0]][5] == 2 || k == chain.length - 1) {
                boundary = k;
                if (stationPos >= 0) {
                    break;
                }
            }
        }
        if (chain[stationPos][3] != direction) {
            backStart = stationPos + 1;
            backEnd = boundary;
        }
        if (chain[stationPos][3] == forwardDirection) {
            forwardStart = stationPos + 1;
            forwardEnd = boundary;
        }
        // Walking backwards, the distance starts at this station's own entry and then adds each entry
        // after it is recorded. Walking forwards, the distance is added before recording.
        if (backStart < stationPos) {
            int distance = chain[stationPos][1];
            for (int k = backEnd; k >= backStart; k--) {
                if (kinds[k] != 1) {
                    backTargets[backCount] = chain[k][0];
                    backDistances[backCount] = distance;
                    backCount++;
                }
                distance += chain[k][1];
            }
        } else {
            int distance = 0;
            for (int k = backStart; k <= backEnd; k++) {
                distance += chain[k][1];
                if (kinds[k] != 1) {
                    backTargets[backCount] = chain[k][0];
                    backDistances[backCount] = distance;
                    backCount++;
                }
            }
        }
        if (forwardStart < stationPos) {
            int distance = chain[stationPos][1];
            for (int k = forwardEnd; k >= forwardStart; k--) {
                if (kinds[k] != 1) {
                    forwardTargets[forwardCount] = chain[k][0];
                    forwardDistances[forwardCount] = distance;
                    forwardCount++;
                }
                distance += chain[k][1];
            }
        } else {
            int distance = 0;
            for (int k = forwardStart; k <= forwardEnd; k++) {
                distance += chain[k][1];
                if (kinds[k] != 1) {
                    forwardTargets[forwardCount] = chain[k][0];
                    forwardDistances[forwardCount] = distance;
                    forwardCount++;
                }
            }
        }
        // Running cost is the distance to the first forward target times the type's cost per unit
        // of distance.
        trainData[6] = forwardDistances[0] * trainSpecs[trains[train][7]][3];
        // Passenger types (bit 0 of field 7 clear) load and unload here; goods types below.
        if (0 == (trainSpecs[trainData[7]][7] & 1)) {
            int[] totals = new int[3];
            int[][] fullChain = groupLayouts[groupIndex[station]];
            for (int k = fullChain.length - 1; k >= 0; k--) {
                int[] nodeRow = stationStats[fullChain[k][0]];
                totals[0] += nodeRow[11];
                totals[1] += nodeRow[12];
                totals[2] += nodeRow[13];
            }
            if (backCount != 0) {
                int released = 0;
                for (int k = 0; k < backCount; k++) {
                    // A target's share is the two-way flow times a factor in thousandths. Within 5
                    // cells the factor falls with the fare, and is 1000 at fare 150. Beyond that
                    // it also drops per cell by an amount that shrinks with speed, but not below
                    // 100. Each back target releases that share of what was loaded for it.
                    int share = (flowBetween(backTargets[k], station, totals) + flowBetween(station, backTargets[k], totals)) * (backDistances[k] > 5
                            ? Math.max(-(-30 * (trainSpecs[trainData[7]][2] - 1) / 8 + 33) * (backDistances[k] - 5)
                            + (-500 * (trainSpecs[trainData[7]][5] - 150) / 8450 + 1000), 100)
                            : -500 * (trainSpecs[trainData[7]][5] - 150) / 8450 + 1000) / 1000;
                    int[] load = trainLoads[train][backTargets[k]];
                    if (load[1] > 0) {
                        released += load[0] * share / load[1];
                    }
                }
                trainData[2] -= released;
                // A reversing train drops any leftover cargo and forgets every recorded load.
                if (reversed != 0 && trainData[2] > 0) {
                    trainData[2] = 0;
                    trainLoads[train] = new int[16][2];
                }
                if (trainData[2] < 0) {
                    trainData[2] = 0;
                }
                // Passengers let off add to the station's accumulated traffic, capped at 2000000,
                // and to today's count.
                stations[station][12] += released;
                if (stations[station][12] > 2000000) {
                    stations[station][12] = 2000000;
                }
                stations[station][8] += released;
            }
            trainData[5] = 0;
            int delivered = 0;
            int stationCell = stations[station][2];
            int[] shares = new int[forwardCount];
            int totalShare = 0;
            int extra = 0;
            for (int k = 0; k < forwardCount; k++) {
                shares[k] = flowBetween(station, forwardTargets[k], totals) + flowBetween(forwardTargets[k], station, totals);
                shares[k] = shares[k] * (forwardDistances[k] > 5
                        ? Math.max(-(-30 * (trainSpecs[trainData[7]][2] - 1) / 8 + 33) * (forwardDistances[k] - 5)
                        + (-500 * (trainSpecs[trainData[7]][5] - 150) / 8450 + 1000), 100)
                        : -500 * (trainSpecs[trainData[7]][5] - 150) / 8450 + 1000) / 1000;
                totalShare += shares[k];
            }
            // Free room is twice the capacity less the load. The train takes the smaller of that
            // and the total share, split among the targets by their shares.
            int capacity = trainSpecs[trainData[7]][1] * 2 - trainData[2];
            if (totalShare < capacity) {
                capacity = totalShare;
            }
            trainLoads[train][station][0] = capacity;
            trainLoads[train][station][1] = totalShare;
            for (int k = 0; k < forwardCount; k++) {
                int amount = 0;
                if (totalShare > 0) {
                    amount = capacity * shares[k] / totalShare;
                }
                // Stations with bit 0 of field 7 set move cargo but earn nothing.
                if (0 == (stations[station][7] & 1)) {
                    int targetCell = stations[forwardTargets[k]][2];
                    int dist = hexDistance(stationCell % 32, stationCell / 32, targetCell % 32, targetCell / 32);
                    // Targets of the bit-0 kind count 8 cells further away.
                    if (0 != (stations[forwardTargets[k]][7] & 1)) {
                        dist += 8;
                    }
                    // Income is distance times amount times fare, halved; 30 percent of it is then
                    // charged back as upkeep. Example: distance 10, 40 passengers and fare 200
                    // give 40000 income and 12000 upkeep.
                    int income = dist * amount * trainSpecs[trains[train][7]][5] / 2;
                    addMoney(income, 1);
                    long upkeep = income * 3L / 10L;
                    addMoney(-upkeep, 1);
                    // Only the first target's income is kept on the train, while every target adds
                    // to the money.
                    if (k == 0) {
                        trainData[5] = income;
                        trainData[6] += (int) upkeep;
                    }
                }
                stats[12] += amount;
                if (1999999999 < stats[12]) {
                    stats[12] = 1999999999;
                }
                delivered += amount;
            }
            trainData[2] += delivered;
            stations[station][8] += delivered;
            return;
        }
        // Goods: a station set to load (stations[station][6] 1) fills the train up to its capacity
        // from the industry around it, one set to unload takes it all and pays by the distance
        // from where each part was loaded, as passenger fares. trainLoads[train][s][0] holds what
        // was loaded at s.
        trainData[5] = 0;
        if (stations[station][6] == 1) {
            // Loading is capped by the free room and by the station's [13] total.
            int amount = Math.min(trainSpecs[trainData[7]][1] - trainData[2], stationStats[station][13]);
            trainLoads[train][station][0] += amount;
            trainData[2] += amount;
            stats[12] += amount;
            if (1999999999 < stats[12]) {
                stats[12] = 1999999999;
            }
            return;
        }
        int stationCell = stations[station][2];
        // Unloading pays for each origin with cargo on board, by that origin's distance from here.
        for (int s = 0; s < 16; s++) {
            int amount = trainLoads[train][s][0];
            if (amount > 0) {
                int fromCell = stations[s][2];
                int dist = hexDistance(fromCell % 32, fromCell / 32, stationCell % 32, stationCell / 32);
                int income = dist * amount * trainSpecs[trainData[7]][5] / 2;
                addMoney(income, 1);
                long upkeep = income * 3L / 10L;
                addMoney(-upkeep, 1);
                trainData[5] += income;
                trainData[6] += (int) upkeep;
                trainLoads[train][s][0] = 0;
            }
        }
        trainData[2] = 0;
    }

    // Direction (0 N .. 7 NW) from cell to the adjacent other, or -1 if it is not adjacent.
    private static int directionTo(int cell, int other) throws Throwable {
        int row = cell / 32;
        // dx and dy are shifted by 1 and 2 into the 3 by 5 window, since a neighbour can be up to
        // two rows away.
        int dx = other % 32 - cell % 32 + 1;
        int dy = other / 32 - row + 2;
        if (dx >= 0 && dx <= 2 && dy >= 0 && dy <= 4) {
            return directionTable[row & 1][dy * 3 + dx];
        }
        return -1;
    }

    /**
     * Draws the unit in cellValue with its image's bottom centre at (x, y), moved by the
     * footprint's draw shifts. Unbuilt cells (0x2000) show type 193.
     */
    public static void drawTile(int cellValue, int x, int y) throws Throwable {
        int type = 193;
        if ((cellValue & 0x2000) == 0) {
            type = cellValue & 0xff;
        }
        if (type >= tileImages.length) {
            return;
        }
        int[] info = unitTypes[type];
        int footprint = info[2];
        int dx;
        int dy;
        if (footprint == 0) {
            dx = -info[1];
            dy = -info[0];
        } else {
            int[] footprintData = footprintRanges[footprint];
            dx = footprintData[2] - info[1];
            dy = footprintData[3] - info[0];
        }
        drawImageClipped(tileImages[type], x + dx, y + dy);
    }

    // Redraws the given cell together with the neighbouring tiles that overlap it.
    public static void redrawCell(int cell) throws Throwable {
        int column = cell % 32;
        int row = cell / 32;
        int parity = row & 1;
        int count = 0;
        int[] cellsToDraw = new int[32];
        // The 13 surrounding cells are resolved to their bases, and each base is listed once.
        for (int k = 0; k < 13; k++) {
            int nx = column + neighborColumnOffsets[parity][k];
            int ny = row + config[4][k];
            if (nx >= 0 && nx < 32 && ny >= 0 && ny < flags[28]) {
                int anchor = resolveTile(ny * 32 + nx);
                int seen = 0;
                for (int j = count - 1; j >= 0; j--) {
                    if (cellsToDraw[j] == anchor) {
                        seen = 1;
                        break;
                    }
                }
                if (seen == 0) {
                    cellsToDraw[count] = anchor;
                    count++;
                }
            }
        }
        if (cell >= 0 && cell < 32 * flags[28]) {
            int value = tileData[cell];
            // A cell marked 0x10000 by markTileFlags also repaints the cell up-left of it, or
            // up-right with 0x20000. With 0x40000 that cell is taken two rows further up, from row
            // 3 down.
            if ((value & 0x10000) != 0) {
                int above = -1;
                if ((value & 0x20000) == 0) {
                    if (column != 0 && row != 0) {
                        if (parity == 0) {
                            above = column - 1 + (row - 1) * 32;
                        } else {
                            above = column + (row - 1) * 32;
                        }
                    }
                } else if (column != 31 && row != 0) {
                    if (parity == 0) {
                        above = column + (row - 1) * 32;
                    } else {
                        above = column + 1 + (row - 1) * 32;
                    }
                }
                if (above >= 0 && (value & 0x40000) != 0 && row >= 3) {
                    above -= 64;
                    cellsToDraw[count] = above;
                    count++;
                } else if (above >= 0 && (value & 0x40000) == 0) {
                    cellsToDraw[count] = above;
                    count++;
                }
            }
        }
        // Sorted so that cells further back are drawn first.
        quickSort(cellsToDraw, null, 0, count - 1);
        int[] pos = cellToScreen(cell);
        // The clip is 16 pixels wide and 40 high, ending at the cell's base. Its height is 0 when
        // the cell lies below screenHeight.
        int top = Math.min(screenHeight, pos[1] - 40);
        int bottom = Math.min(screenHeight, pos[1]);
        setClip(pos[0] - 8, top, 16, bottom - top);
        for (int k = 0; k < count; k++) {
            int target = cellsToDraw[k];
            int[] targetPos = cellToScreen(target);
            drawTile(tileData[target], targetPos[0], targetPos[1]);
        }
        resetClip();
    }

    /**
     * Sets overlap marks around stations facing 0 or 2, so that redrawCell also repaints what they
     * draw over. A kind-9 unit gets bit 256.
     */
    public static void markTileFlags(int cell) throws Throwable {
        int anchor = resolveTile(cell);
        int[] info = unitTypes[tileTypeAt(cell)];
        int kind = info[3];
        switch (kind) {
            case 1:
                {
                    int station = unitAt(anchor);
                    switch (stations[station][1]) {
                        case 0:
                            {
                                // anchor + 63 is two rows down and one column left.
                                int target = anchor + 32 + 32 - 1;
                                tileData[target] = tileData[target] & 0xffff | 0x10000 | 0x40000;
                                target += 64;
                                tileData[target] = tileData[target] & 0xffff | 0x10000;
                                int target2 = anchor + dirOffsets[anchor / 32 & 1][3];
                                tileData[target2] = tileData[target2] & 0xffff | 0x10000 | 0x20000 | 0x80000;
                                target2 += 64;
                                tileData[target2] = tileData[target2] & 0xffff | 0x10000 | 0x20000 | 0x40000;
                                target2 += 64;
                                tileData[target2] = tileData[target2] & 0xffff | 0x10000 | 0x20000;
                                return;
                            }
                        case 2:
                            {
                                int target = anchor + 32 + 32 - 1;
                                tileData[target] = tileData[target] & 0xffff | 0x10000;
                                target += 2;
                                tileData[target] = tileData[target] & 0xffff | 0x10000 | 0x20000;
                                return;
                            }
                        default:
                            return;
                    }
                }
            case 9:
                tileData[cell] |= 0x100;
                break;
            default:
                break;
        }
    }

    // Joins two adjacent cells by adding the matching direction bits to both shapes.
    public static boolean connectCells(int cell, int other) throws Throwable {
        int[] shapes = new int[2];
        int shapeA = tileData[cell] & 0xff;
        int shapeB = tileData[other] & 0xff;
        // Shapes from 31 up (not track) count as shape 31.
        shapes[0] = 31;
        if (shapeA < 31) {
            shapes[0] = shapeA;
        }
        shapes[1] = 31;
        if (shapeB < 31) {
            shapes[1] = shapeB;
        }
        int[] masks = new int[2];
        masks[0] = config[2][shapes[0]];
        masks[1] = config[2][shapes[1]];
        int[] directions = new int[2];
        int row = cell / 32;
        // Same 3 by 5 window as directionTo, so the cells must be adjacent.
        int slot = (other / 32 - row + 2) * 3 + (other % 32 - cell % 32) + 1;
        directions[0] = directionTable[row & 1][slot];
        directions[1] = (directions[0] + 4) % 8;
        int[] cellPair = {cell, other};
        for (int k = 0; k < 2; k++) {
            // A track shape from 8 up takes the link in both directions. A shape below 8, or a
            // non-track cell, gains only the link pointing at the other cell.
            if (shapes[k] != 31 && shapes[k] >= 8) {
                masks[k] |= 1 << directions[0] | 1 << directions[1];
            } else {
                masks[k] |= 1 << directions[k];
            }
            int shape = shapeForLinks(masks[k]);
            // A cell whose new links match no shape is left as it was.
            if (shape >= 0) {
                tileData[cellPair[k]] = tileData[cellPair[k]] & ~0xff | shape;
            }
        }
        return true;
    }

    /**
     * Finds the track shape 0 to 30 whose link mask equals links, or returns -1; the highest match
     * wins.
     */
    public static int shapeForLinks(int links) throws Throwable {
        for (int k = 30; k >= 0; k--) {
            if (config[2][k] == links) {
                return k;
            }
        }
        return -1;
    }

    // Builds the next step of the pending path; returns true once nothing is left to build.
    public static boolean advancePath() throws Throwable {
        // markers[0] is the cell count and markers[1] the current index. Each call joins one
        // adjacent pair.
        if (markers[0] <= 0) {
            return true;
        }
        int cell = pathTiles[markers[1]];
        if (markers[1] % 1 == 0) {
            // Each step needs one unit drawn from buildings near the cell. Without it, the step
            // waits.
            int[] nearby = selectUnits(cell, null, 1);
            if (nearby == null) {
                // A failed step is retried on the next call, with 10 stored in markers[7].
                markers[7] = 10;
                return false;
            }
            // After a built step, the next one comes 50 clock units later.
            markers[7] = 50;
            selectUnits(cell, nearby, 1);
        }
        tileData[pathTiles[markers[1]]] &= ~0x2000;
        // The last pair also clears the final cell's unbuilt mark.
        if (markers[1] >= markers[0] - 2) {
            tileData[pathTiles[markers[1] + 1]] &= ~0x2000;
        }
        connectCells(pathTiles[markers[1]], pathTiles[markers[1] + 1]);
        redrawCell(pathTiles[markers[1]]);
        redrawCell(pathTiles[markers[1] + 1]);
        if (markers[1] >= markers[0] - 2) {
            // The finished line regroups the start station, and the path state is cleared.
            rebuildStationGroup(markers[5], true);
            markers[0] = 0;
            markers[1] = 0;
            markers[5] = -1;
            markers[6] = -1;
            return true;
        }
        markers[1]++;
        return false;
    }

    /**
     * Draws the window for activeWindow: a white box with one line per entry of labelSpecs, each a
     * label string followed by a value formatted by the entry's type.
     */
    public static void drawWindow() throws Throwable {
        String str;
        String text;
        int y;
        int iStrXPos;
        int iRightAlignCount;
        int iNumOfLines;
        int valueIndex;
        int value;
        int detailRowIndex;
        int w_label;
        int w_text;
        int dy = textSize;    // Line height.
        int h;
        int w;
        int[][] entries;
        int[] detailRow;

        if (activeWindow<0)
            return;
        entries = labelSpecs[activeWindow];
        if(entries.length<=0)
            return;

        iNumOfLines = 0;
        for(int i0 = 0; i0 < entries.length; i0++)
        {
            iNumOfLines++;
            // A type-15 entry counts as one line less. It moves drawing back two lines, so the
            // next two entries are drawn right-aligned over earlier lines.
            if((entries[i0][3]&0xff) ==15)
                iNumOfLines -= 2;
        }

        w = screenWidth-2;
        h = dy * iNumOfLines + 4 - 1;

        // General box
        graphics.setColor(255, 255, 255);
        graphics.fillRect(2, 2, w-2, h-2);
        graphics.setColor(0);
        graphics.drawRect(1, 1, w-1, h-1);

        // Line separators
        graphics.setColor(192, 192, 192);
        y = 20;
        graphics.drawRect(4, y - 1, w - 8, 1);
        for(int i1 = 1; i1 < iNumOfLines; i1++)
        {
            y += dy;
            graphics.drawLine(4, y, w - 4, y);
        }

        y = 3 + textOffset;
        graphics.setColor(0);
        iRightAlignCount = 0;

        graphics.setColor(0,0,0);
        for(int i2 = 0; i2 < entries.length; i2++)
        {
            detailRow = null;
            w_label = 0;

            // Entry layout: [0] label string, [1] detail table, [2] value or detail index, [3] type and flags.
            if (entries[i2][0]>=0) w_label = strings[entries[i2][0]].length()*12 + 12;

            if(entries[i2][1]>=0)
            {
                detailRowIndex = entries[i2][1];
                detailRow = detailRows[detailRowIndex];
                valueIndex = entries[i2][2];
                value = detailRow[valueIndex];
            }
            else
            {
                valueIndex = 0;
                value = entries[i2][2];
            }
            // Bit 0x1000 moves the text 4 pixels left.
            iStrXPos = (entries[i2][3] & 0x1000)!=0 ? -4 : 0;

            w_text = w-10;
            if (entries[i2][0]>=0)
            {
                // Bits 0x100 and 0x200 add prefix strings, and 0x400 and 0x800 add suffixes.
                // w_text shrinks to leave room for each.
                if((entries[i2][3] & 0x100)!=0) w_text -= 12;
                if((entries[i2][3] & 0x200)!=0) w_text -= 6;
                w_text -= strings[entries[i2][0]].length() * 12;
            }

            if ((entries[i2][3] & 0x400)!=0) w_text -= 18;
            if ((entries[i2][3] & 0x800)!=0) w_text -= 18;

            str = "";
            text = "";
            switch(entries[i2][3]&0xff)
            {
            case 0:
                text = String.valueOf(value);
                break;

            case 5:
                text = strings[82 + value];
                break;

            case 4:
                text = strings[78 + value];
                break;

            case 16:
                // Entries dropped in initGame are null, so value must name a kept entry.
                text = (new StringBuffer()).append(trainTypeNames[value][0]).append(strings[288]).append(trainTypeNames[value][1]).toString();
                break;

            case 2:
                text = strings[value];
                break;

            case 9:
                text = drawMoney(0,0,w_text, 18,value,0);
                break;

            case 3:
                text = strings[129 + unitTypes[0xff & tileData[value]][5]];
                break;

            case 10:
                text = drawMoney(0,0,84,18,0L,value);
                break;

            case 12:
                // Type 12 values are in millions. Example: 350 becomes 350000000, split into low
                // 50000000 and high 3.
                value *= 1000000;
                text = drawMoney(0,0,84,18,value % 100000000, value / 100000000);
                break;

            case 11:
                if(value == 0) str = strings[290];
                if(value > 0) str = strings[291];
                text = (new StringBuffer()).append(str).append(String.valueOf(value)).append(strings[289]).toString();
                break;

            case 7:
                value *= 2;
                text = (new StringBuffer()).append(value).append(strings[276]).toString();
                break;

            case 13:
                // Value in hours: year, month and day of a 360-day calendar.
                value /= 24;
                int datePart = value / 360 + 1;
                str = strings[287];
                text = ((new StringBuffer()).append("").append(datePart).append(str).toString());
                datePart = value / 30 % 12 + 1;
                str = strings[286];
                text = ((new StringBuffer()).append(text).append(datePart).append(str).toString());
                datePart = value % 30 + 1;
                str = strings[285];
                text = ((new StringBuffer()).append(text).append(datePart).append(str).toString());
                break;

            case 15:
                // Step back two lines; this and the next entry are drawn right-aligned.
                iRightAlignCount= 2;
                y -= dy*2;
                break;

            case 1:
                text = drawMoney(0,0,w-10-8-w_label,18, value, detailRow[valueIndex+1] );
                break;

            case 6:
                text = drawMoney(0,0,w_text,50,value, 0);
                break;

            case 17:
                // Type 17 shows a tenth of the value.
                long amount = value * 100L / 1000L;
                text = drawMoney(0,0,w_text,82,amount % 100000000L, (int)(amount / 100000000L) );
                break;

            case 19:
                text = (new StringBuffer()).append(value).append(strings[301]).toString();
                if(value == 0) text = strings[302];
                if(value == -1) text = "";
                break;

            case 18:
                // Type 18 shows the balance times the matching rate, over 100.
                long balance = stats[20] * 100000000L;
                long interest = balance<0L ? (balance*stats[22]/100L) : (balance*stats[21]/100L);
                text = drawMoney(0,0,w-60,18,interest % 100000000L, (int) (interest / 100000000L));
                break;

            default:
                break;
            }

            if(entries[i2][0]>=0)
            {
                if((entries[i2][3] & 0x100)!=0) text = (new StringBuffer()).append(strings[292]).append(text).toString();
                if((entries[i2][3] & 0x200)!=0) text = (new StringBuffer()).append(strings[293]).append(text).toString();
                text = (new StringBuffer()).append(strings[entries[i2][0]]).append(text).toString();
            }

            if((entries[i2][3] & 0x400)!=0) text = (new StringBuffer()).append(text).append(strings[294]).toString();
            if((entries[i2][3] & 0x800)!=0) text = (new StringBuffer()).append(text).append(strings[295]).toString();

            // Right-aligned entries are measured with the medium system font.
            if(iRightAlignCount<=0) iStrXPos += 8; else
            {
                iStrXPos = w-Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth(text)-8;
                iRightAlignCount--;
            }
            System.out.println((new StringBuffer()).append("Window strDat = ").append(text).append(" iStrXPos = ").append(iStrXPos).append(" dy = ").append(y).toString());
            graphics.drawString(text, iStrXPos, y, Graphics.TOP | Graphics.LEFT);
            y += dy;
        }
    }

    /**
     * Draws a bar chart of the last six months from financeHistory. Type 1 is population in one
     * series, and type 2 is gains and losses side by side. The current month's figures are printed
     * beneath.
     */
    public static void drawGraph() throws Throwable {
        int numSeries = 0;
        int series[] = new int[2];
        System.out.println((new StringBuffer()).append("DrawGraph m_iGraph_Type = ").append(flags[9]).toString());
        if(flags[9] == 0)
            return;
        int w = screenWidth-2*10;
        int axis_w = w-40;
        int axis_x = 10+(w-axis_w)/2;
        int axis_y = 10+textOffset+4;
        int axis_h = 72-axis_y-8;
        graphics.setColor(255, 255, 255);
        graphics.fillRect(11, 11, w-1, 99);
        graphics.setColor(0);
        graphics.drawRect(10, 10, w, 100);
        graphics.setColor(0, 0, 0);
        graphics.drawLine(axis_x, axis_y, axis_x, axis_y+axis_h);
        graphics.drawLine(axis_x, axis_y+axis_h, axis_x+axis_w, axis_y+axis_h);
        graphics.drawLine(10, 70, 10+w, 70);
        graphics.drawString(strings[286], axis_x+axis_w+3, 54+textOffset-2, Graphics.TOP | Graphics.LEFT);
        switch(flags[9])
        {
        case 1:
            // One series: entry 2 of the monthly finance data.
            numSeries = 1;
            series[0] = 2;
            graphics.drawString(strings[27], 13, 72+textOffset, Graphics.TOP | Graphics.LEFT);
            drawMoney(10+w-4, 72+textOffset, w-40, 43, financeHistory[currentMonth][2] % 100000000L, (int) (financeHistory[currentMonth][2] / 100000000L));
            graphics.setColor(0, 0, 255);
            break;

        case 2:
            // Two series: entries 0 (blue) and 1 (red).
            numSeries = 2;
            series[0] = 0;
            series[1] = 1;
            graphics.setColor(255, 0, 0);
            graphics.drawString(strings[33], 13, 72+textOffset+18, Graphics.TOP | Graphics.LEFT);
            drawMoney(10+w-4, 72+textOffset+18, w-40, 11, financeHistory[currentMonth][1] % 100000000L, (int) (financeHistory[currentMonth][1] / 100000000L));
            graphics.setColor(0, 0, 255);
            graphics.drawString(strings[32], 13, 72+textOffset, Graphics.TOP | Graphics.LEFT);
            drawMoney(10+w-4, 72+textOffset, w-40, 11, financeHistory[currentMonth][0] % 100000000L, (int) (financeHistory[currentMonth][0] / 100000000L));
            break;

        default:
            break;
        }

        // Last six months, wrapping around the twelve-month table.
        int months[] = new int[6];
        // Bars are scaled to the largest value shown, and a zero maximum draws no bars.
        long maxValue = financeHistory[0][series[0]];
        for(int j5 = 5; j5 >= 0; j5--)
        {
            months[j5] = currentMonth-j5;
            // The index wraps around the twelve-month table. For example, with currentMonth 2 and
            // offset 5, the index is 9.
            if(months[j5]<0) months[j5] = 12+months[j5];
            for(int l8 = numSeries-1; l8 >= 0; l8--)
                maxValue = Math.max(maxValue, financeHistory[months[j5]][series[l8]]);
        }

        if(maxValue != 0L)
        {
            int axisBottom = axis_y+axis_h;
            switch(flags[9])
            {
            case 1:
                for(int i6 = 5; i6 >= 0; i6--)
                {
                    // The oldest month is on the left. Example: months[5], five months ago, goes
                    // to slot 0.
                    int barTop = axisBottom-(int)(financeHistory[months[i6]][series[0]]*axis_h/maxValue);
                    if(barTop>axisBottom) barTop = axisBottom;
                    graphics.fillRect(axis_x+(6-i6-1)*axis_w/6+3, barTop, 5, axisBottom-barTop);
                }
                break;

            case 2:
                for(int k7 = 5; k7 >= 0; k7--)
                {
                    int slotX = axis_x+(6-k7-1)*axis_w/6;
                    int redTop = axisBottom-(int)(financeHistory[months[k7]][series[1]]*axis_h/maxValue);
                    graphics.setColor(255, 0, 0);
                    graphics.fillRect(slotX+3, redTop, 5, axisBottom-redTop);
                    int blueTop = axisBottom-(int)(financeHistory[months[k7]][series[0]]*axis_h/maxValue);
                    graphics.setColor(0, 0, 255);
                    graphics.fillRect(slotX+5, blueTop, 5, axisBottom-blueTop);
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * Writes the game to record 1 of store "SAVE" in the fixed order that loadGame reads back.
     * Fields not written here are not restored on load.
     */
    public static void saveGame() throws Throwable{
        DataOutputStream dos;

        // Retried until the write is not interrupted.
        while( true ){
            dos = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(10*1024);

            try{
                dos = new DataOutputStream( baos );

                // The first 2048 cells are written as 16-bit values from the last one down;
                // loadGame reads them back in the same order.
                for( int i = 2047; i >= 0; --i )
                    dos.writeShort(tileData[i]);

                // Only station fields 0 to 12 are written.
                for( int i = 15; i >= 0; --i ){
                    for( int j = 12; j >= 0; --j){
                        dos.writeInt(stations[i][j]);
                    }
                }

                // For each train: fields 0 to 8, then tiles, directions, progress and loads.
                for( int i = 19; i >= 0; --i ){
                    for( int j = 8; j >= 0; --j)
                        dos.writeInt(trains[i][j]);

                    for( int j = 4; j >= 0; --j)
                        dos.writeShort(trainTiles[i][j]);

                    for( int j = 2; j >= 0; --j)
                        dos.writeByte(trainDirections[i][j]);

                    dos.writeShort(trainProgress[i]);

                    for( int j = 15; j >= 0; --j){
                        dos.writeShort(trainLoads[i][j][0]);
                        dos.writeShort(trainLoads[i][j][1]);
                    }
                }

                for( int i = 24; i >= 0; --i )
                    dos.writeInt(stats[i]);

                for( int i = 3; i >= 0; --i )
                    dos.writeInt(corpStats[i]);

                for( int i = 19; i >= 0; --i ){
                    for( int j = 2; j >= 0; --j)
                        dos.writeShort(constructions[i][j]);
                }

                for( int i = 7; i >= 0; --i )
                    dos.writeShort(markers[i]);

                for( int i = 63; i >= 0; --i )
                    dos.writeShort(pathTiles[i]);

                for( int i = 11; i >= 0; --i ){
                    for( int j = 3; j >= 0; --j)
                        dos.writeLong(financeHistory[i][j]);
                }

                // A fixed marker int and a word with flags[26] in its top 16 bits. loadGame reads
                // and discards both.
                dos.writeInt(0xdeadbeaf);
                dos.writeInt((flags[26] & 0xffff)<<16);
                // Rows are stored less 64.
                dos.writeInt(flags[28]-64);                                 // Map Y.

                // The remaining 960 cells, in ascending order. The whole record is 9924 bytes.
                for( int i = 2048; i < 3008; i++ ) {
                    dos.writeShort(tileData[ i ]);
                }

                RecordStore rs = RecordStore.openRecordStore("SAVE", true);
                // The first save adds the record; later saves overwrite it.
                if( rs.getNumRecords() < 1 ){
                    rs.addRecord( baos.toByteArray(), 0, baos.toByteArray().length);
                }
                else rs.setRecord( 1, baos.toByteArray(), 0, baos.toByteArray().length);

                rs.closeRecordStore();
                return;
            }
            catch( InterruptedIOException iioe){
                System.out.println( (new StringBuffer()).append("Save exception = ").append(iioe).toString());
            }
            finally{
                if( dos != null)
                    dos.close();
            }
        }
    }

    /**
     * Reads a game in saveGame's order from the given stream, or else from the save record, or
     * from the bundled "/s.0" when nothing has been saved.
     */
    public void loadGame(DataInputStream dis) throws Throwable{
        boolean streamGiven = false;
        int dummyVal = 0;
        int dummyInt = 0;

        if( dis != null )  // Stream given by the caller.
            streamGiven = true;

        RecordStore rs = RecordStore.openRecordStore("SAVE", true);
        if( rs.getNumRecords() < 1 && dis == null ){
            // Nothing saved yet: start from the bundled data.
            dis = new DataInputStream( getClass().getResourceAsStream( "/s.0" ) );
        }
        else if( dis == null ){
            dis = new DataInputStream( new ByteArrayInputStream(rs.getRecord(1)));
        }
        rs.closeRecordStore();

        for( int i = 2047; i >= 0; --i ){
            tileData[i] = dis.readUnsignedShort();
            // A low byte of 233 or more would index past unitTypes (233 rows) wherever a
            // tile's low byte is used as a unit type. Such tiles are replaced with 32.
            if( (tileData[i]&0xff) >= unitTypes.length)
                tileData[i] = 32;
        }

        for( int i = 15; i >= 0; --i){
            for(int j = 12; j >= 0; --j)
                stations[i][j] = dis.readInt();
        }

        for( int i = 19; i >= 0; --i ){
            for( int j = 8; j >= 0; --j)
                trains[i][j] = dis.readInt();
            for( int j = 4; j >= 0; --j){
                // trainTiles are read signed, so the -1 of an unused car survives.
                trainTiles[i][j] = dis.readShort();
                trainTilesAtLoad[i][j] = trainTiles[i][j];
            }

            for( int j = 2; j >= 0; --j)
                trainDirections[i][j] = dis.readByte();

            trainProgress[i] = dis.readShort();

            for( int j = 15; j >= 0; --j){
                // Loads, constructions, markers and path cells are read unsigned.
                trainLoads[i][j][0] = dis.readUnsignedShort();
                trainLoads[i][j][1] = dis.readUnsignedShort();
            }
        }

        for( int i = 24; i >= 0; --i ){
            // With a given stream, entries 2 and 3 keep their current values.
            if( streamGiven && ( ( i == 2) || ( i== 3) ) ){
                dummyInt = dis.readInt();
            } else {
                stats[i] = dis.readInt();
            }
        }

        for( int i = 3; i >= 0; --i)
            corpStats[i] = dis.readInt();

        for( int i = 19; i >= 0; --i ){
            for( int j = 2; j >= 0; --j )
                constructions[i][j] = dis.readUnsignedShort();
        }

        for( int i = 7; i >= 0; --i )
            markers[i] = dis.readUnsignedShort();
        // The catch-up remainder is not saved and restarts at 0.
        markers[8] = 0;

        for( int i = 63; i >= 0; --i )
            pathTiles[i] = dis.readUnsignedShort();

        for( int i = 11; i >= 0; --i ){
            for( int j = 3; j >= 0; --j)
                financeHistory[i][j] = dis.readLong();
        }

        dummyVal = dis.readInt();
        dummyVal = dis.readInt();

        flags[28] = 64+dis.readInt();

        for( int i = 2048; i < 3008; i++ ) {
            // These cells are read signed, unlike the first 2048.
            tileData[ i ] = dis.readShort();
            if( (tileData[i]&0xff) >= unitTypes.length)
                tileData[i] = 32;
        }

        dis.close();
        System.out.println( (new StringBuffer()).append("In load m_iaCorporate_ManageData[CORP_DATAIDX_CAPITAL] = ").append(corpStats[2]).toString()); // CORP_DATAIDX_CAPITAL:2
        System.out.println( (new StringBuffer()).append("In load m_iaCorporate_ManageData[CORP_DATAIDX_CAPITAL_HUNDRED_MILLION] = ").append(corpStats[3]).toString()); // CORP_DATAIDX_CAPITAL_HUNDRED_MILLION:3
    }

    /**
     * Rebuilds the state derived from the map after loading: the cursor at (5, 5), the offered
     * train types (type 70, for example, depends on bit 6 of stats[9]), the slot lists, overlap
     * marks, station groups and stats, the month and the clock.
     */
    public static void initGame() throws Throwable{
        cursorCol = 5;
        cursorRow = 5;
        cursor = (cursorRow*32)+cursorCol;
        lastCursorCol = cursorCol;
        lastRow = cursorRow;
        lastTile = cursor;

        // Entries whose bit is not set in the player variables 7..9 are dropped.
        for( int i = 0; i < trainTypeNames.length; i++ )
            if( 0 == (stats[7+i/32 ]&(1<<(i%32))) )
                trainTypeNames[i] = null;

        toggleSlot(activeSlots, -1);
        toggleSlot(loadedUnits, -1);

        int loadedCount = 0;
        int activeCount = 0;

        stats[5] = 0;     // CurOnDutyNum

        for( int i = 32*flags[28]-1; i >= 0; --i ){

            int base = resolveTile(i);     // Anchor tile.
            int iUnitType = tileTypeAt(i);       // From current tile.
            int iUnitClass = unitTypes[iUnitType][3];

            // A kind-4 unit is registered once, by its base, though many cells point to it.
            if( (iUnitClass == 4)&&(-1 == indexOf(activeSlots, activeSlots.length, base)) )
                activeSlots[activeCount++] = base;     // Index tile.

            // Every cell whose base is of kind 3 is listed and adds its level to stats[5].
            if( iUnitClass == 3 ){
                loadedUnits[loadedCount++] = i;
                stats[5] += unitTypes[iUnitType][5];
            }

            markTileFlags(i);

            if(unitTypes[iUnitType][3] == 10 && unitTypes[iUnitType][5] == 1 && i == base){  // Stadium 1x1
                System.out.println((new StringBuffer()).append("m_iGameVariable[ GAMEVARIABLE_OBSTACLE_STADIUM_GRID ] = ").append(flags[ 32 ]).toString());
                flags[ 32 ] = i;
            }
        }
        // Groups are rebuilt from scratch for every live station.
        toggleSlot(groupIndex,-1);
        groupLayouts = new int[16][][];
        for( int i = 0; i < 16; i++){
            if(stations[i][0]>=0){
                rebuildStationGroup(i, false);
                updateStationStats(i);
                stationAreas[i] = tilesInRange(stations[i][2], 6, true);
            }
        }

        // The month comes from ticks at 24 per day and 30 days per month.
        currentMonth = corpStats[3] / 24 / 30 % 12;
        // The status bar's timer restarts with the clock, which a load may set back.
        messageStart = clockUnits = corpStats[3]*100;
    }

    /**
     * Lists the on-map cells of rings 1 to distance around center, 8 * r cells in ring r, leaving
     * out center itself.
     */
    public static int[] getNeighbours( int center, int distance ) throws Throwable{

        // Room for a square of side 2 * distance + 1, which holds every ring.
        int[] neigh = new int[(3+2*(distance-1))*(3+2*(distance-1))];

        int numTiles = 0;
        int x = center%32;
        int y = center/32;

        int iDir = 3;
        // Walk the rings around the center, one ring per distance step.
        for( int r = 1; r < distance+1; r++ ){
            // Each ring starts two rows up, at the cell straight above, and walks r * 2 steps in
            // each of four diagonal directions, starting with direction 3.
            y -= 2;
            for( int dir = 0; dir < 4; dir++){  // Change of direction.
                for( int i=0; i < r*2; i++ ){  // Move a distance.
                    x += directionDeltas[(y&1)][iDir];  // Parity in y decides parity offset.
                    y += config[1][iDir];
                    if( 0<=x && x<32 && 0<=y && y<flags[28] ){
                        neigh[numTiles] = y*32+x;
                        numTiles++;
                    }
                }
                iDir = (iDir+2)%8;   // Change of direction.
            }
        }

        return  copyOf(neigh, numTiles ) ;
    }

    /**
     * Base tile of the object covering tile. A footprint cell (bit 512) holds the column and row
     * offsets back to its base in bits 4-7 and 0-3, each biased by 8, as placeUnit writes them;
     * any other tile is its own base.
     */
    public static int resolveTile(int tile) throws Throwable {
        int value = tileData[tile];
        if ((value & 512) != 0) {
            // Example: bits 4-7 of 7 and bits 0-3 of 6 point one column left and two rows up, to
            // tile - 65.
            return tile + ((value >> 4 & 15) - 8) + ((value & 15) - 8) * 32;
        }
        return tile;
    }

    // Unit type (low 8 bits) of the tile's base.
    public static int tileTypeAt(int tile) throws Throwable {
        return tileData[resolveTile(tile)] & 255;
    }

    // Index in stations of the station whose base is the tile's base, or -1.
    public static int unitAt(int tile) throws Throwable {
        int base = resolveTile(tile);
        for (int i = 15; i >= 0; i--) {
            if (stations[i][0] == base) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Base tile of unitType placed at tile. A station is placed by the middle of its platform, its
     * first footprint cell (fitStationToTrack centres that on the track), so its base lies that
     * cell's offset back, with the odd-row stagger of placeUnit undone; -1 when that is off the
     * map. Anything else has its base on tile (placeUnit and update hand coveredTiles the
     * base of a kind-4 unit).
     */
    public static int baseTileFor(int tile, int unitType) throws Throwable {
        int footprint = unitTypes[unitType][2];
        if (footprint == 0 || unitTypes[unitType][3] != 1) {
            return tile;
        }
        int[] offset = footprintOffsets[footprintRanges[footprint][0]];
        int row = tile / 32 - offset[1];
        int col = tile % 32 - offset[0];
        if ((row & 1) != 0 && (tile / 32 & 1) == 0) {
            col--;
        }
        if (col < 0 || col >= 32 || row < 0 || row >= flags[28]) {
            return -1;
        }
        return row * 32 + col;
    }

    /**
     * Counts the parts of trains on the map (trains[t][8] == 2) that stand on tile: part p of
     * train t, p below the train's length (trainSpecs[..][6]), counts on trainTiles[t][p], the
     * tile it is heading onto, as gameLoop reads it back and trainDirections[t][p] is its heading. With
     * mode bit 256 any tile of the same base counts. The first out.length finds go to out as
     * {train, part}.
     */
    public static int collectTrainParts(int tile, int[][] out, int mode) throws Throwable {
        int count = 0;
        for (int train = 0; train < 20; train++) {
            if (trains[train][8] != 2) {
                continue;
            }
            for (int part = 0; part < trainSpecs[trains[train][7]][6]; part++) {
                int pos = trainTiles[train][part];
                if (pos == tile || (mode & 256) != 0 && pos >= 0 && resolveTile(pos) == resolveTile(tile)) {
                    if (out != null && count < out.length) {
                        out[count][0] = train;
                        out[count][1] = part;
                    }
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Whether tile is held by track still being built: while markers[0] > 0, pathTiles holds the
     * path and advancePath has built it up to markers[1]. With mode bit 1 the stations at the
     * path's ends (markers[5] and markers[6]) are held as well.
     */
    public static boolean isHeldByPath(int tile, int mode) throws Throwable {
        if (markers[0] <= 0) {
            return false;
        }
        for (int k = markers[0] - 1; k >= markers[1]; k--) {
            if (pathTiles[k] == tile) {
                return true;
            }
        }
        int station = unitAt(tile);
        return (mode & 1) != 0 && station >= 0 && (station == markers[5] || station == markers[6]);
    }

    /**
     * Whether track leaves this station at its end in direction dir (8 is the facing slot[1], 9 its
     * reverse): the tile past that end (two steps from the middle slot[2], one for a station with
     * bit 0 of slot[7]) is track linked back towards the station. An end facing off the map
     * counts as taken when edgeTaken is set, and as free otherwise.
     */
    public static boolean canStep(int station, int dir, boolean edgeTaken) throws Throwable {
        int[] slot = stations[station];
        if (dir >= 8) {
            dir = slot[1] + (dir - 8) * 4 & 7;
        }
        int next = slot[2] + config[6][dir];
        if ((slot[7] & 1) != 0) {
            next = slot[2] + dirOffsets[slot[2] / 32 & 1][dir];
        }
        if (next < 0 || next >= 32 * flags[28] || Math.abs(next % 32 - slot[2] % 32) > 3) {
            return edgeTaken;
        }
        int type = tileTypeAt(next);
        return unitTypes[type][3] == 2 && (config[2][type] & 1 << (dir + 4 & 7)) != 0;
    }

    /**
     * Follows the track from tile, entered heading dir, to the next station and returns {station,
     * heading it is entered in, track tiles walked}, or null when the track ends first. A tile's
     * links are config[2] of its shape; the way on is straight ahead, else a 45 degree bend.
     * Mode bit 4 asks instead whether a train stands on that stretch: {-1, heading, tiles} at the
     * first tile one does, else null. Mode bit 2 takes the walked links out of the track, so the
     * stretch left by a removed station goes with it.
     */
    public static int[] findRoute(int tile, int dir, int mode) throws Throwable {
        for (int count = 0; count < 64 * flags[28]; count++) {
            int type = tileTypeAt(tile);
            if (unitTypes[type][3] == 1 && unitAt(tile) >= 0) {
                if ((mode & 4) != 0) {
                    return null;
                }
                return new int[] {unitAt(tile), dir, count};
            }
            int links = 0;
            if (unitTypes[type][3] == 2) {
                links = config[2][type];
            }
            if ((links & 1 << (dir + 4 & 7)) == 0) {
                return null;
            }
            if ((mode & 4) != 0 && collectTrainParts(tile, null, 0) > 0) {
                return new int[] {-1, dir, count};
            }
            int next = dir;
            if ((links & 1 << next) == 0) {
                next = dir + 1 & 7;
            }
            if ((links & 1 << next) == 0) {
                next = dir + 7 & 7;
            }
            if ((links & 1 << next) == 0) {
                next = dir + 4 & 7;
            }
            if ((mode & 2) != 0) {
                // A tile left with no links is cleared the way removeUnit clears one.
                int rest = links & ~(1 << (dir + 4 & 7) | 1 << next);
                if (rest != 0 && shapeForLinks(rest) >= 0) {
                    tileData[tile] = tileData[tile] & ~255 | shapeForLinks(rest);
                } else if ((tileData[tile] & 256) != 0) {
                    updateTileEdges(tile);
                } else {
                    tileData[tile] = 32;
                }
            }
            if (next == (dir + 4 & 7)) {
                return null;
            }
            tile += dirOffsets[tile / 32 & 1][next];
            dir = next;
            if (tile < 0 || tile >= 32 * flags[28]) {
                return null;
            }
        }
        return null;
    }

    /**
     * Passengers from station from to station to on one line: the residents around from
     * (stationStats[from][11]) go to the line's places of work ([12]) and its [13] places, each in
     * the share that to holds of the line's total in totals.
     */
    public static int flowBetween(int from, int to, int[] totals) throws Throwable {
        int[] origin = stationStats[from];
        int[] target = stationStats[to];
        // Example: 1000 residents at the origin, a target [12] of 200 out of 1000, and a target
        // [13] of 100 out of 500 give 200 + 200 = 400.
        return (int) ((long) origin[11] * target[12] / totals[1] + (long) origin[11] * target[13] / totals[2]);
    }

	/**
	 * Recomputes the stats of this station. Level (statRow[9]) counts the thresholds in config[12] (times
	 * 10000) reached by field 12, up to 5, capped by config[7]. Radius (statRow[10]) is 3 + level.
	 */
	public static void updateStationStats(int station) throws Throwable {
		int middle = stations[station][2];
		int[] statRow = stationStats[station] = new int[14];
		// Every stat starts at 500 and the level at 1.
		statRow[11] = 500;
		statRow[12] = 500;
		statRow[13] = 500;
		statRow[9] = 1;
		if (0 == (stations[station][7] & 1)) {
			int typeLevel = unitTypes[tileTypeAt(middle)][5];
			int level;
			// Example: with thresholds 1, 3 and 6 and 35000 accumulated, the level is 2.
			for (level = 0; level < 5 && stations[station][12] >= config[12][level] * 10000; level++) {}
			if (level > config[7][typeLevel]) {
				level = config[7][typeLevel];
			}
			statRow[9] = level;
		}
		statRow[10] = 3 + statRow[9];
		int[][] group = groupLayouts[groupIndex[station]];
		// A station with no role in a group of several gets one. If both stations of a pair lack a
		// role, the choice is random.
		if (stations[station][11] == 0 && group.length > 1) {
			int category = 0;
			if (group.length == 2) {
				for (int i3 = 0; i3 < group.length; i3++) {
					if (group[i3][0] != station && stations[group[i3][0]][11] == 0) {
						category = -1;
					}
				}
			}
			int[] totals = new int[3];
			if (category >= 0) {
				// pick the category the other stations of the group serve least
				for (int i3 = group.length - 1; i3 >= 0; i3--) {
					if (station != group[i3][0]) {
						int[] other = stationStats[group[i3][0]];
						totals[0] += other[11];
						totals[1] += other[12];
						totals[2] += other[13];
					}
				}
				int least = Integer.MAX_VALUE;
				for (int i4 = 2; i4 >= 0; i4--) {
					if (least >= totals[i4]) {
						least = totals[i4];
						category = i4;
					}
				}
			} else {
				category = Math.abs(random.nextInt() % 3);
			}
			int role = -1;
			// Category 0 gives role 1, category 1 gives 3 or 5 at random, and category 2 gives 4.
			// A category-7 unit within 6 cells or a category-6 unit within 8 cells overrides it,
			// and category 6 wins.
			if (category == 0) {
				role = 1;
			}
			if (category == 1) {
				role = 3;
				if (Math.abs(random.nextInt() % 2) == 0) {
					role = 5;
				}
			}
			if (category == 2) {
				role = 4;
			}
			int[] within6 = getNeighbours(middle, 6);
			for (int i4 = within6.length - 1; i4 >= 0; i4--) {
				if (7 == unitTypes[tileTypeAt(within6[i4])][6]) {
					role = 7;
				}
			}
			int[] within8 = getNeighbours(middle, 8);
			for (int i4 = within8.length - 1; i4 >= 0; i4--) {
				if (6 == unitTypes[tileTypeAt(within8[i4])][6]) {
					role = 6;
				}
			}
			stations[station][11] = role;
		}
		if (0 == (stations[station][7] & 1)) {
			// A station without bit 0 adds field 14 of every cell within its radius to the stat
			// mapped from that cell's category, plus 500 for the station's own role.
			int[] cells = getNeighbours(middle, statRow[10]);
			for (int i2 = 0; i2 < cells.length; i2++) {
				int[] cellType = unitTypes[tileTypeAt(cells[i2])];
				int cellRole = cellType[6];
				int stat = config[11][cellRole];
				if (stat >= 0) {
					statRow[stat] += cellType[14];
				}
			}
			int role = stations[station][11];
			if (role != 0) {
				statRow[config[11][role]] += 500;
			}
			return;
		}
		int role = stations[station][11];
		// Stations with bit 0 of field 7 set skip the cell scan and only get +10000 on their role's
		// stat.
		statRow[config[11][role]] += 10000;
	}

	/**
	 * Type indices of one building are consecutive by level. The given change must keep level (field
	 * 5) within 0..4. Bits 0x5000 are kept and other high bits cleared.
	 */
	public static boolean upgradeCell(int tile, int change) throws Throwable {
		int type = tileData[tile] & 0xff;
		int level = unitTypes[type][5];
		if (level + change >= 0 && level + change <= 4) {
			// Example: type 40 at level 2 with change 1 becomes type 41.
			tileData[tile] = tileData[tile] & 0x5000 | type + change;
			if (drawMode != 2) {
				redrawTileUnit(tile, type);
			}
			stats[5] += change;
			return true;
		}
		return false;
	}

	/**
	 * Builds the group of linked stations that contains this station and stores it in the first free of
	 * 16 slots. Unless force is true, it does nothing when the station already belongs to a group. If
	 * all 16 slots are taken, the group is not stored.
	 */
	public static void rebuildStationGroup(int station, boolean force) throws Throwable {
		if (!force && groupIndex[station] >= 0) {
			return;
		}
		// A station with a negative field 0 dissolves its group. Every member is unassigned first,
		// so each remaining member is rebuilt from scratch. A member picked up by an earlier
		// rebuild is then skipped.
		if (stations[station][0] < 0) {
			int[][] members = groupLayouts[groupIndex[station]];
			groupLayouts[groupIndex[station]] = null;
			for (int i1 = 0; i1 < members.length; i1++) {
				groupIndex[members[i1][0]] = -1;
			}
			for (int i1 = 0; i1 < members.length; i1++) {
				if (members[i1][0] != station) {
					rebuildStationGroup(members[i1][0], false);
				}
			}
			return;
		}
		int[] slot = stations[station];
		int loopFlag = 0;
		int[] chainLengths = new int[2];
		chainLengths[0] = 1;
		int[][][] chains = new int[2][16][];
		// The forward walk starts along the facing. The backward walk starts along the reverse,
		// which is set when the forward walk ends.
		int dir = slot[1];
		int walk = 0;
		// follow the linked stations forwards, then backwards
		while (walk < 2) {
			int tile = slot[2];
			int current = station;
			while (true) {
				// Cells are row * 32 + column. A normal station steps two rows per move; a station
				// with bit 0 of field 7 set steps one row and uses the odd-row column shift.
				int col = tile % 32 + (directionDeltas[0][dir] + directionDeltas[1][dir]);
				int row = tile / 32 + config[1][dir] * 2;
				if ((stations[current][7] & 1) != 0) {
					col = tile % 32 + directionDeltas[tile / 32 & 1][dir];
					row = tile / 32 + config[1][dir];
				}
				if (0 <= col && col < 32 && 0 <= row && row < flags[28]) {
					// findRoute gives the next station, the heading it was entered in, and the
					// track length between them.
					int[] route = findRoute(row * 32 + col, dir, 0);
					if (route != null) {
						if (route[0] != station) {
							chains[walk][chainLengths[walk]] = route;
							if ((stations[current][7] & 1) != 0) {
								// Stations of the bit-0 kind add 7 to the spacing at each end.
								chains[walk][chainLengths[walk]][2] += 7;
							}
							current = route[0];
							tile = stations[current][2];
							dir = route[1];
							if ((stations[current][7] & 1) != 0) {
								chains[walk][chainLengths[walk]][2] += 7;
							}
							chainLengths[walk]++;
							continue;
						}
						// the chain leads back to the start: it is a loop
						chains[walk][0] = route;
						loopFlag |= 1;
						walk++;
					} else {
						dir = (slot[1] + 4) % 8;
					}
				} else {
					dir = (slot[1] + 4) % 8;
				}
				walk++;
				break;
			}
		}
		// Rows are {station, spacing, unused, direction}: the backward chain reversed, then the
		// start station unless it closed a loop, then the forward chain. Each spacing is the
		// neighbour's field 2 plus 3.
		int[][] layout = new int[chainLengths[0] + chainLengths[1]][4];
		int filled = 0;
		for (int i5 = chainLengths[1] - 1; i5 >= 0; i5--) {
			int spacing = 0;
			if (i5 != chainLengths[1] - 1) {
				spacing = chains[1][i5 + 1][2] + 3;
			}
			layout[filled][0] = chains[1][i5][0];
			layout[filled][1] = spacing;
			layout[filled][3] = (chains[1][i5][1] + 4) % 8;
			filled++;
		}
		int i5 = 0;
		if (chains[0][i5] == null) {
			layout[filled][0] = station;
			layout[filled][3] = slot[1];
			if (chainLengths[1] > 0) {
				layout[filled][1] = chains[1][0][2] + 3;
			}
			filled++;
			i5++;
		}
		for (; i5 < chainLengths[0]; i5++) {
			layout[filled][0] = chains[0][i5][0];
			layout[filled][1] = chains[0][i5][2] + 3;
			layout[filled][3] = chains[0][i5][1];
			filled++;
		}
		// Any old group of a member is dropped before the new one is stored.
		for (int i6 = 0; i6 < layout.length; i6++) {
			int member = layout[i6][0];
			if (groupIndex[member] >= 0) {
				groupLayouts[groupIndex[member]] = null;
			}
		}
		for (int i6 = 0; i6 < 16; i6++) {
			if (groupLayouts[i6] == null) {
				groupLayouts[i6] = layout;
				groupLayouts[i6][0][2] = loopFlag;
				for (int i7 = 0; i7 < layout.length; i7++) {
					int member = layout[i7][0];
					groupIndex[member] = i6;
					// Only the two end stations of an open chain get field 5 set to 2; a loop has no
					// ends.
					if ((0 == i7 || i7 == layout.length - 1) && (loopFlag & 1) == 0) {
						stations[member][5] = 2;
					}
					updateStationStats(member);
				}
				return;
			}
		}
	}

	/**
	 * Money is kept as high * 100000000 + low in stats[3] and stats[2]. Mode 0 only checks, mode
	 * 1 also allows going negative, and any other mode applies only if the result stays
	 * non-negative. Example: high 2, low 50000000, amount 60000000 gives low 10000000, high 3.
	 */
	public static boolean addMoney(long amount, int mode) throws Throwable {
		long total = stats[3] * 100000000L + stats[2] + amount;
		if (mode != 1 && total < 0L) {
			return false;
		}
		if (mode == 0) {
			return true;
		}
		long clamped = Math.max(Math.min(9999999999999L, total), -9999999999999L);
		stats[2] = (int) (clamped % 100000000L);
		stats[3] = (int) (clamped / 100000000L);
		// Gains add to the total in stats[16..17] and losses to stats[18..19], each as a
		// positive amount.
		if (amount > 0L) {
			long sum = Math.max(Math.min(9999999999999L, stats[17] * 100000000L + stats[16] + amount), -9999999999999L);
			stats[16] = (int) (sum % 100000000L);
			stats[17] = (int) (sum / 100000000L);
		} else {
			long sum = Math.max(Math.min(9999999999999L, stats[19] * 100000000L + stats[18] - amount), -9999999999999L);
			stats[18] = (int) (sum % 100000000L);
			stats[19] = (int) (sum / 100000000L);
		}
		statusBarDirty = 1;
		return true;
	}

	/**
	 * Half the build price. Example: field 4 of 3 gives 15000.
	 */
	public static long getSalePrice(int tile) throws Throwable {
		return unitTypes[tileTypeAt(tile)][4] * 10000L / 2L;
	}

	/**
	 * The image is a strip of 60-pixel frames shown through a 60x60 window, so loadingFrame runs
	 * 0..3. progress is the bar fill in pixels, out of 100.
	 */
	public void drawLoadingScreen(int progress) throws Throwable {
		if (loadingFrame > 3) {
			loadingFrame = 0;
		}
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, screenWidth, screenHeight + 18);
		graphics.setClip(60, 15, 60, 60);
		// Shows frame loadingFrame by shifting the strip left 60 pixels per frame inside the
		// window at x 60.
		graphics.drawImage(loadingImage, 60 - loadingFrame * 60, 15, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0, 0, 0);
		graphics.drawString("A\u5217\u8f66\u542f\u52a8\u4e2d", screenWidth / 2 - 40, screenHeight / 2 + 34, Graphics.TOP | Graphics.LEFT);
		int barX = screenWidth / 2 - 50;
		int barY = screenHeight / 2 - 6 + 12;
		graphics.setColor(0, 0, 255);
		// progress is the fill width in pixels, so 100 fills the 100-pixel bar.
		graphics.fillRect(barX + 1, barY + 1, progress, 11);
		graphics.setColor(0, 0, 0);
		graphics.drawRect(barX, barY, 100, 12);
		graphics.drawLine(barX + progress, barY, barX + progress, barY + 12);
	}

	/**
	 * Reads, from the byte offset, a row count and then each row as length plus values, all as
	 * 16-bit signed big-endian.
	 */
	public int[][] readShortTable(int offset) throws Throwable {
		// Each call opens a fresh stream over the pack and skips to offset.
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(dataBuffer));
		stream.skipBytes(offset);
		int[][] table = new int[stream.readShort()][];
		for (int i1 = 0; i1 < table.length; i1++) {
			int[] row = new int[stream.readShort()];
			for (int i2 = 0; i2 < row.length; i2++) {
				row[i2] = stream.readShort();
			}
			table[i1] = row;
		}
		stream.close();
		System.gc();
		return table;
	}

	/**
	 * Fetches the selected map over HTTP and stores it as the saved game. It returns false when no
	 * connection or stream is obtained and throws on other failures.
	 */
	public boolean download() throws Throwable {
		// The request path ends in the map number, under the server named by an application
		// property.
		String url = new StringBuffer().append(midlet.getAppProperty("Map-Server")).append("/app/html/s.").append(mapSelection).toString();
		if (active) {
			loadGame(null);
		}
		System.gc();
		needRedraw = 1;
		System.out.println(new StringBuffer().append("strURL = ").append(url).toString());
		HttpConnection connection = null;
		DataInputStream stream = null;
		connection = (HttpConnection) Connector.open(url);
		connection.setRequestMethod("GET");
		// requests go through the WAP gateway, which forwards to this host
		connection.setRequestProperty("X-Online-Host", "203.0.113.10:80");
		if (connection == null) {
			return false;
		}
		stream = connection.openDataInputStream();
		if (stream == null) {
			return false;
		}
		// A given stream keeps the current money ([2] and [3]) and takes everything else from the
		// server. saveGame then writes the result to the record store.
		loadGame(stream);
		saveGame();
		stream.close();
		System.gc();
		return true;
	}

	// distance between two cells on the staggered grid (odd rows are shifted half a cell)
	public static int hexDistance(int x1, int y1, int x2, int y2) throws Throwable {
		// Example: (5, 4) to (6, 7) gives dx 1 and dy -3, so (3 + 1) / 2 + 1 = 3.
		int dx = x2 - x1;
		if ((y1 & 1) != 0) {
			dx = x1 - x2;
		}
		int dy = y1 - y2;
		int distance = (Math.abs(dy) + 1) / 2 + Math.abs(dx);
		if ((dy & 1) != 0 && dx < 0) {
			return distance - 1;
		}
		return distance;
	}

	// sorts keys between the two indices, moving the optional values along
	public static void quickSort(int[] keys, int[] values, int low, int high) throws Throwable {
		// Hoare partition around the middle key. Ranges with fewer than two entries are left
		// alone, including the empty range where high is low - 1.
		if (low < high) {
			int pivot = keys[(low + high) / 2];
			int left = low - 1;
			int right = high + 1;
			while (true) {
				left++;
				if (keys[left] >= pivot) {
					do {
						right--;
					} while (keys[right] > pivot);
					if (left >= right) {
						quickSort(keys, values, low, left - 1);
						quickSort(keys, values, right + 1, high);
						return;
					}
					int key = keys[left];
					keys[left] = keys[right];
					keys[right] = key;
					if (values != null) {
						int value = values[left];
						values[left] = values[right];
						values[right] = value;
					}
				}
			}
		}
	}

	/**
	 * Appends value after the first count entries unless already present and returns the new count. The
	 * caller must leave room.
	 */
	public static int addUnique(int[] values, int count, int value) throws Throwable {
		for (int i2 = count - 1; i2 >= 0; i2--) {
			if (values[i2] == value) {
				return count;
			}
		}
		values[count] = value;
		return count + 1;
	}

	/**
	 * Index of the last match among the first count entries, or -1.
	 */
	public static int indexOf(int[] values, int count, int value) throws Throwable {
		for (int i2 = count - 1; i2 >= 0; i2--) {
			if (values[i2] == value) {
				return i2;
			}
		}
		return -1;
	}

	public static void setClip(int x, int y, int width, int height) throws Throwable {
		graphics.setClip(x, y, width, height);
	}

	/**
	 * The full frame, including the status bar.
	 */
	public static void resetClip() throws Throwable {
		graphics.setClip(0, 0, screenWidth, screenHeight + 18);
	}

	/**
	 * Clips to the clip bounds by hand only when clipMode and flags[20] are set. An image
	 * fully inside is drawn whole.
	 */
	public static void drawImageClipped(Image image, int x, int y) throws Throwable {
		if (clipMode != 0 && flags[20] != 0) {
			int width = image.getWidth();
			int height = image.getHeight();
			int clipped = 0;
			if (x + width > clipRight) {
				width = clipRight - x;
				if (width <= 0) {
					return;
				}
				clipped = 1;
			}
			if (y + height > clipBottom) {
				height = clipBottom - y;
				if (height <= 0) {
					return;
				}
				clipped = 1;
			}
			int cutLeft = 0;
			int cutTop = 0;
			if (x < clipLeft) {
				cutLeft = clipLeft - x;
				width -= cutLeft;
				if (width <= 0) {
					return;
				}
				clipped = 1;
			}
			if (y < clipTop) {
				cutTop = clipTop - y;
				height -= cutTop;
				if (height <= 0) {
					return;
				}
				clipped = 1;
			}
			if (clipped == 0) {
				graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				drawImageRegion(image, x + cutLeft, y + cutTop, cutLeft, cutTop, width, height);
			}
		} else {
			graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the width by height region at source offset (srcX, srcY) to (x, y). It cuts the region at
	 * screenHeight and restores the previous clip afterwards.
	 */
	public static void drawImageRegion(Image image, int x, int y, int srcX, int srcY, int width, int height) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipHeight = graphics.getClipHeight();
		int clipWidth = graphics.getClipWidth();
		// The height is cut so that nothing is drawn into the status bar.
		if (y + height >= screenHeight) {
			height = screenHeight - y;
			if (height < 0) {
				height = 0;
			}
		}
		graphics.setClip(x, y, width, height);
		graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draws a column width pixels wide, starting at srcX, from an image whose frames sit side by
	 * side. It applies the manual clip the same way drawImageClipped does.
	 */
	public static void drawImageStrip(Image image, int x, int y, int srcX, int width) throws Throwable {
		int height = image.getHeight();
		if (clipMode != 0 && flags[20] != 0) {
			if (x + width > clipRight) {
				width = clipRight - x;
			}
			if (y + height > clipBottom) {
				height = clipBottom - y;
			}
			int cutLeft = 0;
			int cutTop = 0;
			if (x < clipLeft) {
				cutLeft = clipLeft - x;
				width -= cutLeft;
			}
			if (y < clipTop) {
				cutTop = clipTop - y;
				height -= cutTop;
			}
			if (width <= 0 || height <= 0) {
				return;
			}
			drawImageRegion(image, x + cutLeft, y + cutTop, srcX + cutLeft, cutTop, width, height);
		} else {
			drawImageRegion(image, x, y, srcX, 0, width, height);
		}
	}

	// -1 clears all slots, -2 counts free slots, any other value is removed if present or else put in a free slot
	public static int toggleSlot(int[] slots, int value) throws Throwable {
		if (value == -1) {
			for (int i1 = slots.length - 1; i1 >= 0; i1--) {
				slots[i1] = -1;
			}
			return 0;
		}
		if (value == -2) {
			int free = 0;
			for (int i2 = slots.length - 1; i2 >= 0; i2--) {
				if (slots[i2] == -1) {
					free++;
				}
			}
			return free;
		}
		for (int i1 = slots.length - 1; i1 >= 0; i1--) {
			if (slots[i1] == value) {
				slots[i1] = -1;
				return 0;
			}
		}
		for (int i1 = slots.length - 1; i1 >= 0; i1--) {
			if (slots[i1] == -1) {
				slots[i1] = value;
				return 0;
			}
		}
		// A new value with no free slot is dropped.
		return 0;
	}

	/**
	 * Copies the first length entries into a new array.
	 */
	public static int[] copyOf(int[] source, int length) throws Throwable {
		int[] copy = new int[length];
		for (int i1 = length - 1; i1 >= 0; i1--) {
			copy[i1] = source[i1];
		}
		return copy;
	}

	// draws an amount right to left with a unit text every four digits and returns the text
	public static String drawMoney(int x, int y, int maxWidth, int style, long low, int high) throws Throwable {
		// Example: low 1234567, high 0 is divided by 10 to 123456 and becomes "12", strings[274],
		// "3456", strings[281], 80 pixels wide at digit width 8.
		long amount = (low + high * 100000000L) / 10L;
		int negative = 0;
		if (amount < 0L) {
			negative = 1;
			amount = -amount;
		}
		String digits = String.valueOf(amount);
		int digitWidth = 8;
		// Style bits: 1 makes x the right edge, 2 drops low groups to fit maxWidth, 8 uses narrow
		// digits, 0x10 builds the text without drawing it, and 0x20 and 0x40 change the last unit.
		if ((style & 8) != 0) {
			digitWidth = 7;
		}
		int unitWidth = digitWidth + 8;
		int length = digits.length();
		int width = length * digitWidth + (length - 1) / 4 * unitWidth + unitWidth;
		if (negative != 0) {
			width += unitWidth;
		}
		int droppedGroups = 0;
		if ((style & 2) != 0) {
			// Up to four low groups can be dropped. Example: 80 pixels into 50 with bit 2 drops
			// one group of 32, leaving 48.
			for (int i10 = 3; i10 >= 0 && width > maxWidth; i10--) {
				width -= digitWidth * 4;
				if (droppedGroups > 0) {
					width -= unitWidth;
				}
				droppedGroups++;
			}
		}
		// The final width is left in flags[24].
		flags[24] = width;
		int[] units = {281, 274, 273, 272};
		if ((style & 0x20) != 0) {
			units[0] = 275;
		}
		if ((style & 0x40) != 0) {
			units[0] = 280;
		}
		if ((style & 1) == 0) {
			x += width;
		}
		int textX = x - unitWidth;
		String text = strings[units[0]];
		if ((style & 0x10) == 0) {
			graphics.drawString(strings[units[0]], textX, y, Graphics.TOP | Graphics.LEFT);
		}
		// Digits are drawn right to left, with a unit string before every fourth digit.
		for (int i11 = droppedGroups * 4; i11 < length; i11++) {
			if ((i11 & 3) == 0 && i11 > 0) {
				int unit = units[i11 >> 2];
				textX -= unitWidth;
				if ((style & 0x10) == 0) {
					graphics.drawString(strings[unit], textX, y, Graphics.TOP | Graphics.LEFT);
				}
				text = new StringBuffer().append(strings[unit]).append(text).toString();
			}
			textX -= digitWidth;
			if ((style & 0x10) == 0) {
				graphics.drawString(String.valueOf(digits.charAt(length - i11 - 1)), textX, y, Graphics.TOP | Graphics.LEFT);
			}
			text = new StringBuffer().append(digits.charAt(length - i11 - 1)).append(text).toString();
		}
		if (negative != 0) {
			int signX = textX - digitWidth;
			if ((style & 0x10) == 0) {
				graphics.drawString(strings[279], signX, y, Graphics.TOP | Graphics.LEFT);
			}
			text = new StringBuffer().append(strings[279]).append(text).toString();
		}
		return text;
	}

	/**
	 * Example: cell 70 is row 2, column 6, and maps to (96, 12) with the view at 0, 0 and offsets
	 * 0 and 4.
	 */
	public static int[] cellToScreen(int cell) throws Throwable {
		int[] point = new int[2];
		int row = cell / 32;
		point[0] = offsetX + (cell % 32 - viewCol) * 16;
		if ((row & 1) != 0) {
			point[0] += 8;
		}
		point[1] = offsetY + (row - viewRow) * 4;
		return point;
	}

	/**
	 * Shows message in a box for 1.5 seconds with keys ignored, then returns 0. The map is
	 * repainted on the next gameLoop pass because drawMessageBox sets needRedraw.
	 */
	public int showMessage(String message, int i) {
		inputEnabled = false;
		try {
			drawMessageBox(message);
			repaintNow();
			try {
				Thread.sleep(1500L);
			} catch (Exception e) {}
		} catch (Throwable e) {}
		inputEnabled = true;
		return 0;
	}

	/**
	 * Draws a 120 by 20 box centred on the screen, with the text centred at x 88 of the 176-pixel
	 * layout. needRedraw makes the next pass repaint the map over it.
	 */
	public static void drawMessageBox(String message) throws Throwable {
		int x = (screenWidth - 120) / 2;
		int y = (screenHeight - 20) / 2;
		graphics.setColor(255, 255, 255);
		graphics.fillRect(x + 1, y + 1, 119, 19);
		graphics.setColor(0);
		graphics.drawRect(x, y, 120, 20);
		graphics.setColor(0, 0, 0);
		int textX = 88 - font.stringWidth(message) / 2;
		graphics.drawString(message, textX, y + 2 + textOffset, Graphics.TOP | Graphics.LEFT);
		needRedraw = 1;
	}
}
