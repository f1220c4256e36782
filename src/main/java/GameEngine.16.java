import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Global game engine class
 */
public final class GameEngine extends Canvas
        implements Runnable {

    static int maxSpeed=100;
    private static int[]    generalData;
    /**
     * Fixed once when the class loads, from maxSpeed's starting value: 0x10000 / (100 * 2) = 327
     * after integer division. Later writes to maxSpeed do not change it.
     */
    static final int        unitScale = 0x10000/(maxSpeed*2);
    private static byte[]   projectileTypes;
    private static byte[]   intervalTimes;
    private static byte[]   someData;
    private static int[]    mapDatas;
    static short[]  assetData;
    static short[]  enemyTypes;
    private static short[]  enemySpread;
    static boolean musicOn=true;
    static boolean sfxOn=true;
    static Graphics graphics=null;
    static byte[]   keyStates;
    static long     frameCounter3 = 0;

    static int[][]  levelDataA;
    static int[][]  levelDataC;

    static short[][]   animFrames3;
    private static short[][] crateSlots;
    private static short[][] enemySlots;
    private static short[][]   coinSlots;
    static short[][] bonusSlots;
    static short[][] spawnPoints;
    static int levelCount;
    static short[][] choiceTables;
    static SpriteSheet[]   spriteSheets;
    static Actor player;
    static Actor buttonX;
    static int ammo;
    private static byte aggression;
    static int currentCell;
    static final int[] colorsAo;
    static final int[] cityData;
    public static int labelY;
    public static boolean endingPending;
    static short[] itemX;
    static boolean autoPlay;
    static boolean compact;
    private static final byte[]  doorMask;
    private static int viewPosX;
    private static int viewPosY;
    private static int viewSizeX;
    private static int viewHeight;

    /**
     * Heads of actor lists chained by next: 0 gets type 2, 1 gets type 1, 2 pedestrians and type
     * 11, 3 vehicles and type 6.
     */
    static final Actor[] objectLists;

    private static int[] listSizes;
    private static int[] spawnTotals;
    private static int counter100;
    private static int respawnTimer;
    private static int packTimer;
    private static int scrollTimer;
    public static int animFrame;
    private static int bonusMask;
    private static int gridCount;
    private static short[] spawnTable;
    private static int gcCounter;
    private static int gcMem;
    private static final int[]    hitBoxes;
    private static final Actor[]    hitTargets;
    private static final int[]    hitFlags;
    static int alphaAt;
    static int betaAu;
    static int cameraX2;
    static int cameraY2;

    private static Actor findTarget(Actor shooter, int reserved, int range) {
        Actor best = null;
        int bestDistance = range;
        // priority holds the class of the current best: 3 for flag 0x800, 2 for flag 0x20 while
        // ammo is nonzero, 1 for attrs[6] above 4, starting at 0. The branches below skip any
        // candidate whose class ranks under the current priority, so it never drops during a scan.
        int priority = 0;
        byte facing = shooter.attrs[1];
        int aimDirection;
        if (shooter.attrs[0] == 4) {
            // Side effect of aiming: while key 6 is held, a shooter with attrs[0] of 4 sets the
            // player's attrs[5] to 6.
            if (keyStates[6] > 0) {
                player.attrs[5] = 6;
            }
            aimDirection = facing % 15;
        } else {
            aimDirection = player.getDirection() << 2;
        }
        // List 2 is searched before list 3, and a target found in list 2 returns at once, so list
        // 3 is examined only when list 2 gave nothing.
        for (int list = 2; list != 4; list++) {
            for (Actor candidate = objectLists[list]; candidate != null; candidate = candidate.next) {
                if (candidate.stats[0] > 0 && candidate.attrs[0] != 11) {
                    int candidateFlags = candidate.flags;
                    // The player never targets candidates with attrs[6] of 2 or 3 or flag
                    // 0x800000. With ammo at 0, a candidate flagged 0x20 is looked at only while
                    // there is no best or the best is flagged 0x20 too.
                    if ((shooter != player || candidate.attrs[6] != 2 && candidate.attrs[6] != 3 && (candidate.flags & 0x800000) == 0)
                            && (ammo != 0 || (candidateFlags & 0x20) == 0 || best == null || (best.flags & 0x20) != 0)) {
                        // the current priority decides which kinds of candidates may still replace the best one
                        candidateOk: {
                            checkArmed: {
                                switch (priority) {
                                    case 0:
                                        break candidateOk;
                                    case 1:
                                        if (candidate.attrs[6] <= 4) {
                                            break;
                                        }
                                        break candidateOk;
                                    case 2:
                                        break;
                                    case 3:
                                        break checkArmed;
                                    default:
                                        continue;
                                }
                                if ((candidateFlags & 0x20) != 0) {
                                    break candidateOk;
                                }
                            }
                            if ((candidateFlags & 0x800) == 0) {
                                continue;
                            }
                        }
                        int distance;
                        if (canTarget(shooter, candidate, aimDirection) && (distance = candidate.distanceTo(player)) > 0 && distance < range
                                && (distance < bestDistance || best != null && (best.flags & 0x20) != 0 && ammo == 0 || candidate.attrs[6] > 4 && priority < 1)) {
                            if (ammo != 0 && (candidateFlags & 0x20) != 0) {
                                if (priority > 2 || distance > bestDistance) {
                                    continue;
                                }
                                priority = 2;
                            } else if ((candidateFlags & 0x800) != 0) {
                                if (priority > 3 || distance > bestDistance) {
                                    continue;
                                }
                                priority = 3;
                            } else if (candidate.attrs[6] > 4) {
                                if (priority > 1 || distance > bestDistance) {
                                    continue;
                                }
                                priority = 1;
                            }
                            bestDistance = distance;
                            best = candidate;
                        }
                    }
                }
            }
            if (best != null) {
                return best;
            }
        }
        // Reached only when neither list produced a target; buttonX is then offered if it is alive
        // and passes canTarget for the same aim.
        if (buttonX != null && buttonX.stats[0] > 0 && canTarget(shooter, buttonX, aimDirection)
                && (best == null || best.distanceTo(player) > buttonX.distanceTo(player))) {
            return buttonX;
        }
        return best;
    }

    private static boolean isOnScreen(int x, int y) {
        if (!compact) {
            // Non-compact mode tests a 240 by 269 window at alphaAt, betaAu, widened by 25 on each
            // side horizontally and 140 vertically.
            if (x + 25 > alphaAt && y + 140 > betaAu && x - 25 < alphaAt + 240 && y - 140 < betaAu + 269) {
                return true;
            }
            return false;
        }
        // Shift binds looser than +, so each bound is (camera + view offset) >> 8, scaled down by
        // 256 into the units of x and y before the 25 and 140 margins are compared.
        if (x + 25 > cameraX2 + viewPosX >> 8 && y + 140 > cameraY2 + viewPosY >> 8 && x - 25 < cameraX2 + viewPosX + viewSizeX >> 8
                && y - 140 < cameraY2 + viewPosY + viewHeight >> 8) {
            return true;
        }
        return false;
    }

    private static void updateSpawns() {
        // Each call counts as 100 time units: a counter set to 600 fires on the sixth call.
        if ((counter100 -= 100) <= 0) {
            int count = 0;
            spawnPedestrian();
            counter100 = 500 + random(0, 500);
        }
        if ((respawnTimer -= 100) <= 0) {
            // spawnVehicle returns true when another attempt may be made
            for (int attempt = 0; attempt < 3 && spawnVehicle(); attempt++) {}
            respawnTimer = 300 + random(0, 1000);
        }
        // packTimer runs from someData[ammo] * 1000 down to just below its negative, then
        // restarts. With someData[ammo] of 3 it spans 3000 to -3100, so specials, which need
        // packTimer above 0, are possible in about half of each cycle.
        if ((packTimer -= 100) < -someData[ammo] * 1000) {
            packTimer = someData[ammo] * 1000;
        }
    }

    /**
     * Edges count: boxes that share only a border are occupied. A call with left == right and top
     * == bottom tests one point.
     */
    private static boolean isAreaOccupied(int left, int top, int right, int bottom) {
        Actor vehicle = objectLists[3];
        int unusedLeft = 0;
        int unusedTop = 0;
        int unusedRight = 0;
        int unusedBottom = 0;
        for (; vehicle != null; vehicle = vehicle.next) {
            int boxLeft = vehicle.x - vehicle.stats[2];
            int boxTop = vehicle.y - vehicle.stats[3];
            int boxRight = boxLeft + vehicle.stats[4];
            int boxBottom = boxTop + vehicle.stats[5];
            if (left <= boxRight && right >= boxLeft && top <= boxBottom && bottom >= boxTop) {
                return true;
            }
        }
        return false;
    }

    private static boolean spawnPedestrian() {
        int freeSlots;
        // Runs only while list 2 holds fewer than scrollTimer actors.
        if ((freeSlots = scrollTimer - listSizes[2]) > 0) {
            int tries = 0;
            int side = random(0, 4);
            int cell = colorsAo[side];
            // A side whose colorsAo cell has no spawn points falls back to currentCell.
            if (spawnPoints[cell] == null) {
                cell = currentCell;
                if (spawnPoints[cell] == null) {
                    return false;
                }
            }
            int originX = cellOriginX(cityData[side]) << 8;
            int originY = cellOriginY(cityData[side]) << 8;
            int pointCount;
            // Spawn points take 5 shorts each.
            if ((pointCount = spawnPoints[cell].length / 5) == 0) {
                return false;
            }
            int point = random(0, pointCount);
            int spawnX;
            int spawnY;
            int distance;
            // Starting one past a random point, points are tried in turn; one is rejected if the
            // probe 3072 left and 6144 up or the probe 3072 right is solid, or its squared
            // distance is negative or above mapDatas[2] * 18.
            do {
                point++;
                point %= pointCount;
                spawnX = Actor.spawnPointX(cell, point) + originX;
                spawnY = Actor.spawnPointY(cell, point) + originY;
                if (compact) {
                    // Precedence makes this (cameraX2 + 61440) >> 8; 61440 and 68864 shift to 240
                    // and 269, the window size isOnScreen uses, so distance is measured from that
                    // offset of the camera.
                    int dx = (spawnX >> 8) - (cameraX2 + 61440 >> 8);
                    int dy = (spawnY >> 8) - (cameraY2 + 68864 >> 8);
                    distance = dx * dx + dy * dy;
                } else {
                    distance = player.distanceSqTo(spawnX, spawnY);
                }
            } while (tries++ < pointCount && (isSolid(spawnX - 3072, spawnY - 6144) || isSolid(spawnX + 3072, spawnY) || distance < 0 || distance > mapDatas[2] * 18));
            if (tries >= pointCount) {
                return false;
            }
            int pointX = Actor.spawnPointX(cell, point) + originX;
            int pointY = Actor.spawnPointY(cell, point) + originY;
            // The listSizes[2] != 0 test guards the division. Example: spawnTotals[0] of 2 with
            // listSizes[2] of 10 gives 20, so a special spawns only if bonusMask is at least 20.
            boolean special = packTimer > 0 && listSizes[2] != 0 && spawnTotals[0] * 100 / listSizes[2] <= bonusMask;
            // Jitter of -768 to 1024 in the spawn point's units, about -3 to +4 after the >> 8 in
            // initPedestrian.
            int x = pointX + random(-768, 1024);
            int y = pointY + random(-768, 1024);
            if (isAreaOccupied(x, y, x, y)) {
                return false;
            }
            Actor pedestrian;
            initPedestrian(pedestrian = obtainActor(2), x, y, special, -1);
            pedestrian.attachToPath(cell, point);
            pedestrian.setHeading(random(0, 4) << 2);
            return false;
        }
        return false;
    }

    static void initPedestrian(Actor pedestrian, int x, int y, boolean special, int reserved) {
        int civilian = 0;
        int kind;
        if (special) {
            kind = 1;
        } else if (random(0, 100) > 40) {
            kind = 0;
        } else {
            kind = 2;
            civilian = 1;
        }
        // Coordinates arrive scaled by 256 and are shifted down here.
        pedestrian.init((byte) 9, x >> 8, y >> 8, spriteSheets[2], kind, (byte) 1, 1, generalData[kind], 85, 35, -1);
        if (special) {
            pedestrian.flags |= 0x20;
            int unused = 0;
            if (ammo < 3) {
                pedestrian.attrs[3] = 1;
            } else if (ammo == 3) {
                pedestrian.attrs[3] = 2;
            } else {
                pedestrian.attrs[3] = 4;
            }
            if (random(0, 100) < 10) {
                pedestrian.attrs[8] = (byte) (pedestrian.attrs[3] - 1);
                return;
            }
        } else {
            if (civilian != 0) {
                pedestrian.attrs[3] = 0;
                if (random(0, 100) < 60) {
                    pedestrian.attrs[8] = (byte) random(6, 8);
                }
                return;
            }
            // The rank walk below subtracts projectileTypes entries from roll until it drops below
            // zero. With a table of 50, 30, 20 a roll of 60 gives rank 1 and a roll of 10 gives
            // rank 0. The entries must add up past any roll that can be drawn, or the walk reads
            // beyond the table.
            int roll = random(0, 100);
            byte rank = 0;
            // Every twentieth pedestrian reaching this branch gets rank 3 and flag 0x20000 instead
            // of a table roll; gcMem keeps this count across calls.
            if (++gcMem >= 20) {
                rank = 3;
                pedestrian.flags |= 0x20000;
                gcMem = 0;
            } else {
                // Scales aggression as a percentage across intervalTimes: with 10 entries,
                // aggression 55 reads entry 5.
                if (roll < intervalTimes[aggression * intervalTimes.length / 100]) {
                    pedestrian.setMode((byte) 7, player);
                    // Redrawing from projectileTypes[0] upward skips the first bucket, so a
                    // pedestrian set to mode 7 always ends with rank 1 or more.
                    roll = random(projectileTypes[0], 100);
                }
                // pick a rank from the percentage table
                while (roll >= 0) {
                    roll -= projectileTypes[rank];
                    rank++;
                }
                if (rank > 0) {
                    rank--;
                }
            }
            pedestrian.attrs[3] = rank;
            if (random(0, 100) < 60) {
                if (random(0, 100) < 10 && rank > 0) {
                    pedestrian.attrs[8] = (byte) (rank - 1);
                    return;
                }
                pedestrian.attrs[8] = (byte) random(6, 8);
            }
        }
    }

    private static boolean spawnVehicle() {
        int freeSlots;
        // Runs only while list 3 holds fewer than animFrame actors.
        if ((freeSlots = animFrame - listSizes[3]) > 0) {
            int cell = cityData[random(0, 4)];
            if (levelDataA != null && levelDataA[cell] != null) {
                int nodeCount;
                // Road nodes take 7 ints each.
                if ((nodeCount = levelDataA[cell].length / 7) == 0) {
                    return false;
                }
                int unused = 0;
                int bestDistance = 268435455;
                int bestNode = -1;
                for (int candidate = 0; candidate < nodeCount; candidate++) {
                    int distance;
                    if (compact) {
                        int dx = (Actor.roadNodeX(cell, candidate) >> 8) - (cameraX2 + 61440 >> 8);
                        int dy = (Actor.roadNodeY(cell, candidate) >> 8) - (cameraY2 + 68864 >> 8);
                        distance = dx * dx + dy * dy;
                    } else {
                        distance = player.distanceSqTo(Actor.roadNodeX(cell, candidate), Actor.roadNodeY(cell, candidate));
                    }
                    if (distance < bestDistance && distance > 0) {
                        bestDistance = distance;
                        bestNode = candidate;
                    }
                }
                int node = bestNode;
                if (bestNode == -1) {
                    // No node lies at a positive distance; true lets updateSpawns try again.
                    return true;
                }
                int model;
                // Same share test as for pedestrians but strict: with 2 of 10, bonusMask must
                // exceed 20. Model 0 is flagged 0x20 below.
                if (packTimer > 0 && listSizes[3] != 0 && spawnTotals[1] * 100 / listSizes[3] < bonusMask) {
                    model = 0;
                } else {
                    model = random(1, gridCount);
                    gcCounter++;
                    // A model flagged 1 in choiceTables is taken only once gcCounter reaches 10;
                    // gcCounter counts every random pick and resets only then, otherwise the model
                    // below it is used.
                    if (choiceTables[levelCount][model * 3 + 1] == 1) {
                        if (gcCounter < 10) {
                            model--;
                        } else {
                            gcCounter = 0;
                        }
                    }
                }
                int vehicleType = model;
                Actor vehicle;
                (vehicle = obtainActor(3)).attrs[14] = (byte) vehicleType;
                vehicle.init((byte) 7, player.x >> 8, player.y >> 8, spriteSheets[spawnTable[vehicleType * 3]], spawnTable[vehicleType * 3 + 1], (byte) 1, 3, 3300, 500, 40, -1);
                if (vehicleType == 0) {
                    vehicle.flags |= 0x20;
                    vehicle.attrs[8] = 1;
                } else if (random(0, 100) < 5) {
                    vehicle.attrs[8] = 0;
                } else if (random(0, 100) - 5 < 10) {
                    vehicle.attrs[8] = (byte) random(6, 8);
                }
                Actor placed = vehicle;
                int direction = random(0, 4);
                int links = levelDataA[cell][node * 7 + 2];
                int tries = 0;
                int step = 5;
                // try each road leaving the node until the vehicle fits somewhere along it
                do {
                    direction++;
                    direction %= 4;
                    // links keeps one bit per direction at 2 << (2 * direction): 0x02, 0x08, 0x20
                    // and 0x80 for directions 0 to 3.
                    if ((links & 2 << (direction << 1)) != 0) {
                        // direction ^ 2 swaps 0 with 2 and 1 with 3; headings step by 4, so the
                        // vehicle faces opposite to direction.
                        placed.setHeading((direction ^ 2) << 2);
                        placed.placeOnRoad(cell, node, direction);
                        placed.updateBounds();
                        short link;
                        // roadLink packs the cell in the high byte and the node in the low byte;
                        // the byte cast keeps the high byte signed, so a link of -1 gives cell -1
                        // and no lane offset.
                        byte linkCell = (byte) ((link = Actor.roadLink(cell, node, direction)) >>> 8);
                        int linkNode;
                        int offsetX;
                        int offsetY;
                        if ((linkNode = link & 0xff) >= 0 && linkCell >= 0) {
                            offsetX = Actor.laneX(linkCell, linkNode, direction, 0) - placed.x;
                            offsetY = Actor.laneY(linkCell, linkNode, direction, 0) - placed.y;
                            step = 0;
                        } else {
                            offsetX = 0;
                            offsetY = 0;
                            step = 5;
                        }
                        int blocked;
                        do {
                            placed.x += offsetX * step / 5;
                            placed.y += offsetY * step / 5;
                            blocked = 0;
                            for (Actor other = objectLists[3]; other != null; other = other.next) {
                                if (other != placed && other.overlaps(placed)) {
                                    blocked = 1;
                                    break;
                                }
                            }
                        } while (++step <= 5 && (blocked != 0 || isBlocked(placed)));
                    }
                } while (tries++ < 4 && step >= 5);
                if (tries >= 4) {
                    // The actor goes back through releaseActor, and true lets updateSpawns make
                    // another of its up to three attempts.
                    releaseActor(3, placed);
                    return true;
                }
                placed.attrs[15] = (byte) ((direction ^ 2) << 2);
                placed.setRoute(cell, node, direction);
                placed.setSpeed(maxSpeed);
                // A last overlap test against every other list-3 actor runs after the route is
                // set; a clash releases the vehicle and asks for a retry.
                for (Actor other = objectLists[3]; other != null; other = other.next) {
                    if (other != placed && other.overlaps(placed)) {
                        releaseActor(3, placed);
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Spawns the actors recorded for layout into cell cellIndex. For each table, the scan of
     * existing actors marks their slots, and the spawn loop clears each mark as it skips that slot
     * instead of spawning it.
     */
    private static void populateCell(int layout, int cellIndex) {
        int originX = cellOriginX(cellIndex);
        int originY = cellOriginY(cellIndex);
        Object unusedObject = null;
        int[] bounds = new int[4];
        int unusedCount = 0;
        int unusedIndex = 0;
        int unusedFlags = 0;
        // spawn keys hold the layout in bits 0-7, the slot in bits 8-15 and the cell in bits 16-23;
        // slots whose actor still lives are marked so they are not spawned twice
        if (enemySlots != null && enemySlots[layout] != null) {
            short[] slots = enemySlots[layout];
            for (Actor existing = objectLists[3]; existing != null; existing = existing.next) {
                if (existing.attrs[0] == 6 && (existing.flags & 0x800) == 0 && existing.spawnKey != -1 && existing.spawnKey >> 16 == cellIndex) {
                    // Enemy slots take 3 shorts: x, y, then type in the low byte, heading from bit
                    // 8, and the 0x4000 mark.
                    slots[(existing.spawnKey >> 8 & 0xff) * 3 + 2] |= 0x4000;
                }
            }
            for (int entry = 0; entry < slots.length; entry += 3) {
                if ((slots[entry + 2] & 0x4000) == 0) {
                    int type = slots[entry + 2] & 0xff;
                    if (spawnTable[type * 3] != -1) {
                        SpriteSheet sheet = spriteSheets[spawnTable[type * 3]];
                        short frame = spawnTable[type * 3 + 1];
                        int x = slots[entry] + originX;
                        int y = slots[entry + 1] + originY;
                        // Bounds are asked for with positions shifted left by 8, the scaling
                        // spawnPedestrian also hands to isAreaOccupied; an occupied spot leaves
                        // the slot for a later call.
                        sheet.getBounds(bounds, frame << 4, 0, x << 8, y << 8, 0, 0, 0);
                        if (!isAreaOccupied(bounds[0], bounds[1], bounds[2], bounds[3])) {
                            Actor spawned;
                            (spawned = obtainActor(3)).init((byte) 6, x, y, sheet, frame, (byte) 1, 3, 3300, 500, 40, -1);
                            spawned.attrs[14] = (byte) type;
                            spawned.setHeading(slots[entry + 2] >> 8);
                            spawned.updateBounds();
                            spawned.spawnKey = layout & 0xff | (entry / 3 & 0xff) << 8 | (cellIndex & 0xff) << 16;
                        }
                    }
                } else {
                    slots[entry + 2] &= ~0x4000;
                }
            }
        }
        if (coinSlots != null && coinSlots[layout] != null) {
            short[] slots = coinSlots[layout];
            for (Actor existing = objectLists[2]; existing != null; existing = existing.next) {
                if (existing.attrs[0] == 11 && (existing.flags & 0x800) == 0 && existing.spawnKey != -1 && existing.spawnKey >> 16 == cellIndex) {
                    slots[(existing.spawnKey >> 8 & 0xff) * 6 + 2] |= 0x80;
                }
            }
            for (int entry = 0; entry < slots.length; entry += 6) {
                if ((slots[entry + 2] & 0x80) == 0) {
                    // Slots take 6 shorts. Field 3 negative means any cell; otherwise its high
                    // byte must equal cellIndex and doorMask at its low 4 bits must be nonzero.
                    if (slots[entry + 3] < 0 || slots[entry + 3] >> 8 == cellIndex && doorMask[slots[entry + 3] & 0xf] != 0) {
                        Actor spawned;
                        (spawned = obtainActor(2))
                                .init((byte) 11, slots[entry] + originX, slots[entry + 1] + originY, spriteSheets[2], slots[entry + 2], (byte) 1, 0, -1, -1, 35,
                                -1);
                        spawned.spawnKey = layout & 0xff | (entry / 6 & 0xff) << 8 | (cellIndex & 0xff) << 16;
                    }
                } else {
                    slots[entry + 2] &= ~0x80;
                }
            }
        }
        // Skipped entirely in autoPlay.
        if (!autoPlay && bonusSlots != null && bonusSlots[layout] != null) {
            short[] slots = bonusSlots[layout];
            for (Actor existing = objectLists[2]; existing != null; existing = existing.next) {
                if (existing.attrs[0] == 11 && (existing.flags & 0x800) == 0 && existing.spawnKey != -1 && existing.spawnKey >> 16 == cellIndex) {
                    slots[(existing.spawnKey >> 8 & 0xff) * 6 + 2] |= 0x80;
                }
            }
            for (int entry = 0; entry < slots.length; entry += 6) {
                if ((slots[entry + 2] & 0x80) == 0) {
                    if (slots[entry + 3] < 0 || slots[entry + 3] >> 8 == cellIndex && doorMask[slots[entry + 3] & 0xf] != 0) {
                        Actor spawned;
                        (spawned = obtainActor(2))
                                .init((byte) 11, slots[entry] + originX, slots[entry + 1] + originY, spriteSheets[2], slots[entry + 2], (byte) 1, 0, -1, -1, 35,
                                -1);
                        spawned.spawnKey = layout & 0xff | (entry / 6 & 0xff) << 8 | (cellIndex & 0xff) << 16;
                    }
                } else {
                    slots[entry + 2] &= ~0x80;
                }
            }
        }
        if (animFrames3 != null && animFrames3[layout] != null) {
            short[] slots = animFrames3[layout];
            for (int list = 0; list < 2; list++) {
                for (Actor existing = objectLists[list]; existing != null; existing = existing.next) {
                    if (existing.attrs[0] == 1 && (existing.flags & 0x800) == 0 && existing.spawnKey != -1 && existing.spawnKey >> 16 == cellIndex) {
                        slots[(existing.spawnKey >> 8 & 0xff) * 5 + 2] |= 0x80;
                    }
                }
            }
            for (int entry = 0; entry < slots.length; entry += 5) {
                // Field 3 of these 5-short slots holds cell + 1 in bits 3 to 10, 0 meaning any
                // cell; bits 1 and 2 suppress spawning. Actors of lists 0 and 1 both mark these
                // slots.
                if ((slots[entry + 2] & 0x80) == 0 && ((slots[entry + 3] >> 3 & 0xff) == 0 || (slots[entry + 3] >> 3 & 0xff) == cellIndex + 1)) {
                    if ((slots[entry + 3] & 2) == 0 && (slots[entry + 3] & 4) == 0) {
                        Actor spawned;
                        (spawned = obtainActor(1)).init((byte) 1, slots[entry] + originX, slots[entry + 1] + originY, spriteSheets[16], slots[entry + 2], (byte) 1, 0);
                        if (slots[entry + 4] == 1) {
                            spawned.flags |= 8;
                        }
                        spawned.spawnKey = layout & 0xff | (entry / 5 & 0xff) << 8 | (cellIndex & 0xff) << 16;
                    }
                } else {
                    slots[entry + 2] &= ~0x80;
                }
            }
        }
        if (crateSlots != null && crateSlots[layout] != null) {
            short[] slots = crateSlots[layout];
            for (Actor existing = objectLists[0]; existing != null; existing = existing.next) {
                if (existing.attrs[0] == 2 && (existing.flags & 0x800) == 0 && existing.spawnKey != -1 && existing.spawnKey >> 16 == cellIndex) {
                    // << 2 is the stride of 4 shorts per crate slot.
                    slots[((existing.spawnKey >> 8 & 0xff) << 2) + 2] |= 0x80;
                }
            }
            for (int entry = 0; entry < slots.length; entry += 4) {
                // Only slots for this cell or for any cell are visited, so marks are cleared only
                // on those.
                if (slots[entry + 3] < 0 || slots[entry + 3] == cellIndex) {
                    if ((slots[entry + 2] & 0x80) == 0) {
                        Actor spawned;
                        (spawned = obtainActor(0)).init((byte) 2, slots[entry] + originX, slots[entry + 1] + originY, spriteSheets[17], slots[entry + 2], (byte) 0, 0);
                        spawned.spawnKey = layout & 0xff | (entry / 4 & 0xff) << 8 | (cellIndex & 0xff) << 16;
                    } else {
                        slots[entry + 2] &= ~0x80;
                    }
                }
            }
        }
    }

    static void addShot(int fromX, int fromY, int toX, int toY, Actor shooter) {
        int slot;
        // hitBoxes holds 6 ints per shot: from x, y, to x, y, shooter rank, then 1; a first field
        // of -1 marks a free slot. hitTargets keeps the shooter at slot / 6.
        for (slot = 0; slot < hitBoxes.length && hitBoxes[slot] != -1; slot += 6) {}
        // all slots busy: reuse the first one
        if (slot >= hitBoxes.length) {
            slot = 0;
        }
        hitBoxes[slot] = fromX;
        hitBoxes[slot + 1] = fromY;
        hitBoxes[slot + 2] = toX;
        hitBoxes[slot + 3] = toY;
        hitBoxes[slot + 4] = shooter.attrs[3];
        hitBoxes[slot + 5] = 1;
        short spread;
        if (shooter == player) {
            // Spread is looked up by the shooter's attrs[3] rank, from assetData for the player
            // and enemySpread for others; both target coordinates are jittered by it.
            spread = assetData[hitBoxes[slot + 4]];
        } else {
            spread = enemySpread[hitBoxes[slot + 4]];
        }
        hitBoxes[slot + 2] += random(-spread, spread);
        hitBoxes[slot + 3] += random(-spread, spread);
        hitTargets[slot / 6] = shooter;
    }

    static void addEffect(int x, int y, int kind) {
        if (!musicOn && kind == 1) {
            return;
        }
        // Kind 0 also applies a blast of 9216 at the point; compact mode passes the player as the
        // last argument, otherwise null.
        if (kind == 0) {
            if (compact) {
                applyBlast(x, y, 0, 9216, player);
            } else {
                applyBlast(x, y, 0, 9216, null);
            }
        }
        int slot;
        // hitFlags holds 4 ints per effect: x, y, kind and a counter starting at 0; -1 marks a
        // free slot. With all slots busy the first is overwritten.
        for (slot = 0; slot < hitFlags.length && hitFlags[slot] != -1; slot += 4) {}
        if (slot == hitFlags.length) {
            slot = 0;
        }
        hitFlags[slot] = x;
        hitFlags[slot + 1] = y;
        hitFlags[slot + 2] = kind;
        hitFlags[slot + 3] = 0;
    }

}
