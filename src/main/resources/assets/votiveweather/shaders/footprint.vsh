#version 150
// Flat print quad: scaled in local XZ, turned so local +Z follows the player's facing.
in vec3 in_vertex;
in vec3 in_worldPos;
in float in_rotation;
in float in_ageNorm;
in float in_type;
in float in_scaleX;
in float in_scaleZ;
uniform mat4 u_mvp;
uniform vec3 u_camera_pos;
out vec2 v_uv;
out float v_ageNorm;
out float v_type;
void main() {
    vec2 l = in_vertex.xz * vec2(in_scaleX, in_scaleZ);
    float c = cos(in_rotation), s = sin(in_rotation);
    vec3 off = vec3(l.x * c - l.y * s, 0.0, l.x * s + l.y * c);
    v_uv = in_vertex.xz;
    v_ageNorm = in_ageNorm;
    v_type = in_type;
    gl_Position = u_mvp * vec4(in_worldPos + off - u_camera_pos, 1.0);
}
