#version 150
in float v_alpha;
in float v_edge;
uniform vec3 u_bolt_color;
out vec4 fragColor;
void main() {
    // Brightest on the ribbon's centre line, soft toward both edges.
    float d = abs(v_edge * 2.0 - 1.0);
    fragColor = vec4(u_bolt_color, v_alpha * (1.0 - d * d));
}
