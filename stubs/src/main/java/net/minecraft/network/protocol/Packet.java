/* Stand-in for Minecraft (net.minecraft.network.protocol), which cannot be had here: a packet, as a plain marker (packets are not sent over a wire here). */
package net.minecraft.network.protocol;

public interface Packet<T> {
}
