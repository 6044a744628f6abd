/*
 * Runs a self-check of the Angel Staff on a live server, using two FakePlayers placed high above
 * the world spawn: a bearer who wields the staff and another player who is watched, stilled,
 * carried or written to. `run` calls the checks in a fixed order, and each appends readable lines
 * to one shared problems list instead of stopping at the first failure. Order matters:
 * `gateAndWard` leaves the bearer at power 7 with a bound staff in the main hand, and the later
 * checks rely on both. A `finally` block always restores the server's PvP flag, removes the
 * creature and wipes both players, so a run leaves nothing behind.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.SparkingItems;
import com.cysator.client.notify.ActionBarFit;
import com.cysator.client.staff.StaffSightFit;
import com.cysator.divine.AngelStaff;
import com.cysator.divine.AngelStaffBond;
import com.cysator.divine.TemporalRewind;
import com.cysator.divine.staff.Outcome;
import com.cysator.divine.staff.StaffKeeping;
import com.cysator.divine.staff.StaffPassage;
import com.cysator.divine.staff.StaffPocketMenu;
import com.cysator.divine.staff.StaffRules;
import com.cysator.divine.staff.StaffSight;
import com.cysator.divine.staff.StaffStillness;
import com.cysator.divine.staff.StaffWard;
import com.cysator.divine.staff.StaffWord;
import com.cysator.form.SparkingServerConfig;
import com.cysator.net.AngelStaffViewS2CPacket;
import com.cysator.net.StaffFx;
import com.cysator.net.StaffSightView;
import com.cysator.net.StaffView;
import com.cysator.net.StaffWordView;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;

/**
 * Checks for the Angel Staff (dev only), run with two fake players. The table
 * of functions and the old ids that still answer; a function too great is
 * refused before anything is taken; Stillness never rests its own bearer; a
 * Keeping holds what was put in it, through a death; the Orb's Sight reads no
 * deeper than it looks; the action-bar slip never leaves the screen; and the
 * messages to the client survive their own encoding.
 */
public final class StaffChecks {

    /**
     * Everything here is static; no instance is ever made.
     */
    private StaffChecks() {
    }

    /**
     * Entry point for the staff checks. It logs a single summary line when the problems list ends
     * up empty and the full list otherwise. If anything is thrown, it logs the throwable and
     * returns before any summary, so problems already collected are not reported.
     */
    public static void run(MinecraftServer server) {
        // Shared by every check. Each one adds a line and carries on, except a few that return
        // after their first failure so that a broken rule is reported once, not hundreds of times.
        List<String> problems = new ArrayList<>();
        ServerLevel level = server.m_129783_();
        // The profiles are fixed, so each run asks `FakePlayerFactory` for the same two players
        // and the same persistent data. This is why `prepare` and the `finally` block both wipe
        // that data.
        FakePlayer bearer = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("5e0f7a31-2b4c-4d8e-9a16-c3d2e1f0a9b8"), "[cysator-staff-kit]"));
        FakePlayer other = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("6f1a8b42-3c5d-4e9f-ab27-d4e3f2a1b0c9"), "[cysator-staff-other]"));
        // The PvP flag is saved here so the `finally` block can put it back, because `gateAndWard`
        // and `wordAndSight` both switch it on and off.
        boolean pvp = server.m_129799_();
        // Declared outside the `try` so the `finally` block can still remove the creature from
        // `gateAndWard` when a later check throws.
        Zombie foe = null;
        try {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, bearer).orElse(null);
            StatsData otherStats = StatsProvider.get(StatsCapability.INSTANCE, other).orElse(null);
            // Both players need stats, since ki prices are read from them. The early return still
            // passes through `finally`, and no summary line is logged.
            if (stats == null || otherStats == null) {
                CysaTor.LOGGER.warn("[SelfTest] Angel Staff kit: fake players carry no DragonMineZ stats here; not exercised.");
                return;
            }
            // Example: with the spawn at y 64 and a world top of 320, y = min(304, 174) = 174. x
            // sits on the block's centre, and z is offset 8.5 blocks.
            BlockPos spawn = level.m_220360_();
            double x = spawn.m_123341_() + 0.5;
            // well above the spawn, kept below the top of the world
            double y = Math.min(level.m_151558_() - 16,
                    spawn.m_123342_() + 110);
            double z = spawn.m_123343_() + 8.5;
            // `prepare` is called for both players, 1.5 blocks apart along x, so both begin with
            // an empty inventory, no effects, full health and full ki.
            prepare(bearer, stats, x, y, z);
            prepare(other, otherStats, x + 1.5, y, z);
            // The first three checks touch no player. From `gateAndWard` onward, each check
            // inherits the bearer's power, staff, position and persisted data from the ones before
            // it.
            table(problems);
            slipRule(problems);
            sightWindow(problems);
            foe = gateAndWard(level, bearer, stats, other, problems);
            passage(level, bearer, stats, other, problems);
            keeping(bearer, other, problems);
            wordAndSight(server, level, bearer, stats, other, problems);
            doOver(bearer, stats, other, problems);
            oldDataAndWire(bearer, problems);
        } catch (Throwable t) {
            CysaTor.LOGGER.error("[SelfTest] Angel Staff kit could not be exercised: {}", t.toString(), t);
            return;
        } finally {
            // Cleanup happens in `finally`, so it also follows the early return and a thrown
            // failure.
            server.m_129997_(pvp);
            if (foe != null) {
                foe.m_146870_();
            }
            // For each player, the registered Ward, the inventory, all effects and the whole
            // `PlayerPersisted` tag are cleared. Power stage, waymarks, Keeping and cooldowns are
            // all stored in that tag.
            for (FakePlayer fake : new FakePlayer[]{bearer, other}) {
                StaffWard.forgetForTest(server, fake.m_20148_());
                fake.m_150109_().m_6211_();
                fake.m_21219_();
                fake.getPersistentData().m_128473_("PlayerPersisted");
            }
        }
        // Only a run with no problems at all earns the summary line.
        if (problems.isEmpty()) {
            CysaTor.LOGGER.info("[SelfTest] Angel Staff kit: ten functions by power, every old id answers; refusals cost nothing; the Ward stops only what comes from outside; Stillness rests a creature and spares the bearer and the rested; a waymark is kept and taken for its price, only who holds on rides; the Keeping holds exactly what was put in through death and reopening and takes no staff; the Word, the Sight and the Do-Over keep their rules; old waits and every message to a client hold.");
        } else {
            CysaTor.LOGGER.error("[SelfTest] Angel Staff kit: {}", problems);
        }
    }

    /**
     * Brings a player to a known start: persisted data, inventory and effects are wiped first, so
     * a profile reused from an earlier run starts fresh. A human, living, created character is
     * then placed at the given point with full health and full ki.
     */
    private static void prepare(FakePlayer fake, StatsData stats, double x, double y, double z) {
        fake.getPersistentData().m_128473_("PlayerPersisted");
        fake.m_150109_().m_6211_();
        fake.m_21219_();
        stats.getCharacter().setRace("human");
        stats.getStatus().setHasCreatedCharacter(true);
        stats.getStatus().setAlive(true);
        fake.m_6034_(x, y, z);
        fake.m_21153_(fake.m_21233_());
        stats.getResources().setCurrentEnergy(stats.getMaxEnergy());
    }

    /**
     * Writes the staff power into `PlayerPersisted` under `cysator_angel_path`. When a compound
     * is missing, the getters hand back a fresh detached tag, so both puts are needed for the
     * stage to be stored at all.
     */
    private static void power(FakePlayer fake, int stage) {
        CompoundTag root = fake.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        CompoundTag path = persisted.m_128469_("cysator_angel_path");
        path.m_128405_("stage", stage);
        persisted.m_128365_("cysator_angel_path", path);
        root.m_128365_("PlayerPersisted", persisted);
    }

    /**
     * A new staff is bound to the player before it goes into the main hand, replacing whatever was
     * held there.
     */
    private static void staffInHand(FakePlayer fake) {
        ItemStack staff = new ItemStack(SparkingItems.ANGEL_STAFF.get());
        AngelStaffBond.bind(fake, staff);
        fake.m_21008_(InteractionHand.MAIN_HAND, staff);
    }

    /**
     * Current ki as a share of max ki. For example, 800 of 1000 gives 0.8. The floor of 1 keeps a
     * max of zero from dividing by zero. Checks read a share of at least 0.999 after `fill` to
     * mean nothing was taken.
     */
    private static float kiShare(StatsData stats) {
        return stats.getResources().getCurrentEnergy() / Math.max(1.0F, stats.getMaxEnergy());
    }

    /**
     * Called before each use so any price shows as a drop from exactly 1.0.
     */
    private static void fill(StatsData stats) {
        stats.getResources().setCurrentEnergy(stats.getMaxEnergy());
    }

    /**
     * Checks the static table of functions: exactly ten, unique ids, a power from 0 to `maxTier`,
     * and a price from 0 to 50 percent.
     */
    private static void table(List<String> problems) {
        if (AngelStaff.Function.values().length != 10) {
            problems.add("the kit has " + AngelStaff.Function.values().length + " functions, not ten");
        }
        Set<String> ids = new HashSet<>();
        for (AngelStaff.Function f : AngelStaff.Function.values()) {
            if (!ids.add(f.id())) {
                problems.add("two functions are called " + f.id());
            }
            if (f.tier() < 0 || f.tier() > AngelStaff.maxTier()
                    || f.costPct() < 0 || f.costPct() > 50) {
                problems.add(f.id() + " has power " + f.tier() + " and price " + f.costPct());
            }
            // A mismatch fails in both directions. A wait of 100 with an empty key gives true ==
            // true, and a wait of 0 with a key gives false == false; both are reported.
            if ((f.cooldown() > 0) == f.cooldownKey().isEmpty()) {
                problems.add(f.id() + " has a wait without a name to keep it under, or the other way round");
            }
        }
        // `byId` must still resolve each id used by earlier data; null means the id has gone.
        for (String old : new String[]{"insight", "passage", "healing", "universe", "restoration", "rewind"}) {
            if (AngelStaff.Function.byId(old) == null) {
                problems.add("the old function id " + old + " no longer answers");
            }
        }
        // The six older functions must keep their exact powers, so stored stages unlock what they
        // did before.
        if (AngelStaff.Function.INSIGHT.tier() != 0 || AngelStaff.Function.PASSAGE.tier() != 1
                || AngelStaff.Function.HEALING.tier() != 2 || AngelStaff.Function.UNIVERSE.tier() != 4
                || AngelStaff.Function.RESTORATION.tier() != 5 || AngelStaff.Function.REWIND.tier() != 6) {
            problems.add("a function of the old staff moved to another power");
        }
    }

    /**
     * Sweeps screen widths from 320 to 960 in steps of 16, and right-hand column positions from
     * just past the centre to beyond the screen. For each case it checks the room `ActionBarFit`
     * gives the words and where it puts the plate. It returns after the first failing case.
     */
    private static void slipRule(List<String> problems) {
        int margin = 8;
        int wanted = 176;
        for (int screen = 320; screen <= 960; screen += 16) {
            int centre = screen / 2;
            // every column from clear off the crosshair to over the right edge
            for (int limit = centre + 12; limit <= screen + 40; limit += 7) {
                // The edge is never past the screen itself, and keeps 2 pixels in from the column
                // or the screen border.
                int edge = Math.min(limit, screen) - 2;
                int room = ActionBarFit.slipRoom(centre, wanted, margin, edge);
                // and with narrower plates too
                for (int widest : new int[]{room, room / 2, 12}) {
                    // The plate is always 16 wider than its words.
                    int plate = widest + 16;
                    int left = ActionBarFit.slipLeft(centre, plate, edge);
                    // Example: a screen 320 wide with the column at 353 has its centre at 160 and
                    // its edge at 318. 160 + 88 + 8 = 256 fits, so the room must be the full 176,
                    // and the 192-wide plate must start at 160 - 96 = 64.
                    boolean centredFits = centre + wanted / 2 + margin <= edge;
                    // `&&` binds tighter than `||`. The plate may overrun the edge only when even
                    // a plate starting at 0 could not fit, and the centred rule applies only when
                    // `centredFits` holds.
                    if (room < 40 || room > wanted || left < 0
                            || left + plate > edge && edge - plate >= 0
                            || centredFits && (room != wanted
                            || left != centre - plate / 2)) {
                        problems.add("the staff's slip on a screen " + screen + " wide with the right column at "
                                + limit + ": words " + room + " wide, a plate of " + plate + " from " + left);
                        return;
                    }
                }
            }
        }
    }

    /**
     * The Orb's window is fit into the view and cleared of everything on it,
     * at every size of screen and every arrangement of the rest of the hud
     * to lie over; a view too small to hold it clear still holds it on screen
     * at its least size.
     */
    private static void sightWindow(List<String> problems) {
        // `outer` is the glass half-size times `rim`. Every clearance below is measured from that
        // outer rim, not from the glass.
        float rim = 1.1897436F;
        float least = 27.0F;
        int foot = 20;
        for (int[] screen : new int[][]{{320, 180}, {427, 240}, {480, 270}, {640, 360},
                {854, 480}, {960, 540}, {1280, 720}}) {
            int width = screen[0];
            int height = screen[1];
            // The window, plus its 20-pixel `foot`, must stay above `lineTop`, which is 72 above
            // the bottom.
            int lineTop = height - 72;
            // The bar block scales with width up to 2.25. At 320 wide the scale is 160/184 ≈ 0.87,
            // giving bars 151 wide and 39 tall. At 1280 wide it is capped at 2.25, giving 390 by
            // 99.
            float scale = Math.min(2.25F, width * 0.5F / 184.0F);
            int barsRight = (int) Math.ceil(173.0F * scale);
            int barsBottom = (int) Math.ceil(44.0F * scale);
            // Tries every combination: bars absent or present, the top plate low or pushed below
            // the bars, and the column at the screen edge or 160 in from it.
            for (int bars = 0; bars < 2; bars++) {
                for (int plate : new int[]{4, barsBottom + 36}) {
                    for (int column : new int[]{width, width - 160}) {
                        int br = bars == 0 ? 0 : barsRight;
                        int bb = bars == 0 ? 0 : barsBottom;
                        // `fit` returns the window's centre x, centre y and glass half-size, in
                        // that order.
                        float[] at = StaffSightFit.fit(width, height, br, bb, plate, column, lineTop, foot);
                        float outer = at[2] * rim;
                        String where = "the Orb's window on a screen " + width + " x " + height
                                + " (bars " + (bars == 1) + ", top plate to " + plate
                                + ", column at " + column + "): ";
                        // Even in the worst case, the glass must not shrink below the least size,
                        // and the rim must not exceed 36 percent of the screen height. For
                        // example, 64.8 on a screen 180 tall.
                        if (at[2] < least - 0.01F || outer > height * 0.36F + 0.01F) {
                            problems.add(where + "its glass is " + at[2] + " across its half");
                            return;
                        }
                        // A window already at its least size is allowed to overlap things. Only
                        // the size check above applies to it.
                        if (at[2] <= least + 0.01F) {
                            continue; // too small a view, on screen all the same
                        }
                        // Clearing the bars means sitting either wholly below them or wholly to
                        // their right, with about 3 pixels to spare.
                        boolean clearOfBars = bb == 0 || at[1] - outer >= bb + 2.9F || at[0] - outer >= br + 2.9F;
                        boolean clearOfPlate = at[1] - outer >= plate + 2.9F;
                        boolean clearOfColumn = at[0] + outer <= Math.min(column, width) - 2.9F;
                        boolean clearOfLine = at[1] + outer + foot <= lineTop - 4.9F;
                        // The rim must also stay about 4 pixels in from the left edge of the
                        // screen.
                        if (!clearOfBars || !clearOfPlate || !clearOfColumn || !clearOfLine || at[0] - outer < 3.9F) {
                            problems.add(where + "at " + at[0] + ", " + at[1] + " with " + outer
                                    + " to its rim it lies on something (bars " + !clearOfBars
                                    + ", plate " + !clearOfPlate + ", column " + !clearOfColumn
                                    + ", line " + !clearOfLine + ")");
                            return;
                        }
                    }
                }
            }
            // nothing crowding it at all: it stands in the middle of the view
            float[] free = StaffSightFit.fit(width, height, 0, 0, 4, width, lineTop, foot);
            if (Math.abs(free[0] - width / 2.0F) > 0.6F) {
                problems.add("with nothing in its way the Orb's window stands at " + free[0] + " of "
                        + width + ", not in the middle");
                return;
            }
        }
    }

    /**
     * Checks the power gate, the Ward and Stillness in order. It leaves the bearer at power 7 with
     * the staff in hand, no cooldowns and full ki, and returns the creature it made, or null, so
     * that `run` can remove it.
     */
    private static Zombie gateAndWard(ServerLevel level, FakePlayer bearer, StatsData stats,
                                      FakePlayer other, List<String> problems) {
        MinecraftServer server = level.m_7654_();

        // 1. at power 1 the Ward and the sanctuary are refused, and the refusal costs nothing
        power(bearer, 1);
        staffInHand(bearer);
        fill(stats);
        // The last argument of `use` carries a target entity id. It is 0 for functions without a
        // target, and the creature's id for Stillness.
        Outcome locked = AngelStaff.use(bearer, AngelStaff.Function.WARD, "", 0L);
        // A refusal must leave everything unchanged: nothing done, ki still full after `fill`, and
        // no Ward registered.
        if (locked.done() || kiShare(stats) < 0.999F || StaffWard.of(bearer.m_20148_()) != null) {
            problems.add("at power 1 the Ward (power 2) was not refused, or the refusal cost something");
        }
        if (AngelStaff.use(bearer, AngelStaff.Function.PASSAGE, "sanctuary", 0L).done()) {
            problems.add("at power 1 the sanctuary (the Passage from power 2) was not refused");
        }

        // 2. at power 7 the Ward stands, for a fifth of the ki and with its wait
        power(bearer, 7);
        Outcome raised = AngelStaff.use(bearer, AngelStaff.Function.WARD, "", 0L);
        StaffWard.Ward ward = StaffWard.of(bearer.m_20148_());
        // With full ki, a fifth taken leaves a share of 0.8. For example, 800 of 1000. The Ward's
        // cooldown must also be running.
        if (!raised.done() || ward == null
                || Math.abs(kiShare(stats) - 0.8F) > 0.01F
                || StaffRules.cooldownLeft(bearer, AngelStaff.Function.WARD.cooldownKey()) <= 0) {
            problems.add("the Ward was not raised for a fifth of the ki with its wait (ki now " + kiShare(stats) + ")");
        }

        // 3. a Ward that is standing cannot be raised again, yet
        fill(stats);
        Outcome again = AngelStaff.use(bearer, AngelStaff.Function.WARD, "", 0L);
        if (again.done() || kiShare(stats) < 0.999F) {
            problems.add("a Ward that is still returning was raised again, or the refusal cost ki");
        }

        // 4. the gate: harm from outside it balks, a fall and harm from
        // within do not
        if (ward != null) {
            // One point lies 4 blocks past the Ward's radius, the other 1 block from its centre.
            // Each is turned into harm coming from that spot.
            Vec3 outside = ward.centre().m_82520_(ward.radius() + 4.0, 1.0, 0.0);
            Vec3 inside = ward.centre().m_82520_(1.0, 0.5, 0.0);
            if (!StaffWard.stops(bearer, level.m_269111_().m_269488_(outside))) {
                problems.add("the Ward let harm from outside reach somebody inside");
            }
            if (StaffWard.stops(bearer, level.m_269111_().m_269488_(inside))) {
                problems.add("the Ward stopped harm that came from inside it");
            }
            if (StaffWard.stops(bearer, level.m_269111_().m_268989_())) {
                problems.add("the Ward stopped a fall");
            }
            // a standing Ward answers the test command's blow
            if (!StaffWard.strikeForTest(bearer)) {
                problems.add("a standing Ward did not answer the test command's blow");
            }

            // 5. when the Ward is gone there is no gate, and a blow finds no Ward
            StaffWard.forgetForTest(server, bearer.m_20148_());
            if (StaffWard.stops(bearer, level.m_269111_().m_269488_(outside))) {
                problems.add("a Ward that is gone still stopped harm");
            }
            if (StaffWard.strikeForTest(bearer)) {
                problems.add("the test command's blow found a Ward that is gone");
            }
        }

        // 6. without the ki for it, nothing is raised and no wait starts
        StaffRules.clearCooldowns(bearer);
        stats.getResources().setCurrentEnergy(stats.getMaxEnergy() * 0.05F);
        Outcome poor = AngelStaff.use(bearer, AngelStaff.Function.WARD, "", 0L);
        if (poor.done() || StaffRules.cooldownLeft(bearer, AngelStaff.Function.WARD.cooldownKey()) > 0
                || StaffWard.of(bearer.m_20148_()) != null) {
            problems.add("the Ward was raised without the ki for it, or its refusal started a wait");
        }
        fill(stats);

        // 7. Stillness: a creature in plain sight is rested, an unseen one is
        // not, and the bearer and the rested are refused
        Zombie foe = EntityType.f_20501_.m_20615_(level);
        // Creating the creature can fail. Everything after this needs it, so the method returns
        // early, still reporting the problem.
        if (foe == null) {
            problems.add("no creature could be made to test Stillness on");
            return null;
        }
        // Body and head are both turned to face +x with a level pitch, so the gaze runs straight
        // at the spot the creature is put in.
        bearer.m_146922_(-90.0F); // facing +x
        bearer.m_5616_(-90.0F);
        bearer.m_146926_(0.0F);
        // The creature is 4 blocks ahead and 1 below the bearer's eyes. It is kept from falling
        // and from acting, so it stays in the line of sight.
        foe.m_6034_(bearer.m_20185_() + 4.0, bearer.m_20188_() - 1.0, bearer.m_20189_());
        foe.m_20242_(true);
        foe.m_21557_(true);
        // A creature counts as placed only when the level accepted it and a lookup by its id
        // returns that same entity.
        boolean placed = level.m_7967_(foe) && level.m_6815_(foe.m_19879_()) == foe;
        // its own bearer is never a target
        if (StaffStillness.refusal(bearer, bearer) == null) {
            problems.add("Stillness would rest its own bearer");
        }
        if (!placed) {
            problems.add("the creature Stillness was to be tried on could not be put into the world at "
                    + foe.m_20183_() + "; Stillness was not exercised");
        } else {
            // The gaze is taken before Stillness is used, so it is a look at the unaffected
            // creature.
            LivingEntity gazed = StaffStillness.gazedAt(bearer);
            Outcome stilled = AngelStaff.use(bearer, AngelStaff.Function.STILLNESS, "", foe.m_19879_());
            MobEffectInstance stunned = foe.m_21124_(MainEffects.STUN.get());
            // Expected result: done, a stun of at most 80 ticks, 15 percent of the ki taken (0.85
            // left), and the wait running.
            if (!stilled.done() || stunned == null || stunned.m_19557_() > 80
                    || Math.abs(kiShare(stats) - 0.85F) > 0.01F
                    || StaffRules.cooldownLeft(bearer, AngelStaff.Function.STILLNESS.cooldownKey()) <= 0) {
                problems.add("Stillness did not rest a creature in plain sight for its time and price (done "
                        + stilled.done() + ", stun " + stunned + ", ki now " + kiShare(stats) + ", said: "
                        + (stilled.message() == null ? "nothing" : stilled.message().getString()) + ")");
            }
            // the server's own look along the bearer's gaze has to find the
            // very creature 4 blocks ahead
            if (gazed != foe) {
                problems.add("the server's own look along the bearer's gaze found "
                        + (gazed == null ? "nothing" : gazed.m_7755_().getString()) + ", not the creature 4 blocks ahead");
            }
            // The stun is cleared, so the next check can tell whether a new one was applied.
            foe.m_21219_();

            // the same creature behind the bearer: nothing is rested
            StaffRules.clearCooldowns(bearer);
            fill(stats);
            // Turned to face -x, which puts the same creature 4 blocks behind the bearer.
            bearer.m_146922_(90.0F);
            bearer.m_5616_(90.0F);
            Outcome behind = AngelStaff.use(bearer, AngelStaff.Function.STILLNESS, "", foe.m_19879_());
            if (behind.done() || foe.m_21124_(MainEffects.STUN.get()) != null || kiShare(stats) < 0.999F
                    || StaffRules.cooldownLeft(bearer, AngelStaff.Function.STILLNESS.cooldownKey()) > 0) {
                problems.add("Stillness rested a creature behind its bearer's back, or that refusal cost something");
            }
            // The original facing is restored so later steps start from the same look.
            bearer.m_146922_(-90.0F);
            bearer.m_5616_(-90.0F);
        }

        // 8. again at a player: PvP off must refuse, and the rested is refused too
        server.m_129997_(false);
        if (StaffStillness.refusal(bearer, other) == null) {
            problems.add("Stillness would rest a player on a server without PvP");
        }
        server.m_129997_(true);
        // If the player is refused even with PvP on, this step is skipped without a report.
        // Otherwise, stilling for 40 must cause an immediate refusal on the next try.
        if (StaffStillness.refusal(bearer, other) == null) {
            StaffStillness.still(bearer, other, 40);
            if (StaffStillness.refusal(bearer, other) == null) {
                problems.add("a player who has just been stilled could be stilled again at once");
            }
        }
        other.m_21219_();
        StaffRules.clearCooldowns(bearer);
        fill(stats);
        return foe;
    }

    /**
     * Sets a waymark where the bearer stands, then checks the listing, who may ride along,
     * departure with its price and wait, refusal into a walled-up or other-world waymark, and
     * clearing the waymark. Everything is skipped when the first mark cannot be set.
     */
    private static void passage(ServerLevel level, FakePlayer bearer, StatsData stats,
                                FakePlayer other, List<String> problems) {
        // The bearer's spot becomes waymark 0. Every position after this is measured against it.
        double x = bearer.m_20185_();
        double y = bearer.m_20186_();
        double z = bearer.m_20189_();

        // 1. a waymark is set where the bearer stands and the kit lists it
        Outcome set = AngelStaff.use(bearer, AngelStaff.Function.PASSAGE, "set:0", 0L);
        if (!set.done() || StaffPassage.waymark(bearer, 0) == null) {
            problems.add("a waymark could not be set");
        } else {
            if (AngelStaff.use(bearer, AngelStaff.Function.PASSAGE, "set:9", 0L).done()) {
                problems.add("a waymark was set in a slot the staff does not have");
            }
            boolean listed = false;
            for (StaffView.Destination d : StaffPassage.destinations(bearer, 7)) {
                // The mark must appear as a kind 1 destination with key `mark:0` and no note.
                listed |= d.kind() == 1 && d.key().equals("mark:0") && d.note() == null;
            }
            if (!listed) {
                problems.add("the waymark that was set is not among the Passage's destinations");
            }

            // 2. only who crouches inside the ring rides: not who stands in
            // it, nor who crouches outside it
            other.m_6034_(x + 1.5, y, z);
            other.m_20124_(Pose.STANDING);
            boolean standing = StaffPassage.rides(bearer, other);
            other.m_20124_(Pose.CROUCHING);
            boolean holding = StaffPassage.rides(bearer, other);
            other.m_6034_(x + 3.0 + 2.0, y, z);
            boolean far = StaffPassage.rides(bearer, other);
            other.m_20124_(Pose.STANDING);
            if (standing || !holding || far) {
                problems.add("who rides the Passage: standing in the ring " + standing
                        + ", crouching in it " + holding + ", crouching outside it " + far);
            }

            // 3. the journey keeps its price and its wait: the ki is taken
            // when the bearer leaves, not when it is asked for
            bearer.m_6034_(x + 30.0, y, z); // 30 blocks off the waymark
            fill(stats);
            Outcome begun = AngelStaff.use(bearer, AngelStaff.Function.PASSAGE, "mark:0", 0L);
            // Starting a journey only begins the gathering. Ki must still be full at this point.
            if (!begun.done() || !StaffPassage.gathering(bearer) || kiShare(stats) < 0.999F) {
                problems.add("the Passage did not begin to gather, or took its price before leaving");
            }
            boolean went = StaffPassage.departNow(bearer);  // leave without waiting out the gathering
            boolean there = bearer.m_20182_().m_82554_(new Vec3(x, y, z)) <= 0.6;
            // A tenth of full ki leaves 0.9. On arrival the bearer must be within 0.6 of the mark,
            // with the wait running and no gathering left.
            boolean paid = Math.abs(kiShare(stats) - 0.9F) <= 0.01F;
            boolean waits = StaffRules.cooldownLeft(bearer, AngelStaff.Function.PASSAGE.cooldownKey()) > 0;
            if (!went || !there || !paid || !waits || StaffPassage.gathering(bearer)) {
                problems.add("the Passage did not set its bearer down on the waymark for a tenth of the ki"
                        + " (went " + went + ", on the waymark " + there + " - at " + bearer.m_20182_()
                        + ", ki now " + kiShare(stats) + ", waiting " + waits + ")");
            }
            StaffRules.clearCooldowns(bearer);
            fill(stats);

            // 3b. walled-up waymark: the departure is refused cleanly -
            // nothing is taken, nothing moves, no wait starts
            bearer.m_6034_(x + 30.0, y, z);
            // Only empty blocks in the 11-block column at the mark are filled, and each one is
            // recorded, so the `finally` block empties exactly those again even if a check throws.
            BlockPos feet = BlockPos.m_274561_(x, y, z);
            List<BlockPos> walled = new ArrayList<>();
            for (int up = 0; up <= 10; up++) {
                BlockPos at = feet.m_6630_(up);
                if (level.m_8055_(at).m_60795_()) {
                    level.m_7731_(at, Blocks.f_50069_.m_49966_(), 2);
                    walled.add(at);
                }
            }
            try {
                // Beginning must still succeed, but the departure itself must fail. The bearer
                // must not have moved more than 0.01, with ki untouched and no wait.
                boolean begunShut = AngelStaff.use(bearer, AngelStaff.Function.PASSAGE, "mark:0", 0L).done();
                boolean wentShut = StaffPassage.departNow(bearer);
                if (!begunShut || wentShut
                        || bearer.m_20182_().m_82554_(new Vec3(x + 30.0, y, z)) > 0.01
                        || kiShare(stats) < 0.999F
                        || StaffRules.cooldownLeft(bearer, AngelStaff.Function.PASSAGE.cooldownKey()) > 0) {
                    problems.add("the Passage into a walled-up waymark was not"
                            + " refused cleanly (began " + begunShut + ", went " + wentShut
                            + ", at " + bearer.m_20182_() + ", ki now " + kiShare(stats) + ")");
                }
            } finally {
                for (BlockPos at : walled) {
                    level.m_7731_(at, Blocks.f_50016_.m_49966_(), 2);
                }
            }
            bearer.m_6034_(x, y, z);

            // 3c. a waymark on another world is refused
            CompoundTag persisted = bearer.getPersistentData().m_128469_("PlayerPersisted");
            ListTag marks = persisted.m_128437_("cysator_staff_marks", 10);
            if (!marks.isEmpty()) {
                marks.m_128728_(0).m_128359_("world", "minecraft:the_end");
                StaffRules.clearCooldowns(bearer);
                if (AngelStaff.use(bearer, AngelStaff.Function.PASSAGE, "mark:0", 0L).done()) {
                    problems.add("the Passage began towards a waymark on another world");
                }
            }

            // 4. a waymark can be cleared
            if (!AngelStaff.use(bearer, AngelStaff.Function.PASSAGE, "clear:0", 0L).done()
                    || StaffPassage.waymark(bearer, 0) != null) {
                problems.add("a waymark could not be cleared");
            }
            StaffRules.clearCooldowns(bearer);
            fill(stats);
        }
    }

    /**
     * Checks the Keeping: its size by power, that the staff is kept out of it, that it survives as
     * persisted data, and a full round trip of five items in and out. The bearer's inventory is
     * left clean of those items.
     */
    private static void keeping(FakePlayer bearer, FakePlayer other, List<String> problems) {
        // 1. the Keeping grows with power
        if (StaffKeeping.places(1) != 9 || StaffKeeping.places(4) != 18 || StaffKeeping.places(7) != 27) {
            problems.add("the Keeping's size by power is " + StaffKeeping.places(1) + "/"
                    + StaffKeeping.places(4) + "/" + StaffKeeping.places(7));
        }

        // 2. what is put in is kept, and the staff itself is never taken in
        ItemStack staff = bearer.m_21205_();
        // Slot 9 is the first inventory slot after the hotbar.
        bearer.m_150109_().m_6836_(9, new ItemStack(Items.f_42415_, 5));
        // The Keeping's places come first in this menu, followed by the player's 27 inventory
        // slots and then the hotbar. The indices below depend on that order.
        StaffPocketMenu menu = new StaffPocketMenu(1, bearer.m_150109_(), StaffKeeping.room(bearer), 9);
        if (menu.m_38853_(0).m_5857_(staff)) {
            problems.add("an Angel Staff may be put into the Keeping");
        }
        // Index `places()` is inventory slot 9, which holds the five items. At power 7 that is
        // index 27.
        menu.m_7648_(bearer, menu.places()); // from the inventory into the Keeping
        int kept = StaffKeeping.count(bearer, Items.f_42415_);
        int carried = bearer.m_150109_().m_18947_(Items.f_42415_);
        if (kept != 5 || carried != 0) {
            problems.add("five diamonds moved into the Keeping are " + kept + " in it and " + carried + " still carried");
        }
        // a shift-click on the staff in the hotbar leaves it carried
        int hand = bearer.m_150109_().f_35977_;
        // The selected hotbar slot lies after the places and the 27 inventory slots. At power 7
        // with slot 0 selected, that is index 54.
        menu.m_7648_(bearer, menu.places() + 27 + hand);
        if (!AngelStaffBond.isStaff(bearer.m_21205_()) || StaffKeeping.count(bearer, SparkingItems.ANGEL_STAFF.get()) != 0) {
            problems.add("a shift-click put the staff into its own Keeping");
        }
        menu.m_6877_(bearer);

        // 3. the Keeping lives in the persisted data: after a death it holds
        // the five diamonds still
        CompoundTag persisted = bearer.getPersistentData().m_128469_("PlayerPersisted").m_6426_();
        CompoundTag keptBefore = other.getPersistentData().m_128469_("PlayerPersisted").m_6426_();
        other.getPersistentData().m_128365_("PlayerPersisted", persisted);
        int afterDeath = StaffKeeping.count(other, Items.f_42415_) + other.m_150109_().m_18947_(Items.f_42415_);
        other.getPersistentData().m_128365_("PlayerPersisted", keptBefore);
        if (afterDeath != 5) {
            problems.add("after a death the Keeping holds " + afterDeath + " of the five diamonds");
        }

        // 4. reopened, it shows the five; taken out, they are carried again
        StaffPocketMenu again = new StaffPocketMenu(2, bearer.m_150109_(), StaffKeeping.room(bearer), 9);
        // Reopening must show all five in the first place, so the quick move filled that place
        // first.
        if (again.m_38853_(0).m_7993_().m_41613_() != 5) {
            problems.add("the reopened Keeping shows " + again.m_38853_(0).m_7993_().m_41613_() + " diamonds in its first place");
        }
        // A quick move from index 0 takes the stack back into the inventory.
        again.m_7648_(bearer, 0);
        again.m_6877_(bearer);
        kept = StaffKeeping.count(bearer, Items.f_42415_);
        carried = bearer.m_150109_().m_18947_(Items.f_42415_);
        if (kept != 0 || carried != 5) {
            problems.add("taken out again, " + kept + " diamonds are in the Keeping and " + carried + " carried");
        }
        // All remaining items of that kind are removed from the inventory, whatever their count.
        bearer.m_150109_().m_36022_(st -> st.m_150930_(Items.f_42415_), -1, bearer.f_36095_.m_39730_());
    }

    /**
     * Checks the Word's text cleaning and sending rules, the callback it leaves, the Sight's
     * refusals under PvP and config, and that a Sight reading stays within its height range.
     */
    private static void wordAndSight(MinecraftServer server, ServerLevel level, FakePlayer bearer,
                                     StatsData stats, FakePlayer other, List<String> problems) {
        // 1. the text is made plain: colours and line breaks cut, the end trimmed
        String cleaned = StaffWord.clean("\u00A7aCome\nto me   ");
        if (!"Cometo me".equals(cleaned)) {
            problems.add("the Word's cleaning made '" + cleaned + "' of a coloured two-line text");
        }
        if (StaffWord.clean("x".repeat(400)).length() != 96) {
            problems.add("the Word is not cut to its length");
        }

        // 2. the Word to nobody: refused, and the refusal costs nothing and starts no wait
        fill(stats);
        // The argument is a name and a text separated by a line break. No player has this name.
        Outcome nobody = AngelStaff.use(bearer, AngelStaff.Function.WORD, "nobody-of-that-name\nhello", 0L);
        if (nobody.done() || kiShare(stats) < 0.999F
                || StaffRules.cooldownLeft(bearer, AngelStaff.Function.WORD.cooldownKey()) > 0) {
            problems.add("a Word to nobody was sent, or its refusal cost something");
        }
        // 3. a Word that is heard leaves the place it was spoken from to answer at
        StaffWord.deliver(bearer, other, "hello");
        StaffWord.Call call = StaffWord.callFor(other);
        if (call == null || Math.abs(call.x() - bearer.m_20185_()) > 0.01 || !call.world().equals(level.m_46472_())) {
            problems.add("a Word that was heard left no place to answer it at");
        }

        // 4. the Sight never shows its bearer; a stranger is refused with PvP
        // on, and without it as the server config says
        if (StaffSight.refusal(bearer, bearer) == null) {
            problems.add("the Orb's Sight would show its own bearer");
        }
        server.m_129997_(true);
        boolean strangerWithPvp = StaffSight.refusal(bearer, other) == null;
        server.m_129997_(false);
        boolean strangerWithout = StaffSight.refusal(bearer, other) == null;
        // PvP is left on here. `run` restores the original setting.
        server.m_129997_(true);
        if (strangerWithPvp || strangerWithout != SparkingServerConfig.staffWatchStrangers()) {
            problems.add("the Orb's Sight on a stranger: with PvP " + strangerWithPvp
                    + ", without " + strangerWithout);
        }

        // 5. the reading stays inside the heights it looks at
        byte[] heights = new byte[1089];
        byte[] colours = new byte[heights.length];
        BlockPos spawn = level.m_220360_();
        StaffSight.read(level, spawn.m_123341_(), spawn.m_123342_(), spawn.m_123343_(), heights, colours);
        for (byte h : heights) {
            // Each height must stay between -20 and 13. Only the first one out of range is
            // reported.
            if (h < -20 || h > 13) {
                problems.add("the Orb's Sight read a height of " + h + " (beyond what it looks at)");
                break;
            }
        }
    }

    /**
     * Records a moment with full health and 80 percent ki at the current spot. It then changes
     * place, health, ki and inventory, and checks that the Do-Over restores the first three,
     * charges its price and leaves the inventory alone.
     */
    private static void doOver(FakePlayer bearer, StatsData stats, FakePlayer other, List<String> problems) {
        StaffRules.clearCooldowns(bearer);
        double x = bearer.m_20185_();
        double y = bearer.m_20186_();
        double z = bearer.m_20189_();
        bearer.m_21153_(bearer.m_21233_());
        stats.getResources().setCurrentEnergy(stats.getMaxEnergy() * 0.8F);
        TemporalRewind.recordForTest(bearer, 10);   // a moment to go back to

        // picked up after that moment: the Do-Over leaves the inventory as it is
        bearer.m_150109_().m_6836_(10, new ItemStack(Items.f_42616_, 3));

        bearer.m_6034_(x + 6.0, y, z);
        bearer.m_21153_(bearer.m_21233_() * 0.25F);
        stats.getResources().setCurrentEnergy(stats.getMaxEnergy() * 0.6F);
        Outcome back = AngelStaff.use(bearer, AngelStaff.Function.REWIND, "", 0L);
        boolean place = bearer.m_20182_().m_82554_(new Vec3(x, y, z)) < 0.1;
        boolean health = Math.abs(bearer.m_21223_() - bearer.m_21233_()) < 0.01F;
        // Expected ki is the recorded 0.8 minus the Do-Over's cost. For example, a cost of 0.25
        // would leave 0.55.
        boolean ki = Math.abs(kiShare(stats) - (0.8F - AngelStaff.Function.REWIND.cost())) < 0.01F;
        boolean things = bearer.m_150109_().m_18947_(Items.f_42616_) == 3;
        if (!back.done() || !place || !health || !ki || !things
                || StaffRules.cooldownLeft(bearer, AngelStaff.Function.REWIND.cooldownKey()) <= 0) {
            problems.add("the Do-Over: done " + back.done() + ", place " + place
                    + ", health " + health + ", ki of then less its price " + ki
                    + " (" + kiShare(stats) + "), inventory untouched " + things);
        }
        // and not twice in a row
        float before = kiShare(stats);
        // The first Do-Over's wait is running, so an immediate second one must be refused with ki
        // unchanged to within 0.001.
        if (AngelStaff.use(bearer, AngelStaff.Function.REWIND, "", 0L).done()
                || Math.abs(kiShare(stats) - before) > 0.001F) {
            problems.add("a second Do-Over at once was not refused, or its refusal cost ki");
        }
        // when there is nothing to go back to, it is refused
        StaffRules.clearCooldowns(bearer);
        if (AngelStaff.use(bearer, AngelStaff.Function.REWIND, "", 0L).done()) {
            problems.add("a Do-Over without a moment to return to was not refused");
        }
        // Slot 10 is emptied again.
        bearer.m_150109_().m_6836_(10, ItemStack.f_41583_);
    }

    /**
     * Checks that a wait stored under an older key still blocks its function. It then round-trips
     * each message kind through its encoding and compares the fields.
     */
    private static void oldDataAndWire(FakePlayer bearer, List<String> problems) {
        StaffRules.clearCooldowns(bearer);
        // a wait saved under the old staff's key still counts
        CompoundTag root = bearer.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        CompoundTag waits = new CompoundTag();
        // The whole cooldown compound is replaced with one entry under the older key, ending 600
        // game ticks from now.
        waits.m_128356_("heal", bearer.f_8924_.m_129783_().m_46467_() + 600L); // 600 ticks ahead
        persisted.m_128365_("cysator_staff_cooldowns", waits);
        root.m_128365_("PlayerPersisted", persisted);
        StaffView view = AngelStaff.view(bearer, true, "healing", Component.m_237113_("x"));
        StaffView.Row mending = view.row("healing");
        // The `healing` row must be unusable, with at least 500 left, and its total must not be
        // less than what is left.
        if (mending == null || mending.usable() || mending.cooldownLeft() < 500
                || mending.cooldownTotal() < mending.cooldownLeft()) {
            problems.add("a wait written by the old staff is not a wait any more");
        }
        // The bearer must still be at power 7 from `gateAndWard`, which gives 27 Keeping places
        // and a row for every function.
        if (view.rows().size() != AngelStaff.Function.values().length || view.pocketSlots() != 27 || view.tier() != 7) {
            problems.add("the staff's state names " + view.rows().size()
                    + " functions at power " + view.tier());
        }
        // The wait planted above is removed so it cannot affect anything that runs later.
        StaffRules.clearCooldowns(bearer);

        // the state, the effect, the Sight and the Word survive their own encoding
        StaffView round = (StaffView) wire(AngelStaffViewS2CPacket.of(view));
        // Each field that carries data is compared after decoding, including the focus, the
        // message, the planted wait and the list of Passage destinations.
        if (round == null || round.rows().size() != view.rows().size()
                || round.rewindSeconds() != view.rewindSeconds() || !round.focus().equals("healing")
                || round.message() == null || round.row("healing").cooldownLeft() != mending.cooldownLeft()
                || round.passage().size() != view.passage().size()) {
            problems.add("the staff's state does not survive its own encoding");
        }
        // A record with a value in every field. Equality after the round trip means each field was
        // written and read back.
        StaffFx fx = new StaffFx(6, 7, 9, 1.5, 64.0, -3.25, 5.0F, 160, 0xCDBBFF);
        if (!fx.equals(wire(AngelStaffViewS2CPacket.of(fx)))) {
            problems.add("an effect does not survive its own encoding");
        }
        byte[] heights = new byte[1089];
        byte[] colours = new byte[heights.length];
        heights[5] = -7;
        colours[6] = 12;
        // Non-zero bytes are placed at indices 5 and 6, so a shift or a lost byte in either array
        // would show up after decoding.
        StaffSightView sight = new StaffSightView(true, "a", "Earth", 1.0, 2.0, 3.0, 45.0F,
                0.5F, 0.25F, 200, 1, 2, 3, 33, heights, colours,
                List.of(new StaffSightView.Mark(1.0F, 0.0F, -2.0F, 2, 1.9F, "")));
        StaffSightView sightRound = (StaffSightView) wire(AngelStaffViewS2CPacket.of(sight));
        if (sightRound == null || sightRound.side() != 33 || sightRound.heights()[5] != -7
                || sightRound.colours()[6] != 12 || sightRound.marks().size() != 1
                || sightRound.ticksLeft() != 200) {
            problems.add("the Orb's Sight does not survive its own encoding");
        }
        StaffWordView word = new StaffWordView("a", "Earth", "hello", true, 0x123456);
        if (!word.equals(wire(AngelStaffViewS2CPacket.of(word)))) {
            problems.add("a Word does not survive its own encoding");
        }
    }

    /**
     * Encodes into a fresh buffer and decodes from it. The body is returned only when every byte
     * was read; leftover bytes give null, which every caller treats as a failure. The buffer is
     * released even when encoding or decoding throws.
     */
    private static Object wire(AngelStaffViewS2CPacket packet) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            packet.encode(buf);
            AngelStaffViewS2CPacket back = new AngelStaffViewS2CPacket(buf);
            return buf.readableBytes() == 0 ? back.body() : null;
        } finally {
            buf.release();
        }
    }
}
