#version 150

// Placeholder for the cinema_throat program: draws nothing (fully transparent).
uniform vec3 Air;
uniform vec3 ColorA;
uniform vec3 ColorB;
uniform float Exposure;
uniform float Fade;
uniform float Iris;
uniform float Kind;
uniform float Progress;
uniform vec2 ScreenSize;
uniform float Seed;
uniform vec3 SunDir;
uniform vec2 Sway;
uniform float TanFov;
uniform float Time;
uniform float WorldSize;

out vec4 fragColor;

void main() {
    fragColor = vec4(0.0);
}
