import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {
	public boolean acceptingInput = true;
	public static Font font = Font.getFont(32, 0, 8);
	public boolean busy = false;
	public boolean clearBeforeLoad = true;
	public boolean dirty = false;
	public boolean visible = true;
	public int downloadIndex = 0;
	public Image loadingImage;
	public int loadingFrame = 0;
	public byte[] dataBuffer = new byte[74688];
	public static GameCanvas instance;
	public static Random random = new Random();
	public static Graphics graphics;
	public static int fontBaseline;
	public static int[][] tables;
	public static long lastTick;
	public static String[] texts = new String[443];
	public static Image[] images;
	public static int moneyDirty;
	public static int redrawFlag = 1;
	public static int screenWidth;
	public static int screenHeight;
	public static int clipMode;
	public static int clipLeft;
	public static int clipTop;
	public static int clipRight;
	public static int clipBottom;
	public static int[] gameState = new int[53];
	public static int[] cells = new int[3008];
	public static int viewX;
	public static int viewY;
	public static int scrollCol;
	public static int scrollRow;
	public static int[][] directionDx;
	public static int[][] cellTypes = new int[233][15];
	public static int[][] trains = new int[16][14];
	public static int[][][] trainGroups = new int[16][][];
	public static int[] trainGroupIndex = new int[16];
	public static int[][] trainStats = new int[16][14];
	public static int[][][] sectors = new int[8][][];
	public static int[][][][] sectorLayers = new int[8][6][][];
	public static String[][] dialogs = new String[80][];
	public static int selectedIndex;
	public static int[] ledger = new int[25];
	public static int gameMode;

	/**
	 * Recomputes the stats of train i. Level (is[9]) counts the thresholds in tables[12] (times
	 * 10000) reached by field 12, up to 5, capped by tables[7]. Radius (is[10]) is 3 + level.
	 */
	public static void updateTrainStats(int i) throws Throwable {
		int i1 = trains[i][2];
		int[] is = trainStats[i] = new int[14];
		is[11] = 500;
		is[12] = 500;
		is[13] = 500;
		is[9] = 1;
		if (0 == (trains[i][7] & 1)) {
			int i2 = cellTypes[cellTypeAt(i1)][5];
			int i3;
			for (i3 = 0; i3 < 5 && trains[i][12] >= tables[12][i3] * 10000; i3++) {}
			if (i3 > tables[7][i2]) {
				i3 = tables[7][i2];
			}
			is[9] = i3;
		}
		is[10] = 3 + is[9];
		int[][] is1 = trainGroups[trainGroupIndex[i]];
		// A train with no role in a group of several gets one. If both trains of a pair lack a
		// role, the choice is random.
		if (trains[i][11] == 0 && is1.length > 1) {
			int i2 = 0;
			if (is1.length == 2) {
				for (int i3 = 0; i3 < is1.length; i3++) {
					if (is1[i3][0] != i && trains[is1[i3][0]][11] == 0) {
						i2 = -1;
					}
				}
			}
			int[] is2 = new int[3];
			if (i2 >= 0) {
				// pick the category the other trains of the group serve least
				for (int i3 = is1.length - 1; i3 >= 0; i3--) {
					if (i != is1[i3][0]) {
						int[] is3 = trainStats[is1[i3][0]];
						is2[0] += is3[11];
						is2[1] += is3[12];
						is2[2] += is3[13];
					}
				}
				int i3 = Integer.MAX_VALUE;
				// Scans from 2 down with >=, so a tie picks the lowest category.
				for (int i4 = 2; i4 >= 0; i4--) {
					if (i3 >= is2[i4]) {
						i3 = is2[i4];
						i2 = i4;
					}
				}
			} else {
				i2 = Math.abs(random.nextInt() % 3);
			}
			int i3 = -1;
			if (i2 == 0) {
				i3 = 1;
			}
			if (i2 == 1) {
				i3 = 3;
				if (Math.abs(random.nextInt() % 2) == 0) {
					i3 = 5;
				}
			}
			if (i2 == 2) {
				i3 = 4;
			}
			int[] is3 = cellsInRange(i1, 6);
			for (int i4 = is3.length - 1; i4 >= 0; i4--) {
				if (7 == cellTypes[cellTypeAt(is3[i4])][6]) {
					i3 = 7;
				}
			}
			// This runs after the range-6 check, so a nearby type-6 cell overrides type 7.
			int[] is4 = cellsInRange(i1, 8);
			for (int i4 = is4.length - 1; i4 >= 0; i4--) {
				if (6 == cellTypes[cellTypeAt(is4[i4])][6]) {
					i3 = 6;
				}
			}
			trains[i][11] = i3;
		}
		if (0 == (trains[i][7] & 1)) {
			int[] is2 = cellsInRange(i1, is[10]);
			for (int i2 = 0; i2 < is2.length; i2++) {
				int[] is3 = cellTypes[cellTypeAt(is2[i2])];
				int i3 = is3[6];
				int i4 = tables[11][i3];
				if (i4 >= 0) {
					is[i4] += is3[14];
				}
			}
			int i2 = trains[i][11];
			if (i2 != 0) {
				is[tables[11][i2]] += 500;
			}
			return;
		}
		int i2 = trains[i][11];
		// Trains with bit 0 of field 7 set skip the cell scan and only get +10000 on their role's
		// stat.
		is[tables[11][i2]] += 10000;
	}

	/**
	 * Type indices of one building are consecutive by level. The change i1 must keep level (field
	 * 5) within 0..4. Bits 0x5000 are kept and other high bits cleared.
	 */
	public static boolean upgradeCell(int i, int i1) throws Throwable {
		int i2 = cells[i] & 0xff;
		int i3 = cellTypes[i2][5];
		if (i3 + i1 >= 0 && i3 + i1 <= 4) {
			cells[i] = cells[i] & 0x5000 | i2 + i1;
			if (gameMode != 2) {
				updateCell(i, i2);
			}
			ledger[5] += i1;
			return true;
		}
		return false;
	}

	/**
	 * Builds the group of coupled trains that contains train i and stores it in the first free of
	 * 16 slots. Unless z1 is true, it does nothing when the train already belongs to a group. If
	 * all 16 slots are taken, the group is not stored.
	 */
	public static void rebuildTrainGroup(int i, boolean z1) throws Throwable {
		if (!z1 && trainGroupIndex[i] >= 0) {
			return;
		}
		// A train with a negative field 0 dissolves its group. Every member is unassigned first,
		// so each remaining member is rebuilt from scratch. A member picked up by an earlier
		// rebuild is then skipped.
		if (trains[i][0] < 0) {
			int[][] is = trainGroups[trainGroupIndex[i]];
			trainGroups[trainGroupIndex[i]] = null;
			for (int i1 = 0; i1 < is.length; i1++) {
				trainGroupIndex[is[i1][0]] = -1;
			}
			for (int i1 = 0; i1 < is.length; i1++) {
				if (is[i1][0] != i) {
					rebuildTrainGroup(is[i1][0], false);
				}
			}
			return;
		}
		int[] is = trains[i];
		int i1 = 0;
		// Chain lengths per direction. Forward starts at 1 because forward slot 0 is reserved for
		// the entry that closes a loop.
		int[] is1 = new int[2];
		is1[0] = 1;
		int[][][] is2 = new int[2][16][];
		int i2 = is[1];
		int i3 = 0;
		// follow the linked trains forwards, then backwards
		while (i3 < 2) {
			int i4 = is[2];
			int i5 = i;
			while (true) {
				// Cells are row * 32 + column. A normal train steps two rows per move; a train
				// with bit 0 of field 7 set steps one row and uses the odd-row column shift.
				int i6 = i4 % 32 + (directionDx[0][i2] + directionDx[1][i2]);
				int i7 = i4 / 32 + tables[1][i2] * 2;
				if ((trains[i5][7] & 1) != 0) {
					i6 = i4 % 32 + directionDx[i4 / 32 & 1][i2];
					i7 = i4 / 32 + tables[1][i2];
				}
				if (0 <= i6 && i6 < 32 && 0 <= i7 && i7 < gameState[28]) {
					int[] is3 = trainAt(i7 * 32 + i6, i2, false);
					if (is3 != null) {
						if (is3[0] != i) {
							is2[i3][is1[i3]] = is3;
							if ((trains[i5][7] & 1) != 0) {
								is2[i3][is1[i3]][2] += 7;
							}
							i5 = is3[0];
							i4 = trains[i5][2];
							i2 = is3[1];
							if ((trains[i5][7] & 1) != 0) {
								is2[i3][is1[i3]][2] += 7;
							}
							is1[i3]++;
							continue;
						}
						// the chain leads back to the start: it is a loop
						is2[i3][0] = is3;
						i1 |= 1;
						// Together with the increment below, this ends both walks, so a loop is
						// never walked backwards.
						i3++;
					} else {
						// Reversing one of the 8 directions is +4 mod 8, so the backward walk
						// starts the opposite way.
						i2 = (is[1] + 4) % 8;
					}
				} else {
					i2 = (is[1] + 4) % 8;
				}
				i3++;
				break;
			}
		}
		// Rows are {train, spacing, unused, direction}: the backward chain reversed, then the
		// start train unless it closed a loop, then the forward chain. Each spacing is the
		// neighbour's field 2 plus 3.
		int[][] is3 = new int[is1[0] + is1[1]][4];
		int i4 = 0;
		for (int i5 = is1[1] - 1; i5 >= 0; i5--) {
			int i6 = 0;
			if (i5 != is1[1] - 1) {
				i6 = is2[1][i5 + 1][2] + 3;
			}
			is3[i4][0] = is2[1][i5][0];
			is3[i4][1] = i6;
			is3[i4][3] = (is2[1][i5][1] + 4) % 8;
			i4++;
		}
		int i5 = 0;
		if (is2[0][i5] == null) {
			is3[i4][0] = i;
			is3[i4][3] = is[1];
			if (is1[1] > 0) {
				is3[i4][1] = is2[1][0][2] + 3;
			}
			i4++;
			i5++;
		}
		for (; i5 < is1[0]; i5++) {
			is3[i4][0] = is2[0][i5][0];
			is3[i4][1] = is2[0][i5][2] + 3;
			is3[i4][3] = is2[0][i5][1];
			i4++;
		}
		for (int i6 = 0; i6 < is3.length; i6++) {
			int i7 = is3[i6][0];
			if (trainGroupIndex[i7] >= 0) {
				trainGroups[trainGroupIndex[i7]] = null;
			}
		}
		for (int i6 = 0; i6 < 16; i6++) {
			if (trainGroups[i6] == null) {
				trainGroups[i6] = is3;
				// Field 2 of the first row is the loop flag.
				trainGroups[i6][0][2] = i1;
				for (int i7 = 0; i7 < is3.length; i7++) {
					int i8 = is3[i7][0];
					trainGroupIndex[i8] = i6;
					// Only the two end trains of an open chain get field 5 set to 2; a loop has no
					// ends.
					if ((0 == i7 || i7 == is3.length - 1) && (i1 & 1) == 0) {
						trains[i8][5] = 2;
					}
					updateTrainStats(i8);
				}
				return;
			}
		}
	}

	/**
	 * Money is kept as high * 100000000 + low in ledger[3] and ledger[2]. Mode 0 only checks, mode
	 * 1 also allows going negative, and any other mode applies only if the result stays
	 * non-negative. Example: high 2, low 50000000, l 60000000 gives low 10000000, high 3.
	 */
	public static boolean addMoney(long l, int i) throws Throwable {
		long l1 = ledger[3] * 100000000L + ledger[2] + l;
		if (i != 1 && l1 < 0L) {
			return false;
		}
		if (i == 0) {
			return true;
		}
		// The clamp keeps the high part within 99999, so the casts cannot overflow. A negative
		// total gives both parts negative, since % keeps the sign.
		long max = Math.max(Math.min(9999999999999L, l1), -9999999999999L);
		ledger[2] = (int) (max % 100000000L);
		ledger[3] = (int) (max / 100000000L);
		// Gains add to the total in ledger[16..17] and losses to ledger[18..19], each as a
		// positive amount.
		if (l > 0L) {
			long max1 = Math.max(Math.min(9999999999999L, ledger[17] * 100000000L + ledger[16] + l), -9999999999999L);
			ledger[16] = (int) (max1 % 100000000L);
			ledger[17] = (int) (max1 / 100000000L);
		} else {
			long max1 = Math.max(Math.min(9999999999999L, ledger[19] * 100000000L + ledger[18] - l), -9999999999999L);
			ledger[18] = (int) (max1 % 100000000L);
			ledger[19] = (int) (max1 / 100000000L);
		}
		moneyDirty = 1;
		return true;
	}

	public static long getSalePrice(int i) throws Throwable {
		// Half the price field scaled by 10000. Example: 30 gives 150000.
		return cellTypes[cellTypeAt(i)][4] * 10000L / 2L;
	}

	/**
	 * The image is a strip of 60-pixel frames shown through a 60x60 window, so loadingFrame runs
	 * 0..3. i is the bar fill in pixels, out of 100.
	 */
	public void drawLoadingScreen(int i) throws Throwable {
		if (loadingFrame > 3) {
			loadingFrame = 0;
		}
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, screenWidth, screenHeight + 18);
		graphics.setClip(60, 15, 60, 60);
		graphics.drawImage(loadingImage, 60 - loadingFrame * 60, 15, 20);
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0, 0, 0);
		graphics.drawString("A\u5217\u8f66\u542f\u52a8\u4e2d", screenWidth / 2 - 40, screenHeight / 2 + 34, 20);
		int i1 = screenWidth / 2 - 50;
		int i2 = screenHeight / 2 - 6 + 12;
		graphics.setColor(0, 0, 255);
		graphics.fillRect(i1 + 1, i2 + 1, i, 11);
		graphics.setColor(0, 0, 0);
		graphics.drawRect(i1, i2, 100, 12);
		graphics.drawLine(i1 + i, i2, i1 + i, i2 + 12);
	}

	/**
	 * Reads, from byte offset i, a row count and then each row as length plus values, all as
	 * 16-bit signed big-endian.
	 */
	public int[][] readShortTable(int i) throws Throwable {
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(dataBuffer));
		stream.skipBytes(i);
		int[][] is = new int[stream.readShort()][];
		for (int i1 = 0; i1 < is.length; i1++) {
			int[] is1 = new int[stream.readShort()];
			for (int i2 = 0; i2 < is1.length; i2++) {
				is1[i2] = stream.readShort();
			}
			is[i1] = is1;
		}
		stream.close();
		stream = null;
		System.gc();
		return is;
	}

	public boolean download() throws Throwable {
		String s1 = new StringBuffer().append("http://10.0.0.172:80/app/html/s.").append(downloadIndex).toString();
		// Data is cleared before connecting, so a failed download leaves it empty.
		if (clearBeforeLoad) {
			loadData((DataInputStream) null);
		}
		System.gc();
		redrawFlag = 1;
		System.out.println(new StringBuffer().append("strURL = ").append(s1).toString());
		HttpConnection connection = null;
		DataInputStream stream = null;
		connection = (HttpConnection) Connector.open(s1);
		connection.setRequestMethod("GET");
		// requests go through the WAP gateway, which forwards to this host
		connection.setRequestProperty("X-Online-Host", "203.0.113.10:80");
		if (connection == null) {
			return false;
		}
		stream = connection.openDataInputStream();
		if (stream == null) {
			return false;
		}
		loadData(stream);
		applyLoadedData();
		stream.close();
		stream = null;
		System.gc();
		return true;
	}

	// distance between two cells on the staggered grid (odd rows are shifted half a cell)
	public static int hexDistance(int i, int i1, int i2, int i3) throws Throwable {
		int i4 = i2 - i;
		if ((i1 & 1) != 0) {
			i4 = i - i2;
		}
		int i5 = i1 - i3;
		int i6 = (Math.abs(i5) + 1) / 2 + Math.abs(i4);
		if ((i5 & 1) != 0 && i4 < 0) {
			return i6 - 1;
		}
		return i6;
	}

	// sorts keys between the two indices, moving the optional values along
	public static void quickSort(int[] is, int[] is1, int i, int i1) throws Throwable {
		if (i < i1) {
			int i2 = is[(i + i1) / 2];
			int i3 = i - 1;
			int i4 = i1 + 1;
			while (true) {
				i3++;
				if (is[i3] >= i2) {
					do {
						i4--;
					} while (is[i4] > i2);
					if (i3 >= i4) {
						quickSort(is, is1, i, i3 - 1);
						quickSort(is, is1, i4 + 1, i1);
						return;
					}
					int i5 = is[i3];
					is[i3] = is[i4];
					is[i4] = i5;
					if (is1 != null) {
						int i6 = is1[i3];
						is1[i3] = is1[i4];
						is1[i4] = i6;
					}
				}
			}
		}
	}

	/**
	 * Appends i1 after the first i entries unless already present and returns the new count. The
	 * caller must leave room.
	 */
	public static int addUnique(int[] is, int i, int i1) throws Throwable {
		for (int i2 = i - 1; i2 >= 0; i2--) {
			if (is[i2] == i1) {
				return i;
			}
		}
		is[i] = i1;
		return i + 1;
	}

	public static int indexOf(int[] is, int i, int i1) throws Throwable {
		for (int i2 = i - 1; i2 >= 0; i2--) {
			if (is[i2] == i1) {
				return i2;
			}
		}
		return -1;
	}

	public static void setClip(int i, int i1, int i2, int i3) throws Throwable {
		graphics.setClip(i, i1, i2, i3);
	}

	public static void resetClip() throws Throwable {
		graphics.setClip(0, 0, screenWidth, screenHeight + 18);
	}

	/**
	 * Clips to the clip bounds by hand only when clipMode and gameState[20] are set. An image
	 * fully inside is drawn whole.
	 */
	public static void drawImageClipped(Image image, int i, int i1) throws Throwable {
		if (clipMode != 0 && gameState[20] != 0) {
			int width = image.getWidth();
			int height = image.getHeight();
			int i2 = 0;
			if (i + width > clipRight) {
				width = clipRight - i;
				if (width <= 0) {
					return;
				}
				i2 = 1;
			}
			if (i1 + height > clipBottom) {
				height = clipBottom - i1;
				if (height <= 0) {
					return;
				}
				i2 = 1;
			}
			int i3 = 0;
			int i4 = 0;
			if (i < clipLeft) {
				i3 = clipLeft - i;
				width -= i3;
				if (width <= 0) {
					return;
				}
				i2 = 1;
			}
			if (i1 < clipTop) {
				i4 = clipTop - i1;
				height -= i4;
				if (height <= 0) {
					return;
				}
				i2 = 1;
			}
			if (i2 == 0) {
				graphics.drawImage(image, i, i1, 20);
			} else {
				drawImageRegion(image, i + i3, i1 + i4, i3, i4, width, height);
			}
		} else {
			graphics.drawImage(image, i, i1, 20);
		}
	}

	/**
	 * Draws the i4 by i5 region at source offset (i2, i3) to (i, i1). It cuts the region at
	 * screenHeight and restores the previous clip afterwards.
	 */
	public static void drawImageRegion(Image image, int i, int i1, int i2, int i3, int i4, int i5) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipHeight = graphics.getClipHeight();
		int clipWidth = graphics.getClipWidth();
		if (i1 + i5 >= screenHeight) {
			i5 = screenHeight - i1;
			if (i5 < 0) {
				i5 = 0;
			}
		}
		graphics.setClip(i, i1, i4, i5);
		graphics.drawImage(image, i - i2, i1 - i3, 0x10 | 4);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static void drawImageStrip(Image image, int i, int i1, int i2, int i3) throws Throwable {
		int height = image.getHeight();
		if (clipMode != 0 && gameState[20] != 0) {
			if (i + i3 > clipRight) {
				i3 = clipRight - i;
			}
			if (i1 + height > clipBottom) {
				height = clipBottom - i1;
			}
			int i4 = 0;
			int i5 = 0;
			if (i < clipLeft) {
				i4 = clipLeft - i;
				i3 -= i4;
			}
			if (i1 < clipTop) {
				i5 = clipTop - i1;
				height -= i5;
			}
			if (i3 <= 0 || height <= 0) {
				return;
			}
			drawImageRegion(image, i + i4, i1 + i5, i2 + i4, i5, i3, height);
		} else {
			drawImageRegion(image, i, i1, i2, 0, i3, height);
		}
	}

	// -1 clears all slots, -2 counts free slots, any other value is removed if present or else put in a free slot
	public static int toggleSlot(int[] is, int i) throws Throwable {
		if (i == -1) {
			for (int i1 = is.length - 1; i1 >= 0; i1--) {
				is[i1] = -1;
			}
			return 0;
		}
		if (i == -2) {
			int i1 = 0;
			for (int i2 = is.length - 1; i2 >= 0; i2--) {
				if (is[i2] == -1) {
					i1++;
				}
			}
			return i1;
		}
		for (int i1 = is.length - 1; i1 >= 0; i1--) {
			if (is[i1] == i) {
				is[i1] = -1;
				return 0;
			}
		}
		for (int i1 = is.length - 1; i1 >= 0; i1--) {
			if (is[i1] == -1) {
				is[i1] = i;
				return 0;
			}
		}
		return 0;
	}

	public static int[] copyOf(int[] is, int i) throws Throwable {
		int[] is1 = new int[i];
		for (int i1 = i - 1; i1 >= 0; i1--) {
			is1[i1] = is[i1];
		}
		return is1;
	}

	// draws an amount right to left with a unit text every four digits and returns the text
	public static String drawMoney(int i, int i1, int i2, int i3, long l, int i4) throws Throwable {
		long l1 = (l + i4 * 100000000L) / 10L;
		int i5 = 0;
		if (l1 < 0L) {
			i5 = 1;
			l1 = -l1;
		}
		String s1 = String.valueOf(l1);
		int i6 = 8;
		if ((i3 & 8) != 0) {
			i6 = 7;
		}
		int i7 = i6 + 8;
		int length = s1.length();
		int i8 = length * i6 + (length - 1) / 4 * i7 + i7;
		if (i5 != 0) {
			i8 += i7;
		}
		int i9 = 0;
		if ((i3 & 2) != 0) {
			for (int i10 = 3; i10 >= 0 && i8 > i2; i10--) {
				i8 -= i6 * 4;
				if (i9 > 0) {
					i8 -= i7;
				}
				i9++;
			}
		}
		// The width is also published here for callers.
		gameState[24] = i8;
		int[] is = {281, 274, 273, 272};
		if ((i3 & 0x20) != 0) {
			is[0] = 275;
		}
		if ((i3 & 0x40) != 0) {
			is[0] = 280;
		}
		if ((i3 & 1) == 0) {
			i += i8;
		}
		int i10 = i - i7;
		String s2 = texts[is[0]];
		if ((i3 & 0x10) == 0) {
			graphics.drawString(texts[is[0]], i10, i1, 20);
		}
		for (int i11 = i9 * 4; i11 < length; i11++) {
			if ((i11 & 3) == 0 && i11 > 0) {
				int i12 = is[i11 >> 2];
				i10 -= i7;
				if ((i3 & 0x10) == 0) {
					graphics.drawString(texts[i12], i10, i1, 20);
				}
				s2 = new StringBuffer().append(texts[i12]).append(s2).toString();
			}
			i10 -= i6;
			if ((i3 & 0x10) == 0) {
				graphics.drawString(String.valueOf(s1.charAt(length - i11 - 1)), i10, i1, 20);
			}
			s2 = new StringBuffer().append(s1.charAt(length - i11 - 1)).append(s2).toString();
		}
		if (i5 != 0) {
			int i11 = i10 - i6;
			if ((i3 & 0x10) == 0) {
				graphics.drawString(texts[279], i11, i1, 20);
			}
			s2 = new StringBuffer().append(texts[279]).append(s2).toString();
		}
		return s2;
	}

	/**
	 * Columns are 16 pixels apart and rows 4 pixels, with odd rows shifted by 8. Example: cell 65
	 * is row 2, column 1.
	 */
	public static int[] cellToScreen(int i) throws Throwable {
		int[] is = new int[2];
		int i1 = i / 32;
		is[0] = viewX + (i % 32 - scrollCol) * 16;
		if ((i1 & 1) != 0) {
			is[0] += 8;
		}
		is[1] = viewY + (i1 - scrollRow) * 4;
		return is;
	}

	/**
	 * Blocks the calling thread for 1.5 s with input off. Any Throwable is swallowed so input is
	 * always re-enabled.
	 */
	public int showMessage(String s1, int i) {
		acceptingInput = false;
		try {
			drawMessageBox(s1);
			refresh();
			try {
				Thread.sleep(1500L);
			} catch (Exception e) {}
		} catch (Throwable e) {}
		acceptingInput = true;
		return 0;
	}

	public static void drawMessageBox(String s1) throws Throwable {
		int i = (screenWidth - 120) / 2;
		int i1 = (screenHeight - 20) / 2;
		graphics.setColor(255, 255, 255);
		graphics.fillRect(i + 1, i1 + 1, 119, 19);
		graphics.setColor(0);
		graphics.drawRect(i, i1, 120, 20);
		graphics.setColor(0, 0, 0);
		// Centres the text on x 88, half of the 176-pixel width used for the full clip in
		// drawLoadingScreen.
		int i2 = 88 - font.stringWidth(s1) / 2;
		graphics.drawString(s1, i2, i1 + 2 + fontBaseline, 20);
		redrawFlag = 1;
	}
}
