package com.daldelin.weather.client.snow;

/**
 * Per-column data cached for one build, with a flag byte per column.
 */
final class SnowColumnCache
{
	static final int N = 324;

	/**
	 * Bit masks for flags; one column can carry several at once.
	 */
	static final byte OPEN = 1;
	static final byte FILLED = 1 << 1;
	static final byte SHAPE = 1 << 2;
	static final byte LIT = 1 << 3;

	final int[] lvl = new int[N];
	final int[] top = new int[N];
	final int[] canopy = new int[N];
	final int[] bl = new int[N];
	final int[] sl = new int[N];
	final int[] cbl = new int[N];
	final int[] csl = new int[N];
	final int[] low = new int[N];
	final float[] base = new float[N];
	final byte[] flags = new byte[N];

	/** Whether the cached data is usable. */
	boolean valid;
}
