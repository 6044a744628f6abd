#version 150

// Placeholder for the end_nova program: draws nothing (fully transparent).
uniform float Amount;
uniform vec3 AxisX;
uniform vec3 AxisY;
uniform vec3 AxisZ;
uniform vec3 Center;
uniform float Fade;
uniform float Mend;
uniform float Quality;
uniform float Radius;
uniform float Seed;
uniform float Since;
uniform float Time;
uniform vec3 Tint;

out vec4 fragColor;

void main() {
    fragColor = vec4(0.0);
}
