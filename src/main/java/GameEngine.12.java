import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends Canvas implements Runnable {


  private static byte[] bonusPerSlot; static short[] anglesTable; static short[] tileIds; private static short[] multipliers; private static short[] doorShorts;

  private static int[] colorInts;

  private static byte[] rollTable; private static short[] baseValues;

  private static short[] exitShorts;
  private static byte[] mapBytesA;

  private static byte[] mapBytesB; static int gameState; static int focusIndex; static Graphics graphics = null; private static long clockMillis; static long frameCounter3 = 0L; private static long clockValue = 0L; private static long lockValue = 0L; static int countB; static int countC;
  static boolean paused;
  static int offsetX;
  static int offsetY;
  public static boolean soundOn;
   public static boolean paused2;
   static Actor player;
   static byte dirO;

   static final int[] stats; static short cash;
   static int healthValue;
   static Actor buttonX; static Actor buttonY; static Actor bottomPanel;
   static Actor buttonAa;
   static int lastCount; static int gameMode; static int ammoAd;

  static int ammo;
   private static int comboTimer2;
  static int cashAmount;
   private static byte budgetTier;
  static boolean alive;
  static SpriteSheet font;
  public static int dirtyFlags;
  public static boolean endingPending;
  private static long eventTime;
  private static int eventPhase;
  private static int curtain;
  private static int actionType;
  private static int actionIndex;
  private static int focusPane;
  private static int featureAmount;
  private static int featureDelay;
  private static int activeSlot2;
  private static String message2;
  private static long messageStart;
  private static short[] rightValues;
  private static short[] leftValues;
  private static short[] enemyHp;
  static final short[] animFrames;
  private static byte[] byteTable;
  private static short[][] levelGrid;
  private static int levelOffset2;
  private static int offsetB;
  private static int nameOffset;
  private static int offsetD;
  private static int attrOffset;
  private static int stride;
  private static short[] bucketData;
  private static int labelWidth; private static int panelHeight; private static int panelX;
  private static int panelRowH;
  private static int panelY; private static int labelY2;
  private static short[][] entityTable;
  static int activeSlot;
  private static short playerFlags;
  private static int elapsed;
  private static int pageIndex2;
  private static final byte[] unlockBits;
  private static boolean hasBoss;

  /**
   * Applies the pending action to the entry picked by actionIndex. leftValues and rightValues hold
   * two shorts per entry, at pair and pair + 1, so pair is actionIndex * 2.
   */
  private static void applyItemEffect() {
    int step = 1;
    int pair = actionIndex << 1;

    // Only the trade action runs in reverse. Pane 1 subtracts featureAmount instead of adding it.
    if (actionType == 0 && focusPane == 1)
      step = -1;
    featureDelay = 6;

    // Example of the average: holding 10 at 50 and adding 5 at 80 gives (5*80 + 10*50) / 15 = 60.
    // Removing leaves the average alone until the count reaches zero, and then it is cleared.
    if (actionType == 0)
    {
      // Moyenne ponderee de la valeur lors d'un ajout
      if (step > 0 && featureAmount > 0)
        leftValues[pair] = (short) ((featureAmount * rightValues[pair]
            + leftValues[pair + 1] * leftValues[pair]) / (featureAmount + leftValues[pair + 1]));
      leftValues[pair + 1] += step * featureAmount;
      rightValues[pair + 1] -= step * featureAmount;
      if (leftValues[pair + 1] == 0)
        leftValues[pair] = 0;
      // Adding takes price times amount from the score, and removing pays the same back.
      addScore(-(step * (rightValues[pair] * featureAmount)));
    } else if (actionType == 1)
    {
      int spent = 0;

      // Histoire de calculer le montant de la dépense
      if (focusIndex == 17)
      {
        // Entries 6, 7 and 8 of screen 17 have fixed costs instead of price times amount.
        if (actionIndex == 6)
          spent = 2000;
        else if (actionIndex == 7)
          spent = 0;
        else if (actionIndex == 8)
          spent = 0;
        else
          spent = step * (rightValues[pair] * featureAmount) * 100;
      } else
        spent = step * (rightValues[pair] * featureAmount) * 100;

      if (gameMode == 1) {
        int tier = 0;
        switch (actionIndex) {
          case 0:
            cash += 30;
            // Cash is capped at 300 with extended limits and at 100 otherwise. Case 6 sets it
            // straight to that cap.
            if (GameSettings.extendedLimits) {
              if (cash > 300)
                cash = 300;
            } else if (cash > 100)
              cash = 100;
            player.values[0] = cash;
            break;
          case 1:
            ammo = 0;
            comboTimer2 = 0;
            break;
          case 2:
            tier = 2;
            break;
          case 3:
            tier = 3;
            break;
          case 4:
            tier = 5;
            break;
          case 5:
            spawnUnit(35);
            break;
          case 6:
            if (GameSettings.extendedLimits) {
              cash = (short) 300;
            } else {
              cash = (short) 100;
            }
            player.values[0] = cash;
            break;
        }
        // Only entries 2, 3 and 4 raise a stat, for tiers 2, 3 and 5. Adding 0x40000 lifts the
        // high word by 4 before the low word is replaced, so 0x00010007 becomes 0x00050000 plus
        // bonusPerSlot[tier].
        if (actionIndex > 1 && actionIndex < 5)
        {
          player.flags &= ~8;
          countB = 0;
          // Passe au palier superieur (mot haut) et applique le bonus
          int newValue = ((stats[tier] + 262144) & ~0xFFFF) + bonusPerSlot[tier];
          stats[tier] = newValue;
          // attributes[3] only ever rises here. A lower tier leaves it unchanged.
          if (alive && player.attributes[3] < tier && tier <= 5)
            player.attributes[3] = (byte) tier;
        }
      }

      addScore(-spent);
      saveOrLoadRecord(true);
    } else if (actionIndex == 1)
    {
      // Changing the tier keeps the stored value but clamps it between baseValues[1] and the new
      // tier's cap. Dividing before multiplying rounds the cap down to a multiple of
      // baseValues[1]. When the cap is below baseValues[1], the cap wins.
      short previous = animFrames[activeSlot2 * 10];
      animFrames[activeSlot2 * 10 + 1] = (short) featureAmount;
      int cap = baseValues[0] * mapBytesA[animFrames[activeSlot2 * 10 + 1] - 1] / mapBytesA[0] / baseValues[1]
          * baseValues[1];
      if (previous > cap)
        animFrames[activeSlot2 * 10] = (short) cap;
      else if (previous < baseValues[1])
        animFrames[activeSlot2 * 10] = baseValues[1];
      else
        animFrames[activeSlot2 * 10] = previous;
    } else
      animFrames[activeSlot2 * 10 + actionIndex] = (short) featureAmount;
  }

  /**
   * Dividing by 1000 and masking with 0xFF counts seconds in a 256-step cycle. This returns true
   * only in the last 100 ms before that count wraps from 255 to 0, or while lockValue is 0.
   */
  private static boolean isTimerReady() {
    int now = (int) (clockValue / 1000L & 0xFF);
    int next = (int) ((clockValue + 100L) / 1000L & 0xFF);
    if (next < now || lockValue == 0L)
      return true;
    return false;
  }

  /**
   * Each slot owns ten shorts of animFrames starting at slot, and its group owns five shorts of
   * enemyHp at group * 5. Setting field 5 to -1 marks the slot as not running, so settleSlots
   * skips it.
   */
  private static void initSlot(int slot) {
    int group = slot / 10;
    int level;
    // The tier is held within 1..5 because it indexes mapBytesA[tier - 1].
    int tier =
        Math.max(1, Math
            .min(level = enemyHp[group * 5 + 2] + randomRange(-3, 4) / 3,
                5));
    animFrames[slot + 1] = (short) tier;
    animFrames[slot] = (short) (baseValues[0] / 2 + randomRange(0, baseValues[0] / 10) - baseValues[0] / 20);
    // Scales by the tier's factor relative to tier 1, then rounds down to a multiple of
    // baseValues[1].
    animFrames[slot] =
        (short) (animFrames[slot] * mapBytesA[tier - 1] / mapBytesA[0] / baseValues[1]
            * baseValues[1]);
    animFrames[slot + 2] =
        (short) Math.max(animFrames[slot] / enemyHp[group * 5 + 1] + randomRange(0, 9) - 4, 1);
    animFrames[slot + 3] = 1;
    animFrames[slot + 4] = 0;
    animFrames[slot + 5] = -1;
    animFrames[slot + 6] = 0;
    animFrames[slot + 7] = 0;
    animFrames[slot + 9] = 0;
  }

  /**
   * Income for one full cycle. Each tier step away from the group's ideal tier costs 15 percent,
   * divided by field 3, so one step off at level 2 keeps 100 - 15/2 = 93 percent. The amount is
   * capped by count times the group's per-unit figure. A result of zero or below returns 0.
   */
  private static int slotProfit(int slot) {
    int tierIdx = animFrames[slot + 1] - 1;
    short rate = exitShorts[tierIdx];
    int raw = animFrames[slot] * mapBytesA[tierIdx] / mapBytesA[0];
    short count = animFrames[slot + 2];
    int group = slot / 10 * 5;
    int penalty = Math.abs(tierIdx - (enemyHp[group + 2] - 1)) * 15;
    int profit;
    if ((profit = Math.min(raw, count * enemyHp[group + 1]) * (100 - penalty / animFrames[slot + 3])) <= 0)
      return 0;
    return profit * rate / 100;
  }

  /**
   * Upkeep for one full cycle: a per-unit cost, a tier-weighted share of the scaled value, and a
   * fixed part that grows with the square of (field 3 - 1). Level 3 adds 800.
   */
  private static int slotCost(int slot) {
    int tierIdx = animFrames[slot + 1] - 1;
    int raw = animFrames[slot] * mapBytesA[tierIdx] / mapBytesA[0];
    short count = animFrames[slot + 2];
    int level = animFrames[slot + 3] - 1;
    return count * mapBytesB[tierIdx] + raw * (tierIdx + 1) * 3
        + ((baseValues[0] << 1) + level * 200 * level);
  }

  /**
   * Accrues each running slot's profit and cost for the part of the 256-second cycle since its
   * last update. With settle, it closes the cycle: time up to 255 is counted, the stamp returns to
   * 0, and each slot's net is paid into the score.
   */
  private static void settleSlots(boolean settle) {
    int now = (int) (clockValue / 1000L & 0xFF);
    int total = 0;
    for (int s = 0; s < 7; s++) {
      int base = s * 10;
      // Without settle, a slot already updated this second is skipped, so the same time is not
      // counted twice.
      if (animFrames[base + 5] < 0 || (now == animFrames[base + 5] && !settle))
        continue;
      int delta;
      if (settle)
      {
        delta = 255 - animFrames[base + 5];
        animFrames[base + 5] = 0;
        // Resultat de reference pour le palier ideal
        int slot = base;
        // The reference is what the slot would yield at its group's ideal tier. A zero reference
        // becomes 1 so the ratio below cannot divide by zero.
        int group = slot / 10 * 5;
        int tierIdx = enemyHp[group + 2] - 1;
        int rate = exitShorts[tierIdx] - (tierIdx + 1) * 3;
        int raw = animFrames[slot] * mapBytesA[tierIdx] / mapBytesA[0];
        int product = raw * rate;
        int level = animFrames[slot + 3] - 1;
        int diffBase = product - raw / enemyHp[group + 1] * mapBytesB[tierIdx];
        int sub = diffBase - (baseValues[0] << 1);
        int divisor = sub - level * 200 * level;
        if (divisor == 0)
          divisor = 1;
        int denom = divisor;
        int diff = slotProfit(base) - slotCost(base);
        // Ecart relatif borne a +/-50
        if (diff > denom)
        {
          // Diff 150 against a reference of 100 stores 50, and diff 80 stores -20.
          animFrames[base + 8] = (short) Math.min(100 * Math.abs(diff - denom) / Math.abs(denom), 50);
        } else
          animFrames[base + 8] = (short) Math.max(-(100 * Math.abs(diff - denom) / Math.abs(denom)), -50);
      } else {
        delta = now - animFrames[base + 5];
        animFrames[base + 5] = (short) now;
      }
      // delta / 255 is the fraction of a full cycle, so a slot updated 51 seconds later gets a
      // fifth of its cycle figures.
      animFrames[base + 6] += slotProfit(base) * delta / 255;
      animFrames[base + 7] += slotCost(base) * delta / 255;
      animFrames[base + 9] += (short) (slotProfit(base) * delta / 255 - slotCost(base) * delta / 255);
      if (settle) {
        total += animFrames[base + 9];
        animFrames[base + 9] = 0;
        dirtyFlags |= 1;
      }
    }
    addScore(total);
  }

  /**
   * The price starts from the group's base times 100 and is adjusted by field 8 (-50..50). A
   * positive bonus adds quadratically: base 50000 with bonus 20 gives 50000 + 5*400 = 52000, and a
   * base below 10000 gains nothing. A negative bonus subtracts linearly, about 45 percent at -50.
   * The result never falls below 1000.
   */
  private static int slotValue(int slot) {
    short bonus = animFrames[slot + 8];
    int base = enemyHp[slot / 10 * 5] * 100;
    int value;
    if (bonus > 0)
      value = base + base / 10000 * bonus * bonus;
    else
      value = base + base * bonus / 110;
    if (value < 1000)
      value = 1000;
    return value;
  }

  /**
   * Each cell of the 8 by 7 grid reads four bytes of byteTable at (col*8 + row)*4.
   */
  private static void randomizeTable() {
    if (isTimerReady()) {
      for (int row = 0; row < 8; row++) {
        for (int col = 0; col < 7; col++) {
          // Both values of a cell share one shifted roll r. The even entry moves by r percent of
          // its swing byte. The odd entry moves by 100 - r, or -100 - r when r is negative, so a
          // small roll pushes it far. Both are kept at 0 or above.
          int r = randomRange(0, 200) - 100;
          short[] column = levelGrid[row];
          int idx = (col << 1) + 1;
          int offset = r;
          int cell = (col << 3) + row;
          int delta;
          if (offset < 0)
            delta = -100 - offset;
          else
            delta = 100 - offset;
          int weight;
          column[idx] = (byte) (weight =
              Math.max(byteTable[(cell << 2) + 2] + byteTable[(cell << 2) + 3] * delta / 100, 0));
          short[] grid = levelGrid[row];
          int off2 = r;
          int cell2 = (col << 3) + row;
          int weight2;
          grid[col << 1] = (byte) (weight2 =
              Math.max(0, byteTable[cell2 << 2] + byteTable[(cell2 << 2) + 1] * off2 / 100));
        }
      }
    }
  }

  /**
   * rollTable holds rising thresholds. The result is 20 times the number of thresholds the roll
   * reaches, so it ranges from 0 to 20 * rollTable.length.
   */
  private static int rollPriceTier() {
    int roll = randomRange(0, 100);
    int tier;
    for (tier = 0; tier < rollTable.length && roll >= rollTable[tier]; tier++)
      ;
    return tier * 20;
  }

  /**
   * Sums colorInts for every step above the current level up to featureAmount, and gives 0 when
   * featureAmount is not higher.
   */
  private static int sumPendingCost(int slot) {
    int sum = 0;
    if (featureAmount > bucketData[slot + levelOffset2])
      for (int day = bucketData[slot + levelOffset2] + 1; day <= featureAmount; day++)
        sum += colorInts[day];
    return sum;
  }

  /**
   * Each slot owns stride shorts of bucketData, and the offsets pick its fields. Field 0 is the
   * last second stamp, -1 when unused, and is handled as in settleSlots.
   */
  private static void updateBuckets(boolean reset) {
    int now = (int) (clockValue / 1000L & 0xFF);
    for (int slot = 0; slot < 7; slot++) {
      int base = slot * stride;
      if (bucketData[base] < 0 || (now == bucketData[base] && !reset))
        continue;
      int elapsedDelta;
      if (reset) {
        elapsedDelta = 255 - bucketData[base];
        bucketData[base] = 0;
      } else {
        elapsedDelta = now - bucketData[base];
        bucketData[base] = (short) now;
      }
      short[] buckets = bucketData;
      int idx = base + nameOffset;
      short cur = buckets[idx];
      int b0 = base;
      // Income is the multiplier for the current cycle counter times the level, less
      // doorShorts[slot*3+1] times (level + 1), scaled by the elapsed part of the cycle.
      int gain = multipliers[bucketData[b0 + offsetB]] * bucketData[b0 + levelOffset2];
      int b1 = base;
      buckets[idx] = (short) (cur + (gain
          - doorShorts[b1 / stride * 3 + 1] * (bucketData[b1 + levelOffset2] + 1)) * elapsedDelta / 255);
      // A reset pays the cycle's total into the score, keeps it as the last result and adds it to
      // the running total.
      if (reset) {
        addScore(bucketData[base + nameOffset]);
        bucketData[base + offsetD] = bucketData[base + nameOffset];
        bucketData[base + attrOffset] += bucketData[base + nameOffset];
        bucketData[base + nameOffset] = 0;
        // offsetB counts cycles from a rolled multiple of 20 and also indexes multipliers. A roll
        // of 40 runs 40..59, and reaching 60 rolls again.
        bucketData[base + offsetB]++;
        // Nouveau tirage tous les 20 cycles
        if (bucketData[base + offsetB] % 20 == 0)
          bucketData[base + offsetB] = (short) rollPriceTier();
      }
    }
  }

  /**
   * Marks every slot unused, restores its starting level from doorShorts[slot*3] and rolls a fresh
   * price tier.
   */
  private static void resetBuckets() {
    for (int slot = 0; slot < 7; slot++) {
      int base = slot * stride;
      bucketData[base] = -1;
      bucketData[base + levelOffset2] = doorShorts[slot * 3];
      bucketData[base + offsetB] = (short) rollPriceTier();
      bucketData[base + nameOffset] = 0;
      bucketData[base + offsetD] = 0;
      bucketData[base + attrOffset] = 0;
    }
  }

  /**
   * Hovering a box moves focus to it. Tapping either box acts like pressing and releasing KEY_NUM5
   * (53). The string ids shift with focusPane: 101 and 100 for pane 0, 99 and 102 for pane 1.
   */
  private static void drawModeSelect() {
    if (focusPane == 0)
      font.setPaletteIndex(2);
    else
      font.setPaletteIndex(1);
    if (isPointerInside(32, 53, 72, 70)) {
      focusPane = 0;
      // Only the low 24 bits count as RGB, so -65536 draws red and -16777216 draws black.
      graphics.setColor(-65536);
      graphics.drawRect(32, 53, (72 - 32), (70 - 53));
    } else {
      graphics.setColor(-16777216);
      graphics.drawRect(32, 53, (72 - 32), (70 - 53));
    }
    font.drawStringById(graphics, (101 - (focusPane << 1)), ((72 - 32) / 2 + 32), 62, 3);
    if (focusPane == 0)
      font.setPaletteIndex(1);
    else
      font.setPaletteIndex(2);
    if (isPointerInside(128, 53, 168, 70)) {
      focusPane = 1;
      graphics.setColor(-65536);
      graphics.drawRect(128, 53, (168 - 128), (70 - 53));
    } else {
      graphics.setColor(-16777216);
      graphics.drawRect(128, 53, (168 - 128), (70 - 53));
    }
    font.drawStringById(graphics, (100 + (focusPane << 1)), ((168 - 128) / 2 + 128), 62, 3);
    font.setPaletteIndex(1);
    if (consumePointerInside(32, 53, 72, 70) || consumePointerInside(128, 53, 168, 70)) {
      // Simule la touche de validation
      pressKey(53);
      releaseKey(53);
    }
  }

  /**
   * Cycles every 16 frames. Frames 0..7 add up to 128 to red and 96 to green, and frames 8..15
   * take them back off, so frames 7 and 8 both add 128.
   */
  private static int pulseColor() {
    if ((frameCounter3 & 0xF) > 7L)
      return 4286975 + (128 - (int) (128L * (frameCounter3 & 7L)) / 7 << 16)
          + (96 - (int) (96L * (frameCounter3 & 7L)) / 7 << 8);
    else
      return 4286975 + ((int) (128L * (frameCounter3 & 7L)) / 7 << 16)
          + ((int) (96L * (frameCounter3 & 7L)) / 7 << 8);
  }

  private static void drawMessage() {
    if (message2 != "") {
      graphics.setColor(16777215);
      graphics.fillRect(10, 130, (230 - 10), (190 - 130));
      graphics.setColor(0);
      graphics.drawRect(10, 130, (230 - 10), (190 - 130));
      font.setPaletteIndex(0);
      font.drawTextWrapped(graphics, message2, 120, 160, 3, (230 - 10), false);
    }
  }

  private static void showMessage(int id) {
    messageStart = clockMillis;
    message2 = getText(id);
  }

  /**
   * Two buttons whose tops sit panelY pixels above y = 320. The right one takes focus on hover
   * even when enabled2 is false, but acts only when enabled2 is set.
   */
  private static void drawSlotPanel(int leftLabel, int rightLabel, int selected, boolean enabled1,
      boolean extra, boolean enabled2) {
    if (gameMode == 3) {
      panelY = 56;
      labelY2 = 272;
      panelRowH = 14;
      panelHeight = 70;
      panelX = 38;
      labelWidth = 85;
    } else {
      panelY = 17;
      labelY2 = 320 - panelRowH + 5;
      panelHeight = 62;
      panelRowH = 15;
      labelWidth = 63;
      panelX = 120 - labelWidth - 4;
    }
    int x = panelX;
    if (selected == 0) {
      if (enabled1)
        graphics.setColor(pulseColor());
      else
        graphics.setColor(5347813);
    } else
      graphics.setColor(3172795);

    if (isPointerInside(x, 320 - panelY, x + panelHeight, 320 - panelY + panelRowH))
      focusPane = 0;
    if (consumePointerInside(x, 320 - panelY, x + panelHeight, 320 - panelY + panelRowH)) {
      pressKey(53);
      releaseKey(53);
    }
    graphics.fillRect(x, 320 - panelY, panelHeight, panelRowH);
    if (selected == 1) {
      if (enabled1)
        graphics.setColor(pulseColor());
      else
        graphics.setColor(5347813);
    } else if (enabled2)
      graphics.setColor(3172795);
    else
      graphics.setColor(4473924);

    if (isPointerInside(x + labelWidth + 6, 320 - panelY, x + labelWidth + 6 + panelHeight,
        320 - panelY + panelRowH)) {
      focusPane = 1;
    }
    if (enabled2
        && consumePointerInside(x + labelWidth + 6, 320 - panelY, x + labelWidth + 6 + panelHeight,
            320 - panelY + panelRowH)) {
      pressKey(53);
      releaseKey(53);
    }
    graphics.fillRect(x + labelWidth + 6, 320 - panelY, panelHeight, panelRowH);
    graphics.setColor(0);
    graphics.drawRect(x, 320 - panelY, panelHeight, panelRowH);
    graphics.drawRect(x + labelWidth + 6, 320 - panelY, panelHeight, panelRowH);
    // Ombres des deux boutons
    graphics.setColor(3242445);
    graphics.drawLine(x + 1, 320 - panelY + panelRowH + 1, x + panelHeight + 1,
        320 - panelY + panelRowH + 1);
    graphics.drawLine(x + panelHeight + 1, 320 - panelY + 1, x + panelHeight + 1,
        320 - panelY + panelRowH);

    graphics.drawLine(x + labelWidth + 1 + 6, 320 - panelY + panelRowH + 1,
        x + labelWidth + panelHeight + 1 + 6, 320 - panelY + panelRowH + 1);
    graphics.drawLine(x + labelWidth + panelHeight + 1 + 6, 320 - panelY + 1,
        x + labelWidth + panelHeight + 1 + 6, 320 - panelY + panelRowH);

    font.setPaletteIndex(1);
    font.drawStringById(graphics, leftLabel, (x + panelHeight / 2), labelY2, 3);
    font.drawStringById(graphics, rightLabel, (x + labelWidth + 6 + panelHeight / 2), labelY2, 3);
  }

  private static boolean hasAvailableSlot() {
    int count = 0;
    for (int i = 0; i < 7; i++) {
      if (bucketData[i * stride] <= 0 && doorShorts[i * 3 + 2] <= budgetTier)
        count++;
    }
    if (count > 0)
      return true;
    return false;
  }

  /**
   * Returns the page-relative index of the first unlocked entry, on the current page of 30, that
   * the player overlaps, or -1. Nothing is searched while activeSlot is set or elapsed is
   * non-zero.
   */
  private static int findPlaceableIndex() {
    if (activeSlot >= 0 || elapsed != 0)
      return -1;
    if (pageIndex2 < 0)
      return -1;
    int base;
    int end = (base = pageIndex2 * 30) + 30;
    // Entry i reads byte i / 4 at shift (i % 4) * 2, and only the low bit of the pair decides.
    // Entry 5 reads bits 2 and 3 of byte 1.
    for (int i = base; i < end; i++) {
      int bits;
      // Deux bits par entree, quatre entrees par octet
      if (((bits = (unlockBits[i / 4] & 0xFF) >> (i % 4 << 1) & 3) & 1) == 1)
      {
        int x = tileWorldX(entityTable[i - base][3], entityTable[i - base][2]);
        int y = tileWorldY(entityTable[i - base][3], entityTable[i - base][2]);
        if (player.overlaps(x, y, x + 6144, y + 6144)) {
          // Any match other than entry 0 also starts the ending sequence.
          if (i != 0)
          {
            endingPending = true;
            eventTime = System.currentTimeMillis();
            eventPhase = 1;
            curtain = 0;
          }
          hasBoss = true;
          return i - base;
        }
      }
    }
    return -1;
  }

  /**
   * Each playerFlags bit forbids use in one situation. Value 2 forbids it while alive, 1 while not
   * alive, 4 when the player state is not 0, and 8 while ammo is above 0. Value 16 forbids it
   * unless attributes[0] is 4 and flag 0x800 is set.
   */
  private static boolean canUseItem() {
    if ((playerFlags & 2) == 2 && alive || (playerFlags & 1) == 1 && !alive
        || (playerFlags & 4) == 4 && player.getState() != 0 || (playerFlags & 8) == 8 && ammo > 0

        || (playerFlags & 16) == 16 && (player.attributes[0] != 4 || (player.flags & 0x800) == 0))
      return false;
    return true;
  }

}
