import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	public static int hz = 0;
	public static int currentSlot;
	public static int[] dataOffsets;
	public static int mainState;
	public static byte[] dataBuffer;
	public static int dataPos;
	public static int subState;
	public static String[] menuStrings = new String[7];
	public static Graphics bufferGraphics = null;
	public static Image bufferImage = null;
	public static int[] layerData;
	public static Sprite[] sprites;
	public static int[] spriteIds;
	public static int[] spriteStates;
	public static boolean paused;
	public static int frameCount;
	public static Sprite[] effectSprites;
	public static int[] effectStates;
	public static byte gameMode;
	public static short[] slotWidths;
	public static int animationStep;
	public static int bestScore;
	public static int scrollX;
	public static int scrollY;
	public static int budget;
	public static byte currentIndex;
	public static byte[] costTable;
	public static int pendingUnits;
	public static int maxRows;
	public static boolean flagM;
	public static int cameraX;
	public static int cameraY;
	public static int anchorY;
	public static int bottomMargin;
	public static int hudWidth;
	public static int hudHeight;
	public static boolean redrawNeeded;
	public static int menuIndex;
	public static int menuCount;
	public static int menuTop;
	public static int cursorX;
	public static int cursorY;
	public static int timer;
	public static int levelIndex;
	public static int selectedSlot;
	public static int stageIndex;
	public static int score;
	public static int[] clipRect;
	public static int[][] actionTable;
	public static Sprite[] uiSprites;
	public static short[] itemFlags;
	public static short[] hitTable;
	public static short[] defenseTable;
	public static short[][] matrix;
	public static long[][] timeTable;
	public static String message;
	public static int activeSlot2;
	public static int bgState;
	public static int bhState;
	public static int lastWidth;
	public static int lastHeight;
	public static int inputState;
	public static short[] defaultAttrs;
	public static short[][] itemTable3;
	public static short[] levelTable;
	public static short[][] indexTable;
	public static short[] itemRecords;
	public static GameObject[][] objects;
	public static GameObject[] activeObjects;
	public static byte actionPage = 0;
	public static short flags;
	public static short[] itemTable4;
	public static byte[] saveData;
	public static byte[][] imageData;
	public static int[] counters;
	public static byte[] savedState;
	public static boolean isSmall;
	public static Image[] images = null;
	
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
		if ((flags & 1) != 1) {
			short len = itemTable4[0];

			for (int i = 2; i < len; ++i) {
				if (saveData[i] != 0) {
					return true;
				}
			}
		}

		return false;
	}

	private static void resetSaveData() {
		short len = itemTable4[0];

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
	 * Sums the lengths of all earlier sections. If itemTable4 starts {12, 2, 2}, section 2 begins
	 * at 14. sectionOffset(33) is the whole record size.
	 */
	private static int sectionOffset(int section) {
		int pos = 0;

		for (int i = 0; i < section; ++i) {
			pos += itemTable4[i];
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
				values[index] = (short) value;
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
		short len = itemTable4[section];
		int i;
		int j;
		if (section == 1) {
			writeShortLittleEndian(saveData, pos, flags);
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
				for (i = 0; i < itemTable3.length; ++i) {
					if (itemTable3[i] != null) {
						for (j = 0; j < itemTable3[i].length; ++j) {
							writeShortLittleEndian(saveData, pos, itemTable3[i][j]);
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
				for (i = 0; i < imageData[selectedSlot].length; ++i) {
					saveData[pos++] = imageData[selectedSlot][i];
				}

				for (i = 0; i < len - imageData[selectedSlot].length; ++i) {
					pos = objects[actionPage][i].writeRecord(pos);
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
			short len = itemTable4[section];
			int i;
			int j;
			if (section == 1) {
				short value;
				if ((value = (short) readUnsignedShortLittleEndian(saveData, pos)) != 66) {
					// On a short this mask clears every bit, so flags becomes the stored value.
					flags &= -65536;
					flags |= value;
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
					if (itemTable3 == null) {
						return;
					}

					for (i = 0; i < itemTable3.length; ++i) {
						if (itemTable3[i] != null) {
							for (j = 0; j < itemTable3[i].length; ++j) {
								itemTable3[i][j] = (short) readUnsignedShortLittleEndian(saveData, pos);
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
					for (i = 0; i < imageData[selectedSlot].length; ++i) {
						imageData[selectedSlot][i] = saveData[pos++];
					}

					for (i = 0; i < len - imageData[selectedSlot].length; ++i) {
						pos = objects[actionPage][i].readRecord(pos);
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
		return (short[][]) null;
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

		return (short[][][]) null;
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
		// example, bgState 3 and bhState 5 give 0x00030005. Only the high half comes back
		// sign-extended, so a negative second value would return as 65536 plus it.
		actionTable[slot][0] = (bgState & '\uffff') << 16 | bhState & '\uffff';
		actionTable[slot][1] = (hudWidth & '\uffff') << 16 | hudHeight & '\uffff';
		// lastHeight sits in the low half, so it is clamped to 0 before packing.
		if (lastHeight < 0) {
			lastHeight = 0;
		}

		actionTable[slot][2] = (lastWidth & '\uffff') << 16 | lastHeight & '\uffff';
		actionTable[slot][4] = inputState;
		actionTable[slot][3] = (cameraX & '\uffff') << 16 | cameraY & '\uffff';
	}

	private static void restoreState(int slot) {
		int values;
		// -1 means the entry was never saved (see resetStates). A pair of 0xFFFF values packs to
		// the same -1 and is skipped too.
		if ((values = actionTable[slot][0]) != -1) {
			setBgOrigin((values & -65536) >> 16, values & '\uffff');
		}

		if ((values = actionTable[slot][1]) != -1) {
			hudWidth = (values & -65536) >> 16;
			hudHeight = values & '\uffff';
		}

		if ((values = actionTable[slot][2]) != -1) {
			setLastSize((values & -65536) >> 16, values & '\uffff');
		}

		// inputState is restored only while flagM is set.
		if (flagM && (values = actionTable[slot][4]) != -1) {
			inputState = values;
		}

		if ((values = actionTable[slot][3]) != -1) {
			setCameraOffset((values & -65536) >> 16, values & '\uffff');
		}

	}

	private static void resetStates() {
		for (int i = 0; i < 3; ++i) {
			actionTable[i][0] = -1;
			actionTable[i][1] = -1;
			actionTable[i][2] = -1;
			actionTable[i][4] = -1;
			actionTable[i][3] = -1;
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

			value += step * 12 * hz / 1000;
		} else if (hasKeyFlag(downKey)) {
			if (value > 0) {
				value = 0;
			}

			value -= step * 12 * hz / 1000;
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
			sprite.project(output, anchor, frame, 0, 0, 0, 0, 0);
		} else {
			sprite.project(output, frame, 0, 0, 0, 0, 0);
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
	private static boolean writeRecordHeader(int x, int y, int typeFlags, int reserved, int flagsOut) {
		if ((y & 1) != 0) {
			if ((flags & 2) == 0) {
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
		slotWidths[animationStep++] = (short) value;
		bestScore = animationStep;
	}

	/**
	 * Reads the most recent pushShort. With nothing pushed the index is -1 and this throws.
	 */
	private static short peekShort() {
		return slotWidths[bestScore - 1];
	}

	private static int lookupIndex(int left, int right) {
		// -1 in either argument gives -1.
		return left != -1 && right != -1 ? indexTable[left][1] + right : -1;
	}

	private static int getDelay(int index) {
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
			return (activeSlot2 != -1 ? 124 - b : anchorY + bottomMargin - b) + 0;
		}
	}

	private static int getSpacing(int index) {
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
			switch (maxRows) {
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

	private static boolean trySpend() {
		// The strict test keeps budget always below pendingUnits. canSpend makes the same check
		// without spending.
		if (budget + costTable[currentIndex] < pendingUnits) {
			budget += costTable[currentIndex];
			return true;
		} else {
			return false;
		}
	}

	private static boolean canSpend() {
		return budget + costTable[currentIndex] < pendingUnits;
	}

}
