/* Stand-in for Minecraft (net.minecraft.client), which cannot be had here: the signed-in user (a name). */
package net.minecraft.client;

public class User {
    private final String name;

    public User(String name) { this.name = name; }

    public String m_92546_() { return name; }
}
