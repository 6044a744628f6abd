/*
 * Runs the black-hole-fall self-test once against a live server, then logs either one summary line
 * or the list of everything that failed. run calls four checks in a fixed order, like the pod
 * journeys' test: the client's fall script is stepped in 10 ms frames for the whole and the brief
 * fall, the two fall packets are sent through a byte buffer and read back, the fall's sounds are
 * read for silence and its shaders for the dials the client sets, and BlackHoleRift's rules are
 * driven on a fake player in deep space. Every check appends its failures to one shared problems
 * list. Any exception aborts the whole run with a single error line instead.
 */
package com.cysator.dev;

import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.cysator.CysaTor;
import com.cysator.client.blackhole.FallScript;
import com.cysator.command.PlayerSwitches;
import com.cysator.multiverse.BlackHoleRift;
import com.cysator.multiverse.MultiverseService;
import com.cysator.net.BlackHoleRiftS2CPacket;
import com.cysator.net.FallSeenS2CPacket;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.living.LivingAttackEvent;

/**
 * Self-test of the fall through a black hole: the client's camera script is computed frame by
 * frame and read, the packets are sent through a buffer, the sounds and shaders are read as
 * TravelChecks reads its own, and the server's rules for a fall are exercised on a fake player in
 * deep space.
 */
public final class BlackHoleChecks {

    private BlackHoleChecks() {}

    /** The sounds the client plays through a fall; each must be a sound event of sounds.json. */
    private static final String[] SOUNDS = {
        "bh_capture", "bh_drone", "bh_rush", "bh_tidal", "bh_horizon", "bh_void",
        "bh_interior", "bh_ring", "bh_eject", "bh_exit"};

    /**
     * The uniforms BlackHoleRiftClient sets for cinema_plunge, with ScreenSize and Time from
     * CinemaShaders.fullscreen; checked as TravelChecks checks its own shaders.
     */
    private static final String[] PLUNGE = {
        "ScreenSize", "Time", "ViewX", "ViewY", "ViewZ", "ViewTan", "World", "Clock", "CamPos", "CamFwd",
        "CamUp", "TanFov", "Fall", "Tidal", "Drift", "Debris", "Exposure", "Quality", "Fade"};

    /** The same for cinema_throat. */
    private static final String[] THROAT = {
        "ScreenSize", "Time", "Progress", "TanFov", "ColorA", "ColorB", "Kind", "Seed", "Air", "SunDir",
        "WorldSize", "Sway", "Iris", "Exposure", "Fade"};

    /**
     * Checks add to problems without stopping each other. Only a thrown Throwable ends the run
     * early, logged with its stack trace, so a partly run test never prints the success summary.
     */
    public static void run(MinecraftServer server) {
        var problems = new ArrayList<String>();
        String script, rules;
        try {
            script = script(problems);
            wire(problems);
            resources(problems);
            rules = rules(server, problems);
        } catch (Throwable e) {
            CysaTor.LOGGER.error("[SelfTest] Black-hole fall could not be exercised: {}", e.toString(), e);
            return;
        }
        if (problems.isEmpty()) {
            CysaTor.LOGGER.info("[SelfTest] Black-hole fall: {}; the packets survive the wire; "
                + "none of the {} sounds of a fall is silent, and the plunge and throat shaders declare every dial "
                + "the client sets; {}",
                script, SOUNDS.length, rules);
        } else {
            CysaTor.LOGGER.error("[SelfTest] Black-hole fall: {}", problems);
        }
    }

    /** False at the first NaN or infinite value. */
    private static boolean finite(float... values) {
        for (float v : values) {
            if (Float.isNaN(v) || Float.isInfinite(v)) return false;
        }
        return true;
    }

    /** Whether a dial stays within 0..1. */
    private static boolean unit(float v) {
        return v >= 0f && v <= 1f;
    }

    /** The fall's camera script, run frame by frame for the whole fall and the brief one. */
    private static String script(List<String> problems) {
        var told = new StringBuilder();
        for (boolean brief : new boolean[] {false, true}) {
            int ticks = brief ? BlackHoleRift.BRIEF : BlackHoleRift.FULL;
            String which = brief ? "the brief fall" : "the whole fall";
            // The viewer stands nine radii out, a little above the disc, looking along -z.
            var script = new FallScript(ticks * 50f, brief, new float[] {0f, 0.8f, 9f},
                new float[] {0f, 0f, -1f}, new float[] {0f, 1f, 0f}, 0.7f);
            var f = new FallScript.Frame();

            // The first frame is the viewer where they stood: caught, no bars yet.
            script.at(0f, f);
            if (f.stage != 0 || f.bars > 0.001f || f.fall > 0.001f || f.title > 0f) {
                problems.add(which + ": its first frame is not the viewer where they stood (stage " + f.stage
                    + ", bars " + f.bars + ", fall " + f.fall + ")");
            }
            if (!(script.caughtEnd < script.skimEnd && script.skimEnd < script.plungeEnd
                    && script.plungeEnd < script.length)) {
                problems.add(which + ": its stages are out of order (" + script.caughtEnd + ", "
                    + script.skimEnd + ", " + script.plungeEnd + " of " + script.length + " ms)");
            }
            int lastStage = 0;
            float lastFall = 0f, lastRadius = Float.MAX_VALUE;
            for (float t = 0f; t <= script.length + 800f; t += 10f) {
                script.at(t, f);
                if (!finite(f.fall, f.rush, f.hum, f.progress, f.radius, f.readout, f.bars, f.world,
                        f.tanFov, f.tidal, f.debris, f.exposure, f.swayX, f.swayY, f.title,
                        f.pos[0], f.pos[1], f.pos[2], f.fwd[0], f.fwd[1], f.fwd[2])) {
                    problems.add(which + ": a dial is not a number at " + t + " ms");
                    break;
                }
                // Stages follow one another, never back and never two at once.
                if (f.stage < lastStage || f.stage > lastStage + 1) {
                    problems.add(which + ": stage " + lastStage + " is followed by stage " + f.stage + " at " + t + " ms");
                    break;
                }
                // The fall only goes on.
                if (f.fall < lastFall - 0.0001f) {
                    problems.add(which + ": the fall goes back at " + t + " ms (" + lastFall + " to " + f.fall + ")");
                    break;
                }
                // From the plunge on, the viewer never rises away from the hole.
                if (f.stage >= 2 && f.radius > lastRadius + 0.0001f) {
                    problems.add(which + ": the viewer rises from the hole at " + t + " ms (" + lastRadius
                        + " to " + f.radius + " radii)");
                    break;
                }
                if (!unit(f.bars) || !unit(f.world) || !unit(f.readout) || !unit(f.fall) || !unit(f.title)) {
                    problems.add(which + ": a dial leaves its range at " + t + " ms");
                    break;
                }
                // The destination is named only once the fall is out.
                if (f.title > 0f && f.stage != 4) {
                    problems.add(which + ": the destination is named before the fall is out, at " + t + " ms");
                    break;
                }
                lastStage = f.stage;
                lastFall = f.fall;
                lastRadius = f.stage >= 2 ? f.radius : Float.MAX_VALUE;
            }
            // Through the horizon during the plunge.
            float horizon = script.horizonAt();
            script.at(horizon - 20f, f);
            float before = f.radius;
            script.at(horizon + 20f, f);
            float after = f.radius;
            if (horizon <= script.skimEnd || horizon >= script.plungeEnd || before <= 1f || after >= 1f) {
                problems.add(which + ": the horizon is not crossed in the plunge (at " + horizon + " ms, "
                    + before + " to " + after + " radii)");
            }
            // Out at the end: no bars, the destination named.
            script.at(script.length + 700f, f);
            if (f.stage != 4 || f.bars > 0.001f || f.title < 0.99f) {
                problems.add(which + ": the picture is not handed back at its end (stage " + f.stage
                    + ", bars " + f.bars + ", title " + f.title + ")");
            }
            if (told.length() > 0) told.append(", ");
            told.append(String.format(Locale.ROOT, "%s %.1f s (caught %.2f, skim %.2f, plunge %.2f, horizon at %.2f)",
                which, script.length / 1000f, script.caughtEnd / 1000f,
                (script.skimEnd - script.caughtEnd) / 1000f, (script.plungeEnd - script.skimEnd) / 1000f,
                horizon / 1000f));
        }
        // Time runs slower near the hole, and the readout is off inside it and far out.
        float near = FallScript.dilation(2f);
        if (FallScript.dilation(1f) != -1f || FallScript.dilation(10f) != -1f
                || Math.abs(near - (float) Math.sqrt(2.0)) > 0.001f || FallScript.dilation(5f) >= near) {
            problems.add("the time dilation is wrong (" + near + " at two radii)");
        }
        return "the fall is written whole: " + told
            + "; the stages follow in order, the fall never goes back, the viewer only sinks from the plunge on,"
            + " the horizon is crossed in the plunge and the picture is handed back at the end";
    }

    /** Each packet must come back from the buffer as it went in. */
    private static void wire(List<String> problems) {
        // A name longer than the wire takes is cut to 120 characters; light goes as floats.
        String name = "n".repeat(130);
        var to = new BlackHoleRiftS2CPacket.Destination(7, 123456789L, -42L, 3, 0x00AA33, name, 88.5f,
            new Vec3(-1200.5, 96.0, 90_000.25), new Vec3(-900.0, 120.5, 90_100.0), new Vec3(0.6, 0.0, -0.8));
        var sent = BlackHoleRiftS2CPacket.begin(new Vec3(10.5, 64.0, -3.25), BlackHoleRift.FULL, to);
        var buf = new FriendlyByteBuf(Unpooled.buffer());
        sent.encode(buf);
        var read = new BlackHoleRiftS2CPacket(buf);
        var d = read.destination();
        if (buf.readableBytes() != 0 || read.phase() != BlackHoleRiftS2CPacket.BEGIN
                || read.x() != 10.5 || read.y() != 64.0 || read.z() != -3.25 || read.ticks() != BlackHoleRift.FULL
                || d.universe() != 7 || d.planet() != 123456789L || d.seed() != -42L || d.kind() != 3
                || d.palette() != 0x00AA33 || !d.name().equals(name.substring(0, 120)) || d.radius() != 88.5f
                || !d.centre().equals(to.centre()) || !d.vantage().equals(to.vantage())
                || Math.abs(d.light().f_82479_ - 0.6) > 1e-6 || Math.abs(d.light().f_82481_ + 0.8) > 1e-6) {
            problems.add("the beginning of a fall does not survive the wire (" + d + ")");
        }
        buf.release();
        // The bodiless phases carry nothing but their phase.
        for (var bare : new BlackHoleRiftS2CPacket[] {BlackHoleRiftS2CPacket.end(), BlackHoleRiftS2CPacket.cancel()}) {
            buf = new FriendlyByteBuf(Unpooled.buffer());
            bare.encode(buf);
            var back = new BlackHoleRiftS2CPacket(buf);
            if (buf.readableBytes() != 0 || back.phase() != bare.phase()
                    || back.destination() != BlackHoleRiftS2CPacket.Destination.NONE) {
                problems.add("phase " + bare.phase() + " of a fall does not survive the wire");
            }
            buf.release();
        }
        // What watchers are told.
        var seen = new FallSeenS2CPacket(4711, FallSeenS2CPacket.ARRIVED, new Vec3(-3.5, 120.25, 90_000.0));
        buf = new FriendlyByteBuf(Unpooled.buffer());
        seen.encode(buf);
        var heard = new FallSeenS2CPacket(buf);
        if (buf.readableBytes() != 0 || heard.entity() != 4711 || heard.phase() != FallSeenS2CPacket.ARRIVED
                || !heard.place().equals(seen.place())) {
            problems.add("what watchers of a fall are told does not survive the wire");
        }
        buf.release();
    }

    /** Reads a classpath resource in full; missing or unreadable gives null. */
    private static byte[] resource(String path) {
        try (InputStream in = CysaTor.class.getResourceAsStream(path)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Every sound of a fall is an event of sounds.json whose files exist and are not silent (as
     * TravelChecks reads its own: under 8000 bytes is silent); both shaders declare the client's dials.
     */
    private static void resources(List<String> problems) {
        byte[] json = resource("/assets/cysator/sounds.json");
        if (json == null) {
            problems.add("sounds.json is missing");
        } else {
            JsonObject events = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
            for (String sound : SOUNDS) {
                if (!events.has(sound)) {
                    problems.add("the sound " + sound + " is not in sounds.json");
                    continue;
                }
                for (var entry : events.getAsJsonObject(sound).getAsJsonArray("sounds")) {
                    // An entry is a name or an object with a name, e.g. "cysator:bh_drone".
                    String file = entry.isJsonObject() ? entry.getAsJsonObject().get("name").getAsString()
                        : entry.getAsString();
                    String path = file.substring(file.indexOf(':') + 1);
                    byte[] ogg = resource("/assets/cysator/sounds/" + path + ".ogg");
                    if (ogg == null) {
                        problems.add("the sound " + sound + " names " + file + ", which is missing");
                    } else if (ogg.length < 8_000) {
                        problems.add("the sound " + sound + " is silent (" + file + ", " + ogg.length + " bytes)");
                    }
                }
            }
        }
        TravelChecks.declared("cinema_plunge", PLUNGE, problems);
        TravelChecks.declared("cinema_throat", THROAT, problems);
    }

    /** The fall's rules, on a fake player in deep space. */
    private static String rules(MinecraftServer server, List<String> problems) {
        // A hole ahead of a player who is not in deep space cannot be made.
        FakePlayer outside = FakePlayerFactory.get(server.m_129783_(),
            new GameProfile(UUID.fromString("b1ac0001-0e0a-4f11-9a0c-0b1ac4001e01"), "[cysator-hole-outside]"));
        if (BlackHoleRift.conjure(outside, 150) != null) {
            problems.add("a black hole was made outside deep space");
        }
        ServerLevel space = server.m_129880_(DeepSpaceTravel.SPACE);
        if (space == null) {
            return "the fall itself was not exercised (no deep space here)";
        }
        FakePlayer faller = FakePlayerFactory.get(space,
            new GameProfile(UUID.fromString("b1ac0002-0e0a-4f11-9a0c-0b1ac4001e02"), "[cysator-hole-fall]"));
        // Fake players are shared per profile, so what an earlier run saved is cleared first.
        faller.getPersistentData().m_128473_("PlayerPersisted");
        faller.m_7678_(4200.5, 140.0, 4200.5, 0.0F, 0.0F);
        faller.m_21153_(faller.m_21233_());
        BlackHoleRift.forget(faller);
        faller.m_20242_(false);
        try {
            // The length follows the player's switch: whole until seen, then brief; or as chosen.
            PlayerSwitches.setBlackHoleSeen(faller, false);
            int[][] lengths = {
                {PlayerSwitches.FALL_FIRST, BlackHoleRift.FULL}, {PlayerSwitches.FALL_FULL, BlackHoleRift.FULL},
                {PlayerSwitches.FALL_BRIEF, BlackHoleRift.BRIEF}, {PlayerSwitches.FALL_OFF, BlackHoleRift.PLAIN}};
            for (int[] row : lengths) {
                PlayerSwitches.setBlackHoleFall(faller, row[0]);
                if (BlackHoleRift.length(faller) != row[1]) {
                    problems.add("a fall for switch " + row[0] + " lasts " + BlackHoleRift.length(faller)
                        + " ticks, not " + row[1]);
                }
            }
            PlayerSwitches.setBlackHoleFall(faller, PlayerSwitches.FALL_FIRST);
            // The picture alone moves nobody.
            if (!BlackHoleRift.preview(faller, PlayerSwitches.FALL_FULL) || BlackHoleRift.falling(faller)) {
                problems.add("the picture of a fall took the player");
            }
            Vec3 hole = faller.m_20182_().m_82520_(0.0, 0.0, 200.0);
            int here = MultiverseService.here(faller);
            if (!BlackHoleRift.fall(faller, hole)) {
                return "the rules of a fall's length hold; the fall itself was not exercised (no world of another universe to fall towards)";
            }
            var pick = BlackHoleRift.leadsTo(faller);
            if (!BlackHoleRift.falling(faller) || BlackHoleRift.ticksOf(faller) != BlackHoleRift.FULL
                    || !faller.m_20068_() || pick == null) {
                problems.add("a first fall is not held weightless for the whole fall (" + BlackHoleRift.ticksOf(faller) + " ticks)");
                return "the fall did not begin as it should";
            }
            if (pick.universe() == here || !pick.planet().landable()) {
                problems.add("a fall from Universe " + here + " leads to " + pick.planet().name()
                    + " in Universe " + pick.universe());
            }
            // One fall at a time, no picture over it, and nothing harms the traveller.
            if (BlackHoleRift.fall(faller, hole) || BlackHoleRift.preview(faller, PlayerSwitches.FALL_BRIEF)) {
                problems.add("a second fall, or a picture, was begun over a running fall");
            }
            var blow = new LivingAttackEvent(faller, faller.m_269291_().m_269341_(), 50f);
            if (!MinecraftForge.EVENT_BUS.post(blow)) {
                problems.add("a falling traveller can be hurt");
            }
            // The jump sets the traveller down facing the world, three of its radii out.
            var vantage = BlackHoleRift.vantage(server, pick.planet());
            double out = vantage.eye().m_82554_(vantage.centre()) / vantage.radius();
            if (Math.abs(out - 3.0) > 0.01 || Math.abs(vantage.light().m_82553_() - 1.0) > 1e-6) {
                problems.add("the traveller is set down " + out + " radii from the world, not three");
            }
            if (!BlackHoleRift.skip(faller) || !PlayerSwitches.blackHoleSeen(faller) || !BlackHoleRift.falling(faller)
                    || faller.m_20182_().m_82554_(vantage.eye()) > faller.m_20192_() + 0.5) {
                problems.add("the jump did not set the traveller down before the world (at " + faller.m_20182_()
                    + ", eye " + vantage.eye() + ")");
            }
            if (BlackHoleRift.skip(faller)) {
                problems.add("a fall that had jumped was skipped again");
            }
            BlackHoleRift.forget(faller);
            if (BlackHoleRift.falling(faller) || faller.m_20068_()) {
                problems.add("a forgotten fall left the traveller without their weight");
            }
            // Once seen, the first-time switch gives the brief fall; off gives the plain wait, which has nothing to skip.
            if (BlackHoleRift.length(faller) != BlackHoleRift.BRIEF) {
                problems.add("a fall once seen is not brief (" + BlackHoleRift.length(faller) + " ticks)");
            }
            PlayerSwitches.setBlackHoleFall(faller, PlayerSwitches.FALL_OFF);
            if (!BlackHoleRift.fall(faller, hole) || BlackHoleRift.ticksOf(faller) != BlackHoleRift.PLAIN
                    || BlackHoleRift.skip(faller)) {
                problems.add("a fall for a player who chose none is not a plain wait of " + BlackHoleRift.PLAIN + " ticks");
            }
            return String.format(Locale.ROOT, "a fall is whole (%d ticks) until seen and brief (%d) after, %d when off; "
                    + "the picture moved nobody; a fall from Universe %d led to %s in Universe %d, held the traveller weightless "
                    + "and unharmed, refused a second fall, and its jump set them down %.1f radii from the world; "
                    + "a forgotten fall gave their weight back",
                BlackHoleRift.FULL, BlackHoleRift.BRIEF, BlackHoleRift.PLAIN, here, pick.planet().name(),
                pick.universe(), out);
        } finally {
            BlackHoleRift.forget(faller);
            faller.m_20242_(false);
            faller.m_21153_(faller.m_21233_());
            faller.getPersistentData().m_128473_("PlayerPersisted");
        }
    }
}
