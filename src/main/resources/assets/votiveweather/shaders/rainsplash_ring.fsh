#version 150
uniform float u_sky_brightness;
in vec2 v_uv;
in float v_age;
out vec4 fragColor;
void main() {
    float r = length(v_uv);
    float ring = smoothstep(0.6, 0.85, r) * (1.0 - smoothstep(0.85, 1.0, r));
    fragColor = vec4(vec3(0.75, 0.8, 0.9) * max(u_sky_brightness, 0.2), ring * (1.0 - v_age) * 0.6);
}
