/*
 * Exercises the client's connection lifecycle against a test host. Rain and a marker are fed as
 * weather packets and one frame is rendered so GPU resources exist, then the DISCONNECT and JOIN
 * events are fired directly. The checks read private static shader fields by reflection and query
 * OpenGL by handle, so a deleted program or texture shows up as glIsProgram or glIsTexture
 * returning false. The finally block turns rain and markers off, ticks until the rain has faded
 * and fires JOIN again, leaving the host with programs built and no weather.
 */
package com.daldelin.weather.client;

import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.weather.TestHost;
import com.daldelin.weather.client.marker.MarkerManager;
import com.daldelin.weather.client.rain.PlayerDripSystem;
import com.daldelin.weather.client.rain.RainManager;
import com.daldelin.weather.client.rain.RainRenderer;
import com.daldelin.weather.client.rain.RainSplashParticleSystem;
import com.daldelin.weather.client.rain.WetRenderer;
import com.daldelin.weather.client.render.InstancedParticleRenderer;
import com.daldelin.weather.client.render.ShaderProgram;
import com.daldelin.weather.client.render.WeatherRenderPipeline;

import example.ExampleHost;

import java.lang.reflect.Field;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_4063;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

class JoinDisconnectTest {
    /**
     * Weather packets in the V2 layout: rain (id 01) ON at intensity 1.0 with no params, and rain
     * OFF at intensity 0 with a param count of zero.
     */
    private static final String RAIN_ON = "0201013F80000000", RAIN_OFF = "02010000000000" + "00";
    /** The programs the four ensureInit calls of the JOIN handler build. */
    private static final Object[][] WARM = {{RainRenderer.class, "shader"}, {WetRenderer.class, "shader"},
            {RainSplashParticleSystem.class, "ringShader"}, {RainSplashParticleSystem.class, "dropShader"},
            {PlayerDripSystem.class, "shader"}};

    /**
     * Reads a static field by reflection: Field.get(null) works only for static fields, and
     * setAccessible lets it reach private ones.
     */
    private static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Returns the handle of the program held in the named field, or 0 when the field is null,
     * which is how a released program is detected.
     */
    private static int program(Object[] at) throws Exception {
        ShaderProgram p = (ShaderProgram) get((Class<?>) at[0], (String) at[1]);
        return p == null ? 0 : p.id();
    }

    /**
     * Runs every registered JOIN handler through the Fabric event invoker with the host's own
     * handler, sender and client, with no real connection.
     */
    private static void join(ExampleHost host) {
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(host.client.networkHandler, ClientPlayNetworking.getSender(), host.client);
    }

    @Test
    void disconnectReleasesAndJoinWarmsUpAgain() throws Exception {
        ExampleHost host = TestHost.get();
        var clouds = host.client.field_1690.method_42528();
        try {
            host.deliver("votiverp:weather", RAIN_ON);
            // One rain marker 200 blocks east: x 200, z 0, radius 50, type 1, intensity 1.
            host.deliver("votiverp:weather", "0301" + "43480000" + "00000000" + "42480000" + "01" + "3F800000");
            host.tick(20);
            host.renderFrame();
            // The handles are captured before the disconnect so they can still be checked as
            // deleted after the fields are cleared.
            int rain = program(WARM[0]), depth = (int) get(WeatherRenderPipeline.class, "depthCopyTex");
            assertTrue(GL20.glIsProgram(rain) && GL11.glIsTexture(depth));
            assertTrue(MarkerManager.hasMarkers());

            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(host.client.networkHandler, host.client);
            assertFalse(GL20.glIsProgram(rain), "rain program deleted");
            assertFalse(GL11.glIsTexture(depth), "depth copy deleted");
            for (Object[] at : WARM) assertEquals(0, program(at), at[0] + "." + at[1]);
            assertFalse(RainManager.isActivelyEnabled());
            assertFalse(MarkerManager.hasMarkers());

            // Sets the option read at the start to another value; the JOIN handler must put it
            // back to class_4063.field_18162.
            clouds.method_41748(class_4063.field_18164);
            join(host);
            assertEquals(class_4063.field_18162, clouds.method_41753());
            for (Object[] at : WARM) assertTrue(GL20.glIsProgram(program(at)), at[0] + "." + at[1]);

            host.deliver("votiverp:weather", RAIN_ON);
            host.tick(20);
            host.renderFrame();
            // After twenty ticks and one frame with rain on again, the streak renderer must hold
            // particles, so the rebuilt programs are actually used.
            InstancedParticleRenderer streaks = (InstancedParticleRenderer) get(RainRenderer.class, "renderer");
            assertTrue(streaks.getActiveCount() > 0, "rain is uploaded and drawn after the reconnect");
        } finally {
            host.deliver("votiverp:weather", RAIN_OFF);
            host.deliver("votiverp:weather", "0300");
            while (RainManager.isEnabled()) host.tick(20);
            join(host);
        }
    }
}
