/*
 * Loads the game's PNG graphics, either from separate resources or from one packed gfx.png with
 * palette variants from pal.png, and draws sprite regions, bitmap-font text, filled shapes and
 * particles. initSprites must run first: it builds the glyph table and reads image sizes and pack
 * offset tables. A load cycle is requestLoad, which sets bits in requestedGfxMask, then
 * loadRequestedGfx, which frees graphics no longer wanted, loads the rest largest first through
 * loadUnpaletted or loadPalettes, and makes the requested set current. buildPalette patches a
 * PNG's palette bytes in scratchBuffer and writes into currentPalettes, which loadPalettes owns.
 * Drawing uses currentGraphics and directGraphics from setGraphics; particles live in parallel
 * arrays reached through particleOrder.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteLoader {
    /**
     * Graphics currently held, one bit per graphic id: id >> 5 picks the word and id & 31 the bit,
     * so the four words cover ids 0 to 127. loadRequestedGfx overwrites it with requestedGfxMask
     * when it finishes.
     */
    public static int[] loadedGfxMask = new int[4];
    /**
     * Ids asked for by requestLoad, in the same bit layout; loadRequestedGfx reads it and then
     * clears it.
     */
    public static int[] requestedGfxMask = new int[4];
    /**
     * Number of distinct ids set in requestedGfxMask; loadRequestedGfx sizes its ordering arrays
     * with it, so it must equal the number of set bits.
     */
    public static int requestedGfxCount;
    /**
     * Raw bytes of the graphic last read by buildPalette, patched in place with each new palette;
     * it is grown only when a larger graphic needs it and is dropped at the start and end of
     * loadRequestedGfx.
     */
    public static byte[] scratchBuffer = null;
    /**
     * Six-byte ring used by findChunk; after a match it still holds the two bytes before the chunk
     * type, which buildPalette reads as the chunk length.
     */
    public static byte[] searchWindow = new byte[6];
    /**
     * Index in scratchBuffer where the palette chunk data of lastBuiltGfx starts; each pal.png
     * entry is copied there.
     */
    public static int pltChunkPos;
    /**
     * Low 16 bits of that palette chunk's length, checked against each pal.png entry size minus 4.
     */
    public static int paletteDataSize;
    /**
     * Graphic whose bytes sit in scratchBuffer; 65535 matches no id, so the next buildPalette
     * reads from the resource.
     */
    public static int lastBuiltGfx;
    /**
     * Output array that loadPalettes allocates and buildPalette fills by slot; it becomes
     * loadedGfx[gfx] when loadPalettes ends.
     */
    public static Object[] currentPalettes;
    /**
     * Chunk type buildPalette searches for to find the palette data.
     */
    public static final byte[] pltChunkType = new byte[]{80, 76, 84, 69};
    /**
     * Chunk type searched for in the first 100 bytes of each image; the eight bytes after it are
     * read as big-endian width and height.
     */
    public static final byte[] ihdrChunkType = new byte[]{73, 72, 68, 82};
    /**
     * Added after every glyph width in textWidth, drawText and wrapText; at -1 each glyph starts
     * one pixel inside the previous glyph's right edge.
     */
    public static int charSpacing = -1;
    /**
     * Per graphic, element 0 holds the width of the last image made for it; drawSprite needs it to
     * place mirrored regions.
     */
    public static short[][] gfxWidths;
    /**
     * Per graphic: [0] lists the palette ids of the images now in loadedGfx[gfx], [1] those wanted
     * by the next load, -1 meaning the unpaletted image and null no list. Position k in [0] is
     * slot k of loadedGfx[gfx]; loadRequestedGfx moves [1] into [0] when done.
     */
    public static byte[][][] gfxPaletteIndexes;
    /**
     * Characters counted so far by drawWrappedText across the lines it has reached.
     */
    public static short shownChars;
    /**
     * Resource path per graphic id; in unpacked mode its length sets gfxCount, and each path is
     * both probed for its header and passed to Image.createImage.
     */
    public static final String[] gfxPaths = new String[]{
            //0
            "/LogoPlayerX.png",
            //1
            "/LogoTyphon.png",
            //2
            "/LogoFreezeTag.png",
            //3
            "/Xango_splash.png",
            //4
            "/BigFnt.png",
            //5
            "/SmallFnt.png",
            //6
            "/GUI_Elems.png",
            //7
            "/Xango_title.png",
            //8
            "/Xango_worldmap.png",
            //9
            "/Xango_menubg.png",
            //10
            "/Xango_bgflame.png",
            //11
            "/Xango_menubox.png",
            //12
            "/Xango_menubutton.png",
            //13
            "/Xango_world1.png",
            //14
            "/Xango_world2.png",
            //15
            "/Xango_world3.png",
            //16
            "/Xango_world4.png",
            //17
            "/Xango_world5.png",
            //18
            "/Xango_world6.png",
            //19
            "/Xango_boxes.png",
            //20
            "/Xango_crane.png",
            //21
            "/Xango_chara.png",
            //22
            "/Xango_wmelem.png",
            //23
            "/Xangos_upgrades.png",
            //24
            "/Xango_comic_backg.png",
            //25
            "/Xango_comic_boxes.png",
            //26
            "/Xango_comic_chars.png",
            //27
            "/Xango_comic_elems.png",
            //28
            "/Xango_tinx.png",
            //29
            "/Xango_coin1.png",
            //30
            "/Xango_coin2.png",
            //31
            "/Xango_finalscreen.png",
            //32
            "/Xango_char_skates.png",
            //33
            "/Xango_char_skies1.png",
            //34
            "/Xango_char_skies2.png",
            //35
            "/Xango_menuicons.png",
            //36
            "/Xango_container.png",
            //37
            "/Xango_flechasmenu.png",
            //38
            "/Xango_discolights.png",
            "/Xango_suelomadera.png",
            "/Xango_suelopiedra.png",
            "/Xango_suelohielo.png",
            "/Xango_sueloasfalto.png",
            "/GMG/img1.png",
            "/GMG/img2.png",
            "/GMG/img3.png",
            "/GMG/imgt.png",
            "/Xango_map_00.PNG",
            "/Xango_map_01.PNG",
            "/Xango_map_02.PNG",
            "/Xango_map_03.PNG",
            "/Xango_menu_00.PNG",
            "/Xango_menu_01.PNG",
            "/Xango_menu_02.PNG",
            "/Xango_menu_03.PNG"
    };
    /**
     * When true, images come from gfx.png at packedGfxOffsets instead of from gfxPaths.
     */
    public static boolean packedResources = false;
    /**
     * Bit 0 set means the graphic is held as a Sprite, so drawSprite can apply a transform to it,
     * otherwise as an Image; for example ids 20 and 21 are Sprites.
     */
    public static final byte[] transformableFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1,
            0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Byte counts copied into packedGfxSizes in unpacked mode; buildPalette reads that many bytes
     * of the file into scratchBuffer.
     */
    public static final int[] gfxByteSizes = {163, 158, 162, 161, 236, 200, 100, 339, 79, 450, 178, 202, 132, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 377, 77, 87, 0, 0, 0, 0, 0, 335, 335, 335, 383, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Sprite id to drawing data. {gfx} draws the whole image with its top-left at the point; {gfx,
     * srcX, srcY, w, h} draws that region with its top-left at the point; seven values add
     * {anchorX, anchorY}, the pixel of the region placed at the point. Null entries have no
     * definition.
     */
    public static final short[][] spriteDefs = {{0}, {1}, {2}, {3}, {4}, {5}, {31}, {7, 0, 0, 139, 57}, {8}, {9},
            {6, 27, 0, 12, 13, 0, 14}, {6, 39, 0, 13, 13, 12, 14}, {6, 52, 0, 14, 9, 13, 10}, {6, 66, 0, 14, 12, 0, 13},
            {6, 97, 0, 7, 11, 5, 7}, {6, 103, 0, 7, 11, 0, 7}, {10, 0, 0, 39, 33}, {10, 39, 0, 39, 33},
            {10, 0, 33, 39, 33}, {10, 39, 33, 39, 33}, {10, 0, 66, 39, 33}, {11, 0, 0, 132, 43, 66, 43},
            {11, 0, 43, 132, 30, 66, 0}, {11, 0, 74, 132, 12, 66, 0}, {12, 0, 0, 97, 19, 48, 10},
            {12, 0, 19, 97, 19, 48, 10}, null, {13}, {14}, {15}, {16}, {17}, {18}, {19, 0, 0, 16, 16},
            {19, 16, 0, 16, 16}, {19, 32, 0, 16, 16}, {19, 48, 0, 16, 16}, {19, 64, 0, 16, 16}, {19, 80, 0, 16, 16},
            {19, 96, 0, 16, 16}, {20, 0, 0, 23, 120, 12, 120}, {21, 0, 0, 29, 49, 14, 42}, {21, 29, 0, 26, 51, 13, 43},
            {21, 88, 0, 33, 46, 19, 44}, {21, 121, 0, 29, 50, 15, 46}, {21, 55, 0, 33, 50, 19, 46},
            {21, 0, 49, 29, 54, 11, 47}, {21, 29, 51, 35, 52, 14, 47}, {21, 64, 50, 37, 50, 19, 45},
            {21, 101, 50, 36, 47, 19, 43}, {21, 0, 103, 36, 43, 21, 39}, {21, 36, 103, 37, 44, 21, 40},
            {21, 73, 100, 45, 43, 22, 39}, {21, 118, 97, 49, 44, 21, 40}, {21, 129, 141, 35, 57, 20, 50},
            {21, 137, 51, 38, 46, 19, 41}, {21, 0, 147, 33, 51, 17, 47}, {21, 32, 147, 33, 53, 18, 48},
            {21, 65, 147, 32, 55, 18, 48}, {21, 97, 143, 32, 58, 19, 49}, {22, 0, 0, 14, 22, 7, 17},
            {22, 14, 0, 14, 20, 7, 17}, {22, 28, 0, 14, 22, 7, 17}, {22, 42, 0, 9, 10, 4, 5}, {22, 42, 10, 7, 7, 3, 2},
            null, {19, 120, 36, 11, 10, -2, -2}, {19, 82, 36, 10, 10, -3, -3}, {19, 103, 36, 17, 10, 0, 0},
            {19, 60, 36, 12, 10, -2, -2}, {19, 72, 36, 10, 10, -3, -3}, {19, 92, 36, 11, 10, -2, -2}, null,
            {19, 140, 16, 16, 16, 0, 0}, {19, 154, 22, 22, 22, 0, 0}, {19, 151, 32, 9, 12, -8, -8},
            {19, 151, 44, 9, 12, -8, -8}, {23, 0, 0, 52, 52}, {23, 52, 0, 52, 52}, {23, 104, 0, 52, 52},
            {23, 0, 52, 52, 52}, {23, 52, 52, 52, 52}, {23, 104, 52, 52, 52}, {23, 0, 104, 52, 52},
            {23, 52, 104, 52, 52}, {23, 104, 104, 52, 52}, {23, 0, 156, 52, 52}, {23, 52, 156, 52, 52},
            {23, 104, 156, 52, 52}, null, null, null, null, {24, 0, 0, 176, 100}, {25, 0, 0, 79, 72, -42, -33},
            {26, 0, 0, 61, 104, 0, 104}, {26, 61, 80, 22, 35, -39, 86}, {26, 61, 0, 52, 80, 0, 80},
            {26, 37, 104, 24, 32, -6, 53}, {26, 113, 0, 52, 80, 0, 80}, {26, 83, 80, 81, 86, 39, 20},
            {27, 0, 0, 39, 33, 18, 21}, {27, 36, 0, 13, 22, 7, 15}, {27, 49, 0, 10, 22, 3, 15},
            {28, 0, 0, 36, 43, 18, 29}, {29, 0, 0, 20, 24, 10, 12}, {29, 20, 0, 19, 21, 10, 11},
            {29, 39, 0, 16, 18, 8, 9}, {29, 55, 0, 14, 15, 7, 8}, {29, 69, 0, 10, 12, 5, 6}, {29, 79, 0, 9, 10, 5, 5},
            {30, 0, 0, 14, 14, 7, 7}, {30, 14, 0, 15, 14, 8, 7}, {30, 29, 0, 13, 14, 7, 7}, {30, 42, 0, 11, 14, 6, 7},
            {30, 53, 0, 7, 14, 4, 7}, {30, 60, 0, 4, 14, 2, 7}, {30, 0, 14, 14, 14, 7, 7}, {30, 14, 14, 15, 14, 8, 7},
            {30, 29, 14, 13, 14, 7, 7}, {30, 42, 14, 11, 14, 6, 7}, {30, 53, 14, 7, 14, 4, 7},
            {30, 60, 14, 4, 14, 2, 7}, {22, 42, 17, 7, 7, 3, 3}, {20, 23, 0, 23, 120, 12, 120},
            {32, 0, 0, 28, 49, 14, 41}, {32, 28, 0, 25, 52, 12, 44}, {32, 53, 0, 34, 51, 20, 46},
            {32, 0, 52, 33, 50, 19, 45}, {32, 87, 0, 33, 47, 20, 43}, {32, 33, 52, 36, 53, 13, 45},
            {32, 69, 51, 37, 52, 14, 45}, {32, 106, 47, 36, 50, 18, 43}, {32, 0, 102, 34, 48, 18, 41},
            {32, 34, 105, 34, 49, 18, 44}, {32, 68, 103, 28, 49, 18, 44}, {32, 96, 103, 33, 49, 18, 44},
            {32, 0, 150, 32, 49, 18, 44}, {32, 32, 154, 34, 54, 19, 44}, {32, 66, 152, 35, 43, 18, 38},
            {33, 0, 0, 28, 56, 14, 42}, {33, 28, 0, 25, 56, 13, 42}, {33, 53, 0, 60, 55, 33, 46},
            {33, 113, 0, 55, 53, 32, 43}, {33, 0, 56, 36, 59, 20, 45}, {33, 36, 56, 49, 57, 22, 47},
            {33, 85, 55, 31, 66, 16, 44}, {33, 116, 53, 35, 66, 18, 45}, {33, 0, 115, 35, 57, 18, 36},
            {34, 0, 0, 32, 58, 17, 36}, {34, 32, 0, 42, 61, 18, 39}, {34, 74, 0, 55, 64, 18, 41}, null,
            {33, 35, 113, 48, 75, 21, 47}, {33, 83, 121, 65, 47, 33, 39}, {35, 0, 0, 59, 62, 30, 31},
            {35, 59, 0, 60, 60, 30, 30}, {35, 119, 0, 57, 50, 29, 25}, {35, 0, 63, 59, 54, 30, 27},
            {35, 59, 60, 59, 53, 30, 27}, {35, 118, 50, 58, 60, 29, 30}, {35, 0, 116, 65, 60, 33, 30},
            {7, 0, 58, 63, 56, 0, -1}, {7, 63, 57, 26, 30, -47, -8}, {7, 89, 57, 27, 50, -67, -6},
            {7, 116, 58, 40, 49, -84, -8}, {7, 139, 0, 31, 47, -108, -6}, {7, 0, 113, 63, 56, 0, 0},
            {7, 63, 87, 26, 30, -47, -8}, {7, 63, 117, 27, 50, -67, -6}, {7, 89, 107, 40, 50, -84, -7},
            {7, 129, 107, 31, 47, -108, -6}, {36}, {37, 0, 0, 23, 14}, {37, 0, 14, 23, 13}, {38},
            {19, 120, 46, 11, 10, -2, -2}, {19, 82, 46, 10, 10, -3, -3}, {19, 103, 46, 17, 10, 0, 0},
            {19, 60, 46, 12, 10, -2, -2}, {19, 72, 46, 10, 10, -3, -3}, {19, 92, 46, 11, 10, -2, -2},
            {19, 0, 16, 20, 20}, {19, 20, 16, 20, 20}, {19, 40, 16, 20, 20}, {19, 60, 16, 20, 20}, {19, 80, 16, 20, 20},
            {19, 100, 16, 20, 20}, {19, 120, 16, 20, 20}, {19, 40, 36, 20, 20}, null, {38, 0, 0, 23, 19, 10, 61},
            {38, 23, 0, 17, 19, 9, 61}, {38, 40, 0, 24, 17, 12, 61}, {38, 64, 0, 17, 19, 9, 61},
            {38, 0, 19, 24, 20, 13, 61}, {38, 24, 19, 18, 20, 10, 61}, {38, 42, 19, 25, 19, 13, 61},
            {38, 67, 19, 19, 20, 10, 61}, {39, 0, 0, 44, 117}, {40, 0, 0, 44, 117}, {41, 0, 0, 44, 117},
            {42, 0, 0, 44, 117}, {43}, {44}, {45}, {46}, {6, 17, 0, 10, 10, 12, 14}, null, null, null, null, null, null,
            null, null};
    /**
     * Sprite id per font; both entries are one-value definitions, so the whole sheet is drawn and
     * the clip that drawText sets picks out one glyph.
     */
    public static final byte[] fontGfxIds = new byte[]{4, 5};
    /**
     * Per font and sheet row: [0] is the row height, summed to give each row's y, and [1] is
     * compared with row 0's [1] to give each glyph's y offset.
     */
    public static final byte[][][] fontRowMetrics;
    /**
     * Per font, the {dx, dy} shift applied before drawing an accent mark, indexed by the
     * charFontRow that charToGlyph sets for the accented letter.
     */
    public static final short[][][] fontStepOffsets;
    /**
     * Per font and row, glyph x edges: a row with n edges holds n - 1 glyphs, glyph k spanning
     * edges[k] to edges[k + 1]. Glyph ids run through the rows in order, so font 0 row 0 holds
     * glyphs 0 to 12 and row 1 starts at 13; both fonts hold 99 glyphs, ids 0 to 98.
     */
    public static final short[][][] fontColumnEdges;
    public static final byte fontCount;
    /**
     * Built by initSprites: per font and glyph id, {sheet x, width, sheet y, row height, y
     * offset}.
     */
    public static short[][][] glyphTable;
    /**
     * Row 0's [0] metric per font; drawText subtracts all or half of it for its vertical alignment
     * flags.
     */
    public static byte[] fontRowWidths;
    /**
     * Row 0's [1] metric per font; each glyph's y offset is this minus its own row's [1].
     */
    public static byte[] fontRowHeights;
    public static byte[] fontMaxWidths;
    public static byte[] fontMaxHeights;
    /**
     * Per graphic id, the loaded Image or Sprite objects indexed by palette slot; null when the
     * graphic is not loaded.
     */
    public static Object[][] loadedGfx;
    /**
     * Packed mode: offset of each graphic from the start of gfx.png, with one extra final entry so
     * each size is the difference of neighbours.
     */
    public static int[] packedGfxOffsets;
    /**
     * Width times height per graphic, read from its header, 0 when absent; used only to order
     * loads largest first.
     */
    public static int[] gfxPixelCounts;
    /**
     * Byte length of each graphic: neighbour offset differences in packed mode, gfxByteSizes in
     * unpacked mode, 0 for a missing file.
     */
    public static int[] packedGfxSizes;
    /**
     * First byte of gfx.png in packed mode, otherwise the length of gfxPaths.
     */
    public static byte gfxCount;
    /**
     * palCount, packedPalOffsets and packedPalSizes describe pal.png in the same layout as the gfx
     * pack fields.
     */
    public static byte palCount;
    public static int[] packedPalOffsets;
    public static int[] packedPalSizes;
    /**
     * loadTotal and loadProgress are refreshed by loadRequestedGfx before each progress repaint.
     */
    public static int loadTotal;
    public static int loadProgress;
    /**
     * When set, loadRequestedGfx repaints after each graphic and clears this flag and loadReady
     * once it is done.
     */
    public static boolean showLoadProgress;
    public static boolean loadReady;
    /**
     * DirectGraphics view of currentGraphics used for ARGB fills; setGraphics sets both together.
     */
    public static DirectGraphics directGraphics;
    /**
     * Target of drawSprite; drawText swaps it for its own Graphics while drawing.
     */
    public static Graphics currentGraphics;
    /**
     * Next write slot in searchWindow; after a match it points at the oldest of the six bytes.
     */
    public static int ringPos;
    /**
     * Set by charToGlyph only for accented letters; picks the fontStepOffsets entry for the
     * accent.
     */
    public static int charFontRow;
    /**
     * textIds array last wrapped, compared by reference: a new array triggers rewrapping, changed
     * contents of the same array do not.
     */
    public static short[] lastTextDefs;
    /**
     * Up to 16 lines produced by wrapText; the first null entry ends the list.
     */
    public static String[] wrappedLines;
    public static int wrappedLineCount;
    /**
     * Band height computed by the last drawGradientPanel call.
     */
    public static int panelBandHeight;
    /**
     * Two colours picked by frame parity in drawJaggedBolts.
     */
    public static final int[] discoColors;
    public static byte particleSpawnLimit;
    public static byte particleSpeedScale;
    /**
     * Permutation of particle slots: the first particleCount entries are live. Removing a particle
     * swaps its slot to just past the live part, so slots are reused without moving particle data.
     */
    public static final char[] particleOrder;
    public static int particleCount;
    /**
     * particleAge counts frames drawn and particleLife is the lifespan; a particle is drawn life +
     * 2 times before removal.
     */
    public static int[] particleAge;
    public static int[] particleLife;
    public static int[] particleX;
    public static int[] particleY;
    public static byte[] particleVelX;
    public static byte[] particleVelY;
    public static byte[] particleAccelX;
    public static byte[] particleAccelY;
    public static byte[] particleWidth;
    public static byte[] particleHeight;
    /**
     * RGB used when particles are drawn as rectangles.
     */
    public static int[] particleColor;
    /**
     * Frame index into frameStartOffsets in image mode; it advances twice over the particle's
     * life.
     */
    public static int[] particleFrame;
    /**
     * Vertical offset into the frame image, colorSet * 10, so each colour set is a 10-pixel row.
     */
    public static int[] particleFrameOffset;
    /**
     * x start of each frame in GameCanvas.frameImage; frame k is frameStartOffsets[k + 1] -
     * frameStartOffsets[k] wide, so nine frames have a width.
     */
    public static final byte[] frameStartOffsets;

    static {
        fontRowMetrics = new byte[][][]{{{15, 13}, {14, 13}, {14, 13}, {12, 11}, {17, 17}, {17, 13}, {17, 17}, {16, 14}}, {{12, 12}, {13, 12}, {17, 13}, {15, 11}, {17, 14}, {15, 12}, {14, 14}, {15, 13}}};
        fontStepOffsets = new short[][][]{{{2, 0}, {1, 0}, {-3, 0}, {2, 0}, {1, 0}, {0, 3}, {0, 3}, {-3, 3}, {0, 3}, {0, 3}, {2, 0}, {0, 3}, {1, 0}, {0, 3}, {0, 0}, {-1, 3}, {2, 0}, {0, 3}, {1, 0}, {0, 3}, {1, 0}, {-1, 3}}, {{3, -2}, {2, -2}, {-1, -2}, {2, -2}, {1, -2}, {1, 0}, {1, 0}, {-1, 0}, {1, 0}, {1, 0}, {2, -2}, {1, 0}, {1, -2}, {0, 0}, {1, -2}, {0, 0}, {1, -2}, {0, 0}, {1, -2}, {0, 0}, {1, -2}, {0, 0}}};
        fontColumnEdges = new short[][][]{{{0, 12, 21, 31, 41, 49, 57, 67, 77, 81, 87, 98, 106, 118}, {0, 11, 22, 31, 43, 52, 61, 71, 81, 92, 107, 118}, {0, 11, 21, 31, 39, 47, 55, 62, 69, 78, 85, 89, 95, 104, 111}, {0, 11, 20, 30, 38, 48, 56, 64, 72, 80, 89, 102, 111}, {0, 9, 18, 29, 35, 44, 53, 63, 72, 81, 90, 99, 109, 119}, {0, 9, 19, 28, 37, 41, 47, 53, 59, 63, 67, 74, 78, 82, 89, 97, 101, 108, 117}, {0, 4, 13, 23, 33, 43, 53, 63, 67, 77, 87, 96, 106, 116}, {0, 9, 19, 33, 44, 48}}, {{0, 7, 14, 21, 28, 34, 40, 47, 53, 57, 63, 70, 75, 83}, {0, 7, 14, 20, 27, 34, 41, 47, 54, 61, 70, 77, 84}, {0, 7, 13, 19, 25, 31, 37, 43, 49, 55, 59, 64, 70, 74, 82}, {0, 6, 12, 18, 24, 29, 35, 41, 47, 53, 61, 67, 73, 79}, {0, 7, 12, 19, 25, 32, 38, 45, 51, 57, 64, 71, 77, 84}, {0, 7, 14, 18, 24, 29, 34, 38, 42, 50, 54, 58, 65, 73, 77}, {0, 7, 15, 19, 27, 36, 45, 56, 63, 72, 76, 85}, {0, 9, 19, 29, 36, 43, 50, 60, 68, 72}}};
        fontCount = (byte) fontRowMetrics.length;
        fontRowWidths = new byte[fontCount];
        fontRowHeights = new byte[fontCount];
        fontMaxWidths = new byte[fontCount];
        fontMaxHeights = new byte[fontCount];

        int index;
        // Derives per-font row-0 metrics and maxima over all rows: font 0 gets 15, 13, 17, 17 and
        // font 1 gets 12, 12, 17, 14 for fontRowWidths, fontRowHeights, fontMaxWidths and
        // fontMaxHeights.
        for(index = 0; index < fontCount; ++index) {
            fontRowWidths[index] = fontRowMetrics[index][0][0];
            fontRowHeights[index] = fontRowMetrics[index][0][1];
            fontMaxWidths[index] = 0;
            fontMaxHeights[index] = 0;

            for(int row = 0; row < fontRowMetrics[index].length; ++row) {
                if(fontRowMetrics[index][row][0] > fontMaxWidths[index]) {
                    fontMaxWidths[index] = fontRowMetrics[index][row][0];
                }

                if(fontRowMetrics[index][row][1] > fontMaxHeights[index]) {
                    fontMaxHeights[index] = fontRowMetrics[index][row][1];
                }
            }
        }

        loadReady = true;
        directGraphics = null;
        currentGraphics = null;
        wrappedLines = new String[16];
        discoColors = new int[]{16777215, 43775};
        particleSpawnLimit = 50;
        particleSpeedScale = 2;
        particleOrder = new char[255];
        // Starts as the identity, so slots are first handed out in order 0, 1, 2 and so on.
        for(index = 0; index < particleOrder.length; ++index) {
            particleOrder[index] = (char) index;
        }

        particleCount = 0;
        particleAge = new int[255];
        particleLife = new int[255];
        particleX = new int[255];
        particleY = new int[255];
        particleVelX = new byte[255];
        particleVelY = new byte[255];
        particleAccelX = new byte[255];
        particleAccelY = new byte[255];
        particleWidth = new byte[255];
        particleHeight = new byte[255];
        particleColor = new int[255];
        particleFrame = new int[255];
        particleFrameOffset = new int[255];
        frameStartOffsets = new byte[]{0, 11, 18, 23, 34, 41, 46, 57, 64, 68};
    }

    /**
     * Builds glyphTable, then reads each graphic's size and pixel count from the pack table or
     * from each file's header, allocates the per-graphic tables, and reads the palette pack table;
     * logged errors do not stop the later steps.
     */
    public static void initSprites() {
        byte[] header = new byte[100];
        try {
            // 255 entries per font with 5 values each, indexed by the low byte of charToGlyph.
            glyphTable = new short[fontRowMetrics.length][255][5];

            for(int font = 0; font < fontCount; ++font) {
                try {
                    // Every code 0 to 254 goes through charToGlyph, so many codes share glyph 98
                    // and rewrite the same entry. Accented codes reach only their base glyph
                    // through & 255; accent glyphs 83 to 87 get entries through their own codes
                    // such as 96 and 180.
                    for(int ch = 0; ch < 255; ++ch) {
                        int glyph = charToGlyph(ch) & 255;
                        int rowY = 0;
                        int rowStart = 0;

                        // Find the font row that holds this glyph
                        int row;
                        // Skips whole rows while the glyph lies beyond them, summing glyph counts
                        // and row heights. Font 0, glyph 27: row 0 holds 13 and row 1 holds 11, so
                        // it is index 3 of row 2, with rowY 15 + 14 = 29.
                        for(row = 0; row < fontColumnEdges[font].length - 1 && glyph >= rowStart + fontColumnEdges[font][row].length - 1; ++row) {
                            rowStart += fontColumnEdges[font][row].length - 1;
                            rowY += fontRowMetrics[font][row][0];
                        }

                        // For that glyph this gives x 31, width 39 - 31 = 8, y 29, row height 14
                        // and y offset 13 - 13 = 0.
                        glyphTable[font][glyph][0] = fontColumnEdges[font][row][(glyph & 255) - rowStart];
                        glyphTable[font][glyph][1] = (short) (fontColumnEdges[font][row][(glyph & 255) - rowStart + 1] - fontColumnEdges[font][row][(glyph & 255) - rowStart]);
                        glyphTable[font][glyph][2] = (short) rowY;
                        glyphTable[font][glyph][3] = fontRowMetrics[font][row][0];
                        glyphTable[font][glyph][4] = (short) (fontRowHeights[font] - fontRowMetrics[font][row][1]);
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception fontError) {
            Main.log("InitSprite() - ERROR Preprocesando fuentes. Excpt:" + fontError.getMessage() + "(" + fontError.toString() + ")");
        }

        int index = 0;
        if(packedResources) {
            Main.log("InitSprite() - Leyendo info. de gráficos empaquetados");

            try {
                index = 0;
                // gfx.png starts with a one-byte count, then count + 1 big-endian 32-bit offsets,
                // then the graphics back to back.
                InputStream stream = GameCanvas.instance.getClass().getResourceAsStream("/gfx.png");
                gfxCount = (byte) stream.read();
                packedGfxOffsets = new int[gfxCount + 1];
                packedGfxSizes = new int[gfxCount];

                for (index = 0; index < gfxCount + 1; ++index) {
                    // read() gives 0 to 255 per byte, so the shifts assemble a big-endian int.
                    packedGfxOffsets[index] = (stream.read() << 24) + (stream.read() << 16) + (stream.read() << 8) + stream.read();
                    if (index > 0) {
                        packedGfxSizes[index - 1] = packedGfxOffsets[index] - packedGfxOffsets[index - 1];
                        Main.log("InitSprite() - Gfx." + (index - 1) + " - Inicio:" + packedGfxOffsets[index - 1] + ", Tamaño: " + packedGfxSizes[index - 1]);
                    }
                }

                gfxPixelCounts = new int[gfxCount];

                // The stream is now past the offset table; each graphic's header is read and the
                // rest skipped, so entries must follow in index order.
                for (index = 0; index < gfxCount; ++index) {
                    int ihdrPos;
                    // Entries of 0 or 1 bytes count as empty, with pixel count 0.
                    if (packedGfxSizes[index] > 1) {
                        stream.read(header, 0, header.length);
                        // Only the first 100 bytes are searched, so the header chunk must start
                        // within them.
                        ihdrPos = findChunk(header, ihdrChunkType, 0, 100);
                        int width = (header[ihdrPos] & 255) << 24;
                        width += (header[ihdrPos + 1] & 255) << 16;
                        width += (header[ihdrPos + 2] & 255) << 8;
                        width += header[ihdrPos + 3] & 255;
                        int height = (header[ihdrPos + 4] & 255) << 24;
                        height += (header[ihdrPos + 5] & 255) << 16;
                        height += (header[ihdrPos + 6] & 255) << 8;
                        height += header[ihdrPos + 7] & 255;
                        Main.log("InitSprite() - Dimensiones Gfx. " + index + ": (" + width + "," + height + ")");
                        gfxPixelCounts[index] = width * height;
                        stream.skip(packedGfxSizes[index] - header.length);
                    } else {
                        Main.log("InitSprite() - Dimensiones Gfx. " + index + ": (nulo)");
                        gfxPixelCounts[index] = 0;
                        ihdrPos = 0;
                        stream.skip(packedGfxSizes[index]);
                    }

                    // A header chunk not found ends initSprites here, before the width, image and
                    // palette tables below are allocated.
                    if (ihdrPos == -1) {
                        Main.log("InitSprite() - ERROR leyendo cabecera del gráfico " + index);
                        return;
                    }
                }

                stream.close();
            } catch (Exception packedError) {
                Main.log("InitSprite() - ERROR leyendo info. de gráficos empaquetados (Gfx." + index + "). Excpt:" + packedError.getMessage() + "(" + packedError.toString() + ")");
            }
        } else {
            try {
                gfxCount = (byte) gfxPaths.length;
                gfxPixelCounts = new int[gfxCount];
                packedGfxSizes = new int[gfxCount];

                // Unpacked mode opens each path only to read its header; a missing resource leaves
                // width, height, pixel count and size at 0.
                for (index = 0; index < gfxCount; ++index) {
                    int height = 0;
                    int width = 0;
                    if (gfxPaths[index] != null) {
                        InputStream stream;
                        if ((stream = GameCanvas.instance.getClass().getResourceAsStream(gfxPaths[index])) != null) {
                            packedGfxSizes[index] = gfxByteSizes[index];
                            stream.read(header, 0, header.length);
                            int ihdrPos = findChunk(header, ihdrChunkType, 0, 100);
                            width = (header[ihdrPos] & 255) << 24;
                            width += (header[ihdrPos + 1] & 255) << 16;
                            width += (header[ihdrPos + 2] & 255) << 8;
                            width += header[ihdrPos + 3] & 255;
                            height = (header[ihdrPos + 4] & 255) << 24;
                            height += (header[ihdrPos + 5] & 255) << 16;
                            height += (header[ihdrPos + 6] & 255) << 8;
                            height += header[ihdrPos + 7] & 255;
                            stream.close();
                        }

                        Main.log("InitSprite() - Dimensiones Gfx. " + index + ": (" + width + "," + height + ")");
                        gfxPixelCounts[index] = width * height;
                    }
                }
            } catch (Exception fileError) {
                Main.log("InitSprite() - ERROR leyendo info. de gráficos no empaquetados (Gfx." + index + "). Excpt:" + fileError.getMessage() + "(" + fileError.toString() + ", '" + gfxPaths[index] + "' )");
            }
        }

        // One width slot per graphic, shared by all its palette variants.
        gfxWidths = new short[gfxCount][1];
        loadedGfx = new Object[gfxCount][];
        gfxPaletteIndexes = new byte[gfxCount][2][];
        Main.log("InitSprite() - Leyendo info. de paletas empaquetadas");

        try {
            index = 0;
            // pal.png uses the same layout as gfx.png: a count byte and count + 1 offsets;
            // palettes come from it in both modes.
            InputStream palStream = GameCanvas.instance.getClass().getResourceAsStream("/pal.png");
            palCount = (byte) palStream.read();
            packedPalOffsets = new int[palCount + 1];
            packedPalSizes = new int[palCount];

            for (index = 0; index < palCount + 1; ++index) {
                packedPalOffsets[index] = (palStream.read() << 24) + (palStream.read() << 16) + (palStream.read() << 8) + palStream.read();
                if (index > 0) {
                    packedPalSizes[index - 1] = packedPalOffsets[index] - packedPalOffsets[index - 1];
                }

                if (index > 0) {
                    Main.log("InitSprite() - Pal." + index + " - Inicio:" + packedPalOffsets[index - 1] + ", Tamaño: " + packedPalSizes[index - 1]);
                }
            }

            palStream.close();
        } catch (Exception palError) {
            Main.log("InitSprite() - ERROR leyendo info. de paletas empaquetadas (Pal." + index + ") Excpt:" + palError.getMessage() + "(" + palError.toString() + ")");
        }
    }

    /**
     * Must be called before drawSprite or fillRectARGB, since both use the stored Graphics.
     */
    public static void setGraphics(Graphics graphics) {
        currentGraphics = graphics;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
    }

    /**
     * Replaces any earlier request. Ids {4, 5, 5, -1} set bits 4 and 5 of word 0 and give
     * requestedGfxCount 2.
     */
    public static void requestLoad(short[] ids) {
        loadProgress = 0;
        loadTotal = 0;

        int index;
        for(index = 0; index < requestedGfxMask.length; ++index) {
            requestedGfxMask[index] = 0;
        }

        // Count distinct ids, skipping -1 entries and duplicates
        requestedGfxCount = ids.length;
        for(index = 0; index < ids.length; ++index) {
            if(ids[index] == -1) {
                --requestedGfxCount;
            } else {
                // The bit is tested before it is set, so only a repeat of an id already seen
                // lowers the count.
                if((requestedGfxMask[ids[index] >> 5] & 1 << (ids[index] & 31)) != 0) {
                    --requestedGfxCount;
                }

                requestedGfxMask[ids[index] >> 5] |= 1 << (ids[index] & 31);
            }
        }

        loadTotal = requestedGfxCount;
    }

    /**
     * Three phases: free what is not needed, load what is missing largest first, then commit the
     * masks and palette lists. Uses requestedGfxMask, requestedGfxCount and
     * gfxPaletteIndexes[..][1] as its input.
     */
    public static void loadRequestedGfx() {
        Main.log("------------------------------------");
        Main.log("LoadGfx(): Start");
        Main.log("LoadGfx(): INICIO FASE LIBERACIÓN");
        byte maskWord = 0;
        byte maskBit = 0;

        int bit;
        int newPal;
        int gfx;
        // maskWord and maskBit track gfx >> 5 and gfx & 31 without division.
        for(gfx = 0; gfx < gfxCount; ++gfx) {
            bit = 1 << maskBit;
            if((requestedGfxMask[maskWord] & bit) == 0) {
                // Loaded but not requested: all its images are dropped.
                if((loadedGfxMask[maskWord] & bit) != 0) {
                    if(gfxPaletteIndexes[gfx][0] != null) {
                        Main.log("LoadGfx(): Gfx." + gfx + " - Liberando todas las paletas");

                        for(newPal = 0; newPal < loadedGfx[gfx].length; ++newPal) {
                            loadedGfx[gfx][newPal] = null;
                        }
                    }

                    loadedGfx[gfx] = null;
                }
            } else if((loadedGfxMask[maskWord] & bit) != 0 && gfxPaletteIndexes[gfx][0] != null) {
                boolean keptOriginal;
                int oldPal;
                // No palette list wanted next, so the first unpaletted image (id -1) is kept for
                // loadPalettes to reuse and every other slot is freed.
                if(gfxPaletteIndexes[gfx][1] == null) {
                    Main.log("LoadGfx(): Gfx." + gfx + " - Buscando imagen no paletizada para preservarla, liberando el resto");
                    keptOriginal = false;

                    for(oldPal = 0; oldPal < gfxPaletteIndexes[gfx][0].length; ++oldPal) {
                        if(gfxPaletteIndexes[gfx][0][oldPal] == -1 && !keptOriginal) {
                            Main.log("LoadGfx(): Gfx." + gfx + " - Imagen no paletizada encontrada y preservada");
                            keptOriginal = true;
                        } else {
                            Main.log("LoadGfx(): Gfx." + gfx + " - Liberando paleta " + gfxPaletteIndexes[gfx][0][oldPal]);
                            loadedGfx[gfx][oldPal] = null;
                        }
                    }
                } else {
                    Main.log("LoadGfx(): Gfx." + gfx + " - Liberando paletas no necesarias:");

                    for(oldPal = 0; oldPal < gfxPaletteIndexes[gfx][0].length; ++oldPal) {
                        // Linear search of the new list; newPal reaching its length means this old
                        // palette is not wanted.
                        for(newPal = 0; newPal < gfxPaletteIndexes[gfx][1].length && gfxPaletteIndexes[gfx][0][oldPal] != gfxPaletteIndexes[gfx][1][newPal]; ++newPal) {
                            ;
                        }

                        if(newPal < gfxPaletteIndexes[gfx][1].length) {
                            Main.log("LoadGfx(): Gfx." + gfx + " - Preservando paleta " + gfxPaletteIndexes[gfx][0][oldPal]);
                        } else {
                            Main.log("LoadGfx(): Gfx." + gfx + " - Liberando paleta " + gfxPaletteIndexes[gfx][0][oldPal]);
                            loadedGfx[gfx][oldPal] = null;
                        }
                    }
                }
            }

            ++maskBit;
            if(maskBit >= 32) {
                maskBit = 0;
                ++maskWord;
            }
        }

        // Runs after the frees so their memory can be reclaimed before new images are created.
        System.gc();
        Main.log("LoadGfx(): INICIO FASE CARGA");
        int[] order = new int[requestedGfxCount];
        int[] sizes = new int[requestedGfxCount];
        int count = 0;
        byte word = 0;
        maskBit = 0;
        scratchBuffer = null;
        // Forces the first buildPalette of this load to read its graphic from the resource.
        lastBuiltGfx = 65535;

        for(gfx = 0; gfx < gfxCount; ++gfx) {
            if((requestedGfxMask[word] & 1 << maskBit) != 0) {
                order[count] = gfx;
                sizes[count] = gfxPixelCounts[gfx];
                ++count;
            }

            ++maskBit;
            if(maskBit >= 32) {
                maskBit = 0;
                ++word;
            }
        }

        // Load the largest graphics first
        int i;
        int j;
        int swapSize;
        int swapId;
        // Descending bubble sort of pixel counts, moving ids along with sizes; sizes {100, 400,
        // 250} for ids {3, 7, 9} give order 7, 9, 3.
        for(i = 0; i < requestedGfxCount - 1; ++i) {
            for(j = requestedGfxCount - 2; j >= i; --j) {
                if (sizes[j] < sizes[j + 1]) {
                    swapSize = sizes[j];
                    sizes[j] = sizes[j + 1];
                    sizes[j + 1] = swapSize;
                    swapId = order[j];
                    order[j] = order[j + 1];
                    order[j + 1] = swapId;
                }
            }
        }

        for(i = 0; i < requestedGfxCount; ++i) {
            bit = 1 << order[i] % 32;
            word = (byte)(order[i] / 32);
            if((requestedGfxMask[word] & bit) != 0) {
                if((loadedGfxMask[word] & bit) == 0) {
                    // Not loaded and no palette list wanted: a one-slot array of the right type
                    // holding the unpaletted image.
                    if(gfxPaletteIndexes[order[i]][1] == null) {
                        if(transformableFlags != null && (transformableFlags[order[i]] & 1) != 0) {
                            loadedGfx[order[i]] = new Sprite[1];
                        } else {
                            loadedGfx[order[i]] = new Image[1];
                        }

                        loadedGfx[order[i]][0] = loadUnpaletted(order[i]);
                    } else {
                        loadPalettes(order[i]);
                    }
                } else if(gfxPaletteIndexes[order[i]][0] != null || gfxPaletteIndexes[order[i]][1] != null) {
                    loadPalettes(order[i]);
                }
            }

            // serviceRepaints blocks until the repaint is painted, so progress shows while this
            // loop runs.
            if(showLoadProgress) {
                loadProgress = i;
                loadTotal = requestedGfxCount;
                GameCanvas.instance.repaint();
                GameCanvas.instance.serviceRepaints();
            }
        }

        if(showLoadProgress) {
            showLoadProgress = false;
            loadReady = false;
        }

        // The requested set becomes the loaded set and the request mask is emptied for the next
        // requestLoad.
        for(i = 0; i < loadedGfxMask.length; ++i) {
            loadedGfxMask[i] = requestedGfxMask[i];
            requestedGfxMask[i] = 0;
        }

        // The wanted palette lists become the current lists, matching the slots that loadPalettes
        // just stored.
        for(i = 0; i < gfxCount; ++i) {
            gfxPaletteIndexes[i][0] = gfxPaletteIndexes[i][1];
            gfxPaletteIndexes[i][1] = null;
        }

        scratchBuffer = null;
        Main.log("LoadGfx(): End");
        Main.log("------------------------------------");
    }

    /**
     * Creates the graphic without a palette swap as a Sprite or Image, retrying up to three times
     * with garbage collection between tries, and records its width; on an exception it logs,
     * closes the stream and returns whatever was created, possibly null.
     */
    private static Object loadUnpaletted(int gfx) {
        Object image = null;
        InputStream stream = null;
        byte[] data = null;
        boolean loaded = false;
        Main.log("LoadGfx(): Gfx." + gfx + " - Cargando imagen no paletizada");

        try {
            if(packedResources) {
                stream = GameCanvas.instance.getClass().getResourceAsStream("/gfx.png");
                // Offsets count from the start of gfx.png, so a fresh stream is skipped straight
                // to the entry.
                stream.skip(packedGfxOffsets[gfx]);
                // In packed mode the gfx bytes are read at packedGfxOffsets[gfx], with length
                // packedGfxSizes[gfx]. Both describe the same entry in gfx.png.
                data = new byte[packedGfxSizes[gfx]];
                Main.log("LoadGfx(): Gfx." + gfx + " - Leyendo imagen...");
                int totalRead = 0;

                // read may return fewer bytes than asked, so it loops until the whole entry is in
                // data.
                while(totalRead < packedGfxSizes[gfx]) {
                    totalRead += stream.read(data, totalRead, packedGfxSizes[gfx] - totalRead);
                    Main.log("LoadGfx(): Gfx." + gfx + " - Total leido:" + totalRead);
                }

                Main.log("LoadGfx(): Gfx." + gfx + " - Imagen leida OK. Creando imagen...");
                image = Image.createImage(data, 0, data.length);
            } else if((stream = GameCanvas.instance.getClass().getResourceAsStream(gfxPaths[gfx])) == null) {
                Main.log("LoadGfx(): Gfx." + gfx + " - Error extrayendo bytes de archivo");
            }

            if(transformableFlags != null && (transformableFlags[gfx] & 1) != 0) {
                Main.log("LoadGfx(): Gfx." + gfx + " - Cargando grafico TRANSFORMABLE...");

                // The transformable path, like the plain one, gives up after three failed
                // attempts, with a gc between them. image then stays null, and the getWidth call
                // below throws into the outer catch.
                for(int attempts = 0; !loaded && attempts < 3; ) {
                    try {
                        // In packed mode the image is decoded again from data on each try.
                        image = new Sprite(packedResources ? Image.createImage(data, 0, data.length) : Image.createImage(gfxPaths[gfx]));
                    } catch (Exception createError) {
                        Main.log("LoadGfx(): Gfx." + gfx + " - ERROR CARGANDO");
                    }

                    if(image != null) {
                        loaded = true;
                    } else {
                        System.gc();
                        Runtime.getRuntime().gc();
                        ++attempts;
                    }
                }

                Main.log("LoadGfx(): Gfx." + gfx + " - Hallando ancho grafico...");
                gfxWidths[gfx][0] = (short) ((Sprite) image).getWidth();
                Main.log("LoadGfx(): Gfx." + gfx + " - Datos leidos OK");
            } else {
                Main.log("LoadGfx(): Gfx." + gfx + " - Cargando grafico ...");
                int attempts = 0;

                while(!loaded && attempts < 3) {
                    try {
                        image = packedResources ? Image.createImage(data, 0, data.length) : Image.createImage(gfxPaths[gfx]);
                    } catch (Exception createError) {
                        Main.log("LoadGfx(): Gfx." + gfx + " - ERROR CARGANDO");
                    }

                    if(image != null) {
                        loaded = true;
                    } else {
                        System.gc();
                        Runtime.getRuntime().gc();
                        ++attempts;
                    }
                }

                // attempts reaches 3 only when every try failed.
                if(attempts == 3) {
                    Main.log("LoadGfx(): Gfx." + gfx + " - Grafico NO CARGADO");
                } else {
                    Main.log("LoadGfx(): Gfx." + gfx + " - Grafico cargado OK ...");
                }

                if(image == null) {
                    Main.log("SPR-Load(): Error: Imagen no creada.");
                    Main.log("SPR-Load(): Error: Imagen no creada.");
                }

                // With no image created, this cast call throws into the catch below.
                gfxWidths[gfx][0] = (short) ((Image) image).getWidth();
            }

            if(stream != null) {
                stream.close();
            }
        } catch (Exception loadError) {
            Main.log("SPR-Load(): Error cargando gráfico " + gfx + ". Excpt:" + loadError.getMessage() + "(" + loadError.toString() + ")");

            try {
                // stream may be null in unpacked mode; the resulting exception is ignored.
                stream.close();
            } catch (Exception ignored) {
            }
        }

        return image;
    }

    /**
     * Fills currentPalettes for one graphic from the old and new palette lists, reusing images
     * already loaded or built earlier in this call, and stores it as loadedGfx[gfx]. At least one
     * of the two lists must be non-null.
     */
    private static void loadPalettes(int gfx) {
        byte[] oldPals = gfxPaletteIndexes[gfx][0];
        byte[] newPals = gfxPaletteIndexes[gfx][1];
        Main.log("LoadGfx(): Gfx." + gfx + " - Cargando paletas");
        // One slot per wanted palette id, or one slot when only the unpaletted image is wanted.
        if(newPals != null) {
            if(transformableFlags != null && (transformableFlags[gfx] & 1) != 0) {
                currentPalettes = new Sprite[newPals.length];
            } else {
                currentPalettes = new Image[newPals.length];
            }
        } else if(transformableFlags != null && (transformableFlags[gfx] & 1) != 0) {
            currentPalettes = new Sprite[1];
        } else {
            currentPalettes = new Image[1];
        }

        int search;
        int slot;
        // Dropping palettes: the -1 image kept by the release phase is reused if present,
        // otherwise it is loaded again.
        if(oldPals != null && newPals == null) {
            Main.log("LoadPalGfx(): Gfx." + gfx + " - No usará paletas, buscando la paleta original entre las cargadas...");

            for(search = 0; search < oldPals.length && oldPals[search] != -1; ++search) {
                ;
            }

            if(search < oldPals.length) {
                Main.log("LoadPalGfx(): Gfx." + gfx + " - ...Se encontró, utilizando paleta ya cargada.");
                currentPalettes[0] = loadedGfx[gfx][search];
                loadedGfx[gfx] = currentPalettes;
            } else {
                Main.log("LoadPalGfx(): Gfx." + gfx + " - ...No se encontró, generando paleta original.");
                currentPalettes[0] = loadUnpaletted(gfx);
                loadedGfx[gfx] = currentPalettes;
            }

        } else {
            for(slot = 0; slot < newPals.length; ++slot) {
                boolean mustBuild = false;
                // No old list: a -1 slot reuses or loads slot 0, where the unpaletted image was
                // stored as a one-slot array; other ids must be built.
                if(oldPals == null) {
                    Main.log("LoadPalGfx(): Gfx." + gfx + " - Pasará a usar paletas, reutilizando la original en caso de que se vaya a cargar.");
                    if(newPals[slot] == -1) {
                        if(loadedGfx[gfx] == null) {
                            loadedGfx[gfx] = new Object[1];
                        }

                        if(loadedGfx[gfx][0] == null) {
                            loadedGfx[gfx][0] = loadUnpaletted(gfx);
                        }

                        currentPalettes[slot] = loadedGfx[gfx][0];
                    } else {
                        mustBuild = true;
                    }
                } else {
                    Main.log("LoadPalGfx(): Gfx." + gfx + " - Comparando paletas aprovechando las ya cargadas");

                    // A palette already loaded is reused from its old position, which is its slot
                    // in loadedGfx[gfx].
                    for(search = 0; search < oldPals.length && newPals[slot] != oldPals[search]; ++search) {
                        ;
                    }

                    if(search < oldPals.length) {
                        Main.log("LoadPalGfx(): Gfx." + gfx + " - Reutilizando paleta " + newPals[slot]);
                        currentPalettes[slot] = loadedGfx[gfx][search];
                    } else {
                        // Otherwise an earlier slot of the new list with the same id shares that
                        // object, so a duplicate id is built once.
                        for(search = 0; search < slot && newPals[search] != newPals[slot]; ++search) {
                            ;
                        }

                        if(search < slot) {
                            Main.log("LoadPalGfx(): Gfx." + gfx + " - Reutilizando paleta " + newPals[slot]);
                            currentPalettes[slot] = currentPalettes[search];
                        } else {
                            Main.log("LoadPalGfx(): Gfx." + gfx + " - Lanzando generación paleta " + newPals[slot]);
                            mustBuild = true;
                        }
                    }
                }

                if(mustBuild) {
                    Main.log("LoadPalGfx(): Gfx." + gfx + " - Generando paleta " + newPals[slot]);
                    if(newPals[slot] == -1) {
                        currentPalettes[slot] = loadUnpaletted(gfx);
                    } else {
                        // buildPalette writes currentPalettes[slot] itself.
                        buildPalette(gfx, newPals[slot], slot);
                    }
                }
            }

            // Replaces the old array, so old images not copied into currentPalettes are released.
            loadedGfx[gfx] = currentPalettes;
        }
    }

    // Returns the index just past the 4-byte chunk type, or -1 if not found
    private static int findChunk(byte[] data, byte[] type, int start, int length) {
        // Feeds bytes from start through start + length - 1 into the ring and, after each byte,
        // compares the four newest with type, oldest first; the loop stops at the first match.
        int found = -1;
        for(int index = 0; index < 6; ++index) {
            searchWindow[index] = 0;
        }
        ringPos = 0;

        int pos;
        for(pos = start; found == -1 && pos < start + length; ++pos) {
            searchWindow[ringPos] = data[pos];
            // After the increment ringPos is the oldest slot, so slots ringPos + 2 to ringPos + 5
            // hold the newest four bytes.
            ringPos = (ringPos + 1) % 6;
            int matched;
            for(matched = 0; matched < 4 && searchWindow[(ringPos + 2 + matched) % 6] == type[matched]; ++matched) {
            }
            if(matched == 4) {
                found = pos + 1;
            }
        }
        return found;
    }

    /**
     * Makes one palette variant of gfx: read its PNG bytes into scratchBuffer, locate the palette
     * chunk, overwrite the palette data and the 4 bytes after it with pal.png entry palette, and
     * decode the result into currentPalettes[slot]. On any error it logs and leaves that slot as
     * it was.
     */
    private static void buildPalette(int gfx, int palette, int slot) {
        InputStream gfxStream = null;
        if(scratchBuffer == null || scratchBuffer.length < packedGfxSizes[gfx]) {
            Main.log("BuildPalGfx(): Gfx." + gfx + " - Allocating buffer memory");
            scratchBuffer = new byte[packedGfxSizes[gfx]];
        }

        // Bytes already in scratchBuffer for this graphic are reused, along with pltChunkPos and
        // paletteDataSize from that read; only the palette region differs between variants.
        if(gfx != lastBuiltGfx) {
            try {
                gfxStream = GameCanvas.instance.getClass().getResourceAsStream(packedResources ? "/gfx.png" : gfxPaths[gfx]);
                if(packedResources) {
                    gfxStream.skip(packedGfxOffsets[gfx]);
                }

                // Loops because read may return fewer bytes than asked.
                for(int totalRead = 0; totalRead < packedGfxSizes[gfx]; totalRead += gfxStream.read(scratchBuffer, totalRead, packedGfxSizes[gfx] - totalRead)) {
                }

                gfxStream.close();
                Main.log("BuildPalGfx(): Gfx." + gfx + " - Grafico cargado");
                pltChunkPos = findChunk(scratchBuffer, pltChunkType, 0, packedGfxSizes[gfx]);
                if(pltChunkPos == -1) {
                    Main.log("BuildPalGfx(): Gfx." + gfx + " - Error analizando gráfico (buscando chunk PLTE)");
                    return;
                }

                Main.log("BuildPalGfx(): Gfx." + gfx + " - Gráfico analizado OK");
                // Low 16 bits of the chunk length preceding the PLTE type
                paletteDataSize = (searchWindow[ringPos] & 255) << 8;
                paletteDataSize += searchWindow[(ringPos + 1) % 6] & 255;
            } catch (Exception bufferError) {
                Main.log("BuildPalGfx(): Gfx." + gfx + " - Error cargando imagen en buffer. Excpt:" + bufferError.getMessage() + "(" + bufferError.toString() + ")");
                return;
            }
        }

        // An entry is the palette data plus 4 bytes, copied over the data and the 4 bytes after
        // it, where PNG stores the chunk CRC; 48 bytes of data need a 52-byte entry.
        if(packedPalSizes[palette] - 4 != paletteDataSize) {
            Main.log("BuildPalGfx(): Gfx." + gfx + " - Paleta incorrecta ( tamaño erróneo, original:" + paletteDataSize + ", paleta:" + (packedPalSizes[palette] - 8) + " )");
        } else {
            InputStream palStream = null;

            try {
                palStream = GameCanvas.instance.getClass().getResourceAsStream("/pal.png");
                palStream.skip(packedPalOffsets[palette]);
                // Writes from the palette data start in place, so the rest of the image bytes stay
                // as read.
                palStream.read(scratchBuffer, pltChunkPos, packedPalSizes[palette]);
                if(transformableFlags != null && (transformableFlags[gfx] & 1) != 0) {
                    currentPalettes[slot] = new Sprite(Image.createImage(scratchBuffer, 0, packedGfxSizes[gfx]));
                    gfxWidths[gfx][0] = (short) ((Sprite) currentPalettes[slot]).getWidth();
                } else {
                    try {
                        currentPalettes[slot] = Image.createImage(scratchBuffer, 0, packedGfxSizes[gfx]);
                        gfxWidths[gfx][0] = (short) ((Image) currentPalettes[slot]).getWidth();
                    } catch (Exception createError) {
                        Main.log("BuildPalGfx(): Gfx." + gfx + " - Error construyendo nuevo gráfico paletizado. Excpt:" + createError.getMessage() + "(" + createError.toString() + ")");
                    }
                }
                palStream.close();
            } catch (Exception paletteError) {
                Main.log("BuildPalGfx(): Gfx." + gfx + " - Error gestionando paleta. Excpt:" + paletteError.getMessage() + "(" + paletteError.toString() + ")");

                try {
                    palStream.close();
                } catch (Exception ignored) {
                }
            }

            // Set only when the palette size matched; after a mismatch the next call reads the
            // graphic again.
            lastBuiltGfx = gfx;
        }
    }

    /**
     * Draws sprite id spriteId at (x, y) using palette slot palette of its graphic, mirrored when
     * transform has bit 2 set. The clip is set to the region and afterwards reset to 176 by 220.
     */
    public static void drawSprite(int spriteId, int x, int y, int palette, int transform) {
        short[] def = null;

        try {
            def = spriteDefs[spriteId];
            if (loadedGfx[def[0]] == null) {
                Main.log("SPR:Draw() - ERROR: Gráfico " + def[0] + " no encontrado o no cargado.");
                return;
            }

            int drawX;
            int drawY;
            int clipX;
            int clipY;
            // The definition length picks the placement; any other length is logged and nothing is
            // drawn.
            switch (def.length) {
                case 1:
                    drawX = x;
                    drawY = y;
                    clipX = 0;
                    clipY = 0;
                    break;
                // Region with its top-left at (x, y): the image is shifted left by srcX so the
                // region lands on x, and the clip cuts the rest.
                case 5:
                    drawX = x - def[1];
                    drawY = y - def[2];
                    clipX = x;
                    clipY = y;
                    // Mirrored, the region's left edge moves to width - srcX - w; width 100 with
                    // srcX 10 and w 20 puts it at 70, so drawX = x - 70.
                    if ((transform & 2) != 0) {
                        drawX = x - (gfxWidths[def[0]][0] - def[1] - def[3]);
                    }
                    break;
                // The anchor is placed at (x, y). For {21, 0, 0, 29, 49, 14, 42} at (80, 100) the
                // clip is (66, 58, 29, 49) and the image is drawn at (66, 58).
                case 7:
                    clipX = x - def[5];
                    clipY = y - def[6];
                    drawX = x - def[1] - def[5];
                    drawY = y - def[2] - def[6];
                    // Mirroring also mirrors the anchor inside the region: with w 29 and anchorX
                    // 14 the clip x becomes 80 - 15 = 65.
                    if ((transform & 2) != 0) {
                        clipX = x - (def[3] - def[5]);
                        drawX = x - (gfxWidths[def[0]][0] - def[1] - def[3]) - (def[3] - def[5]);
                    }
                    break;
                default:
                    Main.log("SPR:Draw() - ERROR: Datos sprite " + spriteId + " mal definidos (nº incorrecto de datos:" + def.length + ").");
                    return;
            }

            if (def.length != 1) {
                // Whole-image definitions keep the current clip, which is how drawText limits a
                // sheet to one glyph.
                currentGraphics.setClip(clipX, clipY, def[3], def[4]);
            }

            if (transformableFlags != null && (transformableFlags[def[0]] & 1) != 0) {
                Sprite sprite = (Sprite) loadedGfx[def[0]][palette];
                sprite.setTransform(transform);
                sprite.setPosition(drawX, drawY);
                sprite.paint(currentGraphics);
            } else {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                currentGraphics.drawImage((Image) loadedGfx[def[0]][palette], drawX, drawY, 20);
            }

            // Resets the clip to the full 176 by 220 area after every sprite, including each glyph
            // drawn by drawText.
            currentGraphics.setClip(0, 0, 176, 220);
            return;
        } catch (ArrayIndexOutOfBoundsException indexError) {
            Main.log("SPR:Draw() - Spr." + spriteId + " ( Gfx. " + def[0] + " ) - Paleta nº " + palette + " no cargada" + ". Excpt:" + indexError.getMessage() + "(" + indexError.toString() + ")");
            return;
        } catch (Exception drawError) {
            Main.log("SPR:Draw() - Spr." + spriteId + " ( Gfx. " + def[0] + " ) - Error de dibujado. Excpt:" + drawError.getMessage() + "(" + drawError.toString() + ")");
        }
    }

    /**
     * Sums base glyph width plus charSpacing per character; accents add nothing. In font 0, "Ab"
     * gives (12 - 1) + (8 - 1) = 18.
     */
    public static int textWidth(int fontId, String text) {
        int width = 0;
        int length = text.length();

        for(int j = 0; j < length; ++j) {
            char ch = text.charAt(j);
            width += glyphTable[fontId][charToGlyph(ch) & 255][1] + charSpacing;
        }

        return width;
    }

    /**
     * Draws text glyph by glyph from the font sheet. Flags bit 0 centres on x, bit 3 right-aligns,
     * bit 6 or bit 1 raise glyphs, and bits 8 and up give the palette slot.
     */
    public static void drawText(Graphics graphics, int fontId, String text, int x, int y, int flags) {
        int j = 0;
        int drawX = x;
        int savedX = 0;
        int savedY = 0;
        int drawY = y;
        int length = text.length();
        int inAccentMode = 0;
        int fontIndex = 0;
        int glyphIndex = 0;
        int paletteIdx = flags >> 8;
        // drawSprite draws on currentGraphics, so it is swapped for graphics here and restored at
        // the end.
        Graphics previousGraphics = currentGraphics;
        currentGraphics = graphics;
        if((flags & 1) != 0) {
            drawX -= textWidth(fontId, text) / 2;
        } else if((flags & 8) != 0) {
            drawX -= textWidth(fontId, text);
        }

        while(j < length) {
            // In accent mode fontIndex already holds the accent glyph, so the character is not
            // read again.
            if(inAccentMode == 0) {
                char ch = text.charAt(j);
                fontIndex = charToGlyph(ch);
            }

            // The accent is shifted by the fontStepOffsets entry that charToGlyph chose when it
            // mapped the letter.
            if(inAccentMode != 0) {
                drawX += fontStepOffsets[fontId][charFontRow][0];
                drawY += fontStepOffsets[fontId][charFontRow][1];
            }

            int yOffset;
            // Glyphs starting at x 176 or more are not drawn but still advance x.
            if(drawX < 176) {
                glyphIndex = fontIndex & 255;
                // Bit 6 raises by fontRowWidths[fontId] and bit 1 by half of it, 15 and 7 for font
                // 0.
                if ((flags & 64) != 0) {
                    yOffset = glyphTable[fontId][glyphIndex][4] - fontRowWidths[fontId];
                } else if ((flags & 2) != 0) {
                    yOffset = glyphTable[fontId][glyphIndex][4] - (fontRowWidths[fontId] >> 1);
                } else {
                    yOffset = glyphTable[fontId][glyphIndex][4];
                }

                // The clip is the glyph's cell on screen; the whole sheet is drawn shifted so the
                // cell's sheet x and y land on it.
                graphics.setClip(drawX, drawY + yOffset, glyphTable[fontId][glyphIndex][1], glyphTable[fontId][glyphIndex][3]);
                drawSprite(fontGfxIds[fontId], drawX - glyphTable[fontId][glyphIndex][0], drawY - glyphTable[fontId][glyphIndex][2] + yOffset, paletteIdx, 0);
            }

            // Values up to 255 are plain glyphs or an accent just drawn; larger values are an
            // accented letter whose base was just drawn.
            if(fontIndex <= 255) {
                if(inAccentMode != 0) {
                    inAccentMode = 0;
                    drawX = savedX;
                    drawY = savedY;
                } else {
                    drawX += glyphTable[fontId][glyphIndex][1] + charSpacing;
                }

                ++j;
            } else {
                // Accented letter: the base is drawn first, then the high byte is drawn as the
                // accent on the next pass, and x returns to savedX. This advance is the base width
                // without charSpacing.
                inAccentMode = 1;
                savedX = drawX + glyphTable[fontId][glyphIndex][1];
                savedY = drawY;
                fontIndex >>= 8;
            }
        }

        // Leaves the full-screen clip whatever clip graphics had before.
        graphics.setClip(0, 0, 176, 220);
        currentGraphics = previousGraphics;
    }

    // Accented letters return the base glyph in the low byte and the accent glyph in the high byte
    private static int charToGlyph(int ch) {
        // Maps a character code to a glyph id: A-Z to 0-25, a-z to 26-51, 0-9 to 52-61, listed
        // symbols to fixed ids and any other code to 98. Accented letters also set charFontRow.
        if(ch >= 65 && ch <= 90) {
            ch -= 65;
        } else if(ch >= 97 && ch <= 122) {
            ch = ch - 97 + 26;
        } else if(ch >= 48 && ch <= 57) {
            ch = ch - 48 + 52;
        } else if(ch >= 192 && ch <= 196) {
            // << binds before |, so code 193 gives (84 << 8) | 0 = 21504: base glyph 0 with accent
            // glyph 84.
            ch = 0 | ch - 192 + 83 << 8;
            charFontRow = 0;
        } else if(ch >= 200 && ch <= 202) {
            ch = 4 | ch - 200 + 83 << 8;
            charFontRow = 1;
        } else if(ch == 203) {
            // Single codes use precomputed values, e.g. 22276 = (87 << 8) | 4.
            ch = 22276;
            charFontRow = 1;
        } else if(ch >= 204 && ch <= 206) {
            ch = 8 | ch - 204 + 83 << 8;
            charFontRow = 2;
        } else if(ch == 207) {
            ch = 22280;
            charFontRow = 2;
        } else if(ch >= 210 && ch <= 214) {
            ch = 14 | ch - 210 + 83 << 8;
            charFontRow = 3;
        } else if(ch >= 217 && ch <= 219) {
            ch = 20 | ch - 217 + 83 << 8;
            charFontRow = 4;
        } else if(ch == 220) {
            ch = 22292;
            charFontRow = 4;
        } else if(ch >= 224 && ch <= 228) {
            ch = 26 | ch - 224 + 83 << 8;
            charFontRow = 5;
        } else if(ch >= 232 && ch <= 234) {
            ch = 30 | ch - 232 + 83 << 8;
            charFontRow = 6;
        } else if(ch == 235) {
            ch = 22302;
            charFontRow = 6;
        } else if(ch >= 236 && ch <= 238) {
            ch = 81 | ch - 236 + 83 << 8;
            charFontRow = 7;
        } else if(ch == 239) {
            ch = 22353;
            charFontRow = 7;
        } else if(ch >= 242 && ch <= 246) {
            ch = 40 | ch - 242 + 83 << 8;
            charFontRow = 8;
        } else if(ch >= 249 && ch <= 251) {
            ch = 46 | ch - 249 + 83 << 8;
            charFontRow = 9;
        } else if(ch == 252) {
            ch = 22318;
            charFontRow = 9;
        } else if (ch == 209) {
            ch = 62;
        } else if (ch == 241) {
            ch = 63;
        } else if (ch == 199) {
            ch = 64;
        } else if (ch == 231) {
            ch = 65;
        } else if (ch == 223) {
            ch = 66;
        } else if (ch == 33) {
            ch = 67;
        } else if (ch == 34) {
            ch = 68;
        } else if (ch == 40) {
            ch = 69;
        } else if (ch == 41) {
            ch = 70;
        } else if (ch == 46) {
            ch = 71;
        } else if (ch == 44) {
            ch = 72;
        } else if (ch == 47) {
            ch = 73;
        } else if (ch == 58) {
            ch = 74;
        } else if (ch == 59) {
            ch = 75;
        } else if (ch == 63) {
            ch = 76;
        } else if (ch == 95) {
            ch = 77;
        } else if (ch == 161) {
            ch = 78;
        } else if (ch == 191) {
            ch = 79;
        } else if (ch == 45) {
            ch = 80;
        } else if (ch == 43) {
            ch = 82;
        } else if (ch == 96) {
            ch = 83;
        } else if (ch == 180) {
            ch = 84;
        } else if (ch == 94) {
            ch = 85;
        } else if (ch == 126) {
            ch = 86;
        } else if (ch == 168) {
            ch = 87;
        } else if (ch == 39) {
            ch = 88;
        } else if (ch == 185) {
            ch = 89;
        } else if (ch == 176) {
            ch = 90;
        } else if (ch == 42) {
            ch = 91;
        } else if (ch == 35) {
            ch = 92;
        } else if (ch == 37) {
            ch = 96;
        } else if (ch == 38) {
            ch = 97;
        } else {
            ch = 98;
        }

        return ch;
    }

    /**
     * Draws the wrapped text of textIds line by line, lineHeight apart, showing only the first
     * visibleChars characters; a negative visibleChars draws nothing.
     */
    public static void drawWrappedText(Graphics graphics, int fontId, short[] textIds, int x, int y, int maxWidth, int lineHeight, int flags, int visibleChars) {
        shownChars = 0;
        int lineY = y;
        int lineStep = lineHeight;
        // Rewraps only for a different array, reusing wrappedLines across frames.
        if(lastTextDefs != textIds) {
            wrappedLineCount = wrapText(textIds, maxWidth, fontId);
        }

        lastTextDefs = textIds;
        if(wrappedLines != null && visibleChars >= 0) {
            for(int line = 0; line < wrappedLines.length; ++line) {
                if(wrappedLines[line] == null) {
                    return;
                }

                // Counts each line as length - 1. Lines of 6 and 5 characters with visibleChars 7
                // give totals 5 then 9, so the second line shows substring(0, 5 - 1 - 2), two
                // characters.
                shownChars += wrappedLines[line].length() - 1;
                if(visibleChars < shownChars) {
                    drawText(graphics, fontId, wrappedLines[line].substring(0, wrappedLines[line].length() - 1 - (shownChars - visibleChars)), x, lineY, flags);
                    return;
                }

                drawText(graphics, fontId, wrappedLines[line], x, lineY, flags);
                drawText(graphics, fontId, wrappedLines[line], x, lineY, flags);
                lineY += lineStep;
            }

        }
    }

    /**
     * Splits each string Main.strings[id] into lines at most maxWidth wide, breaking after spaces,
     * and stores them in wrappedLines. Lines never span two strings. Returns the number of lines.
     */
    public static int wrapText(short[] textIds, int maxWidth, int fontId) {
        int lineStart = 0;
        int breakPos = 0;
        int textIndex = 0;
        int j = 0;
        int lineWidth = 0;
        int pos = 0;

        for(int i = 0; i < wrappedLines.length; ++i) {
            wrappedLines[i] = null;
        }

        while(textIndex < textIds.length) {
            String text = Main.strings[textIds[textIndex]];

            while(pos < text.length()) {
                // Width counts characters before pos, so a space whose preceding text still fits
                // becomes the break point, ending the line after the space.
                if((text.charAt(pos) == ' ' || pos + 1 == text.length()) && lineWidth < maxWidth) {
                    breakPos = pos + 1;
                }

                // A line is emitted at a space once width reaches maxWidth, or at the last
                // character; text after the break point is measured again to start the next line's
                // width.
                if(text.charAt(pos) == ' ' && lineWidth >= maxWidth || pos + 1 == text.length()) {
                    wrappedLines[j] = text.substring(lineStart, breakPos);
                    lineWidth = 0;

                    // With every character 9 pixels wide and maxWidth 20, "AB CD" emits "AB " at
                    // the last character, carrying "C" at width 9, and the check below emits "CD".
                    for(int carried = breakPos; carried < pos; ++carried) {
                        char carriedChar = text.charAt(carried);
                        int carriedGlyph = charToGlyph(carriedChar) & 255;
                        lineWidth += glyphTable[fontId][carriedGlyph][1] + charSpacing;
                    }

                    ++j;
                    lineStart = breakPos;
                    breakPos = pos + 1;
                }

                if(pos < text.length()) {
                    char current = text.charAt(pos);
                    int glyph = charToGlyph(current) & 255;
                    lineWidth += glyphTable[fontId][glyph][1] + charSpacing;
                }

                ++pos;
                // Emits what remains after the last break when the string ends.
                if(pos >= text.length() && lineStart < pos) {
                    wrappedLines[j] = text.substring(lineStart, pos);
                    ++j;
                }
            }

            // Width and positions restart for the next string, so each string begins a new line.
            ++textIndex;
            pos = 0;
            lineStart = 0;
            breakPos = 0;
            lineWidth = 0;
        }

        return j;
    }

    /**
     * Uses directGraphics for the colour, so it must wrap the same Graphics as graphics, as
     * setGraphics arranges.
     */
    public static void fillRectARGB(Graphics graphics, int x, int y, int width, int height, int argb) {
        directGraphics.setARGBColor(argb);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Paints everything on the 176 by 220 screen outside a circle: four rectangles outside its
     * bounding square, then midpoint-circle spans from the circle edge to the square edge.
     */
    public static void fillOutsideCircle(Graphics graphics, int cx, int cy, int radius, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, cx - radius, 220);
        graphics.fillRect(cx + radius, 0, 176 - (cx + radius), 220);
        graphics.fillRect(cx - radius, 0, radius * 2, cy - radius);
        graphics.fillRect(cx - radius, cy + radius, radius * 2, 220 - (cy + radius));
        // Integer midpoint increments: dy drops by one whenever decision is not negative; radius
        // 10 starts at -9.
        int decision = 1 - radius;
        int stepX = 0;
        int stepY = -2 * radius;
        int dx = 0;
        int dy = radius;

        while(dx < dy) {
            if(decision >= 0) {
                --dy;
                stepY += 2;
                decision += stepY;
            }

            ++dx;
            stepX += 2;
            decision += stepX + 1;
            // Each step fills eight one-pixel spans, one per octant, between the circle edge and
            // the square edge.
            graphics.fillRect(cx + dx, cy + dy, radius - dx, 1);
            graphics.fillRect(cx - radius, cy + dy, radius - dx, 1);
            graphics.fillRect(cx + dx, cy - dy, radius - dx, 1);
            graphics.fillRect(cx - radius, cy - dy, radius - dx, 1);
            graphics.fillRect(cx + dy, cy + dx, radius - dy, 1);
            graphics.fillRect(cx - radius, cy + dx, radius - dy, 1);
            graphics.fillRect(cx + dy, cy - dx, radius - dy, 1);
            graphics.fillRect(cx - radius, cy - dx, radius - dy, 1);
        }

    }

    /**
     * Draws eight dots of diameter size around (x, y) at distance radius, in a colour alternating
     * with frame parity.
     */
    public static void drawBlinkingFrame(Graphics g, int x, int y, int size, int radius) {
        g.setColor(Main.ms_iFrame % 2 == 0 ? 16776977 : 11145489);
        int decision = 1 - radius;
        int stepX = 0;
        int stepY = -2 * radius;
        int dx = 0;
        int dy = radius;
        // The four compass dots, drawn before dy is shortened.
        g.fillRoundRect(x, y + dy, size, size, size, size);
        g.fillRoundRect(x, y - dy, size, size, size, size);
        g.fillRoundRect(x + dy, y, size, size, size, size);
        g.fillRoundRect(x - dy, y, size, size, size, size);

        // Runs the midpoint steps to the 45 degree point, leaving dx and dy as the diagonal
        // offset.
        while(dx < dy) {
            if(decision >= 0) {
                --dy;
                stepY += 2;
                decision += stepY;
            }

            ++dx;
            stepX += 2;
            decision += stepX + 1;
        }

        g.fillRoundRect(x + dy, y + dx, size, size, size, size);
        g.fillRoundRect(x - dy, y + dx, size, size, size, size);
        g.fillRoundRect(x + dy, y - dx, size, size, size, size);
        g.fillRoundRect(x - dy, y - dx, size, size, size, size);
    }

    /**
     * Fills a panel with 12 shaded bands at top and bottom, a flat middle and a darker lower area,
     * then draws a border and a 3-pixel shadow outside the panel.
     */
    public static void drawGradientPanel(Graphics g, int x, int y, int w, int h) {
        // Band height is h / 36, at least 1; h 108 gives 3, so each band group covers 36 pixels.
        panelBandHeight = Math.max(1, h / 3 / 12);
        g.setClip(x, y, w, h);

        int loopIdx;
        for(loopIdx = 0; loopIdx < 12; ++loopIdx) {
            // Top bands go from (40, 200, 255) to (18, 145, 211).
            g.setColor(Math.max(0, 40 - loopIdx * 2), Math.max(0, 200 - loopIdx * 5), Math.max(0, 255 - loopIdx * 4));
            g.fillRect(x, y + loopIdx * panelBandHeight, w, panelBandHeight);
        }

        // Fills the middle in the last top band colour, leaving 12 bands at each end.
        g.fillRect(x, y + 12* panelBandHeight, w, h- 12* panelBandHeight *2);
        g.setColor(60, 106, 195);
        g.fillRect(x, y + h / 2 + 11, w, h / 2);
        // The ellipse is twice the panel width, so the clip shows only its left half.
        g.fillRoundRect(x, y + 11, w * 2, h, w * 2, h);

        // Bottom bands start at (60, 106, 195) and darken to (49, 73, 140), which also colours the
        // inner border.
        for(loopIdx = 0; loopIdx < 12; ++loopIdx) {
            g.setColor(Math.max(0, 72 - (loopIdx + 12) * 1), Math.max(0, 142 - (loopIdx + 12) * 3), Math.max(0, 255 - (loopIdx + 12) * 5));
            g.fillRect(x, y + h - 12* panelBandHeight +loopIdx * panelBandHeight, w, panelBandHeight);
        }

        g.drawRect(x + 2, y + 2, w - 5, h - 5);
        g.setColor(235, 175, 50);
        g.drawRect(x + 0, y + 0, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.setClip(0, 0, 176, 220);
        // Drawn after the clip reset, so the shadow extends past the panel's right and bottom
        // edges.
        g.setColor(0);
        g.fillRect(x + w, y + 3, 3, h);
        g.fillRect(x + 3, y + h, w, 3);
    }

    /**
     * Draws maxOffset randomly jittered three-segment lines from (mx1, my1) towards (mx2, my2),
     * each two pixels wide.
     */
    public static void drawJaggedBolts(Graphics g, int mx1, int my1, int mx2, int my2, int maxOffset) {
        for(int dx1 = 0; dx1 < maxOffset; ++dx1) {
            g.setColor(discoColors[Main.ms_iFrame % 2]);
            int x0 = mx1;
            // nextInt() % 11 can be negative, so each point moves by -10 to 10.
            int x1 = mx1 + (mx2 - mx1) / 3 + GameCanvas.random.nextInt() % 11;
            int x2 = mx1 + (mx2 - mx1) / 3 * 2 + GameCanvas.random.nextInt() % 11;
            int x3 = mx2 + GameCanvas.random.nextInt() % 11;
            int y0 = my1;
            int y1 = my1 + (my2 - my1) / 3 + GameCanvas.random.nextInt() % 11;
            int y2 = my1 + (my2 - my1) / 3 * 2 + GameCanvas.random.nextInt() % 11;
            int y3 = my2 + GameCanvas.random.nextInt() % 11;
            g.drawLine(x0, y0, x1, y1);
            g.drawLine(x0 + 1, y0, x1 + 1, y1);
            g.drawLine(x1, y1, x2, y2);
            g.drawLine(x1 + 1, y1, x2 + 1, y2);
            g.drawLine(x2, y2, x3, y3);
            g.drawLine(x2 + 1, y2, x3 + 1, y3);
        }

    }

    /**
     * Only the count is reset; particleOrder keeps its permutation.
     */
    public static void resetParticles() {
        particleCount = 0;
    }

    /**
     * Starts a particle in the next free slot with a random colour index from colorSet; velocity,
     * acceleration and size are bytes.
     */
    public static void addParticle(int x, int y, byte velX, byte velY, byte accelX, byte accelY, byte width, byte height, byte lifespan, int colorSet) {
        // Refuses when particleCount + 1 reaches 255, so at most 254 particles are live.
        if(particleCount + 1 >= 255) {
            return;
        }

        // The slot comes from the permutation, so a slot freed by updateParticles is reused.
        char slot = particleOrder[particleCount];
        particleAge[slot] = 0;
        particleLife[slot] = lifespan;
        particleX[slot] = x;
        particleY[slot] = y;
        particleVelX[slot] = velX;
        particleVelY[slot] = velY;
        particleAccelX[slot] = accelX;
        particleAccelY[slot] = accelY;
        particleWidth[slot] = width;
        particleHeight[slot] = height;
        // abs of the remainder is below the length, so the index fits Palettes.palettes[0].
        int colorIndex = Math.abs(GameCanvas.random.nextInt() % Palettes.palettes[0].length);
        // Image mode stores a first frame and a row instead of a colour: index 2 in set 1 gives
        // frame 6 and y offset 10.
        if(GameCanvas.useParticleImages) {
            particleFrame[slot] = colorIndex * 3;
            particleFrameOffset[slot] = colorSet * 10;
        } else {
            particleColor[slot] = Palettes.palettes[colorSet][colorIndex];
        }

        ++particleCount;
    }

    /**
     * Draws each live particle, then removes expired ones or advances the rest. particleType 0
     * draws plain rectangles, 1 darkens even rows and widens by x and y parity; other values draw
     * nothing in colour mode.
     */
    public static void updateParticles(Graphics g, int particleType) {
        int iterator = 0;

        while(iterator < particleCount) {
            char currentParticle = particleOrder[iterator];
            if(GameCanvas.useParticleImages) {
                // Clips to the current frame's width and 10 rows so only that frame of frameImage
                // is drawn.
                g.setClip(particleX[currentParticle], particleY[currentParticle], frameStartOffsets[particleFrame[currentParticle] + 1] - frameStartOffsets[particleFrame[currentParticle]], 10);
                g.drawImage(GameCanvas.frameImage, particleX[currentParticle] - frameStartOffsets[particleFrame[currentParticle]], particleY[currentParticle] - particleFrameOffset[currentParticle], 0);
                g.setClip(0, 0, 176, 220);
                // Frames advance at a third and two thirds of life; life 30 steps at ages 10 and
                // 20.
                if(particleAge[currentParticle] == particleLife[currentParticle] / 3 || particleAge[currentParticle] == particleLife[currentParticle] / 3 * 2) {
                    ++particleFrame[currentParticle];
                }
            } else {
                g.setColor(particleColor[currentParticle]);
                if(particleType == 1 && particleY[currentParticle] % 2 == 0) {
                    g.setColor(Math.max(0, (particleColor[currentParticle] >> 16 & 255) - 50), Math.max(0, (particleColor[currentParticle] >> 8 & 255) - 50), Math.max(0, (particleColor[currentParticle] & 255) - 50));
                }

                if(particleType == 0) {
                    g.fillRect(particleX[currentParticle], particleY[currentParticle], particleWidth[currentParticle], particleHeight[currentParticle]);
                } else if(particleType == 1) {
                    g.fillRect(particleX[currentParticle], particleY[currentParticle], particleWidth[currentParticle] + particleX[currentParticle] % 2, particleHeight[currentParticle] + particleY[currentParticle] % 2);
                }
            }

            // Compares before incrementing, so a particle of life 2 is drawn at ages 0 to 3, then
            // removed.
            if(particleAge[currentParticle]++ > particleLife[currentParticle]) {
                // Swap the expired particle to the end of the active list
                char expired = particleOrder[iterator];
                // The iterator does not advance, so the particle swapped into this place is
                // processed on this pass.
                particleOrder[iterator] = particleOrder[particleCount - 1];
                particleOrder[particleCount - 1] = expired;
                --particleCount;
            } else {
                // Velocity is updated first and wraps as a byte, then added to position; velocity
                // 2 with acceleration -1 moves by 1.
                particleX[currentParticle] += particleVelX[currentParticle] += particleAccelX[currentParticle];
                particleY[currentParticle] += particleVelY[currentParticle] += particleAccelY[currentParticle];
                ++iterator;
            }
        }

    }

    /**
     * Sets color on g and fills the triangle, leaving that colour set on g.
     */
    public static void fillTriangleColor(Graphics g, int color, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.setColor(color);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

}
