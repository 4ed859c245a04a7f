#version 150
// Icy crust overlay: a flat 1x1 quad on one snow cell.
in vec3 in_vertex;
in vec3 in_worldPos;
in float in_type;
in float in_factor;
in float in_hash;
in float in_scale;
uniform mat4 u_mvp;
uniform vec3 u_camera_pos;
out vec2 v_local;
out vec3 v_rel;
out float v_type;
out float v_factor;
out float v_hash;
void main() {
    v_rel = in_worldPos + in_vertex * in_scale - u_camera_pos;
    v_local = in_vertex.xz;
    v_type = in_type;
    v_factor = in_factor;
    v_hash = in_hash;
    gl_Position = u_mvp * vec4(v_rel, 1.0);
}
