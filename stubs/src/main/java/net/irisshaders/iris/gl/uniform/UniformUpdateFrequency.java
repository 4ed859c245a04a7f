// Stand-in for Iris UniformUpdateFrequency: the type only.
package net.irisshaders.iris.gl.uniform;

public enum UniformUpdateFrequency {
}
