import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files into the folder given as the only argument (the build's class
 * output), in their plainest working form: blank sprite sheets, placeholder texts "T0", "T1" …,
 * silent clips and the smallest city. Run: java src/data/MakeData.java target/classes
 */
public class MakeData {

	static File dir;

	public static void main(String[] args) throws IOException {
		dir = new File(args[0]);
		dir.mkdirs();

		// Fonts, buttons and the glyph hash: updateScene's scene 0 and loadStage step 2 (entries 1, 3, 4,
		// 5), a new game (0, the in-game font), updateLoadScreen step 91 (2). Entry 5 sends
		// every character to glyph group 1.
		write("c", pack(sheet(0, 0, 2), prefixed(sheet(0, 0, 2)), sheet(0, 0, 2),
				prefixed(sheet(13, 2, 1)), prefixed(sheet(5, 2, 1)), shortArray(new int[] { 1, 32, 1 })));

		// Title picture (0, group 0) and intro animation (1, animation 0): updateScene's scene 1 and
		// loadStage step 4.
		write("t", pack(prefixed(sheet(0, 0, 1)), prefixed(sheet(1, 1, 1))));

		// Sine table, 256 steps per turn, amplitude 256, read as sineTable: loadStage step 0.
		Bytes sine = new Bytes();
		for (int i = 0; i < 256; i++) {
			sine.i32((int) Math.round(256 * Math.sin(2 * Math.PI * i / 256)));
		}
		write("a", pack(sine.toByteArray()));

		// Text banks: GameEngine.loadTextBank reads only bank 2. Each string is its index, NUL-terminated;
		// 485 is the highest index the code asks for (SmsPurchase).
		Bytes text = new Bytes();
		for (int i = 0; i <= 485; i++) {
			text.bytes(("T" + i).getBytes("UTF-8")).u8(0);
		}
		write("o", pack(new byte[0], new byte[0], text.toByteArray()));

		// Seven silent clips (a MIDI file with one empty track): GameEngine.loadSoundClip.
		byte[] midi = new Bytes().bytes("MThd".getBytes("US-ASCII")).be32(6).be16(0).be16(1).be16(96)
				.bytes("MTrk".getBytes("US-ASCII")).be32(4).u8(0).u8(0xff).u8(0x2f).u8(0).toByteArray();
		write("n", pack(midi, midi, midi, midi, midi, midi, midi));

		// The 27 level sheets, all in /d (spriteResourceIds 0..26, no pack separator): updateLoadScreen
		// steps 36-89. Sizes follow what the code draws on each sheet.
		int[][] levelSheets = {
				{ 48, 8, 8 },  // 0: AnimationPlayer, frames up to 7; vehicles of models 0 and 2: animations model << 4, 16 headings
				{ 22, 2, 1 },  // 1: AnimationPlayer, animations 3, 6..21, 10 frame 1
				{ 10, 1, 1 },  // 2: player on foot (animation 0), pedestrians (animations 0-2), pickups (animation = item id 0-9)
				{ 0, 0, 1 }, { 0, 0, 1 }, { 0, 0, 1 }, { 0, 0, 1 }, // 3-10: speaker portraits, group 0
				{ 0, 0, 1 }, { 0, 0, 1 }, { 0, 0, 1 }, { 0, 0, 1 },
				{ 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, // 11-13
				{ 32, 1, 1 },  // 14: the race car, model 1: animations 16..31, one per heading
				{ 0, 0, 0 }, { 0, 0, 0 }, // 15, 16
				{ 12, 10, 10 }, // 17: AnimationPlayer, frames 8 and 9, group 5, animation 11
				{ 0, 0, 0 },   // 18
				{ 0, 0, 1 },   // 19: group 0
				{ 27, 1, 1 },  // 20: animation 26
				{ 1, 1, 1 },   // 21: animation 0
				{ 5, 1, 1 },   // 22: animation 4
				{ 0, 0, 4 },   // 23: groups 0..3
				{ 0, 0, 2 },   // 24: group 1
				{ 0, 0, 0 }, { 0, 0, 0 } }; // 25, 26
		byte[][] sheets = new byte[27][];
		for (int i = 0; i < 27; i++) {
			sheets[i] = sheet(levelSheets[i][0], levelSheets[i][1], levelSheets[i][2]);
		}
		write("d", pack(sheets));

		// Tables, level configuration and scripts: loadStage step 1 (entries 0-2) and
		// updateLoadScreen steps 31 (10), 35 (15 + world, 17) and 92 (3-9, 11-14).
		write("e", pack(byteRows(byteTables()), shortRows(shortTables()), intRows(intTables()),
				missions(), missions(), events(), events(), exits(), exits(), scripts(),
				// levelConfig, 11 per world: room map, tile layers, tile sheet and object entries, path set,
				// then spawn, busted and wasted (room, index) pairs, all room 0 index 0
				byteArray(new int[] { 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0 }),
				// /e 11 and 12: the race's track, row 0 (records [2, node, room]): road node 0 of rooms 46
				// to 41, west of the start in room 47
				byteRows(new int[][] { { 2, 0, 46, 2, 0, 45, 2, 0, 44, 2, 0, 43, 2, 0, 42, 2, 0, 41 } }), byteRows(new int[][] { { 2, 0, 46, 2, 0, 45, 2, 0, 44, 2, 0, 43, 2, 0, 42, 2, 0, 41 } }),
				shortRows(new int[0][]),
				// Actor.motionTable: row 0, the player's vehicle type, has its top speed at [6]: 600,
				// above the race rivals' 500 +-10 % (GameEngine runEvent op 1), so the race can be
				// won; and its thrust (3300, as theirs) at [7]
				shortRows(new int[][] { { 0, 0, 0, 0, 0, 0, 600, 3300 } }),
				// businessSpecs, 5 per business (GameEngine settleSlots, slotProfit): price / 100, income per
				// unit, the ideal tier (1), then two more; a unit of 50 covers a whole starting price,
				// so a bought business makes a positive net each cycle
				byteArray(market()), byteArray(market()), shortArray(businesses())));

		// The city, the same for world 0 (/g /h /f) and world 1 (/r /s /u): updateLoadScreen steps
		// 32-34 and 92. 10 x 5 rooms (the code sends a new player to room 49), each room 8 x 8 tiles
		// of tile 0 with its flag 0 (walkable), for all 18 tile layers. Room 49 is of room type 1,
		// every other room of type 0.
		byte[] tiles = pack(sheet(0, 0, 1), new byte[18 * 64 / 4]);
		byte[] roomTypes = new byte[50];
		roomTypes[49] = 1;
		Bytes rooms = new Bytes().u8(10).u8(5).u8(0).u8(2).bytes(roomTypes);
		Bytes layers = new Bytes().u8(8).u8(8).bytes(new byte[18 * 64]).bytes(new byte[18 * 64 / 4]);
		byte[] map = pack(rooms.toByteArray(), layers.toByteArray());
		// Objects per room type, each group { kind, fields per object, the objects' fields }, in
		// room pixels. Both types: two pedestrian spawn points (kind 9: x, y and three unused
		// fields), one road node in the middle with exits on all four sides to the nodes of the
		// next rooms (kind 0: x, y, eight lane offsets, exit bits 0xff), the player's spawn point
		// (kind 2: x, y, direction) and zone points (kind 10: x, y, width, height, direction); type 0
		// has two, 0 in the middle and 1 above it.
		int[] walkers = { 9, 5, 36, 36, 0, 0, 0, 108, 108, 0, 0, 0 };
		int[] road = { 0, 11, 72, 72, 0, 0, 0, 0, 0, 0, 0, 0, 0xff };
		// Type 1, room 49: the spawn point below the middle, zone point 0 (mission 0's marker)
		// above it, zone point 1 (event 4's locked vehicle) up and right of the middle,
		// a parked car of vehicle type 1 (kind 6: x, y, type, heading), five pickups
		// east of the spawn point (kind 7: x, y, animation = item id: ammo for weapon 1, money,
		// goods, wanted level down, health), and three doors (kind 1: x, y, scene-8 mode, business,
		// unused, room whose origin is added, width, height) below the spawn point, where no road
		// runs: the goods market (mode 0) straight down, business 0 (mode 2) down and left of it,
		// racket 0 (mode 3) down and right.
		byte[] objects = new Bytes().bytes(room(walkers, road, new int[] { 2, 3, 72, 72, 0 },
				new int[] { 10, 5, 72, 72, 18, 18, 0, 72, 24, 30, 30, 0 }))
				.bytes(room(walkers, road, new int[] { 2, 3, 72, 108, 0 }, new int[] { 10, 5, 64, 20, 18, 18, 0, 110, 30, 18, 18, 0 },
						new int[] { 6, 4, 24, 108, 1, 0 },
						new int[] { 7, 3, 86, 108, 0, 96, 108, 6, 106, 108, 7, 116, 108, 8, 126, 108, 9 },
						new int[] { 1, 8, 70, 126, 0, 0, 0, 49, 8, 10, 48, 122, 2, 0, 0, 49, 16, 16, 84, 122, 3, 0, 0, 49, 16, 16 }))
				.toByteArray();
		byte[] objectPack = pack(objects);
		write("g", tiles);
		write("h", map);
		write("f", objectPack);
		write("r", tiles);
		write("s", map);
		write("u", objectPack);

		// Bitmap font with no glyphs (big-endian): updateScene's scene 0.
		write("FL12", new Bytes().u8(12).u8(1).be32(12).u8(0).be32(0).toByteArray());

		// Blank on-screen keypad button, 40 x 35 and transparent: updateScene's scene 0.
		ImageIO.write(new BufferedImage(40, 35, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, "bu.png"));
	}

	// The 17 byte rows of /e entry 0, in the order loadStage assigns them.
	static int[][] byteTables() {
		int[][] rows = new int[17][];
		rows[0] = row(6, 100);    // weaponOdds: chance in % of each weapon a pedestrian carries
		rows[1] = row(6, 0);      // attackChances: chance in % that a pedestrian attacks the player, by aggression
		rows[2] = row(0, 0);      // bytesD
		rows[3] = row(6, 1);      // clipSizes: clip size per weapon
		rows[4] = row(8, 1);      // tierPriceFactors: [0] is a divisor
		rows[5] = row(8, 1);      // tierStaffCosts
		rows[6] = row(8, 100);    // rollTable
		rows[7] = row(8, 100);    // rankThresholds (x 10000): money above [0] gives budgetTier 0
		rows[7][0] = 0;
		rows[8] = new int[27];    // spriteResourceIds: entries 0..26 of /d
		for (int i = 0; i < 27; i++) {
			rows[8][i] = i;
		}
		rows[9] = row(27, 1);     // levelSpriteMasks, world 0 and 1: load every sheet
		rows[10] = row(27, 1);
		rows[11] = row(27, 1);    // raceSpriteMasks, world 0 and 1
		rows[12] = row(27, 1);
		rows[13] = row(0, 0);     // Actor.byteData
		rows[14] = row(40, 100);  // wantedGains: [stage * 5 + level]
		rows[15] = row(6, 1);     // policeWaveTimes: police may spawn while policeWaveTimer, running from policeWaveTimes * 1000 to its negative, is above 0
		rows[16] = row(8, 0);     // policeShares: per wanted level
		return rows;
	}

	// The 29 short rows of /e entry 1.
	static int[][] shortTables() {
		int[][] rows = new int[29][];
		for (int i = 0; i < 29; i++) {
			rows[i] = row(0, 0);
		}
		rows[2] = row(20, 100);   // racketIncomes: a racket's income per level, by its cycle counter 0..19 (rollTable gives 0)
		rows[5] = row(21, 1);     // racketSpecs: 3 per racket bucket (start level, unit cost, budgetTier needed)
		rows[5][2] = 0;           // bucket 0 is offered from budgetTier 0
		rows[6] = row(6, 1);      // playerShotSpread: [0] boarding time; aim spread of the player's shots per weapon
		rows[7] = row(6, 1000);   // reloadTimes: per weapon, the reload time and 100 x a shot's damage
		for (int i = 12; i < 17; i++) {
			rows[i] = new int[] { 0, 0, 0, 0, 2, 0 }; // vehicleTypeSets: vehicle types 0 and 1, (sheet, model, entrance); model 1 would be rare (spawnVehicle)
		}
		rows[17] = row(8, 1);     // businessLimits: [1] is a divisor, the price step of a business
		rows[17][0] = 100;        // a business's top price at tier 1; it starts near half of it
		rows[17][1] = 10;
		rows[18] = row(8, 1);     // objectTable
		rows[19] = row(8, 1);     // npcShotSpread: aim spread of others' shots per weapon, added to the shot's step (Actor.fireAt: 123)
		rows[20] = new int[64];   // shopModeSpecs: 8 per shop mode: action, row count, 4 text ids
		for (int i = 0; i < 64; i += 8) {
			rows[20][i + 1] = 1;
			rows[20][i + 5] = -1;
		}
		rows[20][8] = 1;          // mode 1, the services shop: action 1 (buy at serviceOffers[2i] * 100),
		rows[20][9] = 9;          // 9 rows, their texts from 455 and descriptions from 464
		rows[20][12] = 455;
		rows[20][13] = 464;
		rows[20][16] = 2;         // mode 2, businesses: action 2, five rows (price, tier, staff, level, sell)
		rows[20][17] = 5;
		rows[20][24] = 3;         // mode 3, rackets: action 3
		for (int i = 21; i < 27; i++) {
			rows[i] = new int[] { 0, 1, 60, 1, 120, 1, 180, 1, 239, 1, 239 }; // columnLayout: x, text id
		}
		rows[27] = row(14, 1);    // serviceOffers
		rows[28] = row(8, 20);    // tierIncomeRates: a business's income rate in % per tier
		return rows;
	}

	// /e entry 17: seven businesses of { price / 100, income per unit, ideal tier, 1, 1 }.
	static int[] businesses() {
		return repeat(7, 1, 50, 1, 1, 1);
	}

	// The 8 int rows of /e entry 2.
	static int[][] intTables() {
		int[][] rows = new int[8][];
		rows[0] = row(3, 400);                                 // pedestrianThrust: pedestrian thrust per kind 0-2
		rows[1] = new int[] { 100, 200, 300, 400, 500, 600, 700, 800 }; // wantedThresholds: per wanted level
		rows[2] = row(5, 1000000);                             // despawnDistances: despawn distance per list
		rows[3] = row(8, 1);                                   // racketLevelCosts
		rows[4] = new int[] { 0x000000, 0x808080, 0xc0c0c0, 0xffffff }; // mapColors: map colours
		rows[5] = new int[] { 0x000040, 0x4040c0 };            // top HUD gradient
		rows[6] = new int[] { 0x400040, 0xc040c0 };            // bottom HUD gradient
		rows[7] = row(0, 0);                                   // Actor.intData
		return rows;
	}

	// Mission scripts (/e 3, 4; stepScript): records [length, op, arguments]. Mission 0
	// has its header (type 8, marker at zone point 0 of room 49, marker icon 0), event 4 (op 176: the
	// locked vehicle), a dialogue line
	// (op 96: text 300, speaker 0) and a zone to reach (op 8: no conditions, zone point 0 of room 48).
	// Mission 1 (marker at zone point 1 of room 48) runs event 1 (op 176) and has a zone to reach
	// (zone point 1 of room 47). Mission 2 (marker at zone point 0 of room 47) is a race: op 80 on
	// track row 0 of /e 11, event 2 (the cars), op 88 (countdown, then the track points). Mission 3
	// (marker at zone point 1 of room 0) is a scope sequence: event 3 (the target), op 160 (view
	// from zone point 0 of room 0, the player at zone point 1 of room 0), op 1 on the target (id 0),
	// then op 192: the last mission ends the game (its result, the end screen, the credits).
	static byte[] missions() {
		return scripts(new int[] { 4, 8, 0, 49, 0, 2, 176, 4, 3, 96, 300, 0, 4, 8, 0, 0, 48 },
				new int[] { 4, 8, 1, 48, 0, 2, 176, 1, 4, 8, 0, 1, 47 },
				new int[] { 4, 8, 0, 47, 0, 3, 80, 0, 0, 2, 176, 2, 2, 88, 0 },
				new int[] { 4, 8, 1, 0, 0, 2, 176, 3, 6, 160, 0, 0, 0, 1, 0, 3, 1, 0, 0, 1, 192 });
	}

	// Event scripts (/e 5, 6; runEvent): event 1 sets the wanted level to 2 (op 11; it falls to 1 at once, updatePlayer).
	// Event 2: three rivals on road node 0 of room 47 (op 1, ids 0-2) with track row 0 as their AI
	// script (argument 5), then the car the race car
	// starts beside (op 0 at zone point 1 of room 47, id 3), all heading west (8). Event 3: the
	// scope's target, a walker (op 2, sheet 2, behaviour 1) at zone point 0 of room 22, within the
	// scope's reach (its region starts 120 x 134 px beyond the view point, GameEngine stepScript op 160).
	// Event 4: a locked vehicle (op 0, vehicle type 1, variant 1: Actor status 27) at zone point 1 of
	// room 49, up and right of the spawn point, off the roads and away from mission 0's way; on foot
	// beside it, 0 opens the services shop.
	static byte[] events() {
		return scripts(null, new int[] { 2, 11, 2 }, new int[] { 7, 1, 0, 0, 47, 8, 0, 0, 7, 1, 0, 0, 47, 8, 0, 0,
				7, 1, 0, 0, 47, 8, 0, 0, 7, 0, 0, 1, 47, 8, -1, 0 }, new int[] { 8, 2, 2, 0, 0, 22, 0, 1, -1 },
				new int[] { 7, 0, 1, 1, 49, 8, -1, 1 });
	}

	// Exit scripts (/e 7, 8; endScript): mission 0 pays 500 (op 0) and opens mission 1
	// (op 3). Mission 1 pays 100 and gives the pickup effects (op 2, applyEffect): ammo
	// for weapon 1 (0), goods (7), wanted level down (8) and health (9), and opens mission 2; the race
	// pays 200 and opens mission 3; the scope pays 300.
	static byte[] exits() {
		return scripts(new int[] { 2, 0, 500, 2, 3, 1 }, new int[] { 2, 0, 100, 2, 2, 0, 2, 2, 7, 2, 2, 8, 2, 2, 9, 2, 3, 2 },
				new int[] { 2, 0, 200, 2, 3, 3 }, new int[] { 2, 0, 300 });
	}

	// 61 script rows (events 0..60 are fired at level start); the first rows as given, all others
	// (and a null) one record [4, 12, 0, 49, -1]: as a mission its header (type 12, marker at zone
	// point 0 of room 49, no icon), as an event op 12, elsewhere a step that does nothing.
	static byte[] scripts(int[]... first) {
		int[][] rows = new int[61][];
		for (int i = 0; i < 61; i++) {
			rows[i] = i < first.length && first[i] != null ? first[i] : new int[] { 4, 12, 0, 49, -1 };
		}
		return shortRows(rows);
	}

	/**
	 * A blank sheet: one 0 x 0 module, one cell, the given number of empty groups (6 x 10 bounds, the
	 * glyph advance for fonts), and anims animations that all run the same frames aframes, each
	 * showing group 0 for one tick; one palette of no colours.
	 */
	static byte[] sheet(int anims, int frames, int groups) {
		Bytes b = new Bytes().u16(0).i32(1);
		b.u16(1).u8(0).u8(0);
		b.u16(1).i32(0);
		b.u16(groups);
		for (int i = 0; i < groups; i++) {
			b.u8(0).u8(0).u16(0);
		}
		for (int i = 0; i < groups; i++) {
			b.u8(0).u8(0).u8(6).u8(10);
		}
		b.u16(frames);
		for (int i = 0; i < frames; i++) {
			b.u8(0).u8(1).u8(0).u8(0).u8(0);
		}
		b.u16(anims);
		for (int i = 0; i < anims; i++) {
			b.u8(frames).u8(0).u16(0);
		}
		b.u16(0).u8(1).u8(0);
		b.u16(0).u16(0);
		return b.toByteArray();
	}

	/** One room type's object record: the object count, then each group as kind, count, fields. */
	static byte[] room(int[]... groups) {
		int total = 0;
		for (int i = 0; i < groups.length; i++) {
			total += (groups[i].length - 2) / groups[i][1];
		}
		Bytes b = new Bytes().u8(total);
		for (int i = 0; i < groups.length; i++) {
			b.u8(groups[i][0]).u8((groups[i].length - 2) / groups[i][1]).u8(groups[i][1]);
			for (int j = 2; j < groups[i].length; j++) {
				b.u16(groups[i][j]);
			}
		}
		return b.toByteArray();
	}

	// A pack: entry count, one offset per entry counted from the end of the header, then the data.
	// The end offset is stored as one more entry, because readEntryBytes reads the next entry's offset.
	static byte[] pack(byte[]... entries) {
		Bytes b = new Bytes().u16(entries.length + 1);
		int offset = 0;
		for (int i = 0; i < entries.length; i++) {
			b.i32(offset);
			offset += entries[i].length;
		}
		b.i32(offset);
		for (int i = 0; i < entries.length; i++) {
			b.bytes(entries[i]);
		}
		return b.toByteArray();
	}

	static byte[] prefixed(byte[] data) {
		return new Bytes().u16(data.length).bytes(data).toByteArray();
	}

	// The goods market per world (GameEngine randomizeMarket): 4 bytes for each of 7 goods in each
	// of 8 region classes, a price and its swing, a stock and its swing (rolled 10..30 and 20..40).
	static int[] market() {
		return repeat(56, 20, 10, 30, 10);
	}

	/** The record, the given number of times over. */
	static int[] repeat(int times, int... record) {
		int[] r = new int[times * record.length];
		for (int i = 0; i < r.length; i++) {
			r[i] = record[i % record.length];
		}
		return r;
	}

	static byte[] byteArray(int[] values) {
		Bytes b = new Bytes().u16(values.length);
		for (int i = 0; i < values.length; i++) {
			b.u8(values[i]);
		}
		return b.toByteArray();
	}

	static byte[] shortArray(int[] values) {
		Bytes b = new Bytes().u16(values.length);
		for (int i = 0; i < values.length; i++) {
			b.u16(values[i]);
		}
		return b.toByteArray();
	}

	static byte[] byteRows(int[][] rows) {
		Bytes b = new Bytes().u8(rows.length);
		for (int i = 0; i < rows.length; i++) {
			b.bytes(byteArray(rows[i]));
		}
		return b.toByteArray();
	}

	static byte[] shortRows(int[][] rows) {
		Bytes b = new Bytes().u8(rows.length);
		for (int i = 0; i < rows.length; i++) {
			b.bytes(shortArray(rows[i]));
		}
		return b.toByteArray();
	}

	static byte[] intRows(int[][] rows) {
		Bytes b = new Bytes().u8(rows.length);
		for (int i = 0; i < rows.length; i++) {
			b.u16(rows[i].length);
			for (int j = 0; j < rows[i].length; j++) {
				b.i32(rows[i][j]);
			}
		}
		return b.toByteArray();
	}

	static int[] row(int length, int value) {
		int[] r = new int[length];
		for (int i = 0; i < length; i++) {
			r[i] = value;
		}
		return r;
	}

	static void write(String name, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		out.write(data);
		out.close();
	}

	// Little-endian writer (be16/be32 for the MIDI header and the font).
	static class Bytes extends ByteArrayOutputStream {

		Bytes u8(int v) {
			write(v & 0xff);
			return this;
		}

		Bytes u16(int v) {
			return u8(v).u8(v >> 8);
		}

		Bytes i32(int v) {
			return u16(v).u16(v >> 16);
		}

		Bytes be16(int v) {
			return u8(v >> 8).u8(v);
		}

		Bytes be32(int v) {
			return be16(v >> 16).be16(v);
		}

		Bytes bytes(byte[] data) {
			write(data, 0, data.length);
			return this;
		}
	}
}
