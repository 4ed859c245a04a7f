// Stand-in for Minecraft 1.21.1 BlockState (intermediary class_2680): only what the mod uses.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values;

    class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) { this.block = block; this.values = values; }

    public class_2248 method_26204() { return block; }
    public boolean method_27852(class_2248 b) { return block == b; }
    public boolean method_26215() { return block == class_2246.field_10124; }
    public boolean method_26164(class_6862<class_2248> tag) { return tag.contains(block); }
    public boolean method_28498(class_2769<?> p) { return values.containsKey(p); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T method_11654(class_2769<T> p) {
        Object v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + block);
        return (T) v;
    }

    public <T extends Comparable<T>, V extends T> class_2680 method_11657(class_2769<T> p, V v) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + block);
        Map<class_2769<?>, Comparable<?>> m = new LinkedHashMap<>(values);
        m.put(p, v);
        return block.state(m);
    }

    public int luminance() {
        return values.containsKey(class_2741.field_12548) && !(Boolean) values.get(class_2741.field_12548) ? 0 : block.luminance;
    }

    public class_3610 method_26227() { return (block.flags & class_2248.FLUID) != 0 ? class_3610.STILL : class_3610.EMPTY; }
    public boolean method_31709() { return (block.flags & class_2248.BLOCK_ENTITY) != 0; }
    /**
     * Ignores world and position, which the game passes on to the block.
     */
    public class_265 method_26220(class_1922 world, class_2338 pos) { return block.shape(this); }
    /** Solid for movement by the game's shape rule: big enough on average, or a full block tall. */
    public boolean blocksMovement() {
        class_265 s = block.shape(this);
        if (s.method_1110()) return false;
        double w = s.method_1105(class_2350.class_2351.field_11048) - s.method_1091(class_2350.class_2351.field_11048);
        double h = s.method_1105(class_2350.class_2351.field_11052) - s.method_1091(class_2350.class_2351.field_11052);
        double d = s.method_1105(class_2350.class_2351.field_11051) - s.method_1091(class_2350.class_2351.field_11051);
        return (w + h + d) / 3 >= 0.7291666666666666 || h >= 1.0;
    }

    public class_265 outline() { return block.outline(this); }
    /**
     * Only the shared FULL instance counts; the game compares shape contents, so an equal full box
     * made elsewhere is not full here.
     */
    public boolean method_26234(class_1922 world, class_2338 pos) { return block.shape(this) == class_265.FULL; }
    public boolean method_26225() { return block.shape(this) == class_265.FULL && !(block instanceof class_2397); }

    /**
     * The game tests the face of the whole shape, so boxes that cover a face only together count
     * there but not here.
     */
    public boolean method_26206(class_1922 world, class_2338 pos, class_2350 side) {
        // Solid when one box covers the whole face on that side.
        for (class_238 b : block.shape(this).method_1090()) {
            boolean fullXZ = b.field_1323 <= 0 && b.field_1320 >= 1 && b.field_1321 <= 0 && b.field_1324 >= 1;
            boolean fullXY = b.field_1323 <= 0 && b.field_1320 >= 1 && b.field_1322 <= 0 && b.field_1325 >= 1;
            boolean fullYZ = b.field_1322 <= 0 && b.field_1325 >= 1 && b.field_1321 <= 0 && b.field_1324 >= 1;
            if (switch (side) {
                case field_11036 -> fullXZ && b.field_1325 >= 1;
                case field_11033 -> fullXZ && b.field_1322 <= 0;
                case field_11043 -> fullXY && b.field_1321 <= 0;
                case field_11035 -> fullXY && b.field_1324 >= 1;
                case field_11039 -> fullYZ && b.field_1323 <= 0;
                case field_11034 -> fullYZ && b.field_1320 >= 1;
            }) return true;
        }
        return false;
    }

    public long method_26190(class_2338 pos) {
        long l = (long) (pos.method_10263() * 3129871) ^ (long) pos.method_10260() * 116129781L ^ (long) pos.method_10264();
        l = l * l * 42317861L + l * 11L;
        return l >> 16;
    }

    /** Random horizontal model offset of plants, up to a quarter block, fixed per column. */
    public class_243 method_26226(class_1922 world, class_2338 pos) {
        // No per-block clamp or y offset, both of which the game applies to some plants.
        if ((block.flags & class_2248.OFFSET) == 0) return new class_243(0, 0, 0);
        long l = method_26190(new class_2338(pos.method_10263(), 0, pos.method_10260()));
        return new class_243(((l & 15L) / 15f - 0.5) * 0.5, 0, ((l >> 8 & 15L) / 15f - 0.5) * 0.5);
    }

    @Override public String toString() { return block + (values.isEmpty() ? "" : values.toString()); }
}
