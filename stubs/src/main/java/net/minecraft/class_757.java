// Stand-in for Minecraft 1.21.1 GameRenderer (intermediary class_757): only what the mod uses.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_757 {
    private static final Map<String, class_5944> PROGRAMS = new HashMap<>();
    private final class_4184 field_18765 = new class_4184();
    private final class_765 field_4028 = new class_765();

    public class_757() {} // host side

    public class_4184 method_19418() { return field_18765; }
    public class_765 method_22974() { return field_4028; }

    // Programs are compiled on first use and then kept, so each getter returns one stable instance.
    static class_5944 program(String name, class_293 format) {
        return PROGRAMS.computeIfAbsent(name, n -> new class_5944(format));
    }

    public static class_5944 method_34539() { return program("position", class_290.field_1592); }
    public static class_5944 method_34540() { return program("position_color", class_290.field_1576); }
    public static class_5944 method_34542() { return program("position_tex", class_290.field_1585); }
    public static class_5944 method_34543() { return program("position_tex_color", class_290.field_1575); }
    public static class_5944 method_34546() { return program("particle", class_290.field_1584); }
    public static class_5944 method_34496() { return program("rendertype_cutout_mipped", class_290.field_1590); }
    public static class_5944 method_34497() { return program("rendertype_cutout", class_290.field_1590); }
}
