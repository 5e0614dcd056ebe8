import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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
    public static boolean shutdownRequested = false;
    public static boolean canvasHidden = false;
    public static int frameCounter = 0;
    public static int tickRemainderMillis = 0;
    public static int frameDelta = 0;
    public static long clockMillis = 0L;
    public static boolean isRunning = true;
    public static long lastFrameTime = -1L;
    public static int currentSlot;
    public static int[] stateFlags;
    public static int[] dataOffsets;
    public static int stateTickCount;
    public static byte[] dataBuffer;
    public static int dataPos;
    public static byte[][][] blockGroups;
    public static byte[] blockGroupIds;
    public static int[] blockGroupOffsets;
    /**
     * Holds a single entry. Any index other than 0 throws ArrayIndexOutOfBoundsException.
     */
    public static Sprite[] fontSprites = new Sprite[1];
    public static int framePressedKeys;
    public static int frameHeldKeys;
    public static int keysDown;
    public static int pendingKeyPresses;
    public static int pendingKeyReleases;
    public static boolean softKeysDirty;
    public static byte leftSoftKeyPalette;
    public static byte rightSoftKeyPalette;
    public static byte[] leftSoftKeyLabel;
    public static byte[] rightSoftKeyLabel;
    public static int savedClipX;
    public static int savedClipY;
    public static int savedClipWidth;
    public static int savedClipHeight;
    public static int savedColor;
    public static boolean pageSoundPending;
    public static int fpsAccumulator = 0;
    /**
     * The five debug arrays are parallel and sized 7. Every debug entry index must stay below 7,
     * or the arrays overflow.
     */
    public static String[] debugLabels = new String[7];
    public static byte[] debugKeyProgress = new byte[7];
    public static byte[][] debugKeySequences = new byte[7][];
    public static boolean[] debugEnabled = new boolean[7];
    public static String[] debugText = new String[7];
    public static boolean soundMuted = false;
    public static Image background = null;
    public static Graphics backgroundGraphics = null;
    public static Image topBarImage = null;
    public static Graphics topBarGraphics = null;
    public static Image bottomBarImage = null;
    public static Graphics bottomBarGraphics = null;
    public static Image backdropImage;
    public static Graphics backdropGraphics;
    public static int backdropWidth;
    public static int backdropHeight;
    public static int[] tileWidths;
    public static int[] tileHeights;
    public static Sprite[] actors;
    public static Sprite[] layerSprites;
    public static short[][][] tileMaps;
    public static int[] mapWidths;
    public static int[] mapHeights;
    public static int[] mapTotalWidths;
    public static Sprite[] cachedSprites;
    public static int[] cachedSpriteIds;
    public static int[][] cachedTileIds;
    public static int[] cachedTileWidths;
    public static int[] cachedTileHeights;
    public static short[][][][] cachedTileBlocks;
    public static int[] cachedBlockWidths;
    public static int[] cachedBlockHeights;
    public static int cacheIndex;
    public static int drawnLeftTile;
    public static int drawnTopTile;
    public static Graphics overlayGraphics;
    public static byte[] decodeBuffer;
    public static boolean canInteract;
    public static boolean hasSavedView;
    public static boolean showOverlay;
    public static int sceneId;
    public static int sceneEntryIndex;
    public static Sprite currentGroup;
    public static short portraitSpriteSlot = -1;
    public static short[] pairC;
    public static boolean menuLocked;
    public static boolean altHeld;
    public static int cameraX;
    public static int cameraY;
    public static Sprite[] layers;
    public static int[] loadedIds;
    public static byte nextLayerSlot;
    public static short[] slotWidths;
    public static int blockCount;
    public static int blockIndex;
    public static int portraitX;
    public static int panelBottom;
    public static int panelLeft;
    public static int panelTop;
    public static int panelWidth;
    public static int panelHeight;
    public static int textOffsetX;
    public static int textMargin;
    public static int lineOffset;
    public static byte currentIndex;
    public static byte[] rowSizes;
    public static int lineCount;
    public static int portraitAction;
    public static int portraitId;
    public static int slideSide;
    public static boolean pauseFlag;
    public static short panelLeftSprite;
    public static short panelRightSprite;
    public static boolean hudVisible;
    public static short[] selectedIds;
    public static short[] flaggedObjectTables;
    public static short[] flaggedObjectSlots;
    public static boolean followEnabled;
    public static int selectionCount;
    public static int flashDuration;
    public static int anchorX;
    public static int anchorY;
    public static int hudWidth;
    public static int viewHeight;
    public static int boundsLeft;
    public static int boundsTop;
    public static int boundsWidth;
    public static int boundsHeight;
    public static int scrollMax;
    public static int scrollStart;
    public static int scrollEnd;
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
    public static int[] barFills;
    public static int[] barStates;
    public static int textRangeStart;
    public static int dragX;
    public static int progressValue;
    public static int menuRowHeight;
    public static int initialCursorMode;
    public static int cursorMode;
    public static int cursorPhase;
    public static int cursorSpeedX;
    public static int cursorSpeedY;
    public static boolean loading;
    public static int cursorX;
    public static int cursorY;
    public static boolean saveOnExit;
    public static int[] clipRect;
    public static int[][] savedViewStates;
    public static int dialogTimer;
    public static int defaultMenu;
    public static Sprite[] propSprites;
    public static short[] viewAreaRect;
    public static int anchorIndex;
    public static int anchorCount;
    public static int cursorAuxX;
    public static short heldItemSprite;
    public static boolean[] usedItemFlags;
    public static Sprite[] activeActors;
    public static Sprite bgGroup;
    public static int splashStep;
    public static boolean hasPending;
    public static short[] itemFlags;
    public static short[] hitTable;
    public static short[] defenseTable;
    public static short[][] matrix;
    public static boolean indicatorVisible;
    public static boolean rightEnabled;
    public static boolean textVisible;
    public static short[] cooldowns;
    public static short[] tooltipBox;
    public static boolean tooltipVisible;
    public static byte currentScene;
    public static byte indexA;
    public static byte indexB;
    public static short focusA;
    public static short focusB;
    public static short leftButton;
    public static short rightButton;
    public static short focusE;
    public static short downKeyState;
    public static short focusG;
    public static short focusH;
    public static short flashX;
    public static short flashY;
    public static short focusK;
    public static short backKeyState;
    public static short doorTargetX;
    public static short doorTargetY;
    public static short spawnPoint;
    public static short[][] itemData;
    public static short[][] itemTable;
    public static int[] rowMap;
    public static short belowPaintDepth;
    public static int drawOriginX;
    public static int drawOriginY;
    public static int[] tableDirtyFlags;
    public static int[] changedMask;
    public static int activeSlot;
    public static short[] entryData;
    public static int panelRefreshTicks;
    public static int cursorTargetY;
    public static short[][] menuItemText;
    public static short[][] menuItemStyle;
    public static short[][] entryStates;
    public static int[] rowEnds;
    public static int[] menuSelection;
    public static int[] rowStarts;
    public static int[] menuLastVisible;
    public static int[] savedMenuSelection;
    public static byte activeRow;
    public static short lastEntry;
    public static byte textBoxStartLine;
    public static byte hiddenRowCount;
    public static int pathIndex;
    public static long[][] frameTimes;
    public static int[][] frameIndices;
    public static int[] columnPositions;
    public static int leftSoftKeyEntry;
    public static int shownValue;
    public static int limitValue;
    public static int moveSpeedX;
    public static int moveSpeedY;
    public static int stepCount;
    public static int reputation;
    public static int[] inventory;
    public static int actionSlot;
    public static short helpButton;
    public static int progressFixed;
    public static boolean sceneLoaded;
    public static boolean sceneReady;
    public static int idleTime;
    public static int[][] triggerConditions;
    public static int baseCursorType;
    public static int cursorType;
    public static int bodyState;
    public static String statusText;
    public static int keyVelocityX;
    public static short nameLength;
    public static int keyVelocityY;
    public static boolean confirmPending;
    public static boolean confirmShown;
    public static int activeSlot2;
    public static boolean touchEnabled = false;
    public static int cursorSlideSpeedX;
    public static int cursorSlideSpeedY;
    public static int cooldown;
    public static int inputState;
    public static int hudInsetX;
    public static int hudInsetY;
    public static int pointerState;
    public static int panelStyle;
    public static int softKeyWidth;
    public static int softKeyHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static int screenCenterX;
    public static int screenCenterY;
    public static int scoreCounter;
    public static int bonusCounter;
    public static short[] menuIndexes;
    public static int boxX;
    public static int boxY;
    public static boolean debugMode;
    public static short heldItem;
    public static byte[] charMap;
    public static int savedAlign;
    public static short[] chanA;
    public static short[] chanB;
    public static short[] chanC;
    public static short[] defaultAttrs;
    public static short[][] progressTable;
    public static short[] levelTable;
    public static short[][] indexTable;
    public static short[] itemRecords;
    public static short[][] dialogLayouts;
    public static short[][] groupIndexes;
    public static Sequence[][] objects;
    public static Sequence[][] pageProps;
    public static Sequence[][] pageHotspots;
    public static Sequence[][] pageCells;
    public static Sequence[][] actionTable2;
    public static Sequence[][] pageTriggers;
    public static Sequence[][] recordsG;
    public static Sequence[][] recordsH;
    public static Sequence[] buttons;
    public static byte activePage = 0;
    public static short inputFlags;
    public static int counterBz;
    public static boolean inputLocked;
    public static boolean lockedB;
    public static boolean lockedC;
    public static boolean lockedD;
    public static byte[] commandIds;
    public static int[] commandArgs;
    public static byte commandCount;
    public static byte cmdIndex;
    public static int phase;
    public static int recordCount;
    public static int recordCursor;
    public static boolean waitingInput = false;
    public static boolean inTransition;
    public static boolean needsRedraw;
    public static int cooldownTimer;
    public static Sprite doorSprite;
    public static int doorState;
    public static int doorId;
    public static int doorFrame;
    public static short[] enteredCode;
    public static short[] digits;
    public static short[] codeDisplayRecords;
    public static short[] keypadHotspots;
    public static short[] codePages;
    public static int cursorCell;
    public static int enteredDigitCount;
    public static boolean selectionChanged;
    public static boolean loadRequested;
    public static boolean selectionVisible;
    public static boolean autoSaveDone;
    public static short[] templateRow;
    public static short[] rowData;
    public static int slotIndex;
    public static short windowPictureSprite;
    public static short cellAnimationSprite;
    public static short[][] mapLinks;
    public static boolean highContrast;
    public static boolean busy;
    public static int windowX;
    public static int windowY;
    public static int targetX;
    public static int windowWidth;
    public static int openedWindowHeight;
    public static int windowFullHeight;
    public static short[] rowHints;
    public static byte[] saveData;
    public static int[] itemCounts;
    public static int hoverSlot;
    public static boolean skipLoadPopup;
    public static short[][][] routeWaypoints;
    public static short[][] pathLinks;
    public static int currentLocation = -1;
    public static int previousLocation = -1;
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
    public static byte[] spriteAnim = new byte[64];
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
    public static short[] spriteCycleEvent = new short[64];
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
    public static boolean buttonHeld = false;
    public static int currentWait = -1;
    public static int waitTimeout = -1;
    public static int[][] resumePoints;
    public static byte[][] playedPages;
    public static boolean inSkippedRegion;
    public static int[][] frameRecordIds;
    public static int pendingPage = -1;
    /**
     * Per-entry sizes kept as given. An entry of 0 contributes no length, so code stepping through
     * data with these sizes must be able to handle it.
     */
    public static int[] opcodeSizes = {4, 4, 6, 4, 4, 4, 4, 10, 10, 4, 4, 2, 4, 2, 6, 2, 2, 2, 2, 4, 0, 2, 4, 4, 0, 4, 10, 0, 0,
            2, 2, 4, 4, 4, 0, 6, 0, 8, 4, 0, 4, 6, 4, 6, 6, 0, 0, 0, 0, 0, 4, 6, 0, 4, 0, 18, 0, 0, 5, 5, 4, 1, 4, 2, 2,
            5, 4, 7, 2, 2, 0, 4, 10, 10, 2, 1};
    public static boolean bufferedDraw = false;
    public static int[] actionQueue = new int[30];
    public static int dialogState;
    public static int[] counters = new int[16];
    public static int[] cellIndices = null;
    public static boolean blinkEnabled = false;
    /**
     * Fixed capacity of 200 entries. Indices at or above 200 throw.
     */
    public static int[] lineOffsets = new int[200];
    public static boolean pendingFlush = false;
    public static int screenState = 0;
    public static byte[] savedState;
    public static int backState;
    public static int delayTimer;
    public static boolean twoColumn;
    public static boolean sliding;
    public static int slideTime;
    public static boolean wasSliding = true;
    public static boolean inputSuspended = false;
    public static boolean blinkOn = true;
    public static int blinkElapsed = 0;
    public static int blinkPeriod;
    public static int blinkTarget = -1;
    public static int selectedTab;
    public static int currentTab = 0;
    public static Image[] tabImages = null;
    public static int[][] pageRanges = null;
    public static int[][] pageItems = null;
    public static int[] tabItemKinds = null;
    public static int[] tabCursors = null;
    public static int journalSavedInputState = 0;
    public static int savedBorder = 0;
    public static int[] tabIconX = null;
    public static int[] tabIconY = null;
    public static int[] tabLabelX = null;
    public static int[] tabLabelY = null;
    public static int savedCounter = 0;
    public static Image splashImageA;
    public static Image splashImageB;
    public static Sequence talkDefinition;
    public static int scrollTarget;
    public static int scrollCursor;
    public static int topicPortraitAnim;
    public static int topicPage;
    public static int finalRow;
    public static boolean itemPickerOpened;
    public static int pendingChoice;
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
    public static byte[] pageText;
    public static boolean loadedPhase;
    public static boolean initialized;
    public static int fillHeight;
    public static int fillHeightAlt;
    public static boolean windowOpening = false;
    public static int scrollAnchor = -1;
    public static int scrollStep = 0;
    public static boolean isScrolling = false;
    public static Sprite dialOuterSprite;
    public static Sprite dialMiddleSprite;
    public static Sprite dialInnerSprite;
    public static Sprite dialBaseSprite;
    /**
     * Four flags preset to 1, 1, 0, 0 before any loading runs.
     */
    public static byte[] dialLocks = {1, 1, 0, 0};
    public static int[] dialPositions;
    public static int selectedDial;
    public static int dialState;
    /**
     * Declared final without an initializer, so the static block below must assign it exactly
     * once.
     */
    public static final int[][][] puzzleLayouts;
    public static final int[] revealColumns;
    public static final int[] revealRows;
    public static int revealIndex;
    public static Sprite puzzleSprite;
    public static int[][] currentLayout;
    public static int[][] board;
    public static int blankX;
    public static int blankY;
    public static int puzzleStep;
    public static int boardLayer;
    public static int tileStyle;
    public static int puzzleTimer;
    public static int boardCursorRow;
    public static int cursorCol;
    public static Sprite switchSprite;
    public static int switchCursor;
    public static int switchStep;
    public static int[] switchOn;
    public static int overlayStep;
    public static int savedOverlayState;
    public static Image overlayImage;
    public static int overlayTimer;
    public static int selectedColumn;
    public static int mapSavedInputState;
    public static int savedPanelStyle;
    public static int pausedMode;
    public static int savedCameraX;
    public static int savedCameraY;
    public static int savedHover;
    public static int[] savedView;
    public static boolean needsSlotRefresh;
    public static boolean backgroundPainted;
    public static int attackTimer;
	public static int blockStackTop;
    public static int menuCount;
    public static int menuAnimY;
    public static int dialogIndex;
    public static int dialogFlag;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int hoverX;
    public static int flashPeriod;
    public static int popupLastTick;
    public static boolean barsEnabled;
	public static int selectedSlot;
    public static int exitedLocation;
    public static short bounceX;
    public static short bounceY;
    public static int rightSoftKeyEntry;
  public static int blinkTimer;
    public static int auxCounter;
    public static int lastResult;
    public static boolean saveRequested;
    public static int loadStage = 0;
    public static int scrollMaxX;
    public static int scrollMaxY;
    public static int menuIndex;
    public static int score;
    public static boolean dirty;
    public static int levelIndex;
    public static int levelCount;
    public static int timerValue;
    public static int timerLimit;
    public static int bonusValue;
    public static int sequenceScene;
    public static int nextScene = -1;
    public static short[] levelData;
    public static short lastU;
    public static int leftSlotX;
    public static int rightSlotX;
    public static int leftSlotY;
    public static int rightSlotY;
    public static int keyStateMask;
    public static int continues;
    public static int costTimer;
    public static int idleCountdown = 0;
    public static int pendingSelector = -1;
    public static int[] screenBuffer = null;
    public static int analogStickIndex;

  public static boolean waitPending = false;
  public static int selectionIndex;
  public static int[] slotTable;
  public static int chosenIndex;
	public static int columnCount;
  public static int itemCount;
  public static int rowCount;
    public static boolean started = false;
    public static boolean firstFrame = true;
    public static long startTime = -1L;
    public static int[] scriptTable;
    public static int eventId;
    public static int gameState;
    public static int stateTimer;
    public static int subState;
    public static int offsetX;
    public static int offsetY;
    public static int tick = 0;
    public static Image bufferImage = null;
    public static int markerX;
    public static int markerY;
    public static int waitTicks;
    public static boolean controlsNormal;
    public static int stageIndex;
    public static int sceneIndex;
    public static int roomIndex;
    public static boolean cinematic;
    public static int clipX;
    public static int clipY;

    public static int clipWidth;
    public static int clipHeight;
    public static int animDelay;
    public static boolean overlayActive;
    public static int hudX;
    public static int hudY;
	public static int hudHeight;
    public static int hudColor;
    public static int hudTimer;
    public static int focusIndex;
    public static short transitionArg;
    public static int followTarget;
    public static int pendingValue;
    public static boolean levelDone = false;
    public static int doorNumber;
    public static int doorBaseFrame;
    public static boolean tallyActive;
    public static boolean resumed;
    public static boolean endRequested;
    public static byte[] poolTypes = new byte[64];
    public static byte[] poolFlags = new byte[64];
    public static boolean skipRequested = false;
    public static boolean skipping = false;
    public static boolean waiting = false;
    public static boolean loopEnabled = false;
    public static int delayMillis;
    public static int delayAction = -1;
    public static int transitionStart;
	public static byte[] resourceData;
	public static int resourceSize;
	public static byte[][][] resourceTable;
	public static int[] resourceOffsets;
	public static byte languageId;
	public static byte[] leftSoftKeyImg;
	public static byte[] rightSoftKeyImg;
	public static int keyPressed;
	public static int keyReleased;
	public static boolean repaintPending;
	public static int loadProgress = 0;
	public static Graphics currentGraphics = null;
	public static byte fontStyle;
	public static int menuOffset;
	public static int worldLeft;
	public static int worldRight;

	public static int[][] pathTable;
	public static int activeOverlay;
	public static short cursorSprite;
	public static int targetY;
	public static int savedInputState;
	public static int cursorAuxY;
	public static int cursorWidth;
    public static int textScrollSpeed;
	public static byte currentLayer = 0;
	public static short progressFlags;
	public static int actionCount;
    public static boolean hasPendingFlags = false;

    public static int savedLeftSlotState;

    public static int savedRightSlotState;

    public static int cameraSlideX;

    public static int cameraSlideY;
	public static int blockStackSize;

    public static int hudLeft;
    public static int popupTick = -1;

    public static int repaintFlags;

	public static boolean leftEnabled;

    public static int pendingAction;

    public static int activeKind;

    public static int cursorPosX;

    public static int cursorPosY;

    public static int cursorSubX;

    public static int cursorSubY;

    public static int previousCursorY;

    public static int cursorTargetX;
    public static int bonusB;
    public static int[] eventFlags;
    public static byte action;
    public static int posS;
    public static int scrollPos;
    public static int layerCount;
    public static int layerIndex;
    public static int flashTimer;
    public static boolean barsVisible;
    public static int textRangeEnd;
    public static int progressState;
    public static int ammo;
    public static int progressSpeed;
    public static int charsDrawn;
    public static int charsToDraw;
    public static int animTick;
    public static int currentPage;
    public static boolean flashPaused;
	public static int portraitAnimation;

    public static int hoverY;

    public static int counterAb;

    public static boolean letterboxShown;

    public static boolean debugFlag = false;

    public static boolean countTriggered = false;

    public static boolean messagesMuted = false;
	public static int runState = 0;
    public static int mode;
	public static int selection;
	public static int cursor;
	public static int offset;
	public static int timer;
	public static Image offscreenImage = null;
    public static int originX;
    public static int originY;
	public static short[][][] levelTables;
	public static Sprite[] sprites;
	public static int[][] grid;
	public static int[] values;
	public static short[][][][] layouts;
	public static int targetZ;
	public static int listIndex;
	public static boolean[] enabledFlags;
	public static int[] pathBuffer;
    public static int stateValue;
    public static int activeKey;
    public static byte modeFlag;
    public static short[][][] tileData;
    public static int[] valueTable;
    public static int[][] valueGrid;
    public static int[] colorTable;
    public static short[][][][] animationData;
    public static Sprite activeSprite;
    public static short pendingTextId = -1;
    public static short[] textIds;
    public static int textCount;
    public static int typingIndex;
    public static int textStart;
    public static boolean[] flagTable;
    public static int scrollTimer;
    public static short displayFlags;
    public static boolean suppressBlink;
    public static boolean highlightDisabled;
    public static int panelShadeHeight;
    public static int altPanelShadeHeight;
    public static boolean useAltShade = false;
    public static int modeIndex = 0;
    public static int stateCount;
    public static int[] panelValues;
    public static int cellHeight;
    public static int stackTop;
    public static byte keyState;
    public static int redrawCount;
    public static int[] eventValues;
    public static short[][][][] spriteFrames;
    public static int[] entryIndices;
    public static int updateCount;
    public static int cursorIndex;
    public static int sectionId;
    public static byte stepValue;
    public static int messageId;
    public static int scriptState;
    public static int targetWidth;
    public static int targetHeight;
    public static int hoverIndex;
    public static int menuRow;
    public static int menuColumn;
    public static int saveCounter;
    public static int resourceCount;
    public static int spriteCount;
    public static short[] actionKeys;
    public static short[][] cursorTable;
    public static int infoPage;
    public static int menuLevel;
    public static int worldFlags;
    public static int targetIndex;
    public static boolean eventPending = false;
	public static int mainState;
	public static String[] menuStrings = new String[7];
	public static int[] layerData;
	public static int[] spriteIds;
	public static int[] spriteStates;
	public static int[] effectStates;
	public static byte gameMode;
	public static boolean redrawNeeded;
	public static long[][] timeTable;
	public static String message;
	public static Sequence[] activeObjects;
	public static short[] sectionLengths;
	public static boolean isSmall;
    public static int[] itemValues;
    public static int scriptSlot;
    public static int pageIndex;
    public static int stateLevel;
    public static int objectCount;
    public static int previousSceneIndex;
    public static int sceneCount;
    public static int highlightIndex = 0;
    public static int[] actionVars;
    public static int[] actionParams;
    public static int actionDelay;
    public static int defaultDelay;
    public static boolean bufferReady;
    public static boolean transitionActive;
    public static int transitionTimer;
    public static short[] extensionIds;
    public static short[] pageSlots;
    public static int panelState;
    public static int scrollWidth;
    public static int scrollHeight;
	public static boolean bottomBarEnabled;
    public static int charIndex;
    public static boolean animating;
    public static int tickCounter;
    public static int seekCounter;
    public static boolean[] extensionEnabled;
    public static short currentTextId;
    public static int itemCursor;
    public static int leftSlotState;
    public static int rightSlotState;
    public static int leftSlotIndex;
    public static int rightSlotIndex;
    public static int selectedSequence;
    public static int prepareCount;
    public static int selectedCell;
    public static short[] slotTaken;
    public static int initDelay;
    public static Image[] digitImages = null;
    public static Sequence activeSequence;
    public static int dataLength;
    public static byte[] resourceBytes;
    public static int[] paletteColors;
    public static int keyRepeat;
    public static int healthPoints;
    public static int jumpCount;
    public static byte[] textBuffer;
    public static int noteIndex;
    public static boolean statusHidden;
    public static int shakeAmount;
    public static int mapWidth;
    public static int hoverItem;
    public static int itemIndex;
    public static boolean pointerDown;
    public static boolean saving;
    public static int savedSceneId;
    public static int previousSceneId;
    public static boolean loaded;
    public static int effectTimer;
    public static Sprite[] effectSprites;
    public static boolean popupVisible;
    public static int volume;
    public static int queuedCommand;
    public static int actionTarget;
    public static int scrollSpeed;
    public static int statusObjectIndex;
    public static int messageTimer;
    public static int savedDifficulty;
    public static int borderMode;
    public static int returnTargetX = -1;
    public static int returnTargetY = -1;
    public static boolean returnPending = false;
    public static boolean blinkFlag = true;
    public static int[] stateTable;
    public static int loopIndex;
    public static int heldKeys;
    public static int pressedKeys;
    public static int releasedKeys;
    public static int[] offsetTable;
    public static int cachedSpriteSlot;
    public static int levelNumber;
    public static int portraitAnimId;
    public static int displayCount;
    public static int menuBottom;
    public static int itemTotal;
    public static int pageTotal;
    public static boolean selectionActive;
    public static int scriptsLoadedScene;
    public static int redrawFlags;
    public static int hintIndex;
    public static int hintTimer;
    public static int hintCount;
    public static boolean[] spriteVisible;
    public static int animTimer;
    public static short[][] keyTables;
    public static boolean waitFlag;
    public static byte gridCursorRow;
    public static byte gridCursorColumn;
    public static int frameDelay;
    public static int[] slotPositions;
    public static int saveIndex;
    public static int saveCount;
    public static int activeGroupA;
    public static int activeGroupB;
    public static int prevLevel;
    public static int musicTrack;
    public static int musicVolume;
    public static int effectVolume;
    public static boolean levelStarted;
	public static int stateIndex;
	public static int entryCount;
	public static int sceneNumber;
	public static boolean optionEnabled;
	public static byte[] optionValues = new byte[7];
	public static int tickCount;
	public static boolean menuActive;
	public static byte animPhase;
	public static int layoutWidth;
	public static int layoutHeight;
	public static byte[] mapData;
	public static int eventCode;
	public static int eventTimer;
	public static int resumeSlot;
	public static int resumeAction;
	public static int[][] spriteBounds;
	public static short[] frameTable;
	public static int slotTarget;
	public static int slotCurrent;
	public static int selectedInventoryIndex = -1;
	public static int dragStartX;
	public static int dragStartY;
	public static int dragEndX;
	public static int dragEndY;
	public static int touchTime;
	public static int touchCount;
	public static int tapX;
	public static int tapY;
	public static int hintX;
	public static int hintY;
	public static int fadeLevel;
	public static int fadeStep;
	public static int idleKind;
	public static int waitKind;
	public static int savedKind;
	public static boolean mainMenuOpen;
	public static boolean startSoundPending;
	public static int pendingSequenceId = -1;
	public static int nextScreen;
    public static boolean flagJ;
    public static int creditsScrollY;
    public static int creditsScrollFixed;
    public static int creditsScrollMin;
    public static int creditsScrollMax;
    public static byte[] spriteStateFlags = new byte[0x40];
    public static int columnIndex;
    public static int auburn;
    public static int visibleTileX;
    public static int visibleTileY;
    public static int layoutValue;
    public static boolean resetScroll;
    public static int menuOffsetY;
    public static int menuStartX;
    public static int menuStride;
    public static short menuSprite;
    public static int hpTail;
    public static int pendingCount;
    public static int phaseA;
    public static int phaseB;

    public static int hoverRow;
    public static int hoverCol;
    public static int enterCount;
    public static boolean menuSkip;
    public static int windowHeight;
    public static int touchTarget;
	public static long timeMillis = 0L;
	public static int subMode;
	public static byte fontPalette;
	public static byte inputMode;
	public static boolean soundOn;
	public static int zoneId;
	public static boolean vibrateOn;
	public static int menuSize;
	public static int activeItem;
	// The item the dial scene opens with (activeItem when it starts); not the item held from the
	// bar (selectedInventoryIndex)
	public static int dialItem;
	public static short[] savedVars;
	public static boolean leftKeyShown;
	public static boolean rightKeyShown;
	public static boolean centerKeyShown;
	public static int leftSlotIcon;
	public static int rightSlotIcon;
	public static int leftSlotText;
	public static int rightSlotText;
	public static int textX;
	public static short keyCode;
	public static int textY;
	public static int messagePage;
	public static int messageLine;
	public static int loadTicks = -1;
	public static int[] questFlags;
	public static int[] switchStates;
    public static int[] stateValues;
    public static int currentMenu;
    public static int pendingState;
    public static Sprite[] buttonSprites;
    public static short[][][] spriteData;
    public static int stageNumber;
    public static int commandId;
    public static int barValue;
    public static boolean switchesDone;
    public static int layerDepth;
    public static int statusValue;
    public static Sprite[] actorPool;
    public static boolean switchFlag;
    public static boolean gridFlag;
    public static int[] slotOrder;
    public static int[] slotLinks;
    public static int leftSlotSaved;
    public static int rightSlotSaved;
    public static int[] altSlots;
    public static short idleFrames;
    public static int titleState;
    public static boolean spritesLoaded = false;
    public static int activeMode;
    public static int soundState;
    public static int gridState;
    public static int bannerState;
    public static int backgroundState;
    public static Sequence[] sequences;
    public static int previousMode = 0;
	static final int CMD_LOAD_LOCATION = 1;
	public static byte[][][] resourceBlocks;
	public static int counter = 0;
	public static int primaryIndex;
	public static int secondaryIndex;
	public static short[][][] shapeData;
	public static boolean stateFlag;
	public static int areaWidth;
	public static int areaHeight;
	public static boolean[] slotFlags;
	public static short[] codeTable;
	public static boolean altMode;
	public static boolean directLoad;
	public static int state;
	public static int previousState;
	public static int nextState;
	public static int focusPointX = -1;
	public static int focusPointY = -1;

    /**
     * Assigns the three final tables and resets the fields listed here. It runs once, when the
     * class is initialized.
     */
    static
    {
        int[][] layoutOrder = {{7, 8, 4}, {1, 0, 9}, {3, 11, 0}, {10, 2, 6}};
        // Three layouts, each with 4 rows of 6 values, addressed as
        // puzzleLayouts[layout][row][column].
        puzzleLayouts = new int[][][]{{{6, 6, 6, 0, 0, 0}, {0, 0, 6, 0, 6, 0}, {6, 0, 6, 0, 6, 6}, {6, 0, 0, 0, 6, 12}},
                {{8, 8, 8, 0, 0, 0}, {0, 0, 8, 0, 6, 0}, {2, 0, 8, 0, 6, 6}, {2, 0, 0, 0, 6, 12}},
                {{8, 8, 8, 0, 0, 0}, {0, 0, 4, 0, 6, 0}, {2, 0, 4, 0, 6, 7}, {2, 0, 0, 0, 7, 12}}};
        // revealColumns and revealRows both have 12 entries. They are meant to be indexed with the
        // same position, so both must keep the same length.
        revealColumns = new int[]{1, 0, 0, 0, 1, 2, 3, 3, 3, 2, 1, 1};
        revealRows = new int[]{5, 5, 4, 3, 3, 3, 3, 2, 1, 1, 1, 0};
        revealIndex = -1;
        puzzleSprite = null;
        board = null;
        boardCursorRow = 0;
        cursorCol = 0;
        switchOn = null;
        overlayStep = 0;
        savedOverlayState = 0;
        overlayImage = null;
        overlayTimer = 0;
        selectedColumn = 0;
        mapSavedInputState = 0;
        savedPanelStyle = 0;
        pausedMode = 0;
        savedCameraX = 0;
        savedCameraY = 0;
        savedHover = 0;
        backgroundPainted = false;
    }

    // Fills the triangle (x1,y1), (x2,y2), (x3,y3) with horizontal lines, top to bottom.
    private static void drawFilledTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3)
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

    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        stateFlags  = new int[0x10];
        dataOffsets = new int[0x10];
        dataBuffer  = new byte[0x100];
        currentSlot      = -1;
        dataPos      = 0;
        selectedSlot      = -1;
        exitedLocation    = -1;
        saveOnExit  = false;
        overlayGraphics = screenGraphics;
        tickRemainderMillis = 0;
        TEA.init(midlet);
        cooldown      = 0;
        decodeBuffer = new byte[8];
        canInteract       = true;
        hasSavedView      = true;
        showOverlay          = true;
        menuLocked       = false;
        altHeld     = false;
        focusA      = -1;
        focusB      = -1;
        pairC       = new short[0x40];
        slotWidths       = new short[12];
        rowSizes       = new byte[12];
        selectionCount = -1;
        flashDuration = -1;
        flashPeriod     = -1;
        popupLastTick    = -1;
        textRangeStart     = -1;
        dragX     = -1;
        loading          = false;
        barsEnabled      = true;
        barFills      = new int[12];
        barStates      = new int[12];
        clipRect         = new int[4];
        savedViewStates   = new int[3][5];
        buttons      = new Sequence[4];
        for(int i = 0; i < 4; ++i) {
            buttons[i] = new Sequence();
            buttons[i].setCapacity(13);
        }

        viewAreaRect         = new short[4];
        anchorIndex     = 0;
        anchorCount = 0;
        selectedInventoryIndex = -1;
        heldItemSprite       = -1;
        usedItemFlags          = new boolean[17];
        actors = new Sprite[13];
        activeActors           = new Sprite[8];
        cooldowns        = new short[3];
        tooltipBox       = new short[3];
        tooltipVisible     = false;
        layers      = new Sprite[3];
        loadedIds       = new int[3];
        nextLayerSlot       = 0;
        fillShorts(cooldowns, -1);
        bounceX  = -1;
        bounceY  = -1;
        focusE  = -1;
        downKeyState  = -1;
        focusK  = -1;
        backKeyState  = -1;
        focusG  = -1;
        focusH  = -1;
        flashX  = -1;
        flashY  = -1;
        busy          = false;
        statusText           = null;
        itemFlags         = new short[17];
        hitTable         = new short[3];

        int j;
        for(j = 0; j < hitTable.length; ++j) {
            hitTable[j] = 0;
        }

        defenseTable     = new short[4];

        for(j = 0; j < 4; ++j) {
            defenseTable[j] = 0;
        }

        matrix    = new short[3][4];

        int i;
        for(i = 0; i < 3; ++i) {
            for(j = 0; j < 4; ++j) {
                matrix[i][j] = 0;
            }
        }

        menuIndexes       = new short[6];

        for(i = 0; i < menuIndexes.length; ++i) {
            menuIndexes[i] = -1;
        }

        cursorPosX                = 0;
        cursorPosY               = 0;
        panelRefreshTicks            = -1;
        saveRequested                 = false;
        loadRequested       = false;
        autoSaveDone              = false;
        rowMap          = new int[16];

        for(i = 0; i < rowMap.length; ++i) {
            rowMap[i] = -1;
        }

        belowPaintDepth          = 0;
        tableDirtyFlags         = new int[30];
        changedMask        = new int[30];
        activeSlot      = -1;
        resetHover();
        menuItemText = new short[4][0x40];
        menuItemStyle     = new short[4][0x40];
        entryStates     = new short[4][0x40];
        rowEnds          = new int[4];
        menuSelection          = new int[4];
        rowStarts          = new int[4];
        menuLastVisible          = new int[4];
        savedMenuSelection          = new int[4];
        activeRow             = 0;
        lastEntry       = -1;
        rightSoftKeyEntry         = -1;
        leftSoftKeyEntry   = -1;
        inventory               = new int[19];
        actionSlot      = -1;
        blinkTimer   = -1;
        confirmPending             = false;
        confirmShown      = false;
        activeSlot2    = -1;
        lastResult     = -1;
        cursorSlideSpeedX       = 7;
        cursorSlideSpeedY       = 7;
        helpButton        = -1;
        heldItem       = -1;
        counterBz = 0;
        commandIds           = new byte[60];
        commandArgs       = new int[60];
        enteredCode            = new short[4];
        digits            = new short[8];
        codeDisplayRecords            = new short[4];
        keypadHotspots           = new short[12];
        codePages         = new short[2];
        // all key bits set except bit 8
        inputFlags      |= -1;
        inputFlags      &= -257;
        rowData      = new short[240];
        slotIndex       = 0;
        windowPictureSprite  = -1;
        cellAnimationSprite   = -1;
        chanA         = new short[9];
        chanA[0]       = 0;
        chanA[1]       = 0;
        chanA[2]       = 0;
        chanA[3]       = 0;
        chanA[4]       = 0;
        chanA[5]       = 0;
        chanB         = new short[9];
        chanB[0]       = 0;
        chanB[0]       = 0;
        chanB[2]       = 0;
        chanB[5]       = 0;
        chanB[5]       = 0;
        chanB[2]       = 0;
        chanB[4]       = 0;
        chanB[7]       = 0;
        chanC         = new short[3];
        chanC[0]       = 0;
        chanC[1]       = 0;
        chanC[2]       = 0;
        selectedIds         = new short[2];
        flaggedObjectTables        = new short[0x19];
        flaggedObjectSlots       = new short[0x19];

        for(i = 0; i < 0x19; ++i) {
            flaggedObjectTables[i] = -1;
            flaggedObjectSlots[i]  = -1;
        }

        loadIndex();
        Sound.data = new byte[blockGroupIds.length][];
        for (int id = 72; id < 110; id++) Sound.data[id] = readChunk(id);
        loadAnimations();
        pushState(5);
        initDebugEntries();
    }

    public final synchronized void showNotify() {
        resumeGame();
    }

    public final void hideNotify() {
        pauseGame();
    }

    private static void pauseGame() {
        clearKeyState();
        if(!canvasHidden) {
            canvasHidden = true;
            updateState(currentSlot, 6);
        }
    }

    private static void resumeGame() {
        clearKeyState();
        if(canvasHidden) {
            updateState(currentSlot, 7);
            canvasHidden = false;
        }
    }

    public final void run() {
        clockMillis = System.currentTimeMillis();

        while(gameThread != null && !shutdownRequested) {
            Thread.yield();
            long elapsed;
            // frame limiter: wait until 55 ms have passed since the last frame
            if(canvasHidden || isRunning && (elapsed = System.currentTimeMillis() - clockMillis) >= 0L && elapsed < 55L) {
                continue;
            }

            repaint();
            serviceRepaints();
            if(TEA.pendingUrl != null) {
                try {
                    String url = TEA.pendingUrl;
                    TEA.pendingUrl = null;
                    midlet.platformRequest(url);
                    Thread.sleep(200L);
                } catch (Exception ex) {
                    // the application exits whether or not the request succeeded
                }

                shutdownRequested = true;
            }

            if(shutdownRequested) {
                break;
            }
        }

        midlet.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        if(canvasHidden) {
            return;
        }

        long now  = System.currentTimeMillis();
        frameDelta  = (int)(now - clockMillis);
        if(lastFrameTime != -1L) {
            frameDelta = (int)((long)frameDelta - (now - lastFrameTime));
            lastFrameTime = -1L;
        }

        if(frameDelta < 0) {
            frameDelta = 50;
        }

        if(frameDelta > 500) {
            frameDelta = 500;
        }

        clockMillis = now;
        framePressedKeys                = pendingKeyPresses;
        frameHeldKeys                = keysDown;
        pendingKeyPresses                = 0;
        pendingKeyReleases                = 0;
        updateDebug();
        screenGraphics = null;
        updateState(currentSlot, 2);
        screenGraphics   = graphics;
        updateState(currentSlot, 3);
        drawDebugOverlay();
        tickRemainderMillis     += frameDelta;
        if(tickRemainderMillis > 83) {
            tickRemainderMillis -= 83;
            ++frameCounter;
        } else {
            if(tickRemainderMillis < 0) {
                tickRemainderMillis = 0;
            }
        }
    }

    private static void setSoftKeyLabels(int rightTextId, int leftTextId) {
        byte[] imgA = null;
        if((short)rightTextId != -1) {
            imgA = getBlock((short)rightTextId);
        }

        byte[] imgB = null;
        if((short)leftTextId != -1) {
            imgB = getBlock((short)leftTextId);
        }

        if(leftSoftKeyLabel != imgB || rightSoftKeyLabel != imgA) {
            softKeysDirty = true;
        }

        leftSoftKeyLabel = imgB;
        rightSoftKeyLabel = imgA;
    }

    private static void addDebugEntry(int index, byte[] keys, String label) {
        debugLabels[index] = label;
        debugKeySequences[index]   = keys;
    }

    private static void initDebugEntries() {
        addDebugEntry(0, new byte[]{},     "Fps Counter");
        addDebugEntry(1, new byte[]{}, "Free memory");
        addDebugEntry(2, new byte[]{}, "Total memory");
        fpsAccumulator = 0;
        initCheatEntries();
        int i = 0;

        while(true) {
            if(i >= 7) {
                return;
            }

            String line = debugLabels[i] + " ====> ";
            int k = 0;

            while(true) {
                if(k >= debugKeySequences[i].length) {
                    ++i;
                    break;
                }

                line = line + debugKeySequences[i][k] + " ";
                ++k;
            }
        }
    }

    private static void updateDebugCounters() {
        applyCheats();
        if((frameCounter & 7) != 0) {
            return;
        }

        if(debugEnabled[0]) {
            fpsAccumulator += frameDelta;
            int fps10 = 80000 / fpsAccumulator;
            debugText[0] = "FPS : " + fps10 / 10 + "." + fps10 % 10;
            fpsAccumulator = 0;
        }

        long memory;
        if(debugEnabled[1]) {
            System.gc();
            debugText[1] = "" + (memory = Runtime.getRuntime().freeMemory()) / 1024L + "." + memory % 1024L;
        }

        if(debugEnabled[2]) {
            debugText[2] = "" + (memory = Runtime.getRuntime().totalMemory()) / 1024L + "." + memory % 1024L;
        }
    }

    private static void updateDebugKeys() {
        for(int i = 0; i < 7; ++i) {
            if(debugKeySequences[i].length > 0) {
                int keyMask = 1 << debugKeySequences[i][debugKeyProgress[i]];
                if(isActionHeld(keyMask)) {
                    debugKeyProgress[i]++;
                    if(debugKeyProgress[i] >= debugKeySequences[i].length) {
                        debugEnabled[i] = !debugEnabled[i];
                        debugKeyProgress[i] = 0;
                        if(!debugEnabled[i]) {
                            debugText[i] = null;
                        }
                    }
                } else if(anyKeyHeld()) {
                    debugKeyProgress[i] = 0;
                }
            }
        }
    }

    private static void updateDebug() {
        updateDebugKeys();
        updateDebugCounters();
    }

    private static void drawDebugOverlay() {
        saveClipState();
        Font font      = screenGraphics.getFont();
        int  lineH  = font.getHeight() + 2;
        int  drawY = 0;

        for(int i = 0; i < 7; ++i) {
            if(debugText[i] != null) {
                int  textW = font.stringWidth(debugText[i]) + 2;
                screenGraphics.setClip(0, drawY, textW, lineH);
                screenGraphics.setColor(16777214);
                screenGraphics.fillRect(0, drawY, textW, lineH);
                screenGraphics.setColor(0);
                screenGraphics.drawString(debugText[i], 1, drawY, 20);
                drawY += lineH;
            }
        }

        screenGraphics.setColor(savedColor);
        screenGraphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private static void saveClipState() {
        savedClipX  = screenGraphics.getClipX();
        savedClipY  = screenGraphics.getClipY();
        savedClipWidth = screenGraphics.getClipWidth();
        savedClipHeight = screenGraphics.getClipHeight();
        savedColor   = screenGraphics.getColor();
    }

    private static int readUnsignedByteAt(byte[] buf, int pos) {
        return buf[pos] & 0xFF;
    }

    private static int readUnsignedShortBigEndian(byte[] buf, int pos) {
        return ((buf[pos] & 0xFF) << 8) + (buf[pos + 1] & 0xFF);
    }

    private static int readUnsignedShortLittleEndian(byte[] buf, int pos) {
        return (buf[pos] & 0xFF) + ((buf[pos + 1] & 0xFF) << 8);
    }

    private static int readIntBigEndian(byte[] buf, int pos) {
        return ((buf[pos] & 0xFF) << 24) + ((buf[pos + 1] & 0xFF) << 16) + ((buf[pos + 2] & 0xFF) << 8) + (buf[pos + 3] & 0xFF);
    }

    private static int readIntLittleEndian(byte[] buf, int pos){
        return ((buf[pos + 3] & 0xFF) << 24) + ((buf[pos + 2] & 0xFF) << 16) + ((buf[pos + 1] & 0xFF) << 8) + (buf[pos] & 0xFF);
    }

    private static int writeIntBigEndian(byte[] buf, int pos, int val) {
        buf[pos]     = (byte)(val >> 24 & 255);
        buf[pos + 1] = (byte)(val >> 16 & 255);
        buf[pos + 2] = (byte)(val >> 8  & 255);
        buf[pos + 3] = (byte)(val & 255);
        return pos + 4;
    }

    private static int writeShortBigEndian(byte[] buf, int pos, int val) {
        buf[pos]     = (byte)(val >> 8 & 255);
        buf[pos + 1] = (byte)(val & 255);
        return pos + 2;
    }

    private static int writeShortLittleEndian(byte[] buf, int pos, int val) {
        buf[pos]     = (byte)(val & 255);
        buf[pos + 1] = (byte)(val >> 8 & 255);
        return pos + 2;
    }

    private static void readShorts(short[] arr, int offset, DataInputStream din, int count) {
        try {
            for(int i = 0; i < count; ++i) {
                arr[offset + i] = din.readShort();
            }
        } catch (Exception ex) {
            // a short read leaves the rest of the array unchanged
        }
    }

    private static short[] readShortArray(DataInputStream din, int num) {
        try {
            short[] result = new short[din.readInt() * num];
            readShorts(result, 0, din, result.length);
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    private static void pushState(int newState) {
        if (currentSlot >= 0 && (stateFlags[currentSlot] & 0x80000000) != 0) {
            stateFlags[currentSlot] &= ~0x80000000;
            updateState(currentSlot, 4);
        }

        stateFlags[++currentSlot] = newState;
        dataOffsets[currentSlot + 1]        = dataPos;
        updateState(currentSlot, 0);
    }

    private static void popState() {
        if ((stateFlags[currentSlot] & 0x80000000) != 0) {
            stateFlags[currentSlot] &= ~0x80000000;
            updateState(currentSlot, 4);
        }

        updateState(currentSlot, 1);
        stateFlags[currentSlot--] = -1;
        dataPos = dataOffsets[currentSlot + 1];
    }

    private static void setState(int newState, boolean clearStack) {
        if (currentSlot >= 0)
            popState();

        // Clear stack if requested (pop until empty)
        if (clearStack) {
            while (currentSlot >= 0)
                popState();
        }
        pushState(newState);
    }

    private static void enterState(int newState) {
        setState(newState, false);
    }

    private static void popStatesUntil(int targetState) {
        while (currentSlot > 0 && ((stateFlags[currentSlot] & 0x7FFFFFFF) != targetState)) {
            popState();
        }
    }

    private static void dispatchStateEvent(int stateId, int stateSlot, int stateEvent) {
        switch(stateId)  {
            case 0:
                handleSceneMessage(stateSlot, stateEvent);
                break;
            case 1:
                handleCloseUp(stateEvent);
                break;
            case 2:
                updateStage(stateEvent);
                break;
            case 4:
                handleJournal(stateEvent);
                break;
            case 5:
                updateSplash(stateEvent);
                break;
            case 7:
                handleTalk(stateSlot, stateEvent);
                break;
            case 8:
                runCommands(stateSlot, stateEvent);
                break;
            case 9:
                handleTextPages(stateSlot, stateEvent);
                break;
            case 10:
                handleMainMenu(stateSlot, stateEvent);
                break;
            case 11:
                handleMoreGames(stateEvent);
                break;
            case 12:
                handlePanelScreen(stateSlot, stateEvent);
                break;
            case 13:
                handleWindow(stateSlot, stateEvent);
                break;
            case 15:
                handleItemPicker(stateSlot, stateEvent);
                break;
            case 21:
                processDialScene(stateEvent);
                break;
            case 23:
                processDoorScene(stateEvent);
                break;
            case 25:
                processPuzzleScene(stateEvent);
                break;
            case 26:
                handleSwitchPuzzle(stateEvent);
                break;
            case 27:
                handleCluePicture(stateEvent);
                break;
            case 28:
                handleMapEvent(stateSlot, stateEvent);
                break;
            case 30:
                handleStartPrompt(stateEvent);
                break;
            default:
                break;
        }
    }

    /**
     * stateEvent selects the event: 2 ticks, 3 paints, 4 and 6 suspend, 5 and 7 resume. The high bit of
     * stateFlags[currentSlot] records that a tick has run in this state. The low 31 bits are the
     * state number.
     */
    private static void updateState(int stateSlot, int stateEvent) {
        overlayGraphics = screenGraphics;
        int i3;
        int i4;
        if (stateEvent == 2 && (popupTick >= 0
           || ((i4 = stateFlags[currentSlot] & 0x7fffffff) == 2 || i4 == 1) 
          && currentWait == 4))
        {
            clearKeyState();
        }

        // Painting is skipped until the first tick of a state.
        if (stateEvent == 3 && (stateFlags[currentSlot] & 0x80000000) == 0) {
            return;
        }

        // On the first tick of a state, event 5 runs before the tick logic and stateTickCount
        // restarts from 0.
        if (stateEvent == 2 && (stateFlags[currentSlot] & 0x80000000) == 0) {
            stateFlags[currentSlot] |= 0x80000000;
            stateTickCount = 0;
            updateState(stateSlot, 5);
        }

        int i6;
        if ((stateEvent == 0 || stateEvent == 4) && ((i6 = stateFlags[currentSlot] & 0x7fffffff) == 1 || i6 == 2)
          || isActionHeld(393248))
        {
            idleTime = 0;
            sceneLoaded = false;
            sceneReady = false;
        }

        Image mutableImage = null;
        Graphics savedGraphics = screenGraphics;
        int i8;
        // When the cached 128x160 snapshot exists and no popup is showing, it is blitted instead
        // of redrawing everything.
        if (stateEvent == 3 && popupTick < 0 && !bufferedDraw && screenBuffer != null) {
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.drawRGB(screenBuffer, 0, 128, 0, 0, 128, 160, true);
        } else {
            // A buffered paint renders offscreen so the result can be captured into screenBuffer
            // for later frames.
            if (stateEvent == 3 && bufferedDraw) {
                try {
                    mutableImage = Image.createImage(128, 160);
                    screenGraphics = mutableImage.getGraphics();
                } catch (Exception e) {
                }
            }
            overlayGraphics = screenGraphics;
            dispatchStateEvent(stateFlags[currentSlot] & 0x7fffffff, stateSlot, stateEvent);
            switch (stateEvent) {
                case 1:
                    rowMap[stateSlot] = -1;
                    break;
                case 2:
                    stateTickCount++;
                    activateSelection();
                    tickAnimation();

                    if (!autoSaveDone && popupTick < 0) {
                        refreshSprites(-1);
                    }

                    if (panelRefreshTicks > 0) {
                        panelRefreshTicks--;
                        refreshPanel(stateSlot);
                    }

                    if ((stateFlags[currentSlot] & 0x7fffffff) == 13) {
                        idleCountdown = 4;
                    } else if (--idleCountdown < 0) {
                        blinkCounter = 4096;
                    }
                    break;
                case 3:
                    clearSoftKeyBar();
                    drawBars();
                    int i10 = 3;
                    if (!autoSaveDone) {
                        // Draws layers 2, 1, 0, so layer 0 ends up on top.
                        while(i10 > 0) {
                            i10--;
                            paintSprites(i10, true);
                        }
                    }

                    if (bufferedDraw) {
                        // Graphics are restored before the copy, so the soft keys and popup below
                        // go to the real screen and stay out of the snapshot.
                        screenGraphics = savedGraphics;
                        mutableImage.getRGB(screenBuffer, 0, 128, 0, 0, 128, 160);

                        overlayGraphics = screenGraphics;
                    }

                    if (popupTick >= 0) {
                        updatePopup();
                    }

                    if (softKeysDirty && !bufferedDraw
                      && backState != 7 && dialogState != 11
                      && counterBz != 16 && analogStickIndex != 11
                      && costTimer != 7 && popupTick < 0
                      && !needsRedraw && !dirty)
                    {
                        // Soft key labels use only the bottom 9 rows. The left label sits at x=1
                        // and the right label at x=127.
                        screenGraphics.setClip(0, 151, 128, 9);
                        if (leftSoftKeyLabel != null) {
                            fontSprites[0].palette = leftSoftKeyPalette;
                            // Spacing is forced to 0 for the label, then restored for other text.
                            // The palette change is left in place.
                            i8 = fontSprites[0].lineSpacing;
                            fontSprites[0].lineSpacing = 0;
                            fontSprites[0].drawText(screenGraphics,
                              leftSoftKeyLabel, 1, 159, 36);
                            fontSprites[0].lineSpacing = i8;
                        }

                        if (rightSoftKeyLabel != null) {
                            fontSprites[0].palette = rightSoftKeyPalette;
                            i8 = fontSprites[0].lineSpacing;
                            fontSprites[0].lineSpacing = 0;
                            fontSprites[0].drawText(screenGraphics,
                              rightSoftKeyLabel,
                              127, 159, 40);
                            fontSprites[0].lineSpacing = i8;
                        }

                        softKeysDirty = false;
                    }
                    if (bufferedDraw) {
                        bufferedDraw = false;
                    }

                    break;
                case 4:
                    // menuSelection is saved into savedMenuSelection so that event 7 can restore it.
                    savedMenuSelection[activeRow] = menuSelection[activeRow];
                    clearKeyState();
                    setSpriteDrawable(focusK, false);
                    setSpriteDrawable(backKeyState, false);
                    setSpriteDrawable(focusE, false);
                    setSpriteDrawable(downKeyState, false);
                    setSpriteDrawable(focusG, false);
                    setSpriteDrawable(focusH, false);
                    setSpriteDrawable(focusA, false);
                    setSpriteDrawable(focusB, false);
                    setSpriteDrawable(leftButton, false);
                    setSpriteDrawable(rightButton, false);
                    // The lastU sprite gets the hidden bit and loses the freeze bit, and lastU is
                    // cleared.
                    if (lastU != -1) {
                        hideSprite(lastU);
                        unfreezeSprite(lastU);
                        lastU = -1;
                    }
                    break;
                case 5:
                    refreshPanel(stateSlot);
                    clearKeyState();
                    break;
                case 6:
                    Sound.pauseAll();
                    updateState(stateSlot, 4);
                    // Resets the frame clock so the suspended time is not counted as one long
                    // frame.
                    lastFrameTime = System.currentTimeMillis();
                    break;
                case 7:
                    updateState(stateSlot, 5);
                    menuSelection[activeRow] = savedMenuSelection[activeRow];
                    i3 = 0;
                    // In state 2 with a scene active and none queued, command 44 runs. Sound then
                    // stays paused instead of resuming.
                    if (popupTick < 0 && !dirty
                      && (stateFlags[currentSlot] & 0x7fffffff) == 2
                      && nextScene == -1 && selectedSlot != -1)
                    {
                        runCommand(44, 0);
                        i3 = 1;
                    }

                    if (i3 == 0) {
                        Sound.resumeAll();
                    }

                    // refreshPanel runs on the next four ticks.
                    panelRefreshTicks = 4;

                    // State 12 gets an immediate tick and paint on resume.
                    if ((stateFlags[currentSlot] & 0x7fffffff) == 12) {
                        updateState(stateSlot, 2);
                        updateState(stateSlot, 3);
                    }
            }
        }
    }

    /**
     * Takes the id stored at position activeSpriteCount. Returns -1 when all 64 are in use. Every
     * setter ignores negative slots, so a failed add leaves later calls on that slot doing
     * nothing.
     */
    private static short addSprite(Sprite image, int i1, int i2,
     int i3, int i4, int i5, int i6, boolean b1,
       boolean b2, int i7, int i8, int i9, int i10)
    {
        if (activeSpriteCount >= 64) {
            return -1;
        }
        short slot = spriteSlots[activeSpriteCount];
        activeSpriteCount++;
        // Reset here because initSprite ORs into effectFlags and leaves these fields alone; a
        // reused slot would otherwise keep the old values.
        spriteOriginX[slot] = spriteOriginY[slot] = 0;
        spriteVelX[slot] = spriteVelY[slot] = 0;
        spriteAccelX[slot] = spriteAccelY[slot] = 0;
        spriteHitEvent[slot] = spriteEndEvent[slot] = 0;
        effectFlags[slot] = spriteCollisionGroup[slot] = 0;
        initSprite(slot, image, i1, i2, i3, i4, i5, i6, b1, b2, i7, i8,
         i9, i10);
        return slot;
    }

    private static short addSpriteSimple(Sprite image, int i1, int i2,
     int i3, int i4, int i5, int i6, boolean b1)
    {
        return addSprite(image, i1, i2, i3, i4, i5, i6, b1, false, -1, -1, 0, 0);
    }

    private static void initSprite(short slot, Sprite image, int i1, int i2,
     int i3, int i4, int i5, int i6, boolean b1, boolean b2, int i7,
     int i8, int i9, int i10)
    {
        if (slot < 0) {
            return;
        }
        cachedImages[slot] = image;
        spriteBaseFrame[slot] = (byte)i1;
        spriteX[slot] = (short)i2;
        spriteY[slot] = (short)i3;
        spriteCollisionGroup[slot] = (byte)i10;
        setSpriteAnim(slot, i4, 0);
        spriteLayer[slot] = (byte)i5;
        spriteLoopMode[slot] = (byte)i6;
        effectFlags[slot] |= (byte)(b1 ? 1 : 0);
        effectFlags[slot] |= (byte)(b2 ? 2 : 0);

        // Bit 64 is required by paintSprites, so a new sprite is drawable.
        effectFlags[slot] |= 64;

        spriteNextFrame[slot] = (byte)i7;
        spriteNextLoopMode[slot] = (byte)i8;
        spriteCycleEvent[slot] = (short)i9;

        setSpriteClipRegion(slot, 0);
    }

    /**
     * Setting b to false clears bit 64, which stops paintSprites drawing the sprite; animation
     * still advances. Bit 32 is set either way.
     */
    private static void setSpriteDrawable(short slot, boolean b) {
        if (slot < 0) {
            return;
        }

        effectFlags[slot] =
         (byte)(b ? (effectFlags[slot] | 64) 
            : effectFlags[slot] & 0xffffffbf);

        effectFlags[slot] |= 32;
    }

    private static void setSpriteAnim(short slot, int anim, int step) {
        if (slot < 0) {
            return;
        }
        spriteAnim[slot] = (byte)anim;
        spriteAnimStep[slot] = (byte)step;
        spriteAnimTimer[slot] = 0;

        if (cachedImages[slot] != null) {
            spriteAnimTimer[slot] =
             (byte)cachedImages[slot].getAnimFrameTime(anim, step);
        }

        effectFlags[slot] |= 32;
    }

    private static void hideSprite(short slot) {
        if (slot < 0) {
            return;
        }
        effectFlags[slot] |= 8;
    }

    private static void unfreezeSprite(short slot) {
        if (slot < 0) {
            return;
        }
        effectFlags[slot] &= 0xfffffffb;
    }

    private static void setSpritePosition(short slot, int x, int y) {
        if (slot < 0) {
            return;
        }
        spriteX[slot] = (short)x;
        spriteY[slot] = (short)y;
    }

    /**
     * index is a position in spriteSlots, not a slot id. Live ids sit in positions
     * 0..activeSpriteCount-1. The freed id is swapped just past the live range, so pool order
     * changes.
     */
    private static void removeSprite(int index) {
        if (activeSpriteCount > 0) {
            activeSpriteCount--;
            short temp = spriteSlots[index];
            spriteSlots[index] = spriteSlots[activeSpriteCount];
            spriteSlots[activeSpriteCount] = temp;
            cachedImages[temp] = null;
        }
    }

    /**
     * Takes a slot id, not a pool position. Flag bits: 4 freezes animation, 8 hides the sprite, 16
     * marks it for removal, 32 records a frame change, 64 allows drawing.
     */
    private static void updateSprite(int slotIndex) {
        if (slotIndex < 0) {
            return;
        }

        int slot = slotIndex;

        if ((effectFlags[slot] & 4) != 0) {
            return;
        }

        // A hidden sprite is marked for removal, so the next refreshSprites drops it from the
        // pool.
        boolean b = (effectFlags[slot] & 8) != 0;

        if (b) {
            effectFlags[slot] |= 16;
        }

        Sprite cachedImage;
        cachedImage = cachedImages[slot];

        if (cachedImage == null || b) {
            return;
        }

        // One timer tick per call. The outer loop ends after a single pass because remaining is
        // already 0.
        int remaining = 1;
        while (true) {
            while(remaining > 0) {
                remaining--;
                if (--spriteAnimTimer[slot] > 0) {
                    continue;
                }

                int i3 = spriteAnimStep[slot] + 1;

                byte keyIndex = spriteAnim[slot];
                int i4 =
                 cachedImage.getAnimFrameCount(keyIndex);

                effectFlags[slot] |= 32;

                // Past the last frame, mode 1 chains once to spriteNextFrame/spriteNextLoopMode,
                // or hides the sprite if nothing is queued. Mode 2 wraps to frame 0 and mode 3
                // holds the last frame and freezes. Each end queues spriteCycleEvent.
                if (i3 >= i4) {
                    switch (spriteLoopMode[slot]) {
                    case 1:
                        if (spriteNextFrame[slot] != -1) {
                            spriteAnim[slot] =
                             spriteNextFrame[slot];

                            spriteLoopMode[slot] =
                             spriteNextLoopMode[slot];

                            spriteNextFrame[slot] = -1;

                            i3 = 0;

                            spriteAnimTimer[slot] = (byte)
                             cachedImage.getAnimFrameTime(spriteAnim[slot],
                               i3);
                        } else {
                            effectFlags[slot] = (byte)(effectFlags[slot] | 8);

                            queueAction(spriteCycleEvent[slot]);
                        }
                        break;
                    case 2:
                        i3 = 0;
                        spriteAnimTimer[slot] =
                          (byte)cachedImage.getAnimFrameTime(keyIndex, i3);

                        queueAction(spriteCycleEvent[slot]);
                        break;
                    case 3:
                        i3 = i4 - 1;
                        spriteAnimTimer[slot] =
                         (byte)cachedImage.getAnimFrameTime(keyIndex, i3);

                        effectFlags[slot] = (byte)(effectFlags[slot] | 4);

                        queueAction(spriteCycleEvent[slot]);
                        break;
                    }
                    spriteAnimStep[slot] = (byte)i3;
                } else {
                    // Frame records are 5 bytes with flags in the last byte. Bit 16 plays
                    // spriteHitEvent and bit 32 plays spriteEndEvent. These bits are only checked
                    // on steps inside the animation, never on the wrap.
                    byte flags = cachedImage.aframes[
                                  (cachedImage.animStart[keyIndex] + i3) * 5 + 4];

                    if ((flags & 16) != 0) {
                        queueAction(spriteHitEvent[slot]);
                    }

                    if ((flags & 32) != 0) {
                        queueAction(spriteEndEvent[slot]);
                    }

                    spriteAnimStep[slot] = (byte)i3;
                    spriteAnimTimer[slot] = (byte)
                     cachedImage.getAnimFrameTime(keyIndex, i3);
                }
            }

            if (--remaining > 0 && (effectFlags[slot] & 12) != 0) {
                remaining = 0;
            } else {
                return;
            }
        }
    }

    /**
     * Removals run before updates. removeSprite swaps the last live entry into the current
     * position, so that position is checked again instead of stepping past it.
     */
    private static void refreshSprites(int flagFilter) {
        int remaining = 0;

        while (remaining < activeSpriteCount) {
            short slot = spriteSlots[remaining];

            if ((effectFlags[slot] & 16) != 0) {
                removeSprite(remaining);
            } else {
                remaining++;
            }
        }

        for (int i = 0; i < activeSpriteCount; i++) {
            short slot = spriteSlots[i];

            if (flagFilter == -1
               || flagFilter == spriteLayer[slot])
            {
                updateSprite(slot);
            }
        }
    }

    /**
     * Layers are painted one at a time by the caller. draw only controls whether the sprite's
     * clip region is applied.
     */
    private static void paintSprites(int layer, boolean useClip) {
        for (int i = 0; i < activeSpriteCount; i++) {
            short slot = spriteSlots[i];

            if (spriteLayer[slot] != layer) {
                continue;
            }

            Sprite image;
            if ((image = cachedImages[slot]) != null
              && (effectFlags[slot] & 8) == 0
              && (effectFlags[slot] & 64) != 0)
            {
                // spriteBaseFrame is used as the palette for this draw only. The sprite's own
                // palette is put back afterwards.
                byte alignEnum = spriteBaseFrame[slot];

                int previousAlign = image.palette;

                image.palette = alignEnum;

                if (useClip) {
                    setClipRegion(screenGraphics,
                     spriteOrder[slot]);
                }

                image.paintAnimFrame(screenGraphics, spriteAnim[slot],
                  spriteAnimStep[slot], spriteX[slot],
                   spriteY[slot], spriteCollisionGroup[slot],
                   0, 0);

                if (alignEnum != previousAlign) {
                    image.palette = previousAlign;
                }

                spriteOriginX[slot] = spriteX[slot];
                spriteOriginY[slot] = spriteY[slot];

                image.getAnimFrameRect(spriteTmpVector, spriteAnim[slot],
                  spriteAnimStep[slot], 0, 0, 0, 0, 0);

                // After drawing, spriteVelX/Y hold the frame box's left/top in screen pixels and
                // spriteAccelX/Y hold its width/height. Bounds are shifted right by 8: x=40 with a
                // left bound of 512 stores 42.
                spriteVelX[slot] =
                 (short)(spriteX[slot]
                  + (spriteTmpVector[0] >> 8));
                spriteVelY[slot] =
                 (short)(spriteY[slot]
                  + (spriteTmpVector[1] >> 8));

                // Subtraction binds tighter than the shift, so this is (right - left) >> 8. Bounds
                // of 512 and 4608 give a width of 16 pixels.
                spriteAccelX[slot] =
                 (short)(spriteTmpVector[2]
                   - spriteTmpVector[0] >> 8);

                spriteAccelY[slot] =
                 (short)(spriteTmpVector[3]
                   - spriteTmpVector[1] >> 8);
            } else {
                // A sprite that was not drawn this frame gets an empty box at 0,0.
                spriteVelX[slot] = 0;
                spriteVelY[slot] = 0;
                spriteAccelX[slot] = 0;
                spriteAccelY[slot] = 0;
            }
        }
    }

    /**
     * With -1 any animation matches. The first match in pool order is returned, and that order
     * shifts after removals.
     */
    private static short findSprite(Sprite find_image, int find_keyCheck) {
        for (int i = 0; i < activeSpriteCount; i++) {
            short slot = spriteSlots[i];

            if (cachedImages[slot] == find_image
                  && (spriteAnim[slot] == find_keyCheck
                   || find_keyCheck == -1))
            {
                return slot;
            }
        }
        return -1;
    }

    private static void hideSpritesOf(Sprite hide_image, int hide_keyCheck) {
        for (int i = 0; i < activeSpriteCount; i++) {
            short slot = spriteSlots[i];
            if (cachedImages[slot] == hide_image
               && (spriteAnim[slot] == hide_keyCheck
                || hide_keyCheck == -1))
            {
                // Assigns rather than ORs, which drops bit 64 and the freeze bit. The next update
                // marks these sprites for removal.
                effectFlags[slot] = 8;
            }
        }
    }

    private static void setSpriteClipRegion(short slot, int clipRegion) {
        if (slot < 0) {
            return;
        }
        spriteOrder[slot] = (byte)clipRegion;
    }

    /**
     * Layout: a signed count byte, then per page a 16-bit little-endian id, a signed frame-count
     * byte and two skipped bytes. Per frame: type, duration, a 16-bit index only for type 2, a
     * 16-bit command count, then the commands. Each command is a 2-byte id, a count byte and typed
     * parameters. A size that disagrees with the data shifts every later read.
     */
    private static void loadSequenceData(byte[] data) {
        if (data.length <= 0) {
            return;
        }

        pendingPage = -1;
        int pos = 0;
        // Read as a signed byte, so more than 127 pages gives a negative array size.
        short pageCount = (short)data[pos++];
        pageScripts = new byte[pageCount][][];
        pageIds = new short[pageCount];
        frameOffsets = new int[pageCount][];
        frameRecordIds = new int[pageCount][];
        resumePoints = new int[pageCount][];
        frameDurations = new byte[pageCount][];

        for (int i = 0; i < pageCount; i++) {
            pageIds[i] = (short)(
              (data[pos++] & 255) 
              + ((data[(pos++)] & 255) << 8));

            int frameTotal = data[pos++];

            pos += 2;
            pageScripts[i] = new byte[frameTotal][];
            frameOffsets[i] = new int[frameTotal];
            frameRecordIds[i] = new int[frameTotal];
            resumePoints[i] = new int[frameTotal];
            frameDurations[i] = new byte[frameTotal];

            for (int j = 0; j < frameTotal; j++) {
                int frameStart = pos;
                int frameType = data[pos++];
                frameDurations[i][j] = data[pos++];
                int commandsStart;

                if (frameType == 2) {
                    int index =
                     (data[pos] & 255)
                       + ((data[(pos + 1)] & 255) << 8);

                    frameRecordIds[i][j] = index;
                    pos += 2;
                }

                short commandCount = (short)(
                   (data[pos++] & 255) 
                     +
                   ((data[(pos++)] & 255) << 8));

                commandsStart = pos;
                for (int k = 0; k < commandCount; k++) {
                    // skip the command id
                    pos += 2;

                    int paramCount = data[pos++];

                    for (int m = 0; m < paramCount; m++) {
                        short paramType = (short)(
                           (data[pos++] & 255)
                             +
                           ((data[(pos++)] & 255) << 8));

                        int paramSize = 0;

                        // Types from 100 up take their size from the table. Unlisted types below
                        // 100 carry no payload, and neither do negative types (16-bit ids over
                        // 32767).
                        if (paramType >= 100) {
                            paramSize =
                             getOpcodeSize(paramType);
                        } else {
                            switch(paramType) {
                            case 11:
                            case 12:
                            case 21:
                            case 31:
                            case 41:
                                paramSize = 4;
                                break;
                            case 13:
                                paramSize = 5;
                                break;
                            case 22:
                            case 32:
                            case 42:
                                paramSize = 1;
                                break;
                            case 23:
                            case 24:
                            case 43:
                            case 44:
                                paramSize = 4;
                                break;
                            case 34:
                            case 35:
                            case 36:
                                // (type - 34) % 3 + 1, shifted left once, gives 2, 4 and 6 for 34,
                                // 35 and 36. The extra 2 makes 4, 6 and 8.
                                paramSize =
                                  (paramType - 34) % 3 + 1
                                    << 1;
                                paramSize += 2;
                                break;
                            case 37:
                            case 38:
                            case 39:
                                // The same formula without the extra 2: 37 needs 2 bytes, 38 needs
                                // 4 and 39 needs 6.
                                paramSize =
                                  (paramType - 34) % 3 + 1
                                    << 1;
                            }
                        }

                        pos += paramSize;
                    }
                }

                // Each frame is copied with two trailing bytes holding its command offset,
                // little-endian, so the offset can be rebuilt later. The offset is 6 for type 2
                // frames and 4 otherwise.
                int frameDataSize = pos - frameStart;

                pageScripts[i][j] = new byte[frameDataSize + 2];
                frameOffsets[i][j] = commandsStart - frameStart;
                System.arraycopy(data, frameStart, pageScripts[i][j], 0, frameDataSize);
                pageScripts[i][j][frameDataSize] = (byte)
                   (frameOffsets[i][j] & 255);
                pageScripts[i][j][frameDataSize + 1] = (byte)
                   (frameOffsets[i][j] >> 8 & 255);
            }
        }

        pageCounters = new short[pageCount];
        resetSequences();
    }

    private static void refreshFrameOffsets(int selector) {
        byte[][] pageData = pageScripts[selector];

        for (int j = 0; j < pageData.length; j++) {
            // Reads the offset back from the trailing bytes. The loader only stores 4 or 6 there,
            // so the low byte carries the whole value.
            frameOffsets[selector][j] =
             (pageData[j][(pageData[j].length - 2)]
               & 255) + ((pageData[j][(pageData[j].length - 1)]
                          << 8) & 255);
        }
    }

    private static void resetSequences() {
        waitPending = false;
        skipping = false;
        for (int i = 0; i < pageCounters.length; i++) {
            pageCounters[i] = -1;
        }

        for (int i = 0; i < pageIds.length; i++) {

            byte[][] pageData = pageScripts[i];

            for (int j = 0; j < pageData.length; j++) {
                frameOffsets[i][j] =
                 (pageData[j][(pageData[j].length - 2)]
                   & 255) + ((pageData[j][(pageData[j].length - 1) ] 
                               << 8) & 255);
            }
        }

        currentWait = -1;
        buttonHeld = false;
        inSkippedRegion = false;
    }

    /**
     * skipping is set again before every pass because finishing or completing a sequence
     * clears it.
     */
    private static void runSequenceLoop() {
        skipping = true;
        while (hasActivePages()) {
            skipping = true;
            runPageScripts();
        }
        completeActivePages();
    }

    /**
     * Saves properties 8 and 9 of the active button and zeroes them. completeSequence writes them
     * back and re-enables the slots, so the two calls must be paired. buttons[activePage] must not
     * be null here.
     */
    private static void startSequence(int selector) {
        if (selector < 0) {
            return;
        }
        sequenceScene = selectedSlot;
        pageCounters[selector] = 0;
        skipping = false;
        savedLeftSlotState = buttons[activePage].getParam(8);
        savedRightSlotState = buttons[activePage].getParam(9);
        buttons[activePage].setParam(9, 0);
        buttons[activePage].setParam(8, 0);
        disableLeftSlot();
        disableRightSlot();
    }

    /**
     * Returns true only when a pending selector was started. Otherwise the grid is updated.
     */
    private static boolean advanceSequence() {
        if (!hasActivePages()
          && pendingPage >= 0)
        {
            refreshFrameOffsets(pendingPage);
            // Read before startSequence clears it.
            boolean wasFast = skipping;
            startSequence(pendingPage);
            pendingPage = -1;

            if (wasFast) {
                runSequenceLoop();
            }
            return true;
        } else {
            runConditionRows(triggerConditions, -1, -1);
        }
        return false;
    }

    /**
     * Page counters go to -1 on reset, 0 when a sequence starts and -2 when it completes.
     */
    private static void completeSequence(int selector) {
        playedPages[sequenceScene][selector] = 1;
        pageCounters[selector] = -2;
        if (pendingPage == -1) {
            skipping = false;
            finishCutscene();
        }
        endWait();
        if ((objects != null)
           && objects[activePage] != null)
        {
            int savedScene = selectedSlot;

            // The save runs with selectedSlot set to the scene that started the sequence, then the
            // current scene is restored.
            selectedSlot = sequenceScene;

            saveCurrentSlot();

            // No saveGame when continues is 1.
            if ((continues != 1)) {
                saveGame();
            }
            selectedSlot = savedScene;
        }
        if ((buttons != null) && (activePage >= 0)
           && buttons[activePage] != null)
        {
            if (savedLeftSlotState == 1) {
                enableLeftSlot();
            }
            if (savedRightSlotState == 1) {
                enableRightSlot();
            }
            buttons[activePage].setParam(9, savedRightSlotState);
            buttons[activePage].setParam(8, savedLeftSlotState);
        }
    }

  private static void runPageScripts() {

    if(pageIds==null) return;

    if (currentWait != -1) updateWait(currentWait, waitTimeout);

    if (waitPending) return;

    for (int i = 0; i < pageIds.length; i++) {

      // A negative counter marks the page as inactive. The post-increment below means this pass
      // runs with the pre-advance tick.
      if (pageCounters[i] < 0) continue;

      boolean completed = true;
      byte[][] pageScript = pageScripts[i];
      int tick = pageCounters[i]++;

      for (int elementId = 0; elementId < pageScript.length; elementId++) {
        Sequence drawer = null;
        byte[] elementScript = pageScript[elementId];

        int stopPos = elementScript.length - 2;

        // The element is finished once its offset reaches the length minus 2. After that it does
        // no more work and does not block completion.
        if (frameOffsets[i][elementId] < stopPos) {
          byte type = elementScript[0];
          // Type 2 elements act on a Sequence, and type 1 acts on the camera. Other types leave
          // drawer null.
          if (type == 2) {
            drawer = Sequence.find(frameRecordIds[i][elementId]);
          }



          int pos = frameOffsets[i][elementId];

          int param0 = 0;
          int param1 = 0;

          int cp = -1;

          int metaRaw = (elementScript[pos] & 0xFF) + ((elementScript[pos + 1] & 0xFF) << 8);
          // The first two bytes at the element's offset are a little-endian duration. For example,
          // bytes 0x10 0x00 give 16, so endTick is 16*18/12 = 24.
          short duration = (short) metaRaw;

          // Stored duration is scaled by 18/12 to get the end tick
          int endTick = (short) (duration * 18 / 12);

          pos += 2;

          byte num = elementScript[pos++];

          int commandIndex = 0;


          // Resume a command list that was interrupted by a pending wait
          if ((resumePoints[i][elementId] & 0xFFFF) != 0) {
            // Low 16 bits hold the next command index and high 16 bits hold the read position. A
            // stored index of 0 means there is nothing to resume. The slot is cleared so the
            // resume happens once.
            commandIndex = resumePoints[i][elementId] & 0xFFFF;
            pos = (resumePoints[i][elementId] & 0xFFFF0000) >> 16;

            resumePoints[i][elementId] = 0;
          }

          for (int ci = commandIndex; ci < num; ci++) {
            short cmd = (short) ((elementScript[pos] & 0xFF) + ((elementScript[pos + 1] & 0xFF) << 8));
            pos += 2;

            if (cmd < 100) {
              // While inSkippedRegion is set, commands only step over their operands. The widths
              // here must match the executing branch below, or pos falls out of step with the
              // script.
              if (inSkippedRegion) {
                switch (cmd) {
                  case 11:
                    pos += 2;
                    pos += 2;
                    break;
                  case 12:
                    pos += 2;
                    pos += 2;
                    break;
                  case 13:
                    pos += 1;
                    pos += 2;
                    pos += 2;
                    break;
                  case 21:
                    pos += 2;
                    pos += 2;
                    break;
                  case 22:
                    pos += 1;
                    break;
                  case 23:
                    pos += 2;
                    pos += 2;
                    break;
                  case 24:
                    pos += 2;
                    pos += 2;
                    break;
                  case 31:
                    pos += 2;
                    pos += 2;
                    break;
                  case 32:
                    pos += 1;
                    break;
                  case 33:
                    break;
                  case 34:
                  case 35:
                  case 36:
                    pos += 2;
                  case 37:
                  case 38:
                  case 39:
                    pos += ((cmd - 34) % 3 + 1) << 1;
                    break;
                  case 41:
                    pos += 2;
                    pos += 2;
                    break;
                  case 42:
                    pos += 1;
                    break;
                  case 43:
                    pos += 2;
                    pos += 2;
                    break;
                  case 44:
                    pos += 2;
                    pos += 2;
                    break;
                }
              } else {
                int x, y;
                Sequence s;
                switch (cmd) {
                  case 11:
                      x = (short) ((elementScript[pos] & 0xFF) + ((elementScript[pos + 1] & 0xFF) << 8));
                      pos += 2;
                      y = (short) ((elementScript[pos] & 0xFF) + ((elementScript[pos + 1] & 0xFF) << 8));
                      pos += 2;

                      // A coordinate of -1 keeps the current position, taken from the drawer or
                      // else the camera.
                      if (x == -1) x = (drawer != null ? (int) drawer.getAttr(2) : cameraX);
                      if (y == -1) y = (drawer != null ? (int) drawer.getAttr(3) : cameraY);

                      if (tick <= endTick) {
                        // This command stores its target 64 and 50 past the given coordinates. The
                        // other move commands store them unchanged.
                        param0 = x + 64;
                        param1 = y + 50;
                        cp = endTick;
                      }
                      // When frameDurations is 1 the move is interpolated after the command loop
                      // instead of applied now. This continue only ends the current command,
                      // because pos is already past its operands.
                      if (frameDurations[i][elementId] == 1) continue;

                      if (type == 1) setCameraTarget(param0, param1);
                      else {
                        drawer.setAttr(2,param0);
                        drawer.setAttr(3,param1);
                      }
                      break;

                  case 12:
                      x = (short) ((elementScript[pos] & 0xFF) + ((elementScript[pos + 1] & 0xFF) << 8));
                      pos += 2;
                      y = (short) ((elementScript[pos] & 0xFF) + ((elementScript[pos + 1] & 0xFF) << 8));
                      pos += 2;

                      if (x == -1) x = (drawer != null ? (int) drawer.getAttr(2) : cameraX);
                      if (y == -1) y = (drawer != null ? (int) drawer.getAttr(3) : cameraY);

                      if (tick <= endTick) {
                        param0 = x;
                        param1 = y;
                        cp = endTick;
                      }
                      if (frameDurations[i][elementId] == 1) continue;

                      if (type == 1) setCameraTarget(param0, param1);
                      else {
                        drawer.setAttr(2,param0);
                        drawer.setAttr(3,param1);
                      }
                      break;

                  case 13:
                    // targetId is an element index within the same page, and the offsets are added
                    // to that element's position.
                    int targetId = elementScript[pos++] & 0xFF;
                    short smarker_x = (short) ((elementScript[pos] & 0xFF) + ((elementScript[pos + 1] & 0xFF) << 8));
                    pos += 2;
                    short smarker_y = (short) ((elementScript[pos] & 0xFF) + ((elementScript[pos + 1] & 0xFF) << 8));
                    pos += 2;


                    if (tick <= endTick) {
                      if ((s = Sequence.find(frameRecordIds[i][targetId])) != null) {
                        int targetDefaultX = s.getAttr(2);
                        int targetDefaultY = s.getAttr(3);

                        param0 = targetDefaultX + smarker_x;
                        param1 = targetDefaultY + smarker_y;

                        if (s.hasSprite()) {
                          // The half of clipRect[2] and [3] is read just after drawing the
                          // target's current frame.
                          project(s.sprite, s.getAttr(5), 0);
                          param0 += (clipRect[2] >> 1);
                          param1 += (clipRect[3] >> 1);
                        } else if (s.isHotspot()) {
                          param0 += (s.getParam(3) >> 1);
                          param1 += (s.getParam(4) >> 1);
                        }


                        moveTo(param0, param1);
                        cp = endTick;
                      }
                    }
                    break;


                  case 21:


                    x = (short) ((elementScript[pos] & 0xFF) + ((elementScript[pos + 1] & 0xFF) << 8));
                    pos += 2;
                    y = (short) ((elementScript[pos] & 0xFF) + ((elementScript[pos + 1] & 0xFF) << 8));
                    pos += 2;


                    if (x == -1) x = (drawer != null ? (int) drawer.getAttr(2) : cameraX);
                    if (y == -1) y = (drawer != null ? (int) drawer.getAttr(3) : cameraY);

                    if (tick <= endTick) {
                      param0 = x;
                      param1 = y;
                      cp = endTick;
                    }
                    if (frameDurations[i][elementId] == 1) continue;

                    if (type == 1) setCameraTarget(param0, param1);
                    else {
                      drawer.setAttr(2, param0);
                      drawer.setAttr(3, param1);
                    }
                    break;

                  case 22:

                      // Frame changes take effect only once tick reaches endTick. The one-byte
                      // operand is skipped either way.
                      if (endTick <= tick) {
                        byte frameIndex = elementScript[pos];

                        // With no drawer, the frame change is dropped.
                        if (drawer != null) {
                            drawer.setAttr(5,frameIndex);
                        }
                      }
                      pos += 1;
                      break;

                  case 23:

                    pos += 4;
                  break;

                  case 24:

                    pos += 4;
                  break;

                  case 31:

                    x = (short) ((elementScript[pos] & 0xFF) + ((elementScript[pos + 1] & 0xFF) << 8));
                    pos += 2;
                    y = (short) ((elementScript[pos] & 0xFF) + ((elementScript[pos + 1] & 0xFF) << 8));
                    pos += 2;


                    if (x == -1) x = (drawer != null ? (int) drawer.getAttr(2) : cameraX);
                    if (y == -1) y = (drawer != null ? (int) drawer.getAttr(3) : cameraY);

                    if (tick <= endTick) {
                      param0 = x;
                      param1 = y;
                      cp = endTick;
                    }
                    if (frameDurations[i][elementId] == 1) continue;

                    if (type == 1) setCameraTarget(param0, param1);
                    else {
                      drawer.setAttr(2, param0);
                      drawer.setAttr(3, param1);
                    }
                    break;

                  case 32:

                      if (endTick <= tick) {
                        byte frameIndex = elementScript[pos];

                        // With no drawer, the frame change is dropped.
                        if (drawer != null) {
                          drawer.setAttr(5,frameIndex);
                        }
                      }

                    pos++;
                    break;

                  case 33:
                    break;

                  case 34:
                  case 35:
                  case 36:
                    pos += 2;
                  // 34 to 36 fall through with one extra short. extra = (cmd-34)%3+1, so 34 takes
                  // 4 bytes, 36 takes 8, 37 takes 2 and 39 takes 6.
                  case 37:
                  case 38:
                  case 39:
                    int extra = cmd - 34;
                    extra %= 3;
                    extra++;
                    if (extra >= 1) {
                      pos += 2;
                    }
                    if (extra >= 2) {
                      pos += 2;
                    }
                    if (extra >= 3) {
                      pos += 2;
                    }
                    break;


                  case 41:

                    x = (short) ((elementScript[pos] & 0xFF) + ((elementScript[pos + 1] & 0xFF) << 8));
                    pos += 2;
                    y = (short) ((elementScript[pos] & 0xFF) + ((elementScript[pos + 1] & 0xFF) << 8));
                    pos += 2;



                    if (x == -1) x = (drawer != null ? (int) drawer.getAttr(2) : cameraX);
                    if (y == -1) y = (drawer != null ? (int) drawer.getAttr(3) : cameraY);

                    if (tick <= endTick) {
                      param0 = x;
                      param1 = y;
                      cp = endTick;
                    }
                    if (frameDurations[i][elementId] == 1) continue;

                    if (type == 1) setCameraTarget(param0, param1);
                    else {
                      drawer.setAttr(2, param0);
                      drawer.setAttr(3, param1);
                    }
                    break;

                  case 42:

                      if (endTick <= tick) {
                        byte frameIndex = elementScript[pos];

                        // With no drawer, the frame change is dropped.
                        if (drawer != null) {
                          drawer.setAttr(5,frameIndex);
                        }
                      }

                    pos++;
                    break;

                  case 43:

                    pos += 4;
                    break;

                  case 44:

                    pos += 4;
                    break;

                }
              }
            } else {
              // 148 opens a skipped region when the slot flag for this page is 1 or input bit 2 is
              // clear, and 149 closes it. Both are ignored in fast-forward.
              if (!skipping && cmd == 148) {
                if(playedPages[selectedSlot][i] == 1 || (inputFlags & 2) != 2) {
                  inSkippedRegion = true;
                }
              }
              // This runs before the skip test, so the closing 149 itself goes through
              // executeCommand.
              if (!skipping && cmd == 149 && inSkippedRegion) {
                inSkippedRegion = false;
              }

              if(inSkippedRegion) {
                pos+=getOpcodeSize(cmd);
              }else {
                pos+=executeCommand(cmd, elementScript,pos,(short) tick,(short) endTick);
                // A wait started by the opcode suspends the list mid-way, but only if commands
                // remain. The counter is decremented so the same tick is replayed on resume.
                if (waitPending && ci + 1 != num && !skipping) {
                  // Remember read position (high 16 bits) and next command index (low 16 bits)
                  resumePoints[i][elementId] = ((short) pos << 16) | ((ci + 1) & 0xFFFF);
                  pageCounters[i]--;
                  return;
                }
              }
            }
          }
          // Before endTick the offset stays put, so the same command block runs again each tick.
          // At or after endTick the element moves on to its next block.
          if (endTick == tick || endTick < tick) frameOffsets[i][elementId] = pos;
          if (frameOffsets[i][elementId] < stopPos || waitPending) completed = false;

          // cp stays -1 unless a move command was in range, and then nothing is interpolated.
          if (cp < 0 || frameDurations[i][elementId] != 1) continue;

          if (type == 1) {
            // The divisor cp-tick+1 is at least 1 because cp is endTick and tick <= endTick. For
            // example, target 100, camera 40, tick 7, cp 10 gives 60/4 = 15 per tick, reaching 100
            // at tick 10.
            int baseMoveX = (param0 - cameraX) / (cp - tick + 1);
            int baseMoveY = (param1 - cameraY) / (cp - tick + 1);

            cameraX += baseMoveX;
            cameraY += baseMoveY;
            setCameraTarget(cameraX, cameraY);


          } else {
            if(drawer !=null) {
              int baseMoveX = (param0 - (int) drawer.getAttr(2)) / (cp - tick + 1);
              int baseMoveY = (param1 - (int) drawer.getAttr(3)) / (cp - tick + 1);
              drawer.setAttr(2, drawer.getAttr(2) + baseMoveX);
              drawer.setAttr(3, drawer.getAttr(3) + baseMoveY);
            }
          }

        }
      }

      // The page completes only when every element is finished and no save is pending.
      if (completed) {
        completeSequence(i);
        refreshFrameOffsets(i);
        advanceSequence();
      }
    }
  }

  private static void startWait(int waitId, int timeout){

    // The waitId is recorded even if no wait can start.
    if (canStartWait()) waitPending = true;
    currentWait = waitId;
    waitTimeout = timeout;
    dirty = true;
  }

  private static int indexOfPage(int id) {
    for (int index = 0; index < pageIds.length; index++) {
      if (pageIds[index] == id) {
        return index;
      }
    }
    return -1;
  }

  private static boolean hasActivePages() {
    if (pageCounters != null) {
      for (int i = 0; i < pageCounters.length; i++) {
        if (pageCounters[i] >= 0) return true;
      }
    }
    return false;
  }

  /**
   * id is used directly as an index into pageCounters, not looked up through indexOfPage.
   */
  private static boolean isPageActive(int id) {
    int index = id;
    return (index > -1) && ((pageCounters != null) && (index < pageCounters.length) && (pageCounters[index] >= 0));
  }

  private static boolean canStartWait() {
    if (waitPending) return false;
    return hasActivePages();
  }

  private static void endWait() {
    currentWait = -1;
    waitTimeout = -1;

    // currentWait was just set to -1, so waitPending is always cleared here.
    if(currentWait==-1)waitPending = false;
    dirty = false;
  }

  private static void completeActivePages() {
    if (pageScripts == null) return;


    // completeSequence runs on every page that is still active.
    for (int index = 0; index < pageIds.length; index++) {
      if (pageCounters[index] >= 0) {
          completeSequence(index);
      }
    }

  }

  /**
   * Parse page commands
   */
  private static int[] parsePageCommands(int map) {

    if(pageIds==null) return null;

    int[] bytecodes = null;

    byte[][] pageScript = pageScripts[map];

    for (int sid = 0; sid < pageScript.length; sid++) {
      byte[] elementScript = pageScript[sid];
      int stopPos = elementScript.length - 2;

      // Elements that are already finished are skipped. The duration bytes are stepped over
      // because only commands are collected.
      if (frameOffsets[map][sid] >= stopPos) continue;

      int commandIndex = 0;
      int pos = frameOffsets[map][sid];

      pos += 2;
      byte num = elementScript[pos++];

      // This reads and clears the same resume slot as runPageScripts, so the next run starts the
      // list from its command 0 and header position.
      if ((resumePoints[map][sid] & 0xFFFF) != 0) {
        commandIndex = (resumePoints[map][sid] & 0xFFFF);
        pos = (resumePoints[map][sid] & 0xFFFF0000) >> 16;

        resumePoints[map][sid] = 0;
      }
      int bytecodeIndex = 0;

      // The array is allocated per element and sized num+2. It is filled from index 0, and the
      // array returned comes from the last unfinished element.
      bytecodes = new int[num + 2];

      for (int ci = commandIndex; ci < num; ci++) {
        short command = (short) ((elementScript[pos] & 0xFF) + ((elementScript[pos + 1] & 0xFF) << 8));
        pos += 2;

        // Only these commands are encoded. The subtypes are 140→1, 141→2, 142→4, 143→5, 144→6,
        // -1→7 and 162→8.
        if (command == 140 || command == 141 || command == 142 || command == 143 || command == 144 || command == -1 || command == 162) {
          short subtype = 1;

          short stick = (short) readUnsignedShortLittleEndian(elementScript, pos);
          pos += 2;

          short etick = (short) readUnsignedShortLittleEndian(elementScript, pos);
          pos += 2;

          if (command == 141) {
            subtype = 2;

            short btick = (short) readUnsignedShortLittleEndian(elementScript, pos);
            pos += 2;

            // For 141 a third short is ORed into etick, and stick keeps only its low byte.
            etick |= btick;
            stick = (short) ((int) stick & 0xFF);
          } else if (command == 142) {
            subtype = 4;
          } else if (command == 162) {
            subtype = 8;
          } else if (command == -1) {
            subtype = 7;
          } else if (command == 143 || command == 144) {
            subtype = (command == 143 ? (short) 5 : 6);

            short currentIndex = (short) readUnsignedShortLittleEndian(elementScript, pos);
            pos += 2;

            // For 143 and 144 etick is shifted left 8 and ORed with the index. For example, etick
            // 3 and index 5 give 0x305 = 773.
            etick = (short) (((int) etick << 8) | currentIndex);
          }

          bytecodes[bytecodeIndex++] = packCondition(subtype, stick, etick);
        }
      }
    }


    return bytecodes;
  }

  private static int getOpcodeSize(int cmd){
    // cmd must be at least 100, because opcodeSizes is indexed from 100.
    return opcodeSizes[cmd - 100];
  }

  private static void updateWait(int action, int timeout) {
    int nextState = -1;
    switch (action) {
      case 0:
        if(atCursorPos()) endWait();
        break;
      case 1:
        nextState = 17;
        // Selection goes to 0 when action slot 17 exists, otherwise to 16.
        if(findAction(17) >=0) setSelection(selectionIndex,0);
        else setSelection(selectionIndex,16);
        break;
      case 2:
        nextState = 13;
        break;
      case 3:
        nextState = 10;
        break;
      case 4:
        // Action 4 is a timer. The first call arms it at 0, and later calls add the frame time
        // (frameDelta, ms) until the timeout value is reached, which ends the wait and disarms it.
        if (blinkTimer == -1) {
          blinkTimer = 0;
          break;
        }
        blinkTimer+=frameDelta;
        if(blinkTimer >= timeout){
          blinkTimer = -1;
          endWait();
        }
        break;
      case 6:
        nextState = 5;
        break;
      case 7:
        nextState = 14;
        break;
      case 8:
        nextState = 17;
        break;
      case 9:
        nextState = 7;
        break;
      default:
        break;
    }

    boolean flag = false;


    // In fast-forward the state is applied at once. The wait is ended only if consumeAction accepts
    // the state. Actions with no state reset it only in fast-forward.
    if (nextState != -1) {
      if (skipping) {
        queueAction(nextState);
      }
      flag = consumeAction(nextState);
      if (!flag) {
        return;
      }
    } else {
      if (!skipping) return;
    }
    endWait();
  }

    // Runs one script command read from data at pos, only when condition equals expected.
    private static int executeCommand(int opcode, byte[] data, int pos, int condition, int expected) {
        // The length is taken before the condition test, so a command whose condition fails still
        // returns its full size. The caller can then step over it without decoding its operands.
        int length = getOpcodeSize(opcode);
        // waiting is cleared on every call, including calls whose condition fails.
        waiting = false;
        if (condition != expected) {
            return length;
        }
        // The switch is labelled so that transition kinds 3, 8 and unknown kinds in command 160
        // can leave the whole command without reaching the pushState call that follows the inner
        // switch.
        commands: switch (opcode) {
            case -6:
                {
                    checkTileTriggers(true, false);
                    break;
                }
            case -4:
                {
                    short value = (short) readUnsignedShortLittleEndian(data, pos);
                    // dataPos jumps to the start of the next script entry, and the value is
                    // written there as a 4-byte int. dataOffsets must therefore hold an entry
                    // for currentSlot + 1.
                    dataPos = dataOffsets[currentSlot + 1];
                    writeIntBigEndian(dataBuffer, dataPos, value);
                    dataPos += 4;
                    pushState(6);
                    break;
                }
            case -3:
                {
                    int x = 0;
                    int y = 0;
                    resumed = false;
                    if (!resumed) {
                        setSpriteDrawable(focusA, false);
                        setSpriteDrawable(focusB, false);
                        runScript(stateFlags[currentSlot], 1);
                    }
                    endRequested = true;
                    break;
                }
            case -2:
                {
                    short entity = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short kind = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short slotA = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short slotB = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short slotC = (short) readUnsignedShortLittleEndian(data, pos);
                    // Each entity owns 12 shorts in defaultAttrs, and the high byte of the second
                    // one selects the progressTable row. For example, entity 3 reads
                    // defaultAttrs[37]; a value of 0x0502 picks row 5. A zero slot operand is
                    // stored as -1.
                    progressTable[defaultAttrs[entity * 12 + 1] >> 8][4] = slotA == 0 ? -1 : slotA;
                    progressTable[defaultAttrs[entity * 12 + 1] >> 8][7] = slotB == 0 ? -1 : slotB;
                    progressTable[defaultAttrs[entity * 12 + 1] >> 8][10] = slotC == 0 ? -1 : slotC;
                    progressTable[defaultAttrs[entity * 12 + 1] >> 8][13] = kind;
                    break;
                }
            case 100:
                {
                    short objectId = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    setAttrRecord(objectId, (short) readUnsignedShortLittleEndian(data, pos));
                    break;
                }
            case 101:
                {
                    short first = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short second = (short) readUnsignedShortLittleEndian(data, pos);
                    int x = 0;
                    int y = 0;
                    if (setLevel(first, second)) {
                        cancelTimer(5);
                        cancelTimer(6);
                    }
                    break;
                }
            case 102:
                {
                    short high = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short low = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short value;
                    // The two id halves are combined with OR, not added, and only the low byte of
                    // the value is kept. For example, 0x1234 is stored as 0x34.
                    setEntryProgress(high | low, (short) ((value = (short) readUnsignedShortLittleEndian(data, pos)) & 0xff));
                    break;
                }
            case 103:
                {
                    short objectId = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short value = (short) readUnsignedShortLittleEndian(data, pos);
                    Sequence obj;
                    setObjectState((obj = Sequence.find(objectId)).index, value, obj.getAttr(1));
                    break;
                }
            case 104:
                {
                    short objectId = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short value = (short) readUnsignedShortLittleEndian(data, pos);
                    Sequence obj;
                    updateObjectState((obj = Sequence.find(objectId)).index, value, obj.getAttr(1));
                    break;
                }
            case 105:
                {
                    short doorId = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short state;
                    // Low-byte states 2 and 3 only set usedItemFlags (true for 2, false for 3) and
                    // never touch itemRecords.
                    if (((state = (short) readUnsignedShortLittleEndian(data, pos)) & 0xff) != 2 && (state & 0xff) != 3) {
                        int offset;
                        boolean changed;
                        // Door entries are 6 shorts wide, so door 4 starts at itemRecords[24].
                        if (changed = setRecordState(offset = doorId * 6, state)) {
                            // When a door changes to state 1 outside a skip, the sound and effect
                            // path breaks out before collectInventory is reached. In every other
                            // changed case, collectInventory runs instead.
                            if (state == 1 && !skipping) {
                                short target = itemRecords[offset + 1];
                                Sound.play(92);
                                if (itemRecords[offset + 4] != 16) {
                                    // The effect argument is field 4 plus 17. No effect is added
                                    // when field 4 holds 16.
                                    openWindow(5632, target, 131, itemRecords[offset + 4] + 19 - 2);
                                }
                                break;
                            }
                            collectInventory();
                        }
                        break;
                    }
                    usedItemFlags[doorId] = (state & 0xff) == 2;
                    break;
                }
            case 107:
            case 172:
                {
                    int x = 0;
                    int y = 0;
                    int width = 0;
                    int height = 0;
                    int color = 0;
                    if (!skipping) {
                        toggleLetterbox();
                    }
                    break;
                }
            case 108:
            case 173:
                {
                    int x = 0;
                    int y = 0;
                    int width = 0;
                    int height = 0;
                    int color = 0;
                    if (!skipping) {
                        toggleLetterbox();
                    }
                    break;
                }
            case 109:
                {
                    short first = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short second = (short) readUnsignedShortLittleEndian(data, pos);
                    if (!skipping) {
                        showDialogueLine(first, second, -1, -1, 0);
                    }
                    break;
                }
            case 110:
                {
                    short actorId = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short style = (short) readUnsignedShortLittleEndian(data, pos);
                    if (!skipping) {
                        placeTooltip(actorId, style == 2 ? 160 : 24, style);
                    }
                    break;
                }
            case 111:
                {
                    short noticeId = (short) readUnsignedShortLittleEndian(data, pos);
                    if (!skipping) {
                        setTooltipText(noticeId);
                    }
                    break;
                }
            case 112:
                {
                    short x = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short y = (short) readUnsignedShortLittleEndian(data, pos);
                    // The scale is 13/18 in integer arithmetic. The extra *100 and /100 still
                    // truncate toward zero, so 180 becomes 130. A short operand times 1300 stays
                    // well inside int range.
                    short scaledX = (short) (x * 13 * 100 / 18 / 100);
                    short scaledY = (short) (y * 13 * 100 / 18 / 100);
                    if (!skipping) {
                        scrollStart = scaledX;
                        scrollEnd = scaledY;
                        if (scaledY == -1) {
                            scrollStart = 0;
                            scrollEnd = scrollMax;
                        }
                    }
                    break;
                }
            case 113:
                {
                    short soundId = (short) readUnsignedShortLittleEndian(data, pos);
                    if (!skipping) {
                        Sound.play(soundId);
                    }
                    break;
                }
            case 115:
                {
                    short templateId = (short) readUnsignedShortLittleEndian(data, pos);
                    // Templates and queue entries are 15 shorts each. The template is copied into
                    // the entry at slotIndex, so the queue needs room for slotIndex + 1
                    // entries.
                    System.arraycopy(templateRow, templateId * 15, rowData, slotIndex * 15, 15);
                    pushState(13);
                    break;
                }
            case 116:
                {
                    short followMode = (short) readUnsignedShortLittleEndian(data, pos);
                    if (!skipping) {
                        // Follow mode -1 enables following and 0 disables it and resets the view.
                        // Any other value only updates the camera.
                        if (followMode == -1) {
                            enableFollow();
                        } else if (followMode == 0) {
                            followEnabled = false;
                            resetView();
                        }
                        updateCamera();
                    }
                    break;
                }
            case 117:
                {
                    short modeValue = (short) readUnsignedShortLittleEndian(data, pos);
                    if (!skipping) {
                        pushInputState(modeValue);
                        updateCamera();
                    }
                    break;
                }
            case 118:
                {
                    int count = 0;
                    if (!skipping) {}
                    break;
                }
            case 120:
                if (!skipping) {
                    hideBottomButtons();
                }
                break;
            case 121:
                {
                    byte bar = (byte) readUnsignedByteAt(data, pos);
                    pos++;
                    byte visible = (byte) readUnsignedByteAt(data, pos);
                    // Bar or visibility values of 2 or more leave the bars unchanged. Any bar
                    // value other than 0 means the bottom bar.
                    if (bar < 2 && visible < 2 && !skipping) {
                        if (visible == 0) {
                            if (bar == 0) {
                                hideLeftButtons();
                                break;
                            }
                            hideBottomButtons();
                            break;
                        }
                        if (bar == 0) {
                            showLeftButtons();
                            break;
                        }
                        showBottomButtons();
                    }
                    break;
                }
            case 122:
                {
                    short tileX = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short tileY = (short) readUnsignedShortLittleEndian(data, pos);
                    if (!skipping) {
                        if (hasCellFlag(tileX, tileY, 16384)) {
                            clearCellFlag(tileX, tileY, 16384);
                            int index = 0;
                            while (true) {
                                // flaggedObjectTables/flaggedObjectSlots hold at most 25 tiles, with a
                                // -1/-1 pair marking a free entry. Clearing the flag frees the matching
                                // entry.
                                if (index >= 25) {
                                    break;
                                }
                                if (flaggedObjectTables[index] == tileX && flaggedObjectSlots[index] == tileY) {
                                    flaggedObjectTables[index] = -1;
                                    flaggedObjectSlots[index] = -1;
                                    break;
                                }
                                index++;
                            }
                            break;
                        }
                        // The flag is set even when all 25 entries are taken. In that case the
                        // tile is not recorded, and a later toggle finds no entry to free.
                        updateCellFlags(tileX, tileY, 16384, 0);
                        for (int index = 0; index < 25; index++) {
                            if (flaggedObjectTables[index] == -1 && flaggedObjectSlots[index] == -1) {
                                flaggedObjectTables[index] = tileX;
                                flaggedObjectSlots[index] = tileY;
                                break;
                            }
                        }
                    }
                    break;
                }
            case 123:
                {
                    short value = (short) readUnsignedShortLittleEndian(data, pos);
                    int count = 0;
                    if (!skipping) {
                        writeShortBigEndian(dataBuffer, dataPos, value);
                        dataPos += 2;
                        pushState(16);
                    }
                    break;
                }
            case 124:
                if (!skipping) {
                    // Clears bit value 4 of inputFlags. A heldItem of -1 means no item is held.
                    inputFlags &= ~4;
                    if (heldItem != -1) {
                        useItem(heldItem);
                        clearItem(heldItem);
                        heldItem = -1;
                    }
                }
                break;
            case 125:
                {
                    short first = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    postEvent(first, (short) readUnsignedShortLittleEndian(data, pos));
                    break;
                }
            case 126:
                {
                    if (skipping) {
                        break;
                    }
                    short value = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short target = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short x = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short y = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short size = (short) readUnsignedShortLittleEndian(data, pos);
                    // Targets 0 and 1 only record the value. Target 2 posts event 8 when the
                    // region test passes, and other targets do nothing.
                    if (target == 0) {
                        selectedIds[0] = value;
                        break;
                    }
                    if (target == 1) {
                        selectedIds[1] = value;
                        break;
                    }
                    if (target == 2 && testRegion(value, x, y, size, 0)) {
                        postEvent(8, 0);
                    }
                    break;
                }
            case 127:
                // Entering a cinematic fixes both move speeds at 6, turns input off and drops
                // focus.
                cinematic = true;
                pushInputState(289);
                moveSpeedX = 6;
                moveSpeedY = 6;
                menuLocked = false;
                focusIndex = -1;
                break;
            case 128:
                openMenu();
                break;
            case 129:
                {
                    short objectId;
                    short index = (short) Sequence.indexOf(objectId = (short) readUnsignedShortLittleEndian(data, pos));
                    short copy = index;
                    short slot = index;
                    focusIndex = index;
                    // The camera targets the object's centre: property 2 plus half of metric 3
                    // horizontally, and property 3 plus half of metric 4 vertically. The index
                    // from indexOf is used directly as the slot in the active row.
                    setCameraTarget(objects[activePage][slot].getAttr(2) + (objects[activePage][slot].getParam(3) >> 1), objects[activePage][slot].getAttr(3) + (objects[activePage][slot].getParam(4) >> 1));
                    setCameraMode(1);
                    break;
                }
            case 130:
                {
                    int count = 0;
                    break;
                }
            case 131:
                {
                    short objectId = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short value = (short) readUnsignedShortLittleEndian(data, pos);
                    if (!skipping) {
                        flashScreen(5);
                        Sequence obj;
                        setObjectKind((obj = Sequence.find(objectId)).index, value);
                    }
                    break;
                }
            case 132:
                {
                    short x = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short y = (short) readUnsignedShortLittleEndian(data, pos);
                    if (!skipping) {
                        setCameraTarget(x, y);
                        // The camera uses mode 2 when a follow target is set and mode 1 otherwise.
                        setCameraMode(followTarget != -1 ? 2 : 1);
                    }
                    break;
                }
            case 133:
                {
                    // The skip request is raised before any operands are read, and it is raised
                    // even while a skip is already running.
                    if (cinematic && canStartWait()) {
                        skipRequested = true;
                    }
                    short x = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short y = (short) readUnsignedShortLittleEndian(data, pos);
                    // These factors map the 176x204 coordinate space onto the same 128x160 area
                    // used by clip region 0. For example, (176, 102) becomes (128, 80).
                    int scaledX = x * 128 / 176;
                    int scaledY = y * 160 / 204;
                    if (!skipping) {
                        panTo(scaledX, scaledY);
                    }
                    break;
                }
            case 135:
                {
                    short timerId = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    int duration = readIntLittleEndian(data, pos);
                    if (!skipping) {
                        startWait(timerId, duration);
                    }
                    break;
                }
            case 136:
                if (!skipping) {
                    queueAction(272);
                }
                break;
            // Unlike most commands, this one also runs during a skip, so a level still finishes
            // while skipping.
            case 147:
                if (itemFlags[16] == 1 && countItems() >= 2) {
                    inputFlags &= ~4;
                }
                postEvent(8, 0);
                levelDone = true;
                break;
            case 150:
                {
                    short objectId = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short state = (short) readUnsignedShortLittleEndian(data, pos);
                    if (!skipping) {
                        Sequence obj;
                        (obj = Sequence.find(objectId)).setState(state);
                        // For a type-4 object, the state is mirrored into the active slot's metric
                        // 3 and actor only when an actor is present. refreshPanels runs either
                        // way.
                        if (obj.kind == 4) {
                            if (layerSprites[activePage] != null) {
                                buttons[activePage].setParam(3, state);
                                layerSprites[activePage].palette = state;
                            }
                            refreshPanels();
                        }
                    }
                    break;
                }
            case 151:
                {
                    short x = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short y = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short kind = (short) readUnsignedShortLittleEndian(data, pos);
                    if (!skipping) {
                        // This converts world coordinates to screen coordinates. With cameraX 200,
                        // clipWidth 128 and anchorX 0, x = 210 gives 210 - 200 + 64 = 74.
                        tooltipBox[0] = (short) (x - cameraX + (clipWidth >> 1) + anchorX);
                        tooltipBox[1] = (short) (y - cameraY + (viewHeight >> 1) + anchorY);
                        tooltipBox[2] = kind;
                        indicatorVisible = true;
                    }
                    break;
                }
            case 152:
                if (!skipping) {
                    indicatorVisible = false;
                }
                break;
            case 153:
                {
                    short objectId = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short value = (short) readUnsignedShortLittleEndian(data, pos);
                    Sequence obj;
                    (obj = Sequence.find(objectId)).setAttr(6, value);
                    break;
                }
            case 154:
                if (!skipping) {
                    queueAction(271);
                }
                break;
            case 155:
                {
                    short[] values = new short[2];
                    short timerId = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    values[0] = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    values[1] = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short imageObjectId = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short frameObjectId = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    // The pages started for a right and a wrong code (checkCode).
                    codePages[0] = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    codePages[1] = (short) readUnsignedShortLittleEndian(data, pos);
                    int count = 0;
                    cursorCell = 0;
                    enteredDigitCount = 0;
                    // Split each value into four decimal digits.
                    for (int k = 0; k < 2; k++) {
                        digits[k * 4] = (short) (values[k] / 1000);
                        digits[k * 4 + 1] = (short) (values[k] % 1000 / 100);
                        digits[k * 4 + 2] = (short) (values[k] % 100 / 10);
                        digits[k * 4 + 3] = (short) (values[k] % 10);
                    }
                    Sequence imageObject;
                    short image = (short) (imageObject = Sequence.find(imageObjectId)).index;
                    // The four slot images are consecutive indices starting at the image object's
                    // baseIndex. All four slot values start at -1.
                    for (int k = 0; k < 4; k++) {
                        enteredCode[k] = -1;
                        short[] images = codeDisplayRecords;
                        short current = image;
                        image++;
                        images[k] = current;
                    }
                    Sequence frameObject;
                    short frame = (short) (frameObject = Sequence.find(frameObjectId)).index;
                    // Frame images also count up from the frame object's baseIndex, one per entry
                    // in keypadHotspots.
                    for (int k = 0; k < keypadHotspots.length; k++) {
                        short[] frames = keypadHotspots;
                        short current = frame;
                        frame++;
                        frames[k] = current;
                    }
                    startWait(timerId, 0);
                    tallyActive = true;
                    break;
                }
            case 156:
                closeDialogs();
                hideEffectSprite();
                saveOnExit = true;
                pushState(9);
                break;
            case 158:
                {
                    int x = 0;
                    // Two shorts are skipped unread, so the loop flag comes from the byte at pos +
                    // 4.
                    pos += 2;
                    int y = 0;
                    pos += 2;
                    short flag;
                    loopEnabled = (flag = (short) readUnsignedByteAt(data, pos)) == 1;
                    break;
                }
            case 159:
                {
                    short seconds = (short) readUnsignedByteAt(data, pos);
                    pos++;
                    short action = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short target = (short) readUnsignedShortLittleEndian(data, pos);
                    // A whole-second byte becomes milliseconds, so 3 gives 3000.
                    delayMillis = seconds * 1000;
                    screenState = target;
                    delayAction = action;
                    break;
                }
            case 160:
                {
                    Sound.stop();
                    short kind = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    transitionArg = (short) readUnsignedShortLittleEndian(data, pos);
                    clearKeyState();
                    setPending(-1);
                    debugEnabled[5] = false;
                    // -16777216 is 0xFF000000, which is opaque black in ARGB.
                    fillStripesOn(-16777216, anchorX, 0, backdropWidth, viewHeight, 2, backdropGraphics);
                    int nextState;
                    int start;
                    switch (kind) {
                        case 1:
                            nextState = 20;
                            break;
                        case 2:
                            nextState = 21;
                            break;
                        // Kinds 3 and 8 load a level directly and skip the state change.
                        case 3:
                            openTalk(transitionArg);
                            break commands;
                        case 4:
                            doorBaseFrame = 0;
                            doorNumber = 3;
                            nextState = 23;
                            break;
                        case 5:
                            doorBaseFrame = 0;
                            doorNumber = 4;
                            nextState = 23;
                            break;
                        case 6:
                            doorBaseFrame = 1;
                            doorNumber = 5;
                            nextState = 23;
                            break;
                        case 7:
                            doorBaseFrame = 2;
                            doorNumber = 6;
                            nextState = 23;
                            break;
                        case 8:
                            openTalk(transitionArg);
                            break commands;
                        case 9:
                            nextState = 25;
                            break;
                        case 10:
                            nextState = 26;
                            break;
                        case 11:
                            // Kinds 11 and 12 share state 27 and differ only in its start step,
                            // overlayStep (0 or 10).
                            start = 0;
                            overlayStep = start;
                            nextState = 27;
                            break;
                        case 12:
                            start = 10;
                            overlayStep = start;
                            nextState = 27;
                            break;
                        default:
                            break commands;
                    }
                    pushState(nextState);
                    break;
                }
            case 161:
                {
                    int count = 0;
                    break;
                }
            case 163:
                // The operand is sign-extended through short and assigned to both fields.
                shownValue = pendingValue = (short) readUnsignedShortLittleEndian(data, pos);
                break;
            case 164:
                {
                    if (skipping) {
                        break;
                    }
                    short hintId;
                    showHint(hintId = (short) readUnsignedShortLittleEndian(data, pos));
                    break;
                }
            case 165:
                {
                    short actorId = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short target = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    // The last operand is a single signed byte.
                    setTopicActive(actorId, target, (short) (byte) readUnsignedByteAt(data, pos));
                    break;
                }
            case 166:
                {
                    short actorId = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short direction = (short) (byte) readUnsignedByteAt(data, pos);
                    pos++;
                    setCounterBit(actorId, direction, (short) (byte) readUnsignedByteAt(data, pos));
                    break;
                }
            case 167:
                {
                    short actorId = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    short direction = (short) (byte) readUnsignedByteAt(data, pos);
                    pos++;
                    short x = (short) readUnsignedShortLittleEndian(data, pos);
                    pos += 2;
                    testCounter(actorId, direction, x, (short) readUnsignedShortLittleEndian(data, pos), true);
                    break;
                }
            case 168:
                {
                    short level;
                    openTalk(level = (short) readUnsignedShortLittleEndian(data, pos));
                    break;
                }
            case 169:
                limitValue = (short) readUnsignedShortLittleEndian(data, pos);
                break;
            case 170:
                initSprite(menuIndexes[1], actors[5], 0, 0, 0, 6, 0, 1, false, false, -1, -1, 23, 0);
                showEffectSprite();
                stepCount = 1;
                break;
            case 171:
                // A close-up (state 1) of cell id, the view striped in colour first.
                openCloseUp(readUnsignedShortLittleEndian(data, pos), (short) readUnsignedShortLittleEndian(data, pos + 2));
                break;
            case 174:
                {
                    byte side = (byte) readUnsignedByteAt(data, pos);
                    pos++;
                    byte visible;
                    if ((visible = (byte) readUnsignedByteAt(data, pos)) == 1) {
                        if (side == 0) {
                            placeLeftItem();
                        } else {
                            placeRightItem();
                        }
                    } else if (side == 0) {
                        clearLeftItem();
                    } else {
                        clearRightItem();
                    }
                    // Side 0 stores visibility in metric 8, and any other side uses metric 9. Any
                    // visibility byte other than 1 hides the panel, but the raw byte is what gets
                    // stored.
                    int metric = 9;
                    if (side == 0) {
                        metric = 8;
                    }
                    buttons[activePage].setParam(metric, visible);
                    break;
                }
            case 175:
                {
                    byte value;
                    // Only 0 keeps normal controls, and any other byte clears controlsNormal.
                    controlsNormal = (value = (byte) readUnsignedByteAt(data, pos)) == 0;
                    break;
                }
            default:
                break;
        }
        return length;
    }

    public static final void setClipRegion(Graphics g, int region) {
        Graphics target;
        int x;
        int y;
        int width;
        int height;
        // Region 0 covers the full 128x160 area, and region 2 a 100-pixel band starting at y 24.
        // Unknown regions return and leave the current clip unchanged.
        if (region == 0) {
            target = g;
            x = 0;
            y = 0;
            width = 128;
            height = 160;
        } else if (region == 1) {
            // Region 1 is the view that setBounds sets (anchorX, anchorY, clipWidth, viewHeight).
            target = g;
            x = anchorX;
            y = anchorY;
            width = clipWidth;
            height = viewHeight;
        } else if (region == 2) {
            target = g;
            x = 0;
            y = 24;
            width = 128;
            height = 100;
        } else {
            if (region != 3) {
                return;
            }
            target = g;
            x = boxX + 1;
            y = boxY + 1;
            width = -2;
            height = -2;
        }
        target.setClip(x, y, width, height);
    }

    private static int getPoolType(short index) {
        // There is no bounds check, so the index must be within 0 to 63.
        return poolTypes[index];
    }

    private static Sprite getPooled(short index) {
        return cachedImages[index];
    }

    private static boolean isPoolFlagged(short index) {
        // A negative index reports unflagged. There is no upper bound check, so the index must
        // stay below 64.
        if (index < 0) {
            return false;
        }
        // Only bit 0x40 of the entry is tested.
        if ((poolFlags[index] & 0x40) != 0) {
            return true;
        }
        return false;
    }

	/**
	 * Drops the action when 30 are already queued or when its low 8 bits, the type, are 0.
	 */
	public static final void queueAction(int actionCode) {
        if (actionCount >= 30) {
            return;
        }

        int type = actionCode & 255;
        if (type == 0) {
            return;
        }

        // Flag 256: do not queue the same action twice
        if ((actionCode & 256) != 0 && findAction(actionCode) >= 0) {
            return;
        }

        actionQueue[actionCount] = actionCode;
        actionCount++;
    }

	/**
	 * Removes the first queued action with the same low 8 bits and returns true; returns false
	 * when none is queued.
	 */
	private static boolean consumeAction(int value) {
        int index;

        if ((index = findAction(value)) == -1) {
            return false;
        }
        // Flag 512: the action stays queued after being consumed
        if ((actionQueue[index] & 512) == 0) {
            removeQueuedAt(index);
        }

        return true;
    }

	/**
	 * Only the low 8 bits are compared, so flag bits never affect matching.
	 */
	private static int findAction(int value) {
        int code = value & 255;

        for (int i = 0; i < actionCount; i++) {
            if ((actionQueue[i] & 255) == code) {
                return i;
            }
        }

        return -1;
    }

	/**
	 * Shifts later entries left to keep queue order; the count drops first, so the loop never
	 * reads past the last entry.
	 */
	private static void removeQueuedAt(int index) {
        actionCount--;

        for (int i = index; i < actionCount; i++) {
            actionQueue[i] = actionQueue[i + 1];
        }
    }

	private static void setCameraTarget(int x, int y) {
        // Keeps the view inside the world: with worldLeft 0, worldRight 400 and clipWidth 128,
        // cameraX stays within 64 to 336.
        cameraX = clamp(x, worldLeft + (clipWidth >> 1), worldRight - (clipWidth >> 1));
        cameraY = clamp(y, viewHeight >> 1, slideSide - (viewHeight >> 1));

        // blockCount and blockIndex hold the camera in 8.8 fixed point; they are reset only when their whole
        // part disagrees, so a fraction already in progress is kept.
        if ((cameraX != (blockCount >> 8))) {
            blockCount = (cameraX << 8);
        }

        if ((cameraY != (blockIndex >> 8))) {
            blockIndex = (cameraY << 8);
        }
    }

	/**
	 * Stores the tile counts across the backdrop as negatives; a 208-pixel backdrop with 13-pixel
	 * tiles gives -16. The current layer's tile sizes must be nonzero.
	 */
	private static void invalidateTileScroll() {
        drawnLeftTile = -backdropWidth / tileWidths[currentLayer];
        drawnTopTile = -backdropHeight / tileHeights[currentLayer];
    }

	/**
	 * Draws columns x up to but not including y of one row. Positions wrap by the backdrop size,
	 * so column 17 with 13-pixel tiles on a 208-pixel backdrop lands at x 13.
	 */
	private static void drawTileRow(int firstColumn, int endColumn, int row) {
        short column;

        for (int i = firstColumn; i < endColumn; i++) {
            column = tileMaps[currentLayer][row][i];
            drawTileCell(column, (i * tileWidths[currentLayer]) % backdropWidth, (row * tileHeights[currentLayer]) % backdropHeight);
        }
    }

	private static void drawTileCell(int tile, int x, int y) {
        Graphics g = backdropGraphics;

        // The clip is a fixed 13 by 13, so larger tiles are cut off and a fill covers only that
        // square.
        g.setClip(x, y, 13, 13);

        // The -1 check must come first: as a short, -1 has every bit set and would otherwise
        // decode as index 16383 with transform 3. The transform is masked before shifting because
        // the short is sign-extended, which keeps it in 0..3.
        if (tile != -1) {
            // Low 14 bits: tile index, top 2 bits: transform
            layerSprites[currentLayer].paintModule(g, (tile & 16383), x, y, ((tile & 49152) >> 14));
        } else {
            g.setColor(buttons[currentLayer].getParam(0));
            g.fillRect(x, y, tileWidths[currentLayer], tileHeights[currentLayer]);
        }
    }

	public static void drawBackdrop(int x, int y, int width, int height) {
        // Java's remainder keeps the dividend's sign, so while the camera term is not negative the
        // offset lies between minus the backdrop size and 0; the shifted copies fill the rest of
        // the view.
        int offsetY = -(cameraY - (viewHeight >> 1)) % backdropHeight + anchorY;
        int offsetX = -(cameraX - 64) % backdropWidth;
        // The clip band is kept vertically inside the view area.
        int clipY = clamp(y, anchorY, anchorY + viewHeight - height);

        // The backdrop wraps, so it is drawn four times
        overlayGraphics.setClip(x, clipY, width, height);
        // 20 is Graphics.TOP | Graphics.LEFT.
        overlayGraphics.drawImage(backdropImage, offsetX, offsetY, 20);
        overlayGraphics.drawImage(backdropImage, offsetX + backdropWidth, offsetY, 20);
        overlayGraphics.drawImage(backdropImage, offsetX, offsetY + backdropHeight, 20);
        overlayGraphics.drawImage(backdropImage, offsetX + backdropWidth, offsetY + backdropHeight, 20);
    }

	private static void loadTileIndexes(int[] ids, int start, boolean resetCache) {
        /*
         * Replaces each id with its index in the cached tile id list, then copies the
         * matching cached blocks side by side into the current layer's map.
         */
        mapTotalWidths[currentLayer] = 0;
        // end grows only for ids found in the cache, and mapTotalWidths adds one block width per
        // match.
        int end = start;

        for (int i = start; i < ids.length; i++) {
            if (ids[i] != -1) {
                // Entry 16 of the cached id list holds the number of ids
                for (int y1 = 0; y1 < cachedTileIds[cacheIndex][16]; y1++) {
                    if (cachedTileIds[cacheIndex][y1] == ids[i]) {
                        ids[i] = y1;
                        mapTotalWidths[currentLayer] += cachedBlockWidths[cacheIndex];
                        end++;
                        break;
                    }
                }
            }
        }

        // Without resetCache the existing map is reused and must already be wide enough for the
        // copied blocks.
        if (resetCache) {
            if (tileMaps[currentLayer] != null) {
                tileMaps[currentLayer] = null;
            }

            tileMaps[currentLayer] = new short[cachedBlockHeights[cacheIndex]][mapTotalWidths[currentLayer]];
        }

        // Column where the next block starts
        int index = start * cachedBlockWidths[cacheIndex];

        for (int i = start; i < end; i++) {
            if (ids[i] != -1) {
                int v = ids[i];

                for (int y1 = 0; y1 < cachedBlockHeights[cacheIndex]; y1++) {
                    for (int x = 0; x < cachedBlockWidths[cacheIndex]; x++) {
                        tileMaps[currentLayer][y1][index + x] = cachedTileBlocks[cacheIndex][v][y1][x];
                    }
                }

                // Tile and map sizes come from the cache entry, replacing the sizes
                // setupLevelTiles set.
                tileWidths[currentLayer] = cachedTileWidths[cacheIndex];
                tileHeights[currentLayer] = cachedTileHeights[cacheIndex];
                mapWidths[currentLayer] = cachedBlockWidths[cacheIndex];
                mapHeights[currentLayer] = cachedBlockHeights[cacheIndex];

                index += mapWidths[currentLayer];
            }
        }
    }

	private static boolean selectSprite(int spriteID, int mode) {
        boolean updated = false;

        /*
         * Looks for a cached sprite with this id. If one is found, the cache index is set and
         * true is returned so the cached tile data can be reused. Otherwise false is returned;
         * a new sprite is created only when the current layer has none yet.
         */
        Sprite matchedSprite = null;

        if (cachedSpriteIds != null) {
            for (int i = 0; i < cachedSpriteIds.length; i++) {
                if (cachedSprites[i] != null && cachedSpriteIds[i] == spriteID) {
                    matchedSprite = cachedSprites[i];
                    cacheIndex = i;
                    updated = true;
                    break;
                }
            }
        }

        if (matchedSprite == null) {
            if (layerSprites[currentLayer] != null) {
                layerSprites[currentLayer].palette = mode;
                return false;
            }

            matchedSprite = createSprite(spriteID, -1, true, false);
        }

        layerSprites[currentLayer] = matchedSprite;
        layerSprites[currentLayer].palette = mode;
        return updated;
    }

	/**
	 * Does nothing when the current layer already has a map, so that map must be set to null
	 * before reloading.
	 */
	private static void loadTileData(int[] ids, int start, boolean createMap) {
        /*
         * Loads the blocks for the given ids from their resource streams and converts them
         * into the current layer's short map, placing each block after the previous one.
         */
        if (tileMaps[currentLayer] != null) {
            return;
        }

        // When no map is created, the total width from before this call is restored at the end.
        int previousWidth = mapTotalWidths[currentLayer];
        mapTotalWidths[currentLayer] = 0;
        int count = start;

        // Count the number of instances
        for (int y1 = start; y1 < ids.length; y1++) {
            if (ids[y1] != -1) {
                count++;
            }
        }

        byte[][] arrby = new byte[count][];

        try {
            // count is start plus the number of non -1 ids at or after start, so reading
            // start..count-1 assumes those ids sit together from start; with {idx, -1} and start
            // 0, one block is read.
            for (int y2 = start; y2 < count; y2++) {
                DataInputStream stm = openChunkStream(ids[y2]);

                // Read the width and height of the block
                mapWidths[currentLayer] = stm.readByte();
                mapHeights[currentLayer] = stm.readByte();

                // Skip an unused int
                stm.readInt();
                arrby[y2] = null;
                int imageFrame = mapWidths[currentLayer] * mapHeights[currentLayer] * 2;

                arrby[y2] = new byte[imageFrame];
                stm.readFully(arrby[y2]);
                stm.close();

                mapTotalWidths[currentLayer] += mapWidths[currentLayer];
            }
        } catch (Exception exmm) {
            System.out.println("SIZE: " + mapWidths[currentLayer] * mapHeights[currentLayer] * 2);
        }

        if (createMap) {
            // The map takes its height from the last block read, and each copy uses the current
            // width, so every block must share one size.
            tileMaps[currentLayer] = new short[mapHeights[currentLayer]][mapTotalWidths[currentLayer]];
        } else {
            mapTotalWidths[currentLayer] = previousWidth;
        }

        // The start column assumes the blocks before start have the current width; start 2 with
        // width 16 gives column 32.
        int column = start * mapWidths[currentLayer];

        for (int i = start; i < count; i++) {
            int offset = 0;

            for (int y3 = 0; y3 < mapHeights[currentLayer]; y3++) {
                for (int y4 = column; y4 < column + mapWidths[currentLayer]; y4++) {
                    // Each cell is a big-endian 16-bit value narrowed to short, so 0xFFFF becomes
                    // -1, the empty-cell marker drawTileCell checks for.
                    short s = (short) readUnsignedShortBigEndian(arrby[i], offset);
                    offset += 2;
                    tileMaps[currentLayer][y3][y4] = s;
                }
            }

            // Set the start column for the next block
            column += mapWidths[currentLayer];
        }
    }

	/**
	 * Block sizes come from the last block read, and blocks are stored by their position in ids,
	 * so all blocks must share one size.
	 */
	private static void loadCachedTileBlocks(int[] ids, int start) {
        /*
         * Loads the blocks for the given ids from their resource streams into the
         * cached block array of the current cache entry.
         */
        int count = start;

        // Count the number of instances
        for (int y1 = start; y1 < ids.length; y1++) {
            if (ids[y1] != -1) {
                count++;
            }
        }

        byte[][] arrby = new byte[count][];

        try {
            for (int y2 = start; y2 < count; y2++) {
                DataInputStream stm = openChunkStream(ids[y2]);

                // Read the width and height of the block
                cachedBlockWidths[cacheIndex] = stm.readByte();
                cachedBlockHeights[cacheIndex] = stm.readByte();

                // Skip an unused int
                stm.readInt();
                arrby[y2] = null;
                int imageFrame = cachedBlockWidths[cacheIndex] * cachedBlockHeights[cacheIndex] * 2;

                arrby[y2] = new byte[imageFrame];
                stm.readFully(arrby[y2]);
                stm.close();
            }
        } catch (Exception exmm) {
            System.out.println("SIZE: " + cachedBlockWidths[cacheIndex] * cachedBlockHeights[cacheIndex] * 2);
        }

        if (cachedTileBlocks[cacheIndex] != null) {
            cachedTileBlocks[cacheIndex] = null;
        }

        // Any earlier blocks of this cache entry are dropped here.
        cachedTileBlocks[cacheIndex] = new short[count][cachedBlockHeights[cacheIndex]][cachedBlockWidths[cacheIndex]];

        for (int i = start; i < count; i++) {
            int offset = 0;

            for (int y3 = 0; y3 < cachedBlockHeights[cacheIndex]; y3++) {
                for (int y4 = 0; y4 < 0 + cachedBlockWidths[cacheIndex]; y4++) {
                    short s = (short) readUnsignedShortBigEndian(arrby[i], offset);
                    offset += 2;
                    cachedTileBlocks[cacheIndex][i][y3][y4] = s;
                }
            }
        }
    }

	/**
	 * Arrays for four layers are allocated on the first call; every per-layer array is indexed by
	 * currentLayer, so it must stay in 0..3.
	 */
	private static void setupLevelTiles(int spriteId, int idx, int w, int h, int mode) {
        if (layerSprites == null) {
            layerSprites = new Sprite[4];
            tileMaps = new short[4][][];
            tileWidths = new int[4];
            tileHeights = new int[4];
            mapHeights = new int[4];
            mapWidths = new int[4];
            mapTotalWidths = new int[4];
        }

        // The list holds the single id plus a -1 end marker.
        int[] list = new int[2];

        list[0] = idx;
        list[1] = -1;
        tileWidths[currentLayer] = w;
        tileHeights[currentLayer] = h;

        // A cache hit copies blocks from the cache; otherwise blocks are read from resources. An
        // id of -1 in either argument clears every layer instead.
        if (spriteId != -1 && idx != -1) {
            if (selectSprite(spriteId, mode)) {
                loadTileIndexes(list, 0, true);
            } else {
                loadTileData(list, 0, true);
            }

            // Runs after loading because loadTileIndexes can replace the tile sizes.
            invalidateTileScroll();
            return;
        }

        clearTiles();
    }

	/**
	 * Resets every layer and, when present, every cache entry; currentLayer and cacheIndex end at
	 * 0. The layer arrays must already have been allocated by setupLevelTiles.
	 */
	private static void clearTiles() {
        for (int i = 0; i < tileMaps.length; i++) {
            mapWidths[i] = 0;
            mapHeights[i] = 0;

            if (layerSprites[i] != null) {
                layerSprites[i].release();
                layerSprites[i] = null;
            }

            tileMaps[i] = null;
            tileWidths[i] = 0;
            tileHeights[i] = 0;
            currentLayer = 0;
        }

        if (cachedSprites != null) {
            for (int i = 0; i < cachedSprites.length; i++) {
                cachedSprites[i] = null;
                cachedTileBlocks[i] = null;
                cachedTileWidths[i] = 0;
                cachedTileHeights[i] = 0;
                cachedBlockWidths[i] = 0;
                cachedBlockHeights[i] = 0;
                cacheIndex = 0;
            }
        }
    }

	/**
	 * Each record is 12 shorts; this returns the first, so index 3 reads element 36.
	 */
	private static int getDefaultAttr(int index) {
        int var = 0;
        return defaultAttrs[index * 12 + var];
    }

	/**
	 * The bits above the low 8 pick the row, the low 8 bits a 3-short record; 0x0205 reads the low
	 * byte of itemTable[2][15].
	 */
	private static int getItemTableValue(int index) {
        int index2 = index >> 8;
        int index3 = index & 0xff;

        int var = 0;
        var += index3 * 3;

        return itemTable[index2][var] & 0xff;
    }

	/**
	 * With step 8 or 4, any value at or above the step becomes the step, so a condition expecting
	 * 8 matches any attribute of 8 or more. Every other case returns the value unchanged.
	 */
	private static int clampToStep(int value, int step) {
        if (step == 32) {
            if (value == 32) {
                return 32;
            }
        } else if (step == 8) {
            if (value >= 8) {
                return 8;
            }
        } else if (step == 4) {
            if (value >= 4) {
                return 4;
            }
        }

        return value;
    }

	private static boolean checkCondition(int value) {
        // Top 4 bits: condition type, next 12 bits: expected value, low 16 bits: index
        int type = Math.abs((value & 0xf0000000) >> 28);
        int index2 = (value & 0xfff0000) >> 16;
        int index3 = (value & 0xffff) >> 0;
        int cur = -1;

        switch (type) {
        case 1:
            cur = getDefaultAttr(index3);
            cur = clampToStep(cur, index2);
            break;

        case 2:
            cur = getItemTableValue(index3);
            break;

        case 3:
            // Every bit of the expected value must be set in progressFlags.
            if ((progressFlags & index2) == index2) {
                return true;
            }

            return false;

        case 4:
            Sequence node = Sequence.find(index3);

            if (node != null) {
                cur = node.getAttr(6);
            } else {
                cur = -1;
            }

            break;

        case 5:
        case 6:
            // The high byte picks the 12-short record and the low byte a bit; flags are 16 per
            // short, starting at short 2 for type 5 or short 7 for type 6. Bit 20 of type 5 is
            // therefore bit 4 of short 3. The expected value must then be 0 or 1.
            int index01 = index3 >> 8;
            int index02 = index3 & 0xff;

            if (type == 5) {
                cur = (defaultAttrs[index01 * 12 + 2 + index02 / 16] & (1 << (index02 % 16))) != 0 ? 1 : 0;
            } else {
                cur = (defaultAttrs[index01 * 12 + 7 + index02 / 16] & (1 << (index02 % 16))) != 0 ? 1 : 0;
            }

            break;

        case 7:
            // A positive index also requires the current scene entry to match; 0 checks the scene
            // only.
            if (index3 > 0) {
                if (index2 == sceneId && index3 == pairC[sceneEntryIndex]) {
                    return true;
                }

                return false;
            } else {
                if (index2 == sceneId) {
                    return true;
                }

                return false;
            }

        case 8:
            if (index2 == itemRecords[index3 * 6 + 0]) {
                return true;
            }

            return false;

        default:
            break;
        }

        // Unknown types, and type 4 without a sequence, leave cur at -1, which no 12-bit expected
        // value equals, so they fail.
        if (cur == index2) {
            return true;
        }

        return false;
    }

	/**
	 * Inverse of the layout read by checkCondition. Parts are masked, so eventType keeps 4 bits,
	 * codeWord 12 and flag 16; packCondition(3, 5, 2) gives 0x30050002.
	 */
	private static int packCondition(int eventType, int codeWord, int flag) {
        int var1 = 28;
        int var2 = 16;
        int var3 = 0;

        eventType <<= (var1);
        eventType &= 0xf0000000;

        codeWord <<= (var2);
        codeWord &= 0xfff0000;

        flag <<= (var3);
        flag &= 0xffff;

        return eventType | codeWord | flag;
    }

	/**
	 * With code -1, every row whose conditions hold can fire; otherwise a row also needs a
	 * condition with the same type and index as code. A targetRow of 0 or more limits the run to
	 * that row.
	 */
	private static void runConditionRows(int[][] list, int code, int targetRow) {
        if (list == null) {
            return;
        }

        // Each row: conditions, then the record index, then the event to trigger
        int chk = list.length;
        boolean hasFlag = (code == -1);
        boolean flag2 = true;
        int row1 = 0;
        int row2 = chk - 1;

        if (targetRow >= 0) {
            row1 = targetRow;
            row2 = targetRow;
        }

        for (int y1 = row1; y1 <= row2; y1++) {
            flag2 = true;
            hasFlag = (code == -1);
            // Every row needs at least two trailing entries; rows whose record is not enabled are
            // skipped.
            chk = list[y1].length - 2;

            if (!pageProps[currentLayer][list[y1][chk + 0]].isEnabled()) {
                flag2 = false;
            } else {
                for (int index1 = 0; index1 < chk; index1++) {
                    if ((checkCondition(list[y1][index1])) == false) {
                        flag2 = false;
                        break;
                    }

                    // Compare type and index, ignoring the expected value
                    int arg1 = 0xf000ffff;
                    int checkFlag = code & arg1;

                    if (checkFlag == (list[y1][index1] & arg1)) {
                        hasFlag = true;
                    }
                }
            }

            if (flag2 && hasFlag) {
                // Events fire only while hasActivePages() is false.
                if (!hasActivePages()) {
                    int c = list[y1][chk + 1];

                    requestPage(c);
                }
            }
        }
    }

	private static void clearCounters() {
        if (counters == null) {
            counters = new int[16];
        }

        int z = 0;

        for (z = 0; z < 16; z++) {
            counters[z] = 0;
        }

        writeSection(10);
    }

	private static void loadCounters() {
        if (counters == null) {
            counters = new int[16];
        }

        readSection(10);
    }

	/**
	 * Any nonzero val sets the bit and 0 clears it; counter 2, bit 3, val 1 ORs in 8. The section
	 * is written at once.
	 */
	private static void setCounterBit(int counter, int bit, int val) {
        int var = 1 << (bit);
        int bval = (val != 0) ? var : 0;

        counters[counter] &= (~var);
        counters[counter] |= bval;

        writeSection(10);
    }

	/**
	 * bit 0 tests for any set bit, 10 and above tests the single bit (bit - 10), and a negative
	 * bit always gives false. With execute, onTrue or onFalse is triggered unless it is 0; the
	 * result is returned either way.
	 */
	private static boolean testCounter(int counter, int bit, int onTrue, int onFalse, boolean execute) {
        int tval = 0;
        boolean result = false;

        if (bit == 0) {
            tval = counters[counter];

            if (tval != 0) {
                result = true;
            }
        } else if ((bit > 0) && (bit <= 9)) {
            // Counter 11 tests a single bit, the others all bits from 0 up to the given one
            int result1 = 0;

            if (counter == 11) {
                result1 = 1 << (bit);
            } else {
                // bit 3 gives (1 << 4) - 1 = 15, so bits 0 to 3 must all be set.
                result1 = (1 << ((bit - 1) + 2)) - 1;
            }

            if (result1 != 0) {
                if ((counters[counter] & result1) == result1) {
                    result = true;
                }
            }
        } else if (bit >= 10) {
            // bit 12 tests bit 2, mask 4.
            int result1 = 1 << (bit - 10);

            if (result1 != 0) {
                if ((counters[counter] & result1) == result1) {
                    result = true;
                }
            }
        }

        if (execute) {
            int that;

            if (result) {
                if (onTrue == 0) {
                    return result;
                }

                that = onTrue;
            } else {
                if (onFalse == 0) {
                    return result;
                }

                that = onFalse;
            }

            requestPage(that);
        }

        return result;
    }

	/**
	 * Only one level is saved, so a second push overwrites it; bit 0x1000 carries over from the
	 * current state.
	 */
	private static void pushInputState(int lockmask) {
        savedInputState = inputState;
        inputState = lockmask | (inputState & 0x1000);
    }

	/**
	 * -1 marks nothing saved; bit 0x1000 ends set if either the saved or the current state has it.
	 */
	private static void popInputState() {
        if (savedInputState != -1) {
            inputState = savedInputState | (inputState & 0x1000);
            savedInputState = -1;
        }
    }

	/**
	 * Stops looping on every menu sprite and sets bit 0x1000; does nothing while menuLocked.
	 */
	private static void disableMenuInput() {
        int i = 0;

        if (menuLocked) {
            return;
        }

        for (i = 0; i < menuIndexes.length; i++) {
            setSpriteDrawable(menuIndexes[i], false);
        }

        inputState |= 0x1000;
    }

	/**
	 * Resumes only the first two menu sprites and clears bit 0x1000; does nothing while an event
	 * is queued or the menu is locked.
	 */
	private static void enableMenuInput() {
        if (altHeld || menuLocked) {
            return;
        }

        for (int i = 0; i <= 1; i++) {
            updateSpritePositions();
            setSpriteDrawable(menuIndexes[i], true);
        }

        inputState &= ~0x1000;
    }

	/**
	 * Clamps before copying and keeps the previous Y. The fixed copies are 8.8, so x 50 becomes
	 * 12800.
	 */
	private static void updateCursorPos(int x, int y) {
        clampCursor(x, y);
        previousCursorY = cursorPosY;
        cursorPosX = cursorTargetX;
        cursorPosY = cursorTargetY;
        cursorSubX = cursorPosX << 8;
        cursorSubY = cursorPosY << 8;
    }

	private static void clampCursor(int x, int y) {
        cursorTargetX = clamp(x, worldLeft + (cursorWidth >> 1), worldRight - (cursorWidth >> 1));
        // The vertical range runs from -24 to viewTop + 101.
        cursorTargetY = clamp(y, -24, anchorY - 24 + 104 + 21);

        // The top bit of the hud flag is ignored; the extra limits apply only when the rest is 1
        // or 2.
        if (((stateFlags[currentSlot] & 0x7fffffff) == 2) || ((stateFlags[currentSlot] & 0x7fffffff) == 1)) {
            if (cursorMode == 17) {
                cursorTargetY = Math.min(cursorTargetY, 87);
            }

            if (activeOverlay != -1) {
                cursorTargetY = Math.max(cursorTargetY, 8);
            }

            if (getPooled(menuIndexes[0]) == actors[2]
                && getPoolType(menuIndexes[0]) == 20) {
                cursorTargetY = Math.min(cursorTargetY, 237);
            }
        }
    }

	/**
	 * An initialCursorMode of -1 falls back to mode 0. A cursorSprite of -1 means no sprite; an
	 * existing one is hidden and shown again before its handle is replaced.
	 */
	private static void resetCursor(int x, int y) {
        updateCursorPos(x, y);
        setCameraTarget(cursorPosX, cursorPosY);
        cursorMode = (initialCursorMode != -1) ? initialCursorMode : 0;
        cursorPhase = 2;
        cursorSpeedX = 0;
        cursorSpeedY = 0;
        cursorAuxX = 0;
        cursorAuxY = 0;
        cursorWidth = 0;
        textScrollSpeed = 0;

        if (cursorSprite != -1) {
            hideSprite(cursorSprite);
            unfreezeSprite(cursorSprite);
            cursorSprite = -1;
        }

        int var = 0;
        cursorSprite = addSpriteSimple(null, var, var, var, var, var, var, true);
    }

	/**
	 * The fourth digit of the keypad (input mode 5) ends the keypad and opcode 155's wait (action
	 * 13), and starts the page for a right code (digits 0-3) or the one for a wrong code.
	 */
	private static void checkCode() {
        int page = codePages[0];
        for (int k = 0; k < 4; k++) {
            if (enteredCode[k] != digits[k]) {
                page = codePages[1];
            }
            enteredCode[k] = -1;
        }
        enteredDigitCount = 0;
        popInputState();
        queueAction(13);
        requestPage(page);
    }

	/**
	 * Value 2 at 40 with property 3 of 20 gives target x 50.
	 */
	private static void updateItemPos(int index) {
        int value = 2;
        int value2 = 3;

        // Target the centre of the hotspot
        cursorTargetX = objects[currentLayer][index].getAttr(value) + (objects[currentLayer][index].getParam(3) >> 1);
        cursorTargetY = objects[currentLayer][index].getAttr(value2) + (objects[currentLayer][index].getParam(4) >> 1);
    }

	/**
	 * Arrival needs both speeds at zero, so passing over the target while moving does not count.
	 */
	private static boolean atCursorPos() {
        if ((cursorPosX == cursorTargetX) && (cursorPosY == cursorTargetY) && (cursorSpeedX == 0) && (cursorSpeedY == 0)) {
            return true;
        }

        return false;
    }

    private static void handleKeys() {
        switch (inputState & 0xf) {
            case 2:
                keyVelocityX = clampScroll(keyVelocityX, 8776, 2194, 512, 1792);
                cursorTargetX += keyVelocityX >> 8;
                keyVelocityY = clampScroll(keyVelocityY, 4992, 1038, 512, 1792);
                cursorTargetY += keyVelocityY >> 8;
                break;
            case 5:
                int selAux = actionSlot;
                int prevCell = cursorCell;
                // the cells form a grid of 3 columns and 4 rows
                int col = cursorCell % 3;
                int row = cursorCell / 3;
                if (isActionHeld(262176) && ((cursorCell < 9) || (cursorCell == 10))) {
                    enteredCode[enteredDigitCount] = (short) ((cursorCell == 10) ? 0 : cursorCell + 1);
                    enteredDigitCount++;
                    if (enteredDigitCount == 4) {
                        checkCode();
                    }
                } else if (isActionHeld(2064)) {
                    col = (col - 1 + 3) % 3;
                } else if (isActionHeld(8256)) {
                    col = (col + 1 + 3) % 3;
                } else if (isActionHeld(1028)) {
                    row = (row - 1 + 4) % 4;
                } else if (isActionHeld(4352)) {
                    row = (row + 1 + 4) % 4;
                }
                cursorCell = col + (row * 3);

                if (prevCell != cursorCell) {
                    selAux = (short) Sequence.indexOf(pageHotspots[activePage][keypadHotspots[cursorCell]].getAttr(1));
                }

                if (selAux != -1) {
                    actionSlot = selAux;
                    updateItemPos(actionSlot);
                }
                break;
            case 6:
                keyVelocityX = clampScroll(keyVelocityX, 8256, 2064, 127, 1280);
                cursorTargetX += keyVelocityX >> 8;
                break;
            case 7:
                keyVelocityY = clampScroll(keyVelocityY, 4352, 1028, 127, 1280);
                cursorTargetY += keyVelocityY >> 8;
                break;
            default:
                break;
        }
        switch (inputState & 0x300) {
            case 0:
                updateCursorPos(cursorTargetX, cursorTargetY);
                break;
            case 256:
                if (cursorPosX != cursorTargetX) {
                    int lastIdx = (int) ((long) (cursorSlideSpeedX << 8) * frameDelta / 1000L);
                    int targetPoint = cursorTargetX << 8;
                    int moveVal = (cursorSubX < targetPoint)
                            ? lastIdx
                            : -lastIdx;
                    int max = Math.abs(targetPoint - cursorSubX);
                    moveVal = clamp(moveVal, -max, max);
                    cursorSubX += moveVal;
                    cursorPosX = cursorSubX >> 8;
                }
                if (cursorPosY != cursorTargetY) {
                    int lastIdx = (int) ((long) (cursorSlideSpeedY << 8) * frameDelta / 1000L);
                    int targetPoint = cursorTargetY << 8;
                    int moveVal = (cursorSubY < targetPoint)
                            ? lastIdx
                            : -lastIdx;
                    int max = Math.abs(targetPoint - cursorSubY);
                    moveVal = clamp(moveVal, -max, max);
                    cursorSubY += moveVal;
                    cursorPosY = cursorSubY >> 8;
                }
                break;
            case 512:
                cursorTargetX = clamp(cursorTargetX,
                        hudLeft + (hudInsetX >> 1),
                        hudWidth - (hudInsetX >> 1));

                cursorTargetY = clamp(cursorTargetY,
                        anchorY - 24,
                        anchorY - 24 + viewHeight - hudInsetY);

                updateCursorPos(cursorTargetX, cursorTargetY);
                break;
            case 768:

                if (inputState == 34658) {
                    cursorTargetX = clamp(cursorTargetX, 16, 112);

                    cursorTargetY = clamp(cursorTargetY, 17, 143);

                    previousCursorY = cursorPosY;

                    cursorPosX = cursorTargetX;
                    cursorPosY = cursorTargetY;

                    cursorSubX = cursorPosX << 8;
                    cursorSubY = cursorPosY << 8;
                    break;
                }
                cursorTargetX = clamp(cursorTargetX,
                        cameraX - (clipWidth >> 1),
                        cameraX + (clipWidth >> 1) - hudInsetX);
                updateCursorPos(cursorTargetX, cursorTargetY);
                break;
            default:
                break;
        }
        if (cinematic) {
            if (!canStartWait() && popupTick < 0 && cursorPosY == cursorTargetY && cursorPosX == cursorTargetX
                    && currentWait == -1) {
                waitPending = false;
            }
        }

        switch (inputState & 0xf0) {
            case 32:
                setCameraTarget(cursorPosX, cursorPosY);
                break;
            case 48:
                int dx = cursorPosX - cameraX;

                int dy = cursorPosY - cameraY;

                int moveX = keyVelocityX >> 8;
                int moveY = keyVelocityY >> 8;
                if (dx < 0) {
                    dx -= 32;
                    if (dx < -(clipWidth >> 1) && moveX < 0)
                        setCameraTarget(cameraX + moveX, cameraY);
                } else {
                    dx += 32;
                    if (dx > clipWidth >> 1 && moveX > 0)
                        setCameraTarget(cameraX + moveX, cameraY);
                }

                if (dy < 0) {
                    dy -= 25;
                    if (dy < -(viewHeight >> 1) && moveY < 0)
                        setCameraTarget(cameraX, cameraY + moveY);
                } else {
                    dy += 25;
                    if (dy > viewHeight >> 1 && moveY > 0)
                        setCameraTarget(cameraX, cameraY + moveY);
                }
                break;
            case 64:
                if (cameraX != cursorPosX) {
                    int lastIdx = (int) ((2304L << 4) * frameDelta / 1000L);
                    int targetPoint = cursorPosX << 8;
                    int moveVal = (cameraSlideX < targetPoint)
                            ? lastIdx
                            : -lastIdx;
                    int max = Math.abs(targetPoint - cameraSlideX);
                    moveVal = clamp(moveVal, -max, max);
                    cameraSlideX += moveVal;
                    cameraX = cameraSlideX >> 8;
                }
                if (cameraY != cursorPosY) {
                    int lastIdx = (int) ((2304L << 4) * frameDelta / 1000L);
                    int targetPoint = cursorPosY << 8;
                    int moveVal = (cameraSlideY < targetPoint)
                            ? lastIdx
                            : -lastIdx;
                    int max = Math.abs(targetPoint - cameraSlideY);
                    moveVal = clamp(moveVal, -max, max);
                    cameraSlideY += moveVal;
                    cameraY = cameraSlideY >> 8;
                }
                setCameraTarget(cameraX, cameraY);
                break;
            default:
                break;
        }
        if ((inputState & 4096) != 4096) {
            updateCursorSprites();
            if ((inputState != 18274 && inputState != 34658)) {
                updateTopBarHover();
                updateInventoryBarHover();
            }
        }
    }

    private static void updateCursorSprites() {
        int zero1 = 0;
        int zero2 = 0;
        int zero3 = 0;
        if (actionSlot != -1) {
            if (selectedInventoryIndex == -1
                    && (getPooled(menuIndexes[0]) != actors[2] ||
                    getPoolType(menuIndexes[0]) != objects[activePage][actionSlot].getParam(13))) {
                cursorType = objects[activePage][actionSlot].getParam(13);
                setCursorSprite(
                        actors[2],
                        0,
                        cursorType, 2, 0);
            }
            short flagsA;

            if ((((flagsA = objects[activePage][actionSlot].getAttr(6)) & 2) == 2)
                    && (stateFlags[currentSlot] & 0x7fffffff) != 16) {
                updateObjectSize(actionSlot);
                int width = clipRect[2];
                int height = clipRect[3];

                int left = clipRect[0],
                        top = clipRect[1];

                if ((width >= clipWidth && height >= viewHeight)) {
                    setSpritesVisible(2, menuIndexes.length, false);
                } else {
                    if (!allSpritesShown(2, menuIndexes.length)) {
                        setSpritesVisible(2, menuIndexes.length, true);

                    }

                    // corner sprites 2..5 frame the selected object
                    top = clamp(top, anchorY, anchorY + viewHeight);
                    setSpritePosition(menuIndexes[2], left, top);
                    setSpritePosition(menuIndexes[4], left + width - 5, top);
                    if (top == (anchorY)) {
                        height -= anchorY - clipRect[1];
                    }
                    height = clamp(top + height - 6,
                            anchorY,
                            anchorY + viewHeight - 6);

                    setSpritePosition(menuIndexes[3],
                            left, height);
                    setSpritePosition(menuIndexes[5], left + width - 5, height);
                }
            }
        } else {
            if (allSpritesShown(2, menuIndexes.length)) {
                setSpritesVisible(2, menuIndexes.length, false);
            }

            int yRel = cursorPosY - cameraY + (viewHeight >> 1) + anchorY;
            if (24 <= yRel && yRel <= 124 &&
                    (getPooled(menuIndexes[0]) != actors[2] ||
                            getPoolType(menuIndexes[0]) != baseCursorType)) {
                setCursorSprite(actors[2], 0, baseCursorType, 2, 0);
                cursorType = 2;
            }

        }

        if ((inputState & 1024) == 1024) {
            if (!allSpritesShown(0, 2)) {
                setSpritesVisible(0, 2, true);
            }
            hudInsetX = hudInsetY = 0;
            project(getPooled(menuIndexes[0]), getPoolType(menuIndexes[0]), 0);
            hudInsetX = clipRect[2];
            hudInsetY = clipRect[3];
            updateSpritePositions();
        } else {
            if (allSpritesShown(0, 2)) {
                setSpritesVisible(0, 2, false);
            }
        }

    }

    private static void resetHover() {
        pendingAction = -1;
        popInputState();
    }

    private static void updateTopBarHover() {
        if (inputLocked) {
            return;
        }
        int pxRel = cursorPosX - cameraX + (clipWidth >> 1) + anchorX;
        int pyRel = cursorPosY - cameraY + (viewHeight >> 1) + anchorY;
        if ((previousCursorY - cameraY + (viewHeight >> 1) + anchorY) + hudInsetY < 24) {

            tableDirtyFlags[13] |= 2;
        }

        if (pyRel >= 24 && (inputState != 1890 || pyRel + hudInsetY >= 24)) {
            if (inputState != 1890 || pyRel >= 107) {
                return;
            }

            setCursorSprite(actors[2], 0, baseCursorType, 2, 0);
            resetHover();
            setCellValue(13, 3, 3);
            setCellValue(13, 2, 4);
            updateCursorPos(cursorPosX, cursorPosY);

            tableDirtyFlags[13] |= 1;
            return;
        }

        if (inputState != 1890 && inputState != 68) {
            updateCursorPos(cursorPosX, cursorPosY);
            pxRel = cursorPosX - cameraX + (clipWidth >> 1)
                    + anchorX;
            pyRel = cursorPosY - cameraY + (viewHeight >> 1) + anchorY;

            pushInputState(1890);
            setCursorSprite(actors[2], 0, 0, 2, 0);
        }

        if (leftEnabled && pxRel >= 2 && pxRel <= 21 && pyRel >= 0 && pyRel <= 13 && pendingAction != 28) {
            pendingAction = 28;
            setCellValue(13, 3, 9);
        } else if (rightEnabled
                && pxRel >= 106 && pxRel <= 126 && pyRel >= 0 && pyRel <= 13 && pendingAction != 43) {
            pendingAction = 43;
            setCellValue(13, 2, 10);
        } else {
            pendingAction = -1;
            setCellValue(13, 3, 3);
            setCellValue(13, 2, 4);
        }
        tableDirtyFlags[13] |= 2;
    }

    private static void updateInventoryBarHover() {
        int pxRel = cursorPosX - cameraX + (clipWidth >> 1) + anchorX;
        int pyRel = cursorPosY - cameraY + (viewHeight >> 1) + anchorY;

        if (pyRel > 124) {
            if (inputState != 10082) {
                pushInputState(10082);
            }
            int fIdx = pickSlotAt(pxRel,
                    pyRel);

            boolean inside = isInside(pxRel,
                    pyRel, 17, 114 + 17, 92, 13);

            boolean flag = ((fIdx >= 0 && itemRecords[inventory[fIdx] + 4] == 16));
            int isActor = getPooled(menuIndexes[0]) == actors[2] ? 1 : 0;
            int isTwenty = getPoolType(menuIndexes[0]) == 20 ? 1 : 0;
            int altType = (flag == true )? 18 : 1;
            int isStateFour = (stateFlags[currentSlot] & 0x7fffffff) == 4 ? 1 : 0;
            int isAlt = getPoolType(menuIndexes[0]) == altType ? 1 : 0;

            if (!inside || isStateFour != 0) {
                if (isActor == 0 || isTwenty == 0) {
                    setCursorSprite(actors[2], 0, 20, 2, 0);
                    updateCursorPos(cursorPosX, cursorPosY);
                    updateSpritePositions();
                }
            } else {
                if (isActor == 0 || isAlt == 0) {
                    setCursorSprite(actors[2], 0, altType, 2, 0);
                }
            }
        } else {
            if (inputState == 10082) {
                popInputState();
                setCursorSprite(actors[2], 0, baseCursorType, 2, 0);
            }
        }
    }

    private static void resetCursorSprites() {
        if (menuIndexes[0] != -1) {
            hideSprite(menuIndexes[0]);
            unfreezeSprite(menuIndexes[0]);

            menuIndexes[0] = -1;
        }

        if (menuIndexes[1] != -1) {
            hideSprite(menuIndexes[1]);
            unfreezeSprite(menuIndexes[1]);

            menuIndexes[1] = -1;
        }

        setCursorSprite(actors[2], 0, baseCursorType, 2, 0);
        menuIndexes[1] = addSpriteSimple(null, 0, 0, 0, 0, 0, 0, true);

        setSpriteDrawable(menuIndexes[0], false);
        setSpriteDrawable(menuIndexes[1], false);

        hudInsetX = hudInsetY = 0;
    }

    private static void initCursorSprites() {
        int slotNo = 8;
        for (int idx = 2; idx < menuIndexes.length; idx++) {
            setCursorSprite(actors[2], idx, slotNo++, 2, 0,
                    2);
            setSpriteDrawable(menuIndexes[idx], false);
        }
    }

    private static boolean allSpritesShown(int from, int to) {
        for (int idx = from; idx < to; idx++) {
            if (!isPoolFlagged(menuIndexes[idx])) {
                return false;
            }
        }
        return true;
    }

    private static void setSpritesVisible(int from, int to, boolean visible) {
        for (int idx = from; idx < to; idx++) {
            setSpriteDrawable(menuIndexes[idx], visible);
        }
    }

    private static void setSpriteFrame(int slot, Sprite spr, int kind) {
        if (slot == 0 && selectedInventoryIndex != -1 && (kind == 4 || kind == 5)) {
            kind = 7;
        }

        int currentType;
        if ((currentType = getPoolType(menuIndexes[slot])) != kind) {
            int cx = cursorPosX - cameraX + (clipWidth >> 1)
                    + anchorX;
            int cy = cursorPosY - cameraY + (viewHeight >> 1) + anchorY;
            initSprite(menuIndexes[slot], spr, 0, cx, cy, kind, 0, 1, false, false, currentType, 2, 260, 0);
        }
    }

    private static void setCursorSprite(Sprite spr, int slot, int cursorAnim, int loopMode, int endSoundId) {
        setCursorSprite(spr, slot, cursorAnim, loopMode, endSoundId, 0);
    }

    private static void setCursorSprite(Sprite spr, int slot, int cursorAnim, int loopMode, int endSoundId, int layerNumber) {
        if (menuIndexes[slot] != -1
                && getPooled(menuIndexes[slot]) == spr &&
                getPoolType(menuIndexes[slot]) == cursorAnim) {
            return;
        }

        if (slot == 0 && selectedInventoryIndex != -1 && cursorAnim != 6) {
            bodyState = cursorAnim;
        } else {
            if (menuIndexes[slot] != -1) {
                hideSprite(menuIndexes[slot]);
                unfreezeSprite(menuIndexes[slot]);

                menuIndexes[slot] = -1;
            }

            menuIndexes[slot] = addSprite(
                    spr, 0, cursorPosX - cameraX + (clipWidth >> 1) + anchorX,
                    cursorPosY - cameraY + (viewHeight >> 1) + anchorY,
                    cursorAnim, layerNumber, loopMode, false,
                    false, -1, -1, endSoundId, 0);
        }
    }

    private static void updateSpritePositions() {
        int cx = cursorPosX - cameraX + (clipWidth >> 1)
                + anchorX;
        int cy = cursorPosY - cameraY + (viewHeight >> 1) + anchorY;
        setSpritePosition(menuIndexes[0], cx, cy);
        setSpritePosition(heldItemSprite, cx, cy);
        setSpritePosition(menuIndexes[1], cx, cy);
    }

    // Fills clipRect with the screen bounds of the object, at least 10x10.
    private static void updateObjectSize(int idx) {
        int attrSize = getViewLeft() - anchorX;

        clipRect[0] = objects[activePage][idx].getAttr(2) - attrSize;
        clipRect[1] = objects[activePage][idx].getAttr(3) - cameraY +
                (viewHeight >> 1) + anchorY;

        clipRect[2] = objects[activePage][idx].getParam(3);
        if (clipRect[2] < 10) {
            clipRect[0] -= (10 - clipRect[2]) >> 1;
            clipRect[2] = 10;
        }

        clipRect[3] = objects[activePage][idx].getParam(4);
        if (clipRect[3] < 10) {
            clipRect[1] -= (10 - clipRect[3]) >> 1;
            clipRect[3] = 10;
        }
    }

    private static byte[] copyNormalized(byte[] data) {
        for (int idx = 0; idx < data.length; idx++) {
            data[idx] = (byte) (data[idx]);
        }
        return data;
    }

    private static void initCheatEntries() {
        addDebugEntry(3, copyNormalized(new byte[] {
        }), "All Chapters To State IsActive");
        addDebugEntry(4, copyNormalized(new byte[] {
        }), "All Items To State IsActive");
        addDebugEntry(6, copyNormalized(new byte[] {
        }), "Fast dialog skip Enable");
        dialogOpen = false;
        addDebugEntry(5, copyNormalized(new byte[] {
        }), "WinMinigame");
    }

    private static void applyCheats() {
        // all chapters
        if (debugEnabled[3])
        {
            counters[11] = -1;
            debugEnabled[3] = false;
        }

        // all items
        if (debugEnabled[4])
        {
            for (int idx = 0; idx < itemRecords.length / 6; idx++) {
                int offset;
                setRecordState(offset = (idx * 6),
                        1);
            }
            collectInventory();
            debugEnabled[4] = false;
            writeSection(7);
        }

        // fast dialog skip
        if (debugEnabled[6]) {
            dialogOpen = true;
            debugEnabled[6] = false;
        }


    }

    private static Sprite createSprite(int chunkId, int initFrame, boolean loadOnly, boolean keepIdle) {

        Sprite spr = new Sprite();
        byte[] chunk = readChunk(chunkId);

        spr.load(chunk, 0);

        if (loadOnly) {
            if (initFrame == -1) {
                for (int idx = 0; idx < spr.paletteCount; idx++) {
                    spr.buildCache(idx, 0, -1, -1);
                }

            } else {
                spr.buildCache(initFrame, 0, -1, -1);
            }

            if (!keepIdle) {
                spr.freeRawData();
            }
        }

        return spr;
    }

    public static void setFontStyle(Sprite spr, int styleBits) {
        if (spr != null) {
            int clipFrame;
            spr.palette = ((clipFrame = styleBits >> 2) < spr.paletteCount ? clipFrame
                    : spr.paletteCount - 1);

            applyFontTint(spr, styleBits);
        }
    }

    private static void applyFontTint(Sprite spr, int frame) {
        if (spr != null) {
            int clipFrame;
            if ((clipFrame = frame >> 2) >= spr.paletteCount)
                clipFrame = spr.paletteCount - 1;
            if (spr == fontSprites[0]) {
                spr.tint = chanB[clipFrame];
            }
        }
    }

    
    private static void paintStateBelow(int idx, int mask) {
        repaintFlags |= mask;
        belowPaintDepth++;
        int prevIdx;
        if ((prevIdx = idx - 1) >= 0) {
            if (rowMap[prevIdx] != -1)
                tableDirtyFlags[rowMap[prevIdx]] |= 1;

            dispatchStateEvent(stateFlags[prevIdx] & 0x7fffffff, prevIdx,
                    3);
        }

        belowPaintDepth--;
        repaintFlags = 0;
    }

    private static int stateBelow(int idx) {
        int prevIdx;
        if ((prevIdx = idx - 1) >= 0)
            return stateFlags[prevIdx] & 0x7fffffff;

        return -1;
    }

    private static void drawPendingText() {
        if (blockStackSize > 0) {
            setClipRegion(overlayGraphics, 1);
            drawMenuItems(0);
        }
    }

    private static void updateRandomSpawns() {
        int count = objects[activePage].length;
        int idxA = 0;
        int idxB = 0;
        Random random = null;
        for (int i = 0; i < count; ++i) {
            int cur = i;
            if ((objects[activePage][cur].getAttr(6) & 0x2) != 0
                    && ((activeKind != 0) ? objects[activePage][cur].getParam(5) == activeKind
                            : (objects[activePage][cur].getParam(5) == activeKind
                                    || objects[activePage][cur].getParam(5) == 14))) {
                if (!(objects[activePage][cur].getAttr(5)== -1 && sceneLoaded) &&
                        !(objects[activePage][cur].getAttr(5) == -2 && sceneReady)) {
                    if (objects[activePage][cur].getAttr(5)> 0) {
                        int code;
                        if (((code = objects[activePage][cur].getAttr(5)) & 0x80) == 128) {
                            code &= 0x3F;
                        }
						setSpritePosition((short) (code - 1),
								objects[activePage][cur].getAttr(2) + (objects[activePage][cur].getParam(3) / 2) -
                                (getViewLeft() - anchorX),
										
										(objects[activePage][cur].getAttr(3) + (objects[activePage][cur].getParam(4) / 2)) - cameraY
                                        + (viewHeight >> 1) + anchorY);
                    }
                } else {
                    if (random == null) {
                        random = new Random(System.currentTimeMillis());
                    }
                    int sprIdx;
                    Sprite spr;
                    setSpriteClipRegion(
                            (short) (sprIdx = addSprite(spr = actors[6],
                                    0, objects[activePage][cur].getAttr(2)
                                            + objects[activePage][cur].getParam(3) / 2 -
                                            (getViewLeft() - anchorX),
                                    objects[activePage][cur].getAttr(3) + objects[activePage][cur].getParam(4) / 2 - cameraY +
                                            (viewHeight >> 1) + anchorY,
                                    2, 0, 2, false, false, -1, -1, 0,
                                    0)),
                            2);
                    // the stored value is the sprite index plus one, tagged with 0x80 for the -2 kind
                    int code;
                    objects[activePage][cur].setAttr(5,
                            (code = objects[activePage][cur].getAttr(5)== -1 ? sprIdx
                                    : (sprIdx & 0x3F) | 0x80) + 1);

                    setSpriteAnim((short) sprIdx, 2, idxB);
                    int nextVal;
                    int randVal = (nextVal = random.nextInt()) < 0 ? -nextVal : nextVal;
                    int roll = (randVal % 3) + 1;
                    int frames = spr.getAnimFrameCount(2);
                    idxB = (idxB + (frames / roll) + frames) % frames;
                }

                if ((objects[activePage][cur].getAttr(5) > 0 && !sceneLoaded && (objects[activePage][cur].getAttr(5) & 0x80) == 0)
                        || (objects[activePage][cur].getAttr(5) > 0 && !sceneReady && (objects[activePage][cur].getAttr(5) & 0x80) == 128)) {
                    int code = objects[activePage][cur].getAttr(5);
                    int tint = -1;
                    if ((code & 0x80) == 128) {
                        code &= 0x3F;
                        tint = -2;
                    }
                    hideSprite((short) (code - 1));
                    unfreezeSprite((short) (code - 1));
                    objects[activePage][cur].setAttr(5,
                            tint);
                }
            }
        }
    }

    // Builds the character map: control codes map to 0, the rest are shifted down by 32.
	private static void initCharMap() {charMap = new byte[256]; for(int i = 0; i < 32; i++) charMap[i] = 0; for(int i = 32; i < 256; i++) charMap[i] = (byte)(i - 32);}
	/**
	 * charMap is built first because the slot's buffer points at it. The slot is created once and
	 * reused, and spacing ends at 4 whatever the frame calls leave.
	 */
	private static void ensureFontSprite() {if (charMap == null) initCharMap(); if (fontSprites[0] == null) {fontSprites[0] = createSprite(36, -1, false, true); fontSprites[0].charMap = charMap;} fontSprites[0].lineSpacing = 4; setFontStyle(fontSprites[0], 0); applyFontTint(fontSprites[0], 0); fontSprites[0].lineSpacing = 4;}

    // Either redraws only the tile strips uncovered by scrolling, or the whole visible map.
    public static void drawTiles(final boolean redrawAll) {
        final int viewLeft = getViewLeft();
        final int viewTop = getViewTop();
        int leftTile = viewLeft / tileWidths[activePage];
        int topTile = viewTop / tileHeights[activePage];
        int rightTile = leftTile;
        int bottomTile = topTile;
        final int viewportWidth = backdropWidth / tileWidths[activePage];
        final int viewportHeight = backdropHeight / tileHeights[activePage];
        int previousLeftTile = leftTile;
        int previousRightTile = rightTile;
        int previousTopTile = topTile;
        int previousBottomTile = bottomTile;
        // drawnLeftTile and drawnTopTile still hold the left column and top row from the previous call, so
        // comparing them with the new ones shows which way the view scrolled. Scrolling right
        // exposes columns at the right edge: with viewportWidth 8, drawnLeftTile 3 and leftTile 5 give
        // columns 11 and 12.
        if (drawnLeftTile < leftTile) {
            previousLeftTile = drawnLeftTile + viewportWidth;
            previousRightTile = leftTile + viewportWidth;
            // A jump wider than the viewport exposes every column. With drawnLeftTile 0 and leftTile 20
            // the start is pulled up to 20, so only the visible columns are drawn.
            if (previousLeftTile < previousRightTile - viewportWidth) {
                previousLeftTile = previousRightTile - viewportWidth;
            }
            if (previousRightTile > mapTotalWidths[activePage]) {
                previousRightTile = mapTotalWidths[activePage];
            }
        }
        else if (leftTile < drawnLeftTile) {
            previousRightTile = drawnLeftTile;
            previousLeftTile = leftTile;
            if (previousRightTile > previousLeftTile + viewportWidth) {
                previousRightTile = previousLeftTile + viewportWidth;
            }
            if (previousLeftTile < 0) {
                previousLeftTile = 0;
            }
        }
        if (drawnTopTile < topTile) {
            previousTopTile = drawnTopTile + viewportHeight;
            previousBottomTile = topTile + viewportHeight;
            if (previousTopTile < previousBottomTile - viewportHeight) {
                previousTopTile = previousBottomTile - viewportHeight;
            }
            if (previousBottomTile > mapHeights[activePage]) {
                previousBottomTile = mapHeights[activePage];
            }
        }
        else if (topTile < drawnTopTile) {
            previousBottomTile = drawnTopTile;
            previousTopTile = topTile;
            if (previousBottomTile > previousTopTile + viewportHeight) {
                previousBottomTile = previousTopTile + viewportHeight;
            }
            if (previousTopTile < 0) {
                previousTopTile = 0;
            }
        }
        // The new position is stored so the next call compares against this one.
        drawnLeftTile = leftTile;
        drawnTopTile = topTile;
        if (redrawAll) {
            // The exposed columns are drawn in two parts, the rows above the exposed row strip and
            // the rows below it. The corner where the two strips cross is then drawn once, by the
            // row loop. With no vertical scroll the first part is empty and the second covers the
            // whole column.
            if (previousLeftTile < previousRightTile) {
                int endY = previousTopTile;
                if (previousTopTile > mapHeights[activePage]) {
                    endY = mapHeights[activePage];
                }
                int startY = topTile;
                if (topTile < 0) {
                    startY = 0;
                }
                for (int y = startY; y < endY; ++y) {
                    drawTileRow(previousLeftTile, previousRightTile, y);
                }
            }
            if (previousTopTile < previousBottomTile) {
                int endX;
                if ((endX = leftTile + viewportWidth) > mapTotalWidths[activePage]) {
                    endX = mapTotalWidths[activePage];
                }
                int x = previousTopTile;
                while (x < previousBottomTile) {
                    drawTileRow(leftTile, endX, x);
                    ++x;
                }
            }
            if (previousLeftTile < previousRightTile) {
                int endY;
                if ((endY = topTile + viewportHeight) > mapHeights[activePage]) {
                    endY = mapHeights[activePage];
                }
                int startY = previousBottomTile;
                if (previousBottomTile < 0) {
                    startY = 0;
                }
                for (int y = startY; y < endY; ++y) {
                    drawTileRow(previousLeftTile, previousRightTile, y);
                }
            }
            return;
        }
        // This is the pixel offset of the partly visible first tile: viewLeft 37 with 16-pixel
        // tiles starts drawing at -5.
        int x = -(viewLeft % tileWidths[activePage]);
        int y = -(viewTop % tileHeights[activePage]);
        for (int row2 = previousLeftTile; row2 < previousRightTile; ++row2) {
            int y2 = y;
            for (int tile = previousTopTile; tile < previousBottomTile; ++tile) {
                // tileMaps[activePage] is indexed by row, then by column.
                drawTileCell(tileMaps[activePage][tile][row2], x, y2);
                y2 += tileHeights[activePage];
            }
            x += tileWidths[activePage];
        }
    }
    /*
    Progressbars
    */

    private static void tickAnimation()
    {
        updateBars();
        if(!autoSaveDone)
        {
            // animTick climbs by 10 and wraps to 0 after passing 1,000,000. It stops while
            // autoSaveDone is set.
            animTick += 10;
            if(animTick > 0xf4240)
                animTick = 0;
        }
    }

    private static void setBarState(int bar, int targetA, int targetB, int x, int y, int w, int h, int state, int phase)
    {
        int yB = bar * 6;
        barStates[yB + 0] = targetA;
        barStates[yB + 1] = targetB;
        barStates[yB + 2] = 0;
        // Deltas are the target minus the current size, so the bar animates from its present size,
        // and a negative delta shrinks it.
        barStates[yB + 3] = w - barFills[yB + 3];
        barStates[yB + 4] = h - barFills[yB + 4];
        barStates[yB + 5] = phase;
        barFills[yB + 0] = state;
        barFills[yB + 1] = x;
        barFills[yB + 2] = y;
    }

    // A bar whose state slot holds 666 has finished its animation.
    private static void updateBars()
    {
        int barIndex = 0;
        for(int i = 0; i < 12; i += 6)
        {
            if(barStates[i + 3] != 666) {
                int phase = barStates[i + 2];

                int targetA = barStates[i + 0];
                int targetB = barStates[i + 1];

                if(phase < targetA)
{
    // Each step adds the integer share of the delta, and the last step adds the remainder, so the
    // total is exact. A delta of 50 over 4 steps grows 12, 12, 12, 14.
    barFills[i + 3] += barStates[i + 3] / targetA;
    if(phase + 1 == targetA)
        barFills[i + 3] += barStates[i + 3] % targetA;
}
                if(phase < targetB)
{
    barFills[i + 4] += barStates[i + 4] / targetB;
    if(phase + 1 == targetB)
        barFills[i + 4] += barStates[i + 4] % targetB;
    // While the height shrinks, dirty flags 13 and 14 are set on every step.
    if(barStates[i + 4] < 0) {
						tableDirtyFlags[14] |= 1;
						tableDirtyFlags[13] |= 1;
					}
}
                if(phase >= targetB) {
                    // Addition binds tighter than |, so the two bars post 0x107 and 0x108 when
                    // their height steps run out.
                    queueAction(7 + barIndex | 0x100);
                    // 0x29a is 666, so the bar stops updating and drawBars adds its sprite.
                    barStates[i + 3] = 0x29a;
                }
                barStates[i + 2]++;
            }
            barIndex++;
        }
    }

    private static void drawBars()
    {
        if(!barsVisible)
            return;

        for(int i = 0; i < 12; i += 6)
        {
            if(barFills[i + 3] == 0 || barFills[i + 4] == 0)
                continue;

            // The second bar is hidden while the current slot's limit is 27.
            if(i == 6 && rowMap[currentSlot] == 27)
                continue;

            screenGraphics.setColor(barFills[i + 0]);

            int x = barFills[i + 1];
            int y = barFills[i + 2];
            int w = barFills[i + 3];
            int h = barFills[i + 4];

            // A negative size grows from the anchor towards the left or top: x 100 with width -30
            // fills 70 to 100.
            if(w < 0)
            {
                x -= w = -w;
            }
            if(h < 0)
            {
                y -= h = -h;
            }

            screenGraphics.setClip(x, y, w, h);
            screenGraphics.fillRect(x, y, w, h);
            if(barStates[i + 3] == 0x29a)
                drawTextById(pairC[i / 6], x + 5, y, w - 4 - 5, h, 2112);

            softKeysDirty = true;
        }

    }
    /*
    Menu transitions
    */

    private static void startFlash(int duration, int period)
    {
        flashTimer = 0;
        // This scales by 18/12, multiplying first to keep precision: a duration of 10 becomes 15
        // ticks.
        flashDuration = (duration * 18) / 12;
        flashPeriod = (period * 18) / 12;
		resetTable(13);
    }

    public static void updateFlash()
    {
        // flashTimer -1 means no flash is running, so event 269 is posted only once, when the
        // count passes flashDuration.
        if(flashTimer > flashDuration)
        {
            flashTimer = -1;
            queueAction(269);
        }
        if(flashTimer < 0)
            return;

        // The overlay shows during the first flashPeriod ticks of each cycle twice that long.
        // period must be at least 1, because 0 gives flashPeriod 0 and a modulo by zero.
        if(flashTimer % (flashPeriod << 1) < flashPeriod)
        {
            setClipRegion(overlayGraphics, 1);
            // MIDP setColor ignores the top byte, so this is the color 0xfffffe.
            screenGraphics.setColor(0xfffffffe);
            screenGraphics.fillRect(anchorX, anchorY, clipWidth, viewHeight);
        }
		// The count pauses while flashPaused is set.
		if(!flashPaused)
            flashTimer++;
    }
    /*
    Popups
    */

    private static void resetPopup()
    {
        popupTick = -1;
        resetTable(14);
		popupTick = 0;
        popupLastTick = 1;
        softKeysDirty = true;
    }

    private static void openPopup(int menuEnd, int menuPrev, boolean cationic, int x, int y)
    {
        resetPopup();
    }

    private static void openCenteredPopup(int menuEnd, int menuPrev, boolean cationic)
    {
        openPopup(menuEnd, menuPrev, cationic, 64, 80);
    }

    private static void updatePopup()
    {
        // popupTick -1 means closed. With popupLastTick 1 the count runs 0, 1, 2, and the third
        // update closes the popup and posts 270.
        if(popupTick > popupLastTick)
        {
            popupTick = -1;
            resetTable(14);
            queueAction(270);
        }
        if(popupTick < 0)
            return;

        popupTick++;

		tableDirtyFlags[14] |= 1;
		tableDirtyFlags[13] |= 1;
    }
    /*
    Misc
    */

    // Progress is kept in 8.8 fixed point.
    private static void resetProgress(int index)
    {
        progressState = 0;
        progressValue = 0;
        progressFixed = 0;
        ammo = 0;
        // This uses 8.8 fixed point: an index of 2 is stored as 512, and an index of zero or less
        // counts as 1.
        progressSpeed = (index <= 0 ? 1 : index) << 8;
    }

    private static int clampProgress(int limit)
    {
        if(progressState == -1)
            return limit;
        // Reaching the limit stops progress, and later calls keep returning the limit.
        if(progressValue >= limit)
        {
            stopProgress();
            return limit;

        } else
        {
            return progressValue;
        }
    }

    private static void stopProgress()
    {
        progressState = -1;
    }

    private static void advanceProgress()
    {
        // progressState -1 means stopped. Otherwise it is reset to 0 on each call, so progressFixed advances
        // on every call.
        if(progressState >= 0)
            progressState++;
        if(progressState >= 1)
        {
            // progressFixed grows by progressSpeed per 1000 units of frameDelta. With progressSpeed 512 and frameDelta
            // 50 it gains 25, and progressValue takes the integer part.
            progressFixed += (progressSpeed * frameDelta) / 1000;
            progressValue = progressFixed >> 8;
            progressState = 0;
        }
    }
    /*
    Drawing routines
    */

    private static void resetView()
    {
        overlayGraphics = backdropGraphics;
        resetCounters();
        drawTiles(false);
    }

    private static void drawMenuOverlay(int menuId)
    {
        overlayGraphics = backdropGraphics;
        int viewOld = hoverX;
        setBounds(anchorX, hoverX, clipWidth, viewHeight);
        int menu;
        int page;
        boolean flag;
        if(menuId == -1)
        {
            menu = defaultMenu;
            page = currentPage;
            flag = false;
        } else
        {
            menu = menuId;
            page = currentPage;
            flag = true;
        }
        paintObjects(menu, page, flag, -viewOld);
        setBounds(anchorX, viewOld, clipWidth, viewHeight);
    }

    private static void fillStripes(int color, int left, int top, int width, int height, int spacing)
    {
        fillStripesOn(color, left, top, width, height, spacing, overlayGraphics);
    }

    private static void fillStripesOn(int color, int left, int top, int width, int height, int spacing, Graphics g)
    {
        g.setColor(color);
        g.setClip(left, top, width, height);
        int bi = left + width;
        int ih = top + height;
        // spacing must be positive or the loop never ends.
        for(int y = top; y < ih; y += spacing)
        {
            g.drawLine(left, y, bi, y);
        }

    }

    private static void setPendingRange(int start, int length)
    {
        textRangeStart = start;
        textRangeEnd = length;
    }

    // '^' (94) escapes the following byte, which is handed to the sprite.
    private static void scanEscapes(Sprite sprite, byte data[], int start, int end)
    {
        if(end > data.length)
            end = data.length;
        // A '^' must not be the last byte of data, because the byte after it is read
        // unconditionally.
        for(int i = start; i < end; i++)
        {
            int symbol = data[i] & 0xff;
            if(symbol == 94)
            {
                symbol = data[++i] & 0xff;
                sprite.applyEscape((byte)symbol);
            }
        }

    }

    private static int drawWrappedText(Sprite sprite, Graphics g, byte data[], int x, int y, int flags, int skip, int maxLines, int lastLine)
    {
        int lines = 0;
        int dataLen = data.length;
        int ends[] = lineOffsets;
        // Each CR and each LF counts as its own break, so CRLF yields an empty line. lineOffsets
        // holds 200 entries, so text may have at most 199 breaks.
        for(int i = 0; i < dataLen; i++)
        {
            byte overlay = data[i];
            if(overlay == 10 || overlay == 13)
                ends[lines++] = i;
        }

        ends[lines++] = dataLen;
        if(maxLines == -1)
            maxLines = lines;
        if(lastLine == -1)
            lastLine = lines;
        int lineHeight = sprite.lineSpacing + (sprite.lineHeights[0] & 0xff);
        // Flag 0x20 anchors the last line at y, and flag 2 centers the block. With lineHeight 12
        // and three lines, y moves up 24 or 12.
        if((flags & 0x20) != 0)
            y -= lineHeight * (lastLine - 1);
        else if((flags & 2) != 0)
            y -= (lineHeight * (lastLine - 1)) >> 1;
        Dialog.maxWidth = 0;
        Dialog.totalWidth = sprite.lineSpacing * (lastLine - 1) + (sprite.lineHeights[0] & 0xff) * lastLine;
        int count = skip + maxLines;
        if(count > lines)
            count = lines;
        if(skip > 0)
        {
            // The pending range is given relative to the first drawn line, so it is shifted to
            // offsets in data.
            textRangeStart += ends[skip - 1] + 1;
            textRangeEnd += ends[skip - 1] + 1;
            if(textRangeEnd >= data.length)
                textRangeEnd = data.length;
        }
        // A range ending right after '^' is extended by one byte, so an escape is never split from
        // the byte it carries.
        if(textRangeEnd > 0 && textRangeEnd < data.length && (data[textRangeEnd - 1] & 0xff) == 94)
            textRangeEnd++;
        charsDrawn = 0;
        charsToDraw = count > 0 ? ends[count - 1] - 1 - (skip > 0 ? ends[skip - 1] + 2 : 1) : textRangeEnd - 1;
        for(int i = skip; i < count; i++)
        {
            int len = x;
            int offs = i <= 0 ? 0 : ends[i - 1] + 1;
            int lne = ends[i];
            if(textRangeEnd != -1 && textRangeEnd < lne)
                lne = textRangeEnd;
            if(textRangeEnd != -1 && offs > textRangeEnd)
                break;
            if(textRangeStart <= lne)
            {
                // Text of this line before textRangeStart is measured but not drawn. Drawing starts at
                // textRangeStart, shifted right by that width plus the indent, so the earlier text keeps
                // its place.
                if(textRangeStart > offs)
                {
                    scanEscapes(sprite, data, 0, offs);
                    Sprite.lineStart = offs;
                    Sprite.lineEnd = textRangeStart;
                    sprite.measureText(data, true);
                    len += Sprite.measuredWidth;
                    if(Dialog.maxWidth < Sprite.measuredWidth)
                        Dialog.maxWidth = Sprite.measuredWidth;
                    if(Sprite.measuredWidth > 0)
                        len += sprite.charSpacing;
                    offs = textRangeStart;
                } else
                {
                    scanEscapes(sprite, data, 0, offs + 1);
                }
                Sprite.lineStart = offs;
                Sprite.lineEnd = lne;
                sprite.drawText(g, data, len, y, flags);
                charsDrawn += Sprite.lineEnd - Sprite.lineStart;
            }
            y += lineHeight;
        }

        Sprite.lineStart = -1;
        Sprite.lineEnd = -1;
        if(skip > 0)
            textRangeEnd -= ends[skip - 1] + 1;
        ammo = 0;
        // The pending range applies to this call only.
        textRangeStart = -1;
        textRangeEnd = -1;
        setTextAlign(sprite, false);
        restoreTextAlign(sprite, false);
        return lines;
    }

    public static void setTextAlign(Sprite sprite, boolean align)
    {
        if(sprite == null)
            return;

        // Frames go in steps of 4. true moves 0 to 4 and 8 to 12, false moves 4 to 0 and 12 to 8,
        // and any other frame falls back to 4 or 0.
        int al = sprite.palette << 2;
        int newAl;

        if(align)
        {
            switch(al)
            {
            case 0:
                newAl = 4;
                break;

            case 8:
                newAl = 12;
                break;

            default:
                newAl = 4;
                break;
            }
        } else
        {
            switch(al)
            {
            case 4:
                newAl = 0;
                break;

            case 12:
                newAl = 8;
                break;

            default:
                newAl = 0;
                break;
            }
        }

        setFontStyle(sprite, newAl);
    }

    public static void restoreTextAlign(Sprite sprite, boolean align)
    {
        if(sprite == null)
            return;

        int t = sprite.palette << 2;
        int newAl = t;

        if(align)
        {
            // Frame 20 is never saved, so switching to it twice keeps the frame from before the
            // first switch.
            if(t != 20)
                savedAlign = t;
            newAl = 20;
        } else
        {
            newAl = savedAlign;
        }
        setFontStyle(sprite, newAl);
    }

    private static void drawBeveledTriangle(Graphics g, int x, int y, int size, int dir, int color, int bevel, boolean shadow)
    {
        g.setClip(0, 0, 128, 160);
        int x1;
        int y1;
        int x2;
        int y2;
        int x3;
        int y3;
        // dir 0 puts the middle point above (x, y), 1 to its right, 2 below, and any other value
        // to its left. The second pass is inset by 1 to 2 pixels in the bevel color.
        switch(dir)
        {
        case 0: // '\0'
            x1 = x - size;
            y1 = y;
            x2 = x;
            y2 = y - size;
            x3 = x + size;
            y3 = y;
            break;

        case 1: // '\001'
            x1 = x;
            y1 = y - size;
            x2 = x + size;
            y2 = y;
            x3 = x;
            y3 = y + size;
            break;

        case 2: // '\002'
            x1 = x + size;
            y1 = y;
            x2 = x;
            y2 = y + size;
            x3 = x - size;
            y3 = y;
            break;

        default:
            x1 = x;
            y1 = y + size;
            x2 = x - size;
            y2 = y;
            x3 = x;
            y3 = y - size;
            break;
        }
        if(shadow)
        {
            switch(dir)
            {
            case 0: // '\0'
                g.setClip(x - size + 1, 0, size * 2 - 1, 160);
                break;

            case 1: // '\001'
                g.setClip(0, y - size + 1, 128, size);
                break;

            case 2: // '\002'
                g.setClip(x - size + 1, 0, size * 2 - 1, 160);
                break;

            default:
                g.setClip(0, y - size + 1, 128, size);
                break;
            }
        } else
        {
            g.setClip(0, 0, 128, 160);
        }
        g.setColor(color);
        drawFilledTriangle(g, x1, y1, x2, y2, x3, y3);
        switch(dir)
        {
        case 0: // '\0'
            x1 += 2;
            y1--;
            y2++;
            x3 -= 2;
            y3--;
            break;

        case 1: // '\001'
            x1++;
            y1 += 2;
            x2--;
            x3++;
            y3 -= 2;
            break;

        case 2: // '\002'
            x1 -= 2;
            y1++;
            y2--;
            x3 += 2;
            y3++;
            break;

        default:
            x1--;
            y1 -= 2;
            x2++;
            x3--;
            y3 += 2;
            break;
        }
        g.setColor(bevel);
        drawFilledTriangle(g, x1, y1, x2, y2, x3, y3);
        if(shadow && (dir == 1 || dir > 2))
        {
            g.setColor(color);
            g.drawLine(x2, y2, x1, y2);
        }
    }

    /**
     * The camera marks the view center: cameraX 200 with clipWidth 128 gives 136.
     */
    public static int getViewLeft() {return cameraX - (clipWidth >> 1);}
    public static int getViewTop() {return cameraY - (viewHeight >> 1);}

    private static void initScaleTable()
    {
        viewAreaRect[0] = 0;
        viewAreaRect[1] = 24;
        viewAreaRect[2] = 128;
        viewAreaRect[3] = 100;
    }

    private static void drawMenuItems(int vflags)
    {
        paintObjects(defaultMenu, currentPage, true, vflags);
    }

    private static void paintObjects(int filter, int targetPage, boolean valid, int drawYOffset)
    {
        for(int i = 0; i < objects[activePage].length; i++)
        {
            Sequence seq;
            if((seq = objects[activePage][i]) == null)
                continue;
            // A filter of -1 skips the flag test, so every object is considered.
            if(filter != -1 && (seq.getAttr(4) & filter) == 0)
				continue;

            boolean visible;
            switch(seq.kind)
            {
            case 1: // '\001'
            case 2: // '\002'
                // For kinds 1 and 2 on page 0, objects whose param 5 is 14 also show.
                if(targetPage != 0)
                    visible = seq.getParam(5) == targetPage;
                else
                    visible = seq.getParam(5) == targetPage || seq.getParam(5) == 14;
                break;

            case 3: // '\003'
                visible = seq.getParam(4) == targetPage;
                break;

            case 4: // '\004'
                // Kind 4 shows only on page 0, and only when valid is set.
                visible = targetPage == 0 && valid;
                break;

            default:
                visible = true;
                break;
            }
            if(visible)
                seq.draw(overlayGraphics, getViewLeft() - anchorX, getViewTop() - anchorY - drawYOffset);
        }

    }

    // Each record starts with its length in 2-byte units.
    private static int countLines(int a1r) {byte[] data = readChunk(a1r);int ret = 0;byte length;for (int j = 0; j < data.length; j += length << 1) {length = (byte) readUnsignedByteAt(data, j++);ret++;}return ret;}

    // Reads the object records of a resource; each record is a length byte followed by a type id and its data.
    private static void loadObjects(int resourceId, int category) {
        byte[] data = readChunk(resourceId);
        int[] counts;
        // The first pass counts records per kind, so every array below can be sized exactly before
        // any record is read.
        countObjectTypes(counts = new int[11], data);
        // recordCursor briefly holds the total record count, which sizes the page's object array.
        recordCursor = 0;
        for (int type = 0; type < 11; type++) {
            recordCursor += counts[type];
        }
        if (objects == null) {
            objects = new Sequence[4][];
            pageProps = new Sequence[4][];
            pageHotspots = new Sequence[4][];
            pageCells = new Sequence[4][];
            actionTable2 = new Sequence[4][];
            pageTriggers = new Sequence[4][];
            recordsG = new Sequence[4][];
            recordsH = new Sequence[4][];
            groupIndexes = new short[4][];
            Sequence.typeTable = opcodeTable;
            Sequence.pages = objects;
            Sequence.hotspots = pageHotspots;
        }
        // An existing page array keeps its length and recordCount. A later call on the same page
        // fills only the slots of its own kinds and leaves the other slots as they were.
        if (objects[activePage] == null) {
            recordCount = 0;
            objects[activePage] = new Sequence[recordCursor];
        }
        // Only the list of the given category is reallocated; the other categories' lists on this
        // page are kept.
        if (category == 24) {
            pageProps[activePage] = new Sequence[counts[3]];
        }
        if (category == 25) {
            pageHotspots[activePage] = new Sequence[counts[1] + counts[2]];
        }
        if (category == 26) {
            pageCells[activePage] = new Sequence[counts[6]];
        }
        if (category == 27) {
            actionTable2[activePage] = new Sequence[counts[7]];
        }
        if (category == 29) {
            pageTriggers[activePage] = new Sequence[counts[9]];
        }
        if (category == 30) {
            recordsG[activePage] = new Sequence[counts[5]];
        }
        if (category == 31) {
            recordsH[activePage] = new Sequence[counts[10]];
        }
        // The counts are reset because the second pass reuses them as the next free index of each
        // list.
        recordCursor = 0;
        for (int type = 0; type < 11; type++) {
            counts[type] = 0;
        }
        int position = 0;
        while (true) {
            int offset = position;
            if (position >= data.length) {
                return;
            }
            byte size = (byte) readUnsignedByteAt(data, offset++);
            short typeId = (short) readUnsignedShortLittleEndian(data, offset);
            // The kind must be below 11, the size of counts.
            int kind = opcodeTable[byteOffsets[typeId] + 2];
            // offset steps back to the length byte, which Sequence.load and addObject receive as
            // the record start.
            offset--;
            int start;
            Sequence[] list;
            int slot;
            switch (category) {
                case 24:
                    {
                        if (kind == 4) {
                            // The page's button is shared: reuse it if present, else create and remember it.
                            Sequence[] target;
                            int targetIndex;
                            Sequence[] source;
                            int sourceIndex;
                            if (buttons[activePage] != null) {
                                target = objects[activePage];
                                targetIndex = recordCursor;
                                source = buttons;
                                sourceIndex = activePage;
                            } else {
                                objects[activePage][recordCursor] = new Sequence();
                                target = buttons;
                                targetIndex = activePage;
                                source = objects[activePage];
                                sourceIndex = recordCursor;
                            }
                            target[targetIndex] = source[sourceIndex];
                            Sequence sequence = buttons[activePage];
                            // The shared button is loaded from every kind-4 record, so the last
                            // such record on the page sets its data. Kind-4 records are never
                            // counted and never reach pageProps.
                            sequence.load(data, offset);
                            recordCursor++;
                            if (sequence.hasSprite()) {
                                recordCount++;
                            }
                            break;
                        }
                        start = offset;
                        list = pageProps[activePage];
                        slot = 3;
                        addObject(start, list, slot, kind, counts, data);
                        break;
                    }
                case 25:
                    // Slot 1 takes kinds 1 and 2, and kind 2 is flagged secondary. recordCursor -
                    // 1 is the slot addObject has just filled.
                    if (addObject(offset, pageHotspots[activePage], 1, kind, counts, data)) {
                        objects[activePage][recordCursor - 1].secondary = kind == 2;
                    }
                    break;
                case 26:
                    {
                        start = offset;
                        list = pageCells[activePage];
                        slot = 6;
                        addObject(start, list, slot, kind, counts, data);
                        break;
                    }
                case 27:
                    {
                        start = offset;
                        list = actionTable2[activePage];
                        slot = 7;
                        addObject(start, list, slot, kind, counts, data);
                        break;
                    }
                case 28:
                    {
                        start = offset;
                        // Kind 8 has no list, so these objects are reachable only through the page
                        // array.
                        list = null;
                        slot = 8;
                        addObject(start, list, slot, kind, counts, data);
                        break;
                    }
                case 29:
                    {
                        start = offset;
                        list = pageTriggers[activePage];
                        slot = 9;
                        addObject(start, list, slot, kind, counts, data);
                        break;
                    }
                case 30:
                    {
                        start = offset;
                        list = recordsG[activePage];
                        slot = 5;
                        addObject(start, list, slot, kind, counts, data);
                        break;
                    }
                case 31:
                    {
                        start = offset;
                        list = recordsH[activePage];
                        slot = 10;
                        addObject(start, list, slot, kind, counts, data);
                        break;
                    }
                default:
                    break;
            }
            // A record is one length byte plus size 16-bit words, so size 3 spans 7 bytes.
            // countObjectTypes walks the same stride.
            position = offset + ((size << 1) + 1);
        }
    }

    /**
     * Stores the record in the page array and, when a list is given, at that list's next free
     * index. Records of another kind only advance the cursor, so page indexes keep matching record
     * order. Slot 1 also accepts kind 2.
     */
    private static boolean addObject(int offset, Sequence[] list, int slot, int kind, int[] counts, byte[] data) {
        if (slot != kind) {
            if (slot != 1) {
                recordCursor++;
                return false;
            }
            if (kind != 2) {
                recordCursor++;
                return false;
            }
        }
        objects[activePage][recordCursor] = new Sequence();
        if (list != null) {
            list[counts[slot]] = objects[activePage][recordCursor];
        }
        Sequence sequence = objects[activePage][recordCursor];
        sequence.load(data, offset);
        counts[slot]++;
        recordCursor++;
        // recordCount counts the objects that carry a sprite, and it later sizes the id table in
        // compactSpriteIds.
        if (sequence.hasSprite()) {
            recordCount++;
        }
        return true;
    }

    // Replaces each object's sprite id by its index in the page's list of distinct sprite ids.
    private static void compactSpriteIds() {
        // recordCount must be at least the number of sprite-bearing objects on the page, as
        // counted during loading. Ids 40, 12, 40 become 0, 1, 0, and groupIndexes then holds {40,
        // 12}.
        short[] ids = new short[recordCount];
        // From here on it counts the distinct ids found so far.
        recordCount = 0;
        for (int index = 0; index < objects[activePage].length; index++) {
            Sequence sequence;
            if (objects[activePage][index] != null && (sequence = objects[activePage][index]).hasSprite()) {
                int found;
                for (found = 0; found < recordCount && ids[found] != sequence.spriteId; found++) {}
                if (found < recordCount) {
                    sequence.spriteId = (short) found;
                } else {
                    ids[recordCount] = sequence.spriteId;
                    sequence.spriteId = (short) recordCount;
                    recordCount++;
                }
            }
        }
        groupIndexes[activePage] = new short[recordCount];
        System.arraycopy(ids, 0, groupIndexes[activePage], 0, recordCount);
    }

    /**
     * Walks the same record layout as loadObjects. Here offset is already one past the length
     * byte, which is why the stride has no +1.
     */
    private static void countObjectTypes(int[] counts, byte[] data) {
        int position = 0;
        while (true) {
            int offset = position;
            if (position >= data.length) {
                return;
            }
            byte size = (byte) readUnsignedByteAt(data, offset++);
            short typeId = (short) readUnsignedShortLittleEndian(data, offset);
            counts[opcodeTable[byteOffsets[typeId] + 2]]++;
            position = offset + (size << 1);
        }
    }

    /**
     * Only the buttons, the page arrays and the category 24 and 25 lists are dropped; the other
     * lists stay. Before the first location has loaded (a new game from the menu) there are none.
     */
    private static void clearObjects() {
        for (int page = 0; objects != null && page < 4; page++) {
            buttons[page] = null;
            objects[page] = null;
            pageProps[page] = null;
            pageHotspots[page] = null;
        }
    }

    /**
     * Builds one sprite array over all pages. Each page's sprites occupy a block starting at base,
     * and pageProps ids are shifted by that base so they index propSprites. Other objects keep
     * page-local ids.
     */
    private static void loadSprites() {
        int total = 0;
        for (int page = 0; page < 4; page++) {
            if (groupIndexes[page] != null) {
                total += groupIndexes[page].length;
            }
        }
        if (total < 1) {
            return;
        }
        propSprites = new Sprite[total];
        int base = 0;
        for (int page = 0; page < 4; page++) {
            int length;
            if (groupIndexes[page] != null && (length = groupIndexes[page].length) >= 1) {
                // The block of the first sprite id is used for the whole group.
                short firstId = groupIndexes[page][0];
                byte block = blockGroupIds[firstId];
                if (length >= 3) {
                    loadBlockTable(block);
                }
                for (int index = 0; index < length; index++) {
                    short spriteId = groupIndexes[page][index];
                    propSprites[index + base] = createSprite(spriteId, -1, true, false);
                    propSprites[index + base].palette = 0;
                }
                if (length >= 3) {
                    unloadBlockTable(block);
                }
                // Requires pageProps for every page that has sprites.
                int count = pageProps[page].length;
                for (int index = 0; index < count; index++) {
                    Sequence sequence;
                    short spriteId = (short) ((sequence = pageProps[page][index]).spriteId + base);
                    sequence.spriteId = spriteId;
                    sequence.sprite = propSprites[spriteId];
                }
                base += length;
                // With groupIndexes cleared, a second call finds no groups and returns before
                // touching propSprites.
                groupIndexes[page] = null;
            }
        }
    }

    private static void releaseSprites() {
        if (propSprites != null) {
            for (int index = 0; index < propSprites.length; index++) {
                // Every entry is assumed non-null, since loadSprites fills the whole array.
                propSprites[index].release();
            }
            propSprites = null;
        }
        unloadBlockGroup(6);
        unloadBlockGroup(5);
    }

    private static void loadScripts(int resourceId) {
        loadSequenceData(readChunk(resourceId));
        if (pageTriggers[activePage] != null) {
            triggerConditions = new int[pageTriggers[activePage].length][];
            for (int index = 0; index < pageTriggers[activePage].length; index++) {
                // The array returned by parsePageCommands must leave room for the two trailing entries
                // written below.
                triggerConditions[index] = parsePageCommands(indexOfPage(pageTriggers[activePage][index].getParam(7)));
                // The last two entries hold the script's index and its trigger field.
                int tail = triggerConditions[index].length - 2;
                triggerConditions[index][tail + 0] = index;
                triggerConditions[index][tail + 1] = pageTriggers[activePage][index].getParam(8);
            }
        }
    }

    private static void clearScripts() {
        triggerConditions = null;
    }

    private static void loadItemTables() {
        byte[] data = readChunk(41);
        DataInputStream stream;
        // The sections are read back to back from one stream, so their order must follow the
        // resource layout.
        progressTable = readShortMatrix(stream = new DataInputStream(new ByteArrayInputStream(data)), 3);
        defaultAttrs = readShortArray(stream, 12);
    }

    private static void loadItemRecords() {
        byte[] data = readChunk(42);
        DataInputStream stream;
        itemRecords = readShortArray(stream = new DataInputStream(new ByteArrayInputStream(data)), 6);
        anchorIndex = 0;
        counterAb = 0;
    }

    private static void loadIndexTable() {
        byte[] data = readChunk(44);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        try {
            // Read failures are swallowed, and indexTable then keeps its previous value.
            indexTable = readShortMatrix(stream, 1);
            return;
        } catch (Exception e1) {
            return;
        }
    }

    private static void loadAnimations() {
        byte[] data = readChunk(45);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        try {
            // A failed read leaves routeWaypoints unchanged, and pathLinks is still loaded.
            routeWaypoints = readShortCube(stream, 1);
        } catch (Exception e1) {}
        byte[] pathData = readChunk(46);
        DataInputStream pathStream = new DataInputStream(new ByteArrayInputStream(pathData));
        try {
            pathLinks = readShortMatrix(pathStream, 1);
            return;
        } catch (Exception e1) {
            return;
        }
    }

    private static void skipResource(int resourceId) {
        byte[] data = readChunk(resourceId);
        DataInputStream stream;
        // The values are parsed and dropped; nothing is kept.
        readShortArray(stream = new DataInputStream(new ByteArrayInputStream(data)), 4);
        readShortMatrix(stream, 1);
    }

    private static void loadItemData() {
        byte[] data = readChunk(39);
        DataInputStream stream;
        // The five sections are read in sequence from one stream, so reordering these reads shifts
        // every later section.
        itemData = readShortMatrix(stream = new DataInputStream(new ByteArrayInputStream(data)), 3);
        itemTable = readShortMatrix(stream, 8);
        templateRow = readShortArray(stream, 15);
        mapLinks = readShortMatrix(stream, 4);
        entryData = readShortArray(stream, 3);
    }

    private static void loadDialogLayouts() {
        byte[] data = readChunk(43);
        DataInputStream stream;
        dialogLayouts = readShortMatrix(stream = new DataInputStream(new ByteArrayInputStream(data)), 4);
        // Requires loadItemData first, because row 17 of mapLinks is replaced here. Each layout
        // entry is four shorts: a length of 12 gives 3 entries and a row of 12 shorts, each entry
        // being {4, layout field 2, 22, 0}.
        int count = dialogLayouts[0].length / 4;
        mapLinks[17] = new short[4 * count];
        for (int index = 0; index < count; index++) {
            mapLinks[17][index * 4 + 1] = dialogLayouts[0][index * 4 + 2];
            mapLinks[17][index * 4 + 2] = 22;
            mapLinks[17][index * 4 + 0] = 4;
        }
        anchorIndex = 0;
        counterAb = 0;
    }

    private static void finishCutscene() {
        // Clearing cinematic first makes the reset run once per cutscene.
        if (cinematic) {
            cinematic = false;
            skipRequested = false;
            resetCamera();
            hideLetterbox(1);
            cursorSlideSpeedX = 7;
            cursorSlideSpeedY = 7;
            canInteract = true;
            tableDirtyFlags[14] |= 1;
            tableDirtyFlags[13] |= 1;
        }
    }

    private static void showLetterbox(int speed, int height, int extra) {
        letterboxShown = true;
        // Speeds other than 1 are scaled by 1.5 with integer division, so 4 becomes 6 and 3
        // becomes 4.
        if (speed != 1) {
            speed = speed * 18 / 12;
        }
        setBarState(0, 1, speed, 0, 0, 128, height, -16777216, extra);
        // The bottom bar is fixed at y 124 with height 36 and width 128; the top bar's height
        // comes from the caller.
        setBarState(1, 1, speed, 0, 124, 128, 36, -16777216, extra);
        // pairC is reset to -1 every time the letterbox opens.
        for (int index = 0; index < pairC.length; index++) {
            pairC[index] = -1;
        }
        hasSavedView = true;
    }

    private static void hideLetterbox(int speed) {
        letterboxShown = false;
        if (speed != 1) {
            speed = speed * 18 / 12;
        }
        // Both bars animate to height 0 at the same positions showLetterbox uses.
        setBarState(0, 1, speed, 0, 0, 128, 0, -16777216, 0);
        setBarState(1, 1, speed, 0, 124, 128, 0, -16777216, 0);
        hasSavedView = false;
    }

    private static boolean setLevel(int index, int level) {
        // Entries are eight shorts apart. The result is true only when the level actually changed.
        int base = index * 8;
        if (levelTable[base + 0] != level) {
            levelTable[base + 0] = (short) level;
            return true;
        }
        return false;
    }

    private static boolean setRecordState(int offset, int state) {
        short previous = itemRecords[offset + 0];
        // Only the low byte is replaced. A state above 0xff would reach the high byte through the
        // OR.
        itemRecords[offset + 0] &= ~0xff;
        itemRecords[offset + 0] |= state;
        // The event is posted even when the state is unchanged.
        int event = packCondition(8, state, offset);
        runConditionRows(triggerConditions, event, -1);
        if (previous != itemRecords[offset + 0]) {
            return true;
        }
        return false;
    }

    public static void setObjectState(int index, int state, int id) {
        // The change event is posted only when the value differs.
        if (objects[activePage][index].getAttr(6) != state) {
            objects[activePage][index].setAttr(6, state);
            int event = packCondition(4, state, id);
            runConditionRows(triggerConditions, event, -1);
        }
    }

    private static void setObjectKind(int index, int kind) {
        objects[activePage][index].setParam(5, kind);
        objects[activePage][index].refresh();
    }

    private static void setObjectValue(int index, int value) {
        objects[activePage][index].setAttr(5, value);
    }

    private static void setEntryProgress(int entry, int progress) {
        // entry packs the group above bit 8 and the row in the low byte. 0x0107 gives group 1, row
        // 7 and slot 21.
        int group = entry >> 8;
        int local;
        int slot = (local = entry & 0xff) * 3 + 0;
        // Progress only rises; equal or lower values are ignored.
        if ((progressTable[group][slot] & 0xff) < progress) {
            progressTable[group][slot] &= ~0xff;
            progressTable[group][slot] |= progress;
            int event = packCondition(2, progress, entry);
            runConditionRows(triggerConditions, event, -1);
            int groupBase = group << 8;
            // A groupBase of 256 is group 1. Its rows above 5 get the next order number, one more
            // than the highest third column, on reaching 1 or 2. Only reaching 1 plays the sound.
            if (local > 5 && groupBase != 0) {
                if (progress == 1) {
                    if (groupBase == 256) {
                        short highest = 0;
                        for (int row = 0; row < progressTable[group].length / 3; row++) {
                            if (highest < progressTable[group][row * 3 + 2]) {
                                highest = progressTable[group][row * 3 + 2];
                            }
                        }
                        progressTable[group][local * 3 + 2] = (short) (highest + 1);
                        Sound.play(102);
                        if (!messagesMuted) {
                            openWindow(5633, progressTable[group][local * 3 + 1], 133, 11);
                        }
                    }
                    // Progress 1 stops here for every group.
                    return;
                }
                if (progress == 2 && groupBase == 256) {
                    short highest = 0;
                    for (int row = 0; row < progressTable[group].length / 3; row++) {
                        if (highest < progressTable[group][row * 3 + 2]) {
                            highest = progressTable[group][row * 3 + 2];
                        }
                    }
                    progressTable[group][local * 3 + 2] = (short) (highest + 1);
                    if (!messagesMuted) {
                        openWindow(5634, progressTable[group][local * 3 + 1], 133, 12);
                    }
                }
            }
        }
    }

    private static void updateObjectState(int index, int state, int id) {
        if (objects[activePage][index].getAttr(6) != state) {
            objects[activePage][index].setAttr(6, state);
            int event = packCondition(4, state, id);
            runConditionRows(triggerConditions, event, -1);
        }
    }

    // Finds the interactive object of the active kind under the cursor and makes it the action slot.
    private static void updateTarget() {
        if (pageHotspots[activePage] == null) {
            return;
        }
        // No targeting happens during a cutscene, while the low nibble of inputState is 1, during
        // cooldown, or in debug mode.
        if (!cinematic && (inputState & 0xf) != 1 && cooldown <= 0 && !debugFlag) {
            if (activeKind == 13 && !lockedD) {
                return;
            }
            int previousSlot = actionSlot;
            actionSlot = -1;
            int length = pageHotspots[activePage].length;
            int matches = 0;
            int levelBase = selectedSlot * 8;
            int restorePrevious = 0;
            if (!sceneLoaded) {
                // idleTime accumulates frame steps until it reaches 10000, or 20000 when
                // itemFlags[16] is set. After that, sceneLoaded stays true.
                idleTime += frameDelta;
            }
            if (idleTime >= (itemFlags[16] == 0 ? 10000 : 20000)) {
                sceneLoaded = true;
            }
            sceneReady = true;
            for (int index = 0; index < length; index++) {
                int current = index;
                boolean hit = false;
                short kind = pageHotspots[activePage][current].getParam(5);
                // An object needs bit 1 of value 6 and a matching kind; an active kind of 0 also
                // accepts kind 14.
                if ((pageHotspots[activePage][current].getAttr(6) & 2) != 0
                        && (activeKind != 0 ? pageHotspots[activePage][current].getParam(5) == activeKind
                        : pageHotspots[activePage][current].getParam(5) == activeKind
                        || pageHotspots[activePage][current].getParam(5) == 14)) {
                    int targetY = cursorPosY;
                    int baseX;
                    int targetX;
                    // Kinds 9 to 11 are tested against cursorPosX alone, ignoring the view offset.
                    if (pageHotspots[activePage][current].getParam(5) != 9 && pageHotspots[activePage][current].getParam(5) != 10
                            && pageHotspots[activePage][current].getParam(5) != 11) {
                        if (pageHotspots[activePage][current].getParam(5) == 13) {
                            targetX = anchorX - 0 - getViewLeft() + cursorPosX + (hudInsetX >> 1);
                            targetY = anchorY - 19 - getViewTop() + cursorPosY - (hudInsetY >> 1);
                        } else if (pageHotspots[activePage][current].getParam(5) == 3
                                || pageHotspots[activePage][current].getParam(5) == 1) {
                            targetX = cursorPosX - getViewLeft() + anchorX;
                            if (pageHotspots[activePage][current].getParam(5) == 3) {
                                targetX += hudInsetX >> 1;
                                targetY -= hudInsetY >> 1;
                            }
                        } else {
                            baseX = cursorPosX + ((getViewLeft() - anchorX) - getViewLeft());
                            targetX = baseX;
                        }
                    } else {
                        baseX = cursorPosX;
                        targetX = baseX;
                    }
                    // Kind-4 objects are not hit-tested. The one whose running count equals the
                    // level minus 1 is picked once, until countTriggered is cleared, and setting
                    // matches to 1000 stops further counting.
                    if (kind == 4) {
                        if (4 == activeKind && levelTable[levelBase + 0] > 1 && !countTriggered
                                && levelTable[levelBase + 0] - 1 > 0) {
                            matches++;
                            if (matches == levelTable[levelBase + 0] - 1) {
                                matches = 1000;
                                hit = true;
                                // restorePrevious puts the old slot back after the label is shown,
                                // so a kind-4 pick only announces itself.
                                restorePrevious = 1;
                                countTriggered = true;
                            }
                        }
                    } else {
                        boolean inside;
                        // When a shake offset is non-zero, a shake-sized rectangle is tested for
                        // overlap instead of a single point.
                        if (kind != 6 && kind != 7 && kind != 8) {
                            inside = hudInsetX == 0 && hudInsetY == 0
                                    ? isInside(targetX, targetY, pageHotspots[activePage][current].getAttr(2),
                                    pageHotspots[activePage][current].getAttr(3), pageHotspots[activePage][current].getParam(3),
                                    pageHotspots[activePage][current].getParam(4))
                                    : rectsOverlap(targetX - (hudInsetX >> 1), targetY, hudInsetX, hudInsetY,
                                    pageHotspots[activePage][current].getAttr(2), pageHotspots[activePage][current].getAttr(3),
                                    pageHotspots[activePage][current].getParam(3), pageHotspots[activePage][current].getParam(4));
                            hit = inside;
                        } else if (kind == activeKind || kind == 14 && activeKind == 0) {
                            inside = true;
                            hit = inside;
                        }
                    }
                    if (hit && (kind == activeKind || kind == 14 && activeKind == 0)) {
                        // The first hit in list order wins. When counterBz is 1, the object also
                        // needs a linked sequence in field 16 whose value 6 is 0.
                        if (counterBz != 1) {
                            actionSlot = current;
                            break;
                        }
                        if (pageHotspots[activePage][current].getParam(16) > -1
                                && Sequence.find(pageHotspots[activePage][current].getParam(16)).getAttr(6) == 0) {
                            actionSlot = current;
                            break;
                        }
                    }
                }
            }
            // These kinds last for a single scan; the active kind then drops back to 0.
            if (4 == activeKind || 6 == activeKind || 7 == activeKind || 8 == activeKind) {
                activeKind = 0;
            }
            if (actionSlot != -1) {
                // The hint and label are shown only when the target changes, and losing the target
                // clears the status text.
                if (previousSlot != actionSlot) {
                    statusText = null;
                    if (activeKind == 3 && !lockedB && !lockedC && inputLocked) {
                        showHint(3);
                    }
                    if (activeKind != 3 || !lockedB && !inputLocked) {
                        showLabel(pageHotspots[activePage][actionSlot].getParam(7));
                    }
                    if (restorePrevious != 0) {
                        actionSlot = previousSlot;
                        return;
                    }
                }
            } else {
                statusText = null;
            }
            return;
        }
    }

    /**
     * itemRecords holds six shorts per record, and the result is entry 4 of the record named in
     * field 6, so record 3 reads index 22. Without field 8, or with no action slot, the result is
     * -1.
     */
    private static int getPrimaryTargetValue() {
        short value = -1;
        if (actionSlot != -1) {
            int target = actionSlot;
            if (pageHotspots[activePage][target].getParam(8) != -1) {
                short record;
                int offset = (record = pageHotspots[activePage][target].getParam(6)) * 6;
                value = itemRecords[offset + 4];
            }
        }
        return value;
    }

    /**
     * Reads entry 4 of the record in field 11. Both field 12 and field 11 must differ from -1.
     */
    private static int getSecondaryTargetValue() {
        short value = -1;
        if (actionSlot != -1) {
            int target = actionSlot;
            short record;
            if (pageHotspots[activePage][target].getParam(12) != -1
                    && (record = pageHotspots[activePage][target].getParam(11)) != -1) {
                value = itemRecords[record * 6 + 4];
            }
        }
        return value;
    }

    private static int getTertiaryTargetValue() {
        short value = -1;
        if (actionSlot != -1) {
            int target = actionSlot;
            if (pageHotspots[activePage][target].getParam(15) != -1) {
                short record;
                int offset = (record = pageHotspots[activePage][target].getParam(14)) * 6;
                value = itemRecords[offset + 4];
            }
        }
        return value;
    }

    private static int setAttrRecord(int index, int value) {
        // Attribute records are twelve shorts apart. The sound plays when bit 2 (value 4) is set,
        // the event is posted even without a change, and the old value is returned.
        int base = index * 12;
        short previous = defaultAttrs[base + 0];
        defaultAttrs[base + 0] = (short) value;
        if ((0xff & value & 4) == 4) {
            Sound.play(102);
        }
        int event = packCondition(1, value, index);
        runConditionRows(triggerConditions, event, -1);
        return previous;
    }

	public static void requestPage(int pageId) {
		if (pageId != -1) {
			// When pages are active, the first request for an inactive page is only remembered. A
			// second request for the same page starts it and clears the pending page. Any other
			// request starts its own page and leaves the pending page as it is.
			if (hasActivePages() && pendingPage == -1) {
				if (!isPageActive(indexOfPage(pageId))) {
					pendingPage=indexOfPage(pageId);
					return;
				}
			} else {
				if(pendingPage!=-1 && pendingPage == indexOfPage(pageId)) {
					startSequence(pendingPage);
					pendingPage =-1;
					return;
				}
				startSequence(indexOfPage(pageId));
			}
		}
	}

	private static void selectItem(int itemIndex) {
		if (itemData == null || itemIndex == -1) {
			return;
		} else {
			rowMap[currentSlot] = itemIndex;
			activateSlot(currentSlot);
			clearSlotTables();
		}
	}

	private static void activateSlot(int index) {
		if(rowMap[index] == -1) {
			return;
		} else {
			// Dirty bit 1 makes the next drawTable redraw the whole table.
			tableDirtyFlags[rowMap[index]] |= 1;
			if (belowPaintDepth == 0) {
				setSelection(itemData[rowMap[index]][0], itemData[rowMap[index]][1]);
			}
			if (activeSlot > -1 || rightSoftKeyEntry != 0 || leftSoftKeyEntry != 0) {
				setScrollIndex(0, itemData[rowMap[index]][2]);
			}
		}
	}

	private static void markCellOfType(int idx1, int value) {
		int data1Len = itemTable[idx1].length;
		int flag = 0;
		// Only the first cell whose type equals value is marked.
		for (int k = 0; k < data1Len; k += 8) {
			if (itemTable[idx1][k + 0] == value) {
				changedMask[idx1] |= (1 << flag);
				return;
			}
			flag++;
		}
	}

	private static void setCellValue(int idx1, int slot, int value) {
		int index = slot * 8 + 1;
		if (itemTable[idx1][index] != value) {
			itemTable[idx1][index] = (short) value;
			updateCellFlags(idx1, slot, 8192, 0);
		}
	}

	private static void updateCellFlags(int idx1, int slot, int flagToSet, int flagToClear) {
		int index = slot * 8 + 2;
		changedMask[idx1] |= (1 << slot);
		// The clear runs before the set, so a bit given in both ends up set.
		itemTable[idx1][index] &= (short) (~flagToClear);
		itemTable[idx1][index] |= (short) flagToSet;
	}

	private static int getCellFlags(int idx1, int slot) {
		int index = slot * 8 + 2;
		return (int) itemTable[idx1][index];
	}

	private static boolean hasCellFlag(int idx1, int slot, int flag) {
		int index = slot * 8 + 2;
		if((itemTable[idx1][index] & flag) != 0) {
			return true;
		}
		return false;
	}

	private static void setCellRect(int idx1, int slot, int x, int y, int width, int height) {
		int index = slot * 8;
		changedMask[idx1] |= (1 << slot);
		itemTable[idx1][index + 3] = (short) x;
		itemTable[idx1][index + 4] = (short) y;
		itemTable[idx1][index + 5] = (short) width;
		itemTable[idx1][index + 6] = (short) height;
	}

	private static void loadCellRect(int idx1, int slot) {
		int index = slot * 8;
		clipRect[0] = itemTable[idx1][index + 3];
		clipRect[1] = itemTable[idx1][index + 4];
		clipRect[2] = itemTable[idx1][index + 5];
		clipRect[3] = itemTable[idx1][index + 6];
	}

	/**
	 * Unlike the other setters, this does not mark the slot as changed.
	 */
	private static void clearCellFlag(int idx1, int slot, int flag) {
		int index = slot * 8 + 2;
		itemTable[idx1][index] &= ~((short) flag);
	}

	private static void clearHiddenFlag(int idx1, int slot) {
		int index = slot * 8 + 2;
		if ((itemTable[idx1][index] & 0x1000) == 0x1000) {
			changedMask[idx1] |= (1 << slot);
			itemTable[idx1][index] &= ~0x1000;
		}
	}

	private static void setHiddenFlag(int idx1, int slot) {
		int index = slot * 8 + 2;
		if ((itemTable[idx1][index] & 0x1000) != 0x1000) {
			changedMask[idx1] |= (1 << slot);
			itemTable[idx1][index] |= 0x1000;
		}
	}

	private static void drawTable(int idx1, int x, int y) {
		boolean hasClip = false;
		// drawOriginX and drawOriginY act as the origin added to every cell position in
		// drawTableCell.
		drawOriginX = x;
		drawOriginY = y;
		boolean buffered = bufferedDraw;
		// Dirty bit 1 or buffered drawing redraws every cell on the full 128x160 area. Bit 4
		// redraws every cell inside clipRect. Otherwise only changed cells are drawn, with no clip
		// set here. Dirty flags are then reset.
		if (!buffered && (tableDirtyFlags[idx1] & 1) != 1) {
			if ((tableDirtyFlags[idx1] & 4) == 4) {
				overlayGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
				hasClip = true;
				changedMask[idx1] |= 0xffffffff;
			}
		} else {
			overlayGraphics.setClip(0, 0, 128, 160);
			changedMask[idx1] |= 0xffffffff;
			softKeysDirty = true;
		}
		drawChangedCells(idx1, hasClip);
		tableDirtyFlags[idx1] = 0;
	}

	private static Sprite resolveSprite(int type, int arg) {
		if (type == 16) {
			return actors[5];
		}
		if (type == 17) {
			return activeActors[1];
		}
		if (type == 31) {
			// Only the low 7 bits index actors, so arg can select entries 0..127.
			return actors[arg & 0x7F];
		}
		if (type == 32) {
			return actors[arg & 0x7F];
		}
		if (type == 33) {
			return actors[arg & 0x7F];
		}
		if (type == 20) {
			return actors[3];
		}
		if (type == 21) {
			return null;
		}
		if (type == 22) {
			return actors[5];
		}
		if (type == 23) {
			return activeActors[4];
		}
		if (type == 28) {
			if (arg != -1) {
				if (!isLoadedId(indexTable[arg][2])) {
					int id = indexTable[arg][2];
					// free the oldest of the three cached layers before loading a new one
					loadedIds[nextLayerSlot] = -235;
					// The old layer is released and collected before the new one is created. The
					// memory is then reclaimed before the next allocation.
					if (layers[nextLayerSlot] != null) {
						layers[nextLayerSlot].release();
					}
					layers[nextLayerSlot] = null;
					System.gc();
					loadedIds[nextLayerSlot] = id;
					layers[nextLayerSlot] = createSprite(loadedIds[nextLayerSlot], -1, true, false);
					currentGroup = layers[nextLayerSlot];
					// Same as (nextLayerSlot+1)%3, so the three layer entries are reused in turn: 0,
					// 1, 2, 0.
					nextLayerSlot = (byte) ((nextLayerSlot + 4) % 3);
				} else {
					currentGroup = findLayer(indexTable[arg][2]);
				}
			}
			// With arg -1 the last resolved group is returned unchanged.
			return currentGroup;
		}
		if (type == 29) {
			return actors[2];
		}
		if (type == 24) {
			return activeActors[5];
		}
		if (type == 25) {
			return activeActors[6];
		}
		if (type == 19) {
			return actors[0];
		}
		if (type == 18) {
			return actors[1];
		}
		if (type == 26) {
			return activeActors[7];
		}
		return null;
	}

	private static int indexOfSlot(int item) {
		if (columnPositions == null) {
			return -1;
		}
		for (int i = 0; i < columnPositions.length; i++) {
			if (columnPositions[i] == item) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Drops all frame progress, so every type 32 cell restarts its animation from frame 0.
	 */
	private static void clearSlotTables() {
		columnPositions = null;
		frameIndices = null;
		frameTimes = null;
	}

	/**
	 * Grows the three parallel tables by one row. The row holds one frame index and one timestamp
	 * per animation of actors[item & 0x7F], which must be non-null.
	 */
	private static int addSlot(int item) {
		if (columnPositions != null) {
			int[] tempPos = new int[columnPositions.length + 1];
			int[][] tempIdx = new int[columnPositions.length + 1][];
			long[][] tempTimes = new long[columnPositions.length + 1][];
			for (int i = 0; i < columnPositions.length; i++) {
				tempPos[i] = columnPositions[i];
				tempIdx[i] = frameIndices[i];
				tempTimes[i] = frameTimes[i];
			}
			tempPos[tempPos.length - 1] = item;
			Sprite tempSp = resolveSprite(32, item);
			int numPages = tempSp.getAnimationCount();
			tempIdx[tempIdx.length - 1] = new int[numPages];
			tempTimes[tempTimes.length - 1] = new long[numPages];
			columnPositions = tempPos;
			frameIndices = tempIdx;
			frameTimes = tempTimes;
			return tempPos.length;
		} else {
			columnPositions = new int[1];
			columnPositions[0] = item;
			frameIndices = new int[1][];
			frameTimes = new long[1][];
			Sprite sp = resolveSprite(32, item);
			int numPages = sp.getAnimationCount();
			frameIndices[0] = new int[numPages];
			frameTimes[0] = new long[numPages];
			return 0;
		}
	}

	/**
	 * Each cell is 8 shorts: type, argument, flags, x, y, width, height, linked slot (-1 for
	 * none). Since changedMask holds one bit per slot, a table holds at most 32 cells.
	 */
	private static void drawTableCell(int idx1, int slot, boolean hasClip) {
		int index = slot * 8;
		short objType	= itemTable[idx1][index + 0];
		short arg1		= itemTable[idx1][index + 1];
		short dispX		= itemTable[idx1][index + 3];
		short dispY		= itemTable[idx1][index + 4];
		short dispW		= itemTable[idx1][index + 5];
		short dispH		= itemTable[idx1][index + 6];
		short flags		= itemTable[idx1][index + 2];
		short changes	= itemTable[idx1][index + 7];

		dispX += drawOriginX;
		dispY += drawOriginY;

		// Cells flagged 0x2000 (value just changed), 0x4000 or 0x8000 ignore the incoming clip and
		// use their own rectangle. The others get their rectangle plus a 2-pixel margin, cut to
		// the clip: a cell at x=10, width 20, inside clip 0..128 gets clip x 8..32.
		if (hasClip && (flags & 0x2000) != 0x2000 && (flags & 0x4000) != 0x4000 && (flags & 0x8000) != 0x8000) {
			int cx = overlayGraphics.getClipX();
			int cy = overlayGraphics.getClipY();
			int cw = overlayGraphics.getClipWidth();
			int ch = overlayGraphics.getClipHeight();
			int drawClipX = clamp(dispX - 2, cx, cx + cw);
			int drawClipY = clamp(dispY - 2, cy, cy + ch);
			int drawClipW = clamp(dispX + dispW + 2, cx, cx + cw) - drawClipX;
			int drawClipH = clamp(dispY + dispH + 2, cy, cy + ch) - drawClipY;
			if (drawClipW > 0 && drawClipH > 0) {
				overlayGraphics.setClip(drawClipX, drawClipY, drawClipW, drawClipH);
			} else {
				// Nothing of the cell falls inside the clip, so the cell is not drawn and its
				// changed bit stays set until a later pass.
				return;
			}
		} else {
			overlayGraphics.setClip(dispX, dispY, dispW, dispH);
		}

		if (isEntryHidden(idx1, slot, changes, flags)) {
			return;
		}

		switch (objType) {
		case 0:
			drawTextById(arg1, dispX, dispY, dispW, dispH, flags);
			break;
		case 1:
			if (arg1 >= 0) {
				if (drawTypedText(getBlock(arg1), dispX, dispY, dispW, dispH, flags, 0)) {
					// Only the local copy of the flags changes, so the effect is limited to
					// keeping this cell's changed bit set at the end of this call.
					flags |= 0x8000;
				} else {
					flags &= ~0x8000;
				}
			}
			break;
		case 2:
			formatNumber(arg1, decodeBuffer, 2, '\0');
			drawTextBox(decodeBuffer, dispX, dispY, dispW, dispH, flags, 0);
			break;
		case 3:
			formatNumber(arg1, decodeBuffer, 1, ' ');
			drawTextBox(decodeBuffer, dispX, dispY, dispW, dispH, flags, 0);
			break;
		case 4:
			drawMenuVertical(dispX, dispY, dispW, dispH, flags);
			break;
		case 5:
			drawSimpleBubble(dispX, dispY, dispW, dispH, -1, -1, 255, false, true, -16777216, -2236963);
			break;
		case 6:
			drawOptionPair(dispX, dispY, dispH,
				(!(menuSelection[activeRow] == 0 && menuLastVisible[activeRow] + 1 == rowEnds[activeRow]) && rowStarts[activeRow]> 0),
				(!(menuSelection[activeRow] == 0 && menuLastVisible[activeRow] + 1 == rowEnds[activeRow]) && menuLastVisible[activeRow] + 1 < rowEnds[activeRow]),
				focusA, focusB);
			break;
		case 7:
			if (!busy && popupTick < 0) {
				boolean canScrollLeft	= true;
				boolean canScrollRight	= true;
				if (rowEnds[activeRow] == 1) {
					canScrollLeft		= false;
					canScrollRight		= false;
				}
				if (sceneId == 3 || highContrast) {
					if (rowEnds[activeRow] < 3) {
						// Height shrinks by 16 pixels for each row below the minimum of 3 (4 in
						// the other layout). With 2 rows and minimum 3, the height is dispH-16.
						drawOptionPair(dispX, dispY, dispH - (3 - rowEnds[activeRow])*16, canScrollLeft, canScrollRight, flashX, flashY);
					} else {
						drawOptionPair(dispX, dispY, dispH, canScrollLeft, canScrollRight, flashX, flashY);
					}
				} else {
					if (rowEnds[activeRow] < 4) {
						drawOptionPair(dispX, dispY, dispH - (4 - rowEnds[activeRow])*16, canScrollLeft, canScrollRight, flashX, flashY);
					} else {
						drawOptionPair(dispX, dispY, dispH, canScrollLeft, canScrollRight, flashX, flashY);
					}
				}
			}
			break;
		case 8:
			if (arg1 != -1) {
				byte[] mirror = getBlock(arg1);
				// Leaves an 11-pixel column at the right for the scroll arrows. hiddenRowCount keeps
				// the number of rows not shown.
				byte rowCount = (byte)fontSprites[flags & 0x0003].wrapText(mirror, dispW-11);
				byte lastValue = (byte)drawTextBox(mirror, dispX, dispY + 4, dispW - 11, dispH, flags, textBoxStartLine);
				hiddenRowCount = (byte)(rowCount - lastValue);
				boolean up   = (textBoxStartLine > 0);
				boolean down = (textBoxStartLine + lastValue < rowCount);
				drawOptionPair(dispX + dispW - 11, dispY + 4, dispH, up, down, leftButton, rightButton);
			}
			break;
		case 9:
			drawFramed(dispX, dispY, dispW, dispH, arg1, flags);
			break;
		case 10:
			fillGradient(dispX, dispY, dispW, dispH, arg1, flags, false, false);
			break;
		case 11:
			fillGradient(dispX, dispY, dispW, dispH, arg1, flags, true, false);
			break;
		case 12:
			fillGradient(dispX, dispY, dispW, dispH, arg1, flags, false, true);
			break;
		case 13:
			fillGradient(dispX, dispY, dispW, dispH, arg1, flags, true, true);
			break;
		case 23:
			// Type 23 also sets pendingFlush and is then drawn like the other aligned sprite
			// types.
			pendingFlush = true;
			// fall through
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 24:
		case 25:
		case 26:
			drawSpriteFrame(resolveSprite(objType, -1), arg1, dispX, dispY, dispW, dispH, flags);
			break;
		case 27:
			overlayGraphics.setClip(20, 294, 201, 15);
			overlayGraphics.setColor(expandColor(0xF72));
			// commandCount must be greater than 1. With cmdIndex 3 of 7 the bar is 100 of 200
			// pixels. The bar uses fixed screen coordinates, not the cell's position.
			overlayGraphics.fillRect(20, 294, 200 * cmdIndex / (commandCount - 1), 14);
			overlayGraphics.setColor(0xFFFFFF);
			overlayGraphics.drawRect(20, 294, 200, 14);
			break;
		case 28: {
			Sprite sprite = resolveSprite(objType, arg1);
			// The sprite is added only once. portraitSpriteSlot holds its id until something resets it
			// to -1. The area ends at the cell's x and y and uses the size last loaded into
			// clipRect.
			if (sprite != null && portraitSpriteSlot == -1) {
				int animId = (portraitAnimation <= -1) ? 0 : portraitAnimation;
				project(sprite, animId, 0);
				int clipX = dispX - clipRect[2];
				int clipY = dispY - clipRect[3];
				int clipW = clipRect[2];
				int clipH = clipRect[3];
				overlayGraphics.setClip(clipX, clipY, clipW, clipH);
				portraitSpriteSlot = addSprite(sprite, 0, clipX, clipY, animId, 0, 2, false, false, -1, -1, 0, 0);
			}
			break;
		}
		case 29: {
			// The flags value serves as both the ignored argument and the animation id.
			Sprite sprite = resolveSprite(objType, flags);
			if (sprite != null && cellAnimationSprite == -1) {
				project(sprite, flags, 0);
				overlayGraphics.setClip(dispX, dispY, clipRect[2], clipRect[3]);
				cellAnimationSprite = addSprite(sprite, 0, dispX, dispY, flags, 0, 2, false, false, -1, -1, 0, 0);
			}
			break;
		}
		case 30:
			drawMenuHorizontal(dispX, dispY, dispW, dispH, flags);
			break;
		case 31: {
			Sprite sprite = resolveSprite(objType, arg1);
			if (sprite != null) {
				drawSpriteFrame(sprite, flags, dispX, dispY, dispW, dispH, 0);
			}
			break;
		}
		case 32: {
			Sprite sprite = resolveSprite(objType, arg1);
			if (sprite != null && indexOfSlot(arg1) < 0) {
				addSlot(arg1);
			}
			int lowByte = (flags & 0x00FF);
			int highByte = (flags & 0xFF00) >> 8;
			int graphX = 0;
			// A high byte of 0 draws nothing. 1 always draws frame 0 because graphX stays 0.
			if (sprite != null && highByte != 0) {
				if (highByte == 1) {
					overlayGraphics.setClip(dispX, dispY, dispW, dispH);
				} else if (highByte == 3) { // looping animation
					long now = System.currentTimeMillis();
					int totalFrames = sprite.getAnimFrameCount(lowByte);
					// Frame delays are in 80 ms units: a delay of 2 holds a frame for 160 ms.
					int msPerFrame = 80 * sprite.getAnimFrameTime(lowByte, frameIndices[indexOfSlot(arg1)][lowByte]);
					if (now - frameTimes[indexOfSlot(arg1)][lowByte] >= msPerFrame) {
						frameIndices[indexOfSlot(arg1)][lowByte] = frameIndices[indexOfSlot(arg1)][lowByte] + 1 >= totalFrames ? 0 : frameIndices[indexOfSlot(arg1)][lowByte] + 1;
						frameTimes[indexOfSlot(arg1)][lowByte] = now;
					}
					graphX = frameIndices[indexOfSlot(arg1)][lowByte];
				} else if (highByte == 2) { // forward then backward
					long now = System.currentTimeMillis();
					int totalFrames = sprite.getAnimFrameCount(lowByte);
					int msPerFrame = 80 * sprite.getAnimFrameTime(lowByte, frameIndices[indexOfSlot(arg1)][lowByte]);
					if (now - frameTimes[indexOfSlot(arg1)][lowByte] >= msPerFrame) {
						frameIndices[indexOfSlot(arg1)][lowByte] = frameIndices[indexOfSlot(arg1)][lowByte] + 1 >= totalFrames * 2 ? 0 : frameIndices[indexOfSlot(arg1)][lowByte] + 1;
						frameTimes[indexOfSlot(arg1)][lowByte] = now;
					}
					if (frameIndices[indexOfSlot(arg1)][lowByte] >= totalFrames) {
						graphX = totalFrames - (frameIndices[indexOfSlot(arg1)][lowByte] - totalFrames) - 1;
					} else {
						graphX = frameIndices[indexOfSlot(arg1)][lowByte];
					}
				} else if (highByte == 4) { // play once, then switch the cell's mode off
					long now = System.currentTimeMillis();
					int totalFrames = sprite.getAnimFrameCount(lowByte);
					int msPerFrame = 80 * sprite.getAnimFrameTime(lowByte, frameIndices[indexOfSlot(arg1)][lowByte]);
					if (now - frameTimes[indexOfSlot(arg1)][lowByte] >= msPerFrame) {
						// On the last frame the high byte goes from 4 to 1, so later passes show
						// frame 0 still. The timestamp is not refreshed here.
						if (frameIndices[indexOfSlot(arg1)][lowByte] + 1 >= totalFrames) {
							updateCellFlags(idx1, slot, 256, 65280);
							frameIndices[indexOfSlot(arg1)][lowByte] = 0;
						} else {
							frameIndices[indexOfSlot(arg1)][lowByte] = frameIndices[indexOfSlot(arg1)][lowByte] + 1 >= totalFrames ? 0 : frameIndices[indexOfSlot(arg1)][lowByte] + 1;
							frameTimes[indexOfSlot(arg1)][lowByte] = now;
						}
					}
					graphX = frameIndices[indexOfSlot(arg1)][lowByte];
				}
				project(sprite, lowByte, graphX);
				overlayGraphics.setClip(dispX, dispY, dispW, dispH);
				sprite.paintAnimFrame(overlayGraphics, lowByte, graphX, dispX, dispY, 0, 0, 0);
			}
			break;
		}
		case 33: {
			if (pathBuffer == null) {
				break;
			}
			Sprite sprite = resolveSprite(objType, arg1);
			if (sprite == null) {
				break;
			}
			// While the current command byte, or the previous one after the first, is 40, only
			// frame 0 of the first animation is drawn.
			if ((cmdIndex > 0 && commandIds[cmdIndex - 1] == 40) || (cmdIndex == 0 && commandIds[cmdIndex] == 40)) {
				project(sprite, pathBuffer[0], 0);
				overlayGraphics.setClip(dispX, dispY, dispW, dispH);
				sprite.paintAnimFrame(overlayGraphics, pathBuffer[0], 0, dispX, dispY, 0, 0, 0);
				break;
			}
			int total = 0;
			for (int i = 0; i < pathBuffer.length; i++) {
				total += sprite.getAnimFrameCount(pathBuffer[i]);
			}
			// show the animations in sequence, spread over the command progress
			int prevFull = 0;
			for (int i = 0; i < pathBuffer.length; i++) {
				int fullLength = sprite.getAnimFrameCount(pathBuffer[i]);
				// Worked example with animations of 4 and 6 frames (total 10), commandCount 5 and
				// cmdIndex 2: graphY is 6. The first animation shows its last frame, 3. The
				// second shows frame 6-4=2. The loop stops at the first animation not yet reached.
				int graphY = (((cmdIndex + 1) * total) / commandCount);
				if (graphY < prevFull) {
					break;
				}
				prevFull += fullLength;
				if (i > 0) {
					for (int j = 1; j <= i; j++) {
						graphY -= sprite.getAnimFrameCount(pathBuffer[j - 1]);
					}
				}
				int minus = graphY >= fullLength ? fullLength - 1 : graphY;
				project(sprite, pathBuffer[i], minus);
				overlayGraphics.setClip(dispX, dispY, dispW, dispH);
				sprite.paintAnimFrame(overlayGraphics, pathBuffer[i], minus, dispX, dispY, 0, 0, 0);
			}
			break;
		}
		default:
			break;
		}

		// Clears the changed bit and the 0x2000 flag, but 0x4000 or 0x8000 keep the bit set, so
		// those cells are redrawn on every pass.
		changedMask[idx1] &= ~(1 << slot);
		clearCellFlag(idx1, slot, 8192);
		if ((flags & 0x4000) == 0x4000 || (flags & 0x8000) == 0x8000) {
			changedMask[idx1] |= (1 << slot);
		}
	}

	private static void drawChangedCells(int idx1, boolean hasClip) {
		int data1Len = itemTable[idx1].length;
		int cx = 0, cy = 0, cw = 0, ch = 0;
		if (hasClip) {
			cx = overlayGraphics.getClipX();
			cy = overlayGraphics.getClipY();
			cw = overlayGraphics.getClipWidth();
			ch = overlayGraphics.getClipHeight();
		}
		int flag = 0;
		// A cell is redrawn when its own bit in changedMask is set or when the slot named in its
		// word 7 has its bit set. Bits are cleared as cells are drawn, so a link only takes effect
		// to a slot later in the table or to one that kept its bit.
		for (int k = 0; k < data1Len; k += 8) {
			if ((changedMask[idx1] & (1 << flag)) == (1 << flag) ||
			    (itemTable[idx1][k + 7] != -1 && ((changedMask[idx1] &
				  (1 << itemTable[idx1][k + 7])) == (1 << itemTable[idx1][k + 7])))) {
				if (hasClip) {
					overlayGraphics.setClip(cx, cy, cw, ch);
				}
				drawTableCell(idx1, flag, hasClip);
			}
			flag++;
		}
	}

    /**
     * drawTableCell runs whenever state is not negative, even if the entry then hides. Bit
     * 0x1000 always hides and clears the entry's bit in changedMask. Bit 0x4000 hides on frame
     * remainders 7 to 11, except in menu 14 while suppressBlink is set.
     */
    private static boolean isEntryHidden(int menu, int bit, int state, int style) {
        if (state >= 0) {
            drawTableCell(menu, state, true);
        }
        if ((style & 0x1000) != 0) {
            changedMask[menu] &= ~(1 << bit);
            return true;
        }
        if ((style & 0x4000) != 0) {
            if (menu == 14 && suppressBlink) {
                return false;
            }
            // blinking: hidden during half of every 12 frames
            if (frameCounter % 12 > 6) {
                return true;
            }
        }
        return false;
    }

    private static int drawTextById(int textId, int x, int y, int width, int height, int style) {
        if (textId < 0) {
            return 0;
        }
        return drawTextBox(getBlock((short) textId), x, y, width, height, style, 0);
    }

    /**
     * Draws text in a box and returns the lines drawn, or 0 for null text. The low two style bits
     * pick the font. 0x300 sets horizontal placement: 0 left, 0x100 right, 0x300 marquee,
     * otherwise centred. 0xc00 sets vertical placement: 0 top, 0x400 bottom, otherwise centred.
     * 0x3c goes to setFontStyle and 0x40 turns on wrapping.
     */
    private static int drawTextBox(byte[] text, int x, int y, int width, int height, int style, int startLine) {
        if (text == null) {
            return 0;
        }
        int clipX = overlayGraphics.getClipX();
        int clipY = overlayGraphics.getClipY();
        int clipWidth = overlayGraphics.getClipWidth();
        int clipHeight = overlayGraphics.getClipHeight();
        // The clip is widened by 2 px on every side and restored on each return path.
        overlayGraphics.setClip(x - 2, y - 2, width + 4, height + 4);
        int textWidth = 0;
        int font = style & 3;
        boolean repeat = false;
        int hAnchor;
        // 4, 8 and 1 are the Graphics LEFT, RIGHT and HCENTER values, and 0x10, 0x20 and 2 below
        // are TOP, BOTTOM and VCENTER. x and y are moved to the matching edge or centre of the
        // box.
        switch (style & 0x300) {
            case 0:
                hAnchor = 4;
                break;
            case 256:
                hAnchor = 8;
                x += width;
                break;
            case 768:
                {
                    // scrolling marquee text
                    hAnchor = 4;
                    textWidth = fontSprites[font].measureWidth(text, -1, -1, false, false);
                    // The text moves left one pixel every 10 ticks of scrollTimer and wraps after
                    // its width plus a 20 px gap. Example: textWidth 80 and scrollTimer 950 give
                    // scroll 95 of a 100 cycle. With width 40 > 5, a second copy is drawn 100 px
                    // to the right.
                    int scroll = scrollTimer / 10 % (textWidth + 20);
                    x -= scroll;
                    repeat = width > textWidth - scroll + 20;
                    break;
                }
            default:
                hAnchor = 1;
                x += width >> 1;
                break;
        }
        int anchor;
        switch (style & 0xc00) {
            case 0:
                anchor = hAnchor | 0x10;
                break;
            case 1024:
                anchor = hAnchor | 0x20;
                y += height;
                break;
            default:
                anchor = hAnchor | 2;
                y += height >> 1;
                break;
        }
        int lines = 1;
        setFontStyle(fontSprites[font], style & 0x3c);
        // Lines before startLine are skipped. When none remain, the clip is restored and 0 is
        // returned.
        if (startLine > 1) {
            fontSprites[font].wrapText(text, width);
            if ((text = Sprite.skipLines(text, startLine)).length == 0) {
                overlayGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                return 0;
            }
            startLine = 0;
        }
        setPendingRange(0, text.length);
        if ((style & 0x40) == 64) {
            lines = (byte) fontSprites[font].wrapText(text, width);
        }
        // Lines are dropped until the block fits the height, with spacing counted only between
        // lines. Example: line height 10, spacing 2, height 30: three lines need 34, two need 22.
        // If one line does not fit, lines reaches 0, which callers treat as no room.
        while (lines * ((fontSprites[font].lineHeights[0] & 0xff) + fontSprites[font].lineSpacing) - fontSprites[font].lineSpacing > height) {
            lines--;
        }
        // textStart is saved before drawing and put back after it.
        int savedStart = textStart;
        drawWrappedText(fontSprites[font], overlayGraphics, text, x, y, anchor, startLine, lines, lines);
        if (repeat) {
            // The range is set again so the second marquee copy also covers the whole text.
            setPendingRange(0, text.length);
            drawWrappedText(fontSprites[font], overlayGraphics, text, x + textWidth + 20, y, anchor, startLine, lines, lines);
        }
        textStart = savedStart;
        overlayGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return lines;
    }

    /**
     * Same setup as drawTextBox, but it draws nothing and does not trim to the height. It gives
     * the lines the text needs, which menus compare with the lines drawn to spot an item cut
     * short.
     */
    private static int countTextLines(byte[] text, int x, int y, int width, int height, int style) {
        if (text == null) {
            return 0;
        }
        int clipX = overlayGraphics.getClipX();
        int clipY = overlayGraphics.getClipY();
        int clipWidth = overlayGraphics.getClipWidth();
        int clipHeight = overlayGraphics.getClipHeight();
        overlayGraphics.setClip(x - 2, y - 2, width + 4, height + 4);
        int font = style & 3;
        switch (style & 0x300) {
            case 768:
                {
                    fontSprites[font].measureWidth(text, -1, -1, false, false);
                    break;
                }
            default:
                break;
        }
        byte lines = 1;
        setFontStyle(fontSprites[font], style & 0x3c);
        setPendingRange(0, text.length);
        if ((style & 0x40) == 64) {
            lines = (byte) fontSprites[font].wrapText(text, width);
        }
        overlayGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return lines;
    }

    /**
     * Like drawTextBox without the marquee case, so 0x300 is centred here. While typingIndex is
     * not -1, only the typed part is in range and true is returned.
     */
    private static boolean drawTypedText(byte[] text, int x, int y, int width, int height, int style, int startLine) {
        if (text == null) {
            return false;
        }
        int clipX = overlayGraphics.getClipX();
        int clipY = overlayGraphics.getClipY();
        int clipWidth = overlayGraphics.getClipWidth();
        int clipHeight = overlayGraphics.getClipHeight();
        overlayGraphics.setClip(x - 2, y - 2, width + 4, height + 4);
        int font = style & 3;
        boolean typing = false;
        int hAnchor;
        switch (style & 0x300) {
            case 0:
                hAnchor = 4;
                break;
            case 256:
                hAnchor = 8;
                x += width;
                break;
            default:
                hAnchor = 1;
                x += width >> 1;
                break;
        }
        int anchor;
        switch (style & 0xc00) {
            case 0:
                anchor = hAnchor | 0x10;
                break;
            case 1024:
                anchor = hAnchor | 0x20;
                y += height;
                break;
            default:
                anchor = hAnchor | 2;
                y += height >> 1;
                break;
        }
        int lines = 1;
        setFontStyle(fontSprites[font], style & 0x3c);
        int visibleLength = clampProgress(text.length);
        if (typingIndex != -1) {
            setPendingRange(0, visibleLength);
            typing = true;
        } else {
            setPendingRange(0, text.length);
        }
        if ((style & 0x40) == 64) {
            lines = (byte) fontSprites[font].wrapText(text, width);
        }
        while (lines * ((fontSprites[font].lineHeights[0] & 0xff) + fontSprites[font].lineSpacing) - fontSprites[font].lineSpacing > height) {
            lines--;
        }
        int savedStart = textStart;
        drawWrappedText(fontSprites[font], overlayGraphics, text, x, y, anchor, startLine, lines, lines);
        textStart = savedStart;
        overlayGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return typing;
    }

    /**
     * Linear blend from 'from' at start to 'to' at end. start must differ from end. Example: 0 to
     * 100 over 0..10 at t 5 gives 50.
     */
    private static int interpolate(int from, int to, int t, int start, int end) {
        long time = t;
        return (int) (from * (end - time) + to * (time - start)) / (end - start);
    }

    /**
     * Draws the decoration for one item type and returns the style for its text. bounds holds x,
     * y, width, height; x and width may be moved to make room for an icon and are written back. A
     * height of 0 or less draws nothing and returns 0.
     */
    private static int decorateMenuItem(int type, int[] bounds, int style, int index) {
        boolean selected = index == menuSelection[activeRow];
        int x = bounds[0];
        int y = bounds[1];
        int width = bounds[2];
        int height;
        if ((height = bounds[3]) <= 0) {
            return 0;
        }
        // Unselected marked items get their marker here. Selected ones get it after the highlight
        // so it stays on top.
        if (!selected && (type == 8 || type == 16) && entryStates[activeRow][index] == 8) {
            drawItemMarker(x, y, width, height, fontSprites[0], menuItemText[activeRow][index], false);
        }
        switch (type) {
            case 0:
                return style;
            case 1:
                // The 6 px icon is added only when one line of the item's font fits the row.
                if ((fontSprites[style & 3].lineHeights[0] & 0xff) > height) {
                    break;
                }
                actors[5].paintFrame(overlayGraphics, 0, x, y, 0, 0, 0);
                x += 6;
                width -= 6;
                break;
            case 2:
                if ((fontSprites[style & 3].lineHeights[0] & 0xff) > height) {
                    break;
                }
                actors[5].paintFrame(overlayGraphics, 0, x, y, 0, 0, 0);
                x += 6;
                width -= 6;
                break;
            case 4:
                if ((fontSprites[style & 3].lineHeights[0] & 0xff) > height) {
                    break;
                }
                actors[5].paintFrame(overlayGraphics, 0, x, y, 0, 0, 0);
                x += 6;
                width -= 6;
                break;
            case 8:
                if (selected) {
                    fillGradient(x, y + (height >> 1) - 5 + 1, width, 11, 3811, 3954, true, true);
                    if (entryStates[activeRow][index] == 8) {
                        drawItemMarker(x, y, width, height, fontSprites[0], menuItemText[activeRow][index], true);
                    }
                    // 2580 is 0xA14: font 0, centred both ways, style bits 0x14.
                    style = 2580;
                }
                break;
            case 16:
                if (selected) {
                    // The highlight is drawn only while the top state, with its sign bit masked
                    // off, is 10.
                    if ((stateFlags[currentSlot] & 0x7fffffff) == 10) {
                        byte[] text = getBlock(menuItemText[activeRow][index]);
                        fillGradient(0, y + (height >> 1) - 5 + 1, 128, 11, expandColor(3811), expandColor(3954), false, true);
                        drawTextBox(text, x, y, width, height, 2580, 0);
                        if (entryStates[activeRow][index] == 8) {
                            drawItemMarker(x, y, width, height, fontSprites[0], menuItemText[activeRow][index], true);
                        }
                    }
                    style = 2580;
                }
                break;
            case 256:
                {
                    fontSprites[0].textOffset = 0;
                    byte[] text = getBlock(menuItemText[activeRow][index]);
                    fontSprites[0].measureText(text, false);
                    Graphics target;
                    int colorId;
                    if (selected && !highlightDisabled) {
                        target = overlayGraphics;
                        colorId = 4053;
                    } else {
                        target = overlayGraphics;
                        colorId = 3821;
                    }
                    target.setColor(expandColor(colorId));
                    overlayGraphics.fillRoundRect(x + 2, y + (height >> 1) - 5 + 1, width - 4, 8, 4, 4);
                    overlayGraphics.setColor(0);
                    overlayGraphics.drawRoundRect(x + 2, y + (height >> 1) - 5 + 1, width - 4, 8, 4, 4);
                    break;
                }
            case 512:
                {
                    Math.abs((int) (clockMillis % 1000L - 500L));
                    screenGraphics.setClip(0, 0, 128, 160);
                    drawBubble(x - 3, y - 4, width + 6, height + 7, -1, -1, true, -16777216, selected ? -13227 : -2236963,
                            selected ? 2 : 1);
                    style = 2048;
                    break;
                }
            case 1024:
                {
                    // The marker area is one and a half times the height. Example: height 10 gives
                    // 15 px, so the bar starts at x+15.
                    int iconSize = height + height / 2;
                    int barX = x + iconSize;
                    int barWidth = width - iconSize;
                    int markerX = x + iconSize;
                    style = 2568;
                    int fillColor = expandColor(2729);
                    int lineColor = expandColor(0);
                    if (selected) {
                        fillColor = expandColor(3821);
                        lineColor = expandColor(0);
                    }
                    // State 16 overrides the selection colours and style.
                    if (entryStates[activeRow][index] == 16) {
                        style = 2576;
                        fillColor = expandColor(2729);
                        lineColor = expandColor(0);
                    }
                    drawBeveledTriangle(overlayGraphics, markerX, y + height, height, 3, lineColor, fillColor, true);
                    // The clip is left on the bar. drawTextBox swaps it while drawing and then
                    // restores it.
                    overlayGraphics.setClip(barX, y, barWidth, height);
                    overlayGraphics.setColor(fillColor);
                    overlayGraphics.fillRect(barX, y, barWidth, height);
                    overlayGraphics.setColor(lineColor);
                    overlayGraphics.drawRect(barX - 1, y, barWidth, height);
                    break;
                }
            case 4096:
                if (selected) {
                    screenGraphics.setClip(0, 0, 128, 160);
                    actors[10].paintFrame(screenGraphics, 0, x + width / 2, y + height / 2, 0, 0, 0);
                    style = 2580;
                }
                break;
            default:
                break;
        }
        bounds[0] = x;
        bounds[2] = width;
        return style;
    }

    private static void drawItemMarker(int x, int y, int width, int height, Sprite font, int textId, boolean highlighted) {
        font.textOffset = 0;
        font.measureText(getBlock(textId), false);
        // Sprite.measuredWidth is read right after measureText, so these calls must stay in this
        // order. The marker sits 6 px past the right end of the centred text.
        int offset = (Sprite.measuredWidth >> 1) + 6;
        drawSpriteFrame(resolveSprite(22, -1), 0, x + (width >> 1) + offset, y + (height >> 1), 0, 0, 0);
    }

    /**
     * Negative frames draw nothing. align places the frame in a width by height box: 0x100 right,
     * 0x200 centre, 0x400 bottom, 0x800 middle. rect is overwritten with the frame bounds.
     */
    private static void drawSpriteFrame(Sprite sprite, int frame, int x, int y, int width, int height, int align) {
        if (sprite == null) {
            return;
        }
        if (frame >= 0) {
            project(sprite, -1, frame);
            if ((align & 0x100) == 256) {
                x += width - clipRect[2];
            } else if ((align & 0x200) == 512) {
                x += (width - clipRect[2]) >> 1;
            }
            if ((align & 0x400) == 1024) {
                y += height - clipRect[3];
            } else if ((align & 0x800) == 2048) {
                y += (height - clipRect[3]) >> 1;
            }
            sprite.paintFrame(overlayGraphics, frame, x, y, 0, 0, 0);
        }
    }

    private static void drawSimpleBubble(int x, int y, int width, int height, int tipX, int tipY, int ignoredStyle,
            boolean tipLeft, boolean ignoredFlag, int fillColor, int borderColor) {
        drawBubble(x, y, width, height, tipX, tipY, tipLeft, fillColor, borderColor, 1);
    }

    /**
     * The border is a larger rounded rect painted first, with the fill on top. The 10 by 10 tail
     * is drawn only when neither tip coordinate is -1, and tipLeft puts its point under the left
     * corner.
     */
    private static void drawBubble(int x, int y, int width, int height, int tipX, int tipY, boolean tipLeft,
            int fillColor, int borderColor, int borderWidth) {
        overlayGraphics.setColor(borderColor);
        overlayGraphics.fillRoundRect(x - borderWidth, y - borderWidth, width + (borderWidth << 1),
                height + (borderWidth << 1), 8, 8);
        overlayGraphics.setColor(fillColor);
        overlayGraphics.fillRoundRect(x, y, width, height, 8, 8);
        if (tipX != -1 && tipY != -1) {
            int leftX = tipX;
            int leftY = tipY;
            int rightX = tipX + 10;
            int rightY = tipY;
            int pointX = tipLeft ? leftX : rightX;
            int pointY = tipY + 10;
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.setColor(0);
            screenGraphics.fillTriangle(leftX, leftY, rightX, rightY, pointX, pointY);
            screenGraphics.setColor(0xff000000 | borderColor & 0xffffff);
            screenGraphics.drawLine(leftX, leftY, pointX, pointY);
            screenGraphics.drawLine(pointX, pointY, rightX, rightY);
        }
    }

    /**
     * Returns true when there is no prompt, or when typing has reached its target after
     * stopProgress has run. Both counters must be nonzero for the second case.
     */
    private static boolean drawPrompt(int x, int y, int height, int startLine, int lines) {
        if (currentTextId < 0) {
            return true;
        }
        setFontStyle(fontSprites[0], 0);
        byte[] text;
        int visibleLength = clampProgress((text = getBlock(currentTextId)).length);
        setPendingRange(textStart, visibleLength);
        drawWrappedText(fontSprites[0], overlayGraphics, text, x + 18, y + (height >> 1), 6, startLine, lines, 3);
        if (charsToDraw != 0 && charsDrawn != 0 && charsDrawn >= charsToDraw) {
            stopProgress();
            return true;
        }
        return false;
    }

    /**
     * Any exception ends drawing, leaving the panel partly drawn and the clip not restored.
     */
    private static void drawPanel(int x, int y, int width, int height) {
        try {
            Sprite border = actors[10];
            screenGraphics.setClip(x, y, width, height);
            screenGraphics.setColor(-868675581);
            screenGraphics.fillRect(x + 1, y + 2, width - 2, height - 4);
            screenGraphics.fillRect(x + 1, y + 2, width - 2, useAltShade ? altPanelShadeHeight : panelShadeHeight);
            // corners
            border.paintFrame(screenGraphics, 1, x, y, 0, 0, 0);
            border.paintFrame(screenGraphics, 2, x + width, y, 0, 0, 0);
            border.paintFrame(screenGraphics, 3, x, y + height, 0, 0, 0);
            border.paintFrame(screenGraphics, 4, x + width, y + height, 0, 0, 0);
            // top and bottom edges
            screenGraphics.setClip(x + 8, y, width - 16, height);
            for (int offset = 8; offset < width - 8; offset += 16) {
                border.paintFrame(screenGraphics, 7, x + offset, y, 0, 0, 0);
                border.paintFrame(screenGraphics, 8, x + offset, y + height, 0, 0, 0);
            }
            // left and right edges
            screenGraphics.setClip(x, y + 8, width, height - 16);
            for (int offset = 8; offset < height - 8; offset += 16) {
                border.paintFrame(screenGraphics, 5, x, y + offset, 0, 0, 0);
                border.paintFrame(screenGraphics, 6, x + width, y + offset, 0, 0, 0);
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Types 32 and 64, and empty menus, draw nothing. menuLastVisible ends as the last item that
     * fully fitted.
     */
    private static void drawMenuVertical(int x, int y, int width, int height, int type) {
        if (rowEnds[activeRow] <= 0) {
            return;
        }
        if (type != 32 && type != 64) {
            y += 4;
            height -= 4;
            int rowY = y;
            for (int item = rowStarts[activeRow]; item < rowEnds[activeRow]; item++) {
                // A selected type 4096 row gets one line height less one pixel of extra space
                // above and below.
                if (type == 4096 && item == menuSelection[activeRow]) {
                    rowY += (fontSprites[menuItemStyle[activeRow][0] & 3].lineHeights[0] & 0xff) - 1;
                }
                int rowX = x;
                int rowWidth = width;
                int rowHeight = height - (rowY - y);
                short itemStyle;
                // With bit 0x800 the row is capped at 5 px. This is checked again after decoration
                // because the returned style may set the bit.
                if (((itemStyle = menuItemStyle[activeRow][item]) & 0x800) == 2048 && 5 < rowHeight) {
                    rowHeight = 5;
                }
                clipRect[0] = rowX;
                clipRect[1] = rowY;
                clipRect[2] = rowWidth;
                clipRect[3] = rowHeight;
                int style = decorateMenuItem(type, clipRect, itemStyle, item);
                int itemX = clipRect[0];
                int itemWidth = clipRect[2];
                if ((style & 0x800) == 2048 && 5 < rowHeight) {
                    rowHeight = 5;
                }
                byte[] text = getBlock(menuItemText[activeRow][item]);
                // This text id gets its 0x3c style bits replaced by 0x1c.
                if (menuItemText[activeRow][item] == 2307) {
                    style = style & ~0x3c | 0x1c;
                }
                // An item that draws nothing, or fewer lines than it needs, counts as not visible
                // and ends the list.
                int drawnLines = drawTextBox(text, itemX, rowY, itemWidth, rowHeight, style, 0);
                menuLastVisible[activeRow] = item;
                int neededLines = countTextLines(text, itemX, rowY, itemWidth, rowHeight, style);
                // stop once an item no longer fits completely
                if (drawnLines == 0 || neededLines != drawnLines) {
                    menuLastVisible[activeRow]--;
                    return;
                }
                // This uses the same blink phase as hidden entries. The cursor goes right of text
                // centred on 64, half the 128 px width used for the screen.
                if (menuItemText[activeRow][item] == 2307 && (displayFlags & 0x40) == 64 && frameCounter % 12 > 6) {
                    int textWidth = fontSprites[style & 3].measureWidth(text, 0, text.length - 1, false, false);
                    Sprite cursor;
                    (cursor = actors[12]).paintFrame(screenGraphics, 0, 64 + (textWidth >> 1) + 1, rowY, 0, 0, 0);
                }
                // Example: line height 10, two lines, type 8: rowY advances 10*2 + 4 + 8 = 32.
                rowY = rowY + (fontSprites[menuItemStyle[activeRow][0] & 3].lineHeights[0] & 0xff) * drawnLines
                        + 4 * (drawnLines - 1);
                if (type == 256) {
                    rowY += 10;
                } else if (type == 512) {
                    rowY += 10;
                } else {
                    rowY += 8;
                }
                if (type == 4096 && item == menuSelection[activeRow]) {
                    rowY += (fontSprites[menuItemStyle[activeRow][0] & 3].lineHeights[0] & 0xff) - 1;
                }
            }
            return;
        }
    }

    private static void drawMenuHorizontal(int x, int y, int width, int height, int type) {
        if (rowEnds[activeRow] > 0 && type != 32 && type != 64) {
            int count = rowEnds[activeRow];
            int slotWidth;
            // Items overlap. Each is a third wider than its even share, and the next one starts
            // two thirds of an item width further left. Example: width 120 with 3 items gives slot
            // 40, overlap 13, item width 53 and step 34, so items start at x+67, x+33 and x-1. The
            // guard above keeps count above zero.
            int overlap = (slotWidth = width / count) / 3;
            int itemWidth = slotWidth + overlap;
            int rowY = y;
            int itemX = x + width - itemWidth;
            // Items are drawn from the last to the first, so each lower index is painted over its
            // right-hand neighbour.
            for (int item = count - 1; item >= 0; item--) {
                int cellWidth = itemWidth;
                int cellHeight = height - (rowY - y);
                short itemStyle = menuItemStyle[activeRow][item];
                clipRect[0] = itemX;
                clipRect[1] = rowY;
                clipRect[2] = cellWidth;
                clipRect[3] = cellHeight;
                int style = decorateMenuItem(type, clipRect, itemStyle, item);
                // Text starts past one and a half times the cell height, the same width the 1024
                // decoration gives its marker.
                int textX = clipRect[0] + (clipRect[3] + (clipRect[3] >> 1));
                int textWidth = clipRect[2] - (clipRect[3] + (clipRect[3] >> 1));
                byte[] text = getBlock(menuItemText[activeRow][item]);
                int drawnLines = drawTextBox(text, textX, rowY + 1, textWidth, cellHeight, style, 0);
                menuLastVisible[activeRow] = item;
                byte neededLines = (byte) fontSprites[style & 3].wrapText(text, textWidth);
                // This is a break, not a return, so the selected item is still redrawn on top when
                // a later item did not fit.
                if (drawnLines == 0 || neededLines != drawnLines) {
                    menuLastVisible[activeRow]--;
                    break;
                }
                itemX -= itemWidth / 3 * 2;
            }
            // draw the selected item again so it lies on top of its neighbours
            int selectedY = y;
            int slotX = x + width - itemWidth;
            // This loop walks the same slots from the right, stepping slotX as the first pass did,
            // so the selected item lands where it was first drawn.
            for (int item = count - 1; item >= menuSelection[activeRow]; item--) {
                if (item == menuSelection[activeRow]) {
                    int cellWidth = itemWidth;
                    int cellHeight = height - (selectedY - y);
                    short itemStyle = menuItemStyle[activeRow][item];
                    clipRect[0] = slotX;
                    clipRect[1] = selectedY;
                    clipRect[2] = cellWidth;
                    clipRect[3] = cellHeight;
                    int style = decorateMenuItem(type, clipRect, itemStyle, item);
                    int textX = clipRect[0] + (clipRect[3] + (clipRect[3] >> 1));
                    int textWidth = clipRect[2] - (clipRect[3] + (clipRect[3] >> 1));
                    byte[] text = getBlock(menuItemText[activeRow][item]);
                    int drawnLines = drawTextBox(text, textX, selectedY + 1, textWidth, cellHeight, style, 0);
                    menuLastVisible[activeRow] = item;
                    byte neededLines = (byte) fontSprites[style & 3].wrapText(text, textWidth);
                    if (drawnLines == 0 || neededLines != drawnLines) {
                        menuLastVisible[activeRow]--;
                        return;
                    }
                }
                slotX -= itemWidth / 3 * 2;
            }
            return;
        }
    }

    private static void drawFramed(int x, int y, int width, int height, int colorIndex, int style) {
        // A negative colour index draws nothing.
        if (colorIndex < 0) return;
        Graphics g = overlayGraphics;
        int left = x, top = y;
        int color = expandColor(colorIndex);
        g.setColor(color);
        // Only the low 4 bits pick the shape. Values other than 1, 2, 4, 8 and 12 draw nothing.
        switch (style & 15) {
            case 1:
                g.fillRect(left, top, width, height);
                return;
            case 2:
                // MIDP drawRect covers width + 1 by height + 1 pixels, so subtracting 1 keeps the
                // outline inside width by height.
                g.drawRect(left, top, width - 1, height - 1);
                return;
            case 4:
                g.drawRoundRect(left, top, width - 2, height - 2, 2, 2);
                return;
            case 8:
                g.fillRoundRect(left, top, width, height, 2, 2);
                return;
            case 12:
                fillStripesOn(color, left, top, width, height, 2, g);
                break;
            default:
                break;
        }
    }

    /**
     * direction true sweeps along x with 1-pixel-wide columns; false sweeps along y with
     * 1-pixel-high rows.
     */
    private static void fillGradient(int x, int y, int w, int h, int colorA, int colorB, boolean dir, boolean direction) {
        int start, end, mid, length;
        if (direction) {
            start = x; end = x + w;
            mid = dir ? start + (w >> 1) : end;
            length = w;
        } else {
            start = y; end = y + h;
            mid = dir ? start + (h >> 1) : end;
            length = h;
        }
        int fromRgb = expandColor(colorA);
        int toRgb = expandColor(colorB);
        int fromR = (fromRgb >> 16) & 255, fromG = (fromRgb >> 8) & 255, fromB = fromRgb & 255;
        // Steps are fixed point with 7 fraction bits. Example: red from 0 to 255 over 128 pixels
        // gives (255 << 7) / 128 = 255, about 2 units per pixel. length must be nonzero or this
        // division throws.
        int stepR = (((toRgb >> 16) & 255) - fromR << 7) / length;
        int stepG = (((toRgb >> 8) & 255) - fromG << 7) / length;
        int stepB = ((toRgb & 255) - fromB << 7) / length;
        fromR <<= 7; fromG <<= 7; fromB <<= 7;
        for (int pos = start; pos < end; pos++) {
            // With dir set, the steps flip once past the midpoint, and mid becomes end so they
            // never flip again. The colour climbs halfway toward colorB, then returns toward
            // colorA. Without dir, mid is already end and no flip happens.
            if (pos > mid) {
                mid = end;
                stepR = -stepR; stepG = -stepG; stepB = -stepB;
            }
            overlayGraphics.setColor(-16777216 | (fromR >> 7) << 16 | (fromG >> 7) << 8 | fromB >> 7);
            int px = direction ? pos : x;
            int py = direction ? y : pos;
            int pw = direction ? 1 : w;
            int ph = direction ? h : 1;
            overlayGraphics.fillRect(px, py, pw, ph);
            fromR += stepR;
            fromG += stepG;
            fromB += stepB;
        }
    }

    // Expands a 12-bit 0xRGB value to a 24-bit 0xRRGGBB colour
    private static int expandColor(int value) {
        // Example: 0xABC gives 0xABABC here, then 0xA00BC0 | 0xAB00C = 0xAABBCC, so each nibble is
        // doubled. Bits above the low 12 are not cleared and would leak into the result.
        int wide = (value & ~15) << 8 | value;
        return (wide & ~65280) << 4 | wide & ~4080;
    }

    private static void setSelection(int newA, int newB) {
        rightSoftKeyEntry = newA;
        leftSoftKeyEntry = newB;
        short spriteA, spriteB;
        // Either both arguments are -1, which clears the pair, or both must be valid entry
        // indices. entryData has three shorts per entry: sprite, command and sound kind.
        if (newA == -1 && newB == -1) {
            spriteA = spriteB = -1;
        } else {
            spriteA = entryData[rightSoftKeyEntry * 3];
            spriteB = entryData[leftSoftKeyEntry * 3];
        }
        setSoftKeyLabels(spriteA, spriteB);
        softKeysDirty = true;
    }

    private static void setScrollIndex(int index, int value) {
        activeSlot = index;
        if (activeSlot >= 0) {
            actors[4].palette = value;
        }
    }

    private static void activateSelection() {
        int index = -1;
        // The first action bit wins when both are held.
        if (isActionHeld(65536) && rightSoftKeyEntry != -1) index = rightSoftKeyEntry;
        else if (isActionHeld(131072) && leftSoftKeyEntry != -1) index = leftSoftKeyEntry;
        if (index != -1) {
            runCommand((int) entryData[index * 3 + 1], 0);
            // Sound kind 0 plays 101 and kind 1 plays 100; any other value plays nothing.
            if (entryData[index * 3 + 2] == 0) Sound.play(101);
            if (entryData[index * 3 + 2] == 1) Sound.play(100);
        }
    }

    private static void clearSoftKeyBar() {
        // A pending flush swallows exactly one call and is consumed by it.
        if (pendingFlush) { pendingFlush = false; return; }
        if (softKeysDirty && activeSlot >= 0 && (rightSoftKeyEntry != -1 || leftSoftKeyEntry != -1)) {
            overlayGraphics.setClip(0, 151, 128, 9);
            overlayGraphics.setColor(0);
            // Blanks the 9-pixel strip at y 151 across the 128-pixel width.
            overlayGraphics.fillRect(0, 151, 128, 9);
        }
    }

    private static void refreshPanel(int index) {
        activateSlot(index);
        if (hasSavedView) tableDirtyFlags[14] |= 1;
        if (showOverlay)  tableDirtyFlags[13] |= 1;
        // Sets all four low flag bits at once.
        repaintFlags |= 15;
        softKeysDirty = true;
    }

    private static void clearStatusArea() {
        overlayGraphics.setColor(0);
        overlayGraphics.fillRect(32, 65, 64, 30);
        drawTextById(3331, 32, 65, 64, 30, 2560);
    }

    private static void resetRow(int row) {
        // Rows are a fixed 64 columns, and state 4 is the default entry state.
        for (int col = 0; col < 64; col++) {
            menuItemText[row][col] = -1;
            menuItemStyle[row][col] = 0;
            entryStates[row][col] = 4;
        }
        // Zeroing rowEnds makes the next appendEntry write column 0.
        rowEnds[row] = 0;
        if (rowMap[currentSlot] != -1) {
            markCellOfType(rowMap[currentSlot], 4);
            markCellOfType(rowMap[currentSlot], 30);
            markCellOfType(rowMap[currentSlot], 6);
        }
    }

    private static boolean moveCursor(int direction, boolean wrap) {
        // An empty row never moves and reports false.
        if (rowEnds[activeRow] == 0) return false;
        boolean moved = false;
        int target;
        // Masking off the sign bit compares only the state number, so a state with the top bit set
        // still counts as 3.
        if ((stateFlags[currentSlot] & 2147483647) == 3) {
            // direction is the requested index, not a delta. In state 3 it may reach the last
            // entry only while the window end is short of the row end; otherwise it is capped at
            // the current selection.
            target = clamp(direction, 0, menuLastVisible[activeRow] + 1 < rowEnds[activeRow] ? rowEnds[activeRow] - 1 : menuSelection[activeRow]);
        } else {
            target = clamp(direction, 0, rowEnds[activeRow] - 1);
        }
        // Wrapping replaces the clamp entirely, including the state-3 cap.
        if (wrap) target = wrapIndex(direction, 0, rowEnds[activeRow] - 1);
        int oldPos = menuSelection[activeRow];
        int jumped;
        if (entryStates[activeRow][target] == 2) {
            // Skip over entries in state 2, repeating the same step
            int dir = direction - oldPos;
            if (wrap) jumped = wrapIndex(direction + dir, 0, rowEnds[activeRow] - 1);
            else jumped = clamp(direction + dir, 0, rowEnds[activeRow] - 1);
            while (true) {
                menuSelection[activeRow] = jumped;
                if (entryStates[activeRow][menuSelection[activeRow]] != 2) break;
                if (wrap) jumped = wrapIndex(menuSelection[activeRow] + dir, 0, rowEnds[activeRow] - 1);
                else jumped = clamp(menuSelection[activeRow] + dir, 0, rowEnds[activeRow] - 1);
                // A step that no longer moves (a zero step, or the clamp at the row's end) keeps
                // the old selection.
                if (jumped == menuSelection[activeRow]) {
                    menuSelection[activeRow] = oldPos;
                    break;
                }
            }
        } else {
            menuSelection[activeRow] = target;
        }
        // Any real change triggers a redraw. Row 1 sets flag bit 8, while other rows re-mark the
        // objects of the current level limit.
        if (oldPos != menuSelection[activeRow]) {
            if (activeRow == 1) {
                repaintFlags |= 8;
            } else if (rowMap[currentSlot] != -1) {
                markCellOfType(rowMap[currentSlot], 4);
                markCellOfType(rowMap[currentSlot], 30);
                markCellOfType(rowMap[currentSlot], 6);
            }
            if (lastU != -1) {
                hideSprite(lastU);
                unfreezeSprite(lastU);
                lastU = -1;
            }
            moved = true;
        }
        // In state 3 the window starts at the selection; otherwise the window scrolls only as far
        // as needed to keep it in view.
        if ((stateFlags[currentSlot] & 2147483647) == 3) {
            rowStarts[activeRow] = menuSelection[activeRow];
        } else if (menuSelection[activeRow] < rowStarts[activeRow]) {
            rowStarts[activeRow] = menuSelection[activeRow];
        } else if (menuSelection[activeRow] > menuLastVisible[activeRow]) {
            // This keeps the window size (menuLastVisible - rowStarts). Example: start 2, end 6, selection 8
            // gives start 8 - (6 - 2) = 4.
            rowStarts[activeRow] = menuSelection[activeRow] - (menuLastVisible[activeRow] - rowStarts[activeRow]);
        }
        return moved;
    }

    private static void addEntry(int dataId, int count, int row) {
        appendEntry(dataId, count, 4, row);
    }

    /**
     * No bound check is made here. A row holds at most 64 entries, and the values are truncated to
     * short.
     */
    private static void appendEntry(int id, int count, int state, int row) {
        menuItemText[row][rowEnds[row]] = (short) id;
        menuItemStyle[row][rowEnds[row]] = (short) count;
        entryStates[row][rowEnds[row]] = (short) state;
        rowEnds[row]++;
    }

    private static void drawOptionPair(int x, int y, int h, boolean firstEnabled, boolean secondEnabled, short firstSprite, short secondSprite) {
        // While belowPaintDepth is positive, neither sprite is touched.
        if (belowPaintDepth > 0) return;
        if (firstEnabled) setSpritePosition(firstSprite, x, y);
        setSpriteDrawable(firstSprite, firstEnabled);
        if (secondEnabled) {
            project(getPooled(secondSprite), spriteAnim[secondSprite], 0);
            // The second sprite is bottom-aligned, so its top sits clipRect[3] above y + h.
            setSpritePosition(secondSprite, x, y + h - clipRect[3]);
            setSpriteDrawable(secondSprite, secondEnabled);
        } else setSpriteDrawable(secondSprite, secondEnabled);
    }

    private static void buildEntries(int mapIndex, int extraFlag, int row) {
        resetRow(row);
        // Selection and window both restart at entry 0.
        menuSelection[row] = rowStarts[row] = menuLastVisible[row] = 0;
        // mapLinks rows hold groups of four shorts: flags at +0 and the id at +1.
        for (int i = 0; i < mapLinks[mapIndex].length / 4; i++) {
            // The key packs the row above bit 16 and the group offset below it, and is unpacked on
            // the next lines. Offsets must stay below 65536.
            int key = mapIndex << 16 | i * 4 & 65535;
            short flags = mapLinks[(key & ~65535) >> 16][(key & 65535) + 0];
            // Flag bit 1 hides the group from the row.
            if ((flags & 1) == 1) continue;
            int id, count;
            if ((flags & 2) != 2) {
                id = mapLinks[(key & ~65535) >> 16][(key & 65535) + 1];
                count = extraFlag;
            } else {
                id = mapLinks[(key & ~65535) >> 16][(key & 65535) + 1];
                // Clears bits 2 to 5 and then sets bit 4. Example: 0x3F & 0xFFC3 gives 0x03, and |
                // 0x10 gives 0x13. Bits above 16 are dropped.
                count = extraFlag & 65475 | 16;
            }
            // The raw flags word becomes the entry state, so a group whose flags equal exactly 2
            // is one moveCursor steps over.
            appendEntry(id, count, flags, row);
        }
    }

    private static int findEntryIndex(int mapIndex) {
        int key;
        for (int i = 0; i < mapLinks[mapIndex].length / 4; i++) {
            key = mapIndex << 16 | i * 4 & 65535;
            // Only the first group whose id matches the selected entry decides the result.
            if (mapLinks[(key & ~65535) >> 16][(key & 65535) + 1] != menuItemText[activeRow][menuSelection[activeRow]]) continue;
            // Flag bit 4 or 8 returns that group's index, bit 16 or 2 returns -1, and no match
            // also returns -1.
            if ((mapLinks[(key & ~65535) >> 16][(key & 65535) + 0] & 4) == 4 || (mapLinks[(key & ~65535) >> 16][(key & 65535) + 0] & 8) == 8) return i;
            if ((mapLinks[(key & ~65535) >> 16][(key & 65535) + 0] & 16) == 16) return -1;
            if ((mapLinks[(key & ~65535) >> 16][(key & 65535) + 0] & 2) == 2) return -1;
            break;
        }
        return -1;
    }

    private static void updateOptionLabels() {
        // Indices 1 and 5 are the ids of the first two groups in map row 14. These lines swap
        // their labels to match the sound switch and bit 2 of inputFlags.
        mapLinks[14][1] = Sound.enabled ? (short) 2315 : (short) 2312;
        mapLinks[14][5] = (inputFlags & 2) != 0 ? (short) 2321 : (short) 2320;
    }

    private static boolean runCommand(int command, int flags) {
        // Bit 4096 routes the number to requestPage instead of the command table.
        if ((flags & 4096) == 4096) {
            requestPage(command);
        } else {
            switch (command) {
                case 1: {
                    inputFlags &= -3;
                    writeSection(1);
                    saveGame();
                    updateOptionLabels();
                    // Clearing bit 2 closes two states, while case 4, which sets the bit, closes
                    // only one.
                    popState();
                    popState();
                    break;
                }
                case 2: popState(); popState(); break;
                case 3: {
                    // rowData holds 15-short slots and templateRow holds 15-short blocks, so
                    // offset 150 copies block 10 into the current slot before state 13 opens.
                    System.arraycopy(templateRow, 150, rowData, slotIndex * 15, 15);
                    pushState(13);
                    break;
                }
                case 4: {
                    inputFlags |= 2;
                    writeSection(1);
                    saveGame();
                    updateOptionLabels();
                    popState();
                    break;
                }
                case 5: {
                    System.arraycopy(templateRow, 165, rowData, slotIndex * 15, 15);
                    pushState(13);
                    break;
                }
                case 6: {
                    Sound.enabled = true;
                    updateOptionLabels();
                    popState();
                    Sound.play(100);
                    break;
                }
                case 9: {
                    Sound.stop();
                    Sound.enabled = false;
                    updateOptionLabels();
                    popState();
                    break;
                }
                case 14: {
                    Sound.enabled = true;
                    popState();
                    break;
                }
                case 15: {
                    Sound.enabled = false;
                    popState();
                    break;
                }
                case 16: {
                    screenState = 0;
                    System.arraycopy(templateRow, 90, rowData, slotIndex * 15, 15);
                    // The first two shorts of the slot are replaced per variant after the shared
                    // block 6 is copied.
                    rowData[slotIndex * 15 + 0] = 3368;
                    rowData[slotIndex * 15 + 1] = 3362;
                    pushState(13);
                    break;
                }
                case 17: {
                    screenState = 1;
                    System.arraycopy(templateRow, 90, rowData, slotIndex * 15, 15);
                    rowData[slotIndex * 15 + 0] = 3369;
                    rowData[slotIndex * 15 + 1] = 3363;
                    pushState(13);
                    break;
                }
                case 18: {
                    screenState = 2;
                    System.arraycopy(templateRow, 90, rowData, slotIndex * 15, 15);
                    rowData[slotIndex * 15 + 0] = 3370;
                    rowData[slotIndex * 15 + 1] = 3364;
                    pushState(13);
                    break;
                }
                case 19: {
                    runCommand(65, flags);
                    break;
                }
                case 20: {
                    System.arraycopy(templateRow, 135, rowData, slotIndex * 15, 15);
                    rowData[slotIndex * 15 + 12] = 23;
                    pushState(13);
                    break;
                }
                case 22: {
                    int entry = menuSelection[activeRow];
                    System.arraycopy(templateRow, 225, rowData, slotIndex * 15, 15);
                    if (dialogLayouts[0][entry * 4 + 2] != -1) {
                        rowData[slotIndex * 15 + 0] = dialogLayouts[0][entry * 4 + 2];
                    }
                    if (dialogLayouts[0][entry * 4 + 3] != -1) {
                        rowData[slotIndex * 15 + 1] = dialogLayouts[0][entry * 4 + 3];
                    }
                    pushState(13);
                    break;
                }
                case 23: pushState(9); break;
                case 24: {
                    System.arraycopy(templateRow, 75, rowData, slotIndex * 15, 15);
                    pushState(13);
                    break;
                }
                case 25: {
                    System.arraycopy(templateRow, 75, rowData, slotIndex * 15, 15);
                    pushState(13);
                    break;
                }
                case 26: {
                    System.arraycopy(templateRow, 30, rowData, slotIndex * 15, 15);
                    pushState(13);
                    break;
                }
                case 27: {
                    System.arraycopy(templateRow, 15, rowData, slotIndex * 15, 15);
                    pushState(13);
                    break;
                }
                case 28: {
                    resetMenu();
                    pushState(28);
                    break;
                }
                case 29: {
                    if (hasSavedData()) {
                        System.arraycopy(templateRow, 60, rowData, slotIndex * 15, 15);
                        pushState(13);
                        break;
                    }
                    // With no save data, this falls back to command 24's block.
                    runCommand(24, flags);
                    break;
                }
                case 31: {
                    clearState();
                    clearScene();
                    clearHiddenFlag(14, 9);
                    clearHiddenFlag(14, 10);
                    clearHiddenFlag(14, 13);
                    clearHiddenFlag(14, 14);
                    pathIndex = -1;
                    addCommand(40, -1);
                    addCommand(51, -1);
                    handleCommand(CMD_LOAD_LOCATION, selectedSlot);
                    break;
                }
                case 32: {
                    saveGame();
                    gameThread = null;
                    break;
                }
                case 36: {
                    System.arraycopy(templateRow, 210, rowData, slotIndex * 15, 15);
                    pushState(13);
                    break;
                }
                case 37: {
                    popState();
                    openHelpPages(2309, 0);
                    break;
                }
                case 38: {
                    popState();
                    openHelpPages(2824, 1);
                    break;
                }
                case 39: popState(); break;
                case 40: {
                    clearCommandQueue();
                    // The low 12 bits of flags carry the script argument.
                    handleCommand(CMD_LOAD_LOCATION, flags & 4095);
                    break;
                }
                case 41: setState(11, true); break;
                case 42: {
                    // The record goes at the offset of the slot after currentSlot, before
                    // pushState(3). The layout is int mode (3 here, 0, 1 or 2 in cases 73 to 75),
                    // int 0, int -1 and one zero byte, 13 bytes in all.
                    dataPos = dataOffsets[currentSlot + 1];
                    writeIntBigEndian(dataBuffer, dataPos, 3);
                    dataPos += 4;
                    writeIntBigEndian(dataBuffer, dataPos, 0);
                    dataPos += 4;
                    writeIntBigEndian(dataBuffer, dataPos, -1);
                    dataPos += 4;
                    dataBuffer[dataPos++] = 0;
                    pushState(3);
                    break;
                }
                case 43: {
                    if ((stateFlags[currentSlot] & 2147483647) != 4) {
                        resetMenu();
                        pushState(4);
                        break;
                    }
                    popState();
                    break;
                }
                case 44: {
                    Sound.stop();
                    System.arraycopy(templateRow, 45, rowData, slotIndex * 15, 15);
                    if (canStartWait()) {
                        eventPending = true;
                    }
                    autoSaveDone = true;
                    pushState(13);
                    break;
                }
                case 45: {
                    Sound.stop();
                    System.arraycopy(templateRow, 45, rowData, slotIndex * 15, 15);
                    if (canStartWait()) {
                        eventPending = true;
                    }
                    autoSaveDone = true;
                    pushState(13);
                    break;
                }
                case 46: handleSelect(); break;
                case 47: {
                    updateOptionLabels();
                    System.arraycopy(templateRow, 195, rowData, slotIndex * 15, 15);
                    pushState(13);
                    break;
                }
                case 52: {
                    // Offset 73 is field 1 of cell 9 (9 * 8 + 1), the same switch that case 53
                    // toggles. The value 2825 means on.
                    Sound.enabled = itemTable[26][73] == 2825;
                    writeSection(1);
                    saveGame();
                    popState();
                    // Returns true directly without consulting bit 8192.
                    return true;
                }
                case 53: {
                    int cell = 9 + indexA;
                    // Cells in row 26 are 8 shorts wide, and option 0 (indexA, the highlighted
                    // one) selects cell 9, the sound switch.
                    boolean turnOn = itemTable[26][cell * 8 + 1] != 2825;
                    tableDirtyFlags[26] |= 1;
                    setCellValue(26, cell, turnOn ? 2825 : 2820);
                    if (cell == 9) {
                        boolean enable;
                        if (turnOn) {
                            // Turning sound on also marks a save as pending; turning it off stops
                            // playback before disabling.
                            waitPending = true;
                            enable = true;
                        } else {
                            Sound.stop();
                            enable = false;
                        }
                        Sound.enabled = enable;
                    }
                    if (Sound.enabled) {
                        Sound.play(100);
                    }
                    break;
                }
                case 54: {
                    // The in-game sound panel (state 12, layout 26) opens on the current switch.
                    setCellValue(26, 9, Sound.enabled ? 2825 : 2820);
                    openPanelScreen(26, 0, false);
                    break;
                }
                case 55: queueAction(273); break;
                case 57: queueAction(276); break;
                case 59: reloadLocation(); break;
                case 62: {
                    if (flags == 0) {
                        clearCommandQueue();
                    }
                    dataPos = dataOffsets[currentSlot + 1];
                    // Unlike cases 42 and 73 to 75, only the leading int is written here.
                    writeIntBigEndian(dataBuffer, dataPos, 0);
                    dataPos += 4;
                    setState(10, true);
                    break;
                }
                case 63: {
                    resumeGame();
                    releaseSprites();
                    saveGame();
                    openWindow(4610, -1, 133, -1);
                    break;
                }
                case 64: {
                    if (hasPending) {
                        unlockMenu();
                    }
                    focusIndex = -1;
                    resetTable(14);
                    break;
                }
                case 65: {
                    previousLocation = -1;
                    currentLocation = -1;
                    exitRequested = true;
                    pushState(9);
                    break;
                }
                case 66: flags |= 8192; break;
                case 70: {
                    setSelection(4, 0);
                    setSpriteDrawable(focusA, false);
                    setSpriteDrawable(focusB, false);
                    if (eventPending) {
                        queueAction(17);
                    }
                    popState();
                    short action;
                    // A negative action from entry 3 of the sequence means no key is replayed. The
                    // state is popped before the key is handled.
                    if ((action = objects[activePage][pairC[cursorIndex]].getParam(3)) >= 0) {
                        requestPage(action);
                    }
                    sceneId = 2;
                    break;
                }
                case 71: {
                    if (eventPending) {
                        queueAction(17);
                    }
                    popState();
                    sceneId = 0;
                    break;
                }
                case 72: {
                    setSelection(5, 0);
                    setSpriteDrawable(focusA, false);
                    setSpriteDrawable(focusB, false);
                    break;
                }
                case 73: {
                    dataPos = dataOffsets[currentSlot + 1];
                    writeIntBigEndian(dataBuffer, dataPos, 0);
                    dataPos += 4;
                    writeIntBigEndian(dataBuffer, dataPos, 0);
                    dataPos += 4;
                    writeIntBigEndian(dataBuffer, dataPos, -1);
                    dataPos += 4;
                    dataBuffer[dataPos++] = 0;
                    pushState(3);
                    break;
                }
                case 74: {
                    dataPos = dataOffsets[currentSlot + 1];
                    writeIntBigEndian(dataBuffer, dataPos, 1);
                    dataPos += 4;
                    writeIntBigEndian(dataBuffer, dataPos, 0);
                    dataPos += 4;
                    writeIntBigEndian(dataBuffer, dataPos, -1);
                    dataPos += 4;
                    dataBuffer[dataPos++] = 0;
                    pushState(3);
                    break;
                }
                case 75: {
                    dataPos = dataOffsets[currentSlot + 1];
                    writeIntBigEndian(dataBuffer, dataPos, 2);
                    dataPos += 4;
                    writeIntBigEndian(dataBuffer, dataPos, 0);
                    dataPos += 4;
                    writeIntBigEndian(dataBuffer, dataPos, -1);
                    dataPos += 4;
                    dataBuffer[dataPos++] = 0;
                    pushState(3);
                    break;
                }
                case 76: flags |= 8192; break;
                case 77: {
                    int px = 25 + targetX - (targetWidth >> 1) - originX;
                    // Example: origin 0, target (40, 10) and size 20 by 8 give px 25 + 40 - 10 =
                    // 55 and py 137 + 10 - 4 = 143.
                    int py = 137 + targetY - (targetHeight >> 1) - originY;
                    // Packs the point as x in the high half, y in the low half
                    savedViewStates[targetIndex != -1 ? 2 : 1][2] = ((px & 65535) << 16) + (py & 65535);
                    flags |= 8192;
                    break;
                }
                case 78: resetMenu(); break;
                default:
                    break;
            }
        }
        // Bit 8192, whether passed in or set by a command such as 66, 76 or 77, pops one more
        // state and makes the call return true.
        if ((flags & 8192) == 8192) {
            popState();
            return true;
        }
        return false;
    }
	
	private static void saveSettings() {
		try {
			RecordStore settings = RecordStore.openRecordStore("MG", true);
			// Record 1 must already exist, which loadSettings ensures.
			settings.setRecord(1, savedState, 0, 5);
			settings.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static void loadSettings() {
		savedState = null;

		try {
			RecordStore settings = RecordStore.openRecordStore("MG", true);
			if (settings.getNumRecords() == 0) {
				savedState = new byte[5];
				// The first run stores a 5-byte record with its first three bytes set to 1.
				savedState[0] = 1;
				savedState[1] = 1;
				savedState[2] = 1;
				settings.addRecord(savedState, 0, 5);
			} else {
				savedState = settings.getRecord(1);
			}

			settings.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static void loadSaveData() {
		saveData = null;

		try {
			RecordStore saveStore = RecordStore.openRecordStore("ELInternado", true);
			if (saveStore.getNumRecords() == 0) {
				saveData = new byte[sectionOffset(33)];
				resetSaveData();
				saveStore.addRecord(saveData, 0, saveData.length);
			} else {
				saveData = saveStore.getRecord(1);
				// a record of the wrong size is discarded and recreated
				if (saveData.length != sectionOffset(33)) {
					// an open record store can't be deleted
					saveStore.closeRecordStore();
					RecordStore.deleteRecordStore("ELInternado");
					loadSaveData();
					return;
				}
			}

			saveStore.closeRecordStore();
		} catch (Exception e) {
		}

	}

	private static void saveGame() {
		try {
			RecordStore saveStore = RecordStore.openRecordStore("ELInternado", true);
			// Record 1 is created by loadSaveData, so this only overwrites it.
			saveStore.setRecord(1, saveData, 0, sectionOffset(33));
			saveStore.closeRecordStore();
		} catch (Exception e) {
		}

	}

	/**
	 * Returns true only with flags bit 0 clear and some section written flag from index 2 on set.
	 */
	private static boolean hasSavedData() {
		if ((inputFlags & 1) != 1) {
			short len = sectionLengths[0];

			for (int i = 2; i < len; ++i) {
				if (saveData[i] != 0) {
					return true;
				}
			}
		}

		return false;
	}

	private static void resetSaveData() {
		short len = sectionLengths[0];

		int i;
		// Bytes from index 2 up to the end of section 0 are the written flags. They are cleared so
		// hasSavedData sees nothing saved.
		for (i = 2; i < len; ++i) {
			saveData[i] = 0;
		}

		int length = saveData.length;

		// 66 marks a value that has never been written
		for (i = len; i < length; ++i) {
			saveData[i] = 66;
		}

	}

	private static void saveAllSections() {
		for (int section = 1; section < 11; ++section) {
			writeSection(section);
		}

	}

	private static void loadAllSections() {
		for (int section = 1; section < 11; ++section) {
			readSection(section);
		}

	}

	private static void saveCurrentSlot() {
		if (selectedSlot >= 0 && selectedSlot < 7) {
			writeSection(2);
			// The guard keeps 12 + selectedSlot within the slot sections 12 to 18.
			writeSection(12 + selectedSlot);
			writeSection(5);
			writeSection(6);
			writeSection(7);
			writeSection(8);
			writeSection(9);
			writeSection(3);
			writeSection(4);
			writeSection(10);
		} else {
			return;
		}
	}

	private static void loadCurrentSlot() {
		if (selectedSlot >= 0 && selectedSlot < 7) {
			// Same section order as saveCurrentSlot. Section 2 (selectedSlot) comes first because
			// the slot section depends on it.
			readSection(2);
			readSection(12 + selectedSlot);
			readSection(5);
			readSection(6);
			readSection(7);
			readSection(8);
			readSection(9);
			readSection(3);
			readSection(4);
			readSection(10);
		} else {
			return;
		}
	}

	/**
	 * Sums the lengths of all earlier sections. If sectionLengths starts {12, 2, 2}, section 2 begins
	 * at 14. sectionOffset(33) is the whole record size.
	 */
	private static int sectionOffset(int section) {
		int pos = 0;

		for (int i = 0; i < section; ++i) {
			pos += sectionLengths[i];
		}

		return pos;
	}

	/**
	 * length counts bytes, one per value; a value keeps only its low 8 bits.
	 */
	private static void writeBytes(short[] values, int index, int step, int start, int length) {
		int end = start + length;

		for (; start < end; index += step) {
			saveData[start] = (byte) values[index];
			++start;
		}

	}

	/**
	 * length counts bytes, two per value. Returns the offset just past the last write.
	 */
	private static int writeShortsAdvance(short[] values, int index, int step, int start, int length) {
		int end = start + length;

		for (; start < end; index += step) {
			writeShortLittleEndian(saveData, start, values[index]);
			start += 2;
		}

		return start;
	}

	private static int readShorts(short[] values, int index, int step, int start, int length) {
		int end = start + length;

		for (; start < end; index += step) {
			short value;
			// A stored short equal to 66 leaves the target unchanged.
			if ((value = (short) readUnsignedShortLittleEndian(saveData, start)) != 66) {
				values[index] = value;
			}

			start += 2;
		}

		return start;
	}

	private static void readBytes(short[] values, int index, int step, int start, int length) {
		int end = start + length;

		for (; start < end; index += step) {
			int b;
			if ((b = saveData[start] & 255) != 66) {
				// Only the low byte is replaced; the upper 8 bits of the target are kept.
				values[index] &= -256;
				values[index] |= b;
			}

			++start;
		}

	}

	private static void writeSection(int section) {
		int pos = sectionOffset(section);
		short len = sectionLengths[section];
		int i;
		int j;
		if (section == 1) {
			writeShortLittleEndian(saveData, pos, inputFlags);
		} else if (section == 2) {
			writeShortLittleEndian(saveData, pos, selectedSlot);
		} else {
			if (section == 3) {
				for (i = 0; i < itemFlags.length; ++i) {
					writeShortLittleEndian(saveData, pos, itemFlags[i]);
					pos += 2;
				}

				for (i = 0; i < 4; ++i) {
					writeShortLittleEndian(saveData, pos, defenseTable[i]);
					pos += 2;
				}

				for (i = 0; i < 3; ++i) {
					for (j = 0; j < 4; ++j) {
						writeShortLittleEndian(saveData, pos, matrix[i][j]);
						pos += 2;
					}
				}
			} else if (section == 4) {
				writeBytes(hitTable, 0, 1, pos, len);
			} else if (section == 5) {
				writeBytes(levelTable, 0, 8, pos, len);
			} else if (section == 6) {
				writeBytes(levelTable, 1, 8, pos, len);
			} else if (section == 7) {
				writeBytes(itemRecords, 0, 6, pos, len);
			} else if (section == 8) {
				// Section 8 is 67 low bytes from defaultAttrs[2], [14], ... (stride 12), then 67
				// shorts from index 0 (stride 12, 134 bytes), then 36 consecutive shorts from
				// index 804. 67 * 12 = 804, so the last block follows the strided one.
				writeBytes(defaultAttrs, 2, 12, pos, 67);
				pos += 67;
				i = writeShortsAdvance(defaultAttrs, 0, 12, pos, 134);
				writeShortsAdvance(defaultAttrs, 804, 1, i, 72);
			} else if (section == 9) {
				for (i = 0; i < progressTable.length; ++i) {
					if (progressTable[i] != null) {
						for (j = 0; j < progressTable[i].length; ++j) {
							writeShortLittleEndian(saveData, pos, progressTable[i][j]);
							pos += 2;
						}
					}
				}
			} else if (section == 10) {
				if (counters == null) {
					counters = new int[16];
				}

				for (i = 0; i < counters.length; ++i) {
					writeShortLittleEndian(saveData, pos, counters[i]);
					pos += 2;
				}
			} else if (section >= 12 && section < 19) {
				for (i = 0; i < playedPages[selectedSlot].length; ++i) {
					saveData[pos++] = playedPages[selectedSlot][i];
				}

				for (i = 0; i < len - playedPages[selectedSlot].length; ++i) {
					pos = objects[activePage][i].writeState(saveData, pos);
				}
			}
		}

		// mark the section as written
		saveData[section - 1] = 1;
	}

	private static void readSection(int section) {
		// A section whose written flag in saveData[section - 1] is still 0 is left untouched.
		if (saveData[section - 1] != 0) {
			int pos = sectionOffset(section);
			short len = sectionLengths[section];
			int i;
			int j;
			if (section == 1) {
				short value;
				if ((value = (short) readUnsignedShortLittleEndian(saveData, pos)) != 66) {
					// On a short this mask clears every bit, so flags becomes the stored value.
					inputFlags &= -65536;
					inputFlags |= value;
				}
			} else if (section == 2) {
				short value;
				if ((value = (short) readUnsignedShortLittleEndian(saveData, pos)) != 66) {
					selectedSlot = value;
				}
			} else {
				if (section == 3) {
					for (i = 0; i < itemFlags.length; ++i) {
						itemFlags[i] = (short) readUnsignedShortLittleEndian(saveData, pos);
						pos += 2;
					}

					for (i = 0; i < 4; ++i) {
						defenseTable[i] = (short) readUnsignedShortLittleEndian(saveData, pos);
						pos += 2;
					}

					for (i = 0; i < 3; ++i) {
						for (j = 0; j < 4; ++j) {
							matrix[i][j] = (short) readUnsignedShortLittleEndian(saveData, pos);
							pos += 2;
						}
					}

					return;
				}

				if (section == 4) {
					readBytes(hitTable, 0, 1, pos, len);
				} else if (section == 5) {
					readBytes(levelTable, 0, 8, pos, len);
				} else if (section == 6) {
					readBytes(levelTable, 1, 8, pos, len);
				} else if (section == 7) {
					readBytes(itemRecords, 0, 6, pos, len);
				} else if (section == 8) {
					readBytes(defaultAttrs, 2, 12, pos, 67);
					pos += 67;
					i = readShorts(defaultAttrs, 0, 12, pos, 134);
					readShorts(defaultAttrs, 804, 1, i, 72);
				} else if (section == 9) {
					if (progressTable == null) {
						return;
					}

					for (i = 0; i < progressTable.length; ++i) {
						if (progressTable[i] != null) {
							for (j = 0; j < progressTable[i].length; ++j) {
								progressTable[i][j] = (short) readUnsignedShortLittleEndian(saveData, pos);
								pos += 2;
							}
						}
					}
				} else if (section == 10) {
					if (counters == null) {
						counters = new int[16];
					}

					for (i = 0; i < counters.length; ++i) {
						// Counters return sign-extended from 16 bits.
						counters[i] = (short) readUnsignedShortLittleEndian(saveData, pos);
						pos += 2;
					}
				} else if (section >= 12 && section < 19) {
					// The slot sections use selectedSlot rather than the section number, so
					// section 2 must be read before them, as loadCurrentSlot does.
					for (i = 0; i < playedPages[selectedSlot].length; ++i) {
						playedPages[selectedSlot][i] = saveData[pos++];
					}

					for (i = 0; i < len - playedPages[selectedSlot].length; ++i) {
						pos = objects[activePage][i].readState(saveData, pos);
					}
				}
			}
		}

	}

	private static void fillShorts(short[] data, int value) {
		// Only the low 16 bits of value are stored.
		value = (short) value;

		for (int i = 0; i < data.length; ++i) {
			data[i] = (short) value;
		}

	}

	private static short[][] readShortMatrix(DataInputStream input, int rowSize) {
		try {
			short[][] data = new short[input.readInt()][];

			for (int i = 0; i < data.length; ++i) {
				data[i] = readShortArray(input, rowSize);
			}

			return data;
		} catch (Exception e) {
		}

		// Any read failure discards the partial result and returns null.
		return null;
	}

	private static short[][][] readShortCube(DataInputStream input, int rowSize) {
		try {
			short[][][] data = new short[input.readInt()][][];

			for (int i = 0; i < data.length; ++i) {
				data[i] = new short[input.readInt()][];

				for (int j = 0; j < data[i].length; ++j) {
					data[i][j] = readShortArray(input, rowSize);
				}
			}

			return data;
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Writes into output[0..7], right-aligned ASCII, with unused leading places as 0 bytes. digits
	 * is the minimum digit count, padded with '0'. For example, 12345 with ',' gives "12,345" in
	 * places 2 to 7. output needs at least 8 bytes.
	 */
	private static void formatNumber(int value, byte[] output, int digits, char separator) {
		clearBytes(output);
		// Zero with one digit would otherwise produce no digit at all.
		if (value == 0 && digits == 1) {
			output[7] = 48;
		} else {
			for (int i = 7; i >= 0; --i) {
				if (value <= 0 && i < 8 - digits) {
					output[i] = 0;
				} else if (separator == 0 || (8 - i) % 4 != 0) {
					output[i] = (byte) (48 + value % 10);
					value /= 10;
				} else {
					output[i] = (byte) separator;
				}
			}
		}

	}

	private static void clearBytes(byte[] output) {
		for (int i = 0; i < output.length; ++i) {
			output[i] = 0;
		}

	}

	// each entry packs two 16-bit values into one int
	private static void saveState(int slot) {
		// Each entry packs two 16-bit values into one int, first value in the high half. For
		// example, cursorPosX 3 and cursorPosY 5 give 0x00030005. Only the high half comes back
		// sign-extended, so a negative second value would return as 65536 plus it.
		savedViewStates[slot][0] = (cursorPosX & '\uffff') << 16 | cursorPosY & '\uffff';
		savedViewStates[slot][1] = (hudWidth & '\uffff') << 16 | hudHeight & '\uffff';
		// cursorTargetY sits in the low half, so it is clamped to 0 before packing.
		if (cursorTargetY < 0) {
			cursorTargetY = 0;
		}

		savedViewStates[slot][2] = (cursorTargetX & '\uffff') << 16 | cursorTargetY & '\uffff';
		savedViewStates[slot][4] = inputState;
		savedViewStates[slot][3] = (cameraX & '\uffff') << 16 | cameraY & '\uffff';
	}

	private static void restoreState(int slot) {
		int values;
		// -1 means the entry was never saved (see resetStates). A pair of 0xFFFF values packs to
		// the same -1 and is skipped too.
		if ((values = savedViewStates[slot][0]) != -1) {
			setPointerPosition((values & -65536) >> 16, values & '\uffff');
		}

		if ((values = savedViewStates[slot][1]) != -1) {
			hudWidth = (values & -65536) >> 16;
			hudHeight = values & '\uffff';
		}

		if ((values = savedViewStates[slot][2]) != -1) {
			updateCursorPos((values & -65536) >> 16, values & '\uffff');
		}

		// inputState is restored only while cinematic is set.
		if (cinematic && (values = savedViewStates[slot][4]) != -1) {
			inputState = values;
		}

		if ((values = savedViewStates[slot][3]) != -1) {
			setCameraTarget((values & -65536) >> 16, values & '\uffff');
		}

	}

	private static void resetStates() {
		for (int i = 0; i < 3; ++i) {
			savedViewStates[i][0] = -1;
			savedViewStates[i][1] = -1;
			savedViewStates[i][2] = -1;
			savedViewStates[i][4] = -1;
			savedViewStates[i][3] = -1;
		}

	}

	/**
	 * Edges are inclusive, so the area spans width + 1 by height + 1 points.
	 */
	private static boolean isInside(int x, int y, int left, int top, int width, int height) {
		return x >= left && y >= top && x <= left + width && y <= top + height;
	}

	/**
	 * The tests are strict, so rectangles that only touch do not overlap.
	 */
	private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x2 < x1 + w1 && x2 + w2 > x1 && y2 < y1 + h1 && y2 + h2 > y1;
	}

	/**
	 * Reversing direction first drops the value to 0. Each call adds step * 12 * hz / 1000 (step
	 * 10 at hz 50 gives 6). With no key held the value is 0, and it stays within ±limit.
	 */
	private static int clampScroll(int value, int upKey, int downKey, int step, int limit) {
		if (hasKeyFlag(upKey)) {
			if (value < 0) {
				value = 0;
			}

			value += step * 12 * frameDelta / 1000;
		} else if (hasKeyFlag(downKey)) {
			if (value > 0) {
				value = 0;
			}

			value -= step * 12 * frameDelta / 1000;
		} else {
			value = 0;
		}

		return clamp(value, -limit, limit);
	}

	/**
	 * The projected corners are fixed point with 8 fraction bits. They are shifted to whole
	 * pixels, then the second corner becomes width and height.
	 */
	private static void projectPoint(int[] output, Sprite sprite, int anchor, int frame) {
		if (anchor >= 0) {
			sprite.getAnimFrameRect(output, anchor, frame, 0, 0, 0, 0, 0);
		} else {
			sprite.getFrameRect(output, frame, 0, 0, 0, 0, 0);
		}

		for (int i = 0; i < 4; ++i) {
			output[i] >>= 8;
		}

		output[2] -= output[0];
		output[3] -= output[1];
	}

	public static void project(Sprite sprite, int anchor, int frame) {
		projectPoint(clipRect, sprite, anchor, frame);
	}

	/**
	 * An overshoot of k lands k - 1 places in from the other end. With min 0 and max 4, -1 gives
	 * 4, -3 gives 2 and 5 gives 0. Longer overshoots are clamped.
	 */
	private static int wrapIndex(int value, int min, int max) {
		if (value < min) {
			value = max - (min - (value + 1));
		} else if (value > max) {
			value = min + (value - 1 - max);
		} else {
			return value;
		}

		value = clamp(value, min, max);
		return value;
	}

	private static int clamp(int value, int min, int max) {
		if (value < min) {
			value = min;
		} else if (value > max) {
			value = max;
		} else {
			return value;
		}

		return value;
	}

	/**
	 * An odd y needs flags bit 1. Without it nothing is written and false is returned.
	 */
	private static boolean showDialogueLine(int x, int y, int typeFlags, int reserved, int flagsOut) {
		if ((y & 1) != 0) {
			if ((inputFlags & 2) == 0) {
				return false;
			}

			Sound.play(103);
		}

		// Six big-endian ints (24 bytes) are written from the offset of the next slot. The fourth
		// is always 120, and dataPos is left just past the header.
		dataPos = dataOffsets[currentSlot + 1];
		writeIntBigEndian(dataBuffer, dataPos, x);
		dataPos += 4;
		writeIntBigEndian(dataBuffer, dataPos, y);
		dataPos += 4;
		writeIntBigEndian(dataBuffer, dataPos, typeFlags);
		dataPos += 4;
		writeIntBigEndian(dataBuffer, dataPos, 120);
		dataPos += 4;
		writeIntBigEndian(dataBuffer, dataPos, reserved);
		dataPos += 4;
		writeIntBigEndian(dataBuffer, dataPos, flagsOut);
		dataPos += 4;
		pushState(0);
		return true;
	}

	private static void pushShort(int value) {
		slotWidths[blockStackSize++] = (short) value;
		blockStackTop = blockStackSize;
	}

	/**
	 * Reads the most recent pushShort. With nothing pushed the index is -1 and this throws.
	 */
	private static short peekShort() {
		return slotWidths[blockStackTop - 1];
	}

	private static int lookupIndex(int left, int right) {
		// -1 in either argument gives -1.
		return left != -1 && right != -1 ? indexTable[left][1] + right : -1;
	}

	private static int portraitTop(int index) {
		if (isSmall) {
			return 84;
		} else {
			int b = 42;
			switch (index) {
			case 0:
				b = 42;
				break;
			case 1:
				b = 42;
				break;
			case 2:
				b = 41;
				break;
			case 3:
				b = 42;
				break;
			case 4:
				b = 41;
				break;
			case 5:
				b = 39;
				break;
			case 6:
				b = 44;
				break;
			case 7:
				b = 38;
				break;
			case 8:
				b = 40;
				break;
			case 9:
				b = 43;
			}

			// Indices outside 0 to 9 use 42.
			return (activeSlot2 != -1 ? 124 - b : anchorY + viewHeight - b) + 0;
		}
	}

	private static int portraitLeft(int index) {
		if (isSmall) {
			return 29;
		} else {
			int b = 56;
			switch (index) {
			case 0:
				b = 49;
				break;
			case 1:
				b = 56;
				break;
			case 2:
				b = 48;
				break;
			case 3:
				b = 49;
				break;
			case 4:
				b = 59;
				break;
			case 5:
				b = 59;
				break;
			case 6:
				b = 53;
				break;
			case 7:
				b = 46;
				break;
			case 8:
				b = 49;
				break;
			case 9:
				b = 49;
			}

			int spacing;
			// For example, with index 0 (49) the result is 79 at 16 rows and 39 at 32.
			switch (portraitAction) {
			case 0:
				spacing = 0;
				break;
			case 16:
				spacing = 128 - b;
				break;
			case 32:
				spacing = (128 - b) / 2;
				break;
			default:
				spacing = b;
			}

			return spacing;
		}
	}

	private static boolean advanceTextRow() {
		// The strict test keeps lineOffset always below lineCount. hasNextTextRow makes the same check
		// without spending.
		if (lineOffset + rowSizes[currentIndex] < lineCount) {
			lineOffset += rowSizes[currentIndex];
			return true;
		} else {
			return false;
		}
	}

	private static boolean hasNextTextRow() {
		return lineOffset + rowSizes[currentIndex] < lineCount;
	}

    private static void layoutMessage(boolean reset) {
        short nSlots;
        if ((nSlots = peekShort()) > 0) {
            if (reset) {
                // The argument is 50 when there is no portrait and 30 when there is one.
                resetProgress(portraitId == -1 ? 50 : 30);
                if (portraitSpriteSlot != -1) {
                    // The same hide/show pair ends every sprite handle in this class before the
                    // handle is set back to -1.
                    hideSprite(portraitSpriteSlot);
                    unfreezeSprite(portraitSpriteSlot);
                    portraitSpriteSlot = -1;
                }
                portraitSpriteSlot = -1;
                animating = false;
            }
            currentTextId = nSlots;
            byte[] itemInfo = getBlock(currentTextId);
            setFontStyle(fontSprites[0], 0);
            // Wrap width for wrapText: fixed at 191 in two-column mode, otherwise the panel
            // width less the margin and 36.
            int charsPerLine = twoColumn ? 191 : panelWidth - textMargin - 36;
            int nSlot = twoColumn ? 10 : 3;
            lineCount = fontSprites[0].wrapText(itemInfo, charsPerLine);
            // 12 pixels per row plus 6: 42 for 3 rows, 126 for 10. The panel grows upward from
            // panelBottom.
            panelHeight = nSlot * 12 + 6;
            panelTop = panelBottom - panelHeight;
            int whichRow;
            int nRow;
            int nIcon = lineCount;
            // Adds one extra, partly filled row when the lines don't divide evenly. With 3 lines
            // per row, 7 lines give 3 rows and 6 lines give 2. Zero lines give no rows, and
            // currentIndex stays 0.
            if (nIcon % nSlot == 0) {
                whichRow = 1;
            } else {
                whichRow = 0;
            }
            nRow = (nIcon / nSlot) + (whichRow != 0 ? 0 : 1);
            currentIndex = 0;
            for (int nCount = 0, i = 0; i < nRow; i++) {
                // Example: 7 lines at 3 per row start as 3,3,1, and the last two rows become 2,2,
                // giving 3,2,2. A single row is never rebalanced, because that needs i > 0.
                rowSizes[i] = (byte) nSlot;
                if (i == nRow - 1) {
                    // A single leftover line is moved together with one line of the previous row
                    if (nIcon % nSlot == 1 && i > 0) {
                        rowSizes[i] = (byte) ((nIcon % nSlot) + 1);
                        rowSizes[i - 1] = (byte) (nSlot - 1);
                    }
                }
                // currentIndex counts the rows that start before lineOffset. With rows 3,2,2 and
                // lineOffset 5 it ends at 2, the row that begins at line 5.
                if (nCount < lineOffset) {
                    nCount += rowSizes[i];
                    currentIndex++;
                }
            }

            // On the first row of the last block the left sprite is removed; anywhere else it is
            // created if missing. In both cases the right sprite exists only while hasNextTextRow()
            // holds.
            if (lineOffset == 0 && blockStackTop >= blockStackSize) {
                if (panelLeftSprite != -1) {
                    hideSprite(panelLeftSprite);
                    unfreezeSprite(panelLeftSprite);
                    panelLeftSprite = -1;
                }

                if (hasNextTextRow()) {
                    if (panelRightSprite == -1) {
                        panelRightSprite = addSprite(actors[5], 0, 0, 0, 2, 0, 2, false, false, -1, -1, 0, 0);
                    }
                } else if (panelRightSprite != -1) {
                    hideSprite(panelRightSprite);
                    unfreezeSprite(panelRightSprite);
                    panelRightSprite = -1;
                }
            } else {
                if (panelLeftSprite == -1) {
                    panelLeftSprite = addSprite(actors[5], 0, 0, 0, 3, 0, 2, false, false, -1, -1, 0, 0);
                }

                if (hasNextTextRow()) {
                    if (panelRightSprite == -1) {
                        panelRightSprite = addSprite(actors[5], 0, 0, 0, 2, 0, 2, false, false, -1, -1, 0, 0);
                    }
                } else if (panelRightSprite != -1) {
                    hideSprite(panelRightSprite);
                    unfreezeSprite(panelRightSprite);
                    panelRightSprite = -1;
                }
            }
        }
    }

    private static void resetCounters() {
        blockStackSize = 0;
        blockStackTop = 0;
    }

    private static void addPortraitSprite() {
        if (currentGroup == null) {
            return;
        }
        int whichX;
        int whichY;
        int relX;
        whichX = portraitLeft(portraitId);
        whichY = portraitTop(portraitId);
        relX = twoColumn || portraitAction < 0 ? 0 : 0 + portraitAction;
        if (sliding) {
            // start off-panel so the portrait can slide in
            if (slideSide == 0) {
                // Starts 140 pixels off to the chosen side. The update message then moves it back
                // to its resting X over 600 ms.
                whichX -= 140;
            } else {
                whichX += 140;
            }
        }
        portraitSpriteSlot = addSprite(currentGroup, 0, whichX, whichY, relX, -1, 2, false, false, -1, -1, 0, 0);
    }

    private static boolean checkBarAt(int whichY) {
        boolean refreshStopped;
        refreshStopped = drawPrompt(panelLeft + 0 + textOffsetX, whichY, panelHeight, lineOffset,
                rowSizes[currentIndex]);
        return refreshStopped;
    }

    /// @return always true; the whole block is drawn at once
    private static boolean drawBlockText() {
        byte[] itemInfo;
        int textRow;

        itemInfo = getBlock(currentTextId);
        setFontStyle(fontSprites[0], 0);
        applyFontTint(fontSprites[0], 0);

        textRow = clampProgress(itemInfo.length);
        setPendingRange(charIndex, textRow);

        drawWrappedText(fontSprites[0], overlayGraphics, itemInfo, 34, -1, 20, 0, -1, -1);
        return true;
    }

    private static void handleSceneMessage(int uIndex, int uMsg) {
        // MSG_UPDATE
        if (uMsg == 2) {
            dirty = true;

            if (sliding) {
                // slideTime accumulates frame time and is clamped at 600 ms, which ends the
                // slide.
                slideTime += frameDelta;
                if (slideTime >= 600) {
                    slideTime = 600;
                    sliding = false;
                }

                if (portraitSpriteSlot != -1) {
                    // Moves linearly from the off-panel start, 140 pixels out, to the resting X as
                    // slideTime goes from 0 to 600.
                    int whichX = interpolate(
                            slideSide == 0 ? portraitLeft(portraitId) - 140 : portraitLeft(portraitId) + 140,
                            portraitLeft(portraitId), slideTime, 0, 600);
                    int whichY = portraitTop(portraitId);
                    setSpritePosition(portraitSpriteSlot, whichX, whichY);
                }
            } else {
                advanceProgress();
            }

            if (twoColumn) {
                stopProgress();
            }

            if (portraitSpriteSlot != -1) {
                // While text is animating, initDelay counts 20 updates and then rebuilds the
                // portrait sprite once. Past 0 it drops to -1 and stops, until a non-animating
                // update resets it to 20.
                if (animating) {
                    if (initDelay >= 0) {
                        initDelay--;
                    }

                    if (initDelay == 0) {
                        if (portraitSpriteSlot != -1) {
                            hideSprite(portraitSpriteSlot);
                            unfreezeSprite(portraitSpriteSlot);
                            portraitSpriteSlot = -1;
                        }

                        addPortraitSprite();
                    }
                } else {
                    initDelay = 20;
                }
            }

            boolean bActionValid = isActionHeld(262176);
            // A positive delay from the init record acts as a confirm press once it runs out. A
            // delay of 0 never triggers it.
            if (delayTimer > 0) {
                delayTimer -= frameDelta;
                if (delayTimer <= 0) {
                    delayTimer = 0;
                    bActionValid = true;
                }
            }

            if (bActionValid) {
                if (animating || dialogOpen) {
                    // advanceTextRow is only tried when another block is queued. With no queued block,
                    // or a failed spend, the scene is closed.
                    if (peekShort() <= 0 || !advanceTextRow()) {
                        if (waitPending) {
                            queueAction(17);
                        }
                        popState();
                    } else {
                        layoutMessage(true);
                    }
                }
            } else if (isActionHeld(2064) && (lineOffset != 0 || blockStackTop < blockStackSize) && animating) {
                // step back one row, or move on to the next block
                if (lineOffset != 0) {
                    int nStep = currentIndex > 0 ? currentIndex - 1 : 0;
                    // Subtracts the size of the row before currentIndex, so lineOffset lands on
                    // the start of the previous row.
                    lineOffset -= rowSizes[nStep];
                } else if (blockIndex < blockCount) {
                    lineOffset = 0;
                    blockIndex++;
                }
                layoutMessage(true);
            } else if (isActionHeld(8256) && animating && advanceTextRow()) {
                layoutMessage(true);
            } else if (isActionHeld(65536) && skipRequested) {
                // "Skip" in a cutscene that opcode 133 allows to be skipped: the line closes and
                // the running pages run through to their end.
                popState();
                runSequenceLoop();
            }

            // wasSliding is stored at the end of the paint message and starts true. This sets all
            // four low refresh bits that the paint message tests.
            if (wasSliding) {
                dialogTimer |= 0xf;
            }

            // With previous tile id 4 or 28, page scripts and pointer release are skipped for this
            // update.
            if (stateBelow(uIndex) != 4 && stateBelow(uIndex) != 28) {
                runPageScripts();
                handlePointerRelease();
                return;
            }
        }
        // MSG_PAINT
        else if (uMsg == 3) {
            if (stateBelow(uIndex) != 4 && stateBelow(uIndex) != 28) {
                drawBottomBar();
                if (showOverlay) {
                    drawTopBar();
                    drawTable(13, 0, 0);
                    drawBars();
                }
            }

            if (portraitSpriteSlot != -1) {
                // Only the low 31 bits of the slot's state flag decide looping. The top bit is
                // tested separately below.
                setSpriteDrawable(portraitSpriteSlot, (stateFlags[currentSlot] & 0x7fffffff) == 0);
            } else {
                addPortraitSprite();
            }

            if ((dialogTimer & 0xf) == 15) {
                paintStateBelow(uIndex, 15);
            }

            int nLeft;
            int nTop;
            setClipRegion(overlayGraphics, 0);

            // panel background
            if (peekShort() > 0 && !sliding) {
                if (twoColumn) {
                    drawSimpleBubble(-51, -16, 230, 180, -1, -1, 200, false, false, 4095, -2236963);
                    overlayGraphics.setColor(-2236963);
                    overlayGraphics.drawRect(-46, -1, 75, 85);
                    overlayGraphics.setClip(-45, 0, 73, 83);
                } else {
                    nTop = panelTop + 0;
                    if (stateBelow(uIndex) == 28) {
                        // With previous tile id 28 the panel is pinned at y = 25 instead of
                        // sitting above panelBottom.
                        nTop = 25;
                    }
                    drawSimpleBubble(panelLeft + 0, nTop, panelWidth, panelHeight, portraitX + 0,
                            panelBottom + 0, 200, slideSide == 0, true, -16777216, -2236963);
                    // The two side sprites sit 10 pixels inside the left and right panel edges, at
                    // half the panel height.
                    setSpritePosition(panelLeftSprite, panelLeft + 0 + 10, nTop + (panelHeight >> 1));
                    setSpritePosition(panelRightSprite, panelLeft + 0 + panelWidth - 10, nTop + (panelHeight >> 1));
                }
            }

            paintSprites(-1, false);
            setClipRegion(overlayGraphics, 0);

            if (sliding) {
                setSpriteDrawable(panelLeftSprite, false);
                setSpriteDrawable(panelRightSprite, false);
            }

            // panel text and buttons
            if (peekShort() > 0 && !sliding) {
                boolean reachedEndOfItem;
                if (twoColumn) {
                    reachedEndOfItem = drawBlockText();
                } else {
                    nTop = panelTop + 0;
                    if (stateBelow(uIndex) == 28) {
                        nTop = 25;
                    }
                    reachedEndOfItem = checkBarAt(nTop);
                }
                // The draw result decides whether the panel counts as animating. In two-column
                // mode it is always true.
                animating = reachedEndOfItem;

                int nBottom;
                if (twoColumn) {
                    nLeft = 179;
                    nBottom = 164;
                } else {
                    nLeft = panelLeft + 0 + panelWidth;
                    nBottom = panelTop + 0 + panelHeight;
                }
                nTop = nBottom;
                if (stateBelow(uIndex) == 28) {
                    nTop = 25 + panelHeight;
                }
                // Places the help sprite 9 pixels in from the panel's bottom-right corner.
                nLeft -= 9;
                nTop -= 9;

                // The help sprite is created only while animating and not spendable. It follows
                // the corner while unspendable and is removed once hasNextTextRow() holds.
                if (!hasNextTextRow() && helpButton == -1 && animating) {
                    helpButton = addSprite(actors[2], 0, nLeft, nTop, 14, 0, 2, false, false, -1, -1, 0, 0);
                } else if (!hasNextTextRow() && helpButton != -1) {
                    setSpritePosition(helpButton, nLeft, nTop);
                } else if (hasNextTextRow() && helpButton != -1) {
                    hideSprite(helpButton);
                    unfreezeSprite(helpButton);
                    helpButton = -1;
                }

                // The top bit of this entry's state flag enables looping of the side sprites,
                // which follows the animating state.
                if ((stateFlags[uIndex] & 0x80000000) != 0) {
                    if (panelRightSprite != -1) {
                        if (animating && !isPoolFlagged(panelRightSprite)) {
                            setSpriteDrawable(panelRightSprite, true);
                        } else if (!animating) {
                            setSpriteDrawable(panelRightSprite, false);
                        }
                    }

                    if (panelLeftSprite != -1) {
                        if (animating && !isPoolFlagged(panelLeftSprite)) {
                            setSpriteDrawable(panelLeftSprite, true);
                        } else if (!animating) {
                            setSpriteDrawable(panelLeftSprite, false);
                        }
                    }
                }
            }
            wasSliding = sliding;
        }
        // MSG_INIT
        else if (uMsg == 0) {
            // The init record is six 4-byte ints in a fixed order: block id, layout flags,
            // portrait id, panel width, portrait action and auto-advance delay. After reading
            // them, dataPos is 24 bytes past the slot offset.
            dataPos = dataOffsets[currentSlot];
            int blockId = readIntBigEndian(dataBuffer, dataPos);
            dataPos += 4;
            int layoutFlags = readIntBigEndian(dataBuffer, dataPos);
            dataPos += 4;
            portraitId = readIntBigEndian(dataBuffer, dataPos);
            dataPos += 4;
            panelWidth = readIntBigEndian(dataBuffer, dataPos);
            dataPos += 4;
            portraitAction = readIntBigEndian(dataBuffer, dataPos);
            dataPos += 4;
            delayTimer = readIntBigEndian(dataBuffer, dataPos);
            dataPos += 4;

            // Centres the panel on a 128-pixel-wide screen: a width of 100 gives a left edge of
            // 14.
            panelLeft = (128 - panelWidth) >> 1;
            // Layout flag bits: 0xF0 is the slide side, 0xF00 equal to 0x100 selects two-column
            // mode, and 0x1000 makes the portrait slide in.
            slideSide = (layoutFlags & 0xF0);
            twoColumn = (layoutFlags & 0xF00) == 0x100;
            sliding = (layoutFlags & 0x1000) != 0;
            slideTime = 0;

            // portraitAction is replaced by the looked-up index here, before addPortraitSprite
            // reads it.
            portraitAction = lookupIndex(portraitId, portraitAction);
            pushShort(blockId);

            int rowCount;
            currentGroup = null;
            // rowCount is only an alias of portraitId; -1 means this scene has no portrait.
            if ((rowCount = portraitId) != -1) {
                short sId = indexTable[rowCount][2];
                // reuse an already loaded sprite, otherwise load it into the next layer slot
                if (isLoadedId(sId)) {
                    currentGroup = findLayer(sId);
                } else {
                    // The slot's id is overwritten before the old sprite is disposed, so
                    // isLoadedId never finds a disposed sprite while the slot is being replaced.
                    loadedIds[nextLayerSlot] = -235;
                    if (layers[nextLayerSlot] != null) {
                        layers[nextLayerSlot].release();
                    }
                    layers[nextLayerSlot] = null;
                    // Frees the disposed sprite's memory before createSprite allocates the new one.
                    System.gc();

                    loadedIds[nextLayerSlot] = sId;
                    layers[nextLayerSlot] = createSprite(sId, -1, true, false);
                    currentGroup = layers[nextLayerSlot];
                    // Adding 4 mod 3 steps the slot 0 -> 1 -> 2 -> 0. This requires layers and
                    // loadedIds to hold at least three entries and nextLayerSlot to stay in 0..2.
                    nextLayerSlot = (byte) ((nextLayerSlot + 4) % 3);
                }
            }

            portraitSpriteSlot = -1;
            lineOffset = 0;
            textOffsetX = 0;
            textMargin = 0;
            currentIndex = 0;
            rowSizes[0] = (byte) (twoColumn ? 10 : 3);
            if (rowCount == -1) {
                portraitX = -1;
            } else {
                // A slide side other than 0, 0x10 or 0x20 leaves portraitX at its previous value.
                switch (slideSide) {
                    case 0:
                        portraitX = 47;
                        break;
                    case 0x10:
                        portraitX = 81;
                        break;
                    case 0x20:
                        portraitX = 64;
                        break;
                    default:
                        break;
                }
            }
            panelBottom = portraitTop(1) - 2;
            setTextAlign(fontSprites[0], false);
            setTextAlign(fontSprites[0], false);
            restoreTextAlign(fontSprites[0], false);
            restoreTextAlign(fontSprites[0], false);
            panelLeftSprite = panelRightSprite = -1;
            prepareCount = 0;
            dirty = true;
        }
        // MSG_DESTROY
        else if (uMsg == 1) {
            if (portraitSpriteSlot != -1) {
                hideSprite(portraitSpriteSlot);
                unfreezeSprite(portraitSpriteSlot);
                portraitSpriteSlot = -1;
            }
            currentGroup = null;
            portraitAction = -1;
            portraitId = -1;

            // Releases all four sprite handles and resets the block counters, so a later init
            // starts with none.
            resetCounters();
            if (panelLeftSprite != -1) {
                hideSprite(panelLeftSprite);
                unfreezeSprite(panelLeftSprite);
                panelLeftSprite = -1;
            }
            if (panelRightSprite != -1) {
                hideSprite(panelRightSprite);
                unfreezeSprite(panelRightSprite);
                panelRightSprite = -1;
            }
            if (helpButton != -1) {
                hideSprite(helpButton);
                unfreezeSprite(helpButton);
                helpButton = -1;
            }
            dirty = false;
        }
        // MSG_LAYER_PREPARE_SHOW
        else if (uMsg == 5) {
            // animating is true when no block is queued. layoutMessage resets only on the first show
            // after init, because prepareCount is cleared there.
            animating = peekShort() <= 0;
            refreshPanels();
            layoutMessage(prepareCount++ == 0);
            // Page 11 is pushed unless the previous tile id is 28.
            setSelection(stateBelow(uIndex) != 28 ? 11 : 0, 0);

            if (portraitSpriteSlot != -1) {
                setSpriteDrawable(portraitSpriteSlot, true);
            }

            if (panelRightSprite != -1) {
                setSpriteDrawable(panelRightSprite, true);
            }

            if (panelLeftSprite != -1) {
                setSpriteDrawable(panelLeftSprite, true);
            }

            if (helpButton != -1) {
                setSpriteDrawable(helpButton, true);
            }

            disableLeftSlot();
            disableRightSlot();
        }
        // MSG_LAYER_PREPARE_HIDE
        else if (uMsg == 4) {
            if (portraitSpriteSlot != -1) {
                setSpriteDrawable(portraitSpriteSlot, false);
            }

            if (panelRightSprite != -1) {
                setSpriteDrawable(panelRightSprite, false);
            }

            if (panelLeftSprite != -1) {
                setSpriteDrawable(panelLeftSprite, false);
            }

            if (helpButton != -1) {
                setSpriteDrawable(helpButton, false);
            }

            if (leftButton != -1) {
                setSpriteDrawable(leftButton, false);
            }

            if (rightButton != -1) {
                setSpriteDrawable(rightButton, false);
            }

            enableLeftSlot();
            enableRightSlot();
        }
    }

    private static void openCloseUp(int uIndex, int uMsg) {
        if (selectedCell == -1) {
            resetView();
            drawMenuOverlay(-1);
            fillStripes(uMsg, anchorX, 0, clipWidth, viewHeight, 2);
        }

        // Writes uIndex as the first int of the next slot's record before pushing state 1.
        // dataOffsets must have an entry for currentSlot + 1.
        dataPos = dataOffsets[currentSlot + 1];
        writeIntBigEndian(dataBuffer, dataPos, uIndex);
        dataPos += 4;

        pushState(1);
        selectionChanged = false;
    }

    private static void highlightCell(int selId) {
        int pIdx;
        // Draws into the back buffer, then always switches to screenGraphics afterwards, whatever
        // overlayGraphics held on entry.
        overlayGraphics = backdropGraphics;
        // On MIDP, setColor uses only the low 24 bits, so the top byte has no effect.
        overlayGraphics.setColor(0xFFFFFFFE);
        for (pIdx = 0; pIdx < pageCells[activePage].length; ++pIdx) {
            if (pageCells[activePage][pIdx].getParam(2) == selId) {
                // The outline is inset 1 pixel on every side. Only the first cell whose id matches
                // is drawn.
                overlayGraphics.drawRect(
                        pageCells[activePage][pIdx].getAttr(2) + 1,
                        pageCells[activePage][pIdx].getAttr(3) + 1,
                        pageCells[activePage][pIdx].getParam(0) - 2,
                        pageCells[activePage][pIdx].getParam(1) - 2);
                break;
            }
        }

        overlayGraphics = screenGraphics;
    }

    private static void handleCloseUp(int uMsg) {
        if (uMsg == 2) {
            refreshSprites(-1);
            movePointer();

            runPageScripts();
            if (!consumeAction(0x10)
                    && (currentWait != -1 || !isActionHeld(0x10000)
                            || canStartWait() || debugMode)) {
                if (selectionChanged
                        && (consumeAction(0x10)
                                || currentWait == -1 && isActionHeld(0x10000)
                                && canStartWait())) {
                    runSequenceLoop();
                    if (!consumeAction(0x10)) {
                        // Returning here skips handlePointerRelease after the state is popped.
                        popState();
                        return;
                    }
                } else if (isActionHeld(262176)) {
                    handleSelect();
                }
            } else if (!consumeAction(0x10)) {
                debugMode = false;
                popState();
                return;
            }
            handlePointerRelease();
        } else if (uMsg == 3) {
            setClipRegion(overlayGraphics, 1);
            // Anchor 20 is TOP|LEFT, which places the image at (0, 24), the top of the 128x100
            // view area set on show.
            overlayGraphics.drawImage(topBarImage, 0, 24, 20);

            centerCellById(currentPage);
            centerGroupSprites(defaultMenu, currentPage, true);
            highlightCell(currentPage);
            paintObjects(defaultMenu, currentPage, true, 0);

            if (itemFlags[16] != 2 && (inputFlags & 8) == 8) {
                updateRandomSpawns();
            }

            drawBottomBar();
            if (showOverlay) {
                drawTopBar();
                drawTable(13, 0, 0);
                drawBars();
            }
        } else if (uMsg == 0) {
            dataPos = dataOffsets[currentSlot];
            // The single int in the record selects the starting page and cell.
            activeKind = readIntBigEndian(dataBuffer, dataPos);
            dataPos += 4;
            currentPage = activeKind;
            selectedCell = activeKind;
        } else if (uMsg == 1) {
            savedViewStates[2][0] = savedViewStates[2][1] = savedViewStates[2][2] = savedViewStates[2][4] = savedViewStates[2][3] = -1;
            scrollPos = 0;
            scrollTarget = -1;
            activeKind = 0;
            currentPage = 0;
            selectedCell = -1;
            if (selectionChanged) {
                // Keeps only bit 0x1000 of the old input state and combines it with the stored
                // action value.
                inputState = savedViewStates[1][4] | (inputState & 0x1000);
            }
            selectionChanged = false;

            if (pauseFlag) {
                selectedSequence = -1;
                refreshPanels();
            }
        } else if (uMsg == 5) {
            // The view is 128x100 starting 24 pixels down. Both anchor and bound fields receive
            // these values.
            setBounds(0, 24, 128, 100);

            scrollWidth = clipWidth;
            scrollHeight = viewHeight;
            scrollPos = 0;
            scrollTarget = scrollWidth;
            // With a 128x100 view this is (32, 75): a quarter of the width, and the height less a
            // quarter.
            placePointer(clipWidth >> 2, viewHeight - (viewHeight >> 2));
            selectedSequence = -1;
            if (selectionChanged) {
                selectedSequence = (short) Sequence.indexOf(objects[activePage][keypadHotspots[cursorCell]].getAttr(1));
                requestPage(selectedSequence);
                queueAction(101);
            }

            if (!hasActivePages() && pendingPage == -1) {
                popInputState();
            }

            setSlotStates(0xF02, buttons[activePage].getParam(8), buttons[activePage].getParam(9));

            setSelection(4, 0);
            setScrollIndex(0, 0);
            // Restores slot 2, which the hide message saved with saveState(2).
            restoreState(2);
            return;
        } else if (uMsg == 4) {
            saveState(2);
            if (itemFlags[16] != 2 && (inputFlags & 8) == 8) {
                updateRandomSpawns();
            }
        }
    }

    /**
     * Centres the entries of the active page that match the group mask and value.
     */
    private static void centerGroupSprites(int group, int arg, boolean flag2) {
        int i;
        for (i = 0; i < objects[activePage].length; ++i) {
            if (objects[activePage][i] == null)
                continue;

            if (group != -1 && (objects[activePage][i].getAttr(4) & group) == 0) {
                continue;
            }

            boolean bShow;
            if (objects[activePage][i].kind == 1
                    || objects[activePage][i].kind == 2) {
                if (arg != 0) {
                    bShow = objects[activePage][i].getParam(5) == arg;
                } else {
                    bShow = objects[activePage][i].getParam(5) == arg
                            || objects[activePage][i].getParam(5) == 14;
                }
            } else if (objects[activePage][i].kind == 3) {
                bShow = objects[activePage][i].getParam(4) == arg;
            } else {
                bShow = objects[activePage][i].kind != 4 || arg == 0 && flag2;
            }
            if (!bShow) {
                continue;
            }

            if (objects[activePage][i].kind == 3) {
                short f1 = objects[activePage][i].getAttr(5);
                // project leaves the projected size in clipRect[2] and [3], which are read next.
                project(objects[activePage][i].sprite, f1, 0);

                int w = clipRect[2];
                int h = clipRect[3];
                // Centred in a 128x100 area: a width of 40 gives x = 44.
                int nX = (128 - w) / 2;
                int nY = (100 - h) / 2;

                objects[activePage][i].setAttr(2, nX);
                objects[activePage][i].setAttr(3, nY);
            } else if (objects[activePage][i].kind == 1
                    || objects[activePage][i].kind == 2) {
                short width = objects[activePage][i].getParam(3);
                short height = objects[activePage][i].getParam(4);
                int nX = (128 - width) / 2;
                int nY = (100 - height) / 2;

                objects[activePage][i].setAttr(2, nX);
                objects[activePage][i].setAttr(3, nY);
            }
        }
    }

    private static void centerCellById(int id) {
        int pIdx;
        for (pIdx = 0; pIdx < pageCells[activePage].length; ++pIdx) {
            if (pageCells[activePage][pIdx].getParam(2) == id) {
                // Uses the same 2-pixel reduction as the highlight outline. A cell value of 50
                // gives w = 48 and x = 40, and y is shifted 24 down to the view top.
                int w = pageCells[activePage][pIdx].getParam(0) - 2;
                int h = pageCells[activePage][pIdx].getParam(1) - 2;
                int nX = (128 - w) / 2;
                int nY = (100 - h) / 2 + 24;

                pageCells[activePage][pIdx].setAttr(2, nX);
                pageCells[activePage][pIdx].setAttr(3, nY);
                break;
            }
        }
    }

    private static void clearState() {
        clearObjects();
        clearScripts();
        releaseSprites();
        resetPanelState();

        if (slotTaken != null) {
            for (int i = 0; i < slotTaken.length; i++) {
                // -1 marks a slot as free.
                slotTaken[i] = -1;
            }
        }
    }

    /**
     * Returns a new array on each call, so callers may keep or modify it.
     */
    private static int[] getBounds() {
        return new int[] { anchorX, anchorY, clipWidth, viewHeight };
    }

    private static void setBounds(int x, int y, int width, int height) {
        anchorX = x;
        anchorY = y;
        clipWidth = width;
        viewHeight = height;
        boundsLeft = x;
        boundsTop = y;
        boundsWidth = width;
        boundsHeight = height;
    }

    /**
     * Scans tile records 4 to 65, each 12 shorts long. Both bits of a mask must be set, and a tile
     * matching both masks takes only the first branch. The scan returns at the first script it
     * starts, so later tiles are neither swapped nor checked in that call.
     */
    private static boolean checkTileTriggers(boolean bl, boolean bl2) {
        for (int i = 0; i < 62; ++i) {
            if ((defaultAttrs[(3 + (i + 1)) * 12 + 0] & 520) == 520) {
                if (bl) {
                    setAttrRecord(3 + (i + 1), 264);
                }
                if (bl2) {
                    // The high byte of field 1 picks the table. Entry 7 holds the script for this
                    // trigger and -1 means none. A script whose page is already active is skipped,
                    // so it never starts twice.
                    short script = progressTable[defaultAttrs[(i + 3 + 1) * 12 + 1] >> 8][7];
                    if (script != -1 && !isPageActive((int) script)) {
                        requestPage(script);
                        return true;
                    }
                }
            } else if ((defaultAttrs[(3 + (i + 1)) * 12 + 0] & 528) == 528) {
                if (bl) {
                    setAttrRecord(3 + (i + 1), 516);
                }
                if (bl2) {
                    short script = progressTable[defaultAttrs[(i + 3 + 1) * 12 + 1] >> 8][10];
                    if (script != -1 && !isPageActive((int) script)) {
                        requestPage(script);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Toggles blinkFlag once the frame deltas add up to blinkPeriod. The timer restarts at 0, so
     * any overshoot is dropped. The target object shows frame 0 while the flag is set and frame 1
     * otherwise.
     */
    private static void updateFlashCycle() {
        if (blinkEnabled) {
            blinkTimer += frameDelta;
            if (blinkTimer >= blinkPeriod) {
                blinkFlag = !blinkFlag;
                blinkTimer = 0;
                if (blinkTarget != -1) {
                    setObjectValue(Sequence.find(blinkTarget).index, blinkFlag ? 0 : 1);
                }
            }
        }
    }

    private static void updateStage(int n) {
        if (n == 2) {
            handleKeys();
            if (consumeAction(23)) {
                cursorMode = 0;
                initSprite(menuIndexes[1], null, 0, 0, 0, 0, 0, 0, false, false, 0, 0, 0, 0);
                menuIndexes[1] = addSpriteSimple(null, 0, 0, 0, 0, 0, 0, true);
            }
            updateCursor();
            runPageScripts();
            if (isActionHeld(262176)) {
                runCommand(46, 0);
            }
            updateFlashCycle();
            handlePointerRelease();
        } else if (n == 3) {
            drawPendingText();
            if (itemFlags[16] != 2 && (inputFlags & 8) == 8) {
                updateRandomSpawns();
            }
            if (tooltipVisible) {
                // The box is 16 pixels wider than the text. It is then clamped to the 128-pixel
                // screen, so a wide tooltip moves left rather than off the edge.
                int n2 = fontSprites[0].measureWidth(getBlock(tooltipBox[2]), -1, -1, false, false) + 16;
                if (tooltipBox[0] + n2 > 128) {
                    tooltipBox[0] = (short)(128 - n2);
                } else if (tooltipBox[0] < 0) {
                    tooltipBox[0] = 0;
                }
                drawSimpleBubble(tooltipBox[0], tooltipBox[1], n2, 17, -1, -1, 200, false, false, -16777216, -2236963);
                drawTextById(tooltipBox[2], tooltipBox[0], tooltipBox[1], n2, 17, 2560);
            }
            drawBottomBar();
            if (showOverlay) {
                drawTopBar();
                drawTable(13, 0, 0);
                drawBars();
            }
            if (!statusHidden && statusText != null && (inputState & 4096) != 4096 && belowPaintDepth == 0) {
                updateObjectSize(statusObjectIndex);
                // A 120-wide box centred over clipRect and kept between 1 and clipWidth-121. For
                // example, clipRect x=100 and width 20 give 100+10-60 = 50.
                int textX = clamp(clipRect[0] + (clipRect[2] >> 1) - 60, 1, clipWidth - 120 - 1);
                int textY = clipRect[1] - 15;
                // The clip is reset to the full 128x160 screen so the box above clipRect is not
                // cut off.
                GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
                drawSimpleBubble(textX, textY, 120, 15, -1, -1, 200, false, false, -16777216, -2236963);
                drawTextBox(statusText.getBytes(), textX, textY, 120, 15, 2560, 0);
            }
            updateSpritePositions();
        } else if (n == 0) {
            // The slot's data starts with a 4-byte scene id. dataPos is moved past it before
            // writeSection reads on from there.
            dataPos = dataOffsets[currentSlot];
            selectedSlot = readIntBigEndian(dataBuffer, dataPos);
            dataPos += 4;
            writeSection(2);
            saveGame();
            defaultMenu = (inputFlags & 8) == 8 ? 19 : 3;
            addLevelCommands(selectedSlot, true);
            pushState(8);
            worldLeft = 0;
            worldRight = -1;
            actionSlot = -1;
            animating = false;
            int n4 = 0;
            // Every item's used flag (usedItemFlags) is cleared.
            while (n4 < usedItemFlags.length) {
                usedItemFlags[n4] = false;
                ++n4;
            }
        } else if (n == 1) {
            savedViewStates[1][0] = -1;
            savedViewStates[1][1] = -1;
            savedViewStates[1][2] = -1;
            savedViewStates[1][4] = -1;
            savedViewStates[1][3] = -1;
            applyPendingReset();
            exitedLocation = selectedSlot;
            hoverItem = -1;
            consumeAction(13);
            // The scene is saved on exit only when its scripts were loaded (loader command 36).
            if (scriptsLoadedScene == selectedSlot) {
                saveCurrentSlot();
                saveGame();
            }
            clearLeftItem();
            clearRightItem();
            resetHover();
            popInputState();
            setCellValue(13, 3, 3);
            setCellValue(13, 2, 4);
            int n3 = selectedSlot * 8;
            short s;
            if ((s = levelTable[n3 + 5]) != -1) {
                unloadBlockGroup(s >> 8);
            }
            animating = false;
            tooltipVisible = false;
            followEnabled = false;
            popupVisible = false;
            hideLetterbox(1);
            n3 = 0;
            while (n3 < 25) {
                // The 25 target/state pairs are cleared together. Flag 16384 is removed before
                // both sides are set back to -1, and pairs with either side at -1 are left alone.
                if (flaggedObjectTables[n3] != -1 && flaggedObjectSlots[n3] != -1) {
                    clearCellFlag(flaggedObjectTables[n3], flaggedObjectSlots[n3], 16384);
                    flaggedObjectTables[n3] = -1;
                    flaggedObjectSlots[n3] = -1;
                }
                ++n3;
            }
            // The location's records go, so the next location loads its own (loadObjects sizes a
            // page only when it is empty).
            clearState();
        } else if (n == 5) {
            int n2;
            int n5;
            int n6;
            setBounds(0, 24, 128, 100);
            // A page with no sprite or tile grid uses the view size as its map size. Otherwise the
            // map size is tile count times tile size.
            if (layerSprites[activePage] == null || tileMaps[activePage] == null) {
                mapWidth = clipWidth;
                slideSide = viewHeight;
            } else {
                mapWidth = mapWidths[activePage] * tileWidths[activePage];
                slideSide = mapHeights[activePage] * tileHeights[activePage];
                resetPopup();
            }
            // worldRight is -1 only after entry, so this seeding happens once per visit.
            if (worldRight == -1) {
                worldLeft = 0;
                worldRight = mapWidth;
            }
            if (!animating || portraitLeft(menuIndexes[0]) > 14) {
                resetCursorSprites();
                initCursorSprites();
                resetCursor(buttons[activePage].getParam(4), buttons[activePage].getParam(5));
                // & binds tighter than |. Only the 4096 bit of the old inputState survives, and
                // every other bit comes from the page definition.
                inputState = buttons[activePage].getParam(6) | 4096 & inputState;
            }
            if (!hasActivePages() && currentWait == -1) {
                updateTarget();
            }
            setPanelState(7);
            setHiddenFlag(14, 15);
            setHiddenFlag(14, 16);
            // The later check overrides the held-item value. When the selected action is of kind
            // 14, 7425 is used even while an item is held.
            int n3 = 3842;
            if (selectedInventoryIndex != -1) {
                n3 = 3843;
            }
            if (objects[activePage] != null && actionSlot != -1 && actionSlot < objects[activePage].length && objects[activePage][actionSlot].getParam(5) == 14) {
                n3 = 7425;
            }
            setSlotStates(n3, buttons[activePage].getParam(8), buttons[activePage].getParam(9));
            setupMenuLayout();
            n2 = buttons[activePage].getParam(10);
            n6 = buttons[activePage].getParam(11);
            setSelection(n2, n6);
            n5 = 0;
            n2 = 0;
            setScrollIndex(n5, n2);
            restoreState(1);
            actionSlot = -1;
            activeKind = 4;
            currentPage = 0;
            animating = true;
            // The page's sound starts once per pageSoundPending request, and -1 in field 12 means the
            // page has none.
            if (pageSoundPending && buttons[activePage].getParam(12) != -1) {
                Sound.stop();
                Sound.play(buttons[activePage].getParam(12), 1);
                pageSoundPending = false;
            }
            // The stored return position is used once, then cleared.
            if (returnPending) {
                openPopup(0, 50, true, returnTargetX, returnTargetY);
                returnPending = false;
            }
        } else if (n == 4) {
            saveState(1);
            if (itemFlags[16] != 2 && (inputFlags & 8) == 8) {
                updateRandomSpawns();
            }
        }
    }

    /**
     * Rotates 90 degrees counter-clockwise, so a w x h image becomes h x w. The source pixel (x,
     * y) lands at column y, row w-1-x. It returns null if the RGB image cannot be created.
     */
    private static Image rotateImage90(Image image) {
        int n = image.getWidth();
        int n2 = image.getHeight();
        int[] nArray = new int[n * n2];
        image.getRGB(nArray, 0, n, 0, 0, n, n2);
        int[] nArray2 = new int[n * n2];
        int n3 = 0;
        while (n3 < n2) {
            int n4 = 0;
            while (n4 < n) {
                nArray2[n3 + (n - n4 - 1) * n2] = nArray[n4 + n3 * n];
                ++n4;
            }
            ++n3;
        }
        Image image2 = null;
        try {
            image2 = Image.createRGBImage(nArray2, n2, n, true);
        } catch (Exception exception) {
        }
        return image2;
    }

    // Draws the text on a magenta background and turns the key colours transparent.
    private static Image renderTextImage(Sprite sprite, int n, int n2) {
        // The frame and the static measured size are saved here. They are restored after the try
        // block, so a failure still leaves the sprite as it was.
        int n3 = sprite.palette;
        int n4 = Sprite.measuredWidth;
        int n5 = Sprite.measuredHeight;
        Image result = null;
        try {
            setFontStyle(sprite, n);
            sprite.measureText(getBlock(n2), false);
            // The 4 extra rows are added to the measured text height before the canvas is made.
            Sprite.measuredHeight += 4;
            Image image = Image.createImage(Sprite.measuredWidth, Sprite.measuredHeight);
            Graphics g = image.getGraphics();
            g.setColor(16711935);
            g.fillRect(0, 0, Sprite.measuredWidth, Sprite.measuredHeight);
            sprite.drawText(g, getBlock(n2), 0, 0, 20);
            int[] nArray = new int[Sprite.measuredWidth * Sprite.measuredHeight];
            image.getRGB(nArray, 0, Sprite.measuredWidth, 0, 0, Sprite.measuredWidth, Sprite.measuredHeight);
            int n6 = 0;
            while (n6 < nArray.length) {
                // Key-coloured pixels become 0, which is fully transparent because createRGBImage
                // is called with alpha on.
                if ((nArray[n6] & 0xFFFFFF) == 16711935 || (nArray[n6] & 0xFFFFFF) == 16253176) {
                    nArray[n6] = 0;
                }
                ++n6;
            }
            result = Image.createRGBImage(nArray, Sprite.measuredWidth, Sprite.measuredHeight, true);
        } catch (Exception exception) {
        }
        setFontStyle(sprite, n3);
        Sprite.measuredWidth = n4;
        Sprite.measuredHeight = n5;
        return result;
    }

    /**
     * The result is read from the static Sprite.measuredHeight, so it must be used before any
     * other measure call. Wrapping at 85 must come first so the height covers every wrapped line.
     */
    private static int measureItemHeight(int n) {
        int n2 = getItemId(n);
        fontSprites[0].wrapText(getBlock(n2), 85);
        fontSprites[0].measureText(getBlock(n2), false);
        return Sprite.measuredHeight;
    }

    private static int findFirstItem(int n) {
        return findNextItem(-1, n);
    }

    // Returns the item of the given kind with the highest order below that of item n, or -1.
    private static int findNextItem(int n, int n2) {
        // Table 1 holds triples per item: kind in the low byte, text id, and order. Starting with
        // an order of 0 means items with order 0 or below are never returned. Items with the same
        // order as n are skipped as well.
        short[] items = progressTable[1];
        int limit = n < 0 ? Integer.MAX_VALUE : (int) items[n * 3 + 2];
        int n5 = -1;
        short best = 0;
        int i = 0;
        // Example: orders 5, 9 and 7 of one kind are returned as 9, then 7, then 5, then -1. When
        // two orders tie, the lower index wins.
        int n7 = items.length / 3;
        while (i < n7) {
            if ((items[i * 3 + 0] & 255) == n2 && items[i * 3 + 2] > best && items[i * 3 + 2] < limit) {
                n5 = i;
                best = items[i * 3 + 2];
            }
            ++i;
        }
        return n5;
    }

    private static int getItemId(int n) {
        return progressTable[1][n * 3 + 1];
    }

    /**
     * A null array counts as empty, so the first call returns a one-element array. Each call
     * copies the whole array.
     */
    private static int[] appendInt(int[] nArray, int n) {
        int[] nArray2 = null;
        int n2 = nArray == null ? 1 : nArray.length + 1;
        nArray2 = new int[n2];
        int n3 = 0;
        while (n3 < n2 - 1) {
            nArray2[n3] = nArray[n3];
            ++n3;
        }
        nArray2[n2 - 1] = n;
        return nArray2;
    }

    // Splits the tab's items into pages whose text fits in 70 pixels.
    private static void buildPageLayout(int n) {
        int kind = tabItemKinds[n];
        int n4 = 0;
        // pageRanges holds the first item index of each page followed by an end index, so the page
        // count is its length minus 1. Example: heights 30, 30 and 30 give {0, 2, 3}, because
        // 80+30 > 70 starts page 1 at the third item. pageItems stays null when the kind has no
        // items.
        int[] nArray = new int[]{0};
        int[] nArray2 = null;
        int n5 = 0;
        int n6 = findFirstItem(kind);
        while (n6 != -1) {
            int n3 = measureItemHeight(n6);
            if ((n4 += n3) > 70) {
                n4 = n3;
                nArray = appendInt(nArray, n5);
            }
            nArray2 = appendInt(nArray2, n6);
            // The 10-pixel gap is added after the check, matching the spacing used when the list
            // is drawn.
            n4 += 10;
            n6 = findNextItem(n6, kind);
            ++n5;
        }
        nArray = appendInt(nArray, n5);
        pageRanges[n] = nArray;
        pageItems[n] = nArray2;
    }

    /**
     * The bits in counters[15] make each unlock fire once. The else-if allows at most one per
     * call, and true makes the caller skip the rest of that update.
     */
    private static boolean showJournalTips() {
        boolean bl = false;
        if ((inputFlags & 2) != 0) {
            // Fires when the first page of tab 0 holds at least one item.
            if ((counters[15] & 1) == 0 && pageRanges[0][0] != pageRanges[0][1]) {
                counters[15] |= 1;
                writeSection(10);
                showDialogueLine(3372, 1, -1, -1, 0);
                bl = true;
            } else if ((counters[15] & 2) == 0 && pageRanges[selectedTab].length - 1 > 1) {
                counters[15] |= 2;
                writeSection(10);
                showDialogueLine(3373, 1, -1, -1, 0);
                bl = true;
            }
        }
        return bl;
    }

    private static void handleJournal(int n) {
        if (n == 2) {
            if (showJournalTips()) {
                return;
            }
            updateTarget();
            handleKeys();
            if (isActionHeld(262176) && inputState == 1890 && queuedCommand != -1) {
                runCommand(queuedCommand, 0);
                queuedCommand = -1;
            } else {
                handlePointerRelease();
                if (isActionHeld(262176)) {
                    // This converts the press into screen coordinates. It is the inverse of the
                    // offset used for updateCursorPos on entry.
                    int n2 = cursorPosX - cameraX + (clipWidth >> 1) + anchorX;
                    int n3 = cursorPosY - cameraY + (viewHeight >> 1) + anchorY;
                    if (selectedTab == 1 && isInside(n2, n3, 104, 77, 9, 41)) {
                        selectedTab = 0;
                    } else if (selectedTab == 0 && isInside(n2, n3, 104, 30, 9, 41)) {
                        selectedTab = 1;
                    } else if (isInside(n2, n3, 90, 115, 10, 10)) {
                        int n4 = selectedTab;
                        // Advances the page and wraps to 0 after the last page.
                        tabCursors[n4] = tabCursors[n4] + 1;
                        tabCursors[selectedTab] = tabCursors[selectedTab] % (pageRanges[selectedTab].length - 1);
                    }
                    handleScrollClick(n2, n3);
                } else if (isActionHeld(65536)) {
                    popState();
                }
            }
        } else if (n == 3) {
            // Only the top 151 rows are cleared.
            GameCanvas.screenGraphics.setClip(0, 0, 128, 151);
            GameCanvas.screenGraphics.setColor(0);
            GameCanvas.screenGraphics.fillRect(0, 0, 128, 151);
            needsRedraw = true;
            int n5 = 0;
            int n6 = 0;
            actors[9].paintFrame(GameCanvas.screenGraphics, 12 + selectedTab, 0, 24, 0, 0, 0);
            GameCanvas.screenGraphics.drawImage(tabImages[0], tabIconX[selectedTab], tabIconY[selectedTab], 3);
            GameCanvas.screenGraphics.drawImage(tabImages[1], tabLabelX[selectedTab], tabLabelY[selectedTab], 3);
            setFontStyle(fontSprites[0], 32);
            fontSprites[n5].drawText(GameCanvas.screenGraphics, getBlock(3343), 50, 34, 17);
            int[] nArray = pageRanges[selectedTab];
            int[] nArray2 = pageItems[selectedTab];
            int n7 = tabCursors[selectedTab];
            // The list starts at y=47 and steps by item height plus 10, the same spacing
            // buildPageLayout used to fill each page.
            int n8 = 47;
            setFontStyle(fontSprites[n5], 32);
            int n9 = nArray[n7];
            while (n9 < nArray[n7 + 1]) {
                actors[11].paintFrame(GameCanvas.screenGraphics, selectedTab == 0 ? 0 : 1, 18, n8, 0, 0, 0);
                fontSprites[n5].drawText(GameCanvas.screenGraphics, getBlock(getItemId(nArray2[n9])), 18, n8, 20);
                n8 += measureItemHeight(nArray2[n9]) + 10;
                ++n9;
            }
            n9 = pageRanges[selectedTab].length - 1;
            if (n9 > 1) {
                actors[9].paintFrame(GameCanvas.screenGraphics, 14, 0, 24, 0, 0, 0);
                String string = "" + (tabCursors[selectedTab] % n9 + 1);
                fontSprites[n5].drawString(GameCanvas.screenGraphics, string, 100, 117, 3);
            }
        } else if (n == 0) {
            selectedTab = 1;
            setSpritesVisible(2, menuIndexes.length, false);
            actionSlot = -1;
            tabImages = new Image[2];
            // The tab labels are rendered and rotated once on entry rather than every frame.
            tabImages[0] = rotateImage90(renderTextImage(fontSprites[0], 32, 3346));
            tabImages[1] = rotateImage90(renderTextImage(fontSprites[0], 32, 3345));
            tabItemKinds = new int[]{2, 1};
            pageRanges = new int[2][];
            pageItems = new int[2][];
            buildPageLayout(0);
            buildPageLayout(1);
            tabCursors = new int[]{0, 0};
            // inputState, borderMode and savedDifficulty are saved here and put back on exit. Exit
            // also drops the tab arrays, so drawing is only valid between entry and exit.
            journalSavedInputState = inputState;
            savedBorder = borderMode;
            inputState = 18274;
            tabIconX = new int[2];
            tabIconY = new int[2];
            tabLabelX = new int[2];
            tabLabelY = new int[2];
            tabIconX[0] = 111;
            tabIconX[1] = 112;
            tabIconY[0] = 97;
            tabIconY[1] = 97;
            tabLabelX[0] = 112;
            tabLabelX[1] = 111;
            tabLabelY[0] = 49;
            tabLabelY[1] = 49;
            savedCounter = savedDifficulty;
            savedDifficulty = 0;
            setCursorSprite(actors[2], 0, 0, 2, 0);
            updateCursorPos(116 + cameraX - (clipWidth >> 1) - anchorX, 49 + cameraY - (viewHeight >> 1) - anchorY);
            drawBars();
        } else if (n == 1) {
            tabImages = null;
            pageRanges = null;
            pageItems = null;
            tabItemKinds = null;
            tabIconX = null;
            tabIconY = null;
            tabLabelX = null;
            tabLabelY = null;
            inputState = journalSavedInputState;
            borderMode = savedBorder;
            savedDifficulty = savedCounter;
        } else if (n == 5) {
            disableLeftSlot();
            disableRightSlot();
            setSelection(3, 0);
        } else if (n == 4) {
            enableLeftSlot();
            enableRightSlot();
        }
    }

    private static void updateSplash(int n) {
        if (n == 2) {
            // A negative timer is treated as 0 before this frame's delta is added.
            if (dialogTimer < 0) {
                dialogTimer = 0;
            }
            dialogTimer += frameDelta;
            if (splashStep == 0) {
                // Loading runs one step per frame. After step 2, the default case sets -100 and
                // the increment makes it -99. A negative count marks loading as done and stops
                // further steps.
                switch (commandCount) {
                    case 0: {
                        ensureFontSprite();
                        break;
                    }
                    case 1: {
                        allocResourceCache();
                        break;
                    }
                    case 2: {
                        loadGroup(1, 13);
                        break;
                    }
                    default: {
                        commandCount = -100;
                    }
                }
                ++commandCount;
                // Once consumeAction(4) has returned true it is not asked again.
                if (!hasPending) {
                    hasPending = consumeAction(4);
                }
                // Leaving step 0 needs at least 3000 of timer, hasPending, and finished loading.
                // The background sprite is released here, before the two splash images are shown.
                if (dialogTimer >= 3000 && hasPending && commandCount < 0) {
                    hideSpritesOf(bgGroup, 0);
                    bgGroup.release();
                    bgGroup = null;
                    System.gc();
                    dialogTimer = 0;
                    commandCount = 0;
                    splashStep = 1;
                    hasPending = false;
                }
            } else if (splashStep == 1) {
                if (dialogTimer >= 3000) {
                    dialogTimer = 0;
                    splashStep = 2;
                }
            } else if (splashStep == 2) {
                if (dialogTimer >= 3000) {
                    dialogTimer = 0;
                    splashStep = 3;
                }
            } else if (splashStep == 3 && dialogTimer >= 3000) {
                addIntroCommands();
                enterState(8);
            }
        } else if (n == 3) {
            int n2 = -16777216;
            if (splashStep == 1 || splashStep == 2) {
                n2 = -2;
            }
            if (splashStep == 3) {
                n2 = -16777216;
            }
            GameCanvas.screenGraphics.setColor(n2);
            GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
            GameCanvas.screenGraphics.fillRect(0, 0, 128, 160);
            if (splashStep == 1) {
                GameCanvas.screenGraphics.drawImage(splashImageA, 64, 80, 3);
            }
            if (splashStep == 2) {
                GameCanvas.screenGraphics.drawImage(splashImageB, 64, 80, 3);
            }
            if (splashStep == 3) {
                drawTextById(3357, 0, 0, 128, 160, 2624);
            }
        } else if (n == 0) {
            activeSpriteCount = 0;
            int n3 = 0;
            // Both arrays hold 64 entries. Every slot is reset to its own index with no cached
            // image.
            while (n3 < 64) {
                spriteSlots[n3] = (short)n3;
                cachedImages[n3] = null;
                ++n3;
            }
            loadBlockTable(6);
            bgGroup = createSprite(30, 0, true, false);
            byte[] chunkA = readChunk(32);
            splashImageA = Image.createImage(chunkA, 0, chunkA.length);
            byte[] chunkB = readChunk(33);
            splashImageB = Image.createImage(chunkB, 0, chunkB.length);
            project(bgGroup, 0, 0);
            // Centres the background on the 128x160 screen using the size left in clipRect by
            // project.
            int n4 = 64 - (clipRect[2] >> 1);
            int n5 = 80 - (clipRect[3] >> 1);
            addSprite(bgGroup, 0, n4, n5, 0, 0, 3, false, false, -1, -1, 260, 0);
            commandCount = 0;
            dialogTimer = 0;
            splashStep = 0;
            hasPending = false;
        } else if (n == 1) {
            unloadBlockTable(6);
            fontSprites[0] = null;
            splashImageA = null;
            splashImageB = null;
            bgGroup = null;
            System.gc();
        } else if (n == 5) {
            if (bgGroup != null) {
                setSpriteDrawable(findSprite(bgGroup, 0), true);
            }
        }
    }

    private static void openTalk(int n) {
        talkDefinition = Sequence.find(n);
        // itemPickerOpened is cleared before the new state is pushed, so that state starts with the new
        // definition not yet ready.
        itemPickerOpened = false;
        pushState(7);
        addCommand(8, 0);
    }

    private static void buildTopicRow() {
        int n = 3;
        resetRow(n);
        rowStarts[n] = 0;
        menuSelection[n] = 0;
        menuLastVisible[n] = 0;
        int n2 = 0;
        int n3 = 0;
        // The talk definition has four entries spaced 4 shorts apart: an id at 2+4k and a flag at
        // 5+4k. Only entries whose flag is non-zero are added to row 3.
        while (n3 < 4) {
            boolean bl = talkDefinition.getParam(5 + n2) != 0;
            if (bl) {
                short s = talkDefinition.getParam(2 + n2);
                addEntry(s, 2568, 3);
            }
            n2 += 4;
            ++n3;
        }
        updateSelection();
        activeRow = 3;
    }

    private static void updateSelection() {
        if (itemPickerOpened) {
            // Entries are four values wide and start at index 5. The value at 5 + 4k is entry k's
            // active flag, the same slot that setTopicActive writes.
            int offset = 5 + scrollCursor * 4;

            // The argument is the same row minus itself, so this call always passes 0. The call
            // below passes the stored row offset by scrollTarget, and only when the flag is
            // non-zero.
            moveCursor(menuSelection[activeRow] - menuSelection[activeRow], false);
            if (talkDefinition.getParam(offset) != 0) {
                moveCursor(menuSelection[activeRow] + scrollTarget, false);
            }
        }

        scrollTarget = menuSelection[activeRow];
        scrollCursor = scrollTarget;
        finalRow = talkDefinition.getParam(18);
        int curIdx = 0;
        int found = 0;

        // This walks at most five entries (curIdx 0, 4, 8, 12, 16), counting active ones until one
        // more than scrollTarget has been seen, while scrollCursor gains one for every inactive
        // entry skipped. So scrollCursor ends as the raw entry index of the scrollTarget-th active
        // entry (counting from 0). Example: with scrollTarget 1 and flags 1, 0, 1, found reaches 2
        // at curIdx 8 and scrollCursor ends at 2.
        do {
            int active = talkDefinition.getParam(5 + curIdx) != 0 ? 1 : 0;

            if (active != 0) {
                found++;
            } else {
                scrollCursor++;
            }

            curIdx += 4;
        } while (found <= scrollTarget && curIdx <= 16);
        // The loop always adds 4 after the entry it checked, so stepping back 4 points at the
        // entry that ended the loop. If too few entries are active, this is the last one, at
        // curIdx 16.
        curIdx -= 4;

        topicPortraitAnim = talkDefinition.getParam(3 + curIdx);
        topicPage = talkDefinition.getParam(4 + curIdx);

        short levelId;
        short levelHash;

        // Nothing happens unless the definition names a level and that level's index row has an id
        // in column 2.
        if ((levelId = talkDefinition.getParam(0)) != -1 && (levelHash = indexTable[levelId][2]) != -1) {
            if (isLoadedId((int) levelHash)) {
                currentGroup = findLayer(levelHash);  // use the layer already loaded
            } else {
                // The slot id is overwritten and its layer released, then the collector is run
                // before createSprite. This way the old and new layers are not both held.
                loadedIds[nextLayerSlot] = -235;
                if (layers[nextLayerSlot] != null) {
                    layers[nextLayerSlot].release();
                }
                layers[nextLayerSlot] = null;
                System.gc();
                loadedIds[nextLayerSlot] = levelHash;
                layers[nextLayerSlot] = createSprite(levelHash, -1, true, false);
                currentGroup = layers[nextLayerSlot];
                // The layer slot cycles 0 to 1, 1 to 2, 2 to 0, so the layer loaded longest ago is
                // the one replaced.
                nextLayerSlot = (byte) ((nextLayerSlot + 4) % 3);
            }
            // hideSprite runs before unfreezeSprite, and the id is then cleared so it is processed
            // only once.
            if (portraitSpriteSlot != -1 && portraitSpriteSlot != -1) {
                hideSprite(portraitSpriteSlot);
                unfreezeSprite(portraitSpriteSlot);
                portraitSpriteSlot = -1;
            }

            displayCount = 16;
            portraitAnimId = topicPortraitAnim;
            selectionActive = true;
            levelStarted = false;
            redrawCurrentTable();

            setSpriteDrawable(portraitSpriteSlot, true);
        }
    }

    private static int findItemScript(int keyId) {
        int offset = 0;

        // Values 19 to 26 hold four key/value pairs. The first pair whose key matches wins.
        for (int i = 0; i < 4; i++) {
            short key = talkDefinition.getParam(19 + offset);
            short value = talkDefinition.getParam(20 + offset);

            if (key == keyId) {
                return value;
            }

            offset += 2;
        }

        short fallback;

        // If no pair matches, a positive value at index 27 is the fallback. Otherwise the result
        // is -1.
        if ((fallback = talkDefinition.getParam(27)) > 0) {
            return fallback;
        }

        return -1;
    }

    private static void hideTalkMarkers() {
        setHiddenFlag(3, 0);
        setHiddenFlag(3, 1);

        setSpriteDrawable(leftButton, false);
        setSpriteDrawable(rightButton, false);

        tableDirtyFlags[3] |= 1;
    }

    private static void setTopicActive(int level, int field, int value) {
        Sequence record;
        (record = Sequence.find(level)).setParam(5 + 4 * field, value);
    }

    private static void handleTalk(int param, int phase) {
        if (phase == 2) {
            altHeld = false;
            clearHiddenFlag(3, 0);
            clearHiddenFlag(rowMap[currentSlot], 1);

            if (itemPickerOpened) {
                updateSelection();
                itemPickerOpened = false;
                if (pendingChoice != -1) {
                    // itemRecords is read at the chosen slot's offset plus 4. That id is mapped to a
                    // key through the current talk definition before the state is popped.
                    int cmd = findItemScript(itemRecords[inventory[pendingChoice] + 4]);

                    popState();
                    if (cmd > 0) {
                        requestPage(cmd);
                    }
                }
            }

            int row;

            if (isActionHeld(4352)) {
                row = menuSelection[activeRow] + 1;
                moveCursor(row, true);
                updateSelection();
            } else if (isActionHeld(1028)) {
                row = menuSelection[activeRow] - 1;
                moveCursor(row, true);
                updateSelection();
            }

            if (isActionHeld(393248)) {
                hideTalkMarkers();

                if (waitPending) {
                    queueAction(17);
                }

                // Confirming on the last row pushes state 15 and marks itemPickerOpened. When this
                // state is updated again, the itemPickerOpened branch above rebuilds the selection. Any
                // other row pops the state and requests its topic page, if set.
                if (finalRow == scrollCursor) {
                    itemPickerOpened = true;
                    pendingChoice = -1;
                    pushState(15);
                } else {
                    popState();
                    if (topicPage != 0) {
                        requestPage(topicPage);
                    }
                }
            }

            // This sets the low four redraw bits so every part is repainted after input.
            redrawFlags |= 0xf;
            runPageScripts();
            handlePointerRelease();
            return;
        }

        if (phase == 3) {
            paintStateBelow(param, 15);
            tableDirtyFlags[3] |= 1;

            byte oldRow = activeRow;

            // drawTable reads activeRow, so it is forced to 3 for this draw and restored
            // right after.
            activeRow = 3;
            drawTable(rowMap[param], 0, 0);
            activeRow = oldRow;
            drawBottomBar();

            if (showOverlay) {
                drawTopBar();
                drawTable(13, 0, 0);
                drawBars();
            }

            setClipRegion(overlayGraphics, 0);
            paintSprites(-1, false);
            return;
        }

        if (phase == 0) {
            selectItem(3);
            hideTalkMarkers();

            scrollTarget = 0;
            scrollCursor = 0;
            return;
        }

        if (phase == 1) {
            talkDefinition = null;
            if (portraitSpriteSlot != -1 && portraitSpriteSlot != -1) {
                hideSprite(portraitSpriteSlot);
                unfreezeSprite(portraitSpriteSlot);
                portraitSpriteSlot = -1;
            }

            currentGroup = null;
            hideTalkMarkers();
            return;
        }

        if (phase == 5) {
            resetCanvas();
            hideTalkMarkers();
            buildTopicRow();

            scrollPos = 0;
            resetTable(3);
            collectInventory();
            return;
        }

        if (phase == 4) {
            setSpriteDrawable(leftButton, false);
            setSpriteDrawable(rightButton, false);
            setHiddenFlag(rowMap[currentSlot], 1);

            if (portraitSpriteSlot != -1 && portraitSpriteSlot != -1) {
                hideSprite(portraitSpriteSlot);
                unfreezeSprite(portraitSpriteSlot);
                portraitSpriteSlot = -1;
            }

            saveAllSections();
        }
    }

    // Appends a command and its argument to the command queue
    private static void addCommand(int commandId, int arg) {
        // There is no bound check, and commandCount and cmdIndex are bytes. A queue must stay within
        // the arrays and within 127 entries, or the counters wrap negative.
        commandIds[commandCount] = (byte) commandId;
        commandArgs[commandCount] = arg;
        commandCount++;
    }

    private static void addCommonCommands() {
        addCommand(22, -1);
        addCommand(51, -1);
        addCommand(38, -1);
        addCommand(39, -1);
        addCommand(35, -1);
        addCommand(50, -1);
    }

    /**
     * Queues the loading commands of the start.
     */
    private static void addIntroCommands() {
        addCommand(7, -1);
        addCommand(41, 1);
        addCommand(41, 2);
        addCommand(41, 3);
        addCommand(2, 8);
        addCommand(3, -1);
        addCommand(0, -1);    // create the graphics buffers
        addCommand(8, -1);

        addCommonCommands();

        addCommand(48, -1);
        addCommand(13, -1);
        addCommand(14, -1);
        addCommand(12, -1);

        byte[] data = readChunk(31);

        DataInputStream dis;
        short[] arr = readShortArray(dis = new DataInputStream(new ByteArrayInputStream(data)), 1);

        for (int i = 0; i < arr.length; i++) {
            // The slot index goes in the high 16 bits and the id in the low 16. The mask keeps a
            // negative short from sign-extending over the slot bits. Example: i = 2 and arr[i] =
            // -1 give 0x2FFFF, which case 5 splits back into slot 2 and id 65535.
            addCommand(5, (i << 16 | arr[i] & 65535));    // create the sprite
        }

        // This unloads block table 8, which was loaded by command 2 with the same argument earlier
        // in this list. The level list pairs 30 the same way.
        addCommand(47, 8);
        addCommand(4, -1);
        addCommand(1, -1);
        addCommand(49, -1);
        addCommand(6, -1);
        addCommand(45, -1);

        phase = 0;
    }

    private static void addLevelCommands(int levelIndex, boolean isBoss) {
        prevLevel = -1;
        // levelTable holds 8 shorts per level, so level 2 occupies entries 16 to 23. Column 3 is
        // the sound id, column 4 the background id, and column 5's high byte is the argument for
        // command 43.
        int levelOffset = levelIndex * 8;

        short soundId = levelTable[levelOffset + 3];
        short bgId = levelTable[levelOffset + 4];

        addCommand(40, -1);
        addCommand(51, -1);
        addCommand(2, 30);
        addCommand(33, 0);
        addCommand(24, soundId);
        addCommand(25, soundId);
        addCommand(26, soundId);
        addCommand(27, soundId);
        addCommand(29, soundId);
        addCommand(28, soundId);
        addCommand(30, soundId);
        addCommand(31, soundId);
        addCommand(32, soundId);
        addCommand(20, -1);
        addCommand(36, bgId);
        addCommand(47, 30);

        // Shifting the short right by 8 keeps its high byte, with sign. For example 0x0305 gives
        // 3, and any negative value gives -1, which command 43 skips.
        addCommand(43, levelTable[levelOffset + 5] >> 8);
        addCommand(19, -1);
        if (isBoss) {
            addCommand(16, -1);
        }
        addCommand(17, -1);
        addCommand(52, -1);
        addCommand(18, -1);
        addCommand(53, -1);
        addCommand(10, -1);

        // Phase 1 makes runCommands space these commands at least 200 ms apart. The intro list
        // uses phase 0 and runs one command per tick.
        phase = 1;
    }

    private static void releaseGroup(int index) {
        // Release is skipped for an empty slot, but the slot is always cleared.
        if (activeActors[index] != null) {
            activeActors[index].release();
        }

        activeActors[index] = null;
    }

    private static void runCommands(int commandListId, int eventId) {
        if (eventId == 2) {
            if (popupTick >= 0) {
                return;
            }

            int rowIndex;

            // This is a two-step wait started by command 40. The first tick stamps the time and
            // sets the cell frame with flags 768. Later ticks return until 1000 ms pass, then set
            // it back with 256. If the row has no slot, the wait is cancelled at once.
            if (timedWait) {
                if (!timedWaitStarted) {
                    waitStartTime = System.currentTimeMillis();

                    if ((rowIndex = mapPositionToSlot(previousLocation)) < 0) {
                        timedWait = false;
                        timedWaitStarted = false;
                        return;
                    }

                    updateCellFlags(11, rowToGridIndex(rowIndex), cellFrame(rowIndex, false, true) | 768, 65535);

                    timedWaitStarted = true;
                    return;
                }

                if (System.currentTimeMillis() - waitStartTime < 1000L) {
                    return;
                }

                rowIndex = mapPositionToSlot(previousLocation);
                updateCellFlags(11, rowToGridIndex(rowIndex), cellFrame(rowIndex, false, false) | 256, 65535);

                timedWait = false;
                timedWaitStarted = false;
            }

            // eventId and rowIndex are reused here as temporaries, holding the slot and grid
            // index. The switch reloads both from the queue. This branch runs while the last
            // executed command was 40, resetting the exited location's cell frame with flag 256.
            if (cmdIndex > 0 && commandIds[cmdIndex - 1] == 40 && exitedLocation >= 0 && (rowIndex = rowToGridIndex(eventId = mapPositionToSlot(exitedLocation))) >= 0) {
                updateCellFlags(11, rowIndex, cellFrame(eventId, false, false) | 256, 65535);
            }

            // Outside phase 1 a command runs on every tick. In phase 1 it runs only when the
            // previous tick found the 200 ms gap elapsed.
            if (phase == 1 && tickReady || phase != 1) {
                int dataOffset;

                lastCommandTime = System.currentTimeMillis();
                eventId = commandIds[cmdIndex];
                rowIndex = commandArgs[cmdIndex];

                switch (eventId) {
                    case 0:
                        int startX = 0;
                        int startY = 0;

                        backdropWidth = 143;
                        backdropHeight = 117;

                        int width = backdropWidth;
                        int height = backdropHeight;

                        backdropImage = Image.createImage(width, height);
                        backdropGraphics = backdropImage.getGraphics();
                        backdropGraphics.setColor(0);
                        backdropGraphics.fillRect(0, 0, width, height);

                        background = Image.createImage(64, 76);
                        backgroundGraphics = background.getGraphics();
                        backgroundGraphics.setColor(0);
                        backgroundGraphics.fillRect(0, 0, 64, 76);

                        topBarImage = Image.createImage(128, 24);
                        topBarGraphics = topBarImage.getGraphics();
                        topBarGraphics.setColor(0);
                        topBarGraphics.fillRect(0, 0, 128, 24);

                        bottomBarImage = Image.createImage(128, 27);
                        bottomBarGraphics = bottomBarImage.getGraphics();
                        bottomBarGraphics.setColor(0);
                        bottomBarGraphics.fillRect(0, 0, 128, 27);
                        break;
                    case 1:
                        leftButton = spawnTile(4);
                        rightButton = spawnTile(5);
                        focusB = spawnTile(1);
                        focusA = spawnTile(0);
                        break;
                    case 2:
                        loadBlockTable(rowIndex);
                        break;
                    case 3:
                        ensureFontSprite();
                        break;
                    case 4:
                        anchorX = 0;

                        initScaleTable();

                        // Bit 3 of inputFlags picks mode 19; without it the mode is 3.
                        mode = (inputFlags & 8) == 8 ? 19 : 3;
                        break;
                    case 5:
                        // This splits the packed argument back into slot (high half) and id (low
                        // half); case 9 does the same for activeActors.
                        actors[(rowIndex >> 16)] = createSprite((rowIndex & 65535), -1, true, false);
                        break;
                    case 6:
                        stopSounds();
                        break;
                    case 7:
                        allocResourceCache();
                        break;
                    case 8:
                        loadIndexTable();
                        break;
                    case 9:
                        activeActors[(rowIndex >> 16)] = createSprite((rowIndex & 65535), 0, true, false);
                        break;
                    case 10:
                        if (inTransition) {
                            if (isActionHeld(393248)) {
                                pendingQuit = true;
                                popState();
                            }

                            if (rowMap[commandListId] != -1 && rowMap[commandListId] == 11) {
                                tableDirtyFlags[rowMap[commandListId]] |= 1;
                            }
                            return;
                        }

                        // Command 10 returns without advancing cmdIndex, so it repeats every tick.
                        // It first starts the transition, then waits for the held action before
                        // popping the state.
                        if (rowMap[commandListId] == 16) {
                            clearHiddenFlag(16, 12);
                            clearHiddenFlag(16, 11);
                            setHiddenFlag(16, 13);
                            inTransition = true;
                            isRunning = true;
                            return;
                        }

                        if (rowMap[commandListId] == 11) {
                            centerOnActive();
                            inTransition = true;
                            isRunning = true;
                            return;
                        }

                        // Leaving here without popping would keep command 10 at the head of the
                        // queue forever.
                        popState();
                        return;
                    case 12:
                        loadAllSections();
                        break;
                    case 13:
                        byte[] dat2 = readChunk(47);

                        DataInputStream dis2;
                        sectionLengths = readShortArray(dis2 = new DataInputStream(new ByteArrayInputStream(dat2)), 1);

                        for (int i = 0; i < itemCounts.length; i++) {
                            // This needs itemCounts (command 48) and playedPages (command 22) to
                            // exist first. addIntroCommands queues 22 through addCommonCommands,
                            // then 48, before 13.
                            sectionLengths[12 + i] = (short) (itemCounts[i] + playedPages[i].length);
                        }
                        break;
                    case 14:
                        loadSaveData();
                        break;
                    case 15:
                        clearCounters();
                        saveGame();
                        break;
                    case 16:
                        // This clears only bit 0 of inputFlags before the options are reset and
                        // saved.
                        inputFlags = (short) (inputFlags & -2);
                        saveOptions();
                        saveGame();
                        break;
                    case 17:
                        Sequence.resetAll();
                        writeSection(2);
                        loadCurrentSlot();
                        saveCurrentSlot();
                        loadCounters();
                        fillShorts(cooldowns, -1);
                        break;
                    case 18:
                        if (buttons[activePage].getParam(12) != -1) {
                            pageSoundPending = true;
                        }
                        break;
                    case 19:
                        loadSprites();
                        break;
                    case 20:
                        setupLevelTiles(buttons[activePage].getAttr(5), buttons[activePage].tileMapId, buttons[activePage].getParam(1), buttons[activePage].getParam(2), buttons[activePage].getParam(3));
                        break;
                    case 21:
                        // The eight slot arrays are allocated only on first use. Later calls reuse
                        // them and keep earlier slots.
                        if (cachedSprites == null) {
                            cachedSprites = new Sprite[8];
                            cachedTileBlocks = new short[8][][][];
                            cachedTileWidths = new int[8];
                            cachedTileHeights = new int[8];
                            cachedBlockHeights = new int[8];
                            cachedBlockWidths = new int[8];
                            cachedSpriteSlot = 0;
                        }

                        cachedSpriteSlot = rowIndex;
                        cachedSprites[cachedSpriteSlot] = createSprite(cachedSpriteIds[cachedSpriteSlot], -1, true, false);
                        cachedSprites[cachedSpriteSlot].palette = 0;
                        cachedTileWidths[cachedSpriteSlot] = 13;
                        cachedTileHeights[cachedSpriteSlot] = 13;

                        // Column 16 of the slot's frame table holds the frame count. Only that
                        // many leading values are copied.
                        int[] frames = new int[cachedTileIds[cachedSpriteSlot][16]];

                        for (int i = 0; i < frames.length; i++) {
                            frames[i] = cachedTileIds[cachedSpriteSlot][i];
                        }

                        loadCachedTileBlocks(frames, 0);

                        // After filling the slot given by the argument, cachedSpriteSlot points at the
                        // next slot.
                        cachedSpriteSlot++;
                        break;
                    case 22:
                        byte[] dat = readChunk(40);

                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(dat));
                        levelTable = readShortArray(dis, 8);

                        playedPages = new byte[levelTable.length / 8][];

                        short chunkId;
                        int entryStart = 0;
                        int entryEnd = 0;
                        int entryTotal = 0;

                        for (dataOffset = 0; dataOffset < levelTable.length / 8; dataOffset++) {
                            byte[] chunk = readChunk((chunkId = levelTable[dataOffset * 8 + 4]));
                            // Each level's buffer length is the first byte of the chunk named in
                            // column 4 of its levelTable row.
                            playedPages[dataOffset] = new byte[chunk[0]];
                        }

                        break;
                    case 24:
                        loadObjects(rowIndex, 24);
                        break;
                    case 25:
                        loadObjects(rowIndex, 25);
                        break;
                    case 26:
                        loadObjects(rowIndex, 26);
                        break;
                    case 27:
                        loadObjects(rowIndex, 27);
                        break;
                    case 28:
                        loadObjects(rowIndex, 28);
                        break;
                    case 29:
                        loadObjects(rowIndex, 29);
                        break;
                    case 30:
                        loadObjects(rowIndex, 30);
                        break;
                    case 31:
                        loadObjects(rowIndex, 31);
                        break;
                    case 32:
                        compactSpriteIds();
                        break;
                    case 33:
                        activePage = (byte) rowIndex;
                        break;
                    case 35:
                        loadItemRecords();
                        break;
                    case 36:
                        loadScripts(rowIndex);
                        scriptsLoadedScene = selectedSlot;
                        break;
                    case 37:
                        skipResource(rowIndex);
                        break;
                    case 38:
                        loadItemData();
                        break;
                    case 39:
                        loadItemTables();
                        break;
                    case 40:
                        if (phase != 4) {
                            focusNearestTarget(previousLocation, currentLocation);

                            selectLevel();

                            setCellValue(16, 10, selectedSlot != -1 ? levelTable[selectedSlot * 8 + 2] : -1);
                        }

                        // skipLoadPopup suppresses the popup for exactly one command 40 and is then
                        // cleared.
                        if (!skipLoadPopup) {
                            if (!timedWait) {
                                timedWait = true;
                            }

                            // A negative width or height means no popup size has been set yet, so
                            // the 64 x 80 default is used.
                            if (bufferW < 0 || bufferH < 0) {
                                bufferW = 64;
                                bufferH = 80;
                            }
                            openPopup(0, 50, true, bufferW, bufferH);
                        } else {
                            skipLoadPopup = false;
                        }
                        break;
                    case 41:
                        loadGroup(rowIndex, -1);
                        break;
                    case 43:
                        if (rowIndex != -1) {
                            loadGroup(0, rowIndex);
                        }
                        break;
                    case 45:
                        // Returning skips the cmdIndex advance, so command 45 stays current and
                        // runs again if this state is ticked again.
                        enterState(30);
                        return;
                    case 46:
                        gridCursorRow = 0;
                        gridCursorColumn = 0;
                        popState();

                        // The slot's region begins at dataOffsets[currentSlot + 1]. The value 8 is
                        // stored big-endian in its first four bytes, and dataPos moves past them.
                        dataPos = dataOffsets[currentSlot + 1];
                        writeIntBigEndian(dataBuffer, dataPos, 8);
                        dataPos += 4;
                        pushState(12);

                        Sound.play(73);
                        return;
                    case 47:
                        unloadBlockTable(rowIndex);
                        break;
                    case 48:

                        int length = levelTable.length / 8;
                        int lineStart = 0;
                        int lineTotal = 0;

                        itemCounts = new int[length];

                        for (int i = 0; i < length; i++) {
                            short item = levelTable[(i * 8 + 3)];
                            itemCounts[i] = countLines(item);
                        }

                        break;
                    case 49:
                        loadGroup(5, -1);
                        break;
                    case 50:
                        loadDialogLayouts();
                        break;
                    case 51:
                        // This runs only while waitingInput is set and a level is selected. It
                        // clears column 1 of that level's row and writes section 6 once.
                        if (waitingInput && levelTable != null && selectedSlot >= 0) {
                            Sound.stop();
                            levelTable[selectedSlot * 8 + 1] = 0;

                            writeSection(6);

                            waitingInput = false;
                        }
                        break;
                    case 52:
                        resetStates();
                        break;
                    case 53:
                        runConditionRows(triggerConditions, -1, -1);
                        break;
                }

                if (rowMap[commandListId] != -1) {
                    if (rowMap[commandListId] == 16) {
                        changedMask[rowMap[commandListId]] |= 32;
                        changedMask[rowMap[commandListId]] |= 16;
                    }

                    if (rowMap[commandListId] == 11) {
                        tableDirtyFlags[rowMap[commandListId]] |= 1;
                    }
                }
            }

            // In phase 1, two commands are at least 200 ms apart
            nowTime = System.currentTimeMillis();
            // lastCommandTime is stamped just before the switch, so this measures time since the
            // current command started. While it is under 200 ms, cmdIndex is not advanced. The
            // cleared tickReady also keeps the check at 544 from running the command again, so
            // each phase-1 command runs once and holds its slot for at least 200 ms.
            if (phase == 1) {
                if (nowTime - lastCommandTime < 200L) {
                    tickReady = false;
                    return;
                }
            }

            tickReady = true;

            cmdIndex++;
            return;
        }

        if (eventId == 3) {
            if (rowMap[commandListId] != -1) {
                if (rowMap[commandListId] == 11) {
                    drawBackground();

                    tableDirtyFlags[rowMap[commandListId]] |= 1;
                }

                drawTable(rowMap[commandListId], 0, 0);

                if (!inTransition) {
                    // The percentage counts the running command as done. Example: cmdIndex 4 of
                    // commandCount 10 shows 50.
                    showPercentMessage((cmdIndex + 1) * 100 / commandCount);
                }

                if (activeGroupA == -1 && activeGroupB == -1) {
                    screenGraphics.setClip(0, 151, 128, 9);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 151, 128, 9);
                }
            } else if (phase == 0) {
                // MIDP setColor ignores the high byte, so this fills with the same colour as 0.
                screenGraphics.setColor(-16777216);
                screenGraphics.setClip(0, 0, 128, 160);
                screenGraphics.fillRect(0, 0, 128, 160);

                if (fontSprites[0] != null) {
                    if (bgGroup != null) {
                        hideSpritesOf(bgGroup, 0);
                        bgGroup.release();
                        bgGroup = null;
                    }

                    byte[] mx = getBlock(3331);
                    fontSprites[0].drawText(screenGraphics, mx, 64, 80, 3);
                    screenGraphics.setColor(-38400);
                    // The fill and outline are both centred on x = 64. The fill is cmdIndex * 2
                    // wide and the outline commandCount * 2 wide. Example: 30 commands give an outline
                    // from x = 34 to 94.
                    screenGraphics.fillRect(64 - cmdIndex, 131, cmdIndex << 1, 3);
                    screenGraphics.setColor(-2236963);
                    screenGraphics.drawRect(64 - commandCount, 131, commandCount << 1, 3);
                }
            } else if (phase == 2) {
                screenGraphics.setClip(0, 0, 128, 160);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 160);
                drawTextById(3331, 0, 117, 128, 5, 2560);
            }
        } else if (eventId == 0) {
            // Restarting the queue resets cmdIndex and marks the next tick as ready, so the first
            // command runs without the 200 ms wait.
            tickReady = true;
            cmdIndex = 0;
            if (phase == 0 || phase == 2) {
                return;
            }

            setHiddenFlag(16, 11);
            setHiddenFlag(16, 12);
            clearHiddenFlag(16, 5);
            clearHiddenFlag(16, 4);
        } else if (eventId == 1) {
            portraitAnimId = -1;
            exitedLocation = -1;
            // Emptying the queue means a fresh command list must be added before the next run.
            commandCount = 0;

            if (phase == 4) {
                setSpritesVisible(0, 5, true);
            }
        } else if (eventId == 5 || eventId == 4) {
            if (eventId == 5) {
                resetCanvas();
                setSelection(-1, -1);
                inTransition = false;
                isRunning = false;
            } else {
                if (portraitSpriteSlot != -1) {
                    if (portraitSpriteSlot != -1) {
                        hideSprite(portraitSpriteSlot);
                        unfreezeSprite(portraitSpriteSlot);
                        portraitSpriteSlot = -1;
                    }

                    portraitSpriteSlot = -1;
                }
                isRunning = true;
            }
        }
    }

    private static void selectLevel() {
        int selectedId = frameCounter % 3;
        int attempts = 0;
        // Entries with three or fewer values have no pairs and are skipped. The step wraps to the
        // next index, and after more than indexTable.length tries the method returns with no
        // values set.
        while (indexTable[selectedId].length <= 3) {
            selectedId = (selectedId + indexTable.length + 1) % indexTable.length;
            attempts++;
            if (attempts > indexTable.length) {
                return; // avoid an endless loop
            }
        }

        setCellValue(16, 7, indexTable[selectedId][0]);
        setCellValue(16, 8, indexTable[selectedId][1]);
        setCellValue(16, 3, selectedId);

        // After entry 3 the entries come in pairs; frameCounter picks one pair
        int baseIndex = 3 + (frameCounter % ((indexTable[selectedId].length - 3) / 2) * 2);

        setCellValue(16, 9, indexTable[selectedId][baseIndex + 1]);
        portraitAnimId = indexTable[selectedId][baseIndex];
    }

	// Sums the entry counts stored at the head of the six resource files and sizes the cache.
	private static void allocResourceCache() {
		resourceBlocks = null;
		int total = 0;
		try {
			// The cache is sized from the sum of all six counts; if any file fails, the loop stops
			// and the size is the sum read before the failure.
			for (int i = 0; i < 6; i++) {
				DataInputStream stream = openDataFile(0 + i);
				total += stream.readInt();
				stream.close();
			}
		} catch (Exception ex) {
		}
		resourceBlocks = new byte[total][][];
	}

	/**
	 * A non-negative entry is used as an absolute cache index, not an offset from the group's
	 * first block. A negative entry loads every resource of the group, starting at the first index
	 * whose block id equals the group. With no match, that start is blockGroupIds.length.
	 */
	private static void loadGroup(int group, int entry) {
		loadBlockTable(group);
		int first;
		for (first = 0; first < blockGroupIds.length && blockGroupIds[first] != group; first++) {
		}
		if (entry >= 0) {
			loadResource(entry);
		} else {
			for (int i = 0; i < blockGroups[group].length; i++) {
				loadResource(first + i);
			}
		}
		unloadBlockTable(group);
	}

	// Entry lengths are one byte, or 255 followed by an unsigned short.
	private static byte[][] loadResource(int index) {
		int streamIndex = index;
		if (resourceBlocks[index] == null) {
			try {
				DataInputStream stream = openChunkStream(streamIndex);
				byte[][] entries = new byte[stream.readUnsignedByte()][];
				for (int i = 0; i < entries.length; i++) {
					int length = stream.readUnsignedByte();
					if (length == 255) {
						length = stream.readUnsignedShort();
					}
					entries[i] = new byte[length];
					stream.readFully(entries[i]);
				}
				resourceBlocks[index] = entries;
				stream.close();
			} catch (Exception ex) {
			}
		}
		return resourceBlocks[index];
	}

	// Records are six shorts long; bit 0 of the first one marks an owned item.
	private static void collectInventory() {
		scrollOffset = 0;
		columnCount = 0;
		// The inventory stores record offsets, not item numbers: the third record gives 12. A
		// trailing partial record is ignored by the division.
		for (int i = 0; i < itemRecords.length / 6; i++) {
			int record = i * 6;
			if ((itemRecords[record + 0] & 1) == 1) {
				inventory[columnCount] = record;
				columnCount++;
			}
		}
	}

	private static void drawInventoryBar(int count, int first, boolean full) {
		if (columnCount <= 0) {
			return;
		}
		int posX = 17;
		// Slots are 19 pixels apart and the last 3-pixel gap is dropped, so five slots clear a
		// 92-pixel strip. The clip is then reset to the full 128x160 screen.
		screenGraphics.setClip(17, 131, 19 * count - 3, 13);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(17, 131, 19 * count - 3, 13);
		screenGraphics.setClip(0, 0, 128, 160);
		// Arrows appear only when scrolling is possible. A pressed arrow draws one pixel inward
		// for this frame only, because the held flags are cleared right after.
		if (scrollOffset > 0) {
			actors[5].paintFrame(screenGraphics, 24, 12 + (scrollUpHeld ? 1 : 0), 134, 0, 0, 0);
		}
		if (scrollOffset < columnCount - 5) {
			actors[5].paintFrame(screenGraphics, 25, 110 - (scrollDownHeld ? 1 : 0), 134, 0, 0, 0);
		}
		scrollUpHeld = false;
		scrollDownHeld = false;
		final boolean scrolling = slotCurrent != slotTarget && debugMode;
		// While sliding, one extra slot is drawn, starting one before the target unless the
		// current slot is the one after it.
		if (scrolling) {
			count++;
			if (slotCurrent != wrapIndex(slotTarget + 1, 0, columnCount - 1)) {
				first = wrapIndex(slotTarget - 1, 0, columnCount - 1);
			}
		}
		final int hovered = pickSlotAt(cursorPosX - cameraX + (clipWidth >> 1) + anchorX,
				cursorPosY - cameraY + (viewHeight >> 1) + anchorY);
		for (int i = 0; i < count; i++) {
			final int slot = wrapIndex(first + i, 0, columnCount - 1);
			final int record = inventory[slot];
			final short kind = itemRecords[record + 4];
			actors[3].palette = (hovered == slot) ? 2 : 0;
			// The selected item and flagged items are left out, but posX still advances, so their
			// place stays empty.
			if (slot != selectedInventoryIndex && !usedItemFlags[record / 6]) {
				actors[3].paintFrame(screenGraphics, kind, posX + 8, 137, 0, 0, 0);
			}
			posX += 19;
		}
	}

	private static void setupMenuLayout() {
		setCellValue(14, 8, 0);
		setCellValue(14, 10, 0);
		for (int i = 0x7; i <= 10; i++) {
			clearHiddenFlag(14, i);
		}
	}

	/**
	 * Checks flags 11 down to 6 and returns the highest set one minus 7. Flag 11 gives 4 and flag
	 * 6 gives -1; with none set the result is 0, the same as for flag 7.
	 */
	private static int findFreeSlot() {
		int savedSlots = 11;
		while (savedSlots > 0x5) {
			if (isFlagSet(0, savedSlots)) {
				return savedSlots - 0x6 - 1;
			}
			savedSlots--;
		}
		return 0;
	}

	private static boolean isFlagSet(int slotIndex, int flagIndex) {
		// Each progressTable row holds triples; a flag counts as set when the low byte of the triple's
		// first value is 1.
		return (progressTable[slotIndex][flagIndex * 3 + 0] & 0xff) == 0x1;
	}

	private static void handleSelect() {
		// 4 * 1024 equals 0x1000, so any input state with bit 12 set is ignored.
		if (!canInteract || (inputState & 0x1000) == 4 * 1024) {
			return;
		}
		if (actionSlot != -1) {
			final int buttonIndex = actionSlot;
			// Field 6 of the action sequence is -1 when the hotspot takes no item. Otherwise a
			// held item is matched against three icons, which pick field 8, 12 or 15 to run.
			final short selectedAction = objects[activePage][buttonIndex].getParam(6);
			if (selectedAction != -1) {
				if (selectedInventoryIndex != -1) {
					final short savedItemIndex = itemRecords[inventory[selectedInventoryIndex] + 0x4];
					final int usedItem = inventory[selectedInventoryIndex] / 6;
					// Kinds 5, 8 and 9 are used without the acceptance sound.
					final boolean isSpecialItem = (savedItemIndex == 0x5 || savedItemIndex == 8 || savedItemIndex == 0x9);
					if (getPrimaryTargetValue() == savedItemIndex) {
						if (!isSpecialItem) {
							Sound.play(88);
						}
						requestPage(objects[activePage][buttonIndex].getParam(8));
						cancelSelection();
						usedItemFlags[usedItem] = true;
					} else if (getSecondaryTargetValue() == savedItemIndex) {
						if (!isSpecialItem) {
							Sound.play(88);
						}
						requestPage(objects[activePage][buttonIndex].getParam(12));
						cancelSelection();
						usedItemFlags[usedItem] = true;
					} else if (getTertiaryTargetValue() == savedItemIndex) {
						if (!isSpecialItem) {
							Sound.play(88);
						}
						requestPage(objects[activePage][buttonIndex].getParam(15));
						cancelSelection();
						usedItemFlags[usedItem] = true;
					} else {
						Sound.play(89);
						setSpriteFrame(0, actors[0x2], 0x4);
					}

				} else {
					// Copies the 15-short template block at offset 105 into this row before
					// pushing state 13.
					System.arraycopy(templateRow, 105, rowData, slotIndex * 15, 15);
					pushState(13);
				}
			} else if (selectedInventoryIndex != -1) {
				Sound.play(89);
				setSpriteFrame(0, actors[0x2], 0x4);
			} else if (inputLocked && !blinkOn) {
				if (pendingSequenceId != -1) {
					final int buttonSlot = Sequence.indexOf(pendingSequenceId);
					requestPage(objects[activePage][buttonSlot].getParam(8));
					blinkElapsed = 0;
				}
			} else {
				requestPage(objects[activePage][buttonIndex].getParam(8));
			}
		} else if (inputState == 0x762 && pendingAction != -1) {
			runCommand(pendingAction, 0x0);
			pendingAction = -1;
		} else if (inputState == 0x2762) {
			handlePointerPress();
		} else if (getPooled(menuIndexes[0]) == actors[0x2] && getPoolType(menuIndexes[0]) == 0x11) {
			return;
		} else if (getPooled(menuIndexes[0]) == actors[0x2] && getPoolType(menuIndexes[0]) == idleKind
				|| getPoolType(menuIndexes[0]) == 0xF || getPoolType(menuIndexes[0]) == waitKind
				|| getPoolType(menuIndexes[0]) == 4) {
			setSpriteFrame(0, actors[0x2], 4);
		} else {
			setSpriteFrame(0, actors[0x2], 5);
		}
	}

	/**
	 * Only the five visible slots are tested, and posX advances only for them, so the first
	 * visible slot sits at x 17. Offsets 8 and 137 match where drawInventoryBar draws each icon. Bounds
	 * are half-open, and the first hit wins.
	 */
	private static int pickSlotAt(final int mouseX, final int mouseY) {
		int hitIndex = -1;
		int posX = 17;
		for (int i = 0; i < columnCount; i++) {
			if (i < scrollOffset || i >= scrollOffset + 0x5) {
				continue;
			}
			final int slotIndex = inventory[i];
			final short kind = itemRecords[slotIndex + 0x4];
			project(actors[0x3], -1, kind);
			clipRect[0] += posX + 0x8;
			clipRect[1] += 0x89;

			if (clipRect[0] <= mouseX && mouseX < clipRect[0] + clipRect[0x2]) {
				if (clipRect[1] <= mouseY && mouseY < clipRect[1] + clipRect[0x3]) {
					hitIndex = i;
					break;
				}
			}

			posX += 0x13;
		}
		return hitIndex;
	}

	private static boolean handleScrollClick(final int mouseX, final int mouseY) {
		// These hotspots sit where drawInventoryBar draws the arrows, at x 12 and 110, y 134. Each
		// click moves one step.
		if (scrollOffset > 0 && isInside(mouseX, mouseY, 0xC, 0x86, 0x9, 11)) {
			scrollOffset--;
			scrollUpHeld = true;
			return true;
		}
		if (scrollOffset < columnCount - 0x5 && isInside(mouseX, mouseY, 110, 0x86, 0x9, 11)) {
			scrollOffset++;
			scrollDownHeld = true;
			return true;
		}
		return false;
	}

	private static void handlePointerPress() {
		// Converts the pointer to screen coordinates; drawInventoryBar and handlePointerRelease use the
		// same formula.
		final int mouseX = cursorPosX - cameraX + (clipWidth >> 1) + anchorX;
		final int mouseY = cursorPosY - cameraY + (viewHeight >> 1) + anchorY;
		// A click on an arrow only scrolls and never changes the selection.
		if (handleScrollClick(mouseX, mouseY)) {
			return;
		}

		final int hitIndex = pickSlotAt(mouseX, mouseY);
		final boolean hadSelection = selectedInventoryIndex != -1;
		if (selectedInventoryIndex == -1) {
			if (hitIndex != -1) {
				selectedInventoryIndex = hitIndex;
			}
		} else {
			// Tapping the selected item deselects it, and tapping another slot switches to it.
			// Tapping empty space while holding an item clears the selection.
			selectedInventoryIndex = (selectedInventoryIndex == hitIndex) ? -1 : hitIndex;
		}
		if (selectedInventoryIndex != -1) {
			final short kind = itemRecords[inventory[selectedInventoryIndex] + 0x4];
			// Kind 16 opens screen 8 instead of being picked up.
			if (kind == 16) {

				cancelSelection();
				overlayStep = 8;
				pushState(0x1B);
				return;
			}
			initSprite(heldItemSprite, actors[0x3], 0x0, mouseX, mouseY, itemRecords[inventory[selectedInventoryIndex] + 0x4], 0x1,
					0x2, false, false, -1, -1, 0x0, 0x0);
			setSpriteDrawable(heldItemSprite, true);
			// Field 10 is set to 27 while an item is held; cancelSelection puts 10 back.
			buttons[activePage].setParam(0xF - 0x5, 27);
			setSelection(buttons[activePage].getParam(0xF - 0x5), buttons[activePage].getParam(19 - 0x8));
			// savedKind must be read before actors[2] is switched to kind 6, since cancelSelection
			// restores it; while an item is held the sprite is kind 6 already, so it is kept.
			if (!hadSelection) {
				savedKind = getPoolType(menuIndexes[0]);
			}
			setCursorSprite(actors[0x2], 0x0, 0x6, 0x6 - 0x4, 0x0);
			Sound.play(87);
		} else if (hadSelection) {
			cancelSelection();
		}
	}

	private static void cancelSelection() {
		selectedInventoryIndex = -1;
		setSpriteDrawable(heldItemSprite, false);
		buttons[activePage].setParam(0xF - 0x5, 0xA);
		short x, y;
		if (activeSlot != -1) {
			x = 0x4;
			y = 0x0;
		} else {
			x = buttons[activePage].getParam(10);
			y = buttons[activePage].getParam(11);
		}
		setSelection(x, y);
		setCursorSprite(actors[0x2], 0x0, savedKind, 0x6 - 0x4, 0);
	}

	private static void showLeftButtons() {
		clearHiddenFlag(0xD, 4);
		clearHiddenFlag(0xD, 5);
	}

	private static void enableLeftSlot() {
		clearHiddenFlag(0xD, 0);
		clearHiddenFlag(0xD, 0x3);
		leftEnabled = true;
		setSpriteDrawable(focusA, true);
	}

	private static void enableRightSlot() {
		clearHiddenFlag(0xD, 1);
		clearHiddenFlag(0xD, 2);
		rightEnabled = true;
		setSpriteDrawable(focusB, true);
	}

	private static void hideLeftButtons() {
		setHiddenFlag(0xD, 4);
		setHiddenFlag(0xD, 5);
	}

	private static void disableLeftSlot() {
		setHiddenFlag(0xD, 0);
		leftEnabled = false;
	}

	private static void disableRightSlot() {
		setHiddenFlag(0xD, 1);
		rightEnabled = false;
	}

	private static void placeLeftItem() {
		updateCellFlags(0xD, 0x3, 0x8000, 0x0);

		// The previous focus sprite is removed and freed first, so at most one exists per side.
		if (focusA != -1) {
			hideSprite(focusA);
			unfreezeSprite(focusA);
			focusA = -1;
		}
		focusA = addSprite(actors[0], 0, 0x2, 0, 0x0, 0x1, 0x2, false, false, -1, -1, 0, 0x0);
	}

	private static void placeRightItem() {
		updateCellFlags(0xD, 2, 0x8000, 0x0);

		if (focusB != -1) {
			hideSprite(focusB);
			unfreezeSprite(focusB);
			focusB = -1;
		}
		focusB = addSprite(actors[0x0], 0, 0x6A, 0x0, 1, 0x1, 0x2, false, false, -0x1, -0x1, 0, 0x0);
	}

	private static void clearLeftItem() {
		if (focusA != -1) {
			hideSprite(focusA);
			unfreezeSprite(focusA);
			focusA = -1;
		}
		clearCellFlag(0xD, 0x0, 0x4000);
		// Only the first of the 25 entries aimed at object 13 with state 0 is cleared; the right
		// side uses state 1.
		for (int i = 0x0; i < 0x5 * 0x5; i++) {
			if (flaggedObjectTables[i] == 0xD && flaggedObjectSlots[i] == 0x0) {
				flaggedObjectTables[i] = -1;
				flaggedObjectSlots[i] = -0x1;
				break;
			}
		}
		clearCellFlag(0xD, 0x3, 0x8000);
	}

	private static void clearRightItem() {
		if (focusB != -1) {
			hideSprite(focusB);
			unfreezeSprite(focusB);
			focusB = -1;
		}
		clearCellFlag(0xD, 1, 0x4000);
		for (int i = 0; i < 0x5 * 0x5; i++) {
			if (flaggedObjectTables[i] == 0xD && flaggedObjectSlots[i] == 1) {
				flaggedObjectTables[i] = -1;
				flaggedObjectSlots[i] = -0x1;
				break;
			}
		}
		clearCellFlag(0xD, 2, 0x8000);
	}

	private static short spawnTile(final int tileId) {
		final short id = addSprite(actors[0x5], 0, 0x0, 0, tileId, 0, 0x2, false, false, -1, -1, 0, 0);
		setSpriteDrawable(id, false);
		return id;
	}

	private static void setSlotPair(final int x1, final int y1, final int x2, final int y2, final int mode) {
		short spriteA = -1;
		short spriteB = -1;

		switch (mode) {
			case 0:
				spriteA = focusG;
				spriteB = focusH;
				break;
			case 1:
				spriteA = leftButton;
				spriteB = rightButton;
				break;
			case 0x2:
				spriteA = focusE;
				spriteB = downKeyState;
				break;
			// Modes outside 0 to 2 leave every marker unchanged.
			default:
				return;
		}

		setSpritePosition(spriteA, x1 + 0x0, y1);
		setSpritePosition(spriteB, x2 + 0x0, y2);
		setSpriteDrawable(spriteA, true);
		setSpriteDrawable(spriteB, true);
	}

	private static void showBottomButtons() {
		clearHiddenFlag(0xE, 9);
		clearHiddenFlag(0xE, 10);
	}

	private static void setPanelState(final int value) {
		setCellValue(0xE, 0x5, value);
		tableDirtyFlags[0xE] |= 1;
	}

	private static void setSlotStates(final int selectedSlot, final int leftState, final int rightState) {
		setCellValue(0xD, 0x5, -1);
		if (selectedSlot != -1) {
			showLeftButtons();
		} else {
			hideLeftButtons();
		}

		if (leftState == 1) {
			enableLeftSlot();
		} else {
			disableLeftSlot();
		}

		if (rightState == 1) {
			enableRightSlot();
			return;
		}
		disableRightSlot();
	}

	private static void handlePointerRelease() {
		if (menuIndexes == null || menuIndexes[0] < 0) {
			return;
		}
		// The hint value is reset to -1 on every release, even when nothing is selected.
		setCellValue(0xD, 0x5, -1);
		if (!canInteract) {
			return;
		}

		if (isPoolFlagged(menuIndexes[0])) {
			final int mouseX = cursorPosX - cameraX + (clipWidth >> 1) + anchorX;
			final int mouseY = cursorPosY - cameraY + (viewHeight >> 1) + anchorY;

			// Rows above 24 are the top buttons and rows from 124 down are the slot bar, where the
			// bottom image is drawn. Everything between is the play area.
			if (mouseY < 24) {
				if (rightEnabled && isInside(mouseX, mouseY, 106, 0x0, 20, 13)) {
					setCellValue(0xD, 0x5, 3343);
				} else if (leftEnabled && isInside(mouseX, mouseY, 0x2, 0x0, 19, 13)) {
					setCellValue(0xD, 0x5, 5386);
				}
			} else if (mouseY < 0x7C) {
				if (actionSlot != -1) {
					// The play-area hint defaults to 3843 with an item held and 3842 without.
					// Field 10 replaces it when the hotspot takes no item or an item is held.
					final int tapObjValue = (selectedInventoryIndex != -1) ? 3843 : 3842;
					setCellValue(0xD, 0x5, tapObjValue);
					final short actionObjValue = objects[activePage][actionSlot].getParam(10);
					if (actionObjValue != -1) {
						final short action = objects[activePage][actionSlot].getParam(6);
						if (action == -1 || (action != -1 && selectedInventoryIndex != -1)) {
							setCellValue(0xD, 0x5, actionObjValue);
						}
					}
				}
			} else {
				final int selectedSlot = pickSlotAt(mouseX, mouseY);
				// No hint is shown for the slot that is already selected.
				if (selectedSlot != -1 && selectedInventoryIndex != selectedSlot) {
					final short slotValue = itemRecords[inventory[selectedSlot] + 1];
					setCellValue(0xD, 0x5, slotValue);
				}
			}
		}

		if (rightEnabled && isActionHeld(0x4000)) {
			runCommand(43, 0x0);
		} else if (leftEnabled && isActionHeld(0x8000)) {
			runCommand(28, 0x0);
		}
		// A pending action never outlives a release.
		pendingAction = -1;
	}

	private static void drawBottomBar() {
		if (bottomBarEnabled) {

			// Object 14 entries 7 to 14 are hidden before the panel is drawn.
			for (int i = 0x7; i <= 10; i++) {
				setHiddenFlag(0xE, i);
			}

			for (int i = 11; i <= 14; i++) {
				setHiddenFlag(0xE, i);
			}
			drawBottomImage();
			drawTable(0xE, 0x0, 0x0);
			drawBars();
			drawInventoryBar(clamp(columnCount, 1, 0x5), scrollOffset, false);
		}
	}

	private static void drawTopBar() {
		// The static title layers are drawn into topBarGraphics only once; clear titleDrawn to force
		// a repaint. Each frame then only blits the cached image.
		if (!titleDrawn) {
			actors[0].paintFrame(topBarGraphics, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0);

			actors[0].paintFrame(topBarGraphics, 5, 21, 5, 0x0, 0x0, 0x0);
			actors[0].paintFrame(topBarGraphics, 0x3, 2, 0x0, 0x0, 0x0, 0x0);
			actors[0].paintFrame(topBarGraphics, 0x4, 0x6A, 0x0, 0x0, 0x0, 0x0);
			titleDrawn = true;
		}
		overlayGraphics.setClip(0x0, 0x0, 0x80, 0xA0);
		overlayGraphics.drawImage(topBarImage, 0x0, 0x0, 0x0);
		tableDirtyFlags[0xD] |= 1;
	}

	private static void drawBottomImage() {
		if (!mapDrawn) {
			actors[1].paintFrame(bottomBarGraphics, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0);
			mapDrawn = true;
		}
		overlayGraphics.setClip(0x0, 0x0, 0x80, 0xA0);
		// The bottom image covers rows 124 to 159 of the 160-pixel screen.
		overlayGraphics.drawImage(bottomBarImage, 0x0, 124, 0x0);

		tableDirtyFlags[0xE] |= 1;
	}

	private static void handleMainMenu(final int stateSlot, final int stateEvent) {
		if (stateEvent == 0x2) {
			dirty = false;
			System.arraycopy(templateRow, 0xB4, rowData, slotIndex * 15, 15);
			pushState(13);
		} else if (stateEvent == 0x3) {
			// The top bit of the state flags is masked off before comparing with 10.
			if ((stateFlags[currentSlot] & 0x7FFFFFFF) != 0xA) {
				buildEntries(0x0, 0xA14, 0x0);
			}
			tableDirtyFlags[rowMap[stateSlot]] |= 0x4;
			activeRow = (byte) 0x0;
			drawTable(rowMap[stateSlot], 0x0, 0x0);
		} else if (stateEvent == 0x0) {
			selectItem(9);
			mapLinks[0][0x8] = (short) (!Dialog.shown ? 1 : 0x4);
			// Entry 16 becomes 4 as soon as any of the three first matrix values is non-zero.
			mapLinks[0][16] = (short) ((matrix[0][0] == 0 && matrix[1][0] == 0
					&& matrix[0x2][0] == 0) ? 1 : 0x4);
			if (saveOnExit) {
				try {
					// A failed reset is ignored; the resume slot and action are cleared either
					// way.
					resetSaveData();
				} catch (Exception ex) {
				}
				resumeAction = -1;
				resumeSlot = -1;
				mapLinks[0][0x0] = (short) 1;
				saveOnExit = false;
			} else {
				mapLinks[0][0x0] = (short) (hasSavedData() ? 0x4 : 1);
			}
			buildEntries(0x0, 0xA14, 0x0);
			bottomBarEnabled = false;
			menuActive = false;

			addCommand(9, 262178);
			addCommand(0x9, 458812);

			startSoundPending = true;
			mainMenuOpen = true;
			dataPos = dataOffsets[currentSlot];
			// The slot's data starts with a 4-byte big-endian type, which is skipped; type 1
			// queues command 46, any other type command 10.
			final int type = readIntBigEndian(dataBuffer, dataPos);
			dataPos += 0x3 + 0x1;
			// Phase is 3 only while this command is queued, then 2.
			phase = 0x1 + 0x2;
			addCommand((type == 1) ? 46 : (0x5 * 0x2), -1);
			phase = 0x2;
			pushState(0x1 + 0x7);
			setFontStyle(fontSprites[0x0], 0x0);
			leftSoftKeyPalette = (byte) fontSprites[0x0].palette;
			rightSoftKeyPalette = (byte) fontSprites[0x0].palette;
			System.gc();
		} else if (stateEvent == 1) {
			releaseGroup(0x3 + 0x1);
			releaseGroup(0x4 * 0x2 - 0x1);

			mainMenuOpen = false;
			Sound.stop();
			setFontStyle(fontSprites[0x0], 0x0);
			setFontStyle(fontSprites[0x0], 0x0);
			bottomBarEnabled = true;
			menuActive = true;

		} else if (stateEvent == 0x5) {
			setBounds(0x0, 0x0, 0x80, 0xA0);
			buildEntries(0x0, 0xA14, 0x0);

			refreshScreen();
			// The start sound plays once each time the main menu opens, on its first redraw.
			if (mainMenuOpen && startSoundPending) {
				startSoundPending = false;
				Sound.play(73);
			}
		}
	}

    private static void handleTextPages(int cmd, int type) {
        if (type != 2) {
            if (type == 3) {
                // The scrolling credits draw unless loadedPhase, initialized and saveOnExit are
                // all set. In that case a single static page is centred instead.
                if (!loadedPhase || !initialized || !saveOnExit) {
                    overlayGraphics.setClip(0, 0, 128, 160);
                    overlayGraphics.fillRect(0, 0, 128, 160);
                    int lineHeight = 5 + fontSprites[0].lineSpacing;
                    // Negative creditsScrollY pushes the first row down from the clip top at 20. Otherwise
                    // the partial row is shifted up: creditsScrollY 21 with line height 8 gives top row 2
                    // and clipY 15.
                    int clipY = creditsScrollY < 0 ? -creditsScrollY + 20 : 20 - creditsScrollY % lineHeight;
                    int topRow = creditsScrollY < 0 ? 0 : creditsScrollY / lineHeight;
                    // One extra row covers the partly visible row at the bottom; line height 8
                    // gives 16 rows.
                    int visibleRowCount = 120 / lineHeight + 1;
                    overlayGraphics.setClip(0, 20, 128, 120);
                    setPendingRange(0, pageText.length);
                    drawWrappedText(fontSprites[0], overlayGraphics, pageText, 64, clipY, 17, topRow, visibleRowCount, visibleRowCount);
                    setClipRegion(overlayGraphics, 1);
                    return;
                }
                overlayGraphics.setColor(0);
                overlayGraphics.setClip(0, 0, 128, 160);
                overlayGraphics.fillRect(0, 0, 128, 160);
                setPendingRange(0, pageText.length);
                drawWrappedText(fontSprites[0], overlayGraphics, pageText, 64, 64, 3, 0, -1, -1);
                return;
            }
            if (type == 0) {
                selectItem(exitRequested ? 12 : 10);
                loadGroup(4, -1);
                if (exitRequested) {
                    pageText = getBlock(6912);
                } else if (!saveOnExit) {
                    pageText = getBlock(7168);
                    byte[] vBytes = new byte[] { 0, 0, 0 };
                    try {
                        vBytes = ((MIDlet) midlet).getAppProperty("MIDlet-Version").getBytes();
                    } catch (Exception ex) {
                    }
                    // Replace the "X." placeholder with the MIDlet version
                    for (int idx = 0; idx < pageText.length; idx++) {
                        if (pageText[idx] == 88 && pageText[idx + 1] == 46) {
                            int vLen = vBytes.length;
                            // The terminator goes at idx + vLen before the copy because the copy
                            // loop advances idx. With a three-byte version, "X." at 40 becomes the
                            // version in bytes 40 to 42 and a 13 at 43.
                            pageText[idx + vLen] = 13;
                            for (int vIdx = 0; vIdx < vBytes.length; vIdx++) {
                                pageText[idx++] = vBytes[vIdx];
                            }
                            break;
                        }
                    }
                } else {
                    pageText = getBlock(6656);
                }
                int linesHeight = 5 + fontSprites[0].lineSpacing;
                int lineCount = 0;
                // Every 10 and every 13 counts, so a 13 10 pair adds two lines.
                for (int charIdx = 0, pLen = pageText.length; charIdx < pLen; charIdx++) {
                    byte iByte = pageText[charIdx];
                    if (iByte == 10 || iByte == 13) {
                        lineCount++;
                    }
                }
                // Starting at -120, the full height of the text clip, places the text just below
                // the visible area so it scrolls in. creditsScrollMax is where it has left the top; 10 line
                // breaks at line height 8 give 88.
                creditsScrollY = -120;
                creditsScrollFixed = creditsScrollY << 8;
                textScrollSpeed = 256;
                creditsScrollMin = -120;
                creditsScrollMax = (lineCount + 1) * linesHeight;
                consumeAction(9);
                if (saveOnExit) {
                    resetPanelsOnce();
                } else if (!exitRequested) {
                    setSelection(3, 0);
                    // The current slot's item data is kept equal to the panel just passed to
                    // setSelection.
                    itemData[rowMap[currentSlot]][0] = 3;
                    itemData[rowMap[currentSlot]][1] = 0;
                    altHeld = false;
                    return;
                }
                setSelection(0, 26);
                itemData[rowMap[currentSlot]][0] = 0;
                itemData[rowMap[currentSlot]][1] = 26;
                altHeld = false;
                return;
            }
            if (type == 1) {
                exitRequested = false;
                unloadBlockGroup(28);
                pageText = null;
                return;
            }
            if (type == 5) {
                savedView = getBounds();
                setBounds(0, 5, 128, 94);
                hasSavedView = false;
                showOverlay = false;
                disableMenuInput();
                return;
            }
            // Type 4 restores only a view saved by type 5. Clearing savedView makes a second
            // restore do nothing.
            if (type == 4 && savedView != null) {
                setBounds(savedView[0], savedView[1], savedView[2], savedView[3]);
                savedView = null;
                return;
            }
            return;
        }
        // While popupTick is non-negative the whole update, scrolling included, is skipped.
        if (popupTick >= 0) {
            return;
        }
        // Each report of mask 393248 while saveOnExit is set advances one step. It loads the
        // versioned page, then block 2324, then clears both flags and switches to state 41.
        if (isActionHeld(393248) && saveOnExit) {
            if (!initialized) {
                pageText = getBlock(7168);
                byte[] vBytes = new byte[] { 0, 0, 0 };
                try {
                    vBytes = ((MIDlet) midlet).getAppProperty("MIDlet-Version").getBytes();
                } catch (Exception ex) {
                }
                // Replace the "X." placeholder with the MIDlet version
                for (int idx = 0; idx < pageText.length; idx++) {
                    if (pageText[idx] == 88 && pageText[idx + 1] == 46) {
                        int vLen = vBytes.length;
                        pageText[idx + vLen] = 13;
                        for (int vIdx = 0; vIdx < vBytes.length; vIdx++) {
                            pageText[idx++] = vBytes[vIdx];
                        }
                        break;
                    }
                }
                int linesHeight = 5 + fontSprites[0].lineSpacing;
                int lineCount = 0;
                for (int charIdx = 0, pLen = pageText.length; charIdx < pLen; charIdx++) {
                    byte iByte = pageText[charIdx];
                    if (iByte == 10 || iByte == 13) {
                        lineCount++;
                    }
                }
                creditsScrollY = -120;
                creditsScrollFixed = creditsScrollY << 8;
                textScrollSpeed = 256;
                creditsScrollMin = -120;
                creditsScrollMax = (lineCount + 1) * linesHeight;
                initialized = true;
            } else if (!loadedPhase) {
                loadedPhase = true;
                pageText = getBlock(2324);
            } else {
                loadedPhase = false;
                initialized = false;
                runCommand(41, 0);
            }
        }
        if (!isActionHeld(65536) && !consumeAction(9)) {
            if (isActionHeld(393248) && exitRequested) {
                hasSavedView = true;
                showOverlay = true;
                clearState();
                itemFlags[16] = (short) screenState;
                int newFlags;
                // Mode 2 clears bits 4 and 8 and any other mode sets both; bit 2 is always set
                // afterwards.
                if (itemFlags[16] == 2) {
                    inputFlags &= ~4;
                    newFlags = inputFlags & ~8;
                } else {
                    inputFlags |= 4;
                    newFlags = inputFlags | 8;
                }
                inputFlags = (short) newFlags;
                inputFlags |= 2;
                saveAllSections();
                // A new game keeps only sections 1 and 2 (the settings and the current location)
                // written: the items, the journal and the locations of an earlier game are not
                // read back.
                resetSaveData();
                exitedLocation = -1;
                clearHiddenFlag(14, 9);
                clearHiddenFlag(14, 10);
                clearHiddenFlag(14, 13);
                clearHiddenFlag(14, 14);
                addCommand(40, -1);
                addCommand(15, -1);
                addCommonCommands();
                handleCommand(CMD_LOAD_LOCATION, 2);
            } else if (hasKeyFlag(1028)) {
                // Velocity changes by 3328 per second scaled by frameDelta in milliseconds; 50 ms
                // gives 166. The 64-bit product keeps large deltas from overflowing.
                textScrollSpeed = clamp(textScrollSpeed - (int) (3328L * frameDelta / 1000L), -8448, 8448);
            } else if (hasKeyFlag(4352)) {
                textScrollSpeed = clamp(textScrollSpeed + (int) (3328L * frameDelta / 1000L), -8448, 8448);
            } else if (textScrollSpeed < 256) {
                // Without keys the velocity drifts back to 256 at 3840 per second. The clamp bound
                // of 256 keeps it from overshooting the resting value.
                textScrollSpeed = clamp(textScrollSpeed + (int) (3840L * frameDelta / 1000L), -8448, 256);
            } else if (textScrollSpeed > 256) {
                textScrollSpeed = clamp(textScrollSpeed - (int) (3840L * frameDelta / 1000L), 256, 8448);
            }
        } else if (!exitRequested && !saveOnExit) {
            popState();
        }
        // Position is fixed point with 8 fractional bits, and each frame adds half the velocity.
        // At the resting velocity 256 that is 128, half a pixel per frame.
        creditsScrollFixed += textScrollSpeed / 2;
        creditsScrollY = creditsScrollFixed >> 8;
        // Scrolling past either end wraps around to the other end
        if (creditsScrollY < creditsScrollMin) {
            creditsScrollY = creditsScrollMax;
            // The fixed-point value is reset with the integer position so the next frame continues
            // from the wrapped point.
            creditsScrollFixed = creditsScrollY << 8;
        } else if (creditsScrollY > creditsScrollMax) {
            creditsScrollY = creditsScrollMin;
            creditsScrollFixed = creditsScrollY << 8;
        }
        refreshPanel(cmd);
    }

    /**
     * Copies the 15-short template into the record at slotIndex * 15; an argument of -1 keeps the
     * template value. The record holds box x, y, width and height in 0 to 3 and flag bits in 4.
     * Text, menu and title styles sit in 5, 6 and 14, and the height limit in 10. The other
     * methods read the record at slotIndex - 1.
     */
    private static void openWindow(int x, int y, int width, int height) {
        System.arraycopy(templateRow, 0, rowData, slotIndex * 15, 15);
        if (x != -1) {
            rowData[slotIndex * 15 + 0] = (short) x;
        }
        if (y != -1) {
            rowData[slotIndex * 15 + 1] = (short) y;
        }
        if (width != -1) {
            rowData[slotIndex * 15 + 2] = (short) width;
        }
        if (height != -1) {
            rowData[slotIndex * 15 + 3] = (short) height;
        }
        // This is false only when anchorY is -20.
        if (anchorY + 19 != -1) {
            rowData[slotIndex * 15 + 8] = (short) (anchorY + 19);
        }
        pushState(13);
    }

    private static int computeContentHeight(int width, int titleId, int textId, int spriteRef, int frame, int menuFlag) {
        int frameHeight = 0;
        int titleHeight = 0;
        int textHeight = 0;
        // Each side has a fixed 5-pixel margin.
        int innerWidth = width - 5 - 5;
        if (frame >= 0) {
            project(actors[spriteRef & 0x7f], frame, 0);
            frameHeight = clipRect[3];
        }
        // fillHeight takes the title height if there is a title, otherwise the text height,
        // otherwise it stays -1.
        fillHeight = -1;
        if (titleId >= 0) {
            int font = rowData[(slotIndex - 1) * 15 + 14] & 3;
            int palette = rowData[(slotIndex - 1) * 15 + 14] & 0x3c;
            setFontStyle(fontSprites[font], palette);
            int lines = fontSprites[font].wrapText(getBlock((short) titleId), innerWidth);
            // The mask applies to lines * metrics[0] as a whole, since * binds tighter than &.
            // With metrics[0] 10, spacing 2 and three lines the height is 30 + 6 + 4 = 40.
            titleHeight = ((lines * fontSprites[font].lineHeights[0] & 0xff) + 6) + (lines - 1) * fontSprites[font].lineSpacing;
            if (fillHeight == -1) {
                fillHeight = titleHeight;
            }
        }
        if (textId >= 0) {
            int font = rowData[(slotIndex - 1) * 15 + 5] & 3;
            int palette = rowData[(slotIndex - 1) * 15 + 5] & 0x3c;
            setFontStyle(fontSprites[font], palette);
            // Flag bit 1 reserves 28 pixels beside the text.
            int textWidth = (rowData[(slotIndex - 1) * 15 + 4] & 1) == 1 ? innerWidth - 28 : innerWidth;
            int lines = fontSprites[font].wrapText(getBlock((short) textId), textWidth);
            textHeight = ((lines * fontSprites[font].lineHeights[0] & 0xff) + 6) + (lines - 1) * fontSprites[font].lineSpacing;
            if (fillHeight == -1) {
                fillHeight = textHeight;
            }
        }
        int total = 0 + (frameHeight + titleHeight + textHeight);
        if (menuFlag > -1) {
            total += 8;
            int font = rowData[(slotIndex - 1) * 15 + 6] & 3;
            if ((rowData[(slotIndex - 1) * 15 + 4] & 8) == 8) {
                total += 2 * ((fontSprites[font].lineHeights[0] & 0xff) - 1);
            }
            // Items from menuLastVisible to rowEnds of the active row are added only while the total stays
            // within the record's height limit. Later items are left out of the height, and every
            // item but the last adds an 8-pixel gap.
            for (int idx = menuLastVisible[activeRow]; idx < rowEnds[activeRow]; idx++) {
                int lines = fontSprites[font].wrapText(getBlock(menuItemText[activeRow][idx]), width);
                int itemHeight = (lines * fontSprites[font].lineHeights[0] & 0xff) + (lines - 1) * fontSprites[font].lineSpacing;
                if (idx < rowEnds[activeRow] - 1) {
                    itemHeight += 8;
                }
                if (total + itemHeight > rowData[(slotIndex - 1) * 15 + 10]) {
                    break;
                }
                total += itemHeight;
            }
        }
        total += 10;
        // The clamp only floors the result at 0.
        return clamp(total, 0, total);
    }

    /**
     * Setting openedWindowHeight to windowFullHeight lets drawWindow draw the content on the next call. The
     * method always returns false.
     */
    private static boolean finishWindowAnimation() {
        windowX = rowData[(slotIndex - 1) * 15 + 7];
        openedWindowHeight = windowFullHeight;
        windowOpening = false;
        return false;
    }

    private static void drawWindow(int x, int y, int width, int height, int style, int spriteRef, int titleId, int textId, int frame, int menuFlag, int titleFont) {
        // The box draws while bit 8 of repaintFlags is set, while the window is opening, or while openedWindowHeight is
        // below windowFullHeight. Content draws only when fully open and no longer opening.
        if ((repaintFlags & 8) == 8 || windowOpening || openedWindowHeight < windowFullHeight) {
            if ((rowData[(slotIndex - 1) * 15 + 4] & 8) == 8) {
                // Nine extra pixels leave room for the scroll arrows. The height is restored after
                // the box so the content layout uses the original height.
                if (style == 4096 && (stateFlags[currentSlot - 1] & 0x7fffffff) == 10 && (stateFlags[currentSlot] & 0x7fffffff) == 13) {
                    height += 9;
                }
                drawPanel(x, y, width, height);
                if (style == 4096 && (stateFlags[currentSlot - 1] & 0x7fffffff) == 10 && (stateFlags[currentSlot] & 0x7fffffff) == 13) {
                    height -= 9;
                }
            } else {
                drawSimpleBubble(x, y, width, height, -1, -1, 200, false, false, expandColor(785), expandColor(3985));
            }
            if (!windowOpening && openedWindowHeight >= windowFullHeight) {
                int innerX = x + 5;
                int innerWidth = width - 5 - 5;
                int innerY = y + 5;
                int innerHeight = height - 5 - 5;
                if (titleId > -1) {
                    int titleStyle = titleFont;
                    if (textId < 0 && menuFlag < 0) {
                        // A title standing alone has its 0xc00 bits replaced with 0x800.
                        titleStyle = (titleStyle & ~0xc00) | 0x800;
                    }
                    int lines = drawTextById(titleId, innerX, innerY + 2, innerWidth, innerHeight, titleStyle);
                    innerY = innerY + ((lines * fontSprites[titleStyle & 3].lineHeights[0] & 0xff) + 6) + (lines - 1) * fontSprites[titleStyle & 3].lineSpacing;
                    innerHeight = innerHeight - ((lines * fontSprites[titleStyle & 3].lineHeights[0] & 0xff) + 6) - (lines - 1) * fontSprites[titleStyle & 3].lineSpacing;
                    if (style == 4096 && (stateFlags[currentSlot - 1] & 0x7fffffff) == 10 && (stateFlags[currentSlot] & 0x7fffffff) == 13) {
                        innerY += 3;
                    }
                }
                if (frame > -1 && windowPictureSprite != -1) {
                    if ((spriteStateFlags[windowPictureSprite] & 0x40) == 0) {
                        setSpriteDrawable(windowPictureSprite, true);
                        unfreezeSprite(windowPictureSprite);
                    }
                    project(actors[spriteRef & 0x7f], frame, 0);
                    int frameWidth = clipRect[2];
                    int frameHeight = clipRect[3];
                    int frameX = innerX + (innerWidth - frameWidth) / 2;
                    setSpritePosition(windowPictureSprite, frameX, innerY + 0);
                    innerY += frameHeight + 2;
                    innerHeight -= frameHeight + 2;
                }
                if (textId > -1) {
                    int textStyle = rowData[(slotIndex - 1) * 15 + 5];
                    if (frame > -1) {
                        textStyle = (textStyle & ~0x300) | 0x200;
                    }
                    int margin = style == 4096 ? 6 : 0;
                    int lines;
                    if (textId < 0) {
                        lines = 0;
                    } else if (scrollAnchor == -1) {
                        lines = drawTextBox(getBlock((short) textId), innerX, innerY + (margin >> 1), innerWidth, innerHeight - margin, textStyle, 0);
                    } else {
                        // A page turn advances the first shown line by the count drawn on the
                        // previous page.
                        if (isScrolling) {
                            scrollAnchor += scrollStep;
                            isScrolling = false;
                        }
                        lines = drawTextBox(getBlock((short) textId), innerX, innerY + (margin >> 1), innerWidth, innerHeight - margin, textStyle, scrollAnchor);
                        int nextStep;
                        if (scrollAnchor == 0 && lines == fontSprites[textStyle & 3].wrapText(getBlock((short) textId), innerWidth)) {
                            // The whole text fits, so paging stops
                            scrollAnchor = -1;
                            isScrolling = false;
                            nextStep = 0;
                        } else {
                            // When no lines fit from the current anchor, paging restarts from line
                            // 0.
                            if (lines <= 0) {
                                scrollAnchor = 0;
                                lines = drawTextBox(getBlock((short) textId), innerX, innerY + (margin >> 1), innerWidth, innerHeight - margin, textStyle, scrollAnchor);
                            }
                            nextStep = lines;
                        }
                        scrollStep = nextStep;
                    }
                    short panelRow;
                    short panelColumn;
                    if (scrollAnchor == -1) {
                        panelRow = rowData[(slotIndex - 1) * 15 + 12];
                        panelColumn = rowData[(slotIndex - 1) * 15 + 13];
                    } else {
                        panelRow = rowData[(slotIndex - 1) * 15 + 12];
                        // While paging, the panel column is forced to 16.
                        panelColumn = 16;
                    }
                    setSelection(panelRow, panelColumn);
                    innerY = innerY + ((lines * fontSprites[textStyle & 3].lineHeights[0] & 0xff) + 6) + (lines - 1) * fontSprites[textStyle & 3].lineSpacing;
                    innerHeight = innerHeight - ((lines * fontSprites[textStyle & 3].lineHeights[0] & 0xff) + 6) - (lines - 1) * fontSprites[textStyle & 3].lineSpacing;
                }
                if (style == 4096 && (stateFlags[currentSlot - 1] & 0x7fffffff) == 10 && (stateFlags[currentSlot] & 0x7fffffff) == 13) {
                    screenGraphics.setClip(0, 0, 128, 160);
                    Sprite arrows = actors[10];
                    // The arrows rise one pixel on two of every five frames, with the lower arrow
                    // moving opposite the upper.
                    int bounce = frameCounter % 5 > 2 ? -1 : 0;
                    arrows.paintFrame(screenGraphics, 10, x + width / 2, innerY + bounce, 0, 0, 0);
                    arrows.paintFrame(screenGraphics, 9, x + width / 2, y + height - 2 - 4 - bounce + 3, 0, 0, 0);
                }
                if (menuFlag > -1) {
                    drawMenuVertical(innerX, innerY, innerWidth, innerHeight, style);
                }
                // Clearing bit 8 means the content is not redrawn until it is set again.
                repaintFlags &= ~8;
            }
        }
    }

    /**
     * Runs one dialog step. Event 2 handles keys, 3 draws, 0 advances to the next row, 1 steps
     * back and releases row sprites, 5 lays out the current row, and 4 releases sprites on exit.
     * The low nibble of repaintFlags selects the repaint: 15 for everything, bit 8 for the dialog
     * only.
     */
    private static void handleWindow(int stateSlot, int stateEvent) {
        if (stateEvent == 2) {
            growWindow();
            // Dismissal forces a full repaint.
            if (finishWindowAnimation()) {
                repaintFlags |= 0xF;
                return;
            }
            if (isActionHeld(393248)) {
                // slotIndex is 1-based: row n's 15 fields start at (n - 1) * 15. Field 11
                // names a mapLinks row, with -1 meaning none.
                if (rowData[(slotIndex - 1) * 15 + 11] != -1) {
                    int level;
                    if ((level = findEntryIndex(rowData[(slotIndex - 1) * 15 + 11])) == -1) {
                        repaintFlags |= 8;
                        return;
                    }
                    // row id in the high half, link offset in the low half
                    int packed;
                    // Worked example: row id 3 and level 2 pack to 0x00030008, so the command and
                    // its argument come from mapLinks[3][10] and mapLinks[3][11]. Each link entry
                    // spans 4 shorts.
                    if (runCommand(mapLinks[((packed = (rowData[(slotIndex - 1) * 15 + 11] << 16 | level * 4 & 0xffff)) & 0xffff0000) >> 16][((packed & 0xffff) + 2)], mapLinks[((packed & 0xffff0000) >> 16)][((packed & 0xffff) + 3)]) == true) {
                        Sound.play(100);
                        return;
                    } else {
                        Sound.play(100);
                    }
                } else if (scrollAnchor != -1 && isActionHeld(131072)) {
                    repaintFlags |= 8;
                    softKeysDirty = true;
                    isScrolling = true;
                    framePressedKeys = 0;
                    return;
                } else if ((rowData[(slotIndex - 1) * 15 + 4] & 1) == 1) {
                    popState();
                    if (waitPending) {
                        queueAction(17);
                        return;
                    }
                    return;
                } else if (rowData[(slotIndex - 1) * 15 + 13] != 0) {
                    // entryData entries are 3 shorts, and the command is the middle one.
                    runCommand(entryData[rowData[(slotIndex - 1) * 15 + 13] * 3 + 1], 0);
                }
                repaintFlags |= 8;
                return;
            }
            if (isActionHeld(4352)) {
                moveCursor(menuSelection[activeRow] + 1, true);
                repaintFlags |= 8;
                softKeysDirty = true;
                return;
            }
            if (isActionHeld(1028)) {
                moveCursor(menuSelection[activeRow] - 1, true);
                repaintFlags |= 8;
                softKeysDirty = true;
                return;
            }
        } else {
            if (stateEvent == 3) {
                drawBottomBar();
                if (showOverlay) {
                    drawTopBar();
                    drawTable(13, 0, 0);
                    drawBars();
                }
                if ((repaintFlags & 0xF) != 15) {
                    repaintFlags |= 8;
                }
                if ((repaintFlags & 0xF) == 15) {
                    int softKeyState_MenuState;
                    // Walks back over consecutive slots whose state, ignoring the sign bit, is 13.
                    // Repainting starts just above the nearest other state. If every slot down to
                    // 0 is 13, the loop stops at -1 and repainting starts at slot 0.
                    for (softKeyState_MenuState = stateSlot; softKeyState_MenuState >= 0 && (stateFlags[softKeyState_MenuState] & 2147483647) == 13; ) {
                        --softKeyState_MenuState;
                    }
                    paintStateBelow(softKeyState_MenuState + 1, 15);
                    repaintFlags |= 8;
                    if ((rowData[(slotIndex - 1) * 15 + 4] & 2) == 2) {
                        // With flag 2, a full-screen repaint fills the dialog bounds with black
                        // stripes first.
                        screenGraphics.setClip(0, 0, 128, 160);
                        fillStripes(-16777216, boundsLeft, boundsTop, boundsWidth, boundsHeight, 2);
                    }
                } else if ((repaintFlags & 8) == 8) {
                    int softKeyState_MenuState;
                    // Same backward walk, but here the result indexes stateFlags directly. So some
                    // slot at or below stateSlot must hold a state other than 13.
                    for (softKeyState_MenuState = stateSlot; softKeyState_MenuState >= 0 && (stateFlags[softKeyState_MenuState] & 2147483647) == 13; ) {
                        --softKeyState_MenuState;
                    }
                    if ((stateFlags[softKeyState_MenuState] & 2147483647) == 10) {
                        // Redraws only the 9-pixel strip at the bottom of the 128x160 screen when
                        // the slot under the run of 13 states is in state 10.
                        screenGraphics.setClip(0, 151, 128, 9);
                        drawTableCell(9, 0, true);
                        softKeysDirty = true;
                    }
                }
                setClipRegion(overlayGraphics, 0);
                int offsetY = 0;
                if ((rowData[(slotIndex - 1) * 15 + 4] & 16) == 16) {
                    // Flag 16 scrolls the text up by the revealed height. Flag 4 centres it
                    // instead: total 100 and cursor 60 pixels give an offset of 20.
                    offsetY = -(windowHeight >> 8);
                } else if ((rowData[(slotIndex - 1) * 15 + 4] & 4) == 4) {
                    offsetY = ((windowFullHeight >> 8) - (windowHeight >> 8)) / 2;
                }
                activeRow = 1;
                drawWindow(windowX, windowY + offsetY, windowWidth >> 8, windowHeight >> 8, rowData[(slotIndex - 1) * 15 + 6], rowData[(slotIndex - 1) * 15 + 2], rowData[(slotIndex - 1) * 15 + 0], rowData[(slotIndex - 1) * 15 + 1], rowData[(slotIndex - 1) * 15 + 3], rowData[(slotIndex - 1) * 15 + 11], rowData[(slotIndex - 1) * 15 + 14]);
                // Flag 1 rows show item 18 at x 110, just below the text, once it is fully
                // revealed and no layout skip is active.
                if ((rowData[(slotIndex - 1) * 15 + 4] & 1) == 1 && !windowOpening &&
                        windowHeight >= windowFullHeight) {
                    tableDirtyFlags[18] |= 1;
                    drawTable(18, 110, windowY + (windowHeight >> 8) + 4);
                }
                softKeysDirty = true;
                return;
            }
            if (stateEvent == 0) {
                slotIndex = wrapIndex(slotIndex + 1, 0, 16);
                if (canStartWait() == true) {
                    startWait(8, 0);
                }
                scrollAnchor = -1;
                scrollStep = 0;
                return;
            }
            if (stateEvent == 1) {
                if (autoSaveDone && rowData[(slotIndex - 1) * 15 + 11] == 1) {
                    if (currentWait == -1) {
                        waitPending = false;
                    }
                    autoSaveDone = false;
                }
                // The ids are reset to -1 so each sprite goes through this only once.
                if (windowPictureSprite != -1) {
                    hideSprite(windowPictureSprite);
                    unfreezeSprite(windowPictureSprite);
                    windowPictureSprite = -1;
                }
                if (cellAnimationSprite != -1) {
                    hideSprite(cellAnimationSprite);
                    unfreezeSprite(cellAnimationSprite);
                    cellAnimationSprite = -1;
                }
                slotIndex = wrapIndex(slotIndex - 1, 0, 16);
                collectInventory();
                scrollAnchor = -1;
                scrollStep = 0;
                return;
            }
            if (stateEvent == 5) {
                fillHeightAlt = touchTarget;
                windowOpening = true;
                activeRow = 1;
                if ((rowData[(slotIndex - 1) * 15 + 4] & 32) == 32) {
                    rowData[(slotIndex - 1) * 15 + 4] = 0;
                    if (slotIndex > 1) {
                        // The pre-decrement reads the previous row's flags, then the increment
                        // restores slotIndex. The first row has no predecessor and gets
                        // flags 14.
                        rowData[(slotIndex - 1) * 15 + 4] = rowData[(--slotIndex - 1) * 15 + 4];
                        ++slotIndex;
                    } else {
                        rowData[(slotIndex - 1) * 15 + 4] = 14;
                    }
                }
                if (rowData[(slotIndex - 1) * 15 + 11] != -1) {
                    buildEntries(rowData[(slotIndex - 1) * 15 + 11], rowData[(slotIndex - 1) * 15 + 5], 1);
                }
                windowFullHeight = computeContentHeight(rowData[(slotIndex - 1) * 15 + 9], rowData[(slotIndex - 1) * 15 + 0], rowData[(slotIndex - 1) * 15 + 1], rowData[(slotIndex - 1) * 15 + 2], rowData[(slotIndex - 1) * 15 + 3], rowData[(slotIndex - 1) * 15 + 11]);
                // A 13 slot over a 10 slot shares the screen with the 9-pixel bottom strip. The
                // height is padded by 9 while the box is placed, and the padding is removed again
                // below.
                if ((stateFlags[currentSlot - 1] & 2147483647) == 10 && (stateFlags[currentSlot] & 2147483647) == 13) {
                    windowFullHeight += 9;
                }
                // A box in a 13 slot taller than 148 pixels is capped at 146 and gets a scroll
                // animation. A scroll already running keeps its frame.
                if ((stateFlags[currentSlot] & 2147483647) == 13 && windowFullHeight > 148) {
                    windowFullHeight = 146;
                    if (scrollAnchor == -1) {
                        scrollAnchor = 0;
                    }
                } else {
                    scrollAnchor = -1;
                }
                if ((rowData[(slotIndex - 1) * 15 + 4] & 4) == 4) {
                    // Centres the box in the bounds: left 0, bounds width 128 and text width 100
                    // give x 14. The bottom edge is then kept at or above y 148.
                    rowData[(slotIndex - 1) * 15 + 7] = (short) (boundsLeft + (boundsWidth >> 1) - (rowData[(slotIndex - 1) * 15 + 9] >> 1));
                    rowData[(slotIndex - 1) * 15 + 8] = (short) (boundsTop + (boundsHeight >> 1) - (windowFullHeight >> 1));
                    if (rowData[(slotIndex - 1) * 15 + 8] + windowFullHeight > 148) {
                        rowData[(slotIndex - 1) * 15 + 8] = (short) (148 - windowFullHeight);
                    }
                }
                if ((stateFlags[currentSlot - 1] & 2147483647) == 10 && (stateFlags[currentSlot] & 2147483647) == 13) {
                    windowFullHeight -= 9;
                }
                // From here on, windowFullHeight, windowHeight and windowWidth are 8.8 fixed point, so >> 8
                // gives pixels.
                windowFullHeight <<= 8;
                windowX = rowData[(slotIndex - 1) * 15 + 7];
                if ((windowY = rowData[(slotIndex - 1) * 15 + 8]) <= 0) {
                    // A y of 0 or less centres the box vertically above a 12-pixel margin: a
                    // 60-pixel box gives (160 - 60 - 12) / 2 = 44.
                    windowY = (160 - (windowFullHeight >> 8) - 12) / 2;
                }
                if ((rowData[(slotIndex - 1) * 15 + 4] & 8) == 8) {
                    windowWidth = rowData[(slotIndex - 1) * 15 + 9] << 8;
                } else {
                    // 3328 is 13 << 8, 13 pixels in 8.8 fixed point.
                    windowHeight = 3328;
                    windowWidth = 3328;
                }
                updateTopBarHover();
                repaintStatesBelow();
                resetScrollStep();
                setSelection(rowData[(slotIndex - 1) * 15 + 12], rowData[(slotIndex - 1) * 15 + 13]);
                if (rowData[(slotIndex - 1) * 15 + 3] > -1) {
                    // Only the low 7 bits of field 2 index actors. addSprite may return a negative
                    // id, so the spriteStateFlags flag is set only for ids 0 and up.
                    windowPictureSprite = addSprite(actors[rowData[(slotIndex - 1) * 15 + 2] & 127], 0, 0, 0, rowData[(slotIndex - 1) * 15 + 3], 0, 3, false, false, -1, -1, 0, 0);
                    setSpriteDrawable(windowPictureSprite, false);
                    if (windowPictureSprite >= 0) {
                        spriteStateFlags[windowPictureSprite] |= 4;
                        return;
                    }
                }
            } else if (stateEvent == 4) {
                if (windowPictureSprite != -1) {
                    hideSprite(windowPictureSprite);
                    unfreezeSprite(windowPictureSprite);
                    windowPictureSprite = -1;
                }
                if (cellAnimationSprite != -1) {
                    hideSprite(cellAnimationSprite);
                    unfreezeSprite(cellAnimationSprite);
                    cellAnimationSprite = -1;
                }
                if (menuItemText[activeRow][0] == 2820 || menuItemText[activeRow][0] == 3348) {
                    menuSelection[activeRow] = 0;
                }
                if ((stateFlags[currentSlot - 1] & 2147483647) == 10 && (stateFlags[currentSlot] & 2147483647) == 13) {
                    menuSelection[activeRow] = 0;
                }
            }
        }
    }

    private static void openHelpPages(int itemCount, int level) {
        resolveSprite(20, -1).palette = 3;
        setCellValue(27, 6, itemCount);
        currentScene = (byte) level;
        textBoxStartLine = 0;
        applyItemChoice(27, 0, 0);
        openPanelScreen(27, 0, false);
    }

    private static void updateHelpPage() {
        setObjectCell(27, 1, autoSaveDone == true ? 1 : 3265, -1);
        int index;
        // index points at field 2 of entry indexB. Fields 0 and 1 (index - 2 and index - 1) are an
        // optional sprite id and its position, with -1 meaning no sprite.
        setCellValue(27, 9, dialogLayouts[currentScene][index = indexB * 4 + 2]);
        setCellValue(27, 10, dialogLayouts[currentScene][index + 1]);
        if (dialogLayouts[currentScene][index - 2] > -1) {
            itemTable[27][64] = dialogLayouts[currentScene][index - 2];
            setCellValue(27, 8, dialogLayouts[currentScene][index - 1]);
            clearHiddenFlag(27, 8);
        } else {
            setHiddenFlag(27, 8);
        }
        setCellRect(27, 9, 0, 63, 128, 11);
        setSlotPair(4, 0, 124, 0, 1);
    }

    private static void updateSoundPanel() {
        setObjectCell(26, 1, autoSaveDone == true ? 1 : 3265, -1);
        // With indexA 0 the highlight sits at y 78. Each further option is 14 pixels lower.
        int n = 80 + indexA * 14 - 2;
        setCellRect(26, 7, 0, n, 128, 11);
        // The loop runs once, and for i = 0 it writes fields 74 and 66 of itemTable[26].
        for (int i = 0; i < 1; ++i) {
            final int n3 = (9 + i) * 8 + 2;
            final int n4 = (8 + i) * 8 + 2;
            if (indexA == i) {
                itemTable[26][n3] = 520;
            } else {
                itemTable[26][n3] = 512;
                itemTable[26][n4] = 512;
            }
        }
        if (autoSaveDone) {
            // With autoSaveDone the option pair moves up 30 pixels, matching the -30 offset used
            // for row 26 in handlePanelScreen.
            setSlotPair(0, n - 0 - 30, 128, n - 0 - 30, 1);
        } else {
            setSlotPair(0, n - 0, 128, n - 0, 1);
        }
        tableDirtyFlags[26] |= 1;
    }

    private static void openPanelScreen(int id, int value, boolean selected) {
        indexA = 0;
        indexB = 0;
        if (id == 29) {
            indexA = (byte) ((hitTable[1] == 0) ? 1 : 2);
        }
        // Writes id, then value, as 4-byte fields at the next slot's record offset. State 0 of
        // handlePanelScreen reads two big-endian ints from a slot's offset in that same order.
        writeIntBigEndian(dataBuffer, dataPos = dataOffsets[currentSlot + 1], id);
        writeIntBigEndian(dataBuffer, dataPos += 4, value);
        dataPos += 4;
        if (selected) {
            enterState(12);
        } else {
            pushState(12);
        }
    }

    private static boolean applyItemChoice(int x, int a, int b) {
        switch (x) {
            case 26: {
                if (a != 0) {
                    runCommand(53, 0);
                } else {
                    indexA = (byte) wrapIndex(wrapIndex(b, 0, 0), 0, 0);
                }
                updateSoundPanel();
                break;
            }
            case 27: {
                // dialogLayouts rows hold 4 shorts per entry, so length / 4 - 1 is the last entry
                // index.
                indexB = (byte) clamp(a, 0, dialogLayouts[currentScene].length / 4 - 1);
                indexA = (byte) wrapIndex(b, 0, hiddenRowCount);
                textBoxStartLine = indexA;
                if (b == 0) {
                    updateHelpPage();
                    tableDirtyFlags[27] |= 1;
                    break;
                }
                tableDirtyFlags[27] |= 1;
                break;
            }
        }
        // This always returns false, so in handlePanelScreen only cases 22 and 23 set d and call
        // refreshPanel.
        return false;
    }

    private static void handleSpecialKey(int slot) {
        switch (slot) {
            case 8:
            case 21:
                popState();
                break;
            case 22: {
                if (itemFlags[16] == 1 && hitTable[1] == 0 && findFreeSlot() >= 4) {
                    popState();
                    break;
                }
            }
            // Case 22 falls through to here when its condition fails, so it also sets
            // exitRequested, pops the state and may raise scene event 17.
            case 24: {
                exitRequested = true;
                popState();
                if (findFreeSlot() >= 4) {
                    break;
                }
                queueAction(17);
                break;
            }
            case 25: {
                popState();
                if (!menuSkip) {
                    queueAction(17);
                    break;
                }
                break;
            }
            case 29: {
                runCommand(25, 0);
                Sound.play(100);
                break;
            }
            case 26: {
                runCommand(53, 0);
                break;
            }
        }
    }

    private static void handlePanelScreen(int row, int state) {
        if (state == 2) {
            boolean d = false;
            int n;
            // n adds bit 131072 to the confirm mask for cases 22 to 25. d marks the cases whose
            // item needs refreshPanel after any key.
            switch (rowMap[row]) {
                case 24:
                case 25: {
                    n = 1;
                    break;
                }
                case 22:
                case 23: {
                    n = 1;
                    d = true;
                    break;
                }
                default: {
                    // d is still false here, so n is 0.
                    n = (d ? 1 : 0);
                    break;
                }
            }
            if (isActionHeld(4352)) {
                d |= applyItemChoice(rowMap[row], indexB, indexA + 1);
            } else if (isActionHeld(1028)) {
                d |= applyItemChoice(rowMap[row], indexB, indexA - 1);
            } else if (isActionHeld(8256)) {
                d |= applyItemChoice(rowMap[row], indexB + 1, 0);
            } else if (isActionHeld(2064)) {
                d |= applyItemChoice(rowMap[row], indexB - 1, 0);
            } else if (isActionHeld(0x40020 | ((n != 0) ? 131072 : 0))) {
                handleSpecialKey(rowMap[row]);
            }
            if (d) {
                refreshPanel(row);
            }
        } else if (state == 3) {
            if ((repaintFlags & 0xF) == 15) {
                paintStateBelow(row, 15);
                if (rowMap[row] == 25 && menuSkip) {
                    drawTableCell(9, 0, false);
                }
            }
            activeRow = 0;
            // The autosave variant of row 26 is drawn 30 pixels higher.
            if (autoSaveDone && rowMap[row] == 26) {
                drawTable(rowMap[row], 0, -30);
            } else {
                drawTable(rowMap[row], 0, 0);
            }
            if (rowMap[row] == 25 && menuSkip) {
                setSelection(0, 2);
            }
        } else if (state == 0) {
            final int sceneId = readIntBigEndian(dataBuffer, dataPos = dataOffsets[currentSlot]);
            dataPos += 4;
            final int spriteId = readIntBigEndian(dataBuffer, dataPos);
            dataPos += 4;
            selectItem(sceneId);
            if (spriteId > 0) {
                activeActors[1] = createSprite(spriteId, 0, true, false);
            }
        } else if (state == 1) {
            // Skips the scene id. Only the sprite id decides whether activeActors[1] is released,
            // mirroring state 0.
            dataPos = dataOffsets[currentSlot];
            dataPos += 4;
            final int spriteId = readIntBigEndian(dataBuffer, dataPos);
            dataPos += 4;
            if (spriteId > 0 && activeActors[1] != null) {
                activeActors[1].release();
                activeActors[1] = null;
            }
            // Rows 22 and 23 also release their pending sprite and reset its id to -1.
            if ((rowMap[row] == 22 || rowMap[row] == 23) && portraitSpriteSlot != -1) {
                hideSprite(portraitSpriteSlot);
                unfreezeSprite(portraitSpriteSlot);
                portraitSpriteSlot = -1;
            }
        } else if (state == 5) {
            applyItemChoice(rowMap[row], indexB, indexA);
            if (rowMap[row] == 27) {
                setSpriteDrawable(focusE, true);
                setSpriteDrawable(downKeyState, true);
            }

            updateTopBarHover();
            repaintFlags |= 0xF;
            tableDirtyFlags[rowMap[row]] |= 1;
        }
    }

    private static void handleMoreGames(int event) {
        if (event == 2) {
            int code = 0;
            // Masks are tested in this order and the first held one wins. code stays 0 if none is
            // held.
            if (isActionHeld(393216)) {
                code = 25;
            } else if (isActionHeld(65536)) {
                code = 26;
            } else if (isActionHeld(1024)) {
                code = 21;
            } else if (isActionHeld(4096)) {
                code = 32;
            } else if (isActionHeld(2048)) {
                code = 23;
            } else if (isActionHeld(8192)) {
                code = 24;
            } else if (isActionHeld(2)) {
                code = 2;
            } else if (isActionHeld(4)) {
                code = 3;
            } else if (isActionHeld(8)) {
                code = 4;
            } else if (isActionHeld(16)) {
                code = 5;
            } else if (isActionHeld(32)) {
                code = 6;
            } else if (isActionHeld(64)) {
                code = 7;
            } else if (isActionHeld(128)) {
                code = 8;
            } else if (isActionHeld(256)) {
                code = 9;
            } else if (isActionHeld(512)) {
                code = 10;
            } else if (isActionHeld(1)) {
                code = 1;
            } else if (isActionHeld(16384)) {
                code = 11;
            }
            if (Dialog.update(code)) {
                runCommand(62, 1);
            }
        } else if (event == 3) {
            Dialog.paint(overlayGraphics);
        } else if (event == 0) {
            inputFlags &= ~0x40;
            writeSection(1);
            saveGame();
            Dialog.enter(new String(getBlock(3331)), 0);
        } else if (event != 1) {
            if (event == 5) {
                setSelection(0, 0);
            }
        }
    }

    private static void drawOuterDial(int n) {
        dialOuterSprite.paintFrame(screenGraphics, n, 64, 73, 0, 0, 0);
    }

	/**
	 * Scene handler driven by an event code: 0 arms loading, 2 advances the dial state machine, 3
	 * paints, 1 tears down and writes the lock bytes back, 5 and 4 disable and re-enable the
	 * soft-key slots.
	 */
	private static void processDialScene(int paramInt) {
	  if (paramInt == 2) {
	    switch (dialState) {
	    case 0: 
	      setCounterBit(7, 0, 1);
	      showDialogueLine(579, 16, 2, 0, 0);
	      dialState = 1;
	      return;
	    case 1: 
	      showDialogueLine(580, 0, 1, 0, 0);
	      dialState = 2;
	      return;
	    case 2: 
	      showDialogueLine(581, 16, 2, 0, 0);
	      dialState = 3;
	      return;
	    case 3: 
	      if (((counters[7] & 0x2) == 0) && ((counters[2] & 0x3) != 0)) {
	        dialState = 4;
	        return;
	      }
	      showDialogueLine(582, 1, -1, 0, 0);
	      dialState = 10;
	      return;
	    case 4: 
	      setCounterBit(7, 1, 1);
	      showDialogueLine(583, 16, 2, 0, 0);
	      dialState = 5;
	      return;
	    case 5: 
	      showDialogueLine(584, 0, 1, 0, 0);
	      dialState = 3;
	      return;
	    case 6: 
	      showDialogueLine(585, 0, 1, 0, 0);
	      setCounterBit(5, 0, 0);
	      setCounterBit(6, 0, 1);
	      dialState = 9;
	      return;
	    case 7: 
	      showDialogueLine(586, 0, 1, 0, 0);
	      setCounterBit(5, 0, 1);
	      setCounterBit(6, 0, 0);
	      dialState = 9;
	      return;
	    case 8: 
	      showDialogueLine(587, 16, 2, 0, 0);
	      setCounterBit(5, 0, 0);
	      setCounterBit(6, 0, 0);
	      dialState = 9;
	      return;
	    case 9: 
	      popState();
	      return;
	    case 10: 
	      if ((!isActionHeld(65536)) && (!consumeAction(20))) {
	        // The combinations are checked before this frame's keys are applied, so a value set by
	        // a key press is matched on the next update.
	        if ((dialPositions[1] == 6) && (dialPositions[2] == 8)) {
	          Sound.stopAll();
	          Sound.play(85);
	          dialState = 6;
	          return;
	        }
	        if ((dialPositions[1] == 2) && (dialPositions[2] == 0)) {
	          Sound.stopAll();
	          Sound.play(85);
	          dialState = 7;
	          return;
	        }
	        if (isActionHeld(2064)) {
	          dialPositions[selectedDial] -= 1;
	        } else if (isActionHeld(8256)) {
	          dialPositions[selectedDial] += 1;
	        } else if (isActionHeld(262176)) {
	          selectedDial = (selectedDial == 1 ? 2 : 1);
	        }
	        // Wraps the dial index into 0..2 and then maps 0 to 1, so only dialPositions[1] and dialPositions[2] can be turned
	        // by keys. For example, dial 2 gives (2 + 3) % 3 = 2.
	        selectedDial += 3;
	        selectedDial %= 3;
	        if (selectedDial == 0) {
	          selectedDial = 1;
	        }
	        // keep every dial value within 0..11
	        for (int j = 0; j < 3; j++)
	        {
	          // Java's % keeps the sign, so the +12 turns -1 into 11. This holds for any value
	          // down to -12, and one key step per update never goes further.
	          dialPositions[j] += 12;
	          dialPositions[j] %= 12;
	        }
	        // Ends in the same return as the other cases.
	        break;
	      }
	      dialState = 8;
	      System.out.println("switching to " + dialState);
	      return;
	    case 11: 
	      // loadTicks starts at -1 (event 0), so resources are built on the third update tick (-1,
	      // 0, 1). Until then paint only draws the background.
	      if (loadTicks > 0)
	      {
	        loadSceneResources();
	        // Lock bytes come from saveData[1..4]; event 1 writes them back to the same slots.
	        dialLocks[0] = saveData[1];
	        dialLocks[1] = saveData[2];
	        dialLocks[2] = saveData[3];
	        dialLocks[3] = saveData[4];
	        dialItem = activeItem;
	        dialPositions = new int[3];
	        dialPositions[0] = 0;dialPositions[1] = 0;dialPositions[2] = 2;
	        dialOuterSprite = createSprite(62, -1, true, false);
	        dialMiddleSprite = createSprite(63, -1, true, false);
	        dialInnerSprite = createSprite(64, -1, true, false);
	        dialBaseSprite = createSprite(65, -1, true, false);
	        // Resumes at the same point case 3 would choose: state 0 if counters[7] bit 0 is
	        // clear, 4 if the case 3 condition holds, otherwise 10.
	        dialState = (counters[7] & 0x1) == 0 ? 0 : ((counters[7] & 0x2) == 0) && ((counters[2] & 0x3) != 0) ? 4 : 10;
	        setSpritesVisible(2, menuIndexes.length, false);
	        actionSlot = -1;
	        setSpriteDrawable(menuIndexes[0], false);
	        Sound.play(83);
	      }
	      loadTicks += 1;
	      return;
	    default: 
	      break;
	    }
	    return;
	  }
	  if (paramInt == 3) {
	    setClipRegion(backdropGraphics, 1);
	    backdropGraphics.drawImage(topBarImage, 0, 24, 20);
	    if (dialState == 11) {
	      clearStatusArea();
	      return;
	    }
	    dialOuterSprite.palette = (selectedDial == 0 ? 1 : 0);
	    dialMiddleSprite.palette = (selectedDial == 1 ? 1 : 0);
	    dialInnerSprite.palette = (selectedDial == 2 ? 1 : 0);
	    if (dialState == 10) {
	      // While the dials are active, the clip is widened to the full 128x160 area.
	      backdropGraphics.setClip(0, 0, 128, 160);
	    }
	    dialBaseSprite.paintFrame(screenGraphics, 0, 64, 73, 0, 0, 0);
	    drawOuterDial(dialPositions[0]);
	    dialMiddleSprite.paintFrame(screenGraphics, dialPositions[1], 64, 73, 0, 0, 0);
	    dialInnerSprite.paintFrame(screenGraphics, dialPositions[2], 64, 73, 0, 0, 0);
	    if (dialState != 10) {
	      drawBottomBar();
	    }
	    if (needsRedraw)
	    {
	      drawBottomBar();
	      if (hasSavedView)
	      {
	        drawTopBar();
	        drawTable(13, 0, 0);
	        drawBars();
	      }
	      needsRedraw = false;
	      return;
	    }
	  } else {
	    if (paramInt == 0) {
	      dialState = 11;
	      loadTicks = -1;
	      return;
	    }
	    if (paramInt == 1) {
	      Sound.stopAll();
	      saveData[1] = dialLocks[0];
	      saveData[2] = dialLocks[1];
	      saveData[3] = dialLocks[2];
	      saveData[4] = dialLocks[3];
	      releaseSceneResources();
	      dialOuterSprite = null;
	      dialMiddleSprite = null;
	      dialInnerSprite = null;
	      dialBaseSprite = null;
	      dialPositions = null;
	      setSpriteDrawable(menuIndexes[0], true);
	      return;
	    }
	    if (paramInt == 5) {
	      needsRedraw = true;
	      disableLeftSlot();disableRightSlot();
	      setSelection(3, 0);
	      clearKeyState();
	      return;
	    }
	    if (paramInt == 4) {
	      enableLeftSlot();enableRightSlot();
	    }
	  }
	}
	private static void processDoorScene(int paramInt) {
		if (paramInt == 2)
		{
			switch (doorState)
			{
			case 1: 
				debugEnabled[5] = false;
				doorState = 2;
				Sound.play(85);
				return;
			case 2: 
				if (isActionHeld(327712)) {
					switch (doorNumber)
					{
					case 3: 
						setCounterBit(2, 0, 1);
						showDialogueLine(560, 16, 2, 0, 0);
						break;
					case 4: 
						setCounterBit(2, 1, 1);
						showDialogueLine(561, 0, 1, 0, 0);
						break;
					case 5: 
						// Door 5 only shows a message and pushes no state. Case 4 still pops, as
						// with the other doors.
						showDialogueLine(1066, 0, 1, 0, 0);
					}
					doorState = 4;
					return;
				}
				break;
			case 3: 
				setSpriteDrawable(menuIndexes[0], false);
				doorState = 1;
				return;
			case 4: 
				popState();
				// Replays the stored key after the pop.
				requestPage(transitionArg);
				break;
			default: 
				break;
			}
			return;
		}
		if (paramInt == 3)
		{
			if (needsRedraw)
			{
				drawBottomBar();
				if (hasSavedView)
				{
					drawTopBar();
					drawTable(13, 0, 0);
					drawBars();
				}
				needsRedraw = false;
			}
			setClipRegion(backdropGraphics, 1);
			backdropGraphics.drawImage(topBarImage, 0, 24, 20);
			doorSprite.paintFrame(screenGraphics, doorBaseFrame, 27, 51, 0, 0, 0);
			switch (doorState)
			{
			case 2: 
			case 4: 
				doorSprite.paintFrame(screenGraphics, doorNumber, 27, 51, 0, 0, 0);
				// The prompt is shown only in the second half of each second, and this path
				// returns before the HUD redraw below.
				if ((doorState == 2) && (clockMillis % 1000L > 500L))
				{
					setClipRegion(screenGraphics, 0);
					setFontStyle(fontSprites[0], 0);
					fontSprites[0].drawText(screenGraphics, getBlock(3332), 64, 12, 3);
					return;
				}
				tableDirtyFlags[13] |= 0x1;
				setClipRegion(screenGraphics, 0);
				drawBottomBar();
				if (hasSavedView)
				{
					drawTable(13, 0, 0);
					drawBars();
				}
				setClipRegion(screenGraphics, 2);
				break;
			default: 
				break;
			}
			return; }
		if (paramInt == 0)
		{
			usedItemFlags[2] = true;
			doorSprite = createSprite(68, -1, true, false);
			// Door 3 checks counters[2] bit 0 and door 4 checks bit 1. When the bit is set, the
			// intro message is skipped and the door goes straight to waiting for a key.
			if (((doorNumber == 3) && ((counters[2] & 0x1) != 0)) || ((doorNumber == 4) && ((counters[2] & 0x2) != 0))) {
				doorState = 2;
			} else {
				doorState = 3;
				showDialogueLine(3356, 1, -1, 0, 0);
			}
			messagePage = 0;
			messageLine = 0;
			setSpritesVisible(2, menuIndexes.length, false);
			actionSlot = -1;
			setSpriteDrawable(menuIndexes[0], false);
		} else if (paramInt == 1) {
			usedItemFlags[2] = false;
			doorSprite = null;
			setSpriteDrawable(menuIndexes[0], true);
		}
		else if (paramInt == 5) {
			needsRedraw = true;
			disableLeftSlot();disableRightSlot();
			setSelection(3, 0);
		} else if (paramInt == 4) {
			enableLeftSlot();enableRightSlot();
		}
	}
	// Slides the blank tile (value 12) by the given offset if the target lies on the 4x6 board.
	private static boolean moveBlank(int dr, int dc) {
		// Board is indexed [0..3][0..5]. dr moves along the first index and dc along the second.
		// An out-of-range target leaves the board unchanged and returns false.
		if ((0 <= blankX + dr) && (blankX + dr < 4) && (0 <= blankY + dc) && (blankY + dc < 6))
		{
			board[blankX][blankY] = board[(blankX + dr)][(blankY + dc)];
			board[(blankX + dr)][(blankY + dc)] = 12;
			blankX += dr;
			blankY += dc;
			return true;
		}
		return false;
	}
	// Copies the current layout and scrambles it with random blank moves from a fixed seed.
	private static void shuffleBoard(int moves) {
		board = new int[4][6];
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 6; c++) {
				board[r][c] = puzzleLayouts[itemFlags[16]][r][c];
				if (board[r][c] == 12) {
					blankX = r;blankY = c;
				}
			}
		}
		// The fixed seed makes every shuffle of the same layout produce the same board.
		Random seed = new Random(0L);
		while (moves > 0) {
			// nextInt() % 4 ranges over -3..3. Negative results and blocked moves fall through to
			// continue without counting, so exactly `moves` successful slides are made. The loop
			// always ends, because the blank always has a neighbour.
			switch (seed.nextInt() % 4) {
			case 0: 
				if (moveBlank(-1, 0)) break;
				continue;
			case 1: 
				if (moveBlank(1, 0)) break;
				continue;
			case 2: 
				if (moveBlank(0, -1)) break;
				continue;
			case 3: 
				if (moveBlank(0, 1)) break;
				continue;
			default: 
				continue;
			}
			moves--;
		}
	}
	private static int columnX(int c) {
		// Cells are 12 px apart, so index 3 gives x = 77.
		return 41 + c * 12;
	}
	private static int rowY(int r) {
		return 32 + r * 12;
	}
	private static void drawCell(int c, int r, boolean g) {
		int val = currentLayout[c][r];
		int x = columnX(c);
		int y = rowY(r);
		
		boolean revealed = false;
		// Entries 0..revealIndex of the reveal lists count as revealed. A revealIndex of -1 means
		// none.
		for (int i = 0; (i <= revealIndex) && (i < revealColumns.length); i++) {
			if ((c == revealColumns[i]) && (r == revealRows[i])) {
				revealed = true;
				break;
			}
		}
		
		// Unrevealed cells use three frames per value, one for each tileStyle 0..2. For example,
		// val 2 with style 1 gives frame 15 + 1 + 6 = 22.
		puzzleSprite.paintFrame(screenGraphics, revealed ? 14 : 15 + tileStyle + val * 3, x, y, 0, 0, 0);
		if (g) {
			if (val != 12) {
				int mark = -1;
				// Corners are tested before the plain edges, so each cell gets exactly one mark.
				// Unrevealed cells use the mark 8 frames further on.
				if ((c == 0) && (r == 0)) {
					mark = 57;
				} else if ((c == 0) && (r == 5)) {
					mark = 54;
				} else if ((c == 3) && (r == 0)) {
					mark = 56;
				} else if ((c == 3) && (r == 5)) {
					mark = 55;
				} else if (c == 0) {
					mark = 58;
				} else if (c == 3) {
					mark = 59;
				} else if (r == 0) {
					mark = 61;
				} else if (r == 5) {
					mark = 60;
				}
				if (mark != -1) {
					if (!revealed) {
						mark += 8;
					}
					puzzleSprite.paintFrame(screenGraphics, mark, x, y, 0, 0, 0);
				}
			}
		}
	}
	private static void drawTile(int c, int r, boolean z) {
		int val;
		if ((val = currentLayout[c][r]) == 12) {
			return;
		}
		int x = columnX(c);
		int y = rowY(r);
		// Only value 0 gets flags 278.
		int flags = val == 0 ? 278 : 0;
		addSprite(puzzleSprite, 0, x, y, z ? 1 + val : 0, 1, 1, false, false, -1, -1, flags, 0);
		
		int mark = -1;
		if ((c == 0) && (r == 0)) {
			mark = 18;
		} else if ((c == 0) && (r == 5)) {
			mark = 15;
		} else if ((c == 3) && (r == 0)) {
			mark = 17;
		} else if ((c == 3) && (r == 5)) {
			mark = 16;
		} else if (c == 0) {
			mark = 19;
		} else if (c == 3) {
			mark = 20;
		} else if (r == 0) {
			mark = 22;
		} else if (r == 5) {
			mark = 21;
		}
		if (mark != -1) {
			if (z) {
				mark += 8;
			}
			addSprite(puzzleSprite, 0, x, y, mark, 0, 1, false, false, -1, -1, flags, 0);
		}
	}
	private static boolean isSolved() {
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 6; c++) {
				if (puzzleLayouts[itemFlags[16]][r][c] != board[r][c]) {
					return false;
				}
			}
		}
		return true;
	}
	private static void processPuzzleScene(int event) {
		if (event == 2) {
			switch (puzzleStep) {
			case 0: 
				showDialogueLine(607, 16, 1, 0, 0);
				puzzleStep = 1;return;
			case 1: 
				showDialogueLine(608, 0, 2, 0, 0);
				puzzleStep = 13;return;
			case 2: 
				puzzleStep = 3;
				return;
			case 3: 
				if (isActionHeld(2064)) {
					// Adding size - 1 before % keeps the wrap non-negative, so 0 moves to 3.
					boardCursorRow = ((boardCursorRow + 4 - 1) % 4);
				} else if (isActionHeld(8256)) {
					boardCursorRow = ((boardCursorRow + 1) % 4);
				} else if (isActionHeld(1028)) {
					cursorCol = ((cursorCol + 6 - 1) % 6);
				} else if (isActionHeld(4352)) {
					cursorCol = ((cursorCol + 1) % 6);
				} else if (isActionHeld(262176) && (boardCursorRow - 1 >= 0 && board[boardCursorRow - 1][cursorCol] == 12 ? moveBlank(1, 0)
						: boardCursorRow + 1 < 4 && board[boardCursorRow + 1][cursorCol] == 12 ? moveBlank(-1, 0)
						: cursorCol - 1 >= 0 && board[boardCursorRow][cursorCol - 1] == 12 ? moveBlank(0, 1)
						: cursorCol + 1 < 6 && board[boardCursorRow][cursorCol + 1] == 12 && moveBlank(0, -1)))
				{
					Sound.play(91);
				}
				if (isActionHeld(65536)) {
					break;
				}
				// Holding the key shows the target layout, which paint draws for step 4. Releasing
				// it returns to step 3.
				if (hasKeyFlag(131072)) {
					puzzleStep = 4;
					setSelection(0, 1);
					return;
				}
				// eventFlags[5] completes the puzzle even when the board is unsolved.
				if (!isSolved() && !debugEnabled[5]) {
					return;
				}
				debugEnabled[5] = false;
				for (int i = 0; i < 4; i++) {
					for (int j = 0; j < 6; j++) {
						// Painting step 3 sets currentLayout to board, so this loop also
						// overwrites board with the solution.
						currentLayout[i][j] = puzzleLayouts[itemFlags[16]][i][j];
						drawTile(i, j, true);
					}
				}
				revealIndex = -1;
				puzzleStep = 12;
				return;
			case 4: 
				if (!hasKeyFlag(131072)) {
					puzzleStep = 3;
					setSelection(23, 1);
					return;
				}
				return;
			case 5: 
				if (consumeAction(22)) {
					Sound.play(85);
					showDialogueLine(7428, 16, 2, 0, 0);
					puzzleStep = 6;
					return;
				}
				return;
			case 6: 
				popState();
				requestPage(transitionArg);
				return;
			case 7: 
				showDialogueLine(613, 16, 1, 0, 0);
				puzzleStep = 8;return;
			case 8: 
				showDialogueLine(614, 0, 2, 0, 0);
				puzzleStep = 9;return;
			case 9: 
				showDialogueLine(615, 16, 1, 0, 0);
				puzzleStep = 10;return;
			case 10: 
				break;
			case 11: 
				Sound.stopAll();
				Sound.play(90);
				addSprite(puzzleSprite, 0, 0, 24, 14, 0, 1, false, false, -1, -1, 278, 0);
				puzzleStep = 5;
				return;
			case 12: 
				setSelection(0, 0);
				// One more cell is revealed each time animation 22 finishes. Once the list is
				// exhausted, the scene moves to step 11.
				if (consumeAction(22)) {
					revealIndex += 1;
					if (revealIndex >= revealColumns.length) {
						puzzleStep = 11;
						return;
					}
					drawTile(revealColumns[revealIndex], revealRows[revealIndex], false);
					return;
				}
				return;
			case 13: 
				// If the message call returns true, the sequence 15 → 14 → 2 → 3 runs, with a
				// 2-second wait in 15 and another in 14. Otherwise play starts at once.
				if (showDialogueLine(622, 1, -1, 0, 0)) {
					puzzleStep = 15;
					puzzleTimer = 0;
					return;
				}
				puzzleStep = 3;
				return;
			case 14: 
				puzzleTimer += frameDelta;
				if (puzzleTimer > 2000) {
					showDialogueLine(609, 16, 1, 0, 0);
					puzzleStep = 2;
					return;
				}
				return;
			case 15: 
				puzzleTimer += frameDelta;
				// Alternates the text frame between 0 and 20 every half second, and fontPalette
				// mirrors the resulting visibility.
				setFontStyle(fontSprites[0], clockMillis % 1000L > 500L ? 0 : 20);
				fontPalette = (byte) fontSprites[0].palette;
				if (puzzleTimer > 2000) {
					setFontStyle(fontSprites[0], 0);
					fontPalette = (byte) fontSprites[0].palette;
					puzzleTimer = 0;
					puzzleStep = 14;
					return;
				}
				return;
			case 16: 
				// Loads on the third update tick, as the dial scene does. A nonzero counters[13]
				// starts at step 0; otherwise the intro starts at step 7.
				if (loadTicks > 0) {
					setCursorSprite(actors[2], 0, 0, 2, 0);
					setSpritesVisible(2, menuIndexes.length, false);
					actionSlot = -1;
					setSpriteDrawable(menuIndexes[0], false);
					puzzleSprite = createSprite(70, -1, true, false);
					puzzleStep = (counters[13] != 0 ? 0 : 7);
					revealIndex = -1;
					shuffleBoard(100);
					boardCursorRow = 0;
					cursorCol = 0;
					Sound.stopAll();
					Sound.play(82);
				}
				loadTicks += 1;
				return;
			default: 
				return;
			}
			// Reached from step 10, or when key 65536 is queued in step 3.
			popState();
			return;
		}
		if (event == 3) {
			if (needsRedraw) {
				drawBottomBar();
				if (hasSavedView) {
					drawTopBar();
					drawTable(13, 0, 0);
					drawBars();
				}
				needsRedraw = false;
			}
			setClipRegion(backdropGraphics, 1);
			if (puzzleStep == 16) {
				backdropGraphics.drawImage(topBarImage, 0, 24, 20);
				clearStatusArea();
				return;
			}
			boolean fl = (puzzleStep == 12) || (puzzleStep == 11) || (puzzleStep == 5) || (puzzleStep == 6);
			int id = 0;
			// Steps 4, 14 and 2 draw the target layout with board frame 2. Every other step draws
			// the live board.
			if ((puzzleStep != 4) && (puzzleStep != 14) && (puzzleStep != 2)) {
				currentLayout = board;
				boardLayer = 1;
				id = fl ? 1 : 0;
			} else {
				currentLayout = puzzleLayouts[itemFlags[16]];
				boardLayer = 2;
				id = 2;
			}
			tileStyle = id;
			backdropGraphics.setColor(0);
			backdropGraphics.fillRect(0, 24, 128, 100);
			puzzleSprite.paintFrame(screenGraphics, boardLayer, 0, 24, 0, 0, 0);
			int r1 = 0;int cc1 = 0;
			for (int r = 0; r < 4; r++) {
				for (int c = 0; c < 6; c++) {
					// If no blank is found, r1 and cc1 stay 0.
					if (currentLayout[r][c] == 12) {
						r1 = r;cc1 = c;
					}
					drawCell(r, c, fl);
				}
			}
			// The blank cell is drawn again after all others, so it ends up on top.
			drawCell(r1, cc1, false);
			if ((puzzleStep != 4) && (puzzleStep != 5) && (puzzleStep != 6) && (puzzleStep != 14) && (puzzleStep != 2)) {
				puzzleSprite.paintFrame(screenGraphics, 6, 0, 24, 0, 0, 0);
			}
			if (puzzleStep == 3) {
				int cx = columnX(boardCursorRow) + 5;
				int cy = rowY(cursorCol) + 5;
				actors[2].paintAnimFrame(screenGraphics, 0, 0, cx, cy, 0, 0, 0);
				return;
			}
		} else if (event == 0) {
			puzzleStep = 16;
			loadTicks = -1;
		} else if (event == 1) {
			setSpriteDrawable(menuIndexes[0], true);
			board = ((int[][])null);
			puzzleSprite = null;
			currentLayout = ((int[][])null);
			Sound.stopAll();
		} else if (event == 5) {
			needsRedraw = true;
			disableLeftSlot();disableRightSlot();
			setSelection(23, 1);
			clearKeyState();
		} else if (event == 4) {
			enableLeftSlot();enableRightSlot();
		}
	}
		
	private static boolean allSwitchesOn() {
		// All seven switches must be nonzero.
		for (int i = 0; i < 7; i++) {
			if (switchOn[i] == 0) {
				return false;
			}
		}
		return true;
	}

	private static int switchX(int c) {
		// Switches are 16 px apart, so switch 6 sits at x = 105.
		return 9 + c * 16;
	}
	// Flips switch c and plays the matching on/off animation.
	private static void toggleSwitch(int c) {
		// Out-of-range indices are ignored.
		if ((c < 0) || (c >= 7)) {
			return;
		}
		if (switchOn[c] == 0)
		{
			switchOn[c] = 1;
			// Frame 0 plays when turning on and frame 1 when turning off.
			addSprite(switchSprite, 0, switchX(c), 74, 0, 0, 1, false, false, -1, -1, 278, 0);
		}
		else
		{
			switchOn[c] = 0;
			addSprite(switchSprite, 0, switchX(c), 74, 1, 0, 1, false, false, -1, -1, 278, 0);
		}
	}

    /**
     * Event 2 reads input and advances the shop state and event 3 draws. Event 0 arms a delayed
     * setup and event 1 releases what that setup built. Event 5 disables both slots and requests a
     * redraw, and event 4 enables them again.
     */
    private static void handleSwitchPuzzle(int event) {
        if (event == 2) {
            switch (switchStep) {
                case 0:
                    showDialogueLine(605, 16, 2, 0, 0);
                    switchStep = 1;
                    return;
                case 1:
                    showDialogueLine(606, 0, 1, 0, 0);
                    switchStep = 6;
                    return;
                case 2:
                    if ((isActionHeld(2064))) {
                        // Adding 7 before the modulo keeps the left operand non-negative, because
                        // Java's % keeps the dividend's sign. From switch 0 this wraps to 6 rather
                        // than giving -1.
                        switchCursor = (switchCursor + 7 - 1) % 7;
                        return;
                    }
                    if ((isActionHeld(8256))) {
                        switchCursor = (switchCursor + 1) % 7;
                        return;
                    }
                    if ((isActionHeld(262176))) {
                        // Confirming toggles the selected switch and both of its neighbours. At
                        // switchCursor 0 or 6 the outer call passes -1 or 7, outside 0..6.
                        toggleSwitch(switchCursor - 1);
                        toggleSwitch(switchCursor);
                        toggleSwitch(switchCursor + 1);
                        switchStep = 3;
                        Sound.play(91);
                        return;
                    }
                    if ((isActionHeld(65536))) {
                        popState();
                        return;
                    }
                    // The puzzle finishes once every switch is on, or when debugEnabled[5] forces
                    // it. The flag is cleared straight away, so a forced finish happens once.
                    if ((!(allSwitchesOn()) && !debugEnabled[5])) {
                        return;
                    }
                    debugEnabled[5] = false;
                    switchStep = 4;
                    for (int s = 0; (s < 7); s++) {
                        addSprite(switchSprite, 0, switchX(s), 74, 2, 0, 1, false, false, -1, -1, 278, 0);
                    }
                    Sound.play(91);
                    return;
                case 3:
                    if ((consumeAction(22))) {
                        switchStep = 2;
                        return;
                    }
                    break;
                case 4:
                    if ((consumeAction(22))) {
                        switchStep = 5;
                        switchCursor = 3;
                        Sound.stop();
                        Sound.play(85);
                        showDialogueLine(7428, 16, 2, 0, 0);
                        return;
                    }
                    break;
                case 5:
                    popState();
                    requestPage(transitionArg);
                    return;
                case 6:
                    showDialogueLine(621, 1, -1, 0, 0);
                    switchStep = 2;
                    return;
                case 7:
                    // Event 0 sets loadStep to -1, so this setup runs on the third update, when
                    // loadStep has become 1. Until then switchStep stays 7 and the draw path only
                    // clears the status area, so it never touches switchSprite before the panel
                    // exists.
                    if ((loadStep > 0)) {
                        setCursorSprite(actors[2], 0, 0, 2, 0);
                        setSpritesVisible(2, menuIndexes.length, false);
                        actionSlot = -1;
                        setSpriteDrawable(menuIndexes[0], false);
                        switchSprite = createSprite(71, -1, true, false);
                        switchStep = 0;
                        switchCursor = 0;
                        // Each entry is one switch's starting state and is also the frame drawn
                        // for it at 264. Entries 3 to 6 are fixed, and only 0 to 2 depend on
                        // itemFlags[16].
                        switchOn = new int[7];
                        switchOn[3] = 0;
                        switchOn[4] = 0;
                        switchOn[5] = 0;
                        switchOn[6] = 1;
                        switch (itemFlags[16]) {
                            case 0:
                                switchOn[0] = 1;
                                switchOn[1] = 0;
                                switchOn[2] = 1;
                                break;
                            case 1:
                                switchOn[0] = 0;
                                switchOn[1] = 1;
                                switchOn[2] = 0;
                                break;
                            case 2:
                                switchOn[0] = 1;
                                switchOn[1] = 0;
                                switchOn[2] = 0;
                                break;
                            default:
                                // other layouts leave every switch off
                                switchOn[6] = 0;
                                break;
                        }
                        Sound.play(82);
                    }
                    loadStep += 1;
                    return;
                default:
                    return;
            }
            return;
        }
        if ((event == 3)) {
            if ((needsRedraw)) {
                setClipRegion(overlayGraphics, 0);
                drawBottomBar();
                if ((showOverlay)) {
                    drawTopBar();
                    drawTable(13, 0, 0);
                    drawBars();
                }
                needsRedraw = false;
            }
            setClipRegion(overlayGraphics, 1);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner sits at
            // (0, 24).
            overlayGraphics.drawImage(backdropImage, 0, 24, 20);
            if ((switchStep == 7)) {
                clearStatusArea();
                return;
            }
            switchSprite.paintFrame(screenGraphics, 5, 1, 68, 0, 0, 0);
            // States 4 and 5 skip these. In state 4 the seven switchSprite sprites added when the
            // puzzle was solved take their place.
            if (((switchStep == 2) || (switchStep == 3) || (switchStep == 0) || (switchStep == 1) || (switchStep == 6))) {
                for (int i = 0; (i < 7); i++) {
                    int switchIndex = switchX(i);
                    switchSprite.paintFrame(screenGraphics, switchOn[i], switchIndex, 74, 0, 0, 0);
                }
            }
            // The cursor is drawn only in state 2, the one state that reads the movement actions.
            if ((switchStep == 2)) {
                int cursorY = (switchX(switchCursor) + 7);
                actors[2].paintAnimFrame(screenGraphics, 0, 0, cursorY, 81, 0, 0, 0);
            }
            return;
        } else if ((event == 0)) {
            switchStep = 7;
            loadStep = -1;
            return;
        } else if ((event == 1)) {
            Sound.stop();
            setSpriteDrawable(menuIndexes[0], true);
            // Both are rebuilt only by the setup step after the next event 0. That is why the draw
            // path has to return early while switchStep is 7.
            switchSprite = null;
            switchOn = null;
            return;
        } else if ((event == 5)) {
            disableLeftSlot();
            disableRightSlot();
            setSelection(23, 0);
            needsRedraw = true;
            clearKeyState();
            return;
        } else if ((event == 4)) {
            enableLeftSlot();
            enableRightSlot();
            return;
        }
        return;
    }

    private static void handleCluePicture(int event) {
        if (event == 2) {
            switch (overlayStep) {
                case 0:
                    showDialogueLine(610, 0, 1, 0, 0);
                    overlayStep = 1;
                    return;
                case 1:
                    showDialogueLine(611, 16, 2, 0, 0);
                    overlayStep = 2;
                    return;
                case 3:
                    showDialogueLine(617, 0, 1, 0, 0);
                    overlayStep = 4;
                    return;
                case 4:
                    showDialogueLine(618, 16, 2, 0, 0);
                    overlayStep = 5;
                    return;
                case 5:
                    overlayTimer = 36;
                    if ((overlayTimer > 35)) {
                        overlayStep = 6;
                        overlayImage = null;
                        return;
                    }
                    break;
                case 6:
                    showDialogueLine(619, 16, 2, 0, 0);
                    overlayStep = 7;
                    return;
                case 2:
                case 7:
                    popState();
                    requestPage(transitionArg);
                    return;
                case 8:
                    setSelection(23, 0);
                    if ((isActionHeld(65536))) {
                        popState();
                        return;
                    }
                    return;
                case 9:
                    // The snapshot is built once per visit. If Image creation throws, overlayImage
                    // stays null, the next update tries again, and overlayTimer keeps counting.
                    if ((overlayImage == null)) {
                        try {
                            Image image = Image.createImage(84, 116);
                            Graphics g = image.getGraphics();
                            g.setColor(0);
                            g.fillRect(0, 0, image.getWidth(), image.getHeight());
                            puzzleSprite.paintFrame(g, 3, -42, -4, 0, 0, 0);
                            puzzleSprite.paintFrame(g, 4, -42, -4, 0, 0, 0);
                            overlayImage = image;
                            overlayTimer = 0;
                        } catch (Exception e) {
                        }
                    }
                    // After a successful build overlayTimer is 0 and rises by one per update, so
                    // state 3 is reached on the 81st update.
                    overlayTimer += 1;
                    if (overlayTimer > 80) {
                        overlayStep = 3;
                        overlayTimer = 0;
                        return;
                    }
                    return;
                case 10:
                    overlayStep = 9;
                    return;
                case 11:
                    // This uses the same three-update delay as the shop: loadStep runs -1, 0, 1
                    // before setup, and the draw path only clears the status area while
                    // overlayStep is 11.
                    if ((loadStep > 0)) {
                        setCursorSprite(actors[2], 0, 0, 2, 0);
                        setSpritesVisible(2, menuIndexes.length, false);
                        actionSlot = -1;
                        setSpriteDrawable(menuIndexes[0], false);
                        puzzleSprite = createSprite(70, -1, true, false);
                        // itemFlags[16] indexes puzzleLayouts directly, so it must lie within that
                        // array. The shop setup instead handles other values through its default
                        // branch.
                        currentLayout = puzzleLayouts[itemFlags[16]];
                        boardLayer = 2;
                        tileStyle = 2;
                        overlayImage = null;
                        overlayTimer = -1;
                        revealIndex = -1;
                        // This resumes the state that event 0 saved, so reopening continues where
                        // it left off.
                        overlayStep = savedOverlayState;
                    }
                    loadStep += 1;
                    return;
                default:
                    return;
            }
            return;
        }
        if ((event == 3)) {
            if ((needsRedraw)) {
                drawBottomBar();
                if ((showOverlay)) {
                    drawTopBar();
                    drawTable(13, 0, 0);
                    drawBars();
                }
                needsRedraw = false;
            }
            setClipRegion(overlayGraphics, 1);
            overlayGraphics.drawImage(backdropImage, 0, 24, 20);
            if ((overlayStep == 11)) {
                clearStatusArea();
                return;
            }
            // States 5 to 8 show layer 2 with the 4 by 6 grid of cells on top. Every other state
            // shows layer 3 without the grid.
            boardLayer = (((overlayStep != 8) && (overlayStep != 5) && (overlayStep != 6) && (overlayStep != 7))) ? 3 : 2;
            overlayGraphics.setColor(0);
            // Clears rows 24 to 123 across the full 128-pixel width before the board is drawn over
            // them.
            overlayGraphics.fillRect(0, 24, 128, 100);
            puzzleSprite.paintFrame(screenGraphics, boardLayer, 0, 24, 0, 0, 0);
            if (((overlayStep == 8) || (overlayStep == 5) || (overlayStep == 6) || (overlayStep == 7))) {
                for (int y = 0; (y < 4); y++) {
                    for (int x = 0; (x < 6); x++) {
                        drawCell(y, x, false);
                    }
                }
            }
            if ((overlayImage != null)) {
                screenGraphics.drawImage(overlayImage, 42, 28, 0);
            }
            return;
        } else if ((event == 0)) {
            savedOverlayState = overlayStep;
            overlayStep = 11;
            loadStep = -1;
            return;
        } else if ((event == 1)) {
            setSpriteDrawable(menuIndexes[0], true);
            puzzleSprite = null;
            overlayImage = null;
            return;
        } else if ((event == 5)) {
            needsRedraw = true;
            disableLeftSlot();
            disableRightSlot();
            setSelection(0, 0);
            clearKeyState();
            return;
        } else if ((event == 4)) {
            enableLeftSlot();
            enableRightSlot();
            return;
        }
        return;
    }

    private static void stopSounds() {
        Sound.stopAll();
        return;
    }

    private static void handleStartPrompt(int event) {
        if ((event == 2)) {
            // dataPos jumps to the start of the next record, so currentSlot + 1 must be a valid
            // index into dataOffsets. The written value takes four bytes, which the next line
            // steps past.
            dataPos = dataOffsets[(currentSlot + 1)];
            writeIntBigEndian(dataBuffer, dataPos, 1);
            dataPos += 4;
            enterState(10);
            return;
        }
        if ((event == 3)) {
            screenGraphics.setColor(expandColor(0));
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.fillRect(0, 0, (0 + 128), (0 + 160));
            return;
        } else if ((event == 5)) {
            return;
        } else if ((event == 0)) {
            showOverlay = false;
            hasSavedView = false;
            setFontStyle(fontSprites[0], 0);
            // These read frameIndex after setFontStyle, so both hold the newly set frame.
            leftSoftKeyPalette = (byte) fontSprites[0].palette;
            rightSoftKeyPalette = (byte) fontSprites[0].palette;
            setBounds(0, 0, 128, 160);
            // Copies templateRow[120..134] into the 15-entry block for slotIndex; slot 2 fills
            // rowData[30..44]. System.arraycopy throws if either range runs past its array.
            System.arraycopy(templateRow, 120, rowData, (slotIndex * 15), 15);
            pushState(13);
            return;
        }
    }

    private static void handleItemPicker(int stateSlot, int event) {
        if ((event == 2)) {
            // A column's screen x is 25 + 19 * selectedColumn (column 2 gives 63), at fixed y 137.
            // Adding cameraX and subtracting half of clipWidth and anchorX inverts the pointer
            // conversion in pickCellUnderCursor.
            updateCursorPos((((25 + (selectedColumn * 19)) + cameraX - (clipWidth >> 1)) - anchorX), ((137 + cameraY - (viewHeight >> 1)) - anchorY));
            updateSpritePositions();
            if ((isActionHeld(8256))) {
                selectedColumn = (selectedColumn + 1) % columnCount;
                return;
            }
            if ((isActionHeld(2064))) {
                // Adding columnCount first keeps the operand non-negative, so column 0 wraps to
                // the last column. columnCount must be above zero or both modulos throw.
                selectedColumn = ((selectedColumn + columnCount) - 1) % columnCount;
                return;
            }
            if ((isActionHeld(393248))) {
                pendingChoice = selectedColumn;
                popState();
                return;
            }
            return;
        } else if ((event == 3)) {
            // Bit 0 of tableDirtyFlags[14] is set before paintStateBelow runs for this stateSlot.
            tableDirtyFlags[14] |= (1 << 0);
            paintStateBelow(stateSlot, 15);
            return;
        } else if ((event == 0)) {
            selectedColumn = 0;
            return;
        } else if ((event == 1)) {
            return;
        } else if ((event == 5)) {
            stopPointer();
            pushInputState(10082);
            setCursorSprite(actors[2], 0, 1, 2, 0);
        }
        return;
    }

    /**
     * Cell 0 is always shown. Cells 1 to 6 appear only while slot cell + 10 of group 11 is
     * occupied, and each sets or clears both its grid object (8 + cell) and the paired object from
     * mapSlotToIndex.
     */
    private static void layoutGridCells() {
        setCounterBit(11, identitySlot(0), 1);
        updateCellFlags(11, 8, (cellFrame(0, false, false) | 256), 65535);
        for (int i = 1; (i < 7); i++) {
            if ((testCounter(11, (identitySlot(i) + 10), -1, -1, false))) {
                updateCellFlags(11, rowToGridIndex(i), (cellFrame(i, false, false) | 256), 65535);
                clearHiddenFlag(11, mapSlotToIndex(i));
                updateCellFlags(11, mapSlotToIndex(i), 256, 65280);
            } else {
                updateCellFlags(11, rowToGridIndex(i), 0, 65280);
                updateCellFlags(11, mapSlotToIndex(i), 0, 65280);
            }
        }
    }

    /**
     * Negative rows pass through unchanged, so -1 (no cell) stays -1 and callers can test for >=
     * 0. Row 3 gives object 11.
     */
    private static int rowToGridIndex(int row) {
        return ((row < 0)) ? row : (8 + row);
    }

    /**
     * This is the identity except that 4 and 5 swap. 0 and every other value return -1.
     */
    private static int mapSlotToIndex(int slot) {
        switch (slot) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 5;
            case 5:
                return 4;
            case 6:
                return 6;
        }
        return -1;
    }

    private static int identitySlot(int index) {
        return index;
    }

    /**
     * mapSlotToPosition is the exact inverse of this table on 0..6 (2 maps to 0 and back to 2).
     * handleMapEvent uses both to move between selectedSlot and cell numbers, so change them
     * together.
     */
    private static int mapPositionToSlot(int position) {
        switch (position) {
            case 0:
                return 3;
            case 1:
                return 2;
            case 2:
                return 0;
            case 3:
                return 1;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
        }
        return -1;
    }

    private static int mapSlotToPosition(int slot) {
        switch (slot) {
            case 0:
                return 2;
            case 1:
                return 3;
            case 2:
                return 1;
            case 3:
                return 0;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
        }
        return -1;
    }

    /**
     * The ids are not in cell order: cell 2 takes 5396.
     */
    private static int mapSpriteId(int slot) {
        switch (slot) {
            case 0:
                return 5390;
            case 1:
                return 5391;
            case 2:
                return 5396;
            case 3:
                return 5392;
            case 4:
                return 5393;
            case 5:
                return 5394;
            case 6:
                return 5395;
        }
        return -1;
    }

    /**
     * Returns the first occupied cell whose box holds the pointer, so a lower index wins where
     * boxes overlap. Returns -1 when none does. Hover frames change only when the hit cell differs
     * from hoverSlot.
     */
    private static int pickCellUnderCursor() {
        for (int i = 0; (i < 7); i++) {
            if ((testCounter(11, (identitySlot(i) + 10), -1, -1, false))) {
                // Converts the pointer from screen to layout coordinates by undoing the camera,
                // clip and anchor offsets.
                int mouseX = (((cursorPosX - cameraX) + (clipWidth >> 1)) + anchorX);
                int mouseY = (((cursorPosY - cameraY) + (viewHeight >> 1)) + anchorY);
                int[] box = new int[4];
                // Each object takes 8 shorts in itemTable[11]: x, y, then an attribute whose low
                // byte is passed on as flags.
                int base = (rowToGridIndex(i) * 8);
                short sx = itemTable[11][(base + 0)];
                short sy = itemTable[11][(base + 1)];
                short attr = itemTable[11][(base + 2)];
                int flags = (attr & 255);
                projectPoint(box, resolveSprite(sx, sy), flags, 0);
                if ((isInside(mouseX, mouseY, box[0], box[1], box[2], box[3]))) {
                    if ((i == hoverSlot)) {
                        return i;
                    }
                    int cellIndex = rowToGridIndex(i);
                    int prevIndex;
                    if ((((prevIndex = rowToGridIndex(hoverSlot)) >= 0))) {
                        // The old hover cell returns to its plain frame, or to its selected frame
                        // if it is currentSlot.
                        updateCellFlags(11, prevIndex, (cellFrame(hoverSlot, (hoverSlot == savedHover), false) | 256), 65535);
                    }
                    updateCellFlags(11, cellIndex, (cellFrame(i, false, true) | 768), 65535);
                    setCellValue(11, 15, mapSpriteId(i));
                    hoverSlot = i;
                    return i;
                }
            }
        }
        if ((hoverSlot >= 0)) {
            updateCellFlags(11, rowToGridIndex(hoverSlot), (cellFrame(hoverSlot, (hoverSlot == savedHover), false) | 256), 65535);
            hoverSlot = -1;
        }
        return -1;
    }

    /**
     * For cells 0..6 the frames are hovered 0..6, plain 14..20 and selected 21..27. Selection wins
     * over hover, so cell 3 selected gives 24.
     */
    private static int cellFrame(int cell, boolean selected, boolean hovered) {
        if ((selected)) {
            return (21 + cell);
        }
        if ((hovered)) {
            return (0 + cell);
        }
        return (14 + cell);
    }

    private static void selectCell(int index) {
        int cell;
        if ((((cell = rowToGridIndex(index)) < 0))) {
            return;
        }
        int[] box = new int[4];
        int base = (cell * 8);
        short sx = itemTable[11][(base + 0)];
        short sy = itemTable[11][(base + 1)];
        short attr = itemTable[11][(base + 2)];
        int flags = (attr & 255);
        projectPoint(box, resolveSprite(sx, sy), flags, 0);
        // Puts the pointer 4 pixels inside the bottom-right corner of the cell's box.
        cursorTargetX = ((box[0] + box[2]) - 4);
        cursorTargetY = ((box[1] + box[3]) - 4);
        // The old cursorPosY is kept before the lines below overwrite it.
        previousCursorY = cursorPosY;
        cursorPosX = cursorTargetX;
        cursorPosY = cursorTargetY;
        // Sub-positions are 8-bit fixed point, so cursorPosX 60 becomes 15360.
        cursorSubX = (cursorPosX << 8);
        cursorSubY = (cursorPosY << 8);
        updateCellFlags(11, cell, (cellFrame(index, false, true) | 768), 65535);
    }

    private static void handleMapEvent(int index, int event) {
        if ((event == 2)) {
            // Runs once, on the first update after event 0 flagged a refresh.
            if ((needsSlotRefresh)) {
                setCounterBit(11, 7, 1);
                showDialogueLine(3361, 1, -1, -1, 0);
                needsSlotRefresh = false;
            }
            handleKeys();
            int selection = pickCellUnderCursor();
            if ((selection == -1)) {
                setHiddenFlag(11, 15);
            } else {
                clearHiddenFlag(11, 15);
            }
            // Cancel closes the map. Confirming a cell whose slot differs from selectedSlot issues
            // command 1 for that slot and sets skipLoadPopup. Confirming the current slot just
            // closes.
            if (((isActionHeld(65536)) || consumeAction(9))) {
                popState();
            } else if (((isActionHeld(262176)) && (selection > -1) && (mapSlotToPosition(selection) != -1))) {
                if ((mapSlotToPosition(selection) != selectedSlot)) {
                    handleCommand(CMD_LOAD_LOCATION, mapSlotToPosition(selection));
                    skipLoadPopup = true;
                } else {
                    popState();
                }
            }
            refreshPanel(index);
            return;
        }
        if ((event == 3)) {
            drawBackground();
            if ((rowMap[index] != -1)) {
                drawTable(rowMap[index], 0, 0);
            }
            return;
        }
        if ((event == 0)) {
            setSpritesVisible(2, menuIndexes.length, false);
            actionSlot = -1;
            hoverSlot = mapPositionToSlot(selectedSlot);
            savedHover = hoverSlot;
            selectItem(11);
            // Event 1 restores activeMode from previousMode.
            previousMode = activeMode;
            activeMode = 0;
            setCursorSprite(actors[2], 0, 0, 2, 0);
            setSelection(3, 0);
            // The map keeps its soft keys (back, none) in its layout row, as setSelection shows them.
            itemData[rowMap[currentSlot]][0] = 3;
            itemData[rowMap[currentSlot]][1] = 0;
            // A refresh is flagged only when slot 17 is empty and at least one of slots 11 to 16
            // is occupied.
            if ((!testCounter(11, 17, -1, -1, false))) {
                for (int i = 1; (i < 7); i++) {
                    if ((testCounter(11, (identitySlot(i) + 10), -1, -1, false))) {
                        needsSlotRefresh = true;
                        return;
                    }
                }
            }
            return;
        }
        if ((event == 1)) {
            updateCellFlags(11, rowToGridIndex(savedHover), (cellFrame(savedHover, false, false) | 256), 65535);
            softKeysDirty = true;
            animTick = 0;
            Sound.stop();
            activeMode = previousMode;
            return;
        }
        if ((event == 5)) {
            hoverSlot = mapPositionToSlot(selectedSlot);
            savedHover = hoverSlot;
            // The input mode (inputState), panel style, mode, camera and clip are saved here and restored by event 4. The
            // camera values 64 and 80 are half of the 128 by 160 screen.
            mapSavedInputState = inputState;
            savedPanelStyle = panelStyle;
            inputState = 34658;
            pausedMode = activeMode;
            savedCameraX = cameraX;
            savedCameraY = cameraY;
            cameraX = 64;
            cameraY = 80;
            savedView = getBounds();
            setBounds(0, 0, 128, 160);
            hasSavedView = false;
            showOverlay = false;
            clearHiddenFlag(11, 0);
            setCellValue(11, 15, mapSpriteId(hoverSlot));
            updateCellFlags(11, 15, 2656, -1);
            layoutGridCells();
            if ((rowToGridIndex(hoverSlot) >= 0)) {
                updateCellFlags(11, rowToGridIndex(hoverSlot), 768, 65280);
            } else if ((savedHover >= 0)) {
                updateCellFlags(11, rowToGridIndex(savedHover), (cellFrame(savedHover, true, false) | 256), 65535);
            }
            setHiddenFlag(11, 7);
            selectCell(hoverSlot);
            softKeysDirty = true;
            return;
        }
        if ((event == 4)) {
            hasSavedView = true;
            showOverlay = true;
            activeMode = pausedMode;
            inputState = mapSavedInputState;
            panelStyle = savedPanelStyle;
            cameraX = savedCameraX;
            cameraY = savedCameraY;
            // restore the clip saved when the map opened
            if ((savedView != null)) {
                setBounds(savedView[0], savedView[1], savedView[2], savedView[3]);
                savedView = null;
            }
        }
    }

    private static void paintBanner() {
        // Frame 3 is drawn after frame 2, so it lands on top.
        actors[7].paintFrame(backgroundGraphics, 2, 0, 0, 0, 0, 0);
        actors[7].paintFrame(backgroundGraphics, 3, 0, 0, 0, 0, 0);
        return;
    }

    private static void drawBackground() {
        // The banner goes into backgroundGraphics only while backgroundPainted is false. The background
        // below is redrawn on every call.
        if ((!(backgroundPainted))) {
            paintBanner();
            backgroundPainted = true;
        }
        overlayGraphics.setClip(0, 0, 128, 160);
        // One 64 by 76 quarter fills the screen by reflection. The top-left is drawn as is, the
        // top-right with transform 2 (Sprite.TRANS_MIRROR), the bottom-left with 1
        // (TRANS_MIRROR_ROT180, a vertical flip) and the bottom-right with 3 (TRANS_ROT180).
        // Together they cover 128 by 152, leaving the bottom 8 of 160 rows untouched.
        overlayGraphics.drawRegion(background, 0, 0, 64, 76, 0, 0, 0, 0);
        overlayGraphics.drawRegion(background, 0, 0, 64, 76, 2, 64, 0, 0);
        overlayGraphics.drawRegion(background, 0, 0, 64, 76, 1, 0, 76, 0);
        overlayGraphics.drawRegion(background, 0, 0, 64, 76, 3, 64, 76, 0);
        return;
    }

	private static void focusNearestTarget(int referenceIndex, int secondIndex) {
		pathBuffer = null;
		selectItem(11);
		clearHiddenFlag(11, 0);
		clearHiddenFlag(11, 7);
		setHiddenFlag(11, 15);
		layoutGridCells();
		setSelection(-1, -1);
		int diagonalTile = 0;
		if (mapPositionToSlot(referenceIndex) < 0 && mapPositionToSlot(secondIndex) >= 0
				|| mapPositionToSlot(referenceIndex) > 0
						&& mapPositionToSlot(referenceIndex) == mapPositionToSlot(secondIndex)) {
			updateCellFlags(11, rowToGridIndex(mapPositionToSlot(secondIndex)),
					cellFrame(mapPositionToSlot(secondIndex), false, true) | 0x300, 65535);
			if (!testCounter(11, identitySlot(mapPositionToSlot(secondIndex)) + 10, -1, -1, false)) {
				setCounterBit(11, identitySlot(mapPositionToSlot(secondIndex)), 1);
			}
			int slotIndex = secondIndex;
			diagonalTile = mapPositionToSlot(slotIndex);
		} else if (mapPositionToSlot(referenceIndex) >= 0 && mapPositionToSlot(secondIndex) >= 0) {
			int currentSlot2, alternateSlot;
			if (!testCounter(11, identitySlot(mapPositionToSlot(secondIndex)) + 10, -1, -1, false)) {
				alternateSlot = mapPositionToSlot(referenceIndex);
				currentSlot2 = mapPositionToSlot(secondIndex);
				buildPathCodes(alternateSlot, currentSlot2, true);
				setCounterBit(11, identitySlot(mapPositionToSlot(secondIndex)), 1);
			} else {
				alternateSlot = mapPositionToSlot(referenceIndex);
				currentSlot2 = mapPositionToSlot(secondIndex);
				buildPathCodes(alternateSlot, currentSlot2, false);
			}
			int index = referenceIndex;
			diagonalTile = mapPositionToSlot(index);
		}
		// skipLoadPopup is set only when the reference position has no slot but the second one does.
		if (mapPositionToSlot(referenceIndex) < 0 && mapPositionToSlot(secondIndex) >= 0) {
			skipLoadPopup = true;
		}
		// A negative grid index ends here, leaving the cursor and itemData unchanged.
		if ((diagonalTile = rowToGridIndex(diagonalTile)) < 0) {
			return;
		}
		int[] posOut = new int[4];
		int base = diagonalTile * 8;
		// Each grid cell uses 8 shorts in itemTable; only the first three are read.
		short spriteId = itemTable[11][base + 0];
		short offsetX = itemTable[11][base + 1];
		short frameFlags = itemTable[11][base + 2];
		projectPoint(posOut, resolveSprite(spriteId, offsetX), frameFlags & 0xff, 0);
		// The cursor goes to the centre of the projected rectangle: x 10, width 30 gives 25.
		focusPointX = posOut[0] + posOut[2] / 2;
		focusPointY = posOut[1] + posOut[3] / 2;

		itemData[rowMap[currentSlot]][0] = -1;
		itemData[rowMap[currentSlot]][1] = -1;
	}

	private static void showPercentMessage(int percent) {
		int flags = getCellFlags(11, 15);
		loadCellRect(11, 15);
		String prefix = " ";
		// Byte counts use String.length(), which matches only while every character is one byte.
		// The digits, space, newline and "%" are. Percent 45 gives " \n45%", five bytes.
		String s = new StringBuffer().append(" \n").append(percent).append("%").toString();
		byte[] block = getBlock(3331);
		// Layout: prefix, text block, then the percentage line
		byte[] data = new byte[prefix.length() + block.length + s.length()];
		System.arraycopy(prefix.getBytes(), 0, data, 0, prefix.length());
		System.arraycopy(block, 0, data, prefix.length(), block.length);
		System.arraycopy(s.getBytes(), 0, data, block.length + prefix.length(), s.length());
		drawTextBox(data, clipRect[0], clipRect[1], clipRect[2], clipRect[3], flags, 0);
	}

	private static void centerOnActive() {
		if (mapPositionToSlot(selectedSlot) == -1) {
			return;
		}
		clearHiddenFlag(11, 15);
		setCellValue(11, 15, mapSpriteId(mapPositionToSlot(selectedSlot)));
		int flags2 = 2656;
		updateCellFlags(11, 15, flags2, -1);
		setHiddenFlag(11, 7);
		updateCellFlags(11, rowToGridIndex(mapPositionToSlot(selectedSlot)),
				cellFrame(mapPositionToSlot(selectedSlot), false, true) | 0x300, 65535);
		if (mapSlotToIndex(mapPositionToSlot(selectedSlot)) >= 0) {
			int id = 256;
			updateCellFlags(11, mapSlotToIndex(mapPositionToSlot(selectedSlot)), id, 65280);
		}
		int diagonalTile;
		if ((diagonalTile = rowToGridIndex(mapPositionToSlot(selectedSlot))) < 0) {
			return;
		}
		int[] posOut = new int[4];
		int base = diagonalTile * 8;
		short spriteId = itemTable[11][base + 0];
		short offsetX = itemTable[11][base + 1];
		short frameFlags = itemTable[11][base + 2];
		projectPoint(posOut, resolveSprite(spriteId, offsetX), frameFlags & 0xff, 0);
		focusPointX = posOut[0] + posOut[2] / 2;
		focusPointY = posOut[1] + posOut[3] / 2;
		setSelection(0, 28);

		itemData[rowMap[currentSlot]][0] = 0;
		itemData[rowMap[currentSlot]][1] = 28;
	}

	// Fills pathBuffer with segment codes at even indices and waypoint codes between them
	private static void buildPathCodes(int fromPos, int toPos, boolean ignoreFront) {
		// One code per step between consecutive route entries plus one between each pair of steps.
		// Four entries give three segment codes at 0, 2 and 4 and waypoint codes at 1 and 3, so
		// the length is 5.
		pathBuffer = new int[(routeWaypoints[fromPos][toPos].length - 1) * 2 - 1];
		for (int i = 0; i < routeWaypoints[fromPos][toPos].length - 1; i++) {
			if (i > 0) {
				// Waypoint codes are the route value shifted up by 7.
				pathBuffer[(i - 1) * 2 + 1] = routeWaypoints[fromPos][toPos][i] + 7;
			}
			pathBuffer[i * 2] = findPathCode(routeWaypoints[fromPos][toPos][i], routeWaypoints[fromPos][toPos][i + 1],
					ignoreFront);
		}
	}

	/**
	 * Only the first 7 link rows are searched. A forward match yields base+0 or base+1 depending
	 * on ignoreFront, a reversed match yields base+2, and no match yields -1.
	 */
	private static int findPathCode(int a, int b, boolean ignoreFront) {
		for (int i = 0; i < 7; i++) {
			if (pathLinks[i][0] == a && pathLinks[i][1] == b) {
				if (ignoreFront) {
					return pathLinks[i][2] + 0;
				}
				return pathLinks[i][2] + 1;
			}
			if (pathLinks[i][1] == a && pathLinks[i][0] == b) {
				return pathLinks[i][2] + 2;
			}
		}
		return -1;
	}

	private static void handleCommand(int commandId, int arg) {

		switch (commandId) {
		case -1:
			handleCommand(CMD_LOAD_LOCATION, exitedLocation);
			return;
		case 0:
			pushState(arg);
			return;
		case CMD_LOAD_LOCATION:
			popStatesUntil(2);
			// The loaded id is stored as four big-endian bytes at the start of the next slot's
			// record.
			dataPos = dataOffsets[currentSlot + 1];
			writeIntBigEndian(dataBuffer, dataPos, arg);
			dataPos += 4;
			enterState(2);
			previousLocation = currentLocation;
			currentLocation = arg;
			// Reloading the same id clears the previous id, so previousLocation never equals
			// currentLocation.
			if (previousLocation == currentLocation) {
				previousLocation = -1;
			}
			break;
		case 3:
			if (directLoad) {
				handleCommand(CMD_LOAD_LOCATION, exitedLocation);
				return;
			}
			pushState(28);
			return;
		case 4:
			queueAction(276);
			return;
		default:
			break;
		}
	}

	public final void keyPressed(int keyCode) {
		int flag = keyToFlag(keyCode);
		// Presses and releases accumulate until clearKeyState runs, while keysDown follows the
		// current hold state.
		pendingKeyPresses |= flag;
		keysDown |= flag;
	}

	public final void keyReleased(int keyCode) {
		int flag = keyToFlag(keyCode);
		pendingKeyReleases |= flag;
		keysDown &= ~flag;
	}

	private static boolean hasKeyFlag(int flag) {
		return (frameHeldKeys & flag) != 0;
	}

	private static boolean anyKeyHeld() {
		return framePressedKeys != 0;
	}

	private static boolean isActionHeld(int action) {
		// Soft keys are ignored while either flag is set
		if (inputLocked || altHeld) {
			// These are the two soft-key bits that keyToFlag produces for codes -7 and -6.
			action &= ~65536;
			action &= ~131072;
		}
		return (framePressedKeys & action) != 0;
	}

	private static void clearKeyState() {
		framePressedKeys = 0;
		frameHeldKeys = 0;
		keysDown = 0;
		pendingKeyPresses = 0;
		pendingKeyReleases = 0;
	}

	// Maps a raw key code to its input bit
	private int keyToFlag(int keyCode) {
		// Digit keys map to bits 0 to 9, so '5' (code 53) gives 1 << 5 = 32.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return 1 << (keyCode - KEY_NUM0);
		}
		if (keyCode == -1 || keyCode == 1) {
			return 1024;
		}
		if (keyCode == -3 || keyCode == 3) {
			return 2048;
		}
		if (keyCode == -2 || keyCode == 2) {
			return 4096;
		}
		if (keyCode == -4 || keyCode == 4) {
			return 8192;
		}
		if (keyCode == -5 || keyCode == 5) {
			return 262144;
		}
		if (keyCode == KEY_STAR || keyCode == -KEY_STAR) {
			return 32768;
		}
		if (keyCode == KEY_POUND || keyCode == -KEY_POUND) {
			return 16384;
		}
		if (keyCode == -6 || keyCode == 6) {
			return 131072;
		}
		if (keyCode == -7 || keyCode == 7) {
			return 65536;
		}
		// Codes not matched above fall back to MIDP game actions: UP, LEFT, DOWN, RIGHT and FIRE
		// map to the same bits as the raw codes above.
		int game = getGameAction(keyCode);
		if (game != 0) {
			keyCode = game;
		}
		if (keyCode == UP) {
			return 1024;
		}
		if (keyCode == LEFT) {
			return 2048;
		}
		if (keyCode == DOWN) {
			return 4096;
		}
		if (keyCode == RIGHT) {
			return 8192;
		}
		if (keyCode == FIRE) {
			return 262144;
		}
		if (keyCode == KEY_POUND) {
			return 16384;
		}
		if (keyCode == KEY_STAR) {
			return 32768;
		}
		return 0;
	}

	private static DataInputStream openResource(String path) {
		return new DataInputStream(GameCanvas.class.getResourceAsStream(new StringBuffer().append("/").append(path).toString()));
	}

	private static void loadIndex() {
		try {
			DataInputStream dis = openResource("info.bar");
			// Index layout: group count as an unsigned byte, entry count as an int, then one int
			// per entry.
			blockGroups = new byte[dis.readUnsignedByte()][][];
			blockGroupIds = new byte[dis.readInt()];
			blockGroupOffsets = new int[blockGroupIds.length];
			for (int i = 0; i < blockGroupIds.length; i++) {
				int token;
				// The top byte's low 7 bits hold the group, and the low 24 bits hold the entry's
				// position inside that group.
				blockGroupIds[i] = (byte)((token = dis.readInt()) >> 24 & 127);
				blockGroupOffsets[i] = token & 16777215;
			}
			dis.close();
		} catch (Exception e) {
		}
	}

	public static DataInputStream openDataFile(int order) {
		String decl;
		// Left-pads the number to three digits: order 5 gives "005" and order 12 gives "0012"
		// trimmed to "012". Above 999 only the last three digits survive.
		String name = (decl = new StringBuffer().append("00").append(order).toString())
				.substring(decl.length() - 3, decl.length());
		return openResource(new StringBuffer().append("data").append(name).append(".bar").toString());
	}

	private static DataInputStream openChunkStream(int index) {
		return new DataInputStream(new ByteArrayInputStream(readChunk(index)));
	}

	private static byte[] readChunk(int index) {
		byte block = blockGroupIds[index];
		int group = blockGroupOffsets[index];
		byte[] data = null;
		// An uncached group is read straight from its file without being cached. If reading fails,
		// null is returned.
		if (blockGroups[block] == null) {
			DataInputStream dis = openDataFile(block);

			try {
				// Skips the leading count, then each length-prefixed entry before the wanted one.
				dis.readInt();
				// Skip the entries that precede the wanted one
				while (--group >= 0) {
					int count = dis.readInt();
					while (count > 0) {
						dis.readByte();
						count--;
					}
				}
				data = new byte[dis.readInt()];
				dis.readFully(data);
				dis.close();
			} catch (Exception e) {
			}
		} else {
			data = blockGroups[block][group];
		}

		return data;
	}

	private static void loadBlockTable(int id) {
		DataInputStream dis;
		// Already loaded groups are left as they are, so repeated calls do no file reads.
		if (blockGroups[id] == null) {
			dis = openDataFile(id);
			try {
				blockGroups[id] = new byte[dis.readInt()][];
				for (int i = 0; i < blockGroups[id].length; i++) {
					blockGroups[id][i] = new byte[dis.readInt()];
					dis.readFully(blockGroups[id][i]);
				}
				dis.close();
			} catch (Exception e) {
			}
		}
	}

	private static void unloadBlockTable(int id) {
		// Once dropped, readChunk goes back to reading this group's file.
		blockGroups[id] = null;
	}

	private static byte[] getBlock(int id) {
		// The high bits pick the group and the low 8 bits the entry: 3331 is group 13, entry 3.
		return resourceBlocks[id >> 8][id & 255];
	}

	private static void unloadBlockGroup(int index) {
		resourceBlocks[index] = null;
	}

    // ---- Text, drawing and UI panels, scripts, data loading, sprites ----

    /**
     * Opcodes 107/172 and 108/173 open and close the cutscene letterbox in turn: top bar 24 high and
     * the fixed bottom bar from y 124, which frame the 128x100 view of clip region 2.
     */
    private static void toggleLetterbox() {
        if (letterboxShown) {
            hideLetterbox(1);
        } else {
            showLetterbox(1, 24, 0);
        }
    }

    /**
     * A hint is a message box with layout flag 1, so showDialogueLine shows it only while hints are
     * on (flags bit 2), like the once-only hints of showJournalTips and the map and door scenes.
     */
    private static void showHint(int textId) {
        showDialogueLine(textId, 1, -1, -1, 0);
    }

    /**
     * The label of the object under the cursor, drawn by updateStage in the status box above it. An
     * object without a label (-1) leaves the status text empty.
     */
    private static void showLabel(short textId) {
        statusText = textId < 0 ? null : new String(getBlock(textId));
    }

    /**
     * Opcode 111: puts text textId into the tooltip box updateStage draws at tooltipBox (placed by
     * opcode 151 or placeTooltip); -1 hides it.
     */
    private static void setTooltipText(short textId) {
        if (textId == -1) {
            tooltipVisible = false;
            return;
        }
        tooltipBox[2] = textId;
        tooltipVisible = true;
    }

    /**
     * Opcode 110: places the tooltip box over the centre of object actorId, converted to screen x as
     * opcode 151 does. y is 160 (style 2) or 24; at 160 the 17-pixel box sits on the bottom edge.
     */
    private static void placeTooltip(short actorId, int y, short style) {
        Sequence actor = Sequence.find(actorId);
        tooltipBox[0] = (short) (actor.getAttr(2) + (actor.getParam(3) >> 1) - cameraX + (clipWidth >> 1) + anchorX);
        tooltipBox[1] = (short) (style == 2 ? y - 17 : y);
    }

    /**
     * Opcode 156 before state 9: hides the effect sprite that opcode 170 spawned into menuIndexes[1].
     */
    private static void hideEffectSprite() {
        setSpriteDrawable(menuIndexes[1], false);
    }

    /**
     * Opcode 170, right after initSprite filled menuIndexes[1]: lets the effect sprite draw, which
     * hideEffectSprite undoes.
     */
    private static void showEffectSprite() {
        setSpriteDrawable(menuIndexes[1], true);
    }

    /**
     * Opcode 131 (speed 5) before an object changes: one white flash of speed ticks (startFlash
     * scales both by 18/12), since a period equal to the duration shows the overlay once.
     */
    private static void flashScreen(int speed) {
        startFlash(speed, speed);
    }

    // Counterpart of showBottomButtons: opcodes 120/121 hide the two bottom-bar cells of table 14.
    private static void hideBottomButtons() {
        setHiddenFlag(14, 9);
        setHiddenFlag(14, 10);
    }

    /**
     * Marks every cell of the table changed and sets dirty bit 1, so the next drawTable
     * redraws the whole table on the full screen (popup open/close, flash, map entry, menu cmd 64).
     */
    private static void resetTable(int table) {
        changedMask[table] = 0xffffffff;
        tableDirtyFlags[table] |= 1;
    }

    /**
     * Cell setter of the side/bottom panels: the argument (word 1) through setObjectValue, then the
     * linked slot (word 7, -1 for none) that drawChangedCells also redraws the cell for.
     */
    private static void setObjectCell(int table, int slot, int value, int linkedSlot) {
        setCellValue(table, slot, value);
        itemTable[table][slot * 8 + 7] = (short) linkedSlot;
        changedMask[table] |= (1 << slot);
    }

    // Message box shown or layout screen paused: the HUD tables 13 and 14 are redrawn in full.
    private static void refreshPanels() {
        tableDirtyFlags[13] |= 1;
        tableDirtyFlags[14] |= 1;
    }

    /**
     * drawTopBar and drawBottomImage cache their static layers once; clearing the two flags makes
     * the next paint draw them again (after a level load and at the end of the command queue).
     */
    private static void resetCanvas() {
        titleDrawn = false;
        mapDrawn = false;
    }

    // Menu command 5 after the screen was cleared: redraw the cached layers and the current table.
    private static void refreshScreen() {
        resetCanvas();
        tableDirtyFlags[rowMap[currentSlot]] |= 1;
    }

    // Credits after a finished game start the three-step confirm sequence of the update from the top.
    private static void resetPanelsOnce() {
        initialized = false;
        loadedPhase = false;
    }

    /**
     * A new window row: repaintStatesBelow asks for the full repaint of the states below (low nibble 15),
     * resetScrollStep restarts the text scroll step of drawWindow.
     */
    private static void repaintStatesBelow() {
        repaintFlags |= 0xF;
    }

    private static void resetScrollStep() {
        scrollStep = 0;
    }

    // Menu command 64 while the menu is locked: unlock it and let the menu sprites run again.
    private static void unlockMenu() {
        menuLocked = false;
        enableMenuInput();
    }

    // Opcode 160 drops the action delayed by opcode 159 (-1 = none) before a transition.
    private static void setPending(int action) {
        delayAction = action;
        screenState = action;
    }

    // Opcode 101: a level change cancels the timer with that id (5, 6) started by opcodes 135/155.
    private static void cancelTimer(int id) {
        if (currentWait == id) {
            endWait();
        }
    }

    /**
     * Opcode 125 and level end: queues event type (low 8 bits) with flag bits arg (1 = no duplicate,
     * 2 = stays queued) in bits 8 and 9 of the action code.
     */
    private static void postEvent(int type, int arg) {
        queueAction(type & 0xFF | arg << 8);
    }

    /**
     * Opcode -3: the page script scriptId starts when the running one has ended (advanceSequence
     * takes pendingPage); mode 1 then runs it through at once.
     */
    private static void runScript(int scriptId, int mode) {
        pendingPage = indexOfPage(scriptId);
        skipping = mode == 1;
    }

    /**
     * Opcode 126 target 2: true when the centre of object id lies in the square of half side size
     * around (x, y).
     */
    private static boolean testRegion(short id, short x, short y, short size, int mode) {
        Sequence obj = Sequence.find(id);
        return isInside(obj.getAttr(2) + (obj.getParam(3) >> 1), obj.getAttr(3) + (obj.getParam(4) >> 1),
                x - size, y - size, size << 1, size << 1);
    }

    /**
     * Opcode 124: the held item (a record offset, as the inventory stores them) is used: state 2,
     * which also posts the type-8 record event that scripts wait for.
     */
    private static void useItem(short item) {
        setRecordState(item, 2);
    }

    // Opcode 124: the used item leaves the inventory list (owned bit 0) and the list is saved.
    private static void clearItem(short item) {
        itemRecords[item] &= ~1;
        collectInventory();
        writeSection(7);
    }

    // Menu commands 40/62: empty the command queue so the scene start fills a fresh list.
    private static void clearCommandQueue() {
        commandCount = 0;
        cmdIndex = 0;
    }

    // Dial scene: keep the data group of the dial sprites 62..65 loaded while the scene is open.
    private static void loadSceneResources() {
        loadBlockTable(blockGroupIds[62]);
    }

    private static void releaseSceneResources() {
        dialOuterSprite.release();
        dialMiddleSprite.release();
        dialInnerSprite.release();
        dialBaseSprite.release();
        unloadBlockTable(blockGroupIds[62]);
    }

    // ---- State and scene control, input and cursor, save ----

    /**
     * Opcode 116 with follow mode -1: the camera follows the object last focused by opcode 129.
     */
    private static void enableFollow() {
        followEnabled = true;
        followTarget = focusIndex;
    }

    /**
     * Camera modes live in bits 0xF0 of inputState, which handleKeys reads each tick: mode 1 keeps
     * the camera where it was put (bits 0), mode 2 slides it after the pointer (64).
     */
    private static void setCameraMode(int mode) {
        inputState = (inputState & ~0xF0) | (mode == 2 ? 64 : 0);
    }

    /**
     * Opcodes 116/117: while following, centres on the followed object (the same centre opcode 129
     * uses) and slides after it; otherwise only re-clamps the camera to the current view.
     */
    private static void updateCamera() {
        if (followEnabled && followTarget != -1 && objects[activePage][followTarget] != null) {
            Sequence obj = objects[activePage][followTarget];
            int x = obj.getAttr(2) + (obj.getParam(3) >> 1);
            int y = obj.getAttr(3) + (obj.getParam(4) >> 1);
            setCameraTarget(x, y);
            cursorTargetX = x;
            cursorTargetY = y;
            setCameraMode(2);
        } else {
            setCameraTarget(cameraX, cameraY);
        }
    }

    /**
     * End of a cutscene (finishCutscene): undoes the pushInputState(289) of opcode 127, which gives
     * back the gameplay camera bits, and drops the follow target.
     */
    private static void resetCamera() {
        popInputState();
        followEnabled = false;
        followTarget = -1;
    }

    /**
     * Opcode 133: (x, y) is a point of the 128x160 screen. It becomes the pointer's destination
     * in world coordinates (the inverse of the pxRel/pyRel conversion); the pointer glides there
     * under input bits 0x100 and the camera follows it under bits 0x20 (cinematic 289).
     */
    private static void panTo(int x, int y) {
        cursorTargetX = x + cameraX - (clipWidth >> 1) - anchorX;
        cursorTargetY = y + cameraY - (viewHeight >> 1) - anchorY;
    }

    /**
     * Page-script command 13: the pointer's destination becomes the centre of a page element
     * (world coordinates); handleKeys moves the pointer there.
     */
    private static void moveTo(int x, int y) {
        cursorTargetX = x;
        cursorTargetY = y;
    }

    /**
     * Scene exit: a cutscene still running is ended (finishCutscene runs only while cinematic is set)
     * and a pending wait is dropped.
     */
    private static void applyPendingReset() {
        finishCutscene();
        endWait();
    }

    /**
     * Continue: forgets the last loaded location, so handleCommand(CMD_LOAD_LOCATION, id) loads it
     * as a fresh entry, and drops the held item.
     */
    private static void clearScene() {
        currentLocation = -1;
        previousLocation = -1;
        heldItem = -1;
    }

    /**
     * Opcode 156 (game end): closes every window and message above the scene before state 9.
     */
    private static void closeDialogs() {
        popStatesUntil(2);
    }

    /**
     * Opcode 128: opens the pause window, as showNotify does in a scene.
     */
    private static void openMenu() {
        runCommand(44, 0);
    }

    /**
     * Menu command 59: reloads the current location from its start.
     */
    private static void reloadLocation() {
        handleCommand(CMD_LOAD_LOCATION, currentLocation);
    }

    /**
     * Menu commands 28/43/78, before the map or journal opens: drops the hover of the top
     * buttons (pendingAction 28/43) and their highlight, as updateTopBarHover does when the pointer
     * leaves them, and the input state pushed for the bar.
     */
    private static void resetMenu() {
        resetHover();
        setCellValue(13, 3, 3);
        setCellValue(13, 2, 4);
    }

    /**
     * Part of clearState (new or loaded game): the saved pointer/camera states of the panels
     * (restoreState slots 0-2) and the saved input state are forgotten, and the cursor input that
     * a text screen (state 9) turned off comes back.
     */
    private static void resetPanelState() {
        resetStates();
        savedInputState = -1;
        enableMenuInput();
    }

    /**
     * State-13 tick: the window opens from 13x13 pixels, first to its full width (field 9), then
     * to its full height windowFullHeight; both are 8.8 fixed point, at 144 pixels per second.
     */
    private static void growWindow() {
        int step = (int) ((2304L << 4) * frameDelta / 1000L);
        int fullWidth = rowData[(slotIndex - 1) * 15 + 9] << 8;
        if (windowWidth < fullWidth) {
            windowWidth = Math.min(windowWidth + step, fullWidth);
            repaintFlags |= 8;
        } else if (windowHeight < windowFullHeight) {
            windowHeight = Math.min(windowHeight + step, windowFullHeight);
            repaintFlags |= 8;
        }
    }

    /**
     * Column picker (state 15) shown: the pointer stops and no glide is left, so updateCursorPos
     * puts it on the column each tick.
     */
    private static void stopPointer() {
        keyVelocityX = 0;
        keyVelocityY = 0;
        cursorSpeedX = 0;
        cursorSpeedY = 0;
        cursorTargetX = cursorPosX;
        cursorTargetY = cursorPosY;
    }

    /**
     * State 7, a character's layer just loaded (portraitSpriteSlot freed): marks the talk table for
     * redraw, so drawTableCell's type-28 cell adds the portrait sprite again (only while
     * portraitSpriteSlot is -1), with animation portraitAnimation, which nothing writes, so 0.
     */
    private static void redrawCurrentTable() {
        tableDirtyFlags[rowMap[currentSlot]] |= 1;
    }

    /**
     * Inverse of the first entry of saveState: the pointer position that updateTarget tests.
     */
    private static void setPointerPosition(int x, int y) {
        cursorPosX = x;
        cursorPosY = y;
    }

    /**
     * State 1 shown: the pointer starts at (x, y) of the close-up view, with no glide left.
     */
    private static void placePointer(int x, int y) {
        cursorTargetX = x;
        cursorTargetY = y;
        cursorPosX = x;
        cursorPosY = y;
        cursorSubX = x << 8;
        cursorSubY = y << 8;
        updateCursorPos(x, y);
    }

    /**
     * State-2 tick after handleKeys: the pointer's speed, which atCursorPos needs at zero.
     * While gliding (bits 0x100) it is the distance still to go, otherwise the key velocity.
     * Then the hotspot under the pointer becomes the action slot (updateTarget, as the state-4
     * tick does), which handleKeys frames and FIRE uses.
     */
    private static void updateCursor() {
        updateTarget();
        if ((inputState & 0x300) == 256) {
            cursorSpeedX = cursorTargetX - cursorPosX;
            cursorSpeedY = cursorTargetY - cursorPosY;
        } else {
            cursorSpeedX = keyVelocityX >> 8;
            cursorSpeedY = keyVelocityY >> 8;
        }
    }

    /**
     * State-1 tick: the pointer moves as in a scene (handleKeys, updateCursor).
     */
    private static void movePointer() {
        handleKeys();
        updateCursor();
    }

    /**
     * State-7 (talk) item list: number of owned items (records with bit 0 of the first short),
     * as collectInventory counts them, without touching the list.
     */
    private static int countItems() {
        int count = 0;
        for (int i = 0; i < itemRecords.length / 6; i++) {
            if ((itemRecords[i * 6] & 1) == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Loader command 16, right after bit 0 of inputFlags is cleared: stores the option flags
     * (section 1) before saveGame.
     */
    private static void saveOptions() {
        writeSection(1);
    }
}
