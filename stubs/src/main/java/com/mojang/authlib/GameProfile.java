/* Stand-in for Mojang authlib (com.mojang.authlib), which cannot be had here: a player's id and name. */
package com.mojang.authlib;

import java.util.Objects;
import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;

    /**
     * Takes any id and name, nulls included, while authlib's GameProfile throws when both are
     * missing.
     */
    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GameProfile p && Objects.equals(p.id, id) && Objects.equals(p.name, name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return "GameProfile{id=" + id + ", name=" + name + "}";
    }
}
