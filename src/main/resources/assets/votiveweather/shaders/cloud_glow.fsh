#version 150
in vec2 v_uv;
uniform vec3 u_glow_color;
uniform float u_alpha;
out vec4 fragColor;
void main() {
    // Elliptic falloff from the quad centre.
    float f = max(1.0 - length(v_uv * 2.0 - 1.0), 0.0);
    fragColor = vec4(u_glow_color, u_alpha * f * f);
}
