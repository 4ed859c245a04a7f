// Stand-in for Iris FloatSupplier: only what the mod uses.
package net.irisshaders.iris.gl.uniform;

@FunctionalInterface
public interface FloatSupplier {
    float getAsFloat();
}
