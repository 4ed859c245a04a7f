#version 150
in vec2 v_uv;
in vec3 v_light;
in float v_age;
in float v_alpha;
in float v_ember;
in float v_seed;
in float v_column;
in float v_radius;
in float v_dist;
uniform sampler2D u_depth_texture;
uniform float u_soft_depth;
uniform vec2 u_near_far;
uniform float u_time;
uniform float u_far_max;
uniform vec3 u_sun_dir;
uniform vec2 u_sun_billboard;
uniform float u_sky_brightness;
uniform vec3 u_fog_color;
uniform vec2 u_fog_range;
uniform float u_texel;
uniform float u_alpha_levels;
uniform float u_dither;
uniform vec2 u_cells;
uniform float u_cold;
uniform float u_wet;
out vec4 fragColor;

float linearDepth(float z) {
    float n = u_near_far.x, f = u_near_far.y;
    return 2.0 * n * f / (f + n - (z * 2.0 - 1.0) * (f - n));
}

void main() {
    vec2 uv = v_uv;
    // Pixelated look: snap to a grid of texel-sized cells.
    if (u_texel > 0.0) {
        float cells = clamp(2.0 * v_radius / u_texel, u_cells.x, u_cells.y);
        uv = (floor((uv * 0.5 + 0.5) * cells) + 0.5) / cells * 2.0 - 1.0;
    }
    float s = 0.8 + 0.2 * sin(uv.x * 4.0 + v_seed * 6.0 + u_time * 0.5) * sin(uv.y * 3.0 - v_seed * 3.0 + u_time * 0.4);
    if (v_column > 0.5) {
        // Column: soft across, fading in at the vent and out toward the top.
        s *= (1.0 - uv.x * uv.x) * smoothstep(-1.0, -0.8, uv.y) * (1.0 - smoothstep(-0.2, 1.0, uv.y));
    } else {
        s *= (1.0 - smoothstep(0.3, 1.0, length(uv)))
           * smoothstep(0.0, 0.1, v_age) * (1.0 - smoothstep(0.6, 1.0, v_age));
    }
    // Density in a few dithered steps.
    float dither = fract(sin(dot(floor(gl_FragCoord.xy), vec2(12.9898, 78.233))) * 43758.5453) - 0.5;
    float levels = max(u_alpha_levels, 1.0);
    s = clamp(floor(s * levels + 0.5 + dither * u_dither) / levels, 0.0, 1.0);
    float a = s * v_alpha * (1.0 - smoothstep(u_far_max * 0.8, u_far_max, v_dist));
    // Soft against the scene behind.
    if (u_soft_depth > 0.5) {
        float scene = linearDepth(texture(u_depth_texture, gl_FragCoord.xy / vec2(textureSize(u_depth_texture, 0))).r);
        a *= clamp((scene - linearDepth(gl_FragCoord.z)) / max(v_radius, 0.25), 0.0, 1.0);
    }
    if (a <= 0.0) discard;
    // Grey smoke (steam whiter), lit by the lightmap, brighter on the sun side.
    vec3 col = v_ember < 0.0 ? vec3(0.88, 0.9, 0.93) : vec3(0.6, 0.6, 0.62);
    col *= v_light * (0.85 + 0.2 * max(dot(uv, u_sun_billboard), 0.0) * max(u_sun_dir.y, 0.0) * u_sky_brightness);
    col = mix(col, col * vec3(0.92, 0.97, 1.06), u_cold) * (1.0 - 0.15 * u_wet);
    // Embers glow near the puff's core.
    col += vec3(1.0, 0.45, 0.12) * max(v_ember, 0.0) * max(1.0 - length(uv), 0.0);
    col = mix(col, u_fog_color, smoothstep(u_fog_range.x, u_fog_range.y, v_dist));
    fragColor = vec4(col, a);
}
