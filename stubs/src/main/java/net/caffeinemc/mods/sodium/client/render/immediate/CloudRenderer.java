// Stand-in for Sodium CloudRenderer: the mixin target class only (its method is named by string).
package net.caffeinemc.mods.sodium.client.render.immediate;

public class CloudRenderer {
}
