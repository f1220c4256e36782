import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs one frame per updateAndPaint call: input, cheats, camera or scope, mission
 * rules, world and HUD drawing, and touch buttons. The frame is 240x320 with an 18-pixel HUD strip
 * on top, the play area at 18..287 (269 high) and a 33-pixel panel at the bottom.
 */
public final class GameEngine extends Canvas implements Runnable {

  static int fixedScale = 100;
  /**
   * Computed once when the class initialises: 65536 / (100 << 1) = 327. Changing fixedScale later
   * does not change this value.
   */
  static final int FIXED_STEP = 65536 / (fixedScale << 1);
  private static byte[] ammoBaseValues;
  static short[] firstShortTable;
  static short[] secondShortTable;
  static short[] thirdShortTable;
  static short[] fourthShortTable;
  static int gameState;
  private static int menuMode;
  private static boolean demoMode = false;
  static boolean primaryOption = true;
  static boolean secondaryOption = true;
  private static int[] keyButtonRgb;
  private static int[] keyButtonPressedRgb;
  private static int keyButtonWidth;
  private static int keyButtonHeight;
  static Graphics graphics = null;
  /**
   * The code reads a negative entry as a fresh press and a positive entry as a held key whose
   * value scales the scope thrust.
   */
  static byte[] keyStates;
  private static long currentTime;
  static long frameCount = 0L;
  private static long inactiveTime = 0L;
  private static long playTime = 0L;
  /**
   * Each area is a flat list of 7 ints per node: x at +0, y at +1 and direction bits at +2.
   */
  static int[][] navNodes;
  static byte[][] byteTables;
  static SpriteSheet[] sprites;
  static int animationTick;
  static int effectTick;
  static int blinkTick;
  private static int aimCounter;
  static boolean flashAim;
  static int viewOffsetX;
  static int viewOffsetY;
  private static int shakeTimer;
  private static int fadeCounter;
  private static int hintFrames;
  private static long demoStartTime;
  private static boolean waitingForContinue;
  public static boolean paused;
  public static boolean overlayActive;
  private static Graphics savedGraphics;
  private static boolean pauseButtonVisible;
  private static int shakeX;
  private static int shakeY;
  private static int cheatIndex;
  private static boolean[] cheatFlags;
  private static int[] cheatCode;
  private static int[] cheatKeys;
  static Actor player;
  static Actor partner;
  static byte campaign;
  static byte primaryByte;
  static byte secondaryByte;
  static byte tertiaryByte;
  static byte quaternaryByte;
  static short stateShort;
  /**
   * Each entry packs two 16-bit fields; the cheat below adds to the upper one and resets the lower
   * one.
   */
  static final int[] ammo;
  static int counterValue;
  static Actor crosshair;
  static Actor targetActor;
  static int displayedScore;
  private static int scoreDelta;
  private static int scoreBlinkTimer;
  static int credits;
  static boolean vehicleMode;
  static boolean menuOpen;
  static boolean timedRun;
  static boolean tutorialMode;
  static boolean mapOpen;
  static boolean controlsLocked;
  static final int[] layerIds;
  static final int[] layerSheets;
  private static int messageBoxTop;
  static SpriteSheet hudSprites;
  static SpriteSheet font;
  static SpriteSheet uiSprites;
  private static SpriteSheet buttonSprites;
  private static String[] messages;
  private static int[] messageTypes;
  private static int messageCount;
  private static int messageTimer;
  /**
   * Bits mark HUD parts to repaint: 0x10 score, 1 message and credits, 4 weapon and ammo, 2 and
   * 0x100 the middle panel. 255 repaints everything.
   */
  public static int dirtyFlags;
  public static int statusY;
  public static boolean introActive;
  private static long introTime;
  private static int introStep;
  private static int introBarHeight;
  static final short[] shortConstants;
  static int missionState;
  private static int missionType;
  static boolean cutsceneActive;
  static boolean altHud;
  static boolean scopeMode;
  private static byte altHudCount;
  static final Actor[] actorPool;
  static int missionTimer;
  private static int progressValue;
  private static String progressLabel;
  private static int progressMax;
  private static boolean progressVisible;
  private static Actor missionTarget;
  static String dialogText;
  private static int markerCol;
  private static int markerRow;
  private static String markerText;
  private static int sequenceState;
  /**
   * Two status bits per mission, four missions per byte; mission 9 uses byte 2, bits 2..3.
   */
  private static final byte[] missionStatus;
  static int scopeX;
  static int scopeY;
  private static int scopeWidth;
  private static int scopeHeight;
  private static int scopeBounceSpeed;
  private static int scopeBounce;
  private static int scopePosX;
  private static int scopePosY;
  private static int scopeMarginX;
  private static int scopeMarginY;
  private static int scopeVelX;
  private static int scopeVelY;
  private static byte scopeRounds;
  private static byte scopeRoundsPerClip;
  private static byte scopeClips;
  private static short timedRunLimit;
  private static short timerCap;
  private static Image scopeOverlay;
  private static Actor scopeTarget;
  static final Actor[] collisionActors;
  /**
   * Triples of shorts; the first two of a triple are a sheet index and a frame.
   */
  private static short[] spawnTable;
  private static int mapWidth;
  private static int mapHeight;
  private static Image backBuffer;
  static Graphics backGraphics;
  private static int bufferTileX;
  private static int bufferTileY;
  static int cameraX;
  static int cameraY;
  static int cameraFixedX;
  static int cameraFixedY;
  private static int cameraTargetX;
  private static int cameraTargetY;
  private static int cameraSpeedX;
  private static int cameraSpeedY;
  private static byte cameraMode;
  public static byte cameraHold;

  private static void drawLoadingBar(int progress) {
    // The bar is 232 pixels wide (x 4..236), so progress is clamped to that width.
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(backBuffer, 0, 0, 20);
    if (progress > 232) {
      progress = 232;
    }
    graphics.setColor(15512319);
    graphics.fillRect(4, 311, 232, 2);
    graphics.setColor(15538979);
    graphics.fillRect(4, 311, progress, 2);
  }

  // Finds the nearest node of the area lying in the given direction (0..3) from the node at nodeOffset;
  // returns node index in the low byte and area in the high byte, or -1.
  private static short findNeighbourNode(int area, int nodeOffset, int direction) {
    // Each direction has its own enable bit at 1 << (direction * 2), which is bit 0, 2, 4 or 6.
    if ((navNodes[area][nodeOffset + 2] & 1 << (direction << 1)) == 0) {
      return -1;
    }
    int originX = navNodes[area][nodeOffset];
    int originY = navNodes[area][nodeOffset + 1];
    // Distances are squared, so this start value is larger than any real candidate. With strict
    // '<', ties keep the node found first.
    int bestDistance = 268435455;
    byte bestNode = -1;
    byte areaByte = (byte) area;
    // Only nodes on the same row (directions 0 and 2) or the same column (1 and 3), on the
    // requested side, are candidates. A node at the origin's own position qualifies in every
    // direction.
    for (int offset = 0; offset < navNodes[area].length; offset += 7) {
      if (offset != nodeOffset) {
        switch (direction) {
          case 0:
            if (navNodes[area][offset + 1] == originY && navNodes[area][offset] >= originX) {
              break;
            }
            continue;
          case 1:
            if (navNodes[area][offset] == originX && navNodes[area][offset + 1] <= originY) {
              break;
            }
            continue;
          case 2:
            if (navNodes[area][offset + 1] == originY && navNodes[area][offset] <= originX) {
              break;
            }
            continue;
          case 3:
            if (navNodes[area][offset] == originX && navNodes[area][offset + 1] >= originY) {
              break;
            }
            continue;
          default:
            break;
        }
        int dx = navNodes[area][offset] - originX;
        int dy = navNodes[area][offset + 1] - originY;
        int distance = dx * dx + dy * dy;
        if (distance < bestDistance) {
          bestDistance = distance;
          bestNode = (byte) (offset / 7);
        }
      }
    }
    if (bestNode == -1) {
      return -1;
    }
    // The index is stored as a byte, so callers must read it back with & 0xff.
    return (short) (bestNode & 0xff | (areaByte & 0xff) << 8);
  }

  private static void updateAndPaint() {
    pauseButtonVisible = true;
    if (waitingForContinue) {
      // Any tap is sent as Canvas KEY_NUM5 (53), the same as pressing 5.
      if (wasTapped(0, 0, 240, 320)) {
        pressKey(53);
        releaseKey(53);
      }
      if (keyStates[6] >= 0) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        font.setStyle(3);
        font.setPalette(1);
        font.drawText(graphics, 236, 120, 160, 3);
        // Blinks with 8 frames on and 8 frames off.
        if ((frameCount & 8L) == 0L) {
          font.setPalette(0);
          font.drawText(graphics, 64, 120, 280, 17);
        }
        return;
      }
      waitingForContinue = false;
      demoStartTime = 0L;
      return;
    }
    if (demoMode && sequenceState == 0) {
      // A fadeCounter of 0 means the demo fade has finished. Moving it to -1 starts the end-screen
      // timer exactly once.
      if (fadeCounter == 0) {
        fadeCounter--;
        demoStartTime = System.currentTimeMillis();
      } else if (fadeCounter == -1) {
        // If the clock jumps backwards, the timer restarts instead of running for a negative time.
        if (currentTime < demoStartTime) {
          demoStartTime = currentTime;
        }
        // Demo end screen stays up for ten seconds
        if (currentTime - demoStartTime < 10000L) {
          graphics.setClip(0, 0, 240, 320);
          graphics.setColor(0);
          graphics.fillRect(0, 0, 240, 320);
          sprites[17].drawModule(graphics, 5, 90, 20, 0, 0, 0);
          sprites[17].drawModule(graphics, 5, 120, 20, 0, 0, 0);
          sprites[17].drawModule(graphics, 5, 150, 20, 0, 0, 0);
          int style = font.getStyle();
          font.setStyle(4);
          font.drawText(graphics, 242, 120, 160, 3);
          font.setStyle(style);
          graphics.drawImage(Actor.logoImage, 72, 310, 20);
          sprites[2].drawFrame(graphics, 0, 0, 80, 310, 0, 0, 0);
          // Index of the last triple in spawnTable; for 12 entries this is 9.
          int last = (spawnTable.length / 3 - 1) * 3;
          short sheet = spawnTable[last];
          short frame = spawnTable[last + 1];
          sprites[sheet].drawFrame(graphics, frame << 4, 0, 160, 290, 0, 0, 0);
          return;
        }
        // Zeroing demoStartTime makes the state change happen only once.
        if (demoStartTime > 0L) {
          demoMode = true;
          changeState(6);
          menuMode = 2;
          demoStartTime = 0L;
        }
        return;
      }
    }
    if (!paused) {
      animationTick++;
      blinkTick++;
      effectTick++;
      if (cheatFlags[0]) {
        graphics.setColor(0);
        graphics.fillRect(0, 80, 240, 160);
        graphics.setColor(16777215);
        graphics.drawString("Mission unlocking", 120, 80, 17);
        // Missions are numbered 0..59, 30 per campaign; the cursor counts within the current
        // campaign.
        graphics.drawString(new StringBuffer().append("Unlock #").append(cheatIndex + campaign * 30).toString(), 120, 150, 17);
        graphics.drawString(getText(264 + cheatIndex), 120, 170, 17);
        if (keyStates[5] < 0) {
          if (--cheatIndex < 0) {
            cheatIndex = 29;
          }
        } else if (keyStates[7] < 0) {
          cheatIndex = (cheatIndex + 1) % 30;
        } else if (keyStates[6] < 0) {
          // Missions before the chosen one become completed, the chosen one open, the rest locked
          for (int mission = 0; mission < 60; mission++) {
            int status;
            if (mission < cheatIndex + campaign * 30) {
              status = 2;
            } else if (mission == cheatIndex + campaign * 30) {
              status = 1;
            } else {
              status = 0;
            }
            // Clears the mission's two bits before writing the new status; without the clear, old
            // bits would be ORed in.
            missionStatus[mission / 4] &= (byte) ~(3 << (mission % 4 << 1));
            missionStatus[mission / 4] |= (byte) (status << (mission % 4 << 1));
          }
          cheatFlags[0] = false;
          cheatIndex = 0;
          saveProgress(true);
        } else if (keyStates[1] < 0) {
          cheatFlags[0] = false;
          cheatIndex = 0;
        }
      } else {
        keyLoop:
        for (int key = 0; key < 15; key++) {
          if (keyStates[key] < 0) {
            // cheatIndex counts keys of cheatCode matched so far. Once the whole code has been
            // entered, the next key chooses a cheat from cheatKeys. A key with no cheat keeps the
            // code armed.
            if (cheatIndex >= cheatCode.length) {
              for (int cheat = 0; cheat < 11; cheat++) {
                if (key == cheatKeys[cheat]) {
                  switch (cheat) {
                    case 0: {
                      cheatFlags[cheat] = true;
                      cheatIndex = 0;
                      // Places the cursor on the first mission from this campaign on whose status
                      // has bit 0 set. cheatIndex then stays as the cursor, so this case leaves
                      // keyLoop without resetting it.
                      for (int mission = campaign * 30; mission < 60; mission++) {
                        int status = (missionStatus[mission / 4] & 0xff) >> (mission % 4 << 1) & 3;
                        if ((status & 1) == 1) {
                          cheatIndex = mission - campaign * 30;
                          break;
                        }
                      }
                      break keyLoop;
                    }
                    case 1:
                    case 2:
                    case 3:
                    case 9:
                      cheatFlags[cheat] = !cheatFlags[cheat];
                      if (cheat == 3) {
                        scoreDelta = 0;
                        displayedScore = 0;
                      }
                      break;
                    case 4:
                      for (int weapon = 1; weapon < 6; weapon++) {
                        // 262144 is 4 << 16: adds 4 to the upper field, then replaces the lower
                        // field with the weapon's base value. Weapon 1 ends with its upper field
                        // cleared.
                        ammo[weapon] += 262144;
                        ammo[weapon] &= ~0xffff;
                        ammo[weapon] += ammoBaseValues[weapon];
                      }
                      ammo[1] &= 0xffff;
                      break;
                    case 5:
                      addCredits(100000);
                      break;
                    case 6: {
                      Actor spawned = allocateActor(3);
                      // Positions are in 8.8 fixed point, so >> 8 gives pixels. The spawn uses the
                      // last spawnTable triple, and state[14] records that triple's index.
                      spawned.init((byte) 6, (player.x >> 8) + randomRange(-10, 11), (player.y >> 8) + randomRange(10, 20),
                          sprites[spawnTable[spawnTable.length - 3]], spawnTable[spawnTable.length - 2], (byte) 1, 3, 3300, 500,
                          40, -1);
                      spawned.state[1] = (byte) (randomRange(0, 4) << 2);
                      spawned.flags |= 0x100000;
                      spawned.state[14] = (byte) ((spawnTable.length - 3) / 3);
                      spawned.activate();
                      break;
                    }
                    case 7:
                      if (missionState >= 0) {
                        skipMission();
                      }
                      break;
                    case 8:
                      if (missionState >= 0) {
                        endMission();
                      }
                      break;
                    default:
                      break;
                  }
                  cheatIndex = 0;
                  continue keyLoop;
                }
                dirtyFlags = 255;
              }
              continue;
            }
            // A wrong key restarts the code from the beginning.
            if (key == cheatCode[cheatIndex]) {
              cheatIndex++;
            } else {
              cheatIndex = 0;
            }
          }
        }
      }
    }
    // While paused the frame is still drawn (pause screen), but the cheat menu and isBlocked()
    // suppress it.
    if (!cheatFlags[0] && !isBlocked() || paused) {
      beginFrame();
      // shakeTimer counts down to -1. While it is still running, the screen is cleared so that
      // translated drawing leaves no stale edges.
      if (!paused && shakeTimer >= 0) {
        shakeTimer--;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (shakeTimer > 0 && !menuOpen && !mapOpen) {
          // The magnitude is 0..6 pixels, and bits 0 and 1 of the timer flip the signs. For
          // example, 9 gives 9/2%7 = 4, so x = -4 and y = 4.
          int offsetX = shakeTimer / 2 % 7;
          int offsetY = shakeTimer / 2 % 7;
          if ((shakeTimer & 1) == 1) {
            offsetX = -offsetX;
          }
          if ((shakeTimer & 2) == 2) {
            offsetY = -offsetY;
          }
          shakeX = offsetX;
          shakeY = offsetY;
        } else {
          clearShake();
        }
        dirtyFlags = 255;
      }
      if (!cutsceneActive && missionState >= 0 && !altHud && (progressValue >= 0 || sequenceState == 0 && missionTimer > 0)) {
        if (scopeMode) {
          graphics.setClip(0, 12, 240, 275);
        } else {
          graphics.setClip(0, 30, 240, 257);
        }
      }
      if (scopeMode && dialogText != "" && sequenceState == 0) {
        graphics.setClip(0, 18, 240, 264 + messageBoxTop - SpriteSheet.lineHeight - 4);
      } else {
        graphics.setClip(0, 18, 240, 269);
      }
      savedGraphics = null;
      if (!tutorialMode) {
        Actor.cameraLocked = false;
      }
      if (!scopeMode) {
        if (!paused && !Actor.cameraLocked) {
          // 768 is 3 pixels in 8.8 fixed point. Within that distance the camera stops, and a
          // mode-2 pan is marked finished by switching to mode 3.
          if (Math.abs(cameraFixedX - cameraTargetX) < 768 && Math.abs(cameraFixedY - cameraTargetY) < 768) {
            cameraSpeedX = 0;
            cameraSpeedY = 0;
            refreshTiles();
            if (cameraMode == 2) {
              cameraMode = 3;
            }
          } else if (--cameraHold >= 0 || cameraMode != 0 || (player.flags & 8) != 0 || player.velX != 0 || player.velY != 0 || bufferTileX == -1 || bufferTileY == -1) {
            int previousX = cameraFixedX;
            int previousY = cameraFixedY;
            cameraFixedX += cameraSpeedX * 100;
            cameraFixedY += cameraSpeedY * 100;
            if (cameraMode == 2) {
              if (Math.abs(cameraFixedX - cameraTargetX) <= Math.abs(cameraSpeedX * 100)) {
                // When the next step would overshoot, speed is cut so that one step (speed*100)
                // covers half the remaining distance.
                cameraSpeedX = (cameraTargetX - cameraFixedX) / 200;
              }
              if (Math.abs(cameraFixedY - cameraTargetY) <= Math.abs(cameraSpeedY * 100)) {
                cameraSpeedY = (cameraTargetY - cameraFixedY) / 200;
              }
            } else {
              // Eases 1/9 of the remaining distance per frame; 900 units away moves 100.
              cameraFixedX += (cameraTargetX - cameraFixedX) * 100 / 900;
              cameraFixedY += (cameraTargetY - cameraFixedY) * 100 / 900;
            }
            cameraFixedX = Math.max(0, cameraFixedX);
            cameraFixedY = Math.max(0, cameraFixedY);
            // Shift binds looser than minus, so this is (mapWidth - 241) << 8; a 1000-pixel map
            // caps at 759 << 8.
            cameraFixedX = Math.min(cameraFixedX, mapWidth - 240 - 1 << 8);
            cameraFixedY = Math.min(cameraFixedY, mapHeight - 269 - 1 << 8);
            // Keep the player on screen while driving
            if (cameraMode == 0 && vehicleMode && (Math.abs(cameraFixedX - player.getX() + 30720) > 30720 && player.getX() > 0 && player.getX() < mapWidth << 8
                || Math.abs(cameraFixedY - player.getY() + 34432) > 34432 && player.getY() > 0 && player.getY() < mapHeight << 8)) {
              // Undoes this frame's move rather than letting the player leave the view. 30720 is
              // 120 << 8 (half of 240) and 34432 is 134.5 << 8 (half of 269).
              cameraSpeedX = 0;
              cameraSpeedY = 0;
              cameraFixedX = previousX;
              cameraFixedY = previousY;
            }
            cameraX = cameraFixedX >> 8;
            cameraY = cameraFixedY >> 8;
            refreshTiles();
          }
        }
        viewOffsetX = -cameraX;
        // The +18 skips the top HUD strip.
        viewOffsetY = -cameraY + 18;
      } else {
        dirtyFlags |= 0xff;
        setTint(true, 0);
        scopeTarget = null;
        if (!paused) {
          // Scope position is 8.8 fixed point over twice the screen size. 122880 is 480 << 8 and
          // 137728 is 538 << 8 (2 * 269). It is drawn at half scale: scopeX / 2.
          scopePosX += scopeVelX * 100;
          scopePosY += scopeVelY * 100;
          if (scopePosX < 0) {
            scopePosX = 0;
          } else if (scopePosX + (scopeMarginX << 1) >= 122880) {
            scopePosX = 122880 - (scopeMarginX << 1) - 1;
          }
          if (scopePosY < 0) {
            scopePosY = 0;
          } else if (scopePosY + (scopeMarginY << 1) >= 137728) {
            scopePosY = 137728 - (scopeMarginY << 1) - 1;
          }
          if (scopeBounceSpeed <= 0 && scopeBounce <= 0) {
            if (scopeBounce < 0) {
              scopeBounce = 0;
              scopeBounceSpeed = 0;
            }
          } else {
            // The bounce falls by 7 per frame. Below 6912 (27 << 8), speed also loses 2/5 each
            // frame until both reach zero.
            scopeBounce += scopeBounceSpeed * 100;
            scopeBounceSpeed -= 7;
            if (scopeBounce < 6912) {
              scopeBounceSpeed -= (scopeBounceSpeed << 1) / 5;
            }
          }
          // Sway of the scope, halved while it is being moved
          int swayX = sine((int) (frameCount & 0xffffL) * 10) / 2;
          int swayY = sine(64 - (int) (frameCount & 0xffffL) * 15) / 2;
          if (scopeVelX != 0 || scopeVelY != 0) {
            swayX /= 2;
            swayY /= 2;
          }
          scopePosX += swayX;
          scopePosY += swayY;
          scopeX = scopePosX >> 8;
          scopeY = scopePosY - scopeBounce >> 8;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 12, 240, 275);
        viewOffsetX = -(cameraX + scopeX);
        viewOffsetY = -(cameraY + scopeY);
        refreshTiles();
        // The world is drawn into backGraphics while in scope mode. The scope branch after drawing
        // restores graphics from savedGraphics, so these two must stay paired.
        savedGraphics = graphics;
        graphics = backGraphics;
      }
      if (!paused) {
        updateWorld();
        Actor.updateAll();
        missionCheck: {
          if (missionState >= 0 && sequenceState == 0) {
            if (missionTimer > 0) {
              if (!scopeMode || dialogText == "") {
                // Timer runs in 100 per frame and is frozen while a scope dialog is up.
                missionTimer -= 100;
              }
              // For type 72 the timer running out is success; for every other type it is failure.
              if (missionType == 72) {
                if (missionTimer <= 0) {
                  completeMission();
                  progressVisible = true;
                }
                break missionCheck;
              }
              if (missionTimer <= 0) {
                endMission();
                break missionCheck;
              }
            }
            switch (missionType) {
              case 1:
              case 16:
              case 32:
                checkMissionGoal();
                break;
              case 3:
                if (missionTarget == null) {
                  progressValue = -1;
                  break;
                }
                checkMissionGoal();
                // Bar shows the target's stats[0] out of stats[1] only while it does not exceed
                // stats[1].
                if (missionTarget.stats[0] <= missionTarget.stats[1]) {
                  progressValue = missionTarget.stats[0];
                  progressMax = missionTarget.stats[1];
                  progressLabel = getText(79);
                  dirtyFlags |= 0x20;
                }
                break;
              case 4:
                if (!vehicleMode) {
                  progressValue = missionTarget.stats[0];
                  progressMax = missionTarget.stats[1];
                  progressLabel = getText(79);
                  dirtyFlags |= 0x20;
                  break;
                }
                // In a vehicle the bar counts down 100 per frame. At zero the target explodes, and
                // the mission fails if the player is dead and is completed otherwise.
                if (progressValue > 0 && (progressValue -= 100) <= 0) {
                  spawnExplosion(missionTarget.x, missionTarget.y, 100, 60000, null);
                  if (missionTarget != null) {
                    missionTarget.trigger(8, null);
                  }
                  if (player.stats[0] <= 0) {
                    endMission();
                    break;
                  }
                  progressValue = -1;
                  completeMission();
                }
                break;
              case 48: {
                int distance = player.distanceTo(missionTarget);
                dirtyFlags |= 0x20;
                // Close range drains the bar by 100. Mid range drifts it by 50 toward half of
                // progressMax. Far range refills it by 25, up to the maximum, unless the label is
                // text 77.
                if (distance < 5400) {
                  progressValue -= 100;
                  progressLabel = getText(75);
                } else if (distance < 33750) {
                  if (progressValue - 50 > progressMax / 2) {
                    progressValue -= 50;
                  } else if (progressValue + 50 < progressMax / 2) {
                    progressValue += 50;
                  }
                  progressLabel = getText(74);
                } else if (progressLabel != null && progressLabel.compareTo(getText(77)) != 0) {
                  progressValue = Math.min(progressValue + 25, progressMax);
                  progressLabel = getText(76);
                }
                // Ends when the bar hits 0 or the maximum, or when either actor lacks flag
                // 0x200000.
                if (progressValue > 0 && progressValue != progressMax && ((player.flags & 0x200000) == 0 || (missionTarget.flags & 0x200000) == 0)) {
                  break;
                }
                endMission();
                break;
              }
              default:
                break;
            }
          }
        }
        if (scopeMode) {
          // In timed runs the timer always advances; otherwise it stops at timerCap.
          if (timedRun || player.timer < timerCap) {
            player.timer += 100;
          }
          int direction = -1;
          byte pressure = 0;
          // The first held key in this order wins. The direction codes step by 2 (0..14).
          if (keyStates[7] > 0) {
            direction = 0;
            pressure = keyStates[7];
          } else if (keyStates[5] > 0) {
            direction = 8;
            pressure = keyStates[5];
          } else if (keyStates[3] > 0) {
            direction = 4;
            pressure = keyStates[3];
          } else if (keyStates[9] > 0) {
            direction = 12;
            pressure = keyStates[9];
          } else if (keyStates[4] > 0) {
            direction = 2;
            pressure = keyStates[4];
          } else if (keyStates[2] > 0) {
            direction = 6;
            pressure = keyStates[2];
          } else if (keyStates[8] > 0) {
            direction = 10;
            pressure = keyStates[8];
          } else if (keyStates[10] > 0) {
            direction = 14;
            pressure = keyStates[10];
          }
          // The thrust is stats[7] * pressure / 5, capped at stats[7]. For example, stats[7] = 300
          // and pressure 3 gives 180.
          int thrust = 2 * player.stats[7] * pressure * 100 / 1000;
          if (thrust > player.stats[7]) {
            thrust = player.stats[7];
          }
          if (direction >= 0) {
            player.setDirection(direction);
            player.speed = thrust;
            player.velX += Actor.directionVectors[player.state[1] << 1] * (player.speed / fixedScale) / 3;
            player.velY += Actor.directionVectors[(player.state[1] << 1) + 1] * (player.speed / fixedScale) / 3;
          }
          // Keeps 3/4 of the velocity each frame.
          player.velX *= 3;
          player.velY *= 3;
          player.velX /= 4;
          player.velY /= 4;
          // Velocity in pixels times 1.5 becomes the scope speed.
          scopeVelX = (player.velX >> 8) * 18 / 12;
          scopeVelY = (player.velY >> 8) * 18 / 12;
          if (timedRun && player.timer > timedRunLimit) {
            timedRun = false;
            // An empty clip count ends the mission, a positive one reloads, and a negative count
            // leaves the rounds unchanged.
            if (scopeClips == 0) {
              endMission();
            } else if (scopeClips > 0) {
              scopeClips--;
              scopeRounds = scopeRoundsPerClip;
            }
            dirtyFlags |= 4;
          }
          isScopeTargetHit();
        } else if (!controlsLocked) {
          updatePlayerControl();
          player.update();
          player.collide(collisionActors[0], true, false);
        }
        // If anything in this frame changed gameState, stop before drawing.
        if (gameState != 7) {
          return;
        }
        updateEffects();
      }
      if (!scopeMode) {
        if (!paused) {
          graphics.translate(shakeX, shakeY);
        }
        graphics.setClip(0, 18, 240, 269);
        Graphics screen = graphics;
        // The background buffer wraps around, so it is drawn in four blocks
        int tileX = cameraX % 270;
        int tileY = cameraY % 288;
        int leftWidth = 270 - tileX;
        int rightWidth = 270 - leftWidth;
        int topHeight = 288 - tileY;
        int bottomHeight = 288 - topHeight;
        drawTileBlock(0, 18, leftWidth, topHeight, 0 - tileX, 18 - tileY);
        drawTileBlock(leftWidth + 0, 18, rightWidth, topHeight, leftWidth + 0, 18 - tileY);
        drawTileBlock(0, topHeight + 18, leftWidth, bottomHeight, 0 - tileX, topHeight + 18);
        drawTileBlock(leftWidth + 0, topHeight + 18, rightWidth, bottomHeight, leftWidth + 0, topHeight + 18);
        screen.setClip(0, 18, 240, 269);
        graphics.setClip(0, 18, 240, 269);
        drawGroundObjects();
        drawOverlays();
      }
      for (int layer = 0; layer < 4; layer++) {
        boolean duplicate = false;
        // A sheet shared by several layers is drawn only once, at its first index.
        for (int earlier = 0; earlier < layer; earlier++) {
          if (layerSheets[earlier] == layerSheets[layer]) {
            duplicate = true;
            break;
          }
        }
        if (!duplicate) {
          int offsetX = layerOffsetX(layerSheets[layer]);
          int offsetY = layerOffsetY(layerSheets[layer]);
          drawLayer(layerIds[layer], layerSheets[layer], offsetX, offsetY);
        }
      }
      drawActorLayer(0);
      drawActorLayer(1);
      if ((player.flags & 0x100) != 0) {
        player.drawEffect();
      }
      if (tutorialMode && !cutsceneActive && !overlayActive && missionType == 8 && (missionStatus[0] & 3) != 2 && player.state[0] != 4 && inactiveTime < 10000L && hintFrames < 20) {
        // Arrows form a 3x3 grid around the player, skipping the centre cell. Cell n shows
        // keyStates[n + 2] and turns red while that key is held.
        for (int cell = 0; cell < 9; cell++) {
          if (cell != 4) {
            int color = keyStates[cell + 2] > 0 ? 16711680 : 65280;
            drawArrow((cell % 3 - 1) * 13, (cell / 3 - 1) * 13, (player.getX() >> 8) + viewOffsetX, (player.getY() >> 8) + viewOffsetY, color, 22, 22, 11,
                cell + 1, false);
          }
        }
        hintFrames++;
      }
      if (!paused) {
        updateEntities();
        updateProjectiles();
      }
      Actor.drawAll();
      drawActorLayer(2);
      // The top parts of the layers are drawn after the actors so they overlap them.
      for (int layer = 0; layer < 4; layer++) {
        boolean duplicate = false;
        for (int earlier = 0; earlier < layer; earlier++) {
          if (layerSheets[earlier] == layerSheets[layer]) {
            duplicate = true;
            break;
          }
        }
        if (!duplicate) {
          int offsetX = layerOffsetX(layerSheets[layer]);
          int offsetY = layerOffsetY(layerSheets[layer]);
          drawLayerTop(layerIds[layer], offsetX, offsetY);
        }
      }
      if (!scopeMode) {
        if (crosshair != null && (player.flags & 8) != 0) {
          aimCounter++;
          byte weapon = player.state[3];
          // State 0 == 4 forces weapon 3. Weapon 0 draws its beam without checking ammo.
          if (player.state[0] == 4) {
            weapon = 3;
          }
          if (player.state[3] == 5) {
            crosshair.drawLaser(18, aimCounter);
          } else if (weapon == 0 || ammo[weapon] > 0) {
            if (flashAim) {
              // A flash caps the aim counter at 8 and draws a white beam for one frame only.
              aimCounter = Math.min(8, aimCounter);
              crosshair.drawBeam(16777215, 6, aimCounter);
              flashAim = false;
            } else {
              crosshair.drawBeam(-1, 6, aimCounter);
            }
          }
        } else {
          aimCounter = 0;
        }
        if (targetActor != null && (missionTarget == null || targetActor != missionTarget) && (missionTarget != null || (targetActor.flags & 0x800) == 0)) {
          targetActor.drawMarker();
        }
      } else if (savedGraphics != null) {
        setTint(false, 0);
        graphics = savedGraphics;
        graphics.drawRegion(backBuffer, 0, 0, scopeWidth, scopeHeight, 0, scopeX / 2, scopeY / 2 + 12, 20);
        graphics.drawImage(scopeOverlay, scopeX / 2, scopeY / 2 + 12, 20);
        setTint(true, 11189247);
        int left = scopeX / 2;
        int top = scopeY / 2 + 12;
        int crossX = left;
        if (wasTapped(left - scopeWidth / 2, top - scopeHeight / 2, crossX + scopeWidth / 2, crossX + scopeHeight / 2)) {
          pressKey(53);
          releaseKey(53);
        }
        // Crosshair lines
        graphics.setColor(0);
        // Each line runs from a quarter of the scope to 9 pixels short of the centre. A 120-wide
        // scope gives x 30..51 and 69..90.
        graphics.drawLine(crossX + scopeWidth / 4, top + scopeHeight / 2, crossX + (scopeWidth - 18) / 2, top + scopeHeight / 2);
        graphics.drawLine(crossX + scopeWidth * 3 / 4, top + scopeHeight / 2, crossX + (scopeWidth + 18) / 2, top + scopeHeight / 2);
        graphics.drawLine(crossX + scopeWidth / 2, top + scopeHeight / 4, crossX + scopeWidth / 2, top + (scopeHeight - 18) / 2);
        graphics.drawLine(crossX + scopeWidth / 2, top + scopeHeight * 3 / 4, crossX + scopeWidth / 2, top + (scopeHeight + 18) / 2);
      }
      if (!cutsceneActive && !overlayActive) {
        if (menuOpen) {
          drawMenu();
        } else if (mapOpen) {
          drawMap();
        } else if (sequenceState != 0) {
          drawSequence();
          missionTimer -= 100;
          // When the demo's sequence ends, a 10-frame fade starts. When the fade reaches 0, the
          // demo end screen above takes over.
          if (demoMode && sequenceState == 0) {
            fadeCounter = 10;
          }
        } else {
          graphics.setClip(0, 0, 240, 320);
          messageTimer++;
          if (messageCount > 0) {
            // Each queued message stays for 30 frames. Type 1 messages keep the credits area
            // dirty.
            if (messageTimer > 30) {
              nextMessage();
              messageTimer = 0;
            } else if (messageTypes[0] == 1) {
              dirtyFlags |= 1;
            }
          }
          if (!scopeMode) {
            // While scoreBlinkTimer is negative, the score is redrawn on even frames.
            boolean blinkScore = displayedScore > 0 && scoreBlinkTimer < 0 && frameCount % 2L == 0L;
            if ((dirtyFlags & 0x10) == 16 || blinkScore) {
              graphics.setClip(0, 0, 96, 18);
              drawHudPanel(true);
              drawScore(12, 8, displayedScore, blinkScore);
            }
            if ((dirtyFlags & 1) == 1) {
              if (sequenceState == 0) {
                if (messageCount > 0) {
                  if (messageTypes[0] == 0) {
                    graphics.setClip(96, 0, 144, 18);
                    drawHudPanel(true);
                    font.setPalette(1);
                    font.drawString(graphics, messages[0], 168, 3, 17);
                  } else {
                    graphics.setClip(0, 0, 240, 320);
                    font.setPalette(1);
                    font.drawString(graphics, messages[0], 120, 80, 17);
                  }
                }
                if (messageCount <= 0 || messageTypes[0] == 1) {
                  graphics.setClip(96, 0, 144, 18);
                  drawHudPanel(true);
                  font.drawString(graphics, formatCredits(credits), 238, 1, 24);
                }
              }
              if (menuOpen || mapOpen || altHud && sequenceState < 0) {
                graphics.setClip(96, 0, 144, 18);
                drawHudPanel(true);
                font.drawString(graphics, formatCredits(credits), 238, 1, 24);
              }
            }
            if (markerText != "") {
              graphics.setClip(0, 18, 240, 269);
              int markerLeft = markerX(markerCol, markerRow);
              int markerTop = markerY(markerCol, markerRow);
              int markerW = markerWidth(markerCol, markerRow) << 8;
              int markerH = markerHeight(markerCol, markerRow) << 8;
              int labelX = (markerLeft + markerW / 2 >> 8) + viewOffsetX;
              int labelY = (markerTop + markerH / 2 >> 8) + viewOffsetY;
              font.drawWrapped(graphics, markerText, labelX, labelY, 33, 240, 0, 50, false, true);
              sprites[1].drawFrame(graphics, 10, (int) (frameCount >> 1 & 1L), labelX, labelY, 0, 0, 0);
            }
          }
          if (altHud) {
            if ((dirtyFlags & 0xff) == 255) {
              graphics.setClip(0, 287, 240, 33);
              drawHudPanel(false);
            } else if ((dirtyFlags & 4) == 4) {
              graphics.setClip(128, 287, 112, 33);
              drawHudPanel(false);
              drawCounter(212, 308, altHudCount + 1, 12, 4);
            }
          } else {
            if ((dirtyFlags & 0xff) == 255) {
              graphics.setClip(0, 287, 240, 33);
              drawHudPanel(false);
            } else if ((dirtyFlags & 4) != 0) {
              graphics.setClip(133, 287, 107, 33);
              drawHudPanel(false);
            }
            if ((dirtyFlags & 4) != 0) {
              if (scopeMode) {
                graphics.setClip(0, 287, 240, 33);
                sprites[1].drawFrame(graphics, 3, 0, 143, 315, 0, 0, 0);
                drawCounter(212, 307, scopeRounds, 11, scopeClips);
              } else {
                graphics.setClip(133, 287, 107, 33);
                if (player.state[0] != 4 || ammo[3] != 0) {
                  byte weapon;
                  if (player.state[0] == 4) {
                    weapon = 3;
                  } else {
                    weapon = player.state[3];
                  }
                  if (weapon == 1) {
                    drawWeaponIcon(180, 317, 212, 308, weapon);
                  } else {
                    drawWeaponIcon(171, 317, 215, 308, weapon);
                  }
                }
              }
            }
          }
          if ((dirtyFlags & 0x102) != 0) {
            graphics.setClip(60, 287, 68, 33);
            drawHudPanel(false);
            if (vehicleMode) {
              drawHealthBar(86, 305, 115, 300);
            } else {
              drawWeaponPanel();
            }
          }
          if (!scopeMode && !paused) {
            drawRadar();
          }
          if (!altHud && missionState >= 0 && progressVisible && (progressValue >= 0 || sequenceState == 0 && missionTimer > 0) && (!scopeMode || dialogText == "")) {
            int shift = 0;
            if (scopeMode) {
              shift = 18;
            }
            graphics.setClip(0, 18 - shift, 240, 12);
            graphics.setColor(0);
            graphics.fillRect(0, 18 - shift, 240, 12);
            if (progressLabel != null) {
              font.drawString(graphics, progressLabel, 62, 24 - shift, 6);
            }
            graphics.setColor(16777215);
            graphics.fillRect(4, 20 - shift, 56, 8);
            graphics.setColor(16711680);
            int barWidth;
            if (progressValue < 0) {
              // The 54-pixel bar shows the timer when progressValue is negative; 30 of 120 gives
              // 13 pixels.
              barWidth = 54 * missionTimer / progressMax;
            } else if (progressValue * 5 < progressMax && frameCount % (30 * progressValue / progressMax + 1) == 0L) {
              barWidth = 0;
            } else {
              barWidth = 54 * progressValue / progressMax;
            }
            graphics.fillRect(5, 21 - shift, barWidth, 6);
            // Red frame while the bar is low
            if (progressValue >= 0 && progressValue * 5 < progressMax || progressValue == 0) {
              graphics.setClip(0, 0, 240, 320);
              graphics.setColor(16711680);
              graphics.drawRect(0, 0, 239, 319);
              dirtyFlags |= 0x200;
            }
          }
          graphics.setClip(0, 0, 240, 320);
          if (!paused) {
            drawPopups();
          }
          if (targetActor != null && (player.flags & 0x200) != 0 && !tutorialMode) {
            drawActorInfo(targetActor);
          }
          if (!vehicleMode && (player.flags & 4) != 0) {
            drawActorInfo(player);
          }
          if (pauseButtonVisible && !cutsceneActive && sequenceState == 0 && dialogText == "" && !menuOpen && !mapOpen && !paused) {
            graphics.setClip(0, 0, 240, 320);
            if (isPointerOver(10, 35, 46, 75)) {
              uiSprites.drawFrame(graphics, 2, 1, 10, 35, 0, 0, 0);
            } else {
              uiSprites.drawFrame(graphics, 2, 0, 10, 35, 0, 0, 0);
            }
          }
          // Bit 0x100 survives one frame as bit 2 so the middle panel is redrawn next frame;
          // otherwise bits 0..9 are cleared.
          if ((dirtyFlags & 0x100) != 0) {
            dirtyFlags = (dirtyFlags & ~0x100) | 2;
          } else {
            dirtyFlags &= ~0x3ff;
          }
          // At low vehicle health this sets 0x100 on every other frame, making the panel flicker.
          if (vehicleMode && player.stats[0] < 20 && (frameCount & 1L) == 0L) {
            dirtyFlags |= 0x100;
          }
          // With no info panel shown, statusY is reset and the score and message HUD are
          // repainted.
          if ((targetActor == null || (player.flags & 0x200) == 0 || tutorialMode) && (vehicleMode || (player.flags & 4) == 0) && statusY < 18) {
            statusY = 320;
            dirtyFlags |= 0x31;
          }
          graphics.setClip(0, 18, 240, 269);
          Graphics screen = graphics;
          if (!scopeMode) {
            // Touch areas map to Canvas keys: 35 is KEY_POUND, 48 is KEY_NUM0 (A) and 42 is
            // KEY_STAR (B).
            if (wasTapped(140, 287, 240, 320)) {
              pressKey(35);
              releaseKey(35);
            }
            if (wasTapped(155, 245, 195, 285)) {
              pressKey(48);
              releaseKey(48);
            }
            if (isPointerOver(155, 245, 195, 285)) {
              buttonSprites.drawFrame(screen, 4, 1, 155, 245, 0, 0, 0);
              font.drawString(screen, "A", 171, 261, 0);
            } else {
              buttonSprites.drawFrame(screen, 4, 0, 155, 245, 0, 0, 0);
              font.drawString(screen, "A", 171, 260, 0);
            }
            // B sends its key for as long as the pointer is over it, not just on a tap.
            if (isPointerOver(200, 245, 240, 285)) {
              pressKey(42);
              releaseKey(42);
              buttonSprites.drawFrame(screen, 4, 1, 200, 245, 0, 0, 0);
              font.drawString(screen, "B", 216, 261, 0);
            } else {
              buttonSprites.drawFrame(screen, 4, 0, 200, 245, 0, 0, 0);
              font.drawString(screen, "B", 216, 260, 0);
            }
          }
          // On-screen keypad 1..9
          if (isTouchInside(40 - keyButtonWidth + 1, 210 - keyButtonHeight + 1, keyButtonWidth - 2, keyButtonHeight - 2)) {
            graphics.drawRGB(keyButtonPressedRgb, 0, keyButtonWidth, 40 - keyButtonWidth, 210 - keyButtonHeight, keyButtonWidth, keyButtonHeight, true);
          } else {
            graphics.drawRGB(keyButtonRgb, 0, keyButtonWidth, 40 - keyButtonWidth, 210 - keyButtonHeight, keyButtonWidth, keyButtonHeight, true);
          }
          if (isTouchInside(40 - keyButtonWidth + 1, 210 - keyButtonHeight + 1, keyButtonWidth - 2, keyButtonHeight - 2)) {
            pressKey(49);
            releaseKey(49);
          }
          font.drawString(graphics, "1", 40 - keyButtonWidth + keyButtonWidth / 3, 210 - keyButtonHeight + keyButtonHeight / 4, 17);
          if (isTouchInside(keyButtonWidth + (40 - keyButtonWidth) + 1, 210 - keyButtonHeight + 1, keyButtonWidth - 2, keyButtonHeight - 2)) {
            graphics.drawRGB(keyButtonPressedRgb, 0, keyButtonWidth, keyButtonWidth + (40 - keyButtonWidth), 210 - keyButtonHeight, keyButtonWidth, keyButtonHeight, true);
          } else {
            graphics.drawRGB(keyButtonRgb, 0, keyButtonWidth, keyButtonWidth + (40 - keyButtonWidth), 210 - keyButtonHeight, keyButtonWidth, keyButtonHeight, true);
          }
          if (isTouchInside(keyButtonWidth + (40 - keyButtonWidth) + 1, 210 - keyButtonHeight + 1, keyButtonWidth - 2, keyButtonHeight - 2)) {
            pressKey(50);
            releaseKey(50);
          }
          font.drawString(graphics, "2", keyButtonWidth + (40 - keyButtonWidth) + keyButtonWidth / 3, 210 - keyButtonHeight + keyButtonHeight / 4, 17);
          if (isTouchInside(2 * keyButtonWidth + (40 - keyButtonWidth) + 1, 210 - keyButtonHeight + 1, keyButtonWidth - 2, keyButtonHeight - 2)) {
            graphics.drawRGB(keyButtonPressedRgb, 0, keyButtonWidth, 2 * keyButtonWidth + (40 - keyButtonWidth), 210 - keyButtonHeight, keyButtonWidth, keyButtonHeight, true);
          } else {
            graphics.drawRGB(keyButtonRgb, 0, keyButtonWidth, 2 * keyButtonWidth + (40 - keyButtonWidth), 210 - keyButtonHeight, keyButtonWidth, keyButtonHeight, true);
          }
          if (isTouchInside(2 * keyButtonWidth + (40 - keyButtonWidth) + 1, 210 - keyButtonHeight + 1, keyButtonWidth - 2, keyButtonHeight - 2)) {
            pressKey(51);
            releaseKey(51);
          }
          font.drawString(graphics, "3", 2 * keyButtonWidth + (40 - keyButtonWidth) + keyButtonWidth / 3, 210 - keyButtonHeight + keyButtonHeight / 4, 17);
          if (isTouchInside(40 - keyButtonWidth + 1, 211, keyButtonWidth - 2, keyButtonHeight - 2)) {
            graphics.drawRGB(keyButtonPressedRgb, 0, keyButtonWidth, 40 - keyButtonWidth, 210, keyButtonWidth, keyButtonHeight, true);
          } else {
            graphics.drawRGB(keyButtonRgb, 0, keyButtonWidth, 40 - keyButtonWidth, 210, keyButtonWidth, keyButtonHeight, true);
          }
          if (isTouchInside(40 - keyButtonWidth + 1, 211, keyButtonWidth - 2, keyButtonHeight - 2)) {
            pressKey(52);
            releaseKey(52);
          }
          font.drawString(graphics, "4", 40 - keyButtonWidth + keyButtonWidth / 3, 210 + keyButtonHeight / 4, 17);
          if (isTouchInside(keyButtonWidth + (40 - keyButtonWidth) + 1, 211, keyButtonWidth - 2, keyButtonHeight - 2)) {
            graphics.drawRGB(keyButtonPressedRgb, 0, keyButtonWidth, keyButtonWidth + (40 - keyButtonWidth), 210, keyButtonWidth, keyButtonHeight, true);
          } else {
            graphics.drawRGB(keyButtonRgb, 0, keyButtonWidth, keyButtonWidth + (40 - keyButtonWidth), 210, keyButtonWidth, keyButtonHeight, true);
          }
          if (isTouchInside(keyButtonWidth + (40 - keyButtonWidth) + 1, 211, keyButtonWidth - 2, keyButtonHeight - 2)) {
            pressKey(53);
            releaseKey(53);
          }
          font.drawString(graphics, "5", keyButtonWidth + (40 - keyButtonWidth) + keyButtonWidth / 3, 210 + keyButtonHeight / 4, 17);
          if (isTouchInside(2 * keyButtonWidth + (40 - keyButtonWidth) + 1, 211, keyButtonWidth - 2, keyButtonHeight - 2)) {
            graphics.drawRGB(keyButtonPressedRgb, 0, keyButtonWidth, 2 * keyButtonWidth + (40 - keyButtonWidth), 210, keyButtonWidth, keyButtonHeight, true);
          } else {
            graphics.drawRGB(keyButtonRgb, 0, keyButtonWidth, 2 * keyButtonWidth + (40 - keyButtonWidth), 210, keyButtonWidth, keyButtonHeight, true);
          }
          if (isTouchInside(2 * keyButtonWidth + (40 - keyButtonWidth) + 1, 211, keyButtonWidth - 2, keyButtonHeight - 2)) {
            pressKey(54);
            releaseKey(54);
          }
          font.drawString(graphics, "6", 2 * keyButtonWidth + (40 - keyButtonWidth) + keyButtonWidth / 3, 210 + keyButtonHeight / 4, 17);
          if (isTouchInside(40 - keyButtonWidth + 1, 210 + keyButtonHeight + 1, keyButtonWidth - 2, keyButtonHeight - 2)) {
            graphics.drawRGB(keyButtonPressedRgb, 0, keyButtonWidth, 40 - keyButtonWidth, 210 + keyButtonHeight, keyButtonWidth, keyButtonHeight, true);
          } else {
            graphics.drawRGB(keyButtonRgb, 0, keyButtonWidth, 40 - keyButtonWidth, 210 + keyButtonHeight, keyButtonWidth, keyButtonHeight, true);
          }
          if (isTouchInside(40 - keyButtonWidth + 1, 210 + keyButtonHeight + 1, keyButtonWidth - 2, keyButtonHeight - 2)) {
            pressKey(55);
            releaseKey(55);
          }
          font.drawString(graphics, "7", 40 - keyButtonWidth + keyButtonWidth / 3, 210 + keyButtonHeight + keyButtonHeight / 4, 17);
          if (isTouchInside(keyButtonWidth + (40 - keyButtonWidth) + 1, 210 + keyButtonHeight + 1, keyButtonWidth - 2, keyButtonHeight - 2)) {
            graphics.drawRGB(keyButtonPressedRgb, 0, keyButtonWidth, keyButtonWidth + (40 - keyButtonWidth), 210 + keyButtonHeight, keyButtonWidth, keyButtonHeight, true);
          } else {
            graphics.drawRGB(keyButtonRgb, 0, keyButtonWidth, keyButtonWidth + (40 - keyButtonWidth), 210 + keyButtonHeight, keyButtonWidth, keyButtonHeight, true);
          }
          if (isTouchInside(keyButtonWidth + (40 - keyButtonWidth) + 1, 210 + keyButtonHeight + 1, keyButtonWidth - 2, keyButtonHeight - 2)) {
            pressKey(56);
            releaseKey(56);
          }
          font.drawString(graphics, "8", keyButtonWidth + (40 - keyButtonWidth) + keyButtonWidth / 3, 210 + keyButtonHeight + keyButtonHeight / 4, 17);
          if (isTouchInside(2 * keyButtonWidth + (40 - keyButtonWidth) + 1, 210 + keyButtonHeight + 1, keyButtonWidth - 2, keyButtonHeight - 2)) {
            graphics.drawRGB(keyButtonPressedRgb, 0, keyButtonWidth, 2 * keyButtonWidth + (40 - keyButtonWidth), 210 + keyButtonHeight, keyButtonWidth, keyButtonHeight, true);
          } else {
            graphics.drawRGB(keyButtonRgb, 0, keyButtonWidth, 2 * keyButtonWidth + (40 - keyButtonWidth), 210 + keyButtonHeight, keyButtonWidth, keyButtonHeight, true);
          }
          if (isTouchInside(2 * keyButtonWidth + (40 - keyButtonWidth) + 1, 210 + keyButtonHeight + 1, keyButtonWidth - 2, keyButtonHeight - 2)) {
            pressKey(57);
            releaseKey(57);
          }
          font.drawString(graphics, "9", 2 * keyButtonWidth + (40 - keyButtonWidth) + keyButtonWidth / 3, 210 + keyButtonHeight + keyButtonHeight / 4, 17);
        }
      } else {
        drawPauseScreen();
      }
      if (!scopeMode && !cutsceneActive && gameState == 7) {
        updateSoftKeys();
        // canAct() is checked again before the right soft key, so the left handler can block it.
        if (canAct()) {
          handleLeftSoftKey(true);
        }
        if (canAct()) {
          handleRightSoftKey(true);
        }
        if (missionState < 0) {
          inactiveTime += 100L;
        }
        playTime += 100L;
        if (fadeCounter > 0) {
          fadeCounter--;
          graphics.setClip(0, 0, 240, 320);
          graphics.setColor(0);
          int step;
          if (demoMode && sequenceState == 0) {
            step = fadeCounter + 1;
            graphics.fillRect(0, 0, 240, 37);
            graphics.fillRect(0, 279, 240, 41);
          } else {
            step = 10 - fadeCounter;
          }
          for (int lineY = 0; lineY < 320; lineY += step) {
            graphics.drawLine(0, lineY, 240, lineY);
          }
          dirtyFlags = 255;
        }
      }
      // Must mirror the shake translate above; both are skipped while paused.
      if (!scopeMode && !paused) {
        graphics.translate(-shakeX, -shakeY);
      }
      // Key 14 pauses only when the pause button is visible and nothing else is open. A tap on the
      // button pauses regardless of those checks.
      if (!paused && (keyStates[14] < 0 && pauseButtonVisible && !cutsceneActive && sequenceState == 0 && dialogText == "" && !menuOpen && !mapOpen || wasTapped(10, 35, 46, 75))) {
        changeState(9);
        paused = true;
        return;
      }
      if (introActive) {
        if (introStep == 3) {
          paused = false;
          introActive = false;
        } else {
          // Intro steps advance every 2 seconds. Step 1 shows the title, step 2 closes the bars,
          // and step 3 ends the intro.
          if (System.currentTimeMillis() - introTime >= 2000L) {
            introStep++;
            introTime = System.currentTimeMillis();
          }
          graphics.setClip(0, 0, 240, 320);
          switch (introStep) {
            case 1:
              introBarHeight = 160;
              drawIntroTitle();
              break;
            case 2:
              if (introBarHeight <= 18 || introBarHeight >= 287) {
                dirtyFlags = 255;
              }
              // The bars start at 160 each, covering the full 320-pixel screen, and shrink by 8
              // pixels per frame.
              if ((introBarHeight -= 8) <= 0) {
                introBarHeight = 0;
              }
              graphics.setColor(0);
              graphics.fillRect(0, 0, 240, introBarHeight);
              graphics.fillRect(0, 320 - introBarHeight, 240, introBarHeight);
              break;
            default:
              break;
          }
        }
        // Keeps the world frozen while the intro runs.
        paused = true;
      }
    }
  }
}
