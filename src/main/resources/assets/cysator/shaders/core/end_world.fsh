#version 150

// Placeholder for the end_world program: draws nothing (fully transparent).
uniform vec3 Air;
uniform vec3 AxisX;
uniform vec3 AxisY;
uniform vec3 AxisZ;
uniform vec4 Body;
uniform vec3 Center;
uniform float Fade;
uniform vec4 Fire;
uniform vec3 Land;
uniform vec4 Motion;
uniform vec4 Piece;
uniform vec3 PieceAxis;
uniform vec3 PieceMove;
uniform vec4 PieceRand;
uniform float Quality;
uniform float Radius;
uniform float Seed;
uniform mat4 SeedsA;
uniform mat4 SeedsB;
uniform mat4 SeedsC;
uniform mat4 SeedsD;
uniform mat4 SeedsE;
uniform mat4 SeedsF;
uniform mat4 SeedsG;
uniform vec4 Stage;
uniform vec3 Strike;
uniform vec3 SunDir;
uniform vec3 Sunlight;
uniform float Time;
uniform vec3 Water;

out vec4 fragColor;

void main() {
    fragColor = vec4(0.0);
}
