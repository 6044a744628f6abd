/*
 * Sends the positions of one planet's conquest sites to the client, where ConquestMarkers receives
 * them. encode writes the planet, a site count and then each site's seven values in a fixed order,
 * and read takes them back in that order. Both sides cap the list at MAX sites, so sites past that
 * count are never sent.
 */
package com.cysator.net;

import com.cysator.client.conquest.ConquestMarkers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Where a planet's conquest sites are, and whether each is shielded.
 */
public record ConquestSitesS2CPacket(long planet, List<Site> sites) {
    public record Site(int kind, double x, double y, double z, float radius, int entity, boolean shield) {}
    /**
     * Site kind codes 0 to 5, one per constant.
     */
    public static final int ZONE = 0, PYLON = 1, SEED_BED = 2, CAGE = 3, LIEUTENANT = 4;
    /** A raised territory flag. */
    public static final int FLAG = 5;
    /**
     * Both encode and read cap the site count at this value.
     */
    private static final int MAX = 32;

    public ConquestSitesS2CPacket(FriendlyByteBuf buffer) {
        this(buffer.readLong(), read(buffer));
    }

    private static List<Site> read(FriendlyByteBuf buffer) {
        // A count above MAX is read as MAX, which matches the count that encode writes.
        int count = Math.min(MAX, buffer.m_130242_());
        List<Site> out = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            // The values are read in the order encode writes them: kind, x, y, z, radius, entity
            // and shield.
            out.add(new Site(buffer.m_130242_(), buffer.readDouble(), buffer.readDouble(),
                    buffer.readDouble(), buffer.readFloat(), buffer.m_130242_(),
                    buffer.readBoolean()));
        }
        return out;
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeLong(planet);
        // Only the first MAX sites in list order are sent. With 40 sites, the count written is 32
        // and sites 33 to 40 are dropped.
        int count = Math.min(MAX, sites.size());
        buffer.m_130130_(count);
        for (int index = 0; index < count; index++) {
            Site site = sites.get(index);
            buffer.m_130130_(site.kind());
            buffer.writeDouble(site.x());
            buffer.writeDouble(site.y());
            buffer.writeDouble(site.z());
            buffer.writeFloat(site.radius());
            buffer.m_130130_(site.entity());
            buffer.writeBoolean(site.shield());
        }
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ConquestMarkers.receive(this));
    }
}
