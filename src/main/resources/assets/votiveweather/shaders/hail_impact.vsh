#version 150
// A burst billboard on the ground for u_splash_duration seconds after each pellet lands (same
// timing as hail.vsh); hidden otherwise.
in vec3 in_vertex;
in vec2 in_xz;
in float in_terrainY;
in float in_fallHeight;
in float in_phase;
uniform mat4 u_mvp;
uniform vec3 u_camera_pos;
uniform float u_time;
uniform vec2 u_wind_offset;
uniform vec3 u_camera_right;
uniform vec3 u_camera_up;
uniform float u_fall_speed;
uniform float u_intensity;
uniform float u_splash_duration;
out vec2 v_uv;
out float v_alpha;
void main() {
    float sinceLanding = fract(u_time * u_fall_speed / in_fallHeight + in_phase) * in_fallHeight / u_fall_speed;
    float age = sinceLanding / u_splash_duration;
    if (age >= 1.0) {
        gl_Position = vec4(2.0, 2.0, 2.0, 1.0);
        v_uv = vec2(0.0);
        v_alpha = 0.0;
        return;
    }
    float size = 0.2 + 0.4 * age;
    vec3 rel = vec3(in_xz.x + u_wind_offset.x, in_terrainY + size * 0.5, in_xz.y + u_wind_offset.y) - u_camera_pos
            + (u_camera_right * in_vertex.x + u_camera_up * in_vertex.y) * size;
    v_uv = in_vertex.xy * 2.0;
    v_alpha = u_intensity * (1.0 - age) * (1.0 - smoothstep(28.0, 38.0, length(rel.xz)));
    gl_Position = u_mvp * vec4(rel, 1.0);
}
