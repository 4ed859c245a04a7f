#version 150
// The [-1, 1]² grid becomes a plane at the cloud base, u_halfSize blocks around the camera.
in vec2 in_uv;
uniform mat4 u_view;
uniform mat4 u_proj;
uniform vec3 u_cameraPos;
uniform float u_cloudHeight;
uniform float u_halfSize;
out vec3 v_world;
void main() {
    v_world = vec3(u_cameraPos.x + in_uv.x * u_halfSize, u_cloudHeight, u_cameraPos.z + in_uv.y * u_halfSize);
    gl_Position = u_proj * u_view * vec4(v_world - u_cameraPos, 1.0);
}
