/*
 * Keeps one protective sphere per bearer and decides, per hit, whether a sphere turns the blow.
 * use() checks the cooldown, takes the cost and starts the cooldown, then replaces any earlier
 * ward and stores a new one whose centre and expiry tick are fixed at that moment. stops() is
 * asked for each hit and returns true when the victim stands inside a ward in the same level and
 * the blow's origin lies outside it; LAST_STRUCK limits how often the hit effect plays. tick()
 * drops expired wards, forget() and clear() drop state early, and every method shares the two
 * concurrent maps at the end of the class.
 */
package com.cysator.divine.staff;

import com.cysator.divine.AngelStaff;
import com.cysator.net.StaffFx;
import com.cysator.sound.UltraSounds;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * {@link AngelStaff.Function#WARD} — <b>the Ward</b>. Raise a sphere where the bearer stands.
 *
 * <p>While it stands, damage coming from outside the sphere onto those inside it is stopped: the
 * blow strikes the shell, a burst of light, and goes no further.
 *
 * <p>The ward lasts for a time set by the bearer's tier and then falls with a fading sound.
 * Several wards may stand at once, one to each bearer.
 */
public final class StaffWard {

    /** Base ward radius, and the widened ward at tier 5. */
    public static final float RADIUS = 5.0F;
    /**
     * The wide radius applies from WIDE_TIER upward: tier 4 guards 5 blocks, tier 5 and above
     * guard 7.
     */
    public static final float RADIUS_WIDE = 7.0F;
    public static final int   WIDE_TIER = 5;

    /** How long the ward stands, in ticks. Longer at tier 7. */
    public static final int TICKS = 20 * 8;
    /**
     * At 20 ticks a second this is 240 ticks against TICKS' 160, so tier 6 gets 8 seconds and tier
     * 7 or higher gets 12.
     */
    public static final int TICKS_LONG = 20 * 12;
    public static final int LONG_TIER = 7;

    private StaffWard() {}

    /** The ward's radius at this tier. */
    public static float radius(int tier) {
        return tier >= WIDE_TIER ? RADIUS_WIDE : RADIUS;
    }

    /** How long a ward stands at this tier. */
    public static int ticks(int tier) {
        return tier >= LONG_TIER ? TICKS_LONG : TICKS;
    }

    /** @return this player's ward, or {@code null} if raised none. */
    public static Ward of(UUID bearer) {
        // No expiry check is made here: a ward whose until tick has passed is still returned, and
        // still stops hits, until tick() next removes it.
        return WARDS.get(bearer);
    }

    /**
     * Raise the ward.
     *
     * @param tier the caller's attained staff tier
     */
    public static Outcome use(ServerPlayer player, int tier) {
        AngelStaff.Function f = AngelStaff.Function.WARD;

        // Cooldown is checked before payment and started only after payment succeeds, so a refused
        // use costs neither time nor ki.
        int left = StaffRules.cooldownLeft(player, f.cooldownKey());
        if (left > 0) {
            return Outcome.refused(StaffRules.waiting(left));
        }
        if (!StaffRules.pay(player, f.cost())) {
            return Outcome.refused(StaffRules.noKi(f));
        }
        StaffRules.startCooldown(player, f.cooldownKey(), f.cooldown());

        ServerLevel level = player.m_284548_();

        // One ward each: raising another replaces the old one, it does not stack.
        Ward old = WARDS.get(player.m_20148_());
        // The old ward's falling burst is shown first; the put below then overwrites its map entry
        // under the same UUID.
        if (old != null) {
            gone(player.f_8924_, old);
        }
        // The centre is the bearer's position now and does not follow them; until is the current
        // server tick plus the duration, e.g. tick 1000 at tier 7 gives 1240.
        Ward ward = new Ward(player.m_20148_(), player.m_19879_(), level.m_46472_(),
                player.m_20182_(),
                radius(tier), player.f_8924_.m_129921_() + ticks(tier),
                StaffRules.light(player));
        WARDS.put(player.m_20148_(), ward);

        // Effect kind 6 carries the centre, radius, duration in ticks and colour, so the sphere's
        // look matches what stops() tests.
        StaffRules.show(level, new StaffFx(6, player.m_19879_(), 0,
                ward.centre().f_82479_, ward.centre().f_82480_, ward.centre().f_82481_, ward.radius(), ticks(tier),
                ward.colour()));
        level.m_5594_(null, player.m_20183_(), UltraSounds.STAFF_WARD.get(),
                SoundSource.PLAYERS, 1.6F, 1.0F);

        // The message gives seconds, ticks divided by 20: 160 ticks reads as 8.
        return Outcome.done(Component.m_237110_("message.cysator.angel_staff.ward_raised",
                ticks(tier) / 20));
    }

    /** Shows the ward going down, at its centre. */
    private static void gone(MinecraftServer server, Ward ward) {
        // The ward's level is looked up by its stored key; if none is returned, no effect is
        // shown.
        ServerLevel level = server.m_129880_(ward.world());
        if (level == null) {
            return;
        }
        StaffRules.show(level, new StaffFx(8, ward.bearerEntity(), 0,
                ward.centre().f_82479_, ward.centre().f_82480_, ward.centre().f_82481_, ward.radius(), 0,
                ward.colour()));
    }

    /**
     * Whether a ward turns this hit: the victim stands inside a ward and the blow came from outside
     * it.
     *
     * <p>The burst and sound play at most once every 4 ticks for each ward.
     */
    public static boolean stops(LivingEntity victim, DamageSource source) {
        // Quick exit when no ward stands, and a hit in a level that is not a ServerLevel is never
        // stopped.
        if (WARDS.isEmpty() || !(victim.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // A source with neither a position nor an entity is never stopped.
        Vec3 from = attacker(source);
        if (from == null) {
            return false;
        }

        Vec3 where = victim.m_20182_();
        // The first ward that holds the victim but not the attacker decides; map iteration order
        // is not fixed, so with overlapping wards it is not fixed whose effect plays or whose
        // throttle is used.
        for (Ward ward : WARDS.values()) {
            // An attacker standing inside the same ward gets through; both points are tested
            // against the victim's level.
            if (!ward.holds(level, where) || ward.holds(level, from)) {
                continue;
            }
            // The ward turns this, whatever the outcome below.
            long now = level.m_7654_().m_129921_();
            Long last = LAST_STRUCK.get(ward.bearer());
            // Effects play when the last one was 4 or more ticks ago: last 100, a hit at 102 is
            // silent, one at 104 plays; a clock behind the stored tick also plays and resets it.
            if (last == null || now - last >= 4 || now < last) {
                LAST_STRUCK.put(ward.bearer(), now);
                struckAt(level, ward, from);
            }
            return true;
        }
        return false;
    }

    /**
     * The ward meeting the blow: a burst on the shell in the attacker's direction from the
     * centre, or at the top of the sphere when the attacker stands at the centre.
     */
    private static void struckAt(ServerLevel level, Ward ward, Vec3 from) {

        // The attacker's offset from the centre is scaled to the radius: centre (0,64,0), radius
        // 5, attacker at (10,64,0) puts the burst at (5,64,0); an attacker within 0.001 of the
        // centre uses the top, (0,69,0).
        Vec3 out = from.m_82546_(ward.centre());
        Vec3 on = out.m_82556_() < 1.0e-6
                ? ward.centre().m_82520_(0, ward.radius(), 0)
                : ward.centre().m_82549_(out.m_82541_().m_82490_(ward.radius()));
        // Never below the height of the centre.
        if (on.f_82480_ < ward.centre().f_82480_) {
            // x and z keep their projected values, so a blow from below shows just above the
            // centre's height, inside the shell rather than on it.
            on = new Vec3(on.f_82479_, ward.centre().f_82480_ + 0.1, on.f_82481_);
        }

        // Effect kind 7 is the hit burst, given 12 ticks.
        StaffRules.show(level, new StaffFx(7, ward.bearerEntity(), 0,
                on.f_82479_, on.f_82480_, on.f_82481_, ward.radius(), 12, ward.colour()));
        // The pitch is 0.9 raised by a random part of 0.25, so repeated hits do not sound
        // identical.
        level.m_5594_(null, BlockPos.m_274446_(on), UltraSounds.STAFF_WARD_HIT.get(),
                SoundSource.PLAYERS, 1.2F, 0.9F + level.f_46441_.m_188501_() * 0.25F);
    }

    /** Where the blow came from, for the wards above. Null if it has no point to defend against. */
    private static Vec3 attacker(DamageSource source) {
        // The source's own position comes first; failing that, the first non-null of its two
        // entities gives the point.
        Vec3 point = source.m_7270_();
        if (point != null) {
            return point;
        }
        Entity cause = source.m_7640_() != null ? source.m_7640_()
                : source.m_7639_();
        return cause == null ? null : cause.m_20182_();
    }

    /** Age the wards: those past their time are removed with a fading sound. */
    static void tick(MinecraftServer server) {
        // Skips the clock read and the iteration when nothing stands.
        if (WARDS.isEmpty()) {
            return;
        }
        long now = server.m_129921_();
        Iterator<Map.Entry<UUID, Ward>> it = WARDS.entrySet().iterator();
        while (it.hasNext()) {
            Ward ward = it.next().getValue();
            // A ward falls on the first tick at or after until, e.g. until 1240 goes on tick 1240;
            // removing through the iterator is allowed on a ConcurrentHashMap.
            if (now >= ward.until()) {
                it.remove();
                // Clearing the throttle lets the bearer's next ward show its first hit at once.
                LAST_STRUCK.remove(ward.bearer());
                ServerLevel level = server.m_129880_(ward.world());
                if (level != null) {
                    level.m_5594_(null, BlockPos.m_274446_(ward.centre()),
                            UltraSounds.STAFF_WARD_FADE.get(),
                            SoundSource.PLAYERS, 1.2F, 1.0F);
                }
            }
        }
    }

    /** The bearer has gone away. */
    static void forget(MinecraftServer server, UUID bearer) {
        // Unlike tick(), this path shows the falling burst and plays no fade sound; with a null
        // server the state is still dropped but nothing is shown.
        Ward ward = WARDS.remove(bearer);
        LAST_STRUCK.remove(bearer);
        if (ward != null && server != null) {
            gone(server, ward);
        }
    }

    /** Drive the impact burst without requiring a concrete attacking entity source. */
    public static boolean strikeForTest(ServerPlayer bearer) {
        // Places the burst along the bearer's look, never reads or sets LAST_STRUCK, and plays at
        // a fixed pitch of 1.0.
        Ward ward = WARDS.get(bearer.m_20148_());
        ServerLevel level = ward == null ? null : bearer.f_8924_.m_129880_(ward.world());
        if (ward == null || level == null) {
            return false;
        }
        Vec3 look = bearer.m_20154_();
        // The vertical part is raised to at least 0.15 before normalising, so the burst never sits
        // below the centre: looking straight down gives (0,0.15,0), then (0,1,0), the top.
        Vec3 out = new Vec3(look.f_82479_, Math.max(0.15D, look.f_82480_), look.f_82481_).m_82541_();
        Vec3 on = ward.centre().m_82549_(out.m_82490_(ward.radius()));
        StaffRules.show(level, new StaffFx(7, ward.bearerEntity(), 0,
                on.f_82479_, on.f_82480_, on.f_82481_, ward.radius(), 12, ward.colour()));
        level.m_5594_(null, BlockPos.m_274446_(on), UltraSounds.STAFF_WARD_HIT.get(),
                SoundSource.PLAYERS, 1.2F, 1.0F);
        return true;
    }

    public static void forgetForTest(MinecraftServer server, UUID bearer) {
        forget(server, bearer);
    }

    /**
     * Empties both maps without any effect or sound.
     */
    static void clear() {
        WARDS.clear();
        LAST_STRUCK.clear();
    }

    /**
     * @param bearer       who raised it
     * @param bearerEntity the bearer's entity id, for the ward's effects
     * @param world        the level it stands in
     * @param centre       the point the staff was used at, not wherever the bearer wanders
     * @param radius       how far from that point it guards
     * @param until        the tick it falls
     * @param colour       the bearer's light — see {@link StaffRules#light}
     */
    public record Ward(UUID bearer, int bearerEntity, ResourceKey<Level> world, Vec3 centre,
            float radius, long until, int colour) {

        /** Whether this point lies within the ward. */
        boolean holds(Level level, Vec3 point) {
            // Squared distances avoid a square root, and a point exactly on the shell counts as
            // inside: radius 5 compares against 25; a different level is always outside.
            return level.m_46472_().equals(world)
                    && point.m_82557_(centre) <= (double) radius * radius;
        }
    }

    /**
     * Keyed by bearer UUID, which is what limits each bearer to one ward.
     */
    private static final Map<UUID, Ward> WARDS = new ConcurrentHashMap<>();

    /** When each bearer's ward last turned a blow, so one attack is one strike, not a shower. */
    private static final Map<UUID, Long> LAST_STRUCK = new ConcurrentHashMap<>();
}
