import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Runnable {

	static final int unitScale = 65536 / (worldScale << 1);
	private static int[] animTimes;
	static short[] packedShorts;
	static short[] extraShorts;
	static boolean musicOn = true;
	static boolean sfxOn = true;
	static Graphics graphics = null;
	static byte[] rawBytes;
	static long frameCounter3 = 0L;
	static int[][] hitBoxes2;
	static short[][] animFrames3;
	private static short[][] levelData;
	private static short[][] decorSheet;
	static byte[][] byteTablesA;
	static boolean canAct;
	static SpriteSheet[] spriteSheets;
	static int offsetX, offsetY;
	private static int flashTimer;
	public static boolean paused2 = false;
	private static Graphics savedGfx;
	static Actor player;
	static byte phase;
	static Actor buttonX, buttonY, buttonZ;
	static boolean busy;
	static boolean animating;
	static boolean fallen;
	static int currentCell;
	static final int[] colors;
	static final int[] cityData;
	static SpriteSheet backdrop, buildingSprites, font, buttonSprites;
	public static int dirtyFlags;
	private static int targetX, targetY;
	private static int cursorW, cursorH;
	private static int cursorDirection;
	private static int prevCursorX, prevCursorY, prevCursorW, prevCursorH;
	static boolean autoPlay;
	static boolean compact;
	private static int startIndex;
	private static byte minPhase;
	private static int facingAngle;
	private static Actor npc;
	static int battleState;
	static final Actor[] actors;
	private static byte[] firstPeoples;
	static int cameraX, cameraY;
	private static int iconWidth, iconHeight;
	private static int scrollX, scrollY;
	private static int alphaOverride, betaOverride;
	private static int iconWidthFixed, iconHeightFixed;
	private static byte zoomStart, zoomCurrent, zoomSpeed;
	private static short zoomPixels, zoomPixelsEnd;
	private static boolean nobg;
	private static Image minimapImage;
	private static Actor pointedUnit;
	private static int[] pixelSample;
	private static final Actor[] spriteSlots;
	private static int poolSize;
	static final Actor[] objectLists;
	private static int[] listSizes;
	private static int[] unit_startIndex;
	private static int gameTimer;
	static byte[] cellTypes;
	private static Image tileImage;
	static Graphics offscreen;
	private static int lastMouseX, lastHover;
	static int viewX, viewY;
	static int mapViewX, mapViewY;
	static Actor cameraTarget;

	/**
	 * Saves the previous cursor rectangle, then centres a 96x96 cursor on the current track point.
	 * Point entries are 3 bytes long: the byte at +1 is passed as y and the byte at +2 as x.
	 */
	private static void beginTrackSegment() {
		prevCursorX = targetX;
		prevCursorY = targetY;
		prevCursorW = cursorW;
		prevCursorH = cursorH;
		facingAngle = 0;
		cursorW = 96;
		cursorH = 96;

		byte x1 = byteTablesA[startIndex][minPhase + 2];
		byte y1 = byteTablesA[startIndex][minPhase + 1];
		// Positions are 8.8 fixed point, so 12288 is half of 96 << 8 and puts the top-left corner
		// half a cursor from the point.
		targetX = Actor.decodeX(x1, y1) - 12288;
		targetY = Actor.decodeY(x1, y1) - 12288;
		// Stays -1 when this is the last point. Otherwise it takes the same 16-step codes as
		// isInDirection: 0 east, 4 up, 8 west, 12 down.
		cursorDirection = -1;

		// Look the next point to determine cursorDirection
		if (minPhase + 3 >= byteTablesA[startIndex].length) {
			return;
		}

		byte x2 = byteTablesA[startIndex][(minPhase + 3) + 2];
		byte y2 = byteTablesA[startIndex][(minPhase + 3) + 1];
		int direction_x = (Actor.decodeX(x2, y2) - 12288 - targetX >
			0) ? 1 : ((Actor.decodeX(x2, y2) - 12288 - targetX ==
				0) ? 0 : -1);
		int direction_y = (Actor.decodeY(x2, y2) - 12288 - targetY >
			0) ? 1 : ((Actor.decodeY(x2, y2) - 12288 - targetY ==
				0) ? 0 : -1);
		// Horizontal movement wins over vertical, so a diagonal step is coded 0 or 8.
		if (direction_x == 1) {
			cursorDirection = 0;
		} else if (direction_x == -1) {
			cursorDirection = 8;
		} else if (direction_y == -1) {
			cursorDirection = 4;
		} else if (direction_y == 1) {
			cursorDirection = 12;
		}
	}

	static int tileWorldX(int cell, int point) {
		// The low 5 bits of the cell type select one of up to 32 rows. Each point takes 4 shorts:
		// x, y, a packed field (A in the low byte, B in the high byte) and one more. Results are
		// shifted into 8.8 fixed point.
		return (levelData[cellTypes[cell] & 0x1f][point << 2] << 8) + (tileSubX(cell) << 8);
	}

	static int tileWorldY(int cell, int point) {
		return (levelData[cellTypes[cell] & 0x1f][(point << 2) + 1] << 8) + (tileSubY(cell) << 8);
	}

	private static int tileFieldA(int cell, int point) {
		return levelData[cellTypes[cell] & 0x1f][(point << 2) + 2] & 0xff;
	}

	private static int tileFieldB(int cell, int point) {
		return levelData[cellTypes[cell] & 0x1f][(point << 2) + 2] >> 8 & 0xff;
	}

	private static void loadCameraFromFocus() {
		if (npc == null) {
			return;
		}
		targetX = npc.centerX();
		targetY = npc.centerY();
		// stats[4] and stats[5] are fixed-point sizes. The cursor size is stored in pixels, while
		// the target keeps fixed point and moves back by half the size.
		cursorW = npc.stats[4] >> 8;
		cursorH = npc.stats[5] >> 8;
		targetX -= npc.stats[4] / 2;
		targetY -= npc.stats[5] / 2;
	}

	private static void removeCollidingUnits(Actor actor) {
		Actor next;
		// Traverse collision list
		for (Actor collideA = objectLists[3]; collideA != null; collideA = next) {
			// next is read before releaseUnit, which unlinks and resets collideA.
			next = collideA.next;
			if (actor == collideA || !actor.collidesWith(collideA)) {
				continue;
			}
			if (collideA == player) {
				player.setState(2, null);
				stopMusic();
			}
			releaseUnit(3, collideA);
		}
	}

	public static void removeUnit(Actor uid) {
		for (int i = 0; i < battleState; ++i) {
			if (uid != actors[i]) {
				continue;
			}
			for (int j = i + 1; j < battleState; ++j) {
				actors[j - 1] = actors[j];
			}
			--battleState;
			actors[battleState] = null;
		}
	}

	private static void clearUnitList() {
		// i is revisited after each release. The loop only ends if releasing an entry removes it
		// from actors and lowers battleState.
		for (int i = 0; i < battleState; ++i) {
			if (actors[i] == null) {
				continue;
			}
			releaseUnit(2, actors[i]);
			--i;
		}
	}

	private static void updateFirstUnitHealth() {
		if (autoPlay) {
			return;
		}
		for (int i = 0; i < 1; ++i) {
			if (actors[i] != null) {
				firstPeoples[i] = (byte) actors[i].stats[0];
				continue;
			}
			firstPeoples[i] = (byte) 0;
		}
	}

	private static void spawnUnit(int hp) {
		Actor actor = allocUnit(2);
		// Units fill two rows 4 px apart. For example, battleState 3 gives an offset of (+4, +4)
		// from the player.
		actor.init((byte) 9, (player.x >> 8) + (battleState / 2 << 2),
			(player.y >> 8) + ((battleState & 1) << 2),
			spriteSheets[2],
			0, (byte) 1, 1, 1536, 32767, 35, -1);
		actor.setAnimation(0);
		actor.stats[0] = (short) hp;
		actor.attrs[3] = 3;
		actor.setBehavior((byte) 2, player);
		// 0x800000 exempts the unit from the periodic distance culling in updateUnits.
		actor.flags |= 0x800000;
		actors[battleState] = actor;
		++battleState;
	}

	/**
	 * @param start_x  Viewport x
	 * @param start_y  Viewport y
	 */
	private static void enterView(int start_x, int start_y, int end_x, int end_y, int start_zv, int end_zv, int start_zp, int end_zp) {
		cameraX = start_x;
		cameraY = start_y;
		iconWidth = end_x;
		iconHeight = end_y;
		// Fixed-point (8.8) copies of the view rectangle, read by drawOffscreenMarkers.
		alphaOverride = cameraX << 8;
		betaOverride = cameraY << 8;
		iconWidthFixed = end_x << 8;
		iconHeightFixed = end_y << 8;
		zoomCurrent = zoomStart = (byte) start_zv;
		zoomSpeed = (byte) end_zv;
		zoomPixels = (short) start_zp;
		zoomPixelsEnd = (short) end_zp;
		animating = false;
		scrollY = 0;
		scrollX = 0;

		System.gc();
		if (compact) {
			// Create mask
			int[] rgb = new int[iconWidth * iconHeight];
			offscreen.setColor(0);
			offscreen.fillRect(0, 0, iconWidth, iconHeight);
			offscreen.setColor(0xffff00);
			offscreen.fillArc(0, 0, iconWidth, iconHeight, 0, 360);
			// getDisplayColor returns the colour as the device stores it, so the comparison still
			// matches on displays with reduced colour depth.
			int mask = offscreen.getDisplayColor(0xffff00);
			tileImage.getRGB(rgb, 0, iconWidth, 0, 0, iconWidth, iconHeight);
			for (int i = 0; i < iconWidth * iconHeight; ++i) {
				if ((rgb[i] & 0xffffff) != mask) {
					continue;
				}
				rgb[i] = 0xffffff;
			}
			// The alpha-enabled image keeps the ellipse as white and everything else as it was
			// read.
			minimapImage = Image.createRGBImage(rgb, iconWidth, iconHeight, true);

			graphics.setClip(0, 0, 240, 287);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
		} else {
			minimapImage = null;
			System.gc();
			if (savedGfx != null) {
				graphics = savedGfx;
				savedGfx = null;
			}
			graphics.setClip(0, 18, 240, 269);
			flashTimer = 10;
		}
		lastMouseX = -1;
		lastHover = -1;
	}

	private static void drawOffscreenMarkers(boolean drawForeground, int offscreenBg) {
		int distSquared = 0;
		for (int list = 2; list <= 3; ++list) {
			for (Actor actor = objectLists[list]; actor != null; actor = actor.next) {
				if ((actor.flags & 0x800) != 0x800 || actor == player) {
					continue;
				}
				int wx = actor.centerX();
				int wy = actor.centerY();

				// The offset is measured from the centre of the view and then reduced from fixed
				// point to pixels.
				int dx = wx - (mapViewX + alphaOverride + iconWidthFixed / 2);
				int dy = wy - (mapViewY + betaOverride + iconHeightFixed / 2);

				dx >>= 8;
				dy >>= 8;

				int dx2 = iconWidth / 2 + dx;
				int dy2 = iconHeight / 2 + dy;
				int hypot = iconWidth / 2;
				int hypot2 = iconHeight / 2;
				// Comparing against (w/2)*(h/2) treats the ellipse as a circle of that area. The
				// first pass draws icons for marked units inside it, and the second pass draws
				// edge arrows for those outside it.
				if (!drawForeground && dx * dx + dy * dy <= hypot * hypot2
					&& (actor.flags & 0x1800) == 0x800) {
					if (nobg) {
						spriteSheets[1].drawAnimFrame(offscreen, 3, 0, dx2,
							dy2 - 18 + (scrollY >> 8), 0, 0, 0);
					}
					continue;
				}
				if (drawForeground && (dx * dx + dy * dy > hypot * hypot2) &&
					wx > mapViewX && wx < mapViewX + 122880 &&
					wy > mapViewY && wy < mapViewY + 137728) {
					int color = offscreenBg;
					if (nobg && (actor.flags & 0x1800) == 0x800) {
						int arrowX = cameraX / 2 + hypot;
						int arrowY = cameraY / 2 + hypot2 + 12;
						drawArrow(dx, dy, arrowX, arrowY, color,
							hypot, hypot2, 10, -1, true);
					}
				}
			}
		}
	}

	/**
	 * vecX and vecY must not both be 0, or the first division fails. The caller only passes
	 * vectors that lie outside the circle.
	 */
	private static void drawArrow(int vecX, int vecY, int baseX, int baseY, int color, int radiusX, int radiusY, int size, int style, boolean filled) {
		// Normalize the direction to a length of about 100
		int sum = Math.abs(vecX) + Math.abs(vecY);
		// This scales by L1 length. For example, (30, 10) has a sum of 40 and becomes (75, 25).
		int dy = vecY * 100 / sum;
		int dx = vecX * 100 / sum;
		int len = Math.abs(dx) + Math.abs(dy);
		if (len == 0) {
			len = 1;
		}
		// Offset of the second outline
		int d = ((Math.abs(dy) << 1) - 1) / (len + 1);
		int d2 = (Math.abs(dx) << 1) / (len + 1);
		int d3_x = dx * Math.abs(dx);
		int d3_y = dy * Math.abs(dy);
		int dnx = Math.abs(d3_x) + Math.abs(d3_y);
		if (dnx == 0) {
			dnx = 1;
		}
		// This averages two normalisations to get a vector roughly 100 long in Euclidean terms.
		// For example, (75, 25) gives 119 + 75 and 39 + 25, halved to (97, 32).
		int x = dx * 100 * len / (dnx + 1);
		int y = dy * 100 * len / (dnx + 1);
		x = x + dx * 100 / len;
		y = y + dy * 100 / len;
		x /= 2;
		y /= 2;
		if (filled) {
			graphics.setColor(color);
			// Draws 2*size-1 lines across the arrow. Each line is shorter by |i|, so together they
			// fill a triangle that starts 5 px outside the radius.
			for (int i = -(size - 1); i < size; ++i) {
				int dir_frame = size - 1 - Math.abs(i);

				int fromX = baseX + ((x * (radiusX + 5) +
					-y * i / 2) / 100);
				int fromY = baseY + ((x * i / 2 + y *
					(radiusY + 5)) / 100);
				int toX = baseX + ((x * (radiusX + 5 +
					dir_frame) + -y * i / 2) / 100);
				int toY = baseY + ((x * i / 2 + y * (radiusY + 5 + dir_frame)) / 100);

				graphics.drawLine(fromX + d, fromY + d2, toX + d, toY + d2);
				graphics.drawLine(fromX, fromY, toX, toY);
			}
			// Halves each channel. The 0xfefefe mask stops bits from shifting into the next
			// channel, so 0xff8040 becomes 0x7f4020.
			graphics.setColor((color & 0xfefefe) >> 1);
		} else {
			graphics.setColor(0);
		}
		int leftX = baseX + ((x * (radiusX + 5) +
			-y * -size / 2) / 100);
		int leftY = baseY + ((x * -size / 2 +
			y * (radiusY + 5)) / 100);
		int rightX = baseX + ((x * (radiusX + 5) + -y * size / 2) / 100);
		int rightY = baseY + ((x * size / 2 + y *
			(radiusY + 5)) / 100);

		int tipX = baseX + ((x * (radiusX + 5 + (size + 1))) / 100);
		int tipY = baseY + ((y * (radiusY + 5 + (size + 1))) / 100);
		graphics.drawLine(tipX, tipY, leftX, leftY);
		graphics.drawLine(tipX, tipY, rightX, rightY);

		graphics.drawLine(tipX + d, tipY + d2, leftX + d, leftY + d2);
		graphics.drawLine(tipX + d, tipY + d2, rightX + d, rightY + d2);

		// The unfilled style draws a black outline first and then the coloured one 1 px up and to
		// the left.
		if (!filled) {
			graphics.setColor(color);
			--tipX;
			--tipY;
			--leftX;
			--leftY;
			--rightX;
			--rightY;
			graphics.drawLine(tipX, tipY, leftX, leftY);
			graphics.drawLine(tipX, tipY, rightX, rightY);
			graphics.drawLine(tipX + d, tipY + d2, leftX + d, leftY + d2);
			graphics.drawLine(tipX + d, tipY + d2, rightX + d, rightY + d2);
		}
	}

	private static void drawCenterDot() {
		offscreen.setColor(16711680);
		offscreen.drawLine(iconWidth / 2, iconHeight / 2, iconWidth / 2, iconHeight / 2);
	}

	/** Marks the actor as pointed at unless the sampled minimap pixel is the red dot or the grey colour. */
	private static void detectPointedUnit(Actor actor) {
		tileImage.getRGB(pixelSample, 0, 1, iconWidth / 2, iconWidth / 2, 1, 1);
		// Red matches the dot drawn by drawCenterDot.
		int mask = offscreen.getDisplayColor(16711680);
		int mask2 = offscreen.getDisplayColor(6579300);
		int color = pixelSample[0] & 0xffffff;
		if (color == mask || color == mask2) {
			return;
		}
		pointedUnit = actor;
	}

	private static void updateUnits() {
		canAct = false;
		// The timer starts at 300 and drops by 100 per call, so the culling block runs on every
		// third call.
		gameTimer -= 100;
		unit_startIndex[0] = 0;
		unit_startIndex[1] = 0;
		for (int i = 0; i < 5; ++i) {
			Actor next;
			for (Actor actor = objectLists[i]; actor != null; actor = next) {
				// next is read first because update or releaseUnit may unlink the actor.
				next = actor.next;
				actor.update();

				if ((actor.flags & 0x20) != 0
					&& actor.attrs[0] != 6
					&& actor.attrs[0] != 4 && !busy && !fallen) {
					// Slot 0 counts units with attrs[0] == 9 (the type spawnUnit uses), and slot 1
					// counts all others.
					++unit_startIndex[actor.attrs[0] == 9 ? 0 : 1];
					if (isOnScreen(actor)) {
						canAct = true;
					}
				}
				if (actor.attrs[9] != 0) {
					directionOf(actor.attrs[10], actor.attrs[9]);
				}
				// Periodically drop actors that are too far away or outside the active zones
				if (gameTimer <= 0
					&& actor.attrs[0] != 0
					&& (actor.stats[1] <= 0 || actor.stats[0] > 0)
					&& (actor.flags & 0x800) == 0
					&& actor.attrs[6] != 2
					&& actor.attrs[6] != 3
					&& (actor.flags & 0x800000) == 0) {
					if (actor.zoneId == -1) {
						int dist;
						if (compact) {
							// 61440 and 68864 are 240 and 269 px in fixed point, so compact mode
							// measures the squared pixel distance from the view centre.
							int offX = actor.x - (mapViewX + 61440) >> 8;
							int offY = actor.y - (mapViewY + 68864) >> 8;
							dist = offX * offX + offY * offY;
						} else {
							// Check distance from player
							dist = player.distanceTo(actor);
						}

						if (dist > animTimes[i] &&
							!paused2) {
							releaseUnit(i, actor);
						}
					} else {
						// The high 16 bits of zoneId are compared with the first four cityData
						// entries. A unit whose value matches none of them is released.
						int empireId = actor.zoneId >> 16;
						boolean keep = false;
						for (int j = 0; !keep && j < 4; ++j) {
							if (cityData[j] != empireId) {
								continue;
							}
							keep = true;
						}
						if (!keep) {
							releaseUnit(i, actor);
						}
					}
				}
			}
		}
		if (gameTimer <= 0) {
			gameTimer = 300;
		}
	}

	private static void drawTileLayer(int index, int sx, int sy) {
		if (animFrames3 != null && animFrames3[index] != null) {
			short anims[] = animFrames3[index];
			for (int i = 0; i < anims.length; i += 5) {
				int x = anims[i] + sx, y = anims[i + 1] + sy;
				if (!inView(x, y)) {
					continue;
				}
				if ((anims[i + 3] & 0x2) == 0) {
					continue;
				}
				int pixelX = x + offsetX;
				int pixelY = y + offsetY;
				spriteSheets[16].drawAnimFrame(graphics, anims[i + 2],
					spriteSheets[16].frameAt(anims[i + 2], frameCounter3), pixelX, pixelY, 0, 0, 0);
			}
		}
		if (decorSheet != null && decorSheet[index] != null) {
			short decor[] = decorSheet[index];
			for (int i = 0; i < decor.length; i += 3) {
				int x = decor[i] + sx, y = decor[i + 1] + sy;
				if (!inView(x, y)) {
					continue;
				}
				int pixelX = x + offsetX;
				int pixelY = y + offsetY;
				int frame = 3 + (decor[i + 2] << 1);

				// Alternate frame depending on the shared phase
				if (Actor.flipPhase == ((decor[i + 2] & 0x1) == 0)) {
					frame++;
				}
				spriteSheets[16].drawFrame(graphics, frame, pixelX, pixelY, 0, 0, 0);
			}
		}
	}

	private static void drawVisibleTiles(int index, int layer, int sx, int sy) {
		if (animFrames3 != null && animFrames3[index] != null) {
			short anims[] = animFrames3[index];
			for (int i = 0; i < anims.length; i += 5) {
				int x = anims[i] + sx, y = anims[i + 1] + sy;
				// Margins of 25 px horizontally and 140 px vertically keep tall sprites that
				// overlap the view edge.
				if (x - 25 > viewX + 240 ||
					y - 140 > viewY + 269 + 18) {
					continue;
				}
				if (x +
					25 < viewX) {
					continue;
				}
				if (y +
					140 < viewY) {
					continue;
				}

				// Bits 3 to 10 hold the layer: 0 draws on every layer, and n draws only on layer
				// n-1.
				if (!(((anims[i + 3] >> 3) & 0xff) == 0 ||
					((anims[i + 3] >> 3) & 0xff) == layer + 1)) {
					continue;
				}

				if ((anims[i + 3] & 0x4) == 0) {
					continue;
				}

				if (anims[i + 2] == 9 || anims[i + 2] == 12) {
					continue;
				}

				int pixelX = x + offsetX;
				int pixelY = y + offsetY;
				spriteSheets[16].drawAnimFrame(graphics, anims[i + 2], spriteSheets[16].frameAt(anims[i + 2], frameCounter3), pixelX, pixelY, 0, 0, 0);
			}
		}
	}

	private static void drawDebugRects() {
		if (autoPlay) {
			return;
		}

		if (hitBoxes2 == null) {
			return;
		}

		int rects[] = hitBoxes2[currentCell];

		if (rects == null) {
			return;
		}

		for (int i = 0; i < rects.length; i += 5) {
			// The counter in rects[i+3] advances on every call, even for rectangles that are not
			// drawn.
			++rects[i + 3];

			int x = rects[i];
			int y = rects[i + 1];

			// Unpack extents
			int width = (rects[i + 4] & 0xffff);
			// Width is in the low 16 bits and height in the high 16 bits. >>> keeps the height
			// unsigned.
			int height = (rects[i + 4] >>> 16);
			int pixelX = x + offsetX;
			int pixelY = y + offsetY;
			if (!(pixelX <= 240 &&
				pixelX + width >= 0 && pixelY <= 269 &&
				pixelY + height >= 18)) {
				continue;
			}
			graphics.setColor(0xff0000);
			graphics.drawRect(pixelX, pixelY, width, height);
		}
	}

	private static void clearAllUnits() {
		for (int i = 0; i < 5; ++i) {
			Actor next;
			for (Actor actor = objectLists[i]; actor != null; actor = next) {
				next = actor.next;
				releaseUnit(i, actor);
			}
			objectLists[i] = null;
		}
	}

	/**
	 * The pool is a stack. This returns null when the pool is empty, and otherwise pushes the
	 * actor at the head of list unitType.
	 */
	static Actor allocUnit(int unitType) {
		if (poolSize <= 0) {
			return null;
		}
		--poolSize;
		listSizes[unitType]++;
		Actor actor = spriteSlots[poolSize];
		spriteSlots[poolSize] = null;
		actor.next = objectLists[unitType];
		objectLists[unitType] = actor;
		if (actor.next != null) {
			actor.next.prev = actor;
		}
		return actor;
	}

	/**
	 * actor must currently be in list 2. It moves to the head of list 0.
	 */
	static void moveToActiveList(int unStall, Actor actor, int ln) {
		if (actor == objectLists[2]) {
			objectLists[2] = actor.next;
			if (objectLists[2] != null) {
				objectLists[2].prev = null;
			}
		} else {
			actor.prev.next = actor.next;
			if (actor.next != null) {
				actor.next.prev = actor.prev;
			}
		}
		listSizes[2]--;
		listSizes[0]++;
		actor.next = objectLists[0];
		actor.prev = null;
		objectLists[0] = actor;
		if (actor.next != null) {
			actor.next.prev = actor;
		}
	}

	static void releaseUnit(int ln, Actor actor) {
		// Global references are cleared before the actor returns to the pool, so none of them
		// keeps pointing at a recycled actor.
		if (actor == buttonX) {
			buttonX = null;
		}
		if (actor == buttonY) {
			buttonY = null;
		}
		if (actor == buttonZ) {
			buttonZ = null;
		}
		if (actor == npc) {
			npc = null;
		}
		if (actor == cameraTarget) {
			// Switch back to player
			cameraTarget = player;
		}
		// actor must belong to list ln. If it is not the head, prev must be set.
		if (actor == objectLists[ln]) {
			objectLists[ln] = actor.next;
			if (objectLists[ln] != null) {
				objectLists[ln].prev = null;
			}
		} else {
			actor.prev.next = actor.next;
			if (actor.next != null) {
				actor.next.prev = actor.prev;
			}
		}
		actor.reset();
		listSizes[ln]--;
		spriteSlots[poolSize] = actor;
		poolSize++;
	}

	private static Actor findNearestUnit(int searchX, int searchY) {
		Actor actor;
		int shortestLen2;
		Actor actor2;
		Actor actor4;
		// Only living units in list 3 without flag 4 count, and only if their squared distance to
		// the player is above 0 and below 7776. Returns null when none qualifies.
		shortestLen2 = 7776;
		actor2 = objectLists[3];
		for (actor4 = null; actor2 != null; actor2 = actor) {
			actor = actor2.next;
			if ((actor2.flags & 4) != 0
				|| actor2.stats[0] <= 0) {
				continue;
			}
			int lenSquared = actor2.distanceTo(player);
			if (lenSquared > 0 && lenSquared < shortestLen2) {
				shortestLen2 = lenSquared;
				actor4 = actor2;
			}
		}

		return actor4;
	}

	/**
	 * There are 16 directions in 22.5 degree steps, starting east and turning toward negative y.
	 * Each case tests a half-plane, so it returns true for anything within 90 degrees of the
	 * direction. For example, dx = 10, dy = -3 passes both 0 and 4.
	 */
	private static boolean isInDirection(Actor actor, Actor actor2, int direction) {
		int dx = actor2.x - actor.x;
		int dy = actor2.y - actor.y;
		switch (direction) {
			case 0: {
				if (dx > 0) {
					return true;
				}
				break;
			}
			case 1: {
				if (dy < dx * 2) {
					return true;
				}
				break;
			}
			case 2: {
				if (dy < dx) {
					return true;
				}
				break;
			}
			case 3: {
				if (dy * 2 < dx) {
					return true;
				}
				break;
			}
			case 4: {
				if (dy < 0) {
					return true;
				}
				break;
			}
			case 5: {
				if (dy * 2 < -dx) {
					return true;
				}
				break;
			}
			case 6: {
				if (dy < -dx) {
					return true;
				}
				break;
			}
			case 7: {
				if (dy < dx * -2) {
					return true;
				}
				break;
			}
			case 8: {
				if (dx < 0) {
					return true;
				}
				break;
			}
			case 9: {
				if (dy > dx * 2) {
					return true;
				}
				break;
			}
			case 10: {
				if (dy > dx) {
					return true;
				}
				break;
			}
			case 11: {
				if (dy * 2 > dx) {
					return true;
				}
				break;
			}
			case 12: {
				if (dy > 0) {
					return true;
				}
				break;
			}
			case 13: {
				if (dy * 2 > -dx) {
					return true;
				}
				break;
			}
			case 14: {
				if (dy > -dx) {
					return true;
				}
				break;
			}
			case 15: {
				if (dy > 2 * -dx) {
					return true;
				}
				break;
			}
			default:
				break;
		}
		return false;
	}
}
