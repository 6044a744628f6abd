/*
 * Keeps a queue of players who should be landed on a particular deep-space planet body, and works
 * through it on server ticks. arrive puts one entry per player into the shared WAITING list. On
 * the end phase of every fifth server tick, onTick ages each entry and drops it when the player is
 * gone or out of the space level. After the age limit it drops the entry with a hint, and
 * otherwise it searches near the stored point for the planet whose id matches the body. An entry
 * is cleared once atmosphere travel reports active, and the universe visit is recorded at that
 * moment.
 */
package com.cysator.divine;

import com.butterjaffa.noeabosses.AtmosphereTravelService;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.cysator.multiverse.UniverseTravel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Holds players waiting in deep space to be put onto a given planet body,
 * and records the universe visit once the atmosphere travel has started.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class AngelPassage {

    /** Ticks of waiting before the player is told to travel by hand. */
    private static final int GIVE_UP_AFTER = 200;

    /**
     * Shared by arrive and onTick, and holds at most one entry per player because arrive removes
     * any older entry first.
     */
    private static final List<Pending> WAITING = new ArrayList<>();

    private AngelPassage() {}

    /**
     * One queued landing holds the target body id, the search centre, the universe to record, and
     * an age that onTick raises by 5 per processed pass.
     */
    private static final class Pending {
        final java.util.UUID player;
        final long body;
        final double x, y, z;
        final int universe;
        int age;
        Pending(java.util.UUID player, long body, double x, double y, double z, int universe) {
            this.player = player;
            this.body = body;
            this.x = x;
            this.y = y;
            this.z = z;
            this.universe = universe;
        }
    }

    /** Queues the player to be landed on the planet body near the given
     *  position; any earlier wait of the same player is replaced. */
    public static void arrive(ServerPlayer player, long body, double x, double y, double z, int universe) {
        WAITING.removeIf(p -> p.player.equals(player.m_20148_()));
        WAITING.add(new Pending(player.m_20148_(), body, x, y, z, universe));
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || WAITING.isEmpty()) return;
        // Only runs when the value from m_129921_ is a multiple of 5, which is why age grows by 5
        // on each pass.
        if (event.getServer().m_129921_() % 5 != 0) return;
        MinecraftServer server = event.getServer();
        net.minecraft.server.level.ServerLevel space = server.m_129880_(DeepSpaceTravel.SPACE);

        Iterator<Pending> it = WAITING.iterator();
        while (it.hasNext()) {
            Pending pending = it.next();
            pending.age += 5;
            ServerPlayer player = server.m_6846_().m_11259_(pending.player);
            if (player == null || space == null
                    || !player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)) {
                // Player gone or no longer in space: stop waiting.
                it.remove();
                continue;
            }
            // The test is strictly greater than, so with a limit of 200 an entry survives ages 5
            // to 200 and is dropped on its 41st pass, at age 205.
            if (pending.age > GIVE_UP_AFTER) {
                player.m_5661_(Component.m_237115_(
                        "message.cysator.multiverse.press_travel"), true);
                it.remove();
                continue;
            }
            // The search box starts as the single stored point and is widened by m_82400_ with
            // 160.0D.
            AABB around = new AABB(pending.x, pending.y, pending.z,
                    pending.x, pending.y, pending.z).m_82400_(160.0D);
            for (DeepSpacePlanetEntity planet
                    : space.m_45976_(DeepSpacePlanetEntity.class, around)) {
                if (planet.getPlanetId() != pending.body) continue;
                DeepSpaceTravel.enterPlanet(player, planet);
                // If travel did not become active, the entry stays and the landing is tried again
                // on a later pass; break stops after the first planet with a matching id either
                // way.
                if (AtmosphereTravelService.active(player)) {
                    UniverseTravel.recordVisit(player, pending.universe);
                    it.remove();
                }
                break;
            }
        }
    }
}
