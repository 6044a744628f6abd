/*
 * Runs the angel lessons: a player on the angel path asks an angel in its sanctuary, the first ask
 * only makes an offer, and a second ask within the offer window teleports them to the ring and
 * starts a wave trial through GodChamberWaves. cleared later decides the trial and, on success,
 * sets the universe's bit in an int mask stored in the player's PlayerPersisted compound. OFFERED
 * and BEGUN are shared per-player maps keyed by UUID that link ask to cleared and offeredTo, and
 * forget clears both. The learned count also drives shorten and the particle ring in flourish.
 */
package com.cysator.angelpath;

import com.cysator.CysaTor;
import com.cysator.divine.DomainState;
import com.cysator.divine.Domains;
import com.cysator.divine.GodChamberWaves;
import com.cysator.divine.Sanctuaries;
import com.cysator.divine.SanctuaryBuilder;
import com.cysator.form.SparkingServerConfig;
import com.cysator.multiverse.Multiverse;
import com.cysator.net.DomainPlateS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.particle.UltraParticles;
import com.cysator.sound.UltraSounds;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Die Lehren der Engel: wer bei einem Engel in dessen Heiligtum eine Lehre verlangt,
 * muss erst eine Wellen-Probe in der Arena bestehen. Gelernte Lehren liegen als Bitfeld
 * im PlayerPersisted und verkuerzen die Ausbildungszeit.
 *
 * <p>Beide Schalter -
 * {@link SparkingServerConfig#angelLessons() angelLessons} und
 * {@link SparkingServerConfig#angelsTeach() angelsTeach} - muessen an sein, sonst
 * bietet kein Engel eine Lehre an.
 */
public final class Lessons {

    /** Challenge-Nummer ab der Basis, 200 + Angel-Universum. */
    public static final int CODE = 200;
    /** {@code packet.mode} fuer das Angebot. */
    public static final int PLATE_LESSON = 21;
    /** {@code packet.mode} fuer das Lernen. */
    public static final int PLATE_LEARNED = 22;
    /**
     * Bit n of this int is set when the lesson of universe n is learned, so universes 1 to 12 use
     * bits 1 to 12 and bit 0 stays unused.
     */
    private static final String KEY = "cysator_lessons";
    /** Wie lange das Wort des Engels gilt - eine Minute Zeit zum Annehmen. */
    private static final long OFFER_TICKS = 60 * 20L;
    /** Wie viel von der Lehrzeit pro gelerntem Modul weg ist (4 = 4 % je Modul). */
    public static final int SHORTER_PER_LESSON = 4;

    /**
     * Die Probe eines Engel-Universums.
     *
     * @param waves   Anzahl der Wellen
     * @param perWave Gegner pro Welle
     * @param grace   unter 50 % Leben am Ende gilt die Probe als nicht bestanden
     * @param seconds Zeitlimit in Sekunden, 0 = keines
     */
    public record Lesson(int universe, int waves, int perWave, int powerPct, int enemy, boolean grace, int seconds) {

        public Component name() {
            return Component.m_237115_("lesson.cysator." + universe + ".name");
        }

        /** Der Vorschlag des Engels. */
        public Component ask() {
            return Component.m_237110_("lesson.cysator." + universe + ".ask", waves, perWave, powerPct, seconds);
        }
    }

    /** Der letzte Eintrag der Gegnerliste. */
    private static final int MIXED = GodChamberWaves.ENEMIES.size() - 1;

    /**
     * Indexed directly by universe number, so the array is 13 long to reach index 12; slots 0 and
     * 7 stay null, which makes entry return null and the angels of those universes refuse.
     */
    private static final Lesson[] TABLE = new Lesson[13];
    static {
        // The fields of each row go unchanged into GodChamberWaves.Config in ask (perWave, waves,
        // enemy, powerPct); grace and seconds are only judged in cleared.
        TABLE[1] = new Lesson(1, 1, 1, 200, MIXED, false, 0);
        TABLE[2] = new Lesson(2, 3, 3, 50, 0, true, 0);
        TABLE[3] = new Lesson(3, 5, 2, 75, 1, false, 0);
        TABLE[4] = new Lesson(4, 2, 5, 75, 0, false, 0);
        TABLE[5] = new Lesson(5, 4, 1, 150, MIXED, false, 0);
        TABLE[6] = new Lesson(6, 3, 3, 75, MIXED, true, 0);
        TABLE[8] = new Lesson(8, 6, 1, 50, MIXED, false, 90);
        TABLE[9] = new Lesson(9, 2, 2, 150, MIXED, false, 0);
        TABLE[10] = new Lesson(10, 4, 6, 25, 0, false, 0);
        TABLE[11] = new Lesson(11, 3, 2, 150, MIXED, true, 0);
        TABLE[12] = new Lesson(12, 1, 8, 50, MIXED, false, 0);
    }

    /** Wessen Wort in der Luft haengt, und bis wann es gilt. */
    private record Mark(int universe, long tick) {}
    /**
     * In OFFERED the tick is the expiry tick (ask tick plus OFFER_TICKS); in BEGUN it is the tick
     * the trial started. Concurrent maps, one entry per player UUID, so a new offer or trial
     * replaces the old one.
     */
    private static final Map<UUID, Mark> OFFERED = new ConcurrentHashMap<>();
    /** Wer gerade bei einem Lehrer steht und ab wann die Zeit zaehlt. */
    private static final Map<UUID, Mark> BEGUN = new ConcurrentHashMap<>();

    private Lessons() {}

    public static boolean enabled() {
        return SparkingServerConfig.angelLessons() && SparkingServerConfig.angelsTeach();
    }

    public static Lesson entry(int universe) {
        // Null both for universes Domains.ours rejects and for table slots left empty; every other
        // method treats null as "no lesson here".
        return Domains.ours(universe) ? TABLE[universe] : null;
    }

    public static int learnedMask(Player player) {
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128451_(KEY);
    }

    public static boolean learned(Player player, int universe) {
        // Tests the universe's bit, e.g. universe 3 checks mask & 8.
        return Domains.ours(universe) && (learnedMask(player) & (1 << universe)) != 0;
    }

    /** Wie viele Lehren der Spieler beisammen hat. */
    public static int count(Player player) {
        return Integer.bitCount(learnedMask(player));
    }

    /**
     * Ignores universes without a table entry, so only bits 1 to 12 (minus 7) can ever be set
     * here.
     */
    public static void setLearned(ServerPlayer player, int universe, boolean value) {
        if (entry(universe) == null) {
            return;
        }
        CompoundTag tag = player.getPersistentData().m_128469_("PlayerPersisted");
        int mask = tag.m_128451_(KEY);
        // Sets or clears one bit, e.g. mask 0b10 with universe 3 and value true becomes 0b1010,
        // and with false it becomes 0b10 again.
        tag.m_128405_(KEY, value ? (mask | (1 << universe)) : (mask & ~(1 << universe)));
        // Writes the compound back and then syncs, so the client sees the new mask at once.
        player.getPersistentData().m_128365_("PlayerPersisted", tag);
        DomainState.sync(player);
    }

    /** Was die Lehren an Ausbildungszeit geschenkt haben - je gelerntem Modul {@link #SHORTER_PER_LESSON} Prozent weniger. */
    public static int shorten(Player player, int ticks) {
        int lessons = count(player);
        if (lessons <= 0) {
            return ticks;
        }
        // Four percent off per lesson, rounded, never below one tick; e.g. 3 lessons and 1000
        // ticks give 1000 * 88 / 100 = 880, and 12 lessons give 520.
        return Math.max(1, Math.round(ticks * (100 - SHORTER_PER_LESSON * lessons) / 100.0F));
    }

    /**
     * Ein Partikelkranz um den Spieler, je gelernter Lehre in der Zweitfarbe ihres Universums.
     */
    public static void flourish(ServerPlayer player) {
        int mask = learnedMask(player);
        if (mask == 0) {
            return;
        }
        ServerLevel level = player.m_284548_();
        int index = 0;
        int total = Integer.bitCount(mask);
        // Walks universes 1 to 12 in order; index counts only the learned ones drawn so far, so
        // each gets its own slot on the circle.
        for (int universe = 1; universe <= Multiverse.COUNT; universe++) {
            if ((mask & (1 << universe)) == 0 || !Domains.ours(universe)) {
                continue;
            }
            Domains.Domain domain = Domains.of(universe);
            int rgb = domain.secondary();
            // Splits the packed 0xRRGGBB colour into 0..1 floats, e.g. 0xFF8000 gives (1.0, about
            // 0.502, 0.0).
            DustParticleOptions dust = new DustParticleOptions(
                new Vector3f(((rgb >> 16) & 0xFF) / 255F, ((rgb >> 8) & 0xFF) / 255F, (rgb & 0xFF) / 255F), 0.9F);
            for (int i = 0; i < 4; i++) {
                // Each learned universe owns an arc of 2π/total and its four particles sit at
                // quarter steps inside it; with total 2, index 0 gives angles 0, π/4, π/2 and 3π/4
                // at radius 1.1, and the height alternates between +1.0 and +1.5.
                double angle = Math.PI * 2 * (index + i / 4.0) / total;
                level.m_8767_(dust, player.m_20185_() + Math.cos(angle) * 1.1, player.m_20186_() + 1.0 + (i % 2) * 0.5,
                    player.m_20189_() + Math.sin(angle) * 1.1, 2, 0.05, 0.12, 0.05, 0.0);
            }
            index++;
        }
    }

    /**
     * Das Angebot: die erste Anfrage bietet die Lehre an, eine zweite innerhalb einer
     * Minute beginnt die Probe.
     */
    public static void ask(ServerPlayer player, Domains.Domain here) {
        int universe = here.universe();
        Lesson lesson = entry(universe);
        // Refusals are checked in a fixed order: no lesson or switches off, not on the path,
        // already learned, not standing in this universe's sanctuary.
        if (lesson == null || !enabled()) {
            player.m_5661_(Component.m_237110_("lesson.cysator.refuse.none", here.angel().display()), true);
            return;
        }
        if (AngelPath.stage(player) < 1) {
            player.m_5661_(Component.m_237110_("lesson.cysator.refuse.not_on_path", here.angel().display()), true);
            return;
        }
        if (learned(player, universe)) {
            player.m_5661_(Component.m_237110_("lesson.cysator.refuse.learned", here.angel().display()), true);
            return;
        }
        if (Sanctuaries.siteOf(player) != universe) {
            player.m_5661_(Component.m_237115_("message.cysator.sanctuary.far"), true);
            return;
        }
        long now = player.f_8924_.m_129921_();
        Mark offered = OFFERED.get(player.m_20148_());
        // A fresh offer is made when there is none, when it was for another universe, or when it
        // has expired; the expiry tick itself still counts as valid, as in offeredTo.
        if (offered == null || offered.universe() != universe || now > offered.tick()) {
            OFFERED.put(player.m_20148_(), new Mark(universe, now + OFFER_TICKS));
            UltraNetwork.toPlayer(player, new DomainPlateS2CPacket(universe, PLATE_LESSON, 0));
            player.m_5661_(Component.m_237110_("lesson.cysator.msg.offered", here.angel().display()), true);
            return;
        }
        // Only the second ask reaches these checks, so a running wave fight or another AngelPath
        // activity blocks the trial but keeps the offer alive until it expires.
        if (GodChamberWaves.running(player)) {
            player.m_5661_(Component.m_237115_("message.cysator.god_chamber.waves_running"), true);
            return;
        }
        Component busy = AngelPath.busyFor(player);
        if (busy != null) {
            player.m_5661_(busy, true);
            return;
        }
        // The offer is used up here, so starting another trial later needs a new offer first.
        OFFERED.remove(player.m_20148_());
        // Moves the player to the sanctuary's ring spot slightly above it and resets movement
        // before the waves begin.
        Vec3 ring = Sanctuaries.place(universe, SanctuaryBuilder.spots(universe).ring());
        player.m_8999_(player.m_284548_(), ring.f_82479_, ring.f_82480_ + 0.1, ring.f_82481_, player.m_146908_(), 0.0F);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        // The start tick is stored before the arena starts; cleared needs it for the time limit
        // and rejects any clear without a matching entry.
        BEGUN.put(player.m_20148_(), new Mark(universe, now));
        // The challenge number is CODE plus the universe, e.g. universe 8 gives 208.
        GodChamberWaves.start(player, new GodChamberWaves.Config(false, lesson.perWave(), lesson.waves(), lesson.enemy(),
            lesson.powerPct(), CODE + universe));
        // Startet die Arena nicht, gilt die Probe nicht als begonnen.
        if (!GodChamberWaves.running(player)) {
            BEGUN.remove(player.m_20148_());
        }
    }

    /** Entscheidung nach der letzten Welle einer Probe. */
    public static void cleared(ServerPlayer player, int universe) {
        Lesson lesson = entry(universe);
        Domains.Domain here = Domains.of(universe);
        // The trial mark is removed before any check, so every call, passed or not, ends that
        // trial and a second clear for the same trial does nothing.
        Mark begun = BEGUN.remove(player.m_20148_());
        if (lesson == null || here == null || begun == null || begun.universe() != universe
            || learned(player, universe)) {
            return;
        }
        // For grace lessons, ending below half of maximum health fails, e.g. 9 of 20.
        if (lesson.grace() && player.m_21223_() < player.m_21233_() * 0.5F) {
            player.m_5661_(Component.m_237110_("lesson.cysator.msg.not_graceful", here.angel().display()), false);
            return;
        }
        // Zeitlimit: genau auf dem Limit gilt noch als bestanden.
        long took = player.f_8924_.m_129921_() - begun.tick();
        // Limit in ticks is seconds * 20; universe 8 allows 1800 ticks, so 1800 passes and 1801
        // fails, and the message rounds up to (1801 + 19) / 20 = 91 seconds.
        if (lesson.seconds() > 0 && took > lesson.seconds() * 20L) {
            player.m_5661_(Component.m_237110_("lesson.cysator.msg.too_slow",
                here.angel().display(), (took + 19) / 20, lesson.seconds()), false);
            return;
        }
        // Persist the bit first, so the packet, the particle ring and the log below already count
        // the new lesson.
        setLearned(player, universe, true);
        ServerLevel level = player.m_284548_();
        level.m_8767_(UltraParticles.STAR_MOTE.get(), player.m_20185_(), player.m_20186_() + 1.2, player.m_20189_(),
            26, 0.5, 0.9, 0.5, 0.05);
        level.m_5594_(null, player.m_20183_(), UltraSounds.ANGEL_PATH_ADVANCE.get(), SoundSource.PLAYERS, 1.2F, 1.1F);
        flourish(player);
        // The packet carries the new lesson total as its third value.
        UltraNetwork.toPlayer(player, new DomainPlateS2CPacket(universe, PLATE_LEARNED, count(player)));
        AngelService.notice(player, "angel_signature", 0xCDBBFF, 6,
            Component.m_237115_("angelpath.cysator.notice.signature.head"),
            Component.m_237110_("angelpath.cysator.notice.signature.line", here.angel().display(),
                Component.m_237115_("angelpath.cysator.signature." + universe + ".gift")));
        CysaTor.LOGGER.info("[AngelPath] {} learned the lesson of {} (Universe {}); {} lessons now.",
            player.m_36316_().getName(), here.angel().name(), universe, count(player));
    }

    /** Welches Universum dem Spieler gerade eine Lehre anbietet (0 = keines). */
    public static int offeredTo(ServerPlayer player) {
        Mark offered = OFFERED.get(player.m_20148_());
        // Returns the universe while the stored expiry tick has not passed yet, else 0, without
        // removing the stale entry.
        return offered != null && player.f_8924_.m_129921_() <= offered.tick() ? offered.universe() : 0;
    }

    /**
     * Clears both the pending offer and any trial in progress for this UUID.
     */
    public static void forget(UUID player) {
        OFFERED.remove(player);
        BEGUN.remove(player);
    }
}
