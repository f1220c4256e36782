import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameEngine extends Canvas implements Runnable {
    static short[] primaryTable;
    static short[] secondaryTable;
    static short[] tertiaryTable;
    private static byte[][] resourceBuffers;
    private static int pendingState;
    private static byte loadIndex;
    private static int loadStep;
    static boolean bloodEnabled = true;
    static boolean copsEnabled = true;
    private static boolean resumeFlag;
    static Graphics screenGraphics = null;
    static byte[] options;
    static long startTime = 0L;
    static long lastTime = 0L;
    static int[][] pathNodes;
    static int[][] spawnPoints;
    private static short[][] objectType2;
    private static short[][] objectType3;
    static short[][] objectType4;
    private static short[][] objectType5;
    private static short[][] objectType6;
    private static short[][] objectType7;
    static short[][] objectType8;
    static short[][] objectType9;
    private static short[][] objectType10;
    private static short[][] objectType11;
    static byte[][] scriptTable;
    static byte[][] scriptTableAlt;
    private static byte[] levelConfig;
    private static int[] layerCounts = {18, 18};
    private static String[] packPaths = {"/d", "/i", "/j", "/k", "/l", "/m", "/p"};
    private static byte[] spriteResourceIds;
    private static byte[][] levelSpriteMask;
    private static boolean[] spriteNeeded;
    private static byte[][] bonusSpriteMask;
    static int mapIndex;
    static short[][] mapLinks;
    private static int packOffset;
    static byte[] modulePaletteMask;
    private static int iconOffset = -1;
    static boolean stateFlag;
    static SpriteSheet[] spriteSheets;
    static int mainCounter;
    static int subCounter;
    private static int elapsedFrames;
    private static long levelStartTime;
    private static boolean freshStart;
    static Actor mainActor;
    static Actor partnerActor;
    static byte worldIndex;
    static byte returnState;
    static byte entranceIndex;
    static Actor targetActor;
    static Actor focusActor;
    static Actor cameraActor;
    static Actor lastActor;
    private static Actor templateActor;
    static boolean activeFlag;
    private static AnimationPlayer mainAnimation;
    private static AnimationPlayer effectAnimation;
    private static AnimationPlayer iconAnimation;
    static SpriteSheet commonSprites;
    static SpriteSheet loadingSprites;
    public static int fadeLevel;
    private static boolean showIntro;
    private static short[] levelParams;
    static final short[] eventFlags;
    private static byte[] levelBytes;
    private static short[] pendingEvents;
    private static short[][] enemyPaths;
    private static short[][] enemyWaves;
    private static short[][] enemyTriggers;
    private static short[][] sharedTable;
    static boolean overlayActive;
    static boolean bonusMode;
    static boolean inputLocked;
    static final Actor[] bonusActors;
    private static int pathSet;
    private static final Actor[] actorPool;
    private static int freeActorCount;
    static final Actor[] actorLists;
    private static int[] actorListSizes;
    private static int mapEntryCount;
    private static short[] currentMapLinks;
    private static final int[] triggerSlots;
    private static final Actor[] triggerActors;
    private static final int[] timerSlots;
    private static SpriteSheet tileSprites;
    private static byte[] tileFlags;
    private static byte[] tileLayerData;
    private static byte[] tileAttributes;
    private static int blockCols;
    private static int blockRows;
    private static int blockCellCount;
    static int blockPixelWidth;
    static int blockPixelHeight;
    static byte[] roomMap;
    static int roomCols;
    private static int roomRows;
    static int roomCount;
    private static int roomTypeCount;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private static int[] levelCounters;
    private static int freeListHead;
    private static int[] freeList;
    private static Actor[] listActors;
    private static Image bufferImage;
    static Graphics bufferGraphics;
    private static int lastViewX;
    private static int lastViewY;
    static Actor selectedActor;

    // Runs one step of the loading sequence per call and draws the loading screen.
    private static void updateLoadScreen() {
        if (loadStep == 0) {
            for (int slot = 0; slot < 4; slot++) {
                SpriteSheet.clearCacheSlot(slot);
                SpriteSheet.initCacheSlot(slot, Config.cacheSlotParams[slot]);
            }
            // The old back buffer is dropped and collected before the new one is allocated. This
            // keeps the two images from being held at once.
            bufferGraphics = null;
            bufferImage = null;
            System.gc();
            try {
                Thread.sleep(50L);
            } catch (Exception ignored) {}
            bufferGraphics = (bufferImage = Image.createImage(240, 320)).getGraphics();
            if (bonusMode) {
                mapIndex = 0;
            } else if (returnState != -1) {
                showIntro = false;
            }
            freshStart = !bonusMode && returnState == -1 && !resumeFlag;
            // A fresh level load skips the teardown in steps 1 to 29 and runs step 30 in this same
            // call. A return from state 2, a bonus level or a set returnState start from step 0
            // instead.
            if (pendingState != 2 && !bonusMode && returnState == -1) {
                loadStep = 30;
            } else {
                if (bonusMode && returnState == -1) {
                    bonusMode = false;
                    for (int i = 0; i < bonusActors.length; i++) {
                        bonusActors[i] = null;
                    }
                }
                // Marks every sheet that is currently loaded. Steps 2 to 28 use this to choose
                // what to drop when returnState is set.
                for (int i = 0; i < spriteNeeded.length; i++) {
                    spriteNeeded[i] = spriteSheets[i] != null;
                }
                stopMusic();
                loadStep = 0;
            }
        }
        int progress;
        // The bar spans the steps each path runs. A fresh load covers 30 to 95, so step 62 gives
        // (62 - 30) * 240 / 65 = 118 of 240 pixels.
        if (pendingState == 2) {
            progress = loadStep * 240 / 35;
        } else if (!bonusMode && returnState == -1) {
            progress = (loadStep - 30) * 240 / 65;
        } else {
            progress = loadStep * 240 / 95;
        }
        setLoadProgress(progress);
        setColorScheme(2);
        bufferGraphics.setClip(0, 0, 240, 320);
        bufferGraphics.setColor(16777215);
        bufferGraphics.fillRect(0, 0, 240, 320);
        Graphics target = bufferGraphics;
        int steps = 24;
        int endBlue = 5;
        int endGreen = 135;
        int endRed = 245;
        int startRed = 255;
        int startGreen = 255;
        int startBlue = 255;
        int height = 320;
        int width = 240;
        int left = 0;
        int top = 0;
        Graphics graphics = target;
        target.setClip(0, 0, 240, 320);
        // Vertical gradient from white to orange
        for (int step = 0; step <= 24; step++) {
            int red = 255 + step * -10 / 24;
            int green = 255 + step * -120 / 24;
            int blue = 255 + step * -250 / 24;
            int bandY = 0 + step * 320 / 24;
            graphics.setColor(red, green, blue);
            graphics.fillRect(0, bandY, 240, 14);
        }
        graphics.setClip(0, 0, 240, 320);
        if (loadingSprites != null) {
            // The first call only picks the random icon offset and draws nothing. Step 95 resets
            // it to -1.
            if (iconOffset == -1) {
                iconOffset = randomBetween(0, 3);
            } else {
                loadingSprites.setPalette(2);
                loadingSprites.drawFrame(bufferGraphics, 215, 5, 29, 20);
                loadingSprites.drawModule(bufferGraphics, 216 + iconOffset, 12, 51, 20, 216, false);
            }
        }
        if (loadStep == 0) {
            clearHud();
            clearMenus();
            mainActor = null;
            partnerActor = null;
            targetActor = null;
            focusActor = null;
            lastActor = null;
            selectedActor = null;
        } else if (loadStep == 1) {
            releaseSounds();
            for (int i = 0; i < 48; i++) {
                actorPool[i] = null;
            }
            for (int i = 0; i < 5; i++) {
                actorLists[i] = null;
            }
            levelCounters = null;
            currentMapLinks = null;
            levelBytes = null;
            levelParams = null;
            roomMap = null;
            releaseTileData();
            releaseTileSprites();
            Actor.releaseShared();
            releaseEffects();
        } else if (loadStep >= 2 && loadStep < 29) {
            loadIndex = (byte) (loadStep - 2);
            if ((returnState == -1 || spriteNeeded[loadIndex]) && loadIndex != 26) {
                spriteSheets[loadIndex] = null;
            }
        } else if (loadStep == 29) {
            mainAnimation = null;
            effectAnimation = null;
            iconAnimation = null;
            commonSprites = null;
            Actor.shadowImage = null;
            scriptTable = null;
            scriptTableAlt = null;
            pathNodes = null;
            spawnPoints = null;
            objectType2 = null;
            objectType3 = null;
            objectType4 = null;
            objectType5 = null;
            objectType6 = null;
            objectType7 = null;
            objectType8 = null;
            objectType9 = null;
            objectType10 = null;
            objectType11 = null;
            enemyPaths = null;
            enemyWaves = null;
            enemyTriggers = null;
            sharedTable = null;
            Actor.frameTable = null;
            Actor.motionTable = null;
            System.gc();
            levelConfig = null;
            stopMusic();
            for (int buffer = 1; buffer < 7; buffer++) {
                unloadBuffer(buffer);
            }
            // For state 2 the sequence ends after teardown. It resets loadStep to 0 and returns
            // before the final increment.
            if (pendingState == 2) {
                System.gc();
                loadStep = 0;
                returnState = -1;
                setState(pendingState);
                pendingState = -1;
                return;
            }
        } else if (loadStep == 30) {
            System.gc();
            lastViewX = -1;
            lastViewY = -1;
            if (levelCounters == null) {
                levelCounters = new int[3];
            }
            for (int i = 0; i < 3; i++) {
                levelCounters[i] = 0;
            }
            // Entries 1 to 253 each point to the next, and 254 ends the chain with 0. Index 0 is
            // the end marker, so 254 of the 255 entries can be handed out.
            if (freeList == null) {
                freeList = new int[255];
                listActors = new Actor[255];
            }
            freeListHead = 1;
            for (int i = 1; i < 254; i++) {
                freeList[i] = i + 1;
            }
            freeList[254] = 0;
            // Trigger slots are 6 ints each, and triggerActors is indexed by slot number.
            for (int i = 0; i < triggerSlots.length; i += 6) {
                triggerSlots[i] = -1;
                triggerSlots[i + 1] = -1;
                triggerSlots[i + 2] = 0;
                triggerSlots[i + 3] = 0;
                triggerSlots[i + 4] = -1;
                triggerSlots[i + 5] = 0;
                triggerActors[i / 6] = null;
            }
            // Timer slots are 4 ints, and only the first of each is reset to -1.
            for (int i = 0; i < timerSlots.length; i += 4) {
                timerSlots[i] = -1;
            }
            Actor.activeCount = 0;
            Actor.allFrozen = false;
            // Application properties control censored content
            String appProperty;
            if ((appProperty = ((MIDlet) GloftGAN2.instance).getAppProperty("Blood-Censor")) != null) {
                appProperty.compareTo("1");
            }
            bloodEnabled = false;
            // The property value "1" turns cops off. A missing property or any other value turns
            // them on.
            String appProperty1;
            if ((appProperty1 = ((MIDlet) GloftGAN2.instance).getAppProperty("Cop-Censor")) != null
                    && appProperty1.compareTo("1") == 0) {
                copsEnabled = false;
            } else {
                copsEnabled = true;
            }
        } else if (loadStep == 31) {
            openResource("/e");
            levelConfig = readByteArray(10);
            closeResource();
        } else if (loadStep == 32) {
            if (worldIndex == 0) {
                openResource("/g");
            } else {
                openResource("/r");
            }
            // levelConfig holds 11 bytes per world: +0 room map entry, +1 tile layer entry, +2
            // tile sheet entry, +3 object data entry, +4 path set. World 1's tile sheet entry is
            // byte 13.
            byte entry = levelConfig[worldIndex * 11 + 2];
            if (tileSprites == null) {
                try {
                    byte[] data = readEntryBytes(entry);
                    (tileSprites = new SpriteSheet()).loadData(data, 0);
                    tileSprites.buildImages(0, 0, -1, -1);
                    tileSprites.release();
                    // Tile flags sit in the entry right after the tile sheet.
                    tileFlags = readEntryBytes(entry + 1);
                } catch (Exception ignored) {
                    releaseTileSprites();
                }
            }
            closeResource();
        } else if (loadStep == 33) {
            if (worldIndex == 0) {
                openResource("/h");
            } else {
                openResource("/s");
            }
            // The resource opened here stays open, because step 34 reads its entry from the same
            // file and closes it.
            byte entry = levelConfig[worldIndex * 11];
            if (roomMap == null) {
                try {
                    openEntry(entry);
                    // Header: columns, rows, one further byte, then the room type count. After it
                    // come columns * rows bytes, so 4 by 3 rooms read 12 bytes.
                    roomCols = readByte() & 0xff;
                    roomRows = readByte() & 0xff;
                    int reserved = readByte() & 0xff;
                    roomCount = roomCols * roomRows;
                    roomTypeCount = readByte() & 0xff;
                    byte[] data = new byte[roomCount];
                    roomMap = data;
                    int length = roomCount;
                    int offset = 0;
                    byte[] buffer = data;
                    readBytes(data, 0, length);
                } catch (Exception ignored) {
                    roomMap = null;
                }
            }
        } else if (loadStep == 34) {
            byte entry = levelConfig[worldIndex * 11 + 1];
            if (tileLayerData == null) {
                try {
                    openEntry(entry);
                    // Blocks are 18 pixels square, so 10 columns make 180 pixels.
                    int layers = layerCounts[worldIndex];
                    blockCols = readByte() & 0xff;
                    blockRows = readByte() & 0xff;
                    blockPixelWidth = blockCols * 18;
                    blockPixelHeight = blockRows * 18;
                    blockCellCount = blockCols * blockRows;
                    tileLayerData = new byte[layers * blockCellCount];
                    // Attributes pack four cells per byte, rounded up, so 10 cells need 3 bytes.
                    int packedSize = (blockCellCount + 3) / 4;
                    tileAttributes = new byte[layers * packedSize];
                    byte[] layerData = tileLayerData;
                    int layerLength = layers * blockCellCount;
                    int layerOffset = 0;
                    byte[] layerBuffer = layerData;
                    readBytes(layerData, 0, layerLength);
                    byte[] attributes = tileAttributes;
                    int attributeLength = layers * packedSize;
                    int attributeOffset = 0;
                    byte[] attributeBuffer = attributes;
                    readBytes(attributes, 0, attributeLength);
                } catch (Exception ignored) {
                    releaseTileData();
                }
                // This uses the room counts read in step 33, and runs even if the tile read
                // failed.
                mapPixelWidth = blockPixelWidth * roomCols;
                mapPixelHeight = blockPixelHeight * roomRows;
            }
            closeResource();
        } else if (loadStep == 35) {
            openResource("/e");
            levelBytes = readByteArray(15 + worldIndex);
            levelParams = readShortArray(17);
            closeResource();
            // Must be zero before step 36 starts counting pack separators.
            packOffset = 0;
            if (bonusMode) {
                mapIndex = 4;
            } else if (entranceIndex == -1) {
                mapIndex = randomBetween(worldIndex, mapLinks.length - 1);
            } else {
                // Move to the next map that has a matching entrance
                int previousMap = mapIndex;
                int found = 0;
                while (found == 0) {
                    // Indices wrap at mapLinks.length - 1, so this search never lands on the last
                    // row. With 6 rows it goes from 4 to 0.
                    mapIndex = ++mapIndex % (mapLinks.length - 1);
                    for (int link = 0; link < mapLinks[mapIndex].length; link += 3) {
                        if (mapLinks[mapIndex][link] == mapLinks[previousMap][entranceIndex * 3]
                                && mapLinks[mapIndex][link + 1] == mapLinks[previousMap][entranceIndex * 3 + 1]
                                && (entranceIndex != 0 || link == 0)
                                && (entranceIndex == 0 || link != 0)) {
                            found = 1;
                            entranceIndex = (byte) (link / 3);
                            break;
                        }
                    }
                }
            }
            // Map links are triples.
            mapEntryCount = mapLinks[mapIndex].length / 3;
            currentMapLinks = mapLinks[mapIndex];
            int packIndex = 0;
            if (bonusMode) {
                bonusLoop: for (int entry = 0; entry < spriteResourceIds.length; entry++) {
                    if (spriteResourceIds[entry] == -1) {
                        packIndex++;
                    } else {
                        // The sheet index is the entry index minus the separators seen so far.
                        int sprite = entry - packIndex;
                        // A "/k" sheet is needed only if its index is the first value of a link on
                        // the current map and it is not already loaded.
                        if (packPaths[packIndex] == "/k") {
                            spriteNeeded[sprite] = false;
                            int link = 0;
                            while (true) {
                                if (link >= mapEntryCount * 3) {
                                    continue bonusLoop;
                                }
                                if (currentMapLinks[link] == sprite) {
                                    spriteNeeded[sprite] = spriteSheets[sprite] == null;
                                    continue bonusLoop;
                                }
                                link += 3;
                            }
                        }
                        // Other sheets follow the world's mask and are skipped if already loaded.
                        spriteNeeded[sprite] = bonusSpriteMask[worldIndex][sprite] == 1 && spriteSheets[sprite] == null;
                    }
                }
            } else {
                normalLoop: for (int entry = 0; entry < spriteResourceIds.length; entry++) {
                    if (spriteResourceIds[entry] == -1) {
                        packIndex++;
                    } else {
                        int sprite = entry - packIndex;
                        if (packPaths[packIndex] == "/k") {
                            spriteNeeded[sprite] = false;
                            int link = 0;
                            while (true) {
                                if (link >= mapEntryCount * 3) {
                                    continue normalLoop;
                                }
                                if (currentMapLinks[link] == sprite) {
                                    spriteNeeded[sprite] = spriteSheets[sprite] == null;
                                    continue normalLoop;
                                }
                                link += 3;
                            }
                        }
                        spriteNeeded[sprite] = levelSpriteMask[worldIndex][sprite] == 1 && spriteSheets[sprite] == null;
                    }
                }
            }
        } else if (loadStep >= 36 && loadStep < 63) {
            // A -1 entry in the resource list marks the start of the next pack
            loadIndex = (byte) (loadStep + packOffset - 36);
            int switchPack = 0;
            // Entry 0 opens the first pack, since nothing is open yet at step 36.
            if (loadIndex == 0) {
                switchPack = 1;
            }
            if (spriteResourceIds[loadIndex] == -1) {
                loadIndex++;
                packOffset++;
                switchPack = 1;
            }
            if (switchPack != 0) {
                closeResource();
                openResource(packPaths[packOffset]);
            }
            if (spriteNeeded[loadIndex - packOffset]) {
                byte[] data = readEntryBytes(spriteResourceIds[loadIndex]);
                spriteSheets[loadIndex - packOffset] = new SpriteSheet();
                spriteSheets[loadIndex - packOffset].loadData(data, 0);
                if (packPaths[packOffset] == "/i") {
                    spriteSheets[loadIndex - packOffset].setRenderMode(1);
                } else {
                    spriteSheets[loadIndex - packOffset].setRenderMode(0);
                }
            }
        } else if (loadStep >= 63 && loadStep < 90) {
            loadIndex = (byte) (loadStep - 63);
            if (spriteNeeded[loadIndex]) {
                SpriteSheet sheet = spriteSheets[loadIndex];
                // Sheets 3 to 10, and cached sheets that are not animated, get no images built
                // here.
                if (loadIndex >= 3 && loadIndex <= 10 || sheet.cacheSlot >= 0 && !sheet.isAnimated()) {
                    // A skipped sheet advances its own step and returns before the increment at
                    // the end, so it still moves exactly one step.
                    loadStep++;
                    System.gc();
                    return;
                }
                if (sheet.multiPalette) {
                    // Collect the palettes each module is drawn with
                    int length = sheet.frameModules.length;
                    // Each frameModules record is 5 bytes. Byte 0 is the module, byte 3 is the
                    // palette and byte 4 holds flags, and records with flag 0x10 are not counted.
                    // Each palette sets one bit, so palettes must be below 8 to fit a byte.
                    // Example: module 7 drawn with palettes 0 and 2 gets mask 5.
                    modulePaletteMask = new byte[sheet.moduleCount];
                    for (int i = 0; i < length; i += 5) {
                        if ((sheet.frameModules[i + 4] & 0x10) == 0) {
                            int module = sheet.frameModules[i] & 0xff;
                            byte palette = sheet.frameModules[i + 3];
                            modulePaletteMask[module] |= 1 << palette;
                        }
                    }
                    sheet.buildImages(0, 0, -1, -1);
                    // The mask lives in a static field only for the duration of buildImages.
                    modulePaletteMask = null;
                    sheet.release();
                } else {
                    sheet.buildImages(0, 0, -1, -1);
                    sheet.release();
                }
                System.gc();
            }
        } else if (loadStep == 90) {
            // Draws the actor shadow and makes its white background transparent
            Graphics shadowGraphics;
            (shadowGraphics = (Actor.shadowImage = Image.createImage(16, 5)).getGraphics()).setColor(16777215);
            shadowGraphics.fillRect(0, 0, 16, 5);
            shadowGraphics.setColor(7500402);
            shadowGraphics.drawLine(6, 0, 10, 0);
            shadowGraphics.drawLine(2, 1, 13, 1);
            shadowGraphics.drawLine(0, 2, 15, 2);
            shadowGraphics.drawLine(2, 3, 13, 3);
            shadowGraphics.drawLine(6, 4, 10, 4);
            int[] pixels = new int[80];
            Actor.shadowImage.getRGB(pixels, 0, 16, 0, 0, 16, 5);
            for (int i = 0; i < pixels.length; i++) {
                if ((pixels[i] & 0xffffff) == shadowGraphics.getDisplayColor(16777215)) {
                    pixels[i] = 0;
                }
            }
            Actor.shadowImage = Image.createRGBImage(pixels, 16, 5, true);
            System.gc();
            // Buffer 0 is dropped, and buffers 1 and 4 to 6 are reloaded. Buffers 2 and 3 are not
            // reloaded here.
            resourceBuffers[0] = null;
            loadResourceBuffer(1);
            for (int buffer = 4; buffer < 7; buffer++) {
                loadResourceBuffer(buffer);
            }
            closeResource();
        } else if (loadStep == 91) {
            lastViewX = -1;
            lastViewY = -1;
            openResource("/c");
            byte[] data = readEntryBytes(2);
            (commonSprites = new SpriteSheet()).loadData(data, 0);
            loadingSprites.setPalette(1);
            // Sheets 0, 17 and 1 must be loaded by this step.
            mainAnimation = new AnimationPlayer(spriteSheets[0], 0, 0);
            effectAnimation = new AnimationPlayer(spriteSheets[17], 0, 0);
            (iconAnimation = new AnimationPlayer(spriteSheets[1], 0, 0)).setAnimation(1);
        } else if (loadStep == 92) {
            openResource("/e");
            // A negative path set leaves the enemy tables null.
            if ((pathSet = levelConfig[worldIndex * 11 + 4]) >= 0) {
                enemyPaths = readShortTable(3 + pathSet);
                enemyWaves = readShortTable(5 + pathSet);
                enemyTriggers = readShortTable(7 + pathSet);
            }
            sharedTable = readShortTable(9);
            scriptTable = readByteTable(11);
            scriptTableAlt = readByteTable(12);
            Actor.frameTable = readShortTable(13);
            Actor.motionTable = readShortTable(14);
            closeResource();
            for (int i = 0; i < 48; i++) {
                actorPool[i] = new Actor();
            }
            for (int i = 0; i < 5; i++) {
                actorListSizes[i] = 0;
            }
            // All 48 new actors start free.
            freeActorCount = 48;
            System.gc();
            byte entry = levelConfig[worldIndex * 11 + 3];
            short[][][] layers = new short[12][][];
            // Record length in shorts, indexed by kind. Kinds 0 and 1 go to pathNodes and
            // spawnPoints instead.
            int[] recordSizes = {-1, -1, 3, 5, 5, 4, 3, 6, 6, 5, 4, 3};
            // Holds at most 11 fields, so a field count above 11 cannot be read.
            short[] values = new short[11];
            short[] record = null;
            // Object data: per room type, groups of (kind, count, field count) followed by 16-bit fields
            parse: {
                byte[] data;
                int pos;
                int roomType;
                try {
                    if (worldIndex == 0) {
                        openResource("/f");
                    } else {
                        openResource("/u");
                    }
                    data = readEntryBytes(entry);
                    closeResource();
                    pos = 0;
                    roomType = 0;
                } catch (Exception ignored) {
                    // If the data cannot be read, every objectType table stays null and the
                    // template actor is still initialised.
                    break parse;
                }
                while (pos < data.length) {
                    byte groupTotal = data[pos++];
                    short count;
                    for (int read = 0; read < groupTotal; read += count) {
                        short kind = (short) (data[pos++] & 0xff);
                        count = (short) (data[pos++] & 0xff);
                        short fieldCount = (short) (data[pos++] & 0xff);
                        if (kind == 0) {
                            if (pathNodes == null) {
                                pathNodes = new int[roomCount][];
                            }
                        } else if (kind == 1) {
                            if (spawnPoints == null) {
                                spawnPoints = new int[roomTypeCount][];
                            }
                            spawnPoints[roomType] = new int[count * 5];
                        } else {
                            if (layers[kind] == null) {
                                layers[kind] = new short[roomTypeCount][];
                            }
                            layers[kind][roomType] = new short[count * recordSizes[kind]];
                            record = layers[kind][roomType];
                        }
                        for (short index = 0; index < count; index++) {
                            for (short field = 0; field < fieldCount; field++) {
                                // Little-endian: bytes 0x34 then 0x12 give 0x1234.
                                values[field] = (short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
                            }
                            // Path nodes are stored per room type but copied into every room whose
                            // roomMap low 5 bits equal that type. Each copy is shifted to that
                            // room's origin.
                            if (kind == 0) {
                                for (int room = 0; room < roomCount; room++) {
                                    if ((roomMap[room] & 0x1f) == roomType) {
                                        if (pathNodes[room] == null) {
                                            pathNodes[room] = new int[count * 7];
                                        }
                                        // A slot whose x is still 0 counts as unfilled, so the
                                        // first room type to fill a node wins.
                                        if (pathNodes[room][index * 7] == 0) {
                                            pathNodes[room][index * 7] = values[0] + roomOriginX(room);
                                            pathNodes[room][index * 7 + 1] = values[1] + roomOriginY(room);
                                            // Each value is biased by +128 and kept as one byte,
                                            // so -3 is stored as 125.
                                            pathNodes[room][index * 7 + 3] = (values[3] + 128 & 0xff) << 24
                                                    | (values[2] + 128 & 0xff) << 16 | (values[5] + 128 & 0xff) << 8
                                                    | values[4] + 128 & 0xff;
                                            pathNodes[room][index * 7 + 4] = (values[6] + 128 & 0xff) << 24
                                                    | (values[7] + 128 & 0xff) << 16 | (values[8] + 128 & 0xff) << 8
                                                    | values[9] + 128 & 0xff;
                                            pathNodes[room][index * 7 + 2] = values[10] & 0xff;
                                            // -1 marks both link words as not yet linked until
                                            // step 93.
                                            pathNodes[room][index * 7 + 5] = -1;
                                            pathNodes[room][index * 7 + 6] = -1;
                                        }
                                    }
                                }
                            } else if (kind == 1) {
                                // values[5] names the room whose origin offsets this spawn point.
                                spawnPoints[roomType][index * 5] = values[0] + roomOriginX(values[5]);
                                spawnPoints[roomType][index * 5 + 1] = values[1] + roomOriginY(values[5]);
                                spawnPoints[roomType][index * 5 + 2] = values[2] & 0xff | values[3] << 8 | values[4] << 16;
                                spawnPoints[roomType][index * 5 + 3] = 0;
                                spawnPoints[roomType][index * 5 + 4] = values[6] & 0xffff | values[7] << 16;
                            } else {
                                record[index * recordSizes[kind]] = values[0];
                                record[index * recordSizes[kind] + 1] = values[1];
                                switch (kind) {
                                    case 2:
                                    case 3:
                                    case 5:
                                    case 9:
                                    case 11:
                                        for (short field = 2; field < fieldCount; field++) {
                                            record[index * recordSizes[kind] + field] = values[field];
                                        }
                                        break;
                                    case 4:
                                        record[index * 5 + 2] = values[2];
                                        record[index * 5 + 3] = values[3];
                                        record[index * 5 + 4] = values[4];
                                        break;
                                    case 6:
                                        record[index * 3 + 2] = (short) (values[2] & 0xff | values[3] << 8);
                                        break;
                                    case 7:
                                        record[index * 6 + 2] = values[2];
                                        record[index * 6 + 3] = -1;
                                        break;
                                    case 8:
                                        record[index * 6 + 2] = values[2];
                                        record[index * 6 + 3] = (short) (values[3] | values[4] << 8);
                                        record[index * 6 + 4] = (short) (values[5] & 0xff | values[6] << 8);
                                        record[index * 6 + 5] = (short) (values[7] | values[8] << 8);
                                        break;
                                    case 10:
                                        record[(index << 2) + 2] = (short) (values[2] | values[3] << 8);
                                        record[(index << 2) + 3] = values[4];
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    // Each outer record is the next room type in order.
                    roomType++;
                }
                objectType2 = layers[2];
                objectType3 = layers[3];
                objectType4 = layers[4];
                objectType5 = layers[5];
                objectType6 = layers[6];
                objectType7 = layers[7];
                objectType8 = layers[8];
                objectType9 = layers[9];
                objectType10 = layers[10];
                objectType11 = layers[11];
                System.gc();
            }
            templateActor.init((byte) 1, -1, -1, null, -1, (byte) -1, 0);
        } else if (loadStep == 93) {
            // Link each path node to its neighbours in the four directions
            if (pathNodes != null) {
                // First pass: word +5 gets right << 16 | up and word +6 gets left << 16 | down,
                // found within the same room.
                for (int room = 0; room < pathNodes.length; room++) {
                    if (pathNodes[room] != null) {
                        for (int node = 0; node < pathNodes[room].length; node += 7) {
                            short right = findLinkedNode(room, node, 0);
                            short up = findLinkedNode(room, node, 1);
                            pathNodes[room][node + 5] = (right & 0xffff) << 16 | up & 0xffff;
                            short leftNode = findLinkedNode(room, node, 2);
                            short down = findLinkedNode(room, node, 3);
                            pathNodes[room][node + 6] = (leftNode & 0xffff) << 16 | down & 0xffff;
                        }
                    }
                }
                for (int room = 0; room < pathNodes.length; room++) {
                    if (pathNodes[room] != null) {
                        for (int node = 0; node < pathNodes[room].length; node += 7) {
                            int nodeOffset = node;
                            int roomIndex = room;
                            if (pathNodes[roomIndex] != null) {
                                // Room steps per direction: right +1, up -roomCols, left -1, down
                                // +roomCols.
                                int[] roomSteps = {1, -roomCols, -1, roomCols};
                                for (int dir = 0; dir < 4; dir++) {
                                    // Flag byte +2 holds two bits per direction at shift dir*2.
                                    // The low bit marks an exit that way. Only exits still
                                    // unlinked (a negative reference from the first pass) search
                                    // the adjacent room.
                                    if ((pathNodes[roomIndex][nodeOffset + 2] & 1 << (dir << 1)) != 0) {
                                        switch (dir) {
                                            case 0:
                                                if (pathNodes[roomIndex][nodeOffset + 5] >> 16 >= 0) {
                                                    continue;
                                                }
                                                break;
                                            case 1:
                                                if ((short) pathNodes[roomIndex][nodeOffset + 5] >= 0) {
                                                    continue;
                                                }
                                                break;
                                            case 2:
                                                if (pathNodes[roomIndex][nodeOffset + 6] >> 16 >= 0) {
                                                    continue;
                                                }
                                                break;
                                            case 3:
                                                if ((short) pathNodes[roomIndex][nodeOffset + 6] < 0) {
                                                    break;
                                                }
                                                continue;
                                            default:
                                                break;
                                        }
                                        int neighbour;
                                        if ((neighbour = roomIndex + roomSteps[dir]) >= 0 && neighbour < roomCount
                                                && pathNodes[neighbour] != null) {
                                            // Moving right from the last column, or left from the
                                            // first, would wrap to the next row, so those exits
                                            // are closed by clearing both bits.
                                            if (dir == 0 && roomIndex % roomCols == roomCols - 1
                                                    || dir == 2 && roomIndex % roomCols == 0) {
                                                pathNodes[roomIndex][nodeOffset + 2] &= ~(3 << (dir << 1));
                                            } else {
                                                int nodeX = pathNodes[roomIndex][nodeOffset];
                                                int nodeY = pathNodes[roomIndex][nodeOffset + 1];
                                                // Node references are 16 bits: node number in the
                                                // low byte, room in the high byte. Rooms and
                                                // per-room node counts above 255 do not fit.
                                                short selfRef = (short) (nodeOffset / 7 & 0xff | (roomIndex & 0xff) << 8);
                                                int linked = 0;
                                                // The first node in array order that lies on the
                                                // same row or column and on the far side is taken,
                                                // not the nearest one.
                                                for (int other = 0; linked == 0 && other < pathNodes[neighbour].length; other += 7) {
                                                    switch (dir) {
                                                        case 0:
                                                            if (pathNodes[neighbour][other + 1] == nodeY
                                                                    && pathNodes[neighbour][other] >= nodeX) {
                                                                break;
                                                            }
                                                            continue;
                                                        case 1:
                                                            if (pathNodes[neighbour][other] == nodeX
                                                                    && pathNodes[neighbour][other + 1] <= nodeY) {
                                                                break;
                                                            }
                                                            continue;
                                                        case 2:
                                                            if (pathNodes[neighbour][other + 1] == nodeY
                                                                    && pathNodes[neighbour][other] <= nodeX) {
                                                                break;
                                                            }
                                                            continue;
                                                        case 3:
                                                            if (pathNodes[neighbour][other] == nodeX
                                                                    && pathNodes[neighbour][other + 1] >= nodeY) {
                                                                break;
                                                            }
                                                            continue;
                                                        default:
                                                            break;
                                                    }
                                                    // The candidate must have the high bit set for the
                                                    // opposite direction (dir ^ 2). Otherwise the search
                                                    // goes on.
                                                    if ((pathNodes[neighbour][other + 2] & 2 << ((dir ^ 2) << 1)) != 0) {
                                                        short otherRef = (short) (other / 7 & 0xff | (neighbour & 0xff) << 8);
                                                        // Links are written both ways: this node's exit and
                                                        // the candidate's opposite exit.
                                                        switch (dir) {
                                                            case 0:
                                                                pathNodes[roomIndex][nodeOffset + 5] = otherRef << 16
                                                                        | pathNodes[roomIndex][nodeOffset + 5] & 0xffff;
                                                                pathNodes[neighbour][other + 6] = selfRef << 16
                                                                        | pathNodes[neighbour][other + 6] & 0xffff;
                                                                break;
                                                            case 1:
                                                                pathNodes[roomIndex][nodeOffset + 5] = pathNodes[roomIndex][nodeOffset + 5]
                                                                        & ~0xffff | otherRef;
                                                                pathNodes[neighbour][other + 6] = pathNodes[neighbour][other + 6]
                                                                        & ~0xffff | selfRef;
                                                                break;
                                                            case 2:
                                                                pathNodes[roomIndex][nodeOffset + 6] = otherRef << 16
                                                                        | pathNodes[roomIndex][nodeOffset + 6] & 0xffff;
                                                                pathNodes[neighbour][other + 5] = selfRef << 16
                                                                        | pathNodes[neighbour][other + 5] & 0xffff;
                                                                break;
                                                            case 3:
                                                                pathNodes[roomIndex][nodeOffset + 6] = pathNodes[roomIndex][nodeOffset + 6]
                                                                        & ~0xffff | otherRef;
                                                                pathNodes[neighbour][other + 5] = pathNodes[neighbour][other + 5]
                                                                        & ~0xffff | selfRef;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        linked = 1;
                                                    }
                                                }
                                                // An exit with no adjacent room, or no matching
                                                // node, loses both of its bits.
                                                if (linked == 0) {
                                                    pathNodes[roomIndex][nodeOffset + 2] &= ~(3 << (dir << 1));
                                                }
                                            }
                                        } else {
                                            pathNodes[roomIndex][nodeOffset + 2] &= ~(3 << (dir << 1));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (loadStep == 94) {
            Actor.initShared();
        } else if (loadStep == 95) {
            // A touch anywhere on screen is passed on as key 53.
            if (isPointerInRect(0, 0, 240, 320)) {
                pressKey(53);
            }
            // While options[6] is 0, this returns before the increment. The loader stays on step
            // 95 and redraws the prompt on each call.
            if (options[6] == 0) {
                loadingSprites.setPalette(2);
                loadingSprites.drawFrame(bufferGraphics, 219, 120, 308, 33);
                return;
            }
            iconOffset = -1;
            // Gameplay draws into a 270 by 288 buffer instead of the 240 by 320 loading one.
            bufferGraphics = (bufferImage = Image.createImage(270, 288)).getGraphics();
            if (worldIndex == 0) {
                setColorScheme(0);
            } else {
                setColorScheme(1);
            }
            startLevel(!bonusMode && returnState == -1);
            // Sheet 26, kept through teardown, is dropped only after startLevel.
            spriteSheets[26] = null;
            if (eventFlags[0] == 0) {
                // Triggers events 0, 10, ... 60.
                for (int i = 0; i < 7; i++) {
                    int eventId;
                    triggerEvent(eventId = i * 10);
                }
            }
            if (pendingEvents[0] == 0) {
                runPendingEvents();
            }
            resetView();
            elapsedFrames = 0;
            resetInput();
            setState(7);
            fadeLevel = 255;
            if (pendingState != 2) {
                levelStartTime = System.currentTimeMillis();
            }
            stopMusic();
        }
        loadStep++;
        System.gc();
    }
}
