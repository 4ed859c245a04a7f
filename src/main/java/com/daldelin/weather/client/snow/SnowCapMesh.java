package com.daldelin.weather.client.snow;

import java.util.Arrays;

/**
 * A snow cap over one cell as a set of polygons. Each vertex holds its
 * position (x and z in the cell's unit square, y the height) and the weights
 * of the four corner heights it was built from. Polygons are clipped with
 * halfspaces; the weights interpolate along with the position.
 */
final class SnowCapMesh
{
	/** x, y, z, then the weights of the four corners. */
	static final int STRIDE = 7;
	/** Room for 16 vertices per polygon. */
	private static final int FLOATS = STRIDE * 16;
	private static final float EPS = 1.0e-7f;

	/**
	 * Slots grow by doubling in append and are reused across calls; each slot holds at most 16
	 * vertices.
	 */
	private float[][] polygons = new float[16][FLOATS];
	private int[] sizes = new int[16];
	private final float[] remaining = new float[FLOATS];
	private final float[] scratch = new float[FLOATS];
	private int count;

	private static void corner(float[] out, int vertex, int corner, float y)
	{
		int p = vertex * STRIDE;
		// Bit 0 of the corner index is x and bit 1 is z, so corner 2 sits at x 0, z 1; its weight
		// is one-hot.
		out[p] = corner & 1;
		out[p + 1] = y;
		out[p + 2] = corner >> 1;
		for (int i = 0; i < 4; i++) out[p + 3 + i] = i == corner ? 1 : 0;
	}

	/**
	 * Starts the cap as two triangles over the four corner heights; the
	 * buffers are reused.
	 */
	void begin(float h00, float h10, float h01, float h11)
	{
		// Both triangles share the diagonal from corner 0 to corner 3.
		count = 2;
		sizes[0] = sizes[1] = 3;
		corner(polygons[0], 0, 0, h00);
		corner(polygons[0], 1, 2, h01);
		corner(polygons[0], 2, 3, h11);
		corner(polygons[1], 0, 0, h00);
		corner(polygons[1], 1, 3, h11);
		corner(polygons[1], 2, 1, h10);
	}

	int size()
	{
		return count;
	}

	int vertices(int polygon)
	{
		return sizes[polygon];
	}

	float[] polygon(int polygon)
	{
		return polygons[polygon];
	}

	/**
	 * Keeps only the parts with x in [minX, maxX] and z in [minZ, maxZ].
	 */
	void retainXZ(float minX, float minZ, float maxX, float maxZ)
	{
		// A halfspace keeps points where sign * coordinate + offset >= 0; sign 1 with offset -minX
		// keeps x >= minX.
		retain(0, 1, -minX);
		retain(0, -1, maxX);
		retain(2, 1, -minZ);
		retain(2, -1, maxZ);
	}

	/**
	 * Remove the solid volume [min,max] from every polygon (clip each side out
	 * of a copy, keep what survives on all sides). Degenerate polygons drop.
	 */
	void subtract(
		float minX, float minY, float minZ, float maxX, float maxY, float maxZ)
	{
		if (maxX <= minX || maxY <= minY || maxZ <= minZ) return;
		int end = count;
		for (int i = 0; i < end; i++)
		{
			int n = sizes[i];
			System.arraycopy(polygons[i], 0, remaining, 0, n * STRIDE);
			// Each face first appends the piece outside it, then clips the rest to its inside and
			// goes on. Whatever lies inside all six faces is never appended, so there is no final
			// clip against maxZ.
			append(remaining, n, 0, -1, minX);
			n = clip(remaining, n, scratch, 0, 1, -minX);
			append(scratch, n, 0, 1, -maxX);
			n = clip(scratch, n, remaining, 0, -1, maxX);
			append(remaining, n, 1, -1, minY);
			n = clip(remaining, n, scratch, 1, 1, -minY);
			append(scratch, n, 1, 1, -maxY);
			n = clip(scratch, n, remaining, 1, -1, maxY);
			append(remaining, n, 2, -1, minZ);
			n = clip(remaining, n, scratch, 2, 1, -minZ);
			append(scratch, n, 2, 1, -maxZ);
		}
		// The inputs [0, end) are dropped and only the appended pieces stay.
		compact(end);
	}

	/**
	 * Collapse polygons [0, end) onto their retained tail.
	 */
	private void compact(int end)
	{
		int kept = count - end;
		for (int i = 0; i < kept; i++)
		{
			// Arrays are swapped rather than copied so every buffer stays owned by one slot.
			float[] reuse = polygons[i];
			polygons[i] = polygons[end + i];
			polygons[end + i] = reuse;
			sizes[i] = sizes[end + i];
		}
		count = kept;
	}

	private void retain(int axis, float sign, float offset)
	{
		int end = count;
		for (int i = 0; i < end; i++) append(polygons[i], sizes[i], axis, sign, offset);
		compact(end);
	}

	private void append(float[] source, int n, int axis, float sign, float offset)
	{
		if (n < 3) return;
		if (count == polygons.length)
		{
			int old = count;
			polygons = Arrays.copyOf(polygons, old * 2);
			sizes = Arrays.copyOf(sizes, old * 2);
			for (int i = old; i < polygons.length; i++) polygons[i] = new float[FLOATS];
		}
		int written = clip(source, n, polygons[count], axis, sign, offset);
		// Area is taken over x and z only, so a vertical polygon counts as degenerate and is
		// dropped.
		if (written >= 3 && !(area(polygons[count], written) <= EPS)) sizes[count++] = written;
	}

	private static float area(float[] p, int n)
	{
		float twice = 0;
		for (int i = 0, prev = n - 1; i < n; prev = i++)
			twice += p[prev * STRIDE] * p[i * STRIDE + 2]
				- p[i * STRIDE] * p[prev * STRIDE + 2];
		return Math.abs(twice) * 0.5f;
	}

	/**
	 * Sutherland-Hodgman against one halfspace; weights interpolate too.
	 */
	private static int clip(float[] source, int n, float[] out, int axis, float sign, float offset)
	{
		if (n < 3) return 0;
		int written = 0;
		int prev = (n - 1) * STRIDE;
		float pd = sign * source[prev + axis] + offset;
		for (int i = 0; i < n; i++)
		{
			int at = i * STRIDE;
			float d = sign * source[at + axis] + offset;
			if (d >= 0 != pd >= 0)
			{
				// For example, pd 0.2 and d -0.6 give t 0.25. Weights blend by the same t.
				float t = pd / (pd - d);
				for (int a = 0; a < STRIDE; a++) out[written * STRIDE + a]
					= source[prev + a] + t * (source[at + a] - source[prev + a]);
				written = accept(out, written);
			}
			if (d >= 0)
			{
				System.arraycopy(source, at, out, written * STRIDE, STRIDE);
				written = accept(out, written);
			}
			prev = at;
			pd = d;
		}
		// A near-zero crossing emits duplicate vertices; drop the closing twin.
		if (written > 1 && samePoint(out, 0, (written - 1) * STRIDE)) written--;
		return written;
	}

	private static int accept(float[] points, int written)
	{
		// Duplicates are judged on x, y and z only; weights are ignored.
		return written > 0 && samePoint(points, (written - 1) * STRIDE, written * STRIDE)
			? written : written + 1;
	}

	private static boolean samePoint(float[] p, int a, int b)
	{
		return Math.abs(p[a] - p[b]) < EPS && Math.abs(p[a + 1] - p[b + 1]) < EPS
			&& Math.abs(p[a + 2] - p[b + 2]) < EPS;
	}
}
