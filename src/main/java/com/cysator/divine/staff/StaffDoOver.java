/*
 * Runs the staff's rewind. It refuses, without spending anything, if the player is on cooldown,
 * has no rewind history yet, or lacks ki. At a high enough tier it first gathers nearby eligible
 * party members. Then it rewinds the caster; only if that succeeds does it charge energy, start
 * the cooldown and play effects. Afterward it rewinds each gathered member and reports how many
 * came along. `keptFor` is a separate check of whether any party member has reached the party
 * tier.
 */
package com.cysator.divine.staff;

import com.cysator.divine.AngelStaff;
import com.cysator.divine.AngelStaffAccess;
import com.cysator.divine.TemporalRewind;
import com.cysator.sound.UltraSounds;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * The staff's rewind function: sends the player back in time, paying ki and starting a cooldown.
 */
public final class StaffDoOver {
    private StaffDoOver() {}

    /** From this tier the rewind also takes nearby party members. */
    public static final int PARTY_TIER = 7;
    public static final double PARTY_REACH = 8.0;

    /** Whether any member of the player's party has reached the party tier. */
    public static boolean keptFor(ServerPlayer player) {
        for (ServerPlayer member : StaffRules.party(player))
            if (AngelStaffAccess.tier(member) >= PARTY_TIER) return true;
        return false;
    }

    /** Rewind the caster and, at the party tier, every eligible party member within reach. */
    public static Outcome use(ServerPlayer player, int tier) {
        var fn = AngelStaff.Function.REWIND;
        int cd = StaffRules.cooldownLeft(player, fn.cooldownKey());
        // Checks run cheapest first, and each one refuses before any cost or cooldown is applied.
        if (cd > 0) return Outcome.refused(StaffRules.waiting(cd));
        // A negative value means no rewind is available yet; otherwise the seconds appear in the
        // final message.
        int seconds = TemporalRewind.secondsBack(player);
        if (seconds < 0) return Outcome.refused(Component.m_237115_("gui.cysator.angel_staff.status_rewind_gathering"));
        if (!StaffRules.canPay(player, fn.cost())) return Outcome.refused(StaffRules.noKi(fn));

        ServerLevel level = player.m_284548_();
        Vec3 from = player.m_20182_();
        // Members are gathered before the caster moves, so the 8-block reach (compared as a
        // squared distance, 64) is measured from where the caster stood before the rewind.
        List<ServerPlayer> party = new ArrayList<>();
        if (tier >= PARTY_TIER)
            for (ServerPlayer member : StaffRules.party(player))
                if (member.m_9236_() == level && member.m_20280_(player) <= PARTY_REACH * PARTY_REACH
                        && StaffRules.reachable(member) && StaffRules.comesAlong(member)
                        && TemporalRewind.secondsBack(member) >= 0)
                    party.add(member);

        // A blocked rewind of the caster returns here, so no ki is paid and no cooldown starts.
        if (!TemporalRewind.rewind(player))
            return Outcome.refused(Component.m_237115_("message.cysator.angel_staff.rewind_blocked"));
        StatsData data = StaffRules.stats(player);
        // The cost is a fraction of maximum energy, floored at zero: with max 1000 and a cost of
        // 0.2, 200 is removed.
        if (data != null)
            data.getResources().setCurrentEnergy(Math.max(0f,
                    data.getResources().getCurrentEnergy() - data.getMaxEnergy() * fn.cost()));
        StaffRules.startCooldown(player, fn.cooldownKey(), fn.cooldown());
        // The effect is placed at the caster's position from before the rewind.
        StaffRules.show(level, StaffRules.fx(10, player, player, from.f_82479_, from.f_82480_, from.f_82481_, 1f, 30));
        level.m_5594_(null, player.m_20183_(), UltraSounds.STAFF_DOOVER.get(), SoundSource.PLAYERS, 1.5f, 1f);

        // Only successful member rewinds are counted; a member who fails is skipped without
        // affecting the caster's result.
        int taken = 0;
        for (ServerPlayer member : party) {
            Vec3 was = member.m_20182_();
            if (TemporalRewind.rewind(member)) {
                taken++;
                StaffRules.show(level, StaffRules.fx(10, player, member, was.f_82479_, was.f_82480_, was.f_82481_, 1f, 30));
                member.m_5661_(Component.m_237110_(
                        "message.cysator.angel_staff.rewound_by", player.m_5446_()), true);
            }
        }
        // Uses the variant that includes the member count only when at least one member was taken
        // along.
        return Outcome.done(taken > 0
                ? Component.m_237110_("message.cysator.angel_staff.rewind_done_with", seconds, taken)
                : Component.m_237110_("message.cysator.angel_staff.rewind_done", seconds));
    }
}
