import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {
    public boolean running = true;
    public static Font font = Font.getFont(32, 0, 8);
    public boolean paused = false;
    public boolean shown = true;
    public static Image offscreenImage;
    public boolean menuShown = false;
    public int frameCounter = 0;
    public boolean dirty = false;
    public byte[] levelMap = new byte[74688];
    public static String scratchpadUrl = "scratchpad:///0;pos=";
    public static Image overlayImage;
    public static int[][] tables;
    public static long timestamp;
    public static int clipBottom;
    public static int[] settings = new int[53];
    public static int[] cells = new int[3008];
    public static int[][] neighborIndex;
    public static int[][] neighborOffsets;
    public static Image[] tileImages = new Image[233];
    public static int[][] tileInfo = new int[233][15];
    public static int[][] tileFrames;
    public static int[][] neighborColumnOffsets;
    public static int[][] nodes = new int[16][14];
    public static int[][][] networks = new int[16][][];
    public static int[] networkOfNode = new int[16];
    public static int[][] nodeStats = new int[16][14];
    public static int[][][][] layouts = new int[8][6][][];
    public static int[][] unitTypes = new int[80][9];
    public static int[][] units = new int[20][12];
    public static int[][] unitRoutes = new int[20][3];
    public static int[][][] unitLoads = new int[20][16][2];
    public static int activeCount;
    public static int[][] directionTable;
    public static int[] stats = new int[25];
    public static int[] pathState = new int[11];
    public static int[] pathCells = new int[64];

    // Unloads and loads a unit standing at the given node of its network.
    public static void updateUnitLoad(int unit, int node) throws Throwable {
        // Only the first forward target's distance and all back targets' loads are used. Kind 2
        // marks a node where units turn around, and kind 1 nodes are never targets.
        int[] unitData = units[unit];
        int reversed = nodes[node][5] == 2 ? 1 : 0;
        int[] backTargets = new int[16];
        int[] backDistances = new int[16];
        int backCount = 0;
        int[] forwardTargets = new int[16];
        int[] forwardDistances = new int[16];
        int forwardCount = 0;
        int[][] chain = networks[networkOfNode[node]];
        // The node must appear in its chain, since the search below waits for it. Example: chain A
        // B C D at node B unrolls to C D A B C D A, with B in the middle at index 3.
        if ((chain[0][2] & 1) != 0) {
            // circular network: unroll it so that it starts right after this node
            int length = chain.length;
            int[][] rotated = new int[length * 2 - 1][4];
            int filled = 0;
            int started = 0;
            int step = 0;
            while (filled < rotated.length) {
                if (started != 0) {
                    rotated[filled] = chain[step % length];
                    filled++;
                } else if (chain[step % length][0] == node) {
                    started = 1;
                }
                step++;
            }
            chain = rotated;
        }
        int backStart = -1;
        int backEnd = -1;
        int forwardStart = -1;
        int forwardEnd = -1;
        // Index of the last kind 2 node before this one, or the chain end. After the node is
        // found, it becomes the next such node, closing the segment.
        int boundary = 0;
        int[] kinds = new int[chain.length];
        int direction = unitRoutes[unit][0];
        int forwardDirection = direction;
        // A reversing unit loads for the opposite heading, so forward and back segments swap
        // sides.
        if (reversed != 0) {
            forwardDirection = (forwardDirection + 4) % 8;
        }
        int nodePos = -1;
        for (int k = 0; k < chain.length; k++) {
            kinds[k] = nodes[chain[k][0]][5];
            if (chain[k][0] == node) {
                nodePos = k;
                if (chain[nodePos][3] == direction) {
                    backStart = boundary;
                    backEnd = nodePos - 1;
                }
                if (chain[nodePos][3] != forwardDirection) {
                    forwardStart = boundary;
                    forwardEnd = nodePos - 1;
                }
            } else if (nodes[chain[k][0]][5] == 2 || k == chain.length - 1) {
                boundary = k;
                if (nodePos >= 0) {
                    break;
                }
            }
        }
        if (chain[nodePos][3] != direction) {
            backStart = nodePos + 1;
            backEnd = boundary;
        }
        if (chain[nodePos][3] == forwardDirection) {
            forwardStart = nodePos + 1;
            forwardEnd = boundary;
        }
        // Walking backwards, the distance starts at this node's own entry and then adds each entry
        // after it is recorded. Walking forwards, the distance is added before recording.
        if (backStart < nodePos) {
            int distance = chain[nodePos][1];
            for (int k = backEnd; k >= backStart; k--) {
                if (kinds[k] != 1) {
                    backTargets[backCount] = chain[k][0];
                    backDistances[backCount] = distance;
                    backCount++;
                }
                distance += chain[k][1];
            }
        } else {
            int distance = 0;
            for (int k = backStart; k <= backEnd; k++) {
                distance += chain[k][1];
                if (kinds[k] != 1) {
                    backTargets[backCount] = chain[k][0];
                    backDistances[backCount] = distance;
                    backCount++;
                }
            }
        }
        if (forwardStart < nodePos) {
            int distance = chain[nodePos][1];
            for (int k = forwardEnd; k >= forwardStart; k--) {
                if (kinds[k] != 1) {
                    forwardTargets[forwardCount] = chain[k][0];
                    forwardDistances[forwardCount] = distance;
                    forwardCount++;
                }
                distance += chain[k][1];
            }
        } else {
            int distance = 0;
            for (int k = forwardStart; k <= forwardEnd; k++) {
                distance += chain[k][1];
                if (kinds[k] != 1) {
                    forwardTargets[forwardCount] = chain[k][0];
                    forwardDistances[forwardCount] = distance;
                    forwardCount++;
                }
            }
        }
        // Is 0 when there are no forward targets, because unused array slots stay 0.
        unitData[6] = forwardDistances[0] * unitTypes[units[unit][7]][3];
        // Unit types with bit 0 set of field 7 only get the time value above and carry nothing.
        if (0 == (unitTypes[unitData[7]][7] & 1)) {
            int[] totals = new int[3];
            int[][] fullChain = networks[networkOfNode[node]];
            for (int k = fullChain.length - 1; k >= 0; k--) {
                int[] nodeRow = nodeStats[fullChain[k][0]];
                totals[0] += nodeRow[11];
                totals[1] += nodeRow[12];
                totals[2] += nodeRow[13];
            }
            if (backCount != 0) {
                int released = 0;
                for (int k = 0; k < backCount; k++) {
                    // Per-mille factor: within 5 cells it is 1000 - 500*(f5-150)/8450, so f5=150
                    // gives 1000 and f5=8600 gives 500. Beyond 5 cells it drops by 33 -
                    // 30*(f2-1)/8 per extra cell, never below 100. Example: f2=1, f5=150, d=10
                    // gives 835.
                    int share = (flowBetween(backTargets[k], node, totals) + flowBetween(node, backTargets[k], totals)) * (backDistances[k] > 5
                            ? Math.max(-(-30 * (unitTypes[unitData[7]][2] - 1) / 8 + 33) * (backDistances[k] - 5)
                            + (-500 * (unitTypes[unitData[7]][5] - 150) / 8450 + 1000), 100)
                            : -500 * (unitTypes[unitData[7]][5] - 150) / 8450 + 1000) / 1000;
                    // Unloads the fraction of what was loaded for this target, using the amount
                    // and share total stored when it was loaded.
                    int[] load = unitLoads[unit][backTargets[k]];
                    if (load[1] > 0) {
                        released += load[0] * share / load[1];
                    }
                }
                unitData[2] -= released;
                // A reversing unit drops any leftover cargo and forgets every recorded load.
                if (reversed != 0 && unitData[2] > 0) {
                    unitData[2] = 0;
                    unitLoads[unit] = new int[16][2];
                }
                if (unitData[2] < 0) {
                    unitData[2] = 0;
                }
                nodes[node][12] += released;
                // This counter is capped at 2,000,000, but field 8 is not capped.
                if (nodes[node][12] > 2000000) {
                    nodes[node][12] = 2000000;
                }
                nodes[node][8] += released;
            }
            unitData[5] = 0;
            int delivered = 0;
            int nodeCell = nodes[node][2];
            int[] shares = new int[forwardCount];
            int totalShare = 0;
            int extra = 0;
            for (int k = 0; k < forwardCount; k++) {
                shares[k] = flowBetween(node, forwardTargets[k], totals) + flowBetween(forwardTargets[k], node, totals);
                shares[k] = shares[k] * (forwardDistances[k] > 5
                        ? Math.max(-(-30 * (unitTypes[unitData[7]][2] - 1) / 8 + 33) * (forwardDistances[k] - 5)
                        + (-500 * (unitTypes[unitData[7]][5] - 150) / 8450 + 1000), 100)
                        : -500 * (unitTypes[unitData[7]][5] - 150) / 8450 + 1000) / 1000;
                totalShare += shares[k];
            }
            // Room is twice the type's capacity minus current cargo, and never more than the total
            // demand.
            int capacity = unitTypes[unitData[7]][1] * 2 - unitData[2];
            if (totalShare < capacity) {
                capacity = totalShare;
            }
            // Recorded so later stops can unload in proportion via load[0] * share / load[1].
            unitLoads[unit][node][0] = capacity;
            unitLoads[unit][node][1] = totalShare;
            for (int k = 0; k < forwardCount; k++) {
                int amount = 0;
                if (totalShare > 0) {
                    // Integer division can leave the sum of amounts a little below capacity.
                    amount = capacity * shares[k] / totalShare;
                }
                // Nodes with bit 0 of field 7 set move cargo but earn nothing.
                if (0 == (nodes[node][7] & 1)) {
                    int targetCell = nodes[forwardTargets[k]][2];
                    int dist = distance(nodeCell % 32, nodeCell / 32, targetCell % 32, targetCell / 32);
                    if (0 != (nodes[forwardTargets[k]][7] & 1)) {
                        dist += 8;
                    }
                    // Example: dist 10, amount 20, f5 100 gives income 10000 and upkeep 3000,
                    // which is 30 percent.
                    int income = dist * amount * unitTypes[units[unit][7]][5] / 2;
                    addMoney((long) income, 1);
                    long upkeep = income * 3L / 10L;
                    addMoney(-upkeep, 1);
                    // Only the first target's income is kept on the unit, while every target adds
                    // to the money.
                    if (k == 0) {
                        unitData[5] = income;
                        unitData[6] += (int) upkeep;
                    }
                }
                stats[12] += amount;
                // Capped just below the int maximum.
                if (1999999999 < stats[12]) {
                    stats[12] = 1999999999;
                }
                delivered += amount;
            }
            unitData[2] += delivered;
            nodes[node][8] += delivered;
            return;
        }
    }

    // Slot of the neighbouring cell in the lookup table, or -1 if it is not adjacent.
    private static int neighborSlot(int cell, int other) throws Throwable {
        int row = cell / 32;
        // Maps the offset to a 3 by 5 window: dx from -1 to 1 and dy from -2 to 2. Row parity
        // picks the table, because odd rows are shifted half a cell.
        int dx = other % 32 - cell % 32 + 1;
        int dy = other / 32 - row + 2;
        if (dx >= 0 && dx <= 2 && dy >= 0 && dy <= 4) {
            return neighborIndex[row & 1][dy * 3 + dx];
        }
        return -1;
    }

    public static void drawTile(int cellValue, int x, int y) throws Throwable {
        int type = 193;
        // Bit 0x2000 marks a cell still waiting to be built. Such cells always draw tile 193
        // whatever their type.
        if ((cellValue & 0x2000) == 0) {
            type = cellValue & 0xff;
        }
        // Only types 0 to 232 have images.
        if (type >= 233) {
            return;
        }
        int[] info = tileInfo[type];
        int frame = info[2];
        int dx;
        int dy;
        if (frame == 0) {
            dx = -info[1];
            dy = -info[0];
        } else {
            int[] frameData = tileFrames[frame];
            dx = frameData[2] - info[1];
            dy = frameData[3] - info[0];
        }
        drawImage(tileImages[type], x + dx, y + dy);
    }

    // Redraws the given cell together with the neighbouring tiles that overlap it.
    public static void redrawCell(int cell) throws Throwable {
        int column = cell % 32;
        int row = cell / 32;
        int parity = row & 1;
        int count = 0;
        int[] cellsToDraw = new int[32];
        // Each of the 13 overlapping neighbours is drawn once through its anchor cell. The
        // 32-entry list holds these plus the one extra cell added below.
        for (int k = 0; k < 13; k++) {
            int nx = column + neighborColumnOffsets[parity][k];
            int ny = row + tables[4][k];
            if (nx >= 0 && nx < 32 && ny >= 0 && ny < settings[28]) {
                int anchor = anchorCell(ny * 32 + nx);
                int seen = 0;
                for (int j = count - 1; j >= 0; j--) {
                    if (cellsToDraw[j] == anchor) {
                        seen = 1;
                        break;
                    }
                }
                if (seen == 0) {
                    cellsToDraw[count] = anchor;
                    count++;
                }
            }
        }
        if (cell >= 0 && cell < 32 * settings[28]) {
            int value = cells[cell];
            // Flags set by markTileFlags: 0x10000 pulls in the tile above, 0x20000 picks the
            // right-hand one instead of the left, and 0x40000 moves two more rows up, which is 64
            // cells.
            if ((value & 0x10000) != 0) {
                int above = -1;
                if ((value & 0x20000) == 0) {
                    if (column != 0 && row != 0) {
                        if (parity == 0) {
                            above = column - 1 + (row - 1) * 32;
                        } else {
                            above = column + (row - 1) * 32;
                        }
                    }
                } else if (column != 31 && row != 0) {
                    if (parity == 0) {
                        above = column + (row - 1) * 32;
                    } else {
                        above = column + 1 + (row - 1) * 32;
                    }
                }
                if (above >= 0 && (value & 0x40000) != 0 && row >= 3) {
                    above -= 64;
                    cellsToDraw[count] = above;
                    count++;
                }
            }
        }
        // Drawing follows the sorted order, not the neighbour order.
        sortCells(cellsToDraw, null, 0, count - 1);
        int[] pos = cellToScreen(cell);
        // The clip is 16 pixels wide and 40 high, ending at the cell's base. Its height is 0 when
        // the cell lies below clipBottom.
        int top = Math.min(clipBottom, pos[1] - 40);
        int bottom = Math.min(clipBottom, pos[1]);
        setClip(pos[0] - 8, top, 16, bottom - top);
        for (int k = 0; k < count; k++) {
            int target = cellsToDraw[k];
            int[] targetPos = cellToScreen(target);
            drawTile(cells[target], targetPos[0], targetPos[1]);
        }
        resetClip();
    }

    public static void markTileFlags(int cell) throws Throwable {
        int anchor = anchorCell(cell);
        int[] info = tileInfo[tileType(cell)];
        int kind = info[3];
        int variant = info[5];
        switch (kind) {
            case 1:
                {
                    int node = nodeAt(anchor);
                    switch (nodes[node][1]) {
                        case 0:
                            {
                                int target = anchor + 32 + 32 - 1;
                                // Masking with 0xffff clears earlier flags before new ones are
                                // set. anchor+63 is two rows down, one column left.
                                cells[target] = cells[target] & 0xffff | 0x10000 | 0x40000;
                                target += 64;
                                cells[target] = cells[target] & 0xffff | 0x10000;
                                int target2 = anchor + neighborOffsets[anchor / 32 & 1][3];
                                cells[target2] = cells[target2] & 0xffff | 0x10000 | 0x20000 | 0x80000;
                                target2 += 64;
                                cells[target2] = cells[target2] & 0xffff | 0x10000 | 0x20000 | 0x40000;
                                target2 += 64;
                                cells[target2] = cells[target2] & 0xffff | 0x10000 | 0x20000;
                                return;
                            }
                        case 2:
                            {
                                int target = anchor + 32 + 32 - 1;
                                cells[target] = cells[target] & 0xffff | 0x10000;
                                target += 2;
                                cells[target] = cells[target] & 0xffff | 0x10000 | 0x20000;
                                return;
                            }
                        default:
                            return;
                    }
                }
            case 9:
                cells[cell] |= 0x100;
                break;
            default:
                break;
        }
    }

    // Joins two adjacent cells by adding the matching direction bits to both shapes.
    public static boolean connectCells(int cell, int other) throws Throwable {
        // Shapes from 31 upward are treated as 31.
        int[] shapes = new int[2];
        int shapeA = cells[cell] & 0xff;
        int shapeB = cells[other] & 0xff;
        shapes[0] = 31;
        if (shapeA < 31) {
            shapes[0] = shapeA;
        }
        shapes[1] = 31;
        if (shapeB < 31) {
            shapes[1] = shapeB;
        }
        int[] masks = new int[2];
        masks[0] = tables[2][shapes[0]];
        masks[1] = tables[2][shapes[1]];
        int[] directions = new int[2];
        int row = cell / 32;
        // Same 3 by 5 window as neighborSlot, so the cells must be adjacent.
        int slot = (other / 32 - row + 2) * 3 + (other % 32 - cell % 32) + 1;
        directions[0] = directionTable[row & 1][slot];
        directions[1] = (directions[0] + 4) % 8;
        int[] cellPair = {cell, other};
        for (int k = 0; k < 2; k++) {
            // Shapes 8 to 30 take both directions, so they pass straight through. Others only gain
            // the side facing the other cell.
            if (shapes[k] != 31 && shapes[k] >= 8) {
                masks[k] |= 1 << directions[0] | 1 << directions[1];
            } else {
                masks[k] |= 1 << directions[k];
            }
            int shape = directionIndex(masks[k]);
            // Cells keep their shape when no shape matches the new mask.
            if (shape >= 0) {
                cells[cellPair[k]] = cells[cellPair[k]] & ~0xff | shape;
            }
        }
        return true;
    }

    public static int directionIndex(int mask) throws Throwable {
        // Searching from the top means the highest index wins on duplicate masks. The result is
        // never 31.
        for (int k = 30; k >= 0; k--) {
            if (tables[2][k] == mask) {
                return k;
            }
        }
        return -1;
    }

    // Builds the next step of the pending path; returns true once nothing is left to build.
    public static boolean advancePath() throws Throwable {
        // pathState[0] is the cell count and pathState[1] the current index. Each call joins one
        // adjacent pair.
        if (pathState[0] <= 0) {
            return true;
        }
        int cell = pathCells[pathState[1]];
        if (pathState[1] % 1 == 0) {
            int[] path = pathStep(cell, (int[]) null, 1);
            if (path == null) {
                // A failed step is retried on the next call, with 10 stored in pathState[7].
                pathState[7] = 10;
                return false;
            }
            distance(cell % 32, cell / 32, path[0] % 32, path[0] / 32);
            pathState[7] = 50;
            pathStep(cell, path, 1);
        }
        // Clearing 0x2000 makes the cell draw its real shape. The last cell is cleared together
        // with the final pair.
        cells[pathCells[pathState[1]]] &= ~0x2000;
        if (pathState[1] >= pathState[0] - 2) {
            cells[pathCells[pathState[1] + 1]] &= ~0x2000;
        }
        connectCells(pathCells[pathState[1]], pathCells[pathState[1] + 1]);
        redrawCell(pathCells[pathState[1]]);
        redrawCell(pathCells[pathState[1] + 1]);
        // The final pair is at index count-2, so a path needs at least two cells.
        if (pathState[1] >= pathState[0] - 2) {
            completeRoute(pathState[5], true);
            pathState[0] = 0;
            pathState[1] = 0;
            pathState[5] = -1;
            pathState[6] = -1;
            return true;
        }
        pathState[1]++;
        return false;
    }
}
