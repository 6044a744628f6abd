/* Stand-in for Minecraft (net.minecraft.world.level.levelgen.structure.templatesystem), which cannot be had here:
   templates by id, read from the class path (data/<namespace>/structures/<path>.nbt, compressed NBT). */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> cache = new HashMap<>();

    public Optional<StructureTemplate> m_230407_(ResourceLocation id) {
        return cache.computeIfAbsent(id, StructureTemplateManager::load);
    }

    private static Optional<StructureTemplate> load(ResourceLocation id) {
        // Looks only on the class path, unlike Minecraft, which also searches the world's
        // generated folder and the loaded data packs.
        String path = "/data/" + id.m_135827_() + "/structures/" + id.m_135815_() + ".nbt";
        try (InputStream in = StructureTemplateManager.class.getResourceAsStream(path)) {
            if (in == null) return Optional.empty();
            StructureTemplate template = new StructureTemplate();
            template.load(NbtIo.m_128939_(in));
            return Optional.of(template);
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
