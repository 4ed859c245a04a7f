#version 150
in vec2 v_tv;
uniform float u_time;
uniform float u_intensity;
uniform float u_curtain_id;
out vec4 fragColor;
void main() {
    float t = v_tv.x, h = v_tv.y;
    // Green at the foot, through cyan and blue to violet at the top.
    vec3 c = mix(vec3(0.10, 0.90, 0.30), vec3(0.05, 0.75, 0.65), smoothstep(0.0, 0.4, h));
    c = mix(c, vec3(0.15, 0.40, 0.85), smoothstep(0.35, 0.75, h));
    c = mix(c, vec3(0.55, 0.15, 0.70), smoothstep(0.7, 1.0, h));
    // Moving vertical folds.
    float folds = 0.55 + 0.45 * sin(t * 90.0 + u_time * 0.6 + u_curtain_id * 2.1) * sin(t * 23.0 - u_time * 0.3);
    float a = smoothstep(0.0, 0.08, h) * pow(1.0 - h, 1.5)
            * smoothstep(0.0, 0.15, t) * smoothstep(1.0, 0.85, t);
    fragColor = vec4(c, clamp(a * folds * u_intensity * 0.8, 0.0, 1.0));
}
