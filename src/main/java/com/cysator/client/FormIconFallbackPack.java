/*
 * Supplies a lowest-priority client pack that serves one bundled PNG for any flat dragonminez icon
 * path that no loaded mod jar contains. onAddPacks registers the pack on the mod bus. The resource
 * manager then asks m_214146_ about each location, and that method filters the path, consults the
 * cached jar scan in shippedByAMod and serves the lazily read bytes from icon(). Nothing is
 * listed, so only lookups by exact path reach the fallback.
 */
package com.cysator.client;

import com.cysator.CysaTor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.SharedConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.metadata.pack.PackMetadataSection;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.forgespi.language.IModFileInfo;

/** A client resource pack, added at the bottom position, that answers any
 *  {@code dragonminez:textures/gui/icons/*.png} request with this mod's bundled
 *  {@code custom_form_line.png}, but only when no loaded mod's jar ships that file itself.
 *  The icon is served byte-for-byte as read from the jar. */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FormIconFallbackPack implements PackResources {

    private static final String ID = "cysator_form_icon_fallback";
    private static final String ICONS = "textures/gui/icons/";
    private static final String SOURCE = "/assets/cysator/textures/gui/custom_form_line.png";

    /** The shipped file's bytes, read once; empty means it was missing or unreadable. */
    private static byte[] icon;

    @SubscribeEvent
    public static void onAddPacks(AddPackFindersEvent event) {
        if (event.getPackType() != PackType.CLIENT_RESOURCES) return;
        // The supplier builds a new instance each time it is called; all instances share the
        // static icon bytes and the SHIPPED cache.
        event.addRepositorySource(consumer -> {
            Pack.ResourcesSupplier supplier = id -> new FormIconFallbackPack();
            Pack.Info info = Pack.m_246334_(ID, supplier);
            // If Pack.m_246334_ yields no info, no pack is offered; Position.BOTTOM places it
            // beneath other packs, so any pack with the same file overrides it.
            Pack pack = info == null ? null : Pack.m_245512_(ID, Component.m_237113_("DMZ Ultra form icons"),
                    true, supplier, info, PackType.CLIENT_RESOURCES, Pack.Position.BOTTOM, true,
                    PackSource.f_10528_);
            if (pack != null) consumer.accept(pack);
        });
    }

    /**
     * Synchronized so the jar is read at most once; the empty array is cached too, so a missing
     * resource or failed read is never retried, and only an IOException is logged.
     */
    private static synchronized byte[] icon() {
        if (icon == null) {
            try (InputStream in = FormIconFallbackPack.class.getResourceAsStream(SOURCE)) {
                icon = in == null ? new byte[0] : in.readAllBytes();
            } catch (IOException failure) {
                CysaTor.LOGGER.warn("[FormIcons] The custom line icon could not be read: {}", failure.toString());
                icon = new byte[0];
            }
        }
        return icon;
    }

    /** Cache of resource path → whether some loaded mod's jar ships it. */
    private static final Map<String, Boolean> SHIPPED = new ConcurrentHashMap<>();

    /** True when some loaded mod's own jar really contains {@code file}; if so, this pack serves nothing
     *  for it. */
    private static boolean shippedByAMod(String file) {
        // computeIfAbsent scans every mod file once per path and caches the answer; splitting
        // turns "assets/dragonminez/textures/gui/icons/a.png" into six path segments for
        // findResource.
        return SHIPPED.computeIfAbsent(file, f -> {
            for (IModFileInfo mod : ModList.get().getModFiles()) {
                if (Files.exists(mod.getFile().findResource(f.split("/")))) return true;
            }
            return false;
        });
    }

    @Override
    public IoSupplier<InputStream> m_8017_(String... path) {
        return null; // root files are never served from here
    }

    @Override
    public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location) {
        if (type != PackType.CLIENT_RESOURCES
                || !"dragonminez".equals(location.m_135827_())) {
            return null;
        }
        String path = location.m_135815_();
        // Only files directly in the icons folder pass: "textures/gui/icons/a.png" is accepted,
        // while "textures/gui/icons/sub/a.png" is rejected because a '/' follows the prefix.
        if (!path.startsWith(ICONS) || !path.endsWith(".png")
                || path.indexOf('/', ICONS.length()) >= 0) {
            return null;
        }
        if (shippedByAMod("assets/dragonminez/" + path)) return null; // the real icon always wins
        byte[] bytes = icon();
        // Each open gets a new stream over the shared array, so every read starts at byte zero;
        // when there are no icon bytes, the location is reported absent.
        return bytes.length == 0 ? null : () -> new ByteArrayInputStream(bytes);
    }

    @Override
    public void m_8031_(PackType type, String namespace, String path, ResourceOutput output) {
        // nothing is listed
    }

    @Override
    public java.util.Set<String> m_5698_(PackType type) {
        // Only the dragonminez namespace is declared, matching the only namespace m_214146_
        // answers.
        return type == PackType.CLIENT_RESOURCES ? Set.of("dragonminez") : Set.of();
    }

    @Override
    public <T> T m_5550_(MetadataSectionSerializer<T> serializer) {
        if (serializer == PackMetadataSection.f_243696_) {
            // The pack format comes from the running game's client resource version in
            // SharedConstants; every other metadata section is absent.
            return (T) new PackMetadataSection(Component.m_237113_("DMZ Ultra form icons"),
                    SharedConstants.m_183709_().m_264084_(PackType.CLIENT_RESOURCES));
        }
        return null;
    }

    @Override
    public String m_5542_() {
        return ID;
    }

    @Override
    public boolean m_246538_() {
        return true;
    }

    @Override
    public void close() {
        // no resources held open
    }
}
