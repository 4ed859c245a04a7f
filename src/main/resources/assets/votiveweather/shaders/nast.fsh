#version 150
in vec2 v_local;
in vec3 v_rel;
in float v_type;
in float v_factor;
in float v_hash;
uniform vec3 u_sun_dir;
uniform float u_sky_brightness;
uniform float u_time;
out vec4 fragColor;
void main() {
    // Soft-edged cell, strongest in the middle.
    float mask = 1.0 - smoothstep(0.25, 0.5, max(abs(v_local.x), abs(v_local.y)));
    float centre = 1.0 - smoothstep(0.0, 0.7, length(v_local));
    // Sun glint on the flat crust, twinkling per cell.
    vec3 h = normalize(normalize(u_sun_dir) + normalize(-v_rel));
    float spec = pow(max(h.y, 0.0), 60.0) * step(0.0, u_sun_dir.y);
    float tw = 0.5 + 0.5 * sin(u_time * 3.0 + v_hash * 40.0);
    vec3 rgb;
    float a;
    if (v_type < 0.5) {
        // Trough: shaded bluish hollow.
        a = 0.3 * v_factor * mask * (0.5 + 0.5 * centre);
        rgb = vec3(0.55, 0.64, 0.78) * u_sky_brightness * a;
    } else {
        // Crest: glassy sheen with a glint.
        a = 0.18 * v_factor * mask;
        rgb = vec3(0.9, 0.95, 1.0) * u_sky_brightness * a
            + vec3(1.0) * (spec * 0.8 + 0.15 * tw * centre) * v_factor * mask * u_sky_brightness;
    }
    fragColor = vec4(rgb, a);
}
