#version 150
// Wet film on a block face. Code (in_isPuddle) 1: top face, an XZ quad in_scaleX x in_scaleZ at
// y = in_terrainY. Codes 10..13: side face facing S(+Z), N(-Z), E(+X), W(-X), hanging down
// in_scaleZ from its top edge at in_terrainY, in_scaleX wide.
in vec3 in_vertex;
in vec2 in_xz;
in float in_terrainY;
in float in_isPuddle;
in float in_phase;
in float in_neighbors;
in float in_scaleX;
in float in_scaleZ;
uniform mat4 u_mvp;
uniform vec3 u_camera_pos;
out vec2 v_local;
out vec3 v_rel;
out float v_phase;
out float v_neighbors;
out float v_top;
void main() {
    vec3 pos;
    if (in_isPuddle < 5.0) {
        pos = vec3(in_xz.x + in_vertex.x * in_scaleX, in_terrainY, in_xz.y + in_vertex.z * in_scaleZ);
    } else {
        float side = in_vertex.x * in_scaleX;
        float y = in_terrainY - (in_vertex.z + 0.5) * in_scaleZ;
        pos = in_isPuddle < 11.5 ? vec3(in_xz.x + side, y, in_xz.y) : vec3(in_xz.x, y, in_xz.y + side);
    }
    v_local = in_vertex.xz;
    v_rel = pos - u_camera_pos;
    v_phase = in_phase;
    v_neighbors = in_neighbors;
    v_top = in_isPuddle < 5.0 ? 1.0 : 0.0;
    gl_Position = u_mvp * vec4(v_rel, 1.0);
}
