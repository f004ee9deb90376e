import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static final int FRAME_W = 240;
    private static final int FRAME_H = 320;

    private static int[] workInts;
    private static int workIndex;
    private static int workCount;
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static int readLength;
    private static byte[] imageData = new byte[10369];
    private static Font boldFont = Font.getFont(64, 1, 0);
    private static int savedIndex;
    private static int pendingIndex = -1;
    private static int pendingType;
    private static int pendingValue;
    private static int stepCount;
    private static int tickCount;
    private static int waitTicks;
    private static byte[] packedBytes;
    private static boolean dirtyFlag;
    private static boolean redrawPending;
    private static int frameIndex;
    private static String[] labels = new String[217];
    private static Graphics graphics;
    private static DataOutputStream outStream;
    private static DataInputStream inStream;
    private static boolean enabledFlag;
    private static boolean activeFlag;
    private static int modeValue;
    private static boolean readyFlag;
    private static String messageText;
    private static int[] resultValues = new int[5];
    private static String[] textLines;
    private static int lineCount;
    private static short[] shortTable = new short[1218];
    private static int scrollX;
    private static int scrollY;
    private static int scrollMaxX;
    private static int scrollMaxY;
    private static boolean inputLocked;
    private static boolean inputRepeat;
    private static Random random;
    private static byte[] saveData;
    private static boolean loadedFlag;
    private static int[] scaleFactors;
    private static int[] order_buffer;
    private static long lastTime;
    private static int[] unitTable;
    private static int[] mapOffsets;
    private static byte[] levelData;
    private static byte[] checksumData;
    private static int[] cardTable;
    private static byte[] mapData;
    private static int[] frameTable;
    private static int cursorX;
    private static int cursorY;
    private static byte[] aiOrder;
    private static int blockLength;
    private static int ammoCount;
    private static int bombCount;
    private static int[] hitRect;
    private static int buildedChatSelectedRaceNumber;
    private static boolean bossActive;
    private static boolean notAutoScrollChat;
    private static boolean exitRequested;
    private static int currentIndex;
    private static int codeBits;
    private static int codeCount;
    private static int matchCellAttr;
    private static int tmpActStat;
    private static int buttonColorBase;
    private static int highlightedButton;
    private static int[] palette;
    private static boolean selectedChat;
    private static boolean notBenPictSelectedChat;
    private static int[] tmp_buffer;
    private static byte[] imageBuffer;
    private static boolean benPictSelectedChat;
    private static int difficulty2;
    private static boolean hasMoved;
    private static int gameMode;
    private static int counterK;
    private static int currentPage;
    private static int currentStage;
    private static int animationSpeed;
    private static int[] positionTable;

    private static void buildNgwButton(int i, int l, int i1, boolean flag)
    {
      int j1 = 0;
      if (i1 == 0) j1 = 1;
      int k1 = j1;
      if (flag)
      {
        int result = 114;
        if (!notBenPictSelectedChat) result += 3;
        if (k1 == 0) result++;
        drawFrame(result, i, l, 17, 0);
      }
      else
      {
        int i1a = 0;
        if (!notBenPictSelectedChat) i1a += 6;
        if (k1 == 0) i1a += 3;
        boolean gray = false;
        if (buildedChatSelectedRaceNumber == 6) gray = true;
        int gray2 = gray ? 1 : 0;
        if (gray)
          graphics.setColor(14602428);
        else
        {
          int l1 = i1 == highlightedButton ? matchCellAttr : (tmpActStat << 14);
          l1 += buttonColorBase << 14;
          blendColor(palette, l1);
          graphics.setColor(getPaletteColor(palette[0],
            palette[1], palette[2]));
        }

        drawRleSprite(imageBuffer, i1a, i, l, 17, false);

        graphics.setColor(gray2 != 0 ? 9469290 : getPaletteColor(palette[0], palette[1], palette[2] - 40));
        drawRleSprite(imageBuffer, i1a + 1, i, l, 17, false);

        graphics.setColor(gray2 != 0 ? 16775138 : getPaletteColor(palette[0], palette[1], palette[2] + 40));
        drawRleSprite(imageBuffer, i1a + 2, i, l, 17, false);
      }

    }

    private static int getCellWidth(boolean flag)
    {
      if (notBenPictSelectedChat) return flag ? 13 : 9;
      return flag ? 28 : 13;
    }

    private static int getCellHeight(boolean flag) {
      if (notBenPictSelectedChat) return 12;
      return flag ? 31 : 15;
    }

    private static void handleKeyEvent(int i, int j, int k, int dy)
    {
      if (!selectedChat)
      {
        return;
      }
      int l = currentIndex;
      boolean flag = benPictSelectedChat;

      if (notAutoScrollChat)
      {
        // While this mode is on, only key 24 with action 3 has an effect.
        if ((i == 24) && (j == 3))
        {
          exitRequested = true;
        }

        return;
      }

      if (j == 3)
      {
        if (buildedChatSelectedRaceNumber == 4) {
          if (bossActive)
            setSelectedSlot(currentIndex);
        }
        else if (buildedChatSelectedRaceNumber == 6) {
          if ((bossActive) && (findOrderIndex(30) <= 0) && (findOrderIndex(31) <= 0))
          {
            // The >> 14 drops the 14 fractional bits of the stored fixed-point value.
            int k1 = tmp_buffer[31] >> 14;
            int l1 = -1;
            int i2 = Integer.MAX_VALUE;
            // pick the slot whose hit rectangle contains the pointer column
            for (int j2 = 0; j2 < 5; j2++) {
              int[] rect = hitRect;
              int j1 = j2;

              rect[2] = tmp_buffer[6];
              rect[3] = tmp_buffer[7];
              rect[0] = (FRAME_W / 2 - rect[2] / 2);
              rect[1] = (FRAME_H / 2 - tmp_buffer[4] / 2 + tmp_buffer[9]);

              if (buildedChatSelectedRaceNumber == 6) {
                int c1 = getCellWidth(j1 == 0);
                int h1 = getCellHeight(j1 == 0);
                int pad = 0;
                if ((notBenPictSelectedChat) || (j1 > 0))
                {
                  // Pad is half the smaller side, except the first cell outside picture mode. For
                  // example, 13 by 15 gets pad 6 and a 25 by 27 rectangle.
                  pad = min(c1, h1) >> 1;
                }

                rect[2] = (c1 + (pad << 1));
                rect[3] = (h1 + (pad << 1));
                rect[0] += tmp_buffer[16 + j1 * 2] - pad - (c1 >> 1);
                rect[1] += tmp_buffer[16 + j1 * 2 + 1] - pad;
              }
              else if (buildedChatSelectedRaceNumber == 4) {
                int id = j1 + 103;

                int w1 = getFrameWidth(id);
                int h1 = getFrameHeight(id);
                int hw = getCellSize(id);

                DBOffset(rect, hw, w1, h1);
              }

              int dist;
              // The strict < keeps the earlier slot on a tie. l1 stays -1 when no rectangle spans
              // column k1.
              if ((k1 >= hitRect[0]) && (k1 < hitRect[0] + hitRect[2]) &&
                ((dist = abs(k1 - hitRect[0] + (hitRect[2] >> 1))) < i2))
              {
                i2 = dist;
                l1 = j2;
              }
            }

            int j1 = l1;

            if ((getResult() <= 0) && (peekStack(0) <= 23))
            {
              if (j1 != -1)
              {
                int cellx = tmp_buffer[2] + tmp_buffer[8] + tmp_buffer[16 + j1 * 2];
                int celly = tmp_buffer[3] + tmp_buffer[9] + tmp_buffer[16 + j1 * 2 + 1];
                int cellw = getCellWidth(j1 == 0);
                int cellh = getCellHeight(j1 == 0);

                // A second item of type 32 is added only when the flag at 26 + j1 equals 1.
                int l2 = tmp_buffer[j1 + 26] == 1 ? j1 : -1;

                boolean flag3 = !bossActive;

                freeNodesByType(30);
                int slot;
                if ((slot = addOrderItem(30, 0, 550, true)) > 0)
                {
                  if (flag3)
                  {
                    // Records are 8 ints and slot numbers start at 1, so (slot - 1 << 3) is the
                    // record base. Subtraction binds tighter than the shift, so slot 3 gives base
                    // 16 and field 4 is index 20.
                    order_buffer[(slot - 1 << 3)] |= 2;
                  }
                  // packed position: x in the high half, y in the low half
                  order_buffer[(slot - 1 << 3) + 4] = (cellx << 16 & 0xFFFF0000 | celly & 0xFFFF);
                  order_buffer[(slot - 1 << 3) + 5] = l2;

                  setOrderKey(slot, 1610612737);
                }

                if ((l2 != -1) &&
                  ((slot = addOrderItem(32, 275, 0, true)) > 0))
                {
                  order_buffer[(slot - 1 << 3) + 4] = l2;
                }
              }
              else if (bossActive) {
                int k2 = tmp_buffer[31] >> 14;
                freeNodesByType(30);
                freeNodesByType(31);
                int slot;
                if ((slot = addOrderItem(31, 0, 350, true)) > 0)
                {
                  // Only the x half is filled, so the low 16 bits stay zero.
                  order_buffer[(slot - 1 << 3) + 4] = (k2 << 16 & 0xFFFF0000);
                  setOrderKey(slot, 1610612737);
                }
              }
            }
          }
        }
        else if (buildedChatSelectedRaceNumber == 5)
        {
          requestRedraw(true);
        }
        else if (currentIndex != -1)
        {
          notAutoScrollChat = true;
        }
      }
      else if ((j == 4) && (i == 23))
      {
        if (buildedChatSelectedRaceNumber == 4)
        {
          if (bossActive)
          {
            int k1 = currentIndex;
            if (k != 0)
            {
              // Left and right move only among slots 0 to 2 and stop at the ends.
              if (k1 <= 2) k1 = clampValue(k1 + k, 0, 2);
            }
            else if (dy < 0)
            {
              if (k1 == 3) k1 = 1;
              else if (k1 == 4) k1--;
            }
            else if (dy > 0)
            {
              // Down goes from 0 or 2 to 1, then to 3, then to 4, and up reverses it.
              if ((k1 == 0) || (k1 == 2)) k1 = 1;
              else if (k1 == 1) k1 = 3;
              else if (k1 == 3) k1++;
            }
            if (k1 != currentIndex) setSelectedSlot(k1);
          }
        }
        else if (buildedChatSelectedRaceNumber == 5)
        {
          adjustTarget(codeCount + k);
        }
        else if (buildedChatSelectedRaceNumber != 6)
        {
          if (k != 0)
          {
            currentIndex = positiveModulo(currentIndex + k, 5);
            setMessage(labels[(tmp_buffer[25] + currentIndex)]);
          }
        }
        // Becomes set once the index has changed, and stays set.
        benPictSelectedChat |= (currentIndex != l);
      }

      // flag holds the value from before this key, so the speed is set only on the first change.
      if ((benPictSelectedChat) && (!flag))
      {
        updateAnimationSpeed();
      }
    }

    private static void DBOffset(int[] rect, int hw, int w1, int h1)
    {
      rect[0] += (hw >> 16) - (w1 >> 2);
      // The high half of hw, shifted arithmetically, is the x offset, and the low half cast to
      // short is a signed y offset. The rectangle grows to 1.5 times the frame and shifts back by
      // a quarter, so w1 = 20 gives width 30 and moves x by -5.
      rect[1] += (short)hw - (h1 >> 2);
      rect[2] = (w1 + (w1 >> 1));
      rect[3] = (h1 + (h1 >> 1));
    }

    private static void requestRedraw(boolean flag)
    {
      if (flag) notAutoScrollChat = true;
    }

    private static void swapSpriteSlots(int i, int j)
    {
      int k = tmp_buffer[i + 16];
      tmp_buffer[i + 16] = tmp_buffer[j + 16];
      tmp_buffer[j + 16] = k;
    }

    private static int slotColor(int i)
    {
      if (i == 0) return 6526207;
      if (i == 1) return 7403870;
      if (i == 2) return 16742353;
      if (i == 3) return 12669174;
      if (i == 4) return 16243033;
      return 5487871;
    }

    private static void updateAnimationSpeed()
    {
      if (!benPictSelectedChat) return;
      if ((buildedChatSelectedRaceNumber == 6) || (buildedChatSelectedRaceNumber == 4))
        animationSpeed = 12;
      else
        animationSpeed = 6;
    }

    private static void setSelectedSlot(int i)
    {
      // Selection changes only while the top of the stack is 23.
      if (peekStack(0) != 23) {
        return;
      }
      // j is computed from the caller's i before a negative i is replaced by tmp_buffer[21].
      // Picking the current slot again toggles codeBits. A negative i keeps codeBits, so it
      // returns early when tmp_buffer[21] is already the current slot.
      int j = i == currentIndex ? 1 - codeBits : codeBits;

      if (i < 0) i = tmp_buffer[21];

      if ((j == codeBits) && (i == currentIndex)) return;

      // Two swaps with the stored slot move the sprite entries of both the old and the new slot.
      // Both must run, or one slot keeps a swapped entry.
      if ((j == 1) && (i != currentIndex))
      {
        swapSpriteSlots(currentIndex, tmp_buffer[21]);
        swapSpriteSlots(i, tmp_buffer[21]);
      }

      if (j != codeBits)
      {
        if (j == 1)
        {
          tmp_buffer[21] = currentIndex;

          // 49152 is 3 << 14, i.e. 3.0 in the 14-bit fixed point used here. Entry value 2 gives k
          // = 48, so pair 48/49 moves by +3/-3, as does pair 24/25.
          int k = 46 + (tmp_buffer[(16 + currentIndex)] - 1 << 1);
          tmp_buffer[k] += 49152;
          tmp_buffer[(k + 1)] -= 49152;
          tmp_buffer[24] += 49152;
          tmp_buffer[25] -= 49152;
        }
        else
        {
          notAutoScrollChat |= (currentIndex != tmp_buffer[21]) &&
            (tmp_buffer[(16 + currentIndex)] != currentIndex + 1);
        }
      }

      codeBits = j;
      currentIndex = i;

      resetPositions();
    }

    private static boolean setupSelectionGrid()
    {
      int i = 0;
      int j = 0;
      if (difficulty2 == 1)
      {
        i = findBestSlot(7);
        j = bombCount;
      }
      else if (difficulty2 == 2)
      {
        i = findBestSlot(8);
        j = ammoCount;
      }

      if ((i <= 0) || (j <= 0))
      {
        resetSelection();
        return false;
      }
      updateTarget(true);
      if (!refreshPlacements())
      {
        resetSelection();
        return false;
      }
      fillInts(tmp_buffer, 0);

      int k = tmp_buffer[17];

      for (int l = 0; l < j; l++)
      {
        // Centres j cards on x 120. With j = 3 and k = 40 they sit at 80, 120 and 160. Start rows
        // lie below the 320-pixel frame and are stored << 14.
        int i1 = FRAME_W / 2 - (j - 1) * k / 2 + l * k;
        int j1 = 320 + 93 * (l + 1) / 2; tmp_buffer[(l << 1)] = (i1 << 14);
        tmp_buffer[((l << 1) + 1)] = (j1 << 14);
      }
      // The count and the spacing of 33 set here are read by layoutSelectionGrid.
      tmp_buffer[17] = 33;
      tmp_buffer[16] = j;

      layoutSelectionGrid();
      scaleFactors[1] = 0;
      return true;
    }

    private static void layoutSelectionGrid() {
      int i = tmp_buffer[16];

      for (int l = 0; l < i; l++)
      {
        // Targets use the same centring on row 283. Three cards with spacing 33 go to x 87, 120
        // and 153.
        int i1 = FRAME_W / 2 - (i - 1) * tmp_buffer[17] / 2 + l * tmp_buffer[17]; tmp_buffer[(8 + (l << 1))] = (i1 << 14);
        int j1 = 283; tmp_buffer[(8 + (l << 1) + 1)] = (j1 << 14);
      }

      tmp_buffer[18] = 283;
    }

    private static void resetSelection() {
      difficulty2 = 0;
      // 16384 is 1.0 in 14-bit fixed point, while setup sets this factor to 0.
      scaleFactors[1] = 16384;

      popStackValue();
      updateTarget(true);
      int i = findEntrySlot(cursorX, cursorY);
      int j = 0;
      if (i > 0) j = cardTable[(i - 1) * 6];
      if ((j == 20) || (j == 26))
      {
        int k = findBestSlot(18);
        setPosition(cardTable[(k - 1) * 6 + 1], cardTable[(k - 1) * 6 + 2]);
      }
      refreshPlacements();
    }

    private static void applyOffsetToEntries(int i)
    {
      int j = 80;
      int k = i;
      int l = i >> 4;
      int i1 = 0;
      // Scans 50 records of 8 ints and matches the type held in the top byte. Field 1 keeps bits
      // 18 and up, while its low 18 bits drop by i >> 4 and stop at 0. For example, i = 160
      // subtracts 10.
      while (i1 < 400)
      {
        if (j == order_buffer[i1] >>> 24)
        {
          int j2 = max(0, (order_buffer[(i1 + 1)] & 0x3FFFF) - l);
          int k1 = order_buffer[(i1 + 1)] >> 18 & 0x3FFF;

          order_buffer[(i1 + 1)] = (j2 | k1 << 18);
        }
        i1 += 8;
      }
      updateAnimations(80);
    }

    private static void processPendingAction() {
      int i = findEntrySlot(cursorX, cursorY);
      int j = 0;
      if (i > 0) j = cardTable[(i - 1) * 6];
      int k = 0;
      if (i > 0) k = cardTable[((i - 1) * 6 + 5)] & 0xFF;
      if (difficulty2 == 1)
      {
        if (j == 7)
        {
          resetSelection();
        }
        else
        {
          int l = 0;
          if (k > 0)
          {
            // Rounds up by whole 16384 units, so 16384 gives 1, 16385 gives 2 and 0 or less gives
            // 0.
            l = max(0, (unitTable[((k - 1) * 47 + 13)] + 16384 - 1 >> 14));
          }
          if ((k > 0) && (l > 0) && (l < 5))
          {
            advancePage(k, 1);
            tmp_buffer[16] -= 1;
            int i1 = allocSlot(85, 1200, cardTable[((i - 1) * 6 + 1)],
              cardTable[((i - 1) * 6 + 2)]);
            setOrderKey(i1, 1342177281);
            // The grid is dismissed once the last card is used. Otherwise the remaining cards are
            // laid out again.
            if (tmp_buffer[16] == 0) resetSelection(); else layoutSelectionGrid();
            bombCount -= 1;
            setIntAt(238, 1 + getIntAt(238));
          }
        }
      }
      else if (difficulty2 == 2)
      {
        if (j == 8)
        {
          resetSelection();
        }
        else if ((k > 0) && (unitTable[((k - 1) * 47 + 1)] == 3) && ((unitTable[((k - 1) * 47 + 19)] & 0x2) == 0))
        {
          unitTable[((k - 1) * 47 + 19)] |= 2;
          tmp_buffer[16] -= 1;
          if (tmp_buffer[16] == 0) resetSelection(); else layoutSelectionGrid();
          ammoCount -= 1;
          setIntAt(242, 1 + getIntAt(242));
        }
      }
    }

    private static void loadResources()
    {
      if (hasMoved) return;

      if (saveData == null) saveData = readRecord("ssp");
      // A record shorter than 281 bytes is dropped, and the defaults are rebuilt below.
      if ((saveData != null) && (saveData.length < 281))
      {
        saveData = null;

        saveData = null;
      }
      if (saveData == null) resetSaveState();

      if (positionTable == null) positionTable = readIntArray(0, 5642, 104, null);

      hasMoved = true;
    }

    private static void initGridState(int i, int j, int k, int l)
    {
      gameMode = i;
      counterK = j;

      currentPage = clampValue(k, 1, 5);
      currentStage = clampValue(0, 1, 25);
    }

    private static void loadLevel(boolean flag, int i)
    {
      if (i > 0)
      {
        // Five stages per page, so stage 7 is on page 2.
        currentPage = (1 + (i - 1) / 5);
        currentStage = i;
      }
      else
      {
        // Without a stage, the first stage of the current page is used, so page 3 gives 11.
        i = (currentPage - 1) * 5 + 1;
        currentStage = 0;
      }
      i = clampValue(i, 1, 25);

      int j = 1 + (i - 1) / 5;
      int l = i;
      int i1 = 0;
      // skip the frame records of all earlier levels, each terminated by -1
      for (int j1 = 1; j1 < l; j1++)
      {
        for (i1 += 6; frameTable[i1] != -1; i1++);
        i1++;
      }

      blockLength = i1;

      resetPageTable();
      initSprites();

      mapOffsets = readIntArray(0, 62, 552, null);
      mapData = readFully(0, 775, 560, null);
      levelData = readFully(0, 614, 161, null);

      aiOrder = new byte[30];
      checksumData = new byte[161];

      loadLevelData(j);
      refreshPlacements();

      boolean flag1 = false;
      if ((i >= 2) && (flag)) flag1 = true;
      startStack(flag1 ? 10 : 19);
    }
}
