import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public  static  GloftELIN  midlet;
    public  static  GameCanvas  instance;
    public  static  Thread  gameThread;
    public  static  Graphics  screenGraphics =  null;
    public  static  boolean  paused  =  false;
    public  static  boolean  paused2 =  false;
    public  static  int      frameCounter     =  0;
    public  static  int      currentMode   =  0;
    public  static  int      frameDelta     =  0;
    public  static  long     clockMillis      =  0;
    public  static  boolean  isRunning  =  true;
    public  static  long     lastFrameTime  =  -1;
    public  static  int      currentSlot;
    public  static  int[]      stateFlags;
    public  static  int[]      dataOffsets;
    public  static  int        frameCounter2    =  0;
    public  static  byte[]     dataBuffer =  null;
    public  static  int      dataPos       =  0;
    public  static  int      cameraX3;
    public  static  int      selectedIndex;
    public  static  int      cursorX2;
    public  static  int      cameraX4;
    public  static  int      cameraY3;
    public  static  boolean  needsRedraw2;
    public  static  byte[]     leftSoftKeyImage;
    public  static  byte[]     resourceB;
    public  static  int      cameraX5;
    public  static  int      menuState2;
    public  static  int      clipW;
    public  static  int      clipH;
    public  static  int      cursorY2;
    public static int fpsAccumulator = 0;
    public static String[] debugLabels = new String[7];
    public static byte[] debugIndex = new byte[7];
    public static byte[][] debugData  = new byte[7][];
    public static boolean[] debugEnabled = new boolean[7];
    public static String[] debugText = new String[7];
    public static int viewWidth;
    public static Graphics  overlayGraphics;
    public static byte[] decodeBuffer;
    public static boolean canInteract;
    public static boolean hasSavedView;
    public static boolean showOverlay;
    public static int attackTimer;
    public static short[] itemIcons;
    public static boolean modifierHeld;
    public static boolean altHeld;
    public static int counterY                   =  0;
    public static int animTick2;
    public static Sprite[] layers;
    public static int[] loadedIds;
    public static byte animPhase2;
    public static short[] slotWidths;
    public static int bestScore;
    public static int menuCount;
    public static int menuAnimY;
    public static int dialogStep;
    public static int dialogIndex;
    public static int dialogFlag;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int dialogTimer;
    public static byte[] costTable;
    public static boolean menuLocked;
    public static short[] valuePair;
    public static short[] aiTargets;
    public static short[] aiStates;
    public static int cameraX;
    public static int cursorRow;
    public static int cursorColumn;
    public static int anchorY;
    public static int bottomMargin;
    public static int leftBound;
    public static int hoverX;
    public static int cursorY;
    public static int selectionCount;
    public static int cameraFocus;
    public static int flashPeriod;
    public static int bottomBound;
    public static boolean barsEnabled;
    public static int[] barFills;
    public static int[] barStates;
    public static int dragY;
    public static int dragX;
    public static boolean loading;
    public static int selectedSlot;
    public static int defaultAction;
    public static boolean saveOnExit;
    public static int[] clipRect;
    public static int[][] actionTable;
    public static short[] itemIcons2;
    public static int anchorIndex;
    public static int anchorCount;
    public static int anchorTarget;
    public static short activeSpell;
    public static boolean[] blockLoaded;
    public static Sprite[] actors;
    public static Sprite[] activeActors;
    public static short[] itemFlags;
    public static short[] hitTable;
    public static short[] defenseTable;
    public static short[][] matrix;
    public static short[] cooldowns;
    public static short[] cameraBounds;
    public static boolean cooldownActive;
    public static short focusA;
    public static short focusB;
    public static short bounceX;
    public static short bounceY;
    public static short focusE;
    public static short downKeyState;
    public static short focusG;
    public static short focusH;
    public static short flashX;
    public static short flashY;
    public static short focusK;
    public static short backKeyState;
    public static int[] levelLimits;
    public static short lockTimer;
    public static int[] dirtyFlags2;
    public static int[] changedMask;
    public static int activeSlot;
    public static int aimH;
    public static short[][] dataIds;
    public static short[][] entryCounts;
    public static short[][] entryStates;
    public static int[] animA;
    public static int[] animB;
    public static int[] animC;
    public static int[] animD;
    public static int[] animE;
    public static byte activeRow;
    public static short lastEntry;
    public static int animationStepA;
    public static int animationStepB;
    public static int[] inventory;
    public static short helpButton;
    public static int actionSlot;
    public static int blinkTimer;
    public static String statusText;
    public static boolean confirmPending;
    public static boolean confirmShown;
    public static int activeSlot2;
    public static int bgState;
    public static int bhState;
    public static int auxCounter;
    public static int cursorTileX;
    public static int cursorTileY;
    public static int cooldown;
    public static int lastResult;
    public static short[] menuIndexes;
    public static short lastMenuIndex;
    public static short[] chanA;
    public static short[] chanB;
    public static short[] chanC;
    public static Sequence[] buttons;
    public static short keyState;
    public static int commandCount;
    public static byte[] commandTypes;
    public static int[] commandArgs;
    public static short[] sprA;
    public static short[] sprB;
    public static short[] sprC;
    public static short[] sprD;
    public static boolean saveRequested;
    public static boolean loadRequested;
    public static boolean autoSaveDone;
    public static short[] destBytes;
    public static int slotIndex;
    public static short activeEffect;
    public static short activeSound;
    public static boolean busy;

    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        stateFlags  = new int[0x10];
        dataOffsets = new int[0x10];
        dataBuffer  = new byte[0x100];
        currentSlot      = -1;
        dataPos      = 0;
        selectedSlot      = -1;
        defaultAction    = -1;
        saveOnExit  = false;
        overlayGraphics = screenGraphics;
        currentMode = 0;
        TEA.init(midlet);
        cooldown      = 0;
        decodeBuffer = new byte[8];
        canInteract       = true;
        hasSavedView      = true;
        showOverlay          = true;
        modifierHeld       = false;
        altHeld     = false;
        focusA      = -1;
        focusB      = -1;
        itemIcons       = new short[0x40];
        slotWidths       = new short[12];
        costTable       = new byte[12];
        selectionCount = -1;
        cameraFocus = -1;
        flashPeriod     = -1;
        bottomBound    = -1;
        dragY     = -1;
        dragX     = -1;
        loading          = false;
        barsEnabled      = true;
        barFills      = new int[12];
        barStates      = new int[12];
        clipRect         = new int[4];
        actionTable   = new int[3][5];
        buttons      = new Sequence[4];
        for(int i = 0; i < 4; ++i) {
            buttons[i] = new Sequence();
            buttons[i].setCapacity(13);
        }

        itemIcons2         = new short[4];
        anchorIndex     = 0;
        anchorCount = 0;
        anchorTarget = -1;
        activeSpell       = -1;
        blockLoaded          = new boolean[17];
        actors = new Sprite[13];
        activeActors           = new Sprite[8];
        cooldowns        = new short[3];
        cameraBounds       = new short[3];
        cooldownActive     = false;
        layers      = new Sprite[3];
        loadedIds       = new int[3];
        animPhase2       = 0;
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

        bgState                = 0;
        bhState               = 0;
        aimH            = -1;
        saveRequested                 = false;
        loadRequested       = false;
        autoSaveDone              = false;
        levelLimits          = new int[16];

        for(i = 0; i < levelLimits.length; ++i) {
            levelLimits[i] = -1;
        }

        lockTimer          = 0;
        dirtyFlags2         = new int[30];
        changedMask        = new int[30];
        activeSlot      = -1;
        resetHover();
        dataIds = new short[4][0x40];
        entryCounts     = new short[4][0x40];
        entryStates     = new short[4][0x40];
        animA          = new int[4];
        animB          = new int[4];
        animC          = new int[4];
        animD          = new int[4];
        animE          = new int[4];
        activeRow             = 0;
        lastEntry       = -1;
        animationStepA         = -1;
        animationStepB   = -1;
        inventory               = new int[19];
        actionSlot      = -1;
        blinkTimer   = -1;
        confirmPending             = false;
        confirmShown      = false;
        activeSlot2    = -1;
        lastResult     = -1;
        cursorTileX       = 7;
        cursorTileY       = 7;
        helpButton        = -1;
        lastMenuIndex       = -1;
        commandCount = 0;
        commandTypes           = new byte[60];
        commandArgs       = new int[60];
        sprA            = new short[4];
        sprB            = new short[8];
        sprC            = new short[4];
        sprD           = new short[12];
        // all key bits set except bit 8
        keyState      |= -1;
        keyState      &= -257;
        destBytes      = new short[240];
        slotIndex       = 0;
        activeEffect  = -1;
        activeSound   = -1;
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
        valuePair         = new short[2];
        aiTargets        = new short[0x19];
        aiStates       = new short[0x19];

        for(i = 0; i < 0x19; ++i) {
            aiTargets[i] = -1;
            aiStates[i]  = -1;
        }

        loadIndex();
        loadAnimTables();
        pushState(5);
        initDebugEntries();
    }

    public final synchronized void showNotify() {
        releaseResources();
    }

    public final void hideNotify() {
        pauseGame();
    }

    private static void pauseGame() {
        clearKeyState();
        if(!paused2) {
            paused2 = true;
            updateState(currentSlot, 6);
        }
    }

    private static void releaseResources() {
        clearKeyState();
        if(paused2) {
            updateState(currentSlot, 7);
            paused2 = false;
        }
    }

    public final void run() {
        clockMillis = System.currentTimeMillis();

        while(gameThread != null && !paused) {
            Thread.yield();
            long elapsed;
            // frame limiter: wait until 55 ms have passed since the last frame
            if(paused2 || isRunning && (elapsed = System.currentTimeMillis() - clockMillis) >= 0L && elapsed < 55L) {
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

                paused = true;
            }

            if(paused) {
                break;
            }
        }

        midlet.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        if(paused2) {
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
        cameraX3                = cameraX4;
        selectedIndex                = cursorX2;
        cameraX4                = 0;
        cameraY3                = 0;
        updateDebug();
        screenGraphics = null;
        updateState(currentSlot, 2);
        screenGraphics   = graphics;
        updateState(currentSlot, 3);
        drawDebugOverlay();
        currentMode     += frameDelta;
        if(currentMode > 83) {
            currentMode -= 83;
            ++frameCounter;
        } else {
            if(currentMode < 0) {
                currentMode = 0;
            }
        }
    }

    private static void selectResourcePair(int res1, int res2) {
        byte[] imgA = null;
        if((short)res1 != -1) {
            imgA = getBlock((short)res1);
        }

        byte[] imgB = null;
        if((short)res2 != -1) {
            imgB = getBlock((short)res2);
        }

        if(leftSoftKeyImage != imgA || resourceB != imgB) {
            needsRedraw2 = true;
        }

        leftSoftKeyImage = imgB;
        resourceB = imgA;
    }

    private static void addDebugEntry(int index, byte[] keys, String label) {
        debugLabels[index] = label;
        debugData[index]   = keys;
    }

    private static void initDebugEntries() {
        addDebugEntry(0, new byte[]{},     "Fps Counter");
        addDebugEntry(1, new byte[]{}, "Free memory");
        addDebugEntry(2, new byte[]{}, "Total memory");
        fpsAccumulator = 0;
        loadSaveSlots();
        int i = 0;

        while(true) {
            if(i >= 7) {
                return;
            }

            String line = debugLabels[i] + " ====> ";
            int k = 0;

            while(true) {
                if(k >= debugData[i].length) {
                    ++i;
                    break;
                }

                line = line + debugData[i][k] + " ";
                ++k;
            }
        }
    }

    private static void updateDebugCounters() {
        applyPendingFlags();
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
            if(debugData[i] != null) {
                int keyMask = 1 << debugData[i][debugIndex[i]];
                if(isActionHeld(keyMask)) {
                    debugIndex[i]++;
                    if(debugIndex[i] >= debugData[i].length) {
                        debugEnabled[i] = !debugEnabled[i];
                        debugIndex[i] = 0;
                        if(!debugEnabled[i]) {
                            debugText[i] = null;
                        }
                    }
                } else if(anyKeyHeld()) {
                    debugIndex[i] = 0;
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

        screenGraphics.setColor(cursorY2);
        screenGraphics.setClip(cameraX5, menuState2, clipW, clipH);
    }

    private static void saveClipState() {
        cameraX5  = screenGraphics.getClipX();
        menuState2  = screenGraphics.getClipY();
        clipW = screenGraphics.getClipWidth();
        clipH = screenGraphics.getClipHeight();
        cursorY2   = screenGraphics.getColor();
    }

    private static int readUnsignedByte2(byte[] buf, int pos) {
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

    private static void dispatchCommand(int cmd, int arg1, int arg2) {
        switch(cmd)  {
            case 0:
                handleMainEvent(arg1, arg2);
                break;
            case 1:
                handleFlag(arg2);
                break;
            case 2:
                updateStage(arg2);
                break;
            case 4:
                updateDialog(arg2);
                break;
            case 5:
                updateSplash(arg2);
                break;
            case 7:
                handleState(arg1, arg2);
                break;
            case 8:
                runCommands(arg1, arg2);
                break;
            case 9:
                handleSlot(arg1, arg2);
                break;
            case 10:
                handleMenuCommand(arg1, arg2);
                break;
            case 11:
                handleSoftKey(arg2);
                break;
            case 12:
                handleListItem(arg1, arg2);
                break;
            case 13:
                handleMenuEvent(arg1, arg2);
                break;
            case 15:
                handleColumnEvent(arg1, arg2);
                break;
            case 21:
                handleRow(arg2);
                break;
            case 23:
                processResultScene(arg2);
                break;
            case 25:
                processPuzzleScene(arg2);
                break;
            case 26:
                handleShopEvent(arg2);
                break;
            case 27:
                handleOverlayEvent(arg2);
                break;
            case 28:
                handleMapEvent(arg1, arg2);
                break;
            case 30:
                handleGameEvent(arg2);
                break;
            default:
                break;
        }
    }
}
