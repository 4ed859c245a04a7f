#version 150
// Blizzard whiteout on the screen: haze stronger at the edges plus streaks scrolling with the
// wind; a held light clears a warm area in the middle.
uniform float u_veil_intensity;
uniform float u_time;
uniform vec2 u_wind_dir;
uniform vec2 u_screen_size;
uniform float u_has_lantern;
uniform float u_sky_exposure;
in vec2 v_uv;
out vec4 fragColor;

float hash(vec2 p) { return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453); }
float noise(vec2 p) {
    vec2 i = floor(p), f = fract(p);
    f = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash(i), hash(i + vec2(1.0, 0.0)), f.x),
               mix(hash(i + vec2(0.0, 1.0)), hash(i + vec2(1.0)), f.x), f.y);
}

void main() {
    vec2 p = gl_FragCoord.xy / u_screen_size.y;
    vec2 w = normalize(u_wind_dir + vec2(0.0001, 0.0));
    float along = dot(p, w), across = dot(p, vec2(-w.y, w.x));
    float streak = smoothstep(0.6, 0.95, noise(vec2(along * 3.0 - u_time * 4.0, across * 60.0)));
    float centre = length(v_uv - 0.5);
    float edge = smoothstep(0.15, 0.75, centre);
    float a = u_veil_intensity * (0.2 + 0.45 * edge + 0.3 * streak);
    float light = u_has_lantern * (1.0 - smoothstep(0.1, 0.45, centre));
    a *= u_sky_exposure * (1.0 - 0.6 * light);
    vec3 rgb = mix(vec3(0.88, 0.91, 0.96), vec3(1.0, 0.85, 0.6), 0.4 * light);
    fragColor = vec4(rgb, clamp(a, 0.0, 1.0));
}
