import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static Thread gameThread;

    public static Graphics screenGraphics;

    public static int frameStep = 0;

    public static int[] stateFlags;

    public static int frameCounter2;

    public static int dataPos;

    public static byte[][][] tileData;

    public static byte[] blockIds;

    public static int cameraX3;

    public static byte actionFlag;

    public static int cameraX5;

    public static int menuState2;

    public static int clipW;

    public static int clipH;

    public static byte[] debugIndex = new byte[7];

    public static byte[][] debugData = new byte[7][];

    public static boolean[] debugEnabled = new boolean[7];

    public static Graphics backBuffer2 = null;

    public static Image backImage = null;

    public static Image backgroundImage2;

    public static int viewY;

    public static int[] tileWidths;

    public static int scrollX;

    public static int scrollY;

    public static boolean canInteract;

    public static boolean flagJ;

    public static int bossHealth;

    public static boolean flagM;

    public static short[] pairC;

    public static int anchorX;

    public static int anchorY;

    public static int clipWidth;

    public static int bottomMargin;

    public static int leftBound;

    public static int hoverX;

    public static int hoverY;

    public static int cursorX;

    public static int cursorY;

    public static int hudY;

    public static int hudWidth;

    public static int hudHeight;

    public static int flashTimer;

    public static int selectedSlot;

    public static Sprite[] chunkList;

    public static int anchorIndex;

    public static int counterAb;

    public static short[] itemFlags;

    public static boolean dialogOpen2;

    public static short[][] itemData;

    public static short[][] itemTable;

    public static int[] dirtyFlags2;

    public static short[] entryData;

    public static int actionSlot;

    public static boolean sceneLoaded;

    public static boolean sceneReady;

    public static int cursorRow;

    public static int[][] gridCells;

    public static int activeKind;

    public static String statusText;

    public static boolean debugFlag = false;

    public static int bgState;

    public static int bhState;

    public static int cursorTileX;

    public static int cursorTileY;

    public static int cooldown;

    public static int inputState;

    public static int shakeX;

    public static int shakeY;

    public static short[] defaultAttrs;

    public static short[][] itemTable3;

    public static short[] levelTable;

    public static short[][] indexTable;

    public static short[] itemRecords;

    public static short[][] dialogLayouts;

    public static short[][] groupIndexes;

    public static Sequence[][] objects;

    public static Sequence[][] recordsB;

    public static Sequence[][] itemTable2;

    public static Sequence[][] recordsD;

    public static Sequence[][] actionTable2;

    public static Sequence[][] recordsF;

    public static Sequence[][] recordsG;

    public static Sequence[][] recordsH;

    public static Sequence[] buttons;

    public static byte activePage = 0;

    public static int counterBz;

    public static boolean inputLocked;

    public static boolean lockedB;

    public static boolean lockedC;

    public static boolean lockedD;

    public static int recordCount;

    public static int recordCursor;

    public static short[] templateRow;

    public static short[][] mapLinks;

    public static short[][][] animFrames;

    public static short[][] pathLinks;

    /**
     * Entry i holds i*4, so a type id selects a four-byte row of typeTable. Type ids above 32 run
     * past the end of this array.
     */
    public static final int[] byteOffsets = {0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 52, 56, 60, 64, 68, 72, 76, 80,
            84, 88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128};

    public static boolean countTriggered = false;

    public static boolean messagesMuted = false;

    // Reads the object records of a resource; each record is a length byte followed by a type id and its data.
    private static void loadObjects(int resourceId, int category) {
        byte[] data = loadResource(resourceId);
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
            recordsB = new Sequence[4][];
            itemTable2 = new Sequence[4][];
            recordsD = new Sequence[4][];
            actionTable2 = new Sequence[4][];
            recordsF = new Sequence[4][];
            recordsG = new Sequence[4][];
            recordsH = new Sequence[4][];
            groupIndexes = new short[4][];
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
            recordsB[activePage] = new Sequence[counts[3]];
        }
        if (category == 25) {
            itemTable2[activePage] = new Sequence[counts[1] + counts[2]];
        }
        if (category == 26) {
            recordsD[activePage] = new Sequence[counts[6]];
        }
        if (category == 27) {
            actionTable2[activePage] = new Sequence[counts[7]];
        }
        if (category == 29) {
            recordsF[activePage] = new Sequence[counts[9]];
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
            byte size = (byte) readUnsignedByte(data, offset++);
            short typeId = (short) readUnsignedShort(data, offset);
            // The kind must be below 11, the size of counts.
            int kind = typeTable[byteOffsets[typeId] + 2];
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
                            // counted and never reach recordsB.
                            sequence.load(data, offset);
                            recordCursor++;
                            if (sequence.hasSprite()) {
                                recordCount++;
                            }
                            break;
                        }
                        start = offset;
                        list = recordsB[activePage];
                        slot = 3;
                        addObject(start, list, slot, kind, counts, data);
                        break;
                    }
                case 25:
                    // Slot 1 takes kinds 1 and 2, and kind 2 is flagged secondary. recordCursor -
                    // 1 is the slot addObject has just filled.
                    if (addObject(offset, itemTable2[activePage], 1, kind, counts, data)) {
                        objects[activePage][recordCursor - 1].secondary = kind == 2;
                    }
                    break;
                case 26:
                    {
                        start = offset;
                        list = recordsD[activePage];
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
                        list = recordsF[activePage];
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
            byte size = (byte) readUnsignedByte(data, offset++);
            short typeId = (short) readUnsignedShort(data, offset);
            counts[typeTable[byteOffsets[typeId] + 2]]++;
            position = offset + (size << 1);
        }
    }

    /**
     * Only the buttons, the page arrays and the category 24 and 25 lists are dropped; the other
     * lists stay.
     */
    private static void clearObjects() {
        for (int page = 0; page < 4; page++) {
            buttons[page] = null;
            objects[page] = null;
            recordsB[page] = null;
            itemTable2[page] = null;
        }
    }

    /**
     * Builds one sprite array over all pages. Each page's sprites occupy a block starting at base,
     * and recordsB ids are shifted by that base so they index chunkList. Other objects keep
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
        chunkList = new Sprite[total];
        int base = 0;
        for (int page = 0; page < 4; page++) {
            int length;
            if (groupIndexes[page] != null && (length = groupIndexes[page].length) >= 1) {
                // The block of the first sprite id is used for the whole group.
                short firstId = groupIndexes[page][0];
                byte block = blockIds[firstId];
                if (base + length >= 3) {
                    openSpriteSet(block);
                }
                for (int index = 0; index < length; index++) {
                    short spriteId = groupIndexes[page][index];
                    chunkList[index + base] = createSprite(spriteId, -1, true, false);
                    chunkList[index + base].frame = 0;
                }
                if (length >= 3) {
                    closeSpriteSet(block);
                }
                // Requires recordsB for every page that has sprites.
                int count = recordsB[page].length;
                for (int index = 0; index < count; index++) {
                    Sequence sequence;
                    short spriteId = (short) ((sequence = recordsB[page][index]).spriteId + base);
                    sequence.spriteId = spriteId;
                }
                base += length;
                // With groupIndexes cleared, a second call finds no groups and returns before
                // touching chunkList.
                groupIndexes[page] = null;
            }
        }
    }

    private static void releaseSprites() {
        if (chunkList != null) {
            for (int index = 0; index < chunkList.length; index++) {
                // Every entry is assumed non-null, since loadSprites fills the whole array.
                chunkList[index].dispose();
            }
            chunkList = null;
        }
        unloadBank(6);
        unloadBank(5);
    }

    private static void loadScripts(int resourceId) {
        prepareScripts(loadResource(resourceId));
        if (recordsF[activePage] != null) {
            gridCells = new int[recordsF[activePage].length][];
            for (int index = 0; index < recordsF[activePage].length; index++) {
                // The array returned by parseScript must leave room for the two trailing entries
                // written below.
                gridCells[index] = parseScript(getScript(recordsF[activePage][index].getField(7)));
                // The last two entries hold the script's index and its trigger field.
                int tail = gridCells[index].length - 2;
                gridCells[index][tail + 0] = index;
                gridCells[index][tail + 1] = recordsF[activePage][index].getField(8);
            }
        }
    }

    private static void clearScripts() {
        gridCells = null;
    }

    private static void loadItemTables() {
        byte[] data = loadResource(41);
        DataInputStream stream;
        // The sections are read back to back from one stream, so their order must follow the
        // resource layout.
        itemTable3 = readShortMatrix(stream = new DataInputStream(new ByteArrayInputStream(data)), 3);
        defaultAttrs = readShortArray(stream, 12);
    }

    private static void loadItemRecords() {
        byte[] data = loadResource(42);
        DataInputStream stream;
        itemRecords = readShortArray(stream = new DataInputStream(new ByteArrayInputStream(data)), 6);
        anchorIndex = 0;
        counterAb = 0;
    }

    private static void loadIndexTable() {
        byte[] data = loadResource(44);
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
        byte[] data = loadResource(45);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        try {
            // A failed read leaves animFrames unchanged, and pathLinks is still loaded.
            animFrames = readShortCube(stream, 1);
        } catch (Exception e1) {}
        byte[] pathData = loadResource(46);
        DataInputStream pathStream = new DataInputStream(new ByteArrayInputStream(pathData));
        try {
            pathLinks = readShortMatrix(pathStream, 1);
            return;
        } catch (Exception e1) {
            return;
        }
    }

    private static void skipResource(int resourceId) {
        byte[] data = loadResource(resourceId);
        DataInputStream stream;
        // The values are parsed and dropped; nothing is kept.
        readShortArray(stream = new DataInputStream(new ByteArrayInputStream(data)), 4);
        readShortMatrix(stream, 1);
    }

    private static void loadItemData() {
        byte[] data = loadResource(39);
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
        byte[] data = loadResource(43);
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
        // Clearing flagM first makes the reset run once per cutscene.
        if (flagM) {
            flagM = false;
            resetCamera();
            hideLetterbox(1);
            cursorTileX = 7;
            cursorTileY = 7;
            canInteract = true;
            dirtyFlags2[14] |= 1;
            dirtyFlags2[13] |= 1;
        }
    }

    private static void showLetterbox(int speed, int height, int extra) {
        dialogOpen2 = true;
        // Speeds other than 1 are scaled by 1.5 with integer division, so 4 becomes 6 and 3
        // becomes 4.
        if (speed != 1) {
            speed = speed * 18 / 12;
        }
        setOverlayBar(0, 1, speed, 0, 0, 128, height, -16777216, extra);
        // The bottom bar is fixed at y 124 with height 36 and width 128; the top bar's height
        // comes from the caller.
        setOverlayBar(1, 1, speed, 0, 124, 128, 36, -16777216, extra);
        // pairC is reset to -1 every time the letterbox opens.
        for (int index = 0; index < pairC.length; index++) {
            pairC[index] = -1;
        }
        flagJ = true;
    }

    private static void hideLetterbox(int speed) {
        dialogOpen2 = false;
        if (speed != 1) {
            speed = speed * 18 / 12;
        }
        // Both bars animate to height 0 at the same positions showLetterbox uses.
        setOverlayBar(0, 1, speed, 0, 0, 128, 0, -16777216, 0);
        setOverlayBar(1, 1, speed, 0, 124, 128, 0, -16777216, 0);
        flagJ = false;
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
        int event = encodeIndex(8, state, offset);
        markDirty(gridCells, event, -1);
        if (previous != state) {
            return true;
        }
        return false;
    }

    public static void setObjectState(int index, int state, int id) {
        // The change event is posted only when the value differs.
        if (objects[activePage][index].getValue(6) != state) {
            objects[activePage][index].setValue(6, state);
            int event = encodeIndex(4, state, id);
            markDirty(gridCells, event, -1);
        }
    }

    private static void setObjectKind(int index, int kind) {
        objects[activePage][index].setField(5, kind);
        objects[activePage][index].refresh();
    }

    private static void setObjectValue(int index, int value) {
        objects[activePage][index].setValue(5, value);
    }

    private static void setEntryProgress(int entry, int progress) {
        // entry packs the group above bit 8 and the row in the low byte. 0x0107 gives group 1, row
        // 7 and slot 21.
        int group = entry >> 8;
        int local;
        int slot = (local = entry & 0xff) * 3 + 0;
        // Progress only rises; equal or lower values are ignored.
        if ((itemTable3[group][slot] & 0xff) < progress) {
            itemTable3[group][slot] &= ~0xff;
            itemTable3[group][slot] |= progress;
            int event = encodeIndex(2, progress, entry);
            markDirty(gridCells, event, -1);
            int groupBase = group << 8;
            // A groupBase of 256 is group 1. Its rows above 5 get the next order number, one more
            // than the highest third column, on reaching 1 or 2. Only reaching 1 plays the sound.
            if (local > 5 && groupBase != 0) {
                if (progress == 1) {
                    if (groupBase == 256) {
                        short highest = 0;
                        for (int row = 0; row < itemTable3[group].length / 3; row++) {
                            if (highest < itemTable3[group][row * 3 + 2]) {
                                highest = itemTable3[group][row * 3 + 2];
                            }
                        }
                        itemTable3[group][local * 3 + 2] = (short) (highest + 1);
                        Sound.play(102);
                        if (!messagesMuted) {
                            showMessage(5633, itemTable3[group][local * 3 + 1], 133, 11);
                        }
                    }
                    // Progress 1 stops here for every group.
                    return;
                }
                if (progress == 2 && groupBase == 256) {
                    short highest = 0;
                    for (int row = 0; row < itemTable3[group].length / 3; row++) {
                        if (highest < itemTable3[group][row * 3 + 2]) {
                            highest = itemTable3[group][row * 3 + 2];
                        }
                    }
                    itemTable3[group][local * 3 + 2] = (short) (highest + 1);
                    if (!messagesMuted) {
                        showMessage(5634, itemTable3[group][local * 3 + 1], 133, 12);
                    }
                }
            }
        }
    }

    private static void updateObjectState(int index, int state, int id) {
        if (objects[activePage][index].getValue(6) != state) {
            objects[activePage][index].setValue(6, state);
            int event = encodeIndex(4, state, id);
            markDirty(gridCells, event, -1);
        }
    }

    // Finds the interactive object of the active kind under the cursor and makes it the action slot.
    private static void updateTarget() {
        if (itemTable2[activePage] == null) {
            return;
        }
        // No targeting happens during a cutscene, while the low nibble of inputState is 1, during
        // cooldown, or in debug mode.
        if (!flagM && (inputState & 0xf) != 1 && cooldown <= 0 && !debugFlag) {
            if (activeKind == 13 && !lockedD) {
                return;
            }
            int previousSlot = actionSlot;
            actionSlot = -1;
            int length = itemTable2[activePage].length;
            int matches = 0;
            int levelBase = selectedSlot * 8;
            int restorePrevious = 0;
            if (!sceneLoaded) {
                // cursorRow accumulates frame steps until it reaches 10000, or 20000 when
                // itemFlags[16] is set. After that, sceneLoaded stays true.
                cursorRow += frameStep;
            }
            if (cursorRow >= (itemFlags[16] == 0 ? 10000 : 20000)) {
                sceneLoaded = true;
            }
            sceneReady = true;
            for (int index = 0; index < length; index++) {
                int current = index;
                boolean hit = false;
                short kind = itemTable2[activePage][current].getField(5);
                // An object needs bit 1 of value 6 and a matching kind; an active kind of 0 also
                // accepts kind 14.
                if ((itemTable2[activePage][current].getValue(6) & 2) != 0
                        && (activeKind != 0 ? itemTable2[activePage][current].getField(5) == activeKind
                        : itemTable2[activePage][current].getField(5) == activeKind
                        || itemTable2[activePage][current].getField(5) == 14)) {
                    int targetY = bhState;
                    int baseX;
                    int targetX;
                    // Kinds 9 to 11 are tested against bgState alone, ignoring the view offset.
                    if (itemTable2[activePage][current].getField(5) != 9 && itemTable2[activePage][current].getField(5) != 10
                            && itemTable2[activePage][current].getField(5) != 11) {
                        if (itemTable2[activePage][current].getField(5) == 13) {
                            targetX = anchorX - 0 - getViewLeft() + bgState + (shakeX >> 1);
                            targetY = anchorY - 19 - getViewTop() + bhState - (shakeY >> 1);
                        } else if (itemTable2[activePage][current].getField(5) == 3
                                || itemTable2[activePage][current].getField(5) == 1) {
                            int left = anchorX - 0;
                            targetX = bgState - getViewLeft() + left;
                            if (itemTable2[activePage][current].getField(5) == 3) {
                                targetX += shakeX >> 1;
                                targetY -= shakeY >> 1;
                            }
                        } else {
                            baseX = bgState + (itemTable2[activePage][index].getX() - getViewLeft());
                            targetX = baseX;
                        }
                    } else {
                        baseX = bgState;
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
                            inside = shakeX == 0 && shakeY == 0
                                    ? pointInRect(targetX, targetY, itemTable2[activePage][current].getValue(2),
                                    itemTable2[activePage][current].getValue(3), itemTable2[activePage][current].getField(3),
                                    itemTable2[activePage][current].getField(4))
                                    : rectsOverlap(targetX - (shakeX >> 1), targetY, shakeX, shakeY,
                                    itemTable2[activePage][current].getValue(2), itemTable2[activePage][current].getValue(3),
                                    itemTable2[activePage][current].getField(3), itemTable2[activePage][current].getField(4));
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
                        if (itemTable2[activePage][current].getField(16) > -1
                                && Sequence.lookup(itemTable2[activePage][current].getField(16)).getValue(6) == 0) {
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
                        showLabel(itemTable2[activePage][actionSlot].getField(7));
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
            if (itemTable2[activePage][target].getField(8) != -1) {
                short record;
                int offset = (record = itemTable2[activePage][target].getField(6)) * 6;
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
            if (itemTable2[activePage][target].getField(12) != -1
                    && (record = itemTable2[activePage][target].getField(11)) != -1) {
                value = itemRecords[record * 6 + 4];
            }
        }
        return value;
    }

    private static int getTertiaryTargetValue() {
        short value = -1;
        if (actionSlot != -1) {
            int target = actionSlot;
            if (itemTable2[activePage][target].getField(15) != -1) {
                short record;
                int offset = (record = itemTable2[activePage][target].getField(14)) * 6;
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
        int event = encodeIndex(1, value, index);
        markDirty(gridCells, event, -1);
        return previous;
    }
}
