#version 150
// Spectral bow at about 42 degrees around the anti-solar point, on sky pixels only.
uniform vec3 u_cam_forward;
uniform vec3 u_cam_right;
uniform vec3 u_cam_up;
uniform float u_aspect;
uniform float u_tan_half_fov;
uniform vec3 u_anti_solar;
uniform float u_intensity;
uniform float u_sky_brightness;
uniform vec3 u_fog_color;
uniform sampler2D u_depth_texture;
uniform sampler2D u_dh_depth;
uniform float u_dh_active;
in vec2 v_uv;
out vec4 fragColor;
void main() {
    if (texture(u_depth_texture, v_uv).r < 1.0) discard;
    if (u_dh_active > 0.5 && texture(u_dh_depth, v_uv).r < 1.0) discard;
    vec2 ndc = v_uv * 2.0 - 1.0;
    vec3 ray = normalize(u_cam_forward + ndc.x * u_tan_half_fov * u_aspect * u_cam_right
            + ndc.y * u_tan_half_fov * u_cam_up);
    float angle = degrees(acos(clamp(dot(ray, u_anti_solar), -1.0, 1.0)));
    // 0 = violet inner edge (40.5 deg), 1 = red outer edge (42.5 deg).
    float t = (angle - 40.5) / 2.0;
    float band = smoothstep(-0.15, 0.1, t) * (1.0 - smoothstep(0.9, 1.15, t));
    if (band <= 0.0) discard;
    float hue = (1.0 - clamp(t, 0.0, 1.0)) * 0.8;
    vec3 rgb = clamp(abs(mod(hue * 6.0 + vec3(0.0, 4.0, 2.0), 6.0) - 3.0) - 1.0, 0.0, 1.0);
    rgb = mix(rgb, u_fog_color, 0.3);
    fragColor = vec4(rgb, clamp(u_intensity * u_sky_brightness * band * 0.35, 0.0, 1.0));
}
