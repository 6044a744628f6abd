/* Stand-in for Minecraft Forge (net.minecraftforge.fml.loading), which cannot be had here: answers from ModList,
 * which the host fills. */
package net.minecraftforge.fml.loading;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

public class LoadingModList {
    public ModFileInfo getModFileById(String modId) {
        return (ModFileInfo) ModList.get().getModFileById(modId);
    }
}
