/*
 * With the standalone dmzsparking mod beside this one, its Forge-bus subscribers are taken off
 * the bus, so nothing it does runs twice.
 */
package com.cysator.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.StandInHost;

import java.lang.annotation.ElementType;
import java.nio.file.Path;
import java.util.Map;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.forgespi.language.ModFileScanData;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.Type;

class SparkingCompatTest {

    /** An event only the test posts. */
    public static final class Ping extends Event {
    }

    /** A Forge-bus subscriber of the standalone mod. */
    public static final class Twin {
        /**
         * Static and never reset in this test, so each assertion below counts every Ping heard
         * since the class was loaded.
         */
        static int heard;

        @SubscribeEvent
        public static void onPing(Ping event) {
            heard++;
        }
    }

    @Test
    void theStandaloneModsSubscribersStandDown() {
        StandInHost.shared("Dev", Path.of("target", "standin"));
        // The container carries SparkingCompat.SPARKING as its id, and its scan data names Twin as
        // a type-level EventBusSubscriber, as the standalone mod's own files would.
        ModContainer sparking = new ModContainer(SparkingCompat.SPARKING, "DMZ Sparking", "1", null);
        sparking.getModFileInfo().getFile().getScanResult().getAnnotations().add(new ModFileScanData.AnnotationData(
                Type.getType(Mod.EventBusSubscriber.class), ElementType.TYPE, Type.getType(Twin.class), Twin.class.getName(),
                Map.of()));
        // Once it is in ModList, the standalone mod counts as loaded beside this one.
        ModList.get().add(sparking);
        // Twin is registered straight on the Forge bus, and one post takes heard from 0 to 1, so
        // it is live before it stands down.
        MinecraftForge.EVENT_BUS.register(Twin.class);
        MinecraftForge.EVENT_BUS.post(new Ping());
        assertEquals(1, Twin.heard);

        // standDown reports one subscriber taken off; the next post leaves heard at 1.
        assertEquals(1, SparkingCompat.standDown());
        MinecraftForge.EVENT_BUS.post(new Ping());
        assertEquals(1, Twin.heard);
    }
}
