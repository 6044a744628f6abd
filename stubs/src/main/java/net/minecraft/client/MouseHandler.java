/* Stand-in for Minecraft (net.minecraft.client), which cannot be had here: the mouse's place in window pixels (the host may set it). */
package net.minecraft.client;

public class MouseHandler {
    private double x;
    private double y;
    /** accumulatedDX, accumulatedDY: the mouse movement not yet turned into a look. */
    private double f_91516_;
    private double f_91517_;

    public double m_91589_() { return x; }
    public double m_91594_() { return y; }

    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** turnPlayer: turns the player by the mouse's movement (the host turns no player by mouse). */
    public void m_91523_() { }
}
