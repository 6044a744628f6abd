/*
 * Removes the Forge-bus event subscribers of the standalone dmzsparking mod when that mod is
 * installed alongside this one. present() decides once, from the loading mod list. The mod-bus
 * common-setup handler then defers standDown through enqueueWork. standDown reads the other mod's
 * annotation scan and keeps only EventBusSubscriber classes that target the Forge bus on the
 * current side. It loads each of those classes and unregisters it from MinecraftForge.EVENT_BUS.
 */
package com.cysator.compat;

import com.cysator.CysaTor;

import java.util.Map;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.moddiscovery.ModAnnotation;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.ModFileScanData;

/**
 * DMZ Ultra already includes Sparking. When the standalone {@code dmzsparking}
 * mod is installed beside it, its event subscribers on the Forge bus are taken
 * off that bus during common setup, so nothing runs twice.
 */
@Mod.EventBusSubscriber(modid = "cysator", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SparkingCompat {

    public static final String SPARKING = "dmzsparking";

    /**
     * The annotation type descriptor that each scanned annotation in the other mod's file is
     * matched against.
     */
    private static final org.objectweb.asm.Type SUBSCRIBER =
            org.objectweb.asm.Type.getType("Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;");

    /**
     * Null until the first present() call, then fixed for the rest of the session.
     */
    private static Boolean present;

    private SparkingCompat() {}

    public static boolean present() {
        if (present == null) {
            present = net.minecraftforge.fml.loading.FMLLoader.getLoadingModList() != null
                    && net.minecraftforge.fml.loading.FMLLoader.getLoadingModList().getModFileById(SPARKING) != null;
        }
        return present;
    }

    /** Runs once both mods are loaded and classes can be resolved. */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onCommonSetup(net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent event) {
        if (!present()) return;
        event.enqueueWork(SparkingCompat::standDown);
    }

    /**
     * Unregisters the standalone mod's Forge-bus subscribers that apply to the
     * current side. Returns how many were removed.
     */
    public static int standDown() {
        IModFileInfo file = ModList.get().getModFileById(SPARKING);
        if (file == null) return 0;
        int removed = 0;
        for (ModFileScanData.AnnotationData ann : file.getFile().getScanResult().getAnnotations()) {
            if (!SUBSCRIBER.equals(ann.annotationType())) continue;
            Map<String, Object> values = ann.annotationData();
            // An absent bus value means the annotation's default bus, the Forge bus, so those
            // classes are unregistered too.
            Object bus = values.get("bus");
            // MOD-bus subscribers are not on the Forge event bus
            if (bus instanceof ModAnnotation.EnumHolder holder && "MOD".equals(holder.getValue())) continue;
            // The value list names the sides a subscriber is limited to. When it is absent or
            // empty the class applies to every side; otherwise the class is skipped unless the
            // current dist is listed.
            Object dists = values.get("value");
            if (dists instanceof java.util.List<?> list && !list.isEmpty()) {
                boolean here = false;
                for (Object dist : list) {
                    if (dist instanceof ModAnnotation.EnumHolder holder
                            && FMLEnvironment.dist.name().equals(holder.getValue())) {
                        here = true;
                    }
                }
                if (!here) continue;
            }
            try {
                // The class is loaded and initialized through the context class loader, and then
                // its listeners are unregistered by class object.
                Class<?> cls = Class.forName(ann.clazz().getClassName(),
                        true, Thread.currentThread().getContextClassLoader());
                MinecraftForge.EVENT_BUS.unregister(cls);
                removed++;
            } catch (Throwable failure) {
                CysaTor.LOGGER.debug("[Sparking] {} could not be taken off the event bus: {}",
                        ann.clazz().getClassName(), failure.toString());
            }
        }
        CysaTor.LOGGER.info("[Sparking] Standalone DMZ Sparking is installed beside DMZ Ultra, which already includes it: "
                + "{} of its event listeners stand down, so nothing runs twice.", removed);
        return removed;
    }
}
