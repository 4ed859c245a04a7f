#version 150
// Smoke instance. in_size.y > 0: far-vent column from in_pos up to that height, facing the
// camera around the vertical axis; otherwise a camera-facing puff of radius in_size.x.
in vec3 in_vertex;
in vec3 in_pos;
in vec2 in_size;
in float in_age;
in float in_alpha;
in float in_rot;
in vec3 in_light;
in float in_ember;
in float in_seed;
uniform mat4 u_mvp;
uniform vec3 u_camera_pos;
uniform vec3 u_camera_right;
uniform vec3 u_camera_up;
uniform vec2 u_wind;
out vec2 v_uv;
out vec3 v_light;
out float v_age;
out float v_alpha;
out float v_ember;
out float v_seed;
out float v_column;
out float v_radius;
out float v_dist;
void main() {
    vec3 rel = in_pos - u_camera_pos;
    vec2 c = in_vertex.xy;
    if (in_size.y > 0.0) {
        float up = c.y + 0.5;
        rel += u_camera_right * c.x * 2.0 * in_size.x
             + vec3(u_wind.x * up * up * 0.25, 1.0, u_wind.y * up * up * 0.25) * up * in_size.y;
        v_column = 1.0;
    } else {
        float cs = cos(in_rot), sn = sin(in_rot);
        vec2 q = vec2(c.x * cs - c.y * sn, c.x * sn + c.y * cs) * 2.0 * in_size.x;
        rel += u_camera_right * q.x + u_camera_up * q.y;
        v_column = 0.0;
    }
    v_uv = c * 2.0;
    v_light = in_light;
    v_age = in_age;
    v_alpha = in_alpha;
    v_ember = in_ember;
    v_seed = in_seed;
    v_radius = in_size.x;
    v_dist = length(rel);
    gl_Position = u_mvp * vec4(rel, 1.0);
}
