/* Stand-in for Mojang math (com.mojang.math), which cannot be had here: rotations about the X, Y and Z axes as joml quaternions. */
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    /** Positive X. */
    Axis f_252529_ = radians -> new Quaternionf().rotationX(radians);
    /** Positive Y. */
    Axis f_252436_ = radians -> new Quaternionf().rotationY(radians);
    /** Positive Z. */
    Axis f_252403_ = radians -> new Quaternionf().rotationZ(radians);

    /** A rotation by the angle in radians. */
    Quaternionf m_252961_(float radians);

    /** A rotation by the angle in degrees. */
    default Quaternionf m_252977_(float degrees) {
        return m_252961_(degrees * ((float) Math.PI / 180F));
    }
}
