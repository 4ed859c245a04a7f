#version 150
// Camera-facing billboard of in_scale blocks, turned by in_rotation.
in vec3 in_vertex;
in vec3 in_pos;
in float in_ageNorm;
in float in_scale;
in float in_type;
in float in_rotation;
in float in_leafColor;
uniform mat4 u_mvp;
uniform vec3 u_camera_pos;
uniform vec3 u_camera_right;
uniform vec3 u_camera_up;
out vec2 v_uv;
out float v_age;
out float v_type;
out vec3 v_leafColor;
void main() {
    float c = cos(in_rotation), s = sin(in_rotation);
    vec2 q = mat2(c, s, -s, c) * in_vertex.xy * in_scale;
    v_uv = in_vertex.xy + 0.5;
    v_age = in_ageNorm;
    v_type = in_type;
    // Unpack r * 65536 + g * 256 + b.
    v_leafColor = vec3(floor(in_leafColor / 65536.0), mod(floor(in_leafColor / 256.0), 256.0), mod(in_leafColor, 256.0)) / 255.0;
    gl_Position = u_mvp * vec4(in_pos - u_camera_pos + u_camera_right * q.x + u_camera_up * q.y, 1.0);
}
