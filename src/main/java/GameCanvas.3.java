import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all game state is static and shared. The map is 32 columns wide throughout, with tiles
 * indexed row * 32 + column and flags[28] rows.
 */
public class GameCanvas extends Canvas {
   public boolean running = true;
   public static Font font = Font.getFont(32, 0, 8);
   public boolean loaded = false;
   public boolean active = true;
   public boolean paused = false;
   public boolean visible = true;
   public MainMidlet midlet;
   public static Image backgroundImage;
   public static Image backgroundImage2;
   public boolean dirty = false;
   public boolean busy = false;
   public int frameCount = 0;
   public Image backBuffer;
   public boolean keyHeld = false;
   public boolean keyFire = false;
   public byte[] mapData = new byte[74688];
   public static String scratchpadPrefix = "scratchpad:///0;pos=";
   public static Graphics graphics;
   public static int textOffset;
   public static int[][] config;
   public static long lastTimeMillis;
   public static int cash;
   public static int capitalScaled;
   public static long coins;
   public static int messageStart;
   public static int lineCount;
   public static String[] strings = new String[443];
   public static int pressedKeys;
   public static int inputBits;
   public static int rawInput;
   public static int actionBits;
   public static int actionType;
   public static int[] repeatState = new int[3];
   public static Image[] images;
   public static int currentLevel;
   public static int needRedraw = 1;
   public static int screenWidth;
   public static int screenHeight;
   public static int[] flags = new int[53];
   public static int mode = 0;
   public static int[] tileData = new int[3008];
   public static int viewWidth;
   public static int viewHeight;
   public static int offsetX;
   public static int offsetY;
   public static int viewCol;
   public static int viewRow;
   public static int[][] directionDeltas;
   public static int[][] dirOffsets;
   public static int[][] unitTypes = new int[233][15];
   public static String[] itemNames = new String[233];
   public static int[][] footprintRanges;
   public static int[][] playerSlots = new int[16][14];
   public static int[][][][] animFrames = new int[8][6][][];
   public static String[][] labels = new String[80][];
   public static int[][] levelTable;
   public static int[][] stageTable = new int[80][9];
   public static int[][] corpData = new int[20][12];
   public static int[][] corpLimits = new int[20][5];
   public static int[][] corpBytes = new int[20][3];
   public static int[] corpShorts = new int[20];
   public static int lastIndex;
   public static int battleFlag;
   public static int[][][] drawOffsets = new int[10][][];
   public static Image[] itemImages = new Image[60];
   public static int[] corpStats = new int[4];
   public static int[] stats = new int[25];
   public static int[] costParts = new int[4];
   public static int drawMode;
   public static boolean[] autoSaveFlags = new boolean[2];
   public static int pendingAction = 0;
   public static int[] actionArgs = new int[5];
   public static int cursorCol;
   public static int cursorRow;
   public static int cursor;
   public static int cursorCol2;
   public static int lastRow;
   public static int lastTile;
   public static int endMode;
   public static int[] markers = new int[11];
   public static int[] flagsTable = new int[64];
   public static boolean[] pathFlags = new boolean[64];
   public static long pathCost;
   public static int[] menuState = new int[14];
   public static int[][] menuItems2;
   public static int activeWindow;
   public static int[] msgParams = new int[8];

   /**
    * Each pass reads the input posted in flags[13], flags[14] and flags[23], applies it according
    * to drawMode, redraws what changed, then advances the clock. The clock advances after
    * flushFrame so cash measures the frame just finished.
    */
   public void gameLoop() throws Throwable {
      while (this.loaded) {
         // While hidden, each pass is slowed by a 100 ms sleep but still runs in full.
         if (!this.visible) {
            Thread.sleep(100L);
         }

         pressedKeys = flags[13];
         inputBits = flags[13];
         rawInput = flags[14];
         actionType = flags[23];
         // A fresh key event becomes the single bit 1 << actionType and restarts the repeat timer.
         if (inputBits != 0) {
            inputBits = 1 << actionType;
            repeatState[0] = 0;
            repeatState[1] = 0;
         }

         // Auto-repeat for a held key. repeatState[1] accumulates frame milliseconds (cash); the
         // first repeat fires after 800 ms and later ones every 50 ms. At most one repeat fires
         // per frame, and the surplus carries over. repeatState[2] carries the repeated bit for
         // this frame only. Example: 300 ms frames repeat at 900 ms, leaving 100, then once per
         // frame.
         if (pressedKeys != 0) {
            pressedKeys = 1 << actionType;
            repeatState[1] += cash;
            if (repeatState[0] == 0) {
               if (repeatState[1] >= 800) {
                  repeatState[0] = 1;
                  repeatState[1] -= 800;
                  repeatState[2] = pressedKeys;
               } else {
                  repeatState[2] = 0;
               }
            } else {
               repeatState[2] = 0;
               if (repeatState[1] >= 50) {
                  repeatState[1] -= 50;
                  repeatState[2] = pressedKeys;
               }
            }

            actionBits = repeatState[2] | inputBits;
         } else {
            actionBits = inputBits;
            pressedKeys = inputBits;
         }

         // Posted input is consumed here so each event is handled in one frame only.
         flags[13] = 0;
         flags[14] = 0;
         // The previous position is kept so a rejected move can be undone and the old tile
         // redrawn.
         cursorCol2 = cursorCol;
         lastRow = cursorRow;
         lastTile = cursor;
         if ((rawInput & 16777216) != 0) {
         }

         switch(drawMode) {
         case 1:
            flags[15] = 0;
            flags[16] = 0;
            flags[17] = 0;
            if (actionBits != 0 || pendingAction == 4) {
               // While laying a path or turning, codes 16..19 become direction codes 4, 2, 6 and
               // 8, so they step one tile instead of paging.
               if (pendingAction == 2 || pendingAction == 3) {
                  switch(actionType) {
                  case 16:
                     actionType = 4;
                     break;
                  case 17:
                     actionType = 2;
                     break;
                  case 18:
                     actionType = 6;
                     break;
                  case 19:
                     actionType = 8;
                     break;
                  default:
                     break;
                  }
               }

               // Code 0 only forces a view check through flags[16]. Codes 1..9 step one tile, and
               // codes 10..31 page by half a view.
               if (actionType == 0) {
                  flags[16] = 1;
               } else if (actionType <= 9) {
                  // Rows are staggered, so the column change for a step depends on whether the
                  // current row is even or odd; the row change does not. flags[15] keeps the step
                  // direction for path laying and turning.
                  if ((cursorRow & 1) == 0) {
                     flags[15] = 8;
                     if (actionType < 32) {
                        flags[15] = config[0][actionType];
                     }

                     cursorCol += directionDeltas[0][flags[15]];
                     cursorRow += config[1][flags[15]];
                  } else {
                     flags[15] = 8;
                     if (actionType < 32) {
                        flags[15] = config[0][actionType];
                     }

                     cursorCol += directionDeltas[1][flags[15]];
                     cursorRow += config[1][flags[15]];
                  }
               } else if (actionType < 32) {
                  flags[16] = 1;
                  // The half-page vertical scroll is rounded up to an even number of rows so row
                  // parity, and with it the horizontal stagger, is unchanged. Example: viewHeight
                  // 15 and flags[30] 2 give 5, scrolled as 6.
                  int halfPage = viewHeight / 2 - flags[30];
                  if ((halfPage & 1) != 0) {
                     ++halfPage;
                  }

                  switch(actionType) {
                  case 16:
                     cursorCol -= viewWidth / 2 - flags[29];
                     break;
                  case 17:
                     cursorRow -= halfPage;
                     break;
                  case 18:
                     cursorCol += viewWidth / 2 - flags[29];
                     break;
                  case 19:
                     cursorRow += halfPage;
                     break;
                  default:
                     break;
                  }
               }
            }

            // The cursor is clamped to the 32 columns and flags[28] rows.
            if (cursorCol < 0) {
               cursorCol = 0;
            }

            if (cursorCol >= 32) {
               cursorCol = 31;
            }

            if (cursorRow < 0) {
               cursorRow = 0;
            }

            if (cursorRow >= flags[28]) {
               cursorRow = flags[28] - 1;
            }

            if (cursorCol2 != cursorCol || lastRow != cursorRow || flags[16] != 0 || pendingAction == 4 || flags[31] != 0) {
               messageStart = capitalScaled;
               currentLevel = 1;
               // These are the largest scroll positions. Example: viewWidth 14 gives maxViewCol
               // 17, and maxViewRow likewise keeps three rows back.
               int maxViewCol = 32 - viewWidth - 1;
               int maxViewRow = flags[28] - viewHeight - 3;
               // The view stays put while the cursor is within flags[29] columns and flags[30]
               // rows of its edges, or where the view already touches a map edge. Otherwise it is
               // recentred on the cursor.
               if ((viewCol <= 0 || viewCol + flags[29] - 1 <= cursorCol) && (viewRow <= 0 || viewRow + flags[30] <= cursorRow) && (viewCol >= maxViewCol || viewCol + (viewWidth - flags[29]) >= cursorCol) && (viewRow >= maxViewRow || viewRow + (viewHeight - flags[30] + 2) >= cursorRow) && flags[16] == 0 && flags[31] == 0) {
                  if (pendingAction != 3 && pendingAction != 4) {
                     refreshTile(lastTile);
                  }
               } else {
                  flags[31] = 0;
                  int oldViewCol = viewCol;
                  int oldViewRow = viewRow;
                  viewCol = cursorCol - viewWidth / 2;
                  viewRow = cursorRow - viewHeight / 2;
                  viewCol = Math.max(0, viewCol);
                  viewCol = Math.min(maxViewCol, viewCol);
                  viewRow = Math.max(0, viewRow);
                  viewRow = Math.min(maxViewRow, viewRow);
                  // At the far edges, screen space the last tiles do not fill becomes padding. At
                  // the right edge the view also shifts 8 pixels left for the odd-row stagger.
                  // Example: screenWidth 240 and viewWidth 14 give offsetX 8.
                  int padX = 0;
                  if (viewCol == maxViewCol) {
                     padX = screenWidth - viewWidth * 16;
                  }

                  int padY = 0;
                  if (viewRow == maxViewRow) {
                     padY = screenHeight - (viewHeight + 2) * 4;
                  }

                  offsetX = padX;
                  if (viewCol == maxViewCol) {
                     offsetX -= 8;
                  }

                  offsetY = 4 + padY;
                  // If recentring left the view unchanged, only the old cursor tile needs
                  // redrawing; a real scroll forces the full redraw.
                  if (oldViewCol == viewCol && oldViewRow == viewRow) {
                     if (pendingAction != 3 && pendingAction != 4) {
                        refreshTile(lastTile);
                     }
                  } else {
                     needRedraw = 1;
                  }
               }

               // Example: column 5 of row 3 is tile 101.
               cursor = cursorRow * 32 + cursorCol;
            }

            // flags[4] is the base tile under the cursor, flags[5] its type and flags[6] that
            // type's [3] value.
            flags[4] = resolveTile(cursor);
            flags[5] = tileData[flags[4]] & 255;
            flags[6] = unitTypes[flags[5]][3];
            switch(pendingAction) {
            // An idle cursor reports a corpData entry whose slot head shares the cursor's base
            // tile (msgParams[0] 2). Failing that, it reports a unit on a kind-1 tile
            // (msgParams[0] 3).
            case 0: {
               msgParams[0] = 0;
               int[][] slots = new int[20][2];
               flags[2] = -1;
               int kind = unitTypes[tileTypeAt(cursor)][3];
               if ((kind == 2 || kind == 1) && !isQueued(cursor, 0) && collectSlots(cursor, slots, 0) > 0 && resolveTile(corpLimits[slots[0][0]][slots[0][1]]) == resolveTile(cursor)) {
                  flags[2] = slots[0][0];
                  flags[3] = slots[0][1];
                  msgParams[0] = 2;
                  msgParams[5] = corpData[flags[2]][7];
                  msgParams[2] = 1;
                  if (0 == (stageTable[msgParams[5]][7] & 1)) {
                     msgParams[2] = 0;
                  }

                  msgParams[1] = corpData[flags[2]][2];
               }

               flags[1] = unitAt(cursor);
               if (flags[6] == 1 && flags[2] < 0 && flags[1] >= 0) {
                  msgParams[0] = 3;
                  msgParams[5] = flags[1];
                  msgParams[1] = playerSlots[flags[1]][8];
               }
               break;
            }
            case 2: {
               msgParams[0] = 1;
               // The balance is held in two ints, with stats[3] counting units of 100000000 and
               // stats[2] the rest. A negative total blocks path laying. Example: stats[3] -1 and
               // stats[2] 5 make -99999995.
               if (0L > stats[3] * 100000000L + (long)stats[2]) {
                  pendingAction = 0;
                  loadWithMessage(strings[207], 0);
                  needRedraw = 1;
                  break;
               }

               // flags[21], set below, rejects the move. A value of 1 returns the cursor to
               // lastTile, and 2 also drops the newest step from the path.
               int targetUnit = unitAt(cursor);
               flags[22] = 0;
               flags[21] = 0;
               // flags[18] 1 means the path reached a joinable unit end. The next frame shows
               // strings[229] and sets 2, which commits the path below.
               if (flags[18] != 0) {
                  loadWithMessage(strings[229], 0);
                  flags[18] = 2;
                  needRedraw = 1;
               } else if (lastTile != cursor) {
                  flags[18] = 0;
                  // With steps already laid, the leaving direction is the step from the newest
                  // path tile to lastTile. With none, it is the unit's facing, reversed when
                  // lastTile is not at the unit's front end.
                  if (markers[3] > 0) {
                     actionArgs[1] = stepCost(flagsTable[markers[3] - 1], lastTile);
                  } else if (actionArgs[1] >= 0) {
                     int[] slot = playerSlots[actionArgs[0]];
                     int dir = slot[1];
                     if ((slot[7] & 1) == 0) {
                        if (lastTile != slot[2] + config[6][dir]) {
                           dir = dir + 4 & 7;
                        }
                     } else if (lastTile != slot[2] + dirOffsets[slot[2] / 32 & 1][dir]) {
                        dir = dir + 4 & 7;
                     }

                     actionArgs[1] = dir;
                  }

                  // stepCost gives this move's direction; a negative result leaves the path
                  // unchanged this frame.
                  int stepDir = stepCost(lastTile, cursor);
                  if (stepDir < 0) {
                     break;
                  }

                  // On the first step the path must leave from one end of the unit. turn is the
                  // direction change modulo 8: 0 straight on, 1 or 7 a diagonal bend, 4 a
                  // reversal. Right-angle turns (2 and 6) are refused, while 3, 4 and 5 switch to
                  // the unit's other end. Example: facing 1 and moving in direction 7 gives (1 + 8
                  // - 7) & 7 = 2, refused.
                  if (actionArgs[1] < 0) {
                     pathCost = 0L;
                     int[] slot = playerSlots[actionArgs[0]];
                     int dir = slot[1];
                     int turn = dir + 8 - stepDir & 7;
                     if (turn != 2 && turn != 6) {
                        if (turn > 1 && turn < 7) {
                           dir = dir + 4 & 7;
                        }

                        // Bit 0 of slot[7] selects the neighbour table: config[6] holds one offset
                        // per direction, dirOffsets one per direction and row parity.
                        if ((slot[7] & 1) == 0) {
                           cursor = slot[2] + config[6][dir];
                           actionArgs[1] = dir;
                        } else {
                           int rowParity = slot[2] / 32 & 1;
                           cursor = slot[2] + dirOffsets[rowParity][dir];
                           actionArgs[1] = dir;
                        }

                        // Index arithmetic wraps across row ends (column 31 + 1 is column 0 of the
                        // next row), so a jump of more than 3 columns is treated as a wrapped
                        // neighbour and refused.
                        int colDistance = lastTile % 32 - cursor % 32;
                        if (colDistance < 0) {
                           colDistance = -colDistance;
                        }

                        if (colDistance > 3) {
                           cursor = lastTile;
                           actionArgs[1] = -1;
                        } else {
                           int tileType = tileTypeAt(cursor);
                           int[] type = unitTypes[tileType];
                           // The start tile must be enterable with type[2] 0. On a kind-2 tile,
                           // type[5] values 0 and 2 refuse outright, while 1 and 3 refuse only
                           // when config[2] already links either direction of this axis.
                           if (canMoveOnto(cursor, 8) && type[2] == 0) {
                              if (type[3] == 2) {
                                 switch(type[5]) {
                                 case 0:
                                 case 2:
                                    cursor = lastTile;
                                    actionArgs[1] = -1;
                                    break;
                                 case 1:
                                 case 3:
                                    if ((config[2][tileType] & (1 << dir | 1 << (dir + 4 & 7))) != 0) {
                                       cursor = lastTile;
                                       actionArgs[1] = -1;
                                    }
                                    break;
                                 default:
                                    break;
                                 }
                              }
                           } else {
                              cursor = lastTile;
                              actionArgs[1] = -1;
                           }
                        }
                     } else {
                        cursor = lastTile;
                     }

                     // markers[9] keeps the start direction for linking the first tile on commit.
                     // markers[3] counts pending steps, and markers[0] holds the committed length.
                     markers[9] = actionArgs[1];
                     cursorCol = cursor % 32;
                     cursorRow = cursor / 32;
                     markers[0] = 0;
                     markers[3] = 0;
                  } else {
                     // When extending an existing path, only bends of at most 45 degrees (turn 0,
                     // 1 or 7) go forward. Anything else must back up onto the previous tile or is
                     // refused.
                     int turn = actionArgs[1] + 8 - stepDir & 7;
                     if (turn <= 1 || turn == 7) {
                        int lastBase = resolveTile(lastTile);
                        int[] lastType = unitTypes[tileData[lastBase] & 255];
                        int revisited = 0;

                        // A bend can only be made on a tile that is neither kind 2 nor already on
                        // the path. Going straight (turn 0) is always allowed here.
                        for (int k = markers[3] - 2; k >= 0; --k) {
                           if (flagsTable[k] == lastBase) {
                              revisited = 1;
                              break;
                           }
                        }

                        if (lastType[3] != 2 && revisited == 0 || turn == 0) {
                           // Bit 8192 marks tiles on the path, and flagsTable holds the path in
                           // order, one entry per step.
                           tileData[lastTile] |= 8192;
                           flagsTable[markers[3]] = lastTile;
                           ++markers[3];
                           actionArgs[1] = flags[15];
                           if (!canMoveOnto(cursor, 8)) {
                              flags[21] = 2;
                           } else if (targetUnit >= 0) {
                              int tile = tileData[cursor];
                              int tileKind = tile & 255;
                              if (targetUnit == actionArgs[0]) {
                                 flags[21] = 2;
                              } else if ((tile & 1024) != 0 && (tile & 2048) == 0) {
                                 int[] other = playerSlots[unitAt(cursor)];
                                 int otherDir = other[1];
                                 if (cursor == other[3]) {
                                    otherDir = other[1] + 4 & 7;
                                 }

                                 if ((stepDir & 3) == (otherDir & 3)) {
                                    flags[18] = 1;
                                    markers[10] = stepDir;
                                 } else {
                                    flags[21] = 2;
                                 }
                              } else {
                                 flags[21] = 2;
                              }
                           } else {
                              // The path may cross one of its own earlier tiles only where that
                              // earlier visit went straight, with entry and exit on the same axis.
                              // The first path tile takes its entry axis from the unit's facing.
                              int crossing = 0;
                              int index = markers[3] - 2;
                              while (index >= 0) {
                                 int here = cursor;
                                 if (flagsTable[index] != here) {
                                    --index;
                                    continue;
                                 }

                                 int inDir = playerSlots[actionArgs[0]][1] & 3;
                                 if (index != 0) {
                                    inDir = stepCost(cursor, flagsTable[index - 1]) & 3;
                                 }

                                 if (inDir != (stepCost(cursor, flagsTable[index + 1]) & 3)) {
                                    crossing = 1;
                                 }
                                 break;
                              }

                              int[] type = unitTypes[tileData[cursor] & 255];
                              if (type[3] == 2 && type[5] == 2 || crossing != 0) {
                                 flags[21] = 2;
                              } else if (markers[3] >= 63) {
                                 loadWithMessage(strings[206], 0);
                                 flags[21] = 2;
                                 needRedraw = 1;
                              }
                           }
                        } else {
                           flags[21] = 1;
                        }
                     } else if (markers[3] == 0) {
                        if (targetUnit == actionArgs[0]) {
                           actionArgs[1] = -1;
                        } else {
                           flags[21] = 1;
                        }
                     } else if (cursor == flagsTable[markers[3] - 1]) {
                        --markers[3];
                        tileData[flagsTable[markers[3]]] &= -8193;

                        for (int k = markers[3] - 1; k >= 0; --k) {
                           tileData[flagsTable[k]] |= 8192;
                        }
                     } else {
                        flags[21] = 1;
                     }
                  }

                  refreshTile(lastTile);
                  refreshTile(cursor);
               }

               // For step > 0, pathFlags[step] is true when the step repeats an earlier tile or
               // base, so repeated tiles are paid for once.
               for (int step = markers[3] - 1; step >= 0; --step) {
                  for (int earlier = step - 1; earlier >= 0; --earlier) {
                     if (flagsTable[step] == flagsTable[earlier]) {
                        pathFlags[step] = true;
                        break;
                     }

                     if (resolveTile(flagsTable[step]) == resolveTile(flagsTable[earlier])) {
                        pathFlags[step] = true;
                        break;
                     }

                     pathFlags[step] = false;
                  }
               }

               // Every step costs unitTypes[0][4] * 10000, and a first visit to a base whose type
               // is not kind 2 adds getPrice of that base. Example: [4] = 3 over 4 steps plus one
               // new base priced 500 gives 120500.
               pathCost = 0L;

               for (int step = markers[3] - 1; step >= 0; --step) {
                  pathCost += unitTypes[0][4] * 10000L;
                  if (!pathFlags[step] && unitTypes[tileTypeAt(resolveTile(flagsTable[step]))][3] != 2) {
                     pathCost += 0L + (long)getPrice(resolveTile(flagsTable[step]));
                  }
               }

               // When addMoney refuses the cost, the newest step is dropped. If no step remains,
               // the 4194304 bit is raised, which abandons the path below.
               if (!addMoney(-pathCost, 0)) {
                  --markers[3];
                  tileData[flagsTable[markers[3]]] &= -8193;
                  lastTile = flagsTable[markers[3]];
                  loadWithMessage(strings[207], 0);
                  if (markers[3] <= 0) {
                     inputBits |= 4194304;
                  } else {
                     flags[21] = 1;
                     needRedraw = 1;
                  }
               }

               // A rejected move is undone here: flags[21] 2 also pops the step just pushed, then
               // the cursor returns to lastTile.
               if (flags[21] != 0) {
                  if (flags[21] == 2) {
                     --markers[3];
                     tileData[flagsTable[markers[3]]] &= -8193;
                     lastTile = flagsTable[markers[3]];
                  }

                  cursor = lastTile;
                  cursorCol = cursor % 32;
                  cursorRow = cursor / 32;
                  flags[18] = 0;
               }

               // On commit, the path length moves to markers[0], markers[3] resets, and the cost
               // goes through addMoney mode 1. markers[2] and markers[7] time refreshMarkers
               // below, every 10 clock units.
               if (flags[18] == 2) {
                  flags[22] = 1;
                  markers[0] = markers[3];
                  markers[3] = 0;
                  pendingAction = 0;
                  mode = 1;
                  addMoney(-pathCost, 1);
                  markers[5] = actionArgs[0];
                  markers[6] = targetUnit;
                  markers[2] = capitalScaled;
                  markers[7] = 10;
                  lineCount = 0;
                  flags[18] = 0;
               }

               // 3145760 is 1048576 | 2097152 | 32, the bits of actions 20, 21 and 5; 4194304 is
               // action 22's bit.
               if ((inputBits & 3145760) != 0) {
                  loadWithMessage(strings[233], 0);
                  needRedraw = 1;
               }

               if ((inputBits & 4194304) != 0) {
                  for (int step = markers[3] - 1; step >= 0; --step) {
                     tileData[flagsTable[step]] &= -8193;
                  }

                  markers[3] = 0;
                  pendingAction = 0;
                  needRedraw = 1;
                  msgParams[0] = 0;
                  mode = 1;
                  lineCount = 0;
               }

               if (flags[22] != 0) {
                  if (markers[0] != 1) {
                     int selectedUnit = flags[1];

                     for (int step = markers[0] - 1; step >= 0; --step) {
                        int tile = flagsTable[step];
                        if (unitTypes[tileTypeAt(tile)][3] != 2) {
                           moveUnitTo(tile);
                           tileData[tile] |= 8192;
                        }
                     }

                     // fix up the track links at both ends of the laid path
                     for (int end = 1; end >= 0; --end) {
                        int tile = flagsTable[markers[0] - 1];
                        int dir = markers[10] + 4 & 7;
                        if (end != 0) {
                           tile = flagsTable[0];
                           dir = markers[9];
                        }

                        // A plain tile visited once gets only the link back along the path. One
                        // visited more than once gets both directions of the axis. A kind-2 tile
                        // keeps its config[2] links and adds this axis.
                        int links;
                        if (unitTypes[tileData[tile] & 255][3] != 2) {
                           int visits = 0;

                           for (int k = markers[0] - 1; k >= 0; --k) {
                              if (flagsTable[k] == tile) {
                                 ++visits;
                              }
                           }

                           links = 1 << dir | 1 << (dir + 4 & 7);
                           if (visits == 1) {
                              links = 1 << (dir + 4 & 7);
                           }
                        } else {
                           links = config[2][tileData[tile] & 255] | 1 << dir | 1 << (dir + 4 & 7);
                        }

                        // Only bit 256 of the old tile word survives; the rest becomes the packed
                        // links.
                        tileData[tile] = tileData[tile] & 256 | packSlots(links);
                     }
                  } else {
                     // A one-tile path links that tile from the reverse of the start direction to
                     // the arrival direction, then regroup runs on markers[5] and the join markers
                     // are cleared.
                     markers[0] = 0;
                     int tile = flagsTable[0];
                     int links = 0;
                     if (unitTypes[tileData[tile] & 255][3] == 2) {
                        links = config[2][tileData[tile] & 255];
                     }

                     int allLinks = links | (1 << (markers[9] + 4 & 7) | 1 << (markers[10] & 7));
                     tileData[tile] = tileData[tile] & 256 | packSlots(allLinks);
                     refreshTile(tile);
                     regroup(markers[5], true);
                     markers[5] = -1;
                     markers[6] = -1;
                  }
               }

               inputBits = 0;
               break;
            }
            // While turning a placed entry (pendingAction 3), the cursor is held in place and keys
            // only choose among the directions the tile allows.
            case 3: {
               int dir = Math.max(0, actionArgs[1]);
               if (cursor != lastTile) {
                  cursorCol = cursorCol2;
                  cursorRow = lastRow;
                  cursor = cursorRow * 32 + cursorCol;
                  dir = flags[15];
               }

               // allowed is a direction bitmask. A kind-1 unit allows its facing and/or its
               // reverse as canStep permits, kind 2 uses the tile's config[2] links, and kind 11
               // the axis of unitTypes[..][5].
               int allowed = 0;
               int tileType = tileTypeAt(cursor);
               switch(unitTypes[tileType][3]) {
               case 1: {
                  int unit = unitAt(cursor);
                  int unitDir = playerSlots[unit][1];
                  if (canStep(unit, 8, false)) {
                     allowed = 1 << unitDir;
                  }

                  if (canStep(unit, 9, false)) {
                     allowed |= 1 << (unitDir + 4 & 7);
                  }
                  break;
               }
               case 2:
                  allowed = config[2][tileData[cursor] & 255];
                  break;
               case 11: {
                  int fixedDir = unitTypes[tileType][5];
                  allowed = 1 << fixedDir | 1 << (fixedDir + 4 & 7);
                  break;
               }
               default:
                  break;
               }

               // search outward from the current direction: 0, +1, -1, +2, -2, ...
               int offset = 0;

               // The eight tries cover offsets 0, 1, -1, 2, -2, 3, -3, 4, so every direction is
               // tested. If none is allowed, dir keeps its value.
               for (int tries = 0; tries < 8; ++tries) {
                  int candidate = dir + offset & 7;
                  if ((allowed & 1 << candidate) != 0) {
                     dir = candidate;
                     break;
                  }

                  offset = -offset;
                  if (offset >= 0) {
                     ++offset;
                  }
               }

               // config[8][0] is the arrow direction to draw, [1] the one last drawn and [2] its
               // tile. Bit 0 of lastIndex requests one sprite pass.
               if (dir != actionArgs[1]) {
                  actionArgs[1] = dir;
                  config[8][0] = actionArgs[1];
                  config[8][2] = cursor;
                  lastIndex = 1;
               }

               // Confirming charges actionArgs[4] and sets state 2, which makes the entry drawn.
               // The head entry [0] goes one tile ahead, while entries 1..4 and the three
               // directions all start on the cursor tile. -5 is ~4, clearing that bit of
               // corpData[corp][0].
               if ((inputBits & 3145760) != 0) {
                  pendingAction = 0;
                  needRedraw = 1;
                  mode = 1;
                  lastIndex = 0;
                  battleFlag = 0;
                  addMoney((long)(-actionArgs[4]), 2);
                  actionArgs[4] = 0;
                  int corp = actionArgs[0];
                  corpData[corp][8] = 2;
                  corpLimits[corp][0] = cursor + dirOffsets[cursor / 32 & 1][actionArgs[1]];

                  for (int k = 4; k >= 1; --k) {
                     corpLimits[corp][k] = cursor;
                  }

                  for (int k = 2; k >= 0; --k) {
                     corpBytes[corp][k] = actionArgs[1];
                  }

                  corpData[corp][0] &= -5;
                  lineCount = 0;
               } else if ((inputBits & 4194304) != 0) {
                  pendingAction = 0;
                  needRedraw = 1;
                  mode = 1;
                  lastIndex = 0;
                  battleFlag = 0;
                  lineCount = 0;
               }

               inputBits = 0;
               break;
            }
            // In follow mode the cursor tracks corpLimits[corp][1]. The status line is rebuilt
            // only when viewCol, viewRow or info[2] differ from actionArgs[1..3].
            case 4: {
               int corp = actionArgs[0];
               cursor = corpLimits[corp][1];
               cursorCol = cursor % 32;
               cursorRow = cursor / 32;
               actionType = 32;
               if ((inputBits & 4194304) != 0) {
                  pendingAction = 0;
                  mode = 1;
                  endMode = 0;
               } else {
                  int[] info = corpData[corp];
                  msgParams[0] = 2;
                  if (actionArgs[1] != viewCol || actionArgs[2] != viewRow || actionArgs[3] != info[2]) {
                     msgParams[2] = 1;
                     if (0 == (stageTable[info[7]][7] & 1)) {
                        msgParams[2] = 0;
                     }

                     msgParams[1] = info[2];
                     actionArgs[3] = info[2];
                     currentLevel = 1;
                  }

                  endMode = 1;
               }

               inputBits = 0;
               break;
            }
            case 5:
               if (lastTile >= 0) {
                  cursor = lastTile;
                  cursorCol = cursor % 32;
                  cursorRow = cursor / 32;
               }

               if ((inputBits & 4194304) != 0) {
                  pendingAction = 0;
                  mode = 1;
               } else {
                  int[] slot = playerSlots[actionArgs[0]];
                  msgParams[0] = 3;
                  if (actionArgs[3] != slot[8]) {
                     msgParams[1] = slot[8];
                     actionArgs[3] = slot[8];
                     currentLevel = 1;
                  }
               }

               endMode = 1;
               inputBits = 0;
               break;
            // The cost starts from costParts[0] + costParts[1] * 100000000. It then adds getPrice
            // for each distinct base in the reachable area, skipping the three tiles
            // computeMovePath returns in excluded.
            case 6: {
               endMode = 2;
               if ((inputBits & 4194304) != 0) {
                  lineCount = 0;
                  pendingAction = 0;
                  mode = 1;
                  endMode = 0;
                  needRedraw = 1;
                  inputBits = 0;
                  break;
               }

               long cost = (long)costParts[0] + (long)costParts[1] * 100000000L;
               int[] excluded = new int[3];
               int pathDir = computeMovePath(cursor, actionArgs[0], excluded);
               if (pathDir >= 0) {
                  int[] reachable = getReachableTiles(cursor, pathDir);
                  if (reachable != null) {
                     int[] counted = new int[reachable.length];
                     int countedCount = 0;

                     for (int k = reachable.length - 1; k >= 0; --k) {
                        if (excluded[0] != reachable[k] && excluded[1] != reachable[k] && excluded[2] != reachable[k]
                              && countedCount < addUnique(counted, countedCount, resolveTile(reachable[k]))) {
                           if (canMoveOnto(reachable[k], pathDir)) {
                              cost += (long)getPrice(reachable[k]);
                           }

                           ++countedCount;
                        }
                     }
                  }
               }

               // The cost is split back into two ints for the status bar. Example: 250000123 gives
               // msgParams[6] 50000123 and [7] 2.
               msgParams[6] = (int)(cost % 100000000L);
               msgParams[7] = (int)(cost / 100000000L);
               msgParams[0] = 4;
               if (actionBits != 0) {
                  currentLevel = 1;
               }

               if ((inputBits & 3145760) != 0) {
                  lineCount = 0;
                  if (!addMoney(-cost, 0)) {
                     loadWithMessage(strings[207], 0);
                  } else {
                     int[] selection;
                     if (null == (selection = selectUnits(cursor, (int[])null, costParts[3]))) {
                        loadWithMessage(strings[209], 0);
                     } else {
                        int limit = menuItems2[menuState[2]][1];
                        int placed;
                        // A positive result means success; otherwise its negation is the index of
                        // the message in strings.
                        if ((placed = placeUnit(cursor, limit, true)) > 0) {
                           int neighbor = neighborIndex(cursor, flags[0]);
                           // A cursor on a tile with bit 4096 uses images[38] instead of
                           // images[40].
                           tileData[neighbor] |= 4096;
                           addMoney(-cost, 2);
                           selectUnits(cursor, selection, costParts[3]);
                        } else {
                           loadWithMessage(strings[-placed], 0);
                           needRedraw = 1;
                        }
                     }
                  }

                  pendingAction = 0;
                  mode = 1;
                  endMode = 3;
               }

               inputBits = 0;
               break;
            }
            default:
               break;
            }

            if (pressedKeys != 0) {
               // From the map, actions 5 and 20 open menu 31 unless flags[43] is set; action 21
               // opens menu 15.
               if (flags[43] == 0 && (inputBits & 1048608) != 0) {
                  drawMode = 2;
                  menuState[0] = 31;
                  inputBits = 0;
               }

               if ((inputBits & 2097152) != 0) {
                  drawMode = 2;
                  menuState[0] = 15;
                  mode = 2;
               }
            }
            break;
         case 2:
            handleKeyPress();
            break;
         case 5:
            // In drawMode 5, only actions 5 and 20 return to the map, with a full redraw.
            if (inputBits != 0) {
               switch(actionType) {
               case 5:
               case 20:
                  drawMode = 1;
                  needRedraw = 1;
                  break;
               default:
                  break;
               }
            }
            break;
         default:
            break;
         }

         if (markers[0] > 0 && capitalScaled > markers[2] + markers[7]) {
            markers[2] = capitalScaled;
            refreshMarkers();
         }

         // For a full redraw, the base of every visible cell is gathered, with one extra column
         // and three extra rows. They are sorted so each base is drawn once in ascending index,
         // and lower rows paint over higher ones.
         if (needRedraw != 0) {
            System.out.println("Draw AllMap");
            currentLevel = 1;
            lastIndex |= 1;
            int firstCol = Math.max(0, viewCol);
            int firstRow = Math.max(0, viewRow);
            int lastCol = Math.min(31, viewCol + viewWidth);
            int lastVisibleRow = Math.min(flags[28] - 1, viewRow + viewHeight + 2);
            int count = 0;
            int[] tiles = new int[(viewWidth + 1) * (viewHeight + 3)];

            for (int row = lastVisibleRow - firstRow; row >= 0; --row) {
               for (int col = lastCol - firstCol; col >= 0; --col) {
                  tiles[count] = resolveTile((row + firstRow) * 32 + (col + firstCol));
                  ++count;
               }
            }

            sortByKey(tiles, null, 0, count - 1);
            int prevRow = -1;
            int prevCol = -1;
            int drawX = 0;
            int drawY = 0;
            int prevTile = -1;

            // Positions are tracked incrementally: 4 pixels per row, 16 per column, and odd rows
            // shifted 8. Example: with zero offsets and the view at 0,0, tile 101 is drawn at 88,
            // 12.
            for (int k = 0; k < count; ++k) {
               int tile = tiles[k];
               if (tile != prevTile) {
                  int tileRow = tile / 32;
                  if (prevRow != tileRow) {
                     if (prevRow < 0) {
                        drawY = offsetY + (tileRow - viewRow) * 4;
                     } else {
                        drawY += 4 * (tileRow - prevRow);
                     }

                     prevRow = tileRow;
                     prevCol = tile % 32;
                     drawX = offsetX + (prevCol - viewCol) * 16;
                     if ((tileRow & 1) != 0) {
                        drawX += 8;
                     }
                  } else {
                     int tileCol = tile % 32;
                     drawX += 16 * (tileCol - prevCol);
                     prevCol = tileCol;
                  }

                  drawTile(tileData[tile], drawX, drawY);
                  prevTile = tile;
               }
            }

            needRedraw = 0;
         }

         // When the arrow direction changes, the tile under the old arrow is redrawn first so the
         // old arrow disappears.
         if (config[8][0] >= 0 && config[8][0] != config[8][1] && config[8][1] >= 0) {
            refreshTile(cursor + dirOffsets[cursor / 32 & 1][config[8][1]]);
         }

         // The sprite pass for placed entries runs every map frame unless battleFlag is set, or
         // whenever lastIndex asks for it. animate runs only on ordinary passes.
         if (drawMode == 1 && battleFlag == 0 || lastIndex != 0) {
            if (lastIndex == 0 && lineCount == 0) {
               animate(cash);
            }

            Image[] sprites = itemImages;
            int[] spriteX = drawOffsets[1][0];
            int[] spriteY = drawOffsets[1][1];
            int[] spriteFrame = drawOffsets[1][2];
            int[] spriteKeys = drawOffsets[7][0];
            int[] spriteOrder = drawOffsets[7][1];
            int[] dirtyTiles = drawOffsets[3][0];
            int[] dirtyGroups = drawOffsets[3][1];
            int clipCount = 0;
            int[] clipLeft = drawOffsets[4][0];
            int[] clipTop = drawOffsets[4][1];
            int[] clipRight = drawOffsets[4][2];
            int[] clipBottom = drawOffsets[4][3];
            int groupCount = 0;
            int[] groupSizes = drawOffsets[5][1];
            int[][] groupClips = drawOffsets[6];
            int spriteCount = 0;
            int dirtyCount = 0;
            int extraCount = 0;
            int keyCount = 0;

            // Only entries in state 2 are drawn. corpLimits holds stageInfo[6] + 2 positions, and
            // segment part sits at positions[part + 1].
            for (int corp = 19; corp >= 0; --corp) {
               if (corpData[corp][8] == 2) {
                  int[] corpInfo = corpData[corp];
                  int stage = corpInfo[7];
                  int[] stageInfo = stageTable[stage];
                  int[] positions = corpLimits[corp];
                  int[] directions = corpBytes[corp];
                  int length = stageInfo[6];
                  int progress = corpShorts[corp];

                  for (int part = length - 1; part >= 0; --part) {
                     int dir = directions[part];
                     int pos = positions[part + 1];
                     if (pos >= 0 && pos <= 32 * flags[28]) {
                        int[] screen = tileToScreen(pos);
                        int baseShiftX = 0;
                        int baseShiftY = 0;
                        int left;
                        int top;
                        // Segments below corpInfo[9] slide from their tile by progress shifted per
                        // direction, with the signs taken from drawOffsets[8][1] and [3]. The -8
                        // and -14 place the 16-pixel sprite over the tile point. Later segments
                        // also get an edge nudge when the next position is on the map border.
                        if (part < corpInfo[9]) {
                           left = screen[0] + (progress >> drawOffsets[8][0][dir]) - 8;
                           if (drawOffsets[8][1][dir] == 0) {
                              left = screen[0] - (progress >> drawOffsets[8][0][dir]) - 8;
                           }

                           top = screen[1] + (progress >> drawOffsets[8][2][dir]) - 14;
                           if (drawOffsets[8][3][dir] == 0) {
                              top = screen[1] - (progress >> drawOffsets[8][2][dir]) - 14;
                           }
                        } else {
                           int nextCol = positions[part + 2] % 32;
                           int nextRow = positions[part + 2] / 32;
                           int edgeX = 0;
                           int edgeY = 0;
                           switch(dir & 3) {
                           case 0:
                              if (nextRow <= 1) {
                                 edgeY = -8;
                                 break;
                              }

                              if (nextRow >= flags[28] - 2) {
                                 edgeY = 8;
                              }
                              break;
                           case 1:
                              if (nextCol < 31 && nextRow > 0) {
                                 if (nextCol > 0 && nextRow < flags[28] - 1) {
                                    break;
                                 }

                                 edgeX = -8;
                                 edgeY = 4;
                                 break;
                              }

                              edgeX = 8;
                              edgeY = -4;
                              break;
                           case 2:
                              if (nextCol >= 31) {
                                 edgeX = 16;
                                 break;
                              }

                              if (nextCol <= 0) {
                                 edgeX = -16;
                              }
                              break;
                           case 3:
                              if (nextCol > 0 && nextRow > 0) {
                                 if (nextCol < 31 && nextRow < flags[28] - 1) {
                                    break;
                                 }

                                 edgeX = 8;
                                 edgeY = 4;
                                 break;
                              }

                              edgeX = -8;
                              edgeY = -4;
                              break;
                           default:
                              break;
                           }

                           int dx = progress >> drawOffsets[8][0][dir];
                           if (drawOffsets[8][1][dir] == 0) {
                              dx = -dx;
                           }

                           left = screen[0] + dx - 8 + edgeX;
                           int dy = progress >> drawOffsets[8][2][dir];
                           top = screen[1] + dy - 14 + edgeY;
                           if (drawOffsets[8][3][dir] == 0) {
                              top = screen[1] - dy - 14 + edgeY;
                           }
                        }

                        if (left >= -16 && left <= screenWidth && top >= -10 && top <= screenHeight) {
                           // Each sprite gets two sort keys, tile << 1 plus a low bit, one for
                           // each tile its segment spans, and >> 1 recovers the tile. The lower
                           // tile index gets the odd key, so at a shared tile even keys sort
                           // first. The sprite is drawn once per key, clipped to the area around
                           // that key's tile, right after that tile.
                           spriteKeys[keyCount] = positions[part] << 1;
                           spriteKeys[keyCount + 1] = (positions[part + 1] << 1) + 1;
                           if (positions[part] < positions[part + 1]) {
                              spriteKeys[keyCount] = (positions[part] << 1) + 1;
                              spriteKeys[keyCount + 1] = positions[part + 1] << 1;
                           }

                           spriteOrder[keyCount] = spriteCount;
                           spriteOrder[keyCount + 1] = spriteCount;
                           keyCount += 2;
                           spriteX[spriteCount] = left;
                           spriteY[spriteCount] = top;
                           // With bit 0 of stageTable[stage][7] clear, the frame is the axis. The
                           // exception: when the level's first two images differ, part 0 takes the
                           // full direction and part 2 its reverse. With the bit set, part 0 uses
                           // the level image, and other parts use images[219], or images[220] up
                           // to corpInfo[2].
                           if (0 == (stageTable[stage][7] & 1)) {
                              int axis = dir & 3;
                              int level = stageTable[stage][8];
                              int frame = dir & 3;
                              if (length > 1 && levelTable[level][0] != levelTable[level][1]) {
                                 if (part == 0) {
                                    frame = dir;
                                 }

                                 if (part == 2) {
                                    frame = dir + 4 & 7;
                                 }
                              }

                              sprites[spriteCount] = images[levelTable[stageTable[stage][8]][part]];
                              spriteFrame[spriteCount] = frame;
                           } else {
                              int frame = dir & 3;
                              if (part == 0) {
                                 sprites[spriteCount] = images[levelTable[stageTable[stage][8]][part]];
                              } else {
                                 sprites[spriteCount] = images[219];
                                 if (part <= corpInfo[2]) {
                                    sprites[spriteCount] = images[220];
                                 }
                              }

                              spriteFrame[spriteCount] = frame;
                           }

                           ++spriteCount;
                        }
                     }
                  }

                  // Each distinct tile under the entry becomes a dirty area: a 16 x 11 clip above
                  // its tile point, trimmed at screenHeight, in a group of its own.
                  for (int part = length + 1; part >= 0; --part) {
                     int pos = positions[part];
                     if (addUnique(dirtyTiles, dirtyCount, pos) != dirtyCount) {
                        int[] screen = tileToScreen(pos);
                        clipLeft[clipCount] = screen[0] - 8;
                        clipTop[clipCount] = screen[1] - 11;
                        clipRight[clipCount] = screen[0] + 8;
                        clipBottom[clipCount] = screen[1] + 0;
                        if (clipRight[clipCount] >= 0 && clipLeft[clipCount] <= screenWidth && clipBottom[clipCount] >= 0 && clipTop[clipCount] <= screenHeight) {
                           if (clipBottom[clipCount] > screenHeight) {
                              clipBottom[clipCount] = screenHeight;
                           }

                           groupClips[groupCount][0] = clipCount;
                           groupSizes[groupCount] = 1;
                           dirtyGroups[dirtyCount] = groupCount;
                           ++dirtyCount;
                           ++groupCount;
                           ++clipCount;
                        }
                     }
                  }
               }
            }

            // spread each dirty area to the surrounding tiles that may overlap it
            int totalDirty = dirtyCount;

            for (int k = dirtyCount - 1; k >= 0; --k) {
               int group = dirtyGroups[k];
               int tile = dirtyTiles[k];
               int parity = tile / 32 & 1;

               // Neighbour offsets come from drawOffsets[9] by row parity. Offset number k counts
               // only when the neighbour's type value [8] is at least k / 3, and the last three
               // always count. A base not yet listed becomes a new dirty tile that takes over the
               // source group's first clip. One already listed adds that clip to its own group.
               for (int around = 16; around >= 0; --around) {
                  int neighbor = tile + drawOffsets[9][parity][around];
                  if (neighbor >= 0 && neighbor < 32 * flags[28]) {
                     int base = resolveTile(neighbor);
                     if (unitTypes[tileData[base] & 255][8] >= around / 3 || around >= 14) {
                        int found = keyIndex(dirtyTiles, totalDirty, base);
                        if (found < 0) {
                           dirtyTiles[totalDirty] = base;
                           dirtyGroups[totalDirty] = groupCount;
                           groupClips[groupCount][0] = groupClips[group][0];
                           groupSizes[groupCount] = groupSizes[group];
                           ++groupCount;
                           ++totalDirty;
                        } else {
                           int foundGroup = dirtyGroups[found];
                           int size = groupSizes[foundGroup];
                           groupSizes[foundGroup] = addUnique(groupClips[foundGroup], size, groupClips[group][0]);
                        }
                     }
                  }
               }
            }

            // Both lists are sorted by tile so tiles and sprites merge in one ascending walk.
            sortByKey(dirtyTiles, dirtyGroups, 0, totalDirty - 1);
            sortByKey(spriteKeys, spriteOrder, 0, keyCount - 1);
            int nextSprite = 0;

            for (int k = 0; k < totalDirty; ++k) {
               int group = dirtyGroups[k];
               int base = resolveTile(dirtyTiles[k]);
               int[] screen = tileToScreen(base);

               for (int clipIndex = groupSizes[group] - 1; clipIndex >= 0; --clipIndex) {
                  int clip = groupClips[group][clipIndex];
                  setClip(clipLeft[clip], clipTop[clip], clipRight[clip] - clipLeft[clip], clipBottom[clip] - clipTop[clip]);
                  drawTile(tileData[base], screen[0], screen[1]);
               }

               // After each dirty tile, the sprites keyed to the next sprite tile are drawn if
               // that tile comes before the next dirty tile. Past the last dirty tile, 327676
               // stands in as that bound.
               int nextTile = 327676;
               if (k + 1 < totalDirty) {
                  nextTile = dirtyTiles[k + 1];
               }

               if (nextSprite < keyCount && spriteKeys[nextSprite] >> 1 < nextTile) {
                  int firstKey = spriteKeys[nextSprite] >> 1;

                  do {
                     int sprite = spriteOrder[nextSprite];
                     int[] pos = tileToScreen(spriteKeys[nextSprite] >> 1);
                     int clipX = pos[0] - 8;
                     int clipY = Math.min(screenHeight, pos[1] - 11);
                     setClip(clipX, clipY, pos[0] + 8 - clipX, Math.min(screenHeight, pos[1] + 0) - clipY);
                     drawImageWidth(sprites[sprite], spriteX[sprite], spriteY[sprite], spriteFrame[sprite] * 16, 16);
                  } while (++nextSprite < keyCount && spriteKeys[nextSprite] >> 1 <= firstKey);
               }
            }

            resetClip();
            lastIndex &= 2;
         }

         // The cursor overlay is skipped in follow mode (endMode 1) and in menus. endMode 2 erases
         // the old reachable area and shows the new one with images[38]; endMode 3 only erases,
         // then falls back to the plain cursor.
         if (endMode != 1 && drawMode != 2) {
            if (endMode == 2 || endMode == 3) {
               if (lastTile != cursor) {
                  int[] area = getReachableTiles(lastTile, actionArgs[0]);
                  if (area != null) {
                     for (int k = area.length - 1; k >= 0; --k) {
                        refreshTile(area[k]);
                     }
                  } else {
                     refreshTile(lastTile);
                  }
               }

               if (unitTypes[tileTypeAt(cursor)][3] == 2 && unitTypes[actionArgs[0]][3] == 1 || endMode == 3) {
                  endMode = 0;
               } else {
                  int[] area = getReachableTiles(cursor, actionArgs[0]);
                  if (area == null) {
                     endMode = 0;
                  } else if (area.length > footprintRanges[unitTypes[actionArgs[0]][2]][1]) {
                     for (int k = area.length - 1; k >= 0; --k) {
                        int[] screen = tileToScreen(area[k]);
                        screen[0] -= 8;
                        screen[1] -= 8;
                        drawImageClipped(images[38], screen[0], screen[1]);
                     }
                  } else {
                     endMode = 0;
                  }
               }
            }

            if (endMode == 0) {
               int[] screen = tileToScreen(cursor);
               screen[0] -= 8;
               screen[1] -= 8;
               if ((tileData[resolveTile(cursor)] & 4096) != 0) {
                  drawImageClipped(images[38], screen[0], screen[1]);
               } else {
                  drawImageClipped(images[40], screen[0], screen[1]);
               }
            }

            resetClip();
         }

         // images[203] holds one 16 x 7 frame per direction at x = direction * 16. config[8][1]
         // records the drawn direction, so the arrow is drawn once per change.
         if (config[8][0] >= 0 && config[8][0] != config[8][1]) {
            int arrowTile = config[8][2];
            int arrowDir = config[8][0];
            int[] screen = tileToScreen(arrowTile + dirOffsets[arrowTile / 32 & 1][arrowDir]);
            drawImageRegion(images[203], screen[0] - 8, screen[1] - 8, arrowDir * 16, 0, 16, 7);
            config[8][1] = arrowDir;
            resetClip();
         }

         if (menuState[4] != 0) {
            if (autoSaveFlags[0]) {
               reset();
            } else {
               drawMenu();
            }

            menuState[4] = 0;
         }

         if (flags[10] != 0) {
            if (activeWindow != 0) {
               drawWindow();
            }

            flags[10] = 0;
         }

         if (flags[8] != 0) {
            drawGraph();
            flags[8] = 0;
         }

         // While msgParams[3] is 1, the bar is redrawn once msgParams[4] clock units have passed
         // since messageStart.
         if (msgParams[3] == 1 && capitalScaled - messageStart >= msgParams[4]) {
            msgParams[3] = 2;
            currentLevel = 1;
         }

         // The status bar is an 18-pixel strip starting at y = screenHeight, below the map area,
         // and is skipped while flags[43] is set.
         if (currentLevel == 1 && flags[43] == 0) {
            currentLevel = 0;
            graphics.setColor(255, 255, 255);
            int barTop = screenHeight;
            graphics.fillRect(0, barTop, screenWidth, 18);
            graphics.setColor(0, 0, 0);
            switch(msgParams[0]) {
            case 0: {
               // For 200 clock units after a cursor move, the bar shows a corpStats[0] amount and
               // the name of the tile under the cursor.
               if (capitalScaled - messageStart < 200 && (menuState[0] == 0 || menuState[0] == 31)) {
                  formatAmount(2, barTop + textOffset, screenWidth - 78, 34, corpStats[0], 0);
                  int tile = tileData[cursor];
                  // Bit 512 marks part of a larger object. Bits 4-7 and 0-3 hold the column and
                  // row offsets to its base, each biased by 8. Example: nibbles 7 and 6 point one
                  // column left and two rows up.
                  if ((tile & 512) != 0) {
                     tile = tileData[cursor + ((tile >> 4 & 15) - 8) + ((tile & 15) - 8) * 32];
                  }

                  int stringWidth = Font.getDefaultFont().stringWidth(itemNames[tile & 255]);
                  graphics.drawString(itemNames[tile & 255], screenWidth - stringWidth - 2, barTop + textOffset, 20);
                  msgParams[3] = 1;
                  msgParams[4] = 20;
                  break;
               }

               // game date: 30-day months, 12 months a year
               int days = corpStats[3] / 24;
               // Example: corpStats[3] 1000 is day 41, shown as month 2, day 12.
               String date = days / 30 % 12 + 1 + strings[282] + (days % 30 + 1);
               graphics.drawString(date, 2, barTop + textOffset, 20);
               formatAmount(screenWidth - 2, barTop + textOffset, 84, 3, stats[2], stats[3]);
               msgParams[3] = 0;
               break;
            }
            case 1:
               graphics.drawString(strings[95] + formatAmount(0, 0, 84, 18, pathCost, 0), 0, barTop + textOffset, 20);
               msgParams[3] = 0;
               break;
            case 2: {
               graphics.drawString(labels[msgParams[5]][0], 0, barTop + textOffset, 20);
               int offset = 0;
               String text;
               int textWidth;
               // The width assumes 6 pixels per digit plus 12. Example: 45 is shown doubled as 90,
               // with width 24.
               if (msgParams[2] == 0) {
                  text = msgParams[1] + strings[275];
                  textWidth = String.valueOf(msgParams[1]).length() * 6 + 12;
               } else {
                  text = msgParams[1] * 2 + strings[276];
                  textWidth = String.valueOf(msgParams[1] * 2).length() * 6 + 12;
               }

               graphics.drawString(text, screenWidth - textWidth, barTop + textOffset, 20);
               msgParams[3] = 0;
               break;
            }
            case 3:
               graphics.drawString(itemNames[flags[5]], 1, barTop + textOffset, 20);
               formatAmount(screenWidth - 1, barTop + textOffset, screenWidth - 86, 43, msgParams[1], 0);
               msgParams[3] = 0;
               currentLevel = 1;
               break;
            case 4:
               graphics.drawString(strings[95] + formatAmount(0, 0, 84, 18, msgParams[6], msgParams[7]), 0, barTop + textOffset, 20);
               msgParams[3] = 0;
               currentLevel = 1;
               break;
            default:
               break;
            }

            msgParams[0] = 0;
         }

         flushFrame();
         long now = System.currentTimeMillis();
         // cash is this frame's real length in milliseconds and feeds the key repeat and animate
         // on the next pass.
         cash = (int)(now - lastTimeMillis);
         lastTimeMillis = now;

         // coins is the real time the clock has been advanced to. Each whole 100 ms adds 30 clock
         // units on the map, or 230 while paused, and any remainder carries over. Outside the map,
         // or while lineCount is set, time passes without advancing the clock. Example: 350 ms
         // gives three steps, 90 units.
         while(now - coins >= 100L) {
            if (drawMode == 1 && lineCount == 0) {
               capitalScaled += 30;
               if (paused) {
                  capitalScaled += 200;
               }
            }

            coins += 100L;
         }

         if (capitalScaled / 100 > corpStats[3] && menuState[4] == 0) {
            update(100, false);
         }

         // While autoSaveFlags[1] stays set, this loop keeps the clock running without drawing.
         // Each pass adds one unit per 100 ms and runs update once for every hundred boundary
         // crossed. coins and lastTimeMillis are reset so normal timing resumes without a jump.
         // Example: capitalScaled 1298 and 500 ms give 1303 and one update.
         if (autoSaveFlags[1]) {
            if (menuState[0] != 0) {
               reset();
            }

            while(autoSaveFlags[1]) {
               int elapsed = (int)(System.currentTimeMillis() - lastTimeMillis);
               int hours = (capitalScaled + elapsed / 100) / 100 - capitalScaled / 100;
               if (hours > 0) {
                  for (int k = 0; k < hours; ++k) {
                     update(100, true);
                  }
               }

               coins = lastTimeMillis = System.currentTimeMillis();
               capitalScaled += elapsed / 100;
            }
         }
      }

   }
}
