// Stand-in for Minecraft 1.21.1 RaycastContext (intermediary class_3959): only what the mod uses.
package net.minecraft;

public class class_3959 {
    final class_243 start, end;
    final class_3960 shapeType;
    final class_242 fluids;

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluids, class_1297 entity) {
        this.start = start; this.end = end; this.shapeType = shapeType; this.fluids = fluids;
    }

    /** Shape a ray can hit at a block: its collision or outline shape, and its fluid unless fluids are ignored. */
    class_265 shape(class_2680 state) {
        class_265 s = shapeType == class_3960.field_17559 ? state.outline() : state.method_26220(null, null);
        if (fluids == class_242.field_1348 || state.method_26227().method_15769()) return s;
        java.util.List<class_238> boxes = new java.util.ArrayList<>(s.method_1090());
        boxes.add(new class_238(0, 0, 0, 1, state.method_26227().method_15763(null, null), 1));
        return new class_265(boxes);
    }

    public enum class_3960 { field_17559 }

    public enum class_242 { field_1348 }
}
