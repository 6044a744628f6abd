/* Stand-in for Minecraft (net.minecraft.server.level), which cannot be had here: a player on the server, with its
   server, connection, game mode and advancements; teleporting moves it between the server's levels. */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl f_8906_;
    public final ServerPlayerGameMode f_8941_;
    private final PlayerAdvancements advancements = new PlayerAdvancements(this);
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private long lastActionTime = System.currentTimeMillis();
    private boolean disconnected;

    /** The host's constructor (also FakePlayer's): a player of the server standing at the level's spawn. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.f_8924_ = server;
        this.server = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
        this.f_8906_ = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    public ServerLevel serverLevel() { return m_284548_(); }

    /** Teleports to a spot in a level, moving from one level to the other when they differ. */
    public void m_8999_(ServerLevel to, double x, double y, double z, float yRot, float xRot) {
        m_8127_();
        Level from = m_9236_();
        if (from != to) {
            if (from != null) from.standInForget(this);
            setLevel(to);
            to.addDuringTeleport(this);
        }
        m_7678_(x, y, z, yRot, xRot);
        m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        // As Forge does at the end of a move into another level.
        if (from != null && from != to) net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), to.m_46472_()));
    }

    /** The respawn's part (PlayerList.m_11236_): the player is brought back whole at that spot of that level, the death
     *  undone, effects and fire gone, riding nothing. The game makes a new player entity here; the stand-in brings back this one. */
    public void hostRespawnAt(ServerLevel to, net.minecraft.core.BlockPos at) {
        m_8127_();
        f_20890_ = false;
        f_20919_ = 0;
        f_20916_ = 0;
        m_21219_();
        m_20095_();
        m_21153_(m_21233_());
        Level from = m_9236_();
        if (from != to) {
            if (from != null) from.standInForget(this);
            setLevel(to);
            to.addDuringTeleport(this);
        }
        m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
        m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
    }

    /** The tab list shows the display name; nothing to refresh here. */
    public void refreshTabListName() { }

    public boolean m_143403_(GameType mode) { return f_8941_.changeGameModeForPlayer(mode); }
    public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }
    public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }

    public boolean m_9232_() { return disconnected; }
    /** The host marks a player that logs out. */
    public void setDisconnected(boolean disconnected) { this.disconnected = disconnected; }
    public long m_8956_() { return lastActionTime; }

    public ServerStatsCounter m_8951_() { return stats; }
    public PlayerAdvancements m_8960_() { return advancements; }
    public PlayerAdvancements getAdvancements() { return advancements; }

    /** A command source for this player: its feedback goes to the player's own messages (sendSystemMessage). */
    public CommandSourceStack m_20203_() {
        int permission = f_8924_ == null ? 0 : f_8924_.m_129944_(m_36316_());
        CommandSource source = new CommandSource() {
            @Override public void m_213846_(Component message) { ServerPlayer.this.m_213846_(message); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return true; }
        };
        return new CommandSourceStack(source, m_20182_(), m_284548_(), permission,
                m_36316_().getName(), m_5446_(), f_8924_, this);
    }

    public boolean m_20310_(int level) { return f_8924_ != null && f_8924_.m_129944_(m_36316_()) >= level; }
}
