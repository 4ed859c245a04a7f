#version 150
// Camera-facing fog billboard, 0.35 as tall as it is wide.
in vec3 in_vertex;
in vec3 in_position;
in float in_scale;
in float in_opacity;
uniform mat4 u_mvp;
uniform vec3 u_camera_pos;
uniform vec3 u_camera_right;
uniform vec3 u_camera_up;
out vec2 v_uv;
out vec3 v_world;
out vec2 v_seed;
out float v_opacity;
out float v_centerDist;
void main() {
    vec3 pos = in_position + u_camera_right * in_vertex.x * in_scale + u_camera_up * in_vertex.y * in_scale * 0.35;
    v_uv = in_vertex.xy * 2.0;
    v_world = pos;
    v_seed = in_position.xz * 0.1;
    v_opacity = in_opacity;
    v_centerDist = length(in_position.xz - u_camera_pos.xz);
    gl_Position = u_mvp * vec4(pos - u_camera_pos, 1.0);
}
