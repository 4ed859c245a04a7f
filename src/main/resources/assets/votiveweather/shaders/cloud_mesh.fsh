#version 150
// Ray-marches a fixed-thickness cloud slab from the plane point away from the plane.
in vec3 v_world;
uniform sampler3D u_worleyTex;
uniform sampler3D u_detailTex;
uniform vec3 u_cameraPos;
uniform float u_cloudHeight;
uniform float u_halfSize;
uniform float u_cloudCoverage;
uniform float u_cloudDarkness;
uniform float u_noiseScale;
uniform float u_detailScale;
uniform float u_erosionLo;
uniform float u_erosionHi;
uniform float u_powExp;
uniform float u_extinctionMul;
uniform vec3 u_sunDir;
uniform vec3 u_sunColor;
uniform vec2 u_windOffset;
uniform float u_fogStart;
uniform float u_fogEnd;
uniform vec3 u_fogColor;
uniform float u_flashIntensity;
uniform vec2 u_flashPos;
uniform int u_markerCount;
uniform vec4 u_markerZones[8];       // x, z, radius, coverage boost
uniform vec4 u_markerCloudParams[8]; // darkness, 0, 0, 0
uniform float u_tornadoActive;
uniform vec2 u_tornadoPos;
uniform float u_tornadoDeformRadius;
uniform float u_tornadoDarkness;
uniform float u_tornadoRotation;
out vec4 fragColor;

const float THICKNESS = 48.0;
const int STEPS = 12;

void main() {
    vec3 dir = normalize(v_world - u_cameraPos);
    float coverage = u_cloudCoverage;
    float dark = u_cloudDarkness;
    for (int i = 0; i < u_markerCount; i++) {
        float k = 1.0 - smoothstep(0.5, 1.0, distance(v_world.xz, u_markerZones[i].xy) / max(u_markerZones[i].z, 1.0));
        coverage += u_markerZones[i].w * k;
        dark += u_markerCloudParams[i].x * k;
    }
    // Tornado: denser, darker clouds swirled around the funnel.
    vec2 swirl = vec2(0.0);
    if (u_tornadoActive > 0.5) {
        vec2 d = v_world.xz - u_tornadoPos;
        float k = 1.0 - smoothstep(0.0, max(u_tornadoDeformRadius, 1.0), length(d));
        float a = u_tornadoRotation * 0.2 * k;
        swirl = vec2(cos(a) * d.x - sin(a) * d.y, sin(a) * d.x + cos(a) * d.y) - d;
        coverage += 0.3 * k;
        dark += u_tornadoDarkness * k;
    }
    dark = clamp(dark, 0.0, 1.0);

    // Through the slab away from the plane, at most 600 blocks.
    vec3 m = dir.y >= 0.0 ? dir : -dir;
    float len = min(THICKNESS / max(abs(dir.y), 0.001), 600.0);
    float stepLen = len / float(STEPS);
    float trans = 1.0;
    vec3 col = vec3(0.0);
    for (int i = 0; i < STEPS; i++) {
        vec3 p = v_world + m * (stepLen * (float(i) + 0.5));
        float h = (p.y - u_cloudHeight) / THICKNESS;
        vec3 q = vec3(p.x + u_windOffset.x + swirl.x, p.y, p.z + u_windOffset.y + swirl.y) * u_noiseScale;
        float base = texture(u_worleyTex, q).r - (1.0 - coverage);
        float detail = texture(u_detailTex, q * u_detailScale).r;
        float dens = smoothstep(u_erosionLo, u_erosionHi, base + (detail - 0.5) * 0.2);
        dens = pow(dens, u_powExp) * smoothstep(0.0, 0.15, h) * (1.0 - smoothstep(0.6, 1.0, h));
        float ext = exp(-dens * u_extinctionMul * stepLen * 0.05);
        // Tops face the sun; bottoms stay grey.
        vec3 lit = u_sunColor * (0.45 + 0.55 * h) * (0.6 + 0.4 * max(u_sunDir.y, 0.0)) + vec3(0.08, 0.09, 0.11);
        col += trans * (1.0 - ext) * lit;
        trans *= ext;
    }
    float alpha = 1.0 - trans;
    col = alpha > 0.001 ? col / alpha : col;
    col *= 1.0 - 0.75 * dark;
    col += vec3(0.8, 0.85, 1.0) * u_flashIntensity * exp(-distance(v_world.xz, u_flashPos) / 150.0);

    // Clouds fog over four times the terrain fog range; the plane fades out toward its edge.
    float dist = distance(v_world.xz, u_cameraPos.xz);
    if (u_fogEnd > u_fogStart) col = mix(col, u_fogColor, 0.7 * smoothstep(u_fogStart, u_fogEnd, dist * 0.25));
    alpha *= 1.0 - smoothstep(0.3, 1.0, dist / u_halfSize);
    fragColor = vec4(col, alpha);
}
