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
    // Ice chips flung out: a ring broken into spokes.
    float ring = smoothstep(0.4, 0.7, r) * (1.0 - smoothstep(0.7, 1.0, r));
    float spokes = 0.5 + 0.5 * cos(atan(v_uv.y, v_uv.x) * 6.0);
    vec2 screen = gl_FragCoord.xy / vec2(textureSize(u_depth_texture, 0));
    float visible = step(linearDepth(gl_FragCoord.z), linearDepth(texture(u_depth_texture, screen).r) + 0.3);
    fragColor = vec4(u_hail_color, v_alpha * ring * spokes * 0.8 * visible);
}
