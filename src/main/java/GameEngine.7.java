import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All game state is static. Positions are in 1/256-pixel units unless shifted right by 8.
 */
public final class GameEngine extends Canvas implements Runnable {
    static int speedScale = 100;
    /**
     * Computed once at class load from the initial speedScale: 65536 / (100 << 1) = 327 after
     * integer division. Changing speedScale later does not update it.
     */
    static final int speedStep = 65536 / (speedScale << 1);
    private static int[] wantedThresholds;
    private static byte[] wantedValues;
    static short[] timeBonuses;
    private static short[] effectDurations;
    static short[] shortData;
    static short[] shortValues;
    static short[] shortParams;
    private static byte[] rankThresholds;
    static int primaryIndex;
    static int secondaryIndex;
    private static int pendingAction;
    static boolean enabledFlag = true;
    static boolean activeFlag = true;
    private static int buttonWidth;
    private static int buttonHeight;
    static Graphics screenGraphics = null;
    static byte[] keyStates;
    private static int lastKey;
    private static long currentTime;
    static long frameCounter3 = 0L;
    static long tickCount = 0L;
    static int[][] intTable;
    static int[][] intMatrix;
    private static short[][] spawnPoints;
    static short[][] shortTables;
    static short[][] shortLayers;
    static short[][] shortRecords;
    static byte[][] byteTables;
    private static byte[] levelData;
    static boolean timerPaused;
    static SpriteSheet[] spriteSheets;
    static int stateTimer;
    static int actionTimer;
    private static int boardTimer;
    static int inputDelay;
    static boolean inputLocked;
    static int selection;
    private static int nextScreen;
    public static boolean optionEnabled;
    public static boolean blocked;
    private static int pendingX;
    private static int pendingY;
    private static boolean[] flags;
    static Actor player;
    static Actor savedPlayer;
    static byte level;
    static byte stage;
    static byte spawnIndex;
    static byte spawnArea;
    static byte vehicleIndex;
    static byte vehicleVariant;
    static short vehicleHealth;
    static short playerHealth;
    static Actor target;
    static Actor nearbyVehicle;
    static Actor boardTarget;
    static Actor lockedVehicle;
    private static Actor crosshair;
    static int triggerIndex;
    static int exitIndex;
    static int wantedLevel;
    private static int wantedPoints;
    private static int wantedTimer;
    static int money;
    private static byte moneyRank;
    static boolean onFoot;
    static boolean wasted;
    static boolean effectActive;
    static boolean controllable;
    static boolean busted;
    static boolean triggerPending;
    static boolean exitPending;
    private static byte controlMode;
    static int playerZone;
    private static int currentRegion;
    private static long turnTime;
    private static int[] sampleOffsets;
    static final int[] sampleZones;
    private static int[] previousCells;
    static final int[] sampleCells;
    private static int gridX;
    private static int gridY;
    private static int messageIndex;
    static SpriteSheet extraSprites;
    public static int dirtyFlags;
    public static boolean refreshPending;
    private static int selectedOption;
    private static int propertyIndex;
    static short[] counters;
    private static short[] propertyInfo;
    static final short[] properties;
    private static boolean insured;
    private static short[][] missionData;
    static int currentMission;
    private static int missionProgress;
    private static int missionType;
    private static int goalX;
    private static int goalY;
    private static int goalWidth;
    private static int goalHeight;
    private static int titleOffsetX;
    private static int titleOffsetY;
    static boolean missionEnded;
    static boolean cutsceneMode;
    private static byte trackedSlot;
    static final byte[] slotStates;
    static final Actor[] trackedActors;
    static int missionTimer;
    private static int nextMission;
    private static Actor missionActor;
    private static int missionCounter;
    private static byte[] startItems;
    static String missionText;
    private static String missionTitle;
    private static int textScroll;
    private static int markerColumn;
    private static int markerRow;
    private static String markerLabel;
    private static String hintText;
    private static int missionState;
    private static int episode;
    private static final byte[] missionFlags;
    static final Actor[] actorLists;
    private static int hudLayout;
    public static int hudSlots;
    private static int wantedValue;
    private static short[] vehicleTypes;
    static int cellWidth;
    static int cellHeight;
    static byte[] areaFlags;
    private static int mapWidth;
    private static int mapHeight;
    static int viewX;
    static int viewY;
    static Actor cameraTarget;

    static void queueScreenChange() {
        nextScreen = 14;
        startTransition(200);
    }

    private static void resetPending() {
        pendingX = 0;
        pendingY = 0;
    }

    public static boolean getFlag(int index) {
        return flags[index];
    }

    /**
     * fullReset also clears the wanted state and resets missions; a plain spawn keeps them.
     */
    private static void spawnPlayer(boolean fullReset) {
        onFoot = true;
        wasted = false;
        effectActive = false;
        controllable = true;
        blocked = false;
        busted = false;
        actionTimer = 0;
        savedPlayer = null;
        missionEnded = false;
        if (fullReset) {
            wantedLevel = 0;
            wantedPoints = 0;
            wantedTimer = 0;
        }
        // A running mission is cleared on spawn except in cutscene mode, which advances it
        // instead.
        if (currentMission >= 0 && !cutsceneMode) {
            clearMission();
        }
        stateTimer = 0;
        exitIndex = -1;
        byte area = spawnArea;
        int areaType = areaFlags[area] & 0x1f;
        // Each spawnPoints row holds (x, y, direction) triples per spawn index, and the row is
        // chosen by the low 5 bits of the area's flags.
        short spawnX = spawnPoints[areaType][spawnIndex * 3];
        short spawnY = spawnPoints[areaType][spawnIndex * 3 + 1];
        short spawnDirection = spawnPoints[areaType][spawnIndex * 3 + 2];
        int x = spawnX + areaOriginX(area);
        int y = spawnY + areaOriginY(area);
        int areaChanged = 0;
        // The spawn position was already read from the old spawnIndex/spawnArea above. Only
        // afterwards is the stored point reset to the level's default (bytes 5 and 6 of its
        // 11-byte levelData record), and a change forces reloadArea.
        if (spawnIndex != levelData[level * 11 + 6] || spawnArea != levelData[level * 11 + 5]) {
            spawnIndex = levelData[level * 11 + 6];
            spawnArea = levelData[level * 11 + 5];
            areaChanged = 1;
        }
        if (cutsceneMode) {
            advanceMission();
            Actor actor = actorLists[3];
            int highest = -1;
            Actor source = null;
            // pick the flagged actor with the highest order value
            for (; actor != null; actor = actor.next) {
                if ((actor.flags & 0x800) != 0 && actor.order > highest) {
                    source = actor;
                    highest = actor.order;
                }
            }
            player = createActor(3);
            byte direction = source.state[1];
            int min = Math.min(source.stats[4], source.stats[5]);
            int max;
            // max << 3 then / 4 is max * 2. For example, a max of 40 gives an offset of 80.
            int offset = ((max = Math.max(source.stats[4], source.stats[5])) << 3) / 4;
            int signX = Actor.directionTable[direction << 1] > 0 ? 1 : Actor.directionTable[direction << 1] == 0 ? 0 : -1;
            int signY = Actor.directionTable[(direction << 1) + 1] > 0 ? 1 : Actor.directionTable[(direction << 1) + 1] == 0 ? 0 : -1;
            // The whole sum is shifted, so this parses as (source.x + signX * offset) >> 8 and
            // yields a whole-pixel coordinate.
            int posX = source.x + signX * offset >> 8;
            int posY = source.y + signY * offset >> 8;
            // Parsed as ((highest + 1) & 1), so this is true when the highest order is even. The
            // sideways shift crosses the axes: x takes signY and y takes signX, giving a step
            // perpendicular to the source's heading.
            if ((highest + 1 & 1) != 0) {
                posX += signY * (min * 3) / 2 >> 8;
                posY += signX * (min * 3) / 2 >> 8;
            }
            player.init((byte) 4, posX, posY, spriteSheets[14], 1, (byte) 1, 3, -1, -1, 40, -1);
            player.setDirection(direction);
            // vehicleTypes holds triples (sheet index, frame, …). This finds the entry matching
            // the sheet 14/frame 1 vehicle created above; if none matches, state[14] is left as
            // is.
            for (int k = 0; k < vehicleTypes.length / 3; k++) {
                if (vehicleTypes[k * 3] == 14 && vehicleTypes[k * 3 + 1] == 1) {
                    player.state[14] = (byte) k;
                    break;
                }
            }
            onFoot = false;
            for (int k = 0; k < 4; k++) {
                slotStates[k] = 0;
            }
            trackedSlot = 3;
            trackedActors[trackedSlot] = player;
            Actor.cameraMode = 5;
        } else {
            if (player == null) {
                player = new Actor();
            } else {
                player.reset();
            }
            // The initial value here matches the playerHealth chosen on respawn for the same
            // smsFailed state.
            if (SmsPurchase.smsFailed) {
                player.init((byte) 5, x, y, spriteSheets[2], 0, (byte) 1, 2, 1536, 32767, 300, -1);
            } else {
                player.init((byte) 5, x, y, spriteSheets[2], 0, (byte) 1, 2, 1536, 32767, 100, -1);
            }
            player.setDirection(spawnDirection);
            player.stats[0] = playerHealth;
            // This drops aim bits 0x8 and 0x10 so the new player starts without a target.
            player.flags &= ~0x18;
            player.state[3] = 0;
            resetEffects();
            // The loop runs once, so only startItems[0] is ever given.
            for (int k = 0; k < 1; k++) {
                if (startItems[k] > 0) {
                    giveItem(startItems[k]);
                }
            }
            if (vehicleIndex >= 0) {
                // spawn inside the stored vehicle, keeping the figure on foot aside
                removeFromGrid((savedPlayer = player).state[10], savedPlayer.state[9]);
                (player = createActor(3)).init((byte) 4, x, y, spriteSheets[vehicleTypes[vehicleIndex * 3]], vehicleTypes[vehicleIndex * 3 + 1], (byte) 1, 3, -1, -1, 40, -1);
                player.variant = vehicleVariant;
                player.setDirection(spawnDirection);
                player.state[14] = vehicleIndex;
                player.stats[0] = vehicleHealth;
                player.setFrame(0);
                if (vehicleIndex == 0) {
                    player.flags |= 0x20;
                }
                onFoot = false;
                registerActor(player, 1);
            }
            // The stored vehicle is consumed, so only the next spawn starts inside it.
            vehicleIndex = -1;
        }
        rebuildLevel();
        if (areaChanged != 0) {
            reloadArea(true);
        }
        cameraTarget = player;
        // Offsets are 120 and 134.5 pixels in 1/256 units (30720 = 120 << 8, 34432 = 134.5 * 256),
        // placing the player at that point of the view. The camera must be set before updateZones,
        // which samples relative to viewX/viewY.
        setCamera(player.x - 30720, player.y - 34432);
        // With both arrays at -1, every cell sampled in updateZones counts as newly entered, so
        // onCellEntered fires for each distinct cell around the spawn.
        for (int k = 0; k < 4; k++) {
            sampleCells[k] = -1;
            previousCells[k] = -1;
        }
        updateZones();
        setCamera(player.x - 30720, player.y - 34432);
        hudLayout = 6;
        hudSlots = 4;
        wantedValue = wantedValues[0];
        if (cutsceneMode) {
            hudLayout = 0;
            hudSlots = 0;
            wantedValue = 0;
        } else {
            refreshHud();
            refreshMap();
        }
        // 255 marks all eight low dirty bits, so the whole HUD is redrawn after a spawn.
        dirtyFlags = 255;
        if (fullReset) {
            // Mission texts are wiped only when no mission phase is active; resetMissions runs on
            // every full reset.
            if (missionState == 0) {
                currentMission = -1;
                nextMission = -1;
                missionText = "";
                missionTitle = "";
                markerLabel = "";
                hintText = "";
                textScroll = 0;
            }
            resetMissions();
        }
    }

    public static void addMoney(int amount) {
        money += amount;
        moneyRank = 0;
        // Thresholds are stored in units of 10000. The loop counts how many are exceeded, and the
        // decrement below makes the rank -1 under the first. For example, thresholds {1, 5} with
        // 60000 in money count 2 and give rank 1.
        while (moneyRank < rankThresholds.length && money > rankThresholds[moneyRank] * 10000) {
            moneyRank++;
        }
        moneyRank--;
        // The balance is capped at nine digits.
        if (money > 999999999) {
            money = 999999999;
        } else if (money < 0) {
            int refunded = 0;
            // refund owned entries at 90% of their value until the balance is positive
            for (int k = 0; k < 7; k++) {
                if (properties[k * 10 + 5] >= 0) {
                    int value;
                    // Value is 100 * properties[k*10] * propertyInfo[k*5+2] / 2, refunded at 90%.
                    // For example, 3 and 40 give 6000 and a refund of 5400. The recursive call
                    // redoes the rank and caps.
                    addMoney((value = 100 * properties[k * 10] * propertyInfo[k * 5 + 2] / 2) * 90 / 100);
                    properties[propertyIndex * 10 + 5] = -1;
                    properties[propertyIndex * 10 + 6] = 0;
                    properties[propertyIndex * 10 + 7] = 0;
                    refunded = 1;
                    if (money > 0) {
                        break;
                    }
                }
            }
            // Insurance pays 25000 once and is then cleared, so it covers only one overdraft.
            if (insured) {
                useInsurance();
                addMoney(25000);
                insured = false;
                refunded = 1;
            }
            if (refunded == 1) {
                missionText = getText(201);
                messageIndex = -1;
                textScroll = 0;
            }
        }
        // Whatever the refunds achieved, the balance never stays below zero.
        if (money < 0) {
            money = 0;
        }
    }

    private static void updateZones() {
        playerZone = zoneAt(player.x, player.y);
        // This snaps to the top-left pixel of the grid cell. For example, x = 42 px with cellWidth
        // 16 gives gridX = 32.
        gridX = (player.x >> 8) / cellWidth * cellWidth;
        gridY = (player.y >> 8) / cellHeight * cellHeight;
        for (int k = 0; k < 4; k++) {
            // sampleOffsets holds (x, y) pixel pairs relative to the view. The addition happens
            // before the shift, converting the sum to 1/256 units.
            sampleZones[k] = zoneAt(viewX + sampleOffsets[k << 1] << 8, viewY + sampleOffsets[(k << 1) + 1] << 8);
            previousCells[k] = sampleCells[k];
            sampleCells[k] = cellAt(viewX + sampleOffsets[k << 1] << 8, viewY + sampleOffsets[(k << 1) + 1] << 8);
            if (previousCells[k] != sampleCells[k]) {
                // only report a cell that no sample point covered before or covers now
                int seen = 0;
                for (int other = 0; seen == 0 && other < 4; other++) {
                    // A cell is reported only if no sample held it last update and no other sample
                    // holds it now, so one cell fires onCellEntered at most once.
                    if (previousCells[other] == sampleCells[k] || other != k && sampleCells[other] == sampleCells[k]) {
                        seen = 1;
                    }
                }
                if (seen == 0) {
                    onCellEntered(sampleZones[k], sampleCells[k]);
                }
            }
        }
    }

    private static void updatePlayer() {
        player.x = Math.max(1, player.x);
        player.x = Math.min(player.x, mapWidth - 1 << 8);
        // 11264 is 44 << 8, a 44-pixel top margin; the other bounds keep the position one pixel
        // inside the map.
        player.y = Math.max(11264, player.y);
        player.y = Math.min(player.y, mapHeight - 1 << 8);
        updateZones();
        if (isInterrupted()) {
            return;
        }
        if (wantedLevel > 0) {
            // A negative timer within one tick (100) of zero marks the wanted display dirty just
            // before it crosses.
            if (wantedTimer < 0 && 100 >= -wantedTimer) {
                dirtyFlags |= 0x10;
            }
            if (!timerPaused) {
                wantedTimer += 100;
                // wanted points decay over time, lowering the level past each threshold
                while (wantedTimer >= 400) {
                    int step = 1;
                    wantedPoints--;
                    int previousLevel = wantedLevel;
                    while (wantedLevel >= 1 && wantedPoints < wantedThresholds[wantedLevel - 1]) {
                        wantedLevel--;
                    }
                    if (wantedLevel <= 0) {
                        wantedPoints = 0;
                        wantedLevel = 0;
                    }
                    if (previousLevel != wantedLevel) {
                        dirtyFlags |= 0x10;
                        if (wantedLevel != 0) {
                            showMessage(new StringBuffer().append(getText(61)).append(wantedLevel).toString(), 0, true);
                        }
                    }
                    // wantedValues needs an entry for every level from 0 up to the highest.
                    wantedValue = wantedValues[wantedLevel];
                    wantedTimer -= 400;
                }
            }
        }
        handled: {
            if (!wasted && !busted) {
                if (!blocked) {
                    if (onFoot) {
                        if (controllable) {
                            byte weapon = player.state[3];
                            if (effectActive && player.timer > effectDurations[weapon]) {
                                resetEffects();
                                effectActive = false;
                                dirtyFlags |= 4;
                                player.timer = 0;
                            }
                            if ((player.flags & 8) != 0 && weapon == 5) {
                                int direction;
                                if ((direction = readDirection()) >= 0) {
                                    int index = direction << 1;
                                    // At speedScale 100, a moveTable entry of 1 gives (1 << 11) *
                                    // 100 / 100 >> 8 = 8. A larger speedScale shrinks the step.
                                    int stepX = (Actor.moveTable[index] << 11) * 100 / speedScale >> 8;
                                    int stepY = (Actor.moveTable[index + 1] << 11) * 100 / speedScale >> 8;
                                    crosshair.x += stepX;
                                    crosshair.y += stepY;
                                    // 51968 is 203 << 8. The crosshair stays within 203 pixels of
                                    // the player on each axis, and only the axis that overstepped
                                    // is undone.
                                    if (Math.abs(crosshair.x - player.x) > 51968) {
                                        crosshair.x -= stepX;
                                    }
                                    if (Math.abs(crosshair.y - player.y) > 51968) {
                                        crosshair.y -= stepY;
                                    }
                                    // 4608 is 18 << 8, matching the mapWidth - 18 and mapHeight -
                                    // 18 limits: an 18-pixel margin on every edge.
                                    if (crosshair.x < 4608) {
                                        crosshair.x = 4608;
                                    }
                                    if (crosshair.x > mapWidth - 18 << 8) {
                                        crosshair.x = mapWidth - 18 << 8;
                                    }
                                    if (crosshair.y < 4608) {
                                        crosshair.y = 4608;
                                    }
                                    if (crosshair.y > mapHeight - 18 << 8) {
                                        crosshair.y = mapHeight - 18 << 8;
                                    }
                                }
                                player.flags &= ~0x18;
                                player.flags |= 8;
                                if (keyStates[6] == 1) {
                                    // Starting at -30 keeps the aim alive longer before the check
                                    // that drops it once actionTimer passes 30.
                                    actionTimer = -30;
                                    // setAction receives the previous target before target is
                                    // switched to the crosshair.
                                    player.setAction(4, target);
                                    target = crosshair;
                                } else {
                                    if (keyStates[1] < 0) {
                                        player.flags &= ~0x18;
                                        aimAt(player);
                                        break handled;
                                    }
                                    if (keyStates[12] < 0) {
                                        if (!effectActive) {
                                            useItem(1);
                                            target = null;
                                            break handled;
                                        }
                                    } else if (keyStates[11] < 0 && !effectActive) {
                                        useItem(5);
                                        target = null;
                                        break handled;
                                    }
                                }
                                player.setThrottle(0);
                                player.updateAim();
                                player.setAnimation(-1);
                                player.update();
                                aimAt(crosshair);
                            } else {
                                if ((triggerIndex = findTrigger()) != -1) {
                                    triggerPending = true;
                                    stateTimer = 0;
                                } else if (exitIndex != -1) {
                                    showMessage(getText(62), 0, true);
                                } else if (lockedVehicle != null) {
                                    showMessage(getText(63), 0, true);
                                }
                                if (currentMission == -1 && (currentMission = findMission()) != -1) {
                                    missionTitle = "";
                                    missionProgress = 0;
                                    missionState = 0;
                                    missionTimer = 0;
                                    missionCounter = 0;
                                    missionType = missionData[currentMission][1];
                                    int missionId;
                                    // Two status bits per mission across episodes of 30 missions.
                                    // For example, missionId 6 gives byte 1, shift 4, mask 0x30.
                                    int flagIndex = (missionId = currentMission + episode * 30) / 4;
                                    if (missionId == 1) {
                                        controlMode = 1;
                                    }
                                    // two status bits per mission, four missions to a byte
                                    missionFlags[flagIndex] &= ~(3 << (missionId % 4 << 1));
                                    missionFlags[flagIndex] |= 3 << (missionId % 4 << 1);
                                    titleOffsetX = -240;
                                    titleOffsetY = -320;
                                    setMissionPhase(3);
                                    setDisplayMode(2);
                                    signalEvent(4);
                                    advanceMission();
                                }
                                nearbyVehicle = findNearest(3, 7776);
                                // A locked vehicle less than twice as far away as the nearest free
                                // one suppresses the free one, so the locked-vehicle prompt and
                                // menu apply instead.
                                if (lockedVehicle != null && nearbyVehicle != null && lockedVehicle.distanceTo(player) < 2 * nearbyVehicle.distanceTo(player)) {
                                    nearbyVehicle = null;
                                }
                                if (nearbyVehicle != null) {
                                    player.faceTowards(nearbyVehicle.getCenterX(), nearbyVehicle.getCenterY());
                                }
                                // Short-circuit order matters: useItem runs only for a negative
                                // key state with no active effect, item 1 before item 5. A
                                // successful use skips the rest of this update.
                                if ((keyStates[12] >= 0 || effectActive || !useItem(1)) && (keyStates[11] >= 0 || effectActive || !useItem(5))) {
                                    if ((player.flags & 8) != 0) {
                                        player.flags &= ~0x18;
                                        player.flags |= 8;
                                        // Unarmed reach is 1350 against 18150 for weapons.
                                        if (weapon == 0) {
                                            target = findTarget(player, 0, 1350);
                                        } else {
                                            target = findTarget(player, 0, 18150);
                                        }
                                        if (keyStates[6] != 0) {
                                            if (weapon == 0) {
                                                // An unarmed press on a state-9 target out of range
                                                // starts boarding: control is released and flag
                                                // 0x2000000 is set until boarding ends.
                                                if (target != null && target.state[0] == 9 && !isInRange(player, target, 30, 8)) {
                                                    boardTarget = target;
                                                    target = null;
                                                    controllable = false;
                                                    boardTimer = 0;
                                                    player.flags |= 0x2000000;
                                                } else {
                                                    player.setAction(4, target);
                                                }
                                            } else {
                                                player.setAction(4, target);
                                                if (target != null) {
                                                    actionTimer = -30;
                                                }
                                            }
                                        }
                                    } else if (keyStates[6] != 0) {
                                        player.flags &= ~0x18;
                                        player.flags |= 8;
                                        player.stop();
                                        actionTimer = -30;
                                        fireWeapon(player.x, player.y, 0, 13824, player);
                                        if (player.state[3] == 5) {
                                            showMessage(getText(94), 0, true);
                                            clearWeapon();
                                            // The fire press is consumed so it does not repeat
                                            // after the weapon is cleared.
                                            keyStates[6] = 0;
                                            break handled;
                                        }
                                    }
                                    if ((target != null || (player.flags & 8) != 0) && actionTimer > 30) {
                                        clearAim();
                                        player.flags &= ~0x18;
                                        target = null;
                                        player.stop();
                                    }
                                    if (keyStates[1] < 0) {
                                        if (exitIndex >= 0 && missionState == 0) {
                                            selectedOption = -1;
                                            exitPending = true;
                                            stateTimer = 0;
                                            pendingAction = 1;
                                            // 983295 is 0xF00FF: all eight low dirty bits plus
                                            // bits 16 to 19.
                                            dirtyFlags = 983295;
                                            break handled;
                                        }
                                        if (nearbyVehicle != null) {
                                            controllable = false;
                                            player.enter(nearbyVehicle);
                                            target = null;
                                        } else if (lockedVehicle != null) {
                                            exitIndex = 1;
                                            selectedOption = -1;
                                            changeScreen(8);
                                            dirtyFlags = 983295;
                                            break handled;
                                        }
                                    }
                                    // Cleared every on-foot update, so the exit prompt only lasts
                                    // while findTrigger or the menu paths set it again.
                                    exitIndex = -1;
                                    int direction;
                                    if ((direction = readDirection()) >= 0) {
                                        if (direction != player.state[1]) {
                                            turnTime = currentTime;
                                        }
                                        if (target != null && !isTargetAhead(player, target, direction)) {
                                            target = null;
                                        }
                                        player.flags &= ~0x18;
                                        player.setDirection(direction);
                                        // 61439 is 0xEFFF, every low 16-bit value except 0x1000.
                                        player.maskFlags(61439);
                                    } else if (player.getMotion() != 0) {
                                        clearAim();
                                        player.setThrottle(0);
                                        player.stop();
                                        if (actionTimer < 0) {
                                            player.flags &= ~0x18;
                                            player.flags |= 8;
                                        }
                                    } else {
                                        player.stop();
                                    }
                                    if (target != null && player.dx == 0 && player.dy == 0) {
                                        aimAt(target);
                                    }
                                    player.update();
                                    updateGrid(player.state[10], player.state[9]);
                                }
                            }
                        } else if ((player.flags & 0x400) != 0) {
                            player.update();
                            updateGrid(player.state[10], player.state[9]);
                            clearAim();
                        } else if (boardTarget != null) {
                            if (isInRange(player, boardTarget, 30, 8)) {
                                controllable = true;
                                player.timer += timeBonuses[0];
                                player.setAction(4, boardTarget);
                                actionTimer = -30;
                                boardTarget = null;
                                player.flags &= 0xfdffffff;
                            } else if (player.distanceTo(boardTarget) > 2500 || boardTimer >= 3000 || (player.flags & 0x2000000) != 33554432) {
                                controllable = true;
                                boardTarget = null;
                                player.flags &= 0xfdffffff;
                            }
                            boardTimer += 100;
                            player.update();
                        } else {
                            if (nearbyVehicle == null) {
                                int arrived = 0;
                                if (player.hasArrived()) {
                                    arrived = 1;
                                }
                                if (arrived != 0) {
                                    controllable = true;
                                    // This assignment replaces every flag bit with 2, not just the
                                    // entering state.
                                    player.flags = 2;
                                    player.stop();
                                    break handled;
                                }
                            }
                            // While walking to a vehicle, any negative key state on keys 1 to 10
                            // cancels entering and frees the vehicle's driver slot.
                            if (nearbyVehicle != null && (keyStates[1] < 0 || keyStates[2] < 0 || keyStates[3] < 0 || keyStates[4] < 0 || keyStates[5] < 0 || keyStates[6] < 0
                                    || keyStates[7] < 0 || keyStates[8] < 0 || keyStates[9] < 0 || keyStates[10] < 0)) {
                                controllable = true;
                                nearbyVehicle.setDriver((byte) 0, null);
                                player.flags = 2;
                                player.stop();
                            } else {
                                player.update();
                                updateGrid(player.state[10], player.state[9]);
                                if (nearbyVehicle != null) {
                                    player.setAction(1, nearbyVehicle);
                                    if (!onFoot) {
                                        signalEvent(1);
                                    }
                                }
                            }
                        }
                    } else {
                        if (controllable) {
                            // The goal box is given in pixels for width and height, shifted to
                            // 1/256 units to match goalX/goalY. Reaching a goal that equals the
                            // map marker also clears the marker.
                            if (missionType == 40 && (player.flags & 0x800) != 0 && player.isInside(goalX, goalY, goalX + (goalWidth << 8), goalY + (goalHeight << 8)) && canCompleteStep()) {
                                if (markerColumn != -1 && markerRow != -1 && goalX == markerX(markerColumn, markerRow) && goalY == markerY(markerColumn, markerRow)) {
                                    markerLabel = "";
                                    markerRow = -1;
                                    markerColumn = -1;
                                }
                                player.flags |= 4;
                                advanceMission();
                            }
                            if (missionType == 32 && (player.flags & 0x800) != 0 && canCompleteStep()) {
                                missionActor = null;
                                advanceMission();
                            }
                            nearbyVehicle = null;
                            // Effects in a vehicle use effectDurations[3] regardless of the held
                            // weapon.
                            if (effectActive && player.timer > effectDurations[3]) {
                                resetEffects();
                                effectActive = false;
                                dirtyFlags |= 4;
                                player.timer = 0;
                            }
                            if ((triggerIndex = findTrigger()) != -1) {
                                triggerPending = true;
                                stateTimer = 0;
                                Actor.targetDirection = -1;
                                inputDelay = 0;
                            }
                            if (player.stats[0] > 0) {
                                signalEvent(1);
                            }
                            if (!cutsceneMode && keyStates[1] < 0) {
                                player.setAction(2, null);
                                exitVehicle();
                            }
                            // Auto-steering takes over only after inputDelay reaches 5 and stops
                            // once the heading matches.
                            if (Actor.targetDirection >= 0 && inputDelay >= 5) {
                                if (player.state[1] != Actor.targetDirection) {
                                    player.setAutoSteer(false);
                                } else {
                                    Actor.targetDirection = -1;
                                    player.state[17] = 0;
                                }
                            } else if (controlMode == 1) {
                                Actor.accelerating = false;
                                Actor.reversing = false;
                                Actor.braking = false;
                                Actor.drifting = false;
                                if (keyStates[3] == 0 && keyStates[3] == 0) {
                                    if (keyStates[9] == 0 && keyStates[9] == 0) {
                                        // Accelerate takes priority over reverse, and reverse over
                                        // brake. Braking clamps speed at zero instead of
                                        // reversing.
                                        if (keyStates[11] != 0) {
                                            Actor.braking = true;
                                            player.accelerate(-1);
                                            if (player.speed <= 0) {
                                                player.state[17] = 0;
                                                player.speed = 0;
                                            }
                                        }
                                    } else {
                                        Actor.reversing = true;
                                        player.accelerate(-1);
                                    }
                                } else {
                                    Actor.accelerating = true;
                                    player.accelerate(1);
                                }
                                // at speed a fresh turn press snaps one direction step instead of steering
                                if (keyStates[7] > 0 && keyStates[5] == 0 || isTouched(2 * buttonWidth + (40 - buttonWidth) + 1, 211, buttonWidth - 2, buttonHeight - 2)) {
                                    if (lastKey != 7 && !isTouched(2 * buttonWidth + (40 - buttonWidth) + 1, 211, buttonWidth - 2, buttonHeight - 2) || player.speed <= 0
                                            || Math.abs(player.dx) + Math.abs(player.dy) < 512) {
                                        player.steer(1);
                                    } else {
                                        Actor.drifting = true;
                                        // Sixteen headings: adding 15 and masking with 0xf steps
                                        // one heading back. Angle is (256 - heading * 16) << 8, so
                                        // heading 4 gives 49152.
                                        player.state[1] += 15;
                                        player.state[1] &= 0xf;
                                        player.angle = 256 - (player.state[1] << 4) << 8;
                                        player.turning = 1;
                                    }
                                } else if (keyStates[5] > 0 && keyStates[7] == 0 || isTouched(40 - buttonWidth + 1, 211, buttonWidth - 2, buttonHeight - 2)) {
                                    if (lastKey != 5 && !isTouched(40 - buttonWidth + 1, 211, buttonWidth - 2, buttonHeight - 2) || player.speed <= 0
                                            || Math.abs(player.dx) + Math.abs(player.dy) < 512) {
                                        player.steer(-1);
                                    } else {
                                        Actor.drifting = true;
                                        // One heading forward, wrapping 15 to 0.
                                        player.state[1]++;
                                        player.state[1] &= 0xf;
                                        player.angle = 256 - (player.state[1] << 4) << 8;
                                        player.turning = 1;
                                    }
                                } else if (keyStates[5] < 0 || keyStates[7] < 0) {
                                    player.steer(0);
                                }
                            }
                            if (!cutsceneMode && keyStates[6] != 0 && (player.flags & 0x400) == 0) {
                                target = findTarget(player, 0, 18150);
                                player.setAction(4, target);
                                player.flags |= 8;
                                actionTimer = 0;
                            } else if ((player.flags & 8) != 0) {
                                if (actionTimer < 30) {
                                    target = findTarget(player, 0, 18150);
                                } else {
                                    player.flags &= ~8;
                                    player.state[5] = 0;
                                }
                            } else {
                                target = null;
                                player.state[5] = 0;
                            }
                        }
                        exitIndex = -1;
                    }
                }
            } else {
                target = null;
                nearbyVehicle = null;
                player.setThrottle(0);
                clearAim();
                // Respawn happens after 80 ticks, or on a key-6 press after the first tick.
                // Mission 0 always respawns at area 49, index 0.
                if (stateTimer > 80 || stateTimer > 1 && keyStates[6] < 0) {
                    if (currentMission == 0) {
                        spawnIndex = 0;
                        spawnArea = 49;
                    } else if (wasted) {
                        // Bytes 9 and 10 of the level record are the wasted respawn point; bytes 7
                        // and 8 are the busted one.
                        spawnIndex = levelData[level * 11 + 10];
                        spawnArea = levelData[level * 11 + 9];
                    } else if (busted) {
                        spawnIndex = levelData[level * 11 + 8];
                        spawnArea = levelData[level * 11 + 7];
                    }
                    if (SmsPurchase.smsFailed) {
                        playerHealth = 300;
                    } else {
                        playerHealth = 100;
                    }
                    prepareRespawn();
                    rebuildLevel();
                    spawnPlayer(true);
                    return;
                }
            }
        }
        // Aiming at a flag-0x20 actor not in state 6 applies the penalty every update.
        if (target != null && (target.flags & 0x20) == 32 && target.state[0] != 6) {
            applyPenalty(10);
        }
        if (target == null || player.dx != 0 || player.dy != 0) {
            clearAim();
        }
        // The region check runs every 32 frames. Region names are text entries starting at 115.
        if ((frameCounter3 & 0x1fL) == 0L) {
            int region = regionAt(player.x, player.y);
            if (currentRegion != region) {
                showMessage(getText(region + 115), 0, false);
                currentRegion = region;
            }
        }
        lockedVehicle = null;
        // Death is triggered only on foot; damage to a vehicle is not handled here.
        if (!wasted && player.stats[0] <= 0 && onFoot) {
            player.setAction(8, null);
        }
    }
}
