/* Stand-in for Minecraft (net.minecraft.server.level), which cannot be had here: a boss bar shown to a set of players. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/**
 * Keeps its players only in a list; unlike Minecraft, adding, removing or hiding sends no packets.
 */
public class ServerBossEvent extends BossEvent {
    private final List<ServerPlayer> players = new ArrayList<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay) {
        super(java.util.UUID.randomUUID(), name, color, overlay);
    }

    public void m_6543_(ServerPlayer player) { if (!players.contains(player)) players.add(player); }
    public void m_6539_(ServerPlayer player) { players.remove(player); }
    public void m_7706_() { players.clear(); }
    public Collection<ServerPlayer> m_8324_() { return Collections.unmodifiableList(players); }
    public void m_8321_(boolean visible) { this.visible = visible; }
    public boolean isVisible() { return visible; }
}
