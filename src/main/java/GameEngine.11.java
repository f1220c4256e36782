import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends Canvas
  implements Runnable
{
    static final int unitScale = 65536 / (((GameEngine) null).scale << 1);
    static short[] anglesTable;
    static short[] tileIds;
    static short[] frameDataC;
    /**
     * doorShorts holds 3 shorts per slot. Index 1 is the unit price and index 2 is the tier
     * compared with budgetTier.
     */
    private static short[] doorShorts;
    private static short[] baseValues;
    private static byte[] mapBytesA;
    private static short[] defaultStats;
    static int gameState;
    static int screenState;
    private static byte loadIndex;
    private static int menuCursor;
    static Graphics graphics = null;
    static byte[] keyStates;
    private static long clockMillis;
    static long frameStart = 0L;
    private static long clockValue = 0L;
    static byte[][] altTable;
    static byte[] collisionBits;
    static int countC;
    static int offsetY;
    public static boolean soundOn;
    public static boolean paused2;
    static Actor player;
    static byte worldIndex;
    static final int[] stats;
    static short cash;
    static Actor secondActor;
    static int lastCount;
    static int gameMode;
    static int defaultSlot;
    static int ammo;
    static int cashAmount;
    static int battleStateUnused;
    private static byte budgetTier;
    private static AnimationPlayer cursorIcon;
    static SpriteSheet font;
    static SpriteSheet buttonSprites;
    /**
     * Bits 0x10000, 0x20000, 0x40000 and 0x80000 mark the title bar, message box, table and cash
     * line for repaint. 983040 is all four together.
     */
    public static int dirtyFlags;
    private static int scrollOffset3;
    private static boolean scrollable;
    private static int actionType;
    private static int actionIndex;
    private static int focusPane;
    private static int actionAmount;
    /**
     * Despite its name, actionDelay is the step of the shop dialog. -1 rebuilds the screen next
     * frame, 0 to 4 are the bucket dialogs, 5 is the slot list, 6 the item list, 7 the pane
     * choice, 8 the amount entry, 9 the value adjust, 10 the slot sale confirm, and 11 and 12 the
     * purchase confirms.
     */
    private static int actionDelay;
    private static int itemCount2;
    private static int activeSlot2;
    private static String message2;
    private static long messageStart;
    static short[] itemX;
    private static short[][] columnLayout;
    private static short[] leftValues;
    private static short[] rightValues;
    private static boolean dialogOpen;
    static final short[] animFrames;
    private static short[][] levelGrid;
    private static short[] defaultRows;
    private static int levelOffset2;
    private static int offsetB;
    private static int nameOffset;
    private static int offsetD;
    private static int attrOffset;
    private static int stride;
    private static boolean selling;
    private static short[] bucketData;
    private static int rowHeight;
    static int battleState;

    /**
     * Runs one frame of the shop screen: handles the input of the current
     * dialog step and redraws the regions marked in dirtyFlags.
     */
    private static void updateFrame()
    {
      // itemX holds 8 shorts per mode. Offsets 0 through 5 are read here: the action type, the row
      // count, and the text ids at 2, 3, 4 and 5.
      int x = gameMode << 3;
      int unusedStart = 0;
      int itemCap;
      // Screen 17 always lists 9 rows, whose text ids start at 455 and 464.
      if (screenState == 17) {
        itemCap = 9;
      } else {
        itemCap = itemX[x + 1];
      }
      if (actionDelay == -1) {
        dialogOpen = false;
        actionDelay = 6;
        scrollOffset3 = 0;
        if (itemCap > 7)
          scrollable = true;
        else
          scrollable = false;
        switch (gameMode) {
        case 0:
                // This assumes regionIndex returns a value in worldIndex * 7 through worldIndex *
                // 7 + 6, since levelGrid holds 7 rows per world.
                leftValues = levelGrid[regionIndex(player.posX, player.posY) - worldIndex * 7];
                rightValues = defaultRows;
                break;
        case 1:
                leftValues = defaultStats;
                rightValues = defaultRows;
                break;
        case 2:
                int num = 0;
                for (int i = 0; i < 7; i++) {
                  // animFrames holds 10 shorts per slot for 7 slots. A negative value at offset 5
                  // means the slot is empty.
                  if (animFrames[i * 10 + 5] < 0) {
                    continue;  }
                  num++;
                }
                actionDelay = 5;
                settleSlots(false);
                itemCount2 = num;
                break;
        case 3:
                int count = 0;
                for (int i = 0; i < 7; i++) {
                  // bucketData holds stride shorts per slot. A non-negative value at offset 0
                  // means the bucket is occupied.
                  if (bucketData[i * stride] >= 0) {
                    count++;
                  }
                }
                // hasAvailableSlot adds one extra row, the "new slot" entry.
                if (hasAvailableSlot()) {
                  itemCount2 = count + 1;
                }
                else {
                  itemCount2 = count;
                }
                actionDelay = 5;
                updateBuckets(false);
                break;
        default:
                break;
        }

        // Modes 2 and 3 with nothing to list draw the closing screen at once. dialogOpen then
        // makes the next frame leave.
        if (itemCount2 == 0 && gameMode >= 2) {
          dirtyFlags = 255;
          drawSkyGradient(232, 248);
          font.drawStringById(graphics, 97, 120, 240, 3);
          dialogOpen = true; return; }
        actionIndex = 0;
        focusPane = 0;
        actionAmount = 1;
        actionType = itemX[x];
        message2 = "";
        messageStart = clockMillis;
        activeSlot2 = defaultSlot;
        dirtyFlags = 983040;
      } else if (dialogOpen) {
        // This runs on the frame after the closing screen, so that screen stays visible for one
        // frame.
        saveOrLoadRecord(true);
        setScene(7);
        stopMusic();
        return; }

      if (actionDelay <= 5) {
        if (selling) {
          int num = 0;
          for (int i = 0; i < 7; i++) {
            // In selling mode, the selectable rows are the buckets with offset 0 at or below 0 and
            // a doorShorts tier within budgetTier.
            if (bucketData[i * stride] <= 0 && doorShorts[i * 3 + 2] <= budgetTier) {
              num++; }
          }
          itemCap = num;
        } else {
          itemCap = itemCount2;
        }
      }
      // This is a reference comparison with the literal. Clearing must assign the literal "" or
      // this test will treat the message as still showing.
      if (message2 != "") {
        drawMessage();
        // A message closes on key 6 or after 2500 ms. Until then, the rest of the frame is
        // skipped.
        if (keyStates[6] < 0 || clockMillis - messageStart >= 2500L) {
          // Message 476 is the shortfall message shown while a shop was requested. Dismissing it
          // opens scene 2014, and screenId records where to return.
          if (AppState.shopRequested && message2.equals(getText(476)))
          {
            if (screenState == 17) {
              AppState.screenId = 17;
            } else {
              AppState.screenId = gameState;
            }
            setScene(2014);
          }
          message2 = "";
          dirtyFlags |= 983040;
        }
        return;
      }
      if (actionDelay == 7) {
        if (keyStates[5] < 0) {
          focusPane = 0;
        }
        else if (keyStates[7] < 0) {
          focusPane = 1;
        }
        else if (keyStates[6] < 0 || keyStates[14] < 0) {
          if (actionType == 2) {
            actionDelay = 9;
            actionIndex = 0;
          } else {
            actionDelay++;
            actionAmount = 0;
            dirtyFlags |= 131072;
          }
        }
      } else if (actionDelay == 2) {
        int nx = activeSlot2 * stride;
        if (keyStates[5] < 0) {
          // The level can't drop below the level already owned. 4 is the highest level.
          actionAmount = Math.max(actionAmount - 1, bucketData[nx + levelOffset2]);
        } else if (keyStates[7] < 0) {
          actionAmount = Math.min(actionAmount + 1, 4);
          int unusedIndex = 0;
        } else if (keyStates[6] < 0 || keyStates[14] < 0) {
          int amount = sumPendingCost(nx);
          // Confirming an unchanged level just rebuilds the screen.
          if (bucketData[nx + levelOffset2] == actionAmount) {
            actionDelay = -1;
          } else if (amount > cashAmount) {
            showMessage(176);
          } else {
            actionDelay = 3;
          }
        }
      } else if (actionDelay < 5) {
        int nx = activeSlot2 * stride;
        if (keyStates[5] < 0) {
          focusPane = 0;
        } else if (keyStates[7] < 0) {
          focusPane = 1;
        } else if (keyStates[6] < 0 || keyStates[14] < 0) {
          if (actionDelay == 4) {
            if (focusPane == 0 && selling) {
              // The low 8 bits of the clock in seconds are stored, which makes offset 0
              // non-negative so the bucket counts as occupied. The charge is level times unit
              // price; for example, 2 * 150 = 300.
              bucketData[nx] = (short)(int)(clockValue / 1000L & 0xFF);
              addScore(-(bucketData[nx + levelOffset2] * doorShorts[activeSlot2 * 3 + 1]));
              selling = false;
              actionIndex = 0;
            }
            actionDelay = -1;
          } else if (actionDelay == 0) {
            if (focusPane == 0) {
              if (bucketData[nx + levelOffset2] == 4) {
                showMessage(177);
              } else {
                // The next level is set only to price a one-step upgrade. It is then reset to the
                // current level for the adjust step.
                actionAmount = bucketData[nx + levelOffset2] + 1;
                int amount;
                if ((amount = sumPendingCost(nx)) > cashAmount) {
                  showMessage(176);
                } else {
                  actionAmount = bucketData[nx + levelOffset2];
                  actionDelay = 2;
                }
              }
            }
            else {
              actionDelay = 1;
            }
          } else if (actionDelay == 1) {
            if (focusPane == 0) {
              // -1 at offset 0 marks the bucket empty. The value at nameOffset is credited back
              // before the fields are cleared.
              bucketData[nx] = -1;
              addScore(bucketData[nx + nameOffset]);
              bucketData[nx + nameOffset] = 0;
              bucketData[nx + attrOffset] = 0;
              bucketData[nx + offsetD] = 0;
            }
            actionDelay = -1;
          } else if (actionDelay == 3) {
            if (focusPane == 0) {
              // The cost is read while the old level is still stored, then the new level is
              // written.
              int amount = sumPendingCost(nx);
              bucketData[nx + levelOffset2] = (short)actionAmount;
              addScore(-amount);
            }
            actionDelay = -1;
          }
          dirtyFlags |= 983040;
        }
      } else if (actionDelay <= 6) {
        if (keyStates[9] >= 0 && !consumePointerInside(60, 280, 115, 320)) {
          if (keyStates[3] >= 0 && !consumePointerInside(60, 73, 100, 98)) {
            if (keyStates[6] < 0 || keyStates[14] < 0)
            {
              if (actionType == 3)
              {
                int nx = activeSlot2 * stride;
                // -1 is the extra "new slot" row, drawn at 692. Choosing it switches the list to
                // buyable buckets.
                if (activeSlot2 == -1) {
                  actionIndex = 0;
                  selling = true;
                  int num = 0;
                  int stepY = 10;
                  short[] arr = animFrames;
                  int stepX = 5;
                  if (gameMode == 3) {
                    stepY = stride;
                    arr = bucketData;
                    stepX = 0;
                  }
                  int count = 0;
                  for (int j = 0; j < 7; j++) {
                    // When selling is true, the XOR counts entries whose offset 0 is negative,
                    // within budgetTier.
                    if ((arr[j * stepY + stepX] >= 0 ^ selling) && doorShorts[j * 3 + 2] <= budgetTier) {
                      count++; }
                  }
                  if (hasAvailableSlot()) {
                    itemCount2 = count + 1;
                  }
                  else {
                    itemCount2 = count;
                  }
                  scrollable = itemCount2 > 7;
                  scrollOffset3 = 0;
                } else if (selling) {
                  // Entering the confirm step needs cash for level times the unit price in
                  // doorShorts.
                  if (cashAmount >= bucketData[nx + levelOffset2] * doorShorts[activeSlot2 * 3 + 1]) {
                    actionDelay = 4;
                  }
                } else {
                  actionDelay = 0;
                  // A bucket already at level 4 starts with focus on pane 1.
                  if (bucketData[nx + levelOffset2] == 4) {
                    focusPane = 1;
                  } else {
                    focusPane = 0;
                  }
                }
              }
              else if (actionType != 0 && actionType < 2) {
                if (actionType == 1) {
                  int unusedFlag = 0;
                  focusPane = 1;
                  int amountCopy;
                  if (actionIndex <= 8 && screenState == 17) {
                    if (actionIndex == 6) amountCopy = 2000;
                    else if (actionIndex == 7) {
                      amountCopy = 20000;
                    } else if (actionIndex == 8) {
                      amountCopy = 0;
                    }
                    else
                      amountCopy = leftValues[actionIndex << 1] * actionAmount * 100;
                  } else
                  {
                    amountCopy = leftValues[actionIndex << 1] * actionAmount * 100;
                  }

                  // Rows 0 and 6 are refused while cash equals 300 (isRegister) or 100
                  // (otherwise).
                  if (actionIndex == 0 && ((AppState.isRegister && cash == 300) ||
                                           (!AppState.isRegister && cash == 100))) {
                    showMessage(174);
                  } else
                  if (actionIndex == 1 && ammo == 0)
                  {
                    showMessage(173);
                  }
                  else if ((actionIndex == 7) && (AppState.isRegister))
                  {
                    showMessage(477);
                  }
                  else if ((!(AppState.shopRequested)) && ((actionIndex == 8) || (actionIndex == 7)))
                  {
                    showMessage(484);
                  }
                  else if (actionIndex == 6 && ((AppState.isRegister && cash == 300) || (!AppState.isRegister && cash == 100)))
                  {
                    showMessage(174);
                  }
                  else if (amountCopy > cashAmount)
                  {
                    if (AppState.shopRequested)
                      showMessage(476);
                    else
                      showMessage(171);
                  }
                  else if (actionIndex == 5 && battleState >= 1)
                  {
                    showMessage(178);
                  }
                  else
                  {
                    // Rows 7 and up confirm in step 12, which leads to scenes 2013 and 2014. Other
                    // rows confirm in step 11.
                    if (actionIndex >= 7) {
                      actionDelay = 12;
                    } else
                    actionDelay = 11;
                  }
                }
              }
              else {
                focusPane = 1;
                // From 6, the step moves to 7. Type 2, row 4 goes to the sale confirm (10), and
                // other types of 2 or more go to the value adjust (9). Moving from 5 to 6 restarts
                // types 2 and 3 at row 0.
                actionDelay += 1;
                if (actionType == 2 && actionDelay == 7 && actionIndex == 4) {
                  actionDelay = 10;
                }
                else if (actionType >= 2 && actionDelay == 7) {
                  actionDelay = 9;
                  focusPane = 0;
                }
                else if ((actionType == 2 || actionType == 3) && actionDelay == 6) {
                  actionIndex = 0;
                }
              }

              dirtyFlags |= 983040;
            }
          }
          else {
            messageStart = 0L;
            // itemCap is added before the modulo so that moving up from row 0 wraps to the last
            // row instead of going negative. For example, (0 - 1 + 9) % 9 = 8. itemCap must be
            // nonzero here.
            actionIndex = ((actionIndex - 1) + itemCap) % itemCap;
            if (scrollable) {
              if (actionIndex < scrollOffset3)
                if (scrollOffset3 > 0) scrollOffset3 -= 1;
              // Wrapping to the last row scrolls so the final 7 rows show, clamped at 0 when there
              // are fewer.
              if (actionIndex == itemCap - 1)
                if ((scrollOffset3 = itemCap - 7) < 0) scrollOffset3 = 0;
            }
            dirtyFlags |= 983040;
          }
        }
        else {
          messageStart = 0L;
          actionIndex += 1;
          if (scrollable) {
            // Moving past the 7 visible rows scrolls by one while rows remain below. Wrapping to
            // row 0 resets the scroll.
            if (actionIndex >= 7)
              if (scrollOffset3 + 7 < itemCap) scrollOffset3 += 1;
            if ((actionIndex %= itemCap) == 0) scrollOffset3 = 0;
          }
          // This modulo is repeated for lists that don't scroll, where the block above is skipped.
          actionIndex %= itemCap;
          dirtyFlags |= 983040;
        }
      } else if (actionDelay == 11) {
        if (keyStates[5] < 0) {
          focusPane = 0;
        } else if (keyStates[7] < 0) {
          focusPane = 1;
        } else if (keyStates[6] < 0 || keyStates[14] < 0) {
          if (focusPane == 0) applyItemEffect();
          actionDelay = 6;
          dirtyFlags |= 983040;
          return;
        }
      } else if (actionDelay == 12) {
        if (actionIndex == 7)
        {
          if (keyStates[5] < 0)
            focusPane = 0;
          else if (keyStates[7] < 0)
            focusPane = 1;
        }
        else if (keyStates[5] > 0 || keyStates[9] > 0) {
          focusPane = 0;
        } else if (keyStates[7] > 0 || keyStates[3] > 0) {
          focusPane = 1;
        }
        if (keyStates[6] < 0 || keyStates[14] < 0) {
          if (focusPane == 0) {
            AppState.screenId = 17;
            if (actionIndex == 7)
              setScene(2013);
            else
              setScene(2014);
          }
          else {
            if (focusPane == 1) applyItemEffect();
          }
          actionDelay = 6;
          dirtyFlags |= 983040;
          return;
        }
      } else if (actionDelay == 8) {
        if (keyStates[5] < 0) {
          actionAmount -= 1;
          dirtyFlags |= 131072;
        } else if (keyStates[7] < 0) {
          // Counts are stored in shorts, so the held count plus the amount is capped at 32767. The
          // message fires only when the count was already at the limit before this press.
          int amountCopy = ((int)(focusPane == 0 ? rightValues[(actionIndex << 1) + 1] : leftValues[(actionIndex << 1) + 1]));

          int amount = actionAmount;
          actionAmount += 1;
          if (amountCopy + actionAmount > 32767) {
            actionAmount = 32767 - amountCopy;
            if (amountCopy + amount == 32767) {
              showMessage(focusPane == 0 ? 167 : 170);
            }
          }
          // A buy that the cash can't cover is undone by restoring the previous amount.
          if (focusPane == 0 && cashAmount < leftValues[actionIndex << 1] * actionAmount)
          {
            actionAmount = amount;
          }

          dirtyFlags |= 131072;
        } else if (keyStates[6] < 0 || keyStates[14] < 0) {
          if (gameMode == 1) {
            focusPane = 0;
            actionDelay = 11;
          } else {
            applyItemEffect();
          }
          dirtyFlags |= 983040;
          return;
        }
        // The amount is clamped to 0 through the count on the odd index of the focused pane's
        // array.
        actionAmount = Math.max(0, actionAmount);
        int amountCopy;
        if (focusPane == 0) {
          amountCopy = leftValues[(actionIndex << 1) + 1];  } else {
          amountCopy = rightValues[(actionIndex << 1) + 1];
        }
        actionAmount = Math.min(actionAmount, amountCopy);
      } else if (actionDelay == 9) {
        if (keyStates[5] < 0) {
          actionAmount -= baseValues[(actionIndex << 1) + 1];
          dirtyFlags |= 131072;
        } else if (keyStates[7] < 0) {
          actionAmount += baseValues[(actionIndex << 1) + 1];
          dirtyFlags |= 131072;
        }
        else if (keyStates[6] < 0 || keyStates[14] < 0) {
          applyItemEffect();
          dirtyFlags |= 983040;
          return;
        }
        if (actionIndex == 0) {
          int charIndex = animFrames[activeSlot2 * 10 + 1];
          // The cap is rounded down to a multiple of the step baseValues[1]. For example, 100 * 5
          // / 3 = 166, then 166 / 20 = 8, then 8 * 20 = 160. charIndex must be at least 1 and
          // mapBytesA[0] must be nonzero. The same formula is used at 978, so keep the two in
          // sync.
          int baseCost = baseValues[0] * mapBytesA[charIndex - 1] / mapBytesA[0] / baseValues[1] * baseValues[1];
          actionAmount = Math.min(baseCost,
           actionAmount);
          // max is applied after min, so if the cap is below the step, the step wins.
          actionAmount = Math.max(baseValues[(actionIndex << 1) + 1],
           actionAmount);
        }
        else {
          // For rows other than 0, baseValues[2i] is the upper bound and baseValues[2i+1] is both
          // the lower bound and the step.
          actionAmount = Math.min(baseValues[actionIndex << 1],
           actionAmount);
          actionAmount = Math.max(baseValues[(actionIndex << 1) + 1],
           actionAmount);
        }
      } else if (actionDelay == 10) {
        int slotIndex = activeSlot2 * 10;
        if (keyStates[5] < 0) {
          focusPane = 0;
          dirtyFlags |= 131072;
        } else if (keyStates[7] < 0) {
          focusPane = 1;
          dirtyFlags |= 131072;
        } else if (keyStates[6] < 0 || keyStates[14] < 0) {
          if (focusPane == 0) {
            addScore(slotValue(slotIndex));
            initSlot(slotIndex);
            actionDelay = -1;
          } else {
            actionDelay = 6;
            actionIndex = 0;
          }
          dirtyFlags |= 983040;
        }
      }
      // Pane 1 can't keep focus when the right side holds none of the item.
      if (actionDelay >= 7 && actionType == 0 && rightValues[(actionIndex << 1) + 1] == 0 && focusPane == 1) {
        focusPane = 0;
      }

      font.setPaletteIndex(0);
      // In these steps, the message box is repainted even on frames with no input.
      if (dirtyFlags == 0 && (actionDelay == 4 || actionDelay == 1 || actionDelay == 3 || actionDelay == 11 || actionDelay == 12 || actionDelay == 10 || actionDelay == 2 || actionDelay == 8)) {
        dirtyFlags |= 131072;
      }

      graphics.setClip(0, 0, 240, 320);
      // The background is cleared only when all four region bits are set.
      if ((dirtyFlags & 0xF0000) == 983040) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(15725567);
        graphics.fillRect(0, 11, 240, 309);
      }
      if ((dirtyFlags & 0x20000) != 0) {
        graphics.setColor(16777215);
        graphics.fillRect(4, 22, 192, 49);
        graphics.setColor(14605278);
        graphics.drawRect(4, 22, 192, 49);
      }
      if ((dirtyFlags & 0x80000) != 0) {
        font.setPaletteIndex(0);
        font.drawStringById(graphics, 111, 201, 15, 18);
        font.drawText(graphics, intToDollarString(cashAmount), 236, 30, 18);
      }
      int modeId = gameMode;
      // For types above 1, the layout index shifts by 2 when the list state and selling disagree.
      // For example, mode 3's list while selling uses layout 5.
      if (actionType > 1 && ((!selling ? 1 : 0) ^ (actionDelay <= 5 ? 1 : 0)) != 0)
      {
        modeId += 2;
      }

      if ((dirtyFlags & 0x10000) != 0) {
        graphics.setColor(187);
        graphics.fillRect(5, 4, 191, 17);
        graphics.setColor(14605278);
        graphics.drawRect(4, 3, 192, 18);
        if (modeId <= 3 || modeId == 5) {
          font.drawStringById(graphics, 179 + gameMode, 100, 12, 3);
        }
      }
      int baseIndex = gameMode << 3;

      if (gameMode == 3)
        rowHeight = 23;
      else {
        rowHeight = 26;
      }
      // The table spans a header row plus 7 rows plus 6 pixels. That is 287 with rows of 26 and
      // 263 with rows of 23.
      int tableBottom = 73 + rowHeight + 7 * rowHeight + 6;
      if ((dirtyFlags & 0x40000) != 0) {
        graphics.setColor(14605278);
        graphics.drawLine(columnLayout[modeId][0], 73 + rowHeight, columnLayout[modeId][(columnLayout[modeId].length - 1)], 73 + rowHeight);
        graphics.setColor(7829367);
        graphics.drawRect(columnLayout[modeId][0], 73, columnLayout[modeId][(columnLayout[modeId].length - 1)] - columnLayout[modeId][0], tableBottom - 73);
      }

      if (actionDelay <= 5)
      {
        if ((dirtyFlags & 0x20000) != 0) {
          graphics.setClip(4, 22, 192, 49);
          font.setPaletteIndex(1);
          if (actionDelay == 4) {
            font.drawStringWithId(graphics, 225, 8, 26, 20, 188, false);
            drawModeSelect();
          } else if (actionDelay == 1) {
            short price = bucketData[activeSlot2 * stride + nameOffset];
            font.drawTextWrapped(graphics, getText(227) + intToDollarString(price) + "?", 100, 26, 17, 188, false);
            drawModeSelect();
          } else if (actionDelay == 3) {
            int amount = sumPendingCost(activeSlot2 * stride);
            font.drawTextWrapped(graphics, getText(228) + intToDollarString(amount) + "?", 100, 26, 17, 188, false);
            drawModeSelect();
          } else if (actionDelay == 2) {
            drawValueBar(71, 60, actionAmount, false, 4);
            font.drawStringById(graphics, 11, 61, 62, 10);
            font.drawStringById(graphics, 13, 138, 62, 6);
            int amount = sumPendingCost(activeSlot2 * stride);
            font.drawTextWrapped(graphics, getText(110) + " " + intToDollarString(amount), 100, 26, 17, 188, false);
          }
          else if (selling) {
            font.drawStringWithId(graphics, 222, 8, 26, 20, 188, false);
          } else {
            font.drawStringWithId(graphics, itemX[baseIndex + 2], 8, 26, 20, 188, false);
          }
          font.setPaletteIndex(0);
        }
        graphics.setClip(0, 0, 240, 320);
        if (actionDelay == 0) {
          drawSlotPanel(223, 224, focusPane, actionDelay == 7, true, true);
        }
        if ((dirtyFlags & 0x40000) != 0) {
          int columnCount = (columnLayout[modeId].length - 1) / 2;
          int stepY = 10;
          short[] arr = animFrames;
          int stepX = 5;
          if (gameMode == 3) {
            stepY = stride;
            arr = bucketData;
            stepX = 0;
          }
          int unusedA = 0;
          int unusedB = 0;
          int skipped = 0;
          int shown = 0;
          for (int i = 0; i < 7; i++) {
            // This filter must match the ones used when counting (295) and when mapping back on
            // exit (1076). Row order decides which slot a given actionIndex means.
            if (!(arr[i * stepY + stepX] < 0 ^ selling) && (doorShorts[i * 3 + 2] <= budgetTier || !selling)) {
              if (skipped < scrollOffset3) {
                skipped++;
              } else if (shown < 7) {
                if (shown != actionIndex - scrollOffset3) {
                  font.setPaletteIndex(0);
                } else {
                  graphics.setColor(4295133);
                  graphics.fillRect(columnLayout[modeId][0] + 1, 73 + (shown + 1) * rowHeight, columnLayout[modeId][columnCount << 1] - columnLayout[modeId][0] - 1, rowHeight);
                  // activeSlot2 is only updated here, while the table is being drawn. The selected
                  // slot is therefore resolved only on frames where bit 0x40000 is set.
                  activeSlot2 = i;
                  font.setPaletteIndex(1);
                }
                if (gameMode == 3) {
                  int centerX = (columnLayout[modeId][0] + columnLayout[modeId][2]) / 2;
                  font.drawStringById(graphics, i + 229, centerX, 80 + (shown + 1) * rowHeight - 1, 17);
                  int barX = (columnLayout[modeId][2] + columnLayout[modeId][4]) / 2;
                  drawValueBar(barX - 16 - 12, 80 + (shown + 1) * rowHeight + 4,
                          bucketData[i * stride + levelOffset2], false, 4);
                  int priceX = (columnLayout[modeId][4] + columnLayout[modeId][6]) / 2;
                  int price;
                  if (selling) {
                    // The selling price is the unit price times the next level, for example 150 *
                    // (2 + 1) = 450. Otherwise, offsetD is used when offsetB is not a multiple of
                    // 20, and nameOffset is used when it is.
                    price = doorShorts[i * 3 + 1] * (bucketData[i * stride + levelOffset2] + 1);
                  } else if (bucketData[i * stride + offsetB] % 20 != 0) {
                    price = bucketData[i * stride + offsetD];
                  } else {
                    price = bucketData[i * stride + nameOffset];
                  }
                  font.drawText(graphics, intToDollarString(price), priceX, 80 + (shown + 1) * rowHeight - 1, 17);
                } else {
                  int slotIndex = i * 10;
                  int centerX = (columnLayout[modeId][0] + columnLayout[modeId][2]) / 2;
                  font.drawStringById(graphics, i + 192, centerX, 80 + (shown + 1) * rowHeight, 17);
                  int valueX = (columnLayout[modeId][2] + columnLayout[modeId][4]) / 2;
                  int value = animFrames[slotIndex + 6] - animFrames[slotIndex + 7];
                  font.drawText(graphics, intToDollarString(value), valueX, 80 + (shown + 1) * rowHeight, 17);
                  int rightX = columnLayout[modeId][6] - 2;
                  short slotPrice = animFrames[slotIndex + 9];
                  font.drawText(graphics, intToDollarString(slotPrice), rightX, 80 + (shown + 1) * rowHeight, 24);
                }
                shown++;
              }
            }
          }
          if (hasAvailableSlot() && gameMode == 3 && !selling && shown < 7) {
            if (shown != actionIndex - scrollOffset3) {
              font.setPaletteIndex(0);
            } else {
              graphics.setColor(4295133);
              graphics.fillRect(columnLayout[modeId][0] + 1, 73 + (shown + 1) * rowHeight, columnLayout[modeId][columnCount << 1] - columnLayout[modeId][0] - 1, rowHeight);
              activeSlot2 = -1;
              font.setPaletteIndex(1);
            }
            int centerX = (columnLayout[modeId][0] + columnLayout[modeId][2]) / 2;
            font.drawStringById(graphics, 221, centerX, 80 + (shown + 1) * rowHeight - 1, 17);
          }
          if ((dirtyFlags & 0x20000) != 0 && activeSlot2 == -1) {
            graphics.setClip(4, 22, 192, 49);
            graphics.setColor(16777215);
            graphics.fillRect(4, 22, 192, 49);
            graphics.setColor(14605278);
            graphics.drawRect(4, 22, 192, 49);
            font.setPaletteIndex(1);
            font.drawStringWithId(graphics, 190, 6, 25, 20, 188, false);
            graphics.setClip(0, 0, 240, 320);
          }
          font.setPaletteIndex(0);
          graphics.setColor(14605278);
          for (int i = 0; i < columnCount; i++) {
            if (i != columnCount - 1) {
              graphics.drawLine(columnLayout[modeId][i * 2 + 2], 74, columnLayout[modeId][i * 2 + 2], tableBottom - 1);
            }
            int centerX = (columnLayout[modeId][i * 2] + columnLayout[modeId][i * 2 + 2]) / 2;
            font.drawStringById(graphics, columnLayout[modeId][i * 2 + 1], centerX, 80, 17);
          }
        }
      }
      else {
        graphics.setClip(0, 0, 240, 320);
        if ((dirtyFlags & 0x10000) != 0 && actionType == 2) {
          font.drawStringById(graphics, 192 + activeSlot2, 100, 13, 3);
        }
        if ((dirtyFlags & 0x20000) != 0) {
          font.setPaletteIndex(1);
          graphics.setClip(4, 22, 192, 49);
          // The hint text shows only within 2500 ms of messageStart. Moving the cursor sets
          // messageStart to 0, which hides it.
          if (actionDelay == 6 && clockMillis - messageStart < 2500L && message2 == "") {
            font.drawStringWithId(graphics, itemX[baseIndex + 3], 8, 26, 20, 188, false);
          } else if (actionDelay == 8) {
            font.drawStringWithId(graphics, 132, 8, 26, 20, 188, false);
          } else if (actionDelay == 9) {
            font.drawStringWithId(graphics, 191, 8, 26, 20, 188, false);
          } else if (actionDelay != 11 && actionDelay != 12) {
            if (itemX[baseIndex + 5] >= 0 && actionDelay != 10) {
              if (screenState == 17) {
                font.drawStringWithId(graphics, 464 + actionIndex, 8, 26, 20, 188, false);
              } else {
                font.drawStringWithId(graphics, itemX[baseIndex + 5] + actionIndex, 8, 26, 20, 188, false);
              }
            }
          } else {
            if (actionIndex >= 6 && screenState == 17)
            {
              int amount = 0;
              if (actionIndex == 6)
                font.drawTextWrapped(graphics, getText(150) + intToDollarString(2000) + "?", 100, 26, 17, 188, false);
              else if (actionIndex == 7)
                font.drawTextWrapped(graphics, getText(473), 100, 22, 17, 188, false);
              else
                font.drawTextWrapped(graphics, getText(474), 100, 22, 17, 188, false);
            }
            else
            {
              int amount = leftValues[actionIndex << 1] * actionAmount * 100;
              font.drawTextWrapped(graphics, getText(150) + intToDollarString(amount) + "?", 100, 26, 17, 188, false);
            }
            drawModeSelect();
          }
          if (actionDelay != 8 && actionDelay != 9) {
            if (actionDelay == 10) {
              if (actionType == 2) {
                font.drawTextWrapped(graphics, getText(200) + intToDollarString(slotValue(activeSlot2 * 10)) + "?", 8, 26, 20, 188, false);
              }
              drawModeSelect();
            }
          } else {
            int type = actionAmount;
            int label = -1;
            // Row 3 shows a text label instead of a number. An amount of 1 selects text 213.
            if (actionDelay == 9 && actionIndex == 3) {
              type = 0;
              label = 213 + actionAmount - 1;
            }

            if (actionDelay == 9 && actionIndex == 1) {
              drawValueIcons(62, 60, type, false);

              if (isPointerInside(37, 50, 53, 65)) {
                graphics.setColor(-65536);
                graphics.drawRect(37, 50, 16, 15);
                font.drawStringById(graphics, 11, 48, 63, 10);
              } else {
                graphics.setColor(-16777216);
                graphics.drawRect(37, 50, 16, 15);
                font.drawStringById(graphics, 11, 47, 62, 10);
              }
              if (consumePointerInside(37, 50, 53, 65)) {
                // 52 and 54 are the Canvas key codes for the 4 and 6 keys, so taps reuse the key
                // handling.
                simulateKeyPress(52);
                simulateKeyRelease(52);
              }

              if (isPointerInside(146, 50, 162, 65)) {
                graphics.setColor(-65536);
                graphics.drawRect(146, 50, 16, 15);
                font.drawStringById(graphics, 13, 152, 63, 6);
              } else {
                graphics.setColor(-16777216);
                graphics.drawRect(146, 50, 16, 15);
                font.drawStringById(graphics, 13, 151, 62, 6);
              }
              if (consumePointerInside(146, 50, 162, 65)) {
                simulateKeyPress(54);
                simulateKeyRelease(54);
              }

            } else {
              graphics.setColor(pulseColor());
              graphics.fillRect(60, 50, 81, 15);

              if (isPointerInside(42, 50, 58, 65)) {
                graphics.setColor(-65536);
                graphics.drawRect(42, 50, 16, 15);
                font.drawStringById(graphics, 11, 53, 59, 10);
              } else {
                graphics.setColor(-16777216);
                graphics.drawRect(42, 50, 16, 15);
                font.drawStringById(graphics, 11, 52, 58, 10);
              }
              if (consumePointerInside(42, 50, 58, 65)) {
                simulateKeyPress(52);
                simulateKeyRelease(52);
              }
              if (isPointerInside(143, 50, 159, 65)) {
                graphics.setColor(-65536);
                graphics.drawRect(143, 50, 16, 15);
                font.drawStringById(graphics, 13, 149, 59, 6);
              } else {
                graphics.setColor(-16777216);
                graphics.drawRect(143, 50, 16, 15);
                font.drawStringById(graphics, 13, 148, 58, 6);
              }
              if (consumePointerInside(143, 50, 159, 65)) {
                simulateKeyPress(54);
                simulateKeyRelease(54);
              }
              font.setPaletteIndex(1);
              if (label != -1)
              {
                font.drawText(graphics, getText(label), 100, 62, 3);
              }
              else
              {
                font.drawText(graphics, "" + type, 100, 58, 3);
              }
            }
          }
          font.setPaletteIndex(0);
        }
        if (actionDelay >= 7 && actionType == 0) {
          if (rightValues[(actionIndex << 1) + 1] == 0)
          {
            drawSlotPanel(112, 113, focusPane, actionDelay == 7, true, false);
          } else {
            drawSlotPanel(112, 113, focusPane, actionDelay == 7, true, true);
          }
        }
        graphics.setClip(0, 0, 240, 320);

        int columnCount = (columnLayout[modeId].length - 1) / 2;
        if ((dirtyFlags & 0x40000) != 0) {
          graphics.setColor(14605278);
          font.setPaletteIndex(0);
          for (int i = 0; i < columnCount; i++) {
            int centerX = (columnLayout[modeId][(i << 1)] + columnLayout[modeId][((i << 1) + 2)]) / 2;
            font.drawStringById(graphics, columnLayout[modeId][((i << 1) + 1)], centerX + 1, 80, 17);
          }
        }

        // A scrollable list shows 7 rows from scrollOffset3. A list that doesn't scroll shows
        // every row in itemX.
        for (int i = scrollOffset3; i < (scrollable ? scrollOffset3 + 7 : (int) itemX[baseIndex + 1]); i++) {
          int rowIndex = scrollable ? i - scrollOffset3 : i;
          if (i == actionIndex) {
            if (actionDelay <= 6) {
              graphics.setColor(pulseColor());
              graphics.fillRect(columnLayout[modeId][0] + 1, 73 + (rowIndex + 1) * rowHeight - 1,
                      columnLayout[modeId][((columnCount << 1))] - columnLayout[modeId][0] - 1, rowHeight);
            }
            font.setPaletteIndex(1);
          } else {
            font.setPaletteIndex(0);
          }
          graphics.setColor(9988104);
          graphics.drawRect(columnLayout[modeId][0] + 1, 73 + (rowIndex + 1) * rowHeight, columnLayout[modeId][((columnCount << 1))] - columnLayout[modeId][0] - 1, rowHeight);

          // Tapping a row selects it only in step 6.
          if (isPointerInside(columnLayout[modeId][0] + 1, 73 + (rowIndex + 1) * rowHeight, columnLayout[modeId][0] + 1 + columnLayout[modeId][((columnCount << 1))] - columnLayout[modeId][0] - 1,
                  73 + (rowIndex + 1) * rowHeight + rowHeight) && actionDelay == 6) {
            actionIndex = i;
            dirtyFlags |= 983040;
          }

          int iconOffsetX = columnLayout[modeId][0] + 2;

          if (actionType == 0) {
            cursorIcon.setSequence(i + 8);
            cursorIcon.posY = 80 + ((rowIndex + 1) * rowHeight + 7);
            cursorIcon.posX = iconOffsetX + 15 + 4;
            cursorIcon.paint(graphics);
            // In type 0, icons are drawn every frame, but text is drawn only for the selected row
            // or on a full table repaint.
            if (i != actionIndex && (dirtyFlags & 0x40000) == 0) {
              continue;
            }
          }
          else if (i == actionIndex || (dirtyFlags & 0x40000) != 0) {
            if (screenState == 17) {
              font.drawStringById(graphics, i + 455, iconOffsetX, 80 + (rowIndex + 1) * rowHeight, 20);
            } else {
              font.drawStringById(graphics, itemX[baseIndex + 4] + i, iconOffsetX, 80 + (rowIndex + 1) * rowHeight, 20);
            }
          }

          if (actionType == 0) {
            int col2x = columnLayout[modeId][4] - 2;
            font.drawText(graphics, intToDollarString(leftValues[i << 1]), col2x, 80 + (rowIndex + 1) * rowHeight, 24);
            int col3x = (columnLayout[modeId][4] + columnLayout[modeId][6]) / 2;
            font.drawText(graphics, "" + leftValues[(i << 1) + 1], col3x, 80 + (rowIndex + 1) * rowHeight, 17);
            int col4x = (columnLayout[modeId][6] + columnLayout[modeId][8]) / 2;
            font.drawText(graphics, "" + rightValues[(i << 1) + 1], col4x, 80 + (rowIndex + 1) * rowHeight, 17);
            int col5x = columnLayout[modeId][10] - 2;
            if (rightValues[(i << 1) + 1] > 0) {
              // Palette 3 marks a right value above the left one, and palette 2 marks one below
              // it.
              if (rightValues[(i << 1)] > leftValues[(i << 1)])
                font.setPaletteIndex(3);
              else if (rightValues[(i << 1)] < leftValues[(i << 1)])
                font.setPaletteIndex(2);
              font.drawText(graphics, intToDollarString(rightValues[(i << 1)]), col5x, 80 + (rowIndex + 1) * rowHeight, 24);
            }
            else {
              font.drawText(graphics, "--", col5x, 80 + (rowIndex + 1) * rowHeight, 24);
            }
          }
          else if (actionType == 1) {
            if ((i <= 7) && ((i == actionIndex) || ((dirtyFlags & 0x40000) != 0))) {
              int unusedPrice = 0;
              int price;
              if (i == 6)
                price = 2000;
              else if (i == 7)
                price = 20000;
              else
                price = leftValues[(i << 1)] * 100;
              int px = columnLayout[modeId][4] - 2;
              font.drawText(graphics, intToDollarString(price), px, 80 + (rowIndex + 1) * rowHeight, 24);
            }

            int centerX = columnLayout[modeId][4] + 30;
            int offsetY = 73 + (rowIndex + 1) * rowHeight + 6 + 1;
            switch (i) {
              case 0:
                drawRule(centerX - 8 + 8, offsetY + 1 + 5, centerX + 4 + 15 + 8, offsetY + 1);
                break;
              case 1:
                drawValueIcons(centerX - 20 + 5 - 2 - 2, offsetY + 6, ammo, false);
                break;
              case 2:
                drawMeter(centerX, offsetY + 19, centerX + 44, offsetY + 2, 2);
                break;
              case 3:
                drawMeter(centerX, offsetY + 7 + 14, centerX + 44, offsetY + 2, 3);
                break;
              case 4:
                drawMeter(centerX - 1, offsetY + 18, centerX + 44, offsetY + 2, 5);
                break;
              case 6:
                drawRule(centerX - 8 + 8, offsetY + 1 + 5, centerX + 4 + 15 + 8, offsetY + 1);
                break;
              default:
                break;
            }

          }
          else if ((i == actionIndex) || ((dirtyFlags & 0x40000) != 0)) {
            int centerX = (columnLayout[modeId][2] + columnLayout[modeId][4]) / 2;
            int offsetY = 73 + (rowIndex + 1) * rowHeight + 5;
            short charIndex = animFrames[activeSlot2 * 10 + 1];

            int maxValue = baseValues[0] * mapBytesA[charIndex - 1] / mapBytesA[0] / baseValues[1] * baseValues[1];

            // The selected row loads its stored value into actionAmount, except in step 9, where
            // that value is being edited.
            if ((i == actionIndex) && (actionDelay != 9)) actionAmount = animFrames[activeSlot2 * 10 + i];

            switch (i) {
              case 0:
                font.drawText(graphics, "" + animFrames[activeSlot2 * 10], centerX, offsetY, 17);
                // At or above the cap, text 134 is shown. At or below the step, text 133 is shown.
                if (animFrames[activeSlot2 * 10] >= maxValue)
                {
                  font.setPaletteIndex(3);
                  font.drawStringById(graphics, 134, columnLayout[modeId][((columnCount << 1))] - 1, offsetY, 24);
                  break;
                }
                if (animFrames[activeSlot2 * 10] <= baseValues[1]) {
                  font.setPaletteIndex(3);
                  font.drawStringById(graphics, 133, columnLayout[modeId][2] + 1, offsetY, 20);
                }
                break;
              case 1:
                drawValueIcons(centerX - 22 - 15, offsetY + 1 + 6, charIndex, false);
                break;
              case 2:
                font.drawText(graphics, "" + animFrames[activeSlot2 * 10 + 2], centerX, offsetY, 17);
                break;
              case 3:
                font.drawStringById(graphics, 213 + animFrames[activeSlot2 * 10 + 3] - 1, centerX, offsetY, 17);
                break;
              case 4:
                font.drawText(graphics, intToDollarString(slotValue(activeSlot2 * 10)), centerX, offsetY, 17);
                break;
              default:
                break;
            }

          }
        }
      }

      if (scrollable) {
        if (isPointerInside(60, 73, 100, 98)) {
          buttonSprites.drawFrame(graphics, 7, 1, 80, 98, 0, 0, 0);
        } else {
          buttonSprites.drawFrame(graphics, 7, 0, 80, 98, 0, 0, 0);
        }
        if (isPointerInside(60, 290, 100, 315)) {
          buttonSprites.drawFrame(graphics, 9, 1, 80, 295, 0, 0, 0);
        } else {
          buttonSprites.drawFrame(graphics, 9, 0, 80, 295, 0, 0, 0);
        }
      }

      font.setPaletteIndex(1);
      drawSoftKeys(114, -1, 47);

      drawMessage();
      // The region bits are cleared so the next frame repaints only what input marks.
      if (actionDelay >= 7 && actionType == 0) {
        dirtyFlags &= -983041;
      }

      // Back is key 13 or a tap on the lower right corner. On screen 17, it leaves to screen 7
      // with gameMode -1.
      if (keyStates[13] < 0 || consumePointerInside(190, 280, 240, 320)) {
        if (screenState == 17) {
          dirtyFlags = 49;
          soundOn = true;
          prepareScreen(9);
          menuCursor = 0;
          loadIndex = 1;
          screenState = 7;
          gameMode = -1;
          return;
        }
        dirtyFlags |= 983040;
        // Otherwise, back unwinds one step. Bucket dialogs rebuild, the buy list returns to the
        // owned list, and step 9 returns to 6.
        if (actionDelay < 5) {
          actionDelay = -1;
          return;
        }
        if (actionDelay == 5 && selling) {
          actionDelay = -1;
          selling = false;
          return;
        }
        if (actionDelay == 9) {
          actionDelay = 6;
          return;
        }
        // With more than one item, back from the item list returns to the slot list.
        if ((actionType > 1) && (itemCount2 > 1) && (actionDelay == 6)) {
          actionDelay = 5;
          if ((actionType == 2) || (actionType == 3)) {
            int slotNumberStep = 10;
            short[] arrayA = animFrames;
            int slotNumberOffset = 5;
            if (gameMode == 3) {
              slotNumberStep = stride;
              arrayA = bucketData;
              slotNumberOffset = 0;
            }
            int cellPosition = 0;

            // This walks the same filter as the table so actionIndex lands on the row of
            // activeSlot2.
            for (int i = 0; i < 7; i++) {
              if (!(arrayA[i * slotNumberStep + slotNumberOffset] < 0 ^ selling) && (doorShorts[i * 3 + 2] <= budgetTier || !selling)) {
                if (i == activeSlot2) {
                  actionIndex = cellPosition;
                  return;
                }
                cellPosition++;
              }
            }
          }
        } else {
          if (actionDelay > 6) {
            actionDelay = 6;
            return;
          }
          // This is the closing screen. dialogOpen makes the next frame save and switch to scene
          // 7.
          dirtyFlags = 255;
          drawSkyGradient(232, 248);
          font.drawStringById(graphics, 97, 120, 240, 3);
          dialogOpen = true;
        }
      }
    }
}
