#version 150
uniform vec3 u_rain_color;
uniform sampler2D u_depth_texture;
uniform vec2 u_near_far;
uniform float u_sky_brightness;
in vec2 v_uv;
in float v_alpha;
out vec4 fragColor;
float linearDepth(float d) {
    float n = u_near_far.x, f = u_near_far.y;
    return 2.0 * n * f / (f + n - (2.0 * d - 1.0) * (f - n));
}
void main() {
    vec2 screen = gl_FragCoord.xy / vec2(textureSize(u_depth_texture, 0));
    float soft = clamp((linearDepth(texture(u_depth_texture, screen).r) - linearDepth(gl_FragCoord.z)) / 0.5, 0.0, 1.0);
    // Brightest at the head (v_uv.y = -1), thinning toward the tail.
    float a = v_alpha * 0.8 * (1.0 - abs(v_uv.x) * 0.5) * (1.0 - 0.4 * (v_uv.y * 0.5 + 0.5)) * soft;
    fragColor = vec4(u_rain_color * max(u_sky_brightness, 0.2), a);
}
