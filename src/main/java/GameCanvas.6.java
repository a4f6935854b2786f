import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tiles live on a grid 32 columns wide and flags[28] rows high, indexed y*32+x. On odd rows a cell
 * on an even row is one column further right.
 */
public class GameCanvas extends Canvas {
    /**
     * 32, 0 and 8 are FACE_MONOSPACE, STYLE_PLAIN and SIZE_SMALL.
     */
    public static Font font = Font.getFont(32,0,8);
    public boolean active = true;
    public boolean paused = false;
    public boolean visible = true;
    public A504i midlet;
    public static Image backgroundImage2;
    public boolean dirty = false;
    public int frameCount = 0;
    public Image backBuffer;
    public byte[] mapData = new byte[74688];
    public static String scratchpadPrefix = "scratchpad:///0;pos=";
    public static Random random = new Random();
    public static Graphics graphics;
    public static int gameStage;
    public static final int textSize = 19;
    public static int[][] config;
    public static String[] strings = new String[443];
    public static Image[] images;
    public static int state = 1;
    public static int screenWidth;
    public static int screenHeight;
    public static int[] flags = new int[53];
    public static int[] tileData = new int[3008];
    public static int[][] directionDeltas;
    public static int[][] dirOffsets;
    public static int[][] drawOffsets2;
    public static int[][] unitTypes = new int[233][15];
    public static int[][] footprintRanges;
    public static int[][] footprintOffsets;
    public static int[][] playerSlots = new int[16][14];
    public static int[][] playerGrids = new int[16][];
    public static int[][][][] animFrames = new int[8][6][][];
    public static int[] loadedUnits = new int[256];
    public static int[][] extraOffsets;
    public static int[] activeSlots = new int[16];
    public static String[][] labels = new String[80][];
    public static int lastIndex;
    public static int[] stats = new int[25];
    public static int drawMode;
    public static int[] markers = new int[11];
    public static int[] menuState = new int[14];
    public static String[] menuItems;

    /**
     * Removes the unit covering tile, clearing its anchor and every footprint cell to 32. Returns
     * false without clearing anything when the unit may not be removed.
     */
    public boolean moveUnitTo(int tile) throws Throwable {
        int anchor = resolveTile(tile);
        // Look up to two steps away for a linked type-4 unit
        if (unitTypes[tileData[anchor]&255][3] == 3 && (tileData[anchor]&16384) !=0) {
            int x=anchor%32, y=anchor/32;
            for (int i = 0; i <2 ; i++) {
                x += directionDeltas[y&1][7];
                y += config[1][7];
                int next = resolveTile(y*32+x);
                if (unitTypes[tileData[next]&255][3] == 4) {
                    tile = next;
                    break;
                }
            }
        }
        int baseTile = resolveTile(tile);
        int unitType = tileData[baseTile]&255;
        int[] unitTypeData = unitTypes[unitType];
        int footprintId = unitTypeData[2];
        int connectorKind = 0;
        if (unitTypeData[3] == 1) {
            int player = unitAt(baseTile);
            // The players in markers[5] and markers[6] can never be removed.
            if (player == markers[5] || player == markers[6]) {
                loadWithMessage(strings[216], 0);
                state = 1;
                return false;
            }
            int direction = footprintId-5;
            int initTile = playerSlots[player][2];
            int tmpTile1 = initTile+config[6][direction];
            int tmpTile2 = initTile+config[6][direction+4&7];
            int rollOut = 0;
            if (canStep(player, direction, false)) {
                connectorKind = 1;
                rollOut = 1;
            }
            if (canStep(player, (direction+4&7), false)) {
                connectorKind++;
                rollOut += 2;
            }
            if (connectorKind == 2) {
                int[] route = findRoute(tmpTile1, direction, 0);
                if (route!= null && route[0]== player)
                    connectorKind = 1;
                if ((playerSlots[route[0]][7] & 1) != 0){
                    route = findRoute(tmpTile2, ((direction + 4) & 7), 0);
                    if ((playerSlots[route[0]][7] & 1) != 0) {
                        connectorKind = 1;
                    }
                }
            }

            // Any route or slot check that reports something refuses the removal with
            // strings[218], before any tile is cleared.
            int blocked = 0;
            if (connectorKind == 1) {
                if (((rollOut & 1) != 0) && findRoute(tmpTile1, direction, 4) != null) {
                    blocked = 1;
                }
                if (((rollOut & 2) != 0) && findRoute(tmpTile2, (direction + 4) & 7, 4) != null) {
                    blocked = 1;
                }
                if (collectSlots(playerSlots[player][2], null, 256) !=0) {
                    blocked = 1;
                }
                if (collectSlots(playerSlots[player][3], null, 0) !=0) {
                    blocked = 1;
                }
                if (collectSlots(playerSlots[player][4], null, 0) !=0) {
                    blocked = 1;
                }
                if (blocked !=0) {
                    loadWithMessage(strings[218], 0);
                    return false;
                }
            }
        }
        if (footprintId != 0) {
            state = 1;
            int[] footprint = footprintRanges[footprintId];
            int begin = footprint[0];
            int end = begin + footprint[1];
            int initX = baseTile%32;
            int initY = baseTile/32;
            int slice = initY&1;
            for (int i = begin; i < end; i++) {
                int[] point = footprintOffsets[i];
                int y1 = initY+point[1];
                // Unlike placeUnit, cells off the grid are skipped here rather than failing.
                if (y1 < 0 || y1 >= flags[28]) continue;
                int x1 = initX+point[0];
                // Stagger correction: with the anchor on an odd row, cells on even rows shift one
                // column right.
                if (slice !=0 && (y1&1) != 1) x1++;
                if (x1 < 0 || x1 >= 32) continue;
                tileData[y1*32+x1] = 32;
            }
            tileData[baseTile]=32;
        } else {
            // 32 is the cleared tile value, so an empty single tile needs no work.
            if (unitType == 32) return true;
            // Tiles carrying bit 256 get their edge shape recomputed instead of being blanked.
            if ((tileData[tile]&256)!=0) updateTileEdges(tile);
            else tileData[tile]=32;
            redrawTileUnit(tile, unitType);
        }
        if (unitTypeData[3] == 1) {
            int direction = footprintId-5;
            int player = unitAt(baseTile);
            int initTile = playerSlots[player][2];
            playerGrids[player] = tilesInRange(initTile, 6, true);
            if (connectorKind == 1) {
                int tmpTile1 = initTile + config[6][direction];
                int tmpTile2 = initTile + config[6][(direction + 4) & 7];

                if (canStep(player, direction, false)) {
                    findRoute(tmpTile1, direction, 2);
                }
                if (canStep(player, ((direction + 4) & 7), false)) {
                    findRoute(tmpTile2, ((direction + 4) & 7), 2);
                }
            }
            if (connectorKind == 2) {
                // Writes type 8+slot[1] back onto all three client tiles.
                int index = 8+playerSlots[player][1];
                tileData[playerSlots[player][2]]=index;
                tileData[playerSlots[player][3]]=index;
                tileData[playerSlots[player][4]]=index;
            }
            // free the player slot
            playerSlots[player][0] = -1;
            regroup(player, true);

        }
        if (unitTypeData[3] == 3) {
            toggleSlot(loadedUnits, baseTile);
            stats[5] -= unitTypes[unitType][5];
            // Changing loadedUnits changes the range grid of every live player (slot[0] >= 0), so
            // all of them are rebuilt.
            for (int i = 16-1; i >= 0; i--) {
                if ((playerSlots[i][0] >= 0))
                    playerGrids[i] = tilesInRange(playerSlots[i][2], 6, true);
            }
        }
        if (unitTypeData[3] == 4) {
            int[] grid = getReachableTiles(baseTile, unitType);
            // Entries 0 and 1 are skipped, and grid[0] is the anchor itself. Only the extra cells
            // placed with the unit are removed here.
            for (int i = grid.length - 1; i >= 2; i--) {
                tileData[grid[i]] &= ~16384;
                // Bit 16384 is cleared first. Otherwise the recursive call would see it, search
                // again for this type-4 unit and redirect back to it.
                moveUnitTo(grid[i]);
            }
            toggleSlot(activeSlots, baseTile);
            return true;
        }
        return true;
    }

    /**
     * Repaints a tile and, for units with a nonzero look-ahead, the unitTypes[t][8]*3 nearby tiles
     * inside a 16-pixel band. The band runs up to 40 pixels above the tile's screen point.
     */
    public static void redrawTileUnit(int tile, int unitType) throws Throwable {
        if (unitTypes[unitType][8] == 0) {
            refreshTile(tile);
            return;
        }
        int initY = tile/32;
        int initX = tile%32;
        int[] offsets = drawOffsets2[initY&1];
        int[] startPoint = tileToScreen(tile);
        int minimum = Math.min((screenHeight), (startPoint[1]-40));
        int maximum = Math.min(screenHeight, startPoint[1]);
        setClip(startPoint[0]-8, minimum, 16, maximum-minimum);
        int lookAhead = unitTypes[unitType][8]*3;
        int[] tilesGrid = new int[lookAhead];
        for (int i = lookAhead - 1; i >= 0; i--) {
            int x1 = initX+offsets[i];
            int y1 = initY+config[5][i];
            int index = y1*32+x1;
            // The first neighbour off the grid ends the scan, and lower entries keep their initial
            // value.
            if ((index < 0 || index >= 32*flags[28])) break;
            tilesGrid[i] = resolveTile(index);
        }
        sortByKey(tilesGrid, null, 0, tilesGrid.length-1);
        for (int i = 0; i < tilesGrid.length; i++) {
            if (tilesGrid[i] == -1) continue;
            int[] point = tileToScreen(tilesGrid[i]);
            drawUnitTile(tileData[tilesGrid[i]], point[0], point[1]);
        }
        refreshTile(tile);

    }

    /**
     * Builds an 8-bit mask of neighbours that carry bit 256. Neighbours off the grid count as
     * unset.
     */
    public static void updateTileEdges(int tile) throws Throwable {
        int result =0;
        int slice = tile/32&1;
        for (int i = 8-1; i >= 0; i--) {
            if (tile+dirOffsets[slice][i] < 0 ||
                    (tile+dirOffsets[slice][i]) >= 32*flags[28]) {
            }else if ((tileData[(tile+dirOffsets[slice][i])]&256) != 0) {
                result = (result|(1<<i));
            }
        }
        // The last entry of config[2] is never matched. If no entry matches, the tile is left
        // unchanged.
        for (int i = config[2].length-2; i >=0; i--) {
            if (result == config[2][i]) {
                // A match at i = 5 gives 5&3 = 1 and a match at i = 9 gives 9-8 = 1, so both set
                // 256+58+1 = 315. Bit 256 is kept.
                if (i < 8) {
                    i = i&3;
                } else {
                    i = i-8;
                }
                tileData[tile] = 256+58+i;
                break;
            }
        }
    }

    public void drawMenu() throws Throwable {
        int pos;
        System.out.println("drawMenu  m_iMenu_CurNum = " + menuState[3] + " m_iMenu_Gif = " + menuState[10]);
        if (menuState[3] == 0) return;
        final int maxItems = 3;
        int visibleItems = menuState[3]; //number of displayed items
        if (menuState[3] > maxItems) {
            visibleItems = maxItems;
        }
        // Keeps the selection inside the 3-row window. For example, selected item 5 with top item
        // 1 sets the top to 3, showing items 3, 4 and 5.
        menuState[8] = Math.min(menuState[2], menuState[8]);
        if (menuState[2] >= menuState[8]+maxItems)
            menuState[8] = menuState[2]-(maxItems-1);

        // Collect the visible menu strings
        String[] menuStringList = new String[visibleItems];
        for (int i = 0; i < visibleItems; i ++)
            menuStringList[i] = menuItems[menuState[8] + i];
        final int screenX = 1;
        // The box is textSize*3+4 = 61 pixels high and sits 1 pixel above the bottom edge.
        final int screenY = screenHeight-(textSize*maxItems+4)-1;

        // Draw menu background
        graphics.setColor(255, 255, 255);
        graphics.fillRect(screenX+1, screenY+1, 97, textSize*maxItems+4-2);

        // Draw menu borders
        graphics.setColor(0, 0, 0);
        graphics.drawRect(screenX, screenY, 98, textSize*maxItems+4-1);
        // Paint the dividing line
        graphics.setColor(192, 192, 192);
        pos = screenY;
        for (int i = 0; i < maxItems; i++) {
            pos += textSize;
            graphics.drawLine(screenX + 4, pos,
                    screenX + 98 - 4, pos);
        }
        //Draw selected menu
        graphics.setColor(0, 0, 255);
        graphics.fillRect(screenX + 2, screenY + 2 + (menuState[2] - menuState[8])*textSize,
                98 - 1 - 2, textSize);
        //Draw menu page scroll arrows
        if (menuState[8] > 0) {
            drawImageRegion(images[203], screenX-3, screenY+2, 0,0, 16, 7);
            resetClip();
        }

        // The down arrow shows only when items remain below the window.
        if (menuState[8] + maxItems < menuState[3]) {
            drawImageRegion(images[203], screenX-3, screenY+(textSize*maxItems + 4) - (7+3), 64,0, 16, 7);
            resetClip();
        }
        //Display menu items
        for (int i = 0; i < visibleItems; i++) {
            // Draw specific text color
            if (menuState[8] + i == menuState[2])
                graphics.setColor(255, 255, 0);
            else
                graphics.setColor(0, 0, 0);
            // Draw menu item
            graphics.drawString(menuStringList[i], screenX + 8, screenY-1+1+2+gameStage + i*textSize, Graphics.LEFT | Graphics.TOP);
        }
        //Draw the extended part of the menu if present
        if (menuState[10] < 0) return;
        // The side panel fills the width left of the 98-pixel menu, minus margins.
        int extWidth = screenWidth-98-2-2;
        int extX = screenWidth-extWidth-1;
        int[] color;
        int colorfileid = 14;
        // flags[25] values of 10 or more fall back to config[14].
        if (flags[25] < 10) colorfileid += flags[25];
        color = config[colorfileid];

        graphics.setColor(color[0], color[1], color[2]);
        resetClip();

        graphics.fillRect(extX+1, screenY+1, extWidth-2,
                textSize*maxItems + 4 - 2 );
        graphics.setColor(0, 0, 0);
        graphics.drawRect(extX, screenY, extWidth-1,
                textSize*maxItems + 4 - 1);

        setClip(extX + 1, screenY + 1, extWidth - 2, textSize*maxItems + 4 - 2);
        int x, y;
        if (menuState[11] == 0) {
            x = extX + (extWidth)/2 - images[menuState[10]].getWidth()/2;
            y =  screenY+(textSize*maxItems + 4)/2 -  images[menuState[10]].getHeight()/2;
            drawImageClipped(images[menuState[10]], x, y);
        } else {
            x = extX + extWidth/2 - 32/4;
            y = screenY+(maxItems * textSize + 4)/2 - 32/4;
            drawImageWidth(images[menuState[10]], x, y, 32*3/2, 32/2);
        }
        resetClip();
    }

    /**
     * With no filter, returns the tiles around the first argument only if their unitTypes[t][5]
     * total reaches maxUnits. With a filter, it takes maxUnits away through changeLevel.
     */
    public static int[] selectUnits(int range, int[] tilesFilter, int maxUnits) throws Throwable {
        if (tilesFilter == null) {
            int[] tilesGrid = tilesInRange(range, 79, false);
            int numUnits = 0;
            for (int i = 0; i < tilesGrid.length; i++)
                numUnits += unitTypes[tileData[tilesGrid[i]]&255][5];
            if (numUnits < maxUnits) return null;
            tilesFilter = tilesGrid;
            return tilesFilter;
        } else {
            stats[10] += maxUnits;
            // Caps the counter at nine digits so repeated additions cannot overflow int.
            if (999999999 < stats[10]) stats[10] = 999999999;
            // i advances only when changeLevel fails. The filter must therefore hold at least
            // maxUnits successful changes, or the index runs past its end.
            for (int i = 0, u=maxUnits; u > 0; ) {
                if (changeLevel(tilesFilter[i], -1)) u--;
                else i++;
            }
            return null;
        }
    }

    public static boolean canMoveOnto(int tile, int unitType) throws Throwable {
        int aTile = resolveTile(tile);
        int tileValue = tileData[aTile];
        int ground = tileValue&255;
        int groundType = unitTypes[ground][3];
        if (unitTypes[unitType][3] == 2) {
            // Type-2 movers ignore blocking ground of types 1, 2, 9 and 11, but bit 32768 still
            // blocks them.
            if ((unitTypes[ground][12] !=0 && groundType !=2 && groundType !=9 && groundType !=1 && groundType !=11) || ((tileValue)&32768) != 0) {
                return false;
            }
        }
        else {
            // 0xa100 is bits 32768, 8192 and 256. Any of them, or blocking ground, stops other
            // movers.
            if (unitTypes[ground][12] !=0 || (tileValue &0xa100)!=0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Positions start at -1 so that unused entries never equal a real tile index.
     */
    public static int computeMovePath(int tile, int unitType, int[] positions) throws Throwable {
        positions[2] = -1;
        positions[1] = -1;
        positions[0] = -1;
        if (unitTypes[unitType][3] == 1){
            int tileValue = tileData[tile]&255;
            if (unitTypes[tileValue][3] == 2) {
                if (unitTypes[tileValue][5] != 1) return -210;
                int direction = tileValue-8;
                int level = unitTypes[unitType][5];
                // The variant is picked by level plus direction: level 1 on ground 10 gives
                // direction 2 and type 158. Levels other than 0, 1 and 2 keep the original type
                // plus direction.
                if (level == 0) unitType = 140;
                if (level == 1) unitType = 156;
                if (level == 2) unitType = 160;
                unitType+=direction;

                int initX = tile%32;
                int initY = tile/32;
                positions[0] = initX+directionDeltas[initY&1][direction]+config[1][direction]*32+initY*32;
                positions[1] = initX+directionDeltas[initY&1][(direction+4)&7]+config[1][(direction+4)&7]*32+initY*32;

                for (int i = 1; i >= 0; i--) {
                    // Both neighbours along the line must be on the grid and hold the same ground
                    // type.
                    if ((positions[i] < 0) || positions[i] >= 32*flags[28]) return -210;
                    if ((tileData[positions[i]]&255) != tileValue) return -210;
                }
                // These three tiles may be overwritten without passing canMoveOnto.
                positions[2] = tile;
            }
        }
        return unitType;
    }

    /**
     * Returns 1 on success or a negative code: -210 (blocked), -225 (no free player slot), -213 or
     * -226.
     */
    public int placeUnit(int tile, int unitType, boolean cv) throws Throwable {
        int aTile;
        int[] grid;
        int[] positions = new int[3];
        int res = computeMovePath(tile, unitType, positions);

        if (res < 0) return res;
        unitType=res;
        int[] unitTypeData = unitTypes[unitType];
        int footprint = unitTypeData[2];

        int polyPid = -1;
        int clientKind = -1;
        if (unitTypeData[3] == 1) {
            clientKind = footprint-5;
            for (int i = 16-1;i>=0; i--) {
                if (playerSlots[i][0] < 0) {
                    polyPid = i;
                    break;
                }
            }
            // -255+30 is -225.
            if (polyPid < 0) return -255+30;
        }
        aTile = neighborIndex(tile, unitType);
        if (aTile < 0) return -210;
        int[]footprintData = footprintRanges[footprint];
        int begin = footprintData[0];
        int end = begin + footprintData[1];
        // The extra step i = begin-1 checks the anchor cell itself. Any footprint cell off the
        // grid fails the whole placement.
        for (int i = end - 1; i >= begin-1; i--) {
            int position;
            if (i < begin) position = aTile;
            else {
                int[] offset = footprintOffsets[i];
                int y1 = aTile/32+offset[1];
                int x1 = (aTile%32)+offset[0];
                if (((aTile/32)&1) != 0 && (y1&1) != 1) {
                    x1++;
                }
                if (x1 < 0 || x1 >= 32 || y1 < 0 || y1 >= flags[28]) return -210;
                position = y1*32+x1;
            }
            boolean contains = false;
            for (int idx = 2; idx >= 0; idx--) {
                if (position == positions[idx]) contains = true;
            }
            if (!contains && !canMoveOnto(position, unitType)) return -210;
        }
        if ((unitTypeData[3] == 3) && (toggleSlot(loadedUnits, -2) == 0))
            return -213;

        if (unitTypeData[3] == 4) {
            if (toggleSlot(activeSlots, -2) == 0) {
                return -226;
            }

            int numUnits = unitTypeData[5];
            if (toggleSlot(loadedUnits, -2) < numUnits) {
                return -226;
            }

            grid = getReachableTiles(aTile, unitType);
            if (grid.length < numUnits+2) return -210;
            for (int i = grid.length-1; i >= 2; i--) {
                if (!canMoveOnto(grid[i], unitType)){
                    return -210;
                }
            }
        }
        // Clears whatever occupies the anchor before writing the new type. Bit 256 is preserved.
        flags[0] = unitType;
        moveUnitTo(aTile);
        tileData[aTile] = (tileData[aTile]&256)|unitType;
        if (footprint != 0) {
            int[] range = footprintRanges[footprint];
            int iter = range[0];
            int end2 = range[0]+range[1];
            // footprint now holds the first footprint index, so the client tiles below are picked
            // by position.
            footprint = (iter);
            int[] clients = new int[3];
            for (; iter < end2; iter++) {
                int[] offset = footprintOffsets[iter];
                int y1 = aTile/32+(offset[1]);
                int dx = offset[0];
                if (((aTile/32)&1) != 0 && (y1&1) != 1) {
                    dx++;
                }
                int x1 = aTile%32+dx;
                if (x1 < 0 || x1 >= 32 || y1 < 0 || y1 >= flags[28]) continue;
                int p = y1*32+x1;
                moveUnitTo(p);
                // Bit 512 marks a footprint cell, and each nibble stores the offset back to the
                // anchor biased by 8. For example, dx = 1 and dy = -1 give 512|7<<4|9 = 633.
                tileData[p] = 512|(-dx+8)<<4|(-offset[1]+8);
                // Kind 3 uses the first two cells plus the anchor as clients. Other kinds use the
                // first three cells, and the first always gets 3072.
                if (clientKind == 3) {
                    if (iter == footprint) {
                        tileData[p] |= 3072;
                        clients[0] = p;
                    }
                    if (iter == footprint + 1) {
                        tileData[p] |= 1024;
                        clients[1] = p;
                        tileData[aTile] |= 1024;
                        clients[2] = aTile;
                    }
                } else if (clientKind >= 0) {
                    if (iter == footprint) {
                        tileData[p] |= 3072;
                        clients[0]=p;
                    }
                    if (iter < footprint+3) {
                        tileData[p] |= 1024;
                        clients[iter-footprint] = p;
                    }
                }
                if (cv && drawMode!= 2) refreshTile(p);
            }
            // set up the new player slot
            if (clientKind >= 0) {
                // Fresh array, so fields not set below start at 0.
                playerSlots[polyPid] = new int[14];
                int[] slot = playerSlots[polyPid];
                slot[0] = aTile;
                slot[1] = clientKind;
                slot[2] = clients[0];
                slot[3] = clients[1];
                slot[4] = clients[2];
                slot[7] = 0;
                slot[5] = 0;
                slot[8] = 0;
                slot[9] = 0;
                slot[10] = 0;
                slot[11] = 0;
                regroup(polyPid, false);
                computeWeights(polyPid);
                playerGrids[polyPid] = tilesInRange(clients[0], 6, true);
            }
        }

        if (unitTypeData[3] == 3) {
            toggleSlot(loadedUnits, aTile);
            stats[5] += unitTypes[unitType][5];
            for (int i = 16-1;i>=0; i--) {
                if ((playerSlots[i][0] >= 0))
                    playerGrids[i] = tilesInRange(playerSlots[i][2], 6, true);
            }
        }
        if (unitTypeData[3] == 4) {
            grid = getReachableTiles(aTile, unitType);
            for (int i = grid.length-1; i >= 2; i--) {
                tile = grid[i];
                int addon = 202;
                if (unitType == 146) addon = 207;
                // The result is ignored. Bit 16384 in 0x5000 is what moveUnitTo checks to find the
                // linked type-4 unit.
                if (placeUnit(tile, addon, true)<= 0){}
                tileData[tile] = tileData[tile]|0x5000;
            }
            toggleSlot(activeSlots, aTile);
        }

        if (cv && drawMode != 2) refreshTile(aTile);
        return 1;
    }

    /**
     * A negative tile means -tile is already the anchor, and a negative unitType is then read from
     * that tile. The result lists the anchor, then in-grid footprint cells, then unique extra
     * cells.
     */
    public static int[] getReachableTiles(int tile, int unitType) throws Throwable {
        if (tile < 0 && unitType < 0) unitType = tileData[-tile]&255;
        int aTile;
        int[] unitTypeData = unitTypes[unitType];
        int footprint = unitTypeData[2];
        if (footprint == 0) {
            int[] grid = new int[1];
            grid[0] = tile;
            return grid;
        }
        int[] footprintData = footprintRanges[footprint];
        int initX = tile%32;
        int initY = tile/32;
        int slice;
        if (tile < 0) {
            aTile = -tile;
        }else {
            aTile = neighborIndex(tile, unitType);
            if ((aTile < 0) || initX < 0 || initX >= 32 || initY >= flags[28])
                return null;

        }
        initX = aTile%32;
        initY = aTile/32;
        int[] footprintData2 = footprintRanges[footprint];
        int iter = footprintData2[0];
        int end = iter+footprintData2[1];
        slice = initY&1;
        int extas = 0;
        if (unitTypeData[3] == 4) extas = unitTypeData[5];

        // For example, 6 footprint cells and 2 extras need 1+6+2 = 9 slots, trimmed to the count
        // actually filled.
        int[] grid = new int[1+end-(iter)+extas];
        int count = 1;
        grid[0] = aTile;
        for (; iter < end; iter++) {
            int[] offset = (footprintOffsets[iter]);
            int y1 = initY+offset[1];
            int x1 = initX+offset[0];
            if (slice != 0 && (y1&1) != 1) x1++;
            if (x1 < 0 || x1 >= 32 || y1 < 0 || y1 >= flags[28]) continue;
            grid[count] = y1*32+x1;
            count++;
        }
        for (iter = extas-1; iter >=0; iter--) {
            int y1 = aTile/32+(extraOffsets[iter][1]);
            // Adds 1 when the anchor row is odd and the target row is even, the same stagger used
            // for footprints.
            int x1 = aTile%32+extraOffsets[iter][0] + ((aTile/32)&(~y1&1));
            if (0 <= x1 && x1 < 32 && 0 <= y1 && y1 < flags[28])
                count = addUnique(grid, count, y1*32+x1);
        }
        return resizeArray(grid, count);
    }
}
