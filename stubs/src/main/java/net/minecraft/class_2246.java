// Stand-in for Minecraft 1.21.1 Blocks (intermediary class_2246): the blocks the mod names, plus air, stone, bedrock.
package net.minecraft;

public final class class_2246 {
    private static class_2248 full(String id, int luminance) { return new class_2248(id, luminance, class_265.FULL, 0); }
    private static class_2248 open(String id, int luminance) { return new class_2248(id, luminance, class_265.EMPTY, 0); }

    public static final class_2248 field_10124 = open("air", 0);
    public static final class_2248 field_10340 = full("stone", 0);
    public static final class_2248 field_9987 = full("bedrock", 0);
    public static final class_2248 field_10566 = full("dirt", 0);
    public static final class_2248 field_10219 = new class_2248("grass_block", 0, class_265.FULL, 0, class_2741.field_12512);
    public static final class_2248 field_10253 = full("coarse_dirt", 0);
    public static final class_2248 field_10520 = new class_2248("podzol", 0, class_265.FULL, 0, class_2741.field_12512);
    public static final class_2248 field_10402 = new class_2248("mycelium", 0, class_265.FULL, 0, class_2741.field_12512);
    public static final class_2248 field_28685 = full("rooted_dirt", 0);
    public static final class_2248 field_10194 = new class_2248("dirt_path", 0, class_265.box(0, 0, 0, 16, 15, 16), 0);
    public static final class_2248 field_10362 = new class_2248("farmland", 0, class_265.box(0, 0, 0, 16, 15, 16), 0);
    public static final class_2248 field_37576 = new class_2248("mud", 0, class_265.box(0, 0, 0, 16, 14, 16), 0);
    public static final class_2248 field_10102 = full("sand", 0);
    public static final class_2248 field_10534 = full("red_sand", 0);
    public static final class_2248 field_10255 = full("gravel", 0);
    /** Snow layers: the collision box is one layer lower than the layer count, as in the game. */
    public static final class_2248 field_10477 = new class_2248("snow", 0, null, 0, class_2741.field_12536) {
        @Override protected class_265 shape(class_2680 st) {
            int layers = st.method_11654(class_2741.field_12536);
            return layers == 1 ? class_265.EMPTY : class_265.box(0, 0, 0, 16, (layers - 1) * 2, 16);
        }
        @Override protected class_265 outline(class_2680 st) { return class_265.box(0, 0, 0, 16, st.method_11654(class_2741.field_12536) * 2, 16); }
    };
    public static final class_2248 field_10491 = full("snow_block", 0);
    /**
     * Powder snow has no collision for any entity here, while in the game its collision depends on
     * the entity.
     */
    public static final class_2248 field_27879 = open("powder_snow", 0);
    public static final class_2248 field_10164 = new class_2248("lava", 15, class_265.EMPTY, class_2248.FLUID);
    public static final class_2248 field_10092 = full("magma_block", 3);
    /**
     * Collides as a full cube here, while the game's cauldron shape is hollow.
     */
    public static final class_2248 field_27098 = new class_2248("lava_cauldron", 15, class_265.FULL, 0);

    public static final class_2248 field_10503 = new class_2397("oak_leaves");
    public static final class_2248 field_9988 = new class_2397("spruce_leaves");
    public static final class_2248 field_10539 = new class_2397("birch_leaves");
    public static final class_2248 field_10335 = new class_2397("jungle_leaves");
    public static final class_2248 field_10098 = new class_2397("acacia_leaves");
    public static final class_2248 field_10035 = new class_2397("dark_oak_leaves");
    public static final class_2248 field_37551 = new class_2397("mangrove_leaves");
    public static final class_2248 field_42731 = new class_2397("cherry_leaves");
    public static final class_2248 field_28673 = new class_2397("azalea_leaves");
    public static final class_2248 field_28674 = new class_2397("flowering_azalea_leaves");
    public static final class_2248 field_10597 = open("vine", 0);
    public static final class_2248 field_10479 = new class_2526("short_grass");
    public static final class_2248 field_10112 = new class_2526("fern");
    public static final class_2248 field_10214 = new class_2320("tall_grass");
    public static final class_2248 field_10313 = new class_2320("large_fern");
    public static final class_2248 field_42750 = new class_8169("pink_petals");
    public static final class_2248 field_16999 = open("sweet_berry_bush", 0);
    /**
     * Both azaleas are full cubes here; in the game they are a top box on a thin stem.
     */
    public static final class_2248 field_28678 = full("azalea", 0);
    public static final class_2248 field_28679 = full("flowering_azalea", 0);

    public static final class_2248 field_10336 = open("torch", 14);
    public static final class_2248 field_10099 = open("wall_torch", 14);
    public static final class_2248 field_22092 = open("soul_torch", 10);
    public static final class_2248 field_22093 = open("soul_wall_torch", 10);
    public static final class_2248 field_10455 = new class_2248("end_rod", 14, class_265.box(6, 0, 6, 10, 16, 10), 0);
    public static final class_2248 field_10523 = new class_2248("redstone_torch", 7, class_265.EMPTY, 0, class_2741.field_12548).litByDefault();
    public static final class_2248 field_10301 = new class_2248("redstone_wall_torch", 7, class_265.EMPTY, 0, class_2741.field_12548).litByDefault();
    public static final class_2248 field_16541 = new class_3749("lantern", 15);
    public static final class_2248 field_22110 = new class_3749("soul_lantern", 10);
    public static final class_2248 field_10171 = full("glowstone", 15);
    public static final class_2248 field_10174 = full("sea_lantern", 15);
    public static final class_2248 field_22122 = full("shroomlight", 15);
    public static final class_2248 field_10009 = full("jack_o_lantern", 15);
    public static final class_2248 field_22423 = full("crying_obsidian", 10);
    /**
     * Gives light 15 in every state here; in the game the light follows the charge count and is 0
     * when uncharged.
     */
    public static final class_2248 field_23152 = full("respawn_anchor", 15);
    public static final class_2248 field_27161 = new class_2248("amethyst_cluster", 5, class_265.box(3, 0, 3, 13, 7, 13), 0);
    public static final class_2248 field_17350 = new class_3922("campfire", 15);
    public static final class_2248 field_23860 = new class_3922("soul_campfire", 10);
}
