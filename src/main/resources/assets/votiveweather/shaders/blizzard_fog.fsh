#version 150
// Whiteout fog thickening with distance up to u_fog_end; the sky is fully fogged. Premultiplied.
uniform sampler2D u_depth;
uniform sampler2D u_dh_depth;
uniform float u_dh_active;
uniform vec3 u_fog_color;
uniform float u_intensity;
uniform float u_fog_end;
uniform vec2 u_near_far;
in vec2 v_uv;
out vec4 fragColor;
void main() {
    float d = texture(u_depth, v_uv).r;
    if (d >= 1.0 && u_dh_active > 0.5) d = texture(u_dh_depth, v_uv).r;
    float factor = 1.0;
    if (d < 1.0) {
        float n = u_near_far.x, f = u_near_far.y;
        float dist = 2.0 * n * f / (f + n - (2.0 * d - 1.0) * (f - n));
        factor = 1.0 - exp(-3.0 * dist / u_fog_end);
    }
    float a = clamp(factor * u_intensity, 0.0, 1.0);
    fragColor = vec4(u_fog_color * a, a);
}
