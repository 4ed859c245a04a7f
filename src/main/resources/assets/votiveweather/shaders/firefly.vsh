#version 150
// Camera-facing glow billboard.
in vec3 in_vertex;
in vec3 in_pos;
in float in_ageNorm;
in float in_pulsePhase;
uniform mat4 u_mvp;
uniform vec3 u_camera_pos;
uniform vec3 u_camera_right;
uniform vec3 u_camera_up;
out vec2 v_uv;
out float v_ageNorm;
out float v_pulsePhase;
const float SIZE = 0.3; // halo size; the body is the bright core
void main() {
    vec3 rel = in_pos - u_camera_pos + (u_camera_right * in_vertex.x + u_camera_up * in_vertex.y) * SIZE;
    v_uv = in_vertex.xy * 2.0;
    v_ageNorm = in_ageNorm;
    v_pulsePhase = in_pulsePhase;
    gl_Position = u_mvp * vec4(rel, 1.0);
}
