import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static Graphics graphics;
	public static int frameDelta = 0;
	public static long timeMillis = 0L;
	public static int screenState;
	public static int[] counters;
	public static Sprite[] textSprites = new Sprite[1];
	public static int gameMode;
	public static int subMode;
	public static int frameCount;
	public static byte textFrame;
	public static byte inputMode;
	public static boolean paused;
	public static boolean[] eventFlags = new boolean[7];
	public static Image backgroundImage;
	public static Sprite[] actors;
	public static int scrollX;
	public static int scrollY;
	public static Graphics bufferGraphics;
	public static boolean hudEnabled;
	public static boolean soundOn;
	public static int zoneId;
	public static boolean vibrateOn;
	public static int cameraX;
	public static int cameraY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int mapWidth;
	public static int mapHeight;
	public static int menuIndex;
	public static int menuTop;
	public static int menuSize;
	public static int activeItem;
	public static int selectedItem;
	public static boolean[] blockLoaded;
	public static Sprite[] uiSprites;
	public static short[] gameVars;
	public static short[] savedVars;
	public static boolean leftKeyShown;
	public static boolean rightKeyShown;
	public static boolean centerKeyShown;
	public static int[] redrawFlags;
	public static int leftSlotIcon;
	public static int rightSlotIcon;
	public static int leftSlotText;
	public static int rightSlotText;
	public static int actionSlot;
	public static int textX;
	public static short keyCode;
	public static int textY;
	public static int messagePage;
	public static int messageLine;
	public static short[] sceneSprites;
	public static boolean needsRedraw;
	public static Sprite doorSprite;
	public static int doorState;
	public static int doorId;
	public static int doorFrame;
	public static int loadTicks = -1;
	public static int[] questFlags;
	public static byte[] saveData;
	public static Sprite dialOuterSprite;
	public static Sprite dialMiddleSprite;
	public static Sprite dialInnerSprite;
	public static Sprite dialBaseSprite;
	public static byte[] dialLocks = {1, 1, 0, 0};
	public static int[] SW;
	public static int currentSelectedSlot;
	public static int dialState;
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
	public static int boardFrame;
	public static int tileStyle;
	public static int puzzleTimer;
	public static int cursorX;
	public static int cursorY;
	public static Sprite switchSprite;
	public static int[] switchStates;

	/**
	 * Scene handler driven by an event code: 0 arms loading, 2 advances the dial state machine, 3
	 * paints, 1 tears down and writes the lock bytes back, 5 and 4 disable and re-enable the
	 * soft-key slots.
	 */
	private static void processDialScene(int paramInt) {
	  if (paramInt == 2) {
	    switch (dialState) {
	    case 0: 
	      pushState(7, 0, 1);
	      writeRecordHeader(579, 16, 2, 0, 0);
	      dialState = 1;
	      return;
	    case 1: 
	      writeRecordHeader(580, 0, 1, 0, 0);
	      dialState = 2;
	      return;
	    case 2: 
	      writeRecordHeader(581, 16, 2, 0, 0);
	      dialState = 3;
	      return;
	    case 3: 
	      if (((questFlags[7] & 0x2) == 0) && ((questFlags[2] & 0x3) != 0)) {
	        dialState = 4;
	        return;
	      }
	      writeRecordHeader(582, 1, -1, 0, 0);
	      dialState = 10;
	      return;
	    case 4: 
	      pushState(7, 1, 1);
	      writeRecordHeader(583, 16, 2, 0, 0);
	      dialState = 5;
	      return;
	    case 5: 
	      writeRecordHeader(584, 0, 1, 0, 0);
	      dialState = 3;
	      return;
	    case 6: 
	      writeRecordHeader(585, 0, 1, 0, 0);
	      pushState(5, 0, 0);
	      pushState(6, 0, 1);
	      dialState = 9;
	      return;
	    case 7: 
	      writeRecordHeader(586, 0, 1, 0, 0);
	      pushState(5, 0, 1);
	      pushState(6, 0, 0);
	      dialState = 9;
	      return;
	    case 8: 
	      writeRecordHeader(587, 16, 2, 0, 0);
	      pushState(5, 0, 0);
	      pushState(6, 0, 0);
	      dialState = 9;
	      return;
	    case 9: 
	      popState();
	      return;
	    case 10: 
	      if ((!checkQueuedKeys(65536)) && (!isAnimationDone(20))) {
	        // The combinations are checked before this frame's keys are applied, so a value set by
	        // a key press is matched on the next update.
	        if ((SW[1] == 6) && (SW[2] == 8)) {
	          SoundPlayer.stopAll();
	          SoundPlayer.play(85);
	          dialState = 6;
	          return;
	        }
	        if ((SW[1] == 2) && (SW[2] == 0)) {
	          SoundPlayer.stopAll();
	          SoundPlayer.play(85);
	          dialState = 7;
	          return;
	        }
	        if (checkQueuedKeys(2064)) {
	          SW[currentSelectedSlot] -= 1;
	        } else if (checkQueuedKeys(8256)) {
	          SW[currentSelectedSlot] += 1;
	        } else if (checkQueuedKeys(262176)) {
	          currentSelectedSlot = (currentSelectedSlot == 1 ? 2 : 1);
	        }
	        // Wraps the slot into 0..2 and then maps 0 to 1, so only SW[1] and SW[2] can be turned
	        // by keys. For example, slot 2 gives (2 + 3) % 3 = 2.
	        currentSelectedSlot += 3;
	        currentSelectedSlot %= 3;
	        if (currentSelectedSlot == 0) {
	          currentSelectedSlot = 1;
	        }
	        // keep every dial value within 0..11
	        for (int j = 0; j < 3; j++)
	        {
	          // Java's % keeps the sign, so the +12 turns -1 into 11. This holds for any value
	          // down to -12, and one key step per update never goes further.
	          SW[j] += 12;
	          SW[j] %= 12;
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
	        selectedItem = activeItem;
	        SW = new int[3];
	        SW[0] = 0;SW[1] = 0;SW[2] = 2;
	        dialOuterSprite = createActor(62, -1, true, false);
	        dialMiddleSprite = createActor(63, -1, true, false);
	        dialInnerSprite = createActor(64, -1, true, false);
	        dialBaseSprite = createActor(65, -1, true, false);
	        // Resumes at the same point case 3 would choose: state 0 if questFlags[7] bit 0 is
	        // clear, 4 if the case 3 condition holds, otherwise 10.
	        dialState = (questFlags[7] & 0x1) == 0 ? 0 : ((questFlags[7] & 0x2) == 0) && ((questFlags[2] & 0x3) != 0) ? 4 : 10;
	        setSpritesVisible(2, sceneSprites.length, false);
	        actionSlot = -1;
	        setSpriteLooping(sceneSprites[0], false);
	        SoundPlayer.play(83);
	      }
	      loadTicks += 1;
	      return;
	    default: 
	      break;
	    }
	    return;
	  }
	  if (paramInt == 3) {
	    setClipArea(bufferGraphics, 1);
	    bufferGraphics.drawImage(backgroundImage, 0, 24, 20);
	    if (dialState == 11) {
	      clearStatusArea();
	      return;
	    }
	    dialOuterSprite.visible = (currentSelectedSlot == 0 ? 1 : 0);
	    dialMiddleSprite.visible = (currentSelectedSlot == 1 ? 1 : 0);
	    dialInnerSprite.visible = (currentSelectedSlot == 2 ? 1 : 0);
	    if (dialState == 10) {
	      // While the dials are active, the clip is widened to the full 128x160 area.
	      bufferGraphics.setClip(0, 0, 128, 160);
	    }
	    dialBaseSprite.draw(graphics, 0, 64, 73, 0, 0, 0);
	    paintEffect(SW[0]);
	    dialMiddleSprite.draw(graphics, SW[1], 64, 73, 0, 0, 0);
	    dialInnerSprite.draw(graphics, SW[2], 64, 73, 0, 0, 0);
	    if (dialState != 10) {
	      FillMenuText();
	    }
	    if (needsRedraw)
	    {
	      FillMenuText();
	      if (hudEnabled)
	      {
	        drawStatusBar();
	        showBorder(13, 0, 0);
	        loadZone();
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
	      SoundPlayer.stopAll();
	      saveData[1] = dialLocks[0];
	      saveData[2] = dialLocks[1];
	      saveData[3] = dialLocks[2];
	      saveData[4] = dialLocks[3];
	      releaseSceneResources();
	      dialOuterSprite = null;
	      dialMiddleSprite = null;
	      dialInnerSprite = null;
	      dialBaseSprite = null;
	      SW = null;
	      setSpriteLooping(sceneSprites[0], true);
	      return;
	    }
	    if (paramInt == 5) {
	      needsRedraw = true;
	      disableLeftSlot();disableRightSlot();
	      setSelection(3, 0);
	      clearKeys();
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
				eventFlags[5] = false;
				doorState = 2;
				SoundPlayer.play(85);
				return;
			case 2: 
				if (checkQueuedKeys(327712)) {
					switch (doorId)
					{
					case 3: 
						pushState(2, 0, 1);
						writeRecordHeader(560, 16, 2, 0, 0);
						break;
					case 4: 
						pushState(2, 1, 1);
						writeRecordHeader(561, 0, 1, 0, 0);
						break;
					case 5: 
						// Door 5 only shows a message and pushes no state. Case 4 still pops, as
						// with the other doors.
						writeRecordHeader(1066, 0, 1, 0, 0);
					}
					doorState = 4;
					return;
				}
				break;
			case 3: 
				setSpriteLooping(sceneSprites[0], false);
				doorState = 1;
				return;
			case 4: 
				popState();
				// Replays the stored key after the pop.
				handleKeyPress(keyCode);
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
				FillMenuText();
				if (hudEnabled)
				{
					drawStatusBar();
					showBorder(13, 0, 0);
					loadZone();
				}
				needsRedraw = false;
			}
			setClipArea(bufferGraphics, 1);
			bufferGraphics.drawImage(backgroundImage, 0, 24, 20);
			doorSprite.draw(graphics, doorFrame, 27, 51, 0, 0, 0);
			switch (doorState)
			{
			case 2: 
			case 4: 
				doorSprite.draw(graphics, doorId, 27, 51, 0, 0, 0);
				// The prompt is shown only in the second half of each second, and this path
				// returns before the HUD redraw below.
				if ((doorState == 2) && (timeMillis % 1000L > 500L))
				{
					setClipArea(graphics, 0);
					setActorFrame(textSprites[0], 0);
					textSprites[0].drawText(graphics, getBlock(3332), 64, 12, 3);
					return;
				}
				redrawFlags[13] |= 0x1;
				setClipArea(graphics, 0);
				FillMenuText();
				if (hudEnabled)
				{
					showBorder(13, 0, 0);
					loadZone();
				}
				setClipArea(graphics, 2);
				break;
			default: 
				break;
			}
			return; }
		if (paramInt == 0)
		{
			blockLoaded[2] = true;
			doorSprite = createActor(68, -1, true, false);
			// Door 3 checks questFlags[2] bit 0 and door 4 checks bit 1. When the bit is set, the
			// intro message is skipped and the door goes straight to waiting for a key.
			if (((doorId == 3) && ((questFlags[2] & 0x1) != 0)) || ((doorId == 4) && ((questFlags[2] & 0x2) != 0))) {
				doorState = 2;
			} else {
				doorState = 3;
				writeRecordHeader(3356, 1, -1, 0, 0);
			}
			messagePage = 0;
			messageLine = 0;
			setSpritesVisible(2, sceneSprites.length, false);
			actionSlot = -1;
			setSpriteLooping(sceneSprites[0], false);
		} else if (paramInt == 1) {
			blockLoaded[2] = false;
			doorSprite = null;
			setSpriteLooping(sceneSprites[0], true);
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
				board[r][c] = puzzleLayouts[gameVars[16]][r][c];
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
		puzzleSprite.draw(graphics, revealed ? 14 : 15 + tileStyle + val * 3, x, y, 0, 0, 0);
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
					puzzleSprite.draw(graphics, mark, x, y, 0, 0, 0);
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
		playAnimation(puzzleSprite, 0, x, y, z ? 1 + val : 0, 1, 1, false, false, -1, -1, flags, 0);
		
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
			playAnimation(puzzleSprite, 0, x, y, mark, 0, 1, false, false, -1, -1, flags, 0);
		}
	}
	private static boolean isSolved() {
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 6; c++) {
				if (puzzleLayouts[gameVars[16]][r][c] != board[r][c]) {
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
				writeRecordHeader(607, 16, 1, 0, 0);
				puzzleStep = 1;return;
			case 1: 
				writeRecordHeader(608, 0, 2, 0, 0);
				puzzleStep = 13;return;
			case 2: 
				puzzleStep = 3;
				return;
			case 3: 
				if (checkQueuedKeys(2064)) {
					// Adding size - 1 before % keeps the wrap non-negative, so 0 moves to 3.
					cursorX = ((cursorX + 4 - 1) % 4);
				} else if (checkQueuedKeys(8256)) {
					cursorX = ((cursorX + 1) % 4);
				} else if (checkQueuedKeys(1028)) {
					cursorY = ((cursorY + 6 - 1) % 6);
				} else if (checkQueuedKeys(4352)) {
					cursorY = ((cursorY + 1) % 6);
				} else if (checkQueuedKeys(262176) && (cursorX - 1 >= 0 && board[cursorX - 1][cursorY] == 12 ? moveBlank(1, 0)
						: cursorX + 1 < 4 && board[cursorX + 1][cursorY] == 12 ? moveBlank(-1, 0)
						: cursorY - 1 >= 0 && board[cursorX][cursorY - 1] == 12 ? moveBlank(0, 1)
						: cursorY + 1 < 6 && board[cursorX][cursorY + 1] == 12 && moveBlank(0, -1)))
				{
					SoundPlayer.play(91);
				}
				if (checkQueuedKeys(65536)) {
					break;
				}
				// Holding the key shows the target layout, which paint draws for step 4. Releasing
				// it returns to step 3.
				if (isKeyHeld(131072)) {
					puzzleStep = 4;
					setSelection(0, 1);
					return;
				}
				// eventFlags[5] completes the puzzle even when the board is unsolved.
				if (!isSolved() && !eventFlags[5]) {
					return;
				}
				eventFlags[5] = false;
				for (int i = 0; i < 4; i++) {
					for (int j = 0; j < 6; j++) {
						// Painting step 3 sets currentLayout to board, so this loop also
						// overwrites board with the solution.
						currentLayout[i][j] = puzzleLayouts[gameVars[16]][i][j];
						drawTile(i, j, true);
					}
				}
				revealIndex = -1;
				puzzleStep = 12;
				return;
			case 4: 
				if (!isKeyHeld(131072)) {
					puzzleStep = 3;
					setSelection(23, 1);
					return;
				}
				return;
			case 5: 
				if (isAnimationDone(22)) {
					SoundPlayer.play(85);
					writeRecordHeader(7428, 16, 2, 0, 0);
					puzzleStep = 6;
					return;
				}
				return;
			case 6: 
				popState();
				handleKeyPress(keyCode);
				return;
			case 7: 
				writeRecordHeader(613, 16, 1, 0, 0);
				puzzleStep = 8;return;
			case 8: 
				writeRecordHeader(614, 0, 2, 0, 0);
				puzzleStep = 9;return;
			case 9: 
				writeRecordHeader(615, 16, 1, 0, 0);
				puzzleStep = 10;return;
			case 10: 
				break;
			case 11: 
				SoundPlayer.stopAll();
				SoundPlayer.play(90);
				playAnimation(puzzleSprite, 0, 0, 24, 14, 0, 1, false, false, -1, -1, 278, 0);
				puzzleStep = 5;
				return;
			case 12: 
				setSelection(0, 0);
				// One more cell is revealed each time animation 22 finishes. Once the list is
				// exhausted, the scene moves to step 11.
				if (isAnimationDone(22)) {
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
				if (writeRecordHeader(622, 1, -1, 0, 0)) {
					puzzleStep = 15;
					puzzleTimer = 0;
					return;
				}
				puzzleStep = 3;
				return;
			case 14: 
				puzzleTimer += frameDelta;
				if (puzzleTimer > 2000) {
					writeRecordHeader(609, 16, 1, 0, 0);
					puzzleStep = 2;
					return;
				}
				return;
			case 15: 
				puzzleTimer += frameDelta;
				// Alternates the text frame between 0 and 20 every half second, and textFrame
				// mirrors the resulting visibility.
				setActorFrame(textSprites[0], timeMillis % 1000L > 500L ? 0 : 20);
				textFrame = (byte) textSprites[0].visible;
				if (puzzleTimer > 2000) {
					setActorFrame(textSprites[0], 0);
					textFrame = (byte) textSprites[0].visible;
					puzzleTimer = 0;
					puzzleStep = 14;
					return;
				}
				return;
			case 16: 
				// Loads on the third update tick, as the dial scene does. A nonzero questFlags[13]
				// starts at step 0; otherwise the intro starts at step 7.
				if (loadTicks > 0) {
					setSpriteAt(uiSprites[2], 0, 0, 2, 0);
					setSpritesVisible(2, sceneSprites.length, false);
					actionSlot = -1;
					setSpriteLooping(sceneSprites[0], false);
					puzzleSprite = createActor(70, -1, true, false);
					puzzleStep = (questFlags[13] != 0 ? 0 : 7);
					revealIndex = -1;
					shuffleBoard(100);
					cursorX = 0;
					cursorY = 0;
					SoundPlayer.stopAll();
					SoundPlayer.play(82);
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
				FillMenuText();
				if (hudEnabled) {
					drawStatusBar();
					showBorder(13, 0, 0);
					loadZone();
				}
				needsRedraw = false;
			}
			setClipArea(bufferGraphics, 1);
			if (puzzleStep == 16) {
				bufferGraphics.drawImage(backgroundImage, 0, 24, 20);
				clearStatusArea();
				return;
			}
			boolean fl = (puzzleStep == 12) || (puzzleStep == 11) || (puzzleStep == 5) || (puzzleStep == 6);
			int id = 0;
			// Steps 4, 14 and 2 draw the target layout with board frame 2. Every other step draws
			// the live board.
			if ((puzzleStep != 4) && (puzzleStep != 14) && (puzzleStep != 2)) {
				currentLayout = board;
				boardFrame = 1;
				id = fl ? 1 : 0;
			} else {
				currentLayout = puzzleLayouts[gameVars[16]];
				boardFrame = 2;
				id = 2;
			}
			tileStyle = id;
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 24, 128, 100);
			puzzleSprite.draw(graphics, boardFrame, 0, 24, 0, 0, 0);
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
				puzzleSprite.draw(graphics, 6, 0, 24, 0, 0, 0);
			}
			if (puzzleStep == 3) {
				int cx = columnX(cursorX) + 5;
				int cy = rowY(cursorY) + 5;
				uiSprites[2].drawFrame(graphics, 0, 0, cx, cy, 0, 0, 0);
				return;
			}
		} else if (event == 0) {
			puzzleStep = 16;
			loadTicks = -1;
		} else if (event == 1) {
			setSpriteLooping(sceneSprites[0], true);
			board = ((int[][])null);
			puzzleSprite = null;
			currentLayout = ((int[][])null);
			SoundPlayer.stopAll();
		} else if (event == 5) {
			needsRedraw = true;
			disableLeftSlot();disableRightSlot();
			setSelection(23, 1);
			clearKeys();
		} else if (event == 4) {
			enableLeftSlot();enableRightSlot();
		}
	}
		
	private static boolean allSwitchesOn() {
		// All seven switches must be nonzero.
		for (int i = 0; i < 7; i++) {
			if (switchStates[i] == 0) {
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
		if (switchStates[c] == 0)
		{
			switchStates[c] = 1;
			// Frame 0 plays when turning on and frame 1 when turning off.
			playAnimation(switchSprite, 0, switchX(c), 74, 0, 0, 1, false, false, -1, -1, 278, 0);
		}
		else
		{
			switchStates[c] = 0;
			playAnimation(switchSprite, 0, switchX(c), 74, 1, 0, 1, false, false, -1, -1, 278, 0);
		}
	}
}
