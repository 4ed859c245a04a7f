#version 150
// Inside deep fog: the sky fades to the fog colour. Premultiplied output.
uniform sampler2D u_depth;
uniform vec3 u_fogColor;
uniform float u_intensity;
in vec2 v_uv;
out vec4 fragColor;
void main() {
    if (texture(u_depth, v_uv).r < 1.0) discard;
    float a = clamp(u_intensity, 0.0, 1.0);
    fragColor = vec4(u_fogColor * a, a);
}
