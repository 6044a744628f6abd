/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.network.C2S), which cannot be had here: the character
 * creator sends the character made (race and looks) to the server, which keeps it as the player's created character (rested: ki and stamina full) and
 * sends the stats back. The mod never sends it itself; the race selection stand-in does. */
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class CreateCharacterC2S {
    private final CompoundTag character;

    public CreateCharacterC2S(Character character) { this.character = character.save(); }
    public CreateCharacterC2S(FriendlyByteBuf buf) { this.character = buf.m_130260_(); }

    public void encode(FriendlyByteBuf buf) { buf.m_130079_(character); }

    /** A player without a character gets this one when its race is loaded; a created character stays as it is. */
    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null || ConfigManager.getRaceCharacter(character.m_128461_("Race")) == null) return;
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
                if (data.getStatus().isHasCreatedCharacter()) return;
                data.getCharacter().load(character);
                data.getStatus().setHasCreatedCharacter(true);
                data.updateTransformationSkillLimits(data.getCharacter().getRace());
                data.getResources().setCurrentEnergy(data.getMaxEnergy());
                data.getResources().setCurrentStamina(data.getMaxStamina());
            });
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        });
        ctx.setPacketHandled(true);
    }
}
