/*
 * On the end phase of the first client tick with a screen open, and only when the system property
 * is true, builds a map from each target class to the mixins declared on it. It builds the map by
 * reading the mixin configs and each mixin's class file without loading it. onClientTick then
 * loads every target without initializing it, counting those that throw anything other than
 * ClassNotFoundException. Any failure is logged per target and then the game is closed. Otherwise
 * Mixin's own environment audit runs.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.MixinEnvironment;

/**
 * Applies every declared mixin once the first screen is open, and closes the game
 * if any target class fails to load.
 *
 * <p>Once: walk the targets of every mixin in our configs, load each of them, and if
 * any failed, log the names and reasons and stop the game. Otherwise let Mixin audit
 * the environment.
 *
 * <p>Off unless {@code -Dcysator.mixinAudit=true}.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class MixinAudit {

    private MixinAudit() {}

    /**
     * Set before the work starts, so the audit runs at most once, even when it fails partway.
     */
    private static boolean done;

    /** The mixin configs whose targets are loaded. */
    private static final String[] CONFIGS = {
            "/cysator.mixins.json",
            "/cysator.dmz.mixins.json"
    };

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (done || event.phase != TickEvent.Phase.END) {
            return; // already run, or not the end of a tick
        }
        if (!Boolean.getBoolean("cysator.mixinAudit")) {
            return; // not asked for
        }
        if (Minecraft.m_91087_().f_91080_ == null) {
            return; // no screen yet
        }
        // Set before any loading, so an error later in this method cannot lead to a second run on
        // a later tick.
        done = true;

        CysaTor.LOGGER.info("[MixinAudit] Applying every mixin now...");
        Map<String, List<String>> targets = targets();
        int failed = 0;
        // Targets are visited in the order they were first met in the configs, because the map is
        // a LinkedHashMap.
        for (Map.Entry<String, List<String>> entry : targets.entrySet()) {
            try {
                // Loading the target applies its mixins; it is not initialized.
                Class.forName(entry.getKey(), false, MixinAudit.class.getClassLoader());
            } catch (ClassNotFoundException ignored) {
                // a target that is not present is skipped
            } catch (Throwable e) {
                failed++;
                // Logs the innermost cause's message, since the outer throwable may only wrap it.
                // The loop stops at a throwable that names itself as its cause.
                Throwable cause = e;
                while (cause.getCause() != null && cause.getCause() != cause) {
                    cause = cause.getCause();
                }
                CysaTor.LOGGER.error("[MixinAudit] FAILED {} (mixins {}): {}",
                        entry.getKey(), entry.getValue(), cause.getMessage());
            }
        }
        // A single failure is enough. For example, 1 failure among 40 targets logs "1 of 40" and
        // the environment audit below is not run.
        if (failed > 0) {
            CysaTor.LOGGER.error("[MixinAudit] {} of {} target classes failed; closing the game.",
                    failed, targets.size());
            Minecraft.m_91087_().m_91395_();
            return;
        }
        // Let Mixin apply whatever is still pending and check it.
        MixinEnvironment.getCurrentEnvironment().audit();
        CysaTor.LOGGER.info("[MixinAudit] Done - no mixin failed to apply.");
    }

    /** Target class (dotted) -> the mixins we declare on it, read from the two configs. */
    private static Map<String, List<String>> targets() {
        // A target named by several mixins gathers all their simple names in one list.
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (String config : CONFIGS) {
            try (InputStream in = MixinAudit.class.getResourceAsStream(config)) {
                // A config absent from the classpath is skipped quietly. A present but malformed
                // one, including one with no "package" key, is logged as a warning and the next
                // config is still read.
                if (in == null) continue;
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                String pack = root.get("package").getAsString();
                // Only the "mixins" and "client" arrays are read, so "server" entries are never
                // audited.
                for (String list : new String[] { "mixins", "client" }) {
                    JsonArray names = root.getAsJsonArray(list);
                    if (names == null) continue;
                    for (JsonElement name : names) {
                        read(pack + "." + name.getAsString(), out);
                    }
                }
            } catch (Exception unreadable) {
                CysaTor.LOGGER.warn("[MixinAudit] {} could not be read: {}", config, unreadable.toString());
            }
        }
        return out;
    }

    /**
     * Reads one mixin class as a class file, without loading it, and records the
     * targets of its @Mixin annotation under the mixin's simple name.
     */
    private static void read(String mixin, Map<String, List<String>> out) {
        // The dotted name becomes a path from the classpath root, e.g. com.cysator.mixin.client.X
        // becomes /com/cysator/mixin/client/X.class.
        try (InputStream in = MixinAudit.class.getResourceAsStream("/" + mixin.replace('.', '/') + ".class")) {
            if (in == null) return;
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES | ClassReader.SKIP_CODE);
            List<AnnotationNode> all = new ArrayList<>();
            // Both annotation lists are scanned, so @Mixin is found whichever one ASM put it in.
            if (node.invisibleAnnotations != null) all.addAll(node.invisibleAnnotations);
            if (node.visibleAnnotations != null) all.addAll(node.visibleAnnotations);
            String simple = mixin.substring(mixin.lastIndexOf('.') + 1);
            for (AnnotationNode annotation : all) {
                if (!"Lorg/spongepowered/asm/mixin/Mixin;".equals(annotation.desc) || annotation.values == null) {
                    continue;
                }
                // ASM stores annotation values as a flat list that alternates name and value, so
                // entries are read in pairs. An odd trailing entry is ignored.
                for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
                    Object key = annotation.values.get(i);
                    Object value = annotation.values.get(i + 1);
                    if (!(value instanceof List<?>)) continue;
                    for (Object one : (List<?>) value) {
                        String target = null;
                        // "value" holds class literals as ASM Types, turned into dotted names.
                        // "targets" holds strings whose slashes are replaced with dots.
                        if ("value".equals(key) && one instanceof Type) {
                            target = ((Type) one).getClassName();
                        } else if ("targets".equals(key) && one instanceof String) {
                            target = ((String) one).replace('/', '.');
                        }
                        if (target != null) {
                            out.computeIfAbsent(target, t -> new ArrayList<>()).add(simple);
                        }
                    }
                }
            }
        } catch (Exception unreadable) {
            CysaTor.LOGGER.warn("[MixinAudit] {} could not be read: {}", mixin, unreadable.toString());
        }
    }
}
