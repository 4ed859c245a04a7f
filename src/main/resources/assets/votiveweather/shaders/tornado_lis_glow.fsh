#version 150
// Procedural glow core, drawn additively.
in float v_h;
uniform float u_strength;
uniform float u_time;
out vec4 fragColor;
void main() {
    float pulse = 0.8 + 0.2 * sin(u_time * 1.7 + v_h * 9.0);
    fragColor = vec4(0.9, 0.85, 0.75, u_strength * 0.35 * sin(3.14159 * clamp(v_h, 0.0, 1.0)) * pulse);
}
