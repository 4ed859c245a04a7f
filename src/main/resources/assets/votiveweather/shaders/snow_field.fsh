#version 150
in vec3 v_normal;
in vec4 v_color;
in vec2 v_extra;
in vec2 v_uv;
uniform sampler2D u_tex;
uniform vec3 u_sun_dir;
uniform float u_sky_brightness;
uniform float u_time;
out vec4 fragColor;
void main() {
    vec4 tex = texture(u_tex, v_uv);
    vec3 n = normalize(v_normal);
    // Mild sun shading; packed snow a little duller.
    float shade = 0.88 + 0.12 * max(dot(n, u_sun_dir), 0.0);
    vec3 rgb = tex.rgb * v_color.rgb * shade * (1.0 - 0.08 * v_extra.y);
    // Glints: a few texels per sparkling cell twinkle over time.
    vec2 cell = floor(v_uv * 16.0);
    float h = fract(sin(dot(cell, vec2(12.9898, 78.233)) + v_extra.x * 43.0) * 43758.5453);
    float tw = max(sin(u_time * 3.0 + h * 60.0), 0.0);
    rgb += vec3(step(0.985, h) * step(0.001, v_extra.x) * tw * 0.6 * u_sky_brightness);
    fragColor = vec4(rgb, v_color.a * tex.a);
}
