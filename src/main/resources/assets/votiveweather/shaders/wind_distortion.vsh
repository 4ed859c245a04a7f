#version 150
// Thin streak: long axis along the wind, short axis along camera up.
in vec3 in_vertex;
in vec3 in_pos;
in float in_ageNorm;
in float in_length;
in float in_alpha;
uniform mat4 u_mvp;
uniform vec3 u_camera_pos;
uniform vec3 u_wind_right;
uniform vec3 u_camera_up;
out vec2 v_uv;
out float v_alpha;
const float LENGTH_SCALE = 0.1; // in_length 3..11 gives 0.3..1.1 block streaks
const float WIDTH = 0.025;
void main() {
    vec3 off = normalize(u_wind_right) * in_vertex.x * in_length * LENGTH_SCALE + u_camera_up * in_vertex.y * WIDTH;
    v_uv = in_vertex.xy * 2.0;
    v_alpha = in_alpha * sin(3.14159 * clamp(in_ageNorm, 0.0, 1.0));
    gl_Position = u_mvp * vec4(in_pos - u_camera_pos + off, 1.0);
}
