#version 150
// Frost overlay on plant quads; positions relative to the bake origin.
in vec3 in_pos;
in vec2 in_uv;
in vec3 in_lm;
in float in_t;
uniform mat4 u_mvp;
uniform vec3 u_originOffset;
out vec2 v_uv;
out vec3 v_lm;
out float v_t;
void main() {
    v_uv = in_uv;
    v_lm = in_lm;
    v_t = in_t;
    gl_Position = u_mvp * vec4(in_pos + u_originOffset, 1.0);
}
