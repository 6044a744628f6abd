/*
 * Keeps a client-side table of distant celestial deaths, keyed by body id, and turns each entry
 * into timed pictures, sounds and camera shake. Scenes arrive through takes() and through the
 * per-tick scan of visible destruction packets, both of which go through ensure(). They also
 * arrive through told(), which applies the server's record and its restore notices. tick() moves
 * restored remains into mending, plays any sounds now due and drops finished scenes. render()
 * draws every usable scene after entities and leaves the strongest tremor and flare in static
 * state, which angles() turns into camera shake. The scene map, the cached level and tremor are
 * shared by every handler, and any change of level seen by level() empties the map.
 */
package com.cysator.client.space.end;

import com.butterjaffa.noeabosses.CelestialDestructionPacket;
import com.butterjaffa.noeabosses.CelestialDestructionStyle;
import com.butterjaffa.noeabosses.CelestialDetailPolicy;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.client.CelestialDestructionClient;
import com.butterjaffa.noeabosses.client.DeadSpaceVisibility;
import com.butterjaffa.noeabosses.client.DeepSpaceFarLandmarks;
import com.cysator.CysaTor;
import com.cysator.UltraClientConfig;
import com.cysator.client.cinema.CinemaSound;
import com.cysator.client.space.BodyLook;
import com.cysator.client.space.SpaceVisuals;
import com.cysator.net.EndS2CPacket;
import com.cysator.sound.UltraSounds;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The staged end of a world or star in deep space, as seen from afar.
 *
 * <p>Each death is kept as a scene and drawn from the script in {@link EndScript}: the
 * same age always gives the same picture, whatever the distance. Scenes come from Noea's
 * destruction packets and from the server's own record of deaths; restored bodies mend
 * out of their remains before the scene is dropped. Sounds and camera shake are played
 * from here as well.</p>
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class EndScenes
{
    /** How long restored remains wait to see the living body before they are dropped. */
    private static final int WAIT_FOR_WORLD = 300;

    /** One death, seen from afar: the impact, the collapse, the quiet, and its end. */
    public static final class Scene
    {
        /**
         * This is the map key; told() and ensure() replace a scene by building a new one under the
         * same id rather than by changing this field.
         */
        final long id;
        long seed;
        int kind;
        int palette;
        double x;
        double y;
        double z;
        float radius;
        /** The world tick this scene began at. */
        long began;

        /** The server has described this scene. */
        boolean told;
        /** The server's record holds this as a real death rather than a picture. */
        boolean real;
        /** The picture's length in ticks, or 0 for real remains. */
        int picture;
        /** Noea has restored this body. */
        boolean restored;
        /** The world tick the restore was heard at. */
        long restoredAt;
        /** The world tick the mend began at, or -1 before it. */
        long mendFrom = -1L;
        /** The last world tick the living body was seen at, or -1. */
        long aliveSeen = -1L;
        /** The whole body is drawn again. */
        boolean whole;
        /** The body's name, when it has one. */
        String name = "";
        /** Who destroyed the body, when known. */
        String destroyer = "";
        /** Where the strike comes from in the world (unit vector). */
        Vector3f strikeWorld = new Vector3f(0.3f , 0.4f , 0.86f).normalize();
        /** The same direction in the body's rest frame. */
        Vector3f strikeBody;
        Vector3f axisX;
        Vector3f axisY;
        Vector3f axisZ;
        Vector3f lamp;
        float[] sunlight;
        Vector3f ringWorld;
        boolean jade;
        BodyLook.World look;
        /** The scale a star is drawn at, kept from its last living frame. */
        float starScale = 1f;

        /** The fracture's plates and shards. */
        EndPieces pieces;
        Matrix4f[] seeds;
        /** One flag per sound already played. */
        int heard;

        Scene(final long id)
        {
            this.id = id;
        }

        /** How long the collapse takes for this scene. */
        int collapse()
        {
            // The script timing in frame() and the sound thresholds in heardBy() and sounds() all
            // scale with this value, so kind must be set before either is used.
            return CelestialDestructionStyle.collapseTicks(this.kind);
        }

        /** How long the whole thing takes for this scene. */
        int length()
        {
            // A picture's own length takes precedence; real remains, whose picture is 0, use the
            // lifetime of their kind.
            return this.picture > 0 ? this.picture : CelestialDestructionStyle.lifetime(this.kind);
        }

        /** Ticks since the remains began to mend; negative while they have not. */
        float mending(final double now)
        {
            // Real remains stay at -1 until tick() sets mendFrom. As a picture example, length 600
            // begun at tick 1000 reads 0 at tick 1554 and 46 at tick 1600, exactly when its length
            // runs out; tick() treats 46 as the point where the body is whole again.
            if (this.real)
            {
                return this.mendFrom >= 0 ? (float) (now - this.mendFrom) : -1f;
            }

            // A picture mends on its own, 46 ticks before its length runs out.
            return (float) (now - this.began - (length() - 46));
        }

        /** The collapse's whole script at this age. */
        EndScript.Frame frame(final double now)
        {
            // Kind 4 follows the star script and every other kind follows the world script, with
            // kind 1 passing 1.3 instead of 1. Both scripts receive the age since began, so a
            // given age always yields the same frame.
            if (this.kind == 4)
            {
                return EndScript.star((float) (now - this.began) , collapse() , mending(now));
            }

            return EndScript.world((float) (now - this.began) , collapse() , this.kind == 1 ? 1.3f : 1 ,
                    mending(now));
        }
    }

    /**
     * Insertion order matters here: ensure() evicts the first key as the oldest scene, and putting
     * a value under an existing key keeps that key's place.
     */
    private static final Map<Long , Scene> SCENES = new LinkedHashMap<>();
    private static final MultiBufferSource.BufferSource BUFFERS
            = MultiBufferSource.m_109898_(new BufferBuilder(65_536));

    /** The level the scenes belong to: a change clears them. */
    private static ClientLevel world;

    /** How hard the camera shakes this frame. */
    private static float tremor;

    private EndScenes()
    {
    }

    /** Whether the staged ending covers this death. */
    public static boolean staged(final int kind)
    {
        // Every other kind returns false, including 2.
        return kind == 0
                || kind == 1
                || kind == 3
                || kind == 4;
    }

    private static boolean usable(final int kind)
    {
        // All three checks run again every tick and every frame, so switching a kind's setting off
        // hides and silences its scenes without deleting them.
        return staged(kind) && EndShaders.ready() && SpaceVisuals.endOn(kind);
    }

    private static ClientLevel level()
    {
        final Minecraft mc = Minecraft.m_91087_();
        final ClientLevel level = mc.f_91073_;
        // Any change of level object, including to or from null, wipes every scene. takes(),
        // told() and tick() all go through here, so whichever runs first after a switch does the
        // clearing.
        if (level != world)
        {
            SCENES.clear();
            world = level;
        }
        return level;
    }

    private static boolean inSpace(final ClientLevel level)
    {
        // Only the deep-space dimension counts here. inNoeaSpace() also accepts the planet
        // surface, where scenes are kept but are neither drawn nor heard.
        return level != null && level.m_46472_().equals(DeepSpaceTravel.SPACE);
    }

    private static boolean inNoeaSpace(final ClientLevel level)
    {
        return level != null && (level.m_46472_().equals(DeepSpaceTravel.SPACE)
                || level.m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE));
    }

    /**
     * The sound flags a scene of this age has already passed, so a scene joined late does
     * not play every earlier sound at once.
     */
    private static int heardBy(final Scene scene, final long now)
    {
        // The bits are set at these ages: 0b1 after 15 ticks, 0b10 after 30% of the collapse,
        // 0b100 after 60% (84% for a star), and 0b1000 after the collapse plus 40. With a collapse of 200 at age 70
        // the result is 0b11. The mend bit 0b10000 is never set here.
        final long age = now - scene.began;
        final int collapse = scene.collapse();
        return (age > 15 ? 0b1 : 0)
                | (age > 0.30f * collapse ? 0b10 : 0)
                | (age > (scene.kind == 4 ? 0.84f : 0.60f) * collapse ? 0b100 : 0)
                | (age > collapse + 40 ? 0b1000 : 0);
    }

    private static Scene ensure(final CelestialDestructionPacket packet, final ClientLevel level)
    {
        final long now = level.m_46467_();
        Scene scene = SCENES.get(Long.valueOf(packet.id()));
        // Real remains long past their lifetime start over when a fresh packet arrives.
        final boolean again = scene != null && scene.real
                && now - scene.began > CelestialDestructionStyle.lifetime(scene.kind) + 100
                && packet.age() < 100;
        // Example: with a lifetime of 600, a real scene begun at tick 1000 is rebuilt at tick 1750
        // by a packet aged under 100, but not at tick 1650.
        if (scene == null || again)
        {
            scene = new Scene(packet.id());
            // Anchor the script to when the death happened, not to when it was heard.
            scene.began = now - packet.age();
            // floorMod keeps the value in 0 to 627 even for negative seeds, which gives an angle
            // from 0 to 6.27 radians; a seed of -5 gives 623, about 6.23. The fixed 0.35 height
            // tilts the strike upward before normalising.
            final double a = Math.floorMod(packet.seed() , 628) / 100.0;
            scene.strikeWorld = new Vector3f((float) Math.cos(a) , 0.35f , (float) Math.sin(a)).normalize();
            SCENES.put(Long.valueOf(packet.id()) , scene);
            // Keep at most 96 scenes, dropping the oldest.
            if (SCENES.size() > 96)
            {
                SCENES.remove(SCENES.keySet().iterator().next());
            }

            scene.seed   = packet.seed();
            scene.kind   = packet.kind();
            scene.palette = packet.palette();
            scene.x      = packet.x();
            scene.y      = packet.y();
            scene.z      = packet.z();
            scene.radius = packet.radius();
            // This runs after kind is set because heardBy() reads collapse(). A scene joined at
            // age 70 of a 200-tick collapse therefore never plays its strike or front sound.
            scene.heard = heardBy(scene, now);
        }

        return scene;
    }

    /** Takes one death out of the normal packet handling, if a staged ending will show it. */
    public static boolean takes(final CelestialDestructionPacket packet)
    {
        // A true result means a scene now exists for this id. Outside deep space, or for a kind
        // that is not usable, nothing is stored.
        final ClientLevel level = level();
        if (level != null && inSpace(level) && usable(packet.kind()))
        {
            ensure(packet , level);
            return true;
        }

        return false;
    }

    /** Whether the plain body should be hidden because its staged ending is drawn instead. */
    public static boolean hides(final long id)
    {
        final Scene scene = SCENES.get(Long.valueOf(id));
        // tick() sets whole once mending reaches 46, so the plain body shows again while the mend
        // is still running. This reads the cached world, so it never triggers the level-change
        // clear.
        return scene != null && !scene.whole && usable(scene.kind) && inSpace(world);
    }

    /** Notes that the living body was seen this tick. */
    public static void seenAlive(final long id)
    {
        // This cheap exit lets the common case, with no scenes, skip the boxed lookup.
        if (SCENES.isEmpty())
        {
            return;
        }
        final Scene scene = SCENES.get(Long.valueOf(id));
        if (scene != null && world != null)
        {
            // tick() compares this value with restoredAt to decide that a restored body has really
            // been seen and may start mending.
            scene.aliveSeen = world.m_46467_();
        }
    }

    /** A one-line summary of the scenes held. */
    public static String state()
    {
        int live = 0;
        for (final Scene scene : SCENES.values())
        {
            live += scene.real ? 1 : 0;
        }

        return SCENES.size() + " scenes, " + live + " of real remains";
    }

    /** A description of one scene, or {@code null} when none is known. */
    public static String describe(final long id)
    {
        final Scene scene = SCENES.get(Long.valueOf(id));
        final ClientLevel level = world;
        // This reads the cached level, so after a level switch it can describe scenes that level()
        // has not yet cleared.
        if (scene == null || level == null)
        {
            return null;
        }

        final float now = level.m_46467_();
        final EndScript.Frame f = scene.frame(now);
        return String.format(Locale.ROOT , "age %d of collapse %d, %s%s, front %.2f joints %.2f lift %.2f cold %.2f since %.1f s, mend %.2f%s%s" ,
                Long.valueOf((long) (now - scene.began)) , Integer.valueOf(scene.collapse()) ,
                f.living ? "living globe + wound" : (f.pieces ? "pieces" : "whole") , scene.real ? " (real)" : " (picture)" , Float.valueOf(f.front) ,
                Float.valueOf(f.joints) , Float.valueOf(f.lift) , Float.valueOf(f.cold) , Float.valueOf(f.since) ,
                Float.valueOf(f.mend) , scene.name.isEmpty() ? "" : ", " + scene.name , scene.destroyer.isEmpty() ? "" : " by " + scene.destroyer);
    }

    /**
     * Applies the server's record of deaths: kind 1 marks bodies restored, the others
     * describe scenes, and kind 2 is the full list, so real remains it no longer names
     * count as restored.
     */
    public static void told(final EndS2CPacket packet)
    {
        final ClientLevel level = level();
        if (level == null || !inNoeaSpace(level))
        {
            return;
        }

        final long now = level.m_46467_();
        // Kind 1 only marks scenes restored, and stamps the tick the first time. Ids with no scene
        // are ignored, and nothing else about a scene changes.
        if (packet.what() == 1)
        {
            for (final EndS2CPacket.Entry entry : packet.entries())
            {
                final Scene scene = SCENES.get(Long.valueOf(entry.id()));
                if (scene != null && !scene.restored)
                {
                    scene.restored = true;
                    scene.restoredAt = now;
                }
            }

            return;
        }

        final Set<Long> listed = new HashSet<>();
        for (final EndS2CPacket.Entry entry : packet.entries())
        {
            // The id is added before any skip, so a real scene left alone below still counts as
            // listed and is not marked restored by the full-list sweep.
            listed.add(Long.valueOf(entry.id()));
            Scene scene = SCENES.get(Long.valueOf(entry.id()));
            // A start more than 60 ticks off restarts the script.
            final long began = now - entry.age();
            // Small drift keeps the scene: one begun at 1000 and told again with a start of 1050
            // stays, while one told with 1070 is rebuilt and replays from the new start.
            if (scene == null || Math.abs(scene.began - began) > 60)
            {
                // The full list does not restart real remains.
                if (scene != null && packet.what() == 2 && scene.real)
                {
                    continue;
                }

                scene = new Scene(entry.id());
                scene.began = began;
                SCENES.put(Long.valueOf(entry.id()) , scene);
            }

            scene.seed = entry.seed();
            scene.kind = entry.kind();
            scene.palette = entry.palette();
            scene.x = entry.x();
            scene.y = entry.y();
            scene.z = entry.z();
            scene.radius = entry.radius();
            scene.told = true;
            // A picture length of 0 marks real remains. Any positive length makes the scene a
            // picture that mends by itself through mending().
            scene.real = entry.picture() == 0;
            scene.picture = entry.picture();
            scene.name = entry.name();
            scene.destroyer = entry.destroyer();
            final Vector3f fell = new Vector3f(entry.sx() , entry.sy() , entry.sz());
            // A zero-length strike vector leaves the previous direction in place. A new direction
            // also clears strikeBody, the body-frame copy that belonged to the old direction.
            if (fell.lengthSquared() > 1e-6f)
            {
                scene.strikeWorld = fell.normalize();
                scene.strikeBody = null;
            }

            // A death told again starts unmended.
            scene.restored = false;
            scene.mendFrom = -1L;
            scene.whole = false;
            // Sounds whose moment has already passed, or that already played, are not played now.
            scene.heard = (scene.heard & ~0b10000) | heardBy(scene, now);
        }

        // Kind 2 lists every real death, so real scenes it leaves out, and that are not yet
        // restored, count as restored now and then wait in tick() for the living body.
        if (packet.what() == 2)
        {
            for (final Scene scene : SCENES.values())
            {
                if (scene.real && !listed.contains(Long.valueOf(scene.id)) && !scene.restored)
                {
                    scene.restored = true;
                    scene.restoredAt = now;
                }
            }
        }
    }

    @SubscribeEvent
    public static void leaving(final ClientPlayerNetworkEvent.LoggingOut event)
    {
        SCENES.clear();
        world = null;
        tremor = 0;
    }

    @SubscribeEvent
    public static void tick(final TickEvent.ClientTickEvent event)
    {
        if (event.phase != TickEvent.Phase.END)
        {
            return;
        }

        final ClientLevel level = level();
        // inNoeaSpace(null) is false, so a missing level also ends here, and past this point level
        // is non-null. Passing the empty value to flare presumably resets it, as the other exits
        // do.
        if (!inNoeaSpace(level))
        {
            SCENES.clear();
            tremor = 0;
            SpaceVisuals.flare(0);
            return;
        }

        final boolean space = inSpace(level);
        if (space)
        {
            // Every visible destruction that a staged ending can show gets a scene.
            for (final CelestialDestructionPacket packet : CelestialDestructionClient.visible())
            {
                // ensure() leaves scenes it already holds alone unless they are stale real
                // remains, so rescanning every tick does not restart them.
                if (usable(packet.kind()))
                {
                    ensure(packet , level);
                }
            }
        }
        else
        {
            // On the planet surface, scenes keep ageing and mending but cause no shake.
            tremor = 0;
        }

        if (SCENES.isEmpty())
        {
            tremor = 0;
            SpaceVisuals.flare(0);
            return;
        }

        final long now = level.m_46467_();
        final Minecraft mc = Minecraft.m_91087_();
        final Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
        // Finished scenes are dropped after the pass: the map cannot change mid-walk.
        final List<Scene> gone = new ArrayList<>();
        for (final Scene scene : SCENES.values())
        {
            // Restored remains begin to mend once the living body has been seen in space,
            // or are dropped after waiting too long for it.
            if (scene.real && scene.restored && scene.mendFrom < 0)
            {
                // aliveSeen >= restoredAt means seenAlive() reported the body at or after the
                // restore. Mending only starts in deep space. Otherwise the scene is dropped once
                // the wait exceeds 300 ticks, so a restore at 2000 is dropped at tick 2301.
                if (scene.aliveSeen >= scene.restoredAt && space)
                {
                    scene.mendFrom = now;
                }
                else if (now - scene.restoredAt > WAIT_FOR_WORLD)
                {
                    gone.add(scene);
                    continue;
                }
            }

            // Real scenes that have not been restored read -1 here, so they are never whole and
            // never dropped by this check; only a restore or the 96-scene cap removes them.
            final float mending = scene.mending(now);
            scene.whole = mending >= 46.0f;
            if (mending >= EndScript.mendTicks())
            {
                gone.add(scene);
                continue;
            }

            if (!space || !usable(scene.kind))
            {
                continue;
            }

            sounds(scene , now , mending , eye);
        }

        for (final Scene scene : gone)
        {
            SCENES.remove(Long.valueOf(scene.id));
        }
    }

    /**
     * Plays each stage's sound once, when the scene reaches it. Volume falls with distance,
     * and the burst arrives later the farther away the body is; a sound whose moment has
     * long passed is skipped.
     */
    private static void sounds(final Scene scene, final long now, final float mending, final Vec3 eye)
    {
        final float age = now - scene.began;
        final int collapse = scene.collapse();
        // The distance is floored at 1, so the ratios below never divide by zero.
        final double distance = Math.max(1 , eye.m_82554_(new Vec3(scene.x , scene.y , scene.z)));
        // A dying star is heard from farther away than a world.
        final int far = scene.kind == 4 ? 2400 : 900;
        // Volume is far/distance clamped to 0.25 to 1. A star 4800 away plays at 0.5, and a world
        // 3600 away plays at 0.25. Anything closer than far plays at full volume.
        final float loud = (float) Math.max(0.25 , Math.min(1 , far / distance));
        final boolean moon = scene.kind == 1;

        if (scene.kind == 4)
        {
            // Each flag is set as soon as its moment arrives, even when the sound is skipped, so a
            // stage never retries. The inner window, here under 15 ticks, decides whether the
            // sound is still worth playing.
            if ((scene.heard & 0b1) == 0 && age >= 0)
            {
                scene.heard |= 0b1;
                if (age < 15)
                {
                    CinemaSound.ui(UltraSounds.END_STRIKE , 0.7f , loud);
                    CinemaSound.ui(UltraSounds.END_FRONT , 0.55f , loud * 0.8f);
                }
            }

            // The star's hush plays from 0.72·collapse − 8 up to 0.84·collapse, which is ages 136
            // to 168 for a 200-tick collapse.
            if ((scene.heard & 0b100) == 0 && age >= 0.72f * collapse - 8)
            {
                scene.heard |= 0b100;
                if (age < 0.84f * collapse)
                {
                    CinemaSound.ui(UltraSounds.END_HUSH , 1.00f , loud);
                }
            }

            // The star's echo uses a factor of 1.2: radius 50 at distance 1000 gives (20 − 4) ×
            // 1.2 = 19 ticks after the collapse. Within four radii there is no delay, and the
            // delay never exceeds 70.
            final int echo = (int) Math.max(0 , Math.min(70 , (distance / Math.max(1 , scene.radius) - 4) * 1.2));
            if ((scene.heard & 0b1000) == 0 && age >= collapse + echo)
            {
                scene.heard |= 0b1000;
                if (age < collapse + echo + 40)
                {
                    CinemaSound.ui(UltraSounds.END_NOVA , 1.0f , loud);
                }
            }

            // The mend sound plays only during the first 20 ticks of mending; a scene that began
            // mending earlier sets the flag silently.
            if ((scene.heard & 0b10000) == 0 && mending >= 0)
            {
                scene.heard |= 0b10000;
                if (mending < 20)
                {
                    CinemaSound.ui(UltraSounds.END_MEND , 0.8f , loud * 0.9f);
                }
            }

            return;
        }

        if ((scene.heard & 0b1) == 0 && age >= 0)
        {
            scene.heard |= 0b1;
            if (age < 15)
            {
                CinemaSound.ui(UltraSounds.END_STRIKE , moon ? 1.25f : 1.0f , loud);
            }
        }

        // For a 200-tick collapse, the front sound can play from age 14 until age 60. Kind 1
        // passes its own arguments to every world sound.
        if ((scene.heard & 0b10) == 0 && age >= 0.07f * collapse)
        {
            scene.heard |= 0b10;
            if (age < 0.30f * collapse)
            {
                CinemaSound.ui(UltraSounds.END_FRONT , moon ? 1.6f : 1.15f , loud * 0.9f);
            }
        }

        if ((scene.heard & 0b100) == 0 && age >= 0.36f * collapse)
        {
            scene.heard |= 0b100;
            if (age < 0.60f * collapse)
            {
                // The break window runs from 0.36 to 0.60 of the collapse, which is ages 72 to 120
                // for a 200-tick collapse.
                CinemaSound.ui(UltraSounds.PLANET_BREAK , moon ? 2.0f : 1.5f , loud * 0.8f);
            }
        }

        // The burst is heard later the farther away the body is.
        final int echo = (int) Math.max(0 , Math.min(70 , (distance / Math.max(1 , scene.radius) - 4) * 2.2));
        // With a factor of 2.2, radius 50 at distance 1000 gives (20 − 4) × 2.2 = 35.2, so the
        // burst sounds 35 ticks after the collapse and is still played for up to 40 ticks after
        // that.
        if ((scene.heard & 0b1000) == 0 && age >= collapse + echo)
        {
            scene.heard |= 0b1000;
            if (age < collapse + echo + 40)
            {
                CinemaSound.ui(UltraSounds.END_BURST , moon ? 1.2f : 1.0f , loud);
            }
        }

        if ((scene.heard & 0b10000) == 0 && mending >= 0)
        {
            scene.heard |= 0b10000;
            if (mending < 20)
            {
                CinemaSound.ui(UltraSounds.END_MEND , 1.0f , loud * 0.9f);
            }
        }
    }

    @SubscribeEvent
    public static void render(final RenderLevelStageEvent event)
    {
        // With no scenes, this leaves tremor and flare as they are; tick() resets them when the
        // map empties.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || SCENES.isEmpty())
        {
            return;
        }

        final Minecraft mc = Minecraft.m_91087_();
        final ClientLevel level = mc.f_91073_;
        // render() does not call level(), so when the level differs from the cached one it skips
        // drawing instead of clearing scenes. Hidden dead space likewise turns shake and flare
        // off.
        if (level == null || level != world || !inSpace(level) || DeadSpaceVisibility.hidden())
        {
            tremor = 0;
            SpaceVisuals.flare(0);
            return;
        }

        final Vec3 camera = event.getCamera().m_90583_();
        final float partial = event.getPartialTick();
        // Adding the partial tick lets the script advance smoothly between ticks.
        final double now = level.m_46467_() + (double) partial;
        final PoseStack pose = event.getPoseStack();
        // The horizon scenes are projected onto, from the render distance.
        final double far = Math.max(72.0 , mc.f_91066_.m_193772_() * 15.0);
        final float fade = DeadSpaceVisibility.opacity();
        float shaking = 0;
        float lit = 0;

        for (final Scene scene : SCENES.values())
        {
            if (!usable(scene.kind))
            {
                continue;
            }

            final EndScript.Frame frame = scene.frame(now);
            final Vec3 delta = new Vec3(scene.x , scene.y , scene.z).m_82546_(camera);
            final double distance = Math.max(0.01 , delta.m_82553_());
            double scale = CelestialDestructionStyle.projection(distance , far) / distance;
            // Keep the whole scene, pieces included, inside the horizon.
            final double reach = scene.radius * Math.max(frame.reachPieces , frame.reachVolume);
            // The cap keeps distance·scale + reach·scale within 85% of far. For example, far 180,
            // distance 1000, radius 50 and a reach factor of 2 give 153 / 1100 ≈ 0.139, which puts
            // the centre about 139 out and the farthest piece within 153.
            scale = Math.min(scale , far * 0.85 / (distance + reach));
            final double pixels = CelestialDetailPolicy.pixels(scene.radius, distance,
                    mc.m_91268_().m_85442_(), ((Integer) mc.f_91066_.m_231837_().m_231551_()).intValue());
            if (scene.kind == 4)
            {
                // A star's scale is measured while it still lives and kept through its death.
                if (frame.living)
                {
                    // nearestStar returns the scene's own distance when the measure of the nearest
                    // star is unavailable.
                    scene.starScale = (float) CelestialDetailPolicy.starScale(distance,
                            nearestStar(camera, distance), pixels);
                }

                // Because the scale is kept from the last living frame, a star keeps its drawn
                // size when its death begins. A scene first seen already dead uses the starting
                // value of 1.
                scale *= scene.starScale;
            }
            else
            {
                scale *= CelestialDetailPolicy.distanceScale(distance, pixels);
            }
            // The ratio radius/distance is divided by 0.10, so a body seen from ten times its
            // radius gives 1 before clamping; radius 50 at distance 1000 gives 0.5. This value
            // weights the shake and is passed to the drawing.
            final float near = EndScript.clamp((float) (scene.radius / distance / 0.10));
            // The scene is moved along the camera-to-body direction to its shrunk distance, while
            // EndDraw.scene still receives the camera's true offset from the body.
            final Vec3 world = delta.m_82490_(scale);
            pose.m_85836_();
            pose.m_85837_(world.f_82479_ , world.f_82480_ , world.f_82481_);
            // The finally block keeps m_85836_ and m_85849_ paired for every scene, even when
            // drawing throws.
            try
            {
                EndDraw.scene(scene , frame , pose , DeadSpaceVisibility.fade(BUFFERS),
                        (float) scale , camera.m_82492_(scene.x , scene.y , scene.z) ,
                        (float) now , near , fade);
            }
            finally
            {
                pose.m_85849_();
            }

            // Shake and flare take the maximum over all scenes, never a sum. The flare weight
            // radius·40/distance reaches 1, before clamping, at forty radii.
            shaking = Math.max(shaking , frame.tremor * near);
            lit = Math.max(lit , frame.flare * EndScript.clamp((float) (scene.radius * 40.0 / distance)));
        }

        // This is called once, after every scene has been written into BUFFERS, rather than once
        // per scene.
        BUFFERS.m_109911_();
        // angles() reads tremor on the next camera update.
        tremor = shaking;
        SpaceVisuals.flare(lit);
    }

    /** Reflective handle to {@code DeepSpaceFarLandmarks.nearestStarDistance}, looked up once. */
    private static Method nearestStarDistance;
    private static boolean lookedForStars;

    /**
     * The distance from the camera to Noea's nearest star, or {@code fallback} when Noea's
     * measure cannot be reached or gives no number.
     */
    private static double nearestStar(final Vec3 camera, final double fallback)
    {
        // lookedForStars is set before the attempt, so a failed lookup is tried, and warned about,
        // only once per run.
        if (!lookedForStars)
        {
            lookedForStars = true;
            try
            {
                nearestStarDistance = DeepSpaceFarLandmarks.class.getDeclaredMethod(
                        "nearestStarDistance", Vec3.class);
                nearestStarDistance.setAccessible(true);
            }
            catch (final ReflectiveOperationException | RuntimeException e)
            {
                CysaTor.LOGGER.warn("[Space] Noea's measure of the nearest star could not be found ({}): "
                        + "a dying star far away is drawn at its full size.", e.toString());
            }
        }
        if (nearestStarDistance != null)
        {
            try
            {
                // The method is invoked with a null target, as for a static method. A result that
                // is not a Double, or is NaN, falls back to the given distance.
                final Object out = nearestStarDistance.invoke(null , camera);
                return out instanceof Double d && !d.isNaN() ? d : fallback;
            }
            catch (final ReflectiveOperationException | RuntimeException e)
            {
                // Fall back to the given distance.
            }
        }
        return fallback;
    }

    /** Shakes the camera while a near scene trembles, scaled by the screen effect setting. */
    @SubscribeEvent
    public static void angles(final ViewportEvent.ComputeCameraAngles event)
    {
        // No shake is applied when the tremor is at or below 0.004, or when the impact setting is
        // off.
        if (tremor <= 0.004f || !UltraClientConfig.destructionImpact())
        {
            return;
        }

        final Minecraft mc = Minecraft.m_91087_();
        // amount is the option value read through m_231924_(); at zero or below, no shake is
        // applied.
        final float amount = ((Double) mc.f_91066_.m_231924_().m_231551_()).floatValue();
        if (mc.f_91073_ == null || amount <= 0)
        {
            return;
        }

        final double seconds = mc.f_91073_.m_46467_() + event.getPartialTick();
        // Example: tremor 0.5 and amount 1 give a roll of 0.55. Pitch then swings by up to ±0.55,
        // because the sine weights 0.6 and 0.4 sum to 1. Yaw swings by up to ±0.275 and roll by
        // about ±0.25.
        final float roll = tremor * amount * 1.1f;
        event.setPitch(event.getPitch()
                + (float) (Math.sin(seconds * 1.9) * 0.6 + Math.sin(seconds * 4.3) * 0.4) * roll);
        event.setYaw(event.getYaw() + (float) Math.cos(seconds * 1.5) * roll * 0.5f);
        event.setRoll(event.getRoll() + (float) Math.sin(seconds * 2.7) * roll * 0.45f);
    }
}
