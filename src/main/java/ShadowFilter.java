final class ShadowFilter {

    /**
     * Drops a shadow below and right of the glyph, in place: each clear pixel that lies up to
     * radius pixels diagonally past a pixel of the glyph colour takes half-transparent black.
     */
    public static void applyShadow(int[] pixels, int width, int height, int color, int radius) {
        for (int y = height - 1; y >= 0; y--) {
            for (int x = width - 1; x >= 0; x--) {
                if (pixels[y * width + x] != 0x00000000) {
                    continue;
                }
                for (int d = 1; d <= radius && d <= x && d <= y; d++) {
                    if (pixels[(y - d) * width + x - d] == color) {
                        pixels[y * width + x] = 0x80000000;
                        break;
                    }
                }
            }
        }
    }
}
