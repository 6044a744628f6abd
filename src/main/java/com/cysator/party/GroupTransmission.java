/*
 * Moves nearby party members and following companions along with a teleporting player, in two
 * calls around the cast. before() picks the passengers and stores them in PENDING, keyed by the
 * transmitter's UUID, together with the transmitter's dimension and position. after() removes that
 * entry and, if the transmitter ended up elsewhere, charges ki and teleports the passengers. The
 * calls must come in that order for the same player; after() without a matching before() does
 * nothing. Eligibility also consults PartySettings, GodChamberWaves, SparringService and a
 * persistent watching flag.
 */
package com.cysator.party;

import com.cysator.CysaTor;
import com.cysator.compat.CompanionsCompat;
import com.cysator.divine.GodChamberWaves;
import com.cysator.particle.GlowParticleOptions;
import com.cysator.particle.UltraParticles;
import com.cysator.sparring.SparringService;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.ITTeleportHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Instant Transmission that takes others along. {@link #before} records which party members and
 * following companions are close enough, together with the transmitter's position; {@link #after}
 * moves them next to the transmitter if the transmitter actually moved.
 *
 * <p>Who travels:
 * <ul>
 *   <li><b>Not in a party</b>, <b>Off</b> mode, or <b>Leader</b> mode used by a non-leader — only
 *       the transmitter's companions within 16 blocks;</li>
 *   <li><b>Leader</b> mode used by the leader, or <b>Everyone</b> mode — every eligible party member
 *       within the party's range, plus companions.</li>
 * </ul>
 *
 * <p>The transmitter pays a share of their max ki for each member carried; members beyond what the
 * transmitter can afford stay behind. Companions ride free.
 */
public final class GroupTransmission {

    /** Fraction of the <b>transmitter's</b> max ki billed per passenger. */
    private static final float KI_PER_PASSENGER = 0.05F;

    /** Pale gold tint of the departure flash. */
    private static final int GOLD = 0xFFE9A8;

    /** One cast's passenger list, captured before the blink and moved after it. */
    private record Departure(ResourceKey<Level> level, Vec3 from, List<ServerPlayer> passengers, List<Entity> companions) {}

    /** Pending departures by the transmitter's UUID, so several players can transmit at once. */
    private static final Map<UUID, Departure> PENDING = new ConcurrentHashMap<>();

    private GroupTransmission() {}

    // ===== before the cast: decide who travels =====

    /**
     * Works out who is close enough for the current party settings and stores them, with the
     * transmitter's current position, for {@link #after}. Nothing is cancelled and nothing is spent
     * here; if the transmitter does not move, {@link #after} moves nobody.
     */
    public static void before(ServerPlayer user) {
        // Clears any entry left from an earlier cast first, so an early return or exception below
        // leaves no stale passenger list for after().
        PENDING.remove(user.m_20148_());
        try {
            if (!PartyManager.isInParty(user)) {
                // With only the transmitter in the member list, prepare() skips everyone and
                // gathers companions only, within the 16-block default.
                prepare(user, List.of(user), PartySettings.DEFAULT_RANGE, PartySettings.get(user.f_8924_));
                return;
            }
            PartySettings s = PartySettings.get(user.f_8924_);
            UUID party = PartyManager.getPartyId(user);
            int mode = s.mode(party);
            if (mode == PartySettings.MODE_OFF) {
                prepare(user, List.of(user), PartySettings.DEFAULT_RANGE, s);
                return;
            }
            if (mode == PartySettings.MODE_LEADER && !PartyManager.isPartyLeader(user)) {
                prepare(user, List.of(user), PartySettings.DEFAULT_RANGE, s);
                return;
            }
            // range() only returns 8, 16, 32 or 64, and falls back to 16 for anything else that
            // was stored.
            prepare(user, PartyManager.getAllPartyMembers(user), s.range(party), s);
        } catch (Throwable t) {
            CysaTor.LOGGER.debug("[GroupTransmission] not prepared: {}", t.toString());
        }
    }

    /** Record who rides along, from the group they are drawn from and the range that binds them. */
    public static void prepare(ServerPlayer user, List<ServerPlayer> members, double range, PartySettings s) {
        List<ServerPlayer> nearby = new ArrayList<>();
        for (ServerPlayer m : members) {
            // The transmitter and any player in another dimension are never passengers.
            if (m == user || m.m_9236_() != user.m_9236_()) continue;
            if (m.m_20270_(user) > range || !eligible(m, s)) continue;
            nearby.add(m);
        }
        // Companions within range that follow this transmitter.
        List<Entity> companions = new ArrayList<>(user.m_9236_().m_6249_(user,
                user.m_20191_().m_82400_(range), e -> CompanionsCompat.followsPlayer(e, user)));
        // Nothing is stored when there is nobody to take, so after() returns at once for a lone
        // transmitter.
        if (nearby.isEmpty() && companions.isEmpty()) return;
        // The order matters in after(): when ki runs short the list is cut from the end, so the
        // farthest members are the ones left behind.
        nearby.sort(Comparator.comparingDouble(m -> m.m_20280_(user))); // closest first
        // after() compares against the level key and position saved here to tell whether the cast
        // moved the transmitter.
        PENDING.put(user.m_20148_(), new Departure(user.m_9236_().m_46472_(), user.m_20182_(), nearby, companions));
    }

    /**
     * Alive, not spectating, sleeping or riding, opted in, and not in a god chamber wave, a spar or
     * watching.
     */
    private static boolean eligible(ServerPlayer m, PartySettings s) {
        if (!m.m_6084_() || m.m_5833_() || m.m_5803_() || m.m_20159_()) return false;
        if (!s.comesAlong(m.m_20148_())) return false;
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, m).orElse(null);
        // A member without stats data is ineligible, as is one whose stats status is not alive.
        if (d == null || !d.getStatus().isAlive()) return false;
        return !GodChamberWaves.running(m) && !SparringService.isSparring(m.m_20148_())
                && !m.getPersistentData().m_128441_("cysator_watching");
    }

    // ===== after the cast: move them =====

    /**
     * If the transmitter actually moved and there is a prepared list, move the companions and every
     * affordable passenger to spots fanned around the transmitter, billing the transmitter's ki.
     */
    public static void after(ServerPlayer user) {
        // Removing the entry instead of reading it makes each prepared list one-shot, so an
        // unmoved cast discards it as well.
        Departure dep = PENDING.remove(user.m_20148_());
        if (dep == null) return; // nothing prepared
        // The cast did not move the transmitter, so nobody moves and nobody is charged.
        if (user.m_9236_().m_46472_() == dep.level()
                && user.m_20182_().m_82554_(dep.from()) <= 4.0D) return;

        // Each carried member costs the transmitter a share of their own max ki.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, user).orElse(null);
        // Reaching here means the transmitter changed dimension or ended more than 4 blocks away;
        // without stats data even companions stay put.
        if (stats == null) return;
        // For example, max ki 1000 gives 50 per passenger, and with 120 current ki floor(120 / 50)
        // = 2 members can be carried.
        float perPassenger = stats.getMaxEnergy() * KI_PER_PASSENGER;
        // A zero or negative max ki makes every passenger affordable and avoids dividing by zero.
        int affordable = perPassenger <= 0
                ? dep.passengers().size()
                : (int) Math.floor(stats.getResources().getCurrentEnergy() / perPassenger);

        // The departure level is looked up by its saved key and may be null; passengers are
        // matched against it, and the departure flash below is skipped when it is missing.
        ServerLevel from = user.f_8924_.m_129880_(dep.level());
        ServerLevel to = user.m_284548_();

        // Decide who the transmitter can afford to carry before spending anything; the rest stay behind.
        List<ServerPlayer> carried = new ArrayList<>();
        int stayed = 0;
        for (ServerPlayer m : dep.passengers()) {
            // Passengers no longer in the departure level or no longer alive are skipped without
            // counting toward stayed.
            if (m.m_213877_() || m.m_9236_() != from || !m.m_6084_()) continue; // left on their own
            // Once the affordable slots are filled, each remaining passenger only increments
            // stayed.
            if (carried.size() >= affordable) { stayed++; continue; }
            carried.add(m);
        }

        // Companions ride free and are placed beside the transmitter.
        int beast = 0;
        for (Entity c : dep.companions()) {
            if (c.m_213877_() || !c.m_6084_()) continue;
            // Companions go to the transmitter's side: yaw in radians plus a quarter turn, each
            // further companion turned another 0.8 radians, 2.2 blocks out.
            double bearing = user.m_146908_() * 0.017453292F + Math.PI / 2 + beast * 0.8D;
            BlockPos want = BlockPos.m_274561_(user.m_20185_() - Math.sin(bearing) * 2.2D, user.m_20186_(),
                    user.m_20189_() + Math.cos(bearing) * 2.2D);
            BlockPos safe = ITTeleportHelper.findSafeTeleportPos(to, want);
            // When no safe block is found near the wanted spot, the companion lands on the
            // transmitter's own block.
            BlockPos spot = safe != null ? safe : user.m_20183_();
            c.m_264318_(to, spot.m_123341_() + 0.5D, spot.m_123342_(), spot.m_123343_() + 0.5D,
                    Set.of(), user.m_146908_(), 0.0F);
            beast++;
        }

        // Companions have already been moved at this point, even when no player can be paid for.
        if (carried.isEmpty()) {
            // The no-ki message only shows when someone was actually turned away, not when every
            // passenger had left.
            if (stayed > 0) user.m_5661_(Component.m_237115_("message.cysator.party.it_no_ki"), true);
            return; // nobody could be paid for — the transmitter still moved alone
        }
        // The transmitter pays for everyone carried in one debit.
        stats.getResources().removeEnergy(perPassenger * carried.size());

        // i indexes the fan position, so the spread is symmetric around straight behind: with 3
        // carried, i = 0, 1 and 2 give -0.9, 0 and 0.9 radians.
        int i = 0;
        for (ServerPlayer m : carried) {
            Vec3 was = m.m_20182_();
            // Fan behind the transmitter so nobody lands stacked on the same spot.
            double spread = (i - (carried.size() - 1) / 2.0) * 0.9D;
            // Adding pi puts the spot behind the transmitter, 1.8 blocks out, closer than the
            // 2.2-block ring used for companions.
            double bearing = user.m_146908_() * 0.017453292F + Math.PI + spread;
            BlockPos want = BlockPos.m_274561_(
                    user.m_20185_() - Math.sin(bearing) * 1.8D, user.m_20186_(),
                    user.m_20189_() + Math.cos(bearing) * 1.8D);
            BlockPos safe = ITTeleportHelper.findSafeTeleportPos(to, want);
            if (safe == null) safe = user.m_20183_(); // fall back to the transmitter's own spot
            // Passengers may have mounted something since before() checked, so they are dismounted
            // first.
            if (m.m_20159_()) m.m_8127_();
            m.m_8999_(to, safe.m_123341_() + 0.5D, safe.m_123342_(), safe.m_123343_() + 0.5D, user.m_146908_(), m.m_146909_());
            // Both calls use the same coordinates and the transmitter's yaw, so each passenger
            // arrives facing the transmitter's direction and keeps their own pitch.
            m.m_7678_(safe.m_123341_() + 0.5D, safe.m_123342_(), safe.m_123343_() + 0.5D, user.m_146908_(), m.m_146909_());
            m.f_19789_ = 0.0F; // otherwise the fall is charged at the destination
            m.m_6330_(MainSounds.TP.get(), SoundSource.PLAYERS, 1.0F, 1.05F);
            // The gold flash marks where the passenger stood in the departure level, and the light
            // motes below mark the arrival.
            if (from != null) {
                from.m_8767_(new GlowParticleOptions(GOLD, 0.35F, 14),
                        was.f_82479_, was.f_82480_ + 1.0, was.f_82481_, 10, 0.25, 0.5, 0.25, 0.02);
            }
            to.m_8767_(UltraParticles.LIGHT_MOTE.get(), m.m_20185_(), m.m_20186_() + 1.0, m.m_20189_(),
                    10, 0.3, 0.6, 0.3, 0.03);
            m.m_5661_(Component.m_237110_("message.cysator.party.it_taken", user.m_5446_()), true);
            i++;
        }
        // Both counts go into the message whichever key is chosen; the some variant is used only
        // when at least one member stayed behind.
        user.m_5661_(Component.m_237110_(stayed > 0 ? "message.cysator.party.it_some" : "message.cysator.party.it_all",
                carried.size(), stayed), true);
        CysaTor.LOGGER.debug("[GroupTransmission] {} took {} party members along ({} left behind for lack of ki).",
                user.m_36316_().getName(), carried.size(), stayed);
    }
}
