import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Timer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that loads the resource pack, the text table and the game tables, then holds
 * most game state in static fields.
 */
public class GameCanvas extends Canvas {

    public boolean isRunning = true;
    /**
     * MIDP constants: face 32 is monospace, style 0 is plain, size 8 is small.
     */
    public static Font font_b = Font.getFont(32, 0, 8);
    public boolean loaded = false;
    public boolean scroll = true;
    public boolean won = false;
    public boolean isRun = true;
    public A504i midlet;
    public static Image logoImage;
    public static Image titleImage;
    public int helpLine = 0;
    /**
     * Seven help pages of 10 strings each. Page n starts at index 10*n, and its "<n+1/7>" marker
     * is at offset 8 within the page.
     */
    public String[] helpText = {"\u3010\u6e38\u620f\u4ecb\u7ecd\u3011",
            "\u4f5c\u4e3a\u57ce\u5e02\u6700\u9ad8\u51b3\u7b56\u8005",
            "\u7ecf\u8425\u94c1\u8def\u6765\u5b9e\u73b0\u5bf9\u90fd",
            "\u5e02\u7684\u5f00\u53d1\uff0c\u5bf9\u8d44\u91d1\u548c",
            "\u8d44\u8d22\u7684\u7075\u6d3b\u4f7f\u7528\u3002\u4f7f",
            "\u94c1\u9053\u7f51\u7edc\u7eb3\u5165\u90fd\u5e02\u6574",
            "\u4f53\u673a\u80fd\u4e2d\u3002\u53d1\u5c55\u6210\u5927",
            "\u90fd\u5e02\u662f\u6e38\u620f\u7684\u76ee\u6807\u3002", "<1/7>", "",
            "\u3010\u64cd\u4f5c\u8bf4\u660e1\u3011", "\u65b9\u5411\u952e\u63a7\u5236\u5149\u6807\u8df3\u8dc3",
            "2,8\u952e\u63a7\u5236\u5149\u6807\u7eb5\u5411\u5fae\u8c03",
            "4,6\u952e\u63a7\u5236\u5149\u6807\u6a2a\u5411\u5fae\u8c03",
            "1,3,7,9\u952e\u63a7\u5236\u5149\u6807\u659c\u5fae\u8c03", "5\u952e/\u9009\u62e9\u952e\u786e\u5b9a", "", "",
            "<2/7>", "", "\u3010\u64cd\u4f5c\u8bf4\u660e2\u3011", "\u5de6\u8f6f\u952e\u547c\u51fa\u83dc\u5355",
            "\u53f3\u8f6f\u952e\u53d6\u6d88\u83dc\u5355\uff0c\u5728\u5730\u56fe",
            "\u4e2d\u76f4\u63a5\u56de\u5230\u5149\u6807\u6240\u5728\u5904\u3002",
            "\u5728\u83dc\u5355\u4e2d\uff0c\u5de6\u53f3\u65b9\u5411\u952e\u548c",
            "4/6\u952e\u8fdb\u5165/\u9000\u51fa\u4e0b\u7ea7\u83dc\u5355", "", "", "<3/7>", "",
            "\u3010\u64cd\u4f5c\u8bf4\u660e2\u3011",
            "\u73a9\u5bb6\u53ef\u4ee5\u901a\u8fc7\u5efa\u8bbe\u8f66\u7ad9\u3001",
            "\u914d\u7f6e\u5217\u8f66\u3001\u5efa\u8bbe\u5de5\u5382\u6765\u76c8",
            "\u5229\u3002\u540e\u671f\u73a9\u5bb6\u53ef\u4ee5\u5efa\u8bbe\u9ad8",
            "\u7ea7\u5efa\u7b51\uff0c\u751a\u81f3\u53ef\u4ee5\u7eff\u5316\u4f60",
            "\u7684\u68a6\u5e7b\u90fd\u5e02\u3002\u6240\u6709\u4e00\u5207\uff0c",
            "\u90fd\u5728\u4f60\u7684\u638c\u63e1\u4e2d\u3002\u66f4\u591a\u7684",
            "\u6e38\u620f\u6280\u5de7\uff0c\u8bf7\u767b\u9646\u7f51\u7ad9\u3002", "<4/7>", "",
            "\u3010\u64cd\u4f5c\u8bf4\u660e3\u3011",
            "\u73a9\u5bb6\u53ef\u4ee5\u63a7\u5236\u5217\u8f66\u5728\u8f66\u7ad9",
            "\u901a\u8fc7\u3001\u505c\u6b62\u6216\u8005\u6298\u8fd4\u3002",
            "\u8ba9\u8d27\u8f66\u5728\u8f66\u7ad9\u88c5/\u5378\u8d27\u3002",
            "\u5bf9\u4e8e\u5217\u8f66\uff0c\u73a9\u5bb6\u53ef\u4ee5\u8f6c",
            "\u6362\u65b9\u5411\u6216\u8005\u64a4\u53bb\u5217\u8f66\u3002\u73a9",
            "\u5bb6\u8fd8\u53ef\u4ee5\u5bf9\u5217\u8f66\u5b9e\u884c\u8ffd\u5c3e",
            "\u6a21\u5f0f\uff0c\u9501\u5b9a\u8be5\u5217\u8f66\u89c6\u89d2\u3002", "<5/7>", "",
            "\u3010\u670d\u52a1\u5546\u4fe1\u606f\u3011", "\u793a\u4f8b\u7f51",
            "\u4e2d\u56fd\u624b\u673a\u5a31\u4e50\u5148\u950b\u95e8\u6237",
            "\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c", "www.publisher.example", "\u5ba2\u670d\uff1a000-00000000",
            "service@publisher.example", "", "<6/7>", "", "\u3010\u5f00\u53d1\u5546\u4fe1\u606f\u3011",
            "\u5185\u5bb9\u63d0\u4f9b\uff1a\u793a\u4f8b\u5de5\u4f5c\u5ba4", "\u7f51\u5740\uff1awww.developer.example", "", "", "",
            "", "", "<7/7>", ""};
    public String[] mapNames = {"\u521d\u7ea7", "\u4e2d\u7ea7", "\u9ad8\u7ea7", "\u5b64\u5c9b", "\u5c71\u5cb3",
            "\u98de\u673a\u573a", "\u6e38\u4e50\u573a", "\u5de5\u4e1a\u57ce\u5e02", "\u5927\u81ea\u7136",
            "\u5723\u8bde\u8282"};
    public int menuIndex = 0;
    public boolean isEnd = false;
    public boolean isPause = false;
    public int helpPage = 0;
    public Image menuImage;
    public Image mBuff;
    public int menuCursor = 0;
    public boolean showHelp = false;
    public boolean showMenu = false;
    public boolean confirming = false;
    public boolean saving = false;
    public boolean quitting = false;
    public int progress = 0;
    public byte[] mImage = new byte[74688];
    public static String rms_addr = "scratchpad:///0;pos=";
    public static GameCanvas canvas;
    public static Random randomGenerator = new Random();
    public static Graphics g;
    public static Image buff_img;
    public static int frame;
    public static int[][] scriptData;
    public static long oc;
    public static int lastKey;
    public static int keyState;
    public static long coins;
    public static int keyRepeat;
    public static int pressedKey;
    public static String[] s = new String[443];
    public static int ww;
    public static int SCREEN_H;
    public static int viewX;
    public static int viewY;
    public static int viewMode;
    public static int[] viewOffset = new int[3];
    public static Image[] mImageA;
    public static int ssSST;
    public static int SST = 1;
    public static int ssSCREEN_W;
    public static int ssSCREEN_H;
    public static int ssClip;
    public static int ssC_MinX;
    public static int ssC_MinY;
    public static int ssC_MaxX;
    public static int ssC_MaxY;
    public static int[] vars = new int[53];
    public static int gameMode = 0;
    public static int[] cellBuffer = new int[3008];
    public static int tilesX;
    public static int tilesY;
    public static int gX;
    public static int gY;
    public static int mX;
    public static int mY;
    public static int[][] ford;
    public static int[][] sSS;
    public static int[][] mapPointer;
    public static int[][] actionPlan;
    public static int[] ewq = new int[7];
    public static Image[] objImages = new Image[233];
    public static int[][] objInfo = new int[233][15];
    public static String[] oLL = new String[233];
    public static int[][] tileDefs;
    public static int[][] tileAnims;
    public static int[][] pathTable;
    public static int[][] mON = new int[16][14];
    public static int[][] mOND = new int[16][];
    public static int[][][] mONE_InFO = new int[16][][];
    public static int[] mONE = new int[16];
    public static int[][] mONE2 = new int[16][14];
    public static int[][][] sE = new int[8][][];
    public static int[][][][] mS = new int[8][6][][];
    public static int[][] hCS = new int[20][3];
    public static int[] hOT = new int[256];
    public static int[][] oOLL;
    public static int[] oC = new int[16];
    public static String[][] mST = new String[80][];
    public static int[][] GAME;
    public static int[][] trainSpecs = new int[80][9];
    public static int[][] C_H = new int[20][12];
    public static int[][] C_L = new int[20][5];
    public static int[][] C_L2 = new int[20][5];
    public static int[][] mA = new int[20][3];
    public static int[] obs = new int[20];
    public static int[][][] pointPairs = new int[20][16][2];
    public static int eIX;
    public static int scriptIndex;
    public static int[][][] mXX = new int[10][][];
    public static Image[] m_Img = new Image[60];
    public static int[][] MB_UN;
    public static int[] PM = new int[4];
    public static int[] buyCost = new int[25];
    public static long[][] mON_co = new long[12][4];
    public static int mon;
    public static int[] year = new int[4];
    public static int pm;
    public static boolean[] toggles = new boolean[2];
    public static int ONE_OMK = 0;
    public static int[] CW = new int[5];
    public static int eOBT;
    public static int oLLC;
    public static int TMT_TN;
    public static int mON_EW;
    public static int TOX;
    public static int TOY;
    public static boolean loadFinished;
    public static int MXX;
    public static int[] mapVars = new int[11];
    public static int[] pathCount = new int[64];
    public static boolean[] pathResult = new boolean[64];
    public static long money;
    public static int[][] ME8_LM = new int[4][];
    public static int[] mtemp = new int[14];
    public static int[][] mTEMPX;
    public static String[] mTempY;
    public static int[][] mRRR = new int[9][];
    public static int[] mTTRND;
    public static int[] slotValues = new int[8];
    public static int slotCount;
    public static int[][] mOWW = new int[9][];
    public static int[][][] mINT = new int[13][][];
    public static int mHP;
    public static int[] parText = new int[8];
    public static String mES = "Connect Error";

    public GameCanvas(A504i midlet) throws Throwable {
        setFullScreenMode(true);
        this.midlet = midlet;
        canvas = this;
        // The off-screen buffer is 22 pixels taller than the display. ssSCREEN_H is display height
        // minus 18 plus 22, which is 4 more than the display height.
        buff_img = Image.createImage(getWidth(), getHeight() + 22);
        g = buff_img.getGraphics();
        int width = getWidth();
        int height = getHeight() - 18 + 22;
        ssSCREEN_W = width;
        ssSCREEN_H = height;
        // map grid size derived from the screen size
        int cols = width / 16;
        // Grid size follows the screen. For a 240x320 screen, height is 324, cols = 15 and rows =
        // 324/8*2-1 = 79; since (79+1)*4 = 320 < 324, rows becomes 80. That gives vars[29] = 3 and
        // vars[30] = 20.
        int rows = height / 8 * 2 - 1;
        if ((rows + 1) * 4 < height) {
            rows++;
        }
        vars[29] = cols / 4;
        vars[30] = rows / 4;
        // An odd column count is rounded up to even, so 15 becomes 16. tilesY keeps rows as is.
        tilesX = cols + cols % 2;
        tilesY = rows;
    }

    /**
     * Any failure during loading is swallowed; loaded stays false and run() is not entered.
     */
    public void start() {
        try {
            mBuff = Image.createImage("/h.png");
            if (ImageLoader()) {
                loaded = true;
                run();
            }
        } catch (Throwable t) {
        }
    }

    public boolean ImageLoader() throws Throwable {
        // With scroll off, the image, text and table loading is skipped; only readRms runs, with
        // the bar going from 30 to 100.
        if (!scroll) {
            //进度条
            Timer timer = new Timer();
            timer.schedule(new RefTimer2(this, 1), 0L, 250L);
            setProgressPercentage(30);
            repaint();
            serviceRepaints();
            readRms((DataInputStream) null);
            setProgressPercentage(100);
            timer.cancel();
            mBuff = null;
            SST = 1;
            return true;
        }

        //进度条
        Timer timer = new Timer();
        timer.schedule(new RefTimer2(this, 1), 0L, 250L);
        setProgressPercentage(0);
        repaint();
        serviceRepaints();

//加载图片---------------------------------------------------------S------------------------
        DataInputStream mInputStream = new DataInputStream(this.getClass().getResourceAsStream("/p.0"));
        // Exactly 74688 bytes are read. A shorter resource throws here, so start() never sets
        // loaded or calls run().
        mInputStream.readFully(mImage);
        mInputStream.close();

        setProgressPercentage(10);
        repaint();
        serviceRepaints();

        int ei = 0;
        vars[12] = 0;
        vars[11] = 0;
        vars[26] = -1;
        vars[25] = -1;
        // pack header: entry offsets followed by entry sizes
        DataInputStream dmIStream = new DataInputStream(new ByteArrayInputStream(mImage));
        dmIStream.skipBytes(4);
        // The pack header skips 4 bytes, then holds a count N and N interleaved (offset, size)
        // pairs. They are stored split here: offsets in the first half of mTTD, sizes in the
        // second.
        int mTTD[] = new int[dmIStream.readInt() * 2];
        for (int i = 0; i < mTTD.length / 2; i++) {
            mTTD[i] = dmIStream.readInt();
            mTTD[(mTTD.length / 2) + i] = dmIStream.readInt();
        }

        dmIStream.close();
        // The size field of entry 1 is used as the image count. The images are entries 2 ..
        // 2+count-1, stored back to back, so one sequential read starting at the offset of entry 2
        // walks them in order.
        int mTTDD = mTTD[mTTD.length / 2 + 1];
        mImageA = new Image[mTTDD];
        System.gc();
        dmIStream = new DataInputStream(new ByteArrayInputStream(mImage));
        dmIStream.skipBytes(mTTD[2]);
        for (int i = 0; i < mTTDD; i++) {
            byte[] by = new byte[mTTD[mTTD.length / 2 + 2 + i]];
            dmIStream.read(by);
            mImageA[i] = Image.createImage(by, 0, by.length);
            by = null;
            // The multiply comes before the divide, so the bar moves from 20 towards 70. With 250
            // images, i = 125 gives 45; dividing first would stay at 20 until the last image.
            setProgressPercentage(20 + 50 * i / mTTDD);
            repaint();
            serviceRepaints();
        }

        dmIStream.close();
//加载图片---------------------------------------------------------E------------------------
        int[] lineOffsets = new int[443];
//加载文本---------------------------------------------------------S------------------------
        mInputStream = new DataInputStream(this.getClass().getResourceAsStream("/A504i_str.dat"));
        byte px[] = new byte[5233];
        mInputStream.readFully(px);
        mInputStream.close();

        // text starts after a 3-byte header, one string per line
        int xml = 3, go = 0, num = 0;
        // go counts bytes up to and including i, so each line runs from xml up to the newline,
        // without the newline. A '\r' before it stays in the string. Bytes after the last newline
        // never become a line.
        for (int i = 0; i < px.length; i++) {
            go++;
            if (px[i] == '\n') {
                try {
                    s[num] = new String(px, xml, go - xml - 1, "UTF-8"); //把从start开始到i位置的包括start不到i的字符串放进文件里，作为文件的一行
                    num++;
                } catch (Exception e) {
                    // num is not advanced on failure, so later lines move down one index. Lines
                    // past the 443 slots of s also end here and are dropped.
                    System.out.println(e);
                }
                xml = go;
            }
        }

        setProgressPercentage(80);
        repaint();
        serviceRepaints();
//加载文本---------------------------------------------------------E------------------------
        tileDefs = pH(mTTD[284]);
        tileAnims = pH(mTTD[283]);

        ME8_LM = pH(mTTD[337]);
        // This adjusts one loaded value by one, straight after loading and before anything else
        // reads it.
        ME8_LM[1][2]--;

        setProgressPercentage(85);
        repaint();
        serviceRepaints();

        scriptData = pH(mTTD[339]);
        sSS = pH(mTTD[262]);
        mapPointer = pH(mTTD[261]);
        mXX[8] = pH(mTTD[259]);
        mXX[9] = pH(mTTD[333]);
        mXX[8] = pH(mTTD[259]);
        MB_UN = pH(mTTD[335]);
        pathTable = pH(mTTD[334]);
        GAME = pH(mTTD[341]);
        mRRR = pH(mTTD[336]);

        for (int i = 1; i < 13; i++) {
            // Entries 271 to 282 fill mINT[1..12]; mINT[0] stays null.
            mINT[i] = pH(mTTD[271 + (i - 1)]);
        }

        setProgressPercentage(90);
        repaint();
        serviceRepaints();

        oOLL = pH(mTTD[338]);
        ford = pH(mTTD[258]);
        actionPlan = pH(mTTD[340]);

        for (int i = 0; i < 8; i++) {
            sE[i] = pH(mTTD[263 + i]);
        }

        for (int j = 0; j < mS.length; j++) {
            for (int k = 0; k < mS[j].length; k++) {
                // Entries 285 to 332 fill mS in row order. For example, j = 2, k = 3 reads entry
                // 294.
                mS[j][k] = pH(mTTD[285 + k + j * 6]);
            }
        }

        setProgressPercentage(95);
        repaint();
        serviceRepaints();

        dmIStream = new DataInputStream(new ByteArrayInputStream(mImage));
        dmIStream.skipBytes(mTTD[260]);
        // Each object record is 20 bytes: a packed int, three ints, two bytes and a short. All 233
        // are read in order from the offset of entry 260.
        for (int i = 0; i < 233; i++) {
            int b[] = objInfo[i];
            int k = dmIStream.readInt();
            // Bits 24-31, 16-23, 8-9, 10, 12-15, 0-3 and 4-7 go to separate fields. Bit 11 is not
            // used.
            b[8] = (k >> 24) & 255;
            b[2] = (k >> 16) & 255;
            b[9] = (k >> 8) & 3;
            b[12] = (k >> 10) & 1;
            b[7] = (k >> 12) & 15;
            b[5] = k & 15;
            b[6] = (k >> 4) & 15;

            // The stored value is a pack entry number. Images start at entry 2, so subtracting 2
            // gives the mImageA index: stored 7 becomes mImageA[5].
            b[10] = dmIStream.readInt() - 2;
            b[11] = dmIStream.readInt();
            b[4] = dmIStream.readInt();
            b[3] = dmIStream.readByte();
            // Object 155 gets a fixed 30, but its byte is still consumed so the following records
            // stay aligned.
            if (i == 155) {
                b[13] = 30;
                dmIStream.readByte();
            } else {
                b[13] = dmIStream.readByte();
            }
            b[14] = dmIStream.readShort();
            objImages[i] = mImageA[b[10]];
            b[0] = mImageA[b[10]].getHeight();
            // Integer half width, so an odd width rounds down: 33 gives 16.
            b[1] = objImages[i].getWidth() / 2;
        }

        dmIStream.close();

        // This needs s to be filled by the text pass above; objInfo[i][11] is an index into s.
        for (int i = 232; i >= 0; i--) {
            oLL[i] = s[objInfo[i][11]];
        }

        System.getProperty(s[283]);

        mtemp[0] = 0;

        readRms((DataInputStream) null);

        setProgressPercentage(100);
        repaint();
        serviceRepaints();

        timer.cancel();
        mBuff = null;
        ttt();
        gameMode = 1;
        gX = 0;
        gY = 4;
        ssSST = 1;
        // Each train id pairs two labels in mST with nine values in trainSpecs. Ids not listed
        // keep a null mST entry and all-zero specs. Entries labelled 货物 have 1 at index 7.
        mST[1] = new String[]{"201系D", "上下班"};
        trainSpecs[1] = new int[]{0, 500, 3, 440, 25, 160, 2, 0, 5};

        mST[2] = new String[]{"E231系", "上下班"};
        trainSpecs[2] = new int[]{0, 430, 4, 250, 45, 220, 2, 0, 6};

        mST[3] = new String[]{"光号", "超特急"};
        trainSpecs[3] = new int[]{0, 180, 7, 18000, 60, 5000, 2, 0, 7};

        mST[4] = new String[]{"山电号", "超特急"};
        trainSpecs[4] = new int[]{0, 200, 6, 10000, 50, 4500, 2, 0, 8};

        mST[5] = new String[]{"蓝鸟", "上下班"};
        trainSpecs[5] = new int[]{0, 600, 4, 1000, 45, 500, 1, 0, 9};

        mST[9] = new String[]{"113系D", "近郊"};
        trainSpecs[9] = new int[]{0, 300, 3, 720, 28, 580, 1, 0, 4};

        mST[10] = new String[]{"204系E", "近郊"};
        trainSpecs[10] = new int[]{0, 400, 3, 960, 60, 860, 2, 0, 10};

        mST[11] = new String[]{"中山线", "远郊"};
        trainSpecs[11] = new int[]{0, 700, 5, 1200, 400, 1000, 2, 0, 11};

        mST[27] = new String[]{"DD51D", "货物"};
        trainSpecs[27] = new int[]{0, 2, 2, 70, 50, 0, 2, 1, 14};

        mST[28] = new String[]{"太仓号", "货物"};
        trainSpecs[28] = new int[]{0, 4, 3, 350, 400, 0, 2, 1, 18};

        mST[70] = new String[]{"广远号", "特急"};
        trainSpecs[70] = new int[]{0, 600, 3, 800, 750, 950, 3, 0, 21};

        mST[71] = new String[]{"致远号", "特急"};
        trainSpecs[71] = new int[]{0, 500, 3, 600, 700, 800, 2, 0, 20};

        mST[72] = new String[]{"景远号", "特急"};
        trainSpecs[72] = new int[]{0, 450, 4, 280, 300, 1000, 2, 0, 23};

        mST[73] = new String[]{"陇远号", "特急"};
        trainSpecs[73] = new int[]{0, 500, 5, 500, 400, 3200, 3, 0, 24};

        mST[74] = new String[]{"塞克号", "超特急"};
        trainSpecs[74] = new int[]{0, 260, 6, 250, 100, 1600, 3, 0, 3};

        mST[75] = new String[]{"近郊1号", "近郊"};
        trainSpecs[75] = new int[]{0, 200, 2, 250, 20, 200, 1, 0, 0};

        mST[76] = new String[]{"近郊3号", "近郊"};
        trainSpecs[76] = new int[]{0, 200, 2, 250, 20, 200, 2, 0, 1};

        mST[77] = new String[]{"近郊3号", "近郊"};
        trainSpecs[77] = new int[]{0, 250, 8, 900, 20, 1300, 3, 0, 3};

        mST[78] = new String[]{"货物1号", "货物"};
        trainSpecs[78] = new int[]{0, 2, 2, 250, 20, 200, 2, 1, 13};

        mST[79] = new String[]{"货物2号", "货物"};
        trainSpecs[79] = new int[]{0, 4, 2, 250, 20, 200, 3, 1, 12};

        oc = System.currentTimeMillis();
        coins = oc;
        pm = 1;

        mXX[0] = new int[1][];
        mXX[1] = new int[3][60];
        mXX[7] = new int[2][120];
        // These grids hold one cell per tile, for example 16*80 = 1280, so they depend on tilesX
        // and tilesY being set in the constructor. mXX[8] and mXX[9] keep the tables loaded above.
        mXX[2] = new int[2][tilesX * tilesY];
        mXX[3] = new int[2][tilesX * tilesY];
        mXX[4] = new int[4][100];
        mXX[5] = new int[2][tilesX * tilesY];
        mXX[6] = new int[tilesX * tilesY][17];

        mXX[0][0] = new int[5];
        // These slots refer to the same arrays as buyCost, PM, ewq, year and vars, so a write
        // through either name is seen by both. Slots 3, 5, 6 and 7 stay null.
        mOWW[0] = buyCost;
        mOWW[1] = PM;
        mOWW[2] = ewq;
        mOWW[4] = year;
        mOWW[8] = vars;

        loadFinished = true;
        // The pack buffer is dropped only after every read from it in this method.
        mImage = null;
        return true;
    }

    /**
     * The repaint is serviced before returning, so the frame is drawn synchronously.
     */
    public void flash() {
        repaint();
        serviceRepaints();
    }
}
