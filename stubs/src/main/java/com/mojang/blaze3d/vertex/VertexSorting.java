/* Stand-in for Minecraft (com.mojang.blaze3d.vertex), which cannot be had here: an order for vertices (plain). */
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting f_276450_ = new VertexSorting() {};
    VertexSorting f_276633_ = new VertexSorting() {};
}
