#version 150
// Soft drifting puff, faded where it meets scene geometry, beyond the spawn radius and at the
// ceiling. Premultiplied output.
uniform sampler2D u_depth_texture;
uniform float u_time;
uniform vec3 u_fog_color;
uniform vec2 u_wind_offset;
uniform vec2 u_near_far;
uniform float u_fog_ceiling;
uniform float u_spawn_radius;
in vec2 v_uv;
in vec3 v_world;
in vec2 v_seed;
in float v_opacity;
in float v_centerDist;
out vec4 fragColor;

float hash(vec2 p) { return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453); }
float noise(vec2 p) {
    vec2 i = floor(p), f = fract(p);
    f = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash(i), hash(i + vec2(1.0, 0.0)), f.x),
               mix(hash(i + vec2(0.0, 1.0)), hash(i + vec2(1.0)), f.x), f.y);
}
float linearDepth(float d) {
    float n = u_near_far.x, f = u_near_far.y;
    return 2.0 * n * f / (f + n - (2.0 * d - 1.0) * (f - n));
}

void main() {
    float puff = 1.0 - smoothstep(0.2, 1.0, length(v_uv));
    float n = noise(v_uv * 2.0 + v_seed + u_wind_offset * 0.05 + vec2(u_time * 0.05, 0.0));
    vec2 screen = gl_FragCoord.xy / vec2(textureSize(u_depth_texture, 0));
    float soft = clamp((linearDepth(texture(u_depth_texture, screen).r) - linearDepth(gl_FragCoord.z)) / 4.0, 0.0, 1.0);
    float spawn = 1.0 - smoothstep(u_spawn_radius * 0.8, u_spawn_radius, v_centerDist);
    float ceiling = 1.0 - smoothstep(u_fog_ceiling - 8.0, u_fog_ceiling + 2.0, v_world.y);
    float a = clamp(v_opacity * puff * (0.5 + 0.5 * n) * soft * spawn * ceiling, 0.0, 1.0);
    fragColor = vec4(u_fog_color * a, a);
}
