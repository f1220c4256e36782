import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameEngine extends Canvas implements Runnable {

    private static int[] levelSizes;
    /**
     * 65536 divided by twice maxSpeed; a maxSpeed of 8 would give 4096.
     */
    static final int unitScale = 0x10000 / (maxSpeed << 1);
    private static byte[] stageGain;
    private static int[] frameOffsets;
    private static byte[] probTable;
    private static byte[] soundBytesB;
    private static byte[] musicIds;
    private static byte[] paletteBytes;
    private static int[] animTimes;
    static byte[] bytesD;
    private static byte[] bonusPerSlot;
    static short[] anglesTable;
    private static short[] speedLimits;
    static short[] tileIds;
    static short[] frameDataC;
    private static short[] multipliers;
    static short[] frameDataD;
    static short[] extraShorts;
    private static short[] doorShorts;
    private static short[] objectTable;
    private static short[] enemyShorts;
    private static byte[] scoreThresholds;
    private static int[] colorInts;
    private static byte[] rollTable;
    private static short[] effectShorts;
    private static short[] rangeShorts;
    private static byte[] mapBytesA;
    private static byte[] mapBytesB;
    private static short[] bonusShorts;

    private static Random rng;
    private static int[] randomTable;      // 256-int table

    private static int musicMode;
    private static byte[][] songData;
    private static int currentSong;
    /**
     * Indexed by track; a smaller value outranks a larger one, so track 0 is the most important.
     */
    private static byte[] songPriority = new byte[]{0, 2, 1, 1, 1, 3, 3};
    private static String[] mimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi", "audio/amr"};
    private static Player player2;
    /**
     * -1 means no request is waiting.
     */
    private static int pendingSong = -1;

    static int gameState;
    static int focusIndex;
    private static int nextState;
    private static byte loadIndex;
    private static int menuCursor;
    private static boolean gameOver = false;
    static boolean musicOn = true;

    private static SpriteSheet introSprites;
    private static AnimationPlayer introScreen;
    private static SpriteSheet mainSprites;
    private static Image backgroundImage;
    private static Graphics bufferGraphics;
    private static int sceneTicks;

    private static Image logoImage;          // /bu.png
    private static int[] logoPixels;         // ARGB pixels of logoImage
    private static int[] dimBuffer;
    private static int[] litBuffer;
    private static int buttonWidth;
    private static int buttonHeight;

    private static int introCounter = 0;
    private static Image splashImage = null;
    static Graphics graphics = null;
    static byte[] pressedKeys;
    static long frameCounter = 0L;
    static long frameStart = 0L;
    private static boolean autoAdvance = true;

    static int[][] levelDataA;
    static int[][] stageActors;
    static short[][] animFrames;
    static short[][] animDurations;
    static short[][] animCounts;
    static byte[][] byteTablesA;
    private static byte[] bankA;
    private static byte[][] bankB;
    private static boolean[] bankFlags;          // one flag per bankB[0] entry
    private static byte[][] bankC;
    static int levelCount;
    static short[][] choiceTables;
    static byte[] collisionBits;
    static boolean canAct;
    static SpriteSheet[] spriteSheets;
    static int countA;
    public static boolean soundOn;
    private static boolean exitPending;
    static final int[] stats;
    static int gameMode;
    static SpriteSheet buildingSprites;
    static SpriteSheet stageSprites;
    static SpriteSheet buttonSprites;
    private static SpriteSheet extraSprites;
    private static short[] flagsA;
    private static int[] indexTableA;
    private static short[] flagsB;
    private static int[] bottomPalette;
    public static boolean endingPending;
    private static int actionType;
    private static int actionDelay;
    static short[] itemX;
    private static short[][] columnLayout;
    static int activeSlot;
    static boolean continueFlag;
    static final byte[] dirBytes;
    static String message;
    private static int elapsed;
    private static int menuVariant;
    private static int[] menuStates;
    static Graphics offscreen;
    private static int frameLimit;
    private static int[] offsetTable;

    /**
     * Tracks 2, 3 and 4 all play as track 4. A request only records pendingSong, and
     * resumePendingMusic starts it later. While musicMode is 0 every request is dropped, so
     * callers must set musicMode before requesting. A track outside 0..6 throws inside the try and
     * is ignored.
     */
    static void requestMusic(int track) {
        if (track == 2 || track == 3 || track == 4) {
            track = 4;
        }

        if (musicMode != 0) {
            try {
                // A smaller songPriority value outranks a larger one. A request is ignored while a
                // more important one is pending, and a request of equal rank replaces it. Example:
                // with track 0 (priority 0) pending, a request for track 5 (priority 3) is
                // dropped.
                byte m = songPriority[track];

                // A lower-priority request does not replace a pending one
                if (pendingSong != -1 && m > songPriority[pendingSong]) {
                    return;
                }

                // Keep the current song if it is still playing and outranks or equals the request
                if (currentSong >= 0 && isMusicPlaying()
                        && (m > songPriority[currentSong] || track == currentSong)) {
                    return;
                }

                pendingSong = track;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * pendingSong is cleared before the attempt, so a track that fails to load is not retried on
     * every call. On failure currentSong becomes -1, so the next request for that track builds a
     * new player. A repeat of the current track reuses its player and is only restarted, not
     * realized again.
     */
    private static void resumePendingMusic() {
        if (pendingSong == -1) {
            return;
        }

        int trackId = pendingSong;
        pendingSong = -1;
        try {
            if (currentSong != trackId) {
                stopMusic();
                // Every song is opened with mimeTypes[2], "audio/midi".
                player2 = Manager.createPlayer(new ByteArrayInputStream(songData[trackId]), mimeTypes[2]);
            }
            if (player2 == null) {
                return;
            }

            if (currentSong != trackId) {
                currentSong = trackId;
                player2.realize();
                player2.prefetch();
            }

            // Tracks 0 and 1 loop and all others play once. When a one-shot track ends,
            // isMusicPlaying turns false, which lets lower-ranked requests through again.
            if (trackId <= 1) {
                player2.setLoopCount(-1);  // loop forever
            }
            else {
                player2.setLoopCount(1); // play once
            }

            player2.start();
        } catch (Exception ex) {
            currentSong = -1;
        }
    }

    /**
     * The song indices are reset only when a player exists, so a pending request survives a stop
     * with no player open.
     */
    static void stopMusic() {
        try {
            if (player2 != null) {
                currentSong = -1;
                pendingSong = -1;
                player2.stop();
                player2.deallocate();
                player2.close();
                player2 = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Polls whether the current player is still playing
     */
    private static boolean isMusicPlaying() {
        if (player2 != null) {
            if (player2.getState() == 400) // STARTED state
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Any nonzero mode becomes 0, and 0 becomes 3; the % 4 leaves the result unchanged. stopMusic
     * also clears pendingSong, so only the request made below remains.
     */
    private static void toggleMusicMode() {
        int temp = musicMode;
        temp = (temp == 0) ? 3 : 0;
        temp %= 4;
        musicMode = temp;

        // if closing music, stop playing immediately
        stopMusic();

        // if music is switched on, request the track for the current scene
        if (temp != 0) {
            if (gameState == 5) requestMusic(0);
            if (gameState == 9) requestMusic(5);
        }
    }

    /**
     * Stores the scene being left in focusIndex and zeroes loadIndex, menuCursor and sceneTicks.
     * loadStage uses menuCursor as its step counter and focusIndex to tell a start-up load from a
     * later one, so any other value for either must be set after this call.
     */
    static void setScene(int state) {
        resetPointer();
        focusIndex = gameState;
        gameState = state;

        loadIndex = 0;

        menuCursor = 0;
        sceneTicks = 0;

        if (graphics != null) {
            resetHud();
        }
    }

    /**
     * Unlike setScene, leaves focusIndex and the per-scene counters unchanged.
     */
    private static void enterScene(int state) {
        resetPointer();

        gameState = state;

        if (graphics != null) {
            resetHud();
        }
    }

    /**
     * Runs one frame of the current scene. soundOn is read before the switch and cleared
     * afterwards only if it was already set then and no ending is pending, so a flag raised during
     * this frame lasts until the next one.
     */
    private static void updateScene() {
        boolean snd = soundOn;

        switch (gameState) {
            default: {
                setScene(-1);
            } break;

            case -1: {
                saveOrLoadRecord(true);

                releaseStage();

                menuStates = null;

                randomTable = null;
                rng = null;

                mainSprites = null;
                bufferGraphics = null;
                backgroundImage = null;

            } break;

            case 0: {

                SpriteSheet.initCache(4);

                for (int i = 0; i < 4; i++) {
                    SpriteSheet.initCacheSlot(i, Config.slotValues[i]);
                }

                byte[] data;
                openResource("/c");
                SpriteSheet.loadHashTable(readShortArray(5));
                buildingSprites = new SpriteSheet();
                data = readByteArray(1);
                buildingSprites.loadData(data, 0);
                data = null;
                System.gc();
                for (int i = 0; i < buildingSprites.sequenceCount; i++) {
                    buildingSprites.buildImages(i, 0, -1, -1);
                }
                buildingSprites.release();
                buildingSprites.setLineSpacing(4);
                buildingSprites.resetCharSpacing(0);

                closeResource();

                // Bitmap font: header, char codes, then one row entry per glyph line
                InputStream fs = null;
                try {
                    try {
                        fs = "".getClass().getResourceAsStream("/FL12");
                        BitmapFont f = SpriteSheet.font = new BitmapFont();

                        byte[] buff = new byte[fs.available()];
                        fs.read(buff);

                        ByteReader ir = null;
                        try {
                            ir = new ByteReader(buff);

                            // Header: glyphHeight byte, a flags byte whose bit 0 marks
                            // anti-aliasing, glyphSize int, one skipped byte, then charCount int.
                            // Fonts without anti-aliasing then carry one extra byte per character.
                            f.glyphHeight = (byte) ir.readUnsignedByte();
                            f.antiAliased = (0x1 & ir.readUnsignedByte()) != 0;

                            f.glyphSize = ir.readInt();
                            // Each glyph line is one value, so glyph sizes up to 16 fit in a short
                            // and larger ones need an int.
                            f.use16Bit = f.glyphSize <= 16;

                            ir.readUnsignedByte();
                            int charCount = ir.readInt();

                            if (!f.antiAliased) {
                                f.glyphBytes = new byte[charCount];
                                for (int i = 0; i < charCount; i++) {
                                    f.glyphBytes[i] = (byte) ir.readUnsignedByte();
                                }
                            }

                            System.out.println("" + "version=0x" + Integer.toHexString(f.glyphHeight) + "," + "fontSize=" + f.glyphSize + "," + "charCount=" + charCount);

                            f.charCodes = new char[charCount];
                            for (int i = 0; i < charCount; i++) {
                                f.charCodes[i] = ir.readChar();
                            }

                            // One row entry per glyph line; for example, 100 characters at
                            // glyphSize 12 give 1200 entries.
                            int len = charCount * f.glyphSize;
                            if (f.use16Bit) {
                                f.glyphRows16 = new short[len];
                            } else {
                                f.glyphRows32 = new int[len];
                            }

                            for (int i = 0; i < len; i++) {
                                if (f.use16Bit) {
                                    f.glyphRows16[i] = (short) ir.readChar();
                                } else {
                                    f.glyphRows32[i] = ir.readInt();
                                }
                            }

                            f.pixelBuffer = new int[(f.glyphSize * f.glyphSize)];
                            f.loaded = true;

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            ir.buffer = null;
                        }

                        fs.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } finally {
                    try {
                        fs.close();
                    } catch (Exception e) {
                    }
                }

                // load bu.png data
                try {
                    logoImage = Image.createImage("/bu.png");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                buttonWidth = logoImage.getWidth();
                buttonHeight = logoImage.getHeight();

                logoPixels = new int[(buttonWidth * buttonHeight)];
                logoImage.getRGB(logoPixels, 0, buttonWidth, 0, 0, buttonWidth, buttonHeight);

                dimBuffer = new int[logoPixels.length];
                litBuffer = new int[logoPixels.length];

                System.arraycopy(logoPixels, 0, dimBuffer, 0, dimBuffer.length);
                System.arraycopy(logoPixels, 0, litBuffer, 0, litBuffer.length);

                // Both copies had their alpha cleared just above, so pc and ap are always 0 here.
                // Every pixel that is not fully transparent therefore gets alpha 120 in dimBuffer
                // and 220 in litBuffer, and fully transparent pixels stay at 0. Example:
                // 0xFF336699 becomes 0x78336699 dim and 0xDC336699 lit.
                for (int i = 0; i < dimBuffer.length; i++) {
                    dimBuffer[i] = dimBuffer[i] & 0x00FFFFFF;
                    litBuffer[i] = litBuffer[i] & 0x00FFFFFF;

                    int pc = (dimBuffer[i] & 0xFF000000) >>> 24;
                    int ap = (litBuffer[i] & 0xFF000000) >>> 24;

                    int ap2 = (logoPixels[i] & 0xFF000000) >>> 24;

                    if (pc < ap2) dimBuffer[i] = (120 + pc) << 24 | dimBuffer[i] & 0x00FFFFFF;
                    if (ap < ap2) litBuffer[i] = (pc + 220) << 24 | litBuffer[i] & 0x00FFFFFF;
                }

                setScene(1);

            } break;

            case 1: {
                // setScene does not reset introCounter. Scene 20 leaves it at 35, so after the
                // splash this scene runs about 15 frames before scene 2; entered directly, it runs
                // 50.
                introCounter++;
                // Step 0 spends one frame dropping the splash image. Step 1 loads the intro sheet;
                // on failure loadIndex stays at 1, so the load is tried again next frame.
                if (loadIndex == 0) {
                    if (splashImage != null) {
                        splashImage = null;
                    }
                    ++loadIndex;
                    break;

                } else if (loadIndex == 1) {
                    try {
                        SmsPurchase.init();
                        byte[] data = null;
                        openResource("/t");

                        data = readByteArray(1);
                        introSprites = new SpriteSheet();
                        introSprites.loadData(data, 0);

                        introSprites.buildImages(0, 0, -1, -1);
                        introSprites.release();
                        introScreen = new AnimationPlayer(introSprites, 120, 160);
                        closeResource();
                        ++loadIndex;
                    } catch (Exception e) {
                        break;
                    }
                }
                ++loadIndex;

                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xF8F8F8);
                graphics.fillRect(0, 0, 240, 320);
                introScreen.advance();
                introScreen.paint(graphics);

                if (introCounter >= 50) {
                    setScene(2);
                    introSprites = null;
                    introScreen = null;
                    System.gc();
                }
            }
            break;

            case 2: {
                loadStage();
            } break;

            case 3: {
                graphics.setColor(0);
                graphics.setClip(0, 0, 240, 320);

                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);

                buildingSprites.setPaletteIndex(0);
                buildingSprites.drawStringById(graphics, 2, 120, 110, 33);

                // (frameCounter & 8) flips every 8 frames, so the selected label blinks 8 frames
                // on and 8 off.
                boolean flashOn = menuCursor == 0 && (frameCounter & 8) == 0L;

                buildingSprites.setPaletteIndex(flashOn ? 1 : 0);
                // The label id follows the cursor: 14 with the top option selected and 12
                // otherwise. The bottom label below uses 13 and 15.
                buildingSprites.drawStringById(graphics, 14 - (menuCursor << 1), 120, 150, 3);
                int count = buttonSprites.getSequenceLength(0);

                if (isPointerInside(82, 130, 158, 170)) {
                    menuCursor = 0;
                    buttonSprites.drawFrame(graphics, 0, (int) frameCounter % count, 120, 150, 0, 0, 0);
                } else {
                    buttonSprites.drawGroup(graphics, 0, 120, 150, 0, 0, 0);
                }

                flashOn = menuCursor == 1 && (frameCounter & 8) == 0L;

                buildingSprites.setPaletteIndex(flashOn ? 1 : 0);
                buildingSprites.drawStringById(graphics, 13 + (menuCursor << 1), 120, 195, 3);

                if (isPointerInside(82, 175, 158, 215)) {
                    menuCursor = 1;
                    buttonSprites.drawFrame(graphics, 0, (int) frameCounter % count, 120, 195, 0, 0, 0);
                } else {
                    buttonSprites.drawGroup(graphics, 0, 120, 195, 0, 0, 0);
                }

                buildingSprites.setPaletteIndex(0);

                // A negative pressedKeys entry marks a pressed key. Keys 3 and 9 both toggle
                // between the two options.
                if (pressedKeys[3] < 0 || pressedKeys[9] < 0) // keydown
                    menuCursor ^= 1;

                // The top button turns music on but keeps a nonzero mode already chosen; the
                // bottom one turns it off. musicMode is set before requestMusic, which drops
                // requests while it is 0.
                if (consumePointerInside(82, 130, 158, 170)) {
                    if (musicMode == 0) musicMode = 1;
                    saveOrLoadRecord(true);
                    requestMusic(0);
                    setScene(4);
                } else if (consumePointerInside(82, 175, 158, 215)) {
                    musicMode = 0;
                    saveOrLoadRecord(true);
                    requestMusic(0);
                    setScene(4);
                }

                // Without key 6 or 14 the prompt stays. Either key confirms the option under the
                // cursor.
                if (pressedKeys[6] >= 0 && pressedKeys[14] >= 0) {
                    break;
                }

                if (menuCursor == 0) {
                    if (musicMode == 0) {
                        musicMode = 1;
                    }
                } else {
                    musicMode = 0;
                }

                saveOrLoadRecord(true);
                requestMusic(0);
                setScene(4);

            } break;

            case 4: {
                graphics.setClip(0, 0, 240, 320);
                int sw = 240;
                int sh = 320;
                // Anchor 17 is HCENTER|TOP, so the 240-wide image fills the screen from x 0.
                graphics.drawImage(backgroundImage, 120, 0, 17);

                buildingSprites.setPaletteIndex(0);

                if ((frameCounter & 8) == 0L) {
                    buildingSprites.drawStringById(graphics, 3, 120, 280, 17);
                }
                // Before mainSprites is dropped, its group is drawn once more into backgroundImage
                // with palette 1, so later scenes that draw this image show that palette.
                if (pressedKeys[6] < 0 || consumePointerInside(0, 0, sw, sh)) {
                    nextState = -1;
                    setScene(5);
                    mainSprites.setPaletteIndex(1);
                    mainSprites.drawGroup(bufferGraphics, 0, sw >> 1, 152, 0, 0, 0);
                    mainSprites = null;
                }
                // Called every frame; once track 0 is playing, the repeated request is ignored.
                requestMusic(0);

            } break;

            case 5: {
                updateMenu();
            } break;

            case 6: {
                updateLoadScreen();
            } break;

            case 7: {
                render();
            } break;

            case 8: {
                updateFrame();
            } break;

            case 9: {
                renderMenu();
            } break;

            case 10: {
                renderMapPreview();
            } break;

            case 11: {
                renderHelpPage();
            } break;

            case 12:
            case 13: {
                drawMenu();
            } break;

            case 16: {

                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);

                gameOver = false;

                // With autoAdvance set, this scene shows only a black frame and goes straight to
                // the menu.
                if (autoAdvance) {
                    setScene(5);
                    if (!isMusicPlaying()) {
                        requestMusic(0);
                    }
                    break;
                }

                if (buildingSprites != null) {
                    buildingSprites.setPaletteIndex(1);
                    buildingSprites.drawStringWithId(graphics, 212, 120, 160, 3, 240, false);

                    buildingSprites.setPaletteIndex(0);

                    buildingSprites.drawCell(graphics, getText(220), 0, 317, 36);
                }

                if (pressedKeys[14] < 0) {
                    setScene(14);
                }
            } break;

            case 17: {
                gameMode = 1;
                actionType = 1;
                actionDelay = -1;
                setScene(8);

            } break;

            case 20: { // splash images
                // Frames 0-14 show /mo.png, frames 15-34 show /sp.png, and at 35 the intro scene
                // starts. Each image is loaded once, when its phase begins.
                if (introCounter < 15) {
                    introCounter++;
                    if (splashImage == null) {
                        try {
                            splashImage = Image.createImage("/mo.png");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(splashImage, 120, 160, 3);
                } else if (introCounter < 35) {
                    if (introCounter == 15) {
                        try {
                            splashImage = Image.createImage("/sp.png");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(splashImage, 120, 160, 3);
                    introCounter++;
                } else if (introCounter <= 35) {
                    setScene(1);
                }
            } break;

            case 2008: {
                // Purchase screens swallow paint errors so that one failed frame does not stop the
                // game loop.
                try { SmsPurchase.paintSending(graphics); } catch (Exception e) {}
            } break;

            case 2010: {
                try { SmsPurchase.paintProgress(graphics); } catch (Exception e) {}
            } break;

            case 2013: {
                try { SmsPurchase.paintPayment(graphics); } catch (Exception e) {}
            } break;

            case 2014: {
                try {
                    SmsPurchase.paintConfirm(graphics);
                } catch (Exception e) {
                }
            } break;

            case 2015: {
                try {
                    SmsPurchase.paintStatus(graphics);
                } catch (Exception e) {
                }
            } break;

            case 2016: {
                try {
                    SmsPurchase.paintPurchase(graphics);
                } catch (Exception e) {}
            } break;

        }

        // Checked after the scene has run, so it overrides any scene change made this frame.
        if (exitPending) {
            exitPending = false;
            setScene(9);
        }

        if (snd && !endingPending) {
            soundOn = false;
        }

        sceneTicks += 2;
    }

    /**
     * Does one loading step per frame, using menuCursor as the step number 0..6; steps 3 and 5
     * only advance the bar. Data already loaded is kept, so a later pass mostly redraws the bar.
     */
    private static void loadStage() {
        byte[] data;
        if (menuCursor == 0) {
            stageSprites = null;
            System.gc();

            // The 256-entry table from entry 0 of "/a" is read only once, and rng is seeded from
            // the clock at the same time.
            if (randomTable == null) {
                openResource("/a");

                seekEntry(0);

                if (randomTable != null) {
                    randomTable = null;
                }
                randomTable = new int[256];

                for (int i = 0; i < 256; i++) {
                    randomTable[i] = readInt();
                }

                closeResource();
                rng = new Random(System.currentTimeMillis());
                System.gc();
            }

            frameLimit = 1;
            loadStageSprites();

            // focusIndex below 2 means the load began from start-up scenes 0 or 1, so only then is
            // the offscreen buffer cleared.
            if (focusIndex < 2) {
                offscreen.setColor(0);
                offscreen.setClip(0, 0, 240, 320);
                offscreen.fillRect(0, 0, 240, 320);
            }

        } else if (menuCursor == 1) {

            // Entity.shortDataA doubles as the loaded flag for all these tables. "/e" must hold at
            // least 29 short, 8 int and 17 byte tables, in this fixed order.
            if (Entity.shortDataA == null) {
                openResource("/e");

                byte[][] byteTables = readByteMatrix(0);
                short[][] shortTables = readShortMatrix(1);
                int[][] intTables = readIntMatrix(2);

                closeResource();
                Entity.shortDataA = shortTables[0];
                Entity.shortDataB = shortTables[1];
                multipliers = shortTables[2];
                frameDataD = shortTables[3];
                extraShorts = shortTables[4];
                doorShorts = shortTables[5];
                anglesTable = shortTables[6];
                speedLimits = shortTables[7];
                tileIds = shortTables[8];
                frameDataC = shortTables[9];
                flagsA = shortTables[10];
                flagsB = shortTables[11];
                choiceTables = new short[5][];

                for (int i = 0; i < 5; i++) {
                    choiceTables[i] = shortTables[i + 12];
                }

                effectShorts = shortTables[17];
                objectTable = shortTables[18];
                enemyShorts = shortTables[19];
                itemX = shortTables[20];
                columnLayout = new short[6][];

                for (int i = 0; i < 6; i++) {
                    columnLayout[i] = shortTables[i + 21];
                }

                bonusShorts = shortTables[27];
                rangeShorts = shortTables[28];

                levelSizes = intTables[0];
                frameOffsets = intTables[1];
                animTimes = intTables[2];
                colorInts = intTables[3];
                offsetTable = intTables[4];
                indexTableA = intTables[5];
                bottomPalette = intTables[6];
                Entity.intData = intTables[7];

                probTable = byteTables[0];
                soundBytesB = byteTables[1];
                bytesD = byteTables[2];
                bonusPerSlot = byteTables[3];
                mapBytesA = byteTables[4];
                mapBytesB = byteTables[5];
                rollTable = byteTables[6];
                scoreThresholds = byteTables[7];

                bankA = byteTables[8];
                bankB = new byte[2][];
                bankB[0] = byteTables[9];
                bankB[1] = byteTables[10];
                bankFlags = new boolean[bankB[0].length];
                bankC = new byte[2][];
                bankC[0] = byteTables[11];
                bankC[1] = byteTables[12];

                Entity.byteData = byteTables[13];
                stageGain = byteTables[14];
                paletteBytes = byteTables[15];
                musicIds = byteTables[16];

                System.gc();

            }
            // The text bank is reloaded on every pass, unlike the tables above.
            loadTextBank(2);

        } else if (menuCursor == 2) {
            // Sheets come from "/c": entry 1 holds building sprites, 3 buttons and 4 extras, with
            // the hash table in entry 5. Each sheet loads only while its field is null, and the
            // resource is reopened for each one.
            if (buildingSprites == null) {
                short[] resData = null;
                openResource("/c");

                resData = readShortArray(5);
                SpriteSheet.loadHashTable(resData);
                data = readByteArray(1);
                buildingSprites = new SpriteSheet();
                buildingSprites.loadData(data, 0);

                data = null;
                System.gc();
                for (int i = 0; i < buildingSprites.sequenceCount; i++) {
                    buildingSprites.buildImages(i, 0, -1, -1);
                }
                buildingSprites.release();

                buildingSprites.setLineSpacing(4);
                buildingSprites.resetCharSpacing(0);
                closeResource();
            }

            if (buttonSprites == null) {
                openResource("/c");

                data = readByteArray(3);
                buttonSprites = new SpriteSheet();
                buttonSprites.loadData(data, 0);
                data = null;
                System.gc();
                buttonSprites.buildImages(0, 0, -1, -1);
                buttonSprites.release();
                closeResource();
            }

            if (extraSprites == null) {
                openResource("/c");

                data = readByteArray(4);
                extraSprites = new SpriteSheet();
                extraSprites.loadData(data, 0);
                data = null;
                System.gc();
                extraSprites.buildImages(0, 0, -1, -1);
                extraSprites.release();
                closeResource();
            }

        } else if (menuCursor == 6) {
            loadSoundClip(0);
            closeResource();
        } else if (menuCursor == 4) {
            byte[] data1 = null;
            openResource("/b");

            openResource("/t");

            data1 = readByteArray(0);
            mainSprites = new SpriteSheet();
            mainSprites.loadData(data1, 0);

            backgroundImage = Image.createImage(240, 320);
            bufferGraphics = backgroundImage.getGraphics();

            // At start-up (focusIndex 1) palette 0 is used and mainSprites is kept, so the title
            // scene can redraw it with palette 1 when left. Other loads draw with palette 1 and
            // drop the sheet.
            if (focusIndex == 1) {
                mainSprites.setPaletteIndex(0);
            } else {
                mainSprites.setPaletteIndex(1);
            }
            mainSprites.drawGroup(bufferGraphics, 0, 240 >> 1, 152, 0, 0, 0);

            if (focusIndex != 1) {
                mainSprites = null;
            }

            closeResource();
        }

        int progress;

        // At start-up the bar spans all steps: step 0 gives 0, step 3 gives 120 and step 6 gives
        // 240. Other loads begin near the end: step 0 gives 205 and step 6 gives 246.
        if (focusIndex == 1) {
            progress = menuCursor * 240 / 6;
        } else {
            progress = (30 + menuCursor) * 240 / 35;
        }

        drawLoadingBar(progress);

        ++menuCursor;

        System.gc();

        // Reached after step 6. At start-up the saved record is read and the sound prompt follows.
        // menuCursor is set to 1 after setScene, which would otherwise zero it, so the prompt
        // opens on the bottom option.
        if (menuCursor >= 7) {
            if (focusIndex < 2) {

                saveOrLoadRecord(false);
                if (!SmsPurchase.isRegister) {
                    resetGameData();
                }

                setScene(3);

                menuCursor = 1;
                return;
            }
            // A later load saves the record and returns to the menu, or to scene 13 after a game
            // over. Music restarts only if none is playing.
            saveOrLoadRecord(true);

            if (gameOver) {
                setScene(13);
                return;
            }

            setScene(5);

            elapsed = 0;
            activeSlot = -1;

            if (!isMusicPlaying()) {
                requestMusic(0);
            }
        }
    }

    /**
     * Shows frame 1 while the pointer is over the 50x40 box in the bottom-right corner, otherwise
     * frame 0.
     */
    static void drawButton(Graphics graphics) {
        if (isPointerInside(190, 280, 240, 320)) {
            buttonSprites.drawFrame(graphics, 1, 1, 190, 280, 0, 0, 0);
            return;
        }
        buttonSprites.drawFrame(graphics, 1, 0, 190, 280, 0, 0, 0);
    }

}
