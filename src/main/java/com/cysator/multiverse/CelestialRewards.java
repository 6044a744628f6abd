/*
 * Pays Training Points once per celestial body, charges alignment on every destruction, and turns
 * destroyed stars into black holes that are removed again if the star comes back. grant reads the
 * player's stats and prices the body through scaled, which is worth times the next stat cost,
 * capped by noeaReward. It then records the body id in the shared Record so no later destruction
 * pays. detonationTick spawns a tagged black hole and records the star's centre in the same
 * Record; onTick later walks those records and discards the tagged hole once the star is no longer
 * destroyed. Record lives in the overworld's saved data, so all of this survives restarts.
 */
package com.cysator.multiverse;

import com.butterjaffa.noeabosses.CelestialDestructionStyle;
import com.butterjaffa.noeabosses.DeepSpaceEntities;
import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.V095GameplayTuning;
import com.butterjaffa.noeabosses.entity.DeepSpaceBlackHoleEntity;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.cysator.CysaTor;
import com.cysator.form.SparkingServerConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Training Point rewards and Evil costs for destroying celestial bodies, paid
 * once per body, and the black holes left behind by collapsed stars.
 *
 * <p>The reward is derived from what the player's next stat costs, with
 * Noea's per-tier reward as the ceiling.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class CelestialRewards {

    private CelestialRewards() {
    }

    /**
     * Read straight from the server config on every call, so a config change takes effect
     * immediately.
     */
    public static boolean ours() {
        return SparkingServerConfig.scaledDestructionRewards();
    }

    /**
     * What destroying this body is worth, in multiples of the player's next
     * stat cost, by body kind and scaled up by tier.
     */
    static double worth(DeepSpacePlanetEntity body) {
        // Base worth by body kind, in units of the player's next stat cost; any kind outside 0 to
        // 4 is worth 6.
        double points = switch (body.getBodyKind()) {
            case 0 -> 8;
            case 1 -> 4;
            case 2 -> 16;
            case 3 -> 12;
            case 4 -> 30;
            default -> 6;
        };
        // Each tier above 1 adds 15%: tier 3 of kind 2 gives 16 × 1.3 = 20.8, while tier 0 or 1
        // keeps the base because the bonus is clamped at zero.
        return points * (1.0D + 0.15D * Math.max(0, body.getTier() - 1));
    }

    /** Noea's reward for the body, used as a ceiling only. */
    static double noeaReward(DeepSpacePlanetEntity body) {
        // Grows 2.35 times per tier from 25,000 at tier 1 before the kind multiplier, so tier 3
        // starts at 25,000 × 5.5225 ≈ 138,062; the result is clamped to one billion.
        return Math.min(1_000_000_000.0D,
                25_000.0D * Math.pow(2.35D, body.getTier() - 1)
                        * V095GameplayTuning.rewardMultiplier(body.getBodyKind()));
    }

    /**
     * Training Points for <em>this</em> player destroying <em>this</em> body:
     * the cost of the player's next stat point times the body's worth, at
     * least 100 and at most Noea's reward.
     */
    public static float scaled(StatsData data, DeepSpacePlanetEntity body) {
        // The price of the stat point the player would buy next, looked up from their current
        // total stats.
        int next = data.getSingleStatCost(data.getStats().getTotalStats());
        // An unusable stat cost falls back to a level-based unit.
        double unit = next > 0 && next < Integer.MAX_VALUE ? next : 400.0D * Math.max(1, data.getLevel());
        // The floor is applied after the ceiling, so 100 wins even when the ceiling is lower; e.g.
        // a next cost of 500 on a tier-1 kind-0 body gives 500 × 8 = 4,000, then held to at most
        // noeaReward and at least 100.
        return (float) Math.max(100.0D, Math.min(noeaReward(body), unit * worth(body)));
    }

    // ----- one first-destruction pays, forever, for everyone --------------

    /** A body already paid for can never pay again. */
    public static void markPaid(MinecraftServer server, long bodyId) {
        // Looks up the shared record, creating it empty on first use.
        Record record = Record.of(server);
        // The set's add is true only for a new id, so the record is flagged for saving only when
        // it actually changed.
        if (record.paid.add(bodyId)) {
            record.m_77762_();
        }
    }

    public static boolean hasPaid(MinecraftServer server, long bodyId) {
        // Reads the same persisted set that grant and markPaid fill, so the answer holds across
        // restarts.
        return Record.of(server).paid.contains(bodyId);
    }

    /** Grant the reward, once, for the first destruction, and the Evil cost every time. */
    public static void grant(ServerPlayer player, DeepSpacePlanetEntity body) {
        // Called before the stats lookup, so it runs even for a player without stats, who then
        // gets neither reward nor cost.
        CelestialEnd.struck(player, body);
        int tier = body.getTier();
        // Alignment cost rises by 4 per tier from 5 and stops at 35: tier 3 costs 17, tier 7 costs
        // 33, tier 8 would be 37 and is held at 35.
        int evil = Math.min(35, 5 + tier * 4);

        var stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) {
            return;
        }
        Record record = Record.of(player.f_8924_);
        // Claiming the id here makes the first destruction by a player with stats the only paid
        // one; a repeated id leaves the set unchanged and firstTime false.
        boolean firstTime = record.paid.add(body.getPlanetId());
        // Flagged for saving on every call, even when the id was already present.
        record.m_77762_();

        // Repeat destructions pay nothing but still carry the alignment cost below.
        float tp = firstTime ? scaled(stats, body) : 0.0F;
        if (tp > 0.0F) {
            stats.getResources().addTrainingPoints(tp);
        }
        // Taken on every destruction, paid or not.
        stats.getResources().removeAlignment(evil);

        if (firstTime) {
            // The first-time message carries the body's formatted required power, the rounded
            // points and the alignment cost as its arguments.
            player.m_5661_(Component.m_237110_(
                    "message.noeabosses.planet.destroyed",
                    DeepSpaceTravel.formatPower(body.getRequiredPower()), Math.round(tp), evil), false);
        } else {
            player.m_5661_(Component.m_237110_(
                            "message.cysator.celestial.destroyed_again", evil)
                    .m_130940_(ChatFormatting.GRAY), false);
        }
        // Logs the player's profile name with the body's id, kind, tier and rounded points, adding
        // a note when nothing was paid.
        CysaTor.LOGGER.info("[Celestial] {} destroyed body {} (kind {}, tier {}): {} TP{}.",
                player.m_36316_().getName(), body.getPlanetId(),
                body.getBodyKind(), tier, Math.round(tp),
                firstTime ? "" : " - destroyed before, nothing paid");
    }

    // ----- a destroyed star collapses into a black hole -------------------

    /**
     * Called during the body's detonation. Once a star's detonation reaches
     * its collapse tick, a black hole is left in its place.
     */
    public static void detonationTick(ServerLevel level, DeepSpacePlanetEntity body, int tick) {
        // Acts only for stars whose detonation tick has reached the collapse tick for their kind,
        // and only while the config allows collapse.
        if (!body.isStar() || tick < CelestialDestructionStyle.collapseTicks(body.getBodyKind())
                || !SparkingServerConfig.starsCollapseIntoBlackHoles()) {
            return;
        }
        Vec3 centre = body.getVisualCenter();
        // A black hole already near the centre means this star has collapsed.
        AABB probe = new AABB(centre, centre).m_82400_(160.0D);
        if (!level.m_45976_(DeepSpaceBlackHoleEntity.class, probe).isEmpty()) {
            return;
        }
        // The registered entity type is cast to the black-hole type so creation returns a typed
        // entity.
        @SuppressWarnings("unchecked")
        EntityType<DeepSpaceBlackHoleEntity> type = (EntityType<DeepSpaceBlackHoleEntity>)
                DeepSpaceEntities.BLACK_HOLE.get();
        var hole = type.m_20615_(level);
        // Creation can return null, in which case nothing is spawned or recorded.
        if (hole == null) {
            return;
        }
        hole.m_7678_(centre.f_82479_, centre.f_82480_, centre.f_82481_, 0.0F, 0.0F);
        // The tag lets onTick discard only holes made here, never other black holes nearby.
        hole.m_20049_(COLLAPSED_TAG);
        // If the level refuses the entity the collapse is not recorded, and a later call finds no
        // hole near the centre and tries again.
        if (!level.m_7967_(hole)) {
            return;
        }
        // Remember it, so the hole can be removed if the star is restored.
        Record record = Record.of(level.m_7654_());
        // Keyed by body id, so a second collapse of the same star replaces the remembered centre.
        record.collapsed.put(body.getPlanetId(), centre);
        record.m_77762_();

        // Only players in this level within 3,000 blocks of the centre are told.
        for (ServerPlayer observer : level.m_6907_()) {
            if (observer.m_20182_().m_82554_(centre) < 3000.0D) {
                observer.m_5661_(Component.m_237115_(
                                "message.cysator.celestial.star_collapsed")
                        .m_130940_(ChatFormatting.DARK_PURPLE), false);
            }
        }
        // Coordinates are cut to whole numbers for the log.
        CysaTor.LOGGER.info("[Celestial] Star {} collapsed into a black hole at {}, {}, {}.",
                body.getPlanetId(), (int) centre.f_82479_, (int) centre.f_82480_, (int) centre.f_82481_);
    }

    private static final String COLLAPSED_TAG = "cysator_collapsed_star";

    /**
     * Every 200 ticks, removes the black hole of each collapsed star that is
     * no longer destroyed, once its position is loaded.
     */
    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Works only on the end phase of every 200th server tick, e.g. ticks 200, 400 and 600.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 200 != 0) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Without the space level there is nowhere to look for holes.
        ServerLevel space = server.m_129880_(DeepSpaceTravel.SPACE);
        if (space == null) {
            return;
        }
        Record record = Record.of(server);
        if (record.collapsed.isEmpty()) {
            return;
        }
        var noea = DeepSpaceSavedData.get(server.m_129783_());
        // Iterates a copy because entries are removed from the live map inside the loop.
        for (var entry : Map.copyOf(record.collapsed).entrySet()) {
            // Whether the star is still destroyed comes from Noea's saved data in the overworld.
            if (noea.isPlanetDestroyed(entry.getKey())) {
                continue; // genuinely dead: the hole stays
            }
            Vec3 at = entry.getValue();
            // An unloaded position is skipped and its entry kept, so removal waits for a later
            // pass with the area loaded.
            if (!space.m_46805_(BlockPos.m_274446_(at))) {
                continue;
            }
            // Searches 64 blocks around the remembered centre, a narrower box than the 160-block
            // probe used when spawning.
            for (DeepSpaceBlackHoleEntity hole : space.m_45976_(
                    DeepSpaceBlackHoleEntity.class, new AABB(at, at).m_82400_(64.0D))) {
                if (hole.m_19880_().contains(COLLAPSED_TAG)) {
                    hole.m_146870_();
                }
            }
            // The entry is dropped even when no tagged hole was found, so each restored star is
            // handled once.
            record.collapsed.remove(entry.getKey());
            record.m_77762_();
            CysaTor.LOGGER.info("[Celestial] Star {} was restored; its black hole is gone.",
                    entry.getKey());
        }
    }

    // ----- persistence ----------------------------------------------------

    /** Which bodies have paid, which stars have collapsed, and the remains kept. */
    public static final class Record extends SavedData {

        /**
         * The saved-data name the record is stored under.
         */
        private static final String NAME = "cysator_celestial";

        /**
         * Body ids that have already paid; nothing ever removes them.
         */
        final Set<Long> paid = new HashSet<>();
        /**
         * Star id to the centre where its black hole was spawned, kept until onTick sees the star
         * restored.
         */
        final Map<Long, Vec3> collapsed = new HashMap<>();
        /** Remains, keyed by body id. */
        final Map<Long, CelestialEnd.Remains> remains = new LinkedHashMap<>();

        /**
         * Always kept in the overworld's data storage, so every dimension shares one record; it is
         * read through load or built empty on first use.
         */
        public static Record of(MinecraftServer server) {
            return server.m_129783_().m_8895_().m_164861_(
                    Record::load, Record::new, NAME);
        }

        /**
         * Same check as the static hasPaid, for callers already holding the record.
         */
        public boolean hasPaid(long bodyId) {
            return paid.contains(bodyId);
        }

        static Record load(CompoundTag tag) {
            Record record = new Record();
            // A missing "paid" key gives an empty array, so a fresh tag loads with nothing paid.
            for (long id : tag.m_128467_("paid")) {
                record.paid.add(id);
            }
            // Type 10 asks for a list of compound tags; a key holding another type gives an empty
            // list.
            ListTag list = tag.m_128437_("collapsed", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag one = list.m_128728_(i);
                record.collapsed.put(one.m_128454_("id"),
                        new Vec3(one.m_128459_("x"), one.m_128459_("y"), one.m_128459_("z")));
            }
            ListTag left = tag.m_128437_("remains", 10);
            for (int i = 0; i < left.size(); i++) {
                // Remains are keyed by their own id; a repeated id keeps the last one read.
                CelestialEnd.Remains one = CelestialEnd.Remains.load(left.m_128728_(i));
                record.remains.put(one.id(), one);
            }
            return record;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // Ids are stored as one long array, in the set's unspecified iteration order.
            tag.m_128388_("paid", paid.stream().mapToLong(Long::longValue).toArray());
            ListTag list = new ListTag();
            for (Map.Entry<Long, Vec3> entry : collapsed.entrySet()) {
                CompoundTag one = new CompoundTag();
                one.m_128356_("id", entry.getKey());
                one.m_128347_("x", entry.getValue().f_82479_);
                one.m_128347_("y", entry.getValue().f_82480_);
                one.m_128347_("z", entry.getValue().f_82481_);
                list.add(one);
            }
            tag.m_128365_("collapsed", list);
            ListTag left = new ListTag();
            // The linked map writes remains in the order they were added, and load puts them back
            // in that same order.
            for (CelestialEnd.Remains one : remains.values()) {
                left.add(one.save());
            }
            tag.m_128365_("remains", left);
            return tag;
        }
    }
}
