import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameEngine extends Canvas implements Runnable
{
    static final int unitScale = 65536 / (maxSpeed << 1);

    static short[] anglesTable;
    static short[] tileIds;
    static short[] frameDataC;
    static short[] frameDataD;

    private static int musicMode;
    static int gameState;
    private static boolean gameOver = false;
    static boolean musicOn = true;
    static boolean sfxOn = true;
    private static boolean cheatUnlocked;
    private static byte saveVersion = 1;
    static Graphics graphics = null;
    private static long clockMillis;
    private static long clockValue = 0L;
    static int[][] hitBoxes2;
    static int messageTicks;
    private static int hintCount;
    static Actor player;
    static byte progressChapter;
    static byte progressStep;
    static byte progressMarker;
    static final int[] stats;
    static short cash;
    static int cashAmount;
    private static byte budgetTier;
    private static byte aggression;
    private static byte difficulty;
    private static long lastInputTime;
    static final int[] cityData;
    private static int cueCode;
    static SpriteSheet backdrop;
    private static boolean flashEnabled;
    static final short[] animFrames;
    private static short[] defaultRows;
    private static int stride;
    private static boolean bonusPending;
    private static short[] bucketData;
    private static short[][] pathTable;
    static int activeSlot;
    static boolean compact;
    static final Actor[] slotActors;
    static int countdown;
    static int battleState;
    static final Actor[] actors;
    private static byte[] firstUnitHealth;
    static String message;
    private static String dialogue;
    private static int dialogIndex;
    private static final byte[] unlockBits;
    private static final byte[] doorMask;
    private static int viewPosX;
    private static int viewPosY;
    private static int viewSizeX;
    private static int viewHeight;
    static final Actor[] objectLists;
    static byte[] cellTypes;
    private static int mapPixelWidth;
    private static int mapHeight2;
    private static Image tileImage;
    static Graphics offscreen;
    private static int lastMouseX;
    private static int lastHover;
    private static int clipTop;
    private static int clipWidth;
    private static int clipHeight;
    private static int[] cameraBounds;
    static int cameraPixelX;
    static int cameraPixelY;
    static int cameraX2;
    static int cameraY2;
    private static int cameraX4;
    private static int cameraY4;
    private static int cameraDx;
    private static int cameraDy;
    private static byte cameraPhase;
    private static int pathIndex;
    private static int effectTarget;
    private static int pathWait;
    static Actor cameraTarget;
    private static int tutorialOffset;
    private static int playTimeOffset;
    private static int bonusOffset;
    private static int recordLength;
    private static byte[] saveBuffer;

    private static void drawClipped(int sx, int sy, int dw, int dh, int wx, int wy)
    {
        // Trims the rectangle to the tile area [0, clipWidth) x [clipTop, clipTop + clipHeight)
        // and skips drawing when nothing is left.
        if(sx < 0)
        {
            dw += sx;
            sx = 0;
        }
        if(sy < clipTop)
        {
            dh = (dh - clipTop) + sy;
            sy = clipTop;
        }
        if(sx + dw > clipWidth)
            dw = clipWidth - sx;
        if(sy + dh > clipTop + clipHeight)
            dh = (clipTop + clipHeight) - sy;
        if(dw <= 0 || dh <= 0)
        {
            return;
        } else
        {
            graphics.setClip(sx, sy, dw, dh);
            // Anchor 20 is TOP | LEFT. The image is drawn whole, and the clip selects the cell.
            graphics.drawImage(tileImage, wx, wy, 20);
            return;
        }
    }

    // Draws a frame into the wrapping 270x288 offscreen buffer, splitting it at the wrap edges.
    static void drawMapLayer(SpriteSheet s, int type, int id_, int sx, int sy, 
            int scroll)
    {
        s.computeFrameRect(cameraBounds, type, 0, sx, sy, 0, 0, 0);
        // The offscreen buffer is 15x16 tiles of 18 px and wraps. Snapping the camera to a tile
        // boundary makes the wrap origin tile-aligned. For example, cameraPixelX 300 gives snapX
        // 288 and ox 18.
        int snapX = (cameraPixelX / 18) * 18;
        int snapY = (cameraPixelY / 18) * 18;
        int x = (cameraBounds[0] >> 8) - snapX;
        int y = (cameraBounds[1] >> 8) - snapY;
        int x2 = (sx >> 8) - snapX;
        int y2 = (sy >> 8) - snapY;
        int ox = snapX % 270;
        int oy = snapY % 288;
        x2 += ox;
        y2 += oy;
        int maxX = x + ((cameraBounds[2] - cameraBounds[0]) >> 8);
        int maxY = y + ((cameraBounds[3] - cameraBounds[1]) >> 8);
        // _ox/_oy are the distances from the wrap origin to the buffer's right and bottom edges.
        // Each of the four blocks below draws the part of the frame falling in one quadrant,
        // shifted by 270 or 288 where it wraps.
        int _ox = 270 - ox;
        int _oy = 288 - oy;
        if(x < _ox && y < _oy)
        {
            offscreen.setClip(ox, oy, _ox, _oy);
            s.drawFrame(offscreen, type, 0, x2, y2, 0, 0, 0);
        }
        if(maxX > _ox && y < _oy)
        {
            offscreen.setClip(0, oy, ox, _oy);
            s.drawFrame(offscreen, type, 0, x2 - 270, y2, 0, 0, 0);
        }
        if(maxX > _ox && maxY > _oy)
        {
            offscreen.setClip(0, 0, ox, oy);
            s.drawFrame(offscreen, type, 0, x2 - 270, y2 - 288, 0, 0, 0);
        }
        if(x < _ox && maxY > _oy)
        {
            offscreen.setClip(ox, 0, _ox, oy);
            s.drawFrame(offscreen, type, 0, x2, y2 - 288, 0, 0, 0);
        }
        // Restores the full-buffer clip for later drawing.
        offscreen.setClip(0, 0, 270, 288);
    }

    static void drawWrappedLine(int x1, int y1, int x2, int y2, int width, int color)
    {
        int snapX = (cameraPixelX / 18) * 18;
        int snapY = (cameraPixelY / 18) * 18;
        int _x1 = (x1 >> 8) - snapX;
        int _y1 = (y1 >> 8) - snapY;
        int ox = snapX % 270;
        int oy = snapY % 288;
        _x1 += ox;
        _y1 += oy;
        int _x2 = _x1 + ((x2 - x1) >> 8);
        int _y2 = _y1 + ((y2 - y1) >> 8);
        int _w = 270 - ox;
        int _h = 288 - oy;
        offscreen.setColor(color);
        offscreen.setClip(ox, oy, _w, _h);
        // Thickness is built from parallel lines stepped 1 px right and 1/2 px down each.
        for(int i = 0; i < width; i++)
            offscreen.drawLine(_x1 + i, _y1 + (i / 2), _x2 + i, _y2 + (i / 2));

        // Repeats the strokes in each wrapped quadrant the line reaches, mirroring drawMapLayer.
        if(_x1 > _w || _x2 > _w)
        {
            offscreen.setClip(0, oy, ox, _h);
            for(int i = 0; i < width; i++)
                offscreen.drawLine((_x1 + i) - 270, _y1 + (i / 2), (_x2 + i) - 270, _y2 + (i / 2));

            if(_y1 > _h || _y2 > _h)
            {
                offscreen.setClip(0, 0, ox, oy);
                for(int i = 0; i < width; i++)
                    offscreen.drawLine((_x1 + i) - 270, (_y1 + (i / 2)) - 288, (_x2 + i) - 270, (_y2 + (i / 2)) - 288);

            }
        }
        if(_y1 > _h || _y2 > _h)
        {
            offscreen.setClip(ox, 0, _w, oy);
            for(int i = 0; i < width; i++)
                offscreen.drawLine(_x1 + i, (_y1 + (i / 2)) - 288, _x2 + i, (_y2 + (i / 2)) - 288);

        }
        offscreen.setClip(0, 0, 270, 288);
    }

    private static boolean isNearCamera(int a1, int a2)
    {
        // Strictly inside the 240x269 view. 61440 and 68864 are those sizes in 8.8.
        return a1 < cameraX2 + 61440 && a2 < cameraY2 + 68864 && a1 > cameraX2 && a2 > cameraY2;
    }

    public static boolean isOnScreen(Actor obj)
    {
        // In compact mode the test uses the sub-view at viewPosX/viewPosY of size viewSizeX x
        // viewHeight instead of the full view.
        if(!compact)
        {
            // The actor box is from posX - bounds[2] to that plus bounds[4], and likewise
            // vertically. It is visible if it overlaps the view at all.
            if((obj.posX - obj.bounds[2]) + obj.bounds[4] > cameraX2 && (obj.posY - obj.bounds[3]) + obj.bounds[5] > cameraY2 && obj.posX - obj.bounds[2] < cameraX2 + 61440 && obj.posY - obj.bounds[3] < cameraY2 + 68864)
                return true;
            else
                return false;
        }
        if((obj.posX - obj.bounds[2]) + obj.bounds[4] > cameraX2 + viewPosX && (obj.posY - obj.bounds[3]) + obj.bounds[5] > cameraY2 + viewPosY && obj.posX - obj.bounds[2] < (cameraX2 + viewPosX) + viewSizeX && obj.posY - obj.bounds[3] < (cameraY2 + viewPosY) + viewHeight)
            return true;
        else
            return false;
    }

    static void setCameraPosition(int a1, int a2)
    {
        cameraX2 = a1;
        cameraY2 = a2;
        // Clamps to [0, (mapPixelWidth - 241) px] so the 240x269 view never leaves the map.
        // Coordinates are 8.8 fixed point.
        cameraX2 = Math.max(0, cameraX2);
        cameraY2 = Math.max(0, cameraY2);
        cameraX2 = Math.min(cameraX2, (mapPixelWidth - 240 - 1) << 8);
        cameraY2 = Math.min(cameraY2, (mapHeight2 - 269 - 1) << 8);
        cameraPixelX = cameraX2 >> 8;
        cameraPixelY = cameraY2 >> 8;
        // Target equals position and speed is zeroed, so the camera jumps with no glide
        // afterwards.
        cameraX4 = cameraX2;
        cameraY4 = cameraY2;
        cameraDx = cameraDy = 0;
        lastMouseX = lastHover = -1;
        // In state 6 the visible tiles are not refreshed.
        if(gameState != 6)
            refreshVisibleTiles();
    }

    private static void updateCameraTarget()
    {
        if(cameraPhase == 3 || cameraPhase == 2)
            return;
        // In free mode a motionless player without flag 8 stops the camera drift.
        if(cameraPhase == 0 && (player.flags & 8) == 0 && player.velX == 0 && player.velY == 0)
        {
            cameraDx = cameraDy = 0;
            return;
        }
        int vel = 10;
        if((cameraTarget.flags & 3) == 3)
            vel = ((cameraTarget.moveSpeed * 12) / 18 * 10) / Actor.speedTable[0][6];
        cameraDx = ((cameraTarget.velX >> 8) * 18) / 12;
        cameraDy = ((cameraTarget.velY >> 8) * 18) / 12;
        // Within 200 ms of the last input the camera gets no look-ahead, so small taps do not
        // swing the view.
        if(cameraTarget == player && clockMillis - lastInputTime >= 0L && clockMillis - lastInputTime < 200L)
        {
            vel = 0;
            cameraDx = cameraDy = 0;
        }
        // Heading from params[1] is scaled by 16. The second lookup at 64 - a gives the cosine
        // component, assuming 256 steps per turn.
        int a = 256 - (cameraTarget.params[1] << 4);
        int x = sinLookup(a);
        int y = sinLookup(64 - a);
        int dx = 0;
        int dy = 0;
        if(x != 0)
            dx = (x >= 0 ? 1 : -1) * 4608;
        if(y != 0)
            dy = (x >= 0 ? 1 : -1) * 4608;
        // Aims the view centre (120 px, 134.5 px in 8.8 fixed point) at the target, plus an 18 px
        // bias and a lead that grows with speed. At vel 10 the lead is 15 * 240 * x / 50.
        cameraX4 = (cameraTarget.getCenterX() - 30720) + dx + ((vel * 18) / 12) * 240 * x / 50;
        cameraY4 = (cameraTarget.getCenterY() - 34432) + dy + ((vel * 18) / 12) * 269 * y / 50;
    }

    private static void centerCameraOn(Actor target)
    {
        int x1 = target.getCenterX();
        int y1 = target.getCenterY();
        int x2 = player.posX;
        int y2 = player.posY;
        // Aims at the midpoint between target and player, offset by half the 240x269 view.
        cameraX4 = ((x1 + x2) / 2) - 30720;
        cameraY4 = ((y1 + y2) / 2) - 34432;
        // Keeps the camera's left/top edge within 222 px (240 - 18) and 251 px (269 - 18) of the
        // player on either side, in 8.8 units.
        cameraX4 = Math.min(cameraX4, (x2 + 61440) - 4608);
        cameraY4 = Math.min(cameraY4, (y2 + 68864) - 4608);
        cameraX4 = Math.max(cameraX4, (x2 - 61440) + 4608);
        cameraY4 = Math.max(cameraY4, (y2 - 68864) + 4608);
        cameraDx = 0;
        cameraDy = 0;
    }

    // Advances to the next command of the current camera script; returns true when the script ends.
    private static boolean runScriptStep()
    {
        // Each command is a length word, then an opcode, then its arguments. The length word
        // counts the words after itself, so the next command starts length + 1 further on. A
        // negative effectTarget starts the script at index 0.
        short script[] = pathTable[pathIndex];
        if(effectTarget < 0)
            effectTarget = 0;
        else
            effectTarget += script[effectTarget] + 1;
        // Running off the end hands the camera back to the player in free mode.
        if(effectTarget >= script.length)
        {
            cameraPhase = 0;
            cameraTarget = player;
            return true;
        }
        switch(script[effectTarget + 1])
        {
        // Cases 3 and 5 fall through into 0/2, and case 4 falls into 1. They add a glide (phase 2)
        // to the same target computation.
        case 3: // '\003'
        case 5: // '\005'
            cameraPhase = 2;

        case 0: // '\0'
        case 2: // '\002'
            if(script[effectTarget + 1] == 5 || script[effectTarget + 1] == 2)
                cameraTarget = player;
            else
            {
                // Maps the script's object kind to an objectLists index: 0 -> 2, 1 -> 3, 2 -> 0.
                int t = -1;
                if(script[effectTarget + 2] == 0)
                    t = 2;
                else
                if(script[effectTarget + 2] == 1)
                    t = 3;
                else
                if(script[effectTarget + 2] == 2)
                    t = 0;
                Actor obj;
                // Picks the first actor in that list with flag 0x800 set and a typeId equal to the
                // script argument.
                for(obj = objectLists[t]; obj != null && ((obj.flags & 0x800) == 0 || obj.typeId != script[effectTarget + 3]); obj = obj.next);
                cameraTarget = obj;
            }
            cameraX4 = cameraTarget.getCenterX() - 30720;
            cameraY4 = cameraTarget.getCenterY() - 34432;
            break;

        case 4: // '\004'
            cameraPhase = 2;

        case 1: // '\001'
            if(script[effectTarget + 2] == 3)
            {
                cameraX4 = tileWorldX(script[effectTarget + 4], script[effectTarget + 3]) + (tileWidthAt(script[effectTarget + 4], script[effectTarget + 3]) / 2 << 8);
                cameraY4 = tileWorldY(script[effectTarget + 4], script[effectTarget + 3]) + (tileHeightAt(script[effectTarget + 4], script[effectTarget + 3]) / 2 << 8);
            } else
            if(script[effectTarget + 2] == 4)
            {
                short tmp = script[effectTarget + 4];
                int cellType = cellTypes[tmp] & 0x1f;
                cameraX4 = Actor.cellX(cellType, script[effectTarget + 3]) + (objectOffsetX(tmp) << 8);
                cameraY4 = Actor.cellY(cellType, script[effectTarget + 3]) + (objectOffsetY(tmp) << 8);
            }
            cameraX4 -= 30720;
            cameraY4 -= 34432;
            break;

        case 6: // '\006'
            // Waits are given in seconds. A zero or negative argument stores -1 instead of a
            // duration.
            if(script[effectTarget + 2] > 0)
                pathWait = script[effectTarget + 2] * 1000;
            else
                pathWait = -1;
            cameraPhase = 1;
            break;

        case 7: // '\007'
            pathWait = script[effectTarget + 2] * 1000;
            break;

        case 8: // '\b'
            pathWait = 0;
            break;

        case 9: // '\t'
            messageTicks = 0;
            message = getText(script[effectTarget + 2]);
            dialogIndex = 0;
            cueCode = script[effectTarget + 3];
            break;
        }
        cameraX4 = Math.max(0, cameraX4);
        cameraY4 = Math.max(0, cameraY4);
        cameraX4 = Math.min(cameraX4, (mapPixelWidth - 240 - 1) << 8);
        cameraY4 = Math.min(cameraY4, (mapHeight2 - 269 - 1) << 8);
        // Commands 7, 8 and 9 leave the current camera speed untouched. The others either glide or
        // stop.
        if(script[effectTarget + 1] != 7 && script[effectTarget + 1] != 8 && script[effectTarget + 1] != 9)
            if(cameraPhase == 2)
            {
                int dx = cameraX4 - cameraX2 <= 0 ? -1 : 1;
                int dy = cameraY4 - cameraY2 <= 0 ? -1 : 1;
                // Speed is the distance / 10000, but at least 46 in magnitude. A 100 px move
                // (25600) gives 2, which is raised to 46. A 2000 px move (512000) gives 51.
                cameraDx = (cameraX4 - cameraX2) / 10000;
                cameraDy = (cameraY4 - cameraY2) / 10000;
                if(Math.abs(cameraDx * 100) < 4608)
                    if(dx < 0)
                        cameraDx = -46;
                    else
                        cameraDx = 46;
                if(Math.abs(cameraDy * 100) < 4608)
                    if(dy < 0)
                        cameraDy = -46;
                    else
                        cameraDy = 46;
            } else
            {
                cameraDx = cameraDy = 0;
            }
        return false;
    }

    private static boolean saveGameRecord()
    {
        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;
        try
        {
            // Separate store from the progress record. Only bytes 0..2 are refreshed here, but the
            // whole buffer is written.
            String recordName = String.valueOf(new StringBuffer().append("Gangstar").append('2'));
            recordStore = RecordStore.openRecordStore(recordName, true);
            recordEnumeration = recordStore.enumerateRecords(null, null, false);
            saveBuffer[0] = (byte)musicMode;
            saveBuffer[1] = saveVersion;
            saveBuffer[2] = difficulty;
            // Overwrites the first record if one exists, so the store keeps a single record.
            if(recordEnumeration.hasNextElement())
                recordStore.setRecord(recordEnumeration.nextRecordId(), saveBuffer, 0, saveBuffer.length);
            else
                recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
        }
        catch(Exception exception)
        {
            // The finally block still closes the enumeration and store before this returns.
            return false;
        }
        finally
        {
            if(recordEnumeration != null)
            {
                recordEnumeration.reset();
                recordEnumeration.destroy();
            }
            if(recordStore != null)
                try
                {
                    recordStore.closeRecordStore();
                }
                catch(RecordStoreException recordstoreexception4) { }
            System.gc();
        }
        return true;
    }

    // Writes the progress record when save is true, otherwise reads it back.
    static boolean saveOrLoadRecord(boolean save)
    {
        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;
        try
        {
            // Record layout: [0] musicMode, [1] version, [2] difficulty, [3..6] cashAmount, [7]
            // budgetTier, [8..9] cash, [10] firstUnitHealth, [11..25] unlockBits, [26] aggression,
            // [27] doorMask bits, [31..54] six stats, [55..57] progress, [58..85] defaultRows,
            // [86..225] animFrames, [226..] bucketData, then the three offset fields. Multi-byte
            // values are big-endian.
            recordStore = RecordStore.openRecordStore("\ufffd5w\u0273\ufffd-gameloft\ufffd\ufffd\ufffd", true);
            recordEnumeration = recordStore.enumerateRecords(null, null, false);
            if(save)
            {
                saveBuffer[0] = (byte)musicMode;
                saveBuffer[1] = saveVersion;
                saveBuffer[2] = difficulty;
                // Cap keeps the value within nine decimal digits.
                if(cashAmount > 999999999)
                    cashAmount = 999999999;
                saveBuffer[3] = (byte)(cashAmount >> 24);
                saveBuffer[4] = (byte)(cashAmount >>> 16);
                saveBuffer[5] = (byte)(cashAmount >>> 8);
                saveBuffer[6] = (byte)cashAmount;
                saveBuffer[7] = budgetTier;
                saveBuffer[8] = (byte)(cash >>> 8);
                saveBuffer[9] = (byte)cash;
                System.arraycopy(firstUnitHealth, 0, saveBuffer, 10, 1);
                System.arraycopy(unlockBits, 0, saveBuffer, 11, 15);
                int agg1 = Math.min(25, cashAmount / 100000);
                int agg2 = 0;
                for(int i = 0; i < 60; i++)
                {
                    // unlockBits packs four 2-bit states per byte, entry 0 in the low bits of byte
                    // 0, so 15 bytes hold 60 entries.
                    int state = ((unlockBits[i / 4] & 255) >> (i % 4 << 1)) & 3;
                    if(state == 2)
                        agg2++;
                }

                // Entries in state 2 add up to 75 over all 60 entries. For example, cashAmount
                // 1,250,000 gives 12 and 20 such entries give 1500 / 60 = 25, so aggression is 37.
                // The maximum is 25 + 75 = 100.
                int agg3 = agg2 * 75;
                aggression = (byte)(agg1 + agg3 / 60);
                saveBuffer[26] = aggression;
                saveBuffer[27] = 0;
                for(int i = 0; i < 4; i++)
                    saveBuffer[27] |= doorMask[i] << i;

                for(int i = 0; i < 6; i++)
                {
                    saveBuffer[31 + (i << 2)] = (byte)(stats[i] >> 24);
                    saveBuffer[31 + (i << 2) + 1] = (byte)(stats[i] >>> 16);
                    saveBuffer[31 + (i << 2) + 2] = (byte)(stats[i] >>> 8);
                    saveBuffer[31 + (i << 2) + 3] = (byte)stats[i];
                }

                saveBuffer[55] = progressChapter;
                saveBuffer[56] = progressStep;
                saveBuffer[57] = progressMarker;
                for(int i = 0; i < 14; i++)
                {
                    saveBuffer[58 + (i << 1)] = (byte)(defaultRows[i] >>> 8);
                    saveBuffer[58 + (i << 1) + 1] = (byte)defaultRows[i];
                }

                for(int i = 0; i < 70; i++)
                {
                    saveBuffer[86 + (i << 1)] = (byte)(animFrames[i] >>> 8);
                    saveBuffer[86 + (i << 1) + 1] = (byte)animFrames[i];
                }

                for(int i = 0; i < 7 * stride; i++)
                {
                    saveBuffer[226 + (i << 1)] = (byte)(bucketData[i] >>> 8);
                    saveBuffer[226 + (i << 1) + 1] = (byte)bucketData[i];
                }

                saveBuffer[tutorialOffset] = (byte)(bonusPending ? 1 : 0);
                // Play time is stored in whole seconds, so the fractional second is dropped on
                // save.
                int playSeconds = (int)(clockValue / 1000L);
                saveBuffer[playTimeOffset] = (byte)(playSeconds >> 24);
                saveBuffer[playTimeOffset + 1] = (byte)(playSeconds >>> 16);
                saveBuffer[playTimeOffset + 2] = (byte)(playSeconds >>> 8);
                saveBuffer[playTimeOffset + 3] = (byte)playSeconds;
                saveBuffer[bonusOffset] = (byte)(flashEnabled ? 1 : 0);
                if(recordEnumeration.hasNextElement())
                {
                    int id = recordEnumeration.nextRecordId();
                    recordStore.setRecord(id, saveBuffer, 0, saveBuffer.length);
                } else
                {
                    recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
                }
            } else
            {
                try
                {
                    // On an empty store nextRecordId throws InvalidRecordIDException, which is
                    // reported as a failed load.
                    int id = recordEnumeration.nextRecordId();
                    byte data[] = recordStore.getRecord(id);
                    // A record of any other length is rejected and no field is changed, so a
                    // layout change must also change recordLength.
                    if(data.length == recordLength)
                    {
                        musicMode = data[0] & 255;
                        saveVersion = data[1];
                        difficulty = data[2];
                        cashAmount = ((data[3] & 255) << 24) | ((data[4] & 255) << 16) | ((data[5] & 255) << 8) | data[6] & 255;
                        budgetTier = data[7];
                        cash = (short)(((data[8] & 255) << 8) | data[9] & 255);
                        System.arraycopy(data, 10, firstUnitHealth, 0, 1);
                        System.arraycopy(data, 11, unlockBits, 0, 15);
                        aggression = data[26];
                        for(int i = 0; i < 4; i++)
                            doorMask[i] = (byte)(data[27] >> i & 0x1);

                        for(int i = 0; i < 6; i++)
                            stats[i] = ((data[31 + (i << 2)] & 255) << 24) | ((data[31 + (i << 2) + 1] & 255) << 16) | ((data[31 + (i << 2) + 2] & 255) << 8) | data[31 + (i << 2) + 3] & 255;

                        progressChapter = data[55];
                        progressStep = data[56];
                        progressMarker = data[57];
                        for(int i = 0; i < 14; i++)
                            defaultRows[i] = (short)(((data[58 + (i << 1)] & 255) << 8) | data[58 + (i << 1) + 1] & 255);

                        for(int i = 0; i < 70; i++)
                            animFrames[i] = (short)(((data[86 + (i << 1)] & 255) << 8) | data[86 + (i << 1) + 1] & 255);

                        for(int i = 0; i < 7 * stride; i++)
                            bucketData[i] = (short)(((data[226 + (i << 1)] & 255) << 8) | data[226 + (i << 1) + 1] & 255);

                        bonusPending = data[tutorialOffset] > 0;
                        clockValue = (((data[playTimeOffset] & 255) << 24) | ((data[playTimeOffset + 1] & 255) << 16) | ((data[playTimeOffset + 2] & 255) << 8) | (data[playTimeOffset + 3] & 255)) * 1000;
                        flashEnabled = data[bonusOffset] != 0;
                        // Entry 0 in state 2 re-enables the cheat flag after a load.
                        if((unlockBits[0] & 3) == 2)
                            cheatUnlocked = true;
                    }
                    else
                    {
                        boolean flag = false;
                        return flag;
                    }
                }
                catch(InvalidRecordIDException invalidrecordidexception)
                {
                    recordEnumeration.reset();
                    return false;
                }
            }
        }
        catch(RecordStoreException recordstoreexception1)
        {
            boolean flag1 = false;
            return flag1;
        }
        finally
        {
            if(recordEnumeration != null)
            {
                recordEnumeration.reset();
                recordEnumeration.destroy();
            }
            if(recordStore != null)
                try
                {
                    recordStore.closeRecordStore();
                }
                catch(RecordStoreException recordstoreexception4) { }
            System.gc();
        }
        return true;
    }

    static void resetGame()
    {
        resetGameData();
    }

    private static void resetGameData()
    {
        gameOver = false;
        clockValue = 0L;

        bonusPending = false;
        hintCount = 0;
        cashAmount = 20;
        budgetTier = 0;
        // Starting cash depends on whether an SMS purchase failed.
        cash = (short)(SmsPurchase.smsFailed ? 300 : 100);
        for(int i = 0; i < unlockBits.length; i++)
            unlockBits[i] = 0;

        // Entry 0 starts in state 1.
        unlockBits[0] = 1;
        for(int i = 0; i < 14; i++)
            defaultRows[i] = 0;

        for(int i = 0; i < 4; i++)
            doorMask[i] = 0;

        for(int i = 0; i < 6; i++)
            stats[i] = 0;

        for(int i = 0; i < 70; i++)
            animFrames[i] = 0;

        for(int i = 0; i < 7 * stride; i++)
            bucketData[i] = 0;

        clearUnitList();
        updateFirstUnitHealth();

        // Set after the stats are zeroed. Moving the clearing loop below this would lose it.
        stats[0] = -1;
        progressChapter = 0;
        progressMarker = 49;
        progressStep = 0;
        activeSlot = -1;
        dialogue = "";
        flashEnabled = false;
        cheatUnlocked = false;
        // The fresh state is written at once, replacing any saved progress.
        saveOrLoadRecord(true);
        SmsPurchase.confirmRequired = false;
        SmsPurchase.syncRecord(true);
    }
}
