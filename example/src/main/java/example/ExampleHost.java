// The example host: does the parts of Fabric Loader, Minecraft and the server that start and drive
// the mod here. It is not part of the mod and is left out of the mod's jar.
package example;

import com.daldelin.weather.api.DaldelinWeatherApi;
import com.daldelin.weather.client.mixin.BackgroundRendererMixin;
import com.daldelin.weather.client.mixin.BiomeSeasonMixin;
import com.daldelin.weather.client.mixin.WorldRendererMixin;
import com.daldelin.weather.client.season.SeasonBiomeSlot;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.impl.client.rendering.WorldRenderContextImpl;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.*;

import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class ExampleHost {
    public final class_310 client;
    public final class_638 world;
    public final class_746 player;
    /** Every payload the mod sent, as "channel HEX". */
    public final List<String> sent = new ArrayList<>();
    private final int width, height;
    /** WorldRenderer with the mod's WorldRendererMixin applied: the mixin's own instance, holding WorldRenderer's shadowed fields. */
    private final WorldRendererMixin worldRenderer = new WorldRendererMixin();
    private int rendererTicks;

    /** Fabric Loader's part, then Minecraft's: window, client, world and player; then JOIN. */
    public ExampleHost(Path gameDir, int width, int height) throws Exception {
        this.width = width;
        this.height = height;
        FabricLoader.getInstance().setGameDir(gameDir);
        ClientPlayNetworking.setSendListener((id, bytes) -> sent.add(id + " " + HexFormat.of().withUpperCase().formatHex(bytes)));

        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW init failed (no display? run under xvfb-run)");
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long window = GLFW.glfwCreateWindow(width, height, "Daldelin Weather example", 0, 0);
        if (window == 0) throw new IllegalStateException("no GL 3.2 core context");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();

        client = new class_310(gameDir.toFile());
        client.window = new class_1041(width, height);
        client.framebuffer = new class_276(width, height);
        client.textureManager = new class_1060();
        client.soundManager = new class_1144();
        client.field_1713 = new class_702();
        client.field_1773 = new class_757();
        client.field_1769 = new class_761();
        client.field_1761 = new class_636();
        client.blockRenderManager = new class_776();
        client.blockColors = new class_324();
        client.entityRenderDispatcher = new class_898();
        client.bufferBuilders = new class_4599();
        client.networkHandler = new class_634();
        client.renderTickCounter = new class_9779(0f);
        // WorldRenderer's fields that the mixin shadows. The two tables are filled as WorldRenderer
        // fills them when it is made: for each column of a 32x32 square around the camera's column,
        // the unit vector across the line from the camera's column to it (none for that column).
        float[] acrossX = new float[1024], acrossZ = new float[1024];
        for (int z = 0; z < 32; z++)
            for (int x = 0; x < 32; x++) {
                float dx = x - 16, dz = z - 16, length = (float) Math.sqrt(dx * dx + dz * dz);
                acrossX[z << 5 | x] = length == 0 ? 0 : -dz / length;
                acrossZ[z << 5 | x] = length == 0 ? 0 : dx / length;
            }
        shadow(worldRenderer, "field_4088", client);
        shadow(worldRenderer, "field_20794", acrossX);
        shadow(worldRenderer, "field_20795", acrossZ);

        // The client entrypoint named in fabric.mod.json.
        try (var in = new InputStreamReader(ExampleHost.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            JsonObject mod = JsonParser.parseReader(in).getAsJsonObject();
            String entry = mod.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
            ((ClientModInitializer) Class.forName(entry).getDeclaredConstructor().newInstance()).onInitializeClient();
        }

        world = new class_638(new MixedBiome());
        world.timeOfDay = world.time = 6000;
        player = new class_746(world, UUID.nameUUIDFromBytes("example".getBytes(StandardCharsets.UTF_8)));
        player.method_5808(0.5, world.surfaceY, 0.5, 0f, 0f);
        player.onGround = true;
        world.entities.add(player);
        client.field_1687 = world;
        client.field_1724 = player;
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client.networkHandler, ClientPlayNetworking.getSender(), client);
    }

    /**
     * Biome as the mod's BiomeSeasonMixin leaves it once Fabric Loader has applied it: with the
     * season slot, and each getter the mixin targets returning what the mixin's handler makes of it.
     */
    public static final class MixedBiome extends class_1959 implements SeasonBiomeSlot {
        private final BiomeSeasonMixin mixin = new BiomeSeasonMixin() {};

        @Override public int votiveweather$seasonSlot() { return mixin.votiveweather$seasonSlot(); }

        @Override public void votiveweather$setSeasonSlot(int value) { mixin.votiveweather$setSeasonSlot(value); }

        private Object handler(String name, Object... args) { return invoke(mixin, BiomeSeasonMixin.class, name, args); }

        @Override public int method_8697() { return (int) handler("votiveweather$seasonSky", super.method_8697()); }
        @Override public int method_8711(double x, double z) { return (int) handler("votiveweather$seasonGrass", super.method_8711(x, z), x, z); }
        @Override public int method_8698() { return (int) handler("votiveweather$seasonFoliage", super.method_8698()); }
        @Override public class_1963 method_48162(class_2338 pos) { return (class_1963) handler("votiveweather$seasonPrecipitation", super.method_48162(pos)); }
        @Override public boolean method_39927(class_2338 pos) { return (boolean) handler("votiveweather$seasonDoesNotSnow", super.method_39927(pos)); }
        @Override public boolean method_48163() { return (boolean) handler("votiveweather$seasonHasPrecipitation", super.method_48163()); }
        @Override public float method_8712() { return (float) handler("votiveweather$seasonTemperature", super.method_8712()); }
    }

    private static final Map<String, Method> HANDLERS = new HashMap<>();

    /** Calls a mixin's handler by name, as the code Mixin weaves into the target calls it. */
    private static Object invoke(Object mixin, Class<?> type, String name, Object... args) {
        Method m = HANDLERS.computeIfAbsent(type.getName() + name, k -> {
            Method found = Arrays.stream(type.getDeclaredMethods()).filter(d -> d.getName().equals(name)).findFirst().orElseThrow();
            found.setAccessible(true);
            return found;
        });
        try {
            return m.invoke(mixin, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs an @Inject handler at its injection point; true when it cancelled the target. */
    private static boolean inject(Object mixin, Class<?> type, String name, Object... args) {
        CallbackInfo ci = new CallbackInfo(name, true);
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = ci;
        invoke(mixin, type, name, all);
        return ci.isCancelled();
    }

    /** Sets a field that a mixin shadows (a static one when target is null). */
    private static void shadow(Object target, String name, Object value) {
        try {
            var f = (target == null ? BackgroundRendererMixin.class : target.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static float shadowed(String name) {
        try {
            var f = BackgroundRendererMixin.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getFloat(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server's part: one custom payload on its channel. */
    public boolean deliver(String channel, String hex) {
        return ClientPlayNetworking.deliver(class_2960.method_60654(channel), HexFormat.of().parseHex(hex));
    }

    /** Minecraft's client ticks. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            world.tick();
            shadow(worldRenderer, "field_4073", ++rendererTicks);
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            client.soundManager.method_18670(false);
            client.field_1713.method_3057();
        }
    }

    /**
     * One frame of Minecraft's world render, with the world render events and the handlers of the
     * mod's WorldRendererMixin and BackgroundRendererMixin at their injection points, in the order
     * WorldRenderer.render reaches them; read back as an image.
     */
    public BufferedImage renderFrame() {
        class_4184 camera = client.field_1773.method_19418();
        camera.set(new class_243(player.method_23317(), player.method_23320(), player.method_23321()), player.yaw, player.pitch);
        Matrix4f view = new Matrix4f().rotation(camera.method_23767().conjugate(new Quaternionf()));
        int viewDistance = client.field_1690.method_42503().method_41753();
        float far = viewDistance * 16 * 4f;
        Matrix4f proj = new Matrix4f().perspective((float) Math.toRadians(70), width / (float) height, 0.05f, far);
        float tickDelta = client.renderTickCounter.method_60637(false);
        class_765 lightmap = client.field_1773.method_22974();
        class_243 eye = camera.method_19326();

        inject(worldRenderer, WorldRendererMixin.class, "votiveweather$captureMatrices",
                client.renderTickCounter, true, camera, client.field_1773, lightmap, view, proj);
        RenderSystem.setProjectionMatrix(proj, class_8251.field_43360);
        class_4587 matrices = new class_4587();
        matrices.method_23760().method_23761().set(view);
        var ctx = new WorldRenderContextImpl(camera, client.renderTickCounter, matrices, client.bufferBuilders.method_23000(), true);
        WorldRenderEvents.START.invoker().onStart(ctx);

        // BackgroundRenderer.render: the sky's clear colour, which is also the fog colour.
        shadow(null, "field_4034", 0.47f);
        shadow(null, "field_4033", 0.62f);
        shadow(null, "field_4032", 0.85f);
        RenderSystem.clearColor(0.47f, 0.62f, 0.85f, 0f);
        inject(null, BackgroundRendererMixin.class, "votiveweather$blizzardSky", camera, tickDelta, world, viewDistance, 0f);
        inject(null, BackgroundRendererMixin.class, "votiveweather$deepFogSky", camera, tickDelta, world, viewDistance, 0f);
        RenderSystem.setShaderFogColor(shadowed("field_4034"), shadowed("field_4033"), shadowed("field_4032"));
        client.framebuffer.method_1235(true);
        GL11.glClearDepth(1.0);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        RenderSystem.enableDepthTest();

        // BackgroundRenderer.applyFog: the fog range for the terrain distance (the handlers do not
        // read the fog type).
        Runnable applyFog = () -> {
            RenderSystem.setShaderFogStart(viewDistance * 16f * 0.9f);
            RenderSystem.setShaderFogEnd(viewDistance * 16f);
            inject(null, BackgroundRendererMixin.class, "votiveweather$blizzardFog", camera, null, viewDistance * 16f, false, tickDelta);
            inject(null, BackgroundRendererMixin.class, "votiveweather$deepFog", camera, null, viewDistance * 16f, false, tickDelta);
        };
        // renderSky (the host draws no sky of its own): its HEAD handler may cancel it.
        if (!inject(worldRenderer, WorldRendererMixin.class, "votiveweather$suppressSkyInBlizzard", view, proj, tickDelta, camera, false, applyFog)) {
            applyFog.run();
            inject(worldRenderer, WorldRendererMixin.class, "votiveweather$drawCloudsAfterSky", view, proj, tickDelta, camera, false, applyFog);
        }
        applyFog.run();

        // From here WorldRenderer draws with the view on the model-view stack.
        RenderSystem.getModelViewStack().pushMatrix().mul(view);
        RenderSystem.applyModelViewMatrix();
        // ParticleManager.renderParticles: the live particles, built into one buffer and drawn with
        // the particle program, the block atlas and the lightmap.
        lightmap.method_3316();
        RenderSystem.setShader(class_757::method_34546);
        RenderSystem.setShaderTexture(0, class_1723.field_21668);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        class_287 particles = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1584);
        client.field_1713.render(particles, camera, tickDelta);
        class_9801 built = particles.method_60794();
        if (built != null) class_286.method_43433(built);
        RenderSystem.disableBlend();
        lightmap.method_3315();
        WorldRenderEvents.AFTER_TRANSLUCENT.invoker().afterTranslucent(ctx);
        inject(worldRenderer, WorldRendererMixin.class, "votiveweather$suppressVanillaClouds",
                matrices, view, proj, tickDelta, eye.field_1352, eye.field_1351, eye.field_1350);
        inject(worldRenderer, WorldRendererMixin.class, "votiveweather$renderWeatherWithWind",
                lightmap, tickDelta, eye.field_1352, eye.field_1351, eye.field_1350);
        RenderSystem.getModelViewStack().popMatrix();
        RenderSystem.applyModelViewMatrix();
        WorldRenderEvents.END.invoker().onEnd(ctx);

        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, client.framebuffer.field_1476);
        ByteBuffer px = BufferUtils.createByteBuffer(width * height * 4);
        GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, px);
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int i = ((height - 1 - y) * width + x) * 4;
                img.setRGB(x, y, (px.get(i) & 255) << 16 | (px.get(i + 1) & 255) << 8 | (px.get(i + 2) & 255));
            }
        return img;
    }

    /** {@code [--ticks N] [--png FILE] [CHANNEL HEX]...} */
    public static void main(String[] args) throws Exception {
        int ticks = 100;
        String png = "frame.png";
        List<String[]> payloads = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--ticks")) ticks = Integer.parseInt(args[++i]);
            else if (args[i].equals("--png")) png = args[++i];
            else payloads.add(new String[] {args[i], args[++i]});
        }
        ExampleHost host = new ExampleHost(Path.of("run"), 854, 480);
        // An oak canopy ahead of the player, on the left: falling leaves spawn under leaves.
        for (int y = 68; y <= 69; y++)
            for (int z = 7; z <= 11; z++)
                for (int x = 3; x <= 7; x++) host.world.method_8652(new class_2338(x, y, z), class_2246.field_10503.method_9564(), 3);
        for (String[] p : payloads) {
            if (!host.deliver(p[0], p[1])) System.out.println("no receiver for " + p[0]);
        }
        // Minecraft ticks 20 times a second and draws frames between its ticks; the last frame is written.
        BufferedImage frame = host.renderFrame();
        for (long i = 0, start = System.nanoTime(); i < ticks; i++) {
            host.tick(1);
            frame = host.renderFrame();
            Thread.sleep(Math.max(0, (start + (i + 1) * 50_000_000L - System.nanoTime()) / 1_000_000));
        }
        ImageIO.write(frame, "png", new File(png));
        host.sent.forEach(s -> System.out.println("sent: " + s));
        System.out.println(DaldelinWeatherApi.describe());
    }
}
