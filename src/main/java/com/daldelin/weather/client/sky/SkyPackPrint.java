package com.daldelin.weather.client.sky;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Отпечаток шейдерпака по той его части, что рисует небо.
 * Считается чистой Java по файлам самого пака.
 *
 * Берутся: файлы шейдера неба gbuffers_skytextured.* (с транзитивными #include),
 * + shaders.properties + dimension.properties.
 * Всё собирается в многострочную запись, которая хэшируется SHA-256 → короткий хэш.
 */
public final class SkyPackPrint {
    private SkyPackPrint() {}

    /** Короткий отпечаток пака (16 hex) либо null, если папки shaders нет или её не удалось прочитать. */
    public static String of(Path packDir) {
        List<String> parts = parts(packDir);
        return parts == null ? null : digest(parts);
    }

    /** Построчный состав записи, из которой считается отпечаток. */
    static List<String> parts(Path packDir) {
        try {
            Path sh = packDir.resolve("shaders");
            if (!Files.isDirectory(sh)) {
                return null;
            }
            List<String> parts = new ArrayList<>();
            // This tag is part of the hashed text, so changing it or any line format below changes
            // every fingerprint.
            parts.add("votiveweather-skypack v1");

            // 1) точки входа шейдера неба; всё, кроме .fsh, — корни обхода #include
            TreeSet<String> roots = new TreeSet<>();
            // Fixed loop order (world0/ first, then the top level) keeps the "E" lines
            // deterministic. A .fsh is recorded as present but is not scanned for includes.
            for (String d : DIRS) {
                for (String e : EXTS) {
                    String rel = d + "gbuffers_skytextured." + e;
                    if (Files.isRegularFile(sh.resolve(rel))) {
                        parts.add("E " + rel);
                        if (!e.equals("fsh")) {
                            roots.add(rel);
                        }
                    }
                }
            }

            // 2) транзитивно вытаскиваем #include
            TreeSet<String> seen = new TreeSet<>();
            // roots is sorted, so the traversal order does not depend on directory listing order.
            ArrayDeque<String> queue = new ArrayDeque<>(roots);
            List<String> bad = new ArrayList<>();
            while (!queue.isEmpty()) {
                String rel = queue.poll();
                // seen removes duplicates and stops include cycles from looping forever.
                if (!seen.add(rel)) {
                    continue;
                }
                // Checked after adding, so the 257th distinct path fails the whole pack with null
                // rather than truncating it.
                if (seen.size() > MAX_FILES) {
                    return null;
                } // ограничение числа файлов
                Path f = sh.resolve(rel);
                // A missing path stays in seen and later becomes an "M" line.
                if (!Files.isRegularFile(f)) {
                    continue;
                }
                // ISO-8859-1 maps every byte to exactly one char, so decoding never fails on
                // non-UTF-8 bytes.
                String txt = new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1);
                Matcher m = INCLUDE.matcher(txt);
                String dir = rel.lastIndexOf('/') >= 0 ? rel.substring(0, rel.lastIndexOf('/') + 1) : "";
                while (m.find()) {
                    String target = m.group(1);
                    // A leading "/" is resolved from the shaders folder; anything else is resolved
                    // from the including file's folder. For example, "lib/a.glsl" including
                    // "../c.glsl" resolves to "c.glsl".
                    String r = normalize(target.startsWith("/") ? target.substring(1) : dir + target);
                    if (r == null) {
                        // Unresolvable includes are still recorded, so they affect the
                        // fingerprint.
                        bad.add("X " + rel + " -> " + target);
                    } else {
                        queue.add(r);
                    }
                }
            }

            // 3) хэш каждого найденного файла; отсутствующий → «M», негодный путь → «X»
            for (String rel : seen) {
                Path f = sh.resolve(rel);
                parts.add(Files.isRegularFile(f) ? "F " + rel + " " + hash(f) : "M " + rel);
            }
            parts.addAll(bad);

            // 4) свойства пака: хэш файла или «-», если его нет
            for (String props : new String[]{"shaders.properties", "dimension.properties"}) {
                Path f = sh.resolve(props);
                parts.add(Files.isRegularFile(f)
                    ? "P " + props + " " + hash(f)
                    : "P " + props + " -");
            }
            return parts;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Нормализация пути: снимаем ./, разрешаем ../, разделители — в /; null если путь пуст или вывел наружу. */
    static String normalize(String p) {
        ArrayDeque<String> st = new ArrayDeque<>();
        // Backslashes become "/", and empty segments are dropped, so "a//b" becomes "a/b". "a/.."
        // leaves nothing and returns null.
        for (String s : p.replace('\\', '/').split("/")) {
            if (s.isEmpty() || s.equals(".")) {
                continue;
            }
            if (s.equals("..")) {
                if (st.isEmpty()) {
                    return null;
                }
                st.removeLast();
            } else {
                st.addLast(s);
            }
        }
        return st.isEmpty() ? null : String.join("/", st);
    }

    private static String hash(Path f) throws IOException {
        byte[] b = Files.readAllBytes(f);
        int n = 0;
        for (byte x : b) {
            if (x != '\r') {
                // Only the first n bytes of the reused array are hashed below.
                b[n++] = x; // уплотняем на месте, выкидывая CR: CRLF и LF дают один хэш
            }
        }
        MessageDigest md = sha256();
        md.update(b, 0, n);
        return hex(md.digest(), 32); // хэш файла — полный, 64 hex
    }

    /** Короткий отпечаток всей записи. */
    private static String digest(List<String> parts) {
        MessageDigest md = sha256();
        // Lines are joined with "\n" and there is no trailing newline.
        md.update(String.join("\n", parts).getBytes(StandardCharsets.UTF_8));
        // Uses the first 8 of the 32 digest bytes.
        return hex(md.digest(), 8); // 16 hex
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] d, int bytes) {
        StringBuilder sb = new StringBuilder(bytes * 2);
        for (int i = 0; i < bytes; i++) {
            // High nibble first; masking with 0xF removes the sign of the byte.
            sb.append(Character.forDigit((d[i] >> 4) & 0xF, 16)).append(Character.forDigit(d[i] & 0xF, 16));
        }
        return sb.toString();
    }

    /** CLI: <каталог_паков> [имя_пака ...] — отпечатки указанных паков, иначе всех подкаталогов
     *  по алфавиту. Вывод «имя  sha» (или «имя  null») и затем построчный состав записи. */
    public static void main(String[] args) throws IOException {
        // args[0] is required; calling with no arguments throws ArrayIndexOutOfBoundsException.
        Path root = Paths.get(args[0]);
        List<Path> packs = new ArrayList<>();
        if (args.length > 1) {
            for (int i = 1; i < args.length; i++) {
                packs.add(root.resolve(args[i]));
            }
        } else {
            try (Stream<Path> s = Files.list(root)) {
                // Sorted so the output order is stable between runs.
                s.filter(Files::isDirectory).sorted().forEach(packs::add);
            }
        }
        for (Path p : packs) {
            List<String> parts = parts(p);
            String sha = parts == null ? "null" : digest(parts);
            System.out.println(p.getFileName() + "  " + sha);
            if (parts != null) {
                for (String s : parts) {
                    System.out.println("    " + s);
                }
            }
        }
    }

    private static final String[] DIRS = {"world0/", ""};
    private static final String[] EXTS = {"vsh", "fsh", "gsh", "tcs", "tes"};
    /**
     * MULTILINE makes ^ match at every line start. Only the double-quoted include form is
     * recognised.
     */
    private static final Pattern INCLUDE = Pattern.compile("^\\s*#\\s*include\\s+\"([^\"]+)\"", Pattern.MULTILINE);
    private static final int MAX_FILES = 256;
}
