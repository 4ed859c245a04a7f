#version 150
uniform float u_sky_brightness;
in vec2 v_uv;
in float v_age;
out vec4 fragColor;
void main() {
    float r = length(v_uv);
    if (r > 1.0) discard;
    float a = (1.0 - smoothstep(0.6, 1.0, r)) * (1.0 - v_age) * 0.8;
    fragColor = vec4(vec3(0.72, 0.8, 0.92) * max(u_sky_brightness, 0.2), a);
}
