#version 150
// Darkens the surface under it (read from the half-res scene copy) with a faint sheen, or frosts
// it in snow mode. Top faces fade out toward edges that have no wet neighbour.
uniform float u_wetness;
uniform float u_snow_mode;
uniform vec2 u_screen_size;
uniform sampler2D u_scene;
uniform sampler2D u_depth;
uniform vec2 u_near_far;
uniform float u_fog_end;
in vec2 v_local;
in vec3 v_rel;
in float v_phase;
in float v_neighbors;
in float v_top;
out vec4 fragColor;
float linearDepth(float d) {
    float n = u_near_far.x, f = u_near_far.y;
    return 2.0 * n * f / (f + n - (2.0 * d - 1.0) * (f - n));
}
void main() {
    vec2 screen = gl_FragCoord.xy / u_screen_size;
    if (linearDepth(gl_FragCoord.z) > linearDepth(texture(u_depth, screen).r) + 0.2) discard;
    float edge = 1.0;
    if (v_top > 0.5) {
        int n = int(v_neighbors + 0.5);
        if ((n & 16) == 0) edge *= smoothstep(0.0, 0.2, 0.5 - v_local.x);
        if ((n & 32) == 0) edge *= smoothstep(0.0, 0.2, 0.5 + v_local.x);
        if ((n & 64) == 0) edge *= smoothstep(0.0, 0.2, 0.5 - v_local.y);
        if ((n & 128) == 0) edge *= smoothstep(0.0, 0.2, 0.5 + v_local.y);
    }
    float fog = 1.0 - smoothstep(u_fog_end * 0.7, u_fog_end, length(v_rel));
    vec3 scene = texture(u_scene, screen).rgb;
    vec3 wet = scene * 0.55 + vec3(0.04, 0.05, 0.06) * (0.5 + v_phase);
    vec3 snow = mix(scene, vec3(0.9, 0.93, 0.97), 0.5);
    float a = u_wetness * (0.6 + 0.3 * v_phase) * edge * fog;
    fragColor = vec4(mix(wet, snow, u_snow_mode), clamp(a, 0.0, 1.0));
}
