/* Stand-in for the game mod DragonMineZ (com.dragonminez.server.world.raid), which cannot be had here: the raid types by id. */
package com.dragonminez.server.world.raid;

import java.util.Collection;
import java.util.List;

public class RaidTypes {
    private static final List<String> IDS = List.of("saiyan_assault", "frieza_force", "red_ribbon", "cell_games");

    public static Collection<String> ids() { return IDS; }
    public static boolean contains(String id) { return IDS.contains(id); }
}
