#version 150
in vec2 v_uv;
in float v_ageNorm;
in float v_pulsePhase;
out vec4 fragColor;
void main() {
    float d = length(v_uv);
    float core = 1.0 - smoothstep(0.1, 0.25, d);
    float halo = max(1.0 - d, 0.0);
    float fade = smoothstep(0.0, 0.1, v_ageNorm) * (1.0 - smoothstep(0.85, 1.0, v_ageNorm));
    float pulse = 0.5 + 0.5 * sin((v_ageNorm * 10.0 + v_pulsePhase) * 6.2832);
    float a = (core + halo * halo * 0.5) * fade * (0.3 + 0.7 * pulse);
    fragColor = vec4(0.75, 1.0, 0.3, clamp(a, 0.0, 1.0));
}
