/*
 * Runs the pod-travel self-test once against a live server, then logs either one summary line or
 * the list of everything that failed. run calls six checks in a fixed order. The client's fold and
 * voyage scripts are stepped in 10 ms frames, three packet types are sent through a byte buffer
 * and read back, sound and shader assets are read from the classpath, and the server's jump and
 * voyage rules are driven on fake players. Every check appends its failures to one shared problems
 * list, and four of them also return a clause of the summary. Any exception aborts the whole run
 * with a single error line instead.
 */
package com.cysator.dev;

import com.butterjaffa.noeabosses.DeepSpaceEvents;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.cysator.CysaTor;
import com.cysator.client.travel.VoyageScript;
import com.cysator.client.travel.WormholeScript;
import com.cysator.command.PlayerSwitches;
import com.cysator.multiverse.Multiverse;
import com.cysator.multiverse.PodUniverseJump;
import com.cysator.multiverse.PodVoyage;
import com.cysator.net.PodJumpS2CPacket;
import com.cysator.net.PodVoyageS2CPacket;
import com.cysator.net.TravelSeenS2CPacket;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Self-test of the pod journeys: the client's scripts for the fold and the voyage are
 * computed frame by frame and read, the packets are sent through a buffer, the sounds and
 * shaders are looked up, and the server's rules for jumps and voyages are exercised on
 * fake players.
 */
public final class TravelChecks {

    private TravelChecks() {}

    /**
     * Sound names checked by resources. Each must exist at /assets/cysator/sounds/<name>.ogg, and
     * the array's length is quoted in the success summary.
     */
    private static final String[] SOUNDS = {
        "travel_spool", "travel_tick", "travel_mouth", "travel_plunge", "travel_tunnel",
        "travel_strain", "travel_fork", "travel_exit", "travel_streak", "travel_arrive",
        "travel_seal", "travel_lift", "travel_punch", "travel_ring", "travel_cruise",
        "travel_shield", "travel_crash", "travel_steam"};

    /**
     * Uniforms the client sets for travel_wormhole. declared requires this set and the .json's
     * uniform list to match exactly, in both directions, and every name to appear in the .fsh.
     */
    private static final String[] WORMHOLE = {
        "ScreenSize", "Time", "TanFov", "Center", "World", "Spool", "Open", "Near",
        "Far", "Length", "Travel", "Speed", "Bend", "Stress", "Iris", "HomeA",
        "HomeB", "DestA", "DestB", "Sway", "Exposure", "Fade", "Seed", "Quality"};

    /**
     * The same contract for travel_entry; SHIMMER below serves travel_shimmer.
     */
    private static final String[] ENTRY = {
        "ScreenSize", "Time", "Center", "Burn", "Heat", "Seed"};

    private static final String[] SHIMMER = {
        "ScreenSize", "Time", "Center", "Radii", "Flow", "Strength"};

    /**
     * Checks add to problems without stopping each other. Only a thrown Throwable ends the run
     * early, logged with its stack trace, so a partly run test never prints the success summary.
     * The four summary strings are logged only when problems is empty.
     */
    public static void run(MinecraftServer server) {
        var problems = new ArrayList<String>();
        String way, acts, rules, voyage;
        try {
            way = wormholeScript(problems);
            acts = voyageScript(problems);
            wire(problems);
            resources(problems);
            rules = jumpRules(server, problems);
            voyage = voyageRules(server, problems);
        } catch (Throwable e) {
            CysaTor.LOGGER.error("[SelfTest] Pod journeys could not be exercised: {}", e.toString(), e);
            return;
        }
        if (problems.isEmpty()) {
            CysaTor.LOGGER.info("[SelfTest] Pod journeys: {}; {}; "
                + "the packets survive the wire; travel_wormhole and travel_entry declare every dial "
                + "the client sets and Minecraft's own blend block, and none of the {} travel sounds is silent; "
                + "{}; {}",
                way, acts, SOUNDS.length, rules, voyage);
        } else {
            CysaTor.LOGGER.error("[SelfTest] Pod journeys: {}", problems);
        }
    }

    /**
     * Returns false at the first NaN or infinite value. With no arguments it returns true. The
     * frame loops use it to stop at the first unusable dial, so later checks do not pile up
     * follow-on failures.
     */
    private static boolean finite(float... values) {
        for (float v : values) {
            if (Float.isNaN(v) || Float.isInfinite(v)) return false;
        }
        return true;
    }

    // The way through the fold, run frame by frame for each kind of jump.
    private static String wormholeScript(List<String> problems) {
        // Each row is {ticks, kind, label}. Ticks become milliseconds at 50 ms per tick, so the
        // whole jump runs 200 × 50 = 10000 ms and the voyage's fold 32 × 50 = 1600 ms.
        var kinds = new Object[][] {
            {200, WormholeScript.Kind.WHOLE, "the whole jump"},
            {80, WormholeScript.Kind.BRIEF, "the brief jump"},
            {70, WormholeScript.Kind.HOP, "the fold inside a universe"},
            {32, WormholeScript.Kind.VOYAGE, "the fold inside a brief voyage"}
        };
        var told = new StringBuilder();
        for (Object[] k : kinds) {
            int ticks = (Integer) k[0];
            WormholeScript.Kind kind = (WormholeScript.Kind) k[1];
            String which = (String) k[2];
            float length = ticks * 50f;
            var script = new WormholeScript(kind, length, 3.37f);
            var f = new WormholeScript.Frame();

            // What the server tells those who watch must be where the pod goes into the mouth.
            if (kind != WormholeScript.Kind.VOYAGE
                    && Math.abs(script.mouthEnd / script.length - PodUniverseJump.mouthShare(ticks)) > 0.001f) {
                problems.add(which + ": the pod goes into the mouth at " + (script.mouthEnd / script.length)
                    + " of the way, the server tells those who watch at " + PodUniverseJump.mouthShare(ticks));
            }

            // The first frame is the eye's own view.
            script.at(0f, -1f, f);
            if (f.stage != 0 || f.bars > 0.001f || f.pod > 0.001f || f.spool > 0.001f
                    || f.travel != 0f || Math.abs(f.fov - 1f) > 0.001f) {
                problems.add(which + ": its first frame is not the eye's own view (bars " + f.bars
                    + ", pod " + f.pod + ", spool " + f.spool + ", fov " + f.fov + ")");
            }

            float wait = 600f;
            // Stepping runs past length, the 600 ms wait, the exit tail and 200 ms more, so the
            // last frame falls after the tail and the end checks see the finished picture. For the
            // whole jump with a tail of T ms that is 10800 + T ms.
            float end = length + wait + script.tail() + 200f;
            float lastTravel = 0f, lastFov = 1f;
            int lastStage = 0, lastCount = 0, pulses = 0;
            float titled = 0f;
            for (float t = 0f; t <= end; t += 10f) {
                // The exit begins 600 ms after the way's length has run.
                float exit = t >= length + wait ? t - length - wait : -1f;
                script.at(t, exit, f);

                // NaN fails every comparison, so without this guard a broken dial could slip past
                // all the range checks below. The loop stops at the first bad frame, and f keeps
                // that frame for the end checks.
                if (!finite(f.u, f.spool, f.open, f.near, f.far, f.travel, f.speed, f.bendX, f.bendY,
                        f.stress, f.iris, f.swayX, f.swayY, f.exposure, f.fov, f.pod, f.shudder,
                        f.engine, f.drop, f.ring, f.flash, f.bars, f.title, f.rush, f.strain)) {
                    problems.add(which + ": a dial is not a number at " + t + " ms");
                    break;
                }
                // Only a voyage's fold may go straight from stage 3 to stage 5.
                boolean skipsSettle = kind == WormholeScript.Kind.VOYAGE
                    && lastStage == 3 && f.stage == 5;
                if (f.stage < lastStage || f.stage > lastStage + 1 && !skipsSettle) {
                    problems.add(which + ": stage " + lastStage + " is followed by stage " + f.stage + " at " + t + " ms");
                }
                // The pod never goes back.
                if (f.travel < lastTravel - 0.001f) {
                    problems.add(which + ": the pod goes backwards at " + t + " ms ("
                        + lastTravel + " to " + f.travel + ")");
                }
                // And never leaps: two frames ten milliseconds apart are almost the same.
                if (Math.abs(f.fov - lastFov) > 0.04f) {
                    problems.add(which + ": the field of view leaps at " + t + " ms (" + lastFov + " to " + f.fov + ")");
                }
                // The mouth lies 14 radii ahead less the pod's travel; the far end is never behind the pod.
                if (Math.abs(f.near - (14f - f.travel)) > 0.001f || f.far < 0f) {
                    problems.add(which + ": the mouth or the far end is not where the pod's way puts it at " + t + " ms");
                }
                // The title may show only while the frame is in stage 2.
                if (f.title > 0f && f.stage != 2) {
                    problems.add(which + ": the title shows outside the transit, at " + t + " ms");
                }
                // bars, open and iris must stay within 0..1. flash has only an upper bound.
                if (f.bars < 0f || f.bars > 1f || f.open < 0f || f.open > 1f || f.iris < 0f || f.iris > 1f || f.flash > 1f) {
                    problems.add(which + ": a dial leaves its range at " + t + " ms");
                }
                // A pulse is counted each time count changes to a positive value. A change to 0 is
                // not counted, so 0→1→2→3 gives three, and 1→0→1 counts the second 1 again.
                if (f.count != lastCount && f.count > 0) pulses++;
                // titled adds 10 ms for every frame whose title is above 0.5, approximating how
                // long the destination is legible. Below it must reach 2500 ms for the whole jump
                // and 1000 ms for the brief one.
                titled += f.title > 0.5f ? 10f : 0f;
                lastCount = f.count;
                lastStage = f.stage;
                lastTravel = f.travel;
                lastFov = f.fov;
            }

            // When its tail has run the picture is gone.
            if (lastStage != 5 || f.bars > 0.001f || f.pod > 0.001f) {
                problems.add(which + ": the picture is not gone when its tail has run (stage "
                    + lastStage + ", bars " + f.bars + ", pod " + f.pod + ")");
            }

            // The drive pulses three times as it spools.
            if (pulses != 3) {
                problems.add(which + ": the drive pulses " + pulses + " times as it spools, not three");
            }
            // As the transit begins the pod is in the mouth.
            script.at(script.mouthEnd, -1f, f);
            if (Math.abs(f.near) > 0.02f || f.stage != 2) {
                problems.add(which + ": the pod is " + f.near + " radii from the mouth as the transit begins");
            }
            // From the jump on, the far end waits 3.2 radii ahead of the pod for the far side.
            script.at(length, -1f, f);
            float atJump = f.far;
            script.at(length + 4000f, -1f, f);
            if (Math.abs(atJump - 3.2f) > 0.02f || Math.abs(f.far - 3.2f) > 0.02f
                    || f.stage != 2 || f.iris > 0f) {
                problems.add(which + ": the far end does not wait ahead of the pod for the far side (" + atJump
                    + " radii at the jump, " + f.far + " four seconds on)");
            }
            if (kind == WormholeScript.Kind.WHOLE && titled < 2500f) {
                problems.add(which + ": where it leads is named for " + titled + " ms only");
            }
            if (kind == WormholeScript.Kind.BRIEF && titled < 1000f) {
                problems.add(which + ": where it leads is named for " + titled + " ms only");
            }
            // Builds one clause per kind. Spool is 0..spoolEnd, mouth is spoolEnd..mouthEnd, and
            // transit is mouthEnd..length, each in seconds, followed by the exit tail.
            if (told.length() > 0) told.append(", ");
            told.append(String.format(Locale.ROOT,
                "%s %.1f s (spool %.2f, mouth %.2f, transit %.2f) + %.2f s out",
                which, length / 1000f, script.spoolEnd / 1000f,
                (script.mouthEnd - script.spoolEnd) / 1000f,
                (length - script.mouthEnd) / 1000f, script.tail() / 1000f));
        }

        // At the tick a fold moves the pod, the picture must be all tube.
        var script = new WormholeScript(WormholeScript.Kind.HOP, 3500f, 1f);
        var f = new WormholeScript.Frame();
        script.at(PodUniverseJump.foldMoveAt() * 50f, -1f, f);
        if (f.stage != 2 || f.near > -4f || f.far < 8f) {
            problems.add("a fold moves the pod at tick " + PodUniverseJump.foldMoveAt()
                + ", when the picture is not all tube (stage " + f.stage + ", the mouth "
                + f.near + " radii ahead, the far end " + f.far + ")");
        }
        return "the way through the fold is written whole: " + told
            + "; the stages follow in order, the pod never goes back, the view never leaps, "
            + "the drive pulses three times, the pod is in the mouth as the transit begins "
            + "(when the server makes it a streak for those who watch), the far end waits for the far side";
    }

    /**
     * Drives a voyage's three acts twice: brief (mode 0, full false) and full (mode 1, full true).
     * Each act runs in 10 ms frames against the lengths PodVoyage gives. Returns the summary
     * clause with the brief and full totals.
     */
    private static String voyageScript(List<String> problems) {
        // The take-off, the flight with and without a fold, and the landing, brief and full.
        for (boolean full : new boolean[] {false, true}) {
            int mode = full ? 1 : 0;
            String which = full ? "the full voyage" : "the brief voyage";
            float launch = PodVoyage.launchTicks(mode) * 50f;
            // Heights of open air above the pod. Only 160 (open sky) and 6 (roof) have end checks
            // below; 60 is held only to the per-frame rules.
            for (int climb : new int[] {160, 60, 6}) {
                var f = new VoyageScript.Lift();
                int lastShot = 0;
                float lastRise = 0f;
                for (float t = 0f; t <= launch; t += 10f) {
                    VoyageScript.lift(t, launch, full, climb, f);
                    if (!finite(f.rise, f.glow, f.shake, f.dust, f.seal, f.sincePunch, f.fov, f.black, f.bars, f.flash)) {
                        problems.add(which + ": a dial of the take-off is not a number at " + t + " ms");
                        break;
                    }
                    // Shots only go forward.
                    if (f.shot < lastShot) {
                        problems.add(which + ": the take-off goes back from shot " + lastShot + " to shot "
                            + f.shot + " at " + t + " ms");
                    }
                    // After the punch the pod never sinks, and the take-off stays in range.
                    if (f.sincePunch > 0f && f.rise < lastRise - 0.01f) {
                        problems.add(which + ": the pod sinks after the punch at " + t + " ms ("
                            + lastRise + " to " + f.rise + ")");
                    }
                    // rise may reach at most top(climb) + 5. The loop breaks before updating
                    // lastRise and lastShot, so after an out-of-range frame they still hold the
                    // frame before it.
                    if (f.rise < 0f || f.rise > VoyageScript.top(climb) + 5f
                            || f.fov < 0.3f || f.fov > 1.5f) {
                        problems.add(which + ": the take-off leaves its range at " + t + " ms (rise " + f.rise
                            + " under " + climb + " blocks of air, fov " + f.fov + ")");
                        break;
                    }
                    lastShot = f.shot;
                    lastRise = f.rise;
                }
                // The take-off always ends in black.
                if (f.black < 0.999f) {
                    problems.add(which + ": the take-off does not end in black (" + f.black + ")");
                }
                // Under an open sky the pod is gone from the frame; under a roof it
                // is taken by the light where it stands.
                if (climb >= 160 && (lastRise < 300f || lastShot != 2)) {
                    problems.add(which + ": under an open sky the pod ends " + lastRise
                        + " blocks up in shot " + lastShot);
                }
                if (climb < 24 && (lastShot != 0 || f.flash < 0.99f)) {
                    problems.add(which + ": under a roof the pod is not taken by the light where it stands (shot "
                        + lastShot + ", light " + f.flash + ")");
                }
            }

            for (boolean far : new boolean[] {false, true}) {
                // far picks the flight through a fold. PodVoyage may give it more ticks than the
                // near flight.
                float flight = PodVoyage.flightTicks(mode, far) * 50f;
                var f = new VoyageScript.Cruise();
                float lastCourse = 0f;
                boolean folded = false;
                for (float t = 0f; t <= flight; t += 10f) {
                    VoyageScript.cruise(t, flight, full, far, f);
                    if (!finite(f.fade, f.homeX, f.homeY, f.homeR, f.destX, f.destY, f.destR, f.starX, f.starY,
                            f.starR, f.podX, f.podY, f.podSize, f.podHeading, f.podTilt, f.course, f.skyYaw,
                            f.skyPitch, f.entry, f.white, f.bars, f.engine, f.fold, f.foldExit, f.hum)) {
                        problems.add(which + ": a dial of the flight is not a number at " + t + " ms");
                        break;
                    }
                    if (f.course < lastCourse - 0.001f || f.course > 1.001f) {
                        problems.add(which + ": the pod turns back on its course at " + t + " ms ("
                            + lastCourse + " to " + f.course + ")");
                    }
                    // The pod stays in the picture.
                    if (f.podX < 0.05f || f.podX > 0.95f || f.podY < 0.2f || f.podY > 0.8f) {
                        problems.add(which + ": the pod leaves the picture at " + t + " ms ("
                            + f.podX + ", " + f.podY + ")");
                        break;
                    }
                    // A near flight must keep fold below 0 on every frame. Any frame with fold ≥ 0
                    // marks the flight as folded, and folded must equal far at the end.
                    folded |= f.fold >= 0f;
                    lastCourse = f.course;
                }
                // The flight ends in white, through a fold only when the way is far.
                if (f.white < 0.999f || folded != far) {
                    problems.add(which + (far ? " through a fold" : "") + ": the flight ends at white "
                        + f.white + (folded ? " with" : " without") + " a fold");
                }
                // The fold and its opening fit into the flight.
                if (far) {
                    float way = VoyageScript.foldLength(flight, full);
                    float from = VoyageScript.foldFrom(flight, full);
                    var fold = new WormholeScript(WormholeScript.Kind.VOYAGE, way, 1f);
                    if (way < 1600f || from + way + fold.tail() > flight - 250f) {
                        problems.add(which + ": the fold (" + way + " ms from " + from + ", " + fold.tail()
                            + " ms to open) does not fit into a flight of " + flight + " ms");
                    }
                }
            }

            float landing = PodVoyage.landingTicks(mode) * 50f;
            float strike = VoyageScript.strikeAt(landing, full);
            float door = PodVoyage.doorTick(mode) * 50f;
            // The door must open at least 250 ms after the strike and at least 300 ms before the
            // landing ends. With a 3500 ms landing and a strike at 2000, that window is 2250 to
            // 3200.
            if (door < strike + 250f || door > landing - 300f) {
                problems.add(which + ": the door opens at " + door + " ms; the pod strikes at "
                    + strike + " and the landing lasts " + landing);
            }
            // Drop heights in blocks. Each is run with the last argument true; the false case
            // follows the loop.
            for (int drop : new int[] {150, 40, 3}) {
                var f = new VoyageScript.Descent();
                int lastShot = 0;
                // Starting at MAX_VALUE lets the first frame pass the never-rises test whatever
                // its height.
                float lastHeight = Float.MAX_VALUE;
                for (float t = 0f; t <= landing; t += 10f) {
                    VoyageScript.descend(t, landing, full, drop, true, f);
                    if (!finite(f.height, f.heat, f.sinceStrike, f.shake, f.fov, f.bars, f.back, f.white)) {
                        problems.add(which + ": a dial of the landing is not a number at " + t + " ms");
                        break;
                    }
                    // The pod only comes down.
                    if (f.height > lastHeight + 0.01f || f.height < 0f || f.height > drop + 0.1f) {
                        problems.add(which + ": the pod does not simply come down at " + t + " ms ("
                            + lastHeight + " to " + f.height + " of " + drop + ")");
                        break;
                    }
                    if (f.shot < lastShot) {
                        problems.add(which + ": the landing goes back from shot " + lastShot + " to shot "
                            + f.shot + " at " + t + " ms");
                    }
                    // The strike comes at the scripted time, with the pod down.
                    if ((f.sinceStrike >= 0f) != (t >= strike - 0.01f)
                            || f.sinceStrike >= 0f && f.height > 0.001f) {
                        problems.add(which + ": the pod does not strike when the script says (" + t
                            + " ms, " + f.sinceStrike + " since, " + f.height + " up)");
                        break;
                    }
                    lastShot = f.shot;
                    lastHeight = f.height;
                }
                // The landing hands the view back to the eye.
                if (f.back < 0.999f || f.bars > 0.001f || Math.abs(f.fov - 1f) > 0.001f || lastShot != 2) {
                    problems.add(which + ": the landing does not hand the view back (back " + f.back
                        + ", bars " + f.bars + ", fov " + f.fov + ", shot " + lastShot + ")");
                }
            }
            // Evaluated once at the landing's end with drop 0 and the last argument false. It must
            // give shot −1, height 0 and no bars, which is the case the message calls a pod
            // DragonMineZ set down itself.
            var set = new VoyageScript.Descent();
            VoyageScript.descend(landing, landing, full, 0, false, set);
            if (set.shot != -1 || set.height != 0f || set.bars > 0.001f) {
                problems.add(which + ": a pod DragonMineZ set down itself is given shots of its own (shot "
                    + set.shot + ", bars " + set.bars + ")");
            }
        }

        // A whole voyage stays within its bounds, brief and full.
        int brief = PodVoyage.launchTicks(0) + PodVoyage.flightTicks(0, false) + PodVoyage.landingTicks(0);
        int full = PodVoyage.launchTicks(1) + PodVoyage.flightTicks(1, false) + PodVoyage.landingTicks(1);
        if (brief > 190 || full < 300 || full > 480) {
            problems.add("a voyage lasts " + brief / 20f + " s in brief and " + full / 20f + " s in full");
        }
        return String.format(Locale.ROOT,
            "a voyage's three acts are written whole, %.1f s in brief and %.1f s in full "
                + "(a little more through a fold): the take-off ends out of sight or, under a roof, "
                + "in light; the flight never turns back; the landing comes down without a bounce, "
                + "strikes when the script says and hands the view back",
            brief / 20f, full / 20f);
    }

    /**
     * Each packet is encoded into a fresh unpooled buffer and read back by its buffer constructor.
     * Equality with the original, plus zero readable bytes left over, shows that decoding reads
     * exactly what encoding wrote, no more and no less. The comparison relies on each packet's
     * equals.
     */
    private static void wire(List<String> problems) {
        // Each packet must come back from the buffer as it went in.
        var spoken = new PodJumpS2CPacket(0, 6, 70, 7, 1, "Namek");
        var spool = new FriendlyByteBuf(Unpooled.buffer());
        spoken.encode(spool);
        var heard = new PodJumpS2CPacket(spool);
        // The three-argument constructor must leave from and kind at 0 and name empty.
        var quiet = new PodJumpS2CPacket(1, 3, 0);
        if (spool.readableBytes() != 0 || !spoken.equals(heard)
                || quiet.from() != 0 || quiet.kind() != 0 || !quiet.name().isEmpty()) {
            problems.add("a way's beginning does not survive the wire (" + heard + ")");
        }

        // The positions mix a negative, a fractional and a large (90000) coordinate, so a narrowed
        // or truncated encoding would change them.
        var seen = new TravelSeenS2CPacket(1, 4711, 12,
            new net.minecraft.world.phys.Vec3(-3.5, 120.25, 90_000.0),
            new net.minecraft.world.phys.Vec3(0.6, 0.0, -0.8), 14, 0x7FD4FF);
        spool = new FriendlyByteBuf(Unpooled.buffer());
        seen.encode(spool);
        if (!seen.equals(new TravelSeenS2CPacket(spool)) || spool.readableBytes() != 0) {
            problems.add("what those who watch a pod's fold are told does not survive the wire");
        }

        var shot = new PodVoyageS2CPacket(1, 5, 9, "sacredkaiplanet", 12.5, 64.0, -900.25, 150, 1, true, 150, 170, false);
        spool = new FriendlyByteBuf(Unpooled.buffer());
        shot.encode(spool);
        // stop is never encoded; only its mode is read back.
        var stop = new PodVoyageS2CPacket(2, 5, -1, "", 0.0, 0.0, 0.0, 0);
        if (!shot.equals(new PodVoyageS2CPacket(spool)) || spool.readableBytes() != 0
                || stop.mode() != 2) {
            problems.add("a voyage's act does not survive the wire");
        }
    }

    /**
     * Returns null both when the resource is absent and when reading fails, so callers report
     * either case as missing. try-with-resources closes the stream and accepts a null one.
     */
    private static byte[] resource(String path) {
        try (var in = CysaTor.class.getResourceAsStream(path)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    private static void resources(List<String> problems) {
        for (String sound : SOUNDS) {
            byte[] ogg = resource("/assets/cysator/sounds/" + sound + ".ogg");
            // travel_tick is a short sound; the others must be longer.
            int least = sound.equals("travel_tick") ? 3_000 : 8_000;
            if (ogg == null) problems.add("the sound " + sound + " is missing");
            else if (ogg.length < least) problems.add("the sound " + sound + " is silent ("
                + ogg.length + " bytes; run tools/sound_forge.py travel_)");
        }
        declared("travel_wormhole", WORMHOLE, problems);
        declared("travel_entry", ENTRY, problems);
        declared("travel_shimmer", SHIMMER, problems);
    }

    // The client's value for a dial the format does not declare is dropped, so the
    // .json and the .fsh must name the same dials.
    static void declared(String shader, String[] dials, List<String> problems) {
        byte[] json = resource("/assets/cysator/shaders/core/" + shader + ".json");
        byte[] code = resource("/assets/cysator/shaders/core/" + shader + ".fsh");
        if (json == null || code == null) {
            problems.add("the shader " + shader + " is missing");
            return;
        }
        // The root must be an object with a uniforms array whose entries carry a string name. Any
        // other shape throws, and run turns that into the could-not-be-exercised error.
        var root = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
        var named = new HashSet<String>();
        for (JsonElement u : root.getAsJsonArray("uniforms")) {
            named.add(u.getAsJsonObject().get("name").getAsString());
        }
        String source = new String(code, StandardCharsets.UTF_8);
        for (String dial : dials) {
            if (!named.contains(dial)) problems.add(shader + ".json does not declare " + dial
                + " (the client's value would be dropped)");
            // A plain text match: a uniform counts as present in the .fsh when " Name;" occurs, as
            // in "uniform float Time;".
            if (!source.contains(" " + dial + ";")) problems.add(shader + ".fsh has no uniform " + dial);
        }
        // The reverse pass catches names the .json declares but the dial list lacks.
        for (String name : named) {
            if (!Arrays.asList(dials).contains(name)) problems.add(shader + ".json declares "
                + name + ", which the client never sets");
        }
        // Exactly the game's own blend mode, or other mods' additive layers are painted black afterwards.
        JsonObject blend = root.getAsJsonObject("blend");
        // blend must have exactly three members: func add, srcrgb srcalpha and dstrgb 1-srcalpha.
        if (blend == null || blend.size() != 3 || !"add".equals(blend.get("func").getAsString())
                || !"srcalpha".equals(blend.get("srcrgb").getAsString())
                || !"1-srcalpha".equals(blend.get("dstrgb").getAsString())) {
            problems.add(shader + ".json does not declare exactly the game's own blend mode "
                + "(other mods' additive layers would be painted black afterwards)");
        }
    }

    /**
     * Exercises a pod's jump between universes with a fake pilot in deep space.
     */
    private static String jumpRules(MinecraftServer server, List<String> problems) {
        // Where a fold of a route comes out.
        var from = new net.minecraft.world.phys.Vec3(0.0, 100.0, 0.0);
        var bent = java.util.List.of(
            new net.minecraft.world.phys.Vec3(1000.0, 100.0, 0.0),
            new net.minecraft.world.phys.Vec3(1000.0, 100.0, 2000.0));
        double[] out = PodUniverseJump.foldTarget(from, bent, 0, 260.0, 900.0);
        if (out == null || Math.abs(out[0] - 1000.0) > 0.01 || Math.abs(out[2] - 1740.0) > 0.01
                || (int) out[3] != 1) {
            problems.add("a fold of a bent route comes out at " + java.util.Arrays.toString(out)
                + ", not 260 blocks before its end on its last leg");
        }
        // Here the last leg is only 100 blocks long. The exit still lies 260 before the end, so it
        // falls back onto leg 0 at z = 5100 − 260 = 4840.
        double[] tail = PodUniverseJump.foldTarget(from,
            java.util.List.of(new net.minecraft.world.phys.Vec3(0.0, 100.0, 5000.0),
                new net.minecraft.world.phys.Vec3(0.0, 100.0, 5100.0)), 0, 260.0, 900.0);
        if (tail == null || Math.abs(tail[2] - 4840.0) > 0.01 || (int) tail[3] != 0) {
            problems.add("a fold of a route with a short last leg comes out at " + java.util.Arrays.toString(tail));
        }
        // Starting on leg index 1, from a point already on that leg, must give the same exit: z
        // 1740 on leg 1.
        double[] later = PodUniverseJump.foldTarget(new net.minecraft.world.phys.Vec3(1000.0, 100.0, 100.0),
            bent, 1, 260.0, 900.0);
        if (later == null || Math.abs(later[2] - 1740.0) > 0.01 || (int) later[3] != 1) {
            problems.add("a fold begun on a route's second leg comes out at " + java.util.Arrays.toString(later));
        }
        // Null is expected for a route whose only leg is 500 blocks, under the 900 passed, and for
        // a start leg index of 2 on a two-leg route.
        if (PodUniverseJump.foldTarget(from,
                java.util.List.of(new net.minecraft.world.phys.Vec3(0.0, 100.0, 500.0)),
                0, 260.0, 900.0) != null
                || PodUniverseJump.foldTarget(from, bent, 2, 260.0, 900.0) != null) {
            problems.add("a short leg, or a route already flown, would be folded");
        }

        boolean readable = PodUniverseJump.autopilotReadable();
        if (!readable) {
            problems.add("Dragon Block Noea's autopilot cannot be read "
                + "(its private flights have other names now): no leg of it would be folded");
        }

        // Without the deep-space level only the pure route checks have run. The summary says so,
        // and nothing below executes.
        ServerLevel space = server.m_129880_(DeepSpaceTravel.SPACE);
        if (space == null) {
            return "a fold comes out 260 blocks before its route's end; the jump itself was not exercised (no deep space here)";
        }
        var multiverse = Multiverse.get(server);
        // A fixed UUID and name give the same fake player on every run. Its switches are saved
        // here and restored in finally.
        GameProfile profile = new GameProfile(
            java.util.UUID.fromString("7a3e11d0-51f0-4c7e-9a10-0d1e7a3e1100"), "[cysator-travel-test]");
        var pilot = net.minecraftforge.common.util.FakePlayerFactory.get(space, profile);
        var start = PodUniverseJump.arrival(space, multiverse.universe(7)).m_82520_(0.0, 40.0, 0.0);
        pilot.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, 0f, 0f);
        // Health is topped up and any jump left on this pilot is cancelled, so each run starts
        // from the same state.
        pilot.m_21153_(pilot.m_21233_());
        PodUniverseJump.cancel(pilot);

        // The pilot's own choices are put back afterwards.
        int choice = com.cysator.command.PlayerSwitches.wormhole(pilot);
        boolean seen = com.cysator.command.PlayerSwitches.wormholeSeen(pilot);
        var pods = new ArrayList<net.minecraft.world.entity.Entity>();
        try {
            // A jump is shown whole the first time and brief afterwards, and the
            // player's standing choice is what overrides it.
            com.cysator.command.PlayerSwitches.setWormhole(pilot, 0);
            com.cysator.command.PlayerSwitches.setWormholeSeen(pilot, false);
            int first = PodUniverseJump.length(pilot);
            com.cysator.command.PlayerSwitches.setWormholeSeen(pilot, true);
            int second = PodUniverseJump.length(pilot);
            com.cysator.command.PlayerSwitches.setWormhole(pilot, 2);
            com.cysator.command.PlayerSwitches.setWormholeSeen(pilot, false);
            int brief = PodUniverseJump.length(pilot);
            com.cysator.command.PlayerSwitches.setWormhole(pilot, 1);
            com.cysator.command.PlayerSwitches.setWormholeSeen(pilot, true);
            int whole = PodUniverseJump.length(pilot);
            if (first != 200 || second != 80 || brief != 80 || whole != 200) {
                problems.add("a jump's length does not follow the player's choice"
                    + " (first " + first + ", afterwards " + second + ", brief " + brief + ", full " + whole + ")");
            }
            com.cysator.command.PlayerSwitches.setWormhole(pilot, 0);
            com.cysator.command.PlayerSwitches.setWormholeSeen(pilot, false);

            // Without a pod no jump may begin.
            if (PodUniverseJump.force(pilot, 6) == null || PodUniverseJump.jumping(pilot)) {
                problems.add("a pilot without a pod was let into the fold");
                PodUniverseJump.cancel(pilot);
            }

            var pod = new SpacePodEntity(MainEntities.SPACE_POD.get(), space);
            pod.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, 0f, 0f);
            pod.m_6593_(net.minecraft.network.chat.Component.m_237113_("Travel test"));
            pods.add(pod);
            // If the pod cannot be added to the level or mounted, the rest is skipped. finally
            // still restores the pilot and discards the pod.
            if (!space.m_7967_(pod) || !pilot.m_7998_(pod, true)) {
                return "a jump is whole the first time and brief afterwards unless the player says otherwise; a fold comes out 260 blocks before its route's end; the jump itself was not exercised (no pod could be put into deep space)";
            }
            int here = multiverse.universeAt(pilot.m_20185_(), pilot.m_20189_());
            // target always differs from here: 3 when here is 6, otherwise 6.
            int target = here == 6 ? 3 : 6;
            // now is the server's tick counter. advance is driven with explicit tick values
            // relative to it rather than waiting for real ticks.
            long now = server.m_129921_();

            // A jump to the universe the pilot is in must not begin; one to another
            // begins, shown whole.
            if (PodUniverseJump.force(pilot, here) == null) {
                problems.add("a jump to the universe the pilot is in already was begun");
            }
            if (PodUniverseJump.force(pilot, target) != null
                    || !PodUniverseJump.jumping(pilot)
                    || PodUniverseJump.ticksOf(pilot) != 200) {
                problems.add("a jump did not begin (" + PodUniverseJump.ticksOf(pilot) + " ticks)");
                return "";
            }
            // A pilot in the fold cannot be hurt, and the pod is held where the jump began.
            var blow = new net.minecraftforge.event.entity.living.LivingAttackEvent(
                pilot, pilot.m_269291_().m_269341_(), 50f);
            if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(blow)) {
                problems.add("a pilot in the fold can be hurt");
            }
            // A velocity is set, and one advance must bring its squared length under 1e-9 while
            // the jump goes on.
            pod.m_20334_(1.0, 0.5, 0.0);
            PodUniverseJump.advance(pilot, now + 10);
            if (pod.m_20184_().m_82556_() > 1.0e-9 || !PodUniverseJump.jumping(pilot)) {
                problems.add("a pod in the fold is not held where the jump began");
            }

            // The way must have run before anything comes of it.
            PodUniverseJump.advance(pilot, now + 200 - 1);
            if (PlayerSwitches.wormholeSeen(pilot) || pod.m_213877_() || !PodUniverseJump.jumping(pilot)) {
                problems.add("the pod was carried across before the way's length had run");
            }

            PodUniverseJump.advance(pilot, now + 200);
            var carried = pilot.m_20202_();
            // The carried pod goes into pods so that finally disposes of it too.
            if (carried != null) pods.add(carried);
            var arrived = carried == null
                ? net.minecraft.world.phys.Vec3.f_82478_ : carried.m_20182_();
            if (PodUniverseJump.jumping(pilot) || !PlayerSwitches.wormholeSeen(pilot)
                    || !pod.m_213877_() || !(carried instanceof SpacePodEntity)
                    || carried == pod) {
                problems.add("the jump did not come when the way's length had run (riding "
                    + carried + ")");
            } else {
                // The arrival must lie in target by its x and z, and be clear of the galaxy bodies
                // DeepSpaceEvents reports within 6000 blocks.
                int arrivedIn = multiverse.universeAt(arrived.f_82479_, arrived.f_82481_);
                if (arrivedIn != target
                        || !PodUniverseJump.clear(arrived,
                            DeepSpaceEvents.galaxyBodiesWithoutTreasure(space, arrived, 6_000.0))) {
                    problems.add("the pod came out at " + arrived + ": Universe " + arrivedIn
                        + ", not in open space of Universe " + target);
                }
                if (!carried.m_8077_() || !"Travel test".equals(carried.m_7770_().getString())) {
                    problems.add("the pod on the far side has lost its name");
                }
                // Once seen, a second jump is brief.
                if (PodUniverseJump.length(pilot) != 80) {
                    problems.add("a second jump would be shown whole again");
                }

                // The way back is shown brief as well.
                int back = here;
                if (PodUniverseJump.force(pilot, back) != null
                        || PodUniverseJump.ticksOf(pilot) != 80) {
                    problems.add("a second jump did not begin in brief (" + PodUniverseJump.ticksOf(pilot) + " ticks)");
                } else {
                    // Leaving the pod calls the jump off and keeps the pod.
                    pilot.m_8127_();
                    PodUniverseJump.advance(pilot, server.m_129921_() + 5);
                    if (PodUniverseJump.jumping(pilot) || carried.m_213877_()) {
                        problems.add("a pilot who left the pod is still in the fold, or their pod is gone");
                    }
                }

                // The pilot remounts and starts a third jump. Setting health to 0 must end it, and
                // health is restored at once so the later steps have a living pilot.
                if (!pilot.m_7998_(carried, true)
                        || PodUniverseJump.force(pilot, back) != null) {
                    problems.add("a third jump did not begin");
                } else {
                    // Dying in the pod calls it off as well.
                    pilot.m_21153_(0f);
                    PodUniverseJump.advance(pilot, server.m_129921_() + 5);
                    if (PodUniverseJump.jumping(pilot)) {
                        problems.add("a dead pilot goes on through the fold");
                    }
                    pilot.m_21153_(pilot.m_21233_());
                }
                // A fresh jump must begin, cancel must return true for it, and no jump may remain
                // afterwards.
                if (PodUniverseJump.force(pilot, here) != null
                        || !PodUniverseJump.cancel(pilot)
                        || PodUniverseJump.jumping(pilot)) {
                    problems.add("a jump could not be called off");
                }
            }
            // A preview is the picture and nothing more.
            if (!PodUniverseJump.preview(pilot, target, 2)
                    || PodUniverseJump.jumping(pilot)
                    || !PodUniverseJump.previewFold(pilot, "Namek")
                    || PodUniverseJump.folding(pilot)) {
                problems.add("the picture alone holds the pilot");
            }
            // The tick figures are the fixed expectations: 200, 80, and carried at 200 but not
            // 199. Universes and the arrival are measured. If nothing was carried, the arrival
            // prints as the zero vector.
            return String.format(Locale.ROOT,
                "a jump is whole the first time (%d ticks) and brief afterwards (%d) unless the player says otherwise; "
                    + "a fold comes out 260 blocks before its route's end and Noea's autopilot can be read; "
                    + "a pilot in a pod was held and could not be hurt, was carried at tick %d and not at %d "
                    + "from Universe %d into open space of Universe %d (%.0f, %.0f, %.0f) in a pod of the same name; "
                    + "leaving the pod, dying or a cancel called a jump off; "
                    + "the picture alone held nobody",
                200, 80, 200, 200 - 1, here, target,
                arrived.f_82479_, arrived.f_82480_, arrived.f_82481_);
        } finally {
            // Runs on every exit, including early returns and exceptions. It cancels, dismounts,
            // heals, passes every pod in pods to m_146870_, and puts both wormhole switches back.
            PodUniverseJump.cancel(pilot);
            pilot.m_8127_();
            pilot.m_21153_(pilot.m_21233_());
            for (var entity : pods) entity.m_146870_();
            com.cysator.command.PlayerSwitches.setWormhole(pilot, choice);
            com.cysator.command.PlayerSwitches.setWormholeSeen(pilot, seen);
        }
    }

    /** Exercises a pod's voyage with a fake voyager in the overworld. */
    private static String voyageRules(MinecraftServer server, List<String> problems) {
        // Every act, in every way a voyage may be shown, is long enough to show.
        for (int watch : new int[] {2, 0, 1}) {
            if (PodVoyage.launchTicks(watch) < 40 || PodVoyage.flightTicks(watch, true) < PodVoyage.flightTicks(watch, false)
                    || PodVoyage.landingTicks(watch) < 50) {
                problems.add("a voyage shown in way " + watch + " has an act too short to show");
            }
        }
        // The plain voyage keeps its lengths.
        if (PodVoyage.launchTicks(2) != 60 || PodVoyage.flightTicks(2, true) != 90 || PodVoyage.landingTicks(2) != 70) {
            problems.add("the plain voyage's lengths are not what they were");
        }

        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> overworld = net.minecraft.world.level.Level.f_46428_;
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> namek =
            net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dragonminez", "namek"));
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> kai =
            net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dragonminez", "sacredkaiplanet"));
        // far is true when a voyage leads through a fold. It must be false for overworld to namek,
        // and true for overworld to sacredkaiplanet and for sacredkaiplanet to namek.
        if (PodVoyage.far(overworld, namek) || !PodVoyage.far(overworld, kai)
                || !PodVoyage.far(kai, namek)) {
            problems.add("which voyages lead through a fold is wrong (Earth to Namek must not, anything outside the home system must)");
        }

        // The hold on DragonMineZ' own flight, against a pod that is really in the world.
        ServerLevel world = server.m_129783_();
        GameProfile profile = new GameProfile(
            java.util.UUID.fromString("7a3e11d0-51f0-4c7e-9a10-0d1e7a3e1101"), "[cysator-voyage-test]");
        var voyager = net.minecraftforge.common.util.FakePlayerFactory.get(world, profile);
        BlockPos spawn = world.m_220360_();
        // The voyager is placed 40 blocks above world spawn, centred on the block. forget then
        // clears any voyage state kept under its UUID.
        voyager.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_() + 40.0, spawn.m_123343_() + 0.5, 0f, 0f);
        voyager.m_21153_(voyager.m_21233_());
        PodVoyage.forget(voyager.m_20148_());

        // The switch is saved so finally can restore it. The pod is built now so finally can
        // discard it on every path.
        int choice = PlayerSwitches.podVoyage(voyager);
        var pod = new SpacePodEntity(MainEntities.SPACE_POD.get(), world);
        pod.m_7678_(voyager.m_20185_(), voyager.m_20186_(), voyager.m_20189_(), 0f, 0f);
        try {
            // A player's choice of how voyages are shown is kept.
            PlayerSwitches.setPodVoyage(voyager, 1);
            int full = PlayerSwitches.podVoyage(voyager);
            PlayerSwitches.setPodVoyage(voyager, 2);
            int off = PlayerSwitches.podVoyage(voyager);
            // Any other value reads as 0.
            PlayerSwitches.setPodVoyage(voyager, 77);
            if (full != 1 || off != 2 || PlayerSwitches.podVoyage(voyager) != 0) {
                problems.add("a player's choice of how voyages are shown is not kept (full " + full
                    + ", off " + off + ", anything else " + PlayerSwitches.podVoyage(voyager) + ")");
            }
            // A trip asked for on foot is left to DragonMineZ.
            int[] passed = {0};
            PodVoyage.request(voyager, "namek", () -> passed[0]++, 1);
            if (passed[0] != 1 || PodVoyage.voyaging(voyager)) {
                problems.add("a trip asked for on foot was not left to DragonMineZ ("
                    + passed[0] + " runs, voyaging " + PodVoyage.voyaging(voyager) + ")");
                PodVoyage.forget(voyager.m_20148_());
            }

            // If the pod cannot be added to the world or mounted, the remaining checks are
            // skipped.
            if (!world.m_7967_(pod) || !voyager.m_7998_(pod, true)) {
                return "a voyage's lengths follow the way it is shown; the voyage itself was not exercised (no pod could be put into the world)";
            }
            // In a pod, the trip to Namek is held as a voyage.
            passed[0] = 0;
            // In a pod, a mode 1 request must be held: voyaging true, modeOf 1, and the callback
            // not run. If nothing is held, the method returns early, saying how many callbacks
            // ran.
            PodVoyage.request(voyager, "namek", () -> passed[0]++, 1);
            if (!PodVoyage.voyaging(voyager)) {
                return "a voyage's lengths follow the way it is shown and only a way outside the home "
                    + "system leads through a fold; DragonMineZ would not let the test's pilot fly to Namek ("
                    + passed[0] + " of its own trips ran), so the hold on a voyager was not exercised";
            }
            if (PodVoyage.modeOf(voyager) != 1 || passed[0] != 0) {
                problems.add("a voyage asked for in full is shown in way " + PodVoyage.modeOf(voyager)
                    + " (" + passed[0] + " of DragonMineZ' own trips ran)");
            }

            // The voyager cannot be hurt on the way.
            long now = server.m_129921_();
            var blow = new net.minecraftforge.event.entity.living.LivingAttackEvent(
                voyager, voyager.m_269291_().m_269341_(), 50f);
            if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(blow)) {
                problems.add("a voyager can be hurt");
            }
            // The pod is held shut where it stands.
            pod.m_20334_(0.4, 0.3, 0.0);
            PodVoyage.advance(voyager, now + 20);
            if (pod.m_20184_().m_82556_() > 1.0e-9 || !PodVoyage.voyaging(voyager) || pod.isOpen()) {
                problems.add("a voyager's pod is not held shut where it stands");
            }

            // Leaving the pod ends the voyage and keeps the pod.
            voyager.m_8127_();
            PodVoyage.advance(voyager, now + 30);
            if (PodVoyage.voyaging(voyager) || pod.m_213877_() || passed[0] != 0) {
                problems.add("a voyager who left the pod is still on the voyage, or their pod is gone");
            }
            // Only if remounting succeeds: a mode 0 request, followed by health 0 and an advance,
            // must end the voyage. Health is restored at once.
            if (voyager.m_7998_(pod, true)) {
                // Dying ends it as well.
                PodVoyage.request(voyager, "namek", () -> passed[0]++, 0);
                voyager.m_21153_(0f);
                PodVoyage.advance(voyager, server.m_129921_() + 5);
                if (PodVoyage.voyaging(voyager)) problems.add("a dead voyager goes on with the voyage");
                voyager.m_21153_(voyager.m_21233_());
            }
            // A plain voyage can be begun and called off.
            PodVoyage.request(voyager, "namek", () -> passed[0]++, 2);
            if (!PodVoyage.voyaging(voyager) || PodVoyage.modeOf(voyager) != 2 || !PodVoyage.cancel(voyager)
                    || PodVoyage.voyaging(voyager)) {
                problems.add("a plain voyage could not be begun and called off");
            }
            return "a voyage's lengths follow the way it is shown (brief unless the player chooses) and"
                + " only a way outside the home system leads through a fold; a voyager's pod was"
                + " held shut and the voyager could not be hurt; leaving the pod, dying or a"
                + " cancel ended the voyage where it began with the pod kept";
        } finally {
            // Runs on every exit. It clears voyage state, dismounts, heals, discards the pod and
            // restores the player's voyage switch.
            PodVoyage.forget(voyager.m_20148_());
            voyager.m_8127_();
            voyager.m_21153_(voyager.m_21233_());
            pod.m_146870_();
            PlayerSwitches.setPodVoyage(voyager, choice);
        }
    }
}
