import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also serves as the game loop's Runnable. Nearly all state is held in static fields,
 * so every GameCanvas shares one set of values.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public static GloftELIN midlet;
    public static GameCanvas instance;
    public static Thread gameThread;
    public static Graphics screenGraphics;
    public static boolean paused = false;
    public static boolean gameInitialized = false;
    public static int frameCounter = 0;
    public static int currentMode = 0;
    public static int frameDelta = 0;
    public static long clockMillis = 0L;
    public static boolean isRunning = true;
    public static long lastFrameTime = -1L;
    public static int currentSlot;
    public static int[] stateFlags;
    public static int[] dataOffsets;
    public static int frameCounter2;
    public static byte[] dataBuffer;
    public static int dataPos;
    public static byte[][][] blockGroups;
    public static byte[][][] tileData;
    public static byte[] blockIds;
    public static int[] cellWidths;
    /**
     * Holds a single entry. Any index other than 0 throws ArrayIndexOutOfBoundsException.
     */
    public static Sprite[] actorSlots = new Sprite[1];
    public static int mapColumns;
    public static int mapRows;
    public static int tileCount;
    public static int tileWidth;
    public static int tileHeight;
    public static boolean mapLoaded;
    public static byte mapLayer;
    public static byte mapFlags;
    public static byte[] mapCells;
    public static byte[] mapAttributes;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int viewStep;
    public static boolean viewChanged;
    public static int soundCount = 0;
    /**
     * The five sound arrays are parallel and sized 7. soundCount and every sound index must stay
     * below 7, or the arrays overflow.
     */
    public static String[] soundNames = new String[7];
    public static byte[] soundTypes = new byte[7];
    public static byte[][] soundData = new byte[7][];
    public static boolean[] soundLoaded = new boolean[7];
    public static String[] soundMimeTypes = new String[7];
    public static boolean soundMuted = false;
    public static Image background = null;
    public static Graphics backBuffer = null;
    public static Image backgroundImage = null;
    public static Graphics backBuffer2 = null;
    public static Image backImage = null;
    public static Graphics backBuffer3 = null;
    public static Image backgroundImage2;
    public static Graphics offscreenGraphics;
    public static int viewX;
    public static int viewY;
    public static int[] tileWidths;
    public static int[] tileHeights;
    public static Sprite[] buttonSprites;
    public static short[][][] levelTiles;
    public static int[] clipBuffer;
    public static int[] mapHeights;
    public static int[] hitCounts;
    public static Sprite[] objectSprites;
    public static int[] itemIds;
    public static int[][] itemFrames;
    public static int[] slotCounts;
    public static int[] colors;
    public static short[][][][] collisionMaps;
    public static int[] linkIndices;
    public static int[] dirtyFlags;
    public static int scrollX;
    public static int scrollY;
    public static int viewWidth;
    public static Graphics overlayGraphics;
    public static byte[] decodeBuffer;
    public static boolean canInteract;
    public static boolean hasSavedView;
    public static boolean showOverlay;
    public static int focusX;
    public static int focusY;
    public static Sprite focusSprite;
    public static short pendingAction2 = -1;
    public static short[] itemIcons;
    public static boolean inputEnabled;
    public static boolean altHeld;
    public static int counterY;
    public static int animTick2;
    public static Sprite[] layers;
    public static int[] loadedIds;
    public static byte animPhase2;
    public static short[] layerOrder;
    public static int worldX;
    public static int worldY;
    public static int worldTargetX;
    public static int worldTargetY;
    public static int worldSpeed;
    public static int worldWidth;
    public static int worldHeight;
    public static int playerX;
    public static int playerY;
    public static int playerDir;
    public static int playerState;
    public static byte playerAnim;
    public static byte[] playerFlags;
    public static int playerHealth;
    public static int playerMaxHealth;
    public static int playerScore;
    public static int mapHeight;
    public static boolean pauseFlag;
    public static short pendingSlot;
    public static short extraShort;
    public static boolean hudVisible;
    public static short[] pairValues;
    public static short[] aiTargets;
    public static short[] aiStates;
    public static boolean eventQueued;
    public static int eventX;
    public static int eventY;
    public static int eventTimer;
    public static int eventType;
    public static int eventParam;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int dialogLine;
    public static int dialogLineCount;
    public static int dialogScroll;
    public static int textSpeed;
    public static int textTimer;
    public static int textLength;
    public static int textColor;
    public static boolean dialogOpen;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuItemCount;
    public static boolean menuOpen;
    public static int[] menuItems;
    public static int[] menuValues;
    public static int menuSelection;
    public static int menuTop;
    public static int menuVisibleRows;
    public static int menuRowHeight;
    public static int menuAnimTimer;
    public static int menuAnimOffset;
    public static int menuResult;
    public static int menuType;
    public static int menuReturnMode;
    public static boolean menuConfirmed;
    public static int cursorX;
    public static int cursorY;
    public static int cursorTargetX;
    public static int cursorTargetY;
    public static boolean cursorMoving;
    public static int[] cursorPath;
    public static int[][] cursorGrid;
    public static int gridWidth;
    public static int gridHeight;
    public static Sprite[] iconSprites;
    public static short[] iconIds;
    public static int iconX;
    public static int iconY;
    public static int iconSpacing;
    public static int iconCount;
    public static short selectedIcon;
    public static boolean[] iconEnabled;
    public static Sprite[] effectSprites;
    public static Sprite[] fontSprites;
    public static Sprite defaultFont;
    public static int fontHeight;
    public static boolean textWrapped;
    public static short[] textOffsets;
    public static short[] textWidths;
    public static short[] textLines;
    public static short[][] textPages;
    public static boolean textDirty;
    public static boolean textCentered;
    public static boolean textVisible;
    public static short[] stringIds;
    public static short[] stringLengths;
    public static boolean stringsLoaded;
    public static byte language;
    public static byte textAlign;
    public static byte textStyle;
    public static short questId;
    public static short questStep;
    public static short questTarget;
    public static short questReward;
    public static short questTimer;
    public static short npcId;
    public static short npcState;
    public static short npcX;
    public static short npcY;
    public static short npcDir;
    public static short doorId;
    public static short doorTargetMap;
    public static short doorTargetX;
    public static short doorTargetY;
    public static short spawnPoint;
    public static short[][] npcTable;
    public static short[][] doorTable;
    public static int[] npcPositions;
    public static short npcCount;
    public static int spawnX;
    public static int spawnY;
    public static int[] spawnXs;
    public static int[] spawnYs;
    public static int spawnCount;
    public static short[] spawnTypes;
    public static int triggerX;
    public static int triggerY;
    public static short[][] triggerAreas;
    public static short[][] triggerActions;
    public static short[][] triggerConditions;
    public static int[] pathX;
    public static int[] pathY;
    public static int[] pathCost;
    public static int[] pathParent;
    public static int[] pathOpen;
    public static byte pathState;
    public static short pathLength;
    public static byte pathStartDir;
    public static byte pathEndDir;
    public static int pathIndex;
    public static long[][] timers;
    public static int[][] timerEvents;
    public static int[] timerCounts;
    public static int weather;
    public static int weatherTimer;
    public static int lightLevel;
    public static int timeOfDay;
    public static int dayCount;
    public static int moneyAmount;
    public static int reputation;
    public static int[] stats;
    public static int statPoints;
    public static short experience;
    public static int level;
    public static boolean levelUp;
    public static boolean newRecord;
    public static int comboCount;
    public static int[][] inventory;
    public static int inventoryCount;
    public static int inventoryPage;
    public static int inventoryCursor;
    public static String playerName;
    public static int nameCursor;
    public static short nameLength;
    public static int inputMode;
    public static boolean keyRepeat;
    public static boolean keyLocked;
    public static int keyRepeatTimer;
    public static boolean touchEnabled = false;
    public static int keyState;
    public static int keyPressedState;
    public static int keyReleasedState;
    public static int lastKey;
    public static int lastKeyTime;
    public static int pointerX;
    public static int pointerY;
    public static int pointerStartX;
    public static int pointerStartY;
    public static int pointerDragX;
    public static int pointerDragY;
    public static int pointerState;
    public static int softKeyLeft;
    public static int softKeyRight;
    public static int softKeyWidth;
    public static int softKeyHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static int screenCenterX;
    public static int screenCenterY;
    public static int scoreCounter;
    public static int bonusCounter;
    public static short[] menuIndexes;
    public static int comboCounter;
    public static int streakCounter;
    public static boolean chatVisible;
    public static short chatOffset;
    public static byte[] scratchBytes;
    public static int savedAlign;
    public static short[] chanA;
    public static short[] chanB;
    public static short[] chanC;
    public static short[] defaultAttrs;
    public static short[][] itemTable3;
    public static short[] levelTable;
    public static short[][] indexTable;
    public static short[] itemRecords;
    public static short[][] dialogLayouts;
    public static short[][] groupIndexes;
    public static Sequence[][] objects;
    public static Sequence[][] sequenceRecords;
    public static Sequence[][] itemTable2;
    public static Sequence[][] gridSprites;
    public static Sequence[][] actionTable2;
    public static Sequence[][] effectSequences;
    public static Sequence[][] moveSequences;
    public static Sequence[][] idleSequences;
    public static Sequence[] buttons;
    public static byte sequenceMode = 0;
    public static short sequenceFlags;
    public static int eventCounter;
    public static boolean inputLocked;
    public static boolean moveLocked;
    public static boolean menuLocked;
    public static boolean saveLocked;
    public static byte[] commandBytes;
    public static int[] commandArgs;
    public static byte commandCount;
    public static byte commandPos;
    public static int phase;
    public static int recordCount;
    public static int recordCursor;
    public static boolean waitingInput = false;
    public static boolean inTransition;
    public static boolean needsRedraw;
    public static int cooldownTimer;
    public static Sprite titleSprite;
    public static int chosenMode;
    public static int modeIcon;
    public static int modeCount;
    public static short[] sprA;
    public static short[] sprB;
    public static short[] sprC;
    public static short[] sprD;
    public static int cursorCell;
    public static int queueLength;
    public static boolean selectionChanged;
    public static boolean selectionLocked;
    public static boolean selectionVisible;
    public static boolean autoSaveDone;
    public static short[] itemBuffer;
    public static short[] destBytes;
    public static int slotIndex;
    public static short selectedItem;
    public static short selectedCol;
    public static short[][] mapLinks;
    public static boolean highContrast;
    public static boolean busy;
    public static int cameraX2;
    public static int cameraY2;
    public static int targetX;
    public static int exitDelay;
    public static int contentHeight;
    public static short[] rowHints;
    public static byte[] saveData;
    public static int[] numberTable;
    public static int hoverSlot;
    public static boolean autoAttack;
    public static short[][][] animFrames;
    public static short[][] pathLinks;
    public static int lastRowA = -1;
    public static int lastRowB = -1;
    public static int bufferW = -1;
    public static int bufferH = -1;
    public static boolean pendingQuit = false;
    public static int[] pathBuffer2;
    public static int loadStep = -1;
    public static int blinkCounter = 0;
    public static int activeSpriteCount;
    /**
     * These per-sprite arrays are all sized 64 and read as parallel columns. activeSpriteCount and
     * any slot index must stay below 64 for every one of them. Growing the limit means resizing
     * each array together.
     */
    public static short[] spriteSlots = new short[64];
    public static Sprite[] cachedImages = new Sprite[64];
    public static byte[] spriteBaseFrame = new byte[64];
    public static short[] spriteX = new short[64];
    public static short[] spriteY = new short[64];
    public static byte[] keyBuffer = new byte[64];
    public static byte[] spriteAnimStep = new byte[64];
    public static byte[] spriteAnimTimer = new byte[64];
    public static byte[] spriteLayer = new byte[64];
    public static byte[] spriteLoopMode = new byte[64];
    public static short[] spriteOriginX = new short[64];
    public static short[] spriteOriginY = new short[64];
    public static short[] spriteVelX = new short[64];
    public static short[] spriteVelY = new short[64];
    public static short[] spriteAccelX = new short[64];
    public static short[] spriteAccelY = new short[64];
    public static byte[] spriteNextFrame = new byte[64];
    public static byte[] spriteNextLoopMode = new byte[64];
    public static short[] spriteSoundId = new short[64];
    public static short[] spriteHitEvent = new short[64];
    public static short[] spriteEndEvent = new short[64];
    public static byte[] effectFlags = new byte[64];
    public static byte[] spriteCollisionGroup = new byte[64];
    public static byte[] spriteOrder = new byte[64];
    /**
     * A four-element scratch vector. Callers must not keep data in it across calls that might
     * reuse it.
     */
    public static int[] spriteTmpVector = new int[4];
    /**
     * Constant table read by offset. The values are kept exactly as given, and editing any entry
     * changes what the readers fetch.
     */
    public static final int[] opcodeTable = {132, 126, 4, 0, 134, 128, 4, 0, 133, 124, 4, 0, 131, 127, 4, 0, 0, 0, 1, 0, 0, 0,
            3, 0, 54, 0, 3, 0, 0, 0, 9, 0, 0, 0, 3, 0, 0, 0, 3, 0, 110, 0, 3, 2, 0, 0, 3, 0, 0, 0, 2, 0, 118, 0, 3, 0,
            115, 0, 3, 0, 117, 0, 3, 0, 116, 0, 3, 0, 0, 0, 3, 0, 113, 0, 3, 0, 114, 0, 3, 0, 112, 0, 3, 0, 111, 0, 3,
            0, 0, 0, 8, 0, 119, 0, 3, 0, 135, 130, 4, 0, 136, 125, 4, 0, 121, 0, 3, 0, 122, 0, 3, 0, 120, 0, 3, 0, 137,
            129, 4, 0, 123, 0, 3, 0, 68, 0, 3, 0, 71, 0, 3, 0};
    /**
     * Entry i equals 4 * i for i from 0 to 32, so index 8 gives 32 and index 32 gives 128.
     */
    public static final int[] byteOffsets = {0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 52, 56, 60, 64, 68, 72, 76, 80,
            84, 88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128};
    public static byte[][][] pageScripts;
    public static short[] pageIds;
    public static short[] pageCounters;
    public static int[][] frameOffsets;
    public static byte[][] frameDurations;
    public static boolean soundEnabled = false;
    public static boolean buttonHeld = false;
    public static int lastChoice = -1;
    public static int pendingY = -1;
    public static int[][] frameCounts;
    public static byte[][] imageData;
    public static boolean sequenceDirty;
    public static int[][] frameIndices;
    public static int pressedKey = -1;
    public static boolean fastForward = false;
    /**
     * Per-entry sizes kept as given. An entry of 0 contributes no length, so code stepping through
     * data with these sizes must be able to handle it.
     */
    public static int[] opcodeSizes = {4, 4, 6, 4, 4, 4, 4, 10, 10, 4, 4, 2, 4, 2, 6, 2, 2, 2, 2, 4, 0, 2, 4, 4, 0, 4, 10, 0, 0,
            2, 2, 4, 4, 4, 0, 6, 0, 8, 4, 0, 4, 6, 4, 6, 6, 0, 0, 0, 0, 0, 4, 6, 0, 4, 0, 18, 0, 0, 5, 5, 4, 1, 4, 2, 2,
            5, 4, 7, 2, 2, 0, 4, 10, 10, 2, 1};
    public static boolean fillFlag = false;
    public static int[] valueSlots = new int[30];
    public static int selectTimer;
    public static int[] counters;
    public static int[] cellIndices = null;
    public static boolean lockFlag = false;
    /**
     * Fixed capacity of 200 entries. Indices at or above 200 throw.
     */
    public static int[] lineOffsets = new int[200];
    public static boolean pendingFlush = false;
    public static int saveMode = 0;
    public static byte[] savedState;
    public static int holdTimer;
    public static int delayTimer;
    public static boolean compactLayout;
    public static boolean sliding;
    public static int slideDistance;
    public static boolean wasSliding = true;
    public static boolean inputSuspended = false;
    public static boolean blinkOn = true;
    public static int blinkElapsed = 0;
    public static int blinkPeriod;
    public static int blinkTarget = -1;
    public static int pendingTab = -1;
    public static int currentTab = 0;
    public static Image[] images = null;
    public static int[][] pageRanges = (int[][]) null;
    public static int[][] pageItems = (int[][]) null;
    public static int[] tabItemKinds = null;
    public static int[] tabCursors = null;
    public static int savedBgFlags = 0;
    public static int savedBorder = 0;
    public static int[] tabIconX = null;
    public static int[] tabIconY = null;
    public static int[] tabLabelX = null;
    public static int[] tabLabelY = null;
    public static int savedCounter = 0;
    public static Image splashImageA;
    public static Image splashImageB;
    public static Sequence currentLevelDef;
    public static int scrollTarget;
    public static int scrollCursor;
    public static int cursorLimit;
    public static int cursorBonus;
    public static int finalRow;
    public static boolean levelReady;
    public static int activeSlot;
    public static long lastCommandTime;
    public static long nowTime;
    public static boolean tickReady = false;
    public static boolean timedWait = false;
    public static boolean timedWaitStarted = false;
    public static long waitStartTime = 0L;
    public static boolean scrollUpHeld = false;
    public static boolean scrollDownHeld = false;
    public static int scrollOffset = 0;
    public static boolean titleDrawn = false;
    public static boolean mapDrawn = false;
    public static boolean exitRequested;
    public static byte[] tmpBytes;
    public static boolean loadedPhase;
    public static boolean resourcesInitialized;
    public static int fillHeight;
    public static int fillHeightAlt;
    public static boolean skipLayout = false;
    public static int scrollAnchor = -1;
    public static int scrollStep = 0;
    public static boolean animReset = false;
    public static Sprite cursorLeft;
    public static Sprite cursorMid;
    public static Sprite cursorRight;
    public static Sprite frameSprite;
    /**
     * Four flags preset to 1, 1, 0, 0 before any loading runs.
     */
    public static byte[] savedFlags = {1, 1, 0, 0};
    public static int[] pegPositions;
    public static int cursorPos;
    public static int menuState;
    /**
     * Declared final without an initializer, so the static block below must assign it exactly
     * once.
     */
    public static final int[][][] levelLayouts;
    public static final int[] bandWidths;
    public static final int[] bandHeights;
    public static int lastAction;
    public static Sprite infoPanel;
    public static int[][] currentLayout;
    public static int[][] board;
    public static int blankRow;
    public static int blankCol;
    public static int menuStateB;
    public static int boardLayer;
    public static int boardOffset;
    public static int idleTimer;
    public static int cursorRow2;
    public static int cursorCol;
    public static Sprite shopPanel;
    public static int shopIndex;
    public static int menuStateC;
    public static int[] shopPrices;
    public static int cursorColumn;
    public static int savedOverlayState;
    public static Image overlayImage;
    public static int overlayTimer;
    public static int selectedColumn;
    public static int savedFlags3;
    public static int savedFlags4;
    public static int savedCounter2;
    public static int savedCameraX;
    public static int savedCameraY;
    public static int savedHover;
    public static int[] savedView;
    public static boolean needsSlotRefresh;
    public static boolean backgroundPainted;

    /**
     * Assigns the three final tables and resets the fields listed here. It runs once, when the
     * class is initialized.
     */
    static
    {
        int[][] layoutOrder = {{7, 8, 4}, {1, 0, 9}, {3, 11, 0}, {10, 2, 6}};
        // Three layouts, each with 4 rows of 6 values, addressed as
        // levelLayouts[layout][row][column].
        levelLayouts = new int[][][]{{{6, 6, 6, 0, 0, 0}, {0, 0, 6, 0, 6, 0}, {6, 0, 6, 0, 6, 6}, {6, 0, 0, 0, 6, 12}},
                {{8, 8, 8, 0, 0, 0}, {0, 0, 8, 0, 6, 0}, {2, 0, 8, 0, 6, 6}, {2, 0, 0, 0, 6, 12}},
                {{8, 8, 8, 0, 0, 0}, {0, 0, 4, 0, 6, 0}, {2, 0, 4, 0, 6, 7}, {2, 0, 0, 0, 7, 12}}};
        // bandWidths and bandHeights both have 12 entries. They are meant to be indexed with the
        // same position, so both must keep the same length.
        bandWidths = new int[]{1, 0, 0, 0, 1, 2, 3, 3, 3, 2, 1, 1};
        bandHeights = new int[]{5, 5, 4, 3, 3, 3, 3, 2, 1, 1, 1, 0};
        lastAction = -1;
        infoPanel = null;
        board = (int[][]) null;
        cursorRow2 = 0;
        cursorCol = 0;
        shopPrices = null;
        cursorColumn = 0;
        savedOverlayState = 0;
        overlayImage = null;
        overlayTimer = 0;
        selectedColumn = 0;
        savedFlags3 = 0;
        savedFlags4 = 0;
        savedCounter2 = 0;
        savedCameraX = 0;
        savedCameraY = 0;
        savedHover = 0;
        backgroundPainted = false;
    }

    // Fills the triangle (x1,y1), (x2,y2), (x3,y3) with horizontal lines, top to bottom.
    private static void drawSprite(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3)
    {
        {
            // First, move the vertex with the smallest y into slot 1, swapping its x as well as
            // its y so each point stays paired. After this step, y1 <= y2 and y1 <= y3.
            if (y2 <= y1 && y2 <= y3)
            {
                {
                    int tmp = x1;
                    x1 = x2;
                    x2 = tmp;
                }
                {
                    int tmpY = y1;
                    y1 = y2;
                    y2 = tmpY;
                }
            }
            else
                if (y3 <= y1 && y3 <= y2)
                {
                    {
                        int tmp = x1;
                        x1 = x3;
                        x3 = tmp;
                    }
                    {
                        int tmpY = y1;
                        y1 = y3;
                        y3 = tmpY;
                    }
                }
            // Then order the other two vertices so that y1 <= y2 <= y3. The upper and lower loops
            // below depend on this order.
            if (y3 < y2)
            {
                {
                    int tmp = x2;
                    x2 = x3;
                    x3 = tmp;
                }
                {
                    int tmpY = y2;
                    y2 = y3;
                    y3 = tmpY;
                }
            }
            // dx and dy describe the long edge from vertex 1 to vertex 3, which bounds every row
            // of the triangle. dy is 0 only when all three y values are equal. In that case both
            // loops are skipped and nothing is drawn, so the divisions by dy never see zero.
            int y = y1;
            int dx = x3 - x1;
            int dy = y3 - y1;
            // The upper part runs from y1 to y2 inclusive. The guard keeps the division by (y2 -
            // y1) away from zero when the top edge is flat.
            if (y2 > y1)
            {
                while (y <= y2)
                {
                    // Each row joins the short edge from vertex 1 to vertex 2 with the long edge.
                    // Integer division truncates toward zero. For example, with (0,0), (10,10),
                    // (0,20), the row at y = 5 spans x = 10 * 5 / 10 = 5 to x = 0. drawLine
                    // accepts the ends in either order.
                    graphics.drawLine(x1 + (x2 - x1) * (y - y1) / (y2 - y1), y, x1 + dx * (y - y1) / dy, y);
                    y++;
                }
            }
            // y is already y2 + 1 here when the upper loop ran. When the top was flat, y is still
            // y2. Either way, row y2 is drawn exactly once, and the guard keeps the division by
            // (y3 - y2) away from zero.
            if (y3 > y2)
                while (y <= y3)
                {
                    // The lower part uses the edge from vertex 2 to vertex 3. The long edge keeps
                    // measuring from vertex 1, so the two edges meet at y3.
                    graphics.drawLine(x2 + (x3 - x2) * (y - y2) / (y3 - y2), y, x1 + dx * (y - y1) / dy, y);
                    y++;
                }
        }
    }

    /**
     * A linear scan over loadedIds. loadedIds must be non-null, or this throws
     * NullPointerException. An empty array returns false.
     */
    private static boolean isLoadedId(int id)
    {
        // The cost grows with the number of loaded ids. It stops at the first match, so duplicate
        // ids do not change the result.
        for (int index = 0; index < loadedIds.length; index++)
        {
            if (id == loadedIds[index])
            {
                return true;
            }
        }
        return false;
    }

    // Returns the layer stored under the given id, or null when the id is not loaded.
    private static Sprite findLayer(int id)
    {
        for (int index = 0; index < loadedIds.length; index++)
        {
            if (id == loadedIds[index])
            {
                return layers[index];
            }
        }
        return null;
    }
}
