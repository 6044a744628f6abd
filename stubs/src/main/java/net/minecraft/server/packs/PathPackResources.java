/* Stand-in for Minecraft (net.minecraft.server.packs), which cannot be had here: a pack read from a folder
   (<root>/assets/<namespace>/<path>, <root>/pack.mcmeta). */
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final String name;
    private final Path root;
    private final boolean builtin;

    public PathPackResources(String name, Path root, boolean builtin) {
        this.name = name;
        this.root = root;
        this.builtin = builtin;
    }

    private static IoSupplier<InputStream> open(Path file) {
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    /**
     * Joins the segments and resolves them with no check; Minecraft validates each path segment
     * before resolving it.
     */
    @Override public IoSupplier<InputStream> m_8017_(String... path) { return open(root.resolve(String.join("/", path))); }

    @Override public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location) {
        return open(root.resolve(type.getDirectory()).resolve(location.m_135827_()).resolve(location.m_135815_()));
    }

    @Override public void m_8031_(PackType type, String namespace, String path, ResourceOutput output) {
        Path base = root.resolve(type.getDirectory()).resolve(namespace);
        Path dir = base.resolve(path);
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(Files::isRegularFile).forEach(f ->
                    output.accept(new ResourceLocation(namespace, base.relativize(f).toString().replace('\\', '/')), open(f)));
        } catch (IOException ignored) { }
    }

    /**
     * Every folder name is kept here; Minecraft keeps only valid namespaces and logs the rest.
     */
    @Override public Set<String> m_5698_(PackType type) {
        Set<String> out = new TreeSet<>();
        try (Stream<Path> dirs = Files.list(root.resolve(type.getDirectory()))) {
            dirs.filter(Files::isDirectory).forEach(d -> out.add(d.getFileName().toString()));
        } catch (IOException ignored) { }
        return out;
    }

    /**
     * Malformed pack.mcmeta throws here; Minecraft logs such errors and gives null.
     */
    @Override public <T> T m_5550_(MetadataSectionSerializer<T> serializer) throws IOException {
        Path meta = root.resolve("pack.mcmeta");
        if (!Files.isRegularFile(meta)) return null;
        com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(Files.readString(meta)).getAsJsonObject();
        String section = serializer.getMetadataSectionName();
        return json.has(section) ? serializer.fromJson(json.getAsJsonObject(section)) : null;
    }

    @Override public String m_5542_() { return name; }
    @Override public boolean m_246538_() { return builtin; }
    @Override public void close() { }
}
