/*
 * Builds throwaway shader pack folders in a temp directory and runs SkyPackPrint.main on their
 * root, capturing stdout to map each pack name to the fingerprint it printed. The test then
 * expects identical sky sources to give the same 16-digit hex print, CRLF line ends not to change
 * it, a change only in the included lib/sky.glsl to change it, and a folder without shaders to
 * print "null".
 */
package com.daldelin.weather.client.sky;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkyPackPrintTest {
    private static void pack(Path root, String name, String lib, String eol) throws Exception {
        // Creating world0/lib and taking its parent gives world0, with lib already present for the
        // include.
        Path w0 = Files.createDirectories(root.resolve(name + "/shaders/world0/lib")).getParent();
        // The vertex shader pulls in lib/sky.glsl, so the print has to follow the include; eol
        // swaps line ends to test that they are ignored.
        Files.writeString(w0.resolve("gbuffers_skytextured.vsh"), "#version 150\n#include \"lib/sky.glsl\"\nvoid main() {}\n".replace("\n", eol));
        Files.writeString(w0.resolve("gbuffers_skytextured.fsh"), "void main() {}\n");
        Files.writeString(w0.resolve("lib/sky.glsl"), lib.replace("\n", eol));
        // resolveSibling puts the properties file in shaders, next to world0.
        Files.writeString(w0.resolveSibling("shaders.properties"), "sun=true\n");
    }

    /** "name  fingerprint" lines that SkyPackPrint.main prints for every pack folder under root. */
    private static Map<String, String> print(Path root) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Output is captured as UTF-8 and decoded the same way below.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            SkyPackPrint.main(new String[] {root.toString()});
        } finally {
            System.setOut(out);
        }
        Map<String, String> prints = new HashMap<>();
        for (String line : buf.toString("UTF-8").split("\n"))
            if (!line.startsWith(" ")) prints.put(line.split("  ")[0], line.split("  ")[1]);
        return prints;
    }

    @Test
    void sameSkyFilesSamePrintAChangedIncludeAnother(@TempDir Path root) throws Exception {
        pack(root, "a", "vec3 sky = vec3(0.4, 0.6, 1.0);\n", "\n");
        pack(root, "b", "vec3 sky = vec3(0.4, 0.6, 1.0);\n", "\n");
        pack(root, "crlf", "vec3 sky = vec3(0.4, 0.6, 1.0);\n", "\r\n");
        pack(root, "c", "vec3 sky = vec3(0.9, 0.3, 0.1);\n", "\n");
        // A pack folder with no shaders directory inside.
        Files.createDirectories(root.resolve("empty"));
        Map<String, String> p = print(root);
        assertTrue(p.get("a").matches("[0-9a-f]{16}"), p.toString());
        assertEquals(p.get("a"), p.get("b"));
        assertEquals(p.get("a"), p.get("crlf"), "line ends do not count");
        assertNotEquals(p.get("a"), p.get("c"), "a changed #include file changes the print");
        assertEquals("null", p.get("empty"), "no shaders folder");
    }
}
