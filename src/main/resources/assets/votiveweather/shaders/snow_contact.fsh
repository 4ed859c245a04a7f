#version 150
in vec2 v_p;
in float v_leg;
in float v_strength;
out vec4 fragColor;
void main() {
    // Blend gives 2*src*dst: 0.5 leaves the snow unchanged, less darkens.
    float d = length(v_p);
    float dent = 1.0 - smoothstep(0.15, 0.9, d);
    float ring = smoothstep(0.35, 0.65, d) * (1.0 - smoothstep(0.7, 0.95, d));
    float dark = v_leg > 0.5 ? 0.16 * dent : 0.12 * ring;
    float m = 0.5 - dark * v_strength * (1.0 - smoothstep(0.9, 1.0, d));
    fragColor = vec4(vec3(m), 1.0);
}
