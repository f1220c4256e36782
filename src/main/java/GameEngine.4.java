import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameEngine extends Canvas implements Runnable {

    /**
     * Derived from maxSpeed: if maxSpeed were 16, this is 65536/32 = 2048.
     */
    static final int unitScale=65536/(maxSpeed<<1);
    static short[] anglesTable;
    static short[] tileIds;
    static short[] frameDataC;
    private static int musicMode;
    private static int pendingAction=-1;
    static int gameState;
    static int focusIndex;
    private static int nextState;
    private static byte loadIndex;
    private static int menuCursor;
    private static boolean gameOver=false;
    private static String statusText;
    static boolean musicOn=true;
    private static String titleText;
    private static SpriteSheet mainSprites;
    private static Image backgroundImage;
    private static Graphics bufferGraphics;
    private static boolean cheatUnlocked;
    private static int optionBase;
    private static int optionCount;
    private static byte saveVersion=1;
    private static String debugMessage;
    static Graphics graphics=null;
    static byte[] keyStates;
    private static byte[] keyHeld;
    private static int justPressedKey;
    private static boolean hidden=false;
    private static boolean painting=false;
    private boolean isRunning=false;
    static long frameCounter=0L;
    private static boolean autoAdvance=true;
    private static int scrollOffset=0;
    private static int animTick=0;
    static int[][] levelDataA;
    static int[][] levelDataB;
    static byte[][] levelBytes;
    static int levelCount;
    static short[][] levels;
    static byte[] collisionBits;
    static boolean canAct;
    static SpriteSheet[] spriteSheets;
    public static boolean soundOn;
    private static boolean exitPending;
    private static int itemCount;
    private static boolean[] disabledFlags;
    static byte dirO;
    static byte pendingDir;
    static SpriteSheet buildingSprites;
    static SpriteSheet font;
    static SpriteSheet buttonSprites;
    public static int dirtyFlags;
    static boolean autoPlay;
    static final Actor[] actors;
    static String message;
    private static int gcCounter;

    /**
     * Runs one frame. It draws the scene, starts any queued music, overlays the debug line, and
     * then advances the key counters, so the next frame sees this frame's presses and releases.
     */
    public final void paint(Graphics g) {
        // Guards against re-entry. Every early return clears painting again, so the next call is
        // not blocked.
        if (painting) {
            return;
        }
        painting=true;
        if (!isRunning) {
            painting=false;
            return;
        }
        // While hidden or not running, neither frameCounter nor the key counters advance.
        if (hidden) {
            painting=false;
            return;
        }
        frameCounter++;
        try{
            graphics=g;
            updateScene();
            // Music queued in pendingAction waits while an exit is pending or gameState is 9 to
            // 12. It stays queued and is retried on a later frame.
            if (pendingAction != -1 && !exitPending && gameState != 9 && gameState != 10 && gameState != 11 && gameState != 12) {
                requestMusic(pendingAction);
                pendingAction=-1;
            }
            playPendingMusic();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (debugMessage != null && debugMessage.length() > 0) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), g.getFont().getHeight());
            g.setColor(255, 255, 255);
            // Anchor 20 is TOP|LEFT, so the text sits inside the strip filled above.
            g.drawString(debugMessage, 1, 0, 20);
        }

        // A positive count means the key is held; a negative count marks a release seen once.
        justPressedKey=-1;
        // keyStates gets each value before it advances: 1 on the first frame of a hold, then 2, 3
        // and so on up to 126. After a release it holds the negative count for exactly one frame.
        for (int i=0;i<15;i++) {
            keyStates[i]=keyHeld[i];
            if (keyHeld[i] != 0) {
                if (keyHeld[i] < 0) {
                    keyHeld[i]=0;
                    continue;
                }
                // Capped at 126 so both the count and its negation fit in a byte.
                if (keyHeld[i] >= 126) continue;
                if (keyHeld[i] == 1) {
                    justPressedKey=i;
                }
                keyHeld[i]=(byte)(keyHeld[i] + 1);
                // Slots 13 and 14 (key codes -22 and -21) become a release after their first
                // frame, so holding them counts as a single tap.
                if (i < 13) continue;
                keyHeld[i]=(byte)(-keyHeld[i]);
            }
        }
        painting=false;
    }

    /**
     * Draws up to three soft-key buttons in the bottom 40 pixels of the 240x320 screen; -1 leaves
     * a button out. A tap on an area is fed in as the key code that keyToIndex maps to slot 14, 6
     * or 13.
     */
    private static void drawSoftKeys(int rightKey, int centerKey, int leftKey) {
        graphics.setClip(0, 0, 240, 320);
        font.setPaletteIndex(1);
        font.setLineSpacing(5);
        if (leftKey != -1) {
            if (isPointerInside(0, 280, 50, 320)) {
                buttonSprites.drawFrame(graphics, 12, 1, 0, 280, 0, 0, 0);
                // The label moves one pixel right and down while the area is touched.
                font.drawStringById(graphics, leftKey, 26, 301, 3);
            } else {
                buttonSprites.drawFrame(graphics, 12, 0, 0, 280, 0, 0, 0);
                font.drawStringById(graphics, leftKey, 25, 300, 3);
            }
            if (consumePointerInside(0, 280, 50, 320)) {
                pressKey(-21);
                releaseKey(-21);
            }
        }
        // The centre button is never shown in gameState 8.
        if (gameState != 8 && centerKey != -1) {
            if (isPointerInside(95, 280, 145, 320)) {
                buttonSprites.drawFrame(graphics, 12, 1, 95, 280, 0, 0, 0);
                font.drawStringById(graphics, centerKey, 120, 301, 3);
            } else {
                buttonSprites.drawFrame(graphics, 12, 0, 95, 280, 0, 0, 0);
                font.drawStringById(graphics, centerKey, 120, 300, 3);
            }
            if (consumePointerInside(95, 280, 145, 320)) {
                pressKey(53);
                releaseKey(53);
            }
        }
        if (rightKey != -1) {
            // Label 43 is drawn by drawButton instead of the plain frame.
            if (rightKey == 43) {
                drawButton(graphics);
            } else if (isPointerInside(190, 280, 240, 320)) {
                buttonSprites.drawFrame(graphics, 12, 1, 190, 280, 0, 0, 0);
                font.drawStringById(graphics, rightKey, 216, 301, 3);
            } else {
                buttonSprites.drawFrame(graphics, 12, 0, 190, 280, 0, 0, 0);
                font.drawStringById(graphics, rightKey, 215, 300, 3);
            }
            if (consumePointerInside(190, 280, 240, 320)) {
                pressKey(-22);
                releaseKey(-22);
            }
        }
    }

    /**
     * A press while the slot is already held is ignored. A release that paint has not yet reported
     * is dropped, and the slot restarts at 1.
     */
    protected final void keyPressed(int key) {
        int idx=keyToIndex(key);
        if (keyHeld[idx] > 0) {
            return;
        }
        if (keyHeld[idx] < 0) {
            keyHeld[idx]=0;
        }
        if (keyHeld[idx] < 126) {
            keyHeld[idx]=(byte)(keyHeld[idx] + 1);
        }
    }

    protected final void keyRepeated(int key) {
    }

    /**
     * Negating keeps the hold length; paint reports it for one frame and then clears the slot.
     */
    protected final void keyReleased(int key) {
        int idx=keyToIndex(key);
        if (keyHeld[idx] > 0) {
            keyHeld[idx]=(byte)(-keyHeld[idx]);
        }
    }

    /**
     * Codes -1 to -5 share slots with the digits 2, 8, 4, 6 and 5, so one slot covers both. Every
     * unlisted code lands in slot 0.
     */
    private static byte keyToIndex(int key) {
        if (key == -1) {
            return 3;
        }
        if (key == -2) {
            return 9;
        }
        if (key == -3) {
            return 5;
        }
        if (key == -4) {
            return 7;
        }
        if (key == -5) {
            return 6;
        }
        if (key == 35) {
            return 12;
        }
        if (key == 42) {
            return 11;
        }
        if (key == 48) {
            return 1;
        }
        if (key == 49) {
            return 2;
        }
        if (key == 50) {
            return 3;
        }
        if (key == 51) {
            return 4;
        }
        if (key == 52) {
            return 5;
        }
        if (key == 53) {
            return 6;
        }
        if (key == 54) {
            return 7;
        }
        if (key == 55) {
            return 8;
        }
        if (key == 56) {
            return 9;
        }
        if (key == 57) {
            return 10;
        }
        if (key == -22) {
            return 13;
        }
        if (key == -21) {
            return 14;
        }
        return 0;
    }

    private static void clearKeys() {
        for (int idx=0;idx<15;idx++) {
            keyStates[idx]=0;
            keyHeld[idx]=0;
        }
        resetPointer();
    }

    /**
     * The sub-state is kept in loadIndex: 0 sets up the main menu, 1 is the main menu, 2 is
     * options, 5 leaves for the game and 6 is the yes/no dialog. Actions fire on a release
     * (negative keyStates) of slot 6 or slot 14.
     */
    private static void updateMenu() {
        switch (loadIndex) {
            case 0:
                dirtyFlags=1;
                // nextState carries the item the cursor returns to. -1 means the default: item 1
                // when cheatUnlocked, else item 0.
                if (nextState == -1) {
                    menuCursor=cheatUnlocked?1:0;
                } else {
                    menuCursor=nextState;
                    nextState=-1;
                }
                loadIndex=1;
                optionBase=4;
                optionCount=7;
                titleText=getText(11);
                disabledFlags=new boolean[11];
                for (int idx=0;idx < 11;idx++) {
                    disabledFlags[idx]=false;
                }
                itemCount=0;
                break;
            case 1:
                if (keyStates[6] < 0 || keyStates[14] < 0) {
                    switch (menuCursor) {
                        case 0:
                            if (!cheatUnlocked) {
                                loadIndex=5;
                                resetGameData();
                                return;
                            }
                            // -2 marks that the dialog came from item 0, so "yes" starts a new
                            // game. With -1 (from item 6), "yes" leaves through setScene(-1).
                            nextState=-2;
                            titleText=getText(4);
                            loadIndex=6;
                            dirtyFlags=1;
                            menuCursor=1;
                            optionBase=12;
                            optionCount=2;
                            statusText=getText(17);
                            return;
                        case 2:
                            setScene(-1);
                            return;
                        case 4:
                            setScene(12);
                            return;
                        case 5:
                            setScene(13);
                            return;
                        case 6:
                            nextState=-1;
                            titleText=getText(10);
                            loadIndex=6;
                            menuCursor=1;
                            dirtyFlags=1;
                            optionBase=12;
                            optionCount=2;
                            statusText=getText(16);
                            return;
                        case 1:
                            // Item 1 is hidden and skipped unless cheatUnlocked, so selecting it
                            // otherwise does nothing.
                            if (!cheatUnlocked) break;
                            loadIndex=5;
                            return;
                        case 3:
                            toggleMusicMode();
                    }
                    break;
                }
                break;
            case 2:
                if (keyStates[6] < 0 || keyStates[14] < 0) {
                    switch (menuCursor) {
                        case 0:
                            toggleMusicMode();
                            break;
                        case 1:
                            // Flips between 1 and 0. The label below shows text 13-saveVersion, so
                            // text 12 or 13.
                            saveVersion=(byte)(1-saveVersion);
                            vibrate(200);
                    }
                }
                // Leaving options needs a release of slot 13 or a tap on the right area. nextState
                // 3 puts the cursor back on the options item.
                if (keyStates[13] >= 0 && !consumePointerInside(190, 280, 240, 320)) break;
                System.gc();
                saveGameRecord();
                nextState=3;
                loadIndex=0;
                return;
            case 4:
                break;
            case 5:
                // Only items 0 and 1 continue here. Sprites, images and music are dropped and
                // collected before the font is read from "/c".
                if (menuCursor != 0 && menuCursor != 1) break;
                levelCount=0;
                dirO=-1;
                pendingDir=-1;
                buildingSprites=null;
                mainSprites=null;
                bufferGraphics=null;
                backgroundImage=null;
                stopMusic();
                unloadSoundClip(0);
                System.gc();
                setScene(6);
                openResource("/c");
                // The font is kept across visits. Only sequence 1 gets images, and the raw data is
                // released afterwards.
                if (font == null) {
                    byte[] data=readEntryBytes(0);
                    font=new SpriteSheet();
                    font.loadData(data, 0);
                    System.gc();
                    for (int idx=0;idx < font.sequenceCount;idx++) {
                        if (idx == 1) {
                            font.buildImages(idx, 0, -1, -1);
                        }
                    }
                    font.release();
                }
                font.setLineSpacing(5);
                font.resetCharSpacing(0);
                closeResource();
                return;
            case 6:
                if (keyStates[6] < 0 || keyStates[14] < 0) {
                    if (menuCursor == 0) {
                        if (nextState == -1) {
                            setScene(-1);
                            return;
                        }
                        autoPlay=false;
                        resetGameData();
                        loadIndex=5;
                        menuCursor=0;
                        dirtyFlags=1;
                        statusText="";
                        return;
                    }
                    // "No" returns the cursor to the item that opened the dialog: 0 for a new
                    // game, 6 for exit.
                    nextState=(nextState != -1)?0:6;
                    loadIndex=0;
                    statusText="";
                    return;
                }
                if (keyStates[13] < 0) {
                    // A release of slot 13 answers like "no".
                    nextState=nextState==-1?6:0;
                    loadIndex=0;
                    statusText="";
                    return;
                }
                break;
            default:
                loadIndex=1;
                titleText=getText(11);
                dirtyFlags=1;
        }
        int spare=0;
        graphics.drawImage(backgroundImage,120,0,17);
        int stateFlag=0;
        if (loadIndex == 6) {
            stateFlag=1;
        }
        if (titleText != "") {
            buildingSprites.setPaletteIndex(2);
            buildingSprites.drawText(graphics,titleText,10,3,20);
        }
        if (!(statusText == null || statusText.length() == 0 || statusText.trim() == "")) {
            buildingSprites.setPaletteIndex(3);
            buildingSprites.drawText(graphics,statusText,120,140,33);
        }
        if (loadIndex == 1) {
            if (isPointerInside(23,83,63,108)) {
                buttonSprites.drawFrame(graphics,7,1,43,108,0,0,0);
            } else {
                buttonSprites.drawFrame(graphics,7,0,43,108,0,0,0);
            }
            if (isPointerInside(23,255,63,280)) {
                buttonSprites.drawFrame(graphics,9,1,43,255,0,0,0);
            } else {
                buttonSprites.drawFrame(graphics,9,0,43,255,0,0,0);
            }
        }
        // In the main menu, item 2 is hidden while autoAdvance is set, and item 1 while
        // cheatUnlocked is not. Later items move up one row per hidden item; with both hidden,
        // item 3 draws on row 1.
        for (int idx=0;idx < optionCount;idx++) {
            int row=idx;
            if (autoAdvance && loadIndex == 1) {
                if (row == 2) {
                    continue;
                }
                if (row > 2) {
                    row--;
                }
            }
            if (!cheatUnlocked && loadIndex == 1) {
                if (row == 1) {
                    continue;
                }
                if (row > 1) {
                    row--;
                }
            }
            if (idx == menuCursor) {
                int n=0;
                n=0;
                buildingSprites.setPaletteIndex(2);
            } else if (!autoAdvance && loadIndex == 1 && idx == 2) {
                buildingSprites.setPaletteIndex(1);
            } else {
                buildingSprites.setPaletteIndex(3);
            }
            if (loadIndex == 2) {
                String suffix="";
                if (idx == 0) {
                    suffix=getText(musicMode==0?22:18);
                } else if (idx == 1) {
                    suffix=getText(13-saveVersion);
                }
                int rowY=138+row*45;
                int sequenceLength=buttonSprites.getSequenceLength(0);
                graphics.setColor(5384053);
                graphics.fillRect(5,rowY-20,76,40);
                // Touching a button moves the cursor to it and presses key 53, which maps to slot
                // 6. Lifting inside releases it, so a tap selects like the fire key.
                if (isPointerInside(5,rowY-20,81,rowY+20)) {
                    pressKey(53);
                    menuCursor=idx;
                    // The touched button animates, showing one frame of sequence 0 per painted
                    // frame.
                    buttonSprites.drawFrame(graphics,0,(int)frameCounter%sequenceLength,43,rowY,0,0,0);
                } else {
                    buttonSprites.drawGroup(graphics,0,43,rowY,0,0,0);
                }
                if (consumePointerInside(5,rowY-20,81,rowY+20)) {
                    releaseKey(53);
                }
                buildingSprites.drawText(graphics,new StringBuffer().append(getText(optionBase+idx)).append(suffix).toString(),43,rowY,3);
                continue;
            }
            if (stateFlag==0) {
                int rowY;
                // Main-menu rows are 45 pixels apart, and only offsets 0 to 134 show. That gives
                // three rows, at y 138, 183 and 228.
                if ((rowY=row*45-scrollOffset) < 0 || rowY >= 135) continue;
                int sequenceLength=buttonSprites.getSequenceLength(0);
                graphics.setColor(5384053);
                graphics.fillRect(5,rowY+138-20,76,40);
                if (isPointerInside(5,rowY+138-20,81,rowY+138+20)) {
                    pressKey(53);
                    menuCursor=idx;
                    buttonSprites.drawFrame(graphics,0,(int)frameCounter%sequenceLength,43,rowY+138,0,0,0);
                } else {
                    buttonSprites.drawGroup(graphics,0,43,rowY+138,0,0,0);
                }
                if (consumePointerInside(5,rowY+138-20,81,rowY+138+20)) {
                    releaseKey(53);
                }
                if (idx == 3) {
                    String muteToggle=null;
                    String toggleValue=getText(musicMode==0?22:18);
                    buildingSprites.drawText(graphics,new StringBuffer().append(getText(19)).append(toggleValue).toString(),43,rowY+138,3);
                    continue;
                }
                buildingSprites.drawStringById(graphics,optionBase+idx,43,rowY+138,3);
                continue;
            }
            // Dialog rows are centred: row 0 at y 187, row 1 at y 232.
            int rowY=142+(row+1)*45;
            int sequenceLength=buttonSprites.getSequenceLength(0);
            graphics.setColor(5384053);
            graphics.fillRect(82,rowY-20,76,40);
            if (isPointerInside(82,rowY-20,158,rowY+20)) {
                pressKey(53);
                menuCursor=idx;
                buttonSprites.drawFrame(graphics,0,(int)frameCounter%sequenceLength,120,rowY,0,0,0);
            } else {
                buttonSprites.drawGroup(graphics,0,120,rowY,0,0,0);
            }
            if (consumePointerInside(82,rowY-20,158,rowY+20)) {
                releaseKey(53);
            }
            buildingSprites.drawStringById(graphics,optionBase+idx,120,rowY,3);
        }
        if (loadIndex == 2) {
            drawButton(graphics);
        }
        buildingSprites.setPaletteIndex(3);
        dirtyFlags=2;
        // Up is a release of slot 3 or a tap on the upper arrow; otherwise down is slot 9 or the
        // lower arrow. The skip checks run in opposite orders so the cursor lands on neither
        // hidden item. With both hidden, down from 0 reaches 3 and up from 3 reaches 0.
        if (keyStates[3] >= 0 && !consumePointerInside(23,83,63,108)) {
            if (keyStates[9] < 0 || consumePointerInside(23,255,63,280)) {
                // Wraps around: with 7 items, down from 6 goes to 0.
                menuCursor=++menuCursor%optionCount;
                if (loadIndex == 1 && menuCursor == 1 && !cheatUnlocked) {
                    menuCursor++;
                }
                if (autoAdvance && loadIndex == 1 && menuCursor == 2) {
                    menuCursor++;
                }
                dirtyFlags=4;
                updateScroll();
            }
        } else {
            if (--menuCursor < 0) {
                menuCursor=optionCount-1;
            }
            if (autoAdvance && loadIndex == 1 && menuCursor == 2) {
                menuCursor--;
            }
            if (loadIndex == 1 && menuCursor == 1 && !cheatUnlocked) {
                menuCursor--;
            }
            dirtyFlags=4;
            updateScroll();
        }
    }

    /**
     * Keeps the cursor on the middle of the three visible rows. The first row gives offset 0 and
     * the last gives (count-3)*45. Past item 1, hidden items are first subtracted to get the
     * visible row. Example: with 7 items and both hidden, cursor 6 is visible row 4 of 5, giving
     * offset 90.
     */
    private static void updateScroll() {
        // The dialog does not scroll and keeps the current offset.
        if (loadIndex == 6) {
            return;
        }
        if (optionCount > 3) {
            int cursor=menuCursor;
            int count=optionCount;
            if (cursor > 1) {
                if (autoAdvance && loadIndex == 1) {
                    cursor--;
                    count--;
                }
                if (!cheatUnlocked && loadIndex == 1) {
                    cursor--;
                    count--;
                }
            }
            if (cursor > 0 && cursor < count - 1) {
                scrollOffset=(cursor-1)*45;
            }
            if (cursor != 0) {
                if (cursor == count - 1) {
                    scrollOffset=(cursor-2)*45;
                }
                return;
            }
        }
        scrollOffset=0;
    }

    /**
     * Draws the text pages opened from the main menu, with menuCursor as the page. The page runs 0
     * to 16 in gameState 13 and 0 to 5 in gameState 12.
     */
    private static void drawMenu() {
        graphics.setClip(0,0,240,320);
        graphics.setColor(0);
        graphics.fillRect(0,0,240,320);
        // focusIndex 5 requests music 0 on every frame this runs.
        if (focusIndex == 5) {
            requestMusic(0);
        }
        switch (loadIndex) {
            case 0:
                int yPos;
                menuCursor=0;
                loadIndex=1;
                titleText=getText(11);
                for (yPos=0;yPos < 320;yPos+=16) {
                    graphics.fillRect(0,yPos,240,16);
                }
                break;
            case 1: {
                MIDlet midlet=GloftGAN2.instance;
                String sg=midlet.getAppProperty("MIDlet-Version");
                if(gameState ==13){
                    buildingSprites.setPaletteIndex(1);
                    buildingSprites.drawText(graphics,getText(9),120,10,3);
                    // Each page shows ten consecutive text ids starting at 31+menuCursor*10,
                    // always stopping before id 200. Page 16 therefore shows ids 191 to 199.
                    int h=31+(menuCursor)*10;
                    int i=h;
                    int ex=Math.min(h+10,200);
                    buildingSprites.setPaletteIndex(0);
                    while(i<ex){
                        buildingSprites.setPaletteIndex(0);
                        // Text 34 gets the MIDlet-Version property appended.
                        if(i==34){
                            buildingSprites.drawText(graphics,new StringBuffer().append(
                                            getText(34)).append(" ").append(sg).toString(),
                                    120,(i-h+5)*15,17);
                        }else{
                            buildingSprites.drawStringById(graphics,i,120,(i-h+5)*15,17);
                        }
                        i=i+1;
                    }
                    buildingSprites.setPaletteIndex(1);
                    if(gameOver){
                        if(isPointerInside(0,280,50,320)){
                            buttonSprites.drawFrame(graphics,12,1,0,280,0,0,0);
                            buildingSprites.drawStringById(graphics,30,26,301,3);
                        }else{
                            buttonSprites.drawFrame(graphics,12,0,0,280,0,0,0);
                            buildingSprites.drawStringById(graphics,30,25,300,3);
                        }
                        if(consumePointerInside(0,280,50,320)){
                            pressKey(-21);
                            releaseKey(-21);
                        }
                    }else{
                        drawButton(graphics);
                    }
                }else if(focusIndex ==7){
                    font.setPaletteIndex(3);
                    font.drawText(graphics,getText(18),120,10,3);
                    // Each page has two texts: id 22+menuCursor*2 as the heading and the next id
                    // as the body.
                    int h=22+(menuCursor<<1);
                    font.setPaletteIndex(3);
                    font.drawStringById(graphics,h,120,90,3);
                    font.setPaletteIndex(1);
                    font.drawStringById(graphics,h+1,120,180,3);
                    font.setPaletteIndex(1);
                    drawButton(graphics);
                }else{
                    buildingSprites.setPaletteIndex(1);
                    buildingSprites.drawText(graphics,getText(8),120,10,3);
                    int h=200+(menuCursor<<1);
                    buildingSprites.setPaletteIndex(1);
                    buildingSprites.drawStringById(graphics,h,120,90,3);
                    buildingSprites.setPaletteIndex(0);
                    buildingSprites.drawStringById(graphics,h+1,120,180,3);
                    drawButton(graphics);
                }
                // Up (slot 3 or the top arrow) goes back a page, and down (slot 9 or the bottom
                // arrow) goes forward, clamped at the last page. With neither, the exit key ends
                // the view: slot 14 after gameOver, else slot 13 or the right area.
                if(keyStates[3]>=0 && !consumePointerInside(100,25,140,50)){
                    if(keyStates[9]>=0 && !consumePointerInside(100,270,140,295)){
                        if(gameOver && keyStates[14] < 0 || !gameOver && keyStates[13]<0
                                || consumePointerInside(190,280,240,320)){
                            loadIndex=5;
                        }
                    } else if(gameState == 13 && menuCursor+1<17 || gameState == 12 && menuCursor+1<6){
                        menuCursor++;
                    } else{
                        if(gameState == 13){
                            menuCursor=16;
                        }
                        if(gameState ==12){
                            menuCursor=5;
                        }
                    }
                }else if(--menuCursor<0){
                    menuCursor=0;
                }
                // Each arrow is drawn only where a further page exists in that direction.
                if(menuCursor != 0){
                    if(isPointerInside(100,25,140,50)){
                        buttonSprites.drawFrame(graphics,7,1,120,50,0,0,0);
                    }else{
                        buttonSprites.drawFrame(graphics,7,0,120,50,0,0,0);
                    }
                }
                if(gameState == 13 && menuCursor <16 || gameState == 12 && menuCursor <5){
                    if(isPointerInside(100,270,140,295)){
                        buttonSprites.drawFrame(graphics,9,1,120,270,0,0,0);
                    }else{
                        buttonSprites.drawFrame(graphics,9,0,120,270,0,0,0);
                    }
                }
                ++animTick;
                return;
            }
            case 5: {
                // With focusIndex 7, leaving turns sound on and enters scene 9 instead of
                // returning to the main menu.
                if (focusIndex == 7) {
                    dirtyFlags |= 0x31;
                    soundOn=true;
                    enterScene(9);
                    menuCursor=0;
                    loadIndex=1;
                    titleText=getText(11);
                    return;
                }
                // After gameOver, music stops and the view leads to scene 16.
                if (gameOver) {
                    stopMusic();
                    System.gc();
                    setScene(16);
                    return;
                }
                // nextState is the main-menu item restored on return: 5 in gameState 13, 4
                // otherwise. Those are the items that call setScene(13) and setScene(12).
                if (gameState == 13) {
                    nextState=5;
                } else {
                    nextState=4;
                }
                setScene(5);
                break;
            }
            default:
                break;
        }
    }
}
