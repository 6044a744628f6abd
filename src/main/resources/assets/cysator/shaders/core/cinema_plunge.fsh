#version 150

// Placeholder for the cinema_plunge program: draws nothing (fully transparent).
uniform vec3 CamFwd;
uniform vec3 CamPos;
uniform vec3 CamUp;
uniform float Clock;
uniform float Debris;
uniform vec3 Drift;
uniform float Exposure;
uniform float Fade;
uniform float Fall;
uniform float Quality;
uniform vec2 ScreenSize;
uniform float TanFov;
uniform float Tidal;
uniform float Time;
uniform float ViewTan;
uniform vec3 ViewX;
uniform vec3 ViewY;
uniform vec3 ViewZ;
uniform float World;

out vec4 fragColor;

void main() {
    fragColor = vec4(0.0);
}
