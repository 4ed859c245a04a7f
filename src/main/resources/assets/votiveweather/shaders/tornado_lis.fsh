#version 150
in vec2 v_uv;
in vec2 v_extraUV;
in vec3 v_normal;
in float v_h;
in float v_dist;
uniform sampler2D u_normalTex;
uniform sampler2D u_gradientTex;
uniform sampler2D u_cloudTex;
uniform vec3 u_sunDir;
uniform vec3 u_sunColor;
uniform vec3 u_fogColor;
uniform float u_darkness;
uniform float u_strength;
uniform float u_time;
uniform float u_layerAlpha;
uniform float u_uvScrollV;
uniform float u_innerTopFade;
out vec4 fragColor;
void main() {
    vec2 uv = v_uv + vec2(0.0, u_uvScrollV);
    vec4 nt = texture(u_normalTex, uv);
    // Texture normal (x, y) bends the mesh normal around and along the funnel.
    vec3 n = normalize(v_normal + vec3(nt.r - 0.5, nt.g - 0.5, 0.0));
    float cloud = texture(u_cloudTex, v_extraUV + vec2(u_time * 0.01, u_uvScrollV)).r;
    vec3 base = texture(u_gradientTex, vec2(0.5, v_h)).rgb * vec3(0.62, 0.6, 0.58);
    float light = 0.45 + 0.55 * max(dot(n, normalize(u_sunDir)), 0.0);
    vec3 col = base * u_sunColor * light * (1.0 - 0.5 * u_darkness * u_strength) * (0.8 + 0.2 * cloud);
    col = mix(col, u_fogColor, smoothstep(96.0, 640.0, v_dist) * 0.6);
    // Soft at both ends of each mesh (v 0..1): the tip, the cloud base, the ribbon edges.
    float a = nt.a * u_layerAlpha * (0.7 + 0.3 * cloud) * smoothstep(0.0, 0.05, v_uv.y) * (1.0 - smoothstep(0.8, 1.0, v_uv.y));
    if (u_innerTopFade >= 0.0) a *= 1.0 - smoothstep(u_innerTopFade - 0.12, u_innerTopFade, v_h);
    fragColor = vec4(col, a);
}
