#version 150
// Shooting star ribbon; positions are camera-relative already.
in vec3 in_position;
in float in_alpha;
uniform mat4 u_mvp;
out float v_alpha;
void main() {
    v_alpha = in_alpha;
    gl_Position = u_mvp * vec4(in_position, 1.0);
}
