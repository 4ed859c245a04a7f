#version 150
// Fog of the deep fog zones seen from outside, integrated along each view ray up to the scene
// depth. Premultiplied output.
uniform sampler2D u_depth;
uniform sampler2D u_dh_depth;
uniform float u_dh_active;
uniform vec3 u_cameraPos;
uniform mat4 u_invViewProj;
uniform vec2 u_nearFar;
uniform float u_time;
uniform vec2 u_windOffset;
uniform float u_skyBrightness;
uniform vec3 u_fogColor;
uniform int u_zoneCount;
uniform vec4 u_zones[8];       // x, baseY, z, radius
uniform vec4 u_params[8];      // intensity, heightFalloff, densityMul, 0
uniform vec4 u_outsideFade[8]; // x: 0 deep inside .. 1 outside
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
    float d = texture(u_depth, v_uv).r;
    // Sky: distant terrain drawn by Distant Horizons stops the ray there.
    if (d >= 1.0 && u_dh_active > 0.5) d = texture(u_dh_depth, v_uv).r;
    vec4 p = u_invViewProj * vec4(v_uv * 2.0 - 1.0, d * 2.0 - 1.0, 1.0);
    vec3 rel = p.xyz / p.w;
    float len = min(length(rel), u_nearFar.y);
    vec3 dir = normalize(rel);

    const int STEPS = 24;
    float stepLen = len / float(STEPS);
    float tau = 0.0;
    for (int s = 0; s < STEPS; s++) {
        vec3 w = u_cameraPos + dir * (stepLen * (float(s) + 0.5));
        float n = 0.6 + 0.4 * noise((w.xz + u_windOffset) * 0.05 + vec2(u_time * 0.02));
        for (int i = 0; i < 8; i++) {
            if (i >= u_zoneCount) break;
            vec4 z = u_zones[i];
            float radial = 1.0 - smoothstep(z.w * 0.75, z.w, length(w.xz - z.xz));
            float height = exp(-max(w.y - z.y, 0.0) * u_params[i].y);
            tau += u_params[i].x * u_params[i].z * u_outsideFade[i].x * radial * height * n * stepLen * 0.03;
        }
    }
    float a = 1.0 - exp(-tau);
    fragColor = vec4(u_fogColor * mix(0.2, 1.0, u_skyBrightness) * a, a);
}
