/* Stand-in for Minecraft (com.mojang.blaze3d.shaders), which cannot be had here: a shader uniform; the values set are kept, nothing is uploaded. */
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public class Uniform {
    private final String name;
    private float[] values = new float[0];
    private Matrix4f matrix;

    public Uniform(String name) { this.name = name; }

    public float[] values() { return values.clone(); }
    public Matrix4f matrix() { return matrix; }

    public void m_5985_(float x) { values = new float[] {x}; }
    public void m_7971_(float x, float y) { values = new float[] {x, y}; }
    public void m_5889_(float x, float y, float z) { values = new float[] {x, y, z}; }
    public void m_5805_(float x, float y, float z, float w) { values = new float[] {x, y, z, w}; }
    public void m_5679_(Matrix4f matrix) { this.matrix = new Matrix4f(matrix); }
}
