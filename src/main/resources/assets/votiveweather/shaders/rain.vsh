#version 150
// One drop per instance: it falls from terrainY + fallHeight to terrainY at u_fall_speed, then
// starts again; in_phase staggers the drops. Wind slants the fall so each drop lands on its own
// column. Drawn as a thin streak trailing up the path, its width along u_camera_right growing
// with distance so far drops stay about a pixel wide.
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
uniform float u_fall_speed;
uniform float u_streak_length;
uniform float u_intensity;
out vec2 v_uv;
out float v_alpha;
void main() {
    float above = in_fallHeight * (1.0 - fract(u_time * u_fall_speed / in_fallHeight + in_phase));
    vec2 slope = u_wind_direction / u_fall_speed;
    vec2 xz = in_xz + u_wind_offset - slope * above;
    vec3 axis = normalize(vec3(-slope.x, 1.0, -slope.y));
    vec3 head = vec3(xz.x, in_terrainY + above, xz.y) - u_camera_pos;
    float width = 0.03 + 0.004 * length(head);
    vec3 rel = head + axis * (in_vertex.y + 0.5) * u_streak_length + u_camera_right * in_vertex.x * width;
    v_uv = in_vertex.xy * 2.0;
    v_alpha = u_intensity * (1.0 - smoothstep(30.0, 40.0, length(rel.xz)));
    gl_Position = u_mvp * vec4(rel, 1.0);
}
