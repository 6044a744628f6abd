/* Stand-in for Minecraft (net.minecraft.world), which cannot be had here: a boss bar's id, name, colour and style. */
package net.minecraft.world;

import java.util.UUID;
import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    /** Bar colours. */
    public enum BossBarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }
    /** Bar styles. */
    public enum BossBarOverlay { PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20 }

    protected final UUID id;
    protected Component f_18840_;
    protected BossBarColor f_18842_;
    protected BossBarOverlay f_18843_;

    public BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.id = id; this.f_18840_ = name; this.f_18842_ = color; this.f_18843_ = overlay;
    }
}
