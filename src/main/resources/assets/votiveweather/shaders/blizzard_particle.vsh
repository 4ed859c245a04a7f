#version 150
// Camera-facing flake, turned in the camera plane by its rotation.
in vec3 in_vertex;
in vec3 in_pos;
in float in_ageNorm;
in float in_scale;
in float in_type;
in float in_rotation;
in float in_alpha;
uniform mat4 u_mvp;
uniform vec3 u_camera_pos;
uniform vec3 u_camera_right;
uniform vec3 u_camera_up;
out vec2 v_uv;
out float v_alpha;
void main() {
    float c = cos(in_rotation), s = sin(in_rotation);
    vec2 q = vec2(in_vertex.x * c - in_vertex.y * s, in_vertex.x * s + in_vertex.y * c) * in_scale;
    v_uv = in_vertex.xy * 2.0;
    // Fade in over the first 15% of life and out over the last 30%.
    v_alpha = in_alpha * smoothstep(0.0, 0.15, in_ageNorm) * (1.0 - smoothstep(0.7, 1.0, in_ageNorm));
    gl_Position = u_mvp * vec4(in_pos - u_camera_pos + u_camera_right * q.x + u_camera_up * q.y, 1.0);
}
