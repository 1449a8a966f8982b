import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    /**
     * load compares the first little-endian word of the data with this value; a mismatch only
     * prints a message, and parsing goes on.
     */
    private static final short BSPRITE_VERSION = 0x3DF;

    // palette pixel formats
    private static final short PIXEL_FORMAT_8888 = (short)0x8888;
    private static final short PIXEL_FORMAT_4444 = 0x4444;
    private static final short PIXEL_FORMAT_0565 = 0x6505;

    // module pixel encodings
    private static final short COMPRESSION_RUN_MASKED  = 0x64F0;
    /**
     * Each compression word picks one unpacking branch in decodeFrame; the value itself is only
     * compared, never decoded.
     */
    private static final short COMPRESSION_RLE         = 0x27F1;
    private static final short COMPRESSION_RLE_LITERAL = 0x56F2;
    /**
     * The 4, 2 and 1 bit encodings pack several palette indexes per byte, and decodeFrame takes
     * the leftmost pixel from the highest bits.
     */
    private static final short COMPRESSION_4BIT        = 0x1600;
    private static final short COMPRESSION_2BIT        = 0x400;
    private static final short COMPRESSION_1BIT        = 0x200;
    private static final short COMPRESSION_8BIT        = 0x5602;

    /**
     * When this bit is set in flags, each cell's dx and dy are read as two-byte little-endian
     * values; otherwise each is one signed byte.
     */
    private static final int FLAG_16BITSCELLDATA = 0x400;
    /**
     * Only when this bit is set does a palette and packed pixel section follow the sequences, and
     * only then does cacheFrames build any images.
     */
    private static final int FLAG_HASCOLORS      = 0x1000000;

    /**
     * The transform bits are combined by XOR with the low nibble stored on entries and cells, so
     * two mirrors on the same axis cancel out.
     */
    private static final int TRANS_MIRROR_H  = 1;
    private static final int TRANS_MIRROR_V  = 2;
    private static final int TRANS_SWAP_AXES = 4;

    /**
     * Spaces have no glyph; every measuring, wrapping and drawing routine advances by this many
     * pixels per space instead.
     */
    private static final int SPACE_WIDTH = 3;

    /**
     * DRAW_PIXELS paints, MEASURE_ONLY only widens clipMinX to clipMaxY, and GET_BATCH_ARRAYS
     * writes each module into the batch arrays.
     */
    private static final int
            DRAW_PIXELS = 0,
            MEASURE_ONLY = 1,
            GET_BATCH_ARRAYS = 2;

    /**
     * Read only by cacheFrames: while set, pixels that are opaque in the palette get
     * fixedShadeValue as their alpha nibble in the cached image.
     */
    public static boolean useFixedShade = false;
    public static int fixedShadeValue;

    /**
     * Indexed [batchSlot][batchIndex]; they are not allocated in this class and must be large
     * enough before drawing in GET_BATCH_ARRAYS mode.
     */
    public Image batchImages[][];
    public short batchX[][];
    public short batchY[][];
    public short batchWidth[][];
    public short batchHeight[][];
    public int batchFlags[][];
    /**
     * Static, so one setTarget call changes the drawing target for every Sprite instance.
     */
    private static Graphics targetGraphics;
    private static DirectGraphics directGraphics;
    /**
     * drawFrame increments this after each recorded module, so the caller sets the starting index
     * before a batch pass.
     */
    public static int batchIndex = -1;
    public static int batchSlot = -1;

    /**
     * Per-sequence animation state used by drawAndAdvance: the current entry and the ticks spent
     * on it, where a tick value of -1 marks a finished sequence that does not loop.
     */
    public int[] frameIndex;
    public int[] frameTicks;

    /**
     * Output of measureText and getTextWidth: the widest line in pixels, less cellDx[0].
     */
    public static int textWidth;
    /**
     * maxLineWidth, totalTextHeight and textY are outputs of the paragraph methods, left in place
     * for the caller to read after a draw.
     */
    public static int maxLineWidth;
    public static int lineHeight;
    public static int totalTextHeight;
    public static int textY;
    /**
     * Maps the low byte of each character to a glyph index; it is static, is not filled in by
     * load, and must be set before any text is measured or drawn.
     */
    public static byte[] charMap;
    /**
     * Extra pixels added to module 0's height to give the distance between text lines.
     */
    public int lineSpacing = 0;
    /**
     * Shared output of wrapText: element 0 is the line count, followed by (end index, width)
     * pairs; 300 chars hold at most 149 pairs.
     */
    public static char[] lineBreaks = new char[300];
    /**
     * When not -1, these bound the text range [lineStart, lineEnd) used by measureText,
     * drawTextLine and getTextWidth; drawWrappedLines and drawTextBlock set them per line and
     * reset them to -1 afterwards.
     */
    public static int lineStart = -1;
    public static int lineEnd = -1;
    /**
     * Palette that drawTextLine restores when it meets a palette code with argument 0xFF, and that
     * drawWrappedLines restores when it finishes.
     */
    public int savedPalette;
    /**
     * Once drawTextLine has run it stays true until drawWrappedLines clears it; while it is true,
     * drawTextLine saves the palette first and restores it afterwards.
     */
    public boolean inTextRun;
    /**
     * Scratch line boundaries for drawTextBlock; with ten slots, a block can hold at most nine
     * lines.
     */
    public static int[] lineOffsets = new int[10];
    /**
     * decodeFrame writes into and returns this one shared buffer, so its result must be used
     * before the next decode.
     */
    public static short[] tempPixels = new short[0x2000];
    public int frameCount;
    /**
     * Widths and heights are stored as signed bytes and always read with & 0xFF, which gives sizes
     * from 0 to 255.
     */
    public byte[] frameWidths;
    public byte[] frameHeights;
    /**
     * Module kind: 0 means encoded pixels, 1 means an outlined rectangle and 2 means a filled
     * rectangle, both in the matching frameColors entry.
     */
    public byte[] frameKinds;
    public int[] frameColors;
    /**
     * Glyph g owns glyphCellCount[g] cells, starting at cellStart[g] in the cell arrays.
     */
    public byte[] glyphCellCount;
    public short[] cellStart;
    /**
     * Four bytes per glyph: signed x bearing, signed y bearing, width (which is also the text
     * advance) and height.
     */
    public byte[] glyphMetrics;
    /**
     * Cell arrays: the module or glyph index's low byte, dx, dy and a flags byte whose low nibble
     * is a transform, whose 0x10 bit marks a nested glyph and whose bits 6 and 7 extend the index.
     */
    public byte[] cellModuleIndex;
    public short[] cellDx;
    public short[] cellDy;
    public byte[] cellFlags;
    /**
     * The entries of sequence s are indexes sequenceStart[s] through sequenceStart[s] + length - 1
     * in the cellFrame group of arrays.
     */
    public byte[] sequenceLength;
    public short[] sequenceStart;
    /**
     * Sequence entry arrays: the glyph to draw, its duration in ticks, a signed anchor offset and
     * a transform nibble.
     */
    public byte[] cellFrame;
    public byte[] cellDuration;
    public byte[] cellAnchorX;
    public byte[] cellAnchorY;
    public byte[] cellTransform;
    public int flags;
    /**
     * Palette entries are 4444 ARGB shorts whatever format they were stored in.
     */
    public short[][] palettes;
    public int paletteCount;
    public int paletteSize;
    /**
     * Palette used by decodeFrame and by drawFrame's cache lookup; cacheFrames switches it for a
     * moment and then restores it.
     */
    private int currentPalette;
    /**
     * Set during load when any palette entry has an alpha nibble below F, and passed to drawPixels
     * as its transparency switch.
     */
    public boolean hasTransparency;
    public short compression;
    /**
     * Only set up for COMPRESSION_RUN_MASKED: the mask selects the palette index bits and the
     * shift exposes the run count above them.
     */
    public int runMask;
    public int runShift;
    /**
     * Encoded pixels of all modules laid end to end, with packedOffsets[m] giving where module m
     * starts; clearDecodeBuffers releases both.
     */
    public byte[] packedPixels;
    public int[] packedOffsets;
    /**
     * Images indexed [palette][module]; a null entry makes drawFrame fall back to rectangles or
     * decodeFrame.
     */
    public Image[][] frameCache;

    public static int drawMode = DRAW_PIXELS;
    /**
     * Widened only in MEASURE_ONLY mode and never reset here, so the caller seeds them before
     * measuring.
     */
    public static int clipMinX, clipMinY, clipMaxX, clipMaxY;

    /**
     * Reads the sections in a fixed order: header, modules, cells, glyphs, sequence entries,
     * sequences, then palettes and pixels when enabled. Each count is a two-byte little-endian
     * value, and a count of 0 skips the section and leaves its arrays null. Any exception, such as
     * running past the end of the data, is caught and printed, so fields filled before the failure
     * stay set.
     */
    public final void load(byte[] data, int offset)
    {
        try {
            System.gc();
        short version = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
        
        // version
        if(version != BSPRITE_VERSION)
            System.out.println("ASSERTION FAILED: Invalid BSprite version!");

        // The four flag bytes are little-endian, with the first byte as the lowest.
        flags = (((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) + ((data[offset++] & 0xFF) << 16)) + ((data[offset++] & 0xFF) << 24);

        frameCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
        if(frameCount > 0) // module sizes, optionally preceded by an outline (255) or fill (254) color
        {
            frameWidths = new byte[frameCount];
            frameHeights = new byte[frameCount];
            frameKinds = new byte[frameCount];
            frameColors = new int[frameCount];
            for(int i = 0; i < frameCount; i++)
            {
                // Example: bytes FF, 00 00 FF 00, 10, 08 give kind 1 (outline), color 0x00FF0000
                // from the little-endian word, and a 16 x 8 module.
                if((data[offset] & 0xFF) == 255)
                {
                    offset++;
                    frameKinds[i] = 1;
                    frameColors[i] = ((data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8)) + ((data[offset + 2] & 0xFF) << 16) + ((data[offset + 3] & 0xFF) << 24);
                    offset += 4;
                }
                else
                {
                    if((data[offset] & 0xFF) == 254)
                    {
                        offset++;
                        frameKinds[i] = 2;
                        frameColors[i] = ((data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8)) + ((data[offset + 2] & 0xFF) << 16) + ((data[offset + 3] & 0xFF) << 24);
                        offset += 4;
                    }
                    else
                    {
                        frameKinds[i] = 0;
                    }
                }

                // A width byte of 200 is stored as -56 but read back as 200 through & 0xFF.
                frameWidths[i] = data[offset++];
                frameHeights[i] = data[offset++];
            }
        }
                
        int cellModuleCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
        if(cellModuleCount > 0) // cells
        {
            cellModuleIndex = new byte[cellModuleCount];
            cellDx = new short[cellModuleCount];
            cellDy = new short[cellModuleCount];
            cellFlags = new byte[cellModuleCount];
            for(int i = 0; i < cellModuleCount; i++)
            {
                cellModuleIndex[i] = data[offset++];
                // The two reads in each expression run left to right, so the first byte is the low
                // byte.
                if((flags & FLAG_16BITSCELLDATA) != 0)
                {
                    cellDx[i] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    cellDy[i] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                }
                else
                {
                    // A single byte keeps its sign, giving offsets from -128 to 127.
                    cellDx[i] = (short)data[offset++];
                    cellDy[i] = (short)data[offset++];
                }
                cellFlags[i] = data[offset++];
            }
        }
        
        int charCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
        if(charCount > 0) // glyphs
        {
            glyphCellCount = new byte[charCount];
            cellStart = new short[charCount];
            for(int i = 0; i < charCount; i++)
            {
                glyphCellCount[i] = data[offset++];
                // Skips one byte between the cell count and the cell start.
                offset++;
                cellStart[i] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            }

            // The metric bytes for all glyphs come after the whole glyph table, not mixed in with
            // it.
            int glyphMetricsSize = charCount << 2;
            glyphMetrics = new byte[glyphMetricsSize];
            for(int i = 0; i < glyphMetricsSize; i++)
            {
                glyphMetrics[i] = data[offset++];
            }
        }

        // Each sequence entry is five bytes: glyph index, duration in ticks (read through
        // getCellDuration), signed x and y anchors, and a transform whose low four bits are used.
        int cellPartsCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
        if(cellPartsCount > 0) // sequence entries
        {
            cellFrame = new byte[cellPartsCount];
            cellDuration = new byte[cellPartsCount];
            cellAnchorX = new byte[cellPartsCount];
            cellAnchorY = new byte[cellPartsCount];
            cellTransform = new byte[cellPartsCount];
            for(int i = 0; i < cellPartsCount; i++)
            {
                cellFrame[i] = data[offset++];
                cellDuration[i] = data[offset++];
                cellAnchorX[i] = data[offset++];
                cellAnchorY[i] = data[offset++];
                cellTransform[i] = data[offset++];
            }
        }
        
        int sequenceCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
        // The animation state arrays are sized here before the sequence table is read, and exist
        // even when the count is 0.
        allocateSequences(sequenceCount);

        if(sequenceCount > 0) // sequences
        {
            sequenceLength = new byte[sequenceCount];
            sequenceStart = new short[sequenceCount];
            for (int i = 0; i < sequenceCount; i++)
            {
                sequenceLength[i] = data[offset++];
                offset++;
                sequenceStart[i] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            }
        }

        if((flags & FLAG_HASCOLORS) != 0) // palettes and packed module pixels
        {
            // Palettes are converted to 4444 ARGB.
            short paletteType = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            paletteCount = data[offset++] & 0xFF;
            paletteSize = data[offset++] & 0xFF;
            // A stored size of 0 stands for 256 entries.
            if(paletteSize == 0)
                paletteSize = 0x100;

            // Sixteen slots are made whatever paletteCount is; the slots past paletteCount stay
            // null, and decodeFrame returns null for a null palette.
            palettes = new short[0x10][];
            for(int i=0; i<paletteCount; i++)
            {
                palettes[i] = new short[paletteSize];
                int a;
                int r;
                int g;
                int b;
                int rgb;
                // The code keeps the high nibble of each of the four bytes, so the first byte
                // becomes bits 0-3 and the fourth byte becomes the alpha nibble (bits 12-15). For
                // example, bytes 20 40 80 F0 give 0x2 + 0x40 + 0x800 + 0xF000 = 0xF842.
                if(paletteType == PIXEL_FORMAT_8888)
                {
                    for (int j = 0; j < paletteSize; j++)
                    {
                        a = (data[offset++] & 0xF0) >> 4;
                        r = a + (data[offset++] & 0xF0);
                        g = r + ((data[offset++] & 0xF0) << 4);
                        b = g + ((data[offset++] & 0xF0) << 8);
                        if((b & 0xF000) != 0xF000)
                        {
                            hasTransparency = true;
                        }

                        palettes[i][j] = (short)(b & 0xFFFF);
                    }
                }
                else if(paletteType == PIXEL_FORMAT_4444)
                {
                    for (int j = 0; j < paletteSize; j++)
                    {
                        // Stored 4444 entries are read little-endian and kept unchanged; only
                        // their alpha nibble is checked.
                        rgb = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
                        if ((rgb & 0xF000) != 0xF000)
                        {
                            hasTransparency = true;
                        }
                        palettes[i][j] = (short)(rgb & 0xFFFF);
                    }
                }
                else if (paletteType == PIXEL_FORMAT_0565)
                {
                    for(int j = 0; j < paletteSize; j++)
                    {
                        rgb = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
                        a = 0xFF000000;
                        // Every other 565 value gets a fully opaque alpha.
                        if(rgb == 0xF81F) // magenta is the transparent color
                        {
                            a = 0;
                            hasTransparency = true;
                        }

                        // Each 5- or 6-bit field moves to the top of its 8-bit channel, so 0xFFFF
                        // becomes 0xFFF8FCF8.
                        r = (rgb & 0xF800) << 8;
                        g = (rgb & 0x7E0) << 5;
                        b = (rgb & 0x1F) << 3;
                        rgb = a | r | g | b;

                        // With a = 0xFF000000 the value is negative, and the sign-extending shifts
                        // still leave the wanted byte after the & 0xF0 that follows.
                        a = rgb >> 24;
                        r = rgb >> 16;
                        g = rgb >> 8;
                        b = rgb & 0xFF;

                        a &= 0xF0;
                        r &= 0xF0;
                        g &= 0xF0;
                        b = (b & 0xF0) >> 4;

                        // The high nibbles of A, R, G and B are packed into 4444; white 0xFFFF
                        // becomes 0xFFFF, and magenta gets alpha 0.
                        palettes[i][j] = (short)((a << 8) | (r << 4) | g | b);
                    }
                }
            }

            compression = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            if((compression == COMPRESSION_RUN_MASKED))
            {
                // Low bits hold the palette index, the remaining bits the run length.
                int largestIndex = paletteSize - 1;
                runMask = 1;
                runShift = 0;
                // Counts the bits needed for paletteSize - 1. With 16 entries the loop runs four
                // times, giving runMask 15 and runShift 4, so byte 0x35 means color 5 repeated 3 +
                // 1 times. With 256 entries runShift is 8 and every run is a single pixel.
                while(largestIndex != 0)
                {
                    largestIndex >>= 1;
                    runMask <<= 1;
                    runShift++;
                }

                runMask--;
            }

            // Two passes: the first adds up the per-module sizes so one array can be allocated and
            // each start recorded, and the second copies the data. For example, sizes 10 and 6
            // give offsets 0 and 10 and a 16-byte buffer.
            if(frameCount > 0)
            {
                packedOffsets = new int[frameCount]; // packed offsets
                int pixelSize = 0;
                // A separate cursor is used so that offset still points at the first size field
                // when the copy pass starts.
                int i = offset;
                for(int j =0; j<frameCount; j++)
                {
                    int pixelDataSize = (data[i++] & 0xFF) + ((data[i++] & 0xFF) << 8);
                    packedOffsets[j] = pixelSize;
                    i += pixelDataSize;
                    pixelSize += pixelDataSize;
                }

                packedPixels = new byte[pixelSize];
                for(int j=0; j<frameCount; j++)
                {
                    // copy packed pixel array...
                    int pixelDataSize = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
                    System.arraycopy(data, offset, packedPixels, packedOffsets[j], pixelDataSize);
                    offset += pixelDataSize;
                }
                
            }
        }
        System.gc();
        
        } catch (Exception e) {
            // load returns normally after a failure, so callers cannot tell a partial load from a
            // complete one.
            e.printStackTrace();
        }
    }

    /**
     * Builds RGB Images for modules startFrame through endFrame inclusive under palette
     * paletteIndex, where an endFrame of -1 means up to the last module. A refPaletteIndex of 0 or
     * more copies that palette's Image references instead of decoding. Decoding needs
     * packedPixels, so it has to run before clearDecodeBuffers; after that, decodeFrame returns
     * null and no image is made.
     */
    public final void cacheFrames(int paletteIndex, int startFrame, int endFrame, int refPaletteIndex)
    {
        if(frameCount == 0) // no frame exists to decode
        {
            return;
        }
        
        if(endFrame == -1) // all frames will be cached
        {
            endFrame = frameCount - 1;
        }

        if(frameCache == null)
        {
            // Holds one row per palette, so paletteIndex must be below paletteCount.
            frameCache = new Image[paletteCount][];
        }

        if((flags & FLAG_HASCOLORS) != 0) // only PaletteSprite are to be cached
        {
            if(frameCache[paletteIndex] == null)
            {
                frameCache[paletteIndex] = new Image[frameCount];
            }

            if(refPaletteIndex >= 0) // copy cache reference to a new palette
            {
                for(int i=startFrame; i<=endFrame; i++)
                {
                    // The same Image objects are shared between the two rows, and the referenced
                    // row must already exist.
                    frameCache[paletteIndex][i] = frameCache[refPaletteIndex][i];
                }
            }
            else
            {
                // decodeFrame reads currentPalette, so it is switched here and restored once the
                // loop ends.
                int previousPaletteIndex = currentPalette;
                currentPalette = paletteIndex;

                // decode frames and create images
                System.gc();
                for(int i=startFrame; i<=endFrame; i++)
                {
                    int frameWidth = frameWidths[i] & 0xFF;
                    int frameHeight = frameHeights[i] & 0xFF;
                    // Zero-sized modules are skipped and keep a null entry.
                    if(frameWidth > 0 && frameHeight > 0)
                    {
                        short[] shortPixels = decodeFrame(i, 0);
                        // Solid rectangle modules also decode to null, so they stay uncached and
                        // drawFrame draws them as rectangles.
                        if(shortPixels != null)
                        {
                            int[] intPixels = new int[frameWidth * frameHeight];
                            boolean hasAlpha = false;
                            for(int j=0; j<intPixels.length; j++)
                            {
                                int alpha;
                                // While useFixedShade is set, opaque pixels take fixedShadeValue
                                // as their alpha nibble. That value must lie in 0-15, since the
                                // widening below would not fit a larger one in the alpha byte.
                                // hasAlpha is set by any pixel that is not opaque in the palette,
                                // and by the fixed shade.
                                if((alpha = (shortPixels[j] & 0xf000) >> 12) != 0xf)
                                {
                                    hasAlpha = true;
                                }
                                else if(useFixedShade)
                                {
                                    alpha = fixedShadeValue;
                                    hasAlpha = true;
                                }

                                // expand 4444 to 8888
                                int red = (shortPixels[j] & 0xf00) >> 8;
                                int green = (shortPixels[j] & 0xf0) >> 4;
                                int blue = shortPixels[j] & 0xf;

                                // Each nibble n widens to n * 17 (n << 4 plus n), so pixel 0xF84A
                                // becomes 0xFF8844AA.
                                intPixels[j] = (((((((alpha << 4) + alpha) << 8) +
                                                    ((red << 4) + red)) << 8) +
                                                    ((green << 4) + green)) << 8) +
                                                    (blue << 4) + blue;
                            }

                            // When hasAlpha is false, the image is made without alpha and every
                            // pixel is opaque.
                            frameCache[paletteIndex][i] = Image.createRGBImage(intPixels, frameWidth, frameHeight, hasAlpha);
                        }
                    }
                }
                
                System.gc();
                currentPalette = previousPaletteIndex;
            }
        }
        
        System.gc();
    }

    /**
     * After this, decodeFrame returns null, so pixel modules that were not cached by cacheFrames
     * draw nothing.
     */
    public final void clearDecodeBuffers()
    {
        packedPixels = null;
        packedOffsets = null;
        System.gc();
    }

    /**
     * The index counts from the start of the sequence, and sequenceStart turns it into an index
     * into the shared entry arrays.
     */
    public final int getCellDuration(int sequence, int index)
    {
        return cellDuration[sequenceStart[sequence] + index] & 0xFF;
    }
    public final int getSequenceLength(int sequence)
    {
        return sequenceLength[sequence] & 0xFF;
    }

    public final int getFrameHeight(int frameIndex)
    {
        return frameHeights[frameIndex] & 0xFF;
    }

    /**
     * Reads the same metric byte that computeGlyphBounds uses as the glyph width.
     */
    public final int getGlyphAdvance(int glyph)
    {
        return glyphMetrics[(glyph << 2) + 2] & 0xFF;
    }

    public final int getGlyphHeight(int glyph)
    {
        return glyphMetrics[(glyph << 2) + 3] & 0xFF;
    }

    public final int getCellFrame(int sequence, int cellIndex)
    {
        return cellFrame[sequenceStart[sequence] + cellIndex] & 0xFF;
    }
    
    /**
     * Moves the point by the entry's anchor the same way drawCell does, then fills bounds with
     * left, top, right and bottom through computeGlyphBounds.
     */
    public final void computeCellBounds(int[] bounds, int sequence, int cellIndex, int px, int py, int transform)
    {
        int cellTableIndex = sequenceStart[sequence] + cellIndex;
        int glyphIndex = cellFrame[cellTableIndex] & 0xFF;
        int offsetX;
        int offsetY;
        if((transform & TRANS_MIRROR_H) != 0)
        {
            offsetX = px - cellAnchorX[cellTableIndex];
        }
        else
        {
            offsetX = px + cellAnchorX[cellTableIndex];
        }

        if((transform & TRANS_MIRROR_V) != 0)
        {
            offsetY = py - cellAnchorY[cellTableIndex];
        }
        else
        {
            offsetY = py + cellAnchorY[cellTableIndex];
        }

        // The entry's own transform is combined by XOR, so a mirrored entry inside a mirrored call
        // is drawn unmirrored.
        computeGlyphBounds(bounds, glyphIndex, offsetX, offsetY, transform ^ (cellTransform[cellTableIndex] & 0xF));
    }

    /**
     * Uses only the glyph's metric bytes, not its cells. Example: bearingX -2, width 10 and px 50
     * give left 48 and right 58, while a horizontal mirror gives -(−2 + 10) + 50 = 42 and 52.
     */
    public final void computeGlyphBounds(int[] bounds, int glyphIndex, int px, int py, int transform)
    {
        int glyphIndexMetric = glyphIndex << 2;
        byte bearingX = glyphMetrics[glyphIndexMetric++];
        byte bearingY = glyphMetrics[glyphIndexMetric++];
        int glyphWidth = glyphMetrics[glyphIndexMetric++] & 0xFF;
        int glyphHeight = glyphMetrics[glyphIndexMetric] & 0xFF;
        if((transform & TRANS_MIRROR_H) != 0)
        {
            // Mirroring reflects the box about the origin, so its far edge becomes the new left
            // edge.
            bounds[0] = -(bearingX + glyphWidth);
        }
        else
        {
            bounds[0] = bearingX;
        }

        if((transform & TRANS_MIRROR_V) != 0)
        {
            bounds[1] = -(bearingY + glyphHeight);
        }
        else
        {
            bounds[1] = bearingY;
        }

        bounds[0] += px;
        bounds[1] += py;
        bounds[2] = bounds[0] + glyphWidth;
        bounds[3] = bounds[1] + glyphHeight;
    }

    public final int getCharCount()
    {
        return glyphCellCount.length;
    }

    /**
     * DirectUtils wraps the same Graphics, so the drawPixels calls and the MIDP calls draw on one
     * target.
     */
    public static final void setTarget(Graphics g)
    {
        targetGraphics = g;
        directGraphics = DirectUtils.getDirectGraphics(targetGraphics);
    }

    /**
     * Anchor 4 has none of the 0x2b bits, so the text is drawn from x, y as its top-left corner.
     */
    public final void drawText(Graphics g, String text, int x, int y)
    {
        drawTextAligned(g, text, x, y, 4);
    }
    
    public final void drawTextAligned(Graphics g, String text, int x, int y, int anchor)
    {
        setTarget(g);
        drawTextLine(text, x, y, anchor);
    }

    public final void drawTextRange(Graphics g, String text, char[] breakPoints, int x, int y, int startLine, int maxLines, int anchor, int lineAnchor)
    {
        setTarget(g);
        drawWrappedLines(text, breakPoints, x, y, startLine, maxLines, anchor, lineAnchor);
    }

    /**
     * Points the shared target at g before drawing the entry.
     */
    public final void drawCellAligned(Graphics g, int sequence, int cellIndex, int px, int py, int transform, int x, int y)
    {
        setTarget(g);
        drawCell(sequence, cellIndex, px, py, transform);
    }

    public final void drawCellAt(Graphics g, int glyph, int px, int py, int transform, int x, int y)
    {
        setTarget(g);
        drawGlyph(glyph, px, py, transform); 
    }

    /**
     * Draws entry cellIndex of sequence `sequence` at (px, py), moved by the entry's anchor, which
     * is negated on mirrored axes.
     */
    public final void drawCell(int sequence, int cellIndex, int px, int py, int transform)
    {
        int cellTableIndex = sequenceStart[sequence] + cellIndex;
        int glyphIndex = cellFrame[cellTableIndex] & 0xFF;
        int offsetX;
        int offsetY;
        if((transform & TRANS_SWAP_AXES) != 0)
        {
            if((transform & TRANS_MIRROR_H) != 0)
            {
                offsetX = px - cellAnchorX[cellTableIndex];
            }
            else
            {
                offsetX = px + cellAnchorX[cellTableIndex];
            }

            if((transform & TRANS_MIRROR_V) != 0)
            {
                offsetY = py - cellAnchorY[cellTableIndex];
            }
            else
            {
                offsetY = py + cellAnchorY[cellTableIndex];
            }
        }
        else
        {
            if((transform & TRANS_MIRROR_H) != 0)
            {
                offsetX = px - cellAnchorX[cellTableIndex];
            }
            else
            {
                offsetX = px + cellAnchorX[cellTableIndex];
            }

            if((transform & TRANS_MIRROR_V) != 0)
            {
                offsetY = py - cellAnchorY[cellTableIndex];
            }
            else
            {
                offsetY = py + cellAnchorY[cellTableIndex];
            }
        }

        // The entry transform is combined by XOR with the caller's transform before the glyph's
        // cells are placed.
        drawGlyph(glyphIndex, offsetX, offsetY, transform ^ (cellTransform[cellTableIndex] & 0xF));
    }

    /**
     * glyphCellCount holds each glyph's cell count, and every cell is drawn in order.
     */
    public final void drawGlyph(int glyph, int px, int py, int transform)
    {
        int cellCount = (glyphCellCount[glyph] & 0xFF);
        for (int i = 0; i < cellCount; i++)
        {
            drawModule(glyph, i, px, py, transform);
        }
    }

    /**
     * Places one cell of a glyph. For a module, mirroring places its far edge where the near edge
     * was: with dx 4, width 10 and px 100, the normal span is 104-114 and the mirrored span is 100
     * - 14 = 86 to 96. A nested glyph only has its offset negated, because it mirrors its own
     * cells.
     */
    public final void drawModule(int glyph, int index, int px, int py, int transform)
    {
        int cellIndex = cellStart[glyph] + index;
        int flags = cellFlags[cellIndex] & 0xFF;
        // Bits 6 and 7 of the flags become bits 8 and 9 of the index, so flags 0x40 with index
        // byte 5 give 0x100 | 5 = 261.
        int frameIndex = (flags & 0xC0) << 2 | (cellModuleIndex[cellIndex] & 0xFF);
        int offsetX;
        int offsetY;

        // flag 0x10: the cell refers to another glyph instead of a module
        if((transform & TRANS_SWAP_AXES) != 0)
        {
            if((flags & 0x10) != 0)
            {
                if((transform & TRANS_MIRROR_H) != 0)
                {
                    offsetY = py - cellDx[cellIndex];
                }
                else
                {
                    offsetY = py + cellDx[cellIndex];
                }

                if((transform & TRANS_MIRROR_V) != 0)
                {
                    offsetX = px - cellDy[cellIndex];
                }
                else
                {
                    offsetX = px + cellDy[cellIndex];
                }
            }
            else
            {
                if((transform & TRANS_MIRROR_H) != 0)
                {
                    offsetY = py - (cellDx[cellIndex] + (frameWidths[frameIndex] & 0xFF));
                }
                else
                {
                    offsetY = py + cellDx[cellIndex];
                }

                if((transform & TRANS_MIRROR_V) != 0)
                {
                    offsetX = px - (cellDy[cellIndex] + (frameHeights[frameIndex] & 0xFF));
                }
                else
                {
                    offsetX = px + cellDy[cellIndex];
                }
            }
        }
        else if((flags & 0x10) != 0)
        {
            if((transform & TRANS_MIRROR_H) != 0)
            {
                offsetX = px - cellDx[cellIndex];
            }
            else
            {
                offsetX = px + cellDx[cellIndex];
            }

            if((transform & TRANS_MIRROR_V) != 0)
            {
                offsetY = py - cellDy[cellIndex];
            }
            else
            {
                offsetY = py + cellDy[cellIndex];
            }
        }
        else
        {
            if((transform & TRANS_MIRROR_H) != 0)
            {
                offsetX = px - (cellDx[cellIndex] + (frameWidths[frameIndex] & 0xFF));
            }
            else
            {
                offsetX = px + cellDx[cellIndex];
            }

            if((transform & TRANS_MIRROR_V) != 0)
            {
                offsetY = py - (cellDy[cellIndex] + (frameHeights[frameIndex] & 0xFF));
            }
            else
            {
                offsetY = py + cellDy[cellIndex];
            }
        }

        // A nested glyph cell recurses into drawGlyph, passing the cell transform combined with
        // the caller's.
        if((flags & 0x10) != 0)
        {
            drawGlyph(frameIndex, offsetX, offsetY, transform ^ (flags & 0xF));
        }
        else
        {
            drawFrame(frameIndex, offsetX, offsetY, transform ^ (flags & 0xF));
        }
    }

    /**
     * Draws one module with its top-left corner at offsetX, offsetY. Its action depends on
     * drawMode and on whether an image is cached for currentPalette.
     */
    public final void drawFrame(int frameIndex, int offsetX, int offsetY, int transform)
    {
        int frameWidth = frameWidths[frameIndex] & 0xFF;
        int frameHeight = frameHeights[frameIndex] & 0xFF;
        if((frameWidth <= 0) || (frameHeight <= 0))
        {
            return;
        }

        // Measuring only widens the shared bounds to cover this module's rectangle, and nothing is
        // drawn.
        if(drawMode == MEASURE_ONLY)
        {
            // Min Offset
            if (offsetX < clipMinX)
            {
                clipMinX = offsetX;
            }
            if (offsetY < clipMinY)
            {
                clipMinY = offsetY;
            }

            // Max Offset
            if (offsetX + frameWidth > clipMaxX)
            {
                clipMaxX = offsetX + frameWidth;
            }
            if (offsetY + frameHeight > clipMaxY)
            {
                clipMaxY = offsetY + frameHeight;
            }
        }
        else 
        {
            if(drawMode == DRAW_PIXELS) 
            {
                int clipX = targetGraphics.getClipX();
                int clipY = targetGraphics.getClipY();
                int clipWidth = targetGraphics.getClipWidth();
                int clipHeight = targetGraphics.getClipHeight();
                // Modules that lie wholly outside the current clip rectangle are skipped before
                // any decoding.
                if(offsetX + frameWidth < clipX || offsetY + frameHeight < clipY || offsetX >= clipX + clipWidth || offsetY >= clipY + clipHeight)
                {
                    return;
                }
            }

            // The image is null when nothing was cached for this palette or module, and in batch
            // mode that null is recorded as is.
            Image image = null;
            if(frameCache != null)
            {
                if(frameCache[currentPalette] != null)
                {
                    image = frameCache[currentPalette][frameIndex];
                }
            }

            // The DirectGraphics flip flags are worked out once, for both drawPixels and the batch
            // record.
            int transformFlags = ((transform & TRANS_MIRROR_H) != 0 ? DirectGraphics.FLIP_HORIZONTAL : 0) + ((transform & TRANS_MIRROR_V) != 0 ? DirectGraphics.FLIP_VERTICAL : 0);
            switch(drawMode) {
                case DRAW_PIXELS:
                    // A cached image is drawn at its top-left, mirrored as the transform asks
                    // (MIDP's TRANS_MIRROR flips it horizontally, TRANS_MIRROR_ROT180 vertically).
                    if(image != null)
                    {
                        targetGraphics.drawRegion(image, 0, 0, frameWidth, frameHeight, ((transform & TRANS_MIRROR_H) != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0) ^ ((transform & TRANS_MIRROR_V) != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180 : 0), offsetX, offsetY, 0);
                    }
                    else
                    {
                        if(frameKinds[frameIndex] != 0) // solid color module
                        {
                            targetGraphics.setColor(frameColors[frameIndex]);
                            // Kind 1 is an outline; MIDP drawRect covers width + 1 by height + 1
                            // pixels.
                            if(frameKinds[frameIndex] == 1)
                            {
                                targetGraphics.drawRect(offsetX, offsetY, frameWidth, frameHeight);
                            }
                            else
                            {
                                targetGraphics.fillRect(offsetX, offsetY, frameWidth, frameHeight);
                            }

                        }
                        else
                        {
                            // Unpack frame pixels into (tempPixels) short pixels
                            short[] shortPixels = decodeFrame(frameIndex, 0);
                            // draw the 4444 ARGB pixels through the Nokia UI API; a module that
                            // can no longer be decoded draws nothing
                            if(shortPixels != null)
                            {
                                // The scan length equals the module width and the start offset is
                                // 0, because decodeFrame fills tempPixels row by row.
                                directGraphics.drawPixels(shortPixels, hasTransparency, 0, frameWidth, offsetX, offsetY, frameWidth, frameHeight, transformFlags, DirectGraphics.TYPE_USHORT_4444_ARGB);
                            }
                        }
                    }
                    break;
                case GET_BATCH_ARRAYS:
                    // Records one module per call at the current slot and index; the flip flags
                    // are saved rather than applied.
                    batchImages[batchSlot][batchIndex] = image;
                    batchX[batchSlot][batchIndex] = (short) offsetX;
                    batchY[batchSlot][batchIndex] = (short) offsetY;
                    batchWidth[batchSlot][batchIndex] = (short) frameWidth;
                    batchHeight[batchSlot][batchIndex] = (short) frameHeight;
                    batchFlags[batchSlot][batchIndex] = transformFlags;
                    batchIndex++;
                    break;
            }
        }
    }

    /**
     * Also resets every sequence to entry 0 with tick 0, since the arrays are made fresh.
     */
    public final void allocateSequences(int seqCount)
    {
        frameIndex = new int[seqCount];
        frameTicks = new int[seqCount];
    }

    /**
     * Draws the current entry of sequence seqId at x, y, then counts one tick; once the ticks
     * reach the entry's duration, it moves to the next entry. With durations 2 and 3 and looping,
     * calls 1-2 show entry 0, calls 3-5 show entry 1, and call 6 shows entry 0 again. Without
     * looping, the last entry stays and its tick becomes -1.
     */
    public final void drawAndAdvance(int seqId, Graphics g, int x, int y, boolean loop)
    {
        drawCellAligned(g, seqId, frameIndex[seqId], x, y, 0, 0, 0);
        // A finished sequence keeps drawing its last entry but no longer advances.
        if(frameTicks[seqId] < 0)
        {
            return;
        }

        frameTicks[seqId]++;
        // A duration of 0 still passes this test after one tick, so such an entry lasts a single
        // call.
        if(frameTicks[seqId] >= getCellDuration(seqId, frameIndex[seqId]))
        {
            frameIndex[seqId]++;
            frameTicks[seqId] = 0;
            if (frameIndex[seqId] >= getSequenceLength(seqId))
            {
                if (loop)
                {
                    frameIndex[seqId] = 0;
                }
                else
                {
                    // Steps back to the last entry and marks the sequence finished, which
                    // isFinished reports.
                    frameIndex[seqId]--;
                    frameTicks[seqId] = -1;
                }
            }
        }
    }

    public final void setCurrentFrame(int seqId, int currentFrameIndex)
    {
        System.out.println("setCurrentFrame");
        frameIndex[seqId] = currentFrameIndex;
        frameTicks[seqId] = 0;
    }

    public final void resetFrame(int seqId)
    {
        frameIndex[seqId]=0;
        frameTicks[seqId]=0;
    }

    /**
     * Also reports true when no sequence state was allocated.
     */
    public final boolean isFinished(int seqId)
    {
        if((frameTicks==null) || (frameTicks[seqId]<0))
        {
            return true;
        }

        return false;
    }

    /**
     * Unpacks module frameIndex with the current palette into tempPixels, row by row as 4444 ARGB,
     * and returns that shared buffer. It returns null when the decode buffers were released, when
     * the module is a solid rectangle, or when the current palette slot is empty.
     */
    public final short[] decodeFrame(int frameIndex, int index)
    {
        if((packedPixels == null) || (packedOffsets == null))
        {
            return null;
        }

        if(frameKinds[frameIndex] != 0)
        {
            return null;
        }

        int frameWidth;
        int frameHeight;
        frameWidth = frameWidths[frameIndex] & 0xFF;
        frameHeight = frameHeights[frameIndex] & 0xFF;
        if(((frameWidth * frameHeight) > tempPixels.length))
        {
            System.out.println("" + "ASSERTION FAILED: " + " Module ID:" + frameIndex + " ERROR: sizeX x sizeY > temp.length (" + frameWidth + " x " + frameHeight + " = " + (frameWidth * frameHeight) + " > " + tempPixels.length + ") !!!" + "");
        }

        byte[] packedPixels = this.packedPixels;
        // Each module's data starts at its own offset, so modules decode independently of one
        // another.
        int pixelOffset = packedOffsets[frameIndex];
        index = 0;
        int length = frameWidth * frameHeight;
        short[] pixels = tempPixels;
        short[] palette = palettes[currentPalette];
        if (palette == null)
        {
            return null;
        }

        if(compression == COMPRESSION_RUN_MASKED)
        {
            while(index < length)
            {
                int packed = packedPixels[pixelOffset++] & 0xFF;
                short shortColor = palette[packed & runMask];
                int run = packed >> runShift;
                // The post-decrement test runs the body run + 1 times. With runShift 4 and runMask
                // 15, byte 0x35 writes palette[5] four times.
                while(run-- >= 0)
                {
                    pixels[index++] = shortColor;
                }
            }
        }
        else if (compression == COMPRESSION_RLE)
        {
            while(index < length)
            {
                int controlByte = packedPixels[pixelOffset++] & 0xFF;
                // Bytes above 127 give a count of byte - 128 followed by one color index; a lower
                // byte is itself a palette index. So 0x83 0x07 writes color 7 three times, and
                // 0x05 writes one pixel of color 5.
                if(controlByte > 127) // a run of one color
                {
                    short shortColor = palette[packedPixels[pixelOffset++] & 0xFF];
                    controlByte -= 128;
                    while(controlByte-- > 0)
                    {
                        pixels[index++] = shortColor;
                    }
                }
                else // a single pixel
                {
                    pixels[index++] = palette[controlByte];
                }
            }
        }
        else if (compression == COMPRESSION_RLE_LITERAL)
        {
            while(index < length)
            {
                int controlByte = packedPixels[pixelOffset++] & 0xFF;
                // Here the roles swap: byte 0x82 is followed by two literal indexes, while 0x04
                // 0x09 writes four pixels of color 9.
                if(controlByte > 127) // a sequence of literal pixels
                {
                    controlByte -= 128;
                    while(controlByte-- > 0)
                    {
                        pixels[index++] = palette[packedPixels[pixelOffset++] & 0xFF];
                    }
                }
                else // a run of one color
                {
                    short shortColor = palette[packedPixels[pixelOffset++] & 0xFF];
                    while(controlByte-- > 0)
                    {
                        pixels[index++] = shortColor;
                    }
                }
            }
        }
        else if (compression == COMPRESSION_4BIT)
        {
            while(index < length)
            {
                // The high nibble is the left pixel of each pair, and the & 0xF drops the sign
                // bits left by the byte shift.
                pixels[index++] = palette[packedPixels[pixelOffset] >> 4 & 0xF];
                pixels[index++] = palette[packedPixels[pixelOffset] & 0xF];
                pixelOffset++;
            }
        }
        else if (compression == COMPRESSION_2BIT)
        {
            while(index < length)
            {
                // Four pixels per byte, with the leftmost pixel in bits 6-7.
                pixels[index++] = palette[packedPixels[pixelOffset] >> 6 & 0x3];
                pixels[index++] = palette[packedPixels[pixelOffset] >> 4 & 0x3];
                pixels[index++] = palette[packedPixels[pixelOffset] >> 2 & 0x3];
                pixels[index++] = palette[packedPixels[pixelOffset] & 0x3];
                pixelOffset++;
            }
        }
        else if (compression == COMPRESSION_1BIT)
        {
            while(index < length)
            {
                pixels[index++] = palette[packedPixels[pixelOffset] >> 7 & 0x1];
                pixels[index++] = palette[packedPixels[pixelOffset] >> 6 & 0x1];
                pixels[index++] = palette[packedPixels[pixelOffset] >> 5 & 0x1];
                pixels[index++] = palette[packedPixels[pixelOffset] >> 4 & 0x1];
                pixels[index++] = palette[packedPixels[pixelOffset] >> 3 & 0x1];
                pixels[index++] = palette[packedPixels[pixelOffset] >> 2 & 0x1];
                pixels[index++] = palette[packedPixels[pixelOffset] >> 1 & 0x1];
                pixels[index++] = palette[packedPixels[pixelOffset] & 0x1];
                pixelOffset++;
            }
        }
        else if (compression == COMPRESSION_8BIT)
        {
            // One palette index per byte, read as unsigned.
            while (index < length)
                pixels[index++] = palette[packedPixels[pixelOffset++] & 0xFF];
        }

        return pixels;
    }

    /**
     * Module 0's height; the text routines use the same value as the font's line height.
     */
    public final int getHeight()
    {
        return (frameHeights[0] & 0xff);
    }
    
    /**
     * Greedy word wrap at the given pixel width, using glyph advances and SPACE_WIDTH, that writes
     * (end index, width) pairs into the static lineBreaks. A break happens only after a space seen
     * earlier on the same line, so a word with no space before it on the line overflows without
     * breaking.
     */
    public final char[] wrapText(String text, int width, int height)
    {
        int length = text.length();
        short lineWidth = 0;
        short writeIndex = 1;
        short lastSpace = 0;
        short widthSinceSpace = 0;
        boolean canBreak = false;

        for(int i = 0; i < length; i++)
        {
            text.charAt(i);
        }

        for(int i = 0; i < length; i++)
        {
            // Only the low byte of each char is used, both for the control codes and for the
            // charMap lookup.
            int character = text.charAt(i) & 0xFF;
            if(character == ' ')
            {
                lineWidth += SPACE_WIDTH;
                lastSpace = (short)i;
                widthSinceSpace = 0;
                canBreak = true;
                // When a space itself overflows the line, the trailing spaces are removed from the
                // width and the break is placed after the whole run of spaces.
                if(lineWidth > width)
                {
                    canBreak = false;
                    int spaceIndex = lastSpace;
                    while(spaceIndex >= 0 && text.charAt(spaceIndex) == ' ')
                    {
                        spaceIndex--;
                        lineWidth -= SPACE_WIDTH;
                    }

                    // skip the following spaces
                    for(; lastSpace < length && text.charAt(lastSpace) == ' '; lastSpace++)
                    {
                    }

                    i = --lastSpace;
                    lineBreaks[writeIndex++] = (char)(lastSpace + 1);
                    lineBreaks[writeIndex++] = (char)lineWidth;
                    lineWidth = 0;
                }
            }
            else if (character == '\n')
            {
                // A newline ends the line at the '\n' index itself; drawWrappedLines skips that
                // character when the next line starts.
                lineBreaks[writeIndex++] = (char)i;
                lineBreaks[writeIndex++] = (char)lineWidth;
                lineWidth = 0;
                widthSinceSpace = 0;
            }
            else
            {
                char glyphIndex;
                if(character < 0x20)
                {
                    // Code 1 and its argument character (a palette choice when drawn) add no
                    // width.
                    if(character == 1)
                    {
                        i++;
                        continue;
                    }

                    // Any other control code below 0x20 is ignored, except code 2, whose next char
                    // is taken as a glyph index directly.
                    if(character != 2)
                    {
                        continue;
                    }

                    i++;
                    glyphIndex = text.charAt(i);
                }
                else
                {
                    glyphIndex = (char)(charMap[character] & 0xFF); // glyph index from char map
                }

                // Glyphs that are out of range or have no cells fall back to glyph 0.
                if((glyphIndex >= getCharCount()) || ((glyphCellCount[glyphIndex] & 0xFF) == 0))
                {
                    glyphIndex = 0;
                }

                // Glyph 0 is also used when the module index stored at this glyph's position in
                // cellModuleIndex is not below frameCount.
                if((cellModuleIndex[glyphIndex] & 0xFF) >= frameCount)
                {
                    glyphIndex = 0;
                }

                int advance = glyphMetrics[glyphIndex * 4 + 2] & 0xFF;
                widthSinceSpace += advance;
                // Example at width 20 with advances of 6: in "ab cd", the 'c' takes the width to
                // 21, the trailing space is removed (leaving 18), and the width of "c" is removed
                // too. The pair (3, 12) is stored, and the scan restarts at index 3.
                if((lineWidth += advance) > width && canBreak)
                {
                    canBreak = false;
                    int spaceIndex = lastSpace;
                    while(spaceIndex >= 0 && text.charAt(spaceIndex) == ' ')
                    {
                        spaceIndex--;
                        lineWidth -= SPACE_WIDTH;
                    }

                    lineBreaks[writeIndex++] = (char)(lastSpace + 1);
                    lineBreaks[writeIndex++] = (char)(lineWidth - widthSinceSpace);
                    lineWidth = 0;
                    i = lastSpace;
                }
            }
        }

        // Text left over after the last break becomes the final line; in the example above it
        // gives (5, 12).
        if(lineWidth != 0)
        {
            lineBreaks[writeIndex++] = (char)length;
            lineBreaks[writeIndex++] = (char)lineWidth;
        }

        // element 0 holds the line count, then (end index, width) pairs
        lineBreaks[0] = (char)(writeIndex / 2);

        // The returned array is the shared static buffer itself, so the next wrapText call
        // overwrites it.
        return lineBreaks;
    }

    /**
     * Draws wrapped lines from startLine, at most maxLines of them (-1 means all), using a
     * breakPoints array laid out like wrapText's result. anchor moves the whole block and each
     * line by its recorded width, while lineAnchor is passed to drawTextLine. Each line is drawn
     * through the static lineStart and lineEnd.
     */
    public final void drawWrappedLines(String text, char[] breakPoints, int px, int py, int startLine, int maxLines, int anchor, int lineAnchor)
    {
        char totalLines = breakPoints[0];

        int lineHeight = frameHeights[0] & 0xFF;
        if (maxLines == -1)
        {
            maxLines = totalLines + 1;
        }

        int lineSpacing = this.lineSpacing + lineHeight;

        if((anchor & 0x20) != 0)
        {
            // A bottom anchor lifts the block by all lines but one; the per-line shift below lifts
            // the last line by one line height.
            py -= ((totalLines - 1) * lineSpacing);
        }
        else if((anchor & 2) != 0)
        {
            py -= (((totalLines - 1) * lineSpacing) >> 1);
        }

        savedPalette = currentPalette; // save current palette

        // set by a leading '~', underlining continues over following lines
        boolean underlining = false;
        int totalLinesPainted = 0;

        for(int lineIndex = startLine; lineIndex < totalLines && totalLinesPainted <= maxLines - 1; lineIndex++, totalLinesPainted++)
        {
            if(lineIndex > 0)
            {
                // Line i starts at the previous line's end index, slot 2i - 1, and its own end and
                // width sit at slots 2i + 1 and 2i + 2.
                lineStart = breakPoints[(lineIndex - 1) * 2 + 1];
            }
            else
            {
                lineStart = 0;
            }

            lineEnd = breakPoints[(lineIndex * 2) + 1];
            if(lineStart >= text.length())
            {
                break;
            }

            if(lineEnd > text.length()){
                lineEnd = text.length()-1;
            }

            // Skips the '\n' that ended the previous line; breaks made at spaces already point
            // past them.
            if(lineStart < text.length() && text.charAt(lineStart) == '\n')
            {
                lineStart++;
            }

            int offsetX = px;
            int offsetY = py + totalLinesPainted * lineSpacing;

            // Uses the width recorded in breakPoints, so the alignment matches wrapText's
            // measurement without measuring again.
            if((anchor & 0x2b) != 0)
            {
                if((anchor & 8) != 0)
                {
                    offsetX -= breakPoints[(lineIndex + 1) * 2];
                }
                else if ((anchor & 1) != 0)
                {
                    offsetX -= (breakPoints[(lineIndex + 1) * 2] >> 1);
                }

                if ((anchor & 0x20) != 0)
                {
                    offsetY -= lineHeight;
                }
                else if ((anchor & 2) != 0)
                {
                    offsetY -= (lineHeight >> 1);
                }
            }
            
           inTextRun = false;
           boolean underline = false;
           // A leading '~' turns underlining on and is not drawn; underlining carries on to later
           // lines only while each one follows a space break.
           if(text.charAt(lineStart) == '~')
           {
               underlining = true;
               lineStart++;
               underline = true;
           }
           else if(underlining && (text.charAt(lineStart - 1) == ' '))
           {
               underline = true;
           }
           else 
           {
               underlining = false;
           }

           // A blank line draws nothing, ends underlining, and still takes a line slot.
           if (text.substring(lineStart, lineEnd).trim().length() == 0)
           {
               underlining = false;
           }
           else
           {
               if(underline)
               {
                   if(text.charAt(lineEnd - 1) == ' ')
                   {
                       lineEnd--;
                   }

                   // The underline is drawn in color 0xFF, centred on offsetX whatever the anchor,
                   // 3 pixels above the bottom of the font height, with measureText limited to the
                   // current line range.
                   targetGraphics.setColor(0xff);
                   measureText(text);
                   targetGraphics.drawLine(offsetX - (textWidth >> 1), offsetY + (frameHeights[0] & 0xff) - 3, offsetX + (textWidth >> 1), offsetY + (frameHeights[0] & 0xff) - 3);
               }

               drawTextLine(text, offsetX, offsetY, lineAnchor);
            }

        }
        
        // reinitialize values
        lineStart = -1;
        lineEnd = -1;
        currentPalette = savedPalette; // restore current palette
    }

    /**
     * Measures text[lineStart, lineEnd), or the whole string when those are -1. textWidth becomes
     * the widest line and lineHeight grows by lineSpacing plus the font height for each newline.
     * Example: "ab" with advances 6 and 7 and cellDx[0] = 1 gives textWidth 12.
     */
    public final void measureText(String text)
    {
        textWidth = 0;
        lineHeight = frameHeights[0] & 0xFF;
        int lineWidth = 0;
        int start = lineStart >= 0? lineStart : 0;
        int length = lineEnd >= 0? lineEnd : text.length();
        for(int i = start; i < length; ++i)
        {
            int character = text.charAt(i) & 0xFF;
            int glyphIndex;
            if(character > 32)
            {
                glyphIndex = charMap[character] & 0xFF;
            }
            else
            {
                if (character == 32)
                {
                    lineWidth += SPACE_WIDTH;
                    continue;
                }

                if (character == 10)
                {
                    if(lineWidth > textWidth)
                    {
                        textWidth = lineWidth;
                    }

                    lineWidth = 0;
                    lineHeight += lineSpacing + (frameHeights[0] & 0xFF);
                    continue;
                }

                if(character == 1)
                {
                    ++i;
                    continue;
                }

                if (character != 2)
                {
                    continue;
                }

                ++i;
                glyphIndex = text.charAt(i) & 0xFF;
            }
            
            if((glyphIndex >= getCharCount()) || ((glyphCellCount[glyphIndex] & 0xFF) == 0))
            {
                glyphIndex = 0;
            }

            lineWidth += glyphMetrics[(glyphIndex << 2) + 2] & 0xFF;
        }

        if(lineWidth > textWidth)
        {
            textWidth = lineWidth;
        }

        // An empty measurement stays 0 instead of being trimmed below it.
        if(textWidth > 0)
        {
            textWidth -= cellDx[0];
        }

    }


    /**
     * Draws one run of text from left to right, going back to px on each newline. The anchor bits
     * have the same values as MIDP Graphics RIGHT (8), HCENTER (1), BOTTOM (0x20) and VCENTER (2);
     * LEFT and TOP leave the position unchanged. Palette codes change currentPalette as the run
     * goes on.
     */
    public final void drawTextLine(String text, int px, int py, int anchor)
    {
        // On the first run after inTextRun was cleared, palette codes keep their effect after the
        // call; on later runs the palette is saved here and restored at the end.
        boolean wasInTextRun = inTextRun;
        inTextRun = true;
        // The y position is moved by cell 0's dy, matching the way measureText trims cell 0's dx
        // from the width.
        int anchoredY = py - cellDy[0]; 
        if((anchor & 0x2b) != 0)
        {
            measureText(text);
            if((anchor & 8) != 0)
            {
                px -= textWidth;
            }
            else if((anchor & 1) != 0)
            {
                px -= (textWidth >> 1); // center
            }
            
            if((anchor & 0x20) != 0)
            {
                anchoredY -= lineHeight;
            }
            else if ((anchor & 2) != 0)
            {
                anchoredY -= (lineHeight >> 1);
            }
        }
        
        int offsetX = px;
        int offsetY = anchoredY;

        // The palette is saved only after the anchor measurement, so codes met during drawing can
        // be undone at the end.
        if(wasInTextRun)
        {
            savedPalette = currentPalette;
        }

        int start = lineStart >= 0? lineStart : 0;
        int length;
        if((length = lineEnd >= 0? lineEnd : text.length()) > text.length())
        {
            length = text.length();
        }

        for(int k = start; k < length; ++k)
        {
            int glyphIndex;
            int character = text.charAt(k) & 0xFF;
            if(character > 0x20) // if character
            {
                glyphIndex = charMap[character] & 0xFF;
            }
            else
            {
                if (character == 0x20) // space
                {
                    offsetX += SPACE_WIDTH;
                    continue;
                }

                if (character == 0xa) // new line
                {
                    offsetX = px;
                    offsetY += lineSpacing + (frameHeights[0] & 0xFF);
                    continue;
                }

                if(character == 1) // the next char selects the palette
                {
                    ++k;
                    int paletteIndex = text.charAt(k) & 0xFF;
                    // Argument 0xFF returns to savedPalette, and indexes at or above paletteCount
                    // are ignored.
                    if(paletteIndex == 0xff)
                    {
                        currentPalette = savedPalette; // restore old palette
                    }
                    else if(paletteIndex < paletteCount)
                    {
                        currentPalette = paletteIndex; // set new palette
                    }

                    continue;
                }

                if (character != 2)
                {
                    continue;
                }

                ++k; // the next char is the glyph index itself
                glyphIndex = text.charAt(k) & 0xFF;
            }

            drawGlyph(glyphIndex, offsetX, offsetY, 0);
            offsetX += (glyphMetrics[(glyphIndex << 2) + 2] & 0xFF); //advance to next char on X axis
        }

        if(wasInTextRun){ // restore original palette
            currentPalette = savedPalette;
        }

    }

    public final void drawTextAt(String text, int offsetX, int offsetY, int anchor)
    {
        drawTextBlock(text, offsetX, offsetY, anchor, 0, text.length());
    }

    /**
     * Splits text[lineOffset, length) at each '\n' and draws every piece with drawTextLine, one
     * line spacing apart. Example: "ab\ncd" from 0 to 5 gives the boundaries -1, 2, 5, so the
     * ranges are [0,2) and [3,5).
     */
    public final void drawTextBlock(String text, int px, int py, int anchor, int lineOffset, int length)
    {
        // Split into lines (catch EOL)
        int[] lines = lineOffsets;
        for(int i=0; i<lineOffsets.length; i++)
        {
            lines[i] = 0;
        }
        // Starting at lineOffset - 1 lets lineStart = lines[i] + 1 work the same way for the first
        // line as for lines that follow a newline.
        lines[0] = lineOffset - 1;
        
        int totalLines = 0;
        for(int i=lineOffset; i<length; i++)
        {
            if(text.charAt(i) == '\n')
            {
                totalLines++;
                lines[totalLines] = i;
            }
        }

        totalLines++;
        lines[totalLines] = length;

        int lineSpacing = this.lineSpacing + (frameHeights[0] & 0xFF);
        // The block moves up here, and drawTextLine then applies the same vertical anchor again to
        // each line using its measured height.
        if((anchor & 0x20) != 0)
        {
            py -= ((totalLines - 1) * lineSpacing);
        }
        else if((anchor & 2) != 0)
        {
            py -= (((totalLines - 1) * lineSpacing) >> 1); // center
        }

        for(int i=0; i<totalLines; i++)
        {
            lineStart = lines[i] + 1;
            lineEnd = lines[i + 1];
            drawTextLine(text, px, py + (i * lineSpacing), anchor);
        }
        
        lineStart = -1;
        lineEnd = -1;
    }

    /**
     * Does the same measurement as measureText and also returns textWidth; it sets the same static
     * fields and follows the same lineStart and lineEnd limits.
     */
    public final int getTextWidth(String text)
    {
        textWidth = 0;
        lineHeight = frameHeights[0] & 0xFF;
        int lineWidth = 0;
        int start = lineStart >= 0? lineStart : 0;
        int length = lineEnd >= 0? lineEnd : text.length();
        for(int i = start; i < length; ++i)
        {
            int character = text.charAt(i) & 0xFF;
            int glyphIndex;
            if(character > 32)
            {
                glyphIndex = charMap[character] & 0xFF;
            }
            else
            {
                if (character == 32)
                {
                    lineWidth += SPACE_WIDTH;
                    continue;
                }

                if (character == 10)
                {
                    if(lineWidth > textWidth)
                    {
                        textWidth = lineWidth;
                    }

                    lineWidth = 0;
                    lineHeight += lineSpacing + (frameHeights[0] & 0xFF);
                    continue;
                }

                if(character == 1)
                {
                    ++i;
                    continue;
                }

                if (character != 2)
                {
                    continue;
                }

                ++i;
                glyphIndex = text.charAt(i) & 0xFF;
            }
            
            if((glyphIndex >= getCharCount()) || ((glyphCellCount[glyphIndex] & 0xFF) == 0))
            {
                glyphIndex = 0;
            }

            lineWidth += glyphMetrics[(glyphIndex << 2) + 2] & 0xFF;
        }

        if(lineWidth > textWidth)
        {
            textWidth = lineWidth;
        }

        if(textWidth > 0)
        {
            textWidth -= cellDx[0];
        }

        return textWidth;
    }
    
    
    /**
     * Splits the trimmed text into words at spaces, each word but the last keeping its trailing
     * space, then fills lines greedily by the running sum of word widths. A '^' inside a word
     * marks a break point. Example at width 20 with words "aa " (10), "bb " (10) and "cc" (8): the
     * first two fit at exactly 20, "cc" reaches 28 and starts a new line, giving ["aa bb ", "cc"].
     */
    public final String[] splitText(String text, int width)
    {
        String rest;
        String inputString = rest = text.trim();
        int restStart = 0;
        Vector stringVector = new Vector();

        // split into words, each keeping its trailing space
        for(int i = rest.indexOf(32); i != -1; i = (rest = inputString.substring(restStart)).indexOf(32))
        {
            // restStart moves past the space just found, so the next search starts on the
            // remaining text.
            restStart += i + 1;
            stringVector.addElement(rest.substring(0, i + 1));
        }

        stringVector.addElement(inputString.substring(restStart));
        String[] wordArray = new String[stringVector.size()];
        stringVector.copyInto(wordArray);

        int lineWidth = 0;
        stringVector = new Vector();
        StringBuffer stringBuffer = new StringBuffer();
        for(int k = 0; k < wordArray.length; k++)
        {
            lineWidth += getStringWidth(wordArray[k]);

            int breakIndex;

            if(lineWidth > width)
            {
                // '^' marks a forced or preferred break inside a word
                if((breakIndex = wordArray[k].indexOf('^')) != -1)
                {
                    // A line of its own takes the part before the '^' even when that part is too
                    // wide, so the rest moves on.
                    if(stringBuffer.length() == 0 || (lineWidth - getStringWidth(wordArray[k].substring(breakIndex + 1))) <= width)
                    {
                        stringBuffer.append(wordArray[k].substring(0, breakIndex));
                        wordArray[k] = wordArray[k].substring(breakIndex + 1);
                    }
                    stringVector.addElement(stringBuffer.toString());
                }
                else
                {
                    // A single word wider than the limit goes on a line of its own; the k++ here
                    // and the k-- below cancel out, so the next word starts a new line.
                    if(stringBuffer.length() == 0)
                    {
                        stringBuffer.append(wordArray[k++]);
                    }
                    stringVector.addElement((stringBuffer.toString()));
                }

                lineWidth = 0;
                // Steps back so the word, or what remains of it after a '^', is measured again at
                // the start of the new line.
                k--;
                stringBuffer = new StringBuffer();
            }
            else if((breakIndex = wordArray[k].indexOf('^')) != -1)
            {
                stringBuffer.append(wordArray[k].substring(0,breakIndex));
                stringVector.addElement(stringBuffer.toString());
                wordArray[k] = wordArray[k].substring(breakIndex + 1);
                k--;
                lineWidth = 0;
                stringBuffer = new StringBuffer();
            }
            else
            {
                stringBuffer.append(wordArray[k]);
            }
        }

        // The last line is always added, even when it is empty.
        stringVector.addElement(stringBuffer.toString());
        String[] lines = new String[stringVector.size()];
        stringVector.copyInto(lines);

        return lines;
    }

    /**
     * Splits text to maxWidth and draws each line at startX, or only measures when g is null;
     * maxLineWidth and totalTextHeight are left for the caller. The line step uses the static
     * lineHeight, which measureText last set while splitText was measuring widths. areaTop values
     * -1 and -2 switch to horizontal centring and right alignment when not centring vertically.
     */
    public final void drawCenteredText(Graphics g, String text, int startX, int startY, int maxWidth, boolean centerVertically, int areaTop, int areaBottom, int lineGap)
    {
        String[] lines = splitText(text, maxWidth);
        int anchor = 4;
        int calculatedY;
        if(centerVertically)
        {
            // Example: areaTop 0, areaBottom 100, 3 lines, lineHeight 10 and lineGap 2 give 50 -
            // (36 >> 1) = 32. An even line count with a non-zero startY moves up a further half
            // line.
            if(lines.length % 2 != 1 && startY != 0)
            {
                calculatedY = areaTop + ((areaBottom - areaTop) >> 1) - ((lines.length * (lineHeight + lineGap)) >> 1) - ((lineHeight + lineGap) >> 1);
            }
            else
            {
                calculatedY = areaTop + ((areaBottom - areaTop) >> 1) - ((lines.length * (lineHeight + lineGap)) >> 1);
            }
        }
        else
        {
            calculatedY = startY;
            if(areaTop == -1)
            {
                anchor = 1; // horizontally centered
            }
            else if(areaTop == -2)
            {
                anchor = 8; // right aligned
            }
        }

        textY = calculatedY - cellDy[0];
        maxLineWidth = 0;
        for(int i=0; i<lines.length; i++)
        {
            int lineWidth;
            if((lineWidth = getStringWidth(lines[i])) > maxLineWidth)
            {
                maxLineWidth = lineWidth;
            }

            // Without a Graphics, measureText still runs, so lineHeight and textWidth are
            // refreshed for every line.
            if(g != null) // if graphics obj. is provided draw text
            {
                drawTextAligned(g, lines[i], startX, calculatedY, anchor);
            }
            else // just get values
            {
                measureText(lines[i]);
            }

            calculatedY += lineHeight + lineGap;
        }
        totalTextHeight = (lineHeight + lineGap) * lines.length;
    }

    /**
     * Draws the split lines and, before each one, marks the words of highlightedWords (split on
     * spaces) that it finds, in order, with a filled box, an underline or both. The word search
     * starts at the position of the whole phrase in text, counted from the start of the text. A
     * word that is not found in the current line waits for the following lines.
     */
    public final void drawHighlightedText(Graphics g, String text, String highlightedWords, int startX, int startY, int maxWidth, boolean center, int areaTop, int areaBottom, boolean fill, boolean underline, int lineGap)
    {
        String[] lines = splitText(text, maxWidth);
        String[] wordsToHighlight = splitByChar(highlightedWords, ' ');
        int calculatedY;
        if(center)
        {
            if(lines.length % 2 == 1)
            {
                calculatedY = areaTop + ((areaBottom - areaTop) >> 1) - ((lines.length * (lineHeight + lineGap)) >> 1);
            }
            else
            {
                calculatedY = areaTop + ((areaBottom - areaTop) >> 1) - ((lines.length * (lineHeight + lineGap)) >> 1);
            }
        }
        else
        {
            calculatedY = startY;
        }

        textY = calculatedY - cellDy[0];
        int highlightedWordIndex = 0;
        int previousLinesLength = 0;
        maxLineWidth = 0;
        int previousReplaceWidth = 0;
        for(int lineIndex=0; lineIndex<lines.length; lineIndex++)
        {
            int lineWidth;
            if((lineWidth = getStringWidth(lines[lineIndex])) > maxLineWidth)
            {
                maxLineWidth = lineWidth;
            }

            int drawX;
            if(center)
            {
                // In centred mode each line is positioned as (208 - width) >> 1, without using
                // startX.
                drawX = (208 - lineWidth) >> 1;
            }
            else
            {
                drawX = startX;
            }

            while(true)
            {
                // For GameCanvas.nextScreen values 13 and 15, the search start comes from
                // GameCanvas.historyIndex instead.
                int nextHighlightedWordIndex = text.indexOf(highlightedWords);
                if(GameCanvas.nextScreen == 13 || GameCanvas.nextScreen == 15)
                {
                    nextHighlightedWordIndex = GameCanvas.historyIndex;
                }

                // Stops at the first word that is missing from this line or found only before the
                // search start; previousLinesLength converts positions within the line into
                // positions within the text.
                if(highlightedWordIndex >= wordsToHighlight.length || lines[lineIndex].indexOf(wordsToHighlight[highlightedWordIndex]) < 0 ||
                   previousLinesLength + lines[lineIndex].indexOf(wordsToHighlight[highlightedWordIndex], nextHighlightedWordIndex - previousLinesLength + previousReplaceWidth) < nextHighlightedWordIndex)
                {
                    break;
                }

                if(fill)
                {
                    if(underline)
                    {
                        // With underline set the box is filled white; otherwise it uses whatever
                        // color the Graphics already has.
                        g.setColor(0xFFFFFF);
                    }
                    g.fillRect(drawX - 3 + getStringWidth(lines[lineIndex].substring(0, lines[lineIndex].indexOf(wordsToHighlight[highlightedWordIndex], nextHighlightedWordIndex - previousLinesLength + previousReplaceWidth))),
                            calculatedY, getStringWidth(wordsToHighlight[highlightedWordIndex]) + 3, lineHeight + 5);
                }
                if(underline)
                {
                    g.setColor(0);
                    g.drawLine(drawX - 3
                            + getStringWidth(lines[lineIndex].substring(0, lines[lineIndex].indexOf(wordsToHighlight[highlightedWordIndex], text.indexOf(highlightedWords) - previousLinesLength + previousReplaceWidth))),
                            calculatedY - 1 + lineHeight + 3,
                            getStringWidth(wordsToHighlight[highlightedWordIndex]) + drawX - 1
                            + getStringWidth(lines[lineIndex].substring(0, lines[lineIndex].indexOf(wordsToHighlight[highlightedWordIndex], text.indexOf(highlightedWords) - previousLinesLength + previousReplaceWidth))),
                            calculatedY - 1 + lineHeight + 3);
                }
                if(GameCanvas.nextScreen == 17 || GameCanvas.nextScreen == 18)
                {
                    // For nextScreen values 17 and 18, the search start moves past each
                    // highlighted word and one separator.
                    previousReplaceWidth += wordsToHighlight[highlightedWordIndex].length() + 1;
                }
                highlightedWordIndex++;
            }

            drawTextAligned(g, lines[lineIndex], drawX, calculatedY, 4);
            calculatedY += lineHeight + lineGap;
            previousLinesLength += lines[lineIndex].length();
        }

        totalTextHeight = (lineHeight + lineGap) * lines.length;
    }

    /**
     * Centres the lines in the area vertically and as (208 - width) >> 1 horizontally. charsDrawn
     * holds each line's starting position in the text. With showMarks, each mark gets a green box,
     * or a red one when given and expected differ for that mark. Otherwise cursorPos positions a
     * cursor that blinks by redrawing the background over a small clipped box.
     */
    public final void drawMarkedText(Graphics g, String text, int x, int y, int maxWidth, int areaTop, int areaBottom, int lineGap, int[] marks, boolean showMarks, int[] given, int[] expected, int cursorPos)
    {
        String[] lines;
        int calculatedY;
        if((lines = splitText(text, maxWidth)).length % 2 == 1)
        {
            calculatedY = areaTop + ((areaBottom - areaTop) >> 1) - ((lines.length * (lineHeight + lineGap)) >> 1);
        }
        else
        {
            calculatedY = areaTop + ((areaBottom - areaTop) >> 1) - ((lines.length * (lineHeight + lineGap)) >> 1);
        }

        textY = calculatedY - cellDy[0];
        int charsDrawn = 0;
        for(int lineIndex = 0; lineIndex < lines.length; lineIndex++)
        {
            int drawX = (208 - getStringWidth(lines[lineIndex])) >> 1;
            int markX = -1;
            if(showMarks)
            {
                // marks holds (text position, width) pairs
                for(int markIndex = 0; markIndex < marks.length; markIndex += 2)
                {
                    // A mark applies only to the line whose character range strictly contains its
                    // position.
                    if(charsDrawn < marks[markIndex] && charsDrawn + lines[lineIndex].length() > marks[markIndex])
                    {
                        markX = drawX + getStringWidth(lines[lineIndex].substring(0, marks[markIndex] - charsDrawn - 1));
                        g.setColor(0x00FF00);
                        // given and expected hold one value per mark, indexed by the mark's pair
                        // number markIndex / 2.
                        if(given[markIndex / 2] != expected[markIndex / 2])
                        {
                            g.setColor(0xFF0000);
                        }
                        g.fillRect(markX, calculatedY, marks[markIndex + 1], lineHeight + 4);
                    }
                }
            }
            else if(cursorPos != -1 && charsDrawn < cursorPos && charsDrawn + lines[lineIndex].length() > cursorPos)
            {
                // The cursor x is the width of the line's text up to one character before
                // cursorPos.
                markX = drawX + getStringWidth(lines[lineIndex].substring(0, cursorPos - charsDrawn - 1));
            }

            drawTextAligned(g, lines[lineIndex], drawX, calculatedY, 4);

            // blinking cursor
            if(!GameCanvas.clockPaused && !showMarks && markX > -1 && GameCanvas.animTick % 6 > 2)
            {
                // Shown while animTick % 6 is 3, 4 or 5, half of each six-frame cycle.
                g.setColor(0xFFFFFF);
                // The cursor box is as wide as glyph 63's advance, and redrawing the background
                // through this clip is what covers the text under it.
                g.setClip(markX, calculatedY, getGlyphAdvance(63), lineHeight + lineGap);
                GameCanvas.drawSprite(g, GameCanvas.backgroundSprite, GameCanvas.boardOffsetX, 0, 0, false);
                // The clip is reset to a fixed 240 x 320 rectangle, not to the clip that was set
                // before.
                g.setClip(0, 0, 240, 320);
            }

            calculatedY += lineHeight + lineGap;
            charsDrawn += lines[lineIndex].length();
        }

        totalTextHeight = (lineHeight + lineGap) * lines.length;
    }

    /**
     * Splits on every occurrence of target, keeping empty parts; at most 10 parts fit. partCount
     * ends as the separator count + 1, so "a b c" gives three parts.
     */
    public final String[] splitByChar(String text, char target)
    {
        String[] wordArray = new String[10];
        int partCount = 0;
        int partStart = 0;
        int i = 0;
        do
        {
            partCount++;
            if(text.indexOf(target, partStart) < 0) break;

            wordArray[i++] = text.substring(partStart, text.indexOf(target, partStart));
            partStart = text.indexOf(target, partStart) + 1;
        }
        while(true);

        // The part after the last separator is always stored, so "a  b" gives "a", "" and "b".
        wordArray[i] = text.substring(partStart, text.length());
        String[] stringArray = new String[partCount];
        while(partCount > 0)
        {
            // --partCount on the left is evaluated before the right side, so both sides use the
            // same index.
            stringArray[--partCount] = wordArray[partCount];
        }

        return stringArray;
    }

    /**
     * Because this goes through measureText, it also resets lineHeight and follows any lineStart
     * and lineEnd limits that are set.
     */
    public final int getStringWidth(String input)
    {
        measureText(input);
        return textWidth;
    }

    /**
     * Indexes at or above paletteCount are ignored and keep the current palette.
     */
    public final void setPalette(int palette)
    {
        if(palette < paletteCount)
        {
            currentPalette = palette;
        }
    }
}
