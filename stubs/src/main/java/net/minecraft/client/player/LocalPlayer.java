/* Stand-in for Minecraft (net.minecraft.client.player), which cannot be had here: the client's own player; what it is
 * shown goes to the client's chat or action bar. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft f_108619_;
    public final ClientPacketListener f_108617_;
    private int permissionLevel;

    /** Host-facing: the client's player in its level, with its connection. */
    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.f_108619_ = minecraft;
        this.f_108617_ = connection;
    }

    /** Asks to respawn: handed to the host through the connection. */
    public void m_7583_() { if (f_108617_ != null) f_108617_.hostRespawn.run(); }

    /** The op level the server gave this player (the entity event packet's part). */
    public void m_108648_(int level) { permissionLevel = level; }

    @Override
    public boolean m_20310_(int level) { return permissionLevel >= level; }

    public float m_5675_(float partialTick) { return m_146909_(); }

    public float m_5686_(float partialTick) { return m_146908_(); }

    @Override
    public void m_213846_(Component message) { f_108619_.f_91065_.m_93076_().m_93785_(message); }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        if (actionBar) f_108619_.f_91065_.m_93063_(message, false);
        else f_108619_.f_91065_.m_93076_().m_93785_(message);
    }
}
