#version 150

// Placeholder for the cinema_throat program: places the vertices and nothing more.
in vec3 Position;
in vec2 UV0;

void main() {
    gl_Position = vec4(Position, 1.0);
}
