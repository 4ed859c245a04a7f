// Stand-in for Minecraft 1.21.1 Particle (intermediary class_703): only what the mod uses.
package net.minecraft;

/**
 * Unlike Minecraft's Particle, it keeps no bounding box or on-ground flag, so ticking never
 * applies landing friction.
 */
public abstract class class_703 {
    protected final class_638 field_3851;
    protected double field_3858, field_3838, field_3856;
    protected double field_3874, field_3854, field_3871;
    protected double field_3852, field_3869, field_3850;
    protected boolean field_3862 = true;
    private boolean dead;
    protected final class_5819 field_3840 = class_5819.method_43047();
    protected int field_3866, field_3847;
    protected float field_3844;
    protected float field_3861 = 1.0F, field_3842 = 1.0F, field_3859 = 1.0F, field_3841 = 1.0F;
    protected float field_28786 = 0.98F;

    protected class_703(class_638 world, double x, double y, double z) {
        this.field_3851 = world;
        method_3063(x, y, z);
        this.field_3858 = x;
        this.field_3838 = y;
        this.field_3856 = z;
        this.field_3847 = (int) (4.0F / (field_3840.method_43057() * 0.9F + 0.1F));
    }

    /** tick: ages, falls by gravity, moves by its velocity, which then decays (no block collision here) */
    public void method_3070() {
        field_3858 = field_3874;
        field_3838 = field_3854;
        field_3856 = field_3871;
        if (field_3866++ >= field_3847) {
            method_3085();
            return;
        }
        field_3869 -= 0.04 * field_3844;
        method_3063(field_3874 + field_3852, field_3854 + field_3869, field_3871 + field_3850);
        field_3852 *= field_28786;
        field_3869 *= field_28786;
        field_3850 *= field_28786;
    }

    /** buildGeometry */
    public abstract void method_3074(class_4588 vertexConsumer, class_4184 camera, float tickDelta);

    /** getType: the texture sheet */
    public abstract class_3999 method_18122();

    /** markDead */
    public void method_3085() { dead = true; }

    /** isAlive */
    public boolean method_3086() { return !dead; }

    /** setPos */
    public void method_3063(double x, double y, double z) {
        this.field_3874 = x;
        this.field_3854 = y;
        this.field_3871 = z;
    }

    /** setVelocity */
    public void method_34753(double vx, double vy, double vz) {
        this.field_3852 = vx;
        this.field_3869 = vy;
        this.field_3850 = vz;
    }

    /** setMaxAge */
    public void method_3077(int maxAge) { this.field_3847 = maxAge; }

    /** getBrightness: packed light at the particle's block */
    protected int method_3068(float tickDelta) {
        // Unlike Minecraft, which gives 0 when the particle's chunk is not loaded, this reads the
        // light with no loaded-chunk check.
        class_2338 pos = new class_2338(class_3532.method_15357(field_3874), class_3532.method_15357(field_3854), class_3532.method_15357(field_3871));
        return class_761.method_23794(field_3851, pos);
    }
}
