/* Stand-in for Minecraft (net.minecraft.server), which cannot be had here: a player's advancement progress. */
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;

/**
 * Progress lives only in memory; unlike Minecraft, a grant here gives no rewards or announcement.
 */
public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) { this.player = player; }

    public AdvancementProgress getOrStartProgress(Advancement advancement) {
        return progress.computeIfAbsent(advancement, a -> new AdvancementProgress(a));
    }

    public boolean m_135988_(Advancement advancement, String criterion) { return getOrStartProgress(advancement).grant(criterion); }
    public boolean revoke(Advancement advancement, String criterion) { return getOrStartProgress(advancement).revoke(criterion); }
}
