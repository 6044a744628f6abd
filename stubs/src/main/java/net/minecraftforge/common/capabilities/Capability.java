/* Stand-in for Minecraft Forge (net.minecraftforge.common.capabilities), which cannot be had here: names a kind of
 * attached data; providers answer getCapability for it. */
package net.minecraftforge.common.capabilities;

public class Capability<T> {
    private final String name;

    public Capability() {
        this("capability");
    }

    public Capability(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isRegistered() {
        return true;
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
