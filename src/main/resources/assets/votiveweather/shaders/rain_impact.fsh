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
    float r = length(v_uv);
    float ring = smoothstep(0.5, 0.8, r) * (1.0 - smoothstep(0.8, 1.0, r));
    // The ring lies on the ground, so only geometry clearly in front of it hides it.
    vec2 screen = gl_FragCoord.xy / vec2(textureSize(u_depth_texture, 0));
    float visible = step(linearDepth(gl_FragCoord.z), linearDepth(texture(u_depth_texture, screen).r) + 0.3);
    fragColor = vec4(u_rain_color * max(u_sky_brightness, 0.2), v_alpha * ring * 0.7 * visible);
}
