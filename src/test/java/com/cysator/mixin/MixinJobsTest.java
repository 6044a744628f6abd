/*
 * The mixin jobs: each @Mixin class is listed once in its config, its target is present, the
 * plugin gates the mixins it names, and the mod logic the new hooks call runs. The stand-in host
 * does not weave mixins, so a hook's logic is called as the hook would call it.
 */
package com.cysator.mixin;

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

    @Test
    void everyMixinIsListedOnceAndItsTargetIsPresent() throws Exception {
        Map<String, Integer> listed = listed();
        Path root = Path.of(NoeaPriorityMixinPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> found = new ArrayList<>();
        List<String> problems = new ArrayList<>();
        for (String pkg : new String[] {"com/cysator/mixin", "com/cysator/dmz/mixin"}) {
            try (Stream<Path> files = Files.walk(root.resolve(pkg))) {
                for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                    AnnotationNode mixin = mixin(Files.readAllBytes(file));
                    if (mixin == null) continue;
                    String name = root.relativize(file).toString().replace('/', '.').replace(".class", "");
                    found.add(name);
                    if (listed.getOrDefault(name, 0) != 1) problems.add(name + " listed " + listed.getOrDefault(name, 0) + " times");
                    if (OPTIONAL.contains(name)) continue;
                    List<String> targetClasses = new ArrayList<>();
                    for (int i = 0; i < mixin.values.size(); i += 2) {
                        Object value = mixin.values.get(i + 1);
                        if (!(value instanceof List<?> targets)) continue;
                        for (Object target : targets) {
                            String className = target instanceof Type type ? type.getClassName() : (String) target;
                            targetClasses.add(className.replace('.', '/'));
                            try {
                                Class.forName(className, false, getClass().getClassLoader());
                            } catch (ClassNotFoundException absent) {
                                problems.add(name + " targets absent " + className);
                            }
                        }
                    }
                    problems.addAll(membersMissing(Files.readAllBytes(file), targetClasses));
                }
            }
        }
        for (String name : listed.keySet()) if (!found.contains(name)) problems.add(name + " listed but not a mixin");
        assertTrue(problems.isEmpty(), String.join("\n", problems));
        assertTrue(found.size() >= 150, "mixins: " + found.size());
    }

    /**
     * The hooks of a mixin whose named member no target (nor a superclass of one) declares: an injector's
     * method aliases, a shadowed or overwritten method, an invoker's method, an accessor's field, a shadowed field
     * (by name and type).
     */
    static List<String> membersMissing(byte[] bytes, List<String> targets) throws Exception {
        ClassNode mixin = new ClassNode();
        new ClassReader(bytes).accept(mixin, ClassReader.SKIP_CODE);
        List<String> missing = new ArrayList<>();
        for (MethodNode method : mixin.methods) {
            List<AnnotationNode> hooks = new ArrayList<>();
            if (method.visibleAnnotations != null) hooks.addAll(method.visibleAnnotations);   // @Inject and the like
            if (method.invisibleAnnotations != null) hooks.addAll(method.invisibleAnnotations);
            for (AnnotationNode hook : hooks) {
                Map<String, Object> values = new HashMap<>();
                for (int i = 0; hook.values != null && i < hook.values.size(); i += 2) values.put((String) hook.values.get(i), hook.values.get(i + 1));
                String kind = hook.desc.substring(hook.desc.lastIndexOf('/') + 1, hook.desc.length() - 1);
                List<?> names = switch (kind) {
                    case "Shadow", "Overwrite" -> List.of(method.name + method.desc);
                    case "Invoker" -> List.of(values.get("value") + method.desc);
                    case "Accessor" -> List.of(values.get("value"));
                    default -> values.get("method") instanceof List<?> aliases ? aliases : List.of();
                };
                if (names.isEmpty()) continue;
                boolean found = false;
                for (String target : targets) for (Object named : names) found |= declares(target, (String) named, kind.equals("Accessor"));
                String member = mixin.name.substring(mixin.name.lastIndexOf('/') + 1) + " " + ((String) names.get(0)).replaceFirst("\\(.*", "");
                if (!found && !NEEDS_REFMAP.contains(member)) missing.add(member + ": @" + kind + " names nothing in " + targets + ": " + names);
            }
        }
        for (FieldNode field : mixin.fields) {
            if (field.visibleAnnotations == null || field.visibleAnnotations.stream().noneMatch(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/Shadow;"))) continue;
            boolean found = false;
            for (String target : targets) found |= declares(target, field.name + ":" + field.desc, true);
            String member = mixin.name.substring(mixin.name.lastIndexOf('/') + 1) + " " + field.name;
            if (!found && !NEEDS_REFMAP.contains(member)) missing.add(member + ": @Shadow field " + field.desc + " is not in " + targets);
        }
        return missing;
    }

    /** Whether a class or a superclass declares the named field ("name", "name:desc"), or the method ("name", "name(desc)", "Lowner;name(desc)", "*" for any). */
    static boolean declares(String owner, String named, boolean field) throws Exception {
        String name = named.replaceFirst("^L[^;(:]+;", "").replaceFirst("[(:].*", "");
        String desc = named.contains("(") ? named.substring(named.indexOf('(')) : named.contains(":") ? named.substring(named.indexOf(':') + 1) : "";
        for (String type = owner; type != null; ) {
            ClassNode node = new ClassNode();
            try (InputStream in = MixinJobsTest.class.getClassLoader().getResourceAsStream(type + ".class")) {
                if (in == null) return false;
                new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            }
            if (field ? node.fields.stream().anyMatch(f -> f.name.equals(name) && f.desc.startsWith(desc))
                    : node.methods.stream().anyMatch(m -> (name.equals("*") || m.name.equals(name)) && m.desc.startsWith(desc))) return true;
            // Constructors and static initialisers are not inherited.
            type = name.startsWith("<") ? null : node.superName;
        }
        return false;
    }

    @Test
    void thePluginDropsMixinsOfAbsentModsAndYieldsToNoea() {
        NoeaPriorityMixinPlugin plugin = new NoeaPriorityMixinPlugin();
        Play.host();
        for (String optional : OPTIONAL) assertFalse(plugin.shouldApplyMixin("x", optional), optional);
        boolean noea = NoeaPriorityMixinPlugin.noeaPresent();
        assertEquals(!noea, plugin.shouldApplyMixin("x", "com.cysator.mixin.FlightAuraLatchMixin"));
        assertEquals(!noea, plugin.shouldApplyMixin("x", "com.cysator.mixin.FirstPersonAuraLatchMixin"));
        assertTrue(plugin.shouldApplyMixin("x", "com.cysator.mixin.client.VfxParticleRouteMixin"));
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
