/* Stand-in for Minecraft Forge (net.minecraftforge.fml.event.lifecycle), which cannot be had here: posted on the mod
 * bus by the host, which then runs the enqueued work (runEnqueuedWork). */
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent() {
    }
}
