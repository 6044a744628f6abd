/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the bodies that light the sky where the client is (none while no landmarks are known). */
package com.butterjaffa.noeabosses.client;

import java.util.ArrayList;
import java.util.List;

import com.butterjaffa.noeabosses.DeepSpaceLandmarksPacket;

import net.minecraft.world.phys.Vec3;

public final class CelestialLighting {
    /** Where a body shows in the sky: a direction from the viewer, and whether it is a star. */
    public record Disc(Vec3 direction, boolean star) {}

    public record Body(DeepSpaceLandmarksPacket.Entry entry, Disc disc, float radius) {}

    /** The bodies in the sky and the daylight (1 with a star in the sky, else 0). */
    public record State(List<Body> bodies, float daylight) {}

    private CelestialLighting() {}

    public static State state(float partialTick) {
        List<Body> out = new ArrayList<>();
        for (DeepSpaceLandmarksPacket.Entry e : DeepSpaceFarLandmarks.entries()) {
            Vec3 d = new Vec3(e.x(), e.y(), e.z());
            double len = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82480_ * d.f_82480_ + d.f_82481_ * d.f_82481_);
            Vec3 dir = len == 0 ? new Vec3(0, 1, 0) : new Vec3(d.f_82479_ / len, d.f_82480_ / len, d.f_82481_ / len);
            out.add(new Body(e, new Disc(dir, e.isStar()), e.isStar() ? 8.0F : 3.0F));
        }
        return new State(out, out.stream().anyMatch(b -> b.disc().star()) ? 1.0F : 0.0F);
    }
}
