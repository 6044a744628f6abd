/*
 * Runs a one-shot self-test of how a celestial body ends, and logs either one summary line or
 * every broken rule. run calls four stages in a fixed order. script steps EndScript frames, wire
 * round-trips an EndS2CPacket, resources checks the shipped sounds and shader files, and rules
 * drives CelestialEnd, CelestialRewards and DeepSpaceSavedData on the live server. Every stage
 * appends readable messages to one shared fails list instead of throwing. script and rules also
 * return a sentence that run prints only when the list stays empty.
 */
package com.cysator.dev;

import com.butterjaffa.noeabosses.CelestialDestructionStyle;
import com.butterjaffa.noeabosses.DeepSpaceEntities;
import com.butterjaffa.noeabosses.DeepSpaceEvents;
import com.butterjaffa.noeabosses.DeepSpaceLandmarksPacket;
import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.cysator.CysaTor;
import com.cysator.client.space.end.EndScript;
import com.cysator.multiverse.CelestialEnd;
import com.cysator.multiverse.CelestialRewards;
import com.cysator.net.EndS2CPacket;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;

/**
 * Self-test of the end of a world: the client's script, the packet, the shipped sounds and
 * shaders, and the server's rules. Every moment of the script is stepped and checked against the
 * rules it must keep, and any broken rule is logged.
 */
public final class EndChecks {

    /** The uniforms the client sets on each shader. */
    private static final String[] WORLD = { "ModelViewMat", "ProjMat", "Center", "Radius", "AxisX",
            "AxisY", "AxisZ", "SunDir", "Sunlight", "Strike", "Land", "Water", "Air", "Stage",
            "Motion", "Body", "Fire", "Piece", "PieceMove", "PieceAxis", "PieceRand", "SeedsA",
            "SeedsB", "SeedsC", "SeedsD", "SeedsE", "SeedsF", "SeedsG", "Seed", "Time", "Fade",
            "Quality" };
    /**
     * Uniform names for end_burst. declared requires the JSON to declare exactly these, so a
     * uniform added on the client must be added here and in the shader too.
     */
    private static final String[] BURST = { "ModelViewMat", "ProjMat", "Center", "Radius", "AxisX",
            "AxisY", "AxisZ", "SunDir", "Sunlight", "RingNormal", "Core", "Dust", "Air", "Tint",
            "Amounts", "Since", "Veil", "Great", "Layer", "Seed", "Time", "Fade", "Quality" };
    /**
     * Uniform names for end_nova, held to the same exact two-way match as the other lists.
     */
    private static final String[] NOVA = { "ModelViewMat", "ProjMat", "Center", "Radius", "AxisX",
            "AxisY", "AxisZ", "Tint", "Since", "Amount", "Mend", "Seed", "Time", "Fade", "Quality" };

    /** The sounds that must ship as ogg files and not be silent. */
    private static final String[] SOUNDS = {
            "end_strike", "end_front", "end_burst", "end_mend", "end_hush", "end_nova" };

    /**
     * Only static checks live here, so no instance is ever made.
     */
    private EndChecks() {
    }

    /**
     * Needs a running server because rules looks up its levels; a throw from any stage skips the
     * later stages and the report.
     */
    public static void run(MinecraftServer server) {
        // Shared sink for every broken rule; an empty list at the end is the only success
        // condition.
        List<String> fails = new ArrayList<>();
        String script;
        String rules;
        // Stages run in this order; the strings returned by script and rules are used only in the
        // success message.
        try {
            script = script(fails);
            wire(fails);
            resources(fails);
            rules = rules(server, fails);
        } catch (Throwable t) {
            // A throwable means the checks could not run at all. It is logged apart from ordinary
            // failures and ends the run without a summary.
            CysaTor.LOGGER.error(
                    "[SelfTest] End of a world could not be exercised: {}", t.toString(), t);
            return;
        }
        if (fails.isEmpty()) {
            // The success line embeds the sentences returned by script and rules.
            CysaTor.LOGGER.info(
                    "[SelfTest] End of a world: {}; the packet survives the wire; end_world and "
                            + "end_burst declare every dial the client sets and Minecraft's own blend "
                            + "block, the four sounds are not silent; {}.", script, rules);
        } else {
            // All failures go out in one error line, through the list's toString.
            CysaTor.LOGGER.error("[SelfTest] End of a world: {}", fails);
        }
    }

    /**
     * Returns false at the first NaN or infinite argument, and true when there are no arguments,
     * so a frame is rejected as soon as any of its numbers leaves the real line.
     */
    private static boolean real(float... v) {
        for (float x : v) {
            if (Float.isNaN(x) || Float.isInfinite(x)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The whole destruction, a world's, a moon's and a star's, stepped moment by moment with every
     * restoration.
     */
    private static String script(List<String> fails) {
        // Counts every frame produced across both kinds and the star, for the summary.
        int checked = 0;
        // Kind 0 is stepped as a world and kind 1 as a moon, and the moon's script runs at speed
        // 1.3 instead of 1.0.
        for (int kind : new int[] { 0, 1 }) {
            // The collapse length for this kind comes from CelestialDestructionStyle, and the loop
            // runs 2400 ticks past it to cover the aftermath.
            int ticks = CelestialDestructionStyle.collapseTicks(kind);
            float speed = kind == 1 ? 1.3f : 1.0f;
            String what = kind == 1 ? "moon" : "world";
            // prev holds the previous frame for the tick-to-tick checks; liftedAt records the
            // first tick that draws pieces and stays -1 until then.
            EndScript.Frame prev = null;
            int liftedAt = -1;
            for (int t = 0; t <= ticks + 2400; t++) {
                // Every plain step passes -1f as the last argument; the restoration samples below
                // pass positive values instead.
                EndScript.Frame f = EndScript.world(t, ticks, speed, -1f);
                checked++;
                if (!real(f.front, f.blow, f.joints, f.core, f.lift, f.spin, f.cold, f.shards,
                        f.since, f.flash, f.fire, f.dust, f.fireLight, f.reachPieces, f.reachVolume,
                        f.glare, f.tremor, f.shake)) {
                    // A non-real value ends this kind's loop at once, since every later comparison
                    // on it would mean nothing.
                    fails.add(what + " tick " + t + ": a number that is none");
                    break;
                }
                // Exactly one shape is drawn: the living globe and the pieces never stand together.
                if (f.living == f.pieces) {
                    fails.add(what + " tick " + t + ": the living globe and the pieces are "
                            + (f.living ? "both" : "neither") + " drawn");
                    break;
                }
                // Only the first tick that draws pieces is compared with the front threshold;
                // later ticks are covered by the lift checks.
                if (f.pieces && liftedAt < 0) {
                    liftedAt = t;
                    if (f.front < 3.392920065876977) {
                        fails.add(what + ": the plates lift at tick " + t + " while the front has "
                                + "only run " + f.front + " radians");
                    }
                }
                if (prev != null) {
                    // The front may only advance while the collapse lasts, and after tick ticks it
                    // is not checked. The 1e-4 margin absorbs float rounding.
                    if (t <= ticks && f.front < prev.front - 1.0e-4f) {
                        fails.add(what + " tick " + t + ": the front runs back");
                    }
                    // Once pieces are shown, lift may never fall and may rise by at most 0.2 per
                    // tick, so 1.00 -> 1.25 is reported as a jump.
                    if (prev.pieces && (f.lift < prev.lift - 1.0e-4f
                            || f.lift - prev.lift > 0.2f)) {
                        fails.add(what + " tick " + t + ": the plates jump or come back ("
                                + prev.lift + " -> " + f.lift + ")");
                    }
                    // cold may never fall on any tick, during the collapse or after it.
                    if (f.cold < prev.cold - 1.0e-4f) {
                        fails.add(what + " tick " + t + ": the pieces grow hot again");
                    }
                }
                // The card the pieces are drawn on covers how far they have lifted and spread.
                if (f.pieces && (f.reachPieces < 1.0f + f.lift * 1.6f
                        || f.reachPieces < 0.74f + f.shards * 1.8f + 0.16f)) {
                    // With lift 2 and shards 0.5 the card must reach 4.2 radii (1 + 2 × 1.6) and
                    // 1.8 radii (0.74 + 0.9 + 0.16), so the larger bound governs; a short card
                    // ends the loop.
                    fails.add(what + " tick " + t + ": the card (" + f.reachPieces + " radii) does "
                            + "not cover the pieces (lift " + f.lift + ", shards " + f.shards + ")");
                    break;
                }
                prev = f;
            }
            // The first pieces tick must fall in the second half of the collapse. With ticks 600
            // that means 300 to 599, and never lifting leaves -1, which fails too.
            if (liftedAt < 0 || liftedAt >= ticks || liftedAt < ticks / 2) {
                fails.add(what + ": the plates lift at tick " + liftedAt + " of " + ticks);
            }
            // A minute after the burst the pieces are what was asked for: cold rock in a veil.
            EndScript.Frame dead = EndScript.world(ticks + 1300, ticks, speed, -1f);
            if (dead.cold < 0.98f || dead.core > 0f || dead.dust < 0.25f || dead.lift < 3f) {
                fails.add(what + ": a minute after the burst the pieces are not cold rock in a veil"
                        + " of dust (cold " + dead.cold + ", dust " + dead.dust + ")");
            }
            // A restoration brings them home, and its flash makes the world whole.
            EndScript.Frame last = EndScript.world(ticks + 1300 + 46 - 1, ticks, speed, 45f);
            EndScript.Frame mended = EndScript.world(ticks + 1300 + 46 + 1, ticks, speed, 47f);
            // Just before, the pieces must be drawn and back near zero lift and spread, with mend
            // at 0.9 or more.
            if (!last.pieces || last.lift > 0.05f || last.shards > 0.05f || last.mend < 0.9f) {
                fails.add(what + ": a tick before a restoration's flash the pieces are not home "
                        + "(lift " + last.lift + ", shards " + last.shards + ")");
            }
            // Just after, only the whole shape may be drawn, with flash at full and since no more
            // than 0.2.
            if (!mended.whole || mended.pieces || mended.living || mended.flash < 1f
                    || mended.since > 0.2f) {
                fails.add(what + ": after a restoration's flash the world is not whole");
            }
        }

        // A star swells and falls in on itself while it holds its breath, then is not there at all.
        int ticks = CelestialDestructionStyle.collapseTicks(4);
        float peak = 0f;
        // previous starts at 1, so the first frame's size must itself lie within 0.12 of 1.
        float previous = 1f;
        for (int t = 0; t < ticks; t++) {
            EndScript.Frame f = EndScript.star(t, ticks, -1f);
            checked++;
            // Every star frame must stay living, with size in [0.25, 1.6] and agony in [0, 1]; the
            // first breach ends the loop.
            if (!real(f.size, f.agony, f.shake, f.tremor) || !f.living || f.size < 0.25f
                    || f.size > 1.6f || f.agony < 0f || f.agony > 1f) {
                fails.add("star tick " + t + ": size " + f.size + ", agony " + f.agony + ", living "
                        + f.living);
                break;
            }
            // A change over 0.12 in one tick, such as 1.00 to 1.15, is reported as a jump, but the
            // loop goes on.
            if (Math.abs(f.size - previous) > 0.12f) {
                fails.add("star tick " + t + ": its size jumps (" + previous + " -> " + f.size
                        + ")");
            }
            peak = Math.max(peak, f.size);
            previous = f.size;
        }
        // Three samples follow the loop: the last collapse tick, 40 ticks past the end, and one
        // tick past ticks+946 with 47f as the last argument.
        EndScript.Frame dying = EndScript.star(ticks - 1, ticks, -1f);
        EndScript.Frame dark = EndScript.star(ticks + 40, ticks, -1f);
        EndScript.Frame restored = EndScript.star(ticks + 900 + 46 + 1, ticks, 47f);
        // The peak over the whole loop must reach 1.15, while the final tick must have shrunk to
        // 0.6 or less with agony at least 0.8.
        if (peak < 1.15f || dying.size > 0.6f || dying.agony < 0.8f) {
            fails.add("a star does not swell (" + peak + ") and fall in on itself (" + dying.size
                    + ", agony " + dying.agony + ") before it goes");
        }
        // The dark frame must not be living, with flare above 0.2 and reachVolume at least 5, and
        // the restored frame must be whole.
        if (dark.living || dark.flare <= 0.2f || dark.reachVolume < 5f || !restored.whole) {
            fails.add("a star's death leaves no shells, lights no worlds or is not undone by a "
                    + "restoration (flare " + dark.flare + ", reach " + dark.reachVolume + ")");
        }
        // Fixed text plus the frame count, printed only when no stage failed.
        return "the script holds over " + checked + " moments of a world's, a moon's and a star's"
                + " end (the front has passed before the plates lift, nothing jumps, the pieces"
                + " cool, a restoration brings them home; a star swells, falls in and holds its"
                + " breath)";
    }

    /** One noted blow survives the exact wire it is sent over. */
    private static void wire(List<String> fails) {
        // Negative ids, mixed-sign coordinates and non-empty strings exercise signed and string
        // encoding.
        EndS2CPacket.Entry in = new EndS2CPacket.Entry(-77L, 91L, 1.5, -2.5, 3.5, 68f,
                3, 5, 1234567L, 400, "Vampa", "Somebody", 0.6f, 0f, -0.8f);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // The entry is sent twice, so the list length is encoded and checked as well.
        new EndS2CPacket(2, List.of(in, in)).encode(buf);
        // The packet is decoded from the same buffer it was encoded into.
        EndS2CPacket out = new EndS2CPacket(buf);
        // The buffer must be fully consumed, so a field written but never read fails, and the
        // second decoded entry is compared with equals against the one sent.
        if (out.what() != 2 || out.entries().size() != 2
                || !out.entries().get(1).equals(in) || buf.readableBytes() != 0) {
            fails.add("the packet does not survive the wire: " + out);
        }
    }

    /**
     * Reads a classpath resource in full; a missing resource and a read error both give null, so
     * callers treat them alike.
     */
    private static byte[] resource(String path) {
        try (InputStream in = CysaTor.class.getResourceAsStream(path)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Each sound must exist and hold at least 8000 bytes; anything smaller is reported as silent.
     */
    private static void resources(List<String> fails) {
        for (String s : SOUNDS) {
            byte[] ogg = resource("/assets/cysator/sounds/" + s + ".ogg");
            if (ogg == null) {
                fails.add("the sound " + s + " is missing");
            } else if (ogg.length < 8_000) {
                fails.add("the sound " + s + " is silent (" + ogg.length
                        + " bytes; run tools/sound_forge.py end_)");
            }
        }
        // Each shader is then matched against its uniform list.
        declared("end_world", WORLD, fails);
        declared("end_burst", BURST, fails);
        declared("end_nova", NOVA, fails);
    }

    /** The shader declares exactly the uniforms the client sets, and blends as the game does. */
    private static void declared(String shader, String[] need, List<String> fails) {
        // Both the JSON description and the fragment source must exist; if either is missing, one
        // failure is reported and the rest is skipped.
        byte[] json = resource("/assets/cysator/shaders/core/" + shader + ".json");
        byte[] fsh = resource("/assets/cysator/shaders/core/" + shader + ".fsh");
        if (json == null || fsh == null) {
            fails.add("the shader " + shader + " is missing");
            return;
        }
        // Malformed JSON or a missing uniforms array throws here, which ends the whole self-test
        // through run's catch.
        JsonObject j = JsonParser.parseString(new String(json, StandardCharsets.UTF_8))
                .getAsJsonObject();
        // The uniform names the JSON declares; duplicate names collapse in the set.
        Set<String> have = new HashSet<>();
        for (JsonElement u : j.getAsJsonArray("uniforms")) {
            have.add(u.getAsJsonObject().get("name").getAsString());
        }
        String src = new String(fsh, StandardCharsets.UTF_8);
        for (String name : need) {
            if (!have.contains(name)) {
                fails.add(shader + ".json does not declare " + name
                        + " (the client's value would be dropped)");
            }
            // Names ending in Mat are exempt from the source check; any other name must appear in
            // the text exactly as a space, the name and a semicolon.
            if (!name.endsWith("Mat") && !src.contains(" " + name + ";")) {
                fails.add(shader + ".fsh has no uniform " + name);
            }
        }
        // The reverse pass reports declared names missing from the list, so the match must hold
        // both ways.
        for (String name : have) {
            if (!Arrays.asList(need).contains(name)) {
                fails.add(shader + ".json declares " + name + ", which the client never sets");
            }
        }
        // The blend object must have exactly three keys, with func add, srcrgb srcalpha and dstrgb
        // 1-srcalpha.
        JsonObject blend = j.getAsJsonObject("blend");
        if (blend == null || !"add".equals(blend.get("func").getAsString())
                || !"srcalpha".equals(blend.get("srcrgb").getAsString())
                || !"1-srcalpha".equals(blend.get("dstrgb").getAsString()) || blend.size() != 3) {
            fails.add(shader + ".json does not declare exactly the game's own blend block");
        }
    }

    /** What the server keeps when a body ends, what a restoration drops, and what is refused. */
    private static String rules(MinecraftServer server, List<String> fails) {
        // Without the DeepSpaceTravel.SPACE level none of the server rules can run, and the stage
        // returns a note instead of a failure.
        ServerLevel space = server.m_129880_(DeepSpaceTravel.SPACE);
        if (space == null) {
            return "the server's rules were not exercised (no deep space here)";
        }
        // A fake player with a fixed UUID and name acts as the destroyer; that name is later
        // expected as the recorded destroyer.
        FakePlayer actor = FakePlayerFactory.get(space, new GameProfile(
                UUID.fromString("e2d0f00d-7e57-4e2d-9a11-0e2d0f7e5700"), "[cysator-end-test]"));
        actor.m_7678_(3.0e6, 120.0, 3.0e6, 0f, 0f);
        // startRemains is the baseline, and every later count is compared with it, so remains that
        // existed before the test do not matter.
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(server.m_129783_());
        int startRemains = CelestialEnd.remains(server).size();

        // Showing a picture of a moon's end must neither destroy the moon nor keep remains.
        DeepSpaceLandmarksPacket.Entry moon = null;
        // Takes the first entry of type 0 and body kind 1 found within 9000 of the given point.
        for (DeepSpaceLandmarksPacket.Entry e : DeepSpaceEvents.galaxyBodiesWithoutTreasure(
                space, new Vec3(-175, 150, 700), 9_000.0)) {
            if (e.type() == 0 && e.bodyKind() == 1) {
                moon = e;
                break;
            }
        }
        String pictures = "no moon near the home system to show a picture of";
        if (moon != null) {
            // The destroyed flag is read before the picture, so the check compares against it
            // instead of assuming the moon was whole.
            boolean was = saved.isPlanetDestroyed(moon.id());
            if (!CelestialEnd.picture(actor, moon, 12)) {
                fails.add("a picture of a moon's end was refused");
            }
            // A picture must leave both the moon's destroyed flag and the remains count unchanged.
            if (saved.isPlanetDestroyed(moon.id()) != was
                    || CelestialEnd.remains(server).size() != startRemains) {
                fails.add("a picture destroyed or kept something (destroyed "
                        + saved.isPlanetDestroyed(moon.id()) + ", remains "
                        + CelestialEnd.remains(server).size() + ")");
            }
            pictures = "a picture of a moon's end destroys and keeps nothing";
        }

        // A body unique to this run: struck, noted, kept, restored and dropped, against Noea's
        // DeepSpaceSavedData so the mixin is exercised too.
        long id = 0xe2d0f7e57L ^ System.nanoTime();
        // id mixes a fixed constant with nanoTime, so each run gets an id unlikely to match a real
        // body or an earlier run.
        DeepSpacePlanetEntity body = (DeepSpacePlanetEntity) DeepSpaceEntities.PLANET.get()
                .m_20615_(space);
        if (body == null) {
            fails.add("no planet entity could be made");
            return pictures;
        }
        // The values 4711, 2 and 1 given here reappear below as the expected seed, palette and
        // kind of the remains.
        body.configure(id, 4711L, 3, 2, 1.0e9, 1);
        body.m_6027_(3.0e6, 100.0, 3.0004e6);
        // Everything the try block does is undone in finally, so a failed check or a throw still
        // leaves no remains, destroyed flag or entity behind.
        try {
            // A strike on a body that hangs nowhere keeps nothing.
            CelestialEnd.struck(actor, body);
            if (CelestialEnd.remainsOf(server, id) != null) {
                fails.add("a body that hangs nowhere left remains");
            }
            // A blow is noted once, however often it is reported.
            CelestialEnd.note(actor, body);
            // The second note must not add a second record: the count must be exactly startRemains
            // + 1.
            CelestialEnd.note(actor, body);
            CelestialEnd.Remains remains = CelestialEnd.remainsOf(server, id);
            if (remains == null || CelestialEnd.remains(server).size() != startRemains + 1) {
                fails.add("a blow was not noted, or more than once ("
                        + CelestialEnd.remains(server).size() + " remains, " + startRemains
                        + " before)");
            } else {
                // rl is the length of the recorded direction (sx, sy, sz) and must be within 0.01
                // of 1; (0.6, 0, -0.8), for example, gives exactly 1.
                double rl = Math.sqrt(remains.sx() * remains.sx() + remains.sy() * remains.sy()
                        + remains.sz() * remains.sz());
                if (remains.kind() != 1 || remains.palette() != 2
                        || remains.seed() != 4711L
                        || !remains.destroyer().equals("[cysator-end-test]")
                        || Math.abs(rl - 1.0) > 0.01 || remains.name().isBlank()
                        || remains.radius() <= 0f) {
                    fails.add("the remains do not say what was destroyed, by whom and where the "
                            + "blow fell: " + remains);
                }
            }

            // Restoring the body in Noea's saved data lets its remains go at once.
            saved.markPlanetDestroyed(id);
            // restorePlanet must report success, and the remains must be gone right after, with no
            // sync in between.
            if (!saved.restorePlanet(id) || CelestialEnd.remainsOf(server, id) != null) {
                fails.add("Noea's restorePlanet did not let the remains go (is mixin/"
                        + "EndRestoreMixin applied?)");
            }
            // The body is no longer destroyed, so remains of it are dropped.
            CelestialEnd.note(actor, body);
            // sync runs after the fresh note, so the no-longer-destroyed body is dropped from the
            // list before the check.
            CelestialEnd.sync(actor);
            if (CelestialEnd.remainsOf(server, id) != null) {
                fails.add("remains of a body that is not destroyed stayed in the list");
            }

            // Granting the rewards of a body that hangs nowhere keeps it paid and leaves no remains.
            CelestialRewards.markPaid(server, id);
            // Marked paid first, then granted; afterwards the paid flag must still hold and no
            // remains may exist.
            CelestialRewards.grant(actor, body);
            if (!CelestialRewards.hasPaid(server, id)
                    || CelestialEnd.remainsOf(server, id) != null) {
                fails.add("granting the rewards of a body that hangs nowhere left remains");
            }
        } finally {
            // Cleanup runs even on failure: the remains are let go, the destroyed flag is cleared
            // and m_146870_ is called on the entity.
            CelestialEnd.restored(id);
            saved.restorePlanet(id);
            body.m_146870_();
        }
        // Checked after cleanup, so the count must be back at the baseline.
        if (CelestialEnd.remains(server).size() != startRemains) {
            fails.add("the self-test left remains behind");
        }

        // Earth is refused as protected, and is not touched.
        DeepSpacePlanetEntity earth = (DeepSpacePlanetEntity) DeepSpaceEntities.PLANET.get()
                .m_20615_(space);
        if (earth != null) {
            // destroy must return the string protected for this id and leave it not destroyed in
            // the saved data.
            earth.configure(4990360384047042373L, 1L, 5, 0, 1.0e9, 0);
            String refused = CelestialEnd.destroy(actor, earth);
            if (!"protected".equals(refused) || saved.isPlanetDestroyed(
                    4990360384047042373L)) {
                fails.add("a test destruction of Earth was not refused as protected: " + refused);
            }
            // The test Earth entity gets the same m_146870_ call once the check is done.
            earth.m_146870_();
        }

        // Fixed text joined to the picture sentence, printed only when no stage failed.
        return pictures + "; a blow is noted once with its destroyer and where it fell; Noea's "
                + "restorePlanet lets the remains go at once; remains of a body no longer "
                + "destroyed are dropped; a body that hangs nowhere leaves none; Earth is refused";
    }
}
