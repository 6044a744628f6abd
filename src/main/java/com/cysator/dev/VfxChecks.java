/*
 * Runs a self-test of the visual effects and logs one summary line for it. run calls scale (which
 * ends in cards), shaders, sounds, options and hooks in that order, and each of them adds a
 * plain-language message to one shared list for every broken expectation. Resources are read from
 * the classpath, and DragonMineZ classes are parsed with ASM from their bytes, without loading
 * them. Anything thrown ends the whole test with one error log. Otherwise an empty list gives the
 * info summary and a non-empty list is logged as a single error.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.UltraClientConfig;
import com.cysator.client.InterfaceOptions;
import com.cysator.client.vfx.VfxMath;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Self-test of the visual effects: the effect maths, the shaders and their JSON, the sounds,
 * the client switches and the methods of DragonMineZ the effects hook into.
 */
public final class VfxChecks {

    /**
     * Captures the name of every uniform declared at the start of a line, whatever its type,
     * samplers included; (?m) lets ^ match after each newline.
     */
    private static final Pattern UNIFORM = Pattern.compile("(?m)^uniform\\s+\\w+\\s+(\\w+)\\s*;");
    /**
     * Only sampler2D uniforms are matched, so only they are checked against the JSON's samplers
     * array.
     */
    private static final Pattern SAMPLER = Pattern.compile("(?m)^uniform\\s+sampler2D\\s+(\\w+)\\s*;");
    /**
     * Collects every "name" value anywhere in the JSON, whether it belongs to a uniform or a
     * sampler, so a sampler counts as declared for the UNIFORM check too.
     */
    private static final Pattern NAME = Pattern.compile("\"name\"\\s*:\\s*\"(\\w+)\"");
    /**
     * JVM descriptor of createParticle: a SimpleParticleType, a ClientLevel and six doubles,
     * returning a Particle. It is compared exactly against each Provider's method.
     */
    private static final String PROVIDER = "(Lnet/minecraft/core/particles/SimpleParticleType;Lnet/minecraft/client/multiplayer/ClientLevel;DDDDDD)Lnet/minecraft/client/particle/Particle;";

    private VfxChecks() {
    }

    public static void run() {
        List<String> bad = new ArrayList<>();
        // Counts the hook checks for the summary; it is assigned only when every check returned
        // without throwing.
        int hooks;
        try {
            scale(bad);
            shaders(bad);
            sounds(bad);
            options(bad);
            hooks = hooks(bad);
        } catch (Throwable t) {
            CysaTor.LOGGER.error("[SelfTest] Vfx: could not be exercised: {}", t.toString(), t);
            return;
        }
        if (bad.isEmpty()) {
            CysaTor.LOGGER.info("[SelfTest] Vfx: charging ki scales from a breath at 5 % to the storm at 100 % and with the fighter's strength; {} shaders declare what they read and the game's blend; {} sounds have their files; {} switches are on the Interface page; {} hooks into DragonMineZ find their methods.",
                    VfxMath.SHADERS.length, VfxMath.SOUNDS.length, VfxMath.SWITCHES.length, hooks);
        } else {
            CysaTor.LOGGER.error("[SelfTest] Vfx: {}", bad);
        }
    }

    /**
     * Probes VfxMath with fixed inputs against expected values or bounds; each failing probe adds
     * its message, and no failure stops the probes after it.
     */
    private static void scale(List<String> bad) {
        if (VfxMath.storm(0f, 1f) != 0f) {
            bad.add("the place is shaken while no power is gathered");
        }
        float breath = VfxMath.storm(1f, 0.05f);
        if (!(breath > 0.05f && breath < 0.2f)) {
            bad.add("at 5 % power the storm is " + breath + ", not a breath");
        }
        if (Math.abs(VfxMath.storm(1f, 1f) - 1f) > 1e-4f) {
            bad.add("at 100 % power the storm is " + VfxMath.storm(1f, 1f) + ", not whole");
        }
        float last = -1f;
        // Power runs 0 to 100 % in steps of 5, 21 samples. The storm may stay level but never
        // drop, and last starts at -1 so the first sample always passes.
        for (int p = 0; p <= 100; p += 5) {
            float storm = VfxMath.storm(1f, p / 100f);
            if (storm < last) {
                bad.add("more power shakes the place less at " + p + " %");
            }
            last = storm;
        }
        if (VfxMath.loom(5000f, 5000f) != 1f || VfxMath.loom(0f, 100f) != 1f) {
            bad.add("a fighter does not loom 1 beside an equal (or beside nobody)");
        }
        // The comparisons are negated so that a NaN result also fails, since every comparison with
        // NaN is false.
        if (!(VfxMath.loom(1e9f, 10f) <= 1.35f) || !(VfxMath.loom(10f, 1e9f) >= 0.85f)
                || !(VfxMath.loom(8000f, 2000f) > 1f) || !(VfxMath.loom(2000f, 8000f) < 1f)) {
            bad.add("a fighter's looming leaves 0.85 .. 1.35 or does not follow strength");
        }
        if (VfxMath.share(10f, 60f, 2, 1, 1f) != 0f || VfxMath.share(10f, 4f, 2, 1, 1f) != 10f) {
            bad.add("an emitter throws beyond 56 blocks, or not all of its particles beside the eye");
        }
        // Each call changes one argument from the baseline (10, 4, 2, 1, 1): the fourth raised to
        // 9 must give under 4, the third set to 0 under 5, and the last set to 0 exactly 0.
        if (!(VfxMath.share(10f, 4f, 2, 9, 1f) < 4f) || !(VfxMath.share(10f, 4f, 0, 1, 1f) < 5f)
                || VfxMath.share(10f, 4f, 2, 1, 0f) != 0f) {
            bad.add("an emitter does not thin out in a crowd, at low quality or when the pool is full");
        }
        // steps must rise as its first argument goes 0, 1, 2, fall as the second goes from 5 to
        // 60, and give at least 10 for (0, 90, 9).
        if (!(VfxMath.steps(0, 5f, 1) < VfxMath.steps(1, 5f, 1)) || !(VfxMath.steps(1, 5f, 1) < VfxMath.steps(2, 5f, 1))
                || !(VfxMath.steps(2, 60f, 1) < VfxMath.steps(2, 5f, 1)) || !(VfxMath.steps(0, 90f, 9) >= 10f)) {
            bad.add("a flame's march does not grow with quality, shrink with distance, or falls under ten samples");
        }
        // mix(0, 0xFFFFFF, 0.5) must give exactly 0x808080, so each channel halfway between 0 and
        // 255 has to come out as 128.
        if (!VfxMath.dark(0x1A0A2A) || VfxMath.dark(0xFFD23C) || VfxMath.core(0xFFD23C) == 0xFFD23C
                || VfxMath.mix(0, 0xFFFFFF, 0.5f) != 0x808080) {
            bad.add("an aura's dark / hot colours are not told apart");
        }
        // Exact float equality is required, so powerCap must return these very values, not close
        // ones.
        if (VfxMath.powerCap(0, 0) != 0.5f || VfxMath.powerCap(10, 0) != 1.0f || VfxMath.powerCap(10, 40) != 0.4f
                || VfxMath.powerCap(30, 0) != 1.0f || VfxMath.powerCap(4, 90) != 0.7f) {
            bad.add("the most power a fighter can hold is not DragonMineZ' own cap");
        }
        // 1.8899999 must map within 1e-4 of 1.05, while a tiny and a huge input must clamp to
        // exactly 0.5 and 12.
        if (Math.abs(VfxMath.explosionRadius(1.8899999f) - 1.05f) > 1e-4f || VfxMath.explosionRadius(0.01f) != 0.5f
                || VfxMath.explosionRadius(500f) != 12f) {
            bad.add("an explosion's radius is not taken from DragonMineZ' sprite size, or leaves 0.5 .. 12 blocks");
        }
        if (!(VfxMath.flamePower(0f) >= 0.7f) || !(VfxMath.flamePower(1f) > VfxMath.flamePower(0f))
                || VfxMath.flamePower(9f) != VfxMath.flamePower(1f)) {
            bad.add("a standing aura is too faint to see, or the storm burns no stronger than it");
        }
        cards(bad);
    }

    /**
     * ballBounds fills card as [minX, minY, maxX, maxY] in slopes x/-z and y/-z, with the view
     * looking down -z, and returns false when the ball gets no card.
     */
    private static void cards(List<String> bad) {
        // A ball ten blocks straight ahead gets a card whose edges touch its outline on
        // every side.
        double limit = Math.toRadians(35.0);
        // tan is the vertical half-extent of a 35° half-angle in slope units, and limX widens it
        // by 16:9.
        float tan = (float) Math.tan(limit);
        float limX = tan * 16f / 9f;
        float[] card = new float[4];
        if (!VfxMath.ballBounds(0f, 0f, -10f, 2f, limX, tan, card)) {
            bad.add("a ball ten blocks ahead has no card");
        } else {
            // A ball of radius 2 at distance 10 is seen under a half-angle of asin(2/10), so its
            // outline has slope tan(asin(0.2)) ≈ 0.204 on each side.
            float wrap = (float) Math.tan(Math.asin(0.2));
            if (Math.abs(card[2] - wrap) > 0.01f || Math.abs(card[0] + wrap) > 0.01f
                    || Math.abs(card[3] - wrap) > 0.01f || Math.abs(card[1] + wrap) > 0.01f) {
                bad.add("the card of a ball ten blocks ahead is not its outline: " + Arrays.toString(card));
            }
        }
        // ... and no point of a ball beside the view's middle lies outside its card.
        float cx = 4f;
        float cy = -1.5f;
        float cz = -7f;
        float r = 2.5f;
        // Limits of 9 are wide enough that clamping to the view cannot hide a card that is too
        // small.
        if (VfxMath.ballBounds(cx, cy, cz, r, 9f, 9f, card)) {
            // Lays 400 points on the sphere along a golden-angle spiral: theta advances about 2.4
            // radians per point, h runs evenly from near 1 to near -1, and ring is the circle's
            // radius at height h.
            for (int ii = 0; ii < 400; ii++) {
                double theta = ii * 2.399963;
                double h = 1.0 - 2.0 * (ii + 0.5) / 400.0;
                double ring = Math.sqrt(1.0 - h * h);
                double x = cx + r * ring * Math.cos(theta);
                double y = cy + r * h;
                double z = cz + r * ring * Math.sin(theta);
                // Points at z of -0.05 or more are skipped because dividing by -z blows up near
                // the eye's plane; the 0.001 margin absorbs float rounding.
                if (z < -0.05 && (x / -z < card[0] - 0.001 || x / -z > card[2] + 0.001
                        || y / -z < card[1] - 0.001 || y / -z > card[3] + 0.001)) {
                    bad.add("a point of a ball lies outside the ball's card");
                    break;
                }
            }
        } else {
            bad.add("a ball beside the view's middle has no card");
        }
        // With its centre at z = 6 and radius 2 the ball lies wholly at z > 0, behind an eye
        // looking down -z.
        if (VfxMath.ballBounds(0f, 0f, 6f, 2f, limX, tan, card)) {
            bad.add("a ball behind the eye has a card");
        }
        // With the eye inside the ball its card is the whole view.
        if (!VfxMath.ballBounds(0.5f, 0.2f, -1f, 6f, limX, tan, card)
                || card[0] != -limX || card[2] != limX || card[1] != -tan || card[3] != tan) {
            bad.add("with the eye inside a ball its card is not the whole view");
        }
        // Radius 0.5 at 40 blocks spans about 2 × 0.5 / 40 = 0.025 in slope, so a width above 0.04
        // counts as too large.
        if (!VfxMath.ballBounds(0f, 0f, -40f, 0.5f, limX, tan, card) || card[2] - card[0] > 0.04f) {
            bad.add("a small ball far away gets a large card");
        }
        // A light is held back as the eye comes close to it, and its card is bounded by
        // its distance from the eye.
        if (VfxMath.lightNear(40f, 2f) != 1f || !(VfxMath.lightNear(0f, 2f) <= 0.26f)
                || !(VfxMath.lightNear(3f, 2f) < VfxMath.lightNear(6f, 2f))) {
            bad.add("a light is not held back as the eye comes to stand in it");
        }
        if (VfxMath.lightHalf(28f, 5f) > 8f || VfxMath.lightHalf(1f, 5f) != 1f) {
            bad.add("a light's card is not bounded by its distance from the eye, or a small one is changed");
        }
        // A pixel traced at half size reads the depth of a frame pixel of its own, and the
        // half-size picture is laid back into the frame without shift or stretch.
        for (int t = 0; t < 700; t += 37) {
            int read = VfxMath.tracedReads(t, 2f);
            if (read != t * 2 + 1) {
                bad.add("a pixel traced at half size reads the depth of frame pixel " + read + ", not of one of its own");
                break;
            }
        }
        // layIn gives the traced coordinate for frame pixel s. Blending traced pixels chosen and
        // chosen + 1 at their frame centres must give back s + 0.5: for s = 53, center = 53.5 / 2
        // - 0.5 = 26.25, so chosen is 26, mix is 0.25, and 0.75 × 53 + 0.25 × 55 = 53.5.
        for (int s = 0; s < 1280; s += 53) {
            float center = VfxMath.layIn(s, 2f);
            int chosen = (int) Math.floor(center);
            float mix = center - chosen;
            float back = (1 - mix) * ((chosen + 0.5f) * 2f) + mix * ((chosen + 1.5f) * 2f);
            // && binds tighter than ||, so this fails when the rebuilt position is off, or when
            // mix is neither 0.25 nor 0.75.
            if (Math.abs(back - (s + 0.5f)) > 0.001f || !(Math.abs(mix - 0.25f) < 1e-4f) && !(Math.abs(mix - 0.75f) < 1e-4f)) {
                bad.add("the half-size picture is laid into the frame shifted or stretched at pixel " + s);
                break;
            }
        }
    }

    /**
     * For each name in SHADERS, loads its .fsh and .json from shaders/core and cross-checks them
     * by text matching alone, without parsing GLSL or JSON.
     */
    private static void shaders(List<String> bad) throws Exception {
        for (String shader : VfxMath.SHADERS) {
            String fsh = read("/assets/cysator/shaders/core/" + shader + ".fsh");
            String json = read("/assets/cysator/shaders/core/" + shader + ".json");
            if (fsh == null || json == null) {
                bad.add(shader + " is missing");
                continue;
            }
            Set<String> declared = new HashSet<>();
            Matcher nm = NAME.matcher(json);
            while (nm.find()) {
                declared.add(nm.group(1));
            }
            Matcher um = UNIFORM.matcher(fsh);
            while (um.find()) {
                if (!declared.contains(um.group(1))) {
                    bad.add(shader + " reads " + um.group(1) + ", which its JSON does not declare");
                }
            }
            // Each shader declares the game's own blend mode.
            String compact = json.replaceAll("\\s", "");
            if (!compact.contains("\"blend\":{\"func\":\"add\",\"srcrgb\":\"srcalpha\",\"dstrgb\":\"1-srcalpha\"}")) {
                bad.add(shader + ".json does not declare the game's own blend mode");
            }
            // Every picture the shader reads is listed among the JSON's samplers.
            int at = compact.indexOf("\"samplers\":[");
            // frame is the samplers array's text up to its first ']'; with no samplers array it is
            // empty, so every sampler2D in the shader is reported.
            String frame = at < 0 ? "" : compact.substring(at, compact.indexOf(']', at) + 1);
            Matcher sm = SAMPLER.matcher(fsh);
            while (sm.find()) {
                // Each sampler must appear as an object holding only its name key; an entry with
                // further keys does not match.
                if (!frame.contains("{\"name\":\"" + sm.group(1) + "\"}")) {
                    bad.add(shader + " reads the picture " + sm.group(1) + ", which its JSON does not list as a sampler");
                }
            }
            // A shader reading the world's depths declares the Scene uniform VfxDraw hands it
            // with them, and checks Scene.w for whether they are there.
            if (fsh.contains("uniform sampler2D DepthSampler")) {
                if (!declared.contains("Scene")) {
                    bad.add(shader + " reads the world's depths but does not declare what VfxDraw hands it with them");
                }
                if (!fsh.contains("Scene.w")) {
                    bad.add(shader + " reads the world's depths without asking whether they are there");
                }
            }
        }
        // The half-size trace and its lay-in must name the frame pixel of a traced pixel
        // the same way.
        String flame = read("/assets/cysator/shaders/core/vfx_flame.fsh");
        String burst = read("/assets/cysator/shaders/core/vfx_burst.fsh");
        String blit = read("/assets/cysator/shaders/core/vfx_blit.fsh");
        // The three shaders must keep the exact expressions that tracedReads and layIn mirror in
        // cards; a missing file also fails this check.
        if (flame == null || burst == null || blit == null
                || !flame.contains("ivec2(gl_FragCoord.xy * Scene.z)") || !burst.contains("ivec2(gl_FragCoord.xy * Scene.z)")
                || !blit.contains("ivec2((vec2(traced) + 0.5) * scale)")
                || !blit.contains("gl_FragCoord.xy / scale - 0.5")) {
            bad.add("the half-size trace and its lay-in no longer name the frame pixel of a traced pixel the same way (VfxMath.tracedReads / layIn)");
        }
    }

    /**
     * Looks for each sound name in quotes anywhere in sounds.json, then opens its .ogg; without
     * sounds.json every sound gets a message.
     */
    private static void sounds(List<String> bad) throws Exception {
        String events = read("/assets/cysator/sounds.json");
        for (String sound : VfxMath.SOUNDS) {
            if (events == null || !events.contains("\"" + sound + "\"")) {
                bad.add("sounds.json has no event " + sound + " (python tools/sound_forge.py vfx_)");
            }
            // The sound file itself must be there as well.
            try (InputStream in = VfxChecks.class.getResourceAsStream("/assets/cysator/sounds/" + sound + ".ogg")) {
                if (in == null) {
                    bad.add("the sound file " + sound + ".ogg is missing");
                }
            }
        }
    }

    /**
     * Each switch must exist in UltraClientConfig.switches() and be listed in the "effects"
     * section; a missing section counts as empty.
     */
    private static void options(List<String> bad) {
        List<String> real = UltraClientConfig.switches();
        List<String> seen = InterfaceOptions.SECTIONS.getOrDefault("effects", List.of());
        for (String path : VfxMath.SWITCHES) {
            if (!real.contains(path)) {
                bad.add("the client option " + path + " does not exist");
            } else if (!UltraClientConfig.switchOn(path) && !UltraClientConfig.SPEC.isLoaded()) {
                bad.add(path + " is off before anyone turned it off");
            }
            if (!seen.contains(path)) {
                bad.add(path + " is not on the Interface page (section effects)");
            }
        }
        if (UltraClientConfig.SPEC.getValues().get(List.of("vfx", "quality")) == null) {
            bad.add("the client option vfx.quality does not exist");
        }
    }

    /**
     * Returns the number of hook checks made, 15 in all: five named methods, nine Providers and
     * one render. method returns 1 for every call, so the count does not reflect failures.
     */
    private static int hooks(List<String> bad) throws Exception {
        // The methods of DragonMineZ the effects hook into must still be there, once, with
        // the same shape and the same static-ness.
        int n = 0;
        // A null descriptor matches any overload, so the name alone must be unique in that class.
        n += method(bad, "com/dragonminez/client/render/effects/AuraRenderer",
                "executeAuraShaderDraw", null, true);
        n += method(bad, "com/dragonminez/client/render/effects/AuraRenderer",
                "drawSinglePulseInstance", null, true);
        n += method(bad, "com/dragonminez/client/render/effects/AuraRenderer",
                "getAuraLayers", "(Lnet/minecraft/world/entity/player/Player;Lcom/dragonminez/common/stats/StatsData;F)Ljava/util/List;", true);
        n += method(bad, "com/dragonminez/client/events/ClientStatsEvents",
                "spawnGroundDust", "(Lnet/minecraft/world/entity/player/Player;F)V", true);
        n += method(bad, "com/dragonminez/client/events/ClientStatsEvents",
                "spawnFloatingRubble", "(Lnet/minecraft/world/entity/player/Player;F)V", true);
        // Each particle's Provider.createParticle.
        for (String particle : new String[]{"KiExplosionParticle", "KiSplashWaveParticle", "PunchParticle",
                "GuardBlockParticle", "DustParticle", "RockParticle", "AuraParticle",
                "DivineParticle", "KiSplashParticle"}) {
            // $Provider is the JVM name of a nested class called Provider.
            n += method(bad, "com/dragonminez/common/init/particles/" + particle + "$Provider",
                    "createParticle", PROVIDER, false);
        }
        // The ki explosion's renderer.
        n += method(bad, "com/dragonminez/client/init/entities/renderer/ki/KiExplosionVisualRenderer",
                "render", "(Lcom/dragonminez/common/init/entities/ki/KiExplosionVisualEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V", false);
        return n;
    }

    private static int method(List<String> bad, String cls, String name, String desc, boolean isStatic)
            throws Exception {
        // ClassLoader.getResourceAsStream takes the path from the classpath root without a leading
        // slash; only the bytes are read, and the class itself is not loaded.
        try (InputStream in = VfxChecks.class.getClassLoader().getResourceAsStream(cls + ".class")) {
            if (in == null) {
                bad.add("DragonMineZ' class " + cls + " is not there");
                return 1;
            }
            ClassNode node = new ClassNode();
            // Skipping code, debug information and frames is enough, because only method names,
            // descriptors and access flags are looked at.
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            int found = 0;
            for (MethodNode m : node.methods) {
                if (m.name.equals(name) && (desc == null || m.desc.equals(desc))) {
                    found++;
                    if (((m.access & Opcodes.ACC_STATIC) != 0) != isStatic) {
                        bad.add(cls + "." + name + " is " + (isStatic ? "no longer" : "now") + " static");
                    }
                }
            }
            // No match and several matches both fail, in addition to any static-ness message
            // already added for each match.
            if (found != 1) {
                bad.add(cls + "." + name + (desc == null ? "" : desc) + " was found " + found + " times, not once");
            }
        }
        return 1;
    }

    /**
     * Returns the whole resource as UTF-8 text, or null when it is not on the classpath; the
     * leading slash makes Class.getResourceAsStream resolve the path from the classpath root.
     */
    private static String read(String path) throws Exception {
        try (InputStream in = VfxChecks.class.getResourceAsStream(path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
