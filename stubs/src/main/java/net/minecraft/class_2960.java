// Stand-in for Minecraft 1.21.1 Identifier (intermediary class_2960): only what the mod uses.
package net.minecraft;

public final class class_2960 {
    private final String namespace, path;

    private class_2960(String namespace, String path) { this.namespace = namespace; this.path = path; }

    public static class_2960 method_60655(String namespace, String path) { return new class_2960(namespace, path); }

    /** "ns:path"; without a colon the namespace is "minecraft". */
    public static class_2960 method_60654(String id) {
        int i = id.indexOf(':');
        // A leading colon gives an empty namespace here, where the game uses "minecraft"; no
        // invalid-character check either.
        return i < 0 ? method_60656(id) : new class_2960(id.substring(0, i), id.substring(i + 1));
    }

    public static class_2960 method_60656(String path) { return new class_2960("minecraft", path); }

    public String method_12836() { return namespace; }
    public String method_12832() { return path; }

    @Override public boolean equals(Object o) {
        return o instanceof class_2960 i && namespace.equals(i.namespace) && path.equals(i.path);
    }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public String toString() { return namespace + ":" + path; }
}
