#version 150
// Snow field mesh: positions relative to the bake origin.
in vec3 in_local;
in vec3 in_normal;
in vec4 in_color;
in vec2 in_extra;
in vec2 in_uv;
uniform mat4 u_mvp;
uniform vec3 u_originOffset;
out vec3 v_normal;
out vec4 v_color;
out vec2 v_extra;
out vec2 v_uv;
void main() {
    v_normal = in_normal;
    v_color = in_color;
    v_extra = in_extra;
    v_uv = in_uv;
    gl_Position = u_mvp * vec4(in_local + u_originOffset, 1.0);
}
