/* Stand-in for Minecraft Forge's event bus (net.minecraftforge.eventbus.api), which cannot be had here. */
package net.minecraftforge.eventbus.api;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HasResult {
}
