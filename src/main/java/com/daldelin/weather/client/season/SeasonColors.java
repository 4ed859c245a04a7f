package com.daldelin.weather.client.season;

import com.daldelin.weather.client.DaldelinWeatherClient;
import com.daldelin.weather.client.config.DaldelinWeatherConfig;

import java.util.Arrays;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1163;
import net.minecraft.class_1926;
import net.minecraft.class_1933;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4763;
import net.minecraft.class_638;
import net.minecraft.class_7924;

/**
 * Season recolouring of grass, foliage, water, sky and fog, plus per-biome snow.
 * All lookups are a couple of array reads on the resolved per-biome frame.
 */
public final class SeasonColors {
	private SeasonColors() {
	}

	/** Resolved per-biome values for one season+phase, plus a fingerprint of the colour data so an identical
	 *  rebuild is told apart from a real change. -1 marks "no override". */
	public static final class Frame {
		/** Bind generation the slots were minted in — a frame from a previous registry epoch reads as stale. */
		final int gen;
		// Null when colours are disabled; -1 entries mean the biome keeps its own value.
		final int[] sky, fog, water, waterFog, grass, foliage;
		// Flat foliage colours for biomes with several foliage colours; count <= 1 means single, read from `foliage`.
		final int[] folStart, folCount, folFlat;
		// Grass colour modifier per biome; null where none applies.
		final class_4763.class_5486[] grassMod;
		final boolean[] snow;
		// True where the palette resolved the biome; only these biomes get their climate snapped (see climateBits).
		final boolean[] replaced;
		final SeasonPalette.Variety variety;
		final long terrainHash;
		final int recolored, snowy;

		Frame(int gen, int[] sky, int[] fog, int[] water, int[] waterFog, int[] grass, class_4763.class_5486[] grassMod,
				int[] foliage, int[] folStart, int[] folCount, int[] folFlat, boolean[] snow, boolean[] replaced,
				SeasonPalette.Variety variety, long terrainHash, int recolored, int snowy) {
			this.gen = gen;
			this.sky = sky; this.fog = fog; this.water = water; this.waterFog = waterFog;
			this.grass = grass; this.grassMod = grassMod; this.foliage = foliage;
			this.folStart = folStart; this.folCount = folCount; this.folFlat = folFlat;
			this.snow = snow; this.replaced = replaced; this.variety = variety; this.terrainHash = terrainHash;
			this.recolored = recolored; this.snowy = snowy;
		}

		/** Slot → array index, or -1 when the instance was never minted in this epoch (stale or off-palette). */
		int slot(int bits) {
			// A slot minted under an earlier bind reads as stale. Example: gen 3 and rawId 5 give
			// bits 0x30006; after a rebind to gen 4 the same bits return -1.
			if ((bits >>> 16) != gen) {
				return -1;
			}
			// The low 16 bits hold rawId+1, so an unbound 0 becomes -1 here.
			int s = (bits & 0xFFFF) - 1;
			// The snow array is never null and always has the build length n, so it bounds every
			// frame array.
			return (s >= 0 && s < snow.length) ? s : -1;
		}
	}

	/** Current frame, read from render threads; null means vanilla colours. */
	public static volatile Frame frame;

	private static SeasonPalette palette;
	/** Connection the palette came from; a different connection resets everything. */
	private static Object owner;
	/** Registry the instances were slotted against, and the epoch stamp baked into each slot. */
	private static class_2378<class_1959> boundRegistry;
	private static int bindGen;

	private static boolean slotsSupported = true;

	private static class_638 lastWorld;
	private static int lastStateRev = Integer.MIN_VALUE;
	/** Fingerprint of the live colour data; a phase tick that lands the same values must not re-dump chunks. */
	private static long terrainHash;

	/** Hash-changing rebuilds are debounced — a server pushing several state changes back to back
	 *  would otherwise dump every chunk mesh per change; this collapses a burst into one rebuild
	 *  fired once the world idles, and no faster than once per {@link #MIN_GAP_MS}. */
	private static boolean rebuildPending;
	private static long rebuildNotBefore;
	/**
	 * Half of MIN_VALUE keeps lastRebuildMs + MIN_GAP_MS from overflowing, and it lets the first
	 * rebuild wait only QUIET_MS.
	 */
	private static long lastRebuildMs = Long.MIN_VALUE / 2;
	private static final long QUIET_MS = 750;
	private static final long MIN_GAP_MS = 5_000;

	private static boolean checkedSky, checkedFoliage, checkedVariety, checkedSnow, checkedClimate;
	private static String lastFrameLog = "";

	/** -1 entries pass the original colour through for any biome we never resolved. */
	public static int sky(int bits, int original) {
		// Read the volatile once so every array read in this call comes from the same frame, even
		// if refresh() swaps it concurrently.
		Frame f = frame;
		return f == null || f.sky == null ? original : pick(f, f.sky, bits, original);
	}

	public static int fog(int bits, int original) {
		Frame f = frame;
		return f == null || f.fog == null ? original : pick(f, f.fog, bits, original);
	}

	public static int water(int bits, int original) {
		Frame f = frame;
		return f == null || f.water == null ? original : pick(f, f.water, bits, original);
	}

	public static int waterFog(int bits, int original) {
		Frame f = frame;
		return f == null || f.waterFog == null ? original : pick(f, f.waterFog, bits, original);
	}

	public static int grass(int bits, double x, double z, int original) {
		Frame f = frame;
		if (f == null || f.grass == null) {
			return original;
		}
		int s = f.slot(bits);
		if (s < 0) return original;
		int c = f.grass[s];
		if (c < 0) return original;
		class_4763.class_5486 m = f.grassMod[s];
		// The modifier takes the position and the base colour, so the resolved colour varies per
		// block.
		return m == null ? c : m.method_30823(x, z, c);
	}

	public static int foliage(int bits, int original) {
		Frame f = frame;
		return f == null || f.foliage == null ? original : pick(f, f.foliage, bits, original);
	}

	private static int pick(Frame f, int[] values, int bits, int original) {
		int s = f.slot(bits);
		if (s < 0) return original;
		int c = values[s];
		return c >= 0 ? c : original;
	}

	/**
	 * Per-position foliage for biomes with several foliage colours (count > 1); every other biome
	 * returns the original colour. Kept non-allocating — this runs per block.
	 */
	public static int foliageAt(class_1959 biome, double x, double z, int original) {
		Frame f = frame;
		if (f == null || f.folCount == null || !(biome instanceof SeasonBiomeSlot sb)) {
			return original;
		}
		int s = f.slot(sb.votiveweather$seasonSlot());
		if (s < 0) return original;
		int n = f.folCount[s];
		// The pick lands inside this biome's block of folFlat only while variety.index returns
		// 0..n-1. Anything else reads a neighbouring biome's colours.
		return n <= 1 ? original : f.folFlat[f.folStart[s] + f.variety.index(class_3532.method_15357(x), class_3532.method_15357(z), n)];
	}

	/** Visual snow: whether the season is presenting this biome as snowy. */
	public static boolean snowsBits(int bits) {
		Frame f = frame;
		if (f == null) {
			return false;
		}
		int s = f.slot(bits);
		return s >= 0 && f.snow[s];
	}

	/** Biomes without a season slot read as non-snowy. */
	public static boolean snows(class_1959 biome) {
		return biome instanceof SeasonBiomeSlot sb && snowsBits(sb.votiveweather$seasonSlot());
	}

	/** The climate snap: -1 keeps the engine's own reading; otherwise 1 (snowy) or 0 (not) from the frame.
	 *  Only biomes the palette replaced are ever snapped. */
	public static int climateBits(int bits) {
		Frame f = frame;
		if (f == null) return -1;
		int s = f.slot(bits);
		if (s < 0 || !f.replaced[s]) return -1;
		return f.snow[s] ? 1 : 0;
	}

	public static void register() {
		ClientTickEvents.END_CLIENT_TICK.register(SeasonColors::tick);
	}

	public static void setPalette(SeasonPalette p) {
		palette = p;
		// Compared by identity in tick(), so any new network handler counts as a new server.
		owner = class_310.method_1551().method_1562();
		lastFrameLog = "";
		refresh();
	}

	/** A state packet arrived: the connection answered for itself, so it owns the palette. */
	public static void stateReceived() {
		owner = class_310.method_1551().method_1562();
		refresh();
	}

	/** Drop all season state immediately; colours fall back to vanilla. */
	public static void reset() {
		palette = null;
		owner = null;
		SeasonState.reset();
		frame = null;
		terrainHash = 0;
		rebuildPending = false;
		lastWorld = null;
		boundRegistry = null;
		// lastWorld is null, so the next tick that has a world still refreshes, even though the
		// revision now matches.
		lastStateRev = SeasonState.revision();
		lastFrameLog = "";
	}

	public static void configChanged() {
		lastFrameLog = "";
		refresh();
	}

	private static void tick(class_310 mc) {
		// Another connection means another server's palette — drop everything from the old one.
		if (owner != null && mc.method_1562() != owner) {
			reset();
		}
		class_638 world = mc.field_1687;
		if (world == null) {
			return;
		}
		// A new world or a state revision bump rebuilds the frame. Otherwise the frame is kept as
		// is.
		if (world != lastWorld || SeasonState.revision() != lastStateRev) {
			refresh();
		}
		// A pending rebuild fires once the world has idled for QUIET_MS, and no sooner than
		// MIN_GAP_MS after the previous one, so bursts of changes coalesce into one rebuild.
		if (rebuildPending && System.currentTimeMillis() >= rebuildNotBefore) {
			rebuildPending = false;
			// Stamped when the rebuild fires, so the next scheduled rebuild waits at least
			// MIN_GAP_MS from this moment.
			lastRebuildMs = System.currentTimeMillis();
			rebuildLoaded(mc);
		}
	}

	/** Rebuild the frame from the current palette/state, and schedule a world re-mesh when the colour
	 *  data changed. The hash only runs here, off the render path. */
	public static void refresh() {
		class_310 mc = class_310.method_1551();
		class_638 world = mc.field_1687;
		// Record the revision even without a world, so tick() doesn't keep seeing it as new.
		lastStateRev = SeasonState.revision();
		if (world == null) {
			frame = null; // no world → vanilla colours
			return;
		}
		lastWorld = world;
		class_2378<class_1959> registry = world.method_30349().method_30530(class_7924.field_41236);
		Frame f = null;
		// Identity comparison. Even an equal-looking recreated registry gets fresh slots under a
		// new generation.
		if (registry != boundRegistry) {
			// A fresh or recreated registry (level switch, data reload): hand out new slots against
			// a new epoch, so the generation advances on every bind.
			bind(registry);
		}
		SeasonState.Season season = SeasonState.season();
		// Never build off a registry whose biomes could not be slotted.
		if (palette != null && season != SeasonState.Season.NONE && slotsSupported) {
			f = build(registry, palette, season.ordinal(), SeasonState.phase(), DaldelinWeatherConfig.seasonColors,
					world.method_31607());
		}
		frame = f;

		// Fires on every real change (season, phase step, palette, or a live config toggle); the equality gate suppresses the perma-spam.
		String log = f == null
				? (palette == null ? "" : "сезоны: перекраски нет (" + season + ", цвета "
						+ (DaldelinWeatherConfig.seasonColors ? "вкл" : "выкл") + ")")
				: "сезоны: " + season + " фаза " + SeasonState.phase()
						+ " — перекрашено биомов " + f.recolored + ", снег вместо дождя в " + f.snowy
						+ (f.sky == null ? " (цвета выключены в настройках)" : "");
		if (!log.isEmpty() && !log.equals(lastFrameLog)) {
			lastFrameLog = log;
			DaldelinWeatherClient.LOGGER.info("[DaldelinWeather] {}", log);
		}

		// A null frame and a frame with no terrain overrides both hash to 0. Turning colours off
		// therefore still re-meshes back to vanilla.
		long h = f == null ? 0 : f.terrainHash;
		if (h != terrainHash) {
			terrainHash = h;
			// The biome colour caches need dumping on every change, debounced or not.
			world.method_23784();
			// Collapse the chunk-mesh re-dump: schedule it, let tick() fire it after the world idles.
			long now = System.currentTimeMillis();
			rebuildPending = true;
			// Every change in a burst pushes the deadline forward. Example: now=10000 and
			// lastRebuildMs=8000 give max(10750, 13000) = 13000.
			rebuildNotBefore = Math.max(now + QUIET_MS, lastRebuildMs + MIN_GAP_MS);
		}
		// These flags are never cleared in this class, so each hook is checked once per game
		// session, on the first frame that has matching data.
		if (f != null && (!checkedSky || !checkedFoliage || !checkedVariety || !checkedSnow || !checkedClimate)) {
			checkHooks(registry, f);
		}
	}

	private static void bind(class_2378<class_1959> registry) {
		boundRegistry = registry;
		// 0 → 1, …, 32766 → 32767, 32767 → 1. The value stays within 15 bits, so the packed slot
		// stays positive.
		bindGen = bindGen % 0x7FFF + 1; // 1..32767 — 0 is a minted instance's "no slot"
		int bound = 0;
		// rawId+1 must fit the 16-bit slot field; rawIds beyond it are left unbound.
		for (int raw = 0; raw < registry.method_10204() && raw < 0xFFFE; raw++) {
			class_1959 biome = registry.method_10200(raw);
			if (biome == null) {
				continue;
			}
			if (!(biome instanceof SeasonBiomeSlot slot)) {
				// The biome mixin didn't apply: disable season colours gracefully.
				slotsSupported = false;
				DaldelinWeatherClient.LOGGER.warn("[DaldelinWeather] сезоны: миксин биома не встал — сезонных цветов не будет");
				// boundRegistry is already set, so this registry isn't retried. Biomes after this
				// one stay unbound.
				return;
			}
			slot.votiveweather$setSeasonSlot(bindGen << 16 | (raw + 1));
			bound++;
		}
		// A later registry that binds fully turns season colours back on.
		slotsSupported = true;
		DaldelinWeatherClient.LOGGER.info("[DaldelinWeather] сезоны: реестр биомов клиента — {} биомов", bound);
	}

	/**
	 * Resolve the palette against the client registry by biome id. Indexed by raw id, capped at the
	 * 16-bit slot window.
	 */
	private static Frame build(class_2378<class_1959> registry, SeasonPalette p, int season, int phase, boolean colors, int bottomY) {
		// This uses the same cap as bind(), so every valid slot index is below n.
		int n = Math.min(registry.method_10204(), 0xFFFE);
		int[] sky = filled(n);
		int[] fog = filled(n);
		int[] water = filled(n);
		int[] waterFog = filled(n);
		int[] grass = filled(n);
		int[] foliage = filled(n);
		int[] folStart = new int[n];
		int[] folCount = new int[n];
		int[] folFlat; // flat foliage colours for variant biomes; sized after the first pass counts them
		class_4763.class_5486[] grassMod = new class_4763.class_5486[n];
		boolean[] snow = new boolean[n];
		boolean[] replaced = new boolean[n];
		// Variety is derived per world bottom Y, so dimensions with different heights get their
		// own instance.
		SeasonPalette.Variety variety = p.variety.forWorld(bottomY);
		int flatLen = 0; // total flat-foliage length to allocate after the first pass
		// Resolved fields retained so the flat-foliage fill-in (after the array is sized) doesn't
		// re-resolve every biome.
		SeasonPalette.Fields[] resolved = new SeasonPalette.Fields[n];
		int recolored = 0, snowy = 0;
		for (int raw = 0; raw < n; raw++) {
			class_1959 biome = registry.method_10200(raw);
			if (biome == null) {
				continue;
			}
			class_2960 id = registry.method_10221(biome);
			if (id == null) {
				continue;
			}
			// Lookup is by string id, not raw id. A null result leaves the biome vanilla and not
			// replaced, so climateBits never snaps it.
			SeasonPalette.Fields f = p.resolve(id.toString(), season, phase);
			if (f == null) {
				continue;
			}
			resolved[raw] = f;
			replaced[raw] = true;
			if (f.snow) {
				// Snow is recorded regardless of the colour flag.
				snow[raw] = true;
				snowy++;
			}
			if (colors) {
				// Colour index layout: 0 sky, 1 water, 2 water fog, 3 grass, 4 fog. -1 means no
				// override.
				sky[raw] = f.color[0];
				water[raw] = f.color[1];
				waterFog[raw] = f.color[2];
				fog[raw] = f.color[4];
				int g = f.color[3];
				// No direct grass colour: derive one from the vanilla grass colormap.
				if (g == -1 && f.grassMap != null) {
					g = class_1933.method_8377(clamp01(f.grassMap[0]), clamp01(f.grassMap[1]));
				}
				grass[raw] = g;
				if (g != -1 && f.grassModifier != null) {
					grassMod[raw] = modifier(f.grassModifier); // null = a modifier we don't handle: take the plain colour
				}
				// Lower foliageMap to a direct colour once here, via the vanilla foliage colormap,
				// instead of on every foliage lookup.
				if (f.foliage == null && f.foliageMap != null) {
					// Written back into the resolved Fields so that both the second pass and the
					// foliage test below see the lowered array.
					f.foliage = new int[]{class_1926.method_8344(clamp01(f.foliageMap[0]), clamp01(f.foliageMap[1]))};
				}
				if (f.foliage != null) {
					// Single → `foliage`; variant → the flat block filled in once the array is sized.
					foliage[raw] = f.foliage[0];
					if (f.foliage.length > 1) {
						flatLen += f.foliage.length;
					}
				}
				// A biome counts as recoloured if it overrides anything at all, including sky or
				// fog only.
				boolean any = f.foliage != null || g != -1;
				for (int c = 0; c < 5; c++) {
					any |= f.color[c] != -1;
				}
				if (any) {
					recolored++;
				}
			}
		}
		if (!colors) {
			// With colours off, snow and replaced are still carried, so the snow and climate hooks
			// keep working. The hash is 0 because no terrain colour changes.
			return new Frame(bindGen, null, null, null, null, null, null, null, null, null, null, snow, replaced, variety, 0, 0, snowy);
		}
		// Variant foliage flattened into one array; second pass fills each biome's block and records its span.
		folFlat = new int[flatLen];
		int pos = 0;
		for (int raw = 0; raw < n; raw++) {
			SeasonPalette.Fields f = resolved[raw];
			if (f != null && f.foliage != null && f.foliage.length > 1) {
				folStart[raw] = pos;
				folCount[raw] = f.foliage.length;
				System.arraycopy(f.foliage, 0, folFlat, pos, f.foliage.length);
				pos += f.foliage.length;
			}
		}
		long h = terrainHash(grass, grassMod, foliage, water, folCount, folFlat, variety);
		return new Frame(bindGen, sky, fog, water, waterFog, grass, grassMod, foliage, folStart, folCount, folFlat, snow, replaced, variety, h, recolored, snowy);
	}

	/** Clamp a colormap weight into [0,1]. */
	private static double clamp01(float v) {
		return class_3532.method_15363(v, 0f, 1f);
	}

	/** Grass modifier by name; null for unknown names or the no-op modifier. */
	private static class_4763.class_5486 modifier(String name) {
		for (class_4763.class_5486 m : class_4763.class_5486.values()) {
			if (m.method_15434().equals(name)) {
				return m == class_4763.class_5486.field_26426 ? null : m;
			}
		}
		return null; // unknown modifier name → no-op
	}

	private static int[] filled(int n) {
		int[] a = new int[n];
		Arrays.fill(a, -1);
		return a;
	}

	/** Cheap change-detection over exactly the data {@link #build} colours — mixed per element so a biome moving raw ids still changes it. */
	private static long terrainHash(int[] grass, class_4763.class_5486[] grassMod, int[] foliage, int[] water, int[] folCount, int[] folFlat, SeasonPalette.Variety variety) {
		long h = 0;
		boolean any = false;
		for (int i = 0; i < grass.length; i++) {
			// Only grass, foliage and water reach the chunk meshes. A change in sky or fog alone
			// leaves the hash unchanged and triggers no re-mesh.
			if (grass[i] >= 0 || foliage[i] >= 0 || water[i] >= 0) {
				any = true;
				// The modifier changes the colour at each position, so it must change the hash too.
				h = (h * 0x100000001B3L) ^ (i * 31L + grass[i]);
				h = (h * 0x100000001B3L) ^ (foliage[i] * 17L + water[i]);
				h = (h * 0x100000001B3L) ^ folCount[i]; // count change re-dumps; the flat values ride the loop below
				if (grassMod[i] != null) {
					h = (h * 0x100000001B3L) ^ (grassMod[i].ordinal() + 1);
				}
			}
		}
		if (!any) {
			// No biome recoloured grass, foliage or water: nothing on the terrain to re-mesh.
			return 0;
		}
		for (int c : folFlat) {
			h = (h * 0x100000001B3L) ^ c; // flat variant colours — the per-position pick must re-dump on change
		}
		if (folFlat.length > 0) {
			// The variety settings decide every per-position pick without moving a single colour value.
			h = (h * 0x100000001B3L) ^ (variety.mode * 977L + variety.cell);
			h = (h * 0x100000001B3L) ^ variety.salt;
			h = (h * 0x100000001B3L) ^ (variety.bound * 31L + Double.hashCode(variety.speckle));
			if (variety.usesPatterns()) {
				h = (h * 0x100000001B3L) ^ (variety.wrap * 31L + variety.sliceY);
				for (byte[] pt : variety.patterns) {
					h = (h * 0x100000001B3L) ^ Arrays.hashCode(pt);
				}
			}
		}
		// A real frame must never hash to 0, or it would look identical to having no frame.
		return h == 0 ? 1 : h; // 0 is the "no consulted data" sentinel above
	}

	/** Clear the colour caches and re-mesh every loaded chunk section within render distance. */
	private static void rebuildLoaded(class_310 mc) {
		if (mc.field_1687 == null || mc.field_1724 == null || mc.field_1769 == null) {
			return;
		}
		mc.field_1687.method_23784();
		// One extra chunk of margin beyond the configured render distance.
		int rd = mc.field_1690.method_38521() + 1;
		// Block coordinate to chunk coordinate (16 blocks per chunk).
		int pcx = mc.field_1724.method_31477() >> 4;
		int pcz = mc.field_1724.method_31479() >> 4;
		// Section range from the bottom section to the top section, inclusive, hence the -1.
		int sy0 = mc.field_1687.method_32891();
		int sy1 = mc.field_1687.method_31597() - 1;
		int chunks = 0;
		for (int cz = pcz - rd; cz <= pcz + rd; cz++) {
			for (int cx = pcx - rd; cx <= pcx + rd; cx++) {
				// Chunks that aren't loaded have no mesh to rebuild and aren't counted.
				if (!mc.field_1687.method_2935().method_12123(cx, cz)) {
					continue;
				}
				chunks++;
				for (int sy = sy0; sy <= sy1; sy++) {
					mc.field_1769.method_8571(cx, sy, cz);
				}
			}
		}
		DaldelinWeatherClient.LOGGER.info("[DaldelinWeather] сезоны: цвета травы/листвы/воды сменились — пересборка {} чанков", chunks);
	}

	/** One-shot self-check that the sky, foliage, per-position foliage, snow and climate hooks
	 *  return the frame's values. */
	private static void checkHooks(class_2378<class_1959> registry, Frame f) {
		StringBuilder sb = new StringBuilder();
		// snow.length is the build length n for every frame, including frames with colours off.
		for (int raw = 0; raw < f.snow.length && !checkedSky && f.sky != null; raw++) {
			if (f.sky[raw] >= 0) {
				class_1959 biome = registry.method_10200(raw);
				if (biome != null) {
					checkedSky = true;
					sb.append(" небо ").append(biome.method_8697() == f.sky[raw] ? "OK" : "НЕТ");
				}
			}
		}
		for (int raw = 0; raw < f.snow.length && !checkedFoliage && f.foliage != null; raw++) {
			if (f.foliage[raw] >= 0) {
				class_1959 biome = registry.method_10200(raw);
				if (biome != null) {
					checkedFoliage = true;
					sb.append(" листва ").append(biome.method_8698() == f.foliage[raw] ? "OK" : "НЕТ");
				}
			}
		}

		// A multi-colour biome must surface the expected foliage at each sampled position.
		for (int raw = 0; raw < f.snow.length && !checkedVariety && f.folCount != null; raw++) {
			if (f.folCount[raw] > 1) {
				class_1959 biome = registry.method_10200(raw);
				if (biome != null) {
					checkedVariety = true;
					boolean ok = true;
					// 64 spread-out sample positions. The first mismatch stops the loop and
					// reports НЕТ.
					for (int i = 0; i < 64 && ok; i++) {
						int x = i * 37 - 1000, z = i * 53 + 400;
						int want = f.folFlat[f.folStart[raw] + f.variety.index(x, z, f.folCount[raw])];
						ok = class_1163.field_5664.getColor(biome, x, z) == want;
					}
					sb.append(" листва-по-месту(").append(f.variety.name).append(") ").append(ok ? "OK" : "НЕТ");
				}
			}
		}
		for (int raw = 0; raw < f.snow.length && !checkedSnow; raw++) {
			if (f.snow[raw]) {
				class_1959 biome = registry.method_10200(raw);
				if (biome != null) {
					checkedSnow = true;
					sb.append(" снег ").append(
							(biome.method_48162(class_2338.field_10980) == class_1959.class_1963.field_9383 && !biome.method_39927(class_2338.field_10980)) ? "OK" : "НЕТ");
				}
			}
		}
		// A replaced biome without snow must read as a rainy 0.7-temperature climate.
		for (int raw = 0; raw < f.snow.length && !checkedClimate; raw++) {
			if (f.replaced[raw] && !f.snow[raw]) {
				class_1959 biome = registry.method_10200(raw);
				if (biome != null) {
					checkedClimate = true;
					sb.append(" климат-RS ").append(
							(biome.method_48163() && biome.method_8712() == 0.7f
									&& biome.method_48162(class_2338.field_10980) == class_1959.class_1963.field_9382
									&& biome.method_39927(class_2338.field_10980)) ? "OK" : "НЕТ");
				}
			}
		}

		if (sb.length() > 0) {
			DaldelinWeatherClient.LOGGER.info("[DaldelinWeather] сезоны: самопроверка хуков —{}", sb);
		}
	}
}
