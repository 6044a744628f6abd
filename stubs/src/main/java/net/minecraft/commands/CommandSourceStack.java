/* Stand-in for Minecraft (net.minecraft.commands), which cannot be had here: who runs a command (a player or the
   server), where, with which permission level; success and failure feedback go to the source's CommandSource:
   a player's own messages (its sendSystemMessage) or the server console (MinecraftServer.consoleLines()). */
package net.minecraft.commands;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    public static final SimpleCommandExceptionType ERROR_NOT_ENTITY =
            new SimpleCommandExceptionType(new LiteralMessage("An entity is required to run this command here"));

    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permission;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permission,
                              String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(source, position, level, permission, textName, displayName, server, entity, false);
    }

    protected CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permission,
                                 String textName, Component displayName, MinecraftServer server, Entity entity, boolean silent) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permission = permission;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    public CommandSourceStack m_81325_(int permission) {
        return new CommandSourceStack(source, position, level, permission, textName, displayName, server, entity, silent);
    }

    public CommandSource source() { return source; }
    public Vec3 getPosition() { return position; }
    public ServerLevel getLevel() { return level; }
    public MinecraftServer m_81377_() { return server; }
    public Entity getEntity() { return entity; }
    public String m_81368_() { return textName; }
    public Component getDisplayName() { return displayName; }
    public int permissionLevel() { return permission; }
    @Override public boolean m_6761_(int level) { return permission >= level; }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity == null) throw ERROR_NOT_ENTITY.create();
        return entity;
    }
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }
    public ServerPlayer m_230896_() { return entity instanceof ServerPlayer player ? player : null; }

    public void m_243053_(Component message) {
        if (!silent) source.m_213846_(message);
    }
    /**
     * The informAdmins flag is ignored here. In Minecraft, when it is true and the source informs
     * admins, the message also goes to the server's operators.
     */
    public void m_288197_(Supplier<Component> message, boolean informAdmins) {
        if (!silent && source.acceptsSuccess()) source.m_213846_(message.get());
    }
    public void m_81352_(Component message) {
        if (!silent && source.acceptsFailure()) source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }

    @Override
    public Collection<String> getOnlinePlayerNames() {
        return server == null ? List.of() : List.of(server.m_6846_().getPlayerNamesArray());
    }
}
