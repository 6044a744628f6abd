/*
 * Rolls, on each kill made by a bio-android player, for one more level of a race's strain skill,
 * and grants that level with its forms fully mastered. onDeath filters the kill, then assimilate
 * sorts the victim into a player case, a quest-foe case or a wild case. Each case sets the race, a
 * level ceiling and a base chance. The shared steps then check the gain cooldown, scale the chance
 * down by recent attempts and by the target level, log the attempt in a per-player ledger and
 * roll. The ledger comes from ledger() and goes back through save() on every path that changed it,
 * and onLogin re-applies masteries for strains already held.
 */
package com.cysator.genome;

import com.cysator.CysaTor;
import com.cysator.form.SparkingServerConfig;
import com.cysator.net.UltraNoticeS2CPacket;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Lets bio-androids assimilate race strains from what they kill. */
@Mod.EventBusSubscriber(modid = "cysator")
public final class GenomeEvents {

    /**
     * Highest strain level per race; LEVEL_FACTOR is indexed from 1 to this value.
     */
    public static final int LEVELS = 3;

    private static final String ROOT = "cysator_genome";
    /**
     * One hour in milliseconds; every cooldown and window below is compared against
     * System.currentTimeMillis() differences.
     */
    private static final long HOUR = 60L * 60_000L;

    /**
     * Gap of twenty minutes required after a successful gain before any further attempt is even
     * logged.
     */
    private static final long GAIN_COOLDOWN = 20L * 60_000L;
    private static final long VICTIM_COOLDOWN = 24L * HOUR;
    private static final long ATTEMPT_WINDOW = 6L * HOUR;
    private static final long IDLE_LIMIT = 2L * 60_000L;
    private static final int VICTIM_MAX_GAINS = 2;
    /**
     * Minimum value of the victim's statistic checked in playerEligible: 20 * 60 * 60 = 72,000.
     */
    private static final int MIN_VICTIM_PLAYTIME_TICKS = 20 * 60 * 60;

    private static final double PLAYER_CHANCE = 0.15D;
    /**
     * Indexed by a quest foe's ceiling clamped to 1..LEVELS, so index 0 is never read.
     */
    private static final double[] BOSS_CHANCE = {0.0D, 0.20D, 0.25D, 0.30D};
    /**
     * Indexed by the level being attempted: a third level keeps half the chance, a second keeps
     * 70%.
     */
    private static final double[] LEVEL_FACTOR = {1.0D, 1.0D, 0.70D, 0.50D};
    private static final double RECENT_ATTEMPT_FACTOR = 0.70D;

    private static final double WILD_CHANCE = 0.08D;
    private static final double WAVE_CHANCE = 0.10D;
    private static final double WILD_ATTEMPT_FACTOR = 0.90D;
    private static final double WILD_ATTEMPT_FLOOR = 0.25D;

    /**
     * Cap on logged timestamps per attempts list; trimming keeps 63 and the new attempt makes 64.
     */
    private static final int ATTEMPTS_KEPT = 64;

    /**
     * A victim carrying any of these tags counts as a run foe and only gives a strain to the
     * player whose UUID the tag holds.
     */
    private static final String[] RUN_OWNER_TAGS = {
            "cysator_chamber_enemy", "cysator_bounty", "cysator_event_foe"};

    /**
     * One shared generator for every roll.
     */
    private static final Random RANDOM = new Random();

    private GenomeEvents() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // A cancelled death must not grant anything; LOWEST priority lets other handlers cancel
        // first.
        if (victim.m_9236_().m_5776_() || event.isCanceled()) return;

        ServerPlayer killer = killerOf(event.getSource());
        if (killer == null || killer == victim
                || killer.m_7500_() || killer.m_5833_()) return;

        // Only a bio-android can take a strain.
        if (!"bioandroid".equals(GenomeSources.characterRace(killer))) return;

        // Everything after the race gate runs inside this guard, so an exception only loses the
        // bonus and is logged with the killer's name.
        try {
            assimilate(killer, victim);
        } catch (RuntimeException e) {
            // Taking a strain is a bonus. It must never break an actual kill.
            CysaTor.LOGGER.error("[Genome] Assimilation failed for {}: {}",
                    killer.m_36316_().getName(), e.toString());
        }
    }

    /**
     * Returns a killer only when the source's entity is a ServerPlayer; a null source or any other
     * entity yields null, which ends onDeath.
     */
    private static ServerPlayer killerOf(DamageSource source) {
        Entity direct = source == null ? null : source.m_7639_();
        return direct instanceof ServerPlayer player ? player : null;
    }

    // ---- The attempt ----

    private static void assimilate(ServerPlayer killer, LivingEntity victim) {
        // race, chance and ceiling are assigned by each branch below; the two keys stay null
        // unless the player or quest branch sets them, and they decide what is recorded later.
        String race;
        double chance;
        int ceiling;
        boolean wild = false;
        String attemptsKey = "attempts";
        String victimKey = null;
        String questKey = null;
        long now = System.currentTimeMillis();
        CompoundTag ledger = ledger(killer);

        // A player victim must pass playerEligible, must not have been the subject of an attempt
        // within VICTIM_COOLDOWN, and must not already have given VICTIM_MAX_GAINS strains.
        if (victim instanceof ServerPlayer other) {
            // Player kills are checked against farming first.
            if (!playerEligible(killer, other)) return;
            race = GenomeSources.characterRace(other);
            double mine = Math.max(1.0D, GenomeSources.powerOf(killer));
            double ratio = GenomeSources.powerOf(other) / mine;
            // Ceiling from victim power over killer power, with the killer's power raised to at
            // least 1 so a zero never divides: 900 against 1000 gives 0.9, so ceiling 2; below 0.5
            // the ceiling is 0 and no level can be granted.
            ceiling = ratio >= 1.1D ? 3 : ratio >= 0.8D ? 2 : ratio >= 0.5D ? 1 : 0;
            chance = PLAYER_CHANCE;
            victimKey = other.m_20148_().toString();
            CompoundTag victims = ledger.m_128469_("victims");
            // The containment check keeps a missing entry, read as zero, from looking like an
            // attempt made recently.
            if (now - victims.m_128454_(victimKey) < VICTIM_COOLDOWN
                    && victims.m_128441_(victimKey)) {
                return; // The same opponent only counts once a day.
            }
            if (ledger.m_128469_("victimGains").m_128451_(victimKey) >= VICTIM_MAX_GAINS) return;
        } else if (victim.getPersistentData().m_128441_("dmz_quest_owner")) {
            // A quest foe only counts for the player who owns the quest, and only once per quest.
            CompoundTag data = victim.getPersistentData();
            // The quest key must exist and the owner tag must equal the killer's UUID string,
            // otherwise nothing happens.
            if (!data.m_128441_("dmz_quest_key")
                    || !killer.m_20148_().toString().equals(data.m_128461_("dmz_quest_owner"))) return;
            questKey = data.m_128461_("dmz_quest_key");
            if (hasQuest(ledger, questKey)) return;
            GenomeSources.Boss boss = GenomeSources.boss(victim);
            if (boss != null) {
                race = boss.race();
                ceiling = boss.tier();
            } else {
                race = GenomeSources.characterRace(victim);
                ceiling = 1;
            }
            // Ceiling is clamped only for the lookup: tier 5 reads 0.30, tier 0 reads 0.20, but a
            // ceiling of 0 still blocks the grant further down.
            chance = BOSS_CHANCE[Math.max(1, Math.min(LEVELS, ceiling))];
            victimKey = null;
        } else {
            // The wild and the waves need the fighters-combat opt-in.
            if (!SparkingServerConfig.genomeFromWildFighters()) return;

            CompoundTag victimData = victim.getPersistentData();
            // A sparring partner never teaches.
            if (victimData.m_128441_("cysator_spar_owner")) return;

            // Chamber, bounty and event foes only count for the player they were spawned for.
            boolean runtimeNPCCheck = false;
            // Every listed tag is checked; a tag that is present but names another owner ends the
            // attempt, even if an earlier tag matched.
            for (String tag : RUN_OWNER_TAGS) {
                if (!victimData.m_128403_(tag)) continue;
                runtimeNPCCheck = true;
                if (!victimData.m_128342_(tag).equals(killer.m_20148_())) return;
            }

            GenomeSources.Boss boss = GenomeSources.boss(victim);

            if (boss != null) {
                // A listed boss only gives its race when it was spawned for this player.
                race = runtimeNPCCheck ? boss.race() : null;
            } else {
                race = GenomeSources.wildRace(victim);
                if (race == null && runtimeNPCCheck) {
                    race = GenomeSources.characterRace(victim);
                }
            }
            if (race == null) return;
            double mine = Math.max(1.0D, GenomeSources.powerOf(killer));
            long theirs = GenomeSources.powerOf(victim);
            // A victim reporting no power counts as ratio 0.30, which gives ceiling 1; the wild
            // thresholds are lower than the player ones, so 600 against 1000 already reaches
            // ceiling 2.
            double ratio = theirs > 0L ? theirs / mine : 0.30D;
            ceiling = ratio >= 1.0D ? 3 : ratio >= 0.60D ? 2 : ratio >= 0.20D ? 1 : 0;
            // A boss never gives more than its tier.
            if (boss != null) ceiling = Math.min(ceiling, boss.tier());
            // Foes spawned for this player give a slightly better chance.
            chance = runtimeNPCCheck ? WAVE_CHANCE : WILD_CHANCE;
            // Wild and wave kills keep their own attempt list, so they never lower the chance of
            // player or quest attempts.
            attemptsKey = "wildAttempts";
            wild = true;
        }

        // RACES has no bioandroid entry, so a bio-android victim, including a fighter read as race
        // index 5, gives nothing.
        if (race == null || !GenomeSources.RACES.contains(race)) return;

        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, killer).resolve().orElse(null);
        if (stats == null) return;

        String group = GenomeSources.group(race);
        // The level already held decides the next level; a missing skill counts as 0, so the first
        // grant is level 1, and at LEVELS the race is finished.
        int has = stats.getSkills().hasSkill(group) ? stats.getSkills().getSkillLevel(group) : 0;
        int next = has + 1;
        if (next > LEVELS || next > ceiling) return;

        // Between two strains, the body needs time to accept the previous one.
        if (now - ledger.m_128454_("lastGain") < GAIN_COOLDOWN) {
            // Only wild kills stay silent during the cooldown.
            if (!wild) {
                killer.m_5661_(Component.m_237115_("message.cysator.genome.settling")
                        .m_130940_(ChatFormatting.DARK_GREEN), true);
            }
            return;
        }

        // Recent attempts lower the chance of the next one.
        long[] attempts = ledger.m_128467_(attemptsKey);
        // Timestamps older than ATTEMPT_WINDOW are dropped before counting, so the penalty wears
        // off after six hours.
        long[] recent = Arrays.stream(attempts)
                .filter(time -> now - time < ATTEMPT_WINDOW).toArray();
        if (recent.length >= ATTEMPTS_KEPT) {
            recent = Arrays.copyOfRange(recent,
                    recent.length - ATTEMPTS_KEPT + 1, recent.length);
        }
        // Wild attempts wear the chance down more slowly and never below a floor.
        double fall = wild ? Math.max(WILD_ATTEMPT_FLOOR, Math.pow(WILD_ATTEMPT_FACTOR, recent.length))
                : Math.pow(RECENT_ATTEMPT_FACTOR, recent.length);
        // Worked case: a player kill with 2 recent attempts aiming at level 2 gives 0.15 * 0.49 *
        // 0.70 ≈ 0.051; a wave kill with 10 recent attempts at level 1 gives 0.10 * 0.9^10 ≈
        // 0.035, and from 14 attempts on the wild factor stays at its 0.25 floor.
        chance *= fall * LEVEL_FACTOR[next];

        // Every attempt is logged, including the failures.
        long[] logged = Arrays.copyOf(recent, recent.length + 1);
        // The attempt is stamped before the roll, so a failed roll still raises the penalty for
        // the next one.
        logged[recent.length] = now;
        ledger.m_128388_(attemptsKey, logged);

        // The victim's timestamp is written on the attempt, not on success, so a failed roll also
        // starts the day-long cooldown for that opponent.
        if (victimKey != null) {
            CompoundTag victims = ledger.m_128469_("victims");
            victims.m_128356_(victimKey, now);
            ledger.m_128365_("victims", victims);
        }

        // A quest can only be tried once.
        if (questKey != null) {
            // Type 8 is the NBT string tag type, matching the list read in hasQuest.
            ListTag quests = ledger.m_128437_("quests", 8);
            quests.add(StringTag.m_129297_(questKey));
            ledger.m_128365_("quests", quests);
        }

        // A failed roll still saves the ledger so the logged attempt, victim time and quest key
        // persist.
        if (RANDOM.nextDouble() >= chance) {
            save(killer, ledger);
            return;
        }

        // A grant that could not be confirmed saves the attempt but leaves lastGain and the victim
        // gain count untouched.
        if (!grant(killer, stats, group, next)) {
            save(killer, ledger);
            return;
        }
        // lastGain is stamped only here, so GAIN_COOLDOWN starts only after a real gain.
        ledger.m_128356_("lastGain", now);
        if (victimKey != null) {
            CompoundTag gains = ledger.m_128469_("victimGains");
            gains.m_128405_(victimKey, gains.m_128451_(victimKey) + 1);
            ledger.m_128365_("victimGains", gains);
        }
        // The ledger is saved before the messages, so an error in the notice cannot undo the
        // recorded gain.
        save(killer, ledger);

        // Translation key built from group, race and level: saiyan at level 2 gives
        // form.genomesaiyan.saiyanstrain2.
        Component strain = Component.m_237115_(
                "form." + group + "." + race + "strain" + next);
        Component raceName = Component.m_237115_("race.dragonminez." + race);
        killer.m_213846_(Component.m_237110_("message.cysator.genome.gained", raceName, strain)
                .m_130940_(ChatFormatting.GREEN));
        announce(killer, strain, raceName, next);
        CysaTor.LOGGER.info("[Genome] {} assimilated {} strain {} from {}.",
                killer.m_36316_().getName(), race, next, victim.m_7755_().getString());
    }

    /** Sends the on-screen notice for a new strain, with a sound and particles around the player. */
    private static void announce(ServerPlayer player, Component strain, Component race, int level) {
        // Notice, sound and particles are cosmetic; any failure is logged at debug level and
        // dropped, as the gain is already saved.
        try {
            Component head = Component.m_237115_("notice.cysator.genome.head");
            Component line = Component.m_237110_("notice.cysator.genome.line", strain, race, level, LEVELS);
            Component chip = Component.m_237115_("notice.cysator.genome.chip.mastered");
            Component where = Component.m_237115_("notice.cysator.genome.chip.where");
            UltraNoticeS2CPacket.send(player, "genome_gained", 5036941, 0, head,
                    line, 1, -1.0F, chip, where);
            // Sound and particles need a ServerLevel, so any other level skips them while the
            // packet is still sent.
            if (player.m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_5594_(null, player.m_20183_(), SoundEvents.f_12275_,
                        SoundSource.PLAYERS, 0.7F, 0.75F);
                serverLevel.m_8767_(ParticleTypes.f_123748_,
                        player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                        32, 0.45D, 0.8D, 0.45D, 0.04D);
            }
        } catch (RuntimeException e) {
            CysaTor.LOGGER.debug("[Genome] The notice for a strain could not be sent: {}", e.toString());
        }
    }

    // ---- Player kills ----

    private static boolean playerEligible(ServerPlayer killer, ServerPlayer victim) {
        // A victim with the killer's own UUID, or one for which m_5833_ is true, never counts.
        if (victim.m_20148_().equals(killer.m_20148_()) || victim.m_5833_()) return false;
        // An idle killer does not count.
        if (killer.m_20194_() != null && System.currentTimeMillis() - killer.m_8956_() > IDLE_LIMIT) {
            // The killer's idle check runs only when m_20194_ is non-null; either side whose
            // m_8956_ time lies more than IDLE_LIMIT (two minutes) in the past rejects the kill.
            return false;
        }
        // Neither does an idle victim.
        if (System.currentTimeMillis() - victim.m_8956_() > IDLE_LIMIT) return false;
        // Fresh characters cannot be farmed.
        if (victim.m_8951_().m_13015_(Stats.f_12988_.m_12902_(
                Stats.f_144255_)) < MIN_VICTIM_PLAYTIME_TICKS) return false;
        // Two accounts from one address are still one person.
        String killerIP = address(killer);
        // An unknown address on either side lets the kill through; only two known, equal addresses
        // block it.
        String victimIP = address(victim);
        return killerIP == null || victimIP == null || !killerIP.equals(victimIP);
    }

    /**
     * Returns the host address, or null for a loopback or wildcard address, a non-internet socket
     * or any error, so local connections are never compared.
     */
    private static String address(ServerPlayer player) {
        try {
            SocketAddress socket = player.f_8906_.m_264262_();
            if (!(socket instanceof InetSocketAddress inet)) return null;
            InetAddress ip = inet.getAddress();
            return ip == null || ip.isLoopbackAddress() || ip.isAnyLocalAddress()
                    ? null : ip.getHostAddress();
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- Granting ----

    private static boolean grant(ServerPlayer player, StatsData stats, String group, int level) {
        // A missing skill is registered first; the level is then read back, and a lower value
        // counts as failure, so the caller records nothing.
        try {
            if (!stats.getSkills().hasSkill(group)) {
                stats.getSkills().registerDefaultSkill(group, 3);
            }
            stats.getSkills().setSkillLevel(group, level);
            if (stats.getSkills().getSkillLevel(group) < level) {
                CysaTor.LOGGER.error("[Genome] '{}' stayed below level {} for {}.",
                        group, level, player.m_36316_().getName());
                return false;
            }
        } catch (RuntimeException e) {
            CysaTor.LOGGER.error("[Genome] '{}' could not be set: {}", group, e.toString());
            return false;
        }
        // Forms unlocked by the new level come fully mastered.
        master(player, stats, group, level);
        // The sync is sent after every confirmed grant, whatever master returned, so the client
        // sees the new level.
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        return true;
    }

    /** Fills the mastery of every form of the group unlocked at or below the given level.
     * @return true if any mastery was raised, so the caller knows a sync is needed. */
    private static boolean master(ServerPlayer player, StatsData stats, String group, int level) {
        // Form groups are always read from the bioandroid config, whichever race the strain came
        // from.
        boolean raised = false;
        try {
            FormConfig forms = ConfigManager.getFormGroup("bioandroid", group);
            if (forms == null || forms.getForms() == null) return false;
            for (FormConfig.FormData form : forms.getForms().values()) {
                Integer at = form.getUnlockOnSkillLevel();
                // Forms with no name or no unlock level are skipped, as are forms unlocked above
                // the given level.
                if (form.getName() == null || at == null || at > level) continue;
                // A missing or non-positive maximum falls back to 100; only masteries below the
                // target are written, so a repeat call changes nothing and returns false.
                double full = form.getMaxMastery() == null || form.getMaxMastery() <= 0.0D
                        ? 100.0D : form.getMaxMastery();
                if (stats.getCharacter().getFormMasteries().getMastery(group, form.getName()) < full) {
                    stats.getCharacter().getFormMasteries().setMastery(group, form.getName(), full, full);
                    raised = true;
                }
            }
        } catch (RuntimeException e) {
            CysaTor.LOGGER.warn("[Genome] The mastery of '{}' could not be set for {}: {}",
                    group, player.m_36316_().getName(), e.toString());
        }
        return raised;
    }

    /** On login, fills the mastery of every form unlocked by the strains already held. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Each race's strain group is checked; only groups held at level 1 or higher are mastered,
        // and one sync covers all of them.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            boolean raised = false;
            for (String race : GenomeSources.RACES) {
                String group = GenomeSources.group(race);
                int held = stats.getSkills().hasSkill(group) ? stats.getSkills().getSkillLevel(group) : 0;
                if (held > 0) raised |= master(player, stats, group, held);
            }
            // Push the raised masteries to the client.
            if (raised) {
                NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
            }
        });
    }

    // ---- Ledger ----

    private static boolean hasQuest(CompoundTag ledger, String key) {
        // Linear scan of the quest keys logged by assimilate; a missing list reads as empty, so
        // the first quest is never skipped.
        ListTag quests = ledger.m_128437_("quests", 8);
        for (int i = 0; i < quests.size(); i++) {
            if (key.equals(quests.m_128778_(i))) return true;
        }
        return false;
    }

    /**
     * The ledger lives under ROOT inside the PlayerPersisted compound of the player's persistent
     * data, and assimilate works on it as a separate tag until save.
     */
    private static CompoundTag ledger(Player player) {
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128469_(ROOT).m_6426_();
    }

    /**
     * Stores the ledger under ROOT and the PlayerPersisted compound back on the player, so every
     * change made in assimilate must end here.
     */
    private static void save(Player player, CompoundTag ledger) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        persisted.m_128365_(ROOT, ledger);
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }
}
