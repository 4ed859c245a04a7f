#version 150
in vec2 v_uv;
in float v_ageNorm;
in float v_type;
out vec4 fragColor;
void main() {
    // Multiplier: 1 outside the oval print, darker inside, back to 1 with age.
    float inside = 1.0 - smoothstep(0.6, 1.0, length(v_uv * 2.0));
    vec3 tint = v_type < 0.5 ? vec3(0.72, 0.78, 0.88) : vec3(0.55, 0.45, 0.35);
    fragColor = vec4(mix(vec3(1.0), tint, inside * (1.0 - clamp(v_ageNorm, 0.0, 1.0))), 1.0);
}
