#version 150
uniform vec3 u_star_color;
in float v_alpha;
out vec4 fragColor;
void main() {
    fragColor = vec4(u_star_color, v_alpha);
}
