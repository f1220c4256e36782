import javax.microedition.lcdui.Canvas;

/**
 * Canvas that also runs as a Runnable. All game state is static, so there is only one engine state
 * per process. The scripts below work on the shared lists objectLists[0..3].
 */
public final class GameEngine extends Canvas implements Runnable {

    private static int[] levelSizes;
    private static int[] frameOffsets;
    private static byte[] musicIds;
    static short[] anglesTable;
    static short[] indexTable;
    static short[] valueTable;
    static short[] offsetTable;
    static int modeValue;
    static int modeParam;
    private static int menuCursor;
    private static boolean gameOver = false;
    static boolean firstOption = true;
    static boolean secondOption = true;
    static long timeStamp = 0L;
    static int[][] cellData;
    private static short[][] levelData;
    private static byte[] charTable;
    static SpriteSheet[] spriteSheets;
    static int dialogState;
    static int auxCounter;
    public static boolean specialCueActive;
    public static boolean spawnsDeferred;
    static Actor player;
    static byte worldIndex;
    static byte savedWorldIndex;
    static byte worldFieldSix;
    static byte worldFieldFive;
    static Actor primaryTarget;
    static Actor secondaryTarget;
    static int ammo;
    private static int comboTimer2;
    static int cashAmount;
    static boolean stateLocked;
    static boolean stateChanged;
    static boolean alertShown;
    static boolean stateReady;
    static int currentArea;
    static final int[] colorTable;
    private static int cueCode;
    static SpriteSheet activeSheet;
    public static int dirtyFlags;
    private static boolean flashEnabled;
    private static short[][] entityTable;
    private static short[][] eventScripts;
    private static short[][] exitScripts;
    static int activeSlot;
    private static int comboLock;
    private static int aimMode;
    private static int targetX;
    private static int targetY;
    private static int cursorW;
    private static int cursorH;
    private static int cursorDirection;
    private static short playerFlags;
    private static int prevCursorX;
    private static int prevCursorY;
    private static int prevCursorW;
    private static int prevCursorH;
    static boolean cutsceneActive;
    static boolean autoPlay;
    static boolean compact;
    private static int startIndex;
    private static byte minPhase;
    private static byte alarmLevel;
    static final Actor[] slotActors;
    static int countdown;
    private static int activeIndex;
    private static String castLabel;
    private static int castMax;
    private static boolean hudVisible;
    private static int facingAngle;
    private static Actor activeNpc;
    private static int grabTimer;
    static int cutsceneValue;
    static String message;
    private static String dialogue;
    private static int dialogIndex;
    private static int focusX;
    private static int focusY;
    private static String dialogTextA;
    private static String choiceA;
    private static String choiceB;
    private static String choiceC;
    private static int choiceTarget;
    private static int buttonIndex;
    private static int elapsed;
    private static int pageIndex2;
    private static final byte[] unlockBits;
    private static final byte[] doorMask;
    private static int lastLevel;
    private static boolean hasBoss;
    static final Actor[] objectLists;
    private static int framesLeft;
    public static int animFrame;
    private static int bonusMask;
    private static short[] projectileSprites;
    static byte[] cellLayouts;
    static int cameraX2;
    static int cameraY2;
    static int viewOriginX;
    static int viewOriginY;
    private static int pathIndex;
    private static int effectTarget;

    /**
     * Runs one event script. Each record is a length word, then an opcode, then arguments. The
     * length counts the opcode plus its arguments, so a record takes length + 1 words. For
     * example, [7, 0, a, b, c, d, e, f] is one record, and the next record starts 8 words later.
     */
    private static void runEvent(int scriptIndex) {
        short data[] = eventScripts[scriptIndex];
        Actor last = null;
        // posX and posY carry over between records. A case 1 record reuses the posY left by the
        // latest case 0, 2, 3 or 4 record, or 0 if there was none.
        int posX = 0;
        int posY = 0;
        short length;
        // Procesa el Event Script
        for (int i = 0; i < data.length; i += length) {
            length = data[i];
            i++;
            // Revisa su tipo de acción
            int j;
            int sheet;
            int frame;
            switch (data[i]) {
                // Crea un actor en el centro de una celda
                case 0:
                    // Cell positions come back in 8.8 fixed point, so >> 8 gives pixels before
                    // half the cell size is added. For example, 0x1400 gives 20 px, and with width
                    // 32 the centre is at 36.
                    posX = (tileWorldX(data[i + 3], data[i + 2]) >> 8)
                            + tileWidth(data[i + 3], data[i + 2]) / 2;
                    posY = (tileWorldY(data[i + 3], data[i + 2]) >> 8)
                            + tileHeight(data[i + 3], data[i + 2]) / 2;
                    last = obtainActor(3);
                    // projectileSprites holds three shorts per type. Entry 0 is the sheet index
                    // and entry 1 is the frame.
                    sheet = projectileSprites[data[i + 1] * 3];
                    frame = projectileSprites[data[i + 1] * 3 + 1];
                    last.setup((byte) 6, posX, posY, spriteSheets[sheet], frame, (byte) 1, 2051, 3300, 500, 40, -1);
                    last.setDirection(data[i + 4]);
                    if (data[i + 1] == 0) {
                        last.flags |= 0x20;
                    }
                    last.state[8] = (byte) data[i + 5];
                    // Argument 6 picks a variant. Each variant sets extra flag bits, and some also
                    // set stats[0] and stats[1] to the same value.
                    if (data[i + 6] == 1) {
                        last.flags |= 4;
                        last.applyStatus(27);
                    } else if (data[i + 6] == 2) {
                        last.flags |= 0x4000;
                        last.stats[1] = 35;
                        last.stats[0] = 35;
                    } else if (data[i + 6] == 3) {
                        last.stats[1] = 400;
                        last.stats[0] = 400;
                        last.flags |= 0x10000;
                    } else if (data[i + 6] == 4) {
                        last.flags |= 0x8000;
                    } else if (data[i + 6] == 5) {
                        last.stats[1] = 32000;
                        last.stats[0] = 32000;
                        last.flags |= 4;
                    }
                    last.state[14] = (byte) data[i + 1];
                    last.flags |= 0x100000;
                    insertActor(last);
                    break;
                // Crea un actor pegado a una pared de la celda
                case 1: {
                    sheet = projectileSprites[data[i + 1] * 3];
                    frame = projectileSprites[data[i + 1] * 3 + 1];
                    last = obtainActor(3);
                    last.setup((byte) 7, -1, posY, spriteSheets[sheet], frame, (byte) 1, 2051, 3300, 500, 40, data[i + 5]);
                    if (data[i + 1] == 0) {
                        last.flags |= 0x20;
                    }
                    last.state[6] = (byte) data[i + 6];
                    int room = data[i + 3];
                    int slot = data[i + 2];
                    int cellFlags = -1;
                    // Wall index is the direction divided by four with bit 1 flipped. With four
                    // walls this swaps 0 with 2 and 1 with 3.
                    j = ((data[i + 4] >> 2) ^ 2);
                    // A negative room or slot places the actor without wall alignment. cellFlags
                    // then stays -1, so the nudge loop below never runs.
                    if (room < 0 || slot < 0) {
                        last.setDirection(data[i + 4]);
                        last.placeInCell(room, slot);
                    } else {
                        cellFlags = cellData[room][slot * 7 + 2];
                        last.setDirection(data[i + 4]);
                        last.alignToWall(room, slot, j);
                    }
                    last.refresh();
                    last.state[15] = last.state[1];
                    last.attachToWall(room, slot, j);
                    // Shift binds looser than minus, so this is (256 - state[1] * 16) << 8. For
                    // state[1] = 4 that gives 192 << 8 = 49152.
                    last.rotation = 256 - (last.state[1] << 4) << 8;
                    // In auto play, actors spread out by creation order. grabTimer pushes each
                    // actor further along its facing, odd ones also shift sideways by 1.5 × min,
                    // and stats[6] and stats[7] change by +10%, 0% and −10% for grabTimer 0, 1 and
                    // 2.
                    if (autoPlay) {
                        j = Math.min(last.stats[4], last.stats[5]);
                        int r2 = Math.max(last.stats[4], last.stats[5]) << 1;
                        int dx = Actor.directionTable[last.state[1] << 1] > 0 ? 1
                                : Actor.directionTable[last.state[1] << 1] == 0 ? 0 : -1;
                        int dy = Actor.directionTable[(last.state[1] << 1) + 1] > 0 ? 1
                                : Actor.directionTable[(last.state[1] << 1) + 1] == 0 ? 0 : -1;
                        last.posX += dx * (grabTimer + 2) * r2;
                        last.posY += dy * (grabTimer + 2) * r2;
                        if ((grabTimer & 1) != 0) {
                            last.posX += dy * (j * 3) / 2;
                            last.posY += dx * (j * 3) / 2;
                        }
                        last.stats[6] += (1 - grabTimer) * (last.stats[6] / 10);
                        last.stats[7] -= (grabTimer - 1) * (last.stats[7] / 10);
                        // grabTimer must stay below slotActors.length here.
                        slotActors[grabTimer] = last;
                    } else if (cellFlags != -1 && (cellFlags & (2 << (j << 1))) != 0) {
                        // Acerca el actor a la celda vecina mientras choque con otro
                        short cell = Actor.adjacentCell(room, slot, j);
                        // The adjacent cell packs the room in the high byte and the slot in the
                        // low byte. The byte cast turns 0xFF into -1 for "no room". The slot is
                        // masked to 0..255, so only the room can be negative.
                        byte nextRoom = (byte) (cell >>> 8);
                        short nextSlot = (short) (cell & 0xff);
                        int stepX;
                        int stepY;
                        int step;
                        if (nextSlot >= 0 && nextRoom >= 0) {
                            stepX = Actor.wallX(nextRoom, nextSlot, j, 0) - last.posX;
                            stepY = Actor.wallY(nextRoom, nextSlot, j, 0) - last.posY;
                            step = 0;
                        } else {
                            stepX = 0;
                            stepY = 0;
                            // With no neighbour, step starts at 5. The loop then checks overlap
                            // once without moving and stops.
                            step = 5;
                        }
                        int blocked;
                        // Step 0 checks the starting spot. Later passes move the actor toward the
                        // neighbour's wall until nothing in list 3 overlaps it, or until step 5.
                        do {
                            last.posX += stepX * step / 5;
                            last.posY += stepY * step / 5;
                            // Comprueba colisión
                            blocked = 0;
                            for (Actor other = objectLists[3]; other != null; other = other.next) {
                                if (other != last && other.overlaps(last)) {
                                    blocked = 1;
                                    break;
                                }
                            }
                        } while (++step <= 5 && blocked != 0);
                    }
                    last.state[8] = (byte) data[i + 5];
                    last.state[14] = (byte) data[i + 1];
                    insertActor(last);
                    break;
                }
                // Crea un NPC en una celda
                case 2:
                case 3:
                    posX = (tileWorldX(data[i + 4], data[i + 3]) >> 8)
                            + tileWidth(data[i + 4], data[i + 3]) / 2;
                    posY = (tileWorldY(data[i + 4], data[i + 3]) >> 8)
                            + tileHeight(data[i + 4], data[i + 3]) / 2;
                    last = obtainActor(2);
                    // Opcode 3 differs only in passing 0x1801 instead of 0x801, which adds bit
                    // 0x1000. Opcode 6 clears that bit together with 0x800, while opcode 7 clears
                    // only 0x1000.
                    if (data[i] == 2) {
                        last.setup((byte) 9, posX, posY, spriteSheets[data[i + 1]],
                                data[i + 2], (byte) 1, 2049, levelSizes[0], 85, 35, data[i + 7]);
                    } else {
                        last.setup((byte) 9, posX, posY, spriteSheets[data[i + 1]],
                                data[i + 2], (byte) 1, 6145, levelSizes[0], 85, 35, data[i + 7]);
                    }
                    last.state[3] = (byte) data[i + 5];
                    if (last.state[2] >= 0) {
                        last.startAi();
                    }
                    last.setBehavior((byte) data[i + 6], player);
                    if (data[i + 6] == 0) {
                        last.flags &= ~0x800;
                    }
                    if (data[i + 6] == 2) {
                        last.flags &= ~0x800;
                        if (!compact) {
                            last.stats[7] = 1536;
                        }
                    }
                    // A record with length 9 marks the NPC as queued through state[18]. Opcode 194
                    // in stepScript later hands such NPCs to handleActorEvent.
                    if (length == 9) {
                        last.state[18] = 1;
                    }
                    break;
                // Crea un objeto en una celda
                case 4:
                    posX = (tileWorldX(data[i + 4], data[i + 3]) >> 8)
                            + tileWidth(data[i + 4], data[i + 3]) / 2;
                    posY = (tileWorldY(data[i + 4], data[i + 3]) >> 8)
                            + tileHeight(data[i + 4], data[i + 3]) / 2;
                    last = obtainActor(0);
                    last.setupStatic((byte) 2, posX, posY, spriteSheets[data[i + 1]], data[i + 2], (byte) 0, 2048);
                    last.stats[9] = data[i + 5];
                    // For a state[12] == 6 object, stats[9] is forced to 100 when cashAmount
                    // already reaches the value in the record.
                    if (last.state[12] == 6 && cashAmount >= last.stats[9]) {
                        last.stats[9] = 100;
                    }
                    break;
                // Cambia la IA de un actor con guion
                case 5:
                    // Looks for the scripted actor in list 2 first, then in list 3.
                    for (last = objectLists[2]; last != null; last = last.next) {
                        if ((last.flags & 0x800) != 0 && last.scriptId == data[i + 1]) {
                            activeNpc = last;
                            break;
                        }
                    }

                    if (last == null) {
                        for (last = objectLists[3]; last != null; last = last.next) {
                            if ((last.flags & 0x800) != 0 && last.scriptId == data[i + 1]) {
                                activeNpc = last;
                                break;
                            }
                        }
                    }
                    if (last != null) {
                        last.state[2] = (byte) data[i + 2];
                        if (last.state[0] == 6) {
                            last.state[0] = 7;
                        }
                        last.state[16] = 0;
                    }
                    // continue still runs the record step, but it skips the scriptId assignment at
                    // the end of the loop. Opcodes 5, 6 and 7 therefore consume no id.
                    continue;
                // Libera un actor con guion
                case 6:
                case 7:
                    j = 0;
                    for (int list = 0; list < 4 && j == 0; list++) {
                        for (last = objectLists[list]; last != null; last = last.next) {
                            if ((last.flags & 0x800) == 0 || last.scriptId != data[i + 1]) {
                                continue;
                            }
                            if (data[i] == 7) {
                                last.flags &= ~0x1000;
                            } else {
                                last.flags &= ~0x1800;
                            }
                            j = 1;
                            break;
                        }
                    }
                    continue;
                case 8:
                    framesLeft = data[i + 1];
                    break;
                case 9:
                    animFrame = data[i + 1];
                    break;
                case 10:
                    bonusMask = data[i + 1];
                    break;
                case 11:
                    // ammo indexes frameOffsets[ammo - 1] here and musicIds[ammo] in
                    // resetLevelState. A value of 0 or less leaves comboTimer2 at 0.
                    if ((ammo = data[i + 1]) > 0) {
                        comboTimer2 = frameOffsets[ammo - 1];
                    } else {
                        comboTimer2 = 0;
                    }
                    dirtyFlags |= 0x10;
                    break;
                case 0xc:
                    hasBoss = data[i + 1] == 1;
                    break;
                default:
                    break;
            }
            // Every scripted actor (bit 0x800) gets the next number from grabTimer. findActor and
            // stepScript look actors up by this id.
            if (last != null && (last.flags & 0x800) != 0) {
                last.scriptId = grabTimer++;
            }
        }
    }

    public static Actor findActor(int list, int kind, int id) {
        for (Actor aux = objectLists[list]; aux != null; aux = aux.next) {
            // A negative kind matches any state[0]. Only scripted actors (bit 0x800) can match.
            if (((kind < 0 || aux.state[0] == kind)) && ((aux.flags & 0x800) == 2048) && aux.scriptId == id) {
                return aux;
            }
        }
        return null;
    }

    /**
     * Advances entityTable[activeSlot] by one record. comboLock points at the length word of the
     * current record, and i points at its opcode. Opcodes that finish at once call stepScript
     * again, so a chain of them runs in a single frame through recursion. Any other opcode leaves
     * the script waiting on its record.
     */
    private static void stepScript() {
        if (activeSlot < 0) {
            return;
        }
        comboLock += entityTable[activeSlot][comboLock] + 1;
        int i = comboLock + 1;
        // Auto play ends the script early once alarmLevel passes minPhase or reaches 127.
        if (autoPlay && (alarmLevel > minPhase || alarmLevel == 127)) {
            menuCursor = 0;
            abortScript();
            return;
        } else if (i > entityTable[activeSlot].length) {
            if (autoPlay) {
                player.setPose(0);
            }
            endScript();
            return;
        }
        short data[] = entityTable[activeSlot];

        int aimModePrev = aimMode;
        aimMode = data[i];
        // The word after the opcode is saved as playerFlags. It is 0 when the record ends at its
        // opcode.
        if (i + 1 < entityTable[activeSlot].length) {
            playerFlags = data[i + 1];
        } else {
            playerFlags = 0;
        }
        switch (aimMode) {
            case 1:
                activeNpc = findActor(2, -1, data[i + 2]);
                loadCameraFromFocus();
                break;
            case 2:
            case 24:
                activeNpc = null;
                targetX = -65535;
                targetY = -65535;
                break;
            case 3:
                activeNpc = findActor(3, -1, data[i + 2]);
                // A missing actor only skips this record. Opcode 32 aborts the whole script
                // instead.
                if (activeNpc == null) {
                    stepScript();
                    break;
                }
                activeNpc.flags |= 4;
                loadCameraFromFocus();
                break;
            case 4:
                setSpawnPoint(data[i + 3], data[i + 2]);
                if (activeNpc != null && activeNpc.state[0] == 4) {
                } else {
                    // Unless activeNpc is already a state 4 actor, this needs a scripted list 3
                    // actor with bit 0x4000, as made by runEvent case 0 variant 2. activeNpc is
                    // read right after this loop.
                    for (Actor actor = objectLists[3]; actor != null; actor = actor.next) {
                        if ((actor.flags & 0x800) == 2048
                                && (actor.flags & 0x4000) != 0) {
                            activeNpc = actor;
                            break;
                        }
                    }
                }
                activeIndex = activeNpc.stats[0];
                castMax = activeNpc.stats[1];
                castLabel = getText(79);
                break;
            case 8:
                setSpawnPoint(data[i + 3], data[i + 2]);
                activeNpc = null;
                break;
            case 16:
                activeNpc = findActor(0, 2, data[i + 2]);
                loadCameraFromFocus();
                break;
            case 32:
                activeNpc = findActor(3, -1, data[i + 1]);
                if (activeNpc == null) {
                    abortScript();
                    return;
                }
                loadCameraFromFocus();
                break;
            case 40:
                setSpawnPoint(data[i + 3], data[i + 2]);
                activeNpc = null;
                break;
            case 48:
                if (activeNpc == null) {
                    activeNpc = findActor(3, -1, data[i + 2]);
                }
                activeIndex = 500 * 3;
                castMax = 1500 << 1;
                castLabel = getText(77);
                break;
            // Incrementa el contador
            case 56:
                // An expired counter resets both countdown and castMax before adding. castMax only
                // grows while activeIndex < 0. For example, an argument of 3 adds 3000.
                if (countdown <= 0) {
                    countdown = 0;
                    castMax = 0;
                }
                countdown += data[i + 1] * 1000;
                if (activeIndex < 0) {
                    castMax += data[i + 1] * 1000;
                    castLabel = getText(data[i + 2]);
                }
                stepScript();
                break;
            case 64:
                countdown = 0;
                activeIndex = -1;
                stepScript();
                break;
            // Temporizador global
            case 72:
                countdown = data[i + 1] * 1000;
                activeIndex = -1;
                castLabel = "";
                castMax = 0;
                hudVisible = false;
                break;
            case 80:
                startIndex = data[i + 2];
                minPhase = 0;
                alarmLevel = -1;
                beginTrackSegment();
                // Scripts run in pages of 30 slots. Slots 20 to 29 of each page only raise the
                // alert and never start auto play.
                if ((activeSlot % 30) >= 20) {
                    alertShown = true;
                    dialogState = 0;
                    return;
                }
                updateFirstUnitHealth();
                autoPlay = true;
                savedWorldIndex = worldIndex;
                setScene(6);
                return;
            case 88:
                countdown = 4000;
                alarmLevel = -1;
                break;
            // Muestra un dialogo
            case 96:
                // A dialog that follows another dialog or choice opens with dialogState 8 instead
                // of 0.
                if (aimModePrev == 96 || aimModePrev == 144) {
                    dialogState = 8;
                } else {
                    dialogState = 0;
                }
                message = getText(data[i + 1]);
                dialogIndex = 0;
                // Compact mode ignores the cue in the record and always uses cue 1.
                if (!compact) {
                    cueCode = data[i + 2];
                } else {
                    cueCode = 1;
                }

                if (cueCode == 20) {
                    specialCueActive = true;
                }
                break;
            case 112:
                pathIndex = data[i + 1];
                effectTarget = -1;
                startPath();
                cutsceneActive = true;
                if ((player.flags & 0x100) == 0) {
                    player.setPose(0);
                }
                player.flags &= ~0xc0;
                player.refresh();
                break;
            case 128:
                focusY = data[i + 1];
                focusX = data[i + 2];
                buttonIndex = data[i + 4];
                String aux = "" + buttonIndex;
                // Button 0 shows as 'A', buttons 1 to 9 show their digit, and 10 or more show 'B'.
                if (buttonIndex == 0) {
                    aux = "A";
                }
                if (buttonIndex < 10) {
                    dialogTextA = getText(data[i + 3]) + "\n'" + aux + "'";
                } else {
                    dialogTextA = getText(data[i + 3]) + "\n'B'";
                }
                stepScript();
                break;
            case 144:
                if (aimModePrev == 96
                        || aimModePrev == 144) {
                    dialogState = 8;
                } else {
                    dialogState = 0;
                }
                choiceA = getText(data[i + 1]);
                choiceB = getText(data[i + 2]);
                choiceC = getText(data[i + 3]);
                choiceTarget = data[i + 4];
                cueCode = data[i + 5];
                break;
            case 160:
                player.flags = 2;
                secondaryTarget = null;
                primaryTarget = null;
                dirtyFlags = 255;
                viewOriginX = tileWorldX(data[i + 3], data[i + 2]);
                viewOriginY = tileWorldY(data[i + 3], data[i + 2]);
                // Order matters. The player sits briefly at origin + (240, 269) px, so the camera
                // midpoint is origin + (120, 134) px when resetView runs. Only after that do the
                // camera and player move to their final spots. Precedence makes this (sum >> 8) /
                // 2.
                player.posX = viewOriginX + (240 << 8);
                player.posY = viewOriginY + (269 << 8);
                cameraX2 = (viewOriginX + player.posX >> 8) / 2;
                cameraY2 = (viewOriginY + player.posY >> 8) / 2;
                resetView();
                cameraX2 = viewOriginX >> 8;
                cameraY2 = viewOriginY >> 8;
                player.posX = tileWorldX(data[i + 5], data[i + 4])
                        + (tileWidth(data[i + 5], data[i + 4])
                        / 2 << 8);
                player.posY = tileWorldY(data[i + 5], data[i + 4])
                        + (tileHeight(data[i + 5], data[i + 4])
                        / 2 << 8);
                compact = true;
                configureWindow(93, 107, 54, 54, 5, 2, 3000, 500);
                stepScript();
                break;
            case 168:
                castMax = countdown = data[i + 1] * 1000;
                activeIndex = -1;
                castLabel = getText(81);
                break;
            case 176:
                runEvent(data[i + 1]);
                stepScript();
                break;
            case 184:
                // Removes data × 1000, but never more than cashAmount.
                addScore(-Math.min(data[i + 1] * 1000, cashAmount));
                refreshHud(true);
                stepScript();
                break;
            case 192:
                gameOver = true;
                stepScript();
                // These opcodes return, so this call does not set dirty bit 0x20.
                return;
            case 193:
                spawnsDeferred = true;
                stepScript();
                return;
            case 194:
                spawnsDeferred = false;
                flushQueuedActors();
                stepScript();
                return;
            default:
                break;
        }
        dirtyFlags |= 0x20;
    }

    private static void flushQueuedActors() {
        // next is read before the call, so the walk does not rely on actor.next after
        // handleActorEvent.
        Actor following, actor = objectLists[2];
        following = null;
        while (actor != null) {
            following = actor.next;
            if (actor.state[18] == 1) {
                actor.state[18] = 0;
                handleActorEvent(2, actor);
            }
            actor = following;
        }
    }

    /**
     * Runs the exit script once. Any nonzero elapsed, set here or by abortScript, blocks both
     * endScript and abortScript.
     */
    private static void endScript() {
        if (elapsed != 0) {
            return;
        }
        // exitScripts is read before activeSlot is set to -1 below.
        short data[] = exitScripts[activeSlot];
        // Cada byte guarda cuatro estados de dos bits
        if (activeSlot == choiceTarget) {
            // Finishing the choice target also sets slot 1 of the page to 2.
            if (choiceTarget != 0) {
                int pend = 1 + pageIndex2
                        * 30;
                unlockBits[pend
                        / 4] &= ~(3 << (pend % 4 << 1));
                unlockBits[pend / 4]
                        |= 2 << (pend % 4 << 1);
            }
        }
        int aux = activeSlot + pageIndex2 * 30;
        unlockBits[aux / 4] &= ~(3 << (aux % 4 << 1));
        unlockBits[aux / 4] |= 2 << (aux % 4 << 1);
        elapsed = 1;
        if (activeSlot == 0) {
            aux /= 4;
            // Only slot 0 of page 0 copies bytes 6 and 5 of the world's 11-byte charTable row.
            if (aux == 0) {
                worldFieldSix = charTable[worldIndex * 11 + 6];
                worldFieldFive = charTable[worldIndex * 11 + 5];
            }
        }
        lastLevel = activeSlot;
        activeSlot = -1;
        dialogue = "";
        short length;
        for (int i = 0; i < data.length; i += length) {
            length = data[i];
            i++;
            int j;
            switch (data[i]) {
                case 0:
                    applyEffect(6, data[i + 1], false);
                    // Opcode 0 stores its argument in elapsed. A zero argument would let endScript
                    // run again.
                    elapsed = data[i + 1];
                    break;
                case 2:
                    applyEffect(data[i + 1], 1, true);
                    break;
                case 3:
                    j = data[i + 1];
                    unlockBits[j / 4] &= ~(3 << ((j % 4) << 1));
                    unlockBits[j / 4] |= 1 << ((j % 4) << 1);
                    break;
                case 4:
                    j = data[i + 1];
                    unlockBits[j / 4] &= ~(3 << ((j % 4) << 1));
                    break;
                case 5:
                    doorMask[data[i + 1]] = 1;
                    // Rebuilds slots for the player's current cell right after the door entry
                    // changes.
                    rebuildSlots(currentArea, gridIndex(player.posX, player.posY));
                    break;
                case 6:
                    comboTimer2 = 0;
                    ammo = 0;
                    dirtyFlags |= 0x10;
                    break;
                case 7:
                    flashEnabled = data[i + 1] > 0;
                    break;
                default:
                    break;
            }
        }
        countdown = 5000;
        resetLevelState();
    }

    static void abortScript() {
        if (elapsed != 0) {
            return;
        }
        elapsed = -1;
        countdown = 5000;
        message = "";
        dialogTextA = "";
        dialogue = "";
        dialogIndex = 0;
        resetLevelState();
    }

    /**
     * Removes the scripted bit from actors in all four lists and resets their ids. Scripts can
     * then only find actors that a later event creates.
     */
    private static void resetLevelState() {
        Actor actor;
        for (int i = 0; i < 4; i++) {
            for (actor = objectLists[i]; actor != null; actor = actor.next) {
                if ((actor.flags & 0x800) != 0) {
                    actor.flags &= ~0x800;
                    actor.scriptId = -1;
                }
            }
        }
        activeNpc = null;
        activeIndex = -1;
        cutsceneActive = false;
        dialogState = 0;
        if (!autoPlay) {
            framesLeft = 6;
            animFrame = 4;
            bonusMask = musicIds[ammo];
        }
        if (compact) {
            compact = false;
            configureWindow(0, 0, 0, 0, 0, 0, 0, 0);
            // Undoes the compact view from opcode 160. 30720 = 120 << 8 and 34432 = 134.5 × 256,
            // which is half of the 240 × 269 offset.
            setCameraPosition(player.posX - 30720,
                    player.posY - 34432);
            insertActor(player);
        }
        dirtyFlags = 255;
    }

    /**
     * Saves the previous cursor rectangle before overwriting it.
     */
    private static void setSpawnPoint(int room, int slot) {
        prevCursorX = targetX;
        prevCursorY = targetY;
        prevCursorW = cursorW;
        prevCursorH = cursorH;
        facingAngle = 0;
        targetX = tileWorldX(room, slot);
        targetY = tileWorldY(room, slot);
        // The layout row is cellLayouts[room] & 0x1F. Each slot takes four shorts from index 2.
        // Word 0 holds width in its low byte and height in its high byte, and the low byte of word
        // 1 holds the direction.
        cursorW = levelData[cellLayouts[room] & 0x1F][2 + (slot << 2)] & 0xff;
        cursorH = (levelData[cellLayouts[room] & 0x1F][2 + (slot << 2)]
                >> 8) & 0xff;
        cursorDirection = levelData[cellLayouts[room] & 0x1F][2 + (slot << 2) + 1] & 0xff;
        // Direction 255 is kept as is. Any other value is multiplied by 4.
        if (cursorDirection == 255 || cursorDirection == -0x01) {
        } else {
            cursorDirection <<= 2;
        }
    }

}
