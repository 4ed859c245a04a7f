#version 150
in vec2 v_uv;
in vec3 v_lm;
in float v_t;
uniform sampler2D u_atlas;
uniform float u_strength;
out vec4 fragColor;
void main() {
    // Cut out to the plant's own sprite shape.
    if (texture(u_atlas, v_uv).a < 0.1) discard;
    // More frost toward the top of the plant.
    float frost = u_strength * (0.35 + 0.65 * v_t);
    fragColor = vec4(vec3(0.88, 0.93, 1.0) * v_lm, frost * 0.8);
}
