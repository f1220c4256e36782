import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends Canvas implements Runnable {
    /** Per-update step derived from the global scale. */
    static final int frameStep = 65536 / (scale << 1);

    /** Progress gains, 5 entries (one per power level) for each action. */
    private static byte[] progressGains;

    /** Progress needed to reach the next power level, indexed by power level. */
    private static int[] progressThresholds;

    /** Bonus mask applied for each power level. */
    private static byte[] tierBonusMasks;

    /** Rounds per clip for each weapon slot. */
    private static byte[] clipSizes;

    static short[] particleAngles;
    static short[] attackOffsetsX;
    static short[] attackOffsetsY;
    static short[] attackFrames;
    static int gameState;
    static int focusIndex;

    /** Graphics used by script effects. */
    static Graphics graphics = null;

    /** Current key states. */
    static byte[] keyStates;

    /** Hit rectangles per map cell, 5 ints per rectangle. */
    static int[][] hitRects;

    /** Spawn point (x, y, level) per map cell. */
    private static short[][] spawnPoints;

    static byte[][] sequences;
    static byte[][] altPaths;

    /** Whether movement input is accepted. */
    static boolean inputEnabled;

    static int lifeTimer;
    static boolean paused;

    /** Screen-space camera offset. */
    static int cameraOffsetX;
    static int cameraOffsetY;

    public static boolean soundEnabled;
    private static boolean cutsceneActive;
    private static boolean[] lockFlags;

    /** Player actor. */
    static Actor player;

    /** Ammo per weapon slot: clips in the high 16 bits, rounds in the low 16 bits. */
    static final int[] slotAmmo;

    static short playerHealth;
    static Actor aimTarget;
    private static Actor aimMarker;
    static int spawnIndex;

    /** Current power level (0..5). */
    static int powerLevel;

    private static int powerProgress;
    private static int powerTimer;
    static int bonusCounter;
    static boolean alive;
    static boolean currentSlotRefilled;
    static boolean controlsEnabled;

    /** Index of the current map cell. */
    static int currentCell;

    private static int spawnOffsetX;
    private static int spawnOffsetY;
    private static byte[] keyActions;

    /** HUD parts that need redrawing. */
    public static int dirtyFlags;

    private static short[] itemCounts;
    private static short[][] scripts;

    /** Active trigger, or -1 if none. */
    static int activeTrigger;

    private static int triggerType;
    private static int triggerX;
    private static int triggerY;
    private static int triggerWidth;
    private static int triggerHeight;
    private static int savedTriggerX;
    private static int savedTriggerY;
    private static int savedTriggerWidth;
    private static int savedTriggerHeight;
    static boolean scriptRunning;
    static boolean autoPlay;
    static boolean progressLocked;
    private static int sequenceIndex;
    private static byte sequencePosition;
    static final byte[] actorSequencePositions;
    static final Actor[] slotActors;
    static int triggerStep;
    private static int dialogIndex;
    private static String dialogText;
    private static Actor activeNpc;
    static int sceneCounter;
    private static int triggerDelay;
    static final Actor[] objectLists;
    private static int bonusMask;
    private static int scriptCameraX;
    private static int scriptCameraY;
    private static int scriptCameraSpeedX;
    private static int scriptCameraSpeedY;
    private static byte scriptPhase;
    private static int scriptIndex;
    private static int scriptPosition;
    private static int scriptTimer;
    static Actor cameraTarget;

    /** Whether the two actors lie within 8 pixels vertically and 30 pixels horizontally. */
    private static boolean actorsOverlap(Actor a, Actor b, int sMin, int sMax) {
        if (a == null || b == null) {
            return false;
        }

        // Compare Y coordinate
        int aMin = (a.y >> 8) - 8;
        int aMax = (a.y >> 8) + 8;
        int bMin = (b.y >> 8) - 8;
        int bMax = (b.y >> 8) + 8;
        if (aMax < bMin) {
            return false;
        }
        if (aMin > bMax) {
            return false;
        }

        // Compare X coordinate
        if (((a.x - b.x) >> 8) < -30) {
            return false;
        }
        if (((a.x - b.x) >> 8) > 30) {
            return false;
        }

        return true;
    }

    /** Fire one shot at a point ahead of the player in its facing direction. */
    public static void fireShot() {
        aimMarker.x = player.x;
        aimMarker.y = player.y;
        // The offset is 92 fixed-point units (92/256 of a pixel) per direction unit. directions
        // holds x, y pairs indexed by the facing in attrs[1].
        aimMarker.x += Actor.directions[player.attrs[1] << 1] * 92;
        aimMarker.y += Actor.directions[(player.attrs[1] << 1) + 1] * 92;
        aimTarget = aimMarker;
        player.fireAt(aimMarker);
    }

    /**
     * Add power progress for the given action and raise the power level when its threshold is reached.
     * @param stage action index; 9 and above are special pickups, 12 raises the level directly.
     */
    static void updateProgress(int stage) {
        if (lockFlags[3]) {
            return;
        }
        // Parses as (not alive and flag 0x8000 set) or progressLocked, so progressLocked alone
        // blocks every gain.
        if (!alive && (player.flags & 0x8000) != 0 || progressLocked) {
            return;
        }
        // Stage 3 still counts while movement input is disabled; every other stage needs input.
        if (stage != 3 && !inputEnabled) {
            return;
        }
        // A positive timer is cleared by any gain attempt that gets this far, even one that then
        // changes nothing.
        if (powerTimer > 0) {
            powerTimer = 0;
        }
        if (powerLevel == 5) {
            return;
        }
        // Stages 9 to 11 only act at level 0. At any higher level they change nothing except the
        // timer reset above.
        if (stage >= 9) {
            if (stage == 12) {
                powerLevel++;
                powerTimer = -2000;
                // Stage 12 never goes past level 4, while ordinary gains can reach 5.
                powerLevel = Math.min(powerLevel, 4);
                dirtyFlags |= 0x10;
                powerProgress = progressThresholds[powerLevel];
                bonusMask = tierBonusMasks[powerLevel];
                return;
            }
            if (powerLevel == 0) {
                // First pickup from an empty level.
                powerLevel = 1;
                powerTimer = -2000;
                dirtyFlags |= 0x10;
                powerProgress = 140;
                showMessage(getText(61) + powerLevel, 0, true);
                bonusMask = tierBonusMasks[powerLevel];
                return;
            }
        } else if ((powerProgress += progressGains[stage * 5 + powerLevel]) >= progressThresholds[powerLevel]) {
            powerLevel++;
            powerTimer = -2000;
            dirtyFlags |= 0x10;
            showMessage(getText(61) + powerLevel, 0, true);
            bonusMask = tierBonusMasks[powerLevel];
        }
    }

    /** Apply an item's effect with its pickup sound. */
    static void useItem(int id, int amount) {
        applyEffect(id, amount, true);
    }

    /**
     * Perform the pickup effect and show its message.
     */
    private static void applyEffect(int id, int amount, boolean animate) {
        // Read before the switch. Ammo, the random item, the power drop and health all show this
        // text at the end, while score shows its own message and returns.
        String message = getText(id + 50);
        if (animate) {
            requestMusic(6);
        }
        switch (id) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                // Weapon ammo: add clips to the matching slot.
                int count = id + 1;
                int total = slotAmmo[count];
                int added = amount;
                int updated;
                if (total == 0) {
                    // An empty slot loads one clip at once: amount 3 with a clip size of 30 gives
                    // 2 spare clips and 30 rounds.
                    updated = ((added - 1) << 16) | clipSizes[count];
                    if (count == player.attrs[3]) {
                        currentSlotRefilled = true;
                    }
                } else {
                    int rounds = total & 0xffff;
                    int clips = total >> 16;
                    // Spare clips are capped at 4095, and the rounds already in the slot are kept.
                    updated = rounds + (Math.min(clips + added, 4095) << 16);
                }
                slotAmmo[count] = updated;
                // Only switches up to a higher slot, and only while alive.
                if (alive && player.attrs[3] < count && count <= 5) {
                    player.attrs[3] = (byte) count;
                }
                dirtyFlags |= 4;
                break;
            }
            case 6:
                addScore(amount);
                showMessage(intToDollarString(amount) + " " + getText(56), 0, false);
                return;
            case 7: {
                int type = randomRange(0, 7);
                int delta = randomRange(1, 16);
                // Only the second value of each itemCounts pair is raised.
                itemCounts[(type << 1) + 1] += delta;
                break;
            }
            case 8:
                // Drop one power level.
                powerLevel--;
                dirtyFlags |= 0x10;
                // Dropping from level 0 or 1 empties progress. Otherwise progress starts at the
                // new level's threshold.
                if (powerLevel <= 0) {
                    powerProgress = 0;
                    powerLevel = 0;
                } else {
                    powerProgress = progressThresholds[powerLevel];
                    showMessage(getText(61) + powerLevel, 0, true);
                }
                bonusMask = tierBonusMasks[powerLevel];
                break;
            case 9:
                // Restore health, capped at 300 or at the player's maximum.
                player.stats[0] += 30;
                // Healing is capped at 300 while SmsPurchase.smsFailed is set, otherwise at
                // stats[1].
                if (SmsPurchase.smsFailed) {
                    if (player.stats[0] > 300) {
                        player.stats[0] = 300;
                    }
                } else if (player.stats[0] > player.stats[1]) {
                    player.stats[0] = player.stats[1];
                }
                playerHealth = player.stats[0];
                dirtyFlags |= 2;
                break;
            default:
                break;
        }
        showMessage(message, 0, false);
    }

    /**
     * Find the hit rectangle of the current cell that the player touches.
     * @return The rectangle's index if found; -1 otherwise.
     */
    private static int findHitIndex() {
        // No hits are reported during auto play.
        if (autoPlay) {
            return -1;
        }
        if (hitRects == null) {
            return -1;
        }
        int[] rects = hitRects[currentCell];
        if (rects == null) {
            return -1;
        }
        for (int m = 0; m < rects.length; m += 5) {
            if (player.intersects(rects[m] << 8,
                    rects[m + 1] << 8,
                    (rects[m] + (rects[m + 4] & 0xffff)) << 8,
                    (rects[m + 1] + (rects[m + 4] >>> 16)) << 8)) {
                // Returns the rectangle index, not the int offset.
                return m / 5;
            }
        }
        return -1;
    }

    /**
     * Put the player back at its start position.
     */
    static void resetPosition() {
        placeAtSpawn();
    }

    /**
     * Place the player at the spawn location and move the camera to it.
     */
    private static void placeAtSpawn() {
        if (spawnIndex != -1) {
            int map = currentCell;
            short x = spawnPoints[map][0];
            short y = spawnPoints[map][1];
            short level = spawnPoints[map][2];
            int spawnX = x + spawnOffsetX;
            int spawnY = y + spawnOffsetY;
            player.x = spawnX << 8;
            player.y = spawnY << 8;
            player.setState(0);
            player.attrs[17] = 0;
            player.setLevel(level);
        } else {
            abortScript();
            activeTrigger = -1;
            triggerDelay = 0;
            triggerStep = 0;
            // Without a spawn point the player is pushed 54 pixels (13824 / 256) to the right.
            player.x += 13824;
        }

        // Position camera to target the player.
        setCameraPosition(player.x - 30720, player.y - 34432);

        dirtyFlags |= 0xff;
        removeCollidingUnits(player);
    }

    /** Find the action of the first pressed key, or -1 if none. */
    private static int findActiveIndex() {
        for (int m = 0; m < keyStates.length; m++) {
            // Negative keyActions entries are unbound keys. The first pressed bound key in array
            // order wins.
            if (keyActions[m] >= 0 && keyStates[m] != 0) {
                // Flag 0x400 is cleared whenever a key is found and no action is active.
                if (!player.isActionActive(false)) {
                    player.flags &= ~0x400;
                }
                return keyActions[m];
            }
        }
        return -1;
    }

    /** Check the active trigger and advance the script when it completes. Return true while a script runs. */
    private static boolean updateState() {
        if (activeTrigger >= 0) {
            // While a delay is pending no completion check runs, but a running script still
            // reports true.
            if (triggerDelay == 0) {
                boolean done = false;
                switch (triggerType) {
                    case 1:
                    case 3:
                    case 4:
                    case 16:
                    case 32:
                        done = canUseItem() && activeNpc == null;
                        break;
                    case 2:
                        // Done once no object in list 2 still has flag 0x800.
                        if (canUseItem()) {
                            done = true;
                            for (Actor npc = objectLists[2]; npc != null; npc = npc.next) {
                                if ((npc.flags & 0x800) != 0) {
                                    done = false;
                                    break;
                                }
                            }
                        }
                        break;
                    case 8:
                        done = canUseItem() && player.intersects(triggerX, triggerY,
                                triggerX + (triggerWidth << 8), triggerY + (triggerHeight << 8));
                        break;
                    case 24:
                        // Done once no type-2 object in list 0 still has flag 0x800.
                        if (canUseItem()) {
                            done = true;
                            for (Actor npc = objectLists[0]; npc != null; npc = npc.next) {
                                if (npc.attrs[0] == 2 && (npc.flags & 0x800) != 0) {
                                    done = false;
                                    break;
                                }
                            }
                        }
                        break;
                    case 48:
                        // Dialog ends once the NPC's read position reaches the end of its
                        // sequence.
                        if (activeNpc.attrs[16] >= sequences[activeNpc.attrs[2]].length && canUseItem()) {
                            dialogIndex = -1;
                            dialogText = "";
                            done = true;
                        }
                        break;
                    case 88:
                        if (player.intersects(triggerX, triggerY,
                                triggerX + (triggerWidth << 8), triggerY + (triggerHeight << 8))) {
                            // Each sequence entry starts with a length byte, so this skips the
                            // length byte and its data. With [2, a, b, 1, c], position 0 becomes
                            // 3, then 5, and 5 ends the sequence.
                            sequencePosition += sequences[sequenceIndex][sequencePosition] + 1;
                            int slot;
                            // Find the player's slot among the slot actors.
                            for (slot = 0; slotActors[slot] != player; slot++) {
                            }
                            actorSequencePositions[slot] = sequencePosition;
                            if (sequencePosition >= sequences[sequenceIndex].length) {
                                done = true;
                                break;
                            }
                            loadSequenceStep();
                            showMessage(getText(105), 1, true);
                            // Keeps the rectangle just reached before the next track segment
                            // begins.
                            savedTriggerX = triggerX;
                            savedTriggerY = triggerY;
                            savedTriggerWidth = triggerWidth;
                            savedTriggerHeight = triggerHeight;
                            beginTrackSegment();
                        }
                        break;
                    case 112: {
                        // Cutscene script.
                        if ((player.flags & 0x100) == 0) {
                            player.setState(0);
                        }
                        player.update();
                        // A negative lifeTimer forces flag 8 on and flag 0x10 off for the player
                        // during the cutscene.
                        if (lifeTimer < 0) {
                            player.flags &= ~0x18;
                            player.flags |= 8;
                        }
                        short[] cmds = scripts[scriptIndex];
                        boolean finished;
                        // A negative state on key 14 skips the rest of the script and snaps the
                        // camera onto the player.
                        if (keyStates[14] < 0) {
                            // Skip the script.
                            scriptPhase = 0;
                            cameraTarget = player;
                            scriptCameraX = cameraTarget.getX() - 30720;
                            scriptCameraY = cameraTarget.getY() - 34432;
                            scriptCameraSpeedX = 0;
                            scriptCameraSpeedY = 0;
                            setCameraPosition(scriptCameraX, scriptCameraY);
                            scriptPosition = cmds.length;
                            finished = true;
                        } else if (scriptPosition >= cmds.length) {
                            scriptPhase = 0;
                            cameraTarget = player;
                            finished = true;
                        } else if (scriptPhase == 2) {
                            finished = false;
                        } else {
                            switch (cmds[scriptPosition + 1]) {
                                case 0:
                                case 1:
                                case 2:
                                    setCameraPosition(scriptCameraX, scriptCameraY);
                                    scriptPhase = 3;
                                    finished = runScriptStep();
                                    break;
                                case 6:
                                    if (cameraTarget == null) {
                                        finished = true;
                                        break;
                                    }
                                    updateCameraTarget();
                                    // A non-positive argument waits for the target's animation to
                                    // end instead of counting down.
                                    if (cmds[scriptPosition + 2] <= 0) {
                                        // Wait until the target's animation ends.
                                        if (cameraTarget.attrs[2] != -1) {
                                            finished = false;
                                        } else {
                                            finished = runScriptStep();
                                        }
                                        break;
                                    }
                                    // Each update takes 100 off the timer, and the step ends once
                                    // it reaches 0 or below.
                                    scriptTimer -= 100;
                                    if (scriptTimer > 0) {
                                        finished = false;
                                    } else {
                                        finished = runScriptStep();
                                    }
                                    break;
                                case 7:
                                    scriptTimer -= 100;
                                    if (scriptTimer > 0) {
                                        finished = false;
                                    } else {
                                        finished = runScriptStep();
                                    }
                                    break;
                                case 8:
                                    // Shrink the visible area towards the center.
                                    scriptTimer++;
                                    // Runs while scriptTimer * 3 < 80, that is for timer values up
                                    // to 26, then takes the next step. At timer 10 the clip is
                                    // 150x160 at (45, 80) inside the 240x256 area that starts at y
                                    // 32.
                                    if (scriptTimer * 3 < 80) {
                                        int clipWidth = 240 - 240 * scriptTimer * 3 / 80;
                                        int clipHeight = 256 - 256 * scriptTimer * 3 / 80;
                                        int clipX = 0 + (240 - clipWidth) / 2;
                                        int clipY = 32 + (256 - clipHeight) / 2;
                                        // The whole area is blackened each frame before clipping,
                                        // so later drawing only reaches the shrinking centre.
                                        graphics.setClip(0, 32, 240, 256);
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 32, 240, 256);
                                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                        finished = false;
                                    } else {
                                        finished = runScriptStep();
                                    }
                                    break;
                                case 9:
                                    finished = false;
                                    break;
                                default:
                                    finished = runScriptStep();
                                    break;
                            }
                        }
                        if (finished) {
                            scriptRunning = false;
                            cutsceneActive = false;
                            // The whole HUD is redrawn once the cutscene ends.
                            dirtyFlags = 255;
                            done = true;
                        }
                        break;
                    }
                    case 168:
                        // Done once no object in list 2 has flag 0x800 without flag 0x1000.
                        done = true;
                        for (Actor npc = objectLists[2]; npc != null; npc = npc.next) {
                            if ((npc.flags & 0x800) != 0 && (npc.flags & 0x1000) == 0) {
                                done = false;
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                if (done) {
                    // Only the area trigger shows text 105 on completion. The sequence trigger
                    // shows it on each step instead.
                    if (triggerType == 8) {
                        showMessage(getText(105), 1, true);
                    }
                    stepScript();
                }
            }
            if (scriptRunning) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reload empty slots: a slot with no rounds left but spare clips uses one clip.
     */
    public static void normalizeTimers() {
        // Slot 0 holds no ammo and is never reloaded. Slots with rounds left or no spare clips are
        // skipped below.
        for (int m = 1; m < 6; m++) {
            int stage = slotAmmo[m];
            if ((stage & 0xffff) != 0) {
                continue;
            }
            if ((stage & ~0xffff) == 0) {
                continue;
            }
            // Example: 3 spare clips and 0 rounds (0x00030000) with a clip size of 30 becomes 2
            // clips and 30 rounds (0x0002001E).
            stage = stage - (1 << 16);
            stage = stage & ~0xffff;
            stage += clipSizes[m];
            slotAmmo[m] = stage;
        }
    }

    /**
     * Switch to the next slot with ammo in the given direction.
     * @param unit step added to the slot index.
     * @return true when the new slot is 5, which fires a shot at once.
     */
    private static boolean cycleSlot(int unit) {
        if ((player.flags & 8) == 8) {
            player.flags &= ~8;
        }
        byte old = player.attrs[3];
        do {
            player.attrs[3] = (byte) (player.attrs[3] + unit);
            player.attrs[3] = (byte) (player.attrs[3] % 6);
        } while (player.attrs[3] != 0 && slotAmmo[player.attrs[3]] <= 0 && old != player.attrs[3]);
        dirtyFlags |= 4;
        // No other slot found: fall back to slot 0.
        if (player.attrs[3] == old) {
            player.attrs[3] = 0;
        }

        // Selecting slot 5 fires straight away and reports it to the caller.
        if (player.attrs[3] == 5) {
            fireShot();
            return true;
        }
        return false;
    }
}
