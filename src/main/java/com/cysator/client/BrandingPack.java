/*
 * Adds a client resource pack, built from a folder inside this mod's jar, when the game gathers
 * pack sources. On the mod bus, addPack ignores every pack type except client resources and
 * resolves the folder path. It then hands the event a repository source, which builds the pack
 * when the repository calls it. A built pack is passed to the repository's consumer; a null result
 * is only logged.
 */
package com.cysator.client;

import com.cysator.CysaTor;

import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the branding resource pack shipped inside the mod jar
 * ({@code resourcepacks/cysator_branding}) as a client resource pack placed on top.
 */
@Mod.EventBusSubscriber(modid = "cysator", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BrandingPack {

    /** Folder name of the pack inside the mod jar and the second half of its pack id. */
    private static final String PACK_ID = "cysator_branding";

    private BrandingPack() {}

    @SubscribeEvent
    public static void addPack(AddPackFindersEvent incoming) {
        // Only the client-resources set gets this pack.
        if (incoming.getPackType() != PackType.CLIENT_RESOURCES) {
            return;
        }

        // The pack directory is read straight from the mod jar.
        Path root = ModList.get().getModFileById("cysator").getFile()
                .findResource("resourcepacks/" + PACK_ID);

        // The root path is resolved once per event and captured here, so every call of this source
        // reads from the same folder.
        incoming.addRepositorySource(consumer -> {
            // The id joins the mod namespace and PACK_ID into cysator:cysator_branding; the
            // resources factory passes its id argument on but always reads from root.
            Pack pack = Pack.m_245429_(
                    "cysator:" + PACK_ID,
                    Component.m_237113_("DMZ Ultra Branding"),
                    // required: the pack is always enabled.
                    true,
                    id -> new PathPackResources(id, root, /* isBuiltIn */ true),
                    PackType.CLIENT_RESOURCES,
                    Pack.Position.TOP,
                    PackSource.f_10528_);

            // When building returns null the consumer is never called, so the repository simply
            // has no such pack and the menu falls back as the log line says.
            if (pack != null) {
                consumer.accept(pack);
            } else {
                CysaTor.LOGGER.error("[Branding] {} could not be read - the main menu then shows DragonMineZ' logo.", PACK_ID);
            }
        });
    }
}
