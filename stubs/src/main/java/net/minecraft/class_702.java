// Stand-in for Minecraft 1.21.1 ParticleManager (intermediary class_702): keeps and ticks the particles it is given.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_702 {
    private final List<class_703> particles = new ArrayList<>();

    /** addParticle(effect, ...): a plain particle of that effect in the client's world */
    public class_703 method_3056(class_2394 effect, double x, double y, double z, double vx, double vy, double vz) {
        Spawned p = new Spawned(class_310.method_1551().field_1687, effect, x, y, z);
        p.method_34753(vx, vy, vz);
        method_3058(p);
        return p;
    }

    /** addParticle */
    public void method_3058(class_703 particle) { particles.add(particle); }

    /** tick: every particle ticks; dead ones are dropped */
    public void method_3057() {
        for (class_703 p : new ArrayList<>(particles)) {
            p.method_3070();
            if (!p.method_3086()) particles.remove(p);
        }
    }

    // host side: the live particles, in the order added
    public List<class_703> particles() { return particles; }

    // host side: builds the geometry of every live particle into one consumer
    public void render(class_4588 vertexConsumer, class_4184 camera, float tickDelta) {
        for (class_703 p : particles) p.method_3074(vertexConsumer, camera, tickDelta);
    }

    /** A particle made from an effect; there is no particle atlas here, so it has no geometry. */
    public static final class Spawned extends class_703 {
        public final class_2394 effect;

        Spawned(class_638 world, class_2394 effect, double x, double y, double z) {
            super(world, x, y, z);
            this.effect = effect;
        }

        @Override public void method_3074(class_4588 vertexConsumer, class_4184 camera, float tickDelta) {}

        @Override public class_3999 method_18122() { return class_3999.field_17827; }
    }
}
