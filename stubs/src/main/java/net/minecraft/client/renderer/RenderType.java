/* Stand-in for Minecraft (net.minecraft.client.renderer), which cannot be had here: a render type by name (plain). */
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private final String name;

    protected RenderType(String name) { this.name = name; }

    /**
     * Only a name, used by toString; no draw state is set, unlike the game's render types.
     */
    private static RenderType of(String kind, Object texture) { return new RenderType(kind + "(" + texture + ")"); }

    public static RenderType m_110458_(ResourceLocation texture) { return of("m_110458_", texture); }
    public static RenderType m_110470_(ResourceLocation texture) { return of("m_110470_", texture); }
    public static RenderType m_110488_(ResourceLocation texture) { return of("m_110488_", texture); }
    public static RenderType m_110497_(ResourceLocation texture) { return of("m_110497_", texture); }
    public static RenderType m_234338_(ResourceLocation texture) { return of("m_234338_", texture); }
    public static RenderType m_110502_() { return new RenderType("m_110502_"); }
    public static RenderType m_269166_() { return new RenderType("m_269166_"); }
    public static RenderType m_285907_() { return new RenderType("m_285907_"); }

    @Override public String toString() { return name; }
}
