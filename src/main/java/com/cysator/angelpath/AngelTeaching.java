/*
 * Runs teaching courses between a ranked player and either another player or a quest NPC, with all
 * live state held in two concurrent maps: pending offers keyed by the student's UUID and running
 * courses keyed by the teacher's UUID. A player course starts through offerTo and then accept; an
 * NPC course starts at once through teachNpc. Both go through begin, and from then on the sampled
 * step pass checks distance, timeouts and lesson progress every fifth server tick. onHurt feeds
 * blow counts and softens blows between the pair, lessonDone grants guidance and pays TP when
 * payRefusal allows it, and end, logout, death and server stop tear the state down.
 */
package com.cysator.angelpath;

import com.cysator.CysaTor;
import com.cysator.divine.staff.StaffRules;
import com.cysator.particle.UltraParticles;
import com.cysator.sound.UltraSounds;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Teaching courses between a ranked teacher and a student, either a player or a
 * quest NPC. A course runs a number of lessons and the lesson index picks its kind:
 * <ul>
 *   <li><b>PACE</b> — the teacher covers a distance, measured in X/Z only, while the
 *       student stays within reach.</li>
 *   <li><b>STILL</b> — both stand near-motionless within six blocks of each other for
 *       a counted stretch.</li>
 *   <li><b>STRIKE</b> — blows are counted from the student on the teacher or on nearby
 *       mobs, or, in an NPC course, from the teacher on nearby mobs.</li>
 * </ul>
 *
 * <p>Each finished lesson grants a player student the guidance effect and may pay
 * the teacher TP.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class AngelTeaching {

    /** The guidance effect a finished lesson grants the student. */
    public static final String EFFECT = "cysator_angel_guidance";

    /**
     * Lesson kinds share their values with the course's lesson index, because Course.kind()
     * returns the index itself. Any index of 2 or above falls into the default branches, which
     * treat it as a strike.
     */
    public static final int PACE = 0;
    public static final int STILL = 1;
    public static final int STRIKE = 2;

    /** Server ticks between verification passes — four times a second. */
    private static final int SAMPLE = 5;
    /** "Standing together" radius for the still lesson. */
    private static final double STILL_RADIUS = 6.0;
    /** How far either body may drift from its anchor and still count as still. */
    private static final double STILL_MOVE = 1.2;
    /**
     * Milliseconds in a day. day() divides wall-clock epoch time by this to get a day number that
     * keys the daily TP cap, so the count rolls over at UTC midnight.
     */
    private static final long DAY_MS = 86_400_000L;

    /**
     * Pending offers keyed by the student's UUID, so a student holds at most one offer. refusal
     * turns away a second offer while an entry remains. An offer's teacher can only be found by
     * scanning the values.
     */
    private static final Map<UUID, Offer> OFFERS = new ConcurrentHashMap<>();
    /**
     * Running courses keyed by the teacher's UUID, one per teacher. Finding a course by its
     * student needs a scan of the values, as status, inCourse, end and onHurt do. Both maps are
     * concurrent, so step can remove entries while iterating without failing.
     */
    private static final Map<UUID, Course> COURSES = new ConcurrentHashMap<>();

    private AngelTeaching() {}

    /**
     * Both the career switch and the teaching switch must be on. mayTeach includes this check, and
     * step calls mayTeach each pass, so turning either switch off ends running courses on the next
     * pass.
     */
    public static boolean enabled() {
        return AngelOptions.on("career.on") && AngelOptions.on("teach.on");
    }

    /** May this player teach at all — gate open, stages finished and rank 1 reached. */
    public static boolean mayTeach(ServerPlayer sp) {
        return enabled() && AngelCareer.finishedStages(sp) && AngelCareer.rank(sp) >= 1;
    }

    /**
     * A null or non-NPC entity fails the instanceof test and returns false, so offer() can pass
     * the raw lookup result straight in.
     */
    public static boolean teachableNpc(Entity ent) {
        // Only a living quest NPC without the deity tag.
        return ent instanceof QuestNPCEntity npc && npc.m_6084_()
                && !npc.m_19880_().contains("cysator.deity");
    }

    /**
     * Sends text only when the entity is a player. NPC students are skipped silently, which lets
     * the course code address either kind of student the same way.
     */
    private static void tell(LivingEntity who, Component text, boolean overlay) {
        if (who instanceof ServerPlayer sp) sp.m_5661_(text, overlay);
    }

    /**
     * Same player-only rule as tell, applied to the player's view refresh.
     */
    private static void refreshPlayer(LivingEntity who) { if (who instanceof ServerPlayer sp) AngelService.refresh(sp); }

    private static long day() { return System.currentTimeMillis() / DAY_MS; }

    // -------------------------------------------------------------------------
    // Same-IP detection (best-effort: an unreadable or local address never matches)
    // -------------------------------------------------------------------------

    /** The address a player is connected from, or null when it cannot be read safely. */
    private static String address(ServerPlayer sp) {
        // Any runtime failure while reading the connection yields null. As a result, the same-IP
        // rule only blocks when both addresses are readable, non-local and equal.
        try {
            var socket = sp.f_8906_.m_264262_();
            if (!(socket instanceof InetSocketAddress inet)) return null;
            InetAddress ip = inet.getAddress();
            // Loopback and wildcard addresses return null, so players connecting from the server's
            // own machine are never matched as sharing a connection.
            if (ip == null || ip.isLoopbackAddress() || ip.isAnyLocalAddress()) return null;
            return ip.getHostAddress();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Both addresses must be readable and equal. A null from either side means no match, so an
     * unreadable address never blocks a pairing.
     */
    public static boolean sameConnection(ServerPlayer a, ServerPlayer b) {
        String ip = address(a);
        return ip != null && ip.equals(address(b));
    }

    // -------------------------------------------------------------------------
    // Lesson meta
    // -------------------------------------------------------------------------

    private static double reach() { return AngelOptions.get("teach.reach"); }

    /**
     * The target for each kind is in that kind's own unit: blocks walked for pace, ticks for
     * still, and blows for strike. Still is seconds times 20 because its counter grows by SAMPLE
     * ticks per pass. For example, stillSeconds 10 gives 200, which is reached after 40 quiet
     * passes.
     */
    private static int goal(int kind) {
        return switch (kind) {
            case PACE -> AngelOptions.get("teach.paceBlocks");
            case STILL -> AngelOptions.get("teach.stillSeconds") * 20;
            default -> AngelOptions.get("teach.strikeBlows");
        };
    }

    // -------------------------------------------------------------------------
    // Status
    // -------------------------------------------------------------------------

    /** Role 0 nothing, 1 teaching, 2 studying, 3 invited (someone asked me), 4 offering (I asked someone). */
    public record Status(int role, String partner, int lesson, int lessons, int kind,
                         float progress, int offerSeconds, String offerFrom, boolean npc) {}

    /**
     * Finds the player's role in priority order: teaching, then studying, then a live incoming
     * offer, then a live outgoing offer, otherwise role 0. Offer seconds round up with a floor of
     * 1. For example, 25 ticks left gives (25 + 19) / 20 = 2, and the very last tick still shows
     * 1.
     */
    public static Status status(ServerPlayer sp) {
        long tick = sp.f_8924_.m_129921_();
        Course course = COURSES.get(sp.m_20148_());
        if (course != null) {
            return new Status(1, course.studentName, course.index + 1, course.lessons,
                    course.kind(), progress(course), 0, "", course.npc);
        }
        for (Course c : COURSES.values()) {
            if (c.student.equals(sp.m_20148_())) {
                return new Status(2, c.teacherName, c.index + 1, c.lessons, c.kind(),
                        progress(c), 0, "", false);
            }
        }
        Offer mine = OFFERS.get(sp.m_20148_());
        // Expired offers can stay stored until the next step pass purges them, so the expiry is
        // checked again here.
        if (mine != null && tick <= mine.until()) {
            return new Status(3, mine.teacherName, 0, 0, 0, 0F,
                    (int) Math.max(1, (mine.until() - tick + 19) / 20), mine.teacherName, false);
        }
        for (Map.Entry<UUID, Offer> e : OFFERS.entrySet()) {
            if (e.getValue().teacher.m_20148_().equals(sp.m_20148_()) && tick <= e.getValue().until()) {
                // The student may have logged out since the offer was sent; the partner name is
                // then left empty.
                ServerPlayer student = sp.f_8924_.m_6846_().m_11259_(e.getKey());
                return new Status(4, student == null ? "" : student.m_36316_().getName(),
                        0, 0, 0, 0F, (int) Math.max(1, (e.getValue().until() - tick + 19) / 20),
                        "", false);
            }
        }
        return new Status(0, "", 0, 0, 0, 0F, 0, "", false);
    }

    /**
     * Gives the fraction of the current lesson done, clamped to 0..1. The goal is floored at 1 so
     * a zero option cannot produce an infinite fraction. For example, 30 of 50 paced blocks gives
     * 0.6.
     */
    private static float progress(Course c) {
        int goal = Math.max(1, goal(c.kind()));
        float have = switch (c.kind()) {
            case PACE -> c.pace;
            case STILL -> c.still;
            default -> c.blows;
        };
        return Math.max(0F, Math.min(1F, have / goal));
    }

    /** The instruction line for a lesson kind. */
    public static Component ask(int kind) { return ask(kind, false); }

    /**
     * The npc flag only changes the wording for pace and strike. The still line shows seconds, not
     * the tick goal that goal() uses, and every number is read from the options at call time.
     */
    public static Component ask(int kind, boolean npc) {
        return switch (kind) {
            case PACE -> Component.m_237110_(npc ? "angelpath.cysator.teach.kind.pace_npc"
                    : "angelpath.cysator.teach.kind.pace", AngelOptions.get("teach.paceBlocks"));
            case STILL -> Component.m_237110_("angelpath.cysator.teach.kind.still",
                    AngelOptions.get("teach.stillSeconds"));
            default -> Component.m_237110_(npc ? "angelpath.cysator.teach.kind.strike_npc"
                    : "angelpath.cysator.teach.kind.strike", AngelOptions.get("teach.strikeBlows"));
        };
    }

    // -------------------------------------------------------------------------
    // Reach — who may be offered a lesson
    // -------------------------------------------------------------------------

    /** A nearby entity, whether it may be taught, and why not when it may not. */
    public record Candidate(LivingEntity who, boolean ok, Component why) {}

    /**
     * Collects players within 64 blocks (4096 is the squared distance, like the reach check) and
     * quest NPCs within 32 blocks (1024), marking each with refusal's verdict. Players stop at 24
     * entries, and NPCs stop once the whole list reaches 32, so at least 8 slots remain for NPCs.
     * The listing range is wider than reach, so distant entries show the far reason instead of
     * vanishing.
     */
    public static List<Candidate> candidates(ServerPlayer teacher) {
        List<Candidate> out = new ArrayList<>();
        for (ServerPlayer p : teacher.m_284548_().m_8795_(p -> p != teacher && p.m_6084_()
                && !p.m_5833_() && p.m_20280_(teacher) <= 4096.0)) {
            // ok is true exactly when refusal gives no reason, so why is null for every teachable
            // entry.
            out.add(new Candidate(p, refusal(teacher, p) == null, refusal(teacher, p)));
            if (out.size() >= 24) break;
        }
        for (QuestNPCEntity npc : teacher.m_284548_().m_6443_(QuestNPCEntity.class,
                teacher.m_20191_().m_82400_(32.0),
                candidate -> teachableNpc(candidate) && candidate.m_20280_(teacher) <= 1024.0)) {
            out.add(new Candidate(npc, refusal(teacher, npc) == null, refusal(teacher, npc)));
            if (out.size() >= 32) break;
        }
        // Nearest first.
        out.sort((a, b) -> Double.compare(a.who().m_20280_(teacher), b.who().m_20280_(teacher)));
        return out;
    }

    /** Why a student cannot be reached, as one line — null when they can. */
    public static Component refusal(ServerPlayer teacher, LivingEntity stranger) {
        // Checks run from most general to most specific, and the first reason found is the one
        // shown: feature off, teacher rank, a valid target, distance, one course or offer per
        // teacher, target already engaged, staff duty, and then a shared connection.
        if (!enabled()) return Component.m_237115_("angelpath.cysator.teach.refuse.off");
        if (!mayTeach(teacher)) return Component.m_237110_("angelpath.cysator.teach.refuse.rank",
                AngelCareer.rankName(1));
        if (stranger == null || stranger == teacher || !stranger.m_6084_() || stranger.m_5833_()
                || !(stranger instanceof ServerPlayer || teachableNpc(stranger))) {
            return Component.m_237115_("angelpath.cysator.teach.refuse.nobody");
        }
        // The dimension must match before distance matters. Reach is compared squared, so with
        // reach 16 a target at squared distance 257 is too far.
        if (stranger.m_9236_() != teacher.m_9236_() || stranger.m_20280_(teacher) > reach() * reach()) {
            return Component.m_237110_("angelpath.cysator.teach.refuse.far", stranger.m_5446_());
        }
        // A teacher holds either one running course or one live outgoing offer, never both at
        // once.
        if (COURSES.containsKey(teacher.m_20148_()) || hasOffer(teacher)) {
            return Component.m_237115_("angelpath.cysator.teach.refuse.one_student");
        }
        // Any stored offer to the target blocks a new one, expired or not, until step purges it on
        // the next sampling tick.
        if (inCourse(stranger) || OFFERS.containsKey(stranger.m_20148_())) {
            return Component.m_237110_("angelpath.cysator.teach.refuse.student_busy", stranger.m_5446_());
        }
        if (StaffRules.busy(teacher) != null || (stranger instanceof ServerPlayer otherPlayer && StaffRules.busy(otherPlayer) != null)) {
            return Component.m_237115_("angelpath.cysator.teach.refuse.busy");
        }
        // Only player targets are checked for a shared connection; NPCs have none.
        if (stranger instanceof ServerPlayer other && sameConnection(teacher, other)) {
            return Component.m_237110_("angelpath.cysator.teach.refuse.alt", stranger.m_5446_());
        }
        return null;
    }

    /**
     * Looks for an offer sent by this teacher that has not yet expired. Expired entries do not
     * count here, even before step purges them.
     */
    private static boolean hasOffer(ServerPlayer teacher) {
        long tick = teacher.f_8924_.m_129921_();
        for (Offer o : OFFERS.values()) {
            if (o.teacher.m_20148_().equals(teacher.m_20148_()) && tick <= o.until()) return true;
        }
        return false;
    }

    /**
     * True when the entity's UUID keys a course, meaning it teaches, or when it is the student of
     * any course. For an NPC, only the student scan can match.
     */
    private static boolean inCourse(LivingEntity student) {
        if (COURSES.containsKey(student.m_20148_())) return true;
        for (Course c : COURSES.values()) {
            if (c.student.equals(student.m_20148_())) return true;
        }
        return false;
    }


    // -------------------------------------------------------------------------
    // Offering and accepting
    // -------------------------------------------------------------------------

    private record Offer(ServerPlayer teacher, String teacherName, long until) {}

    /** Offer a lesson to the entity with this id; a teachable quest NPC starts a course at once. */
    public static Component offer(ServerPlayer teacher, int targetId) {
        // Resolves the id in the teacher's level. A teachable NPC skips the invite step. Anything
        // else, such as a missing entity or a non-player mob, reaches offerTo as null and gets
        // refusal's nobody line.
        Entity found = teacher.m_9236_().m_6815_(targetId);
        if (teachableNpc(found)) return teachNpc(teacher, (LivingEntity) found);
        ServerPlayer target = found instanceof ServerPlayer sp ? sp : null;
        return offerTo(teacher, target);
    }

    /** Start an NPC course immediately. No invite is needed. */
    public static Component teachNpc(ServerPlayer teacher, LivingEntity npc) {
        // A player passed here is turned away, so player students always go through the offer and
        // accept path.
        Component why = npc instanceof ServerPlayer ? Component.m_237115_("angelpath.cysator.teach.refuse.nobody") : refusal(teacher, npc);
        if (why != null) return why;
        // The course is stored only after begin fills its positions. Until then lastTeacher and
        // the anchors are null, and step's pace and still checks read them.
        Course course = new Course(teacher, npc, AngelOptions.get("teach.lessonsPerCourse"),
                teacher.f_8924_.m_129921_());
        begin(course, teacher, npc);
        COURSES.put(teacher.m_20148_(), course);
        teacher.m_5661_(Component.m_237110_("angelpath.cysator.teach.begin",
                npc.m_5446_(), course.lessons).m_130940_(ChatFormatting.GOLD), false);
        tellLesson(course, teacher, npc);
        AngelService.refresh(teacher);
        // Null signals success to the caller, the same convention refusal uses.
        return null;
    }

    /** Send a player an offer with accept and decline buttons; null when sent. */
    public static Component offerTo(ServerPlayer teacher, ServerPlayer student) {
        Component why = refusal(teacher, student);
        if (why != null) return why;
        // Offer lifetime in ticks. For example, offerSeconds 60 gives an expiry 1200 ticks from
        // now.
        long until = teacher.f_8924_.m_129921_() + AngelOptions.get("teach.offerSeconds") * 20L;
        // Storing the offer under the student's UUID lets accept and decline find it without any
        // target argument, which is why the click commands carry none.
        OFFERS.put(student.m_20148_(), new Offer(teacher, teacher.m_36316_().getName(), until));

        MutableComponent ask = Component.m_237110_("angelpath.cysator.teach.offer.chat",
                teacher.m_5446_(), AngelCareer.rankName(AngelCareer.rank(teacher)))
                .m_130940_(ChatFormatting.AQUA);
        // The accept click carries NO target — it runs against the stored offer.
        MutableComponent yes = Component.m_237115_("angelpath.cysator.teach.offer.accept")
                .m_130938_(s -> s.m_131140_(ChatFormatting.GREEN).m_131136_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/cysator angel accept")));
        MutableComponent no = Component.m_237115_("angelpath.cysator.teach.offer.decline")
                .m_130938_(s -> s.m_131140_(ChatFormatting.GRAY)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/cysator angel decline")));
        student.m_5661_(ask.m_7220_(Component.m_237113_(" ")).m_7220_(yes)
                .m_7220_(Component.m_237113_(" ")).m_7220_(no), false);
        AngelService.notice(student, "angel_offer", 0xCDBBFF, 4,
                Component.m_237115_("angelpath.cysator.notice.offer.head"),
                Component.m_237110_("angelpath.cysator.notice.offer.line",
                        teacher.m_5446_(), AngelOptions.get("teach.lessonsPerCourse")));
        AngelService.refresh(student);
        return null;
    }

    /**
     * Accept the waiting offer. The course starts only while the offer is live, the
     * teacher is alive and may still teach, both are in the same dimension within twice
     * the reach, and neither is busy.
     */
    public static Component accept(ServerPlayer student) {
        Offer offer = OFFERS.get(student.m_20148_());
        long tick = student.f_8924_.m_129921_();
        // An expired offer is removed here too, so a late accept both fails and clears the inbox.
        if (offer == null || tick > offer.until()) { OFFERS.remove(student.m_20148_()); return Component.m_237115_("angelpath.cysator.teach.refuse.no_offer"); }
        ServerPlayer teacher = offer.teacher();
        // When the teacher no longer qualifies, the offer is dropped instead of being kept for a
        // retry.
        if (teacher == null || !mayTeach(teacher) || !teacher.m_6084_()) {
            OFFERS.remove(student.m_20148_());
            return Component.m_237115_("angelpath.cysator.teach.refuse.no_offer");
        }
        // Distance and busy failures leave the offer stored, so the student can move closer or
        // wait and then accept again before it expires. The allowed range is twice reach, because
        // reach squared times 4 equals (2 × reach) squared.
        if (teacher.m_9236_() != student.m_9236_()
                || teacher.m_20280_(student) > reach() * reach() * 4.0) {
            return Component.m_237110_("angelpath.cysator.teach.refuse.far", teacher.m_5446_());
        }
        if (StaffRules.busy(student) != null || StaffRules.busy(teacher) != null) {
            return Component.m_237115_("angelpath.cysator.teach.refuse.busy");
        }
        // The offer is removed only once every check has passed.
        OFFERS.remove(student.m_20148_());

        // Passing the accept tick starts the first lesson's timeout from this moment.
        Course course = new Course(teacher, student, AngelOptions.get("teach.lessonsPerCourse"), tick);
        begin(course, teacher, student);
        COURSES.put(teacher.m_20148_(), course);

        Component yours = Component.m_237110_("angelpath.cysator.teach.begin", student.m_5446_(), course.lessons);
        teacher.m_5661_(yours.m_6881_().m_130940_(ChatFormatting.GOLD), false);
        student.m_5661_(Component.m_237110_("angelpath.cysator.teach.begin_student",
                teacher.m_5446_(), course.lessons).m_130940_(ChatFormatting.GOLD), false);
        tellLesson(course, teacher, student);
        AngelService.refresh(teacher);
        AngelService.refresh(student);
        return null;
    }

    /** Decline an inbox offer, if one is waiting. */
    public static void decline(ServerPlayer student) {
        // Removing the entry first means a second decline, or an accept after it, finds nothing.
        Offer offer = OFFERS.remove(student.m_20148_());
        if (offer == null) return;
        ServerPlayer teacher = offer.teacher();
        if (teacher != null) {
            teacher.m_5661_(Component.m_237110_("angelpath.cysator.teach.declined",
                    student.m_5446_()).m_130940_(ChatFormatting.GRAY), false);
            AngelService.refresh(teacher);
        }
        AngelService.refresh(student);
    }

    /**
     * End any course or offer the player is part of; true when something was ended.
     * When {@code said} is set, both sides are told who ended the course.
     */
    public static boolean end(ServerPlayer player, boolean said) {
        // Looks the player up first as a teacher, then as a student.
        Course course = COURSES.get(player.m_20148_());
        if (course == null) {
            for (Course c : COURSES.values()) {
                if (c.student.equals(player.m_20148_())) { course = c; break; }
            }
        }
        // Offers in both directions are cleared even when a course is found, so ending leaves no
        // stale invite behind.
        boolean gaveOffer = OFFERS.values().removeIf(o -> o.teacher.m_20148_().equals(player.m_20148_()));
        boolean hadInbox = OFFERS.remove(player.m_20148_()) != null;
        // With no course, the result only reports whether an offer was dropped.
        if (course == null) return gaveOffer || hadInbox;
        finish(player.f_8924_, course, said ? Component.m_237110_("angelpath.cysator.teach.ended",
                player.m_5446_()) : null);
        return true;
    }

    // -------------------------------------------------------------------------
    // Progress
    // -------------------------------------------------------------------------

    private static void finish(net.minecraft.server.MinecraftServer server, Course course, Component why) {
        // Removal uses the teacher UUID, the only key courses are stored under. Only player bodies
        // are told and refreshed; an NPC student gets nothing. A null reason still refreshes both
        // players' views.
        COURSES.remove(course.teacher);
        for (LivingEntity body : new LivingEntity[]{course.teacherBody, course.studentBody}) {
            if (body instanceof ServerPlayer sp) {
                if (why != null) sp.m_5661_(why.m_6881_().m_130940_(ChatFormatting.GRAY), false);
                AngelService.refresh(sp);
            }
        }
    }

    /**
     * Resets per-lesson state at course start and after every lesson except the last. Each
     * lesson's timeout and progress start from zero, and its distance and stillness are measured
     * from the current positions. Without this, the first pace pass would have no previous
     * position to measure from.
     */
    private static void begin(Course course, ServerPlayer teacher, LivingEntity student) {
        course.lessonSince = teacher.f_8924_.m_129921_();
        course.lastSeen = course.lessonSince;
        course.pace = 0F;
        course.still = 0;
        course.blows = 0;
        course.lastTeacher = teacher.m_20182_();
        course.teacherAnchor = teacher.m_20182_();
        course.studentAnchor = student.m_20182_();
    }

    /**
     * The same heading and instruction go to both sides; an NPC student is skipped by tell.
     */
    private static void tellLesson(Course course, ServerPlayer teacher, LivingEntity student) {
        Component what = ask(course.kind(), course.npc);
        Component head = Component.m_237110_("angelpath.cysator.teach.lesson",
                course.index + 1, course.lessons);
        teacher.m_5661_(head.m_6881_().m_7220_(Component.m_237113_(" ")).m_7220_(what)
                .m_130940_(ChatFormatting.AQUA), false);
        tell(student, head.m_6881_().m_7220_(Component.m_237113_(" ")).m_7220_(what)
                .m_130940_(ChatFormatting.AQUA), false);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Only the end phase of the tick is used. The whole pass is skipped when there are no
        // courses and no offers.
        if (event.phase != TickEvent.Phase.END || (COURSES.isEmpty() && OFFERS.isEmpty())) return;
        MinecraftServer server = event.getServer();
        long tick = server.m_129921_();
        // Passes run only on multiples of SAMPLE, which is what lets the still lesson add SAMPLE
        // ticks per quiet pass.
        if (tick % SAMPLE != 0) return;
        step(server, tick);
    }

    /**
     * Purges expired offers, then walks every course. A course ends when a body is gone or the
     * teacher may no longer teach, and a lesson that runs past its time ends the course. Otherwise
     * the pass handles separation or advances the current lesson's counter. The concurrent map's
     * iterator tolerates finish removing entries during the loop.
     */
    private static void step(MinecraftServer server, long tick) {
        OFFERS.entrySet().removeIf(e -> tick > e.getValue().until());
        Iterator<Course> it = COURSES.values().iterator();
        while (it.hasNext()) {
            Course course = it.next();
            ServerPlayer teacher = course.teacherBody;
            LivingEntity student = course.studentBody;
            if (teacher == null || student == null || !teacher.m_6084_()
                    || !student.m_6084_() || !mayTeach(teacher)) {
                finish(server, course, Component.m_237115_("angelpath.cysator.teach.broken"));
                continue;
            }
            // The timeout is per lesson, because begin resets lessonSince. For example,
            // lessonMinutes 10 allows 12000 ticks.
            if (tick - course.lessonSince > AngelOptions.get("teach.lessonMinutes") * 60L * 20L) {
                finish(server, course, Component.m_237115_("angelpath.cysator.teach.timeout"));
                continue;
            }
            boolean together = teacher.m_9236_() == student.m_9236_()
                    && teacher.m_20280_(student) <= reach() * reach();
            if (!together) {
                // far marks the warning as already sent, so it shows once per separation rather
                // than on every pass.
                if (!course.far) {
                    course.far = true;
                    teacher.m_5661_(Component.m_237110_("angelpath.cysator.teach.closer",
                            course.studentName), true);
                    tell(student, Component.m_237110_("angelpath.cysator.teach.closer",
                            course.teacherName), true);
                }
                // Distance walked while apart does not count toward the pace lesson,
                // and the still lesson starts over.
                course.lastTeacher = teacher.m_20182_();
                course.still = 0;
                // lastSeen only advances while the pair is together, so 1200 ticks apart, a minute
                // at the 20 ticks per second that goal() assumes, ends the course. The per-lesson
                // timeout keeps running meanwhile.
                if (tick - course.lastSeen > 1200L) {
                    finish(server, course, Component.m_237115_("angelpath.cysator.teach.apart"));
                }
                continue;
            }
            // Coming back together re-arms the warning for the next separation.
            course.far = false;
            course.lastSeen = tick;

            boolean done = false;
            switch (course.kind()) {
                case PACE -> {
                    // Only X and Z count. A move from (0, 0) to (3, 4) adds 5 blocks, whatever the
                    // height change.
                    Vec3 now = teacher.m_20182_();
                    double span = Math.sqrt((now.f_82479_ - course.lastTeacher.f_82479_)
                            * (now.f_82479_ - course.lastTeacher.f_82479_)
                            + (now.f_82481_ - course.lastTeacher.f_82481_)
                            * (now.f_82481_ - course.lastTeacher.f_82481_));
                    // A jump of 8 blocks or more in one pass (teleport, launch) is not counted.
                    if (span < 8.0) course.pace += (float) span;
                    // The position is stored even after a skipped jump, so the next pass measures
                    // from the landing point.
                    course.lastTeacher = now;
                    done = course.pace >= goal(PACE);
                }
                case STILL -> {
                    // 36 is STILL_RADIUS squared, so the pair must stay within six blocks.
                    boolean close = teacher.m_20280_(student) <= 36.0;
                    boolean moving = !close
                            || teacher.m_20182_().m_82557_(course.teacherAnchor) > STILL_MOVE * STILL_MOVE
                            || student.m_20182_().m_82557_(course.studentAnchor) > STILL_MOVE * STILL_MOVE;
                    // Drifting apart, or moving beyond STILL_MOVE from an anchor, restarts the
                    // count and re-anchors both bodies where they stand. Drift is measured from
                    // the anchor, not from the last sample, so slow creeping still adds up.
                    if (moving) {
                        course.still = 0;
                        course.teacherAnchor = teacher.m_20182_();
                        course.studentAnchor = student.m_20182_();
                    } else {
                        // Counts in ticks: each quiet pass adds 5.
                        course.still += SAMPLE;
                    }
                    done = course.still >= goal(STILL);
                }
                // Blows are counted by onHurt between passes; this pass only compares the total.
                default -> done = course.blows >= goal(STRIKE);
            }
            // Every 40 ticks (two seconds) both sides see an overlay percentage. 40 is a multiple
            // of SAMPLE, so every eighth pass lands on it.
            if (tick % 40 == 0 && !done) {
                int percent = Math.round(progress(course) * 100F);
                Component shown = Component.m_237110_("angelpath.cysator.teach.progress",
                        course.index + 1, course.lessons, percent);
                teacher.m_5661_(shown, true);
                tell(student, shown, true);
            }
            // lessonDone advances the index. Once the index reaches the lesson count, the course
            // is removed here instead of through finish, so no end message follows the graduation
            // lines.
            if (done) {
                lessonDone(server, course, teacher, student);
                if (course.index >= course.lessons) {
                    COURSES.remove(course.teacher);
                    AngelService.refresh(teacher);
                    refreshPlayer(student);
                }
            }
        }
    }

    /**
     * Rewards one finished lesson: it grants the effect, records career and journal counts, and
     * pays TP when allowed. It then shows particles and notices, and either graduates the student
     * or begins the next lesson.
     */
    private static void lessonDone(MinecraftServer server, Course course, ServerPlayer teacher, LivingEntity student) {
        long nowMs = System.currentTimeMillis();
        // Example: guidancePercent 10 and teacher rank 3 give 1.0 + 0.10 + 0.03 = 1.13. With
        // guidanceCapPercent 12, the cap brings this to 1.12, which is shown as 12 percent.
        double lift = 1.0 + AngelOptions.get("teach.guidancePercent") / 100.0
                + 0.01 * AngelCareer.rank(teacher);
        lift = Math.min(1.0 + AngelOptions.get("teach.guidanceCapPercent") / 100.0, lift);
        // Converts minutes to ticks at 20 per second; for example, 5 minutes gives 6000.
        int ticks = AngelOptions.get("teach.guidanceMinutes") * 60 * 20;

        // Keep the stronger of any guidance the student already has and this lesson's lift.
        final double power = lift;
        // Only a player student receives the effect and the guided and received counts. An NPC
        // course still credits the teacher below.
        if (student instanceof ServerPlayer sp) {
            StatsProvider.get(StatsCapability.INSTANCE, sp).ifPresent(cap -> {
                double current = cap.getEffects().hasEffect(EFFECT)
                        ? cap.getEffects().getEffectPower(EFFECT) : 1.0;
                cap.getEffects().addEffect(EFFECT, Math.max(current, power), ticks);
                // A failing sync is swallowed so the rest of the reward still completes.
                try { NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(sp), sp); }
                catch (RuntimeException ignored) {}
            });
            AngelCareer.setGuidedAt(sp, nowMs);
            AngelCareer.addReceived(sp);
            AngelJournal.deed(sp, 1);
        }
        AngelCareer.addTaught(teacher, 1);
        // Uses the same student key that payRefusal reads and setPairAt writes for the pair rest
        // timer.
        AngelCareer.addStudent(teacher, student.m_20149_());
        AngelJournal.deed(teacher, 1);

        // TP is paid only when payRefusal finds no reason against it.
        Component unpaid = payRefusal(teacher, student, nowMs);
        long tp = 0;
        if (unpaid == null) {
            // Example: a journal base of 500 and tpPercent 5 give round(25.0) = 25. Any payable
            // lesson pays at least 1.
            tp = Math.max(1, Math.round(AngelJournal.base(teacher)
                    * AngelOptions.get("teach.tpPercent") / 100.0));
            AngelJournal.pay(teacher, tp);
            // Counts this paid lesson toward today's cap and starts the pair's rest timer. Unpaid
            // lessons touch neither.
            AngelCareer.addPaidToday(teacher, day());
            AngelCareer.setPairAt(teacher, student.m_20149_(), nowMs);
        }

        if (student.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(UltraParticles.STAR_MOTE.get(), student.m_20185_(),
                    student.m_20186_() + 1.2, student.m_20189_(), 18, 0.5, 0.8, 0.5, 0.04);
            sl.m_5594_(null, student.m_20183_(), UltraSounds.ANGEL_PATH_ADVANCE.get(),
                    SoundSource.PLAYERS, 1.0F, 1.2F);
        }

        // Shows the capped lift as a whole percent above 1, so 1.12 gives 12.
        int percent = (int) Math.round((power - 1.0) * 100.0);
        // The index advances only after the reward, so the log line reports the finished lesson as
        // a 1-based number.
        course.index++;
        boolean last = course.index >= course.lessons;

        if (student instanceof ServerPlayer sp) {
            AngelService.notice(sp, "angel_lesson", 0xCDBBFF, 0,
                    Component.m_237115_("angelpath.cysator.notice.lesson.head"),
                    Component.m_237110_("angelpath.cysator.notice.lesson.student",
                            teacher.m_5446_(), percent, AngelOptions.get("teach.guidanceMinutes")));
        }
        if (unpaid == null) {
            AngelService.notice(teacher, "angel_taught", 0xCDBBFF, 0,
                    Component.m_237115_("angelpath.cysator.notice.taught.head"),
                    Component.m_237110_("angelpath.cysator.notice.taught.line", student.m_5446_()), 0, -1,
                    Component.m_237113_("+" + String.format(java.util.Locale.ROOT, "%,d", tp) + " TP"));
        } else {
            AngelService.notice(teacher, "angel_taught", 0xCDBBFF, 6,
                    Component.m_237115_("angelpath.cysator.notice.taught.head"),
                    Component.m_237110_("angelpath.cysator.notice.taught.unpaid", student.m_5446_(), unpaid));
        }
        CysaTor.LOGGER.info("[AngelPath] {} taught lesson {} of {} to {} (lift x{}, {}).",
                course.teacherName, course.index, course.lessons, course.studentName, power,
                unpaid == null ? tp + " TP" : "unpaid");

        // Graduation counts once, on the lesson that brings the index to the lesson count.
        if (last) {
            AngelCareer.addGraduated(teacher);
            teacher.m_5661_(Component.m_237110_("angelpath.cysator.teach.graduated",
                    student.m_5446_()).m_130940_(ChatFormatting.GOLD), false);
            tell(student, Component.m_237110_("angelpath.cysator.teach.graduated_student",
                    teacher.m_5446_()).m_130940_(ChatFormatting.GOLD), false);
        } else {
            // For any other lesson, begin resets counters and anchors for the next lesson and
            // restarts its timeout.
            begin(course, teacher, student);
            tellLesson(course, teacher, student);
        }
        AngelService.refresh(teacher);
        refreshPlayer(student);
    }

    /** Why a completed lesson is NOT paid — null when TP may flow. */
    private static Component payRefusal(ServerPlayer teacher, LivingEntity student, long nowMs) {
        // Reasons are tried in this order, so a zero payout percent hides the cap and rest
        // messages.
        if (AngelOptions.get("teach.tpPercent") <= 0) return Component.m_237115_("angelpath.cysator.teach.unpaid.none");
        if (AngelCareer.paidToday(teacher, day()) >= AngelOptions.get("teach.dayCap")) {
            return Component.m_237110_("angelpath.cysator.teach.unpaid.cap", AngelOptions.get("teach.dayCap"));
        }
        // A recorded time of 0 or less means this pair has no earlier paid lesson.
        long last = AngelCareer.pairAt(teacher, student.m_20149_());
        long rest = AngelOptions.get("teach.pairRestMinutes") * 60_000L;
        // Remaining minutes round up. For example, with 30 minutes of rest and 10.5 elapsed,
        // 1,170,000 ms remain, and (1,170,000 + 59,999) / 60,000 = 20.
        if (last > 0 && nowMs - last < rest) {
            return Component.m_237110_("angelpath.cysator.teach.unpaid.rest",
                    Math.max(1, (rest - (nowMs - last) + 59_999) / 60_000));
        }
        // Only player students are checked for a shared connection.
        if (student instanceof ServerPlayer sp && sameConnection(teacher, sp)) {
            return Component.m_237115_("angelpath.cysator.teach.unpaid.alt");
        }
        return null;
    }

    // -------------------------------------------------------------------------
    // Verification feeds — strike lessons and teaching safety
    // -------------------------------------------------------------------------

    /**
     * Watch every blow dealt by a player in a course.
     *
     * <p>Runs at {@code LOWEST} so it sees the final amount. A blow between the teaching
     * pair never kills. During a strike lesson it counts the student's blows on the
     * teacher or on mobs near the teacher, and in an NPC course also the teacher's blows
     * on such mobs.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent event) {
        // Only blows whose source is a player matter. The first course that has the actor as
        // teacher or student is used.
        if (COURSES.isEmpty()) return;
        Entity src = event.getSource().m_7639_();
        LivingEntity hit = event.getEntity();
        if (!(src instanceof ServerPlayer actor)) return;
        Course course = null;
        for (Course c : COURSES.values()) {
            if (c.student.equals(actor.m_20148_()) || c.teacher.equals(actor.m_20148_())) {
                course = c;
                break;
            }
        }
        if (course == null) return;
        boolean hitsCovenant = candidatePair(course, actor.m_20148_(), hit.m_20148_());

        // Example: a partner at 5 health hit for 8 takes 4 instead. At 1 health or less, the blow
        // is reduced to 0.
        if (hitsCovenant && event.getAmount() >= hit.m_21223_()) {
            // A training blow between the pair leaves the partner alive.
            event.setAmount(Math.max(0F, hit.m_21223_() - 1F));
        }

        // The non-lethal rule applies in every lesson kind; only the counting below is limited to
        // strike lessons.
        if (course.kind() < STRIKE) return;
        boolean studentHits = actor.m_20148_().equals(course.student);
        boolean teacherNpcFights = course.npc && actor.m_20148_().equals(course.teacher);
        if (!studentHits && !teacherNpcFights) return;

        ServerPlayer teacher = course.teacherBody;
        // A foe is a mob that is not a quest NPC and not the partner, within 24 blocks of the
        // teacher.
        boolean foe = hit instanceof Mob && !(hit instanceof QuestNPCEntity) && !hitsCovenant
                && teacher != null && hit.m_20280_(teacher) <= 24.0 * 24.0;

        // In an NPC course the student is never a player, so only the teacher's blows on foes
        // count. A teacher's blow on the NPC student counts nothing.
        if ((studentHits && hitsCovenant) || foe) course.blows++;
    }

    /**
     * Matches in either direction, so student-on-teacher and teacher-on-student blows both
     * qualify.
     */
    private static boolean candidatePair(Course course, UUID attacker, UUID target) {
        return (course.teacher.equals(attacker) && course.student.equals(target))
                || (course.teacher.equals(target) && course.student.equals(attacker));
    }

    // -------------------------------------------------------------------------
    // Course ends: logout, death, server stop
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout ends the player's offers and course without a message. finish still refreshes the
        // partner if the partner is a player.
        if (event.getEntity() instanceof ServerPlayer sp) {
            end(sp, false);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only player deaths end a course here. An NPC student's course ends on the next step
        // pass, which checks both bodies.
        if (event.getEntity() instanceof ServerPlayer sp) {
            end(sp, false);
        }
    }

    /**
     * The maps hold player references, so they are emptied when the server stops.
     */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) { clear(); }

    /** Drop every offer and course. */
    public static void clear() {
        OFFERS.clear();
        COURSES.clear();
    }

    // -------------------------------------------------------------------------
    // Test hooks — drive the real state without waiting out a sampling tick or
    // landing real blows.
    // -------------------------------------------------------------------------

    public static void startForTest(ServerPlayer teacher, ServerPlayer student) {
        // Skips refusal and the offer step, so tests can pair any two players directly.
        Course course = new Course(teacher, student, AngelOptions.get("teach.lessonsPerCourse"),
                teacher.f_8924_.m_129921_());
        begin(course, teacher, student);
        COURSES.put(teacher.m_20148_(), course);
    }

    public static void blowsForTest(ServerPlayer teacher, int blows) {
        // Adds blows to the current course whatever its kind; only a strike lesson ever compares
        // them.
        Course course = COURSES.get(teacher.m_20148_());
        if (course != null) course.blows += blows;
    }

    public static boolean running(ServerPlayer teacher) { return COURSES.containsKey(teacher.m_20148_()); }

    public static boolean offered(ServerPlayer student) { return OFFERS.containsKey(student.m_20148_()); }

    public static void stepForTest(net.minecraft.server.MinecraftServer server) {
        // Runs a pass at the current tick even when it is not a multiple of SAMPLE. The progress
        // overlay still fires only on multiples of 40.
        step(server, server.m_129921_());
    }

    /**
     * Mutable state of one course, read and written by step, onHurt and lessonDone. The body
     * fields keep the entities given at the start, and the UUIDs and names are stored alongside
     * them so that map keys and messages do not depend on the bodies.
     */
    private static final class Course {
        final ServerPlayer teacherBody;
        final LivingEntity studentBody;
        final boolean npc;
        final UUID teacher;
        final UUID student;
        final String teacherName;
        final String studentName;
        final int lessons;

        /** Which lesson is current — 0 is the first. */
        int index;
        /**
         * Tick the current lesson began; the per-lesson timeout is measured from here.
         */
        long lessonSince;
        /**
         * Last tick the pair was within reach. 1200 ticks past it ends the course.
         */
        long lastSeen;
        /**
         * Set while the pair is apart and the warning has been sent.
         */
        boolean far;

        /**
         * Pace lesson state: blocks counted so far and the teacher's position at the previous
         * pass.
         */
        float pace;
        Vec3 lastTeacher;
        /**
         * Still lesson state: quiet ticks counted and the positions the drift is measured from.
         */
        int still;
        Vec3 teacherAnchor;
        Vec3 studentAnchor;
        /**
         * Strike lesson count, raised by onHurt and read by step.
         */
        int blows;

        Course(ServerPlayer teacher, LivingEntity student, int lessons, long tick) {
            this.teacherBody = teacher;
            this.studentBody = student;
            // Any student that is not a player makes this an NPC course, which changes lesson
            // wording and the blows that count.
            this.npc = !(student instanceof ServerPlayer);
            this.teacher = teacher.m_20148_();
            this.teacherName = teacher.m_36316_().getName();
            this.student = student.m_20148_();
            // A player student's name comes from the profile; an NPC's comes from its display name
            // as plain text.
            this.studentName = student instanceof ServerPlayer sp ? sp.m_36316_().getName() : student.m_5446_().getString();
            this.lessons = lessons;
            this.lessonSince = tick;
            this.lastSeen = tick;
        }

        /** The lesson kind follows the lesson index; every lesson past the second is a strike. */
        int kind() { return index; }
    }
}
