// Stand-in for Sodium ShaderLoader: the mixin target class only (its method is named by string).
package me.jellysquid.mods.sodium.client.gl.shader;

public class ShaderLoader {
}
