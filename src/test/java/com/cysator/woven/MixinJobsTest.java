/*
 * The mixin jobs: the host weaves both configs as the game does, so each listed mixin applies to its
 * targets (those the plugin drops to none), and the jobs of the hooks run through the woven classes.
 */
package com.cysator.woven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.NoeaPriorityMixinPlugin;
import com.cysator.Play;
import com.cysator.client.vfx.VfxImpacts;
import com.dragonminez.common.init.MainParticles;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.StandInMixinService;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

class MixinJobsTest {

    /** Config entries ("config:name" as Mixin names them) by mixin class name, from both configs' mixins and client lists; an entry listed twice goes to problems. */
    static Map<String, String> listed(List<String> problems) throws Exception {
        Map<String, String> out = new HashMap<>();
        for (String config : new String[] {"cysator.mixins.json", "cysator.dmz.mixins.json"}) {
            try (InputStream in = MixinJobsTest.class.getResourceAsStream("/" + config)) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                assertEquals("com.cysator.NoeaPriorityMixinPlugin", root.get("plugin").getAsString());
                for (String side : new String[] {"mixins", "client"}) {
                    JsonArray names = root.getAsJsonArray(side);
                    for (int i = 0; i < names.size(); i++) {
                        String name = root.get("package").getAsString() + "." + names.get(i).getAsString();
                        if (out.put(name, config + ":" + names.get(i).getAsString()) != null) problems.add(name + " listed twice");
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
        Map<String, String> listed = listed(problems);
        for (Map.Entry<String, String> entry : listed.entrySet()) {
            String name = entry.getKey();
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
                    boolean applied = StandInMixinService.APPLIED.getOrDefault(className, Set.of()).stream()
                            .anyMatch(m -> m.startsWith(entry.getValue() + " "));
                    if (applied != applies) problems.add(name + (applies ? " did not apply to " : " applied though the plugin drops it, to ") + className);
                }
            }
        }
        Path root = Path.of(NoeaPriorityMixinPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (String pkg : new String[] {"com/cysator/mixin", "com/cysator/dmz/mixin"}) {
            try (Stream<Path> files = Files.walk(root.resolve(pkg))) {
                for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                    String name = root.relativize(file).toString().replace('/', '.').replace(".class", "");
                    if (mixin(Files.readAllBytes(file)) != null && !listed.containsKey(name)) problems.add(name + " is not listed");
                }
            }
        }
        assertTrue(problems.isEmpty(), String.join("\n", problems));
        assertTrue(listed.size() >= 150, "mixins: " + listed.size());
    }

    /** VfxParticleRouteMixin: DragonMineZ' ki particles added to the client's world go to the impacts; others are left to the level. */
    @Test
    void theParticleRouteTakesKiImpactsAndLeavesTheRest() {
        var level = Play.host().minecraft().f_91073_;
        int before = VfxImpacts.taken();
        level.m_7106_(MainParticles.KI_EXPLOSION.get(), 0, 70, 0, 0, 2.0, 0);
        level.m_7106_(MainParticles.PUNCH_PARTICLE.get(), 0, 70, 0, 1, 0.5, 0);
        assertEquals(before + 2, VfxImpacts.taken());
        level.m_7106_(MainParticles.KI_TRAIL.get(), 0, 70, 0, 0, 0, 0);
        assertEquals(before + 2, VfxImpacts.taken());
        VfxImpacts.clear();
    }

    /** NoeaDestroyerPathScreenMixin: when Noea's path screen opens, ours takes its place. */
    @Test
    void destroyerPathScreenIsReplacedWhenNoeaOpensIt() {
        var mc = Play.host().minecraft();
        mc.m_91152_(null);
        Play.run("/cysator test destroyerpath menu 6");
        Play.run("tick");
        assertTrue(mc.f_91080_ instanceof com.cysator.client.divine.DestroyerPathUltraScreen, String.valueOf(mc.f_91080_));
    }
}
