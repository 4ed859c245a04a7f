#version 150
// Type < 0.5: soft dust dot (0.2 = snowflake); 1.0-1.4: leaf from the 25x5 atlas, variant in
// the tenths, tinted by the foliage colour; 2.0: small dark speck.
in vec2 v_uv;
in float v_age;
in float v_type;
in vec3 v_leafColor;
uniform sampler2D u_leaf_atlas;
uniform float u_sky_brightness;
uniform vec3 u_sun_direction; // (elevation, horizontal, 0)
out vec4 fragColor;
void main() {
    vec4 c;
    if (v_type < 0.5) {
        float d = 1.0 - smoothstep(0.15, 0.5, length(v_uv - 0.5));
        c = vec4(v_type > 0.1 ? vec3(1.0) : vec3(0.85, 0.8, 0.7), d * 0.7);
    } else if (v_type < 1.95) {
        float variant = floor((v_type - 1.0) * 10.0 + 0.5);
        vec4 t = texture(u_leaf_atlas, vec2((variant + v_uv.x) / 5.0, v_uv.y));
        c = vec4(t.rgb * v_leafColor, t.a);
    } else {
        c = vec4(0.3, 0.26, 0.22, 0.9);
    }
    float fade = smoothstep(0.0, 0.1, v_age) * (1.0 - smoothstep(0.75, 1.0, v_age));
    float light = u_sky_brightness * (0.8 + 0.2 * max(u_sun_direction.x, 0.0));
    if (c.a * fade < 0.01) discard;
    fragColor = vec4(c.rgb * light, c.a * fade);
}
