/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.spacepod), which cannot be had here: the space pod destinations on the server and (as synced) on the client. */
package com.dragonminez.common.spacepod;

import com.google.gson.JsonElement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

public class SpacePodDestinationRegistry {
    private static List<SpacePodDestinationDefinition> serverDestinations = new ArrayList<>();
    private static final Map<String, SpacePodDestinationDefinition> CLIENT = new LinkedHashMap<>();

    static {
        register(new SpacePodDestinationDefinition("earth", "dragonminez.spacepod.earth", "minecraft:overworld", null, null, null, true, p -> true));
    }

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

    /** Loads the destinations from the data packs' JSON (none are read here; the registered ones stay). */
    protected void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager manager, ProfilerFiller profiler) { }
}
