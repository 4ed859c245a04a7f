/*
 * Sections live in a map under a packed long key; setSection, removeSection and clear only change
 * the map and raise the dirty flag, and build turns the map into the shared gpu array.
 * instanceData returns that array itself, meaningful for its first instanceCount() * 13 floats and
 * overwritten by the next rebuild. The map is tied to one world key, so a change of world empties
 * it, and each rebuild also drops sections beyond 160 blocks horizontally or 64 vertically from
 * the camera.
 */
package com.daldelin.weather.client.plume;

/**
 * Indoor smoke density, stored per 16³ section ({@link #setSection}).
 * {@link #build} turns cells at or above MIN_DENSITY/255 near the camera into
 * puff instances of FLOATS_PER_INSTANCE floats each, rebuilding only when
 * the data changed or the camera moved far enough.
 */
public final class IndoorSmokeSystem {
	private static final int SIZE = 16;
	private static final int VOLUME = SIZE * SIZE * SIZE;
	private static final int MIN_DENSITY = 5;
	private static final float PUFF_RADIUS = 0.85f; // blocks
	private static final float MAX_ALPHA = 0.72f;
	private static final int MAX_PUFFS = 2048; // instance cap
	private static final float MAX_DIST = 48.0f;
	private static final double REBUILD_MOVE = 4.0;
	private static final int FLOATS_PER_INSTANCE = 13;

	private static final java.util.Map<Long, byte[]> SECTIONS = new java.util.HashMap<>();
	private static float[] gpu = new float[MAX_PUFFS * FLOATS_PER_INSTANCE];
	private static int gpuCount;
	private static boolean dirty = true;
	private static double lastCamX, lastCamY, lastCamZ;
	private static net.minecraft.class_5321<net.minecraft.class_1937> boundWorld;

	private IndoorSmokeSystem() {}

	public static long key(int sx, int sy, int sz) {
		// Packs x into bits 42-63, z into bits 20-41 and y into bits 0-19 as two's-complement
		// fields, so x and z round-trip within [-2097152, 2097151] and y within [-524288, 524287];
		// values outside wrap.
		return ((long) (sx & 0x3FFFFF) << 42) | ((long) (sz & 0x3FFFFF) << 20) | ((long) sy & 0xFFFFF);
	}

	private static int keyX(long key) { return signed((int) ((key >> 42) & 0x3FFFFF), 22); }
	private static int keyZ(long key) { return signed((int) ((key >> 20) & 0x3FFFFF), 22); }
	private static int keyY(long key) { return signed((int) (key & 0xFFFFF), 20); }

	private static int signed(int value, int bits) {
		int sign = 1 << (bits - 1);
		return value >= sign ? value - (1 << bits) : value;
	}

	public static void setSection(int sx, int sy, int sz, byte[] density) {
		// Arrays whose length is not 4096 are ignored; an accepted array is stored by reference,
		// so later writes to it are seen by the next rebuild without marking dirty.
		if (density == null || density.length != VOLUME) return;
		net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
		if (mc.field_1687 != null) {
			if (boundWorld != null && boundWorld != mc.field_1687.method_27983()) SECTIONS.clear();
			boundWorld = mc.field_1687.method_27983();
		}
		SECTIONS.put(key(sx, sy, sz), density);
		dirty = true;
	}

	public static void removeSection(int sx, int sy, int sz) {
		if (SECTIONS.remove(key(sx, sy, sz)) != null) dirty = true;
	}

	public static void clear() {
		SECTIONS.clear();
		gpuCount = 0;
		dirty = true;
	}

	public static boolean hasCloud() { return !SECTIONS.isEmpty(); }
	public static int instanceCount() { return gpuCount; }
	public static float[] instanceData() { return gpu; }

	/** Density of the cell containing the point; 0 when its section is not loaded. */
	public static float densityAt(double wx, double wy, double wz) {
		int x = (int) Math.floor(wx), y = (int) Math.floor(wy), z = (int) Math.floor(wz);
		byte[] cells = SECTIONS.get(key(x >> 4, y >> 4, z >> 4));
		if (cells == null) return 0f;
		return (cells[index(x & 0xF, y & 0xF, z & 0xF)] & 0xFF) / 255f;
	}

	private static int index(int lx, int ly, int lz) {
		// Y-major layout: index = ly*256 + lz*16 + lx, so (lx 1, ly 2, lz 3) is 512 + 48 + 1 =
		// 561.
		return (ly << 8) | (lz << 4) | lx;
	}

	public static int build(double camX, double camY, double camZ) {
		// Leaves dirty and the stored camera position untouched, so a pending change still
		// triggers a rebuild later.
		if (SECTIONS.isEmpty() || !com.daldelin.weather.client.config.DaldelinWeatherConfig.chimneySmoke) {
			gpuCount = 0;
			return 0;
		}
		boolean moved = Math.abs(camX - lastCamX) > REBUILD_MOVE
				|| Math.abs(camY - lastCamY) > REBUILD_MOVE
				|| Math.abs(camZ - lastCamZ) > REBUILD_MOVE;
		if (!dirty && !moved) return gpuCount;
		// Flag and camera are recorded before the world checks, so an early return below leaves
		// nothing to rebuild until new data arrives or the camera moves again.
		dirty = false;
		lastCamX = camX;
		lastCamY = camY;
		lastCamZ = camZ;
		gpuCount = 0;

		net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
		if (mc.field_1687 == null) return 0;
		// The world changed: drop all sections and wait for new data.
		if (boundWorld != null && boundWorld != mc.field_1687.method_27983()) {
			SECTIONS.clear();
			boundWorld = mc.field_1687.method_27983();
			return 0;
		}
		boundWorld = mc.field_1687.method_27983();

		// Forget sections far from the camera.
		final int FORGET_DISTANCE = 160;
		final int FORGET_HEIGHT = 64;
		// Tests each section's minimum corner: at camX 0, section x 10 (corner 160) is kept and
		// section 11 (corner 176) is dropped.
		SECTIONS.keySet().removeIf(k -> Math.abs((keyX(k) << 4) - camX) > FORGET_DISTANCE
				|| Math.abs((keyZ(k) << 4) - camZ) > FORGET_DISTANCE
				|| Math.abs((keyY(k) << 4) - camY) > FORGET_HEIGHT);

		final float maxSq = MAX_DIST * MAX_DIST;
		for (java.util.Map.Entry<Long, byte[]> entry : SECTIONS.entrySet()) {
			long k = entry.getKey();
			byte[] cells = entry.getValue();
			int baseX = keyX(k) << 4, baseY = keyY(k) << 4, baseZ = keyZ(k) << 4;
			// Light is sampled once at the section centre and tints all its puffs.
			int light = mc.field_1687.method_22339(new net.minecraft.class_2338(baseX + 8, baseY + 8, baseZ + 8));
			// Light 0 gives lit 0.28 and 15 gives 1.0, which the channel factors turn into 0.82,
			// 0.84, 0.88 at full light.
			float lit = 0.28f + 0.72f * (light / 15.0f);
			float lr = lit * 0.82f, lg = lit * 0.84f, lb = lit * 0.88f;
			// Walk from the top slice down.
			for (int ly = SIZE - 1; ly >= 0; ly--) {
				for (int lz = 0; lz < SIZE; lz++) {
					for (int lx = 0; lx < SIZE; lx++) {
						int d = cells[index(lx, ly, lz)] & 0xFF;
						if (d < MIN_DENSITY) continue;
						float wx = baseX + lx + 0.5f, wy = baseY + ly + 0.5f, wz = baseZ + lz + 0.5f;
						float ddx = (float) (wx - camX), ddy = (float) (wy - camY), ddz = (float) (wz - camZ);
						if (ddx * ddx + ddy * ddy + ddz * ddz > maxSq) continue;
						// The cap is checked only for cells that passed the density and distance
						// tests; after 2048 the rest are skipped, and which sections fill the cap
						// follows HashMap iteration order.
						if (gpuCount >= MAX_PUFFS) return gpuCount;
						float seed = hash(baseX + lx, baseY + ly, baseZ + lz);
						float density = d / 255f;
						int o = gpuCount * FLOATS_PER_INSTANCE;
						gpu[o] = wx;
						gpu[o + 1] = wy;
						gpu[o + 2] = wz;
						// Full density (255) gives radius 0.85 * 1.10 = 0.935 and alpha 0.72; the
						// minimum density 5 gives about 0.643 and 0.014.
						gpu[o + 3] = PUFF_RADIUS * (0.75f + 0.35f * density);
						gpu[o + 4] = -1.0f;
						gpu[o + 5] = 0.45f;
						gpu[o + 6] = MAX_ALPHA * density;
						gpu[o + 7] = 0.0f;
						gpu[o + 8] = lr;
						gpu[o + 9] = lg;
						gpu[o + 10] = lb;
						gpu[o + 11] = 0.0f;
						gpu[o + 12] = seed;
						gpuCount++;
					}
				}
			}
		}
		return gpuCount;
	}

	private static float hash(int x, int y, int z) {
		// Multiplies with wrapping int overflow, mixes with xorshifts and keeps the low 16 bits
		// over 65535, giving a repeatable seed in [0, 1] per cell.
		int h = x * 374761393 + y * 668265263 + z * 1274126177;
		h = (h ^ (h >>> 13)) * 1274126177;
		return (((h ^ (h >>> 16)) & 0xFFFF) / 65535.0f);
	}
}
