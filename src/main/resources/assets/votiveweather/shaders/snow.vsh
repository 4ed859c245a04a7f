#version 150
// Slow drifting flake billboards (ash fall): fall cycle as rain.vsh, carried downwind by
// u_wind_weight and swaying with u_wind_strength.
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
uniform float u_wind_weight;
uniform vec3 u_camera_right;
uniform vec3 u_camera_up;
uniform float u_fall_speed;
uniform float u_flake_size;
uniform float u_wind_strength;
uniform float u_intensity;
out vec2 v_uv;
out float v_alpha;
void main() {
    float above = in_fallHeight * (1.0 - fract(u_time * u_fall_speed / in_fallHeight + in_phase));
    float t = u_time + in_phase * 6.2832;
    vec2 sway = vec2(sin(t * 1.3), cos(t * 0.9)) * 0.4 * u_wind_strength;
    vec2 xz = in_xz + u_wind_offset - u_wind_direction * u_wind_weight / u_fall_speed * above + sway;
    vec3 rel = vec3(xz.x, in_terrainY + above, xz.y) - u_camera_pos
            + (u_camera_right * in_vertex.x + u_camera_up * in_vertex.y) * u_flake_size;
    v_uv = in_vertex.xy * 2.0;
    v_alpha = u_intensity * (1.0 - smoothstep(24.0, 32.0, length(rel.xz)));
    gl_Position = u_mvp * vec4(rel, 1.0);
}
