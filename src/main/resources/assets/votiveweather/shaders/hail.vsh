#version 150
// Falling ice pellet billboards; fall cycle and wind slant as rain.vsh.
in vec3 in_vertex;
in vec2 in_xz;
in float in_terrainY;
in float in_fallHeight;
in float in_phase;
uniform mat4 u_mvp;
uniform vec3 u_camera_pos;
uniform float u_time;
uniform vec2 u_wind_offset;
uniform vec2 u_wind_direction;
uniform vec3 u_camera_right;
uniform vec3 u_camera_up;
uniform float u_fall_speed;
uniform float u_hail_size;
uniform float u_intensity;
out vec2 v_uv;
out float v_alpha;
void main() {
    float above = in_fallHeight * (1.0 - fract(u_time * u_fall_speed / in_fallHeight + in_phase));
    vec2 xz = in_xz + u_wind_offset - u_wind_direction / u_fall_speed * above;
    vec3 rel = vec3(xz.x, in_terrainY + above, xz.y) - u_camera_pos
            + (u_camera_right * in_vertex.x + u_camera_up * in_vertex.y) * u_hail_size;
    v_uv = in_vertex.xy * 2.0;
    v_alpha = u_intensity * (1.0 - smoothstep(28.0, 38.0, length(rel.xz)));
    gl_Position = u_mvp * vec4(rel, 1.0);
}
