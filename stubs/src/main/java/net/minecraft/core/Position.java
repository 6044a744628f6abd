/* Stand-in for Minecraft (net.minecraft.core), which cannot be had here: real integer positions and directions. */
package net.minecraft.core;

/** A point with double coordinates (Vec3 implements it). */
public interface Position {
    double m_7096_();
    double m_7098_();
    double m_7094_();
}
