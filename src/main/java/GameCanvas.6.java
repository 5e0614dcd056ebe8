import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static; per-layer arrays hold four layers indexed by currentLayer, and cache arrays
 * are indexed by cacheIndex.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static boolean isRunning = false;
	public static int frameCount = 0;
	public static int tickCount = 0;
	public static int hudState;
	public static int[] flags;
	public static int gameState;
	public static byte[] resourceData;
	public static int resourceSize;
	public static byte[][][] resourceTable;
	public static int[] resourceOffsets;
	public static int screenWidth;
	public static int screenHeight;
	public static boolean soundEnabled;
	public static byte languageId;
	public static byte[] leftSoftKeyImg;
	public static byte[] rightSoftKeyImg;
	public static int keyState;
	public static int keyPressed;
	public static int keyReleased;
	public static int lastKey;
	public static boolean repaintPending;
	public static int loadProgress = 0;
	public static Graphics currentGraphics = null;

	// backdrop buffer
	public static Image backdropImage;
	public static Graphics backdropGraphics;
	public static int backdropWidth;
	public static int backdropHeight;

	// per-layer tile data
	public static int[] tileWidths;
	public static int[] tileHeights;
	public static Sprite[] actors;
	public static short[][][] tileMaps;
	public static int[] mapWidths;
	public static int[] mapHeights;
	public static int[] mapTotalWidths;

	// cached tile sets
	public static Sprite[] cachedSprites;
	public static int[] cachedSpriteIds;
	public static int[][] cachedTileIds;
	public static int[] cachedTileWidths;
	public static int[] cachedTileHeights;
	public static short[][][][] cachedTileBlocks;
	public static int[] cachedBlockWidths;
	public static int[] cachedBlockHeights;
	public static int cacheIndex;

	public static int tileOffsetX;
	public static int tileOffsetY;
	public static Graphics screenGraphics;
	public static int sceneId;
	public static int sceneEntryIndex;
	public static short[] sceneEntries;
	public static int fontHeight;
	public static byte fontStyle;
	public static int menuSelection;
	public static int menuOffset;
	public static boolean menuLocked;
	public static boolean eventQueued;

	// camera and view
	public static int cameraX;
	public static int cameraY;
	public static int moveX;
	public static int moveY;
	public static int viewTop;
	public static int viewWidth;
	public static int viewHeight;
	public static int viewY;
	public static int worldHeight;
	public static int worldLeft;
	public static int worldRight;

	public static int[][] pathTable;
	public static int activeOverlay;
	public static short cursorSprite;
	public static Sprite[] sceneSprites;

	// cursor state
	public static int initialCursorMode;
	public static int cursorMode;
	public static int cursorPhase;
	public static int cursorSpeedX;
	public static int cursorSpeedY;
	public static int cursorX;
	public static int cursorY;
	public static int cursorFixedX;
	public static int cursorFixedY;
	public static int cursorPrevY;
	public static int targetX;
	public static int targetY;

	// input flags
	public static int inputState;
	public static int savedInputState;

	public static int cursorAuxX;
	public static int cursorAuxY;
	public static int cursorWidth;
	public static int cursorHeight;
	public static short[] menuIndexes;
	public static short[] defaultAttrs;
	public static short[][] itemTable;
	public static short[] itemRecords;
	public static Sequence[][] hotspots;
	public static Sequence[][] eventRecords;
	public static Sequence[] layerStyles;
	public static byte currentLayer = 0;
	public static short progressFlags;
	public static int[] actionQueue = new int[30];
	public static int actionCount;
	public static int[] counters;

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
        // Keeps the view inside the world: with worldLeft 0, worldRight 400 and viewWidth 128,
        // cameraX stays within 64 to 336.
        cameraX = clamp(x, worldLeft + (viewWidth >> 1), worldRight - (viewWidth >> 1));
        cameraY = clamp(y, viewHeight >> 1, worldHeight - (viewHeight >> 1));

        // moveX and moveY hold the camera in 8.8 fixed point; they are reset only when their whole
        // part disagrees, so a fraction already in progress is kept.
        if ((cameraX != (moveX >> 8))) {
            moveX = (cameraX << 8);
        }

        if ((cameraY != (moveY >> 8))) {
            moveY = (cameraY << 8);
        }
    }

	/**
	 * Stores the tile counts across the backdrop as negatives; a 208-pixel backdrop with 13-pixel
	 * tiles gives -16. The current layer's tile sizes must be nonzero.
	 */
	private static void updateViewScale() {
        tileOffsetX = -backdropWidth / tileWidths[currentLayer];
        tileOffsetY = -backdropHeight / tileHeights[currentLayer];
    }

	/**
	 * Draws columns x up to but not including y of one row. Positions wrap by the backdrop size,
	 * so column 17 with 13-pixel tiles on a 208-pixel backdrop lands at x 13.
	 */
	private static void drawTileRow(int x, int y, int row) {
        short column;

        for (int i = x; i < y; i++) {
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
            actors[currentLayer].draw(g, (tile & 16383), x, y, ((tile & 49152) >> 14));
        } else {
            g.setColor(layerStyles[currentLayer].getProperty(0));
            g.fillRect(x, y, tileWidths[currentLayer], tileHeights[currentLayer]);
        }
    }

	public static void drawBackdrop(int x, int y, int width, int height) {
        // Java's remainder keeps the dividend's sign, so while the camera term is not negative the
        // offset lies between minus the backdrop size and 0; the shifted copies fill the rest of
        // the view.
        int offsetY = -(cameraY - (viewHeight >> 1)) % backdropHeight + viewTop;
        int offsetX = -(cameraX - 64) % backdropWidth;
        // The clip band is kept vertically inside the view area.
        int clipY = clamp(y, viewY, viewY + viewHeight - height);

        // The backdrop wraps, so it is drawn four times
        screenGraphics.setClip(x, clipY, width, height);
        // 20 is Graphics.TOP | Graphics.LEFT.
        screenGraphics.drawImage(backdropImage, offsetX, offsetY, 20);
        screenGraphics.drawImage(backdropImage, offsetX + backdropWidth, offsetY, 20);
        screenGraphics.drawImage(backdropImage, offsetX, offsetY + backdropHeight, 20);
        screenGraphics.drawImage(backdropImage, offsetX + backdropWidth, offsetY + backdropHeight, 20);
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
                tileMaps[currentLayer] = (short[][]) null;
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
            if (actors[currentLayer] != null) {
                actors[currentLayer].needsRedraw = mode;
                return false;
            }

            matchedSprite = createActor(spriteID, -1, true, false);
        }

        actors[currentLayer] = matchedSprite;
        actors[currentLayer].needsRedraw = mode;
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
	private static void loadCollisionData(int[] ids, int start) {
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
            cachedTileBlocks[cacheIndex] = (short[][][]) null;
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
        if (actors == null) {
            actors = new Sprite[4];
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
            updateViewScale();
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

            if (actors[i] != null) {
                actors[i].release();
                actors[i] = null;
            }

            tileMaps[i] = (short[][]) null;
            tileWidths[i] = 0;
            tileHeights[i] = 0;
            currentLayer = 0;
        }

        if (cachedSprites != null) {
            for (int i = 0; i < cachedSprites.length; i++) {
                cachedSprites[i] = null;
                cachedTileBlocks[i] = (short[][][]) null;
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
            Sequence node = Sequence.findSequence(index3);

            if (node != null) {
                cur = node.getValue(6);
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
                if (index2 == sceneId && index3 == sceneEntries[sceneEntryIndex]) {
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
            // Every row needs at least two trailing entries; rows whose record is not loaded are
            // skipped.
            chk = list[y1].length - 2;

            if (!eventRecords[currentLayer][list[y1][chk + 0]].isLoaded()) {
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

                    triggerEvent(c);
                }
            }
        }
    }

	private static void resetCounters() {
        if (counters == null) {
            counters = new int[16];
        }

        int z = 0;

        for (z = 0; z < 16; z++) {
            counters[z] = 0;
        }

        int storeIndex = 10;
        writeSection(storeIndex);
    }

	private static void loadCounters() {
        if (counters == null) {
            counters = new int[16];
        }

        int readIndex = 10;
        readSection(readIndex);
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

        int index = 10;
        writeSection(index);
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

            triggerEvent(that);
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
            setSpriteLooping(menuIndexes[i], false);
        }

        inputState |= 0x1000;
    }

	/**
	 * Resumes only the first two menu sprites and clears bit 0x1000; does nothing while an event
	 * is queued or the menu is locked.
	 */
	private static void enableMenuInput() {
        if (eventQueued || menuLocked) {
            return;
        }

        for (int i = 0; i <= 1; i++) {
            updateSpritePositions();
            setSpriteLooping(menuIndexes[i], true);
        }

        inputState &= ~0x1000;
    }

	/**
	 * Clamps before copying and keeps the previous Y. The fixed copies are 8.8, so x 50 becomes
	 * 12800.
	 */
	private static void updateCursorPos(int x, int y) {
        clampCursor(x, y);
        cursorPrevY = cursorY;
        cursorX = targetX;
        cursorY = targetY;
        cursorFixedX = cursorX << 8;
        cursorFixedY = cursorY << 8;
    }

	private static void clampCursor(int x, int y) {
        targetX = clamp(x, worldLeft + (cursorWidth >> 1), worldRight - (cursorWidth >> 1));
        // The vertical range runs from -24 to viewTop + 101.
        targetY = clamp(y, -24, viewTop - 24 + 104 + 21);

        // The top bit of the hud flag is ignored; the extra limits apply only when the rest is 1
        // or 2.
        if (((flags[hudState] & 0x7fffffff) == 2) || ((flags[hudState] & 0x7fffffff) == 1)) {
            if (cursorMode == 17) {
                targetY = Math.min(targetY, 87);
            }

            if (activeOverlay != -1) {
                targetY = Math.max(targetY, 8);
            }

            if (getSpriteByCode(menuIndexes[0]) == sceneSprites[2]
                && getSpriteIndex(menuIndexes[0]) == 20) {
                targetY = Math.min(targetY, 237);
            }
        }
    }

	/**
	 * An initialCursorMode of -1 falls back to mode 0. A cursorSprite of -1 means no sprite; an
	 * existing one is hidden and shown again before its handle is replaced.
	 */
	private static void resetCursor(int x, int y) {
        updateCursorPos(x, y);
        setCameraTarget(cursorX, cursorY);
        cursorMode = (initialCursorMode != -1) ? initialCursorMode : 0;
        cursorPhase = 2;
        cursorSpeedX = 0;
        cursorSpeedY = 0;
        cursorAuxX = 0;
        cursorAuxY = 0;
        cursorWidth = 0;
        cursorHeight = 0;

        if (cursorSprite != -1) {
            hideSprite(cursorSprite);
            showSprite(cursorSprite);
            cursorSprite = -1;
        }

        int var = 0;
        cursorSprite = addSpriteSimple((Sprite) null, var, var, var, var, var, var, true);
    }

	/**
	 * Value 2 at 40 with property 3 of 20 gives target x 50.
	 */
	private static void updateItemPos(int index) {
        int value = 2;
        int value2 = 3;

        // Target the centre of the hotspot
        targetX = hotspots[currentLayer][index].getValue(value) + (hotspots[currentLayer][index].getProperty(3) >> 1);
        targetY = hotspots[currentLayer][index].getValue(value2) + (hotspots[currentLayer][index].getProperty(4) >> 1);
    }

	/**
	 * Arrival needs both speeds at zero, so passing over the target while moving does not count.
	 */
	private static boolean atCursorPos() {
        if ((cursorX == targetX) && (cursorY == targetY) && (cursorSpeedX == 0) && (cursorSpeedY == 0)) {
            return true;
        }

        return false;
    }

}
