// Stand-in for Iris UniformHolder: the type only (the wrapped call is named by a descriptor string).
package net.irisshaders.iris.gl.uniform;

public interface UniformHolder {
}
