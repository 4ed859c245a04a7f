#version 150
// Contact mark: a flat quad of side 2|r| that follows the snow slope.
in vec3 in_vertex;
in vec3 in_center;
in float in_radius;
in float in_strength;
in float in_slopeX;
in float in_slopeZ;
uniform mat4 u_mvp;
uniform vec3 u_camera_pos;
out vec2 v_p;
out float v_leg;
out float v_strength;
void main() {
    vec2 d = in_vertex.xz * 2.0 * abs(in_radius);
    vec3 off = vec3(d.x, in_slopeX * d.x + in_slopeZ * d.y, d.y);
    v_p = in_vertex.xz * 2.0;
    v_leg = in_radius < 0.0 ? 1.0 : 0.0;
    v_strength = in_strength;
    gl_Position = u_mvp * vec4(in_center + off - u_camera_pos, 1.0);
}
