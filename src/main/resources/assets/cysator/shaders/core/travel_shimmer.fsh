#version 150

// Placeholder for the travel_shimmer program: draws nothing (fully transparent).
uniform vec2 Center;
uniform vec2 Flow;
uniform vec2 Radii;
uniform vec2 ScreenSize;
uniform float Strength;
uniform float Time;

out vec4 fragColor;

void main() {
    fragColor = vec4(0.0);
}
