/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the deep-space key mappings (the galaxy map on M). */
package com.butterjaffa.noeabosses.client;

import net.minecraft.client.KeyMapping;

public final class DeepSpaceKeyMappings {
    public static final KeyMapping GALAXY_MAP = new KeyMapping("key.noeabosses.galaxy_map", 77, "key.categories.noeabosses");

    private DeepSpaceKeyMappings() {}
}
