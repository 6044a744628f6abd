/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.spacepod), which cannot be had here: the space pod
   destinations on the server and (as synced) on the client, read from the data packs' data/dragonminez/spacepod/*.json. */
package com.dragonminez.common.spacepod;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

public class SpacePodDestinationRegistry {
    private static List<SpacePodDestinationDefinition> serverDestinations = new ArrayList<>();
    private static final Map<String, SpacePodDestinationDefinition> CLIENT = new LinkedHashMap<>();

    public static void register(SpacePodDestinationDefinition d) {
        serverDestinations = new ArrayList<>(serverDestinations);
        int at = serverDestinations.indexOf(getServerDestination(d.id()));
        if (at < 0) serverDestinations.add(d); else serverDestinations.set(at, d);
        CLIENT.put(d.id(), d);
    }
    public static void unregister(String id) { serverDestinations = new ArrayList<>(serverDestinations); serverDestinations.removeIf(d -> d.id().equals(id)); CLIENT.remove(id); }
    public static SpacePodDestinationDefinition getServerDestination(String id) { return serverDestinations.stream().filter(d -> d.id().equals(id)).findFirst().orElse(null); }
    public static List<SpacePodDestinationDefinition> getServerDestinations() { return new ArrayList<>(serverDestinations); }
    public static List<SpacePodDestinationDefinition> getClientDestinations() { return new ArrayList<>(CLIENT.values()); }

    /** Reads every data/dragonminez/spacepod/*.json on the class path (the data packs), in the order of their names,
        as the server starts. */
    public static void load() {
        Map<ResourceLocation, JsonElement> found = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        try {
            for (URL url : Collections.list(SpacePodDestinationRegistry.class.getClassLoader().getResources("data/dragonminez/spacepod"))) {
                URI uri = url.toURI();
                Path folder;
                if ("jar".equals(uri.getScheme())) {
                    try {
                        FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException open) { }
                    folder = FileSystems.getFileSystem(uri).provider().getPath(uri);
                } else {
                    folder = Path.of(uri);
                }
                try (Stream<Path> files = Files.list(folder)) {
                    for (Path file : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                        String name = file.getFileName().toString();
                        found.put(new ResourceLocation("dragonminez", name.substring(0, name.length() - 5)),
                                JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)));
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException unreadable) { }
        new SpacePodDestinationRegistry().apply(found, null, null);
        // The client gets the server's list as loaded (and as mixins leave it), as the game syncs it to the player.
        CLIENT.clear();
        serverDestinations.forEach(d -> CLIENT.put(d.id(), d));
    }

    /** Loads the destinations from the data packs' JSON: id, name (a language key when translate), dimension and,
        where the pod lands at a fixed place, x, y and z. They are open to every player, unless locked, or unless
        requires_tag names a tag the player does not carry. */
    protected void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager manager, ProfilerFiller profiler) {
        serverDestinations = new ArrayList<>();
        CLIENT.clear();
        for (JsonElement json : resources.values()) {
            JsonObject o = json.getAsJsonObject();
            String tag = o.has("requires_tag") ? o.get("requires_tag").getAsString() : null;
            register(new SpacePodDestinationDefinition(o.get("id").getAsString(), o.get("name").getAsString(), o.get("dimension").getAsString(),
                    number(o, "x"), number(o, "y"), number(o, "z"), o.has("translate") && o.get("translate").getAsBoolean(),
                    o.has("locked") && o.get("locked").getAsBoolean() ? p -> false : tag != null ? p -> p.m_19880_().contains(tag) : p -> true));
        }
    }

    private static Double number(JsonObject o, String key) { return o.has(key) ? o.get(key).getAsDouble() : null; }
}
