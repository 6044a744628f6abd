/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.spacepod), which cannot be had here: the space pod destinations on the server and (as synced) on the client. */
package com.dragonminez.common.spacepod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SpacePodDestinationRegistry {
    private static final Map<String, SpacePodDestinationDefinition> SERVER = new LinkedHashMap<>();
    private static final Map<String, SpacePodDestinationDefinition> CLIENT = new LinkedHashMap<>();

    static {
        register(new SpacePodDestinationDefinition("earth", "dragonminez.spacepod.earth", "minecraft:overworld", null, null, null, true, p -> true));
    }

    public static void register(SpacePodDestinationDefinition d) { SERVER.put(d.id(), d); CLIENT.put(d.id(), d); }
    public static void unregister(String id) { SERVER.remove(id); CLIENT.remove(id); }
    public static SpacePodDestinationDefinition getServerDestination(String id) { return SERVER.get(id); }
    public static List<SpacePodDestinationDefinition> getServerDestinations() { return new ArrayList<>(SERVER.values()); }
    public static List<SpacePodDestinationDefinition> getClientDestinations() { return new ArrayList<>(CLIENT.values()); }
}
