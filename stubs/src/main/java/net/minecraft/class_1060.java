// Stand-in for Minecraft 1.21.1 TextureManager (intermediary class_1060): only what the mod uses.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    public class_1060() {} // host side

    // Loads assets/<namespace>/<path> from the classpath; ids with no such file (every vanilla
    // asset, which is not available here) get a blank 16x16 white texture.
    public class_1044 method_4619(class_2960 id) {
        return textures.computeIfAbsent(id, key -> {
            class_1011 image;
            try (InputStream in = class_1060.class.getClassLoader()
                    .getResourceAsStream("assets/" + key.method_12836() + "/" + key.method_12832())) {
                image = in != null ? class_1011.method_4309(in) : null;
            } catch (IOException e) {
                image = null;
            }
            if (image == null) image = blank(16, 16);
            class_1044 texture = new class_1044() {};
            texture.upload(image);
            image.close();
            return texture;
        });
    }

    static class_1011 blank(int width, int height) {
        class_1011 image = new class_1011(width, height, false);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.method_4305(x, y, -1);
        return image;
    }
}
