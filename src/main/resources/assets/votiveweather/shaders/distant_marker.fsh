#version 150
// Grey curtain of falling streaks: u across, v from cloud height (0) down 100 blocks (1).
uniform float u_time;
uniform float u_skyBrightness;
in vec2 v_uv;
in float v_alpha;
in float v_darkness;
out vec4 fragColor;
float hash(float x) { return fract(sin(x * 127.1) * 43758.5453); }
void main() {
    float column = floor(v_uv.x * 80.0);
    float fall = fract(v_uv.y * 3.0 - u_time * (0.8 + 0.4 * hash(column)) + hash(column + 7.0));
    float streak = 0.55 + 0.45 * smoothstep(0.5, 1.0, fall);
    float edges = smoothstep(0.0, 0.15, v_uv.x) * (1.0 - smoothstep(0.85, 1.0, v_uv.x))
            * smoothstep(0.0, 0.1, v_uv.y) * (1.0 - smoothstep(0.75, 1.0, v_uv.y));
    vec3 rgb = vec3(0.55, 0.58, 0.62) * (1.0 - v_darkness * 0.8) * u_skyBrightness;
    fragColor = vec4(rgb, v_alpha * streak * edges);
}
