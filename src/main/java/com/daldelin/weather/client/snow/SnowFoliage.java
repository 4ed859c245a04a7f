/*
 * Whitens vegetation while a shared frost flag is set, using block color providers and a
 * baked-model wrapper. tick() switches the flag with hysteresis from a snow cover value. On each
 * switch it passes every section of loaded chunks near the player to the renderer so the providers
 * run again. Each provider asks leafCold or plantCold, then either blends its usual color toward a
 * cold color or returns a fixed cold multiplier for quads tagged with FROST_TINT. FrostTintModel
 * tags untinted quads with that index, or swaps in frosted textures, so plants without a tint of
 * their own also reach a provider.
 */
package com.daldelin.weather.client.snow;

import com.daldelin.weather.client.compat.FurnitureCompat;
import com.daldelin.weather.client.config.DaldelinWeatherConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.rendering.v1.ColorProviderRegistry;
import net.fabricmc.fabric.api.renderer.v1.model.ForwardingBakedModel;
import net.fabricmc.fabric.api.renderer.v1.render.RenderContext;
import net.minecraft.class_1087;
import net.minecraft.class_1091;
import net.minecraft.class_1163;
import net.minecraft.class_1920;
import net.minecraft.class_1926;
import net.minecraft.class_1933;
import net.minecraft.class_1944;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2311;
import net.minecraft.class_2320;
import net.minecraft.class_2338;
import net.minecraft.class_2356;
import net.minecraft.class_2521;
import net.minecraft.class_2526;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3481;
import net.minecraft.class_5819;
import net.minecraft.class_7923;
import net.minecraft.class_8169;

/**
 * Зимнее убеление растительности: листва и трава смешиваются с холодным цветом,
 * остальные растения получают холодный тинт или подменённую текстуру.
 */
public final class SnowFoliage {

    /** Холодный цвет, к которому тянется тинт, и доля смешения. */
    private static final float COLD_R = 0.68F;
    private static final float COLD_G = 0.8F;
    private static final float COLD_B = 0.84F;
    /**
     * 0.7 keeps 30% of the original channel; cold() shows a worked number.
     */
    private static final float COLD_MIX = 0.7F;

    /** Множитель для текстурных растений под холодом. */
    private static final int TEXTURE_COLD = 0xD6EBFF;

    /** Индекс тинта, который получают квады без собственного тинта. */
    static final int FROST_TINT = 24335;

    /**
     * plantCold needs at least this sky light so plants in dim, covered spots stay unchanged;
     * leaves skip the check.
     */
    private static final int MIN_SKY_LIGHT = 10;

    /** Гистерезис покрова: включение и выключение инея. */
    private static final float ON = 0.15F;
    /**
     * Frost turns on only when cover exceeds 0.15 and off only when it falls to 0.05 or below, so
     * cover wavering near one threshold does not rebuild chunks every tick.
     */
    private static final float OFF = 0.05F;

    /**
     * Written by tick and reset and read inside color providers and model emission; volatile lets
     * every reading thread see each switch.
     */
    private static volatile boolean frost;

    private SnowFoliage() {}

    /**
     * Providers get the quad's tint index ti. Blocks with their own tint blend their usual color,
     * while FROST_TINT appears only on quads that FrostTintModel tagged because they had no tint.
     */
    public static void register() {
        ColorProviderRegistry.BLOCK.register((st, world, pos, ti) -> {
            // With no world or position there is no local color to look up, so a fixed default is
            // used; it is still blended whenever leafCold says cold.
            int c = (world == null || pos == null)
                    ? class_1926.method_8341()
                    : class_1163.method_4966(world, pos);
            return leafCold(world, pos) ? cold(c) : c;
        }, class_2246.field_10503, class_2246.field_10335, class_2246.field_10098,
           class_2246.field_10035, class_2246.field_10597, class_2246.field_37551);
        // These two blocks use one fixed color in both states; only the cold blend differs.
        ColorProviderRegistry.BLOCK.register((st, world, pos, ti) ->
                leafCold(world, pos) ? cold(class_1926.method_8342())
                                     : class_1926.method_8342(),
                class_2246.field_9988);
        ColorProviderRegistry.BLOCK.register((st, world, pos, ti) ->
                leafCold(world, pos) ? cold(class_1926.method_8343())
                                     : class_1926.method_8343(),
                class_2246.field_10539);

        // Собираем ванильные растения: id — для обёртки моделей, без травяного
        // тинта — для отдельного провайдера текстурного холода.
        Set<class_2960> plantIds = new HashSet<>();
        List<class_2248> textured = new ArrayList<>();
        // Scans the whole block registry once at registration; isFrostBlock limits it to vanilla
        // blocks.
        for (class_2248 b : class_7923.field_41175) {
            if (!isFrostBlock(b)) continue;
            // These ids are later compared with the first component of each top-level model id to
            // decide which baked models get wrapped.
            plantIds.add(class_7923.field_41175.method_10221(b));
            // Plants that already have a grass-color provider below are left out, so each block
            // gets exactly one provider.
            if (isPlant(b) && !isGrassTinted(b)) textured.add(b);
        }

        // Трава: цвет берётся с нижней половины двойного растения.
        ColorProviderRegistry.BLOCK.register((st, world, pos, ti) -> {
            // For a two-part plant both halves resolve to one base position, so they share one
            // color and one cold decision.
            class_2338 base = lower(st, pos);
            // -1 has every bit set and multiplies by white, leaving the texture as it is when not
            // cold.
            if (ti == FROST_TINT) return plantCold(world, base) ? TEXTURE_COLD : -1;
            int c = world != null && base != null
                    ? class_1163.method_4962(world, base) : class_1933.method_49724();
            return plantCold(world, base) ? cold(c) : c;
        }, class_2246.field_10479, class_2246.field_10112, class_2246.field_10214,
           class_2246.field_10313);
        // Any tint index other than 0 and FROST_TINT blends like grass; those two get only the
        // texture multiplier.
        ColorProviderRegistry.BLOCK.register((st, world, pos, ti) -> {
            if (ti != FROST_TINT && ti != 0) {
                int c = world != null && pos != null
                        ? class_1163.method_4962(world, pos) : class_1933.method_49724();
                return plantCold(world, pos) ? cold(c) : c;
            }
            return plantCold(world, pos) ? TEXTURE_COLD : -1;
        }, class_2246.field_42750);
        // All remaining plants share one provider that answers every tint index with the cold
        // multiplier or -1, also resolved at the lower half.
        if (!textured.isEmpty()) {
            ColorProviderRegistry.BLOCK.register((st, world, pos, ti) ->
                    plantCold(world, lower(st, pos)) ? TEXTURE_COLD : -1,
                    textured.toArray(new class_2248[0]));
        }

        // Блочные модели растений оборачиваются; инвентарные — нет.
        ModelLoadingPlugin.register(ctx -> ctx.modifyModelAfterBake().register((model, context) -> {
            // Inventory variants are never wrapped, so item icons keep their look; only models
            // whose id is among the collected plant ids are.
            class_1091 id = context.topLevelId();
            if (model != null && id != null && !"inventory".equals(id.comp_2876())
                    && plantIds.contains(id.comp_2875())) {
                return new FrostTintModel(model);
            }
            return model;
        }));
    }

    /**
     * Plant status comes from block type, so subclasses of these types count too, plus two blocks
     * listed by identity.
     */
    private static boolean isPlant(class_2248 b) {
        return b instanceof class_2526 || b instanceof class_2356 || b instanceof class_8169
                || b instanceof class_2311 || b instanceof class_2521
                || b == class_2246.field_10214 || b == class_2246.field_10313;
    }

    /** Только ванильные блоки: растения и ещё несколько явно перечисленных. */
    static boolean isFrostBlock(class_2248 b) {
        // Any block outside the minecraft namespace is rejected, so blocks from other mods are
        // never wrapped or recolored.
        if (!"minecraft".equals(class_7923.field_41175.method_10221(b)
                .method_12836())) return false;
        return isPlant(b) || b == class_2246.field_16999
                || b == class_2246.field_28678 || b == class_2246.field_28679
                || b == class_2246.field_42731 || b == class_2246.field_28673
                || b == class_2246.field_28674;
    }

    /**
     * The same five blocks that get grass-color providers in register(); the two lists must stay
     * in step.
     */
    private static boolean isGrassTinted(class_2248 b) {
        return b == class_2246.field_10479 || b == class_2246.field_10112 || b == class_2246.field_10214
                || b == class_2246.field_10313 || b == class_2246.field_42750;
    }

    /**
     * Returns pos unchanged when it is null or the state lacks the half property. Only when the
     * half equals class_2756.field_12609 does it return pos.method_10074().
     */
    private static class_2338 lower(class_2680 st, class_2338 pos) {
        return (pos == null || !st.method_28498(class_2320.field_10929)) ? pos
                : st.method_11654(class_2320.field_10929) == class_2756.field_12609 ? pos.method_10074() : pos;
    }

    /**
     * Every condition must hold: frost, the snowyPlants setting, a world and position, enough sky
     * light and a climate that is not hot. The flag checks come first, so light and climate are
     * queried only while frost is on.
     */
    private static boolean plantCold(class_1920 world, class_2338 pos) {
        return frost && DaldelinWeatherConfig.snowyPlants
                && world != null && pos != null
                && skyLight(world, pos) >= MIN_SKY_LIGHT
                && !SnowClimate.hot(world, pos);
    }

    /** Классы видов, у которых запрос света падает: для них считаем небо открытым. */
    private static final Set<Class<?>> NO_LIGHT_VIEWS = ConcurrentHashMap.newKeySet();

    /**
     * Once a view class throws a RuntimeException from the light query, it is cached in the
     * concurrent set and always gets 15, the full-sky value, without another try.
     */
    private static int skyLight(class_1920 world, class_2338 pos) {
        Class<?> c = world.getClass();
        if (NO_LIGHT_VIEWS.contains(c)) return 15;
        try {
            return world.method_8314(class_1944.field_9284, pos);
        } catch (RuntimeException e) {
            NO_LIGHT_VIEWS.add(c);
            return 15;
        }
    }

    /**
     * Unlike plantCold, this ignores the snowyPlants setting, sky light and null checks; only the
     * flag and climate decide.
     */
    private static boolean leafCold(class_1920 world, class_2338 pos) {
        // Листьям неба не требуем.
        return frost && !SnowClimate.hot(world, pos);
    }

    /** Смешивает цвет с холодным на долю COLD_MIX. */
    private static int cold(int rgb) {
        // The top byte of the input is dropped, so the result holds only RGB.
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // Each channel moves 70% of the way to its target, e.g. red 0 becomes round(0 + (173.4 -
        // 0) * 0.7) = 121 and red 255 becomes round(255 - 81.6 * 0.7) = 198.
        r = Math.round(r + (COLD_R * 255 - r) * COLD_MIX);
        g = Math.round(g + (COLD_G * 255 - g) * COLD_MIX);
        b = Math.round(b + (COLD_B * 255 - b) * COLD_MIX);
        return (r << 16) | (g << 8) | b;
    }

    /** Обёртка модели растения: под холодом подменяет текстуры или ставит холодный тинт. */
    private static final class FrostTintModel extends ForwardingBakedModel {
        FrostTintModel(class_1087 wrapped) { this.wrapped = wrapped; }

        /**
         * Returning false makes the renderer call emitBlockQuads, so the quad transforms below
         * take effect.
         */
        @Override public boolean isVanillaAdapter() { return false; }

        @Override
        public void emitBlockQuads(class_1920 view, class_2680 state, class_2338 pos,
                                   Supplier<class_5819> rand,
                                   RenderContext ctx) {
            // Blocks in tag class_3481.field_15503 follow the leaf rule; all others follow the
            // plant rule at their lower half.
            boolean cold = state.method_26164(class_3481.field_15503)
                    ? leafCold(view, pos) : plantCold(view, lower(state, pos));
            // The transform applies only to this block's quads; finally pops it even if the
            // wrapped model throws, so it cannot carry over to later blocks.
            ctx.pushTransform(cold ? FROSTED : TINT_UNTINTED);
            try {
                super.emitBlockQuads(view, state, pos, rand, ctx);
            } finally {
                ctx.popTransform();
            }
        }

        /** Квадам без тинта даём FROST_TINT, чтобы провайдер мог их покрасить. */
        private static final RenderContext.QuadTransform TINT_UNTINTED = q -> {
            // Retagging untinted quads lets a provider decide per position; it returns -1 when not
            // cold, so they look unchanged.
            if (q.colorIndex() == -1) q.colorIndex(FROST_TINT);
            // Returning true keeps the quad.
            return true;
        };

        /** Подменённая текстура уже холодная и тинта не получает. */
        private static final RenderContext.QuadTransform FROSTED = q -> {
            // A remapped quad already carries a frosted texture, so its tint is cleared to avoid
            // cooling it twice; quads that were not remapped are tagged as in TINT_UNTINTED.
            if (FrostTextures.remap(q)) q.colorIndex(-1);
            else if (q.colorIndex() == -1) q.colorIndex(FROST_TINT);
            return true;
        };
    }

    /**
     * Example: with frost off, cover 0.1 keeps it off; with frost on, cover 0.1 keeps it on. A
     * rebuild runs only on a switch, while the furniture state is pushed every tick and also
     * follows snowyPlants.
     */
    public static void tick(float cover) {
        boolean want = frost ? (cover > OFF) : (cover > ON);
        if (want != frost) {
            frost = want;
            rebuildLoadedChunks();
        }
        FurnitureCompat.setFrost(frost && DaldelinWeatherConfig.snowyPlants);
    }

    /**
     * Clears the flag without a rebuild.
     */
    public static void reset() {
        frost = false;
        FurnitureCompat.setFrost(false);
    }

    /** Перестраивает все загруженные секции в радиусе прорисовки. */
    private static void rebuildLoadedChunks() {
        var mc = class_310.method_1551();
        // Does nothing without a world, player and renderer.
        if (mc.field_1687 == null || mc.field_1724 == null || mc.field_1769 == null) return;
        // The radius is the view distance plus one chunk; shifting a block coordinate right by 4
        // gives its chunk, e.g. x = -17 gives -2.
        int rd = mc.field_1690.method_38521() + 1;
        int pcx = mc.field_1724.method_31477() >> 4;
        int pcz = mc.field_1724.method_31479() >> 4;
        int sy0 = mc.field_1687.method_32891();
        // Subtracting 1 lets the inclusive loop below stop just before the value method_31597
        // returns.
        int sy1 = mc.field_1687.method_31597() - 1;
        for (int cz = pcz - rd; cz <= pcz + rd; cz++)
            for (int cx = pcx - rd; cx <= pcx + rd; cx++) {
                // незагруженные чанки пропускаем
                if (!mc.field_1687.method_2935().method_12123(cx, cz)) continue;
                // Every section of a loaded column goes to method_8571, so providers run again
                // with the new frost state.
                for (int sy = sy0; sy <= sy1; sy++)
                    mc.field_1769.method_8571(cx, sy, cz);
            }
    }
}
