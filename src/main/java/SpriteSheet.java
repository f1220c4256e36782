import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {
    static int[] scratchPixels;
    static int maxLineWidth;
    static int textWidth;
    private byte[] regionX;   // regionX[frame]
    private byte[] regionY;   // regionY[frame]
    private byte[] groupSizes;   // groupSizes[groupIdx]
    short[] groupStarts;   // groupStarts[groupIdx]
    private byte[] cellBounds;
    byte[] cellData;
    byte[] sequenceLengths;   // sequenceLengths[aniIdx]
    short[] sequenceStarts;   // sequenceStarts[aniIdx]
    byte[] frameData;
    byte[] frameWidth;
    byte[] frameHeight;
    int frameCount;
    private int[][] palettes;
    boolean packed;
    private boolean hasAlpha;   // set when a palette entry lacks the opaque bit
    int sequenceCount;
    private byte[] pixelData;
    private short pixelFormat;
    private Image[][] images;
    private byte[] animData;
    private int paletteIndex;
    private int paletteSize;
    private int flags;
    private byte[] fillTypes;
    private int[] fillColors;
    private int[] pixelOffsets;
    private static short[][] cacheKeys;
    private static int[] cacheCursors;
    private static int[] cacheSizes;
    private static SpriteSheet[][] cacheOwners;
    int cacheSlot;
    private static int[] transformMap;
    private int lineSpacing;
    private int charSpacing;

    static byte[] lineCharCounts = new byte[50];
    static short[] lineWidths = new short[50];
    private char[] punctuation;
    private static short hashModulus;
    private static short[][] hashTable;

    public static BitmapFont font = null;

    static {
        SpriteSheet.transformMap = new int[] { 0, 2, 1, 3, 5, 7, 4, 6 };
    }

    SpriteSheet() {
        this.cacheSlot = -1;
        this.lineSpacing = 0;
        this.charSpacing = 0;
        this.punctuation = new char[] { '\uff0c', '\uff1b', '\uff01', '\uff1f', '\u3002', '\u2026', '\uff1a' };//"，；！？。…："
    }

    /**
     * The cursor ends the header at n + 6 while the header fields are taken from offsets 2..7, so
     * the data must begin at index 0 of the array. Flag 0x4000 makes each cell 5 bytes instead of
     * 4.
     */
    final void loadData(final byte[] array, int n) {
        ++n;
        ++n;
        ++n;
        // the header flags are read from the fixed offsets 2..5
        final int n2 = (array[2] & 0xFF) + ((array[3] & 0xFF) << 8) + ((array[4] & 0xFF) << 16) + ((array[5] & 0xFF) << 24);
        n += 3;
        this.flags = n2;
        if ((n2 & 0x4000) != 0x0) {
            this.packed = true;
        } else {
            this.packed = false;
        }
        if ((n2 & 0x1) != 0x0) {
            n += 2;
            this.frameCount = (array[6] & 0xFF) + ((array[7] & 0xFF) << 8);
            if (this.frameCount > 0) {
                if ((n2 & 0x2) != 0x0) {
                    this.regionX = new byte[this.frameCount];
                    this.regionY = new byte[this.frameCount];
                }
                this.frameWidth = new byte[this.frameCount];
                this.frameHeight = new byte[this.frameCount];
                this.fillTypes = new byte[this.frameCount];
                this.fillColors = new int[this.frameCount];
                boolean b = true;
                for (int i = 0; i < this.frameCount; ++i) {
                    // The marker bytes -1 and -2 start outline and filled rectangle frames, so a
                    // plain frame can never begin with the byte 0xFF or 0xFE. Colour bytes are
                    // stored lowest first and assembled into an ARGB int. Rectangle frames carry
                    // no region position, so their regionX/regionY stay 0.
                    final byte b2 = array[n++];
                    final byte b3 = -1;
                    if (b2 == b3) {
                        final int n3 = array[n++] & 0xFF;
                        final int n4 = array[n++] & 0xFF;
                        final int n5 = array[n++] & 0xFF;
                        final byte b4 = array[n++];
                        this.frameWidth[i] = array[n++];
                        this.frameHeight[i] = array[n++];
                        this.fillTypes[i] = 2;
                        this.fillColors[i] = ((b4 & 0xFF) << 24 | (n5 & 0xFF) << 16 | (n4 & 0xFF) << 8 | (n3 & 0xFF));
                        b = false;
                    } else if (b2 == -2) {
                        final int n6 = array[n++] & 0xFF;
                        final int n7 = array[n++] & 0xFF;
                        final int n8 = array[n++] & 0xFF;
                        final byte b5 = array[n++];
                        this.frameWidth[i] = array[n++];
                        this.frameHeight[i] = array[n++];
                        this.fillTypes[i] = 1;
                        this.fillColors[i] = ((b5 & 0xFF) << 24 | (n8 & 0xFF) << 16 | (n7 & 0xFF) << 8 | (n6 & 0xFF));
                        b = false;
                    } else {
                        if ((n2 & 0x2) != 0x0) {
                            this.regionX[i] = b2;
                            this.regionY[i] = array[n++];
                            this.frameWidth[i] = array[n++];
                            this.frameHeight[i] = array[n++];
                        } else {
                            this.frameWidth[i] = b2;
                            this.frameHeight[i] = array[n++];
                        }
                        this.fillTypes[i] = 0;
                    }
                }
                // fillColors is dropped when no frame is a rectangle; drawCell reads it only for
                // fill types 1 and 2.
                if (b) {
                    this.fillColors = null;
                }
            }
        }
        int n9 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
        if (n9 > 0) {
            if (this.packed) {
                this.cellData = new byte[n9 * 5];
            } else {
                this.cellData = new byte[n9 << 2];
            }
            System.arraycopy(array, n, this.cellData, 0, this.cellData.length);
            n += this.cellData.length;
        }
        // Each group record is a size, one skipped byte, then a 16-bit start. After the records
        // come 4 bound bytes per group: signed x and y offsets, then unsigned width and height.
        n9 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
        if (n9 > 0) {
            this.groupSizes = new byte[n9];
            this.groupStarts = new short[n9];
            for (int j = 0; j < n9; ++j) {
                this.groupSizes[j] = array[n++];
                ++n;
                this.groupStarts[j] = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
            }
            n9 <<= 2;
            this.cellBounds = new byte[n9];
            for (int k = 0; k < n9; ++k) {
                this.cellBounds[k] = array[n++];
            }
        }
        int n10 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
        if (n10 > 0) {
            this.frameData = new byte[n10 * 5];
            System.arraycopy(array, n, this.frameData, 0, this.frameData.length);
            n += this.frameData.length;
        }
        n10 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
        if (n10 > 0) {
            this.sequenceLengths = new byte[n10];
            this.sequenceStarts = new short[n10];
            for (int n11 = 0; n11 < n10; ++n11) {
                this.sequenceLengths[n11] = array[n++];
                ++n;
                this.sequenceStarts[n11] = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
            }
        }
        // A sheet without frames stops here and gets no palettes or pixels.
        if (this.frameCount <= 0) {
            return;
        }
        if ((n2 & 0x20000000) != 0x0) {
            final int n12 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
            this.pixelData = new byte[n12];
            System.arraycopy(array, n, this.pixelData, 0, n12);
            n += n12;
            this.sequenceCount = (array[n++] & 0xFF);
            this.paletteSize = (array[n++] & 0xFF);
            if (this.paletteSize == 0) {
                this.paletteSize = 256;
            }
            // Each palette record holds paletteSize*3+4 bytes followed by paletteSize+4 bytes. A
            // stored size of 0 means 256 in this branch only.
            this.animData = new byte[this.sequenceCount * (this.paletteSize * 3 + 4 + this.paletteSize + 4)];
            System.arraycopy(array, n, this.animData, 0, this.sequenceCount * (this.paletteSize * 3 + 4 + this.paletteSize + 4));
            return;
        }
        final short paletteFormat = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
        this.sequenceCount = (array[n++] & 0xFF);
        this.paletteSize = (array[n++] & 0xFF);
        // sequenceCount is reused here as the number of palettes; both images and palettes are
        // indexed by palette.
        if (this.sequenceCount != 0) {
            this.palettes = new int[this.sequenceCount][];
        }
        for (int n13 = 0; n13 < this.sequenceCount; ++n13) {
            this.palettes[n13] = new int[this.paletteSize];
            if (paletteFormat == 21781) {
                for (int n14 = 0; n14 < this.paletteSize; ++n14) {
                    final int n15 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
                    int n16 = -16777216;
                    if ((n15 & 0x8000) != 0x8000) {
                        n16 = 0;
                        this.hasAlpha = true;
                    }
                    // Entries are 1-5-5-5. If bit 15 is set the entry is opaque; otherwise alpha
                    // is 0 and hasAlpha makes images keep transparency. Each 5-bit channel lands
                    // at the top of its byte, so 0xFC00 becomes 0xFFF80000. Palettes with any
                    // other format tag stay all zero.
                    this.palettes[n13][n14] = (n16 | (n15 & 0x7C00) << 9 | (n15 & 0x3E0) << 6 | (n15 & 0x1F) << 3);
                }
            }
        }
        this.pixelFormat = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
        if (this.frameCount <= 0) {
            return;
        }
        this.pixelOffsets = new int[this.frameCount];
        int n17 = 0;
        // The first pass walks the 16-bit length prefixes without moving n, to size pixelData and
        // record where each frame starts. The second pass then copies the same blocks. Every
        // frame, including rectangle frames, has a prefix.
        for (int l = n, n18 = 0; n18 < this.frameCount; ++n18) {
            final int n19 = (array[l++] & 0xFF) + ((array[l++] & 0xFF) << 8);
            this.pixelOffsets[n18] = n17;
            l += n19;
            n17 += n19;
        }
        this.pixelData = new byte[n17];
        for (int n20 = 0; n20 < this.frameCount; ++n20) {
            final int n22 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
            System.arraycopy(array, n, this.pixelData, this.pixelOffsets[n20], n22);
            n += n22;
        }
    }

    /**
     * After release, frames without a built image can no longer be decoded; already built images
     * are kept.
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
        this.animData = null;
        System.gc();
    }

    /**
     * n is the palette and n3 the last frame to build, inclusive, with -1 meaning all frames.
     * Packed sheets build every palette at once, because their cells choose a palette while
     * drawing.
     */
    final void buildImages(int n, final int n2, int n3, final int n4) {
        if (this.frameCount == 0) {
            return;
        }
        if (n3 == -1) {
            n3 = this.frameCount - 1;
        }
        if (this.images == null) {
            this.images = new Image[this.sequenceCount][];
        }
        if ((this.flags & 0x20000000) != 0x0) {
            if (this.images[n] == null) {
                this.images[n] = new Image[1];
            }
            final int n5 = this.paletteSize * 3 + 4;
            final int n6 = this.paletteSize + 4;
            // With a 16-entry palette, n5 is 52 and n6 is 20, so each palette record in animData
            // is 72 bytes. Its two parts are written over pixelData at byte 41 and at byte 41 + n5
            // + 8, and then the whole buffer is decoded as one image.
            System.arraycopy(this.animData, n * (n5 + n6), this.pixelData, 33 + 8, n5);
            System.arraycopy(this.animData, n * (n5 + n6) + n5, this.pixelData, 33 + 8 + n5 + 8, n6);
            this.images[n][0] = Image.createImage(this.pixelData, 0, this.pixelData.length);
            return;
        }
        // With n4 >= 0, frames 0..n3 share the image objects of palette n4; images[n] must already
        // hold at least n3 + 1 entries.
        if (n4 >= 0) {
            for (int i = 0; i <= n3; ++i) {
                this.images[n][i] = this.images[n4][i];
            }
            return;
        }
        int n7 = n + 1;
        int paletteIndex = n;
        if (this.packed) {
            n7 = this.sequenceCount;
            paletteIndex = 0;
        }
        // decodePixels reads paletteIndex, so it is switched for each palette here and restored
        // afterwards.
        final int savedPaletteIndex = this.paletteIndex;
        for (int j = paletteIndex; j < n7; ++j) {
            if (this.images[j] == null) {
                this.images[j] = new Image[this.frameCount];
            }
            this.paletteIndex = j;
            for (int k = 0; k <= n3; ++k) {
                // When GameEngine.framePaletteMasks is set, bit j of a frame's mask decides
                // whether that frame is built for palette j. Only fill type 0 frames get images.
                if ((GameEngine.modulePaletteMask == null || (GameEngine.modulePaletteMask[k] >> j & 0x1) != 0x0) && this.fillTypes[k] == 0) {
                    final int n9 = this.frameWidth[k] & 0xFF;
                    final int n10 = this.frameHeight[k] & 0xFF;
                    if (n9 > 0 && n10 > 0) {
                        final int[] decodePixels = this.decodePixels(k);
                        if (decodePixels == null) {
                            continue;
                        }
                        this.images[j][k] = Image.createRGBImage(decodePixels, n9, n10, this.hasAlpha);
                    }
                }
            }
        }
        this.paletteIndex = savedPaletteIndex;
    }

    final int getCellAttr(final int n, final int n2) {
        return this.frameData[(this.sequenceStarts[n] + n2) * 5 + 1] & 0xFF;
    }

    final int getSequenceLength(final int n) {
        return this.sequenceLengths[n] & 0xFF;
    }

    /**
     * Returns the frame active at time n2, using byte 1 of each sequence entry as its duration.
     * With durations 2 and 3 (total 5), time 7 reduces to 2, which falls in frame 1, since frame 0
     * covers 0..1. A sequence whose durations sum to 0 throws ArithmeticException.
     */
    final int pickFrame(final int n, final long n2) {
        int i = 0;
        int n3 = 0;
        while (i < this.getSequenceLength(n)) {
            n3 += this.getCellAttr(n, i);
            ++i;
        }
        long n4 = n2 % n3;
        int j;
        for (j = 0; n4 >= 0L && j < this.getSequenceLength(n); ++j) {
            n4 -= this.getCellAttr(n, j);
        }
        return j - 1;
    }

    /**
     * Only characters 0..255 use their group's width from cellBounds; all others are a fixed 14
     * pixels.
     */
    private int getCellWidth(final int n, final int n2) {
        if (n2 <= 255 && n2 >= 0) {
            return this.cellBounds[(n << 2) + 2] & 0xFF;
        }
        return 14;
    }

    /**
     * Flag 0x20 makes the frame's own offset replace n5/n6, with its sign chosen by the flip bits.
     */
    final void computeFrameRect(final int[] array, final int n, final int n2, final int n3, final int n4, int flags, int n5, int n6) {
        final int n7 = (this.sequenceStarts[n] + n2) * 5;
        // A frame names its group with 10 bits: the low 8 come from byte 0 and the high 2 from the
        // top bits of byte 4. For example, byte 0 = 0x10 with byte 4 = 0x40 gives group 272.
        final int n8 = this.frameData[n7] & 0xFF | (this.frameData[n7 + 4] & 0xC0) << 2;
        if ((flags & 0x20) != 0x0) {
            if ((flags & 0x1) != 0x0) {
                n5 = 0 + this.frameData[n7 + 2];
            } else {
                n5 = 0 - this.frameData[n7 + 2];
            }
            if ((flags & 0x2) != 0x0) {
                n6 = 0 + this.frameData[n7 + 3];
            } else {
                n6 = 0 - this.frameData[n7 + 3];
            }
        }
        // The low nibble of byte 4 holds flip bits that are XORed into the caller's, so two X
        // flips cancel.
        flags ^= (this.frameData[n7 + 4] & 0xF);
        this.computeCellRect(array, n8, n3, n4, flags, n5, n6);
    }

    /**
     * Writes left, top, right and bottom in 8.8 fixed point. The position n2, n3 is already fixed
     * point, while bounds and offsets are pixels shifted by 8. A flip mirrors the box about the
     * origin, so a box from x -3 with width 10 spans -7..3 instead of -3..7.
     */
    final void computeCellRect(final int[] array, final int n, final int n2, final int n3, int flags, int n4, int n5) {
        int n6 = n << 2;
        final int n7 = this.cellBounds[n6++];
        final int n8 = this.cellBounds[n6++];
        final int n9 = this.cellBounds[n6++] & 0xFF;
        final int n10 = this.cellBounds[n6++] & 0xFF;
        if ((flags & 0x1) != 0x0) {
            n4 += n7 + n9;
        } else {
            n4 -= n7;
        }
        if ((flags & 0x2) != 0x0) {
            n5 += n8 + n10;
        } else {
            n5 -= n8;
        }
        array[0] = n2 - (n4 << 8);
        array[1] = n3 - (n5 << 8);
        array[2] = array[0] + (n9 << 8);
        array[3] = array[1] + (n10 << 8);
    }

    final void setRect(final int[] array, final int n, final int n2, final int n3) {
        array[0] = n2;
        array[1] = n3;
        array[2] = n2 + ((this.frameWidth[n] & 0xFF) << 8);
        array[3] = n3 + ((this.frameHeight[n] & 0xFF) << 8);
    }

    /**
     * Draws a vertical flip by reading the region and swapping its rows top to bottom; for odd
     * heights the middle row stays in place. A w*h buffer is allocated on every call.
     */
    private static void drawFlippedImage(final Graphics graphics, final Image image, int i, int n, final int n2, final int n3, final int n4, final int n5) {
        final int[] array = new int[n2 * n3];
        image.getRGB(array, 0, n2, i, n, n2, n3);
        for (n = (n3 - 1) * n2, i = 0; i < n; i += n2, n -= n2) {
            for (int j = 0; j < n2; ++j) {
                final int n6 = array[i + j];
                array[i + j] = array[n + j];
                array[n + j] = n6;
            }
        }
        graphics.drawRGB(array, 0, n2, n4, n5, n2, n3, true);
    }

    final void drawFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4, int flags, int n5, int n6) {
        final int n7 = (this.sequenceStarts[n] + n2) * 5;
        final int n8 = this.frameData[n7] & 0xFF | (this.frameData[n7 + 4] & 0xC0) << 2;
        if ((flags & 0x1) != 0x0) {
            n5 = 0 + this.frameData[n7 + 2];
        } else {
            n5 = 0 - this.frameData[n7 + 2];
        }
        if ((flags & 0x2) != 0x0) {
            n6 = 0 + this.frameData[n7 + 3];
        } else {
            n6 = 0 - this.frameData[n7 + 3];
        }
        flags ^= (this.frameData[n7 + 4] & 0xF);
        this.drawGroup(graphics, n8, n3 - n5, n4 - n6, flags, n5, n6);
    }

    final void drawGroup(final Graphics graphics, final int group, final int initialX, final int initialY, final int n, final int n2, final int n3) {
        final int count = this.groupSizes[group] & 0xFF;
        for (int i = 0; i < count; ++i) {
            int offset;
            if (this.packed) {
                offset = (this.groupStarts[group] + i) * 5;
            } else {
                offset = (this.groupStarts[group] + i << 2);
            }
            final int n4 = this.cellData[offset + (this.packed ? 4 : 3)] & 0xFF;
            final int n5 = this.cellData[offset] & 0xFF | (n4 & 0xC0) << 2;
            int x;
            int y;
            if ((n & 0x1) != 0x0) {
                x = initialX - this.cellData[offset + 1];
            } else {
                x = initialX + this.cellData[offset + 1];
            }
            if ((n & 0x2) != 0x0) {
                y = initialY - this.cellData[offset + 2];
            } else {
                y = initialY + this.cellData[offset + 2];
            }
            // In packed data, byte 3 of a cell selects the palette, and that setting remains on
            // the sheet after drawing.
            if (this.packed) {
                this.paletteIndex = this.cellData[offset + 3];
            }
            // Nested groups are drawn recursively with combined flips, so group data must never
            // refer back to an enclosing group.
            if ((n4 & 0x10) != 0x0) {
                // the cell refers to a nested group
                this.drawGroup(graphics, n5, x, y, n ^ (n4 & 0xF), n2, n3);
            } else {
                // When mirrored, the cell is shifted by its own size so that its far edge lands at
                // the mirrored offset.
                if ((n & 0x1) != 0x0) {
                    x -= (this.frameWidth[n5] & 0xFF);
                }
                if ((n & 0x2) != 0x0) {
                    y -= (this.frameHeight[n5] & 0xFF);
                }
                this.drawCell(graphics, n5, x, y, n ^ (n4 & 0xF));
            }
        }
    }

    final void drawCell(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        if (this.fillTypes[n] == 0) {
            if ((this.flags & 0x20000000) != 0x0) {
                final int n5 = this.frameWidth[n] & 0xFF;
                final int n6 = this.frameHeight[n] & 0xFF;
                if (n5 > 0 && n6 > 0) {
                    // Sheets with flag 0x20000000 keep one image per palette and draw frames as
                    // regions at regionX/regionY; that image is built on first use.
                    if (this.images == null || this.images[this.paletteIndex] == null) {
                        this.buildImages(this.paletteIndex, 0, 0, 0);
                    }
                    final Image image = this.images[this.paletteIndex][0];
                    if ((n4 & 0x7) == 0x2) {
                        drawFlippedImage(graphics, image, this.regionX[n] & 0xFF, this.regionY[n] & 0xFF, n5, n6, n2, n3);
                    } else {
                        // transformMap turns the flip bits into drawRegion transform values: 1 (X
                        // flip) gives TRANS_MIRROR and 3 (both flips) gives TRANS_ROT180. A Y flip
                        // alone is drawn by drawFlippedImage instead.
                        graphics.drawRegion(image, this.regionX[n] & 0xFF, this.regionY[n] & 0xFF, n5, n6, SpriteSheet.transformMap[n4 & 0x7], n2, n3, 0);
                    }
                }
            } else {
                final int n7 = this.frameWidth[n] & 0xFF;
                final int n8 = this.frameHeight[n] & 0xFF;
                if (n7 > 0 && n8 > 0) {
                    Image image2 = null;
                    if (this.images != null && this.images[this.paletteIndex] != null) {
                        image2 = this.images[this.paletteIndex][n];
                    }
                    // Without a prebuilt image the frame is decoded on every draw, and after
                    // release nothing is drawn.
                    if (image2 == null) {
                        final int[] decodePixels = this.decodePixels(n);
                        if (decodePixels == null) {
                            return;
                        }
                        image2 = Image.createRGBImage(decodePixels, n7, n8, this.hasAlpha);
                    }
                    // Only sheets given a cache slot keep decoded frames. Each slot is a
                    // fixed-size ring, so storing a new frame first clears the image that the ring
                    // entry held in its owner sheet. This relies on images having been allocated
                    // by selectCacheSlot.
                    if (this.cacheSlot >= 0 && this.images[this.paletteIndex][n] == null) {
                        // evict the image previously held in this ring-buffer slot
                        final short n9 = SpriteSheet.cacheKeys[this.cacheSlot][SpriteSheet.cacheCursors[this.cacheSlot]];
                        // Keys pack paletteIndex << 10 | frame, so frame indices must stay below
                        // 1024. For example, palette 2 with frame 5 gives 2053. Empty ring entries
                        // hold -1 and have no owner, so nothing is cleared for them.
                        final int n10 = n9 >> 10;
                        final int n11 = n9 & 0x3FF;
                        if (n11 >= 0) {
                            final SpriteSheet spriteSheet = SpriteSheet.cacheOwners[this.cacheSlot][SpriteSheet.cacheCursors[this.cacheSlot]];
                            if (spriteSheet != null) {
                                spriteSheet.images[n10][n11] = null;
                            }
                        }
                        SpriteSheet.cacheKeys[this.cacheSlot][SpriteSheet.cacheCursors[this.cacheSlot]] = (short)(this.paletteIndex << 10 | (n & 0x3FF));
                        SpriteSheet.cacheOwners[this.cacheSlot][SpriteSheet.cacheCursors[this.cacheSlot]] = this;
                        SpriteSheet.cacheCursors[this.cacheSlot] = (SpriteSheet.cacheCursors[this.cacheSlot] + 1) % SpriteSheet.cacheSizes[this.cacheSlot];
                        this.images[this.paletteIndex][n] = image2;
                    }
                    if ((n4 & 0x7) == 0x2) {
                        drawFlippedImage(graphics, image2, 0, 0, n7, n8, n2, n3);
                    } else {
                        graphics.drawRegion(image2, 0, 0, n7, n8, SpriteSheet.transformMap[n4 & 0x7], n2, n3, 0);
                    }
                }
            }
        } else if (this.fillTypes[n] == 2) {
            graphics.setColor(this.fillColors[n]);
            graphics.drawRect(n2, n3, this.frameWidth[n], this.frameHeight[n]);
        } else if (this.fillTypes[n] == 1) {
            graphics.setColor(this.fillColors[n]);
            graphics.fillRect(n2, n3, this.frameWidth[n], this.frameHeight[n]);
        }
    }

    final boolean isAnimated() {
        if ((this.flags & 0x20000000) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Four slots are always made, whatever n is; each must be sized with initCacheSlot before a
     * sheet selects it.
     */
    public static void initCache(final int n) {
        SpriteSheet.cacheCursors = new int[4];
        SpriteSheet.cacheKeys = new short[4][];
        SpriteSheet.cacheSizes = new int[4];
        SpriteSheet.cacheOwners = new SpriteSheet[4][];
    }

    public static void initCacheSlot(final int n, final int n2) {
        SpriteSheet.cacheOwners[n] = new SpriteSheet[n2];
        SpriteSheet.cacheKeys[n] = new short[n2];
        SpriteSheet.cacheSizes[n] = n2;
        for (int i = 0; i < SpriteSheet.cacheKeys[n].length; ++i) {
            SpriteSheet.cacheKeys[n][i] = -1;
        }
    }

    /**
     * Images already stored stay in their owner sheets; only the ring bookkeeping is dropped.
     */
    public static void clearCacheSlot(final int n) {
        SpriteSheet.cacheCursors[n] = 0;
        SpriteSheet.cacheSizes[n] = 0;
        SpriteSheet.cacheKeys[n] = null;
        SpriteSheet.cacheOwners[n] = null;
    }

    /**
     * The image table is allocated for every palette and frame, because drawCell indexes it
     * directly once a slot is set.
     */
    public final void selectCacheSlot(final int cacheSlot) {
        this.cacheSlot = cacheSlot;
        if (this.images == null) {
            this.images = new Image[this.sequenceCount][];
            for (int i = 0; i < this.images.length; ++i) {
                this.images[i] = new Image[this.frameCount];
            }
        }
    }

    private int[] decodePixels(final int n) {
        if (this.pixelData == null || this.pixelOffsets == null) {
            return null;
        }
        final int n2 = this.frameWidth[n] & 0xFF;
        final int n3 = this.frameHeight[n] & 0xFF;
        // The result is the shared static scratchPixels, so it is valid only until the next
        // decode.
        final int[] decodeBuffer = SpriteSheet.scratchPixels;
        final int[] array = this.palettes[this.paletteIndex];
        if (array == null) {
            return null;
        }
        final byte[] pixelData = this.pixelData;
        int n4 = this.pixelOffsets[n];
        int i = 0;
        final int n5 = n2 * n3;
        // The format tag selects the decoder. In this format a byte above 127 starts a run of (b -
        // 128) copies of the colour named by the next byte, so 0x83 0x05 gives three pixels of
        // entry 5. A byte up to 127 is itself one palette index.
        if (this.pixelFormat == 10225) {
            while (i < n5) {
                int n6 = pixelData[n4++] & 0xFF;
                if (n6 > 127) {
                    final int n7 = array[pixelData[n4++] & 0xFF];
                    for (n6 -= 128; n6-- > 0; ++i) {
                        decodeBuffer[i] = n7;
                    }
                } else {
                    decodeBuffer[i++] = array[n6];
                }
            }
        } else if (this.pixelFormat == 22258) {
            while (i < n5) {
                int n8 = pixelData[n4++] & 0xFF;
                if (n8 > 127) {
                    for (n8 -= 128; n8-- > 0; ++i) {
                        decodeBuffer[i] = array[pixelData[n4++] & 0xFF];
                    }
                } else {
                    final int n9 = array[pixelData[n4++] & 0xFF];
                    while (n8-- > 0) {
                        decodeBuffer[i++] = n9;
                    }
                }
            }
        } else if (this.pixelFormat == 5632) {
            while (i < n5) {
                decodeBuffer[i++] = array[pixelData[n4] >> 4 & 0xF];
                decodeBuffer[i++] = array[pixelData[n4] & 0xF];
                ++n4;
            }
        } else if (this.pixelFormat == 1024) {
            while (i < n5) {
                decodeBuffer[i++] = array[pixelData[n4] >> 6 & 0x3];
                decodeBuffer[i++] = array[pixelData[n4] >> 4 & 0x3];
                decodeBuffer[i++] = array[pixelData[n4] >> 2 & 0x3];
                decodeBuffer[i++] = array[pixelData[n4] & 0x3];
                ++n4;
            }
        } else if (this.pixelFormat == 512) {
            while (i < n5) {
                decodeBuffer[i++] = array[pixelData[n4] >> 7 & 0x1];
                decodeBuffer[i++] = array[pixelData[n4] >> 6 & 0x1];
                decodeBuffer[i++] = array[pixelData[n4] >> 5 & 0x1];
                decodeBuffer[i++] = array[pixelData[n4] >> 4 & 0x1];
                decodeBuffer[i++] = array[pixelData[n4] >> 3 & 0x1];
                decodeBuffer[i++] = array[pixelData[n4] >> 2 & 0x1];
                decodeBuffer[i++] = array[pixelData[n4] >> 1 & 0x1];
                decodeBuffer[i++] = array[pixelData[n4] & 0x1];
                ++n4;
            }
        }
        return decodeBuffer;
    }
    final void setPaletteIndex(int i) {
        // The outlined font always uses palette 1.
        if (this == GameEngine.font) {
            i = 1;
        }
        this.paletteIndex = i;
    }
    /**
     * The outlined font's palette is its text style (white, grey or outlined): set here, where
     * setPaletteIndex keeps it at 1.
     */
    final void setStyle(int i) {
        this.paletteIndex = i;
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
    final void resetCharSpacing(final int n) {
        this.charSpacing = 0;
    }

    /**
     * Splits s into at most 50 lines of about n pixels, filling lineCharCounts with raw characters
     * per line (escapes included) and lineWidths with pixel widths. The parameter lineSpacing is
     * the first counted line. textWidth sums lineSpacing + 12 for each line after it up to n2,
     * which is the height of that range.
     */
    final void layoutText(final String s, final int n, final int lineSpacing, final int n2) {
        int n3 = 0;
        boolean b = false;
        final int length = s.length();
        byte b2 = 0;
        final int n5 = n - (14 + this.charSpacing - (this.cellData[(this.groupStarts[0] << 2) + 1] - this.cellData[this.groupStarts[1]]));
        // These static buffers are shared by every sheet and overwritten by each call.
        for (int i = 0; i < 50; ++i) {
            SpriteSheet.lineCharCounts[i] = 0;
            SpriteSheet.lineWidths[i] = 0;
        }
        SpriteSheet.maxLineWidth = 0;
        SpriteSheet.textWidth = 0;
        // The loop runs one step past the end with a synthetic newline, so the last line is closed
        // and counted.
        for (int j = 0; j <= length; ++j) {
            char c;
            if (j == length) {
                c = '\n';
            } else {
                c = s.charAt(j);
                ++b2;
            }
            // A backslash escape consumes the next character. n ends a line and t tabs; any other
            // character is counted but adds no width.
            if (c != '\t' && c != '\n' && (c != 'n' || !b) && (c != 't' || !b)) {
                if (c == '\\' && !b) {
                    b = true;
                    continue;
                }
                if (!b) {
                    int n6 = -100;
                    // Characters up to 255 that the font lacks are measured as a space. Wider
                    // characters skip the lookup and measure 14 pixels.
                    if (c <= 255 && c >= 0 && ((n6 = lookupHash(c)) >= this.groupStarts.length || this.groupSizes[n6] == 0)) {
                        c = ' ';
                        n6 = lookupHash(32);
                    }
                    if (SpriteSheet.lineWidths[n3] > n5) {
                        if (SpriteSheet.lineWidths[n3] > SpriteSheet.maxLineWidth) {
                            SpriteSheet.maxLineWidth = SpriteSheet.lineWidths[n3];
                        }
                        boolean b3 = false;
                        for (int k = 0; k < this.punctuation.length; ++k) {
                            if (this.punctuation[k] == c) {
                                b3 = true;
                                break;
                            }
                        }
                        // To keep punctuation from starting a line, one glyph width and one count
                        // come off the full line and the current character is read again.
                        if (b3) {
                            final short[] lineWidths = SpriteSheet.lineWidths;
                            lineWidths[n3] -= (short)(14 + this.charSpacing);
                            final byte[] lineCharCounts = SpriteSheet.lineCharCounts;
                            --lineCharCounts[n3];
                            --j;
                        }
                        if (++n3 > lineSpacing && n3 <= n2) {
                            SpriteSheet.textWidth += this.lineSpacing + 12;
                        }
                        if (n3 == 50) {
                            break;
                        }
                        SpriteSheet.lineCharCounts[n3] = b2;
                        SpriteSheet.lineWidths[n3] = (short)(this.getCellWidth(n6, c) + this.charSpacing);
                        if (n3 + 1 != 50) {
                            SpriteSheet.lineCharCounts[n3 + 1] = 0;
                            SpriteSheet.lineWidths[n3 + 1] = 0;
                        }
                    } else {
                        final short n10 = (short)(this.getCellWidth(n6, c) + this.charSpacing);
                        final short[] lineWidths2 = SpriteSheet.lineWidths;
                        lineWidths2[n3] += n10;
                        final byte[] lineCharCounts2 = SpriteSheet.lineCharCounts;
                        lineCharCounts2[n3] += b2;
                    }
                    b2 = 0;
                }
            } else {
                if (SpriteSheet.lineWidths[n3] > n5) {
                    if (SpriteSheet.lineWidths[n3] > SpriteSheet.maxLineWidth) {
                        SpriteSheet.maxLineWidth = SpriteSheet.lineWidths[n3];
                    }
                    ++n3;
                    if (n3 > lineSpacing && n3 <= n2) {
                        SpriteSheet.textWidth += this.lineSpacing + 12;
                    }
                    if (n3 == 50) {
                        break;
                    }
                    SpriteSheet.lineWidths[n3] = 0;
                    SpriteSheet.lineCharCounts[n3] = 0;
                    if (n3 + 1 != 50) {
                        SpriteSheet.lineCharCounts[n3 + 1] = 0;
                        SpriteSheet.lineWidths[n3 + 1] = 0;
                    }
                } else if (SpriteSheet.lineWidths[n3] > SpriteSheet.maxLineWidth) {
                    SpriteSheet.maxLineWidth = SpriteSheet.lineWidths[n3];
                }
                final byte[] lineCharCounts3 = SpriteSheet.lineCharCounts;
                lineCharCounts3[n3] += b2;
                b2 = 0;
                if (++n3 > lineSpacing && n3 <= n2) {
                    SpriteSheet.textWidth += this.lineSpacing + 12;
                }
                if (n3 == 50) {
                    break;
                }
                SpriteSheet.lineCharCounts[n3] = 0;
                SpriteSheet.lineWidths[n3] = 0;
                if (n3 + 1 != 50) {
                    SpriteSheet.lineCharCounts[n3 + 1] = 0;
                    SpriteSheet.lineWidths[n3 + 1] = 0;
                }
                if (c == '\t' || (c == 't' && b)) {
                    // a tab advances to the next multiple of four lines
                    while (n3 % 4 != 0 && n3 < 50) {
                        SpriteSheet.lineCharCounts[n3] = 0;
                        SpriteSheet.lineWidths[n3] = 0;
                        ++n3;
                        // When the range is exactly four lines, lines skipped by a tab add no
                        // height.
                        if (n2 - lineSpacing != 4 && n3 > lineSpacing && n3 <= n2) {
                            SpriteSheet.textWidth += this.lineSpacing + 12;
                        }
                    }
                }
            }
            b = false;
        }
        // This removes the trailing gap. For example, "a\nb" over lines 0..50 with lineSpacing 5
        // adds 17 twice, giving 29.
        SpriteSheet.textWidth -= this.lineSpacing;
        SpriteSheet.maxLineWidth -= this.charSpacing;
    }

    /**
     * The input is the modulus, then one key/value pair per bucket, then overflow records of
     * bucket, count and that many pairs. An overflow record rebuilds its bucket from the first
     * pair, so each bucket takes at most one such record.
     */
    static void loadHashTable(final short[] array) {
        int n = 0;
        SpriteSheet.hashTable = new short[SpriteSheet.hashModulus = array[n++]][];
        for (int i = 0; i < SpriteSheet.hashModulus; ++i) {
            SpriteSheet.hashTable[i] = new short[2];
            SpriteSheet.hashTable[i][0] = array[n++];
            SpriteSheet.hashTable[i][1] = array[n++];
        }
        int n2 = n;
        while (n2 < array.length) {
            final short n3 = array[n2++];
            final short n4 = array[n2++];
            final short[] hashTable = new short[(n4 << 1) + 2];
            hashTable[0] = SpriteSheet.hashTable[n3][0];
            hashTable[1] = SpriteSheet.hashTable[n3][1];
            for (int j = 1; j <= n4; ++j) {
                hashTable[j << 1] = array[n2++];
                hashTable[(j << 1) + 1] = array[n2++];
            }
            SpriteSheet.hashTable[n3] = hashTable;
        }
    }

    /**
     * Finds the glyph group in bucket n % modulus; a character not found yields group 1.
     */
    private static int lookupHash(final int n) {
        int n2 = n % SpriteSheet.hashModulus;
        if (SpriteSheet.hashTable[n2][0] == n) {
            return SpriteSheet.hashTable[n2][1];
        }
        int i = 2;
        final int length = SpriteSheet.hashTable[n2].length;
        while (i < length) {
            if (SpriteSheet.hashTable[n2][i] == n) {
                break;
            }
            i += 2;
        }
        if (i >= length) {
            n2 = 1;
            return n2;
        }
        return SpriteSheet.hashTable[n2][i + 1];
    }
    final int drawStringById(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        return this.drawTextWrapped(graphics, GameEngine.getText(n), n2, n3, n4, 240, false);
    }

    final int drawStringWithId(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final boolean b) {
        return this.drawTextWrapped(graphics, GameEngine.getText(n), n2, n3, n4, n5, b);
    }

    final int drawText(final Graphics graphics, final String s, final int n, final int n2, final int n3) {
        return this.drawTextWrapped(graphics, s, n, n2, n3, 240, false);
    }

    final int drawTextWrapped(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4, final boolean b) {
        return this.drawTextLines(graphics, s, n, n2, n3, n4, 0, 50, b);
    }

    final int drawTextLines(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b) {
        return this.drawTextLayout(graphics, s, n, n2, n3, n4, n5, n6, b, false);
    }

    final int drawTextLayout(final Graphics graphics, final String s, final int n, int n2, final int n3, final int n4, final int n5, final int n6, final boolean b, final boolean b2) {
        // For compactText, the outlined font uses spacing 4, set before the line height is taken;
        // afterwards it is always set to 5.
        if (this == GameEngine.font && s == GameEngine.compactText) {
            this.lineSpacing = 4;
        }
        final int n7 = this.lineSpacing + 12;
        this.layoutText(s, n4, n5, n6);
        // Bit 0x20 puts the block's bottom at n2 and 0x2 centres it vertically, using the height
        // in textWidth. Bits 0x8 and 0x1 right-align or centre each line on n.
        if ((n3 & 0x20) != 0x0) {
            n2 -= SpriteSheet.textWidth;
        } else if ((n3 & 0x2) != 0x0) {
            n2 -= SpriteSheet.textWidth >> 1;
        }
        int n8 = 0;
        if (b) {
            GameEngine.drawSkyGradient(n2 - 4, n2 + SpriteSheet.textWidth + 4);
        }
        // n8 indexes s; the lines before n5 are skipped using their raw character counts.
        for (int j = 0; j < n5; ++j) {
            n8 += SpriteSheet.lineCharCounts[j];
        }
        for (int k = n5; k < n6; ++k) {
            final int n10 = SpriteSheet.lineCharCounts[k] & 0xFF;
            int n11 = n;
            if ((n3 & 0x8) != 0x0) {
                n11 = n - SpriteSheet.lineWidths[k];
            } else if ((n3 & 0x1) != 0x0) {
                n11 -= SpriteSheet.lineWidths[k] >> 1;
            }
            // Unless b2 is set, each line is kept within x 1..239.
            if (!b2) {
                if (n11 < 1) {
                    n11 = 1;
                }
                if (n11 + SpriteSheet.lineWidths[k] >= 240) {
                    n11 = 239 - SpriteSheet.lineWidths[k];
                }
            }
            int n12 = -100;
            boolean b4 = false;
            for (int l = 0; l < n10; ++l) {
                char char1 = s.charAt(n8);
                if (char1 == '\n' || (char1 == 'n' && b4)) {
                    ++n8;
                    break;
                }
                if (char1 != '\t' && (char1 != 't' || !b4)) {
                    if (char1 == '\\' && !b4) {
                        ++n8;
                        b4 = true;
                    } else if (b4) {
                        if (char1 >= '0' && char1 <= '9') {
                            this.setPaletteIndex(char1 - '0');
                        }
                        ++n8;
                        b4 = false;
                    } else {
                        if (char1 <= 255 && char1 >= 0 && ((n12 = lookupHash(char1)) >= this.groupStarts.length || this.groupSizes[n12] == 0)) {
                            char1 = ' ';
                            n12 = lookupHash(32);
                        }
                        // A space that ends a line is skipped and adds no width.
                        if (char1 == ' ' && l == n10 - 1) {
                            ++n8;
                        } else {
                            // Group 0 is never drawn, but it still advances the pen.
                            if (n12 != 0) {
                                if (char1 <= 255 && char1 >= 0) {
                                    // Sprite glyphs are drawn at n2 + 10. Wider characters go to
                                    // the shared BitmapFont, coloured according to the current
                                    // palette index.
                                    this.drawGroup(graphics, n12, n11, n2 + 12 - 2, 0, 0, 0);
                                } else if (this == GameEngine.buildingSprites) {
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
                                    SpriteSheet.font.drawChar(graphics, (char)char1, n11, n2, 0, -1);
                                } else if (this == GameEngine.backdrop) {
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
                                    SpriteSheet.font.drawChar(graphics, (char)char1, n11, n2, 0, 4);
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
                                            OutlineFilter.setOutlineColor(-10485608);
                                            break;
                                        default:
                                            graphics.setColor(-1);
                                            break;
                                    }
                                    SpriteSheet.font.drawChar(graphics, (char)char1, n11, n2, 0, 4);
                                    // The outline colour is reset after each character, so the
                                    // palette 3 colour never carries over.
                                    OutlineFilter.setOutlineColor(-16777216);
                                } else {
                                    graphics.setColor(-1);
                                    SpriteSheet.font.drawChar(graphics, (char)char1, n11, n2, 0, 4);
                                }
                            }
                            n11 += (this.getCellWidth(n12, char1) + this.charSpacing);
                            ++n8;
                        }
                    }
                    continue;
                }
                // When drawing exactly four lines, a tab ends the whole call; otherwise it ends
                // the current line.
                if (n6 - n5 == 4) {
                    return SpriteSheet.textWidth;
                }
                ++n8;
                break;
            }
            n2 += n7;
        }
        if (this == GameEngine.font && s == GameEngine.compactText) {
            this.lineSpacing = 5;
        }
        return SpriteSheet.textWidth;
    }
}
