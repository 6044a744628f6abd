/*
 * What the tournament still owes players who went offline while seated or watching: the game mode
 * and the four body flags they had before. note records it in the overworld's saved data, and the
 * login handler pays it back as soon as the player is in again, then drops the debt and the
 * watching mark left on the player.
 */
package com.cysator.tournament;

import com.cysator.CysaTor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The modes and abilities owed to players who were away when a tournament let them go. */
@Mod.EventBusSubscriber(modid = "cysator")
public final class TournamentDebts extends SavedData {

    private static final String NAME = "cysator_tournament_debts";

    /** Player id to what is owed: mode and the four flags, as written by note. */
    private final Map<UUID, CompoundTag> owed = new HashMap<>();

    private TournamentDebts() {}

    private static TournamentDebts of(MinecraftServer server) {
        ServerLevel overworld = server == null ? null : server.m_129783_();
        if (overworld == null) return null;
        return overworld.m_8895_().m_164861_(TournamentDebts::load, TournamentDebts::new, NAME);
    }

    /** Notes what a player who is offline now is owed. */
    public static void note(ServerLevel level, UUID player, String mode, boolean invulnerable,
                            boolean noGravity, boolean mayFly, boolean flying) {
        TournamentDebts debts = of(level.m_7654_());
        if (debts == null || player == null) return;
        CompoundTag debt = new CompoundTag();
        debt.m_128359_("mode", mode);
        debt.m_128379_("invulnerable", invulnerable);
        debt.m_128379_("weightless", noGravity);
        debt.m_128379_("ableToFly", mayFly);
        debt.m_128379_("flying", flying);
        debts.owed.put(player, debt);
        debts.m_77762_();
    }

    /** Pays a returning player what they are owed. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        TournamentDebts debts = of(player.m_20194_());
        if (debts == null) return;
        CompoundTag debt = debts.owed.remove(player.m_20148_());
        if (debt == null) return;
        debts.m_77762_();
        player.m_143403_(GameType.m_46402_(debt.m_128461_("mode"), GameType.SURVIVAL));
        player.m_20331_(debt.m_128471_("invulnerable"));
        player.m_20242_(debt.m_128471_("weightless"));
        // Flight is set after the game mode, which would otherwise switch it off again.
        player.m_150110_().f_35936_ = debt.m_128471_("ableToFly");
        player.m_150110_().f_35935_ = debt.m_128471_("flying");
        player.m_6885_();
        // The same state is kept on the player as a watching mark; it is settled now.
        player.getPersistentData().m_128473_("cysator_watching");
        CysaTor.LOGGER.info("[Tournament] {} was let go from the stands while away; mode and flight given back.",
                player.m_36316_().getName());
    }

    private static TournamentDebts load(CompoundTag tag) {
        TournamentDebts debts = new TournamentDebts();
        CompoundTag all = tag.m_128469_("owed");
        for (String key : all.m_128431_()) {
            try {
                debts.owed.put(UUID.fromString(key), all.m_128469_(key));
            } catch (IllegalArgumentException notAnId) {
                // A key that is not a player id is dropped.
            }
        }
        return debts;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag all = new CompoundTag();
        owed.forEach((player, debt) -> all.m_128365_(player.toString(), debt));
        tag.m_128365_("owed", all);
        return tag;
    }
}
