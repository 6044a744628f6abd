/* Stand-in for Minecraft (net.minecraft.client), which cannot be had here: the mouse's place in window pixels (the host may set it). */
package net.minecraft.client;

public class MouseHandler {
    private double x;
    private double y;

    public double m_91589_() { return x; }
    public double m_91594_() { return y; }

    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
