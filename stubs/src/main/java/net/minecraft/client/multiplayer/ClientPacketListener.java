/* Stand-in for Minecraft (net.minecraft.client.multiplayer), which cannot be had here: the client's connection; a
 * command or chat line typed is handed to the host, which runs it on the server as the player. */
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public class ClientPacketListener {
    private final Consumer<String> commands;
    private final Consumer<String> chat;
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    /** Host-facing: what the player's respawn request does (by default nothing). */
    public Runnable hostRespawn = () -> {};

    /** Host-facing: commands (without the slash) and chat lines go to these. */
    public ClientPacketListener(Consumer<String> commands, Consumer<String> chat) {
        this.commands = commands;
        this.chat = chat;
    }

    /** Host-facing: a player in the tab list. */
    public void addPlayer(PlayerInfo info) { players.put(info.m_105312_().getId(), info); }
    public void removePlayer(UUID id) { players.remove(id); }

    public void m_246623_(String command) { commands.accept(command.startsWith("/") ? command.substring(1) : command); }
    public void m_246175_(String message) { chat.accept(message); }

    public PlayerInfo m_104949_(UUID id) { return players.get(id); }
}
