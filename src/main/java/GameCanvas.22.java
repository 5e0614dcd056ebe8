import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
	static final int KEY_DIGIT_BASE = 48;
	static final int CMD_CMDLOAD = 1;
	public static int currentSlot;
	public static int[] valueTable;
	public static int[] recordStarts;
	public static int mode;
	public static byte[] recordBuffer;
	public static int recordPos;
	public static byte[][][] resourceBlocks;
	public static byte[][][] blockGroups;
	public static byte[] blockGroupIds;
	public static int[] blockGroupOffsets;
	public static int frameKeys;
	public static int frameKeyPresses;
	public static int keysDown;
	public static int keysPressed;
	public static int keysReleased;
	public static int counter = 0;
	public static int primaryIndex;
	public static int secondaryIndex;
	public static short[][][] shapeData;
	public static Sprite[] sprites;
	public static int scrollX;
	public static int scrollY;
	public static boolean inputLocked;
	public static boolean altHeld;
	public static int hudY;
	public static int hudWidth;
	public static boolean stateFlag;
	public static int bufferW;
	public static int bufferH;
	public static int areaWidth;
	public static int areaHeight;
	public static int selectedSlot;
	public static int defaultAction;
	public static int[] clipRect;
	public static int[][] actionTable;
	public static boolean[] slotFlags;
	public static Sprite[] actors;
	public static short[] codeTable;
	public static boolean altMode;
	public static short[][] itemData;
	public static short[][] itemTable;
	public static int[] levelLimits;
	public static int[] slotLinks;
	public static int[] slotOrder;
	public static int[] columnPositions;
	public static boolean directLoad;
	public static boolean debugFlag = false;
	public static int state;
	public static int previousState;
	public static int nextState;
	public static int stateTimer;
	public static boolean inputEnabled;
	public static boolean autoAttack;
	public static short[][][] animFrames;
	public static short[][] pathLinks;
	public static int loadedId = -1;
	public static int previousLoadedId = -1;
	public static int cursorX = -1;
	public static int cursorY = -1;
	public static int[] pathBuffer;

	private static void focusNearestTarget(int referenceIndex, int secondIndex) {
		pathBuffer = null;
		clearLayer(11);
		clearHiddenFlag(11, 0);
		clearHiddenFlag(11, 7);
		setHiddenFlag(11, 15);
		layoutGridCells();
		setSelection(-1, -1);
		int diagonalTile = 0;
		if (mapPositionToSlot(referenceIndex) < 0 && mapPositionToSlot(secondIndex) >= 0
				|| mapPositionToSlot(referenceIndex) > 0
						&& mapPositionToSlot(referenceIndex) == mapPositionToSlot(secondIndex)) {
			updateObjectFlags(11, rowToGridIndex(mapPositionToSlot(secondIndex)),
					cellFrame(mapPositionToSlot(secondIndex), false, true) | 0x300, 65535);
			if (!isLayerEmpty(11, identitySlot(mapPositionToSlot(secondIndex)) + 10, -1, -1, false)) {
				applyLayerState(11, identitySlot(mapPositionToSlot(secondIndex)), 1);
			}
			int slotIndex = secondIndex;
			diagonalTile = mapPositionToSlot(slotIndex);
		} else if (mapPositionToSlot(referenceIndex) >= 0 && mapPositionToSlot(secondIndex) >= 0) {
			int currentSlot2, alternateSlot;
			if (!isLayerEmpty(11, identitySlot(mapPositionToSlot(secondIndex)) + 10, -1, -1, false)) {
				alternateSlot = mapPositionToSlot(referenceIndex);
				currentSlot2 = mapPositionToSlot(secondIndex);
				buildPathCodes(alternateSlot, currentSlot2, true);
				applyLayerState(11, identitySlot(mapPositionToSlot(secondIndex)), 1);
			} else {
				alternateSlot = mapPositionToSlot(referenceIndex);
				currentSlot2 = mapPositionToSlot(secondIndex);
				buildPathCodes(alternateSlot, currentSlot2, false);
			}
			int index = referenceIndex;
			diagonalTile = mapPositionToSlot(index);
		}
		// Auto-attack is set only when the reference position has no slot but the second one does.
		if (mapPositionToSlot(referenceIndex) < 0 && mapPositionToSlot(secondIndex) >= 0) {
			autoAttack = true;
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
		cursorX = posOut[0] + posOut[2] / 2;
		cursorY = posOut[1] + posOut[3] / 2;

		itemData[levelLimits[currentSlot]][0] = -1;
		itemData[levelLimits[currentSlot]][1] = -1;
	}

	private static void showPercentMessage(int percent) {
		int flags = getObjectFlags(11, 15);
		loadClipRect(11, 15);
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
		drawAnimated(data, clipRect[0], clipRect[1], clipRect[2], clipRect[3], flags, 0);
	}

	private static void centerOnActive() {
		if (mapPositionToSlot(selectedSlot) == -1) {
			return;
		}
		clearHiddenFlag(11, 15);
		setObjectValue(11, 15, mapSpriteId(mapPositionToSlot(selectedSlot)));
		int flags2 = 2656;
		updateObjectFlags(11, 15, flags2, -1);
		setHiddenFlag(11, 7);
		updateObjectFlags(11, rowToGridIndex(mapPositionToSlot(selectedSlot)),
				cellFrame(mapPositionToSlot(selectedSlot), false, true) | 0x300, 65535);
		if (mapSlotToIndex(mapPositionToSlot(selectedSlot)) >= 0) {
			int id = 256;
			updateObjectFlags(11, mapSlotToIndex(mapPositionToSlot(selectedSlot)), id, 65280);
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
		cursorX = posOut[0] + posOut[2] / 2;
		cursorY = posOut[1] + posOut[3] / 2;
		setSelection(0, 28);

		itemData[levelLimits[currentSlot]][0] = 0;
		itemData[levelLimits[currentSlot]][1] = 28;
	}

	// Fills pathBuffer with segment codes at even indices and waypoint codes between them
	private static void buildPathCodes(int fromPos, int toPos, boolean ignoreFront) {
		// One code per step between consecutive frame entries plus one between each pair of steps.
		// Four entries give three segment codes at 0, 2 and 4 and waypoint codes at 1 and 3, so
		// the length is 5.
		pathBuffer = new int[(animFrames[fromPos][toPos].length - 1) * 2 - 1];
		for (int i = 0; i < animFrames[fromPos][toPos].length - 1; i++) {
			if (i > 0) {
				// Waypoint codes are the frame value shifted up by 7.
				pathBuffer[(i - 1) * 2 + 1] = animFrames[fromPos][toPos][i] + 7;
			}
			pathBuffer[i * 2] = findPathCode(animFrames[fromPos][toPos][i], animFrames[fromPos][toPos][i + 1],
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
			handleCommand(CMD_CMDLOAD, defaultAction);
			return;
		case 0:
			pushState(arg);
			return;
		case CMD_CMDLOAD:
			popStatesUntil(2);
			// The loaded id is stored as four big-endian bytes at the start of the next slot's
			// record.
			recordPos = recordStarts[currentSlot + 1];
			writeIntBigEndian(recordBuffer, recordPos, arg);
			recordPos += 4;
			enterState(2);
			previousLoadedId = loadedId;
			loadedId = arg;
			// Reloading the same id clears the previous id, so previousLoadedId never equals
			// loadedId.
			if (previousLoadedId == loadedId) {
				previousLoadedId = -1;
			}
			break;
		case 3:
			if (directLoad) {
				handleCommand(CMD_CMDLOAD, defaultAction);
				return;
			}
			pushState(28);
			return;
		case 4:
			requestState(276);
			return;
		default:
			break;
		}
	}

	public final void keyPressed(int keyCode) {
		int flag = keyToFlag(keyCode);
		// Presses and releases accumulate until clearKeyState runs, while keysDown follows the
		// current hold state.
		keysPressed |= flag;
		keysDown |= flag;
	}

	public final void keyReleased(int keyCode) {
		int flag = keyToFlag(keyCode);
		keysReleased |= flag;
		keysDown &= ~flag;
	}

	private static boolean hasKeyFlag(int flag) {
		return (frameKeyPresses & flag) != 0;
	}

	private static boolean anyKeyHeld() {
		return frameKeys != 0;
	}

	private static boolean isActionHeld(int action) {
		// Soft keys are ignored while either flag is set
		if (inputLocked || altHeld) {
			// These are the two soft-key bits that keyToFlag produces for codes -7 and -6.
			action &= ~65536;
			action &= ~131072;
		}
		return (frameKeys & action) != 0;
	}

	private static void clearKeyState() {
		frameKeys = 0;
		frameKeyPresses = 0;
		keysDown = 0;
		keysPressed = 0;
		keysReleased = 0;
	}

	// Maps a raw key code to its input bit
	private int keyToFlag(int keyCode) {
		// Digit keys map to bits 0 to 9, so '5' (code 53) gives 1 << 5 = 32.
		if (keyCode >= KEY_DIGIT_BASE && keyCode <= KEY_DIGIT_BASE + 9) {
			return 1 << (keyCode - KEY_DIGIT_BASE);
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
		if (keyCode == 42 || keyCode == -42) {
			return 32768;
		}
		if (keyCode == 35 || keyCode == -35) {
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
		if (keyCode == 1) {
			return 1024;
		}
		if (keyCode == 2) {
			return 2048;
		}
		if (keyCode == 6) {
			return 4096;
		}
		if (keyCode == 5) {
			return 8192;
		}
		if (keyCode == 8) {
			return 262144;
		}
		if (keyCode == 35) {
			return 16384;
		}
		if (keyCode == 42) {
			return 32768;
		}
		return 0;
	}

	private static DataInputStream openResource(String path) {
		return new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/").append(path).toString()));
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
		blockGroups[id] = (byte[][]) null;
	}

	private static byte[] getBlock(int id) {
		// The high bits pick the group and the low 8 bits the entry: 3331 is group 13, entry 3.
		return resourceBlocks[id >> 8][id & 255];
	}

	private static void unloadBlockGroup(int index) {
		resourceBlocks[index] = (byte[][]) null;
	}
}
