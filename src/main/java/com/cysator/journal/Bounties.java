/*
 * Runs at most one bounty contract per player. start picks a meeting point around the player,
 * stores a Hunt in the static map keyed by the player's UUID and sends it to the client. Every 10
 * server ticks onTick expires each hunt after its time limit, and brings out the mark and its gang
 * through stepOut once the player is within 40 blocks of the point. Every spawned figure carries a
 * persistent tag holding the owner's UUID, which onDeath uses to recognise the mark and complete
 * the contract. end is the one cleanup path, and its callers decide whether the client's tracker
 * is cleared too.
 */
package com.cysator.journal;

import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.PlanetRegionData;
import com.cysator.CysaTor;
import com.cysator.arena.ArenaSpawnGuard;
import com.cysator.battlepower.BattlePowerApply;
import com.cysator.battlepower.FoeScale;
import com.cysator.compat.SpawnRollers;
import com.cysator.form.SparkingServerConfig;
import com.cysator.net.BountyTrackS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.net.WorldEventFxS2CPacket;
import com.cysator.sparring.SparringStats;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Contratti taglia: il ricercato e la sua banda escono quando il giocatore si avvicina
 * al punto d'incontro segnato, e il contratto scade dopo un tempo massimo.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class Bounties {

    /** Tag sui dati persistenti delle figure di una taglia, con l'UUID del giocatore che la insegue. */
    public static final String TAG = "cysator_bounty";
    /** Figure possibili del ricercato. */
    public static final String[] MARKS =
            {"crusher", "phantom", "gunner", "ronin", "warlord"};

    /** Potenza del ricercato rispetto alla tua, per grado. */
    private static final double[] SHARE = {0.9, 1.15, 1.4};
    /** Scagnozzi al seguito del ricercato, per grado. */
    private static final int[] GANG_SIZE = {3, 4, 5};
    /** Durata massima di un contratto. */
    private static final long LAPSE_MS = 20L * 60 * 1000;
    /** Distanza dal punto d'incontro a cui il ricercato esce. */
    private static final double NEAR = 40;

    /**
     * Active hunts keyed by the hunting player's UUID; start refuses a second entry, so each
     * player has at most one. The map lives only in memory and is emptied when the server stops.
     */
    private static final Map<UUID, Hunt> HUNTS = new HashMap<>();
    private static final Random RANDOM = new Random();

    /**
     * Taglia in corso.
     */
    private static final class Hunt {
        /** Universo di provenienza: compagine e schiera di scagnozzi sono i suoi. */
        final int universe;
        /**
         * slot is only handed back to Writs.markFelled on success; tier is clamped to 0..2
         * wherever it indexes a per-tier table; figure is clamped into MARKS by start.
         */
        final int slot;
        final int tier;
        final int figure;
        final String name;
        final ResourceKey<Level> world;
        /** Pianeta del contratto; 0 fuori dalla superficie dei pianeti. */
        final long planet;
        /** Punto d'incontro. */
        final int x, z;
        /**
         * Wall-clock deadline in milliseconds; again copies it unchanged, so respawns and retries
         * never extend the contract.
         */
        final long until;
        UUID boss;                          //null finché il ricercato non è uscito
        /**
         * UUIDs of the hirelings that actually spawned; end discards the ones still alive in the
         * hunt's world.
         */
        final Set<UUID> gang = new HashSet<>();
        boolean out;                        //ricercato e banda in campo

        Hunt(int universe, int slot, int tier, int figure, String name,
             ResourceKey<Level> world, long planet, int x, int z, long until) {
            this.universe = universe; this.slot = slot; this.tier = tier; this.figure = figure;
            this.name = name; this.world = world; this.planet = planet;
            this.x = x; this.z = z; this.until = until;
        }

        /**
         * Same contract, planet and deadline at a new meeting point, with no boss, an empty gang
         * and out false, so the mark steps out again on the next approach. Used after the player
         * dies, after the player drifts too far from the mark, and by summon.
         */
        Hunt again(int x, int z) {
            return new Hunt(universe, slot, tier, figure, name, world, planet, x, z, until);
        }
    }

    private Bounties() {}

    public static boolean hunting(ServerPlayer player) {
        return HUNTS.containsKey(player.getUUID());
    }

    /** Potenza del ricercato in base al grado, ancorata alla tua vera. */
    static long power(ServerPlayer player, int tier) {
        // Example: a true value of 1000 at tier 1 gives round(1000 × 1.15) = 1150; the floor of 80
        // keeps the mark from being trivially weak for a very weak player.
        return Math.max(80, Math.round(BattlePowerApply.trueValue(player) * SHARE[Mth.clamp(tier, 0, 2)]));
    }

    /** Scagnozzi della schiera, più quelli aggiunti dai presagi. */
    static int gang(MinecraftServer server, int tier) {
        // The tier base is 3 to 5, and Omens.gang adds to it server-wide.
        return GANG_SIZE[Mth.clamp(tier, 0, 2)] + Omens.gang(server);
    }

    /** Moltiplicatori di vita e danno per grado, per il ricercato e per la banda. */
    private static final double[] MARK_HEALTH = {0.80, 1.00, 1.25};
    private static final double[] MARK_DAMAGE = {0.90, 1.00, 1.15};
    private static final double[] GANG_HEALTH = {1.00, 1.10, 1.25};
    private static final double[] GANG_DAMAGE = {1.00, 1.05, 1.10};

    public static FoeScale.Spec mark(int tier) {
        // Clamping makes any tier, even a negative or oversized one, land on an existing row of
        // the multiplier tables.
        int t = Mth.clamp(tier, 0, 2);
        return new FoeScale.Spec(FoeScale.Grade.DUELLIST, MARK_HEALTH[t], MARK_DAMAGE[t]);
    }

    public static FoeScale.Spec hireling(int tier) {
        int t = Mth.clamp(tier, 0, 2);
        return new FoeScale.Spec(FoeScale.Grade.FODDER, GANG_HEALTH[t], GANG_DAMAGE[t]);
    }

    /**
     * Il giocatore e gli altri giocatori vivi, non spettatori e non in creativa,
     * entro 32 blocchi da lui.
     */
    private static List<ServerPlayer> hunters(ServerPlayer player) {
        // The owner is always first, even in creative or spectator; 1024 is 32 squared. The list
        // size feeds both the foe scaling and the extra hirelings in stepOut.
        List<ServerPlayer> out = new ArrayList<>();
        out.add(player);
        for (ServerPlayer near : player.serverLevel().players()) {
            if (near != player && near.isAlive() && !near.isSpectator() && !near.isCreative()
                    && near.distanceToSqr(player) < 1024) out.add(near);
        }
        return out;
    }

    /** Quanto dista il punto d'incontro, in blocchi. */
    static int away(ServerPlayer player) {
        // Horizontal distance only, because the player's own Y is used for the target; 0 when
        // there is no hunt, and truncated by the int cast.
        Hunt hunt = HUNTS.get(player.getUUID());
        return hunt == null ? 0 : (int) Math.sqrt(
                player.distanceToSqr(hunt.x + 0.5, player.getY(), hunt.z + 0.5));
    }

    /** Niente taglie da spettatore o nelle dimensioni di cysator. */
    private static boolean huntable(ServerPlayer player) {
        // Every dimension whose namespace is cysator is excluded, whatever its path.
        return !player.isSpectator() && !"cysator".equals(
                player.level().dimension().location().getNamespace());
    }

    /** Il punto sta dentro la regione, con un margine di 24 blocchi dal bordo. */
    private static boolean inside(PlanetRegionData.Region region, double x, double z) {
        // The region is treated as a square of side width centred on its x and z. Example: width
        // 200 gives half 76, so the point must be less than 76 blocks from the centre on each
        // axis.
        double half = region.width() / 2.0 - 24;
        return Math.abs(x - region.x()) < half && Math.abs(z - region.z()) < half;
    }

    /**
     * Sceglie il punto d'incontro attorno al giocatore e apre la taglia. Sulla superficie
     * di un pianeta il punto resta dentro la regione in cui si trova il giocatore.
     */
    static Component start(ServerPlayer player, int universe, int slot, int tier,
                           int figure, String name) {
        // A second contract is refused with a message and the existing hunt is left untouched.
        if (HUNTS.containsKey(player.getUUID()))
            return Component.translatable("writ.cysator.one_at_a_time").withStyle(ChatFormatting.GRAY);
        if (!huntable(player))
            return Component.translatable("writ.cysator.not_here").withStyle(ChatFormatting.GRAY);

        ServerLevel level = player.serverLevel();
        boolean surface = level.dimension().equals(DeepSpaceTravel.PLANET_SURFACE);
        PlanetRegionData.Region region = null;
        // If the region data cannot be read, the failure is logged and the point is chosen as if
        // off a planet, with region null, so the contract still opens.
        try {
            region = surface ? PlanetRegionData.get(level).at(player.blockPosition()) : null;
        } catch (RuntimeException unknown) {
            CysaTor.LOGGER.warn("[Writs] The ground of this planet could not be read: {}",
                    unknown.toString());
        }

        // On a planet region the point lies 70 to 130 blocks away, elsewhere 150 to 260 blocks.
        double least = region != null ? 70 : 150, span = region != null ? 60 : 110;
        double x = player.getX(), z = player.getZ();
        double angle = 0, far = 0;
        boolean found = false;
        // Up to 16 random tries. With no region the first try always counts as found.
        for (int attempt = 0; attempt < 16 && !found; attempt++) {
            angle = RANDOM.nextDouble() * Math.PI * 2;
            far = least + RANDOM.nextDouble() * span;
            x = player.getX() + Math.cos(angle) * far;
            z = player.getZ() + Math.sin(angle) * far;
            found = region == null || inside(region, x, z);
        }

        //nessun punto dentro la regione: ci si sposta verso il suo centro
        if (!found) {
            // Only reached when a region exists, since found stays false only then. Example: a
            // centre 30 blocks away gives a distance clamped up to 48 towards it; one 200 away
            // gives 90; within 8 blocks the direction is random at 56.
            double dx = region.x() - player.getX(), dz = region.z() - player.getZ();
            double length = Math.sqrt(dx * dx + dz * dz);
            angle = length < 8 ? RANDOM.nextDouble() * Math.PI * 2 : Math.atan2(dz, dx);
            far = Math.max(48, Math.min(90, length < 8 ? 56 : length));
            x = player.getX() + Math.cos(angle) * far;
            z = player.getZ() + Math.sin(angle) * far;
        }

        // A null name becomes empty, which later selects the figure's own line in stepOut. The
        // planet is stored only on the surface, so there checks it only for surface contracts.
        Hunt hunt = new Hunt(universe, slot, tier, Mth.clamp(figure, 0, MARKS.length - 1),
                name == null ? "" : name, level.dimension(),
                surface ? Whereabouts.planet(player) : 0L,
                Mth.floor(x), Mth.floor(z), System.currentTimeMillis() + LAPSE_MS);
        HUNTS.put(player.getUUID(), hunt);
        track(player, hunt);                 //il punto sulla mappa, prima ancora di muoverti un passo

        // The distance and heading reported are those of the point actually chosen, whether it
        // came from the loop or from the move towards the region centre.
        return Component.translatable("writ.cysator.mark.taken",
                        Writs.markName(hunt.figure, hunt.name), (int) far, heading(angle))
                .withStyle(ChatFormatting.GOLD);
    }

    /** Direzione cardinale dell'angolo, per indicare la strada senza mostrare le coordinate. */
    private static Component heading(double angle) {
        String[] points = {"east", "south_east", "south", "south_west", "west", "north_west", "north", "north_east"};
        // Angle 0 is +x, or east, and it grows towards +z, or south. Dividing by 45° and rounding
        // picks the nearest octant, and floorMod wraps the result: π/2 gives 2, south; -π/4 gives
        // -1 → 7, north_east; 2π gives 8 → 0, east.
        int index = (int) Math.floorMod(Math.round(angle / (Math.PI / 4)), 8L);
        return Component.translatable("writ.cysator.heading." + points[index]);
    }

    /** Manda al client la taglia in corso, o nessuna se hunt è null. */
    private static void track(ServerPlayer player, Hunt hunt) {
        // Remaining time is sent in whole seconds and never goes below 0, even when the clock has
        // passed the deadline.
        UltraNetwork.toPlayer(player, hunt == null
                ? BountyTrackS2CPacket.none()
                : new BountyTrackS2CPacket(true, 0, MARKS[hunt.figure], hunt.name, hunt.universe,
                hunt.x, hunt.z,
                (int) Math.max(0, (hunt.until - System.currentTimeMillis()) / 1000),
                hunt.world.location().toString(), 0, 1));
    }

    /** Abbandona la taglia in corso. */
    static void drop(ServerPlayer player) {
        // Without a hunt, nothing is ended and nothing is sent to the client.
        if (!HUNTS.containsKey(player.getUUID())) return;
        end(player.server, player.getUUID(), true);
        track(player, null);
    }

    private static EntityType<?> type(String id) {
        // Null for an unparsable id or an unregistered type; place treats a null type as a failed
        // spawn.
        ResourceLocation key = ResourceLocation.tryParse(id);
        return key == null || !ForgeRegistries.ENTITY_TYPES.containsKey(key)
                ? null : ForgeRegistries.ENTITY_TYPES.getValue(key);
    }

    /**
     * Un punto su terreno solido, senza fluidi e senza collisioni per la figura,
     * cercato da un blocco sopra la superficie fino a sei sotto.
     */
    private static Vec3 floor(ServerLevel level, Mob foe, double x, double z) {
        int bx = Mth.floor(x), bz = Mth.floor(z);
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        // The scan runs from one block above the heightmap top down to six below, so the highest
        // usable spot wins.
        for (int dy = 1; dy >= -6; dy--) {
            BlockPos feet = new BlockPos(bx, top + dy, bz);
            BlockPos below = feet.below();
            // The block under the feet must have a collision shape, so air and non-solid blocks
            // are skipped.
            if (level.getBlockState(below).getCollisionShape(level, below).isEmpty()) continue;
            if (!level.getFluidState(feet).isEmpty()) continue;             //niente sguazzi

            // The type's default box is tested at the candidate block centre; foe only supplies
            // the collision context.
            if (level.noCollision(foe, foe.getType().getAABB(bx + 0.5, feet.getY(), bz + 0.5))) {
                return new Vec3(bx + 0.5, feet.getY(), bz + 0.5);
            }
        }
        return null;
    }

    /** Crea e schiera una figura della taglia, rivolta verso il giocatore. */
    private static Mob place(ServerLevel level, ServerPlayer player, EntityType<?> type,
                             double x, double z, long power, Component name, FoeScale.Spec spec,
                             FoeScale.Measure anchor, int fighters) {
        // Types whose created entity is not a Mob, or that create nothing, give null.
        if (type == null || !(type.create(level) instanceof Mob foe)) return null;

        //primo tentativo sul punto, poi entro cinque blocchi attorno
        Vec3 at = null;
        // The first attempt uses the exact point; the other eleven shift it by up to ±5 blocks on
        // each axis.
        for (int attempt = 0; attempt < 12 && at == null; attempt++) {
            at = floor(level, foe, x + (attempt == 0 ? 0 : (RANDOM.nextDouble() - 0.5) * 10),
                    z + (attempt == 0 ? 0 : (RANDOM.nextDouble() - 0.5) * 10));
        }

        if (at == null) {
            // The created entity was never added to the level and is thrown away.
            foe.discard();
            return null;
        }

        Vec3 face = player.position().subtract(at);
        // The yaw comes from atan2(-dx, dz) of the offset towards the player, which turns the
        // figure to face them.
        foe.moveTo(at.x, at.y, at.z,
                (float) Math.toDegrees(Math.atan2(-face.x, face.z)), 0);
        foe.finalizeSpawn(level, level.getCurrentDifficultyAt(foe.blockPosition()),
                MobSpawnType.MOB_SUMMONED, null, null);
        foe.setPersistenceRequired();
        // This tag lets onDeath find the owner and lets onJoin refuse the figure when its chunk is
        // reloaded from disk.
        foe.getPersistentData().putUUID(TAG, player.getUUID());
        ArenaSpawnGuard.ours(foe);
        SpawnRollers.exempt(foe, "bounty");
        if (name != null) {
            foe.setCustomName(name);
            foe.setCustomNameVisible(true);
        }
        // A refused add returns null, which callers treat like a failed placement.
        if (!level.addFreshEntity(foe)) return null;
        // Scaling runs only after the entity is in the level. It is skipped without an anchor,
        // which happens when bounty scaling is off, and the fixed power is used when fit reports
        // failure.
        if (anchor == null || !FoeScale.fit(foe, spec, anchor, fighters, 0)) {
            SparringStats.apply(foe, power);             //ripiego: potenza fissa, senza riferimento
        }

        // Saga entities also get the quest no-transform flag in their persistent data.
        if (foe instanceof DBSagasEntity saga) {
            saga.setTransformationDisabled(true);
            foe.getPersistentData().putBoolean("dmz_quest_no_transform", true);
        }
        foe.setTarget(player);
        WorldEventFxS2CPacket.near(level, at, 3, 6);
        return foe;
    }

    /** Fa uscire il ricercato al punto d'incontro, con la sua banda attorno. */
    private static void stepOut(ServerPlayer player, Hunt hunt) {
        ServerLevel level = player.serverLevel();
        long power = power(player, hunt.tier);
        Component name = Writs.markName(hunt.figure, hunt.name);

        // The entity id is built from the figure key; an unregistered id makes both placements
        // below fail, and the writ is given back.
        EntityType<?> figure = type("cysator:saga_outlaw_" + MARKS[hunt.figure]);

        //con la scalatura attiva la forza si misura sul più forte dei giocatori vicini
        boolean matched = SparkingServerConfig.scalingBounties();
        // Without scaling only the owner counts, so fighters is 1 and the gang gets no extra
        // hirelings.
        List<ServerPlayer> hunters = matched ? hunters(player) : List.of(player);
        FoeScale.Measure anchor = matched ? FoeScale.strongest(hunters) : null;

        FoeScale.Spec mark = mark(hunt.tier);
        //se il punto d'incontro non va bene, il ricercato esce accanto al giocatore
        Mob boss = place(level, player, figure, hunt.x + 0.5, hunt.z + 0.5,
                power, name, mark, anchor, hunters.size());
        // The fallback spot is 6 blocks along +x and +z from the player.
        if (boss == null) {
            boss = place(level, player, figure,
                    player.getX() + 6, player.getZ() + 6, power, name, mark, anchor, hunters.size());
        }
        // Ending with vanish, clearing the tracker and calling Writs.lapsed with false closes the
        // contract without the mark ever fighting.
        if (boss == null) {
            CysaTor.LOGGER.warn("[Writs] No place for the mark {} near {}; the writ is given back.",
                    MARKS[hunt.figure], player.blockPosition());
            end(player.server, player.getUUID(), true);
            track(player, null);
            Writs.lapsed(player, false);
            return;
        }
        // out set to true makes onTick watch this mark instead of spawning another one.
        hunt.boss = boss.getUUID();
        hunt.out = true;

        //uno scagnozzo in più per ogni altro cacciatore vicino, fino a tre
        String[] hirelings = Factions.of(hunt.universe).gang();
        // Example: tier 2, no omens and three hunters nearby give 5 + min(3, 2) = 7 hirelings,
        // spaced evenly on a ring of radius 5 around the mark.
        int size = gang(player.server, hunt.tier) + Math.min(3, hunters.size() - 1);
        for (int i = 0; i < size; i++) {
            double angle = Math.PI * 2 * i / size;
            // Hirelings get 45% of the mark's power, at least 60, and no custom name. Failed
            // placements are skipped, so the gang can be smaller than size.
            Mob one = place(level, player, type(hirelings[RANDOM.nextInt(hirelings.length)]),
                    boss.getX() + Math.cos(angle) * 5, boss.getZ() + Math.sin(angle) * 5,
                    Math.max(60, Math.round(power * 0.45)), null, hireling(hunt.tier),
                    anchor, hunters.size());
            if (one != null) hunt.gang.add(one.getUUID());
        }

        Journal.toast(player, 8, MARKS[hunt.figure], hunt.universe, boss.getId(), hunt.name);
        // A named mark gets one of four lesser lines picked by its name's hash; floorMod keeps a
        // negative hash in 0..3, and the same name always gets the same line.
        Journal.toast(player, 12, "writ.cysator.mark.line." + (hunt.name.isEmpty()
                        ? MARKS[hunt.figure]
                        : "lesser." + Math.floorMod(hunt.name.hashCode(), 4)),
                        0xFF9A3C, 0, "m:" + hunt.figure + ":" + hunt.name);
    }

    /** Chiude la taglia e toglie di mezzo ricercato e banda ancora vivi. */
    private static void end(MinecraftServer server, UUID owner, boolean vanish) {
        // The hunt leaves the map first, even if its world is gone. Callers that retry put a fresh
        // copy back afterwards.
        Hunt hunt = HUNTS.remove(owner);
        if (hunt == null) return;

        ServerLevel level = server.getLevel(hunt.world);
        // If the hunt's world is not loaded, its figures are left as they are.
        if (level == null) return;

        List<UUID> all = new ArrayList<>(hunt.gang);
        if (hunt.boss != null) all.add(hunt.boss);
        // Only figures currently loaded and alive in that level are found; vanish adds the effect
        // before each discard.
        for (UUID id : all) {
            Entity foe = level.getEntity(id);
            if (foe != null && foe.isAlive()) {
                if (vanish) WorldEventFxS2CPacket.near(level, foe.position(), 4, 12);
                foe.discard();
            }
        }
    }

    /** Il giocatore è nella dimensione della taglia e, se serve, sul suo pianeta. */
    private static boolean there(ServerPlayer player, Hunt hunt) {
        // A planet of 0 means anywhere in the contract's dimension will do.
        return player.level().dimension().equals(hunt.world)
                && (hunt.planet == 0 || Whereabouts.planet(player) == hunt.planet);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || HUNTS.isEmpty()) return;
        // Runs every 10 ticks, so about twice a second at the usual 20 ticks per second.
        if (event.getServer().getTickCount() % 10 != 0) return;

        MinecraftServer server = event.getServer();
        long now = System.currentTimeMillis();
        // The keys are copied because end and the re-put copies change the map during the loop.
        for (UUID id : new ArrayList<>(HUNTS.keySet())) {
            Hunt hunt = HUNTS.get(id);
            ServerPlayer player = Journal.fighter(server, id);
            if (player == null) {                            //disconnesso
                // An offline owner's hunt ends quietly, without the vanish effect and without a
                // client update.
                end(server, id, false);
                continue;
            }
            // Expiry is checked before the presence test, so the clock keeps running while the
            // player is dead or elsewhere.
            if (now >= hunt.until) {
                end(server, id, true);
                track(player, null);
                Writs.lapsed(player, true);
                continue;
            }
            if (!player.isAlive() || !there(player, hunt)) continue;

            ServerLevel level = player.serverLevel();
            // Offsets are measured from the centre of the meeting block.
            double dx = player.getX() - (hunt.x + 0.5), dz = player.getZ() - (hunt.z + 0.5);
            if (!hunt.out) {
                // 40 squared is 1600; the mark steps out only while the player is alive and in the
                // contract's place.
                if (dx * dx + dz * dz < NEAR * NEAR) stepOut(player, hunt);
                continue;
            }

            if (hunt.boss != null && level.getEntity(hunt.boss) instanceof Mob boss && boss.isAlive()) {
                if (boss.distanceToSqr(player) > 110 * 110) {              //troppo lontani: il ricercato torna al punto d'incontro
                    // Beyond 110 blocks the figures are removed, and a copy with the same point
                    // and deadline goes back in, so coming back within 40 blocks spawns them
                    // again.
                    end(server, id, false);
                    HUNTS.put(id, hunt.again(hunt.x, hunt.z));
                    continue;
                }
                // A mark that lost its target is turned back on the owner.
                if (boss.getTarget() == null) boss.setTarget(player);
            } else if (hunt.boss != null && level.getEntity(hunt.boss) == null
                    && dx * dx + dz * dz < 80 * 80) {                        //ricercato non più caricato: uscirà di nuovo
                // The mark is unloaded while the player is within 80 blocks of the point, so it is
                // forgotten and spawns again on the next approach; the gang set is left unchanged.
                hunt.out = false;
                hunt.boss = null;
            }
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Only server-side deaths count, and nothing is checked while no hunt exists.
        if (dead.level().isClientSide() || HUNTS.isEmpty()) return;

        // When the owner dies, the figures vanish and the contract restarts at the same point with
        // the same deadline.
        if (dead instanceof ServerPlayer player && HUNTS.containsKey(player.getUUID())) {
            Hunt hunt = HUNTS.get(player.getUUID());
            end(player.server, player.getUUID(), true);
            HUNTS.put(player.getUUID(), hunt.again(hunt.x, hunt.z));      //riprova dallo stesso punto
            return;
        }

        //il ricercato è caduto: la taglia è compiuta
        if (!dead.getPersistentData().contains(TAG) || dead.getServer() == null) return;
        UUID owner = dead.getPersistentData().getUUID(TAG);
        Hunt hunt = HUNTS.get(owner);
        ServerPlayer fighter = Journal.fighter(dead.getServer(), owner);
        if (hunt == null || fighter == null || !dead.getUUID().equals(hunt.boss)) return;

        // The contract is removed before the reward, so it cannot complete twice.
        end(fighter.server, owner, true);
        track(fighter, null);
        Writs.markFelled(fighter, hunt.universe, hunt.slot);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Ends quietly; it does nothing for a player with no hunt.
            end(player.server, player.getUUID(), false);
        }
    }

    /** Le figure di una taglia salvate su disco non tornano al caricamento. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only entities loaded from disk are checked, so fresh spawns pass. Tagged figures saved
        // with a chunk have no hunt left to belong to after a restart, because the map lives only
        // in memory.
        if (event.getLevel().isClientSide() || !event.loadedFromDisk()) return;
        if (event.getEntity().getPersistentData().contains(TAG)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Figures still in the world are not discarded here; onJoin refuses them when they load
        // again.
        HUNTS.clear();
    }

    /**
     * Fa uscire subito il ricercato accanto al giocatore, se non è ancora uscito.
     *
     * @return se il ricercato è uscito
     */
    public static boolean summon(ServerPlayer player) {
        Hunt hunt = HUNTS.get(player.getUUID());
        if (hunt == null || hunt.out || !there(player, hunt)) return false;

        // The meeting point moves 7 blocks along +x and +z from the player; the deadline stays the
        // same.
        Hunt here = hunt.again(Mth.floor(player.getX()) + 7, Mth.floor(player.getZ()) + 7);
        here.gang.addAll(hunt.gang);
        HUNTS.put(player.getUUID(), here);
        stepOut(player, here);
        // False when stepOut could not place the mark, in which case it has already ended the
        // contract and returned the writ.
        return here.out;
    }
}
