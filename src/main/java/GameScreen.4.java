import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
private static int[] dataTable;
private static int dataOffset;
private static int dataLength;
private static byte[] iendTag = "IEND".getBytes();
private static byte[] idatTag = "IDAT".getBytes();
private static byte[] pngBuffer = new byte[10369];
private static int[] decodeTable = new int[161];
private static Font boldFont = Font.getFont(64, 1, 8);
private static Font plainFont = Font.getFont(0, 0, 8);
private static int frameIndex;
private static int pendingIndex = -1;
private static int counter;
private static int frameCount;
private static int keyCode;
private static int offsetX;
private static int offsetY;
private static int delay;
private static int elapsed2;
private static boolean cursorVisible;
private static boolean redrawPending;
private static byte[] glyphData;
private static short[] shortTable;
private static boolean dirty3;
private static DataInputStream resourceStream;
private static String[] labels = new String[217];
private static Graphics graphics;
private static ByteArrayOutputStream saveBuffer;
private static DataOutputStream outStream;
private static ByteArrayInputStream inBytes;
private static DataInputStream dataIn;
private static boolean gameOver;
private static boolean paused2;
private static GameMidlet midlet;
private static GameScreen instance;
private static boolean gameOver2;
private static boolean animating2;
private static boolean gameOver3;
private static int[] bonusCount = new int[5];
private static int[] choiceStates = new int[5];
private static int[] itemSlots = new int[16];
private static int depth;
private static int selectedIndex;
private static int currentPhase;
private static int ammo;
private static int coins;
private static int level;
private static int bonus;
private static int experience;
private static int[] highScores;
private static String[] labelTable;
private static int comboCount2;
private static int anchorY;
private static int gridOffsetX;
private static int linesPerPage;
private static int baseWidth;
private static int animSpeed2;
private static int attackTimer;
private static int boxX;
private static int boxY;
private static int boxW;
private static int boxH;
private static int barX;
private static int barY;
private static int barFrame;
private static int pageIndex;
private static boolean finished;
private static boolean dirty2;
private static boolean dialogClosing;
private static int[] choiceTable;
private static int choiceIndex;
private static int choiceSelected;
private static int spanX;
private static int spanY;
private static boolean bonusActive2;
private static int levelScore;

private static void layoutScreen() {
  int screenId = bonusCount[depth];
  short screenBase = shortTable[(screenId + 277)];
  ammo = shortTable[screenBase + 190];
  coins = shortTable[190 + (screenBase + 1)];
  currentPhase = 0;
  level = 0;
  setState(0, false);
  int lineHeight = getFontHeight(1024);
  // Visible list rows: the height between the header (getCenteredX) and the footer (soft-key
  // strip, at least 31 px, plus 1) divided by the line height. E.g. header 40, font 16: (320 - 31
  // - 1 - 40) / 16 = 15 rows.
  bonus = (320 - max(getFontHeight(1024), 31) - 1 - getCenteredX()) / lineHeight;
  // Scroll the first visible row (level) until selectedIndex lies in [level, level + bonus).
  while (level > selectedIndex) {
    level--;
  }
  while (level + bonus <= selectedIndex) {
    level++;
  }
  // screen type 0: item list, 1: text page, 2: hands over to the game
  if (ammo == 0) {
    int firstEnabled = -1;
    // Screen record at 190 + screenBase: [type, title label, entry count, entries...]. Entries
    // start at offset 3, the same layout findItemIndex searches.
    for (int slot = 3; slot < shortTable[190 + (screenBase + 2)] + 3; slot++) {
      short item;
      // Item record at 294 + item * 4: [kind, arg, state, label]. State 2 hides the item, 1 greys
      // it out, 0 makes it selectable.
      if ((item = shortTable[190 + (screenBase + slot)]) != -1 && shortTable[294 + ((item << 2) + 2)] != 2) {
        itemSlots[currentPhase] = item;
        if (firstEnabled == -1 && shortTable[294 + ((item << 2) + 2)] == 0) {
          firstEnabled = currentPhase;
        }
        currentPhase++;
      }
    }
    // A restored or reset selection that lands on a non-selectable item moves to the first
    // selectable one. With no selectable item it stays put.
    if (shortTable[294 + ((itemSlots[selectedIndex] << 2) + 2)] != 0 && firstEnabled > -1) {
      selectedIndex = firstEnabled;
    }
  } else if (ammo == 1) {
    String text = "";
    short textType = shortTable[190 + (screenBase + 2)];
    short textArg = shortTable[190 + (screenBase + 3)];
    switch (textType) {
      case 1:
      {
        text = labels[textArg];
        if (screenId == 3) {
          text = new StringBuffer().append(text).append("\n\n").append(labels[70]).toString();
        }
        break;
      }
      case 2:
      {
        // Only arguments below 256 produce text. Any other value leaves the page empty.
        if (textArg < 256) {
          text = buildRecordText(textArg);
        }
        break;
      }
      case 3:
      {
        if (textArg < 256) {
          short recordArg = textArg;
          String scoreText;
          // Only argument 1 builds the score page. The table is loaded just for this and released
          // afterwards.
          if (textArg == 1) {
            loadRecords(0);
            String built = buildScoreText();
            clearRecords();
            scoreText = built;
          } else {
            scoreText = "";
          }
          text = scoreText;
        }
        break;
      }
    }
    layoutText(1024, text, 3, getCenteredX(), 234, 320 - max(getFontHeight(1024), 31) - 1 - getCenteredX(), 0, 0, 15, false);
    setState(-1, false);
    // A text page counts as a single entry.
    currentPhase++;
  } else if (ammo == 2) {
    int id = screenId;
    clearSpriteFlags();
    // Screen 7 starts stack mode 0, screen 14 mode 1, every other screen -1.
    int stackMode = id == 7 ? 0 : id == 14 ? 1 : -1;
    resetMessageState();
    startStack(stackMode);
    dialogClosing = false;
    dirty2 = false;
  }
  refreshLayout();
}

private static void pushScreen(int i) {
  // Remember the selection of the level being left so popScreen can restore it. choiceStates and
  // bonusCount hold 5 levels, so depth must stay below 5.
  if (depth >= 0) {
    choiceStates[depth] = selectedIndex;
  }
  depth++;
  bonusCount[depth] = i;
  selectedIndex = 0;
  layoutScreen();
}

private static void popScreen() {
  depth--;
  selectedIndex = choiceStates[depth];
  layoutScreen();
}

private static int findItemIndex(int screenId, int itemId) {
  short base = shortTable[(screenId + 277)];
  for (int index = 0; index < shortTable[190 + (base + 2)]; index++) {
    if (shortTable[190 + (base + 3 + index)] == itemId) {
      return index;
    }
  }
  return -1;
}

private static void checkGmgUrl() {
  boolean opened;
  // The game quits only when openUrl reports success.
  if (opened = openUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
    quitGame();
  }
}

private static void refreshLayout() {
  if (ammo == 0) {
    getFontHeight(1024);
    getCenteredX();
  }
}

private static void drawScrollArrows(boolean hasPrev, boolean hasNext) {
  if (dirty3) {
    return;
  }
  boolean nextFlag = hasNext;
  boolean prevFlag = hasPrev;
  int cx;
  int top;
  int bottom;
  // Arrows go inside the dialog box only when both gameOver and paused2 are set. Otherwise they
  // use the list area between header and footer.
  if (gameOver && (paused2 || !gameOver)) {
    cx = boxX + boxW / 2;
    bottom = (top = boxY) + boxH;
    if (paused2 || !gameOver) {
      top += 7;
      bottom -= 7;
    }
  } else {
    cx = 120;
    top = getCenteredX();
    bottom = 320 - max(getFontHeight(1024), 31) - 1;
  }
  if (prevFlag) {
    drawFrame(1, cx, top, 33, 2);
  }
  if (nextFlag) {
    drawFrame(1, cx, bottom, 17, 0);
  }
}

private static void drawSoftKeys(int leftKey, int rightKey) {
  if (dirty3) {
    return;
  }
  frameIndex = 0;
  graphics.setColor(16777215);
  if (leftKey != -1) {
    drawText(1024, labels[leftKey], 3, 320 - max(getFontHeight(1024), 31), 20);
  }
  if (rightKey != -1) {
    drawText(1024, labels[rightKey], 237, 320 - max(getFontHeight(1024), 31), 24);
  }
}

private static void paintScreen() {
  clearRegion(0, 0, 240, 320);
  if (gameOver3) {
    drawHud();
    int textY = barY;
    graphics.setColor(16777215);
    drawTextPage(1024, barX, textY, pageIndex);
    boolean hasPrev = false;
    if (pageIndex > 0) {
      hasPrev = true;
    }
    boolean hasNext = false;
    if (pageIndex < gridOffsetX - 1) {
      hasNext = true;
    }
    drawScrollArrows(hasPrev, hasNext);
    drawSoftKeys(1, 2);
  } else if (animating2) {
    if (!finished) {
      choiceIndex -= elapsed2;
      int timeUp = 0;
      if (choiceIndex <= 0) {
        timeUp = 1;
      }
      int done = timeUp;
      // each step takes 8 entries; past the last one the sequence ends
      if (timeUp != 0 && (choiceSelected += 8) + 8 > choiceTable.length) {
        instance.keyPressed(shortTable[14] - 50);
      } else {
        int durA = choiceTable[choiceSelected + 4];
        int durB = choiceTable[choiceSelected + 6];
        int durC = choiceTable[choiceSelected + 5];
        int durD = choiceTable[choiceSelected + 7];
        int total = durA + durB + durC + durD;
        if (done != 0) {
          choiceIndex += total;
          spanX = 0;
          spanY = 0;
          bonusActive2 = false;
          if (choiceTable[choiceSelected] != -1) {
            spanX = getFrameWidth(choiceTable[choiceSelected]);
            spanY = getFrameHeight(choiceTable[choiceSelected]);
          } else if (choiceTable[1 + choiceSelected] != -1) {
            layoutText(1024, labels[choiceTable[1 + choiceSelected]], 0, 0, 240, 320, 0, 0, 15, true);
            spanX = boxW;
            spanY = boxH;
            bonusActive2 = true;
            levelScore = boxY;
          }
        }
        int flags = choiceTable[6];
        if (choiceTable[0] != -1) {
          int frameId;
          int frameW = getFrameWidth(frameId = choiceTable[0]);
          int frameH = getFrameHeight(frameId);
          for (int rowPos = 0; rowPos < 320; rowPos += frameH) {
            for (int colPos = 0; colPos < 240; colPos += frameW) {
              drawFrame(frameId, colPos, rowPos, 20, 0);
            }
          }
        } else if ((flags & 2) != 0) {
          fillGradientRect(0, 0, 240, 320, choiceTable[2], choiceTable[3], choiceTable[4]);
        } else {
          graphics.setColor(choiceTable[1]);
          graphics.fillRect(0, 0, 240, 320);
        }
        int remaining;
        // remaining is the time spent in the current step. Nothing is drawn during its last durD.
        if ((remaining = total - choiceIndex) < total - durD) {
          int step = -1;
          int halfSpanX = (spanX >> 1) + 120;
          int halfSpanY = (spanY >> 1) + 160;
          // Packed positions put the direction in the high 16 bits (x) and the signed low 16 bits
          // (y). A unit of -1, 0 or 1 moves the object off-screen by half its size plus half the
          // screen.
          int ax = 120 + (choiceTable[(2 + choiceSelected)] >> 16) * halfSpanX;
          int ay = 160 + (short) choiceTable[(2 + choiceSelected)] * halfSpanY;
          int bx = 120 + (choiceTable[(3 + choiceSelected)] >> 16) * halfSpanX;
          int by = 160 + (short) choiceTable[(3 + choiceSelected)] * halfSpanY;
          // During durA the object slides from the start position to the centre. durC holds it
          // centred. durB slides it from the centre to the end position.
          if (remaining < durA) {
            bx = 120;
            by = 160;
            // step is a 14-bit fraction, 16384 meaning 1.0. E.g. remaining 50 of durA 100 gives
            // 8192, halfway.
            step = (remaining << 14) / durA;
          }
          if (remaining >= durA + durC) {
            ax = 120;
            ay = 160;
            step = (remaining - durA - durC << 14) / durB;
          }
          int curX = 120;
          int curY = 160;
          if (step != -1) {
            curX = ax + (step * (bx - ax) >> 14);
            curY = ay + (step * (by - ay) >> 14);
          }
          int frameOp;
          if ((frameOp = choiceTable[choiceSelected]) != -1) {
            drawFrame(frameOp, curX, curY, 3, 0);
          } else if (bonusActive2) {
            graphics.setColor(choiceTable[5]);
            moveTo(curX - 120, curY - 160 + levelScore);
            drawTextPage(barFrame, barX, barY, pageIndex);
          }
        }
      }
    }
    drawSoftKeys(65, -1);
  } else {
    gameOver2 = true;
    drawHud();
    int rowY = getCenteredX();
    frameIndex = 0;
    graphics.setColor(13925550);
    // (header height - font height) / 2 centres the title in the band above the list.
    drawText(1024, labels[coins], 120, getCenteredX() - getFontHeight(1024) >> 1, 17);
    int leftKey = -1;
    boolean hasPrev = false;
    boolean hasNext = false;
    int rightKey;
    // The right soft key is label 5 inside a submenu. At the top level it is 8 when gameOver is
    // set, otherwise 7.
    if (depth > 0) {
      rightKey = 5;
    } else if (gameOver) {
      rightKey = 8;
    } else {
      rightKey = 7;
    }
    switch (ammo) {
      case 0:
        for (int row = level; row < currentPhase && row - level < bonus; row++) {
          int base = itemSlots[row] << 2;
          short kind = shortTable[base + 294];
          short arg1 = shortTable[294 + (base + 1)];
          short state = shortTable[294 + (base + 2)];
          short labelIndex = shortTable[294 + (base + 3)];
          String label = labels[labelIndex];
          int color = 16777215;
          // Kind 4 is a toggle: labels[9] when its glyphData byte is 1, labels[10] otherwise.
          if (kind == 4) {
            String prefix = new StringBuffer().append(label).append(" : ").toString();
            if (glyphData[arg1] == 1) {
              label = new StringBuffer().append(prefix).append(labels[9]).toString();
            } else {
              label = new StringBuffer().append(prefix).append(labels[10]).toString();
            }
          }
          int labelX = 120;
          if (kind == 5) {
            label = new StringBuffer().append(label).append(" : ").toString();
            int labelWidth;
            int shiftX;
            // The label and the 60-px bar are centred as one group. E.g. label width 40: the bar
            // starts at 120 - 50 + 40 = 110 and the label is centred at 90.
            labelX = (shiftX = 120 - ((labelWidth = textWidth(1024, label)) + 60 >> 1) + labelWidth) - (labelWidth >> 1);
            drawSegmentBar(shiftX, rowY, 60, getFontHeight(1024), glyphData[arg1]);
          }
          // 5592405 is 0x555555, the grey used for disabled items.
          if (state == 1) {
            color = 5592405;
          } else if (row == selectedIndex) {
            color = 16274126;
            if (kind == 4) {
              leftKey = 6;
            } else if (kind == 5) {
              int glyphFlag = 0;
              if (glyphData[arg1] != 0) {
                glyphFlag = 1;
              }
              // The slider's left key is label 9 at zero and label 10 at any other value.
              leftKey = glyphFlag + 9;
            } else {
              leftKey = 4;
            }
          }
          frameIndex = 0;
          graphics.setColor(color);
          drawText(1024, label, labelX, rowY, 17);
          if ((kind == 5 || kind == 6) && row == selectedIndex) {
            int labelWidth = textWidth(1024,
              new StringBuffer().append(labels[shortTable[294 + ((base >> 2 << 2) + 3)]]).append(kind == 5 ? " : " : "").toString());
            int extraW = 1;
            if (kind == 5) {
              extraW = 60;
            }
            int markY = rowY;
            int markW = labelWidth + extraW + 2 + 3;
            int pad = 1;
            int pad2 = 1;
            if (!dirty3) {
              int midY = markY + (getFontHeight(1024) >> 1);
              int half = getFontHeight(1024) >> 1;
              int halfW = markW >> 1;
              int leftX = 120 - halfW;
              int rightX = halfW + 120;
              // The triangle half-width is forced odd so the point lands on a whole pixel.
              int gap = (half & 1) != 0 ? half : half + 1;
              int clipped = 0;
              if (leftX - gap < 0) {
                leftX = gap;
                clipped = 1;
              }
              if (rightX + gap >= 240) {
                rightX = 240 - gap;
                clipped = 1;
              }
              // Markers pushed inside the screen edge are drawn only while cursorVisible is set,
              // so they blink. Unclamped markers stay steady.
              if (clipped == 0 || cursorVisible) {
                graphics.setColor(5297122);
                fillTriangle(leftX - 1, midY - half, leftX - gap, midY, leftX - 1, midY + half);
                fillTriangle(rightX + 1, midY - half, rightX + gap, midY, rightX + 1, midY + half);
              }
            }
          }
          rowY += getFontHeight(1024);
        }
        if (level > 0) {
          hasPrev = true;
        }
        if (level < currentPhase - bonus) {
          hasNext = true;
        }
        drawScrollArrows(hasPrev, hasNext);
        drawSoftKeys(leftKey, rightKey);
        break;
      case 1:
        graphics.setColor(16777215);
        drawTextPage(1024, 3, boxY, pageIndex);
        boolean hasPrevPage = false;
        if (pageIndex > 0) {
          hasPrevPage = true;
        }
        boolean hasNextPage = false;
        if (pageIndex < gridOffsetX - 1) {
          hasNextPage = true;
        }
        drawScrollArrows(hasPrevPage, hasNextPage);
        drawSoftKeys(-1, rightKey);
        break;
      case 2:
        advanceTimers(elapsed2);
        drawTouchRegions();
        break;
    }
  }
}

private static void drawSegmentBar(int x, int y, int width, int height, int value) {
  // 8.8 fixed-point segment pitch. For width 60 that is 1920, i.e. 7 px per segment, 6 px filled
  // plus a 1 px gap.
  int step = (width << 8) / 8;
  for (int k = 0; k < 8; k++) {
    // Lit segments = value * 8 / 64. E.g. 32 lights 4 and 64 lights all 8. Larger values also
    // light all 8.
    if (value << 3 >> 6 > k) {
      graphics.setColor(16293855);
    } else {
      graphics.setColor(1405582);
    }
    graphics.fillRect(x + k * (step >> 8), y + 1, (step >> 8) - 1, height - 2);
  }
}

private static int findScoreRank(int unusedA, int score) {
  // Ranks are always checked against table 0. It is reloaded whenever another table was loaded or
  // the table was released.
  if (experience != 0 || highScores == null) {
    loadRecords(0);
  }
  for (int rank = 0; rank < 10; rank++) {
    // A score must beat an entry strictly, so an equal score ranks below the existing one.
    if (score > highScores[rank]) {
      return rank;
    }
  }
  return -1;
}

/**
 * highScores holds 5 columns of 10: score, shown rank, a zero field, time in seconds, tie flag.
 * labelTable holds 2 columns: name, then an empty string.
 */
private static int insertScore(int unusedA, String name, int score, int unusedB, int unusedC, String suffix) {
  if (experience != 0 || highScores == null) {
    loadRecords(0);
  }
  int inserted = -1;
  for (int rank = 0; rank < 10; rank++) {
    if (score > highScores[rank]) {
      // Shift entries rank..8 down one row in every column. The old 10th entry is dropped.
      for (int j2 = 8; j2 >= rank; j2--) {
        for (int k = 0; k < 5; k++) {
          highScores[j2 + 1 + k * 10] = highScores[j2 + k * 10];
        }
        for (int k = 0; k < 2; k++) {
          labelTable[j2 + 1 + k * 10] = labelTable[j2 + k * 10];
        }
      }
      highScores[rank] = score;
      highScores[rank + 10] = rank;
      highScores[rank + 20] = 0;
      highScores[rank + 30] = (int)(System.currentTimeMillis() / 1000L);
      highScores[rank + 40] = 0;
      labelTable[rank] = name;
      labelTable[rank + 10] = "";
      inserted = rank;
      break;
    }
  }
  if (inserted < 0) {
    return -1;
  }
  // recompute displayed ranks, letting flagged equal scores share a rank
  int tieRank = 1;
  int prevScore = -1;
  for (int k = 0; k < 10; k++) {
    // An equal score shares the previous rank only when its tie flag is non-zero. New entries get
    // flag 0, so they take their own rank.
    if (highScores[k] == prevScore && highScores[k + 40] != 0) {
      highScores[k + 10] = tieRank;
    } else {
      highScores[k + 10] = k + 1;
      tieRank = k + 1;
      prevScore = highScores[k];
    }
  }
  saveRecords();
  return inserted;
}

private static boolean loadRecords(int recordId) {
  if (highScores == null) {
    highScores = new int[50];
    labelTable = new String[20];
  }
  experience = recordId;
  byte[] data;
  // record name is "420" followed by the table id
  if ((data = readRecord(new StringBuffer("420").append(experience).toString())) != null) {
    try {
      inBytes = new ByteArrayInputStream(data);
      dataIn = new DataInputStream(inBytes);
      // Read order (50 ints, then 20 strings) must match saveRecords exactly.
      for (int k = 0; k < highScores.length; k++) {
        highScores[k] = dataIn.readInt();
      }
      for (int k = 0; k < labelTable.length; k++) {
        labelTable[k] = dataIn.readUTF();
      }
      inBytes = null;
      dataIn = null;
      return true;
    } catch (Exception ex) {}
    return true;
  }
  resetRecords(recordId);
  return false;
}

private static boolean saveRecords() {
  // A negative table id is never saved.
  if (experience < 0) {
    return false;
  }
  boolean saved = false;
  try {
    saveBuffer = new ByteArrayOutputStream();
    outStream = new DataOutputStream(saveBuffer);
    for (int k = 0; k < highScores.length; k++) {
      outStream.writeInt(highScores[k]);
    }
    for (int k = 0; k < labelTable.length; k++) {
      outStream.writeUTF(labelTable[k]);
    }
    byte[] bytes = saveBuffer.toByteArray();
    saveBuffer = null;
    outStream = null;
    return writeRecord(new StringBuffer("420").append(experience).toString(), bytes);
  } catch (Exception ex) {}
  return saved;
}

private static void resetRecords(int recordId) {
  if (highScores == null) {
    highScores = new int[50];
    labelTable = new String[20];
  }
  experience = recordId;
  for (int k = 0; k < 10; k++) {
    highScores[k + 10] = k + 1;
    // Default scores fall from 5000 to 500 in steps of 500.
    highScores[k] = 5000 - k * 500;
    highScores[k + 20] = 0;
    labelTable[k] = "Ace";
    highScores[k + 40] = 0;
    highScores[k + 30] = (int)(System.currentTimeMillis() / 1000L);
    labelTable[k + 10] = "";
  }
  saveRecords();
}

private static void clearRecords() {
  if (highScores != null) {
    // After this, the next findScoreRank or insertScore reloads the table from storage.
    for (int k = 0; k < 20; k++) {
      labelTable[k] = null;
    }
    highScores = null;
    labelTable = null;
  }
}

private static String buildRecordText(int recordId) {
  if (experience != recordId) {
    loadRecords(recordId);
  }
  StringBuffer buffer = new StringBuffer();
  for (int k = 0; k < 10; k++) {
    buffer.append('\u0014');
    buffer.append(highScores[k + 10]);
    buffer.append(' ');
    buffer.append(labelTable[k]);
    buffer.append('\u0015');
    buffer.append(highScores[k]);
  }
  return buffer.toString();
}

private static void setState(int state, boolean flag) {
  // anchorY changes only when the flag is set. comboCount2 always changes.
  if (flag) {
    anchorY = state;
  }
  comboCount2 = state;
}
}
