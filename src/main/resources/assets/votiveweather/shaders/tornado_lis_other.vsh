#version 150
// Outer shell, whirl, trails and glow: as tornado_lis_main.vsh without the extra UV set.
in vec3 in_pos;
in vec2 in_uv;
in vec3 in_normal;
uniform mat4 u_mvp;
uniform vec3 u_cameraPos;
uniform vec2 u_tornadoPos;
uniform float u_baseY;
uniform float u_height;
uniform float u_scale;
uniform float u_formProgress;
uniform float u_rotOffset;
out vec2 v_uv;
out vec2 v_extraUV;
out vec3 v_normal;
out float v_h;
out float v_dist;
void main() {
    float c = cos(u_rotOffset), s = sin(u_rotOffset);
    mat2 rot = mat2(c, s, -s, c);
    vec2 xz = rot * in_pos.xz * u_scale;
    vec3 world = vec3(u_tornadoPos.x + xz.x, u_baseY + u_height * (1.0 - u_formProgress * (1.0 - in_pos.y)), u_tornadoPos.y + xz.y);
    v_uv = in_uv;
    v_extraUV = in_uv * vec2(2.0, 3.0);
    v_normal = vec3(rot * in_normal.xz, in_normal.y).xzy;
    v_h = in_pos.y;
    v_dist = length(world - u_cameraPos);
    gl_Position = u_mvp * vec4(world - u_cameraPos, 1.0);
}
