import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InterruptedIOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game state lives in static arrays shared by drawing, saving and loading. The save layout depends
 * on their sizes.
 */
public class GameCanvas extends Canvas { 
    public boolean m_bExitGame = true;
    public static Font font = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public boolean keyboardEnabled = true;
    public boolean m_bGamePaused = false;
    public boolean m_bNeedRepaint = true;

    public static Image backgroundImage;
    public static Image backgroundImage2;

    public boolean m_bMapBuilt = false;
    public boolean drawn = false;
    public int m_iTimer = 0;
    public static GameCanvas instance;
    public static Random random = new Random();
    public static Graphics g;
    public static int m_iCharHeight_Normal;
    public static int[][] m_iaDirYOffs;
    public static int capitalScaled;
    public static String[] strings = new String[443];
    public static int m_iScreenWidth;
    public static int[] m_iGameVariable = new int[53];
    public static int[] m_iTileObsMapImg = new int[3008];
    public static int[][] m_iaDirXOffs;
    public static int[][] m_iaUnitTypeInfo = new int[233][15];
    public static int[][] m_iaCompanyMap_Index = new int[16][14];
    public static int[][] m_iPlayerMapGrid = new int[16][];
    public static int[] m_iGroupL1TypeNum = new int[16];
    public static int[][] m_iaCorporateDirector_Data = new int[20][3];
    public static int[] m_iaOnOffDuty = new int[256];
    public static int[] m_iaLocalPlayerCompanies = new int[16];
    public static String[][] m_saFoundMerge_List = new String[80][]; 
    public static int[][] m_iaCorporate_Data = new int[20][12];
    public static int[][] m_iaCorporate_ManageData = new int[20][5];
    public static int[][] m_iaCorporate_ManageDataBkp = new int[20][5];
    public static int[][] m_iaCorporate_SubData = new int[20][3]; 
    public static int[] m_iaCorporate_SubDataUShort0 = new int[20];
    public static int[][][] m_iaCorporate_SubDataUShort1 = new int[20][16][2];
    public static int[] m_iaCorporate_ManageData2 = new int[4];
    public static int[] m_iaPlayerVariable = new int[25];
    public static long[][] m_iaFinanceMMYY_Graph = new long[12][4];
    public static int m_iMonthPrev;
    public static int m_iMapWorkX_Scr;
    public static int m_iMapWorkY_Scr;
    public static int m_iSelectIndex;
    public static int m_iMapWorkX_ScrBkp;
    public static int m_iMapWorkY_ScrBkp;
    public static int m_iSelectIndexBkp;
    public static int[] m_iaEventTriggerTurn = new int[11];
    public static int[] m_iaEventTriggerState = new int[64];
    public static int[][] m_iaWindow_Detail = new int[9][];
    public static int[][][] m_iaWindow = new int[13][][];
    public static int m_iWindowIndex;

    public static void drawWindow() throws Throwable {
        String str;
        String strDat;
        int j;
        int iStrXPos;
        int iRightAlignCount;
        int iNumOfLines;
        int iDD;
        int iDL;
        int iDP;
        int w_label;
        int w_text;
        int dy = 19;    // Line height.
        int h;
        int w;
        int[][] coords;
        int[] iDetail;

        if (m_iWindowIndex<0)
            return;
        coords = m_iaWindow[m_iWindowIndex];
        if(coords.length<=0)
            return;

        iNumOfLines = 0;
        // A type-15 entry counts as minus one line. It and the entry after it add no line, because
        // the next entry is drawn right-aligned on the line above.
        for(int i0 = 0; i0 < coords.length; i0++)
        {
            iNumOfLines++;
            if((coords[i0][3]&0xff) ==15)
                iNumOfLines -= 2;
        }

        w = m_iScreenWidth-2;
        // For example, three lines give 19*3+3 = 60 pixels.
        h = dy * iNumOfLines + 4 - 1;

        // General box
        g.setColor(255, 255, 255);
        g.fillRect(2, 2, w-2, h-2);
        g.setColor(0);
        g.drawRect(1, 1, w-1, h-1);

        // Line separators
        g.setColor(192, 192, 192);
        j = 20;
        g.drawRect(4, j - 1, w - 8, 1);
        for(int i1 = 1; i1 < iNumOfLines; i1++)
        {
            j += dy;
            g.drawLine(4, j, (0 + w) - 4, j);
        }

        j = 3 + m_iCharHeight_Normal;
        g.setColor(0);
        iRightAlignCount = 0;

        g.setColor(0,0,0);
        for(int i2 = 0; i2 < coords.length; i2++)
        {
            iDetail = null;
            w_label = 0;

            // Entry layout: [0] label string, [1] detail table, [2] value or detail index, [3] type and flags.
            if (coords[i2][0]>=0) w_label = strings[coords[i2][0]].length()*12 + 12;

            if(coords[i2][1]>=0)
            {
                iDP = coords[i2][1];
                iDetail = m_iaWindow_Detail[iDP];
                iDD = coords[i2][2];
                iDL = iDetail[iDD];
            }
            else
            {
                iDD = 0;
                iDL = coords[i2][2];
            }
            // Flag 0x1000 shifts the text 4 pixels left. With the 8-pixel margin added below, the
            // text starts at x=4 instead of 8.
            iStrXPos = (coords[i2][3] & 0x1000)!=0 ? -4 : 0;

            // The width left for the value: screen width less margins, the label at 12 pixels per
            // character, 12 or 6 for each prefix flag and 18 for each suffix flag.
            w_text = w-10;
            if (coords[i2][0]>=0)
            {
                if((coords[i2][3] & 0x100)!=0) w_text -= 12;
                if((coords[i2][3] & 0x200)!=0) w_text -= 6;
                w_text -= strings[coords[i2][0]].length() * 12;
            }

            if ((coords[i2][3] & 0x400)!=0) w_text -= 18;
            if ((coords[i2][3] & 0x800)!=0) w_text -= 18;

            str = "";
            strDat = "";
            switch(coords[i2][3]&0xff)
            {
            case 0:
                strDat = String.valueOf(iDL);
                break;

            case 5:
                strDat = strings[82 + iDL];
                break;

            case 4:
                strDat = strings[78 + iDL];
                break;

            case 16:
                // Entries dropped in initGame are null, so iDL must name a kept entry.
                strDat = (new StringBuffer()).append(m_saFoundMerge_List[iDL][0]).append(strings[288]).append(m_saFoundMerge_List[iDL][1]).toString();
                break;

            case 2:
                strDat = strings[iDL];
                break;

            case 9:
                strDat = formatAmount(0,0,w_text, 18,iDL,0);
                break;

            case 3:
                strDat = strings[129 + m_iaUnitTypeInfo[0xff & m_iTileObsMapImg[iDL]][5]];
                break;

            case 10:
                strDat = formatAmount(0,0,84,18,0L,iDL);
                break;

            case 12:
                // The value is in millions and is split into the part below 100,000,000 and the
                // count of hundred millions. For example, 250 becomes 250,000,000, which is
                // 50,000,000 and 2. It fits an int only up to 2147.
                iDL *= 1000000;
                strDat = formatAmount(0,0,84,18,iDL % 100000000, iDL / 100000000);
                break;

            case 11:
                // A negative value gets no prefix string; its minus sign comes from the number
                // itself.
                if(iDL == 0) str = strings[290];
                if(iDL > 0) str = strings[291];
                strDat = (new StringBuffer()).append(str).append(String.valueOf(iDL)).append(strings[289]).toString();
                break;

            case 7:
                iDL *= 2;
                strDat = (new StringBuffer()).append(iDL).append(strings[276]).toString();
                break;

            case 13:
                // Value in hours: year, month and day of a 360-day calendar.
                iDL /= 24;
                // For example, 9000 hours is day 375, which shows as year 2, month 1, day 16.
                int monthNum = iDL / 360 + 1;
                str = strings[287];
                strDat = ((new StringBuffer()).append("").append(monthNum).append(str).toString());
                monthNum = iDL / 30 % 12 + 1;
                str = strings[286];
                strDat = ((new StringBuffer()).append(strDat).append(monthNum).append(str).toString());
                monthNum = iDL % 30 + 1;
                str = strings[285];
                strDat = ((new StringBuffer()).append(strDat).append(monthNum).append(str).toString());
                break;

            case 15:
                // Step back two lines; this and the next entry are drawn right-aligned.
                iRightAlignCount= 2;
                // The empty type-15 text is drawn two lines up. After the step below, the next
                // entry lands one line up, on the previous entry's line.
                j -= dy*2;
                break;

            case 1:
                // This type needs a detail table, because the entry after the value is read as the
                // hundred-million part.
                strDat = formatAmount(0,0,w-10-8-w_label,18, iDL, iDetail[iDD+1] );
                break;

            case 6:
                strDat = formatAmount(0,0,w_text,50,iDL, 0);
                break;

            case 17:
                // The value is divided by 10 in long arithmetic. For example, 12345 gives 1234.
                long l6 = iDL * 100L / 1000L;
                strDat = formatAmount(0,0,w_text,82,(int)(l6 % 100000000L), (int)(l6 / 100000000L) );
                break;

            case 19:
                strDat = (new StringBuffer()).append(iDL).append(strings[301]).toString();
                // Zero shows strings[302] and -1 shows nothing.
                if(iDL == 0) strDat = strings[302];
                if(iDL == -1) strDat = "";
                break;

            case 18:
                // Player variable 20 counts hundred millions. Variable 22 is the percentage
                // applied when it is negative, and 21 otherwise. For example, 3 at 5% gives
                // 15,000,000 and 0.
                long corpHundredMills = m_iaPlayerVariable[20] * 100000000L;
                long l3 = corpHundredMills<0L ? (corpHundredMills*m_iaPlayerVariable[22]/100L) : (corpHundredMills*m_iaPlayerVariable[21]/100L);
                strDat = formatAmount(0,0,w-60,18,(int) (l3 % 100000000L), (int) (l3 / 100000000L));
                break;

            default:
                break;
            }

            // The text is assembled as label, [293], [292], value, [294], [295]. The widths
            // subtracted above reserve room for these parts.
            if(coords[i2][0]>=0)
            {
                if((coords[i2][3] & 0x100)!=0) strDat = (new StringBuffer()).append(strings[292]).append(strDat).toString();
                if((coords[i2][3] & 0x200)!=0) strDat = (new StringBuffer()).append(strings[293]).append(strDat).toString();
                strDat = (new StringBuffer()).append(strings[coords[i2][0]]).append(strDat).toString();
            }

            if((coords[i2][3] & 0x400)!=0) strDat = (new StringBuffer()).append(strDat).append(strings[294]).toString();
            if((coords[i2][3] & 0x800)!=0) strDat = (new StringBuffer()).append(strDat).append(strings[295]).toString();

            if(iRightAlignCount<=0) iStrXPos += 8; else
            {
                // Right alignment measures the text in the system medium font and leaves 8 pixels
                // to the right edge.
                iStrXPos = w-Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth(strDat)-8;
                iRightAlignCount--;
            }
            System.out.println((new StringBuffer()).append("Window strDat = ").append(strDat).append(" iStrXPos = ").append(iStrXPos).append(" dy = ").append(j).toString());
            g.drawString(strDat, iStrXPos, j, Graphics.TOP | Graphics.LEFT);
            j += dy;
        }
    }

    public static void drawGraph() throws Throwable {
        int numSeries = 0;
        int ai[] = new int[2];
        System.out.println((new StringBuffer()).append("DrawGraph m_iGraph_Type = ").append(m_iGameVariable[9]).toString());
        if(m_iGameVariable[9] == 0)
            return;
        int w = m_iScreenWidth-2*10;
        int axis_w = w-40;
        int axis_x = 10+(w-axis_w)/2;
        int axis_y = 10+m_iCharHeight_Normal+4;
        // The axis bottom is 72-8 = 64, above the divider drawn at y=70.
        int axis_h = 72-axis_y-8;
        g.setColor(255, 255, 255);
        g.fillRect(11, 11, w-1, 99);
        g.setColor(0);
        g.drawRect(10, 10, w, 100);
        g.setColor(0, 0, 0);
        g.drawLine(axis_x, axis_y, axis_x, axis_y+axis_h);
        g.drawLine(axis_x, axis_y+axis_h, axis_x+axis_w, axis_y+axis_h);
        g.drawLine(10, 70, 10+w, 70);
        g.drawString(strings[286], axis_x+axis_w+3, 54+m_iCharHeight_Normal-2, Graphics.TOP | Graphics.LEFT);
        switch(m_iGameVariable[9])
        {
        case 1:
            // One series: entry 2 of the monthly finance data.
            numSeries = 1;
            ai[0] = 2;
            g.drawString(strings[27], 13, 72+m_iCharHeight_Normal, Graphics.TOP | Graphics.LEFT);
            formatAmount(10+w-4, 72+m_iCharHeight_Normal, w-40, 43, (int) (m_iaFinanceMMYY_Graph[m_iMonthPrev][2] % 100000000L), (int) (m_iaFinanceMMYY_Graph[m_iMonthPrev][2] / 100000000L));
            g.setColor(0, 0, 255);
            break;

        case 2:
            // Two series: entries 0 (blue) and 1 (red).
            numSeries = 2;
            ai[0] = 0;
            ai[1] = 1;
            g.setColor(255, 0, 0);
            g.drawString(strings[33], 13, 72+m_iCharHeight_Normal+18, Graphics.TOP | Graphics.LEFT);
            formatAmount(10+w-4, 72+m_iCharHeight_Normal+18, w-40, 11, (int) (m_iaFinanceMMYY_Graph[m_iMonthPrev][1] % 100000000L), (int) (m_iaFinanceMMYY_Graph[m_iMonthPrev][1] / 100000000L));
            g.setColor(0, 0, 255);
            g.drawString(strings[32], 13, 72+m_iCharHeight_Normal, Graphics.TOP | Graphics.LEFT);
            formatAmount(10+w-4, 72+m_iCharHeight_Normal, w-40, 11, (int) (m_iaFinanceMMYY_Graph[m_iMonthPrev][0] % 100000000L), (int) (m_iaFinanceMMYY_Graph[m_iMonthPrev][0] / 100000000L));
            break;

        default:
            break;
        }

        // Last six months, wrapping around the twelve-month table.
        int ai1[] = new int[6];
        // The scale maximum starts from month 0 of the first series, so that month also bounds the
        // bars even when it is not among the six shown.
        long l = m_iaFinanceMMYY_Graph[0][ai[0]];
        for(int j5 = 5; j5 >= 0; j5--)
        {
            ai1[j5] = m_iMonthPrev-j5;
            // The index wraps around the twelve-month table. For example, with m_iMonthPrev 2 and
            // offset 5, the index is 9.
            if(ai1[j5]<0) ai1[j5] = 12+ai1[j5];
            for(int l8 = numSeries-1; l8 >= 0; l8--)
                l = Math.max(l, m_iaFinanceMMYY_Graph[ai1[j5]][ai[l8]]);
        }

        // An all-zero maximum would divide by zero in the bar heights, so no bars are drawn.
        if(l != 0L)
        {
            int l7 = axis_y+axis_h;
            switch(m_iGameVariable[9])
            {
            case 1:
                for(int i6 = 5; i6 >= 0; i6--)
                {
                    int j6 = l7-(int)(m_iaFinanceMMYY_Graph[ai1[i6]][ai[0]]*axis_h/l);
                    // A negative value would reach below the axis, so its bar is clipped to zero
                    // height.
                    if(j6>l7) j6 = l7;
                    // Slot 5-i6 of six, so the oldest month is drawn leftmost.
                    g.fillRect(axis_x+(6-i6-1)*axis_w/6+3, j6, 5, l7-j6);
                }
                break;

            case 2:
                for(int k7 = 5; k7 >= 0; k7--)
                {
                    int k6 = axis_x+(6-k7-1)*axis_w/6;
                    int j3 = l7-(int)(m_iaFinanceMMYY_Graph[ai1[k7]][ai[1]]*axis_h/l);
                    g.setColor(255, 0, 0);
                    // The red bar starts 3 pixels in and the blue one at 5, so blue overlaps red.
                    g.fillRect(k6+3, j3, 5, l7-j3);
                    int j4 = l7-(int)(m_iaFinanceMMYY_Graph[ai1[k7]][ai[0]]*axis_h/l);
                    g.setColor(0, 0, 255);
                    g.fillRect(k6+5, j4, 5, l7-j4);
                }
                break;

            default:
                break;
            }
        }
    }

    public static void saveGame() throws Throwable{
        DataOutputStream dos;

        // Retried until the write is not interrupted.
        while( true ){
            dos = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(10*1024);

            try{
                dos = new DataOutputStream( baos );

                // The record layout must match loadGame field for field and in the same order.
                // Every loop runs from the high index down, and loadGame reads in that same order.
                // Tiles 0..2047 come first and tiles 2048..3007 come last, after the header ints.
                for( int i = 2047; i >= 0; --i )
                    dos.writeShort(m_iTileObsMapImg[i]);

                for( int i = 15; i >= 0; --i ){
                    // Only columns 0..12 are stored. Column 13 keeps its in-memory value across a
                    // load.
                    for( int j = 12; j >= 0; --j){
                        dos.writeInt(m_iaCompanyMap_Index[i][j]);
                    }
                }

                for( int i = 19; i >= 0; --i ){
                    for( int j = 8; j >= 0; --j)
                        dos.writeInt(m_iaCorporate_Data[i][j]);

                    for( int j = 4; j >= 0; --j)
                        dos.writeShort(m_iaCorporate_ManageData[i][j]);

                    // readByte sign-extends on load, so these values survive a round trip only
                    // within -128..127.
                    for( int j = 2; j >= 0; --j)
                        dos.writeByte(m_iaCorporate_SubData[i][j]);

                    // loadGame reads this with readShort, so it comes back signed, within
                    // -32768..32767.
                    dos.writeShort(m_iaCorporate_SubDataUShort0[i]);

                    for( int j = 15; j >= 0; --j){
                        dos.writeShort(m_iaCorporate_SubDataUShort1[i][j][0]);
                        dos.writeShort(m_iaCorporate_SubDataUShort1[i][j][1]);
                    }
                }

                for( int i = 24; i >= 0; --i )
                    dos.writeInt(m_iaPlayerVariable[i]);

                for( int i = 3; i >= 0; --i )
                    dos.writeInt(m_iaCorporate_ManageData2[i]);

                for( int i = 19; i >= 0; --i ){
                    for( int j = 2; j >= 0; --j)
                        dos.writeShort(m_iaCorporateDirector_Data[i][j]);
                }

                // Only entries 0..7 are stored; loadGame resets entry 8 to 0.
                for( int i = 7; i >= 0; --i )
                    dos.writeShort(m_iaEventTriggerTurn[i]);

                for( int i = 63; i >= 0; --i )
                    dos.writeShort(m_iaEventTriggerState[i]);

                for( int i = 11; i >= 0; --i ){
                    for( int j = 3; j >= 0; --j)
                        dos.writeLong(m_iaFinanceMMYY_Graph[i][j]);
                }

                // loadGame reads this int and the next one and ignores both, so changing them does
                // not affect loading.
                dos.writeInt(0xdeadbeaf);
                // The low 16 bits of game variable 26 go into the high half of the int.
                dos.writeInt(((m_iGameVariable[26] & 0xffff)<<16)+ 0);
                // Stored as the map height minus 64; loadGame adds the 64 back.
                dos.writeInt(m_iGameVariable[28]-64);                                 // Map Y.

                for( int i = 2048; i < 3008; i++ ) {
                    dos.writeShort(m_iTileObsMapImg[ i ]);
                }

                RecordStore rs = RecordStore.openRecordStore("SAVE", true);
                // The first record added to a new store gets ID 1, which later saves overwrite.
                if( rs.getNumRecords() < 1 ){
                    rs.addRecord( baos.toByteArray(), 0, baos.toByteArray().length);
                }
                else rs.setRecord( 1, baos.toByteArray(), 0, baos.toByteArray().length);

                rs.closeRecordStore();
                return;
            }
            catch( InterruptedIOException iioe){
                System.out.println( (new StringBuffer()).append("Save exception = ").append(iioe).toString());
            }
            finally{
                if( dos != null)
                    dos.close();
            }
        }
    }

    /**
     * A given stream takes precedence. Otherwise record 1 is used, or the bundled resource while
     * the store is empty. The stream is closed at the end.
     */
    public void loadGame(DataInputStream dis) throws Throwable{
        boolean bedin = false;
        int dummyVal = 0;
        int dummyInt = 0;

        if( dis != null )  // Stream given by the caller.
            bedin = true;

        RecordStore rs = RecordStore.openRecordStore("SAVE", true);
        if( rs.getNumRecords() < 1 && dis == null ){
            // Nothing saved yet: start from the bundled data.
            dis = new DataInputStream( getClass().getResourceAsStream( "/s.0" ) );
        }
        else if( dis == null ){
            dis = new DataInputStream( new ByteArrayInputStream(rs.getRecord(1)));
        }
        rs.closeRecordStore();

        for( int i = 2047; i >= 0; --i ){
            m_iTileObsMapImg[i] = dis.readUnsignedShort();
            // A low byte of 233 or more would index past m_iaUnitTypeInfo (233 rows) wherever a
            // tile's low byte is used as a unit type. Such tiles are replaced with 32.
            if( (m_iTileObsMapImg[i]&0xff) >= 233)
                m_iTileObsMapImg[i] = 32;
        }

        for( int i = 15; i >= 0; --i){
            for(int j = 12; j >= 0; --j)
                m_iaCompanyMap_Index[i][j] = dis.readInt();
        }

        for( int i = 19; i >= 0; --i ){
            for( int j = 8; j >= 0; --j)
                m_iaCorporate_Data[i][j] = dis.readInt();
            for( int j = 4; j >= 0; --j){
                m_iaCorporate_ManageData[i][j] = dis.readShort();
                m_iaCorporate_ManageDataBkp[i][j] = m_iaCorporate_ManageData[i][j];
            }

            for( int j = 2; j >= 0; --j)
                m_iaCorporate_SubData[i][j] = dis.readByte();

            m_iaCorporate_SubDataUShort0[i] = dis.readShort();

            for( int j = 15; j >= 0; --j){
                m_iaCorporate_SubDataUShort1[i][j][0] = dis.readUnsignedShort();
                m_iaCorporate_SubDataUShort1[i][j][1] = dis.readUnsignedShort();
            }
        }

        int iGVIdx = 0;
        if( m_iaCorporate_ManageData2[3]<8640){  // CORP_DATAIDX_CAPITAL_HUNDRED_MILLION:3
            int iGVFlag = -1;
        }

        for( int i = 24; i >= 0; --i ){
            // With a given stream, entries 2 and 3 keep their current values.
            if( bedin && ( ( i == 2) || ( i== 3) ) ){
                dummyInt = dis.readInt();
            } else {
                m_iaPlayerVariable[i] = dis.readInt();
            }
        }

        for( int i = 3; i >= 0; --i)
            m_iaCorporate_ManageData2[i] = dis.readInt();

        for( int i = 19; i >= 0; --i ){
            for( int j = 2; j >= 0; --j )
                m_iaCorporateDirector_Data[i][j] = dis.readUnsignedShort();
        }

        for( int i = 7; i >= 0; --i )
            m_iaEventTriggerTurn[i] = dis.readUnsignedShort();
        // This entry is not in the save data.
        m_iaEventTriggerTurn[8] = 0;

        for( int i = 63; i >= 0; --i )
            m_iaEventTriggerState[i] = dis.readUnsignedShort();

        for( int i = 11; i >= 0; --i ){
            for( int j = 3; j >= 0; --j)
                m_iaFinanceMMYY_Graph[i][j] = dis.readLong();
        }

        // These two ints only hold their place in the layout; their values are not used.
        dummyVal = dis.readInt();
        dummyVal = dis.readInt();

        m_iGameVariable[28] = 64+dis.readInt();

        for( int i = 2048; i < 3008; i++ ) {
            // Unlike tiles 0..2047, these are read signed. The low-byte check behaves the same
            // either way.
            m_iTileObsMapImg[ i ] = dis.readShort();
            if( (m_iTileObsMapImg[i]&0xff) >= 233)
                m_iTileObsMapImg[i] = 32;
        }

        dis.close();
        System.out.println( (new StringBuffer()).append("In load m_iaCorporate_ManageData[CORP_DATAIDX_CAPITAL] = ").append(m_iaCorporate_ManageData2[2]).toString()); // CORP_DATAIDX_CAPITAL:2
        System.out.println( (new StringBuffer()).append("In load m_iaCorporate_ManageData[CORP_DATAIDX_CAPITAL_HUNDRED_MILLION] = ").append(m_iaCorporate_ManageData2[3]).toString()); // CORP_DATAIDX_CAPITAL_HUNDRED_MILLION:3
    }

    public static void initGame() throws Throwable{
        m_iMapWorkX_Scr = 5;
        m_iMapWorkY_Scr = 5;
        // Index = row*32 + column, so (5,5) gives 165.
        m_iSelectIndex = (m_iMapWorkY_Scr*32)+m_iMapWorkX_Scr;
        m_iMapWorkX_ScrBkp = m_iMapWorkX_Scr;
        m_iMapWorkY_ScrBkp = m_iMapWorkY_Scr;
        m_iSelectIndexBkp = m_iSelectIndex;

        // Entries whose bit is not set in the player variables 7..9 are dropped.
        for( int i = 0; i < 80; i++ )
            if( 0 == (m_iaPlayerVariable[7+i/32 ]&(1<<(i%32))) )
                m_saFoundMerge_List[i] = null;

        toggleSlot(m_iaLocalPlayerCompanies, -1);
        toggleSlot(m_iaOnOffDuty, -1);

        int numLocalDuty = 0;
        int numLocalComp = 0;

        m_iaPlayerVariable[5] = 0;     // CurOnDutyNum

        // Walks every tile of a 32-wide map, last tile first.
        for( int i = 32*m_iGameVariable[28]-1; i >= 0; --i ){

            int iRootUnit = resolveTile(i);     // Anchor tile.
            int iUnitType = tileTypeAt(i);       // From current tile.
            int iUnitClass = m_iaUnitTypeInfo[iUnitType][3];

            // Each anchor tile is listed once; there is room for 16.
            if( (iUnitClass == 4)&&(-1 == indexOf(m_iaLocalPlayerCompanies, 16, iRootUnit)) )
                m_iaLocalPlayerCompanies[numLocalComp++] = iRootUnit;     // Index tile.

            if( iUnitClass == 3 ){
                m_iaOnOffDuty[numLocalDuty++] = i;
                m_iaPlayerVariable[5] += m_iaUnitTypeInfo[iUnitType][5];
            }

            processTile(i);

            if(m_iaUnitTypeInfo[iUnitType][3] == 10 && m_iaUnitTypeInfo[iUnitType][5] == 1 && i == iRootUnit){  // Stadium 1x1
                System.out.println((new StringBuffer()).append("m_iGameVariable[ GAMEVARIABLE_OBSTACLE_STADIUM_GRID ] = ").append(m_iGameVariable[ 32 ]).toString());
                // The loop runs downward, so the lowest matching anchor wins.
                m_iGameVariable[ 32 ] = i;
            }
        }
        toggleSlot(m_iGroupL1TypeNum,-1);
        for( int i = 0; i < 16; i++){
            // A negative first entry marks an unused company slot.
            if(m_iaCompanyMap_Index[i][0]>=0){
                regroup(i, false);
                computeWeights(i);
                m_iPlayerMapGrid[i] = tilesInRange(m_iaCompanyMap_Index[i][2], 6, true);
            }
        }

        // The value is in hours, as in drawWindow type 13. For example, 9000 hours gives month
        // index 0.
        m_iMonthPrev = m_iaCorporate_ManageData2[3] / 24 / 30 % 12;
        capitalScaled = m_iaCorporate_ManageData2[3]*100;
    }

    public static int[] getNeighbours( int center, int distance ) throws Throwable{

        // Room for the full square of side 2d+1, which covers the 4d(d+1) ring tiles. A distance
        // of 0 gives an empty result.
        int[] neigh = new int[(3+2*(distance-1))*(3+2*(distance-1))];

        int numTiles = 0;
        int xlocaCenter = center%32;
        int ylocaCenter = center/32;

        int iDir = 3;
        // Walk the rings around the center, one ring per distance step.
        for( int r = 1; r < distance+1; r++ ){
            ylocaCenter -= 2;
            for( int dir = 0; dir < 4; dir++){  // Change of direction.
                for( int i=0; i < r*2; i++ ){  // Move a distance.
                    xlocaCenter += m_iaDirXOffs[(ylocaCenter&1)][iDir];  // Parity in ylocaCenter decides parity offset.
                    ylocaCenter += m_iaDirYOffs[1][iDir];
                    // Tiles outside the 32-wide map are skipped, so the result can be shorter and
                    // is trimmed to the count.
                    if( 0<=xlocaCenter && xlocaCenter<32 && 0<=ylocaCenter && ylocaCenter<m_iGameVariable[28] ){
                        neigh[numTiles] = ylocaCenter*32+xlocaCenter;
                        numTiles++;
                    }
                }
                // Four turns of two steps each (3, 5, 7, 1) bring iDir back to 3 for the next
                // ring.
                iDir = (iDir+2)%8;   // Change of direction.
            }
        }

        return  resizeArray(neigh, numTiles ) ;
    }

}
