#version 150
// One curtain: x = t along the ribbon, y = 0 bottom / 1 top. The curtain follows the camera
// horizontally and hangs at a fixed world height.
in vec2 in_tv;
uniform mat4 u_mvp;
uniform vec3 u_camera_pos;
uniform float u_time;
uniform float u_base_y;
uniform float u_curtain_height;
uniform float u_curtain_width;
uniform float u_z_offset;
uniform float u_amplitude;
uniform float u_phase_offset;
out vec2 v_tv;
void main() {
    float t = in_tv.x;
    float ph = u_phase_offset * 6.2832;
    float wave = sin(t * 12.566 + u_time * 0.10 + ph) * 0.7 + sin(t * 31.4 - u_time * 0.17 + ph * 3.0) * 0.3;
    vec3 rel = vec3((t - 0.5) * u_curtain_width,
                    u_base_y + in_tv.y * u_curtain_height - u_camera_pos.y,
                    u_z_offset + u_amplitude * wave);
    v_tv = in_tv;
    gl_Position = u_mvp * vec4(rel, 1.0);
}
