package com.daldelin.weather;

import example.ExampleHost;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** One example host per test JVM (the mod registers its payload types once), in a temporary game folder. */
public final class TestHost {
    public static final Path GAME_DIR;

    static {
        try {
            GAME_DIR = Files.createTempDirectory("votiveweather-test");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Before the config class loads: it fixes its path from the loader's config folder.
        FabricLoader.getInstance().setGameDir(GAME_DIR);
    }

    private static ExampleHost host;

    private TestHost() {}

    public static synchronized ExampleHost get() {
        if (host == null) {
            try {
                host = new ExampleHost(GAME_DIR, 320, 240);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return host;
    }

    public static Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }
}
