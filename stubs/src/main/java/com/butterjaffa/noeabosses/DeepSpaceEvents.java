/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the galaxy around a point (the named bodies and a hashed grid of generated ones), its bodies put into deep space as planet entities near the players there (and a player inside a world's atmosphere started down to it), the super dragon balls' places, and a world a ki blast meets destroyed (it detonates, then is gone). */
package com.butterjaffa.noeabosses;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;

public final class DeepSpaceEvents {
    /** Generated bodies sit one to a square cell of this many blocks. */
    public static final double GRID = 1500.0;
    /** The bodies within this many blocks of a player in deep space stand there as entities: as far as a body is
     *  pictured from (a star from six of its radii, 1,080 blocks). */
    private static final double PLACE_RANGE = 1100.0;
    /** A world's atmosphere reaches this many times its drawn radius from its centre. */
    private static final double ATMOSPHERE = 1.2;

    private DeepSpaceEvents() {}

    /** Every body within range of a point, nearest first: the named ones and the generated grid; destroyed ones left out. */
    public static List<DeepSpaceLandmarksPacket.Entry> galaxyBodiesWithoutTreasure(ServerLevel level, Vec3 centre, double range) {
        List<DeepSpaceLandmarksPacket.Entry> out = new ArrayList<>();
        DeepSpaceSavedData saved = level == null ? null : DeepSpaceSavedData.get(level.m_7654_().m_129783_());
        double r2 = range * range;
        for (CanonicalSolarSystem.Body b : CanonicalSolarSystem.bodies()) {
            if (saved != null && saved.isPlanetDestroyed(b.id())) continue;
            if (centre.m_82531_(b.x(), b.y(), b.z()) <= r2) {
                out.add(new DeepSpaceLandmarksPacket.Entry((byte) 0, b.id(), b.seed(), b.x(), b.y(), b.z(), b.kind(), b.palette(), 0));
            }
        }
        long world = level == null ? 0L : level.m_7328_();
        int i0 = (int) Math.floor((centre.f_82479_ - range) / GRID), i1 = (int) Math.floor((centre.f_82479_ + range) / GRID);
        int j0 = (int) Math.floor((centre.f_82481_ - range) / GRID), j1 = (int) Math.floor((centre.f_82481_ + range) / GRID);
        for (int i = i0; i <= i1; i++) {
            for (int j = j0; j <= j1; j++) {
                DeepSpaceLandmarksPacket.Entry e = generated(world, i, j);
                if (e == null || (saved != null && saved.isPlanetDestroyed(e.id()))) continue;
                if (centre.m_82531_(e.x(), e.y(), e.z()) <= r2) out.add(e);
            }
        }
        out.sort(Comparator.comparingDouble(e -> centre.m_82531_(e.x(), e.y(), e.z())));
        return out;
    }

    /** The generated body of one grid cell, or null inside the home system's protected region. */
    static DeepSpaceLandmarksPacket.Entry generated(long world, int i, int j) {
        long h = PlanetTerrainShape.mix(world ^ (i * 0x9E3779B97F4A7C15L) ^ (j * 0xC2B2AE3D27D4EB4FL));
        double x = (i + 0.2 + 0.6 * ((h & 0xFFFF) / 65535.0)) * GRID;
        double z = (j + 0.2 + 0.6 * (((h >>> 16) & 0xFFFF) / 65535.0)) * GRID;
        if (CanonicalSolarSystem.isInsideProtectedRegion(x, z)) return null;
        double y = 100.0 + ((h >>> 32) & 0x3F);
        int roll = (int) Math.floorMod(h >>> 40, 20L);
        byte type = roll == 19 ? (byte) 1 : (byte) 0;
        // kinds: 0 planet, 3 ringed planet, 1 moon, 2 gas giant, 4 star; gas giants and stars come in six palettes,
        // ringed planets in the eight that are not exotic
        int kind = roll < 10 ? 0 : roll < 11 ? 3 : roll < 15 ? 1 : roll < 17 ? 2 : 4;
        int palette = (int) Math.floorMod(h >>> 48, kind == 2 || kind == 4 ? 6L : kind == 3 ? 8L : 16L);
        long id = PlanetTerrainShape.mix(h + 1);
        return new DeepSpaceLandmarksPacket.Entry(type, id, PlanetTerrainShape.mix(id), x, y, z, kind, palette, 0);
    }

    /** The tier (1 to 10) that decides a world's danger. */
    public static int navigationTier(long seed, int bodyKind) {
        int base = 1 + (int) Math.floorMod(PlanetTerrainShape.mix(seed), 8L);
        return Math.min(10, base + (bodyKind == 4 ? 2 : bodyKind == 2 ? 1 : 0));
    }

    /** Where super dragon ball number star (0 to 6) rests, fixed by the world seed. */
    public static BlockPos getSuperDragonBallPosition(long seed, int star) {
        long h = PlanetTerrainShape.mix(seed ^ (0x5DEECE66DL * (star + 1)));
        double angle = (h & 0xFFFF) / 65536.0 * Math.PI * 2.0;
        double reach = 4000.0 + ((h >>> 16) & 0xFFF);
        return new BlockPos((int) Math.round(Math.cos(angle) * reach), 100 + (int) ((h >>> 32) & 0x3F),
                (int) Math.round(Math.sin(angle) * reach));
    }

    /** Makes sure each named body of the home system stands in deep space as a planet entity. */
    public static void ensureHomeSystem(ServerLevel space) {
        if (space == null) return;
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(space.m_7654_().m_129783_());
        for (CanonicalSolarSystem.Body b : CanonicalSolarSystem.bodies()) {
            if (!saved.isPlanetDestroyed(b.id())) place(space, b.id(), b.seed(), b.tier(), b.palette(), b.kind(), b.x(), b.y(), b.z());
        }
    }

    /** Each server tick: the bodies near each player in deep space are put there (once a second), a player inside a
     *  world's atmosphere starts down to it, the entry cooldown runs out, a ki blast within a body's drawn radius strikes
     *  it, a detonating body counts its ticks, and the descents go on. */
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        ServerLevel space = server.m_129880_(DeepSpaceTravel.SPACE);
        if (space != null) {
            for (ServerPlayer player : List.copyOf(space.m_6907_())) {
                CompoundTag data = player.getPersistentData();
                int cooldown = data.m_128451_("NoeaDeepSpaceEntryCooldown");
                if (cooldown > 0) data.m_128405_("NoeaDeepSpaceEntryCooldown", cooldown - 1);
                if (server.m_129921_() % 20 == 0) {
                    for (DeepSpaceLandmarksPacket.Entry e : galaxyBodiesWithoutTreasure(space, player.m_20182_(), PLACE_RANGE)) {
                        CanonicalSolarSystem.Body named = CanonicalSolarSystem.body(e.id());
                        if (e.type() == 0) place(space, e.id(), e.seed(), named != null ? named.tier() : navigationTier(e.seed(), e.bodyKind()),
                                e.palette(), e.bodyKind(), e.x(), e.y(), e.z());
                    }
                }
                for (DeepSpacePlanetEntity body : space.m_45976_(DeepSpacePlanetEntity.class, player.m_20191_().m_82400_(250.0))) {
                    if (body.m_20182_().m_82554_(player.m_20182_()) <= body.getVisualRadius() * ATMOSPHERE) {
                        DeepSpaceTravel.enterPlanet(player, body);
                    }
                }
            }
            for (Entity e : space.m_142646_().m_142273_()) {
                if (!(e instanceof DeepSpacePlanetEntity body) || body.m_213877_()) continue;
                if (body.isDetonating()) {
                    handlePlanetDetonationTick(space, body, body.detonationTicks());
                    continue;
                }
                Vec3 centre = body.getVisualCenter();
                double radius = body.getVisualRadius();
                for (AbstractKiProjectile blast : space.m_45976_(AbstractKiProjectile.class, new AABB(centre, centre).m_82400_(radius))) {
                    if (!body.isDetonating() && !blast.m_213877_() && blast.m_20182_().m_82554_(centre) <= radius) {
                        attemptPlanetDestruction(blast, body);
                    }
                }
            }
        }
        AtmosphereTravelService.tick(server);
    }

    /** Puts a body into deep space as a planet entity, unless it stands there already. */
    private static void place(ServerLevel space, long id, long seed, int tier, int palette, int kind, double x, double y, double z) {
        AABB around = new AABB(x - 8, y - 8, z - 8, x + 8, y + 8, z + 8);
        for (DeepSpacePlanetEntity e : space.m_45976_(DeepSpacePlanetEntity.class, around)) {
            if (e.getPlanetId() == id) return;
        }
        DeepSpacePlanetEntity made = DeepSpaceEntities.PLANET.get().m_20615_(space);
        if (made == null) return;
        made.configure(id, seed, tier, palette, 1.0e6 * Math.pow(2.0, tier), kind);
        made.m_6027_(x, y, z);
        space.m_7967_(made);
    }

    /** Rewards for a destroyed world are the add-on's business; nothing is given here. */
    private static void grantDestructionRewards(ServerPlayer player, DeepSpacePlanetEntity body) {
    }

    /** Players standing on the doomed world are told. */
    private static void warnPlanetOccupants(ServerLevel level, DeepSpacePlanetEntity body) {
        ServerLevel surface = level.m_7654_().m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        if (surface == null) return;
        for (ServerPlayer player : surface.m_6907_()) {
            if (player.getPersistentData().m_128454_("NoeaDeepSpacePlanetId") == body.getPlanetId()) {
                player.m_5661_(Component.m_237115_("message.noeabosses.planet.doomed"), false);
            }
        }
    }

    /** A ki blast strikes a world: the blast is spent, and unless the world is protected (or already going) its
     *  destruction is recorded, the thrower credited and rewarded, the world begins to detonate and its occupants are warned. */
    private static void attemptPlanetDestruction(AbstractKiProjectile blast, DeepSpacePlanetEntity body) {
        blast.m_146870_();
        if (!(body.m_9236_() instanceof ServerLevel level) || body.isDetonating()
                || CanonicalSolarSystem.isProtectedWorld(body.getPlanetId())) return;
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(level);
        if (body.isHomeMoon()) {
            saved.markMoonDestroyed();
            DeepSpaceNetwork.broadcastMoonState(level.m_7654_(), true);
        } else {
            saved.markPlanetDestroyed(body.getPlanetId());
        }
        if (blast.m_19749_() instanceof ServerPlayer player) {
            DestroyerRoleService.completePlanetaryErasure(player, body.getPlanetId());
            grantDestructionRewards(player, body);
        }
        body.beginDetonation();
        warnPlanetOccupants(level, body);
    }

    /** One tick of a detonating world (tick counts from its first blow); it is gone at the end of its lifetime. */
    private static void handlePlanetDetonationTick(ServerLevel level, DeepSpacePlanetEntity body, int tick) {
        if (tick >= CelestialDestructionStyle.lifetime(body.getBodyKind())) body.m_146870_();
    }

    /** Whether a point lies within a distance of a custom world (there are none here). */
    private static boolean isNearCustomPlanet(double x, double y, double z, double distance) { return false; }
}
