#version 150
in vec2 v_uv;
in float v_alpha;
uniform float u_sky_brightness;
out vec4 fragColor;
void main() {
    // Tapers toward both ends and across the width.
    float a = (1.0 - v_uv.x * v_uv.x) * (1.0 - abs(v_uv.y)) * v_alpha;
    fragColor = vec4(vec3(u_sky_brightness), a);
}
