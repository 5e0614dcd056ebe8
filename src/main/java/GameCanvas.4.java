import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

  public static byte[][][] pageScripts;

  public static short[] pageIds;

  public static short[] pageCounters;

  public static int[][] frameOffsets;

  public static int[][] frameCounts;

  public static byte[][] frameDurations;

  public static byte[][] imageData;

  public static boolean pendingSave = false;

  public static int lastChoice = -1;

  public static int pendingY = -1;

  public static boolean sequenceDirty;

  public static int[][] frameIndices2;

  public static Thread gameThread;
  public static Graphics screenGraphics;
  public static Graphics bufferGraphics = null;
  public static boolean isRunning = true;
  public static long lastFrameTime = -1L;
  public static int frameStep = 0;

  public static int cursorPos = 0;
  public static int frameCounter = 0;
  public static int frameCounter2;
  public static int currentMode;
  public static boolean fastForward = false;


  public static int viewX;
  public static int selectedSlot;
  public static int selectionIndex;
  public static int animationStepA;
  public static boolean dirty;
  public static short inputFlags;

  public static byte[]  leftSoftKeyImage;
  public static int[] menuIndexes;
  public static int[] slotTable;
  public static int[] sizeTable;
  public static int chosenIndex;
  public static int cameraX;
  public static int cameraY;
  public static int columnCount;
  public static int itemCount;
  public static int rowCount;
  public static int blinkTimer;

  private static void runPageScripts() {

    if(pageIds==null) return;

    if (lastChoice != -1) handleKeyAction(lastChoice, pendingY);

    if (pendingSave) return;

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
            drawer = Sequence.getSequence(frameIndices2[i][elementId]);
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


          // Resume a command list that was interrupted by a pending save
          if ((frameCounts[i][elementId] & 0xFFFF) != 0) {
            // Low 16 bits hold the next command index and high 16 bits hold the read position. A
            // stored index of 0 means there is nothing to resume. The slot is cleared so the
            // resume happens once.
            commandIndex = frameCounts[i][elementId] & 0xFFFF;
            pos = (frameCounts[i][elementId] & 0xFFFF0000) >> 16;

            frameCounts[i][elementId] = 0;
          }

          for (int ci = commandIndex; ci < num; ci++) {
            short cmd = (short) ((elementScript[pos] & 0xFF) + ((elementScript[pos + 1] & 0xFF) << 8));
            pos += 2;

            if (cmd < 100) {
              // While sequenceDirty is set, commands only step over their operands. The widths
              // here must match the executing branch below, or pos falls out of step with the
              // script.
              if (sequenceDirty) {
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
                      if (x == -1) x = (drawer != null ? (int) drawer.getValue(2) : cameraX);
                      if (y == -1) y = (drawer != null ? (int) drawer.getValue(3) : cameraY);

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

                      if (type == 1) setCameraPos(param0, param1);
                      else {
                        drawer.setValue(2,param0);
                        drawer.setValue(3,param1);
                      }
                      break;

                  case 12:
                      x = (short) ((elementScript[pos] & 0xFF) + ((elementScript[pos + 1] & 0xFF) << 8));
                      pos += 2;
                      y = (short) ((elementScript[pos] & 0xFF) + ((elementScript[pos + 1] & 0xFF) << 8));
                      pos += 2;

                      if (x == -1) x = (drawer != null ? (int) drawer.getValue(2) : cameraX);
                      if (y == -1) y = (drawer != null ? (int) drawer.getValue(3) : cameraY);

                      if (tick <= endTick) {
                        param0 = x;
                        param1 = y;
                        cp = endTick;
                      }
                      if (frameDurations[i][elementId] == 1) continue;

                      if (type == 1) setCameraPos(param0, param1);
                      else {
                        drawer.setValue(2,param0);
                        drawer.setValue(3,param1);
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
                      if ((s = Sequence.getSequence(frameIndices2[i][targetId])) != null) {
                        int targetDefaultX = s.getValue(2);
                        int targetDefaultY = s.getValue(3);

                        param0 = targetDefaultX + smarker_x;
                        param1 = targetDefaultY + smarker_y;

                        if (s.hasSprite()) {
                          // The half of sizeTable[2] and [3] is read just after drawing the
                          // target's current frame.
                          drawSequenceFrame(s.sprite, s.getValue(5), 0);
                          param0 += (sizeTable[2] >> 1);
                          param1 += (sizeTable[3] >> 1);
                        } else if (s.isLinked()) {
                          param0 += (s.getSize(3) >> 1);
                          param1 += (s.getSize(4) >> 1);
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


                    if (x == -1) x = (drawer != null ? (int) drawer.getValue(2) : cameraX);
                    if (y == -1) y = (drawer != null ? (int) drawer.getValue(3) : cameraY);

                    if (tick <= endTick) {
                      param0 = x;
                      param1 = y;
                      cp = endTick;
                    }
                    if (frameDurations[i][elementId] == 1) continue;

                    if (type == 1) setCameraPos(param0, param1);
                    else {
                      drawer.setValue(2, param0);
                      drawer.setValue(3, param1);
                    }
                    break;

                  case 22:

                      // Frame changes take effect only once tick reaches endTick. The one-byte
                      // operand is skipped either way.
                      if (endTick <= tick) {
                        byte frameIndex = (byte) elementScript[pos];

                        //TODO: What about type 1 or 0?
                        if (drawer != null) {
                            drawer.setValue(5,frameIndex);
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


                    if (x == -1) x = (drawer != null ? (int) drawer.getValue(2) : cameraX);
                    if (y == -1) y = (drawer != null ? (int) drawer.getValue(3) : cameraY);

                    if (tick <= endTick) {
                      param0 = x;
                      param1 = y;
                      cp = endTick;
                    }
                    if (frameDurations[i][elementId] == 1) continue;

                    if (type == 1) setCameraPos(param0, param1);
                    else {
                      drawer.setValue(2, param0);
                      drawer.setValue(3, param1);
                    }
                    break;

                  case 32:

                      if (endTick <= tick) {
                        byte frameIndex = (byte) elementScript[pos];

                        //TODO: What about type 1 or 0?
                        if (drawer != null) {
                          drawer.setValue(5,frameIndex);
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



                    if (x == -1) x = (drawer != null ? (int) drawer.getValue(2) : cameraX);
                    if (y == -1) y = (drawer != null ? (int) drawer.getValue(3) : cameraY);

                    if (tick <= endTick) {
                      param0 = x;
                      param1 = y;
                      cp = endTick;
                    }
                    if (frameDurations[i][elementId] == 1) continue;

                    if (type == 1) setCameraPos(param0, param1);
                    else {
                      drawer.setValue(2, param0);
                      drawer.setValue(3, param1);
                    }
                    break;

                  case 42:

                      if (endTick <= tick) {
                        byte frameIndex = (byte) elementScript[pos];

                        //TODO: What about type 1 or 0?
                        if (drawer != null) {
                          drawer.setValue(5,frameIndex);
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
              if (!fastForward && cmd == 148) {
                if(imageData[selectedSlot][i] == 1 || (inputFlags & 2) != 2) {
                  sequenceDirty = true;
                }
              }
              // This runs before the skip test, so the closing 149 itself goes through
              // executeOpcode.
              if (!fastForward && cmd == 149 && sequenceDirty) {
                sequenceDirty = false;
              }

              if(sequenceDirty) {
                int value = getTableValue(cmd);
                pos+=value;
              }else {
                pos+=executeOpcode(cmd, elementScript,pos,(short) tick,(short) endTick);
                // A save requested by the opcode suspends the list mid-way, but only if commands
                // remain. The counter is decremented so the same tick is replayed on resume.
                if (pendingSave && ci + 1 != num && !fastForward) {
                  // Remember read position (high 16 bits) and next command index (low 16 bits)
                  frameCounts[i][elementId] = ((short) pos << 16) | ((ci + 1) & 0xFFFF);
                  pageCounters[i]--;
                  return;
                }
              }
            }
          }
          // Before endTick the offset stays put, so the same command block runs again each tick.
          // At or after endTick the element moves on to its next block.
          if (endTick == tick || endTick < tick) frameOffsets[i][elementId] = pos;
          if (frameOffsets[i][elementId] < stopPos || pendingSave) completed = false;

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
            setCameraPos(cameraX, cameraY);


          } else {
            if(drawer !=null) {
              int baseMoveX = (param0 - (int) drawer.getValue(2)) / (cp - tick + 1);
              int baseMoveY = (param1 - (int) drawer.getValue(3)) / (cp - tick + 1);
              drawer.setValue(2, drawer.getValue(2) + baseMoveX);
              drawer.setValue(3, drawer.getValue(3) + baseMoveY);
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

  private static void requestSeek(int choice, int y){

    // The choice is recorded even if no save can start.
    if (canStartSeek()) pendingSave = true;
    lastChoice = choice;
    pendingY = y;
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

  private static boolean canStartSeek() {
    if (pendingSave) return false;
    return hasActivePages();
  }

  private static void resetSeek() {
    lastChoice = -1;
    pendingY = -1;

    // lastChoice was just set to -1, so pendingSave is always cleared here.
    if(lastChoice==-1)pendingSave = false;
    dirty = false;
  }

  private static void reactivatePages() {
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
      if ((frameCounts[map][sid] & 0xFFFF) != 0) {
        commandIndex = (frameCounts[map][sid] & 0xFFFF);
        pos = (frameCounts[map][sid] & 0xFFFF0000) >> 16;

        frameCounts[map][sid] = 0;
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

          bytecodes[bytecodeIndex++] = encodeCommand(subtype, stick, etick);
        }
      }
    }


    return bytecodes;
  }

  private static int getTableValue(int cmd){
    // cmd must be at least 100, because opcodeSizes is indexed from 100.
    return opcodeSizes[cmd - 100];
  }

  private static void handleKeyAction(int action, int timer) {
    int nextState = -1;
    switch (action) {
      case 0:
        if(isIdle()) resetSeek();
        break;
      case 1:
        nextState = 17;
        // Selection goes to 0 when action slot 17 exists, otherwise to 16.
        if(findActionSlot(17) >=0) setSelection(selectionIndex,0);
        else setSelection(selectionIndex,16);
        break;
      case 2:
        nextState = 13;
        break;
      case 3:
        nextState = 10;
        break;
      case 4:
        // Action 4 is a timer. The first call arms it at 0, and later calls add frameStep until
        // the timer value is reached, which resets the seek and disarms it.
        if (blinkTimer == -1) {
          blinkTimer = 0;
          break;
        }
        blinkTimer+=frameStep;
        if(blinkTimer >= timer){
          blinkTimer = -1;
          resetSeek();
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


    // In fast-forward the state is applied at once. The seek is reset only if canDispatch accepts
    // the state. Actions with no state reset it only in fast-forward.
    if (nextState != -1) {
      if (fastForward) {
        applyState(nextState);
      }
      flag = canDispatch(nextState);
      if (!flag) {
        return;
      }
    } else {
      if (!fastForward) return;
    }
    resetSeek();
  }
}
