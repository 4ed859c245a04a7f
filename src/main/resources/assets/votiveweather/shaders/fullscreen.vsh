#version 150
// Screen-covering quad from FullscreenQuad; v_uv is the [0,1] screen position.
in vec2 in_vertex;
out vec2 v_uv;
void main() {
    v_uv = in_vertex * 0.5 + 0.5;
    gl_Position = vec4(in_vertex, 0.0, 1.0);
}
