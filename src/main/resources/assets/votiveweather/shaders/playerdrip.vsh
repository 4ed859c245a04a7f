#version 150
// Droplet falling off the player: billboard facing the camera sideways, upright in the world.
in vec3 in_vertex;
in vec3 in_pos;
in float in_age;
in float in_scale;
uniform mat4 u_mvp;
uniform vec3 u_camera_pos;
uniform vec3 u_camera_right;
out vec2 v_uv;
out float v_age;
void main() {
    vec3 rel = in_pos - u_camera_pos
            + (u_camera_right * in_vertex.x + vec3(0.0, 1.6, 0.0) * in_vertex.y) * in_scale;
    v_uv = in_vertex.xy * 2.0;
    v_age = in_age;
    gl_Position = u_mvp * vec4(rel, 1.0);
}
