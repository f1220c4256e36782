/*
 * Parses a sprite sheet from a byte array and draws it with MIDP Graphics, and also lays out and
 * draws text with the sheet's glyph groups. loadData reads frames (pixel images or coloured
 * rectangles), cells that place frames or nested groups, groups with bounding boxes, animation
 * records and sequences, then palettes and pixel blocks. Frame images are made per palette in one
 * of three ways: all at once by buildImages, one at a time while drawing, or through static cache
 * rings shared by the sheets that select the same slot. drawFrame turns a sequence frame into a
 * group, drawGroup walks that group's cells and recurses into nested groups, and drawCell paints
 * each frame. layoutText writes the static line tables, textHeight and maxLineWidth, which
 * drawTextLayout reads right after it; all instances share these statics.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {
    /**
     * Decode buffer that decodePixels fills and returns. Nothing in this class allocates it, so it
     * must hold at least width * height entries for the largest frame, and each decode overwrites
     * the previous result.
     */
    static int[] scratchPixels;
    /**
     * Width in pixels of the widest line from the last layoutText call, less one charSpacing.
     */
    static int maxLineWidth;
    /**
     * Height of the lines counted by the last layoutText call, less one lineSpacing.
     */
    static int textHeight;
    /**
     * regionX and regionY exist only when header flag 0x2 is set. They give each frame's source
     * position in the single sheet image drawn in the single-image mode.
     */
    private byte[] regionX;   // regionX[frame]
    private byte[] regionY;   // regionY[frame]
    /**
     * Number of cells in each group, read unsigned.
     */
    private byte[] groupSizes;   // groupSizes[groupIdx]
    /**
     * Index of each group's first cell, counted in cells; it is multiplied by 4, or by 5 when
     * packed, to get a byte offset into cellData.
     */
    short[] groupStarts;   // groupStarts[groupIdx]
    /**
     * Four bytes per group: signed x, signed y, unsigned width and unsigned height of the group's
     * box. computeGroupRect and getGlyphWidth read it.
     */
    private byte[] groupBounds;
    /**
     * Cells of 4 bytes, or 5 when packed. Byte 0 is the low byte of the child index, bytes 1 and 2
     * are the signed dx and dy, and a packed cell has a palette index next. The last byte is the
     * flag byte: bits 0..3 are flip bits, bit 4 marks a nested group, and bits 6..7 become bits
     * 8..9 of the child index.
     */
    byte[] cellData;
    byte[] sequenceLengths;   // sequenceLengths[aniIdx]
    short[] sequenceStarts;   // sequenceStarts[aniIdx]
    /**
     * Animation records of 5 bytes each: the low byte of the group, the duration, the signed x and
     * y offsets, and a flag byte with flip bits in bits 0..3 and the top two bits of the group
     * index in bits 6..7.
     */
    byte[] frameData;
    /**
     * frameWidth and frameHeight are read unsigned for images. For rectangle frames they are the
     * rectangle's size.
     */
    byte[] frameWidth;
    byte[] frameHeight;
    /**
     * Stays 0 unless header flag 0x1 is set. With no frames, loadData reads no palettes or pixels.
     */
    int frameCount;
    /**
     * One ARGB table per palette. Only the non-single-image path of loadData fills it.
     */
    private int[][] palettes;
    /**
     * Comes from header flag 0x4000. It makes each cell 5 bytes wide, makes drawGroup take a
     * palette from each cell, and makes buildImages build every palette.
     */
    boolean packed;
    private boolean hasAlpha;   // set when a palette entry lacks the opaque bit
    int paletteCount;
    /**
     * Holds every frame's encoded block back to back, located through pixelOffsets. In
     * single-image mode it holds the bytes of one whole image instead, and buildImages patches
     * palette records into it.
     */
    private byte[] pixelData;
    /**
     * Format tag that selects the decoder in decodePixels.
     */
    private short pixelFormat;
    /**
     * Indexed as images[palette][frame]. In single-image mode each palette row has one entry,
     * which holds the whole sheet.
     */
    private Image[][] images;
    /**
     * Single-image mode only. It holds paletteCount records, each a colour part followed by an
     * alpha part.
     */
    private byte[] paletteRecords;
    /**
     * Current palette for decodePixels and drawCell. Fonts also use it as the text style, set by
     * the backslash-digit escapes.
     */
    private int paletteIndex;
    private int paletteSize;
    private int flags;
    /**
     * Kind of each frame: 0 for a pixel image, 1 for a filled rectangle, 2 for an outlined
     * rectangle.
     */
    private byte[] fillTypes;
    /**
     * ARGB colour of each rectangle frame. It is null when the sheet has no rectangle frames,
     * which is safe because drawCell reads it only for fill types 1 and 2.
     */
    private int[] fillColors;
    private int[] pixelOffsets;
    /**
     * One ring of keys per cache slot. Each key packs palette << 10 with a 10-bit frame index, and
     * -1 marks an empty position.
     */
    private static short[][] cacheKeys;
    /**
     * Next ring position to overwrite in each slot.
     */
    private static int[] cacheCursors;
    private static int[] cacheSizes;
    /**
     * The sheet whose images array holds the entry at each ring position, so that an eviction can
     * clear it in that sheet.
     */
    private static SpriteSheet[][] cacheOwners;
    /**
     * Ring used by this sheet. At -1 a frame decoded while drawing is drawn and then dropped, not
     * stored.
     */
    int cacheSlot;
    /**
     * Maps the three low flip bits to Sprite transform constants for Graphics.drawRegion. Bit 0
     * alone gives 2 (TRANS_MIRROR) and bits 0 and 1 together give 3 (TRANS_ROT180).
     */
    private static int[] transformMap;
    private int lineSpacing;
    private int charSpacing;

    /**
     * Raw characters of each laid-out line, counting backslashes and break characters. They are
     * stored as bytes and read with & 0xFF when drawn.
     */
    static byte[] lineCharCounts = new byte[50];
    /**
     * Pixel width of each laid-out line, including charSpacing after each glyph.
     */
    static short[] lineWidths = new short[50];
    /**
     * Full-width punctuation that layoutText keeps from starting a wrapped line.
     */
    private char[] punctuation;
    /**
     * Number of primary buckets in hashTable. lookupHash takes the code modulo this value.
     */
    private static short hashModulus;
    /**
     * Each bucket is a flat array of (character code, glyph group) pairs. The primary pair is at
     * 0..1 and any overflow pairs follow it.
     */
    private static short[][] hashTable;

    /**
     * Draws characters above 255. It must be set before such text reaches drawTextLayout.
     */
    public static BitmapFont bitmapFont = null;

    static {
        SpriteSheet.transformMap = new int[] { 0, 2, 1, 3, 5, 7, 4, 6 };
    }

    /**
     * Each sheet starts outside any cache ring, with zero line and character spacing.
     */
    SpriteSheet() {
        this.cacheSlot = -1;
        this.lineSpacing = 0;
        this.charSpacing = 0;
        this.punctuation = new char[] { '\uff0c', '\uff1b', '\uff01', '\uff1f', '\u3002', '\u2026', '\uff1a' };//"，；！？。…："
    }

    /**
     * The cursor pos ends the header at pos + 6 while the header fields are taken from offsets
     * 2..7, so the sheet must begin at index 0 of data. Flag 0x4000 makes each cell 5 bytes
     * instead of 4.
     */
    final void loadData(final byte[] data, int pos) {
        // Nothing reads bytes 0 and 1. pos moves past them and past the four flag bytes.
        ++pos;
        ++pos;
        ++pos;
        // the header flags are read from the fixed offsets 2..5
        final int headerFlags = (data[2] & 0xFF) + ((data[3] & 0xFF) << 8) + ((data[4] & 0xFF) << 16) + ((data[5] & 0xFF) << 24);
        pos += 3;
        this.flags = headerFlags;
        if ((headerFlags & 0x4000) != 0x0) {
            this.packed = true;
        } else {
            this.packed = false;
        }
        // Without flag 0x1 frameCount stays 0, and loading stops after the sequence table.
        if ((headerFlags & 0x1) != 0x0) {
            pos += 2;
            this.frameCount = (data[6] & 0xFF) + ((data[7] & 0xFF) << 8);
            if (this.frameCount > 0) {
                if ((headerFlags & 0x2) != 0x0) {
                    this.regionX = new byte[this.frameCount];
                    this.regionY = new byte[this.frameCount];
                }
                this.frameWidth = new byte[this.frameCount];
                this.frameHeight = new byte[this.frameCount];
                this.fillTypes = new byte[this.frameCount];
                this.fillColors = new int[this.frameCount];
                boolean noRectangles = true;
                for (int i = 0; i < this.frameCount; ++i) {
                    // A first byte of -1 starts an outlined rectangle and -2 starts a filled one.
                    // Each is 7 bytes: the marker, blue, green, red, alpha, width and height.
                    final byte firstByte = data[pos++];
                    if (firstByte == -1) {
                        final int blue = data[pos++] & 0xFF;
                        final int green = data[pos++] & 0xFF;
                        final int red = data[pos++] & 0xFF;
                        final byte alpha = data[pos++];
                        this.frameWidth[i] = data[pos++];
                        this.frameHeight[i] = data[pos++];
                        this.fillTypes[i] = 2;
                        // Packs the four channels as ARGB; blue 0x10, green 0x20, red 0x30 and
                        // alpha 0xFF give 0xFF302010.
                        this.fillColors[i] = ((alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF));
                        noRectangles = false;
                    } else if (firstByte == -2) {
                        final int blue = data[pos++] & 0xFF;
                        final int green = data[pos++] & 0xFF;
                        final int red = data[pos++] & 0xFF;
                        final byte alpha = data[pos++];
                        this.frameWidth[i] = data[pos++];
                        this.frameHeight[i] = data[pos++];
                        this.fillTypes[i] = 1;
                        this.fillColors[i] = ((alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF));
                        noRectangles = false;
                    } else {
                        // An image frame is 4 bytes (x, y, width, height) with flag 0x2, else 2
                        // bytes (width, height). An x byte of 254 or 255 would be read as a
                        // rectangle marker.
                        if ((headerFlags & 0x2) != 0x0) {
                            this.regionX[i] = firstByte;
                            this.regionY[i] = data[pos++];
                            this.frameWidth[i] = data[pos++];
                            this.frameHeight[i] = data[pos++];
                        } else {
                            this.frameWidth[i] = firstByte;
                            this.frameHeight[i] = data[pos++];
                        }
                        this.fillTypes[i] = 0;
                    }
                }
                // fillColors is dropped when every frame is an image.
                if (noRectangles) {
                    this.fillColors = null;
                }
            }
        }
        // Cell count as 16-bit little-endian. The cells are copied raw, 5 bytes each when packed
        // and 4 otherwise.
        int count = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
        if (count > 0) {
            if (this.packed) {
                this.cellData = new byte[count * 5];
            } else {
                this.cellData = new byte[count << 2];
            }
            System.arraycopy(data, pos, this.cellData, 0, this.cellData.length);
            pos += this.cellData.length;
        }
        // Each group entry is 4 bytes: size, one skipped byte and a 16-bit start. The bounds for
        // all groups follow the whole table, four bytes per group.
        count = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
        if (count > 0) {
            this.groupSizes = new byte[count];
            this.groupStarts = new short[count];
            for (int j = 0; j < count; ++j) {
                this.groupSizes[j] = data[pos++];
                ++pos;
                this.groupStarts[j] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            }
            count <<= 2;
            this.groupBounds = new byte[count];
            for (int k = 0; k < count; ++k) {
                this.groupBounds[k] = data[pos++];
            }
        }
        // Animation record count. The records are copied raw at 5 bytes each.
        int animCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
        if (animCount > 0) {
            this.frameData = new byte[animCount * 5];
            System.arraycopy(data, pos, this.frameData, 0, this.frameData.length);
            pos += this.frameData.length;
        }
        // Each sequence entry is 4 bytes: length, one skipped byte and a 16-bit start index into
        // the records.
        animCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
        if (animCount > 0) {
            this.sequenceLengths = new byte[animCount];
            this.sequenceStarts = new short[animCount];
            for (int seq = 0; seq < animCount; ++seq) {
                this.sequenceLengths[seq] = data[pos++];
                ++pos;
                this.sequenceStarts[seq] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            }
        }
        // A sheet with no frames carries no palette or pixel section.
        if (this.frameCount <= 0) {
            return;
        }
        // Single-image mode: a 16-bit length and the image bytes, then the palette count and size,
        // then the raw palette records. A size byte of 0 means 256, giving records of 256 * 3 + 4
        // + 256 + 4 = 1036 bytes each.
        if ((headerFlags & 0x20000000) != 0x0) {
            final int imageLength = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            this.pixelData = new byte[imageLength];
            System.arraycopy(data, pos, this.pixelData, 0, imageLength);
            pos += imageLength;
            this.paletteCount = (data[pos++] & 0xFF);
            this.paletteSize = (data[pos++] & 0xFF);
            if (this.paletteSize == 0) {
                this.paletteSize = 256;
            }
            this.paletteRecords = new byte[this.paletteCount * (this.paletteSize * 3 + 4 + this.paletteSize + 4)];
            System.arraycopy(data, pos, this.paletteRecords, 0, this.paletteCount * (this.paletteSize * 3 + 4 + this.paletteSize + 4));
            return;
        }
        // Only format 21781 fills colours. Under any other tag each palette stays all zeros, so
        // every entry is fully transparent black.
        final short paletteFormat = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
        this.paletteCount = (data[pos++] & 0xFF);
        this.paletteSize = (data[pos++] & 0xFF);
        // Both images and palettes are indexed by palette.
        if (this.paletteCount != 0) {
            this.palettes = new int[this.paletteCount][];
        }
        for (int palette = 0; palette < this.paletteCount; ++palette) {
            this.palettes[palette] = new int[this.paletteSize];
            if (paletteFormat == 21781) {
                for (int entry = 0; entry < this.paletteSize; ++entry) {
                    // Bit 15 marks the colour opaque, and bits 10..14, 5..9 and 0..4 are 5-bit
                    // red, green and blue moved to the top of each 8-bit channel. For example
                    // 0xFC00 becomes 0xFFF80000.
                    final int color16 = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                    int alpha = -16777216;
                    if ((color16 & 0x8000) != 0x8000) {
                        // A single transparent entry in any palette sets hasAlpha. hasAlpha then
                        // decides alpha processing in createRGBImage for every frame of the sheet.
                        alpha = 0;
                        this.hasAlpha = true;
                    }
                    this.palettes[palette][entry] = (alpha | (color16 & 0x7C00) << 9 | (color16 & 0x3E0) << 6 | (color16 & 0x1F) << 3);
                }
            }
        }
        // Tag for how the frame blocks are encoded. decodePixels compares it with its known tags.
        this.pixelFormat = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
        if (this.frameCount <= 0) {
            return;
        }
        this.pixelOffsets = new int[this.frameCount];
        int pixelTotal = 0;
        // The first pass walks the 16-bit length prefixes without moving pos, to size pixelData and
        // record where each frame starts. The second pass then copies the same blocks. Every
        // frame, including rectangle frames, has a prefix.
        for (int peek = pos, module = 0; module < this.frameCount; ++module) {
            final int length = (data[peek++] & 0xFF) + ((data[peek++] & 0xFF) << 8);
            this.pixelOffsets[module] = pixelTotal;
            peek += length;
            pixelTotal += length;
        }
        this.pixelData = new byte[pixelTotal];
        for (int module = 0; module < this.frameCount; ++module) {
            final int length = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            System.arraycopy(data, pos, this.pixelData, this.pixelOffsets[module], length);
            pos += length;
        }
    }

    /**
     * Drops the encoded sources and palettes but keeps built images. Afterwards decodePixels
     * returns null, so buildImages skips frames that have no image and drawCell leaves them
     * undrawn. System.gc only asks the VM to collect.
     */
    final void release() {
        this.pixelData = null;
        this.pixelOffsets = null;
        if (this.palettes != null) {
            for (int i = 0; i < this.palettes.length; ++i) {
                this.palettes[i] = null;
            }
        }
        this.palettes = null;
        this.paletteRecords = null;
        System.gc();
    }

    /**
     * lastFrame is the last frame to build for palette, inclusive, with -1 meaning all frames.
     * Packed sheets build every palette at once, because their cells choose a palette while
     * drawing.
     */
    final void buildImages(int palette, final int n2, int lastFrame, final int sourcePalette) {
        if (this.frameCount == 0) {
            return;
        }
        if (lastFrame == -1) {
            lastFrame = this.frameCount - 1;
        }
        // The row array is made once per sheet, with one row per palette. The rows themselves are
        // filled in below or by selectCacheSlot.
        if (this.images == null) {
            this.images = new Image[this.paletteCount][];
        }
        // In single-image mode each palette gets one Image of the whole sheet, made from pixelData
        // with that palette's record copied in.
        if ((this.flags & 0x20000000) != 0x0) {
            if (this.images[palette] == null) {
                this.images[palette] = new Image[1];
            }
            final int colorPart = this.paletteSize * 3 + 4;
            final int alphaPart = this.paletteSize + 4;
            // A palette record is its colours (3 bytes each) and then its alpha values (1 byte
            // each), each part followed by 4 more bytes. With a 16-entry palette, colorPart is 52
            // and alphaPart is 20, so each palette record in paletteRecords is 72 bytes. Its two
            // parts are written over pixelData at byte 41 and at byte 41 + colorPart + 8, and then
            // the whole buffer is decoded as one image.
            System.arraycopy(this.paletteRecords, palette * (colorPart + alphaPart), this.pixelData, 33 + 8, colorPart);
            System.arraycopy(this.paletteRecords, palette * (colorPart + alphaPart) + colorPart, this.pixelData, 33 + 8 + colorPart + 8, alphaPart);
            this.images[palette][0] = Image.createImage(this.pixelData, 0, this.pixelData.length);
            return;
        }
        // With sourcePalette >= 0, frames 0..lastFrame share the image objects of that palette;
        // images[palette] must already hold at least lastFrame + 1 entries.
        if (sourcePalette >= 0) {
            for (int i = 0; i <= lastFrame; ++i) {
                this.images[palette][i] = this.images[sourcePalette][i];
            }
            return;
        }
        // Normally only the requested palette is built. Packed sheets build palettes
        // 0..paletteCount-1.
        int endPalette = palette + 1;
        int firstPalette = palette;
        if (this.packed) {
            endPalette = this.paletteCount;
            firstPalette = 0;
        }
        // decodePixels reads paletteIndex, so the loop sets it for each palette and puts the
        // caller's value back afterwards.
        final int savedPaletteIndex = this.paletteIndex;
        for (int j = firstPalette; j < endPalette; ++j) {
            if (this.images[j] == null) {
                this.images[j] = new Image[this.frameCount];
            }
            this.paletteIndex = j;
            for (int k = 0; k <= lastFrame; ++k) {
                // When GameEngine.modulePaletteMask is set, bit j of a frame's mask decides
                // whether that frame is built for palette j. Only fill type 0 frames get images.
                if ((GameEngine.modulePaletteMask == null || (GameEngine.modulePaletteMask[k] >> j & 0x1) != 0x0) && this.fillTypes[k] == 0) {
                    final int width = this.frameWidth[k] & 0xFF;
                    final int height = this.frameHeight[k] & 0xFF;
                    // A frame of zero width or height gets no image. So do rectangle frames,
                    // through the fill-type test above.
                    if (width > 0 && height > 0) {
                        final int[] pixels = this.decodePixels(k);
                        if (pixels == null) {
                            // A null decode, after release or with a missing palette, leaves that
                            // entry null.
                            continue;
                        }
                        this.images[j][k] = Image.createRGBImage(pixels, width, height, this.hasAlpha);
                    }
                }
            }
        }
        this.paletteIndex = savedPaletteIndex;
    }

    final int getFrameDuration(final int sequence, final int frame) {
        // Byte 1 of the frame's 5-byte record, read unsigned, is its duration.
        return this.frameData[(this.sequenceStarts[sequence] + frame) * 5 + 1] & 0xFF;
    }

    final int getSequenceLength(final int sequence) {
        return this.sequenceLengths[sequence] & 0xFF;
    }

    /**
     * Returns the frame active at the given time, using byte 1 of each sequence entry as its
     * duration. With durations 2 and 3 (total 5), time 7 reduces to 2, which falls in frame 1,
     * since frame 0 covers 0..1. A sequence whose durations sum to 0 throws ArithmeticException.
     */
    final int pickFrame(final int sequence, final long time) {
        int i = 0;
        int total = 0;
        while (i < this.getSequenceLength(sequence)) {
            total += this.getFrameDuration(sequence, i);
            ++i;
        }
        // A negative time gives a negative remainder. Then the loop below never runs and -1 is
        // returned.
        long remaining = time % total;
        int j;
        for (j = 0; remaining >= 0L && j < this.getSequenceLength(sequence); ++j) {
            remaining -= this.getFrameDuration(sequence, j);
        }
        // The loop stops one step after the frame whose duration took remaining below zero. With
        // durations 2 and 3, a remainder of 0 stops with j at 1 and returns frame 0.
        return j - 1;
    }

    /**
     * Only characters 0..255 use their group's width from groupBounds; all others are a fixed 14
     * pixels.
     */
    private int getGlyphWidth(final int group, final int charCode) {
        if (charCode <= 255 && charCode >= 0) {
            return this.groupBounds[(group << 2) + 2] & 0xFF;
        }
        return 14;
    }

    /**
     * Flag 0x20 makes the frame's own offset replace offsetX/offsetY, with its sign chosen by the
     * flip bits.
     */
    final void computeFrameRect(final int[] rect, final int sequence, final int frame, final int x, final int y, int flags, int offsetX, int offsetY) {
        // Byte offset of this frame's 5-byte animation record.
        final int record = (this.sequenceStarts[sequence] + frame) * 5;
        // The group index has 10 bits: the record's low byte plus bits 6..7 of its flag byte. A
        // low byte of 0x05 with flag 0x80 gives 0x205.
        final int group = this.frameData[record] & 0xFF | (this.frameData[record + 4] & 0xC0) << 2;
        if ((flags & 0x20) != 0x0) {
            if ((flags & 0x1) != 0x0) {
                offsetX = 0 + this.frameData[record + 2];
            } else {
                offsetX = 0 - this.frameData[record + 2];
            }
            if ((flags & 0x2) != 0x0) {
                offsetY = 0 + this.frameData[record + 3];
            } else {
                offsetY = 0 - this.frameData[record + 3];
            }
        }
        // The record's flip bits are XORed with the caller's, so a flipped record inside a flipped
        // draw comes out unflipped.
        flags ^= (this.frameData[record + 4] & 0xF);
        this.computeGroupRect(rect, group, x, y, flags, offsetX, offsetY);
    }

    /**
     * Writes left, top, right and bottom in 8.8 fixed point. The position x, y is already fixed
     * point, while bounds and offsets are pixels shifted by 8. A flip mirrors the box about the
     * origin, so a box from x -3 with width 10 spans -7..3 instead of -3..7.
     */
    final void computeGroupRect(final int[] rect, final int group, final int x, final int y, int flags, int offsetX, int offsetY) {
        int pos = group << 2;
        final int boundX = this.groupBounds[pos++];
        final int boundY = this.groupBounds[pos++];
        final int width = this.groupBounds[pos++] & 0xFF;
        final int height = this.groupBounds[pos++] & 0xFF;
        if ((flags & 0x1) != 0x0) {
            offsetX += boundX + width;
        } else {
            offsetX -= boundX;
        }
        if ((flags & 0x2) != 0x0) {
            offsetY += boundY + height;
        } else {
            offsetY -= boundY;
        }
        rect[0] = x - (offsetX << 8);
        rect[1] = y - (offsetY << 8);
        rect[2] = rect[0] + (width << 8);
        rect[3] = rect[1] + (height << 8);
    }

    /**
     * Writes the frame's unflipped box with its top-left at x, y, with x and y already in 8.8
     * fixed point and the size shifted by 8.
     */
    final void setRect(final int[] rect, final int module, final int x, final int y) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = x + ((this.frameWidth[module] & 0xFF) << 8);
        rect[3] = y + ((this.frameHeight[module] & 0xFF) << 8);
    }

    /**
     * Draws a vertical flip by reading the region and swapping its rows top to bottom; for odd
     * heights the middle row stays in place. A w*h buffer is allocated on every call. Once the
     * region is read, srcX and srcY are reused as the offsets of the two rows being swapped.
     */
    private static void drawFlippedImage(final Graphics graphics, final Image image, int srcX, int srcY, final int width, final int height, final int x, final int y) {
        final int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, srcX, srcY, width, height);
        for (srcY = (height - 1) * width, srcX = 0; srcX < srcY; srcX += width, srcY -= width) {
            for (int j = 0; j < width; ++j) {
                final int pixel = pixels[srcX + j];
                pixels[srcX + j] = pixels[srcY + j];
                pixels[srcY + j] = pixel;
            }
        }
        // drawRGB is called with processAlpha true, so transparent pixels of the flipped copy are
        // not drawn.
        graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
    }

    /**
     * Unlike computeFrameRect, this always applies the record's offsets. Each offset is negated
     * unless its flip bit is set, then subtracted from the position: an x offset of 5 draws at x +
     * 5, or at x - 5 when flipped horizontally.
     */
    final void drawFrame(final Graphics graphics, final int sequence, final int frame, final int x, final int y, int flags, int offsetX, int offsetY) {
        final int record = (this.sequenceStarts[sequence] + frame) * 5;
        final int group = this.frameData[record] & 0xFF | (this.frameData[record + 4] & 0xC0) << 2;
        if ((flags & 0x1) != 0x0) {
            offsetX = 0 + this.frameData[record + 2];
        } else {
            offsetX = 0 - this.frameData[record + 2];
        }
        if ((flags & 0x2) != 0x0) {
            offsetY = 0 + this.frameData[record + 3];
        } else {
            offsetY = 0 - this.frameData[record + 3];
        }
        flags ^= (this.frameData[record + 4] & 0xF);
        this.drawGroup(graphics, group, x - offsetX, y - offsetY, flags, offsetX, offsetY);
    }

    final void drawGroup(final Graphics graphics, final int group, final int initialX, final int initialY, final int flip, final int offsetX, final int offsetY) {
        // Draws every cell of the group in order, so later cells are painted over earlier ones.
        final int count = this.groupSizes[group] & 0xFF;
        for (int i = 0; i < count; ++i) {
            int offset;
            if (this.packed) {
                offset = (this.groupStarts[group] + i) * 5;
            } else {
                offset = (this.groupStarts[group] + i << 2);
            }
            // The flag byte is the last byte of the cell: byte 4 when packed and byte 3 otherwise.
            final int cellFlags = this.cellData[offset + (this.packed ? 4 : 3)] & 0xFF;
            // The child index gets 10 bits the same way as animation records, with flag bits 6..7
            // as bits 8..9.
            final int child = this.cellData[offset] & 0xFF | (cellFlags & 0xC0) << 2;
            int x;
            int y;
            // A flip mirrors the cell's offset around the group origin.
            if ((flip & 0x1) != 0x0) {
                x = initialX - this.cellData[offset + 1];
            } else {
                x = initialX + this.cellData[offset + 1];
            }
            if ((flip & 0x2) != 0x0) {
                y = initialY - this.cellData[offset + 2];
            } else {
                y = initialY + this.cellData[offset + 2];
            }
            // A packed cell sets paletteIndex for itself and for the cells drawn after it. The
            // value stays set after the draw returns.
            if (this.packed) {
                this.paletteIndex = this.cellData[offset + 3];
            }
            // A nested group is drawn from the cell's position with the cell's flip bits XORed
            // into the inherited ones.
            if ((cellFlags & 0x10) != 0x0) {
                // the cell refers to a nested group
                this.drawGroup(graphics, child, x, y, flip ^ (cellFlags & 0xF), offsetX, offsetY);
            } else {
                // When mirrored, the frame's left or top edge moves back by its size so that it
                // covers the mirrored box. For example, dx 4 and width 10 span -14..-4 instead of
                // 4..14.
                if ((flip & 0x1) != 0x0) {
                    x -= (this.frameWidth[child] & 0xFF);
                }
                if ((flip & 0x2) != 0x0) {
                    y -= (this.frameHeight[child] & 0xFF);
                }
                this.drawCell(graphics, child, x, y, flip ^ (cellFlags & 0xF));
            }
        }
    }

    final void drawCell(final Graphics graphics, final int module, final int x, final int y, final int flip) {
        // Fill type 0 draws pixels, either from the single sheet image or from a per-frame image.
        if (this.fillTypes[module] == 0) {
            if ((this.flags & 0x20000000) != 0x0) {
                final int width = this.frameWidth[module] & 0xFF;
                final int height = this.frameHeight[module] & 0xFF;
                if (width > 0 && height > 0) {
                    // The sheet image for the current palette is built the first time a frame of
                    // it is drawn. buildImages ignores its other arguments in this mode.
                    if (this.images == null || this.images[this.paletteIndex] == null) {
                        this.buildImages(this.paletteIndex, 0, 0, 0);
                    }
                    final Image image = this.images[this.paletteIndex][0];
                    // Flip value 2, a vertical flip alone, is drawn through drawFlippedImage.
                    // Every other combination goes through drawRegion with a mapped transform.
                    if ((flip & 0x7) == 0x2) {
                        drawFlippedImage(graphics, image, this.regionX[module] & 0xFF, this.regionY[module] & 0xFF, width, height, x, y);
                    } else {
                        // Only the frame's region is cut from the sheet image. Anchor 0 places its
                        // top-left at x, y.
                        graphics.drawRegion(image, this.regionX[module] & 0xFF, this.regionY[module] & 0xFF, width, height, SpriteSheet.transformMap[flip & 0x7], x, y, 0);
                    }
                }
            } else {
                final int width = this.frameWidth[module] & 0xFF;
                final int height = this.frameHeight[module] & 0xFF;
                if (width > 0 && height > 0) {
                    Image image = null;
                    // A stored image is used when there is one. Otherwise the frame is decoded now
                    // and turned into an Image.
                    if (this.images != null && this.images[this.paletteIndex] != null) {
                        image = this.images[this.paletteIndex][module];
                    }
                    if (image == null) {
                        final int[] pixels = this.decodePixels(module);
                        if (pixels == null) {
                            return;
                        }
                        image = Image.createRGBImage(pixels, width, height, this.hasAlpha);
                    }
                    // With a cache slot, a frame decoded here is kept in images and recorded in
                    // the ring, and the entry at the cursor is evicted. This relies on
                    // selectCacheSlot having made every images row.
                    if (this.cacheSlot >= 0 && this.images[this.paletteIndex][module] == null) {
                        // evict the image previously held in this ring-buffer slot
                        final short oldKey = SpriteSheet.cacheKeys[this.cacheSlot][SpriteSheet.cacheCursors[this.cacheSlot]];
                        // The key is split back into palette (bits 10 and up) and frame (the low
                        // 10 bits). Empty positions hold -1 and have no owner, so the owner check
                        // skips them.
                        final int oldPalette = oldKey >> 10;
                        final int oldModule = oldKey & 0x3FF;
                        if (oldModule >= 0) {
                            final SpriteSheet owner = SpriteSheet.cacheOwners[this.cacheSlot][SpriteSheet.cacheCursors[this.cacheSlot]];
                            if (owner != null) {
                                owner.images[oldPalette][oldModule] = null;
                            }
                        }
                        SpriteSheet.cacheKeys[this.cacheSlot][SpriteSheet.cacheCursors[this.cacheSlot]] = (short)(this.paletteIndex << 10 | (module & 0x3FF));
                        SpriteSheet.cacheOwners[this.cacheSlot][SpriteSheet.cacheCursors[this.cacheSlot]] = this;
                        // The cursor wraps around the ring: with size 3, a cursor of 2 goes to 0.
                        SpriteSheet.cacheCursors[this.cacheSlot] = (SpriteSheet.cacheCursors[this.cacheSlot] + 1) % SpriteSheet.cacheSizes[this.cacheSlot];
                        this.images[this.paletteIndex][module] = image;
                    }
                    if ((flip & 0x7) == 0x2) {
                        drawFlippedImage(graphics, image, 0, 0, width, height, x, y);
                    } else {
                        graphics.drawRegion(image, 0, 0, width, height, SpriteSheet.transformMap[flip & 0x7], x, y, 0);
                    }
                }
            }
        } else if (this.fillTypes[module] == 2) {
            graphics.setColor(this.fillColors[module]);
            graphics.drawRect(x, y, this.frameWidth[module], this.frameHeight[module]);
        } else if (this.fillTypes[module] == 1) {
            // A filled frame uses fillRect over exactly width by height pixels.
            graphics.setColor(this.fillColors[module]);
            graphics.fillRect(x, y, this.frameWidth[module], this.frameHeight[module]);
        }
    }

    final boolean isSingleImage() {
        // Header flag 0x20000000 selects single-image mode.
        if ((this.flags & 0x20000000) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Four slots are always made, whatever slotCount is; each must be sized with initCacheSlot
     * before a sheet selects it.
     */
    public static void initCache(final int slotCount) {
        SpriteSheet.cacheCursors = new int[4];
        SpriteSheet.cacheKeys = new short[4][];
        SpriteSheet.cacheSizes = new int[4];
        SpriteSheet.cacheOwners = new SpriteSheet[4][];
    }

    /**
     * The slot's ring gets size positions, all set empty with key -1. The cursor is left
     * unchanged.
     */
    public static void initCacheSlot(final int slot, final int size) {
        SpriteSheet.cacheOwners[slot] = new SpriteSheet[size];
        SpriteSheet.cacheKeys[slot] = new short[size];
        SpriteSheet.cacheSizes[slot] = size;
        for (int i = 0; i < SpriteSheet.cacheKeys[slot].length; ++i) {
            SpriteSheet.cacheKeys[slot][i] = -1;
        }
    }

    /**
     * Forgets the ring and its owners. Images already stored in owners' arrays stay there.
     */
    public static void clearCacheSlot(final int slot) {
        SpriteSheet.cacheCursors[slot] = 0;
        SpriteSheet.cacheSizes[slot] = 0;
        SpriteSheet.cacheKeys[slot] = null;
        SpriteSheet.cacheOwners[slot] = null;
    }

    /**
     * Every palette row is made at full frame count so that drawCell can store decoded frames. An
     * images array that already exists is kept as it is.
     */
    public final void selectCacheSlot(final int cacheSlot) {
        this.cacheSlot = cacheSlot;
        if (this.images == null) {
            this.images = new Image[this.paletteCount][];
            for (int i = 0; i < this.images.length; ++i) {
                this.images[i] = new Image[this.frameCount];
            }
        }
    }

    private int[] decodePixels(final int module) {
        // Both are null after release, and both are null for a sheet whose loadData returned
        // early.
        if (this.pixelData == null || this.pixelOffsets == null) {
            return null;
        }
        final int width = this.frameWidth[module] & 0xFF;
        final int height = this.frameHeight[module] & 0xFF;
        // The result is always the shared buffer, so it must be used before the next decode.
        final int[] decodeBuffer = SpriteSheet.scratchPixels;
        final int[] palette = this.palettes[this.paletteIndex];
        if (palette == null) {
            return null;
        }
        final byte[] pixelData = this.pixelData;
        // Start of this frame's block, recorded by loadData's first pass.
        int pos = this.pixelOffsets[module];
        int i = 0;
        final int pixelCount = width * height;
        // The format tag selects the decoder. In this format a byte above 127 starts a run of
        // (value - 128) copies of the colour named by the next byte, so 0x83 0x05 gives three
        // pixels of entry 5. A byte up to 127 is itself one palette index.
        if (this.pixelFormat == 10225) {
            while (i < pixelCount) {
                int value = pixelData[pos++] & 0xFF;
                if (value > 127) {
                    final int color = palette[pixelData[pos++] & 0xFF];
                    for (value -= 128; value-- > 0; ++i) {
                        decodeBuffer[i] = color;
                    }
                } else {
                    decodeBuffer[i++] = palette[value];
                }
            }
        } else if (this.pixelFormat == 22258) {
            while (i < pixelCount) {
                int value = pixelData[pos++] & 0xFF;
                if (value > 127) {
                    for (value -= 128; value-- > 0; ++i) {
                        decodeBuffer[i] = palette[pixelData[pos++] & 0xFF];
                    }
                } else {
                    final int color = palette[pixelData[pos++] & 0xFF];
                    while (value-- > 0) {
                        decodeBuffer[i++] = color;
                    }
                }
            }
        } else if (this.pixelFormat == 5632) {
            while (i < pixelCount) {
                decodeBuffer[i++] = palette[pixelData[pos] >> 4 & 0xF];
                decodeBuffer[i++] = palette[pixelData[pos] & 0xF];
                ++pos;
            }
        } else if (this.pixelFormat == 1024) {
            while (i < pixelCount) {
                decodeBuffer[i++] = palette[pixelData[pos] >> 6 & 0x3];
                decodeBuffer[i++] = palette[pixelData[pos] >> 4 & 0x3];
                decodeBuffer[i++] = palette[pixelData[pos] >> 2 & 0x3];
                decodeBuffer[i++] = palette[pixelData[pos] & 0x3];
                ++pos;
            }
        } else if (this.pixelFormat == 512) {
            while (i < pixelCount) {
                decodeBuffer[i++] = palette[pixelData[pos] >> 7 & 0x1];
                decodeBuffer[i++] = palette[pixelData[pos] >> 6 & 0x1];
                decodeBuffer[i++] = palette[pixelData[pos] >> 5 & 0x1];
                decodeBuffer[i++] = palette[pixelData[pos] >> 4 & 0x1];
                decodeBuffer[i++] = palette[pixelData[pos] >> 3 & 0x1];
                decodeBuffer[i++] = palette[pixelData[pos] >> 2 & 0x1];
                decodeBuffer[i++] = palette[pixelData[pos] >> 1 & 0x1];
                decodeBuffer[i++] = palette[pixelData[pos] & 0x1];
                ++pos;
            }
        }
        // Any other tag writes nothing, so the buffer comes back holding the previous decode.
        return decodeBuffer;
    }
    /**
     * GameEngine.font always gets palette 1 through this path. Its style is changed only through
     * setStyle.
     */
    final void setPaletteIndex(int palette) {
        if (this == GameEngine.font) {
            palette = 1;
        }
        this.paletteIndex = palette;
    }
    /**
     * The outlined font's palette is its text style (white, grey or outlined): set here, where
     * setPaletteIndex keeps it at 1.
     */
    final void setStyle(int style) {
        this.paletteIndex = style;
    }
    final int getStyle() {
        return this.paletteIndex;
    }
    final int getLineSpacing() {
        return this.lineSpacing;
    }

    final void setLineSpacing(final int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }
    /**
     * Sets charSpacing back to 0.
     */
    final void resetCharSpacing(final int spacing) {
        this.charSpacing = 0;
    }

    /**
     * Splits text into at most 50 lines of about maxWidth pixels, filling lineCharCounts with raw
     * characters per line (escapes included) and lineWidths with pixel widths. firstLine is the
     * first counted line. textHeight sums lineSpacing + 12 for each line after it up to endLine,
     * which is the height of that range.
     */
    final void layoutText(final String text, final int maxWidth, final int firstLine, final int endLine) {
        int line = 0;
        boolean escaped = false;
        final int length = text.length();
        byte pending = 0;
        // A line is broken only once its width already exceeds wrapWidth, so wrapWidth keeps back
        // one 14-pixel glyph plus spacing. It also adds the signed byte at cellData[groupStarts[0]
        // * 4 + 1] and subtracts the byte at cellData[groupStarts[1]]. With maxWidth 240, zero
        // spacing and zero bytes it is 226.
        final int wrapWidth = maxWidth - (14 + this.charSpacing - (this.cellData[(this.groupStarts[0] << 2) + 1] - this.cellData[this.groupStarts[1]]));
        for (int i = 0; i < 50; ++i) {
            SpriteSheet.lineCharCounts[i] = 0;
            SpriteSheet.lineWidths[i] = 0;
        }
        SpriteSheet.maxLineWidth = 0;
        SpriteSheet.textHeight = 0;
        // The extra step at j == length acts as a newline that closes the last line, without
        // adding to pending.
        for (int j = 0; j <= length; ++j) {
            char c;
            if (j == length) {
                c = '\n';
            } else {
                c = text.charAt(j);
                // pending counts raw characters not yet given to a line, so a backslash is counted
                // together with the character it escapes.
                ++pending;
            }
            // Ordinary characters take this branch. Newlines, tabs and the escapes \n and \t go to
            // the break branch.
            if (c != '\t' && c != '\n' && (c != 'n' || !escaped) && (c != 't' || !escaped)) {
                if (c == '\\' && !escaped) {
                    escaped = true;
                    continue;
                }
                // Other escaped characters, such as the \digit style codes, take no width. Their
                // characters stay in pending and are counted with the next glyph.
                if (!escaped) {
                    int group = -100;
                    // A character up to 255 without a usable group is measured as a space.
                    // Characters above 255 keep group -100, and getGlyphWidth gives them 14
                    // pixels.
                    if (c <= 255 && c >= 0 && ((group = lookupHash(c)) >= this.groupStarts.length || this.groupSizes[group] == 0)) {
                        c = ' ';
                        group = lookupHash(32);
                    }
                    // The line is already too wide, so this character starts a new line.
                    if (SpriteSheet.lineWidths[line] > wrapWidth) {
                        if (SpriteSheet.lineWidths[line] > SpriteSheet.maxLineWidth) {
                            SpriteSheet.maxLineWidth = SpriteSheet.lineWidths[line];
                        }
                        boolean isPunctuation = false;
                        for (int k = 0; k < this.punctuation.length; ++k) {
                            if (this.punctuation[k] == c) {
                                isPunctuation = true;
                                break;
                            }
                        }
                        // The character before the punctuation is taken off the full line,
                        // assuming 14 pixels, and j steps back. The new line then starts with this
                        // character, and the same character is met again, giving that line a count
                        // of 2: the moved character and the punctuation.
                        if (isPunctuation) {
                            SpriteSheet.lineWidths[line] -= (short)(14 + this.charSpacing);
                            --SpriteSheet.lineCharCounts[line];
                            --j;
                        }
                        // textHeight counts each line after firstLine up to and including endLine.
                        if (++line > firstLine && line <= endLine) {
                            SpriteSheet.textHeight += this.lineSpacing + 12;
                        }
                        // At 50 lines layout stops, and the rest of the text is not counted.
                        if (line == 50) {
                            break;
                        }
                        SpriteSheet.lineCharCounts[line] = pending;
                        SpriteSheet.lineWidths[line] = (short)(this.getGlyphWidth(group, c) + this.charSpacing);
                        if (line + 1 != 50) {
                            SpriteSheet.lineCharCounts[line + 1] = 0;
                            SpriteSheet.lineWidths[line + 1] = 0;
                        }
                    } else {
                        SpriteSheet.lineWidths[line] += (short)(this.getGlyphWidth(group, c) + this.charSpacing);
                        SpriteSheet.lineCharCounts[line] += pending;
                    }
                    pending = 0;
                }
            } else {
                // An overflowing line is wrapped first, so a break right after a too-wide line
                // ends two lines.
                if (SpriteSheet.lineWidths[line] > wrapWidth) {
                    if (SpriteSheet.lineWidths[line] > SpriteSheet.maxLineWidth) {
                        SpriteSheet.maxLineWidth = SpriteSheet.lineWidths[line];
                    }
                    ++line;
                    if (line > firstLine && line <= endLine) {
                        SpriteSheet.textHeight += this.lineSpacing + 12;
                    }
                    if (line == 50) {
                        break;
                    }
                    SpriteSheet.lineWidths[line] = 0;
                    SpriteSheet.lineCharCounts[line] = 0;
                    if (line + 1 != 50) {
                        SpriteSheet.lineCharCounts[line + 1] = 0;
                        SpriteSheet.lineWidths[line + 1] = 0;
                    }
                } else if (SpriteSheet.lineWidths[line] > SpriteSheet.maxLineWidth) {
                    SpriteSheet.maxLineWidth = SpriteSheet.lineWidths[line];
                }
                // The break character and any backslash before it are counted on the line they
                // end, so drawTextLayout steps over them.
                SpriteSheet.lineCharCounts[line] += pending;
                pending = 0;
                if (++line > firstLine && line <= endLine) {
                    SpriteSheet.textHeight += this.lineSpacing + 12;
                }
                if (line == 50) {
                    break;
                }
                SpriteSheet.lineCharCounts[line] = 0;
                SpriteSheet.lineWidths[line] = 0;
                if (line + 1 != 50) {
                    SpriteSheet.lineCharCounts[line + 1] = 0;
                    SpriteSheet.lineWidths[line + 1] = 0;
                }
                if (c == '\t' || (c == 't' && escaped)) {
                    // a tab advances to the next multiple of four lines
                    while (line % 4 != 0 && line < 50) {
                        SpriteSheet.lineCharCounts[line] = 0;
                        SpriteSheet.lineWidths[line] = 0;
                        ++line;
                        if (endLine - firstLine != 4 && line > firstLine && line <= endLine) {
                            SpriteSheet.textHeight += this.lineSpacing + 12;
                        }
                    }
                }
            }
            escaped = false;
        }
        // The last line has no spacing below it. Three counted lines with spacing 5 give 3 * 17 -
        // 5 = 46.
        SpriteSheet.textHeight -= this.lineSpacing;
        SpriteSheet.maxLineWidth -= this.charSpacing;
    }

    /**
     * data[0] is the modulus, followed by one (code, group) pair per primary bucket. Then come
     * overflow records of bucket, count and count pairs, each replacing that bucket's array with a
     * longer one; a bucket with 2 extra pairs ends up 6 shorts long.
     */
    static void loadHashTable(final short[] data) {
        int pos = 0;
        SpriteSheet.hashTable = new short[SpriteSheet.hashModulus = data[pos++]][];
        for (int i = 0; i < SpriteSheet.hashModulus; ++i) {
            SpriteSheet.hashTable[i] = new short[2];
            SpriteSheet.hashTable[i][0] = data[pos++];
            SpriteSheet.hashTable[i][1] = data[pos++];
        }
        int overflowPos = pos;
        while (overflowPos < data.length) {
            final short bucket = data[overflowPos++];
            final short count = data[overflowPos++];
            final short[] pairs = new short[(count << 1) + 2];
            pairs[0] = SpriteSheet.hashTable[bucket][0];
            pairs[1] = SpriteSheet.hashTable[bucket][1];
            for (int j = 1; j <= count; ++j) {
                pairs[j << 1] = data[overflowPos++];
                pairs[(j << 1) + 1] = data[overflowPos++];
            }
            SpriteSheet.hashTable[bucket] = pairs;
        }
    }

    /**
     * Finds the glyph group in bucket code % modulus; a character not found yields group 1.
     */
    private static int lookupHash(final int code) {
        // Codes are compared with the stored shorts. The primary pair is checked first, then the
        // overflow pairs from index 2 in steps of two.
        int bucket = code % SpriteSheet.hashModulus;
        if (SpriteSheet.hashTable[bucket][0] == code) {
            return SpriteSheet.hashTable[bucket][1];
        }
        int i = 2;
        final int length = SpriteSheet.hashTable[bucket].length;
        while (i < length) {
            if (SpriteSheet.hashTable[bucket][i] == code) {
                break;
            }
            i += 2;
        }
        if (i >= length) {
            bucket = 1;
            return bucket;
        }
        return SpriteSheet.hashTable[bucket][i + 1];
    }
    final int drawStringById(final Graphics graphics, final int textId, final int x, final int y, final int anchor) {
        return this.drawTextWrapped(graphics, GameEngine.getText(textId), x, y, anchor, 240, false);
    }

    final int drawStringWithId(final Graphics graphics, final int textId, final int x, final int y, final int anchor, final int maxWidth, final boolean background) {
        return this.drawTextWrapped(graphics, GameEngine.getText(textId), x, y, anchor, maxWidth, background);
    }

    final int drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        return this.drawTextWrapped(graphics, text, x, y, anchor, 240, false);
    }

    final int drawTextWrapped(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int maxWidth, final boolean background) {
        return this.drawTextLines(graphics, text, x, y, anchor, maxWidth, 0, 50, background);
    }

    final int drawTextLines(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int maxWidth, final int firstLine, final int endLine, final boolean background) {
        return this.drawTextLayout(graphics, text, x, y, anchor, maxWidth, firstLine, endLine, background, false);
    }

    final int drawTextLayout(final Graphics graphics, final String text, final int x, int y, final int anchor, final int maxWidth, final int firstLine, final int endLine, final boolean background, final boolean noClamp) {
        // Only the exact String object held in GameEngine.compactText matches, because == compares
        // references. It is drawn with line spacing 4, and the spacing is set to 5 at the end.
        if (this == GameEngine.font && text == GameEngine.compactText) {
            this.lineSpacing = 4;
        }
        // lineHeight is taken after the spacing change above, so compact text advances 16 pixels
        // per line.
        final int lineHeight = this.lineSpacing + 12;
        this.layoutText(text, maxWidth, firstLine, endLine);
        // Bit 0x20 puts the block's bottom at y and 0x2 centres it vertically, using the height
        // in textHeight. Bits 0x8 and 0x1 right-align or centre each line on x.
        if ((anchor & 0x20) != 0x0) {
            y -= SpriteSheet.textHeight;
        } else if ((anchor & 0x2) != 0x0) {
            y -= SpriteSheet.textHeight >> 1;
        }
        int pos = 0;
        if (background) {
            // The background band reaches 4 pixels beyond the text block at top and bottom.
            GameEngine.drawSkyGradient(y - 4, y + SpriteSheet.textHeight + 4);
        }
        // pos indexes text; the lines before firstLine are skipped using their raw character
        // counts.
        for (int j = 0; j < firstLine; ++j) {
            pos += SpriteSheet.lineCharCounts[j];
        }
        // Lines are drawn from firstLine up to endLine - 1, each starting at the pen position set
        // by the anchor.
        for (int k = firstLine; k < endLine; ++k) {
            // count covers every raw character of the line, so each step of the loop below moves
            // pos by one.
            final int count = SpriteSheet.lineCharCounts[k] & 0xFF;
            int penX = x;
            if ((anchor & 0x8) != 0x0) {
                penX = x - SpriteSheet.lineWidths[k];
            } else if ((anchor & 0x1) != 0x0) {
                penX -= SpriteSheet.lineWidths[k] >> 1;
            }
            // Unless noClamp is set, each line is kept within x 1..239.
            if (!noClamp) {
                if (penX < 1) {
                    penX = 1;
                }
                if (penX + SpriteSheet.lineWidths[k] >= 240) {
                    penX = 239 - SpriteSheet.lineWidths[k];
                }
            }
            int group = -100;
            boolean escaped = false;
            // pos walks text in step with count. Breaks, backslashes, escapes and trailing spaces
            // move it without drawing.
            for (int l = 0; l < count; ++l) {
                char c = text.charAt(pos);
                // A newline or \n ends the line early, and pos moves past it.
                if (c == '\n' || (c == 'n' && escaped)) {
                    ++pos;
                    break;
                }
                if (c != '\t' && (c != 't' || !escaped)) {
                    if (c == '\\' && !escaped) {
                        ++pos;
                        escaped = true;
                    } else if (escaped) {
                        // An escaped digit sets the palette, which is the text style. Other
                        // escaped characters are skipped without effect.
                        if (c >= '0' && c <= '9') {
                            this.setPaletteIndex(c - '0');
                        }
                        ++pos;
                        escaped = false;
                    } else {
                        if (c <= 255 && c >= 0 && ((group = lookupHash(c)) >= this.groupStarts.length || this.groupSizes[group] == 0)) {
                            c = ' ';
                            group = lookupHash(32);
                        }
                        // A space that ends a line is neither drawn nor measured, matching the
                        // wrap point chosen in layoutText.
                        if (c == ' ' && l == count - 1) {
                            ++pos;
                        } else {
                            // Group 0 is not drawn, but the pen still advances past it.
                            if (group != 0) {
                                if (c <= 255 && c >= 0) {
                                    // Sprite glyphs are drawn at y + 10. Wider characters go to
                                    // the shared BitmapFont, coloured according to the current
                                    // palette index.
                                    this.drawGroup(graphics, group, penX, y + 12 - 2, 0, 0, 0);
                                } else if (this == GameEngine.menuFont) {
                                    // Colour of a wide character for menuFont comes from the
                                    // current palette. Palette 2 keeps whatever colour the
                                    // Graphics already has.
                                    switch (this.paletteIndex) {
                                        case 0:
                                            graphics.setColor(-1);
                                            break;
                                        case 1:
                                            graphics.setColor(-65536);
                                            break;
                                        case 2:
                                            break;
                                        case 3:
                                            graphics.setColor(-2781920);
                                            break;
                                        default:
                                            graphics.setColor(-1);
                                            break;
                                    }
                                    SpriteSheet.bitmapFont.drawChar(graphics, c, penX, y, 0, -1);
                                } else if (this == GameEngine.scoreFont) {
                                    switch (this.paletteIndex) {
                                        case 0:
                                            graphics.setColor(-1);
                                            break;
                                        case 1:
                                            graphics.setColor(-65536);
                                            break;
                                        case 2:
                                            graphics.setColor(-1);
                                            break;
                                        case 3:
                                            graphics.setColor(-2781920);
                                            break;
                                        default:
                                            graphics.setColor(-1);
                                            break;
                                    }
                                    SpriteSheet.bitmapFont.drawChar(graphics, c, penX, y, 0, 4);
                                } else if (this == GameEngine.font) {
                                    switch (this.paletteIndex) {
                                        case 0:
                                            graphics.setColor(-1);
                                            break;
                                        case 1:
                                            graphics.setColor(-1);
                                            break;
                                        case 2:
                                            graphics.setColor(-9408400);
                                            break;
                                        case 3:
                                            graphics.setColor(-1);
                                            // Style 3 draws with an outline colour for this
                                            // character only. The outline colour is set back after
                                            // the drawChar call below.
                                            OutlineFilter.setOutlineColor(-10485608);
                                            break;
                                        default:
                                            graphics.setColor(-1);
                                            break;
                                    }
                                    SpriteSheet.bitmapFont.drawChar(graphics, c, penX, y, 0, 4);
                                    OutlineFilter.setOutlineColor(-16777216);
                                } else {
                                    graphics.setColor(-1);
                                    SpriteSheet.bitmapFont.drawChar(graphics, c, penX, y, 0, 4);
                                }
                            }
                            // The pen advances by the same width layoutText measured, so the drawn
                            // line matches lineWidths.
                            penX += (this.getGlyphWidth(group, c) + this.charSpacing);
                            ++pos;
                        }
                    }
                    continue;
                }
                // A tab in a four-line range returns at once, ending that block of lines.
                // Otherwise the tab is skipped and ends the line.
                if (endLine - firstLine == 4) {
                    return SpriteSheet.textHeight;
                }
                ++pos;
                break;
            }
            // Each line moves down by lineHeight, whether or not it held glyphs.
            y += lineHeight;
        }
        if (this == GameEngine.font && text == GameEngine.compactText) {
            this.lineSpacing = 5;
        }
        // Returns the height computed by layoutText for the drawn range, not the distance moved by
        // y.
        return SpriteSheet.textHeight;
    }
}
