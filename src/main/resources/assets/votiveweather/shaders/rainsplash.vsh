#version 150
// Tiny droplet flung up by a splash.
in vec3 in_vertex;
in vec3 in_pos;
in float in_age;
in float in_scale;
uniform mat4 u_mvp;
uniform vec3 u_camera_pos;
uniform vec3 u_right;
uniform vec3 u_up;
out vec2 v_uv;
out float v_age;
void main() {
    vec3 rel = in_pos - u_camera_pos + (u_right * in_vertex.x + u_up * in_vertex.y) * in_scale;
    v_uv = in_vertex.xy * 2.0;
    v_age = in_age;
    gl_Position = u_mvp * vec4(rel, 1.0);
}
