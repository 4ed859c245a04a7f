/*
 * Checks that the shipped tornado meshes load and that a main mesh with a bad length or index is
 * refused. The five files are copied into a temp tree, and tornado_main.mesh is edited there
 * between loads. Each load goes through a new class loader, so TornadoMeshData starts with empty
 * static state and reads the temp copies first.
 */
package com.daldelin.weather.client.tornado;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.slf4j.simple.SimpleLogger;

class TornadoMeshDataTest {
    private static final String DIR = "assets/votiveweather/meshes/";
    private static final String[] NAMES = {"main", "outer", "foam", "trails", "glow"};

    /** Loads all meshes through a fresh copy of the loader that finds dir's files first; returns the main cone or null. */
    private static Object loadMain(Path dir) throws Exception {
        // The slf4j api and simple jars are listed because the platform parent below cannot see
        // the application class path, so this loader must find the logger classes itself.
        URL[] urls = {dir.toUri().toURL(), TornadoMeshData.class.getProtectionDomain().getCodeSource().getLocation(),
                LoggerFactory.class.getProtectionDomain().getCodeSource().getLocation(),
                SimpleLogger.class.getProtectionDomain().getCodeSource().getLocation()};
        // With the platform loader as parent, TornadoMeshData is defined anew by this loader
        // rather than delegated to the class already loaded by the test.
        try (URLClassLoader cl = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
            Class<?> c = cl.loadClass(TornadoMeshData.class.getName());
            c.getMethod("loadAll").invoke(null);
            Object main = c.getMethod("getMainCone").invoke(null);
            assertEquals(main != null, c.getMethod("isLoaded").invoke(null));
            return main;
        }
    }

    @Test
    void shippedMeshesLoadAndBrokenOnesAreRefused(@TempDir Path tmp) throws Exception {
        Path meshes = Files.createDirectories(tmp.resolve(DIR));
        for (String n : NAMES)
            try (var in = TornadoMeshData.class.getClassLoader().getResourceAsStream(DIR + "tornado_" + n + ".mesh")) {
                Files.write(meshes.resolve("tornado_" + n + ".mesh"), in.readAllBytes());
            }
        Path main = meshes.resolve("tornado_main.mesh");
        byte[] good = Files.readAllBytes(main);

        Object cone = loadMain(tmp);
        assertNotNull(cone);
        assertEquals(12096, cone.getClass().getField("indexCount").getInt(cone));
        assertEquals(10, cone.getClass().getField("floatsPerVert").getInt(cone));

        Files.write(main, Arrays.copyOf(good, good.length - 4));
        assertNull(loadMain(tmp), "truncated mesh");

        byte[] bad = good.clone();
        ByteBuffer bb = ByteBuffer.wrap(bad).order(ByteOrder.LITTLE_ENDIAN);
        // Copies the first little-endian int, which the message calls vertCount, over the final
        // int. The file keeps its length, so only the index check can refuse it.
        bb.putInt(bad.length - 4, bb.getInt(0));
        Files.write(main, bad);
        assertNull(loadMain(tmp), "index == vertCount");
        bb.putInt(bad.length - 4, -1);
        Files.write(main, bad);
        assertNull(loadMain(tmp), "negative index");
    }
}
