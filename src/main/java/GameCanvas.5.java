import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {
	public boolean running = true;

	public static Font font = Font.getFont(32, 0, 8);

	public boolean loaded = false;
	public boolean active = true;
	public boolean paused = false;
	public A504i midlet;
	public static Image backgroundImage;
	public static Image backgroundImage2;
	public boolean dirty = false;
	public boolean busy = false;
	public int state = 0;

	public boolean dirty2 = false;
	public static String scratchpadPrefix = "scratchpad:///0;pos=";
	public static int[][] config;

	public static long coins;

	public static int lineCount;
	public static String[] strings = new String[443];

	public static int inputBits;
	public static int actionType;

	public static int refreshFlag = 1;
	public static int[] flags = new int[53];

	public static int mode = 0;
	public static int[] tileData = new int[3008];

	public static int[] displayValues = new int[7];

	public static int[][] unitTypes = new int[233][15];

	public static String[] itemNames = new String[233];

	public static int[][] playerSlots = new int[16][14];

	public static int[][][] groupLayouts = new int[16][][];

	public static int[] groupIndex = new int[16];

	public static String[][] labels = new String[80][];

	public static int[][] levelTable;

	public static int[][] stageTable = new int[80][9];

	public static int[][] corpData = new int[20][12];

	public static int[][] corpLimits = new int[20][5];

	public static int[][] corpBytes = new int[20][3];

	public static int[][][] corpPairs = new int[20][16][2];

	public static int battleFlag;

	public static int[] stats = new int[25];

	public static int[] costParts = new int[4];

	public static int drawMode;

	public static int pendingAction = 0;

	public static int[] actionArgs = new int[5];

	public static int cursor;

	public static int[] markers = new int[11];

	public static int[][] menuTables = new int[4][];

	public static int[] menuState = new int[14];

	public static int[][] menuItems2;

	public static String[] menuItems;
	public static int[][] sceneLayers = new int[9][];
	public static int[] currentSubMenu;
	public static int[] menuHistory = new int[8];
	public static int menuDepth;

	public static int[][] detailRows = new int[9][];
	public static int[][][] labelSpecs = new int[13][][];
	public static int activeWindow;

	/**
	 * Handles one pass of menu input: back-steps or key actions, then opening a newly chosen menu,
	 * then refreshing the detail panel. The menu is reset whenever menuState[0] ends at 0.
	 */
	private void handleKeyPress() throws Throwable {

		// values of 127 and above step back through the menu history
		if (menuState[0] >= 127) {
			// The amount popped is the code minus 126: 127 steps back one level and 128 (set by
			// the slot commands below) two. If depth goes negative, menuState[0] stays 0 and the
			// reset at the end closes the menu.
			menuDepth -= menuState[0] - 127 + 1;
			menuState[0] = 0;

			if (menuDepth >= 0) {
				menuState[0] = menuHistory[menuDepth];
				menuState[5] = 0;
			}
		} else if (inputBits != 0) {
			System.out.println("m_iKey_LastPressCode = " + actionType);
			switch (actionType) {
			case 20:
			case 6:
			case 21:
			case 18:
			case 5:
				if (menuState[3] > 0) {
					@SuppressWarnings("unused")
					int[] selectedItem = menuItems2[menuState[2]];
					menuDepth++;

					switch (menuState[5]) {
					case 2:
						if (menuState[0] == 30) {
							menuDepth -= 1;
							break;
						}

						int k = 0;
						// Takes the first slot whose field 8 is not 2. Breaking out on a failed
						// payment also leaves k below 20, so the "no slot" message only appears
						// when all 20 slots hold 2.
						for (; k < 20; k++) {
							if (corpData[k][8] == 2)
								continue;

							int i_LevelID = menuItems2[menuState[2]][1];

							// Stage field 4 counts millions; 3 gives 3,000,000.
							actionArgs[4] = (stageTable[i_LevelID][4] * 1000000);

							if (!addMoney(
									-(stageTable[i_LevelID][4] * 1000000),
									0)) {
								loadWithMessage(strings[207], 0);
								menuState[0] = 0;
								break;
							}

							corpBytes[k][0] = 0;

							// Fresh arrays clear whatever the previous occupant of this slot left
							// behind.
							corpData[k] = new int[12];
							corpData[k][7] = i_LevelID;
							corpData[k][0] = 0;
							corpData[k][1] = -1;
							corpData[k][2] = 0;
							corpData[k][3] = 0;

							corpPairs[k] = new int[16][2];
							corpLimits[k][4] = -1;
							corpLimits[k][3] = -1;
							corpLimits[k][2] = -1;
							corpLimits[k][1] = -1;
							corpLimits[k][0] = -1;

							pendingAction = 3;
							battleFlag = 1;
							mode = 258;
							actionArgs[0] = k;
							actionArgs[2] = 1;
							actionArgs[1] = -1;
							config[8][1] = -1;
							config[8][0] = -1;
							config[8][2] = cursor;
							lineCount = 1;
							menuState[0] = 0;
							break;
						}
						if (k >= 20) {
							loadWithMessage(strings[211], 0);
						}
						menuState[0] = 0;
						break;
					case 0:
						menuState[0] = menuItems2[menuState[2]][1];
						break;
					case 1:
						// Prices are held as two ints, the part below 100,000,000 and the count of
						// 100,000,000s; e.g. 250,000,000 is stored as 50,000,000 and 2.
						if (!addMoney(-(costParts[0] + costParts[1]
								* 100000000L), 0)) {
							loadWithMessage(strings[207], 0);
							menuState[0] = 0;
							break;
						}
						int[] units;
						if (null == (units = selectUnits(cursor,
								null, costParts[3]))) {
							loadWithMessage(strings[209], 0);
							menuState[0] = 0;
							break;
						}
						int i_UnitID = menuItems2[menuState[2]][1];

						pendingAction = 6;
						actionArgs[0] = i_UnitID;
						actionArgs[1] = unitTypes[i_UnitID][2];
						mode = 258;
						lineCount = 1;
						menuState[0] = 0;
						break;
					}

				}
				break;
			case 8:
			case 19:
				// Selection wraps around at both ends.
				menuState[2]++;

				if (menuState[2] >= menuState[3]) {
					menuState[2] = 0;
				}
				break;
			case 16:
			case 4:
				// 127 makes the next call step back one level.
				menuState[0] = 127;

				menuState[2] = 0;
				break;

			case 2:
			case 17:
				menuState[2] -= 1;
				if (menuState[2] < 0) {
					menuState[2] = (menuState[3] - 1);
				}
				break;
			case 22:

				// This key only closes the menu while mode is 2.
				if (mode == 2) {
					menuState[0] = 0;
				}
				break;
			}

			if (menuState[3] > 0) {
				menuState[4] = 1;
				flags[10] = 1;
			}
		}

		// Runs only when a new menu code below 127 is entered; back codes were handled above.
		if ((menuState[0] != menuState[1]) && (menuState[0] != 0)
				&& (menuState[0] < 127)) {
			menuState[3] = 0;
			flags[9] = 0;
			menuState[4] = 1;
			flags[10] = 1;
			refreshFlag = 1;
			switch (menuState[0]) {
			case 3:
				menuState[0] = 0;

				break;

			case 11:
				drawMessage("请稍等");
				flushScreen();
				midlet.destroyApp(true);
				midlet.notifyDestroyed();

				break;

			case 6:
				menuState[0] = 0;
				drawMode = 4;
				drawMessage("退出中...");
				flushScreen();

				// The game is saved before the midlet is destroyed.
				saveGame();

				midlet.destroyApp(true);
				midlet.notifyDestroyed();

				break;

			case 8:
				menuState[0] = 0;
				break;
			case 9:
				drawMessage("保存中...");
				flushScreen();
				saveGame();
				drawMessage("保存成功");
				flushScreen();

				menuState[0] = 0;

				break;
			case 12:
				drawMode = 5;
				dirty2 = true;
				try {
					backgroundImage = Image.createImage("/R.png");
					backgroundImage2 = Image.createImage("/L.png");
				} catch (Exception e) {
					System.out.println("RL e = " + e);
				}
				break;

			case 15:
				activeWindow = -1;

				break;

			case 16:
				detailRows[7] = new int[3];
				detailRows[7][0] = 265;
				detailRows[7][1] = 266;

				labelSpecs[1][2][0] = 296;
				detailRows[7][2] = stats[20];

				// A negative value swaps label 296 for 26 and is shown as its magnitude.
				if (detailRows[7][2] < 0) {
					labelSpecs[1][2][0] = 26;
					detailRows[7][2] *= -1;
				}
				activeWindow = 1;

				break;

			case 29:
				flags[8] = 1;
				flags[9] = 1;

				activeWindow = 0;

				break;

			case 17:
				flags[8] = 1;
				flags[9] = 2;

				flags[10] = 0;
				activeWindow = 0;

				break;

			case 19:
			case 28:
				detailRows[7] = new int[3];
				detailRows[7][0] = 265;
				detailRows[7][1] = 266;

				if (stats[23] > 0) {
					menuState[0] = 19;

					// menuTables[0] gives each menu's offset into tables 2 and 3; +1 relabels the
					// second entry of menu 19.
					menuTables[2][menuTables[0][19] + 1] = 168;

					if (stats[23] == 2)
						menuTables[2][menuTables[0][19] + 1] = 169;
				}
				activeWindow = 2;

				break;

			case 20:
				labelSpecs[8][0][2] = 168;

				if (stats[23] == 2) {
					labelSpecs[8][0][2] = 169;
				}
				activeWindow = 8;

				break;

			case 18: {
				detailRows[7] = new int[5];

				activeWindow = 11;
				int totalOffense = 0;
				for (int k = 15; k >= 0; k--) {
					int i_Slot = playerSlots[k][0];

					if ((i_Slot >= 0)
							&& (unitTypes[tileTypeAt(i_Slot)][3] == 1))
						totalOffense++;
				}
				detailRows[7][0] = totalOffense;

				int j = 0;
				// Scans the first 32 * flags[28] tiles. Tiles with bit 0x200 are skipped; the low
				// 8 bits give the unit type.
				for (int i_TileID = 32 * flags[28] - 1; i_TileID >= 0; i_TileID--) {
					int i_Data1 = tileData[i_TileID];

					if ((i_Data1 & 0x200) == 0) {
						int iUnitID = i_Data1 & 0xFF;

						if (unitTypes[iUnitID][3] == 2) {
							j += unitTypes[iUnitID][7];
						}
					}
				}
				// Equals j * 4; a sum of 5 shows 20.
				detailRows[7][1] = (j * 400 / 100);

				int k = 0;
				for (int i_CorpID = 19; i_CorpID >= 0; i_CorpID--) {
					if (corpData[i_CorpID][8] == 2)
						k++;
				}
				detailRows[7][4] = k;

				break;
			}

			case 62:
				menuState[5] = 1;

				currentSubMenu = sceneLayers[2];

				activeWindow = 7;
				break;

			case 63:
				menuState[5] = 1;

				currentSubMenu = sceneLayers[6];

				activeWindow = 7;
				break;
			case 59:
				menuState[5] = 1;

				currentSubMenu = sceneLayers[1];

				activeWindow = 7;
				break;

			case 56:
				activeWindow = 3;
				break;

			case 30:
				menuState[5] = 2;

				detailRows[5] = stageTable[menuState[2]];

				activeWindow = 12;
				break;

			case 31:
				mode = 2;

				activeWindow = 3;

				if (flags[2] >= 0) {
					menuState[6] = flags[2];
					menuState[7] = flags[3];

					detailRows[6] = corpData[menuState[6]];

					// Stage field 7 bit 0 picks window 9 or 10, as it picks label 58 or 81 further
					// down.
					if (0 == (stageTable[corpData[menuState[6]][7]][7] & 0x1))

						activeWindow = 9;
					else {
						activeWindow = 10;
					}
					menuState[0] = 46;
				} else {
					menuState[6] = -1;
				}
				if (menuState[6] < 0) {
					int i_TileID_B = resolveTile(cursor);
					int i_UnitTypeID = tileData[i_TileID_B] & 0xFF;

					displayValues[6] = unitTypes[i_UnitTypeID][11];
					switch (unitTypes[i_UnitTypeID][3]) {
					case 1:
						int i_SlotIndex = unitAt(i_TileID_B);

						detailRows[3] = playerSlots[i_SlotIndex];
						activeWindow = 6;
						menuState[0] = 32;

						break;

					case 2:
						activeWindow = 3;
						menuState[0] = 43;

						break;

					case 0:
						menuState[0] = 50;

						break;

					case 11:
						menuState[0] = 68;

						break;

					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
						activeWindow = 5;
						long i_Price = getPrice(i_TileID_B);

						// Tiles with bit 0x1000 show a price of zero, and command 65 moves onto
						// them without charging.
						if ((tileData[resolveTile(cursor)] & 0x1000) != 0) {
							displayValues[2] = 0;
							displayValues[3] = 0;
						} else {
							displayValues[2] = ((int) (i_Price % 100000000L));
							displayValues[3] = ((int) (i_Price / 100000000L));
						}

						menuState[0] = 52;

						break;
					default:
						mode = 1;

						menuState[0] = 0;
						menuState[4] = 0;
						flags[10] = 0;
						refreshFlag = 0;
					}

				}

				// Returning here skips the history bookkeeping and the final reset, and
				// menuState[1] is left unchanged, so the code chosen below (32, 43, 50, 68, 52)
				// still differs from menuState[1] and is opened on the next call.
				return;
			case 33: {
				int i_SlotIndex = unitAt(cursor);
				int i_GroupID = groupIndex[i_SlotIndex];
				int[][] arr2ID_Units = groupLayouts[i_GroupID];

				// Marks a slot at either end of its group when the group's bit 0 is clear;
				// commands 36 and 37 refuse to change such a slot.
				if ((0 == (arr2ID_Units[0][2] & 0x1))
						&& ((i_SlotIndex == arr2ID_Units[0][0]) || (i_SlotIndex == arr2ID_Units[(arr2ID_Units.length - 1)][0])))

					menuState[13] = 1;
				else {
					menuState[13] = 0;
				}
				break;
			}

			case 36:
				if (menuState[13] != 0) {
					loadWithMessage(strings[223], 0);
				} else {
					playerSlots[unitAt(cursor)][5] = 0;
				}
				menuState[0] = 128;

				break;
			case 37:
				if (menuState[13] != 0) {
					loadWithMessage(strings[223], 0);
				} else {
					playerSlots[unitAt(cursor)][5] = 1;
				}
				menuState[0] = 128;

				break;
			case 38:
				playerSlots[unitAt(cursor)][5] = 2;
				menuState[0] = 128;

				break;
			case 39:
				playerSlots[unitAt(cursor)][6] = 0;
				menuState[0] = 128;

				break;
			case 40:
				playerSlots[unitAt(cursor)][6] = 1;
				menuState[0] = 128;

				break;
			case 41: {
				if (markers[0] > 0) {
					loadWithMessage(strings[215], 0);
					menuState[0] = 0;
					break;
				}

				int i_Type = flags[1];

				if (canStep(i_Type, 8, true) && canStep(i_Type, 9, true)) {
					loadWithMessage(strings[232], 0);
					menuState[0] = 0;
					break;
				}

				pendingAction = 2;
				mode = 258;
				actionArgs[0] = i_Type;
				actionArgs[1] = -1;
				markers[3] = 0;

				lineCount = 1;
				menuState[0] = 0;

				break;
			}

			case 42:
				pendingAction = 5;
				mode = 258;
				actionArgs[0] = unitAt(cursor);
				actionArgs[3] = -1;
				menuState[0] = 0;

				break;

			case 43:
				activeWindow = 3;
				break;

			case 44:
				if (isQueued(cursor, 1)) {
					break;
				}
				menuState[5] = 2;

				detailRows[5] = stageTable[menuState[2]];

				activeWindow = 12;
				break;

			case 47: {
				int j = unitAt(cursor);
				if ((j >= 0) && ((j == markers[5]) || (j == markers[6]))) {
					loadWithMessage(strings[217], 0);
					menuState[0] = 0;
					break;
				}

				if (isQueued(cursor, 0)) {
					loadWithMessage(strings[224], 0);
					menuState[0] = 0;
					break;
				}

				pendingAction = 3;

				battleFlag = 1;

				mode = 258;

				actionArgs[0] = menuState[6];

				actionArgs[2] = menuState[7];

				actionArgs[1] = corpBytes[menuState[6]][menuState[7]];
				config[8][1] = -1;
				config[8][0] = actionArgs[1];
				config[8][2] = cursor;
				lineCount = 1;
				menuState[0] = 0;

				break;
			}

			case 48:
				// Refunds half the stage cost; field 4 of 4 returns 2,000,000.
				if (addMoney((stageTable[corpData[menuState[6]][7]][4] * 1000000 / 2),
						2)) {
					corpData[menuState[6]][8] = 0;

					menuState[0] = 0;
				}

				break;

			case 45:
				menuState[5] = 1;

				currentSubMenu = sceneLayers[7];

				activeWindow = 7;
				break;
			case 51:
				menuState[5] = 1;

				currentSubMenu = sceneLayers[8];

				activeWindow = 7;
				break;
			case 49:
				pendingAction = 4;
				mode = 258;
				actionArgs[0] = menuState[6];
				actionArgs[3] = -1;
				menuState[0] = 0;

				break;

			case 10:
				drawMessage("加载中...");
				flushScreen();
				flags[32] = 0;
				loadGame(null);
				initGame();

				drawMessage("加载成功");
				flushScreen();

				menuState[0] = 0;

				break;

			case 57:
				menuState[5] = 1;

				currentSubMenu = sceneLayers[0];

				activeWindow = 7;

				break;

			case 58:
				menuState[5] = 1;

				currentSubMenu = sceneLayers[3];

				activeWindow = 7;
				break;
			case 60:
				menuState[5] = 1;

				currentSubMenu = sceneLayers[4];

				activeWindow = 7;
				break;
			case 61:
				menuState[5] = 1;

				currentSubMenu = sceneLayers[5];

				activeWindow = 7;
				break;

			case 65: {
				int i_TileID_A = resolveTile(cursor);

				if (((tileData[i_TileID_A] & 0x1000) != 0)
						|| (addMoney(-getPrice(i_TileID_A), 2))) {
					moveUnitTo(i_TileID_A);
					menuState[0] = 0;
					break;
				}
				loadWithMessage(strings[207], 0);
				menuState[0] = 0;

				break;
			}
			}

			if ((menuState[0] != 0) && (menuState[0] < 127)) {
				switch (menuState[5]) {
				case 1:
					menuState[3] = currentSubMenu.length;

					menuItems2 = new int[menuState[3]][2];

					menuItems = new String[menuState[3]];

					for (int i_MenuItemID = 0; i_MenuItemID < menuState[3]; i_MenuItemID++) {
						menuItems[i_MenuItemID] = (itemNames[(currentSubMenu[i_MenuItemID])]);

						menuItems2[i_MenuItemID][1] = currentSubMenu[i_MenuItemID];

						int[] arrUnitInfo = unitTypes[currentSubMenu[i_MenuItemID]];

						// Category-1 units get a suffix from strings[268 + field 2 - 5], e.g.
						// field 2 of 7 uses strings[270]; items in sceneLayers[7] never get one.
						if ((arrUnitInfo[3] != 1)
								|| (currentSubMenu == sceneLayers[7]))
							continue;
						int i_StringID = arrUnitInfo[2] - 5;
						String[] ptr = menuItems;
						ptr[i_MenuItemID] = new StringBuffer()
								.append(ptr[i_MenuItemID])
								.append(strings[(268 + i_StringID)])
								.toString();
					}

					break;

				case 0:
					menuState[3] = menuTables[1][menuState[0]];
					// Menu 15 lists one entry fewer than its table count.
					if (menuState[0] == 15) {
						menuState[3] -= 1;
					}

					System.out.println("In SubModeCommand m_iMenu_Stat = "
							+ menuState[0] + " m_iMenu_CurNum = "
							+ menuState[3]);
					menuItems2 = new int[menuState[3]][2];

					menuItems = new String[menuState[3]];
					int j = menuTables[0][menuState[0]];
					for (int i_MenuItemID = 0; i_MenuItemID < menuState[3]; i_MenuItemID++) {
						menuItems[i_MenuItemID] = (strings[(menuTables[2][(j + i_MenuItemID)])]);

						menuItems2[i_MenuItemID][1] = menuTables[3][(j + i_MenuItemID)];
					}
					break;

				case 2:
					// Only non-null label rows become items, so menuState[3] counts them and
					// entries of the 80-long arrays past that count stay empty.
					menuState[3] = 0;

					menuItems2 = new int[80][2];

					menuItems = new String[80];
					for (int i_CorpID = 0; i_CorpID < 80; i_CorpID++) {
						if (labels[i_CorpID] == null)
							continue;
						menuItems[menuState[3]] = labels[i_CorpID][0];

						menuItems2[menuState[3]][1] = i_CorpID;
						menuState[3] += 1;
					}

					break;
				}

			}

			// Every newly opened menu starts with its first item selected.
			menuState[2] = 0;

			// Opening a menu from the closed state starts history at depth 0.
			if ((menuState[3] > 0) && (menuState[1] == 0)) {
				menuDepth = 0;
			}

			// Depth is clamped to 0..7 because menuHistory has 8 entries.
			if (menuDepth > 7) {
				menuDepth = 7;
			}

			if (menuDepth < 0) {
				menuDepth = 0;
			}

			menuHistory[menuDepth] = menuState[0];

			menuState[1] = menuState[0];
		}

		// Refreshes the detail panel for the selected item after a menu change or a key press.
		if ((menuState[4] != 0) && (menuState[3] > 0)
				&& (menuState[0] < 127)) {
			menuState[10] = -1;

			switch (menuState[5]) {
			case 1:
				int unitId = menuItems2[menuState[2]][1];

				// Unit cost is field 4 times 10,000, then split into low and high parts for
				// costParts[0] and costParts[1].
				long cost = unitTypes[unitId][4] * 10000L;

				costParts[2] = unitTypes[unitId][11];
				costParts[0] = ((int) (cost % 100000000L));
				costParts[1] = ((int) (cost / 100000000L));
				costParts[3] = unitTypes[unitId][13];
				activeWindow = 7;

				menuState[10] = unitTypes[unitId][10];

				menuState[12] = unitId;

				menuState[11] = 0;

				break;
			case 2:
				int stageId = menuItems2[menuState[2]][1];
				detailRows[5] = stageTable[stageId];

				flags[7] = stageId;
				activeWindow = 12;

				labelSpecs[12][1][0] = 81;

				if (0 == (stageTable[stageId][7] & 0x1))
					labelSpecs[12][1][0] = 58;
				// Stage field 8 indexes levelTable.
				menuState[10] = levelTable[stageTable[stageId][8]][0];

				menuState[12] = stageId;

				menuState[11] = 1;
				break;
			}

		}

		if (menuState[0] == 0)
			reset();
	}

	/**
	 * Closes the menu and clears its navigation state, window and redraw flags, then puts mode
	 * back to a base value.
	 */
	public static void reset() throws Throwable {
		menuState[1] = 0;
		menuState[4] = 0;
		menuDepth = 0;
		menuState[5] = 0;
		menuState[3] = 0;

		menuState[6] = -1;
		activeWindow = 0;
		flags[10] = 0;
		flags[9] = 0;
		refreshFlag = 1;
		drawMode = 1;

		// 0x100 is a flag bit on top of the mode; -257 is ~0x100, so 258 becomes 2. Any other mode
		// that is not 1 is forced to 1.
		if ((mode & 0x100) != 0)
			mode &= -257;
		else if (mode != 1) {
			mode = 1;
		}

		menuState[0] = 0;
	}
}
