/*
 * The people of the capital on Planet Vegeta: 25 DragonMineZ quest NPCs at fixed posts of the
 * capital plan, five of them named (the prince on his throne, Nappa by the ring, Paragus on the
 * landing field, Raditz at the medical bay, Turles in the tavern) and twenty plain citizens along
 * the boulevard and the plaza. ensure puts each at its post once the capital stands (keeping one
 * already there, moving it back when it wandered, removing doubles); remove takes them all away.
 * A blow on a resident rouses the guard: 4 to 8 Saiyan fighters tagged cysator_vegeta_guard,
 * fitted to the offender, who fight them until calm stands them down. Guards are per offender and
 * keyed by UUID, and dropped when the offender leaves or the server stops.
 */
package com.cysator.vegeta;

import com.cysator.CysaTor;
import com.cysator.battlepower.FoeScale;
import com.cysator.divine.sanctuary.Plan;
import com.cysator.form.SparkingServerConfig;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The residents of the capital and its guard.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class VegetaResidents {

    /** Tag on every resident; a second tag names its place in the table. */
    private static final String TAG = "cysator_vegeta_resident";
    /** Tag (persistent data) on every fighter of a roused guard. */
    public static final String GUARD = "cysator_vegeta_guard";
    /** The quest NPC type every resident is. */
    private static final ResourceLocation QUEST_NPC = ResourceLocation.fromNamespaceAndPath("dragonminez", "quest_npc");
    /** The fighters a guard is drawn from, in turn. */
    private static final String[] GUARDS = {"saga_cl_saiyan1", "saga_cl_saiyan2"};
    /** How far a resident may wander from its post before it is put back. */
    private static final double WANDER = 3.0;

    /**
     * One resident: the quest NPC id, the DragonMineZ saga model it wears (its fighter's), the
     * fighter it spars as, its role (0 herald of the Proving, 1 ring master, 2 orbit, 3 tank, 4
     * named without a service, 5 citizen) and its post.
     */
    public record Resident(String npc, String model, String fighter, int role, Plan.Spot spot) {
        /** Its name, as DragonMineZ names quest NPCs. */
        public Component display() {
            return Component.m_237115_("entity.dragonminez.questnpc." + npc);
        }
    }

    /** The prince on his throne, who tells of the Royal Proving. */
    public static final Resident PRINCE = new Resident("vegeta_prince", "saga_vegeta", "saga_vegeta", 0, CapitalPlan.THRONE);
    /** Nappa, master of the training ring, who begins the Proving and the Great Ape night. */
    public static final Resident NAPPA = new Resident("vegeta_nappa", "saga_nappa", "saga_nappa", 1, CapitalPlan.RING_MASTER);
    /** Paragus on the landing field, who sends visitors back to orbit. */
    public static final Resident PARAGUS = new Resident("vegeta_paragus", "saga_paragus", "saga_paragus", 2, CapitalPlan.FIELD_MASTER);
    /** Raditz at the medical bay, who keeps the healing tanks. */
    public static final Resident RADITZ = new Resident("vegeta_raditz", "saga_raditz", "saga_raditz", 3, CapitalPlan.BAY_KEEPER);
    /** Turles, the tavern's regular. */
    public static final Resident TURLES = new Resident("vegeta_turles", "saga_turles", "saga_turles", 4, CapitalPlan.TAVERN_GUEST);

    /** The table: the five named first, then the citizens. */
    private static final List<Resident> ALL = table();

    /** Each offender's roused guard, by the offender's UUID. */
    private static final Map<UUID, List<UUID>> ROUSED = new ConcurrentHashMap<>();

    private VegetaResidents() {}

    private static List<Resident> table() {
        List<Resident> all = new ArrayList<>(List.of(PRINCE, NAPPA, PARAGUS, RADITZ, TURLES));
        // Sixteen along the boulevard (x ±2, clear of the lamps at ±6) and four round the plaza.
        int[] along = {-28, -18, -8, 28, 38, 48, 58, 68};
        int n = 0;
        for (int z : along) {
            for (int x : new int[] {-2, 2}) {
                all.add(citizen(n++, new Plan.Spot(x, CapitalPlan.G, z, x < 0 ? -90f : 90f)));
            }
        }
        int[][] plaza = {{8, CapitalPlan.PLAZA_Z}, {-8, CapitalPlan.PLAZA_Z},
                {0, CapitalPlan.PLAZA_Z + 8}, {0, CapitalPlan.PLAZA_Z - 8}};
        for (int[] p : plaza) {
            all.add(citizen(n++, new Plan.Spot(p[0], CapitalPlan.G, p[1], 180f)));
        }
        return List.copyOf(all);
    }

    /** A citizen: one of the three warriors, looking and fighting as the two Saiyan soldiers in turn. */
    private static Resident citizen(int n, Plan.Spot spot) {
        return new Resident("vegeta_warrior_" + (n % 3 + 1), GUARDS[n % 2], GUARDS[n % 2], 5, spot);
    }

    /** Every resident, named ones first. */
    public static List<Resident> all() {
        return ALL;
    }

    /** The named resident with this quest NPC id, or null (citizens share their ids). */
    public static Resident byNpc(String npc) {
        if (npc == null) return null;
        for (Resident r : ALL) {
            if (r.role() != 5 && r.npc().equals(npc)) return r;
        }
        return null;
    }

    /** The resident an entity is, or null. */
    public static Resident of(Entity entity) {
        if (!(entity instanceof QuestNPCEntity npc) || !npc.m_19880_().contains(TAG)) return null;
        int index = index(npc);
        return index >= 0 && index < ALL.size() ? ALL.get(index) : byNpc(npc.getNpcId());
    }

    /** The table index a resident entity carries, or -1. */
    private static int index(Entity entity) {
        for (String tag : entity.m_19880_()) {
            if (tag.startsWith(TAG + ".")) {
                try {
                    return Integer.parseInt(tag.substring(TAG.length() + 1));
                } catch (NumberFormatException ignored) {
                    return -1;
                }
            }
        }
        return -1;
    }

    /** Where a post of the capital lies in the world: the middle of its cell. */
    public static Vec3 place(Plan.Spot spot) {
        return new Vec3(spot.x() + 0.5, spot.y(), spot.z() + 0.5);
    }

    /** A fighter's entity type, this mod's first, then DragonMineZ'; null when unknown. */
    public static EntityType<?> type(String fighter) {
        if (fighter == null) return null;
        if (fighter.indexOf(':') >= 0) {
            ResourceLocation key = ResourceLocation.m_135820_(fighter);
            return key != null && ForgeRegistries.ENTITY_TYPES.containsKey(key)
                    ? ForgeRegistries.ENTITY_TYPES.getValue(key) : null;
        }
        for (String namespace : new String[] {"cysator", "dragonminez"}) {
            ResourceLocation key = ResourceLocation.fromNamespaceAndPath(namespace, fighter);
            if (ForgeRegistries.ENTITY_TYPES.containsKey(key)) {
                return ForgeRegistries.ENTITY_TYPES.getValue(key);
            }
        }
        return null;
    }

    /** Spawns a fighter at {@code at}, facing {@code look}; null when it cannot be made. */
    public static Mob fighter(ServerLevel world, String fighter, Vec3 at, Vec3 look) {
        EntityType<?> type = type(fighter);
        if (type == null || !(type.m_20615_(world) instanceof Mob mob)) return null;
        double dx = look.f_82479_ - at.f_82479_;
        double dz = look.f_82481_ - at.f_82481_;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        mob.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0F);
        mob.m_5616_(yaw);
        mob.m_5618_(yaw);
        return world.m_7967_(mob) ? mob : null;
    }

    /** How many entities stand for this resident near its post. */
    public static int count(ServerLevel world, Resident r) {
        return found(world, r).size();
    }

    private static List<QuestNPCEntity> found(ServerLevel world, Resident r) {
        Vec3 at = place(r.spot());
        int index = ALL.indexOf(r);
        return world.m_6443_(QuestNPCEntity.class, new AABB(at, at).m_82377_(48.0, 32.0, 48.0),
                n -> n.m_6084_() && n.m_19880_().contains(TAG + "." + index));
    }

    /**
     * Puts every resident whose land is loaded at its post: one already there is kept (moved back
     * when it wandered), doubles are removed, a missing one is spawned. Asking again spawns nobody
     * twice. Nothing happens while the capital is not built or residents are switched off.
     */
    public static void ensure(ServerLevel world) {
        if (world == null || !SparkingServerConfig.vegetaResidents() || !VegetaCapital.built(world)) return;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(QUEST_NPC);
        int placed = 0;
        for (int i = 0; i < ALL.size(); i++) {
            Resident r = ALL.get(i);
            Vec3 at = place(r.spot());
            if (!world.m_143319_(ChunkPos.m_45589_((int) Math.floor(at.f_82479_) >> 4,
                    (int) Math.floor(at.f_82481_) >> 4))) {
                continue;
            }
            List<QuestNPCEntity> found = found(world, r);
            for (int k = 1; k < found.size(); k++) found.get(k).m_146870_();
            if (!found.isEmpty()) {
                QuestNPCEntity one = found.get(0);
                if (one.m_20238_(at) > WANDER * WANDER) {
                    one.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, r.spot().yaw(), 0.0F);
                    one.setHomePosition(at.f_82479_, at.f_82481_);
                }
                continue;
            }
            if (type == null || !(type.m_20615_(world) instanceof QuestNPCEntity npc)) {
                CysaTor.LOGGER.warn("[Vegeta] The capital's people cannot be placed: dragonminez:quest_npc is missing.");
                return;
            }
            npc.setNpcId(r.npc());
            npc.setNpcModel(r.model());
            npc.setNpcTexture(r.model());
            npc.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, r.spot().yaw(), 0.0F);
            npc.m_5616_(r.spot().yaw());
            npc.m_5618_(r.spot().yaw());
            npc.setHomePosition(at.f_82479_, at.f_82481_);
            npc.m_20049_(TAG);
            npc.m_20049_(TAG + "." + i);
            npc.m_20331_(true);
            npc.m_21530_();
            if (world.m_7967_(npc)) placed++;
        }
        if (placed > 0) {
            CysaTor.LOGGER.info("[Vegeta] {} of the capital's people take their posts.", placed);
        }
    }

    /** Takes every resident and every guard away. */
    public static void remove(ServerLevel world) {
        if (world == null) return;
        for (QuestNPCEntity npc : world.m_6443_(QuestNPCEntity.class,
                new AABB(-200, -64, -200, 200, 320, 200), n -> n.m_19880_().contains(TAG))) {
            npc.m_146870_();
        }
        for (UUID offender : List.copyOf(ROUSED.keySet())) {
            standDown(world, offender);
        }
    }

    /**
     * Keeps the capital's people at their posts and stands down each guard whose offender is gone
     * or has left the capital.
     */
    public static void tend(ServerLevel world) {
        if (world == null) return;
        ensure(world);
        for (UUID offender : List.copyOf(ROUSED.keySet())) {
            ServerPlayer player = world.m_7654_().m_6846_().m_11259_(offender);
            if (player == null || !player.m_6084_() || player.m_9236_() != world
                    || !VegetaCapital.within(player.m_20185_(), player.m_20189_())) {
                standDown(world, offender);
            }
        }
    }

    /** The nearest resident of a role within 64 blocks of the player, or null. */
    public static QuestNPCEntity near(ServerPlayer player, int role) {
        QuestNPCEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (QuestNPCEntity npc : player.m_284548_().m_6443_(QuestNPCEntity.class,
                player.m_20191_().m_82400_(64.0), n -> n.m_19880_().contains(TAG))) {
            Resident r = of(npc);
            double d = npc.m_20280_(player);
            if (r != null && r.role() == role && d < bestDistance) {
                best = npc;
                bestDistance = d;
            }
        }
        return best;
    }

    /** Whether a guard is roused against this player. */
    public static boolean roused(UUID player) {
        return player != null && ROUSED.containsKey(player);
    }

    /** How many fighters of the guard still stand against this player. */
    public static int guardAgainst(ServerPlayer player) {
        List<UUID> guard = ROUSED.get(player.m_20148_());
        if (guard == null) return 0;
        int standing = 0;
        for (UUID id : guard) {
            Entity e = player.m_284548_().m_8791_(id);
            if (e instanceof LivingEntity living && living.m_6084_() && !living.m_213877_()) standing++;
        }
        return standing;
    }

    /**
     * A blow in the capital: rouses a guard of 4 to 8 fighters round {@code at}, fitted to the
     * offender, one more for each other player near them. False in a peaceful world, when a
     * guard is already roused against them, or when no fighter could be made.
     */
    public static boolean provoke(ServerPlayer player, Vec3 at) {
        ServerLevel world = player.m_284548_();
        if (world.m_46791_() == Difficulty.PEACEFUL || roused(player.m_20148_())) return false;
        int others = world.m_6443_(ServerPlayer.class, player.m_20191_().m_82400_(24.0),
                other -> other != player && other.m_6084_() && !other.m_5833_()).size();
        int size = Math.min(8, 4 + others);
        FoeScale.Measure offender = FoeScale.measure(player);
        List<UUID> guard = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            double a = i * (2.0 * Math.PI / size);
            Vec3 stand = at.m_82520_(Math.cos(a) * 7.0, 0.0, Math.sin(a) * 7.0);
            Mob fighter = fighter(world, GUARDS[i % GUARDS.length], stand, player.m_20182_());
            if (fighter == null) continue;
            fighter.getPersistentData().m_128379_(GUARD, true);
            fighter.m_6593_(Component.m_237115_("vegeta.cysator.guard"));
            FoeScale.fit(fighter, FoeScale.Spec.of(FoeScale.Grade.SOLDIER), offender, size, 0.0);
            fighter.m_6710_(player);
            guard.add(fighter.m_20148_());
        }
        if (guard.isEmpty()) return false;
        ROUSED.put(player.m_20148_(), guard);
        player.m_5661_(Component.m_237115_("vegeta.cysator.guard.roused"), true);
        CysaTor.LOGGER.info("[Vegeta] A guard of {} is roused against {}.", guard.size(),
                player.m_36316_().getName());
        return true;
    }

    /** Stands the guard against this player down. False when none was roused. */
    public static boolean calm(ServerPlayer player) {
        if (!roused(player.m_20148_())) return false;
        standDown(player.m_284548_(), player.m_20148_());
        return true;
    }

    private static void standDown(ServerLevel world, UUID offender) {
        List<UUID> guard = ROUSED.remove(offender);
        if (guard == null) return;
        for (UUID id : guard) {
            Entity e = world.m_8791_(id);
            if (e != null) e.m_146870_();
        }
    }

    /** A blow on a resident rouses the guard against whoever struck it. */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player) || of(event.getEntity()) == null) return;
        event.setCanceled(true);
        provoke(player, event.getEntity().m_20182_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            standDown(player.m_284548_(), player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ROUSED.clear();
    }
}
