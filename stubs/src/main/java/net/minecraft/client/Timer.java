/* Stand-in for Minecraft (net.minecraft.client), which cannot be had here: the client's clock (its pace in ms per tick, and the partial tick). */
package net.minecraft.client;

public class Timer {
    public float f_92518_;
    public float f_92519_ = 1.0F;
    private float msPerTick;

    public Timer(float ticksPerSecond) {
        this.msPerTick = 1000.0F / ticksPerSecond;
    }
}
