/*
 * Manages a Kai's links and favours on the server. It links a Kai with the destroyer of their
 * universe, offers blessings and heals to nearby players, sends preset messages to the destroyer,
 * and runs the daily ritual that awakens divine potential. Every offer waits in ASKS under the
 * receiving player's id until accept, decline, expiry or forgetPlayer removes it. Rituals live in
 * RITUALS under the Kai's id: awaken starts one, and the periodic tick checks it each second and
 * either breaks it with a refund or calls finish. Links and timestamps are kept through KaiSeats
 * and KaiProfile. Both maps here are plain static maps that forgetRun clears.
 */
package com.cysator.kai;

import com.cysator.CysaTor;
import com.cysator.divine.Domains;
import com.cysator.divine.Sanctuaries;
import com.cysator.journal.Journal;
import com.cysator.journal.Missions;
import com.cysator.multiverse.MultiverseService;
import com.cysator.net.UltraNoticeS2CPacket;
import com.cysator.particle.UltraParticles;
import com.cysator.sound.UltraSounds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class KaiLinks {

    /**
     * Kinds stored in Ask.kind. accept sends 2 and 3 to acceptAid and treats any value other than
     * these three as no offer.
     */
    private static final int ASK_LINK = 1;
    private static final int ASK_BLESS = 2;
    private static final int ASK_HEAL = 3;

    /**
     * Offers live two minutes: 120_000 ms is added to the current time to form Ask.until.
     */
    private static final long ASK_MS = 120_000L;

    public static final double RITUAL_RANGE = 8.0;
    public static final double ALLY_RANGE = 16.0;
    /**
     * Base energy prices. Callers pass them through KaiService.price before comparing or spending,
     * so the amount actually taken can differ.
     */
    public static final int RITUAL_COST = 60;
    public static final int BLESS_COST = 20;
    public static final int HEAL_COST = 25;
    public static final int MESSAGE_COST = 5;
    /**
     * Cool-downs in milliseconds: ten, five and ten minutes. Each is measured from the timestamp
     * stored under bless_at, heal_at or msg_at.
     */
    public static final long BLESS_REST_MS = 10L * 60_000L;
    public static final long HEAL_REST_MS = 5L * 60_000L;
    public static final long MESSAGE_REST_MS = 10L * 60_000L;
    /**
     * Length of the effects applied by finish: 24_000 ticks at 1200 per minute is twenty minutes,
     * matching the twenty-minute divine window set on the target.
     */
    public static final int POTENTIAL_TICKS = 24_000;
    /**
     * Number of preset messages. message accepts presets 0 to 4 and looks up the text under
     * message.N.
     */
    public static final int MESSAGES = 5;

    /**
     * One pending offer, stored under the receiving player's id. until is an absolute wall-clock
     * time in milliseconds, and from is the Kai who made the offer.
     */
    private record Ask(int kind, UUID from, String fromName, long until) {}

    /**
     * A running ritual keyed by the Kai's id. since is the server tick at which it began and ticks
     * is its length. x, y and z record where the Kai stood, and cost is the energy already spent,
     * which is returned if the ritual breaks.
     */
    private record Ritual(UUID kai, UUID target, long since, int ticks,
                          double x, double y, double z, int cost) {}

    /**
     * Keyed by the receiver, so a link offer and an aid offer can never both be pending for one
     * player. A new put would replace the older offer, which is why ask and offerAid refuse while
     * an unexpired one exists.
     */
    private static final Map<UUID, Ask> ASKS = new ConcurrentHashMap<>();
    /**
     * At most one ritual per Kai. The target is only a field, so one player can be the target of
     * several Kais' rituals.
     */
    private static final Map<UUID, Ritual> RITUALS = new ConcurrentHashMap<>();

    private KaiLinks() {
    }

    /**
     * Wall-clock milliseconds, used for offers and cool-downs. Rituals count server ticks instead.
     */
    private static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Looks first for a link where the player is the Kai, then for one where they are the partner.
     * Returns null when neither exists.
     */
    public static KaiSeats.Link linkOf(ServerPlayer player) {
        KaiSeats seats = KaiSeats.get(player.f_8924_);
        KaiSeats.Link kai = seats.linkOfKai(player.m_20148_());
        return kai != null ? kai : seats.linkOfPartner(player.m_20148_());
    }

    /**
     * A nonzero sanctuary site takes precedence over the player's multiverse position when
     * deciding which universe they are in.
     */
    private static boolean inUniverse(ServerPlayer player, int universe) {
        int site = Sanctuaries.siteOf(player);
        return (site != 0 ? site : MultiverseService.here(player)) == universe;
    }

    /**
     * True only when the Kai stands in the linked universe. For a link with a partner, that
     * partner must also be online and in the same universe; a link without a partner needs only
     * the Kai.
     */
    public static boolean active(ServerPlayer kai) {
        KaiSeats.Link link = KaiSeats.get(kai.f_8924_).linkOfKai(kai.m_20148_());
        if (link == null || !inUniverse(kai, link.universe())) return false;
        if (link.partner() == null) return true;
        ServerPlayer partner = kai.f_8924_.m_6846_().m_11259_(link.partner());
        return partner != null && inUniverse(partner, link.universe());
    }

    public static boolean linked(ServerPlayer player) {
        return linkOf(player) != null;
    }

    /**
     * Hours left before a new link is allowed, rounded up. With 90 minutes left, (5_400_000 +
     * 3_599_999) / 3_600_000 gives 2. Once the break time plus linkBreakHours has passed, the
     * result clamps to 0.
     */
    public static int restHours(ServerPlayer kai) {
        long until = KaiProfile.getLong(kai, "link_broken")
                + KaiOptions.get("linkBreakHours") * 3_600_000L;
        return (int) Math.max(0L, (until - now() + 3_599_999L) / 3_600_000L);
    }

    /**
     * Returns a line for the caller, either a refusal or confirmation that the offer was sent.
     * Returns null only when a solo link was made directly, since make already reports that result
     * to the Kai.
     */
    public static Component ask(ServerPlayer kai) {
        if (!KaiCompat.active()) return KaiService.line("refuse.addon");
        int rank = KaiProfile.rank(kai);
        int universe = KaiProfile.universe(kai);
        // A universe of 0 is refused together with ranks below 4.
        if (rank < 4 || universe == 0) {
            return KaiService.line("refuse.rank", KaiRank.of(4).title());
        }
        MinecraftServer server = kai.f_8924_;
        KaiSeats seats = KaiSeats.get(server);
        if (seats.linkOfKai(kai.m_20148_()) != null) {
            return KaiService.line("link.have");
        }
        int rest = restHours(kai);
        if (rest > 0) {
            return KaiService.line("link.rest", rest);
        }

        // With no destroyer seated, a rank 5 Kai whose bond value is 2 links directly, storing a
        // null partner and the domain god's name. Lower ranks must wait for a seated destroyer.
        UUID god = KaiService.destroyerOf(server, universe);
        if (god == null) {
            if (rank < 5) {
                return KaiService.line("link.need_seat");
            }
            if (KaiService.bond(kai) != 2) {
                return KaiService.line("link.god_far", Domains.of(universe) == null
                        ? Component.m_237119_()
                        : Domains.of(universe).god().display());
            }
            // An unknown domain gives an empty partner name rather than failing.
            String godName = Domains.of(universe) == null ? "" : Domains.of(universe).god().name();
            make(server, kai, null, godName);
            return null;
        }
        if (god.equals(kai.m_20148_())) return KaiService.line("link.self");
        ServerPlayer partner = server.m_6846_().m_11259_(god);
        if (partner == null) {
            return KaiService.line("link.partner_away", KaiService.destroyerNameOf(server, universe));
        }
        // The destroyer may be the partner in only one link.
        if (seats.linkOfPartner(god) != null) {
            return KaiService.line("link.partner_busy", partner.m_5446_());
        }
        // An unexpired offer of any kind blocks a new one, because the map holds only one offer
        // per receiver.
        if (ASKS.containsKey(god) && ASKS.get(god).until() > now()) {
            return KaiService.line("link.pending", partner.m_5446_());
        }
        // The offer is addressed to the destroyer. accept later re-checks that the accepting
        // player is still the destroyer of the Kai's universe.
        ASKS.put(god, new Ask(ASK_LINK, kai.m_20148_(), KaiService.nameOf(kai), now() + ASK_MS));
        MutableComponent ask = KaiService.line("link.offer", kai.m_5446_(),
                KaiRank.of(rank).title(), Domains.name(universe))
                .m_130940_(ChatFormatting.AQUA);
        // The chat line carries clickable accept and decline labels that run the same commands a
        // player could type.
        partner.m_5661_(ask.m_7220_(Component.m_237113_(" "))
                .m_7220_(clickable("link.accept", "/cysator kai accept", ChatFormatting.GREEN))
                .m_7220_(Component.m_237113_(" "))
                .m_7220_(clickable("link.decline", "/cysator kai decline", ChatFormatting.RED)), false);
        UltraNoticeS2CPacket.send(partner, "kai_link_offer", KaiService.ACCENT, 4,
                KaiService.line("notice.link_offer.head"),
                KaiService.line("notice.link_offer.line", kai.m_5446_()));
        return KaiService.line("link.asked", partner.m_5446_());
    }

    /**
     * Applies the colour, the extra style flag and a click event running command to the translated
     * line.
     */
    private static MutableComponent clickable(String key, String command, ChatFormatting colour) {
        return KaiService.line(key).m_130938_(style -> style.m_131140_(colour)
                .m_131136_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command)));
    }

    /**
     * Records the link and clears link_broken so restHours drops to zero. It then logs the link
     * and sends notices and refreshed state to both sides. A null partner makes a solo link whose
     * partnerName is the domain god's name.
     */
    private static void make(MinecraftServer server, ServerPlayer kai,
                             ServerPlayer partner, String partnerName) {
        KaiSeats.get(server).putLink(new KaiSeats.Link(KaiProfile.universe(kai),
                kai.m_20148_(), KaiService.nameOf(kai),
                partner == null ? null : partner.m_20148_(), partnerName, now()));
        KaiProfile.remove(kai, "link_broken");
        CysaTor.LOGGER.info("[Kai] {} is linked with {} of Universe {}.",
                KaiService.nameOf(kai), partnerName, KaiProfile.universe(kai));

        UltraNoticeS2CPacket.send(kai, "kai_link", KaiService.ACCENT, 0,
                KaiService.line("notice.link.head"),
                KaiService.line("notice.link.line", partnerName), 1, -1.0F);
        if (partner != null) {
            UltraNoticeS2CPacket.send(partner, "kai_link", KaiService.ACCENT, 0,
                    KaiService.line("notice.link.head"),
                    KaiService.line("notice.link.line", KaiService.nameOf(kai)), 1, -1.0F);
            KaiService.sendState(partner, false, null);
        }
        KaiService.sendState(kai, false, KaiService.line("link.made", partnerName));
    }

    /**
     * Either member may break the link. The cool-down stamp lands on the Kai only, and only if the
     * Kai is online at that moment. Any running ritual is dropped through cancelRitual, which,
     * unlike breakRitual, refunds no energy.
     */
    public static Component breakLink(ServerPlayer player) {
        KaiSeats seats = KaiSeats.get(player.f_8924_);
        KaiSeats.Link link = linkOf(player);
        if (link == null) return KaiService.line("link.none");
        seats.removeLink(link.kai());
        ServerPlayer kai = player.f_8924_.m_6846_().m_11259_(link.kai());
        if (kai != null) KaiProfile.putLong(kai, "link_broken", now());
        cancelRitual(link.kai());
        ServerPlayer partner = link.partner() == null ? null
                : player.f_8924_.m_6846_().m_11259_(link.partner());
        // Each online member gets a notice naming the other side. Only the player who broke the
        // link also receives the link.broken line.
        for (ServerPlayer one : new ServerPlayer[]{kai, partner}) {
            if (one == null) continue;
            UltraNoticeS2CPacket.send(one, "kai_link", 0x95A1B8, 6,
                    KaiService.line("notice.unlink.head"),
                    KaiService.line("notice.unlink.line",
                            one == kai ? link.partnerName() : link.kaiName()));
            KaiService.sendState(one, false, one == player
                    ? KaiService.line("link.broken") : null);
        }
        return null;
    }

    /**
     * Checks run in order: the offer exists and is unexpired, the offering Kai is online and still
     * rank 4 or higher, then kind-specific checks. Any failure in the first two steps removes the
     * stale offer.
     */
    public static Component accept(ServerPlayer target) {
        Ask ask = ASKS.get(target.m_20148_());
        if (ask == null || ask.until() < now()) {
            ASKS.remove(target.m_20148_());
            return KaiService.line("refuse.no_offer");
        }
        ServerPlayer kai = target.f_8924_.m_6846_().m_11259_(ask.from());
        if (kai == null || KaiProfile.rank(kai) < 4) {
            ASKS.remove(target.m_20148_());
            return KaiService.line("refuse.no_offer");
        }
        switch (ask.kind()) {
            case ASK_LINK -> {
                // The offer is void if either side has gained a link since it was sent.
                if (KaiSeats.get(target.f_8924_).linkOfKai(kai.m_20148_()) != null
                        || KaiSeats.get(target.f_8924_).linkOfPartner(target.m_20148_()) != null) {
                    ASKS.remove(target.m_20148_());
                    return KaiService.line("link.have");
                }
                // The destroyer seat may have changed hands during the two minutes, so only the
                // current destroyer of the Kai's universe can accept.
                UUID god = KaiService.destroyerOf(target.f_8924_, KaiProfile.universe(kai));
                if (god == null || !god.equals(target.m_20148_())) {
                    ASKS.remove(target.m_20148_());
                    return KaiService.line("refuse.not_the_god",
                            Domains.name(KaiProfile.universe(kai)));
                }
                ASKS.remove(target.m_20148_());
                make(target.f_8924_, kai, target, KaiService.nameOf(target));
                return null;
            }
            // Aid offers run their own checks in acceptAid, which decides when the offer is
            // dropped.
            case ASK_BLESS, ASK_HEAL -> {
                return acceptAid(target, kai, ask);
            }
            default -> {
                ASKS.remove(target.m_20148_());
                return KaiService.line("refuse.no_offer");
            }
        }
    }

    /**
     * Uses the same expiry edge as accept: an offer whose until equals now still counts.
     */
    public static boolean hasAsk(ServerPlayer target) {
        Ask ask = ASKS.get(target.m_20148_());
        return ask != null && ask.until() >= now();
    }

    /**
     * Removes the offer even if it has already expired. Returns false only when nothing was
     * stored, and the Kai is told only if online.
     */
    public static boolean decline(ServerPlayer target) {
        Ask ask = ASKS.remove(target.m_20148_());
        if (ask == null) return false;
        ServerPlayer kai = target.f_8924_.m_6846_().m_11259_(ask.from());
        if (kai != null) {
            kai.m_5661_(KaiService.line("ask.declined",
                    target.m_5446_()).m_130940_(ChatFormatting.GRAY), false);
            KaiService.sendState(kai, false,
                    KaiService.line("ask.declined", target.m_5446_()));
        }
        return true;
    }

    /**
     * Seconds left on a cool-down, rounded up. With 1_500 ms left, (1_500 + 999) / 1000 = 2; a
     * cool-down that has passed clamps to 0.
     */
    public static int restSeconds(ServerPlayer kai, String key, long restMs) {
        long until = KaiProfile.getLong(kai, key) + restMs;
        return (int) Math.max(0L, (until - now() + 999L) / 1000L);
    }

    /**
     * Shared precondition check for bless, heal and message, run in order: rank, busy, cool-down,
     * then energy. Returns null when all pass. The 0.001 tolerance lets a float energy value just
     * under the integer price still count as enough.
     */
    private static Component aidRefusal(ServerPlayer kai, int cost, String restKey, long restMs) {
        if (KaiProfile.rank(kai) < 4) {
            return KaiService.line("refuse.rank", KaiRank.of(4).title());
        }
        if (KaiService.busy(kai)) return KaiService.line("refuse.busy");
        int rest = restSeconds(kai, restKey, restMs);
        if (rest > 0) return KaiService.line("refuse.rest", rest);
        if (KaiService.energy(kai) + 0.001f < KaiService.price(kai, cost)) {
            return KaiService.line("refuse.energy", KaiService.price(kai, cost));
        }
        return null;
    }

    public static Component offerAid(ServerPlayer kai, int entityId, boolean heal) {
        Component refusal = aidRefusal(kai, heal ? HEAL_COST : BLESS_COST,
                heal ? "heal_at" : "bless_at", heal ? HEAL_REST_MS : BLESS_REST_MS);
        if (refusal != null) return refusal;

        // The entity id comes from the caller and is resolved only in the Kai's level.
        Entity found = kai.m_9236_().m_6815_(entityId);
        // Only another player can be the target; self-aid is refused.
        if (!(found instanceof ServerPlayer target) || target == kai || !target.m_6084_()
                || target.m_5833_()) {
            return KaiService.line("refuse.no_target");
        }
        if (target.m_9236_() != kai.m_9236_() || target.m_20280_(kai) > ALLY_RANGE * ALLY_RANGE) {
            return KaiService.line("refuse.target_far", target.m_5446_());
        }
        // Heals need a target whose m_21223_ value is at most 0.7 times its m_21233_ value. With
        // 20 as the latter, 15 is refused and 14 is allowed.
        if (heal && target.m_21223_() > target.m_21233_() * 0.7f) {
            return KaiService.line("heal.not_hurt", target.m_5446_());
        }

        if (KaiService.busy(target)) {
            return KaiService.line("refuse.target_busy", target.m_5446_());
        }
        // Nothing is spent or stamped here; the cost and cool-down are applied only on acceptance.
        if (ASKS.containsKey(target.m_20148_()) && ASKS.get(target.m_20148_()).until() > now()) {
            return KaiService.line("refuse.target_asked", target.m_5446_());
        }
        ASKS.put(target.m_20148_(), new Ask(heal ? ASK_HEAL : ASK_BLESS,
                kai.m_20148_(), KaiService.nameOf(kai), now() + ASK_MS));
        MutableComponent ask = KaiService.line(heal ? "heal.offer" : "bless.offer",
                kai.m_5446_()).m_130940_(ChatFormatting.AQUA);
        target.m_5661_(ask.m_7220_(Component.m_237113_(" "))
                .m_7220_(clickable("ask.accept", "/cysator kai accept", ChatFormatting.GREEN))
                .m_7220_(Component.m_237113_(" "))
                .m_7220_(clickable("ask.decline", "/cysator kai decline", ChatFormatting.RED)), false);
        UltraNoticeS2CPacket.send(target, "kai_aid_offer", KaiService.ACCENT, 4,
                KaiService.line(heal ? "notice.heal_offer.head" : "notice.bless_offer.head"),
                KaiService.line("notice.aid_offer.line", kai.m_5446_()));
        return KaiService.line(heal ? "heal.asked" : "bless.asked", target.m_5446_());
    }

    /**
     * Distance is checked first. On that failure the offer is left in place, so the target can
     * accept again from closer before it expires; every other path removes the offer. aidRefusal
     * runs again because the Kai's energy, cool-down or busy state may have changed since the
     * offer.
     */
    private static Component acceptAid(ServerPlayer target, ServerPlayer kai, Ask ask) {
        boolean heal = ask.kind() == ASK_HEAL;
        if (kai.m_9236_() != target.m_9236_() || kai.m_20280_(target) > ALLY_RANGE * ALLY_RANGE) {
            return KaiService.line("refuse.target_far", kai.m_5446_());
        }
        Component refusal = aidRefusal(kai, heal ? HEAL_COST : BLESS_COST,
                heal ? "heal_at" : "bless_at", heal ? HEAL_REST_MS : BLESS_REST_MS);
        if (refusal != null) {
            ASKS.remove(target.m_20148_());
            return refusal;
        }
        ASKS.remove(target.m_20148_());
        // Energy is charged and the cool-down stamped before the effect, using the same key that
        // aidRefusal reads.
        KaiService.spend(kai, KaiService.price(kai, heal ? HEAL_COST : BLESS_COST));
        KaiProfile.putLong(kai, heal ? "heal_at" : "bless_at", now());
        ServerLevel level = target.m_284548_();
        if (heal) {
            // Heals half of m_21233_, or 0.625 of it with STRONG_HEAL. When that value is 20, this
            // gives 10 or 12.5.
            float amount = target.m_21233_()
                    * (KaiMentors.has(kai, KaiMentors.Perk.STRONG_HEAL) ? 0.625f : 0.5f);
            target.m_5634_(amount);
            target.m_20095_();
            KaiProfile.add(kai, "heal");
        } else {
            // With LONG_BLESSING, blessingMinutes is stretched by 1.5 and rounded up, then
            // converted at 1200 ticks per minute. For example, 5 minutes becomes 8, which is 9_600
            // ticks.
            int minutes = KaiOptions.get("blessingMinutes");
            if (KaiMentors.has(kai, KaiMentors.Perk.LONG_BLESSING)) minutes = (int) Math.ceil(minutes * 1.5);
            int ticks = minutes * 1200;

            // The power gain is capped by lift, and the stats are synced to the target and to
            // those tracking them. If no stats are present, nothing is applied, yet the Kai has
            // already been charged and is still credited.
            StatsProvider.get(StatsCapability.INSTANCE, target).ifPresent(stats -> {
                stats.getSecondaryStatEffects().apply("PWR", lift(stats, 0.05), ticks);
                stats.getSecondaryStatEffects().apply("ENE_REGEN", 0.25, ticks);
                NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(target), target);
            });
            KaiProfile.add(kai, "bless");
        }
        // Aid counts one deed toward missions; a finished ritual counts two.
        Journal.progress(kai, Missions.Trigger.KAI_DEEDS, 1L);
        level.m_8767_(UltraParticles.STAR_MOTE.get(), target.m_20185_(),
                target.m_20186_() + 1.2, target.m_20189_(), 24, 0.5, 0.9, 0.5, 0.05);
        level.m_5594_(null, target.m_20183_(), UltraSounds.ANGEL_PATH_ADVANCE.get(),
                SoundSource.PLAYERS, 1.0f, heal ? 1.3f : 1.0f);
        UltraNoticeS2CPacket.send(target, heal ? "kai_healed" : "kai_blessed", KaiService.ACCENT, 0,
                KaiService.line(heal ? "notice.healed.head" : "notice.blessed.head"),
                KaiService.line(heal ? "notice.healed.line" : "notice.blessed.line",
                        kai.m_5446_()));
        KaiDuties.settle(kai);
        KaiService.sendState(kai, false, KaiService.line(heal ? "heal.done" : "bless.done",
                target.m_5446_()));
        return null;
    }

    /**
     * Examples: with no potential effect, guided is 1.0, so the cap is 1.25 / 1.0 - 1 = 0.25 and
     * 0.05 passes unchanged. With power 1.2 the cap is about 0.042, which replaces 0.05. At 1.25
     * or above the result is 0.
     */
    static double lift(StatsData stats, double wanted) {
        // Caps the extra power so that it and an active potential effect stay within a 1.25 multiplier.
        double guided = stats.getEffects().hasEffect("cysator_kai_potential")
                ? stats.getEffects().getEffectPower("cysator_kai_potential") : 1.0;
        return Math.max(0.0, Math.min(wanted, 1.25 / Math.max(1.0, guided) - 1.0));
    }

    /**
     * The preset is validated only after aidRefusal, so an out-of-range preset is refused without
     * cost.
     */
    public static Component message(ServerPlayer kai, int preset) {
        Component refusal = aidRefusal(kai, MESSAGE_COST, "msg_at", MESSAGE_REST_MS);
        if (refusal != null) return refusal;
        if (preset < 0 || preset >= MESSAGES) return KaiService.line("refuse.error");
        int universe = KaiProfile.universe(kai);
        // If a destroyer is seated but offline, the message is refused before any charge. If no
        // destroyer is seated, the cost is still paid and the Kai is told that the domain god
        // heard it.
        UUID god = KaiService.destroyerOf(kai.f_8924_, universe);
        ServerPlayer destroyer = god == null ? null : kai.f_8924_.m_6846_().m_11259_(god);
        if (god != null && destroyer == null) {
            return KaiService.line("link.partner_away",
                    KaiService.destroyerNameOf(kai.f_8924_, universe));
        }
        KaiService.spend(kai, KaiService.price(kai, MESSAGE_COST));
        KaiProfile.putLong(kai, "msg_at", now());
        if (destroyer != null) {
            Component line = KaiService.line("message." + preset, kai.m_5446_());
            destroyer.m_5661_(KaiService.line("message.from",
                    kai.m_5446_(), line).m_130940_(ChatFormatting.AQUA), false);
            UltraNoticeS2CPacket.send(destroyer, "kai_message", KaiService.ACCENT, 6,
                    KaiService.line("notice.message.head"), line);
            KaiService.sendState(kai, false,
                    KaiService.line("message.sent", destroyer.m_5446_()));
        } else {
            KaiService.sendState(kai, false, KaiService.line("message.god_heard",
                    Domains.of(universe) == null
                            ? Component.m_237119_()
                            : Domains.of(universe).god().display()));
        }
        return null;
    }

    /**
     * One awakening per day: div_day holds the KaiDuties.today value that finish stamps.
     */
    public static boolean awakenedToday(Player kai) {
        return KaiProfile.getLong(kai, "div_day") == KaiDuties.today();
    }

    /**
     * Seconds left, rounded up from ticks. With 6_000 ticks and 50 elapsed, (5_950 + 19) / 20 =
     * 298. Returns -1 when no ritual runs and 0 once it is due.
     */
    public static int ritualLeft(MinecraftServer server, UUID kai) {
        Ritual ritual = RITUALS.get(kai);
        if (ritual == null) return -1;
        return (int) Math.max(0L, (ritual.ticks() - (server.m_129921_() - ritual.since()) + 19L) / 20L);
    }

    /**
     * Returns an empty string when there is no ritual or its target is offline.
     */
    public static String ritualTargetName(MinecraftServer server, UUID kai) {
        Ritual ritual = RITUALS.get(kai);
        if (ritual == null) return "";
        ServerPlayer target = server.m_6846_().m_11259_(ritual.target());
        return target == null ? "" : target.m_36316_().getName();
    }

    public static boolean ritualRunning(UUID kai) {
        return RITUALS.containsKey(kai);
    }

    /**
     * potentialMinutes at 1200 ticks per minute, cut by 20% with SHORT_RITUAL and never under
     * 1200. For example, 10 minutes gives 12_000 ticks, or 9_600 with the perk.
     */
    public static int ritualTicks(ServerPlayer kai) {
        double ticks = KaiOptions.get("potentialMinutes") * 1200.0;
        if (KaiMentors.has(kai, KaiMentors.Perk.SHORT_RITUAL)) ticks *= 0.8;
        return (int) Math.max(1200.0, Math.round(ticks));
    }

    /**
     * Checks run in order: addon, link as Kai, presence in the linked universe, busy, running
     * ritual, daily limit, energy, then target. With partner set, the target is the link partner,
     * who must exist, be online and be within RITUAL_RANGE in the same level; otherwise the Kai
     * awakens themself. Energy is spent up front and recorded in the ritual for a possible refund.
     */
    public static Component awaken(ServerPlayer kai, boolean partner) {
        if (!KaiCompat.active()) return KaiService.line("refuse.addon");
        KaiSeats.Link link = KaiSeats.get(kai.f_8924_).linkOfKai(kai.m_20148_());
        if (link == null) return KaiService.line("potential.need_link");
        if (!active(kai)) return KaiService.line("potential.not_here", Domains.name(link.universe()));
        if (KaiService.busy(kai)) return KaiService.line("refuse.busy");
        if (RITUALS.containsKey(kai.m_20148_())) return KaiService.line("potential.running");
        if (awakenedToday(kai)) return KaiService.line("potential.today");
        int cost = KaiService.price(kai, RITUAL_COST);
        if (KaiService.energy(kai) + 0.001f < cost) return KaiService.line("refuse.energy", cost);

        ServerPlayer target = kai;
        if (partner) {
            target = link.partner() == null ? null
                    : kai.f_8924_.m_6846_().m_11259_(link.partner());
            if (link.partner() == null) return KaiService.line("potential.god_needs_none", link.partnerName());
            if (target == null) return KaiService.line("link.partner_away", link.partnerName());
            if (target.m_9236_() != kai.m_9236_() || target.m_20280_(kai) > RITUAL_RANGE * RITUAL_RANGE) {
                return KaiService.line("refuse.target_far", target.m_5446_());
            }
        }
        // A target still inside an earlier divine window cannot be awakened again.
        if (KaiProfile.divineUntil(target) > now()) {
            return KaiService.line("potential.has", target.m_5446_());
        }
        KaiService.spend(kai, cost);
        int ticks = ritualTicks(kai);
        // The start tick and the Kai's position are stored, and tick measures elapsed time and
        // movement against them.
        RITUALS.put(kai.m_20148_(), new Ritual(kai.m_20148_(), target.m_20148_(),
                kai.f_8924_.m_129921_(), ticks, kai.m_20185_(), kai.m_20186_(), kai.m_20189_(), cost));
        Component begin = KaiService.line("potential.begin",
                target == kai ? kai.m_5446_() : target.m_5446_(), ticks / 1200);
        kai.m_5661_(begin.m_6881_().m_130940_(ChatFormatting.GOLD), false);
        if (target != kai) target.m_5661_(begin.m_6881_().m_130940_(ChatFormatting.GOLD), false);
        KaiService.sendState(kai, false, begin);
        return null;
    }

    /**
     * Removes the ritual with no refund and no messages; used when the link itself breaks.
     */
    private static void cancelRitual(UUID kai) {
        RITUALS.remove(kai);
    }

    /**
     * Ends a ritual early and returns its recorded cost to the Kai. The translated reason is shown
     * to the Kai and, if different and online, to the target. Does nothing when no ritual runs.
     */
    public static void breakRitual(ServerPlayer kai, String why) {
        Ritual ritual = RITUALS.remove(kai.m_20148_());
        if (ritual == null) return;
        KaiService.addEnergy(kai, ritual.cost());
        kai.m_5661_(KaiService.line(why).m_130940_(ChatFormatting.GRAY), false);
        KaiService.sendState(kai, false, KaiService.line(why));
        ServerPlayer target = kai.f_8924_.m_6846_().m_11259_(ritual.target());
        if (target != null && target != kai) {
            target.m_5661_(KaiService.line(why).m_130940_(ChatFormatting.GRAY), false);
        }
    }

    /**
     * Walks a copy of the entries, because breakRitual and the completion branch remove from
     * RITUALS during the loop.
     */
    static void tick(MinecraftServer server) {
        long tick = server.m_129921_();
        for (Map.Entry<UUID, Ritual> entry : new ArrayList<>(RITUALS.entrySet())) {
            Ritual ritual = entry.getValue();
            // Rituals are checked once a second.
            if ((tick - ritual.since()) % 20 != 0) continue;
            ServerPlayer kai = server.m_6846_().m_11259_(ritual.kai());
            ServerPlayer target = server.m_6846_().m_11259_(ritual.target());
            // A Kai who went offline loses the ritual silently and without refund.
            if (kai == null) {
                RITUALS.remove(entry.getKey());
                continue;
            }

            // The target is apart when offline or not alive, or when another player is in a
            // different level or not within RITUAL_RANGE. A self-ritual only requires the Kai to
            // be alive.
            boolean apart = target == null || !target.m_6084_()
                    || (target != kai && (target.m_9236_() != kai.m_9236_()
                    || target.m_20280_(kai) > RITUAL_RANGE * RITUAL_RANGE));

            // The 16.0 limit equals 4 squared and is measured against the position stored at the
            // start.
            boolean moved = kai.m_20275_(ritual.x(), ritual.y(), ritual.z()) > 16.0;
            // A Kai who is no longer alive is reported with potential.moved, since only apart
            // selects the other reason.
            if (!kai.m_6084_() || apart || moved) {
                breakRitual(kai, apart ? "potential.apart" : "potential.moved");
                continue;
            }
            long done = tick - ritual.since();
            // Because checks happen every 20 ticks, completion lands on the first check at or past
            // ritual.ticks.
            if (done >= ritual.ticks()) {
                RITUALS.remove(entry.getKey());
                finish(kai, target);
                continue;
            }
            // Percent done: 3_000 of 12_000 ticks shows 25.
            Component shown = KaiService.line("potential.progress",
                    (int) (done * 100 / ritual.ticks())).m_130940_(ChatFormatting.AQUA);
            kai.m_5661_(shown, true);
            // target is non-null here, because a null target sets apart and breaks the ritual
            // above.
            if (target != kai) target.m_5661_(shown, true);
            target.m_284548_().m_8767_(UltraParticles.LIGHT_MOTE.get(),
                    target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 3, 0.5, 0.8, 0.5, 0.01);
        }
    }

    /**
     * Completes an awakening at once, skipping every check in awaken, the ritual entry and the
     * energy cost.
     */
    public static void awakenNow(ServerPlayer kai, ServerPlayer target) {
        finish(kai, target);
    }

    /**
     * Stamps today's div_day on the Kai, which blocks further awakenings that day. Also gives the
     * target a divine window of 20 x 60_000 ms, matching the 20 shown in the notice and the length
     * of POTENTIAL_TICKS.
     */
    private static void finish(ServerPlayer kai, ServerPlayer target) {
        KaiProfile.putLong(kai, "div_day", KaiDuties.today());
        KaiProfile.setDivineUntil(target, now() + 20L * 60_000L);
        // Larger bonuses than a blessing. The power gain is again limited through lift, here
        // asking for 0.08.
        StatsProvider.get(StatsCapability.INSTANCE, target).ifPresent(stats -> {
            stats.getSecondaryStatEffects().apply("PWR", lift(stats, 0.08), POTENTIAL_TICKS);
            stats.getSecondaryStatEffects().apply("ENE_REGEN", 0.5, POTENTIAL_TICKS);
            stats.getSecondaryStatEffects().apply("HP_REGEN", 0.25, POTENTIAL_TICKS);
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(target), target);
        });
        KaiProfile.add(kai, "guide");
        Journal.progress(kai, Missions.Trigger.KAI_DEEDS, 2L);
        target.m_284548_().m_8767_(UltraParticles.STAR_MOTE.get(),
                target.m_20185_(), target.m_20186_() + 1.2, target.m_20189_(), 36, 0.6, 1.0, 0.6, 0.07);
        target.m_284548_().m_5594_(null, target.m_20183_(),
                UltraSounds.ANGEL_PATH_ADVANCE.get(), SoundSource.PLAYERS, 1.3f, 0.8f);
        UltraNoticeS2CPacket.send(target, "kai_divine", KaiService.ACCENT, 0,
                KaiService.line("notice.divine.head"),
                KaiService.line("notice.divine.line", kai.m_5446_(), 20), 1, -1.0F);
        if (target != kai) {
            UltraNoticeS2CPacket.send(kai, "kai_divine_done", KaiService.ACCENT, 0,
                    KaiService.line("notice.divine_done.head"),
                    KaiService.line("notice.divine_done.line", target.m_5446_()));
        }
        CysaTor.LOGGER.info("[Kai] {} awakened the divine potential of {}.",
                KaiService.nameOf(kai), KaiService.nameOf(target));

        KaiDuties.settle(kai);
        KaiService.sendState(kai, false,
                KaiService.line("potential.done", target.m_5446_()));
        // The target's state is refreshed separately only when the target is someone other than
        // the Kai, whose state was just sent.
        if (target != kai) KaiService.sendState(target, false, null);
    }

    /**
     * Drops offers whose until lies strictly before now. This matches hasAsk and accept, which
     * still honour an offer at exactly its until.
     */
    static void expire() {
        long now = now();
        ASKS.values().removeIf(ask -> ask.until() < now);
    }

    /**
     * Clears everything tied to a player: offers to them, offers they sent, their own ritual and
     * rituals targeting them, all without refunds or messages.
     */
    static void forgetPlayer(UUID id) {
        ASKS.remove(id);
        ASKS.values().removeIf(ask -> ask.from().equals(id));
        RITUALS.remove(id);
        RITUALS.values().removeIf(ritual -> ritual.target().equals(id));
    }

    /**
     * Empties both maps at once, dropping every pending offer and ritual.
     */
    static void forgetRun() {
        ASKS.clear();
        RITUALS.clear();
    }

    static boolean anyRitual() {
        return !RITUALS.isEmpty();
    }
}
