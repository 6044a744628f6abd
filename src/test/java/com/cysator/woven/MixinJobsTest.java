/*
 * The mixin jobs: each @Mixin class is listed once in its config, its target is present, the
 * plugin gates the mixins it names, and the mod logic the new hooks call runs. The stand-in host
 * does not weave mixins, so a hook's logic is called as the hook would call it.
 */
package com.cysator.woven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.NoeaPriorityMixinPlugin;
import com.cysator.client.vfx.VfxImpacts;
import com.cysator.g4.Play;
import com.dragonminez.common.init.MainParticles;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.particles.ParticleTypes;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.transformer.ClassInfo;

class MixinJobsTest {

    /** Mixins the plugin drops when their mod is absent; their targets live in those mods. */
    private static final List<String> OPTIONAL = List.of("com.cysator.mixin.LockedTransformationsMixin",
            "com.cysator.mixin.SparkingStandDownMixin", "com.cysator.mixin.client.DialogueDedupeMixin",
            "com.cysator.mixin.RevampLevelGateMixin");

    /**
     * Hooks that name only a mojmap member of a Minecraft class ("mixin member"): the SRG stand-ins have no
     * such member, and they match nothing until a refmap maps them.
     */
    private static final List<String> NEEDS_REFMAP = List.of("CameraAngleAccessor setPosition", "DmzLookBlitMixin blit",
            "FontSetAccessor getFontSet", "GuiGraphicsAccessor managed", "GuiOverlayMessageAccessor overlayMessageString",
            "GuiOverlayMessageAccessor overlayMessageTime", "NoeaEditBoxMixin renderWidget");

    /** Config entries by mixin class name, from both configs' mixins and client lists. */
    static Map<String, Integer> listed() throws Exception {
        Map<String, Integer> out = new HashMap<>();
        for (String config : new String[] {"/cysator.mixins.json", "/cysator.dmz.mixins.json"}) {
            try (InputStream in = MixinJobsTest.class.getResourceAsStream(config)) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                assertEquals("com.cysator.NoeaPriorityMixinPlugin", root.get("plugin").getAsString());
                for (String side : new String[] {"mixins", "client"}) {
                    JsonArray names = root.getAsJsonArray(side);
                    for (int i = 0; i < names.size(); i++) {
                        out.merge(root.get("package").getAsString() + "." + names.get(i).getAsString(), 1, Integer::sum);
                    }
                }
            }
        }
        return out;
    }

    /** The @Mixin annotation of a compiled class, or null. */
    static AnnotationNode mixin(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
        if (node.invisibleAnnotations == null) return null;
        return node.invisibleAnnotations.stream()
                .filter(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")).findFirst().orElse(null);
    }

    /** Each listed mixin applied to each of its targets in the woven host; the plugin's dropped ones to none. */
    @Test
    void everyListedMixinAppliedToItsTargets() throws Exception {
        Play.host();
        NoeaPriorityMixinPlugin plugin = new NoeaPriorityMixinPlugin();
        List<String> problems = new ArrayList<>();
        for (Map.Entry<String, Integer> listed : listed().entrySet()) {
            String name = listed.getKey();
            if (listed.getValue() != 1) problems.add(name + " listed " + listed.getValue() + " times");
            AnnotationNode mixin;
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
                mixin = in == null ? null : mixin(in.readAllBytes());
            }
            if (mixin == null) {
                problems.add(name + " listed but not a mixin");
                continue;
            }
            boolean applies = plugin.shouldApplyMixin("", name);
            for (int i = 0; i < mixin.values.size(); i += 2) {
                if (!(mixin.values.get(i + 1) instanceof List<?> targets)) continue;
                for (Object target : targets) {
                    String className = target instanceof Type type ? type.getClassName() : ((String) target).replace('/', '.');
                    try {
                        Class.forName(className, false, getClass().getClassLoader());
                    } catch (ClassNotFoundException absent) {
                        if (applies) problems.add(name + " targets absent " + className);
                        continue;
                    } catch (LinkageError | RuntimeException failed) {
                        // Mixin refuses a target it could not weave (a required config), and weaves no more after it.
                        Throwable cause = failed;
                        while (cause.getCause() != null) cause = cause.getCause();
                        problems.add(name + " failed on " + className + ": " + cause.getMessage());
                        continue;
                    }
                    ClassInfo info = ClassInfo.fromCache(className.replace('.', '/'));
                    boolean applied = info != null && info.getAppliedMixins().stream().anyMatch(m -> m.getClassName().equals(name));
                    if (applied != applies) problems.add(name + (applies ? " did not apply to " : " applied though the plugin drops it, to ") + className);
                }
            }
        }
        assertTrue(problems.isEmpty(), String.join("\n", problems));
        assertTrue(listed().size() >= 150, "mixins: " + listed().size());
    }

    /** VfxParticleRouteMixin: DragonMineZ' ki particles go to the impacts; others are left to the level. */
    @Test
    void theParticleRouteTakesKiImpactsAndLeavesTheRest() {
        Play.host();
        int before = VfxImpacts.taken();
        assertTrue(VfxImpacts.particle(MainParticles.KI_EXPLOSION.get(), 0, 70, 0, 0, 2.0, 0));
        assertTrue(VfxImpacts.particle(MainParticles.PUNCH_PARTICLE.get(), 0, 70, 0, 1, 0.5, 0));
        assertEquals(before + 2, VfxImpacts.taken());
        // A vanilla explosion right where ours just went off is swallowed.
        assertTrue(VfxImpacts.particle(ParticleTypes.f_123813_, 0, 70, 0, 0, 0, 0));
        assertFalse(VfxImpacts.particle(MainParticles.KI_TRAIL.get(), 0, 70, 0, 0, 0, 0));
        VfxImpacts.clear();
    }

    /** NoeaDestroyerPathScreenMixin (JG7-23): once Noea's path screen opened, ours takes its place. */
    @Test
    void destroyerPathScreenIsReplacedAfterNoeaOpensIt() {
        var mc = Play.host().minecraft();
        mc.m_91152_(null);
        Play.run("/cysator test destroyerpath menu 6");
        Play.run("tick");
        assertTrue(mc.f_91080_ instanceof com.butterjaffa.noeabosses.client.DestroyerPathScreen, String.valueOf(mc.f_91080_));
        com.cysator.client.divine.DestroyerPathUltraScreen.afterNoea(true);
        assertTrue(mc.f_91080_ instanceof com.cysator.client.divine.DestroyerPathUltraScreen, String.valueOf(mc.f_91080_));
        // Nothing is replaced when Noea did not open its screen.
        mc.m_91152_(null);
        com.cysator.client.divine.DestroyerPathUltraScreen.afterNoea(false);
        assertEquals(null, mc.f_91080_);
    }

    /** LockOnAcquireMixin (JG7-52): the own lock-on handles the press; with nothing in the cone it locks nothing. */
    @Test
    void kiSenseLockOnWithNothingInTheConeLocksNothing() {
        Play.host();
        assertTrue(com.cysator.client.lockon.SparkingLockOn.acquire());
        assertEquals(null, com.dragonminez.client.events.LockOnEvent.getLockedTarget());
    }
}
