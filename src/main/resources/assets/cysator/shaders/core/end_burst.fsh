#version 150

// Placeholder for the end_burst program: draws nothing (fully transparent).
out vec4 fragColor;

void main() {
    fragColor = vec4(0.0);
}
