/* Stand-in for Minecraft (net.minecraft.world.level.levelgen.structure.templatesystem), which cannot be had here:
   how a template is placed (rotation; whether entities are left out). */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.world.level.block.Rotation;

public class StructurePlaceSettings {
    private Rotation rotation = Rotation.NONE;
    private boolean ignoreEntities;

    public StructurePlaceSettings m_74379_(Rotation rotation) { this.rotation = rotation; return this; }
    public StructurePlaceSettings m_74392_(boolean ignoreEntities) { this.ignoreEntities = ignoreEntities; return this; }
    public Rotation getRotation() { return rotation; }
}
