import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends Canvas implements Runnable {

    static int gameState;
    public static boolean paused2;
    static boolean alive;
    static boolean busy;
    static boolean animating;
    static boolean controlEnabled;
    static boolean fallen;
    static boolean autoPlay;
    static boolean compact;
    static int battleState;
    static int activeSlot;
    static int offsetX;
    static int offsetY;
    private static byte minPhase;
    private static int activeIndex;
    private static int castMax;
    private static int elapsed;
    private static String castLabel;
    public static int dirtyFlags;
    private static Actor activeNpc;
    private static int prevCursorX;
    private static int prevCursorY;
    private static int prevCursorW;
    private static int prevCursorH;
    private static int facingAngle;
    private static int targetX, targetY, cursorW, cursorH, cursorDirection;
    private static int aimMode;
    private static final byte[] unlockBits;
    private static String dialogTextA;
    private static int pageIndex2;
    private static int cameraX3;
    private static int cameraY3;
    private static int comboLock;
    private static short playerFlags;
    private static short[][] entityTable;
    static long frameCounter3 = 0;
    static Graphics graphics = null;
    static Actor player;
    static Actor target;
    static byte[][] byteTablesA;
    static short[] anglesTable;
    static short[] tileIds;
    static short[] frameDataD;
    private static AnimationPlayer particleSprite;
    private static byte alarmLevel;
    private static byte bombCount;
    static Actor buttonX;
    static final Actor[] actors;
    static final Actor[] objectLists;
    static final Actor[] slotActors;
    static final byte[] dirBytes;

    private static void drawEffects() {
        // The counter advances on every call, even when an early return below draws nothing, so
        // pulses and flashes keep time with frames.
        facingAngle++;
        if (compact) {
            return;
        }
        if (elapsed != 0) {
            return;
        }
        if (pageIndex2 < 0) {
            return;
        }
        if (activeSlot >= 0) {
            if (aimMode == 40 || aimMode == 4 || aimMode == 8 || aimMode == 88) {
                boolean onlyLowFlags = (playerFlags | 31) == 31;
                boolean blockedByAlive = (playerFlags & 2) == 2 && alive;
                boolean blockedByPlayer = (playerFlags & 16) == 16 && (player.attributes[0] != 4 || (player.flags & 2048) == 0);
                if (onlyLowFlags && (blockedByAlive || blockedByPlayer)) {
                    return;
                }
                // Positions are 8.8 fixed point, so a targetX of 5120 is pixel 20.
                int cellX = targetX >> 8;
                int cellY = targetY >> 8;
                int screenX = cellX + offsetX;
                int screenY = cellY + offsetY;
                // Visible band is x 0..239 and y 18..268; anything fully outside it is skipped.
                if (screenX < 240 && screenX + cursorW >= 0 && screenY < 269 && screenY + cursorH >= 18) {
                    // A direction of 255 or -1 means no edge, so rings are drawn instead of edge
                    // particles.
                    if (cursorDirection != 255 && cursorDirection != -1) {
                        // Skipping every tenth frame makes the edge particles flicker.
                        if (facingAngle % 10 != 0) {
                            // Direction 0 picks sequence 6, 4 picks 7, 8 picks 8, any other picks
                            // 6 plus direction/4.
                            particleSprite.setSequence(6 + (cursorDirection >> 2));
                            for (int step = 0; step < 4; step++) {
                                if (cursorDirection == 0) {
                                    particleSprite.posX = screenX + cursorW;
                                    // (step*2+1)/8 spaces four particles at 1/8, 3/8, 5/8 and 7/8
                                    // of the edge; for cursorH 32 that is 4, 12, 20 and 28.
                                    particleSprite.posY = screenY + (step * 2 + 1) * cursorH / 8;
                                } else if (cursorDirection == 8) {
                                    particleSprite.posX = screenX;
                                    particleSprite.posY = screenY + (step * 2 + 1) * cursorH / 8;
                                } else if (cursorDirection == 4) {
                                    particleSprite.posX = screenX + (step * 2 + 1) * cursorW / 8;
                                    particleSprite.posY = screenY;
                                } else {
                                    particleSprite.posX = screenX + (step * 2 + 1) * cursorW / 8;
                                    particleSprite.posY = screenY + cursorH;
                                }
                                particleSprite.paint(graphics);
                            }
                        }
                    } else {
                        if (activeNpc != null && (activeNpc.flags & 2048) != 0 && activeNpc != player) {
                            graphics.setColor(16776960);
                        } else {
                            // Masking with 255 keeps the table index in 0..255 as the counter
                            // grows.
                            int pulse = sinLookup(facingAngle * 6 & 255) * 255 / 256;
                            graphics.setColor(255, 127 + pulse / 3, 255);
                        }
                        // Each ring moves in one pixel and shrinks by two, giving a
                        // three-pixel-thick outline.
                        for (int ring = 0; ring < 3; ring++) {
                            graphics.drawArc(screenX - 1 + ring, screenY - 1 + cursorH / 4 + ring, cursorW + 2 - (ring << 1),
                                    cursorH / 2 + 2 - (ring << 1), 0, 360);
                        }
                    }
                }
                int prevX = (prevCursorX >> 8) + offsetX;
                int prevY = (prevCursorY >> 8) + offsetY;
                if (prevX < 240 && prevX + prevCursorW >= 0 && prevY < 269 && prevY + prevCursorH >= 18) {
                    // The old cursor flashes white only on counts 1 and 3.
                    if (facingAngle == 1 || facingAngle == 3) {
                        graphics.setColor(16777215);
                        if ((aimMode != 8 || (playerFlags & 2) == 0 || (playerFlags & 4) != 0) && aimMode != 88) {
                            graphics.fillArc(prevX - 1, prevY - 1 + prevCursorH / 4, prevCursorW + 2, prevCursorH / 2 + 2, 0,
                                    360);
                        }
                        return;
                    }
                    if (facingAngle > 2) {
                        // Past count 3 the stored position is set to -1 and nothing is drawn.
                        prevCursorX = -1;
                        prevCursorY = -1;
                        return;
                    }
                    return;
                }
            }
        } else {
            // Pages hold 30 entries, and entityTable rows are indexed from the start of the page.
            int first = pageIndex2 * 30;
            int last = first + 30;
            for (int index = first; index < last; index++) {
                // two bits per entry, low bit marks the entry as unlocked
                int bits = (unlockBits[index / 4] & 255) >> (index % 4 << 1);
                if ((bits & 1) == 1) {
                    short tileA = entityTable[index - first][3];
                    short tileB = entityTable[index - first][2];
                    int worldX = tileWorldX(tileA, tileB) >> 8;
                    int worldY = tileWorldY(tileA, tileB) >> 8;
                    int screenX = worldX + offsetX;
                    int screenY = worldY + offsetY;
                    if (screenX <= 240 && screenX + 26 + 2 >= 0 && screenY <= 269 && screenY + 14 + 2 >= 18) {
                        int pulse = sinLookup(facingAngle * 6 & 255) * 255 / 256;
                        graphics.setColor(127 + pulse / 2, 191 + pulse / 4, 255);
                        if (gameState == 10) {
                            graphics.fillRect(screenX, screenY, 26, 14);
                        } else {
                            for (int ring = 0; ring < 3; ring++) {
                                graphics.drawArc(screenX + ring, screenY + ring + 6, 26 - (ring << 1), 14 - (ring << 1), 0,
                                        360);
                            }
                            int icon;
                            if ((icon = entityTable[index - first][4]) >= 0) {
                                // The icon bobs above the marker by a third of twelve times the
                                // sine value, scaled down by 256.
                                int iconY = screenY - ((12 * sinLookup(facingAngle * 10 & 255) / 3 >> 8) + 24);
                                // Icon sequences start at 2, so icon id 0 plays sequence 2.
                                icon += 2;
                                particleSprite.setSequence(icon);
                                particleSprite.posX = screenX + 13;
                                particleSprite.posY = iconY + 14 + 9;
                                particleSprite.paint(graphics);
                            }
                        }
                    }
                }
            }
        }
    }

    private static void drawActors() {
        if (compact) {
            return;
        }
        if (elapsed != 0) {
            return;
        }
        if (pageIndex2 < 0) {
            return;
        }
        if (busy) {
            return;
        }
        if (fallen) {
            return;
        }
        if (paused2) {
            return;
        }
        if (activeSlot >= 0) {
            if (aimMode == 40 || aimMode == 4 || aimMode == 8 || aimMode == 88) {
                boolean onlyLowFlags = (playerFlags | 31) == 31;
                boolean blockedByAlive = (playerFlags & 2) == 2 && alive;
                boolean blockedByPlayer = (playerFlags & 16) == 16 && (player.attributes[0] != 4 || (player.flags & 2048) == 0);
                // Same blocking rule as in drawEffects, inverted: the dot is drawn unless that
                // rule blocks it.
                if (!onlyLowFlags || !blockedByAlive && !blockedByPlayer) {
                    graphics.setColor(16711935);
                    // The clip is reset to the whole screen so map dots are not cut by an earlier
                    // clip.
                    graphics.setClip(0, 0, 240, 320);
                    drawMapDot((targetX >> 8) - cameraX3 + cursorW / 2, (targetY >> 8) - cameraY3 + cursorH / 2, true);
                }
                // Low four bits of the frame counter ramp brightness 0..255 every 16 frames; 8
                // gives 136.
                int pulse = (int) ((frameCounter3 & 15L) * 255L / 15L);
                graphics.setColor(pulse, 0, pulse);
                // Half the cursor size is shifted into 8.8 to aim at the cursor centre, and 18*256
                // lifts the pointer 18 pixels.
                drawTargetPointer(targetX + (cursorW / 2 << 8), targetY + (cursorH / 2 << 8) - 18 * 256, true, false, false, true);
                // Only aim mode 40 goes on to mark actors as well as the target area.
                if (aimMode != 40) {
                    return;
                }
            }
            boolean pointerShown = false;
            if (activeNpc != null && (activeNpc.flags & 2048) != 0) {
                if (aimMode != 1 && aimMode != 2 && aimMode != 3) {
                    graphics.setColor(16776960);
                } else {
                    graphics.setColor(16711680);
                }
                graphics.setClip(0, 0, 240, 320);
                int actorX = activeNpc.getX();
                int actorY = activeNpc.getY();
                drawMapDot((actorX >> 8) - cameraX3, (actorY >> 8) - cameraY3, true);
                int pulse = (int) ((frameCounter3 & 15L) * 255L / 15L);
                if (aimMode != 1 && aimMode != 2 && aimMode != 3) {
                    graphics.setColor(pulse, pulse, 0);
                } else {
                    graphics.setColor(pulse, 0, 0);
                }
                drawTargetPointer(actorX, actorY - 18 * 256, false, false, false, aimMode != 40);
            } else {
                // Modes 96 and 144 draw no actor markers when no NPC is active.
                if (aimMode == 96 || aimMode == 144) {
                    return;
                }
                for (int list = 0; list < 4; list++) {
                    for (Actor actor = objectLists[list]; actor != null; actor = actor.next) {
                        int actorX;
                        int actorY;
                        // Only actors with flag 2048 are marked, and never the player.
                        if ((actor.flags & 2048) != 2048 || actor == player) {
                            continue;
                        }
                        // In mode 2 actors whose first attribute is 9 are shown red like mode 3;
                        // others are yellow.
                        if (aimMode != 2 || actor.attributes[0] != 9) {
                            if (aimMode != 3) {
                                graphics.setColor(16776960);
                            } else {
                                graphics.setColor(16711680);
                            }
                        } else {
                            graphics.setColor(16711680);
                        }
                        graphics.setClip(0, 0, 240, 320);
                        actorX = actor.getX();
                        actorY = actor.getY();
                        drawMapDot((actorX >> 8) - cameraX3, (actorY >> 8) - cameraY3, true);
                        int pulse = (int) ((frameCounter3 & 15L) * 255L / 15L);
                        if (aimMode != 2 || actor.attributes[0] != 9) {
                            if (aimMode == 3) {
                                graphics.setColor(pulse, 0, 0);
                            } else {
                                graphics.setColor(pulse, pulse, 0);
                            }
                        } else {
                            graphics.setColor(pulse, 0, 0);
                        }
                        // Only the first marked actor may get the last pointer option, and never
                        // in mode 40.
                        drawTargetPointer(actorX, actorY - 18 * 256, false, false, false, !(pointerShown) && (aimMode != 40));
                        if (!pointerShown) {
                            pointerShown = true;
                        }
                    }
                }
            }
        } else {
            int first = pageIndex2 * 30;
            int last = first + 30;
            for (int index = first; index < last; index++) {
                int bits = (unlockBits[index / 4] & 255) >> (index % 4 << 1);
                if ((bits & 1) == 1) {
                    short tileA = entityTable[index - first][3];
                    short tileB = entityTable[index - first][2];
                    int worldX = tileWorldX(tileA, tileB) >> 8;
                    int worldY = tileWorldY(tileA, tileB) >> 8;
                    graphics.setColor(41215);
                    graphics.setClip(0, 0, 240, 320);
                    drawMapDot(worldX - cameraX3, worldY - cameraY3, true);
                    // Addition binds tighter than the shift, so this is (worldX + 12) in 8.8.
                    drawTargetPointer(worldX + 12 << 8, worldY + 12 << 8, false, true, index - first >= 20, false);
                }
            }
        }
    }

    public static void raiseAlarm(Actor requester) {
        // Alarm goes to the byte maximum once phase 16 has passed the end of its table and is
        // above minPhase.
        if (requester.attributes[16] >= byteTablesA[requester.attributes[2]].length) {
            if (requester.attributes[16] > minPhase) {
                alarmLevel = Byte.MAX_VALUE;
            }
        }
        updateSlotPriority();
    }

    private static void updateSlotPriority() {
        // Exchange sort into descending dirBytes order, swapping slotActors in step so each actor
        // keeps its own byte.
        for (int first = 0; first < 3; first++) {
            for (int second = first + 1; second < 4; second++) {
                if (dirBytes[first] < dirBytes[second]) {
                    byte swapByte = dirBytes[first];
                    dirBytes[first] = dirBytes[second];
                    dirBytes[second] = swapByte;
                    Actor swapActor = slotActors[first];
                    slotActors[first] = slotActors[second];
                    slotActors[second] = swapActor;
                }
            }
        }
        for (int slot = 0; slot < 4; slot++) {
            // The alarm only rises here, to the highest byte held by a slot other than the
            // player's.
            if (slotActors[slot] != player && alarmLevel < dirBytes[slot]) {
                alarmLevel = dirBytes[slot];
            }
        }
        byte playerSlot = 0;
        // This loop has no bound, so the player must be in one of the four slots; otherwise the
        // index runs past the array and throws.
        while (slotActors[playerSlot] != player) {
            playerSlot = (byte) (playerSlot + 1);
        }
        // bombCount holds the player's rank after sorting, and bit 4 of dirtyFlags is set only
        // when that rank changes.
        if (bombCount != playerSlot) {
            bombCount = playerSlot;
            dirtyFlags |= 4;
        }
    }

    public static void handleActorEvent(Actor actor, int event) {
        if (battleState > 0) {
            // Every battle actor gets the event before any script handling, even when no script is
            // active.
            for (int idx = 0; idx < battleState; idx++) {
                if (event == 1) {
                    actors[idx].sendEvent(1, actor);
                    // Clears bits 0x100 and 0x200000 on each battle actor after the hit notice.
                    actors[idx].flags &= ~0x200100;
                    continue;
                }
                if (event == 2) {
                    actors[idx].sendEvent(514, actor);
                    actors[idx].refresh();
                    continue;
                }
                if (event == 4 && buttonX != null && ((buttonX.flags & 2048) == 2048
                        || buttonX.attributes[6] == 7 || buttonX.attributes[6] == 5)) {
                    actors[idx].sendCommand((byte) 3, buttonX);
                }
            }
        }
        // A negative slot means no script row is active, so nothing below applies.
        if (activeSlot < 0) {
            return;
        }
        // A defeated battle actor with flag 2048 ends the script.
        if (battleState > 0 && actor.hitPoints[0] <= 0) {
            for (int idx = 0; idx < battleState; idx++) {
                if (actor == actors[idx] && (actor.flags & 2048) != 0) {
                    abortScript();
                    return;
                }
            }
        }
        if ((actor.flags & 4096) == 4096 && actor.hitPoints[0] <= 0) {
            abortScript();
            return;
        }
        if (compact && (actor.attributes[6] == 2 || actor.attributes[6] == 3) && actor.hitPoints[0] <= 0) {
            abortScript();
            return;
        }
        if (elapsed != 0) {
            return;
        }
        short[] scriptRow = entityTable[activeSlot];
        // The condition word sits two entries after comboLock in the script row.
        int nextIndex = comboLock + 1;
        int conditionBits;
        if (actor == player) {
            if (autoPlay && event == 8) {
                abortScript();
                return;
            }
            switch (event) {
                case 1:
                    if (aimMode == 32 && (actor.flags & 2048) != 0) {
                        activeNpc = null;
                        dialogTextA = "";
                        stepScript();
                        return;
                    }
                    break;
                case 2:
                    if (aimMode == 4) {
                        // The player entering the target area starts a 7000-tick cast labelled
                        // with text 73 and sets bit 32 of dirtyFlags.
                        if ((actor.flags & 16384) != 0 && actor.intersects(targetX, targetY, targetX + (cursorW << 8), targetY + (cursorH << 8))) {
                            activeIndex = 7000;
                            castMax = 7000;
                            castLabel = getText(73);
                            actor.flags |= 4;
                            dirtyFlags |= 32;
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if ((actor.flags & 2048) == 0) {
            return;
        }
        boolean shouldAbort;
        if (autoPlay) {
            if (event == 8) {
                // Removing an actor marks its byte -1, so the re-sort puts the emptied slot last.
                for (int slot = 0; slot < slotActors.length; slot++) {
                    if (slotActors[slot] == actor) {
                        slotActors[slot] = null;
                        dirBytes[slot] = -1;
                        updateSlotPriority();
                    }
                }
            }
            return;
        }
        switch (aimMode) {
            case 1:
            case 2:
                if (actor.hitPoints[0] > 0) {
                    shouldAbort = false;
                    break;
                }
                if (actor == activeNpc) {
                    activeNpc = null;
                }
                conditionBits = scriptRow[nextIndex + 1];
                // Bit 2 aborts when alive is set, bit 1 when it is clear, bit 16 when the player
                // lacks attribute 4 or flag 2048.
                if ((conditionBits & 2) == 2 && alive || (conditionBits & 1) == 1 && !alive || (conditionBits & 16) == 16 && (player.attributes[0] != 4 || (player.flags & 2048) == 0)) {
                    shouldAbort = true;
                    break;
                }
                shouldAbort = false;
                break;
            case 4:
            case 32:
            case 40:
            case 48:
                // In these modes the script ends only for a defeated actor with both low flag bits
                // set.
                if ((actor.flags & 3) == 3 && actor.hitPoints[0] <= 0) {
                    if (actor == activeNpc) {
                        activeNpc = null;
                    }
                    shouldAbort = true;
                } else {
                    shouldAbort = false;
                }
                break;
            case 8:
                // Mode 8 ends only when a defeated actor of kind 6 meets condition bit 2.
                if (actor.attributes[0] == 6 && actor.hitPoints[0] <= 0 && (scriptRow[nextIndex + 1] & 2) == 2) {
                    shouldAbort = true;
                } else {
                    shouldAbort = false;
                }
                break;
            default:
                return;
        }
        if (shouldAbort) {
            abortScript();
        }
    }

    private static void clearLayer(int layer) {
        Actor actor = objectLists[3];
        while (actor != null) {
            // The next link is read first because releaseUnit gets the actor before the walk moves
            // on.
            Actor next = actor.next;
            releaseUnit(3, actor);
            actor = next;
        }
        // Head cleared after the walk so list 3 ends empty.
        objectLists[3] = null;
    }

    private static void resetLayerStates(int layer) {
        Actor actor = objectLists[2];
        while (actor != null) {
            // Resets attribute 6 to 0 for every actor in list 2 except those holding 2.
            if (actor.attributes[6] != 2) {
                actor.attributes[6] = 0;
            }
            actor = actor.next;
        }
    }

}
