/*
 * Turns a player's request for a named work into blocks and creatures placed around them. make
 * runs the gates in order (rank, options, rest, energy, ground, a Forge event) and then builds a
 * Work holding the level, the player, a KaiGround.Plan and a spawn list. build hands that Work to
 * one planner per work, and each planner only records block puts and spawns. Nothing is written
 * until the plan meets the work's minimum and the energy is spent; make then applies the plan,
 * spawns the creatures and updates the player's profile keys for rest, counts and the kinds mask.
 * All randomness comes from the level's random source captured in Work.
 */
package com.cysator.kai;

import com.cysator.CysaTor;
import com.cysator.divine.UniverseBalance;
import com.cysator.journal.Journal;
import com.cysator.journal.Missions;
import com.cysator.particle.UltraParticles;
import com.cysator.sound.UltraSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;

/**
 * Kai's creations: the works an angel on the path can make around the player.
 *
 * <p>Each work opens at a rank, costs energy scaled by the universe's balance band, and rests for
 * a while once made. A build is planned through a {@link KaiGround.Plan}, and nothing is written
 * until the whole work has been planned and paid for.
 */
public final class KaiCreations {

    /**
     * One work, and what it costs to ask for.
     *
     * @param id        key of the work
     * @param rank      the lowest rank at which it opens at all
     * @param cost      base energy cost
     * @param cooldown  seconds before it may be asked again
     * @param balance   points added to the universe's balance figure on completion
     */
    public record Creation(String id, int rank, int cost, int cooldown, int balance) {}

    /** Every work there is. */
    public static final List<Creation> ALL = List.of(
            new Creation("garden",  1, 15,  0, 1),
            new Creation("flowers", 1, 15, 60, 1),
            new Creation("meadow",  2, 25, 90, 2),
            new Creation("grove",   2, 30, 120, 2),
            new Creation("oasis",   3, 35, 180, 2),
            new Creation("shrine",  3, 40, 300, 2),
            new Creation("birds",   3, 20, 120, 1),
            new Creation("fish",    3, 20, 120, 1),
            new Creation("thicket", 4, 30, 180, 2),
            new Creation("bees",    4, 35, 240, 2),
            new Creation("glade",   5, 60, 600, 4));

    /** Flowers a work may plant; ids with no registered block are skipped. */
    private static final List<String> FLOWERS = List.of(
            "dragonminez:amaryllis_flower", "dragonminez:lotus_flower",
            "dragonminez:marigold_flower", "dragonminez:chrysanthemum_flower",
            "minecraft:azure_bluet", "minecraft:cornflower", "minecraft:dandelion",
            "minecraft:poppy", "minecraft:oxeye_daisy");

    private static final String FAVOURITES = "fav";
    /**
     * MADE plus an id forms the per-work count key, so "flowers" is counted under "c_flowers";
     * KINDS keys the bit mask that kindsMask reads and make updates.
     */
    private static final String MADE = "c_";
    private static final String KINDS = "kinds";

    private KaiCreations() {}

    /** True when {@code id} names a real work. */
    public static boolean known(String id) { return of(id) != null; }

    /** @return the work called {@code id}, or null */
    public static Creation of(String id) {
        // A linear scan over the eleven works with exact, case-sensitive matching; a null or
        // unknown id finds nothing and yields null.
        for (Creation creation : ALL) {
            if (creation.id().equals(id)) return creation;
        }
        return null;
    }

    /** @return the position of {@code id} in the book, or -1 (a bit in {@link #kindsMask}) */
    public static int indexOf(String id) {
        // The index is the work's place in ALL, and that index is the bit it owns in stored kinds
        // masks, so reordering ALL changes the meaning of masks already saved.
        for (int i = 0; i < ALL.size(); i++) {
            if (ALL.get(i).id().equals(id)) return i;
        }
        return -1;
    }

    /**
     * Energy the work costs {@code player} right now: the planet's rate ({@link KaiService#price}),
     * scaled by the universe's balance band when that option is on and the player has a universe,
     * and never below one for a work that costs anything.
     */
    public static int price(ServerPlayer player, Creation creation) {
        // Starts from the planet-rate price of the base cost, as a double so the band factor can
        // scale it before rounding.
        double amount = KaiService.price(player, creation.cost());
        int universe = KaiProfile.universe(player);
        // A universe of 0 skips the band scaling, so the planet price stands alone; e.g. a planet
        // price of 30.0 in a STARVED universe becomes 30 × 0.80 = 24.0.
        if (universe != 0 && KaiOptions.flag("balance")) {
            double factor = switch (UniverseBalance.get(player.f_8924_).band(universe)) {
                case STARVED -> 0.80;
                case WANING -> 0.90;
                case STEADY -> 1.00;
                case THRIVING -> 1.10;
                case OVERFLOWING -> 1.25;
            };
            amount *= factor;
        }
        // Rounds to the nearest whole energy, then floors at one for any work with a positive
        // cost, so a tiny price such as 0.4 still charges 1; a cost of 0 or less may round down to
        // 0.
        return Math.max(creation.cost() <= 0 ? 0 : 1, (int) Math.round(amount));
    }

    /**
     * Seconds before the work may be asked for again, counted from completion: the
     * {@link KaiOptions#cooldown} value, shortened by the short-cooldowns mentor perk.
     */
    public static int cooldownSeconds(ServerPlayer player, Creation creation) {
        // KaiOptions.cooldown turns the work's base seconds into the configured value, and the
        // perk takes 15% off that; e.g. 300 becomes 255.
        double seconds = KaiOptions.cooldown(creation.cooldown());
        if (KaiMentors.has(player, KaiMentors.Perk.SHORT_COOLDOWNS)) seconds *= 0.85;
        return (int) Math.round(seconds);
    }

    /** Seconds of {@code player}'s rest left on {@code id}, or zero. */
    public static int restLeft(ServerPlayer player, String id) {
        long resets = KaiProfile.getLong(player, "cd_" + id);
        // The stored value is a wall-clock deadline in milliseconds; adding 999 before dividing
        // rounds up, so 1,500 ms left reports 2 seconds, and a passed deadline (negative
        // difference) clamps to 0.
        return (int) Math.max(0, (resets - System.currentTimeMillis() + 999) / 1_000);
    }

    /** @return the works {@code player} has pinned */
    public static java.util.Set<String> favourites(Player player) {
        // A LinkedHashSet keeps pins in their stored order, so toggling writes the ids back in the
        // order they were pinned.
        java.util.Set<String> out = new java.util.LinkedHashSet<>();
        String text = KaiProfile.getString(player, "fav");
        // An empty profile string means nothing pinned; ids no longer in ALL are dropped on read
        // and vanish on the next write.
        if (text.isEmpty()) return out;
        for (String id : text.split(",")) {
            if (known(id)) out.add(id);
        }
        return out;
    }

    /**
     * Pin or unpin {@code id}. Open to any player on the path, whatever the work's rank.
     * Returns the new state.
     */
    public static boolean toggleFavourite(ServerPlayer player, String id) {
        // False is returned both for a refused request and for an unpin, so callers can't tell
        // those cases apart from the result alone.
        if (!known(id) || KaiProfile.rank(player) <= 0) return false;
        java.util.Set<String> now = favourites(player);
        boolean on = !now.contains(id);
        if (on) now.add(id); else now.remove(id);
        // The set is joined with commas, which the read in favourites splits on; no work id
        // contains a comma, so the round trip keeps every id.
        KaiProfile.putString(player, "fav", String.join(",", now));
        return on;
    }

    /** @return how many times {@code player} has made the work */
    public static int madeCount(Player player, String id) {
        // make caps this count at 100,000.
        return KaiProfile.getInt(player, MADE + id);
    }

    /** @return the works in the book {@code player} has made at least once, as bits by position */
    public static int kindsMask(Player player) {
        // Bit i is set when ALL.get(i) has been made; for instance, a mask of 0b110 means the
        // works at indexes 1 and 2.
        return KaiProfile.getInt(player, KINDS);
    }

    /** Everything a build needs to place itself, gathered once. */
    private static final class Work {
        /**
         * The fields are fixed when the Work is built, so every planner measures from the same
         * centre and facing even if the player moves while planning runs.
         */
        final ServerLevel level;
        final ServerPlayer player;
        final KaiGround.Plan plan;
        final List<Spawn> spawns = new ArrayList<>();
        final BlockPos centre;
        final net.minecraft.util.RandomSource random;
        final net.minecraft.core.Direction facing;

        Work(ServerLevel level, ServerPlayer player) {
            this.level = level;
            this.player = player;
            // The plan collects every put and replace from the planners; make checks its size and
            // writes it all at once with apply.
            this.plan = new KaiGround.Plan(level, player);
            this.centre = player.m_20183_();
            this.random = level.f_46441_;
            this.facing = player.m_6350_();
        }
    }

    /** A living thing a work brings into the world. */
    private record Spawn(net.minecraft.world.entity.EntityType<?> type, BlockPos at) {}

    // =========================================================================================
    // Asking for one.
    // =========================================================================================

    /**
     * Ask Kai for the work with this key around the player. Rank, options, rest, energy, the
     * ground and a Forge event may each refuse it; otherwise it is planned, paid for and built.
     *
     * @return null when the work exists in the world, otherwise why it did not
     */
    public static Component make(ServerPlayer player, String id) {
        // Checks run cheapest first and each returns a refusal line at once, so a later gate never
        // runs for a request an earlier one refuses.
        Creation creation = of(id);
        if (creation == null) return KaiService.line("refuse.unknown_creation");
        int rank = KaiProfile.rank(player);
        if (rank <= 0) return KaiService.line("refuse.not_on_path");
        if (rank < creation.rank()) return KaiService.line("refuse.rank", KaiRank.of(creation.rank()).title());
        if (KaiOptions.closed(id)) return KaiService.line("refuse.closed");
        if (KaiService.busy(player)) return KaiService.line("refuse.busy");
        // Rest is checked before energy, so a resting player is told the seconds left rather than
        // the cost.
        int rest = restLeft(player, id);
        if (rest > 0) return KaiService.line("refuse.rest", rest);
        int cost = price(player, creation);
        // The 1e-3 slack lets a fractional energy that sits a hair under the cost, such as 39.9995
        // against 40, count as enough.
        if (KaiService.energy(player) + 1.0e-3f < cost) return KaiService.line("refuse.energy", cost);

        // The garden is sown through the service action rather than built here.
        if ("garden".equals(id)) {
            KaiService.perform(player, KaiService.Action.SOW, 0L);
            return null;
        }

        // A ground refusal comes back as a bare key and gets the "refuse." prefix, as planner
        // refusals do.
        String ground = KaiGround.refusal(player);
        if (ground != null) return KaiService.line("refuse." + ground);

        ServerLevel level = player.m_284548_();

        int universe = KaiProfile.universe(player);
        KaiCreationEvent event = new KaiCreationEvent(player, id, player.m_20183_(), universe);
        // The event bus's post returns true when a listener cancels the event; it fires before
        // planning, so a veto costs the player nothing.
        if (MinecraftForge.EVENT_BUS.post(event)) return KaiService.line("refuse.vetoed");
        Work work = new Work(level, player);
        // Planners may refuse with a key such as "no_room", "teeming" or "no_water"; nothing has
        // been written or paid at this point.
        String refusal = build(id, work);
        if (refusal != null) return KaiService.line("refuse." + refusal);
        // The minimum applies only when no creature is queued, so a meadow with few blocks but
        // queued animals still goes ahead, while birds and fish, whose minimum is 0, pass on their
        // own checks.
        if (work.plan.size() < minimum(id) && work.spawns.isEmpty()) {
            return KaiService.line("refuse.no_room");
        }
        // spend may still refuse, so the energy is checked again here before the plan is applied.
        if (!KaiService.spend(player, cost)) return KaiService.line("refuse.energy", cost);

        // apply returns the count it wrote, which is reported as blocks in the log and the done
        // message.
        int blocks = work.plan.apply();
        int creatures = 0;
        for (Spawn spawn : work.spawns) {
            // Each queued spawn goes out with no item stack and the player as the summoner; a null
            // result just isn't counted, and the work still completes.
            var entity = spawn.type().m_20592_(level, (net.minecraft.world.item.ItemStack) null,
                    player, spawn.at(),
                    net.minecraft.world.entity.MobSpawnType.MOB_SUMMONED, false, false);
            if (entity != null) creatures++;
        }

        // Stores the absolute deadline that restLeft reads; with a 255-second rest the stored
        // value is now plus 255,000 ms.
        KaiProfile.putLong(player, "cd_" + id, System.currentTimeMillis() + cooldownSeconds(player, creation) * 1_000L);
        // The count saturates at 100,000 rather than growing without bound.
        KaiProfile.putInt(player, MADE + id, Math.min(100_000, madeCount(player, id) + 1));
        // ORing keeps earlier bits: making flowers (index 1, bit 0b10) when only meadow (0b100) is
        // set leaves 0b110.
        KaiProfile.putInt(player, KINDS, kindsMask(player) | 1 << indexOf(id));
        KaiProfile.add(player, "make");
        Journal.progress(player, Missions.Trigger.KAI_DEEDS, 1L);

        // The perk adds one point, and the sum is capped at 5, so the glade's 4 with the perk
        // gives 5 and never more.
        if (KaiOptions.flag("balance") && universe != 0) {
            int lift = creation.balance() + (KaiMentors.has(player, KaiMentors.Perk.DEEP_BALANCE) ? 1 : 0);
            UniverseBalance.get(player.f_8924_)
                    .add(universe, Math.min(5, lift), "kai." + id, KaiService.nameOf(player));
        }

        // Effects, log, lessons and duties all follow the write, so they run only for a work that
        // exists in the world.
        level.m_8767_(UltraParticles.LIGHT_MOTE.get(), player.m_20185_(),
                player.m_20186_() + 0.8, player.m_20189_(), 26, 2.2, 0.6, 2.2, 0.01);
        level.m_5594_(null, player.m_20183_(), UltraSounds.ANGEL_PATH_ADVANCE.get(), SoundSource.PLAYERS, 0.8f, 1.5f);
        CysaTor.LOGGER.info("[Kai] {} made a {}: {} blocks, {} creatures.",
                KaiService.nameOf(player), id, blocks, creatures);
        KaiLessons.onMade(player, id);
        KaiDuties.settle(player);
        // The done line names the work through its translation key, built from the id, along with
        // the block and creature counts.
        KaiService.sendState(player, false,
            KaiService.line("make.done", net.minecraft.network.chat.Component.m_237115_("gui.cysator.kai.create." + id + ".name"), blocks, creatures));
        return null;
    }

    /**
     * The fewest planned blocks worth calling a build. A work below this that brings no creatures
     * is refused for lack of room.
     */
    private static int minimum(String id) {
        // Read only when the work queued no creatures; birds and fish fall to the default 0.
        return switch (id) {
            case "flowers" -> 8;
            case "meadow" -> 10;
            case "grove" -> 25;
            case "oasis" -> 8;
            case "shrine" -> 12;
            case "thicket" -> 4;
            case "bees" -> 3;
            case "glade" -> 25;
            default -> 0;
        };
    }

    /** @return null after a build has been planned, or the refusal key */
    private static String build(String id, Work work) {
        // Each planner returns null once it has planned, or a refusal key; the garden never
        // reaches here because make returns for it earlier.
        return switch (id) {
            case "flowers" -> flowers(work, 6, 38);
            case "meadow" -> meadow(work);
            case "grove" -> grove(work);
            case "oasis" -> oasis(work);
            case "shrine" -> shrine(work);
            case "birds" -> birds(work);
            case "fish" -> fish(work);
            case "thicket" -> thicket(work);
            case "bees" -> bees(work);
            case "glade" -> glade(work);
            default -> "unknown_creation";
        };
    }

    // =========================================================================================
    // Where things may stand.
    // =========================================================================================

    /** Ground a plant, a sapling or a flower may stand on. */
    private static boolean solidGround(BlockState state) {
        // Serves both as the ground a plant needs under its spot and as the test for which cells
        // may become the oasis pool.
        return state.m_204336_(BlockTags.f_144274_) || state.m_204336_(BlockTags.f_13029_)
                || state.m_60713_(Blocks.f_49994_) || state.m_60713_(Blocks.f_50127_);
    }

    /**
     * The first clear spot over solid ground in the column at {@code x, z}, searched from three
     * above {@code y} down to four below, or null.
     */
    private static BlockPos feetAt(ServerLevel level, int x, int y, int z) {
        // The column is searched from the top down, so the highest fitting spot wins; for y = 64
        // it tries 67 down to 60, and a failed level check on any step ends the search with null.
        for (int dy = 3; dy >= -4; dy--) {
            BlockPos feet = new BlockPos(x, y + dy, z);
            if (!level.m_46805_(feet)) return null;
            BlockState at = level.m_8055_(feet);
            // A spot fits when the block below is solid ground and the spot itself is clear, or
            // replaceable with no fluid in it.
            if (solidGround(level.m_8055_(feet.m_7495_()))
                    && (at.m_60795_() || at.m_247087_() && at.m_60819_().m_76178_())) {
                return feet;
            }
        }
        return null;
    }

    /** A random flower from {@link #FLOWERS}, with a vanilla fallback when none is found. */
    private static BlockState flower(net.minecraft.util.RandomSource random) {
        // Makes FLOWERS.size() picks with replacement, so an unregistered id only wastes a pick;
        // only when every pick misses does the fallback block come back.
        for (int i = 0; i < FLOWERS.size(); i++) {
            String id = FLOWERS.get(random.m_188503_(FLOWERS.size()));
            net.minecraft.world.level.block.Block block = net.minecraftforge.registries.ForgeRegistries.BLOCKS
                    .getValue(net.minecraft.resources.ResourceLocation.m_135820_(id));
            // An id the registry doesn't know yields either null or the compared default block,
            // and both are skipped.
            if (block != null && block != Blocks.f_50016_) return block.m_49966_();
        }
        return Blocks.f_50111_.m_49966_();
    }

    private static boolean putFlower(Work work, BlockPos feet) {
        BlockState state = flower(work.random);
        // The flower's own placement check runs against the live level before planning, so flowers
        // aren't planned where they couldn't stay.
        if (!state.m_60710_(work.level, feet)) return false;
        return work.plan.put(feet, state);
    }

    // =========================================================================================
    // The works themselves.
    // =========================================================================================

    /** Scatter of flowers around the player; also the start of the glade. */
    private static String flowers(Work work, int radius, int chance) {
        int made = 0;
        // Stops once 70 flowers are planned; both loops test the cap so the scan ends early.
        for (int dx = -radius; dx <= radius && made < 70; dx++) {
            for (int dz = -radius; dz <= radius && made < 70; dz++) {
                if (dx == 0 && dz == 0) continue;
                // Allows a little past the circle: with radius 6, (6,1) gives 37 and is kept,
                // while (6,2) gives 40 and is skipped.
                if (dx * dx + dz * dz > radius * radius + 1) continue;
                // Each cell in the circle is tried with a chance-in-100 roll, e.g. 38% for the
                // flowers work.
                if (work.random.m_188503_(100) >= chance) continue;
                BlockPos feet = feetAt(work.level, work.centre.m_123341_() + dx,
                        work.centre.m_123342_(), work.centre.m_123343_() + dz);
                if (feet != null && putFlower(work, feet)) made++;
            }
        }
        // Always returns null; whether enough was planted is left to the minimum in make.
        return null;
    }

    /** A patch of ground near and not under the player, where animals may be set down. */
    private static BlockPos animalSpot(Work work, int near, int far) {
        // Up to 14 tries at a uniformly random heading and a reach between near and far from the
        // player's exact position; the first spot KaiGround.standing accepts wins, and null means
        // every try missed.
        for (int attempt = 0; attempt < 14; attempt++) {
            double heading = work.random.m_188500_() * Math.PI * 2;
            double reach = near + work.random.m_188500_() * (far - near);
            int x = (int) Math.floor(work.player.m_20185_() + Math.cos(heading) * reach);
            int z = (int) Math.floor(work.player.m_20189_() + Math.sin(heading) * reach);
            BlockPos feet = KaiGround.standing(work.level, x, work.centre.m_123342_(), z, 3, 4);
            if (feet != null) return feet;
        }
        return null;
    }

    /** Living creatures of a kind already in reach, so no work fills the world past reason. */
    private static int livingNear(ServerLevel level, ServerPlayer player, Class<? extends net.minecraft.world.entity.Entity> type, double radius) {
        // Counts entities of the given class in the player's box widened by the radius; the
        // callers compare the count against their own caps.
        return level.m_45976_(type, player.m_20191_().m_82400_(radius)).size();
    }

    /**
     * Each animal spawn picks one of these at random, with equal odds.
     */
    private static final List<net.minecraft.world.entity.EntityType<?>> FARM = List.of(
            net.minecraft.world.entity.EntityType.f_20557_,
            net.minecraft.world.entity.EntityType.f_20520_,
            net.minecraft.world.entity.EntityType.f_20510_,
            net.minecraft.world.entity.EntityType.f_20555_,
            net.minecraft.world.entity.EntityType.f_20517_);

    /** Grass over bare ground, plants and flowers on it, and farm animals if few are near. */
    private static String meadow(Work work) {
        int radius = 5;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // 27 trims the square to a rough circle: (5,1) gives 26 and is kept, while (5,2)
                // gives 29 and (4,4) gives 32 and are skipped.
                if (dx * dx + dz * dz > 27) continue;
                BlockPos feet = feetAt(work.level, work.centre.m_123341_() + dx,
                        work.centre.m_123342_(), work.centre.m_123343_() + dz);
                if (feet == null) continue;
                // under is read before the replace below is planned, so the later checks still see
                // the block that is actually in the level.
                BlockState under = work.level.m_8055_(feet.m_7495_());
                if (under.m_60713_(Blocks.f_50493_) || under.m_60713_(Blocks.f_50546_)
                        || under.m_60713_(Blocks.f_50599_)) {
                    work.plan.replace(feet.m_7495_(), Blocks.f_50440_.m_49966_());
                }
                // Rolls 0 to 34 plant on suitable ground, with one plant in five of the first
                // kind, and rolls 35 to 46 try a flower; a roll under 35 over other ground falls
                // through to the flower branch.
                int roll = work.random.m_188503_(100);
                if (roll < 35 && (under.m_60713_(Blocks.f_50440_) || under.m_60713_(Blocks.f_50493_)
                        || under.m_60713_(Blocks.f_50546_) || under.m_60713_(Blocks.f_50599_))) {
                    work.plan.put(feet, work.random.m_188503_(5) == 0
                            ? Blocks.f_50035_.m_49966_() : Blocks.f_50034_.m_49966_());
                } else if (roll < 47) {
                    putFlower(work, feet);
                }
            }
        }
        // More animals may already be near when the universe's balance is overflowing.
        int haveEnough = UniverseBalance.get(work.player.f_8924_)
                .band(KaiProfile.universe(work.player)) == UniverseBalance.Band.OVERFLOWING ? 14 : 10;
        if (livingNear(work.level, work.player, net.minecraft.world.entity.animal.Animal.class, 40) < haveEnough) {
            // Three independent tries, so anywhere from zero to three animals are queued.
            for (int i = 0; i < 3; i++) {
                BlockPos spot = animalSpot(work, 3, 7);
                if (spot != null) work.spawns.add(new Spawn(FARM.get(work.random.m_188503_(FARM.size())), spot));
            }
        }
        return null;
    }

    /** Up to three small trees around the player, kept apart from each other. */
    private static String grove(Work work) {
        int planted = 0;
        List<BlockPos> trunks = new ArrayList<>();
        // Up to 18 tries for at most three trunks, each at a random heading and a reach of 3 to 7
        // blocks from the player.
        for (int attempt = 0; attempt < 18 && trunks.size() < 3; attempt++) {
            double heading = work.random.m_188500_() * Math.PI * 2;
            double reach = 3 + work.random.m_188500_() * 4;
            int x = (int) Math.floor(work.player.m_20185_() + Math.cos(heading) * reach);
            int z = (int) Math.floor(work.player.m_20189_() + Math.sin(heading) * reach);
            BlockPos feet = feetAt(work.level, x, work.centre.m_123342_(), z);
            if (feet == null) continue;
            BlockState under = work.level.m_8055_(feet.m_7495_());
            // The trunk's ground must carry the first of the tags solidGround accepts; the other
            // ground kinds don't take a tree.
            if (!under.m_204336_(BlockTags.f_144274_)) continue;
            boolean tooClose = false;
            for (BlockPos other : trunks) {
                // Each candidate is measured against every trunk already placed, and a value under
                // 16 from any of them marks it too close.
                if (other.m_123331_(feet) < 16) tooClose = true;
            }
            BlockState log = work.level.f_46441_.m_188499_() ? Blocks.f_49999_.m_49966_() : Blocks.f_50001_.m_49966_();
            // The trunk's base block must enter the plan; if it doesn't, no trunk or leaves are
            // planned for that spot and the attempt is spent.
            if (tooClose || !work.plan.put(feet, log)) continue;
            // The trunk is 4 or 5 tall, the base included; the whole trunk uses a random choice
            // between two log blocks.
            int height = 4 + work.random.m_188503_(2);
            for (int up = 1; up < height; up++) work.plan.put(feet.m_6630_(up), log);
            BlockState leaves = (work.random.m_188499_() ? Blocks.f_50050_ : Blocks.f_50052_)
                    .m_49966_().m_61124_(net.minecraft.world.level.block.LeavesBlock.f_54419_, true);
            // With height 4, layers 2 and 3 are 5×5 minus the corners and the trunk (20 each) and
            // layers 4 and 5 are full 3×3 (9 each), so the canopy also caps the trunk.
            for (int layer = height - 2; layer <= height + 1; layer++) {
                int reachOut = layer >= height ? 1 : 2;
                for (int dx = -reachOut; dx <= reachOut; dx++) {
                    for (int dz = -reachOut; dz <= reachOut; dz++) {
                        if (Math.abs(dx) == reachOut && Math.abs(dz) == reachOut && layer < height) continue;
                        if (dx == 0 && dz == 0 && layer < height) continue;
                        work.plan.put(feet.m_7918_(dx, layer, dz), leaves);
                    }
                }
            }
            trunks.add(feet);
            planted++;
        }
        // At least one tree must be planned; make then applies the minimum of 25.
        return planted == 0 ? "no_room" : null;
    }

    /** A pool of water with lily pads on it and cane at its rim. */
    private static String oasis(Work work) {
        // The pool is centred four blocks ahead of the player.
        BlockPos spot = feetAt(work.level, work.centre.m_123341_() + work.facing.m_122429_() * 4,
                work.centre.m_123342_(), work.centre.m_123343_() + work.facing.m_122431_() * 4);
        if (spot == null) return "no_room";
        // The pool sits one below the feet spot, in the ground layer itself.
        int top = spot.m_123342_() - 1; // the ground level under the spot
        Set<BlockPos> pool = new java.util.LinkedHashSet<>();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // A radius of √5 keeps the 5×5 square minus its four corners, 21 candidate cells.
                if (dx * dx + dz * dz > 5) continue;
                BlockPos column = new BlockPos(spot.m_123341_() + dx, top, spot.m_123343_() + dz);
                BlockPos above = column.m_7494_();
                // A cell needs solid ground in place and a natural, untagged block above it, so
                // the pool isn't cut under placed blocks.
                if (!work.level.m_46805_(column) || !solidGround(work.level.m_8055_(column))) continue;
                if (!KaiGround.natural(work.level.m_8055_(above))
                        || work.level.m_8055_(above).m_204336_(BlockTags.f_13106_)) continue;
                pool.add(column);
            }
        }
        // Keep only water that cannot flow away: drop any cell with an open side, until none is left.
        boolean shrank = true;
        // Removing a cell can open a side of its neighbours, so passes repeat until one removes
        // nothing; the pool only shrinks, so the loop ends.
        while (shrank) {
            shrank = false;
            for (BlockPos column : new ArrayList<>(pool)) {
                for (net.minecraft.core.Direction side : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                    BlockPos next = column.m_121945_(side);
                    // A neighbour holds the water if it is in the pool, or is solid, dry and not replaceable.
                    BlockState beside = work.level.m_8055_(next);
                    boolean contained = pool.contains(next)
                            || !beside.m_60795_() && beside.m_60819_().m_76178_() && !beside.m_247087_();
                    if (!contained) {
                        pool.remove(column);
                        shrank = true;
                        break;
                    }
                }
            }
        }
        // Fewer than five held cells refuses the oasis before anything is planned.
        if (pool.size() < 5) return "no_room";
        for (BlockPos column : pool) {
            work.plan.replace(column, Blocks.f_49990_.m_49966_());
            // Solid ground under a cell becomes water too, making the pool two deep there.
            BlockPos bed = column.m_7495_();
            // Only cells whose bed is also solid ground go two deep; elsewhere the pool stays one
            // deep.
            if (solidGround(work.level.m_8055_(bed))) work.plan.replace(bed, Blocks.f_49990_.m_49966_());
        }
        // Lily pads on a few of the surface cells.
        List<BlockPos> cells = new ArrayList<>(pool);
        // The shuffle is seeded from the level's random source, so pad and cane placement follow
        // the same random stream as the rest of the work.
        java.util.Collections.shuffle(cells, new java.util.Random(work.random.m_188505_()));
        for (int i = 0; i < Math.min(3, cells.size()); i++) {
            work.plan.put(cells.get(i).m_7494_(), Blocks.f_50196_.m_49966_());
        }
        // Cane on the rim, up to four blocks, two high in places.
        int laid = 0;
        for (BlockPos column : cells) {
            for (net.minecraft.core.Direction side : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                BlockPos rim = column.m_121945_(side);
                // Only rim positions outside the pool are tried, each with a one-in-three chance,
                // and only while fewer than four cane blocks have been laid.
                if (pool.contains(rim) || laid >= 4) continue;
                if (work.random.m_188503_(3) != 0) continue;
                BlockState ground = work.level.m_8055_(rim);
                // The rim block must carry one of two ground tags and have air above it in the
                // level.
                if (!(ground.m_204336_(BlockTags.f_13029_) || ground.m_204336_(BlockTags.f_144274_))
                        || !work.level.m_8055_(rim.m_7494_()).m_60795_()) continue;
                if (work.plan.put(rim.m_7494_(), Blocks.f_50130_.m_49966_())) {
                    laid++;
                    // A second block is planned only on top of a first that entered the plan.
                    if (work.plan.put(rim.m_6630_(2), Blocks.f_50130_.m_49966_())) laid++;
                }
            }
        }
        return null;
    }

    /** A small shrine four blocks ahead of the player. */
    private static String shrine(Work work) {
        BlockPos base = feetAt(work.level, work.centre.m_123341_() + work.facing.m_122429_() * 4,
                work.centre.m_123342_(), work.centre.m_123343_() + work.facing.m_122431_() * 4);
        if (base == null) return "no_room";
        // A three-by-three floor where there is ground under it; then, if the centre was laid,
        // a two-high pillar on it with a top block, and a block on each corner.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // The floor replaces the feet level itself, one block per cell, and only where the
                // block beneath is solid ground.
                BlockPos floor = base.m_7918_(dx, 0, dz);
                BlockState under = work.level.m_8055_(floor.m_7495_());
                if (!solidGround(under)) continue;
                work.plan.put(floor, dx == 0 && dz == 0 ? Blocks.f_50225_.m_49966_() : Blocks.f_50222_.m_49966_());
            }
        }
        // The pillar, top and corners go up only if the centre floor block was planned, so no
        // pillar floats over missing ground.
        if (work.plan.holds(base)) {
            work.plan.put(base.m_7494_(), Blocks.f_50609_.m_49966_());
            work.plan.put(base.m_6630_(2), Blocks.f_50609_.m_49966_());
            work.plan.put(base.m_6630_(3), Blocks.f_50681_.m_49966_());
            for (int sx = -1; sx <= 1; sx += 2) {
                for (int sz = -1; sz <= 1; sz += 2) {
                    // The corner blocks sit one up at the four diagonals of the floor.
                    work.plan.put(base.m_7918_(sx, 1, sz), Blocks.f_50645_.m_49966_());
                }
            }
        }
        return null;
    }

    /** Parrots around the player, unless many are already near. */
    private static String birds(Work work) {
        // Eight or more of this kind near refuses the work as "teeming" before any spot is
        // searched.
        if (livingNear(work.level, work.player,
                net.minecraft.world.entity.animal.Parrot.class, 40) >= 8) {
            return "teeming";
        }
        for (int i = 0; i < 4; i++) {
            BlockPos spot = animalSpot(work, 3, 6);
            // Each bird is set one block above its spot; four independent tries.
            if (spot != null) work.spawns.add(new Spawn(
                    net.minecraft.world.entity.EntityType.f_20508_, spot.m_6630_(1)));
        }
        // Empty spawns means all four tries missed; since birds plan no blocks, this check is what
        // stands in for the minimum.
        return work.spawns.isEmpty() ? "no_room" : null;
    }

    /** Fish in the water nearby, unless many are already near. */
    private static String fish(Work work) {
        if (livingNear(work.level, work.player,
                net.minecraft.world.entity.animal.AbstractFish.class, 24) >= 12) {
            return "teeming";
        }
        List<BlockPos> water = new ArrayList<>();
        // Scans a 17×17 area from three below to one above the centre, 1,445 positions.
        for (int dx = -8; dx <= 8; dx++) {
            for (int dz = -8; dz <= 8; dz++) {
                for (int dy = -3; dy <= 1; dy++) {
                    BlockPos at = work.centre.m_7918_(dx, dy, dz);
                    if (!work.level.m_46805_(at)) continue;
                    if (!work.level.m_6425_(at).m_205070_(net.minecraft.tags.FluidTags.f_13131_)) continue;
                    // A position counts only when the block above it also holds water, so fish are
                    // only set in water at least two deep.
                    if (!work.level.m_6425_(at.m_7494_()).m_205070_(net.minecraft.tags.FluidTags.f_13131_)) continue;
                    water.add(at);
                }
            }
        }
        // Fewer than two such positions refuses with "no_water".
        if (water.size() < 2) return "no_water";
        java.util.Collections.shuffle(water, new java.util.Random(work.random.m_188505_()));
        List<net.minecraft.world.entity.EntityType<?>> kinds = List.of(
                net.minecraft.world.entity.EntityType.f_20556_,
                net.minecraft.world.entity.EntityType.f_20519_,
                net.minecraft.world.entity.EntityType.f_20489_);
        // Up to five fish on distinct positions, since the list was shuffled and each index is
        // used once.
        for (int i = 0; i < Math.min(5, water.size()); i++) {
            work.spawns.add(new Spawn(kinds.get(work.random.m_188503_(kinds.size())), water.get(i)));
        }
        return null;
    }

    /** Sweet berry bushes around the player, some of them ripe. */
    private static String thicket(Work work) {
        int planted = 0;
        for (int attempt = 0; attempt < 30 && planted < 8; attempt++) {
            // Offsets run from -5 to 5 on each axis.
            int dx = work.random.m_188503_(11) - 5;
            int dz = work.random.m_188503_(11) - 5;
            // Skips the 3×3 around the player so no bush is planted on or beside the player.
            if (Math.abs(dx) <= 1 && Math.abs(dz) <= 1) continue;
            BlockPos feet = feetAt(work.level, work.centre.m_123341_() + dx,
                    work.centre.m_123342_(), work.centre.m_123343_() + dz);
            if (feet == null) continue;
            // Four bushes in ten get age 3, the rest age 2.
            BlockState bush = Blocks.f_50685_.m_49966_()
                    .m_61124_(net.minecraft.world.level.block.SweetBerryBushBlock.f_57244_,
                            work.random.m_188503_(10) < 4 ? 3 : 2);
            // Up to 30 tries for at most 8 bushes; a bush is planned only if it passes its own
            // placement check at that spot.
            if (bush.m_60710_(work.level, feet) && work.plan.put(feet, bush)) planted++;
        }
        return null;
    }

    /** A post with a nest on it, flowers around it, and two bees. */
    private static String bees(Work work) {
        // The post stands three blocks ahead in the direction the player faces.
        BlockPos post = feetAt(work.level, work.centre.m_123341_() + work.facing.m_122429_() * 3,
                work.centre.m_123342_(), work.centre.m_123343_() + work.facing.m_122431_() * 3);
        if (post == null) return "no_room";
        // The crowding check comes after the post spot is found, so a work with no spot reports
        // "no_room" rather than "teeming".
        if (livingNear(work.level, work.player, net.minecraft.world.entity.animal.Bee.class, 32) >= 6) {
            return "teeming";
        }
        // Both the post and the nest on top must enter the plan, or the work is refused.
        if (!work.plan.put(post, Blocks.f_50132_.m_49966_())
                || !work.plan.put(post.m_7494_(), Blocks.f_50718_.m_49966_())) {
            return "no_room";
        }
        int flowers = 0;
        for (int dx = -2; dx <= 2 && flowers < 6; dx++) {
            for (int dz = -2; dz <= 2 && flowers < 6; dz++) {
                // Each of the 24 cells around the post gets a one-in-two chance, and at most six
                // flowers are planted.
                if (dx == 0 && dz == 0 || work.random.m_188503_(2) != 0) continue;
                BlockPos feet = feetAt(work.level, post.m_123341_() + dx, post.m_123342_(), post.m_123343_() + dz);
                if (feet != null && putFlower(work, feet)) flowers++;
            }
        }
        // Two bees, just above the nest.
        work.spawns.add(new Spawn(net.minecraft.world.entity.EntityType.f_20550_, post.m_6630_(2)));
        // Both bees are queued at the same spot; this makes the bee work's creature list non-empty
        // whatever happens with the flowers.
        work.spawns.add(new Spawn(net.minecraft.world.entity.EntityType.f_20550_, post.m_6630_(2)));
        return null;
    }

    /** Flowers, four topped posts around the player, and farm animals if few are near. */
    private static String glade(Work work) {
        // Uses a wider circle and a 40% chance; the return value, always null, is ignored.
        flowers(work, 7, 40);
        // The four posts go five blocks out along each axis from the player.
        int[][] strides = {{5, 0}, {-5, 0}, {0, 5}, {0, -5}};
        for (int[] stride : strides) {
            BlockPos feet = feetAt(work.level, work.centre.m_123341_() + stride[0],
                    work.centre.m_123342_(), work.centre.m_123343_() + stride[1]);
            if (feet == null) continue;
            // The upper post block and the top block follow only if the base post entered the
            // plan.
            if (work.plan.put(feet, Blocks.f_50132_.m_49966_())) {
                work.plan.put(feet.m_7494_(), Blocks.f_50132_.m_49966_());
                work.plan.put(feet.m_6630_(2), Blocks.f_50681_.m_49966_());
            }
        }
        // The glade uses a fixed cap of 12 nearby animals, whatever the universe's balance band.
        if (livingNear(work.level, work.player, net.minecraft.world.entity.animal.Animal.class, 40) < 12) {
            for (int i = 0; i < 3; i++) {
                BlockPos spot = animalSpot(work, 3, 7);
                if (spot != null) work.spawns.add(new Spawn(FARM.get(work.random.m_188503_(FARM.size())), spot));
            }
        }
        return null;
    }
}
