/* Stand-in for Minecraft (net.minecraft.server.packs.repository), which cannot be had here: a pack offered to the
   game, with its id, title, resources and place in the list. */
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackMetadataSection;

public class Pack {
    public enum Position { TOP, BOTTOM }

    public interface ResourcesSupplier { PackResources open(String id); }

    /**
     * Minecraft's Info also holds the requested feature flags; this stub keeps only description
     * and format.
     */
    public record Info(Component description, int format) { }

    private final String id;
    private final Component title;
    private final boolean required;
    private final ResourcesSupplier resources;
    private final Info info;
    private final PackType type;
    private final Position position;
    private final boolean fixed;
    private final PackSource source;

    private Pack(String id, Component title, boolean required, ResourcesSupplier resources, Info info, PackType type,
                 Position position, boolean fixed, PackSource source) {
        this.id = id; this.title = title; this.required = required; this.resources = resources; this.info = info;
        this.type = type; this.position = position; this.fixed = fixed; this.source = source;
    }

    /** Reads the pack's pack.mcmeta section; null when it has none. */
    public static Info m_246334_(String id, ResourcesSupplier resources) {
        try (PackResources pack = resources.open(id)) {
            PackMetadataSection meta = pack.m_5550_(PackMetadataSection.f_243696_);
            return meta == null ? null : new Info(meta.description(), meta.packFormat());
        } catch (Exception e) {
            // Minecraft logs a failure, or a missing section, before giving null; this stub gives
            // null without logging.
            return null;
        }
    }

    public static Pack m_245512_(String id, Component title, boolean required, ResourcesSupplier resources, Info info,
                                 PackType type, Position position, boolean fixed, PackSource source) {
        return new Pack(id, title, required, resources, info, type, position, fixed, source);
    }

    public static Pack m_245429_(String id, Component title, boolean required, ResourcesSupplier resources, PackType type,
                                 Position position, PackSource source) {
        Info info = m_246334_(id, resources);
        return info == null ? null : new Pack(id, title, required, resources, info, type, position, false, source);
    }

    public String m_10446_() { return id; }
    public Component getTitle() { return title; }
    public boolean isRequired() { return required; }
    public PackResources open() { return resources.open(id); }
    public Position getDefaultPosition() { return position; }
    public PackType packType() { return type; }
}
