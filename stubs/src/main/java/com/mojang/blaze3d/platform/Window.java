/* Stand-in for Minecraft (com.mojang.blaze3d.platform), which cannot be had here: the window's sizes, with no window. */
package com.mojang.blaze3d.platform;

public class Window {
    private int width;
    private int height;
    private int guiScaledWidth;
    private int guiScaledHeight;
    private double guiScale = 1;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        m_85378_(1);
    }

    /** Host-facing: a new window size in pixels (the GUI scale is applied again by Minecraft.m_5741_). */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        m_85378_(guiScale);
    }

    /** The largest scale up to the one asked (0 = as large as fits) that leaves at least 320x240 GUI pixels. */
    public int m_85385_(int wanted, boolean forceEven) {
        int scale = 1;
        while (scale != wanted && scale < width && scale < height && width / (scale + 1) >= 320 && height / (scale + 1) >= 240)
            scale++;
        if (forceEven && scale % 2 != 0 && scale > 1) scale--;
        return scale;
    }

    public void m_85378_(double scale) {
        guiScale = scale;
        guiScaledWidth = (int) Math.ceil(width / scale);
        guiScaledHeight = (int) Math.ceil(height / scale);
    }

    public int m_85442_() { return height; }
    public int m_85443_() { return width; }
    public int m_85444_() { return height; }
    public int m_85445_() { return guiScaledWidth; }
    public int m_85446_() { return guiScaledHeight; }
    public double m_85449_() { return guiScale; }
}
