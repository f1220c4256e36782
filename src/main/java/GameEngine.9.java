import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Main game canvas: dialogs, transitions, result screens and HUD drawing.
 */
public final class GameEngine extends Canvas implements Runnable {

    static int scale = 100;
    /**
     * Reaching scale through a null cast does not dereference anything, because static members are
     * resolved by type, so this cannot throw. The value is fixed once at class load: 65536 / (100
     * << 1) = 327. Later changes to scale do not update it.
     */
    static final int unitScale = 65536 / (((GameEngine) null).scale << 1);

    static short[] anglesTable;
    static short[] tileIds;
    static short[] frameDataC;
    static int gameState;
    private static int menuCursor;
    static boolean musicOn = true;
    static boolean effectsOn = true;
    private static boolean cheatUnlocked;

    // ── Rendering and Core State ─────────────────────────────────
    // The main graphics object used for drawing to the screen buffer.
    static Graphics graphics = null;
    // Key states; a negative value means the key was pressed.
    static byte keyStates[];

    static long frameCounter3 = 0L;
    private static long clockValue = 0L;

    static byte[][] byteTablesA;

    static byte[][] altTable;

    static SpriteSheet[] spriteSheets;

    static int countA;
    static int offsetX;
    static int offsetY;
    public static boolean soundOn;
    public static boolean paused2;
    private static boolean busy2;

    static Actor player;
    static Actor target;
    static byte worldIndex;
    static byte dirO;
    static byte bandR;

    static byte bandS;
    // Per-stat packed values: low 16 bits and high 16 bits are drawn as two numbers
    static final int[] stats;

    static short cash;
    static int lastCount;
    static int gameMode;
    static int ammoAd;
    static int ammo;
    static int cashAmount;
    static boolean controlEnabled;
    static boolean alertShown;

    static boolean bossAlive;
    private static byte difficulty;
    static int currentCell;
    private static int cueCode;
    private static int pendingCount;

    private static AnimationPlayer cursorIcon;
    private static AnimationPlayer uiWidgetB;

    static SpriteSheet backdrop;
    static SpriteSheet font;
    static SpriteSheet buttonSprites;
    public static int dirtyFlags;
    public static boolean endingPending;

    private static short[] enemyHp;
    static final short[] animFrames;
    static boolean bonusPending;
    static boolean selling;
    private static short[][] entityTable;
    static int activeSlot;
    private static int comboLock;
    private static int aimMode;
    static boolean cutsceneActive;
    static boolean autoPlay;
    static boolean compact;
    private static byte minPhase;
    private static byte alarmLevel;
    static int countdown;
    private static int grabTimer;
    static int battleState;

    // ── Dialog system ───────────────────────────────────
    static String message;
    private static String dialogue;
    private static int dialogIndex;
    private static String dialogTextA;
    private static String choiceA;
    private static String choiceB;
    private static String choiceC;
    private static int choiceTarget;
    private static boolean choiceFlip;

    private static int elapsed;
    private static int lastLevel;
    private static boolean updateDialogs() {
        if (endingPending) return false;
        if (autoPlay && elapsed == 0 && countdown > 0) {
            if (countdown < 4000) {
                spriteSheets[23].drawFrame(graphics, countdown / 1000, 120, 160, 0, 0, 0);
                countdown -= 100;
                return true;
            }
            countdown -= 100;
        }

        // The dialog checks below compare strings by reference, not content. Only the literal ""
        // (as assigned when a message is cleared) counts as "no message"; an empty string built at
        // runtime would still be treated as a message.
        graphics.setClip(0, 0, 240, 320);
        // Dialog display (overlay on top of field)
        if (message != ""
                && elapsed == 0) {
            if (compact) {
                // Compact mode uses cueCode as a frame counter. Frames 0–19 slide the text in
                // (offset 60 - cueCode*3, so frame 10 gives 30). Frames 20–100 hold still. Past
                // 100 it either slides out or restarts at 20 for the next page.
                pendingCount = 0;
                if (cueCode < 20)
                    pendingCount = 60 - cueCode * 3;
                else if (cueCode > 100) {
                    // With peekOnly, advanceText moves to the next page and returns false if lines
                    // remain, and returns true only when the text is finished. So the slide-out
                    // offset (cueCode 110 gives 30) is used only on the last page.
                    if (advanceText(false, true))
                        pendingCount = (cueCode - 100) * 3;
                    else
                        cueCode = 20;
                }
                // After 20 frames of slide-out the message is cleared and the counter reset, so
                // the script is stepped again on the next message's first frame.
                if (cueCode > 120) {
                    message = "";
                    dialogIndex = 0;
                    cueCode = 0;
                }
                graphics.setClip(0, 0, 240, 287);
                font.drawTextLines(graphics, message, 2, 283 + pendingCount, 36,
                        236, dialogIndex, dialogIndex + 4, true);
                if (cueCode == 0)
                    stepScript();
                cueCode++;
                return false;
            }

            // countA values 2–7 are the window-opening animation. Pressing key 6 or 14 during it
            // jumps straight to 8 (fully open) instead of advancing the text.
            if (countA > 1) {
                if (keyStates[6] < 0) {
                    keyStates[6] = 0;
                    if (countA > 8) {
                        if (advanceText(false, false))
                            return true;
                    } else {
                        countA = 8;
                    }
                }
                if (keyStates[14] < 0
                        || consumePointerInside(0, 280, 50, 320)) {
                    if (countA > 8) {
                        // Each call with skipWait clears the message and steps the script. The
                        // loop keeps going while advanceText returns false, which happens only
                        // when the slot still has entries and aimMode is 96 (112 during a
                        // cutscene).
                        while (!advanceText(true, false))
                            ;
                        return true;
                    } else {
                        countA = 8;
                    }
                }

                // Window display
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 37); // Status bar

                graphics.fillRect(0, 279, 240, 41); // Edit bar
                if (activeSlot >= 0) {
                    font.setStyle(1);

                    font.drawTextById(graphics, 264 + activeSlot,
                            2, 3, 20);
                }
                drawSoftKeys(-1, 44, 45);

                graphics.setClip(0, 18, 240, 269);
                // Dialog frame
                if (countA < 8) {
                    // The bar radius is 2 until countA reaches 4, then 0, 10, 20, 30 for countA
                    // 4–7. At 8 the full frame is drawn with its lines at 120 and 200, which is
                    // radius 40 around 160.
                    int barRadius;
                    if (countA < 4)
                        barRadius = 2;
                    else
                        barRadius = 40 * (countA - 4) / 4;
                    graphics.setColor(0);
                    graphics.fillRect(0, 160 - barRadius - 1, 240,
                            barRadius * 2 + 3);
                    graphics.setColor(0xff00e0);
                    graphics.drawLine(0, 160 - barRadius,
                            240, 160 - barRadius);
                    graphics.setColor(0xb400fc);
                    graphics.drawLine(0, 160 + barRadius,
                            240, 160 + barRadius);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(0, 119, 240, 83);
                    graphics.setColor(0xff00e0);
                    graphics.drawLine(0, 120, 240, 120);
                    graphics.setColor(0xb400fc);
                    graphics.drawLine(0, 200, 240, 200);
                    if (cueCode >= 0) {
                        int slotA = 0;
                        int slotB = 0;

                        // Speaker name box
                        graphics.setClip(0, 0, 240, 320);
                        // Speaker ids 0–7 have a portrait in spriteSheets[3 + cueCode], and the
                        // text is narrowed by 44 px to make room. Speaker 20 gets no name box.
                        String icon = getText(243 + cueCode);
                        if (cueCode != 20) {
                            graphics.setColor(0xff00e0);
                            graphics.fillRect(3, 113, 120, 17);
                            graphics.setColor(0);
                            graphics.fillRect(4, 114, 118, 15);
                        }

                        // Speaker portrait
                        int textRight;
                        int textLeft;
                        if (cueCode < 8) {
                            textRight = 236 - 44;
                            textLeft = 2 + 44;
                            graphics.setColor(255);
                            graphics.fillRect(1, 184 - 50, 42, 50);
                            spriteSheets[3 + cueCode]
                                    .drawFrame(graphics, 0, 2, 184 - 1, 0, 0, 0);
                        } else {
                            textRight = 236;
                            textLeft = 2;
                        }

                        // Dialog text
                        font.drawTextLines(graphics, message, textLeft, 135, 20,
                                textRight, dialogIndex, dialogIndex + 4, false);

                        // Character name display
                        font.drawString(graphics, icon, 63, 121, 3);
                    }
                }

                return true;
            }
        }

        // A two-way choice. Keys 3 and 9 toggle choiceFlip. Confirming with the flag clear just
        // steps the script. With it set, the script jumps to slot choiceTarget from its first
        // entry.
        if (choiceA != ""
                && countA > 1) {
            if (keyStates[3] < 0
                    || keyStates[9] < 0)
                choiceFlip = !choiceFlip;
            if (keyStates[14] < 0
                    || consumePointerInside(0, 280, 50, 320)) {
                choiceA = "";
                choiceB = "";
                choiceC = "";

                if (countA > 8) {
                    if (!choiceFlip) {
                        stepScript();
                        return true;
                    }
                    activeSlot = choiceTarget;
                    comboLock = 0;
                    stepScript();
                    difficulty = 0;
                } else
                    countA = 8;
            }

            // Window display
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 37); // Status bar
            graphics.fillRect(0, 279, 240, 41); // Edit bar
            font.drawTextById(graphics, 264 + activeSlot, 2, 3, 20);
            drawSoftKeys(-1, -1, 47);

            graphics.setClip(0, 18, 240, 269);
            // Dialog frame
            if (countA < 8) {
                int barRadius;
                if (countA < 4)
                    barRadius = 2;
                else
                    barRadius = 40 * (countA - 4) / 4;
                graphics.setColor(0);
                graphics.fillRect(0, 160 - barRadius - 1, 240,
                        barRadius * 2 + 3);
                graphics.setColor(0xff00e0);
                graphics.drawLine(0, 160 - barRadius, 240,
                        160 - barRadius);
                graphics.setColor(0xb400fc);
                graphics.drawLine(0, 160 + barRadius, 240,
                        160 + barRadius);
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 119, 240, 83);
                graphics.setColor(0xff00e0);
                graphics.drawLine(0, 120, 240, 120);
                graphics.setColor(0xb400fc);
                graphics.drawLine(0, 200, 240, 200);
                font.setStyle(1);
                font.drawWrappedText(graphics, choiceA, 2, 12 + 9, 20, 236, false);
                if (choiceFlip)
                    font.setStyle(0);
                else
                    font.setStyle(1);
                font.drawWrappedText(graphics, choiceB, 2, 176, 36, 236, false);
                if (!choiceFlip)
                    font.setStyle(0);
                else
                    font.setStyle(1);
                font.drawWrappedText(graphics, choiceC, 2, 176 + 16, 36, 236, false);
                font.setStyle(1);
                if (cueCode >= 0) {
                    // Speaker portrait
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(255);
                    graphics.fillRect(1, -34, 42, 50);
                    spriteSheets[3 + cueCode].drawFrame(graphics, 0, 2,
                            184 - 169, 0, 0, 0);
                }
            }
            return true;
        }

        // While a result is showing (elapsed set), countdown drops 100 per frame unless it is
        // frozen at 5000. Key 14 first jumps the animation to 50 for a positive score. Otherwise
        // it forces countdown -1 and countA 81, which are the end conditions checked in
        // drawScoreResult.
        if (elapsed != 0) {
            if (countdown != 5000) {
                countdown -= 100;
                if (keyStates[14] < 0) {
                    if (elapsed > 0 && countA < 50)
                        countA = 50;
                    else {
                        countdown = -1;
                        countA = 81;
                    }
                    keyStates[14] = 0;
                }
            }
            return false;
        }

        boolean closed;
        // Yes/no prompt
        if (alertShown) {
            drawHudPanel(230 - 140, 230);
            font.setStyle(1);
            if (lastCount != -1)
                font.drawTextById(graphics, 70 + worldIndex, 120, 110, 17);
            else
                font.drawTextById(graphics, 72, 120, 110, 17);

            // Frame count of the button animation
            int frames = buttonSprites.frameCount(0);

            if (isPointerInside(120 - 38, 160 - 20, 158, 180)) {
                buttonSprites.drawAnimFrame(graphics, 0, (int) frameCounter3 % frames, 120, 160, 0, 0, 0);
                menuCursor = 0;
            } else {
                buttonSprites.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
            }
            // Each button has two text ids. With cursor 0 the top button shows 101 and the bottom
            // 100. With cursor 1 they show 99 and 102, so the pointed button gets the other label
            // variant.
            font.drawTextById(graphics, 101 - (menuCursor << 1), 120, 160, 3);

            if (isPointerInside(120 - 38, 185, 158, 225)) {
                buttonSprites.drawAnimFrame(graphics, 0, (int) frameCounter3 % frames, 120, 205, 0, 0, 0);
                menuCursor = 1;
            } else {
                buttonSprites.drawFrame(graphics, 0, 120, 205, 0, 0, 0);
            }
            font.drawTextById(graphics, 100 + (menuCursor << 1), 120, 205, 3);

            // A tap on either button is turned into a press and release of key code 53
            // (Canvas.KEY_NUM5), so taps go through the same key handling as the keypad.
            if (consumePointerInside(120 - 38, 160 - 20, 158, 180) || consumePointerInside(120 - 38, 185, 158, 225)) {
                pressKey(53);
                releaseKey(53);
            }

            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 37);
            graphics.fillRect(0, 279, 240, 41);

            if (keyStates[9] >= 0
                    && keyStates[3] >= 0) {
                if (keyStates[6] >= 0
                        && keyStates[14] >= 0) {
                    if (keyStates[13] < 0) {
                        keyStates[13] = 0;
                        alertShown = false;
                        placeAtSpawn();
                    }
                } else {
                    keyStates[6] = 0;
                    alertShown = false;
                    // Cursor 0 accepts. If lastCount is set this leads to a purchase: either an
                    // event to the player, or scene 2015 with the current state stored so it can
                    // return. Otherwise the level restarts in auto-play.
                    if (menuCursor == 0) {
                        updateFirstUnitHealth();
                        if (lastCount != -1) {
                            if (SmsPurchase.retryNeeded && SmsPurchase.confirmRequired)
                                player.handleEvent(9, null);
                            else {
                                SmsPurchase.screenId = gameState;
                                setScene(2015);
                            }
                        } else {
                            autoPlay = true;
                            dirO = worldIndex;
                            setScene(6);
                        }
                    } else
                        placeAtSpawn();
                }
            } else {
                menuCursor ^= 1;
                keyStates[9] = 0;
                keyStates[3] = 0;
            }
            if (countA > 1)
                return true;
            return false;
        } else if (bossAlive) {
            int cost;
            // This offer is shown only while the item is unbought (slot 5 of its animFrames row is
            // -1) in mode 2, or while no bonus is pending in mode 3. Otherwise the dialog closes
            // and scene 8 is entered.
            if ((gameMode == 2 && animFrames[ammoAd * 10 + 5] == -1)
                    || (gameMode == 3 && !bonusPending)) {
                drawHudPanel(73, 247);
                font.setStyle(1);
                int rowY;
                if (gameMode == 2) {
                    // Mode 2 price is the enemyHp entry times 100, so 12 costs 1200. Mode 3 always
                    // costs 25000.
                    cost = enemyHp[ammoAd * 5] * 100;
                    drawSlotRow(110, 151, animFrames[ammoAd * 10 + 1], false);
                    rowY = 199;
                    font.drawTextById(graphics, 192 + ammoAd, 120, 125, 17);
                    font.drawString(graphics, intToDollarString(cost),
                            100, 146, 24);
                } else {
                    cost = 25000;
                    rowY = 216;
                    font.drawTextById(graphics, 217 + ammoAd, 120, 125, 17);
                    font.drawString(graphics, intToDollarString(25000),
                            115, 145, 17);
                }

                if (cashAmount < cost) {
                    font.drawTextById(graphics, 453, 120, 85, 17);
                    font.drawTextById(graphics, 64, 120, 190, 17);

                    // Without enough cash, pressing key 6 or 1, or any tap, opens scene 2014 with
                    // the current state stored for return.
                    if (keyStates[6] >= 0
                            && keyStates[1] >= 0 && consumePointerInside(0, 0, 240, 320) == false) {
                        if (keyStates[1] < 0)
                            bossAlive = false;
                    } else {
                        SmsPurchase.screenId = gameState;
                        setScene(2014);
                    }
                } else {
                    font.drawTextById(graphics, rowY, 120, 85, 17);

                    // Frame count of the button animation
                    int frames = buttonSprites.frameCount(0);

                    if (isPointerInside(120 - 38, 160 + 10, 158, 210)) {
                        buttonSprites.drawAnimFrame(graphics, 0, (int) frameCounter3 % frames, 120, 190, 0, 0, 0);
                        menuCursor = 0;
                    } else {
                        buttonSprites.drawFrame(graphics, 0, 120, 190, 0, 0, 0);
                    }
                    font.drawTextById(graphics, 101 - (menuCursor << 1), 120, 190, 3);

                    if (isPointerInside(120 - 38, 200, 158, 240)) {
                        buttonSprites.drawAnimFrame(graphics, 0, (int) frameCounter3 % frames, 120, 220, 0, 0, 0);
                        menuCursor = 1;
                    } else {
                        buttonSprites.drawFrame(graphics, 0, 120, 220, 0, 0, 0);
                    }
                    font.drawTextById(graphics, 100 + (menuCursor << 1), 120, 220, 3);

                    if (consumePointerInside(120 - 38, 160 + 10, 158, 210) || consumePointerInside(120 - 38, 200, 158, 240)) {
                        pressKey(53);
                        releaseKey(53);
                    }

                    if (keyStates[9] >= 0
                            && keyStates[3] >= 0) {
                        if (keyStates[6] < 0) {
                            if (menuCursor == 0) {
                                addScore(-cost);
                                // The stamp is whole seconds of clockValue masked to 0–255. It can
                                // never equal -1, so the item stays marked as bought.
                                if (gameMode == 2)
                                    animFrames[ammoAd * 10 + 5] = (short) (
                                            (clockValue / 1000L) & 0xffL);
                                else
                                    bonusPending = true;
                            } else
                                bossAlive = false;
                        }
                    } else
                        menuCursor ^= 1;
                }
                closed = false;
            } else {
                bossAlive = false;
                selling = false;

                setScene(8);
                dirtyFlags = 0xf0000;
                closed = true;
            }
            if (closed || countA > 1)
                return true;
            return false;
        }

        return false;
    }

    /** Zoom transition between sections; the lower countA, the wider the view */
    private static void drawTransition() {
        if (countA < 0)
            countA = 0;
        // The window shrinks as countA grows. At 0 it is the full 240x269 area, at 20 it is 60 px
        // wide (240 - 180), and from 27 on it is closed. The four rectangles below fill the black
        // border around the centred window.
        int zoomW = Math.max(0, 240 - (240 * countA * 3) / 80);
        int zoomH = Math.max(0, 269 - (269 * countA * 3) / 80);
        int ox = 0 + (240 - zoomW) / 2;
        int oy = 18 + (269 - zoomH) / 2;

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 18, 240, oy - 18);
        graphics.fillRect(0, oy, ox, zoomH);
        graphics.fillRect(ox + zoomW, oy, 240 - ox - zoomW, zoomH);
        graphics.fillRect(0, oy + zoomH, 240, 287 - oy - zoomH);

        // HUD part (constant throughout)
        graphics.fillRect(0, 0, 240, 18);
        graphics.fillRect(287, 0, 240, 33);

        // Mid band (for text support)
        for (int x = 0; x < 240; x += 3) {

            graphics.setColor(x * 150 / 240, x * 150 / 240, x * 150 / 240);
            graphics.fillRect(x, 90, 3, 43);
        }
        graphics.setColor(200, 200, 200);
        graphics.drawLine(0, 90, 240, 90);
        graphics.setColor(0, 0, 0);
        graphics.drawLine(0, 90 + 43, 240, 90 + 43);

        // Character sprite display (using SpriteSheet)
        if (musicOn && player != null) {
            spriteSheets[19].drawFrame(graphics, 0, (player.x >> 8)
                    + offsetX, (player.y >> 8) + offsetY
                    + 2, 0, 0, 0);
            player.animate();
        }

        font.drawTextById(graphics, 65, 120, 112, 3);

        // Progress animation
        int barLen;
        // The bar frame is countA*frames*2/80 - 2, clamped to the last frame. With 10 frames and
        // countA 40 this gives 8. Nothing is drawn while the result is negative.
        if ((barLen = (countA * spriteSheets[17].frameCount(11) << 1) / 80
                - 2) >= 0) {
            int frameIdx = Math.min(barLen, spriteSheets[17]
                    .frameCount(11) - 1);
            spriteSheets[17].drawAnimFrame(graphics, 11, frameIdx, 60, 112 - 6, 0, 0, 0);
        }

        // Edit Bar
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 37);
        graphics.fillRect(0, 279, 240, 41);

        drawSoftKeys(-1, 44, -1);
    }

    /** Red band with two animated sprites and a caption */
    private static void drawTitleScreen() {
        for (int x = 0; x < 240; x += 3) {
            // The red channel fades from 146 at x=0 to about 2 at the right edge, while green and
            // blue rise from 10 to about 39.
            graphics.setColor(255 - (x * 146 / 240 + 110 - 1), 10 + x * 30 / 240,
                    10 + x * 30 / 240);
            graphics.fillRect(x, 90, 3, 43);
        }
        graphics.setColor(255, 100, 100);
        graphics.drawLine(0, 90, 240, 90);
        graphics.setColor(30 + 5, 0, 0);
        graphics.drawLine(0, 90 + 43, 240, 90 + 43);
        // The frame advances once every 4 ticks and steps 3 frames at a time, wrapping at the
        // animation length.
        int frame = ((int) frameCounter3 >> 2) * 3 % spriteSheets[22].frameCount(4);
        spriteSheets[22].drawAnimFrame(graphics, 4, frame, 45, 130, 0, 0, 0);
        spriteSheets[22].drawAnimFrame(graphics, 4, frame, 240 - 45, 130, 0, 0, 0);
        graphics.setColor(0xf8f8f8);
        graphics.drawLine(20, 107, 240 - 20, 107);
        graphics.setColor(0);
        graphics.drawRect(20, 106, 240 - 40, 2);

        font.drawTextById(graphics, 66, 120, 119, 3);
        // Show the Select Soft Key
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 37);
        graphics.fillRect(0, 279, 240, 41);
        drawSoftKeys(-1, 44, -1);
    }

    /** Result screen: shows the gained score and, where needed, a continue prompt */
    private static void drawScoreResult() {
        // Thresholds on countA stage the result: title after 15, decorations after 30, and the
        // drawn score after 40.
        if (elapsed > 0) {
            int bonusOffset = 0;

            if (countA > 15) {
                font.setStyle(1);
                font.drawTextById(graphics, 40 + 55, 120, 90, 3);
            }
            // Before the score is drawn, its layout is still computed so maxLineWidth is valid for
            // the decorations placed from countA 31.
            if (countA > 40)
                backdrop.drawString(
                        graphics,
                        new StringBuffer().append("+")
                                .append(intToString(elapsed)).toString(),
                        120, 50 + 55, 3);
            else
                backdrop.layoutText(new StringBuffer().append("+").append(elapsed).toString(),
                        240, 0, 1);
            if (countA > 30) {
                // The decorations sit 15 px outside the score text. A 60 px wide score gives
                // centres at 75 and 165.
                spriteSheets[17].drawFrame(graphics, 5, (240
                        - SpriteSheet.maxLineWidth - 30) / 2, 112, 0, 0, 0);
                spriteSheets[17].drawFrame(graphics, 5, (240
                        + SpriteSheet.maxLineWidth + 30) / 2, 112, 0, 0, 0);
            }

        } else if (countA <= 80)
            font.drawTextById(graphics, 56 + 40, 120, 98, 3);

        // cheatUnlocked is a one-shot latch. The first frame after the countdown leaves 5000 plays
        // the music, saves the record and resets the panels, exactly once per result.
        if (countdown == 5000)
            cheatUnlocked = false;
        else if (cheatUnlocked == false) {
            if (elapsed > 0)
                requestMusic(2);
            else
                requestMusic(3);
            saveOrLoadRecord(true);
            resetPanels();
            cheatUnlocked = true;
        }

        if (countA <= 80 && countdown < 3000)
        {
            drawHudPanel(236 - 4, 248);
            font.drawTextById(graphics, 97, 120, 240, 3);
        }
        if (countdown <= 0 && countA > 80)
        {
            dirtyFlags = 0xff;
            if (autoPlay) {
                if (elapsed <= 0) {
                    controlEnabled = false;
                    player.speed = 0;
                    drawHudPanel(230 - 140, 230);

                    // Show the Select Software Key
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 18);
                    graphics.fillRect(0, 279, 240, 41);
                    font.drawTextById(graphics, 98, 120, 110, 17);

                    // Frame count of the button animation
                    int frames = buttonSprites.frameCount(0);

                    if (isPointerInside(120 - 38, 160 - 20, 158, 180)) {
                        buttonSprites.drawAnimFrame(graphics, 0, (int) frameCounter3 % frames, 120, 160, 0, 0, 0);
                        menuCursor = 0;
                    } else {
                        buttonSprites.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
                    }
                    font.drawTextById(graphics, 101 - (menuCursor << 1), 120, 160, 3);

                    if (isPointerInside(120 - 38, 185, 158, 225)) {
                        buttonSprites.drawAnimFrame(graphics, 0, (int) frameCounter3 % frames, 120, 205, 0, 0, 0);
                        menuCursor = 1;
                    } else {
                        buttonSprites.drawFrame(graphics, 0, 120, 205, 0, 0, 0);
                    }
                    font.drawTextById(graphics, 100 + (menuCursor << 1), 120, 205, 3);

                    if (consumePointerInside(120 - 38, 160 - 20, 158, 180) || consumePointerInside(120 - 38, 185, 158, 225)) {
                        pressKey(53);
                        releaseKey(53);
                    }

                    if (keyStates[9] >= 0
                            && keyStates[3] >= 0) {
                        // Confirm accepts key 6 pressed or any non-zero state of key 14. Keys 3
                        // and 9 only move the cursor.
                        if (keyStates[6] < 0
                                || keyStates[14] != 0) {
                            elapsed = 0;
                            if (menuCursor == 0) {
                                comboLock = 0;
                                grabTimer = 0;
                                // Slot entries are length-prefixed: the first short counts the
                                // values that follow. This skips forward to the entry whose first
                                // value is 80. For [2,a,b][1,80] it stops at offset 3.
                                while (entityTable[activeSlot][comboLock + 1] != 80)
                                    comboLock += 1 + entityTable[activeSlot][comboLock];
                                clearAllUnits();
                                minPhase = 0;
                                alarmLevel = -1;
                                beginTrackSegment();
                                resetLevel(false);
                                soundOn = true;
                                return;
                            }
                            activeSlot = -1;
                            dirO = -1;
                            setScene(6);
                        }
                        return;
                    }
                    menuCursor ^= 1;
                    return;
                } else {
                    dirO = -1;
                    setScene(6);
                }
            } else {
                // Outside auto-play, a scored first level leads to scene 2010 while unregistered.
                // Scoring on level 0x11 of world 0 instead marks a confirmation as required and
                // saves it.
                if (SmsPurchase.isRegister == false
                        && lastLevel == 0
                        && elapsed > 0)
                    setScene(2010);
                if (worldIndex == 0
                        && lastLevel == 0x11
                        && elapsed > 0) {
                    SmsPurchase.confirmRequired = true;
                    SmsPurchase.syncRecord(true);
                }
            }
            elapsed = 0;
            activeSlot = -1;
            message = "";
            dialogTextA = "";
            dialogIndex = 0;
        }
        // Score and stamina meter display
        drawHudBars();
    }

    /** Pages through the current message; once it has ended, hands control back to the script */
    private static boolean advanceText(boolean skipWait, boolean peekOnly) {
        // A true result means the message is finished and the script has moved on; false means a
        // new page is showing or a skip should continue. With peekOnly it returns true without
        // clearing anything.
        int found = 0; // 1 when more lines follow
        if (!skipWait) {
            int scan = 0;

            int textX;
            if (cueCode < 8)
                textX = 236 - 44;
            else
                textX = 236;
            // The width here must match the one updateDialogs uses for the same speaker (192 with
            // a portrait, 236 without). Otherwise page breaks here differ from what is drawn.
            font.layoutText(message, textX, -1, -1);
            // Rows are scanned up to 49, so the line table is expected to hold at least 50
            // entries. Any row past the current four-line page with characters means another page
            // exists.
            for (int row = dialogIndex + 4; row < 50; row++)
                if (SpriteSheet.lineCharCounts[row] > 0) {
                    found = 1;
                    break;
                }
        }

        if (!skipWait && found != 0) // There are remaining lines
        {
            dialogIndex += 4;
        } else {
            if (peekOnly)
                return true;
            dialogue = message; // Keep the last message
            message = "";
            dialogIndex = 0;

            // In a cutscene, text only finishes once runScriptStep reports true. Until then, the
            // message is cleared but control stays with the cutscene.
            if (cutsceneActive)
            {
                if (runScriptStep()) {
                    cutsceneActive = false;
                    busy2 = false;
                    dirtyFlags = 0xff;
                    stepScript();

                    if (skipWait) {
                        if (activeSlot < 0
                                || comboLock + 1 >= entityTable[activeSlot].length
                                || aimMode != 112)
                            return true;
                    } else
                        return true;
                }
            } else {
                dirtyFlags = 0xff;
                stepScript();

                if (skipWait) {
                    if (activeSlot < 0
                            || comboLock + 1 >= entityTable[activeSlot].length
                            || aimMode != 96)
                        return true;
                } else
                    return true;
            }
        }
        return false;
    }

    /** Draws the icon of a stat and its two packed values */
    private static void drawStatCell(int x, int y, int left, int top, int index) {
        if (index < 1)
            return;
        cursorIcon.setFrame(index - 1);
        cursorIcon.x = x;
        cursorIcon.y = y;
        cursorIcon.draw(graphics);
        // The low half is read unsigned and the high half keeps the sign of bit 31. 0x00030005
        // draws 5 and 3.
        int packed = stats[index];
        drawLabelWithCount(left, top - 1, packed & 0xffff, 11, packed >> 16);
    }

    /**
     * Draws the panel frame and the cash value
     * @param x is the x-coordinate of the frame
     * @param y is the y-coordinate of the frame
     * @param cx the x-coordinate of the value
     * @param cy is the y-coordinate of the value
     */
    private static void drawPanelWithCount(int x, int y, int cx, int cy)
    {
        // The frame is skipped while dirty bit 0x100 is set, except in state 8 where it is always
        // drawn.
        if ((dirtyFlags & 0x100) == 0 || gameState == 8) {
            uiWidgetB.setFrame(9);
            uiWidgetB.x = x;
            uiWidgetB.y = y;
            uiWidgetB.draw(graphics);
        }
        drawLabelWithCount(cx, cy, -1, -1, cash);
    }

    /** Draws a row of five slot markers */
    private static void drawSlotRow(int x, int y, int selected, boolean flag) {
        drawSlotRowCount(x, y, selected, flag, 5);
    }

    /** Draws a row of slot markers; from the selected one on, the second marker is used */
    private static void drawSlotRowCount(int x, int y, int selected, boolean flag, int count) {
        uiWidgetB.setFrame(8);
        uiWidgetB.y = y;
        cursorIcon.setFrame(7);
        cursorIcon.y = y;
        int useWidget = 1;
        // useWidget is never set back to 1, so every marker from the selected index on uses the
        // cursor frame. With selected 2 of 5, markers 0–1 use frame 8 and 2–4 use frame 7, spaced
        // 18 px apart.
        for (int i = 0; i < count; i++) {
            // With flag set, marker ammo-1 blinks, switching every two ticks.
            if (i == selected
                    || (i == ammo - 1 && flag == true && ((frameCounter3 / 2) % 2) == 0))
                useWidget = 0;
            if (useWidget != 0) {
                uiWidgetB.x = x;
                uiWidgetB.draw(graphics);
            } else {
                cursorIcon.x = x;
                cursorIcon.draw(graphics);
            }
            x += 18;
        }
    }

    /** Display speed level */
    private static void drawPowerMeter() {
        graphics.setColor(0xffffff);
        // baseline
        graphics.drawLine(98, 304, 98, 310);
        int abs = Math.abs(player.speed);
        short maxPower = Actor.typeParams[Actor.typeIndex][6];
        for (int i = 0; i < 5; i++) {
            // Each of the five bars covers a fifth of maxPower. With maxPower 500 and speed 250,
            // bars 0–1 are full and bar 2 is half filled (6*50/100 = 3 px).
            int lo = maxPower * i / 5 - 0;
            int hi = maxPower * (i + 1) / 5 - 0;
            graphics.setColor(0xffffff);
            graphics.drawRect(99 + i * 6, 304 - i - 1, 6, 6 + i + 1);
            if (hi <= abs) {
                // The shift binds after the subtraction, so this is (4-i)*2. Green is 102 for bar
                // 3 and 0 for bar 4. Lower bars shade red from 153 up to 255, going from
                // yellow-green to red.
                if (i > 2)
                    graphics.setColor(255, 255
                            * (5 - i - 1 << 1) / 5, 0);
                else
                    graphics.setColor(255 - 255
                            * (5 - i - 3) / 5, 255, 0);
                graphics.fillRect(99 + i * 6, 304 - i, 6,
                        6 + i);
            } else if (lo < abs
                    && hi > abs) {
                if (i > 2)
                    graphics.setColor(255, 255
                            * (5 - i - 1 << 1) / 5, 0);
                else
                    graphics.setColor(255 - 255
                            * (5 - i - 3) / 5, 255, 0);
                int partW = 6 * (abs - lo) / (hi - lo);
                graphics.fillRect(99 + i * 6, 304 - i, partW,
                        6 + i);
                graphics.setColor(0);
                graphics.fillRect(99 + i * 6 + partW, 304 - i, 6 - partW,
                        6 + i);
            } else {
                graphics.setColor(0);
                graphics.fillRect(99 + i * 6, 304 - i, 6,
                        6 + i);
            }
        }
        // Speed is capped at maxPower/27 before squaring. Squaring drops the sign, so reverse
        // speed shows a positive value.
        int level;
        if (Math.abs(player.speed) > Math.abs(maxPower))
            level = maxPower / 27;
        else
            level = player.speed / 27;

        // Shown value is (speed/27)^2 / scale. Speed 540 gives 20, then 400, then 4.
        level *= level;
        level /= scale;
        drawLabelWithCount(82, 301, -1, -1, level);
    }

}
