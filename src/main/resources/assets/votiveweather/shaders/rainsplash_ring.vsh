#version 150
// Flat ring on the ground, widening with age.
in vec3 in_vertex;
in vec3 in_pos;
in float in_age;
uniform mat4 u_mvp;
uniform vec3 u_camera_pos;
out vec2 v_uv;
out float v_age;
void main() {
    vec3 rel = in_pos - u_camera_pos + vec3(0.0, 0.02, 0.0) + in_vertex * (0.15 + 0.45 * in_age);
    v_uv = in_vertex.xz * 2.0;
    v_age = in_age;
    gl_Position = u_mvp * vec4(rel, 1.0);
}
