/* Stand-in for Minecraft Forge (net.minecraftforge.fml.loading.moddiscovery), which cannot be had here: a mod's file,
 * a folder or jar (or none) the host names. */
package net.minecraftforge.fml.loading.moddiscovery;

import java.nio.file.Path;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.ModFileScanData;
import net.minecraftforge.forgespi.locating.IModFile;

public class ModFileInfo implements IModFileInfo {
    private final ModFile file;

    public ModFileInfo(String modId, Path root) {
        this.file = new ModFile(modId, root);
    }

    @Override
    public IModFile getFile() {
        return file;
    }

    /** The file: findResource resolves under the root (a folder, or a jar opened as a file system). */
    public static class ModFile implements IModFile {
        private final String modId;
        private final Path root;
        private final ModFileScanData scan = new ModFileScanData();
        private Path base;

        ModFile(String modId, Path root) {
            this.modId = modId;
            this.root = root;
        }

        @Override
        public synchronized Path findResource(String... path) {
            if (base == null) base = open();
            Path p = base;
            for (String s : path) p = p.resolve(s);
            return p;
        }

        private Path open() {
            if (root == null) return Path.of(System.getProperty("java.io.tmpdir"), "standin-no-files", modId);
            if (java.nio.file.Files.isRegularFile(root)) {
                try {
                    return java.nio.file.FileSystems.newFileSystem(root).getPath("/");
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }
            return root;
        }

        @Override
        public ModFileScanData getScanResult() {
            return scan;
        }

        @Override
        public Path getFilePath() {
            return root;
        }
    }
}
