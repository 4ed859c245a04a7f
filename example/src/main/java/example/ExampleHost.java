// The example host: does the parts of Fabric Loader, Minecraft and the server that start and drive
// the mod here. It is not part of the mod and is left out of the mod's jar.
package example;

import com.daldelin.weather.api.DaldelinWeatherApi;
import com.daldelin.weather.client.DaldelinWeatherClient;
import com.daldelin.weather.client.season.SeasonBiomeSlot;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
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

public final class ExampleHost {
    public final class_310 client;
    public final class_638 world;
    public final class_746 player;
    /** Every payload the mod sent, as "channel HEX". */
    public final List<String> sent = new ArrayList<>();
    private final int width, height;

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

    /** Biome as the mod's BiomeSeasonMixin leaves it once Fabric Loader has applied it: with a season slot. */
    public static final class MixedBiome extends class_1959 implements SeasonBiomeSlot {
        private int slot;

        @Override public int votiveweather$seasonSlot() { return slot; }

        @Override public void votiveweather$setSeasonSlot(int value) { slot = value; }
    }

    /** The server's part: one custom payload on its channel. */
    public boolean deliver(String channel, String hex) {
        return ClientPlayNetworking.deliver(class_2960.method_60654(channel), HexFormat.of().parseHex(hex));
    }

    /** Minecraft's client ticks. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            world.tick();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            client.soundManager.method_18670(false);
            client.field_1713.method_3057();
        }
    }

    /** One frame of Minecraft's world render, with the world render events, read back as an image. */
    public BufferedImage renderFrame() {
        class_4184 camera = client.field_1773.method_19418();
        camera.set(new class_243(player.method_23317(), player.method_23320(), player.method_23321()), player.yaw, player.pitch);
        Matrix4f view = new Matrix4f().rotation(camera.method_23767().conjugate(new Quaternionf()));
        float far = client.field_1690.method_42503().method_41753() * 16 * 4f;
        Matrix4f proj = new Matrix4f().perspective((float) Math.toRadians(70), width / (float) height, 0.05f, far);
        // What WorldRendererMixin captures at the head of WorldRenderer.render.
        DaldelinWeatherClient.capturedViewMatrix.set(view);
        DaldelinWeatherClient.capturedProjMatrix.set(proj);
        RenderSystem.setProjectionMatrix(proj, class_8251.field_43360);
        // BackgroundRenderer's fog for the terrain distance.
        RenderSystem.setShaderFogStart(far * 0.9f);
        RenderSystem.setShaderFogEnd(far);

        client.framebuffer.method_1235(true);
        GL11.glClearColor(0.47f, 0.62f, 0.85f, 1f);
        GL11.glClearDepth(1.0);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        RenderSystem.enableDepthTest();

        class_4587 matrices = new class_4587();
        matrices.method_23760().method_23761().set(view);
        var ctx = new WorldRenderContextImpl(camera, client.renderTickCounter, matrices, client.bufferBuilders.method_23000(), true);
        WorldRenderEvents.START.invoker().onStart(ctx);
        WorldRenderEvents.AFTER_TRANSLUCENT.invoker().afterTranslucent(ctx);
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
        for (String[] p : payloads) {
            if (!host.deliver(p[0], p[1])) System.out.println("no receiver for " + p[0]);
        }
        host.tick(ticks);
        ImageIO.write(host.renderFrame(), "png", new File(png));
        host.sent.forEach(s -> System.out.println("sent: " + s));
        System.out.println(DaldelinWeatherApi.describe());
    }
}
