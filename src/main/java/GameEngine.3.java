import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Runnable {

    private static final int SCREEN_W = 240;
    private static final int SCREEN_H = 320;
    private static final int CLIENT_H = 287;
    private static final int TARGET_FRAME_MS = 66;
    static final int unitScale = 65536 / (scale << 1);
    static short[] tileIds;
    static short[] tiles;
    static short[] anglesTable;
    private static int musicMode;
    private static int pendingAction = -1;
    static int gameState;
    static int focusIndex;
    private static int nextState;
    private static byte loadIndex;
    private static int menuCursor;
    private static int cursorRow = 0;
    private static int scrollOffset2 = 0;
    private static int visibleCount = 3;
    private static int pageIndex;
    private static int baseX;
    private static int mapOffsetY;
    private static byte saveVersion = 1;
    private static String debugMessage;
    static Graphics graphics = null;
    static byte[] keyStates;
    private static byte[] keyHeld;
    private static boolean repaintPaused = false;
    private static boolean hidden = false;
    private static long clockMillis;
    private boolean running = false;
    static long frameCounter3 = 0L;
    static int[][] levelDataA;
    static short[][] levelDataB;
    static short[][] animDurations;
    static byte[][] byteTablesA;
    static byte[][] byteTablesB;
    static byte[] collisionBits;
    static boolean tileUsed;
    static SpriteSheet[] spriteSheets;
    static int countA;
    private static boolean introShowing;
    public static boolean soundOn;
    private static boolean exitPending;
    static Actor player;
    static byte bandP;
    static int gameMode;
    static int ammoAd;
    static boolean busy;
    static boolean fallen;
    static boolean alertShown;
    static boolean bossAlive;
    private static byte difficulty;
    private static byte[] keyMap;
    static SpriteSheet font;
    static SpriteSheet buttonSprites;
    public static int dirtyFlags;
    private static int focusPane;
    private static int actionDelay;
    static final short[] animFrames;
    private static boolean bonusPending;
    static int activeSlot;
    static boolean cutsceneActive;
    static boolean autoPlay;
    static final Actor[] slotActors;
    static int countdown;
    static String message;
    private static String dialogue;
    private static String choiceA;
    private static int elapsed;
    private static byte[] animFrames2;
    private static byte[] imageBytesA;
    private static int imageCols;
    private static int imageRows;
    private static int imageCells;
    static byte[] bufferAp;
    static int mapWidth;
    private static int mapHeight;
    private static Image tileImage;
    static Graphics offscreen;
    private static int lastMouseX;
    private static int lastHover;
    private static int frameLimit;
    private static int doneFrame;
    private static int[] offsetTable;
    private static int cellWidth;
    private static int cellHeight;
    static int cameraX2;
    static int cameraY2;

    /**
     * loadIndex selects the menu page: 0 is a transition, 1 the main list, 2 options, 5 acts on
     * the chosen row, and 6 is a two-button confirmation.
     */
    private static void renderMenu() {
        // soundOn asks for one darkening pass of alternating black lines over the last frame, and
        // is then cleared.
        if (soundOn) {
            prepareFullRedraw();
            graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
            graphics.setColor(0);

            // Scanline overlay over the whole screen
            for (int y = 0; y < SCREEN_H; y += 2) {
                graphics.drawLine(0, y, SCREEN_W, y);
            }

            soundOn = false;
        }

        // The main list starts lower, at 120; the other pages start at 102.
        int btnY = GameEngine.loadIndex == 1 ? 120 : 102;
        int hasHeader = 1;

        if ((GameEngine.loadIndex != 0) && (GameEngine.loadIndex != 5)) {
            int item = 0;

            if (GameEngine.loadIndex == 6) {
                item++;
            } else {
                if (GameEngine.loadIndex == 1) {
                    hasHeader = 0;
                }

                if (GameEngine.loadIndex == 2) {
                    item++;
                }
            }

            // Offsets use integer halves of a 45-pixel row. For loadIndex 2, item 1 moves btnY
            // from 102 to 124 and ends the panel at 277 - 22 = 255, a height of 153.
            btnY += item * 45 / 2;
            int btnY2 = 277 - item * 45 / 2;
            int panelHeight = btnY2 - 102;
            int hudBaseY = 0;

            // Without a header the panel reaches further up
            if (hasHeader == 0) {
                // The main list has no header, so its panel grows 90 pixels upwards: top at 12,
                // height 175 + 90 = 265.
                panelHeight += 90;
                hudBaseY -= 90;
            }

            graphics.setColor(82, 39, 117);
            graphics.fillRect(38, hudBaseY + 102, 202 - 38, panelHeight);
            graphics.setColor(16751382);
            graphics.fillRect(38, hudBaseY + 102, 202 - 38, 45);
            graphics.setColor(16777215);
            graphics.drawRect(38, hudBaseY + 102, 202 - 38, panelHeight);
            hudBaseY += 45;
            graphics.drawLine(38, hudBaseY + 102, 202, hudBaseY + 102);
            btnY++;
            graphics.setColor(0);
            // Blanks the 33-pixel strip below CLIENT_H (287 + 33 = 320) for the soft keys.
            graphics.fillRect(0, CLIENT_H, SCREEN_W, 33);
            drawSoftKeys(43, -1, -1);
        }

        int highlightColor = 10382535;

        switch (GameEngine.loadIndex) {
            case 0:
                GameEngine.menuCursor = 0;

                // nextState 2 routes the transition to the options page; anything else goes to the
                // main list.
                if (GameEngine.nextState == 2) {
                    GameEngine.loadIndex = 2;
                } else {
                    GameEngine.loadIndex = 1;
                }

                // The clip stops at CLIENT_H so the soft-key strip is not darkened.
                graphics.setClip(0, 0, SCREEN_W, CLIENT_H);
                graphics.setColor(0);

                for (int y = 0; y < SCREEN_H; y += 2) {
                    graphics.drawLine(0, y, SCREEN_W, y);
                }

                stopMusic();
                return;

            case 1: {
                font.drawStringById(graphics, 46, SCREEN_W / 2, 35, 3);

                int kkk = 0;

                if (isPointerInside(98, 69, 138, 90)) {
                    buttonSprites.drawFrame(graphics, 7, 1, 120, btnY - 30, 0, 0, 0);
                } else {
                    buttonSprites.drawFrame(graphics, 7, 0, 120, btnY - 30, 0, 0, 0);
                }

                if (isPointerInside(98, 242, 138, 263)) {
                    buttonSprites.drawFrame(graphics, 9, 1, 120, btnY + 90 + 30, 0, 0, 0);
                } else {
                    buttonSprites.drawFrame(graphics, 9, 0, 120, btnY + 90 + 30, 0, 0, 0);
                }

                // Rows scrollOffset2 up to visibleCount-1 are shown, normally three of the eight
                // entries. kkk counts only drawn rows, so a skipped row leaves no gap.
                for (int k = GameEngine.scrollOffset2; k < GameEngine.visibleCount; k++) {
                    if (k == GameEngine.menuCursor) {
                        GameEngine.cursorRow = k - GameEngine.scrollOffset2;
                        font.setPaletteIndex(0);
                        int highlightY = btnY + kkk * 45 - 20;
                        graphics.setColor(highlightColor);
                        graphics.fillRect(82, highlightY, 76, 40);
                    } else {
                        font.setPaletteIndex(1);
                    }

                    // Row 3 is left out while dialogue is the same object as the literal ""; the
                    // comparison is by reference.
                    if ((k != 3) || (dialogue != "")) {
                        int i = buttonSprites.getSequenceLength(0);

                        // Hovering a row selects it and holds key 53, and lifting the pointer
                        // inside it releases 53. A tap therefore acts like the select key.
                        if (isPointerInside(82, btnY + kkk * 45 - 20, 158, btnY + kkk * 45 + 20)) {
                            buttonSprites.drawFrame(graphics, 0, (int) frameCounter3 % i, 120, btnY + kkk * 45, 0, 0, 0);
                            GameEngine.menuCursor = k;
                            pressKey(53);
                        } else {
                            buttonSprites.drawGroup(graphics, 0, 120, btnY + kkk * 45, 0, 0, 0);
                        }

                        if (consumePointerInside(82, btnY + kkk * 45 - 20, 158, btnY + kkk * 45 + 20)) {
                            releaseKey(53);
                        }

                        if (k == 7) {
                            font.drawText(graphics, getText(454), 120, btnY + kkk * 45, 3);
                        } else {
                            font.drawText(graphics, getText(k + 14), 120, btnY + kkk * 45, 3);
                        }

                        kkk++;
                    }
                }

                if (GameEngine.menuCursor == 0) {
                    GameEngine.scrollOffset2 = 0;
                    GameEngine.visibleCount = 3;
                    GameEngine.cursorRow = 0;
                }

                if ((keyStates[3] < 0) || consumePointerInside(98, 69, 138, 90)) {
                    // Moving up from row 0 wraps to row 7 and shows the last window, rows 5 to 7.
                    if ((--GameEngine.menuCursor) < 0) {
                        GameEngine.menuCursor = 7;
                    }

                    if ((GameEngine.menuCursor == 3) && (dialogue == "")) {
                        if (GameEngine.cursorRow == 0) {
                            GameEngine.scrollOffset2--;
                        } else if (GameEngine.cursorRow >= 2) {
                            GameEngine.menuCursor--;
                        }
                    }

                    if ((GameEngine.cursorRow == 0) && (GameEngine.visibleCount > 0)) {
                        GameEngine.scrollOffset2--;
                        GameEngine.visibleCount--;
                    }

                    if (GameEngine.menuCursor == 7) {
                        GameEngine.scrollOffset2 = 5;
                        GameEngine.visibleCount = 8;
                        GameEngine.cursorRow = 0;
                    }
                }

                if ((keyStates[9] < 0) || consumePointerInside(98, 242, 138, 263)) {
                    // Pre-increment then modulo, so row 7 wraps to 0 and the window resets.
                    GameEngine.menuCursor = (++GameEngine.menuCursor) % 8;

                    if ((GameEngine.menuCursor == 3) && (dialogue == "")) {
                        if (GameEngine.cursorRow != 0) {
                            GameEngine.visibleCount++;
                        } else if (GameEngine.cursorRow < 2) {
                            GameEngine.menuCursor++;
                        }
                    }

                    if ((GameEngine.menuCursor == 6) && (dialogue == "")) {
                        GameEngine.scrollOffset2++;
                    }

                    if ((GameEngine.cursorRow >= 2) && (GameEngine.visibleCount < 8)) {
                        GameEngine.scrollOffset2++;
                        GameEngine.visibleCount++;
                    }

                    if (GameEngine.menuCursor == 0) {
                        GameEngine.scrollOffset2 = 0;
                        GameEngine.visibleCount = 3;
                        GameEngine.cursorRow = 0;
                    }
                }

                // Key slot 13 or a tap in the lower-right soft-key area leaves the menu by acting
                // on row 0.
                if ((keyStates[13] < 0) || consumePointerInside(190, 280, SCREEN_W, SCREEN_H)) {
                    GameEngine.menuCursor = 0;
                    GameEngine.loadIndex = 5;
                }

                // The select keys hand the current row to loadIndex 5.
                if ((keyStates[6] < 0) || (keyStates[14] < 0)) {
                    GameEngine.loadIndex = 5;
                }
                return;
            }

            case 2: {
                font.drawText(graphics, getText(16), SCREEN_W / 2, btnY, 3);

                int kkk = 0;
                for (int k = 0; k < 3; k++) {
                    int lineY = btnY + (kkk + 1) * 45 + 5;

                    // The row with k == 2 is never drawn and the cursor keys step over it, so only
                    // rows 0 and 1 can be chosen.
                    if (k != 2) {
                        if (k == GameEngine.menuCursor) {
                            font.setPaletteIndex(0);
                            graphics.setColor(highlightColor);
                            graphics.fillRect(82, lineY - 20, 76, 40);
                        } else {
                            font.setPaletteIndex(1);
                        }

                        String optionStr = "";

                        switch (k) {
                            case 0:
                                optionStr = getText(GameEngine.musicMode == 0 ? 37 : 9);
                                break;

                            case 1:
                                optionStr = getText(100 - saveVersion);
                                break;

                            case 2:
                                optionStr = getText(42 - difficulty);
                                break;
                        }

                        int i = buttonSprites.getSequenceLength(0);

                        if (isPointerInside(82, lineY - 20, 158, lineY + 20)) {
                            GameEngine.menuCursor = k;
                            pressKey(53);
                            buttonSprites.drawFrame(graphics, 0, (int) frameCounter3 % i, 120, lineY, 0, 0, 0);
                        } else {
                            buttonSprites.drawGroup(graphics, 0, 120, lineY, 0, 0, 0);
                        }

                        if (consumePointerInside(82, lineY - 20, 158, lineY + 20)) {
                            releaseKey(53);
                        }

                        font.drawText(graphics, new StringBuffer().append(getText(k + 34)).append(optionStr).toString(), SCREEN_W / 2,
                                lineY, 3);
                        kkk++;
                    }
                }

                if (keyStates[3] < 0) {
                    if ((--GameEngine.menuCursor) < 0) {
                        GameEngine.menuCursor = 2;
                    }

                    if (GameEngine.menuCursor == 2) {
                        GameEngine.menuCursor--;
                    }
                }

                if (keyStates[9] < 0) {
                    GameEngine.menuCursor = (++GameEngine.menuCursor) % 3;

                    if (GameEngine.menuCursor == 2) {
                        GameEngine.menuCursor = (++GameEngine.menuCursor) % 3;
                    }
                }

                if ((keyStates[6] < 0) || (keyStates[14] < 0)) {
                    switch (GameEngine.menuCursor) {
                        case 0:
                            toggleMusicMode();
                            break;

                        case 1:
                            // Both settings flip between 0 and 1.
                            saveVersion = (byte) (1 - saveVersion);
                            vibrate2(200);
                            break;

                        case 2:
                            difficulty = (byte) (1 - difficulty);
                            break;
                    }
                }

                // Back returns to the main list through a fresh overlay pass.
                if ((keyStates[13] < 0) || consumePointerInside(190, 280, SCREEN_W, SCREEN_H)) {
                    GameEngine.loadIndex = 1;
                    GameEngine.menuCursor = 0;
                    GameEngine.nextState = -1;
                    GameEngine.soundOn = true;
                    stopMusic();
                }
                return;
            }

            case 5: {
                // Row 0 resumes the scene in focusIndex and row 1 shows the loading screen and
                // enters scene 10. Row 2 opens options, row 3 the help page, and rows 5 and 6 the
                // confirmation, with nextState 6 or -1.
                switch (GameEngine.menuCursor) {
                    case 0:
                        dirtyFlags |= 255;
                        setCameraPosition(GameEngine.cameraX2, GameEngine.cameraY2);
                        setScene(GameEngine.focusIndex);
                        font.setPaletteIndex(1);

                        if (autoPlay && (elapsed == 0) && (countdown > 0) && (countdown < 4000)) {
                            soundOn = true;
                        }

                        if (pendingAction != -1) {
                            requestMusic(pendingAction);
                            pendingAction = -1;
                        }
                        return;

                    case 1:
                        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
                        drawSkyGradient(152, 168);
                        font.drawStringById(graphics, 0, SCREEN_W / 2, SCREEN_H / 2, 3);
                        enterScene(10);
                        GameEngine.loadIndex = 0;
                        GameEngine.menuCursor = 0;
                        return;

                    case 2:
                        GameEngine.loadIndex = 0;
                        GameEngine.nextState = 2;
                        GameEngine.soundOn = true;
                        return;

                    case 3:
                        enterScene(11);
                        GameEngine.pageIndex = 0;
                        return;

                    case 4:
                        enterScene(12);
                        GameEngine.loadIndex = 0;
                        return;

                    case 5:
                        GameEngine.loadIndex = 6;
                        GameEngine.nextState = 6;
                        GameEngine.menuCursor = 1;
                        GameEngine.soundOn = true;
                        return;

                    case 6:
                        GameEngine.loadIndex = 6;
                        GameEngine.nextState = -1;
                        GameEngine.menuCursor = 1;
                        GameEngine.soundOn = true;
                        return;

                    case 7:
                        enterScene(17);
                        GameEngine.loadIndex = 0;
                        GameEngine.soundOn = true;
                        return;
                }
                return;
            }

            case 6: {
                int i2 = btnY - 10;

                if (GameEngine.nextState == -1) {
                    font.setPaletteIndex(1);
                    font.drawStringById(graphics, 20, SCREEN_W / 2, i2, 3);
                } else {
                    font.setPaletteIndex(1);
                    font.drawStringById(graphics, 21, SCREEN_W / 2, i2, 3);
                }

                font.setPaletteIndex(1);
                font.drawStringById(graphics, 48, SCREEN_W / 2, i2 + 20, 3);
                int i = buttonSprites.getSequenceLength(0);

                if (isPointerInside(82, i2 + 67 - 20, 158, i2 + 67 + 20)) {
                    GameEngine.menuCursor = 0;
                    buttonSprites.drawFrame(graphics, 0, (int) frameCounter3 % i, 120, i2 + 67, 0, 0, 0);
                } else {
                    buttonSprites.drawGroup(graphics, 0, 120, i2 + 67, 0, 0, 0);
                }

                if (consumePointerInside(82, i2 + 67 - 20, 158, i2 + 67 + 20)) {
                    pressKey(53);
                    releaseKey(53);
                }

                font.setPaletteIndex(GameEngine.menuCursor);
                // Text ids swap with the cursor: cursor 0 shows 101 above and 100 below, cursor 1
                // shows 99 above and 102 below. The button under the cursor uses palette 0.
                font.drawStringById(graphics, 101 - (GameEngine.menuCursor << 1), 120, i2 + 67, 3);

                if (isPointerInside(82, i2 + 112 - 20, 158, i2 + 112 + 20)) {
                    GameEngine.menuCursor = 1;
                    buttonSprites.drawFrame(graphics, 0, (int) frameCounter3 % i, 120, i2 + 112, 0, 0, 0);
                } else {
                    buttonSprites.drawGroup(graphics, 0, 120, i2 + 112, 0, 0, 0);
                }

                if (consumePointerInside(82, i2 + 112 - 20, 158, i2 + 112 + 20)) {
                    pressKey(53);
                    releaseKey(53);
                }

                font.setPaletteIndex(GameEngine.menuCursor ^ 1);
                font.drawStringById(graphics, 100 + (GameEngine.menuCursor << 1), 120, i2 + 112, 3);

                if ((keyStates[3] < 0) || (keyStates[9] < 0)) {
                    GameEngine.menuCursor ^= 1;
                }

                if ((keyStates[6] < 0) || (keyStates[14] < 0)) {
                    // Confirming with nextState -1 calls saveOrLoadRecord(true) first. Either way,
                    // setScene gets the stored nextState, which is then set to 2.
                    if (GameEngine.menuCursor == 0) {
                        if (GameEngine.nextState == -1) {
                            saveOrLoadRecord(true);
                        }

                        setScene(GameEngine.nextState);
                        GameEngine.nextState = 2;
                        pendingAction = -1;
                    } else {
                        GameEngine.loadIndex = 0;
                        GameEngine.nextState = -1;
                        GameEngine.soundOn = true;
                    }
                }

                if ((keyStates[13] < 0) || consumePointerInside(190, 280, SCREEN_W, SCREEN_H)) {
                    GameEngine.loadIndex = 0;
                    GameEngine.nextState = -1;
                }
                return;
            }
        }
    }

    private static void renderHelpPage() {
        graphics.setColor(0);
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
        font.setPaletteIndex(3);
        font.drawText(graphics, getText(17), SCREEN_W / 2, 10, 3);

        // Help text shows 12 wrapped lines per page, starting at line pageIndex*12.
        if (activeSlot >= 0) {
            font.drawStringById(graphics, 264 + activeSlot, SCREEN_W / 2, 30, 3);
        }

        font.setPaletteIndex(1);
        font.drawTextLines(graphics, dialogue, SCREEN_W / 2, 160, 3, 240, pageIndex * 12,
                (pageIndex + 1) * 12, false);

        // Find the last non-empty line of the wrapped text
        int i = 50;
        // The scan starts at entry 49 and needs at least one line of non-zero width, or it runs
        // past index 0.
        while (SpriteSheet.lineWidths[i - 1] == 0) {
            i--;
        }

        // If the last non-empty line is at index 30, i is 31 and (31 - 1) / 12 = 2, so pages run 0
        // to 2.
        boolean hasMorePages = (pageIndex < ((i - 1) / 12));

        if (hasMorePages) {
            drawSoftKeys(43, 44, -1);
        } else {
            drawSoftKeys(43, -1, -1);
        }

        if ((keyStates[13] < 0) || consumePointerInside(190, 280, SCREEN_W, SCREEN_H)) {
            dirtyFlags |= 49;
            soundOn = true;
            enterScene(9);
            menuCursor = 0;
            loadIndex = 1;
        }

        if ((keyStates[6] < 0) && (pageIndex < ((i - 1) / 12))) {
            pageIndex++;
        }
    }

    private static void renderMapPreview() {
        if (loadIndex == 1) {
            if (dirtyFlags != 0) {
                graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                graphics.setColor(8701183);
                graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
                // Centres the scaled map horizontally; a map 200 pixels wide gives baseX = 20 + 2
                // = 22.
                baseX = (SCREEN_W - (mapWidth * imageCols * cellWidth >> 8)) / 2 + 2;
                mapOffsetY = 0;
                graphics.setColor(8701183);
                graphics.fillRect(baseX, 0, SCREEN_W - (baseX << 1), SCREEN_H);
                Graphics g = graphics;
                int tilesPerRow = 270 / imageCols;
                int tileW = cellWidth * imageCols >> 8;
                int tileH = cellHeight * imageRows >> 8;

                for (int x = 0; x < mapWidth; x++) {
                    for (int y = 0; y < mapHeight; y++) {
                        // Only the low five bits of a map cell pick a tile, so tile indices run
                        // 0..31.
                        int t = bufferAp[x + (y * mapWidth)] & 31;
                        g.drawRegion(tileImage, (t % tilesPerRow) * tileW, (t / tilesPerRow) * tileH,
                                tileW, tileH, 0, baseX + x * tileW, 0 + y * tileH, 20);
                    }
                }

                drawMapMarkers();
                drawActors();
                graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                font.setPaletteIndex(3);
                font.drawText(graphics, getText(237), 111, 258, 36);
                graphics.setColor(16744448);
                graphics.fillRect(100, 264, 8, 8);
                graphics.setColor(0);
                graphics.drawRect(99, 263, 9, 9);
                font.drawText(graphics, getText(239), 111, 272, 36);
                graphics.setColor(41215);
                graphics.fillRect(100, 278, 8, 8);
                graphics.setColor(0);
                graphics.drawRect(99, 277, 9, 9);
                font.drawText(graphics, getText(238), 111, 286, 36);
                graphics.setColor(16711935);
                graphics.fillRect(100, 292, 8, 8);
                graphics.setColor(0);
                graphics.drawRect(99, 291, 9, 9);
                font.drawText(graphics, getText(241), 111, 300, 36);
                graphics.setColor(16776960);
                graphics.fillRect(100, 306, 8, 8);
                graphics.setColor(0);
                graphics.drawRect(99, 305, 9, 9);
                font.drawText(graphics, getText(240), 111, 314, 36);
                // -65281 is ~0xFF00, so this clears bits 8 to 15 and keeps every other bit.
                dirtyFlags &= -65281;
            }

            graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
            // Player position split into 18-unit tiles and the remainder inside the tile
            int tx = ((player.posX >> 8) >> 8) / 18;
            int pixX = (player.posX >> 8) - (tx * 18 << 8);
            int ty = ((player.posY >> 8) >> 8) / 18;
            int pixY = (player.posY >> 8) - (ty * 18 << 8);

            int dotX = baseX + tx * cellWidth + ((pixX * cellWidth / 18) >> 8) - 2;
            int dotY = 0 + ty * cellHeight + ((pixY * cellHeight / 18) >> 8) - 2;

            // A triangle wave on the frame counter pulses the red dot between 126 and 254; frame 0
            // gives 127 + 126 = 253.
            int v = Math.abs(((int) frameCounter3 * 6 & 0xFF) - 127) + 126;
            graphics.setColor(v, 0, 0);
            graphics.fillRect(dotX, dotY, 5, 5);
            graphics.fillRect(100, 250, 8, 8);
            graphics.setColor(0);
            graphics.drawRect(99, 249, 9, 9);
            drawSoftKeys(43, -1, -1);
            font.setPaletteIndex(3);
            font.drawText(graphics, getText(15), 10, 252, 3);

            // Stays on the map until key slot 13 is down or the lower-right soft-key area is
            // tapped.
            if ((keyStates[13] >= 0) && !consumePointerInside(190, 280, SCREEN_W, SCREEN_H)) {
                return;
            }

            frameLimit = 1;
            lastMouseX = -1;
            lastHover = -1;
            updateCameraTarget();
            dirtyFlags = 49;
            soundOn = true;
            enterScene(9);
            menuCursor = 0;
            loadIndex = 1;
        } else {
            frameLimit = 22;
            graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
            graphics.setColor(0);
            graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
            drawSkyGradient(152, 168);
            font.drawStringById(graphics, 0, SCREEN_W / 2, SCREEN_H / 2, 3);

            // While loadIndex is not 1, menuCursor counts build steps, one per frame. Step 0 sizes
            // the cells, step N draws tile N-1, and the step after the last tile switches to the
            // finished map.
            if (menuCursor == 0) {
                // Cell sizes are 8.8 fixed point, capped at 256 (1:1). For example,
                // mapWidth*imageCols of 480 gives 240*256/480 = 128, which is half size.
                cellWidth = 240 * 256 / (mapWidth * imageCols);
                cellHeight = SCREEN_H * 196 / (mapHeight * imageRows);

                if (cellWidth > 256) {
                    cellWidth = 256;
                }

                if (cellHeight > 256) {
                    cellHeight = 256;
                }
                lastMouseX = -1;
                lastHover = -1;
            } else if (menuCursor <= (imageBytesA.length / imageCells)) {
                // Render one tile image per frame from 2-bit packed pixels
                int i = menuCursor - 1;
                // Tiles sit 270/imageCols to a row. The finished-map draw uses the same layout to
                // find each tile, so both must change together.
                int cellsPerRow = 270 / imageCols;
                int startX = (i % cellsPerRow) * (imageCols * cellWidth >> 8);
                int startY = (i / cellsPerRow) * (imageRows * cellHeight >> 8);

                for (int i2 = 0; i2 < imageCols; i2++) {
                    int ty = startY;
                    for (int j2 = 0; j2 < imageRows; j2++) {
                        int id = (i * imageCells + i2 + (j2 * imageCols));
                        // Four 2-bit pixels are packed per byte, the first in the top bits: id&3
                        // of 0 shifts by 6 and of 3 by 0. The 2-bit value picks one of four
                        // colours from offsetTable.
                        int r = 3 - (id & 3) << 1;
                        int v = (animFrames2[id / 4] >> r) & 3;
                        offscreen.setColor(offsetTable[v]);
                        offscreen.fillRect(startX + i2 * cellWidth / 256, ty
                                + (j2 * cellHeight / 256), 1, 1);
                    }
                }
            } else {
                doneFrame = frameLimit;
                loadIndex = 1;
                dirtyFlags = 255;
            }

            menuCursor++;
        }
    }

    private static void vibrate2(int ms) {
        // Vibration works only while saveVersion is 1. The options page flips it between 0 and 1
        // and vibrates on the change, so the buzz is felt only when it is switched on.
        if (saveVersion != 1) {
            return;
        }

        if ((gameState == 7) && (busy || fallen)) {
            return;
        }

        // A failing vibrate call is caught, and only a note is kept in debugMessage.
        try {
            Display.getDisplay(GloftGAN2.instance).vibrate(200);
        } catch (Exception ex) {
            String msg = "vib error";

            debugMessage = msg;
        }
    }

    GameEngine() {
        keyStates = new byte[15];
        keyHeld = new byte[15];

        // keyMap must already exist with at least 11 entries; every slot not assigned below stays
        // -1.
        for (int i = 0; i < keyMap.length; i++) {
            keyMap[i] = -1;
        }

        keyMap[7] = 0;
        keyMap[5] = 8;
        keyMap[3] = 4;
        keyMap[9] = 12;
        keyMap[4] = 2;
        keyMap[2] = 6;
        keyMap[8] = 10;
        keyMap[10] = 14;
        setScene(0);
        focusIndex = -1;
        nextState = -1;
        SpriteSheet.scratchPixels = new int[4100];

        Display.getDisplay(GloftGAN2.instance).setCurrent(this);

        // The game thread starts last, after the key tables and scene are set and the canvas is
        // current.
        new Thread(this).start();
    }

    public final void refreshDisplay() {
        // After suspend, the canvas is made current again before repainting.
        if (repaintPaused) {
            repaintPaused = false;

            Display.getDisplay(GloftGAN2.instance).setCurrent(this);
        }

        repaint();
    }

    public static void suspend() {
        repaintPaused = true;
    }

    public static void exitGame() {
        gameState = -1;
        // Ending the run loop this way leads to destroyApp once the current frame finishes.
        Display.getDisplay(GloftGAN2.instance).setCurrent(null);
    }

    public final void hideNotify() {
        clearKeys();
        hidden = true;
        stopMusic();

        // In gameState 3, or with the confirmation page (loadIndex 6) open outside state 14, the
        // cursor is put on option 1.
        if ((gameState != 3) && ((gameState == 14) || (loadIndex != 6))) {
            if (autoPlay && (elapsed < 0)) {
                menuCursor = 0;
            }
        } else {
            menuCursor = 1;
        }

        if (!autoPlay || (countdown > 0) || (countA <= 80) || (elapsed >= 0)) {
            if ((autoPlay && (elapsed == 0) && (countdown > 0) && (countdown < 4000))) {
                soundOn = true;
                exitPending = true;
            } else if ((gameState == 7) && !cutsceneActive && !introShowing && !bossAlive) {
                soundOn = true;

                if (!alertShown && !busy && !fallen && (elapsed == 0)
                        && (((message == "") && (choiceA == "")) || (elapsed != 0) || (countA <= 1))) {
                    exitPending = true;
                }
            } else if (gameState == 9) {
                soundOn = true;
            } else if (gameState == 8) {
                // 983040 is 0xF0000 (bits 16 to 19) and 65280 is 0xFF00 (bits 8 to 15). These
                // assignments replace the dirty bits rather than adding to them.
                dirtyFlags = 983040;
                focusPane = 1;
            } else if (gameState == 10) {
                dirtyFlags = 65280;
            } else if ((gameState == 5) || (gameState == 14)) {
                dirtyFlags = 1;
            }
        }

        if (bossAlive) {
            soundOn = true;

            if (((gameMode == 2) && (animFrames[ammoAd * 10 + 5] == -1)) || ((gameMode == 3) && !bonusPending)) {
                menuCursor = 1;
            }
        }

        if ((gameState == 8) && (actionDelay == 11)) {
            focusPane = 1;
        }

        // Any case that set soundOn forces the low eight dirty bits, 255.
        if (soundOn) {
            dirtyFlags = 255;
        }
    }

    public final void showNotify() {
        hidden = false;
    }

    public final void run() {
        try {
            setCommandListener(null);
            setFullScreenMode(true);

            running = true;

            // The loop ends once gameState drops below 0, set by exitGame or by any exception; the
            // MIDlet is then destroyed.
            while (gameState >= 0) {
                Thread.yield();

                if (!hidden) {
                    clockMillis = System.currentTimeMillis();

                    repaint();
                    Thread.yield();

                    serviceRepaints();

                    // Frame pacing, skipped while gameState is 2
                    if (gameState != 2) {
                        // Busy-waits with yields until TARGET_FRAME_MS (66 ms, about 15 frames a
                        // second) has passed since the frame began. In gameState 2, frames run
                        // unthrottled.
                        long l;

                        do {
                            long tickDeltaMs = System.currentTimeMillis() - clockMillis;

                            Thread.yield();

                            // A negative delta means the system clock went back; leaving the wait
                            // avoids stalling until it catches up.
                            if (tickDeltaMs < 0L) {
                                break;
                            }

                            l = tickDeltaMs;
                        } while (l < TARGET_FRAME_MS);
                    }
                }
            }
        } catch (Exception ex) {
            gameState = -1;
        }

        GloftGAN2.instance.destroyApp(true);
    }

}
