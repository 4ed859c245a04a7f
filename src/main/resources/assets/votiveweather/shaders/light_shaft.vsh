#version 150
// Sunbeam rising from the ground point in_pos toward the sun, in_width wide along the camera
// right and in_height long.
in vec3 in_vertex;
in vec3 in_pos;
in float in_ageNorm;
in float in_height;
in float in_width;
uniform mat4 u_mvp;
uniform vec3 u_camera_pos;
uniform vec3 u_camera_right;
uniform vec3 u_sun_dir;
out vec2 v_uv;
out float v_ageNorm;
void main() {
    float t = in_vertex.y + 0.5;
    vec3 rel = in_pos - u_camera_pos + normalize(u_sun_dir) * t * in_height + u_camera_right * in_vertex.x * in_width;
    v_uv = vec2(in_vertex.x * 2.0, t);
    v_ageNorm = in_ageNorm;
    gl_Position = u_mvp * vec4(rel, 1.0);
}
