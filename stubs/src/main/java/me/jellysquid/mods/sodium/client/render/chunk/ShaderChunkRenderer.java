// Stand-in for Sodium ShaderChunkRenderer: the mixin target class only (its method is named by string).
package me.jellysquid.mods.sodium.client.render.chunk;

public abstract class ShaderChunkRenderer {
}
