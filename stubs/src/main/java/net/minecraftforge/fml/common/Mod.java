/* Stand-in for Minecraft Forge (net.minecraftforge.fml.common), which cannot be had here. */
package net.minecraftforge.fml.common;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface EventBusSubscriber {
        net.minecraftforge.api.distmarker.Dist[] value() default {net.minecraftforge.api.distmarker.Dist.CLIENT, net.minecraftforge.api.distmarker.Dist.DEDICATED_SERVER};

        String modid() default "";

        Bus bus() default Bus.FORGE;

        /**
         * Unlike Forge's Bus, these constants have no bus() supplier method.
         */
        enum Bus { FORGE, MOD }
    }
}
