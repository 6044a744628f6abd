#version 150

// Placeholder for the cinema_singularity program: draws nothing (fully transparent).
out vec4 fragColor;

void main() {
    fragColor = vec4(0.0);
}
