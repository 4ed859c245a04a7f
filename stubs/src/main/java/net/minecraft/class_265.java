// Stand-in for Minecraft 1.21.1 VoxelShape (intermediary class_265): a list of boxes, only what the mod uses.
package net.minecraft;

import java.util.List;

public class class_265 {
    public static final class_265 EMPTY = new class_265(List.of());
    public static final class_265 FULL = box(0, 0, 0, 16, 16, 16);
    private final List<class_238> boxes;

    public class_265(List<class_238> boxes) { this.boxes = boxes; }

    /** A shape of one box in sixteenths of a block. */
    public static class_265 box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new class_265(List.of(new class_238(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16)));
    }

    public boolean method_1110() { return boxes.isEmpty(); }
    /**
     * Boxes come back as built; the game derives them from its voxel grid, which can merge or
     * split them.
     */
    public List<class_238> method_1090() { return boxes; }
    public double method_1091(class_2350.class_2351 a) {
        double m = Double.POSITIVE_INFINITY;
        for (class_238 b : boxes) m = Math.min(m, a.method_10173(b.field_1323, b.field_1322, b.field_1321));
        return m;
    }
    public double method_1105(class_2350.class_2351 a) {
        double m = Double.NEGATIVE_INFINITY;
        for (class_238 b : boxes) m = Math.max(m, a.method_10173(b.field_1320, b.field_1325, b.field_1324));
        return m;
    }
    public class_265 method_1096(double x, double y, double z) {
        return new class_265(boxes.stream().map(b -> b.method_989(x, y, z)).toList());
    }
}
