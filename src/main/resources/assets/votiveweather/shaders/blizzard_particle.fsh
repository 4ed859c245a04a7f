#version 150
in vec2 v_uv;
in float v_alpha;
uniform float u_sky_brightness;
out vec4 fragColor;
void main() {
    // Soft six-lobed flake.
    float r = length(v_uv) * (1.0 + 0.15 * cos(6.0 * atan(v_uv.y, v_uv.x)));
    float a = (1.0 - smoothstep(0.3, 1.0, r)) * v_alpha;
    fragColor = vec4(vec3(0.95, 0.97, 1.0) * u_sky_brightness, a);
}
