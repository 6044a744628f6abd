#version 150

// Placeholder for the travel_entry program: draws nothing (fully transparent).
uniform float Burn;
uniform vec2 Center;
uniform float Heat;
uniform vec2 ScreenSize;
uniform float Seed;
uniform float Time;

out vec4 fragColor;

void main() {
    fragColor = vec4(0.0);
}
