/*
 * Lets a player nap on a bed in a sanctuary, or on Beerus's planet for a Universe 7 destroyer, and
 * also places and finds those sanctuary beds. A right-click on a bed runs onUse, which passes to
 * rest; rest checks the options, rank, site, business and nap cooldown, then records a Nap in
 * NAPS. Each server tick, onTick checks every nap: a nap ends through breakOff when the player is
 * hurt or strays, and through wake when its end tick arrives. wake stamps the cooldown, restores
 * energy and may grant a dream. NAPS lives only in memory and is emptied on logout and when the
 * server stops.
 */
package com.cysator.divine;

import com.butterjaffa.noeabosses.DestroyerProgressData;
import com.butterjaffa.noeabosses.DestroyerRank;
import com.butterjaffa.noeabosses.DestroyerRoleService;
import com.cysator.CysaTor;
import com.cysator.net.UltraNoticeS2CPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Resting in a sanctuary: lie in the bed of your own sanctuary and, after the
 * nap, you wake with part of your energy restored and, when the prophecy
 * cooldown allows, a dream of the future. Moving away or being struck breaks
 * the nap. Beds in another god's sanctuary refuse.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class DestroyerRest {
    private DestroyerRest() {}

    /**
     * The bed placed for a universe is picked from this array by Math.floorMod, so any universe
     * number, even a negative one, maps to an entry.
     */
    private static final Block[] BEDS = {
            Blocks.f_50066_,
            Blocks.f_50067_,
            Blocks.f_50068_,
            Blocks.f_50017_,
            Blocks.f_50018_,
            Blocks.f_50019_,
            Blocks.f_50020_,
            Blocks.f_50023_,
            Blocks.f_50024_,
            Blocks.f_50025_,
            Blocks.f_50027_,
            Blocks.f_50028_
    };


    /**
     * A bit in the sanctuary's furnished mask, which is shared with SanctuaryBuilder. It is set
     * with OR so that other bits already in the mask are kept.
     */
    public static final int BED_FLAG = 2;


    private static Component line(String key, Object... args) {
        return Component.m_237110_("destroyer.cysator.rest." + key, args);
    }

    /**
     * One nap in progress. endsAt is a server tick count, and at is the spot the player was laid
     * on. health starts at the player's health when the nap began, and onTick raises it whenever
     * they heal.
     */
    private static final class Nap {
        final int universe;
        final long endsAt;
        final Vec3 at;
        float health;

        Nap(int universe, long endsAt, Vec3 at, float health) {
            this.universe = universe;
            this.endsAt = endsAt;
            this.at = at;
            this.health = health;
        }
    }

    /**
     * Keyed by player UUID, so a player has at most one nap at a time. Entries are never saved and
     * are lost on logout or when the server stops.
     */
    private static final Map<UUID, Nap> NAPS = new HashMap<>();


    public static boolean resting(ServerPlayer player) {
        return NAPS.containsKey(player.m_20148_());
    }


    /**
     * Place one bed in the sanctuary, once, if the option allows and a
     * standable spot is found.
     */
    public static void furnish(ServerLevel realm, int universe) {
        if (!DestroyerOptions.bed()) {
            return;
        }

        // The flag stays set even after the bed is broken, so a bed is only ever placed once. If
        // no spot was found the flag stays clear, and a later call tries again.
        if ((SanctuaryBuilder.furnished(realm, universe) & BED_FLAG) != 0) {
            return;
        }

        SanctuaryBuilder.Spots spots = SanctuaryBuilder.spots(universe);
        List<BlockPos> centres = new ArrayList<>();
        BlockPos board = BlockPos.m_274446_(Sanctuaries.place(universe, spots.board()));
        BlockPos arrival = BlockPos.m_274446_(Sanctuaries.place(universe, spots.arrival()));
        // There are 8 offsets around the board and the same 8 doubled around the arrival, for 16
        // foot candidates tried in list order. For example, the board gets (-3,0) and the arrival
        // gets (-6,0).
        int[][] around = {{-3, 0}, {3, 0}, {0, -3}, {-5, 2}, {5, 2}, {0, 3}, {-6, -2}, {6, -2}};
        for (int[] offset : around) {
            centres.add(board.m_7918_(offset[0], 0, offset[1]));
        }

        for (int[] offset : around) {
            centres.add(arrival.m_7918_(offset[0] * 2, 0, offset[1] * 2));
        }

        Block bed = BEDS[Math.floorMod(universe, BEDS.length)];
        for (BlockPos foot : centres) {
            // Each candidate foot is tried with each horizontal facing, with the head one block
            // that way. The first pair where both blocks are standable gets the bed, so at most
            // one bed is placed per call.
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                BlockPos head = foot.m_121945_(facing);
                if (standable(realm, foot) && standable(realm, head)) {
                    BlockState footState = bed.m_49966_()
                            .m_61124_(BedBlock.f_54117_, facing)
                            .m_61124_(BedBlock.f_49440_, BedPart.FOOT);
                    BlockState headState = bed.m_49966_()
                            .m_61124_(BedBlock.f_54117_, facing)
                            .m_61124_(BedBlock.f_49440_, BedPart.HEAD);
                    realm.m_7731_(foot, footState, 18);
                    realm.m_7731_(head, headState, 18);
                    SanctuaryBuilder.furnished(realm, universe, SanctuaryBuilder.furnished(realm, universe) | BED_FLAG);
                    CysaTor.LOGGER.info("[Sanctuary] The bed of Universe {}'s sanctuary stands at {}.",
                            universe,
                            foot.m_123344_());
                    return;
                }
            }
        }
    }

    /**
     * Read straight from the world: whether a bed stands inside this
     * sanctuary. Scans a band around each spot, so a broken bed is seen
     * broken and restored by hand is seen to return — never a flag that
     * could disagree with the world.
     */
     public static boolean bedStands(ServerLevel realm, int universe) {
        // Searches a 29 by 29 by 6 box around both the board and the arrival. Blocks in chunks
        // that are not loaded count as no bed, so an unloaded sanctuary reads false. Either half
        // of a bed is enough.
        SanctuaryBuilder.Spots spots = SanctuaryBuilder.spots(universe);
        for (BlockPos centre : new BlockPos[] {
                BlockPos.m_274446_(Sanctuaries.place(universe, spots.board())),
                BlockPos.m_274446_(Sanctuaries.place(universe, spots.arrival()))
        }) {
            for (int dx = -14; dx <= 14; dx++) {
                for (int dz = -14; dz <= 14; dz++) {
                    for (int dy = -2; dy <= 3; dy++) {
                        BlockPos at = centre.m_7918_(dx, dy, dz);
                        if (realm.m_7726_().m_7131_(at.m_123341_() >> 4, at.m_123343_() >> 4) == null
                                || !(realm.m_8055_(at).m_60734_() instanceof BedBlock)) {
                            continue;
                        }

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /** Where the foot of the bed stands now near the board, read from the
     *  world, or null when none does. */
     public static BlockPos bedAt(ServerLevel realm, int universe) {
        // Only the box around the board is searched, not the one around the arrival, and only the
        // FOOT half counts. With dx outermost from -14, the match with the smallest x is the one
        // returned.
        SanctuaryBuilder.Spots spots = SanctuaryBuilder.spots(universe);
        BlockPos centre = BlockPos.m_274446_(Sanctuaries.place(universe, spots.board()));
        for (int dx = -14; dx <= 14; dx++) {
            for (int dz = -14; dz <= 14; dz++) {
                for (int dy = -2; dy <= 3; dy++) {
                    BlockPos at = centre.m_7918_(dx, dy, dz);
                    if (realm.m_7726_().m_7131_(at.m_123341_() >> 4, at.m_123343_() >> 4) == null
                            || !(realm.m_8055_(at).m_60734_() instanceof BedBlock)
                            || realm.m_8055_(at).m_61143_(BedBlock.f_49440_)
                            != BedPart.FOOT) {
                        continue;
                    }

                    return at;
                }
            }
        }

        return null;
    }

    /**
     * The spot must be in a loaded chunk, with air there and air above it so there is headroom.
     * The block below must have a sturdy top face, and the spot must hold no fluid.
     */
    private static boolean standable(ServerLevel realm, BlockPos pos) {
        if (realm.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null) {
            return false;
        }

        BlockPos below = pos.m_7495_();
        return realm.m_8055_(pos).m_60795_()
                && realm.m_8055_(pos.m_7494_()).m_60795_()
                && realm.m_8055_(below).m_60783_(realm, below, Direction.UP)
                && realm.m_6425_(pos).m_76178_();
    }


    /**
     * Runs at HIGH priority so it can cancel the bed use before lower-priority handlers see it.
     * Client-side events and non-server players are ignored.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        BlockState state = event.getLevel().m_8055_(event.getPos());
        if (!(state.m_60734_() instanceof BedBlock)) {
            return;
        }

        // Beds matter in a sanctuary, and on Beerus's planet for a Universe 7 destroyer.
        boolean sanctuary = Sanctuaries.siteOf(player) != 0;
        int own;
        try {
            // If universeOf throws, the player is treated as having no universe. They then get the
            // household refusal in rest rather than an error.
            own = DestroyerDomains.universeOf(player);
        }
        catch (RuntimeException notReady) {
            own = 0;
        }

        boolean beerus = own == 7 && BeerusPlanet.isOn(player);
        if (!sanctuary && !beerus) {
            return;
        }

        // The bed is cancelled for both hands, so a normal bed use never runs here. Only the
        // main-hand event goes on to rest, so one click cannot start two naps.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        // Off a sanctuary, the only way to get here is the Beerus case, so the site passed is the
        // player's own universe, 7.
        rest(player, event.getPos(), own, sanctuary ? Sanctuaries.siteOf(player) : own);
    }

    private static void rest(ServerPlayer player, BlockPos bed, int own, int site) {
        MinecraftServer server = player.f_8924_;
        if (resting(player)) {
            return;
        }

        if (!DestroyerOptions.nap()) {
            player.m_5661_(line("off"), true);
            return;
        }

        DestroyerRank rank = own == 0 ? DestroyerRank.NONE : DestroyerDomains.rank(player);
        if (rank == DestroyerRank.NONE) {
            // A site of 0 names the god of Universe 7, matching the Beerus's planet case.
            player.m_5661_(line("household", Domains.of(site == 0 ? 7 : site).god().display()), true);
            return;
        }

        if (site != own) {
            player.m_5661_(line("not_yours",
                    Domains.of(site).god().display(),
                    Domains.of(own).god().display()), true);
            return;
        }

        if (DestroyerDomains.occupied(player)) {
            player.m_5661_(Component.m_237115_("destroyer.cysator.refuse.busy"), true);
            return;
        }

        long now = System.currentTimeMillis();
        DestroyerLedger ledger = DestroyerLedger.get(server);
        CompoundTag one = ledger.of("dreams", player.m_20148_());
        // napAt is a wall-clock stamp in milliseconds written by wake, and a missing stamp reads
        // as 0, meaning no earlier nap. For example, with 30 minutes set and a nap 10 minutes ago,
        // wait is 1,200,000 ms. Adding 59,999 before dividing rounds up, so the message shows 20
        // minutes, and even 1 ms left shows 1.
        long wait = DestroyerOptions.napMinutes() * 60_000L - (now - one.m_128454_("napAt"));
        if (one.m_128454_("napAt") > 0 && wait > 0) {
            player.m_5661_(line("not_sleepy", (wait + 59_999L) / 60_000L), true);
            return;
        }

        // The nap length is counted in server ticks, 20 per second. With 10 seconds set, it ends
        // 200 ticks from now.
        long end = server.m_129921_() + DestroyerOptions.napSeconds() * 20L;
        // The player is placed at the centre of the clicked block, 0.6 above its base. Their yaw
        // is kept, their pitch is set to 0, and their motion is zeroed.
        Vec3 at = new Vec3(bed.m_123341_() + 0.5, bed.m_123342_() + 0.6, bed.m_123343_() + 0.5);
        // Lay the player on the bed and hold them still for the nap.
        player.m_8999_(player.m_284548_(), at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), 0f);
        player.m_20256_(Vec3.f_82478_);
        // Both effects last 30 ticks longer than the nap, so they never run out before wake or
        // breakOff removes them. The second effect uses amplifier 6.
        int ticks = DestroyerOptions.napSeconds() * 20 + 30;
        player.m_7292_(new MobEffectInstance(MobEffects.f_216964_, ticks, 0, false, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, 6, false, false, false));
        // The health stored here is the baseline that onTick compares against to tell whether the
        // player was hurt.
        NAPS.put(player.m_20148_(), new Nap(own, end, at, player.m_21223_()));
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_276532_,
                SoundSource.PLAYERS, 0.8f, 0.6f);
        UltraNoticeS2CPacket.send(player, "destroyer_nap", 0x95a1b8, 2,
                Component.m_237115_("notice.cysator.destroyer.nap.head"),
                Component.m_237110_("notice.cysator.destroyer.nap.line", Domains.of(own).god().display()),
                0, 0f);
    }

    /**
     * why picks the suffix of the notice's translation key, and the callers pass "hurt" or
     * "moved". Unlike wake, this does not stamp napAt, so a broken nap starts no cooldown.
     */
    private static void breakOff(ServerPlayer player, Nap nap, String why) {
        NAPS.remove(player.m_20148_());
        player.m_21195_(MobEffects.f_216964_);
        player.m_21195_(MobEffects.f_19597_);
        UltraNoticeS2CPacket.send(player, "destroyer_nap", 0x95a1b8, 6,
                Component.m_237115_("notice.cysator.destroyer.nap_broken.head"),
                Component.m_237115_("notice.cysator.destroyer.nap_broken.line_" + why));
    }


    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || NAPS.isEmpty()) {
            return;
        }

        MinecraftServer server = event.getServer();
        long tick = server.m_129921_();
        // Iterates over a copy of the keys, because breakOff, wake and the removals below delete
        // entries from NAPS during the loop.
        for (UUID id : new ArrayList<>(NAPS.keySet())) {
            Nap nap = NAPS.get(id);
            ServerPlayer player = server.m_6846_().m_11259_(id);
            // A player who is offline or dead is dropped quietly, with no notice and no effect
            // removal.
            if (player == null || !player.m_6084_()) {
                NAPS.remove(id);
                continue;
            }

            // A fall of more than 0.01 below the highest health seen counts as being hurt. The
            // record is raised only after this check, so after healing from 10 to 14, a drop to 13
            // breaks the nap.
            if (player.m_21223_() < nap.health - 0.01f) {
                breakOff(player, nap, "hurt");
                continue;
            }

            nap.health = Math.max(nap.health, player.m_21223_());
            // The squared distance is compared with 9, so straying more than 3 blocks from the bed
            // breaks the nap. So does leaving both the sanctuary and Beerus's planet.
            if (player.m_20182_().m_82557_(nap.at) > 9.0
                    || Sanctuaries.siteOf(player) == 0 && !BeerusPlanet.isOn(player)) {
                breakOff(player, nap, "moved");
                continue;
            }

            if (tick >= nap.endsAt) {
                wake(server, player, nap);
            }
            else if (tick % 20 == 0) {
                long left = nap.endsAt - tick;
                // For example, with 10 seconds set and 50 ticks left, progress is 1 - 50/200 =
                // 0.75. The max with 0 keeps the bar from going negative if the nap length option
                // grows during a nap.
                float progress = 1f - (float) left / (DestroyerOptions.napSeconds() * 20L);
                player.m_284548_().m_8767_(ParticleTypes.f_123758_,
                        player.m_20185_(), player.m_20186_() + 1.2, player.m_20189_(), 2, 0.3, 0.3, 0.3, 0);
                UltraNoticeS2CPacket.send(player, "destroyer_nap", 0x95a1b8, 2,
                        Component.m_237115_("notice.cysator.destroyer.nap.head"),
                        Component.m_237110_("notice.cysator.destroyer.nap.line", Domains.of(nap.universe).god().display()),
                        0, Math.max(0f, progress));
            }
        }
    }


    /**
     * Wakes the player at once as if from a finished nap. With
     * {@code force}, the prophecy cooldown is reset first so a dream comes.
     */
    public static boolean restNow(ServerPlayer player, boolean force) {
        // Unlike rest, this skips the nap option, the site, business and cooldown checks. Any nap
        // already running for the player is ended by wake.
        int own = DestroyerDomains.universeOf(player);
        if (own == 0 || DestroyerDomains.rank(player) == DestroyerRank.NONE) {
            return false;
        }

        if (force) {
            DestroyerLedger ledger = DestroyerLedger.get(player.f_8924_);
            // The ledger's prophecyAt stamp is set to 0 before waking.
            ledger.of("dreams", player.m_20148_()).m_128356_("prophecyAt", 0L);
            ledger.touch();
        }

        // This Nap is made only to carry the universe into wake. It is never put in NAPS, and its
        // endsAt is never read.
        wake(player.f_8924_, player, new Nap(own, 0, player.m_20182_(), player.m_21223_()));
        return true;
    }

    private static void wake(MinecraftServer server, ServerPlayer player, Nap nap) {
        NAPS.remove(player.m_20148_());
        player.m_21195_(MobEffects.f_216964_);
        player.m_21195_(MobEffects.f_19597_);
        long now = System.currentTimeMillis();
        DestroyerLedger ledger = DestroyerLedger.get(server);
        CompoundTag one = ledger.of("dreams", player.m_20148_());
        // Stamping the wall-clock time here starts the cooldown that rest checks.
        one.m_128356_("napAt", now);
        ledger.touch();
        Domains.Domain domain = Domains.of(nap.universe);
        DestroyerRank rank = DestroyerDomains.rank(player);
        int gained = 0;
        if (rank == DestroyerRank.APPRENTICE || rank == DestroyerRank.DESTROYER) {
            DestroyerProgressData progress = DestroyerProgressData.get(player);
            if (!progress.futureSchema()) {
                int cap = DestroyerRoleService.energyCap(rank);
                // The gain is napEnergyPercent of the cap, but at least 1, and the total is
                // capped. For example, with a cap of 1000, 25 percent and energy at 900, the
                // target is min(1000, 1150) = 1000 and the gain is 100. With a cap of 3, 75/100
                // rounds to 0, so the gain is raised to 1.
                int target = Math.min(cap, progress.destructionEnergy() + Math.max(1, cap * DestroyerOptions.napEnergyPercent() / 100));
                gained = Math.max(0, target - progress.destructionEnergy());
                if (gained > 0) {
                    // Energy is saved and synced only when something was gained. A player already
                    // at the cap gets no chip in the notice.
                    DestroyerProgressData.save(player, progress.energy(target, cap, player.m_284548_().m_46467_()));
                    DestroyerRoleService.sync(player, -1, false, "");
                }
            }
        }

        player.m_284548_().m_8767_(ParticleTypes.f_123810_,
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 14, 0.4, 0.6, 0.4, 0.02);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 1.0f, 0.9f);
        // A dream comes only when prophecies are on and their cooldown has passed.
        Component head = Component.m_237110_("notice.cysator.destroyer.dream.head", domain.god().display());
        boolean dreamt = false;
        long last = DestroyerProphecy.last(server, player.m_20148_());
        long wait = DestroyerOptions.prophecyMinutes() * 60_000L - (now - last);
        Component words;
        // With prophecies off, the text is simply "rested". With them on, a last stamp above 0 and
        // cooldown still running, the text shows the minutes left, rounded up as in rest.
        // Otherwise a dream is made and kept, which the next check reads through last.
        if (!DestroyerOptions.prophecy() || last > 0 && wait > 0) {
            words = DestroyerOptions.prophecy()
                    ? line("nothing_new", domain.god().display(), (wait + 59_999L) / 60_000L)
                    : line("rested");
        } else {
            DestroyerProphecy.Dream dream = DestroyerProphecy.dream(server, player, nap.universe);
            DestroyerProphecy.keep(server, player.m_20148_(), dream);
            words = DestroyerProphecy.words(dream, nap.universe);
            dreamt = true;
        }

        CysaTor.LOGGER.info("[Destroyer] {} rested in the sanctuary of Universe {}: energy +{}, {}.",
                player.m_36316_().getName(), nap.universe, gained,
                dreamt ? "a dream" : "no dream");
        Component[] chips = gained > 0
                ? new Component[] {Component.m_237110_("notice.cysator.destroyer.chip.energy", gained)}
                : new Component[0];
        // The dreamt flag is sent as 1 or 0, and the chips array is empty when no energy was
        // gained.
        UltraNoticeS2CPacket.send(player, "destroyer_nap", 0x58b3ff, 0,
                head, words, dreamt ? 1 : 0, -1f, chips);
        DestroyerViews.refresh(player);
    }


    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the nap without removing its effects.
        NAPS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        NAPS.clear();
    }
}
