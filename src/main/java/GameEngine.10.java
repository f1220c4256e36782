import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends Canvas implements Runnable {

    static final int unitScale = 65536 / (MAXVIEW << 1);
    static short[] tileIds;
    static short[] tileData;
    static int gameState;
    static boolean soundOn = true;
    private static int baseX;
    static Graphics graphics = null;
    static long frameCounter3 = 0L;
    static int[][] hitBoxes2;
    static short[][] animDurations;
    static SpriteSheet[] spriteSheets;
    static int offsetX;
    static int offsetY;
    public static boolean radarVisible;
    public static boolean paused2;
    static Actor player;
    static byte bandP;
    static byte bandQ;
    static byte bandR;
    static byte bandS;
    static short auxValue;
    static int healthValue;
    static Actor buttonY;
    static boolean alive;
    static boolean controlEnabled;
    private static int cameraX3;
    private static int cameraY3;
    static SpriteSheet backdrop;
    static SpriteSheet font;
    private static String[] labels;
    private static int[] labelFlags;
    private static int labelCount;
    private static int labelTicks;
    public static int dirtyFlags;
    private static boolean flashEnabled;
    private static int[] topPalette;
    private static int[] bottomPalette;
    public static int labelY;
    static int titleTextOffset;
    private static int aimMode;
    private static short playerFlags;
    static boolean cutsceneActive;
    static boolean autoPlay;
    static boolean compact;
    static int countdown;
    private static int activeSlot;
    private static int facingAngle;
    private static int elapsed;
    private static final byte[] doorMask;
    static int cellWidth;
    static int cellHeight;
    static byte[] bufferAp;
    private static int cellWidth2;
    private static int cellHeight2;
    static int cameraX2;
    static int cameraY2;

    // ----------------------------------------------------------
    // draws the gradient bar at the top (18px) or bottom (33px) of the screen
    private static void drawGradient(boolean top) {
        int[] delta = new int[3];
        int[] colors;
        if (top) {
            colors = topPalette;
        } else {
            colors = bottomPalette;
        }
        // per-channel color step in 8.8 fixed point over 8 stripes
        for (int i = 0; i < delta.length; i++) {
            // Shifting by i << 3 takes blue for i = 0, green for 1 and red for 2, so delta[2]
            // drives the red channel below.
            delta[i] = (colors[1] >> (i << 3) & 0xFF) - (colors[0] >> (i << 3) & 0xFF);
            delta[i] = (delta[i] << 8) / 8;
        }
        // draw vertical stripes, each one step further towards the second color
        int r = colors[0] >> 16 & 0xFF;
        int g = colors[0] >> 8 & 0xFF;
        int b = colors[0] & 0xFF;
        if (top) {
            // The first stripe is already one step past colors[0], and the eighth lands about
            // eight steps on. Eight 30-pixel stripes cover the 240-pixel width.
            for (int i = 0; i < 8; i++) {
                // Addition binds tighter than the shift, so each stripe adds floor(delta / 256),
                // that is floor(diff / 8). A red difference of 80 gives 2560 and 10 per stripe; -5
                // gives -160 and -1, since the shift floors.
                r = (r << 8) + delta[2] >> 8 & 0xFF;
                g = (g << 8) + delta[1] >> 8 & 0xFF;
                b = (b << 8) + delta[0] >> 8 & 0xFF;
                graphics.setColor((r << 16 & 0x00FF0000) | (g << 8 & 0x0000FF00) | (b & 0x000000FF));
                graphics.fillRect(i * 30, 0, 30, 18);
            }
            // bottom edge line of the top bar
            graphics.setColor(0x829CFE);
            graphics.drawLine(0, 17, 240, 17);
            return;
        }
        for (int i = 0; i < 8; i++) {
            r = (r << 8) + delta[2] >> 8 & 0xFF;
            g = (g << 8) + delta[1] >> 8 & 0xFF;
            b = (b << 8) + delta[0] >> 8 & 0xFF;
            graphics.setColor((r << 16 & 0x00FF0000) | (g << 8 & 0x0000FF00) | (b & 0x000000FF));
            graphics.fillRect(i * 30, 287, 30, 33);
        }
        // top edge line of the bottom panel
        graphics.setColor(0xFD85F9);
        graphics.drawLine(0, 287, 240, 287);
        // bottom edge line of the bottom panel
        graphics.setColor(0x6D2973);
        graphics.drawLine(0, 319, 240, 319);
    }

    // horizontal gradient band between the lines top and bottom
    static void drawSkyGradient(int top, int bottom) {
        // Fills strictly between the two edge lines: height is bottom - top - 1.
        int y = top + 1;
        int height = bottom - y;
        for (int x = 0; x < 240; x += 3) {
            // Red runs from 15 to 252 across the 80 three-pixel columns, staying inside 0..255.
            graphics.setColor(x + 15, 41 + x * 80 / 240, 115 + x * 30 / 240);
            graphics.fillRect(x, y, 3, height);
        }
        graphics.setColor(237, 155, 178);
        graphics.drawLine(0, top, 240, top);
        graphics.setColor(54, 20, 57);
        graphics.drawLine(0, bottom, 240, bottom);
    }

    // Draws the text with the given id centered at (x, y - 1);
    // a count that is not -1 is put before or after it.
    private static void drawLabelWithCount(int x, int y, int countBefore,
                                           int id, int countAfter) {
        // -1 marks a missing count. With neither count, the text comes from the backdrop sheet
        // instead of the font.
        if (countBefore != -1) {
            if (countAfter != -1) {
                font.drawText(graphics, new StringBuffer()
                        .append(countBefore)
                        .append(getText(id))
                        .append(countAfter)
                        .toString(), x, y - 1, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            font.drawText(graphics, new StringBuffer()
                    .append(countBefore)
                    .append(getText(id))
                    .toString(), x, y - 1, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (countAfter != -1) {
            font.drawText(graphics, new StringBuffer()
                    .append(getText(id))
                    .append(countAfter)
                    .toString(), x, y - 1, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        backdrop.drawStringById(graphics, id, x, y - 1, Graphics.TOP | Graphics.HCENTER);
    }

    // ---------------------------------------------------------
    // radar in the bottom-left corner and its markers
    // ---------------------------------------------------------
    private static void drawMapMarkers() {
        if (gameState == 7 || radarVisible) {
            // Only the radar corner of the bottom panel is repainted.
            graphics.setClip(0, 287, 60, 33);
            drawGradient(false);

            graphics.setClip(0, 0, 240, 320);

            graphics.setColor(0xB200BD);
            graphics.fillArc(19, 278, 40, 40, 0, 360);
            graphics.setColor(0x0B0909);
            graphics.fillArc(20, 279, 38, 38, 0, 360);
            // cross hair lines of the radar
            graphics.setColor(0x6D2973);
            graphics.drawLine(39, 280, 39, 316);
            graphics.drawLine(21, 298, 57, 298);
        }

        // markers of each group, entries of 6 shorts
        if (animDurations != null) {
            for (int i = 0; i < bufferAp.length; i++) {
                // The low five bits give a group index from 0 to 31.
                int group = bufferAp[i] & 0x1F;
                if (animDurations[group] != null) {
                    short[] entries = animDurations[group];
                    for (int j = 0; j < entries.length; j += 6) {
                        // Skips negative ids. The low nibble must select a set doorMask entry, and
                        // the high byte must match this bufferAp index.
                        if (entries[j + 3] >= 0 && doorMask[entries[j + 3] & 0xF] != 0 && entries[j + 3] >> 8 == i) {
                            int wx = entries[j] + sourceOffsetX(i);
                            int wy = entries[j + 1] + sourceOffsetY(i);
                            graphics.setColor(0xFF8000); // 255,128,0
                            graphics.setClip(0, 0, 240, 320);
                            drawMapDot(wx - cameraX3, wy - cameraY3, false);
                        }
                    }
                }
            }
        }

        // flashing areas, entries of 5 ints; the fifth holds width (low 16 bits) and height (high 16 bits)
        if (flashEnabled && hitBoxes2 != null) {
            for (int i = 0; i < hitBoxes2.length; i++) {
                if (hitBoxes2[i] != null) {
                    int[] band = hitBoxes2[i];
                    for (int j = 0; j < band.length; j += 5) {
                        // Cycles every 16 frames through 0, 17, ... 255, fading the dot from cyan
                        // to red.
                        int shade = (int) ((frameCounter3 & 0xFL) * 255L / 15L);
                        graphics.setColor(shade, 255 - shade, 255 - shade);
                        graphics.setClip(0, 0, 240, 320);
                        // Aims at the middle of the area: origin plus half the width or height
                        // unpacked from the fifth int.
                        int cx = band[j] + sourceOffsetX(j) + (band[j + 4] & 0xFFFF) / 2;
                        int cy = band[j + 1] + sourceOffsetY(j) + (band[j + 4] >>> 16) / 2;
                        drawMapDot(cx - cameraX3, cy - cameraY3, true);
                        // drawTargetPointer takes 8.8 fixed point, hence the shifts.
                        drawTargetPointer(cx << 8, cy << 8, false, false, false, false);
                    }
                }
            }
        }
    }

    // Draws a dot for a position relative to the camera, either on the map
    // screen or on the radar; clamp keeps out-of-range dots on the radar edge.
    private static void drawMapDot(int x, int y, boolean clamp) {
        if (cutsceneActive) {
            return;
        }
        int sx;
        int sy;
        int w;
        int h;
        if (gameState == 10) {
            final int MAP_CELL = 18;
            int wx = x + cameraX3;
            int wy = y + cameraY3;
            // Positions are 8.8 fixed point, and map cells are 18 whole units wide. For wx = 11520
            // (two cells and nine units), cellX is 2 and localX 2304, half a cell.
            int cellX = wx / MAP_CELL >> 8;
            int localX = wx - (cellX * MAP_CELL << 8);
            int cellY = wy / MAP_CELL >> 8;
            int localY = wy - (cellY * MAP_CELL << 8);
            // The -2 centers the 5x5 dot on the point.
            sx = baseX + cellX * cellWidth2 + (localX * cellWidth2 / MAP_CELL >> 8) - 2;
            sy = cellY * cellHeight2 + (localY * cellHeight2 / MAP_CELL >> 8) - 2;
            w = 5;
            h = 5;
        } else {
            int dx = x + cameraX3 - (player.x >> 8);
            int dy = y + cameraY3 - (player.y >> 8);
            sx = dx * 17 / cellWidth;
            sy = dy * 17 / cellHeight;
            int distSq;
            // 324 is 18 squared, the radar radius in dot units. Dots beyond it are dropped unless
            // clamped, and clamped ones are rescaled to length 19 along the same direction.
            if ((distSq = sx * sx + sy * sy) >= 324) {
                if (!clamp) {
                    return;
                }
                sx = sx * 19 / isqrt(distSq);
                sy = sy * 19 / isqrt(distSq);
            }
            // The +10 and +28 horizontal, +287 vertical put the middle pixel of the 3x3 dot at
            // (39, 298), the center of the radar disc drawn in drawMapMarkers.
            sx += 10;
            sy += 10;
            // radar origin
            sx += 28;
            sy += 287;
            w = 3;
            h = 3;
        }
        graphics.fillRect(sx, sy, w, h);
    }

    // Draws a marker at a world position (8.8 fixed point) when it is in view,
    // else an arrow at the screen edge pointing towards it.
    private static void drawTargetPointer(int x, int y, boolean crosshair, boolean paused3, boolean active, boolean withLabel) {
        if (!paused2 && gameState != 10) {
            // True only when playerFlags has no bit set above bit 4.
            boolean hasWeapon = (playerFlags | 0x1F) == 31;
            boolean hasSecondary = (playerFlags & 2) == 2 && alive;
            boolean hasMember = (playerFlags & 0x10) == 16
                    && (player.kind[0] != 4 || (player.flags & 0x800) == 0);

            if (withLabel && hasWeapon && (hasSecondary || hasMember)) {
                return;
            }
            int fy = 18;
            int fheight = 269;
            int spanY = 68864;
            // A slot or countdown strip takes 12 more pixels at the top, so the frame shrinks to
            // match.
            if (activeSlot >= 0 || countdown > 0 && elapsed == 0) {
                fy = 30;
                fheight = 257;
                spanY = 65792;
            }
            // 30720 is 120 << 8, half the 240-pixel view width. spanY is the frame height << 8:
            // 269 or 257 pixels.
            int ccx = cameraX2 + 30720;
            int ccy = cameraY2 + spanY / 2;
            int dx = x - ccx;
            int dy = y - ccy;
            if (Math.abs(dx) < 30720 && Math.abs(dy) < spanY / 2) {
                graphics.setClip(0, fy, 240, fheight);
                int r = 12 * sinLookup(facingAngle << 2 & 0xFF) / 3;
                int sx = (x >> 8) + offsetX;
                int sy = (y - r >> 8) + offsetY - 24;
                if (crosshair) {
                    if ((aimMode != 8 || (playerFlags & 2) == 0 || (playerFlags & 4) != 0) && aimMode != 88) {
                        for (int i = 0; i < 12; i++) {
                            graphics.setColor(0x990099);
                            graphics.drawLine(sx - (12 - i) / 3, sy + i, sx, sy + i);
                            graphics.setColor(0xCC00DD);
                            graphics.drawLine(sx + 1, sy + i, sx + 1 + (12 - i) / 3, sy + i);
                            graphics.setColor(0xDD00CC);
                            graphics.drawLine(sx - (12 - i) / 3, sy - i, sx, sy - i);
                            graphics.setColor(0xFF66FF);
                            graphics.drawLine(sx + 1, sy - i, sx + 1 + (12 - i) / 3, sy - i);
                        }
                    }
                } else if (!paused3) {
                    int top = sy - 9;
                    for (int i = 0; i < 18; i++) {
                        graphics.drawLine(sx - (18 - i) / 3, top + i, sx + (18 - i) / 3, top + i);
                    }
                }
                return;
            }
            if (!compact && !active) {
                // This branch only runs when the target is out of view, so here |dx| >= 269 or
                // |dy| >= 240. The axis whose offset is larger relative to the frame size wins,
                // and the divisions in the arrow formulas below never hit zero.
                if (Math.abs(dx / 269) < Math.abs(dy / 240)) {
                    // arrow at the top or bottom edge
                    int midX = (int) (120L + 110L * dx * 240L / Math.abs(dy * 269));
                    int edgeY;
                    int dir;
                    if (dy > 0) {
                        // Puts the 10-row arrow flush with the inner frame edge, its tip pointing
                        // off screen.
                        edgeY = fy + fheight - 10 - 1;
                        dir = 1;
                    } else {
                        edgeY = fy + 10;
                        dir = -1;
                    }
                    for (int i = 0; i < 10; i++) {
                        graphics.drawLine(midX - (10 - i), edgeY + i * dir, midX + (10 - i), edgeY + i * dir);
                    }

                    // white triangle outline
                    graphics.setColor(0xFFFFFF);
                    graphics.drawLine(midX - 10, edgeY, midX, edgeY + dir * 10);
                    graphics.drawLine(midX + 10, edgeY, midX, edgeY + dir * 10);
                    graphics.drawLine(midX - 10, edgeY, midX + 10, edgeY);

                    if (withLabel) {
                        font.setPaletteIndex(1);
                        if ((buttonY == null || (player.flags & 0x200) == 0 || controlEnabled) && (alive || (player.flags & 4) == 0)) {
                            if (dir == 1) {
                                // The label goes on the inward side of the arrow so it stays
                                // inside the frame.
                                font.drawStringById(graphics, 49, midX, edgeY - 1, Graphics.BOTTOM | Graphics.HCENTER);
                            } else {
                                font.drawStringById(graphics, 49, midX, edgeY + 1, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                    }
                } else {
                    // arrow at the left or right edge
                    int midY = (int) (fheight / 2 + fy + (long) ((fheight - 20) / 2) * dy * fheight / Math.abs(dx * 240));
                    int edgeX;
                    int dir;
                    if (dx > 0) {
                        edgeX = 229;
                        dir = 1;
                    } else {
                        edgeX = 10;
                        dir = -1;
                    }
                    for (int i = 0; i < 10; i++) {
                        graphics.drawLine(edgeX + i * dir, midY - (10 - i), edgeX + i * dir, midY + (10 - i));
                    }

                    // white triangle outline
                    graphics.setColor(0xFFFFFF);
                    graphics.drawLine(edgeX, midY - 10, edgeX + dir * 10, midY);
                    graphics.drawLine(edgeX, midY + 10, edgeX + dir * 10, midY);
                    graphics.drawLine(edgeX, midY - 10, edgeX, midY + 10);

                    if (withLabel) {
                        font.setPaletteIndex(1);
                        if ((buttonY == null || (player.flags & 0x200) == 0 || controlEnabled) && (alive || (player.flags & 4) == 0)) {
                            if (dir == 1) {
                                font.drawStringById(graphics, 49, edgeX - 1, midY, Graphics.RIGHT | Graphics.VCENTER);
                            } else {
                                font.drawStringById(graphics, 49, edgeX + 1, midY, Graphics.LEFT | Graphics.VCENTER);
                            }
                        }
                    }
                }
            }
        }
    }

    // bar showing healthValue above the actor, with its label
    private static void drawHealthBar(Actor actor) {
        int bx = (actor.x >> 8) + offsetX;
        int by;
        // Any bar position at or above y 34 is pinned to 34, keeping the bar and its label below
        // the 18-pixel top bar.
        if ((by = Math.max((actor.y - actor.offsets[9] >> 8) + offsetY, 16)) - 16 <= 18) {
            by = 34;
        }
        int hp = healthValue;
        int id;
        int color;
        if (actor.kind[0] == 4) {
            id = 66;
            color = 0x0000FF;
        } else {
            if (actor.kind[0] == 6) {
                hp <<= 1;
                id = 69;
            } else {
                id = 68;
            }
            color = 0xFF862D;
        }
        int width;
        // 18 pixels per 500 points, capped at 54 (1500 points). Kind 6 values are doubled, so 750
        // fills it.
        if ((width = hp * 18 / 500) > 54) {
            width = 54;
        }

        // white border
        graphics.setColor(0xFFFFFF);
        // The 56-pixel border leaves one pixel on each side of the full 54-pixel fill.
        graphics.fillRect(bx - 27 - 1, by - 3, 56, 6);
        // inner fill proportional to the value
        graphics.setColor(color);
        graphics.fillRect(bx - 27, by - 2, width, 4);
        // Stores where the label text starts above the bar.
        labelY = by - 11;
        font.drawStringById(graphics, id, bx, by - 4, Graphics.BOTTOM | Graphics.HCENTER);
    }

    // game message/alert; replace overwrites the first queued message
    static void showMessage(String s, int f, boolean replace) {
        // Overwriting slot 0 restarts its timer and makes sure the queue counts at least one
        // message.
        if (replace) {
            labelTicks = 0;
            labels[0] = s;
            labelFlags[0] = f;
            if (labelCount == 0) {
                labelCount = 1;
            }
            dirtyFlags |= 1;
            return;
        }
        // The queue holds at most five messages. When a sixth arrives, the oldest is dropped and
        // the new one takes the last slot.
        labelCount++;
        while (labelCount > 5) {
            dropOldestMessage();
        }
        labels[labelCount - 1] = s;
        labelFlags[labelCount - 1] = f;
        // The display timer restarts only when the queue was empty, so a message already showing
        // keeps its timing.
        if (labelCount == 1) {
            labelTicks = 0;
            dirtyFlags |= 1;
        }
    }

    private static void dropOldestMessage() {
        if (labelCount > 0) {
            labelCount--;
            // Shifts all five slots regardless of count, so labels needs at least five entries.
            for (int i = 1; i < 5; i++) {
                labels[i - 1] = labels[i];
                labelFlags[i - 1] = labelFlags[i];
            }
            dirtyFlags |= 1;
        }
    }

    private static void clearMessages() {
        while (labelCount > 0) {
            dropOldestMessage();
        }
    }

    private static void drawHudBars() {
        graphics.setClip(0, 0, 240, 320);

        // black bars above and below the play area
        graphics.setColor(0);
        // These bars extend under the 18-pixel top and 33-pixel bottom gradient bars.
        graphics.fillRect(0, 0, 240, 37);
        graphics.fillRect(0, 279, 240, 41);

        if (!autoPlay || elapsed != -1) {
            drawSoftKeys(-1, -1, 45);
        }

        // Leaves the clip on the play area, rows 18 to 286, for the drawing that follows.
        graphics.setClip(0, 18, 240, 269);
    }

    private static void drawTitleScreen() {
        // draw background gradient
        for (int y = 0; y < 320; y += 2) {
            // Two-row stripes blend from (255, 127, 0) at the top toward (250, 255, 152) at the
            // bottom.
            byte r = (byte) ((255 * (320 - y) + y * 250) / 320);
            byte g = (byte) ((127 * (320 - y) + y * 255) / 320);
            byte b = (byte) ((0 * (320 - y) + y * 152) / 320);
            graphics.setColor((r << 16) + (g << 8) + b);
            graphics.fillRect(0, y, 240, 2);
        }
        spriteSheets[24].drawGroup(graphics, 1, 120, 135, 0, 0, 0);
        font.setPaletteIndex(2);
        font.drawStringById(graphics, 2, 120, 140, Graphics.TOP | Graphics.HCENTER);
        font.drawStringById(graphics, 264 + titleTextOffset, 120, 250, Graphics.TOP | Graphics.HCENTER);
    }

}
