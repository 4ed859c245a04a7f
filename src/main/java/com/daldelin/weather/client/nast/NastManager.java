/*
 * Keeps a list of snow-covered columns around the player that stand out from their neighbours, for
 * drawing as surface quads, while the icy crust setting is on. tick() reruns the scan when the
 * player's block X or Z has changed and enough ticks have passed. scanGrid() then makes two passes
 * over a square grid: the first reads each column's snow depth and surface height, the second
 * compares each snowy column with its four side neighbours and emits a trough or crest instance.
 * Instances are packed into cpu, and buildGpuData() copies them into gpu for NastRenderer.
 */
package com.daldelin.weather.client.nast;

import com.daldelin.weather.client.config.DaldelinWeatherConfig;
import com.daldelin.weather.client.util.HeightmapCache;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_310;

public final class NastManager {

	private NastManager() {}

	/**
	 * The grid is 33 by 33 = 1089 columns, centred on the player's column.
	 */
	private static final int RADIUS = 16;
	private static final int GRID_SIZE = RADIUS * 2 + 1;
	private static final int GRID_CELLS = GRID_SIZE * GRID_SIZE;
	/**
	 * A stationary player is rescanned every 40 ticks; a moving one is rescanned at most every 4
	 * ticks.
	 */
	private static final int RESCAN_TICKS = 40;
	private static final int MIN_SCAN_GAP = 4;
	/**
	 * Columns whose top is more than 20 blocks above or 16 blocks below the player's block Y are
	 * skipped.
	 */
	private static final int UP_CULL = 20;
	private static final int DOWN_CULL = 16;
	private static final int TROUGH_MIN_DELTA = 2;
	private static final int TROUGH_FULL_DELTA = 4;
	private static final int CREST_MIN_LAYERS = 5;
	private static final int CREST_MIN_DELTA = 1;
	/**
	 * Lifts each instance just above the surface it lies on.
	 */
	private static final float Y_BIAS = 0.01f;
	private static final float SCALE = 1.0f;

	static final int PF = 7;
	/**
	 * Each cell emits at most one instance, so one slot per grid cell means cpu can never
	 * overflow.
	 */
	private static final int MAX = GRID_CELLS;

	private static final float[] cpu = new float[MAX * PF];
	/**
	 * Only the first count * PF floats are valid after buildGpuData().
	 */
	static final float[] gpu = new float[MAX * PF];
	private static int count = 0;

	/**
	 * Scratch grids indexed by ix * GRID_SIZE + iz; they are rebuilt on every scan.
	 */
	private static final int[] gLayers = new int[GRID_CELLS];
	private static final float[] gSurfY = new float[GRID_CELLS];
	private static final boolean[] gSnow = new boolean[GRID_CELLS];

	private static final class_2338.class_2339 mPos = new class_2338.class_2339();
	/**
	 * The MIN_VALUE sentinel makes the first tick after start or destroy() count as a move.
	 */
	private static int lastScanX = Integer.MIN_VALUE;
	private static int lastScanZ = Integer.MIN_VALUE;
	private static int sinceScan = 0;

	public static int getCount() {
		return count;
	}

	public static void tick() {
		class_310 mc = class_310.method_1551();
		if (mc.field_1687 == null || mc.field_1724 == null) return;

		// Icy crust off: drop the set immediately.
		if (!DaldelinWeatherConfig.icyCrust) {
			count = 0;
			return;
		}

		// Math.floor maps negative coordinates to the right block; a plain cast would round -0.5
		// to 0.
		int px = (int) Math.floor(mc.field_1724.method_23317());
		int pz = (int) Math.floor(mc.field_1724.method_23321());
		int py = (int) Math.floor(mc.field_1724.method_23318());

		boolean moved = (px != lastScanX || pz != lastScanZ);
		// The counter also grows on ticks that return early, so the gap counts ticks since the
		// last scan, not since the move.
		sinceScan++;

		// Example: after a move, ticks 1 to 3 return and tick 4 scans. While standing still, tick
		// 40 scans.
		if (moved) {
			if (sinceScan < MIN_SCAN_GAP) return;
		} else {
			if (sinceScan < RESCAN_TICKS) return;
		}
		lastScanX = px;
		lastScanZ = pz;
		sinceScan = 0;

		scanGrid(mc, px, pz, py);
	}

	private static void scanGrid(class_310 mc, int baseX, int baseZ, int playerY) {
		int bottomY = mc.field_1687.method_31607();

		for (int ix = 0; ix < GRID_SIZE; ix++) {
			for (int iz = 0; iz < GRID_SIZE; iz++) {
				int ci = ix * GRID_SIZE + iz;
				gSnow[ci] = false;
				gLayers[ci] = 0;

				int wx = baseX - RADIUS + ix;
				int wz = baseZ - RADIUS + iz;

				int topY = HeightmapCache.getTopYExact(wx, wz);
				// Columns at or below the world's bottom Y are treated as empty.
				if (topY <= bottomY) continue;

				int dy = topY - playerY;
				if (dy > UP_CULL || dy < -DOWN_CULL) continue;

				int layers = 0;
				// This default applies when the top block itself is the surface.
				float surfY = topY + Y_BIAS;
				boolean snow = false;

				mPos.method_10103(wx, topY - 1, wz);
				class_2680 state = mc.field_1687.method_8320(mPos);
				class_2248 block = state.method_26204();

				if (block == class_2246.field_10477 && state.method_28498(class_2741.field_12536)) {
					layers = state.method_11654(class_2741.field_12536);
					// Example: 3 layers under topY 65 gives 64 + 0.375 + 0.01 = 64.385.
					surfY = (topY - 1) + layers * 0.125f + Y_BIAS;
					snow = true;
				} else if (block == class_2246.field_10491 || block == class_2246.field_27879) {
					layers = 8;
					surfY = topY + Y_BIAS;
					snow = true;
				} else {
					// Otherwise the block at topY itself is checked, in case the covering block
					// does not count toward the cached height.
					mPos.method_10103(wx, topY, wz);
					class_2680 above = mc.field_1687.method_8320(mPos);
					if (above.method_26204() == class_2246.field_10477
							&& above.method_28498(class_2741.field_12536)) {
						layers = above.method_11654(class_2741.field_12536);
						surfY = topY + layers * 0.125f + Y_BIAS;
						snow = true;
					} else if (above.method_26204() == class_2246.field_10491) {
						layers = 8;
						surfY = topY + 1 + Y_BIAS;
						snow = true;
					}
				}

				gLayers[ci] = layers;
				gSurfY[ci] = surfY;
				// A snow block with 0 layers is not treated as snow.
				gSnow[ci] = snow && layers > 0;
			}
		}

		int n = 0;
		for (int ix = 0; ix < GRID_SIZE; ix++) {
			for (int iz = 0; iz < GRID_SIZE; iz++) {
				int ci = ix * GRID_SIZE + iz;
				if (!gSnow[ci]) continue;

				int wx = baseX - RADIUS + ix;
				int wz = baseZ - RADIUS + iz;
				int layers = gLayers[ci];
				// The sentinels -1 and 9 ensure that the first counted neighbour sets both the max
				// and the min.
				int nbrMax = -1;
				int nbrMin = 9;
				int nbrCount = 0;
				if (ix + 1 < GRID_SIZE) {
					int k = (ix + 1) * GRID_SIZE + iz;
					if (gSnow[k]) {
						nbrMax = Math.max(nbrMax, gLayers[k]);
						nbrMin = Math.min(nbrMin, gLayers[k]);
						nbrCount++;
					}
				}
				if (ix - 1 >= 0) {
					int k = (ix - 1) * GRID_SIZE + iz;
					if (gSnow[k]) {
						nbrMax = Math.max(nbrMax, gLayers[k]);
						nbrMin = Math.min(nbrMin, gLayers[k]);
						nbrCount++;
					}
				}
				if (iz + 1 < GRID_SIZE) {
					int k = ix * GRID_SIZE + (iz + 1);
					if (gSnow[k]) {
						nbrMax = Math.max(nbrMax, gLayers[k]);
						nbrMin = Math.min(nbrMin, gLayers[k]);
						nbrCount++;
					}
				}
				if (iz - 1 >= 0) {
					int k = ix * GRID_SIZE + (iz - 1);
					if (gSnow[k]) {
						nbrMax = Math.max(nbrMax, gLayers[k]);
						nbrMin = Math.min(nbrMin, gLayers[k]);
						nbrCount++;
					}
				}
				// Isolated snowy columns emit nothing.
				if (nbrCount == 0) continue;

				int troughDelta = nbrMax - layers;
				// Troughs take precedence over crests. Example: with 2 layers and a neighbour of
				// 5, the delta is 3, which gives trough factor 0.75.
				if (troughDelta >= TROUGH_MIN_DELTA) {
					float factor = Math.min(1.0f, troughDelta / (float) TROUGH_FULL_DELTA);
					emit(n++, wx, gSurfY[ci], wz, 0.0f, factor, hash(wx, wz));
					continue;
				}

				// Example: with 8 layers and a lowest neighbour of 6, the delta is 2, which gives
				// crest factor 2/3.
				if (layers >= CREST_MIN_LAYERS && (layers - nbrMin) >= CREST_MIN_DELTA) {
					float factor = Math.min(1.0f, (layers - nbrMin) / 3.0f);
					emit(n++, wx, gSurfY[ci], wz, 1.0f, factor, hash(wx, wz));
				}
			}
		}
		// count is set only after every instance has been written.
		count = n;
	}

	private static void emit(int idx, int wx, float surfY, int wz,
							 float type, float factor, float hash) {
		int base = idx * PF;
		cpu[base]     = wx + 0.5f;
		cpu[base + 1] = surfY;
		cpu[base + 2] = wz + 0.5f;
		cpu[base + 3] = type;
		cpu[base + 4] = factor;
		cpu[base + 5] = hash;
		cpu[base + 6] = SCALE;
	}

	public static int buildGpuData() {
		System.arraycopy(cpu, 0, gpu, 0, count * PF);
		return count;
	}

	private static float hash(int x, int z) {
		// Integer overflow wraps, so each column always maps to the same value. Masking the sign
		// bit and dividing by 2^31 gives a value in [0, 1).
		int n = x * 73856093 ^ z * 19349663;
		n = (n << 13) ^ n;
		n = n * (n * n * 15731 + 789221) + 1376312589;
		return (n & 0x7fffffff) / 2147483648.0f;
	}

	public static void destroy() {
		// Resetting the scan state makes the next scan happen four ticks after the next tick()
		// call.
		count = 0;
		lastScanX = Integer.MIN_VALUE;
		lastScanZ = Integer.MIN_VALUE;
		sinceScan = 0;
	}
}
