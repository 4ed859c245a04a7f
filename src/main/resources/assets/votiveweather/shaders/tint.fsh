#version 150
uniform vec4 u_tint_color;
out vec4 fragColor;
void main() {
    fragColor = u_tint_color;
}
