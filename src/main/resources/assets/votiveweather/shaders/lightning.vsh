#version 150
// Bolt ribbons: positions arrive camera-relative.
in vec3 in_position;
in float in_alpha;
in float in_edge;
uniform mat4 u_mvp;
out float v_alpha;
out float v_edge;
void main() {
    v_alpha = in_alpha;
    v_edge = in_edge;
    gl_Position = u_mvp * vec4(in_position, 1.0);
}
