import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * Full-screen 208x208 canvas. All game state is static, so it is shared by every instance.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

   public static Graphics backBuffer;
   public static Random random = new Random();
   public static int pendingAction = -1;
   public static int frameCounter;
   public static int cursorY2;
   public static int selectedIndex2;
   public static int lastKey = -1;
   public static int cachedState;
   public static long startTime;
   public static long endTime;
   public static long elapsedMillis;
   public static long dragStartTime;
   public static long lastPaintTime;
   public static boolean needsRedraw;
   public static boolean needsRedraw2;
   public static boolean fastMode;
   public static boolean paused2;
   public static boolean allowInput;
   public static byte difficulty2;
   public static boolean answerShown;
   public static boolean answerLocked;
   public static int animTick;
   public static boolean needsInit;
   private static Sprite fontSmall;
   public static Sprite fontMain;
   public static Sprite textFont;
   private static Sprite backSprite;
   private static Sprite menuSprite;
   private static Sprite actSprite2;
   private static Sprite spriteSheet;
   private static Sprite boxSprite;
   public static Sprite iconSet;
   public static Sprite backdrop;
   private static Sprite backdropSprite;
   private static Sprite cursorSprite2;
   private static Sprite buttonSprite;
   private static Sprite hudSprite;
   private static Sprite actSprite;
   private static Sprite gameSprite;
   public static int[][] grid;
   public static int[] keyCounts;
   public static int slotHeight;
   public static int levelIndex;
   public static int slotCount;
   public static int colCount;
   public static int charIndex;
   public static int questionIndex;
   public static int attempts;
   public static int maxAttempts;
   public static int chapterId;
   public static int globalIndex;
   public static boolean canAct;
   public static int correctIndex;
   public static int offsetY;
   public static int clueStart;
   public static boolean isScrolling;
   public static int clueOffset;
   public static boolean flipped;
   public static boolean choosing;
   public static int cursorPos;
   public static final int[][] layoutTableA;
   public static final int[][] levelTable2;
   public static String currentLine;
   public static char[] charBuffer;
   public static StringBuffer textBuffer;
   public static int[] sequence;
   public static int[] pickOrder;
   public static int boardOffsetX;
   public static int animFrame;
   public static byte[][] entryData;
   public static InputStream dataStream;
   public static byte[] buffer;
   public static int focusIndex;
   public static int selectedIndex;
   public static int flashLimit;
   public static int hintSteps;
   public static int[] clipRect;
   public static int channelIndex;
   public static String[] labels;
   public static String[] lines;
   public static int pageIndex;
   public static boolean cheatBoost;
   public static boolean[] answered;
   public static boolean introDone;
   public static boolean isLetterFlipping;
   public static boolean actionPending;
   public static int cardGap;
   public static int cardIndex;
   public static int fileOffset;
   public static int[] blinkCounter;
   public static int[] blinkPhase;
   public static boolean[] randomFlags;
   public static long introStart;
   public static int lastPicked;
   public static boolean avoidLast;
   public static int[] boardTemplate;
   public static int[] pathY;
   public static boolean flashing;
   public static int[] pathParent;
   public static String[] altLines;
   public static final int[][] codeTable;
   private static Sprite cachedSprite;
   public static Sprite lastSprite;
   private static byte focusMode;
   private static byte inputMode;
   private static byte endingKind;
   private static boolean endingShown;
   public static boolean helpMode;
   public static int resumeIndex;
   private static StringBuffer commandBuffer;
   public static int answeredCount;
   public static boolean fadeIn;
   public static int charOffset;
   public static boolean dialogPending;
   public static int dialogStep;
   public static boolean exitRequested;

   public static final void drawIntroCountdown(Graphics graphics) {
      fileOffset -= 26;
      // The panel slides 26 pixels per frame and stops at 13. The digits draw only once it has
      // settled exactly there.
      if(fileOffset <= 13) {
         fileOffset = 13;
      }

      backdropSprite.drawCellAt(graphics, 1, fileOffset, 100, 0, 0, 0);
      if(fileOffset == 13) {
         int remaining = cursorPos;
         long elapsed;
         // Digits stop rolling left to right at 1.9 s, 2.9 s and 3.9 s after introStart. A flag is
         // set only while elapsed lies in its window, and flags are never cleared here.
         if((elapsed = System.currentTimeMillis() - introStart) >= 1900L) {
            if(elapsed < 2900L) {
               randomFlags[0] = true;
            } else if(elapsed < 3900L) {
               randomFlags[1] = true;
            } else {
               randomFlags[2] = true;
            }
         }

         // introDone latches: once true it stays true and forces all three digits to stop below.
         if(randomFlags[0] && randomFlags[1] && randomFlags[2] || introDone) {
            introDone = true;
         }

         graphics.setClip(69, 124, 72, 30);
         int digit = 0;

         for(int divisor = 100; digit < 3; divisor /= 10) {
            if(introDone) {
               randomFlags[digit] = true;
            }

            // Digit 0 uses cell 30 and digits 1..9 use cells 21..29. cursorPos is taken as 0..999
            // so each quotient is one digit. Example: 305 draws cells 23, 30 and 25.
            int cell = remaining / divisor == 0?30:remaining / divisor + 20;
            remaining %= divisor;
            if(randomFlags[digit]) {
               boxSprite.drawCellAt(graphics, cell, 69 + digit * 24, 124, 0, 0, 0);
            } else {
               // Digit still rolling: scroll the current and next digit cells
               blinkPhase[digit] += 5;
               // Cells are 17 pixels tall. The phase advances 5 pixels a frame and each wrap steps
               // to the next digit, so the 17-pixel clip shows one cell sliding into the next.
               if(blinkPhase[digit] >= 17) {
                  blinkPhase[digit] -= 17;
                  ++blinkCounter[digit];
               }

               int x = 69 + digit * 24;
               int y = 124 + blinkPhase[digit];
               int currentDigit = blinkCounter[digit] % 10;
               int nextDigit = (blinkCounter[digit] + 1) % 10;
               cell = currentDigit == 0?30:currentDigit + 20;
               int nextCell = nextDigit == 0?30:nextDigit + 20;
               graphics.setClip(69 + digit * 24, 124, 50, 17);
               boxSprite.drawCellAt(graphics, cell, x, y - 17, 0, 0, 0);
               boxSprite.drawCellAt(graphics, nextCell, x, y, 0, 0, 0);
            }

            ++digit;
         }

         if(introDone) {
            graphics.setClip(0, 0, 208, 208);
            if(!boxSprite.isFinished(cardGap)) {
               boxSprite.drawAndAdvance(cardGap, graphics, 125, 128, false);
            }

            if(actionPending && boxSprite.isFinished(cardGap)) {
               if(fadeIn) {
                  playTrack(cardIndex);
                  fadeIn = false;
               }

               isLetterFlipping = true;
               enterScreen(14);
               actionPending = false;
            }

            if(exitRequested) {
               switch(cardGap) {
               case 52:
                  charOffset = 11;
                  return;
               case 53:
                  charOffset = 2;
                  return;
               case 54:
                  charOffset = 10;
                  return;
               case 55:
                  charOffset = 15;
               default:
                  return;
               }
            }
         }

      }
   }

   // Values of 100 and more pack one decimal digit per difficulty level
   private static int digitForMode(int value) {
      if(value < 100) {
         return value;
      } else {
         // Example: 532 yields 5 for difficulty 0, 3 for difficulty 1 and 2 for difficulty 2. Any
         // other difficulty returns the packed value unchanged.
         switch(difficulty2) {
         case 0:
            value /= 100;
            break;
         case 1:
            int remainder = value % 100;
            value = remainder / 10;
            break;
         case 2:
            value %= 10;
         }

         return value;
      }
   }

   public static final void updateLayout() {
      if(!choosing && !canAct) {
         switch(difficulty2) {
         case 0:
            colCount = 0;
            return;
         case 1:
            colCount = computeRowCount(0);
            return;
         case 2:
            // colCount is the number of rows in the sections before the current difficulty.
            colCount = computeRowCount(0) + computeRowCount(1);
         default:
         }
      }
   }

   public static final int computeRowCount(int part) {
      int span = keyCounts[part * 2 + 1] - keyCounts[part * 2] - 1;
      int firstCount = digitForMode(keyCounts[7]);
      int lastCount = digitForMode(keyCounts[8]);
      int middleCount = digitForMode(keyCounts[6]);
      // The two end rows plus as many middle rows as fit in what remains. Example: span 59,
      // slotHeight 5, first 2, last 2 and middle 3 give (59 - 20) / 15 + 2 = 4. A middle count of
      // zero throws ArithmeticException.
      int rows = (span - (firstCount + lastCount) * slotHeight) / (middleCount * slotHeight) + 2;
      return rows;
   }

   public static final int[] loadLayout(int level) {
      // slotHeight must be loaded first, because every count below divides by it.
      slotHeight = loadLayoutRow(level);
      levelIndex = keyCounts[difficulty2 * 2] + 1;
      int span = keyCounts[difficulty2 * 2 + 1] - keyCounts[difficulty2 * 2] - 1;
      int firstCount = digitForMode(keyCounts[7]);
      int lastCount = digitForMode(keyCounts[8]);
      int middleCount = digitForMode(keyCounts[6]);
      charIndex = firstCount + lastCount + middleCount;
      slotCount = (span - (firstCount + lastCount) * slotHeight) / (middleCount * slotHeight) + 2;
      if(canAct) {
         // In canAct mode the section is a single row holding span / slotHeight entries, and the
         // end and middle split is dropped.
         charIndex = firstCount = span / slotHeight;
         lastCount = 0;
         middleCount = 0;
         slotCount = 1;
      }

      updateLayout();
      maxAttempts = getRowOffset(false);
      allocateSlotGrid(slotCount, firstCount, lastCount, middleCount);
      // Always returns null. The results live in grid, slotCount, charIndex and maxAttempts.
      return null;
   }

   public static final int getRowOffset(boolean flag) {
      int offset = attempts;
      if(canAct || choosing) {
         switch(difficulty2) {
         case 0:
            offset += 0;
            if(offset >= 30) {
               offset = 30;
            }
            break;
         case 1:
            // Each difficulty owns a band of 30. Example: attempts 45 at difficulty 1 gives 75,
            // capped to 60. Outside canAct and choosing, attempts is returned as is.
            offset += 30;
            if(offset >= 60) {
               offset = 60;
            }
            break;
         case 2:
            offset += 60;
            if(offset >= 90) {
               offset = 90;
            }
         }
      }

      return offset;
   }

   public static final void allocateSlotGrid(int rows, int firstLength, int lastLength, int middleLength) {
      if(grid != null) {
         grid = (int[][])null;
      }

      grid = new int[rows][];

      for(int row = 0; row < rows; ++row) {
         if(row == 0) {
            // With one row, row 0 takes firstLength because that test comes first, matching the
            // single-row canAct layout.
            grid[row] = new int[firstLength];
         } else if(row == rows - 1) {
            grid[row] = new int[lastLength];
         } else {
            grid[row] = new int[middleLength];
         }
      }

   }

   private static int loadLayoutRow(int level) {
      if(flashing) {
         // Tables are indexed from level 12. Column 2 is the scrolling flag, column 3 the clue
         // offset and column 4 the slot height returned.
         isScrolling = layoutTableA[level - 12][2] != 0;
         clueOffset = layoutTableA[level - 12][3];
         return layoutTableA[level - 12][4];
      } else {
         isScrolling = levelTable2[level - 12][2] != 0;
         clueOffset = levelTable2[level - 12][3];
         return levelTable2[level - 12][4];
      }
   }

   /**
    * An empty array counts as all set.
    */
   private static boolean isAllSet(int[] slots) {
      int count = 0;

      for(int i = 0; i < slots.length; ++i) {
         if(slots[i] == 1) {
            ++count;
         }
      }

      if(count == slots.length) {
         return true;
      }

      return false;
   }

   private static boolean isSlotTaken(int[] slots, int index) {
      boolean taken = false;
      if(avoidLast && index == lastPicked) {
         taken = true;
      }

      if(slots[index] == 1) {
         taken = true;
      }

      return taken;
   }

   private static void clearSlots(int[] slots) {
      for(int i = 0; i < slots.length; ++i) {
         slots[i] = 0;
      }

   }

   private static void markSlot(int[] slots, int index) {
      slots[index] = 1;
   }

   private static int getSlotLength(int row) {
      int length;
      if(row == 0) {
         length = keyCounts[7];
      } else if(row == slotCount - 1) {
         length = keyCounts[8];
      } else {
         length = keyCounts[6];
      }

      // Same unpacking as digitForMode, except only values above 100 are split here, so exactly
      // 100 is returned as it is.
      if(length > 100) {
         switch(difficulty2) {
         case 0:
            length /= 100;
            break;
         case 1:
            int remainder = length % 100;
            length = remainder / 10;
            break;
         case 2:
            length %= 10;
         }
      }

      return length;
   }

   public static final void pickRandomSlot(int row) {
      int pick;
      int[] slots;
      // When every slot in the row has been used, start over but forbid the pick made just before,
      // so the same entry is not shown twice in a row.
      if(isAllSet(slots = grid[row])) {
         avoidLast = true;
         clearSlots(slots);
      }

      int length = getSlotLength(row);
      if(canAct) {
         length = (keyCounts[difficulty2 * 2 + 1] - keyCounts[difficulty2 * 2] - 1) / slotHeight;
      }

      // nextInt() % length can be negative, hence abs, giving 0..length-1. A length of zero throws
      // ArithmeticException.
      pick = Math.abs(random.nextInt() % length);
      // cheatBoost replaces the random pick by cycling through pageIndex. A taken slot is still
      // rerolled randomly below.
      if(cheatBoost) {
         pick = pageIndex % length;
         ++pageIndex;
      }

      while(isSlotTaken(slots, pick)) {
         pick = Math.abs(random.nextInt() % length);
      }

      if(avoidLast) {
         avoidLast = false;
      }

      chapterId = pick;
      lastPicked = pick;
      markSlot(slots, chapterId);
      // offsetY keeps the row length, and loadRowEntries uses it as the stride between rows.
      offsetY = length;
   }

   public static final int moveSelection(int row, boolean forward) {
      int length;
      offsetY = length = getSlotLength(row);
      // Returns 1 when stepping forward off the last entry, leaving chapterId unchanged. Returns 0
      // when clamped at the first entry and -1 for an ordinary move.
      if(chapterId == length - 1) {
         if(forward) {
            return 1;
         }

         --chapterId;
      } else if(forward) {
         ++chapterId;
      } else {
         --chapterId;
      }

      if(chapterId < 0) {
         chapterId = 0;
         return 0;
      }

      return -1;
   }

   public static final void resetAnim() {
      pathParent[0] = 0;
      pathParent[1] = 1;
      pathParent[2] = 2;

      for(int i = 0; i < 3; ++i) {
         // Each position swaps with index 0 or 1, so the result is still a permutation of 0, 1, 2.
         int swapWith = Math.abs(random.nextInt()) % 2;
         int temp = pathParent[i];
         pathParent[i] = pathParent[swapWith];
         pathParent[swapWith] = temp;
      }

   }

   public static final void loadRowNames(int row, int rowLength) {
      int offset = clueOffset;
      if(row == 0) {
         clueStart = levelIndex + chapterId * slotHeight + offset;
      } else if(row > 0) {
         // Same layout as loadRowEntries, with rowLength as the row stride.
         clueStart = levelIndex + digitForMode(keyCounts[7]) * slotHeight + ((row - 1) * rowLength + chapterId) * slotHeight + offset;
      }

      if(!flashing) {
         // Without flashing, the last line of the entry repeats the correct choice. correctIndex
         // becomes the first earlier line that matches it after trimming, and is left unchanged if
         // none does.
         for(int i = 0; i < slotHeight - 1 - offset; ++i) {
            if(lines[clueStart + i].trim().equals(lines[clueStart + slotHeight - 1 - offset].trim())) {
               correctIndex = i;
               break;
            }
         }
      } else {
         resetAnim();

         // pathParent holds only three indices, so slotHeight - offset must not exceed 3 here.
         // altLines receives the choices in shuffled order with the '*' marker removed.
         for(int i = 0; i < slotHeight - offset; ++i) {
            String line;
            // The correct choice is marked with a leading '*'
            if((line = lines[clueStart + pathParent[i]]).indexOf("*") != -1) {
               correctIndex = i;
               line = line.substring(1, line.length());
            }

            altLines[i] = line;
         }
      }

      if(backSprite != null) {
         int skip = -1;
         if(flashing) {
            skip = 0;
         }

         // hintSteps only grows, keeping the widest line measured across calls. Without flashing,
         // one more line is measured than with it.
         for(int i = 0; i < slotHeight - skip - offset; ++i) {
            backSprite.measureText(lines[clueStart + i]);
            if(Sprite.textWidth > hintSteps) {
               hintSteps = Sprite.textWidth;
            }
         }
      }

      if(flipped) {
         if(questionIndex == 0) {
            globalIndex = chapterId;
            return;
         }

         if(questionIndex > 0) {
            // globalIndex numbers entries across the whole section: the first-row count, then one
            // middle-row count per earlier row, plus chapterId.
            globalIndex = digitForMode(keyCounts[7]) + (questionIndex - 1) * digitForMode(keyCounts[6]) + chapterId;
            return;
         }
      }

   }

   public static final void loadRowEntries(int row) {
      int offset = clueOffset;
      if(row == 0) {
         clueStart = levelIndex + chapterId * slotHeight + offset;
      } else if(row > 0) {
         // Row 0 entries start right after levelIndex. Later rows skip the first-row block and
         // then whole rows of offsetY entries, each slotHeight lines long. Example: levelIndex 10,
         // first-row count 2, slotHeight 5, offsetY 3, row 2, chapterId 1 and offset 1 give 10 +
         // 10 + 20 + 1 = 41.
         clueStart = levelIndex + digitForMode(keyCounts[7]) * slotHeight + ((row - 1) * offsetY + chapterId) * slotHeight + offset;
      }

      for(int i = 0; i < offset; ++i) {
         int lineIndex = clueStart - offset + i;
         String line;
         // The expected answer sits between '~' and '`'
         int tildeIndex = (line = lines[lineIndex]).indexOf("~");
         // Each prompt line must contain '`' after '~'. Without '~' the answer starts at the
         // line's first character. The trimmed text is matched against the choices and the last
         // matching index wins. With no match, boardTemplate[i] keeps its previous value.
         String answer = line.substring(tildeIndex + 1, line.indexOf("`")).trim();

         for(int j = 0; j < slotHeight - offset; ++j) {
            if(answer.equals(lines[clueStart + j].trim())) {
               boardTemplate[i] = j;
            }

            backSprite.measureText(lines[clueStart + j]);
            if(Sprite.textWidth > hintSteps) {
               hintSteps = Sprite.textWidth;
            }
         }
      }

   }

   public static final int countNonZero(byte[] data, int length) {
      int count = 0;

      for(int i = 0; i < length; ++i) {
         if(data[i] != 0) {
            ++count;
         }
      }

      return count;
   }

   public static final boolean sameContents(int[] first, int[] second) {
      if(first.length != second.length) {
         return false;
      }

      int matches = 0;
      int length = first.length;

      for(int i = 0; i < length; ++i) {
         if(first[i] == second[i]) {
            ++matches;
         }
      }

      if(matches == length) {
         return true;
      }

      return false;
   }

   public static final boolean containsValue(int[] array, int value, int[] values) {
      for(int i = 0; i < values.length; ++i) {
         if(value == values[i]) {
            return true;
         }
      }

      return false;
   }

   public static final int nextWrapIndex(int count) {
      ++selectedIndex;
      if(selectedIndex == count) {
         selectedIndex = 0;
      }

      // Skips every index listed in pathY, wrapping at count. At least one index in 0..count-1
      // must be absent from pathY or this loop never ends.
      while(containsValue((int[])null, selectedIndex, pathY)) {
         ++selectedIndex;
         if(selectedIndex == count) {
            selectedIndex = 0;
         }
      }

      return selectedIndex;
   }

   public static final void shuffleCodes() {
      int[] original = new int[4];

      int i;
      for(i = 0; i < 4; ++i) {
         sequence[i] = codeTable[i][Math.abs(random.nextInt() % codeTable[i].length)];
         original[i] = sequence[i];
      }

      Random shuffler = new Random();

      for(i = 0; i < 4; ++i) {
         // Swap targets are 0..2 only. pickOrder then maps each shuffled position to the codeTable
         // row its code came from. With equal codes, the later row wins.
         int swapWith = Math.abs(shuffler.nextInt()) % 3;
         int temp = sequence[i];
         sequence[i] = sequence[swapWith];
         sequence[swapWith] = temp;
      }

      for(i = 0; i < 4; ++i) {
         for(int j = 0; j < 4; ++j) {
            if(sequence[i] == original[j]) {
               pickOrder[i] = j;
            }
         }
      }

   }

   public static final void drawTitle(Graphics graphics) {
      // Built once after a screen change into backBuffer. needsRedraw then stays set until
      // exitRequested.
      if(needsInit) {
         resetTitleState();
         resetGameState();
         loadMapAssets();
         chooseNextScreen();
         if(cachedSprite == null) {
            cachedSprite = loadSprite("/gamebg2", 0);
         }

         loadLevel(23);
         fontMain.selectPalette(0);
         fontMain.drawTextAligned(backBuffer, labels[85].toLowerCase(), 104, 29, 17);
         int titleIndex;
         if(fastMode) {
            titleIndex = sequence[boardOffsetX];
         } else {
            titleIndex = lastKey;
         }

         fontMain.selectPalette(0);
         fontMain.drawHighlightedText(backBuffer, labels[113 + titleIndex].toLowerCase(), "_", 23, 62, 173, true, 62, 120, false, false, 1);
         paused2 = false;
         needsRedraw = true;
         needsInit = false;
      }

      if(needsRedraw) {
         drawSprite(graphics, (Sprite)null, 0, 0, 0, false);
         int imageIndex = fastMode?sequence[boardOffsetX]:lastKey;
         // 104 is half the 208-pixel width, and half the glyph advance is subtracted to centre the
         // image.
         cachedSprite.drawCellAt(graphics, 1 + imageIndex, 104 - (cachedSprite.getGlyphAdvance(1 + imageIndex) >> 1), 40, 0, 0, 0);
         if(exitRequested) {
            needsRedraw = false;
         }
      }

      if(!needsRedraw) {
         graphics.setClip(32, 198, 176, 10);
         drawSprite(graphics, (Sprite)null, 0, 0, 0, false);
         // The prompt blinks, showing on ticks 3..5 of every 6.
         if(animTick % 6 > 2) {
            fontMain.drawTextAligned(graphics, labels[158], 104, 200, 17);
         }
      }

      drawWordBox(graphics, currentLine, -1, -1);
   }

   public static final void resetTitleState() {
      setPaused(false);
      setIntro(true);
   }

   public static final void resetGameState() {
      setPaused(false);
      setIntro(true);
   }

   public static final void handleFireKey() {
      if(!needsInit) {
         // Actions 6 and 17 drop the cached art and move to screen 12 plus the chosen code.
         // pendingAction is cleared whatever it held, but only once init is done.
         if(pendingAction == 6 || pendingAction == 17) {
            cachedSprite = null;
            releaseResources();
            setScreen(12 + sequence[boardOffsetX]);
            needsInit = true;
            backdrop = null;
         }

         pendingAction = -1;
      }
   }

   public static final void paintFrame2(Graphics graphics, int screen, int rowCount) {
      int cursorRow = selectedIndex;
      if(spriteSheet != null && textFont != null) {
         if(needsInit) {
            loadLevel(16);
            drawMenuScreen(graphics, 0);
            drawHudLabel(graphics, screen);
            answerShown = false;
            allowInput = true;
            needsInit = false;
         }

         if(answerShown) {
            if(currentLine != null) {
               setDialogText(currentLine.substring(currentLine.indexOf("^") + 1, currentLine.length()));
               parseSaveData(commandBuffer.toString().trim());
            }

            drawMenuScreen(graphics, 0);
            drawHudLabel(graphics, screen);
            answerShown = false;
            needsRedraw = false;
         }

         if(!exitRequested && dialogPending) {
            needsRedraw2 = true;
         }

         if(needsRedraw2) {
            if(!answerLocked) {
               if(needsRedraw) {
                  graphics.setClip(0, 0, 208, 208);
                  drawMenuScreen(graphics, 0);
                  if(inputMode != 0) {
                     drawHudLabel(graphics, screen);
                     graphics.setClip(130, 15, 78, 73);
                     lastSprite.drawAndAdvance(inputMode, graphics, 130, 15, true);
                     graphics.setClip(0, 0, 208, 208);
                  }

                  needsRedraw = false;
               } else {
                  graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                  drawMenuScreen(graphics, 0);
               }

               graphics.setClip(0, 0, 208, 208);
            }

            if(endingShown || inputMode == 0) {
               graphics.setClip(0, 0, 208, 208);
               if(helpMode) {
                  drawLayer((Sprite)null, 0, true, 0, 0);
               }

               drawMenuScreen(graphics, 0);
               drawHudLabel(graphics, screen);
            }

            if(focusMode != 0) {
               drawRows(graphics, rowCount);
               if(cachedState >= 3) {
                  // Full redraws repeat every frame until the reveal reaches 3.
                  needsRedraw2 = false;
               }
            } else {
               needsRedraw2 = false;
            }
         }

         long now = System.currentTimeMillis();
         // Time accrues only while unpaused and once every row is revealed. startTime moves on
         // every frame regardless, so a paused or still-revealing stretch is dropped, not counted
         // later.
         if(!paused2 && cachedState >= rowCount - 1) {
            elapsedMillis += now - startTime;
         }

         startTime = now;
         graphics.setClip(0, 0, 208, 208);
         // The cursor appears only after cachedState reaches 3.
         if(cachedState >= 3 && focusMode != 0) {
            spriteSheet.drawAndAdvance(0, graphics, 12, 121 + cursorRow * 24, true);
            spriteSheet.drawCellAt(graphics, 27 + selectedIndex, 16, 122 + cursorRow * 24, 0, 0, 0);
         }

      }
   }

   public static final void drawHudLabel(Graphics graphics, int screen) {
      if(screen == 16) {
         if(endingShown) {
            String message = null;
            if(helpMode) {
               message = labels[167];
               textFont.selectPalette(0);
               textFont.drawHighlightedText(graphics, message.toUpperCase(), "_", 11, 22, 197, true, 29, 73, false, false, 4);
            } else {
               // endingKind must be 1 or 2 here. Otherwise message stays null and toUpperCase
               // throws.
               if(endingKind == 1) {
                  // Shift binds looser than minus, so this is (208 - width) / 2, centring the cell
                  // on the 208-pixel screen.
                  menuSprite.drawCellAt(graphics, 2, 208 - menuSprite.getGlyphAdvance(2) >> 1, 20, 0, 0, 0);
                  message = labels[34];
               } else if(endingKind == 2) {
                  menuSprite.drawCellAt(graphics, 1, 208 - menuSprite.getGlyphAdvance(1) >> 1, 20, 0, 0, 0);
                  message = labels[35];
               }

               textFont.selectPalette(0);
               textFont.drawHighlightedText(graphics, message.toUpperCase(), "_", 11, 29, 202, true, 29, 80, false, false, 4);
               textFont.selectPalette(1);
               if(dialogStep != 13) {
                  textFont.drawTextAligned(graphics, labels[158].toUpperCase(), 104, 136, 17);
               }

            }
         } else {
            if(inputMode == 0) {
               menuSprite.drawCellAt(graphics, 0, 102, 55, 0, 0, 0);
               textFont.selectPalette(0);
               // currentLine must contain '^'. The text before it is the heading and the text
               // after it is the dialog set in paintFrame2.
               textFont.drawHighlightedText(graphics, currentLine.substring(0, currentLine.indexOf("^")).toUpperCase(), "_", 11, 84, 157, true, 84, 151, false, false, 4);
               textFont.selectPalette(1);
               // Progress is shown as answered entries out of slotCount.
               textFont.drawTextAligned(graphics, (new StringBuffer()).append(answeredCount).append("/").append(slotCount).toString(), 104, 77, 17);
            } else {
               graphics.setClip(130, 15, 78, 73);
               lastSprite.drawAndAdvance(inputMode, graphics, 130, 15, true);
               graphics.setClip(0, 0, 208, 208);
               iconSet.drawCellAt(graphics, 0, 1, 19, 0, 0, 0);
               fontSmall.drawCenteredText(graphics, currentLine.substring(0, currentLine.indexOf("^")), 6, 0, 100, true, 21, 19 + iconSet.getGlyphBaseline(0) - 4, 6);
            }

         }
      }
   }

   public static final void drawRows(Graphics graphics, int rowCount) {
       if (textFont != null) {
           // One more row is revealed every 10 ticks. cachedState -1 shows none, and rows past
           // cachedState are not drawn.
           if (animTick % 10 == 0 && cachedState < rowCount) {
               ++cachedState;
           }
           if (cachedState == -1) {
               return;
           }
           
           for (int i = 0; i < rowCount; ++i) {
               if (i > cachedState) {
                   return;
               }
               
               // Draw row background
               spriteSheet.drawCellAt(graphics, 0, 12, 121 + i * 24, 0, 0, 0);
               
               // Draw row number
               spriteSheet.drawCellAt(graphics, 27 + i, 16, 122 + i * 24, 0, 0, 0);
               
               // Get and draw text
               final String text = GameCanvas.lines[GameCanvas.clueStart + GameCanvas.chapterId + 1 + i]
                    .substring(0, GameCanvas.lines[GameCanvas.clueStart + GameCanvas.chapterId + 1 + i].indexOf("^"));
               backSprite.drawCenteredText(graphics, text, 33, 122 + resumeIndex + i * 24, 140, 
                    true, 122 + resumeIndex + i * 24, 122 + resumeIndex + i * 24 + 13, 0);
               
               // Highlight selected row
               if (i == GameCanvas.selectedIndex) {
                   channelIndex = Sprite.maxLineWidth;
                   drawCursor(graphics, false, 0);
               }
           }
       }
   }

}
