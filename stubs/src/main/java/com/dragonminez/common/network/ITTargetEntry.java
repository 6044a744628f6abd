/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.network), which cannot be had here: a place or party member instant transmission can go to. */
package com.dragonminez.common.network;

public class ITTargetEntry {
    public enum Type { MASTER, PARTY }

    private final Type type;
    private final String id, name, dimension;
    private final boolean available;

    public ITTargetEntry(Type type, String id, String name, String dimension, boolean available) {
        this.type = type; this.id = id; this.name = name; this.dimension = dimension; this.available = available;
    }

    public Type getType() { return type; }
    public String getId() { return id; }
    public String getName() { return name; }
    public String getDimension() { return dimension; }
    public boolean isAvailable() { return available; }
}
