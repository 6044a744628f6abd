/* Stand-in for Minecraft Forge (net.minecraftforge.fml.loading), which cannot be had here: answers from ModList,
 * which the host fills. FML knows its mod files before Mixin runs; so, before the host has loaded them, a mod that a
 * META-INF/mods.toml on the class path names (a mod or a dependency, whose stand-in is here) counts as present. */
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Pattern;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

public class LoadingModList {
    public ModFileInfo getModFileById(String modId) {
        if (!ModList.get().isLoaded(modId) && named(modId)) ModList.get().add(modId);
        return (ModFileInfo) ModList.get().getModFileById(modId);
    }

    private static boolean named(String modId) {
        try {
            for (URL toml : Collections.list(LoadingModList.class.getClassLoader().getResources("META-INF/mods.toml"))) {
                try (InputStream in = toml.openStream()) {
                    String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    if (Pattern.compile("modId\\s*=\\s*\"" + Pattern.quote(modId) + "\"").matcher(text).find()) return true;
                }
            }
            return false;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
