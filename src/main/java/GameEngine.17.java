import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Runnable {
   static int maxSpeed = 100;
   /**
    * Computed once at class load from the starting maxSpeed: 65536 / 200 = 327. Later changes to
    * maxSpeed do not update it.
    */
   static final int unitScale = 65536 / (maxSpeed << 1);
   static short[] frameDataC;
   private static short[] objectTable;
   static short[] tileIds;
   static short[] frameDataD;
   static int tickCount;
   static boolean musicOn = true;
   static boolean sfxOn = true;
   static Graphics screenGraphics = null;
   static byte[] itemCounts;
   static long lastFrameTime = 0L;
   static int[][] levelDataA;
   private static short[][] mapLayer3;
   static SpriteSheet[] spriteSheets;
   static int linkTimer;
   static int offsetX;
   static int offsetY;
   static Actor player;
   static byte worldIndex;
   static byte levelIndex;
   static Actor linkedSource;
   static Actor linkedTarget;
   static boolean shotsExhausted;
   static boolean controlEnabled;
   static SpriteSheet fontSheet;
   public static int dirtyFlags;
   static final short[] frameIndices;
   static int frameStart;
   static boolean updatePending;
   static boolean drawPending;
   static boolean compact;
   static final byte[] dirBytes;
   static final Actor[] slotActors;
   static int cameraX;
   static int cameraY;
   private static int iconWidth;
   private static int scrollX;
   private static int aimCooldown;
   private static int viewPosX;
   private static int viewPosY;
   private static int viewSizeX;
   private static int viewHeight;
   private static byte zoomStart;
   private static short zoomPixelsEnd;
   private static Actor pointedUnit;
   static final Actor[] objectLists;
   // six ints per projectile: x, y, step x, step y, type, age
   private static final int[] hitBoxes;
   private static final Actor[] hitTargets;
   // four ints per effect: x, y, kind, age
   private static final int[] hitFlags;
   private static SpriteSheet animPlayer;
   private static byte[] animFrames2;
   private static byte[] imageBytesA;
   private static byte[] imageBytesB;
   private static int imageCols;
   private static int imageRows;
   private static int imageCells;
   static int cellWidth;
   static int cellHeight;
   static byte[] bufferAp;
   static int mapColumns;
   private static int mapRows;
   // bucket lists: each link holds previous slot << 8 | next slot
   private static int[] bucketHeads;
   private static int freeSlot;
   private static int[] bucketLinks;
   private static Actor[] bucketActors;
   private static Image tileImage;
   static Graphics tileGraphics;
   private static int lastCellX;
   private static int lastCellY;
   private static int lastScrollX;
   private static int lastScrollY;
   private static int menuWorld;
   private static int builtWorld;
   private static int[] minimapColors;
   private static int minimapScaleX;
   private static int minimapScaleY;
   static int originX;
   static int originY;
   static int worldOffsetX;
   static int worldOffsetY;

   private static void updateProjectiles() {
      for (int base = 0; base < hitBoxes.length; base += 6) {
         if (hitBoxes[base] >= 0) {
            boolean hit = false;
            // Per update a projectile travels 100 times its step, sub-stepped below so each
            // segment is collision-tested.
            int targetX = hitBoxes[base] + hitBoxes[base + 2] * 100;
            int targetY = hitBoxes[base + 1] + hitBoxes[base + 3] * 100;

            do {
               int dx = targetX - hitBoxes[base];
               int dy = targetY - hitBoxes[base + 1];
               // move in steps of at most 2048 so thin targets are not skipped
               int stepX = (dx > 0 ? 1 : (dx == 0 ? 0 : -1)) * Math.min(Math.abs(dx), 2048);
               int stepY = (dy > 0 ? 1 : (dy == 0 ? 0 : -1)) * Math.min(Math.abs(dy), 2048);
               // hitTargets holds the shooter of each projectile. Unless the shooter is the player
               // or has state[6] == 3, only the player can be hit; otherwise lists 3 to 1 are
               // scanned, each scan stopping at the player or at an actor with state[6] == 3.
               if (hitTargets[base / 6] != player && hitTargets[base / 6].state[6] != 3) {
                  hit = stepProjectile(base, player, stepX, stepY);
               } else {
                  for(int list = 3; !hit && list >= 1; --list) {
                     for(Actor actor = objectLists[list]; !hit && actor != null && actor != player && actor.state[6] != 3; actor = actor.next) {
                        hit = stepProjectile(base, actor, stepX, stepY);
                     }
                  }
               }

               if (!hit) {
                  hitBoxes[base] += stepX;
                  hitBoxes[base + 1] += stepY;
               }
            } while (!hit && (hitBoxes[base] != targetX || hitBoxes[base + 1] != targetY));

            // Coordinates are 8.8 fixed point; >> 8 gives pixels. Leaving the 240 by 269 pixel
            // area from origin frees the slot.
            if (hitBoxes[base] >> 8 > originX + 240 || hitBoxes[base + 1] >> 8 > originY + 269 || hitBoxes[base] >> 8 < originX || hitBoxes[base + 1] >> 8 < originY) {
               hitBoxes[base] = -1;
               hitBoxes[base + 1] = -1;
            }

            // Age grows by 100 each update, so damage in stepProjectile falls over time.
            hitBoxes[base + 5] += 100;
         }
      }

      for(int base = 0; base < hitFlags.length; base += 4) {
         if (hitFlags[base] != -1) {
            hitFlags[base + 3] += 100;
            // Kind 2 expires after age 300 and kind 1, only while musicOn is set, after 400. Kinds
            // 0 and 3 are freed in drawEffects when their animation ends.
            if (hitFlags[base + 2] == 2 && hitFlags[base + 3] > 300 || musicOn && hitFlags[base + 2] == 1 && hitFlags[base + 3] > 400) {
               hitFlags[base] = -1;
            }
         }
      }

   }

   private static boolean stepProjectile(int base, Actor target, int stepX, int stepY) {
      if (target.blocked(hitBoxes[base], hitBoxes[base + 1], hitBoxes[base] + stepX, hitBoxes[base + 1] + stepY)) {
         int damage;
         // Full table damage up to age 100, then divided by age: a value of 600 at age 300 gives
         // 2. A result of 0 skips the effect and the event.
         if ((damage = objectTable[hitBoxes[base + 4]] / Math.max(hitBoxes[base + 5], 100)) != 0) {
            // Parsed as (musicOn && state 9) || state 5.
            boolean bleeding = musicOn && target.state[0] == 9 || target.state[0] == 5;
            spawnHitEffect(target.centerX(), target.centerY(), bleeding);
            // Event 6 in the low byte, damage in bits 8 to 15; the shooter is passed as the
            // source.
            target.applyEvent(6 | (damage & 255) << 8, hitTargets[base / 6]);
         }

         // Type 5 also causes a blast at the impact point.
         if (hitBoxes[base + 4] == 5) {
            applyBlast(hitBoxes[base], hitBoxes[base + 1], 35, 33750, player);
         }

         hitBoxes[base] = -1;
         hitBoxes[base + 1] = -1;
         return true;
      } else {
         return false;
      }
   }

   private static void drawEffects() {
      for(int base = 0; base < hitFlags.length; base += 4) {
         if (hitFlags[base] != -1) {
            int x = (hitFlags[base] >> 8) + offsetX;
            int y = (hitFlags[base + 1] >> 8) + offsetY;
            int phase;
            int spread;
            if (hitFlags[base + 2] == 0) {
               phase = hitFlags[base + 3] / 70;
               if (phase >= spriteSheets[21].getSequenceLength(0)) {
                  hitFlags[base] = -1;
               } else {
                  spriteSheets[21].drawFrame(screenGraphics, 0, phase, x, y, 0, 0, 0);
               }
            } else if (musicOn && hitFlags[base + 2] == 1) {
               screenGraphics.setColor(16711680);
               // Drops start 3 pixels above the effect and sink one pixel per 40 age units, while
               // spread pushes the outer drops sideways.
               phase = (hitFlags[base + 3] - 120) / 40;
               spread = hitFlags[base + 3] / 40;

               for(int drop = 0; drop < 5; ++drop) {
                  screenGraphics.fillRect(x + (drop - 2) * 3 + ((drop - 2 > 0 ? 1 : (drop - 2 == 0 ? 0 : -1)) * spread), y + phase + -Math.abs(drop - 2) * 3, 2, 2);
               }
            } else if (hitFlags[base + 2] == 2) {
               screenGraphics.setColor(16776960 + randomRange(40, 256));
               int radius = hitFlags[base + 3] / 80;
               int distance = radius * randomRange(1, 4);

               for(int spark = 0; spark < 5; ++spark) {
                  // Parsed as (spark * 3 + base) & 15, one of 16 directions stored as x, y pairs
                  // in dirOffsets.
                  int dir = spark * 3 + base & 15;
                  screenGraphics.fillRect(x + Actor.dirOffsets[dir << 1] * distance, y + Actor.dirOffsets[(dir << 1) + 1] * distance, 2, 2);
               }
            } else if (hitFlags[base + 2] == 3) {
               phase = hitFlags[base + 3] / 100;
               if (phase >= spriteSheets[20].getSequenceLength(26)) {
                  hitFlags[base] = -1;
               } else {
                  spriteSheets[20].drawFrame(screenGraphics, 26, phase, x, y, 0, 0, 0);
               }
            }
         }
      }

   }

   static void applyBlast(int x, int y, int power, int radius, Actor source) {
      boolean playerChecked = false;
      int lastList = 3;
      // With power 0 only list 2, plus possibly the player, is affected.
      if (power == 0) {
         lastList = 2;
      }

      for(int list = 2; list <= lastList; ++list) {
         Actor actor = objectLists[list];
         while (actor != null) {
            // Distances are in whole pixels; an actor exactly at the centre is skipped, which also
            // avoids a zero direction.
            int dx = actor.posX - x >> 8;
            int dy = actor.posY - y >> 8;
            if (dx == 0 && dy == 0) {
               actor = actor.next;
               continue;
            }

            int distSq = dx * dx + dy * dy;
            int radiusSq = (radius >> 8) * (radius >> 8);
            if (distSq < radiusSq) {
               // Push falls off with squared distance. The +1 in the divisors below keeps them
               // non-zero.
               int push = 2 * (Actor.tuning[0][6] * (radiusSq - distSq) / (radiusSq * maxSpeed) * power) / 3;
               int pushX = push * dx / (Math.abs(dx) + Math.abs(dy) + 1) << 8;
               int pushY = push * dy / (Math.abs(dx) + Math.abs(dy) + 1) << 8;
               if (list == 3) {
                  if (pushX != 0 || pushY != 0) {
                     if (actor.state[0] == 7) {
                        actor.switchState((byte)9, source);
                     }

                     revertMove(actor, source);
                  }

                  if (source == player) {
                     updateProgress(1);
                  }

                  actor.setTimer((radiusSq - distSq) * power / radiusSq);
               } else {
                  if (power > 0 && (pushX != 0 || pushY != 0)) {
                     // -25, -257 and -513 clear bits 8 and 16, 256 and 512; bit 1024 marks the
                     // actor for the first pass in updateBucket.
                     actor.flags &= -25;
                     actor.flags &= -257;
                     actor.flags &= -513;
                     if (actor.state[0] != 4) {
                        actor.flags |= 1024;
                     }

                     if (actor.state[0] == 5) {
                        controlEnabled = false;
                        linkedTarget = null;
                        linkedSource = null;
                        linkTimer = 0;
                     }

                     revertMove(actor, source);
                     if (actor.state[0] == 9) {
                        if (Math.abs(actor.velX) > Math.abs(actor.velY)) {
                           if (actor.velX > 0) {
                              actor.state[1] = 0;
                           } else {
                              actor.state[1] = 8;
                           }
                        } else if (actor.velY > 0) {
                           actor.state[1] = 12;
                        } else {
                           actor.state[1] = 4;
                        }
                     }

                     actor.refresh();
                  }

                  if (source == player) {
                     updateProgress(1);
                  }

                  // Event 10 carries a nonzero value only for actors closer than radius / sqrt(3),
                  // since the term turns negative beyond that.
                  actor.applyEvent(10 | Math.max(0, (radiusSq - 3 * distSq) * power / radiusSq) << 8, source);
               }
            }

            // After the player is handled the walk ends instead of following player.next.
            if (playerChecked && actor == player) {
               actor = null;
               continue;
            }

            actor = actor.next;
            // the player is not kept in these lists, so check it once after the first list
            if (!playerChecked && actor == null && !compact) {
               actor = player;
               playerChecked = true;
            }
         }
      }

   }

   /**
    * Tries to stand the actor still where it is. If commitMove succeeds the actor goes to state 0;
    * otherwise its motion is restored and state 7 becomes 9.
    */
   private static void revertMove(Actor actor, Actor source) {
      int posX = actor.posX;
      int posY = actor.posY;
      int velX = actor.velX;
      int velY = actor.velY;
      int heading = actor.heading;
      int rotation = actor.rotation;
      byte direction = actor.state[1];
      int hitPoints = actor.hitPoints;
      actor.resetMotion();
      actor.posX = posX;
      actor.posY = posY;
      actor.state[1] = direction;
      actor.hitPoints = hitPoints;
      if (actor.commitMove(false)) {
         actor.setState(0);
      } else {
         actor.velX = velX;
         actor.velY = velY;
         actor.heading = heading;
         actor.rotation = rotation;
         if (actor.state[0] == 7) {
            actor.switchState((byte)9, source);
         }
      }

   }

   private static void releaseAnimData() {
      animPlayer = null;
      animFrames2 = null;
   }

   private static void releaseImageBytes() {
      if (imageBytesA != null) {
         imageBytesA = null;
         imageBytesB = null;
         animFrames2 = null;
      }

   }

   static int cellX(int cell) {
      return cell % mapColumns * cellWidth;
   }

   static int cellY(int cell) {
      return cell / mapColumns * cellHeight;
   }

   static int cellIndex(int x, int y) {
      // Takes 8.8 fixed-point coordinates and returns a block index; cellWidth and cellHeight are
      // in pixels.
      return (x / cellWidth >> 8) + (y / cellHeight >> 8) * mapColumns;
   }

   static int cellType(int x, int y) {
      return bufferAp[cellIndex(x, y)] & 31;
   }

   private static int cellClass(int x, int y) {
      // Bits 5 to 7 of the block byte select one of 7 classes per world.
      return (bufferAp[cellIndex(x, y)] >> 5 & 7) + worldIndex * 7;
   }

   /**
    * Takes 8.8 coordinates on an 18-pixel tile grid. Anything left of, above or past the map
    * returns 3.
    */
   static int cellFlag(int x, int y) {
      if (x >= 0 && y >= 0) {
         int col = (x >> 8) / 18;
         int row = (y >> 8) / 18;
         if (col < imageCols * mapColumns && row < imageRows * mapRows) {
            int blockX = col / imageCols;
            int blockY = row / imageRows;
            int inX = col % imageCols;
            int inY = row % imageRows;
            int block = blockX + blockY * mapColumns;
            int type = bufferAp[block] & 31;
            int cell = inX + inY * imageCols;
            int bit = type * imageCells + cell;
            // two bits per tile, four tiles per byte
            return animFrames2[bit / 4] >> (3 - (bit & 3) << 1) & 3;
         } else {
            return 3;
         }
      } else {
         return 3;
      }
   }

   private static void updateBucket(int bucket) {
      int head;
      if ((head = bucketHeads[bucket]) == 0) {
         return;
      }

      int slot = head;

      // pushed actors move first
      do {
         Actor actor;
         if (((actor = bucketActors[slot]).flags & 1024) == 1024) {
            if (compact && aimCooldown == 0 && bucket == 1 && itemCounts[6] > 0 && !shotsExhausted && player.charge >= zoomPixelsEnd) {
               drawCenterDot();
               actor.act();
               detectPointedUnit(actor);
            } else {
               actor.act();
            }
         }

         slot = bucketLinks[slot] & 255;
      } while(slot != head);

      Actor current;
      do {
         // The player acts only if it is not pushed, flag 256 is clear and the view is not
         // compact.
         if ((current = bucketActors[slot]) == player && (player.flags & 1024) != 1024) {
            if ((player.flags & 256) == 0 && !compact) {
               player.act();
            }
         } else if ((current.flags & 1024) == 0) {
            if (compact && aimCooldown == 0 && bucket == 1 && itemCounts[6] > 0 && !shotsExhausted && player.charge >= zoomPixelsEnd) {
               drawCenterDot();
               current.act();
               detectPointedUnit(current);
            } else {
               current.act();
            }
         }

         slot = bucketLinks[slot] & 255;
      } while(slot != head);

      // The same aiming condition as in the loops; any false part means no shot this update.
      if (!compact || bucket != 1 || aimCooldown != 0 || itemCounts[6] <= 0 || shotsExhausted || player.charge < zoomPixelsEnd) {
         return;
      }

      if (pointedUnit != null) {
         // 10246 is 6 | 40 << 8: event 6 with a value of 40, packed like the damage event in
         // stepProjectile.
         pointedUnit.applyEvent(10246, player);
      } else {
         spawnHitEffect(worldOffsetX + viewPosX + viewSizeX / 2, worldOffsetY + viewPosY + viewHeight / 2, false);
      }

      // zoomStart counts the remaining shots; reaching zero blocks further shots.
      --zoomStart;
      player.charge = 0;
      if (zoomStart == 0) {
         shotsExhausted = true;
      }

      scrollX = 54;
      player.velX = 0;
      player.velY = 0;
      dirtyFlags |= 4;
   }

   private static void releaseLinks() {
      bucketLinks = null;
      bucketActors = null;
   }

   /**
    * Slot 0 marks an empty bucket and a full pool, so it never holds an actor; a full pool returns
    * 0, which removeFromBucket ignores.
    */
   static byte insertBucket(byte bucket, Actor actor) {
      if (freeSlot == 0) {
         return 0;
      } else {
         int slot = freeSlot;
         freeSlot = bucketLinks[slot];
         bucketActors[slot] = actor;
         int head;
         if ((head = bucketHeads[bucket]) != 0) {
            int key = actor.centerY();
            int after = head;

            // keep the list sorted by vertical position
            do {
               if (bucketActors[after].centerY() >= key) {
                  if (after == head) {
                     bucketHeads[bucket] = slot;
                  }
                  break;
               }
            } while((after = bucketLinks[after] & 255) != head);

            int before = bucketLinks[after] >>> 8;
            // Keeps the high byte (previous link) of `before` and points its low byte (next link)
            // at the new slot.
            bucketLinks[before] = bucketLinks[before] & '\uff00' | slot;
            bucketLinks[after] = slot << 8 | bucketLinks[after] & 255;
            bucketLinks[slot] = before << 8 | after;
         } else {
            bucketHeads[bucket] = slot;
            bucketLinks[slot] = slot << 8 | slot;
         }

         return (byte)slot;
      }
   }

   /**
    * Moves one slot backwards or forwards by posY so the list stays ordered after the actor moves
    * vertically.
    */
   private static void resortBucket(byte bucket, byte slot) {
      int link;
      int next = (link = bucketLinks[slot]) & 255;
      int prev;
      // With one or two entries prev equals next, and the order is left as it is.
      if ((prev = link >>> 8) == next) {
         return;
      }

      int y = bucketActors[slot].posY;
      int head = bucketHeads[bucket];
      if (slot != head && bucketActors[prev].posY > y) {
         bucketLinks[prev] = bucketLinks[prev] & '\uff00' | next;
         bucketLinks[next] = prev << 8 | bucketLinks[next] & 255;

         // Walking back past head means the slot is the new smallest: it becomes head and goes
         // after the tail (head's predecessor).
         for(; bucketActors[prev].posY > y; prev = bucketLinks[prev] >>> 8) {
            if (prev == head) {
               bucketHeads[bucket] = slot;
               prev = bucketLinks[prev] >>> 8;
               break;
            }
         }

         int after = bucketLinks[prev] & 255;
         bucketLinks[prev] = bucketLinks[prev] & '\uff00' | slot;
         bucketLinks[after] = slot << 8 | bucketLinks[after] & 255;
         bucketLinks[slot] = prev << 8 | after;
         return;
      }

      if (next != head && bucketActors[next].posY < y) {
         bucketLinks[prev] = bucketLinks[prev] & '\uff00' | next;
         bucketLinks[next] = prev << 8 | bucketLinks[next] & 255;
         // The slot is unlinked before the walk, so if it was head the head advances first;
         // otherwise the walk would stop at the moved slot.
         if (slot == bucketHeads[bucket]) {
            bucketHeads[bucket] = next;
            head = next;
         }

         // Stops at the first actor not above y, or after one full lap; either way the slot is
         // linked in before `next`.
         while(bucketActors[next].posY < y && (next = bucketLinks[next] & 255) != head) {
         }

         int before = bucketLinks[next] >>> 8;
         bucketLinks[before] = bucketLinks[before] & '\uff00' | slot;
         bucketLinks[next] = slot << 8 | bucketLinks[next] & 255;
         bucketLinks[slot] = before << 8 | next;
      }
   }

   static void removeFromBucket(byte bucket, byte slot) {
      if (bucket >= 0 && slot != 0) {
         int link;
         int next = (link = bucketLinks[slot]) & 255;
         int prev;
         // A slot that is its own predecessor is the only entry, so the bucket becomes empty.
         if ((prev = link >>> 8) == slot) {
            bucketHeads[bucket] = 0;
         } else {
            bucketLinks[prev] = bucketLinks[prev] & '\uff00' | next;
            bucketLinks[next] = prev << 8 | bucketLinks[next] & 255;
            if (slot == bucketHeads[bucket]) {
               bucketHeads[bucket] = next;
            }
         }

         // The freed slot goes onto the front of the free list, chained through bucketLinks.
         bucketLinks[slot] = freeSlot;
         freeSlot = slot;
      }
   }

   private static void buildTileImage() {
      if (tileImage == null) {
         tileImage = Image.createImage(240, 320);
         tileGraphics = tileImage.getGraphics();
         System.gc();
      }

      if (menuWorld != 1) {
         // Scales are 8.8 fixed point: 61440 is 240 << 8 and 62720 is 245 << 8. They are capped at
         // 256, one pixel per tile, so 480 tiles across gives 128.
         minimapScaleX = 61440 / (mapColumns * imageCols);
         minimapScaleY = 62720 / (mapRows * imageRows);
         if (minimapScaleX > 256) {
            minimapScaleX = 256;
         }

         if (minimapScaleY > 256) {
            minimapScaleY = 256;
         }

         int perRow = 270 / imageCols;

         for(int block = 0; block < imageBytesA.length / imageCells; ++block) {
            int left = block % perRow * imageCols;
            int top = block / perRow * imageRows;

            for(int cx = 0; cx < imageCols; ++cx) {
               for(int cy = 0; cy < imageRows; ++cy) {
                  int tile = imageBytesA[block * imageCells + cx + cy * imageCols] & 255;
                  tileGraphics.setColor(minimapColors[animFrames2[tile / 4] >> (3 - (tile & 3) << 1) & 3]);
                  tileGraphics.fillRect(left + cx * minimapScaleX / 256, top + cy * minimapScaleY / 256, 1, 1);
               }
            }
         }
      }

      // -1 forces a full redraw on the next redrawView.
      lastCellX = -1;
      lastCellY = -1;
   }

   private static void redrawRect(int left, int top, int right, int bottom) {
      if (right > mapColumns * imageCols) {
         right = mapColumns * imageCols;
      }

      if (bottom > mapRows * imageRows) {
         bottom = mapRows * imageRows;
      }

      if (left == right || top == bottom) {
         return;
      }

      tileGraphics.setClip(0, 0, 270, 288);

      for(int col = left; col < right; ++col) {
         for(int row = top; row < bottom; ++row) {
            drawTile(col, row);
         }
      }

   }

   private static void redrawView() {
      if (compact) {
         int startCol = (cameraX + originX) / 18;
         int startRow = (cameraY + originY) / 18;
         int span = (iconWidth - 1) / 18 + 2;

         for(int col = startCol; col < startCol + span; ++col) {
            for(int row = startRow; row < startRow + span; ++row) {
               if (col >= 0 && row >= 0) {
                  drawTile(col, row);
               }
            }
         }

      } else {
         if (menuWorld != builtWorld) {
            lastCellX = -1;
            lastCellY = -1;
            buildTileImage();
            builtWorld = menuWorld;
         }

         if (menuWorld == 22) {
            return;
         }

         int viewX = originX;
         int viewY = originY;
         int tileX = viewX / 18;
         int tileY = viewY / 18;
         int oldTileX = lastScrollX / 18;
         int oldTileY = lastScrollY / 18;
         // Within the same tile only the scroll position is recorded; nothing is redrawn.
         if (tileX == lastCellX && tileY == lastCellY) {
            lastScrollX = viewX;
            lastScrollY = viewY;
            return;
         }

         // The buffer holds 15 by 16 tiles, so a first draw or a jump of a full buffer width or
         // height redraws everything.
         if (lastCellX == -1 && lastCellY == -1 || Math.abs(tileX - oldTileX) >= 15 || Math.abs(tileY - oldTileY) >= 16) {
            redrawRect(tileX, tileY, tileX + 15, tileY + 16);
         } else {
            // only the newly exposed column strip and row strip are redrawn
            int minX = viewX >= lastScrollX ? oldTileX : tileX;
            int minY = viewY >= lastScrollY ? oldTileY : tileY;
            int maxX = tileX + oldTileX - minX;
            int maxY = tileY + oldTileY - minY;
            int colStart = lastScrollX < viewX ? minX + 15 : minX;
            int colEnd = colStart - minX + maxX;
            // An empty strip while the view still moved horizontally is widened by one column on
            // the side of the motion.
            if (colStart == colEnd) {
               if (viewX > lastScrollX) {
                  --colStart;
               } else if (viewX < lastScrollX) {
                  ++colEnd;
               }
            }

            int colTop = lastScrollY <= viewY ? maxY : minY;
            int colBottom = colTop;
            redrawRect(colStart, colTop, colEnd, colBottom + 16);
            int rowStart = maxX;
            int rowEnd = minX + 15;
            int rowTop = lastScrollY < viewY ? minY + 16 : minY;
            int rowBottom = lastScrollY < viewY ? maxY + 16 : maxY;
            if (rowTop == rowBottom) {
               if (viewY > lastScrollY) {
                  --rowTop;
               } else if (viewY < lastScrollY) {
                  ++rowBottom;
               }
            }

            redrawRect(rowStart, rowTop, rowEnd, rowBottom);
         }

         lastCellX = tileX;
         lastCellY = tileY;
         lastScrollX = viewX;
         lastScrollY = viewY;
      }
   }

   private static void drawTile(int col, int row) {
      int packed;
      if (col < mapColumns * imageCols && col >= 0 && row < mapRows * imageRows && row >= 0) {
         int blockX = col / imageCols;
         int blockY = row / imageRows;
         int inX = col % imageCols;
         int inY = row % imageRows;
         int block = blockX + blockY * mapColumns;
         int type = bufferAp[block] & 31;
         int cell = inX + inY * imageCols;
         // Mirror flags take two bits per cell, four cells per byte, so imageCells must be a
         // multiple of 4.
         int flagBase = type * (imageCells / 4);
         // low 16 bits: tile index, upper bits: mirror flags
         packed = imageBytesA[type * imageCells + cell] & 255 | (imageBytesB[flagBase + cell / 4] >>> (3 - cell % 4 << 1) & 3) << 16;
      } else {
         packed = -1;
      }

      int tile = packed & 0xffff;
      int transform = packed >> 16;
      int worldX = col * 18;
      int worldY = row * 18;
      int drawX;
      int drawY;
      if (!compact) {
         // The buffer wraps: world column 15 lands back on buffer column 0.
         drawX = col % 15 * 18;
         drawY = row % 16 * 18;
      } else {
         drawX = worldX - (cameraX + originX);
         drawY = worldY - (cameraY + originY);
      }

      // shiftX and shiftY turn world positions into buffer positions for the decorations below.
      int shiftX = worldX - drawX;
      int shiftY = worldY - drawY;
      if (packed == -1) {
         tileGraphics.setColor(12303325);
         tileGraphics.fillRect(drawX, drawY, 18, 18);
      } else {
         // A flipped tile is drawn from the far edge of its 18-pixel cell.
         if ((transform & 1) != 0) {
            drawX += 18;
         }

         if ((transform & 2) != 0) {
            drawY += 18;
         }

         animPlayer.drawGroup(tileGraphics, tile, drawX, drawY, transform, 0, 0);
      }

      if (mapLayer3 == null) {
         return;
      }

      short[][] layers = mapLayer3;
      int cellIndex = cellIndex(worldX << 8, worldY << 8);
      int type = bufferAp[cellIndex] & 31;
      if (layers[type] == null) {
         return;
      }

      SpriteSheet[] sheets = spriteSheets;
      byte world = worldIndex;
      SpriteSheet sheet = sheets[18];
      int baseX = cellX(cellIndex);
      int baseY = cellY(cellIndex);
      // Decorations are clipped to this one tile so they do not overwrite neighbours drawn earlier
      // or later.
      tileGraphics.setClip(worldX - shiftX, worldY - shiftY, 18, 18);

      // five shorts per decoration: x, y, module, transform, owning cell (negative for any)
      for(int entry = 0; entry < layers[type].length; entry += 5) {
         short owner;
         if ((owner = layers[type][entry + 4]) < 0 || owner == cellIndex) {
            int x = layers[type][entry] + baseX;
            int y = layers[type][entry + 1] + baseY;
            short module = layers[type][entry + 2];
            short moduleTransform = layers[type][entry + 3];
            byte width = sheet.moduleWidths[module];
            byte height = sheet.moduleHeights[module];
            if (x < worldX + 18 && x + width > worldX && y < worldY + 18 && y + height > worldY) {
               sheet.drawModule(tileGraphics, module, x - shiftX, y - shiftY, moduleTransform);
            }
         }
      }

      // Restores the full-buffer clip that redrawRect sets before drawing.
      tileGraphics.setClip(0, 0, 270, 288);
   }
}
