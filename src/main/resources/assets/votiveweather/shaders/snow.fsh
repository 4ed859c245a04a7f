#version 150
uniform vec3 u_particle_color;
uniform sampler2D u_depth_texture;
uniform vec2 u_near_far;
in vec2 v_uv;
in float v_alpha;
out vec4 fragColor;
float linearDepth(float d) {
    float n = u_near_far.x, f = u_near_far.y;
    return 2.0 * n * f / (f + n - (2.0 * d - 1.0) * (f - n));
}
void main() {
    float r = length(v_uv);
    if (r > 1.0) discard;
    vec2 screen = gl_FragCoord.xy / vec2(textureSize(u_depth_texture, 0));
    float soft = clamp((linearDepth(texture(u_depth_texture, screen).r) - linearDepth(gl_FragCoord.z)) / 0.3, 0.0, 1.0);
    fragColor = vec4(u_particle_color, v_alpha * 0.9 * (1.0 - smoothstep(0.5, 1.0, r)) * soft);
}
