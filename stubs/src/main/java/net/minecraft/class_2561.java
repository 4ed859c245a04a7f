// Stand-in for Minecraft 1.21.1 Text (intermediary class_2561): literal text only.
package net.minecraft;

public interface class_2561 {
    String getString();

    /** literal */
    static class_2561 method_43470(String string) {
        // Holds only a plain string; the game's literal text is mutable and styled.
        return new class_2561() {
            @Override public String getString() { return string; }
            @Override public boolean equals(Object o) { return o instanceof class_2561 t && string.equals(t.getString()); }
            @Override public int hashCode() { return string.hashCode(); }
            @Override public String toString() { return "literal{" + string + "}"; }
        };
    }
}
