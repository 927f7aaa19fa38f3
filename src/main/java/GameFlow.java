/*
 * Runs the front-end screen state machine through static state shared with ReelMenu, SpriteLoader,
 * GameCanvas, SoundManager and Main. startGame loads graphics and enters the first screen. After
 * that, setNextScreen only records a request, and tick applies it through enterScreen before its
 * own per-screen work, so a change asked for during input takes effect on the next tick.
 * enterScreen builds each screen's rows from the id-indexed tables, and handleInput turns keys and
 * finished reel choices into the next screen id. render draws the current screen and also writes
 * back values such as itemMode and the left soft-key label, which later screens read.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameFlow { // Game flow and state management

    static {
        // Screen tables below are indexed by screen id. screenSprites and screenTextIds hold each
        // row's sprites and the screen it leads to (-1 for none). titleTextIds holds a title
        // string index, and backTargetScreens the back key target. Screens 0, 7 and 8 have no rows
        // and draw themselves.
        splashIndex = 0;
        // Indexes into SpriteLoader.loadedGfx shown one after another on screen 0; startGame loads
        // graphics 0 to 3 when it starts at that screen.
        splashOrder = new int[] { 0, 1, 2, 3 };
        // Background fill for each splash step, paired by index with splashOrder; splashLastIndex
        // is taken from this array's length, so splashOrder must be at least as long.
        splashColors = new int[] { 0xffffff, 0x000000, 0xffffff, 0x5555ff };
        // Last valid splash step, 3 here; tick moves on to screen 1 once splashIndex passes it.
        splashLastIndex = (byte) (GameFlow.splashColors.length - 1);
        // Screens 3, 4, 6, 11 and 14 copy only some of their rows into currentSprites in
        // enterScreen, so a row's position on screen can differ from its index here.
        screenSprites = new short[][][] { null, { { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 35 }, { 36 } }, { { 44 }, { 43 } }, { { 63 }, { 64 }, { 65 }, { 66 }, { 67 }, { 68 }, { 69 } }, { { 70 }, { 71 }, { 78 } }, { { 74 }, { 75 }, { 76 }, { 77 } }, { { 44, 43 }, { 42, 41 }, { 72 } }, null, null, { { 39 }, { 40 } }, { { 39 }, { 40 } }, { { 70 }, { 71 }, { 78 } }, { { 79 }, { 80 }, { 81 } }, { { 82 }, { 83 }, { 84 } }, { { 70 }, { 71 }, { 78 } } };
        defaultSprites = new short[][] { { 39 }, { 40 } };
        // A -1 entry marks a row that toggles in place on screen 6 instead of navigating. Screen
        // 2's entry holds four targets for two rows, and screen 17 can overwrite the second entry
        // of screen 10's row with 99 at runtime.
        screenTextIds = new short[][] { null, { 2, 2, 2, 2, 2, 2, 2 }, { 3, 3, 3, 3 }, { 4, 5, 6, 7, 8, 9, 10 }, { 16, 16, 15 }, { 11, 12, 13, 14 }, { -1, -1, 1 }, null, null, { 17, 3 }, { 99, 3 }, { 16, 16, 15 },
                        { 16, 16, 16 }, { 16, 16, 16 }, { 16, 16, 15 } };
        // One icon list per row of screen 3, picked by the same table row as the sprite, so a row
        // left out of the menu also leaves out its icon.
        optionIcons = new short[][] { { 155 }, { 156 }, { 157 }, { 158 }, { 159 }, { 160 }, { 161 } };
        // Its 18 entries cover screen ids 0 to 17; handleInput indexes it directly with screenId.
        backTargetScreens = new short[] { -1, -1, -1, -1, 3, 3, 3, 3, 3, 3, 3, 5, 5, 5, 5, -1, -1, -1 };
        // Index into Main.strings for each screen's title, with -1 for none; drawTitle also
        // indexes it with prevScreenId while the reel collapses, so both ids must lie within its
        // 16 entries.
        titleTextIds = new short[] { -1, 72, -1, -1, 63, 64, 65, 66, 67, 68, 69, 74, 75, 76, 77, 78 };
        // Each page of screen 7 is a list of Main.strings indexes drawn as one wrapped block; the
        // ten pages set pageCount, which bounds pageIndex.
        pageTexts = new short[][] { { 88 }, { 89, 90 }, { 89, 91 }, { 92, 93 }, { 92, 94 }, { 95, 96 }, { 97, 98 }, { 99, 100 }, { 101, 102, 103, 104, 105 }, { 101, 106, 107, 108, 109, 110 } };
        pageCount = GameFlow.pageTexts.length;
        // Each page of screen 8 gives one Main.strings index per line, and render centres the
        // lines vertically; there are eleven pages.
        menuPageTexts = new short[][] { { 6, 0, 113 }, { 114, 7, 0, 115, 8 }, { 7, 9, 0, 8, 10 }, { 126, 127, 128, 129, 130, 131, 132 }, { 133, 134, 135, 136, 137, 138, 139 },
                        { 116, 0, 117, 19, 18, 17, 0 }, { 116, 0, 123, 20, 21, 22, 23, 0 }, { 116, 0, 124, 24, 25, 26, 27, 28, 29 }, { 116, 0, 124, 31, 32, 33, 34, 0 },
                        { 118, 0, 119, 11, 0, 121, 12, 16, 0 }, { 118, 0, 120, 13, 0, 122, 14, 0, 123, 15 } };
        menuPageCount = GameFlow.menuPageTexts.length;
        // Outer and inner sizes of each slot's grids. Slot 0 has 6 groups of 5 entries, and slots
        // 2 and 3 have one group of 3.
        slotSizeA = new byte[] { 6, 6, 1, 1, 6 };
        // slotSizeB also becomes selectedMax on screen 15, the number of entries in every group
        // but the last reachable one.
        slotSizeB = new byte[] { 5, 5, 3, 3, 5 };
        // Per slot, the index of the last reachable group; screen 15 never moves subIndex above
        // it, so it must stay below slotSizeA for the grid lookups.
        slotCounts = new byte[GameFlow.slotSizeA.length];
        // Per slot, the last reachable entry in that final group, or -1 when there is none; a
        // value above -1, like a slotCounts value above 0, makes the list screens offer their two
        // extra rows.
        slotChecks = new byte[] { -1, -1, -1, -1, -1, -1 };
        // Grids are sized from slotSizeA and slotSizeB. A and B take slot 0's sizes (A for values,
        // B for times), while C to F follow slots 1 to 4 in the tables below.
        slotScoresA = new int[GameFlow.slotSizeA[0]][GameFlow.slotSizeB[0]];
        slotScoresB = new int[GameFlow.slotSizeA[0]][GameFlow.slotSizeB[0]];
        slotScoresC = new int[GameFlow.slotSizeA[1]][GameFlow.slotSizeB[1]];
        slotScoresD = new int[GameFlow.slotSizeA[2]][GameFlow.slotSizeB[2]];
        slotScoresE = new int[GameFlow.slotSizeA[3]][GameFlow.slotSizeB[3]];
        slotScoresF = new int[GameFlow.slotSizeA[4]][GameFlow.slotSizeB[4]];
        // True exactly where slotValues holds a grid (slots 0, 2 and 3), so render reads a value
        // only when one exists; the two arrays must change together.
        slotHasRank = new boolean[] { true, false, true, true, false };
        slotValues = new int[][][] { GameFlow.slotScoresA, null, GameFlow.slotScoresD, GameFlow.slotScoresE, null };
        // True exactly where slotTimes holds a grid (slots 0, 1 and 4), so the time row is drawn
        // only for those slots.
        slotHasTime = new boolean[] { true, true, false, false, true };
        slotTimes = new int[][][] { GameFlow.slotScoresB, GameFlow.slotScoresC, null, null, GameFlow.slotScoresF };
        unusedSlotBuffer = new int[GameFlow.slotSizeA.length];
        slotFlags = new short[GameFlow.slotSizeA.length];
        slotCounters = new int[GameFlow.slotSizeA.length];
        // Five rows with three nonzero sprite ids each, starting one column later on each row, so
        // each row lights for three consecutive steps and the lit area moves across the logo.
        shimmerFrames = new int[][] { { 162, 167, 162, 0, 0, 0, 0 }, { 0, 163, 168, 163, 0, 0, 0 }, { 0, 0, 164, 169, 164, 0, 0 }, { 0, 0, 0, 165, 170, 165, 0 }, { 0, 0, 0, 0, 166, 171, 166 } };
        confirmFlag = false;
        promptLineCount = 0;
        scrollOffset = 0;
        // Keys expected one after another by screen 8's sequence check: 0, 1, 2 and 3, three times
        // over.
        cheatCode = new int[] { 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3 };
        cheatEnabled = false;
        frameCounter = 0x50;
        // x and y of the animated sprite drawn by drawBackground.
        flamePosition = new int[] { 126, 127 };
    }

    /**
     * When set, handleInput returns at once; tick and render do not test it.
     */
    public static boolean paused;
    /**
     * Screen being shown; enterScreen is the only place that changes it after startGame.
     */
    public static int screenId;
    /**
     * Differs from screenId only while a change is pending, until the next tick calls enterScreen.
     */
    public static int nextScreenId;
    /**
     * Copied from screenId inside enterScreen, so it names the screen just left; a value of 0
     * marks the first pass after the splash.
     */
    public static int prevScreenId;
    /**
     * Ticks since the last screen entry, reset by enterScreen and counted at the end of tick.
     */
    public static int stateTicks;
    public static int renderTicks;
    public static int selectedLanguage;
    public static long splashStartMillis;
    public static long nowMillis;
    public static int splashIndex;
    /**
     * Half the width and height of the current splash image, used to centre it on the 176 by 220
     * area.
     */
    public static int splashCenterX;
    public static int splashCenterY;
    /**
     * Half the width of graphic 7, read when screen 0 is entered and used to centre the logo on
     * screen 3.
     */
    public static int logoCenterX;
    public static final int[] splashOrder;
    public static final int[] splashColors;
    public static final byte splashLastIndex;
    public static final short[][][] screenSprites;
    public static final short[][] defaultSprites;
    public static final short[][] screenTextIds;
    public static final short[][] optionIcons;
    public static final short[] backTargetScreens;
    public static final short[] titleTextIds;
    /**
     * Rows of the screen being shown. handleInput reads currentTexts with ReelMenu.cursor, so that
     * array must be at least as long as the rows given to ReelMenu.
     */
    public static short[][] currentSprites;
    public static short[] currentTexts;
    public static short[][] currentIcons;
    /**
     * Row count for screens that build their rows on entry; screen 6 also uses it to locate its
     * last two rows.
     */
    public static byte spriteCount;
    /**
     * Set when screen 0 is entered. It adds screen 3's third row and sends screen 1's exits to
     * screen 6 instead of screen 3.
     */
    public static boolean advancedMode;
    public static int pageIndex;
    public static short[][] pageTexts;
    public static final int pageCount;
    public static int menuPageIndex;
    public static final short[][] menuPageTexts;
    public static final int menuPageCount;
    /**
     * Tells screen 16 where to start. 0 starts at group 0 with selectedIndex -1, 1 resumes at the
     * slot's saved group and entry, and 2 keeps subIndex and selectedIndex as already chosen.
     */
    public static int itemMode;
    /**
     * Group index within the selected slot's grids.
     */
    public static int subIndex;
    /**
     * Entry index within the current group.
     */
    public static int selectedIndex;
    public static int selectedSlot;
    /**
     * Entry count for groups before the last reachable one, copied from slotSizeB when screen 15
     * is entered.
     */
    public static int selectedMax;
    public static final byte[] slotSizeA;
    public static final byte[] slotSizeB;
    public static byte[] slotCounts;
    public static byte[] slotChecks;
    public static int[][] slotScoresA;
    public static int[][] slotScoresB;
    public static int[][] slotScoresC;
    public static int[][] slotScoresD;
    public static int[][] slotScoresE;
    public static int[][] slotScoresF;
    public static boolean[] slotHasRank;
    public static int[][][] slotValues;
    public static boolean[] slotHasTime;
    public static int[][][] slotTimes;
    public static int[] unusedSlotBuffer;
    public static short[] slotFlags;
    public static int[] slotCounters;
    public static final int[][] shimmerFrames;
    /**
     * Choice on screen 10; it selects both the image render draws and the Main.gmgUrls entry that
     * screen 99 opens.
     */
    public static int optionRow;
    /**
     * Set just before moving to screen 99. It decides between opening a URL and shutting down, and
     * counts only when screen 10 was the previous screen.
     */
    public static boolean confirmFlag;
    /**
     * Lines in screen 10's wrapped prompt, recomputed by render and used by handleInput to bound
     * scrolling.
     */
    public static int promptLineCount;
    public static int scrollOffset;
    public static final int[] cheatCode;
    /**
     * Position within cheatCode reached so far.
     */
    public static int cheatIndex;
    public static boolean cheatEnabled;
    public static String cheatProperty;
    public static int frameCounter;
    public static final int[] flamePosition;

    /**
     * Several requests before the next tick leave only the last one, because tick compares just
     * this value with screenId.
     */
    public static void setNextScreen(int i) {
        GameFlow.nextScreenId = i; // Set next screen
    }

    /**
     * Loads graphics for the starting screen Main.modeParam and enters it directly. Setting
     * screenId and nextScreenId first stops the next tick from entering it again, and makes
     * enterScreen record modeParam as prevScreenId, so starting at 1 acts as a return from the
     * menu, not from the splash.
     */
    public static void startGame() {
        Main.setFps(Main.FPS_MENU);
        // Screen 0 reads the sizes of splash graphics 0 to 3 and logo 7 on entry, so they are
        // loaded first.
        if (Main.modeParam == 0) {
            SpriteLoader.requestLoad(new short[] { 4, 5, 6, 0, 1, 2, 3, 7, 8, 9, 10 });
            SpriteLoader.loadRequestedGfx();
        } else {
            SpriteLoader.showLoadProgress = true;
            SpriteLoader.requestLoad(new short[] { 4, 5, 6, 7, 8, 9, 10, 11, 12, 35, 36, 37 });
            SpriteLoader.loadRequestedGfx();
        }
        GameFlow.screenId = Main.modeParam;
        GameFlow.nextScreenId = Main.modeParam;
        enterScreen(Main.modeParam);
        // Clears any pending collapse so drawTitle shows this screen's title, not the previous
        // one's.
        ReelMenu.collapsing = false;
    }

    /**
     * Resets the soft-key labels to 1 and 2, moves screenId into prevScreenId, then lets each case
     * load graphics, build rows and set up ReelMenu. From the assignment below on, screenId
     * already holds the new id, which the list-screen case relies on when it tests screenId.
     */
    private static void enterScreen(int in_screenId) { // Initialize screen
        GameCanvas.leftLabel = 1;
        GameCanvas.rightLabel = 2;
        GameFlow.prevScreenId = GameFlow.screenId;
        GameFlow.screenId = in_screenId;
        GameFlow.stateTicks = 0;
        // Screens 0 to 2 leave the music alone; every later entry, including 16, 17 and 99, calls
        // playSong(0).
        if (in_screenId > 2) {
            SoundManager.playSong((byte) 0);
        }
        switch (in_screenId) { // Screen change handling
                case 0:
                        // Centre of the first splash image, from its Image size; tick recomputes
                        // it at each later step.
                        GameFlow.splashCenterX = ((Image) SpriteLoader.loadedGfx[GameFlow.splashOrder[GameFlow.splashIndex]][0]).getWidth() / 2;
                        GameFlow.splashCenterY = ((Image) SpriteLoader.loadedGfx[GameFlow.splashOrder[GameFlow.splashIndex]][0]).getHeight() / 2;
                        GameFlow.logoCenterX = ((Image) SpriteLoader.loadedGfx[7][0]).getWidth() / 2;
                        // Display.vibrate(0) reports whether the vibrator can be controlled; the
                        // result decides whether screen 6 offers a vibration row.
                        GameCanvas.vibrationSupported = Main.display.vibrate(0);
                        GameFlow.advancedMode = true;
                        Main.loadData(1);
                        Main.loadData(0);
                        // Starts the 2000 ms timer for the first splash image.
                        GameFlow.splashStartMillis = System.currentTimeMillis();
                        GameCanvas.leftLabel = 0;
                        GameCanvas.rightLabel = 0;
                        break;
                case 1:
                        // Only the first pass from the splash sets modes and loads the menu
                        // graphics; a return from screen 6 reuses what is already loaded.
                        if (GameFlow.prevScreenId == 0) {
                                Main.setMode((byte) 0);
                                Main.setMode((byte) 1);
                                SpriteLoader.showLoadProgress = true;
                                SpriteLoader.requestLoad(new short[] { 4, 5, 6, 7, 8, 9, 10, 11, 12, 35, 37 });
                                SpriteLoader.loadRequestedGfx();
                        }
                        GameFlow.currentSprites = GameFlow.screenSprites[in_screenId];
                        GameFlow.currentTexts = GameFlow.screenTextIds[in_screenId];
                        // 88 is the horizontal centre of the 176-wide screen, and the same values
                        // are used for every reel setup here.
                        ReelMenu.setup(GameFlow.currentSprites, 88, 121, 0, 0);
                        // On the first pass there is no back label, matching handleInput, which
                        // ignores key 5 until a language is chosen.
                        if (GameFlow.prevScreenId == 0) {
                                GameCanvas.rightLabel = 0;
                        }
                        break;
                case 2:
                        GameFlow.currentSprites = GameFlow.screenSprites[in_screenId];
                        GameFlow.currentTexts = GameFlow.screenTextIds[in_screenId];
                        ReelMenu.setup(GameFlow.currentSprites, 88, 121, 0, 0);
                        GameCanvas.leftLabel = 1;
                        GameCanvas.rightLabel = 0;
                        break;
                case 3:
                        // This list also contains graphic 36, which screen 1's first-pass load
                        // leaves out.
                        SpriteLoader.requestLoad(new short[] { 4, 5, 6, 7, 8, 9, 10, 11, 12, 35, 36, 37 });
                        SpriteLoader.loadRequestedGfx();
                        // Starts at 5 rows, taken from table rows 0, 1, 3, 4 and 5. Table row 2 is
                        // added when advancedMode is set, and table row 6 when gmgMode is nonzero
                        // and gmgLocationCode is 1. With both, there are 7 rows; with only
                        // advancedMode, 6 rows from table rows 0 to 5.
                        GameFlow.spriteCount = (byte) (GameFlow.screenSprites[in_screenId].length - 2);
                        if (Main.gmgMode != 0 && Main.gmgLocationCode == 1) {
                                GameFlow.spriteCount += 1;
                        }
                        if (GameFlow.advancedMode) {
                                GameFlow.spriteCount += 1;
                        }
                        GameFlow.currentSprites = new short[GameFlow.spriteCount][];
                        GameFlow.currentTexts = new short[GameFlow.spriteCount];
                        GameFlow.currentIcons = new short[GameFlow.spriteCount][];
                        // Write position in the built arrays, while table rows are fixed; with
                        // advancedMode off it is 2 when table row 3 is copied, so the rows stay
                        // packed.
                        int spriteIndex = 0;
                        GameFlow.currentSprites[0] = GameFlow.screenSprites[in_screenId][0];
                        GameFlow.currentTexts[0] = GameFlow.screenTextIds[in_screenId][0];
                        GameFlow.currentIcons[0] = GameFlow.optionIcons[0];
                        spriteIndex++;
                        GameFlow.currentSprites[1] = GameFlow.screenSprites[in_screenId][1];
                        GameFlow.currentTexts[1] = GameFlow.screenTextIds[in_screenId][1];
                        GameFlow.currentIcons[1] = GameFlow.optionIcons[1];
                        if (GameFlow.advancedMode) {
                                spriteIndex++;
                                GameFlow.currentSprites[2] = GameFlow.screenSprites[in_screenId][2];
                                GameFlow.currentTexts[2] = GameFlow.screenTextIds[in_screenId][2];
                                GameFlow.currentIcons[2] = GameFlow.optionIcons[2];
                        }
                        spriteIndex++;
                        GameFlow.currentSprites[spriteIndex] = GameFlow.screenSprites[in_screenId][3];
                        GameFlow.currentTexts[spriteIndex] = GameFlow.screenTextIds[in_screenId][3];
                        GameFlow.currentIcons[spriteIndex] = GameFlow.optionIcons[3];
                        spriteIndex++;
                        GameFlow.currentSprites[spriteIndex] = GameFlow.screenSprites[in_screenId][4];
                        GameFlow.currentTexts[spriteIndex] = GameFlow.screenTextIds[in_screenId][4];
                        GameFlow.currentIcons[spriteIndex] = GameFlow.optionIcons[4];
                        spriteIndex++;
                        GameFlow.currentSprites[spriteIndex] = GameFlow.screenSprites[in_screenId][5];
                        GameFlow.currentTexts[spriteIndex] = GameFlow.screenTextIds[in_screenId][5];
                        GameFlow.currentIcons[spriteIndex] = GameFlow.optionIcons[5];
                        // This row is written last, so the extra count added above lands at the
                        // end.
                        if (Main.gmgMode != 0 && Main.gmgLocationCode == 1) {
                                spriteIndex++;
                                GameFlow.currentSprites[spriteIndex] = GameFlow.screenSprites[in_screenId][6];
                                GameFlow.currentTexts[spriteIndex] = GameFlow.screenTextIds[in_screenId][6];
                                GameFlow.currentIcons[spriteIndex] = GameFlow.optionIcons[6];
                        }
                        // Screen 3 passes icons and uses the slider setup; the other reel screens
                        // use setup with a position.
                        ReelMenu.setupSlider(GameFlow.currentSprites, GameFlow.currentIcons, 0);
                        GameCanvas.leftLabel = 1;
                        GameCanvas.rightLabel = 0;
                        break;
                case 5:
                        GameFlow.currentSprites = GameFlow.screenSprites[in_screenId];
                        GameFlow.currentTexts = GameFlow.screenTextIds[in_screenId];
                        ReelMenu.setup(GameFlow.currentSprites, 88, 121, 0, 0);
                        break;
                case 6:
                        // The sound row and the last row are always present, so the count is at
                        // least 2; the vibration row adds one only where supported.
                        GameFlow.spriteCount = 1;
                        ++GameFlow.spriteCount;
                        if (GameCanvas.vibrationSupported) {
                                ++GameFlow.spriteCount;
                        }
                        GameFlow.currentSprites = new short[GameFlow.spriteCount][];
                        GameFlow.currentTexts = new short[GameFlow.spriteCount];
                        GameFlow.currentSprites[0] = GameFlow.screenSprites[in_screenId][0];
                        GameFlow.currentTexts[0] = GameFlow.screenTextIds[in_screenId][0];
                        if (GameCanvas.vibrationSupported) {
                                // The vibration row sits just before the last row, at position 1
                                // when three rows exist.
                                GameFlow.currentSprites[GameFlow.spriteCount - 2] = GameFlow.screenSprites[in_screenId][1];
                                GameFlow.currentTexts[GameFlow.spriteCount - 2] = GameFlow.screenTextIds[in_screenId][1];
                        }
                        // Table row 2 is always last, and its target in screenTextIds is screen 1.
                        GameFlow.currentSprites[GameFlow.spriteCount - 1] = GameFlow.screenSprites[in_screenId][2];
                        GameFlow.currentTexts[GameFlow.spriteCount - 1] = GameFlow.screenTextIds[in_screenId][2];
                        ReelMenu.setup(GameFlow.currentSprites, 88, 121, 0, 0);
                        // Row 0's selection mirrors the sound setting and the vibration row's
                        // mirrors vibrateEnabled, with 1 meaning on.
                        ReelMenu.setSelection(0, SoundManager.enabled ? 1 : 0);
                        if (GameCanvas.vibrationSupported) {
                                ReelMenu.setSelection(GameFlow.spriteCount - 2, GameCanvas.vibrateEnabled ? 1 : 0);
                        }
                        Main.saveData(0);
                        break;
                case 7:
                        // Help pages open at the first page on every entry.
                        GameFlow.pageIndex = 0;
                        break;
                case 8:
                        GameFlow.menuPageIndex = 0;
                        break;
                case 9:
                        GameFlow.currentSprites = GameFlow.screenSprites[in_screenId];
                        GameFlow.currentTexts = GameFlow.screenTextIds[in_screenId];
                        ReelMenu.setup(GameFlow.currentSprites, 88, 121, 0, 0);
                        if (Main.gmgMode != 0 && Main.gmgLocationCode == 2) {
                                GameFlow.screenTextIds[9][0] = 17;
                        }
                        // The cursor starts on the second row, whose target is screen 3.
                        ReelMenu.cursor = 1;
                        break;
                case 15:
                        // The entry count comes from the chosen slot. A selectedIndex of -1 left
                        // by a fresh start through screen 16 is raised to 0 so the grids can be
                        // read.
                        GameFlow.selectedMax = GameFlow.slotSizeB[GameFlow.selectedSlot];
                        if (GameFlow.selectedIndex < 0) {
                                GameFlow.selectedIndex = 0;
                        }
                        // Leaving for screen 16 from here keeps the group and entry chosen on this
                        // screen.
                        GameFlow.itemMode = 2;
                        break;
                case 10:
                        if (Main.gmgType.equals("WAP") && !Main.gmgType.equals("Static")) {
                                GameCanvas.rightLabel = 5;
                        }
                        // Scrolling restarts at the top on each entry.
                        GameFlow.scrollOffset = 0;
                        // Loads graphics 43 to 46, whose heights render uses when it centres
                        // screen 10's images.
                        SpriteLoader.requestLoad(new short[] { 4, 5, 6, 9, 10, 11, 12, 43, 44, 45, 46 });
                        SpriteLoader.loadRequestedGfx();
                        // Each branch handles one combination of gmgMode, gmgTypeCode and
                        // gmgLocation; handleInput and render test the same combinations.
                        if (Main.gmgMode == 1 && Main.gmgTypeCode == 0) {
                                GameFlow.currentSprites = GameFlow.screenSprites[in_screenId];
                                GameFlow.currentTexts = GameFlow.screenTextIds[in_screenId];
                                // With gmgMode 1 and gmgTypeCode 0, optionRow 3 is the
                                // Main.gmgUrls entry that screen 99 opens after a confirm.
                                GameFlow.optionRow = 3;
                                ReelMenu.cursor = 1;
                        } else if (Main.gmgMode == 1 && Main.gmgTypeCode == 1 && Main.gmgLocation.equals("Menu")) {
                                GameCanvas.leftLabel = 0;
                                GameCanvas.rightLabel = 2;
                                GameFlow.optionRow = 0;
                        } else if (Main.gmgMode == 1 && Main.gmgTypeCode == 1 && (Main.gmgLocation.equals("Boot") || Main.gmgLocation.equals("Exit"))) {
                                GameCanvas.leftLabel = 1;
                                GameCanvas.rightLabel = 0;
                        } else if (Main.gmgMode == 2 && Main.gmgTypeCode == 1 && (Main.gmgLocation.equals("Boot") || Main.gmgLocation.equals("Exit"))) {
                                GameCanvas.leftLabel = 1;
                                GameCanvas.rightLabel = 0;
                        } else if (Main.gmgMode == 2) {
                                GameCanvas.leftLabel = 0;
                                GameFlow.optionRow = 0;
                        }
                        break;
                case 11:
                case 12:
                case 13:
                case 14:
                case 4:
                        // screenId already equals in_screenId here. Screens 4, 11, 12, 13 and 14
                        // map to slots 0 to 4.
                        if (GameFlow.screenId == 4) {
                                GameFlow.selectedSlot = 0;
                        } else if (GameFlow.screenId == 11) {
                                GameFlow.selectedSlot = 1;
                        } else if (GameFlow.screenId == 12) {
                                GameFlow.selectedSlot = 2;
                                // Screens 12 and 13 draw sprites 22 and 23 below the reel, so the
                                // reel moves up by half of the step render uses between them.
                                ReelMenu.menuY -= SpriteLoader.spriteDefs[22][4] / 2;
                        } else if (GameFlow.screenId == 13) {
                                GameFlow.selectedSlot = 3;
                                ReelMenu.menuY -= SpriteLoader.spriteDefs[22][4] / 2;
                        } else if (GameFlow.screenId == 14) {
                                GameFlow.selectedSlot = 4;
                        }
                        GameFlow.itemMode = 0;
                        if (GameFlow.screenId == 12 || GameFlow.screenId == 13) {
                                GameFlow.itemMode = 2;
                        }
                        if (GameFlow.screenId != 12 && GameFlow.screenId != 13) {
                                // One row (table row 0) when the slot has no progress. It becomes
                                // 3 rows, adding table rows 1 and 2, when slotCounts is above 0 or
                                // slotChecks is above -1.
                                GameFlow.spriteCount = (byte) (GameFlow.screenSprites[in_screenId].length - 2);
                                if (GameFlow.slotCounts[GameFlow.selectedSlot] > 0 || GameFlow.slotChecks[GameFlow.selectedSlot] > -1) {
                                        GameFlow.spriteCount += (byte) 2;
                                }
                                GameFlow.currentSprites = new short[GameFlow.spriteCount][];
                                GameFlow.currentTexts = new short[GameFlow.spriteCount];
                                GameFlow.currentSprites[0] = GameFlow.screenSprites[in_screenId][0];
                                GameFlow.currentTexts[0] = GameFlow.screenTextIds[in_screenId][0];
                                if (GameFlow.slotCounts[GameFlow.selectedSlot] > 0 || GameFlow.slotChecks[GameFlow.selectedSlot] > -1) {
                                        GameFlow.currentSprites[1] = GameFlow.screenSprites[in_screenId][1];
                                        GameFlow.currentTexts[1] = GameFlow.screenTextIds[in_screenId][1];
                                        GameFlow.currentSprites[2] = GameFlow.screenSprites[in_screenId][2];
                                        GameFlow.currentTexts[2] = GameFlow.screenTextIds[in_screenId][2];
                                }
                        } else {
                                // Screens 12 and 13 always keep all three rows, one per entry of
                                // their 1 by 3 grid.
                                GameFlow.currentSprites = GameFlow.screenSprites[in_screenId];
                                GameFlow.currentTexts = GameFlow.screenTextIds[in_screenId];
                        }
                        GameFlow.selectedIndex = 0;
                        GameFlow.subIndex = 0;
                        ReelMenu.setup(GameFlow.currentSprites, 88, 121, 0, 0);
                        break;
                case 99:
                        // confirmFlag counts only when screen 10 came just before; then optionRow
                        // picks the URL. Any other entry, such as a confirm on screen 17, calls
                        // shutdown.
                        if (GameFlow.prevScreenId == 10 && GameFlow.confirmFlag) {
                                Main.openUrl(Main.gmgUrls[GameFlow.optionRow]);
                        } else {
                                Main.ms_Main.shutdown();
                        }
                        break;
                case 17:
                        GameCanvas.leftLabel = 1;
                        GameCanvas.rightLabel = 0;
                        break;
                case 16:
                        // itemMode 0 starts at group 0 with selectedIndex -1, and 1 resumes at the
                        // slot's saved group and entry. Any other value leaves the indices as
                        // screen 15 or the reel on 12 and 13 set them.
                        if (GameFlow.itemMode == 0) {
                                GameFlow.subIndex = 0;
                                GameFlow.selectedIndex = -1;
                        } else if (GameFlow.itemMode == 1) {
                                GameFlow.subIndex = GameFlow.slotCounts[GameFlow.selectedSlot];
                                GameFlow.selectedIndex = GameFlow.slotChecks[GameFlow.selectedSlot];
                        }
                        // Hands control to Main in mode 2; as the last case, it needs no break.
                        Main.startMode(2, 0);
        }
        GameFlow.stateTicks = 0;
    }

    /**
     * Applies a pending screen change first, then runs timed work for screens 0, 10, 12 and 13,
     * then counts stateTicks.
     */
    public static void tick() { // Update state frame
        if (GameFlow.nextScreenId != GameFlow.screenId) {
            enterScreen(GameFlow.nextScreenId);
        }
        switch (GameFlow.screenId) {
                case 0:
                        // After the last image the menu is requested, and the early return skips
                        // the stateTicks increment for that tick.
                        if (GameFlow.splashIndex > GameFlow.splashLastIndex) {
                                setNextScreen(1);
                                return;
                        }
                        GameFlow.nowMillis = System.currentTimeMillis();
                        // The step changes on wall-clock time, not on frame count, so each image
                        // lasts just over 2000 ms at any frame rate.
                        if (GameFlow.nowMillis - GameFlow.splashStartMillis > 2000L) {
                                ++GameFlow.splashIndex;
                                // After the last step splashOrder has no entry to measure, so the
                                // size lookup is skipped.
                                if (GameFlow.splashIndex <= GameFlow.splashLastIndex) {
                                        GameFlow.splashCenterX = ((Image) SpriteLoader.loadedGfx[GameFlow.splashOrder[GameFlow.splashIndex]][0]).getWidth() / 2;
                                        GameFlow.splashCenterY = ((Image) SpriteLoader.loadedGfx[GameFlow.splashOrder[GameFlow.splashIndex]][0]).getHeight() / 2;
                                }
                                GameFlow.splashStartMillis = System.currentTimeMillis();
                        }
                        break;
                case 12:
                case 13:
                        // These screens have a single group, so the reel cursor is the entry:
                        // cursor 0 to 2 maps onto their 1 by 3 grid.
                        GameFlow.subIndex = 0;
                        GameFlow.selectedIndex = ReelMenu.cursor;
                        break;
                case 10:
                        // Screen 10 draws no reel, so any open or close animation flags are
                        // cleared on every tick.
                        ReelMenu.expanding = false;
                        ReelMenu.collapsing = false;
                        break;
        }
        ++GameFlow.stateTicks;
    }

    /**
     * Draws the current screen on the 176 by 220 area. It also sets itemMode on the list screens
     * and the left label on the page screens, so those values follow the last frame drawn.
     */
    public static void render(Graphics graphics) {

        switch (GameFlow.screenId) {
                case 6:
                        drawBackground();
                        drawTitle(graphics);
                        break;
                case 0:
                        if (GameFlow.splashIndex <= GameFlow.splashLastIndex) {
                                // Fills with this step's colour and centres the image at (88,
                                // 110).
                                graphics.setColor(GameFlow.splashColors[GameFlow.splashIndex]);
                                graphics.fillRect(0, 0, 176, 220);
                                SpriteLoader.drawSprite(GameFlow.splashOrder[GameFlow.splashIndex], 88 - GameFlow.splashCenterX, 110 - GameFlow.splashCenterY, 0, 0);
                        }
                        break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 9:
                case 11:
                case 12:
                case 13:
                case 14:
                        drawBackground(); // draw background
                        if (GameFlow.screenId == 3) {
                                SpriteLoader.drawSprite(7, 88 - GameFlow.logoCenterX, 12, 0, 0);
                                // The logo shimmer runs during the first 28 of every 112 frames.
                                // That is one pass over the 7 columns of shimmerFrames at 4 frames
                                // each. A zero entry means that row draws nothing at that step.
                                if (Main.ms_iFrame % 112 < 28) {
                                        for (int i = 0; i < 5; ++i) {
                                                if (GameFlow.shimmerFrames[i][Main.ms_iFrame / 4 % 7] != 0) {
                                                        SpriteLoader.drawSprite(GameFlow.shimmerFrames[i][Main.ms_iFrame / 4 % 7], 88 - GameFlow.logoCenterX, 12, 0, 0);
                                                }
                                        }
                                }
                        }
                        drawTitle(graphics);
                        // While the reel is still, the value of the highlighted entry is shown.
                        // For screen 12 with cursor 2 that is slotScoresD[0][2], because tick set
                        // subIndex to 0 and selectedIndex to the cursor.
                        if (GameFlow.screenId == 12 || GameFlow.screenId == 13) {
                                SpriteLoader.drawSprite(22, ReelMenu.drawX, ReelMenu.bottomY, 0, 0);
                                SpriteLoader.drawSprite(23, ReelMenu.drawX, ReelMenu.bottomY + SpriteLoader.spriteDefs[22][4], 0, 0);
                                if (!ReelMenu.expanding && !ReelMenu.collapsing) {
                                        SpriteLoader.drawText(graphics, 1, Main.strings[54], ReelMenu.menuX - SpriteLoader.spriteDefs[24][5] + 1, ReelMenu.menuY + ReelMenu.menuHeight, 0);
                                        SpriteLoader.drawText(graphics, 1, new StringBuffer().append(GameFlow.slotValues[GameFlow.selectedSlot][GameFlow.subIndex][GameFlow.selectedIndex]).append("").toString(),
                                                        ReelMenu.menuX + SpriteLoader.spriteDefs[24][5] - 1, ReelMenu.menuY + ReelMenu.menuHeight, 8);
                                }
                        }
                        if (GameFlow.screenId == 4 || GameFlow.screenId == 11 || GameFlow.screenId == 12 || GameFlow.screenId == 13 || GameFlow.screenId == 14) {
                                // Copies the reel cursor so screen 16 knows which row led there:
                                // row 0 gives a fresh start and row 1 a resume. On 12 and 13 the
                                // value is forced to 2 so the tick's choice is kept.
                                GameFlow.itemMode = ReelMenu.cursor;
                                if (GameFlow.screenId == 12 || GameFlow.screenId == 13) {
                                        GameFlow.itemMode = 2;
                                }
                        }
                        break;
                case 7:
                        drawBackground();
                        // Layout runs top down: title bar at 11, the panel below it, then the text
                        // one row lower.
                        int y = 11;

                        SpriteLoader.drawSprite(24, 88, 11, 0, 0); // title bg
                        SpriteLoader.drawText(graphics, 1, Main.strings[titleTextIds[GameFlow.screenId]].toUpperCase(), 88, y, 3);
                        y += SpriteLoader.spriteDefs[24][4];
                        // The panel stops one text row plus the title bar's height above the
                        // bottom, leaving room for the page counter.
                        SpriteLoader.drawGradientPanel(graphics, -2, y, 180, 220 - SpriteLoader.spriteDefs[24][4] - SpriteLoader.fontMaxWidths[1] - y);
                        y += SpriteLoader.fontMaxWidths[1];
                        SpriteLoader.drawWrappedText(graphics, 1, GameFlow.pageTexts[GameFlow.pageIndex], 17, y, 140, SpriteLoader.fontMaxWidths[1] - 1, 6, 1000);

                        // Counter such as 3/10 near the bottom edge.
                        SpriteLoader.drawText(graphics, 1, new StringBuffer().append(GameFlow.pageIndex + 1).append("/").append(GameFlow.pageCount).toString(), 88, 218, 65); // page counter
                        // Label 4 appears on every page but the last, and no label on the last
                        // page.
                        if (GameFlow.pageIndex < GameFlow.pageCount - 1) {
                                GameCanvas.leftLabel = 4;
                        } else {
                                GameCanvas.leftLabel = 0;
                        }
                        break;
                case 8:
                        drawBackground();
                        SpriteLoader.drawSprite(24, 88, 11, 0, 0);
                        SpriteLoader.drawText(graphics, 1, Main.strings[titleTextIds[GameFlow.screenId]].toUpperCase(), 88, 11, 3);
                        int panelY = 11 + SpriteLoader.spriteDefs[24][4];
                        SpriteLoader.drawGradientPanel(graphics, -2, panelY, 180, 220 - SpriteLoader.spriteDefs[24][4] - SpriteLoader.fontMaxWidths[1] - panelY);
                        final int lineHeight = SpriteLoader.fontMaxWidths[1] - 2;
                        // The block is centred on y 110. With 7 lines and a lineHeight of 12 it
                        // starts at 110 - 84 / 2 = 68, with lines at 68, 80, up to 140.
                        int lineY = 110 - GameFlow.menuPageTexts[GameFlow.menuPageIndex].length * lineHeight / 2;
                        for (int line = 0; line < GameFlow.menuPageTexts[GameFlow.menuPageIndex].length; ++line) {
                                if (GameFlow.menuPageIndex == GameFlow.menuPageCount - 1 && line == 0) {
                                        lineY += 6;
                                }
                                SpriteLoader.drawText(graphics, 1, Main.strings[GameFlow.menuPageTexts[GameFlow.menuPageIndex][line]], 88, lineY + line * lineHeight, 3);
                        }
                        SpriteLoader.drawText(graphics, 1, new StringBuffer().append(GameFlow.menuPageIndex + 1).append("/").append(GameFlow.menuPageCount).toString(), 88, 218, 65);
                        if (GameFlow.menuPageIndex < GameFlow.menuPageCount - 1) {
                                GameCanvas.leftLabel = 4;
                        } else {
                                GameCanvas.leftLabel = 0;
                        }
                        break;
                case 10:
                        if (Main.gmgMode == 1) {
                                if (Main.gmgTypeCode == 0) {
                                        drawBackground();
                                        SpriteLoader.drawGradientPanel(graphics, -10, 55, 188, 110);
                                        // Wrapping is redone each frame, and the count bounds the
                                        // scroll keys in handleInput.
                                        GameFlow.promptLineCount = SpriteLoader.wrapText(new short[] { 111 }, 147, 1);
                                        // Shows up to four lines from scrollOffset. Line l lands
                                        // at 74 plus (l - scrollOffset + 1) rows, so the first
                                        // visible line sits one row below 74.
                                        for (int line = GameFlow.scrollOffset; line < GameFlow.scrollOffset + 4 && line < GameFlow.promptLineCount; ++line) {
                                                SpriteLoader.drawText(graphics, 1, SpriteLoader.wrappedLines[line], 88, 74 + SpriteLoader.fontMaxWidths[1] * (line - GameFlow.scrollOffset + 1), 3);
                                        }
                                        // The down arrow shows while lines remain below the
                                        // window, the up arrow while scrolled. With
                                        // promptLineCount 6 and scrollOffset 2, only the up arrow
                                        // shows.
                                        if (GameFlow.promptLineCount > 4) {
                                                if (GameFlow.scrollOffset < GameFlow.promptLineCount - 4) {
                                                        SpriteLoader.fillTriangleColor(graphics, 16777215, 161, 115, 171, 115, 166, 121);
                                                }
                                                if (GameFlow.scrollOffset > 0) {
                                                        SpriteLoader.fillTriangleColor(graphics, 16777215, 161, 105, 171, 105, 166, 99);
                                                }
                                        }
                                        // The top panel is sized from
                                        // SpriteLoader.wrappedLineCount as it stands before this
                                        // text is drawn.
                                        if (Main.gmgAppStateOpen == 0) {

                                                SpriteLoader.drawGradientPanel(graphics, -10, 30, 188, SpriteLoader.fontMaxWidths[1] * (SpriteLoader.wrappedLineCount + 1));
                                                SpriteLoader.drawWrappedText(graphics, 1, new short[] { 141 }, 88, 36 + SpriteLoader.fontMaxWidths[1] - 7, 168, SpriteLoader.fontMaxWidths[1], 3, 1000);
                                        }

                                        SpriteLoader.drawSprite(24, 88, 9, 0, 0);
                                        SpriteLoader.drawText(graphics, 1, Main.strings[69], 88, 9, 3);
                                } else {
                                        if (Main.hasGmgImage) {
                                                graphics.setColor(120, 120, 255);
                                                graphics.fillRect(0, 0, 176, 220);
                                                // The image is centred vertically using the height
                                                // of graphic 46, loaded on entry.
                                                SpriteLoader.drawSprite(0xCE, 0, 110 - ((Image) SpriteLoader.loadedGfx[46][0]).getHeight() / 2, 0, 0);
                                                SpriteLoader.drawSprite(24, 88, 9, 0, 0);
                                                SpriteLoader.drawText(graphics, 1, Main.strings[69], 88, 9, 3);
                                        } else {
                                                graphics.setColor(120, 120, 255);
                                                graphics.fillRect(0, 0, 176, 220);
                                                // Without the image, two strings are shown as
                                                // wrapped text near the middle.
                                                SpriteLoader.drawWrappedText(graphics, 1, new short[] { 87, 86 }, 88, 110 - SpriteLoader.fontMaxWidths[1], 168, SpriteLoader.fontMaxWidths[1], 3, 1000);
                                        }
                                }
                        } else {
                                graphics.setColor(120, 120, 255);
                                graphics.fillRect(0, 0, 176, 220);
                                // optionRow picks both the sprite drawn and graphic 43 +
                                // optionRow, whose height centres it, so the two ranges must stay
                                // in step.
                                SpriteLoader.drawSprite(0xCB + GameFlow.optionRow, 0, 110 - ((Image) SpriteLoader.loadedGfx[43 + GameFlow.optionRow][0]).getHeight() / 2, 0, 0);
                                SpriteLoader.drawSprite(24, 88, 9, 0, 0);
                                SpriteLoader.drawText(graphics, 1, Main.strings[69], 88, 9, 3);
                                if (Main.gmgTypeCode == 0) {
                                        SpriteLoader.drawText(graphics, 1, Main.strings[142], 5, 220 - SpriteLoader.fontMaxWidths[1] / 2, 2);
                                }

                        }
                        break;
                case 15:
                        drawBackground();
                        SpriteLoader.drawText(graphics, 1, Main.strings[titleTextIds[GameFlow.screenId]].toUpperCase(), 88, SpriteLoader.fontRowWidths[1] * 2, 3);
                        // The label is string 49 followed by the group and entry counted from 1;
                        // subIndex 1 and selectedIndex 2 give 2-3.
                        final String levelLabel = new StringBuffer().append(Main.strings[49]).append(" ").append(GameFlow.subIndex + 1).append("-").append(GameFlow.selectedIndex + 1).toString();
                        final int stringWidth = SpriteLoader.textWidth(1, levelLabel);
                        SpriteLoader.drawSprite(24, 88, 73, 0, 0);
                        SpriteLoader.drawText(graphics, 1, levelLabel, 88, 73, 3);
                        // Arrows appear only when more than one position can be reached; with both
                        // values at 0 only group 0, entry 0 exists.
                        if (GameFlow.slotChecks[GameFlow.selectedSlot] > 0 || GameFlow.slotCounts[GameFlow.selectedSlot] > 0) {
                                // frame / 2 % 10 steps from 0 to 9, so the arrows move out by up
                                // to nine tenths of spriteDefs[14][3] over 20 frames, then jump
                                // back.
                                final int arrowOffset = stringWidth / 2 + SpriteLoader.spriteDefs[14][3] * (Main.ms_iFrame / 2 % 10) / 10;
                                SpriteLoader.drawSprite(14, 88 - (arrowOffset + 3), 72, 0, 0);
                                SpriteLoader.drawSprite(15, 88 + arrowOffset, 72, 0, 0);
                        }
                        // One row of padding plus one row each for the value and the time present
                        // for this slot.
                        int panelHeight = SpriteLoader.fontMaxWidths[1];
                        if (GameFlow.slotHasRank[GameFlow.selectedSlot]) {
                                panelHeight += SpriteLoader.fontMaxWidths[1];
                        }
                        if (GameFlow.slotHasTime[GameFlow.selectedSlot]) {
                                panelHeight += SpriteLoader.fontMaxWidths[1];
                        }
                        SpriteLoader.drawGradientPanel(graphics, -2, 110, 180, panelHeight);
                        int rowY = 110 + SpriteLoader.fontMaxWidths[1];
                        if (GameFlow.slotHasRank[GameFlow.selectedSlot]) {
                                SpriteLoader.drawText(graphics, 1, Main.strings[54], ReelMenu.menuX - SpriteLoader.spriteDefs[24][5] - 10, rowY, 2);
                                SpriteLoader.drawText(graphics, 1, new StringBuffer().append(GameFlow.slotValues[GameFlow.selectedSlot][GameFlow.subIndex][GameFlow.selectedIndex]).append("").toString(),
                                                ReelMenu.menuX + SpriteLoader.spriteDefs[24][5] + 10, rowY, 10);
                                rowY += SpriteLoader.fontMaxWidths[1];
                        }
                        if (GameFlow.slotHasTime[GameFlow.selectedSlot]) {
                                // The stored value is split as seconds into mm:ss with leading
                                // zeros: 125 gives 02:05 and 754 gives 12:34. Minutes have no cap,
                                // so 6000 gives 100:00.
                                final int seconds = GameFlow.slotTimes[GameFlow.selectedSlot][GameFlow.subIndex][GameFlow.selectedIndex] % 60;
                                final int minutes = GameFlow.slotTimes[GameFlow.selectedSlot][GameFlow.subIndex][GameFlow.selectedIndex] / 60;
                                String minutesText;
                                if (minutes < 10) {
                                        minutesText = new StringBuffer().append("0").append(minutes).append(":").toString();
                                } else {
                                        minutesText = new StringBuffer().append(minutes).append(":").toString();
                                }
                                String timeText;
                                if (seconds < 10) {
                                        timeText = new StringBuffer().append(minutesText).append("0").append(seconds).toString();
                                } else {
                                        timeText = new StringBuffer().append(minutesText).append(String.valueOf(seconds)).toString();
                                }
                                SpriteLoader.drawText(graphics, 1, Main.strings[53], ReelMenu.menuX - SpriteLoader.spriteDefs[24][5] - 10, rowY, 2);
                                SpriteLoader.drawText(graphics, 1, timeText, ReelMenu.menuX + SpriteLoader.spriteDefs[24][5] + 10, rowY, 10);
                        }
                        break;
                case 17:
                        drawBackground();
                        // Panel height comes from wrappedLineCount as it stands before string 140
                        // is wrapped.
                        SpriteLoader.drawGradientPanel(graphics, -10, 110 - SpriteLoader.fontMaxWidths[1], 188, SpriteLoader.fontMaxWidths[1] * (SpriteLoader.wrappedLineCount + 1));
                        SpriteLoader.drawWrappedText(graphics, 1, new short[] { 140 }, 88, 110, 168, SpriteLoader.fontMaxWidths[1], 3, 1000);
                        break;
        }
        ++GameFlow.renderTicks;
    }

    /**
     * Draws graphic 9 at the origin, then the looping sprite; each caller draws this before its
     * other layers.
     */
    private static void drawBackground() {
        // Sprites 16 to 20 each hold for 5 frames, a 25-frame loop drawn at the position in
        // flamePosition.
        ++GameFlow.frameCounter;
        SpriteLoader.drawSprite(9, 0, 0, 0, 0);
        SpriteLoader.drawSprite(16 + Main.ms_iFrame / 5 % 5, GameFlow.flamePosition[0], GameFlow.flamePosition[1], 0, 0);
    }

    /**
     * Draws the reel, then the title two font rows above ReelMenu.drawY.
     */
    private static void drawTitle(Graphics graphics) {
        ReelMenu.render(graphics);
        // No title is drawn on screens whose entry is -1, or on the first pass after the splash.
        // While the reel is collapsing, the previous screen's title stays until the animation ends.
        if (GameFlow.titleTextIds[GameFlow.screenId] != -1 && GameFlow.prevScreenId != 0) {
            if (ReelMenu.collapsing) {
                SpriteLoader.drawText(graphics, 0, Main.strings[GameFlow.titleTextIds[GameFlow.prevScreenId]], ReelMenu.drawX, ReelMenu.drawY - SpriteLoader.fontRowWidths[1] * 2, 65);
            } else {
                SpriteLoader.drawText(graphics, 0, Main.strings[GameFlow.titleTextIds[GameFlow.screenId]], ReelMenu.drawX, ReelMenu.drawY - SpriteLoader.fontRowWidths[1] * 2, 65);
            }
        }
    }

    /**
     * Key 5 acts as back, key 4 as confirm, and keys 2 and 3 step back and forward. The generic
     * back check runs first and returns once used; otherwise reel screens pass through
     * ReelMenu.update and act when it reports finished or changed.
     */
    public static void handleInput() {

        if (GameFlow.paused) {
            return;
        }

        // These screens handle key 5 themselves
        final boolean handlesBackKey = GameFlow.screenId == 1 || GameFlow.screenId == 15 || GameFlow.screenId == 10;

        // Generic back key: backTargetScreens names where key 5 returns to, with -1 meaning nowhere.
        // Screens 4 to 10 go back to 3, and 11 to 14 go back to 5. Screen 3's reel is not closed.
        if (!handlesBackKey && Main.isKeyPressed(5, true) && GameFlow.backTargetScreens[GameFlow.screenId] != -1) {
            if (GameFlow.screenId != 3) {
                ReelMenu.close();
            }
            setNextScreen(GameFlow.backTargetScreens[GameFlow.screenId]);
            return;
        }

        switch (GameFlow.screenId) {
                case 0:
                        break;
                case 1:
                        // Back is ignored on the first pass from the splash, so a language must be
                        // chosen.
                        if (GameFlow.prevScreenId != 0 && Main.isKeyPressed(5, true)) {
                                setNextScreen(GameFlow.advancedMode ? 6 : 3);
                        }
                        ReelMenu.update();
                        if (ReelMenu.finished) {
                                GameFlow.selectedLanguage = ReelMenu.cursor;
                                Main.setMode((byte) 1);
                                if (GameFlow.prevScreenId == 0) {
                                        // On the first pass this goes to screen 2 when
                                        // GameCanvas.ready is set, else straight to the menu;
                                        // later passes return the way back does.
                                        setNextScreen(GameCanvas.ready ? 2 : 3);
                                } else {
                                        setNextScreen(GameFlow.advancedMode ? 6 : 3);
                                }
                        }
                        break;
                case 2:
                        ReelMenu.update();
                        if (ReelMenu.finished) {
                                // Row 0 turns sound off and any other row turns it on; the setting
                                // is made before the -1 test, so it applies even when the row does
                                // not navigate.
                                SoundManager.enabled = (ReelMenu.cursor != 0);
                                if (GameFlow.currentTexts[ReelMenu.cursor] == -1) {
                                        break;
                                }
                                // Normally the row's target, screen 3; when gmgMode is nonzero and
                                // gmgLocationCode is 0, screen 10 is shown first.
                                if (Main.gmgLocationCode != 0 || Main.gmgMode == 0) {
                                        setNextScreen(GameFlow.currentTexts[ReelMenu.cursor]);
                                } else if (Main.gmgLocationCode == 0) {
                                        setNextScreen(10);
                                }
                        }
                        break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                        if (GameFlow.screenId == 10) {
                                if (GameFlow.screenId == 10 && Main.gmgMode == 1 && Main.gmgTypeCode == 0) {
                                        if (Main.isKeyPressed(5, true)) {
                                                // Back depends on gmgLocationCode. Code 2 leaves
                                                // through screen 99 with confirmFlag cleared, so it
                                                // shuts down, and 0 returns to menu 3. Other codes
                                                // use backTargetScreens, which gives 3 for screen
                                                // 10.
                                                if (Main.gmgLocationCode == 2) {
                                                        GameFlow.confirmFlag = false;
                                                        setNextScreen(99);
                                                } else if (Main.gmgLocationCode == 0) {
                                                        setNextScreen(3);
                                                } else if (GameFlow.backTargetScreens[GameFlow.screenId] != -1) {
                                                        if (GameFlow.screenId != 3) {
                                                                ReelMenu.close();
                                                        }

                                                        setNextScreen(GameFlow.backTargetScreens[GameFlow.screenId]);
                                                }
                                        } else if (Main.isKeyPressed(0, true)) {
                                                if (GameFlow.scrollOffset > 0) {
                                                        --GameFlow.scrollOffset;
                                                }
                                        } else if (Main.isKeyPressed(1, true)) {
                                                // scrollOffset never passes promptLineCount - 4, and
                                                // with 4 or fewer lines it stays 0.
                                                if (GameFlow.scrollOffset < GameFlow.promptLineCount - 4) {
                                                        ++GameFlow.scrollOffset;
                                                }
                                        } else if (Main.isKeyPressed(4, true)) {
                                                // Confirm sets confirmFlag so screen 99 opens
                                                // Main.gmgUrls[optionRow], with optionRow 3 as set
                                                // on entry.
                                                GameFlow.confirmFlag = true;
                                                setNextScreen(99);
                                        }
                                        break;
                                } else if (GameFlow.screenId == 10 && Main.gmgMode == 1 && Main.gmgTypeCode == 1) {
                                        // At Boot only confirm acts, and it goes to the menu; back
                                        // is not taken here.
                                        if (Main.gmgLocation.equals("Boot")) {
                                                if (Main.isKeyPressed(4, true)) {
                                                        GameFlow.confirmFlag = false;
                                                        setNextScreen(3);
                                                }

                                        } else if (Main.gmgLocation.equals("Exit")) {
                                                // Back is taken and does nothing here.
                                                if (Main.isKeyPressed(5, true)) {
                                                } else if (Main.isKeyPressed(4, true)) {
                                                        GameFlow.confirmFlag = false;
                                                        setNextScreen(99);
                                                }
                                        } else { // Menu

                                                // For the Menu location, back follows the same
                                                // location-code rule as the branch above.
                                                if (Main.isKeyPressed(5, true)) {

                                                        if (Main.gmgLocationCode == 2) {
                                                                GameFlow.confirmFlag = false;
                                                                setNextScreen(99);
                                                        } else if (Main.gmgLocationCode == 0) {
                                                                setNextScreen(3);
                                                        } else if (GameFlow.backTargetScreens[GameFlow.screenId] != -1) {
                                                                if (GameFlow.screenId != 3) {
                                                                        ReelMenu.close();
                                                                }

                                                                setNextScreen(GameFlow.backTargetScreens[GameFlow.screenId]);
                                                        }
                                                }

                                        }

                                        break;
                                } else if (GameFlow.screenId == 10 && Main.gmgMode == 2) {
                                        // Keys 2 and 3 move optionRow within 0 to 2 when
                                        // gmgTypeCode is 0, and within 0 to 3 otherwise. That
                                        // range indexes both the images drawn and Main.gmgUrls.
                                        if (Main.isKeyPressed(2, true)) {
                                                if (GameFlow.optionRow > 0) {
                                                        --GameFlow.optionRow;
                                                }
                                        } else if (Main.isKeyPressed(3, true)) {
                                                if (Main.gmgTypeCode == 0) {
                                                        if (GameFlow.optionRow < 2) {
                                                                ++GameFlow.optionRow;
                                                        }
                                                } else if (GameFlow.optionRow < 3) {
                                                        ++GameFlow.optionRow;
                                                }
                                        } else if (Main.isKeyPressed(4, true)) {
                                                // Confirm leads to a URL only when gmgTypeCode is 0;
                                                // otherwise the key does nothing.
                                                if (Main.gmgTypeCode == 0) {
                                                        GameFlow.confirmFlag = true;
                                                        setNextScreen(99);
                                                }
                                        } else if (Main.isKeyPressed(5, true)) {
                                                if (Main.gmgLocationCode == 2) {
                                                        GameFlow.confirmFlag = false;
                                                        setNextScreen(99);
                                                } else if (Main.gmgLocationCode == 0) {
                                                        setNextScreen(3);
                                                } else if (GameFlow.backTargetScreens[GameFlow.screenId] != -1) {
                                                        if (GameFlow.screenId != 3) {
                                                                ReelMenu.close();
                                                        }

                                                        setNextScreen(GameFlow.backTargetScreens[GameFlow.screenId]);
                                                }

                                        }
                                        break;
                                }
                                // Screen 10 never reaches the reel code below.
                                break;
                        }

                        ReelMenu.update();
                        if (ReelMenu.finished) {
                                // A -1 row, a toggle on screen 6, stays on screen, and any other
                                // row leads to its target. Choosing from menu 3 opens the reel for
                                // the next level; other screens close theirs.
                                if (GameFlow.currentTexts[ReelMenu.cursor] != -1) {
                                        if (GameFlow.screenId == 3) {
                                                ReelMenu.open();
                                        } else {
                                                ReelMenu.close();
                                        }
                                        setNextScreen(GameFlow.currentTexts[ReelMenu.cursor]);
                                }
                        } else if (ReelMenu.changed && GameFlow.screenId == 6) {
                                if (GameCanvas.vibrationSupported) {
                                        // Without a vibration row, spriteCount - 2 is 0, the sound
                                        // row, so the read is guarded by vibrationSupported.
                                        GameCanvas.vibrateEnabled = (ReelMenu.selectedIndices[GameFlow.spriteCount - 2] != 0);
                                }
                                // Turning vibration on gives a short vibration as feedback.
                                if (GameCanvas.vibrateEnabled && ReelMenu.cursor == 1) {
                                        GameCanvas.vibrate(150);
                                }
                                if (ReelMenu.cursor == 0) {
                                        // Row 0 toggles sound; song 3 starts at once when it turns
                                        // on and stops when it turns off.
                                        SoundManager.enabled = (ReelMenu.selectedIndices[0] != 0);
                                        if (SoundManager.enabled) {
                                                SoundManager.playSong((byte) 3);
                                        } else {
                                                SoundManager.stopSong();
                                        }
                                }
                        }
                        break;
                case 7:
                        // Pages clamp at both ends, and keys 3 and 4 both turn forward.
                        if (Main.isKeyPressed(2, true)) {
                                GameFlow.pageIndex = Math.max(0, GameFlow.pageIndex - 1);
                        } else if (Main.isKeyPressed(3, true) || Main.isKeyPressed(4, true)) {
                                GameFlow.pageIndex = Math.min(GameFlow.pageCount - 1, GameFlow.pageIndex + 1);
                        }
                        break;
                case 8:
                        // The property is read on every call. If the lookup gives null, equals
                        // throws, the catch prints it, and cheatEnabled keeps its previous value;
                        // any value other than the three spellings clears it.
                        GameFlow.cheatProperty = Main.ms_Main.getAppProperty("Cheat");
                        try {
                                if (GameFlow.cheatProperty.equals("Yes") || GameFlow.cheatProperty.equals("YES") || GameFlow.cheatProperty.equals("yes")) {
                                        GameFlow.cheatEnabled = true;
                                } else {
                                        GameFlow.cheatEnabled = false;
                                }
                        } catch (Exception ex) {
                                ex.printStackTrace();
                        }
                        if (GameFlow.cheatEnabled) {
                                // Each call either advances cheatIndex when the expected key from
                                // cheatCode is reported, or resets it to 0. Reaching
                                // cheatCode.length (12) sets cheatEnabled and starts the
                                // sequence again.
                                if ((Main.isKeyPressed(0, true) && GameFlow.cheatCode[GameFlow.cheatIndex] == 0) || (Main.isKeyPressed(1, true) && GameFlow.cheatCode[GameFlow.cheatIndex] == 1)
                                                || (Main.isKeyPressed(2, false) && GameFlow.cheatCode[GameFlow.cheatIndex] == 2) || (Main.isKeyPressed(3, false) && GameFlow.cheatCode[GameFlow.cheatIndex] == 3)) {
                                        ++GameFlow.cheatIndex;
                                } else {
                                        GameFlow.cheatIndex = 0;
                                }
                                if (GameFlow.cheatIndex == GameFlow.cheatCode.length) {
                                        GameFlow.cheatEnabled = true;
                                        GameFlow.cheatIndex = 0;
                                }
                        }
                        // Same clamped paging as screen 7, over the eleven pages.
                        if (Main.isKeyPressed(2, true)) {
                                GameFlow.menuPageIndex = Math.max(0, GameFlow.menuPageIndex - 1);
                        } else if (Main.isKeyPressed(3, true) || Main.isKeyPressed(4, true)) {
                                GameFlow.menuPageIndex = Math.min(GameFlow.menuPageCount - 1, GameFlow.menuPageIndex + 1);
                        }
                        break;
                case 15:
                        // Moves back one entry, wrapping to the last entry of the previous group
                        // and from group 0 to the last reachable position. With slotSizeB 5,
                        // slotCounts 1 and slotChecks 2, going back from (0,0) gives index -1,
                        // then 4 in group -1, then (1,2).
                        if (Main.isKeyPressed(2, true)) {
                                --GameFlow.selectedIndex;
                                if (GameFlow.selectedIndex < 0) {
                                        GameFlow.selectedIndex = GameFlow.selectedMax - 1;
                                        --GameFlow.subIndex;
                                        if (GameFlow.subIndex < 0) {
                                                GameFlow.selectedIndex = Math.max(0, GameFlow.slotChecks[GameFlow.selectedSlot]);
                                                GameFlow.subIndex = GameFlow.slotCounts[GameFlow.selectedSlot];
                                        }
                                }
                        } else if (Main.isKeyPressed(3, true)) {
                                // Groups before the last one allow entries up to selectedMax - 1,
                                // and the last allows up to slotChecks. With the same numbers,
                                // going forward from (1,2) gives index 3, which passes 2, so group
                                // 2, which passes slotCounts, wraps to (0,0).
                                ++GameFlow.selectedIndex;
                                if ((GameFlow.subIndex < GameFlow.slotCounts[GameFlow.selectedSlot] && GameFlow.selectedIndex > GameFlow.selectedMax - 1)
                                                || (GameFlow.subIndex == GameFlow.slotCounts[GameFlow.selectedSlot] && GameFlow.selectedIndex > GameFlow.slotChecks[GameFlow.selectedSlot])) {
                                        GameFlow.selectedIndex = 0;
                                        ++GameFlow.subIndex;
                                        if (GameFlow.subIndex > GameFlow.slotCounts[GameFlow.selectedSlot]) {
                                                GameFlow.subIndex = 0;
                                        }
                                }
                        } else if (Main.isKeyPressed(5, true)) {
                                // Back returns to the list screen of the chosen slot, the reverse
                                // of the slot mapping in enterScreen.
                                if (GameFlow.selectedSlot == 0) {
                                        setNextScreen(4);
                                } else if (GameFlow.selectedSlot == 1) {
                                        setNextScreen(11);
                                } else if (GameFlow.selectedSlot == 2) {
                                        setNextScreen(12);
                                } else if (GameFlow.selectedSlot == 3) {
                                        setNextScreen(13);
                                } else if (GameFlow.selectedSlot == 4) {
                                        setNextScreen(14);
                                }
                        } else if (Main.isKeyPressed(4, true)) {
                                // itemMode is 2 here, so screen 16 keeps the group and entry
                                // chosen on this screen.
                                setNextScreen(16);
                        }
                        break;
                case 17:
                        // With gmgMode set and gmgLocationCode 2, confirm sets
                        // screenTextIds[10][1] to 99 and shows screen 10. Otherwise confirm goes
                        // to screen 99, which shuts down because screen 10 was not the previous
                        // screen.
                        if (Main.gmgLocationCode == 2 && Main.gmgMode != 0) {
                                if (Main.gmgLocationCode == 2) {
                                        if (Main.isKeyPressed(4, true)) {
                                                GameFlow.screenTextIds[10][1] = 99;
                                                setNextScreen(10);
                                        }

                                }
                                break;
                        }
                        if (Main.isKeyPressed(4, true)) {
                                setNextScreen(99);
                        }
                // Case 17 runs on into this empty case, which only ends the switch.
                case 99:
                        break;
        }
    } // Handle user input
}
