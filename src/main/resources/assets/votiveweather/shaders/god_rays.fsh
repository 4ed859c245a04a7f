#version 150
// Light scattering: each pixel gathers the brightest sky (the sun and its glow) of the half-res
// scene copy along its line toward the sun, with decay. Additive (SRC_ALPHA, ONE).
uniform sampler2D u_scene;
uniform sampler2D u_depth;
uniform vec2 u_depth_size;
uniform vec2 u_screen_size;
uniform vec2 u_sun_screen;
uniform float u_intensity;
uniform float u_sun_height;
in vec2 v_uv;
out vec4 fragColor;
void main() {
    const int SAMPLES = 48;
    vec2 delta = (v_uv - u_sun_screen) * (0.9 / float(SAMPLES));
    vec2 uv = v_uv;
    float weight = 1.0;
    vec3 sum = vec3(0.0);
    for (int i = 0; i < SAMPLES; i++) {
        uv -= delta;
        vec2 c = clamp(uv, 0.0, 1.0);
        // Only bright sky (depth 1) lets light through.
        float sky = step(1.0, texelFetch(u_depth, ivec2(c * (u_depth_size - 1.0)), 0).r);
        vec3 s = texelFetch(u_scene, ivec2(c * (u_screen_size - 1.0)), 0).rgb;
        sum += s * smoothstep(0.7, 1.0, dot(s, vec3(0.299, 0.587, 0.114))) * sky * weight;
        weight *= 0.96;
    }
    sum *= 3.0 / float(SAMPLES);
    vec3 tint = mix(vec3(1.0, 0.72, 0.4), vec3(1.0, 0.96, 0.88), smoothstep(0.05, 0.5, u_sun_height));
    fragColor = vec4(sum * tint, clamp(u_intensity, 0.0, 1.0));
}
