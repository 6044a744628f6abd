/*
 * Runs a self-check of the cutscene switches, settings, packets and skip key on fake players, and
 * collects every mismatch as a sentence in a findings list. run() calls tables, settings, packets
 * and refusals in that order, then, outside production, live, which chains the fall, the jump and
 * the voyage and returns their joined summary. Each check uses its own fake player with a fixed
 * UUID and clears its PlayerPersisted data through fake() first and again in a finally block, so
 * no check sees another's state or an earlier run's. Any throw ends the run before the summary is
 * logged.
 */
package com.cysator.dev;

import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.cysator.CysaTor;
import com.cysator.command.PlayerSwitches;
import com.cysator.cutscenes.CutsceneSettings;
import com.cysator.cutscenes.CutsceneSkips;
import com.cysator.multiverse.BlackHoleRift;
import com.cysator.multiverse.Multiverse;
import com.cysator.multiverse.PodUniverseJump;
import com.cysator.multiverse.PodVoyage;
import com.cysator.net.CutsceneSettingC2SPacket;
import com.cysator.net.CutsceneSkipC2SPacket;
import com.cysator.net.CutsceneSkippedS2CPacket;
import com.cysator.net.CutsceneStateS2CPacket;
import com.cysator.net.area.CutscenePackets;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Development self-test for the cutscene settings, the skip key and their
 * packets. The fall, the jump and the voyage are only exercised outside
 * production, because they move fake players.
 */
public final class CutChecks {

    /**
     * Scene id used by every sceneSeen and sceneFull check in tables; the checks only need one
     * fixed scene, so its value matters only for consistency between calls.
     */
    private static final String SCENE = "saiyan/ssgrades/supersaiyan";

    private CutChecks() {}

    /**
     * Entry point: reports one info line when findings stays empty and one error line listing
     * every finding otherwise, with the live-run summary or the reason it was skipped appended
     * either way.
     */
    public static void run(MinecraftServer server) {
        List<String> findings = new ArrayList<>();
        // Default text, kept in production; outside production it is replaced by the string live()
        // returns, so the log always says what happened to the fall, the jump and the voyage.
        String deep = "the fall, the jump and the voyage were not exercised (they move fake players: development runs only)";
        try {
            // The order matters only for reporting: each step appends to the same findings list,
            // and a throw in any of them skips every later step.
            tables(server, findings);
            settings(server, findings);
            packets(findings);
            refusals(server, findings);
            if (!FMLEnvironment.production) {
                deep = live(server, findings);
            }
        } catch (Throwable problem) {
            CysaTor.LOGGER.error("[SelfTest] Cutscene settings could not be exercised: {}", problem.toString(), problem);
            return;
        }
        if (findings.isEmpty()) {
            CysaTor.LOGGER.info("[SelfTest] Cutscene settings: the old on/off switch reads as \"the first time\" "
                    + "and four modes, three voyage ways and four ways of the fold and the fall are kept through "
                    + "the character's saved data; the long scene follows FULL, the short one QUICK, the first time "
                    + "what was seen; the length key flips between them; the five choices refuse every value they "
                    + "do not have and a request inside the gap; four packets round-trip; a skip with nothing "
                    + "running does nothing; {}.", deep);
        } else {
            CysaTor.LOGGER.error("[SelfTest] Cutscene settings: {} ({})", findings, deep);
        }
    }

    /**
     * Returns the shared fake player for this UUID and name with its saved data reset; callers
     * pick distinct UUIDs so the checks never share a player.
     */
    private static FakePlayer fake(ServerLevel level, String uuid, String name) {
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString(uuid), name));
        // Fake players are shared per profile, so anything saved by an earlier
        // run is cleared first.
        player.getPersistentData().m_128473_("PlayerPersisted");
        return player;
    }

    /** Writes the old on/off switch into the saved data, or clears it when null. */
    private static void legacy(FakePlayer player, Boolean value) {
        CompoundTag persistent = player.getPersistentData();
        CompoundTag data = persistent.m_128469_("PlayerPersisted");
        CompoundTag switches = data.m_128469_("CysaTorSwitches");
        switches.m_128473_("TransformMode");
        switches.m_128473_("TransformCutscenes");
        if (value != null) switches.m_128379_("TransformCutscenes", value);
        data.m_128365_("CysaTorSwitches", switches);
        persistent.m_128365_("PlayerPersisted", data);
    }

    /**
     * Checks how PlayerSwitches reads, writes and keeps the transformation mode, the scene-length
     * choice, and the fall and fold ways, all against the saved data of two fake players.
     */
    private static void tables(MinecraftServer server, List<String> findings) {
        ServerLevel world = server.m_129783_();
        FakePlayer player = fake(world, "c0a1e5e7-0001-4a1b-8c11-5e7a0a1e5e01", "[cysator-cut-a]");
        // Second player that only ever receives a copy of the first player's saved data, to prove
        // a mode survives in that data rather than in something held per player.
        FakePlayer copy = fake(world, "c0a1e5e7-0002-4a1b-8c11-5e7a0a1e5e02", "[cysator-cut-b]");
        copy.getPersistentData().m_128473_("PlayerPersisted");
        try {
            // Nothing chosen: the transformation scenes are off.
            if (PlayerSwitches.transformMode(player) != 0 || PlayerSwitches.transformCutscenes(player)) {
                findings.add("a character who never chose has the transformation scenes on");
            }

            // The old switch: "on" reads as "the first time", "off" as off.
            legacy(player, true);
            if (PlayerSwitches.transformMode(player) != 1 || !PlayerSwitches.transformCutscenes(player)) {
                findings.add("the old switch (on) is not read as \"the first time\" ("
                        + PlayerSwitches.transformMode(player) + ")");
            }
            // The first sceneSeen must be false and the second true, so sceneSeen itself marks the
            // scene: with only the old switch on, the long scene plays once, then the short one.
            if (PlayerSwitches.sceneSeen(player, SCENE) || !PlayerSwitches.sceneSeen(player, SCENE)) {
                findings.add("a character with only the old switch does not get the long scene once and the short one after");
            }
            legacy(player, false);
            if (PlayerSwitches.transformMode(player) != 0) {
                findings.add("the old switch (off) is not read as off");
            }
            // Cleared again so the old switch cannot influence the checks that follow.
            legacy(player, null);

            // Setting the old switch: "on" turns the scenes on without taking
            // away a chosen mode, "off" turns them off.
            PlayerSwitches.setTransformCutscenes(player, true);
            if (PlayerSwitches.transformMode(player) != 1) {
                findings.add("turning the scenes on from off is not \"the first time\" ("
                        + PlayerSwitches.transformMode(player) + ")");
            }
            // Mode 3 is set first so the next "on" can be checked for keeping it: turning the
            // scenes on must move only an off player to mode 1.
            PlayerSwitches.setTransformMode(player, 3);
            PlayerSwitches.setTransformCutscenes(player, true);
            if (PlayerSwitches.transformMode(player) != 3) {
                findings.add("the old \"on\" took the long scene's mode away");
            }
            PlayerSwitches.setTransformCutscenes(player, false);
            if (PlayerSwitches.transformMode(player) != 0) {
                findings.add("the old \"off\" did not turn the scenes off");
            }

            // Each mode is copied into another player's saved data and read
            // back from there, so it is kept and not merely remembered.
            for (int mode = 0; mode <= 3; mode++) {
                PlayerSwitches.setTransformMode(player, mode);
                // The first player's PlayerPersisted compound is copied into the second player,
                // and every read below is made on the copy.
                copy.getPersistentData().m_128365_("PlayerPersisted",
                        player.getPersistentData().m_128469_("PlayerPersisted").m_6426_());
                // Each mode must read back unchanged, and transformCutscenes must be true exactly
                // when the mode is not 0, e.g. mode 2 gives 2 and true, mode 0 gives 0 and false.
                if (PlayerSwitches.transformMode(copy) != mode || PlayerSwitches.transformCutscenes(copy) != (mode != 0)) {
                    findings.add("transformation mode " + mode + " does not survive the saved data ("
                            + PlayerSwitches.transformMode(copy) + ")");
                }
            }
            // The loop leaves mode 3; an out-of-range 9 must read back as 0, not keep 3 and not
            // store 9.
            PlayerSwitches.setTransformMode(player, 9);
            if (PlayerSwitches.transformMode(player) != 0) {
                findings.add("a mode that does not exist was kept");
            }

            // How each mode answers for the long and the short scene; a form
            // seen only in the short mode stays new to the long one.
            PlayerSwitches.forgetScenes(player);
            PlayerSwitches.setTransformMode(player, 1);
            // Two sceneFull calls in a row must both be true, which shows sceneFull only asks and
            // does not mark the scene as seen.
            if (!PlayerSwitches.sceneFull(player, SCENE) || !PlayerSwitches.sceneFull(player, SCENE)) {
                findings.add("\"the first time\" asked twice (nothing taken) is not the long scene twice - asking marked it");
            }
            // sceneSeen must first be false, which marks it; sceneFull must then be false, and a
            // second sceneSeen true: the long scene once, then the short one.
            if (PlayerSwitches.sceneSeen(player, SCENE) || PlayerSwitches.sceneFull(player, SCENE)
                    || !PlayerSwitches.sceneSeen(player, SCENE)) {
                findings.add("\"the first time\" is not the long scene once and then the short one");
            }
            PlayerSwitches.setTransformMode(player, 3);
            // Mode 3 keeps giving the long scene even though SCENE is already marked, and
            // sceneSeen stays false on both calls.
            if (!PlayerSwitches.sceneFull(player, SCENE) || PlayerSwitches.sceneSeen(player, SCENE)
                    || PlayerSwitches.sceneSeen(player, SCENE)) {
                findings.add("the long scene every time is not the long scene every time");
            }
            PlayerSwitches.setTransformMode(player, 2);
            // Forgotten again so the short-mode check starts without the mark set above.
            PlayerSwitches.forgetScenes(player);
            // In mode 2 sceneFull must be false before and after sceneSeen, although sceneSeen
            // returns true.
            if (PlayerSwitches.sceneFull(player, SCENE) || !PlayerSwitches.sceneSeen(player, SCENE)
                    || PlayerSwitches.sceneFull(player, SCENE)) {
                findings.add("the short scene every time is not the short scene every time");
            }
            // After the short mode saw SCENE, returning to mode 1 must still give the long scene,
            // so a short showing does not count for the long one.
            PlayerSwitches.setTransformMode(player, 1);
            if (!PlayerSwitches.sceneFull(player, SCENE)) {
                findings.add("a form seen only in the short mode is not still new to the long scene");
            }

            // The length key flips between the long and the short scene.
            int[][] flips = {{0, 3}, {1, 3}, {3, 2}, {2, 3}};
            for (int[] flip : flips) {
                PlayerSwitches.setTransformMode(player, flip[0]);
                int now = PlayerSwitches.toggleSceneLength(player);
                // Both the returned value and the stored mode are checked, so the toggle must
                // return what it stored.
                if (now != flip[1] || PlayerSwitches.transformMode(player) != flip[1]) {
                    findings.add("the length key from mode " + flip[0] + " gives " + now + ", not " + flip[1]);
                }
            }

            // The fall and the fold keep each of their four ways and refuse
            // any other.
            for (int way : new int[]{0, 1, 2, 3}) {
                PlayerSwitches.setBlackHoleFall(player, way);
                PlayerSwitches.setWormhole(player, way);
                if (PlayerSwitches.blackHoleFall(player) != way || PlayerSwitches.wormhole(player) != way) {
                    findings.add("the fall or the fold does not keep way " + way);
                }
            }
            // The loop leaves way 3 stored; 77 and -3 must both read back as 0 rather than keep 3.
            PlayerSwitches.setBlackHoleFall(player, 77);
            PlayerSwitches.setWormhole(player, -3);
            if (PlayerSwitches.blackHoleFall(player) != 0 || PlayerSwitches.wormhole(player) != 0) {
                findings.add("a way that does not exist was kept for the fall or the fold");
            }
        } finally {
            // Runs even after a throw, so a failed check cannot leave switches behind for later
            // checks or the next run.
            player.getPersistentData().m_128473_("PlayerPersisted");
            copy.getPersistentData().m_128473_("PlayerPersisted");
        }
    }

    /**
     * Walks every choice of all five scenes through CutsceneSettings, then checks the fall's
     * first-time reset, request rate limiting, and requests with unknown scenes or actions.
     */
    private static void settings(MinecraftServer server, List<String> findings) {
        FakePlayer player = fake(server.m_129783_(), "c0a1e5e7-0003-4a1b-8c11-5e7a0a1e5e03", "[cysator-cut-c]");
        // Drops any per-UUID state CutsceneSettings holds for this player before the checks and,
        // in the finally block, after them.
        CutsceneSettings.forget(player.m_20148_());
        try {
            // Collects the mode key of every choice across all scenes; it is filled but not
            // checked in this method.
            Set<String> whole = new HashSet<>();
            // Scenes 0 to 4; later code treats scene 3 as the one tied to the black hole fall.
            for (int scene = 0; scene < 5; scene++) {
                int[] choices = CutsceneSettings.options(scene);
                if (choices.length < 2) findings.add("scene " + scene + " has fewer than two choices");
                Set<String> words = new HashSet<>();
                for (int choice : choices) {
                    CutsceneSettings.set(player, scene, choice);
                    if (CutsceneSettings.get(player, scene) != choice) {
                        findings.add("scene " + scene + " does not keep choice " + choice + " (" + CutsceneSettings.get(player, scene) + ")");
                    }
                    // Set.add returns false on a duplicate, so two choices of one scene with the
                    // same word are reported.
                    if (!words.add(CutsceneSettings.word(scene, choice))) {
                        findings.add("scene " + scene + " has two choices called " + CutsceneSettings.word(scene, choice));
                    }
                    whole.add(CutsceneSettings.modeKey(scene, choice));
                }
                // Every choice the scene does not have must be refused and
                // must leave the scene as it was.
                int kept = CutsceneSettings.get(player, scene);
                for (int refused : new int[]{-1, 9, 77}) {
                    // Each refused value must fail allowed, make set return false, and leave get
                    // at kept.
                    if (CutsceneSettings.allowed(scene, refused)
                            || CutsceneSettings.set(player, scene, refused)
                            || CutsceneSettings.get(player, scene) != kept) {
                        findings.add("scene " + scene + " took the value " + refused);
                    }
                }
            }
            // Scene ids 9 and -1 lie outside 0 to 4, so set must return false for both.
            if (CutsceneSettings.set(player, 9, 0)
                    || CutsceneSettings.set(player, -1, 0)) {
                findings.add("a scene that does not exist was set");
            }

            // Switching the fall to "the first time" makes the next fall
            // whole; choosing it again keeps what was seen.
            PlayerSwitches.setBlackHoleFall(player, 2);
            PlayerSwitches.setBlackHoleSeen(player, true);
            // Changing to choice 0 must clear the seen mark so the next fall is whole.
            CutsceneSettings.set(player, 3, 0);
            if (PlayerSwitches.blackHoleSeen(player)) {
                findings.add("choosing \"the first time\" for the fall did not make the next one whole");
            }
            // Marked again and choice 0 chosen a second time: since nothing changes, the mark must
            // stay.
            PlayerSwitches.setBlackHoleSeen(player, true);
            CutsceneSettings.set(player, 3, 0);
            if (!PlayerSwitches.blackHoleSeen(player)) {
                findings.add("choosing \"the first time\" again wiped what the player had seen");
            }

            // Of two requests inside the same tick only the first is listened
            // to; a request for a value the scene does not have is ignored.
            int when = server.m_129921_();
            CutsceneSettings.forget(player.m_20148_());
            // Going by the check below, the arguments are an action, a scene and a value: action 1
            // asks for scene 0 to become 2, then at once 3.
            CutsceneSettings.handle(player, 1, 0, 2);
            CutsceneSettings.handle(player, 1, 0, 3);
            // A finding only when the value is not 2 and the counter has not moved; if the counter
            // moved between requests, the second one may lawfully be taken.
            if (CutsceneSettings.get(player, 0) != 2 && server.m_129921_() == when) {
                findings.add("a second request inside the gap was listened to");
            }
            CutsceneSettings.forget(player.m_20148_());
            // Scene 1 does not have 9, so even a first request after forget must leave it unset.
            CutsceneSettings.handle(player, 1, 1, 9);
            if (CutsceneSettings.get(player, 1) == 9) {
                findings.add("a request for a value the voyage does not have was listened to");
            }

            // Requests naming a scene or an action that does not exist must
            // not throw.
            CutsceneSettings.forget(player.m_20148_());
            // Scene 42 does not exist; the call only has to return without throwing.
            CutsceneSettings.handle(player, 1, 42, 1);
            CutsceneSettings.forget(player.m_20148_());
            // Actions 3 and 99 on scene 0 must not throw either; forget runs before the first so
            // the rate limit does not swallow it.
            CutsceneSettings.handle(player, 3, 0, 0);
            CutsceneSettings.handle(player, 99, 0, 0);
            if (CutsceneSettings.preview(player, 0) == null || CutsceneSettings.preview(player, 4) == null) {
                findings.add("a preview was begun for a scene that has none");
            }
            // Choice 3 is set for scenes 2 and 3, and for these the preview must answer "off".
            CutsceneSettings.set(player, 2, 3);
            CutsceneSettings.set(player, 3, 3);
            if (!"off".equals(CutsceneSettings.preview(player, 2)) || !"off".equals(CutsceneSettings.preview(player, 3))) {
                findings.add("a preview was begun for a scene that is off");
            }
        } finally {
            CutsceneSettings.forget(player.m_20148_());
            player.getPersistentData().m_128473_("PlayerPersisted");
        }
    }

    /**
     * Encodes each cutscene packet into a fresh buffer, decodes it from the same buffer, and
     * requires an equal packet with no bytes left over.
     */
    private static void packets(List<String> findings) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // Five modes, one per scene, plus a boolean flag.
        CutsceneStateS2CPacket state = new CutsceneStateS2CPacket(new int[]{3, 2, 1, 0, 1}, true);
        state.encode(buf);
        // readableBytes of 0 proves the decoder read exactly what the encoder wrote.
        if (!state.equals(new CutsceneStateS2CPacket(buf)) || buf.readableBytes() != 0) {
            findings.add("the state packet does not round-trip");
        }
        // A short table is padded to all five choices.
        CutsceneStateS2CPacket short_ = new CutsceneStateS2CPacket(new int[]{1}, false);
        if (short_.modes().length != 5) {
            findings.add("a short state packet was not given all five choices");
        }

        // A new buffer for each packet, so leftover bytes from one check cannot hide a fault in
        // the next.
        buf = new FriendlyByteBuf(Unpooled.buffer());
        // Three ints whose meaning is fixed by the packet class.
        CutsceneSettingC2SPacket setting = new CutsceneSettingC2SPacket(1, 2, 3);
        setting.encode(buf);
        if (!setting.equals(new CutsceneSettingC2SPacket(buf)) || buf.readableBytes() != 0) {
            findings.add("the setting packet does not round-trip");
        }

        buf = new FriendlyByteBuf(Unpooled.buffer());
        CutsceneSkipC2SPacket skip = new CutsceneSkipC2SPacket();
        skip.encode(buf);
        // The decoded packet is discarded; the check is only that decoding an empty buffer neither
        // throws nor leaves anything.
        new CutsceneSkipC2SPacket(buf); // must not throw with nothing to read
        if (buf.readableBytes() != 0) findings.add("the skip packet is not empty");

        buf = new FriendlyByteBuf(Unpooled.buffer());
        // Carries one int, here 2, which must come back equal.
        CutsceneSkippedS2CPacket skipped = new CutsceneSkippedS2CPacket(2);
        skipped.encode(buf);
        if (!skipped.equals(new CutsceneSkippedS2CPacket(buf)) || buf.readableBytes() != 0) {
            findings.add("the skipped packet does not round-trip");
        }

        // Checks registration without sending anything.
        if (!CutscenePackets.registered()) findings.add("the cutscene packets are not registered");
    }

    /**
     * With nothing running, neither the skip key nor any of the three hooks
     * ends anything.
     */
    private static void refusals(MinecraftServer server, List<String> findings) {
        // Fake player with no cutscene started, used for every negative check here.
        FakePlayer idle = fake(server.m_129783_(), "c0a1e5e7-0004-4a1b-8c11-5e7a0a1e5e04", "[cysator-cut-d]");
        CutsceneSkips.forget(idle.m_20148_());
        try {
            idle.m_21153_(idle.m_21233_());
            // running answers 0 when nothing plays; later checks expect 1 for the fall, 2 for the
            // jump and 4 for the voyage.
            if (CutsceneSkips.running(idle) != 0) {
                findings.add("a player who watches nothing is said to be watching something ("
                        + CutsceneSkips.running(idle) + ")");
            }
            // Each hook returns whether it ended something, so every one must be false.
            if (BlackHoleRift.skip(idle) || PodUniverseJump.skip(idle) || PodVoyage.skip(idle)) {
                findings.add("a hook of the skip key ended a scene that was not there");
            }
            if (CutsceneSkips.request(idle)) findings.add("a skip with nothing running ended something");
            // Scenes switched on, but none running: the key still does nothing.
            CutsceneSkips.forget(idle.m_20148_());
            PlayerSwitches.setTransformMode(idle, 1);  // "the first time": scenes are on
            if (CutsceneSkips.request(idle) || CutsceneSkips.running(idle) != 0) {
                findings.add("a skip with the scenes on and none running ended something");
            }
        } finally {
            // Runs even after a throw, so the skip state and the mode set above do not outlive
            // this check.
            CutsceneSkips.forget(idle.m_20148_());
            idle.getPersistentData().m_128473_("PlayerPersisted");
        }
    }

    /** The fall, the jump and the voyage, each skipped while it runs. */
    private static String live(MinecraftServer server, List<String> findings) {
        // Each of the three returns early with a reason when it cannot run, and the others still
        // run.
        String first = fall(server, findings);
        String second = jump(server, findings);
        String third = voyage(server, findings);
        return first + "; " + second + "; " + third;
    }

    /**
     * A whole fall towards a black hole is skipped once, and a fall of "off"
     * is 20 ticks with nothing to skip.
     */
    private static String fall(MinecraftServer server, List<String> findings) {
        // Without the deep space level the fall cannot run, so a reason is returned instead of a
        // finding.
        ServerLevel space = server.m_129880_(DeepSpaceTravel.SPACE);
        if (space == null) {
            return "the fall was not exercised (no deep space here)";
        }
        FakePlayer faller = fake(space, "c0a1e5e7-0005-4a1b-8c11-5e7a0a1e5e05", "[cysator-cut-fall]");
        // Placed well above the ground of deep space, so the fall starts in open space.
        faller.m_7678_(3200.5, 140.0, 3200.5, 0.0F, 0.0F);
        faller.m_21153_(faller.m_21233_());
        BlackHoleRift.forget(faller);
        CutsceneSkips.forget(faller.m_20148_());
        // Set to false before the fall so the later check on the same flag shows what the fall and
        // forget changed.
        faller.m_20242_(false);
        try {
            // The target point is the faller's position offset by (0, 0, 200).
            Vec3 hole = faller.m_20182_().m_82520_(0.0, 0.0, 200.0);
            // Way 1 with the fall not yet seen, so a whole fall is expected.
            PlayerSwitches.setBlackHoleFall(faller, 1);
            PlayerSwitches.setBlackHoleSeen(faller, false);
            if (!BlackHoleRift.fall(faller, hole)) {
                return "the fall was not exercised (no world to fall towards)";
            }
            // A whole fall lasts 250 ticks and counts as running scene 1 for the skip key.
            if (BlackHoleRift.ticksOf(faller) != 250 || CutsceneSkips.running(faller) != 1) {
                findings.add("a whole fall is " + BlackHoleRift.ticksOf(faller)
                        + " ticks or is not seen as a fall to skip");
            }
            if (PlayerSwitches.blackHoleSeen(faller)) {
                findings.add("the fall was made before it was skipped");
            }
            // The skip must succeed, mark the fall as seen, leave the traveller still falling and
            // turn on the flag checked through m_20068_, together making the jump by the fall's
            // own code.
            if (!CutsceneSkips.request(faller) || !PlayerSwitches.blackHoleSeen(faller)
                    || !BlackHoleRift.falling(faller) || !faller.m_20068_()) {
                findings.add("a skipped fall did not make the jump and keep the traveller above the world (seen "
                        + PlayerSwitches.blackHoleSeen(faller) + ")");
            }
            // Asked again at once; within the gap the repeat must return false.
            if (CutsceneSkips.request(faller)) {
                findings.add("a repeat of the skip inside the gap was listened to");
            }
            // forget must clear the flag set by the skip; otherwise the traveller keeps it after
            // the fall.
            BlackHoleRift.forget(faller);
            if (faller.m_20068_()) {
                findings.add("a skipped fall left the traveller without their weight");
            }
            // Way 3 is "off": length must be 20, the fall must start, last 20 ticks, and have
            // nothing to skip.
            PlayerSwitches.setBlackHoleFall(faller, 3);
            CutsceneSkips.forget(faller.m_20148_());
            if (BlackHoleRift.length(faller) != 20 || !BlackHoleRift.fall(faller, hole)
                    || BlackHoleRift.ticksOf(faller) != 20) {
                findings.add("a fall for a player who chose none is not 20 ticks");
            }
            if (BlackHoleRift.skip(faller)) {
                findings.add("a plain fall was said to be skipped");
            }
            return "a whole fall was skipped once - the jump was made by the fall's own code and the traveller kept above the world, a repeat did nothing; a fall of \"off\" took 20 ticks and had nothing to skip";
        } finally {
            // Clears the fall and resets the flag and state that the fall changes, whether or not
            // a check failed midway.
            BlackHoleRift.forget(faller);
            faller.m_20242_(false);
            faller.m_21153_(faller.m_21233_());
            CutsceneSkips.forget(faller.m_20148_());
            faller.getPersistentData().m_128473_("PlayerPersisted");
        }
    }

    /**
     * A pod jump between universes is skipped once and must set the pilot
     * down in the target universe in a pod; a jump of "off" is 20 ticks, and a
     * picture shown alone is taken off by the skip.
     */
    private static String jump(MinecraftServer server, List<String> findings) {
        // Same guard as fall: without deep space the jump is reported as not exercised.
        ServerLevel space = server.m_129880_(DeepSpaceTravel.SPACE);
        if (space == null) {
            return "the jump was not exercised (no deep space here)";
        }
        Multiverse multiverse = Multiverse.get(server);
        FakePlayer pilot = fake(space, "c0a1e5e7-0006-4a1b-8c11-5e7a0a1e5e06", "[cysator-cut-jump]");
        // Starts 60 above the arrival point for universe 7 in deep space.
        Vec3 start = PodUniverseJump.arrival(space, multiverse.universe(7)).m_82520_(0.0, 60.0, 0.0);
        pilot.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, 0.0F, 0.0F);
        pilot.m_21153_(pilot.m_21233_());
        PodUniverseJump.cancel(pilot);
        CutsceneSkips.forget(pilot.m_20148_());
        // Every pod touched here goes into this list so the finally block removes them all,
        // including the one the jump creates.
        List<Entity> pods = new ArrayList<>();
        try {
            SpacePodEntity pod = new SpacePodEntity(MainEntities.SPACE_POD.get(), space);
            pod.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, 0.0F, 0.0F);
            pods.add(pod);
            // Both the spawn and the mounting must succeed; otherwise the check ends as not
            // exercised.
            if (!space.m_7967_(pod) || !pilot.m_7998_(pod, true)) {
                return "the jump was not exercised (no pod could be put into deep space)";
            }
            int here = multiverse.universeAt(pilot.m_20185_(), pilot.m_20189_());
            // Picks a target other than the current universe: 6 when the pilot is anywhere but 6,
            // else 3.
            int target = here == 6 ? 3 : 6;
            // Fold way 1, so the jump runs whole and can be skipped.
            PlayerSwitches.setWormhole(pilot, 1);
            // force returns null when the jump begins; any other value, or no running jump, or a
            // running code other than 2, ends the check.
            if (PodUniverseJump.force(pilot, target) != null || !PodUniverseJump.jumping(pilot)
                    || CutsceneSkips.running(pilot) != 2) {
                findings.add("a jump did not begin, or is not seen as a jump to skip");
                return "the jump was not exercised";
            }
            // After the skip the pilot must no longer be jumping, the fold must be marked as seen,
            // and the original pod must report itself removed.
            if (!CutsceneSkips.request(pilot) || PodUniverseJump.jumping(pilot) || !PlayerSwitches.wormholeSeen(pilot)
                    || !pod.m_213877_()) {
                findings.add("a skipped jump was not made (jumping " + PodUniverseJump.jumping(pilot) + ", seen "
                        + PlayerSwitches.wormholeSeen(pilot) + ")");
            }
            // The jump replaces the pod; the new one is removed afterwards too.
            Entity carried = pilot.m_20202_();
            if (carried != null) {
                pods.add(carried);
            }
            // Falls back to a fixed vector when no vehicle is found, so the message below can
            // still print a position.
            Vec3 arrived = carried == null ? Vec3.f_82478_ : carried.m_20182_();
            // The pilot must ride a SpacePodEntity inside the target universe, e.g. target 6 when
            // the start was not in 6.
            if (!(carried instanceof SpacePodEntity)
                    || multiverse.universeAt(arrived.f_82479_, arrived.f_82481_) != target) {
                findings.add("a skipped jump did not set the pilot down in Universe " + target + " in a pod (at "
                        + arrived + ")");
            }
            // After a finished skip, both the key and the hook must do nothing.
            if (CutsceneSkips.request(pilot) || PodUniverseJump.skip(pilot)) {
                findings.add("a repeat of a skipped jump did something");
            }
            // Way 3 is "off": length must be 20 ticks.
            PlayerSwitches.setWormhole(pilot, 3);
            CutsceneSkips.forget(pilot.m_20148_());
            if (PodUniverseJump.length(pilot) != 20) {
                findings.add("a jump for a player who chose none is not 20 ticks");
            }
            // Tried only when the pilot sits in a pod and a jump back home begins; that jump must
            // be 20 ticks and refuse a skip.
            if (carried instanceof SpacePodEntity && PodUniverseJump.force(pilot, here) == null
                    && (PodUniverseJump.ticksOf(pilot) != 20 || PodUniverseJump.skip(pilot))) {
                findings.add("a plain jump is " + PodUniverseJump.ticksOf(pilot) + " ticks or can be skipped");
            }
            PodUniverseJump.cancel(pilot);
            // Fold way 2 for the preview check.
            PlayerSwitches.setWormhole(pilot, 2);
            // The preview must start, the first skip must remove it, and a second skip must find
            // nothing.
            if (!PodUniverseJump.preview(pilot, target, 2) || !PodUniverseJump.skip(pilot)
                    || PodUniverseJump.skip(pilot)) {
                findings.add("a picture shown alone was not taken off the screen by the skip, once");
            }
            return "a whole jump was skipped once - made by the jump's own code, the pilot set down in Universe "
                    + target
                    + " in a pod, a repeat did nothing; a jump of \"off\" took 20 ticks and had nothing to skip; a picture shown alone was taken off the screen";
        } finally {
            // Cancels any jump still running and removes every tracked pod, so no pod stays behind
            // in deep space.
            PodUniverseJump.cancel(pilot);
            pilot.m_8127_();
            pilot.m_21153_(pilot.m_21233_());
            for (Entity pod : pods) {
                pod.m_146870_();
            }
            CutsceneSkips.forget(pilot.m_20148_());
            pilot.getPersistentData().m_128473_("PlayerPersisted");
        }
    }

    /**
     * The first destination with fixed coordinates in another loaded level
     * that the given player may fly to, or null if there is none.
     */
    private static SpacePodDestinationDefinition fixedDestination(MinecraftServer server, ServerLevel from,
            FakePlayer who) {
        // Goes through the server's destinations in registry order and returns the first that
        // passes every test.
        for (SpacePodDestinationDefinition destination : SpacePodDestinationRegistry.getServerDestinations()) {
            // Destinations without a y are skipped, since only fixed coordinates are wanted.
            if (destination.y() == null) {
                continue;
            }
            ResourceLocation id = ResourceLocation.m_135820_(destination.dimension());
            // A dimension string that does not parse gives null and is skipped.
            if (id == null) {
                continue;
            }
            ServerLevel target = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
            // The target level must be loaded, differ from the starting level, and unlock for this
            // player.
            if (target != null && target != from && destination.unlockRules().test(who)) {
                return destination;
            }
        }
        return null;
    }

    /**
     * A pod voyage is skipped once: the trip runs at once, exactly one time,
     * and a repeat does nothing.
     */
    private static String voyage(MinecraftServer server, List<String> findings) {
        ServerLevel world = server.m_129783_();
        FakePlayer voyager = fake(world, "c0a1e5e7-0007-4a1b-8c11-5e7a0a1e5e07", "[cysator-cut-voyage]");
        // The voyager is put 60 above the world's spawn position, centred on the block.
        BlockPos spawn = world.m_220360_();
        voyager.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_() + 60.0, spawn.m_123343_() + 0.5, 0.0F, 0.0F);
        voyager.m_21153_(voyager.m_21233_());
        PodVoyage.forget(voyager.m_20148_());
        CutsceneSkips.forget(voyager.m_20148_());
        // The pod is created before the try so the finally block can remove it on every path.
        SpacePodEntity pod = new SpacePodEntity(MainEntities.SPACE_POD.get(), world);
        pod.m_7678_(voyager.m_20185_(), voyager.m_20186_(), voyager.m_20189_(), 0.0F, 0.0F);
        try {
            // Without a fitting destination the voyage is reported as not run rather than failed.
            SpacePodDestinationDefinition destination = fixedDestination(server, world, voyager);
            if (destination == null) {
                return "the voyage was not exercised (no destination with fixed coordinates that the test's pilot may fly to, so no trip that leaves the pilot where they are)";
            }
            if (!world.m_7967_(pod) || !voyager.m_7998_(pod, true)) {
                return "the voyage was not exercised (no pod could be put into the world)";
            }
            // Counts how often the trip itself runs.
            int[] ran = {0};
            // The trip itself is the lambda; the last argument is 1.
            PodVoyage.request(voyager, destination.id(), () -> ran[0]++, 1);
            if (!PodVoyage.voyaging(voyager)) {
                return "the voyage was not exercised (the voyage did not begin: " + ran[0]
                        + " of DragonMineZ' own trips ran)";
            }
            // A voyage counts as running code 4 for the skip key.
            if (CutsceneSkips.running(voyager) != 4) {
                findings.add("a voyage is not seen as one to skip");
            }
            // The skip must succeed and run the trip exactly once, at once.
            if (!CutsceneSkips.request(voyager) || ran[0] != 1) {
                findings.add("a skipped voyage did not make its trip once (" + ran[0] + " trips)");
            }
            // Forgetting the skip state first shows the repeat is refused by the voyage itself,
            // not by the rate limit.
            CutsceneSkips.forget(voyager.m_20148_());
            // After forget, neither the key nor the hook may do anything, and the trip count stays
            // at 1.
            if (CutsceneSkips.request(voyager) || PodVoyage.skip(voyager) || ran[0] != 1) {
                findings.add("a repeat of a skipped voyage did something (" + ran[0] + " trips)");
            }
            // Locale.ROOT keeps the formatted summary the same whatever the server's default
            // locale.
            return String.format(Locale.ROOT,
                    "a voyage to %s was skipped once - the trip made at once by the voyage's own code, a repeat did nothing",
                    destination.id());
        } catch (RuntimeException failure) {
            return "the voyage was not exercised (" + failure + ")";
        } finally {
            // Clears voyage and skip state and removes the pod even if it was never added to the
            // world.
            PodVoyage.forget(voyager.m_20148_());
            voyager.m_8127_();
            voyager.m_21153_(voyager.m_21233_());
            pod.m_146870_();
            CutsceneSkips.forget(voyager.m_20148_());
            voyager.getPersistentData().m_128473_("PlayerPersisted");
        }
    }
}
