/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the names of generated worlds and the survey of known worlds around a point. */
package com.butterjaffa.noeabosses;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class GalaxyCatalog {
    /** How far a survey reaches, in blocks. */
    public static final double SURVEY_RANGE = 6000.0;
    private static final String[] HEADS = {"Ka", "Zor", "Vel", "Thar", "Mi", "Or", "Que", "Sa", "Dru", "Ny"};
    private static final String[] TAILS = {"ron", "ia", "ex", "un", "ath", "ora", "is", "en", "ux", "al"};
    private static final String[] KINDS = {"", " Minor", " Major", "", " Prime"};

    private GalaxyCatalog() {}

    /** A named body keeps its name; a generated one gets a name made from its id. */
    public static String generatedName(DeepSpaceLandmarksPacket.Entry body) {
        CanonicalSolarSystem.Body named = CanonicalSolarSystem.body(body.id());
        if (named != null) return named.name();
        long h = PlanetTerrainShape.mix(body.id());
        String name = HEADS[(int) Math.floorMod(h, 10L)] + TAILS[(int) Math.floorMod(h >>> 8, 10L)]
                + TAILS[(int) Math.floorMod(h >>> 16, 10L)];
        int kind = Math.max(0, Math.min(KINDS.length - 1, body.bodyKind()));
        return name + KINDS[kind];
    }

    /** The worlds within survey range of a point, nearest first; planets, moons and ringed planets can be landed on, and all are locked until space flight is. */
    public static List<GalaxySnapshotPacket.Node> survey(ServerPlayer player, Vec3 origin) {
        List<GalaxySnapshotPacket.Node> out = new ArrayList<>();
        boolean locked = !DeepSpaceTravel.hasUnlockedSpaceFlight(player);
        for (DeepSpaceLandmarksPacket.Entry e : DeepSpaceEvents.galaxyBodiesWithoutTreasure(
                player.f_8924_.m_129880_(DeepSpaceTravel.SPACE), origin, SURVEY_RANGE)) {
            if (e.type() != 0) continue;
            boolean landable = e.bodyKind() == 0 || e.bodyKind() == 1 || e.bodyKind() == 3;
            out.add(new GalaxySnapshotPacket.Node(generatedName(e), e, landable, locked));
        }
        return out;
    }
}
