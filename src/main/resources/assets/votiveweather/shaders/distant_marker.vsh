#version 150
// Far rain curtain under a distant weather marker; positions are camera-relative already.
in vec3 in_position;
in vec3 in_uv_alpha;
in float in_darkness;
uniform mat4 u_mvp;
out vec2 v_uv;
out float v_alpha;
out float v_darkness;
void main() {
    v_uv = in_uv_alpha.xy;
    v_alpha = in_uv_alpha.z;
    v_darkness = in_darkness;
    gl_Position = u_mvp * vec4(in_position, 1.0);
}
