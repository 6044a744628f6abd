#version 150

// Placeholder for the travel_wormhole program: draws nothing (fully transparent).
uniform vec2 Bend;
uniform vec2 Center;
uniform vec3 DestA;
uniform vec3 DestB;
uniform float Exposure;
uniform float Fade;
uniform float Far;
uniform vec3 HomeA;
uniform vec3 HomeB;
uniform float Iris;
uniform float Length;
uniform float Near;
uniform float Open;
uniform float Quality;
uniform vec2 ScreenSize;
uniform float Seed;
uniform float Speed;
uniform float Spool;
uniform float Stress;
uniform vec2 Sway;
uniform float TanFov;
uniform float Time;
uniform float Travel;
uniform float World;

out vec4 fragColor;

void main() {
    fragColor = vec4(0.0);
}
