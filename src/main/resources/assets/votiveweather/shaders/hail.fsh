#version 150
uniform vec3 u_hail_color;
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
    // Round pellet, lit from the top left.
    float shade = 0.75 + 0.25 * clamp(dot(v_uv, vec2(-0.5, 0.7)) + 0.5, 0.0, 1.0);
    fragColor = vec4(u_hail_color * shade, v_alpha * 0.9 * (1.0 - smoothstep(0.7, 1.0, r)) * soft);
}
