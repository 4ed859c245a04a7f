// Stand-in for Fabric Loader FabricLoader: only what the mod uses, plus host-side setters.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of("").toAbsolutePath();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getGameDir() { return gameDir; }

    /** {@code <gameDir>/config}, created when missing. */
    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean isModLoaded(String id) { return loaded.contains(id); }

    // host side: the game directory (set it before the mod's config class loads)
    public void setGameDir(Path dir) { gameDir = dir.toAbsolutePath(); }

    // host side: marks another mod as present
    public void setModLoaded(String id, boolean present) {
        if (present) loaded.add(id); else loaded.remove(id);
    }
}
