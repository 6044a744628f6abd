#version 150

// Placeholder for the end_burst program: draws nothing (fully transparent).
uniform vec3 Air;
uniform vec4 Amounts;
uniform vec3 AxisX;
uniform vec3 AxisY;
uniform vec3 AxisZ;
uniform vec3 Center;
uniform vec3 Core;
uniform vec3 Dust;
uniform float Fade;
uniform float Great;
uniform float Layer;
uniform float Quality;
uniform float Radius;
uniform vec3 RingNormal;
uniform float Seed;
uniform float Since;
uniform vec3 SunDir;
uniform vec3 Sunlight;
uniform float Time;
uniform vec3 Tint;
uniform float Veil;

out vec4 fragColor;

void main() {
    fragColor = vec4(0.0);
}
