/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.wish), which cannot be had here: the dragons' wishes known on the client. */
package com.dragonminez.common.wish;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DragonWishRegistry {
    private static final Map<String, List<String>> CLIENT_WISHES = new LinkedHashMap<>();

    /** Wishes by dragon ("shenron", "porunga", ...). */
    public static Map<String, List<String>> getClientWishes() { return CLIENT_WISHES; }
    public static void setClientWishes(String dragon, List<String> wishes) { CLIENT_WISHES.put(dragon, new ArrayList<>(wishes)); }
}
