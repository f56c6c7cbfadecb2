/*
 * Runs one level of a tile-maze game as a byte state machine. The host calls update(dt) each tick
 * and paint(g) each frame; setState does the entry work for each state and records lastState so
 * the pause menus can return to play. Loading (state 16) advances loadStep one step per tick: it
 * fetches packed image data, builds the Sprite sheets, calls loadMap to read /MAPZ into tiles,
 * gates, triggers and the Actor arrays, resets the per-level counters and finally calls
 * prepareScreen, which picks the opening scene. onKeyDown and onKeyUp set bits in the static
 * inputFlags, which update reads and clears. Every tick ends by turning the hero position, or the
 * camera path from startCameraMove and stepCamera, into camX/camY and the tile window that
 * paintMap draws. Most level state is static and shared with Actor, Core and GameCanvas.
 */
package src;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An instance owns the sprite sheets, menu fields and camera position, while the map, timers and
 * flags are static so that Actor and the canvas can read and change them directly.
 */
public final class Game {

    /**
     * Sixteen times Core.scale; the tile maths in this class uses a fixed 16-pixel tile shift
     * instead.
     */
    public static final int CELL_SIZE = Core.scale << 4;
    private static final int VIEW_W = Core.width;
    /**
     * Screen height left above the soft-key bar that GameCanvas.drawBar paints.
     */
    private static final int VIEW_H = Core.height - GameCanvas.barHeight;
    /**
     * Number of whole 6-pixel mini-map cells that fit across the screen, e.g. 29 on a
     * 176-pixel-wide screen.
     */
    private static final int VIEW_TILES_X = VIEW_W / 6;
    /**
     * One extra row so the cells reach the bar even when the height is not a multiple of 6, e.g.
     * 192 / 6 + 1 = 33 rows, 198 pixels.
     */
    private static final int VIEW_TILES_Y = VIEW_H / 6 + 1;
    private static final int VIEW_PX_H = VIEW_TILES_Y * 6;

    private static final int[] COLOR_LEVEL_BORDER = {6973024, 8089172, 8206139, 4803896};

    // Layout of the mini-map screen; one map cell is drawn as a 6x6 pixel square
    private static final int ORIGIN_X = 0;
    private static final int TILES_X = VIEW_TILES_X;
    private static final int TILES_Y = VIEW_TILES_Y;
    private static final int TILES_PX_W = TILES_X * 6;
    private static final int TILES_PX_H = TILES_Y * 6;
    /**
     * Left edge that centres the TILES_PX_W wide mini-map block on the screen.
     */
    private static final int CENTER_X = Core.centerX - (TILES_PX_W >> 1);
    private static final int PANEL_X = 0;
    private static final int PANEL_Y = 0 + VIEW_PX_H;
    private static final int PANEL_W = Core.width;
    private static final int PANEL_H = Core.height - VIEW_PX_H;
    private static final int BUTTON_Y = Core.height - 12 - 6;
    private static final int SCROLL_L_X = CENTER_X - 1;
    private static final int SCROLL_W = TILES_PX_W + 2;
    private static final int SCROLL_H = TILES_PX_H - 1;
    /**
     * Leaves three cell columns for the scroll frame and the side arrows.
     */
    private static final int MAP_VIEW_TILES_X = TILES_X - 2 - 1;
    /**
     * Leaves seven cell rows for the frame, arrows and the colour legend under the map window.
     */
    private static final int MAP_VIEW_TILES_Y = TILES_Y - 1 - 6;
    private static final int MAP_VIEW_PX_W = MAP_VIEW_TILES_X * 6;
    private static final int MAP_VIEW_PX_H = MAP_VIEW_TILES_Y * 6;
    /**
     * Map window starts 9 pixels inside the centred block, past the frame and the left arrow.
     */
    private static final int MAP_VIEW_X = CENTER_X + 6 + 3;
    /**
     * Mini-map size in pixels at 6 pixels per tile, set each time the mini-map opens in
     * setState(5).
     */
    private static int MAP_PX_W = 0;
    private static int MAP_PX_H = 0;
    /**
     * Mini-map scroll offset in pixels, clamped by update state 5 to 0..MAP_PX_W - MAP_VIEW_PX_W.
     */
    private static int camOffX = 0;
    private static int camOffY = 0;

    /**
     * Visible tile columns and rows plus one for a partly shown tile, set in the constructor from
     * the screen size.
     */
    public static short mapCols;
    public static short mapRows;
    /**
     * mapCols and mapRows plus three.
     */
    public static short viewCols;
    public static short viewRows;
    /**
     * While above zero, the four follower actors trail the hero. endWings runs when it reaches
     * zero.
     */
    public static int wingsTimer = 0;
    /**
     * While above zero, the clock does not run down and the HUD timer icon blinks.
     */
    public static int hourglassTimer = 0;
    /**
     * Counts down by dt during play and stops once it reaches or passes zero.
     */
    public static int flashTimer = 0;
    /**
     * While above zero, paintHud draws a hint arrow above the hero; hintCounter counts down to
     * zero, then the hint text blinks.
     */
    public static int hintTimer = 0;
    public static int hintCounter = 0;
    /**
     * Added to the hero's drawn x position in paintMap; bonusCounter is added to the drawn y
     * position.
     */
    public static int bonusTimer = 0;
    public static int bonusCounter = 0;
    /**
     * Milliseconds spent in cutscene mode 1 after the panel is up; the hero is moved to the start
     * tile once it passes 250.
     */
    private static int briefingTicks = 0;

    /**
     * Canvas used for soft keys, the bar and switching to another screen.
     */
    private GameCanvas host;
    /**
     * Input bits: 1 up, 2 down, 4 right, 8 left, 0x10 select, 0x40 a further action. The values 32
     * and 128 replace the whole set; during play 32 opens the mini-map and 128 opens the pause
     * menu.
     */
    public static int inputFlags = 0;
    /**
     * Current screen. subState is the phase inside states 10, 11, 15 and 30, and lastState is
     * where menus return to.
     */
    public static byte state;
    private static byte lastState = 1;
    /**
     * State that the panel transition (state 15) enters once its slide has finished.
     */
    private static byte nextState;
    public static byte subState;

    // Remaining time, 10-bit fixed point
    private static int timeLeft;
    /**
     * Milliseconds left on the lost-level box, set to 9000 on entry and shown as whole seconds.
     */
    private static int interludeTicks;
    /**
     * Holds timeLeft from the previous tick for the low-time vibration test.
     */
    private static int lastTimeLeft;
    /**
     * Blink period of the timer icon while hourglassTimer runs. The icon shows during the lower 350
     * ticks.
     */
    private static int timerBlinkTicks = 700;

    /**
     * One flag per key colour, indexed like keySheets and like tile types 36..39 minus 36.
     */
    public static boolean[] keysHeld;
    /**
     * When set on level 0, the cutscene ends in the exit sequence (state 7) instead of plain play.
     */
    public static boolean allKeysHeld = false;
    private static int triggerCount = 0;
    /**
     * Each entry is y * mapW + x of one trigger tile. The index comes from byte 5 of its file
     * record, so the tour order is set by the file, not by the record order.
     */
    private static int[] triggerPositions;
    /**
     * Set once the exit animation has finished and the exit tiles have been rewritten.
     */
    public static boolean levelDone = false;
    /**
     * Selects the won or lost result box, its size and its text.
     */
    private static boolean levelWon = false;
    /**
     * Set only when this result newly granted an unlock bit; the result box then shows an extra
     * paragraph.
     */
    private boolean showWin = false;
    /**
     * update switches the music to this track whenever sound is on and it differs from the current
     * one; -1 leaves the track alone.
     */
    public static int pendingTrack = 0;

    /**
     * Counted from tile type 32 while the map loads; the bonus is only paid when it is zero.
     */
    public static int coinsLeft;
    private static int totalCoins;
    /**
     * Set to 500 at level start and moved into the score during the tally.
     */
    private static int bonusPoints;

    private int camTargetX;
    private int camTargetY;
    /**
     * Top-left world pixel of the screen, recomputed at the end of every update.
     */
    public int camX;
    public int camY;
    /**
     * Set on entering the mini-map, so the hatched game view under it is painted once and then
     * left on screen.
     */
    private boolean needRedraw = false;
    private boolean heroDead = false;

    /**
     * Set when a panel transition leads into a later cutscene mode; paint then runs one
     * Actor.updateAll(1) before drawing so actor frames are current.
     */
    private static boolean pendingActorUpdate;

    /**
     * Pixel offset of the camera inside its first tile; the tile window runs from firstTileX to
     * lastTileX, exclusive, clipped to the map.
     */
    private static int fineX;
    private static int fineY;
    private static int firstTileX;
    private static int firstTileY;
    private static int lastTileX;
    private static int lastTileY;
    private static int drawStartX;
    private static int drawStartY;
    /**
     * Screen x of the rightmost column drawn, where paintMap starts its right-to-left walk.
     */
    private static int drawEndX;
    /**
     * Copies of the kind-0 records; bytes 0, 1, 2 and 5 are filled and bytes 3 and 4 stay zero.
     */
    public static byte[][] markers;
    /**
     * One row per gate tile, holding [type 44 or 45, x, y].
     */
    private static byte[][] gatePositions;
    public static int mapW;
    public static int mapH;
    /**
     * World size in pixels, mapW and mapH times 16, set in load step 23 and used for camera
     * clamping.
     */
    private static int worldPxW;
    private static int worldPxH;
    /**
     * Level time in seconds after the difficulty adjustment.
     */
    private static int timeLimit;
    /**
     * Indexed [x][y]. The low six bits hold the tile type and bit 0x40 marks a cell as explored on
     * the mini-map; Actor.map refers to the same array.
     */
    public static byte[][] tiles;

    private static int animTick = 0;
    private static int animTick2 = 0;
    private static int animTick3 = 0;
    private static int keyFrame = 0;
    /**
     * Drives the start-tile animation in paintMap.
     */
    public static int checkpointTime = 0;
    private static int iconFrame = 0;
    private static int hintFrame = 0;

    private int menuCount;
    private int menuSel;
    /**
     * Text ids of the current menu lines; the same id decides what selecting the line does.
     */
    private int[] menuItems = new int[8];
    /**
     * Help-screen scroll position, read shifted right by 8 when drawn.
     */
    private int menuScroll = 1;
    /**
     * True when the mini-map was opened from the pause menu, so closing it goes back to that menu
     * instead of to play.
     */
    private static boolean mapFromMenu = false;
    /**
     * Milliseconds until the followers next take the position of the actor ahead of them.
     */
    private static int moveDelay = 50;

    /**
     * Number of level actors copied into Actor.all; the four followers sit at
     * actorCount..actorCount + 3 and the boss follows them.
     */
    public static int actorCount = 0;

    public static int camTileX;
    public static int camTileY;
    /**
     * Current step of the loading state; paint draws the progress bar from it.
     */
    private static byte loadStep = 0;
    /**
     * Tile where the hero starts and respawns, also drawn as the animated start marker.
     */
    public static int startTileX = 0;
    public static int startTileY = 0;
    /**
     * Index of the trigger the camera tour is heading for; it equals triggerCount on the final hop
     * back to the hero.
     */
    private static byte pathIndex = 1;

    /**
     * Set once the start marker's wake-up animation has played to its end, after which the looping
     * one is drawn.
     */
    public static boolean checkpointAwake = false;
    /**
     * Scroll position of the current text in 10-bit fixed point; drawing reads it shifted right by
     * 10.
     */
    private static int textOffset = 0;
    private static int textStep = 0;
    /**
     * Set when the text has been drawn to its end or skipped with 128; scrollText then reports the
     * text as finished.
     */
    private static boolean textDone = false;
    /**
     * Cleared and set again by 32, which pauses and resumes the automatic scroll.
     */
    private static boolean textScrolling = true;

    /**
     * Set after the white flash in cutscene mode 10 and used to move past it.
     */
    private static boolean heroReady = false;
    /**
     * Phase of the scripted cutscene in state 20 (0 to 10); paint uses the same value to pick what
     * to draw.
     */
    public static byte menuMode = 0;

    /**
     * Millisecond counter that the cutscene phases use for their pauses.
     */
    private long modeTimer;

    /**
     * Dialogue panel layout: a 36-pixel portrait at hudLeft or hudRight, with the text beside it.
     */
    private static int hudLeft;
    private static int hudTop;
    private static int hudRight;
    private static int hudBottom;
    private static int textX;
    private static int textX2;
    private static int textW;
    private static int textH;
    /**
     * Text id of the current dialogue line; paintDialogue also chooses the portrait frame from it.
     */
    private static int scriptStep = 0;
    private static boolean showDialogue = false;

    /**
     * Half width and half height of the result box in 10-bit fixed point, grown over 2000 ms in
     * state 13.
     */
    private static int introX = 0;
    private static int introY = 0;
    private static int introTicks = 0;
    private static boolean introDone = false;

    /**
     * Millisecond counter for the transition animations.
     */
    private static int moveTicks = 0;
    private static int moveFrame = 0;

    /**
     * World position, in 10-bit fixed point, of the trap-sheet animation that paintMap draws while
     * isDragging is set.
     */
    private static int dragX = 0;
    private static int dragY = 0;
    private static int dragStep = 0;
    /**
     * Speed of that sprite in fixed-point units per millisecond.
     */
    private static int dragSpeed = Actor.baseSpeed;
    /**
     * Pixel and tile position of the exit tile, type 11, found while loading.
     */
    private static int exitPxX = 0;
    public static int exitX = 0;
    private static int exitPxY = 0;
    public static int exitY = 0;

    private static boolean isDragging = false;
    /**
     * When set, the camera is aimed at camCurX/camCurY instead of at the hero.
     */
    private static boolean followHero = false;
    /**
     * Camera path in 10-bit fixed point, stepped linearly from camFrom to camTo over camDuration
     * milliseconds.
     */
    private static long camFromX;
    private static long camFromY;
    public static long camToX;
    public static long camToY;

    private static long camCurX;
    private static long camCurY;
    private static long camDuration;
    private static long camElapsed;

    /**
     * Bars and panel move by dt * 90 fixed-point units per tick, e.g. 50 ms gives 4500, about 4.4
     * pixels.
     */
    private static int scrollSpeed = 90;
    private static int panelHeight = 0;
    /**
     * Height of the black bars: 10-bit fixed point in the letterbox states, plain pixels during
     * the closing frame of state 15.
     */
    public static int letterboxHeight = 0;
    /**
     * Top of the dialogue panel: fixed point while it slides up or down, plain pixels in the
     * closing-frame phase.
     */
    private static int panelY = 0;
    private static int panelDelta = 0;
    private static int panelStep = 0;
    /**
     * Set when the bars or the panel reach their end, and cleared when a new slide starts.
     */
    private static boolean panelUp = false;
    private static boolean panelDown = false;
    /**
     * On the end screens, set by the accepting key press; the next tick without that key calls
     * resetGame, so the loading text is drawn in between.
     */
    private static boolean showSign = false;

    /**
     * White-flash countdown of cutscene mode 10, starting at 400.
     */
    private int sceneTicks;
    private int sceneStage;

    private Sprite itemSheet;
    /**
     * Four recolourings of one key sheet, one per key colour.
     */
    private Sprite[] keySheets;
    private Sprite tileSheet;
    public Sprite heroSheet;
    private Sprite effectSheet;
    public Sprite heroSheetAlt;
    public Sprite minotaurSheet;
    public Sprite medusaSheet;
    public Sprite trapSheet;
    public Sprite statueSheet;
    private Sprite doorSheet;
    private Sprite briefingImage;
    private Sprite faceSheet;
    private Sprite ariaSheet;

    private static boolean needLoadSplash = false;
    private Image backgroundImage;
    private Image blingImage;
    public static long frameTime = 0L;

    /**
     * Raw image data from Core.loadPacks, indexed like the names array built in load step 1.
     */
    private byte[][] pendingData;

    /**
     * Full-screen size of the won box and its halves, in 10-bit fixed point.
     */
    private static int winBoxW = Core.width << 10;
    private static int winBoxH = Core.height << 10;
    private static int winBoxHalfW = winBoxW >> 1;
    private static int winBoxHalfH = winBoxH >> 1;
    /**
     * Size of the lost box, screen width less 12 by 64 pixels, in fixed point.
     */
    private static int interludeBoxW = Core.width - 12 << 10;
    private static int interludeBoxH = 64 << 10;
    private static int interludeBoxHalfW = interludeBoxW >> 1;
    private static int interludeBoxHalfH = interludeBoxH >> 1;

    private int textLineH = 0;
    private int textTop = 0;
    private int textY = 0;
    private int slideFromX = 0;
    private int slideFromY = 0;
    private int slideWidth = 0;
    private int slideOffset = 0;

    /**
     * Help-text scroll speed; zero while paused.
     */
    private int scrollDir;
    private static int scrollStep = 5;
    /**
     * Far edges used to draw the lower half of the hatch over the dimmed game view.
     */
    private static int hatchRight = Core.width - 1;
    private static int hatchBottom = Core.height - 1;
    private static int hatchOffsetY = Core.height - Core.width;

    /**
     * Reads one level from /MAPZ. It builds tiles, gate positions, markers, trigger positions and
     * the Actor arrays. Any read error is swallowed, so on a short or bad file the level is left
     * half built.
     */
    private void loadMap(int levelIndex) {
        try {
            // Read from the root of the application's resources.
            InputStream in = getClass().getResourceAsStream("/MAPZ");
            DataInputStream dis = new DataInputStream(in);
            // the file starts with a table of level offsets
            dis.skipBytes(levelIndex << 2);
            // The entry is added to the position just after the entry itself, so offsets count
            // from the end of that table slot.
            dis.skipBytes(dis.readInt());
            mapW = dis.readUnsignedByte();
            mapH = dis.readUnsignedByte();
            // Limit in seconds, later turned into fixed point in load step 23.
            timeLimit = dis.readUnsignedShort();
            // Difficulty 0 gives 10% more time and difficulty 2 gives 10% less. Example: 90
            // becomes 99 or 81.
            if( Core.difficulty == 0 ) {
                timeLimit += timeLimit / 10;
            }  else  if( Core.difficulty == 2 ) {
                timeLimit -= timeLimit / 10;
            }
            // One header byte is read and ignored.
            dis.readUnsignedByte();
            // Number of switch links; each link names two gate tiles, hence three scratch bytes
            // per gate and two gates per link.
            int linkCount = dis.readUnsignedByte();
            int itemScratchIdx = 0;
            int gateCount = 0;
            // The hero and the other actors see the same grid through Actor.map.
            Actor.map = tiles = new byte[mapW][mapH];
            byte[] itemScratch = new byte[(linkCount << 1) * 3 + 1];
            coinsLeft = 0;

            // The file stores tiles row by row, one byte each, with extra bytes after some object
            // types.
            for( byte y = 0; y < mapH; y++ ) {
                for( byte x = 0; x < mapW; x++ ) {
                    tiles[x][y] = dis.readByte();
                    byte objType = (byte)(tiles[x][y] & 0x3F);
                    if( objType == 32 ) {
                        coinsLeft++;
                    }
                    // If several tiles have type 11, the last one read becomes the exit.
                    if( objType == 11 ) {
                        exitPxX = x << 4;
                        exitPxY = y << 4;
                        exitX = x;
                        exitY = y;
                    }  else  if( objType == 43 || objType == 40 ) {
                        byte itemVal;
                        if( (itemVal = dis.readByte()) > 0 ) {
                            itemVal--;
                        }
                        if( itemVal > 2 - Core.difficulty ) {
                            tiles[x][y] &= 0xC0;
                        }  else  if( objType == 43 && Core.level == 0 ) {
                            startTileX = x;
                            startTileY = y;
                        }
                    }  else  if( objType == 44 || objType == 45 ) {
                        gateCount++;
                        itemScratch[itemScratchIdx++] = (byte)(dis.readByte() - 1);
                        itemScratch[itemScratchIdx++] = x;
                        itemScratch[itemScratchIdx++] = y;
                    }
                    // Type 13 turns into plain floor on difficulty 0 and into type 5 otherwise,
                    // keeping the top two bits; type 14 turns into floor on difficulties 0 and 1.
                    if( objType == 13 ) {
                        if( Core.difficulty == 0 ) {
                            tiles[x][y] = (byte)(tiles[x][y] & ~0x3F);
                        }  else  {
                            tiles[x][y] = (byte)(tiles[x][y] & ~0x3F | 5);
                        }
                    }  else  if( objType == 14 ) {
                        if( Core.difficulty == 0 || Core.difficulty == 1 ) {
                            tiles[x][y] = (byte)(tiles[x][y] & ~0x3F);
                        }  else  {
                            tiles[x][y] = (byte)(tiles[x][y] & ~0x3F | 5);
                        }
                    }
                }
            }
            totalCoins = coinsLeft;
            // A second pass, because gateCount is only known once the whole map has been read.
            int si = 0;
            gatePositions = new byte[gateCount][3];
            for( byte y = 0; y < mapH; y++ ) {
                for( byte x = 0; x < mapW; x++ ) {
                    byte objType = (byte)(tiles[x][y] & 0x3F);
                    if( objType == 44 || objType == 45 ) {
                        // Stores the tile type in byte 0; paintMap picks the gate frame from the
                        // tile itself.
                        gatePositions[si][0] = objType;
                        gatePositions[si][1] = x;
                        gatePositions[si][2] = y;
                        si++;
                    }
                }
            }
            int markerCount = 0;
            int triggerRecords = 0;
            // Each record has 6 bytes. Byte 0 is the kind: 0 is a marker and 1 is a
            // trigger.
            byte[][] records = new byte[dis.readUnsignedByte()][6];
            for( int k = 0; k < records.length; k++ ) {
                for( int j = 0; j < 6; j++ ) {
                    // Byte 5 is decremented on every inner pass, but the read at j = 5 overwrites
                    // the earlier ones, so it ends as the stored value minus one; e.g. stored 3
                    // gives 2.
                    records[k][j] = (byte)dis.readUnsignedByte();
                    records[k][5]--;
                }
                if( records[k][0] == 0 ) {
                    markerCount++;
                }  else  if( records[k][0] == 1 ) {
                    triggerRecords++;
                }
            }
            triggerCount = triggerRecords;
            // With no triggers the array stays null, and cutscene mode 3 would index it at
            // scriptStep 96.
            if( triggerRecords > 0 ) {
                triggerPositions = new int[triggerCount];
            }  else  {
                triggerPositions = null;
            }
            if( markerCount != 0 ) {
                markers = new byte[markerCount][6];
            }
            // Walking backwards while counting markerCount down fills markers in file order.
            for( int k = records.length - 1; k >= 0; k-- ) {
                if( records[k][0] == 0 ) {
                    markerCount--;
                    markers[markerCount][0] = records[k][0];
                    markers[markerCount][1] = records[k][1];
                    markers[markerCount][2] = records[k][2];
                    markers[markerCount][5] = records[k][5];
                }  else  if( records[k][0] == 1 ) {
                    byte triggerIdx = records[k][5];
                    // Example: x = 3 and y = 2 on a 20-wide map is stored as 43.
                    triggerPositions[triggerIdx] = records[k][2] * mapW + records[k][1];
                }
            }
            int npcCount = dis.readUnsignedByte();
            if( Actor.all != null && Actor.all.length > 0 ) {
                Actor.all = null;
            }
            // A first guess at the size; it is replaced below once the active actors have been
            // counted.
            Actor.all = new Actor[npcCount + 4 + 1];
            if( linkCount > 0 ) {
                Actor.linked = new Actor[linkCount];
            }  else  {
                Actor.linked = null;
            }
            Actor[] spriteTmp = new Actor[npcCount];
            int activeCount = 0;
            for( int i1 = 0; i1 < npcCount; i1++ ) {
                spriteTmp[i1] = new Actor();
                spriteTmp[i1].type = (byte)dis.readUnsignedByte();
                // Types 6 and 7 are switches linked to gate tiles. All other actor types get a
                // difficulty group instead.
                if( spriteTmp[i1].type != 6 && spriteTmp[i1].type != 7 ) {
                    // Stored one higher; stored values 0 and 1 both give group 0. An actor whose
                    // group exceeds the difficulty stays inactive and is left out of Actor.all,
                    // e.g. group 2 on difficulty 1.
                    spriteTmp[i1].group = (short)(dis.readByte() - 1);
                    if( spriteTmp[i1].group == -1 ) {
                        spriteTmp[i1].group = 0;
                    }
                    if( spriteTmp[i1].group > Core.difficulty ) {
                        spriteTmp[i1].active = false;
                    }  else  {
                        spriteTmp[i1].active = true;
                        activeCount++;
                    }
                }  else  {
                    // A switch reads its link group and starting state, both stored one higher,
                    // and keeps state one above initialState.
                    spriteTmp[i1].group = (short)(dis.readUnsignedByte() - 1);
                    spriteTmp[i1].initialState = (byte)(dis.readUnsignedByte() - 1);
                    spriteTmp[i1].state = spriteTmp[i1].initialState + 1;
                    spriteTmp[i1].posX = -1;
                    spriteTmp[i1].altX = -1;
                    spriteTmp[i1].active = true;
                    spriteTmp[i1].visible = true;
                    spriteTmp[i1].shown = true;
                    activeCount++;
                    // find the two tiles belonging to this switch group
                    for( int k = 0; k < linkCount << 1; k++ ) {
                        if( spriteTmp[i1].group == itemScratch[k * 3] ) {
                            byte linkX = itemScratch[k * 3 + 1];
                            byte linkY = itemScratch[k * 3 + 2];
                            if( (tiles[linkX][linkY] & 0x3F) == 44 ) {
                                spriteTmp[i1].posX = linkX;
                                spriteTmp[i1].posY = linkY;
                            }  else  {
                                spriteTmp[i1].altX = linkX;
                                spriteTmp[i1].altY = linkY;
                            }
                        }
                    }
                }
                spriteTmp[i1].tileX = (byte)dis.readUnsignedByte();
                spriteTmp[i1].tileY = (byte)dis.readUnsignedByte();
                // init is called only after type, group and tile are set.
                spriteTmp[i1].init();
                if( spriteTmp[i1].type == 0 ) {
                    Actor.hero = spriteTmp[i1];
                    // Level 0 takes its start from the type-43 tile found in the map instead.
                    if( Core.level != 0 ) {
                        startTileX = Actor.hero.tileX;
                        startTileY = Actor.hero.tileY;
                    }
                }
            }
            // Room for the active actors, four followers and one boss.
            Actor.all = new Actor[activeCount + 4 + 1];
            int copied = 0;
            int linkedCount = 0;
            for( int i1 = 0; i1 < npcCount; i1++ ) {
                if( spriteTmp[i1].active ) {
                    Actor.all[copied++] = spriteTmp[i1];
                    if( spriteTmp[i1].type == 6 || spriteTmp[i1].type == 7 ) {
                        // Active switches are also listed in Actor.linked, which has linkCount
                        // slots.
                        Actor.linked[linkedCount] = spriteTmp[i1];
                        linkedCount++;
                    }
                }
            }
            // Equal to copied after the copy loop, so the boss goes in slot copied+4, the last one.
            int bossIdx = activeCount;
            actorCount = copied;
            // four trailing followers
            for( int i1 = copied; i1 < actorCount + 4; i1++ ) {
                Actor.all[i1] = new Actor();
                Actor.all[i1].type = 20;
                Actor.all[i1].init();
                Actor.all[i1].visible = true;
                Actor.all[i1].shown = false;
            }
            Actor.all[bossIdx + 4] = new Actor();
            Actor.all[bossIdx + 4].type = 21;
            Actor.all[bossIdx + 4].init();
            Actor.boss = Actor.all[bossIdx + 4];
            int otherCount;
            // The size assumes one hero and linkCount switches among the actors. The loop stops
            // before the last slot, so the boss never joins the list.
            if( (otherCount = Actor.all.length - 2 - linkCount) >= 1 ) {
                Actor.others = new Actor[otherCount];
                int k = 0;
                for( int i1 = 0; i1 < Actor.all.length - 1; i1++ ) {
                    if( Actor.all[i1].type != 0 && Actor.all[i1].type != 6 && Actor.all[i1].type != 7 && Actor.all[i1].type != 21 ) {
                        Actor.others[k] = Actor.all[i1];
                        k++;
                    }
                }
            }  else  {
                Actor.others = null;
            }
            dis.close();
        }  catch( Exception ex ) {}
    }

    /**
     * Sets the tile counts and dialogue-panel layout from the screen size, then starts in the
     * loading state.
     */
    public Game(GameCanvas ui) {
        host = ui;
        lastState = 1;
        mapCols = (short)(Core.width / 16 + 1);
        mapRows = (short)(Core.height / 16 + 1);
        viewCols = (short)(mapCols + 3);
        viewRows = (short)(mapRows + 3);
        hudLeft = 5;
        hudRight = Core.width - 5 - 36;
        // The portrait box is 36 pixels tall and ends at the top of the soft-key bar.
        hudTop = (hudBottom = Core.height - GameCanvas.barHeight) - 36;
        textX = 46;
        textX2 = 5;
        textW = hudRight - hudLeft - 5;
        textH = 36;
        keysHeld = new boolean[4];
        setState((byte)16);
    }

    /**
     * Chooses the opening scene for the loaded level through setState, then loads the world
     * background and sheet whenever tileSheet is null, which the world-opening cases force.
     */
    private void prepareScreen() {
        switch( Core.level ) {
        case 0:
            briefingTicks = 0;
            backgroundImage = null;
            tileSheet = null;
            // A retry on level 0 skips the intro text and dialogue: the hero goes straight to the
            // start tile and play begins.
            if( Core.retrying ) {
                Actor.hero.tileX = startTileX;
                Actor.hero.tileY = startTileY;
                Actor.hero.placeOnTile();
                scriptStep = 99;
                setState((byte)1);
                break;
            }
            menuMode = 0;
            // First intro line; state 19 scrolls the intro text and then hands over to the
            // cutscene.
            scriptStep = 93;
            setState((byte)19);
            break;
        case 5:
        case 10:
        case 15:
            backgroundImage = null;
            tileSheet = null;
            // One dialogue line per world opening, e.g. level 10 uses text 101, shown with the
            // panel sliding up.
            scriptStep = (Core.level == 5) ? 100 : ((Core.level == 10) ? 101 : 102);
            Actor.hero.state = 0;
            showDialogue = true;
            menuMode = 2;
            nextState = 20;
            subState = 1;
            setState((byte)15);
            break;
        case 19:
            // Level 19 opens with the drag animation carrying the camera toward a point 24 pixels
            // above the hero.
            beginDrag(24);
            Actor.hero.state = 0;
            showDialogue = true;
            menuMode = 3;
            nextState = 20;
            subState = 1;
            setState((byte)15);
            scriptStep = 103;
            break;
        default:
            setState((byte)1);
            break;
        }
        System.gc();
        if( tileSheet == null ) {
            // Every five levels share one background and sheet image, e.g. levels 5 to 9 use the
            // second set.
            switch( Core.level / 5 ) {
            case 0:
                backgroundImage = Core.loadImage("MTI0", 0);
                blingImage = Core.loadImage("BLN0", 0);
                break;
            case 1:
                backgroundImage = Core.loadImage("MTI1", 0);
                blingImage = Core.loadImage("BLN1", 0);
                break;
            case 2:
                backgroundImage = Core.loadImage("MTI2", 0);
                blingImage = Core.loadImage("BLN2", 0);
                break;
            case 3:
                backgroundImage = Core.loadImage("MTI3", 0);
                blingImage = Core.loadImage("BLN3", 0);
                break;
            default:
                break;
            }
            System.gc();
            try {
                // Errors are swallowed, leaving tileSheet null when the image is missing.
                tileSheet = new Sprite("BLNG", blingImage);
            }  catch( Exception ex ) {}
        }
    }

    /**
     * Places the trap-sheet animation off the left edge of the screen, at a row chosen from the
     * clock, and starts a camera path from there to a point lift pixels above the hero.
     */
    private void beginDrag(int lift) {
        isDragging = true;
        // Sixteen pixels left of the screen's left edge, in 10-bit fixed point.
        dragX = camX - 16 << 10;
        int span = (mapRows >> 1) - 1;
        if( camY - Actor.hero.pixelY > span * 16 ) {
            // frameTime & span picks the height offset; e.g. mapRows 14 gives span 6, so the
            // result is 0, 2, 4 or 6 and the sprite starts 16 to 112 pixels above the hero.
            dragY = Actor.hero.pixelY - 16 * ((int)(frameTime & span) + 1) << 10;
        }  else  {
            // Otherwise it starts a further 48 pixels higher.
            dragY = Actor.hero.pixelY - 48 - 16 * ((int)(frameTime & span) + 1) << 10;
        }
        dragSpeed = Actor.fastSpeed;
        // 8192 is 8 pixels in fixed point, aiming at the middle of the hero's 16-pixel tile.
        startCameraMove(dragX, dragY, Actor.hero.posX + 8192, Actor.hero.posY - (lift << 10), 0L, false);
    }

    /**
     * Advances the scrolling text by one tick and returns true once it has finished or was
     * skipped. 128 skips at once, 32 pauses, and holding select or down scrolls faster.
     */
    private static boolean scrollText(int dt) {
        if( inputFlags == 128 ) {
            inputFlags = 0;
            textDone = true;
            return true;
        }
        if( !textDone ) {
            // 14 fixed-point units per millisecond; e.g. dt 50 gives 700, about 0.7 pixels, and
            // holding a key makes it five times that.
            textStep = dt * 14;
            if( (inputFlags & 0x10) != 0 || (inputFlags & 2) != 0 ) {
                textStep = dt * 14 * 5;
            }
            if( inputFlags == 32 ) {
                textScrolling = !textScrolling;
                inputFlags = 0;
            }
            if( textScrolling ) {
                textOffset += textStep;
            }
            return false;
        }
        // Once the text is done, all input is cleared so the key that ended it does not act again.
        inputFlags &= ~0x10;
        inputFlags = 0;
        return true;
    }

    /**
     * Advances the game by dt milliseconds. It runs the current state's logic, which may change
     * state, and then always recomputes the camera and the visible tile window.
     */
    public final void update(int dt) {
        // Wall-clock time, used for blink phases and for the drag start row.
        frameTime = System.currentTimeMillis();
        // At least one millisecond, so the timers and animations always move.
        if( dt <= 0 ) {
            dt = 1;
        }
        if( isDragging ) {
            moveTicks += dt;
        }
        if( state == 11 && subState == 2 ) {
            moveTicks += dt;
        }
        if( state == 14 || state == 15 ) {
            moveTicks += dt;
        }
        // Switches music to pendingTrack once sound is on. It is skipped during loading and the
        // intro text, and a negative pendingTrack leaves the current track playing.
        if( state != 19 && state != 16 && Core.soundOn && pendingTrack >= 0 && Core.currentTrack != pendingTrack ) {
            Core.playTrack(pendingTrack, true);
        }
        switch( state ) {
        // Normal play and the exit sequence. openMapOrPause's result is ignored here, so the rest
        // of this tick still runs after the state has switched.
        case 1:
        case 7:
            openMapOrPause();
            animTick += dt;
            animTick2 += dt;
            animTick3 += dt;
            checkpointTime += dt;
            if( wingsTimer > 0 ) {
                moveDelay -= dt;
                if( (wingsTimer -= dt) <= 0 ) {
                    endWings();
                }  else  if( moveDelay < 0 ) {
                    moveDelay = 50;
                    // followers trail the hero's previous positions
                    for( int i = actorCount + 4 - 1; i > actorCount; i-- ) {
                        Actor.all[i].tileX = Actor.all[i - 1].tileX;
                        Actor.all[i].tileY = Actor.all[i - 1].tileY;
                        Actor.all[i].pixelX = Actor.all[i - 1].pixelX;
                        Actor.all[i].pixelY = Actor.all[i - 1].pixelY;
                        Actor.all[i].anim = Actor.all[i - 1].anim;
                        Actor.all[i].frame = Actor.all[i - 1].frame;
                    }
                    Actor.all[actorCount].tileX = Actor.hero.tileX;
                    Actor.all[actorCount].tileY = Actor.hero.tileY;
                    Actor.all[actorCount].pixelX = Actor.hero.pixelX;
                    Actor.all[actorCount].pixelY = Actor.hero.pixelY;
                    Actor.all[actorCount].anim = Actor.hero.anim;
                    Actor.all[actorCount].frame = Actor.hero.frame;
                }
            }
            if( hintTimer > 0 ) {
                // Clamped at zero, which is the value paintHud waits for before blinking the hint
                // text.
                if( (hintCounter -= dt) < 0 ) {
                    hintCounter = 0;
                }
                hintFrame = itemSheet.frameAt(4, animTick);
            }
            if( hourglassTimer > 0 ) {
                hourglassTimer -= dt;
                // Wraps at 700, so the icon shows for 350 ms of each 700.
                if( (timerBlinkTicks -= dt) < 0 ) {
                    timerBlinkTicks = 700;
                }
            }  else  {
                // Vibrates on every tick whose whole seconds are even and below 11, such as 10, 8
                // and so on. Since dt is at least 1, timeLeft always differs from lastTimeLeft
                // here.
                if( ((timeLeft -= dt) >> 10 & 1) == 0 && timeLeft >> 10 < 11 && timeLeft != lastTimeLeft ) {
                    GameCanvas.vibrate(100);
                }
                lastTimeLeft = timeLeft;
                if( timeLeft <= 0 ) {
                    // Running out of time goes through the same path as other deaths, with -1 as
                    // the cause.
                    Actor.killAt(-1, Actor.hero.pixelX, Actor.hero.pixelY);
                }
            }
            if( flashTimer > 0 ) {
                flashTimer -= dt;
            }
            Actor.updateAll(dt);
            break;
        case 2:
        case 3:
        case 6:
        case 22:
            // Down and up wrap around the list; e.g. down on the last of five lines selects the
            // first.
            if( (inputFlags & 2) != 0 ) {
                if( menuSel < menuCount - 1 ) {
                    menuSel++;
                }  else  {
                    menuSel = 0;
                }
            }  else  if( (inputFlags & 1) != 0 ) {
                if( menuSel > 0 ) {
                    menuSel--;
                }  else  {
                    menuSel = menuCount - 1;
                }
            }  else  if( (inputFlags & 0x10) != 0 || inputFlags == 32 ) {
                // Menu actions are keyed by text id. Resume (43) assigns lastState directly, so no
                // entry work runs and play continues unchanged.
                if( menuItems[menuSel] == 43 ) {
                    state = lastState;
                }  else  if( menuItems[menuSel] == 52 ) {
                    setState((byte)22);
                }  else  if( menuItems[menuSel] == 16 || menuItems[menuSel] == 15 ) {
                    // Stops any playing sound before turning it off, then saves the setting and
                    // swaps the line's label.
                    if( Core.soundOn ) {
                        Core.stopSound();
                    }
                    Core.soundOn = !Core.soundOn;
                    Core.saveSettings(false);
                    menuItems[menuSel] = Core.soundOn ? 15 : 16;
                }  else  if( menuItems[menuSel] == 19 || menuItems[menuSel] == 18 ) {
                    Core.vibrationOn = !Core.vibrationOn;
                    Core.saveSettings(false);
                    menuItems[menuSel] = Core.vibrationOn ? 18 : 19;
                    // A test vibration after the toggle; GameCanvas.vibrate decides whether it
                    // plays.
                    GameCanvas.vibrate(400);
                }  else  if( menuItems[menuSel] == 11 ) {
                    setState((byte)6);
                }  else  if( menuItems[menuSel] == 77 ) {
                    setState((byte)4);
                }  else  if( menuItems[menuSel] == 31 ) {
                    setState((byte)3);
                }  else  if( menuItems[menuSel] == 30 ) {
                    setState((byte)2);
                }  else  if( menuItems[menuSel] == 28 ) {
                    // Quits to the outside screen through resetGame, which frees the level.
                    resetGame();
                }  else  if( menuItems[menuSel] == 29 ) {
                    // Restarts the level by reloading it as a retry.
                    Core.retrying = true;
                    setState((byte)16);
                    inputFlags &= ~0x10;
                }
            }  else  if( inputFlags == 128 ) {
                // In a submenu, back returns to the main menu 2; in the main menu it resumes play.
                if( state >= 3 && state <= 22 ) {
                    setState((byte)2);
                }  else  {
                    inputFlags = 0;
                    state = lastState;
                }
            }
            // Input is consumed every tick, so one press moves the selection once.
            inputFlags = 0;
            break;
        case 4:
            if( inputFlags == 128 ) {
                setState((byte)2);
                inputFlags = 0;
            }
            if( inputFlags == 32 ) {
                // 32 toggles the help text's automatic scroll.
                if( scrollDir != 0 ) {
                    scrollDir = 0;
                }  else  {
                    scrollDir = scrollStep;
                }
                inputFlags = 0;
            }
            // Example: scrollStep 5 and dt 50 add 250, about one pixel once shifted right by 8;
            // holding select or down adds twice as much again.
            menuScroll += dt * scrollDir;
            if( (inputFlags & 0x10) != 0 || (inputFlags & 2) != 0 ) {
                menuScroll += dt * scrollDir << 1;
            }
            break;
        case 5:
            // Scrolls at 128 pixels per second, e.g. dt 50 gives 6 pixels, and only along an axis
            // where the map is bigger than the window.
            if( mapW > MAP_VIEW_TILES_X ) {
                if( (inputFlags & 8) != 0 ) {
                    camOffX -= dt * 128 >> 10;
                }  else  if( (inputFlags & 4) != 0 ) {
                    camOffX += dt * 128 >> 10;
                }
            }
            // The upper clamp runs first, so on a map smaller than the window the negative limit
            // is then raised back to 0.
            if( camOffX > MAP_PX_W - MAP_VIEW_PX_W ) {
                camOffX = MAP_PX_W - MAP_VIEW_PX_W;
            }
            if( camOffX < 0 ) {
                camOffX = 0;
            }
            if( mapH > MAP_VIEW_TILES_Y ) {
                if( (inputFlags & 1) != 0 ) {
                    camOffY -= dt * 128 >> 10;
                }  else  if( (inputFlags & 2) != 0 ) {
                    camOffY += dt * 128 >> 10;
                }
            }
            if( camOffY > MAP_PX_H - MAP_VIEW_PX_H ) {
                camOffY = MAP_PX_H - MAP_VIEW_PX_H;
            }
            if( camOffY < 0 ) {
                camOffY = 0;
            }
            if( inputFlags == 32 || inputFlags == 128 ) {
                inputFlags = 0;
                if( mapFromMenu ) {
                    setState((byte)2);
                }  else  {
                    state = lastState;
                }
            }
            break;
        // After a death the select key reloads the level as a retry.
        case 8:
            if( (inputFlags & 0x10) != 0 ) {
                inputFlags &= ~0x10;
                Core.retrying = true;
                setState((byte)16);
            }
            break;
        case 9:
            if( !openMapOrPause() ) {
                growBars(dt);
                Actor.updateAll(dt);
            }
            break;
        // Respawn sequence. Phase 1 grows the bars while the camera moves, phase 2 carries the
        // hero to the start tile, phase 3 raises the drag sprite and resumes play, and phase 4
        // handles time running out.
        case 10:
            if( !openMapOrPause() ) {
                switch( subState ) {
                case 1:
                    growBars(dt);
                    if( stepCamera(dt) ) {
                        // The drag sprite rides on the camera path, so it arrives with the camera.
                        dragX = (int)camCurX;
                        dragY = (int)camCurY;
                        subState = 2;
                        // Centre of the start tile in fixed point; e.g. tile 3 gives 56 pixels,
                        // 57344.
                        startCameraMove(dragX, dragY, (startTileX << 4) + 8 << 10, (startTileY << 4) + 8 << 10, 0L, false);
                        moveTicks = 0;
                        break;
                    }
                    dragX = (int)camCurX;
                    dragY = (int)camCurY;
                    break;
                case 2:
                    if( stepCamera(dt) ) {
                        dragX = (int)camCurX;
                        dragY = (int)camCurY;
                        Actor.hero.tileX = startTileX;
                        Actor.hero.tileY = startTileY;
                        Actor.hero.placeOnTile();
                        Actor.hero.frame = 10;
                        Actor.hero.anim = 31;
                        Actor.hero.animTime = 0;
                        subState = 3;
                        break;
                    }
                    dragX = (int)camCurX;
                    dragY = (int)camCurY;
                    // While carried, the hero's fixed-point position, pixel position and tile all
                    // follow the camera.
                    Actor.hero.posX = (int)camCurX;
                    Actor.hero.posY = (int)camCurY;
                    Actor.hero.pixelX = Actor.hero.posX >> 10;
                    Actor.hero.pixelY = Actor.hero.posY >> 10;
                    Actor.hero.tileX = Actor.hero.pixelX / 16;
                    Actor.hero.tileY = Actor.hero.pixelY / 16;
                    break;
                case 3:
                    shrinkBars(dt);
                    // The sprite rises at dragSpeed until it is above the top of the screen.
                    if( dragY > camY << 10 ) {
                        dragStep = dt * dragSpeed;
                        dragY -= dragStep;
                        break;
                    }
                    isDragging = false;
                    // Play resumes only after shrinkBars has removed the bars, with 3000 ms of
                    // invulnerability.
                    if( panelDown ) {
                        Actor.hero.state = 0;
                        Actor.hero.anim = 8;
                        setState((byte)1);
                        Actor.invulnerable = 3000;
                    }
                    break;
                case 4:
                    // With no time left, timeLeft counts up from its non-positive value as a short
                    // pause before the lost result box opens.
                    if( (timeLeft += dt) > 500 ) {
                        timeLeft = -1;
                        setState((byte)13);
                    }
                    break;
                default:
                    break;
                }
                Actor.updateAll(dt);
            }
            break;
        // Exit sequence. The camera moves to the exit, the exit tile animation plays, the exit
        // tiles are rewritten and the camera returns to the hero.
        case 11:
            if( !openMapOrPause() ) {
                switch( subState ) {
                case 1:
                    growBars(dt);
                    if( stepCamera(dt) ) {
                        subState = 2;
                    }
                    break;
                case 2:
                    if( isAnimFinished(tileSheet, 0, moveTicks, moveFrame) ) {
                        subState = 3;
                        startCameraMove(camToX, camToY, Actor.hero.posX + 8192, Actor.hero.posY, 0L, true);
                        // 77 and 78 are types 13 and 14 with the explored bit set, which paintMap
                        // draws without the overlay frames used for 11 and 12.
                        tiles[exitX][exitY] = 77;
                        tiles[exitX + 1][exitY] = 78;
                        levelDone = true;
                        break;
                    }
                    moveFrame = tileSheet.frameAt(0, moveTicks);
                    break;
                case 3:
                    if( stepCamera(dt) ) {
                        followHero = false;
                        // On level 0 reaching the exit starts the next cutscene, with the drag
                        // sprite and dialogue.
                        if( Core.level == 0 ) {
                            beginDrag(20);
                            showDialogue = true;
                            menuMode = 3;
                            nextState = 20;
                            subState = 1;
                            setState((byte)15);
                            break;
                        }
                        // Level 19 stays here after the camera returns; other levels go back to
                        // exit play once the bars are gone.
                        if( Core.level != 19 && shrinkBars(dt) ) {
                            setState((byte)7);
                        }
                    }
                    break;
                default:
                    break;
                }
                Actor.updateAll(dt);
            }
            break;
        case 12:
            setState((byte)13);
            break;
        case 13:
            // Once the box has grown, the result music starts and at most one unlock bit is
            // granted, for levels 4, 9, 14 or 19 on a given difficulty.
            if( introDone ) {
                Core.stopSound();
                pendingTrack = -1;
                if( Core.soundOn ) {
                    if( levelWon ) {
                        Core.playTrack(7, false);
                    }  else  {
                        Core.playTrack(6, false);
                    }
                }
                if( Core.level == 19 && Core.difficulty == 0 && (Core.unlocks & 1) == 0 ) {
                    Core.unlocks |= 1;
                    showWin = true;
                }  else  if( Core.level == 4 && Core.difficulty == 1 && (Core.unlocks & 2) == 0 ) {
                    Core.unlocks |= 2;
                    showWin = true;
                }  else  if( Core.level == 9 && Core.difficulty == 1 && (Core.unlocks & 4) == 0 ) {
                    Core.unlocks |= 4;
                    showWin = true;
                }  else  if( Core.level == 14 && Core.difficulty == 1 && (Core.unlocks & 8) == 0 ) {
                    Core.unlocks |= 8;
                    showWin = true;
                }  else  if( Core.level == 19 && Core.difficulty == 1 && (Core.unlocks & 0x10) == 0 ) {
                    Core.unlocks |= 0x10;
                    showWin = true;
                }  else  if( Core.level == 4 && Core.difficulty == 2 && (Core.unlocks & 0x20) == 0 ) {
                    Core.unlocks |= 0x20;
                    showWin = true;
                }  else  if( Core.level == 9 && Core.difficulty == 2 && (Core.unlocks & 0x40) == 0 ) {
                    Core.unlocks |= 0x40;
                    showWin = true;
                }  else  if( Core.level == 14 && Core.difficulty == 2 && (Core.unlocks & 0x80) == 0 ) {
                    Core.unlocks |= 0x80;
                    showWin = true;
                }  else  if( Core.level == 19 && Core.difficulty == 2 && (Core.unlocks & 0x100) == 0 ) {
                    Core.unlocks |= 0x100;
                    showWin = true;
                }
                setState((byte)14);
                break;
            }
            // the result box grows to its final size over two seconds
            if( levelWon ) {
                introTicks += dt;
                // Grows linearly from about centerX to the full half size over 2000 ms; e.g. on a
                // 176-wide screen winBoxHalfW is 90112, reached at 2000 ms.
                introX = (winBoxHalfW - Core.centerX) * introTicks / 2000 + Core.centerX;
                introY = (winBoxHalfH - Core.centerY) * introTicks / 2000 + Core.centerY;
                if( introX < winBoxHalfW && introY < winBoxHalfH ) {
                    break;
                }
                introDone = true;
                break;
            }
            introTicks += dt;
            introX = (interludeBoxHalfW - Core.centerX) * introTicks / 2000 + Core.centerX;
            introY = (interludeBoxHalfH - Core.centerY) * introTicks / 2000 + Core.centerY;
            if( introX < interludeBoxHalfW && introY < interludeBoxHalfH ) {
                break;
            }
            introDone = true;
            break;
        case 14:
            // The tally waits 1000 ms after the box opens.
            if( moveTicks >= 1000 ) {
                if( (inputFlags & 0x10) == 0 && inputFlags != 32 ) {
                    if( levelWon ) {
                        // Without a key press the tally moves 5 points per tick: first coins, then
                        // the bonus if no coins were left, then time at one point per second (5120
                        // is 5 seconds).
                        if( Core.coins > 0 ) {
                            Core.coins -= 5;
                            Core.score += 5;
                            break;
                        }
                        if( bonusPoints > 0 && coinsLeft == 0 && levelWon ) {
                            bonusPoints -= 5;
                            Core.score += 5;
                            break;
                        }
                        if( timeLeft > 0 ) {
                            timeLeft -= 5120;
                            Core.score += 5;
                            if( timeLeft < 0 ) {
                                timeLeft = 0;
                            }
                        }
                        break;
                    }
                    // A lost level counts down interludeTicks and then shows state 23.
                    if( (interludeTicks -= dt) <= 0 ) {
                        interludeTicks = 0;
                        setState((byte)23);
                    }
                    break;
                }
                // A key press finishes the tally one stage per press: coins, then bonus, then
                // time. The press after that advances the level.
                if( levelWon ) {
                    if( Core.coins > 0 ) {
                        Core.score += Core.coins;
                        Core.coins = 0;
                    }  else  if( bonusPoints > 0 && coinsLeft == 0 && levelWon ) {
                        Core.score += bonusPoints;
                        bonusPoints = 0;
                    }  else  if( timeLeft > 0 ) {
                        Core.score += timeLeft >> 10;
                        timeLeft = 0;
                    }  else  {
                        subState = 2;
                        if( levelWon ) {
                            // In the mode with gameMode 1, passing the best reached level ends the
                            // run with state 17.
                            if( Core.gameMode == 1 && Core.level + 1 > Core.maxLevel ) {
                                setState((byte)17);
                            }  else  if( Core.level != 4 && Core.level != 9 && Core.level != 14 && Core.level != 19 ) {
                                nextState = 16;
                                Core.level++;
                                Core.levelAdvanced = true;
                                setState((byte)15);
                            }  else  {
                                // Levels 4, 9, 14 and 19 end a world, so the loader runs the
                                // briefing splash next. The state is assigned directly, so
                                // setState(16)'s score save is not run and loadStep is reset here.
                                needLoadSplash = true;
                                loadStep = 0;
                                state = 16;
                            }
                        }
                    }
                }  else  {
                    // Any key after a lost level retries it.
                    Core.retrying = true;
                    setState((byte)16);
                }
                inputFlags &= ~0x10;
                inputFlags &= ~0x20;
            }
            break;
        case 15:
            switch( subState ) {
            case 1:
                // The panel rises until its top is 5 pixels above the portrait row, then sets
                // panelUp and enters nextState.
                if( panelY < hudTop - 5 << 10 ) {
                    panelUp = true;
                    setState(nextState);
                    break;
                }
                panelStep = dt * scrollSpeed;
                panelY -= panelStep;
                break;
            case 2:
                if( (introTicks += dt) > 2000 ) {
                    if( introTicks >= 4000 ) {
                        setState(nextState);
                        panelHeight = 0;
                        letterboxHeight = 0;
                        panelY = 0;
                    }
                    break;
                }
                // Over 2000 ms the side bars grow to slideFromX, the top bar to slideFromY and the
                // bottom edge rises from the screen bottom. The frame then holds until 4000 ms.
                panelHeight = slideFromX * introTicks / 2000;
                letterboxHeight = slideFromY * introTicks / 2000;
                panelY = (slideFromY + slideOffset - Core.height) * introTicks / 2000 + Core.height;
                break;
            case 3:
                // The panel drops until it is below the screen, then sets panelDown and enters
                // nextState.
                if( panelY > Core.height + 2 << 10 ) {
                    panelDown = true;
                    setState(nextState);
                    break;
                }
                panelStep = dt * scrollSpeed;
                panelY += panelStep;
                break;
            default:
                break;
            }
            break;
        // Loading: each tick runs one numbered step and then advances loadStep. The progress bar
        // is drawn from loadStep.
        case 16:
            // The briefing branch loads the splash picture for the world just finished and shows
            // it in state 18.
            if( needLoadSplash ) {
                try {
                    if( briefingImage == null ) {
                        if( Core.level == 4 || Core.level == 9 ) {
                            briefingImage = new Sprite("BRI1", Core.loadImage("BRI1", 0));
                        }  else  if( Core.level == 0 || Core.level == 14 ) {
                            briefingImage = new Sprite("BRI2", Core.loadImage("BRI2", 0));
                        }  else  if( Core.level == 19 ) {
                            briefingImage = new Sprite("BRI3", Core.loadImage("BRI3", 0));
                        }  else  {
                            briefingImage = null;
                        }
                    }  else  {
                        briefingImage = null;
                    }
                }  catch( Exception ex ) {
                    System.out.println("ERROR en carga de ariadne splash");
                }
                needLoadSplash = false;
                setState((byte)18);
                break;
            }
            // first level of each world reloads the world graphics
            boolean reload = false;
            if( Core.level == 0 || Core.level == 5 || Core.level == 10 || Core.level == 15 || Core.level == 19 ) {
                reload = true;
            }
            try {
                switch( loadStep ) {
                case 1:
                    // Pack names by slot; pendingData[i] holds the data for names[i], and null
                    // entries are not needed this time.
                    String[] names = new String[12];
                    briefingImage = null;
                    if( statueSheet != null && !reload ) {
                        names[0] = null;
                    }  else  {
                        names[0] = "STAT";
                    }
                    if( doorSheet != null && !reload ) {
                        names[1] = null;
                    }  else  {
                        names[1] = "ESCA";
                    }
                    if( Core.level == 19 ) {
                        names[2] = "SWRD";
                    }  else  if( keySheets == null ) {
                        names[2] = "KEYS";
                    }  else  {
                        names[2] = null;
                    }
                    if( Core.level == 0 ) {
                        names[3] = "BRI2";
                    }  else  {
                        names[3] = null;
                    }
                    if( Core.level == 0 ) {
                        names[4] = "ARIA";
                    }  else  {
                        names[4] = null;
                    }
                    if( trapSheet == null ) {
                        names[5] = "FACE";
                        names[6] = "TRAP";
                        names[7] = "ITEM";
                        names[8] = "HERO";
                        names[9] = "EFXS";
                        names[10] = "MINO";
                        names[11] = "MEDU";
                    }
                    boolean anyNeeded = false;
                    for( int i = 0; i < names.length; i++ ) {
                        if( names[i] != null ) {
                            anyNeeded = true;
                        }
                    }
                    if( !anyNeeded ) {
                        names = null;
                    }
                    for( int i = 0; pendingData != null && i < pendingData.length; i++ ) {
                        pendingData[i] = null;
                    }
                    pendingData = null;
                    pendingData = Core.loadPacks(names);
                    // With nothing to fetch, the loader jumps to step 8 after the increment below.
                    if( pendingData == null ) {
                        loadStep = 7;
                    }
                    break;
                case 2:
                    if( statueSheet == null || reload ) {
                        byte[] statueData;
                        // Statues use recolour -1 on even levels and 0 on odd ones.
                        if( (Core.level & 1) == 0 ) {
                            statueData = Core.recolor(pendingData[0], -1);
                        }  else  {
                            statueData = Core.recolor(pendingData[0], 0);
                        }
                        statueSheet = new Sprite("STAT", Image.createImage(statueData, 0, statueData.length));
                    }
                    break;
                case 3:
                    if( doorSheet == null || reload ) {
                        // Doors use level / 5 - 1, e.g. -1 for levels 0 to 4 and 0 for levels 5 to
                        // 9.
                        byte[] doorData = Core.recolor(pendingData[1], Core.level / 5 - 1);
                        doorSheet = new Sprite("ESCA", Image.createImage(doorData, 0, doorData.length));
                    }
                    break;
                case 4:
                    if( keySheets == null || Core.level == 19 ) {
                        keySheets = new Sprite[4];
                        String sheetName = (Core.level == 19) ? "SWRD" : "KEYS";
                        // Recolours -1 to 2 fill slots 0 to 3; level 19 reloads them from the SWRD
                        // data.
                        for( int i = -1; i < 3; i++ ) {
                            byte[] keyData = Core.recolor(pendingData[2], i);
                            keySheets[i + 1] = new Sprite(sheetName, Image.createImage(keyData, 0, keyData.length));
                        }
                    }
                    break;
                case 5:
                    if( pendingData[3] != null ) {
                        byte[] imgData = Core.recolor(pendingData[3], -1);
                        if( Core.level == 0 ) {
                            briefingImage = new Sprite("BRI2", Image.createImage(imgData, 0, imgData.length));
                        }  else  {
                            briefingImage = null;
                        }
                    }  else  {
                        briefingImage = null;
                    }
                    break;
                case 7:
                    if( Core.level == 0 ) {
                        byte[] ariaData = Core.recolor(pendingData[4], -1);
                        ariaSheet = new Sprite("ARIA", Image.createImage(ariaData, 0, ariaData.length));
                    }  else  {
                        ariaSheet = null;
                    }
                    break;
                case 8:
                    // Once the shared sheets exist, steps 9 to 20 are skipped and the loader
                    // continues at step 21.
                    if( trapSheet != null ) {
                        loadStep = 20;
                    }
                    break;
                case 9:
                    byte[] faceData = Core.recolor(pendingData[5], -1);
                    faceSheet = new Sprite("FACE", Image.createImage(faceData, 0, faceData.length));
                    break;
                case 10:
                    byte[] trapData = Core.recolor(pendingData[6], -1);
                    trapSheet = new Sprite("TRAP", Image.createImage(trapData, 0, trapData.length));
                    break;
                case 11:
                    byte[] itemData = Core.recolor(pendingData[7], -1);
                    itemSheet = new Sprite("ITEM", Image.createImage(itemData, 0, itemData.length));
                    break;
                case 12:
                    Actor.loadSheets(this);
                    break;
                case 13:
                    byte[] heroData = Core.recolor(pendingData[8], -1);
                    heroSheet = new Sprite("HERO", Image.createImage(heroData, 0, heroData.length));
                    break;
                case 14:
                    byte[] effectData = Core.recolor(pendingData[9], -1);
                    effectSheet = new Sprite("EFXS", Image.createImage(effectData, 0, effectData.length));
                    break;
                case 15:
                    // Same hero data as step 13, recoloured with 0.
                    byte[] altData = Core.recolor(pendingData[8], 0);
                    heroSheetAlt = new Sprite("HERO", Image.createImage(altData, 0, altData.length));
                    break;
                case 16:
                    byte[] minotaurData = Core.recolor(pendingData[10], -1);
                    minotaurSheet = new Sprite("MINO", Image.createImage(minotaurData, 0, minotaurData.length));
                    break;
                case 17:
                    byte[] medusaData = Core.recolor(pendingData[11], -1);
                    medusaSheet = new Sprite("MEDU", Image.createImage(medusaData, 0, medusaData.length));
                    break;
                case 21:
                    // The raw data is dropped once every sheet is built.
                    for( int i = 0; pendingData != null && i < pendingData.length; i++ ) {
                        pendingData[i] = null;
                    }
                    pendingData = null;
                    // One of three tracks by level, e.g. level 7 plays track 3.
                    pendingTrack = 2 + Core.level % 3;
                    break;
                case 22:
                    loadMap(Core.level);
                    break;
                case 23:
                    if( Core.gameMode == 0 ) {
                        // In gameMode 0 the level restarts from the score saved when it was
                        // entered, so a retry does not keep points from the failed try.
                        Core.score = Core.savedScore;
                    }
                    Core.stopSound();
                    resetScroll();
                    hintCounter = 0;
                    bonusCounter = 0;
                    bonusTimer = 0;
                    isDragging = false;
                    Actor.invulnerable = 0;
                    Core.coins = 0;
                    allKeysHeld = false;
                    checkpointAwake = false;
                    heroDead = false;
                    followHero = false;
                    panelDown = false;
                    worldPxW = mapW << 4;
                    worldPxH = mapH << 4;
                    wingsTimer = 0;
                    hourglassTimer = 0;
                    flashTimer = 0;
                    hintTimer = 0;
                    bonusTimer = 0;
                    bonusCounter = 0;
                    levelDone = false;
                    levelWon = false;
                    showWin = false;
                    // The time limit in seconds becomes 10-bit fixed point. Example: 90 gives
                    // 92160.
                    lastTimeLeft = timeLeft = timeLimit << 10;
                    keysHeld[0] = false;
                    keysHeld[1] = false;
                    keysHeld[2] = false;
                    keysHeld[3] = false;
                    modeTimer = 0L;
                    // Fixed bonus, paid only if every coin is collected.
                    bonusPoints = 500;
                    break;
                case 24:
                    // prepareScreen leaves state 16 through setState; the loadStep increment below
                    // no longer matters.
                    prepareScreen();
                    break;
                default:
                    break;
                }
            }  catch( Exception ex ) {}
            loadStep++;
            break;
        case 17:
        case 23:
            // First accept press sets showSign; the next tick without it frees everything and
            // leaves the game screen.
            if( (inputFlags & 0x10) == 0 && (inputFlags & 0x20) == 0 ) {
                if( showSign ) {
                    showSign = false;
                    resetGame();
                }
                break;
            }
            inputFlags &= ~0x10;
            inputFlags &= ~0x20;
            inputFlags &= ~0x80;
            showSign = true;
            break;
        case 18:
            // On the briefing screen a key press loads the next level, or ends the game after
            // level 19.
            if( (inputFlags & 0x10) == 0 && (inputFlags & 0x20) == 0 ) {
                break;
            }
            inputFlags &= ~0x10;
            inputFlags &= ~0x20;
            if( Core.level == 19 ) {
                resetGame();
                break;
            }
            Core.level++;
            setState((byte)16);
            break;
        case 19:
            if( scrollText(dt) ) {
                setState((byte)20);
                resetScroll();
            }
            break;
        case 20:
            switch( menuMode ) {
            case 0:
                // Mode 0 runs the actors until the hero reaches state 16, then flashes. Once
                // heroReady is set it hides the boss and raises the panel.
                if( heroReady ) {
                    Actor.boss.visible = false;
                    Actor.boss.active = false;
                    Actor.boss.shown = true;
                    nextState = 20;
                    subState = 1;
                    setState((byte)15);
                    resetScroll();
                    menuMode = 1;
                    break;
                }
                if( Actor.hero.state == 16 ) {
                    modeTimer = 0L;
                    menuMode = 10;
                    sceneTicks = 400;
                    sceneStage = 1;
                    break;
                }
                Actor.updateAll(dt);
                break;
            case 1:
                if( panelUp ) {
                    showDialogue = true;
                    // After 250 ms with the panel up, the hero is put on the start tile and the
                    // panel drops again.
                    if( (briefingTicks += dt) > 250 ) {
                        Actor.hero.tileX = startTileX;
                        Actor.hero.tileY = startTileY;
                        Actor.hero.placeOnTile();
                        nextState = 20;
                        subState = 3;
                        setState((byte)15);
                        showDialogue = false;
                        resetScroll();
                    }
                }
                // With the panel down, the next dialogue line starts with track 2.
                if( panelDown ) {
                    menuMode = 2;
                    Core.stopSound();
                    pendingTrack = 2;
                    scriptStep++;
                    heroReady = false;
                    modeTimer = 0L;
                    briefingImage = null;
                }
                break;
            case 2:
                // Levels other than 5, 10 and 15 wait 750 ms, raise the panel, show the text and
                // then start the drag camera path.
                if( Core.level != 10 && Core.level != 15 && Core.level != 5 ) {
                    if( modeTimer < 750L ) {
                        modeTimer += dt;
                        break;
                    }
                    if( !panelUp ) {
                        nextState = 20;
                        subState = 1;
                        setState((byte)15);
                        resetScroll();
                        Actor.hero.setAction(0);
                        Actor.updateAll(dt);
                        break;
                    }
                    showDialogue = true;
                    if( scrollText(dt) ) {
                        menuMode = 3;
                        scriptStep++;
                        modeTimer = 0L;
                        resetScroll();
                        beginDrag(20);
                    }
                    break;
                }
                // On levels 5, 10 and 15 the dialogue ends with the panel dropping into play.
                if( scrollText(dt) ) {
                    nextState = 1;
                    subState = 3;
                    setState((byte)15);
                    resetScroll();
                }
                break;
            case 3:
                growBars(dt);
                // Text waits until the camera path has finished.
                if( !stepCamera(dt) ) {
                    dragX = (int)camCurX;
                    dragY = (int)camCurY;
                    break;
                }
                if( scrollText(dt) ) {
                    // Parsed as (allKeysHeld && level 0) || level 19.
                    if( allKeysHeld && Core.level == 0 || Core.level == 19 ) {
                        showDialogue = false;
                        menuMode = 5;
                        nextState = 20;
                        subState = 3;
                        setState((byte)15);
                        modeTimer = 0L;
                        resetScroll();
                        break;
                    }
                    menuMode = 3;
                    scriptStep++;
                    modeTimer = 0L;
                    resetScroll();
                    if( scriptStep == 96 ) {
                        if( Core.difficulty > 0 ) {
                            scriptStep = 97;
                        }
                        menuMode = 4;
                        followHero = true;
                        pathIndex = 0;
                        // Turns the packed index into the tile's top-left corner in fixed point: x
                        // = index % mapW, y = index / mapW, times 16 and 1024.
                        int x = triggerPositions[pathIndex] % mapW << 4 << 10;
                        int y = triggerPositions[pathIndex] / mapW << 4 << 10;
                        startCameraMove(Actor.hero.posX + 8192, Actor.hero.posY, x, y, 0L, false);
                    }
                }
                break;
            case 4:
                // camera tour along all triggers, then back to the hero
                if( inputFlags == 128 ) {
                    pathIndex = (byte)(triggerCount - 1);
                }
                scrollText(dt);
                // Short-circuit order matters: while the text is paused and unfinished stepCamera
                // is not called, so the camera waits too.
                if( !textDone && !textScrolling || !stepCamera(dt) ) {
                    break;
                }
                // The script advances once the tour is back at the hero. Starting from 96 it goes
                // to 98, from 97 to 98, and at 98 the panel drops and mode 5 follows.
                if( pathIndex >= triggerCount ) {
                    if( textDone ) {
                        modeTimer = 0L;
                        if( scriptStep == 96 ) {
                            scriptStep++;
                        }
                        resetScroll();
                        if( scriptStep == 98 ) {
                            menuMode = 5;
                            nextState = 20;
                            subState = 3;
                            setState((byte)15);
                            pathIndex = -1;
                            followHero = false;
                        }
                        scriptStep++;
                    }
                    break;
                }
                int fromX = (int)camCurX;
                int fromY = (int)camCurY;
                int toX;
                int toY;
                // After the last trigger the final hop returns to the hero.
                if( ++pathIndex == triggerCount ) {
                    toX = Actor.hero.posX + 8192;
                    toY = Actor.hero.posY;
                }  else  {
                    toX = triggerPositions[pathIndex] % mapW << 4 << 10;
                    toY = triggerPositions[pathIndex] / mapW << 4 << 10;
                }
                startCameraMove(fromX, fromY, toX, toY, 0L, true);
                break;
            case 5:
                if( followHero ) {
                    if( stepCamera(dt) ) {
                        followHero = false;
                        nextState = 20;
                        subState = 3;
                        setState((byte)15);
                    }
                    break;
                }
                // The drag sprite rises until it is viewRows - 3 tiles above the hero, then play
                // resumes.
                if( dragY > Actor.hero.posY - (16 * (viewRows - 3) << 10) ) {
                    dragStep = dt * dragSpeed;
                    dragY -= dragStep;
                    break;
                }
                isDragging = false;
                if( allKeysHeld && Core.level == 0 || Core.level == 19 ) {
                    setState((byte)7);
                    break;
                }
                setState((byte)1);
                break;
            case 7:
                Actor.hero.anim = 41;
                Actor.hero.frame = 0;
                Actor.boss.anim = 12;
                Actor.boss.frame = 0;
                Actor.boss.animTime = 0;
                // The final scene holds for 1000 ms, then plays the boss animation while the
                // camera path runs.
                if( modeTimer < 1000L ) {
                    modeTimer += dt;
                    break;
                }
                Actor.boss.animTime += dt;
                Actor.boss.frame = minotaurSheet.frameAt(Actor.boss.anim, Actor.boss.animTime);
                if( stepCamera(dt) ) {
                    menuMode = 8;
                    modeTimer = 0L;
                    moveFrame = 0;
                    moveTicks = 0;
                    Actor.hero.anim = 41;
                    Actor.hero.animTime = 0;
                    Actor.hero.frame = 0;
                    Actor.boss.animTime = 0;
                    Actor.boss.frame = 0;
                    Actor.boss.anim = 12;
                }
                break;
            case 8:
                // After an 800 ms pause both animations run until the boss's one finishes; the
                // effect starts once the hero reaches frame 5.
                if( modeTimer < 800L ) {
                    modeTimer += dt;
                    break;
                }
                if( !isAnimFinished(minotaurSheet, Actor.boss.anim, Actor.boss.animTime, Actor.boss.frame) ) {
                    Actor.hero.animTime += dt;
                    Actor.hero.frame = heroSheet.frameAt(Actor.hero.anim, Actor.hero.animTime);
                    Actor.boss.animTime += dt;
                    Actor.boss.frame = minotaurSheet.frameAt(Actor.boss.anim, Actor.boss.animTime);
                    if( Actor.hero.frame >= 5 ) {
                        moveTicks += dt;
                        moveFrame = effectSheet.frameAt(10, moveTicks);
                    }
                    break;
                }
                menuMode = 9;
                Actor.boss.animTime = 0;
                Actor.boss.frame = 0;
                Actor.boss.anim = 14;
                break;
            case 9:
                Actor.boss.animTime += dt;
                Actor.boss.frame = minotaurSheet.frameAt(Actor.boss.anim, Actor.boss.animTime);
                moveTicks += dt;
                moveFrame = effectSheet.frameAt(10, moveTicks);
                // When the boss's closing animation has played out, the game is marked finished
                // and won.
                if( isAnimFinished(minotaurSheet, Actor.boss.anim, Actor.boss.animTime, Actor.boss.frame) ) {
                    Core.gameFinished = true;
                    levelWon = true;
                    setState((byte)13);
                }
                break;
            case 10:
                // The flash runs for 400 ms; sceneStage goes to 2 on the first tick and to 0 below
                // 100.
                if( sceneTicks > 0 ) {
                    if( sceneTicks < 100 || sceneTicks > 300 ) {
                        if( sceneTicks > 300 && sceneStage == 1 ) {
                            sceneStage = 2;
                        }
                        if( sceneTicks < 100 && sceneStage == 2 ) {
                            sceneStage = 0;
                        }
                    }
                    sceneTicks -= dt;
                    break;
                }
                // Level 19 moves on to the final scene after 1000 ms; other levels return to mode
                // 0, where heroReady continues the script.
                if( Core.level == 19 ) {
                    heroReady = true;
                    if( modeTimer < 1000L ) {
                        modeTimer += dt;
                        break;
                    }
                    menuMode = 7;
                    modeTimer = 0L;
                    heroReady = false;
                    moveTicks = 0;
                    // The path runs in screen coordinates: from the hero's position relative to
                    // the camera to the screen centre, where mode 7 draws the sprites.
                    startCameraMove(Actor.hero.posX - (camX << 10) + 8192, Actor.hero.posY - (camY << 10), Core.centerX << 10, Core.centerY << 10, 0L, true);
                    followHero = true;
                    break;
                }
                heroReady = true;
                if( modeTimer < 1000L ) {
                    modeTimer += dt;
                    break;
                }
                menuMode = 0;
                modeTimer = 0L;
                break;
            default:
                break;
            }
            animTick2 += dt;
            break;
        case 30:
            if( !openMapOrPause() ) {
                // Same bars-and-camera pattern as state 11. Phase 2 clears panelDown each tick
                // until subState is set to 3, and phase 3 returns to play.
                switch( subState ) {
                case 1:
                    growBars(dt);
                    if( stepCamera(dt) ) {
                        subState = 2;
                    }
                    break;
                case 2:
                    panelDown = false;
                    break;
                case 3:
                    if( stepCamera(dt) ) {
                        shrinkBars(dt);
                        if( panelDown ) {
                            setState((byte)1);
                            followHero = false;
                        }
                    }
                    break;
                default:
                    break;
                }
                Actor.updateAll(dt);
            }
            break;
        default:
            break;
        }
        // camera follows the hero, or the scripted camera path
        if( Actor.hero != null ) {
            Actor hero = Actor.hero;
            if( followHero ) {
                camTargetX = (int)(camCurX >> 10);
                camTargetY = (int)(camCurY >> 10);
            }  else  {
                camTargetX = hero.pixelX + 8;
                camTargetY = hero.pixelY;
            }
            // Centres the target and clamps it to the map; camY may reach -16, 16 pixels above the
            // map.
            camX = camTargetX - Core.centerX;
            camY = camTargetY - Core.centerY;
            int maxX = worldPxW - Core.width - 1;
            if( camX <= 0 ) {
                camX = 0;
            }  else  if( camX > maxX ) {
                camX = maxX;
            }
            int maxY = worldPxH - Core.height - 1;
            if( camY <= -16 ) {
                camY = -16;
            }  else  if( camY > maxY ) {
                camY = maxY;
            }
            fineX = camX % 16;
            fineY = camY % 16;
            // Example: camX 37 gives fineX 5 and firstTileX 2; with mapCols 12, lastTileX is 15
            // and drawEndX = 12 * 16 - 5 = 187.
            camTileX = firstTileX = camX / 16;
            camTileY = firstTileY = camY / 16;
            lastTileX = firstTileX + mapCols + 1;
            lastTileY = firstTileY + mapRows + 2;
            if( lastTileX > mapW ) {
                lastTileX = mapW;
            }
            if( lastTileY > mapH ) {
                lastTileY = mapH;
            }
            drawStartX = -fineX;
            drawStartY = -fineY;
            drawEndX = (lastTileX - firstTileX - 1 << 4) - fineX;
        }
    }

    /**
     * Ends the wings effect: restores the base speed and hides the four followers.
     */
    public static void endWings() {
        wingsTimer = 0;
        Actor.speed = Actor.baseSpeed;
        for( int i = actorCount; i < actorCount + 4; i++ ) {
            Actor.all[i].shown = false;
        }
    }

    /**
     * Grows the black bars by dt * scrollSpeed up to 24 pixels, or 16 in the exit sequence, and
     * returns true with panelUp set once they are full. Example: dt 40 adds 3600, so 24 pixels
     * take about seven ticks.
     */
    private static boolean growBars(int dt) {
        int maxBar = 24576;
        if( state == 11 ) {
            maxBar = 16384;
        }
        if( letterboxHeight < maxBar ) {
            panelDelta = dt * scrollSpeed;
            letterboxHeight += panelDelta;
            return false;
        }
        panelUp = true;
        return true;
    }

    /**
     * Shrinks the bars at the same rate and returns true with panelDown set once they reach zero
     * or below.
     */
    private static boolean shrinkBars(int dt) {
        if( letterboxHeight > 0 ) {
            panelDelta = dt * scrollSpeed;
            letterboxHeight -= panelDelta;
            return false;
        }
        panelDown = true;
        return true;
    }

    /**
     * Puts the shared text scroll back to the start, unpaused and unfinished, for the next line.
     */
    private static void resetScroll() {
        textOffset = 0;
        textStep = 0;
        textDone = false;
        textScrolling = true;
    }

    /**
     * Draws the current state. The labelled switch lets the cutscene cases leave both switches at
     * once.
     */
    public final void paint(Graphics g) {
        if( pendingActorUpdate ) {
            Actor.updateAll(1);
            pendingActorUpdate = false;
        }
        screen: switch( state ) {
        case 1:
        case 7:
        case 9:
        case 10:
        case 11:
        case 12:
        case 30:
            paintMap(g);
            paintHud(g);
            // The scripted states draw the letterbox bars over the map.
            if( state != 1 && state != 7 ) {
                paintOverlay(g, true);
                return;
            }
            break;
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 22:
            {
                // The hatched map is drawn once on entering; later frames only redraw the menu
                // over it.
                if( needRedraw ) {
                    paintMap(g);
                    g.setClip(0, 0, Core.width, Core.height);
                    g.setColor(0);
                    // dim the game view with a diagonal hatch
                    for( int y = 0; y < Core.height; y += 2 ) {
                        if( y >= Core.width ) {
                            g.drawLine(0, y, Core.width, y - Core.width);
                        }  else  {
                            g.drawLine(0, y, y, 0);
                        }
                    }
                    for( int x = 1; x < Core.width; x += 2 ) {
                        g.drawLine(x, hatchBottom, hatchRight, hatchOffsetY + x);
                    }
                    needRedraw = false;
                }
                int leftKey = 5;
                g.setClip(0, 0, Core.width, Core.height);
                if( state == 5 ) {
                    g.setColor(0);
                    g.drawRect(PANEL_X - 1, PANEL_Y - 1, PANEL_W + 1, PANEL_H + 1);
                    g.setColor(8060937);
                    g.fillRect(PANEL_X, PANEL_Y, PANEL_W, PANEL_H);
                    drawFrame(g, SCROLL_L_X, 0, SCROLL_W, SCROLL_H);
                    g.setColor(4128778);
                    g.fillRect(SCROLL_L_X + 4, 4, SCROLL_W - 8, SCROLL_H - 8);
                    int mw = MAP_VIEW_PX_W + 1;
                    int mh = MAP_VIEW_PX_H + 1;
                    g.setColor(11964185);
                    g.drawRect(MAP_VIEW_X - 1, 9, mw, mh);
                    g.setColor(6179331);
                    g.drawRect(MAP_VIEW_X - 2, 8, mw + 2, mh + 2);
                    g.setColor(0);
                    g.fillRect(MAP_VIEW_X, 10, MAP_VIEW_PX_W, MAP_VIEW_PX_H);
                    // Arrows blink on a 512 ms cycle, and an arrow is lit only when the view can
                    // scroll that way.
                    boolean arrowBlink = (int)(frameTime & 0x1FFL) > 255;
                    if( mapW > MAP_VIEW_TILES_X ) {
                        if( arrowBlink && camOffX > 0 ) {
                            g.setColor(14856716);
                        }  else  {
                            g.setColor(6179331);
                        }
                        drawArrow(g, 0, MAP_VIEW_X - 2 - 1 - 1, 10 + (mh >> 1));
                        if( arrowBlink && camOffX < MAP_PX_W - MAP_VIEW_PX_W ) {
                            g.setColor(14856716);
                        }  else  {
                            g.setColor(6179331);
                        }
                        drawArrow(g, 1, MAP_VIEW_X - 2 + mw + 2 + 1 + 1, 10 + (mh >> 1));
                    }
                    if( mapH > MAP_VIEW_TILES_Y ) {
                        if( arrowBlink && camOffY > 0 ) {
                            g.setColor(14856716);
                        }  else  {
                            g.setColor(6179331);
                        }
                        drawArrow(g, 2, MAP_VIEW_X + (mw >> 1), 6);
                        if( arrowBlink && camOffY < MAP_PX_H - MAP_VIEW_PX_H ) {
                            g.setColor(14856716);
                        }  else  {
                            g.setColor(6179331);
                        }
                        drawArrow(g, 3, MAP_VIEW_X + (mw >> 1), mh + 8 + 2 + 1 + 1);
                    }
                    // First cell under the window. When the map fits, the loop covers the whole
                    // map, otherwise one extra column or row is added if the map has it.
                    int startCol = camOffX / 6;
                    int startRow = camOffY / 6;
                    int endCol;
                    if( mapW <= MAP_VIEW_TILES_X ) {
                        endCol = mapW - startCol;
                    }  else  {
                        endCol = startCol + MAP_VIEW_TILES_X + (startCol + MAP_VIEW_TILES_X < mapW ? 1 : 0);
                    }
                    int endRow;
                    if( mapH <= MAP_VIEW_TILES_Y ) {
                        endRow = mapH - startRow;
                    }  else  {
                        endRow = startRow + MAP_VIEW_TILES_Y + (startRow + MAP_VIEW_TILES_Y < mapH ? 1 : 0);
                    }
                    // A map that fits is centred in the window; otherwise it is shifted left by
                    // the sub-cell scroll, e.g. camOffX 20 gives -2.
                    int drawX = MAP_VIEW_X + (mapW <= MAP_VIEW_TILES_X ? MAP_VIEW_PX_W - mapW * 6 >> 1 : 0 - camOffX % 6);
                    int drawY = 10 + (mapH <= MAP_VIEW_TILES_Y ? MAP_VIEW_PX_H - mapH * 6 >> 1 : 0 - camOffY % 6);
                    int rowY = drawY;
                    int floorColor;
                    int dotColor;
                    int wallColor;
                    // Colours are picked per group of five levels.
                    switch( Core.level / 5 ) {
                    case 0:
                        floorColor = 4936795;
                        dotColor = 7306116;
                        wallColor = 8952229;
                        break;
                    case 1:
                        floorColor = 7229224;
                        dotColor = 10057805;
                        wallColor = 12886386;
                        break;
                    case 2:
                        floorColor = 6961979;
                        dotColor = 10835801;
                        wallColor = 14709624;
                        break;
                    case 3:
                        floorColor = 4412460;
                        dotColor = 6847309;
                        wallColor = 9282159;
                        break;
                    default:
                        floorColor = 0;
                        dotColor = 0;
                        wallColor = 0;
                        break;
                    }
                    g.setClip(MAP_VIEW_X, 10, MAP_VIEW_PX_W, MAP_VIEW_PX_H);
                    for( int row = startRow; row < endRow; row++ ) {
                        int cellX = drawX;
                        for( int col = startCol; col < endCol; col++ ) {
                            byte cell = tiles[col][row];
                            int tileType = cell & 0x3F;
                            // bit 0x40 marks explored cells
                            if( Core.difficulty == 0 || (cell & 0x40) != 0 ) {
                                g.setColor(floorColor);
                                g.fillRect(cellX, rowY, 6, 6);
                                g.setColor(wallColor);
                                if( !isBlocking(tileType, false) ) {
                                    // On difficulty 0 only explored floor cells get a centre dot,
                                    // so that mode still shows where the hero has been.
                                    if( tileType == 0 && Core.difficulty == 0 && (cell & 0x40) != 0 ) {
                                        g.setColor(dotColor);
                                        g.fillRect(cellX + 2, rowY + 2, 2, 2);
                                        g.setColor(wallColor);
                                    }
                                }  else  {
                                    // Wall types get vertical bars, full blocks or horizontal
                                    // bars; types 11 to 14 get a coloured passage line that joins
                                    // neighbouring 12/14 on the right and 11/13 on the left.
                                    switch( tileType ) {
                                    case 1:
                                    case 2:
                                        g.fillRect(cellX + 1, rowY, 4, 6);
                                        break;
                                    case 3:
                                    case 4:
                                        g.fillRect(cellX, rowY, 6, 6);
                                        break;
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 10:
                                        g.fillRect(cellX, rowY + 1, 6, 4);
                                        break;
                                    case 11:
                                    case 12:
                                    case 13:
                                    case 14:
                                        g.setColor(0);
                                        g.fillRect(cellX, rowY + 3 - 1, 6, 4);
                                        if( tileType == 11 || tileType == 12 ) {
                                            g.setColor(16711680);
                                        }  else  if( tileType == 13 || tileType == 14 ) {
                                            g.setColor(50688);
                                        }
                                        if( col + 1 < endCol && ((tiles[col + 1][row] & 0x3F) == 12 || (tiles[col + 1][row] & 0x3F) == 14) ) {
                                            g.fillRect(cellX + 1, rowY + 3, 5, 1);
                                        }
                                        // The leftmost visible column draws no left link, since its
                                        // neighbour is not drawn.
                                        if( col - 1 >= startCol && ((tiles[col - 1][row] & 0x3F) == 11 || (tiles[col - 1][row] & 0x3F) == 13) ) {
                                            g.fillRect(cellX, rowY + 3, 5, 1);
                                        }
                                        g.setColor(wallColor);
                                        g.fillRect(cellX, rowY, 6, 2);
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            }
                            // Key tiles are drawn whether explored or not, in the same colours as
                            // the key legend.
                            if( tileType >= 36 && tileType <= 39 ) {
                                g.setColor(0);
                                g.fillRect(cellX + 1, rowY, 4, 6);
                                g.fillRect(cellX, rowY + 1, 6, 4);
                                switch( tileType ) {
                                case 36:
                                    g.setColor(3730262);
                                    break;
                                case 37:
                                    g.setColor(16767312);
                                    break;
                                case 38:
                                    g.setColor(2271231);
                                    break;
                                case 39:
                                    g.setColor(16726972);
                                    break;
                                default:
                                    break;
                                }
                                g.fillRect(cellX + 1, rowY + 1, 4, 4);
                                g.setColor(wallColor);
                            }
                            cellX += 6;
                        }
                        rowY += 6;
                    }
                    // pulsing hero marker
                    int pulse = (int)(frameTime % 1151L) / 384;
                    g.setColor(0);
                    g.fillRect(drawX + (Actor.hero.tileX - startCol) * 6 + pulse, drawY + (Actor.hero.tileY - startRow) * 6 + pulse - 1,
                            6 - (pulse << 1), 6 - (pulse << 1) + 2);
                    g.fillRect(drawX + (Actor.hero.tileX - startCol) * 6 + pulse - 1, drawY + (Actor.hero.tileY - startRow) * 6 + pulse,
                            6 - (pulse << 1) + 2, 6 - (pulse << 1));
                    g.setColor(16777215);
                    g.fillRect(drawX + (Actor.hero.tileX - startCol) * 6 + pulse, drawY + (Actor.hero.tileY - startRow) * 6 + pulse,
                            6 - (pulse << 1), 6 - (pulse << 1));
                    g.setClip(0, 0, Core.width, Core.height);
                    int legendX = MAP_VIEW_X + 3 + 1;
                    int legendY = mh + 8 + 6 - 3 - 1 + 3 + 1;
                    int keysX = MAP_VIEW_X + (MAP_VIEW_PX_W >> 1) + 2;
                    int keysY = legendY + 3 + 1;
                    g.setColor(0);
                    g.fillRect(legendX - 1, legendY - 1, 6, 6);
                    g.fillRect(legendX - 1, legendY + 3 + 6 - 1, 6, 12);
                    g.fillRect(keysX - 1, keysY - 1, 12, 12);
                    g.setColor(16777215);
                    g.fillRect(legendX, legendY, 4, 4);
                    g.setColor(50688);
                    g.fillRect(legendX, legendY + 3 + 6, 4, 4);
                    g.setColor(16711680);
                    g.fillRect(legendX, legendY + 3 + 12, 4, 4);
                    g.setColor(3730262);
                    g.fillRect(keysX, keysY, 4, 4);
                    g.setColor(16767312);
                    g.fillRect(keysX + 6, keysY, 4, 4);
                    g.setColor(2271231);
                    g.fillRect(keysX, keysY + 6, 4, 4);
                    g.setColor(16726972);
                    g.fillRect(keysX + 6, keysY + 6, 4, 4);
                    int labelY = legendY - 2;
                    Core.setFont(Core.smallFont);
                    Core.drawText(g, Core.getText(73), legendX + 7, labelY - (Core.fontHeight >> 2), 0);
                    Core.drawText(g, Core.getText(74), legendX + 7, labelY + 12 - (Core.fontHeight >> 2), 0);
                    Core.drawText(g, Core.getText(75), keysX + 7 + 6, labelY + 6 + 1 - (Core.fontHeight >> 2) - 1, 0);
                    Core.setFont(0);
                    Core.drawText(g, Core.getText(72), Core.textCenterX, BUTTON_Y, 1);
                }  else  {
                    Core.fillGradient(g, true, 0, 0, Core.width, Core.height, 8060937, 4128778);
                    Core.setFont(0);
                    if( state == 4 ) {
                        Core.drawText(g, Core.getText(77), Core.textCenterX, 3, 1);
                        int menuStartY = 3 + (Core.fontHeight >> 1);
                        Core.setFont(Core.smallFont);
                        // When the help text reaches its end, inputFlags is set to 128 so the next
                        // update goes back to the menu.
                        if( Core.drawScrollingText(g, Core.getText(105), Core.canvasWidth >> 4, menuStartY + Core.fontHeight, Core.canvasWidth - (Core.canvasWidth >> 3), Core.height - menuStartY - GameCanvas.barHeight,
                                menuScroll >> 8, 1) ) {
                            inputFlags = 128;
                        }
                        leftKey = scrollDir != 0 ? 3 : 0;
                    }  else  {
                        Core.drawText(g, Core.getText(14) + " " + (Core.level + 1), Core.centerX, 3, 1);
                        int menuStartY = 3 + (Core.fontHeight >> 1);
                        if( Core.gameMode == 0 && state == 2 ) {
                            int scoreY = menuStartY + (Core.fontHeight >> 1);
                            Core.setFont(Core.smallFont);
                            Core.drawText(g, Core.getText(49) + Core.score, Core.centerX, scoreY, 1);
                            menuStartY = scoreY + (Core.fontHeight >> 1);
                        }  else  {
                            Core.setFont(Core.smallFont);
                        }
                        int areaH = Core.height - GameCanvas.barHeight - menuStartY;
                        int menuSpacing;
                        // Spacing is capped at 4/3 of the font height; e.g. 150 pixels for 5 lines
                        // gives 25, capped to 16 with a 12-pixel font.
                        if( (menuSpacing = areaH / (menuCount + 1)) > Core.fontHeight + Core.fontHeight / 3 ) {
                            menuSpacing = Core.fontHeight + Core.fontHeight / 3;
                        }
                        int menuCenterY = (areaH >> 1) + menuStartY - ((menuCount + 1) * menuSpacing >> 1);
                        // The highlight sits one spacing lower per selected line, matching the
                        // loop below, which steps down before drawing each line.
                        int selY = menuCenterY + (menuSel + 1) * menuSpacing + 1;
                        g.setClip(0, 0, Core.width, Core.height);
                        g.setColor(11010060);
                        g.fillRect(0, selY, Core.canvasWidth, Core.fontHeight - 1);
                        for( int i = 0; i < menuCount; i++ ) {
                            menuCenterY += menuSpacing;
                            Core.drawText(g, Core.getText(menuItems[i]), Core.centerX, menuCenterY, 1);
                        }
                    }
                }
                if( state != 5 ) {
                    g.setClip(0, 0, Core.width, Core.height);
                }
                GameCanvas.drawBar(g, 8060937);
                host.drawSoftKeys(g, leftKey, 4);
                return;
            }
        case 8:
            // Nothing is drawn, so the last frame stays on screen.
            return;
        case 13:
        case 14:
            {
                // The box is centred and sized from introX/introY, converted from fixed point.
                int left = Core.centerX - (introX >> 10);
                textTop = Core.centerY - (introY >> 10);
                int introW = introX << 1 >> 10;
                int introH = introY << 1 >> 10;
                int introRight = left + introW;
                int introBottom = textTop + introH;
                g.setColor(0);
                g.drawRect(left - 6 - 1, textTop - 6 - 1, introW + 12 + 1, introH + 12 + 1);
                g.setColor(8060937);
                g.fillRect(left - 6, textTop - 6, introW + 12, introH + 12);
                Core.fillGradient(g, true, left + 3, textTop + 3, introRight - left - 6, introBottom - textTop - 10, 4128778, 8060937);
                drawFrame(g, left, textTop, introRight - left, introBottom - textTop);
                if( introDone ) {
                    int line = 0;
                    if( levelWon ) {
                        Core.setFont(Core.smallFont);
                        textLineH = Core.fontHeight - 3;
                        // The first line moves down half a line when coins remain, since the bonus
                        // line is left out, and one line when there is no unlock paragraph.
                        textY = textTop + (Core.fontHeight >> 1) - 3 + (coinsLeft == 0 ? 0 : textLineH >> 1) + (levelWon && showWin ? 0 : textLineH);
                        Core.drawText(g, Core.getText(14) + (Core.level + 1), Core.textCenterX, textY, 1);
                        line++;
                        Core.drawText(g, Core.getText(64), Core.textCenterX, textY + textLineH, 1);
                        String coinText = Core.coins / 10 + " / " + totalCoins;
                        line += 2;
                        Core.drawText(g, Core.getText(65), left + 10, textY + textLineH * 3, 0);
                        Core.drawText(g, coinText, introRight - 10, textY + textLineH * 3, 2);
                        if( coinsLeft == 0 && levelWon ) {
                            line++;
                            Core.drawText(g, Core.getText(66), left + 10, textY + (textLineH << 2), 0);
                            Core.drawText(g, Integer.toString(bonusPoints), introRight - 10, textY + (textLineH << 2), 2);
                        }
                        line++;
                        Core.drawText(g, Core.getText(68), left + 10, textY + textLineH * line, 0);
                        if( timeLeft > 0 ) {
                            Core.drawText(g, Integer.toString(Math.max(0, timeLeft >> 10)), introRight - 10, textY + textLineH * line, 2);
                        }  else  {
                            Core.drawText(g, "0", introRight - 10, textY + textLineH * line, 2);
                        }
                        line++;
                        Core.drawText(g, Core.getText(69), left + 10, textY + textLineH * line, 0);
                        Core.drawText(g, Integer.toString(Core.score), introRight - 10, textY + textLineH * line, 2);
                        line++;
                        // Once time and coins are both counted out, a prompt blinks on a 512 ms
                        // cycle.
                        if( timeLeft <= 0 && Core.coins <= 0 && (frameTime & 0x200L) > 256L ) {
                            Core.drawText(g, Core.getText(7), Core.textCenterX, textY + textLineH * line + (Core.fontHeight >> 2), 1);
                        }
                        line++;
                        if( levelWon && showWin ) {
                            Core.drawParagraph(g, Core.getText(90), left + 4 + 3, textY + 2 + textLineH * line + (Core.fontHeight >> 2), introRight - left - 8, 1,
                                    textLineH - (textLineH >> 2));
                            break;
                        }
                    }  else  {
                        Core.setFont(0);
                        textY = textTop + (Core.fontHeight >> 1);
                        textLineH = Core.fontHeight - 3;
                        Core.setFont(Core.smallFont);
                        Core.drawText(g, Core.getText(70), Core.textCenterX, textY, 1);
                        Core.setFont(Core.smallFont);
                        Core.drawText(g, Core.getText(71), Core.textCenterX, textY + textLineH, 1);
                        Core.setFont(0);
                        // The lost box shows the remaining seconds, e.g. 9000 ms as "- 9 -".
                        Core.drawText(g, "- " + interludeTicks / 1000 + " -", Core.textCenterX, textY + (textLineH - (textLineH >> 2) << 1) + 2, 1);
                    }
                }
                return;
            }
        case 15:
            paintOverlay(g, false);
            return;
        case 16:
            {
                paintBackground(g);
                int barX = Core.centerX - (Core.centerX >> 1);
                int barY = Core.centerY + 4;
                int barWidth = Core.centerX;
                g.setColor(0);
                g.fillRect(barX + 1, barY + 1, barWidth, 7);
                g.setColor(14856716);
                g.drawRect(barX, barY, barWidth, 8);
                g.setColor(11010060);
                // The bar grows by one 27th of its width per load step.
                g.fillRect(barX + 1, barY + 1, barWidth / 27 * loadStep - 1, 7);
                Core.setFont(0);
                Core.drawText(g, Core.getText(14) + (Core.level + 1), Core.centerX, Core.centerY - (Core.fontHeight << 1), 1);
                Core.setFont(Core.smallFont);
                Core.drawText(g, Core.getText(36), Core.centerX, Core.centerY - 16, 1);
                return;
            }
        case 17:
        case 23:
            paintBackground(g);
            Core.setFont(Core.smallFont);
            if( showSign ) {
                Core.drawText(g, Core.getText(36), Core.centerX, Core.centerY - 16, 1);
            }  else  if( state == 17 ) {
                Core.drawTextBox(g, Core.getText(37), 8, Core.centerY - Core.fontHeight, Core.width - 16, 1);
            }  else  if( state == 23 ) {
                Core.drawTextBox(g, Core.getText(2), 8, Core.centerY - (Core.fontHeight >> 1), Core.width - 16, 1);
            }
            if( !showSign ) {
                host.drawSoftKeys(g, 5, -1);
            }
            break;
        case 18:
            {
                g.setClip(0, 0, Core.width, Core.height);
                g.setColor(0);
                g.fillRect(0, 0, Core.width, Core.height);
                Core.activeFont = Core.smallFont;
                int imageY = Core.height >> 3;
                briefingImage.draw(g, Core.centerX, imageY, 0);
                String s = null;
                switch( Core.level ) {
                case 4:
                    s = Core.getText(78);
                    break;
                case 9:
                    s = Core.getText(79);
                    break;
                case 14:
                    s = Core.getText(80);
                    break;
                case 19:
                    s = Core.getText(7);
                    break;
                default:
                    break;
                }
                // Only levels 4, 9, 14 and 19 have a caption under the picture.
                if( s != null ) {
                    Core.drawTextBox(g, s, 0, imageY + (briefingImage.heights[0] - 10), Core.width, 1);
                }
                return;
            }
        case 19:
            g.setClip(0, 0, Core.width, Core.height);
            g.setColor(4128778);
            g.fillRect(0, 0, Core.width, Core.height);
            // Reaching the end of the intro text marks it done and clears a pending select so it
            // does not also skip the next screen.
            if( Core.drawScrollingText(g, Core.getText(104), 4, 8, Core.width - 8, Core.height - 16 - GameCanvas.barHeight, textOffset >> 10, 1) ) {
                if( (inputFlags & 0x10) != 0 || inputFlags == 32 ) {
                    inputFlags &= ~0x10;
                    inputFlags &= ~0x20;
                }
                textDone = true;
            }
            GameCanvas.drawBar(g, 8060937);
            if( textScrolling ) {
                host.drawSoftKeys(g, 3, 5);
                break;
            }
            host.drawSoftKeys(g, 0, 5);
            return;
        case 20:
            g.setClip(0, 0, Core.width, Core.height);
            g.setColor(0);
            switch( menuMode ) {
            // Mode 0 draws the map with the companion animation beside the hero until heroReady is
            // set.
            case 0:
                if( !heroReady ) {
                    paintMap(g);
                    ariaSheet.drawAnim(g, Actor.hero.pixelX - camX + 16 + 8, Actor.hero.pixelY - camY, 1, ariaSheet.frameAt(1, animTick2));
                    break screen;
                }
                break;
            case 1:
                // Mode 1 draws nothing and leaves the previous frame on screen.
                break screen;
            case 2:
                if( showDialogue ) {
                    paintDialogue(g);
                    break screen;
                }
                break;
            case 3:
                if( showDialogue ) {
                    paintMap(g);
                    paintHud(g);
                    g.setClip(0, 0, Core.width, Core.height);
                    paintDialogue(g);
                    break screen;
                }
                break;
            case 4:
                paintMap(g);
                paintHud(g);
                paintDialogue(g);
                break screen;
            case 5:
            case 6:
                paintMap(g);
                paintHud(g);
                break screen;
            case 7:
                g.fillRect(0, 0, Core.width, Core.height);
                // The final scene is drawn on black with a grey band at the camera height;
                // camCurX/Y are screen coordinates here.
                Core.fillGradient(g, true, 0, ((int)camCurY >> 10) - 16, Core.width, 16, 0, 8421504);
                Core.fillGradient(g, true, 0, (int)camCurY >> 10, Core.width, 16, 8421504, 0);
                heroSheet.drawAnim(g, (int)camCurX >> 10, (int)camCurY >> 10, Actor.hero.anim, Actor.hero.frame);
                minotaurSheet.drawAnim(g, (int)camCurX >> 10, (int)camCurY >> 10, Actor.boss.anim, Actor.boss.frame);
                break screen;
            case 8:
            case 9:
                g.fillRect(0, 0, Core.width, Core.height);
                Core.fillGradient(g, true, 0, ((int)camCurY >> 10) - 16, Core.width, 16, 0, 8421504);
                Core.fillGradient(g, true, 0, (int)camCurY >> 10, Core.width, 16, 8421504, 0);
                heroSheet.drawAnim(g, (int)camCurX >> 10, (int)camCurY >> 10, Actor.hero.anim, Actor.hero.frame);
                minotaurSheet.drawAnim(g, (int)camCurX >> 10, (int)camCurY >> 10, Actor.boss.anim, Actor.boss.frame);
                if( Actor.hero.frame >= 5 ) {
                    effectSheet.drawAnim(g, (int)camCurX >> 10, (int)camCurY >> 10, 10, moveFrame);
                }
                break;
            case 10:
                // white flash
                if( !heroReady && (sceneTicks < 100 || sceneTicks > 200) ) {
                    g.setClip(0, 0, Core.width, Core.height);
                    g.setColor(16777215);
                }
                g.fillRect(0, 0, Core.width, Core.height);
                break screen;
            default:
                break;
            }
            return;
        default:
            break;
        }
    }

    /**
     * Draws the dialogue panel from panelY down, with a four-line border on top, the portrait for
     * the current line and its scrolling text, and marks the text done when it has fully shown.
     */
    private void paintDialogue(Graphics g) {
        Core.fillGradient(g, true, 0, panelY >> 10, Core.width, Core.height - (panelY >> 10), 8060937, 4128778);
        int transY = panelY >> 10;
        g.setColor(13673501);
        g.drawLine(0, transY - 3, Core.width, transY - 3);
        g.setColor(16772016);
        g.drawLine(0, transY - 2, Core.width, transY - 2);
        g.setColor(4128777);
        g.drawLine(0, transY - 1, Core.width, transY - 1);
        g.setColor(13804573);
        g.drawLine(0, transY, Core.width, transY);
        if( textScrolling ) {
            host.drawSoftKeys(g, 3, 5);
        }  else  {
            host.drawSoftKeys(g, 0, 5);
        }
        // portrait shown next to each dialogue line
        int faceFrame = 0;
        // Portrait frame by script line; frame 2 puts the portrait on the right.
        if( scriptStep == 93 ) {
            faceFrame = 1;
        }  else  if( scriptStep == 94 ) {
            faceFrame = 0;
        }  else  if( scriptStep >= 95 && scriptStep <= 99 ) {
            faceFrame = 2;
        }  else  if( scriptStep >= 100 && scriptStep <= 102 ) {
            faceFrame = 0;
        }  else  if( scriptStep == 103 ) {
            faceFrame = 2;
        }
        int textLeft;
        int faceX;
        // Frames 2 and 3 put the portrait on the right and the text on the left.
        if( faceFrame != 2 && faceFrame != 3 ) {
            textLeft = textX;
            faceX = hudLeft;
        }  else  {
            textLeft = textX2;
            faceX = hudRight;
        }
        faceSheet.draw(g, faceX, hudTop, faceFrame);
        // drawScrollingText is only asked while the text is unfinished, and its true result marks
        // it finished.
        if( !textDone && Core.drawScrollingText(g, Core.getText(scriptStep), textLeft, hudTop, textW, textH, textOffset >> 10, 0) ) {
            if( (inputFlags & 0x10) != 0 || inputFlags == 32 ) {
                inputFlags &= ~0x10;
            }
            textDone = true;
        }
    }

    /**
     * With cinematicBars it draws only the letterbox bars. Otherwise it draws the panel transition
     * for the current subState.
     */
    private void paintOverlay(Graphics g, boolean cinematicBars) {
        if( cinematicBars ) {
            g.setClip(0, 0, Core.width, Core.height);
            g.setColor(0);
            g.fillRect(0, 0, Core.width, letterboxHeight >> 10);
            g.fillRect(0, Core.height - (letterboxHeight >> 10), Core.width, letterboxHeight >> 10);
            return;
        }
        switch( subState ) {
        case 1:
        case 3:
            {
                // While heroReady is set, the briefing picture and its caption replace the map if
                // a picture is loaded.
                if( heroReady ) {
                    Core.setFont(0);
                    g.setClip(0, 0, Core.width, Core.height);
                    if( briefingImage != null ) {
                        int imgH = briefingImage.heights[0] + Core.fontHeight;
                        int imgY = Core.height - imgH >> 1;
                        briefingImage.draw(g, Core.centerX, imgY + briefingImage.offsets[0], 0);
                        Core.drawText(g, Core.getText(93), Core.centerX, imgY + imgH - Core.fontHeight, 1);
                        return;
                    }
                    break;
                }
                paintMap(g);
                paintHud(g);
                g.setClip(0, 0, Core.width, Core.height);
                Core.fillGradient(g, true, 0, panelY >> 10, Core.width, Core.height - (panelY >> 10), 8060937, 4128778);
                int overlayY = panelY >> 10;
                g.setColor(13673501);
                g.drawLine(0, overlayY - 3, Core.width, overlayY - 3);
                g.setColor(16772016);
                g.drawLine(0, overlayY - 2, Core.width, overlayY - 2);
                g.setColor(4128777);
                g.drawLine(0, overlayY - 1, Core.width, overlayY - 1);
                g.setColor(13804573);
                g.drawLine(0, overlayY, Core.width, overlayY);
                break;
            }
        case 2:
        case 4:
            g.setColor(0);
            g.setClip(0, 0, Core.width, Core.height);
            // The closing frame: side bars panelHeight wide, a top bar letterboxHeight tall and
            // everything below panelY in black, outlined, all in plain pixels.
            g.fillRect(0, 0, panelHeight, Core.height);
            g.fillRect(Core.width - panelHeight, 0, panelHeight, Core.height);
            g.fillRect(0, 0, Core.width, letterboxHeight);
            g.fillRect(0, panelY, Core.width, Core.height - panelY);
            g.setColor(14856716);
            g.drawRect(panelHeight, letterboxHeight, Core.width - (panelHeight << 1), panelY - letterboxHeight);
            return;
        default:
            break;
        }
    }

    /**
     * Enters a state, doing its entry work first, so the old state is still visible in state while
     * it runs.
     */
    public final void setState(byte newState) {
        // Menu states do not overwrite lastState, so nested menus still return to the state before
        // the first menu.
        if( state != 2 && state != 3 && state != 22 && state != 5 && state != 6 && state != 4 ) {
            lastState = state;
        }
        switch( newState ) {
        case 1:
            // Stopping the music here lets update restart pendingTrack.
            Core.stopSound();
            break;
        case 4:
            menuScroll = 0;
            // Help falls through into the menu setup, which resets menuSel and builds the main
            // list as well.
            scrollDir = scrollStep;
            // fall through
        case 2:
        case 3:
        case 6:
        case 22:
            {
                menuSel = 0;
                int count = 0;
                if( newState == 3 ) {
                    menuItems[count++] = 28;
                    menuItems[count++] = 30;
                }  else  if( newState == 22 ) {
                    menuItems[count++] = 29;
                    menuItems[count++] = 30;
                }  else  if( newState == 6 ) {
                    menuItems[count++] = Core.soundOn ? 15 : 16;
                    menuItems[count++] = Core.vibrationOn ? 18 : 19;
                }  else  {
                    menuItems[count++] = 43;
                    menuItems[count++] = 52;
                    menuItems[count++] = 11;
                    menuItems[count++] = 77;
                    menuItems[count++] = 31;
                }
                menuCount = count;
                break;
            }
        case 5:
            needRedraw = true;
            MAP_PX_W = mapW * 6;
            MAP_PX_H = mapH * 6;
            // Centres the window on the hero, e.g. tileX 30 with a 138-pixel window gives 180 - 69
            // + 4 = 115, then clamps it to the map.
            if( (camOffX = Actor.hero.tileX * 6 - (MAP_VIEW_PX_W >> 1) + 3 + 1) < 0 ) {
                camOffX = 0;
            }  else  if( camOffX > MAP_PX_W - MAP_VIEW_PX_W ) {
                camOffX = Math.max(0, MAP_PX_W - MAP_VIEW_PX_W);
            }
            if( (camOffY = Actor.hero.tileY * 6 - (MAP_VIEW_PX_H >> 1) + 3 + 1) < 0 ) {
                camOffY = 0;
            }  else  if( camOffY > MAP_PX_H - MAP_VIEW_PX_H ) {
                camOffY = Math.max(0, MAP_PX_H - MAP_VIEW_PX_H);
            }
            // walls next to explored floor count as explored too
            for( int ty = 0; ty < mapH; ty++ ) {
                for( int tx = 0; tx < mapW; tx++ ) {
                    int obj;
                    if( !isBlocking(tiles[tx][ty], false) && (tiles[tx][ty] & 0x40) != 0 && ((obj = tiles[tx][ty] & 0x3F) < 36 || obj > 39) ) {
                        for( int dy = -1; dy <= 1; dy++ ) {
                            for( int dx = -1; dx <= 1; dx++ ) {
                                if( isBlocking(tiles[tx + dx][ty + dy], false) ) {
                                    tiles[tx + dx][ty + dy] |= 0x40;
                                }
                            }
                        }
                    }
                }
            }
            if( state != 1 && state != 7 ) {
                mapFromMenu = true;
                break;
            }
            mapFromMenu = false;
            break;
        case 7:
            // Exit play starts the boss action, track 5, and deactivates every type-1 actor.
            Actor.boss.setAction(26);
            Core.stopSound();
            pendingTrack = 5;
            for( int i = 0; i < Actor.all.length; i++ ) {
                Actor actor = Actor.all[i];
                if( actor.type != 20 && actor.type == 1 ) {
                    actor.active = false;
                }
            }
            break;
        case 10:
            // With time left the hero respawns with the drag sequence; otherwise phase 4 leads to
            // the lost box.
            if( timeLeft > 0 ) {
                beginDrag(0);
                subState = 1;
                break;
            }
            subState = 4;
            break;
        case 11:
            // Starts the clamped camera path from the hero to the exit and resets the bars and
            // panel.
            startCameraMove(Actor.hero.posX + 8192, Actor.hero.posY, exitPxX << 10, exitPxY << 10, 0L, true);
            followHero = true;
            subState = 1;
            moveFrame = 0;
            moveTicks = 0;
            letterboxHeight = 0;
            panelY = Core.height;
            panelUp = false;
            panelDown = false;
            break;
        case 12:
            moveTicks = 0;
            levelWon = true;
            break;
        case 13:
            introTicks = 0;
            introX = 0;
            introY = 0;
            introDone = false;
            // introY is zero here, so the text starts at the screen centre before the box grows.
            textTop = Core.centerY - (introY >> 10);
            textLineH = Core.fontHeight - 3;
            textY = textTop + (Core.fontHeight >> 1) - 3 + (coinsLeft == 0 ? 0 : textLineH >> 1) + (levelWon && showWin ? 0 : textLineH);
            if( !levelWon ) {
                interludeTicks = 9000;
            }
            break;
        case 14:
            introTicks = 0;
            moveTicks = 0;
            break;
        case 15:
            // Going into a later cutscene mode asks paint for one actor update first.
            if( nextState == 20 && menuMode > 1 ) {
                pendingActorUpdate = true;
            }
            switch( subState ) {
            case 1:
                panelUp = false;
                // Panel starts at the bottom edge in fixed point, ready to slide up.
                panelY = Core.height - 1 << 10;
                break;
            case 2:
                panelHeight = 1;
                letterboxHeight = 1;
                panelY = Core.height - 1;
                // The closing frame is sized around the text line of the result box.
                slideWidth = Core.textWidth(Core.getText(64)) + 4;
                slideOffset = (Core.fontHeight << 1) - (Core.fontHeight >> 2);
                slideFromX = Core.centerX - (slideWidth >> 1);
                slideFromY = textY;
                introTicks = 0;
                moveTicks = 0;
                break;
            case 3:
                panelUp = false;
                panelDown = false;
                break;
            default:
                break;
            }
            break;
        case 16:
            // gameMode 0 saves the score for a retry; the other mode always loads as a retry.
            if( Core.gameMode == 0 ) {
                Core.savedScore = Core.score;
            }  else  {
                Core.retrying = true;
            }
            if( Core.level > Core.maxLevel ) {
                Core.maxLevel = Core.level;
            }
            Core.saveSettings(false);
            loadStep = 0;
            break;
        case 18:
            if( Core.level == 19 ) {
                Core.endingSeen = true;
            }
            break;
        case 19:
            resetScroll();
            break;
        case 20:
            if( menuMode == 0 ) {
                Core.stopSound();
                pendingTrack = 5;
                Actor.boss.setAction(23);
            }  else  if( menuMode == 10 ) {
                sceneTicks = 400;
                sceneStage = 1;
                modeTimer = 0L;
            }
            // The cutscene does not use subState, so it is set outside the panel's phase values.
            subState = -1;
            break;
        case 30:
            subState = 1;
            followHero = true;
            break;
        default:
            break;
        }
        // Leaving the mini-map sets the small font again.
        if( state == 5 ) {
            Core.setFont(Core.smallFont);
        }
        state = newState;
    }

    /**
     * Draws the 64x64 background tiles, then the gates, then each tile row with its doors,
     * switches, tiles, actors and hero in order, so lower rows overlap higher ones.
     */
    private final void paintMap(Graphics g) {
        // The 64-pixel background tiles scroll with the camera, shifted 16 pixels to allow for
        // camY reaching -16.
        int bgCol = camX % 64;
        int bgRow = camY % 64 + 16;
        for( int sx = -bgCol; sx < Core.width; sx += 64 ) {
            for( int sy = -bgRow; sy < Core.height; sy += 64 ) {
                g.drawImage(backgroundImage, sx, sy, 0);
            }
        }
        // Gates are drawn first, so every row's contents cover them.
        for( int i = 0; i < gatePositions.length; i++ ) {
            byte itemCol = gatePositions[i][1];
            byte itemRow = gatePositions[i][2];
            if( itemCol >= firstTileX && itemCol < lastTileX && itemRow >= firstTileY && itemRow < lastTileY ) {
                int screenX = (itemCol << 4) - camX;
                int screenY = (itemRow << 4) - camY;
                if( (tiles[itemCol][itemRow] & 0x3F) == 44 ) {
                    itemSheet.draw(g, screenX, screenY, 10);
                }  else  {
                    itemSheet.draw(g, screenX, screenY, 11);
                }
            }
        }
        int drawY = drawStartY;
        for( int row = firstTileY; row < lastTileY; row++ ) {
            // Row -1 exists only when camY is -16 and has no tiles.
            if( row != -1 ) {
                int drawX = drawEndX;
                int colLeft;
                // Doors in the column just left of the window are still drawn, at drawStartX - 16,
                // so a door sprite wider than its tile is not cut off.
                if( firstTileX > 0 && ((colLeft = tiles[firstTileX - 1][row] & 0x3F) == 41 || colLeft == 42) ) {
                    doorSheet.draw(g, drawStartX - 16, drawY, colLeft - 41);
                }
                int colRight;
                if( lastTileX < mapW - 1 && ((colRight = tiles[lastTileX][row] & 0x3F) == 41 || colRight == 42) ) {
                    doorSheet.draw(g, drawEndX + 16, drawY, colRight - 41);
                }
                for( int i = 0; Actor.linked != null && i < Actor.linked.length; i++ ) {
                    if( Actor.linked[i].visible && Actor.linked[i].tileY == row ) {
                        paintSprite(g, Actor.linked[i]);
                    }
                }
                // columns are drawn right to left
                int col = lastTileX;
                while( true ) {
                    col--;
                    if( col < firstTileX ) {
                        break;
                    }
                    int drawType;
                    if( (drawType = tiles[col][row] & 0x3F) != 16 && drawType != 15 ) {
                        if( isBlocking(drawType, false) ) {
                            if( drawType == 3 || drawType == 4 ) {
                                int leftType;
                                // A block wall gets a side cap from each blocking neighbour's
                                // type, e.g. a left neighbour of type 7 gives frame 5 + 6 + 1 =
                                // 12; neighbours outside 5..10 use 10.
                                if( col > 0 && isBlocking(leftType = tiles[col - 1][row] & 0x3F, false) && leftType != 16 && leftType != 15 ) {
                                    if( leftType < 5 || leftType > 10 ) {
                                        leftType = 10;
                                    }
                                    tileSheet.draw(g, drawX, drawY, 5 + (leftType - 5) * 3 + 1);
                                }
                                int rightType;
                                if( col < mapW - 1 && isBlocking(rightType = tiles[col + 1][row] & 0x3F, false) && rightType != 16 && rightType != 15 ) {
                                    if( rightType < 5 || rightType > 10 ) {
                                        rightType = 10;
                                    }
                                    tileSheet.draw(g, drawX, drawY, 5 + (rightType - 5) * 3 + 2);
                                }
                            }
                            boolean withOverlay = false;
                            // Wall types 5 to 10 use every third frame, 5, 8, ... 20.
                            if( drawType >= 5 && drawType <= 10 ) {
                                drawType = 5 + (drawType - 5) * 3;
                            }  else  if( drawType == 11 ) {
                                drawType = 23;
                                withOverlay = true;
                            }  else  if( drawType == 12 ) {
                                drawType = 24;
                                withOverlay = true;
                            }  else  if( drawType == 13 ) {
                                drawType = 23;
                            }  else  if( drawType == 14 ) {
                                drawType = 24;
                            }
                            tileSheet.draw(g, drawX, drawY, drawType);
                            if( withOverlay ) {
                                tileSheet.draw(g, drawX, drawY, drawType == 23 ? 25 : 26);
                            }
                        }  else  {
                            if( drawType >= 32 && drawType <= 35 ) {
                                int itemIdx = drawType - 32;
                                int animFrame = itemSheet.frameAt(itemIdx, animTick);
                                itemSheet.drawAnim(g, drawX, drawY, itemIdx, animFrame);
                            }
                            switch( drawType ) {
                            case 0:
                                break;
                            case 40:
                                // A trap is drawn two pixels lower unless the tile below blocks.
                                if( isBlocking(tiles[col][row + 1], false) ) {
                                    trapSheet.draw(g, drawX, drawY, 11);
                                    break;
                                }
                                trapSheet.draw(g, drawX, drawY + 2, 11);
                                break;
                            case 41:
                                doorSheet.draw(g, drawX, drawY, 0);
                                break;
                            case 42:
                                doorSheet.draw(g, drawX, drawY, 1);
                                break;
                            case 43:
                                // Only the start tile animates: first a wake-up run, then a loop;
                                // other type-43 tiles show a still frame.
                                if( col == startTileX && row == startTileY ) {
                                    if( !checkpointAwake ) {
                                        iconFrame = trapSheet.frameAt(6, checkpointTime);
                                        trapSheet.drawAnim(g, drawX, drawY, 6, iconFrame);
                                        if( isAnimFinished(trapSheet, 6, checkpointTime, iconFrame) ) {
                                            checkpointAwake = true;
                                        }
                                        break;
                                    }
                                    iconFrame = trapSheet.frameAt(7, checkpointTime);
                                    trapSheet.drawAnim(g, drawX, drawY, 7, iconFrame);
                                    break;
                                }
                                trapSheet.drawAnim(g, drawX, drawY, 6, 0);
                                break;
                            default:
                                if( drawType >= 36 && drawType <= 39 ) {
                                    int keyIdx = drawType - 36;
                                    keyFrame = keySheets[keyIdx].frameAt(0, animTick3);
                                    keySheets[keyIdx].drawAnim(g, drawX, drawY, 0, keyFrame);
                                    // keys near the hero show up on the mini-map
                                    if( Math.abs(Actor.hero.pixelX - camX - drawX) < 80 && Math.abs(Actor.hero.pixelY - camY - drawY) < 80 ) {
                                        tiles[(drawX + camX) / 16][(drawY + camY) / 16] |= 0x40;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    drawX -= 16;
                }
                for( int i = 0; Actor.others != null && i < Actor.others.length; i++ ) {
                    // Actors on the row just below the window are drawn with the last row, so they
                    // still appear at the bottom edge.
                    if( Actor.others[i].tileY == row || Actor.others[i].tileY == lastTileY && row + 1 == lastTileY ) {
                        paintSprite(g, Actor.others[i]);
                    }
                }
                if( Actor.boss.tileY == row ) {
                    paintSprite(g, Actor.boss);
                }
                boolean dmgBlink = true;
                if( Actor.invulnerable > 0 ) {
                    // While invulnerable, the hero is hidden for 100 ms of every 200.
                    dmgBlink = frameTime % 200L > 100L;
                }
                // The hero is not drawn while being carried in respawn phase 2, since the drag
                // sprite stands in.
                if( Actor.hero.visible && Actor.hero.tileY == row && (state != 10 || subState != 2) && dmgBlink ) {
                    Actor.hero.sprite.drawAnim(g, Actor.hero.pixelX - camX + bonusTimer, Actor.hero.pixelY - camY + bonusCounter, Actor.hero.anim, Actor.hero.frame);
                    if( Actor.hero.state == 15 && Actor.effectTarget != -1 && Actor.hero.anim != 25 + Actor.hero.direction ) {
                        effectSheet.drawAnim(g, Actor.effectX - camX, Actor.effectY - camY, Actor.hero.anim - 29, Actor.hero.frame);
                    }
                }
                // The exit opening animation plays on the exit's row during exit phase 2.
                if( state == 11 && subState == 2 && exitY == row ) {
                    tileSheet.drawAnim(g, exitPxX - camX, exitPxY - camY, 0, moveFrame);
                }
            }
            drawY += 16;
        }
        if( isDragging ) {
            int dragAnim = 5;
            // The drag sprite plays animation 4 in phase 2 and animation 5 otherwise.
            if( subState == 2 ) {
                dragAnim = 4;
            }
            moveFrame = trapSheet.frameAt(dragAnim, moveTicks);
            trapSheet.drawAnim(g, (dragX >> 10) - camX, (dragY >> 10) - camY, dragAnim, moveFrame);
        }
    }

    /**
     * Maps the host's game actions to bits in inputFlags. Directions and select add bits, while 32
     * and 128 replace the whole set and each is ignored while the other is pending.
     */
    public static final void onKeyDown(int action) {
        if( action == 2 ) {
            inputFlags |= 8;
            return;
        }
        if( action == 5 ) {
            inputFlags |= 4;
            return;
        }
        if( action == 6 ) {
            inputFlags |= 2;
            return;
        }
        if( action == 1 ) {
            inputFlags |= 1;
            return;
        }
        if( action == 8 ) {
            inputFlags |= 0x10;
            return;
        }
        if( action == 48 ) {
            inputFlags |= 0x40;
            return;
        }
        if( action == 32 && (inputFlags & 0x80) == 0 ) {
            inputFlags = 32;
            return;
        }
        if( action == 128 && (inputFlags & 0x20) == 0 ) {
            inputFlags = 128;
        }
    }

    /**
     * Clears direction and select bits on release; 32, 128 and 0x40 stay set until the game clears
     * them.
     */
    public static final void onKeyUp(int action) {
        if( action == 2 ) {
            inputFlags &= ~8;
            return;
        }
        if( action == 5 ) {
            inputFlags &= ~4;
            return;
        }
        if( action == 6 ) {
            inputFlags &= ~2;
            return;
        }
        if( action == 1 ) {
            inputFlags &= ~1;
            return;
        }
        if( action == 8 ) {
            inputFlags &= ~0x10;
        }
    }

    /**
     * Draws an actor only when active, visible and shown; types 1 and 21 are drawn 8 pixels right
     * and down.
     */
    private void paintSprite(Graphics g, Actor s) {
        if( s.active && s.visible && s.shown ) {
            if( s.type != 1 && s.type != 21 ) {
                s.sprite.drawAnim(g, s.pixelX - camX, s.pixelY - camY, s.anim, s.frame);
                return;
            }
            s.sprite.drawAnim(g, s.pixelX - camX + 8, s.pixelY - camY + 8, s.anim, s.frame);
        }
    }

    /**
     * Draws the HUD: coin count at the top right, the remaining seconds and timer icon at the top
     * left, held keys along the bottom right, and the hint arrow and text while hintTimer runs.
     */
    private void paintHud(Graphics g) {
        g.setClip(0, 0, Core.canvasWidth, Core.canvasHeight);
        g.setColor(16776960);
        Core.setFont(Core.smallFont);
        int digitRow = itemSheet.heights[9] / 3;
        itemSheet.draw(g, Core.width - 5, digitRow, 23);
        Core.drawText(g, Integer.toString(Core.coins), Core.width - 7 - itemSheet.widths[23], digitRow, 2);
        Core.drawText(g, Integer.toString(Math.max(0, timeLeft >> 10)), itemSheet.widths[9] + 12, digitRow, 0);
        // Under the hourglass the timer icon only shows in the lower half of its 700 ms blink.
        if( hourglassTimer <= 0 || timerBlinkTicks < 350 ) {
            itemSheet.draw(g, itemSheet.widths[9] + 7, digitRow >> 1, 9);
        }
        g.setClip(0, 0, Core.width, Core.height);
        int keyShown = 0;
        for( int ki = 0; ki <= 3; ki++ ) {
            if( keysHeld[ki] ) {
                keyShown++;
                // Each held key is placed half a sprite width further left than the one before.
                keySheets[ki].draw(g, Core.width - 16 - (keySheets[ki].widths[0] >> 1) * keyShown, Core.height, 0);
            }
        }
        if( hintTimer > 0 ) {
            // The arrow animation is chosen by hero direction, with negative directions treated as
            // 0.
            itemSheet.drawAnim(g, Actor.hero.pixelX - camX + 8, Actor.hero.pixelY - camY - 20, 4 + (Actor.hero.direction >= 0 ? Actor.hero.direction : 0), hintFrame);
            if( hintCounter == 0 && frameTime % 800L > 400L ) {
                Core.drawTextBox(g, Core.getText(76), 0, Core.centerY - (Core.fontHeight * 3 >> 1), Core.width, 1);
            }
        }
        if( state != 20 ) {
            host.drawSoftKeys(g, 6, 7);
        }
    }

    /**
     * Draws a 5-pixel arrow pointing left, right, up or down for directions 0 to 3; any other
     * value draws nothing and returns false.
     */
    private static boolean drawArrow(Graphics g, int direction, int x, int y) {
        switch( direction ) {
        case 0:
            g.drawLine(x + 1, y - 2, x - 1, y);
            g.drawLine(x + 1, y + 2, x - 1, y);
            g.drawLine(x + 1, y - 2, x + 1, y + 2);
            break;
        case 1:
            g.drawLine(x - 1, y - 2, x + 1, y);
            g.drawLine(x - 1, y + 2, x + 1, y);
            g.drawLine(x - 1, y - 2, x - 1, y + 2);
            break;
        case 2:
            g.drawLine(x - 2, y + 1, x, y - 1);
            g.drawLine(x + 2, y + 1, x, y - 1);
            g.drawLine(x - 2, y + 1, x + 2, y + 1);
            break;
        case 3:
            g.drawLine(x - 2, y - 1, x, y + 1);
            g.drawLine(x + 2, y - 1, x, y + 1);
            g.drawLine(x - 2, y - 1, x + 2, y - 1);
            break;
        default:
            return false;
        }
        return true;
    }

    /**
     * Draws a bevelled border, light on the top and left and dark on the right and bottom, inset
     * one pixel and shrunk by three.
     */
    private static void drawFrame(Graphics g, int x, int y, int boxWidth, int boxHeight) {
        x++;
        boxWidth -= 3;
        y++;
        boxHeight -= 3;
        int right = x + boxWidth;
        int bottom = y + boxHeight;
        g.setColor(16772016);
        g.drawLine(x, y, right, y);
        g.drawLine(x, y, x, bottom);
        g.setColor(13739037);
        g.drawLine(x, y - 1, right, y - 1);
        g.drawLine(x - 1, y - 1, x - 1, bottom);
        g.setColor(4128778);
        g.drawRect(x + 1, y + 1, boxWidth - 2, boxHeight - 2);
        g.setColor(11964185);
        g.drawLine(right, y, right, bottom);
        g.drawLine(right, bottom, x, bottom);
        g.setColor(7558918);
        g.drawLine(right + 1, y, right + 1, bottom);
        g.drawLine(right, bottom + 1, x, bottom + 1);
        g.setColor(13739037);
        g.drawRect(x + 2, y + 2, boxWidth - 4, boxHeight - 4);
    }

    /**
     * Fills the screen and draws the framed gradient used behind the loading and end screens.
     */
    public static void paintBackground(Graphics g) {
        g.setClip(0, 0, Core.width, Core.height);
        g.setColor(4128778);
        g.fillRect(0, 0, Core.width, Core.height);
        Core.fillGradient(g, true, 8, 8, Core.width - 16, Core.height - 16 - 4 - 1, 4128778, 8060937);
        drawFrame(g, 8, 8, Core.width - 16, Core.height - 16);
    }

    /**
     * Types 1..31 except 15 are walls. With itemsBlock, types 40 and above except 43 block too.
     */
    public static boolean isBlocking(int tileType, boolean itemsBlock) {
        // Only the low six bits count, so the explored bit never changes the answer; e.g. 0x40 | 3
        // still blocks.
        int type = tileType & 0x3F;
        if( !itemsBlock ) {
            if( type > 0 && type <= 31 && type != 15 ) {
                return true;
            }
            return false;
        }
        if( type > 0 && type <= 31 && type != 15 || type >= 40 && type != 43 ) {
            return true;
        }
        return false;
    }

    /**
     * A looping sequence never finishes; otherwise it is finished once its time reaches the
     * sequence duration while on its last frame.
     */
    private static boolean isAnimFinished(Sprite sheet, int seq, int time, int frame) {
        if( sheet.loops[seq] ) {
            return false;
        }
        if( time >= sheet.durations[seq] && frame == sheet.frameCounts[seq] - 1 ) {
            return true;
        }
        return false;
    }

    // Positions are 10-bit fixed point; clamping keeps the camera inside the map
    public static final void startCameraMove(long fromX, long fromY, long toX, long toY, long unused, boolean clamp) {
        if( clamp ) {
            // 16384 is one 16-pixel tile in fixed point; clamping keeps each end about half a
            // screen of tiles away from the map edges.
            int halfCols = mapCols >> 1;
            int halfRows = mapRows >> 1;
            if( fromX < halfCols * 16384 ) {
                fromX = halfCols * 16384;
            }  else  if( (worldPxW << 10) - fromX < halfCols * 16384 ) {
                fromX = (worldPxW << 10) - 16384 * (halfCols - 1);
            }
            if( fromY < halfRows * 16384 ) {
                fromY = 16384 * (halfRows - 1);
            }  else  if( (worldPxH << 10) - fromY < halfRows * 16384 ) {
                fromY = (worldPxH << 10) - halfRows * 16384;
            }
            if( toX < halfCols * 16384 ) {
                toX = halfCols * 16384;
            }  else  if( (worldPxW << 10) - toX < halfCols * 16384 ) {
                toX = (worldPxW << 10) - 16384 * (halfCols - 1);
            }
            if( toY < halfRows * 16384 ) {
                toY = 16384 * (halfRows - 1);
            }  else  if( (worldPxH << 10) - toY < halfRows * 16384 ) {
                toY = (worldPxH << 10) - halfRows * 16384;
            }
        }
        // Duration is the distance in tiles times 256 ms, e.g. 3 tiles across and 4 down gives 5,
        // so 1280 ms; a zero distance uses 500 ms.
        long dx = (Math.abs(fromX - toX) >> 10) / 16L;
        long dy = (Math.abs(fromY - toY) >> 10) / 16L;
        long duration;
        if( (duration = Core.sqrt((int)(dx * dx + dy * dy)) << 8) < 1L ) {
            duration = 500L;
        }
        camFromX = fromX;
        camFromY = fromY;
        camCurX = fromX;
        camCurY = fromY;
        camToX = toX;
        camToY = toY;
        // Starting at 1 means the first step already moves slightly off the start point.
        camElapsed = 1L;
        camDuration = duration;
    }

    /**
     * Moves the camera point linearly along the path and returns true once the time is used up.
     * camCur is not set to camTo at the end, so it stops at the last interpolated point.
     */
    private static boolean stepCamera(int dt) {
        if( camElapsed < camDuration ) {
            camCurX = camFromX + (camToX - camFromX) * camElapsed / camDuration;
            camCurY = camFromY + (camToY - camFromY) * camElapsed / camDuration;
            camElapsed += dt;
            return false;
        }
        return true;
    }

    /**
     * Frees every sheet, map array and Actor list, then leaves the game screen. The next screen
     * depends on the mode and on whether score plus coins beat the fifth high-score entry.
     */
    private void resetGame() {
        Core.stopSound();
        pendingData = null;
        wingsTimer = 0;
        hourglassTimer = 0;
        flashTimer = 0;
        hintTimer = 0;
        itemSheet = null;
        for( int i = 0; i < keySheets.length; i++ ) {
            keySheets[i] = null;
        }
        keySheets = null;
        tileSheet = null;
        heroSheet = null;
        heroSheetAlt = null;
        minotaurSheet = null;
        medusaSheet = null;
        trapSheet = null;
        briefingImage = null;
        ariaSheet = null;
        faceSheet = null;
        effectSheet = null;
        doorSheet = null;
        statueSheet = null;
        backgroundImage = null;
        blingImage = null;
        showDialogue = false;
        lastState = 1;
        panelUp = false;
        panelDown = false;
        resetScroll();
        pathIndex = 0;
        keysHeld = null;
        allKeysHeld = false;
        triggerPositions = null;
        triggerCount = 0;
        levelDone = false;
        showWin = true;
        pendingTrack = 0;
        gatePositions = null;
        tiles = null;
        markers = null;
        for( int i = Actor.all.length - 1; i >= 0; i-- ) {
            Actor.all[i].sprite = null;
            Actor.all[i] = null;
        }
        Actor.map = null;
        Actor.hero = null;
        Actor.boss = null;
        Actor.linked = null;
        Actor.others = null;
        Actor.all = null;
        Actor.pathX = null;
        Actor.pathY = null;
        Actor.visited = null;
        Actor.queue = null;
        Actor.distances = null;
        Actor.parents = null;
        Actor.pathReady = false;
        Actor.all = null;
        Actor.lastMap = null;
        System.gc();
        if( Core.gameMode == 1 ) {
            host.switchTo(32);
        }  else  if( Integer.parseInt(Core.highScores[4][1]) >= Core.score + Core.coins ) {
            host.switchTo(68);
        }  else  {
            host.switchTo(67);
        }
        levelWon = false;
    }

    /**
     * During play, 32 opens the mini-map and 128 opens the pause menu; either consumes the input
     * and returns true.
     */
    private boolean openMapOrPause() {
        if( inputFlags == 32 ) {
            inputFlags = 0;
            setState((byte)5);
            return true;
        }
        if( inputFlags == 128 ) {
            inputFlags = 0;
            setState((byte)2);
            return true;
        }
        return false;
    }
}
