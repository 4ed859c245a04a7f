#version 150
uniform float u_time;
uniform float u_sun_brightness;
in vec2 v_uv;
in float v_ageNorm;
out vec4 fragColor;
void main() {
    float across = 1.0 - smoothstep(0.2, 1.0, abs(v_uv.x));
    float along = smoothstep(0.0, 0.05, v_uv.y) * (1.0 - v_uv.y);
    float life = smoothstep(0.0, 0.15, v_ageNorm) * (1.0 - smoothstep(0.8, 1.0, v_ageNorm));
    float shimmer = 0.85 + 0.15 * sin(u_time * 0.7 + v_uv.y * 6.0 + v_uv.x * 2.0);
    fragColor = vec4(1.0, 0.92, 0.75, across * along * life * shimmer * 0.25 * u_sun_brightness);
}
