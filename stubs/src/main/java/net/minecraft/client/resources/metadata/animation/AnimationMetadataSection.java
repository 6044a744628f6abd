/* Stand-in for Minecraft (net.minecraft.client.resources.metadata.animation), which cannot be had here: a texture's animation section (plain). */
package net.minecraft.client.resources.metadata.animation;

import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

public class AnimationMetadataSection {
    public static final MetadataSectionSerializer<AnimationMetadataSection> f_119011_ = new MetadataSectionSerializer<>() {};
}
