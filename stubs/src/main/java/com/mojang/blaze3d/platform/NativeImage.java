/* Stand-in for Minecraft (com.mojang.blaze3d.platform), which cannot be had here: a real pixel buffer (ABGR ints, as the
 * game keeps them) that reads and writes PNG through javax.imageio. Uploading to a GPU does nothing. */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    public enum Format { RGBA, RGB }

    private final Format format;
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this(Format.RGBA, width, height, clear);
    }

    public NativeImage(Format format, int width, int height, boolean clear) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Reads a PNG (or any picture javax.imageio reads). */
    public static NativeImage m_85058_(InputStream in) throws IOException {
        BufferedImage read = ImageIO.read(in);
        if (read == null) throw new IOException("Could not load image: not a picture");
        NativeImage image = new NativeImage(read.getWidth(), read.getHeight(), false);
        for (int y = 0; y < image.height; y++)
            for (int x = 0; x < image.width; x++) image.pixels[y * image.width + x] = swapRedBlue(read.getRGB(x, y));
        return image;
    }

    /** ARGB <-> ABGR (the same swap both ways). */
    private static int swapRedBlue(int c) {
        return (c & 0xFF00FF00) | ((c & 0xFF) << 16) | ((c >>> 16) & 0xFF);
    }

    public int m_84982_() { return width; }
    public int m_85084_() { return height; }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        return y * width + x;
    }

    /**
     * The game's get and set throw unless the format is RGBA; these ignore the format.
     */
    public int m_84985_(int x, int y) { return pixels[index(x, y)]; }
    public void m_84988_(int x, int y, int abgr) { pixels[index(x, y)] = abgr; }

    /**
     * The game's copy throws when the two formats differ; this one copies the overlapping rows
     * regardless.
     */
    public void m_85054_(NativeImage other) {
        int w = Math.min(width, other.width), h = Math.min(height, other.height);
        for (int y = 0; y < h; y++) System.arraycopy(other.pixels, y * other.width, pixels, y * width, w);
    }

    /** Turns the picture upside down. */
    public void m_85122_() {
        int[] row = new int[width];
        for (int y = 0; y < height / 2; y++) {
            int other = height - 1 - y;
            System.arraycopy(pixels, y * width, row, 0, width);
            System.arraycopy(pixels, other * width, pixels, y * width, width);
            System.arraycopy(row, 0, pixels, other * width, width);
        }
    }

    /**
     * Uploads nothing to any texture, only closing the image when asked.
     */
    public void m_85045_(int level, boolean close) {
        if (close) close();
    }

    public void m_85056_(File file) throws IOException { m_85066_(file.toPath()); }

    /** Writes the picture as a PNG file. */
    public void m_85066_(Path path) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) out.setRGB(x, y, swapRedBlue(pixels[y * width + x]));
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        if (!ImageIO.write(out, "png", path.toFile())) throw new IOException("no PNG writer");
    }

    /**
     * Frees nothing, so the pixels stay usable after closing; the game's image throws once closed.
     */
    @Override
    public void close() {}
}
