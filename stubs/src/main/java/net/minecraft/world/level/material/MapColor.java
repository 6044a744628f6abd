/* Stand-in for Minecraft (net.minecraft.world.level.material), which cannot be had here: a map colour by id
   (the colours the mod names; a plain grey ramp, not the game's palette). */
package net.minecraft.world.level.material;

public class MapColor {
    private static final MapColor[] BY_ID = new MapColor[64];

    public static final MapColor f_283808_ = new MapColor(0, 0);
    public static final MapColor f_283947_ = new MapColor(1, 0x707070);
    public static final MapColor f_283824_ = new MapColor(2, 0x404040);
    public static final MapColor f_283915_ = new MapColor(3, 0x909090);
    public static final MapColor f_283762_ = new MapColor(4, 0xB0B0B0);

    public final int f_283805_;
    public final int f_283871_;

    private MapColor(int id, int colour) {
        this.f_283805_ = id;
        this.f_283871_ = colour;
        BY_ID[id] = this;
    }

    public static MapColor m_284175_(int id) {
        MapColor c = id >= 0 && id < BY_ID.length ? BY_ID[id] : null;
        return c == null ? f_283808_ : c;
    }
}
