/*
 * Runs the staff's passage: it builds the list of choices for the open book, starts a timed
 * gathering for the chosen destination, and then moves the bearer and any riders there. Waymarks
 * are kept in the player's persisted NBT list, and each slot holds at most one entry. A call to
 * use() checks the choice and records a Gathering in the shared GATHERING map. From there, tick()
 * either breaks that gathering or, after GATHER_TICKS, hands it to depart(). hurt() and
 * departNow() touch the same map from outside, and depart() checks the destination again before
 * anything is charged or anyone moves.
 */
package com.cysator.divine.staff;

import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.cysator.CysaTor;
import com.cysator.divine.AngelStaff;
import com.cysator.divine.AngelStaffAccess;
import com.cysator.divine.BeerusPlanet;
import com.cysator.divine.Domains;
import com.cysator.divine.Sanctuaries;
import com.cysator.journal.Whereabouts;
import com.cysator.multiverse.MultiverseService;
import com.cysator.net.StaffView;
import com.cysator.quest.TimeMachine;
import com.cysator.quest.TravelDestinations;
import com.cysator.sound.UltraSounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * PASSAGE — the staff carries its bearer, and those riding along, to a chosen destination.
 *
 * <p>Destinations are the bearer's <b>waymarks</b> (saved places), the Sanctuary,
 * a pending call, or the travel destinations offered to the player. Choosing one
 * starts a gathering at the bearer; moving away, changing world, taking damage,
 * dying, letting go of the staff or being busy breaks it. Once it has gathered
 * for {@link #GATHER_TICKS}, the passage departs, Ki is paid and the cooldown starts.</p>
 */
public final class StaffPassage {

    /** Ticks the staff gathers before the passage departs. */
    public static final int GATHER_TICKS = 60;
    /**
     * Passed as the ring size to every staff effect shown by this class, whether at the start, on
     * a break, at departure or on arrival.
     */
    public static final float RING = 3.0F;

    /**
     * Waymark slots below {@link #MORE_MARKS_TIER}, and from that tier on.
     */
    public static final int MARKS = 3;
    /**
     * A waymark slot is added from MORE_MARKS_TIER on, and the Sanctuary tab needs SANCTUARY_TIER.
     */
    public static final int MARKS_MORE = 5;
    public static final int MORE_MARKS_TIER = 5;
    public static final int SANCTUARY_TIER = 2;

    /** Travel key for the bearer's Sanctuary. */
    public static final String SANCTUARY = "sanctuary";

    /** Travel key for answering a pending call; resolved through StaffWord. */
    public static final String CALLER = "caller";

    /**
     * Choice prefixes that are followed by a slot number: "mark:N" travels to slot N, "set:N"
     * stores the current spot in it, and "clear:N" erases it. slotOf parses N.
     */
    private static final String MARK = "mark:";
    private static final String SET = "set:";
    private static final String CLEAR = "clear:";

    /** A standing point the staff remembers, where the bearer says it is. */
    public record Waymark(ResourceKey<Level> world, long planet, double x, double y, double z, float yaw) {}

    /**
     * Holds only static members and shared state, so it is never instantiated.
     */
    private StaffPassage() {}

    /**
     * Worked example: a tier of 4 gives 3 slots, and a tier of 5 or higher gives 5.
     */
    public static int slots(int tier) { return tier >= MORE_MARKS_TIER ? MARKS_MORE : MARKS; }

    // ------------------------------------------------------------------
    // Waymarks — persistent player data
    // ------------------------------------------------------------------

    private static final String KEPT = "cysator_staff_marks";

    /**
     * Reads the waymark list from under the persisted compound. Each entry is a compound with the
     * slot, world id, planet, coordinates and yaw written by keep().
     */
    private static ListTag kept(Player player) {
        return player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128437_(KEPT, 10);
    }

    /** Where this slot points, or null for an empty slot. */
    public static Waymark waymark(Player player, int slot) {
        // Does a linear scan for the entry whose slot matches. keep() leaves at most one entry per
        // slot, so the first match is the only one.
        for (Tag entry : kept(player)) {
            CompoundTag tag = (CompoundTag) entry;
            // An entry without a world string is treated as if it were not there.
            if (tag.m_128451_("slot") != slot || !tag.m_128441_("world")) continue;
            ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("world"));
            // A world id that cannot be parsed makes the slot read as empty. No later entry is
            // looked at after this.
            if (id == null) return null;
            return new Waymark(ResourceKey.m_135785_(Registries.f_256858_, id), tag.m_128454_("planet"),
                    tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z"), tag.m_128457_("yaw"));
        }
        // Reached when no entry carries this slot, so the slot is empty.
        return null;
    }

    /**
     * Replaces the slot's entry. Passing a null mark only removes it, which is how a clear works.
     */
    private static void keep(ServerPlayer player, int slot, Waymark mark) {
        CompoundTag root = player.getPersistentData(), persisted = root.m_128469_(Player.PERSISTED_NBT_TAG);
        ListTag list = persisted.m_128437_(KEPT, 10);
        // Removing every old entry for the slot first keeps the rule of one entry per slot.
        list.removeIf(entry -> ((CompoundTag) entry).m_128451_("slot") == slot);
        if (mark != null) {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("slot", slot);
            tag.m_128359_("world", mark.world().m_135782_().toString());
            tag.m_128356_("planet", mark.planet());
            tag.m_128347_("x", mark.x());
            tag.m_128347_("y", mark.y());
            tag.m_128347_("z", mark.z());
            tag.m_128350_("yaw", mark.yaw());
            list.add(tag);
        }
        // Writes the list and the compound back, so a list or persisted compound that was only
        // just created is stored on the player rather than lost.
        persisted.m_128365_(KEPT, list);
        root.m_128365_(Player.PERSISTED_NBT_TAG, persisted);
    }

    /** Same dimension and the same planet as this player. */
    private static boolean sameWorld(ServerPlayer player, ResourceKey<Level> world, long planet) {
        // The dimension key and the planet value from Whereabouts must both match. A mark in the
        // same dimension but with a different planet counts as another world.
        return player.m_9236_().m_46472_().equals(world) && Whereabouts.planet(player) == planet;
    }

    // ------------------------------------------------------------------
    // The destination list
    // ------------------------------------------------------------------

    /**
     * The choices on the open book. A {@code set:} entry stands for an empty
     * slot; choosing it marks the current spot there.
     */
    public static List<StaffView.Destination> destinations(ServerPlayer player, int tier) {
        // Choices are added in a fixed order: waymark slots, then the Sanctuary, then a pending
        // call, then the offered travel destinations.
        List<StaffView.Destination> out = new ArrayList<>();
        for (int slot = 0; slot < slots(tier); slot++) {
            Waymark mark = waymark(player, slot);
            if (mark == null) {
                // An empty slot has an empty label and a "set:" key. It carries the deep-space
                // refusal, so the tab shows as refused while the player is in space.
                out.add(new StaffView.Destination("", SET + slot, slot, 2, markRefusal(player)));
            } else {
                Component note = sameWorld(player, mark.world(), mark.planet()) ? null
                        : Component.m_237115_("message.cysator.angel_staff.mark_other_world");
                // The label floors each coordinate, not truncates it: x = -3.4 shows as -4 and
                // 12.9 shows as 12.
                out.add(new StaffView.Destination(
                        (int) Math.floor(mark.x()) + " " + (int) Math.floor(mark.y()) + " " + (int) Math.floor(mark.z()),
                        MARK + slot, slot, 1, note));
            }
        }
        // The Sanctuary is titled only when its home is one of ours. Otherwise the label is empty,
        // and the refusal from sanctuaryRefusal rides along.
        if (tier >= SANCTUARY_TIER) {
            out.add(new StaffView.Destination(
                    Domains.ours(Sanctuaries.home(player)) ? Domains.plainTitle(Sanctuaries.home(player)).getString() : "",
                    SANCTUARY, 0, 3, sanctuaryRefusal(player)));
        }
        // A pending call, if any; one from another world is listed but refused.
        StaffWord.Call call = StaffWord.callFor(player);
        if (call != null) {
            // The call's sender is the label. The tab appears even from another world, with the
            // other-world note as its refusal.
            out.add(new StaffView.Destination(call.from(), CALLER, 0, 4,
                    sameWorld(player, call.world(), call.planet()) ? null
                            : Component.m_237115_("message.cysator.angel_staff.mark_other_world")));
        }
        for (TravelDestinations.Target target : TravelDestinations.whisDestinations(player)) {
            // Travel destinations are listed with no refusal note. Whether they are reachable is
            // checked only when they are used.
            out.add(new StaffView.Destination(target.label(), target.key(), target.symbol(), 0, null));
        }
        return out;
    }

    /** Why the Sanctuary cannot be travelled to, or null when it can. */
    public static Component sanctuaryRefusal(ServerPlayer player) {
        // There are two paths. When the home is ours, the player must not already stand at that
        // site and must have charted it. Otherwise the Beerus planet route is used, which must be
        // unlocked and must not be where the player already is.
        int home = Sanctuaries.home(player);
        if (Domains.ours(home)) {
            if (Sanctuaries.siteOf(player) == home) return Component.m_237115_("message.cysator.angel_staff.sanctuary_here");
            return Sanctuaries.charted(player, home) ? null
                    : Component.m_237115_("message.cysator.angel_staff.sanctuary_unknown");
        }
        if (!BeerusPlanet.unlocked(player)) return Component.m_237115_("message.cysator.angel_staff.sanctuary_unknown");
        return BeerusPlanet.isOn(player) ? Component.m_237115_("message.cysator.angel_staff.sanctuary_here") : null;
    }

    /** Whether this player's staff is currently gathering for a passage. */
    public static boolean gathering(ServerPlayer player) {
        // True from the moment use() records a gathering until tick(), departNow() or forget()
        // removes it.
        return GATHERING.containsKey(player.m_20148_());
    }

    // ------------------------------------------------------------------
    // Use it
    // ------------------------------------------------------------------

    public static Outcome use(ServerPlayer player, int tier, String choice) {
        // Checks run from cheapest to most stateful. The result is refused with a reason, silent,
        // or done with a message.
        if (choice == null || choice.isEmpty()) return Outcome.refused(Component.m_237115_("gui.cysator.angel_staff.pick_destination"));

        // Setting and clearing slots act at once. They skip the cooldown, the Ki check and the
        // gathering entirely.
        if (choice.startsWith(SET) || choice.startsWith(CLEAR)) return mark(player, tier, choice);

        // The multiverse opens its own screen instead of gathering.
        if ("multiversum".equals(choice)) {
            // The multiverse key must still be among the offered destinations. It never starts a
            // gathering, pays Ki or starts the cooldown here.
            if (!offered(player, choice)) return Outcome.refused(Component.m_237115_("message.cysator.angel_staff.no_destination"));
            MultiverseService.open(player, MultiverseService.Mode.TRAVEL, MultiverseService.Source.PASSAGE, 0, null);
            return Outcome.SILENT;
        }

        // The chosen destination must still be reachable before gathering starts.
        Component reason = refusal(player, tier, choice);
        if (reason != null) return Outcome.refused(reason);

        // The cooldown is checked before Ki, so a player who is both on cooldown and short of Ki
        // sees the waiting message.
        int left = StaffRules.cooldownLeft(player, AngelStaff.Function.PASSAGE.cooldownKey());
        if (left > 0) return Outcome.refused(StaffRules.waiting(left));

        // Ki is only checked here. It is charged in depart(), after the destination has been
        // checked again.
        if (!StaffRules.canPay(player, AngelStaff.Function.PASSAGE.cost())) return Outcome.refused(StaffRules.noKi(AngelStaff.Function.PASSAGE));

        // Only one gathering per player can be open at a time, keyed by UUID.
        if (GATHERING.containsKey(player.m_20148_())) return Outcome.refused(Component.m_237115_("message.cysator.angel_staff.passage_gathering"));

        // Start gathering; tick() departs once GATHER_TICKS have passed.
        ServerLevel level = player.m_284548_();
        // Stores the world, the exact position and the choice, with the start time taken from the
        // same server counter that tick() reads as "now".
        GATHERING.put(player.m_20148_(), new Gathering(level.m_46472_(), player.m_20182_(), choice, player.f_8924_.m_129921_()));
        // The gathering effect lasts GATHER_TICKS, which matches the wait before departure.
        StaffRules.show(level, StaffRules.fx(2, player, null, player.m_20185_(), player.m_20186_(), player.m_20189_(), RING, GATHER_TICKS));
        level.m_5594_(null, player.m_20183_(), UltraSounds.WHIS_TAP.get(), SoundSource.PLAYERS, 1.2F, 1.0F);
        level.m_5594_(null, player.m_20183_(), UltraSounds.STAFF_GATHER.get(), SoundSource.PLAYERS, 1.3F, 1.0F);
        return Outcome.done(Component.m_237115_("message.cysator.angel_staff.passage_begun"));
    }

    /** Whether the key is among this player's travel destinations. */
    private static boolean offered(ServerPlayer player, String choice) {
        // Compares the key against the list TravelDestinations builds for this player right now,
        // so a destination that has been withdrawn is refused.
        for (TravelDestinations.Target target : TravelDestinations.whisDestinations(player)) {
            if (target.key().equals(choice)) return true;
        }
        return false;
    }

    /**
     * Callers pass a choice that already starts with the prefix. Worked examples at tier 3:
     * "mark:7" gives -1 because 7 >= 3, "mark:-1" gives -1, and "mark:x" gives -1 through the
     * parse failure.
     */
    private static int slotOf(String choice, String prefix, int tier) {
        try {
            int slot = Integer.parseInt(choice.substring(prefix.length()));
            return slot < 0 || slot >= slots(tier) ? -1 : slot;
        } catch (NumberFormatException bad) { return -1; }
    }

    // ------------------------------------------------------------------
    // Setting and clearing waymarks
    // ------------------------------------------------------------------

    private static Outcome mark(ServerPlayer player, int tier, String choice) {
        // The choice starts with either "set:" or "clear:", because use() routes only those here.
        boolean set = choice.startsWith(SET);
        int slot = slotOf(choice, set ? SET : CLEAR, tier);
        if (slot < 0) return Outcome.refused(Component.m_237115_("message.cysator.angel_staff.no_destination"));

        // Clearing is allowed even in deep space and even on an empty slot. The reply numbers
        // slots from 1, so slot 0 reads as 1.
        if (!set) {
            keep(player, slot, null);
            return Outcome.done(Component.m_237110_("message.cysator.angel_staff.mark_cleared", slot + 1));
        }

        // Setting is refused only in deep space, and an occupied slot is simply overwritten.
        Component refusal = markRefusal(player);
        if (refusal != null) return Outcome.refused(refusal);
        // Records the dimension, the planet and the exact position, plus the facing the bearer
        // will take on arrival.
        keep(player, slot, new Waymark(player.m_9236_().m_46472_(), Whereabouts.planet(player),
                player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_()));
        player.m_284548_().m_5594_(null, player.m_20183_(), UltraSounds.STAFF_CHIME.get(),
                SoundSource.PLAYERS, 1.0F, 1.2F);
        return Outcome.done(Component.m_237110_("message.cysator.angel_staff.mark_set", slot + 1));
    }

    private static Component markRefusal(ServerPlayer player) {
        // No waymarks can be set in deep space.
        if (player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)) return Component.m_237115_("message.cysator.angel_staff.mark_space");
        return null;
    }

    /** The refusal a tab shows while its choice will not work, or null when it will. */
    private static Component refusal(ServerPlayer player, int tier, String choice) {
        // The same check runs in use() before gathering and again in depart(), so a destination
        // that becomes unreachable during the wait is refused at departure.
        if (choice.startsWith(MARK)) {
            int slot = slotOf(choice, MARK, tier);
            Waymark mark = slot < 0 ? null : waymark(player, slot);
            // An unparsable or out-of-range slot, or a slot that is now empty, gives the "no mark"
            // refusal.
            if (mark == null) return Component.m_237115_("message.cysator.angel_staff.mark_none");
            return sameWorld(player, mark.world(), mark.planet()) ? null
                    : Component.m_237115_("message.cysator.angel_staff.mark_other_world");
        }
        if (SANCTUARY.equals(choice)) {
            // Below the Sanctuary tier, the refusal names the requirement for that tier instead of
            // checking the Sanctuary.
            return tier < SANCTUARY_TIER
                    ? Component.m_237110_("message.cysator.angel_staff.locked_function", AngelStaff.requirement(player, SANCTUARY_TIER))
                    : sanctuaryRefusal(player);
        }
        if (CALLER.equals(choice)) {
            StaffWord.Call call = StaffWord.callFor(player);
            // The call has gone, for example because it was answered or has lapsed, by the time
            // this check runs.
            if (call == null) return Component.m_237115_("message.cysator.angel_staff.call_faded");
            return sameWorld(player, call.world(), call.planet()) ? null
                    : Component.m_237115_("message.cysator.angel_staff.mark_other_world");
        }
        // Every other key must be one of the player's offered travel destinations, so unknown
        // strings are refused.
        return offered(player, choice) ? null : Component.m_237115_("message.cysator.angel_staff.no_destination");
    }

    // ------------------------------------------------------------------
    // Gathering, then departure
    // ------------------------------------------------------------------

    private static final class Gathering {
        /**
         * Holds one open gathering: the world and position it began at, the chosen key, the start
         * tick, and whether damage has broken it.
         */
        final ResourceKey<Level> world;
        final Vec3 origin;
        final String key;
        final long start;
        boolean broken;

        Gathering(ResourceKey<Level> world, Vec3 origin, String key, long start) {
            this.world = world; this.origin = origin; this.key = key; this.start = start;
        }
    }

    /**
     * Shared by use(), hurt(), departNow(), tick(), forget() and clear(). The key is the bearer's
     * UUID.
     */
    private static final Map<UUID, Gathering> GATHERING = new ConcurrentHashMap<>();

    /** Taking damage breaks the gathering. */
    public static void hurt(ServerPlayer player) {
        // Only marks the gathering as broken. tick() does the removal, the effect and the reply on
        // its next pass.
        Gathering g = GATHERING.get(player.m_20148_());
        if (g != null) g.broken = true;
    }

    /** Departs at once, skipping the rest of the gathering. */
    public static boolean departNow(ServerPlayer player) {
        // The gathering is removed before departing, so tick() can never depart it a second time.
        // The full re-check in depart() still applies.
        Gathering g = GATHERING.remove(player.m_20148_());
        if (g == null) return false;
        Outcome done = depart(player, g);
        AngelStaff.reply(player, AngelStaff.Function.PASSAGE.id(), done.message(), done.done());
        return done.done();
    }

    /**
     * Breaks every gathering whose bearer was hurt, moved away, changed world,
     * died, let go of the staff or became busy; departs the others once
     * {@link #GATHER_TICKS} have passed.
     */
    static void tick(MinecraftServer server) {
        // Returns early to skip the player lookup on the common tick when no one is gathering.
        if (GATHERING.isEmpty()) return;
        long now = server.m_129921_();
        Iterator<Map.Entry<UUID, Gathering>> it = GATHERING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Gathering> e = it.next();
            Gathering g = e.getValue();
            // A bearer who is no longer on the player list is dropped without any effect or
            // message.
            ServerPlayer player = server.m_6846_().m_11259_(e.getKey());
            if (player == null) { it.remove(); continue; }

            // Compares against 1.5 squared, so the check is against a squared distance with no
            // square root. Stepping more than 1.5 blocks from the origin breaks the gathering.
            boolean away = !player.m_9236_().m_46472_().equals(g.world)
                    || player.m_20182_().m_82557_(g.origin) > 1.5 * 1.5;
            // Any one condition breaks the gathering: damage, moving away, a change of world,
            // death, no longer holding the staff, or StaffRules reporting the player busy.
            if (g.broken || away || !player.m_6084_() || !AngelStaff.holdsStaff(player) || StaffRules.busy(player) != null) {
                it.remove();
                ServerLevel level = server.m_129880_(g.world);
                // The break effect is shown at the recorded origin in the recorded world, and only
                // if that level still exists.
                if (level != null) StaffRules.show(level, StaffRules.fx(5, player, null,
                        g.origin.f_82479_, g.origin.f_82480_, g.origin.f_82481_, RING, 0));
                AngelStaff.reply(player, AngelStaff.Function.PASSAGE.id(),
                        Component.m_237115_("message.cysator.angel_staff.passage_broken"), false);
                continue;
            }
            // Worked example: started at tick 1000, the gathering departs on the pass where now is
            // 1060 or later, because 60 >= GATHER_TICKS.
            if (now - g.start >= GATHER_TICKS) {
                it.remove();
                Outcome done = depart(player, g);
                // The departure result, whether success or a late refusal, goes back through the
                // staff reply.
                AngelStaff.reply(player, AngelStaff.Function.PASSAGE.id(), done.message(), done.done());
            }
        }
    }

    // ------------------------------------------------------------------
    // Who travels with you
    // ------------------------------------------------------------------

    /** Horizontal and vertical reach within which players ride along. */
    private static final double RIDE_RANGE = 3.0, RIDE_RANGE_SQR = RIDE_RANGE * RIDE_RANGE;
    /**
     * A rider must stand within 3 blocks horizontally and within 2.5 blocks above or below the
     * bearer.
     */
    private static final double RIDE_HEIGHT = 2.5;

    /**
     * Every reachable player near the bearer who rides along.
     */
    public static List<ServerPlayer> passengers(ServerPlayer bearer) {
        List<ServerPlayer> out = new ArrayList<>();
        // The box is 6 by 5 by 6 around the bearer's feet. rides() then narrows it to a horizontal
        // circle, so a player at dx 2, dz 2.5 is inside the box but excluded, because 4 + 6.25 =
        // 10.25 > 9.
        AABB box = new AABB(bearer.m_20182_(), bearer.m_20182_()).m_82377_(RIDE_RANGE, RIDE_HEIGHT, RIDE_RANGE);
        for (ServerPlayer other : bearer.m_284548_().m_45976_(ServerPlayer.class, box)) {
            // Players that StaffRules does not count as reachable are skipped before the ride
            // rules are checked.
            if (other == bearer || !StaffRules.reachable(other)) continue;
            if (rides(bearer, other)) out.add(other);
        }
        return out;
    }

    public static boolean rides(ServerPlayer bearer, ServerPlayer other) {
        // Requires the same level object, not just an equal key.
        if (other == bearer || other.m_9236_() != bearer.m_9236_()) return false;
        double dx = other.m_20185_() - bearer.m_20185_(), dz = other.m_20189_() - bearer.m_20189_();
        if (dx * dx + dz * dz > RIDE_RANGE_SQR) return false;
        if (Math.abs(other.m_20186_() - bearer.m_20186_()) > RIDE_HEIGHT) return false;
        // Party members who chose to come along, or anyone sneaking close by.
        return (StaffRules.sameParty(bearer, other) && StaffRules.comesAlong(other)) || other.m_6047_();
    }

    // ------------------------------------------------------------------
    // Depart
    // ------------------------------------------------------------------

    private static Outcome depart(ServerPlayer player, Gathering g) {
        // The tier is read again at departure, so a tier that has dropped can put a slot out of
        // range and refuse the passage.
        int tier = AngelStaffAccess.tier(player);
        Component refusal = refusal(player, tier, g.key);
        // Refusing here charges nothing and starts no cooldown.
        if (refusal != null) return Outcome.refused(refusal);
        if (!StaffRules.canPay(player, AngelStaff.Function.PASSAGE.cost())) return Outcome.refused(StaffRules.noKi(AngelStaff.Function.PASSAGE));

        ServerLevel from = player.m_284548_();
        Vec3 origin = player.m_20182_();
        // Riders are gathered at the moment of departure, not when the gathering began.
        List<ServerPlayer> passengers = passengers(player);
        List<ServerPlayer> all = new ArrayList<>(passengers);
        // The bearer goes first, so the bearer lands before anyone is placed relative to the
        // landing spot.
        all.add(0, player);
        int taken = 0;

        // A waymark or a call moves everyone inside the current level, using the coordinates that
        // were stored.
        if (g.key.startsWith(MARK) || CALLER.equals(g.key)) {
            double x, y, z; float yaw;
            if (CALLER.equals(g.key)) {
                // The call is read again now; the bearer keeps their own facing.
                StaffWord.Call call = StaffWord.callFor(player);
                // The call is read again, and refusal() has just confirmed that it exists.
                x = call.x(); y = call.y(); z = call.z(); yaw = player.m_146908_();
            } else {
                Waymark mark = waymark(player, slotOf(g.key, MARK, tier));
                x = mark.x(); y = mark.y(); z = mark.z(); yaw = mark.yaw();
            }
            // If nothing fits within eight blocks above the target, the passage is refused before
            // any Ki is charged.
            Vec3 land = freeSpot(from, player, x, y, z);
            if (land == null) return Outcome.refused(Component.m_237115_("message.cysator.angel_staff.passage_closed"));
            // Ki is paid only once a landing spot has been found.
            StaffRules.pay(player, AngelStaff.Function.PASSAGE.cost());
            // Answering consumes the call, so the call is not offered again.
            if (CALLER.equals(g.key)) StaffWord.answered(player);

            StaffRules.show(from, StaffRules.fx(3, player, null, origin.f_82479_, origin.f_82480_, origin.f_82481_, RING, 30));
            from.m_5594_(null, player.m_20183_(), UltraSounds.STAFF_PASSAGE.get(), SoundSource.PLAYERS, 1.6F, 1.0F);

            for (ServerPlayer traveller : all) {
                // Each passenger keeps their own offset from the bearer instead of stacking.
                double ox = traveller == player ? 0 : traveller.m_20185_() - origin.f_82479_;
                double oz = traveller == player ? 0 : traveller.m_20189_() - origin.f_82481_;
                Vec3 spot = traveller == player ? land : freeSpot(from, traveller, land.f_82479_ + ox, land.f_82480_, land.f_82481_ + oz);
                // A rider with no free space at their offset lands on the bearer's spot instead.
                if (spot == null) spot = land;
                traveller.m_8127_();
                StaffRules.carry(traveller, from, spot.f_82479_, spot.f_82480_, spot.f_82481_,
                        traveller == player ? yaw : traveller.m_146908_(), traveller.m_146909_());
                traveller.m_20256_(Vec3.f_82478_);
                traveller.f_19789_ = 0;
                // Counts riders only, never the bearer.
                taken += traveller == player ? 0 : 1;
            }
            StaffRules.show(from, StaffRules.fx(4, player, null, land.f_82479_, land.f_82480_, land.f_82481_, RING, 40));
            from.m_5594_(null, BlockPos.m_274446_(land), UltraSounds.STAFF_ARRIVE.get(), SoundSource.PLAYERS, 1.6F, 1.0F);
        } else {
            // Sanctuary and travel destinations: each traveller is sent on their own,
            // and passengers who may not follow stay behind.
            StaffRules.pay(player, AngelStaff.Function.PASSAGE.cost());
            StaffRules.show(from, StaffRules.fx(3, player, null, origin.f_82479_, origin.f_82480_, origin.f_82481_, RING, 30));
            from.m_5594_(null, player.m_20183_(), UltraSounds.STAFF_PASSAGE.get(), SoundSource.PLAYERS, 1.6F, 1.0F);
            for (ServerPlayer traveller : all) {
                // A rider whose destination is not permitted is told they were left behind and is
                // skipped.
                if (traveller != player && !mayFollow(traveller, g.key)) {
                    traveller.m_5661_(
                            Component.m_237110_("message.cysator.angel_staff.passage_left_behind", player.m_5446_()), true);
                    passengers.remove(traveller);
                    continue;
                }
                // The bearer and the permitted riders each travel separately, through the
                // Sanctuary route or through TimeMachine.
                boolean went = SANCTUARY.equals(g.key) ? toSanctuary(traveller, player)
                        : TimeMachine.ride(traveller, g.key);
                if (went && traveller != player) taken++;
                else passengers.remove(traveller);
                // The arrival effect is shown at the traveller's position after the move.
                if (went) StaffRules.show(traveller, StaffRules.fx(4, player, null, traveller.m_20185_(), traveller.m_20186_(), traveller.m_20189_(), RING, 40));
            }
        }

        // The cooldown starts in both branches, but only once the passage is no longer refused.
        StaffRules.startCooldown(player, AngelStaff.Function.PASSAGE.cooldownKey(), AngelStaff.Function.PASSAGE.cooldown());
        // Every rider who actually went is told who carried them.
        for (ServerPlayer passenger : passengers) {
            passenger.m_5661_(
                    Component.m_237110_("message.cysator.angel_staff.passage_carried", player.m_5446_()), true);
        }
        CysaTor.LOGGER.debug("[AngelStaff] {} took the Passage ({}) with {} others.", player.m_36316_().getName(), g.key, taken);
        // Names how many riders actually went, or gives the plain message when none did.
        return Outcome.done(taken > 0
                ? Component.m_237110_("message.cysator.angel_staff.passage_done_with", taken)
                : Component.m_237115_("message.cysator.angel_staff.passage_done"));
    }

    private static boolean mayFollow(ServerPlayer passenger, String key) {
        // The Sanctuary is always permitted here, because toSanctuary() does its own check for
        // each rider. Other keys must be offered to the rider too.
        return SANCTUARY.equals(key) || offered(passenger, key);
    }

    private static boolean toSanctuary(ServerPlayer traveller, ServerPlayer bearer) {
        // The bearer's home decides the route for every traveller, including riders.
        int home = Sanctuaries.home(bearer);
        if (Domains.ours(home)) return Sanctuaries.arrive(traveller, home);
        // On the Beerus planet route, a rider who has not unlocked it stays behind with a message.
        // The bearer was already checked by sanctuaryRefusal().
        if (traveller != bearer && !BeerusPlanet.unlocked(traveller)) {
            traveller.m_5661_(
                    Component.m_237110_("message.cysator.angel_staff.passage_left_behind", bearer.m_5446_()), true);
            return false;
        }
        BeerusPlanet.travel(traveller);
        return true;
    }

    // ------------------------------------------------------------------
    // Standing free
    // ------------------------------------------------------------------

    /**
     * The first spot at or up to eight blocks above the target where the
     * player's bounding box fits, or null when there is none.
     */
    private static Vec3 freeSpot(ServerLevel level, ServerPlayer who, double x, double y, double z) {
        // Shifts the player's current bounding box so that it stands at the target, then tests it
        // at nine heights, from 0 to 8 blocks up. Worked example: for a target y of 64 that is
        // blocked at 64 and 65, it returns y 66.
        AABB box = who.m_20191_().m_82386_(x - who.m_20185_(), y - who.m_20186_(), z - who.m_20189_());
        for (int up = 0; up <= 8; up++) {
            if (level.m_45756_(who, box.m_82386_(0, up, 0))) return new Vec3(x, y + up, z);
        }
        return null;
    }

    /**
     * Drops one player's gathering, or all of them, from the shared map without any effect or
     * message.
     */
    static void forget(UUID player) { GATHERING.remove(player); }
    static void clear() { GATHERING.clear(); }
}
